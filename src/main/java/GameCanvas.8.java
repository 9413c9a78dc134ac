import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

final class GameCanvas extends FullCanvas implements Runnable {

	public static final int LEFT_SOFT_KEY = -6;
	public static final int COLOR_BLACK = 0x000000;

	private boolean active2 = true;

	public static int offsetX;
	public static int offsetY;
	public static int screenWidth;
	public static int screenHeight;

	private int state[] = new int[75];

	private String playerName;

	private int stats[] = new int[14];

	private byte[] options = new byte[4];
	private static Image[] sprites = new Image[15];
	private static Image[] figures = new Image[7];
	private String itemNames3[] = new String[30];
	private static Image cursorImage = null;
	private static Image nameImage = null;
	private static Image[][] animFrames = new Image[8][];
	// one bit per tile, 32x32 tiles for each of the 8 floors
	private byte fogBits[][] = new byte[8][128];

	private static int drawMode;

	private StringBuffer textBuffer = new StringBuffer();

	private String itemNames[] = new String[35];

	private int itemData[][] = new int[35][4];
	private int bagItems[] = new int[30];
	private int slotIndex[] = new int[30];
	private int menuItems[] = new int[31];

	private int itemOwned[] = new int[14];

	private String messages[] = new String[146];

	private int expThresholds[] = { 20, 30, 50, 70, 90, 120, 150, 180, 220,
			260, 300, 350, 400, 450, 520, 590, 680, 770, 880, 990, 65535 };

	private int frameBases[] = { 20, 14, 7, 0, 26, 32, 38, 44 };
	private String saveMenuItems[] = { "Treat", "Save", "Leave" };

	private String confirmItems[] = { "Confirm", "Back" };

	private String gameMenuItems[] = { "Information",
			"Investigation", "In Bag", "Status", "System", "Back" };
	private String stopBackItems[] = { "Stop", "Back" };
	private String shopMenu[] = { "Buy Equipments",
			"Buy Armature", "Buy Shield", "Buy Tools", "In Bag", "Leave" };

	private String saveMenu[] = { "Save", "Stop", "Back" };
	static int counter = 0;
	static boolean active = true;

	boolean exitRequested = false;

	int cursor;

	int[] enemyLevels;

	int blinkPhase = 0;

	String[] textLines = null;

	int scrollOffset = 0;

	int messageIndex = 0;

	private void saveGame() {
		RecordStore recordStore = null;
		ByteArrayOutputStream byteArrayOutputStream = null;
		DataOutputStream dataOutputStream = null;
		try {
			recordStore = RecordStore.openRecordStore("DeepDungeon", true);
			byteArrayOutputStream = new ByteArrayOutputStream();
			dataOutputStream = new DataOutputStream(byteArrayOutputStream);
			// player name, padded to 10 bytes
			byte[] nameBytes = new byte[10];
			// The version is written with writeInt, so it fills four bytes. checkSave and
			// loadOptions read it back as an int, and a value of 0 there means no usable save.
			byte version = 1;
			dataOutputStream.writeInt(version);
			for (int i = 0; i < this.playerName.getBytes().length; i++) {
				nameBytes[i] = this.playerName.getBytes()[i];
			}
			dataOutputStream.write(nameBytes, 0, nameBytes.length);
			nameBytes = null;
			// Record layout: version int, 10 name bytes, 14 stat ints, floor int, 30 bag ints, 30
			// slot ints, 8x128 fog bytes, 14 owned ints. That is 1394 bytes, and loadGame must
			// read the fields in this same order.
			for (int i = 0; i < 14; i++) {
				dataOutputStream.writeInt(this.stats[i]);
			}
			// When state[47] is 9, floor 1000 is stored instead of state[49]. That is the same
			// value resetGame uses, and revealArea ignores it because it is outside floors 0 to 7.
			if (this.state[47] == 9) {
				dataOutputStream.writeInt(1000);
			} else {
				dataOutputStream.writeInt(this.state[49]);
			}
			for (int i = 0; i < 30; i++) {
				dataOutputStream.writeInt(this.bagItems[i]);
			}
			for (int i = 0; i < 30; i++) {
				dataOutputStream.writeInt(this.slotIndex[i]);
			}
			for (int i = 0; i < 8; i++) {
				dataOutputStream.write(this.fogBits[i]);
			}
			for (int i = 0; i < 14; i++) {
				dataOutputStream.writeInt(this.itemOwned[i]);
			}
			byte[] scratch = new byte[byteArrayOutputStream.toByteArray().length];
			byte[] record = byteArrayOutputStream.toByteArray();
			// The save always lives in record 1. When the store is empty, addRecord creates it,
			// and later saves overwrite it.
			if (recordStore.getNumRecords() == 1) {
				recordStore.setRecord(1, record, 0, record.length);
			} else {
				recordStore.addRecord(record, 0, record.length);
			}
			// A successful save clears state[71], the same flag checkSave sets to 1 when there is
			// no save.
			this.state[71] = 0;
			System.gc();
		} catch (Exception exception) {
			Alert alert = new Alert("ALERT", new StringBuffer().append(
					"Save Error !").append(exception).toString(), (Image) null,
					AlertType.ERROR);
			alert.setTimeout(-2);
			DD2MIDlet.display.setCurrent(alert, this);
		} finally {
			try {
				recordStore.closeRecordStore();
				byteArrayOutputStream.close();
				dataOutputStream.close();
			} catch (Exception exception) {
			}
		}
	}

