/*
 * Stores voucher types, the codes generated for them, redemption history and the console commands
 * each voucher runs, in MySQL tables reached through one JDBC connection that the constructor
 * opens and every method shares. Codes point to their voucher by its numeric id in the type
 * column, while most methods take the voucher's name and look up that id in a subquery.
 * initDatabase is the only method that checks for a missing connection, so the constructor must
 * have connected before any other call. Each SQLException is caught, printed to the console with
 * the plugin prefix, and turned into a null, false or 4 result, so callers learn of failures only
 * through those values.
 */
package de.belremex.redeemer;

import java.security.SecureRandom;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Random;

import org.bukkit.entity.Player;

public class MySQLVoucher implements IDBVoucher
{
	private String url;
	private String db;
	private String user;
	private String password;
	
	/**
	 * Stays null if the connection attempt in the constructor fails.
	 */
	private Connection conn = null;
	
	
	/*
	 * Attempt to connect to the given MySQL Server
	 */
	public MySQLVoucher(String url, String db, String user, String password)
	{
		this.url=url;
		this.db=db;
		this.user=user;
		this.password=password;
		
		try
		{
            // A failure to load the driver is only logged, and the connection attempt below still
            // runs.
            Class.forName("com.mysql.jdbc.Driver").newInstance();
        }
        catch (Exception ex)
        {
        	System.out.println(Redeemer.prefix + " Exception: " + ex.getMessage());
        }
		
		 try
		 {
            conn = DriverManager.getConnection("jdbc:mysql://" + this.url + "/" + this.db,
            		this.user, this.password);
        }
        catch (SQLException ex)
        {
        	System.out.println(Redeemer.prefix + " SQLException: " + ex.getMessage());
        	System.out.println(Redeemer.prefix + " SQLState: " + ex.getSQLState());
        	System.out.println(Redeemer.prefix + " VendorError: " + ex.getErrorCode());
        }
	}
	
	
	
