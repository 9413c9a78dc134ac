/*
 * Checks the way into a new game: startNewGame's name "AD" reaches the town screen 9 at level 1
 * with 200 gold. It also checks that an empty name is refused and that a name cleared and typed
 * again is kept.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class NewGameTest
{
	@Test
	public void namedPlayerReachesTheTown() throws Exception
	{
		GameDriver game = GameDriver.newGame();
		assertEquals("AD", game.get("playerName"));
		assertEquals(9, game.state()[47]);
		assertEquals(1, game.stats()[5]);
		assertEquals(200, game.stats()[1]);
		game.stop();
	}

	@Test
	public void emptyNameIsRefusedAndClearedEntryGoesOn() throws Exception
	{
		GameDriver game = GameDriver.toTitle();
		game.key(GameDriver.SELECT);
		game.waitFor("name screen", 5000, 47, 15);
		game.key(GameDriver.SELECT);
		game.waitFor("name entry", 5000, 47, 17);
		game.key(GameDriver.SELECT);
		game.waitFor("back to entry", 5000, 47, 17);
		assertEquals("", game.get("playerName"));
		// Key code 50 is the 2 key, which gives the A of "AD" in startNewGame. LEFT removes it, so
		// the 1 key leaves the name "1".
		game.key(50);
		game.key(GameDriver.LEFT);
		game.key(49);
		game.key(GameDriver.SELECT);
		game.waitFor("opening", 5000, 47, 21);
		assertEquals("1", game.get("playerName"));
		game.stop();
	}
}
