/**
 * Runs the game's menu layer. It builds the main, pause, settings, help, chapter, mode, difficulty
 * and achievement forms, sends every item choice through onItemSelected, and paints the splash,
 * loading and form backgrounds. Shared static fields (listChoice, difficulty, unlockedChapter,
 * achievementTable, achievementIndex, messageScreen, pendingTitle) carry a choice from one form to
 * the next and then into GameScreen fields before startGame creates or reuses the BattleLevel.
 * createMainForm must run before the settings, pause and list forms are used, because they reuse
 * the items it creates. updateSplash advances a timed step machine that paintSplash draws, and
 * saveRecord and loadRecord share one field order for persisted progress.
 */
public final class MenuScreen extends GameCanvas
{
    private MenuItem playItem;
    private MenuItem extraModesItem;
    private MenuItem quitItem;
    private MenuItem helpItem;
    private MenuItem aboutItem;
    private MenuItem achievementsItem;
    private MenuItem previewItem;
    private MenuItem backToListItem;
    /**
     * Shared by the pause form and onItemSelected. Choosing it restarts the stage that matches
     * GameScreen.chapter in story mode.
     */
    private static MenuItem restartItem;
    /**
     * Back item that returns to the main form. createMainForm rebuilds it each time and pairs it
     * with mainMenuItemAlt for screens opened from the pause form.
     */
    private static MenuItem mainMenuItem;
    /**
     * Back item that returns to the pause form. It is created after pauseForm is laid out, so it
     * targets the current pause form.
     */
    private static MenuItem mainMenuItemAlt;
    private MenuItem howToPlayItem;
    private MenuItem picturesItem;
    private MenuItem creditsItem;
    private MenuItem homeItem;
    private MenuItem easyItem;
    private MenuItem storyStartItem;
    private MenuItem resetConfirmItem;
    private MenuItem chapterStartItem;
    private MenuItem quitGameItem;
    private MenuItem resumeItem;
    private MenuItem quitConfirmItem;
    /**
     * Confirm command for quitting the application. onItemSelected creates it if still null, so
     * the quit confirmation always has a command to match.
     */
    public static MenuItem exitItem;
    private MenuItem settingsItem;
    /**
     * Out-of-game settings form. Both variants are built once in createMainForm and shown again on
     * each visit.
     */
    private static Form settingsForm;
    /**
     * Settings variant shown while battleLevel exists. It leaves out language, brightness and
     * reset-progress.
     */
    private static Form inGameSettingsForm;
    private MenuItem settingsBackItem;
    private MenuItem sfxItem;
    private MenuItem volumeItem;
    private MenuItem vibrationItem;
    private MenuItem languageItem;
    private MenuItem brightnessItem;
    private MenuItem tutorialItem;
    private MenuItem resetProgressItem;
    /**
     * Exists only when gameTitle was non-null at the last createMainForm call. Choosing it opens
     * an info form that links to gameTitle.
     */
    private static MenuItem demoCommand;
    /**
     * Latest info or message form that can open a link. Its focus item opens pendingTitle, and
     * loadTexts clears it.
     */
    private static Form messageScreen;
    /**
     * Focus item of message forms that have a link. It is created lazily from text 47, from
     * whichever table the first caller passes.
     */
    private static MenuItem timeoutItem;
    /**
     * Next item of demo and exit message forms. Its timer is set by showMessage and counted down
     * by tick, and choosing it exits the application only once the timer is at or below zero.
     */
    private static MenuItem activationItem;
    /**
     * Exists only in demo mode when profileName is set. It opens an info form for the current
     * level's title.
     */
    private static MenuItem promoItem;
    /**
     * Cleared when settingsItem opens a settings form and set by every edit, so settingsBackItem
     * calls enterLevel(0) only after an actual change.
     */
    private boolean settingsChanged;
    public static String[] textResources;
    /**
     * Wrapped lines drawn by paintLoading and by splash step 4. Setting this to null makes
     * prepareMessages pick a fresh random text.
     */
    public static String[] messageLines;
    /**
     * Wrapped help text. The language branch resets it to null so prepareMessages rebuilds it in
     * the new language.
     */
    public static String[] helpLines;
    /**
     * 0 after a start through easyItem (mode list), 1 after a start through storyStartItem.
     * restartItem uses it to decide whether to reselect the story stage.
     */
    static int gameMode;
    /**
     * Incremented on every paintForm call, including calls with a null form. Bit value 4 drives
     * the blinking in paintItem.
     */
    private static int paintCount;
    static int[][] achievementTable;
    /**
     * Page currently shown on the achievement form. It is reset to 0 when that form is built and
     * wraps at both ends in handleFormKey.
     */
    private static int achievementIndex;
    /**
     * Grows on every drawBusyIcon call. Only its value modulo 12 matters.
     */
    private static int animFrame;
    /**
     * Link text opened when the message screen's focus item is chosen. Each branch that builds
     * messageScreen sets it first.
     */
    private static String pendingTitle;
    /**
     * Value of the entry picked on a 0x4 list: a chapter number 0..3 or a mode number 0..2.
     */
    public static byte listChoice;
    /**
     * Set to 1..3 from the difficulty list. easyItem and the static initializer both set it to 3,
     * and it is persisted in records 2 to 4.
     */
    static int difficulty;
    /**
     * Highest unlocked chapter, or -1 when none is unlocked. It controls how many chapter and mode
     * entries appear and the progress of achievements 1 and 9.
     */
    static int unlockedChapter;
    static byte startingLives;
    /**
     * Created once, on the first onEnter. Later entries only call Renderer.reset.
     */
    public static Renderer surface;
    public static boolean soundEnabled;
    public static boolean vibrationEnabled;
    /**
     * Time at which the current splash step began, taken from currentTimeMillis truncated to int.
     * The subtraction in updateSplash still gives the right difference when the int value wraps,
     * as long as the gap stays below 2^31 ms.
     */
    private int splashTimer;
    /**
     * Current splash step, 0 to 4. updateSplash advances it and paintSplash draws it.
     */
    private int splashStep;
    private Bitmap splashLogo;
    private Bitmap loadingLogo;
    private Bitmap splashBackground;
    /**
     * One entry per row of the splash progress bar. Its length of 4 gives a bar 4 pixel rows tall
     * plus a border row above and below.
     */
    private static int[] progressColors;
    private static int[] progressShades;
    /**
     * Row colours of the loading-screen gauge. paintLoading passes gaugeHighlight as the
     * background colours for the unfilled part.
     */
    static final int[] gaugeBright;
    static final int[] gaugeHighlight;
    static final int[] gaugeDark;
    static final int[] gaugeEdge;
    static final int[] gaugeFill;
    static final int[] gaugeShadow;
    static final int[] gaugeTrack;
    
    static {
        // Initial values before any record is loaded. unlockedChapter -1 means no chapter is
        // unlocked yet.
        MenuScreen.difficulty = 3;
        MenuScreen.unlockedChapter = -1;
        MenuScreen.soundEnabled = false;
        MenuScreen.vibrationEnabled = false;
        MenuScreen.progressColors = new int[] { 12565441, 12565441, 12565441, 12565441 };
        MenuScreen.progressShades = new int[] { 0, 0, 0, 0 };
        gaugeBright = new int[] { 6837334, 5256502, 3415584, 1246984 };
        gaugeHighlight = new int[] { 16645361, 16645361, 16645361, 16645361 };
        gaugeDark = new int[] { 12320648, 4578646 };
        gaugeEdge = new int[] { 5331024, 5331024 };
        gaugeFill = new int[] { 12320648, 12320648, 4578646, 4578646 };
        gaugeShadow = new int[] { 49407, 34047 };
        gaugeTrack = new int[] { 5331024, 5331024 };
    }
    
    /**
     * Resets the splash, resets progress with resetGame between the two state changes, then loads
     * tilesets and prepares the shared renderer.
     */
    protected final void onEnter() {
        this.resetSplash();
        this.changeState(1);
        resetGame();
        this.changeState(2);
        Loader.initTilesets();
        // Only the first entry creates the renderer and sets its quality. Later entries reuse it
        // and only reset it.
        if (MenuScreen.surface == null) {
            MenuScreen.surface = new Renderer(1);
            Renderer.setQuality(1);
        }
        Renderer.reset();
    }
    
    /**
     * Passes delay 0, so the activation timer is already 0 and the next choice of activationItem
     * exits the application at once.
     */
    protected final void onExit() {
        this.showMessage(MenuScreen.activationItem, 0);
    }
    
