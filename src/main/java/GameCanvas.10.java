import com.nokia.mid.ui.FullCanvas;
import java.util.Random;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Full-screen canvas that draws the HUD, the message log, framed boxes and the first-person
 * dungeon view from mapData, pc and st.
 */
final class GameCanvas extends FullCanvas implements Runnable {

    // --- Fields ---

    public static int offsetX;
    /**
     * offsetX and offsetY are added to the positions in drawFrame, drawText and the ceiling/floor
     * tiles, but not to the scaled wall pieces.
     */
    public static int offsetY;
    public static int screenWidth;
    public static int screenHeight;

    private int[] st = new int[75];             // game state flags
    /**
     * pc[8] is the map index (0..1023), pc[9] the facing (0..3, a row of directionTab), and pc[5]
     * a level starting at 1.
     */
    private int[] pc = new int[14];             // player stats and position

    private static Image[] tileVision    = new Image[15];   // scaled tile sprite pool
    private static Image[] dungeonTiles  = new Image[31];   // dungeon wall/floor tile images
    private static Image cursor          = null;             // general-purpose sprite atlas

    /**
     * Index = row * 32 + column. Values 0, 4 and 5 are open cells (4 and 5 get door pieces), and 2
     * and 3 get a sprite.
     */
    private byte[] mapData = new byte[1024];           // 32x32 dungeon tile map
    /**
     * Shared by every draw call, so each caller sets it before drawing rather than relying on its
     * previous value.
     */
    private static int drawMode; // drawing mode used by the next image call

    private Random rand = new Random(System.currentTimeMillis());

    private StringBuffer[] message = new StringBuffer[4]; // 4 message slots

    private String[] sysMessages = new String[146];

    // Map index step per facing: {forward step, lateral step}
    private int[][] directionTab = {
        { -32,  -1 },
        {   1, -32 },
        {  32,   1 },
        {  -1,  32 }
    };

    /**
     * Indexed by pc[5] - 1 in drawHud, so it has one entry per level from 1 to 21.
     */
    private int[] levelExpTable = {
        20, 50, 100, 170, 270, 410, 600, 850,
        1200, 1850, 2500, 3500, 4500, 5700, 7200, 8800,
        11000, 12500, 14500,
        65535, 65536
    };

    /**
     * Indexed by pc[5] - 1 in drawHud, like levelExpTable.
     */
    private int[] swordExpTable = {
        20, 30, 50, 70, 90, 120, 150, 180, 220, 260,
        300, 350, 400, 450, 520, 590, 680, 770, 880, 990,
        65535
    };

    private String[] floorName = {
        "4F-Ground", "3F-Ground", "2F-Ground", "1F-Ground",
        "1F-Underground", "2F-Underground", "3F-UndergroundF", "4F-Underground"
    };

    // --- Static fields ---

    static boolean active = true;
    boolean showPlayerInfo = false;

    // --- Methods ---

    private void drawBadge(Graphics graphics, int x, int y) {
        // Reset because a previous draw may have left another mode set.
        drawMode = 0;
        DrawUtil.drawImage(graphics, tileVision[3], x, y - 12, Graphics.LEFT | Graphics.TOP);
    }

    // ------------------------------------------------------------------
    // Draw HUD bar
    // ------------------------------------------------------------------

