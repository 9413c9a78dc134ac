import com.nokia.mid.ui.FullCanvas;
import java.util.Random;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

/**
 * Full-screen canvas that runs its own render thread and draws every screen from paint. The play
 * area is a fixed 176x208 region shifted by DrawUtil.offsetX and offsetY.
 */
final class GameCanvas extends FullCanvas implements Runnable
{
	public static final int SCREEN_SPLASH_FADE		= 0;
	public static final int SCREEN_LOGO_FADE		= 1;
	public static final int SCREEN_STATE_TWO		= 2;
	public static final int SCREEN_STATE_THREE      = 3;
	public static final int SCREEN_STATE_FOUR       = 4;
	public static final int SCREEN_STATE_FIVE		= 5;
	public static final int SCREEN_STATE_SIX        = 6;
	public static final int SCREEN_STATE_SEVEN      = 7;
	public static final int SCREEN_STATE_EIGHT      = 8;
	public static final int SCREEN_STATE_NINE       = 9;
	public static final int SCREEN_STATE_THIRTEEN		= 13;
	public static final int SCREEN_STATE_TWELVE     = 12;
	public static final int SCREEN_STATE_FOURTEEN		= 14;
	public static final int SCREEN_STATE_FIFTEEN		= 15;
	public static final int SCREEN_STATE_SIXTEEN    = 16;
	public static final int SCREEN_STATE_SEVENTEEN		= 17;
	public static final int SCREEN_STATE_EIGHTEEN		= 18;
	public static final int SCREEN_STATE_FORTY_EIGHT	= 48;
	public static final int SCREEN_STATE_FORTY_NINE      = 49;
	public static final int SCREEN_STATE_FIFTY			= 50;
	public static final int SCREEN_STATE_FIFTY_ONE		= 51;
	public static final int SCREEN_STATE_FIFTY_TWO		= 52;
	public static final int SCREEN_STATE_FIFTY_THREE		= 53;
	public static final int SCREEN_STATE_FIFTY_FOUR		= 54;
	public static final int SCREEN_STATE_FIFTY_FIVE      = 55;
	public static final int SCREEN_STATE_FIFTY_SIX		= 56;
	public static final int SCREEN_STATE_FIFTY_SEVEN     = 57;

	public static final int KEY_SOFT_LEFT		= -3;
	public static final int KEY_NONE			= -1;
	public static final int KEY_SOFT_RIGHT		= -4;
	public static final int KEY_UP				= -2;
	public static final int KEY_DOWN			= -5;
	public static final int RIGHT_SOFT_KEY      = -7;
	public static final int LEFT_SOFT_KEY       = -6;

	public static final int ALIGN_TOP			= 0;
	public static final int ALIGN_LEFT_CORNER   = 2;
	public static final int ALIGN_LEFT			= 1;
	public static final int ALIGN_RIGHT         = 3;
	public static final int ALIGN_BOTTOM_ARROW  = 6;
	public static final int ALIGN_BOTTOM		= 5;

	// Color constants
	public static final int COLOR_WHITE			= 0xFFFFFF;
	public static final int COLOR_BLACK			= 0x000000;
	public static final int COLOR_GREEN         = 0x00FF00;
	public static final int COLOR_RED			= 0xFF0000;
	public static final int COLOR_MAGENTA		= 0xFF00FF;
	public static final int COLOR_YELLOW		= 0xFFFF00;
	public static final int GRAY_COLOR		= 0x808080;
	public static final int COLOR_LIGHT_GRAY	= 0xC0C0C0;
	public static final int COLOR_CYAN          = 0x00FFFF;
	private boolean active2 = true;

	private static Player musicPlayer;
	private static int currentSound = -1;

	// Thread management
	Thread gameThread = null;

	public static int offsetX;
	public static int offsetY;
	public static int screenWidth;
	public static int screenHeight;
	public static int scaleX;
	public static int scaleY;
	public Font font;

	private byte[] buffer;
	
	/**
	 * Shared screen state: index 47 picks the screen paint draws, 4 drives the loading bar and
	 * scroll positions, 44 holds the title-menu choice and 45 the settings row.
	 */
	private int[] state = new int[75];
	
