import com.nokia.mid.ui.FullCanvas;

/**
 * Canvas that drives the event, dialog and menu logic. Almost all progress lives in slots of the
 * state and stats arrays, so one slot number means the same thing in every method.
 */
final class GameCanvas extends FullCanvas implements Runnable {

    public static final int RIGHT_SOFT_KEY = -7;
    private boolean active2 = true;
    private int[] state = new int[75];
    private String playerName;
    private int[] stats = new int[14];
    private byte[] options = new byte[4];
    private String[] playerMarks = new String[22];
    private byte[] mapData = new byte[1024];
    private StringBuffer textBuffer = new StringBuffer();
    private StringBuffer[] infoLines = new StringBuffer[4];
    private StringBuffer[] lineBuffers = new StringBuffer[5];
    static int counter = 0;
    static boolean active = true;
    private String[][] records = new String[20][5];
    private String[] messages2 = new String[50];
    private int[][] itemStats = new int[50][6];
    private String currentMonster = "";
    private int[] currentStats = new int[7];
    private String[] itemNames = new String[35];
    private String[] descriptions = new String[35];
    private int[][] itemData = new int[35][4];
    private int[] bagItems = new int[30];
    private int[] slotIndex = new int[30];
    private int[] menuItems = new int[31];
    int cursorRow;
    private int[] itemOwned = new int[14];
    private String[] messages = new String[146];
    boolean addPending = false;
    int[] enemyLevels;
    private int[] expThresholds = {20, 30, 50, 70, 90, 120, 150, 180, 220, 260, 300, 350, 400, 450, 520, 590, 680, 770, 880, 990, 65535};
    private int[] goldRates = {30, 20, 10, 1, 40, 50, 60, 70};
    private int[] defaults = {8, 0, 0, 0, 26, 0, 0, 0};
    String[] textLines = null;
    private String[] shopMenu = {
        "Buy Equipments", "Buy Armature", "Buy Shield", "Buy Tools", "In Bag", "Leave"
    };
    private String[] floorNames = {
        "4F-Ground", "3F-Ground", "2F-Ground", "1F-Ground", "1F-Underground", "2F-Underground", "3F-UndergroundF", "4F-Underground"
    };

