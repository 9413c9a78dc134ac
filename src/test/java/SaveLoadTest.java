/*
 * Checks that a game saved at the church, and later through the dungeon System menu, comes back
 * unchanged after going to the title, wiping the saved fields and choosing Load. kept renders
 * every KEPT field as one string, so a single assertEquals compares all of their elements before
 * and after. wipe blanks those fields so that only a real load can restore them. resource supplies
 * the floor map that the load is expected to reread. The dungeon save runs twice, so a game that
 * was itself loaded must save and load again.
 */
import static org.junit.Assert.*;

import java.io.DataInputStream;
import java.util.Arrays;
import org.junit.Test;

public class SaveLoadTest
{
	/**
	 * Field names read through game.get, each naming an array or String that the save must carry.
	 */
	static final String[] KEPT = {"stats", "bagItems", "slotIndex", "eventFlags", "fogBits", "playerName", "textLines"};

	@Test
	public void churchAndSystemSaveComeBackThroughLoad() throws Exception
	{
		GameDriver game = GameDriver.newGame();
		int[] stats = game.stats();
		int[] state = game.state();
		// a played game: EXP, gold, level, HP, poison, a potion and an equipped sword, flag 3, seen squares, a note
		stats[0] = 123;
		stats[1] = 4567;
		stats[5] = 20;
		stats[6] = 17;
		stats[13] = 1;
		((int[]) game.get("bagItems"))[0] = 24;
		((int[]) game.get("bagItems"))[1] = 1;
		((int[]) game.get("slotIndex"))[0] = 0;
		((int[]) game.get("slotIndex"))[1] = 1;
		state[60] = 2;
		stats[10] = 1;
		((int[]) game.get("eventFlags"))[3] = 1;
		((byte[][]) game.get("fogBits"))[5][7] = 5;
		game.put("textLines", new String[] {"an older note"});

		// the church's Save, then Quit and Load
		game.key(GameDriver.SELECT);
		game.waitFor("church", 10000, 52, 6);
		game.key(GameDriver.DOWN);
		game.key(GameDriver.SELECT);
		game.waitFor("save question", 10000, 52, 16);
		game.key(GameDriver.SELECT);
		game.waitFor("saved", 10000, 52, 19);
		game.key(GameDriver.SELECT);
		game.waitFor("church", 10000, 52, 6);
		game.key(GameDriver.DOWN);
		game.key(GameDriver.SELECT);
		game.waitFor("town menu", 10000, 52, 4);
		// The snapshot is taken after the save, so it holds exactly what was written.
		String saved = kept(game);
		game.townToTitle();
		wipe(game);
		game.key(GameDriver.SELECT);
		game.waitFor("loaded", 10000, 47, 14);
		assertEquals(saved, kept(game));
		// The loaded state[49] depends on where the save was made: 1000 for this church save, 4
		// for the B1 save below.
		assertEquals(1000, state[49]);
		game.key(GameDriver.SELECT);
		game.waitFor("town", 10000, 52, 4);

		// down to B1 past an inscription, System's Save, Stop and Load; then once more from the loaded game
		game.leaveTown();
		stats[8] = 834;
		game.key(GameDriver.UP);
		game.waitFor("inscription", 10000, 51, 1);
		game.confirm();
		game.waitFor("inscription text", 10000, 51, 2);
		game.confirm();
		game.waitFor("walking", 10000, 48, 2);
		stats[8] = 905;
		stats[9] = 1;
		game.key(GameDriver.UP);
		game.waitFor("stairs question", 10000, 51, 11);
		game.key(GameDriver.SELECT);
		game.waitFor("floor B1", 10000, 49, 4);
		game.waitFor("on B1", 10000, 48, 2);
		// Gold is changed after arriving so that the dungeon save differs from the church save.
		stats[1] = 999;
		// The text lines have grown from the single restored note to four entries, so a longer
		// list is saved.
		assertEquals(4, ((String[]) game.get("textLines")).length);
		for (int round = 0; round < 2; round++) {
			game.saveInDungeon();
			game.key(GameDriver.SELECT);
			game.waitFor("system", 10000, 48, 15);
			saved = kept(game);
			game.key(GameDriver.DOWN);
			game.key(GameDriver.SELECT);
			game.waitFor("stop question", 10000, 48, 17);
			game.key(GameDriver.UP);
			game.key(GameDriver.SELECT);
			game.waitFor("title", 10000, 47, 2);
			wipe(game);
			// Zeroing mapData means the comparison with /d/m4.txt can only pass if Load reread the
			// floor map.
			Arrays.fill((byte[]) game.get("mapData"), (byte) 0);
			game.key(GameDriver.SELECT);
			game.waitFor("loaded", 10000, 47, 14);
			assertEquals(saved, kept(game));
			assertEquals(4, state[49]);
			assertArrayEquals(resource("/d/m4.txt"), (byte[]) game.get("mapData"));
			game.key(GameDriver.SELECT);
			game.waitFor("on B1", 10000, 48, 2);
		}
	}

	/** The saved values, as text. */
	static String kept(GameDriver game) throws Exception
	{
		StringBuilder text = new StringBuilder();
		for (String name : KEPT)
			text.append(Arrays.deepToString(new Object[] {game.get(name)}));
		return text.toString();
	}

	static void wipe(GameDriver game) throws Exception
	{
		Arrays.fill(game.stats(), 0);
		Arrays.fill((int[]) game.get("bagItems"), 0);
		Arrays.fill((int[]) game.get("slotIndex"), 0);
		Arrays.fill((int[]) game.get("eventFlags"), 0);
		for (byte[] floor : (byte[][]) game.get("fogBits"))
			Arrays.fill(floor, (byte) 0);
		game.put("playerName", "");
		game.put("textLines", new String[] {"not saved"});
		// Reset so that the state[49] assertions after Load see a value set by the load itself.
		game.state()[49] = 0;
	}

	static byte[] resource(String name) throws Exception
	{
		byte[] data = new byte[1024];
		// readFully takes exactly 1024 bytes and throws EOFException if the resource is shorter;
		// bytes past 1024 are not compared.
		new DataInputStream(SaveLoadTest.class.getResourceAsStream(name)).readFully(data);
		return data;
	}
}