	private void checkSave() {
		try {
			RecordStore recordStore = RecordStore.openRecordStore(
					"DeepDungeon", true);
			if (recordStore.getNumRecords() == 0) {
				this.state[71] = 1;
				recordStore.closeRecordStore();
				return;
			}
			ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(
					recordStore.getRecord(1));
			DataInputStream dataInputStream = new DataInputStream(
					byteArrayInputStream);
			if (dataInputStream.readInt() == 0) {
				this.state[71] = 1;
			} else {
				this.state[71] = 0;
			}
			recordStore.closeRecordStore();
			dataInputStream = null;
		} catch (Exception exception) {
			System.out.println(exception);
			System.out.println(" check save ");
		}
	}

	private void loadGame() {
		try {
			RecordStore recordStore = RecordStore.openRecordStore(
					"DeepDungeon", true);
			if (recordStore.getNumRecords() == 0) {
				recordStore.closeRecordStore();
				return;
			}
			ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(
					recordStore.getRecord(1));
			DataInputStream dataInputStream = new DataInputStream(
					byteArrayInputStream);

			byte[] nameBytes = new byte[10];
			byte index = 0;
			// This skips the version int; its value is not checked here.
			dataInputStream.readInt();
			dataInputStream.read(nameBytes, 0, 10);
			// the name ends at the first zero byte
			for (index = 0; index < 10; index++) {
				if (nameBytes[index] == 0) {
					break;
				}
			}
			byte[] trimmedName = new byte[index];
			System.arraycopy(nameBytes, 0, trimmedName, 0, index);
			nameBytes = null;
			System.gc();
			this.playerName = new String(trimmedName);
			trimmedName = null;
			System.gc();
			for (index = 0; index < 14; index++) {
				this.stats[index] = dataInputStream.readInt();
			}
			this.state[49] = dataInputStream.readInt();
			for (index = 0; index < 30; index++) {
				this.bagItems[index] = dataInputStream.readInt();
			}
			this.state[60] = 0;
			// state[60] ends up as the count of used slots, where -1 marks an empty one. Example:
			// 3 entries other than -1 give 3.
			for (index = 0; index < 30; index++) {
				this.slotIndex[index] = dataInputStream.readInt();
				if (this.slotIndex[index] != -1) {
					this.state[60]++;
				}
			}
			// Each read fills one floor's 128 fog bytes, matching the 8 writes in saveGame.
			for (index = 0; index < 8; index++) {
				dataInputStream.read(this.fogBits[index]);
			}
			for (index = 0; index < 14; index++) {
				this.itemOwned[index] = dataInputStream.readInt();
			}
			recordStore.closeRecordStore();
			dataInputStream.close();
			byteArrayInputStream.close();
			byteArrayInputStream = null;
			dataInputStream = null;
			System.gc();
		} catch (Exception exception) {
			System.out.println(exception);
			System.out.println(" load ");
		}
	}

