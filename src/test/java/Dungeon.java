import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;

/** Test helper for the dungeon (screen 10): enters it, places the player and answers its texts. */
final class Dungeon
{
	static final PrintStream ERR = System.err;

	/** From now on copies System.err into the buffer returned: a paint that throws prints there. */
	static ByteArrayOutputStream errors()
	{
		final ByteArrayOutputStream copy = new ByteArrayOutputStream();
		System.setErr(new PrintStream(new OutputStream() {
			public void write(int b) {
				ERR.write(b);
				copy.write(b);
			}
		}, true));
		return copy;
	}

	/** Starts a new game, takes Leave in the town and waits for the walk state on 1F. */
	static GameDriver enter(int level) throws Exception
	{
		GameDriver g = GameDriver.newGame();
		g.leaveTown();
		// floorLevels: at or above a floor's level no random encounter starts
		g.stats()[5] = level;
		return g;
	}

	/** Puts the player on a square, loading the floor first when it is another one. */
	static void put(GameDriver g, int floor, int square, int facing) throws Exception
	{
		int[] st = g.state(), ps = g.stats();
		ps[8] = square;
		ps[9] = facing;
		if (st[49] != floor) {
			st[49] = floor;
			st[48] = 21;
			g.waitFor("floor loaded", 30000, 48, 2);
		}
	}

	/** The four text lines of the message box, joined. */
	static String text(GameDriver g) throws Exception
	{
		StringBuilder b = new StringBuilder();
		for (StringBuffer l : (StringBuffer[]) g.get("infoLines"))
			b.append(l);
		return b.toString();
	}

	/** Waits until a text waits for a key and returns it, without pressing the key. */
	static String shown(GameDriver g) throws Exception
	{
		final int[] st = g.state();
		GameDriver.waitUntil("a text waiting for a key", 20000, new GameDriver.Condition() {
			public boolean holds() {
				return st[19] == 1 && st[20] != 0 && st[18] == 0;
			}
		});
		return text(g);
	}

	/** Waits until a text waits for a key, presses select and returns the text. */
	static String next(GameDriver g) throws Exception
	{
		String t = shown(g);
		g.key(GameDriver.SELECT);
		return t;
	}

	/** Waits for an event's yes/no prompt and answers it. */
	static String answer(GameDriver g, boolean yes) throws Exception
	{
		g.waitFor("prompt", 20000, 51, 11);
		final int[] st = g.state();
		GameDriver.waitUntil("prompt text", 20000, new GameDriver.Condition() {
			public boolean holds() {
				return st[18] == 1;
			}
		});
		String t = text(g);
		if (!yes)
			g.key(GameDriver.DOWN);
		g.key(GameDriver.SELECT);
		return t;
	}

	/** Waits for the walk state with its text finished. */
	static void walk(GameDriver g) throws Exception
	{
		g.waitFor("walk", 20000, 48, 2);
		final int[] st = g.state();
		GameDriver.waitUntil("walk text done", 20000, new GameDriver.Condition() {
			public boolean holds() {
				return st[48] == 2 && st[18] == 1;
			}
		});
	}
}
