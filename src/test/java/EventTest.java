/*
 * Steps onto event squares on several floors and checks each kind: chests, springs, a trap, pits,
 * statues, teleporters and a spinner. stepOn places the player one square away and presses UP.
 * Dungeon's helpers then answer each yes/no prompt, and the texts that follow are compared with
 * the messages table.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class EventTest
{
	/** Puts the player beside a square and steps onto it. */
	static void stepOn(GameDriver g, int floor, int from, int facing) throws Exception
	{
		Dungeon.put(g, floor, from, facing);
		g.key(GameDriver.UP);
	}

	@Test
	public void chestsGiveGoldAnItemOnceAndWaitForTheirFlag() throws Exception
	{
		GameDriver g = Dungeon.enter(21);
		int[] ps = g.stats(), owned = (int[]) g.get("eventFlags");
		String[] messages = (String[]) g.get("messages");
		// Facing 1 adds one, so from 901 the step lands on 902, the square that reads 1 once the
		// chest is taken.
		stepOn(g, 3, 901, 1);
		Dungeon.answer(g, true);
		assertTrue(Dungeon.next(g).endsWith(messages[51]));
		Dungeon.walk(g);
		assertTrue("gold found", ps[1] > 200);
		assertEquals("taken once", 1, ((byte[]) g.get("mapData"))[902]);

		// Facing 0 takes a whole row of 32, so 677 steps onto 645.
		stepOn(g, 2, 677, 0);
		Dungeon.answer(g, true);
		assertEquals("Rune Blade" + messages[54], Dungeon.next(g));
		Dungeon.walk(g);
		assertEquals(1, owned[1]);
		assertEquals(7, ((int[]) g.get("bagItems"))[0]);
		stepOn(g, 2, 677, 0);
		Dungeon.answer(g, true);
		assertEquals("now empty", messages[64], Dungeon.next(g));
		Dungeon.walk(g);

		stepOn(g, 5, 649, 3);
		Dungeon.answer(g, true);
		assertEquals("needs flag 6", messages[52], Dungeon.next(g));
		Dungeon.walk(g);
		// The bag count is still 1 because the refused chest added nothing.
		assertEquals(1, g.state()[60]);
		g.stop();
	}

	@Test
	public void springsTrapAndPits() throws Exception
	{
		GameDriver g = Dungeon.enter(21);
		int[] ps = g.stats();
		String[] messages = (String[]) g.get("messages");
		// stderr is copied from here, so any paint that throws during these events can be searched
		// for at the end.
		java.io.ByteArrayOutputStream errors = Dungeon.errors();
		ps[6] = 100;
		stepOn(g, 3, 904, 2);
		Dungeon.walk(g);
		// HP is set to 100 beforehand, so a hurt of 3 to 5 leaves 95 to 97.
		assertTrue("the trap hurts 3 to 5", ps[6] >= 95 && ps[6] <= 97);
		stepOn(g, 3, 710, 1);
		Dungeon.answer(g, true);
		assertEquals(messages[106], Dungeon.next(g));
		// 65535 is what the healing spring leaves, so the later mode 3 hurt shows as a drop below
		// it.
		assertEquals("mode 0 heals", 65535, ps[6]);

		stepOn(g, 0, 266, 3);
		Dungeon.answer(g, true);
		assertEquals(messages[60], Dungeon.next(g));
		assertEquals("mode 2 poisons", 1, ps[13]);
		stepOn(g, 2, 681, 0);
		Dungeon.answer(g, true);
		Dungeon.next(g);
		assertEquals("mode 1 cures", 0, ps[13]);
		stepOn(g, 5, 682, 3);
		Dungeon.answer(g, true);
		Dungeon.walk(g);
		assertTrue("mode 3 hurts", ps[6] < 65535);
		assertFalse("every frame drawn", errors.toString().contains("GameCanvas.paintDungeon"));

		stepOn(g, 4, 808, 3);
		Dungeon.walk(g);
		// Facing 3 takes one off the square: 808 steps onto the pit at 807, and the player stays
		// there.
		assertEquals("a pit without a record: you stay", 807, ps[8]);
		stepOn(g, 2, 771, 3);
		Dungeon.next(g);
		// The pit on floor 2 drops the player to floor 3 (1F), onto the same square 770.
		g.waitFor("fell to 1F", 10000, 49, 3);
		Dungeon.walk(g);
		assertEquals(770, ps[8]);
		g.stop();
	}

	@Test
	public void statuesTeleportersAndSpinner() throws Exception
	{
		GameDriver g = Dungeon.enter(21);
		int[] ps = g.stats(), owned = (int[]) g.get("eventFlags");
		String[] messages = (String[]) g.get("messages");
		stepOn(g, 2, 679, 0);
		Dungeon.answer(g, true);
		assertEquals("mode 1: a hint", messages[68], Dungeon.next(g));
		// Flag 7 is set by hand before this statue, which then gives the key, flag 4.
		owned[7] = 1;
		stepOn(g, 1, 461, 1);
		Dungeon.answer(g, true);
		assertEquals(messages[67], Dungeon.next(g));
		Dungeon.next(g);
		Dungeon.walk(g);
		assertEquals("mode 0 gives the key", 1, owned[4]);
		// Flags 5 and 6 are set before this statue; owned[8] & owned[9] is 1 only when both relic
		// flags are 1.
		owned[5] = owned[6] = 1;
		stepOn(g, 5, 651, 1);
		Dungeon.answer(g, true);
		assertEquals(messages[70], Dungeon.next(g));
		Dungeon.next(g);
		Dungeon.next(g);
		Dungeon.walk(g);
		assertEquals("mode 2 gives both relics", 1, owned[8] & owned[9]);

		stepOn(g, 1, 457, 3);
		Dungeon.walk(g);
		assertEquals(102, ps[8]);
		stepOn(g, 1, 427, 0);
		Dungeon.walk(g);
		assertEquals(messages[49], Dungeon.text(g));
		stepOn(g, 0, 203, 1);
		// Stepping onto 204 on floor 0 leads back to floor 3 at 962, facing 0, the square where
		// enter() starts the player.
		g.waitFor("entrance", 10000, 49, 3);
		Dungeon.walk(g);
		assertEquals(962, ps[8]);
		assertEquals(0, ps[9]);
		g.stop();
	}
}
