/*
 * Keeps a growable int array as the game's memory image, one value per address, and a table from
 * block or text ids to start addresses, filled by loadResourceFile and read by getOffset. The read
 * and write helpers then work on raw addresses, so any block is found by id once and addressed by
 * number after that. Texts are NUL-terminated runs of values. They are split at line breaks,
 * wrapped by the current font and by a width registered per address, and drawn with a shadow. The
 * clipping helpers keep a four-value region array in step with the Graphics clip, and addresses
 * below 2048 hold the fixed tables written by initialize.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The game's runtime: the memory image that menus, sprites, texts and records
 * are read from and written to by address, resources, text, clipping, time and keys.
 *
 * The memory image holds one value per address. /data.bin is a count of blocks,
 * then per block its id, its length and that many values; each block gets the next
 * free addresses. A strings file holds NUL-terminated Latin-1 texts, text k having
 * the id 0x88000000 + k.
 */
public final class Platform
{
    /**
     * Shared by every caller, so all random draws in the game come from one sequence.
     */
    public static Random random = new Random();
    public static boolean textInputMode;
    public static int textStyle;
    public static boolean overlayPending;
    public static Image overlay;

    /**
     * Starts at 0x8000 values and is replaced by a larger copy in allocate when a block does not
     * fit.
     */
    private static int[] memory = new int[0x8000];
    /**
     * The next free address; loaded blocks start at 2048, above the fixed tables at 1202 to 1444.
     */
    private static int top = 2048;
    /**
     * Maps an Integer id to the Integer start address of its block or text.
     */
    private static Hashtable addresses = new Hashtable();
    /**
     * Keyed by text address, not by id, so a width set once applies to every later measure or draw
     * of that address.
     */
    private static Hashtable wrapWidths = new Hashtable();
    /**
     * Keyed by image handle; each entry is an array holding a single Image.
     */
    private static Hashtable images = new Hashtable();
    /**
     * The seven font slots, with fontColors holding each slot's colour at the same index.
     */
    private static Font[] fonts = new Font[7];
    private static int[] fontColors = new int[7];
    private static int font;
    /**
     * x, y, width and height of the current clip, as setClip last applied it.
     */
    private static int[] clip = new int[4];

    /**
     * Fills the fixed tables below address 2048: the default fonts, four multi-tap letter tables,
     * the digit characters and the key-code slots.
     */
    public static void initialize()
    {
        // Every slot holds the default font until loadFont replaces it.
        for (int i = 0; i < fonts.length; i++)
        {
            fonts[i] = Font.getDefaultFont();
        }
        // multi-tap letters per digit key: standard and name tables, lower and upper case
        writeKeyTable(1202, " 0|.,?!1|abc2|def3|ghi4|jkl5|mno6|pqrs7|tuv8|wxyz9");
        // Each table takes 51 values (a count and 10 keys of 5 characters), so the tables sit 52
        // apart.
        writeKeyTable(1254, " 0|.,?!1|ABC2|DEF3|GHI4|JKL5|MNO6|PQRS7|TUV8|WXYZ9");
        writeKeyTable(1306, " |-|abc\u00e0\u00e7|def\u00e9\u00e8|ghi\u00ec|jkl|mno\u00f2\u00f1|pqrs|tuv\u00f9\u00fc|wxyz");
        writeKeyTable(1358, " |-|ABC\u00c0\u00c7|DEF\u00c9\u00c8|GHI\u00cc|JKL|MNO\u00d2\u00d1|PQRS|TUV\u00d9\u00dc|WXYZ");
        memory[1410] = 1;
        // Addresses 1411 to 1420 hold the characters '0' to '9'.
        for (int d = 0; d < 10; d++)
        {
            memory[1411 + d] = '0' + d;
        }
        // key codes: game A, game B, fire, up, down, left, right, game C, game D; then the full-screen setting
        int[] keys = { -6, -7, -5, -1, -2, -3, -4, -8, 0 };
        for (int i = 0; i < keys.length; i++)
        {
            // Key codes sit two addresses apart, at 1426, 1428 and so on up to 1442.
            memory[1426 + 2 * i] = keys[i];
        }
        memory[1444] = 0;
    }

