/*
 * Drives the menu through the emulator in one run of the MIDlet. start boots it once for the
 * class. key presses and releases each code and waits for the game loop to handle it; open reaches
 * a main menu entry. Each test then checks forms, texts and static game state. The tests run in
 * name order and share the state each one leaves, so test1Start must pass first, and each test's
 * closing keys set up the next.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;


import javax.microedition.lcdui.Display;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

import emu.Emu;

/**
 * The menu jobs, from the shipped JAD's start (demo mode) to the exit, in one run of the game.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuJobsTest {
    static PlatformMIDlet midlet;
    static MenuScreen screen;

    @BeforeClass
    public static void start() throws Exception {
        // The device file sets the screen the forms are laid out for. The JAD gives the properties
        // the game starts with, here demo mode, which test1Start checks.
        Emu.setUp("devices/240x320.xml");
        Emu.readJad("src/main/jad/002_part.jad");
        midlet = new PlatformMIDlet();
        Emu.start(midlet);
        screen = GameCanvas.menuScreen;
    }

    static void key(int... codes) throws Exception {
        for (int code : codes) {
            MIDletBridge.getMIDletAccess(midlet).getDisplayAccess().keyPressed(code);
            MIDletBridge.getMIDletAccess(midlet).getDisplayAccess().keyReleased(code);
            // the key events are delivered in order before this runs; the loop takes queued keys at
            // the start of a pass, so two more passes have handled them
            final int[] passes = {-1};
            // callSerially queues the runnable behind the key events already sent, so passes is
            // set only once they are delivered. It then holds the loop counter two passes ahead.
            Display.getDisplay(midlet).callSerially(new Runnable() {
                public void run() { passes[0] = GameCanvas.timer + 2; }
            });
            // Waits at most 400 times 10 ms, four seconds, per key; if the loop stops, the test
            // goes on and fails on its assertions instead of hanging.
            for (int i = 0; i < 400 && (passes[0] < 0 || GameCanvas.timer < passes[0]); i++) Thread.sleep(10);
        }
    }

    /** Opens main menu entry n (0 = first). */
    static void open(int n) throws Exception {
        screen.showForm(screen.mainForm);
        // Lays the form out afresh before any key; n presses of -2 step down from there and -5
        // opens the entry.
        screen.mainForm.layout();
        for (int i = 0; i < n; i++) key(-2);
        key(-5);
    }

    static String text(Form form) {
        StringBuffer b = new StringBuffer();
        for (int i = 0; i < form.items.size(); i++) {
            // Only items whose data is a String are joined, each followed by '|', so the checks
            // find labels and text lines but not entries shown from text ids.
            Object data = ((MenuItem) form.items.elementAt(i)).data;
            if (data instanceof String) b.append(data).append('|');
        }
        return b.toString();
    }

    @Test
    public void test1Start() throws Exception {
        // Waits up to 30 s (300 times 100 ms) for gameState 2, then up to 30 s more for state 4
        // with a form shown.
        for (int i = 0; i < 300 && GameCanvas.gameState < 2; i++) Thread.sleep(100);
        assertEquals(2, GameCanvas.gameState);
        for (int i = 0; i < 300 && (GameCanvas.gameState != 4 || screen.currentForm == null); i++) Thread.sleep(100);
        assertTrue(GameCanvas.demoMode);
        assertEquals(11, GameCanvas.loadStep);
        assertTrue(screen.currentForm == screen.mainForm);
        assertEquals("Play", GameCanvas.texts[((MenuItem) screen.mainForm.items.elementAt(0)).textId]);
    }

    @Test
    public void test2SettingsKeptAfterRestart() throws Exception {
        // Entry 4 is the settings form here. The keys leave currentLevel naming DE, and -7 returns
        // to the main form.
        open(4);
        key(-5, -2, -5, -2, -2, -5, -7);
        assertTrue(screen.currentForm == screen.mainForm);
        assertEquals("DE", GameCanvas.levelNames[GameCanvas.currentLevel]);
        byte[] saved = (byte[]) GameCanvas.settings.clone();
        // settings is wiped and the level reset before changeState(1). The equal bytes and the
        // German text at 38 then show that state 1 reads the stored settings back rather than
        // keeping the old array.
        GameCanvas.settings = new byte[8];
        GameCanvas.currentLevel = 0;
        screen.changeState(1);
        assertEquals(saved[1], GameCanvas.settings[1]);
        assertEquals(saved[2], GameCanvas.settings[2]);
        assertEquals(3, saved[1]);
        assertEquals("Spielen", GameCanvas.texts[38]);
        // Level 0, reloaded texts and a rebuilt root form, then state 4 shows the menu again for
        // the sound steps.
        GameCanvas.currentLevel = 0;
        GameCanvas.reloadTexts();
        screen.createRootForm();
        screen.changeState(4);
        // the sound sample plays over the menu music; sound off stops both, then volume goes back
        open(4);
        key(-2, -5, -1, -5);
        // players is private in SoundPlayer, so reflection reads it; every entry must be empty or
        // stopped once sound is off.
        java.lang.reflect.Field players = SoundPlayer.class.getDeclaredField("players");
        players.setAccessible(true);
        for (Object clip : (Object[]) players.get(null)) assertTrue(clip == null || !((SoundClip) clip).isPlaying());
        // These keys turn the sound setting back and leave the settings form, so the next test
        // starts from the main form.
        key(-5, -5, -5, -2, -5, -5, -7);
    }

    @Test
    public void test3Help() throws Exception {
        open(5);
        // Each -7, -2, -5 goes back, steps to the next help entry and opens it; opening the third
        // page loads image 25.
        key(-5);
        assertTrue(text(screen.currentForm).indexOf("Producer") >= 0);
        key(-7, -2, -5);
        assertTrue(text(screen.currentForm).indexOf("Fire with 5") >= 0);
        key(-7, -2, -5);
        assertNotNull(GameCanvas.images[25]);
        assertTrue(text(screen.currentForm).indexOf("Picture 7") >= 0);
    }

    @Test
    public void test4Achievements() throws Exception {
        // Set before open, so the form built on opening already sees this entry.
        MenuScreen.achievementTable[1][0] = 1;
        open(2);
        assertTrue(text(screen.currentForm).indexOf("Sharpshooter") >= 0);
        assertNull(screen.currentForm.focusItem);
        // -4 moves on to the next achievement; -5 opens its picture, an image item (type 4) at the
        // top of the form.
        key(-4);
        assertTrue(text(screen.currentForm).indexOf("Veteran") >= 0);
        key(-5);
        assertNotNull(GameCanvas.images[38]);
        assertEquals(4, ((MenuItem) screen.currentForm.items.elementAt(0)).type);
    }

    @Test
    public void test5ExitShowsDemoMessageFirst() throws Exception {
        open(7);
        assertTrue(text(screen.currentForm).indexOf("Exit the game?") >= 0);
        // -6 on the exit question shows the demo message, with a focus item, instead of quitting;
        // -7 there ends the game loop.
        key(-6);
        assertTrue(text(screen.currentForm).indexOf("demo") >= 0);
        assertNotNull(screen.currentForm.focusItem);
        key(-7);
        assertNull(screen.loop);
    }
}
