package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class AnimatedSprite extends Sprite
{
    public int offsetX;
    public int offsetY;
    public static int scratch[] = new int[6];
    private static boolean paused;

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
    private int stateFlags;
    private int frameTimer;

    public Image[] images;
    public int frameCount;
    public Image currentImage;
    public int frame;

    public AnimatedSprite(int resourceOffset)
    {
        loadFrom(resourceOffset);
    }

    public AnimatedSprite()
    {
    }

    private void loadFrom(int resourceOffset)
    {
        int offset = 0;

        resourceId = Platform.lookupResource(resourceOffset);
        final Image[] loaded = Platform.loadImages(resourceId);
        offset = Platform.getOffset(resourceOffset);
        offset = Platform.readInt(offset + 4);
        dataPtr = Platform.getOffset(offset);
        animType = Platform.getFrameType(dataPtr);
        final int w = Sprite.readInt(dataPtr + 9);
        final int h = Sprite.readInt(dataPtr + 11);
        switch (animType)
        {
            case 1:
                flags |= TRANSPARENT;
                break;

            default:
                resourceId = -1;
                break;
        }
        super.setSize(w, h);
        setImages(loaded);
        applyFrame(0);
    }

    public final void setOffset(int x, int y)
    {
        final int dx = offsetX - x;
        final int dy = offsetY - y;
        offsetX = x;
        offsetY = y;
        posX += dx;
        posY += dy;
    }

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

    public final void setFrame(int i)
    {
        if (i != frame)
            applyFrame(i);
    }

    private void applyFrame(int i)
    {
        frame = i;
        if (frame != -1)
        {
            short hasList_s = Platform.readShort(dataPtr + 0);
            final boolean hasList = (hasList_s & 4) != 0;
            final boolean multiFrame = (hasList_s & 8) != 0;
            int listAddr = hasList
                    ? dataPtr + 13 + frame * 3
                    : 0;
            transform = hasList
                    ? transformFlags(Platform.readShort(listAddr))
                    : TRANS_NONE;
            final int frameRef = 0;
            switch (animType)
            {
                case 1:
                    currentImage = images[0];
                    int fn = multiFrame
                            ? Platform.readInt(listAddr + 1)
                            : frame;

                    int fc = currentImage.getWidth() / width; // frames per row
                    int fcx = fn % fc;
                    final int fcy = fn / fc;

                    srcX = fcx * width;
                    srcY = fcy * height;
                    srcWidth = width;
                    srcHeight = height;
                    final int imgWidth = currentImage.getWidth();
                    final int imgHeight = currentImage.getHeight();
                    break;

                default:
                    break;
            }
        }
    }

    public static MixedArray createFrameSet(int blah[])
    {
        final MixedArray ma = new MixedArray(0, 1);
        ma.setObject(0, blah);
        return ma;
    }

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

    private void advance()
    {
        final boolean packedBuffer = frameSet.getIntCount() == 1;
        int frameList[] = null;
        int frameNum = 0;
        int delay = 0;
        int ffs = 0;
        boolean lastFrame = false;
        if (packedBuffer)
        {
            final int addr = frameSet.getInt(0) + (frameIndex << 1);
            delay = Platform.readInt(addr);
            ffs = addr + 2;
            frameNum = Platform.readInt(ffs);
            lastFrame = Platform.readInt(addr + 4) == 65535;
        }
        else
        {
            int virtualFrameIndex    = frameIndex;
            frameList = (int[])frameSet.getObject(0);
            frameNum = frameList[virtualFrameIndex + 1];
            delay = frameList[virtualFrameIndex];
            lastFrame = (frameList.length - virtualFrameIndex) == 2;
        }
        if (frameTimer >= delay)
        {
            if (lastFrame)    // Reached last frame in sequence
            {
                if ((stateFlags & 1) == 0) // !LOOP
                {
                    stateFlags |= 4;
                    return;
                }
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
                ffs = bufAddr + 2;
                frameNum = Platform.readInt(ffs);
            }
            else
            {
                frameNum = frameList[frameIndex + 1];
            }
        }
        setFrame(frameNum);        // set frame data
        frameTimer += Platform.getFrameDelta();    // adjust delta
    }

    private void setImages(Image bufArr[])
    {
        images = bufArr;
        switch (animType)
        {
            case 1:
                frameCount = Platform.readInt(dataPtr + 7);
                break;

            default:
                break;
        }
    }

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
        if (posX + width < clipX || posY + height < clipY
                || posX >= clipX + clipWidth || posY >= clipY + clipHeight)
            return;
        if ((flags & 2) != 0)
            Platform.saveClip(scratch, clip);
        if (images != null)
        {
            if (frame != -1)
            {
                if ((flags & 2) != 0)
                    Platform.intersectClip(g, clip, posX + 0, posY + 0, srcWidth, srcHeight);
                if (transform != TRANS_NONE)
                {
                    g.drawRegion(currentImage, srcX, srcY, srcWidth, srcHeight, transform, posX + 0, posY + 0, Graphics.LEFT | Graphics.TOP);
                }
                else
                {
                    g.drawImage(currentImage, posX - srcX + 0, posY - srcY + 0, Graphics.LEFT | Graphics.TOP);
                }
            }
        }
        if (BaseMidlet.debugEnabled)
        {
            if ((flags & 2) != 0)
                Platform.fillClipped(g, clip, posX, posY, width, height);
            final int oldColor = g.getColor();
            g.setColor(0xff00);            // GREEN
            g.drawRect(posX, posY, width - 1, height - 1);
            g.setColor(0x555555);            // GREY
            g.drawRect(posX + 0, posY + 0, srcWidth - 1, srcHeight - 1);
            g.setColor(oldColor);
        }
        if ((flags & 2) != 0)
            Platform.restoreClip(g, clip, scratch);
    }
}
