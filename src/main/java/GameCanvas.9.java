import com.nokia.mid.ui.FullCanvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Main game canvas.
 */
final class GameCanvas extends FullCanvas implements Runnable {

    public static int offsetX;
    public static int offsetY;
    public static int screenWidth;
    public static int screenHeight;

    // Internal state
    private int[] state = new int[75];
    private String playerName;
    private int[] stats = new int[14];

    // Images and resources
    private static Image[] sprites = new Image[15];
    Image logo = null;
    private static Image[] figures = new Image[7];
    private static Image[] buttonImages = new Image[4];
    private static Image cursorImage = null;
    /**
     * This is a 32x32 map stored row-major and indexed as x + y * 32.
     */
    private byte[] mapData = new byte[1024];
    private static int drawMode;

    // Text buffers
    private StringBuffer[] infoLines = new StringBuffer[4];
    private StringBuffer[] lineBuffers = new StringBuffer[5];

    // Item data
    private String[] itemNames = new String[35];
    /**
     * Column 0 of a row is the item type and column 3 its value.
     */
    private int[][] itemData = new int[35][4];
    private int[] bagItems = new int[30];
    private int[] slotIndex = new int[30];
    private int[] menuItems = new int[31];

    // Message strings
    private String[] messages = new String[146];

    /**
     * Eight base frame numbers, one for each state[49] value. Subtracting one from state[27] gives
     * the figure index.
     */
    private int[] frameBases = new int[] { 0x14, 0x0E, 0x07, 0x00, 0x1A, 0x20, 0x26, 0x2C };
    static boolean active = true;
    int[] frameCounts2 = new int[7];
    int blinkCounter = 0;

