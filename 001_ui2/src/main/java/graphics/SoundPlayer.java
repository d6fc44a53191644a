/*
 * Plays one registered sound at a time through a single shared MIDP Player. reset sizes the
 * parallel tables, register fills the next entry with a loaded ".mid" resource, and play swaps
 * players by index. All state is static, so every caller shares the current player and index;
 * reset must run before register, and play needs an index that register has filled.
 */
package graphics;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

public final class SoundPlayer {
    private static int currentIndex = 0;
    private static int count = 0;
    private static Player player = null;
    private static String[] names;
    private static int[] types;
    private static int[] loopCounts;
    private static byte[][] data;
    private static boolean enabled = true;

    /**
     * Makes room for capacity entries.
     */
    public static final void reset(int capacity) {
        names = new String[capacity];
        types = new int[capacity];
        loopCounts = new int[capacity];
        data = new byte[capacity][0];
        // Resetting count makes the next register write to entry 0; registering more than capacity
        // entries overruns the arrays.
        count = 0;
    }

    public static final void register(String name, int type, int loops) {
        // The name with ".mid" added is both stored and passed to loadResource to get the bytes.
        name = new StringBuffer().append(name).append(".mid").toString();
        names[count] = name;
        types[count] = 0;
        loopCounts[count] = loops;
        data[count] = Painter.loadResource(name);
        ++count;
    }

    /**
     * Picks a MIME type from type, with 0 and 1 both treated as MIDI, then realizes the player,
     * sets its loop count and prefetches it. An unknown type or any exception gives null, and the
     * stream is closed in every case.
     */
    private static Player createPlayer(int index, int type, int loops) {
        InputStream stream = new ByteArrayInputStream(data[index]);
        Player player = null;
        try {
            if (type == 0 || type == 1)
                player = Manager.createPlayer(stream, "audio/midi");
            else if (type == 2)
                player = Manager.createPlayer(stream, "audio/sp-midi");
            else if (type == 3)
                player = Manager.createPlayer(stream, "audio/x-wav");
            else if (type == 10)
                player = Manager.createPlayer(stream, "audio/mp3");
            else if (type == 4)
                player = Manager.createPlayer(stream, "audio/amr");
            if (player != null) {
                player.realize();
                player.setLoopCount(loops);
                player.prefetch();
            }
        } catch (Exception e) {
            player = null;
        }
        try {
            stream.close();
        } catch (Exception e) {
        }
        return player;
    }

    public static final void play(int index) {
        if (enabled) {
            // 400 and 300 are the Player STARTED and PREFETCHED states. A sound already playing is
            // left alone, and one halted by stop, which leaves it prefetched, is restarted without
            // being rebuilt.
            if (index != currentIndex || player == null || player.getState() != 400) {
                if (index == currentIndex && player != null && player.getState() == 300) {
                    start();
                    return;
                }
                index = index;
                release();
                currentIndex = index;
                try {
                    player = createPlayer(currentIndex, types[currentIndex], loopCounts[currentIndex]);
                } catch (Exception e) {
                    release();
                }
                start();
            }
        }
    }

    /**
     * Each step has its own try, so a failure in stop or deallocate still lets close run. player
     * becomes null so the next play rebuilds it.
     */
    private static final void release() {
        if (player == null)
            return;
            try {
                if (player.getState() == 400)
                    player.stop();
            } catch (Exception e) {
            }
        try {
            player.deallocate();
        } catch (Exception e) {
        }
        try {
            player.close();
        } catch (Exception e) {
        }
        player = null;
    }

    private static final void start() {
        if (player == null)
            return;
            try {
                player.start();
            } catch (Exception e) {
                release();
            }
    }

    public static final void stop() {
        if (player != null) {
            try {
                player.stop();
            } catch (Exception e) {
                release();
            }
        }
    }
}
