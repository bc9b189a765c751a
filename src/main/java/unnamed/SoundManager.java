/*
 * Keeps thirteen SoundPlayers, loaded one per loadNextPlayer call, and tracks at most one current
 * sound through playSound and stopPlayback. Pausing remembers that sound, and resuming replays it
 * after a delay counted by tickResume. The same class builds the soft-key layout and its hit
 * zones. It also holds eight timer slots that pauseTimers can freeze, and maps text ids through
 * textBase.
 */
package unnamed;

public final class SoundManager
{
    private static int loadedCount;
    private static SoundPlayer[] players;
    /**
     * -1 when nothing is tracked as playing.
     */
    private static int playingIndex;
    private static boolean playingLoop;
    private static int pausedIndex;
    private static boolean pausedLoop;
    /**
     * 0 means no resume is pending; otherwise it counts tickResume calls.
     */
    private static int resumeFrames;
    public static boolean soundOn;
    public static LayoutNode softKeyLayer;
    public static LayoutNode rightSoftKeyLayer;
    public static LayoutNode leftSoftKeyLayer;
    public static HitZone leftSoftKey;
    public static HitZone rightSoftKey;
    private static long[] timerEnds;
    private static long pauseStart;
    public static String midletVersion;
    public static int textBase;
    public static int languageIndex;
    
    public static boolean loadNextPlayer()
    {
        // Returns false while loading and true once all 13 exist, so callers repeat it until true.
        // setVolume, getVolume and anyPlayerActive use the entries without null checks.
        if (SoundManager.loadedCount < 13)
        {
            SoundManager.players[SoundManager.loadedCount] = new SoundPlayer(SoundManager.loadedCount,
                    268435460);
            ++SoundManager.loadedCount;
            return false;
        }
        return true;
    }
    
    public static void stopPlayback()
    {
        if (SoundManager.playingIndex != -1 && SoundManager.players[SoundManager.playingIndex] != null)
        {
            SoundManager.players[SoundManager.playingIndex].stop();
            SoundManager.playingIndex = -1;
            SoundManager.playingLoop = false;
        }
    }
    
    public static void setPaused(final boolean paused)
    {
        if (paused)
        {
            // Pausing while nothing plays stores -1, so a later resume plays nothing.
            SoundManager.pausedIndex = SoundManager.playingIndex;
            SoundManager.pausedLoop = SoundManager.playingLoop;
            stopPlayback();
            return;
        }
        if (SoundManager.soundOn && SoundManager.pausedIndex != -1)
        {
            // Starts the countdown that tickResume advances.
            SoundManager.resumeFrames = 1;
        }
    }
    
    public static void setVolume(final int level)
    {
        for (int i = 0; i < 13; ++i)
        {
            // Levels are scaled by 10 to the players' 0–100 range: 7 becomes 70, and getVolume
            // turns 70 back into 7. Level 0 also turns sound off.
            SoundManager.players[i].setVolume(level * 10);
        }
        SoundManager.soundOn = (level != 0);
    }
    
    public static int getVolume()
    {
        return SoundManager.players[0].getVolume() / 10;
    }
    
    public static void createSoftKeys()
    {
        SoundManager.softKeyLayer = LayoutNode.createRect(0, 0, Platform.getWidth(), Platform.getHeight());
        LayoutNode expandable;
        // The spacer is added to the column before the row. The row then holds the left sprite, a
        // spacer and the right sprite.
        LayoutNode.createSpacer(expandable = LayoutNode.createColumn(SoundManager.softKeyLayer, true));
        LayoutNode wrapped;
        SoundManager.leftSoftKeyLayer = LayoutNode.createSprite(wrapped = LayoutNode.createRow(expandable, false),
                -2146697156);
        SoundManager.leftSoftKeyLayer.getContent().setFrame(0);
        LayoutNode.createSpacer(wrapped);
        SoundManager.rightSoftKeyLayer = LayoutNode.createSprite(wrapped, -2146697156);
        SoundManager.rightSoftKeyLayer.getContent().setFrame(0);
        // The hit zones are created after validate, from each sprite's absolute position and size.
        SoundManager.softKeyLayer.validate();
        SoundManager.leftSoftKey = HitZone.create(SoundManager.leftSoftKeyLayer.getAbsX(),
                SoundManager.leftSoftKeyLayer.getAbsY(), SoundManager.leftSoftKeyLayer.width,
                SoundManager.leftSoftKeyLayer.height, 1);
        SoundManager.leftSoftKey.setAction(2, -1);
        SoundManager.rightSoftKey = HitZone.create(SoundManager.rightSoftKeyLayer.getAbsX(),
                SoundManager.rightSoftKeyLayer.getAbsY(), SoundManager.rightSoftKeyLayer.width,
                SoundManager.rightSoftKeyLayer.height, 2);
        SoundManager.rightSoftKey.setAction(3, -1);
        // EventDispatcher's table and active list are created here, so registering or focusing
        // zones must wait for this call.
        EventDispatcher.initialize();
    }
    
