/*
 * Draws one animated sprite whose size, frame count and per-frame data are read through Platform
 * from a header at dataPtr. Each frame is a cell cut from a single sprite-sheet image. A frame set
 * drives advance(), which paintClipped runs on every paint unless all sprites are paused or this
 * one is held. The frame set holds either an int[] of delay/frame pairs wrapped by createFrameSet,
 * or a packed address in a MixedArray int slot. offsetX and offsetY make setPosition and
 * getAbsoluteX/Y work on an anchor point, while posX and posY stay the top-left corner used for
 * drawing.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class AnimatedSprite extends Sprite
{
    public int offsetX;
    public int offsetY;
    /**
     * Shared by all instances: paintClipped saves the clip here and restores it from here, so it
     * holds one sprite's saved clip at a time.
     */
    public static int scratch[] = new int[6];
    /**
     * When true, no sprite advances its animation in paintClipped, though sprites still draw.
     */
    private static boolean paused;

    /**
     * Header address; loadFrom, applyFrame and setImages read fields at fixed offsets from it (7
     * frame count, 9 width, 11 height, 13 frame list).
     */
    private int dataPtr;

    private int transform;
    private int animType;
    private int resourceId;
    private int srcX;
    private int srcY;
    private MixedArray frameSet;
    private int srcWidth;
    private int srcHeight;

    private int frameIndex;
    /**
     * Bit 1 loops at the end of the sequence, bit 2 holds the animation, bit 4 marks a finished
     * non-looping sequence.
     */
    private int stateFlags;
    /**
     * Runs from the start of the sequence and is reduced only when a loop wraps.
     */
    private int frameTimer;

    public Image[] images;
    public int frameCount;
    public Image currentImage;
    public int frame;

    public AnimatedSprite(int spriteId)
    {
        loadFrom(spriteId);
    }

    public AnimatedSprite()
    {
    }

    /**
     * Resolves the sprite id to its header through two Platform offset lookups. Only animation
     * type 1 keeps its resource id and clips drawing to the frame. Any other type sets resourceId
     * to -1, and applyFrame then selects no image for it.
     */
    private void loadFrom(int spriteId)
    {
        int offset = 0;

        resourceId = Platform.lookupResource(spriteId);
        final Image[] loaded = Platform.loadImages(resourceId);
        offset = Platform.getOffset(spriteId);
        offset = Platform.readInt(offset + 4);
        dataPtr = Platform.getOffset(offset);
        animType = Platform.getFrameType(dataPtr);
        final int w = Sprite.readInt(dataPtr + 9);
        final int h = Sprite.readInt(dataPtr + 11);
        switch (animType)
        {
            case 1:
                flags |= CLIP_TO_FRAME;
                break;

            default:
                resourceId = -1;
                break;
        }
        // setSize also sets VISIBLE, so a loaded sprite starts visible.
        super.setSize(w, h);
        setImages(loaded);
        applyFrame(0);
    }

    /**
     * Moves the anchor while keeping the anchored point fixed on screen. Example: with offsetX 0
     * and posX 100, setOffset(10, 0) gives dx -10, so posX becomes 90 and getAbsoluteX still
     * returns 100.
     */
    public final void setOffset(int x, int y)
    {
        final int dx = offsetX - x;
        final int dy = offsetY - y;
        offsetX = x;
        offsetY = y;
        posX += dx;
        posY += dy;
    }

    /**
     * Example: with offsetX 10, setPosition(50, y) stores posX 40.
     */
    public final void setPosition(int x, int y)
    {
        super.setPosition(x - offsetX, y - offsetY);
    }

    public final int getAbsoluteX()
    {
        return posX + offsetX;
    }

    public final int getAbsoluteY()
    {
        return posY + offsetY;
    }

    public final int getWidth()
    {
        return super.getWidth();
    }

    public final int getHeight()
    {
        return super.getHeight();
    }

    /**
     * advance calls this every tick, so repeating the current frame skips the header reads.
     */
    public final void setFrame(int newFrame)
    {
        if (newFrame != frame)
            applyFrame(newFrame);
    }

    /**
     * Frame -1 skips the header, and paintClipped then draws nothing. Header bit 4 means a
     * 3-byte-per-entry list exists, giving each frame's transform. Bit 8 means that list also
     * names the sheet cell; without it the frame number is the cell.
     */
    private void applyFrame(int newFrame)
    {
        frame = newFrame;
        if (frame != -1)
        {
            short headerFlags = Platform.readShort(dataPtr);
            final boolean hasList = (headerFlags & 4) != 0;
            final boolean multiFrame = (headerFlags & 8) != 0;
            int listAddr = hasList
                    ? dataPtr + 13 + frame * 3
                    : 0;
            transform = hasList
                    ? transformFlags(Platform.readShort(listAddr))
                    : TRANS_NONE;
            switch (animType)
            {
                case 1:
                    currentImage = images[0];
                    int cell = multiFrame
                            ? Platform.readInt(listAddr + 1)
                            : frame;

                    // Cells are row-major. Example: a 96-pixel-wide sheet with 32-pixel frames has
                    // 3 per row, so cell 7 is column 1, row 2, giving srcX 32 and srcY 64.
                    int cellsPerRow = currentImage.getWidth() / width; // frames per row
                    int cellColumn = cell % cellsPerRow;
                    final int cellRow = cell / cellsPerRow;

                    srcX = cellColumn * width;
                    srcY = cellRow * height;
                    srcWidth = width;
                    srcHeight = height;
                    break;

                default:
                    break;
            }
        }
    }

    /**
     * The sequence alternates delay and frame number, delay first, and is stored as the object in
     * slot 0, where advance's array branch reads it.
     */
    public static MixedArray createFrameSet(int sequence[])
    {
        final MixedArray ma = new MixedArray(0, 1);
        ma.setObject(0, sequence);
        return ma;
    }

    /**
     * -4 clears the loop and hold bits before they are set again from option bits 2 and 4. reset
     * then restarts at the first pair and clears the finished bit (-5 clears bit 4).
     */
    public final void setFrameSet(MixedArray frm, int flags)
    {
        stateFlags &= -4;
        if ((flags & 2) != 0)
            stateFlags |= 1;
        if ((flags & 4) != 0)
            stateFlags |= 2;
        frameSet = frm;
        reset();
    }

    private void reset()
    {
        frameTimer = 0;
        frameIndex = 0;
        stateFlags &= -5;
    }

    /**
     * Each delay is compared with the timer counted from the start of the sequence, so it acts as
     * an end time rather than a duration. At most one pair is stepped per call. Example: for {5,
     * 0, 5, 1}, index 0 leaves 4 entries, so it is not last; index 2 leaves 2, so it is last.
     */
    private void advance()
    {
        final boolean packedBuffer = frameSet.getIntCount() == 1;
        int frameList[] = null;
        int frameNum = 0;
        int delay = 0;
        int frameNumAddr = 0;
        boolean lastFrame = false;
        if (packedBuffer)
        {
            final int addr = frameSet.getInt(0) + (frameIndex << 1);
            delay = Platform.readInt(addr);
            frameNumAddr = addr + 2;
            frameNum = Platform.readInt(frameNumAddr);
            // In packed data the pair after the current one starting with 65535 marks the current
            // pair as the last.
            lastFrame = Platform.readInt(addr + 4) == 65535;
        }
        else
        {
            frameList = (int[])frameSet.getObject(0);
            frameNum = frameList[frameIndex + 1];
            delay = frameList[frameIndex];
            lastFrame = (frameList.length - frameIndex) == 2;
        }
        if (frameTimer >= delay)
        {
            if (lastFrame)    // Reached last frame in sequence
            {
                if ((stateFlags & 1) == 0) // !LOOP
                {
                    stateFlags |= 4;
                    // Returns before setFrame and before adding time, so a finished sequence stays
                    // on its last frame with a frozen timer.
                    return;
                }
                // Keeps the overshoot: with a last delay of 5 and a timer of 7, the loop restarts
                // at timer 2.
                frameTimer %= delay;    // wrap the timer
                frameIndex = 0;
            }
            else            // Proceed to next frame
            {
                frameIndex += 2;
            }
            if(packedBuffer)
            {
                final int bufAddr = frameSet.getInt(0) + (frameIndex << 1);
                frameNumAddr = bufAddr + 2;
                frameNum = Platform.readInt(frameNumAddr);
            }
            else
            {
                frameNum = frameList[frameIndex + 1];
            }
        }
        setFrame(frameNum);        // set frame data
        // Time is added after the check, so each newly shown pair stays for at least one tick.
        frameTimer += Platform.getFrameDelta();    // adjust delta
    }

    private void setImages(Image bufArr[])
    {
        images = bufArr;
        switch (animType)
        {
            case 1:
                // Other animation types leave frameCount unchanged.
                frameCount = Platform.readInt(dataPtr + 7);
                break;

            default:
                break;
        }
    }

    /**
     * Clip is {x, y, width, height}. Animation advances before the off-screen test, so sprites
     * outside the clip keep animating, but sprites with VISIBLE cleared do not.
     */
    public final void paintClipped(Graphics g, int[] clip)
    {
        if ((flags & VISIBLE) == 0)
            return;
        if (frameSet != null && (stateFlags & 2) == 0 && !paused)
            advance();
        final int clipX = clip[0];
        final int clipY = clip[1];
        final int clipWidth = clip[2];
        final int clipHeight = clip[3];
        // A box ending exactly at clipX or clipY still counts as touching the clip and is drawn.
        if (posX + width < clipX || posY + height < clipY
                || posX >= clipX + clipWidth || posY >= clipY + clipHeight)
            return;
        if ((flags & CLIP_TO_FRAME) != 0)
            Platform.saveClip(scratch, clip);
        if (images != null)
        {
            if (frame != -1)
            {
                if ((flags & CLIP_TO_FRAME) != 0)
                    Platform.intersectClip(g, clip, posX, posY, srcWidth, srcHeight);
                if (transform != TRANS_NONE)
                {
                    g.drawRegion(currentImage, srcX, srcY, srcWidth, srcHeight, transform, posX, posY, Graphics.LEFT | Graphics.TOP);
                }
                else
                {
                    // Without a transform the whole sheet is drawn shifted so the chosen cell
                    // lands at posX, posY. For type 1 the frame clip set above hides the other
                    // cells.
                    g.drawImage(currentImage, posX - srcX, posY - srcY, Graphics.LEFT | Graphics.TOP);
                }
            }
        }
        if (BaseMidlet.debugEnabled)
        {
            if ((flags & CLIP_TO_FRAME) != 0)
                Platform.fillClipped(g, clip, posX, posY, width, height);
            // Debug outlines: green for the sprite box, grey for the source cell size, with the
            // caller's colour restored afterwards.
            final int oldColor = g.getColor();
            g.setColor(0xff00);            // GREEN
            g.drawRect(posX, posY, width - 1, height - 1);
            g.setColor(0x555555);            // GREY
            g.drawRect(posX, posY, srcWidth - 1, srcHeight - 1);
            g.setColor(oldColor);
        }
        if ((flags & CLIP_TO_FRAME) != 0)
            Platform.restoreClip(g, clip, scratch);
    }
}
