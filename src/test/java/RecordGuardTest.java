/*
 * Checks that the first floor's monster and chest events still end, and return to walking, when
 * their records carry -1 where a monster or item would be. The test edits the records table, walks
 * up twice and answers the chest question. It then checks the resulting stats and state values and
 * requires that nothing was written to standard error.
 */
import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import org.junit.Test;

public class RecordGuardTest
{
	@Test
	public void recordsWithoutAMonsterOrAnItemEndTheirEvent() throws Exception
	{
		GameDriver game = GameDriver.newGame();
		game.leaveTown();
		int[] stats = game.stats();
		int[] state = game.state();
		// the first floor's monster (903) and chest (902) get records whose payload is -1
		String[][] records = (String[][]) game.get("records");
		records[5] = new String[] {"903", "", "-1", "-1", "-1"};
		records[6] = new String[] {"902", "", "-1", "-1", "-1"};
		state[3] = 1 << 30;
		stats[8] = 904;
		stats[9] = 3;
		// Standard error is captured because any message printed while these events run would make
		// the final assertEquals fail.
		ByteArrayOutputStream err = new ByteArrayOutputStream();
		PrintStream stderr = System.err;
		System.setErr(new PrintStream(err, true));
		try {
			game.key(GameDriver.UP);
			game.waitFor("monster square", 10000, 32, 6);
			game.waitFor("walking", 10000, 48, 2);
			game.key(GameDriver.UP);
			game.waitFor("chest question", 10000, 51, 11);
			game.key(GameDriver.SELECT);
			game.waitFor("walking", 10000, 48, 2);
			GameDriver.pause(200);
		} finally {
			// Restoring System.err in finally keeps later tests printing normally even when a
			// waitFor throws.
			System.setErr(stderr);
		}
		assertEquals(902, stats[8]);
		assertEquals(0, state[60]);
		assertEquals("", err.toString());
	}
}
