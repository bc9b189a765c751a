/*
 * Wraps one MMAPI Player for a sound resource whose path comes from Platform.getSoundPath. Only
 * the flag value 268435460 creates a player, as audio/midi. play, stop, isStopped and the volume
 * methods act only when bit 0x10000000 is set in the flags. Media and I/O exceptions are caught
 * and ignored throughout.
 */
package unnamed;

import java.io.IOException;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public final class SoundPlayer
{
    private Player player;
    private VolumeControl volumeControl;
    private int typeFlags;
    /**
     * Cached level, -1 until setVolume first runs with the play bit set.
     */
    private int volume;
    private boolean enabled;
    
    public SoundPlayer(final int soundId, final int flags)
    {
        this.player = null;
        this.volumeControl = null;
        this.typeFlags = -1;
        this.volume = -1;
        this.enabled = true;
        this.setup(soundId, flags);
    }
    
    private void setup(final int soundId, final int flags) {
        this.typeFlags = flags;
        final String path = Platform.getSoundPath(soundId);
        if (this.typeFlags == 268435460) {
            this.loadMidi(path);
            return;
        }
    }
    
    private void loadMidi(final String s) {
        if (this.typeFlags == 268435460) {
            this.createPlayer(s, "audio/midi");
            return;
        }
    }
    
    private void createPlayer(final String path, final String mimeType) {
        try {
            this.player = Manager.createPlayer(this.getClass().getResourceAsStream(path), mimeType);
            this.player.realize();
            // Spins until the player reports REALIZED, then looks up its VolumeControl, which
            // needs a realized player.
            while (this.player.getState() != Player.REALIZED) {}
            this.loadVolumeControl();

        }
        catch (IOException ex) {

        }
        catch (MediaException ex2) {
        	
        }
    }
    
    private void loadVolumeControl() {
        this.volumeControl = (VolumeControl)this.player.getControl("VolumeControl");
    }
    
    public final void play(final int loopCount) {
        if (!this.enabled) {
            return;
        }
        // The player is stopped first because setLoopCount cannot be called on a started player.
        this.stop();
        try {
            if ((this.typeFlags & 0x10000000) != 0x0) {
                this.player.prefetch();
                // prefetch brings the player to PREFETCHED, and the loop spins until that state is
                // reported.
                while (this.player.getState() != Player.PREFETCHED) {}
                Thread.sleep(0L);
                this.player.setLoopCount(loopCount);
                this.player.start();
            }

        }
        catch (MediaException ex) {

        }
        catch (Exception ex2) {

        }
    }
    
    public final void stop()
    {
        try
        {
            if ((this.typeFlags & 0x10000000) != 0x0 && this.player.getState() == Player.STARTED)
            {
                this.player.stop();
            }
        }
        catch (MediaException ex) {
        	
        }
        catch (Exception ex2) {
		}
    }
    
    public final boolean isStopped()
    {
        boolean result = false;
        // Without the 0x10000000 bit this returns false, so SoundManager counts such a player as
        // active.
        if ((this.typeFlags & 0x10000000) != 0x0 && (this.player == null || this.player.getState() != Player.STARTED))
        {
            result = true;
        }
        return result;
    }
    
    public final int getVolume()
    {
        int result = -1;
        try
        {
            if ((this.typeFlags & 0x10000000) != 0x0)
            {
                // Returns the cached value rather than asking the VolumeControl.
                result = this.volume;
            }
        }
        catch (Exception ex) {
		}
        return result;
    }
    
    public final void setVolume(final int level)
    {
        try
        {
            if ((this.typeFlags & 0x10000000) != 0x0)
            {
                // Levels are clamped to 0–100 before setLevel: 150 stores 100 and -5 stores 0. The
                // cache is set before setLevel, so it changes even if setLevel throws.
                this.volume = level;
                if (this.volume < 0)
                {
                    this.volume = 0;
                }
                else
                {
                    if (this.volume <= 100)
                    {
                        this.volumeControl.setLevel(this.volume);
                        return;
                    }
                    this.volume = 100;
                }
                this.volumeControl.setLevel(this.volume);
            }

        }
        catch (Exception ex) {
		}
    }
}
