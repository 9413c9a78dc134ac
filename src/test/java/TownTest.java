/*
 * Drives each town menu entry from a new game: the church's treatment and save, the store's
 * buying, refusing and buying back, the tool bag's equipping and potion use, and the status and
 * quit paths. choose and yes wrap the key presses, and game.step waits for each screen before the
 * next key is sent.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class TownTest
{
	/** From the town menu, picks entry n and waits for the step it leads to. */
	static void choose(GameDriver game, int entry, int step) throws Exception
	{
		// Counts DOWN presses from the menu's first entry, so the cursor must start at the top.
		game.keys(GameDriver.DOWN, entry);
		game.key(GameDriver.SELECT);
		game.step(step);
	}

	/** Answers the yes/no question of step 16 with its first answer. */
	static void yes(GameDriver game) throws Exception
	{
		game.step(16);
		game.key(GameDriver.SELECT);
	}

	@Test
	public void churchTreatsSavesAndLeaves() throws Exception
	{
		GameDriver game = GameDriver.newGame();
		game.stats()[6] = 3;
		game.stats()[13] = 1;
		choose(game, 0, 6);
		game.key(GameDriver.SELECT);
		yes(game);
		game.step(6);
		// Treatment restores HP from 3 to 20 and clears the poison flag set above.
		assertEquals(20, game.stats()[6]);
		assertEquals(0, game.stats()[13]);

		game.key(GameDriver.DOWN);
		game.key(GameDriver.SELECT);
		yes(game);
		game.step(19);
		// After a save, state[71] is 0; TitleTest sees 1 there when no save exists.
		assertEquals("a save exists", 0, game.state()[71]);
		game.key(GameDriver.SELECT);
		game.step(6);
		game.key(GameDriver.DOWN);
		game.key(GameDriver.SELECT);
		game.step(4);
		game.stop();
	}

	@Test
	public void storeSellsEquipsRefusesAndBuysBack() throws Exception
	{
		GameDriver game = GameDriver.newGame();
		int[] bag = (int[]) game.get("bagItems");
		int[][] items = (int[][]) game.get("itemData");
		choose(game, 1, 8);
		game.key(GameDriver.SELECT);
		game.step(12);
		int first = ((int[]) game.get("menuItems"))[0];
		game.key(GameDriver.SELECT);
		// The first yes buys the item and the second leaves it equipped, which is why stats[10]
		// then points at bag slot 0.
		yes(game);
		yes(game);
		game.step(12);
		// A new game starts with 200 gold, so the price items[first][1] is all that was spent.
		assertEquals(200 - items[first][1], game.stats()[1]);
		assertEquals(first, bag[0]);
		assertEquals("equipped", 0, game.stats()[10]);

		// With no gold, buying the same item again is refused and gold stays 0.
		game.stats()[1] = 0;
		game.key(GameDriver.SELECT);
		yes(game);
		game.step(12);
		assertEquals(0, game.stats()[1]);
		assertEquals(1, game.state()[60]);

		game.key(GameDriver.RIGHT_SOFT);
		game.step(8);
		// Four DOWN presses reach the entry leading to step 13, where the item is sold back.
		game.keys(GameDriver.DOWN, 4);
		game.key(GameDriver.SELECT);
		game.step(13);
		game.key(GameDriver.SELECT);
		yes(game);
		game.step(13);
		// Gold was 0, so it now equals the sale value items[first][2].
		assertEquals(items[first][2], game.stats()[1]);
		assertEquals(0, game.state()[60]);
		game.stop();
	}

	@Test
	public void toolBagEquipsUnequipsAndUsesAPotion() throws Exception
	{
		GameDriver game = GameDriver.newGame();
		game.call("addBagItem", 0);
		game.call("addBagItem", 24);
		game.stats()[6] = 2;
		choose(game, 2, 9);
		// SELECT on the first bag entry toggles equipping: stats[10] becomes slot 0, then -1.
		game.key(GameDriver.SELECT);
		assertEquals(0, game.stats()[10]);
		game.key(GameDriver.SELECT);
		assertEquals(-1, game.stats()[10]);

		game.key(GameDriver.DOWN);
		game.key(GameDriver.SELECT);
		game.step(10);
		game.key(GameDriver.SELECT);
		game.step(15);
		game.confirm();
		game.step(9);
		assertTrue(game.stats()[6] > 2);
		assertEquals(1, game.state()[60]);
		game.key(GameDriver.RIGHT_SOFT);
		game.step(4);
		game.stop();
	}

	@Test
	public void statusShowsAndQuitStopsToTheTitle() throws Exception
	{
		GameDriver game = GameDriver.newGame();
		choose(game, 3, 11);
		assertEquals(4, ((Integer) game.get("backgroundIndex")).intValue());
		game.key(GameDriver.SELECT);
		game.step(4);

		choose(game, 2, 20);
		game.key(GameDriver.DOWN);
		game.key(GameDriver.SELECT);
		game.step(4);
		assertEquals(9, game.state()[47]);

		// From the town, the second SELECT reaches the step 16 question; UP then SELECT picks the
		// answer that returns to the title.
		game.key(GameDriver.SELECT);
		game.step(20);
		game.key(GameDriver.SELECT);
		game.step(16);
		game.key(GameDriver.UP);
		game.key(GameDriver.SELECT);
		game.waitFor("title", 5000, 47, 2);
		game.stop();
	}
}
