/*
 * Stores promotions in MySQL through one JDBC connection opened in the constructor and shared by
 * every method until shutdown closes it. initDatabase has to run first so that the Promotion,
 * PromotionHistory and PromotionCommands tables exist; the latter two key their rows on
 * Promotion.name. The methods catch SQLException, print its message, SQL state and vendor code
 * behind Redeemer.prefix, and then return a sentinel instead of throwing: null, false, or 4 for
 * the eligibility check. Void methods only log the error.
 */
package de.belremex.redeemer;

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

public class MySQLConnector implements IDBConnector {
	/**
	 * Connection settings; only the constructor reads them.
	 */
	private String url, db, user, password; 
	/**
	 * The one connection every method uses; shutdown closes it and nothing reopens it.
	 */
	private Connection conn=null;
	
	public MySQLConnector(String url, String db, String user,String password) {
		this.url = url;
		this.db = db;
		this.user = user;
		this.password = password;
		try { //Initializing database driver
			// A failure to load the driver is only logged; the connection attempt below still
			// runs.
			Class.forName( "com.mysql.jdbc.Driver" ).newInstance();
		} catch (Exception ex) {
			System.out.println(Redeemer.prefix+" Exception: "+ex.getMessage());		
			}
		try { //Opening database connection
			// If the connection fails, conn stays null, the failure is logged and initDatabase returns false.
			conn = DriverManager.getConnection("jdbc:mysql://"+this.url+"/"+this.db, this.user, this.password);
			} catch (SQLException ex) {	
				System.out.println(Redeemer.prefix+" SQLException: "+ex.getMessage());
				System.out.println(Redeemer.prefix+" SQLState: "+ex.getSQLState());
				System.out.println(Redeemer.prefix+" VendorError: "+ex.getErrorCode());
			}
	}
	
	
	


/**
 * Creates the tables only if absent, so restarts keep existing data; returns false with no
 * connection or at the first failing statement.
 */
public boolean initDatabase() {
	if (conn == null) {
		return false;
	}
	try {
	Statement st = conn.createStatement();
	// Promotion must exist before the other two tables because both declare foreign keys to
	// Promotion(name). New rows get the far-future default valid_date and active false, so a fresh
	// promotion is unexpired but unusable until activated; code is UNIQUE.
	st.execute("CREATE TABLE IF NOT EXISTS Promotion" +
			"(name VARCHAR(32) NOT NULL PRIMARY KEY, " +
			"valid_date DATE DEFAULT '9999-12-31', " +
			"world VARCHAR(32), " +
			"code VARCHAR(64) NOT NULL UNIQUE, " +
			"active BOOLEAN DEFAULT false)");
	// One row per redemption, with used stamped by the database at insert time.
	st.execute("CREATE TABLE IF NOT EXISTS PromotionHistory" +
			"( name VARCHAR(32) NOT NULL, " +
			"player VARCHAR(18) NOT NULL, " +
			"used DATETIME DEFAULT CURRENT_TIMESTAMP, " +
			"FOREIGN KEY (name) REFERENCES Promotion(name))");
	// The composite key on (name, command) forbids adding the same command twice to one promotion.
	st.execute("CREATE TABLE IF NOT EXISTS PromotionCommands" +
			"( name VARCHAR(32) NOT NULL, " +
			"command VARCHAR(256) NOT NULL, " +
			"PRIMARY KEY (name,command), " +
			"FOREIGN KEY (name) REFERENCES Promotion(name))");
	st.close();
	System.out.println(Redeemer.prefix+" Database initialized successfully.");
	return true;
	} catch (SQLException ex){
		System.out.println(Redeemer.prefix+" SQLException: "+ex.getMessage());
		System.out.println(Redeemer.prefix+" SQLState: "+ex.getSQLState());
		System.out.println(Redeemer.prefix+" VendorError: "+ex.getErrorCode());
		return false;
		}
}

/**
 * After close, further calls on the connection raise SQLException and take their logged error
 * paths.
 */
public void shutdown()
{
	if (conn != null){
		try {
			conn.close();
		} catch (SQLException ex){
			System.out.println(Redeemer.prefix+" SQLException: "+ex.getMessage());
			System.out.println(Redeemer.prefix+" SQLState: "+ex.getSQLState());
			System.out.println(Redeemer.prefix+" VendorError: "+ex.getErrorCode());	
		}	
	}
}

@Override
public Hashtable<String, String> getPromotion(String promotion) {
	try {
		Hashtable<String,String>data = new Hashtable<String,String>();
		PreparedStatement stmt = conn.prepareStatement("SELECT name,valid_date,active,world FROM Promotion" +
				" WHERE name = ?");
		stmt.setString(1, promotion);
		ResultSet rs = stmt.executeQuery();
		while (rs.next()) {
			data.put("<promotion>", rs.getString(1));
			data.put("<date>", rs.getString(2));
			data.put("<active>", rs.getString(3));
		}	
		rs.close();
		stmt.close();
		return data;
	} catch (SQLException ex){
		System.out.println(Redeemer.prefix+" SQLException: "+ex.getMessage());
		System.out.println(Redeemer.prefix+" SQLState: "+ex.getSQLState());
		System.out.println(Redeemer.prefix+" VendorError: "+ex.getErrorCode());	
		return null;
	}
}

@Override
public void deletePromotion(String promotion) {
	try {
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
	} catch (SQLException ex){
		System.out.println(Redeemer.prefix+" SQLException: "+ex.getMessage());
		System.out.println(Redeemer.prefix+" SQLState: "+ex.getSQLState());
		System.out.println(Redeemer.prefix+" VendorError: "+ex.getErrorCode());
	}	
}

@Override
public int playerEligablePromotion(Player player, String promotionName) {
	try {
		PreparedStatement stmt = conn.prepareStatement("SELECT COUNT(*) FROM PromotionHistory WHERE player = ?" +
				" AND name = ?");
		// History rows are matched by player name, so setPromotionUsedBy has to be given the same
		// name string for this count to see them.
		stmt.setString(1, player.getName());
		stmt.setString(2, promotionName);
		ResultSet rs = stmt.executeQuery();
		rs.first();
		int count = rs.getInt(1);
		rs.close();
		stmt.close();
		stmt = conn.prepareStatement("SELECT world,valid_date,active FROM Promotion WHERE name = ?");
		stmt.setString(1, promotionName);
		rs = stmt.executeQuery();
		rs.first();
		String world=rs.getString(1);
		String valid_date=rs.getString(2);
		boolean active=rs.getBoolean(3);
		rs.close();
		stmt.close();
		if(!active){
			//Promotion is inactive
			return 1;
		}
		// A null world means the promotion works in any world; otherwise the names must match
		// exactly, case included.
		if (world != null && !world.equals(player.getWorld().getName())) {
			//Promotion world is mandatory
			return 2;
			}
		// valid_date parses as midnight at the start of that day in the default time zone, so
		// compareTo against now is <= 0 from that midnight on. A promotion is therefore already
		// expired throughout its own valid_date.
		SimpleDateFormat formatter=new SimpleDateFormat("yyyy-MM-dd");
		try {
			Date valid=formatter.parse(valid_date);
			int outdated=valid.compareTo(new Date());
			if(outdated<=0){
				//Promotion is outdated
				return 3;
			}
		}catch (ParseException e){
			//Invalid date format
			return 4;
		}
		// Eligible only with no earlier history row, so each player redeems a promotion once.
		if(count==0){
				//Promotion is eligable for use
				return 0;
			}
		//Promotion is used up
		return 5;
		
	} catch (SQLException ex){
		System.out.println(Redeemer.prefix+" SQLException: "+ex.getMessage());
		System.out.println(Redeemer.prefix+" SQLState: "+ex.getSQLState());
		System.out.println(Redeemer.prefix+" VendorError: "+ex.getErrorCode());
		//System error
		return 4;
	}
}

@Override
public String createPromotion(String name) {
	try {
		String code=null;
		PreparedStatement stmt = conn.prepareStatement("INSERT INTO Promotion (name,code) VALUES " +
				"(?,UPPER(SUBSTRING(MD5(?) FROM 1 FOR 8)))");
		stmt.setString(1, name);
		stmt.setString(2, name);
		stmt.execute();
		stmt.close();
		// The code is computed inside SQL, so it has to be read back to be returned.
		stmt = conn.prepareStatement("SELECT code FROM Promotion WHERE name = ?");
		stmt.setString(1, name);
		ResultSet rs = stmt.executeQuery();
		rs.first();
		code = rs.getString(1);
		stmt.close();
		return code;
		} catch (SQLException ex){
		System.out.println(Redeemer.prefix+" SQLException: "+ex.getMessage());
		System.out.println(Redeemer.prefix+" SQLState: "+ex.getSQLState());
		System.out.println(Redeemer.prefix+" VendorError: "+ex.getErrorCode());
		return null;
	}
}

@Override
public void setPromotionUsedBy(String promotion, String player) {
	try {
		PreparedStatement stmt = conn.prepareStatement("INSERT INTO PromotionHistory (name,player) VALUES " +
				"(?,?)");
		stmt.setString(1, promotion);
		stmt.setString(2, player);
		stmt.execute();
		stmt.close();
	} catch (SQLException ex){
		System.out.println(Redeemer.prefix+" SQLException: "+ex.getMessage());
		System.out.println(Redeemer.prefix+" SQLState: "+ex.getSQLState());
		System.out.println(Redeemer.prefix+" VendorError: "+ex.getErrorCode());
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
		if(count!=1){
			return false;
		}
		return true;
	} catch (SQLException ex){
		System.out.println(Redeemer.prefix+" SQLException: "+ex.getMessage());
		System.out.println(Redeemer.prefix+" SQLState: "+ex.getSQLState());
		System.out.println(Redeemer.prefix+" VendorError: "+ex.getErrorCode());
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
		if(count!=1){
			return false;
		}
		return true;
	} catch (SQLException ex){
		System.out.println(Redeemer.prefix+" SQLException: "+ex.getMessage());
		System.out.println(Redeemer.prefix+" SQLState: "+ex.getSQLState());
		System.out.println(Redeemer.prefix+" VendorError: "+ex.getErrorCode());
		return false;
	}
}

@Override
public String fetchPromotionFromCode(String code) {
	try {
		String promotion = null;
		PreparedStatement stmt = conn.prepareStatement("SELECT name FROM Promotion WHERE code = ?");
		stmt.setString(1, code);
		ResultSet rs = stmt.executeQuery();
		rs.first();
		promotion = rs.getString(1);
		stmt.close();
		return  promotion;
	} catch (SQLException ex){
		System.out.println(Redeemer.prefix+" SQLException: "+ex.getMessage());
		System.out.println(Redeemer.prefix+" SQLState: "+ex.getSQLState());
		System.out.println(Redeemer.prefix+" VendorError: "+ex.getErrorCode());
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
		int count=0;
		while (rs.next()) {
			commands.add(rs.getString(1));
			count++;
		}
		rs.close();
		stmt.close();
		String[] result = new String[count];
		commands.toArray(result);
		return result;
	} catch (SQLException ex){
		System.out.println(Redeemer.prefix+" SQLException: "+ex.getMessage());
		System.out.println(Redeemer.prefix+" SQLState: "+ex.getSQLState());
		System.out.println(Redeemer.prefix+" VendorError: "+ex.getErrorCode());
		return null;
	}
}

@Override
public String[] fetchPromotions() {
	try {
		ArrayList<String> promotions = new ArrayList<String>();
		Statement stmt = conn.createStatement();
		ResultSet rs = stmt.executeQuery("SELECT name FROM Promotion");
		int count=0;
		while (rs.next()) {
			promotions.add(rs.getString(1));
			count++;
		}
		rs.close();
		stmt.close();
		String[] result = new String[count];
		promotions.toArray(result);
		return result;
	} catch (SQLException ex){
		System.out.println(Redeemer.prefix+" SQLException: "+ex.getMessage());
		System.out.println(Redeemer.prefix+" SQLState: "+ex.getSQLState());
		System.out.println(Redeemer.prefix+" VendorError: "+ex.getErrorCode());
		return null;
	}
}

@Override
public boolean setPromotionValidDate(String name,String validDate) {
	try {
		PreparedStatement stmt = conn.prepareStatement("UPDATE Promotion SET valid_date = ? WHERE name = ?");
		stmt.setString(1, validDate);
		stmt.setString(2, name);
		stmt.execute();
		stmt.close();
		return true;
	} catch (SQLException ex) {
		System.out.println(Redeemer.prefix+" SQLException: "+ex.getMessage());
		System.out.println(Redeemer.prefix+" SQLState: "+ex.getSQLState());
		System.out.println(Redeemer.prefix+" VendorError: "+ex.getErrorCode());
		return false;
	}
}

@Override
public boolean setPromotionWorld(String name, String world) {
	try {
		PreparedStatement stmt = conn.prepareStatement("UPDATE Promotion SET world = ? WHERE name = ?");
		stmt.setString(1, world);
		stmt.setString(2, name);
		stmt.execute();
		stmt.close();
		return true;
	} catch (SQLException ex) {
		System.out.println(Redeemer.prefix+" SQLException: "+ex.getMessage());
		System.out.println(Redeemer.prefix+" SQLState: "+ex.getSQLState());
		System.out.println(Redeemer.prefix+" VendorError: "+ex.getErrorCode());
		return false;
	}
}

@Override
public boolean setPromotionActive(String name, boolean active) {
	try {
		PreparedStatement stmt;
		if(active)
			stmt = conn.prepareStatement("UPDATE Promotion SET active = true WHERE name = ?");
		else
			stmt = conn.prepareStatement("UPDATE Promotion SET active = false WHERE name = ?");
		stmt.setString(1, name);
		stmt.execute();
		stmt.close();
		return true;
	} catch (SQLException ex) {
		System.out.println(Redeemer.prefix+" SQLException: "+ex.getMessage());
		System.out.println(Redeemer.prefix+" SQLState: "+ex.getSQLState());
		System.out.println(Redeemer.prefix+" VendorError: "+ex.getErrorCode());
		return false;
	}
	
}

@Override
public boolean setPromotionCode(String name, String code) {
	try {
		PreparedStatement stmt = conn.prepareStatement("UPDATE Promotion SET code = ? WHERE name = ?");
		stmt.setString(1, code);
		stmt.setString(2, name);
		stmt.execute();
		stmt.close();
		return true;
	} catch (SQLException ex) {
		System.out.println(Redeemer.prefix+" SQLException: "+ex.getMessage());
		System.out.println(Redeemer.prefix+" SQLState: "+ex.getSQLState());
		System.out.println(Redeemer.prefix+" VendorError: "+ex.getErrorCode());
		return false;
	}

}



@Override
public boolean addPromotionCommand(String name,String cmd) {
	try {
		PreparedStatement stmt = conn.prepareStatement("INSERT INTO PromotionCommands (name,command) VALUES " +
				"(?,?)");
		stmt.setString(1, name);
		stmt.setString(2, cmd);
		stmt.execute();
		stmt.close();
		return true;
	} catch (SQLException ex) {
		System.out.println(Redeemer.prefix+" SQLException: "+ex.getMessage());
		System.out.println(Redeemer.prefix+" SQLState: "+ex.getSQLState());
		System.out.println(Redeemer.prefix+" VendorError: "+ex.getErrorCode());
		return false;
	}
}


@Override
public boolean removePromotionCommand(String name,String cmd) {
try {
	PreparedStatement stmt = conn.prepareStatement("DELETE FROM PromotionCommands WHERE name = ? AND command = ?");
	stmt.setString(1, name);
	stmt.setString(2, cmd);
	stmt.execute();
	stmt.close();
	return true;
} catch (SQLException ex) {
	System.out.println(Redeemer.prefix+" SQLException: "+ex.getMessage());
	System.out.println(Redeemer.prefix+" SQLState: "+ex.getSQLState());
	System.out.println(Redeemer.prefix+" VendorError: "+ex.getErrorCode());
	return false;
}
}

}
