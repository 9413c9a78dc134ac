import com.nokia.mid.ui.FullCanvas;
import java.util.Random;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.media.Manager;
import javax.microedition.rms.RecordStore;

/**
 * Full-screen canvas that runs its own render thread and draws every screen from paint. The play
 * area is a fixed 176x208 region shifted by DrawUtil.offsetX and offsetY.
 */
final class GameCanvas extends FullCanvas implements Runnable
{
	public static final int KEY_SELECT		= -5;
	public static final int KEY_SOFT_RIGHT      = -7;
	public static final int KEY_SOFT_LEFT       = -6;

	// Color constants
	public static final int COLOR_WHITE			= 0xFFFFFF;
	public static final int COLOR_BLACK			= 0x000000;
	public static final int COLOR_GREEN         = 0x00FF00;
	public static final int COLOR_RED			= 0xFF0000;
	public static final int COLOR_MAGENTA		= 0xFF00FF;
	public static final int COLOR_YELLOW		= 0xFFFF00;
	public static final int COLOR_GRAY		= 0x808080;
	public static final int COLOR_LIGHT_GRAY	= 0xC0C0C0;
	public static final int COLOR_CYAN          = 0x00FFFF;
	private boolean soundOn = true;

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
	Image miniMapTiles = null;
	
	private static Image[] figures = new Image[7];
	private static Image[] buttonImages = new Image[4];
	
	private String[] openingLines = new String[31];
	private String[] badEndingLines = new String[22];
	private String[] trueEndingLines = new String[30];
	private String[] helpTexts = new String[38];
	private int cursorOffset;

	private static Image[] tileImages = new Image[31];
	private static Image uiImage = null;
	private static Image churchImage = null;
	private static Image c3Image = null;
	private static Image playerFigure = null;
	private static Image churchFigure = null;
	private static Image storeFigure = null;
	private static Image[][] slideImages = new Image[8][];
	private static Image ceilingImage = null;
	private static Image floorImage = null;
	private static Image[] wallImages = new Image[6];
	private static Image flashImage;
	private static Image defeatImage;
	
	private byte[] mapData = new byte[1024];
	private byte[][] fogBits = new byte[8][128];
	private static int drawMode;
	
	
	private Random random = new Random(System.currentTimeMillis());
	private StringBuffer textBuffer = new StringBuffer();
	private StringBuffer[] infoLines = new StringBuffer[4];
	private StringBuffer[] lineBuffers = new StringBuffer[5];
	
	private String[] monsterNames = new String[50];
	private int[][] monsterStats = new int[50][6];
	private String currentMonster = "";
	private int[] currentStats = new int[7];
	
	private int[] enemyAbilities = new int[16];
	
	private String[] itemNames = new String[35];
	private String[] descriptions = new String[35];
	private int[][] itemData = new int[35][4];
	private int[] bagItems = new int[30];
	private int[] slotIndex = new int[30];

	private int[] menuItems = new int[31];
	
	private String[][] records = new String[20][5];
	
	private int[] eventFlags = new int[14];
	
	private String[] messages = new String[146];
	
	Image introCaptionImage;
	/**
	 * Steps for four directions as offsets into a 32-wide grid such as mapData (1024 = 32 x 32),
	 * where ±32 is one row and ±1 one column. The second value of each pair is the first value of
	 * the pair before it, wrapping from the first pair to the last.
	 */
	private int[][] directionOffsets = new int[][]{
			{-32, -1}, {1, -32}, {32, 1}, {-1, 32}
		};

	private int[] levelThresholds = new int[]{20, 50, 100, 170, 270, 410, 600, 850, 1200, 1850, 2500, 3500, 4500, 5700, 7200, 8800, 11000, 12500, 14500, 65535, 65536};
	private int[] maxHitPoints = new int[]{20, 30, 50, 70, 90, 120, 150, 180, 220, 260, 300, 350, 400, 450, 520, 590, 680, 770, 880, 990, 65535};
	private int[] recordCounts = new int[]{10, 8, 7, 8, 7, 10, 10, 20};
	private int[] levelUpPoints = new int[]{0, 2, 4, 2, 4, 2, 4, 2, 4, 2, 4, 2, 4, 2, 4, 2, 2, 4, 2, 4, 15};
	private int[] goldBases = new int[]{30, 20, 10, 1, 40, 50, 60, 70};
	private int[] floorLevels = new int[]{11, 9, 6, 4, 13, 16, 19, 22};
        private int[] monsterBases = new int[]{20, 14, 7, 0, 26, 32, 38, 44};
        private int[] encounterRanges = new int[]{6, 6, 7, 6, 6, 6, 6, 3};
        private int[] figureCounts = new int[]{6, 6, 7, 7, 6, 6, 6, 6};
        private int[] dropItemBases = new int[]{8, 0, 0, 0, 26, 0, 0, 0};
        private int[] dropItemRanges = new int[]{14, 7, 0, 0, 3, 0, 0, 0};

	private String[] townMenuItems = {
		    "Church", 
		    "Store",
		    "Tool",
		    "Status",
		    "Leave",
		    "Quit"
	};
	private String[] churchMenuItems = new String[] {"Treat", "Save", "Leave"};
	private String[] confirmItems = new String[] {"Confirm", "Back"};
	private String[] gameMenuItems = new String[] {"Information", "Investigation", "In Bag", "Status", "System", "Back"};
	private String[] titleMenuItems = new String[] {"New Game", "Load", "Help", "Quit"};
	private String[] speedOptions = new String[] {"S", "M", "F"};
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
	static int canvasHeight = 0;
	static int canvasWidth = 0;
	int frameDelay = 66;
	int frameSpeed = 1;
	static boolean active = true;
	int frameTick;
	int blinkTick;
	boolean paused = false;
	int cursorCol;
	boolean exitRequested = false;
	boolean addPending = false;
	int[] figureNumbers = new int[7];
	int blinkCounter = 0;
	boolean inBattle = false;
	int[] textLengths = new int[]{610, 420, 530, 700, 2600, 1400, 2100, 399, 410, 321, 305, 375, 342, 556, 605};
	String[] nameChars = new String[14];
	int nameSlot = 0;
	int lastDigit = 0;
	int[] enemyTypes;
	int[] enemyLevels;
	int backgroundIndex = 0;
	int mapY = 0;
	int[][] introTextPositions = {{14, 84, 38, 108}, {14, 84, 30, 108}, {24, 84, 48, 108}, {24, 84, 48,108}, {24, 84, 48, 104}, {24, 84, 28, 109}, {24, 84, 28, 109}};
	int[][] slidePositions = {{68, 96}, {48, 74}, {56, 73}, {58, 64}, {38,90}, {22, 68}, {64, 71}, {107, 60}};
	int[][] doorPositions = {{0, 44}, {28, 60}, {49, 72}, {147, 44}, {127, 60}, {113, 72}};
	int[][] slideSpacing = {{27, 27}, {16, 16, 16, 16, 14}, {25, 25, 25}, {23, 23, 23, 24}, {15, 15, 15, 15, 9}, {26, 26, 26}, {20, 20, 20, 20}, {23, 23, 23, 22}};
	String[] slideImageNames = {"n/e13", "n/e31", "n/e46", "n/e45", "n/e47", "n/e49", "n/e50", "n/e48"};
	int fadingDown = 0;
	int frameCounter = 0;
	int holdTicks = 0;
	int introDone = 0;
	int flashOffset = 0;
	int wipeStep = 0;
	int blinkPhase = 0;
	int tickCounter = 0;
	int blinkState = 0;
	boolean slideVisible = false;
	boolean fadeIn = true;
	int[][] iconPositions = {{79, 96}, {53, 76}, {102, 79}, {60, 92}, {78, 65}, {95, 93}, {57, 83}, {96, 72}, {87, 96}};
	boolean iconsTurning = false;
	boolean turningBack = false;
	int iconRowA = 0;
	int iconRowB = 0;
	int iconRowC = 0;
	int shakeLevel = 0;
	int scrollOffset = 0;
	int maxRows = 5;
	String[] textLines = null;
	int trackIndex = 0;


	// index into state[] that holds the current town dialog step
	private final static int STATE_TOWN_STEP = 52;


	private static Image cachedImage = null;

	private static Image overlayImage = null;


    boolean levelLeadingZero = false;

    int[] rgbPixels;

    int[] scaledPixels;


	GameCanvas(Display display)
	{
		this.display = display;
		canvasWidth = getWidth();
		canvasHeight = getHeight();
		// Centers the fixed 176x208 play area on the real screen. On a 240x320 display this gives
		// offsetX 32 and offsetY 56; a smaller display gives negative offsets.
		DrawUtil.offsetY = (canvasHeight - 208) >> 1;
		DrawUtil.offsetX = (canvasWidth - 176) >> 1;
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
		frameDelay = 66;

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
		// sleeps for what is left of frameDelay, so with frameDelay 66 a frame takes at least
		// 66 ms, about 15 frames a second.
		while (active)
		{
			long frameStart = System.currentTimeMillis();
			repaint();
			this.serviceRepaints();
			 long elapsed = System.currentTimeMillis() - frameStart;
			  try {
			    if (elapsed < frameDelay)
			      Thread.sleep(frameDelay - elapsed);
			  } catch (InterruptedException ex) {}
		}
	}
	
	/**
	 * Pausing also stops music when soundOn is set. showNotify leaves paused set, so the resume
	 * screen stays up after the canvas is shown again.
	 */
	public void hideNotify() {
		paused = true;
		if (soundOn)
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

				updateFrame(graphics);
			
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
				// Loaded once on first use. A failed load leaves introCaptionImage null, and the image
				// is then skipped.
				if (introCaptionImage == null)
					try {
						introCaptionImage = Image.createImage("/spword.png");
					} catch (Exception ex) {
					}
				paintIntro(graphics);
				if (introCaptionImage != null) {
					// Uses the real screen size rather than the play-area offsets. The image is
					// centered horizontally, 45 px above the bottom edge of the play area.
					graphics.drawImage(introCaptionImage, getWidth() / 2, this.getHeight() - DrawUtil.offsetY - 45, Graphics.HCENTER | Graphics.VCENTER);
				}
			}