    public static void setSoftKeys(final int leftFrame, final int rightFrame)
    {
        if (leftFrame < 0)
        {
            SoundManager.leftSoftKeyLayer.setVisible(false);
        }
        else
        {
            SoundManager.leftSoftKeyLayer.setVisible(true);
            SoundManager.leftSoftKeyLayer.getContent().setFrame(leftFrame);
        }
        if (rightFrame < 0)
        {
            SoundManager.rightSoftKeyLayer.setVisible(false);
            return;
        }
        int frame = rightFrame;
        // Right frame 2 is offset by languageIndex; for example, index 1 shows frame 3.
        if (frame == 2)
        {
            frame += SoundManager.languageIndex;
        }
        SoundManager.rightSoftKeyLayer.setVisible(true);
        SoundManager.rightSoftKeyLayer.getContent().setFrame(frame);
    }
    
    public static void startTimer(final int slot, final long duration)
    {
        SoundManager.timerEnds[slot] = Platform.currentTime() + duration;
    }
    
    public static boolean isTimerDone(final int slot)
    {
        // While paused, slots 0–5 never report done; slots 6 and 7 keep counting.
        return (SoundManager.pauseStart == 0L || slot >= 6) && SoundManager.timerEnds[slot] <= Platform.currentTime();
    }
    
    public static void pauseTimers()
    {
        // Only the first call records the start, so nested pauses are measured from the earliest.
        if (SoundManager.pauseStart == 0L)
        {
            SoundManager.pauseStart = Platform.currentTime();
        }
    }
    
    public static void resumeTimers()
    {
        // Slots 0–5 are pushed back by the pause length. An end of 5000, paused at 4000 and
        // resumed at 7000, becomes 8000, leaving the 1000 ms that remained.
        final long elapsed = Platform.currentTime() - SoundManager.pauseStart;
        for (int i = 0; i < 8; ++i)
        {
            if (i < 6)
            {
                SoundManager.timerEnds[i] += elapsed;
            }
        }
        SoundManager.pauseStart = 0L;
    }
    
    public static int resolveText(int textId)
    {
        int result = 0;
        // -2013265920 is 0x88000000 as an int. With textBase 0, id 0x88000005 gives 5; with
        // textBase 100 it gives 105.
        if (SoundManager.textBase == -2013265920)
        {
            result = textId;
        }
        else
        {
            result = textId - 0x88000000 + SoundManager.textBase;
        }
        return result;
    }
    
    public static void tickResume()
    {
        // The count starts at 1 and the post-increment compares before adding, so the paused sound
        // replays on the 51st call.
        if (SoundManager.resumeFrames > 0 && SoundManager.resumeFrames++ > 50)
        {
            SoundManager.resumeFrames = 0;
            playSound(SoundManager.pausedIndex, SoundManager.pausedLoop);
        }
    }
    
    private static boolean anyPlayerActive()
    {
        for (int i = 0; i < 13; ++i)
        {
            if (!SoundManager.players[i].isStopped())
            {
                return true;
            }
        }
        return false;
    }
    
    public static void playSound(final int index, final boolean loop)
    {
        // This method never plays indices 8–12, though their players are loaded.
        switch (index)
        {
            case 8:
            case 9:
            case 10:
            case 11:
            case 12:
            {
                return;
            }
            default:
            {
                if (!SoundManager.soundOn)
                {
                    return;
                }
                // Asking for the tracked sound while any player is still active does not restart
                // it.
                if (index == SoundManager.playingIndex && anyPlayerActive())
                {
                    return;
                }
                if (index < 0)
                {
                    return;
                }
                stopPlayback();
                if (SoundManager.playingIndex < 0)
                {
                    if (loop)
                    {
                        // A loop count of -1 repeats until stopped; 1 plays once.
                        SoundManager.players[index].play(-1);
                    }
                    else
                    {
                        SoundManager.players[index].play(1);
                    }
                    SoundManager.playingIndex = index;
                    SoundManager.playingLoop = loop;
                    return;
                }
                return;
            }
        }
    }
    
    static {
    	SoundManager.loadedCount = 0;
    	SoundManager.players = new SoundPlayer[13];
    	SoundManager.playingIndex = -1;
        // Eight slots; only slots 0–5 follow pauseTimers and resumeTimers.
        SoundManager.timerEnds = new long[8];
        SoundManager.pauseStart = 0L;
        SoundManager.midletVersion = Platform.getAppProperty("MIDlet-Version", "1.1.1");
        SoundManager.textBase = 0;
        SoundManager.languageIndex = 0;
    }
}