	@Override
	public boolean initDatabase()
	{
		// Without a connection, which the constructor failed to open and logged, no table is made.
		if(conn==null)
		{
			return false;
		}
		try
		{
			Statement stmt = conn.createStatement();
			// The tables are created parents first, because each later table has a foreign key to
			// one made before it. A new voucher starts inactive, and a null world means any world,
			// as playerEligableVoucher reads it.
			stmt.execute(
			"CREATE TABLE IF NOT EXISTS Voucher"
			+ "(id INT NOT NULL PRIMARY KEY AUTO_INCREMENT, name VARCHAR(32) NOT NULL UNIQUE, world VARCHAR(32), active BOOLEAN DEFAULT false)");
			
			// Each code is unique and belongs to one voucher through type; deleting or renumbering
			// a Voucher row cascades to its codes. Player names fit in 18 characters.
			stmt.execute(
			"CREATE TABLE IF NOT EXISTS VoucherCode"
			+ "( id INT NOT NULL PRIMARY KEY AUTO_INCREMENT, code VARCHAR(64) NOT NULL UNIQUE, type INT NOT NULL, generated DATETIME DEFAULT CURRENT_TIMESTAMP,"
			+ "used DATETIME DEFAULT CURRENT_TIMESTAMP, generated_by VARCHAR(18) NOT NULL, used_by VARCHAR(18)"
			+ ", CONSTRAINT FK_code_id FOREIGN KEY (type) REFERENCES Voucher(id) ON DELETE CASCADE ON UPDATE CASCADE)");
			
			// The history row shares its primary key with the code's id, so a code can have at
			// most one history row; a second insert for the same code fails.
			stmt.execute(
			"CREATE TABLE IF NOT EXISTS VoucherHistory"
			+ "( id INT NOT NULL PRIMARY KEY, "
			+ "player VARCHAR(18) NOT NULL, CONSTRAINT FK_history_id FOREIGN KEY (id) REFERENCES VoucherCode(id) ON DELETE CASCADE ON UPDATE CASCADE)");
		
			stmt.execute(
			"CREATE TABLE IF NOT EXISTS VoucherSelling"
			+ "( id INT NOT NULL PRIMARY KEY, "
			+ "price FLOAT(10,2), CONSTRAINT FK_selling_id FOREIGN KEY (id) REFERENCES Voucher(id) ON DELETE CASCADE ON UPDATE CASCADE)");
			
			// The key (id, command) forbids adding the same command twice to one voucher. This
			// foreign key has no cascade, which is why deleteVoucher removes these rows itself.
			stmt.execute(
			"CREATE TABLE IF NOT EXISTS VoucherCommands"
			+ "( id INT NOT NULL, "
			+ "command VARCHAR(256) NOT NULL, PRIMARY KEY (id,command), CONSTRAINT FK_commands_id FOREIGN KEY (id) REFERENCES Voucher(id))");
			
			
			stmt.close();
			System.out.println(Redeemer.prefix + " Voucher Database initialized successfully.");
			return true;
		}
		catch(SQLException ex)
		{
			System.out.println(Redeemer.prefix + " SQLException: " + ex.getMessage());
        	System.out.println(Redeemer.prefix + " SQLState: " + ex.getSQLState());
        	System.out.println(Redeemer.prefix + " VendorError: " + ex.getErrorCode());
        	return false;
		}
	}

	
	@Override
	public void createVoucher(String name)
	{
		PreparedStatement stmt;
		try
		{
			// The UNIQUE name makes a duplicate insert fail; the error is only logged, so callers
			// cannot tell, and voucherExists can be checked first.
			stmt = conn.prepareStatement("INSERT INTO Voucher (name) VALUES (?)");
			stmt.setString(1, name);
			stmt.execute();
			stmt.close();
		}
		catch (SQLException ex)
		{
			System.out.println(Redeemer.prefix + " SQLException: " + ex.getMessage());
        	System.out.println(Redeemer.prefix + " SQLState: " + ex.getSQLState());
        	System.out.println(Redeemer.prefix + " VendorError: " + ex.getErrorCode());
		}
	}

	
	@Override
	public String fetchVoucherFromCode(String code)
	{
		// The inner query maps the code to its voucher id, the outer one maps that id to the
		// voucher name.
		try(PreparedStatement stmt = conn.prepareStatement("SELECT name FROM Voucher WHERE id = (SELECT type FROM VoucherCode WHERE code =?)"))
		{
			stmt.setString(1, code);
			ResultSet rs = stmt.executeQuery();
			// For an unknown code there is no row, so reading the column raises SQLException and
			// the method returns null.
			rs.first();
			return rs.getString(1);
		}
		catch (SQLException ex)
		{
			System.out.println(Redeemer.prefix + " SQLException: " + ex.getMessage());
        	System.out.println(Redeemer.prefix + " SQLState: " + ex.getSQLState());
        	System.out.println(Redeemer.prefix + " VendorError: " + ex.getErrorCode());
        	return null;
		}
	}

	
	@Override
	public String generateVoucher(String voucher,String player)
	{
		PreparedStatement stmt;
		try
		{
			String code = null;
			// The code is the first 8 hex digits of an MD5 of the voucher name, a fixed string,
			// the player name and a random number from 0 to 12345677, in upper case, giving
			// something like "3F2A9C01".
			Random randomGenerator = new SecureRandom();
			//Generate Code
			stmt = conn.prepareStatement("SELECT UPPER(SUBSTRING(MD5(?) FROM 1 FOR 8))");
			stmt.setString(1, voucher+"iloveunicorns"+player+randomGenerator.nextInt(12345678));
			ResultSet rs = stmt.executeQuery();
			
			rs.first();
			// Eight hex digits allow only 2^32 values; if the result matches a stored code, the
			// UNIQUE constraint rejects the insert below and the method returns null.
			code=rs.getString(1);
			stmt.close();
			//Add VoucherCode
			stmt = conn.prepareStatement("INSERT INTO VoucherCode (code,type,used,generated_by) VALUES (?,(SELECT id FROM Voucher WHERE name =?),null,?)");
			stmt.setString(1, code);
			stmt.setString(2, voucher);
			stmt.setString(3, player);
			stmt.execute();
			stmt.close();
			return code;
		}
		catch (SQLException ex)
		{
			System.out.println(Redeemer.prefix + " SQLException: " + ex.getMessage());
        	System.out.println(Redeemer.prefix + " SQLState: " + ex.getSQLState());
        	System.out.println(Redeemer.prefix + " VendorError: " + ex.getErrorCode());
        	return null;
		}
	}

	
	
