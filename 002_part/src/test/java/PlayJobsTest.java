/*
 * Plays the demo through the emulator after MenuJobsTest.start has booted it, running in name
 * order with shared state. It covers the training played to its end, the level and game summaries,
 * reloaded progress, the pause menu, the cheat keys and the demo's limits. key reuses
 * MenuJobsTest.key and hold keeps a key down for a time. waitState polls GameScreen.playState,
 * closeDialog dismisses a level's opening dialog, and shoot moves each target under the sight and
 * fires at it.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

/**
 * The play jobs, from the shipped JAD's start (demo mode): play a level to its end, the
 * summaries, progress kept, the pause menu, the cheats, and the demo's limits.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PlayJobsTest {
    static MenuScreen screen;

    @BeforeClass
    public static void start() throws Exception {
        MenuJobsTest.start();
        screen = MenuJobsTest.screen;
        // Waits up to 30 s for the menu, state 4 with a form shown, before any test runs.
        for (int i = 0; i < 300 && (GameCanvas.gameState != 4 || screen.currentForm == null); i++) Thread.sleep(100);
    }

    static void key(int... codes) throws Exception {
        MenuJobsTest.key(codes);
    }

    static void hold(int code, int ms) throws Exception {
        MIDletBridge.getMIDletAccess(MenuJobsTest.midlet).getDisplayAccess().keyPressed(code);
        // The key stays down for ms so several loop passes see it held; the 200 ms after release
        // let the loop take the release.
        Thread.sleep(ms);
        MIDletBridge.getMIDletAccess(MenuJobsTest.midlet).getDisplayAccess().keyReleased(code);
        Thread.sleep(200);
    }

    static void waitState(int state) throws Exception {
        // Polls up to 100 times 50 ms, five seconds, then asserts, so a timeout reports the state
        // that was expected.
        for (int i = 0; i < 100 && GameScreen.playState != state; i++) Thread.sleep(50);
        assertEquals(state, GameScreen.playState);
    }

    /** Waits for the level's opening dialog and closes it with FIRE. */
    static void closeDialog() throws Exception {
        for (int i = 0; i < 100 && GameScreen.activeDialogId == -1; i++) Thread.sleep(50);
        // Every level these tests open starts with dialog 72. A single fire press must close it,
        // because key returns only after the loop has handled the press.
        assertEquals(72, GameScreen.activeDialogId);
        key(-5);
        assertEquals(-1, GameScreen.activeDialogId);
    }

    /** Shoots map objects ids in turn, each once it is shown, with the object moved under the sight. */
    static void shoot(int... ids) throws Exception {
        BattleLevel level = BattleLevel.instance;
        for (int id : ids) {
            Unit unit = level.stageMap.mapObjects[id];
            // Waits up to five seconds for the object's effect sprite to show, or for the object
            // to be finished already.
            for (int i = 0; i < 100 && unit.effect.getState() == 0 && unit.finished == 0; i++) Thread.sleep(50);
            for (int i = 0; i < 30 && unit.finished == 0; i++) {
                // The sprite is put onto the sight before each fire, so the hit does not depend on
                // aiming; up to 30 shots are tried.
                unit.effect.x = level.aimX;
                unit.effect.y = level.aimY;
                key(-5);
            }
            assertEquals(1, unit.finished);
        }
    }

    @Test
    public void test1PlayTheTrainingToItsEnd() throws Exception {
        // resetGame clears progress, so the first entry and -5 start the training.
        MenuScreen.resetGame();
        MenuJobsTest.open(0);
        key(-5);
        closeDialog();
        assertNotNull(MenuScreen.messageLines);
        assertEquals(10, GameCanvas.loadingProgress);
        BattleLevel level = BattleLevel.instance;
        // Holding -3 for 400 ms moves the sight into the left half of the screen, as the aimX
        // check shows.
        hold(-3, 400);
        assertTrue(level.aimX < GameCanvas.screenWidth / 2);
        shoot(0, 1, 2);
        assertEquals(3, GameScreen.statistics[1]);
        assertEquals(1, GameScreen.statistics[2]);
        assertTrue(GameScreen.statistics[4] >= 300);
        // The level passes through state 11, its summary, and settles in 4; the next test
        // continues from there.
        waitState(11);
        waitState(4);
    }

    @Test
    public void test2LevelAndGameSummaries() throws Exception {
        // -6 in state 4 starts the next level, still chapter 0.
        key(-6);
        waitState(1);
        assertEquals(0, GameScreen.chapter);
        // Object 5 first, then 0 to 4, six hits in all, matching the count of 6 in the summary.
        shoot(5, 0, 1, 2, 3, 4);
        waitState(11);
        String summary = join(BattleLevel.instance.dialogLines);
        // textResources 43 labels the hit count and 0 the score, so the summary holds both with
        // this level's values.
        assertTrue(summary.indexOf(MenuScreen.textResources[43] + ": 6") >= 0);
        assertTrue(GameScreen.levelScores[0] > 0);
        assertTrue(summary.indexOf(MenuScreen.textResources[0] + ": " + GameScreen.levelScores[0]) >= 0);
        waitState(4);
        // -7 in state 4 gives state 3, the game summary with resource 44 and the total score; a
        // second -7 returns to the menu.
        key(-7);
        assertEquals(3, GameScreen.playState);
        summary = join(BattleLevel.instance.dialogLines);
        assertTrue(summary.indexOf(MenuScreen.textResources[44] + ": ") >= 0);
        assertTrue(summary.indexOf(MenuScreen.textResources[0] + ": " + GameScreen.statistics[0]) >= 0);
        key(-7);
        assertEquals(4, GameCanvas.gameState);
        assertTrue(screen.currentForm == screen.mainForm);
        // after the game the menu's settings are the full ones, and Back goes to the main menu
        MenuJobsTest.open(4);
        key(-7);
        assertTrue(screen.currentForm == screen.mainForm);
    }

    static String join(String[] lines) {
        StringBuffer b = new StringBuffer();
        // Joining the lines with spaces lets one indexOf search every line.
        for (int i = 0; i < lines.length; i++) b.append(lines[i]).append(' ');
        return b.toString();
    }

    @Test
    public void test3ProgressKeptAndUnlockSeen() throws Exception {
        assertEquals(0, MenuScreen.unlockedChapter);
        MenuScreen.resetGame();
        // Reloads record 2 from storage into a reset game; the demo play above must have left no
        // chapter unlocked.
        screen.loadRecord(2, new StoreRecord(GraphicsUtil.readRecord(2)));
        assertEquals(0, MenuScreen.unlockedChapter);
        MenuJobsTest.open(0);
        // The play entry then offers two items, and -7 backs out to the main form.
        assertEquals(2, screen.currentForm.items.size());
        key(-7);
        assertTrue(screen.currentForm == screen.mainForm);
    }

    @Test
    public void test4PauseMenu() throws Exception {
        MenuJobsTest.open(0);
        key(-5);
        closeDialog();
        // -6 in play opens the pause form; -5 on its first entry resumes play, closes the form and
        // clears paused.
        key(-6);
        assertTrue(screen.currentForm == screen.pauseForm);
        key(-5);
        assertNull(screen.currentForm);
        assertTrue(!GameScreen.paused);
        // -6, -2, -5 picks the second pause entry, which closes the form and brings the level's
        // opening dialog back for closeDialog.
        key(-6, -2, -5);
        assertNull(screen.currentForm);
        closeDialog();
        // From here, -2, -5 opens the next sub-form of the pause menu and -7 leaves it for the
        // pause form; the last -2, -5, -6 quits to the main menu.
        key(-6, -2, -5);
        assertTrue(screen.currentForm != screen.pauseForm && screen.currentForm != null);
        key(-7);
        assertTrue(screen.currentForm == screen.pauseForm);
        key(-2, -5);
        assertTrue(screen.currentForm != screen.pauseForm && screen.currentForm != null);
        key(-7);
        assertTrue(screen.currentForm == screen.pauseForm);
        key(-2, -5, -6);
        assertEquals(4, GameCanvas.gameState);
        assertTrue(screen.currentForm == screen.mainForm);
    }

    @Test
    public void test5CheatKeysAndMenu() throws Exception {
        MenuJobsTest.open(0);
        key(-5);
        closeDialog();
        BattleLevel level = BattleLevel.instance;
        // The '"' key opens the cheat menu, play state 7; five -2 presses and -5 then raise ammo
        // to at least 100.
        key('"');
        assertEquals(7, GameScreen.playState);
        key(-2, -2, -2, -2, -2, -5);
        assertTrue(level.ammo >= 100);
        // Further cheat-menu keys end with a level loading, state 1, whose opening dialog is then
        // closed.
        key(-2, -2, -5, -7, -1, -1, -1, -1, -1, -1, -5, -5);
        waitState(1);
        closeDialog();
        // Letter keys act as single cheats: X sets three hits, W and Y unlock chapter 2 and
        // achievement 9, and E ends the level into state 11.
        key('X');
        assertEquals(3, GameScreen.statistics[1]);
        key('W', 'Y');
        assertEquals(2, MenuScreen.unlockedChapter);
        assertEquals(1, MenuScreen.achievementTable[9][0]);
        key('E');
        assertEquals(11, GameScreen.playState);
    }

    @Test
    public void test6DemoLimits() throws Exception {
        MenuJobsTest.open(1);
        assertTrue(screen.currentForm != screen.mainForm && (screen.currentForm.styleFlags & 0x4) == 0);
        MenuJobsTest.open(0);
        // Each pass waits for a room, ends it with 'E', waits for state 4 and presses -6. After
        // two rooms the demo is back in the menu with setting 6 at 1.
        key(-2, -5, -5);
        for (int room = 0; room < 2; room++) {
            waitState(1);
            key('E');
            waitState(4);
            key(-6);
        }
        assertEquals(4, GameCanvas.gameState);
        assertEquals(1, GameCanvas.getSetting(6));
        MenuJobsTest.open(0);
        // With the demo used up, the play entry offers fewer than four items.
        assertTrue(screen.currentForm.items.size() < 4);
    }
}
