package unnamed;

public final class SoundManager
{
    private static int loadedCount;
    private static SoundPlayer[] players;
    private static int playingIndex;
    private static boolean playingLoop;
    private static int pausedIndex;
    private static boolean pausedLoop;
    private static int resumeTimer;
    public static boolean soundOn;
    public static LayoutNode rootLayer;
    public static LayoutNode secondaryLayer;
    public static LayoutNode primaryLayer;
    public static HitZone primaryArea;
    public static HitZone secondaryArea;
    private static long[] cooldownUntil;
    private static long pauseStart;
    public static String midletVersion;
    public static int keyOffset;
    public static int secondaryOffset;
    
    public static boolean loadNextPlayer()
    {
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
            SoundManager.pausedIndex = SoundManager.playingIndex;
            SoundManager.pausedLoop = SoundManager.playingLoop;
            stopPlayback();
            return;
        }
        if (SoundManager.soundOn && SoundManager.pausedIndex != -1)
        {
            SoundManager.resumeTimer = 1;
        }
    }
    
    public static void setVolume(final int level)
    {
        for (int i = 0; i < 13; ++i)
        {
            SoundManager.players[i].setVolume(level * 10);
        }
        SoundManager.soundOn = (level != 0);
    }
    
    public static int getVolume()
    {
        return SoundManager.players[0].getVolume() / 10;
    }
    
    public static void initLayers()
    {
        SoundManager.rootLayer = LayoutNode.createRect(0, 0, Platform.getWidth(), Platform.getHeight());
        LayoutNode expandable;
        LayoutNode.createExpanded(expandable = LayoutNode.createExpandable(SoundManager.rootLayer, true));
        LayoutNode wrapped;
        SoundManager.primaryLayer = LayoutNode.createWrapped(wrapped = LayoutNode.createExpanding(expandable, false),
                -2146697156);
        SoundManager.primaryLayer.getContent().setFrame(0);
        LayoutNode.createExpanded(wrapped);
        SoundManager.secondaryLayer = LayoutNode.createWrapped(wrapped, -2146697156);
        SoundManager.secondaryLayer.getContent().setFrame(0);
        SoundManager.rootLayer.validate();
        SoundManager.primaryArea = HitZone.create(SoundManager.primaryLayer.getAbsX(),
                SoundManager.primaryLayer.getAbsY(), SoundManager.primaryLayer.width,
                SoundManager.primaryLayer.height, 1);
        SoundManager.primaryArea.setAction(2, -1);
        SoundManager.secondaryArea = HitZone.create(SoundManager.secondaryLayer.getAbsX(),
                SoundManager.secondaryLayer.getAbsY(), SoundManager.secondaryLayer.width,
                SoundManager.secondaryLayer.height, 2);
        SoundManager.secondaryArea.setAction(3, -1);
        EventDispatcher.initialize();
    }
    
    public static void setKeyState(final int primaryIndex, final int secondaryIndex)
    {
        if (primaryIndex < 0)
        {
            SoundManager.primaryLayer.setVisible(false);
        }
        else
        {
            SoundManager.primaryLayer.setVisible(true);
            SoundManager.primaryLayer.getContent().setFrame(primaryIndex);
        }
        if (secondaryIndex < 0)
        {
            SoundManager.secondaryLayer.setVisible(false);
            return;
        }
        int secondaryOffset;
        if ((secondaryOffset = secondaryIndex) == 2)
        {
            secondaryOffset += SoundManager.secondaryOffset;
        }
        SoundManager.secondaryLayer.setVisible(true);
        SoundManager.secondaryLayer.getContent().setFrame(secondaryOffset);
    }
    
    public static void setCooldown(final int slot, final long duration)
    {
        SoundManager.cooldownUntil[slot] = Platform.currentTime() + duration;
    }
    
    public static boolean canPlay(final int slot)
    {
        return (SoundManager.pauseStart == 0L || slot >= 6) && SoundManager.cooldownUntil[slot] <= Platform.currentTime();
    }
    
    public static void markPause()
    {
        if (SoundManager.pauseStart == 0L)
        {
            SoundManager.pauseStart = Platform.currentTime();
        }
    }
    
    public static void resumeCooldowns()
    {
        final long elapsed = Platform.currentTime() - SoundManager.pauseStart;
        for (int i = 0; i < 8; ++i)
        {
            if (i < 6)
            {
                final long[] cooldownUntil = SoundManager.cooldownUntil;
                final int index = i;
                cooldownUntil[index] += elapsed;
            }
        }
        SoundManager.pauseStart = 0L;
    }
    
    public static int adjustKey(int key)
    {
        int result = 0;
        if (SoundManager.keyOffset == -2013265920)
        {
            result = key;
        }
        else
        {
            result = key - -2013265920 + SoundManager.keyOffset;
        }
        return result;
    }
    
    public static void tickResume()
    {
        if (SoundManager.resumeTimer > 0 && SoundManager.resumeTimer++ > 50)
        {
            SoundManager.resumeTimer = 0;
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
    
    public static void playSound(final int index, final boolean playingLoop)
    {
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
                    if (playingLoop)
                    {
                        SoundManager.players[index].play(-1);
                    }
                    else
                    {
                        SoundManager.players[index].play(1);
                    }
                    SoundManager.playingIndex = index;
                    SoundManager.playingLoop = playingLoop;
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
        SoundManager.cooldownUntil = new long[8];
        SoundManager.pauseStart = 0L;
        SoundManager.midletVersion = Platform.getAppProperty("MIDlet-Version", "1.1.1");
        SoundManager.keyOffset = 0;
        SoundManager.secondaryOffset = 0;
    }
}
