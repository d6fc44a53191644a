/**
 * A SoundClip on an MMAPI Player. Encoding 0 is MIDI and 1 is WAV. Without data, for another
 * encoding, or when the platform makes no player (no audio device), the clip stays silent.
 */
import java.io.ByteArrayInputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

/**
 * Wraps one MMAPI Player, built from bytes held in memory, behind SoundClip. The constructor
 * realizes and prefetches it, so play only rewinds and starts. Every method checks player first,
 * so without a player each call does nothing and isPlaying gives false.
 */
public final class SoundClipImpl implements SoundClip {
    /**
     * Indexed by the encoding argument; its length bounds the encodings the constructor accepts.
     */
    private static final String[] TYPES = {"audio/midi", "audio/x-wav"};
    private Player player;

    public SoundClipImpl(int encoding, byte[] data) {
        if (data == null || encoding < 0 || encoding >= TYPES.length) return;
        try {
            // Any exception from these three calls sets player back to null, so a player that
            // fails in realize or prefetch is never used.
            player = Manager.createPlayer(new ByteArrayInputStream(data), TYPES[encoding]);
            player.realize();
            player.prefetch();
        } catch (Exception e) {
            player = null;
        }
    }

    public void setVolume(int level) {
        if (player == null) return;
        // Looked up by name on each call; a player that offers no VolumeControl ignores the level.
        VolumeControl control = (VolumeControl) player.getControl("VolumeControl");
        if (control != null) control.setLevel(level);
    }

    public void play() {
        if (player == null) return;
        try {
            // Rewinds first, so a replay starts from the beginning rather than where the last stop
            // left it.
            player.setMediaTime(0);
            player.start();
        } catch (Exception e) {
        }
    }

    public void stop() {
        if (player == null) return;
        try {
            player.stop();
        } catch (Exception e) {
        }
    }

    public boolean isPlaying() {
        // Only the STARTED state counts, so a prefetched or stopped player reports false.
        return player != null && player.getState() == Player.STARTED;
    }

    public void setLoopCount(int count) {
        if (player == null) return;
        try {
            player.setLoopCount(count);
        } catch (Exception e) {
        }
    }
}
