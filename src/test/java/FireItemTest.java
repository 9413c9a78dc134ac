/*
 * Uses the fire item on a monster, then attacks plainly, checking that the plain attack after the
 * item does at most 6 damage.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class FireItemTest
{
	@Test
	public void aPlainAttackAfterTheFireItemDoesPlainDamage() throws Exception
	{
		GameDriver game = GameDriver.newGame();
		game.leaveTown();
		int[] stats = game.stats();
		int[] state = game.state();
		int[] foe = (int[]) game.get("currentStats");
		// the fire item in the bag, weak attack that always hits, and a monster at once
		((int[]) game.get("bagItems"))[0] = 28;
		((int[]) game.get("slotIndex"))[0] = 0;
		// The bag count is set by hand to match the one item written into slot 0.
		state[60] = 1;
		stats[2] = 1;
		stats[6] = 500;
		stats[7] = 99;
		state[3] = 1;
		game.waitFor("command", 10000, 50, 3);
		// The foe gets 1000 HP and its foe[2] and foe[5] are zeroed, so the item's hit must bring
		// HP to 950 or below.
		foe[0] = 1000;
		foe[2] = 0;
		foe[5] = 0;
		state[13] = 0;
		game.key(GameDriver.LEFT);
		game.key(GameDriver.SELECT);
		game.waitFor("items", 10000, 50, 7);
		game.key(GameDriver.SELECT);
		game.waitFor("item used", 10000, 50, 8);
		game.confirm();
		game.waitFor("item damage", 10000, 50, 14);
		game.confirm();
		game.waitFor("command", 10000, 50, 3);
		int hp = foe[0];
		assertTrue(hp <= 950);
		game.key(GameDriver.RIGHT);
		game.key(GameDriver.SELECT);
		game.waitFor("damage", 10000, 50, 14);
		// The damage is measured from the HP left after the item, so only the plain hit's damage
		// counts.
		assertTrue("plain hit did " + (hp - foe[0]), hp - foe[0] <= 6);
	}
}
