/*
 * Starts the game once, then has each test jump into a level by setting currentLevel and
 * pendingLoad, the way the briefing's start does, and drives the ship with timed key holds. Keys
 * are held for fixed sleeps and not synchronised with the game loop, and until takes its own limit
 * in seconds and polls every 20 ms. Tests f and g build AttackPattern, Projectile and SplinePath
 * objects directly and send no keys. f still needs the running loop to advance elapsedTime.
 */
package app.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import Gameplay.MIDlet;
import Gameplay.MainCanvas;
import app.path.PathFollower;
import app.path.SplinePath;
import emu.Emu;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.concurrent.Callable;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import shop.MainMenuScreen;
import shop.OptionDialog;
import ui.Dialog;
import ui.FormWidget;

/** The level jobs, each from the briefing's start (action 60) on, keys as a player presses them. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class LevelJobsTest {
    private static final int LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;
    private static MIDlet midlet;
    private static DisplayAccess keys;

    @BeforeClass
    public static void startGame() throws Exception {
        Emu.setUp("devices/320x240.xml");
        midlet = new MIDlet();
        Emu.start(midlet);
        keys = MIDletBridge.getMIDletAccess(midlet).getDisplayAccess();
        // Only checks that some form is up; the fixed sleep then gives the cover time before FIRE.
        until("the cover", () -> FormWidget.getCurrent() != null, 10);
        Thread.sleep(3300);
        press(FIRE);
        // Waits for a form stacked over the main menu, which the last FIRE answers.
        until("the menu", () -> FormWidget.getCurrent() != null && FormWidget.getCurrent().previous instanceof MainMenuScreen, 10);
        press(FIRE);
    }

    @Test
    public void a_levelOneIsWonWhenItsSpawnsAreDoneAndNothingIsAlive() throws Exception {
        play(0);
        PlayerShip hero = MainCanvas.playerShip;
        // Screen x is read before and after holding RIGHT for 400 ms; LEFT then brings the ship
        // back.
        int x = hero.transform.screenPos[0];
        hold(RIGHT, 400);
        assertTrue("the hero moves right", hero.transform.screenPos[0] > x);
        hold(LEFT, 400);
        press(FIRE);
        assertTrue("fire is the ship's, not the pause button's", FormWidget.getCurrent() instanceof GameScene);
        // currentLevel already reads 1 when the won dialog shows, so the level has advanced.
        until("the level won", () -> FormWidget.getCurrent() instanceof Dialog && MainCanvas.currentLevel == 1, 40);
        // Each hit must be worth at least 20 points.
        assertTrue("enemies shot down", GameScene.hitCount > 0 && GameScene.score >= GameScene.hitCount * 20);
        assertEquals(GameScene.score, MainCanvas.score);
    }

    @Test
    public void b_levelTwoIsLostWithNoLivesLeftAndRetried() throws Exception {
        play(1);
        until("the game-over dialog", () -> FormWidget.getCurrent() instanceof Dialog, 40);
        assertTrue(MainCanvas.playerShip.health <= 0);
        press(SOFT_LEFT);
        until("the level again", () -> FormWidget.getCurrent() instanceof GameScene, 5);
        // The retry restores 3 health and keeps level index 1.
        assertEquals(3, (int) MainCanvas.playerShip.health);
        assertEquals(1, MainCanvas.currentLevel);
    }

    @Test
    public void c_theBossDiesWithTheScreenShakeAndEndsLevelFour() throws Exception {
        play(3);
        // A camera offset other than zero on x is taken as the shake, which must come before the
        // won dialog.
        until("the shake", () -> GameScene.activeCamera.cameraNode.translation.x != 0, 40);
        until("the level won", () -> FormWidget.getCurrent() instanceof Dialog && MainCanvas.currentLevel == 4, 15);
    }

    @Test
    public void d_theMiniGamesMoveLaneByLaneAndDrift() throws Exception {
        play(4);
        PlayerShip hero = MainCanvas.playerShip;
        // Exact float equality, so the ship must come to rest on the lane value. Right is −0.5,
        // and left is 0.5, reached through the middle lane.
        holdUntil(RIGHT, "the right lane", () -> hero.transform.translation.x == -0.5F);
        holdUntil(LEFT, "the left lane, past the middle one", () -> hero.transform.translation.x == 0.5F);
        until("the level won", () -> FormWidget.getCurrent() instanceof Dialog && MainCanvas.currentLevel == 5, 40);
        play(10);
        // Without any key, the ship drifts left of 100 px within 5 s. Holding RIGHT must bring it
        // past 160.
        until("the drift to the left of the screen", () -> hero.transform.screenPos[0] < 100, 5);
        holdUntil(RIGHT, "the way back", () -> hero.transform.screenPos[0] > 160);
    }

    @Test
    public void e_pauseBySoftKeyAndByHidingTheCanvasThenResume() throws Exception {
        play(0);
        press(SOFT_RIGHT);
        until("the pause menu", () -> FormWidget.getCurrent() instanceof OptionDialog, 5);
        // elapsedTime must stay the same through a second of pause and grow after the resume.
        int time = GameScene.elapsedTime;
        Thread.sleep(1000);
        assertEquals(time, GameScene.elapsedTime);
        press(FIRE);
        until("the level again", () -> FormWidget.getCurrent() instanceof GameScene && GameScene.elapsedTime > time, 5);
        Display display = Display.getDisplay(midlet);
        Object canvas = display.getCurrent();
        // Replacing the canvas with another Displayable pauses the game just as the soft key did.
        display.setCurrent(new Form("call"));
        until("the pause menu", () -> FormWidget.getCurrent() instanceof OptionDialog, 5);
        display.setCurrent((javax.microedition.lcdui.Displayable) canvas);
        until("the canvas", () -> display.getCurrent() == canvas, 5);
        press(FIRE);
        until("the level again", () -> FormWidget.getCurrent() instanceof GameScene, 5);
    }

    @Test
    public void f_aBeamWearsABossGunDownByTheTimeItIsHeld() throws Exception {
        AttackPattern gun = new AttackPattern();
        gun.host = new Enemy();
        gun.setHealth(10);
        gun.setActive(true);
        Projectile beam = new Projectile();
        beam.mode = 2;
        beam.damage = 2;
        // Twelve hits, each after a new frame, span eleven frame intervals, the count in the
        // assertion message.
        for (int i = 0; i < 12; i++) {
            int time = GameScene.elapsedTime;
            until("the next frame", () -> GameScene.elapsedTime != time, 2);
            gun.onHit(beam);
        }
        assertTrue("a beam of 2 a second for 11 frames leaves 10 health above 0", gun.isActive());
    }

    @Test
    public void g_theCameraPathHasNoLoopPointAndEndsADecimatedPathEndsOnItsLastSample() throws Exception {
        SplinePath camera = GameScene.getCameraSpline();
        PathFollower rail = new PathFollower(camera, null, 0.1F);
        // Starting a second past the camera path's duration, one step must finish it, because the
        // path does not loop.
        rail.startAfter((int) (camera.duration * 1000) + 1000);
        rail.step();
        assertTrue(rail.isFinished());
        ByteArrayOutputStream samples = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(samples);
        // The stream is built by hand: a short and a byte, then ten records of twelve zero bytes
        // and a short each. The duration then depends only on these samples and the constructor
        // arguments.
        out.writeShort(0);
        out.writeByte(0);
        for (int i = 0; i < 10; i++) {
            out.write(new byte[12]);
            out.writeShort(1000);
        }
        SplinePath path = new SplinePath(new DataInputStream(new ByteArrayInputStream(samples.toByteArray())), 1, 10,
                10.0F, (byte) 0, 1.0F, false, false, null, 5);
        assertEquals("samples 0 and 5 of 10 at 10 a second", 0.5F, path.duration, 0);
    }

    /** The briefing's start: the chosen level, then action 60, until the loaded level has started. */
    private static void play(int level) throws Exception {
        // The previous instance is kept so the wait needs a newly loaded scene, not the old one.
        GameScene last = GameScene.getInstance();
        MainCanvas.currentLevel = level;
        MainCanvas.pendingLoad = true;
        until("the level", () -> GameScene.getInstance() != last && FormWidget.getCurrent() == GameScene.getInstance()
                && "Scene loaded".equals(MainCanvas.statusText), 10);
        // A short pause after loading before the test's first key.
        Thread.sleep(300);
    }

    /**
     * The key is held for a fixed time with no check that the loop saw it.
     */
    private static void hold(int code, int ms) throws Exception {
        keys.keyPressed(code);
        Thread.sleep(ms);
        keys.keyReleased(code);
    }

    /** Holds the key until the ship has slid into its lane, as a player does. */
    private static void holdUntil(int code, String what, Callable<Boolean> done) throws Exception {
        // Held until the condition holds or 5 s pass, and then released.
        keys.keyPressed(code);
        until(what, done, 5);
        keys.keyReleased(code);
    }

    private static void press(int code) throws Exception {
        // A 200 ms hold and then 500 ms for the game to react.
        hold(code, 200);
        Thread.sleep(500);
    }

    private static void until(String what, Callable<Boolean> done, int seconds) throws Exception {
        // The limit is seconds × 1000 ms, polled every 20 ms.
        for (long end = System.currentTimeMillis() + seconds * 1000; !done.call(); Thread.sleep(20)) {
            if (System.currentTimeMillis() > end) {
                fail("no " + what);
            }
        }
    }
}
