/*
 * Checks that a second new game, started from the title, resets playerName to "AD", has the same
 * cursorOffset as a fresh game, and has no textLines.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class SecondNewGameTest
{
	@Test
	public void aSecondNewGameStartsWithAFreshCaretAndNoNotes() throws Exception
	{
		GameDriver game = GameDriver.newGame();
		Object caret = game.get("cursorOffset");
		game.put("textLines", new String[] {"a note of game 1  "});
		game.townToTitle();
		game.startNewGame();
		assertEquals("AD", game.get("playerName"));
		assertEquals(caret, game.get("cursorOffset"));
		assertNull(game.get("textLines"));
	}
}
