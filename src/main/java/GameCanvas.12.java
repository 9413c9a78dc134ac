import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

final class GameCanvas extends FullCanvas implements Runnable {

    //Whether music is played
    private boolean runsound = true;
    //Background music player and the index of the track it plays
    private static Player gamePlayer;
    /**
     * -1 means no track is playing.
     */
    private static int gamePlayerID = -1;
    public static int scrw, scrh; //Screen Width and screen Height of phone
    /**
     * Slots used here: 4 holds the intro fade level, 29 the menu selection, and 47 is set to 2
     * when the intro ends.
     */
    private int[] pos = new int[75]; //General Purpouse integer
    private static Image img_cursor = null; //Menu image sheet
    private static Image[][] arrows = new Image[8][];  //Intro images, one row per slide
    private static Image windowBar = null;
    private static Image fire = null;
    private static Image[] door = new Image[6];
    private static Image slideImage;
    private static int Transform;
    Image backBuffer;
    private String[] introLines = {"", "No peaceful anymore.", "All devils,", "terrible things.", "There no sunshine", "and lives.", "People leave houses.", "Who can save", "and bring back?", "", "", "", ""};
    static boolean running = true;

    //Intro fields
    int[][] savesXY = {{14, 84, 38, 108}, {14, 84, 30, 108}, {24, 84, 48, 108}, {24, 84, 48, 108}, {24, 84, 48, 104}, {24, 84, 28, 109}, {24, 84, 28, 109}};
    int[][] positionsXY = {{68, 96}, {48, 74}, {56, 73}, {58, 64}, {38, 90}, {22, 68}, {64, 71}, {107, 60}};
    int[][] doorsXY = {{0, 44}, {28, 60}, {49, 72}, {147, 44}, {127, 60}, {113, 72}};
    int[][] heights = {{27, 27}, {16, 16, 16, 16, 14}, {25, 25, 25}, {23, 23, 23, 24}, {15, 15, 15, 15, 9}, {26, 26, 26}, {20, 20, 20, 20}, {23, 23, 23, 22}};
    int increasing = 0, i = 0, k = 0, errorID = 0, slideOffset = 0, wipeStep = 0, delay = 0, SlidePos = 0;
    boolean wait = false, transiting = true;
    int[][] menus = {{79, 96}, {53, 76}, {102, 79}, {60, 92}, {78, 65}, {95, 93}, {57, 83}, {96, 72}, {87, 96}};
    //Menu rotation
    boolean errorID3 = false, errorID4 = false;
    int errorID5 = 0, errorID6 = 0, errorID7 = 0;
    //Scrollable text
    int scrollIndex = 0;
    int maxCurs = 5;
    String[] t = null;
    int soundIndex = 0;

