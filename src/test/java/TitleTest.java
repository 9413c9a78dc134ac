/*
 * Checks that start-up passes through loading and the intro to a title where Load is hidden with
 * no save. It also checks that picking the title entry reached by one UP ends the game thread and
 * clears DD2MIDlet.instance.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class TitleTest
{
	@Test
	public void logosLoadingAndSkippedIntroLeadToTheTitleWithoutLoad() throws Exception
	{
		GameDriver game = GameDriver.start();
		game.waitFor("loading", 20000, 47, 1);
		game.waitFor("intro", 60000, 47, 100);
		assertEquals(3, ((Integer) game.get("introStep")).intValue());
		assertNotNull(((String[]) game.get("messages"))[145]);
		game.key(GameDriver.RIGHT_SOFT);
		game.waitFor("title", 5000, 47, 2);
		assertEquals("no save: Load is hidden", 1, game.state()[71]);
		game.stop();
	}

	@Test
	public void quitEndsTheMidlet() throws Exception
	{
		GameDriver game = GameDriver.toTitle();
		Thread loop = (Thread) game.get("gameThread");
		game.key(GameDriver.UP);
		assertEquals(3, game.state()[44]);
		game.key(GameDriver.SELECT);
		// join waits at most 10000 ms, so a loop that never ends fails the assertFalse instead of
		// hanging.
		loop.join(10000);
		assertFalse(loop.isAlive());
		assertNull(DD2MIDlet.instance);
	}
}
