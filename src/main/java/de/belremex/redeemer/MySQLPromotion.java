/*
 * Stores promotions, their redeem codes, the commands they grant and who has used them, in three
 * MySQL tables reached through one JDBC connection opened by the constructor. initDatabase creates
 * Promotion first and then PromotionHistory and PromotionCommands, which both reference Promotion
 * by name. createPromotion adds a row with a random code, and the setters change its date, world,
 * active flag and code. fetchPromotionFromCode maps a code back to a name, and
 * playerEligablePromotion checks a player against the promotion's rules and history. Each
 * SQLException is printed with the Redeemer.prefix tag and turned into null, false, 4 or no effect
 * instead of being thrown.
 */
package de.belremex.redeemer;

import java.security.SecureRandom;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;

import org.bukkit.entity.Player;

public class MySQLPromotion implements IDBPromotion {

	private String url, db, user, password;
	private Connection conn = null;
	/**
	 * One generator shared by all calls of generateCode; SecureRandom gives values that are hard
	 * to predict.
	 */
	private static final SecureRandom RANDOM = new SecureRandom();
	
	/**
	 * Builds an 8-character uppercase hex code from 4 random bytes, two digits per byte; b & 0xff
	 * keeps each value in 0..255, so bytes 0x0A, 0xFF, 0x00, 0x3C give "0AFF003C".
	 */
	private static String generateCode() {
		byte[] bytes = new byte[4];
		RANDOM.nextBytes(bytes);
		StringBuilder sb = new StringBuilder();
		for (byte b : bytes) {
			sb.append(String.format("%02X", b & 0xff));
		}
		return sb.toString();
	}
	
