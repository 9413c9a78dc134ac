/*
 * Wins each of the two final fights on floor 7 and follows the screens after it. One leads to an
 * ending and then the title, the other to an ending, the credits, a final picture and the title.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class EndingTest
{
	/** Steps onto a final monster's square on B4 and wins the fight. */
	static GameDriver beat(int from) throws Exception
	{
		// Level 21 keeps random encounters from starting, by the rule noted in Dungeon.enter;
		// facing 0 makes UP step one row up.
		GameDriver g = Dungeon.enter(21);
		Dungeon.put(g, 7, from, 0);
		g.key(GameDriver.UP);
		g.waitFor("commands", 10000, 50, 3);
		// Fixed draws of 0 and a foe with 1 HP make the single round a win.
		g.put("random", BattleTest.fixed(0));
		((int[]) g.get("currentStats"))[0] = 1;
		BattleTest.round(g);
		return g;
	}

	@Test
	public void demonKingPlaysItsEndingThenTheTitle() throws Exception
	{
		GameDriver g = beat(298);
		g.waitFor("ending d/be", 10000, 47, 22);
		assertEquals("The Demon King falls.", ((String[]) g.get("badEndingLines"))[1]);
		g.key(GameDriver.SELECT);
		g.waitFor("title", 10000, 47, 2);
		g.stop();
	}

	@Test
	public void voidLordPlaysItsEndingCreditsAndPicture() throws Exception
	{
		GameDriver g = beat(170);
		int[] st = g.state();
		g.waitFor("ending d/te", 10000, 47, 23);
		assertEquals("The Void Lord is gone.", ((String[]) g.get("trueEndingLines"))[1]);
		st[4] = 700;
		g.waitFor("credits", 10000, 47, 24);
		g.waitFor("final picture", 10000, 47, 25);
		g.key(GameDriver.SELECT);
		g.waitFor("title", 10000, 47, 2);
		g.stop();
	}
}
