/*
 * Checks what enabling and disabling the plugin leave behind: the saved config.yml, the nine
 * tables, the routed commands and the open MySQL connections. It also checks that commands stay
 * unrouted when the database refuses the login. Two tests start a second HostServer next to the
 * shared one and always disable it again, so its connections close and the config file is put
 * back.
 */
package de.belremex.redeemer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashSet;
import java.util.Set;

import org.junit.jupiter.api.Test;

import standin.HostServer;
import standin.HostServer.Sender;

class StartTest extends HostedPlugin
{
	@Test
	void enableSavesTheConfigCreatesTheTablesAndRoutesTheRedeemCommands() throws Exception
	{
		// HostedPlugin deleted this file before enabling, so its presence shows that enabling
		// wrote it.
		assertTrue(new File("plugins/Redeemer/config.yml").isFile());
		Set<String> tables = new HashSet<String>();
		try(Connection conn = connect(); ResultSet rs = conn.createStatement().executeQuery("SHOW TABLES"))
		{
			while(rs.next())
			{
				tables.add(rs.getString(1));
			}
		}
		// All nine tables were dropped beforehand, so exactly this set shows that enabling
		// recreated each of them.
		assertEquals(Set.of("RedeemerVersion", "Promotion", "PromotionHistory", "PromotionCommands", "Voucher", "VoucherCode",
				"VoucherHistory", "VoucherSelling", "VoucherCommands"), tables);
		// Both answers come from the executor; an unrouted command sends nothing and type returns
		// null.
		assertEquals("[Redeemer] Wrong number of arguments.", type(admin, "/promotion"));
		assertEquals("[Redeemer] Wrong number of arguments.", type(admin, "/voucher"));
	}

	@Test
	void disableClosesAllThreeConnections() throws Exception
	{
		try(Connection conn = connect())
		{
			// Connections opened after this point get process IDs above the current maximum, so
			// opened counts only those the second plugin makes.
			String opened = "SELECT COUNT(*) FROM information_schema.PROCESSLIST WHERE ID > " + query(conn, "SELECT MAX(ID) FROM information_schema.PROCESSLIST");
			HostServer second = new HostServer();
			second.enable();
			// One connection for each of the three storage objects that Redeemer creates.
			assertEquals(3, query(conn, opened));
			second.disable();
			// The server lists a closed connection a moment longer.
			for(int i = 0; i < 50 && query(conn, opened) > 0; i++)
			{
				// At most 50 × 20 ms = 1 s of waiting before the final check.
				Thread.sleep(20);
			}
			assertEquals(0, query(conn, opened));
		}
	}

	/**
	 * Returns the first column of the first row; each query passed here yields one numeric row.
	 */
	private static long query(Connection conn, String sql) throws SQLException
	{
		try(ResultSet rs = conn.createStatement().executeQuery(sql))
		{
			rs.next();
			return rs.getLong(1);
		}
	}

	/**
	 * Enables a second plugin whose config.yml names this user and password; returns what
	 * /redeemer promo list answers there, or null.
	 */
	private static String listAs(String user, String password) throws Exception
	{
		Path config = Path.of("plugins/Redeemer/config.yml");
		String saved = Files.readString(config);
		// The replace targets assume the saved file holds user and password redeemer in single
		// quotes; if it does not, the file stays unchanged. Single quotes keep an & literal in
		// YAML.
		Files.writeString(config, saved.replace("mysql_user: 'redeemer'", "mysql_user: '" + user + "'")
				.replace("mysql_password: 'redeemer'", "mysql_password: '" + password + "'"));
		HostServer second = new HostServer();
		try
		{
			second.enable();
			Sender steve = HostServer.sender("Steve", "world", "*");
			second.dispatchCommand(steve, "/redeemer promo list");
			// With storage up, list answers once; with the login refused, the command has no
			// executor and no message arrives.
			return steve.messages.isEmpty() ? null : steve.messages.get(0);
		}
		finally
		{
			second.disable();
			// Restoring the file in finally runs even when enable throws, so later tests read the
			// original login.
			Files.writeString(config, saved);
		}
	}

	/**
	 * The database user redeemer_amp, whose password holds an &, is made as the README shows.
	 */
	@Test
	void enableTakesThePasswordAsWrittenAndRoutesNothingWhenTheDatabaseRefuses() throws Exception
	{
		// The password with & reaches the login unchanged, and the list answers on empty tables.
		assertEquals("[Redeemer] Promotions: no promotion", listAs("redeemer_amp", "red&eemer"));
		assertNull(listAs("redeemer", "wrong"));
	}

	@Test
	void redeemerAloneAnswersAPlayerAndTellsTheConsoleThatItIsForPlayers()
	{
		assertEquals("[Redeemer] Redeemer is running.", type(admin, "/redeemer"));
		// HostServer.sender returns a plain Sender, not a Player, for the name CONSOLE.
		assertEquals("[Redeemer] Only players can use this command.", type(HostServer.sender("CONSOLE", "world", "*"), "/redeemer"));
	}

	@Test
	void emptyListsAnswerWithTheNoEntryWords()
	{
		// Empty tables give the no-entry words instead of an empty list.
		assertEquals("[Redeemer] Promotions: no promotion", type(admin, "/redeemer promo list"));
		assertEquals("[Redeemer] Vouchers: no voucher", type(admin, "/redeemer voucher list"));
	}
}
