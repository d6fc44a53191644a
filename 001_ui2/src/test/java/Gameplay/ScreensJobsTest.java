/*
 * Plays one campaign through the emulator, with the tests run in name order and each one starting
 * on the screen the previous one left. The class setup reaches the main menu, and later tests rely
 * on the progress, score, bonus and high scores that earlier ones leave behind. Keys go in through
 * the emulator's display access, and press waits for the game loop to take each press before
 * releasing it. Private fields are read and written by reflection, and clearLevel ends a level by
 * forcing its spawns done and its enemies dead. Teardown stops the game loop and deletes the
 * options record store.
 */
package Gameplay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import app.game.Enemy;
import app.game.GameScene;
import emu.Emu;
import graphics.Painter;
import java.lang.reflect.Field;
import java.util.Vector;
import java.util.concurrent.Callable;
import javax.microedition.lcdui.Display;
import javax.microedition.rms.RecordStore;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import shop.BriefingScreen;
import shop.MainMenuScreen;
import shop.OptionDialog;
import shop.UpgradeMenu;
import ui.Dialog;
import ui.FormWidget;
import ui.ItemList;
import ui.Menu;
import ui.Widget;
import ui2.ImageItem;
import ui2.ListMenu;
import ui3.ListItem;

/** The screens around the levels (issue 12): one campaign, keys as a player presses them. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ScreensJobsTest {
    /**
     * Codes passed to keyPressed and keyReleased. press also takes plain characters such as '*'
     * and digits, which arrive as their positive char codes.
     */
    private static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;
    /**
     * Both fields are replaced on every startGame, so after exitAndStart they point at the new
     * MIDlet and its display.
     */
    private static MIDlet midlet;
    private static DisplayAccess keys;

    @BeforeClass
    public static void setUp() throws Exception {
        // The device and descriptor are loaded once, before startGame creates the first MIDlet.
        Emu.setUp("devices/320x240.xml");
        Emu.readJad("src/main/jad/001_ui2.jad");
        startGame();
    }

    /**
     * Builds a fresh MIDlet and walks it from the cover through the sound question to the main
     * menu. exitAndStart calls it again, after the old loop thread has ended.
     */
    private static void startGame() throws Exception {
        midlet = new MIDlet();
        Emu.start(midlet);
        keys = MIDletBridge.getMIDletAccess(midlet).getDisplayAccess();
        // lastScene is checked as well as the current form, so FIRE is not sent before the cover
        // scene is actually set.
        until("the cover", () -> FormWidget.getCurrent() != null && get(MainCanvas.instance, "lastScene") != null);
        press(FIRE);
        until("the sound question", () -> FormWidget.getCurrent() instanceof Dialog);
        // RIGHT moves the dialog's choice before FIRE confirms it; which answer that is is not
        // checked here.
        press(RIGHT);
        press(FIRE);
        until("the menu", () -> FormWidget.getCurrent() instanceof MainMenuScreen);
    }

    @AfterClass
    public static void endGame() throws Exception {
        // The loop must be stopped before the store is deleted. listRecordStores returns null when
        // the MIDlet has no record stores, so the delete only runs when some store exists.
        quit();
        if (RecordStore.listRecordStores() != null) {
            RecordStore.deleteRecordStore("options");
        }
    }

    @Test
    public void a_newGameDifficultyBriefingStartsTheFirstLevel() throws Exception {
        // FIRE on the menu's initial selection opens the difficulty list.
        press(FIRE);
        until("the difficulty list", () -> FormWidget.getCurrent() instanceof OptionDialog);
        // DOWN then FIRE picks the second entry, which the assertion below expects as difficulty
        // 2.
        press(DOWN);
        press(FIRE);
        until("the briefing", () -> FormWidget.getCurrent() instanceof BriefingScreen);
        assertEquals(2, MainCanvas.difficulty);
        // The preview arrives after the briefing itself, so scrolling waits for it.
        until("the first preview", () -> get(FormWidget.getCurrent(), "preview") != null);
        // The briefing's selected widget scrolls one line per key: two DOWNs give topLine 2, and
        // one UP brings it back to 1.
        Widget text = ((Menu) FormWidget.getCurrent()).selected;
        press(DOWN);
        press(DOWN);
        assertEquals(2, get(text, "topLine"));
        press(UP);
        assertEquals(1, get(text, "topLine"));
        // RIGHT would move to level 2, but with no progress yet the cursor stays on level 1 (index
        // 0).
        press(RIGHT);
        assertEquals("only level 1 is open", 0, MainCanvas.currentLevel);
        press(FIRE);
        // Leaves the level-complete dialog up for the next test. This 1000 is the score test c
        // expects.
        clearLevel(1000);
    }

    @Test
    public void b_demoGateAsksForLevelTwoAfterTheLevelAndAfterARestartRefusedItGoesOnFromLevelOne() throws Exception {
        // Out of the after-level menu, UP and FIRE reach the briefing, which lands on level 2 and
        // raises the demo question.
        afterLevelMenu();
        press(UP);
        press(FIRE);
        refuseActivation();
        // After the refusal, RIGHT on the briefing asks the same question again. SOFT_RIGHT
        // declines it and leaves the cursor on level 1 (index 0).
        press(RIGHT);
        until("the demo question", () -> FormWidget.getCurrent() instanceof Dialog);
        press(SOFT_RIGHT);
        until("the briefing", () -> FormWidget.getCurrent() instanceof BriefingScreen);
        assertEquals(0, MainCanvas.currentLevel);
        press(FIRE);
        clearLevel(0);
        afterLevelMenu();
        // DOWN and FIRE on the after-level menu return to the main menu. exitAndStart then saves
        // and restarts, so the next FIRE continues the saved campaign into the briefing.
        press(DOWN);
        press(FIRE);
        until("the menu", () -> FormWidget.getCurrent() instanceof MainMenuScreen);
        exitAndStart();
        press(FIRE);
        refuseActivation();
        press(FIRE);
        clearLevel(0);
        // paid from here on, for the later levels
        MainCanvas.featureUnlocked = false;
    }

    @Test
    public void c_resultsAfterLevelMenuBriefingOfTwoLevelsNextLevel() throws Exception {
        // Starts from the level-complete dialog that test b left up.
        press(FIRE);
        until("the results", () -> FormWidget.getCurrent() instanceof OptionDialog);
        // The "}}" is the same separator the high-score rows put between name and score. The
        // message is the whole text, so a failure shows what was drawn.
        assertTrue(texts(FormWidget.getCurrent()), texts(FormWidget.getCurrent()).indexOf("}}") > 0);
        FormWidget results = FormWidget.getCurrent();
        press(FIRE);
        // Results and after-level menu share a class, so the second dialog is told apart by
        // identity.
        until("the after-level menu", () -> FormWidget.getCurrent() instanceof OptionDialog && FormWidget.getCurrent() != results);
        assertEquals("the campaign is kept", 1, MainCanvas.progress);
        assertEquals(1000, MainCanvas.score);
        press(UP);
        press(FIRE);
        until("the briefing", () -> FormWidget.getCurrent() instanceof BriefingScreen);
        BriefingScreen briefing = (BriefingScreen) FormWidget.getCurrent();
        // Moving the briefing's cursor is animated, so each step is checked through currentSlot or
        // animating rather than right after the key.
        until("the cursor on level 2", () -> get(briefing, "currentSlot").equals(1));
        Object second = get(briefing, "preview");
        press(LEFT);
        press(RIGHT);
        until("the cursor at rest on level 2 again", () -> get(briefing, "animating").equals(false));
        press(LEFT);
        // The level 1 preview must be a new object, not the one kept from level 2.
        until("the level 1 preview", () -> get(briefing, "currentSlot").equals(0) && get(briefing, "preview") != second);
        // The second RIGHT goes past the last open level; the wait then expects the cursor to rest
        // on level 2 (slot 1).
        press(RIGHT);
        press(RIGHT);
        until("the cursor on level 2", () -> get(briefing, "currentSlot").equals(1));
        press(FIRE);
        until("level 2", () -> FormWidget.getCurrent() instanceof GameScene && MainCanvas.currentLevel == 1);
    }

    @Test
    public void d_shopBuysTwoGunsRefusesThirdTheyFlyNextLevel() throws Exception {
        // 1200 here plus the 1000 from test a gives the bonus of 2200 checked in the shop.
        clearLevel(1200);
        afterLevelMenu();
        press(FIRE);
        until("the shop", () -> FormWidget.getCurrent() instanceof UpgradeMenu);
        assertEquals(2200, MainCanvas.bonus);
        // SOFT_LEFT opens the gun list, which is stacked over the category screen.
        press(SOFT_LEFT);
        until("the guns", () -> FormWidget.getCurrent().previous instanceof UpgradeMenu);
        // 2200 − 500 = 1700, then 1700 − 550 = 1150. The third gun costs 1500, which is more than
        // 1150, so it is refused and the money stays at 1150.
        buy(500, 1700);
        press(RIGHT);
        buy(550, 1150);
        press(RIGHT);
        buy(1500, 1150);
        press(SOFT_RIGHT);
        // SOFT_RIGHT goes back to the categories (mode 0), whose amount line must show the same
        // 1150.
        until("the categories", () -> FormWidget.getCurrent() instanceof UpgradeMenu && get(FormWidget.getCurrent(), "mode").equals((byte) 0));
        assertEquals(Painter.getString(110) + ": 1150", get(FormWidget.getCurrent(), "amountText"));
        showsItsItem(FormWidget.getCurrent());
        press(SOFT_RIGHT);
        // The shop itself is excluded, so the wait ends only once the shop has closed.
        until("the after-level menu", () -> FormWidget.getCurrent() instanceof OptionDialog
                && !(FormWidget.getCurrent() instanceof UpgradeMenu));
        press(UP);
        press(FIRE);
        until("the briefing", () -> FormWidget.getCurrent() instanceof BriefingScreen);
        press(FIRE);
        until("level 3", () -> FormWidget.getCurrent() instanceof GameScene && MainCanvas.currentLevel == 2);
        assertTrue(MainCanvas.playerShip.hasWeaponType((byte) 21));
        assertTrue(MainCanvas.playerShip.hasWeaponType((byte) 30));
        assertFalse(MainCanvas.playerShip.hasWeaponType((byte) 25));
    }

    @Test
    public void e_gameCompletedTwiceTwoNamesIntoTheHighScores() throws Exception {
        // The campaign's running score, to which the final level's 3000 is added in the first
        // high-score row.
        int before = MainCanvas.score;
        completeGame(3000);
        enterName("AB");
        assertEquals("1. AB}}" + (before + 3000), highScoreRows()[0]);
        press(FIRE);
        until("the menu", () -> FormWidget.getCurrent() instanceof MainMenuScreen);
        // Item 0 starts a new campaign; because one is saved, the overwrite question comes first,
        // and FIRE accepts it.
        open(0);
        until("the overwrite question", () -> FormWidget.getCurrent() instanceof Dialog);
        press(FIRE);
        until("the difficulty list", () -> FormWidget.getCurrent() instanceof OptionDialog);
        assertEquals("a new campaign", 0, MainCanvas.progress);
        // FIRE keeps the difficulty list's default entry.
        press(FIRE);
        until("the briefing", () -> FormWidget.getCurrent() instanceof BriefingScreen);
        press(FIRE);
        // This campaign starts from 0, so its row reads 2000 and ranks second under the first
        // game's higher total.
        completeGame(2000);
        // On the keypad, repeated 2s cycle one key and the 3 starts a second letter. The field
        // holds two letters until typeName erases the last one, leaving C.
        typeName("2223", "C");
        assertEquals("2. C}}2000", highScoreRows()[1]);
        press(FIRE);
        until("the menu", () -> FormWidget.getCurrent() instanceof MainMenuScreen);
        // Item 4 opens the high-score table, which must now hold exactly the two names.
        open(4);
        until("the high scores", () -> FormWidget.getCurrent() instanceof OptionDialog);
        assertEquals(2, highScoreRows().length);
        press(SOFT_RIGHT);
        until("the menu", () -> FormWidget.getCurrent() instanceof MainMenuScreen);
    }

    @Test
    public void f_exitSavesTheCampaignTheNextStartContinuesIt() throws Exception {
        // Captured before the exit, which saves them, so each can be compared with what the next
        // start loads.
        int progress = MainCanvas.progress, score = MainCanvas.score, bonus = MainCanvas.bonus, difficulty = MainCanvas.difficulty;
        exitAndStart();
        assertEquals(progress, MainCanvas.progress);
        assertEquals(score, MainCanvas.score);
        assertEquals(bonus, MainCanvas.bonus);
        assertEquals(difficulty, MainCanvas.difficulty);
        assertEquals(2, MainCanvas.highScores.size());
        press(FIRE);
        until("the briefing", () -> FormWidget.getCurrent() instanceof BriefingScreen);
        // completeGame set progress to levelCount, so the continued campaign's briefing opens on
        // that level.
        assertEquals(MainCanvas.levelCount, MainCanvas.currentLevel);
    }

    @Test
    public void g_layoutFormOpensFromALinkItsLineTreeAndLinkTakeKeys() throws Exception {
        // A bare form holding just one link is pushed by hand, so SOFT_LEFT has only the link to
        // act on.
        ImageItem link = new ImageItem();
        link.setLink("/forms/none.xml");
        FormWidget start = new FormWidget(MainCanvas.viewport, false);
        start.getItems().add(link);
        start.layout();
        start.setFocused(true);
        FormWidget.pushScene(start);
        press(SOFT_LEFT);
        // Checked straight away, because an empty layout leaves no later form to wait for.
        assertTrue("a layout with no element opens no form", FormWidget.getCurrent() == start);
        link.setLink("/forms/all.xml");
        press(SOFT_LEFT);
        until("the layout form", () -> FormWidget.getCurrent() != start);
        FormWidget form = FormWidget.getCurrent();
        press(DOWN);
        assertEquals("abc", focused());
        ui2.TextField line = (ui2.TextField) ((ItemList) form).innermostChild();
        // Three game-loop passes of Left (key bit 4) held since the first repeat's time.
        int heldFrom = MainCanvas.currentTime - line.repeatDelay;
        for (int pass = 0; pass < 3; pass++) {
            line.handleKey(pass == 0, heldFrom, 4);
        }
        assertEquals("Left held to its first repeat moves twice", 1, line.getCaret());
        // Two RIGHTs put the caret back at 3, so the erase key removes the c.
        press(RIGHT);
        press(RIGHT);
        press(SOFT_LEFT);
        assertEquals("the erase key", "ab", focused());
        press(DOWN);
        press(DOWN);
        // Two DOWNs move focus into the list; SOFT_LEFT, DOWN and SOFT_LEFT then choose its second
        // entry.
        assertTrue(((ItemList) form).innermostChild().parent instanceof ListMenu);
        press(SOFT_LEFT);
        press(DOWN);
        press(SOFT_LEFT);
        assertEquals("the list choice", "Two", focused());
        press(DOWN);
        assertEquals("Tree", focused());
        // The tree node's parent is kept so that its item count can be checked after each toggle.
        Menu tree = ((ItemList) form).innermostChild().parent;
        press(SOFT_LEFT);
        assertEquals("expanded", 2, tree.getItems().size());
        press(SOFT_LEFT);
        assertEquals("collapsed", 1, tree.getItems().size());
        press(UP);
        press(UP);
        // Two UPs return focus to the image link; its SOFT_LEFT must open the form it links to.
        assertTrue(((ItemList) form).innermostChild() instanceof ImageItem);
        press(SOFT_LEFT);
        until("the linked form", () -> FormWidget.getCurrent() != form);
    }

    /** From the level-complete dialog: the results, then the after-level menu. */
    private static void afterLevelMenu() throws Exception {
        press(FIRE);
        until("the results", () -> FormWidget.getCurrent() instanceof OptionDialog);
        FormWidget results = FormWidget.getCurrent();
        press(FIRE);
        until("the after-level menu", () -> FormWidget.getCurrent() instanceof OptionDialog && FormWidget.getCurrent() != results);
    }

    /** Exits from the main menu, which saves the campaign, and starts the game again. */
    private static void exitAndStart() throws Exception {
        // Item 5 is the main menu's exit.
        open(5);
        until("the exit question", () -> FormWidget.getCurrent() instanceof Dialog);
        // The loop thread is found from its live stack, so it must be captured before FIRE ends
        // it.
        Thread loop = loop();
        press(FIRE);
        until("the game ended", () -> !loop.isAlive());
        startGame();
    }

    /** The demo question on level 2 over the briefing; Yes is refused and the briefing is back on level 1. */
    private static void refuseActivation() throws Exception {
        // Both the dialog and currentLevel 1 are required, so an earlier dialog cannot end the
        // wait.
        until("the demo question", () -> FormWidget.getCurrent() instanceof Dialog && MainCanvas.currentLevel == 1);
        assertTrue(FormWidget.getCurrent().previous instanceof BriefingScreen);
        FormWidget question = FormWidget.getCurrent();
        press(FIRE);
        until("the activation answer", () -> FormWidget.getCurrent() instanceof Dialog && FormWidget.getCurrent() != question);
        // While the answer dialog is still up, the level is already back at index 0.
        assertEquals(0, MainCanvas.currentLevel);
        assertTrue(MainCanvas.featureUnlocked);
        press(FIRE);
        until("the briefing on level 1", () -> FormWidget.getCurrent() instanceof BriefingScreen
                && get(FormWidget.getCurrent(), "currentSlot").equals(0));
    }

    /** Turns the main menu's ring to the item and opens it. */
    private static void open(int item) throws Exception {
        // selectedIndex is a boxed Integer, so it is compared with equals and item is autoboxed.
        while (!get(FormWidget.getCurrent(), "selectedIndex").equals(item)) {
            press(RIGHT);
        }
        press(FIRE);
    }

    /** From a level start, plays the campaign to its end as one that reached the last level. */
    private static void completeGame(int points) throws Exception {
        clearLevel(0);
        afterLevelMenu();
        // Raising progress after the first clearance opens every level in the briefing.
        MainCanvas.progress = MainCanvas.levelCount;
        press(UP);
        press(FIRE);
        until("the briefing", () -> FormWidget.getCurrent() instanceof BriefingScreen);
        // RIGHT is pressed levelCount − currentLevel times, counted from the level at entry. For
        // example, from level 0 with a levelCount of 3 that is three presses, ending on slot 3.
        for (int i = MainCanvas.currentLevel; i < MainCanvas.levelCount; i++) {
            press(RIGHT);
        }
        press(FIRE);
        until("the last level", () -> FormWidget.getCurrent() instanceof GameScene && MainCanvas.currentLevel == MainCanvas.levelCount);
        clearLevel(points);
        // FIRE on the level-complete dialog shows the results, and FIRE on those brings up the
        // name entry.
        press(FIRE);
        until("the results", () -> FormWidget.getCurrent() instanceof OptionDialog);
        press(FIRE);
        until("the name entry", () -> FormWidget.getCurrent() instanceof Dialog);
    }

    /** Picks each letter from the grid, erases past the start once (nothing to erase), then OK. */
    private static void enterName(String name) throws Exception {
        // The field is taken by reflection so that its text can be checked directly.
        Widget field = (Widget) get(FormWidget.getCurrent(), "textField");
        // SOFT_LEFT adds the focused letter. The first SOFT_RIGHT erases it, and the second erases
        // from an empty field, which must leave it empty.
        press(SOFT_LEFT);
        press(SOFT_RIGHT);
        press(SOFT_RIGHT);
        assertEquals("", field.text);
        for (int i = 0; i < name.length(); i++) {
            // RIGHT steps through the grid until the wanted letter has focus.
            while (!focused().equals(name.substring(i, i + 1))) {
                press(RIGHT);
            }
            press(SOFT_LEFT);
        }
        assertEquals(name, field.text);
        submitName();
    }

    /** Types the digits into the name field on the keypad in capitals (star twice), erases the last letter, then OK. */
    private static void typeName(String digits, String name) throws Exception {
        Widget field = (Widget) get(FormWidget.getCurrent(), "textField");
        // UP moves focus until the text field itself is the innermost focused widget.
        while (((ItemList) FormWidget.getCurrent()).innermostChild() != field) {
            press(UP);
        }
        press('*');
        press('*');
        for (int i = 0; i < digits.length(); i++) {
            press(digits.charAt(i));
        }
        // Multi-tap letters appear only after the key timing settles, so the wait is on the
        // field's length.
        until("the typed letters", () -> field.text.length() == name.length() + 1);
        press(SOFT_RIGHT);
        assertEquals(name, field.text);
        submitName();
    }

    /** Moves down to OK and presses it. */
    private static void submitName() throws Exception {
        // Painter.getString(14) is the OK label's text. Focus moves down until it matches.
        while (!focused().equals(Painter.getString(14))) {
            press(DOWN);
        }
        press(FIRE);
        until("the high scores", () -> FormWidget.getCurrent() instanceof OptionDialog);
    }

    /** The text of the innermost focused widget (a letter of the grid, or OK). */
    private static String focused() {
        return ((ItemList) FormWidget.getCurrent()).innermostChild().text;
    }

    private static String[] highScoreRows() {
        // The rows are either in a menu that is the dialog's first item, or in the dialog's own
        // items. texts joins them as "own text|row|row…", so everything up to the first '|' is
        // dropped and the rest is split, for example "T|1. AB}}4200|2. C}}2000" gives two rows.
        String rows = texts(((Menu) FormWidget.getCurrent()).getItems().elementAt(0) instanceof Menu
                ? (Widget) ((Menu) FormWidget.getCurrent()).getItems().elementAt(0) : FormWidget.getCurrent());
        return rows.substring(rows.indexOf('|') + 1).split("\\|");
    }

    /** Buys the selected gun; the price and the money left are as given (a refusal keeps the money). */
    private static void buy(int price, int left) throws Exception {
        FormWidget shop = FormWidget.getCurrent();
        showsItsItem(shop);
        // The title ends with ": " and the price of the selected gun.
        assertTrue(((String) get(shop, "titleText")).endsWith(": " + price));
        press(SOFT_LEFT);
        until("the purchase answer", () -> FormWidget.getCurrent() instanceof Dialog);
        // The bonus is read while the answer dialog shows, so the purchase or refusal is already
        // applied.
        assertEquals(left, MainCanvas.bonus);
        press(FIRE);
        // Waits for the same gun-list instance, so the shop is not rebuilt.
        until("the guns", () -> FormWidget.getCurrent() == shop);
        showsItsItem(shop);
    }

    /** The name drawn over the shop's slots is its selected item's alone: no other text box is painted on top. */
    private static void showsItsItem(FormWidget shop) throws Exception {
        String name = ((ListItem) get(shop, "selectedItem")).name;
        // A null overlay counts as passing, so this fails only when some other text is on top.
        until("only the name " + name, () -> OverlayManager.getInstance().getCurrent() == null
                || name.equals(OverlayManager.getInstance().getCurrent().text));
    }

    /** Plays the loaded level to its end: every spawn done and every enemy shot, for the given score. */
    private static void clearLevel(int points) throws Exception {
        // Waiting for spawnIndex above 0 means the level has started spawning before it is
        // tampered with.
        until("a level", () -> FormWidget.getCurrent() instanceof GameScene && (Integer) get(FormWidget.getCurrent(), "spawnIndex") > 0);
        GameScene scene = (GameScene) FormWidget.getCurrent();
        // Sets the static score the level reports when it ends.
        GameScene.score = points;
        set(scene, "spawnIndex", get(scene, "spawnCount"));
        // spawnIndex now equals spawnCount, so nothing more spawns. Each live actor is then set to
        // zero health, which lets the level's own check finish it.
        Vector live = (Vector) get(scene, "liveActors");
        for (int i = 0; i < live.size(); i++) {
            ((Enemy) live.elementAt(i)).health = 0;
        }
        until("the level-complete dialog", () -> FormWidget.getCurrent() instanceof Dialog);
    }

    private static String texts(Widget widget) {
        // A null text counts as empty. Each child of a Menu is added depth-first after a '|', so a
        // menu "T" holding "a" and "b" gives "T|a|b".
        StringBuffer all = new StringBuffer(widget.text == null ? "" : widget.text);
        for (int i = 0; widget instanceof Menu && i < ((Menu) widget).getItems().size(); i++) {
            all.append('|').append(texts((Widget) ((Menu) widget).getItems().elementAt(i)));
        }
        return all.toString();
    }

    private static void quit() throws Exception {
        // Captured before running is cleared, because loop finds the thread only while it is
        // inside MainCanvas.run.
        Thread loop = loop();
        MainCanvas.running = false;
        until("the game ended", () -> !loop.isAlive());
    }

    private static Thread loop() {
        // Returns the first thread with any frame in MainCanvas.run, or null if no thread is
        // inside it.
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            for (StackTraceElement call : thread.getStackTrace()) {
                if (call.getClassName().equals(MainCanvas.class.getName()) && call.getMethodName().equals("run")) {
                    return thread;
                }
            }
        }
        return null;
    }

    /** Presses and releases a key once the game loop has taken the press. */
    private static void press(int code) throws Exception {
        keys.keyPressed(code);
        delivered();
        // The press counts as taken once the loop has cleared inputPending or keyState is 0. Only
        // then is the key released, so the press is not let go before the loop has read it.
        until("the key taken", () -> !(Boolean) get(MainCanvas.instance, "inputPending")
                || (Short) get(MainCanvas.instance, "keyState") == 0);
        keys.keyReleased(code);
        delivered();
    }

    /** Waits until the event thread has handed on every key event posted so far. */
    private static void delivered() throws Exception {
        // A one-element array, because the lambda can only capture an effectively final variable.
        // callSerially runs it after the events queued before it.
        final boolean[] ran = {false};
        Display.getDisplay(midlet).callSerially(() -> ran[0] = true);
        until("the key events", () -> ran[0]);
    }

    private static Object get(Object owner, String name) throws Exception {
        return field(owner.getClass(), name).get(owner);
    }

    private static void set(Object owner, String name, Object value) throws Exception {
        field(owner.getClass(), name).set(owner, value);
    }

    private static Field field(Class type, String name) throws Exception {
        // Climbs the superclasses until the field is found. Once the class with no superclass is
        // reached, the last NoSuchFieldException is thrown.
        for (; ; type = type.getSuperclass()) {
            try {
                Field field = type.getDeclaredField(name);
                // Opens private fields to both get and set.
                field.setAccessible(true);
                return field;
            } catch (NoSuchFieldException e) {
                if (type.getSuperclass() == null) {
                    throw e;
                }
            }
        }
    }

    private static void until(String what, Callable<Boolean> done) throws Exception {
        // Polls every 10 ms for up to 15 seconds. The failure names what was awaited and the form
        // then on top.
        for (long end = System.currentTimeMillis() + 15000; !done.call(); Thread.sleep(10)) {
            if (System.currentTimeMillis() > end) {
                fail("no " + what + " (now " + FormWidget.getCurrent() + ")");
            }
        }
    }
}
