import static org.junit.Assert.*;

import org.junit.Test;

public class DefeatTest
{
	@Test
	public void defeatRevivesInTownAndPlayGoesOn() throws Exception
	{
		GameDriver game = GameDriver.newGame();
		game.leaveTown();
		int[] stats = game.stats();
		int[] state = game.state();
		// poisoned, 1 HP and 100 gold, one step north of the first floor's trap
		stats[6] = 1;
		stats[13] = 1;
		stats[1] = 100;
		stats[8] = 904;
		stats[9] = 2;
		game.key(GameDriver.UP);
		game.waitFor("trap", 10000, 51, 4);
		game.confirm();
		game.waitFor("defeat screen", 10000, 47, 11);
		game.waitFor("defeat waits", 10000, 58, 0);

		// the options open from the defeat screen and come back to it
		game.key(GameDriver.RIGHT_SOFT);
		assertEquals(6, state[47]);
		game.key(GameDriver.RIGHT_SOFT);
		assertEquals(11, state[47]);

		game.key(GameDriver.SELECT);
		game.waitFor("town", 10000, 52, 4);
		assertEquals(1, stats[6]);
		assertEquals(0, stats[13]);
		assertEquals(75, stats[1]);

		// leave, fight a monster to its end, save
		game.leaveTown();
		stats[6] = 500;
		state[3] = 1;
		game.waitFor("battle", 10000, 48, 8);
		for (long end = System.currentTimeMillis() + 60000; state[48] == 8 && System.currentTimeMillis() < end; GameDriver.pause(10))
			if (state[19] == 1)
				game.key(GameDriver.SELECT);
		game.waitFor("walking", 10000, 48, 2);
		assertTrue(stats[6] > 0);
		game.saveInDungeon();
	}
}