    /**
     * Acts only when n is 2, and then returns true for every key code, including ones no case
     * handles.
     */
    protected final boolean handleKey(final int keyCode, final int n) {
        if (n != 2) {
            return false;
        }
        switch (keyCode) {
            // Moves the language selector to the next level and wraps to 0. Example: with 3 level
            // names and currentLevel 2, the index becomes 3 and then 0. It then runs the same path
            // as choosing the language in settings. languageItem exists only when levelCount is
            // above 1, which the guard checks.
            case 51: {
                if (MenuScreen.levelCount > 1) {
                    this.languageItem.index = (short)(MenuScreen.currentLevel + 1);
                    if (this.languageItem.index >= MenuScreen.levelNames.length) {
                        this.languageItem.index = 0;
                    }
                    this.onItemSelected(this.languageItem, this.mainForm);
                    break;
                }
                break;
            }
            case 87: {
                // Unlocks up to chapter 2 and then calls enterLevel(2), the same call saveProgress
                // makes.
                MenuScreen.unlockedChapter = 2;
                enterLevel(2);
                break;
            }
            case 89: {
                // Sets the unlocked flag of every achievement row. The progress column is left as
                // it is.
                for (int i = 0; i < MenuScreen.achievementTable.length; ++i) {
                    final int[] array = MenuScreen.achievementTable[i];
                    array[0] = 1;
                }
                // Goes through vibrate, so nothing happens when settings[0] is 0.
                vibrate(100);
                break;
            }
            case 34:
            case 68:
            case 69:
            case 82:
            case 83:
            case 84:
            case 86:
            case 88:
            case 119: {
                // These keys are passed to the battle level only while gameState is 3. Otherwise
                // they are ignored but still reported as handled.
                if (MenuScreen.gameState == 3) {
                    MenuScreen.battleLevel.onExtra(keyCode);
                    break;
                }
                break;
            }
        }
        return true;
    }
    
    protected final Form buildMenu() {
        // Adds style bit 0x1 to the form that the parent class builds.
        final Form form = super.buildMenu();
        form.styleFlags |= 0x1;
        return form;
    }
    