    /**
     * Runs one step of the current event. state[51] is the step within the event and state[32]
     * picks the event kind. Most steps wait for state[18] == 1, which advanceText sets once the
     * shown text is finished.
     */
    private void updateState() {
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
                        if (flag != -1 && itemOwned[flag] == 1) {
                            state[48] = 2;
                            updateMessage();
                            return;
                        }
                        state[27] = Integer.parseInt(records[state[25]][2]);
                        if (state[27] == -1) {
                            state[48] = 2;
                            updateMessage();
                        }
                    }
                    state[62] = 1;
                    showText("", 0);
                    state[3] = 0;
                    state[22] = 0;
                    state[23] = 0;
                    state[4] = 0;
                    state[29] = 0;
                    currentMonster = messages2[state[27]];
                    for (int i = 0; i < 6; i++) {
                        currentStats[i] = itemStats[state[27]][i];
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
                            if (flag == -1 || itemOwned[flag] != 0) {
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
                                itemOwned[flag] = 1;
                                return;
                            }
                            showText((new StringBuffer(String.valueOf(itemNames[state[26]]))).append(messages[43]).toString(), 0);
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
                        int gains = goldRates[state[49]] + nextRandom(11);
                        stats[1] += gains;
                        // The gold total is capped at 99999.
                        if (stats[1] > 99999) {
                            stats[1] = 99999;
                        }
                        showText((new StringBuffer(String.valueOf(playerName))).append(messages[6]).append(Integer.toString(gains)).append(messages[51]).toString(), 1);
                        state[51] = 2;
                        // The square is overwritten with 1, which classifyTile maps to no event,
                        // so this gold can be taken only once.
                        mapData[stats[8]] = 1;
                        return;
                    }
                    int flag = Integer.parseInt(records[state[25]][4]);
                    if (flag != -1 && itemOwned[flag] == 1) {
                        showText(messages[64], 1);
                        state[51] = 2;
                        return;
                    }
                    flag = Integer.parseInt(records[state[25]][3]);
                    // Column 3 is a prerequisite. The event is refused until that flag is owned.
                    if (flag != -1 && itemOwned[flag] == 0) {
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
                        if (itemOwned[7] == 0) {
                            showText(messages[66], 1);
                            state[51] = 2;
                        } else if (itemOwned[4] == 0) {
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
                        if (itemOwned[5] == 0 || itemOwned[6] == 0 || itemOwned[7] == 0) {
                            showText(messages[69], 1);
                            state[51] = 2;
                        } else if (itemOwned[8] == 0) {
                            state[26] = 33;
                            showText(messages[70], 1);
                            state[51] = 8;
                        } else if (itemOwned[9] == 0) {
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
                    }
                    // When addHandCard reports -1, a yes/no prompt (state[61] = 11) offers to swap
                    // an item out instead.
                    if (addHandCard(state[26]) == -1) {
                        showText(messages[53], 0);
                        state[61] = 11;
                        state[51] = 1;
                        return;
                    }
                    showText((new StringBuffer(String.valueOf(itemNames[state[26]]))).append(messages[54]).toString(), 1);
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
                        // when addHandCard runs.
                        removeHandCard(state[14]);
                        addHandCard(state[26]);
                        showText((new StringBuffer(String.valueOf(itemNames[state[26]]))).append(messages[54]).toString(), 1);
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
                        int index = text.length() / 18;
                        if (text.length() % 18 != 0) {
                            index++;
                        }
                        String[] tempStrs = new String[index];
                        int sidx = 0;
                        int eidx;
                        if (text.length() >= 18) {
                            eidx = 18;
                        }
                        else {
                            eidx = text.length();
                        }
                        System.out.println(text);
                        for (int i = 0; i < index; i++) {
                            tempStrs[i] = text.substring(sidx, eidx);
                            sidx = eidx;
                            eidx += 18;
                            if (eidx > text.length()) eidx = text.length();
                        }

                        if (textLines == null) {
                            textLines = new String[index];
                            for (int i = 0; i < index; i++) {
                                textLines[i] = tempStrs[i];
                            }
                        }
                        else {
                            // append only if no stored line starts like the new text
                            for (int i = 0; i < textLines.length; i++) {
                                // Stored lines shorter than 5 characters never count as a match.
                                // Any stored line whose first 5 characters equal those of the new
                                // text's first piece stops the append.
                                if ((textLines[i].length() < 5) || !tempStrs[0].substring(0, 5).equals(textLines[i].substring(0, 5))) {
                                    addPending = true;
                                } else {
                                    addPending = false;
                                    break;
                                }
                            }
                            // The array grows by copying, so earlier lines keep their order and
                            // the new pieces go at the end.
                            if (addPending) {
                                String[] xx = new String[textLines.length];
                                for (int i = 0; i < textLines.length; i++) {
                                    xx[i] = textLines[i];
                                }
                                textLines = new String[xx.length + index];
                                for (int i = 0; i < xx.length; i++) {
                                    textLines[i] = xx[i];
                                }
                                for (int i = 0; i < index; i++) {
                                    textLines[xx.length + i] = tempStrs[i];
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

                    for (int i = 0; i < textLines.length; i++) {
                        System.out.println("  " + textLines[i]);
                    }

                    break;
                }

            case 14: // '\016'
                if (state[31] == 0) {
                    // The value is restored from the table for the current level, so stats[5] must
                    // be between 1 and the table length of 21.
                    stats[6] = expThresholds[stats[5] - 1];
                    showText(messages[106], 1);
                    state[51] = 2;
                } else if (state[31] == 1) {
                    // Mode 1 clears stats[13] when it is set. Mode 2 sets it.
                    if (stats[13] == 1) {
                        stats[13] = 0;
                        showText((new StringBuffer(String.valueOf(playerName))).append(messages[132]).toString(), 1);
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
                    showText((new StringBuffer(String.valueOf(playerName))).append(messages[61]).toString(), 1);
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
                        showText((new StringBuffer(String.valueOf(messages[48]))).append("\n").append(playerName).append(messages[62]).toString(), 1);
                        state[51] = 5;
                    } else if (x == 2) {
                        showText((new StringBuffer(String.valueOf(messages[48]))).append("\n").append(playerName).append(messages[63]).toString(), 1);
                        state[51] = 4;
                    }
                    break;
                }

            case 17: // '\021'
                if (state[25] != -1) {
                    int flag = Integer.parseInt(records[state[25]][4]);
                    if (flag != -1) {
                        itemOwned[flag] = 1;
                    }
                    if (state[26] == 34) {
                        itemOwned[4] = 1;
                    } else if (state[26] == 33) {
                        itemOwned[8] = 1;
                        state[26] = 32;
                        state[32] = 17;
                        state[51] = 0;
                        break;
                    } else if (state[26] == 32) {
                        itemOwned[9] = 1;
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
                    showText((new StringBuffer(String.valueOf(playerName))).append(messages[6]).append(messages[34]).append(Integer.toString(dmg)).toString(), 0);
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
            for (int n = 0; n < options[0] + 1; n++) {
                if (textBuffer.length() != 0) {
                    char ch = textBuffer.charAt(0);
                    textBuffer.deleteCharAt(0);
                    // A newline starts the next line and ends this call early.
                    if (ch == '\n') {
                        state[17]++;
                        return state[18];
                    }
                    String temp = (new StringBuffer(String.valueOf(infoLines[state[17]].toString()))).append(ch).toString();
                    byte[] tempBytes = temp.getBytes();
                    // A line wraps when its byte length in the platform encoding would exceed 20,
                    // so wide characters fill a line sooner. Text beyond the fourth line is
                    // dropped.
                    if (tempBytes.length > 20) {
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
            // A nonzero column from showText makes the text wait for a confirm key and then clears
            // it. A zero column finishes as soon as the text is out.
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
     * Starts showing s from the beginning and clears all four lines. col is stored in state[20]
     * and decides whether the finished text waits for a key.
     */
    private void showText(String s, int col) {
        state[18] = 0;
        state[17] = 0;
        state[20] = col;
        textBuffer.setLength(0);
        textBuffer.append(s);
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
    private void wrapDescription(int itemType) {
        for (int i = 0; i < 5; i++) {
            lineBuffers[i].setLength(0);
        }

        if (itemType == -1 || itemType == -2) {
            return;
        }
        int row = 0;
        String line = descriptions[itemType].toString();
        for (int i = 0; i < line.length(); i++) {
            char ch = line.charAt(i);
            String temp = (new StringBuffer(String.valueOf(lineBuffers[row].toString()))).append(ch).toString();
            byte[] tempBytes = temp.getBytes();
            if (tempBytes.length > 20) {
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
        int enemyType = 0;
        // The record-derived slots are reset to -1, so values from the previous square do not
        // carry over.
        state[25] = -1;
        state[30] = -1;
        state[31] = -1;
        state[26] = -1;
        // On floor 3, square 961 gives event 3 whatever its map byte holds.
        if (state[49] == 3 && stats[8] == 961) {
            enemyType = 3;
        } else if (mapData[stats[8]] == 2) {
            enemyType = 4;
        } else if (mapData[stats[8]] == 3) {
            enemyType = 5;
        } else if (mapData[stats[8]] == 6) {
            enemyType = 6;
        } else if (mapData[stats[8]] == 7) {
            enemyType = 7;
        } else if (mapData[stats[8]] == 8) {
            enemyType = 0;
        } else if (mapData[stats[8]] == 9) {
            enemyType = 9;
        } else if (mapData[stats[8]] == 10) {
            enemyType = 10;
        } else if (mapData[stats[8]] == 11) {
            enemyType = 11;
        } else if (mapData[stats[8]] == 12) {
            enemyType = 12;
        } else if (mapData[stats[8]] == 13) {
            enemyType = 13;
        } else if (mapData[stats[8]] == 14) {
            enemyType = 14;
        } else if (mapData[stats[8]] == 15) {
            // Map byte 15 gives event 6 or 7 with the draw from nextRandom(2) deciding.
            if (nextRandom(2) == 0) {
                enemyType = 6;
            } else {
                enemyType = 7;
            }
        } else if (mapData[stats[8]] == 16) {
            enemyType = 19;
        }
        return enemyType;
    }
}
