/*
 * Checks that starting the MIDlet runs the game thread with the canvas shown, and that stop ends
 * it.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class StartTest
{
	@Test
	public void startsItsLoopAndExitEndsIt() throws Exception
	{
		GameDriver game = GameDriver.start();
		Thread loop = (Thread) game.get("gameThread");
		// The pause lets a loop that exits early be seen as dead.
		GameDriver.pause(300);
		assertTrue(loop.isAlive());
		assertSame(game.canvas, DD2MIDlet.display.getCurrent());

		game.stop();
		assertFalse(loop.isAlive());
	}
}