	@Override
	public String[] fetchVoucherCommands(String voucher)
	{
		try
		{
			ArrayList<String> commands = new ArrayList<String>();
			// A voucher with no commands, or a name that matches nothing, gives an empty array;
			// null means a database error.
			PreparedStatement stmt = conn.prepareStatement("SELECT command FROM VoucherCommands WHERE id = (SELECT id FROM Voucher WHERE name =?)");
			stmt.setString(1, voucher);
			ResultSet rs = stmt.executeQuery();
			int count=0;
			while (rs.next())
			{
				commands.add(rs.getString(1));
				count++;
			}
			rs.close();
			stmt.close();
			// count equals the list size, so toArray fills this array exactly.
			String[] result = new String[count];
			commands.toArray(result);
			return result;
		}
		catch(SQLException ex)
		{
			System.out.println(Redeemer.prefix + " SQLException: " + ex.getMessage());
        	System.out.println(Redeemer.prefix + " SQLState: " + ex.getSQLState());
        	System.out.println(Redeemer.prefix + " VendorError: " + ex.getErrorCode());
			return null;
		}
	}

	@Override
	public String[] fetchVouchers()
	{
		try
		{
			ArrayList<String> vouchers = new ArrayList<String>();
			Statement stmt = conn.createStatement();
			// No ORDER BY is given, so the order of names is up to the database.
			ResultSet rs = stmt.executeQuery("SELECT name FROM Voucher");
			int count=0;
			while (rs.next())
			{
				vouchers.add(rs.getString(1));
				count++;
			}
			rs.close();
			stmt.close();
			String[] result= new String[count];
			vouchers.toArray(result);
			return result;
		}
		catch(SQLException ex)
		{
			System.out.println(Redeemer.prefix + " SQLException: " + ex.getMessage());
        	System.out.println(Redeemer.prefix + " SQLState: " + ex.getSQLState());
        	System.out.println(Redeemer.prefix + " VendorError: " + ex.getErrorCode());
			return null;
		}
	}



	@Override
	public Hashtable<String,String> getVoucher(String voucher)
	{
		try
		{
			// The keys are message placeholders, so this table can be passed as the replacements
			// of RedeemerMessageSender.sendMessageByKey. An unknown name gives an empty table, not
			// null.
			Hashtable<String,String> data =new Hashtable<String,String>();
			PreparedStatement stmt = conn.prepareStatement("SELECT name,active,world FROM Voucher WHERE name =?");
			stmt.setString(1, voucher);
			ResultSet rs = stmt.executeQuery();
			while (rs.next())
			{
				data.put("<voucher>", rs.getString(1));
				if(rs.getBoolean(2))
				{
					data.put("<active>", "true");	
				}
				else
					{
					data.put("<active>", "false");	
					}
				String world=rs.getString(3);
				// wasNull is read right after getString for the same column, as JDBC requires. A
				// missing world is stored as "<null>" because a Hashtable cannot hold null values;
				// a "<world>" entry also stops sendMessageByKey from inserting the player's own
				// world.
				if(!rs.wasNull())
				{
					data.put("<world>",world);
				}
				else
				{
					data.put("<world>","<null>");
				}
			}
			rs.close();
			stmt.close();
			return data;
		}
		catch(SQLException ex)
		{
			System.out.println(Redeemer.prefix + " SQLException: " + ex.getMessage());
        	System.out.println(Redeemer.prefix + " SQLState: " + ex.getSQLState());
        	System.out.println(Redeemer.prefix + " VendorError: " + ex.getErrorCode());
			return null;
		}
	}




	@Override
	public void setVoucherCodeUsedBy(String voucherCode, String player)
	{
		PreparedStatement stmt;
		try
		{
			// The history insert runs first. A code that was already redeemed, or that does not
			// exist, makes it fail, and the catch then skips the update, so used and used_by keep
			// the first redeemer.
			stmt = conn.prepareStatement("INSERT INTO VoucherHistory (id,player) VALUES ( (SELECT id FROM VoucherCode WHERE code =?),?)");
			stmt.setString(1, voucherCode);
			stmt.setString(2, player);
			stmt.execute();
			stmt.close();
			System.out.println("UPDATE VoucherCode SET used = CURRENT_TIMESTAMP AND used_by = '"+player+"' WHERE code ='"+voucherCode+"'");
			// Records the time and the player on the code row itself.
			stmt = conn.prepareStatement("UPDATE VoucherCode SET used = CURRENT_TIMESTAMP, used_by = ? WHERE code =?");
			stmt.setString(1, player);
			stmt.setString(2, voucherCode);
			stmt.execute();
			stmt.close();
		}
		catch (SQLException ex)
		{
			System.out.println(Redeemer.prefix + " SQLException: " + ex.getMessage());
        	System.out.println(Redeemer.prefix + " SQLState: " + ex.getSQLState());
        	System.out.println(Redeemer.prefix + " VendorError: " + ex.getErrorCode());
		}
	}



