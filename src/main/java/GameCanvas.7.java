import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

final class GameCanvas extends FullCanvas implements Runnable
{
    public static final int RIGHT_SOFT_KEY =  -7;
    public static final int ALIGN_LEFT_CORNER = 2;
    public static final int GRAY_COLOR = 0x808080;

    private boolean active2 = true;
    private int[] state = new int[75];
    private String  playerName;
    private int[]   stats = new int[14];
    private static Image[] sprites = new Image[15];
    private static Image[] figures = new Image[7];

    private static Image[] buttonImages = new Image[4];
    private String[] labels = new String[22];
    private static Image[] tileImages = new Image[31];

    private static Image frameImage = null, c3Image = null;
    private static Image backgroundImage = null, background = null;
    private static Image[][] animFrames = new Image[8][];
    /**
     * The level map is a 32 by 32 grid with one byte per cell, filled by readDataBytes.
     */
    private byte[] mapData = new byte[32 * 32];
    private StringBuffer[] lineBuffers = new StringBuffer[5];
    private int[] currentStats = new int[7];
    private int[][] itemData = new int[35][4];
    private int[]  bagItems = new int[30];
    private int[]  slotIndex = new int[30];
    private int[]  menuItems  = new int[31];
    private String[][] records = new String[20][5];
    private String[] messages = new String[146];
    private int[] levelThresholds = { 0x0014, 0x0032, 0x0064, 0x00aa, 0x010e, 0x019a, 0x0258, 0x0352, 0x04b0, 0x073a, 0x09c4, 0x0dac, 0x1194, 0x1644, 0x1c20, 0x2260, 0x2af8, 0x30d4, 0x38a4, 0xffff, 0x00010000 };
    /**
     * Also used by findRow as the number of rows to scan in records, so no entry may go above 20,
     * the row count of records.
     */
    private int[] attackDelays = { 10, 8, 7, 8, 7, 10, 10, 20};
    private int[] frameBases = { 20, 14, 7, 0, 26, 32, 38, 44};
    private int[] animLengthA = { 6, 6, 7, 6, 6, 6, 6, 3};
    private int[] animLengthB = { 6, 6, 7, 7, 6, 6, 6, 6};

    static int counter = 0;
    static boolean active = true;
    boolean paused = false;
    int cursorCol;
    int[] frameCounts2 = new int[7];
    int blinkCounter = 0, enemyDefeated = 0;
    int cursorX = 0, cursorY = 0, blinkPhase = 0;
    String[] textLines = null;

    /**
     * level indexes the 8-entry per-level arrays, so it must be 0..7.
     */
    private void loadLevel(int level)
    {
        // Old images are dropped and System.gc runs between loads so the previous level's images
        // can be reclaimed before the new ones take up memory.
        background = null;
        backgroundImage = null;
        sprites[5] = null;
        frameImage = null;
        c3Image = null;
        // per level: image folder for the c/f images and image folder for the f*/s* images
        int[][] offsets = { {0, 0}, {1, 1}, {2, 2}, {1, 0}, {2, 1}, {0, 2}, {2, 0}, {0, 1}};
        state[55] = frameBases[level];
        state[56] = animLengthA[level];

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
        loadImageInto(tileImages, 0, new StringBuffer().append("c/c").append(Integer.toString(offsets[level][0])).append("/c").toString());
        System.gc();
        loadImageInto(tileImages, 1, new StringBuffer().append("c/c").append(Integer.toString(offsets[level][0])).append("/f").toString());
        System.gc();
        loadImageInto(tileImages, 4, new StringBuffer().append("c/c").append(Integer.toString(offsets[level][1])).append("/f0").toString());
        System.gc();
        loadImageInto(tileImages, 5, new StringBuffer().append("c/c").append(Integer.toString(offsets[level][1])).append("/f1").toString());
        System.gc();
        loadImageInto(tileImages, 6, new StringBuffer().append("c/c").append(Integer.toString(offsets[level][1])).append("/f2").toString());
        System.gc();
        loadImageInto(tileImages, 7, new StringBuffer().append("c/c").append(Integer.toString(offsets[level][1])).append("/s0").toString());
        loadImageInto(tileImages, 19, new StringBuffer().append("c/c").append(Integer.toString(offsets[level][1])).append("/s0_fz_r").toString());
        System.gc();
        loadImageInto(tileImages, 20, new StringBuffer().append("c/c").append(Integer.toString(offsets[level][1])).append("/s0_fz_h").toString());
        System.gc();
        loadImageInto(tileImages, 21, new StringBuffer().append("c/c").append(Integer.toString(offsets[level][1])).append("/s0_fz_v").toString());
        System.gc();
        System.gc();
        loadImageInto(tileImages, 8, new StringBuffer().append("c/c").append(Integer.toString(offsets[level][1])).append("/s1").toString());
        System.gc();
        loadImageInto(tileImages, 22, new StringBuffer().append("c/c").append(Integer.toString(offsets[level][1])).append("/s1_fz_r").toString());
        System.gc();
        loadImageInto(tileImages, 23, new StringBuffer().append("c/c").append(Integer.toString(offsets[level][1])).append("/s1_fz_h").toString());
        System.gc();
        loadImageInto(tileImages, 24, new StringBuffer().append("c/c").append(Integer.toString(offsets[level][1])).append("/s1_fz_v").toString());
        System.gc();
        loadImageInto(tileImages, 9, new StringBuffer().append("c/c").append(Integer.toString(offsets[level][1])).append("/s2").toString());
        System.gc();
        loadImageInto(tileImages, 25, new StringBuffer().append("c/c").append(Integer.toString(offsets[level][1])).append("/s2_fz_r").toString());
        System.gc();
        loadImageInto(tileImages, 26, new StringBuffer().append("c/c").append(Integer.toString(offsets[level][1])).append("/s2_fz_h").toString());
        System.gc();
        loadImageInto(tileImages, 27, new StringBuffer().append("c/c").append(Integer.toString(offsets[level][1])).append("/s2_fz_v").toString());
        System.gc();
        loadImageInto(tileImages, 10, new StringBuffer().append("c/c").append(Integer.toString(offsets[level][1])).append("/s3").toString());
        System.gc();
        loadImageInto(tileImages, 28, new StringBuffer().append("c/c").append(Integer.toString(offsets[level][1])).append("/s3_fz_r").toString());
        System.gc();
        loadImageInto(tileImages, 29, new StringBuffer().append("c/c").append(Integer.toString(offsets[level][1])).append("/s3_fz_h").toString());
        System.gc();
        loadImageInto(tileImages, 30, new StringBuffer().append("c/c").append(Integer.toString(offsets[level][1])).append("/s3_fz_v").toString());
        System.gc();

        // animLengthB is at most 7, the size of figures. For level 3 the frames loaded are
        // numbered 1..7, since frameBases[3] is 0.
        for(index = 0; index < animLengthB[level]; ++index)
        {
            loadImageInto(figures, index, new StringBuffer().append("c/e").append(padNumber(frameBases[level] + index + 1, 2)).toString());
            frameCounts2[index] = frameBases[level] + index + 1;
            System.gc();
        }

        for(index = 0; index <= 3; ++index)
        {
            loadImageInto(buttonImages, index, new StringBuffer().append("c/a").append(index).toString());
        }

        readDataBytes(new StringBuffer().append("d/m").append(level).toString(), this.mapData);
        System.gc();
        byte[] data = new byte[512];

        parseCsvTable(readTextResource(new StringBuffer().append("d/ev").append(level).toString(), 7 + level), this.records);
        System.gc();
        revealArea();
    }