    /**
     * Writes 5 at address as the per-key width, then lays out the groups split by '|' so that key
     * k takes the five values starting at address + 1 + 5k.
     */
    private static void writeKeyTable(int address, String groups)
    {
        memory[address] = 5;
        int key = 0;
        int position = 0;
        for (int i = 0; i < groups.length(); i++)
        {
            char c = groups.charAt(i);
            if (c == '|')
            {
                key++;
                position = 0;
                continue;
            }
            // For the table at 1202 the group "abc2" is key 2, so 'a' lands at 1202 + 1 + 10 =
            // 1213; a group longer than five characters would run into the next key's slots.
            memory[address + 1 + 5 * key + position++] = c;
        }
        // Positions still holding 0 after the groups are written are filled with 31. This relies
        // on those addresses being zero beforehand.
        for (int k = 0; k < 10; k++)
        {
            for (int p = 0; p < 5; p++)
            {
                if (memory[address + 1 + 5 * k + p] == 0)
                {
                    memory[address + 1 + 5 * k + p] = 31;
                }
            }
        }
    }

    // ---------------------------------------------------------------- memory image

    private static int allocate(int id, int length)
    {
        // Grows to twice the needed size so one copy makes room; for example, top 32760 and length
        // 100 give a new array of 65720 values.
        if (top + length > memory.length)
        {
            int[] grown = new int[(top + length) * 2];
            System.arraycopy(memory, 0, grown, 0, memory.length);
            memory = grown;
        }
        // A repeated id points to the new block from now on, and the old block's addresses stay
        // taken.
        addresses.put(new Integer(id), new Integer(top));
        top += length;
        // Returns the start address of the block just reserved.
        return top - length;
    }

    /**
     * Slot 1 parses the file as the block format of /data.bin; any other slot loads it as a
     * strings file.
     */
    public static void loadResourceFile(int slot, String path)
    {
        try
        {
            InputStream stream = ResourceLoader.openResource(path);
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            // Reads the whole resource into memory first, stopping when read returns 0 or -1.
            for (int n; (n = stream.read(buffer)) > 0;)
            {
                bytes.write(buffer, 0, n);
            }
            stream.close();
            byte[] data = bytes.toByteArray();
            if (slot == 1)
            {
                DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
                // Counts, ids, lengths and values are 4-byte big-endian ints, as DataInputStream
                // reads them.
                for (int blocks = in.readInt(); blocks > 0; blocks--)
                {
                    int id = in.readInt();
                    int length = in.readInt();
                    int address = allocate(id, length);
                    for (int i = 0; i < length; i++)
                    {
                        memory[address + i] = in.readInt();
                    }
                }
            }
            else
            {
                // The whole file is one block under 0x88000000, so text 0 starts at its first
                // address.
                int address = allocate(0x88000000, data.length);
                // After each NUL the next address is registered under the next id. For the bytes
                // "Hi\0Yo\0" at address a, id 0x88000001 maps to a + 3 and 0x88000002 to a + 6,
                // one past the block.
                for (int i = 0, id = 0x88000001; i < data.length; i++)
                {
                    // Bytes are stored unsigned, from 0 to 255, so text() turns them into Latin-1
                    // characters.
                    memory[address + i] = data[i] & 0xFF;
                    if (data[i] == 0)
                    {
                        addresses.put(new Integer(id++), new Integer(address + i + 1));
                    }
                }
            }
        }
        catch (Exception ex)
        {
            // A failure is only printed; blocks allocated before it stay in memory and in the id
            // table.
            ex.printStackTrace();
        }
    }

    /**
     * An id never registered makes get return null, so intValue throws NullPointerException.
     */
    public static int getOffset(int id)
    {
        return ((Integer) addresses.get(new Integer(id))).intValue();
    }

    public static int readInt(int address)
    {
        return memory[address];
    }

    /**
     * Returns only the low 16 bits of the stored value, sign-extended.
     */
    public static short readShort(int address)
    {
        return (short) memory[address];
    }

    /**
     * Pairs with writeByte: writing 200 stores 200, readByte returns -56 and readInt returns 200.
     */
    public static byte readByte(int address)
    {
        return (byte) memory[address];
    }

    public static void writeInt(int address, int value)
    {
        memory[address] = value;
    }

    /**
     * Stores the value already truncated to a signed 16-bit number, so 40000 is stored as -25536.
     */
    public static void writeShort(int address, int value)
    {
        memory[address] = (short) value;
    }

    public static void writeByte(int address, int value)
    {
        memory[address] = value & 0xFF;
    }

    /**
     * With terminate set, a 0 is also written at address + length, so the target needs length + 1
     * values.
     */
    public static void writeBytes(int address, byte[] bytes, int length, boolean terminate)
    {
        for (int i = 0; i < length; i++)
        {
            writeByte(address + i, bytes[i]);
        }
        if (terminate)
        {
            memory[address + length] = 0;
        }
    }