	@Override
	public boolean voucherExists(String name)
	{
		try
		{
			PreparedStatement stmt = conn.prepareStatement("SELECT COUNT(*) FROM Voucher WHERE name = ?");
			stmt.setString(1, name);
			ResultSet rs = stmt.executeQuery();
			rs.first();
			int count =rs.getInt(1);
			stmt.close();
			rs.close();
			// name is UNIQUE, so the count is 0 or 1.
			if (count==1)
			{
				return true;
			}
			else
			{
				return false;
			}
		}
		catch (SQLException ex)
		{
			System.out.println(Redeemer.prefix + " SQLException: " + ex.getMessage());
        	System.out.println(Redeemer.prefix + " SQLState: " + ex.getSQLState());
        	System.out.println(Redeemer.prefix + " VendorError: " + ex.getErrorCode());
			return false;
		}
	}


	@Override
	public boolean voucherCodeExists(String code)
	{
		try
		{
			PreparedStatement stmt = conn.prepareStatement("SELECT COUNT(*) FROM VoucherCode WHERE code = ?");
			stmt.setString(1, code);
			ResultSet rs = stmt.executeQuery();
			rs.first();
			int count =rs.getInt(1);
			rs.close();
			stmt.close();
			// code is UNIQUE, so the count is 0 or 1.
			if (count==1)
			{
				return true;
			}
			else
			{
				return false;
			}
		}
		catch (SQLException ex)
		{
			System.out.println(Redeemer.prefix + " SQLException: " + ex.getMessage());
        	System.out.println(Redeemer.prefix + " SQLState: " + ex.getSQLState());
        	System.out.println(Redeemer.prefix + " VendorError: " + ex.getErrorCode());
			return false;
		}
	}



	@Override
	public boolean setVoucherWorld(String name, String world)
	{
		PreparedStatement stmt;
		try
		{
			stmt = conn.prepareStatement("UPDATE Voucher SET world = ? WHERE name = ?");
			stmt.setString(1, world);
			stmt.setString(2, name);
			stmt.execute();
			stmt.close();
			// The number of updated rows is not checked, so an unknown name still returns true.
			return true;
		}
		catch (SQLException ex)
		{
			System.out.println(Redeemer.prefix + " SQLException: " + ex.getMessage());
        	System.out.println(Redeemer.prefix + " SQLState: " + ex.getSQLState());
        	System.out.println(Redeemer.prefix + " VendorError: " + ex.getErrorCode());
			return false;
		}
	}



	@Override
	public boolean setVoucherActive(String name, boolean active)
	{
		PreparedStatement stmt;
		try
		{
			if(active)
			{
				stmt = conn.prepareStatement("UPDATE Voucher SET active = true WHERE name = ?");
				
			}
			else
			{
				stmt = conn.prepareStatement("UPDATE Voucher SET active = false WHERE name = ?");
			}
			stmt.setString(1, name);
			stmt.execute();
			stmt.close();
			// Returns true whether or not a voucher with this name exists.
			return true;
		}
		catch (SQLException ex)
		{
			System.out.println(Redeemer.prefix + " SQLException: " + ex.getMessage());
        	System.out.println(Redeemer.prefix + " SQLState: " + ex.getSQLState());
        	System.out.println(Redeemer.prefix + " VendorError: " + ex.getErrorCode());
			return false;
		}
	}



	@Override
	public boolean addVoucherCommand(String name, String cmd)
	{
		// An unknown voucher name yields a null id, and a command already on the voucher repeats
		// the primary key; both raise SQLException and return false.
		try(PreparedStatement stmt = conn.prepareStatement("INSERT INTO VoucherCommands (id,command) VALUES ((SELECT id FROM Voucher WHERE name=?),?)"))
		{
			stmt.setString(1, name);
			stmt.setString(2, cmd);
			stmt.execute();
			return true;
		}
		catch (SQLException ex)
		{
			System.out.println(Redeemer.prefix + " SQLException: " + ex.getMessage());
        	System.out.println(Redeemer.prefix + " SQLState: " + ex.getSQLState());
        	System.out.println(Redeemer.prefix + " VendorError: " + ex.getErrorCode());
			return false;
		}
	}



