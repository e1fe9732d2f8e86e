/*
 * Drives the promotion commands end to end through the host server. An admin holding every
 * permission manages promotions with /redeemer promo, and the player Alex, holding only
 * redeemer.promotion.use, redeems codes with /promotion. Each check reads the last message the
 * sender got through type, or the console commands recorded in server.dispatched. Rows are not
 * cleared between tests of this class, so each test uses its own promotion names and avoids
 * asserting on whole lists.
 */
package de.belremex.redeemer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.time.LocalDate;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

import standin.HostServer;
import standin.HostServer.Sender;

class PromotionTest extends HostedPlugin
{
	/**
	 * Alex is in the world named world, which the world test relies on, and lacks the admin
	 * permissions, so /redeemer promo create is refused for him.
	 */
	static final Sender alex = HostServer.sender("Alex", "world", "redeemer.promotion.use");

	/**
	 * Creates the promotion and returns its code.
	 */
	static String create(String name)
	{
		// The create answer ends in the generated code, so its last word is the code; a refused
		// create answers differently and breaks the caller's later steps.
		return lastWord(type(admin, "/redeemer promo create " + name));
	}

	@Test
	void createAnswersWithAnEightCharacterCodeAndShowFindsIt()
	{
		String message = type(admin, "/redeemer promo create summer");
		// The pattern expects exactly eight uppercase hex digits after the name.
		assertTrue(message.matches("\\[Redeemer\\] Promotion summer created with code [0-9A-F]{8}"), message);
		// A new promotion starts disabled and valid until 9999-12-31.
		assertEquals("[Redeemer] Promotion summer: valid until 9999-12-31, disabled", type(admin, "/redeemer promo show summer"));
	}

	@Test
	void createRefusesADuplicateAndAReservedName()
	{
		create("twice");
		assertEquals("[Redeemer] Promotion twice already exists.", type(admin, "/redeemer promo create twice"));
		// list is a subcommand word after promo, so a promotion with that name could never be
		// addressed.
		assertEquals("[Redeemer] That name is reserved for a subcommand.", type(admin, "/redeemer promo create list"));
	}

	@Test
	void unknownPromotionsAndCodesAreRefused()
	{
		assertEquals("[Redeemer] That promotion does not exist.", type(admin, "/redeemer promo show nothing"));
		assertEquals("[Redeemer] That promotion does not exist.", type(admin, "/redeemer promo remove nothing"));
		assertEquals("[Redeemer] That promotion does not exist.", type(admin, "/redeemer promo nothing enable"));
		// Redeeming an unknown code gets the same answer as naming an unknown promotion.
		assertEquals("[Redeemer] That promotion does not exist.", type(alex, "/promotion NOSUCHCODE"));
	}

	@Test
	void listJoinsTheNames()
	{
		create("lista");
		create("listb");
		String message = type(admin, "/redeemer promo list");
		// Other tests may already have made promotions, so the check is only that both names are
		// present, in any order.
		assertTrue(Arrays.asList(message.replace("[Redeemer] Promotions: ", "").split(", ")).containsAll(List.of("lista", "listb")), message);
	}

	@Test
	void removeDeletesAPromotionThatWasRedeemed()
	{
		String code = create("gone");
		// Redeeming before removing leaves history rows, so remove is checked on a promotion that
		// was used.
		type(admin, "/redeemer promo gone command add say hi");
		type(admin, "/redeemer promo gone enable");
		type(alex, "/promotion " + code);
		assertEquals("[Redeemer] Promotion gone removed.", type(admin, "/redeemer promo remove gone"));
		assertEquals("[Redeemer] That promotion does not exist.", type(admin, "/redeemer promo show gone"));
	}

	@Test
	void validSetsTheDateAndRefusesAnUnparsableOne()
	{
		create("dated");
		// The loose date 2099-1-5 is accepted and echoed zero-padded as 2099-01-05.
		assertEquals("[Redeemer] Promotion dated is valid until 2099-01-05.", type(admin, "/redeemer promo dated valid 2099-1-5"));
		assertEquals("[Redeemer] Promotion dated: valid until 2099-01-05, disabled", type(admin, "/redeemer promo show dated"));
		assertEquals("[Redeemer] tomorrow is not a date of the form yyyy-MM-dd.", type(admin, "/redeemer promo dated valid tomorrow"));
	}

