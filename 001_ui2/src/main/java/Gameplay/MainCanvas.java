/*
 * Runs a MIDP game canvas on one thread, started by startLoop. On its first passes the thread
 * shows a logo, then sets up sounds, fonts, atlases, saved options and a cover form; after that,
 * each pass handles keys, updates the current form and loads levels on request. Most passes end by
 * asking for a repaint and waiting on the canvas monitor until paint has drawn the frame and
 * cleared repaintPending, so loop and paint take turns. KEYPRESSED and KEYRELEASED fold key events
 * into one keyState bitmask, and handleKeyInput routes it on the loop thread to the form's buttons
 * or its key handler. Game progress, options and high scores sit in static fields and persist
 * through loadOptions and saveOptions as one record with a fixed field order.
 */
package Gameplay;

import app.game.AttackPattern;
import app.game.GameScene;
import app.game.LevelLoader;
import app.game.PlayerShip;

import anim.TileLayer;

import shop.MainMenuScreen;
import shop.OptionDialog;

import ui.ActionButton;
import ui.FormWidget;
import ui.TextField;
import ui.Widget;

import ui2.BorderedItem;
import ui2.ImageItem;
import ui2.WrappedText2;

import graphics.AsyncLoader;
import graphics.Atlas;
import graphics.Font;
import graphics.FrameInfo;
import graphics.LoadingIndicator;
import graphics.Painter;
import graphics.SoundPlayer;

import com.hellomoto.fullscreen.FullCn;
import com.hellomoto.fullscreen.game.GAMECANVAS;