	private void saveOptions() {
		RecordStore recordStore = null;
		ByteArrayOutputStream byteArrayOutputStream = null;
		DataOutputStream dataOutputStream = null;
		try {
			recordStore = RecordStore.openRecordStore("DeepDungeon_Option",
					true);
			byteArrayOutputStream = new ByteArrayOutputStream();
			dataOutputStream = new DataOutputStream(byteArrayOutputStream);
			byte version = 1;
			dataOutputStream.writeInt(version);
			dataOutputStream.write(this.options);
			byte[] scratch = new byte[byteArrayOutputStream.toByteArray().length];
			byte[] record = byteArrayOutputStream.toByteArray();
			if (recordStore.getNumRecords() == 1) {
				recordStore.setRecord(1, record, 0, record.length);
			} else {
				recordStore.addRecord(record, 0, record.length);
			}
		} catch (Exception exception) {
			System.out.println(exception);
		} finally {
			try {
				recordStore.closeRecordStore();
				byteArrayOutputStream.close();
				dataOutputStream.close();
				dataOutputStream = null;
				recordStore = null;
				byteArrayOutputStream = null;
			} catch (Exception exception) {
			}
		}
	}

	private void loadOptions() {
		try {
			RecordStore recordStore = RecordStore.openRecordStore(
					"DeepDungeon_Option", true);
			if (recordStore.getNumRecords() == 0) {
				recordStore.closeRecordStore();
				return;
			}
			ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(
					recordStore.getRecord(1));
			DataInputStream dataInputStream = new DataInputStream(
					byteArrayInputStream);
			int version = dataInputStream.readInt();
			// A stored version of 0 returns here and leaves this.options unchanged.
			if (version == 0) {
				recordStore.closeRecordStore();
				dataInputStream = null;
				return;
			}
			dataInputStream.read(this.options);
			recordStore.closeRecordStore();
			dataInputStream = null;
		} catch (Exception exception) {
			System.out.println(exception);
			System.out.println("load option");
		}
	}

	private void resetGame() {
		for (int i = 0; i < 14; i++) {
			this.stats[i] = 0;
		}
		this.stats[8] = 0;
		this.stats[9] = 0;
		this.stats[0] = 0;
		this.stats[1] = 200;
		this.stats[2] = 10;
		this.stats[3] = 10;
		this.stats[4] = 1;
		this.stats[7] = 1;
		this.stats[10] = -1;
		this.stats[11] = -1;
		this.stats[12] = -1;
		this.stats[13] = 0;
		// stats[6] is the threshold for the level from getLevelForScore, which must return at
		// least 1 or the index becomes -1. The last threshold, 65535, ends the table.
		this.stats[5] = getLevelForScore(this.stats[0]);
		this.stats[6] = this.expThresholds[this.stats[5] - 1];
		this.state[49] = 1000;
		// Both arrays use -1 for an empty entry. loadGame counts slotIndex entries other than -1
		// into state[60].
		for (int i = 0; i < 30; i++) {
			this.slotIndex[i] = -1;
			this.bagItems[i] = -1;
		}
		this.state[60] = 0;
		for (int i = 0; i < 14; i++) {
			this.itemOwned[i] = 0;
		}
		for (int i = 0; i < 8; i++) {
			for (int j = 0; j < 128; j++) {
				this.fogBits[i][j] = 0;
			}

		}
	}

	private void revealArea() {
		if (this.state[49] < 0 || this.state[49] >= 8) {
			return;
		}
		// stats[8] is the tile index y*32+x on a 32x32 floor. Example: 165 gives x=5 and y=5.
		int tileX = this.stats[8] % 32;
		int tileY = this.stats[8] / 32;
		// mark the 7x7 tiles around the player as seen
		for (int dy = 0; dy < 7; dy++) {
			// Rows and columns outside 0..31 are skipped, so near an edge fewer than 49 tiles are
			// marked.
			if (tileY - 3 + dy < 0 || tileY - 3 + dy > 31) {
				continue;
			}
			for (int dx = 0; dx < 7; dx++) {
				if (tileX - 3 + dx < 0 || tileX - 3 + dx > 31) {
					continue;
				}
				byte[] floorBits = this.fogBits[this.state[49]];
				// Each row takes 4 bytes, so bit x%8 of byte y*4+x/8 marks a tile. Example: tile
				// (10,5) is byte 22, bit 2.
				int rowOffset = (tileY - 3 + dy) * 4;
				int column = (tileX - 3 + dx) / 8;
				floorBits[rowOffset + column] |= 1 << (tileX - 3 + dx) % 8;
			}

		}

	}

