/*
 * Plays one looping sound resource at a time through a single static Player shared by every
 * SoundPlayer instance. play closes any current player, then creates, realizes, prefetches and
 * starts a new one that repeats forever. The new player is muted at once when Config.soundMode is
 * 1. stop halts playback without releasing it; setMuted and setVolume act on the current player
 * and do nothing when none exists.
 */
package dalbelio.SilentStorm;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public final class SoundPlayer
{

    private static Player player;    

	private String logPrefix = "JB_GameEffects: ";
	/**
	 * Muting also sets the level to 0 and stops playback. Unmuting requests level 255, which
	 * VolumeControl clamps to its maximum of 100, but does not restart the sound.
	 */
	public final void setMuted(boolean muted)
	{
		if (SoundPlayer.player == null)
		{
			return;
		}
		final VolumeControl volumeControl;
		if ((volumeControl = (VolumeControl)SoundPlayer.player.getControl("VolumeControl")) != null)
		{
			volumeControl.setMute(muted);
		}		
		if (muted)
		{
			setVolume(0);
			stop();
		}
		else
		{
			setVolume(255);
		}
	}
	public final void setVolume(final int level)
	{
		if (SoundPlayer.player == null)
		{
			return;
		}
		final VolumeControl volumeControl;
		if ((volumeControl = (VolumeControl)SoundPlayer.player.getControl("VolumeControl")) != null)
		{
			volumeControl.setLevel(level);
		}
	}

    /**
     * Only IOException and MediaException are caught and logged; other exceptions reach the
     * caller.
     */
    public final synchronized void play(final String locator, final String type)
    {
    	try
    	{
	        if (player != null)
	        {
				// The old player is closed, which stops it and frees its resources.
				SoundPlayer.player.close();
				SoundPlayer.player = null;;
	        }
	        final InputStream inputStream = getClass().getResourceAsStream(locator);
	        SoundPlayer.player = Manager.createPlayer(inputStream, type);
	        if (SoundPlayer.player != null)
	        {
	            SoundPlayer.player.realize();
	            SoundPlayer.player.prefetch();
	            SoundPlayer.player.setLoopCount(-1);
	            SoundPlayer.player.start();
				if (Config.soundMode == 1)
				{
					setMuted(true);
				}
	        }
    	}
    	catch (IOException ioException)
    	{
			System.out.println(logPrefix + ioException.getMessage());
    	}
    	catch (MediaException mediaException)
    	{
			System.out.println(logPrefix + mediaException.getMessage());
    	}
    }
    public final synchronized void stop()
    {
        if (SoundPlayer.player != null)
        {
	        try
	        {
	            SoundPlayer.player.stop();
	        }
	        catch (MediaException mediaException)
	        {
				System.out.println(logPrefix +mediaException.getMessage());
	        }
		}
	}
}