	private String playerName;
	
	private int[] stats = new int[14];
	private byte[] options = new byte[4];
	private static Image[] sprites = new Image[15];
	Image logo = null;
	
	private static Image[] figures = new Image[7];
	private static Image[] buttonImages = new Image[4];
	
	private String[] itemNames2 = new String[31];
	private String[] labels = new String[22];
	private String[] itemNames3 = new String[30];
	private String[] helpTexts = new String[38];
	private int cursorOffset;

	private static Image[] tileImages = new Image[31];
	private static Image cursorImage = null;
	private static Image frameImage = null;
	private static Image c3Image = null;
	private static Image nameImage = null;
	private static Image backgroundImage = null;
	private static Image background = null;
	private static Image[][] animFrames = new Image[8][];
	private static Image cellImage = null;
	private static Image bottomBand = null;
	private static Image[] buttonImages2 = new Image[6];
	private static Image flashImage;
	private static Image fontImage;
	
	private byte[] mapData = new byte[1024];
	private byte[][] fogBits = new byte[8][128];
	private static int drawMode;
	
	
	private Random random = new Random(System.currentTimeMillis());
	private StringBuffer textBuffer = new StringBuffer();
	private StringBuffer[] infoLines = new StringBuffer[4];
	private StringBuffer[] lineBuffers = new StringBuffer[5];
	
	private String[] messages2 = new String[50];
	private int[][] itemStats = new int[50][6];
	private String currentMonster = "";
	private int[] currentStats = new int[7];
	
	private int[] inventory = new int[16];
	
	private String[] itemNames = new String[35];
	private String[] descriptions = new String[35];
	private int[][] itemData = new int[35][4];
	private int[] bagItems = new int[30];
	private int[] slotIndex = new int[30];

	private int[] menuItems = new int[31];
	
	private String[][] records = new String[20][5];
	
	private int[] itemOwned = new int[14];
	
	private String[] messages = new String[146];
	
	Image bufferImage;
	/**
	 * Steps for four directions as offsets into a 32-wide grid such as mapData (1024 = 32 x 32),
	 * where ±32 is one row and ±1 one column. The second value of each pair is the first value of
	 * the pair before it, wrapping from the first pair to the last.
	 */
	private int[][] directionOffsets = new int[][]{
			{-32, -1}, {1, -32}, {32, 1}, {-1, 32}
		};

	private int[] levelThresholds = new int[]{20, 50, 100, 170, 270, 410, 600, 850, 1200, 1850, 2500, 3500, 4500, 5700, 7200, 8800, 11000, 12500, 14500, 65535, 65536};
	private int[] expThresholds = new int[]{20, 30, 50, 70, 90, 120, 150, 180, 220, 260, 300, 350, 400, 450, 520, 590, 680, 770, 880, 990, 65535};
	private int[] attackDelays = new int[]{10, 8, 7, 8, 7, 10, 10, 20};
	private int[] moveCounts = new int[]{0, 2, 4, 2, 4, 2, 4, 2, 4, 2, 4, 2, 4, 2, 4, 2, 2, 4, 2, 4, 15};
	private int[] goldRates = new int[]{30, 20, 10, 1, 40, 50, 60, 70};
	private int[] floorLevels = new int[]{11, 9, 6, 4, 13, 16, 19, 22};
        private int[] frameBases = new int[]{20, 14, 7, 0, 26, 32, 38, 44};
        private int[] animLengthA = new int[]{6, 6, 7, 6, 6, 6, 6, 3};
        private int[] animLengthB = new int[]{6, 6, 7, 7, 6, 6, 6, 6};
        private int[] defaults = new int[]{8, 0, 0, 0, 26, 0, 0, 0};
        private int[] itemRange = new int[]{14, 7, 0, 0, 3, 0, 0, 0};