    /**
     * Checks the form's style flags first and then compares menuItem by identity against the
     * stored items. Most branches return once they have handled the choice. The 0x4 and 0x8000
     * list branches replace menuItem with the form's focus item, so later checks see the form's
     * command instead of the picked entry.
     */
    public final void onItemSelected(MenuItem menuItem, final Form form) {
        if (menuItem == null) {
            return;
        }
        // Forms with 0x1000 list levels: the item's value becomes the current level, the texts are
        // reloaded and the menu is rebuilt from the root.
        if ((form.styleFlags & 0x1000) != 0x0) {
            MenuScreen.currentLevel = menuItem.value;
            enterLevel(0);
            loadTitleImage();
            reloadTexts();
            this.showForm(createRootForm());
            return;
        }
        // 0x100000 marks the achievement image preview. Whatever entry is picked, its large image
        // in slot 37 + achievementIndex is released. The bounds check guards against an index beyond the
        // image table.
        if ((form.styleFlags & 0x100000) != 0x0) {
            final int slot = 37 + MenuScreen.achievementIndex;
            if (slot >= 0 && slot < MenuScreen.images.length) {
                MenuScreen.images[slot] = null;
            }
        }
        // 0x2000 forms only adjust settings and then stop. A positive value sets setting 1 to
        // defaultSetting when that is above 0 and otherwise to 2, and it sets setting 2 to 2 only
        // if that setting is negative. Zero or negative values change nothing.
        if ((form.styleFlags & 0x2000) != 0x0) {
            if (menuItem.value > 0) {
                if (MenuScreen.defaultSetting > 0) {
                    setSetting(1, MenuScreen.defaultSetting);
                }
                else {
                    setSetting(1, 2);
                }
                if (getSetting(2) < 0) {
                    setSetting(2, 2);
                }
            }
            return;
        }
        // The info form uses easyItem as its next item and texts[25] as its text. pendingTitle
        // keeps gameTitle for the link.
        if (menuItem == MenuScreen.demoCommand) {
            MenuScreen.pendingTitle = MenuScreen.gameTitle;
            MenuScreen.messageScreen = this.createInfoForm(this.easyItem, this.mainForm, MenuScreen.texts[25]);
            // Pushes the info text down to at least y 85 when the form laid itself out higher.
            if (MenuScreen.messageScreen.originY < 85) {
                MenuScreen.messageScreen.originY = 85;
            }
            this.showForm(MenuScreen.messageScreen);
            return;
        }
        if (menuItem == MenuScreen.promoItem) {
            MenuScreen.pendingTitle = MenuScreen.profileName;
            // Falls back to the first level's title when the current level has none.
            String s = MenuScreen.levelTitles[MenuScreen.currentLevel];
            if (s == null) {
                s = MenuScreen.levelTitles[0];
            }
            MenuScreen.messageScreen = this.createInfoForm(this.easyItem, this.mainForm, s);
            if (MenuScreen.messageScreen.originY < 85) {
                MenuScreen.messageScreen.originY = 85;
            }
            this.showForm(MenuScreen.messageScreen);
            return;
        }
        // Only the focus item of the current message screen opens a link. Items on older message
        // screens do not match, because messageScreen is replaced each time.
        if (form == MenuScreen.messageScreen && menuItem == MenuScreen.messageScreen.focusItem) {
            this.openLink(MenuScreen.pendingTitle);
            return;
        }
        if (menuItem == this.resumeItem) {
            this.resumeGame();
            return;
        }
        if (menuItem == this.aboutItem) {
            // About opened from the pause form returns to the pause form. From any other form it
            // returns to the main form.
            this.showAbout(form != this.pauseForm ? MenuScreen.mainMenuItem : MenuScreen.mainMenuItemAlt);
            return;
        }
        if (menuItem == this.helpItem || menuItem == this.homeItem) {
            this.showHelpMenu(form);
            return;
        }
        if (menuItem == this.quitItem) {
            if (MenuScreen.exitItem == null) {
                MenuScreen.exitItem = new MenuItem(0, 9);
            }
            this.showForm(this.createConfirmForm(MenuScreen.exitItem, this.mainForm, MenuScreen.texts[35]));
            return;
        }
        if (menuItem == MenuScreen.exitItem) {
            // In demo mode with a non-trivial texts[46], exiting first shows that message. When
            // the current level has a link, the message's focus item opens it. In both cases
            // activationItem is the next item, and it ends the application once its timer is done.
            if (MenuScreen.demoMode && MenuScreen.texts[46].length() > 1) {
                final MenuItem next = MenuScreen.activationItem;
                final String link = MenuScreen.levelLinks[MenuScreen.currentLevel];
                final String message = MenuScreen.texts[46];
                if (link != null) {
                    if (MenuScreen.timeoutItem == null) {
                        MenuScreen.timeoutItem = createItem(47, MenuScreen.texts);
                    }
                    MenuScreen.pendingTitle = link;
                    MenuScreen.messageScreen = this.createMessageForm(message, MenuScreen.timeoutItem, next);
                    this.showForm(MenuScreen.messageScreen);
                    return;
                }
                this.showForm(this.createMessageForm(message, null, next));
                return;
            }
            PlatformMIDlet.exit();
            return;
        }
        if (menuItem == MenuScreen.activationItem) {
            // The exit waits until tick has counted the timer down. Example:
            // showMessage(activationItem, 42) needs 42 tick calls before this choice exits.
            if (MenuScreen.activationItem.timer <= 0) {
                PlatformMIDlet.exit();
            }
            return;
        }
        if (menuItem == this.quitGameItem) {
            this.showForm(this.createConfirmForm(this.quitConfirmItem, this.pauseForm, MenuScreen.textResources[3]));
            return;
        }
        if (menuItem == this.quitConfirmItem) {
            // Exit code 2 makes returnToMenu show the main form, because only codes 3 and 4 get
            // their own handling there.
            GameScreen.exitRequested = 2;
            this.returnToMenu();
            return;
        }
        if (menuItem == this.settingsItem) {
            // copy the stored settings into the option selectors before showing them
            if (this.languageItem != null) {
                // Each selector's index is the stored value itself, so the forms always open
                // showing the saved settings.
                this.languageItem.index = (short) MenuScreen.currentLevel;
            }
            this.volumeItem.index = (short) getSetting(1);
            this.sfxItem.index = (short) getSetting(2);
            this.vibrationItem.index = (short) getSetting(0);
            this.brightnessItem.index = (short) getSetting(3);
            this.tutorialItem.index = (short) getSetting(4);
            // Cleared here and set by any change, so leaving through settingsBackItem reloads only when
            // something was edited.
            this.settingsChanged = false;
            // A live battle level means the player came from the pause form, so the in-game
            // variant is shown.
            if (MenuScreen.battleLevel == null) {
                this.showForm(MenuScreen.settingsForm);
                return;
            }
            this.showForm(MenuScreen.inGameSettingsForm);
            return;
        }
        if (menuItem == this.previewItem) {
            // Reads the current form and page before building the preview, so its back item
            // returns to the achievement page.
            final Form parent = this.currentForm;
            final int index = MenuScreen.achievementIndex;
            final Form preview = new Form(MenuScreen.screenWidth, MenuScreen.screenHeight);
            // 1048840 is 0x100000 plus 0x108. The 0x100000 bit makes onItemSelected release the
            // preview image when any entry on this form is chosen, and the 0x8 bit gives a plain
            // background fill.
            preview.styleFlags = 1048840;
            preview.paintFlags = 17;
            preview.originX = MenuScreen.screenWidth / 2;
            preview.originY = MenuScreen.screenHeight / 2;
            preview.secondaryItem = createBackItem(5, parent);
            // Preview images live in slot 37 + index and come from "/i" + (index + 22). Example:
            // index 3 loads "/i25" into slot 40.
            if (MenuScreen.images[index + 37] == null) {
                loadImage("/i" + (index + 22), index + 37);
            }
            // When the image fails to load, no form is shown and the achievement page stays.
            if (MenuScreen.images[index + 37] != null) {
                // Moves the origin up by half the image height so the image is centred vertically
                // on the screen.
                preview.originY -= imageHeight(index + 37) / 2;
                preview.addItem(new MenuItem(4, MenuScreen.images[index + 37]));
                preview.listener = this;
                preview.layout();
                this.showForm(preview);
            }
            return;
        }
        if (menuItem == this.volumeItem) {
            this.settingsChanged = true;
            setSetting(1, this.volumeItem.index);
            return;
        }
        if (menuItem == this.sfxItem) {
            this.settingsChanged = true;
            setSetting(2, this.sfxItem.index);
            // A test sound plays only outside the in-game settings form.
            if (this.currentForm != MenuScreen.inGameSettingsForm) {
                SoundPlayer.playSound(8);
            }
            return;
        }
        if (menuItem == this.vibrationItem) {
            this.settingsChanged = true;
            final short value = this.vibrationItem.index;
            setSetting(0, value);
            // Calls GraphicsUtil.vibrate directly, after the new value has been stored, so turning
            // vibration on gives an immediate 200 ms pulse.
            if (value == 1) {
                GraphicsUtil.vibrate(200);
            }
            return;
        }
        if (menuItem == this.languageItem) {
            this.settingsChanged = true;
            // Picking another language reloads the texts. Help lines are dropped so that
            // prepareMessages rebuilds them for the new language.
            MenuScreen.currentLevel = (byte) this.languageItem.index;
            loadTitleImage();
            reloadTexts();
            MenuScreen.helpLines = null;
            return;
        }
        if (menuItem == this.brightnessItem) {
            this.settingsChanged = true;
            setSetting(3, this.brightnessItem.index);
            return;
        }
        if (menuItem == this.tutorialItem) {
            this.settingsChanged = true;
            setSetting(4, this.tutorialItem.index);
            return;
        }
        if (menuItem == this.resetProgressItem) {
            // The confirmation returns to settingsForm. Only the out-of-game form has
            // resetProgressItem.
            this.showForm(this.createConfirmForm(this.resetConfirmItem, MenuScreen.settingsForm, MenuScreen.texts[36]));
            return;
        }
        if (menuItem == this.resetConfirmItem) {
            // Clears progress, saves it through enterLevel(2), then returns to the main form.
            resetGame();
            enterLevel(2);
            this.showForm(this.mainForm);
            return;
        }
        if (menuItem == this.settingsBackItem) {
            if (this.settingsChanged) {
                enterLevel(0);
            }
            if (this.languageItem != null) {
                // Resets the selector's scroll offset so it starts unscrolled on the next visit.
                this.languageItem.scroll = 0;
            }
            // With no battle level, leaving settings plays sound 0 and shows the main form. In
            // game it returns to the pause form silently.
            if (MenuScreen.battleLevel == null) {
                SoundPlayer.playSound(0);
                this.showForm(this.mainForm);
                return;
            }
            this.showForm(this.pauseForm);
            return;
        }
        if (menuItem == this.achievementsItem) {
            this.showForm(this.createAchievementsForm());
            return;
        }
        if (menuItem == this.backToListItem) {
            // Releases slots 26 to 36, which hold the locked image and the achievement images.
            // createAchievementsForm loads them again on the next visit.
            for (int i = 26; i <= 36; i++) {
                MenuScreen.images[i] = null;
            }
            this.showForm(this.mainForm);
            return;
        }
        if (menuItem == MenuScreen.restartItem) {
            // Restarts with the stage and variant that match the current chapter. This is the same
            // table the story start branch uses when the chapter is chosen.
            if (MenuScreen.gameMode == 1) {
                if (GameScreen.chapter == -1) {
                    GameScreen.roomIndex = 0;
                    GameScreen.sceneSubstate = 0;
                } else if (GameScreen.chapter == 0) {
                    GameScreen.roomIndex = 0;
                    GameScreen.sceneSubstate = 1;
                } else if (GameScreen.chapter == 1) {
                    GameScreen.roomIndex = 4;
                    GameScreen.sceneSubstate = 0;
                } else if (GameScreen.chapter == 2) {
                    GameScreen.roomIndex = 5;
                    GameScreen.sceneSubstate = 1;
                }
            }
            // Clearing messageLines makes prepareMessages, called by startGame, pick a new random
            // loading text.
            MenuScreen.messageLines = null;
            this.startGame();
            return;
        }
        if (menuItem == this.playItem) {
            // In demo mode, setting 6 equal to 1 blocks play. returnToMenu sets it when
            // exitRequested is 3.
            if (MenuScreen.demoMode && getSetting(6) == 1) {
                this.showMessage(MenuScreen.activationItem, 42);
                return;
            }
            // The chapter list appears only after something is unlocked. Otherwise listChoice
            // resets to 0 and the difficulty list opens.
            if (MenuScreen.unlockedChapter != -1) {
                this.showForm(this.createChapterForm(form));
                return;
            }
            // With no unlocked chapter, listChoice 0 means the difficulty list leads to the first
            // story stage.
            MenuScreen.listChoice = 0;
            this.showForm(this.createDifficultyForm(form));
        }
        if (menuItem == this.extraModesItem) {
            if (MenuScreen.demoMode) {
                this.showMessage(MenuScreen.mainMenuItem, 0);
                return;
            }
            // Modes need at least chapter 0 unlocked. Otherwise a message from textResources[133]
            // is shown with the main-menu back item.
            if (MenuScreen.unlockedChapter >= 0) {
                this.showForm(this.createModeForm(form));
                return;
            }
            this.showForm(this.createMessageForm(MenuScreen.textResources[133], null, MenuScreen.mainMenuItem));
            return;
        }
        // 0x4 forms (chapter and mode lists) store the picked value in listChoice and then
        // act as if the form's command was chosen. A value of -1 stops here.
        if ((form.styleFlags & 0x4) != 0x0) {
            // The back item on a list form has its own target and stops here, so it does not count
            // as a pick.
            if (menuItem == form.secondaryItem) {
                return;
            }
            // Assigns and tests in one step. A picked value of -1 stores -1 in listChoice and goes
            // no further.
            if ((MenuScreen.listChoice = menuItem.value) == -1) {
                return;
            }
            menuItem = form.focusItem;
        }
        // 0x8000 (difficulty list) stores the picked value as difficulty, then falls through to the
        // form's command.
        if ((form.styleFlags & 0x8000) != 0x0) {
            // Same guard as the 0x4 lists: the back item is not a difficulty pick.
            if (menuItem == form.secondaryItem) {
                return;
            }
            MenuScreen.difficulty = menuItem.value;
            menuItem = form.focusItem;
        }
        if (menuItem == this.chapterStartItem) {
            // Chapter 0 skips the difficulty list and goes straight to the story start.
            if (MenuScreen.listChoice != 0) {
                // For other chapters the difficulty list opens next, and its focus item is
                // storyStartItem, so the story start follows after a difficulty is picked.
                this.showForm(this.createDifficultyForm(form));
                return;
            }
            menuItem = this.storyStartItem;
        }
        if (menuItem == this.easyItem) {
            // The mode start always plays variant 0 at chapter 3 and difficulty 3, whatever was
            // chosen before.
            MenuScreen.gameMode = 0;
            GameScreen.sceneSubstate = 0;
            GameScreen.chapter = 3;
            // Stage counts back from the end of the stage table. Example: 8 stages and
            // listChoice 2 give stage 7.
            GameScreen.roomIndex = GameScreen.stageMaps.length - 3 + MenuScreen.listChoice;
            MenuScreen.difficulty = 3;
            this.startGame();
            return;
        }
        if (menuItem == this.storyStartItem) {
            // The demo blocks a story start only when the previous game left stage 2 with variant
            // 0.
            if (MenuScreen.demoMode && GameScreen.roomIndex == 2 && GameScreen.sceneSubstate == 0) {
                this.showMessage(MenuScreen.mainMenuItem, 0);
                return;
            }
            MenuScreen.gameMode = 1;
            // listChoice 0..3 maps to chapter -1..2 with fixed stage and variant. Any other value
            // leaves GameState as it was.
            if (MenuScreen.listChoice == 0) {
                GameScreen.chapter = -1;
                GameScreen.roomIndex = 0;
                GameScreen.sceneSubstate = 0;
            } else if (MenuScreen.listChoice == 1) {
                GameScreen.chapter = 0;
                GameScreen.roomIndex = 0;
                GameScreen.sceneSubstate = 1;
            } else if (MenuScreen.listChoice == 2) {
                GameScreen.chapter = 1;
                GameScreen.roomIndex = 4;
                GameScreen.sceneSubstate = 0;
            } else if (MenuScreen.listChoice == 3) {
                GameScreen.chapter = 2;
                GameScreen.roomIndex = 5;
                GameScreen.sceneSubstate = 1;
            }
            this.startGame();
            return;
        }
        if (menuItem == this.howToPlayItem) {
            // One help page from the parent's text form, with a back item to the help menu.
            final Form page = createTextForm();
            page.secondaryItem = createBackItem(5, form);
            final Form helpPage = this.addHelpPage(page, 1, 0);
            helpPage.listener = this;
            helpPage.layout();
            this.showForm(helpPage);
            return;
        }
        if (menuItem == this.picturesItem) {
            final Form page = createTextForm();
            page.secondaryItem = createBackItem(5, form);
            // Each slot n from 19 to 25 holds "/i" + (n - 18) and is loaded only if missing.
            // showHelpMenu clears them, so every visit to the help menu reloads them here.
            if (MenuScreen.images[19] == null) {
                loadImage("/i1", 19);
            }
            if (MenuScreen.images[20] == null) {
                loadImage("/i2", 20);
            }
            if (MenuScreen.images[21] == null) {
                loadImage("/i3", 21);
            }
            if (MenuScreen.images[22] == null) {
                loadImage("/i4", 22);
            }
            if (MenuScreen.images[24] == null) {
                loadImage("/i6", 24);
            }
            if (MenuScreen.images[23] == null) {
                loadImage("/i5", 23);
            }
            if (MenuScreen.images[25] == null) {
                loadImage("/i7", 25);
            }
            // Captions and pictures alternate. Each caption pairs a title from 26..33 with a body
            // from 34..40, followed by the picture in slots 19 to 25.
            page.setText(MenuScreen.textResources[26] + "|");
            page.addItem(new MenuItem(4, MenuScreen.images[19]));
            page.setText(MenuScreen.textResources[27] + "|" + MenuScreen.textResources[34] + "|");
            page.addItem(new MenuItem(4, MenuScreen.images[20]));
            page.setText(MenuScreen.textResources[28] + "|" + MenuScreen.textResources[35] + "|");
            page.addItem(new MenuItem(4, MenuScreen.images[21]));
            page.setText(MenuScreen.textResources[29] + "|" + MenuScreen.textResources[36] + "|");
            page.addItem(new MenuItem(4, MenuScreen.images[22]));
            page.setText(MenuScreen.textResources[30] + "|" + MenuScreen.textResources[37] + "|");
            page.addItem(new MenuItem(4, MenuScreen.images[23]));
            page.setText(MenuScreen.textResources[31] + "|" + MenuScreen.textResources[38] + "|");
            page.addItem(new MenuItem(4, MenuScreen.images[24]));
            page.setText(MenuScreen.textResources[32] + "|" + MenuScreen.textResources[39] + "|");
            page.addItem(new MenuItem(4, MenuScreen.images[25]));
            page.setText(MenuScreen.textResources[33] + "|" + MenuScreen.textResources[40]);
            page.listener = this;
            page.layout();
            this.showForm(page);
            return;
        }
        if (menuItem == this.creditsItem) {
            final String[] t = MenuScreen.textResources;
            final Form page = createTextForm();
            page.secondaryItem = createBackItem(5, form);
            // One text built from fixed textResources indexes. The page's layout comes from the
            // ':', '/', '.' and "|" characters between them.
            page.setText(t[7] + ":||" + t[124] + "||" + t[125] + ": " + t[105] + "-" + t[113] + ".||" + t[126]
                    + ": " + t[104] + ".|" + t[127] + "||" + t[128] + ": " + t[115] + ".||" + t[6] + ":||" + t[140]
                    + ": " + t[120] + "/" + t[106] + ", " + t[121] + "/" + t[112] + ", " + t[118] + "/" + t[108]
                    + ", " + t[119] + "/" + t[110] + ".||" + t[141] + ": " + t[122] + "/" + t[109] + ".||" + t[126]
                    + ": " + t[114] + "/" + t[104] + ".|" + t[127] + "||" + t[128] + ": " + t[115] + ".");
            page.listener = this;
            page.layout();
            this.showForm(page);
        }
    }
    
