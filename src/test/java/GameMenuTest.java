/*
 * Goes through the dungeon's game menu: information, investigation, status, system and its stop,
 * the bag, and inscriptions with empty or long text. menu(g, row) opens the menu from walking,
 * presses DOWN row times and selects. Row 0 is information, 1 investigation, 2 the bag and 3
 * status.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class GameMenuTest
{
	static void menu(GameDriver g, int row) throws Exception
	{
		g.key(GameDriver.SELECT);
		g.waitFor("game menu", 5000, 48, 11);
		g.keys(GameDriver.DOWN, row);
		g.key(GameDriver.SELECT);
	}

	@Test
	public void informationInvestigationStatusAndSystem() throws Exception
	{
		GameDriver g = Dungeon.enter(21);
		int[] st = g.state();
		String[] messages = (String[]) g.get("messages");
		Dungeon.put(g, 3, 834, 0);
		g.key(GameDriver.UP);
		assertEquals(messages[45], Dungeon.next(g));
		assertTrue(Dungeon.next(g).startsWith("1F Search"));
		Dungeon.walk(g);
		// Investigating at 299 on floor 0 finds nothing; the UP afterwards steps onto a square
		// that shows two texts.
		Dungeon.put(g, 0, 299, 0);
		menu(g, 1);
		assertEquals("nothing here", messages[44], Dungeon.next(g));
		Dungeon.walk(g);
		g.key(GameDriver.UP);
		Dungeon.next(g);
		Dungeon.next(g);
		Dungeon.walk(g);

		menu(g, 0);
		g.waitFor("information", 5000, 48, 50);
		String[] lines = (String[]) g.get("textLines");
		assertEquals(7, lines.length);
		assertTrue(lines[0].startsWith("1F") && lines[3].startsWith("4F"));
		g.keys(GameDriver.DOWN, 3);
		// Three DOWN presses stop at offset 2, and one UP takes it back to 1.
		assertEquals("held to the last page", 2, ((Integer) g.get("scrollOffset")).intValue());
		g.key(GameDriver.UP);
		assertEquals(1, ((Integer) g.get("scrollOffset")).intValue());
		g.key(GameDriver.RIGHT_SOFT);
		g.waitFor("menu again", 5000, 48, 11);
		g.key(GameDriver.UP);
		g.key(GameDriver.SELECT);
		Dungeon.walk(g);

		menu(g, 3);
		g.waitFor("status", 5000, 48, 13);
		g.key(GameDriver.SELECT);
		g.waitFor("menu", 5000, 48, 11);
		// The menu cursor is still on status (row 3), so one DOWN reaches system.
		g.keys(GameDriver.DOWN, 1);
		g.key(GameDriver.SELECT);
		g.waitFor("system", 5000, 48, 15);
		// The system menu's third row returns to the game menu, state 11.
		g.keys(GameDriver.DOWN, 2);
		g.key(GameDriver.SELECT);
		g.waitFor("system back", 5000, 48, 11);
		g.key(GameDriver.SELECT);
		g.waitFor("system", 5000, 48, 15);
		g.key(GameDriver.DOWN);
		g.key(GameDriver.SELECT);
		g.waitFor("stop asks", 5000, 48, 17);
		assertEquals("No comes first", 1, st[24]);
		// DOWN moves off the No answer, so the select that follows stops the game and leads to the
		// title.
		g.key(GameDriver.DOWN);
		// Copying starts just before the stop, so only the paints of the fade are checked.
		java.io.ByteArrayOutputStream errors = Dungeon.errors();
		g.key(GameDriver.SELECT);
		g.waitFor("title", 10000, 47, 2);
		assertFalse("the fade is drawn", errors.toString().contains("GameCanvas.paintDungeon"));
		g.stop();
	}

	@Test
	public void bagPotionAntidoteEquipAndTownWing() throws Exception
	{
		GameDriver g = Dungeon.enter(21);
		int[] st = g.state(), ps = g.stats();
		// Items 24, 25, 0 and 30 fill slots 0 to 3. The potion and then the antidote are each used
		// from slot 0 as the one before leaves it, after which slot 0 holds the dagger (item 0)
		// and slot 1 holds item 30.
		for (int item : new int[] {24, 25, 0, 30})
			g.call("addBagItem", item);
		ps[6] = 5;
		ps[13] = 1;
		menu(g, 2);
		g.waitFor("bag", 5000, 48, 12);
		g.key(GameDriver.SELECT);
		Dungeon.next(g);
		Dungeon.next(g);
		Dungeon.walk(g);
		assertTrue("the potion heals", ps[6] > 5);
		// Four were added and one potion was used, so the bag count is 3.
		assertEquals(3, st[60]);

		menu(g, 2);
		g.key(GameDriver.SELECT);
		Dungeon.next(g);
		Dungeon.next(g);
		Dungeon.walk(g);
		assertEquals("the antidote cures", 0, ps[13]);

		menu(g, 2);
		g.key(GameDriver.SELECT);
		// ps[10] is a bag index, and the slot it names holds item 0.
		assertEquals("the dagger is equipped", 0, ((int[]) g.get("bagItems"))[ps[10]]);
		g.key(GameDriver.DOWN);
		g.key(GameDriver.SELECT);
		Dungeon.next(g);
		Dungeon.answer(g, true);
		g.waitFor("town", 10000, 47, 9);
		g.stop();
	}

	@Test
	public void inscriptionsWithoutTextOrLongerThanTheBox() throws Exception
	{
		GameDriver g = Dungeon.enter(21);
		String[] messages = (String[]) g.get("messages");
		String[] inscription = ((String[][]) g.get("records"))[4];
		java.io.ByteArrayOutputStream errors = Dungeon.errors();
		// Record 4's text is emptied, so the inscription shows messages[58] instead.
		inscription[1] = "";
		Dungeon.put(g, 3, 834, 0);
		g.key(GameDriver.UP);
		assertEquals(messages[45], Dungeon.next(g));
		assertEquals("before any note", messages[58], Dungeon.next(g));
		Dungeon.walk(g);
		// A stack trace through the canvas's methods on stderr would contain "at GameCanvas".
		assertFalse(errors.toString().contains("at GameCanvas"));
		// six lines of 20 characters: the box shows the first four
		String line = "Twenty characters...";
		inscription[1] = line + line + line + line + line + line;
		Dungeon.put(g, 3, 834, 0);
		g.key(GameDriver.UP);
		Dungeon.next(g);
		assertEquals(line + line + line + line, Dungeon.next(g));
		Dungeon.walk(g);
		assertEquals(7, ((String[]) g.get("textLines")).length);
		assertFalse(errors.toString().contains("at GameCanvas"));
		g.stop();
	}
}
