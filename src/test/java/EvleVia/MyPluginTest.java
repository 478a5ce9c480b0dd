package EvleVia;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.io.StringReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.junit.jupiter.api.Test;

import standin.ConsoleServer;

/**
 * Each test starts the stand-in server, which loads the plug-in from plugin.yml, on a fresh
 * database and with its own settings file, and plays console lines as players.
 */
class MyPluginTest
{
	/** buffer null: no Block.properties. Returns what the server printed. */
	private static String play(String buffer, String... lines) throws Exception
	{
		// Every play call starts with no claims, even a second call inside one test, as in
		// bufferKeepsOthersAway.
		Files.deleteIfExists(Path.of("Fredashay.db"));
		// With null the settings file is gone, so enabling has to write it;
		// enablingCreatesSettingsAndTable checks that the plug-in then writes BUFFER=1.
		if (buffer == null) Files.deleteIfExists(Path.of("Block.properties"));
		else Files.writeString(Path.of("Block.properties"), "BUFFER=" + buffer + "\n");
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		ConsoleServer server = new ConsoleServer(new PrintStream(printed, true));
		server.load();
		// No closing stop line is needed: run also ends when readLine returns null at the end of
		// the joined script.
		server.run(new BufferedReader(new StringReader(String.join("\n", lines))));
		return printed.toString();
	}

	/** Each part is printed, in this order. */
	private static void expect(String printed, String... parts)
	{
		// at moves past each match, so parts must occur in order and must not overlap: in "ab ab"
		// the parts ab, ab match at 0 and then, searching from 2, at 3, and a third ab would fail.
		int at = 0;
		for (String part : parts)
		{
			int found = printed.indexOf(part, at);
			assertTrue(found >= 0, "'" + part + "' missing after position " + at + " of:\n" + printed);
			at = found + part.length();
		}
	}

	private static int claims() throws Exception
	{
		// Opened only after play has returned, on the same file the plug-in wrote during that run.
		try (Connection c = DriverManager.getConnection("jdbc:sqlite:Fredashay.db");
			ResultSet r = c.createStatement().executeQuery("select count(*) from block"))
		{
			return r.getInt(1);
		}
	}

	@Test
	void enablingCreatesSettingsAndTable() throws Exception
	{
		// No script lines are given, so only loading and enabling run.
		play(null);
		assertTrue(Files.readAllLines(Path.of("Block.properties")).contains("BUFFER=1"));
		assertEquals(0, claims());
	}

	@Test
	void bufferIsReadAndClamped() throws Exception
	{
		// The test catches the plug-in's buffer messages on this shared logger; the handler keeps
		// only messages that contain the lower-case word buffer, so each expected message must
		// contain it too.
		Logger logger = Logger.getLogger("Minecraft");
		List<String> log = new ArrayList<>();
		Handler handler = new Handler()
		{
			public void publish(LogRecord r)
			{
				if (r.getMessage().contains("buffer")) log.add(r.getMessage());
			}

			public void flush()
			{
			}

			public void close()
			{
			}
		};
		logger.addHandler(handler);
		try
		{
			// Four separate plays, each with its own settings file: 2 is logged as it is, 500 as
			// 100, and -3 and 2.5 each as No buffer, in that order.
			play("2");
			play("500");
			play("-3");
			play("2.5");
		}
		finally
		{
			// The Minecraft logger lives as long as the JVM, so the handler is removed even when a
			// play throws.
			logger.removeHandler(handler);
		}
		expect(String.join("\n", log), "A minimum of 2 blocks", "A minimum of 100 blocks", "No buffer", "No buffer");
	}

	@Test
	void placingClaims() throws Exception
	{
		// Buffer 0 keeps the nearness rule out of the way; bob's refused break leaves alice's
		// stone and its single row.
		String printed = play("0", "join alice", "join bob", "place alice STONE 0 64 0", "break bob 0 64 0");
		expect(printed, "place went through", "[bob] <BLOCK> This block belongs to another player. ", "break was cancelled");
		assertEquals(1, claims());
	}

