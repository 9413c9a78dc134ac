import com.nokia.mid.ui.FullCanvas;
import java.io.DataInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A full-screen canvas for name entry, menus and screen backgrounds. The image caches are static,
 * so all instances share them.
 */
final class GameCanvas extends FullCanvas implements Runnable {
    public Font font;
    private int[] state = new int[75];
    private String playerName;

    private static Image[] sprites = new Image[15];
    private int cursorX;

    private static Image cursorImage = null;
    private static Image frameImage = null;
    private static Image c3Image = null;
    private static Image nameImage = null;
    private static Image backgroundImage = null;
    private static Image background = null;

    /**
     * This field is shared by all canvases. drawTransformed passes it as the transform, and
     * drawRotated switches on it.
     */
    private static int drawMode;

    private StringBuffer[] infoLines = new StringBuffer[4];
    private String[] mainMenu = {"Church", "Store", "Tool", "Status", "Leave", "Quit"};

    static boolean active = true;

    /**
     * These entries also size the character buffer in readTextResource, where entry n caps how
     * many characters of that resource are read.
     */
    int[] enemyHealth = {610, 420, 530, 700, 2600, 1400, 2100, 399, 410, 321, 305, 375, 342, 556, 605};
    /**
     * These are the name entry slots. handleKeyInput needs each one to hold a string, empty when
     * unused.
     */
    String[] nameChars = new String[14];

    int cursorPos2 = 0;
    int cursorPos = 0;
    int[] rgbPixels;
    int[] scaledPixels;
    int mapX = 0;
    int blinkPhase = 0;

    private int readDataBytes(final String path, final byte[] buffer) {
        int bytesRead = -1;
        try {
            // Callers pass the name without the leading slash or the extension, so "x" opens
            // "/x.txt".
            final DataInputStream dis = new DataInputStream(this.getClass().getResourceAsStream("/" + path + ".txt"));
            // One read call fills at most buffer.length bytes and may stop early. The byte count
            // is returned, or -1 at end of stream or when anything throws, including a missing
            // resource.
            bytesRead = dis.read(buffer);
        }
        catch (Exception e) {
            System.out.println(" read Data length " + path);
            e.printStackTrace();
        }
        return bytesRead;
    }