    private void drawScene(Graphics graphics, int x, int y) {
        int ySmall = 142;
        int[][] pieceX = new int[][] { new int[] { 46, 37 }, new int[] { 44, 25 }, new int[] { 60, 107 },
                new int[] { 56, 79 }, new int[] { 54, 80 }, new int[] { 54, 69 }, new int[] { 81, 81 },
                new int[] { 74, 81 }, new int[] { 64, 86 }, new int[] { 62, 64 }, new int[] { 64, 7 },
                new int[] { 68, 113 } };
        int[][] pieceS = new int[][] { new int[] { 58, 0, 86, 48 }, new int[] { 0, 0, 58, 109 },
                new int[] { 58, 48, 49, 36 }, new int[] { 50, 30, 18, 18 }, new int[] { 49, 0, 25, 30 },
                new int[] { 0, 0, 49, 42 }, new int[] { 70, 0, 12, 12 }, new int[] { 44, 2, 26, 24 },
                new int[] { 0, 0, 43, 47 }, new int[] { 0, 0, 55, 23 }, new int[] { 0, 25, 54, 62 },
                new int[] { 5, 87, 45, 29 } };
        drawMode = 0;
        // state[27] - frameBases[state[49]] must fall in 0..6, because figures and frameCounts2
        // hold seven entries. state[49] must be 0..7 for the eight frameBases.
        Image imgSrc = figures[state[27] - frameBases[state[49]]];
        int tileID = frameCounts2[state[27] - frameBases[state[49]]];
        if (state[50] == 0) {
            if (state[4] % 2 >= 1) {
                graphics.setColor(0xFFFFFF);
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
            // the 12 rows of pieceX and pieceS, and piece also stays within the four buttonImages.
            // Example: tileID 5 and state[4] 9 give piece 1, phase 3, pieceIndex 4. Java's % keeps
            // the sign, so tileID must not be negative.
            int phase = state[4] % (12 / 2);
            int piece = tileID % 4;
            int pieceIndex = piece * 3 + phase / 2;
            drawTransformed(graphics, imgSrc, x + (176 - imgSrc.getWidth()) / 2, (screenHeight * (y + ySmall - 2 - imgSrc
                    .getHeight())) / 224, imgSrc.getWidth(), imgSrc.getHeight(), 0, 0, imgSrc.getWidth(), imgSrc
                    .getHeight());
            drawTransformed(graphics, buttonImages[piece], pieceX[pieceIndex][0] - 5, pieceX[pieceIndex][1], imgSrc.getWidth(), imgSrc
                    .getHeight(), pieceS[pieceIndex][0], pieceS[pieceIndex][1], pieceS[pieceIndex][2], pieceS[pieceIndex][3]);
        } else if (state[50] < 30) {
            drawTransformed(graphics, imgSrc, x + (176 - imgSrc.getWidth()) / 2, (screenHeight * (y + ySmall - 2 - imgSrc
                    .getHeight())) / 224, imgSrc.getWidth(), imgSrc.getHeight(), 0, 0, imgSrc.getWidth(), imgSrc
                    .getHeight());
        }
        // This chain is independent of the one above, so its overlays are drawn after the figure.
        if (state[50] == 3) {
            paintMenu(graphics);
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
                    0xFFFFFF, 8, 0);
            drawText(graphics, Integer.toString(state[6]), x + 10 + 72 + 5 + 66 - 26, y + 8 + 21 + 22 + 5 + 56 - 13,
                    0xFFFFFF, 8, 1);
            // Values raised by a bonus are shown in cyan
            int row1Color = (state[7] > 0) ? 0xFFFF : 0xFFFFFF;
            drawText(graphics, messages[0x10], x + 10 + 72 + 5 + 18 - 26, y + 8 + 21 + 22 + 5 - 13, 0xFFFFFF, 8, 0);
            drawText(graphics, Integer.toString(sumSlotValue() + state[7]), x + 10 + 72 + 5 + 66 - 26, y + 8 + 21 + 22
                    + 5 - 13, row1Color, 8, 1);
            int row2Color = (state[8] > 0) ? 0xFFFF : 0xFFFFFF;
            drawText(graphics, messages[0x11], x + 10 + 72 + 5 + 18 - 26, y + 8 + 21 + 22 + 5 + 14 - 13, 0xFFFFFF, 8, 0);
            drawText(graphics, Integer.toString(sumSlotValues() + state[8]), x + 10 + 72 + 5 + 66 - 26, y + 8 + 21 + 22
                    + 5 + 14 - 13, row2Color, 8, 1);
            int row3Color = (state[9] > 0) ? 0xFFFF : 0xFFFFFF;
            drawText(graphics, messages[0x12], x + 10 + 72 + 5 + 18 - 26, y + 8 + 21 + 22 + 5 + 28 - 13, 0xFFFFFF, 8, 0);
            drawText(graphics, Integer.toString(calcSlotTarget(state[9])), x + 10 + 72 + 5 + 66 - 26, y + 8 + 21 + 22
                    + 5 + 28 - 13, row3Color, 8, 1);
            int row4Color = (state[10] > 0) ? 0xFFFF : 0xFFFFFF;
            drawText(graphics, messages[0x13], x + 10 + 72 + 5 + 18 - 26, y + 8 + 21 + 22 + 5 + 42 - 13, 0xFFFFFF, 8, 0);
            drawText(graphics, Integer.toString(stats[7] + state[10]), x + 10 + 72 + 5 + 66 - 26, y + 8 + 21 + 22 + 5
                    + 42 - 13, row4Color, 8, 1);
            drawText(graphics, messages[0x88], x + 10 + 72 + 5 + 18 - 26, y + 8 + 21 + 22 + 5 + 56 - 13, 0xFFFFFF, 8, 0);
            // The marker moves down 14 pixels per state[28], matching the row spacing. 0 marks the
            // first row and 4 the last.
            drawText(graphics, messages[4], x + 10 + 72 + 5 - 26, y + 8 + 21 + 22 + 5 + 14 * state[28] - 13, 0xFFFFFF,
                    8, 0);
        }
    }

    private void drawTextLines(Graphics graphics, int x, int y) {
        // All five lineBuffers must be non-null. Lines are 17 pixels apart.
        for (int i = 0; i < 5; i++) {
            drawText(graphics, lineBuffers[i].toString(), x + 5, y + 17 * i, 0xFFFFFF, 8, 0);
        }
    }

