/*
 * Plays one game run on an emulated 320x240 device, pressing keys as a player would and checking
 * screen pixels, the current FormWidget and MainCanvas flags. The tests run in name order and
 * share the one MIDlet started in startGame, so each starts on the screen the one before left;
 * renaming or reordering them breaks that chain. press() waits until the key has reached the game
 * loop, until() polls a condition, and frame() with same() compares whole screen copies.
 */
package Gameplay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import anim.TileLayer;
import emu.Emu;
import graphics.Painter;
import graphics.SoundPlayer;
import java.awt.image.BufferedImage;
import java.lang.reflect.Field;
import java.util.concurrent.Callable;
import javax.microedition.lcdui.Display;
import javax.microedition.media.Player;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.device.impl.DeviceImpl;
import org.microemu.device.j2se.J2SEMutableImage;
import render3d.Mesh;
import render3d.Quaternion;
import render3d.Texture;
import shop.MainMenuScreen;
import shop.OptionDialog;
import ui.Dialog;
import ui.FormWidget;
import ui.Menu;
import ui.Widget;
import ui2.TextField;
import ui2.WrappedText2;

/** The start and menu jobs, one game run from the logo to the exit, keys as a player presses them. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuJobsTest {
    /**
     * Raw device key codes, passed unchanged to keyPressed and keyReleased by press().
     */
    private static final int LEFT = -3, RIGHT = -4, FIRE = -5, BACK = -7;
    private static MIDlet midlet;
    private static DisplayAccess keys;

    @BeforeClass
    public static void startGame() throws Exception {
        // The device file and JAD are read before the MIDlet starts; keys is then the display
        // access of that running MIDlet.
        Emu.setUp("devices/320x240.xml");
        Emu.readJad("src/main/jad/001_ui2.jad");
        midlet = new MIDlet();
        Emu.start(midlet);
        keys = MIDletBridge.getMIDletAccess(midlet).getDisplayAccess();
    }

    @Test
    public void a_logoThenCoverThenAnyKeyOpensTheMenuAndItsSoundQuestion() throws Exception {
        // The logo shows as a white corner pixel at (2, 2) with a non-white pixel at the centre
        // (160, 120).
        until("the logo centred on white", () -> screen().getRGB(2, 2) == 0xFFFFFFFF && screen().getRGB(160, 120) != 0xFFFFFFFF);
        until("the cover", () -> FormWidget.getCurrent() != null);
        FormWidget cover = FormWidget.getCurrent();
        Widget title = (Widget) cover.getItems().elementAt(0);
        assertTrue("the title's line inside the cover", title.getY() + title.getHeight() - title.getPadding() <= cover.getItemHeight());
        // After 3.3 s with no key the menu must still not be open, so the cover waits for a key
        // rather than for that long.
        Thread.sleep(3300);
        assertFalse(FormWidget.getCurrent() instanceof MainMenuScreen);
        press(FIRE);
        until("the sound question over the menu", () -> FormWidget.getCurrent() instanceof Dialog
                && FormWidget.getCurrent().previous instanceof MainMenuScreen);
    }

    @Test
    public void b_soundQuestionYesPlaysTheMenuTuneAndNoStopsIt() throws Exception {
        // FIRE answers the sound question with its first choice, which turns sound on.
        press(FIRE);
        until("sound on and the menu back", () -> MainCanvas.sfxEnabled && FormWidget.getCurrent() instanceof MainMenuScreen);
        // tune() reads SoundPlayer's private static player field by reflection.
        assertEquals(Player.STARTED, tune().getState());
        press(RIGHT);
        press(FIRE);
        until("the options", () -> FormWidget.getCurrent() instanceof OptionDialog);
        press(FIRE);
        until("the sound question", () -> FormWidget.getCurrent() instanceof Dialog);
        // RIGHT moves to the other answer, so FIRE turns sound off and returns to the options.
        press(RIGHT);
        press(FIRE);
        until("sound off", () -> !MainCanvas.sfxEnabled && FormWidget.getCurrent() instanceof OptionDialog);
        assertNotEquals(Player.STARTED, tune().getState());
        press(BACK);
        // LEFT undoes the RIGHT that reached the options, leaving the ring on its first item for
        // the next test.
        press(LEFT);
        until("the menu", () -> FormWidget.getCurrent() instanceof MainMenuScreen);
    }

    @Test
    public void c_theRingTurnsBothWays() throws Exception {
        BufferedImage first = frame();
        press(RIGHT);
        // The ring changes the picture one way and gives back the identical frame when turned
        // back, so the drawing depends only on the selection.
        assertFalse(same(first, frame()));
        press(LEFT);
        assertTrue(same(first, frame()));
        press(LEFT);
        assertFalse(same(first, frame()));
        // Restores the selection test d expects.
        press(RIGHT);
    }

    @Test
    public void d_optionsAboutAndHelp() throws Exception {
        press(RIGHT);
        assertEquals(Painter.getString(99), open());
        press(RIGHT);
        String about = open();
        // Both markers must appear after the text's first character.
        assertTrue(about, about.indexOf("games") > 0 && about.indexOf("1.0.0") > 0);
        press(RIGHT);
        assertEquals(Painter.getString(100), open());
    }

    @Test
    public void e_exitAsksFirstNoStaysYesEnds() throws Exception {
        press(RIGHT);
        // Two more steps from where test d stopped reach the exit item.
        press(RIGHT);
        press(FIRE);
        until("the exit question", () -> FormWidget.getCurrent() instanceof Dialog);
        press(RIGHT);
        press(FIRE);
        until("the menu again", () -> FormWidget.getCurrent() instanceof MainMenuScreen);
        assertTrue(MainCanvas.running);
        // The selection is still on exit, so FIRE asks again and this time the first answer ends
        // the game.
        press(FIRE);
        until("the exit question", () -> FormWidget.getCurrent() instanceof Dialog);
        press(FIRE);
        until("the game ended", () -> !MainCanvas.running);
    }

    @Test
    public void f_soundsRegisterUpToTheCapacityGiven() {
        // Exactly as many registrations as the capacity given; the test passes if none throws.
        SoundPlayer.reset(4);
        for (int i = 0; i < 4; i++) {
            SoundPlayer.register("/menu", 0, 1);
        }
    }

    @Test
    public void g_sceneDataMeshesAnglesAndAnimationGroups() throws Exception {
        Mesh mesh = new Mesh();
        // Three vertices are allocated but only vertices 1 and 2 are set, and build still counts
        // one face.
        mesh.allocate(3);
        mesh.setVertex(1, 1000, 0, 0);
        mesh.setVertex(2, 0, 1000, 0);
        mesh.setTexture(new Texture("ground", true));
        assertEquals("one face from three allocated vertices", 1, mesh.build());
        Mesh untextured = new Mesh();
        untextured.addFace(new short[9], new short[6], false);
        assertEquals("a mesh without texture is not built", 0, untextured.build());
        // Component 2 of toEuler must come back as 90 degrees within 0.01.
        assertEquals("degrees at the gimbal lock too", 90f, new Quaternion(0f, 0f, 90f).toEuler()[2], 0.01f);
        // Loading and unloading a file that does not exist must not throw.
        TileLayer.load("missing.anm3");
        TileLayer.unload("missing.anm3");
    }

    /** Opens the selected menu item; returns the first text its dialog shows, then goes back. */
    private static String open() throws Exception {
        press(FIRE);
        until("a dialog", () -> FormWidget.getCurrent() instanceof OptionDialog);
        String text = firstText(FormWidget.getCurrent());
        press(BACK);
        until("the menu", () -> FormWidget.getCurrent() instanceof MainMenuScreen);
        return text;
    }

    private static String firstText(Widget widget) {
        // Depth first: a TextField or WrappedText2 gives its text, a Menu gives the first non-null
        // text among its items in order, anything else gives null.
        if (widget instanceof TextField || widget instanceof WrappedText2) {
            return widget.text;
        }
        for (int i = 0; widget instanceof Menu && i < ((Menu) widget).getItems().size(); i++) {
            String text = firstText((Widget) ((Menu) widget).getItems().elementAt(i));
            if (text != null) {
                return text;
            }
        }
        return null;
    }

    private static Player tune() throws Exception {
        Field player = SoundPlayer.class.getDeclaredField("player");
        player.setAccessible(true);
        return (Player) player.get(null);
    }

    /** Holds the key until the game loop has seen it, as a player's press lasts more than a frame. */
    private static void press(int code) throws Exception {
        keys.keyPressed(code);
        // A one-element array so the lambda can set it; callSerially runs it after the display's
        // pending events, which shows the key was taken in.
        boolean[] delivered = {false};
        Display.getDisplay(midlet).callSerially(() -> delivered[0] = true);
        until("the key delivered", () -> delivered[0]);
        int time = MainCanvas.currentTime;
        // A change of currentTime marks a loop pass; a stopped game counts too, as after the exit
        // answer no pass comes.
        until("a game loop pass", () -> MainCanvas.currentTime != time || !MainCanvas.running);
        keys.keyReleased(code);
        // Gives the screen time to settle after the release.
        Thread.sleep(700);
    }

    /** A whole frame: the menu repaints all the time, so copies are taken until three in a row agree. */
    private static BufferedImage frame() throws Exception {
        BufferedImage last = screen();
        // agreed counts equal consecutive copies and drops to 0 on any difference; two equal pairs
        // in a row mean three matching copies, taken 150 ms apart.
        for (int agreed = 0; agreed < 2; ) {
            Thread.sleep(150);
            BufferedImage next = screen();
            agreed = same(last, next) ? agreed + 1 : 0;
            last = next;
        }
        return last;
    }

    private static BufferedImage screen() {
        J2SEMutableImage display = (J2SEMutableImage) DeviceImpl.getEmulatorContext().getDisplayComponent().getDisplayImage();
        // The copy always has the device's 320x240 size; with no display image yet it stays empty.
        BufferedImage copy = new BufferedImage(320, 240, BufferedImage.TYPE_INT_ARGB);
        if (display != null) {
            copy.getGraphics().drawImage(display.getImage(), 0, 0, null);
        }
        return copy;
    }

    private static boolean same(BufferedImage a, BufferedImage b) {
        for (int y = 0; y < 240; y++) {
            for (int x = 0; x < 320; x++) {
                if (a.getRGB(x, y) != b.getRGB(x, y)) {
                    return false;
                }
            }
        }
        return true;
    }

    private static void until(String what, Callable<Boolean> done) throws Exception {
        // Polls every 10 ms and fails once 30000 ms have passed without the condition holding.
        for (long end = System.currentTimeMillis() + 30000; !done.call(); Thread.sleep(10)) {
            if (System.currentTimeMillis() > end) {
                fail("no " + what);
            }
        }
    }
}