	/**
	 * Same connect sequence as the version manager: a driver load failure is only logged, and a
	 * failed connection leaves conn null.
	 */
	public MySQLPromotion(String url, String db, String user, String password) {
		this.url = url;
		this.db = db;
		this.user = user;
		this.password = password;
		
        try {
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
	public boolean initDatabase() {

        // Without a connection, which the constructor failed to open and logged, no table is made.
        if (conn == null) {
            return false;
        }
        try {
        	Statement stmt = conn.createStatement();
        	// Promotion must exist before the other two tables because they declare foreign keys
        	// to Promotion(name). New rows start inactive, with no world restriction and the
        	// default valid_date.
        	stmt.execute(
        			"CREATE TABLE IF NOT EXISTS Promotion" +
        					"(name VARCHAR(32) NOT NULL PRIMARY KEY," +
        					" valid_date DATE DEFAULT '9999-12-31'," +
        					" world VARCHAR(32),"+
        					" code VARCHAR(64) NOT NULL UNIQUE," +
        					" active BOOLEAN DEFAULT false)");
        	
        	// No key limits repeats: each redemption adds one row, and used records when it
        	// happened.
        	stmt.execute("CREATE TABLE IF NOT EXISTS PromotionHistory( "
        			+ "name VARCHAR(32) NOT NULL, "
        			+ "player VARCHAR(18) NOT NULL, "
        			+ "used DATETIME DEFAULT CURRENT_TIMESTAMP, "
        			+ "FOREIGN KEY (name) " +
        			"REFERENCES Promotion(name))");
        	
            // The composite key lets a promotion hold many commands but each exact command text
            // only once.
            stmt.execute("CREATE TABLE IF NOT EXISTS PromotionCommands( "
            		+ "name VARCHAR(32) NOT NULL, "
            		+ "command VARCHAR(256) NOT NULL, "
            		+ "PRIMARY KEY (name,command), "
            		+ "FOREIGN KEY (name) REFERENCES Promotion(name))");
            stmt.close();
            System.out.println(Redeemer.prefix + " Promotion Database initialized successfully.");
            return true;
        } catch (SQLException ex) {
            System.out.println(Redeemer.prefix + " SQLException: " + ex.getMessage());
            System.out.println(Redeemer.prefix + " SQLState: " + ex.getSQLState());
            System.out.println(Redeemer.prefix + " VendorError: " + ex.getErrorCode());
            return false;
        }
	}

	@Override
	public void shutdown() {

        // After close, every query method fails with an SQLException and takes its logging path.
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
	public Hashtable<String, String> getPromotion(String promotion) {

        try {
            // Fills keys <promotion>, <date> and <active> ("true" or "false") from the matching
            // row. name is the primary key, so the loop runs at most once; an unknown name gives
            // an empty table and a database error gives null.
            Hashtable<String, String> data = new Hashtable<String, String>();
            PreparedStatement stmt = conn.prepareStatement("SELECT name,valid_date,active,world FROM Promotion WHERE name = ?");
            stmt.setString(1, promotion);
            ResultSet rs = stmt.executeQuery();
            while (rs.next()) {
                data.put("<promotion>", rs.getString(1));
                data.put("<date>", rs.getString(2));
                if(rs.getBoolean(3)) {
                	data.put("<active>", "true");
                }
                else {
                	data.put("<active>","false");
                }
            }
            rs.close();
            stmt.close();
            return data;
        } catch (SQLException ex) {
	        System.out.println(Redeemer.prefix + " SQLException: " + ex.getMessage());
	        System.out.println(Redeemer.prefix + " SQLState: " + ex.getSQLState());
	        System.out.println(Redeemer.prefix + " VendorError: " + ex.getErrorCode());
        }
        return null;
	}

	@Override
	public void deletePromotion(String promotion) {

        try {
            // Dependent rows go first: PromotionHistory and PromotionCommands both reference
            // Promotion(name), so deleting the Promotion row while they still point at it would
            // break the foreign key. Each statement commits on its own under JDBC's default
            // auto-commit, so a failure partway leaves earlier deletions done.
            PreparedStatement stmt = conn.prepareStatement("DELETE FROM PromotionHistory WHERE name = ?");
            stmt.setString(1, promotion);
            stmt.execute();
            stmt.close();
            stmt = conn.prepareStatement("DELETE FROM PromotionCommands WHERE name = ?");
            stmt.setString(1, promotion);
            stmt.execute();
            stmt.close();
            stmt = conn.prepareStatement("DELETE FROM Promotion WHERE name = ?");
            stmt.setString(1, promotion);
            stmt.execute();
            stmt.close();
            return;
        } catch (SQLException ex) {
	        System.out.println(Redeemer.prefix + " SQLException: " + ex.getMessage());
	        System.out.println(Redeemer.prefix + " SQLState: " + ex.getSQLState());
	        System.out.println(Redeemer.prefix + " VendorError: " + ex.getErrorCode());
        }
	}

	@Override
	public int playerEligablePromotion(Player player, String promotionName) {

        // Returns 0 if the player may redeem, 1 if inactive, 2 for the wrong world, 3 if expired,
        // 4 for an unreadable date or a database error, and 5 if already used. The checks run in
        // that order, so an inactive promotion reports 1 even when the player has used it.
        try {
            // Counts earlier redemptions by this player's name; the count only matters after every
            // other check passes.
            PreparedStatement stmt = conn.prepareStatement("SELECT COUNT(*) FROM PromotionHistory WHERE player = ?"
            		+ " AND name = ?");
            stmt.setString(1, player.getName());
            stmt.setString(2, promotionName);
            ResultSet rs = stmt.executeQuery();
            rs.first();
            int count = rs.getInt(1);
            rs.close();
            stmt.close();
            
            /* Fetch the remaining criteria of the promotion */
            stmt = conn.prepareStatement("SELECT world,valid_date,active FROM "
            		+ "Promotion WHERE name = ?");
            stmt.setString(1, promotionName);
            rs = stmt.executeQuery();
            rs.first();
            String world = rs.getString(1);
            String valid_date = rs.getString(2);
            boolean active = rs.getBoolean(3);
            rs.close();
            stmt.close();
            
            /* Check for inactive promotion */
            if(!active)
            	return 1;
            /* Check for wrong world */
            if(world != null && !world.equals(player.getWorld().getName()))
            	return 2;
            /* Check outdated promotion */
            try {
            	SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");
                Date valid = formatter.parse(valid_date);
                // The parsed date is midnight at the start of that day, so on the day itself it is
                // already before now: compareTo gives -1 and the result is 3. A promotion stays
                // valid only through the day before its date.
                int outdated =  valid.compareTo(new Date());
                if(outdated <= 0)
                	return 3;
			} catch (ParseException e) {
			    // A stored date that SimpleDateFormat cannot read as yyyy-MM-dd reports 4, the
			    // same code as a database error.
			    return 4;
			}
            
            /* Promotion was not used before and all criteria are met */
            if(count == 0) {
            	// Reached only when the promotion is active, in the right world and not expired;
            	// the earlier count decides between first use and repeat use.
            	return 0;
            } else {
            	/* Promotion was used before */
            	return 5;
            }
        } catch (SQLException ex) {
	        System.out.println(Redeemer.prefix + " SQLException: " + ex.getMessage());
	        System.out.println(Redeemer.prefix + " SQLState: " + ex.getSQLState());
	        System.out.println(Redeemer.prefix + " VendorError: " + ex.getErrorCode());
		    return 4;
        }
	}

	@Override
	public String createPromotion(String name) {

		try {
			String code = null;
			// Inserts the name with a fresh code and leaves the other columns at their defaults. A
			// name that already exists breaks the primary key and a colliding code breaks the
			// UNIQUE constraint; either SQLException gives null.
			PreparedStatement stmt = conn.prepareStatement("INSERT INTO Promotion (name,code) VALUES (?,?)");
            stmt.setString(1, name);
            stmt.setString(2, generateCode());
            stmt.execute();
            stmt.close();
            // Reads back the stored code, which is the one generateCode produced for the insert
            // above.
            stmt = conn.prepareStatement("SELECT code FROM Promotion WHERE name = ?");
            stmt.setString(1, name);
            ResultSet rs = stmt.executeQuery();
            rs.first();
            code = rs.getString(1);
            stmt.close();
            return code;
		} catch (SQLException ex) {
			System.out.println(Redeemer.prefix + " SQLException: " + ex.getMessage());
			System.out.println(Redeemer.prefix + " SQLState: " + ex.getSQLState());
			System.out.println(Redeemer.prefix + " VendorError: " + ex.getErrorCode());
			return null;
		}
	}

	@Override
	public void setPromotionUsedBy(String promotion, String player) {

		try {
			// The foreign key requires the promotion to exist. Nothing stops a second row for the
			// same player, and playerEligablePromotion then reports 5 for them.
			PreparedStatement stmt = conn.prepareStatement("INSERT INTO PromotionHistory (name,player) "
            		+ "VALUES (?,?)");
            stmt.setString(1, promotion);
            stmt.setString(2, player);
            stmt.execute();
            stmt.close();
		} catch (SQLException ex) {
			System.out.println(Redeemer.prefix + " SQLException: " + ex.getMessage());
			System.out.println(Redeemer.prefix + " SQLState: " + ex.getSQLState());
			System.out.println(Redeemer.prefix + " VendorError: " + ex.getErrorCode());
		}
	}

	@Override
	public boolean promotionExists(String name) {

		try {
			PreparedStatement stmt = conn.prepareStatement("SELECT COUNT(*) FROM Promotion WHERE name = ?");
            stmt.setString(1, name);
            ResultSet rs = stmt.executeQuery();
            rs.first();
            int count = rs.getInt(1);
            stmt.close();
            rs.close();
            // name is the primary key, so the count is 0 or 1, and only 1 means found.
            if (count != 1) {
                return false;
            }
            return true;
		} catch (SQLException ex) {
			System.out.println(Redeemer.prefix + " SQLException: " + ex.getMessage());
			System.out.println(Redeemer.prefix + " SQLState: " + ex.getSQLState());
			System.out.println(Redeemer.prefix + " VendorError: " + ex.getErrorCode());
			return false;
		}
	}

	@Override
	public boolean promotionCodeExists(String code) {

		try {
			PreparedStatement stmt = conn.prepareStatement("SELECT COUNT(*) FROM Promotion WHERE code = ?");
            stmt.setString(1, code);
            ResultSet rs = stmt.executeQuery();
            rs.first();
            int count = rs.getInt(1);
            rs.close();
            stmt.close();
            // code is UNIQUE, so the count is 0 or 1, and only 1 means found.
            if (count != 1) {
                return false;
            }
            return true;
		} catch (SQLException ex) {
			System.out.println(Redeemer.prefix + " SQLException: " + ex.getMessage());
			System.out.println(Redeemer.prefix + " SQLState: " + ex.getSQLState());
			System.out.println(Redeemer.prefix + " VendorError: " + ex.getErrorCode());
			return false;
		}
	}

	@Override
	public String fetchPromotionFromCode(String code) {

		// Closing the statement at the end of the try also closes its result set. code is UNIQUE,
		// so at most one name can match.
		try (PreparedStatement stmt = conn.prepareStatement("SELECT name FROM Promotion WHERE code = ?")) {
            stmt.setString(1, code);
            ResultSet rs = stmt.executeQuery();
            rs.first();
            return rs.getString(1);
		} catch (SQLException ex) {
			System.out.println(Redeemer.prefix + " SQLException: " + ex.getMessage());
			System.out.println(Redeemer.prefix + " SQLState: " + ex.getSQLState());
			System.out.println(Redeemer.prefix + " VendorError: " + ex.getErrorCode());
			return null;
		}
	}

	@Override
	public String[] fetchPromotionCommands(String promo) {

        try {
        	ArrayList<String> commands = new ArrayList<String>();
            PreparedStatement stmt = conn.prepareStatement("SELECT command FROM PromotionCommands WHERE name = ?");
            stmt.setString(1, promo);
            ResultSet rs = stmt.executeQuery();
            // count ends equal to the list size, so the array below is sized exactly and toArray
            // fills it in place. No rows give an empty array and a database error gives null;
            // without ORDER BY, the order is whatever MySQL returns.
            int count = 0;
            while (rs.next()) {
                commands.add(rs.getString(1));
                count++;
            }
            rs.close();
            stmt.close();
            
            String[] result = new String[count];
            commands.toArray(result);
            return result;
        } catch (SQLException ex) {
        	System.out.println(Redeemer.prefix + " SQLException: " + ex.getMessage());
        	System.out.println(Redeemer.prefix + " SQLState: " + ex.getSQLState());
        	System.out.println(Redeemer.prefix + " VendorError: " + ex.getErrorCode());
        }
        return null;
	}

	@Override
	public String[] fetchPromotions() {
		
		try {
			ArrayList<String> promotions = new ArrayList<String>();
            Statement stmt = conn.createStatement();
            ResultSet rs = stmt.executeQuery("SELECT name FROM Promotion");
            int count = 0;
            while (rs.next()) {
                promotions.add(rs.getString(1));
                count++;
            }
            rs.close();
            stmt.close();
            
            // Same sizing as in fetchPromotionCommands: one slot per row, and an empty array when
            // no promotions exist.
            String[] result = new String[count];
            promotions.toArray(result);
            return result;
        } catch (SQLException ex) {
        	System.out.println(Redeemer.prefix + " SQLException: " + ex.getMessage());
        	System.out.println(Redeemer.prefix + " SQLState: " + ex.getSQLState());
        	System.out.println(Redeemer.prefix + " VendorError: " + ex.getErrorCode());
        }
        return null;
	}

	@Override
	public boolean setPromotionValidDate(String name, String validDate) {

		try {
			// validDate is sent as text for MySQL to convert to DATE, and playerEligablePromotion
			// later parses it as yyyy-MM-dd. true only means no SQLException: an unknown name
			// updates nothing and still returns true.
			PreparedStatement stmt = conn.prepareStatement("UPDATE Promotion SET valid_date = ? WHERE name = ?");
            stmt.setString(1, validDate);
            stmt.setString(2, name);
            stmt.execute();
            stmt.close();
            return true;
		} catch (SQLException ex) {
	        System.out.println(Redeemer.prefix + " SQLException: " + ex.getMessage());
	        System.out.println(Redeemer.prefix + " SQLState: " + ex.getSQLState());
	        System.out.println(Redeemer.prefix + " VendorError: " + ex.getErrorCode());
	        return false;
	    }
	}

	@Override
	public boolean setPromotionWorld(String name, String world) {

		try {
			// A world stored as NULL turns off the world check in playerEligablePromotion; any
			// other value must match the player's world name exactly.
			PreparedStatement stmt = conn.prepareStatement("UPDATE Promotion SET world = ? WHERE name = ?");
            stmt.setString(1, world);
            stmt.setString(2, name);
            stmt.execute();
            stmt.close();
            return true;
		} catch (SQLException ex) {
	        System.out.println(Redeemer.prefix + " SQLException: " + ex.getMessage());
	        System.out.println(Redeemer.prefix + " SQLState: " + ex.getSQLState());
	        System.out.println(Redeemer.prefix + " VendorError: " + ex.getErrorCode());
	        return false;
	    }
	}

	@Override
	public boolean setPromotionActive(String name, boolean active) {

		try {
			PreparedStatement stmt;
			// Two fixed statements stand in for a bound boolean, so only the name is bound.
			if(active) {
	            stmt = conn.prepareStatement("UPDATE Promotion SET active = true WHERE name = ?");
			}
			else {
				stmt = conn.prepareStatement("UPDATE Promotion SET active = false WHERE name = ?");
			}
            stmt.setString(1, name);
            stmt.execute();
            stmt.close();
            return true;
		} catch (SQLException ex) {
	        System.out.println(Redeemer.prefix + " SQLException: " + ex.getMessage());
	        System.out.println(Redeemer.prefix + " SQLState: " + ex.getSQLState());
	        System.out.println(Redeemer.prefix + " VendorError: " + ex.getErrorCode());
	        return false;
	    }
	}

	@Override
	public boolean setPromotionCode(String name, String code) {

		try {
			// A code another promotion already holds violates UNIQUE and returns false. On
			// success, the old code stops resolving in fetchPromotionFromCode.
			PreparedStatement stmt = conn.prepareStatement("UPDATE Promotion SET code = ? WHERE name = ?");
            stmt.setString(1, code);
            stmt.setString(2, name);
            stmt.execute();
            stmt.close();
            return true;
		} catch (SQLException ex) {
	        System.out.println(Redeemer.prefix + " SQLException: " + ex.getMessage());
	        System.out.println(Redeemer.prefix + " SQLState: " + ex.getSQLState());
	        System.out.println(Redeemer.prefix + " VendorError: " + ex.getErrorCode());
	        return false;
	    }
	}

	@Override
	public boolean addPromotionCommand(String name, String cmd) {

		// The name must exist in Promotion and the (name, command) pair must be new; either
		// violation throws and gives false.
		try (PreparedStatement stmt = conn.prepareStatement("INSERT INTO PromotionCommands (name,command) VALUES (?,?)")) {
            stmt.setString(1, name);
            stmt.setString(2, cmd);
            stmt.execute();
            return true;
		} catch (SQLException ex) {
	        System.out.println(Redeemer.prefix + " SQLException: " + ex.getMessage());
	        System.out.println(Redeemer.prefix + " SQLState: " + ex.getSQLState());
	        System.out.println(Redeemer.prefix + " VendorError: " + ex.getErrorCode());
	        return false;
	    }
	}

	@Override
	public boolean removePromotionCommand(String name, String cmd) {

		try {
			// Matches the exact command text; removing a pair that is not present deletes nothing
			// and still returns true.
			PreparedStatement stmt = conn.prepareStatement("DELETE FROM PromotionCommands WHERE name = ? AND "
				+ "command = ?");
            stmt.setString(1, name);
            stmt.setString(2, cmd);
            stmt.execute();
            stmt.close();
            return true;
		} catch (SQLException ex) {
	        System.out.println(Redeemer.prefix + " SQLException: " + ex.getMessage());
	        System.out.println(Redeemer.prefix + " SQLState: " + ex.getSQLState());
	        System.out.println(Redeemer.prefix + " VendorError: " + ex.getErrorCode());
	        return false;
	    }
	}
}