    public void drawHud(Graphics graphics) {
        int nLevelLen = 0;
        int nPower2 = 0;

        drawMode = 0;

        // ---- 1. Left bar: pink fill ----
        drawRotated(graphics, cursor, 8, 5, 0, 0, 10, 9);
        graphics.setColor(255, 68, 85);
        // Bar length is pc[6] * 56 / swordExpTable[pc[5] - 1]. For example, pc[6] = 15 at pc[5] =
        // 2 gives 15 * 56 / 30 = 28, half of the 56-pixel bar. pc[5] must be 1..21 to index the
        // table. Rows 8 and 10 take the colour and row 9 is drawn white, then the frame sprite is
        // drawn on top.
        DrawUtil.drawLine(graphics, 23, 8, (pc[6] * 56) / swordExpTable[pc[5] - 1] + 23, 8);
        DrawUtil.drawLine(graphics, 23, 10, (pc[6] * 56) / swordExpTable[pc[5] - 1] + 23, 10);
        graphics.setColor(0xffffff);
        DrawUtil.drawLine(graphics, 23, 9, (pc[6] * 56) / swordExpTable[pc[5] - 1] + 23, 9);
        drawRotated(graphics, cursor, 22, 7, 14, 5, 60, 5);

        // ---- 2. Right bar: green fill ----
        graphics.setColor(40, 237, 33);

        // Same layout as the left bar but with pc[0] over levelExpTable, also indexed by pc[5] -
        // 1.
        DrawUtil.drawLine(graphics, 108, 8, (pc[0] * 56) / levelExpTable[pc[5] - 1] + 108, 8);
        DrawUtil.drawLine(graphics, 108, 10, (pc[0] * 56) / levelExpTable[pc[5] - 1] + 108, 10);
        graphics.setColor(0xffffff);
        DrawUtil.drawLine(graphics, 108, 9, (pc[0] * 56) / levelExpTable[pc[5] - 1] + 108, 9);
        drawRotated(graphics, cursor, 107, 7, 14, 5, 60, 5);

        // ---- 3. Level number display (one digit per icon) ----
        int nUpperScroll = pc[5] / 10;
        int nLower = pc[5] % 10;
        nLevelLen++;

        for (; nUpperScroll > 0; nUpperScroll /= 10) {
            nLevelLen++;
        }

        // A single digit is shown with a leading zero
        if (nLevelLen == 1) {
            nLevelLen++;
            // True only for a one-digit level, which then gets a zero in the second slot.
            showPlayerInfo = true;
        } else {
            showPlayerInfo = false;
        }

        int[] level_history = new int[nLevelLen];
        int nLeft = 0;

        if (showPlayerInfo) {
            level_history[1] = 0;
        }

        nUpperScroll = pc[5] / 10;
        // Slot 0 holds the ones digit and higher slots hold higher digits. For example, pc[5] = 7
        // gives {7, 0} and pc[5] = 12 gives {2, 1}.
        level_history[0] = pc[5] % 10;

        while (nUpperScroll > 0) {
            nLeft++;
            nPower2 = nUpperScroll % 10;
            nUpperScroll /= 10;
            level_history[nLeft] = nPower2;
        }

        for (int i = 0; i < level_history.length; i++) {
            // Slot i is drawn at x = 97 - 9i, so the ones digit is rightmost. The atlas x is digit
            // * 8.
            drawRotated(graphics, cursor, 97 - i * 9, 6, level_history[i] * 8, 10, 7, 7);
        }

        // ---- 4. Location name + facing direction ----
        if (st[47] == 9) {
            drawText(graphics, "Home", 14, 191, 0xffffff, 8, 0);
        } else if (st[47] == 10) {
            drawText(graphics, floorName[st[49]], 25, 191, 0xffffff, 8, 0);

            // Facing arrow
            if (pc[9] == 0) {
                // Atlas x for facings 0, 1, 2 and 3 is 0, 13, 39 and 26. Facings 2 and 3 are not
                // in atlas order.
                drawRotated(graphics, cursor, 12, 188, 0, 37, 13, 13);
            } else if (pc[9] == 1) {
                drawRotated(graphics, cursor, 12, 188, 13, 37, 13, 13);
            } else if (pc[9] == 2) {
                drawRotated(graphics, cursor, 12, 188, 39, 37, 13, 13);
            } else {
                drawRotated(graphics, cursor, 12, 188, 26, 37, 13, 13);
            }
        }

        // ---- 5. Number display ----
        drawText(graphics, Integer.toString(pc[1]), 140, 191, 0xffffff, 8, 0);
    }

