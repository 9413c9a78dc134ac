/*
 * Drives two fights through GameDriver and Dungeon: a monster placed on a square, fought with a
 * potion and plain hits until the player levels up, and a random encounter that is escaped once
 * and then won for a dropped item. The tests force each situation by writing straight into the
 * canvas's arrays (state, stats, currentStats). They then poll those arrays while the game loop
 * runs on its own thread.
 */
import static org.junit.Assert.*;

import java.util.Random;
import org.junit.Test;

public class BattleTest
{
	/** Chooses the command under the cursor, then answers texts until the commands are back or the battle ends. */
	static void round(GameDriver g) throws Exception
	{
		int[] st = g.state();
		g.key(GameDriver.SELECT);
		// Runs while the dungeon state stays 8, the value the encounter wait uses. It also stops
		// when the battle state reaches 3, where commands are offered again, or 42, where the win
		// loop below stops. Select is pressed only when a text is fully out and waiting, the same
		// test Dungeon.shown uses.
		while (st[48] == 8 && st[50] != 3 && st[50] != 42) {
			if (st[19] == 1 && st[20] != 0 && st[18] == 0)
				g.key(GameDriver.SELECT);
			GameDriver.pause(5);
		}
	}

	/** A random source whose every draw is n, so nextRandom(k) gives n % k. */
	static Random fixed(final int n)
	{
		return new Random() {
			public int nextInt() {
				return n;
			}
		};
	}

	@Test
	public void monsterSquareCommandsDamageItemsWinAndLevelUp() throws Exception
	{
		GameDriver g = Dungeon.enter(1);
		int[] st = g.state(), ps = g.stats(), foe = (int[]) g.get("currentStats");
		g.call("addBagItem", 24);
		st[3] = 1 << 20;
		Dungeon.put(g, 3, 902, 1);
		g.key(GameDriver.UP);
		g.waitFor("commands", 10000, 50, 3);
		assertEquals("escape allowed: no record", -1, st[25]);
		g.key(GameDriver.LEFT);
		assertEquals("Tool", 1, st[29]);
		g.key(GameDriver.RIGHT);
		g.key(GameDriver.RIGHT);
		assertEquals("Escape", 2, st[29]);
		g.key(GameDriver.LEFT);
		g.key(GameDriver.LEFT);
		assertEquals(1, st[29]);
		// HP is dropped to 5 so that the potion's heal shows as a rise.
		ps[6] = 5;
		g.key(GameDriver.SELECT);
		g.waitFor("item list", 5000, 50, 7);
		g.key(GameDriver.SELECT);
		Dungeon.next(g);
		Dungeon.shown(g);
		assertTrue("the potion heals", ps[6] > 5);
		// state[60] counts the bag, and it falls to 0 because the one potion added by addBagItem
		// is used up.
		assertEquals(0, st[60]);
		ps[6] = 500;
		// With 10000 HP for the foe and 500 for the player, neither side ends the fight while they
		// trade hits.
		foe[0] = 10000;
		g.key(GameDriver.SELECT);
		g.waitFor("commands", 10000, 50, 3);
		// Tool sits left of the starting command and Escape right of it, so RIGHT from Tool
		// returns to the attack command that round() keeps choosing.
		g.key(GameDriver.RIGHT);
		for (int i = 0; i < 40 && (ps[6] == 500 || foe[0] == 10000); i++)
			round(g);
		assertTrue("the foe hits", ps[6] < 500);
		assertTrue("the player hits", foe[0] < 10000);

		// Experience 19 plus the foe's foe[1] is enough for level 2, and 1 foe HP makes the next
		// hit the winning one.
		ps[0] = 19;
		foe[0] = 1;
		int exp = foe[1];
		while (st[48] == 8 && st[50] != 42)
			round(g);
		assertEquals("level 2", 2, ps[5]);
		assertEquals(19 + exp, ps[0]);
		assertEquals("two points to spend", 2, st[6]);
		g.keys(GameDriver.RIGHT, 2);
		g.keys(GameDriver.DOWN, 4);
		g.key(GameDriver.SELECT);
		Dungeon.walk(g);
		assertEquals(12, ps[2]);
		// Facing 1 adds one to the square, so the step from 902 lands on 903.
		assertEquals("the square is cleared", 1, ((byte[]) g.get("mapData"))[903]);
		g.stop();
	}

	@Test
	public void randomEncounterEscapeAndAnItemDrop() throws Exception
	{
		GameDriver g = Dungeon.enter(1);
		int[] st = g.state(), ps = g.stats(), foe = (int[]) g.get("currentStats");
		Dungeon.put(g, 4, 842, 0);
		g.put("random", fixed(99));
		st[3] = 2;
		g.waitFor("encounter", 10000, 48, 8);
		g.waitFor("commands", 10000, 50, 3);
		// Worked through: 99 % 6 = 3, so B1's first monster is 29 − 3 = 26.
		assertEquals("B1's first monster plus 99 % 6", 29, st[27]);
		// RIGHT moves to Escape, and with every draw 99 the escape works and HP stays at its
		// starting 20.
		g.key(GameDriver.RIGHT);
		round(g);
		Dungeon.walk(g);
		assertEquals("escaped unhurt", 20, ps[6]);

		g.put("random", fixed(0));
		st[3] = 2;
		g.waitFor("commands", 10000, 50, 3);
		// foe[1] is the experience the win adds (see the level-up check), so zeroing it makes the
		// win add none.
		foe[0] = 1;
		foe[1] = 0;
		round(g);
		assertEquals("Seal Scroll" + ((String[]) g.get("messages"))[43], Dungeon.answer(g, true));
		Dungeon.next(g);
		Dungeon.walk(g);
		assertEquals(26, ((int[]) g.get("bagItems"))[0]);
		g.stop();
	}
}