	private String[] mainMenu = {
		    "Church", 
		    "Store",
		    "Tool",
		    "Status",
		    "Leave",
		    "Quit"
	};
	private String[] saveMenuItems = new String[] {"Treat", "Save", "Leave"};
	private String[] confirmItems = new String[] {"Confirm", "Back"};
	private String[] gameMenuItems = new String[] {"Information", "Investigation", "In Bag", "Status", "System", "Back"};
	private String[] titleMenuItems = new String[] {"New Game", "Load", "Help", "Quit"};
	private String[] genderOptions = new String[] {"S", "M", "F"};
	private String[] sizeOptions = new String[] {"None", "Small", "Medial", "Big"};
	private String[] onOffOptions = new String[] {"Off", "On"};
	private String[] settingNames = new String[] {"Speed", "Sounds", "Vibration Effects", "Mobile Light", "Game Instruction"};
	private String[] stopBackItems = new String[] {"Stop", "Back"};
	private String[] shopMenu = new String[] {"Buy Equipments", "Buy Armature", "Buy Shield", "Buy Tools", "In Bag", "Leave"};
	private String[] saveMenu = new String[] {"Save", "Stop", "Back"};
	private String[] floorNames = new String[] {"4F-Ground", "3F-Ground", "2F-Ground", "1F-Ground", "1F-Underground", "2F-Underground", "3F-UndergroundF", "4F-Underground"};
	private String[] introLines = new String[] {
		    "",                 
		    "No peaceful anymore.",                 
		    "All devils,",                 
		    "terrible things.",               
		    "There no sunshine",              
		    "and lives.",                              
		    "People leave houses.",
		    "Who can save",
		    "and bring back?",
		    "","","",""
	};
        Image logoPeaceImage;
	Image logoCopyrightImage;
	
	
	private int scroll = 0;
	int introStep = 0;
	int[][] tileGrid = null;
	int introTimer = 0;
	int mapIndex = 0;
	int[] roomData = null;
	Display display;
	static int screenHeightStatic = 0;
	static int counter = 0;
	int frameDelay = 1;
	int frameSpeed = 1;
	static boolean active = true;
	int cursor;
	int cursorRow;
	boolean paused = false;
	int cursorCol;
	boolean exitRequested = false;
	boolean addPending = false;
	int[] frameCounts2 = new int[7];
	int blinkCounter = 0;
	boolean inBattle = false;
	int[] enemyHealth = new int[]{610, 420, 530, 700, 2600, 1400, 2100, 399, 410, 321, 305, 375, 342, 556, 605};
	String[] nameChars = new String[14];
	int cursorPos2 = 0;
	int cursorPos = 0;
	int[] enemyTypes;
	int[] enemyLevels;
	int mapX = 0;
	int mapY = 0;
	int[][] hitBoxes = {{14, 84, 38, 108}, {14, 84, 30, 108}, {24, 84, 48, 108}, {24, 84, 48,108}, {24, 84, 48, 104}, {24, 84, 28, 109}, {24, 84, 28, 109}};
	int[][] spawnPositions = {{68, 96}, {48, 74}, {56, 73}, {58, 64}, {38,90}, {22, 68}, {64, 71}, {107, 60}};
	int[][] doorPositions = {{0, 44}, {28, 60}, {49, 72}, {147, 44}, {127, 60}, {113, 72}};
	int[][] frameCounts = {{27, 27}, {16, 16, 16, 16, 14}, {25, 25, 25}, {23, 23, 23, 24}, {15, 15, 15, 15, 9}, {26, 26, 26}, {20, 20, 20, 20}, {23, 23, 23, 22}};
	String[] frameKeys = {"n/e13", "n/e31", "n/e46", "n/e45", "n/e47", "n/e49", "n/e50", "n/e48"};
	int deathCount = 0;
	int frameCounter = 0;
	int battleTurn = 0;
	int enemyDefeated = 0;
	int cursorX = 0;
	int cursorY = 0;
	int blinkPhase = 0;
	int tickCounter = 0;
	int blinkState = 0;
	boolean holdFlag = false;
	boolean fadeIn = true;
	int[][] menuPositions = {{79, 96}, {53, 76}, {102, 79}, {60, 92}, {78, 65}, {95, 93}, {57, 83}, {96, 72}, {87, 96}};
	boolean lightOn = false;
	boolean forceRedraw = false;
	int iconIndexA = 0;
	int iconIndexB = 0;
	int fadeLevel = 0;
	int shakeLevel = 0;
	int scrollOffset = 0;
	int maxRows = 5;
	String[] textLines = null;
	int messageIndex = 0;
	
	
	
       
	GameCanvas(Display display)
	{
		this.display = display;
		counter = getWidth();
		screenHeightStatic = getHeight();
		// Centers the fixed 176x208 play area on the real screen. On a 240x320 display this gives
		// offsetX 32 and offsetY 56; a smaller display gives negative offsets.
		DrawUtil.offsetY = (screenHeightStatic - 208) >> 1;
		DrawUtil.offsetX = (counter - 176) >> 1;
		screenWidth = 176;
		screenHeight = 208;
		// Integer division: 176 / 220 and 208 / 224 both give 0, so scaleX and scaleY start as 0.
		scaleX = screenWidth / 220;
		scaleY = screenHeight / 224;
		for (int i = 0; i < 4; i++) {
			infoLines[i] = new StringBuffer();
		}
		
		for (int i = 0; i < 5; i++) {
			lineBuffers[i] = new StringBuffer();
		}
		
		state[46] = 1;
		state[74] = 0;
		frameDelay = 1;

                // Logos are loaded before the thread starts so the first frames can draw them. A
                // failed load is only printed.
                try {
                        if (logoPeaceImage == null)
                                logoPeaceImage = Image.createImage("/Logo176.png");

                        if (logoCopyrightImage == null)
                                logoCopyrightImage = Image.createImage("/Logo1.png");

                } catch (Exception ex) {
                        ex.printStackTrace();
                }
		// The render thread starts last, after the fields paint reads have been set.
		gameThread = new Thread(this);
		gameThread.start();
	}
	