	@Test
	void commonBlocksAreNotClaimedAndTerrainOnlyInItsOwnDimension() throws Exception
	{
		// After each move, place uses alice's new world, so the same coordinates are reused in the
		// nether and the end; of the nineteen places only three leave a row.
		play("0", "join alice",
			"place alice SAND 0 64 0", "place alice GRAVEL 1 64 0", "place alice DIRT 2 64 0", "place alice GRASS_BLOCK 3 64 0",
			"place alice WATER 4 64 0", "place alice LAVA 5 64 0", "place alice FIRE 6 64 0", "place alice MELON 7 64 0",
			"place alice PUMPKIN 8 64 0", "place alice CAKE 9 64 0", "place alice NETHERRACK 10 64 0",
			"move alice 0 64 0 world_nether",
			"place alice NETHERRACK 0 64 0", "place alice WARPED_NYLIUM 1 64 0", "place alice SOUL_SAND 2 64 0",
			"place alice CRIMSON_NYLIUM 3 64 0", "place alice BLACKSTONE 4 64 0", "place alice DIRT 5 64 0",
			"move alice 0 64 0 world_the_end",
			"place alice END_STONE 0 64 0", "place alice NETHERRACK 1 64 0");
		// Claimed: NETHERRACK in the overworld, DIRT in the nether, NETHERRACK in the end.
		assertEquals(3, claims());
	}

	@Test
	void bufferKeepsOthersAway() throws Exception
	{
		// With buffer 1, bob's stone at 1 64 1 touches alice's at 0 64 0 only diagonally and is
		// still refused, while 2 64 0, two blocks away, is allowed. carol is OP but is refused at
		// 1 65 0 until she holds the DEBUG_STICK. Three places go through, yet the test expects
		// only two rows, so her stick placement adds none.
		String printed = play("1", "join alice", "join bob", "join carol", "op carol",
			"place alice STONE 0 64 0", "place bob STONE 1 64 1", "place bob STONE 2 64 0",
			"place carol STONE 1 65 0", "hold carol DEBUG_STICK", "place carol STONE 1 65 0");
		expect(printed, "place went through",
			"[bob] <BLOCK> This block is too close to another player's block.", "For more information", "place was cancelled",
			"place went through",
			"[carol] <BLOCK> This block is too close", "You must be wielding your OP stick to put that there!", "place was cancelled",
			"place went through");
		assertEquals(2, claims());

		// Buffer 0 turns the rule off: a stone right next to alice's goes through.
		printed = play("0", "join alice", "join bob", "place alice STONE 0 64 0", "place bob STONE 1 64 0");
		expect(printed, "place went through", "place went through");
	}

	@Test
	void breakingIsForOwnersAndOpsWithTheStick() throws Exception
	{
		// bob may break alice's MELON but not her STONE. Once alice breaks her own stone, bob can
		// claim that spot, and only with the stick can carol break 2 64 0. One row is left, bob's
		// at 0 64 0.
		String printed = play("0", "join alice", "join bob", "join carol", "op carol",
			"place alice STONE 0 64 0", "place alice MELON 1 64 0", "place alice STONE 2 64 0",
			"break bob 0 64 0", "break bob 1 64 0", "break carol 0 64 0",
			"break alice 0 64 0", "place bob STONE 0 64 0", "break alice 0 64 0",
			"hold carol DEBUG_STICK", "break carol 2 64 0");
		expect(printed, "break was cancelled", "break went through",
			"[carol] <BLOCK> This block belongs to another player.  You must be wielding your OP stick to destroy it. ", "break was cancelled",
			"break went through", "place went through", "[alice] <BLOCK> This block belongs to another player. ", "break was cancelled",
			"break went through");
		assertEquals(1, claims());
	}

