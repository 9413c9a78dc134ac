/*
 * Shows another displayable to hide the canvas, then checks that the game pauses and the music
 * stops. It shows the canvas again and checks that the game stays paused until a key resumes play
 * and the title's track 0.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Form;
import javax.microedition.media.Player;
import org.junit.Test;

public class PauseTest
{
	@Test
	public void hidingTheCanvasPausesAndStopsMusicAndAKeyResumesGameAndMusic() throws Exception
	{
		GameDriver game = GameDriver.toTitle();
		DD2MIDlet.display.setCurrent(new Form("other"));
		GameDriver.waitUntil("paused", 5000, () -> Boolean.TRUE.equals(game.get("paused")));
		assertNotEquals(Player.STARTED, OptionsTest.player(game).getState());
		DD2MIDlet.display.setCurrent(game.canvas);
		// Paused must still be true 300 ms after the canvas is shown again, so only the key that
		// follows resumes the game.
		GameDriver.pause(300);
		assertEquals(Boolean.TRUE, game.get("paused"));
		game.key(GameDriver.LEFT);
		assertEquals(Boolean.FALSE, game.get("paused"));
		assertEquals("the title's track again", 0, OptionsTest.track(game));
		assertEquals(Player.STARTED, OptionsTest.player(game).getState());
		game.stop();
	}
}