import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MainCanvas extends GAMECANVAS implements Runnable {
    /**
     * Bitmask of held keys built by KEYPRESSED and cleared by KEYRELEASED, handleKeyInput,
     * hideNotify and showNotify; 0 means no pending key.
     */
    private short keyState;
    public static Atlas winResources;
    public static Atlas interfaceResources;
    public static boolean running;
    private boolean needsInit;
    private boolean showingLogo;
    /**
     * Game time at which the logo was first shown, or -1 once the logo phase is over; paint draws
     * the logo only while it is not -1.
     */
    private int stateStartTime;
    private Image logoImage;
    public static short screenWidth;
    public static short screenHeight;
    /**
     * Set by run before each repaint and cleared by paint; run waits on this canvas while it is
     * true.
     */
    private boolean repaintPending;
    private static long startTime;
    public static int currentTime;
    private static boolean paused;
    public static FrameInfo viewport;
    public static boolean sfxEnabled;
    public static byte difficulty;
    public static int currentLevel;
    public static int progress;
    public static int levelCount;
    public static boolean musicOn;
    public static int score;
    public static int bonus;
    public static LoadingIndicator loadingIndicator;
    /**
     * Game time of the last paint that drew the loading indicator; run compares it with pauseDelay
     * to space out repaints while loading.
     */
    private int lastPaintTime;
    private int pauseDelay;
    public static PlayerShip playerShip;
    public static boolean featureUnlocked = true;
    public static boolean pendingLoad;
    /**
     * Set when pendingLoad is taken; on the next loop pass the win assets are unloaded and the
     * level file is loaded.
     */
    private static boolean resultPending;
    public static MainCanvas instance;
    /**
     * The cover form pushed during setup; while it is still current, the first key swaps it for
     * the main menu.
     */
    private FormWidget lastScene;
    public static int SOUND_MENU;
    public static int SOUND_WIN;
    public static int SOUND_LOSE;
    private static boolean winResourcesLoaded;
    /**
     * Total milliseconds spent paused, subtracted by getGameTime so game time stops during a
     * pause.
     */
    private static int pausedTime;
    /**
     * Game time at which the current pause began, or -1 when not paused.
     */
    private static int pauseStart;
    public static boolean repaintNeeded;
    private Graphics graphics;
    /**
     * Debug lines drawn at the top left by paint; loadWinResources sets the list back to null.
     */
    private static Vector messages;
    public static String statusText;
    public static String statusTextB;
    public static String statusTextC;
    private long frameStartTime;
    private long frameEndTime;
    private String pendingMessage;
    private float progressFraction;
    private int lastInputTime;
    /**
     * True from a key press until handleKeyInput has passed the key on, so the form can tell a new
     * press from a held key.
     */
    private boolean inputPending;
    public static Vector highScoreNames;
    public static Vector highScores;

    public MainCanvas() {
        // The canvas is put into full-screen mode and published as instance before any thread
        // starts.
        super(false);
        this.keyState = 0;
        this.stateStartTime = -1;
        this.frameStartTime = 0L;
        this.frameEndTime = 0L;
        this.pendingMessage = "";
        this.progressFraction = 0.0f;
        // Minimum milliseconds between repaints while the loading indicator is active.
        this.pauseDelay = 500;
        this.setFullScreenMode(true);
        instance = this;
    }

    public final void startLoop() {
        // showingLogo makes the first loop pass load and show the logo before any other setup.
        running = true;
        this.showingLogo = true;
        (new Thread(this)).start();
    }

    public final void run() {
        while (MainCanvas.running) {
            // Read once per pass, so every step of this pass sees the same time value.
            MainCanvas.currentTime = getGameTime();
            if (this.showingLogo) {
                this.stateStartTime = MainCanvas.currentTime;
                this.showingLogo = false;
                this.needsInit = true;
                // The screen size is fixed at 320 by 240 here rather than read from the canvas,
                // and paint, the viewport and the cover form all use these values.
                screenWidth = 320;
                screenHeight = 240;
                this.logoImage = Painter.loadImage("logo_shamrock.png");
            } else if (this.needsInit) {
                // Runs on the second pass, after one frame has already painted the logo, so the
                // slow loading below happens while the logo is on screen.
                this.needsInit = false;
                SoundPlayer.reset(3);
                // The three registrations follow the order of the SOUND_MENU, SOUND_WIN and
                // SOUND_LOSE values 0, 1 and 2.
                SoundPlayer.register("/menu", 0, -1);
                SoundPlayer.register("/win", 0, 1);
                SoundPlayer.register("/lose", 0, 1);
                // The interface atlas, fonts and win assets must be loaded before resetGame and
                // loadOptions. loadOptions writes into the playerShip that resetGame creates.
                Painter.preload("interface.obj");
                Painter.preload("interface.obj", "interface.png");
                interfaceResources = Painter.loadAtlas("interface.obj", "interface.png");
                // Fonts are registered under ids 1, 0 and 2, and Font.getFont((byte)1) below looks
                // them up by that id. Ids 1 and 2 share the same font files.
                Font.register(new Font("font.obj", "font.png", (byte)1));
                Font.register(new Font("font2.obj", "font2.png", (byte)0));
                Font.register(new Font("font.obj", "font.png", (byte)2));
                MainCanvas.loadWinResources();
                MainCanvas.resetGame();
                this.loadOptions();
                // Set before any form is built, so every button created afterwards sees it.
                ActionButton.compact = true;

                // Set the default panels for the overlay manager.
                OverlayManager.setView(new BorderedItem(65, 63, 66, 69, 68, 64, 67, 70));
                BorderedItem fieldBorder;
                (fieldBorder = new BorderedItem(60, 97, 92, 96, 94, 98, 93, 95)).backColor = 0;

                OverlayManager.getInstance();
                TextField.border = fieldBorder;
                OverlayManager.getInstance().setMargin(3);

                // The shared full-screen frame, which handleKeyInput also uses to build the main
                // menu.
                viewport = new FrameInfo(0, 0, screenWidth, screenHeight);
                // The strings must be loaded before the title below reads string 4.
                Painter.loadStrings(MIDlet.getInstance(), "/ru.str");
                FormWidget cover;
                (cover = new FormWidget(new FrameInfo(0, 0, screenWidth, screenHeight), false)).backColor = 16777215;
                cover.setBackground("cover.jpg", true);
                // If cover.jpg could not be loaded, a solid back colour is used instead.
                if (cover.getBackground() == null) {
                    cover.backColor = 2559753;
                }

                cover.setFocused(true);
                WrappedText2 title = new WrappedText2(Painter.getString(4), Font.getFont((byte)1));
                Widget titleWidget = title;
                title.setCentered(true);
                titleWidget.setPadding(7);
                titleWidget.setDock((byte)1);
                cover.getItems().add(titleWidget);
                ImageItem logo;
                (logo = new ImageItem("logo.png")).layout();
                // With a background, the logo is docked and centred by the form's layout; without
                // one, it is centred by hand and locked, e.g. a 100 by 50 logo on 320 by 240 goes
                // to (110, 95).
                if (cover.getBackground() != null) {
                    logo.setCenteredH(true);
                    logo.setDock((byte)1);
                } else {
                    logo.setX((MainCanvas.screenWidth - logo.getWidth()) / 2);
                    logo.setY((MainCanvas.screenHeight - logo.getHeight()) / 2);
                    logo.lock(true);
                }

                cover.getItems().add(logo);
                cover.layout();
                FormWidget.pushScene(cover);
                // Remembered so that handleKeyInput can tell when the cover is still showing.
                this.lastScene = cover;
                MainCanvas.repaintNeeded = true;
            } else if (this.stateStartTime + 3000 < MainCanvas.currentTime) {
                // On the first pass after the logo phase, the whole form is repainted once and the
                // logo is dropped from paint.
                if (this.stateStartTime != -1) {
                    MainCanvas.repaintNeeded = true;
                    this.stateStartTime = -1;
                }

                // Caps progress at levelCount (11 by default) in case other code pushed it past
                // the last level.
                if (MainCanvas.progress > MainCanvas.levelCount) {
                    MainCanvas.progress = MainCanvas.levelCount;
                }

                this.handleKeyInput();
                FormWidget.getCurrent().update();
                // While paused, the pass ends here without a repaint or wait, so the loop goes
                // straight on to the next pass.
                if (MainCanvas.paused) {
                    continue;
                }

                // This runs one pass after pendingLoad was taken, so the loading indicator has
                // already been painted before this blocking load begins.
                if (MainCanvas.resultPending) {
                    TileLayer.unload("interface_win.anm3");
                    Painter.unload("interface.obj", "interface_win.png");
                    MainCanvas.winResources = null;
                    winResourcesLoaded = false;
                    FormWidget.clearScreen();
                    String levelFile;
                    GameScene scene;
                    LevelLoader loader;
                    // Level files are numbered from 1, so currentLevel 0 loads "lvl1.xml". If
                    // loading fails, pushScene(null) keeps the current form.
                    if ((levelFile = "lvl" + (currentLevel + 1) + ".xml") != null && (loader = new LevelLoader(levelFile)).load()) {
                        GameScene level = (GameScene)loader.getLevel();
                        // Drops the loader's reference to its parser before the level loads its
                        // resources.
                        loader.parser = null;
                        level.loadResources();
                        scene = level;
                    } else {
                        scene = null;
                    }

                    // The screen is cleared both before and after the new scene is pushed.
                    FormWidget.pushScene(scene);
                    FormWidget.clearScreen();
                    MainCanvas.resultPending = false;
                }

                if (MainCanvas.loadingIndicator != null && MainCanvas.loadingIndicator.isActive()) {
                    MainCanvas.loadingIndicator.updateTimer();
                    // While the indicator is active, the repaint is skipped until pauseDelay ms
                    // have passed since its last paint, e.g. a paint at 210000 blocks repaints
                    // until 210500.
                    if (this.lastPaintTime + this.pauseDelay > MainCanvas.currentTime) {
                        continue;
                    }
                }

                // Taking the request only starts the indicator here; the level itself is loaded on
                // the following pass.
                if (MainCanvas.pendingLoad) {
                    MainCanvas.loadingIndicator.reset();
                    MainCanvas.loadingIndicator.activate();
                    MainCanvas.pendingLoad = false;
                    MainCanvas.resultPending = true;
                }
            }

            // Wait until paint() has drawn the frame.
            this.repaintPending = true;
            // paint clears repaintPending and calls notifyAll, which ends this wait, so the loop
            // never runs ahead of the display by more than one frame.
            this.repaint();
            synchronized(this) {
                try {
                    while(this.repaintPending) {
                        this.wait();
                    }
                } catch (InterruptedException e) {
                } catch (IllegalMonitorStateException e) {
                }
            }
        }

        // The loop only ends once running is false, so reaching here always asks the MIDlet to
        // destroy itself; errors are printed and not rethrown.
        if (!MainCanvas.running) {
            try {
                MIDlet.getInstance().destroyApp(false);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    }

    /** Starts the campaign over (the restart prompt's yes, whose next action 72 then asks the difficulty). */
    public static void restartLevel() {
        // Gives the same fresh ship and zeroed progress as the first start.
        resetGame();
    }

    public static void releaseSounds() {
        SoundPlayer.stop();
    }

    public static void playSound(int sound) {
        // Sound effects play only while sfxEnabled is true; otherwise the call does nothing.
        if (sfxEnabled) {
            SoundPlayer.play(sound);
        }

    }

    public static void resetGame() {
        // A new ship replaces the old one, so any references to the previous ship keep their old
        // state.
        playerShip = new PlayerShip();
        progress = 0;
        bonus = 0;
        currentLevel = 0;
        score = 0;
        playerShip.addEmptyGun((byte)20);
        playerShip.setSelectedSlot((byte)2);
        playerShip.setWeaponLevel((byte)3);
        playerShip.setHeroType((byte)13);
        playerShip.setControlMode((byte)1);
        // difficulty goes back to -1, the same as its value in the static initializer.
        difficulty = -1;
        musicOn = true;
    }

    public static void loadWinResources() {
        // The debug message list is cleared on every call, even when the assets are already
        // loaded.
        messages = null;
        // The assets load only once, until the level-loading step in run unloads them and clears
        // winResourcesLoaded.
        if (!winResourcesLoaded) {
            Painter.preload("interface.obj", "interface_win.png");
            winResources = Painter.loadAtlas("interface.obj", "interface_win.png");
            TileLayer.load("interface_win.anm3");
            winResourcesLoaded = true;
        }

    }

    public final void paint(Graphics g) {
        // Releases the Graphics held from the previous paint when the system passes a different
        // one.
        if (this.graphics != g) {
            Painter.releaseGraphics(this.graphics);
        }

        this.graphics = g;
        // The logo covers the whole screen until the logo phase ends and stateStartTime becomes
        // -1.
        if (this.logoImage != null && this.stateStartTime != -1) {
            g.setColor(16777215);
            g.fillRect(0, 0, screenWidth, screenHeight);
            g.drawImage(this.logoImage, screenWidth >> 1, screenHeight >> 1, 3);
        } else if (!this.needsInit && (loadingIndicator == null || !loadingIndicator.isActive())) {
            // A full repaint draws the current form and then the overlay; otherwise only a dirty
            // overlay is redrawn, leaving the rest of the last frame in place.
            if (repaintNeeded) {
                repaintNeeded = false;
                FormWidget.getCurrent().paint(g, FormWidget.getCurrent().getX(), FormWidget.getCurrent().getY());
                OverlayManager.getInstance().draw(g, 150);
            } else if (OverlayManager.getInstance().getCurrent() != null && OverlayManager.getInstance().getCurrent().dirty) {
                OverlayManager.getInstance().draw(g, 150);
            }

            // Up to three buttons get their overlay painted on every frame, told whether the
            // current form's kind is KIND_ACTIVE.
            ActionButton[] buttons = FormWidget.getCurrent().getButtons();

            for(int i = 0; buttons != null && i < 3; ++i) {
                if (buttons[i] != null) {
                    buttons[i].paintOverlay(g, FormWidget.getCurrent().kind == Widget.KIND_ACTIVE);
                }
            }
        }

        if (loadingIndicator != null && loadingIndicator.isActive()) {
            // Draw the loading indicator.
            int panelWidth = (screenWidth << 3) / 10;
            int panelHeight = screenHeight / 10;
            OverlayManager.getInstance();
            OverlayManager.drawPattern(g, 0);
            OverlayManager.getInstance();
            OverlayManager.drawPanel(g, (screenWidth - panelWidth) >> 1, (screenHeight - panelHeight) >> 1, panelWidth, panelHeight, 10);

            loadingIndicator.draw(g, screenWidth >> 1, screenHeight >> 1);
            // Records when the indicator was last drawn, which run uses to limit repaints during
            // loading.
            lastPaintTime = currentTime;
        }

        // Each message line is 20 px below the previous one, starting 5 px from the top left.
        for(int line = 0; messages != null && line < messages.size(); ++line) {
            String message;
            if ((message = (String)messages.elementAt(line)) != null) {
                g.drawString(message, 5, 5 + line * 20, 20);
            }
        }

        g.drawRect(screenWidth, screenHeight, 1, 1);

        // This must come last in paint: it releases the loop thread waiting in run.
        synchronized(this) {
            try {
                repaintPending = false;
                notifyAll();
            } catch (IllegalMonitorStateException e) {
            }
        }
    }

    /**
     * With timerOnly true, only game time is frozen or resumed and the paused flag is left as it
     * is; repeated pauses or resumes are ignored through the pauseStart sentinel.
     */
    public static synchronized void setPaused(boolean pause, boolean timerOnly) {
        if (!timerOnly) {
            paused = pause;
        }

        if (pause && pauseStart == -1) {
            pauseStart = MainCanvas.getGameTime();
        } else if (!pause && pauseStart != -1) {
            // A pause from 210000 to 214000 adds 4000 to pausedTime, so game time resumes at about
            // 210000; currentTime is refreshed at once so the loop does not see a jump.
            pausedTime += MainCanvas.getGameTime() - pauseStart;
            MainCanvas.currentTime = MainCanvas.getGameTime();
            pauseStart = -1;
        }

    }

    /**
     * The list is created on first use and is shown by paint on every frame until loadWinResources
     * clears it.
     */
    public static void addMessage(String text) {
        if (messages == null) {
            messages = new Vector();
        }

        messages.addElement(text);
    }

    /**
     * Called only from the loop thread and synchronized with the key handlers, so keyState is not
     * changed halfway through routing.
     */
    private synchronized void handleKeyInput() {
        // Keys wait while paused or while the overlay animates; keyState is kept, so the key is
        // handled once those end.
        if (!MainCanvas.paused && keyState != 0 && !OverlayManager.getInstance().isAnimating()) {
            // Any key on the cover opens the main menu, then disposes of the cover and forgets it
            // so this branch does not run again.
            if (lastScene == FormWidget.getCurrent()) {
                MainMenuScreen menu;
                (menu = new MainMenuScreen(viewport, true)).previous = null;
                FormWidget.pushScene(menu);
                repaintNeeded = true;
                lastScene.dispose();
                lastScene = null;
                keyState = 0;
            } else {
                repaintNeeded = true;
                // Only the values 1024, 2048, 512 and 4096 on their own go to the buttons;
                // combined bits, such as fire with a direction, go straight to the form.
                if (keyState == 1024 || keyState == 2048 || keyState == 512 || keyState == 4096) {
                    ActionButton[] buttons = FormWidget.getCurrent().getButtons();
                    int activated = 0;

                    // Figure out if any of the buttons were activated.
                    for(int i = 0; i < 3; ++i) {
                        // The first of the three buttons that maps this key runs its actions, and
                        // the search stops there.
                        if (buttons[i] != null && buttons[i].actionFor(keyState) != 0) {
                            buttons[i].runActions();
                            ++activated;
                            break;
                        }
                    }

                    // If none of the buttons were activated, let fire run a soft key action.
                    if (activated == 0 && keyState == 512) {
                        // For a lone fire press, if the form is not busy, the button at index 0 is
                        // tried with code 2048, then the button at index 2 with code 1024.
                        if ((!FormWidget.getCurrent().isBusy())) {
                            // The left button is tried first, then the right one.
                            if (buttons[0] != null && buttons[0].actionFor((short) 2048) != 0) {
                                buttons[0].runActions();
                                ++activated;
                            } else if (buttons[2] != null && buttons[2].actionFor((short) 1024) != 0 &&
                                        (buttons[0] == null || buttons[0].actionFor((short) 2048) == 0)) {
                                buttons[2].runActions();
                                ++activated;
                            }
                        }
                    }

                    // In a game scene the fire bit stays set so a held fire key keeps acting;
                    // every other key, and any key outside a game scene, is cleared after one use.
                    if (!(FormWidget.getCurrent() instanceof GameScene)) {
                        keyState = 0;
                    } else {
                        if ((keyState & 512) == 0) {
                            keyState = 0;
                        }
                    }

                    // A key used by a button is not passed on to the form.
                    if (activated != 0) {
                        inputPending = false;
                        keyState = 0;
                        return;
                    }
                }

                // The form gets the key, whether it is a new press and the time of the press.
                FormWidget.getCurrent().handleKey(inputPending, lastInputTime, keyState);
                inputPending = false;
            }
        }
    }

    /**
     * In a game scene only the bits for the released key are cleared, so other held directions and
     * fire remain; outside a game scene any release clears all bits.
     */
    public final void KEYRELEASED(int key) {
        if (FormWidget.getCurrent() instanceof GameScene) {
            // Releases before setup or with no held keys are ignored.
            if (needsInit || keyState == 0) {
                return;
            }

            int action = -1;

            // getGameAction may throw for codes with no game action, in which case action stays -1
            // and falls to the default case.
            try {
                action = this.getGameAction(key);
            } catch (IllegalArgumentException e) {
            }

            // Soft keys, '*' and '#' clear every bit on release.
            switch(key) {
            case -7:
                keyState = 0;
                return;
            case -6:
                keyState = 0;
                return;
            case '#':
                keyState = 0;
                return;
            case '*':
                keyState = 0;
                return;
            // Each digit clears the bits its press sets: '1' clears up (1) and left (4), '3' up
            // and right (8), '7' down (2) and left, '9' down and right, '5' fire (512).
            case '1':
                if ((keyState & 4) == 4) {
                    keyState ^= 4;
                }

                if ((keyState & 1) == 1) {
                    keyState ^= 1;
                }

                return;
            case '2':
                if ((keyState & 1) == 1) {
                    keyState ^= 1;
                }

                return;
            case '3':
                if ((keyState & 1) == 1) {
                    keyState ^= 1;
                }

                if ((keyState & 8) == 8) {
                    keyState ^= 8;
                }

                return;
            case '4':
                if ((keyState & 4) == 4) {
                    keyState ^= 4;
                }

                return;
            case '5':
                if ((keyState & 512) == 512) {
                    keyState ^= 512;
                }

                return;
            case '6':
                if ((keyState & 8) == 8) {
                    keyState ^= 8;
                }

                return;
            case '7':
                if ((keyState & 4) == 4) {
                    keyState ^= 4;
                }

                if ((keyState & 2) == 2) {
                    keyState ^= 2;
                }

                return;
            case '8':
                if ((keyState & 2) == 2) {
                    keyState ^= 2;
                }

                return;
            case '9':
                if ((keyState & 8) == 8) {
                    keyState ^= 8;
                }

                if ((keyState & 2) == 2) {
                    keyState ^= 2;
                }

                return;
            default:
                // The standard Canvas game actions UP 1, LEFT 2, RIGHT 5, DOWN 6 and FIRE 8 clear
                // their own bits; any other action, or -1, clears all bits.
                switch(action) {
                case 1:
                    if ((keyState & 1) == 1) {
                        keyState ^= 1;
                    }

                    return;
                case 2:
                    if ((keyState & 4) == 4) {
                        keyState ^= 4;
                    }

                    return;
                case 3:
                case 4:
                case 7:
                default:
                    keyState = 0;
                    return;
                case 5:
                    if ((keyState & 8) == 8) {
                        keyState ^= 8;
                    }

                    return;
                case 6:
                    if ((keyState & 2) == 2) {
                        keyState ^= 2;
                    }

                    return;
                case 8:
                    if ((keyState & 512) == 512) {
                        keyState ^= 512;
                    }

                    return;
                }
            }
        } else {
            // Outside a game scene keys act once, so any release simply resets the state.
            keyState = 0;
        }
    }

  /**
   * Runs on the system event thread and only updates keyState and the press time; handleKeyInput
   * does the work on the loop thread.
   */
  protected final void KEYPRESSED(int key) {
	// Presses before setup ends are dropped.
	if (needsInit)
	    return;
    int action = -1;
    try {
	action = getGameAction(key);
    } catch (IllegalArgumentException e) { }

    // Save the time of the key press.
    lastInputTime = currentTime;
    // Marks a new press for handleKeyInput, which clears the flag once the key has been passed on.
    inputPending = true;
    // A focused field with a multi-tap editor takes the digits as KeyTable's codes (in digit order).
    Widget focus = FormWidget.getCurrent() == null ? null : FormWidget.getCurrent().innermostChild();
    // This check comes before the direction mapping, so a form with text input gets digit codes
    // instead of movement bits.
    if (key >= FullCn.KEY_NUM0 && key <= FullCn.KEY_NUM9 && focus != null && focus.getInput() != null) {
	keyState = (short) ui.KeyTable.keyCodes[key - FullCn.KEY_NUM0];
	return;
    }

    // Key state bits: 1 up, 2 down, 4 left, 8 right, 512 fire.
    switch (key) {
    // The two soft keys replace the whole state with 1024 or 2048 instead of adding bits.
    case -7:
	keyState = 1024;
	break;
    case -6:
	keyState = 2048;
	break;
    // Before a direction is set, its opposite is cleared, so up and down, or left and right, are
    // never held together.
    case FullCn.KEY_NUM1:
	if ((keyState & 2) == 2) { keyState ^= 2; }
	if ((keyState & 8) == 8) { keyState ^= 8; }
	// 5 is up (1) plus left (4); the diagonals below use 9 for up and right, 6 for down and left,
	// and 10 for down and right.
	keyState |= 5;
	break;
    case FullCn.KEY_NUM2:
	if ((keyState & 2) == 2) { keyState ^= 2; }
	keyState |= 1;
	break;
    case FullCn.KEY_NUM3:
	if ((keyState & 2) == 2) { keyState ^= 2; }
	if ((keyState & 4) == 4) { keyState ^= 4; }
	keyState |= 9;
	break;
    case FullCn.KEY_NUM4:
	if ((keyState & 8) == 8) { keyState ^= 8; }
	keyState |= 4;
	break;
    case FullCn.KEY_NUM6:
	if ((keyState & 4) == 4) { keyState ^= 4; }
	keyState |= 8;
	break;
    case FullCn.KEY_NUM7:
	if ((keyState & 1) == 1) { keyState ^= 1; }
	if ((keyState & 8) == 8) { keyState ^= 8; }
	keyState |= 6;
	break;
    case FullCn.KEY_NUM8:
	if ((keyState & 1) == 1) { keyState ^= 1; }
	keyState |= 2;
	break;
    case FullCn.KEY_NUM9:
	if ((keyState & 1) == 1) { keyState ^= 1; }
	if ((keyState & 4) == 4) { keyState ^= 4; }
	keyState |= 10;
	break;
    case FullCn.KEY_NUM5:
	// Fire is added to any held directions, so moving and firing can combine.
	keyState |= 512;
	break;
    case FullCn.KEY_STAR:
	keyState |= 0xb00;
	break;
    case FullCn.KEY_POUND:
	keyState |= 0x4000;
	break;
    default:
	// Keys not handled above fall back to their game action, with the same opposite-direction
	// clearing as the digits.
	switch (action) {
	case DOWN:
	    if ((keyState & 1) == 1) { keyState ^= 1; }
	    keyState |= 2;
	    break;
	case LEFT:
	    if ((keyState & 8) == 8) { keyState ^= 8; }
	    keyState |= 4;
	    break;
	case RIGHT:
	    if ((keyState & 4) == 4) { keyState ^= 4; }
	    keyState |= 8;
	    break;
	case UP:
	    if ((keyState & 2) == 2) { keyState ^= 2; }
	    keyState |= 1;
	    break;
	case FIRE:
	    keyState |= 512;
	    break;
	default:
	    break;
	}
    }
  }


    // Leave the game screen for a dialog when the canvas is hidden.
    protected final void hideNotify() {
        // When the canvas is hidden during play, the game scene is covered by a dialog, so showing
        // the canvas again does not drop straight back into play.
        if (FormWidget.getCurrent() instanceof GameScene) {
            FormWidget.pushScene(OptionDialog.createDialog((byte)6, null
                ));
        }
        // Clears held keys, since the release may come while the canvas is hidden and never
        // arrive.
        keyState = 0;
        repaintNeeded = true;
    }

    protected final void showNotify() {
        // A pause is lifted only when the canvas becomes visible again.
        if (MainCanvas.paused) {
            MainCanvas.setPaused(false, false);
        }
        keyState = 0;
        repaintNeeded = true;
    }

  // Add a high score to the list, keeping it sorted from highest to lowest.
  public static void addHighScore(String name, int score) {
	// The two lists are created together and kept in parallel: index i of the names belongs to
	// index i of the scores.
	if (highScoreNames == null) {
	    highScoreNames = new Vector();
	    highScores = new Vector();
	}

	boolean found = false;
	for (int cx = 0; cx < highScores.size(); cx++) {
	    int best = ((Integer)highScores.elementAt(cx)).intValue();
	    // A new score goes before the first strictly lower one, so ties go after existing entries,
	    // e.g. adding 400 to [500, 300] gives [500, 400, 300].
	    if (best < score) {
		highScores.insertElementAt(new Integer(score), cx);
		highScoreNames.insertElementAt(name, cx);
		found = true;
		break;
	    }
	}

	// If no lower score exists, the entry goes to the end, e.g. adding 300 to [500, 300] gives
	// [500, 300, 300]; the list has no size limit.
	if (highScores.size() == 0 || found == false) {
	    highScores.addElement(new Integer(score));
	    highScoreNames.addElement(name);
	}
  }


    /**
     * Load saved options, progress and high scores from the record store.
     */
    private void loadOptions() {
        // Must be called after resetGame, since it writes into the ship resetGame creates; with no
        // record, the defaults from resetGame stay.
        if (Painter.openRecord("options", 1)) {
            // The stored version is compared with the MIDlet version; the result is not used.
            Painter.readString().equals(((javax.microedition.midlet.MIDlet)MIDlet.getInstance()).getAppProperty("MIDlet-Version"));

            // Load high scores.
            byte count = Painter.readByte();
	    // The lists from the record replace any in memory; their count comes from the single byte
	    // saveOptions wrote.
	    highScoreNames = new Vector();
	    highScores = new Vector();
            for (int cx = 0; cx < count; cx++) {
            	String name = Painter.readString();
		highScoreNames.addElement(name);
		highScores.addElement(new Integer(Painter.readInt()));
            }

            // Any stored byte other than 1 turns the feature off.
            featureUnlocked = Painter.readByte() == 1;

            // Fields are read in exactly the order saveOptions writes them, so adding or moving a
            // field requires changing both methods.
            currentLevel = Painter.readInt();
            // Saved level and progress are capped at levelCount, e.g. a stored 15 becomes 11.
            if (currentLevel > levelCount) {
                currentLevel = levelCount;
            }

            progress = Painter.readInt();
            if (progress > levelCount) {
                progress = levelCount;
            }

            score = Painter.readInt();
            bonus = Painter.readInt();
            difficulty = Painter.readByte();
            playerShip.setWeaponLevel(Painter.readByte());
            playerShip.setHeroType(Painter.readByte());
            musicOn = Painter.readBoolean();

            // Each saved gun goes back into its own slot, over the gun that resetGame added; a
            // saved -1 leaves its slot empty.
            int gunCount = Painter.readInt();

            // Gun kinds are read in slot order, one byte per slot.
            for (int i = 0; i < gunCount; ++i) {
                playerShip.addEmptyGun(Painter.readByte());
            }

            // The selected slot is the last field, read after all the guns.
            playerShip.setSelectedSlot(Painter.readByte());
            Painter.closeRecord();
        }

    }

    /**
     * Save options, progress and high scores to the record store.
     */
    public static void saveOptions() {
        // Writes one record named "options" in the order that loadOptions reads: version, high
        // scores, feature flag, level, progress, score, bonus, difficulty, weapon level, hero
        // type, music, guns and selected slot.
        Painter.beginWrite();

        try {
            // Record the version.
            Painter.writeString(((javax.microedition.midlet.MIDlet)MIDlet.getInstance()).getAppProperty("MIDlet-Version"));

            // Save high scores.
            if (highScoreNames != null) {
            	// The score count is written as one byte ahead of the name and score pairs.
            	Painter.writeByte(highScoreNames.size());
            	for (int cx = 0; cx < ((int)highScoreNames.size()); cx++) {
                    Painter.writeString((String)(highScoreNames.elementAt(cx)));
                    Painter.writeInt(((Integer)(highScores.elementAt(cx))).intValue());
        	}
            } else {
        	Painter.writeByte(0);
            }
            Painter.writeByte(featureUnlocked ? 1 : 0);

            // Save the current level, progress, score and bonus.
            Painter.writeInt(currentLevel);
            Painter.writeInt(progress);
            Painter.writeInt(score);
            Painter.writeInt(bonus);
            Painter.writeByte(difficulty);
            Painter.writeByte(playerShip.weaponLevel);
            Painter.writeByte(playerShip.heroType);

            // Save music setting.
            Painter.writeBoolean(musicOn);
            // The number of gun slots comes first so loadOptions knows how many kind bytes follow.
            Painter.writeInt(playerShip.guns.length);

            for (int i = 0; i < playerShip.guns.length; ++i) {
                AttackPattern weapon;
                if ((weapon = playerShip.guns[i]) == null) {
                    // An empty slot is written as -1 so that every slot has one byte.
                    Painter.writeByte(-1);
                } else {
                    Painter.writeByte(weapon.kind);
                }
            }

            Painter.writeByte(playerShip.getSelectedSlot());
            // The record is stored only after every field has been written.
            Painter.saveRecord("options", 1);
        } catch (IOException e) {
        }

    }

    /**
     * Blocks the calling thread until the AsyncLoader finishes and returns its result; a null or
     * empty name or path returns false without starting a loader.
     */
    public static boolean loadResourceBlocking(String name, String path) {
        if (name != null && name.length() != 0 && path != null && path.length() != 0) {
            AsyncLoader loader;
            (loader = new AsyncLoader(name, path)).start();
            // Poll once a second until the loader has finished.
            while (true) {
                // The loader is checked once a second, so the call returns up to a second after
                // loading ends, and it never returns if done is never set.
                if (loader.done) {
                    return loader.getResult();
                }
                try {
                    Thread.sleep(1000L);
                } catch (Exception e) {
                }
            }
        }

        return false;
    }

    static {
        // The sound ids match the order in which run registers the three sounds.
        SOUND_MENU = 0;
        SOUND_WIN = 1;
        SOUND_LOSE = 2;
        pausedTime = 0;
        pauseStart = -1;
        repaintNeeded = true;
        statusText = "";
        statusTextB = "";
        statusTextC = "";
  	    // Game time counts from class loading, not from canvas creation.
  	    startTime = System.currentTimeMillis();
        currentTime = 0;
        paused = false;
        difficulty = -1;
        // levelCount caps progress and the saved level; level files are named lvl1.xml onward.
        levelCount = 11;
        musicOn = true;
        loadingIndicator = new LoadingIndicator(5, 11, -1, 10000, true, (byte) 2);
  }

    // This is used for timing game elements.
    public static int getGameTime() {
  	// Adds 200000 to the milliseconds since class loading and subtracts pausedTime; e.g. 5000 ms
  	// after loading with no pauses gives 205000. The offset keeps real times far above the -1 used
  	// as "unset" in stateStartTime.
  	return (int)(200000L + System.currentTimeMillis() - startTime - pausedTime);
    }

    /**
     * Pointer presses and releases are accepted and ignored; only keys drive this canvas.
     */
    protected final void pointerPressed(int x, int y) {
    }

    protected final void pointerReleased(int x, int y) {
    }
}
