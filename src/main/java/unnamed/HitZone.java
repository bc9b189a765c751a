/*
 * Maps a tap inside a rectangle or circle onto game input. fire() turns the action code into a
 * GameCanvas key press or a direct GameMenu change, and releaseAction() sends the matching key
 * release. create builds every zone as a rectangle with action -1, which does nothing until
 * setAction replaces it. The id carries extra data read by modulo: the last digit picks a menu
 * item, and the last two digits pick a grid cell or a character.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class HitZone
{
    public boolean triggered;
    public static final int RECT = 0;
    public static final int CIRCLE = 1;
    public byte shape;
    /**
     * Chooses the case in fire and releaseAction; -1 and unlisted values do nothing.
     */
    public byte action;
    public int x;
    public int y;
    public int width;
    public int height;
    public int id;

    public static HitZone create(int x, int y, int w, int h, int id)
    {
        HitZone hitzone = new HitZone(RECT);
        hitzone.x = x;
        hitzone.y = y;
        hitzone.width = w;
        hitzone.height = h;
        hitzone.triggered = false;
        hitzone.action = -1;
        hitzone.id = id;
        return hitzone;
    }

    private HitZone(int shape)
    {
        this.shape = (byte)shape;
    }

    /**
     * Only rectangles change here; forceBounds changes the bounds of either shape.
     */
    public final void setBounds(int left, int top, int w, int h)
    {
        if (shape == RECT)
        {
            x = left;
            y = top;
            width = w;
            height = h;
        }
    }

    /**
     * The second argument is unused, and the byte cast wraps values above 127 to negative.
     */
    public final void setAction(int value, int ignored)
    {
        action = (byte)value;
    }

    public final void forceBounds(int left, int top, int w, int h)
    {
        x = left;
        y = top;
        width = w;
        height = h;
    }

    /**
     * For a circle, x and y are the centre and height holds the squared radius, while paint uses
     * width as the diameter. Example: with height 100, a point 9 away is inside (81 < 100) and one
     * 10 away is not. Rectangles include their left and top edges but not their right and bottom
     * edges.
     */
    public final boolean contains(int px, int py)
    {
        if (shape == CIRCLE)
        {
            final int dx = px - x;
            final int dy = py - y;
            final int distSq = dx * dx + dy * dy;
            if (distSq < height)
                return true;
        }
        else
        {
            if (px >= x && px < x + width &&
                py >= y && py < y + height)
                return true;
        }
        return false;
    }

    public final void paint(Graphics g)
    {
        final int clipX=g.getClipX(), clipY=g.getClipY();
        final int clipW=g.getClipWidth(), clipH=g.getClipHeight();

        // Draws over the full 240x320 area whatever the current clip, then restores the caller's
        // clip.
        g.setClip(0, 0, 240, 320);
        g.setColor(0x00ff00);
        if (shape == CIRCLE)
        {
            g.drawArc(x - width / 2, y - width / 2, width, width, 0, 360);
        }
        else
        {
            g.drawRect(x, y, width, height);
        }
        g.setClip(clipX,clipY,clipW,clipH);
    }

    // Maps a character index to a keypad key and how many times it is pressed
    private static void enterCharacter(int charIndex)
    {
           // Most keys take three indexes, one per press count; 18 and 25 add a fourth press on
           // keys 2048 and 8192. Example: index 4 sends key 128 twice. Indexes outside 0-26 do
           // nothing.
           switch (charIndex)
           {
               case 0: repeatKey(64, 1);break;
               case 1: repeatKey(64, 2);break;
               case 2: repeatKey(64, 3);break;
 
               case 3: repeatKey(128, 1);break;
               case 4: repeatKey(128, 2);break;
               case 5: repeatKey(128, 3);break;
 
               case 6: repeatKey(256, 1);break;
               case 7: repeatKey(256, 2);break;
               case 8: repeatKey(256, 3);break;
 
               case 9: repeatKey(512, 1);break;
               case 10: repeatKey(512, 2);break;
               case 11: repeatKey(512, 3);break;
 
               case 12: repeatKey(1024, 1);break;
               case 13: repeatKey(1024, 2);break;
               case 14: repeatKey(1024, 3);break;
 
               case 15: repeatKey(2048, 1);break;
               case 16: repeatKey(2048, 2);break;
               case 17: repeatKey(2048, 3);break;

               case 18: repeatKey(2048, 4);break;
 
               case 19: repeatKey(4096, 1);break;
               case 20: repeatKey(4096, 2);break;
               case 21: repeatKey(4096, 3);break;
 
               case 22: repeatKey(8192, 1);break;
               case 23: repeatKey(8192, 2);break;
               case 24: repeatKey(8192, 3);break;

               case 25: repeatKey(8192, 4);break;
 
               case 26: repeatKey(16384, 1);break;
           }
        
    }
 
    /**
     * Calls editName at least once even when presses is 0 or less, because the count is checked
     * after each call.
     */
    private static void repeatKey(int keyBit, int presses)
    {
        while (true)
        {
            GameMenu.getInstance().editName(keyBit);
            presses--;
            if (presses <= 0)
                break;
        }
    }

    /**
     * Actions 2-7 and 10 forward fixed negative key codes to GameCanvas.keyPressed; 0, 1, 11 and
     * unknown codes do nothing.
     */
    public final void fire()
    {
        switch (action)
        {
            case 0:
                break;
            case 1:
                break;
            case 2:
                GameCanvas.getInstance().keyPressed(-6);
                break;
            case 3:
                GameCanvas.getInstance().keyPressed(-7);
                break;
            case 4:
                GameCanvas.getInstance().keyPressed(-1);
                break;
            case 5:
                GameCanvas.getInstance().keyPressed(-2);
                break;
            case 6:
                GameCanvas.getInstance().keyPressed(-3);
                break;
            case 7:
                GameCanvas.getInstance().keyPressed(-4);
                break;
            case 8:
                // select a menu item
                if (!GameMenu.getInstance().isDisabled(id % 10))
                {
                    // Example: id 23 selects item 3 unless GameMenu reports that item disabled.
                    GameMenu.getInstance().selectedIndex= (id % 10);
                    GameMenu.getInstance().forceRedraw=true;
                }
                break;
            case 9:
                // move the cursor in a four-column grid
                final int row = ((id % 100) / 4);
                final int col = ((id % 100) % 4);
                GameMenu.getInstance().col=col;
                GameMenu.getInstance().row=row;
                break;
            case 10:
                GameCanvas.getInstance().keyPressed(-5);
                break;
            case 11:
                break;
            case 13:
                enterCharacter(id % 100);
                break;
            default:
                break;
        }
    }

    /**
     * Mirrors fire with keyReleased. Action 8 releases -5, the code that action 10 presses, and
     * actions 9 and 13 send nothing.
     */
    public final void releaseAction()
    {
        switch (action)
        {
            case 0:
                break;
            case 1:
                break;
            case 2:
                GameCanvas.getInstance().keyReleased(-6);
                break;
            case 3:
                GameCanvas.getInstance().keyReleased(-7);
                break;
            case 4:
                GameCanvas.getInstance().keyReleased(-1);
                break;
            case 5:
                GameCanvas.getInstance().keyReleased(-2);
                break;
            case 6:
                GameCanvas.getInstance().keyReleased(-3);
                break;
            case 7:
                GameCanvas.getInstance().keyReleased(-4);
                break;
            case 8:
                GameCanvas.getInstance().keyReleased(-5);
                break;
            case 9:
                break;
            case 10:
                GameCanvas.getInstance().keyReleased(-5);
                break;
            case 11:
                break;
            case 13:
                break;
            default:
                break;
        }
    }
}