			else if (state[47] == 2)
			{
				graphics.setColor(COLOR_BLACK);
				DrawUtil.fillRect(graphics, 0 + offsetX, 0 + offsetY, screenWidth, screenHeight + 12);
				for (int i = 0; i <= 3; i++)
				{
					DrawUtil.drawImage(graphics, ceilingImage, i * 44, 33, 0);
					DrawUtil.drawImage(graphics, floorImage, i * 44, 151, 0);
				}
				// Switches every 3 frames between wallImages 0-2 and 3-5. blinkPhase alternates
				// 0 and 1 at the same pace to nudge the cursor arrows by 2 px.
				blinkState = (++frameTick / 3) % 2 * 3;

				blinkPhase = (++blinkTick / 3) % 2;

				for (int i = 0; i <= 2; i++) {
					DrawUtil.drawImage(graphics, wallImages[i + blinkState],
							doorPositions[i][0], doorPositions[i][1] + 6, 0);

					// drawMode 2 applies to the drawTransformed copies at doorPositions 3-5 and is
					// reset to 0 before the menu text.
					drawMode = 2;

					drawTransformed(graphics, wallImages[i + blinkState],
							doorPositions[i + 3][0], doorPositions[i + 3][1] + 6,
							0, 0, 0, 0,
							wallImages[i + blinkState].getWidth(),
							wallImages[i + blinkState].getHeight());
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
					drawRotated(graphics, uiImage, 35 + blinkPhase * 2, 125 + 20 * rowOffsets[state[44]],
									69, 18, 8, 8);

					drawRotated(graphics, uiImage, 127 - blinkPhase * 2, 125 + 20 * rowOffsets[state[44]],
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
					drawRotated(graphics, uiImage, 35 + blinkPhase * 2,
									105 + 20 * state[44], 69, 18, 8, 8);

					drawRotated(graphics, uiImage, 125 - blinkPhase * 2,
									105 + 20 * state[44], 69, 26, 8, 8);
				}

				drawText(graphics, messages[31], 100, 220, COLOR_WHITE, 8, 2);

				// Opening wipe: the two triangles narrow as frameTick grows. At frameTick 1 they reach
				// from x -47 to 233, and at frameTick 8 only from 58 to 128.
				if (frameTick <= 8) {
					DrawUtil.fillTriangle(graphics, -8 + frameTick * 15, 28,
							-62 + frameTick * 15, 180, 194 - frameTick * 15, 180);
					DrawUtil.fillTriangle(graphics, -8 + frameTick * 15, 28,
							194 - frameTick * 15, 180, 248 - frameTick * 15, 28);
				}
			} else if (state[47] == 6) {
				graphics.setColor(COLOR_BLACK);
				DrawUtil.fillRect(graphics, 0 + offsetX, 0 + offsetY,
						screenWidth, screenHeight + 12);

				graphics.setColor(249, 238, 193);
				DrawUtil.drawRoundRect(graphics, -5, 50, 85, 60, 5, 5);
				graphics.setColor(145, 128, 58);
				DrawUtil.fillRoundRect(graphics, -6, 51, 86, 59, 5, 5);

				// The cursor row is state[45]. y = 64 + 20 * state[45] lines up with the rows at
				// 60, 80 and, for row 4, 144.
				drawRotated(graphics, uiImage, 2, 64 + state[45] * 20, 69, 18, 7, 7);

				
				drawText(graphics, settingNames[0], 14, 60, COLOR_WHITE, 8, 0);
				for (int i = 0; i < 3; i++) {
					int c;
					// options[0] (0..2) and options[1] (0..1) pick which choice is drawn in red.
					if (options[0] == i) {
						c = COLOR_RED;
					} else {
						c = COLOR_WHITE;
					}
					drawText(graphics, speedOptions[i], 90 + 30 * i, 60, c, 8, 0);
				}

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

				drawText(graphics, settingNames[4], 14, 144, COLOR_WHITE, 8, 0);
			} else if (state[47] == 9) {
				paintTown(graphics);
			} else if (state[47] == 10) {
				paintDungeon(graphics);
			} else if (state[47] == 11) {
				graphics.setColor(COLOR_BLACK);
				DrawUtil.fillRect(graphics, 0 + offsetX, 0 + offsetY,
						screenWidth, screenHeight + 12);

				drawText(graphics, messages[33], 120, 108, COLOR_WHITE, 0, 2);

				DrawUtil.drawImage(graphics, defeatImage, 0, 0, 0);

				drawMode = 0;
				if (state[58] == 1) {
					// state[58] at 1 or 2 picks the drawFadeOverlay variant. Any other value draws
					// no background.
					drawFadeOverlay(graphics, 1, state[54]);
				} else if (state[58] == 2) {
					drawFadeOverlay(graphics, 0, state[54]);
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
				// playerFigure is loaded lazily here; screens 17 and 18 draw it without loading it.
				if (playerFigure == null) {
					playerFigure = loadImage("i/Player01");
				}
				graphics.setColor(COLOR_BLACK);
				DrawUtil.fillRect(graphics, 0, 0, screenWidth, screenHeight + 12);

				DrawUtil.drawImage(graphics, playerFigure, 18, 25, 0);
				drawFrame(graphics, 13, 132, 150, 58);

				drawText(graphics, "Input name", 20, 140, COLOR_WHITE, 8, 0);
				drawText(graphics, "Confirm", 37, 166, COLOR_WHITE, 8, 0);
				drawText(graphics, "Back", 103, 166, COLOR_WHITE, 8, 0);
				drawMode = 0;

				drawRotated(graphics, uiImage, 28 + state[24] * 65, 172, 43, 27, 4, 7);

			} else if ((state[47] == 17 || state[47] == 18)) {
				font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
				graphics.setFont(font);
				
				graphics.setColor(COLOR_BLACK);
				DrawUtil.fillRect(graphics, 0, 0, screenWidth, screenHeight + 12);

				DrawUtil.drawImage(graphics, playerFigure, 18, 25, 0);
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

				for (int i = 0; i < openingLines.length; i++) {
					int y = baseY + i * 20;

					if (y <= -12 || y >= 220 + 12) {
						continue;
					}
					// Requires font to be non-null. paint assigns it only in screens 17 and 18.
					DrawUtil.drawText(graphics, this.openingLines[i], 12 + offsetX,
							y + font.getBaselinePosition(), 68);
				}
			}
			else if (state[47] == 22) {
				graphics.setColor(COLOR_BLACK);
				DrawUtil.fillRect(graphics, 0, 0, screenWidth, screenHeight + 12);

				int baseY = 220 - state[4];
				for (int i = 0; i < badEndingLines.length; i++) {
					int y = baseY + i * 20;

					if ((y > -12) && (y < 220 + 12)) {
						drawText(graphics, badEndingLines[i], 12, y, COLOR_WHITE, 8, 0);
					}
				}
			} else if (state[47] == 23) {
				graphics.setColor(COLOR_BLACK);
				DrawUtil.fillRect(graphics, 0, 0, screenWidth, screenHeight + 220);

				int baseY = 220 - state[4];
				for (int i = 0; i < trueEndingLines.length; i++) {
					int y = baseY + i * 20;
					if ((y > -12) && (y < 220 + 12)) {
						drawText(graphics, trueEndingLines[i], 12, y, COLOR_WHITE, 8, 0);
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
				drawFadeOverlay(graphics, 1, state[54]);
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
				graphics.setColor(COLOR_BLACK);graphics.setClip(0, 0, canvasWidth, canvasHeight);
				graphics.fillRect(0, 0, canvasWidth, DrawUtil.offsetY);

				graphics.fillRect(0, canvasHeight - DrawUtil.offsetY - 1, canvasWidth, DrawUtil.offsetY + 1);
			}
			if (DrawUtil.offsetX > 0) {
				graphics.setColor(COLOR_BLACK);graphics.setClip(0, 0, canvasWidth, canvasHeight);
				// The left and right bands are offsetX wide and cover the full height.
				graphics.fillRect(0, 0, DrawUtil.offsetX, canvasHeight);

				graphics.fillRect(canvasWidth - DrawUtil.offsetX, 0, DrawUtil.offsetX, canvasHeight);

			}

		
	}
	



    /** Performs one step of the startup loading sequence. */
    private void loadStage(int stage) {
        // Stage 0 sets every option to 1 as a default before stage 1 loads the stored options, so
        // the order of these two stages matters.
        if (stage == 0) {
            this.options[0] = 1;
            this.options[1] = 1;
            this.options[2] = 1;
            this.options[3] = 1;
            System.gc();
        } else if (stage == 1) {
            this.loadOptions();
            System.gc();
        } else if (stage == 2) {
            this.checkSave();
            System.gc();
        } else if (stage != 3 && stage != 4) {
            if (stage == 5) {
                loadImageInto(sprites, 2, "i/t");
                loadImageInto(sprites, 3, "i/b");
                loadImageInto(sprites, 4, "c/l");
                loadImageInto(sprites, 5, "i/c1");
                loadImageInto(sprites, 6, "c/mi");
                this.miniMapTiles = loadImage("c/mi1");
                loadImageInto(sprites, 7, "i/f");
                loadImageInto(sprites, 8, "c/s");
                loadImageInto(sprites, 9, "c/i");
                loadImageInto(sprites, 10, "c/ef");
                loadImageInto(sprites, 11, "c/me");
                loadImageInto(sprites, 12, "i/e");
                uiImage = loadImage("i/ui");
                churchFigure = loadImage("i/Player02");
                storeFigure = loadImage("i/Player03");
                c3Image = loadImage("i/c3");
                churchImage = loadImage("i/c2");
                playerFigure = loadImage("i/Player01");
                ceilingImage = loadImage("c/c0/c");
                floorImage = loadImage("c/c0/f");
                loadImageInto(wallImages, 0, "c/c0/s1");
                loadImageInto(wallImages, 1, "c/c0/s2");
                loadImageInto(wallImages, 2, "c/c0/s3");
                loadImageInto(wallImages, 3, "c/c0/s1_fz_v");
                loadImageInto(wallImages, 4, "c/c0/s2_fz_v");
                loadImageInto(wallImages, 5, "c/c0/s3_fz_v");
                // defeatImage is the same Image as sprites[12], so it depends on the "i/e" load a
                // few lines above.
                defeatImage = sprites[12];
                // "c/ef" is loaded a second time here rather than reusing sprites[10]. The main
                // menu nulls flashImage while sprites[10] keeps its own copy.
                flashImage = loadImage("c/ef");
            } else if (stage == 6) {
                // Every slot except 2 and 3 is cleared. Slots 11 and 12 are then reloaded below,
                // and slots 2 and 3 are simply overwritten.
                tileImages[0] = null;
                tileImages[1] = null;
                tileImages[4] = null;
                tileImages[5] = null;
                tileImages[6] = null;
                tileImages[7] = null;
                tileImages[8] = null;
                tileImages[9] = null;
                tileImages[10] = null;
                tileImages[11] = null;
                tileImages[12] = null;
                tileImages[13] = null;
                tileImages[14] = null;
                tileImages[15] = null;
                tileImages[16] = null;
                tileImages[17] = null;
                tileImages[18] = null;
                tileImages[19] = null;
                tileImages[20] = null;
                tileImages[21] = null;
                tileImages[22] = null;
                tileImages[23] = null;
                tileImages[24] = null;
                tileImages[25] = null;
                tileImages[26] = null;
                tileImages[27] = null;
                tileImages[28] = null;
                tileImages[29] = null;
                tileImages[30] = null;
                // A collection is requested after each load, so only one newly loaded tile image
                // is added between collections.
                loadImageInto(tileImages, 2, "c/d");
                System.gc();
                loadImageInto(tileImages, 3, "c/ds");
                System.gc();
                loadImageInto(tileImages, 11, "c/c");
                System.gc();
                loadImageInto(tileImages, 12, "c/cs");
                System.gc();
            } else {
                if (stage == 7) {
                    for (int i = 0; i < this.slideSpacing.length; ++i) {
                        slideImages[i] = new Image[this.slideSpacing[i].length];

                        for (int j = 0; j < this.slideSpacing[i].length; ++j) {
                            // Frame names are the key plus a 1-based index. For example, row 1
                            // loads "n/e31_1" through "n/e31_5".
                            slideImages[i][j] = loadImage(this.slideImageNames[i] + "_" + (j + 1));
                        }
                    }

                    return;
                }

                if (stage == 8) {
                    // This buffer exists only from stage 8 to stage 18, which nulls it again. It
                    // spans the text and table stages 11 to 17.
                    this.buffer = new byte[3000];
                } else {
                    if (stage == 9) {
                        for (int i = 0; i < 17; ++i) {
                            System.gc();
                        }

                        return;
                    }

                    if (stage == 10) {
                        for (int i = 0; i < 16; ++i) {
                            System.gc();
                        }

                        return;
                    }

                    if (stage == 11) {
                        this.splitLines(this.readTextResource("d/tx", 4), this.messages);
                        System.gc();
                    } else {
                        if (stage == 12) {
                            String[][] table = new String[50][7];
                            this.parseCsvTable(this.readTextResource("d/e", 5), table);
                            System.gc();

                            for (int row = 0; row < 50; ++row) {
                                this.monsterNames[row] = table[row][0];

                                for (int col = 0; col < 6; ++col) {
                                    // Cells are trimmed before parsing. A missing cell (null) or
                                    // non-numeric text throws, and the exception is not caught
                                    // here, so it leaves updateFrame.
                                    this.monsterStats[row][col] = Integer.parseInt(table[row][col + 1].trim());
                                }
                            }

                            table = null;
                            System.gc();
                            return;
                        }

                        if (stage == 13) {
                            String[][] table = new String[35][6];

                            for (int i = 0; i < 30; ++i) {
                                // -1 marks an empty bag slot. Slots are cleared before the item
                                // table is read.
                                this.slotIndex[i] = -1;
                                this.bagItems[i] = -1;
                            }

                            this.state[60] = 0;
                            this.parseCsvTable(this.readTextResource("d/i", 6), table);
                            System.gc();

                            for (int row = 0; row < 35; ++row) {
                                this.itemNames[row] = table[row][0];
                                this.descriptions[row] = table[row][1];

                                for (int col = 0; col < 4; ++col) {
                                    // Unlike the table above, these cells are not trimmed, so any
                                    // surrounding whitespace makes parseInt throw.
                                    this.itemData[row][col] = Integer.parseInt(table[row][col + 2]);
                                }
                            }

                            table = null;
                            System.gc();
                            return;
                        }

                        if (stage == 14) {
                            this.splitLines(this.readTextResource("d/op", 0), this.openingLines);
                            System.gc();
                        } else if (stage == 15) {
                            this.splitLines(this.readTextResource("d/be", 1), this.badEndingLines);
                            System.gc();
                        } else if (stage == 16) {
                            this.splitLines(this.readTextResource("d/te", 2), this.trueEndingLines);
                            System.gc();
                        } else if (stage == 17) {
                            this.splitLines(this.readTextResource("d/h", 3), this.helpTexts);
                            System.gc();
                        } else if (stage == 18) {
                            this.buffer = null;
                        } else if (stage == 19) {
                            System.gc();
                        } else if (stage == 20) {
                            try {
                                this.applyOptions();
                            } catch (Exception e) {
                                System.out.println(" initno 20 " + e);
                            }

                            System.gc();
                        }
                    }
                }
            }
        }

    }



    /**
     * Runs one frame of logic for the screen held in state[47];
     * state[0] holds the key bits pressed in this frame.
     */
    public void updateFrame(Graphics graphics) {
        // When option 2 is 1, a request flag in state[72] starts a 6-frame countdown in state[5]
        // and the flag is cleared.
        if (options[2] == 1 && state[72] == 1) {
            state[5] = 6;
            state[72] = 0;
        }
        if (state[5] != 0) {
            // The countdown never goes below 0.
            state[5]--;
            if (state[5] < 0) {
                state[5] = 0;
            }
            if (state[5] == 0) {}
        }
        // Screen 0 runs once: it loads the loading-screen sprite, resets the stage counter in
        // state[4] and switches to loading.
        if (state[47] == 0) {
            loadImageInto(sprites, 1, "b/b");
            state[4] = 0;
            state[47] = 1;
            updateMessage();
            System.gc();
        } else if (state[47] != 100) {
            if (state[47] == 1) {
                // loading: one stage per frame, 22 stages in all
                loadStage(state[4]);
                state[4]++;
                if (state[4] == 22) {
                    System.gc();
                    // The two startup sprites, including "b/b" loaded when the screen was 0, are
                    // needed only while loading.
                    sprites[0] = null;
                    sprites[1] = null;
                    System.gc();
                    // state[44] is the selected menu entry. When state[71] is 1, entry 1 cannot be
                    // selected, so the cursor starts on 0; otherwise it starts on 1.
                    if (state[71] == 1) {
                        state[44] = 0;
                    } else {
                        state[44] = 1;
                    }
                    playTrack(0);
                    // Screen 100 has no logic in this method; the outer check skips it and only
                    // clearKeyState runs.
                    state[47] = 100;
                    state[4] = 96;
                    updateMessage();
                }
            } else if (state[47] == 2) {
                // main menu
                slideImages = null;
                flashImage = null;
                if ((state[0] & 0x1000) == 0 && (state[0] & 4) == 0) {
                    if ((state[0] & 0x8000) == 0 && (state[0] & 0x100) == 0) {
                        if ((state[0] & 0x10000) != 0 || (state[0] & 0x20) != 0 || (state[0] & 0x40000) != 0) {
                            if (state[44] == 0) {
                                state[24] = 0;
                                state[47] = 15;
                                updateMessage();
                            } else if (state[44] == 1) {
                                state[47] = 12;
                                updateMessage();
                            } else if (state[44] == 2) {
                                state[45] = 0;
                                // state[57] records the screen to return to once the options are
                                // saved.
                                state[57] = state[47];
                                state[47] = 6;
                                updateMessage();
                            } else if (state[44] == 3) {
                                DD2MIDlet.exitApp();
                                exitRequested = true;
                            }
                        }
                    } else {
                        state[44] = (state[44] + 1) % 4;
                        // cursorCol is copied before the skip below, so it can hold 1 while
                        // state[44] has moved on to 2.
                        cursorCol = state[44];
                        // entry 1 is skipped when state[71] is set
                        if (state[71] == 1 && state[44] == 1) {
                            state[44]++;
                        }
                    }
                } else {
                    // Adding 3 modulo 4 steps back one entry with wrap-around, for example 0 to 3.
                    // Stepping back onto the skipped entry 1 lands on 0.
                    state[44] = (state[44] + 3) % 4;
                    cursorCol = state[44];
                    if (state[71] == 1 && state[44] == 1) {
                        state[44]--;
                    }
                }
            } else if (state[47] == 6) {
                // options screen; state[57] is the screen to return to
                if ((state[0] & 0x1000) == 0 && (state[0] & 4) == 0) {
                    if ((state[0] & 0x8000) == 0 && (state[0] & 0x100) == 0) {
                        if ((state[0] & 0x2000) == 0 && (state[0] & 0x10) == 0) {
                            if ((state[0] & 0x4000) == 0 && (state[0] & 0x40) == 0) {
                                if ((state[0] & 0x10000) == 0 && (state[0] & 0x20) == 0 && (state[0] & 0x40000) == 0) {
                                    if ((state[0] & 0x20000) != 0) {
                                        saveOptions();
                                        state[47] = state[57];
                                        updateMessage();
                                    }
                                } else if (state[45] == 4) {
                                    state[47] = 26;
                                    updateMessage();
                                }
                            } else {
                                if (state[45] > 3) {
                                    return;
                                }
                                // Option 0 ranges from 0 to 2 and options 1 to 3 range from 0 to
                                // 1. Values are raised by one and clamped at the top.
                                options[state[45]] = (byte) (options[state[45]] + 1);
                                if (state[45] == 0 && options[state[45]] > 2) {
                                    options[state[45]] = 2;
                                } else if ((state[45] == 1 || state[45] == 2 || state[45] == 3) && options[state[45]] > 1) {
                                    options[state[45]] = 1;
                                }
                                applyOptions();
                            }
                        } else {
                            if (state[45] > 3) {
                                return;
                            }
                            // Values are lowered by one and clamped at 0.
                            options[state[45]] = (byte) (options[state[45]] - 1);
                            if (options[state[45]] < 0) {
                                options[state[45]] = 0;
                            }
                            applyOptions();
                        }
                    } else {
                        // The cursor cycles through entries 0, 1 and 4 only. Entries 2 and 3 are
                        // never selected by these keys.
                        switch (state[45]) {
                            case 0:
                                state[45] = 1;
                                break;
                            case 1:
                                state[45] = 4;
                                break;
                            case 4:
                                state[45] = 0;
                                break;
                            default:
                                break;
                        }
                    }
                } else {
                    switch (state[45]) {
                        case 0:
                            state[45] = 4;
                            break;
                        case 1:
                            state[45] = 0;
                            break;
                        case 4:
                            state[45] = 1;
                            break;
                        default:
                            break;
                    }
                }
            } else if (state[47] == 26) {
                if ((state[0] & 0x10000) == 0 && (state[0] & 0x20) == 0 && (state[0] & 0x40000) == 0) {
                    if ((state[0] & 0x8000) == 0 && (state[0] & 0x100) == 0) {
                        // The scroll position is kept within 0 to 30.
                        if (((state[0] & 0x1000) != 0 || (state[0] & 4) != 0) && scroll > 0) {
                            scroll--;
                        }
                    } else if (scroll < 30) {
                        scroll++;
                    }
                } else {
                    state[47] = 6;
                    updateMessage();
                }
            } else if (state[47] == 15) {
                if ((state[0] & 0x2000) == 0 && (state[0] & 0x10) == 0) {
                    if ((state[0] & 0x4000) == 0 && (state[0] & 0x40) == 0) {
                        if ((state[0] & 0x10000) != 0 || (state[0] & 0x20) != 0 || (state[0] & 0x40000) != 0) {
                            if (state[24] != 1) {
                                playerName = "";
                                nameSlot = 0;
                                lastDigit = 0;
                                cursorOffset = 0;
                                // Starting a new name clears every character cell and both cursors
                                // before entering the name editor.
                                for (int i = 0; i < nameChars.length; i++) {
                                    nameChars[i] = "";
                                }
                                state[47] = 17;
                            } else {
                                if (state[71] == 1) {
                                    state[44] = 0;
                                } else {
                                    state[44] = 1;
                                }
                                state[47] = 2;
                                playTrack(0);
                                updateMessage();
                            }
                        }
                    } else {
                        // state[24] toggles between the two choices, 0 and 1.
                        state[24] = (state[24] + 1) % 2;
                    }
                } else {
                    // Both horizontal key groups toggle the same 0/1 choice.
                    state[24] = (state[24] + 1) % 2;
                }
            } else if (state[47] == 17) {
                handleNameEntry();
            } else if (state[47] == 18) {
                // The length is counted in bytes of the platform default encoding, so the name
                // must encode to 1 to 9 bytes. A character that takes several bytes counts more
                // than once.
                if (playerName.getBytes().length > 0 && playerName.getBytes().length < 10) {
                    state[4] = 0;
                    state[47] = 21;
                    // Font.getFont(0, 0, 8) is the system face, plain style, small size. It is set
                    // before the scrolling text screen starts.
                    font = Font.getFont(0, 0, 8);
                    graphics.setFont(font);
                    updateMessage();
                    if (hasInfo()) {
                        deleteInfo();
                    }
                } else {
                    state[47] = 17;
                    updateMessage();
                }
            } else if (state[47] == 20) {
                if ((state[0] & 0x2000) == 0 && (state[0] & 0x10) == 0) {
                    if ((state[0] & 0x4000) == 0 && (state[0] & 0x40) == 0) {
                        if ((state[0] & 0x10000) != 0 || (state[0] & 0x20) != 0 || (state[0] & 0x40000) != 0) {
                            // Choice 1 goes back to screen 15 with its choice reset to 0; choice 0
                            // starts the scrolling text screen.
                            if (state[24] == 1) {
                                state[24] = 0;
                                state[47] = 15;
                                updateMessage();
                            } else {
                                state[4] = 0;
                                state[47] = 21;
                                font = Font.getFont(0, 0, 8);
                                graphics.setFont(font);
                                updateMessage();
                            }
                        }
                    } else {
                        state[24] = (state[24] + 1) % 2;
                    }
                } else {
                    state[24] = (state[24] + 1) % 2;
                }
            } else if (state[47] == 21) {
                // scrolling text; ends on a key press or when it has scrolled past
                state[4]++;
                if ((state[0] & 0x10000) != 0 || (state[0] & 0x40000) != 0 || (state[0] & 0x20) != 0
                        || state[4] > (openingLines.length + 14) * 16) {
                    resetGame();
                    playTrack(0);
                    state[STATE_TOWN_STEP] = 0;
                    state[47] = 9;
                    backgroundIndex = 0;
                    updateMessage();
                }
            } else if (state[47] == 22) {
                state[4]++;
                if ((state[0] & 0x10000) != 0 || (state[0] & 0x40000) != 0 || (state[0] & 0x20) != 0
                        || state[4] > (badEndingLines.length + 14) * 16) {
                    if (state[71] == 1) {
                        state[44] = 0;
                    } else {
                        state[44] = 1;
                    }
                    playTrack(0);
                    state[47] = 2;
                    updateMessage();
                }
            } else if (state[47] == 23) {
                state[4]++;
                // With 30 lines the timeout is 704 frames. If a select key is pressed in the same
                // frame, the return to the menu below overrides the switch to screen 24.
                if (state[4] > (trueEndingLines.length + 14) * 16) {
                    state[54] = 0;
                    state[47] = 24;
                    updateMessage();
                }
                if ((state[0] & 0x10000) != 0 || (state[0] & 0x20) != 0 || (state[0] & 0x40000) != 0) {
                    if (state[71] == 1) {
                        state[44] = 0;
                    } else {
                        state[44] = 1;
                    }
                    playTrack(0);
                    state[47] = 2;
                    updateMessage();
                }
            } else if (state[47] == 24) {
                // Screen 24 lasts 10 frames before screen 25, unless a key returns to the menu
                // first.
                state[54]++;
                if (state[54] == 10) {
                    state[47] = 25;
                    updateMessage();
                }
                if ((state[0] & 0x10000) != 0 || (state[0] & 0x20) != 0 || (state[0] & 0x40000) != 0) {
                    if (state[71] == 1) {
                        state[44] = 0;
                    } else {
                        state[44] = 1;
                    }
                    playTrack(0);
                    state[47] = 2;
                    updateMessage();
                }
            } else if (state[47] == 25) {
                if ((state[0] & 0x10000) != 0 || (state[0] & 0x20) != 0 || (state[0] & 0x40000) != 0) {
                    if (state[71] == 1) {
                        state[44] = 0;
                    } else {
                        state[44] = 1;
                    }
                    playTrack(0);
                    state[47] = 2;
                    updateMessage();
                }
            } else if (state[47] == 9) {
                try {
                    updateTown();
                } catch (Exception e) {
                    // Errors in game logic are printed and swallowed, so the frame still reaches
                    // clearKeyState.
                    e.printStackTrace();
                }
            } else if (state[47] == 10) {
                updateDungeon();
            } else if (state[47] == 11) {
                // Key bit 0x20000 opens the options from this screen, and they return here when
                // closed.
                if ((state[0] & 0x20000) != 0) {
                    state[45] = 0;
                    state[57] = state[47];
                    state[47] = 6;
                    updateMessage();
                    clearKeyState();
                    return;
                }
                // state[58] is the phase: 0 waits for a select key, 1 and 2 each count 10 frames
                // in state[54], and only phase 2 revives and resumes play.
                if (state[58] == 0) {
                    if ((state[0] & 0x10000) != 0 || (state[0] & 0x20) != 0 || (state[0] & 0x40000) != 0) {
                        state[54] = 0;
                        state[58] = 2;
                        updateMessage();
                    }
                } else if (state[58] == 1) {
                    state[54]++;
                    if (state[54] == 10) {
                        state[58] = 0;
                        updateMessage();
                    }
                } else if (state[58] == 2) {
                    state[54]++;
                    if (state[54] == 10) {
                        stats[6] = 1;
                        stats[13] = 0;
                        // Multiplying before dividing keeps integer precision, for example 10
                        // becomes 30 / 4 = 7 and 1 becomes 0. Values above roughly 715 million
                        // overflow.
                        stats[1] = stats[1] * 3 / 4;
                        resetInput();
                        playTrack(0);
                        state[STATE_TOWN_STEP] = 0;
                        state[47] = 9;
                        backgroundIndex = 0;
                        updateMessage();
                    }
                }
            } else if (state[47] == 12) {
                // Screen 12 only passes to 13, so the saved game is loaded one frame after the
                // menu choice.
                state[47] = 13;
                updateMessage();
            } else if (state[47] == 13) {
                loadGame();
                loadInfo();
                // The event is started only when state[49] holds a real event rather than 1000.
                if (state[49] != 1000) {
                    loadFloor(state[49]);
                }
                state[47] = 14;
                updateMessage();
            } else if (state[47] == 14 && ((state[0] & 0x10000) != 0 || (state[0] & 0x20) != 0 || (state[0] & 0x40000) != 0)) {
                // state[49] == 1000 means no pending event
                if (state[49] == 1000) {
                    playTrack(0);
                    state[STATE_TOWN_STEP] = 0;
                    state[47] = 9;
                    backgroundIndex = 0;
                    updateMessage();
                } else {
                    // Scene 1 and screen 10 are used to resume the pending event. The event
                    // counters are zeroed first.
                    playTrack(1);
                    state[54] = 0;
                    state[48] = 0;
                    state[47] = 10;
                    updateMessage();
                }
            }
        }
        clearKeyState();
    }



	// key bits in state[0]: up/left 0x1000|4, down/right 0x8000|0x100,
	// select 0x10000|0x20|0x40000, back 0x20000
	private void updateTown()
	{
		// Back leaves the town, saving state[47] in state[57], except in steps that read the back
		// bit themselves (6, 8, 9, 12, 13, 20), that ignore it (11), or that run save and load
		// (18, 21, 22).
		if( (state[0] & 0x20000) != 0 && state[ STATE_TOWN_STEP ] != 18 && state[ STATE_TOWN_STEP ] != 6 && state[ STATE_TOWN_STEP ] != 8
			&& state[ STATE_TOWN_STEP ] != 12 && state[ STATE_TOWN_STEP ] != 13 && state[ STATE_TOWN_STEP ] != 9 && state[ STATE_TOWN_STEP ] != 11
			&& state[ STATE_TOWN_STEP ] != 20 && state[ STATE_TOWN_STEP ] != 21 && state[ STATE_TOWN_STEP ] != 22 )
		{
			state[45] = 0;
			state[57] = state[47];
			state[47] = 6;
			updateMessage();
			return;
		}
		switch(state[STATE_TOWN_STEP])
		{
		// Steps 0 and 1 wait 10 ticks, counted in state[54], before showing the town menu with its
		// cursor on the first entry.
		case 0:
			showText("", 0);
			state[ 54 ] = 0;
			state[ STATE_TOWN_STEP ] = 1;
			updateMessage();
			break;
		case 1:
			state[ 54 ]++;
			if( state[ 54 ] == 10 )
			{
				state[ 41 ] = 0;
				state[ STATE_TOWN_STEP ] = 3;
				updateMessage();
			}
			break;
		// After the 10-tick wait, state[70] picks the follow-up: 0 saves (17), 1 loads level 3
		// (21), 2 leaves through state[47] = 2.
		case 2:
			state[ 54 ]++;
			if( state[ 54 ] == 10 )
			{
				if( state[ 70 ] == 0 )
				{
					state[ STATE_TOWN_STEP ] = 17;
					updateMessage();
				}
				else if( state[ 70 ] == 1)
				{
					state[ 49 ] = 3;
					state[ STATE_TOWN_STEP ] = 21;
					updateMessage();
				}
				else if( state[ 70 ] == 2)
				{
					if( state[71] == 1)
						state[ 44 ] = 0;
					else
						state[ 44 ] = 1;
					playTrack(0);
					state[ 47 ] = 2;
					updateMessage();
				}
			}
			break;
		case 3:
			showText(messages[ 107 ], 0);
			state[ STATE_TOWN_STEP ] = 4;
			updateMessage();
			break;
		case 4:
			if( (state[ 0 ] & 0x1000) != 0 || (state[ 0 ] & 4) != 0 )
			{
				// Adding 6 - 1 instead of subtracting 1 keeps Java's % from going negative, so 0
				// wraps to 5; the six entries match townMenuItems.
				state[ 41 ] = ( state[ 41 ] + 6 - 1 ) % 6;
			}
			else if( (state[ 0 ] & 0x8000) != 0 || (state[ 0 ] & 0x100) != 0 )
			{
				state[ 41 ] = ( state[ 41 ] + 1 ) % 6;
			}
			else if( (state[ 0 ] & 0x10000) != 0 || (state[ 0 ] & 0x20) != 0 || (state[ 0 ] & 0x40000) != 0 )
			{
				if( state[ 41 ] == 0 )
				{
					state[ 42 ] = 0;
					state[ STATE_TOWN_STEP ] = 5;
					backgroundIndex = 1;
					updateMessage();
				}
				else if( state[ 41 ] == 1)
				{
					state[ 43 ] = 0;
					state[ STATE_TOWN_STEP ] = 7;
					backgroundIndex = 2;
					updateMessage();
				}
				else if( state[ 41 ] == 2)
				{
					showText(townMenuItems[2], 0);
					state[ 14 ] = 0;
					buildMenu(4);
					state[ STATE_TOWN_STEP ] = 9;
					updateMessage();
				}
				else if( state[ 41 ] == 3 )
				{
					backgroundIndex = 4;
					// stats[5] is the level, stats[0] the experience
					if( stats[ 5 ] != 21 )
					{
						// Shows experience still needed, for example level 3 with 70 experience
						// gives 100 - 70 = 30; level 21 shows 0 instead of reading the 65536 end
						// marker.
						showText(messages[143] + (levelThresholds[ stats[ 5 ] - 1 ] - stats[ 0 ]) + messages[144], 0);
					}
					else
					{
						showText(messages[143] + 0 + messages[144], 0);
					}
					state[ STATE_TOWN_STEP ] = 11;
					updateMessage();
				}
				else if( state[ 41 ] == 4 )
				{
					showText("", 0);
					state[ 54 ] = 0;
					stats[ 8 ] = 962;
					stats[ 9 ] = 0;
					state[ 37 ] = 0;
					state[ 35 ] = 0;
					// Leave goes through the 10-tick wait and then loads level 3 via steps 21 and
					// 22.
					state[ 70 ] = 1;
					state[ STATE_TOWN_STEP ] = 2;
					updateMessage();
				}
				else if( state[ 41 ] == 5 )
				{
					showText(townMenuItems[5], 0);
					state[ 40 ] = 0;
					state[ STATE_TOWN_STEP ] = 20;
					updateMessage();
				}
			}
			break;
		// Steps 5 and 7 show a greeting and come back through step 15, which sends 5 to the church
		// menu (6) and 7 to the store menu (8).
		case 5:
			showText(messages[ 111 ], 0);
			state[ 53 ] = state[ STATE_TOWN_STEP ];
			state[ STATE_TOWN_STEP ] = 15;
			updateMessage();
			break;
		case 6:
			if( (state[ 0 ] & 0x1000) != 0 || (state[ 0 ] & 4) != 0 )
			{
				state[ 42 ] = ( state[ 42 ] + 3 - 1 ) % 3;
			}
			else if( (state[ 0 ] & 0x8000) != 0 || (state[ 0 ] & 0x100) != 0 )
			{
				state[ 42 ] = ( state[ 42 ] + 1 ) % 3;
			}
			else if( (state[ 0 ] & 0x10000) != 0 || (state[ 0 ] & 0x20) != 0 || (state[ 0 ] & 0x40000) != 0 )
			{
				if( state[ 42 ] == 0 )
				{
					showText(messages[ 113 ], 0);
					// state[24] = 0 puts the yes/no cursor of step 16 on the first answer.
					state[ 24 ] = 0;
					state[ 53 ] = state[ STATE_TOWN_STEP ];
					state[ STATE_TOWN_STEP ] = 15;
					updateMessage();
				}
				else if( state[ 42 ] == 1 )
				{
					showText(messages[ 115 ], 0);
					state[ 24 ] = 0;
					state[ 53 ] = state[ STATE_TOWN_STEP ];
					state[ STATE_TOWN_STEP ] = 15;
					updateMessage();
				}
				else if( state[ 42 ] == 2 )
				{
					showText("", 0);
					state[ STATE_TOWN_STEP ] = 3;
					backgroundIndex = 0;
					updateMessage();
				}
			}
			else if( (state[ 0 ] & 0x20000) != 0 )
			{
				showText("", 0);
				state[ STATE_TOWN_STEP ] = 3;
				backgroundIndex = 0;
				updateMessage();
			}
			break;
		case 7:
			showText(messages[ 117 ], 0);
			state[ 53 ] = state[ STATE_TOWN_STEP ];
			state[ STATE_TOWN_STEP ] = 15;
			updateMessage();
			break;
		case 8:
			if( (state[ 0 ] & 0x1000) != 0 || (state[ 0 ] & 4) != 0 )
			{
				// The six store entries match shopMenu; 0..3 buy, 4 sells from the bag, 5
				// returns to town.
				state[ 43 ] = ( state[ 43 ] + 6 - 1 ) % 6;
			}
			else if( (state[ 0 ] & 0x8000) != 0 || (state[ 0 ] & 0x100) != 0 )
			{
				state[ 43 ] = ( state[ 43 ] + 1 ) % 6;
			}
			else if( (state[ 0 ] & 0x10000) != 0 || (state[ 0 ] & 0x20) != 0 || (state[ 0 ] & 0x40000) != 0 )
			{
				// The list cursor is reset before buildMenu fills menuItems for the chosen
				// category.
				state[ 14 ] = 0;
				state[ 16 ] = 0;
				if( state[ 43 ] == 0 )
				{
					showText(messages[ 121 ], 0);
					buildMenu(0);
					state[ 53 ] = state[ STATE_TOWN_STEP ];
					state[ STATE_TOWN_STEP ] = 15;
					updateMessage();
				}
				else if( state[ 43 ] == 1 )
				{
					showText(messages[ 122 ], 0);
					buildMenu(1);
					state[ 53 ] = state[ STATE_TOWN_STEP ];
					state[ STATE_TOWN_STEP ] = 15;
					updateMessage();
				}
				else if( state[ 43 ] == 2 )
				{
					showText(messages[ 123 ], 0);
					buildMenu(2);
					state[ 53 ] = state[ STATE_TOWN_STEP ];
					state[ STATE_TOWN_STEP ] = 15;
					updateMessage();
				}
				else if( state[ 43 ] == 3 )
				{
					showText(messages[ 124 ], 0);
					buildMenu(3);
					state[ 53 ] = state[ STATE_TOWN_STEP ];
					state[ STATE_TOWN_STEP ] = 15;
					updateMessage();
				}
				else if( state[ 43 ] == 4 )
				{
					showText(messages[ 119 ], 0);
					buildMenu(4);
					state[ 53 ] = state[ STATE_TOWN_STEP ];
					state[ STATE_TOWN_STEP ] = 15;
					updateMessage();
				}
				else if( state[ 43 ] == 5 )
				{
					showText("", 0);
					state[ STATE_TOWN_STEP ] = 3;
					backgroundIndex = 0;
					updateMessage();
				}
			}
			else if( (state[ 0 ] & 0x20000) != 0 )
			{
				showText("", 0);
				state[ STATE_TOWN_STEP ] = 3;
				backgroundIndex = 0;
				updateMessage();
			}
			break;
		case 9:
			if( moveSelection() == 1 )
			{
				// -2 in menuItems marks the leave entry of a list.
				if( menuItems[ state[ 14 ] ] == -2 )
				{
					state[ STATE_TOWN_STEP ] = 3;
					backgroundIndex = 0;
					updateMessage();
				}
				else if( itemData[ menuItems[ state[ 14 ] ] ][0] == 0 )
				{
					// Item types 0..2 toggle the matching equipment slot stats[10..12]; selecting
					// the equipped item again stores -1 so the slot is empty.
					if( stats[ 10 ] == slotIndex[ state[14] ] )
						stats[ 10 ] = -1;
					else
						stats[ 10 ] = slotIndex[ state[14] ];
				}
				else if( itemData[ menuItems[ state[ 14 ] ] ][0] == 1 )
				{
					if( stats[ 11 ] == slotIndex[ state[14] ] )
						stats[ 11 ] = -1;
					else
						stats[ 11 ] = slotIndex[ state[14] ];
				}
				else if( itemData[ menuItems[ state[ 14 ] ] ][0] == 2 )
				{
					if( stats[ 12 ] == slotIndex[ state[14] ] )
						stats[ 12 ] = -1;
					else
						stats[ 12 ] = slotIndex[ state[14] ];
				}
				else if( itemData[ menuItems[ state[ 14 ] ] ][0] == 3 )
				{
					showText(playerName + messages[6] + itemNames[ menuItems[ state[14] ] ] + messages[130], 1);
					state[ STATE_TOWN_STEP ] = 10;
					updateMessage();
				}
			}
			else if( (state[ 0 ] & 0x20000) != 0 )
			{
				state[ STATE_TOWN_STEP ] = 3;
				backgroundIndex = 0;
				updateMessage();
			}
			break;
		case 10:
			if( state[ 18 ] == 1 )
			{
				if( menuItems[ state[ 14 ] ] == 24 )
				{
					removeBagItem(state[ 14 ]);
					// Restores 20% of the cap plus nextRandom(cap / 10 + 1), for example cap 20
					// gives 4 + nextRandom(3), then clamps to the cap.
					int healAmount = maxHitPoints[ stats[ 5 ] - 1 ] * 2 / 10 + nextRandom(maxHitPoints[ stats[ 5 ] - 1 ] / 10 + 1);
					stats[ 6 ] = stats[ 6 ] + healAmount;
					if( stats[ 6 ] > maxHitPoints[ stats[ 5 ] - 1 ] )
						stats[ 6 ] = maxHitPoints[ stats[ 5 ] - 1 ];
					showText(playerName + messages[ 131 ], 1);
					// Returning through 9 rebuilds the tool list, since the item was just removed
					// from the bag.
					state[ 53 ] = 9;
					state[ STATE_TOWN_STEP ] = 15;
					updateMessage();
				}
				else if( menuItems[ state[ 14 ] ] == 25 )
				{
					// Item 25 is used up only while stats[13] is 1; otherwise nothing is removed.
					if( stats[ 13 ] == 1 )
					{
						removeBagItem(state[ 14 ]);
						stats[ 13 ] = 0;
						showText(playerName + messages[ 132 ], 1);
						state[ 53 ] = 9;
						state[ STATE_TOWN_STEP ] = 15;
						updateMessage();
					}
					else
					{
						showText(messages[ 133 ], 1);
						state[ 53 ] = 9;
						state[ STATE_TOWN_STEP ] = 15;
						updateMessage();
					}
				}
				else
				{
					showText(messages[ 133 ], 1);
					state[ 53 ] = 9;
					state[ STATE_TOWN_STEP ] = 15;
					updateMessage();
				}
			}
			break;
		case 11:
			if( (state[ 0 ] & 0x10000) != 0 || (state[ 0 ] & 0x20) != 0 || (state[ 0 ] & 0x40000) != 0 )
			{
				showText("", 0);
				state[ STATE_TOWN_STEP ] = 3;
				backgroundIndex = 0;
				updateMessage();
			}
			break;
		case 12:
			if( moveSelection() == 1 )
			{
				if( menuItems[ state[ 14 ] ] == -2 )
				{
					state[ STATE_TOWN_STEP ] = 7;
					updateMessage();
				}
				else
				{
					showText(itemNames[ menuItems[ state[ 14 ] ] ] + messages[ 6 ] + itemData[ menuItems[ state[ 14 ] ] ][1] + messages[ 125 ], 0);
					state[ 24 ] = 0;
					state[ 53 ] = state[ STATE_TOWN_STEP ];
					state[ STATE_TOWN_STEP ] = 15;
					updateMessage();
				}
			}
			else if( (state[ 0 ] & 0x20000) != 0 )
			{
				state[ STATE_TOWN_STEP ] = 7;
				updateMessage();
			}
			break;
		case 13:
			if( moveSelection() == 1 )
			{
				if( menuItems[ state[ 14 ] ] == -2 )
				{
					state[ STATE_TOWN_STEP ] = 7;
					updateMessage();
				}
				else if( itemData[ menuItems[ state[ 14 ] ] ][2] == 0 )
				{
					showText(messages[ 145 ], 1);
					state[ 53 ] = 8;
					state[ STATE_TOWN_STEP ] = 15;
					updateMessage();
				}
				else
				{
					showText(itemNames[ menuItems[ state[ 14 ] ] ] + messages[ 6 ] + itemData[ menuItems[ state[ 14 ] ] ][2] + messages[ 126 ], 0);
					state[ 24 ] = 0;
					state[ 53 ] = state[ STATE_TOWN_STEP ];
					state[ STATE_TOWN_STEP ] = 15;
					updateMessage();
				}
			}
			else if( (state[ 0 ] & 0x20000) != 0 )
			{
				state[ STATE_TOWN_STEP ] = 7;
				updateMessage();
			}
			break;
		case 15:
			// message acknowledged: go on depending on the step that showed it
			if( state[ 18 ] == 1 )
			{
				if( state[ 53 ] == 5 )
				{
					state[ STATE_TOWN_STEP ] = 6;
					updateMessage();
				}
				else if( state[ 53 ] == 6 )
				{
					state[ 24 ] = 0;
					state[ STATE_TOWN_STEP ] = 16;
					updateMessage();
				}
				else if( state[ 53 ] == 7 )
				{
					state[ STATE_TOWN_STEP ] = 8;
					updateMessage();
				}
				else if( state[ 53 ] == 8 )
				{
					// After a store message, entries 0..3 reopen the buy list and entry 4 reopens
					// the sell list.
					if( state[ 43 ] == 0 || state[ 43 ] == 1 || state[ 43 ] == 2 || state[ 43 ] == 3 )
					{
						state[ STATE_TOWN_STEP ] = 12;
						updateMessage();
					}
					else if( state[ 43 ] == 4 )
					{
						state[ STATE_TOWN_STEP ] = 13;
						updateMessage();
					}
				}
				else if( state[ 53 ] == 14 )
				{
					state[ 24 ] = 0;
					state[ STATE_TOWN_STEP ] = 16;
					updateMessage();
				}
				else if( state[ 53 ] == 12 || state[ 53 ] == 13 )
				{
					state[ 24 ] = 0;
					state[ STATE_TOWN_STEP ] = 16;
					updateMessage();
				}
				else if( state[ 53 ] == 9 )
				{
					showText(townMenuItems[2], 0);
					state[ 14 ] = 0;
					buildMenu(4);
					state[ STATE_TOWN_STEP ] = 9;
					updateMessage();
				}
				else if( state[ 53 ] == 20 )
				{
					// For the quit question the cursor starts on the second answer.
					state[ 24 ] = 1;
					state[ STATE_TOWN_STEP ] = 16;
					updateMessage();
				}
			}
			break;
		case 16:
			// yes/no question
			if( (state[ 0 ] & 0x1000) != 0 || (state[ 0 ] & 4) != 0 )
			{
				// With only two answers, up and down both just toggle.
				state[ 24 ] = ( state[ 24 ] + 1 ) % 2;
			}
			else if( (state[ 0 ] & 0x8000) != 0 || (state[ 0 ] & 0x100) != 0 )
			{
				state[ 24 ] = ( state[ 24 ] + 1 ) % 2;
			}
			else if( (state[ 0 ] & 0x10000) != 0 || (state[ 0 ] & 0x20) != 0 || (state[ 0 ] & 0x40000) != 0 )
			{
				if( state[ 24 ] == 0 )
				{
					if( state[ 53 ] == 6 )
					{
						if( state[ 42 ] == 0 )
						{
							// First church option fills stats[6] to the level cap and clears
							// stats[13].
							stats[ 6 ] = maxHitPoints[ stats[ 5 ] - 1 ];
							stats[ 13 ] = 0;
							showText(messages[ 106 ], 0);
							state[ 53 ] = 5;
						}
						else if( state[ 42 ] == 1 )
						{
							// Second church option saves: step 2 waits, then 17, 18 (saveGame) and
							// 19; return skips the step 15 set below.
							state[ 54 ] = 0;
							state[ 70 ] = 0;
							state[ STATE_TOWN_STEP ] = 2;
							updateMessage();
							return;
						}
					}
					else if( state[ 53 ] == 12 )
					{
						// stats[1] holds the money
						if( stats[ 1 ] >= itemData[ menuItems[ state[ 14 ] ] ][1] )
						{
							// addBagItem gives the bag slot or -1 when the bag has no room; money
							// is taken only after the item was added.
							int addToBagReturn = addBagItem(menuItems[ state[ 14 ] ]);
							if( addToBagReturn != -1 )
							{
								stats[ 1 ] -= itemData[ menuItems[ state[ 14 ] ] ][1];
								// Items of types 0..2 lead to an equip question (state[53] = 14);
								// type 3 items do not.
								if( itemData[ bagItems[ addToBagReturn ] ][0] != 3 )
								{
									showText(messages[ 127 ], 0);
									state[ 53 ] = 14;
								}
								else
								{
									showText(messages[ 110 ], 0);
									state[ 53 ] = 8;
								}
							}
							else
							{
								showText(messages[ 109 ], 0);
								state[ 53 ] = 8;
							}
						}
						else
						{
							showText(messages[ 108 ], 0);
							state[ 53 ] = 8;
						}
					}
					else if( state[ 53 ] == 13 )
					{
						removeBagItem(state[ 14 ]);
						stats[ 1 ] += itemData[ menuItems[ state[ 14 ] ] ][2];
						// Money is clamped to 99999.
						if( stats[ 1 ] > 99999 )
							stats[ 1 ] = 99999;
						showText(messages[ 110 ], 0);
						buildMenu(4);
						state[ 53 ] = 8;
					}
					else if( state[ 53 ] == 14 )
					{
						// equip the item just bought
						if( itemData[ bagItems[ slotIndex[ state[60] - 1 ] ] ][0] == 0 )
							stats[ 10 ] = slotIndex[ state[60] - 1 ];
						else if( itemData[ bagItems[ slotIndex[ state[60] - 1 ] ] ][0] == 1 )
							stats[ 11 ] = slotIndex[ state[60] - 1 ];
						else if( itemData[ bagItems[ slotIndex[ state[60] - 1 ] ] ][0] == 2 )
							stats[ 12 ] = slotIndex[ state[60] - 1 ];
						showText(messages[ 110 ], 0);
						state[ 53 ] = 8;
					}
					else if( state[ 53 ] == 20 )
					{
						// Quit confirmed: after the 10-tick wait, step 2 sets state[47] = 2 and
						// plays track 0.
						showText("", 0);
						state[ 54 ] = 0;
						state[ 70 ] = 2;
						state[ STATE_TOWN_STEP ] = 2;
						updateMessage();
						return;
					}
					state[ STATE_TOWN_STEP ] = 15;
					updateMessage();
				}
				else if( state[ 24 ] == 1 )
				{
					if( state[ 53 ] == 6 )
					{
						showText(messages[ 112 ], 0);
						state[ 53 ] = 5;
						state[ STATE_TOWN_STEP ] = 15;
						updateMessage();
					}
					else if( state[ 53 ] == 12 )
					{
						showText(messages[ 118 ], 0);
						state[ 53 ] = 8;
						state[ STATE_TOWN_STEP ] = 15;
						updateMessage();
					}
					else if( state[ 53 ] == 13 )
					{
						showText(messages[ 120 ], 0);
						state[ 53 ] = 8;
						state[ STATE_TOWN_STEP ] = 15;
						updateMessage();
					}
					else if( state[ 53 ] == 14 )
					{
						showText(messages[ 110 ], 0);
						state[ 53 ] = 8;
						state[ STATE_TOWN_STEP ] = 15;
						updateMessage();
					}
					else if( state[ 53 ] == 20 )
					{
						showText(townMenuItems[5], 0);
						state[ STATE_TOWN_STEP ] = 20;
						updateMessage();
					}
				}
			}
			break;
		case 17:
			state[ STATE_TOWN_STEP ] = 18;
			updateMessage();
			break;
		case 18:
			saveInfo();
			saveGame();
			state[ STATE_TOWN_STEP ] = 19;
			updateMessage();
			break;
		case 19:
			if( (state[ 0 ] & 0x10000) != 0 || (state[ 0 ] & 0x20) != 0 || (state[ 0 ] & 0x40000) != 0 )
			{
				// state[53] = 5 makes step 15 reopen the church menu after the save message.
				showText(messages[ 116 ], 0);
				state[ 53 ] = 5;
				state[ 41 ] = 0;
				state[ STATE_TOWN_STEP ] = 15;
			}
			break;
		case 20:
			if( (state[ 0 ] & 0x1000) != 0 || (state[ 0 ] & 4) != 0 )
			{
				state[ 40 ] = ( state[ 40 ] + 1 ) % 2;
			}
			else if( (state[ 0 ] & 0x8000) != 0 || (state[ 0 ] & 0x100) != 0 )
			{
				state[ 40 ] = ( state[ 40 ] + 1 ) % 2;
			}
			else if( (state[ 0 ] & 0x10000) != 0 || (state[ 0 ] & 0x20) != 0 || (state[ 0 ] & 0x40000) != 0 )
			{
				if( state[ 40 ] == 0 )
				{
					showText(messages[ 142 ], 0);
					state[ 53 ] = 20;
					state[ STATE_TOWN_STEP ] = 15;
					updateMessage();
				}
				else
				{
					showText("", 0);
					state[ STATE_TOWN_STEP ] = 3;
					backgroundIndex = 0;
					updateMessage();
				}
			}
			else if( (state[ 0 ] & 0x20000) != 0 )
			{
				showText("", 0);
				state[ STATE_TOWN_STEP ] = 3;
				backgroundIndex = 0;
				updateMessage();
			}
			break;
		case 21:
			// state[49] was set to 3 by step 2.
			loadFloor(state[ 49 ]);
			state[ STATE_TOWN_STEP ] = 22;
			updateMessage();
			break;
		case 22:
			showText("", 0);
			playTrack(1);
			state[ 54 ] = 0;
			state[ 48 ] = 0;
			// state[47] = 10 hands control away from the town dialog.
			state[ 47 ] = 10;
			updateMessage();
			break;
		}

		// Every step except the status screen (11) advances the text each tick.
		if( state[ STATE_TOWN_STEP ] != 11 )
			advanceText();
	}



  private void updateDungeon() {
    int moved = 0;
    int entered = 0;
    int ended = 0;
    System.out.println(" var [ 48 ]" + state[48]);
    if (state[48] != 11 && state[48] != 12 && state[48] != 13 && state[48] != 50
        && state[48] != 9 && state[48] != 15 && state[48] != 19
        && state[48] != 21 && state[48] != 22
        && !(state[48] == 8 && state[50] == 7)
        && (state[0] & 131072) != 0) {
    }
    // Key-repeat delay: held keys in state[1] act only when this is 0, and each repeat resets it
    // to 6 updates.
    state[59]--;
    if (state[59] < 0) {
      state[59] = 0;
    }
    if (state[48] == 0) {
      state[54]++;
      // State 0 waits 10 updates before entering play state 2.
      if (state[54] == 10) {
        if (state[32] == 19) {
          showText(messages[71], 0);
        } else {
          showText("", 0);
        }
        ended = 1;
        state[3] = 0;
        state[48] = 2;
        updateMessage();
      }
    } else if (state[48] == 1) {
      state[54]++;
      if (state[54] == 10) {
        if (state[32] == 3) {
          playTrack(0);
          showText("", 0);
          state[STATE_TOWN_STEP] = 0;
          state[47] = 9;
          backgroundIndex = 0;
          updateMessage();
        } else if (state[32] == 4) {
          // Floor index state[49] stays within 0..7, matching the eight entries of floorNames and
          // floorLevels.
          if (state[49] != 7) {
            showText("", 0);
            state[49]++;
          }
          state[48] = 21;
          updateMessage();
        } else if (state[32] == 5) {
          if (state[49] != 0) {
            showText("", 0);
            state[49]--;
          }
          state[48] = 21;
          updateMessage();
        } else if (state[32] == 2) {
          showText("", 0);
          state[54] = 0;
          state[58] = 1;
          state[47] = 11;
          updateMessage();
          // Dropping these references lets the images be reclaimed. tileImages 2, 3 and 11 to 18
          // stay loaded.
          tileImages[0] = null;
          tileImages[1] = null;
          tileImages[4] = null;
          tileImages[5] = null;
          tileImages[6] = null;
          tileImages[7] = null;
          tileImages[8] = null;
          tileImages[9] = null;
          tileImages[10] = null;
          tileImages[19] = null;
          tileImages[20] = null;
          tileImages[21] = null;
          tileImages[22] = null;
          tileImages[23] = null;
          tileImages[24] = null;
          tileImages[25] = null;
          tileImages[26] = null;
          tileImages[27] = null;
          tileImages[28] = null;
          tileImages[29] = null;
          tileImages[30] = null;
          for (int i = 0; i < 7; i++) {
            figures[i] = null;
          }
          for (int i = 0; i <= 3; i++) {
            buttonImages[i] = null;
          }
        } else if (state[32] == 1) {
          if (state[71] == 1) {
            state[44] = 0;
          } else {
            state[44] = 1;
          }
          playTrack(0);
          state[47] = 2;
          updateMessage();
          // Same release as for case 2: tileImages 2, 3 and 11 to 18 stay loaded.
          tileImages[0] = null;
          tileImages[1] = null;
          tileImages[4] = null;
          tileImages[5] = null;
          tileImages[6] = null;
          tileImages[7] = null;
          tileImages[8] = null;
          tileImages[9] = null;
          tileImages[10] = null;
          tileImages[19] = null;
          tileImages[20] = null;
          tileImages[21] = null;
          tileImages[22] = null;
          tileImages[23] = null;
          tileImages[24] = null;
          tileImages[25] = null;
          tileImages[26] = null;
          tileImages[27] = null;
          tileImages[28] = null;
          tileImages[29] = null;
          tileImages[30] = null;
          for (int i = 0; i < 7; i++) {
            figures[i] = null;
          }
          for (int i = 0; i <= 3; i++) {
            buttonImages[i] = null;
          }
        } else if (state[32] == 19) {
          showText("", 0);
          // Start position 962 is row 30, column 2, facing index 0.
          stats[8] = 962;
          stats[9] = 0;
          state[49] = 3;
          state[48] = 21;
          updateMessage();
        } else if (state[32] == 20) {
          state[4] = 0;
          state[47] = 22;
          updateMessage();
        } else if (state[32] == 21) {
          state[4] = 0;
          state[47] = 23;
          updateMessage();
        } else {
          state[48] = 2;
          updateMessage();
        }
      }
    } else if (state[48] == 2) {
      if ((state[0] & 65536) != 0 || (state[0] & 32) != 0
          || (state[0] & 262144) != 0) {
        // The tile ahead is the position plus the forward offset for the current facing. Type 4
        // always lets the player through. Type 5 does so only when the item number in column 3 of
        // its record is owned; a record number of -1 behaves like type 4.
        int tile = stats[8] + directionOffsets[stats[9]][0];
        if (mapData[tile] == 4) {
          showText(messages[35], 0);
          state[48] = 3;
        } else if (mapData[tile] == 5) {
          int row = findRow(tile);
          if (row == -1) {
            showText(messages[35], 0);
            state[48] = 3;
          } else {
            int itemFlag = Integer.parseInt(records[row][3]);
            if (itemFlag == -1) {
              showText(messages[35], 0);
              state[48] = 3;
            } else {
              if (eventFlags[itemFlag] == 1) {
                showText(messages[37], 0);
                state[48] = 3;
              } else {
                showText(messages[36], 0);
                state[48] = 4;
              }

            }
          }
        } else {
          showText("", 0);
          state[36] = 0;
          state[48] = 11;
        }
        updateMessage();
      } else if ((state[0] & 131072) != 0) {
        // Position is a flat index into the 32-wide map, so 962 gives column 2, row 30.
        state[38] = stats[8] % 32;
        state[39] = stats[8] / 32;
        state[48] = 9;
        updateMessage();
      } else if ((state[0] & 4096) != 0 || (state[0] & 4) != 0
          || (((state[1] & 4096) != 0 || (state[1] & 4) != 0) && state[59] == 0)) {
        state[59] = 6;
        int tile = stats[8] + directionOffsets[stats[9]][0];
        // Types 0, 4 and 5 block walking; doors are crossed only with the confirm keys, through
        // state 3.
        if (mapData[tile] == 0 || mapData[tile] == 4 || mapData[tile] == 5) {
          showText(messages[38], 0);
        } else {
          showText("", 0);
          stats[8] = tile;
          revealArea();
          state[37] = (state[37] + 1) % 2;
          moved = 1;
          entered = 1;
        }
      } else if ((state[0] & 8192) != 0 || (state[0] & 16) != 0) {
        showText("", 0);
        // Facing indices run clockwise (offsets -32, +1, +32, -1), so +3 turns left, +1 turns
        // right and +2 turns about.
        stats[9] = (stats[9] + 3) % 4;
        state[37] = (state[37] + 1) % 2;
        state[35] = (state[35] + 1) % 2;
        moved = 1;
      } else if ((state[0] & 16384) != 0 || (state[0] & 64) != 0) {
        showText("", 0);
        stats[9] = (stats[9] + 1) % 4;
        state[37] = (state[37] + 1) % 2;
        state[35] = (state[35] + 1) % 2;
        moved = 1;
      } else if ((state[0] & 32768) != 0 || (state[0] & 256) != 0) {
        showText("", 0);
        stats[9] = (stats[9] + 2) % 4;
        state[37] = (state[37] + 1) % 2;
        state[35] = (state[35] + 1) % 2;
        moved = 1;
      }
    } else if (state[48] == 3) {
      if (state[18] == 1) {
        // Two forward steps carry the player across the door tile onto the tile beyond it,
        // revealing the area after each step.
        stats[8] = stats[8] + directionOffsets[stats[9]][0];
        revealArea();
        stats[8] = stats[8] + directionOffsets[stats[9]][0];
        revealArea();
        state[37] = (state[37] + 1) % 2;
        state[35] = (state[35] + 1) % 2;
        moved = 1;
        entered = 1;
        state[48] = 2;
        updateMessage();
      }
    } else if (state[48] == 4) {
      if (state[18] == 1) {
        state[48] = 2;
        updateMessage();
      }
    } else if (state[48] == 6) {
      if (state[18] == 1) {
        state[24] = 0;
        state[48] = 16;
        updateMessage();
      }
    } else if (state[48] == 50) {
      if ((state[0] & 65536) != 0 || (state[0] & 32) != 0
          || (state[0] & 131072) != 0) {
        showText("", 0);
        state[48] = 11;
        updateMessage();
      } else if ((state[0] & 4096) != 0 || (state[0] & 4) != 0) {
        if (scrollOffset > 0) {
          scrollOffset--;
        }
      } else if ((state[0] & 32768) != 0 || (state[0] & 256) != 0) {
        if (textLines != null && textLines.length > maxRows) {
          scrollOffset++;
        }
      }
    } else if (state[48] == 7) {
      if (state[18] == 1) {
        state[24] = 1;
        state[48] = 17;
        updateMessage();
      }
    } else if (state[48] == 8) {
      updateBattle();
    } else if (state[48] == 9) {
      if ((state[0] & 4096) != 0 || (state[0] & 4) != 0
          || (((state[1] & 4096) != 0 || (state[1] & 4) != 0) && state[59] == 0)) {
        state[39]--;
        // The map cursor is held to 1..30, so the border row and column are never selected.
        if (state[39] < 1) {
          state[39] = 1;
        }
        state[59] = 6;
      } else if ((state[0] & 32768) != 0 || (state[0] & 256) != 0
          || (((state[1] & 32768) != 0 || (state[1] & 256) != 0) && state[59] == 0)) {
        state[39]++;
        if (state[39] > 30) {
          state[39] = 30;
        }
        state[59] = 6;
      } else if ((state[0] & 8192) != 0 || (state[0] & 16) != 0
          || (((state[1] & 8192) != 0 || (state[1] & 16) != 0) && state[59] == 0)) {
        state[38]--;
        if (state[38] < 1) {
          state[38] = 1;
        }
        state[59] = 6;
      } else if ((state[0] & 16384) != 0 || (state[0] & 64) != 0
          || (((state[1] & 16384) != 0 || (state[1] & 64) != 0) && state[59] == 0)) {
        state[38]++;
        if (state[38] > 30) {
          state[38] = 30;
        }
        state[59] = 6;
      } else if ((state[0] & 131072) != 0) {
        state[48] = 2;
        updateMessage();
      }
    } else if (state[48] == 10) {
      updateEvent();
    } else if (state[48] == 11) {
      if ((state[0] & 4096) != 0 || (state[0] & 4) != 0) {
        // Adding 6 before subtracting keeps the index non-negative, because Java's % keeps the
        // sign of the dividend: 0 wraps to 5.
        state[36] = ((state[36] + 6) - 1) % 6;
      } else if ((state[0] & 32768) != 0 || (state[0] & 256) != 0) {
        state[36] = (state[36] + 1) % 6;
      } else if ((state[0] & 65536) != 0 || (state[0] & 32) != 0
          || (state[0] & 262144) != 0) {
        if (state[36] == 0) {
          state[48] = 50;
          updateMessage();
        } else if (state[36] == 1) {
          int tileEvent = classifyTile();
          if (tileEvent == 3 || tileEvent == 4 || tileEvent == 5 || tileEvent == 7
              || tileEvent == 9 || tileEvent == 11 || tileEvent == 14) {
            state[32] = tileEvent;
          } else {
            state[32] = 8;
          }
          state[51] = 0;
          state[48] = 10;
          updateMessage();
        } else if (state[36] == 2) {
          showText(gameMenuItems[2], 0);
          state[14] = 0;
          buildMenu(4);
          state[48] = 12;
          updateMessage();
        } else if (state[36] == 3) {
          if (stats[5] != 21) {
            // Shows levelThresholds[level - 1] minus stats[0]: at level 3 with stats[0] = 80 that
            // is 100 - 80 = 20. Level 21 is the last, so 0 is shown instead.
            showText(messages[143]
                + (levelThresholds[stats[5] - 1] - stats[0]) + messages[144], 0);
          } else {
            showText(messages[143] + 0 + messages[144], 0);
          }
          state[48] = 13;
          updateMessage();
        } else if (state[36] == 4) {
          showText(gameMenuItems[4], 0);
          state[34] = 0;
          state[48] = 15;
          updateMessage();
        } else if (state[36] == 5) {
          showText("", 0);
          state[48] = 2;
          updateMessage();
        }
      } else if ((state[0] & 131072) != 0) {
        showText("", 0);
        state[48] = 2;
        updateMessage();
      }
    } else if (state[48] == 12) {
      if (moveSelection() == 1) {
        if (menuItems[state[14]] == -2) {
          showText("", 0);
          state[48] = 11;
          updateMessage();
        } else if (itemData[menuItems[state[14]]][0] == 0) {
          // Choosing an item already in its slot unequips it (-1). Types 0, 1 and 2 use stats[10],
          // stats[11] and stats[12].
          if (stats[10] == slotIndex[state[14]]) {
            stats[10] = -1;
          } else {
            stats[10] = slotIndex[state[14]];
          }
        } else if (itemData[menuItems[state[14]]][0] == 1) {
          if (stats[11] == slotIndex[state[14]]) {
            stats[11] = -1;
          } else {
            stats[11] = slotIndex[state[14]];
          }
        } else if (itemData[menuItems[state[14]]][0] == 2) {
          if (stats[12] == slotIndex[state[14]]) {
            stats[12] = -1;
          } else {
            stats[12] = slotIndex[state[14]];
          }
        } else if (itemData[menuItems[state[14]]][0] == 3) {
          showText(playerName + messages[6] + itemNames[menuItems[state[14]]]
              + messages[130], 1);
          state[48] = 5;
          updateMessage();
        }
      } else if ((state[0] & 131072) != 0) {
        showText("", 0);
        state[48] = 11;
        updateMessage();
      }
    } else if (state[48] == 5) {
      if (state[18] == 1) {
        if (menuItems[state[14]] == 24) {
          removeBagItem(state[14]);
          // Restores 20% of the level's cap plus nextRandom(cap / 10 + 1), then clamps to the cap.
          // At level 3 the cap is 50, giving 10 + nextRandom(6).
          int healAmount = ((maxHitPoints[stats[5] - 1] * 2) / 10)
              + nextRandom((maxHitPoints[stats[5] - 1] / 10) + 1);
          stats[6] = stats[6] + healAmount;
          if (stats[6] > maxHitPoints[stats[5] - 1]) {
            stats[6] = maxHitPoints[stats[5] - 1];
          }
          showText(playerName + messages[131], 1);
          state[48] = 4;
          updateMessage();
        } else if (menuItems[state[14]] == 25) {
          if (stats[13] == 1) {
            removeBagItem(state[14]);
            stats[13] = 0;
            showText(playerName + messages[132], 1);
            state[48] = 4;
            updateMessage();
          } else {
            showText(messages[133], 1);
            state[48] = 4;
            updateMessage();
          }
        } else if (menuItems[state[14]] == 30) {
          showText(messages[72], 0);
          state[32] = 3;
          state[61] = 11;
          state[51] = 1;
          state[48] = 10;
          updateMessage();
        } else {
          showText(messages[133], 1);
          state[48] = 4;
          updateMessage();
        }
      }
    } else if (state[48] == 13) {
      if ((state[0] & 65536) != 0 || (state[0] & 32) != 0
          || (state[0] & 131072) != 0) {
        showText("", 0);
        state[48] = 11;
        updateMessage();
      }
    } else if (state[48] == 14) {
      if (state[18] == 1) {
        state[32] = 0;
        if (state[33] != 0) {
          state[32] = classifyTile();
        }
        if (state[32] != 0) {
          state[51] = 0;
          state[48] = 10;
          updateMessage();
        } else {
          state[48] = 2;
          updateMessage();
        }
      }
    } else if (state[48] == 15) {
      if ((state[0] & 4096) != 0 || (state[0] & 4) != 0) {
        state[34] = ((state[34] + 3) - 1) % 3;
      } else if ((state[0] & 32768) != 0 || (state[0] & 256) != 0) {
        state[34] = (state[34] + 1) % 3;
      } else if ((state[0] & 65536) != 0 || (state[0] & 32) != 0
          || (state[0] & 262144) != 0) {
        if (state[34] == 0) {
          showText(messages[115], 0);
          state[48] = 6;
        } else if (state[34] == 1) {
          showText(messages[142], 0);
          state[48] = 7;
        } else {
          showText("", 0);
          state[48] = 11;
        }
        updateMessage();
      } else if ((state[0] & 131072) != 0) {
        showText("", 0);
        state[48] = 11;
        updateMessage();
      }
    } else if (state[48] == 50) {
      if ((state[0] & 65536) != 0 || (state[0] & 32) != 0
          || (state[0] & 131072) != 0) {
        showText("", 0);
        state[48] = 11;
        updateMessage();
      } else if ((state[0] & 4096) != 0 || (state[0] & 4) != 0) {
        if (scrollOffset > 0) {
          scrollOffset--;
        }
      } else if ((state[0] & 32768) != 0 || (state[0] & 256) != 0) {
        if (textLines != null && textLines.length > maxRows) {
          scrollOffset++;
        }
      }
    } else if (state[48] == 16) {
      if ((state[0] & 4096) != 0 || (state[0] & 4) != 0) {
        state[24] = (state[24] + 1) % 2;
      } else if ((state[0] & 32768) != 0 || (state[0] & 256) != 0) {
        state[24] = (state[24] + 1) % 2;
      } else if ((state[0] & 65536) != 0 || (state[0] & 32) != 0
          || (state[0] & 262144) != 0) {
        if (state[24] == 0) {
          showText("", 0);
          state[48] = 18;
        } else {
          showText(gameMenuItems[4], 0);
          state[48] = 15;
        }
        updateMessage();
      }
    } else if (state[48] == 17) {
      if ((state[0] & 4096) != 0 || (state[0] & 4) != 0) {
        state[24] = (state[24] + 1) % 2;
      } else if ((state[0] & 32768) != 0 || (state[0] & 256) != 0) {
        state[24] = (state[24] + 1) % 2;
      } else if ((state[0] & 65536) != 0 || (state[0] & 32) != 0
          || (state[0] & 262144) != 0) {
        if (state[24] == 0) {
          showText("", 0);
          state[54] = 0;
          state[32] = 1;
          state[48] = 1;
        } else {
          showText(gameMenuItems[4], 0);
          state[48] = 15;
        }
        updateMessage();
      }
    } else if (state[48] == 18) {
      // Delays the save in state 19 by one update.
      state[48] = 19;
      updateMessage();
    } else if (state[48] == 19) {
      saveInfo();
      saveGame();
      state[48] = 20;
      updateMessage();
    } else if (state[48] == 20) {
      if ((state[0] & 65536) != 0 || (state[0] & 32) != 0
          || (state[0] & 262144) != 0) {
        showText(gameMenuItems[4], 0);
        state[48] = 15;
        updateMessage();
      }
    } else if (state[48] == 21) {
      // loadFloor runs in its own state; state 22 then resets the counter that state 0 counts to
      // 10.
      loadFloor(state[49]);
      state[48] = 22;
      updateMessage();
    } else if (state[48] == 22) {
      state[54] = 0;
      state[48] = 0;
      updateMessage();
    }
    if (moved != 0 || ended != 0) {
      // While stats[13] is 1, every fifth move costs one point of stats[6]. Reaching exactly 0
      // switches to state 10 and returns, skipping the checks below. Item 25 clears the flag.
      if (stats[13] == 1) {
        state[69]++;
        if (state[69] == 5) {
          state[69] = 0;
          stats[6]--;
          if (stats[6] == 0) {
            showText(playerName + messages[61], 1);
            state[51] = 4;
            state[48] = 10;
            updateMessage();
            return;
          }
        }
      } else {
        state[69] = 0;
      }
      // With item 29 held, the tile ahead is checked. Types 6 to 8 trigger unless column 4 of
      // their record names an owned item, and any type from 9 up triggers.
      if (hasBagItem(29) == 1) {
        int tile = stats[8] + directionOffsets[stats[9]][0];
        int trigger = 0;
        if (mapData[tile] == 6 || mapData[tile] == 7 || mapData[tile] == 8) {
          trigger = 1;
          int row = findRow(tile);
          if (row != -1) {
            String text = records[row][4];
            if (!text.equals("")) {
              int itemFlag = Integer.parseInt(text);
              if (itemFlag != -1) {
                if (eventFlags[itemFlag] == 1) {
                  trigger = 0;
                }
              }
            }
          }
        } else if (mapData[tile] >= 9) {
          trigger = 1;
        }
        if (trigger == 1) {
          showText(messages[73], 0);
          state[48] = 14;
          updateMessage();
          if (moved != 0) {
            // state[33] records whether this update stepped onto a new tile, so state 14
            // classifies the tile only after a real step.
            state[33] = entered;
          } else {
            state[33] = 0;
          }
        }
      }
      // Reached only when the check above did not switch to state 14, and a tile event starts only
      // after a real step.
      if (state[48] == 2) {
        state[32] = 0;
        if (entered != 0) {
          state[32] = classifyTile();
        }
        if (state[32] != 0) {
          state[51] = 0;
          state[48] = 10;
          updateMessage();
        }
      }
    }
    if (state[48] == 2) {
      // Encounter countdown: 0 means unset and reseeds it to 150 plus nextRandom(150). It runs
      // down only while the floor's entry in floorLevels is above stats[5], so at or above that
      // level no encounter starts.
      if (state[3] == 0) {
        state[3] = 150 + nextRandom(150);
      } else {
        if (floorLevels[state[49]] > stats[5]) {
          state[3]--;
          if (state[3] == 0) {
            state[25] = -1;
            state[62] = 0;
            showText("", 0);
            state[22] = 0;
            state[23] = 0;
            state[4] = 0;
            // Picks a monster from the floor's range, starting at state[55] with width state[56].
            // It copies six stats, and slot 6 starts equal to slot 0.
            state[27] = state[55] + nextRandom(state[56]);
            state[29] = 0;
            currentMonster = monsterNames[state[27]];
            for (int i = 0; i < 6; i++) {
              currentStats[i] = monsterStats[state[27]][i];
            }
            currentStats[6] = currentStats[0];
            state[48] = 8;
            state[50] = 0;
            updateMessage();
          }
        }
      }
    }
    // The status text of state 13 is left as is; advanceText runs in every other state.
    if (state[48] != 13) {
      advanceText();
    }
  }



    /**
     * Runs one battle step per call. Most steps change state[50] and then call updateMessage.
     */
    private void updateBattle() {
		int randomRoll;
        switch (state[50]) {
        case 0: // battle start: reset flags and collect the enemy's abilities
            state[4]++;

            if (state[4] == 4) {
                state[4] = 0;
                state[50] = 1;

                // Per-battle flags: 63 marks the enemy's first turn, 64 and 65 are player
                // statuses, 66 and 67 are enemy statuses, and 68 is the stack count used in both
                // damage formulas. Resetting them here keeps one battle's statuses out of the
                // next.
                state[63] = 1;
                state[64] = 0;
                state[65] = 0;
                state[66] = 0;
                state[67] = 0;
                state[68] = 0;

                if (state[27] != 48 && state[27] == 49) {
                }

                state[13] = 0;
                // Copies the indices of the set bits among the low 16 bits of currentStats[5] into
                // enemyAbilities[0..state[13]), so its 16 slots always suffice. Bits that are
                // also tested as flags elsewhere (0x40, 0x80, 0x100, 0x200, 0x400, 0x2000) get
                // listed here too.
                for (int bit = 0; bit < 16; bit++) {
                    if ((currentStats[5] & (1 << bit)) != 0) {
                        enemyAbilities[state[13]] = bit;
                        state[13]++;
                    }
                }

                // For state[27] 47 the enemy gets the player's current stats[6] as both its
                // current and its maximum HP.
                if (state[27] == 47) {
                    currentStats[6] = stats[6];
                    currentStats[0] = stats[6];
                }

                updateMessage();
            }
            break;
        case 1:
            state[4]++;

            if (state[4] == 4) {
                showText(currentMonster + messages[74], 0);
                state[50] = 2;

                updateMessage();
            }
            break;
        case 2: // wait for key
            if (state[18] == 1) {
                state[29] = 0;
                state[50] = 3;

                updateMessage();
            }
            break;
        case 3: // command select (cyclic)
            state[67] = 0;

            if ((state[0] & 0x10000) != 0
                    || (state[0] & 0x20) != 0
                    || (state[0] & 0x40000) != 0) {
                if (state[29] == 0) {
                    // A plain attack uses no item, so case 13 does not repeat an item's damage.
                    state[11] = 0;
                    // 20% of attacks are critical (state[73]), and message 104 announces it.
                    randomRoll = nextRandom(100);
                    if (randomRoll < 20) {
                        state[73] = 1;

                        showText(playerName + messages[75] + "\n" + messages[104], 0);
                        state[50] = 4;
                    } else {
                        state[73] = 0;

                        showText(playerName + messages[75], 0);
                        state[50] = 4;
                    }


                    updateMessage();
                } else if (state[29] == 1) {
                    state[14] = 0;
                    buildMenu(4);
                    state[50] = 7;

                    updateMessage();
                } else if (state[29] == 2) {
                    state[50] = 16;

                    updateMessage();
                }
            } else if (((state[0] & 0x2000) != 0
                        || (state[0] & 0x10) != 0)
                       || ((state[0] & 0x4000) != 0
                           || (state[0] & 0x40) != 0)) {
                // While iconsTurning is set, a held key does not cycle again. This code only ever
                // sets it; paintBattleCommands clears it.
                if (iconsTurning) {
                    // ignore until the key is released
                } else {
                    if ((state[0] & 0x2000) != 0
                        || (state[0] & 0x10) != 0) {
                        state[29] = (state[29] + 1) % 3;

                        iconsTurning = true;
                        frameCounter = 0;
                    } else {
                        // Adding 2 modulo 3 steps back one command, e.g. 0 to 2. Commands in
                        // state[29]: 0 attack, 1 item menu, 2 escape attempt.
                        state[29] = (state[29] + 2) % 3;

                        iconsTurning = true;
                        frameCounter = 0;
						turningBack = true;
                    }
                }
            }
            break;
        case 4: // wait for key
            if (state[18] == 1) {
                state[4] = 0;
                state[50] = 12;

                updateMessage();
            }
            break;
        case 5:
            showText(messages[76], 1);
            state[50] = 11;

            updateMessage();
            break;
        case 6:
            state[4] = 0;
            state[50] = 13;

            updateMessage();
            break;
        case 7: // menu select
            if (moveSelection() == 1) {
                if (menuItems[state[14]] == -2) {
                    state[50] = 3;

                    updateMessage();


                } else {
                    // slotIndex maps a menu row to a position in bagItems. A -2 in menuItems marks
                    // the back row.
                    int selItem = bagItems[slotIndex[state[14]]];

                    showText(playerName + messages[6] + itemNames[selItem] + messages[130], 1);

                    // Items 26-28 go through the key wait and delay of cases 8 and 9. The others
                    // go straight to case 10, which still waits for a key.
                    if (selItem == 24) {
                        state[11] = 4;
                        state[50] = 10;

                        updateMessage();

                    } else if (selItem == 25) {
                        state[11] = 11;
                        state[50] = 10;

                        updateMessage();

                    } else if (selItem == 26) {
                        state[11] = 7;
                        state[50] = 8;

                        updateMessage();

                    } else if (selItem == 27) {
                        state[11] = 6;
                        state[50] = 8;

                        updateMessage();

                    } else if (selItem == 28) {
                        state[11] = 5;
                        state[50] = 8;

                        updateMessage();

                    } else if (selItem == 32) {
                        state[11] = 12;
                        state[50] = 10;

                        updateMessage();

                    } else if (selItem == 33) {
                        state[11] = 13;
                        state[50] = 10;

                        updateMessage();

                    } else {
                        state[11] = 0;
                        state[50] = 10;

                        updateMessage();

                    }

                }


            } else if ((state[0] & 0x20000) != 0) {
                state[50] = 3;

                updateMessage();

            }
            break;
        case 8: // wait for key
            if (state[18] == 1) {
                state[4] = 0;
                state[50] = 9;

                updateMessage();

            }
            break;
        case 9: // delay
            state[4]++;

            if (state[4] == 12) {
                state[50] = 10;

                updateMessage();

            }
            break;
        case 10: // apply selected effect
            if (state[18] == 1) {
                if (state[11] == 4) {
                    // The item is removed by menu row state[14], so this relies on state[14] still
                    // holding the row picked in case 7.
                    removeBagItem(state[14]);

                    // The heal cap maxHitPoints[stats[5]-1] works as the player's maximum for
                    // stats[6], so stats[5] must stay within 1..21. At level 1 the cap is 20, so
                    // the heal is 20*2/10 = 4 plus nextRandom(20/10+1) = nextRandom(3), then
                    // clamped to 20.
                    randomRoll = maxHitPoints[stats[5] - 1] * 2 / 10 + nextRandom(maxHitPoints[stats[5] - 1] / 10 + 1);

                    stats[6] = stats[6] + randomRoll;
                    if (stats[6] > maxHitPoints[stats[5] - 1]) {
                        stats[6] = maxHitPoints[stats[5] - 1];
                    }

                    showText(playerName + messages[131], 1);

                    state[50] = 17;

                    updateMessage();


                } else if (state[11] == 11) {
                    if (stats[13] == 1) {
                        removeBagItem(state[14]);
                        stats[13] = 0;
                        showText(playerName + messages[132], 1);
                        state[50] = 17;
                        updateMessage();

                    } else {

                        showText(messages[133], 1);

                        state[50] = 17;

                        updateMessage();

                    }
                } else if (state[11] == 7) {
					// state[65] is set by enemy action 7 or by a turned-back item 26. It blocks
					// item 26 until case 18 clears it at the enemy's next action.
					if (state[65] == 1) {
                        showText(playerName + messages[85], 1);
                        state[50] = 17;
                        updateMessage();

                    } else {
                        // Items 26-28 cost 3 of stats[6], floored at 0. If that empties it, the
                        // turn goes straight to the death check in case 28.
                        stats[6] -= 3;
                        if (stats[6] < 0) {
                            stats[6] = 0;
                        }

                        if (stats[6] == 0) {
                            state[50] = 28;

                            updateMessage();


                        } else {
                            // 0x400 turns the effect back on the player and 0x200 makes the enemy
                            // immune. Otherwise state[67] blocks enemy actions 5-7 until case 3
                            // clears it on the player's next turn.
                            if ((currentStats[5] & 0x400) != 0) {
                                state[65] = 1;

                                showText(currentMonster + messages[102] + "\n" + playerName + messages[99], 1);
                            } else if ((currentStats[5] & 0x200) != 0) {
                                showText(currentMonster + messages[103], 1);
                            } else {
                                state[67] = 1;

                                showText(currentMonster + messages[99], 1);
                            }

                            state[50] = 17;

                            updateMessage();

                        }
                    }
                } else if (state[11] == 6) {
                    stats[6] -= 3;
                    if (stats[6] < 0) {
                        stats[6] = 0;
                    }

                    if (stats[6] == 0) {
                        state[50] = 28;

                        updateMessage();



                    } else {
                        if ((currentStats[5] & 0x400) != 0) {
                            // enemyHitChance() is the percent chance that the turned-back effect
                            // lands on the player.
                            if (nextRandom(100) < enemyHitChance()) {
                                state[64] = 1;

                                showText(currentMonster + messages[102] + "\n" + playerName + messages[97], 1);
                            } else {
                                showText(currentMonster + messages[102] + "\n" + playerName + messages[98], 1);
                            }
                        } else if ((currentStats[5] & 0x200) != 0) {
                            showText(currentMonster + messages[103], 1);
                        } else {
                            randomRoll = nextRandom(100);

                            // state[66] makes case 15 skip enemy turns until a 50% roll clears it.
                            if (randomRoll < playerHitChance()) {
                                state[66] = 1;

                                showText(currentMonster + messages[97], 1);
                            } else {
                                showText(currentMonster + messages[98], 1);
                            }
                        }

                        state[50] = 17;

                        updateMessage();

                    }
                } else if (state[11] == 5) {
                    stats[6] -= 3;
                    if (stats[6] < 0) {
                        stats[6] = 0;
                    }

                    if (stats[6] == 0) {
                        state[50] = 28;

                        updateMessage();



                    } else {
                        if ((currentStats[5] & 0x400) != 0) {
                            if (nextRandom(100) < enemyHitChance()) {
                                showText(currentMonster + messages[102], 0);
                                state[50] = 25;

                                updateMessage();
                            } else {
                                showText(currentMonster + messages[102] + "\n" + playerName + messages[98], 1);

                                state[50] = 17;

                                updateMessage();

                            }
                        } else if ((currentStats[5] & 0x200) != 0) {
                            showText(currentMonster + messages[103], 1);
                            state[50] = 17;

                            updateMessage();

                        } else {
                            if (nextRandom(100) < playerHitChance()) {
                                state[50] = 6;

                                updateMessage();

                            } else {
                                showText(currentMonster + messages[98], 1);
                                state[50] = 17;

                                updateMessage();

                            }
                        }
                    }
                } else if (state[11] == 12) {
                    // Item 32 works only against state[27] 46. It ends the battle like a win,
                    // marking the map cell and granting the record's item.
                    if (state[27] == 46) {
                        if (state[62] == 1) {
                            mapData[stats[8]] = 1;
                            if (state[25] != -1) {
                                // Column 4 of the record holds an item index, or -1 for none.
                                // Integer.parseInt throws NumberFormatException if the text is not
                                // a number.
                                randomRoll = Integer.parseInt(records[state[25]][4]);

                                if (randomRoll != -1) {
                                    eventFlags[randomRoll] = 1;
                                }
                            }
                        }

                        showText(messages[87], 1);

                        state[50] = 39;

                        updateMessage();

                    } else {

                        showText(messages[133], 1);

                        state[50] = 17;

                        updateMessage();

                    }
                } else if (state[11] == 13) {
                    // Item 33 works only against state[27] 48. It grants items 11 and 12, and the
                    // battle then continues through cases 35 and 34.
                    if (state[27] == 48) {
                        showText(messages[88], 1);

                        eventFlags[11] = 1;
                        eventFlags[12] = 1;
                        state[50] = 35;

                        updateMessage();
                    } else {
                        showText(messages[133], 1);
                        state[50] = 17;
                        updateMessage();
                    }
                } else {
                    showText(messages[133], 1);

                    state[50] = 17;

                    updateMessage();

                }
            }
            break;
        case 11: // wait for key
            if (state[18] == 1) {
                state[50] = 15;

                updateMessage();

            }
            break;
        case 12: // player attack animation
            // Animation length in ticks, indexed by state[73].
            int[] attackTicks = {8, 16};

            state[4] += 2;

            // The counter steps by 2, so state[4] must start even for == to match; case 4 sets it
            // to 0. A critical (state[73] == 1) runs 16 ticks instead of 8.
            if (state[4] == attackTicks[state[73]]) {
                randomRoll = nextRandom(100);

                if (randomRoll < playerHitChance()) {
                    state[50] = 6;

                    updateMessage();
                } else {
                    state[50] = 5;

                    updateMessage();
                }
            }
            break;
        case 13: // damage to the enemy
            state[4] += 2;

            if (state[4] == 8) {
                randomRoll = 0;

                if (state[11] == 5) {
                    randomRoll = 50 + nextRandom(11);
                } else {
                    // Player hit: slot total, minus twice the stack count state[68], minus enemy
                    // defence currentStats[3], floored at 1 so a hit never does zero. E.g. 12 -
                    // 2*1 - 4 = 6; a critical makes it 36, otherwise it is multiplied by 1 plus
                    // nextRandom(5).
                    randomRoll = attackPower() - 2 * state[68] - currentStats[3];
                    if (randomRoll <= 0) {
                        randomRoll = 1;
                    }

                    if (state[73] == 1) {
                        randomRoll *= 6;
                    } else {
                        randomRoll *= 1 + nextRandom(5);
                    }
                }

                currentStats[0] = currentStats[0] - randomRoll;
                if (currentStats[0] < 0) {
                    currentStats[0] = 0;
                }

                showText(messages[77] + Integer.toString(randomRoll), 1);

                state[4] = 0;
                state[50] = 14;

                updateMessage();

            }
            break;
        case 14: // wait for key
            if (state[18] == 1) {
                state[50] = 15;

                updateMessage();

            }
            break;
        case 15: // enemy's turn
            if (currentStats[0] == 0) {
				if (state[62] == 1) {
                    mapData[stats[8]] = 1;

                    if (state[25] != -1) {
                        randomRoll = Integer.parseInt(records[state[25]][4]);

                        if (randomRoll != -1) {
                            eventFlags[randomRoll] = 1;
                        }
                    }
                }

                state[50] = 30;

                updateMessage();
            } else if (state[66] == 1) {
                // Enemy skip status: when it clears, case 17 loops back here and the enemy then
                // acts. Otherwise the enemy loses this turn and play returns through case 28.
                randomRoll = nextRandom(100);
                if (randomRoll < 50) {
                    state[66] = 0;

                    showText(currentMonster + messages[89], 0);
                    state[50] = 17;

                    updateMessage();
                } else {
                    showText(currentMonster + messages[90], 1);

                    state[50] = 22;

                    updateMessage();
                }
            } else {
                state[50] = 18;

                updateMessage();
            }
            break;
        case 16:
            randomRoll = nextRandom(100);

            // Escape needs a roll of 50 or more and state[25] == -1. Any other case is a failed
            // attempt, and the enemy then acts.
            if (randomRoll >= 50 && state[25] == -1) {
                showText(messages[81], 1);
                state[50] = 32;

                updateMessage();
            } else {
                showText(messages[80], 1);
                state[50] = 17;

                updateMessage();
            }
            break;
        case 17: // wait for key
            if (state[18] == 1) {
                state[50] = 15;

                updateMessage();

            }
            break;
        case 18: // enemy picks its action
            state[65] = 0;

            state[12] = -1;

            // On the enemy's first turn, flags 0x40, 0x80 and 0x100 force an opening action,
            // checked in that order.
            if (state[63] == 1) {
                state[63] = 0;

                if ((currentStats[5] & 0x40) != 0) {
                    state[12] = 2;
                } else if ((currentStats[5] & 0x80) != 0) {
                    state[12] = 3;
                } else if ((currentStats[5] & 0x100) != 0) {
                    state[12] = 5;
                }
            } else if ((currentStats[5] & 0x2000) != 0
                       && currentStats[0] < currentStats[6] / 2) {
                if (nextRandom(100) < 25) {
                    state[12] = 10;
                }
            }

            // This 25% roll overrides any choice made above, including a first-turn opener or a
            // flee, with an ability collected in case 0. Ability indices other than 0-5, 11 and 12
            // leave state[12] as it was.
            if (state[13] != 0 && nextRandom(100) < 25) {
                int abilityIndex = enemyAbilities[nextRandom(state[13])];

                if (abilityIndex == 0) {
                    state[12] = 2;
                } else if (abilityIndex == 1) {
                    state[12] = 3;
                } else if (abilityIndex == 2) {
                    state[12] = 4;
                } else if (abilityIndex == 3) {
                    state[12] = 5;
                } else if (abilityIndex == 4) {
                    state[12] = 6;
                } else if (abilityIndex == 5) {
                    state[12] = 7;
                } else if (abilityIndex == 11) {
                    state[12] = 8;
                } else if (abilityIndex == 12) {
                    state[12] = 9;
                }
            }

            // With no special action chosen, the enemy does a normal attack (1).
            if (state[12] == -1) {
                state[12] = 1;
            }

            if (state[12] == 2) {
                showText(currentMonster + messages[84], 0);
                state[50] = 19;

                updateMessage();

            } else if (state[12] == 3) {
                showText(currentMonster + messages[91], 0);
                state[50] = 19;

                updateMessage();

            } else if (state[12] == 4) {
                showText(currentMonster + messages[6] + itemNames[24] + messages[130], 0);
                state[50] = 19;

                updateMessage();

            } else if (state[12] == 5) {
                showText(currentMonster + messages[6] + itemNames[28] + messages[130], 0);
                state[50] = 19;

                updateMessage();

            } else if (state[12] == 6) {
                showText(currentMonster + messages[6] + itemNames[27] + messages[130], 0);
                state[50] = 19;

                updateMessage();

            } else if (state[12] == 7) {
                showText(currentMonster + messages[6] + itemNames[26] + messages[130], 0);
                state[50] = 19;

                updateMessage();

            } else if (state[12] == 8) {
                showText(currentMonster + messages[92], 0);
                state[50] = 19;

                updateMessage();

            } else if (state[12] == 9) {
                showText(currentMonster + messages[92], 0);
                state[50] = 19;

                updateMessage();


            } else if (state[12] == 10) {
                showText(currentMonster + messages[93], 1);

                state[50] = 31;

                updateMessage();
            } else {
                showText(currentMonster + messages[75], 0);

                state[50] = 19;

                updateMessage();

            }
            break;
        case 19: // wait for key
            if (state[18] == 1) {
                state[4] = 0;
                state[50] = 23;

                updateMessage();
            }
            break;
        case 20:
            showText(messages[82], 0);
            handleInput(5);

            state[50] = 22;

            updateMessage();
            break;
        case 21:
            handleInput(3);
            state[4] = 0;
            state[72] = 1;

            state[50] = 24;

            updateMessage();
            break;
        case 22: // wait for key
            if (state[18] == 1) {
                state[50] = 28;

                updateMessage();
            }
            break;
        case 23: // resolve the enemy's action
            state[4] += 2;

            if (state[4] == 6) {
                if (state[12] == 2) {
                    randomRoll = nextRandom(100);

                    if (randomRoll < 50) {
                        stats[13] = 1;

                        showText(playerName + messages[101], 0);

                        state[50] = 22;

                        updateMessage();
                    } else {
                        showText(playerName + messages[94], 0);
                        handleInput(5);

                        state[50] = 22;

                        updateMessage();


                    }
                } else if (state[12] == 3) {
                    randomRoll = nextRandom(100);

                    if (randomRoll < 33) {
                        // Drain of 5 plus nextRandom(6) from stats[1], cut down to what the player
                        // has, so stats[1] never goes negative.
                        randomRoll = 5 + nextRandom(6);

                        if (stats[1] < randomRoll) {
                            randomRoll = stats[1];
                        }

                        stats[1] = stats[1] - randomRoll;
                        if (stats[1] < 0) {
                            stats[1] = 0;
                        }

                        showText(playerName + messages[6] + Integer.toString(randomRoll)
                                 + messages[95], 0);
                    } else {
                        showText(messages[96], 0);
                        handleInput(5);
                    }

                    state[50] = 22;

                    updateMessage();
                } else if (state[12] == 4) {
                    // The enemy heals 20% of its maximum currentStats[6], capped at that maximum;
                    // e.g. a maximum of 50 gives +10.
                    currentStats[0] += currentStats[6] * 2 / 10;
                    if (currentStats[0] > currentStats[6]) {
                        currentStats[0] = currentStats[6];
                    }

                    showText(currentMonster + messages[131], 0);
                    state[50] = 22;
                    updateMessage();
                } else if (state[12] == 5) {
                    if (state[67] == 1) {
                        showText(currentMonster + messages[85], 0);
                        state[50] = 22;
                        updateMessage();


                    } else {
                        state[50] = 21;

                        updateMessage();

                    }
                } else if (state[12] == 6) {
                    if (state[67] == 1) {
                        showText(currentMonster + messages[85], 0);
                    } else {
                        randomRoll = nextRandom(100);

                        if (randomRoll < 50) {
                            showText(playerName + messages[97], 0);
                            state[64] = 1;
                        } else {
                            showText(playerName + messages[98], 0);
                            handleInput(5);
                        }
                    }

                    state[50] = 22;

                    updateMessage();
                } else if (state[12] == 7) {
                    if (state[67] == 1) {
                        showText(currentMonster + messages[85], 0);
                    } else {
                        randomRoll = nextRandom(100);

                        if (randomRoll < 50) {
                            showText(playerName + messages[99], 0);
                            state[65] = 1;
                        } else {
                            showText(playerName + messages[98], 0);
                            handleInput(5);
                        }
                    }

                    state[50] = 22;

                    updateMessage();
                } else if (state[12] == 8) {
                    randomRoll = nextRandom(100);

                    if (randomRoll < 33) {
                        // A nonzero hasBagItem(31) prevents the weakening. Each success adds
                        // 1 (action 8, 33%) or 2 (action 9, 20%) to state[68].
                        if (hasBagItem(31) == 0) {
                            state[68]++;
                            showText(playerName + messages[100], 0);
                        } else {
                            showText(playerName + messages[105], 0);
                        }
                    } else {
                        showText(messages[133], 0);
                        handleInput(5);
                    }

                    state[50] = 22;

                    updateMessage();

                } else if (state[12] == 9) {
                    randomRoll = nextRandom(100);

                    if (randomRoll < 20) {
                        if (hasBagItem(31) == 0) {
                            state[68] += 2;
                            showText(playerName + messages[100], 0);
                        } else {
                            showText(playerName + messages[105], 0);
                        }
                    } else {
                        showText(messages[133], 0);
                        handleInput(5);
                    }

                    state[50] = 22;

                    updateMessage();

                } else {
                    // A normal attack hits when the roll is under enemyHitChance(). A hit goes
                    // through the shake in case 24; a miss shows message 82.
                    randomRoll = nextRandom(100);
                    if (randomRoll < enemyHitChance()) {
                        state[50] = 21;

                        updateMessage();
                    } else {
                        state[50] = 20;

                        updateMessage();
                    }
                }
            }
            break;
        case 24: // screen shake, then damage to the player
            state[4]++;

            // Each tick the offset becomes -2 minus nextRandom(3). Only when it is already
            // negative can a coin flip make it +2 plus nextRandom(3) instead.
            if (state[22] >= 0 || nextRandom(2) != 0) {
                state[22] = -2 - nextRandom(3);
            } else {
                state[22] = 2 + nextRandom(3);
            }

            if (state[23] >= 0 || nextRandom(2) != 0) {
                state[23] = -2 - nextRandom(3);
            } else {
                state[23] = 2 + nextRandom(3);
            }

            if (state[4] == 7) {
                // Offsets are zeroed after 7 ticks so the screen is not left displaced.
                state[4] = 0;
                state[22] = 0;
                state[23] = 0;

				if (state[12] == 5) {
                    randomRoll = 20 + nextRandom(11);

                    stats[6] = stats[6] - randomRoll;
                    if (stats[6] < 0) {
                        stats[6] = 0;
                    }

                    showText(playerName + messages[6] + messages[34] + Integer.toString(randomRoll), 0);
                } else {
                    // Enemy hit: enemy attack currentStats[2] minus the player's slot total, which
                    // state[68] lowers by 2 per stack. E.g. 15 - (10 - 2) = 7, floored at 1, then
                    // multiplied by 2 plus nextRandom(3).
                    randomRoll = currentStats[2] - (defensePower() - 2 * state[68]);
                    if (randomRoll <= 0) {
                        randomRoll = 1;
                    }

                    randomRoll *= 2 + nextRandom(3);

                    stats[6] = stats[6] - randomRoll;
                    if (stats[6] < 0) {
                        stats[6] = 0;
                    }

                    showText(playerName + messages[6] + messages[34] + Integer.toString(randomRoll), 0);
                }

                state[50] = 27;

                updateMessage();
            }
            break;
        case 25: // wait for key
            if (state[18] == 1) {
                state[4] = 0;
                state[50] = 26;

                updateMessage();
            }
            break;
        case 26: // screen shake, then fixed damage to the player
            state[4]++;

            if (state[22] >= 0 || nextRandom(2) != 0) {
                state[22] = -2 - nextRandom(3);
            } else {
                state[22] = 2 + nextRandom(3);
            }

            if (state[23] >= 0 || nextRandom(2) != 0) {
                state[23] = -2 - nextRandom(3);
            } else {
                state[23] = 2 + nextRandom(3);
            }

            if (state[4] == 7) {
                state[4] = 0;
                state[22] = 0;
                state[23] = 0;

                randomRoll = 50 + nextRandom(11);

                stats[6] = stats[6] - randomRoll;
                if (stats[6] < 0) {
                    stats[6] = 0;
                }

                showText(playerName + messages[6] + messages[34] + Integer.toString(randomRoll), 0);
                state[50] = 17;

                updateMessage();
            }
            break;
        case 27: // wait for key
            if (state[18] == 1) {
                state[50] = 28;

                updateMessage();

            }
            break;
        case 28: // check player death
            if (stats[6] <= 0) {
                showText(playerName + messages[61], 1);

                state[50] = 29;

                updateMessage();
            } else if (state[64] == 1) {
                randomRoll = nextRandom(100);
                if (randomRoll < 50) {
                    state[64] = 0;

                    showText(playerName + messages[89], 0);
                    state[50] = 22;

                    updateMessage();
                } else {
                    showText(playerName + messages[90], 1);

                    state[50] = 17;

                    updateMessage();
                }
            } else {
                state[50] = 3;

                updateMessage();

            }
            break;
        case 29:
            if (state[18] == 1) {
                showText("", 0);
                state[32] = 2;
                state[54] = 0;
                state[48] = 1;

                updateMessage();

            }
            break;
        case 30: // enemy defeated, show reward
            // Enemies 48 and 49 give no score; case 33 then leaves with state[32] 20 or 21.
            if (state[27] == 48 || state[27] == 49) {
                showText(currentMonster + messages[78], 1);
            } else {
                stats[0] = stats[0] + currentStats[1];

                // Score is capped at levelThresholds[19] (65535), so the final 65536 entry is
                // never reached.
                if (stats[0] > levelThresholds[19]) {
                    stats[0] = levelThresholds[19];
                }

                showText(messages[79] + Integer.toString(currentStats[1]), 1);
            }

            onTick();
            handleInput(8);

            state[50] = 33;

            updateMessage();
            break;
        case 31:
        case 32:
            if (state[18] == 1) {
                showText("", 0);
                handleSelect(2);

                state[48] = 2;

                updateMessage();
            }
            break;
        case 33:
            if (state[18] == 1) {
                if (state[27] == 48) {
                    state[32] = 20;
                    state[54] = 0;
                    state[48] = 1;

                    updateMessage();

                } else if (state[27] == 49) {
                    state[32] = 21;
                    state[54] = 0;
                    state[48] = 1;

                    updateMessage();

                } else if (state[27] == 6) {
                    showText(messages[114], 1);
                    state[50] = 34;

                    updateMessage();

                } else {
                    state[50] = 36;

                    updateMessage();

                }
            }
            break;
        case 34: // wait for key
            if (state[18] == 1) {
                state[50] = 36;

                updateMessage();
            }
            break;
        case 35: // wait for key
            if (state[18] == 1) {
                showText(messages[114], 1);
                state[50] = 34;
                updateMessage();


            }
            break;
        case 36: // check level up
            // At most one level-up per check: stats[5] jumps straight to the level for the score,
            // and case 40 grants points for that level alone, so any skipped levels give no
            // points.
            randomRoll = getLevelForScore(stats[0]);

            if (stats[5] < randomRoll) {
                stats[5] = randomRoll;

                showText(playerName + messages[83], 1);

                handleInput(7);
                state[50] = 37;

                updateMessage();

            } else {
                state[50] = 38;

                updateMessage();

            }
            break;
        case 37: // wait for key
            if (state[18] == 1) {
                showText(messages[134], 0);

                state[50] = 40;

                updateMessage();

            }
            break;
        case 38: // maybe give an item
            if (nextRandom(100) < 20) {
                // A zero dropItemRanges entry means no drop for this state[49], so nextRandom is never called
                // with 0 here.
                if (dropItemRanges[state[49]] == 0) {
                    showText("", 0);
                    handleSelect(2);

                    state[48] = 2;

                    updateMessage();
                } else {
                    // E.g. with state[49] 0 the index is 8 plus nextRandom(14).
                    state[26] = dropItemBases[state[49]] + nextRandom(dropItemRanges[state[49]]);

                    showText(itemNames[state[26]] + messages[43], 0);
                    handleSelect(2);

                    state[32] = 8;
                    state[61] = 11;
                    state[51] = 1;
                    state[48] = 10;

                    updateMessage();
                }
            } else {
                showText("", 0);
                handleSelect(2);

                state[48] = 2;

                updateMessage();

            }
            break;
        case 39: // wait for key
            if (state[18] == 1) {
                showText("", 0);
                handleSelect(2);

                state[48] = 2;

                updateMessage();

            }
            break;
        case 40: // wait for key
            if (state[18] == 1) {
                // Points for the new level. state[7..10] hold the amounts put on rows 0-3,
                // state[28] is the cursor, and row 4 is the confirm row. Coming back here from
                // case 41 throws away a partial allocation.
                state[6] = levelUpPoints[stats[5] - 1];

                state[7] = 0;
                state[8] = 0;
                state[9] = 0;
                state[10] = 0;

                state[28] = 0;
                state[50] = 42;

                updateMessage();

            }
            break;
        case 41: // wait for key
            if (state[18] == 1) {
                showText(messages[134], 0);
                state[50] = 40;
                updateMessage();


            }
            break;
        case 42: // level-up stat allocation
            if ((state[0] & 0x1000) != 0
                || (state[0] & 4) != 0) {
                // Adding 4 modulo 5 moves the cursor up one row with wrap-around, e.g. 0 to 4.
                state[28] = (state[28] + 4) % 5;
            } else if ((state[0] & 0x8000) != 0
                       || (state[0] & 0x100) != 0) {
                state[28] = (state[28] + 1) % 5;
            } else if ((state[0] & 0x2000) != 0
                       || (state[0] & 0x10) != 0) {
                if (state[28] == 0) {
                    if (state[7] > 0) {
                        state[7]--;
                        state[6]++;
                    }
                } else if (state[28] == 1) {
                    if (state[8] > 0) {
                        state[8]--;
                        state[6]++;
                    }
                } else if (state[28] == 2) {
                    if (state[9] > 0) {
                        state[9]--;
                        state[6]++;
                    }
                } else if (state[28] == 3) {
                    if (state[10] > 0) {
                        state[10]--;
                        state[6]++;
                    }
                }
            } else if ((state[0] & 0x4000) != 0
                       || (state[0] & 0x40) != 0) {
                if (state[28] == 0) {
                    if (state[6] > 0) {
                        state[7]++;
                        state[6]--;
                    }
                } else if (state[28] == 1) {
                    if (state[6] > 0) {
                        state[8]++;
                        state[6]--;
                    }
                } else if (state[28] == 2) {
                    if (state[6] > 0) {
                        state[9]++;
                        state[6]--;
                    }
                } else if (state[28] == 3) {
                    if (state[6] > 0) {
                        state[10]++;
                        state[6]--;
                    }
                }
            } else if ((state[0] & 0x10000) != 0
                       || (state[0] & 0x20) != 0
                       || (state[0] & 0x40000) != 0) {
                // confirm on the last row
                if (state[28] == 4) {
                    // Stats are written only when every point is spent. Otherwise message 135
                    // appears, and case 41 sends the player back to a fresh allocation.
                    if (state[6] == 0) {
                        stats[2] += state[7];
                        stats[3] += state[8];
                        stats[4] += state[9];
                        stats[7] += state[10];

                        showText("", 0);
                        state[50] = 38;

                        updateMessage();


                    } else {
                        showText(messages[135], 1);

                        state[50] = 41;

                        updateMessage();

                    }
                }
            }
            break;
        default:
            break;
        }
    }



    /**
     * Runs one step of the current event. state[51] is the step within the event and state[32]
     * picks the event kind. Most steps wait for state[18] == 1, which advanceText sets once the
     * shown text is finished.
     */
    private void updateEvent() {
        switch (state[51]) {
            case 0: // '\0'
                if (state[32] == 3) {
                    showText(messages[39], 0);
                    state[61] = 11;
                    state[51] = 1;
                } else if (state[32] == 4) {
                    showText(messages[40], 0);
                    state[61] = 11;
                    state[51] = 1;
                } else if (state[32] == 5 || state[32] == 3) {
                    showText(messages[41], 0);
                    state[61] = 11;
                    state[51] = 1;
                } else if (state[32] == 6) {
                    state[25] = findRow(stats[8]);
                    if (state[25] == -1) {
                        // With no record for this square, the monster is picked at random,
                        // starting from base index state[55].
                        state[27] = state[55] + nextRandom(state[56]);
                    } else {
                        // Record columns: 2 holds the payload (monster, item, destination or
                        // mode), 3 a flag that must already be set, and 4 a flag that marks the
                        // event as done. -1 in a flag column means no flag.
                        int flag = Integer.parseInt(records[state[25]][4]);
                        if (flag != -1 && eventFlags[flag] == 1) {
                            state[48] = 2;
                            updateMessage();
                            return;
                        }
                        state[27] = Integer.parseInt(records[state[25]][2]);
                        if (state[27] == -1) {
                            state[48] = 2;
                            updateMessage();
                            return;
                        }
                    }
                    state[62] = 1;
                    showText("", 0);
                    state[3] = 0;
                    state[22] = 0;
                    state[23] = 0;
                    state[4] = 0;
                    state[29] = 0;
                    currentMonster = monsterNames[state[27]];
                    for (int i = 0; i < 6; i++) {
                        currentStats[i] = monsterStats[state[27]][i];
                    }

                    // Slot 6 starts equal to slot 0, so the first stat keeps its starting value
                    // next to the one that changes.
                    currentStats[6] = currentStats[0];
                    onTick();
                    handleInput(10);
                    state[48] = 8;
                    state[50] = 0;
                    updateMessage();
                } else if (state[32] == 7) {
                    showText(messages[42], 0);
                    state[61] = 11;
                    state[51] = 1;
                } else if (state[32] == 8) {
                    // Only a square whose map byte is 8 can hold an item. Any other square gets
                    // the empty-search message.
                    if (mapData[stats[8]] == 8) {
                        state[25] = findRow(stats[8]);
                        if (state[25] == -1) {
                            showText(messages[44], 1);
                            state[51] = 2;
                        } else {
                            int flag = Integer.parseInt(records[state[25]][4]);
                            if (flag == -1 || eventFlags[flag] != 0) {
                                showText(messages[44], 1);
                                state[51] = 2;
                                return;
                            }
                            state[26] = Integer.parseInt(records[state[25]][2]);
                            if (state[26] == -1) {
                                showText(messages[56], 1);
                                state[51] = 2;
                                // A record whose payload is -1 only shows a message and sets its
                                // flag, so it fires once.
                                eventFlags[flag] = 1;
                                return;
                            }
                            showText(itemNames[state[26]] + messages[43], 0);
                            state[61] = 11;
                            state[51] = 1;
                        }
                    } else {
                        showText(messages[44], 1);
                        state[51] = 2;
                    }
                } else if (state[32] == 9) {
                    showText(messages[45], 1);
                    state[61] = 13;
                    state[51] = 1;
                } else if (state[32] == 10) {
                    showText(messages[46], 0);
                    state[51] = 10;
                } else if (state[32] == 11) {
                    state[25] = findRow(stats[8]);
                    if (state[25] == -1) {
                        state[31] = 0;
                    } else {
                        state[31] = Integer.parseInt(records[state[25]][2]);
                    }
                    showText(messages[47], 0);
                    state[61] = 11;
                    state[51] = 1;
                } else if (state[32] == 12) {
                    state[51] = 16;
                } else if (state[32] == 13) {
                    stats[9] = nextRandom(4);
                    state[35] = 1;
                    showText(messages[49], 0);
                    state[51] = 2;
                } else if (state[32] == 14) {
                    state[25] = findRow(stats[8]);
                    if (state[25] == -1) {
                        state[30] = 0;
                    } else {
                        state[30] = Integer.parseInt(records[state[25]][2]);
                    }
                    showText(messages[50], 0);
                    state[61] = 11;
                    state[51] = 1;
                } else if (state[32] == 15) {
                    state[25] = findRow(stats[8]);
                    if (state[25] == -1) {
                        // The base amount depends on the floor, because state[49] indexes the same
                        // eight floors as floorNames. The random part comes on top.
                        int gains = goldBases[state[49]] + nextRandom(11);
                        stats[1] += gains;
                        // The gold total is capped at 99999.
                        if (stats[1] > 99999) {
                            stats[1] = 99999;
                        }
                        showText(playerName + messages[6] + gains + messages[51], 1);
                        state[51] = 2;
                        // The square is overwritten with 1, which classifyTile maps to no event,
                        // so this gold can be taken only once.
                        mapData[stats[8]] = 1;
                        return;
                    }
                    int flag = Integer.parseInt(records[state[25]][4]);
                    if (flag != -1 && eventFlags[flag] == 1) {
                        showText(messages[64], 1);
                        state[51] = 2;
                        return;
                    }
                    flag = Integer.parseInt(records[state[25]][3]);
                    // Column 3 is a prerequisite. The event is refused until that flag is owned.
                    if (flag != -1 && eventFlags[flag] == 0) {
                        showText(messages[52], 1);
                        state[51] = 2;
                        return;
                    }
                    state[26] = Integer.parseInt(records[state[25]][2]);
                    // Returning to step 0 with event 17 hands the payload in state[26] to the
                    // item-giving branch on the next call.
                    state[32] = 17;
                    state[51] = 0;
                } else if (state[32] == 16) {
                    if (state[30] == 0) {
                        if (eventFlags[7] == 0) {
                            showText(messages[66], 1);
                            state[51] = 2;
                        } else if (eventFlags[4] == 0) {
                            state[26] = 34;
                            showText(messages[67], 1);
                            state[51] = 8;
                        } else {
                            showText(messages[66], 1);
                            state[51] = 2;
                        }
                    } else if (state[30] == 1) {
                        showText(messages[68], 1);
                        state[51] = 2;
                    } else if (state[30] == 2) {
                        if (eventFlags[5] == 0 || eventFlags[6] == 0 || eventFlags[7] == 0) {
                            showText(messages[69], 1);
                            state[51] = 2;
                        } else if (eventFlags[8] == 0) {
                            state[26] = 33;
                            showText(messages[70], 1);
                            state[51] = 8;
                        } else if (eventFlags[9] == 0) {
                            state[26] = 32;
                            showText(messages[70], 1);
                            state[51] = 8;
                        } else {
                            showText(messages[66], 1);
                            state[51] = 2;
                        }
                    }
                } else if (state[32] == 17) {
                    if (state[26] < 0 || state[26] >= 35) {
                        state[48] = 2;
                        updateMessage();
                        return;
                    }
                    // When addBagItem reports -1, a yes/no prompt (state[61] = 11) offers to swap
                    // an item out instead.
                    if (addBagItem(state[26]) == -1) {
                        showText(messages[53], 0);
                        state[61] = 11;
                        state[51] = 1;
                        return;
                    }
                    showText(itemNames[state[26]] + messages[54], 1);
                    state[51] = 9;
                } else if (state[32] == 18) {
                    state[14] = 0;
                    buildMenu(4);
                    state[51] = 12;
                } else if (state[32] == 19) {
                    state[25] = findRow(stats[8]);
                    if (state[25] == -1) {
                        state[48] = 2;
                        updateMessage();
                    } else {
                        handleInput(14);
                        // A destination of -1 leaves the map through updateMessage. Any other
                        // value moves the player to that square and reveals the area around it.
                        int dest = Integer.parseInt(records[state[25]][2]);
                        if (dest == -1) {
                            state[54] = 0;
                            state[48] = 1;
                            updateMessage();
                            return;
                        }
                        stats[8] = dest;
                        revealArea();
                        showText(messages[71], 0);
                        state[51] = 2;
                    }
                } else {
                    state[48] = 2;
                    updateMessage();
                }
                break;

            case 1: // '\001'
                if (state[18] == 1) {
                    if (state[61] == 11) {
                        state[24] = 0;
                    }
                    // The yes/no cursor is reset to the first choice before any prompt in step 11
                    // is entered.
                    state[51] = state[61];
                }
                break;

            case 2: // '\002'
                if (state[18] == 1) {
                    state[48] = 2;
                    updateMessage();
                }
                break;

            case 4: // '\004'
                if (state[18] == 1) {
                    stats[6] = 0;
                    showText("", 0);
                    state[32] = 2;
                    state[54] = 0;
                    state[48] = 1;
                    updateMessage();
                }
                break;

            case 5: // '\005'
                if (state[18] == 1) {
                    handleInput(15);
                    state[32] = 4;
                    state[54] = 0;
                    state[48] = 1;
                }
                break;

            case 6: // '\006'
                if (state[18] == 1) {
                    state[32] = 18;
                    state[51] = 0;
                }
                break;

            case 7: // '\007'
                if (state[18] == 1) {
                    showText(messages[128], 0);
                    state[51] = 6;
                }
                break;

            case 8: // '\b'
                if (state[18] == 1) {
                    state[32] = 17;
                    state[51] = 0;
                }
                break;

            case 9: // '\t'
                if (state[18] == 1) {
                    state[51] = 17;
                }
                break;

            case 10: // '\n'
                if (state[18] == 1) {
                    state[4] = 0;
                    state[72] = 1;
                    state[51] = 18;
                }
                break;

            case 11: // '\013'
                // Any of the three confirm bits accepts the highlighted choice. state[24] == 0 is
                // the first choice and 1 is the second.
                if ((state[0] & 0x10000) != 0 || (state[0] & 0x20) != 0 || (state[0] & 0x40000) != 0) {
                    if (state[24] == 0) {
                        if (state[32] == 3 || state[32] == 4 || state[32] == 5) {
                            state[54] = 0;
                            state[48] = 1;
                        } else if (state[32] == 7) {
                            state[51] = 0;
                            state[32] = 15;
                        } else if (state[32] == 8) {
                            state[51] = 0;
                            state[32] = 17;
                        } else if (state[32] == 15 || state[32] == 17) {
                            showText(messages[128], 0);
                            state[51] = 6;
                        } else if (state[32] == 11) {
                            state[51] = 14;
                        } else if (state[32] == 14) {
                            state[32] = 16;
                            state[51] = 0;
                        }
                    } else if (state[24] == 1) {
                        if (state[32] == 7 || state[32] == 8 || state[32] == 15 || state[32] == 17) {
                            showText(messages[57], 0);
                            state[51] = 2;
                            updateMessage();
                        } else {
                            showText("", 0);
                            state[48] = 2;
                            updateMessage();
                        }
                    }
                } else if ((state[0] & 0x1000) != 0 || (state[0] & 4) != 0) {
                    // Up and down both just toggle state[24], because the prompt has only two
                    // choices.
                    state[24] = (state[24] + 1) % 2;
                }
                else if ((state[0] & 0x8000) != 0 || (state[0] & 0x100) != 0) {
                    state[24] = (state[24] + 1) % 2;
                }
                break;

            case 12: // '\f'
                // Step 12 chooses which bag item to drop for the new one. A -2 entry cancels, and
                // an item whose itemData column 2 is 0 cannot be dropped, which leads back through
                // step 7 to the menu again.
                if (moveSelection() == 1) {
                    if (menuItems[state[14]] == -2) {
                        showText(messages[57], 1);
                        state[51] = 2;
                    } else if (itemData[bagItems[slotIndex[state[14]]]][2] == 0) {
                        showText(messages[129], 1);
                        state[51] = 7;
                    } else {
                        // The old item is removed before the new one is added, so a slot is free
                        // when addBagItem runs.
                        removeBagItem(state[14]);
                        addBagItem(state[26]);
                        showText(itemNames[state[26]] + messages[54], 1);
                        state[51] = 9;
                    }
                }
                break;

            case 13: // '\r'
                {
                    state[25] = findRow(stats[8]);
                    String text = records[state[25]][1];
                    if (!text.equals("")) {
                        // split the text into lines of 18 characters
                        int pieceCount = text.length() / 18;
                        if (text.length() % 18 != 0) {
                            pieceCount++;
                        }
                        String[] pieces = new String[pieceCount];
                        int start = 0;
                        int end;
                        if (text.length() >= 18) {
                            end = 18;
                        }
                        else {
                            end = text.length();
                        }
                        System.out.println(text);
                        for (int i = 0; i < pieceCount; i++) {
                            pieces[i] = text.substring(start, end);
                            start = end;
                            end += 18;
                            if (end > text.length()) end = text.length();
                        }

                        if (textLines == null) {
                            textLines = new String[pieceCount];
                            for (int i = 0; i < pieceCount; i++) {
                                textLines[i] = pieces[i];
                            }
                        }
                        else {
                            // append only if no stored line starts like the new text
                            for (int i = 0; i < textLines.length; i++) {
                                // Stored lines and new texts shorter than 5 characters never count
                                // as a match. Any stored line whose first 5 characters equal those
                                // of the new text's first piece stops the append.
                                if ((textLines[i].length() < 5) || (pieces[0].length() < 5) || !pieces[0].substring(0, 5).equals(textLines[i].substring(0, 5))) {
                                    addPending = true;
                                } else {
                                    addPending = false;
                                    break;
                                }
                            }
                            // The array grows by copying, so earlier lines keep their order and
                            // the new pieces go at the end.
                            if (addPending) {
                                String[] oldLines = new String[textLines.length];
                                for (int i = 0; i < textLines.length; i++) {
                                    oldLines[i] = textLines[i];
                                }
                                textLines = new String[oldLines.length + pieceCount];
                                for (int i = 0; i < oldLines.length; i++) {
                                    textLines[i] = oldLines[i];
                                }
                                for (int i = 0; i < pieceCount; i++) {
                                    textLines[oldLines.length + i] = pieces[i];
                                }
                            }
                            addPending = false;
                        }

                        showText(text, 2);
                        state[51] = 2;
                    } else {
                        showText(messages[58], 1);
                        state[51] = 2;
                    }

                    for (int i = 0; textLines != null && i < textLines.length; i++) {
                        System.out.println("  " + textLines[i]);
                    }

                    break;
                }

            case 14: // '\016'
                if (state[31] == 0) {
                    // The value is restored from the table for the current level, so stats[5] must
                    // be between 1 and the table length of 21.
                    stats[6] = maxHitPoints[stats[5] - 1];
                    showText(messages[106], 1);
                    state[51] = 2;
                } else if (state[31] == 1) {
                    // Mode 1 clears stats[13] when it is set. Mode 2 sets it.
                    if (stats[13] == 1) {
                        stats[13] = 0;
                        showText(playerName + messages[132], 1);
                    } else {
                        showText(messages[59], 1);
                    }
                    state[51] = 2;
                } else if (state[31] == 2) {
                    stats[13] = 1;
                    showText(messages[60], 1);
                    state[51] = 2;
                } else if (state[31] == 3) {
                    showText("", 0);
                    state[61] = 18;
                    state[51] = 10;
                }
                break;

            case 15: // '\017'
                if (stats[6] == 0) {
                    showText(playerName + messages[61], 1);
                    state[51] = 4;
                } else {
                    state[48] = 2;
                    updateMessage();
                }
                break;

            case 16: // '\020'
                {
                    state[25] = findRow(stats[8]);
                    if (state[25] == -1) {
                        showText(messages[48], 0);
                        state[61] = 18;
                        state[51] = 10;
                        break;
                    }
                    int x = Integer.parseInt(records[state[25]][2]);
                    if (x == 1) {
                        showText(messages[48] + "\n" + playerName + messages[62], 1);
                        state[51] = 5;
                    } else if (x == 2) {
                        showText(messages[48] + "\n" + playerName + messages[63], 1);
                        state[51] = 4;
                    }
                    break;
                }

            case 17: // '\021'
                if (state[25] != -1) {
                    int flag = Integer.parseInt(records[state[25]][4]);
                    if (flag != -1) {
                        eventFlags[flag] = 1;
                    }
                    if (state[26] == 34) {
                        eventFlags[4] = 1;
                    } else if (state[26] == 33) {
                        eventFlags[8] = 1;
                        state[26] = 32;
                        state[32] = 17;
                        state[51] = 0;
                        break;
                    } else if (state[26] == 32) {
                        eventFlags[9] = 1;
                    }
                    showText("", 0);
                    state[48] = 2;
                    updateMessage();
                } else {
                    showText("", 0);
                    state[48] = 2;
                    updateMessage();
                }
                break;

            case 18: // '\022'
                state[4]++;
                // Each offset is either 2 to 4 or -2 to -4. It can turn positive only straight
                // after a negative value, and then only on half the draws.
                if (state[22] < 0 && nextRandom(2) == 0) {
                    state[22] = 2 + nextRandom(3);
                } else {
                    state[22] = -2 - nextRandom(3);
                }
                if (state[23] < 0 && nextRandom(2) == 0) {
                    state[23] = 2 + nextRandom(3);
                } else {
                    state[23] = -2 - nextRandom(3);
                }
                // After 7 ticks the offsets return to zero and 3 to 5 points come off stats[6],
                // which never goes below zero. Step 1 then continues with step 15.
                if (state[4] == 7) {
                    state[4] = 0;
                    state[22] = 0;
                    state[23] = 0;
                    int dmg = 3 + nextRandom(3);
                    showText(playerName + messages[6] + messages[34] + dmg, 0);
                    stats[6] -= dmg;
                    if (stats[6] <= 0) {
                        stats[6] = 0;
                    }
                    state[61] = 15;
                    state[51] = 1;
                }
                break;
        }
    }



    /**
     * Moves the menu cursor in state[14] over state[15] entries, wrapping at both ends. It returns
     * 1 on confirm without moving, otherwise 0. state[15] must be greater than zero.
     */
    private int moveSelection() {
        int sel = state[14];
        if ((state[0] & 0x1000) != 0 || (state[0] & 4) != 0) {
            // Adding the count before subtracting keeps the modulo operand non-negative. For
            // example, with sel 0 and 5 entries the cursor moves to 4.
            sel = (sel + state[15] - 1) % state[15];
            wrapDescription(menuItems[sel]);
        } else if ((state[0] & 0x8000) != 0 || (state[0] & 0x100) != 0) {
            sel = (sel + 1) % state[15];
            wrapDescription(menuItems[sel]);
        } else if ((state[0] & 0x10000) != 0 || (state[0] & 0x20) != 0 || (state[0] & 0x40000) != 0) {
            return 1;
        }
        // keep the selection inside the visible window of 9 rows
        if (sel < state[16]) {
            state[16] = sel;
        }
        if (sel > state[16] + 8) {
            state[16] = sel - 8;
        }
        state[14] = sel;
        return 0;
    }



    /**
     * Reveals up to options[0] + 1 characters of the pending text per call into the four info
     * lines. It returns state[18], which is 1 once the text is done.
     */
    private int advanceText() {
        state[21] = (state[21] + 1) % 4;
        if (textBuffer.length() != 0) {
            for (int step = 0; step < options[0] + 1; step++) {
                if (textBuffer.length() != 0) {
                    char ch = textBuffer.charAt(0);
                    textBuffer.deleteCharAt(0);
                    // A newline starts the next line and ends this call early.
                    if (ch == '\n') {
                        state[17]++;
                        return state[18];
                    }
                    // Text beyond the fourth line is dropped.
                    if (state[17] >= 4) {
                        continue;
                    }
                    String candidate = infoLines[state[17]].toString() + ch;
                    byte[] candidateBytes = candidate.getBytes();
                    // A line wraps when its byte length in the platform encoding would exceed 20,
                    // so wide characters fill a line sooner.
                    if (candidateBytes.length > 20) {
                        state[17]++;
                    }
                    if (state[17] < 4) {
                        infoLines[state[17]].append(ch);
                    }
                } else {
                    break;
                }
            }

        } else {
            state[19] = 1;
            // A nonzero waitMode from showText makes the text wait for a confirm key and then
            // clears it. A zero waitMode finishes as soon as the text is out.
            if (state[20] != 0) {
                if ((state[0] & 0x10000) != 0 || (state[0] & 0x20) != 0 || (state[0] & 0x40000) != 0) {
                    state[18] = 1;
                    showText("", 0);
                }
            } else {
                state[18] = 1;
            }
        }
        return state[18];
    }



    /**
     * Starts showing text from the beginning and clears all four lines. waitMode is stored in
     * state[20] and decides whether the finished text waits for a key.
     */
    private void showText(String text, int waitMode) {
        state[18] = 0;
        state[17] = 0;
        state[20] = waitMode;
        textBuffer.setLength(0);
        textBuffer.append(text);
        state[21] = 0;
        state[19] = 0;
        for (int i = 0; i < 4; i++) {
            infoLines[i].setLength(0);
        }

    }



    /**
     * Splits an item description into at most five lines of at most 20 bytes each, and drops the
     * rest. -1 and -2 mean no item and leave the lines empty.
     */
    private void wrapDescription(int itemId) {
        for (int i = 0; i < 5; i++) {
            lineBuffers[i].setLength(0);
        }

        if (itemId == -1 || itemId == -2) {
            return;
        }
        int row = 0;
        String line = descriptions[itemId].toString();
        for (int i = 0; i < line.length(); i++) {
            char ch = line.charAt(i);
            String candidate = lineBuffers[row].toString() + ch;
            byte[] candidateBytes = candidate.getBytes();
            if (candidateBytes.length > 20) {
                row++;
            }
            if (row > 4) {
                break;
            }
            lineBuffers[row].append(ch);
        }

    }



    /**
     * Maps the map byte under the player to an event kind. Map bytes with no branch, including 8,
     * give 0.
     */
    private int classifyTile() {
        int eventKind = 0;
        // The record-derived slots are reset to -1, so values from the previous square do not
        // carry over.
        state[25] = -1;
        state[30] = -1;
        state[31] = -1;
        state[26] = -1;
        // On floor 3, square 961 gives event 3 whatever its map byte holds.
        if (state[49] == 3 && stats[8] == 961) {
            eventKind = 3;
        } else if (mapData[stats[8]] == 2) {
            eventKind = 4;
        } else if (mapData[stats[8]] == 3) {
            eventKind = 5;
        } else if (mapData[stats[8]] == 6) {
            eventKind = 6;
        } else if (mapData[stats[8]] == 7) {
            eventKind = 7;
        } else if (mapData[stats[8]] == 8) {
            eventKind = 0;
        } else if (mapData[stats[8]] == 9) {
            eventKind = 9;
        } else if (mapData[stats[8]] == 10) {
            eventKind = 10;
        } else if (mapData[stats[8]] == 11) {
            eventKind = 11;
        } else if (mapData[stats[8]] == 12) {
            eventKind = 12;
        } else if (mapData[stats[8]] == 13) {
            eventKind = 13;
        } else if (mapData[stats[8]] == 14) {
            eventKind = 14;
        } else if (mapData[stats[8]] == 15) {
            // Map byte 15 gives event 6 or 7 with the draw from nextRandom(2) deciding.
            if (nextRandom(2) == 0) {
                eventKind = 6;
            } else {
                eventKind = 7;
            }
        } else if (mapData[stats[8]] == 16) {
            eventKind = 19;
        }
        return eventKind;
    }



    /**
     * level indexes the 8-entry per-level arrays, so it must be 0..7.
     */
    private void loadFloor(int floor)
    {
        // Old images are dropped and System.gc runs between loads so the previous floor's images
        // can be reclaimed before the new ones take up memory.
        storeFigure = null;
        churchFigure = null;
        sprites[5] = null;
        churchImage = null;
        c3Image = null;
        // per floor: image folder for the c/f images and image folder for the f*/s* images
        int[][] tileSetIds = { {0, 0}, {1, 1}, {2, 2}, {1, 0}, {2, 1}, {0, 2}, {2, 0}, {0, 1}};
        state[55] = monsterBases[floor];
        state[56] = encounterRanges[floor];

        tileImages[0] = null;
        tileImages[1] = null;
        tileImages[4] = null;
        tileImages[5] = null;
        tileImages[6] = null;
        tileImages[7] = null;
        tileImages[8] = null;
        tileImages[9] = null;
        tileImages[10] = null;
        tileImages[19] = null;
        tileImages[20] = null;
        tileImages[21] = null;
        tileImages[22] = null;
        tileImages[23] = null;
        tileImages[24] = null;
        tileImages[25] = null;
        tileImages[26] = null;
        tileImages[27] = null;
        tileImages[28] = null;
        tileImages[29] = null;
        tileImages[30] = null;
        int index;
        for(index = 0; index < 7; ++index)
        {
            figures[index] = null;
        }

        System.gc();
        loadImageInto(tileImages, 0, "c/c" + tileSetIds[floor][0] + "/c");
        System.gc();
        loadImageInto(tileImages, 1, "c/c" + tileSetIds[floor][0] + "/f");
        System.gc();
        loadImageInto(tileImages, 4, "c/c" + tileSetIds[floor][1] + "/f0");
        System.gc();
        loadImageInto(tileImages, 5, "c/c" + tileSetIds[floor][1] + "/f1");
        System.gc();
        loadImageInto(tileImages, 6, "c/c" + tileSetIds[floor][1] + "/f2");
        System.gc();
        loadImageInto(tileImages, 7, "c/c" + tileSetIds[floor][1] + "/s0");
        loadImageInto(tileImages, 19, "c/c" + tileSetIds[floor][1] + "/s0_fz_r");
        System.gc();
        loadImageInto(tileImages, 20, "c/c" + tileSetIds[floor][1] + "/s0_fz_h");
        System.gc();
        loadImageInto(tileImages, 21, "c/c" + tileSetIds[floor][1] + "/s0_fz_v");
        System.gc();
        System.gc();
        loadImageInto(tileImages, 8, "c/c" + tileSetIds[floor][1] + "/s1");
        System.gc();
        loadImageInto(tileImages, 22, "c/c" + tileSetIds[floor][1] + "/s1_fz_r");
        System.gc();
        loadImageInto(tileImages, 23, "c/c" + tileSetIds[floor][1] + "/s1_fz_h");
        System.gc();
        loadImageInto(tileImages, 24, "c/c" + tileSetIds[floor][1] + "/s1_fz_v");
        System.gc();
        loadImageInto(tileImages, 9, "c/c" + tileSetIds[floor][1] + "/s2");
        System.gc();
        loadImageInto(tileImages, 25, "c/c" + tileSetIds[floor][1] + "/s2_fz_r");
        System.gc();
        loadImageInto(tileImages, 26, "c/c" + tileSetIds[floor][1] + "/s2_fz_h");
        System.gc();
        loadImageInto(tileImages, 27, "c/c" + tileSetIds[floor][1] + "/s2_fz_v");
        System.gc();
        loadImageInto(tileImages, 10, "c/c" + tileSetIds[floor][1] + "/s3");
        System.gc();
        loadImageInto(tileImages, 28, "c/c" + tileSetIds[floor][1] + "/s3_fz_r");
        System.gc();
        loadImageInto(tileImages, 29, "c/c" + tileSetIds[floor][1] + "/s3_fz_h");
        System.gc();
        loadImageInto(tileImages, 30, "c/c" + tileSetIds[floor][1] + "/s3_fz_v");
        System.gc();

        // figureCounts is at most 7, the size of figures. For floor 3 the frames loaded are
        // numbered 1..7, since monsterBases[3] is 0.
        for(index = 0; index < figureCounts[floor]; ++index)
        {
            loadImageInto(figures, index, "c/e" + padNumber(monsterBases[floor] + index + 1, 2));
            figureNumbers[index] = monsterBases[floor] + index + 1;
            System.gc();
        }

        for(index = 0; index <= 3; ++index)
        {
            loadImageInto(buttonImages, index, "c/a" + index);
        }

        readDataBytes("d/m" + floor, this.mapData);
        System.gc();
        byte[] data = new byte[512];

        parseCsvTable(readTextResource("d/ev" + floor, 7 + floor), this.records);
        System.gc();
        revealArea();
    }



    /**
     * Returns the index of the first records row whose first column parses to id, or -1. Only rows
     * below recordCounts[state[49]] are scanned, and each of them must hold an integer in column
     * 0, or parseInt throws.
     */
    private int findRow(int id)
    {
        int row = -1;
        int i = 0;

        while(true)
        {
            if(i >= recordCounts[state[49]])
            {
                return row;
            }

            System.out.println(records[i][0]);

            if(Integer.parseInt(records[i][0]) == id)
            {
                row = i;
                break;
            }

            ++i;
        }

        return row;
    }



    /**
     * slotIndex lists bag slots in the order they were filled and ends at the first -1. Returns 1
     * if any of them holds item, else 0.
     */
    private int hasBagItem(int item)
    {
        int found = 0;
        int i = 0;

        while(true)
        {
            if(i >= 30 || slotIndex[i] == -1)
            {
                return found;
            }

            if(bagItems[slotIndex[i]] == item)
            {
                found = 1;
                break;
            }

            ++i;
        }

        return found;
    }



    private int playerHitChance()
    {
        int penalty;

        // The penalty is clamped to 0..50, so the result lies in 50..100. With currentStats[4]=5,
        // stats[7]=3 and state[68]=0, the penalty is 20 and the result is 80.
        for(penalty = 10 * (currentStats[4] - (stats[7] - 2 * state[68])); penalty > 50; penalty = 50)
        {
            ;
        }

        while(penalty < 0)
        {
            penalty = 0;
        }

        return 100 - penalty;
    }



    private int enemyHitChance()
    {
        int penalty;

        // Same 0..50 clamp as playerHitChance. With evasion(0)=20 and state[68]=3, the penalty
        // is 2*(20-6)=28 and the result is 72.
        for(penalty = 2 * (this.evasion(0) - 2 * state[68]); penalty > 50; penalty = 50)
        {
            ;
        }

        while(penalty < 0)
        {
            penalty = 0;
        }

        return 100 - penalty;
    }



    /**
     * stats[11] and stats[12] hold bag slots or -1. Each equipped item adds its itemData column 3.
     */
    private int defensePower()
    {
        int total = stats[3];

        if(stats[11] != -1)
        {
            total += itemData[bagItems[stats[11]]][3];
        }

        if(stats[12] != -1)
        {
            total += itemData[bagItems[stats[12]]][3];
        }

        return total;
    }



    private int attackPower()
    {
        int total = stats[2];

        if(stats[10] != -1)
        {
            total += itemData[bagItems[stats[10]]][3];
        }

        return total;
    }



    /**
     * The checks run in priority order: only the first equipped item that matches decides the
     * result. The halving truncates, so with stats[4]=7 and base 0 the result is 3.
     */
    private int evasion(int base)
    {
        int result;

        if(stats[10] != -1 && bagItems[stats[10]] == 6)
        {
            result = -1;
        }
        else if(stats[11] != -1 && bagItems[stats[11]] == 13)
        {
            result = 1;
        }
        else if(stats[11] != -1 && bagItems[stats[11]] == 14)
        {
            result = (stats[4] + base) / 2;
        }
        else if(stats[12] != -1 && bagItems[stats[12]] == 20)
        {
            result = (stats[4] + base) / 2;
        }
        else if(stats[12] != -1 && bagItems[stats[12]] == 21)
        {
            result = stats[4] + base - 1;
        }
        else
        {
            result = stats[4] + base;
        }

        return result;
    }



    /**
     * state[60] is the number of used entries in slotIndex. The item goes into the first bagItems
     * slot that holds -1, and that slot number is added to the end of slotIndex. Returns the slot,
     * or -1 when slotIndex or the bag is full.
     */
    private int addBagItem(int item)
    {
        if(state[60] >= 30)
        {
            return -1;
        }

        int slot = -1;

        for(int i = 0; i < 30; ++i)
        {
            if(bagItems[i] == -1)
            {
                slot = i;
                break;
            }
        }

        if(slot == -1)
        {
            return -1;
        }

        bagItems[slot] = item;
        slotIndex[state[60]] = slot;
        ++state[60];

        return slot;
    }



    /**
     * position indexes slotIndex (the order the slots were filled), not bagItems. Positions outside 0..29 are
     * ignored.
     */
    private void removeBagItem(int position)
    {
        int[] compacted = new int[30];
        int i;

        if(position >= 0 && position <= 29)
        {
            // A bag slot can be cleared from only one of the three equip fields; the first one
            // that matches wins.
            if(slotIndex[position] == stats[10])
            {
                stats[10] = -1;
            }
            else if(slotIndex[position] == stats[11])
            {
                stats[11] = -1;
            }
            else if(slotIndex[position] == stats[12])
            {
                stats[12] = -1;
            }

            bagItems[slotIndex[position]] = -1;
            slotIndex[position] = -1;
            // After freeing the slot, slotIndex is rebuilt with the gaps removed and the order
            // kept, and state[60] is recounted. This preserves the rule that the used entries come
            // first, followed by -1.
            state[60] = 0;

            for(i = 0; i < 30; ++i)
            {
                compacted[i] = -1;
            }

            for(i = 0; i < 30; ++i)
            {
                if(slotIndex[i] != -1)
                {
                    compacted[state[60]] = slotIndex[i];
                    ++state[60];
                }
            }

            for(i = 0; i < 30; ++i)
            {
                slotIndex[i] = compacted[i];
            }

            compacted = null;
            System.gc();
        }
    }



    /**
     * Category 4 lists the item ids in the bag, in slotIndex order. Any other category lists itemData
     * rows of that category whose column 1 is non-zero, capped at 30.
     */
    private void buildMenu(int category)
    {
        state[15] = 0;
        int index;

        for(index = 0; index < 31; ++index)
        {
            menuItems[index] = -1;
        }

        int i;

        if(category == 4)
        {
            for(i = 0; i < 30 && slotIndex[i] != -1; ++i)
            {
                menuItems[state[15]] = bagItems[slotIndex[i]];
                ++state[15];
            }
        }
        else
        {
            for(i = 0; i < 35; ++i)
            {
                if(itemData[i][0] == category && itemData[i][1] != 0)
                {
                    menuItems[state[15]] = i;
                    ++state[15];

                    if(state[15] == 30)
                    {
                        break;
                    }
                }
            }
        }

        // -2 marks the end of the list
        menuItems[state[15]] = -2;
        // The count now includes the -2 entry, so it is at most 31, the length of menuItems.
        ++state[15];

        // state[16] is the first visible row of a 9-row window. With 12 entries, the top row can
        // be at most 3. The window is then moved so the selected row state[14] lies within it.
        if(state[15] > 8 && state[16] > state[15] - 9)
        {
            state[16] = state[15] - 9;
        }

        if(state[14] < state[16])
        {
            state[16] = state[14];
        }

        if(state[14] > state[16] + 8)
        {
            state[16] = state[14] - 8;
        }

        wrapDescription(menuItems[state[14]]);
    }



    private void updateMessage()
    {
        String line1 = null;
        String line2 = null;

        if(state[47] != 6 && state[47] != 26)
        {
            if(state[47] != 9)
            {
                if(state[47] == 10)
                {
                    if(state[48] != 19 && state[48] != 21 && state[48] != 22)
                    {
                        if(state[48] == 2)
                        {
                            line1 = messages[10];
                            line2 = messages[11];
                        }
                        else if(state[48] == 9)
                        {
                            line1 = messages[9];
                        }
                        else if(state[48] == 11 || state[48] == 12 || state[48] == 13 || state[48] == 15)
                        {
                            line1 = messages[9];
                        }
                        else if(state[48] == 8)
                        {
                            if(state[50] == 7)
                            {
                                line1 = messages[9];
                            }
                            else
                            {
                                line1 = messages[10];
                            }
                        }
                        else
                        {
                            line1 = messages[10];
                        }
                    }
                }
                else if(state[47] == 11)
                {
                    line1 = messages[10];
                }
            }
            else if(state[STATE_TOWN_STEP] != 18 && state[STATE_TOWN_STEP] != 21)
            {
                if(state[STATE_TOWN_STEP] == 6 || state[STATE_TOWN_STEP] == 8 || state[STATE_TOWN_STEP] == 12 || state[STATE_TOWN_STEP] == 13 || state[STATE_TOWN_STEP] == 9 || state[STATE_TOWN_STEP] == 11 || state[STATE_TOWN_STEP] == 20)
                {
                    line1 = messages[9];
                }
                else
                {
                    line1 = messages[10];
                }
            }
        }
        else
        {
            line1 = messages[9];
        }

        line1 = null;
        line2 = null;
        System.gc();
    }



    /**
     * Returns i+1 for the first threshold greater than score. For example, 0..19 gives 1, 20..49
     * gives 2 and 50 gives 3. The thresholds must rise for this to hold.
     */
    private int getLevelForScore(int score)
    {
        int level = 1;
        int i = 0;

        while(i < 21)
        {
            if(score <= levelThresholds[i] - 1)
            {
                level = i + 1;
                break;
            }

            ++i;
        }

        return level;
    }



    /**
     * Only state[1] is cleared on release; the bit in state[0] stays set until clearKeyState runs.
     */
    public void keyReleased(int code)
    {
        state[1] = 0;
    }



    /**
     * Each press replaces state[0] with one bit: directions 0x1000 to 0x8000, soft and select keys
     * 0x10000 to 0x40000, digits 1 to 512. Any press also clears paused and plays the scene's
     * track again.
     */
    public void keyPressed(int code)
    {
        if(this.paused)
        {
            paused = false;
            playTrack(trackIndex);
        }

        switch (getGameAction(code))
        {
            case UP:
                state[0] = 0x1000;
                break;

            case LEFT:
                state[0] = 0x2000;
                break;

            case RIGHT:
                state[0] = 0x4000;
                break;

            case DOWN:
                state[0] = 0x8000;
                break;
        }

        // Digit keys are checked after the game-action switch, so a digit the handset also maps to
        // a game action ends up as its digit bit (1 << digit: '0' gives 1, '9' gives 512), not the
        // direction bit.
        switch (code)
        {
            // -5, -6 and -7 are the Nokia FullCanvas select, left soft and right soft key codes;
            // they need the raw code because they have no game action.
            case KEY_SELECT:
                state[0] = 0x10000;
                break;

            case KEY_SOFT_LEFT:
                state[0] = 0x40000;
                break;

            // While state[47] is 100 the right soft key leaves state[0] untouched, so the copy
            // into state[1] below repeats whatever bit was already set.
            case KEY_SOFT_RIGHT:
                if(state[47]!= 100){
                state[0] = 0x20000; }
                else
                {
                introDone = 1;
                flashOffset = 180;
                wipeStep = 9;
                }
                break;

            case 48:
                state[0] = 1;
                break;

            case 49:
                state[0] = 2;
                break;

            case 50:
                state[0] = 4;
                break;

            case 51:
                state[0] = 8;
                break;

            case 52:
                state[0] = 16;
                break;

            case 53:
                state[0] = 32;
                break;

            case 54:
                state[0] = 64;
                break;

            case 55:
                state[0] = 128;
                break;

            case 56:
                state[0] = 256;
                break;

            case 57:
                state[0] = 512;
                break;
        }

        state[1] = state[0];
    }



    private void clearKeyState()
    {
        state[0] = 0;
    }



    // each record of the "Info" store holds one note line of at most 18 characters
    private void loadInfo(){
        RecordStore store = null;

        try
        {
            store = RecordStore.openRecordStore("Info", true);
            // An empty store leaves no notes.
            textLines = null;

            if(store.getNumRecords() > 0)
            {
                textLines = new String[store.getNumRecords()];
                System.out.println(" getInfoData " + store.getNumRecords());

                // Record ids are expected to run from 1 to getNumRecords without gaps, as saveInfo
                // writes them into a freshly created store.
                int recordId = 1;

                while(true)
                {
                    if(recordId > store.getNumRecords())
                    {
                        break;
                    }

                    char[] chars = new char[18];
                    ByteArrayInputStream byteStream = new ByteArrayInputStream(store.getRecord(recordId));
                    DataInputStream dataStream = new DataInputStream(byteStream);
                    // Characters the single read does not fill stay 0, so the scan below cuts them
                    // off.
                    new InputStreamReader(dataStream, "UTF-8").read(chars);
                    int length = 0;

                    while(true)
                    {
                        if(length >= 18 || chars[length] == 0)
                        {
                            if(length != 18)
                            {
                                String text = new String(chars);
                                textLines[recordId - 1] = text.substring(0, length);
                            }
                            else
                            {
                                textLines[recordId - 1] = new String(chars);
                            }

                            byteStream.close();
                            dataStream.close();
                            System.out.println(" strInfo " + textLines[recordId - 1]);
                            System.out.println(" i " + (recordId));
                            ++recordId;
                            break;
                        }

                        ++length;
                    }
                }
            }
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
        finally
        {
            try
            {
                if(store != null)
                {
                    store.closeRecordStore();
                    store = null;
                }
            }
            catch(Exception e)
            {
                e.printStackTrace();
            }
        }
    }



    private void saveInfo()
    {
        if(textLines == null)
        {
            return;
        }

        RecordStore store = null;

        try
        {
            // The old store is removed first so the new records are numbered from 1 again, which
            // is the numbering loadInfo reads back. Strings longer than 18 characters come back
            // cut, and a null entry throws, leaving the store only partly written.
            if(hasInfo())
            {
                deleteInfo();
            }

            store = RecordStore.openRecordStore("Info", true);
            int index = 0;

            while(true)
            {
                if(index >= textLines.length)
                {
                    System.out.println(" save info ");
                    break;
                }

                ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
                DataOutputStream dataStream = new DataOutputStream(byteStream);
                dataStream.write(textLines[index].getBytes("UTF-8"));
                store.addRecord(byteStream.toByteArray(), 0, byteStream.toByteArray().length);
                dataStream.close();
                byteStream.close();
                ++index;
            }
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
        finally
        {
            try
            {
                if(store != null)
                {
                    store.closeRecordStore();
                    store = null;
                }
            }
            catch(Exception e)
            {
                e.printStackTrace();
            }
        }
    }



    private void deleteInfo()
    {
        RecordStore store = null;

        try
        {
            store = RecordStore.openRecordStore("Info", true);
            System.out.println(" eraseInfo " + store.getNumRecords());

            if(store.getNumRecords() > 0)
            {
                // The store is closed before it is deleted, because RecordStore cannot delete a
                // store that is still open. Nulling it keeps the finally block from closing it a
                // second time.
                store.closeRecordStore();
                RecordStore.deleteRecordStore("Info");
                store = null;
            }
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
        finally
        {
            try
            {
                if(store != null)
                {
                    store.closeRecordStore();
                    store = null;
                }
            }
            catch(Exception e)
            {
                e.printStackTrace();
            }
        }
    }



    private boolean hasInfo()
    {
        RecordStore store = null;

        boolean result;

        try
        {
            // Opening with create set to true leaves behind an empty "Info" store if there was
            // none. Any failure reports false.
            store = RecordStore.openRecordStore("Info", true);

            if(store.getNumRecords() == 0)
            {
                result = false;
            }
            else
            {
                result = true;
            }
        }
        catch(Exception e)
        {
            result = false;
        }
        finally
        {
            try
            {
                if(store != null)
                {
                    store.closeRecordStore();
                    store = null;
                }
            }
            catch(Exception e)
            {
                e.printStackTrace();
            }
        }

        return result;
    }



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
				dataOutputStream.writeInt(this.eventFlags[i]);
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
			Alert alert = new Alert("ALERT", "Save Error !" + exception, null,
					AlertType.ERROR);
			alert.setTimeout(Alert.FOREVER);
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
				this.eventFlags[index] = dataInputStream.readInt();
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
		this.stats[6] = this.maxHitPoints[this.stats[5] - 1];
		this.state[49] = 1000;
		// Both arrays use -1 for an empty entry. loadGame counts slotIndex entries other than -1
		// into state[60].
		for (int i = 0; i < 30; i++) {
			this.slotIndex[i] = -1;
			this.bagItems[i] = -1;
		}
		this.state[60] = 0;
		this.textLines = null;
		for (int i = 0; i < 14; i++) {
			this.eventFlags[i] = 0;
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
		// Music plays only when options[1] is 1. The track is chosen by trackIndex.
		if (this.options[1] == 1) {
			soundOn = true;
			playTrack(trackIndex);
		} else {
			soundOn = false;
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



	private void paintTown(Graphics graphics) {
		if (this.state[STATE_TOWN_STEP] == 0) {
			return;
		}
		// States 17, 18, 19, 21 and 22 clear the whole screen and draw only a short box, then
		// return before any other layer.
		if ((this.state[STATE_TOWN_STEP] == 17) || (this.state[STATE_TOWN_STEP] == 18)) {
			graphics.setColor(COLOR_BLACK);
			DrawUtil.fillRect(graphics, 0 + offsetX, 0 + offsetY,
					screenWidth, screenHeight);
			drawFrame(graphics, 66, 73, 44, 22);
			drawText(graphics, this.messages[138], 71, 78,
					COLOR_WHITE, 8, 0);
			return;
		}
		if (this.state[STATE_TOWN_STEP] == 19) {
			graphics.setColor(COLOR_BLACK);
			DrawUtil.fillRect(graphics, 0 + offsetX, 0 + offsetY,
					screenWidth, screenHeight);
			drawFrame(graphics, 66, 73, 60, 24);
			drawText(graphics, this.messages[139], 71, 78,
					COLOR_WHITE, 8, 0);
			return;
		}
		if ((this.state[STATE_TOWN_STEP] == 21) || (this.state[STATE_TOWN_STEP] == 22)) {
			graphics.setColor(COLOR_BLACK);
			DrawUtil.fillRect(graphics, 0 + 0, 0 + 0, screenWidth,
					screenHeight);
			drawText(graphics, "Loading... ", screenWidth - 48,
					screenHeight - 24, COLOR_WHITE, 8, 1);
			return;
		}
		drawScreenBackground(graphics);
		drawBadge(graphics, 0, 142);
		if (this.state[STATE_TOWN_STEP] != 11) {
			drawHud(graphics);
		}
		drawMode = 0;
		if ((this.state[STATE_TOWN_STEP] != 12) && (this.state[STATE_TOWN_STEP] != 11)
				&& (this.state[STATE_TOWN_STEP] != 9) && (this.state[STATE_TOWN_STEP] != 13)) {
			drawMessages(graphics, 0, -12);
		}
		if ((this.state[STATE_TOWN_STEP] == 3) || (this.state[STATE_TOWN_STEP] == 4)) {
			drawTownMenu(graphics);
		} else if (this.state[STATE_TOWN_STEP] == 6) {
			drawMenu(graphics, 10, 25, 90, 70,
					this.churchMenuItems, this.state[42]);
		} else if (this.state[STATE_TOWN_STEP] == 8) {
			drawCompactMenu(graphics, 10, 8, 140, 115,
					this.shopMenu, this.state[43]);
		} else if (this.state[STATE_TOWN_STEP] == 9) {
			drawItemMenu(graphics, 10, 25);
		} else if (this.state[STATE_TOWN_STEP] == 11) {
			drawStats(graphics, 10, 4);
		} else if (this.state[STATE_TOWN_STEP] == 12) {
			drawFrame(graphics, 4, 13, 140, 115);
			// list of up to 9 entries starting at the scroll offset state[16]
			for (int row = 0; row < 9; row++) {
				int color;
				// The highlighted row is state[14] made relative to the scroll offset. Example:
				// state[14]=11 with state[16]=4 highlights row 7.
				if (row == this.state[14] - this.state[16]) {
					color = COLOR_RED;
				} else {
					color = COLOR_WHITE;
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
							Integer.toString(this.itemData[this.menuItems[(this.state[16] + row)]][1])
									+ this.messages[3], 140,
							32 + 18 * row - 12, color, 8, 1);
				}
			}

			drawRotated(
					graphics,
					uiImage,
					14,
					20 + 18 * (this.state[14] - this.state[16]),
					43,
					27, 4, 7);
			// The text lines are drawn only when the selected entry is a real item, not -2.
			if (this.menuItems[this.state[14]] != -2) {
				drawTextLines(graphics, 10, 132);
			}
		} else if (this.state[STATE_TOWN_STEP] == 13) {
			drawItemMenu(graphics, 10, 25);
		} else if (this.state[STATE_TOWN_STEP] == 16) {
			drawCompactMenu(graphics, 10, 25, 84, 42,
					this.confirmItems, this.state[24]);
		} else if (this.state[STATE_TOWN_STEP] == 20) {
			drawCompactMenu(graphics, 10, 25, 64, 42,
					this.stopBackItems, this.state[40]);
		}
		if (this.state[STATE_TOWN_STEP] == 1) {
			drawFadeOverlay(graphics, 1, this.state[54]);
		} else if (this.state[STATE_TOWN_STEP] == 2) {
			drawFadeOverlay(graphics, 0, this.state[54]);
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
					screenHeight - 24, COLOR_WHITE, 8, 1);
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
			// state[38] and state[39] are set to the player's tile column and row before drawCorridorView
			// and drawMapSmall use them.
			this.state[38] = (this.stats[8] % 32);
			this.state[39] = (this.stats[8] / 32);
			drawCorridorView(graphics, x, y);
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
			drawCompactMenu(graphics, x + 10, y + 25, 126, 114,
					this.gameMenuItems, this.state[36]);
		} else if (this.state[48] == 50) {
			drawFrame(graphics, x + 10, y + 25, 155, 104);
			if (this.textLines != null) {
				paintScrollableText(graphics);
			}
		} else if (this.state[48] == 12) {
			drawItemMenu(graphics, x + 10, y + 25);
		} else if (this.state[48] == 13) {
			DrawUtil.drawImage(graphics, playerFigure, 55, 30,
					0);
			drawStats(graphics, x + 10, y + 4);
		} else if (this.state[48] == 15) {
			drawCompactMenu(graphics, x + 10, y + 25, 70, 66,
					this.saveMenu, this.state[34]);
		} else if (this.state[48] == 16) {
			drawCompactMenu(graphics, 10, 35, 84, 42,
					this.confirmItems, this.state[24]);
		} else if (this.state[48] == 17) {
			drawCompactMenu(graphics, 10, 35, 84, 42,
					this.confirmItems, this.state[24]);
		} else if ((this.state[48] == 18) || (this.state[48] == 19)) {
			drawFrame(graphics, 68, 73, 40, 22);
			drawText(graphics, this.messages[138], 73, 78,
					COLOR_WHITE, 8, 0);
		} else if (this.state[48] == 20) {
			drawFrame(graphics, 62, 73, 59, 22);
			drawText(graphics, this.messages[139], 66, 78,
					COLOR_WHITE, 8, 0);
		}
		drawMode = 0;
		if (this.state[48] == 0) {
			drawFadeOverlay(graphics, 1, this.state[54]);
		} else if (this.state[48] == 1) {
			drawFadeOverlay(graphics, 0, this.state[54]);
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
					image = figures[19 - this.monsterBases[this.state[49]]];
				} else if (this.state[30] == 1) {
					image = figures[13 - this.monsterBases[this.state[49]]];
				} else {
					image = figures[37 - this.monsterBases[this.state[49]]];
				}
				drawTransformed(graphics, image, x
						+ (176 - image.getWidth()) / 2, screenHeight
						* (y + 142 - 3 - image.getHeight())
						/ 224, image.getWidth(),
						image.getHeight(), 0, 0,
						image.getWidth(), image.getHeight());
			}
		} else if ((this.state[32] == 11) && (this.state[31] != -1)) {
			Image image = sprites[8];
			// sprites[8] is a strip of 4 equal frames side by side. state[31] selects the frame
			// and must stay in 0..3; it is -1 until the spring's record is read.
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
			drawCompactMenu(graphics, 10 + x, 25 + y, 90, 42,
					this.confirmItems, this.state[24]);
			break;
		case 12:
			drawItemMenu(graphics, 10 + x, 25 + y);
			break;
		}
	}



    private void drawScene(Graphics graphics, int x, int y) {
        int ySmall = 142;
        int[][] piecePositions = new int[][] { new int[] { 46, 37 }, new int[] { 44, 25 }, new int[] { 60, 107 },
                new int[] { 56, 79 }, new int[] { 54, 80 }, new int[] { 54, 69 }, new int[] { 81, 81 },
                new int[] { 74, 81 }, new int[] { 64, 86 }, new int[] { 62, 64 }, new int[] { 64, 7 },
                new int[] { 68, 113 } };
        int[][] pieceRegions = new int[][] { new int[] { 58, 0, 86, 48 }, new int[] { 0, 0, 58, 109 },
                new int[] { 58, 48, 49, 36 }, new int[] { 50, 30, 18, 18 }, new int[] { 49, 0, 25, 30 },
                new int[] { 0, 0, 49, 42 }, new int[] { 70, 0, 12, 12 }, new int[] { 44, 2, 26, 24 },
                new int[] { 0, 0, 43, 47 }, new int[] { 0, 0, 55, 23 }, new int[] { 0, 25, 54, 62 },
                new int[] { 5, 87, 45, 29 } };
        drawMode = 0;
        // state[27] - monsterBases[state[49]] must fall in 0..6, because figures and figureNumbers
        // hold seven entries. state[49] must be 0..7 for the eight monsterBases.
        Image imgSrc = figures[state[27] - monsterBases[state[49]]];
        int figureNumber = figureNumbers[state[27] - monsterBases[state[49]]];
        if (state[50] == 0) {
            if (state[4] % 2 >= 1) {
                graphics.setColor(COLOR_WHITE);
                // Coordinates are scaled from a 220x224 layout to the screen, with integer
                // division truncating. On a 176 pixel wide screen, x 110 becomes 88.
                DrawUtil.fillRect(graphics, (screenWidth * x) / 220, (screenHeight * y) / 224, 220, 142);
            }
        } else if (state[50] == 1) {
            // Reveal the figure gradually over the first four frames
            int frame = state[4];
            if (frame > 4) {
                frame = 4;
            }
            // The top rows of the figure are shown, one quarter more per frame, and the bottom
            // edge stays at y + 140. An 80 pixel figure at frame 2 shows 40 rows, drawn 40 higher.
            // The figure is centred in a 176 pixel span starting at the unscaled x.
            drawTransformed(graphics, imgSrc, x + (176 - imgSrc.getWidth()) / 2, (screenHeight * (y + ySmall - 2 - (imgSrc.getHeight()
                    * frame / 4))) / 224, imgSrc.getWidth(), (imgSrc.getHeight() * frame) / 4, 0, 0,
                    imgSrc.getWidth(), (imgSrc.getHeight() * frame) / 4);
        } else if (state[50] == 7) {
            drawTransformed(graphics, imgSrc, x + (176 - imgSrc.getWidth()) / 2, (screenHeight * (y + ySmall - 2 - imgSrc
                    .getHeight())) / 224, imgSrc.getWidth(), imgSrc.getHeight(), 0, 0, imgSrc.getWidth(), imgSrc
                    .getHeight());
            drawItemMenu(graphics, 10, 25);
        } else if (state[50] == 9) {
            drawTransformed(graphics, imgSrc, x + (176 - imgSrc.getWidth()) / 2, (screenHeight * (y + ySmall - 2 - imgSrc
                    .getHeight())) / 224, imgSrc.getWidth(), imgSrc.getHeight(), 0, 0, imgSrc.getWidth(), imgSrc
                    .getHeight());
            // Four 47 pixel frames sit side by side in sprites[11]. Frame 3 reads from x 141, and
            // the cap holds the last frame.
            int frame = state[4] / 2;
            if (frame > 3) {
                frame = 3;
            }
            drawTransformed(graphics, sprites[11], (screenWidth * (x + 87)) / 220, (screenHeight * (y + 60)) / 224, 47,
                    49, 47 * frame, 0, 47, 49);
        } else if (state[50] == 13) {
            // The figure is drawn on two of every four ticks, so it blinks.
            if (state[4] % 4 <= 1) {
                drawTransformed(graphics, imgSrc, x + (176 - imgSrc.getWidth()) / 2, (screenHeight * (y + ySmall - 2 - imgSrc
                        .getHeight())) / 224, imgSrc.getWidth(), imgSrc.getHeight(), 0, 0, imgSrc.getWidth(), imgSrc
                        .getHeight());
            }
        } else if (state[50] == 23) {
            // phase runs 0..5 and piece 0..3, so pieceIndex = piece * 3 + phase / 2 stays within
            // the 12 rows of piecePositions and pieceRegions, and piece also stays within the four buttonImages.
            // Example: figureNumber 5 and state[4] 9 give piece 1, phase 3, pieceIndex 4. Java's % keeps
            // the sign, so figureNumber must not be negative.
            int phase = state[4] % (12 / 2);
            int piece = figureNumber % 4;
            int pieceIndex = piece * 3 + phase / 2;
            drawTransformed(graphics, imgSrc, x + (176 - imgSrc.getWidth()) / 2, (screenHeight * (y + ySmall - 2 - imgSrc
                    .getHeight())) / 224, imgSrc.getWidth(), imgSrc.getHeight(), 0, 0, imgSrc.getWidth(), imgSrc
                    .getHeight());
            drawTransformed(graphics, buttonImages[piece], piecePositions[pieceIndex][0] - 5, piecePositions[pieceIndex][1], imgSrc.getWidth(), imgSrc
                    .getHeight(), pieceRegions[pieceIndex][0], pieceRegions[pieceIndex][1], pieceRegions[pieceIndex][2], pieceRegions[pieceIndex][3]);
        } else if (state[50] < 30) {
            drawTransformed(graphics, imgSrc, x + (176 - imgSrc.getWidth()) / 2, (screenHeight * (y + ySmall - 2 - imgSrc
                    .getHeight())) / 224, imgSrc.getWidth(), imgSrc.getHeight(), 0, 0, imgSrc.getWidth(), imgSrc
                    .getHeight());
        }
        // This chain is independent of the one above, so its overlays are drawn after the figure.
        if (state[50] == 3) {
            paintBattleCommands(graphics);
        } else if (state[50] == 12) {
            // Steps 0 and 1 become 2 and 3 for the vertical strip. Steps 2 and 3 give a sideStep
            // of 2 or 3 for the horizontal one. At 2 the drawn extent is 29 from a 58 pixel
            // source; at 3 it is 43 from 87.
            int step = state[4] % 4;
            if (step >= 0 && step < 2) {
                step += 2;
                drawTransformed(graphics, sprites[10], (screenWidth * (x + 90 + 9)) / 220 - 10,
                        (screenHeight * (y + 10 + 42)) / 224, 23, (58 * step) / 4, 0, 0, 23, (58 * step) / 2);
            } else {
                int sideStep = step % 2;
                sideStep += 2;
                drawTransformed(graphics, sprites[10], (screenWidth * (x + 72 + 9)) / 220 - 10,
                        (screenHeight * (y + 10 + 60)) / 224, (58 * sideStep) / 4, 23, 23, 0, (58 * sideStep) / 2, 23);
            }
        } else if (state[50] == 42) {
            drawFrame(graphics, (screenWidth * (x + 72)) / 220, (screenHeight * (y + 21)) / 224, 76, 22);
            drawFrame(graphics, (screenWidth * (x + 72)) / 220, (screenHeight * (y + 21 + 22)) / 224, 76, 78);
            drawText(graphics, messages[0x89], (screenWidth * (x + 72 + 11)) / 220, (screenHeight * (y + 21 + 5)) / 224,
                    COLOR_WHITE, 8, 0);
            drawText(graphics, Integer.toString(state[6]), x + 10 + 72 + 5 + 66 - 26, y + 8 + 21 + 22 + 5 + 56 - 13,
                    COLOR_WHITE, 8, 1);
            // Values raised by a bonus are shown in cyan
            int row1Color = (state[7] > 0) ? COLOR_CYAN : COLOR_WHITE;
            drawText(graphics, messages[0x10], x + 10 + 72 + 5 + 18 - 26, y + 8 + 21 + 22 + 5 - 13, COLOR_WHITE, 8, 0);
            drawText(graphics, Integer.toString(attackPower() + state[7]), x + 10 + 72 + 5 + 66 - 26, y + 8 + 21 + 22
                    + 5 - 13, row1Color, 8, 1);
            int row2Color = (state[8] > 0) ? COLOR_CYAN : COLOR_WHITE;
            drawText(graphics, messages[0x11], x + 10 + 72 + 5 + 18 - 26, y + 8 + 21 + 22 + 5 + 14 - 13, COLOR_WHITE, 8, 0);
            drawText(graphics, Integer.toString(defensePower() + state[8]), x + 10 + 72 + 5 + 66 - 26, y + 8 + 21 + 22
                    + 5 + 14 - 13, row2Color, 8, 1);
            int row3Color = (state[9] > 0) ? COLOR_CYAN : COLOR_WHITE;
            drawText(graphics, messages[0x12], x + 10 + 72 + 5 + 18 - 26, y + 8 + 21 + 22 + 5 + 28 - 13, COLOR_WHITE, 8, 0);
            drawText(graphics, Integer.toString(evasion(state[9])), x + 10 + 72 + 5 + 66 - 26, y + 8 + 21 + 22
                    + 5 + 28 - 13, row3Color, 8, 1);
            int row4Color = (state[10] > 0) ? COLOR_CYAN : COLOR_WHITE;
            drawText(graphics, messages[0x13], x + 10 + 72 + 5 + 18 - 26, y + 8 + 21 + 22 + 5 + 42 - 13, COLOR_WHITE, 8, 0);
            drawText(graphics, Integer.toString(stats[7] + state[10]), x + 10 + 72 + 5 + 66 - 26, y + 8 + 21 + 22 + 5
                    + 42 - 13, row4Color, 8, 1);
            drawText(graphics, messages[0x88], x + 10 + 72 + 5 + 18 - 26, y + 8 + 21 + 22 + 5 + 56 - 13, COLOR_WHITE, 8, 0);
            // The marker moves down 14 pixels per state[28], matching the row spacing. 0 marks the
            // first row and 4 the last.
            drawText(graphics, messages[4], x + 10 + 72 + 5 - 26, y + 8 + 21 + 22 + 5 + 14 * state[28] - 13, COLOR_WHITE,
                    8, 0);
        }
    }



    private void drawTextLines(Graphics graphics, int x, int y) {
        // All five lineBuffers must be non-null. Lines are 17 pixels apart.
        for (int i = 0; i < 5; i++) {
            drawText(graphics, lineBuffers[i].toString(), x + 5, y + 17 * i, COLOR_WHITE, 8, 0);
        }
    }



    private void drawItemMenu(Graphics graphics, int x, int y) {
        int rowColor = COLOR_WHITE;
        int w = 100;
        drawFrame(graphics, x, y, w, 114);
        int count = 0;
        for (int i = 0; i < 9; i++) {
            // state[16] is the first visible entry and state[14] the selected one, both absolute.
            // The highlight compares their difference with the visible row.
            rowColor = (i == state[14] - state[16]) ? COLOR_RED : COLOR_WHITE;
            // -1 ends the list. menuItems has 31 entries, so 30 bag entries and a terminator fit.
            // state[16] + 8 must stay within the array unless a -1 comes first.
            if (menuItems[state[16] + i] == -1) {
                break;
            }
            // A -2 entry shows messages[8] instead of an item name.
            if (menuItems[state[16] + i] == -2) {
                drawText(graphics, messages[8], x + 5 + 18, y + 5 + 20 * i, rowColor, 8, 0);
            } else {
                // Mark items that are currently equipped
                if (slotIndex[state[16] + i] == stats[10] || slotIndex[state[16] + i] == stats[11]
                        || slotIndex[state[16] + i] == stats[12]) {
                    drawText(graphics, messages[2], x + 5 + 12, y + 5 + 20 * i, rowColor, 8, 0);
                }
                drawText(graphics, itemNames[menuItems[state[16] + i]], x + 5 + 18, y + 5 + 20 * i, rowColor, 8, 0);
            }
        }
        drawRotated(graphics, uiImage, x + 8, y + 7 + (state[14] - state[16]) * 20, 43, 27, 4, 7);
        // The info lines are hidden while the -2 entry is selected.
        if (menuItems[state[14]] != -2) {
            drawTextLines(graphics, x, y + 119);
        }
    }



    private void drawFadeOverlay(Graphics graphics, int mode, int frame) {
        // frame is clamped to 0..9, the ten 32 pixel tiles of sprites[7].
        if (frame < 0) {
            frame = 0;
        }
        if (frame > 9) {
            frame = 9;
        }
        // A nonzero mode reads the strip from its right end: frame 0 uses x 288 and 9 uses x 0.
        // The 8x8 grid covers 256x256 pixels.
        if (mode != 0) {
            for (int row = 0; row < 8; row++) {
                for (int col = 0; col < 8; col++) {
                    drawTransformed(graphics, sprites[7], col * 32, row * 32, 32, 32, 288 - 32 * frame, 0, 32, 32);
                }
            }
        } else {
            for (int row = 0; row < 8; row++) {
                for (int col = 0; col < 8; col++) {
                    drawTransformed(graphics, sprites[7], col * 32, row * 32, 32, 32, 32 * frame, 0, 32, 32);
                }
            }
        }
    }



    private void drawStats(Graphics graphics, int x, int y) {
        graphics.setColor(COLOR_BLACK);
        DrawUtil.fillRect(graphics, 0, 0, 176, 220);
        drawFooter(graphics);
        drawText(graphics, playerName, x + 10 + 30, y, COLOR_WHITE, 8, 2);
        drawText(graphics, messages[0xC], x + 2, y + 17, COLOR_WHITE, 8, 0);
        drawText(graphics, Integer.toString(stats[5]), x + 40 + 60, y + 14, COLOR_WHITE, 8, 1);
        drawText(graphics, messages[0xD], x + 2, y + 34, COLOR_WHITE, 8, 0);
        drawText(graphics, Integer.toString(stats[6]), x + 40 + 60, y + 34, COLOR_WHITE, 8, 1);
        drawText(graphics, messages[0xE], x + 2, y + 51, COLOR_WHITE, 8, 0);
        drawText(graphics, Integer.toString(stats[0]), x + 40 + 60, y + 51, COLOR_WHITE, 8, 1);
        drawText(graphics, messages[0x10], x + 2, y + 68, COLOR_WHITE, 8, 0);
        drawText(graphics, Integer.toString(attackPower()), x + 40 + 60, y + 68, COLOR_WHITE, 8, 1);
        drawText(graphics, messages[0x11], x + 2, y + 84, COLOR_WHITE, 8, 0);
        drawText(graphics, Integer.toString(defensePower()), x + 40 + 60, y + 84, COLOR_WHITE, 8, 1);
        drawText(graphics, messages[0x12], x + 2, y + 101, COLOR_WHITE, 8, 0);
        drawText(graphics, Integer.toString(evasion(0)), x + 40 + 60, y + 101, COLOR_WHITE, 8, 1);
        drawText(graphics, messages[0x13], x + 2, y + 118, COLOR_WHITE, 8, 0);
        drawText(graphics, Integer.toString(stats[7]), x + 40 + 60, y + 118, COLOR_WHITE, 8, 1);
        drawText(graphics, messages[0x15], x + 2, y + 10 + 112 + 20, COLOR_WHITE, 8, 0);
        // The slots hold bag positions, not item ids, and bagItems maps them to ids. An empty slot
        // (-1) shows messages[0x18] in red.
        if (stats[10] == -1) {
            drawText(graphics, messages[0x18], x + 10 + 60, y + 10 + 112 + 20, COLOR_RED, 8, 0);
        } else {
            drawText(graphics, itemNames[bagItems[stats[10]]], x + 10 + 60, y + 10 + 112 + 15, COLOR_WHITE, 8, 0);
        }
        drawText(graphics, messages[0x16], x + 2, y + 10 + 112 + 20 + 18, COLOR_WHITE, 8, 0);
        if (stats[11] == -1) {
            drawText(graphics, messages[0x18], x + 10 + 60, y + 10 + 112 + 20 + 18, COLOR_RED, 8, 0);
        } else {
            drawText(graphics, itemNames[bagItems[stats[11]]], x + 10 + 60, y + 10 + 112 + 15 + 18, COLOR_WHITE, 8, 0);
        }
        drawText(graphics, messages[0x17], x + 2, y + 10 + 112 + 20 + 36, COLOR_WHITE, 8, 0);
        if (stats[12] == -1) {
            drawText(graphics, messages[0x18], x + 10 + 60, y + 10 + 112 + 20 + 36, COLOR_RED, 8, 0);
        } else {
            drawText(graphics, itemNames[bagItems[stats[12]]], x + 10 + 60, y + 10 + 112 + 20 + 36, COLOR_WHITE, 8,
                    0);
        }
    }



    private void drawCompactMenu(Graphics graphics, int x, int y, int width, int height, String[] items, int selected) {
        drawFrame(graphics, x, y, width, height);
        for (int i = 0; i < items.length; i++) {
            int rowColor = (i == selected) ? COLOR_RED : COLOR_WHITE;
            drawText(graphics, items[i], x + 5 + 18, y + 5 + 18 * i, rowColor, 8, 0);
        }
        // When selected lies outside items, no row is highlighted but the cursor is still drawn at
        // that offset.
        drawRotated(graphics, uiImage, x + 5, y + 8 + selected * 18, 43, 27, 4, 7);
    }



    // Draws a 9x9 section of the 32x32 map around the current position with 5 pixel cells
    private void drawMapSmall(Graphics graphics, int baseX, int baseY) {
        int size = 9;
        int cellW = 5;
        int cellH = 5;
        // stats[8] packs the position as y * 32 + x, so 70 gives cursorX 6 and cursorY 2.
        int cursorX = stats[8] % 32;
        int cursorY = stats[8] / 32;

        int offsetTileX = state[38];
        int offsetTileY = state[39];

        int xPad = 2;
        int yPad = 6;

        for (int iy = 0; iy < size; iy++) {
            for (int ix = 0; ix < size; ix++) {
                drawMode = 0;
                // The window spans offset - 6 to offset + 2. The tile at state[38], state[39]
                // therefore lands in column and row 6, not in the centre.
                int globalX = offsetTileX - 6 + ix;
                int globalY = offsetTileY - 6 + iy;
                int drawX = baseX + xPad + cellW * ix + 50;
                int drawY = baseY + yPad + cellH * iy + 50;
                // Cells outside the 32x32 map take the tile at source 0,0. Cells whose cellType is
                // not 1 are filled gray (0x808080).
                if (globalX >= 0 && globalY >= 0 && globalX < 32 && globalY < 32) {
                    if (isRevealed(globalX, globalY) == 1) {
                        int val = mapData[globalX + globalY * 32];
                        if (val == 0) {
                            drawTransformed(graphics, miniMapTiles, drawX, drawY, cellW, cellH, 10, 0, cellW, cellH);
                        } else if (val == 1) {
                            drawTransformed(graphics, miniMapTiles, drawX, drawY, cellW, cellH, 5, 0, cellW, cellH);
                        } else if (val == 2) {
                            drawTransformed(graphics, miniMapTiles, drawX, drawY, cellW, cellH, 0, 5, cellW, cellH);
                        } else if (val == 3) {
                            drawTransformed(graphics, miniMapTiles, drawX, drawY, cellW, cellH, 5, 5, cellW, cellH);
                        } else if (val == 4 || val == 5) {
                            drawTransformed(graphics, miniMapTiles, drawX, drawY, cellW, cellH, 15, 0, cellW, cellH);
                        } else {
                            drawTransformed(graphics, miniMapTiles, drawX, drawY, cellW, cellH, 5, 0, cellW, cellH);
                            if (val == 9) {
                                // blinkCounter is shared by every value 9 cell in both map views
                                // and carries over between frames. The yellow (0xFFFF00) fill
                                // appears on every second such cell drawn, and the count wraps
                                // back to 0 at 2.
                                blinkCounter++;
                                if (blinkCounter % 2 == 0) {
                                    graphics.setColor(COLOR_YELLOW);
                                    DrawUtil
                                            .fillRect(graphics, drawX + 2, drawY + 2, cellW - 1, cellH - 1);
                                    if (blinkCounter == 2) {
                                        blinkCounter = 0;
                                    }
                                }
                            }
                        }
                    } else {
                        graphics.setColor(COLOR_GRAY);
                        DrawUtil.fillRect(graphics, drawX + offsetX, drawY + offsetY, cellW, cellH);
                    }
                } else {
                    drawTransformed(graphics, miniMapTiles, drawX, drawY, cellW, cellH, 0, 0, cellW, cellH);
                }
                if (globalX == cursorX && globalY == cursorY) {
                    drawTransformed(graphics, miniMapTiles, drawX, drawY, cellW, cellH, 10, 5, cellW, cellH);
                    // drawMode holds the stats[9] value only for the second marker draw. It is
                    // reset to 0 for every cell and after the loop. A stats[9] outside 0..3 leaves
                    // it at 0.
                    if (stats[9] == 0) {
                        drawMode = 0;
                    } else if (stats[9] == 1) {
                        drawMode = 5;
                    } else if (stats[9] == 2) {
                        drawMode = 3;
                    } else if (stats[9] == 3) {
                        drawMode = 6;
                    }
                    drawTransformed(graphics, miniMapTiles, drawX, drawY, cellW, cellH, 15, 5, cellW, cellH);
                }
            }
        }
        drawMode = 0;
    }



    // Same as drawMapSmall with 10 pixel cells, followed by the coordinates
    private void drawMapBig(Graphics graphics, int baseX, int baseY) {
        System.out.println("drawMap_Big");
        int size = 9;
        int cellW = 10;
        int cellH = 10;
        int cursorX = stats[8] % 32;
        int cursorY = stats[8] / 32;

        int offsetTileX = state[38];
        int offsetTileY = state[39];

        int xPad = 2;
        int yPad = 6;

        for (int iy = 0; iy < size; iy++) {
            for (int ix = 0; ix < size; ix++) {
                drawMode = 0;
                int globalX = offsetTileX - 6 + ix;
                int globalY = offsetTileY - 6 + iy;
                // The layout matches drawMapSmall with 10 pixel cells from sprites[6], so source
                // offsets are doubled. The yellow fill stays 4x4.
                int drawX = baseX + xPad + cellW * ix + 42;
                int drawY = baseY + yPad + cellH * iy + 40;
                if (globalX >= 0 && globalY >= 0 && globalX < 32 && globalY < 32) {
                    if (isRevealed(globalX, globalY) == 1) {
                        int val = mapData[globalX + globalY * 32];
                        if (val == 0) {
                            drawTransformed(graphics, sprites[6], drawX, drawY, cellW, cellH, 20, 0, cellW, cellH);
                        } else if (val == 1) {
                            drawTransformed(graphics, sprites[6], drawX, drawY, cellW, cellH, 10, 0, cellW, cellH);
                        } else if (val == 2) {
                            drawTransformed(graphics, sprites[6], drawX, drawY, cellW, cellH, 0, 10, cellW, cellH);
                        } else if (val == 3) {
                            drawTransformed(graphics, sprites[6], drawX, drawY, cellW, cellH, 10, 10, cellW, cellH);
                        } else if (val == 4 || val == 5) {
                            drawTransformed(graphics, sprites[6], drawX, drawY, cellW, cellH, 30, 0, cellW, cellH);
                        } else {
                            drawTransformed(graphics, sprites[6], drawX, drawY, cellW, cellH, 10, 0, cellW, cellH);
                            if (val == 9) {
                                blinkCounter++;
                                if (blinkCounter % 2 == 0) {
                                    graphics.setColor(COLOR_YELLOW);
                                    DrawUtil
                                            .fillRect(graphics, drawX + 2, drawY + 2, 4, 4);
                                    if (blinkCounter == 2) {
                                        blinkCounter = 0;
                                    }
                                }
                            }
                        }
                    } else {
                        graphics.setColor(COLOR_GRAY);
                        DrawUtil.fillRect(graphics, drawX + offsetX, drawY + offsetY, cellW, cellH);
                    }
                } else {
                    drawTransformed(graphics, sprites[6], drawX, drawY, cellW, cellH, 0, 0, cellW, cellH);
                }
                if (globalX == cursorX && globalY == cursorY) {
                    drawTransformed(graphics, sprites[6], drawX, drawY, cellW, cellH, 20, 10, cellW, cellH);
                    if (stats[9] == 0) {
                        drawMode = 0;
                    } else if (stats[9] == 1) {
                        drawMode = 5;
                    } else if (stats[9] == 2) {
                        drawMode = 3;
                    } else if (stats[9] == 3) {
                        drawMode = 6;
                    }
                    drawTransformed(graphics, sprites[6], drawX, drawY, cellW, cellH, 30, 10, cellW, cellH);
                }
            }
        }
        drawMode = 0;
        drawText(graphics, messages[0x19], screenWidth / 2, baseY + yPad + 10, COLOR_WHITE, 8, 2);
        drawText(graphics, messages[0x1A], baseX + 5, baseY + yPad + 10 + 12, COLOR_WHITE, 8, 0);
        drawText(graphics, messages[0x1B], baseX + 100, baseY + yPad + 10 + 12, COLOR_WHITE, 8, 0);
        // The coordinates are shown as 30 minus the row and the column minus 1. Position 70 shows
        // 28 and 5.
        drawText(graphics, Integer.toString(30 - stats[8] / 32), baseX + 50, baseY + yPad + 10 + 12, COLOR_WHITE, 8, 1);
        drawText(graphics, Integer.toString(-1 + stats[8] % 32), baseX + 130 + 18, baseY + yPad + 10 + 12, COLOR_WHITE, 8, 1);
    }



    // Shows the current and resulting value for the selected item in the item menu
    private void drawInfoBox(Graphics graphics, int startX, int startY) {
        // The -1 and -2 entries show no box, and item types other than 0..2 draw nothing.
        int itemIndex = menuItems[state[14]];
        if (itemIndex != -1 && itemIndex != -2) {
            int itemType = itemData[itemIndex][0];
            int bonusA, bonusB, bonusC, bonusD, bonusE;
            bonusA = 0;
            bonusB = 0;
            bonusC = 0;
            bonusD = 0;
            bonusE = 0;
            if (itemType == 0) {
                drawFrame(graphics, startX, startY, 72, 22);
                drawText(graphics, messages[0x1C], startX + 5, startY + 5, COLOR_RED, 8, 0);
                bonusA = attackPower();
                bonusB = stats[2] + itemData[itemIndex][3];
                drawText(graphics, Integer.toString(bonusA), startX + 5 + 26, startY + 5, COLOR_WHITE, 8, 1);
                drawText(graphics, Integer.toString(bonusB), startX + 5 + 21 + 36, startY + 5, COLOR_WHITE, 8, 1);
            } else if (itemType == 1) {
                drawFrame(graphics, startX, startY, 72, 22);
                drawText(graphics, messages[0x1D], startX + 5, startY + 5, COLOR_RED, 8, 0);
                // The current total is stats[3] plus the values of the items in slots stats[12]
                // and stats[11]. The preview keeps slot 12 and puts the selected item in place of
                // slot 11. An empty slot (-1) adds nothing. Example: base 5, slot 12 item 3, slot
                // 11 item 2 and selected item 4 show 10, then 12.
                bonusA = stats[12] != -1 ? (stats[3] + itemData[bagItems[stats[12]]][3]) : stats[3];
                bonusB = stats[11] != -1 ? (bonusA + itemData[bagItems[stats[11]]][3]) : bonusA;
                bonusC = bonusA + itemData[itemIndex][3];
                drawText(graphics, Integer.toString(bonusB), startX + 5 + 26, startY + 5, COLOR_WHITE, 8, 1);
                drawText(graphics, Integer.toString(bonusC), startX + 5 + 21 + 36, startY + 5, COLOR_WHITE, 8, 1);
            } else if (itemType == 2) {
                drawFrame(graphics, startX, startY, 72, 22);
                drawText(graphics, messages[0x1D], startX + 5, startY + 5, COLOR_RED, 8, 0);
                // This mirrors type 1 with the slots swapped: the preview keeps stats[11] and puts
                // the selected item in place of stats[12].
                bonusA = stats[11] != -1 ? (stats[3] + itemData[bagItems[stats[11]]][3]) : stats[3];
                bonusB = stats[12] != -1 ? (bonusA + itemData[bagItems[stats[12]]][3]) : bonusA;
                bonusC = bonusA + itemData[itemIndex][3];
                drawText(graphics, Integer.toString(bonusB), startX + 5 + 26, startY + 5, COLOR_WHITE, 8, 1);
                drawText(graphics, Integer.toString(bonusC), startX + 5 + 21 + 36, startY + 5, COLOR_WHITE, 8, 1);
            }
        }
    }



    // --- Methods ---

    private void drawBadge(Graphics graphics, int x, int y) {
        // Reset because a previous draw may have left another mode set.
        drawMode = 0;
        DrawUtil.drawImage(graphics, sprites[3], x, y - 12, Graphics.LEFT | Graphics.TOP);
    }



    // ------------------------------------------------------------------
    // Draw HUD bar
    // ------------------------------------------------------------------

    public void drawHud(Graphics graphics) {
        int digitCount = 0;
        int digit = 0;

        drawMode = 0;

        // ---- 1. Left bar: pink fill ----
        drawRotated(graphics, uiImage, 8, 5, 0, 0, 10, 9);
        graphics.setColor(255, 68, 85);
        // Bar length is stats[6] * 56 / maxHitPoints[stats[5] - 1]. For example, stats[6] = 15 at stats[5] =
        // 2 gives 15 * 56 / 30 = 28, half of the 56-pixel bar. stats[5] must be 1..21 to index the
        // table. Rows 8 and 10 take the colour and row 9 is drawn white, then the frame sprite is
        // drawn on top.
        DrawUtil.drawLine(graphics, 23, 8, (stats[6] * 56) / maxHitPoints[stats[5] - 1] + 23, 8);
        DrawUtil.drawLine(graphics, 23, 10, (stats[6] * 56) / maxHitPoints[stats[5] - 1] + 23, 10);
        graphics.setColor(COLOR_WHITE);
        DrawUtil.drawLine(graphics, 23, 9, (stats[6] * 56) / maxHitPoints[stats[5] - 1] + 23, 9);
        drawRotated(graphics, uiImage, 22, 7, 14, 5, 60, 5);

        // ---- 2. Right bar: green fill ----
        graphics.setColor(40, 237, 33);

        // Same layout as the left bar but with stats[0] over levelThresholds, also indexed by stats[5] -
        // 1.
        DrawUtil.drawLine(graphics, 108, 8, (stats[0] * 56) / levelThresholds[stats[5] - 1] + 108, 8);
        DrawUtil.drawLine(graphics, 108, 10, (stats[0] * 56) / levelThresholds[stats[5] - 1] + 108, 10);
        graphics.setColor(COLOR_WHITE);
        DrawUtil.drawLine(graphics, 108, 9, (stats[0] * 56) / levelThresholds[stats[5] - 1] + 108, 9);
        drawRotated(graphics, uiImage, 107, 7, 14, 5, 60, 5);

        // ---- 3. Level number display (one digit per icon) ----
        int higherDigits = stats[5] / 10;
        digitCount++;

        for (; higherDigits > 0; higherDigits /= 10) {
            digitCount++;
        }

        // A single digit is shown with a leading zero
        if (digitCount == 1) {
            digitCount++;
            // True only for a one-digit level, which then gets a zero in the second slot.
            levelLeadingZero = true;
        } else {
            levelLeadingZero = false;
        }

        int[] levelDigits = new int[digitCount];
        int digitIndex = 0;

        if (levelLeadingZero) {
            levelDigits[1] = 0;
        }

        higherDigits = stats[5] / 10;
        // Slot 0 holds the ones digit and higher slots hold higher digits. For example, stats[5] = 7
        // gives {7, 0} and stats[5] = 12 gives {2, 1}.
        levelDigits[0] = stats[5] % 10;

        while (higherDigits > 0) {
            digitIndex++;
            digit = higherDigits % 10;
            higherDigits /= 10;
            levelDigits[digitIndex] = digit;
        }

        for (int i = 0; i < levelDigits.length; i++) {
            // Slot i is drawn at x = 97 - 9i, so the ones digit is rightmost. The atlas x is digit
            // * 8.
            drawRotated(graphics, uiImage, 97 - i * 9, 6, levelDigits[i] * 8, 10, 7, 7);
        }

        // ---- 4. Location name + facing direction ----
        if (state[47] == 9) {
            drawText(graphics, "Home", 14, 191, COLOR_WHITE, 8, 0);
        } else if (state[47] == 10) {
            drawText(graphics, floorNames[state[49]], 25, 191, COLOR_WHITE, 8, 0);

            // Facing arrow
            if (stats[9] == 0) {
                // Atlas x for facings 0, 1, 2 and 3 is 0, 13, 39 and 26. Facings 2 and 3 are not
                // in atlas order.
                drawRotated(graphics, uiImage, 12, 188, 0, 37, 13, 13);
            } else if (stats[9] == 1) {
                drawRotated(graphics, uiImage, 12, 188, 13, 37, 13, 13);
            } else if (stats[9] == 2) {
                drawRotated(graphics, uiImage, 12, 188, 39, 37, 13, 13);
            } else {
                drawRotated(graphics, uiImage, 12, 188, 26, 37, 13, 13);
            }
        }

        // ---- 5. Number display ----
        drawText(graphics, Integer.toString(stats[1]), 140, 191, COLOR_WHITE, 8, 0);
    }



    // ------------------------------------------------------------------
    // Draw black-filled frame (light outer border, dark inner border)
    // ------------------------------------------------------------------

    private void drawFrame(Graphics graphics, int x, int y, int width, int height) {
        int nX = x + offsetX;
        int nY = y + offsetY;

        drawMode = 0;

        // Dark fill
        graphics.setColor(COLOR_BLACK);
        // The fill is inset 2 pixels on each side. For example, width 20 fills 16 pixels from x +
        // 2.
        DrawUtil.fillRect(graphics, nX + 2, nY + 2, width - 4, height - 4);

        // Inner border lines
        graphics.setColor(0x2f2f02);
        DrawUtil.fillRect(graphics, nX + 2, nY + 1, width - 2, 1);
        DrawUtil.fillRect(graphics, nX + 1, nY + 1, 1, height - 2);
        DrawUtil.fillRect(graphics, nX + 1, nY + height - 2, width - 2, 1);
        DrawUtil.fillRect(graphics, nX + width - 2, nY + 1, 1, height - 2);

        // Outer border lines
        graphics.setColor(0x9e9d30);
        // The outer lines stop one pixel short of each corner, so the corners stay cut, and the
        // 6x6 accent sprites drawn afterwards cover them.
        DrawUtil.fillRect(graphics, nX + 1, nY, width - 2, 1);
        DrawUtil.fillRect(graphics, nX, nY + 1, 1, height - 2);
        DrawUtil.fillRect(graphics, nX + 2, nY + height - 1, width - 2, 1);
        DrawUtil.fillRect(graphics, nX + width - 1, nY + 1, 1, height - 2);

        // Corner dots
        DrawUtil.fillRect(graphics, nX + 2, nY + 2, 1, 1);
        DrawUtil.fillRect(graphics, nX + 2, nY + height - 3, 1, 1);
        DrawUtil.fillRect(graphics, nX + width - 3, nY + 2, 1, 1);
        DrawUtil.fillRect(graphics, nX + width - 3, nY + height - 3, 1, 1);

        // Corner accent sprites
        drawRotated(graphics, uiImage, nX - 2, nY - 1, 0, 27, 6, 6);
        drawRotated(graphics, uiImage, nX + width - 3, nY - 2, 7, 27, 6, 6);
        drawRotated(graphics, uiImage, nX - 2, nY + height - 3, 14, 27, 6, 6);
        drawRotated(graphics, uiImage, nX + width - 4, nY + height - 4, 21, 27, 6, 6);
    }



    // ------------------------------------------------------------------
    // Draw 3D dungeon corridor view
    // ------------------------------------------------------------------

    private void drawCorridorView(Graphics graphics, int nBaseX, int nBaseY) {
        int nCenterGrid;
        int nMask;

        // Perspective cell offsets [depth][lateral]
        int[][] perspective = {
            {  3,  2 }, {  3, -2 }, {  3,  1 }, {  3, -1 }, {  3, 0 },
            {  2,  1 }, {  2, -1 }, {  2,  0 },
            {  1,  1 }, {  1, -1 }, {  1,  0 },
            {  0,  1 }, {  0, -1 }
        };

        // Each table has 13 rows that line up with perspective by index. All-zero rows belong to
        // cell and piece combinations this view never uses.
        int[][] frontWallDest = {
            { 0, 38,  5, 65 }, {215, 38,  5, 65 }, {  5, 38, 70, 65 },
            {145, 38, 70, 65 }, { 75, 38, 70, 65 }, {  0, 25, 50, 92 },
            {170, 25, 50, 92 }, { 50, 25,120, 92 }, {  0,  8, 16,126 },
            {204,  8, 16,126 }, { 16,  8,188,126 },
            {  0,  0,  0,  0 }, {  0,  0,  0,  0 }
        };

        int[][] sideWallDest = {
            {  5, 38, 16, 65 }, {199, 38, 16, 65 }, { 75, 38, 16, 65 },
            {129, 38, 16, 65 }, {  0,  0,  0,  0 }, { 50, 25, 25, 92 },
            {145, 25, 25, 92 }, {  0,  0,  0,  0 }, { 16,  8, 34,126 },
            {170,  8, 34,126 }, {  0,  0,  0,  0 },
            {  0,  0, 16,142 }, {204,  0, 16,142 }
        };

        int[][] frontWallSrc = {
            { 65, 0,  5, 65 }, {  0, 0,  5, 65 }, {  0, 0, 70, 65 },
            {  0, 0, 70, 65 }, {  0, 0, 70, 65 }, { 70, 0, 50, 92 },
            {  0, 0, 50, 92 }, {  0, 0,120, 92 }, {172, 0, 16,126 },
            {  0, 0, 16,126 }, {  0, 0,188,126 },
            {  0, 0,  0,  0 }, {  0, 0,  0,  0 }
        };

        int[][] sideWallSrc = {
            {  0, 0, 16, 65 }, {  0, 0, 16, 65 }, {  0, 0, 16, 65 },
            {  0, 0, 16, 65 }, {  0, 0,  0,  0 }, {  0, 0, 25, 92 },
            {  0, 0, 25, 92 }, {  0, 0,  0,  0 }, {  0, 0, 34,126 },
            {  0, 0, 34,126 }, {  0, 0,  0,  0 },
            {  0, 0, 16,142 }, {  0, 0, 16,142 }
        };

        int[][] doorHalfDest = {
            {  0, 0,  0,  0 }, {  0, 0,  0,  0 }, { 20, 63, 16, 40 },
            {164, 63, 16, 40 }, { 94, 63, 16, 40 }, {  0, 53, 26, 64 },
            {194, 53, 26, 64 }, { 84, 53, 26, 64 },
            {  0, 0,  0,  0 }, {  0, 0,  0,  0 }, { 66, 30, 44,104 },
            {  0, 0,  0,  0 }, {  0, 0,  0,  0 }
        };

        int[][] doorSideDest = {
            { 10, 69,  6, 32 }, {204, 69,  6, 32 }, { 80, 69,  6, 32 },
            {134, 69,  6, 32 }, {  0,  0,  0,  0 }, { 56, 60, 14, 57 },
            {150, 60, 14, 57 }, {  0,  0,  0,  0 }, { 24, 42, 19, 90 },
            {177, 42, 19, 90 }, {  0,  0,  0,  0 },
            {  0,  0,  0,  0 }, {  0,  0,  0,  0 }
        };

        int[][] doorHalfSrc = {
            {  0, 0,  0,  0 }, {  0, 0,  0,  0 }, { 44, 64, 16, 40 },
            { 44, 64, 16, 40 }, { 44, 64, 16, 40 }, { 44,  0, 26, 64 },
            { 44,  0, 26, 64 }, { 44,  0, 26, 64 },
            {  0,  0,  0,  0 }, {  0, 0,  0,  0 }, {  0, 0, 44,104 },
            {  0,  0,  0,  0 }, {  0, 0,  0,  0 }
        };

        int[][] doorSideSrc = {
            { 33, 0,  6, 32 }, { 33, 0,  6, 32 }, { 33, 0,  6, 32 },
            { 33, 0,  6, 32 }, {  0, 0,  0,  0 }, { 19, 0, 14, 57 },
            { 19, 0, 14, 57 }, {  0, 0,  0,  0 }, {  0, 0, 19, 90 },
            {  0, 0, 19, 90 }, {  0, 0,  0,  0 },
            {  0, 0,  0,  0 }, {  0, 0,  0,  0 }
        };

        // Bit n refers to perspective row n. sideHideBits[10] = 0x36c covers rows 2, 3, 5, 6, 8 and
        // 9.
        int[] frontHideBits = {
            0x0, 0x0, 0x0, 0x0, 0x0,
            0x5, 0xa, 0x10, 0x21, 0x42, 0x90, 0x1, 0x2
        };

        int[] sideHideBits = {
            0x0, 0x0, 0x1, 0x2, 0xc,
            0x1, 0x2, 0xc, 0x1, 0x2, 0x36c, 0x0, 0x0
        };

        int nLeftCol = 0;
        int nRightCol = 0;
        int nGridCol = 0;
        // Ceiling and floor use mode 2 when state[37] is 1.
        if (state[37] == 1) {
            drawMode = 2;
        } else {
            drawMode = 0;
        }


        // ------------------------------------------------------------------
        // 1. Draw ceiling and floor background
        // ------------------------------------------------------------------
        for (int i = 0; i < 4; i++) {
            // Four 44-pixel columns cover 176 pixels. The floor tile is placed so its bottom edge
            // sits at nBaseY + 142.
            DrawUtil.drawImage(graphics, tileImages[0],
                nBaseX + 44 * i + offsetX,
                nBaseY + offsetY, Graphics.LEFT | Graphics.TOP);
            DrawUtil.drawImage(graphics, tileImages[1],
                nBaseX + 44 * i + offsetX,
                nBaseY + 142 - tileImages[1].getHeight() + offsetY, Graphics.LEFT | Graphics.TOP);
        }

        // ------------------------------------------------------------------
        // 2. Draw dungeon corridor walls and doors
        // ------------------------------------------------------------------
        drawMode = 0;
        nCenterGrid = 0;
        nMask = 0;

        // Pre-scan: determine which cells are open passages
        for (int i = 2; i < 13; i++) {
            // Map index of the cell seen at this depth and lateral offset. For example, with stats[8]
            // = 500 (row 15, column 20), facing 0 and cell 5 (depth 2, lateral 1), the index is
            // 500 + (-32 * 2) + (-1 * 1) = 435. Only the 0..1023 range is checked; the row is not.
            nGridCol = stats[8] + directionOffsets[stats[9]][0] * perspective[i][0]
                             + directionOffsets[stats[9]][1] * perspective[i][1];
            if (nGridCol >= 0 && nGridCol < 1024) {
                boolean open = (mapData[nGridCol] == 0)
                            || (mapData[nGridCol] == 4)
                            || (mapData[nGridCol] == 5);
                if (open) {
                    // When cell i is open, the bits of frontHideBits[i] are set in nCenterGrid and
                    // the bits of sideHideBits[i] in nMask, and those bits suppress pieces of other
                    // cells. For example, frontHideBits[10] = 0x90 sets bits 4 and 7, so the front
                    // faces of cells (3,0) and (2,0) are skipped. The scan starts at 2, so cells 0
                    // and 1 never set bits.
                    nCenterGrid |= frontHideBits[i];
                    nMask       |= sideHideBits[i];
                }
            }
        }

        // Main draw loop: walls and doors for each cell
        for (int i = 0; i < 13; i++) {
            // perspective runs from depth 3 down to depth 0, so nearer pieces are drawn over
            // farther ones. Reordering perspective, or any table indexed alongside it, changes
            // what overlaps what.
            nGridCol = stats[8] + directionOffsets[stats[9]][0] * perspective[i][0]
                             + directionOffsets[stats[9]][1] * perspective[i][1];
            // Indices outside the 32x32 map are skipped, so nothing is drawn for cells beyond the
            // map edge.
            if (nGridCol < 0 || nGridCol >= 1024) continue;
            if (mapData[nGridCol] == 9) {
                // Cell type 9: nothing drawn
            }

            if (mapData[nGridCol] == 3) {
                // Cell type 3: sprite in the upper half
                drawMode = 0;
                // Depth 2 draws the 34x43 piece at design x 0, 186 or 93 for lateral 1, -1 or 0.
                // Depth 1 draws the 64x80 piece only when the cell is straight ahead.
                if (perspective[i][0] == 2) {
                    if (perspective[i][1] == 1) {
                        // Design coordinates are in a 220x224 space and scaled by screenWidth/220
                        // and screenHeight/224, rounding down. For example, at screenWidth 176, x
                        // 186 becomes 32736 / 220 = 148.
                        drawTransformed(graphics, sprites[4],
                            (screenWidth * nBaseX) / 220,
                            screenHeight * (nBaseY + 27) / 224,
                            34, 43, (screenWidth * 64) / 220, 0,
                            (screenWidth * 34) / 220, (screenHeight * 43) / 224);
                    } else if (perspective[i][1] == -1) {
                        drawTransformed(graphics, sprites[4],
                            (screenWidth * (nBaseX + 186)) / 220,
                            screenHeight * (nBaseY + 27) / 224,
                            34, 43, (screenWidth * 64) / 220, 0,
                            (screenWidth * 34) / 220, (screenHeight * 43) / 224);
                    } else {
                        drawTransformed(graphics, sprites[4],
                            (screenWidth * (nBaseX + 93)) / 220,
                            screenHeight * (nBaseY + 27) / 224,
                            34, 43, (screenWidth * 64) / 220, 0,
                            (screenWidth * 34) / 220, (screenHeight * 43) / 224);
                    }
                } else if (perspective[i][0] == 1) {
                    if (perspective[i][1] == 0) {
                        drawTransformed(graphics, sprites[4],
                            (screenWidth * (nBaseX + 78)) / 220,
                            screenHeight * (nBaseY + 9) / 224,
                            64, 80, 0, 0,
                            (screenWidth * 64) / 220, (screenHeight * 80) / 224);
                    }
                }
            } else if (mapData[nGridCol] == 2) {
                // Cell type 2: same sprite in the lower half, drawn with mode 1
                drawMode = 1;
                // These are the same positions as cell type 3 shifted 44 design pixels down: 27
                // becomes 71 and 9 becomes 53.
                if (perspective[i][0] == 2) {
                    if (perspective[i][1] == 1) {
                        drawTransformed(graphics, sprites[4],
                            (screenWidth * nBaseX) / 220,
                            screenHeight * (nBaseY + 71) / 224,
                            34, 43, (screenWidth * 64) / 220, 0,
                            (screenWidth * 34) / 220, (screenHeight * 43) / 224);
                    } else if (perspective[i][1] == -1) {
                        drawTransformed(graphics, sprites[4],
                            (screenWidth * (nBaseX + 186)) / 220,
                            screenHeight * (nBaseY + 71) / 224,
                            34, 43, (screenWidth * 64) / 220, 0,
                            (screenWidth * 34) / 220, (screenHeight * 43) / 224);
                    } else {
                        drawTransformed(graphics, sprites[4],
                            (screenWidth * (nBaseX + 93)) / 220,
                            screenHeight * (nBaseY + 71) / 224,
                            34, 43, (screenWidth * 64) / 220, 0,
                            (screenWidth * 34) / 220, (screenHeight * 43) / 224);
                    }
                } else if (perspective[i][0] == 1 && perspective[i][1] == 0) {
                    drawTransformed(graphics, sprites[4],
                        (screenWidth * (nBaseX + 78)) / 220,
                        screenHeight * (nBaseY + 53) / 224,
                        64, 80, 0, 0,
                        (screenWidth * 64) / 220, (screenHeight * 80) / 224);
                }
            }

            // Open cells and doors
            if (mapData[nGridCol] == 0
                    || mapData[nGridCol] == 4
                    || mapData[nGridCol] == 5) {
                drawMode = 0;

                // Front wall face
                if (perspective[i][0] != 0) {
                    // The front face is drawn only if no open cell in the pre-scan marked this
                    // cell's bit.
                    if ((nCenterGrid & (1 << i)) == 0) {
                        drawTransformed(graphics, tileImages[perspective[i][0] + 3],
                            (screenWidth * (nBaseX + frontWallDest[i][0])) / 220,
                            screenHeight * (nBaseY + frontWallDest[i][1]) / 224,
                            (screenWidth * frontWallDest[i][2]) / 220,
                            (screenHeight * frontWallDest[i][3]) / 224,
                            (screenWidth * frontWallSrc[i][0]) / 220,
                            (screenHeight * frontWallSrc[i][1]) / 224,
                            (screenWidth * frontWallSrc[i][2]) / 220 + 1,
                            (screenHeight * frontWallSrc[i][3]) / 224);
                    }
                }

                // Side wall strip; tile variant chosen by side and state[37]
                if ((nMask & (1 << i)) == 0) {
                    // drawMode only selects the side-strip tile variant here. Lateral > 0 with
                    // state[37] == 0 gives 1, otherwise 0. Lateral <= 0 gives 3 when state[37] == 0,
                    // otherwise 2. It is reset to 0 before each draw call.
                    if (perspective[i][1] > 0) {
                        if (state[37] == 0) {
                            drawMode = 1;
                        } else {
                            drawMode = 0;
                        }
                    } else if (state[37] == 0) {
                        drawMode = 3;
                    } else {
                        drawMode = 2;
                    }

                    int nMidDepth = 0;
                    // nMidDepth is 12 + 2 * depth. The variant tile is therefore tileImages[19 +
                    // 3 * depth + k] with k = 0, 1 or 2. At depth 3 with k = 2 that is 30, the
                    // last of the 31 slots. Variant 0 instead uses tileImages[7 + depth].
                    if (perspective[i][0] == 0) nMidDepth = 12;
                    else if (perspective[i][0] == 1) nMidDepth = 14;
                    else if (perspective[i][0] == 2) nMidDepth = 16;
                    else if (perspective[i][0] == 3) nMidDepth = 18;

                    // Restores the selector value after drawing. Every later draw in this loop
                    // sets drawMode again before use.
                    int nPrevDraw = drawMode;
                    if (drawMode == 1) {
                        drawMode = 0;
                        drawTransformed(graphics, tileImages[perspective[i][0] + 7 + nMidDepth + 2],
                            ((nBaseX + sideWallDest[i][0]) * screenWidth) / 220,
                            ((nBaseY + sideWallDest[i][1]) * screenHeight) / 224,
                            sideWallDest[i][2], sideWallDest[i][3],
                            (sideWallSrc[i][0] * screenWidth) / 220,
                            (sideWallSrc[i][1] * screenHeight) / 224,
                            (sideWallSrc[i][2] * screenWidth) / 220 + 1,
                            (sideWallSrc[i][3] * screenHeight) / 224);
                    } else if (drawMode == 2) {
                        drawMode = 0;
                        drawTransformed(graphics, tileImages[perspective[i][0] + 7 + nMidDepth + 1],
                            ((nBaseX + sideWallDest[i][0]) * screenWidth) / 220,
                            ((nBaseY + sideWallDest[i][1]) * screenHeight) / 224,
                            sideWallDest[i][2], sideWallDest[i][3],
                            (sideWallSrc[i][0] * screenWidth) / 220,
                            (sideWallSrc[i][1] * screenHeight) / 224,
                            (sideWallSrc[i][2] * screenWidth) / 220 + 1,
                            (sideWallSrc[i][3] * screenHeight) / 224);
                    } else if (drawMode == 3) {
                        drawMode = 0;
                        drawTransformed(graphics, tileImages[perspective[i][0] + 7 + nMidDepth],
                            ((nBaseX + sideWallDest[i][0]) * screenWidth) / 220,
                            ((nBaseY + sideWallDest[i][1]) * screenHeight) / 224,
                            sideWallDest[i][2], sideWallDest[i][3],
                            (sideWallSrc[i][0] * screenWidth) / 220,
                            (sideWallSrc[i][1] * screenHeight) / 224,
                            (sideWallSrc[i][2] * screenWidth) / 220 + 1,
                            (sideWallSrc[i][3] * screenHeight) / 224);
                    } else {
                        drawMode = 0;
                        drawTransformed(graphics, tileImages[perspective[i][0] + 7],
                            (nBaseX + sideWallDest[i][0]) * screenWidth / 220,
                            (nBaseY + sideWallDest[i][1]) * screenHeight / 224,
                            sideWallDest[i][2], sideWallDest[i][3],
                            (sideWallSrc[i][0] * screenWidth) / 220,
                            (sideWallSrc[i][1] * screenHeight) / 224,
                            (sideWallSrc[i][2] * screenWidth) / 220 + 1,
                            (sideWallSrc[i][3] * screenHeight) / 224);
                    }
                    drawMode = nPrevDraw;
                }

                // Door halves and side pieces (not for cells at depth 0)
                if (perspective[i][0] != 0) {
                    boolean isEntranceDoor = false;
                    // Cell 960 is row 30, column 0. On the floor whose floorNames index is 3, it is
                    // drawn with the door tiles 11 and 12 instead of 2 and 3. It must still hold
                    // 0, 4 or 5 to get here.
                    if (state[49] == 3 && nGridCol == 960) {
                        isEntranceDoor = true;
                    }

                    // Door (cell 4 or 5) or the special cell 960 on floor 3
                    if (mapData[nGridCol] == 4
                            || mapData[nGridCol] == 5
                            || isEntranceDoor) {
                        drawMode = 0;
                        // Door halves share the front-face visibility bit, so a door is hidden
                        // exactly when its front face would be.
                        if ((nCenterGrid & (1 << i)) == 0) {
                            // Side cell at depth 2: one half of the door
                            if (perspective[i][0] == 2 && perspective[i][1] != 0) {
                                // A depth-2 side cell shows only one post. Lateral 1 draws it with
                                // mode 2 and lateral -1 with mode 0.
                                if (perspective[i][1] == 1) {
                                    drawMode = 2;
                                }

                                if (isEntranceDoor) {
                                    drawTransformed(graphics, tileImages[11],
                                        (screenWidth * (nBaseX + doorHalfDest[i][0])) / 220,
                                        (screenHeight * (nBaseY + doorHalfDest[i][1])) / 224,
                                        doorHalfDest[i][2], doorHalfDest[i][3],
                                        (screenWidth * doorHalfSrc[i][0]) / 220,
                                        (screenHeight * doorHalfSrc[i][1]) / 224,
                                        (screenWidth * doorHalfSrc[i][2]) / 220,
                                        (screenHeight * doorHalfSrc[i][3]) / 224);
                                } else {
                                    drawTransformed(graphics, tileImages[2],
                                        (screenWidth * (nBaseX + doorHalfDest[i][0])) / 220,
                                        (screenHeight * (nBaseY + doorHalfDest[i][1])) / 224,
                                        doorHalfDest[i][2], doorHalfDest[i][3],
                                        (screenWidth * doorHalfSrc[i][0]) / 220,
                                        (screenHeight * doorHalfSrc[i][1]) / 224,
                                        (screenWidth * doorHalfSrc[i][2]) / 220,
                                        (screenHeight * doorHalfSrc[i][3]) / 224);
                                }
                            } else {
                                // Both halves: left, then mirrored right
                                if (isEntranceDoor) {
                                    drawTransformed(graphics, tileImages[11],
                                        (screenWidth * (nBaseX + doorHalfDest[i][0])) / 220,
                                        (screenHeight * (nBaseY + doorHalfDest[i][1])) / 224,
                                        doorHalfDest[i][2], doorHalfDest[i][3],
                                        (screenWidth * doorHalfSrc[i][0]) / 220,
                                        (screenHeight * doorHalfSrc[i][1]) / 224,
                                        (screenWidth * doorHalfSrc[i][2]) / 220,
                                        (screenHeight * doorHalfSrc[i][3]) / 224);
                                    drawMode = 2;
                                    // The second post starts at the first post's right edge,
                                    // scaled from the summed design x, minus one pixel so the
                                    // halves meet. It is drawn with mode 2.
                                    drawTransformed(graphics, tileImages[11],
                                        (screenWidth * (nBaseX + doorHalfDest[i][0] + doorHalfDest[i][2])) / 220 - 1,
                                        (screenHeight * (nBaseY + doorHalfDest[i][1])) / 224,
                                        doorHalfDest[i][2], doorHalfDest[i][3],
                                        (screenWidth * doorHalfSrc[i][0]) / 220,
                                        (screenHeight * doorHalfSrc[i][1]) / 224,
                                        (screenWidth * doorHalfSrc[i][2]) / 220,
                                        (screenHeight * doorHalfSrc[i][3]) / 224);
                                } else {
                                    drawTransformed(graphics, tileImages[2],
                                        (screenWidth * (nBaseX + doorHalfDest[i][0])) / 220,
                                        (screenHeight * (nBaseY + doorHalfDest[i][1])) / 224,
                                        doorHalfDest[i][2], doorHalfDest[i][3],
                                        (screenWidth * doorHalfSrc[i][0]) / 220,
                                        (screenHeight * doorHalfSrc[i][1]) / 224,
                                        (screenWidth * doorHalfSrc[i][2]) / 220,
                                        (screenHeight * doorHalfSrc[i][3]) / 224);
                                    drawMode = 2;
                                    drawTransformed(graphics, tileImages[2],
                                        (screenWidth * (nBaseX + doorHalfDest[i][0] + doorHalfDest[i][2])) / 220 - 1,
                                        (screenHeight * (nBaseY + doorHalfDest[i][1])) / 224,
                                        doorHalfDest[i][2], doorHalfDest[i][3],
                                        (screenWidth * doorHalfSrc[i][0]) / 220,
                                        (screenHeight * doorHalfSrc[i][1]) / 224,
                                        (screenWidth * doorHalfSrc[i][2]) / 220,
                                        (screenHeight * doorHalfSrc[i][3]) / 224);
                                }
                            }
                        }

                        // Door side piece
                        if ((nMask & (1 << i)) == 0) {
                            // Side pieces use mode 0 for positive lateral offsets and mode 2 for
                            // the rest.
                            if (perspective[i][1] > 0) {
                                drawMode = 0;
                            } else {
                                drawMode = 2;
                            }

                            if (isEntranceDoor) {
                                drawTransformed(graphics, tileImages[12],
                                    (screenWidth * (nBaseX + doorSideDest[i][0])) / 220,
                                    (screenHeight * (nBaseY + doorSideDest[i][1])) / 224,
                                    doorSideDest[i][2], doorSideDest[i][3],
                                    (screenWidth * doorSideSrc[i][0]) / 220,
                                    (screenHeight * doorSideSrc[i][1]) / 224,
                                    (screenWidth * doorSideSrc[i][2]) / 220,
                                    (screenHeight * doorSideSrc[i][3]) / 224);
                            } else {
                                drawTransformed(graphics, tileImages[3],
                                    (screenWidth * (nBaseX + doorSideDest[i][0])) / 220,
                                    (screenHeight * (nBaseY + doorSideDest[i][1])) / 224,
                                    doorSideDest[i][2], doorSideDest[i][3],
                                    (screenWidth * doorSideSrc[i][0]) / 220,
                                    (screenHeight * doorSideSrc[i][1]) / 224,
                                    (screenWidth * doorSideSrc[i][2]) / 220,
                                    (screenHeight * doorSideSrc[i][3]) / 224);
                            }
                        }
                    }
                }
            }
        }
    }



    // ------------------------------------------------------------------
    // Draw infoLines log text area
    // ------------------------------------------------------------------

    private void drawMessages(Graphics graphics, int x, int y) {
        // All four infoLines slots must be non-null, since each is converted with toString.
        for (int line = 0; line < 4; line++) {
            drawText(graphics, infoLines[line].toString(),
                x + 10 + 7, y + 155 + line * 17 - 8, COLOR_WHITE, 8, 0);
        }

        // state[21] / 2 == 0 holds for state[21] in -1..1, because integer division truncates toward
        // zero.
        if (state[20] == 1 && state[19] == 1 && state[21] / 2 == 0) {
            drawText(graphics, messages[5],
                x + 20 + 123, y + 156 + 30 - 12, COLOR_WHITE, 8, 0);
        }
    }



    // ------------------------------------------------------------------
    // Random number helper
    // ------------------------------------------------------------------

    private int nextRandom(int upper) {
        // An upper bound below 1 is treated as 1, so the result is then always 0 instead of a
        // division by zero.
        if (upper < 1) upper = 1;
        int r = random.nextInt();
        if (r < 0) r = -r;
        return r % upper;
    }



    // ------------------------------------------------------------------
    // Text renderer with color and alignment (always small system font)
    // ------------------------------------------------------------------

    private void drawText(Graphics graphics, String text, int x, int y,
                          int color, int fontHeight, int align) {
        int nX = x + offsetX;
        int nY = y + offsetY;

        // A null string draws nothing and leaves the colour and font unchanged.
        if (text == null) return;
        graphics.setColor(color);

        Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        graphics.setFont(font);

        // y is the top of the text, since the baseline is placed font.getBaselinePosition() below
        // it. align values other than 0..3 draw nothing.
        if (align == 0) {
            // Left aligned
            DrawUtil.drawText(graphics, text, nX, nY + font.getBaselinePosition(),
                Graphics.LEFT | Graphics.BASELINE);
        } else if (align == 1) {
            // Right aligned
            DrawUtil.drawText(graphics, text, nX - font.stringWidth(text),
                nY + font.getBaselinePosition(),
                Graphics.LEFT | Graphics.BASELINE);
        } else if (align == 2) {
            // Horizontal center
            DrawUtil.drawText(graphics, text, nX - font.stringWidth(text) / 2,
                nY + font.getBaselinePosition(),
                Graphics.LEFT | Graphics.BASELINE);
        } else if (align == 3) {
            // Centered on the anchor
            DrawUtil.drawText(graphics, text, nX, nY + font.getBaselinePosition(),
                Graphics.HCENTER | Graphics.BASELINE);
        }
    }



    // ------------------------------------------------------------------
    // Image loader (PNG)
    // ------------------------------------------------------------------

    private static Image loadImage(String sPath) {
        Image img = null;
        try {
            // Path is "/" + name + ".png", so "wall" loads "/wall.png". On failure, the exception
            // and path are printed and null is returned.
            img = Image.createImage("/" + sPath + ".png");
        } catch (Exception e) {
            System.out.println(e);
            System.out.println("/" + sPath + ".png");
        }
        return img;
    }



    private static void loadImageInto(Image[] images, int idx, String path) {
        try {
            // On failure, the slot keeps its previous value.
            images[idx] = Image.createImage("/" + path + ".png");
        } catch (Exception e) {
            System.out.println(e);
            System.out.println("/" + path + ".png");
        }
    }



    private int readDataBytes(final String path, final byte[] buffer) {
        int bytesRead = -1;
        InputStream stream = null;
        try {
            // Callers pass the name without the leading slash or the extension, so "x" opens
            // "/x.txt".
            stream = this.getClass().getResourceAsStream("/" + path + ".txt");
            final DataInputStream dis = new DataInputStream(stream);
            // One read call fills at most buffer.length bytes and may stop early. The byte count
            // is returned, or -1 at end of stream or when anything throws, including a missing
            // resource.
            bytesRead = dis.read(buffer);
        }
        catch (Exception e) {
            System.out.println(" read Data length " + path);
            e.printStackTrace();
        } finally {
            try {
                if (stream != null) {
                    stream.close();
                }
            } catch (IOException e) {
            }
        }
        return bytesRead;
    }



    private String readTextResource(final String path, final int lengthIndex) {
        // The buffer length comes from textLengths[lengthIndex], so lengthIndex must index that table (0 to 14) and
        // caps how many characters are read. A single read may return fewer characters. Unfilled
        // slots stay as zero chars and are still part of the returned string, also when the read
        // throws.
        final char[] data = new char[this.textLengths[lengthIndex]];
        InputStreamReader reader = null;
        InputStream stream = null;

        stream = this.getClass().getResourceAsStream("/" + path + ".txt");
        try {
            reader = new InputStreamReader(stream, "UTF-8");
            reader.read(data);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Closing the stream also releases the reader built on it.
            try {
                if (stream != null) {
                    stream.close();
                }
            } catch (IOException e) {
            }
        }
        return new String(data);
    }



    private void splitLines(final String text, final String[] lines) {
        int line = 0;
        int pos = 0;
        while (pos <= text.length() - 1) {
            final int start = pos;
            int end;
            while (true) {
                if (text.charAt(pos) == '\n') {
                    end = pos - 1;
                    pos = pos + 1;
                    break;
                }
                if (pos + 1 == text.length()) {
                    end = pos;
                    break;
                }
                pos = pos + 1;
            }
            // Unlike parseCsvTable, the end index here is exclusive at end, so the character before
            // each '\n' is dropped. For example, "ab\r\ncd\r\n" yields "ab" and "cd". Input is
            // therefore expected in CRLF form. A final line without '\n' also loses its last
            // character. Lines beyond lines.length are ignored, and an empty string writes
            // nothing.
            lines[line] = text.substring(start, end);
            ++line;
            if (line == lines.length) {
                break;
            }
        }
    }



    // Splits the text into lines and each line into comma-separated cells.
    private void parseCsvTable(final String text, final String[][] rows) {
        int row = 0;
        int pos = 0;
        while (pos <= text.length() - 1) {
            final int start = pos;
            int end;
            while (true) {
                if (text.charAt(pos) == '\n') {
                    end = pos - 1;
                    pos = pos + 1;
                    break;
                }
                if (pos + 1 == text.length()) {
                    end = pos;
                    break;
                }
                pos = pos + 1;
            }
            // The end index end + 1 keeps the character just before '\n', the '\r' of CRLF text,
            // for the last-cell rule below.
            final String line = text.substring(start, end + 1);
            int cell = 0;
            int comma = 0;
            while (comma < line.length()) {
                final int cellStart = comma;
                // Once no comma remains, indexOf gives -1 and the increment below turns comma into
                // 0, so scanning restarts at the start of the line. The loop then ends only when
                // the row array is full, so a row array longer than the line's cell count is
                // filled again from the first cell.
                comma = line.indexOf(',', comma);
                if (comma == -1) {
                    // The last cell stops one character short of the line end, which drops the
                    // '\r' kept by the line above. For example, "1,2,3\r\n" gives "1", "2"
                    // and "3". On a final line with no '\n', this drops a real character instead.
                    rows[row][cell] = line.substring(cellStart, line.length() - 1);
                }
                else {
                    rows[row][cell] = line.substring(cellStart, comma);
                }
                ++comma;
                ++cell;
                if (cell == rows[row].length) {
                    break;
                }
            }
            ++row;
            if (row == rows.length) {
                break;
            }
        }
    }


    
    private String padNumber(final int value, int width) {
        final StringBuffer sb = new StringBuffer();
        width -= Integer.toString(value).length();
        for (int i = 0; i < width; ++i) {
            sb.append("0");
        }
        sb.append(Integer.toString(value));
        return sb.toString();
    }



    // Multi-tap name entry on the number keys.
    public void handleNameEntry() {
        // Every nameChars slot must already hold a string, empty when unused, because each branch
        // calls equals on the current slot.
        int digit = -1;
        // This is the highest slot the cursor can advance to. Of the 14 name slots, entries 11 to
        // 13 are never reached.
        final int lastSlot = 10;
        // Clear is tested on its own, so a clear and a digit key in the same state both take
        // effect, clear first. A filled slot is blanked. An empty slot steps back one slot (never
        // below 0), pulls cursorOffset back by that character's width, and blanks it.
        if ((this.state[0] & 0x2000) != 0x0) {
            if (!this.nameChars[this.nameSlot].equals("")) {
                this.nameChars[this.nameSlot] = "";
            }
            else {
                --this.nameSlot;
                if (this.nameSlot < 0) {
                    this.nameSlot = 0;
                }
                this.cursorOffset -= this.font.stringWidth(this.nameChars[this.nameSlot]);
                this.nameChars[this.nameSlot] = "";
            }
        }
        // Moving right works only from a filled slot, so the cursor never runs past the first gap.
        if ((this.state[0] & 0x4000) != 0x0) {
            if (this.nameSlot < lastSlot && !this.nameChars[this.nameSlot].equals("")) {
                this.cursorOffset += this.font.stringWidth(this.nameChars[this.nameSlot]);
                ++this.nameSlot;
            }
        }
        else if ((this.state[0] & 0x2) != 0x0) {
            // Repeated presses of one key step through its cycle and wrap. Key 1 cycles 1, -, _,
            // ., @.
            if (this.nameChars[this.nameSlot].equals("1")) {
                this.nameChars[this.nameSlot] = "-";
            }
            else if (this.nameChars[this.nameSlot].equals("-")) {
                this.nameChars[this.nameSlot] = "_";
            }
            else if (this.nameChars[this.nameSlot].equals("_")) {
                this.nameChars[this.nameSlot] = ".";
            }
            else if (this.nameChars[this.nameSlot].equals(".")) {
                this.nameChars[this.nameSlot] = "@";
            }
            else if (this.nameChars[this.nameSlot].equals("@")) {
                this.nameChars[this.nameSlot] = "1";
            }
            else if (this.nameChars[this.nameSlot].equals("")) {
                this.nameChars[this.nameSlot] = "1";
            }
            else {
                // This rule holds for every key branch. A different key on a filled slot first
                // moves on to the next slot, if the cursor is below slot 10, and starts that key's
                // cycle there. At slot 10 the character is replaced in place. The same key pressed
                // on a character outside its own cycle also replaces in place.
                if (this.nameSlot < lastSlot && this.lastDigit != 1) {
                    this.cursorOffset += this.font.stringWidth(this.nameChars[this.nameSlot]);
                    ++this.nameSlot;
                }
                this.nameChars[this.nameSlot] = "1";
            }
            digit = 1;
        }
        else if ((this.state[0] & 0x4) != 0x0) {
            if (this.nameChars[this.nameSlot].equals("A")) {
                this.nameChars[this.nameSlot] = "B";
            }
            else if (this.nameChars[this.nameSlot].equals("B")) {
                this.nameChars[this.nameSlot] = "C";
            }
            else if (this.nameChars[this.nameSlot].equals("C")) {
                this.nameChars[this.nameSlot] = "a";
            }
            else if (this.nameChars[this.nameSlot].equals("a")) {
                this.nameChars[this.nameSlot] = "b";
            }
            else if (this.nameChars[this.nameSlot].equals("b")) {
                this.nameChars[this.nameSlot] = "c";
            }
            else if (this.nameChars[this.nameSlot].equals("c")) {
                this.nameChars[this.nameSlot] = "2";
            }
            else if (this.nameChars[this.nameSlot].equals("2")) {
                this.nameChars[this.nameSlot] = "A";
            }
            else if (this.nameChars[this.nameSlot].equals("")) {
                this.nameChars[this.nameSlot] = "A";
            }
            else {
                if (this.nameSlot < lastSlot && this.lastDigit != 2) {
                    this.cursorOffset += this.font.stringWidth(this.nameChars[this.nameSlot]);
                    ++this.nameSlot;
                }
                this.nameChars[this.nameSlot] = "A";
            }
            digit = 2;
        }
        else if ((this.state[0] & 0x8) != 0x0) {
            if (this.nameChars[this.nameSlot].equals("D")) {
                this.nameChars[this.nameSlot] = "E";
            }
            else if (this.nameChars[this.nameSlot].equals("E")) {
                this.nameChars[this.nameSlot] = "F";
            }
            else if (this.nameChars[this.nameSlot].equals("F")) {
                this.nameChars[this.nameSlot] = "d";
            }
            else if (this.nameChars[this.nameSlot].equals("d")) {
                this.nameChars[this.nameSlot] = "e";
            }
            else if (this.nameChars[this.nameSlot].equals("e")) {
                this.nameChars[this.nameSlot] = "f";
            }
            else if (this.nameChars[this.nameSlot].equals("f")) {
                this.nameChars[this.nameSlot] = "3";
            }
            else if (this.nameChars[this.nameSlot].equals("3")) {
                this.nameChars[this.nameSlot] = "D";
            }
            else if (this.nameChars[this.nameSlot].equals("")) {
                this.nameChars[this.nameSlot] = "D";
            }
            else {
                if (this.nameSlot < lastSlot && this.lastDigit != 3) {
                    this.cursorOffset += this.font.stringWidth(this.nameChars[this.nameSlot]);
                    ++this.nameSlot;
                }
                this.nameChars[this.nameSlot] = "D";
            }
            digit = 3;
        }
        else if ((this.state[0] & 0x10) != 0x0) {
            if (this.nameChars[this.nameSlot].equals("G")) {
                this.nameChars[this.nameSlot] = "H";
            }
            else if (this.nameChars[this.nameSlot].equals("H")) {
                this.nameChars[this.nameSlot] = "I";
            }
            else if (this.nameChars[this.nameSlot].equals("I")) {
                this.nameChars[this.nameSlot] = "g";
            }
            else if (this.nameChars[this.nameSlot].equals("g")) {
                this.nameChars[this.nameSlot] = "h";
            }
            else if (this.nameChars[this.nameSlot].equals("h")) {
                this.nameChars[this.nameSlot] = "i";
            }
            else if (this.nameChars[this.nameSlot].equals("i")) {
                this.nameChars[this.nameSlot] = "4";
            }
            else if (this.nameChars[this.nameSlot].equals("4")) {
                this.nameChars[this.nameSlot] = "G";
            }
            else if (this.nameChars[this.nameSlot].equals("")) {
                this.nameChars[this.nameSlot] = "G";
            }
            else {
                if (this.nameSlot < lastSlot && this.lastDigit != 4) {
                    this.cursorOffset += this.font.stringWidth(this.nameChars[this.nameSlot]);
                    ++this.nameSlot;
                }
                this.nameChars[this.nameSlot] = "G";
            }
            digit = 4;
        }
        else if ((this.state[0] & 0x20) != 0x0) {
            if (this.nameChars[this.nameSlot].equals("J")) {
                this.nameChars[this.nameSlot] = "K";
            }
            else if (this.nameChars[this.nameSlot].equals("K")) {
                this.nameChars[this.nameSlot] = "L";
            }
            else if (this.nameChars[this.nameSlot].equals("L")) {
                this.nameChars[this.nameSlot] = "j";
            }
            else if (this.nameChars[this.nameSlot].equals("j")) {
                this.nameChars[this.nameSlot] = "k";
            }
            else if (this.nameChars[this.nameSlot].equals("k")) {
                this.nameChars[this.nameSlot] = "l";
            }
            else if (this.nameChars[this.nameSlot].equals("l")) {
                this.nameChars[this.nameSlot] = "5";
            }
            else if (this.nameChars[this.nameSlot].equals("5")) {
                this.nameChars[this.nameSlot] = "J";
            }
            else if (this.nameChars[this.nameSlot].equals("")) {
                this.nameChars[this.nameSlot] = "J";
            }
            else {
                if (this.nameSlot < lastSlot && this.lastDigit != 5) {
                    this.cursorOffset += this.font.stringWidth(this.nameChars[this.nameSlot]);
                    ++this.nameSlot;
                }
                this.nameChars[this.nameSlot] = "J";
            }
            digit = 5;
        }
        else if ((this.state[0] & 0x40) != 0x0) {
            if (this.nameChars[this.nameSlot].equals("M")) {
                this.nameChars[this.nameSlot] = "N";
            }
            else if (this.nameChars[this.nameSlot].equals("N")) {
                this.nameChars[this.nameSlot] = "O";
            }
            else if (this.nameChars[this.nameSlot].equals("O")) {
                this.nameChars[this.nameSlot] = "m";
            }
            else if (this.nameChars[this.nameSlot].equals("m")) {
                this.nameChars[this.nameSlot] = "n";
            }
            else if (this.nameChars[this.nameSlot].equals("n")) {
                this.nameChars[this.nameSlot] = "o";
            }
            else if (this.nameChars[this.nameSlot].equals("o")) {
                this.nameChars[this.nameSlot] = "6";
            }
            else if (this.nameChars[this.nameSlot].equals("6")) {
                this.nameChars[this.nameSlot] = "M";
            }
            else if (this.nameChars[this.nameSlot].equals("")) {
                this.nameChars[this.nameSlot] = "M";
            }
            else {
                if (this.nameSlot < lastSlot && this.lastDigit != 6) {
                    this.cursorOffset += this.font.stringWidth(this.nameChars[this.nameSlot]);
                    ++this.nameSlot;
                }
                this.nameChars[this.nameSlot] = "M";
            }
            digit = 6;
        }
        else if ((this.state[0] & 0x80) != 0x0) {
            if (this.nameChars[this.nameSlot].equals("P")) {
                this.nameChars[this.nameSlot] = "Q";
            }
            else if (this.nameChars[this.nameSlot].equals("Q")) {
                this.nameChars[this.nameSlot] = "R";
            }
            else if (this.nameChars[this.nameSlot].equals("R")) {
                this.nameChars[this.nameSlot] = "S";
            }
            else if (this.nameChars[this.nameSlot].equals("S")) {
                this.nameChars[this.nameSlot] = "p";
            }
            else if (this.nameChars[this.nameSlot].equals("p")) {
                this.nameChars[this.nameSlot] = "q";
            }
            else if (this.nameChars[this.nameSlot].equals("q")) {
                this.nameChars[this.nameSlot] = "r";
            }
            else if (this.nameChars[this.nameSlot].equals("r")) {
                this.nameChars[this.nameSlot] = "s";
            }
            else if (this.nameChars[this.nameSlot].equals("s")) {
                this.nameChars[this.nameSlot] = "7";
            }
            else if (this.nameChars[this.nameSlot].equals("7")) {
                this.nameChars[this.nameSlot] = "P";
            }
            else if (this.nameChars[this.nameSlot].equals("")) {
                this.nameChars[this.nameSlot] = "P";
            }
            else {
                if (this.nameSlot < lastSlot && this.lastDigit != 7) {
                    this.cursorOffset += this.font.stringWidth(this.nameChars[this.nameSlot]);
                    ++this.nameSlot;
                }
                this.nameChars[this.nameSlot] = "P";
            }
            digit = 7;
        }
        else if ((this.state[0] & 0x100) != 0x0) {
            if (this.nameChars[this.nameSlot].equals("T")) {
                this.nameChars[this.nameSlot] = "U";
            }
            else if (this.nameChars[this.nameSlot].equals("U")) {
                this.nameChars[this.nameSlot] = "V";
            }
            else if (this.nameChars[this.nameSlot].equals("V")) {
                this.nameChars[this.nameSlot] = "t";
            }
            else if (this.nameChars[this.nameSlot].equals("t")) {
                this.nameChars[this.nameSlot] = "u";
            }
            else if (this.nameChars[this.nameSlot].equals("u")) {
                this.nameChars[this.nameSlot] = "v";
            }
            else if (this.nameChars[this.nameSlot].equals("v")) {
                this.nameChars[this.nameSlot] = "8";
            }
            else if (this.nameChars[this.nameSlot].equals("8")) {
                this.nameChars[this.nameSlot] = "T";
            }
            else if (this.nameChars[this.nameSlot].equals("")) {
                this.nameChars[this.nameSlot] = "T";
            }
            else {
                if (this.nameSlot < lastSlot && this.lastDigit != 8) {
                    this.cursorOffset += this.font.stringWidth(this.nameChars[this.nameSlot]);
                    ++this.nameSlot;
                }
                this.nameChars[this.nameSlot] = "T";
            }
            digit = 8;
        }
        else if ((this.state[0] & 0x200) != 0x0) {
            if (this.nameChars[this.nameSlot].equals("W")) {
                this.nameChars[this.nameSlot] = "X";
            }
            else if (this.nameChars[this.nameSlot].equals("X")) {
                this.nameChars[this.nameSlot] = "Y";
            }
            else if (this.nameChars[this.nameSlot].equals("Y")) {
                this.nameChars[this.nameSlot] = "Z";
            }
            else if (this.nameChars[this.nameSlot].equals("Z")) {
                this.nameChars[this.nameSlot] = "w";
            }
            else if (this.nameChars[this.nameSlot].equals("w")) {
                this.nameChars[this.nameSlot] = "x";
            }
            else if (this.nameChars[this.nameSlot].equals("x")) {
                this.nameChars[this.nameSlot] = "y";
            }
            else if (this.nameChars[this.nameSlot].equals("y")) {
                this.nameChars[this.nameSlot] = "z";
            }
            else if (this.nameChars[this.nameSlot].equals("z")) {
                this.nameChars[this.nameSlot] = "9";
            }
            else if (this.nameChars[this.nameSlot].equals("9")) {
                this.nameChars[this.nameSlot] = "W";
            }
            else if (this.nameChars[this.nameSlot].equals("")) {
                this.nameChars[this.nameSlot] = "W";
            }
            else {
                if (this.nameSlot < lastSlot && this.lastDigit != 9) {
                    this.cursorOffset += this.font.stringWidth(this.nameChars[this.nameSlot]);
                    ++this.nameSlot;
                }
                this.nameChars[this.nameSlot] = "W";
            }
            digit = 9;
        }
        else if ((this.state[0] & 0x1) != 0x0) {
            if (this.nameChars[this.nameSlot].equals("0")) {
                this.nameChars[this.nameSlot] = " ";
            }
            else if (this.nameChars[this.nameSlot].equals(" ")) {
                this.nameChars[this.nameSlot] = "0";
            }
            else if (this.nameChars[this.nameSlot].equals("")) {
                this.nameChars[this.nameSlot] = "0";
            }
            else {
                if (this.nameSlot < lastSlot && this.lastDigit != 0) {
                    this.cursorOffset += this.font.stringWidth(this.nameChars[this.nameSlot]);
                    ++this.nameSlot;
                }
                this.nameChars[this.nameSlot] = "0";
            }
            digit = 0;
        }
        // lastDigit keeps the last digit key pressed. Calls with no digit key leave it unchanged,
        // so the next digit is still compared with the earlier one.
        if (digit != -1) {
            this.lastDigit = digit;
        }
        // The name is rebuilt from all slots on every call. Empty slots add nothing, so gaps close
        // up in playerName.
        this.playerName = "";
        for (int i = 0; i < this.nameChars.length; ++i) {
            this.playerName += this.nameChars[i];
        }
        // This check comes after the rebuild, so playerName already includes this call's key when
        // state[47] is set.
        if ((this.state[0] & 0x10000) != 0x0 || (this.state[0] & 0x40000) != 0x0) {
            this.state[47] = 18;
        }
    }



    public void drawTransformed(final Graphics graphics, final Image image, final int x, final int y, final int width, final int height, final int srcX, final int srcY, final int srcWidth, final int srcHeight) {
        // A zero-width or zero-height region draws nothing.
        if (srcWidth == 0 || srcHeight == 0) {
            return;
        }
        DrawUtil.drawRegion(graphics, image, srcX, srcY, srcWidth, srcHeight, drawMode, x, y, 0);
    }



    public void prepareTransform(final Image image, final int n, final int n2, final int n3) {
        switch (GameCanvas.drawMode) {
            default: {
                return;
            }
        }
    }



    public void drawRotated(final Graphics graphics, final Image image, final int x, final int y, final int srcX, final int srcY, final int width, final int height) {
        // The caller's clip is saved here and restored at the end, so the narrowed clip never
        // carries into later drawing.
        final int[] clip = { graphics.getClipX(), graphics.getClipY(), graphics.getClipWidth(), graphics.getClipHeight() };
        final int imageWidth = image.getWidth();
        final int imageHeight = image.getHeight();
        int regionX = 0;
        int regionY = 0;
        switch (GameCanvas.drawMode) {
            case 1: {
                regionX = imageHeight - height - srcY;
                regionY = srcX;
                DrawUtil.setClipRect(graphics, x, y, width, height);
                break;
            }
            case 2: {
                regionX = imageWidth - width - srcX;
                regionY = srcY;
                DrawUtil.setClipRect(graphics, x, y, width, height);
                break;
            }
            case 3: {
                regionX = imageWidth - width - srcX;
                regionY = imageHeight - height - srcY;
                DrawUtil.setClipRect(graphics, x, y, width, height);
                break;
            }
            case 5: {
                regionX = imageHeight - height - srcY;
                regionY = srcX;
                DrawUtil.setClipRect(graphics, x, y, height, width);
                break;
            }
            case 6: {
                regionX = srcY;
                regionY = imageWidth - width - srcX;
                DrawUtil.setClipRect(graphics, x, y, height, width);
                break;
            }
            default: {
                // The clip is the width x height target box and the whole image is shifted by
                // (-srcX, -srcY), so only the source rectangle at (srcX, srcY) shows. For example, the menu cursor
                // call with (43, 27, 4, 7) shows a 4 x 7 piece taken at that offset.
                DrawUtil.setClipRect(graphics, x, y, width, height);
                DrawUtil.drawImage(graphics, image, x - srcX, y - srcY, 0);
                break;
            }
        }
        DrawUtil.setClipRect(graphics, clip[0], clip[1], clip[2], clip[3]);
    }



    // Nearest-neighbour scaling of the image to newWidth x newHeight pixels.
    public Image scaleImage(final Image image, final int newWidth, final int newHeight) {
        final int width = image.getWidth();
        final int height = image.getHeight();
        // The source and result pixel arrays live in fields, so they stay allocated until the next
        // call replaces them.
        this.rgbPixels = new int[width * height];
        image.getRGB(this.rgbPixels, 0, width, 0, 0, width, height);

        // source column for each target column, source row for each target row
        final short[] sourceCols = new short[newWidth];
        final short[] sourceRows = new short[newHeight];
        short sourceRow = 0;
        short targetRow = 0;
        short sourceStep = 0;
        short targetStep = 0;
        // Both accumulators step over max(source, target) rows. The source or target index
        // advances each time its accumulator reaches that maximum, and the last write to a target
        // index wins. For example, scaling 4 source rows to 2 gives source rows 1 and 3. The
        // accumulators are shorts, so twice the larger dimension must fit in a short.
        final int rowSteps = height > newHeight ? height : newHeight;
        for (int i = 0; i < rowSteps; ++i) {
            sourceRows[targetRow] = sourceRow;
            sourceStep += height;
            targetStep += newHeight;
            if (sourceStep >= rowSteps) {
                sourceStep -= rowSteps;
                ++sourceRow;
            }
            if (targetStep >= rowSteps) {
                targetStep -= rowSteps;
                ++targetRow;
            }
        }
        short sourceCol = 0;
        short targetCol = 0;
        short sourceColStep = 0;
        short targetColStep = 0;
        // Columns are mapped with the same stepping as rows.
        final int colSteps = width > newWidth ? width : newWidth;
        for (int i = 0; i < colSteps; ++i) {
            sourceCols[targetCol] = sourceCol;
            sourceColStep += width;
            targetColStep += newWidth;
            if (sourceColStep >= colSteps) {
                sourceColStep -= colSteps;
                ++sourceCol;
            }
            if (targetColStep >= colSteps) {
                targetColStep -= colSteps;
                ++targetCol;
            }
        }
        this.scaledPixels = new int[newWidth * newHeight];
        int sourceOffset = 0;
        int targetOffset = 0;
        short lastSourceRow = -1;
        for (int row = 0; row < newHeight; ++row) {
            if (lastSourceRow != sourceRows[row]) {
                sourceOffset = sourceRows[row] * width;
                for (int col = 0; col < newWidth; ++col) {
                    try {
                        this.scaledPixels[targetOffset + col] = this.rgbPixels[sourceOffset + sourceCols[col]];
                    }
                    catch (ArrayIndexOutOfBoundsException ex) {
                        // A read past the end of the source pixels takes the last source pixel
                        // instead.
                        this.scaledPixels[targetOffset + col] = this.rgbPixels[this.rgbPixels.length - 1];
                    }
                }
            }
            else {
                // same source row as the previous target row
                System.arraycopy(this.scaledPixels, targetOffset - newWidth, this.scaledPixels, targetOffset, newWidth);
            }
            lastSourceRow = sourceRows[row];
            targetOffset += newWidth;
        }

        // The alpha flag is true, so transparent source pixels stay transparent in the result.
        return Image.createRGBImage(this.scaledPixels, newWidth, newHeight, true);
    }



    public void drawScreenBackground(final Graphics graphics) {
        // backgroundIndex selects the background. Values other than 0, 1, 2 and 4 draw nothing.
        if (this.backgroundIndex == 0) {
            // Each image is loaded on first use into a static field and kept while non-null, so
            // all canvases share it and it is not reloaded. Screens 2 and 4 share c3Image.
            if (GameCanvas.sprites[5] == null) {
                GameCanvas.sprites[5] = loadImage("i/c1");
            }
            DrawUtil.drawImage(graphics, GameCanvas.sprites[5], 0, 0, 0);
        }
        else if (this.backgroundIndex == 1) {
            if (GameCanvas.churchImage == null) {
                GameCanvas.churchImage = loadImage("i/c2");
            }
            if (GameCanvas.churchFigure == null) {
                GameCanvas.churchFigure = loadImage("i/Player02");
            }
            DrawUtil.drawImage(graphics, GameCanvas.churchImage, 0, 0, 0);
            DrawUtil.drawImage(graphics, GameCanvas.churchFigure, 100, 40, 0);
        }
        else if (this.backgroundIndex == 2) {
            if (GameCanvas.c3Image == null) {
                GameCanvas.c3Image = loadImage("i/c3");
            }
            if (GameCanvas.storeFigure == null) {
                GameCanvas.storeFigure = loadImage("i/Player03");
            }
            DrawUtil.drawImage(graphics, GameCanvas.c3Image, 0, 0, 0);
            DrawUtil.drawImage(graphics, GameCanvas.storeFigure, 124, 40, 0);
        }
        else if (this.backgroundIndex == 4) {
            if (GameCanvas.playerFigure == null) {
                GameCanvas.playerFigure = loadImage("i/Player01");
            }
            if (GameCanvas.c3Image == null) {
                GameCanvas.c3Image = loadImage("i/c3");
            }
            DrawUtil.drawImage(graphics, GameCanvas.c3Image, 0, 0, 0);
            DrawUtil.drawImage(graphics, GameCanvas.playerFigure, 55, 30, 0);
        }
    }



    public void drawMenu(final Graphics graphics, final int x, final int y, final int width, final int height, final String[] items, final int selected) {
        this.drawFrame(graphics, x, y, width, height);
        for (int i = 0; i < items.length; ++i) {
            // selected entry in red, others in white
            final int color = (i == selected) ? COLOR_RED : COLOR_WHITE;
            // Entries sit 20 pixels apart, starting 5 below the box top and 21 right of its left
            // edge.
            this.drawText(graphics, items[i], x + 21, y + 5 + 20 * i, color, 8, 0);
        }
        // The cursor uses the same 20-pixel pitch as the entries, so it sits beside the selected
        // entry. For selected = 2 it is drawn at y + 48. A selected index outside the list still
        // draws the cursor, though no entry is red.
        this.drawRotated(graphics, GameCanvas.uiImage, x + 8, y + 8 + selected * 20, 43, 27, 4, 7);
    }



    public void drawFooter(final Graphics graphics) {
        this.drawFrame(graphics, 2, -2, 134, 144);
        graphics.setColor(10394928);
        // Two one-pixel lines at y 142 and 143 span the 176-pixel width. Black then fills 60 rows
        // from y 144 down to y 203.
        DrawUtil.drawLine(graphics, 0, 142, 176, 142);
        graphics.setColor(3092226);
        DrawUtil.drawLine(graphics, 0, 143, 176, 143);
        graphics.setColor(COLOR_BLACK);
        DrawUtil.fillRect(graphics, 0, 144, 176, 60);
    }



    public void drawTownMenu(final Graphics graphics) {
        graphics.setColor(16762980);
        // The border runs from (52, 12) to (133, 125). The 5 x 7 grid of 16-pixel tiles below
        // starts one pixel inside it and covers x 53 to 132 and y 13 to 124.
        DrawUtil.drawRoundRect(graphics, 52, 12, 81, 113, 16, 8);
        for (int i = 0; i <= 4; ++i) {
            for (int j = 0; j <= 6; ++j) {
                this.drawRotated(graphics, GameCanvas.uiImage, 53 + i * 16, 25 + j * 16 - 12, 45, 50, 16, 16);
            }
        }
        for (int k = 0; k < this.townMenuItems.length; ++k) {
            // Entries are 17 pixels apart starting at y 18, so the sixth entry, Quit, is at y 103.
            this.drawOutlinedText(graphics, this.townMenuItems[k], 70, 30 + 17 * k - 12, COLOR_WHITE, COLOR_BLACK, 0);
        }
        // state[41] is the selected entry. Two 8 x 8 markers flank it 4 pixels below its text top;
        // for example, state[41] = 2 puts them at y 56 beside text at y 52.
        this.drawRotated(graphics, GameCanvas.uiImage, 58, 34 + this.state[41] * 17 - 12, 69, 18, 8, 8);
        this.drawRotated(graphics, GameCanvas.uiImage, 124, 34 + this.state[41] * 17 - 12, 69, 26, 8, 8);
    }



    public void paintIntro(Graphics g) {
        //Clearing Screen Black------------
        g.setColor(COLOR_BLACK);
        DrawUtil.fillRect(g, 0, 0, screenWidth, screenHeight);
        //Background Bars---------------
        for (int j = 0; j <= 3; j++) {
            DrawUtil.drawImage(g, ceilingImage, j * 44, 29, 0);
            DrawUtil.drawImage(g, floorImage, j * 44, 147, 0);
        }

        //Doors opening and closing------
        tickCounter++;
        // tickCounter / 2 % 2 flips every two frames, and times 3 it picks wallImages frames 0-2 or
        // 3-5. For example, tickCounter 1 gives 0, 2 and 3 give 3, and 4 gives 0.
        blinkState = tickCounter / 2 % 2 * 3;
        for (int j = 0; j <= 2; j++) {
            DrawUtil.drawImage(g, wallImages[j + blinkState], doorPositions[j][0], doorPositions[j][1], 0);
            // drawMode is shared static state, so it is set again before each drawTransformed
            // call. This copy goes to doorPositions rows 3 to 5.
            drawMode = 2;
            drawTransformed(g, wallImages[j + blinkState], doorPositions[j + 3][0], doorPositions[j + 3][1], 0, 0, 0, 0, wallImages[j + blinkState].getWidth(), wallImages[j + blinkState].getHeight());
        }

        //Intro sliding------
        if (introDone == 0) {
            //Text fading in and out
            if (fadeIn) {
                if (fadingDown == 0) {
                    state[4] += 12;
                } else {
                    state[4] -= 12;
                    // Steps of 12 from 0 land exactly on 252, 180 and 0 (after 21, 15 and 0
                    // steps). These equality tests only hold while the step divides all three.
                    if (state[4] == 180) {
                        slideVisible = true;
                    }
                }
                if (state[4] == 252) {
                    fadingDown = 1;
                } else if (state[4] == 0) {
                    fadingDown = 0;
                    slideVisible = false;
                    fadeIn = false;
                }
                g.setColor(state[4], state[4], state[4]);
                if (state[4] > 132) {
                    DrawUtil.drawText(g, introLines[frameCounter * 2 + 1], introTextPositions[frameCounter][0], introTextPositions[frameCounter][1], Graphics.BASELINE | Graphics.LEFT);
                    DrawUtil.drawText(g, introLines[frameCounter * 2 + 2], introTextPositions[frameCounter][2], introTextPositions[frameCounter][3], Graphics.BASELINE | Graphics.LEFT);
                }
            } else {
                // Hold phase of 11 frames. state[4] climbs from 0 to 132, so the slide images fade
                // out (alpha 252 - state[4]) and the text threshold of 132 is reached as the phase
                // ends. On the last slide (frameCounter == 5) state[4] stays 0, so its images stay
                // at full alpha.
                holdTicks++;
                if (frameCounter + 1 != 6) {
                    state[4] += 12;
                }

                if (holdTicks == 11) {
                    fadeIn = true;
                    holdTicks = 0;
                    frameCounter++;
                    if (frameCounter == 6) {
                        introDone = 1;
                    }
                }
            }

            // Images also show during the fade down once slideVisible is set at 180, so each slide
            // fades back in as its text fades out.
            if (slideVisible || !fadeIn || introDone == 1) {
                //Slide images with the alpha of the fade
                if (state[4] < 132) {
                    if (frameCounter != 5 && introDone != 1) {
                        int imageY = slidePositions[frameCounter][1];

                        // slideImages[frameCounter] must hold at least
                        // slideSpacing[frameCounter].length images. Each image is drawn
                        // slideSpacing[frameCounter][i] pixels below the previous one.
                        for (int i = 0; i < slideSpacing[frameCounter].length; i++) {
                            int imageWidth = slideImages[frameCounter][i].getWidth();
                            int imageHeight = slideImages[frameCounter][i].getHeight();
                            DrawUtil.drawRGB(g, getPixelsWithAlpha(slideImages[frameCounter][i], 0, 0, imageWidth, imageHeight, 252 - state[4]), 0, imageWidth, slidePositions[frameCounter][0], imageY, imageWidth, imageHeight, true);
                            imageY += slideSpacing[frameCounter][i];
                        }
                    } else {
                        // The end frame arrives here with frameCounter already 6. Pulling it back
                        // to 5 makes frameCounter + slide cover slides 5 to 7, which are the last
                        // rows of slidePositions and slideSpacing.
                        if (frameCounter == 6) {
                            frameCounter = 5;
                        }
                        for (int slide = 0; slide <= 2; slide++) {
                            int imageY = slidePositions[frameCounter + slide][1];
                            for (int i = 0; i < slideSpacing[frameCounter + slide].length; i++) {
                                int imageWidth = slideImages[frameCounter + slide][i].getWidth();
                                int imageHeight = slideImages[frameCounter + slide][i].getHeight();
                                DrawUtil.drawRGB(g, getPixelsWithAlpha(slideImages[frameCounter + slide][i], 0, 0, imageWidth, imageHeight, 252 - state[4]), 0, imageWidth, slidePositions[frameCounter + slide][0], imageY, imageWidth, imageHeight, true);
                                imageY += slideSpacing[frameCounter + slide][i];
                            }
                        }
                    }
                }
            }
            //---------------------------------

        } else if (introDone == 1) {     //Intro end--------
            for (int slide = 0; slide <= 2; slide++) {
                int imageY = slidePositions[5 + slide][1];
                for (int i = 0; i < slideSpacing[5 + slide].length; i++) {
                    DrawUtil.drawImage(g, slideImages[5 + slide][i], slidePositions[slide + 5][0], imageY, 0);
                    imageY += slideSpacing[5 + slide][i];
                }
            }

            //Moving object across the screen
            drawMode = 0;
            // The position comes from flashOffset before the increment. Offsets 0, 60, 120 and 180
            // give (105, 0), (85, 60), (65, 120) and (45, 180).
            drawTransformed(g, flashImage, 105 - flashOffset / 3, 0 + flashOffset, 0, 0, 0, 6, 23, 52);

            flashOffset += 60;

            //Closing wipe----
            if (flashOffset >= 180) {
                // wipeStep runs 2, 4, 6, 8, 10, so the wipe lasts five frames and only the first
                // frame draws a single triangle.
                wipeStep += 2;
                g.setColor(COLOR_BLACK);
                if (wipeStep == 2) {
                    DrawUtil.fillTriangle(g, 112, 28, 128, 28, 58, 173);
                } else {
                    DrawUtil.fillTriangle(g, 112 - wipeStep * 15, 28, 58 - wipeStep * 15, 180, 74 + wipeStep * 15, 180);
                    DrawUtil.fillTriangle(g, 112 - wipeStep * 15, 28, 74 + wipeStep * 15, 180, 128 + wipeStep * 15, 28);
                }

                //End
                if (wipeStep >= 9) {
                    // The wallImages frames are replaced in place for the next screen. slideImages
                    // is set to null below, so this intro must not be painted again once state[47]
                    // is 2.
                    ceilingImage = loadImage("c/c1/c");
                    floorImage = loadImage("c/c1/f");
                    loadImageInto(wallImages, 0, "c/c1/s1");
                    loadImageInto(wallImages, 1, "c/c1/s2");
                    loadImageInto(wallImages, 2, "c/c1/s3");
                    loadImageInto(wallImages, 3, "c/c1/s1_fz_v");
                    loadImageInto(wallImages, 4, "c/c1/s2_fz_v");
                    loadImageInto(wallImages, 5, "c/c1/s3_fz_v");

                    System.gc();
                    tickCounter = 0;
                    blinkState = 0;
                    wipeStep = 0;
                    slideImages = null;
                    introCaptionImage = null;
                    state[47] = 2;
                }
            }
        }

        //Skip Button-----
        g.setColor(COLOR_WHITE);
        DrawUtil.drawText(g, "Skip", 176, 188, Graphics.TOP | Graphics.RIGHT);


    }



    //Returns the pixels of a region of the image, every non-transparent pixel taking the alpha transLevel
    public int[] getPixelsWithAlpha(Image img, int x, int y, int width, int height, int transLevel) {
        // transLevel must stay within 0 to 255 to fit the alpha byte; 252 gives 0xFC000000.
        int trans = transLevel << 24;
        int[] rgb = new int[width * height];
        try {

            img.getRGB(rgb, 0, width, x, y, width, height);

            for (int i = 0; i < rgb.length; i++) {
                // Fully transparent pixels keep alpha 0, so the shape outline stays. Every other
                // pixel, partly transparent ones included, gets the given alpha.
                if ((rgb[i] & 0xFF000000) == 0) {
                    continue;
                }
                rgb[i] &= 0x00FFFFFF;
                rgb[i] |= trans;
            }

        } catch (Exception e) {
            // On failure rgb is returned as Java created it, all zeros, which draws as fully
            // transparent.
            Alert a = new Alert("ALERT", "Save Error !" + e, null, AlertType.ERROR);

            // The alert stays until dismissed, then this canvas returns.
            a.setTimeout(Alert.FOREVER);
            DD2MIDlet.display.setCurrent(a, this);
        }

        return rgb;
    }



    public void paintBattleCommands(Graphics g) {

        drawMode = 0;

        drawRotated(g, uiImage, 76, 93, 0, 51, 25, 25);
        if (iconsTurning) {

            // frameCounter is forced to 0, so frameCounter * 3 adds nothing and the indices fall in
            // iconPositions rows 3 to 5. The else branch uses rows 0 to 2.
            frameCounter = 0;
            // Every case gives a permutation of 3, 4 and 5; turningBack picks one of two orders for
            // the same selection.
            if (state[29] == 1) {
                if (turningBack) {
                    iconRowA = 4;
                    iconRowB = 5;
                    iconRowC = 3;
                } else {
                    iconRowA = 3;
                    iconRowB = 4;
                    iconRowC = 5;
                }
            } else if (state[29] == 2) {
                if (turningBack) {
                    iconRowA = 5;
                    iconRowB = 3;
                    iconRowC = 4;
                } else {
                    iconRowA = 4;
                    iconRowB = 5;
                    iconRowC = 3;
                }
            } else {
                if (turningBack) {
                    iconRowA = 3;
                    iconRowB = 4;
                    iconRowC = 5;
                } else {
                    iconRowA = 5;
                    iconRowB = 3;
                    iconRowC = 4;
                }
            }

            drawRotated(g, uiImage, iconPositions[frameCounter * 3 + iconRowA][0], iconPositions[frameCounter * 3 + iconRowA][1], 26, 49, 18, 18);
            drawRotated(g, uiImage, iconPositions[frameCounter * 3 + iconRowB][0], iconPositions[frameCounter * 3 + iconRowB][1], 61, 37, 19, 18);
            drawRotated(g, uiImage, iconPositions[frameCounter * 3 + iconRowC][0], iconPositions[frameCounter * 3 + iconRowC][1], 63, 56, 20, 17);

            // Always true after the reset above, so this frame lasts exactly one paint.
            if (frameCounter == 0) {
                iconsTurning = false;
                turningBack = false;
            }
        } else {
            // state[29] must be 0 to 2; a negative value would give a negative remainder and an
            // index out of range.
            drawRotated(g, uiImage, iconPositions[state[29] % 3][0], iconPositions[state[29] % 3][1], 26, 49, 18, 18);
            drawRotated(g, uiImage, iconPositions[(state[29] + 1) % 3][0], iconPositions[(state[29] + 1) % 3][1], 61, 37, 19, 18);
            drawRotated(g, uiImage, iconPositions[(state[29] + 2) % 3][0], iconPositions[(state[29] + 2) % 3][1], 63, 56, 20, 17);
            drawRotated(g, uiImage, 93, 117, 26, 68, 36, 15);
            if (state[29] == 0) {
                drawText(g, "Attack", 101, 118, COLOR_WHITE, 8, 0);
            } else if (state[29] == 1) {
                drawText(g, "Tool", 101, 118, COLOR_WHITE, 8, 0);
            } else {
                drawText(g, "Escape", 101, 118, COLOR_WHITE, 8, 0);
            }
        }
    }



    public void drawOutlinedText(Graphics g, String text, int x, int y, int outlineColor, int textColor, int anchor) {
        g.setColor(outlineColor);
        DrawUtil.drawText(g, text, x + 1, y, anchor);
        DrawUtil.drawText(g, text, x - 1, y, anchor);
        DrawUtil.drawText(g, text, x, y + 1, anchor);
        DrawUtil.drawText(g, text, x, y - 1, anchor);
        DrawUtil.drawText(g, text, x + 1, y + 1, anchor);
        DrawUtil.drawText(g, text, x - 1, y - 1, anchor);
        DrawUtil.drawText(g, text, x + 1, y - 1, anchor);
        DrawUtil.drawText(g, text, x - 1, y + 1, anchor);
        // The centre copy is drawn last, in textColor, so the eight offset copies show only as an
        // outline.
        g.setColor(textColor);
        DrawUtil.drawText(g, text, x, y, anchor);
    }



    /*Draws the visible page of the scrollable text*/
    private void paintScrollableText(Graphics g) {
        // Steps back one line per paint while fewer than maxRows lines remain from scrollOffset.
        // For example, 8 lines with maxRows 5 and scrollOffset 5 settle at 3 after two paints. textLines
        // must not be null.
        if (textLines.length > maxRows && textLines.length - scrollOffset < maxRows) {
            scrollOffset--;
        }
        for (int m = scrollOffset; m < scrollOffset + maxRows && m < textLines.length; m++) {
            drawText(g, textLines[m], 12, 30 + (m - scrollOffset) * 20, COLOR_WHITE, 8, 0);
        }
    }



    private final void stopMusic() {
        try {

            // stop() leaves a started player PREFETCHED, so the second check then frees it too;
            // the two checks must stay in this order.
            if (musicPlayer.getState() == Player.STARTED) {
                musicPlayer.stop();
            }
            if (musicPlayer.getState() == Player.PREFETCHED) {
                musicPlayer.deallocate();
            }
            currentSound = -1; //Mark that there is currently nothing going on
        } catch (Exception e) {
            e.printStackTrace();
        }
    }



    private final void playTrack(int index) {
        // Recorded even with sound off, so the requested track is known later.
        trackIndex = index;
        if (soundOn) //If sound is activated..
        {
            if (index == currentSound) {
                return; //If correct sound is already being played
            }
            try {
                if (currentSound != -1) //If a sound is currently being played, stop it first..
                {
                    if (musicPlayer.getState() == Player.STARTED) {
                        musicPlayer.stop();
                    }
                    if (musicPlayer.getState() == Player.PREFETCHED) {
                        musicPlayer.deallocate();
                    }
                }
                //..then initilize and play the new sound
                switch (index) {
                    case 0:
                        musicPlayer = Manager.createPlayer(getClass().getResourceAsStream("/s/1.mid"), "audio/midi");
                        break;
                    case 1:
                        musicPlayer = Manager.createPlayer(getClass().getResourceAsStream("/s/2.mid"), "audio/midi");
                        break;
                    default:
                        break;
                }
                musicPlayer.realize();
                musicPlayer.prefetch();
                musicPlayer.setLoopCount(-1); //Goes on forever
                musicPlayer.start();
                currentSound = index;
            } catch (Exception e) {
                e.printStackTrace();
                currentSound = -1; //If there has been an exception, assume nothing is being played anymore
            }
        }
    }



    public static void drawClippedImage(Graphics g, int x, int y, Image img, int srcX, int srcY, int width, int height, int anchor) {
        // The width by height clip at (x, y), with the image shifted back by (srcX, srcY), shows
        // only that region of img. The clip is then reset to the whole screen, not to the caller's
        // previous clip.
        DrawUtil.setClipRect(g, x, y, width, height);
        DrawUtil.drawImage(g, img, x - srcX, y - srcY, anchor);
        DrawUtil.setClipRect(g, 0, 0, screenWidth, screenHeight);
    }
}