	/**
	 * There is no bounds check here. The caller must keep state[49] in 0..7 and x, y in 0..31. The
	 * method returns 1 if the tile has been seen, otherwise 0.
	 */
	private int isRevealed(int x, int y) {
		byte[] floorBits = this.fogBits[this.state[49]];
		int rowOffset = y * 4;
		int column = x / 8;
		if ((floorBits[rowOffset + column] & 1 << x % 8) != 0) {
			return 1;
		}
		return 0;
	}

	private void applyOptions() {
		int[] volumeLevels = { 0, 33, 66, 100 };
		// Music plays only when options[1] is 1. The track is chosen by messageIndex.
		if (this.options[1] == 1) {
			active2 = true;
			playTrack(messageIndex);
		} else {
			active2 = false;
			stopMusic();
		}
		if (this.options[3] == 1) {
		}
		if (this.options[2] == 0) {
		}
	}

	private void handleSelect(int value) {
	}

	private void onTick() {
	}

	private void handleInput(int value) {
	}

	private void resetInput() {
	}

	private void paintStatus(Graphics graphics) {
		if (this.state[52] == 0) {
			return;
		}
		// States 17, 18, 19, 21 and 22 clear the whole screen and draw only a short box, then
		// return before any other layer.
		if ((this.state[52] == 17) || (this.state[52] == 18)) {
			graphics.setColor(COLOR_BLACK);
			DrawUtil.fillRect(graphics, 0 + offsetX, 0 + offsetY,
					screenWidth, screenHeight);
			drawFrame(graphics, 66, 73, 44, 22);
			drawText(graphics, this.messages[138], 71, 78,
					16777215, 8, 0);
			return;
		}
		if (this.state[52] == 19) {
			graphics.setColor(COLOR_BLACK);
			DrawUtil.fillRect(graphics, 0 + offsetX, 0 + offsetY,
					screenWidth, screenHeight);
			drawFrame(graphics, 66, 73, 60, 24);
			drawText(graphics, this.messages[139], 71, 78,
					16777215, 8, 0);
			return;
		}
		if ((this.state[52] == 21) || (this.state[52] == 22)) {
			graphics.setColor(COLOR_BLACK);
			DrawUtil.fillRect(graphics, 0 + 0, 0 + 0, screenWidth,
					screenHeight);
			drawText(graphics, "Loading... ", screenWidth - 48,
					screenHeight - 24, 16777215, 8, 1);
			return;
		}
		drawScreenBackground(graphics);
		drawBadge(graphics, 0, 142);
		if (this.state[52] != 11) {
			drawHud(graphics);
		}
		drawMode = 0;
		if ((this.state[52] != 12) && (this.state[52] != 11)
				&& (this.state[52] != 9) && (this.state[52] != 13)) {
			drawMessages(graphics, 0, -12);
		}
		if ((this.state[52] == 3) || (this.state[52] == 4)) {
			drawMainMenu(graphics);
		} else if (this.state[52] == 6) {
			drawMenu(graphics, 10, 25, 90, 70,
					this.saveMenuItems, this.state[42]);
		} else if (this.state[52] == 8) {
			drawMenu2(graphics, 10, 8, 140, 115,
					this.shopMenu, this.state[43]);
		} else if (this.state[52] == 9) {
			drawItemMenu(graphics, 10, 25);
		} else if (this.state[52] == 11) {
			drawStats(graphics, 10, 4);
		} else if (this.state[52] == 12) {
			drawFrame(graphics, 4, 13, 140, 115);
			// list of up to 9 entries starting at the scroll offset state[16]
			for (int row = 0; row < 9; row++) {
				int color;
				// The highlighted row is state[14] made relative to the scroll offset. Example:
				// state[14]=11 with state[16]=4 highlights row 7.
				if (row == this.state[14] - this.state[16]) {
					color = 16711680;
				} else {
					color = 16777215;
				}
				// A -1 entry ends the list early. menuItems has 31 entries, so a full list of 30
				// still has room for it.
				if (this.menuItems[(this.state[16] + row)] == -1) {
					break;
				}
				// An entry of -2 shows messages[8] and no price.
				if (this.menuItems[(this.state[16] + row)] == -2) {
					drawText(graphics, this.messages[8],
							23, 30 + 18 * row - 12, color, 8, 0);
				} else {
					// The price turns to a different colour when itemData[..][1] is more than
					// stats[1], which resetGame starts at 200.
					if (this.itemData[this.menuItems[(this.state[16] + row)]][1] > this.stats[1]) {
						color = 4407541;
					}
					drawText(graphics,
							this.itemNames[this.menuItems[(this.state[16] + row)]],
							23, 30 + 18 * row - 12, color, 8, 0);

					drawText(
							graphics,
							new StringBuffer()
									.append(Integer
											.toString(this.itemData[this.menuItems[(this.state[16] + row)]][1]))
									.append(this.messages[3]).toString(), 140,
							32 + 18 * row - 12, color, 8, 1);
				}
			}

			drawRotated(
					graphics,
					cursorImage,
					14,
					20 + 18 * (this.state[14] - this.state[16]),
					43,
					27, 4, 7);
			// The text lines are drawn only when the selected entry is a real item, not -2.
			if (this.menuItems[this.state[14]] != -2) {
				drawTextLines(graphics, 10, 132);
			}
		} else if (this.state[52] == 13) {
			drawItemMenu(graphics, 10, 25);
		} else if (this.state[52] == 16) {
			drawMenu2(graphics, 10, 25, 84, 42,
					this.confirmItems, this.state[24]);
		} else if (this.state[52] == 20) {
			drawMenu2(graphics, 10, 25, 64, 42,
					this.stopBackItems, this.state[40]);
		}
		if (this.state[52] == 1) {
			drawBackground(graphics, 1, this.state[54]);
		} else if (this.state[52] == 2) {
			drawBackground(graphics, 0, this.state[54]);
		}
	}