    /**
     * Releases the picture slots 19 to 25 before building the menu, so they are loaded again only
     * when the pictures page is opened.
     */
    private void showHelpMenu(final Form form) {
        MenuScreen.images[19] = null;
        MenuScreen.images[20] = null;
        MenuScreen.images[21] = null;
        MenuScreen.images[22] = null;
        MenuScreen.images[23] = null;
        MenuScreen.images[24] = null;
        MenuScreen.images[25] = null;
        // Opened from the pause form, the help menu is centred and returns to the pause form.
        // Otherwise it returns to the main form.
        final MenuItem back = form != this.pauseForm ? MenuScreen.mainMenuItem : MenuScreen.mainMenuItemAlt;
        final boolean centered = form == this.pauseForm;
        final Form helpMenu = createMenuForm();
        if (centered) {
            helpMenu.paintFlags = 17;
            helpMenu.originX = MenuScreen.screenWidth / 2;
        }
        helpMenu.styleFlags |= 0x1;
        helpMenu.secondaryItem = back;
        // The items are created again on every call, and onItemSelected compares by identity, so
        // only the latest instances are recognised.
        this.creditsItem = createTextItem(MenuScreen.texts[29]);
        this.howToPlayItem = createItem(18, MenuScreen.textResources);
        this.picturesItem = createItem(26, MenuScreen.textResources);
        this.homeItem = createItem(5, MenuScreen.texts);
        helpMenu.addItem(this.creditsItem);
        helpMenu.addItem(this.howToPlayItem);
        helpMenu.addItem(this.picturesItem);
        helpMenu.listener = this;
        helpMenu.layout();
        this.showForm(helpMenu);
    }
    
    protected final void paintItem(final Form form, final MenuItem item, final int y) {
        final GameGraphics g = GraphicsUtil.getCanvas();
        // An entry counts as selected only on forms with bit 0x20.
        final boolean selected = (form.styleFlags & 0x20) != 0 && form.selectedItem == item;
        if ((form.styleFlags & 0x1000) != 0) {
            // the selected entry blinks
            if (selected && (paintCount & 4) == 0) {
                return;
            }
            item.paint(g, y);
            return;
        }
        item.paint(g, y);
    }
    
    public static void drawBusyIcon(final int x, final int y, final int anchor) {
        // Does nothing until image 8 is loaded.
        if (images[8] == null) {
            return;
        }
        animFrame++;
        // Image 8 holds two frames side by side. The left frame is shown while animFrame % 12 is
        // 0..5 and the right frame while it is 6..11. Example: animFrame 7 gives 7, so the right
        // frame at offset frameWidth is drawn.
        final int frameWidth = imageWidth(8) / 2;
        final int frameHeight = imageHeight(8);
        Drawing.drawAligned(images[8], (animFrame % 12 < 6 ? 0 : 1) * frameWidth, 0, frameWidth, frameHeight, x, y, anchor);
    }
    
    public final void drawArrows(final boolean rightArrow, final boolean leftArrow, final boolean prevArrow,
            final boolean nextArrow, final int x, final int y) {
        if (!rightArrow && !leftArrow && !prevArrow && !nextArrow) {
            return;
        }
        if (leftArrow || rightArrow) {
            // Image 5 stacks two arrows: the top half is drawn just left of x with anchor 24, the
            // bottom half just right of x with anchor 20. Both are vertically centred on y.
            final Bitmap arrows = images[5];
            final int width = arrows.image.getWidth();
            final int halfHeight = arrows.image.getHeight() / 2;
            final int top = y - halfHeight;
            if (leftArrow) {
                Drawing.drawAligned(arrows, 0, 0, width, halfHeight, x - 1, top, 24);
            }
            if (rightArrow) {
                Drawing.drawAligned(arrows, 0, halfHeight, width, halfHeight, x + 1, top, 20);
            }
        }
        if (prevArrow || nextArrow) {
            // Image 6 holds two arrows side by side. They are drawn 20 pixels from the screen
            // edges, and top is screenHeight / 2 - height, so their bottoms line up with the
            // screen middle.
            final Bitmap arrows = images[6];
            final int halfWidth = arrows.image.getWidth() / 2;
            final int height = arrows.image.getHeight();
            final int top = screenHeight / 2 - height;
            if (prevArrow) {
                Drawing.drawAligned(arrows, 0, 0, halfWidth, height, 20 - halfWidth, top, 20);
            }
            if (nextArrow) {
                Drawing.drawAligned(arrows, halfWidth, 0, halfWidth, height, screenWidth - 20 + halfWidth, top, 24);
            }
        }
    }
    
    public static void vibrate(final int duration) {
        // settings[0] is the vibration setting stored by the vibration selector. At 0 the call
        // does nothing.
        if (settings[0] != 0) {
            GraphicsUtil.vibrate(duration);
        }
    }
    
    /**
     * Resets progress. The stats array is allocated once and then only zeroed. Rows of achievementTable
     * are {unlocked flag, text index, progress value}; the text indexes are 47..56.
     */
    public static void resetGame() {
        unlockedChapter = -1;
        GameScreen.chapter = -1;
        GameScreen.sceneSubstate = 0;
        GameScreen.roomIndex = 0;
        GameScreen.score = 0;
        if (GameScreen.statistics == null) {
            // Allocated only on the first call. Later calls only zero it, so any existing
            // reference keeps seeing the same array.
            GameScreen.statistics = new int[20];
        }
        Drawing.clearArray(GameScreen.statistics, 0);
        startingLives = 3;
        // A new table is created on every call, so references held to an earlier table no longer
        // see later changes.
        achievementTable = new int[][] { { 0, 47, 0 }, { 0, 48, 0 }, { 0, 49, 0 }, { 0, 50, 0 }, { 0, 51, 0 },
                { 0, 52, 0 }, { 0, 53, 0 }, { 0, 54, 0 }, { 0, 55, 0 }, { 0, 56, 0 } };
    }
    