    private void drawItemMenu(Graphics graphics, int x, int y) {
        int rowColor = 0xFFFFFF;
        int w = 100;
        drawFrame(graphics, x, y, w, 114);
        int count = 0;
        for (int i = 0; i < 9; i++) {
            // state[16] is the first visible entry and state[14] the selected one, both absolute.
            // The highlight compares their difference with the visible row.
            rowColor = (i == state[14] - state[16]) ? 0xFF0000 : 0xFFFFFF;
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
        drawRotated(graphics, cursorImage, x + 8, y + 7 + (state[14] - state[16]) * 20, 43, 27, 4, 7);
        // The info lines are hidden while the -2 entry is selected.
        if (menuItems[state[14]] != -2) {
            drawTextLines(graphics, x, y + 119);
        }
    }

    private void drawBackground(Graphics graphics, int mode, int tileId) {
        // tileId is clamped to 0..9, the ten 32 pixel tiles of sprites[7].
        if (tileId < 0) {
            tileId = 0;
        }
        if (tileId > 9) {
            tileId = 9;
        }
        // A nonzero mode reads the strip from its right end: tileId 0 uses x 288 and 9 uses x 0.
        // The 8x8 grid covers 256x256 pixels.
        if (mode != 0) {
            for (int row = 0; row < 8; row++) {
                for (int col = 0; col < 8; col++) {
                    drawTransformed(graphics, sprites[7], col * 32, row * 32, 32, 32, 288 - 32 * tileId, 0, 32, 32);
                }
            }
        } else {
            for (int row = 0; row < 8; row++) {
                for (int col = 0; col < 8; col++) {
                    drawTransformed(graphics, sprites[7], col * 32, row * 32, 32, 32, 32 * tileId, 0, 32, 32);
                }
            }
        }
    }

    private void drawStats(Graphics graphics, int x, int y) {
        graphics.setColor(0x000000);
        DrawUtil.fillRect(graphics, 0, 0, 176, 220);
        drawFooter(graphics);
        drawText(graphics, playerName, x + 10 + 30, y, 0xFFFFFF, 8, 2);
        drawText(graphics, messages[0xC], x + 2, y + 17, 0xFFFFFF, 8, 0);
        drawText(graphics, Integer.toString(stats[5]), x + 40 + 60, y + 14, 0xFFFFFF, 8, 1);
        drawText(graphics, messages[0xD], x + 2, y + 34, 0xFFFFFF, 8, 0);
        drawText(graphics, Integer.toString(stats[6]), x + 40 + 60, y + 34, 0xFFFFFF, 8, 1);
        drawText(graphics, messages[0xE], x + 2, y + 51, 0xFFFFFF, 8, 0);
        drawText(graphics, Integer.toString(stats[0]), x + 40 + 60, y + 51, 0xFFFFFF, 8, 1);
        drawText(graphics, messages[0x10], x + 2, y + 68, 0xFFFFFF, 8, 0);
        drawText(graphics, Integer.toString(sumSlotValue()), x + 40 + 60, y + 68, 0xFFFFFF, 8, 1);
        drawText(graphics, messages[0x11], x + 2, y + 84, 0xFFFFFF, 8, 0);
        drawText(graphics, Integer.toString(sumSlotValues()), x + 40 + 60, y + 84, 0xFFFFFF, 8, 1);
        drawText(graphics, messages[0x12], x + 2, y + 101, 0xFFFFFF, 8, 0);
        drawText(graphics, Integer.toString(calcSlotTarget(0)), x + 40 + 60, y + 101, 0xFFFFFF, 8, 1);
        drawText(graphics, messages[0x13], x + 2, y + 118, 0xFFFFFF, 8, 0);
        drawText(graphics, Integer.toString(stats[7]), x + 40 + 60, y + 118, 0xFFFFFF, 8, 1);
        drawText(graphics, messages[0x15], x + 2, y + 10 + 112 + 20, 0xFFFFFF, 8, 0);
        // The slots hold bag positions, not item ids, and bagItems maps them to ids. An empty slot
        // (-1) shows messages[0x18] in red.
        if (stats[10] == -1) {
            drawText(graphics, messages[0x18], x + 10 + 60, y + 10 + 112 + 20, 0xFF0000, 8, 0);
        } else {
            drawText(graphics, itemNames[bagItems[stats[10]]], x + 10 + 60, y + 10 + 112 + 15, 0xFFFFFF, 8, 0);
        }
        drawText(graphics, messages[0x16], x + 2, y + 10 + 112 + 20 + 18, 0xFFFFFF, 8, 0);
        if (stats[11] == -1) {
            drawText(graphics, messages[0x18], x + 10 + 60, y + 10 + 112 + 20 + 18, 0xFF0000, 8, 0);
        } else {
            drawText(graphics, itemNames[bagItems[stats[11]]], x + 10 + 60, y + 10 + 112 + 15 + 18, 0xFFFFFF, 8, 0);
        }
        drawText(graphics, messages[0x17], x + 2, y + 10 + 112 + 20 + 36, 0xFFFFFF, 8, 0);
        if (stats[12] == -1) {
            drawText(graphics, messages[0x18], x + 10 + 60, y + 10 + 112 + 20 + 36, 0xFF0000, 8, 0);
        } else {
            drawText(graphics, itemNames[bagItems[stats[12]]], x + 10 + 60, y + 10 + 112 + 20 + 36, 0xFFFFFF, 8,
                    0);
        }
    }

    private void drawMenu2(Graphics graphics, int x, int y, int width, int height, String[] items, int selected) {
        int count = 0;
        drawFrame(graphics, x, y, width, height);
        for (int i = 0; i < items.length; i++) {
            int rowColor = (i == selected) ? 0xFF0000 : 0xFFFFFF;
            drawText(graphics, items[i], x + 5 + 18, y + 5 + 18 * i, rowColor, 8, 0);
        }
        // When selected lies outside items, no row is highlighted but the cursor is still drawn at
        // that offset.
        drawRotated(graphics, cursorImage, x + 5, y + 8 + selected * 18, 43, 27, 4, 7);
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
                    if (cellType(globalX, globalY) == 1) {
                        int val = mapData[globalX + globalY * 32];
                        if (val == 0) {
                            drawTransformed(graphics, logo, drawX, drawY, cellW, cellH, 10, 0, cellW, cellH);
                        } else if (val == 1) {
                            drawTransformed(graphics, logo, drawX, drawY, cellW, cellH, 5, 0, cellW, cellH);
                        } else if (val == 2) {
                            drawTransformed(graphics, logo, drawX, drawY, cellW, cellH, 0, 5, cellW, cellH);
                        } else if (val == 3) {
                            drawTransformed(graphics, logo, drawX, drawY, cellW, cellH, 5, 5, cellW, cellH);
                        } else if (val == 4 || val == 5) {
                            drawTransformed(graphics, logo, drawX, drawY, cellW, cellH, 15, 0, cellW, cellH);
                        } else {
                            drawTransformed(graphics, logo, drawX, drawY, cellW, cellH, 5, 0, cellW, cellH);
                            if (val == 9) {
                                // blinkCounter is shared by every value 9 cell in both map views
                                // and carries over between frames. The yellow (0xFFFF00) fill
                                // appears on every second such cell drawn, and the count wraps
                                // back to 0 at 2.
                                blinkCounter++;
                                if (blinkCounter % 2 == 0) {
                                    graphics.setColor(16776960);
                                    DrawUtil
                                            .fillRect(graphics, drawX + 2, drawY + 2, cellW - 1, cellH - 1);
                                    if (blinkCounter == 2) {
                                        blinkCounter = 0;
                                    }
                                }
                            }
                        }
                    } else {
                        graphics.setColor(8421504);
                        DrawUtil.fillRect(graphics, drawX + offsetX, drawY + offsetY, cellW, cellH);
                    }
                } else {
                    drawTransformed(graphics, logo, drawX, drawY, cellW, cellH, 0, 0, cellW, cellH);
                }
                if (globalX == cursorX && globalY == cursorY) {
                    drawTransformed(graphics, logo, drawX, drawY, cellW, cellH, 10, 5, cellW, cellH);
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
                    drawTransformed(graphics, logo, drawX, drawY, cellW, cellH, 15, 5, cellW, cellH);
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
                    if (cellType(globalX, globalY) == 1) {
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
                                    graphics.setColor(16776960);
                                    DrawUtil
                                            .fillRect(graphics, drawX + 2, drawY + 2, 4, 4);
                                    if (blinkCounter == 2) {
                                        blinkCounter = 0;
                                    }
                                }
                            }
                        }
                    } else {
                        graphics.setColor(8421504);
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
        drawText(graphics, messages[0x19], screenWidth / 2, baseY + yPad + 10, 0xFFFFFF, 8, 2);
        drawText(graphics, messages[0x1A], baseX + 5, baseY + yPad + 10 + 12, 0xFFFFFF, 8, 0);
        drawText(graphics, messages[0x1B], baseX + 100, baseY + yPad + 10 + 12, 0xFFFFFF, 8, 0);
        // The coordinates are shown as 30 minus the row and the column minus 1. Position 70 shows
        // 28 and 5.
        drawText(graphics, Integer.toString(30 - stats[8] / 32), baseX + 50, baseY + yPad + 10 + 12, 0xFFFFFF, 8, 1);
        drawText(graphics, Integer.toString(-1 + stats[8] % 32), baseX + 130 + 18, baseY + yPad + 10 + 12, 0xFFFFFF, 8, 1);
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
                drawText(graphics, messages[0x1C], startX + 5, startY + 5, 0xFF0000, 8, 0);
                bonusA = sumSlotValue();
                bonusB = stats[2] + itemData[itemIndex][3];
                drawText(graphics, Integer.toString(bonusA), startX + 5 + 26, startY + 5, 0xFFFFFF, 8, 1);
                drawText(graphics, Integer.toString(bonusB), startX + 5 + 21 + 36, startY + 5, 0xFFFFFF, 8, 1);
            } else if (itemType == 1) {
                drawFrame(graphics, startX, startY, 72, 22);
                drawText(graphics, messages[0x1D], startX + 5, startY + 5, 0xFF0000, 8, 0);
                // The current total is stats[3] plus the values of the items in slots stats[12]
                // and stats[11]. The preview keeps slot 12 and puts the selected item in place of
                // slot 11. An empty slot (-1) adds nothing. Example: base 5, slot 12 item 3, slot
                // 11 item 2 and selected item 4 show 10, then 12.
                bonusA = stats[12] != -1 ? (stats[3] + itemData[bagItems[stats[12]]][3]) : stats[3];
                bonusB = stats[11] != -1 ? (bonusA + itemData[bagItems[stats[11]]][3]) : bonusA;
                bonusC = bonusA + itemData[itemIndex][3];
                drawText(graphics, Integer.toString(bonusB), startX + 5 + 26, startY + 5, 0xFFFFFF, 8, 1);
                drawText(graphics, Integer.toString(bonusC), startX + 5 + 21 + 36, startY + 5, 0xFFFFFF, 8, 1);
            } else if (itemType == 2) {
                drawFrame(graphics, startX, startY, 72, 22);
                drawText(graphics, messages[0x1D], startX + 5, startY + 5, 0xFF0000, 8, 0);
                // This mirrors type 1 with the slots swapped: the preview keeps stats[11] and puts
                // the selected item in place of stats[12].
                bonusA = stats[11] != -1 ? (stats[3] + itemData[bagItems[stats[11]]][3]) : stats[3];
                bonusB = stats[12] != -1 ? (bonusA + itemData[bagItems[stats[12]]][3]) : bonusA;
                bonusC = bonusA + itemData[itemIndex][3];
                drawText(graphics, Integer.toString(bonusB), startX + 5 + 26, startY + 5, 0xFFFFFF, 8, 1);
                drawText(graphics, Integer.toString(bonusC), startX + 5 + 21 + 36, startY + 5, 0xFFFFFF, 8, 1);
            }
        }
    }
}