    private String readTextResource(final String path, final int n) {
        // The buffer length comes from enemyHealth[n], so n must index that table (0 to 14) and
        // caps how many characters are read. A single read may return fewer characters. Unfilled
        // slots stay as zero chars and are still part of the returned string, also when the read
        // throws.
        final char[] data = new char[this.enemyHealth[n]];
        InputStreamReader reader = null;
        InputStream stream = null;

        stream = this.getClass().getResourceAsStream("/" + path + ".txt");
        try {
            reader = new InputStreamReader(stream, "UTF-8");
            reader.read(data);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return new String(data);
    }

    private void splitLines(final String s, final String[] array) {
        int n = 0;
        int n5 = 0;
        while (n5 <= s.length() - 1) {
            final int n6 = n5;
            int n7;
            while (true) {
                if (s.charAt(n5) == '\n') {
                    n7 = n5 - 1;
                    n5 = n5 + 1;
                    break;
                }
                if (n5 + 1 == s.length()) {
                    n7 = n5;
                    break;
                }
                n5 = n5 + 1;
            }
            // Unlike parseCsvTable, the end index here is exclusive at n7, so the character before
            // each '\n' is dropped. For example, "ab\r\ncd\r\n" yields "ab" and "cd". Input is
            // therefore expected in CRLF form. A final line without '\n' also loses its last
            // character. Lines beyond array.length are ignored, and an empty string writes
            // nothing.
            array[n] = s.substring(n6, n7);
            ++n;
            if (n == array.length) {
                break;
            }
        }
    }

    // Splits the text into lines and each line into comma-separated cells.
    private void parseCsvTable(final String s, final String[][] array) {
        int n2 = 0;
        int n9 = 0;
        while (n9 <= s.length() - 1) {
            final int n10 = n9;
            int n11;
            while (true) {
                if (s.charAt(n9) == '\n') {
                    n11 = n9 - 1;
                    n9 = n9 + 1;
                    break;
                }
                if (n9 + 1 == s.length()) {
                    n11 = n9;
                    break;
                }
                n9 = n9 + 1;
            }
            // The end index n11 + 1 keeps the character just before '\n', the '\r' of CRLF text,
            // for the last-cell rule below.
            final String substring = s.substring(n10, n11 + 1);
            int n3 = 0;
            int n12 = 0;
            while (n12 < substring.length()) {
                final int n13 = n12;
                // Once no comma remains, indexOf gives -1 and the increment below turns n12 into
                // 0, so scanning restarts at the start of the line. The loop then ends only when
                // the row array is full, so a row array longer than the line's cell count is
                // filled again from the first cell.
                n12 = substring.indexOf(44, n12);
                if (n12 == -1) {
                    // The last cell stops one character short of the line end, which drops the
                    // '\r' kept by the substring above. For example, "1,2,3\r\n" gives "1", "2"
                    // and "3". On a final line with no '\n', this drops a real character instead.
                    array[n2][n3] = substring.substring(n13, substring.length() - 1);
                }
                else {
                    array[n2][n3] = substring.substring(n13, n12);
                }
                ++n12;
                ++n3;
                if (n3 == array[n2].length) {
                    break;
                }
            }
            ++n2;
            if (n2 == array.length) {
                break;
            }
        }
    }
    
    private String padNumber(final int n, int n2) {
        final StringBuffer sb = new StringBuffer();
        n2 -= Integer.toString(n).length();
        for (int n3 = 0; n3 < n2; ++n3) {
            sb.append("0");
        }
        sb.append(Integer.toString(n));
        return sb.toString();
    }

    // Multi-tap name entry on the number keys.
    public void handleKeyInput() {
        // Every nameChars slot must already hold a string, empty when unused, because each branch
        // calls equals on the current slot.
        int n = -1;
        // This is the highest slot the cursor can advance to. Of the 14 name slots, entries 11 to
        // 13 are never reached.
        final int n2 = 10;
        // Clear is tested on its own, so a clear and a digit key in the same state both take
        // effect, clear first. A filled slot is blanked. An empty slot steps back one slot (never
        // below 0), pulls cursorX back by that character's width, and blanks it.
        if ((this.state[0] & 0x2000) != 0x0) {
            if (!this.nameChars[this.cursorPos2].equals("")) {
                this.nameChars[this.cursorPos2] = "";
            }
            else {
                --this.cursorPos2;
                if (this.cursorPos2 < 0) {
                    this.cursorPos2 = 0;
                }
                this.cursorX -= this.font.stringWidth(this.nameChars[this.cursorPos2]);
                this.nameChars[this.cursorPos2] = "";
            }
        }
        // Moving right works only from a filled slot, so the cursor never runs past the first gap.
        if ((this.state[0] & 0x4000) != 0x0) {
            if (this.cursorPos2 < n2 && !this.nameChars[this.cursorPos2].equals("")) {
                this.cursorX += this.font.stringWidth(this.nameChars[this.cursorPos2]);
                ++this.cursorPos2;
            }
        }
        else if ((this.state[0] & 0x2) != 0x0) {
            // Repeated presses of one key step through its cycle and wrap. Key 1 cycles 1, -, _,
            // ., @.
            if (this.nameChars[this.cursorPos2].equals("1")) {
                this.nameChars[this.cursorPos2] = "-";
            }
            else if (this.nameChars[this.cursorPos2].equals("-")) {
                this.nameChars[this.cursorPos2] = "_";
            }
            else if (this.nameChars[this.cursorPos2].equals("_")) {
                this.nameChars[this.cursorPos2] = ".";
            }
            else if (this.nameChars[this.cursorPos2].equals(".")) {
                this.nameChars[this.cursorPos2] = "@";
            }
            else if (this.nameChars[this.cursorPos2].equals("@")) {
                this.nameChars[this.cursorPos2] = "1";
            }
            else if (this.nameChars[this.cursorPos2].equals("")) {
                this.nameChars[this.cursorPos2] = "1";
            }
            else {
                // This rule holds for every key branch. A different key on a filled slot first
                // moves on to the next slot, if the cursor is below slot 10, and starts that key's
                // cycle there. At slot 10 the character is replaced in place. The same key pressed
                // on a character outside its own cycle also replaces in place.
                if (this.cursorPos2 < n2 && this.cursorPos != 1) {
                    this.cursorX += this.font.stringWidth(this.nameChars[this.cursorPos2]);
                    ++this.cursorPos2;
                }
                this.nameChars[this.cursorPos2] = "1";
            }
            n = 1;
        }
        else if ((this.state[0] & 0x4) != 0x0) {
            if (this.nameChars[this.cursorPos2].equals("A")) {
                this.nameChars[this.cursorPos2] = "B";
            }
            else if (this.nameChars[this.cursorPos2].equals("B")) {
                this.nameChars[this.cursorPos2] = "C";
            }
            else if (this.nameChars[this.cursorPos2].equals("C")) {
                this.nameChars[this.cursorPos2] = "a";
            }
            else if (this.nameChars[this.cursorPos2].equals("a")) {
                this.nameChars[this.cursorPos2] = "b";
            }
            else if (this.nameChars[this.cursorPos2].equals("b")) {
                this.nameChars[this.cursorPos2] = "c";
            }
            else if (this.nameChars[this.cursorPos2].equals("c")) {
                this.nameChars[this.cursorPos2] = "2";
            }
            else if (this.nameChars[this.cursorPos2].equals("2")) {
                this.nameChars[this.cursorPos2] = "A";
            }
            else if (this.nameChars[this.cursorPos2].equals("")) {
                this.nameChars[this.cursorPos2] = "A";
            }
            else {
                if (this.cursorPos2 < n2 && this.cursorPos != 2) {
                    this.cursorX += this.font.stringWidth(this.nameChars[this.cursorPos2]);
                    ++this.cursorPos2;
                }
                this.nameChars[this.cursorPos2] = "A";
            }
            n = 2;
        }
        else if ((this.state[0] & 0x8) != 0x0) {
            if (this.nameChars[this.cursorPos2].equals("D")) {
                this.nameChars[this.cursorPos2] = "E";
            }
            else if (this.nameChars[this.cursorPos2].equals("E")) {
                this.nameChars[this.cursorPos2] = "F";
            }
            else if (this.nameChars[this.cursorPos2].equals("F")) {
                this.nameChars[this.cursorPos2] = "d";
            }
            else if (this.nameChars[this.cursorPos2].equals("d")) {
                this.nameChars[this.cursorPos2] = "e";
            }
            else if (this.nameChars[this.cursorPos2].equals("e")) {
                this.nameChars[this.cursorPos2] = "f";
            }
            else if (this.nameChars[this.cursorPos2].equals("f")) {
                this.nameChars[this.cursorPos2] = "3";
            }
            else if (this.nameChars[this.cursorPos2].equals("3")) {
                this.nameChars[this.cursorPos2] = "D";
            }
            else if (this.nameChars[this.cursorPos2].equals("")) {
                this.nameChars[this.cursorPos2] = "D";
            }
            else {
                if (this.cursorPos2 < n2 && this.cursorPos != 3) {
                    this.cursorX += this.font.stringWidth(this.nameChars[this.cursorPos2]);
                    ++this.cursorPos2;
                }
                this.nameChars[this.cursorPos2] = "D";
            }
            n = 3;
        }
        else if ((this.state[0] & 0x10) != 0x0) {
            if (this.nameChars[this.cursorPos2].equals("G")) {
                this.nameChars[this.cursorPos2] = "H";
            }
            else if (this.nameChars[this.cursorPos2].equals("H")) {
                this.nameChars[this.cursorPos2] = "I";
            }
            else if (this.nameChars[this.cursorPos2].equals("I")) {
                this.nameChars[this.cursorPos2] = "g";
            }
            else if (this.nameChars[this.cursorPos2].equals("g")) {
                this.nameChars[this.cursorPos2] = "h";
            }
            else if (this.nameChars[this.cursorPos2].equals("h")) {
                this.nameChars[this.cursorPos2] = "i";
            }
            else if (this.nameChars[this.cursorPos2].equals("i")) {
                this.nameChars[this.cursorPos2] = "4";
            }
            else if (this.nameChars[this.cursorPos2].equals("4")) {
                this.nameChars[this.cursorPos2] = "G";
            }
            else if (this.nameChars[this.cursorPos2].equals("")) {
                this.nameChars[this.cursorPos2] = "G";
            }
            else {
                if (this.cursorPos2 < n2 && this.cursorPos != 4) {
                    this.cursorX += this.font.stringWidth(this.nameChars[this.cursorPos2]);
                    ++this.cursorPos2;
                }
                this.nameChars[this.cursorPos2] = "G";
            }
            n = 4;
        }
        else if ((this.state[0] & 0x20) != 0x0) {
            if (this.nameChars[this.cursorPos2].equals("J")) {
                this.nameChars[this.cursorPos2] = "K";
            }
            else if (this.nameChars[this.cursorPos2].equals("K")) {
                this.nameChars[this.cursorPos2] = "L";
            }
            else if (this.nameChars[this.cursorPos2].equals("L")) {
                this.nameChars[this.cursorPos2] = "j";
            }
            else if (this.nameChars[this.cursorPos2].equals("j")) {
                this.nameChars[this.cursorPos2] = "k";
            }
            else if (this.nameChars[this.cursorPos2].equals("k")) {
                this.nameChars[this.cursorPos2] = "l";
            }
            else if (this.nameChars[this.cursorPos2].equals("l")) {
                this.nameChars[this.cursorPos2] = "5";
            }
            else if (this.nameChars[this.cursorPos2].equals("5")) {
                this.nameChars[this.cursorPos2] = "J";
            }
            else if (this.nameChars[this.cursorPos2].equals("")) {
                this.nameChars[this.cursorPos2] = "J";
            }
            else {
                if (this.cursorPos2 < n2 && this.cursorPos != 5) {
                    this.cursorX += this.font.stringWidth(this.nameChars[this.cursorPos2]);
                    ++this.cursorPos2;
                }
                this.nameChars[this.cursorPos2] = "J";
            }
            n = 5;
        }
        else if ((this.state[0] & 0x40) != 0x0) {
            if (this.nameChars[this.cursorPos2].equals("M")) {
                this.nameChars[this.cursorPos2] = "N";
            }
            else if (this.nameChars[this.cursorPos2].equals("N")) {
                this.nameChars[this.cursorPos2] = "O";
            }
            else if (this.nameChars[this.cursorPos2].equals("O")) {
                this.nameChars[this.cursorPos2] = "m";
            }
            else if (this.nameChars[this.cursorPos2].equals("m")) {
                this.nameChars[this.cursorPos2] = "n";
            }
            else if (this.nameChars[this.cursorPos2].equals("n")) {
                this.nameChars[this.cursorPos2] = "o";
            }
            else if (this.nameChars[this.cursorPos2].equals("o")) {
                this.nameChars[this.cursorPos2] = "6";
            }
            else if (this.nameChars[this.cursorPos2].equals("6")) {
                this.nameChars[this.cursorPos2] = "M";
            }
            else if (this.nameChars[this.cursorPos2].equals("")) {
                this.nameChars[this.cursorPos2] = "M";
            }
            else {
                if (this.cursorPos2 < n2 && this.cursorPos != 6) {
                    this.cursorX += this.font.stringWidth(this.nameChars[this.cursorPos2]);
                    ++this.cursorPos2;
                }
                this.nameChars[this.cursorPos2] = "M";
            }
            n = 6;
        }
        else if ((this.state[0] & 0x80) != 0x0) {
            if (this.nameChars[this.cursorPos2].equals("P")) {
                this.nameChars[this.cursorPos2] = "Q";
            }
            else if (this.nameChars[this.cursorPos2].equals("Q")) {
                this.nameChars[this.cursorPos2] = "R";
            }
            else if (this.nameChars[this.cursorPos2].equals("R")) {
                this.nameChars[this.cursorPos2] = "S";
            }
            else if (this.nameChars[this.cursorPos2].equals("S")) {
                this.nameChars[this.cursorPos2] = "p";
            }
            else if (this.nameChars[this.cursorPos2].equals("p")) {
                this.nameChars[this.cursorPos2] = "q";
            }
            else if (this.nameChars[this.cursorPos2].equals("q")) {
                this.nameChars[this.cursorPos2] = "r";
            }
            else if (this.nameChars[this.cursorPos2].equals("r")) {
                this.nameChars[this.cursorPos2] = "s";
            }
            else if (this.nameChars[this.cursorPos2].equals("s")) {
                this.nameChars[this.cursorPos2] = "7";
            }
            else if (this.nameChars[this.cursorPos2].equals("7")) {
                this.nameChars[this.cursorPos2] = "P";
            }
            else if (this.nameChars[this.cursorPos2].equals("")) {
                this.nameChars[this.cursorPos2] = "P";
            }
            else {
                if (this.cursorPos2 < n2 && this.cursorPos != 7) {
                    this.cursorX += this.font.stringWidth(this.nameChars[this.cursorPos2]);
                    ++this.cursorPos2;
                }
                this.nameChars[this.cursorPos2] = "P";
            }
            n = 7;
        }
        else if ((this.state[0] & 0x100) != 0x0) {
            if (this.nameChars[this.cursorPos2].equals("T")) {
                this.nameChars[this.cursorPos2] = "U";
            }
            else if (this.nameChars[this.cursorPos2].equals("U")) {
                this.nameChars[this.cursorPos2] = "V";
            }
            else if (this.nameChars[this.cursorPos2].equals("V")) {
                this.nameChars[this.cursorPos2] = "t";
            }
            else if (this.nameChars[this.cursorPos2].equals("t")) {
                this.nameChars[this.cursorPos2] = "u";
            }
            else if (this.nameChars[this.cursorPos2].equals("u")) {
                this.nameChars[this.cursorPos2] = "v";
            }
            else if (this.nameChars[this.cursorPos2].equals("v")) {
                this.nameChars[this.cursorPos2] = "8";
            }
            else if (this.nameChars[this.cursorPos2].equals("8")) {
                this.nameChars[this.cursorPos2] = "T";
            }
            else if (this.nameChars[this.cursorPos2].equals("")) {
                this.nameChars[this.cursorPos2] = "T";
            }
            else {
                if (this.cursorPos2 < n2 && this.cursorPos != 8) {
                    this.cursorX += this.font.stringWidth(this.nameChars[this.cursorPos2]);
                    ++this.cursorPos2;
                }
                this.nameChars[this.cursorPos2] = "T";
            }
            n = 8;
        }
        else if ((this.state[0] & 0x200) != 0x0) {
            if (this.nameChars[this.cursorPos2].equals("W")) {
                this.nameChars[this.cursorPos2] = "X";
            }
            else if (this.nameChars[this.cursorPos2].equals("X")) {
                this.nameChars[this.cursorPos2] = "Y";
            }
            else if (this.nameChars[this.cursorPos2].equals("Y")) {
                this.nameChars[this.cursorPos2] = "Z";
            }
            else if (this.nameChars[this.cursorPos2].equals("Z")) {
                this.nameChars[this.cursorPos2] = "w";
            }
            else if (this.nameChars[this.cursorPos2].equals("w")) {
                this.nameChars[this.cursorPos2] = "x";
            }
            else if (this.nameChars[this.cursorPos2].equals("x")) {
                this.nameChars[this.cursorPos2] = "y";
            }
            else if (this.nameChars[this.cursorPos2].equals("y")) {
                this.nameChars[this.cursorPos2] = "z";
            }
            else if (this.nameChars[this.cursorPos2].equals("z")) {
                this.nameChars[this.cursorPos2] = "9";
            }
            else if (this.nameChars[this.cursorPos2].equals("9")) {
                this.nameChars[this.cursorPos2] = "W";
            }
            else if (this.nameChars[this.cursorPos2].equals("")) {
                this.nameChars[this.cursorPos2] = "W";
            }
            else {
                if (this.cursorPos2 < n2 && this.cursorPos != 9) {
                    this.cursorX += this.font.stringWidth(this.nameChars[this.cursorPos2]);
                    ++this.cursorPos2;
                }
                this.nameChars[this.cursorPos2] = "W";
            }
            n = 9;
        }
        else if ((this.state[0] & 0x1) != 0x0) {
            if (this.nameChars[this.cursorPos2].equals("0")) {
                this.nameChars[this.cursorPos2] = " ";
            }
            else if (this.nameChars[this.cursorPos2].equals(" ")) {
                this.nameChars[this.cursorPos2] = "0";
            }
            else if (this.nameChars[this.cursorPos2].equals("")) {
                this.nameChars[this.cursorPos2] = "0";
            }
            else {
                if (this.cursorPos2 < n2 && this.cursorPos != 0) {
                    this.cursorX += this.font.stringWidth(this.nameChars[this.cursorPos2]);
                    ++this.cursorPos2;
                }
                this.nameChars[this.cursorPos2] = "0";
            }
            n = 0;
        }
        // cursorPos keeps the last digit key pressed. Calls with no digit key leave it unchanged,
        // so the next digit is still compared with the earlier one.
        if (n != -1) {
            this.cursorPos = n;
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

    public void drawTransformed(final Graphics graphics, final Image image, final int n, final int n2, final int n3, final int n4, final int n5, final int n6, final int n7, final int n8) {
        // A zero-width or zero-height region draws nothing.
        if (n7 == 0 || n8 == 0) {
            return;
        }
        DrawUtil.drawRegion(graphics, image, n5, n6, n7, n8, drawMode, n, n2, 0);
    }

    public void prepareTransform(final Image image, final int n, final int n2, final int n3) {
        switch (GameCanvas.drawMode) {
            default: {
                return;
            }
        }
    }

    public void drawRotated(final Graphics graphics, final Image image, final int n, final int n2, final int n3, final int n4, final int n5, final int n6) {
        // The caller's clip is saved here and restored at the end, so the narrowed clip never
        // carries into later drawing.
        final int[] array = { graphics.getClipX(), graphics.getClipY(), graphics.getClipWidth(), graphics.getClipHeight() };
        final int width = image.getWidth();
        final int height = image.getHeight();
        int n7 = 0;
        int n8 = 0;
        switch (GameCanvas.drawMode) {
            case 1: {
                n7 = height - n6 - n4;
                n8 = n3;
                DrawUtil.setClipRect(graphics, n, n2, n5, n6);
                break;
            }
            case 2: {
                n7 = width - n5 - n3;
                n8 = n4;
                DrawUtil.setClipRect(graphics, n, n2, n5, n6);
                break;
            }
            case 3: {
                n7 = width - n5 - n3;
                n8 = height - n6 - n4;
                DrawUtil.setClipRect(graphics, n, n2, n5, n6);
                break;
            }
            case 5: {
                n7 = height - n6 - n4;
                n8 = n3;
                DrawUtil.setClipRect(graphics, n, n2, n6, n5);
                break;
            }
            case 6: {
                n7 = n4;
                n8 = width - n5 - n3;
                DrawUtil.setClipRect(graphics, n, n2, n6, n5);
                break;
            }
            default: {
                // The clip is the n5 x n6 target box and the whole image is shifted by (-n3, -n4),
                // so only the source rectangle at (n3, n4) shows. For example, the menu cursor
                // call with (43, 27, 4, 7) shows a 4 x 7 piece taken at that offset.
                DrawUtil.setClipRect(graphics, n, n2, n5, n6);
                DrawUtil.drawImage(graphics, image, n - n3, n2 - n4, 0);
                break;
            }
        }
        DrawUtil.setClipRect(graphics, array[0], array[1], array[2], array[3]);
    }

    // Nearest-neighbour scaling of the image to n x n2 pixels.
    public Image scaleImage(final Image image, final int n, final int n2) {
        final int width = image.getWidth();
        final int height = image.getHeight();
        // The source and result pixel arrays live in fields, so they stay allocated until the next
        // call replaces them.
        this.rgbPixels = new int[width * height];
        image.getRGB(this.rgbPixels, 0, width, 0, 0, width, height);

        // source column for each target column, source row for each target row
        final short[] array = new short[n];
        final short[] array2 = new short[n2];
        short n3 = 0;
        short n4 = 0;
        short n5 = 0;
        short n8 = 0;
        // Both accumulators step over max(source, target) rows. The source or target index
        // advances each time its accumulator passes that maximum, and the last write to a target
        // index wins. For example, scaling 4 source rows to 2 gives source rows 1 and 2. The
        // accumulators are shorts, so twice the larger dimension must fit in a short.
        final int n13 = height > n2 ? height : n2;
        for (int i = 0; i < n13; ++i) {
            array2[n4] = n3;
            n5 += height;
            n8 += n2;
            if (n5 > n13) {
                n5 -= n13;
                ++n3;
            }
            if (n8 > n13) {
                n8 -= n13;
                ++n4;
            }
        }
        short n15 = 0;
        short n16 = 0;
        short n17 = 0;
        short n20 = 0;
        // Columns are mapped with the same stepping as rows.
        final int n25 = width > n ? width : n;
        for (int i = 0; i < n25; ++i) {
            array[n16] = n15;
            n17 += width;
            n20 += n;
            if (n17 > n25) {
                n17 -= n25;
                ++n15;
            }
            if (n20 > n25) {
                n20 -= n25;
                ++n16;
            }
        }
        this.scaledPixels = new int[n * n2];
        int n27 = 0;
        int n28 = 0;
        short n32 = -1;
        for (int row = 0; row < n2; ++row) {
            if (n32 != array2[row]) {
                int n29 = 0;
                for (int col = 0; col < n; ++col) {
                    try {
                        this.scaledPixels[n28 + n29] = this.rgbPixels[n27 + array[col]];
                    }
                    catch (ArrayIndexOutOfBoundsException ex) {
                        // A read past the end of the source pixels takes the last source pixel
                        // instead.
                        this.scaledPixels[n28 + n29] = this.rgbPixels[this.rgbPixels.length - 1];
                    }
                    ++n29;
                }
                n27 += (array2[row] - n32) * width;
            }
            else {
                // same source row as the previous target row
                System.arraycopy(this.scaledPixels, n28 - n, this.scaledPixels, n28, n);
            }
            n32 = array2[row];
            n28 += n;
        }

        // The alpha flag is true, so transparent source pixels stay transparent in the result.
        return Image.createRGBImage(this.scaledPixels, n, n2, true);
    }

    public void drawScreenBackground(final Graphics graphics) {
        // mapX selects the screen. Values other than 0, 1, 2 and 4 draw nothing.
        if (this.mapX == 0) {
            // Each image is loaded on first use into a static field and kept while non-null, so
            // all canvases share it and it is not reloaded. Screens 2 and 4 share c3Image.
            if (GameCanvas.sprites[5] == null) {
                GameCanvas.sprites[5] = loadImage("i/c1");
            }
            DrawUtil.drawImage(graphics, GameCanvas.sprites[5], 0, 0, 0);
        }
        else if (this.mapX == 1) {
            if (GameCanvas.frameImage == null) {
                GameCanvas.frameImage = loadImage("i/c2");
            }
            if (GameCanvas.backgroundImage == null) {
                GameCanvas.backgroundImage = loadImage("i/Player02");
            }
            DrawUtil.drawImage(graphics, GameCanvas.frameImage, 0, 0, 0);
            DrawUtil.drawImage(graphics, GameCanvas.backgroundImage, 100, 40, 0);
        }
        else if (this.mapX == 2) {
            if (GameCanvas.c3Image == null) {
                GameCanvas.c3Image = loadImage("i/c3");
            }
            if (GameCanvas.background == null) {
                GameCanvas.background = loadImage("i/Player03");
            }
            DrawUtil.drawImage(graphics, GameCanvas.c3Image, 0, 0, 0);
            DrawUtil.drawImage(graphics, GameCanvas.background, 124, 40, 0);
        }
        else if (this.mapX == 4) {
            if (GameCanvas.nameImage == null) {
                GameCanvas.nameImage = loadImage("i/Player01");
            }
            if (GameCanvas.c3Image == null) {
                GameCanvas.c3Image = loadImage("i/c3");
            }
            DrawUtil.drawImage(graphics, GameCanvas.c3Image, 0, 0, 0);
            DrawUtil.drawImage(graphics, GameCanvas.nameImage, 55, 30, 0);
        }
    }

    public void drawMenu(final Graphics graphics, final int n, final int n2, final int n3, final int n4, final String[] array, final int n5) {
        this.drawFrame(graphics, n, n2, n3, n4);
        for (int i = 0; i < array.length; ++i) {
            // selected entry in red, others in white
            final int color = (i == n5) ? 16711680 : 16777215;
            // Entries sit 20 pixels apart, starting 5 below the box top and 21 right of its left
            // edge.
            this.drawText(graphics, array[i], n + 21, n2 + 5 + 20 * i, color, 8, 0);
        }
        // The cursor uses the same 20-pixel pitch as the entries, so it sits beside entry n5. For
        // n5 = 2 it is drawn at y = n2 + 48. An n5 outside the list still draws the cursor, though
        // no entry is red.
        this.drawRotated(graphics, GameCanvas.cursorImage, n + 8, n2 + 8 + n5 * 20, 43, 27, 4, 7);
    }

    public void drawFooter(final Graphics graphics) {
        this.drawFrame(graphics, 2, -2, 134, 144);
        graphics.setColor(10394928);
        // Two one-pixel lines at y 142 and 143 span the 176-pixel width. Black then fills 60 rows
        // from y 144 down to y 203.
        DrawUtil.drawLine(graphics, 0, 142, 176, 142);
        graphics.setColor(3092226);
        DrawUtil.drawLine(graphics, 0, 143, 176, 143);
        graphics.setColor(0);
        DrawUtil.fillRect(graphics, 0, 144, 176, 60);
    }

    public void drawMainMenu(final Graphics graphics) {
        graphics.setColor(16762980);
        // The border runs from (52, 12) to (133, 125). The 5 x 7 grid of 16-pixel tiles below
        // starts one pixel inside it and covers x 53 to 132 and y 13 to 124.
        DrawUtil.drawRoundRect(graphics, 52, 12, 81, 113, 16, 8);
        for (int i = 0; i <= 4; ++i) {
            for (int j = 0; j <= 6; ++j) {
                this.drawRotated(graphics, GameCanvas.cursorImage, 53 + i * 16, 25 + j * 16 - 12, 45, 50, 16, 16);
            }
        }
        for (int k = 0; k < this.mainMenu.length; ++k) {
            // Entries are 17 pixels apart starting at y 18, so the sixth entry, Quit, is at y 103.
            this.drawOutlinedText(graphics, this.mainMenu[k], 70, 30 + 17 * k - 12, 16777215, 0, 0);
        }
        // state[41] is the selected entry. Two 8 x 8 markers flank it 4 pixels below its text top;
        // for example, state[41] = 2 puts them at y 56 beside text at y 52.
        this.drawRotated(graphics, GameCanvas.cursorImage, 58, 34 + this.state[41] * 17 - 12, 69, 18, 8, 8);
        this.drawRotated(graphics, GameCanvas.cursorImage, 124, 34 + this.state[41] * 17 - 12, 69, 26, 8, 8);
    }
}