	@Test
	void damageIsForOwnersAndOpsWithTheStick() throws Exception
	{
		String printed = play("0", "join alice", "join bob", "join carol", "op carol", "place alice STONE 0 64 0",
			"damage bob 0 64 0", "damage carol 0 64 0", "damage alice 0 64 0", "hold carol DEBUG_STICK", "damage carol 0 64 0");
		expect(printed, "[bob] <BLOCK> This block belongs to another player. ", "damage was cancelled",
			"You must be wielding your OP stick to damage it. ", "damage was cancelled", "damage went through", "damage went through");
		assertEquals(1, claims());
	}

	@Test
	void blastsThatTouchClaimsDestroyOnlyTntAndCommonBlocks() throws Exception
	{
		// Every blast reports went through, yet some blocks survive, so the plug-in trims the
		// block list rather than cancelling. Radius 2 reaches 0 64 2, whose squared distance is
		// exactly 4. That blast touches alice's stone, so carol's unclaimed stone survives while
		// the TNT and the sand go. The radius 0 blast covers only carol's stone and, touching no
		// claim, clears it. The last blast also clears carol's stone beside alice's TNT, so TNT
		// counts as no claim.
		String printed = play("0", "join alice", "join carol", "op carol", "hold carol DEBUG_STICK",
			"place carol STONE 0 64 2", "place alice STONE 0 64 0", "place alice TNT 0 65 0", "place alice SAND 1 64 0",
			"explode entity world 0 64 0 2", "look world 0 64 0", "look world 0 65 0", "look world 1 64 0", "look world 0 64 2",
			"place alice TNT 0 65 0", "explode block world 0 64 0 2", "look world 0 65 0", "look world 0 64 2",
			"explode block world 0 64 2 0", "look world 0 64 2",
			"place alice TNT 10 64 10", "place carol STONE 10 64 11", "explode entity world 10 64 10 1", "look world 10 64 11");
		expect(printed, "explode went through\nSTONE\nAIR\nAIR\nSTONE\n",
			"explode went through\nAIR\nSTONE\n",
			"explode went through\nAIR\n",
			"explode went through\nAIR\n");
	}

	@Test
	void fireOnAnotherPlayersBlockIsCancelled() throws Exception
	{
		// The fire goes one block above alice's stone and is judged as on her block; spread has no
		// player and is refused as well.
		String printed = play("0", "join alice", "join bob", "join carol", "op carol", "place alice STONE 0 64 0",
			"ignite bob 0 65 0", "ignite carol 0 65 0", "look world 0 65 0", "spread world 0 65 0", "ignite alice 0 65 0", "look world 0 65 0");
		expect(printed, "[bob] <BLOCK> This block belongs to another player. ", "ignite was cancelled",
			"You must be wielding your OP stick to burn it. ", "ignite was cancelled", "AIR", "spread was cancelled", "ignite went through", "FIRE");
	}

	@Test
	void opStickClickTellsTheOwner() throws Exception
	{
		// The stick is in carol's off hand and her main hand is empty, so the event's item is
		// null, yet three reports come. After STONE goes into the main hand, the last click
		// reports nothing; the split check of four parts, one per message plus one, confirms this.
		String printed = play("0", "join alice", "join carol", "op carol", "place carol STONE 5 64 5", "place alice OAK_PLANKS 0 64 0",
			"hold carol DEBUG_STICK off", "click carol 0 64 0", "click carol 5 64 5", "click carol 9 64 9",
			"hold carol STONE", "click carol 0 64 0");
		expect(printed, "[carol] <BLOCK> This oak planks belongs to alice. ", "[carol] <BLOCK> This stone belongs to you. ",
			"[carol] <BLOCK> This air belongs to nobody. ");
		assertEquals(4, printed.split("belongs to").length);
	}