    // ---------------------------------------------------------------- resources

    public static boolean loadNextImage(int groupId)
    {
        // A group holds the count loaded so far, the total, then the sprite ids. Each call loads
        // one sprite's image and advances the count. With a total of 3 and a count of 1, the id at
        // group + 3 is loaded, the count becomes 2 and false is returned.
        int group = getOffset(groupId);
        if (memory[group] < memory[group + 1])
        {
            loadImages(lookupResource(memory[group + 2 + memory[group]++]));
        }
        return memory[group] == memory[group + 1];
    }

    public static int getPendingCount(int groupId)
    {
        // How many sprites of the group are still to be loaded by loadNextImage.
        int group = getOffset(groupId);
        return memory[group + 1] - memory[group];
    }

    public static int lookupResource(int spriteId)
    {
        // The third value of a sprite's block is the handle its image is loaded by.
        return memory[getOffset(spriteId) + 2];
    }

    public static int getFrameType(int dataAddress)
    {
        return memory[dataAddress + 1];
    }

    public static Image[] loadImages(int handle)
    {
        Integer key = new Integer(handle);
        Image[] loaded = (Image[]) images.get(key);
        if (loaded == null)
        {
            try
            {
                // The file name is the handle in lower-case hex, so handle 255 opens "/ff.png".
                // The result is cached until releaseImage removes it.
                loaded = new Image[] { Image.createImage("/" + Integer.toHexString(handle) + ".png") };
            }
            catch (java.io.IOException ex)
            {
                throw new RuntimeException(ex.toString());
            }
            images.put(key, loaded);
        }
        return loaded;
    }

    public static void preloadImage(int spriteId)
    {
        loadImages(lookupResource(spriteId));
    }

    public static void releaseImage(int spriteId)
    {
        // Only drops the cache entry, so the next loadImages for the same handle reads the file
        // again.
        images.remove(new Integer(lookupResource(spriteId)));
    }

    public static String getSoundPath(int soundId)
    {
        // Unlike image handles, sound ids are written in decimal.
        return "/" + soundId + ".mid";
    }

    // ---------------------------------------------------------------- text

    private static String text(int address)
    {
        StringBuffer text = new StringBuffer();
        // Reads up to the first 0; each value becomes one char, so values above 0xFFFF lose their
        // high bits.
        while (memory[address] != 0)
        {
            text.append((char) memory[address++]);
        }
        return text.toString();
    }

    // the lines of a text: its own line breaks, then wrapped to the width set for its address
    private static Vector lines(int address)
    {
        Vector lines = new Vector();
        Integer width = (Integer) wrapWidths.get(new Integer(address));
        Font current = fonts[font];
        String text = text(address);
        int start = 0;
        // The <= keeps an empty last line after a final break: "a\n" yields "a" and "", and an
        // empty text yields one empty line.
        while (start <= text.length())
        {
            int end = text.indexOf('\n', start);
            String line = text.substring(start, end < 0 ? text.length() : end);
            // Wrapping stops when no space is left past the first character, so a single word
            // wider than the width stays on one line.
            while (width != null && current.stringWidth(line) > width.intValue() && line.indexOf(' ') > 0)
            {
                // Starts at the last space and steps back to earlier spaces until the part before
                // the cut fits or no earlier space is left. If "aa bb cc" is too wide but "aa bb"
                // fits, the cut is at index 5.
                int cut = line.lastIndexOf(' ');
                while (cut > 0 && current.stringWidth(line.substring(0, cut)) > width.intValue()
                        && line.lastIndexOf(' ', cut - 1) > 0)
                {
                    cut = line.lastIndexOf(' ', cut - 1);
                }
                lines.addElement(line.substring(0, cut));
                // The text after the space goes round the loop again and may be cut once more.
                line = line.substring(cut + 1);
            }
            lines.addElement(line);
            if (end < 0)
            {
                break;
            }
            start = end + 1;
        }
        return lines;
    }

    public static void clearText(int address)
    {
        memory[address] = 0;
    }

    /**
     * Copies at most max values and stops early at a 0. With terminate set, the target needs room
     * for max + 1 values.
     */
    public static void copyText(int source, int target, int max, boolean terminate)
    {
        int i = 0;
        for (; i < max && memory[source + i] != 0; i++)
        {
            memory[target + i] = memory[source + i];
        }
        if (terminate)
        {
            memory[target + i] = 0;
        }
    }

