package emu;

import java.io.FileInputStream;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;

import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;
import org.microemu.util.JadProperties;

/** Test support: sets up MicroEmulator in-process (no window), on a device file of stubs/devices. */
public final class Emu {
    private static String current;

    private Emu() {
    }

    /** Makes the device ("devices/240x320.xml" etc.) the emulator's, with record stores in memory. */
    public static synchronized void setUp(String device) {
        if (device.equals(current)) {
            return;
        }
        EmulatorContext context = new EmulatorContext() {
            private final DisplayComponent display = new NoUiDisplayComponent();
            private final InputMethod input = new J2SEInputMethod();
            private final DeviceDisplay deviceDisplay = new J2SEDeviceDisplay(this);
            private final FontManager fonts = new J2SEFontManager();

            public DisplayComponent getDisplayComponent() { return display; }
            public InputMethod getDeviceInputMethod() { return input; }
            public DeviceDisplay getDeviceDisplay() { return deviceDisplay; }
            public FontManager getDeviceFontManager() { return fonts; }
            public InputStream getResourceAsStream(String name) { return Emu.class.getResourceAsStream(name); }
            public boolean platformRequest(String url) { return false; }
        };
        Common common = new Common(context);
        common.initParams(new ArrayList(Arrays.asList("--rms", "memory")),
                new DeviceEntry("Test device", null, device, true, false), J2SEDevice.class);
        current = device;
    }

    /** Gives the MIDlets the app properties of a JAD file, as --propertiesjad does. */
    public static void readJad(String path) throws Exception {
        JadProperties properties = new JadProperties();
        properties.read(new FileInputStream(path));
        Field jad = Common.class.getDeclaredField("jad");
        jad.setAccessible(true);
        jad.set(MIDletBridge.getMicroEmulator(), properties);
    }

    /** Starts the MIDlet as the emulator does and makes it current, so its Display paints. */
    public static void start(javax.microedition.midlet.MIDlet midlet) throws Exception {
        MIDletBridge.setCurrentMIDlet(midlet);
        MIDletBridge.getMIDletAccess(midlet).startApp();
    }
}