	public void run()
	{
		// Runs until the static active flag is cleared. Each pass repaints synchronously and then
		// sleeps only for what is left of frameDelay, so with frameDelay 1 the frame rate is
		// bounded by paint time.
		while (active)
		{
			long currentTimeMillis = System.currentTimeMillis();
			repaint();
			this.serviceRepaints();
			 long elapsed = System.currentTimeMillis() - currentTimeMillis;
			  try {
			    if (elapsed < frameDelay)
			      Thread.sleep(frameDelay - elapsed);
			  } catch (InterruptedException ex) {}
		}
	}
	
	/**
	 * Pausing also stops music when active2 is set. showNotify leaves paused set, so the resume
	 * screen stays up after the canvas is shown again.
	 */
	public void hideNotify() {
		paused = true;
		if (active2)
			stopMusic();
	}

	public void showNotify() {
	}
	
	/**
	 * introStep runs 0 (first logo), 1 (one pass-through frame), 2 (second logo), then 3 for the
	 * game. Each logo stays for 26 frames because introTimer must exceed 25.
	 */
	public void paint(Graphics graphics)
	{
		if (!paused) {

			if (introStep == 0) {
				graphics.setColor(COLOR_WHITE);
				DrawUtil.fillRect(graphics, 0, 0, 176, 220);
				try {
					// Loads a different resource only when the constructor's load left the image
					// null.
					if (logoPeaceImage == null)
						logoPeaceImage = Image.createImage("/logocm.png");
				} catch (Exception ex) {
					ex.printStackTrace();
				}
				DrawUtil.drawImage(graphics, logoPeaceImage, 88, 110, 3);
				introTimer++;

				if (introTimer > 25) {
					// Dropping the reference lets the logo be reclaimed once it is no longer
					// shown.
					logoPeaceImage = null;
					introTimer = 0;
					introStep = 1;
				}
			} else if (introStep == 1) {
				introTimer = 0;
				introStep = 2;
			} else if (introStep == 2) {
				graphics.setColor(255, 255, 255);
				DrawUtil.fillRect(graphics, 0, 0, 176, 220);
				try {
					if (logoCopyrightImage == null)
						logoCopyrightImage = Image.createImage("/Logocp.png");
				} catch (Exception ex) {
					ex.printStackTrace();
				}
				DrawUtil.drawImage(graphics, logoCopyrightImage, 88, 110, 3);
				introTimer++;

				if (introTimer > 25) {
					logoCopyrightImage = null;
					introTimer = 0;
					introStep = 3;
				}

			} else if (introStep == 3) {

				render(graphics);
			
			// On exit the frame stops here, after render has run, and the margins are not blacked
			// out.
			if (exitRequested) {
				return;
			}
			


			drawMode = 0;

			// state[47] selects the screen drawn below. Values without a branch draw nothing
			// beyond render.
			if (state[47] == 0) {
				graphics.setColor(COLOR_BLACK);
				DrawUtil.fillRect(graphics, 0 + offsetX, 0 + offsetY,
						screenWidth, screenHeight + 12);
			} else if (state[47] == 1) {
				graphics.setColor(COLOR_BLACK);
				DrawUtil.fillRect(graphics, 0 + offsetX, 0 + offsetY,
						screenWidth, screenHeight + 12);

				graphics.setColor(0x141941);
				DrawUtil.fillRect(graphics, 8 + offsetX, 116 + offsetY, 160, 6);
				graphics.setColor(0x42FF63);
				// Progress bar inside a 160 px track: state[4] at 16 gives 118 px, and 8 gives 59.
				DrawUtil.fillRect(graphics, 8 + offsetX, 116 + offsetY, (118 * state[4]) / 16, 4);
				// Shows "Loading..." for two of every four steps of state[4], so it blinks.
				if (state[4] % 4 < 2) {
					drawText(graphics, "Loading...", 20, 138, COLOR_WHITE, 8, 0);
				}
			} else if (state[47] == 100) {
				// Loaded once on first use. A failed load leaves bufferImage null, and the image
				// is then skipped.
				if (bufferImage == null)
					try {
						bufferImage = Image.createImage("/spword.png");
					} catch (Exception ex) {
					}
				paintIntro(graphics);
				if (bufferImage != null) {
					// Uses the real screen size rather than the play-area offsets. The image is
					// centered horizontally, 45 px above the bottom edge of the play area.
					graphics.drawImage(bufferImage, getWidth() / 2, this.getHeight() - DrawUtil.offsetY - 45, 3);
				}
			}

			else if (state[47] == 2)
			{
				graphics.setColor(COLOR_BLACK);
				DrawUtil.fillRect(graphics, 0 + offsetX, 0 + offsetY, screenWidth, screenHeight + 12);
				for (int i = 0; i <= 3; i++)
				{
					DrawUtil.drawImage(graphics, cellImage, i * 44, 33, 0);
					DrawUtil.drawImage(graphics, bottomBand, i * 44, 151, 0);
				}
				// Switches every 3 frames between buttonImages2 0-2 and 3-5. blinkPhase alternates
				// 0 and 1 at the same pace to nudge the cursor arrows by 2 px.
				blinkState = (++cursor / 3) % 2 * 3;

				blinkPhase = (++cursorRow / 3) % 2;

				for (int i = 0; i <= 2; i++) {
					DrawUtil.drawImage(graphics, buttonImages2[i + blinkState],
							doorPositions[i][0], doorPositions[i][1] + 6, 0);

					// drawMode 2 applies to the drawTransformed copies at doorPositions 3-5 and is
					// reset to 0 before the menu text.
					drawMode = 2;

					drawTransformed(graphics, buttonImages2[i + blinkState],
							doorPositions[i + 3][0], doorPositions[i + 3][1] + 6,
							0, 0, 0, 0,
							buttonImages2[i + blinkState].getWidth(),
							buttonImages2[i + blinkState].getHeight());
				}

				DrawUtil.drawImage(graphics, sprites[2], screenWidth / 2, 44, 17);

				drawMode = 0;
				if (state[71] == 1) {
					// With state[71] at 1, entry 1 is hidden and rowOffsets closes the gap, so
					// entries 0, 2 and 3 land on rows 0, 1 and 2. state[44] must stay within 0..3.
					int[] rowOffsets = new int[] { 0, 1, 1, 2, 3 };

					for (int i = 0; i < 4; i++) {
						if (i != 1) {
							int color;
							if (state[44] == i) {
								color = COLOR_RED;
							} else
								color = COLOR_WHITE;
							drawText(graphics, titleMenuItems[i], 88, 121 + 20
									* rowOffsets[i], color, 8, 3);
						}
					}
					drawRotated(graphics, cursorImage, 35 + blinkPhase * 2, 125 + 20 * rowOffsets[state[44]],
									69, 18, 8, 8);

					drawRotated(graphics, cursorImage, 127 - blinkPhase * 2, 125 + 20 * rowOffsets[state[44]],
									69, 26, 8, 8);
				} else {
					for (int i = 0; i < 4; i++) {
						int color;
						if (state[44] == i) {
							color = COLOR_RED;
						} else
							color = COLOR_WHITE;
						drawText(graphics, titleMenuItems[i], 88, 101 + 20
								* i, color, 8, 3);
					}
					drawRotated(graphics, cursorImage, 35 + blinkPhase * 2,
									105 + 20 * state[44], 69, 18, 8, 8);

					drawRotated(graphics, cursorImage, 125 - blinkPhase * 2,
									105 + 20 * state[44], 69, 26, 8, 8);
				}

				drawText(graphics, messages[31], 100, 220, COLOR_WHITE, 8, 2);

				// Opening wipe: the two triangles narrow as cursor grows. At cursor 1 they reach
				// from x -47 to 233, and at cursor 8 only from 58 to 128.
				if (cursor <= 8) {
					DrawUtil.fillTriangle(graphics, -8 + cursor * 15, 28,
							-62 + cursor * 15, 180, 194 - cursor * 15, 180);
					DrawUtil.fillTriangle(graphics, -8 + cursor * 15, 28,
							194 - cursor * 15, 180, 248 - cursor * 15, 28);
				}
			} else if (state[47] == 6) {
				graphics.setColor(COLOR_BLACK);
				DrawUtil.fillRect(graphics, 0 + offsetX, 0 + offsetY,
						screenWidth, screenHeight + 12);

				graphics.setColor(249, 238, 193);
				DrawUtil.drawRoundRect(graphics, -5, 50, 85, 60, 5, 5);
				graphics.setColor(145, 128, 58);
				DrawUtil.fillRoundRect(graphics, -6, 51, 86, 59, 5, 5);

				int color = (state[45] == 0) ? COLOR_WHITE : GRAY_COLOR;
				// The cursor row is state[45]. y = 64 + 20 * state[45] lines up with the rows at
				// 60, 80 and, for row 4, 144.
				drawRotated(graphics, cursorImage, 2, 64 + state[45] * 20, 69, 18, 7, 7);

				
				drawText(graphics, settingNames[0], 14, 60, COLOR_WHITE, 8, 0);
				for (int i = 0; i < 3; i++) {
					int c;
					// options[0] (0..2) and options[1] (0..1) pick which choice is drawn in red.
					if (options[0] == i) {
						c = COLOR_RED;
					} else {
						c = COLOR_WHITE;
					}
					drawText(graphics, genderOptions[i], 90 + 30 * i, 60, c, 8, 0);
				}

				int v = (state[45] == 1) ? COLOR_WHITE : GRAY_COLOR;

				drawText(graphics, settingNames[1], 14, 80, COLOR_WHITE, 8, 0);
				for (int i = 0; i < 2; i++) {
					int c;
					if (options[1] == i) {
						c = COLOR_RED;
					} else {
						c = COLOR_WHITE;
					}
					drawText(graphics, onOffOptions[i], 90 + 42 * i, 80, c, 8, 0);
				}

				int e = (state[45] == 4) ? COLOR_WHITE : GRAY_COLOR;

				drawText(graphics, settingNames[4], 14, 144, COLOR_WHITE, 8, 0);
			} else if (state[47] == 9) {
				paintStatus(graphics);
			} else if (state[47] == 10) {
				paintDungeon(graphics);
			} else if (state[47] == 11) {
				graphics.setColor(COLOR_BLACK);
				DrawUtil.fillRect(graphics, 0 + offsetX, 0 + offsetY,
						screenWidth, screenHeight + 12);

				drawText(graphics, messages[33], 120, 108, COLOR_WHITE, 0, 2);

				DrawUtil.drawImage(graphics, fontImage, 0, 0, 0);

				drawMode = 0;
				if (state[58] == 1) {
					// state[58] at 1 or 2 picks the drawBackground variant. Any other value draws
					// no background.
					drawBackground(graphics, 1, state[54]);
				} else if (state[58] == 2) {
					drawBackground(graphics, 0, state[54]);
				}
			} else if ((state[47] == 12) || (state[47] == 13)) {
				graphics.setColor(COLOR_BLACK);
				DrawUtil.fillRect(graphics, 0, 0, screenWidth, screenHeight + 12);

				drawFrame(graphics, 66, 93, 44, 22);
				drawText(graphics, messages[140], 71, 98, COLOR_WHITE, 8, 0);
			} else if (state[47] == 14) {
				graphics.setColor(COLOR_BLACK);
				DrawUtil.fillRect(graphics, 0, 0, screenWidth, screenHeight + 12);

				drawFrame(graphics, 50, 95, 73, 22);
				drawText(graphics, messages[141], 58, 98, COLOR_WHITE, 8, 0);
			} else if (state[47] == 15) {
				// nameImage is loaded lazily here; screens 17 and 18 draw it without loading it.
				if (nameImage == null) {
					nameImage = loadImage("i/Player01");
				}
				graphics.setColor(COLOR_BLACK);
				DrawUtil.fillRect(graphics, 0, 0, screenWidth, screenHeight + 12);

				DrawUtil.drawImage(graphics, nameImage, 18, 25, 0);
				drawFrame(graphics, 13, 132, 150, 58);

				drawText(graphics, "Input name", 20, 140, COLOR_WHITE, 8, 0);
				drawText(graphics, "Confirm", 37, 166, COLOR_WHITE, 8, 0);
				drawText(graphics, "Back", 103, 166, COLOR_WHITE, 8, 0);
				drawMode = 0;

				drawRotated(graphics, cursorImage, 28 + state[24] * 65, 172, 43, 27, 4, 7);

			} else if ((state[47] == 17 || state[47] == 18)) {
				font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
				graphics.setFont(font);
				
				graphics.setColor(COLOR_BLACK);
				DrawUtil.fillRect(graphics, 0, 0, screenWidth, screenHeight + 12);

				DrawUtil.drawImage(graphics, nameImage, 18, 25, 0);
				drawFrame(graphics, 13, 132, 150, 58);

				graphics.setColor(COLOR_WHITE);
				DrawUtil.fillRect(graphics, 26, 150, 120, 24);
				

				// Toggles the text cursor every 3 frames. It is drawn at x 32 + cursorOffset and
				// spans y 154 to 170.
				blinkState = ((++tickCounter / 3) % 2);
				
				graphics.setColor(0, 0, 0);
				DrawUtil.drawText(graphics, playerName, 33, 154, 0);

				// Blinking text cursor
				if (blinkState == 1) {
					DrawUtil.drawLine(graphics, 30 + cursorOffset, 154, 34 + cursorOffset, 154);
					DrawUtil.drawLine(graphics, 32 + cursorOffset, 154, 32 + cursorOffset, 170);
					DrawUtil.drawLine(graphics, 30 + cursorOffset, 170, 34 + cursorOffset, 170);
				}
			} else if (state[47] == 21) {
				graphics.setColor(COLOR_BLACK);
				DrawUtil.fillRect(graphics, 0, 0, screenWidth, screenHeight + 12);

				graphics.setColor(COLOR_WHITE);

				int baseY = 220 - state[4];

				for (int i = 0; i < itemNames2.length; i++) {
					int y = baseY + i * 20;

					if (y <= -12 || y >= 220 + 12) {
						continue;
					}
					// Requires font to be non-null. paint assigns it only in screens 17 and 18.
					DrawUtil.drawText(graphics, this.itemNames2[i], 12 + offsetX,
							y + font.getBaselinePosition(), 68);
				}
			}
			else if (state[47] == 22) {
				graphics.setColor(COLOR_BLACK);
				DrawUtil.fillRect(graphics, 0, 0, screenWidth, screenHeight + 12);

				int baseY = 220 - state[4];
				for (int i = 0; i < labels.length; i++) {
					int v = baseY + i * 20;

					if ((v > -12) && (v < 220 + 12)) {
						drawText(graphics, labels[i], 12, v, COLOR_WHITE, 8, 0);
					}
				}
			} else if (state[47] == 23) {
				graphics.setColor(COLOR_BLACK);
				DrawUtil.fillRect(graphics, 0, 0, screenWidth, screenHeight + 220);

				int baseY = 220 - state[4];
				for (int i = 0; i < itemNames3.length; i++) {
					int o = baseY + i * 20;
					if ((o > -12) && (o < 220 + 12)) {
						drawText(graphics, itemNames3[i], 12, o, COLOR_WHITE, 8, 0);
					}
				}
			} else if (state[47] == 24) {
				graphics.setColor(COLOR_BLACK);
				DrawUtil.fillRect(graphics, 0 + offsetX, 0 + offsetY,
						screenWidth, screenHeight + 220);

				drawMode = 0;
				DrawUtil.drawImage(graphics, sprites[12], (240 - sprites[12].getWidth()) / 2 + offsetX, (240 - sprites[12].getHeight()) / 2 + offsetY, 20);

				// Caps state[54] at 9 before drawing. The clamped value stays in state.
				if (state[54] > 9) {
					state[54] = 9;
				}
				drawBackground(graphics, 1, state[54]);
			} else if (state[47] == 25) {
				graphics.setColor(COLOR_BLACK);
				DrawUtil.fillRect(graphics, 0 + offsetX, 0 + offsetY,
						screenWidth, screenHeight + 220);
				drawMode = 0;
				DrawUtil.drawImage(graphics, sprites[12], (240 - sprites[12].getWidth()) / 2 + offsetX, (240 - sprites[12].getHeight()) / 2 + offsetX, 20);
			} else if (state[47] == 26) {
				graphics.setColor(COLOR_BLACK);
				DrawUtil.fillRect(graphics, 0 + offsetX, 0 + offsetY, screenWidth, screenHeight + 220);

				// Shows 8 help lines starting at scroll, so scroll must stay within 0..30 for the
				// 38 entries.
				for (int i = 0; i < 8; i++) {
					drawText(graphics, helpTexts[(i + scroll)], 4, 4 + i * 20, COLOR_WHITE, 8, 0);
				}
			}
			}
			}
			else {
				graphics.setColor(COLOR_BLACK);
				DrawUtil.fillRect(graphics, 0, 0, 176, 220);
				
				String text = "Ang key to resume";
				
				graphics.setColor(255, 0, 0);
				// Red frame of 131x26 centered in the play area. At 176x208 its corner is at 21,
				// 90.
				DrawUtil.drawRoundRect(graphics, (screenWidth - 131) / 2-1, (screenHeight - 25) / 2-1, 131, 26, 5, 5);
				
				graphics.setColor(COLOR_WHITE);

				DrawUtil.drawText(graphics, text, screenWidth / 2, screenHeight / 2 - 9, 17);
			}
			// Black out the margins around the 176x208 play area
			if (DrawUtil.offsetY > 0) {
				// The clip is reset to the whole screen first because earlier drawing may have
				// narrowed it. The top band is offsetY tall and the bottom band starts one pixel
				// higher, e.g. at y 263 on a 320-tall screen with offsetY 56.
				graphics.setColor(0x000000);graphics.setClip(0, 0, counter, screenHeightStatic);
				graphics.fillRect(0, 0, counter, DrawUtil.offsetY);

				graphics.fillRect(0, screenHeightStatic - DrawUtil.offsetY - 1, counter, DrawUtil.offsetY + 1);
			}
			if (DrawUtil.offsetX > 0) {
				graphics.setColor(0x000000);graphics.setClip(0, 0, counter, screenHeightStatic);
				// The left and right bands are offsetX wide and cover the full height.
				graphics.fillRect(0, 0, DrawUtil.offsetX, screenHeightStatic);

				graphics.fillRect(counter - DrawUtil.offsetX, 0, DrawUtil.offsetX, screenHeightStatic);

			}

		
	}
	
}