    public void paintIntro(Graphics g) {
        //Clearing Screen Black------------
        g.setColor(0x00000000);
        DrawUtil.fillRect(g, 0, 0, scrw, scrh);
        //Background Bars---------------
        for (int j = 0; j <= 3; j++) {
            DrawUtil.drawImage(g, windowBar, j * 44, 29, 0);
            DrawUtil.drawImage(g, fire, j * 44, 147, 0);
        }

        //Doors opening and closing------
        delay++;
        // delay / 2 % 2 flips every two frames, and times 3 it picks door frames 0-2 or 3-5. For
        // example, delay 1 gives 0, delays 2 and 3 give 3, and delay 4 gives 0.
        SlidePos = delay / 2 % 2 * 3;
        for (int j = 0; j <= 2; j++) {
            DrawUtil.drawImage(g, door[j + SlidePos], doorsXY[j][0], doorsXY[j][1], 0);
            // Transform is shared static state, so it is set again before each drawTransformed
            // call. This copy goes to doorsXY rows 3 to 5.
            Transform = 2;
            drawTransformed(g, door[j + SlidePos], doorsXY[j + 3][0], doorsXY[j + 3][1], 0, 0, 0, 0, door[j + SlidePos].getWidth(), door[j + SlidePos].getHeight());
        }

        //Intro sliding------
        if (errorID == 0) {
            //Text fading in and out
            if (transiting) {
                if (increasing == 0) {
                    pos[4] += 12;
                } else {
                    pos[4] -= 12;
                    // Steps of 12 from 0 land exactly on 252, 180 and 0 (after 21, 15 and 0
                    // steps). These equality tests only hold while the step divides all three.
                    if (pos[4] == 180) {
                        wait = true;
                    }
                }
                if (pos[4] == 252) {
                    increasing = 1;
                } else if (pos[4] == 0) {
                    increasing = 0;
                    wait = false;
                    transiting = false;
                }
                g.setColor(pos[4], pos[4], pos[4]);
                if (pos[4] > 132) {
                    DrawUtil.drawText(g, introLines[k * 2 + 1], savesXY[k][0], savesXY[k][1], Graphics.BASELINE | Graphics.LEFT);
                    DrawUtil.drawText(g, introLines[k * 2 + 2], savesXY[k][2], savesXY[k][3], Graphics.BASELINE | Graphics.LEFT);
                }
            } else {
                // Hold phase of 11 frames. pos[4] climbs from 0 to 132, so the slide images fade
                // out (alpha 252 - pos[4]) and the text threshold of 132 is reached as the phase
                // ends. On the last slide (k == 5) pos[4] stays 0, so its images stay at full
                // alpha.
                i++;
                if (k + 1 != 6) {
                    pos[4] += 12;
                }

                if (i == 11) {
                    transiting = true;
                    i = 0;
                    k++;
                    if (k == 6) {
                        errorID = 1;
                    }
                }
            }

            // Images also show during the fade down once wait is set at 180, so each slide fades
            // back in as its text fades out.
            if (wait || !transiting || errorID == 1) {
                //Slide images with the alpha of the fade
                if (pos[4] < 132) {
                    if (k != 5 && errorID != 1) {
                        int ys = positionsXY[k][1];

                        // arrows[k] must hold at least heights[k].length images. Each image is
                        // drawn heights[k][x] pixels below the previous one.
                        for (int x = 0; x < heights[k].length; x++) {
                            int x1 = arrows[k][x].getWidth();
                            int y1 = arrows[k][x].getHeight();
                            DrawUtil.drawRGB(g, getPixelsWithAlpha(arrows[k][x], 0, 0, x1, y1, 252 - pos[4]), 0, x1, positionsXY[k][0], ys, x1, y1, true);
                            ys += heights[k][x];
                        }
                    } else {
                        // The end frame arrives here with k already 6. Pulling it back to 5 makes
                        // k + xx cover slides 5 to 7, which are the last rows of positionsXY and
                        // heights.
                        if (k == 6) {
                            k = 5;
                        }
                        for (int xx = 0; xx <= 2; xx++) {
                            int ys = positionsXY[k + xx][1];
                            for (int x = 0; x < heights[k + xx].length; x++) {
                                int x1 = arrows[k + xx][x].getWidth();
                                int y1 = arrows[k + xx][x].getHeight();
                                DrawUtil.drawRGB(g, getPixelsWithAlpha(arrows[k + xx][x], 0, 0, x1, y1, 252 - pos[4]), 0, x1, positionsXY[k + xx][0], ys, x1, y1, true);
                                ys += heights[k + xx][x];
                            }
                        }
                    }
                }
            }
            //---------------------------------

        } else if (errorID == 1) {     //Intro end--------
            for (int xx = 0; xx <= 2; xx++) {
                int ys = positionsXY[5 + xx][1];
                for (int x = 0; x < heights[5 + xx].length; x++) {
                    DrawUtil.drawImage(g, arrows[5 + xx][x], positionsXY[xx + 5][0], ys, 0);
                    ys += heights[5 + xx][x];
                }
            }

            //Moving object across the screen
            Transform = 0;
            // The position comes from slideOffset before the increment. Offsets 0, 60, 120 and 180
            // give (105, 0), (85, 60), (65, 120) and (45, 180).
            drawTransformed(g, slideImage, 105 - slideOffset / 3, 0 + slideOffset, 0, 0, 0, 6, 23, 52);

            slideOffset += 60;

            //Closing wipe----
            if (slideOffset >= 180) {
                // wipeStep runs 2, 4, 6, 8, 10, so the wipe lasts five frames and only the first
                // frame draws a single triangle.
                wipeStep += 2;
                g.setColor(0x00000000);
                if (wipeStep == 2) {
                    DrawUtil.fillTriangle(g, 112, 28, 128, 28, 58, 173);
                } else {
                    DrawUtil.fillTriangle(g, 112 - wipeStep * 15, 28, 58 - wipeStep * 15, 180, 74 + wipeStep * 15, 180);
                    DrawUtil.fillTriangle(g, 112 - wipeStep * 15, 28, 74 + wipeStep * 15, 180, 128 + wipeStep * 15, 28);
                }

                //End
                if (wipeStep >= 9) {
                    // The door frames are replaced in place for the next screen. arrows is set to
                    // null below, so this intro must not be painted again once pos[47] is 2.
                    windowBar = loadImage("c/c1/c");
                    fire = loadImage("c/c1/f");
                    loadImageInto(door, 0, "c/c1/s1");
                    loadImageInto(door, 1, "c/c1/s2");
                    loadImageInto(door, 2, "c/c1/s3");
                    loadImageInto(door, 3, "c/c1/s1_fz_v");
                    loadImageInto(door, 4, "c/c1/s2_fz_v");
                    loadImageInto(door, 5, "c/c1/s3_fz_v");

                    System.gc();
                    delay = 0;
                    SlidePos = 0;
                    wipeStep = 0;
                    arrows = null;
                    backBuffer = null;
                    pos[47] = 2;
                }
            }
        }

        //Skip Button-----
        g.setColor(0x00FFFFFF);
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

            // -2 is Alert.FOREVER: the alert stays until dismissed, then this canvas returns.
            a.setTimeout(-2);
            DD2MIDlet.display.setCurrent(a, this);
        }