	@Test
	void blockCommandAndHelp() throws Exception
	{
		// Case does not matter in the label or the arguments, and the OP line goes only to carol:
		// splitting on it must give two parts, that is, one occurrence.
		String printed = play("0", "join bob", "join carol", "op carol",
			"bob /block", "bob /block help", "carol /BLOCK HELP", "bob /block dance");
		expect(printed, "[bob] <BLOCK> 'Block' lets you claim blocks.  Issue /BLOCK HELP for help. ",
			"[bob] <BLOCK> You claim a block by placing it", "[carol] <BLOCK> You claim a block by placing it",
			"If you are OP, you can issue /BLOCK OP HELP", "[bob] <BLOCK> I don't know the meaning of the word 'dance'. ");
		assertEquals(2, printed.split("If you are OP").length);
	}

	@Test
	void allowAndRevoke() throws Exception
	{
		// BOB after bob is already allowed, so names match in any case; zed never joined and is
		// not found.
		String printed = play("0", "join alice", "join bob", "place alice STONE 0 64 0", "place alice STONE 0 64 1",
			"alice /block allow bob", "alice /block allow BOB", "break bob 0 64 0",
			"alice /block revoke bob", "alice /block revoke bob", "break bob 0 64 1",
			"alice /block allow zed", "alice /block allow alice", "alice /block allow", "alice /block revoke");
		expect(printed, "Player 'bob' can now break and build near on your blocks. ", "Player 'bob' is already allowed",
			"break went through", "Player 'bob' can no longer break", "Player 'bob' was not allowed", "break was cancelled",
			"Player 'zed' not found. ", "Silly player!", "The correct form of the allow command is: /BLOCK ALLOW [Player] ",
			"The correct form of the revoke command is: /BLOCK REVOKE [Player] ");
	}

	@Test
	void quittingDropsTheGrantsGiven() throws Exception
	{
		// Only alice's quit stands between the grant and bob's refused break, so quitting must
		// drop the grants she gave.
		String printed = play("0", "join alice", "join bob", "place alice STONE 0 64 0", "alice /block allow bob",
			"quit alice", "break bob 0 64 0");
		expect(printed, "can now break", "alice left", "break was cancelled");
	}

	@Test
	void opCommands() throws Exception
	{
		// carol stands at 0 65 0, one block above alice's stone, and op who names that stone's
		// owner; at 5 65 5 there is no block below her.
		String printed = play("0", "join alice", "join bob", "join carol", "place alice STONE 0 64 0", "alice /block allow bob",
			"bob /block op who", "op carol", "move carol 0 65 0", "carol /block op who", "carol /block op list",
			"carol /block op help", "carol /block op", "move carol 5 65 5", "carol /block op who");
		expect(printed, "[bob] <BLOCK> You are not OP. ", "[carol] <BLOCK> This block is owned by alice. ",
			"Player 'alice' has allowed player 'bob'.  ", "'1' players have allowed other players.  ",
			"Issue /BLOCK OP WHO to reveal", "'OP' lets you administer claimed blocks.", "Nobody has claimed this block. ");
	}

	@Test
	void opReleaseFreesTheBlockUnderfoot() throws Exception
	{
		// release frees the block under carol, so bob's break goes through and the table ends
		// empty.
		String printed = play("0", "join alice", "join bob", "join carol", "op carol", "place alice STONE 0 64 0",
			"move carol 0 65 0", "carol /block op release alice", "break bob 0 64 0");
		expect(printed, "This block is owned by alice. ", "[carol] <BLOCK> This block is released. ", "break went through");
		assertEquals(0, claims());
	}

	@Test
	void allowedPlayerMayBuildWithinTheBufferUntilRevoked() throws Exception
	{
		// While allowed, bob may build right beside alice's block despite buffer 1; after the
		// revoke, 0 64 1 is too close again.
		String printed = play("1", "join alice", "join bob", "place alice STONE 0 64 0", "alice /block allow bob",
			"place bob STONE 1 64 0", "alice /block revoke bob", "place bob STONE 0 64 1");
		expect(printed, "can now break", "place went through", "can no longer break", "This block is too close", "place was cancelled");
	}
}