    // ------------------------------------------------------------------
    // Draw black-filled frame (light outer border, dark inner border)
    // ------------------------------------------------------------------

    private void drawFrame(Graphics graphics, int x, int y, int width, int height) {
        int nX = x + offsetX;
        int nY = y + offsetY;

        drawMode = 0;

        // Dark fill
        graphics.setColor(0);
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
        drawRotated(graphics, cursor, nX - 2, nY - 1, 0, 27, 6, 6);
        drawRotated(graphics, cursor, nX + width - 3, nY - 2, 7, 27, 6, 6);
        drawRotated(graphics, cursor, nX - 2, nY + height - 3, 14, 27, 6, 6);
        drawRotated(graphics, cursor, nX + width - 4, nY + height - 4, 21, 27, 6, 6);
    }

    // ------------------------------------------------------------------
    // Draw 3D dungeon corridor view
    // ------------------------------------------------------------------

    private void drawBoard(Graphics graphics, int nBaseX, int nBaseY) {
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
        int[][] leftWallDest = {
            { 0, 38,  5, 65 }, {215, 38,  5, 65 }, {  5, 38, 70, 65 },
            {145, 38, 70, 65 }, { 75, 38, 70, 65 }, {  0, 25, 50, 92 },
            {170, 25, 50, 92 }, { 50, 25,120, 92 }, {  0,  8, 16,126 },
            {204,  8, 16,126 }, { 16,  8,188,126 },
            {  0,  0,  0,  0 }, {  0,  0,  0,  0 }
        };

        int[][] rightWallDest = {
            {  5, 38, 16, 65 }, {199, 38, 16, 65 }, { 75, 38, 16, 65 },
            {129, 38, 16, 65 }, {  0,  0,  0,  0 }, { 50, 25, 25, 92 },
            {145, 25, 25, 92 }, {  0,  0,  0,  0 }, { 16,  8, 34,126 },
            {170,  8, 34,126 }, {  0,  0,  0,  0 },
            {  0,  0, 16,142 }, {204,  0, 16,142 }
        };

        int[][] leftWallSrc = {
            { 65, 0,  5, 65 }, {  0, 0,  5, 65 }, {  0, 0, 70, 65 },
            {  0, 0, 70, 65 }, {  0, 0, 70, 65 }, { 70, 0, 50, 92 },
            {  0, 0, 50, 92 }, {  0, 0,120, 92 }, {172, 0, 16,126 },
            {  0, 0, 16,126 }, {  0, 0,188,126 },
            {  0, 0,  0,  0 }, {  0, 0,  0,  0 }
        };

        int[][] rightWallSrc = {
            {  0, 0, 16, 65 }, {  0, 0, 16, 65 }, {  0, 0, 16, 65 },
            {  0, 0, 16, 65 }, {  0, 0,  0,  0 }, {  0, 0, 25, 92 },
            {  0, 0, 25, 92 }, {  0, 0,  0,  0 }, {  0, 0, 34,126 },
            {  0, 0, 34,126 }, {  0, 0,  0,  0 },
            {  0, 0, 16,142 }, {  0, 0, 16,142 }
        };

        int[][] doorPostDest = {
            {  0, 0,  0,  0 }, {  0, 0,  0,  0 }, { 20, 63, 16, 40 },
            {164, 63, 16, 40 }, { 94, 63, 16, 40 }, {  0, 53, 26, 64 },
            {194, 53, 26, 64 }, { 84, 53, 26, 64 },
            {  0, 0,  0,  0 }, {  0, 0,  0,  0 }, { 66, 30, 44,104 },
            {  0, 0,  0,  0 }, {  0, 0,  0,  0 }
        };

        int[][] doorLintelDest = {
            { 10, 69,  6, 32 }, {204, 69,  6, 32 }, { 80, 69,  6, 32 },
            {134, 69,  6, 32 }, {  0,  0,  0,  0 }, { 56, 60, 14, 57 },
            {150, 60, 14, 57 }, {  0,  0,  0,  0 }, { 24, 42, 19, 90 },
            {177, 42, 19, 90 }, {  0,  0,  0,  0 },
            {  0,  0,  0,  0 }, {  0,  0,  0,  0 }
        };

        int[][] doorPostSrc = {
            {  0, 0,  0,  0 }, {  0, 0,  0,  0 }, { 44, 64, 16, 40 },
            { 44, 64, 16, 40 }, { 44, 64, 16, 40 }, { 44,  0, 26, 64 },
            { 44,  0, 26, 64 }, { 44,  0, 26, 64 },
            {  0,  0,  0,  0 }, {  0, 0,  0,  0 }, {  0, 0, 44,104 },
            {  0,  0,  0,  0 }, {  0, 0,  0,  0 }
        };

        int[][] doorLintelSrc = {
            { 33, 0,  6, 32 }, { 33, 0,  6, 32 }, { 33, 0,  6, 32 },
            { 33, 0,  6, 32 }, {  0, 0,  0,  0 }, { 19, 0, 14, 57 },
            { 19, 0, 14, 57 }, {  0, 0,  0,  0 }, {  0, 0, 19, 90 },
            {  0, 0, 19, 90 }, {  0, 0,  0,  0 },
            {  0, 0,  0,  0 }, {  0, 0,  0,  0 }
        };

        // Bit n refers to perspective row n. wallCorner[10] = 0x36c covers rows 2, 3, 5, 6, 8 and
        // 9.
        int[] wallVisible = {
            0x0, 0x0, 0x0, 0x0, 0x0,
            0x5, 0xa, 0x10, 0x21, 0x42, 0x90, 0x1, 0x2
        };

        int[] wallCorner = {
            0x0, 0x0, 0x1, 0x2, 0xc,
            0x1, 0x2, 0xc, 0x1, 0x2, 0x36c, 0x0, 0x0
        };

        int nLeftCol = 0;
        int nRightCol = 0;
        int nGridCol = 0;
        // Ceiling and floor use mode 2 when st[37] is 1.
        if (st[37] == 1) {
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
            DrawUtil.drawImage(graphics, dungeonTiles[0],
                nBaseX + 44 * i + offsetX,
                nBaseY + offsetY, Graphics.LEFT | Graphics.TOP);
            DrawUtil.drawImage(graphics, dungeonTiles[1],
                nBaseX + 44 * i + offsetX,
                nBaseY + 142 - dungeonTiles[1].getHeight() + offsetY, Graphics.LEFT | Graphics.TOP);
        }

        // ------------------------------------------------------------------
        // 2. Draw dungeon corridor walls and doors
        // ------------------------------------------------------------------
        drawMode = 0;
        nCenterGrid = 0;
        nMask = 0;

        // Pre-scan: determine which cells are open passages
        for (int i = 2; i < 13; i++) {
            // Map index of the cell seen at this depth and lateral offset. For example, with pc[8]
            // = 500 (row 15, column 20), facing 0 and cell 5 (depth 2, lateral 1), the index is
            // 500 + (-32 * 2) + (-1 * 1) = 435. Only the 0..1023 range is checked; the row is not.
            nGridCol = pc[8] + directionTab[pc[9]][0] * perspective[i][0]
                             + directionTab[pc[9]][1] * perspective[i][1];
            if (nGridCol >= 0 && nGridCol < 1024) {
                boolean open = (mapData[nGridCol] == 0)
                            || (mapData[nGridCol] == 4)
                            || (mapData[nGridCol] == 5);
                if (open) {
                    // When cell i is open, the bits of wallVisible[i] are set in nCenterGrid and
                    // the bits of wallCorner[i] in nMask, and those bits suppress pieces of other
                    // cells. For example, wallVisible[10] = 0x90 sets bits 4 and 7, so the front
                    // faces of cells (3,0) and (2,0) are skipped. The scan starts at 2, so cells 0
                    // and 1 never set bits.
                    nCenterGrid |= wallVisible[i];
                    nMask       |= wallCorner[i];
                }
            }
        }

        // Main draw loop: walls and doors for each cell
        for (int i = 0; i < 13; i++) {
            // perspective runs from depth 3 down to depth 0, so nearer pieces are drawn over
            // farther ones. Reordering perspective, or any table indexed alongside it, changes
            // what overlaps what.
            nGridCol = pc[8] + directionTab[pc[9]][0] * perspective[i][0]
                             + directionTab[pc[9]][1] * perspective[i][1];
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
                        drawTransformed(graphics, tileVision[4],
                            (screenWidth * nBaseX) / 220,
                            screenHeight * (nBaseY + 27) / 224,
                            34, 43, (screenWidth * 64) / 220, 0,
                            (screenWidth * 34) / 220, (screenHeight * 43) / 224);
                    } else if (perspective[i][1] == -1) {
                        drawTransformed(graphics, tileVision[4],
                            (screenWidth * (nBaseX + 186)) / 220,
                            screenHeight * (nBaseY + 27) / 224,
                            34, 43, (screenWidth * 64) / 220, 0,
                            (screenWidth * 34) / 220, (screenHeight * 43) / 224);
                    } else {
                        drawTransformed(graphics, tileVision[4],
                            (screenWidth * (nBaseX + 93)) / 220,
                            screenHeight * (nBaseY + 27) / 224,
                            34, 43, (screenWidth * 64) / 220, 0,
                            (screenWidth * 34) / 220, (screenHeight * 43) / 224);
                    }
                } else if (perspective[i][0] == 1) {
                    if (perspective[i][1] == 0) {
                        drawTransformed(graphics, tileVision[4],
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
                        drawTransformed(graphics, tileVision[4],
                            (screenWidth * nBaseX) / 220,
                            screenHeight * (nBaseY + 71) / 224,
                            34, 43, (screenWidth * 64) / 220, 0,
                            (screenWidth * 34) / 220, (screenHeight * 43) / 224);
                    } else if (perspective[i][1] == -1) {
                        drawTransformed(graphics, tileVision[4],
                            (screenWidth * (nBaseX + 186)) / 220,
                            screenHeight * (nBaseY + 71) / 224,
                            34, 43, (screenWidth * 64) / 220, 0,
                            (screenWidth * 34) / 220, (screenHeight * 43) / 224);
                    } else {
                        drawTransformed(graphics, tileVision[4],
                            (screenWidth * (nBaseX + 93)) / 220,
                            screenHeight * (nBaseY + 71) / 224,
                            34, 43, (screenWidth * 64) / 220, 0,
                            (screenWidth * 34) / 220, (screenHeight * 43) / 224);
                    }
                } else if (perspective[i][0] == 1 && perspective[i][1] == 0) {
                    drawTransformed(graphics, tileVision[4],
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
                        drawTransformed(graphics, dungeonTiles[perspective[i][0] + 3],
                            (screenWidth * (nBaseX + leftWallDest[i][0])) / 220,
                            screenHeight * (nBaseY + leftWallDest[i][1]) / 224,
                            (screenWidth * leftWallDest[i][2]) / 220,
                            (screenHeight * leftWallDest[i][3]) / 224,
                            (screenWidth * leftWallSrc[i][0]) / 220,
                            (screenHeight * leftWallSrc[i][1]) / 224,
                            (screenWidth * leftWallSrc[i][2]) / 220 + 1,
                            (screenHeight * leftWallSrc[i][3]) / 224);
                    }
                }

                // Side wall strip; tile variant chosen by side and st[37]
                if ((nMask & (1 << i)) == 0) {
                    // drawMode only selects the side-strip tile variant here. Lateral > 0 with
                    // st[37] == 0 gives 1, otherwise 0. Lateral <= 0 gives 3 when st[37] == 0,
                    // otherwise 2. It is reset to 0 before each draw call.
                    if (perspective[i][1] > 0) {
                        if (st[37] == 0) {
                            drawMode = 1;
                        } else {
                            drawMode = 0;
                        }
                    } else if (st[37] == 0) {
                        drawMode = 3;
                    } else {
                        drawMode = 2;
                    }

                    int nMidDepth = 0;
                    // nMidDepth is 12 + 2 * depth. The variant tile is therefore dungeonTiles[19 +
                    // 3 * depth + k] with k = 0, 1 or 2. At depth 3 with k = 2 that is 30, the
                    // last of the 31 slots. Variant 0 instead uses dungeonTiles[7 + depth].
                    if (perspective[i][0] == 0) nMidDepth = 12;
                    else if (perspective[i][0] == 1) nMidDepth = 14;
                    else if (perspective[i][0] == 2) nMidDepth = 16;
                    else if (perspective[i][0] == 3) nMidDepth = 18;

                    // Restores the selector value after drawing. Every later draw in this loop
                    // sets drawMode again before use.
                    int nPrevDraw = drawMode;
                    if (drawMode == 1) {
                        drawMode = 0;
                        drawTransformed(graphics, dungeonTiles[perspective[i][0] + 7 + nMidDepth + 2],
                            ((nBaseX + rightWallDest[i][0]) * screenWidth) / 220,
                            ((nBaseY + rightWallDest[i][1]) * screenHeight) / 224,
                            rightWallDest[i][2], rightWallDest[i][3],
                            (rightWallSrc[i][0] * screenWidth) / 220,
                            (rightWallSrc[i][1] * screenHeight) / 224,
                            (rightWallSrc[i][2] * screenWidth) / 220 + 1,
                            (rightWallSrc[i][3] * screenHeight) / 224);
                    } else if (drawMode == 2) {
                        drawMode = 0;
                        drawTransformed(graphics, dungeonTiles[perspective[i][0] + 7 + nMidDepth + 1],
                            ((nBaseX + rightWallDest[i][0]) * screenWidth) / 220,
                            ((nBaseY + rightWallDest[i][1]) * screenHeight) / 224,
                            rightWallDest[i][2], rightWallDest[i][3],
                            (rightWallSrc[i][0] * screenWidth) / 220,
                            (rightWallSrc[i][1] * screenHeight) / 224,
                            (rightWallSrc[i][2] * screenWidth) / 220 + 1,
                            (rightWallSrc[i][3] * screenHeight) / 224);
                    } else if (drawMode == 3) {
                        drawMode = 0;
                        drawTransformed(graphics, dungeonTiles[perspective[i][0] + 7 + nMidDepth],
                            ((nBaseX + rightWallDest[i][0]) * screenWidth) / 220,
                            ((nBaseY + rightWallDest[i][1]) * screenHeight) / 224,
                            rightWallDest[i][2], rightWallDest[i][3],
                            (rightWallSrc[i][0] * screenWidth) / 220,
                            (rightWallSrc[i][1] * screenHeight) / 224,
                            (rightWallSrc[i][2] * screenWidth) / 220 + 1,
                            (rightWallSrc[i][3] * screenHeight) / 224);
                    } else {
                        drawMode = 0;
                        drawTransformed(graphics, dungeonTiles[perspective[i][0] + 7],
                            (nBaseX + rightWallDest[i][0]) * screenWidth / 220,
                            (nBaseY + rightWallDest[i][1]) * screenHeight / 224,
                            rightWallDest[i][2], rightWallDest[i][3],
                            (rightWallSrc[i][0] * screenWidth) / 220,
                            (rightWallSrc[i][1] * screenHeight) / 224,
                            (rightWallSrc[i][2] * screenWidth) / 220 + 1,
                            (rightWallSrc[i][3] * screenHeight) / 224);
                    }
                    drawMode = nPrevDraw;
                }

                // Door posts and lintels (not for cells at depth 0)
                if (perspective[i][0] != 0) {
                    boolean bIsUpster = false;
                    // Cell 960 is row 30, column 0. On the floor whose floorName index is 3, it is
                    // drawn with the door tiles 11 and 12 instead of 2 and 3. It must still hold
                    // 0, 4 or 5 to get here.
                    if (st[49] == 3 && nGridCol == 960) {
                        bIsUpster = true;
                    }

                    // Door (cell 4 or 5) or the special cell 960 on floor 3
                    if (mapData[nGridCol] == 4
                            || mapData[nGridCol] == 5
                            || bIsUpster) {
                        drawMode = 0;
                        // Door posts share the front-face visibility bit, so a door is hidden
                        // exactly when its front face would be.
                        if ((nCenterGrid & (1 << i)) == 0) {
                            // Side cell at depth 2: one half of the door
                            if (perspective[i][0] == 2 && perspective[i][1] != 0) {
                                // A depth-2 side cell shows only one post. Lateral 1 draws it with
                                // mode 2 and lateral -1 with mode 0.
                                if (perspective[i][1] == 1) {
                                    drawMode = 2;
                                }

                                if (bIsUpster) {
                                    drawTransformed(graphics, dungeonTiles[11],
                                        (screenWidth * (nBaseX + doorPostDest[i][0])) / 220,
                                        (screenHeight * (nBaseY + doorPostDest[i][1])) / 224,
                                        doorPostDest[i][2], doorPostDest[i][3],
                                        (screenWidth * doorPostSrc[i][0]) / 220,
                                        (screenHeight * doorPostSrc[i][1]) / 224,
                                        (screenWidth * doorPostSrc[i][2]) / 220,
                                        (screenHeight * doorPostSrc[i][3]) / 224);
                                } else {
                                    drawTransformed(graphics, dungeonTiles[2],
                                        (screenWidth * (nBaseX + doorPostDest[i][0])) / 220,
                                        (screenHeight * (nBaseY + doorPostDest[i][1])) / 224,
                                        doorPostDest[i][2], doorPostDest[i][3],
                                        (screenWidth * doorPostSrc[i][0]) / 220,
                                        (screenHeight * doorPostSrc[i][1]) / 224,
                                        (screenWidth * doorPostSrc[i][2]) / 220,
                                        (screenHeight * doorPostSrc[i][3]) / 224);
                                }
                            } else {
                                // Both halves: left, then mirrored right
                                if (bIsUpster) {
                                    drawTransformed(graphics, dungeonTiles[11],
                                        (screenWidth * (nBaseX + doorPostDest[i][0])) / 220,
                                        (screenHeight * (nBaseY + doorPostDest[i][1])) / 224,
                                        doorPostDest[i][2], doorPostDest[i][3],
                                        (screenWidth * doorPostSrc[i][0]) / 220,
                                        (screenHeight * doorPostSrc[i][1]) / 224,
                                        (screenWidth * doorPostSrc[i][2]) / 220,
                                        (screenHeight * doorPostSrc[i][3]) / 224);
                                    drawMode = 2;
                                    // The second post starts at the first post's right edge,
                                    // scaled from the summed design x, minus one pixel so the
                                    // halves meet. It is drawn with mode 2.
                                    drawTransformed(graphics, dungeonTiles[11],
                                        (screenWidth * (nBaseX + doorPostDest[i][0] + doorPostDest[i][2])) / 220 - 1,
                                        (screenHeight * (nBaseY + doorPostDest[i][1])) / 224,
                                        doorPostDest[i][2], doorPostDest[i][3],
                                        (screenWidth * doorPostSrc[i][0]) / 220,
                                        (screenHeight * doorPostSrc[i][1]) / 224,
                                        (screenWidth * doorPostSrc[i][2]) / 220,
                                        (screenHeight * doorPostSrc[i][3]) / 224);
                                } else {
                                    drawTransformed(graphics, dungeonTiles[2],
                                        (screenWidth * (nBaseX + doorPostDest[i][0])) / 220,
                                        (screenHeight * (nBaseY + doorPostDest[i][1])) / 224,
                                        doorPostDest[i][2], doorPostDest[i][3],
                                        (screenWidth * doorPostSrc[i][0]) / 220,
                                        (screenHeight * doorPostSrc[i][1]) / 224,
                                        (screenWidth * doorPostSrc[i][2]) / 220,
                                        (screenHeight * doorPostSrc[i][3]) / 224);
                                    drawMode = 2;
                                    drawTransformed(graphics, dungeonTiles[2],
                                        (screenWidth * (nBaseX + doorPostDest[i][0] + doorPostDest[i][2])) / 220 - 1,
                                        (screenHeight * (nBaseY + doorPostDest[i][1])) / 224,
                                        doorPostDest[i][2], doorPostDest[i][3],
                                        (screenWidth * doorPostSrc[i][0]) / 220,
                                        (screenHeight * doorPostSrc[i][1]) / 224,
                                        (screenWidth * doorPostSrc[i][2]) / 220,
                                        (screenHeight * doorPostSrc[i][3]) / 224);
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

                            if (bIsUpster) {
                                drawTransformed(graphics, dungeonTiles[12],
                                    (screenWidth * (nBaseX + doorLintelDest[i][0])) / 220,
                                    (screenHeight * (nBaseY + doorLintelDest[i][1])) / 224,
                                    doorLintelDest[i][2], doorLintelDest[i][3],
                                    (screenWidth * doorLintelSrc[i][0]) / 220,
                                    (screenHeight * doorLintelSrc[i][1]) / 224,
                                    (screenWidth * doorLintelSrc[i][2]) / 220,
                                    (screenHeight * doorLintelSrc[i][3]) / 224);
                            } else {
                                drawTransformed(graphics, dungeonTiles[3],
                                    (screenWidth * (nBaseX + doorLintelDest[i][0])) / 220,
                                    (screenHeight * (nBaseY + doorLintelDest[i][1])) / 224,
                                    doorLintelDest[i][2], doorLintelDest[i][3],
                                    (screenWidth * doorLintelSrc[i][0]) / 220,
                                    (screenHeight * doorLintelSrc[i][1]) / 224,
                                    (screenWidth * doorLintelSrc[i][2]) / 220,
                                    (screenHeight * doorLintelSrc[i][3]) / 224);
                            }
                        }
                    }
                }
            }
        }
    }

