/**
 * Plays preloaded SoundClip players by sound id 0 to 10. load reads a table from a Resource that
 * maps each id to a player slot and a priority. playSound, stopSound, stopAll and setVolume then
 * share playingSlot, playingIndex and volume to track the one clip last started. load must run
 * first; until then players is null and playSound does nothing.
 */
public final class SoundPlayer {
    /**
     * Turns the byte read for type 4 entries into the encoding handed to createPlayer.
     */
    private static final int[] channelMap = new int[]{0, 1, 4, -1, -1, -1, -1, 2, -1};
    private static int volume = 100;
    private static boolean soundOn = true;
    private static int pending = 0;
    private static int[] soundIndex;
    private static int[] soundPriority;
    private static SoundClip[] players;
    private static int playingSlot = -1;
    private static int playingIndex = -1;
    /**
     * Volume settings 1, 2 and 3 pick these percentages.
     */
    private static byte[] volumeLevels = new byte[]{33, 66, 100};

    /**
     * v is 0 to 3: 0 stops sound, and values above 3 index past volumeLevels and throw.
     */
    public static void setVolume(int v) {
        if (v == 0) {
            if (soundOn) {
                soundOn = false;
                stopAll();
            }
            return;
        }
        soundOn = true;
        volume = volumeLevels[v - 1];
        // A new level also applies to the clip already playing.
        if (playingSlot >= 0) {
            SoundClip p = players[playingSlot];
            if (p != null) p.setVolume(volume);
        }
    }

    public static void playSound(int id) {
        SoundClip p;
        SoundClip[] arr;
        if ((arr = players) == null) return;
        if (id < 0 || id >= 11) return;
        if (volume == 0) return;
        // Option 1 at 0 silences everything. Option 2 at 0 allows only ids 0 and 1, and option 2
        // at 1 blocks id 1.
        if (GameCanvas.getSetting(1) == 0) return;
        int slot = soundIndex[id];
        if ((p = arr[slot]) == null) return;
        byte flag;
        if ((flag = GameCanvas.getSetting(2)) == 0 && id > 1) return;
        if (flag == 1 && id <= 1 && id > 0) return;
        if (playingSlot >= 0) {
            // Between ids above 1, a playing clip is kept unless the new id has a strictly lower
            // priority number. For example, a new priority of 3 against a playing 2 is dropped,
            // while 1 against 2 goes ahead and stops the old clip if it uses another slot.
            if (players[playingSlot].isPlaying() && playingIndex >= 0 &&
                    soundPriority[id] >= soundPriority[playingIndex] && id > 1 &&
                    playingIndex > 1) return;
            if (id > 1 && playingIndex > 1 && slot != playingSlot) stopSound();
        }
        p.setVolume(volume);
        p.play();
        playingSlot = slot;
        playingIndex = id;
    }

    public static void stopSound() {
        if (playingSlot >= 0) {
            SoundClip p = players[playingSlot];
            if (p != null) p.stop();
            playingSlot = -1;
        }
    }

    public static void stopAll() {
        if (players == null) return;
        for (int i = 0; i < players.length; ++i) {
            SoundClip p;
            if ((p = players[i]) != null && p.isPlaying()) p.stop();
        }
        playingSlot = -1;
        playingIndex = -1;
    }

    public static void load(Resource r) {
        soundIndex = new int[11];
        soundPriority = new int[11];
        short nSlots;
        // Slot 0 stays null and real slots start at 1, so an id that load never assigns maps to
        // slot 0 and playSound ignores it.
        players = new SoundClip[(nSlots = r.readShort()) + 1];
        for (int i = 1; i <= nSlots; ++i) {
            byte type = r.readByte();
            int encoding = 0;
            byte[] data = null;
            switch (type) {
                case 1: {
                    encoding = 1;
                    data = new byte[r.readShort()];
                    r.readFully(data);
                    break;
                }
                case 2:
                case 7: {
                    encoding = 0;
                    data = new byte[r.readShort()];
                    r.readFully(data);
                    break;
                }
                case 4: {
                    data = new byte[r.readShort()];
                    r.readFully(data);
                    encoding = channelMap[r.readUnsignedByte()];
                    break;
                }
                default:
                    break;
            }
            SoundClip p = GraphicsUtil.createPlayer(encoding, data);
            players[i] = p;
            byte pri = r.readByte();
            int count = r.readShort();
            while (count-- > 0) {
                byte idx = r.readByte();
                soundIndex[idx] = i;
                soundPriority[idx] = pri;
                // Ids 0 and 1 get a loop count of -1, and all other ids a count of 1.
                p.setLoopCount(idx <= 1 ? -1 : 1);
            }
            // A trailing short per entry is read and discarded.
            r.readShort();
        }
    }
}
