/*
 * Checks walking on the first floor: the start square, turns, a wall, fog revealed by a step, the
 * full map and its cursor, plain and sealed doors, and stairs down, up and out to town. seen()
 * reads the fog bitmap kept for the current floor.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class ExploreTest
{
	static boolean seen(GameDriver g, int square) throws Exception
	{
		byte[] bits = ((byte[][]) g.get("fogBits"))[g.state()[49]];
		// Each row of 32 squares takes 4 bytes, one bit per square, low bit first. For example,
		// 834 is row 26, column 2, so it sits in byte 26*4 + 0 = 104, bit 2.
		return (bits[square / 32 * 4 + square % 32 / 8] & 1 << square % 8) != 0;
	}

	@Test
	public void leaveWalkTurnRevealAndFullMap() throws Exception
	{
		GameDriver g = Dungeon.enter(21);
		int[] st = g.state(), ps = g.stats();
		assertEquals(3, st[49]);
		assertEquals(962, ps[8]);
		assertEquals(0, ps[9]);
		assertTrue(seen(g, 899));
		assertFalse("row 26 is beyond the reach", seen(g, 834));
		g.key(GameDriver.RIGHT);
		assertEquals(1, ps[9]);
		// Facing 1 aims at 963, which is a wall, so ps[8] stays at 962.
		g.key(GameDriver.UP);
		assertEquals("a wall refuses", 962, ps[8]);
		assertEquals(((String[]) g.get("messages"))[38], Dungeon.text(g));
		g.key(GameDriver.LEFT);
		assertEquals(0, ps[9]);
		g.key(GameDriver.DOWN);
		assertEquals(2, ps[9]);
		// The second DOWN turns back to facing 0, so UP moves one row up: 962 − 32 = 930.
		g.key(GameDriver.DOWN);
		g.key(GameDriver.UP);
		assertEquals(930, ps[8]);
		assertTrue("the step reveals row 26", seen(g, 834));

		g.key(GameDriver.RIGHT_SOFT);
		g.waitFor("full map", 5000, 48, 9);
		// The map cursor starts on the player's square: 930 = 29*32 + 2, which gives column 2 and
		// row 29.
		assertEquals(2, st[38]);
		assertEquals(29, st[39]);
		g.key(GameDriver.UP);
		g.key(GameDriver.LEFT);
		g.key(GameDriver.LEFT);
		assertEquals(28, st[39]);
		assertEquals("held to the border", 1, st[38]);
		g.key(GameDriver.RIGHT_SOFT);
		g.waitFor("walk again", 5000, 48, 2);
		g.stop();
	}

	@Test
	public void doorsOpenAndTheFoundKeyUnlocksTheSealedOne() throws Exception
	{
		GameDriver g = Dungeon.enter(21);
		int[] ps = g.stats();
		// From 899 facing 1, select opens the door at 900 and the player ends on 901.
		Dungeon.put(g, 3, 899, 1);
		g.key(GameDriver.SELECT);
		Dungeon.walk(g);
		assertEquals("through the door", 901, ps[8]);

		Dungeon.put(g, 3, 707, 1);
		g.key(GameDriver.SELECT);
		Dungeon.walk(g);
		assertEquals("sealed", ((String[]) g.get("messages"))[36], Dungeon.text(g));
		assertEquals(707, ps[8]);
		// Turns round and steps west twice, then investigates there through menu row 1.
		g.key(GameDriver.DOWN);
		g.keys(GameDriver.UP, 2);
		g.key(GameDriver.SELECT);
		g.waitFor("game menu", 5000, 48, 11);
		g.key(GameDriver.DOWN);
		g.key(GameDriver.SELECT);
		assertTrue(Dungeon.answer(g, true).startsWith("Seer Stone"));
		Dungeon.next(g);
		Dungeon.walk(g);
		assertEquals(1, ((int[]) g.get("eventFlags"))[0]);
		g.key(GameDriver.DOWN);
		g.keys(GameDriver.UP, 2);
		g.key(GameDriver.SELECT);
		Dungeon.walk(g);
		assertEquals("the seal opens", 709, ps[8]);
		g.stop();
	}

	@Test
	public void stairsDownAndUpAndTheExitToTown() throws Exception
	{
		GameDriver g = Dungeon.enter(21);
		int[] st = g.state(), ps = g.stats();
		byte[] map = (byte[]) g.get("mapData");
		Dungeon.put(g, 3, 905, 1);
		g.key(GameDriver.UP);
		Dungeon.answer(g, true);
		// Floor 4 is B1, and its stairs up share square 906 with 1F's stairs down.
		g.waitFor("B1", 10000, 49, 4);
		Dungeon.walk(g);
		assertEquals("B1's stairs up", 3, map[906]);
		assertEquals(906, ps[8]);

		Dungeon.put(g, 4, 874, 2);
		g.key(GameDriver.UP);
		Dungeon.answer(g, true);
		g.waitFor("1F", 10000, 49, 3);
		Dungeon.walk(g);
		assertEquals("1F's stairs down", 2, map[906]);

		Dungeon.put(g, 3, 962, 3);
		g.key(GameDriver.UP);
		// Answering no keeps the player on the exit at 961; turning round twice and stepping back
		// onto it asks again.
		Dungeon.answer(g, false);
		Dungeon.walk(g);
		assertEquals(961, ps[8]);
		g.key(GameDriver.DOWN);
		g.key(GameDriver.UP);
		g.key(GameDriver.DOWN);
		g.key(GameDriver.UP);
		Dungeon.answer(g, true);
		g.waitFor("town", 10000, 47, 9);
		g.stop();
	}
}