    // ------------------------------------------------------------------
    // Draw message log text area
    // ------------------------------------------------------------------

    private void drawMessages(Graphics graphics, int x, int y) {
        // All four message slots must be non-null, since each is converted with toString.
        for (int line = 0; line < 4; line++) {
            drawText(graphics, message[line].toString(),
                x + 10 + 7, y + 155 + line * 17 - 8, 0xffffff, 8, 0);
        }

        // st[21] / 2 == 0 holds for st[21] in -1..1, because integer division truncates toward
        // zero.
        if (st[20] == 1 && st[19] == 1 && st[21] / 2 == 0) {
            drawText(graphics, sysMessages[5],
                x + 20 + 123, y + 156 + 30 - 12, 0xffffff, 8, 0);
        }
    }

    // ------------------------------------------------------------------
    // Random number helper
    // ------------------------------------------------------------------

    private int nextRandom(int upper) {
        // An upper bound below 1 is treated as 1, so the result is then always 0 instead of a
        // division by zero.
        if (upper < 1) upper = 1;
        int r = rand.nextInt();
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
            img = Image.createImage(new StringBuffer().append("/").append(sPath).append(".png").toString());
        } catch (Exception e) {
            System.out.println(e);
            System.out.println(new StringBuffer().append("/").append(sPath).append(".png").toString());
        }
        return img;
    }

    private static void loadImageInto(Image[] images, int idx, String path) {
        try {
            // On failure, the slot keeps its previous value.
            images[idx] = Image.createImage(new StringBuffer().append("/").append(path).append(".png").toString());
        } catch (Exception e) {
            System.out.println(e);
            System.out.println(new StringBuffer().append("/").append(path).append(".png").toString());
        }
    }
}
