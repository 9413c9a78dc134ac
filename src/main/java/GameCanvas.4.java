import com.nokia.mid.ui.FullCanvas;
import javax.microedition.lcdui.Image;

final class GameCanvas extends FullCanvas implements Runnable {

  public static final int RIGHT_SOFT_KEY = -7;
  public static final int LEFT_SOFT_KEY = -6;

  private boolean active2 = true;
  /**
   * Slot 48 selects the state handled by updateGame. state[0] holds keys pressed this update and
   * state[1] keys held down.
   */
  private int[] state = new int[75];

  private String playerName;

  private int[] stats = new int[14];
  private static Image[] figures = new Image[7];
  private static Image[] buttonImages = new Image[4];
  private String[] labels = new String[22];

  private static Image[] tileImages = new Image[31];
  private static Image background = null;
  /**
   * A 32 by 32 map stored row by row, with index = row * 32 + column.
   */
  private byte[] mapData = new byte[1024];
  private String[] messages2 = new String[50];
  private int[][] itemStats = new int[50][6];
  private String currentMonster = "";
  private int[] currentStats = new int[7];
  private String[] itemNames = new String[35];
  private int[][] itemData = new int[35][4];
  private int[] slotIndex = new int[30];
  private int[] menuItems = new int[31];
  private String[][] records = new String[20][5];
  private int[] itemOwned = new int[14];
  private String[] messages = new String[146];
  /**
   * For each facing, [0] is the offset to the tile ahead and [1] the offset to the tile on the
   * left.
   */
  private int[][] directionOffsets = {{-32, -1}, {1, -32}, {32, 1}, {-1, 32}};

  /**
   * Indexed by level - 1, with 21 entries for levels 1 to 21.
   */
  private int[] levelThresholds = {20, 50, 100, 170, 270, 410, 600, 850, 1200,
      1850, 2500, 3500, 4500, 5700, 7200, 8800, 11000, 12500, 14500, 65535,
      65536};
  /**
   * Cap for stats[6] at each level, indexed by level - 1.
   */
  private int[] expThresholds = {20, 30, 50, 70, 90, 120, 150, 180, 220, 260,
      300, 350, 400, 450, 520, 590, 680, 770, 880, 990, 65535};
  /**
   * One entry per floor, in floorNames order. Random encounters run only while the player's level
   * is below the entry.
   */
  private int[] floorLevels = {11, 9, 6, 4, 13, 16, 19, 22};
  private int[] defaults = {8, 0, 0, 0, 26, 0, 0, 0};
  private String[] gameMenuItems = {"Information", "Investigation", "In Bag",
      "Status", "System", "Back"};
  private String[] shopMenu = {"Buy Equipments", "Buy Armature", "Buy Shield",
      "Buy Tools", "In Bag", "Leave"};
  private String[] floorNames = {"4F-Ground", "3F-Ground", "2F-Ground",
      "1F-Ground", "1F-Underground", "2F-Underground", "3F-UndergroundF",
      "4F-Underground"};

  static int counter = 0;
  static boolean active = true;
  int cursorRow;
  int cursorCol;

  int mapX = 0;

  int scrollOffset = 0;

  int maxRows = 5;

  String[] textLines = null;

  private void updateGame() {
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
          state[52] = 0;
          state[47] = 9;
          mapX = 0;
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
            int parseInt = Integer.parseInt(records[row][3]);
            if (parseInt == -1) {
              showText(messages[35], 0);
              state[48] = 3;
            } else {
              if (itemOwned[parseInt] == 1) {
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
        if (textLines.length > maxRows) {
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
      stepState();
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
      updateState();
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
          int floor = classifyTile();
          if (floor == 3 || floor == 4 || floor == 5 || floor == 7
              || floor == 9 || floor == 11 || floor == 14) {
            state[32] = floor;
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
          removeHandCard(state[14]);
          // Restores 20% of the level's cap plus nextRandom(cap / 10 + 1), then clamps to the cap.
          // At level 3 the cap is 50, giving 10 + nextRandom(6).
          int pow = ((expThresholds[stats[5] - 1] * 2) / 10)
              + nextRandom((expThresholds[stats[5] - 1] / 10) + 1);
          stats[6] = stats[6] + pow;
          if (stats[6] > expThresholds[stats[5] - 1]) {
            stats[6] = expThresholds[stats[5] - 1];
          }
          showText(playerName + messages[131], 1);
          state[48] = 4;
          updateMessage();
        } else if (menuItems[state[14]] == 25) {
          if (stats[13] == 1) {
            removeHandCard(state[14]);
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
        if (textLines.length > maxRows) {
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
          // Same release as for state 1 with case 2: tileImages 2, 3 and 11 to 18 stay loaded.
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
      // loadLevel runs in its own state; state 22 then resets the counter that state 0 counts to
      // 10.
      loadLevel(state[49]);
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
      if (containsHandCard(29) == 1) {
        int tile = stats[8] + directionOffsets[stats[9]][0];
        int trigger = 0;
        if (mapData[tile] == 6 || mapData[tile] == 7 || mapData[tile] == 8) {
          trigger = 1;
          int row = findRow(tile);
          if (row != -1) {
            String text = records[row][4];
            if (!text.equals("")) {
              int parseInt = Integer.parseInt(text);
              if (parseInt != -1) {
                if (itemOwned[parseInt] == 1) {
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
            currentMonster = messages2[state[27]];
            for (int i = 0; i < 6; i++) {
              currentStats[i] = itemStats[state[27]][i];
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
}