    /**
     * Lists up to unlockedChapter + 2 chapters, at most 4. With unlockedChapter -1 only the first
     * one is shown.
     */
    private Form createChapterForm(final Form parent) {
        final Form form = createMenuForm();
        // 0x4 sends picks through the listChoice branch of onItemSelected, with chapterStartItem
        // as the command that follows.
        form.styleFlags |= 0x5;
        form.secondaryItem = createBackItem(5, parent);
        form.focusItem = this.chapterStartItem;
        form.listener = this;
        // Example: unlockedChapter 1 gives i = 0..2, so three entries with texts 9, 10 and 11 and
        // values 0 to 2.
        for (int i = 0; i <= unlockedChapter + 1 && i < 4; i++) {
            int textIndex = 9;
            if (i == 1) {
                textIndex = 10;
            }
            if (i == 2) {
                textIndex = 11;
            }
            if (i == 3) {
                textIndex = 12;
            }
            final MenuItem item = createTextItem(textResources[textIndex]);
            item.value = (byte) i;
            form.items.addElement(item);
        }
        // The list is empty only if unlockedChapter is below -1. The form then becomes a plain
        // style-17 form with no focus command.
        if (form.items.size() == 0) {
            form.styleFlags = 17;
            form.focusItem = null;
        }
        form.layout();
        return form;
    }
    
    protected final Form createMainForm() {
        final Form form = createMenuForm();
        // Builds every item the other forms share, then the pause form and both settings forms.
        // Items are created before forms that add them, and settingsItem and helpItem appear on
        // both the main and pause forms.
        form.styleFlags |= 0x201;
        this.playItem = createItem(38, texts);
        this.extraModesItem = createItem(13, textResources);
        this.achievementsItem = createItem(32, texts);
        this.settingsItem = createItem(17, texts);
        this.helpItem = createItem(2, texts);
        this.aboutItem = createItem(3, texts);
        this.quitItem = createItem(1, texts);
        form.secondaryItem = null;
        form.addItem(this.playItem);
        // The promo entry appears only in demo mode with a profile name.
        if (demoMode && profileName != null) {
            promoItem = createItem(142, textResources);
            form.addItem(promoItem);
        }
        form.addItem(this.extraModesItem);
        form.addItem(this.achievementsItem);
        // demoCommand is reassigned on each rebuild while gameTitle is set. Otherwise it keeps its
        // last value.
        if (gameTitle != null) {
            demoCommand = createItem(136, textResources);
            form.addItem(demoCommand);
        }
        form.addItem(this.settingsItem);
        form.addItem(this.helpItem);
        form.addItem(this.aboutItem);
        form.addItem(this.quitItem);
        // The selector's index is stored as setting 1, so the option at volumeOptions[n]
        // corresponds to stored value n.
        final int[] volumeOptions = new int[4];
        volumeOptions[0] = 8;
        volumeOptions[1] = 43;
        volumeOptions[2] = 44;
        volumeOptions[3] = 45;
        this.volumeItem = new MenuItem(0, volumeOptions);
        this.volumeItem.textId = 42;
        this.volumeItem.offset = 0;
        this.volumeItem.style = 1;
        // Three options, stored as setting 2.
        this.sfxItem = new MenuItem(0, new int[] { 40, 41, 50 });
        this.sfxItem.textId = 21;
        this.sfxItem.offset = 0;
        this.sfxItem.style = 1;
        // Index stored as setting 0, the value vibrate checks.
        this.vibrationItem = new MenuItem(0, vibrationOptions);
        this.vibrationItem.textId = 22;
        this.vibrationItem.offset = 0;
        this.vibrationItem.style = 1;
        // The language selector exists only with more than one level. Its options are all 0, and
        // its index is used directly as currentLevel.
        if (levelCount > 1) {
            final int[] levelOptions = new int[levelCount];
            for (int i = 0; i < levelCount; i++) {
                levelOptions[i] = 0;
            }
            this.languageItem = new MenuItem(0, levelOptions);
            this.languageItem.textId = 18;
            this.languageItem.offset = 0;
            this.languageItem.style = 1;
        }
        // Two options, stored as setting 3.
        this.brightnessItem = new MenuItem(0, new int[] { 53, 52 });
        this.brightnessItem.textId = 29;
        this.brightnessItem.offset = 0;
        this.brightnessItem.style = 1;
        // Two options, stored as setting 4.
        this.tutorialItem = new MenuItem(0, new int[] { 7, 8 });
        this.tutorialItem.textId = (short) (texts.length + 129);
        this.tutorialItem.offset = 0;
        this.tutorialItem.style = 1;
        this.resetProgressItem = createItem(54, texts);
        this.resumeItem = createItem(13, texts);
        restartItem = createItem(33, texts);
        this.resetConfirmItem = createItem(9, texts);
        this.quitGameItem = createItem(4, texts);
        // quitConfirmItem and exitItem are fresh plain items that onItemSelected recognises only
        // by identity.
        this.quitConfirmItem = new MenuItem(0, 9);
        exitItem = new MenuItem(0, 9);
        mainMenuItem = createBackItem(5, form);
        // activationItem is created once and survives rebuilds, so a running countdown is kept.
        if (activationItem == null) {
            activationItem = new MenuItem(0, 1);
        }
        this.pauseForm = createMenuForm();
        this.pauseForm.paintFlags = 17;
        this.pauseForm.originX = screenWidth / 2;
        // Leaves 85 pixels above and 23 below. Example: screen height 320 gives 212.
        this.pauseForm.height = screenHeight - 85 - 23;
        this.pauseForm.limitHeight = this.pauseForm.height;
        this.pauseForm.addItem(this.resumeItem);
        this.pauseForm.addItem(restartItem);
        this.pauseForm.addItem(this.settingsItem);
        this.pauseForm.addItem(this.helpItem);
        this.pauseForm.addItem(this.quitGameItem);
        this.pauseForm.layout();
        // Built after pauseForm so that its target is this pause form.
        mainMenuItemAlt = createBackItem(5, this.pauseForm);
        createItem(30, texts);
        // Three distinct items share text 31. onItemSelected tells them apart by identity: chapter
        // lists lead to chapterStartItem, mode lists to easyItem and the difficulty list to
        // storyStartItem.
        this.chapterStartItem = createItem(31, texts);
        this.easyItem = createItem(31, texts);
        this.storyStartItem = createItem(31, texts);
        // Built last because both variants add selectors created above.
        settingsForm = this.createSettingsForm(false);
        inGameSettingsForm = this.createSettingsForm(true);
        form.layout();
        return form;
    }
    
    /**
     * The in-game variant (inGame true) is centred and leaves out the language, brightness and
     * reset-progress entries.
     */
    private Form createSettingsForm(final boolean inGame) {
        final Form form = createMenuForm();
        // Bit 0x10000 marks both variants. The in-game one is also centred with paint flags 17.
        form.styleFlags |= 0x10000;
        if (inGame) {
            form.paintFlags = 17;
            form.originX = screenWidth / 2;
        }
        form.addItem(this.volumeItem);
        form.addItem(this.sfxItem);
        form.addItem(this.vibrationItem);
        if (!inGame && levelCount > 1) {
            form.addItem(this.languageItem);
            // 0x40 is set only when the language selector is present.
            form.styleFlags |= 0x40;
        }
        if (!inGame) {
            form.addItem(this.brightnessItem);
        }
        form.addItem(this.tutorialItem);
        if (!inGame && !demoMode) {
            form.addItem(this.resetProgressItem);
        }
        // One back item shared by both variants. It is created only once.
        if (this.settingsBackItem == null) {
            this.settingsBackItem = new MenuItem(0, 5);
        }
        form.secondaryItem = this.settingsBackItem;
        form.listener = this;
        form.layout();
        return form;
    }
    
    /**
     * The read order must match saveRecord exactly. Column 1 of achievementTable (text index) is not
     * stored. For records 2 to 4, achievementTable and GameScreen.statistics must already exist at their saved
     * sizes.
     */
    protected final void loadRecord(final int id, final StoreRecord record) {
        // A missing record leaves all current values unchanged.
        if (record == null) {
            return;
        }
        switch (id) {
            case 0:
                record.readBytes(settings, 0, settings.length);
                // The current level follows the settings bytes, the same order saveRecord writes.
                currentLevel = record.readByte();
                return;
            case 2:
            case 3:
            case 4:
                // Records 2, 3 and 4 share one layout.
                unlockedChapter = record.readByte();
                difficulty = record.readByte();
                for (int i = 0; i < achievementTable.length; i++) {
                    achievementTable[i][0] = record.readInt();
                    achievementTable[i][2] = record.readInt();
                }
                for (int i = 0; i < GameScreen.statistics.length; i++) {
                    GameScreen.statistics[i] = record.readInt();
                }
                break;
            default:
                break;
        }
    }
    
    /**
     * Writes the layout that loadRecord reads: settings bytes and the current level for record 0;
     * for records 2 to 4, two bytes, two ints per achievementTable row, then every stat.
     */
    protected final void saveRecord(final int id, final StoreRecord record) {
        switch (id) {
            case 0:
                // The settings bytes come first and the level byte last, as loadRecord reads them.
                record.writeBytes(settings, 0, settings.length);
                record.writeByte(currentLevel);
                return;
            case 2:
            case 3:
            case 4:
                // unlockedChapter and difficulty are written as single bytes. Their values, -1..3
                // and 1..3 in the shown code, fit.
                record.writeByte(unlockedChapter);
                record.writeByte(difficulty);
                for (int i = 0; i < achievementTable.length; i++) {
                    record.writeInt(achievementTable[i][0]);
                    record.writeInt(achievementTable[i][2]);
                }
                for (int i = 0; i < GameScreen.statistics.length; i++) {
                    record.writeInt(GameScreen.statistics[i]);
                }
                break;
            default:
                break;
        }
    }
    