	private void paintDungeon(Graphics graphics) {
		int x = this.state[22];
		int y = this.state[23];
		if ((this.state[48] == 21) || (this.state[48] == 22)) {
			graphics.setColor(COLOR_BLACK);
			DrawUtil.fillRect(graphics, 0 + offsetX, 0 + offsetY,
					screenWidth, screenHeight);
			drawText(graphics, "Loading...", screenWidth - 48,
					screenHeight - 24, 16777215, 8, 1);
			return;
		}
		graphics.setColor(COLOR_BLACK);
		DrawUtil.fillRect(graphics, 0 + 0, 0 + 0, screenWidth,
				screenHeight - 2 * 2);
		drawMode = 0;
		// State 9 draws the big map further down, so the board and the small map are not drawn for
		// it.
		if (this.state[48] != 9) {
			drawMode = 0;
			// state[38] and state[39] are set to the player's tile column and row before drawBoard
			// and drawMapSmall use them.
			this.state[38] = (this.stats[8] % 32);
			this.state[39] = (this.stats[8] / 32);
			drawBoard(graphics, x, y);
			drawMapSmall(graphics, x + 80, y - 40);
		}
		drawBadge(graphics, 0, 142);
		if ((this.state[48] != 13) && (this.state[48] != 12)
				&& (this.state[50] != 7)) {
			drawMessages(graphics, x, y - 10);
		}
		drawMode = 0;
		if (this.state[48] == 8) {
			drawScene(graphics, x, y);
		} else if (this.state[48] == 9) {
			drawMapBig(graphics, x, y);
		} else if (this.state[48] == 10) {
			paintPanel(graphics, x, y);
		} else if (this.state[48] == 50) {
			drawFrame(graphics, x + 10, y + 25, 155, 104);
			if (this.textLines != null) {
				paintScrollableText(graphics);
			}
		} else if (this.state[48] == 11) {
			drawMenu2(graphics, x + 10, y + 25, 126, 114,
					this.gameMenuItems, this.state[36]);
		} else if (this.state[48] == 50) {
			drawFrame(graphics, x + 10, y + 25, 155, 104);
			if (this.textLines != null) {
				paintScrollableText(graphics);
			}
		} else if (this.state[48] == 12) {
			drawItemMenu(graphics, x + 10, y + 25);
		} else if (this.state[48] == 13) {
			DrawUtil.drawImage(graphics, nameImage, 55, 30,
					0);
			drawStats(graphics, x + 10, y + 4);
		} else if (this.state[48] == 15) {
			drawMenu2(graphics, x + 10, y + 25, 70, 66,
					this.saveMenu, this.state[34]);
		} else if (this.state[48] == 16) {
			drawMenu2(graphics, 10, 35, 84, 42,
					this.confirmItems, this.state[24]);
		} else if (this.state[48] == 17) {
			drawMenu2(graphics, 10, 35, 84, 42,
					this.confirmItems, this.state[24]);
		} else if ((this.state[48] == 18) || (this.state[48] == 19)) {
			drawFrame(graphics, 68, 73, 40, 22);
			drawText(graphics, this.messages[138], 73, 78,
					16777215, 8, 0);
		} else if (this.state[48] == 20) {
			drawFrame(graphics, 62, 73, 59, 22);
			drawText(graphics, this.messages[139], 66, 78,
					16777215, 8, 0);
		}
		drawMode = 0;
		if (this.state[48] == 0) {
			drawBackground(graphics, 1, this.state[54]);
		} else if (this.state[48] == 1) {
			drawBackground(graphics, 0, this.state[54]);
		}
		if (this.state[48] != 13) {
			drawHud(graphics);
		}
	}

