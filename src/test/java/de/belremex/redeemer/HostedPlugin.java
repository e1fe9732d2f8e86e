package de.belremex.redeemer;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;

import org.bukkit.configuration.file.FileConfiguration;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;

import standin.HostServer;
import standin.HostServer.Sender;

/**
 * Enables the plugin through the host example of stubs/, as a server does, on empty tables and
 * without a saved config.yml.
 */
abstract class HostedPlugin
{
	static final Sender admin = HostServer.sender("Steve", "world", "*");
	static HostServer server;

	@BeforeAll
	static void enableOnEmptyTables() throws Exception
	{
		try(Connection conn = connect(); Statement stmt = conn.createStatement())
		{
			stmt.execute("DROP TABLE IF EXISTS VoucherCommands, VoucherSelling, VoucherHistory, VoucherCode, Voucher,"
					+ " PromotionCommands, PromotionHistory, Promotion, RedeemerVersion");
		}
		new File("plugins/Redeemer/config.yml").delete();
		server = new HostServer();
		server.enable();
	}

	@AfterAll
	static void disable()
	{
		server.disable();
	}

	/**
	 * Connects to the database that the packed config.yml names.
	 */
	static Connection connect() throws SQLException
	{
		FileConfiguration config = new FileConfiguration(HostedPlugin.class.getResourceAsStream("/config.yml"));
		return DriverManager.getConnection("jdbc:mysql://" + config.getString("mysql_url") + "/" + config.getString("mysql_database"),
				config.getString("mysql_user"), config.getString("mysql_password"));
	}

	/**
	 * Types a command line as the sender; returns the last message that it got for it, or null.
	 */
	static String type(Sender sender, String line)
	{
		int before = sender.messages.size();
		server.dispatchCommand(sender, line);
		return sender.messages.size() == before ? null : sender.messages.get(sender.messages.size() - 1);
	}

	static String lastWord(String message)
	{
		return message.substring(message.lastIndexOf(' ') + 1);
	}
}