    /**
     * Writes the decimal form cut to its first digits characters, so 1234 with digits 2 gives
     * "12"; a negative value keeps its '-'.
     */
    public static void writeNumber(int address, int value, int digits, boolean terminate)
    {
        String number = String.valueOf(value);
        writeBytes(address, number.getBytes(), Math.min(digits, number.length()), terminate);
    }

    /**
     * Counts the values before the terminator; the two flags take no part.
     */
    public static int textLength(int address, boolean unused, boolean unused2)
    {
        return text(address).length();
    }

    public static int getTextWidth(int address, boolean unused)
    {
        int[] size = new int[2];
        measureText(address, size);
        return size[0];
    }

    /**
     * size[0] gets the widest line and size[1] the line count times the font height. Both follow
     * the wrap width registered for the address.
     */
    public static void measureText(int address, int[] size)
    {
        Vector lines = lines(address);
        size[0] = 0;
        for (int i = 0; i < lines.size(); i++)
        {
            size[0] = Math.max(size[0], fonts[font].stringWidth((String) lines.elementAt(i)));
        }
        size[1] = lines.size() * getFontHeight();
    }

    public static int lineCount(int address)
    {
        return lines(address).size();
    }

    /**
     * Measures only the single value at address, in the current font.
     */
    public static int charWidth(int address, boolean unused)
    {
        return fonts[font].charWidth((char) memory[address]);
    }

    /**
     * The width stays registered until replaced, and lines, measureText, lineCount and drawText
     * all use it.
     */
    public static void setWrapWidth(int address, int width)
    {
        wrapWidths.put(new Integer(address), new Integer(width));
    }

    public static void drawText(Graphics g, int address, int x, int y, int unused)
    {
        drawText(g, address, x, y, unused, 0, 0);
    }

    /**
     * Bit 16 of align centres each line within width and bit 32 aligns it to the right; otherwise
     * lines start at x. Lines are one font height apart.
     */
    public static void drawText(Graphics g, int address, int x, int y, int unused, int align, int width)
    {
        Vector lines = lines(address);
        g.setFont(fonts[font]);
        for (int i = 0; i < lines.size(); i++)
        {
            String line = (String) lines.elementAt(i);
            int left = x;
            if ((align & 16) != 0)
            {
                left += (width - fonts[font].stringWidth(line)) / 2;
            }
            else if ((align & 32) != 0)
            {
                left += width - fonts[font].stringWidth(line);
            }
            // a dark shadow keeps the text readable on light pictures
            g.setColor(0);
            g.drawString(line, left + 1, y + i * getFontHeight() + 1, Graphics.TOP | Graphics.LEFT);
            g.setColor(fontColors[font]);
            g.drawString(line, left, y + i * getFontHeight(), Graphics.TOP | Graphics.LEFT);
        }
    }

    // a font is drawn by MIDP: its data block holds face, style, size and colour
    public static void loadFont(int spriteId, int dataId, int fontId)
    {
        int data = getOffset(dataId);
        // The block's first three values go to Font.getFont as face, style and size, and the
        // fourth is the colour used by drawText.
        fonts[fontId] = Font.getFont(memory[data], memory[data + 1], memory[data + 2]);
        fontColors[fontId] = memory[data + 3];
    }

    public static void setFont(int fontId)
    {
        font = fontId;
    }

    public static int getFont()
    {
        return font;
    }

    public static int getFontHeight()
    {
        return fonts[font].getHeight();
    }

    /**
     * Unlike getFontHeight, this reads the given slot rather than the current one.
     */
    public static int getLineHeight(int fontId)
    {
        return fonts[fontId].getHeight();
    }

    // ---------------------------------------------------------------- clipping

    public static int[] getClipArray()
    {
        // Returns the shared array itself, so the helpers below change what every caller of this
        // method sees.
        return clip;
    }

    /**
     * Records the rectangle in region and applies it to g, so region always describes the clip
     * that is set.
     */
    public static void setClip(Graphics g, int[] region, int x, int y, int w, int h)
    {
        region[0] = x;
        region[1] = y;
        region[2] = w;
        region[3] = h;
        g.setClip(x, y, w, h);
    }

    public static void resetClip(Graphics g, int[] region)
    {
        setClip(g, region, 0, 0, getWidth(), getHeight());
    }

