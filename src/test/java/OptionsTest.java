/*
 * Checks the sound option. Turning it off on the options screen stops the title music and sets
 * currentSound to -1, and a new game keeps it off. Turning it on from the town's options starts
 * track 0 again. PauseTest reuses track and player.
 */
import static org.junit.Assert.*;

import javax.microedition.media.Player;
import org.junit.Test;

public class OptionsTest
{
	static int track(GameDriver game) throws Exception
	{
		return ((Integer) game.get("currentSound")).intValue();
	}

	static Player player(GameDriver game) throws Exception
	{
		return (Player) game.get("musicPlayer");
	}

	@Test
	public void soundsOffSilencesMusicAcrossScenesAndOnStartsIt() throws Exception
	{
		GameDriver game = GameDriver.toTitle();
		assertEquals(0, track(game));
		assertEquals(Player.STARTED, player(game).getState());
		game.key(GameDriver.DOWN);
		game.key(GameDriver.SELECT);
		game.waitFor("options", 5000, 47, 6);
		// DOWN reaches the sound row, where LEFT turns music off and RIGHT turns it on.
		game.key(GameDriver.DOWN);
		game.key(GameDriver.LEFT);
		assertEquals(-1, track(game));
		assertNotEquals(Player.STARTED, player(game).getState());
		game.key(GameDriver.RIGHT_SOFT);
		game.waitFor("title", 5000, 47, 2);

		game.startNewGame();
		assertEquals("still off after the scene change", -1, track(game));

		game.key(GameDriver.RIGHT_SOFT);
		game.waitFor("options from town", 5000, 47, 6);
		game.key(GameDriver.DOWN);
		game.key(GameDriver.RIGHT);
		assertEquals(0, track(game));
		assertEquals(Player.STARTED, player(game).getState());
		game.key(GameDriver.RIGHT_SOFT);
		game.waitFor("back in town", 5000, 47, 9);
		game.stop();
	}

}
