/*
 * Drives the voucher commands end to end in the same way as the promotion tests. The admin manages
 * vouchers with /redeemer voucher, and Alex, holding only redeemer.voucher.use, redeems codes with
 * /voucher. A voucher is created without a code; codes come from separate generate calls, and the
 * first redeem uses a code up for every player. Rows persist between tests of this class, so each
 * test picks its own voucher names.
 */
package de.belremex.redeemer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

import standin.HostServer;
import standin.HostServer.Sender;

class VoucherTest extends HostedPlugin
{
	static final Sender alex = HostServer.sender("Alex", "world", "redeemer.voucher.use");

	/**
	 * Creates the voucher and returns a code generated for it.
	 */
	static String create(String name)
	{
		// The create answer carries no code, so generate is typed next; its answer ends in the new
		// code.
		type(admin, "/redeemer voucher create " + name);
		return lastWord(type(admin, "/redeemer voucher " + name + " generate"));
	}

	@Test
	void createAnswersAndShowFindsIt()
	{
		assertEquals("[Redeemer] Voucher gift created.", type(admin, "/redeemer voucher create gift"));
		// A new voucher is disabled, bound to no world and has no commands.
		assertEquals("[Redeemer] Voucher gift: disabled, world: all worlds, commands: none", type(admin, "/redeemer voucher show gift"));
	}

	@Test
	void createRefusesADuplicateAndAReservedName()
	{
		create("twice");
		assertEquals("[Redeemer] Voucher twice already exists.", type(admin, "/redeemer voucher create twice"));
		// show is a subcommand word after voucher, so it cannot be a voucher name.
		assertEquals("[Redeemer] That name is reserved for a subcommand.", type(admin, "/redeemer voucher create show"));
	}

	@Test
	void unknownVouchersAndCodesAreRefused()
	{
		assertEquals("[Redeemer] That voucher does not exist.", type(admin, "/redeemer voucher show nothing"));
		assertEquals("[Redeemer] That voucher does not exist.", type(admin, "/redeemer voucher remove nothing"));
		// Redeeming an unknown code gets the same answer as naming an unknown voucher.
		assertEquals("[Redeemer] That voucher does not exist.", type(alex, "/voucher NOSUCHCODE"));
	}

	@Test
	void listJoinsTheNames()
	{
		create("lista");
		create("listb");
		String message = type(admin, "/redeemer voucher list");
		// Other tests may already have made vouchers, so the check is only that both names are
		// present.
		assertTrue(Arrays.asList(message.replace("[Redeemer] Vouchers: ", "").split(", ")).containsAll(List.of("lista", "listb")), message);
	}

	@Test
	void removeDeletesAVoucherWithItsRedeemedCodes()
	{
		String code = create("gone");
		type(admin, "/redeemer voucher gone command add say hi");
		type(admin, "/redeemer voucher gone enable");
		// Redeeming first leaves a used code behind, so remove is checked on a voucher with
		// redeemed codes.
		type(alex, "/voucher " + code);
		assertEquals("[Redeemer] Voucher gone removed.", type(admin, "/redeemer voucher remove gone"));
		assertEquals("[Redeemer] That voucher does not exist.", type(admin, "/redeemer voucher show gone"));
		// The code no longer finds a voucher, so remove took the voucher's codes with it.
		assertEquals("[Redeemer] That voucher does not exist.", type(alex, "/voucher " + code));
	}

	@Test
	void enableAndDisableShowInShow()
	{
		create("toggled");
		assertEquals("[Redeemer] Voucher toggled enabled.", type(admin, "/redeemer voucher toggled enable"));
		assertEquals("[Redeemer] Voucher toggled: enabled, world: all worlds, commands: none", type(admin, "/redeemer voucher show toggled"));
		assertEquals("[Redeemer] Voucher toggled disabled.", type(admin, "/redeemer voucher toggled disable"));
		assertEquals("[Redeemer] Voucher toggled: disabled, world: all worlds, commands: none", type(admin, "/redeemer voucher show toggled"));
	}

	@Test
	void generateAnswersWithANewCodeOfThatVoucher()
	{
		type(admin, "/redeemer voucher create coded");
		String message = type(admin, "/redeemer voucher coded generate");
		// The generate answer ends in exactly eight uppercase hex digits.
		assertTrue(message.matches("\\[Redeemer\\] Voucher coded: new code [0-9A-F]{8}"), message);
		// A voucher starts disabled, so even its fresh code is refused as not active.
		assertEquals("[Redeemer] Voucher coded is not active.", type(alex, "/voucher " + lastWord(message)));
	}

	@Test
	void worldLimitsRedeemingToThatWorld()
	{
		String code = create("nether");
		type(admin, "/redeemer voucher nether enable");
		assertEquals("[Redeemer] Voucher nether can now be redeemed in world nether only.", type(admin, "/redeemer voucher nether world nether"));
		// show reports the bound world in place of all worlds.
		assertEquals("[Redeemer] Voucher nether: enabled, world: nether, commands: none", type(admin, "/redeemer voucher show nether"));
		// Alex stands in world, so the enabled nether-only voucher refuses him.
		assertEquals("[Redeemer] Voucher nether cannot be redeemed in world world.", type(alex, "/voucher " + code));
	}

	@Test
	void aCommandAddedThenRemovedShowsInShow()
	{
		create("commands");
		assertEquals("[Redeemer] Voucher commands: command added: say hi ", type(admin, "/redeemer voucher commands command add say hi"));
		// A command shows with the same trailing space as in the add answer, and none returns once
		// the last one is removed.
		assertEquals("[Redeemer] Voucher commands: disabled, world: all worlds, commands: say hi ", type(admin, "/redeemer voucher show commands"));
		assertEquals("[Redeemer] Voucher commands: command removed: say hi ", type(admin, "/redeemer voucher commands command remove say hi"));
		assertEquals("[Redeemer] Voucher commands: disabled, world: all worlds, commands: none", type(admin, "/redeemer voucher show commands"));
	}

	/**
	 * Alex has no permission for give; the console runs it for him. The code is then used up for
	 * every player.
	 */
	@Test
	void redeemingDispatchesTheCommandsByTheConsoleAndUsesTheCode()
	{
		String code = create("reward");
		type(admin, "/redeemer voucher reward command add give <player> emerald 1");
		type(admin, "/redeemer voucher reward enable");
		// A successful redeem sends Alex no message, so type returns null.
		assertNull(type(alex, "/voucher " + code));
		// <player> is replaced by Alex, and the trailing space of the stored command is kept.
		assertEquals("give Alex emerald 1 ", server.dispatched.get(server.dispatched.size() - 1));
		// The refusal names the code, not the player, which sets it apart from the per-player
		// promotion refusal.
		assertEquals("[Redeemer] This reward code has already been redeemed.", type(alex, "/voucher " + code));
		int dispatched = server.dispatched.size();
		assertEquals("[Redeemer] This reward code has already been redeemed.", type(HostServer.sender("Bob", "world", "redeemer.voucher.use"), "/voucher " + code));
		// An unchanged dispatched count shows that Bob's refused try ran no command.
		assertEquals(dispatched, server.dispatched.size());
	}

	@Test
	void argumentCountAndPermissionsAreChecked()
	{
		assertEquals("[Redeemer] Wrong number of arguments.", type(admin, "/redeemer voucher"));
		assertEquals("[Redeemer] Wrong number of arguments.", type(alex, "/voucher a b"));
		// Alex holds only the redeem permission, so even listing vouchers is refused.
		assertEquals("[Redeemer] You have no permission for this command.", type(alex, "/redeemer voucher list"));
	}
}