    protected final void loadTexts(final Resource resource) {
        // readStrings receives the old array, and the result replaces it.
        textResources = readStrings(textResources, resource);
        // A message form built with the old texts can no longer match the message-screen check in
        // onItemSelected.
        messageScreen = null;
        // Copies two strings into texts slots 52 and 53, so both tables hold them after every
        // reload.
        texts[52] = textResources[6];
        texts[53] = textResources[7];
    }
    
    protected final void loadData(final Resource resource) {
        GameScreen.loadLevelData(resource);
    }
    
    protected final void paintBackground(final Form form) {
        final int flags = form.styleFlags;
        // 0x8 and 0x10 both count as framed. The 0x8 case returns first, so below it framed means
        // 0x10.
        final boolean framed = (flags & 0x18) != 0;
        // 0x8 forms (previews and achievement pages) get only a full-screen fill with colour 0.
        if ((flags & 0x8) != 0) {
            final GameGraphics g = GraphicsUtil.getCanvas();
            g.setClip(0, 0, screenWidth, screenHeight);
            g.setColor(0);
            g.fillRect(0, 0, screenWidth, screenHeight);
            return;
        }
        if ((flags & 0x38) != 0) {
            // During a battle the background is one flat fill. Unframed forms also get texts[37]
            // as a centred header at y 10.
            if (battleLevel != null) {
                final GameGraphics g = GraphicsUtil.getCanvas();
                g.setClip(0, 0, screenWidth, screenHeight);
                g.setColor(16777215);
                g.fillRect(0, 0, screenWidth, screenHeight);
                if (!framed) {
                    g.setClip(0, 0, screenWidth, screenHeight);
                    Fonts.drawText(3, texts[37], screenWidth / 2, 10, 17);
                }
                return;
            }
            final GameGraphics g = GraphicsUtil.getCanvas();
            g.setClip(0, 0, screenWidth, screenHeight);
            g.setColor(0);
            // The divider sits at screenWidth / 2 - 58. Example: width 240 gives x 62, with the
            // left part in colour 0, the right in 16777215, and three lines in other colours just
            // left of it.
            g.fillRect(0, 0, screenWidth / 2 - 120 + 62, screenHeight);
            g.setColor(16777215);
            g.fillRect(screenWidth / 2 - 120 + 62, 0, screenWidth, screenHeight);
            g.setColor(8421504);
            g.drawLine(screenWidth / 2 - 120 + 62 - 1, 0, screenWidth / 2 - 120 + 62 - 1, screenHeight);
            g.setColor(4934475);
            g.drawLine(screenWidth / 2 - 120 + 62 - 2, 0, screenWidth / 2 - 120 + 62 - 2, screenHeight);
            g.setColor(3355443);
            g.drawLine(screenWidth / 2 - 120 + 62 - 3, 0, screenWidth / 2 - 120 + 62 - 3, screenHeight);
            if (images[0] != null) {
                g.drawImage(images[0], screenWidth / 2, 10, 17);
            }
            if (images[2] != null) {
                // Image 2 is right-aligned 5 pixels inside a centred 240-wide area and clamped to
                // stay 5 pixels inside the screen.
                int x = screenWidth / 2 + 120 - 5;
                if (x > screenWidth - 5) {
                    x = screenWidth - 5;
                }
                g.drawImage(images[2], x, 5, 24);
            }
            final int frameY = form.originY - 3 - 7;
            int frameHeight;
            // 0x20000 forms use their fixed limitHeight. Others size the frame from visible lines
            // and never go below 54. Example: 4 visible lines of height 15 give 4 * 18 + 20 = 92.
            if ((flags & 0x20000) != 0) {
                frameHeight = form.limitHeight;
            } else {
                frameHeight = Math.max(form.visibleCount * (Fonts.lineHeight(form.labelStyle) + 3) + 6 + 14, 54);
            }
            final int formWidth = form.width;
            // The frame extends 16 pixels left of the centred form and is 32 pixels wider than it.
            final int frameX = (screenWidth - formWidth) / 2 - 3 - 13;
            if (framed) {
                GameScreen.drawBox(frameX, frameY, formWidth + 6 + 26, frameHeight, 9, true);
            }
        }
    }
    
    protected final void paintForm(final Form form) {
        // Counted before the null check, so the blink timing in paintItem advances even when no
        // form is shown.
        paintCount++;
        if (form == null) {
            return;
        }
        final GameGraphics g = GraphicsUtil.getCanvas();
        g.setClip(0, 0, screenWidth, screenHeight);
        super.paintForm(form);
    }
    
    private Form createAchievementsForm() {
        achievementIndex = 0;
        // Slot 26 always gets the image for locked entries.
        loadImage("/i11", 26);
        for (int i = 27; i <= 36; i++) {
            // Slots 27 to 36 are loaded only for unlocked rows, from "/i" + (i - 15). Example:
            // slot 30, entry 3, loads "/i15".
            if (images[i] == null && achievementTable[i - 27][0] == 1) {
                loadImage("/i" + (i + 12 - 27), i);
            }
        }
        // put the target values into the achievement descriptions
        for (int i = 0; i < achievementTable.length; i++) {
            final String text = textResources[i + 57];
            // The placeholder is taken to be 3 characters starting at '<'. The result replaces the
            // text in textResources, so later calls find no '<' and keep the filled text. Entries
            // 1, 2 and 9 have no number, and a marker in their text cuts it at '<'.
            final int marker = text.indexOf('<');
            String result;
            if (marker != -1) {
                result = text.substring(0, marker);
                switch (i) {
                    case 0:
                        result = result + "10000" + text.substring(marker + 3, text.length());
                        break;
                    case 3:
                        result = result + "10" + text.substring(marker + 3, text.length());
                        break;
                    case 4:
                        result = result + "10" + text.substring(marker + 3, text.length());
                        break;
                    case 5:
                        result = result + "100000" + text.substring(marker + 3, text.length());
                        break;
                    case 6:
                        result = result + "50" + text.substring(marker + 3, text.length());
                        break;
                    case 7:
                        result = result + "100" + text.substring(marker + 3, text.length());
                        break;
                    case 8:
                        result = result + "300" + text.substring(marker + 3, text.length());
                        break;
                    default:
                        break;
                }
            } else {
                result = text;
            }
            textResources[i + 57] = result;
        }
        final int height = Drawing.bottomRow(23, 23);
        final int width = screenWidth - 2;
        final Form form = new Form(width, height);
        // 131336 is 0x20000 plus 0x108. The 0x20000 bit lets handleFormKey turn pages and makes
        // paintBackground use limitHeight.
        form.styleFlags = 131336;
        form.originX = screenWidth / 2;
        form.originY = 23;
        form.paintFlags = 17;
        form.labelStyle = 4;
        form.canScrollUp = true;
        form.canScrollDown = true;
        // Always starts on page 0, because achievementIndex was reset above.
        this.fillAchievementPage(form, achievementIndex);
        return form;
    }
    
    /**
     * Rebuilds one achievement page. Indices outside achievementTable are ignored.
     */
    private void fillAchievementPage(final Form form, final int index) {
        if (form != null && index >= 0 && index < achievementTable.length) {
            if (form.items != null) {
                // The page is rebuilt in place, so items from the previous page are dropped first.
                form.items.removeAllElements();
            }
            // The header sums statistics 1 to 3 and shows statistic 4 on the next line.
            final String header = texts[32] + "||" + textResources[46] + ": "
                    + (GameScreen.statistics[1] + GameScreen.statistics[2] + GameScreen.statistics[3]) + "|" + textResources[130] + ": "
                    + GameScreen.statistics[4] + "||";
            form.setText(header + textResources[achievementTable[index][1]] + "|");
            // Locked rows show the locked image and a percentage. Unlocked rows show their own
            // image and textResources[135].
            if (achievementTable[index][0] == 0) {
                if (images[26] != null) {
                    form.addItem(new MenuItem(4, images[26]));
                }
                // Progress is value * 100 / target. Example: 2500 of 10000 gives 25. Entries 1 and
                // 9 use unlockedChapter out of 3. Entry 2 shows no percentage.
                int percent = 0;
                switch (index) {
                    case 0:
                        percent = achievementTable[index][2] * 100 / 10000;
                        break;
                    case 1:
                        // Example: unlockedChapter 1 gives 33, and unlockedChapter -1 gives -33,
                        // which is raised to 0 below.
                        percent = unlockedChapter * 100 / 3;
                        break;
                    case 2:
                        percent = 0;
                        break;
                    case 3:
                        percent = achievementTable[index][2] * 100 / 10;
                        break;
                    case 4:
                        percent = achievementTable[index][2] * 100 / 10;
                        break;
                    case 5:
                        percent = achievementTable[index][2] * 100 / 100000;
                        break;
                    case 6:
                        percent = achievementTable[index][2] * 100 / 50;
                        break;
                    case 7:
                        percent = achievementTable[index][2] * 100 / 100;
                        break;
                    case 8:
                        percent = achievementTable[index][2] * 100 / 300;
                        break;
                    case 9:
                        percent = unlockedChapter * 100 / 3;
                        break;
                    default:
                        break;
                }
                String progress;
                if (index == 2) {
                    progress = " \n";
                } else {
                    if (percent < 0) {
                        percent = 0;
                    }
                    // Capped at 99, so a locked entry never shows 100% even when its progress has
                    // passed the target.
                    if (percent > 99) {
                        percent = 99;
                    }
                    progress = percent + "%";
                }
                form.setText(progress);
            } else {
                if (images[index + 27] != null) {
                    form.addItem(new MenuItem(4, images[index + 27]));
                }
                form.setText(textResources[135]);
            }
            form.setText("|" + textResources[index + 57]);
            if (this.previewItem == null) {
                this.previewItem = createItem(19, texts);
            }
            // The preview command appears only for an unlocked entry whose image loaded.
            form.focusItem = achievementTable[index][0] == 1 && images[index + 27] != null ? this.previewItem : null;
            // A new back item is created on every page, always pointing at the main form.
            this.backToListItem = createBackItem(5, this.mainForm);
            form.secondaryItem = this.backToListItem;
            form.listener = this;
            form.layout();
        }
    }
    
