/*
 * Static helpers that connect the game to the MIDP platform: fonts, alerts, timing, MIDlet
 * properties, URL requests, resource and network streams, record store saves, sound players and
 * images. Most calls go through PlatformMIDlet's display and instance or GameCanvas's static
 * fields, so those must be set before these helpers are used. Each save lives in its own record
 * store named "RMS" plus an index and always uses record 1.
 */
import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.io.Connector;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public final class GraphicsUtil {
    static Graphics graphics;
    static final GameGraphics gameCanvas = new GameGraphics();
    /**
     * Filled only by initFonts, which must run before any entry is read.
     */
    static Font[] fonts;
    private static int busyCount = 0;

    /**
     * Every entry uses the system face; even slots are plain and odd slots bold. The slots go in
     * pairs of small, medium and large sizes.
     */
    static void initFonts() {
        fonts = new Font[6];
        fonts[0] = Font.getFont(0, 0, 8);
        fonts[1] = Font.getFont(0, 1, 8);
        fonts[2] = Font.getFont(0, 0, 0);
        fonts[3] = Font.getFont(0, 1, 0);
        fonts[4] = Font.getFont(0, 0, 16);
        fonts[5] = Font.getFont(0, 1, 16);
    }

    public static void refresh() {
        GameCanvas.refresh();
    }

    /**
     * Blocks the calling thread: the alert stays until dismissed (timeout -2 is Alert.FOREVER).
     * The method then checks once a second until the display shows PlatformMIDlet.canvas again. An
     * exception during the wait ends it early.
     */
    public static void showAlert(String message) {
        Alert alert = new Alert(message);
        alert.setType(AlertType.INFO);
        alert.setTimeout(-2);
        alert.setCommandListener(new AlertListener());
        Display display = PlatformMIDlet.display;
        display.setCurrent(alert);
        try {
            while (true) {
                Thread.sleep(1000L);
                if (display.getCurrent() == PlatformMIDlet.canvas) return;
            }
        } catch (Exception e) {
            return;
        }
    }

    public static void vibrate(int duration) {
        PlatformMIDlet.display.vibrate(duration);
    }

    /**
     * Zero or a negative time only yields; an interrupted sleep returns early without error.
     */
    public static void sleep(int millis) {
        if (millis <= 0) {
            Thread.yield();
            return;
        }
        try {
            Thread.sleep(millis);
            return;
        } catch (InterruptedException ignored) {
            return;
        }
    }

    public static long currentTimeMillis() {
        return System.currentTimeMillis();
    }

    public static void copyArray(Object src, int srcPos, Object dest, int destPos,
                                 int length) {
        System.arraycopy(src, srcPos, dest, destPos, length);
    }

    public static String getAppProperty2(String key) {
        return ((MIDlet)PlatformMIDlet.instance).getAppProperty(key);
    }

    public static String getVersion() {
        return PlatformMIDlet.instance.getAppProperty("MIDlet-Version");
    }

    /**
     * Stops all sound before handing the URL to the platform, ignores any failure, then pauses 300
     * ms.
     */
    public static void openUrl(String url) {
        SoundPlayer.stopAll();
        try {
            PlatformMIDlet.instance.platformRequest(url);
        } catch (Exception e) {
        }
        sleep(300);
    }

    /**
     * Any failure, including an Error, yields null instead of propagating.
     */
    public static Resource openDataStream(String url) {
        try {
            DataInputStream stream =
                    Connector.openDataInputStream(url);
            return new Resource(stream);
        } catch (Throwable t) {
            return null;
        }
    }

    /**
     * Reads from the application's own resources through the MIDlet's class; null when the path is
     * absent.
     */
    public static Resource openResourceStream(String path) {
        InputStream stream;
        if ((stream = PlatformMIDlet.instance.getClass().getResourceAsStream(path)) == null) {
            return null;
        } else {
            return new Resource(new DataInputStream(stream));
        }
    }

    public static byte[] readRecord(int index) {
        return readRecordStore(new StringBuffer().append("RMS").append(index).toString(), 0);
    }

    public static void writeRecord(int index, byte[] data, int length) {
        try {
            writeRecordStore(new StringBuffer().append("RMS").append(index).toString(),
                    0, data,
                    length);
        } catch (Exception e) {
        }
    }

    /**
     * Returns the bytes of record 1, or null when the store does not exist, is empty or cannot be
     * read. The store is closed on every path.
     */
    private static byte[] readRecordStore(String name, int index) {
        RecordStore recordStore = null;
        byte[] data;
        try {
            recordStore = RecordStore.openRecordStore(name, false);
            if (recordStore.getNumRecords() < 1) {
                return null;
            }
            data = recordStore.getRecord(1);
        } catch (Exception recordStoreNotFoundException) {
            return null;
        } finally {
            if (recordStore != null)
                try {
                    recordStore.closeRecordStore();
                } catch (RecordStoreException recordStoreException) {
                }
        }
        return data;
    }

    /**
     * Creates the store if needed, then adds the data as the first record when empty or overwrites
     * record 1 otherwise. Any failure is swallowed, so callers get no signal that the save did not
     * happen.
     */
    private static void writeRecordStore(String name, int index, byte[] data,
                                         int length) {
        RecordStore recordStore = null;
        try {
            recordStore = RecordStore.openRecordStore(name, true);
            int numRecords;
            if ((numRecords = recordStore.getNumRecords()) < 1) {
                // With numRecords 0 this comes to 0, so no filler records are written before the
                // real one.
                int needed = 1 - numRecords - 1;
                for (int i = 0; i < needed; ++i) {
                    recordStore.addRecord(data, 0, 1);
                }
                recordStore.addRecord(data, 0, length);
            } else {
                recordStore.setRecord(1, data, 0, length);
            }
        } catch (Exception exception) {
        } finally {
            try {
                if (recordStore != null) recordStore.closeRecordStore();
            } catch (RecordStoreException recordStoreException) {
            }
        }
    }

    public static SoundClip createPlayer(int encoding, byte[] data) {
        return new SoundClipImpl(encoding, data);
    }

    public static GameGraphics getCanvas() {
        return gameCanvas;
    }

    public static int getScreenWidth() {
        return GameCanvas.screenWidth;
    }

    public static int getScreenHeight() {
        return GameCanvas.screenHeight;
    }

    public static Bitmap createImage(byte[] data, int offset, int length) {
        Image image = Image.createImage(data, offset, length);
        return new Bitmap(image);
    }

    public static Bitmap loadImage(String path) {
        InputStream stream = PlatformMIDlet.instance.getClass().getResourceAsStream(path);
        Image image = stream == null ? null : readImage(stream);
        return image == null ? null : new Bitmap(image);
    }

    /**
     * The stream is closed whether decoding worked or not. A decode failure gives null, and each
     * successful decode is followed by a 50 ms pause.
     */
    private static Image readImage(InputStream stream) {
        try {
            Image image = Image.createImage(stream);
            sleep(50);
            return image;
        } catch (Exception e) {
            return null;
        } finally {
            try {
                stream.close();
            } catch (Exception exception) {
            }
        }
    }

    public static Bitmap createRgbImage(int[] rgba, int width, int height, boolean processAlpha) {
        return new Bitmap(Image.createRGBImage(rgba, width, height, processAlpha));
    }

    public static void setReady() {
        GameCanvas.ready = true;
    }

    public static void incrementBusy() {
        ++busyCount;
    }
}
