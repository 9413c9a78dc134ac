import com.nokia.mid.ui.FullCanvas;
import javax.microedition.lcdui.Image;

// handles state machine, rendering and input
final class GameCanvas extends FullCanvas implements Runnable {
    public static final int KEY_RIGHT_SOFT = -7;

    /**
     * state[50] is the battle step and state[4] counts ticks within a step. state[18] == 1 ends
     * the key waits, and state[0] holds the key bits.
     */
    private int[] state = new int[75];

    private String playerName;
    private int[] stats = new int[14];

    private String[] labels = new String[22];


    private static Image[][] animFrames = new Image[8][];

    private byte[] mapData = new byte[1024];
    private StringBuffer[] lineBuffers = new StringBuffer[5];


    private String[] messages2 = new String[50];

    private String currentMonster = "";
    private int[] currentStats = new int[7];

    private int[] inventory = new int[16];

    private String[] itemNames = new String[35];
    private int[] bagItems = new int[30];
    private int[] slotIndex = new int[30];
    private int[] menuItems = new int[31];

    private String[][] records = new String[20][5];



    private int[] itemOwned = new int[14];

    private String[] messages = new String[146];




    /**
     * Score needed for each level. Score is capped at the 65535 entry, so the last entry is never
     * reached.
     */
    private int[] levelThresholds = {
        20, 50, 100, 170, 270, 410, 600, 850, 1200, 1850,
        2500, 3500, 4500, 5700, 7200, 8800, 11000, 12500, 14500, 65535, 65536
    };

    /**
     * Indexed by stats[5]-1 and used as the cap for stats[6] when healing.
     */
    private int[] expThresholds = {
        20, 30, 50, 70, 90, 120, 150, 180, 220, 260, 300, 350, 400, 450, 520, 590, 680, 770, 880, 990, 65535
    };

    /**
     * Points granted on reaching a level, indexed by stats[5]-1.
     */
    private int[] moveCounts = {0, 2, 4, 2, 4, 2, 4, 2, 4, 2, 4, 2, 4, 2, 4, 2, 2, 4, 2, 4, 15};

    // first item index and size of the random range for a dropped item,
    // indexed by state[49]; the result indexes itemNames.
    private int[] defaults = {8, 0, 0, 0, 26, 0, 0, 0};
    private int[] itemRange = {14, 7, 0, 0, 3, 0, 0, 0};

    static boolean active = true;

    int blinkCounter = 0;

    int[] enemyLevels;

    int frameCounter = 0;
	boolean lightOn = false;

    boolean forceRedraw = false;

    /**
     * Runs one battle step per call. Most steps change state[50] and then call updateMessage.
     */
    private void stepState() {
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
                // inventory[0..state[13]), so inventory's 16 slots always suffice. Bits that are
                // also tested as flags elsewhere (0x40, 0x80, 0x100, 0x200, 0x400, 0x2000) get
                // listed here too.
                for (int n = 0; n < 16; n++) {
                    if ((currentStats[5] & (1 << n)) != 0) {
                        inventory[state[13]] = n;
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
                // While lightOn is set, a held key does not cycle again. This code only ever sets
                // it.
                if (lightOn) {
                    // ignore until the key is released
                } else {
                    if ((state[0] & 0x2000) != 0
                        || (state[0] & 0x10) != 0) {
                        state[29] = (state[29] + 1) % 3;

                        lightOn = true;
                        frameCounter = 0;
                    } else {
                        // Adding 2 modulo 3 steps back one command, e.g. 0 to 2. Commands in
                        // state[29]: 0 attack, 1 item menu, 2 escape attempt.
                        state[29] = (state[29] + 2) % 3;

                        lightOn = true;
                        frameCounter = 0;
						forceRedraw = true;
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
                    removeHandCard(state[14]);

                    // The heal cap expThresholds[stats[5]-1] works as the player's maximum for
                    // stats[6], so stats[5] must stay within 1..21. At level 1 the cap is 20, so
                    // the heal is 20*2/10 = 4 plus nextRandom(20/10+1) = nextRandom(3), then
                    // clamped to 20.
                    randomRoll = expThresholds[stats[5] - 1] * 2 / 10 + nextRandom(expThresholds[stats[5] - 1] / 10 + 1);

                    stats[6] = stats[6] + randomRoll;
                    if (stats[6] > expThresholds[stats[5] - 1]) {
                        stats[6] = expThresholds[stats[5] - 1];
                    }

                    showText(playerName + messages[131], 1);

                    state[50] = 17;

                    updateMessage();


                } else if (state[11] == 11) {
                    if (stats[13] == 1) {
                        removeHandCard(state[14]);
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
                            // computeProgress() is the percent chance that the turned-back effect
                            // lands on the player.
                            if (nextRandom(100) < computeProgress()) {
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
                            if (randomRoll < computeBonus()) {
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
                            if (nextRandom(100) < computeProgress()) {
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
                            if (nextRandom(100) < computeBonus()) {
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
                                    itemOwned[randomRoll] = 1;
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

                        itemOwned[11] = 1;
                        itemOwned[12] = 1;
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
            int[] hpTicks = {8, 16};

            state[4] += 2;

            // The counter steps by 2, so state[4] must start even for == to match; case 4 sets it
            // to 0. A critical (state[73] == 1) runs 16 ticks instead of 8.
            if (state[4] == hpTicks[state[73]]) {
                randomRoll = nextRandom(100);

                if (randomRoll < computeBonus()) {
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
                    randomRoll = sumSlotValue() - 2 * state[68] - currentStats[3];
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
                            itemOwned[randomRoll] = 1;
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
                int invSlot = inventory[nextRandom(state[13])];

                if (invSlot == 0) {
                    state[12] = 2;
                } else if (invSlot == 1) {
                    state[12] = 3;
                } else if (invSlot == 2) {
                    state[12] = 4;
                } else if (invSlot == 3) {
                    state[12] = 5;
                } else if (invSlot == 4) {
                    state[12] = 6;
                } else if (invSlot == 5) {
                    state[12] = 7;
                } else if (invSlot == 11) {
                    state[12] = 8;
                } else if (invSlot == 12) {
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
                        // A nonzero containsHandCard(31) prevents the weakening. Each success adds
                        // 1 (action 8, 33%) or 2 (action 9, 20%) to state[68].
                        if (containsHandCard(31) == 0) {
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
                        if (containsHandCard(31) == 0) {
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
                    // A normal attack hits when the roll is under computeProgress(). A hit goes
                    // through the shake in case 24; a miss shows message 82.
                    randomRoll = nextRandom(100);
                    if (randomRoll < computeProgress()) {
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
                    randomRoll = currentStats[2] - (sumSlotValues() - 2 * state[68]);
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
                // A zero itemRange means no drop for this state[49], so nextRandom is never called
                // with 0 here.
                if (itemRange[state[49]] == 0) {
                    showText("", 0);
                    handleSelect(2);

                    state[48] = 2;

                    updateMessage();
                } else {
                    // E.g. with state[49] 0 the index is 8 plus nextRandom(14).
                    state[26] = defaults[state[49]] + nextRandom(itemRange[state[49]]);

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
                state[6] = moveCounts[stats[5] - 1];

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

}
