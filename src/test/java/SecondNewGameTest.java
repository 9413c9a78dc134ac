import static org.junit.Assert.*;

import org.junit.Test;

public class SecondNewGameTest
{
	@Test
	public void aSecondNewGameStartsWithAFreshCaretAndNoNotes() throws Exception
	{
		GameDriver game = GameDriver.toTitle();
		game.newGame();
		Object caret = game.get("cursorOffset");
		game.put("textLines", new String[] {"a note of game 1  "});
		game.townToTitle();
		game.newGame();
		assertEquals("AD", game.get("playerName"));
		assertEquals(caret, game.get("cursorOffset"));
		assertNull(game.get("textLines"));
	}
}