	@Override
	public boolean removeVoucherCommand(String name, String cmd)
	{
		PreparedStatement stmt;
		try
		{
			stmt = conn.prepareStatement("DELETE FROM VoucherCommands WHERE id = (SELECT id FROM Voucher WHERE name =?) AND command = ?");
			stmt.setString(1, name);
			stmt.setString(2, cmd);
			stmt.execute();
			stmt.close();
			// Returns true even if no row matched.
			return true;
		}
		catch (SQLException ex)
		{
			System.out.println(Redeemer.prefix + " SQLException: " + ex.getMessage());
        	System.out.println(Redeemer.prefix + " SQLState: " + ex.getSQLState());
        	System.out.println(Redeemer.prefix + " VendorError: " + ex.getErrorCode());
			return false;
		}
	}



	@Override
	public void deleteVoucher(String voucher)
	{
		PreparedStatement stmt;
		try
		{
			// Rows are removed children first: history, codes, commands, then the voucher.
			// Commands have no cascade, so deleting the voucher first would be refused. With
			// JDBC's default auto-commit each delete stands on its own, so a later failure leaves
			// the earlier deletions in place.
			stmt = conn.prepareStatement("DELETE FROM VoucherHistory WHERE id IN (SELECT id FROM VoucherCode WHERE type = (SELECT id FROM Voucher WHERE name = ?))");
			stmt.setString(1, voucher);
			stmt.execute();
			stmt.close();
			stmt = conn.prepareStatement("DELETE FROM VoucherCode WHERE type = (SELECT id FROM Voucher WHERE name = ?)");
			stmt.setString(1, voucher);
			stmt.execute();
			stmt.close();
			stmt = conn.prepareStatement("DELETE FROM VoucherCommands WHERE id = (SELECT id FROM Voucher WHERE name = ?)");
			stmt.setString(1, voucher);
			stmt.execute();
			stmt.close();
			stmt = conn.prepareStatement("DELETE FROM Voucher WHERE name = ?");
			stmt.setString(1, voucher);
			stmt.execute();
			stmt.close();
		}
		catch (SQLException ex)
		{
			System.out.println(Redeemer.prefix + " SQLException: " + ex.getMessage());
        	System.out.println(Redeemer.prefix + " SQLState: " + ex.getSQLState());
        	System.out.println(Redeemer.prefix + " VendorError: " + ex.getErrorCode());
		}
	}



	/**
	 * Returns 0 if the player may redeem, 1 if the voucher is inactive, 2 if a world is set and
	 * differs from the player's, 5 if any player already redeemed the code, and 4 on a database
	 * error. The checks run in that order, so an inactive voucher reports 1 even if it was already
	 * redeemed.
	 */
	@Override
	public int playerEligableVoucher(Player player, String voucherCode)
	{
		try
		{
			// The history key makes this count 0 or 1.
			PreparedStatement stmt = conn.prepareStatement("SELECT COUNT(*) FROM VoucherHistory WHERE id = (SELECT id FROM VoucherCode WHERE code = ?)");
			stmt.setString(1, voucherCode);
			ResultSet rs = stmt.executeQuery();
			rs.first();
			int count =rs.getInt(1);
			rs.close();
			stmt.close();
			
			// An unknown code returns no row, so reading it raises SQLException and the result is
			// 4.
			stmt = conn.prepareStatement("SELECT world,active FROM Voucher WHERE id = (SELECT type FROM VoucherCode WHERE code =?)");
			stmt.setString(1, voucherCode);
			rs = stmt.executeQuery();
			rs.first();
			String world = rs.getString(1);
			boolean active=rs.getBoolean(2);
			rs.close();
			stmt.close();
			if(!active)
			{
				return 1;
			}
			if(world!=null)
			{	
				// For example, a voucher bound to "nether" and a player standing in "world" gives
				// 2.
				if(!world.equals(player.getWorld().getName()))
				{
					return 2;
				}
			}
			if(count!=0)
			{
				return 5;
			}
			return 0;
		}
		catch (SQLException ex)
		{
			System.out.println(Redeemer.prefix + " SQLException: " + ex.getMessage());
        	System.out.println(Redeemer.prefix + " SQLState: " + ex.getSQLState());
        	System.out.println(Redeemer.prefix + " VendorError: " + ex.getErrorCode());
			return 4;
			
		}
	}

	
	@Override
	public void shutdown()
	{
		// conn is null when the constructor could not connect, so there is nothing to close.
		if(conn!=null)
		{
			try
			{
				conn.close();
			}
			catch (SQLException ex)
			{	
				System.out.println(Redeemer.prefix + " SQLException: " + ex.getMessage());
	        	System.out.println(Redeemer.prefix + " SQLState: " + ex.getSQLState());
	        	System.out.println(Redeemer.prefix + " VendorError: " + ex.getErrorCode());
			}
		}
	}
	

}
