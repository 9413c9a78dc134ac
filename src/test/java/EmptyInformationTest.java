/*
 * Checks that pressing DOWN on the dungeon menu's information screen, while textLines is still
 * null, leaves the game able to return to the menu.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class EmptyInformationTest
{
	@Test
	public void downOnAnEmptyInformationScreenIsHarmless() throws Exception
	{
		GameDriver game = GameDriver.newGame();
		game.leaveTown();
		assertNull(game.get("textLines"));
		game.key(GameDriver.SELECT);
		game.waitFor("menu", 10000, 48, 11);
		game.key(GameDriver.SELECT);
		game.waitFor("information", 10000, 48, 50);
		game.key(GameDriver.DOWN);
		game.key(GameDriver.SELECT);
		game.waitFor("menu", 10000, 48, 11);
	}
}