    public static void shiftRegion(Graphics g, int[] region, int dx, int dy)
    {
        // After translate the clip is in the new coordinates, so region moves the other way to
        // keep describing the same screen area; dx 10 turns x 0 into -10.
        g.translate(dx, dy);
        region[0] -= dx;
        region[1] -= dy;
    }

    public static void saveClip(int[] target, int[] source)
    {
        System.arraycopy(source, 0, target, 0, 4);
    }

    /**
     * Narrows the clip to its overlap with the rectangle, with width and height floored at 0.
     * Region (0, 0, 100, 100) and rectangle (50, 80, 100, 50) give (50, 80, 50, 20).
     */
    public static void intersectClip(Graphics g, int[] region, int x, int y, int w, int h)
    {
        int left = Math.max(region[0], x);
        int top = Math.max(region[1], y);
        int right = Math.min(region[0] + region[2], x + w);
        int bottom = Math.min(region[1] + region[3], y + h);
        setClip(g, region, left, top, Math.max(0, right - left), Math.max(0, bottom - top));
    }

    public static void restoreClip(Graphics g, int[] region, int[] saved)
    {
        setClip(g, region, saved[0], saved[1], saved[2], saved[3]);
    }

    /**
     * The clip stays narrowed afterwards; restoreClip with a saved copy brings back the earlier
     * one.
     */
    public static void fillClipped(Graphics g, int[] region, int x, int y, int w, int h)
    {
        intersectClip(g, region, x, y, w, h);
        g.fillRect(x, y, w, h);
    }

    public static void drawOverlay(Graphics g, int[] region, Image image)
    {
        // Draws with the image's top-left at the current origin, within whatever clip is set.
        g.drawImage(image, 0, 0, Graphics.TOP | Graphics.LEFT);
    }

    // ---------------------------------------------------------------- screen, time, keys

    public static int getWidth()
    {
        return GameCanvas.screenWidth;
    }

    public static int getHeight()
    {
        return GameCanvas.screenHeight;
    }

    public static int scaleX(int percent)
    {
        // Integer arithmetic: 50 percent of a width of 176 gives 88.
        return percent * getWidth() / 100;
    }

    public static int scaleY(int percent)
    {
        return percent * getHeight() / 100;
    }

    public static long currentTime()
    {
        return System.currentTimeMillis();
    }

    public static int getFrameDelta()
    {
        return GameCanvas.frameDelta;
    }

    // starts the frame clock anew, so that the next frame does not count the time before
    public static void resetTimer()
    {
        GameCanvas.lastFrameTime = System.currentTimeMillis();
    }

    public static int getKeyStates()
    {
        return GameCanvas.pressedKeys;
    }

    public static int getHeldKeys()
    {
        return GameCanvas.heldKeys;
    }

    // the digit of a single digit-key bit, or -1
    public static int digitOf(int keyBits)
    {
        // Digit keys are the bits 16 << digit, so 64 gives 2; a mix of several bits gives -1.
        for (int digit = 0; digit < 10; digit++)
        {
            if (keyBits == 16 << digit)
            {
                return digit;
            }
        }
        return -1;
    }

    public static int remainder(int a, int b)
    {
        // As with Java's %, the sign follows a: remainder(-7, 3) is -1.
        return a % b;
    }

    public static int sqrt(int value)
    {
        // Truncates toward zero, so 15 gives 3.
        return (int) Math.sqrt(value);
    }

    // ---------------------------------------------------------------- application

    public static String getAppProperty(String key, String defaultValue)
    {
        String value = BaseMidlet.instance.getAppProperty(key);
        // Falls back to defaultValue when the application descriptor has no such key.
        return value == null ? defaultValue : value;
    }

    public static void openUrl(String url)
    {
        try
        {
            // Any exception from the platform request is only printed.
            BaseMidlet.instance.platformRequest(url);
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }

    public static void exitApp()
    {
        GameCanvas.requestExit();
    }

    // creates the chosen event (0 hurdles, 1 swimming, 2 javelin, 3 table tennis) and makes it the scene
    public static void startGame(int event)
    {
        GameScene scene;
        switch (event)
        {
            case 0:
                scene = new Sprint100mScreen();
                break;
            case 1:
                scene = new SwimRace();
                break;
            case 2:
                scene = new ThrowGame();
                break;
            // Any value other than 0, 1 or 2 starts table tennis.
            default:
                scene = new RallyScreen();
                break;
        }
        EventDispatcher.initialize(); // the touch zones of an earlier event are not kept
        GameCanvas.setScene(scene);
    }
}