	private void paintPanel(Graphics graphics, int x, int y) {
		if ((this.state[32] == 7) || (this.state[32] == 15)) {
			// Positions are laid out for a 220x224 screen and scaled to the real size. Example: on
			// a 176-wide screen, x=0 gives 176*86/220+4 = 72.
			drawFrame(graphics, screenWidth * (x + 86) / 220 + 4,
					screenHeight * (y + 47) / 224 + 4, 42, 42);
			drawTransformed(graphics, sprites[9], screenWidth * (x + 86 + 4) / 220,
					screenHeight * (y + 47 + 4) / 224, 40, 40, 160, 40, 40,
					40);
		} else if ((this.state[32] == 8) || (this.state[32] == 17)
				|| (this.state[32] == 18)) {
			// icon cell in the 5-column sheet sprites[9]
			int iconIndex = -1;
			if (this.state[26] == 29) {
				iconIndex = 0;
			} else if (this.state[26] == 31) {
				iconIndex = 1;
			} else if (this.state[26] == 30) {
				iconIndex = 2;
			} else if (this.state[26] == 34) {
				iconIndex = 3;
			} else if (this.state[26] == 33) {
				iconIndex = 4;
			} else if (this.state[26] == 32) {
				iconIndex = 5;
			} else if (this.state[26] == 7) {
				iconIndex = 6;
			} else if (this.state[26] == 22) {
				iconIndex = 7;
			} else if (this.state[26] == 23) {
				iconIndex = 8;
			}
			if (iconIndex != -1) {
				drawFrame(graphics, screenWidth * (x + 86) / 220 + 4,
						screenHeight * (y + 47) / 224 + 4, 42, 42);
				drawTransformed(graphics, sprites[9], screenWidth * (x + 86 + 4) / 220,
						screenHeight * (y + 47 + 4) / 224, 40, 40, iconIndex % 5 * 40,
						iconIndex / 5 * 40, 40, 40);
			}
		} else if ((this.state[32] == 14) || (this.state[32] == 16)) {
			if (this.state[30] != -1) {
				Image image = null;
				if (this.state[30] == 0) {
					image = figures[19 - this.frameBases[this.state[49]]];
				} else if (this.state[30] == 1) {
					image = figures[13 - this.frameBases[this.state[49]]];
				} else {
					image = figures[37 - this.frameBases[this.state[49]]];
				}
				drawTransformed(graphics, image, x
						+ (176 - image.getWidth()) / 20, screenHeight
						* (y + 142 - 3 - image.getHeight())
						/ 224, image.getWidth(),
						image.getHeight(), 0, 0,
						image.getWidth(), image.getHeight());
			}
		} else if (this.state[32] == 11) {
			Image image = sprites[8];
			// sprites[8] is a strip of 4 equal frames side by side. state[31] selects the frame
			// and must stay in 0..3.
			drawTransformed(graphics, image, screenWidth
					* (x + (220 - image.getWidth() / 4)
							/ 2) / 220, screenHeight
					* (y + 142 - 3 - image.getHeight())
					/ 224, image.getWidth() / 4,
					image.getHeight(), image.getWidth()
							* this.state[31] / 4, 0, image.getWidth() / 4,
					image.getHeight());
		}
		// This overlay is drawn after the panel image, so the menu appears on top of it.
		switch (this.state[51]) {
		case 11:
			drawMenu2(graphics, 10 + x, 25 + y, 90, 42,
					this.confirmItems, this.state[24]);
			break;
		case 12:
			drawItemMenu(graphics, 10 + x, 25 + y);
			break;
		}
	}

}