        return rgb;
    }

    public void paintMenu(Graphics g) {

        Transform = 0;

        drawRotated(g, img_cursor, 76, 93, 0, 51, 25, 25);
        if (errorID3) {

            // k is forced to 0, so k * 3 adds nothing and the indices fall in menus rows 3 to 5.
            // The else branch uses rows 0 to 2.
            k = 0;
            // Every case gives a permutation of 3, 4 and 5; errorID4 picks one of two orders for
            // the same selection.
            if (pos[29] == 1) {
                if (errorID4) {
                    errorID5 = 4;
                    errorID6 = 5;
                    errorID7 = 3;
                } else {
                    errorID5 = 3;
                    errorID6 = 4;
                    errorID7 = 5;
                }
            } else if (pos[29] == 2) {
                if (errorID4) {
                    errorID5 = 5;
                    errorID6 = 3;
                    errorID7 = 4;
                } else {
                    errorID5 = 4;
                    errorID6 = 5;
                    errorID7 = 3;
                }
            } else {
                if (errorID4) {
                    errorID5 = 3;
                    errorID6 = 4;
                    errorID7 = 5;
                } else {
                    errorID5 = 5;
                    errorID6 = 3;
                    errorID7 = 4;
                }
            }

            drawRotated(g, img_cursor, menus[k * 3 + errorID5][0], menus[k * 3 + errorID5][1], 26, 49, 18, 18);
            drawRotated(g, img_cursor, menus[k * 3 + errorID6][0], menus[k * 3 + errorID6][1], 61, 37, 19, 18);
            drawRotated(g, img_cursor, menus[k * 3 + errorID7][0], menus[k * 3 + errorID7][1], 63, 56, 20, 17);

            // Always true after the reset above, so this frame lasts exactly one paint.
            if (k == 0) {
                errorID3 = false;
                errorID4 = false;
            }
        } else {
            // pos[29] must be 0 to 2; a negative value would give a negative remainder and an
            // index out of range.
            drawRotated(g, img_cursor, menus[pos[29] % 3][0], menus[pos[29] % 3][1], 26, 49, 18, 18);
            drawRotated(g, img_cursor, menus[(pos[29] + 1) % 3][0], menus[(pos[29] + 1) % 3][1], 61, 37, 19, 18);
            drawRotated(g, img_cursor, menus[(pos[29] + 2) % 3][0], menus[(pos[29] + 2) % 3][1], 63, 56, 20, 17);
            drawRotated(g, img_cursor, 93, 117, 26, 68, 36, 15);
            if (pos[29] == 0) {
                drawText(g, "Attack", 101, 118, 16777215, 8, 0);
            } else if (pos[29] == 1) {
                drawText(g, "Tool", 101, 118, 16777215, 8, 0);
            } else {
                drawText(g, "Escape", 101, 118, 16777215, 8, 0);
            }
        }
    }

    public void drawOutlinedText(Graphics g, String s, int xdraw, int ydraw, int color1, int color2, int anchor) {
        g.setColor(color1);
        DrawUtil.drawText(g, s, xdraw + 1, ydraw, anchor);
        DrawUtil.drawText(g, s, xdraw - 1, ydraw, anchor);
        DrawUtil.drawText(g, s, xdraw, ydraw + 1, anchor);
        DrawUtil.drawText(g, s, xdraw, ydraw - 1, anchor);
        DrawUtil.drawText(g, s, xdraw + 1, ydraw + 1, anchor);
        DrawUtil.drawText(g, s, xdraw - 1, ydraw - 1, anchor);
        DrawUtil.drawText(g, s, xdraw + 1, ydraw - 1, anchor);
        DrawUtil.drawText(g, s, xdraw - 1, ydraw + 1, anchor);
        // The centre copy is drawn last, in color2, so the eight offset copies show only as an
        // outline.
        g.setColor(color2);
        DrawUtil.drawText(g, s, xdraw, ydraw, anchor);
    }

    /*Draws the visible page of the scrollable text*/
    private void paintScrollableText(Graphics g) {
        // Steps back one line per paint while fewer than maxCurs lines remain from scrollIndex.
        // For example, 8 lines with maxCurs 5 and scrollIndex 5 settle at 3 after two paints. t
        // must not be null.
        if (t.length > maxCurs && t.length - scrollIndex < maxCurs) {
            scrollIndex--;
        }
        for (int m = scrollIndex; m < scrollIndex + maxCurs && m < t.length; m++) {
            drawText(g, t[m], 12, 30 + (m - scrollIndex) * 20, 16777215, 8, 0);
        }
    }

    private final void stopMusic() {
        try {

            // stop() leaves a started player PREFETCHED, so the second check then frees it too;
            // the two checks must stay in this order.
            if (gamePlayer.getState() == Player.STARTED) {
                gamePlayer.stop();
            }
            if (gamePlayer.getState() == Player.PREFETCHED) {
                gamePlayer.deallocate();
            }
            gamePlayerID = -1; //Mark that there is currently nothing going on
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private final void playTrack(int index) {
        // Recorded even with sound off, so the requested track is known later.
        soundIndex = index;
        if (runsound) //If sound is activated..
        {
            if (index == gamePlayerID) {
                return; //If correct sound is already being played
            }
            try {
                if (gamePlayerID != -1) //If a sound is currently being played, stop it first..
                {
                    if (gamePlayer.getState() == Player.STARTED) {
                        gamePlayer.stop();
                    }
                    if (gamePlayer.getState() == Player.PREFETCHED) {
                        gamePlayer.deallocate();
                    }
                }
                //..then initilize and play the new sound
                switch (index) {
                    case 0:
                        gamePlayer = Manager.createPlayer(getClass().getResourceAsStream("/s/1.mid"), "audio/midi");
                        break;
                    case 1:
                        gamePlayer = Manager.createPlayer(getClass().getResourceAsStream("/s/2.mid"), "audio/midi");
                        break;
                    default:
                        break;
                }
                gamePlayer.realize();
                gamePlayer.prefetch();
                gamePlayer.setLoopCount(-1); //Goes on forever
                gamePlayer.start();
                gamePlayerID = index;
            } catch (Exception e) {
                e.printStackTrace();
                gamePlayerID = -1; //If there has been an exception, assume nothing is being played anymore
            }
        }
    }

    public static void drawClippedImage(Graphics g, int x1, int y1, Image img, int x, int y, int w, int h, int anchor) {
        // The w by h clip at (x1, y1), with the image shifted back by (x, y), shows only that
        // region of img. The clip is then reset to the whole screen, not to the caller's previous
        // clip.
        DrawUtil.setClipRect(g, x1, y1, w, h);
        DrawUtil.drawImage(g, img, x1 - x, y1 - y, anchor);
        DrawUtil.setClipRect(g, 0, 0, scrw, scrh);
    }


    }
