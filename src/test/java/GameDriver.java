import java.lang.reflect.Field;
import javax.microedition.lcdui.Display;
import org.microemu.app.Headless;

/**
 * Test helper: starts the game in MicroEmulator's headless host (memory RMS), sends keys through
 * the canvas on the host's event thread and waits for the game to reach a state.
 */
final class GameDriver
{
	static final int SELECT = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;
	static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4;

	final GameCanvas canvas;

	private static GameDriver current;

	private GameDriver(GameCanvas canvas)
	{
		this.canvas = canvas;
	}

	interface Condition
	{
		boolean holds() throws Exception;
	}

	/** Starts DD2MIDlet and waits until its canvas is the current displayable. */
	static GameDriver start() throws Exception
	{
		return start("memory");
	}

	/** Starts DD2MIDlet with record stores kept in memory or in files. */
	static GameDriver start(String rms) throws Exception
	{
		// A game that a failed test left running is ended first.
		if (current != null)
			current.stop();

		// A phone starts each run in a new VM; here the runs share one, so the statics that a
		// run leaves changed are put back as a new VM has them.
		set(null, "active", Boolean.TRUE);
		set(null, "slideImages", new javax.microedition.lcdui.Image[8][]);
		set(null, "currentSound", Integer.valueOf(-1));
		Headless.main(new String[] {"--rms", rms, "--appclassloader", "system", "DD2MIDlet"});
		waitUntil("canvas shown", 20000, new Condition() {
			public boolean holds() {
				return DD2MIDlet.instance != null && DD2MIDlet.display.getCurrent() instanceof GameCanvas;
			}
		});
		current = new GameDriver((GameCanvas) DD2MIDlet.display.getCurrent());
		// The tests run the loop as fast as it paints; the game's pace is 66 ms a frame.
		current.canvas.frameDelay = 1;
		return current;
	}

	/** Starts the game and waits for the title menu (screen 2), skipping the intro. */
	static GameDriver toTitle() throws Exception
	{
		return toTitle("memory");
	}

	static GameDriver toTitle(String rms) throws Exception
	{
		GameDriver game = start(rms);
		game.waitFor("intro", 60000, 47, 100);
		game.key(RIGHT_SOFT);
		game.waitFor("title", 20000, 47, 2);
		return game;
	}

	/** Starts the game and a new game named "AD", and waits for the town menu. */
	static GameDriver newGame() throws Exception
	{
		GameDriver game = toTitle();
		game.startNewGame();
		return game;
	}

	/** Waits for the town's dialog step, state[52]. */
	void step(int value) throws Exception
	{
		waitFor("town step", 10000, 52, value);
	}

	/** From the title, starts a new game named "AD" and waits for the town menu (screen 9, step 4). */
	void startNewGame() throws Exception
	{
		while (state()[44] != 0)
			key(UP);
		key(SELECT);
		waitFor("name question", 10000, 47, 15);
		key(SELECT);
		waitFor("name entry", 10000, 47, 17);
		key(50);
		key(51);
		key(SELECT);
		waitFor("story", 10000, 47, 21);
		key(SELECT);
		waitFor("town menu", 20000, 52, 4);
	}

	/** From the town menu, takes Leave and waits until the player can walk on the first floor. */
	void leaveTown() throws Exception
	{
		while (state()[41] != 4)
			key(UP);
		key(SELECT);
		waitFor("dungeon", 20000, 48, 2);
	}

	/** From the town menu, takes Quit, confirms it and waits for the title menu. */
	void townToTitle() throws Exception
	{
		while (state()[41] != 5)
			key(UP);
		key(SELECT);
		waitFor("quit menu", 10000, 52, 20);
		key(SELECT);
		waitFor("quit question", 10000, 52, 16);
		key(UP);
		key(SELECT);
		waitFor("title", 10000, 47, 2);
	}

	/** From walking in the dungeon, saves through the menu's System, Save and waits for the saved message. */
	void saveInDungeon() throws Exception
	{
		key(SELECT);
		waitFor("menu", 10000, 48, 11);
		keys(UP, 2);
		key(SELECT);
		waitFor("system", 10000, 48, 15);
		key(SELECT);
		waitFor("save question", 10000, 48, 16);
		key(SELECT);
		waitFor("saved", 10000, 48, 20);
	}

	/** Waits until the shown text is all out, then presses select. */
	void confirm() throws Exception
	{
		waitFor("text shown", 10000, 19, 1);
		key(SELECT);
	}

	/** Presses and releases a key on the host's event thread, then waits for the game to take it. */
	void key(final int code) throws Exception
	{
		final int[] state = state();
		final boolean[] sent = new boolean[1];
		DD2MIDlet.display.callSerially(new Runnable() {
			public void run() {
				canvas.keyPressed(code);
				canvas.keyReleased(code);
				sent[0] = true;
			}
		});
		waitUntil("key " + code + " taken", 10000, new Condition() {
			public boolean holds() {
				return sent[0] && state[0] == 0 && state[1] == 0;
			}
		});
		pause(30);
	}

	void keys(int code, int times) throws Exception
	{
		for (int i = 0; i < times; i++)
			key(code);
	}

	/** Waits until state[index] holds value. */
	void waitFor(String what, long millis, final int index, final int value) throws Exception
	{
		final int[] state = state();
		try {
			waitUntil(what + ": state[" + index + "] == " + value, millis, new Condition() {
				public boolean holds() {
					return state[index] == value;
				}
			});
		} catch (AssertionError e) {
			throw new AssertionError(e.getMessage() + "; screen " + state[47] + ", town " + state[52] + ", dungeon " + state[48] + ", paused " + get("paused") + ", intro " + get("introStep"));
		}
	}

	/** Calls one of the canvas's own methods, to set up a situation. */
	Object call(String name, int argument) throws Exception
	{
		java.lang.reflect.Method m = GameCanvas.class.getDeclaredMethod(name, int.class);
		m.setAccessible(true);
		return m.invoke(canvas, Integer.valueOf(argument));
	}

	int[] state() throws Exception
	{
		return (int[]) get("state");
	}

	int[] stats() throws Exception
	{
		return (int[]) get("stats");
	}

	Object get(String name) throws Exception
	{
		return field(name).get(canvas);
	}

	void put(String name, Object value) throws Exception
	{
		set(canvas, name, value);
	}

	/**
	 * Quits through the MIDlet and waits for the game loop to end. A phone ends the VM there; the
	 * host instead leaves a serviceRepaints that was waiting for the stopped event thread waiting
	 * until it is interrupted.
	 */
	void stop() throws Exception
	{
		if (DD2MIDlet.instance != null)
			DD2MIDlet.exitApp();
		Thread loop = (Thread) get("gameThread");
		loop.interrupt();
		loop.join(10000);
	}

	static void set(Object owner, String name, Object value) throws Exception
	{
		field(name).set(owner, value);
	}

	static Field field(String name) throws Exception
	{
		Field f = GameCanvas.class.getDeclaredField(name);
		f.setAccessible(true);
		return f;
	}

	static void waitUntil(String what, long millis, Condition condition) throws Exception
	{
		long end = System.currentTimeMillis() + millis;
		while (!condition.holds()) {
			if (System.currentTimeMillis() > end)
				throw new AssertionError("timed out waiting for " + what);
			pause(5);
		}
	}

	static void pause(long millis)
	{
		try {
			Thread.sleep(millis);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}
}
