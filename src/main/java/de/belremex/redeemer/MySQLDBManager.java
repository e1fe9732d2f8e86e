/*
 * Prepares a version-tracking table in a MySQL database over one JDBC connection. The constructor
 * loads the driver and connects, initDatabase creates RedeemerVersion and seeds it with row 1 when
 * it is empty, and shutdown closes the connection. Every SQL failure is printed with the
 * Redeemer.prefix tag and swallowed, never thrown to the caller.
 */
package de.belremex.redeemer;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * Keeps one JDBC connection, opened in the constructor and released by shutdown. If opening fails,
 * conn stays null and initDatabase does nothing.
 */
public class MySQLDBManager implements IDBManager {
	
	private String url, db, user, password;
	private Connection conn = null;
	
	public MySQLDBManager(String url, String db, String user, String password) {
		this.url = url;
		this.db = db;
		this.user = user;
		this.password = password;
		
        try {
            // Loading the class registers the driver with DriverManager; a failure here is only
            // logged, and the connection attempt below still runs.
            Class.forName("com.mysql.jdbc.Driver").newInstance();
        } catch (Exception ex) {
            System.out.println(Redeemer.prefix + " Exception: " + ex.getMessage());
        }

        try {

            this.conn = DriverManager.getConnection("jdbc:mysql://" + this.url + "/" + this.db, this.user, this.password);
        } catch (SQLException ex) {
            System.out.println(Redeemer.prefix + " SQLException: " + ex.getMessage());
            System.out.println(Redeemer.prefix + " SQLState: " + ex.getSQLState());
            System.out.println(Redeemer.prefix + " VendorError: " + ex.getErrorCode());
        }
	}

	@Override
	public void shutdown() {
        if (conn != null) {
            try {
                conn.close();
            } catch (SQLException ex) {
                System.out.println(Redeemer.prefix + " SQLException: " + ex.getMessage());
                System.out.println(Redeemer.prefix + " SQLState: " + ex.getSQLState());
                System.out.println(Redeemer.prefix + " VendorError: " + ex.getErrorCode());
            }
        }
	}

	@Override
	public void initDatabase() {
        if (conn == null) {
            return;
        }
        // try-with-resources closes the statement, and the result set it owns, even when one of
        // the queries throws.
        try (Statement stmt = conn.createStatement()) {
        	// Create Version Table if not exists and fill initial value
        	stmt.execute("CREATE TABLE IF NOT EXISTS RedeemerVersion (id INT NOT NULL PRIMARY KEY, apply_date DATETIME DEFAULT CURRENT_TIMESTAMP)");
        	// Check if there's no current/valid version in database and insert initial(v1) row
        	ResultSet rs = stmt.executeQuery("SELECT COUNT(*) FROM RedeemerVersion");
        	// COUNT(*) always returns exactly one row, so moving to the first row is enough to
        	// read the total.
        	rs.first();
        	int count = rs.getInt(1);
        	// Only an empty table gets row 1, so calling initDatabase again never inserts a
        	// duplicate primary key; apply_date fills in from CURRENT_TIMESTAMP.
        	if(count == 0) {
        		// Insert initial version
        		stmt.execute("INSERT INTO RedeemerVersion (id) VALUES (1)");
        	}
        	rs.close();
        	
            System.out.println(Redeemer.prefix + " Voucher Database initialized successfully.");
        } catch (SQLException ex) {
            System.out.println(Redeemer.prefix + " SQLException: " + ex.getMessage());
            System.out.println(Redeemer.prefix + " SQLState: " + ex.getSQLState());
            System.out.println(Redeemer.prefix + " VendorError: " + ex.getErrorCode());
        }
	}

	@Override
	public void alignVersion() {
	}
}
