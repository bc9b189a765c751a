/*
 * Base for drawable sprites: it holds position, size and flag bits, and paint hands Platform's
 * clip array to the subclass's paintClipped. setSize also sets VISIBLE. transformFlags converts
 * packed rotation and flip bits into the transform value passed to drawRegion.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public abstract class Sprite
{
    public static final int VISIBLE = 1;
    public static final int CLIP_TO_FRAME = 2;

    public static final int TRANS_NONE = 0;

    /**
     * Bit VISIBLE allows drawing; bit CLIP_TO_FRAME makes subclasses narrow the clip to one frame.
     */
    public int flags;

    public int posX;
    public int posY;

    public int width;
    public int height;

    public final void setSize(int w, int h)
    {
        width = w;
        height = h;
        flags |= VISIBLE;
    }

    public int getWidth()
    {
        return width;
    }

    public int getHeight()
    {
        return height;
    }

    public final void setVisible(boolean visible)
    {
        flags = visible ? flags | VISIBLE : flags & ~VISIBLE;
    }

    public void setPosition(int x, int y)
    {
        posX = x;
        posY = y;
    }

    public final void paint(Graphics g)
    {
        paintClipped(g, Platform.getClipArray());           
    }

    public abstract void paintClipped(Graphics g, int[] clip);

    public static int readInt(int address)
    {
        return Platform.readInt(address);
    }

    public static void writeShort(int address, short value)
    {
        Platform.writeShort(address, value);
    }

    // Converts packed rotation (bits 0-1) and flip (bits 2-3) flags into a drawRegion transform
    public static int transformFlags(int flags)
    {
        // Rotation r selects three bits of 44 (binary 101100), so r = 1 gives 6, 2 gives 3 and 3
        // gives 5. Flag bit 8 then toggles bit 1 and flag bit 4 toggles bit 2. Example: flags 9
        // gives 6 ^ 1 = 7.
        int result = TRANS_NONE;
        if((flags & 3) != 0)
        {
            result = 44 >> (flags & 3) & 7;
        }
        if((flags & 8) != 0)
        {
            result = (result ^ 1) & 7;
        }
        if((flags & 4) != 0)
        {
            result = (result ^ 2) & 7;
        }
        return result;
    }
}