    protected final void paintLoading() {
        final GameGraphics g = GraphicsUtil.getCanvas();
        g.setColor(0);
        g.fillRect(0, 0, screenWidth, screenHeight);
        if (messageLines != null) {
            final int lineHeight = Fonts.lineHeight(4);
            // The message block ends at the screen middle but starts no higher than one line from
            // the top. Example: 3 lines of height 16 on a 320-pixel screen start at y 112.
            int y = Math.max(lineHeight, screenHeight / 2 - messageLines.length * lineHeight);
            for (int i = 0; i < messageLines.length; i++) {
                Fonts.drawText(4, messageLines[i], screenWidth / 2, y, 17);
                y += lineHeight;
            }
        }
        final int lineHeight = Fonts.lineHeight(4);
        // The label sits three lines above a 23-pixel bottom band, with the gauge two lines below
        // it.
        final int y = screenHeight - 23 - 1 - lineHeight * 3 - 5;
        Fonts.drawText(4, texts[15], 10, y, 20);
        // loadingProgress 10 fills the whole width. Example: a gauge width of 220 at progress 5
        // fills 110.
        if (loadingProgress > 0) {
            drawGauge(screenWidth / 2, y + lineHeight * 2, gaugeBright, gaugeHighlight, screenWidth - 20,
                    loadingProgress * (screenWidth - 20) / 10, 0, true);
        }
    }
    
    public static void prepareMessages() {
        if (messageLines == null) {
            // A random text between indexes 67 and 71, wrapped to the screen width less 20. It is
            // built only when the field is null.
            messageLines = Form.wrapText(textResources[Drawing.randomRange(67, 71)], screenWidth - 20, 4);
        }
        if (helpLines == null) {
            // Built once per language. The language branch in onItemSelected clears it so that it
            // is rebuilt here.
            helpLines = Form.wrapText(textResources[23] + " '" + textResources[109] + "' " + textResources[25],
                    screenWidth - 20, 2);
        }
    }
    
    protected final void handleFormKey(final Form form, final int keyCode) {
        if (form != null && (form.styleFlags & 0x20000) != 0) {
            boolean turned;
            // Keys 19 and 5 step back, 20 and 7 step forward, wrapping around achievementTable.
            if (keyCode != 19 && keyCode != 5) {
                if (keyCode != 20 && keyCode != 7) {
                    turned = false;
                } else {
                    // Example: with 10 rows, stepping forward from page 9 gives 0, and stepping
                    // back from 0 gives 9.
                    if (++achievementIndex >= achievementTable.length) {
                        achievementIndex = 0;
                    }
                    turned = true;
                }
            } else {
                if (--achievementIndex < 0) {
                    achievementIndex = achievementTable.length - 1;
                }
                turned = true;
            }
            if (turned) {
                this.fillAchievementPage(form, achievementIndex);
                return;
            }
        }
        // On 0x80000 forms, keys 18 and 9 scroll the content up by the first item's height plus 3
        // pixels instead of reaching the parent handler.
        if (form != null && (form.styleFlags & 0x80000) != 0 && (keyCode == 18 || keyCode == 9)) {
            form.originY -= ((MenuItem) form.items.elementAt(0)).getHeight() + 3;
            return;
        }
        super.handleFormKey(form, keyCode);
    }
    
    private Form createModeForm(final Form parent) {
        final Form form = createMenuForm();
        // Like the chapter list, 0x4 routes picks through listChoice, but the command that follows
        // is easyItem.
        form.styleFlags |= 0x5;
        form.secondaryItem = createBackItem(5, parent);
        form.focusItem = this.easyItem;
        form.listener = this;
        // Shows at most 3 modes, up to unlockedChapter. With unlockedChapter -1 the list is empty.
        for (int i = 0; i < 3 && i <= unlockedChapter; i++) {
            final MenuItem item = createTextItem(textResources[i + 14]);
            item.value = (byte) i;
            form.items.addElement(item);
        }
        form.layout();
        return form;
    }
    
    private Form createDifficultyForm(final Form parent) {
        final Form form = createMenuForm();
        // 0x8000 makes onItemSelected store the picked value in difficulty before it runs the
        // storyStartItem command.
        form.styleFlags |= 0x8000;
        form.labelStyle = 3;
        // The list is narrower than the screen by 82 pixels.
        form.width = screenWidth - 20 - 62;
        form.setText(textResources[132]);
        final MenuItem first = createTextItem(textResources[20]);
        // Values 1, 2 and 3 pair with texts 20, 19 and 21 in that order.
        first.value = 1;
        form.items.addElement(first);
        final MenuItem second = createTextItem(textResources[19]);
        second.value = 2;
        form.items.addElement(second);
        final MenuItem third = createTextItem(textResources[21]);
        third.value = 3;
        form.items.addElement(third);
        form.secondaryItem = createBackItem(5, parent);
        form.focusItem = this.storyStartItem;
        form.listener = this;
        form.layout();
        return form;
    }
    
    protected final void startGame() {
        gameRunning = true;
        BattleLevel.elapsed = 0;
        loadingProgress = 0;
        setTimer(0);
        // Prepares the messages before the form is hidden, so the loading screen has text to draw.
        prepareMessages();
        this.showForm(null);
        SoundPlayer.stopAll();
        // Screens wider than 240 also load images 10 and 18.
        if (screenWidth > 240) {
            if (images[10] == null) {
                loadImage("/i9", 10);
            }
            if (images[18] == null) {
                loadImage("/i10", 18);
            }
        }
        // One BattleLevel is created and then reused for every later game, with init and start
        // called in that order each time.
        if (battleLevel == null) {
            battleLevel = new BattleLevel();
        }
        battleLevel.init();
        battleLevel.start();
    }
    
    protected final void returnToMenu() {
        // Clears the loading message so the next game picks a new one, and reloads image 0 if it
        // was released.
        super.returnToMenu();
        messageLines = null;
        if (images[0] == null) {
            loadImage("/i0", 0);
        }
        // Exit code 3 sets setting 6, which blocks play in demo mode, calls enterLevel(0) and
        // shows the demo message with a 42-tick delay before exit is allowed.
        if (GameScreen.exitRequested == 3) {
            setSetting(6, 1);
            enterLevel(0);
            this.showMessage(activationItem, 42);
            return;
        }
        if (GameScreen.exitRequested == 4) {
            this.showAbout(mainMenuItem);
            return;
        }
        this.showForm(this.mainForm);
    }
    
    public static void saveProgress() {
        enterLevel(2);
    }
    
    private void showMessage(MenuItem next, final int delay) {
        // Uses the current level's link and title. A missing title falls back to "DEMO".
        final String link = levelLinks[currentLevel];
        String title = levelTitles[currentLevel];
        if (title == null) {
            title = "DEMO";
        }
        if (next == null) {
            next = activationItem;
        }
        // Cast to a byte, so delays above 127 wrap. The shown callers pass 0 and 42.
        activationItem.timer = (byte) delay;
        if (link != null) {
            if (timeoutItem == null) {
                timeoutItem = createItem(47, texts);
            }
            pendingTitle = link;
            messageScreen = this.createMessageForm(title, timeoutItem, next);
            this.showForm(messageScreen);
            return;
        }
        this.showForm(this.createMessageForm(title, null, next));
    }
    
    protected final void tick() {
        // Counts down by one per call and stops at 0.
        if (activationItem != null && activationItem.timer > 0) {
            activationItem.timer--;
        }
    }
    
    protected final void resetSplash() {
        this.splashLogo = null;
        this.loadingLogo = null;
        // Reloads image 0 only when the images table exists and the slot is empty.
        if (images != null && images[0] == null) {
            loadImage("/i0", 0);
        }
    }
    