	@Test
	void enableAndDisableShowInShow()
	{
		create("toggled");
		assertEquals("[Redeemer] Promotion toggled enabled.", type(admin, "/redeemer promo toggled enable"));
		assertEquals("[Redeemer] Promotion toggled: valid until 9999-12-31, enabled", type(admin, "/redeemer promo show toggled"));
		assertEquals("[Redeemer] Promotion toggled disabled.", type(admin, "/redeemer promo toggled disable"));
		assertEquals("[Redeemer] Promotion toggled: valid until 9999-12-31, disabled", type(admin, "/redeemer promo show toggled"));
	}

	@Test
	void codeSetsANewCodeUnlessAnotherPromotionHoldsIt()
	{
		create("codea");
		create("codeb");
		// Codes need not be hex; SUMMER26 now reaches codea, which answers not active because it
		// is still disabled.
		assertEquals("[Redeemer] Promotion codea now has the code SUMMER26.", type(admin, "/redeemer promo codea code SUMMER26"));
		assertEquals("[Redeemer] Promotion codea is not active.", type(alex, "/promotion SUMMER26"));
		// codeb cannot take a code that codea already holds.
		assertEquals("[Redeemer] Promotion codeb could not be changed.", type(admin, "/redeemer promo codeb code SUMMER26"));
	}

	@Test
	void worldLimitsRedeemingToThatWorld()
	{
		String code = create("nether");
		type(admin, "/redeemer promo nether enable");
		assertEquals("[Redeemer] Promotion nether can now be redeemed in world nether only.", type(admin, "/redeemer promo nether world nether"));
		// Alex stands in world, so the enabled nether-only promotion refuses him.
		assertEquals("[Redeemer] Promotion nether cannot be redeemed in world world.", type(alex, "/promotion " + code));
	}

	@Test
	void aCommandAddedThenRemovedIsNoLongerRun()
	{
		String code = create("commands");
		// The answer echoes the command words with a trailing space.
		assertEquals("[Redeemer] Promotion commands: command added: say hi ", type(admin, "/redeemer promo commands command add say hi"));
		assertEquals("[Redeemer] Promotion commands: command removed: say hi ", type(admin, "/redeemer promo commands command remove say hi"));
		// Any word other than add or remove after command gets this usage hint.
		assertEquals("[Redeemer] Use command add or command remove.", type(admin, "/redeemer promo commands command change say hi"));
		type(admin, "/redeemer promo commands enable");
		// Comparing the dispatched count before and after redeeming shows that the removed say hi
		// never reached the server.
		int dispatched = server.dispatched.size();
		type(alex, "/promotion " + code);
		assertEquals(dispatched, server.dispatched.size());
	}

	/**
	 * Alex has no permission for give; the console runs it for him.
	 */
	@Test
	void redeemingDispatchesTheCommandsByTheConsoleOnce()
	{
		String code = create("reward");
		type(admin, "/redeemer promo reward command add give <player> diamond 1");
		type(admin, "/redeemer promo reward enable");
		// A successful redeem sends Alex no message, so type returns null.
		assertNull(type(alex, "/promotion " + code));
		// <player> is replaced by the redeemer's name, and the trailing space of the stored
		// command is kept.
		assertEquals("give Alex diamond 1 ", server.dispatched.get(server.dispatched.size() - 1));
		// A second redeem by the same player is refused, so each player redeems a promotion once.
		assertEquals("[Redeemer] You have already redeemed promotion reward.", type(alex, "/promotion " + code));
	}

	@Test
	void redeemingRefusesAnInactiveAndAnExpiredPromotion()
	{
		String code = create("closed");
		// A freshly created promotion is disabled and so not active.
		assertEquals("[Redeemer] Promotion closed is not active.", type(alex, "/promotion " + code));
		type(admin, "/redeemer promo closed enable");
		// A validity date of today already counts as expired.
		type(admin, "/redeemer promo closed valid " + LocalDate.now());
		assertEquals("[Redeemer] Promotion closed has expired.", type(alex, "/promotion " + code));
	}

	@Test
	void argumentCountAndPermissionsAreChecked()
	{
		// /redeemer promo with no further word, and /promotion with two codes, fail the argument
		// count.
		assertEquals("[Redeemer] Wrong number of arguments.", type(admin, "/redeemer promo"));
		assertEquals("[Redeemer] Wrong number of arguments.", type(alex, "/promotion a b"));
		assertEquals("[Redeemer] You have no permission for this command.", type(alex, "/redeemer promo create mine"));
		create("bare");
		// A known name with no action after it is also a wrong count, not an unknown action.
		assertEquals("[Redeemer] Wrong number of arguments.", type(admin, "/redeemer promo bare"));
	}
}