    /**
     * Returns the index of the first records row whose first column parses to id, or -1. Only rows
     * below attackDelays[state[49]] are scanned, and each of them must hold an integer in column
     * 0, or parseInt throws.
     */
    private int findRow(int id)
    {
        int row = -1;
        int i = 0;

        while(true)
        {
            if(i >= attackDelays[state[49]])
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
     * slotIndex lists bag slots in hand order and ends at the first -1. Returns 1 if any of them
     * holds item, else 0.
     */
    private int containsHandCard(int item)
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

    private int computeBonus()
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

    private int computeProgress()
    {
        int penalty;

        // Same 0..50 clamp as computeBonus. With calcSlotTarget(0)=20 and state[68]=3, the penalty
        // is 2*(20-6)=28 and the result is 72.
        for(penalty = 2 * (this.calcSlotTarget(0) - 2 * state[68]); penalty > 50; penalty = 50)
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
    private int sumSlotValues()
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

    private int sumSlotValue()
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
    private int calcSlotTarget(int base)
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
     * slot that holds -1, and that slot number is added to the end of the hand. Returns the slot,
     * or -1 when the hand or the bag is full.
     */
    private int addHandCard(int item)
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
     * position indexes slotIndex (the hand order), not bagItems. Positions outside 0..29 are
     * ignored.
     */
    private void removeHandCard(int position)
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
     * Category 4 lists the item ids in the hand, in hand order. Any other category lists itemData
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
            else if(state[52] != 18 && state[52] != 21)
            {
                if(state[52] == 6 || state[52] == 8 || state[52] == 12 || state[52] == 13 || state[52] == 9 || state[52] == 11 || state[52] == 20)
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
     * 0x10000 to 0x40000, digits 1 to 512. Any press also clears paused.
     */
    public void keyPressed(int code)
    {
        if(this.paused)
        {
            paused = false;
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
            case -5:
                state[0] = 0x10000;
                break;

            case -6:
                state[0] = 0x40000;
                break;

            // While state[47] is 100 the right soft key leaves state[0] untouched, so the copy
            // into state[1] below repeats whatever bit was already set.
            case -7:
                if(state[47]!= 100){
                state[0] = 0x20000; }
                else
                {
                enemyDefeated = 1;
                cursorX = 180;
                cursorY = 9;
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

    // each record of the "Info" store holds one string of at most 9 characters
    private void loadInfo(){
        RecordStore store = null;

        try
        {
            store = RecordStore.openRecordStore("Info", true);

            if(store.getNumRecords() > 0)
            {
                // When the store is empty, textLines keeps its previous value.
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

                    char[] chars = new char[9];
                    ByteArrayInputStream byteStream = new ByteArrayInputStream(store.getRecord(recordId));
                    DataInputStream dataStream = new DataInputStream(byteStream);
                    // Characters the single read does not fill stay 0, so the scan below cuts them
                    // off.
                    new InputStreamReader(dataStream, "UTF-8").read(chars);
                    int length = 0;

                    while(true)
                    {
                        if(length >= 9 || chars[length] == 0)
                        {
                            if(length != 9)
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
            // is the numbering loadInfo reads back. Strings longer than 9 characters come back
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
                new OutputStreamWriter(dataStream, "UTF-8").write(textLines[index]);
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

}
