import com.nokia.mid.ui.FullCanvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Game screen and main loop body: each frame updateFrame runs the logic of the screen held in
 * state[47], then calls endFrame.
 */
final class GameCanvas extends FullCanvas implements Runnable {
    public static final int RIGHT_SOFT_KEY = -7;
    public static final int ALIGN_LEFT_CORNER = 2;
    public static final int COLOR_BLACK = 0;
    public static final int GRAY_COLOR = 8421504;

    /** Menu font (from LCDUI). */
    public javax.microedition.lcdui.Font font;
    private byte[] buffer;
    private int[] state = new int[75];

    private String playerName;

    private int[] stats = new int[14];
    private byte[] options = new byte[4];

    private static Image[] sprites = new Image[15];
    Image logo = null;

    private String[] itemNames2 = new String[31];
    private String[] labels = new String[22];
    private String[] itemNames3 = new String[30];
    private String[] helpTexts = new String[38];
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
    private StringBuffer textBuffer = new StringBuffer();
    private String[] messages2 = new String[50];
    private int[][] itemStats = new int[50][6];
    private String[] itemNames = new String[35];
    private String[] descriptions = new String[35];
    private int[][] itemData = new int[35][4];
    private int[] bagItems = new int[30];
    private int[] slotIndex = new int[30];
    private String[] messages = new String[146];
    private int scroll = 0;
    static boolean active = true;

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
                this.logo = loadImage("c/mi1");
                loadImageInto(sprites, 7, "i/f");
                loadImageInto(sprites, 8, "c/s");
                loadImageInto(sprites, 9, "c/i");
                loadImageInto(sprites, 10, "c/ef");
                loadImageInto(sprites, 11, "c/me");
                loadImageInto(sprites, 12, "i/e");
                cursorImage = loadImage("i/ui");
                backgroundImage = loadImage("i/Player02");
                background = loadImage("i/Player03");
                c3Image = loadImage("i/c3");
                frameImage = loadImage("i/c2");
                nameImage = loadImage("i/Player01");
                cellImage = loadImage("c/c0/c");
                bottomBand = loadImage("c/c0/f");
                loadImageInto(buttonImages2, 0, "c/c0/s1");
                loadImageInto(buttonImages2, 1, "c/c0/s2");
                loadImageInto(buttonImages2, 2, "c/c0/s3");
                loadImageInto(buttonImages2, 3, "c/c0/s1_fz_v");
                loadImageInto(buttonImages2, 4, "c/c0/s2_fz_v");
                loadImageInto(buttonImages2, 5, "c/c0/s3_fz_v");
                // fontImage is the same Image as sprites[12], so it depends on the "i/e" load a
                // few lines above.
                fontImage = sprites[12];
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
                    for (int i = 0; i < this.frameCounts.length; ++i) {
                        animFrames[i] = new Image[this.frameCounts[i].length];

                        for (int j = 0; j < this.frameCounts[i].length; ++j) {
                            // Frame names are the key plus a 1-based index. For example, row 1
                            // loads "n/e31_1" through "n/e31_5".
                            animFrames[i][j] = loadImage(new StringBuffer().append(this.frameKeys[i]).append("_").append(j + 1).toString());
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
                                this.messages2[row] = table[row][0];

                                for (int col = 0; col < 6; ++col) {
                                    // Cells are trimmed before parsing. A missing cell (null) or
                                    // non-numeric text throws, and the exception is not caught
                                    // here, so it leaves updateFrame.
                                    this.itemStats[row][col] = Integer.parseInt(table[row][col + 1].trim());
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
                            this.splitLines(this.readTextResource("d/op", 0), this.itemNames2);
                            System.gc();
                        } else if (stage == 15) {
                            this.splitLines(this.readTextResource("d/be", 1), this.labels);
                            System.gc();
                        } else if (stage == 16) {
                            this.splitLines(this.readTextResource("d/te", 2), this.itemNames3);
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
                                System.out.println(new StringBuffer().append(" initno 20 ").append(e).toString());
                            }

                            System.gc();
                        }
                    }
                }
            }
        }

    }

    int cursor;
    int cursorCol;
    boolean exitRequested = false;
    String[] nameChars = new String[14];
    int cursorPos2 = 0;
    int cursorPos = 0;
    int mapX = 0;
    /**
     * Only the row lengths are read when loading: each row gives the number of frames for the
     * matching frameKeys entry. Both arrays must have the same length, and that length must not
     * exceed 8, the outer size of animFrames.
     */
    int[][] frameCounts = new int[][]{{27, 27}, {16, 16, 16, 16, 14}, {25, 25, 25}, {23, 23, 23, 24}, {15, 15, 15, 15, 9}, {26, 26, 26}, {20, 20, 20, 20}, {23, 23, 23, 22}};
    String[] frameKeys = new String[]{"n/e13", "n/e31", "n/e46", "n/e45", "n/e47", "n/e49", "n/e50", "n/e48"};
    int scrollOffset = 0;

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
            onStateChanged();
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
                    changeScene(0);
                    // Screen 100 has no logic in this method; the outer check skips it and only
                    // endFrame runs.
                    state[47] = 100;
                    state[4] = 96;
                    onStateChanged();
                }
            } else if (state[47] == 2) {
                // main menu
                animFrames = null;
                flashImage = null;
                if ((state[0] & 0x1000) == 0 && (state[0] & 4) == 0) {
                    if ((state[0] & 0x8000) == 0 && (state[0] & 0x100) == 0) {
                        if ((state[0] & 0x10000) != 0 || (state[0] & 0x20) != 0 || (state[0] & 0x40000) != 0) {
                            if (state[44] == 0) {
                                state[24] = 0;
                                state[47] = 15;
                                onStateChanged();
                            } else if (state[44] == 1) {
                                state[47] = 12;
                                onStateChanged();
                            } else if (state[44] == 2) {
                                state[45] = 0;
                                // state[57] records the screen to return to once the options are
                                // saved.
                                state[57] = state[47];
                                state[47] = 6;
                                onStateChanged();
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
                                        onStateChanged();
                                    }
                                } else if (state[45] == 4) {
                                    state[47] = 26;
                                    onStateChanged();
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
                    onStateChanged();
                }
            } else if (state[47] == 15) {
                if ((state[0] & 0x2000) == 0 && (state[0] & 0x10) == 0) {
                    if ((state[0] & 0x4000) == 0 && (state[0] & 0x40) == 0) {
                        if ((state[0] & 0x10000) != 0 || (state[0] & 0x20) != 0 || (state[0] & 0x40000) != 0) {
                            if (state[24] != 1) {
                                playerName = "";
                                cursorPos2 = 0;
                                cursorPos = 0;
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
                                changeScene(0);
                                onStateChanged();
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
                handleNameInput();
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
                    onStateChanged();
                    if (needsReset()) {
                        resetProgress();
                    }
                } else {
                    state[47] = 17;
                    onStateChanged();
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
                                onStateChanged();
                            } else {
                                state[4] = 0;
                                state[47] = 21;
                                font = Font.getFont(0, 0, 8);
                                graphics.setFont(font);
                                onStateChanged();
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
                        || state[4] > (itemNames2.length + 14) * 16) {
                    initNewGame();
                    changeScene(0);
                    state[52] = 0;
                    state[47] = 9;
                    mapX = 0;
                    onStateChanged();
                }
            } else if (state[47] == 22) {
                state[4]++;
                if ((state[0] & 0x10000) != 0 || (state[0] & 0x40000) != 0 || (state[0] & 0x20) != 0
                        || state[4] > (labels.length + 14) * 16) {
                    if (state[71] == 1) {
                        state[44] = 0;
                    } else {
                        state[44] = 1;
                    }
                    changeScene(0);
                    state[47] = 2;
                    onStateChanged();
                }
            } else if (state[47] == 23) {
                state[4]++;
                // With 30 lines the timeout is 704 frames. If a select key is pressed in the same
                // frame, the return to the menu below overrides the switch to screen 24.
                if (state[4] > (itemNames3.length + 14) * 16) {
                    state[54] = 0;
                    state[47] = 24;
                    onStateChanged();
                }
                if ((state[0] & 0x10000) != 0 || (state[0] & 0x20) != 0 || (state[0] & 0x40000) != 0) {
                    if (state[71] == 1) {
                        state[44] = 0;
                    } else {
                        state[44] = 1;
                    }
                    changeScene(0);
                    state[47] = 2;
                    onStateChanged();
                }
            } else if (state[47] == 24) {
                // Screen 24 lasts 10 frames before screen 25, unless a key returns to the menu
                // first.
                state[54]++;
                if (state[54] == 10) {
                    state[47] = 25;
                    onStateChanged();
                }
                if ((state[0] & 0x10000) != 0 || (state[0] & 0x20) != 0 || (state[0] & 0x40000) != 0) {
                    if (state[71] == 1) {
                        state[44] = 0;
                    } else {
                        state[44] = 1;
                    }
                    changeScene(0);
                    state[47] = 2;
                    onStateChanged();
                }
            } else if (state[47] == 25) {
                if ((state[0] & 0x10000) != 0 || (state[0] & 0x20) != 0 || (state[0] & 0x40000) != 0) {
                    if (state[71] == 1) {
                        state[44] = 0;
                    } else {
                        state[44] = 1;
                    }
                    changeScene(0);
                    state[47] = 2;
                    onStateChanged();
                }
            } else if (state[47] == 9) {
                try {
                    updateGame();
                } catch (Exception e) {
                    // Errors in game logic are printed and swallowed, so the frame still reaches
                    // endFrame.
                    e.printStackTrace();
                }
            } else if (state[47] == 10) {
                updateEvent();
            } else if (state[47] == 11) {
                // Key bit 0x20000 opens the options from this screen, and they return here when
                // closed.
                if ((state[0] & 0x20000) != 0) {
                    state[45] = 0;
                    state[57] = state[47];
                    state[47] = 6;
                    onStateChanged();
                    return;
                }
                // state[58] is the phase: 0 waits for a select key, 1 and 2 each count 10 frames
                // in state[54], and only phase 2 revives and resumes play.
                if (state[58] == 0) {
                    if ((state[0] & 0x10000) != 0 || (state[0] & 0x20) != 0 || (state[0] & 0x40000) != 0) {
                        state[54] = 0;
                        state[58] = 2;
                        onStateChanged();
                    }
                } else if (state[58] == 1) {
                    state[54]++;
                    if (state[54] == 10) {
                        state[58] = 0;
                        onStateChanged();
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
                        reviveAfterDefeat();
                        changeScene(0);
                        state[52] = 0;
                        state[47] = 9;
                        mapX = 0;
                        onStateChanged();
                    }
                }
            } else if (state[47] == 12) {
                // Screen 12 only passes to 13, so the saved game is loaded one frame after the
                // menu choice.
                state[47] = 13;
                onStateChanged();
            } else if (state[47] == 13) {
                loadSavedGame();
                restoreScene();
                // The event is started only when state[49] holds a real event rather than 1000.
                if (state[49] != 1000) {
                    startEvent(state[49]);
                }
                state[47] = 14;
                onStateChanged();
            } else if (state[47] == 14 && ((state[0] & 0x10000) != 0 || (state[0] & 0x20) != 0 || (state[0] & 0x40000) != 0)) {
                // state[49] == 1000 means no pending event
                if (state[49] == 1000) {
                    changeScene(0);
                    state[52] = 0;
                    state[47] = 9;
                    mapX = 0;
                    onStateChanged();
                } else {
                    // Scene 1 and screen 10 are used to resume the pending event. The event
                    // counters are zeroed first.
                    changeScene(1);
                    state[54] = 0;
                    state[48] = 0;
                    state[47] = 10;
                    onStateChanged();
                }
            }
        }
        endFrame();
    }
}