    protected final boolean updateSplash() {
        // Measured before any branch, so each step compares against the time its own step began.
        final int elapsed = (int) GraphicsUtil.currentTimeMillis() - this.splashTimer;
        // loadStep advances by one per call but holds at 3 and at 11. The first three calls return
        // false before any splash work.
        if (loadStep != 3 && loadStep != 11) {
            loadStep++;
        }
        if (loadStep <= 2) {
            return false;
        }
        switch (this.splashStep) {
            case 0:
                // Step 0 loads both logo images, then waits in step 1.
                this.splashStep = 1;
                this.splashLogo = GraphicsUtil.loadImage("/br0");
                this.loadingLogo = GraphicsUtil.loadImage("/br1");
                GraphicsUtil.refresh();
                this.splashTimer = (int) GraphicsUtil.currentTimeMillis();
                return false;
            case 1:
                // After 2 seconds on the first logo, step 2 begins and this call returns true.
                if (elapsed > 2000) {
                    this.splashStep = 2;
                    GraphicsUtil.refresh();
                    this.splashTimer = (int) GraphicsUtil.currentTimeMillis();
                    return true;
                }
                return false;
            case 2:
                if (elapsed > 2000) {
                    // Loads the splash images only when currentLevel indexes levelNames. The title
                    // image is looked up by the lower-cased level name, with "/st" as the
                    // fallback.
                    if (levelNames != null && currentLevel >= 0 && currentLevel < levelNames.length) {
                        this.splashLogo = null;
                        this.loadingLogo = null;
                        this.splashBackground = GraphicsUtil.loadImage("/splash");
                        if (images != null) {
                            loadImage("/i0", 0);
                            images[2] = GraphicsUtil.loadImage("/st__" + levelNames[currentLevel].toLowerCase());
                            if (images[2] == null) {
                                images[2] = GraphicsUtil.loadImage("/st");
                            }
                        }
                    }
                    this.splashStep = 3;
                    GraphicsUtil.refresh();
                    this.splashTimer = (int) GraphicsUtil.currentTimeMillis();
                }
                return false;
            case 3:
                GraphicsUtil.refresh();
                // After 4 seconds the splash ends, unless demo mode has a text of more than one
                // character at index 131, which is shown for 10 more seconds in step 4.
                if (elapsed > 4000) {
                    if (!demoMode || textResources == null || textResources[131] == null
                            || textResources[131].length() <= 1) {
                        return true;
                    }
                    messageLines = Form.wrapText(textResources[131], screenWidth - 26, 4);
                    this.splashStep = 4;
                    GraphicsUtil.refresh();
                    this.splashTimer = (int) GraphicsUtil.currentTimeMillis();
                }
                return false;
            case 4:
                GraphicsUtil.refresh();
                if (elapsed > 10000) {
                    this.splashBackground = null;
                    messageLines = null;
                    return true;
                }
                return false;
            default:
                return true;
        }
    }
    
    protected final void paintSplash() {
        final GameGraphics g = GraphicsUtil.getCanvas();
        g.setClip(0, 0, screenWidth, screenHeight);
        switch (this.splashStep) {
            case 1: {
                // The first logo is drawn only once loadStep is past 2 or when there is no
                // previous screen.
                if (this.splashLogo != null && (loadStep > 2 || previousScreen == null)) {
                    final GameGraphics logoGraphics = GraphicsUtil.getCanvas();
                    logoGraphics.setColor(16777215);
                    logoGraphics.setClip(0, 0, screenWidth, screenHeight);
                    logoGraphics.fillRect(0, 0, screenWidth, screenHeight);
                    logoGraphics.drawImage(this.splashLogo, screenWidth / 2, screenHeight / 2, 3);
                }
                return;
            }
            case 2: {
                if (this.loadingLogo != null) {
                    final GameGraphics logoGraphics = GraphicsUtil.getCanvas();
                    logoGraphics.setColor(16777215);
                    logoGraphics.setClip(0, 0, screenWidth, screenHeight);
                    logoGraphics.fillRect(0, 0, screenWidth, screenHeight);
                    logoGraphics.drawImage(this.loadingLogo, screenWidth / 2, screenHeight / 2, 3);
                }
                return;
            }
            case 3: {
                g.setColor(0);
                g.fillRect(0, 0, screenWidth / 2 - 120 + 62, screenHeight);
                g.setColor(16777215);
                g.fillRect(screenWidth / 2 - 120 + 62, 0, screenWidth, screenHeight);
                g.setColor(8421504);
                g.drawLine(screenWidth / 2 - 120 + 62 - 1, 0, screenWidth / 2 - 120 + 62 - 1, screenHeight);
                g.setColor(4934475);
                g.drawLine(screenWidth / 2 - 120 + 62 - 2, 0, screenWidth / 2 - 120 + 62 - 2, screenHeight);
                g.setColor(3355443);
                g.drawLine(screenWidth / 2 - 120 + 62 - 3, 0, screenWidth / 2 - 120 + 62 - 3, screenHeight);
                if (images != null && images[0] != null) {
                    g.drawImage(images[0], (screenWidth - images[0].image.getWidth()) / 2,
                            10 + (screenHeight - images[0].image.getHeight()) / 2, 20);
                }
                int titleBottom = 0;
                if (images != null && images[2] != null) {
                    titleBottom = imageHeight(2) + 5;
                    int x = screenWidth / 2 + 120 - 5;
                    if (x > screenWidth - 5) {
                        x = screenWidth - 5;
                    }
                    g.drawImage(images[2], x, 5, 24);
                }
                if (this.splashBackground != null) {
                    // Keeps the background at the screen bottom, but no higher than 22 pixels
                    // above the bottom of the title image.
                    final int y = Math.max(screenHeight - this.splashBackground.image.getHeight(), titleBottom - 22);
                    g.drawImage(this.splashBackground, (screenWidth - 240) / 2 + 14, y, 20);
                }
                if (loadStep < 9) {
                    // The bar is 80% of the screen width and fills in ninths of loadStep. Example:
                    // width 240 gives 192, and loadStep 3 fills 64.
                    final int barWidth = 80 * screenWidth / 100;
                    final int filled = Math.min(barWidth, barWidth * loadStep / 9);
                    drawGauge(screenWidth / 2, screenHeight - progressColors.length, progressColors, progressShades,
                            barWidth, filled, 0, false);
                }
                return;
            }
            case 4:
                g.setColor(0);
                g.fillRect(0, 0, screenWidth, screenHeight);
                if (messageLines != null) {
                    final int lineHeight = Fonts.lineHeight(4);
                    int y = 20;
                    for (int i = 0; i < messageLines.length; i++) {
                        Fonts.drawText(4, messageLines[i], screenWidth / 2, y, 17);
                        y += lineHeight;
                    }
                }
                break;
            default:
                break;
        }
    }
    
    public static void drawGauge(final int centerX, final int bottomY, final int[] colors, final int[] backColors,
            final int width, final int filled, final int style, final boolean roundedEnds) {
        final GameGraphics g = GraphicsUtil.getCanvas();
        g.setClip(0, 0, screenWidth, screenHeight);
        // One pixel row per colours entry, with a one-row border above and below. Example: centerX
        // 120 and width 192 give left 23.
        final int left = centerX - (width + 2) / 2;
        int y = bottomY - (colors.length + 2);
        g.setColor(backColors[0]);
        if (style == 0) {
            // Style 0 first paints the whole border box in backColors[0]. Style 1 draws only an
            // outline, and roundedEnds leaves its corners unpainted.
            g.fillRect(left - 1, y - 1, width + 2, colors.length + 2);
        } else if (style == 1) {
            g.drawLine(left, y - 1, left + width - 1, y - 1);
            g.drawLine(left, y + colors.length, left + width - 1, y + colors.length);
            if (roundedEnds) {
                g.drawLine(left - 1, y, left - 1, y + colors.length - 1);
                g.drawLine(left + width, y, left + width, y + colors.length - 1);
            } else {
                g.drawLine(left - 1, y - 1, left - 1, y + colors.length);
                g.drawLine(left + width, y - 1, left + width, y + colors.length);
            }
        }
        for (int i = 0; i < colors.length; i++) {
            switch (style) {
                case 0:
                    // Per row, the unfilled right part uses backColors[i] and the filled left part
                    // colors[i]. A filled value of 0 or 1 draws no fill at all.
                    if (filled < width) {
                        g.setColor(backColors[i]);
                        g.drawLine(left + filled, y, left + width - 1, y);
                    }
                    if (filled > 1) {
                        g.setColor(colors[i]);
                        g.drawLine(left, y, left + filled - 1, y);
                    }
                    break;
                case 1:
                    if (filled > 1) {
                        g.setColor(colors[i]);
                        g.drawLine(left, y, left + filled - 1, y);
                    }
                    break;
                case 2:
                    if (filled > 1) {
                        g.setColor(colors[i]);
                        // Style 2 centres the filled span within the bar width.
                        g.drawLine(left + width / 2 - filled / 2, y, left + width / 2 - filled / 2 + filled - 1, y);
                    }
                    break;
                default:
                    break;
            }
            y++;
        }
    }
    
    public static void loadImage(final String path, final int index) {
        // The slot is cleared first, so a missing resource leaves it null.
        images[index] = null;
        final Resource resource = GraphicsUtil.openResourceStream(path);
        if (resource != null) {
            // Reads one frame into images and imageFrames at index, then closes the stream.
            Drawing.readFrame(resource, images, imageFrames, index, -1);
            if (resource != null) {
                resource.close();
            }
        }
    }
    
    public static void releaseImage(final int index) {
        images[index] = null;
    }
}
