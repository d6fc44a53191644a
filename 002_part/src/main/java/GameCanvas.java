/**
 * The part's own canvas and menu manager, which MenuScreen extends. Its loop thread draws into
 * the offscreen buffer of lcdui's GameCanvas and flushes it: the splash and loading steps, the
 * shown Form, or the running BattleLevel. Keys are mapped to the internal codes (1..10 digits,
 * 11/12 star/pound, 13 clear, 14/15 left/right soft, 16..20 fire/up/down/left/right) and handled
 * in the loop thread. It keeps the text, image and settings tables, the records ("RMS"+id: 0
 * settings and language, 2 progress), the language data from "/l" and the demo data from the
 * application properties.
 */
public abstract class GameCanvas extends javax.microedition.lcdui.game.GameCanvas implements Runnable {
    static int screenWidth;
    static int screenHeight;
    static String[] texts;
    static Bitmap[] images = new Bitmap[48];
    static byte[] imageFrames = new byte[48];
    /**
     * 0 vibration, 1 volume 0..3, 2 sound type, 3 and 4 options, 6 set once the demo has ended.
     */
    static byte[] settings = {0, 2, 2, 0, 0, 0, 0, 0};
    static MenuScreen menuScreen;
    static int keyState;
    static boolean ready;
    static int currentLevel;
    static int levelCount;
    static String[] levelNames;
    static String[] levelTitles;
    static String[] levelLinks;
    static String gameTitle;
    static String profileName;
    static boolean demoMode;
    static int defaultSetting;
    /**
     * Text ids of the vibration choices: texts[8] off, texts[7] on.
     */
    static int[] vibrationOptions = {8, 7};
    static int loadStep;
    static int loadingProgress;
    /**
     * 1 start-up loading, 2 splash, 3 in game, 4 menus.
     */
    static int gameState;
    static boolean gameRunning;
    static BattleLevel battleLevel;
    static Object previousScreen;
    static int timer;
    Form mainForm;
    Form pauseForm;
    Form currentForm;
    Thread loop;
    private final int[] keys = new int[32];
    private int keyHead;
    private int keyTail;

    protected GameCanvas() {
        super(false);
        setFullScreenMode(true);
        screenWidth = getWidth();
        screenHeight = getHeight();
        GraphicsUtil.gameCanvas.graphics = getGraphics();
        menuScreen = (MenuScreen) this;
        gameState = 0;
        gameRunning = false;
        battleLevel = null;
        for (int i = 0; i < images.length; i++) images[i] = null;
    }

    void start() {
        loop = new Thread(this);
        loop.start();
    }

    void stop() {
        loop = null;
    }

    public void run() {
        onEnter();
        boolean loading = false;
        while (loop == Thread.currentThread()) {
            long start = System.currentTimeMillis();
            int key;
            while ((key = nextKey()) != 0) {
                onKey(key);
            }
            tick();
            timer++;
            if (gameRunning && gameState != 3) changeState(3);
            if (gameState == 2) {
                // The splash holds loadStep at 3 until the title is up; the resources are then
                // loaded one step a pass while the title's bar fills.
                if (loadStep == 3 && images[2] != null) loading = true;
                if (loading && loadStep < 11) loadResources();
                if (updateSplash() && loadStep == 11) {
                    changeState(4);
                    continue;
                }
                paintSplash();
            } else if (gameState == 3 && currentForm == null) {
                if (GameScreen.paused) {
                    showForm(pauseForm);
                    continue;
                }
                battleLevel.tick();
                if (battleLevel.update()) returnToMenu();
                continue;
            } else {
                paintForm(currentForm);
            }
            refresh();
            GraphicsUtil.sleep(50 - (int) (System.currentTimeMillis() - start));
        }
    }

    private void loadResources() {
        if (loadStep == 3) loadStep = 4;
        if (loadStep == 4) {
            Resource r = GraphicsUtil.openResourceStream("/d");
            if (r != null) {
                loadData(r);
                r.close();
            }
        } else if (loadStep == 5) {
            Resource r = GraphicsUtil.openResourceStream("/s");
            if (r != null) {
                SoundPlayer.load(r);
                r.close();
            }
            SoundPlayer.setVolume(getSetting(1));
        } else if (loadStep == 6) {
            int[] fixed = {1, 4, 5, 6, 8, 9};
            for (int i = 0; i < fixed.length; i++) {
                MenuScreen.loadImage("/f" + fixed[i], fixed[i]);
            }
        }
    }

    /**
     * A key with no internal code, such as a letter, goes to handleKey as a cheat key.
     */
    protected final void keyPressed(int keyCode) {
        int key = mapKey(keyCode);
        queueKey(key == 0 && keyCode > 20 ? keyCode : key);
    }

    protected final void keyReleased(int keyCode) {
        queueKey(-mapKey(keyCode));
    }

    private int mapKey(int keyCode) {
        if (keyCode >= KEY_NUM0 && keyCode <= KEY_NUM9) return keyCode - KEY_NUM0 + 1;
        if (keyCode == KEY_STAR) return 11;
        if (keyCode == KEY_POUND) return 12;
        if (keyCode == -8) return 13;
        if (keyCode == -6) return 14;
        if (keyCode == -7) return 15;
        int action;
        try {
            action = getGameAction(keyCode);
        } catch (Exception e) {
            return 0;
        }
        if (action == FIRE) return 16;
        if (action == UP) return 17;
        if (action == DOWN) return 18;
        if (action == LEFT) return 19;
        if (action == RIGHT) return 20;
        return 0;
    }

    private synchronized void queueKey(int key) {
        if (key == 0 || (keyTail + 1) % keys.length == keyHead) return;
        keys[keyTail] = key;
        keyTail = (keyTail + 1) % keys.length;
    }

    private synchronized int nextKey() {
        if (keyHead == keyTail) return 0;
        int key = keys[keyHead];
        keyHead = (keyHead + 1) % keys.length;
        return key;
    }

    private void onKey(int key) {
        if (key > 20) {
            handleKey(key, 2);
            return;
        }
        keyState = key > 0 ? key : 0;
        if (currentForm != null) {
            if (key > 0) handleFormKey(currentForm, key);
        } else if (gameState == 3 && battleLevel != null) {
            if (key > 0) {
                battleLevel.onKeyPressed(key);
            } else {
                battleLevel.onKeyReleased(-key);
            }
        }
    }

    static void refresh() {
        menuScreen.flushGraphics();
    }

    /**
     * 1 loads the fonts, settings, language data and texts; 2 loads the progress and starts the
     * splash; 4 shows the main menu with its music.
     */
    void changeState(int state) {
        gameState = state;
        if (state == 1) {
            GraphicsUtil.initFonts();
            byte[] data = GraphicsUtil.readRecord(0);
            if (data != null) loadRecord(0, new StoreRecord(data));
            // This build ships as the demo: the trial stays on whatever the app properties say.
            demoMode = true;
            gameTitle = GraphicsUtil.getAppProperty2("More-Games-URL");
            profileName = GraphicsUtil.getAppProperty2("Promo-URL");
            Resource r = GraphicsUtil.openResourceStream("/l");
            levelNames = readStrings(null, r);
            r.close();
            levelCount = levelNames.length;
            levelTitles = new String[levelCount];
            levelLinks = new String[levelCount];
            for (int i = 0; i < levelCount; i++) {
                levelTitles[i] = GraphicsUtil.getAppProperty2("Demo-Title-" + levelNames[i]);
                levelLinks[i] = GraphicsUtil.getAppProperty2("Demo-URL-" + levelNames[i]);
            }
            if (currentLevel >= levelCount) currentLevel = 0;
            reloadTexts();
        } else if (state == 2) {
            byte[] data = GraphicsUtil.readRecord(2);
            if (data != null) loadRecord(2, new StoreRecord(data));
            loadStep = 0;
        } else if (state == 4) {
            showForm(createRootForm());
            SoundPlayer.playSound(0);
        }
    }

    static byte getSetting(int index) {
        return settings[index];
    }

    static void setSetting(int index, int value) {
        settings[index] = (byte) value;
        if (index == 1) SoundPlayer.setVolume(value);
    }

    /**
     * Saves record id through saveRecord.
     */
    static void enterLevel(int id) {
        StoreRecord record = new StoreRecord();
        menuScreen.saveRecord(id, record);
        GraphicsUtil.writeRecord(id, record.bytes.toByteArray(), record.bytes.size());
    }

    /**
     * Loads the title image of the current language, or the common one.
     */
    static void loadTitleImage() {
        images[2] = GraphicsUtil.loadImage("/st__" + levelNames[currentLevel].toLowerCase());
        if (images[2] == null) images[2] = GraphicsUtil.loadImage("/st");
    }

    /**
     * Loads the text tables of the current language: "/t" plus its name, texts then the table
     * loadTexts reads.
     */
    static void reloadTexts() {
        Resource r = GraphicsUtil.openResourceStream("/t" + levelNames[currentLevel].toLowerCase());
        if (r == null) return;
        texts = readStrings(texts, r);
        menuScreen.loadTexts(r);
        r.close();
    }

    static String[] readStrings(String[] old, Resource r) {
        if (r == null) return old;
        return Drawing.readStrings(r);
    }

    static void setTimer(int value) {
        timer = value;
    }

    static int imageWidth(int index) {
        return images[index] == null ? 0 : images[index].image.getWidth();
    }

    static int imageHeight(int index) {
        return images[index] == null ? 0 : images[index].image.getHeight();
    }

    /**
     * Loads the animation slots a level uses.
     */
    static void loadAnimations(int[] ids) {
        for (int i = 0; i < ids.length; i++) {
            Renderer.load(ids[i]);
        }
    }

    void showForm(Form form) {
        currentForm = form;
    }

    Form createRootForm() {
        mainForm = createMainForm();
        return mainForm;
    }

    Form createMenuForm() {
        return buildMenu();
    }

    /**
     * A centred menu in a frame below the title pictures.
     */
    protected Form buildMenu() {
        Form form = new Form(screenWidth - 80, screenHeight - 160);
        form.originX = screenWidth / 2;
        form.originY = 130;
        form.styleFlags = 0x10;
        form.listener = this;
        return form;
    }

    /**
     * A page of white text on black, scrolled by the up and down keys.
     */
    Form createTextForm() {
        Form form = new Form(screenWidth - 20, screenHeight - 50);
        form.originX = screenWidth / 2;
        form.originY = 10;
        form.styleFlags = 0x8;
        form.labelStyle = 4;
        form.listener = this;
        return form;
    }

    MenuItem createBackItem(int textId, Form target) {
        MenuItem item = new MenuItem(3, textId);
        item.data = target;
        return item;
    }

    MenuItem createItem(int index, String[] table) {
        if (table != texts) return createTextItem(table[index]);
        MenuItem item = new MenuItem(0, index);
        item.spacing = 3;
        return item;
    }

    MenuItem createTextItem(String text) {
        MenuItem item = new MenuItem(0, text);
        item.spacing = 3;
        return item;
    }

    /**
     * The text in a framed menu, with command on the left soft key and back to the form back on
     * the right one.
     */
    Form createInfoForm(MenuItem command, Form back, String text) {
        Form form = createMenuForm();
        form.setText(text);
        form.focusItem = command;
        form.secondaryItem = createBackItem(5, back);
        form.layout();
        return form;
    }

    Form createConfirmForm(MenuItem yes, Form back, String text) {
        return createInfoForm(yes, back, text);
    }

    Form createMessageForm(String text, MenuItem command, MenuItem back) {
        Form form = createTextForm();
        form.setText(text);
        form.focusItem = command;
        form.secondaryItem = back;
        form.layout();
        return form;
    }

    /**
     * Adds the how-to-play lines, textResources 74 + first + skip up to 103, to the page.
     */
    Form addHelpPage(Form page, int first, int skip) {
        for (int i = 74 + first + skip; i <= 103; i++) {
            if (MenuScreen.textResources[i].length() > 0) page.setText(MenuScreen.textResources[i]);
        }
        return page;
    }

    /**
     * Shows the about page (texts[3] and the version), whose back command is back.
     */
    void showAbout(MenuItem back) {
        Form page = createTextForm();
        page.setText(texts[3] + "||" + GraphicsUtil.getVersion());
        page.secondaryItem = back;
        page.layout();
        showForm(page);
    }

    void openLink(String url) {
        GraphicsUtil.openUrl(url);
    }

    void resumeGame() {
        showForm(null);
        GameScreen.paused = false;
        battleLevel.resetForResume();
    }

    protected void returnToMenu() {
        gameRunning = false;
        battleLevel = null;
        gameState = 4;
        SoundPlayer.playSound(0);
    }

    protected void paintForm(Form form) {
        paintBackground(form);
        form.paint(GraphicsUtil.getCanvas());
    }

    protected void handleFormKey(Form form, int key) {
        form.handleKey(key);
    }

    protected abstract void onEnter();

    protected abstract void onExit();

    protected abstract boolean handleKey(int keyCode, int n);

    protected abstract void paintItem(Form form, MenuItem item, int y);

    protected abstract Form createMainForm();

    protected abstract void loadRecord(int id, StoreRecord record);

    protected abstract void saveRecord(int id, StoreRecord record);

    protected abstract void loadTexts(Resource resource);

    protected abstract void loadData(Resource resource);

    protected abstract void paintBackground(Form form);

    protected abstract void paintLoading();

    protected abstract void startGame();

    protected abstract void tick();

    protected abstract void resetSplash();

    protected abstract boolean updateSplash();

    protected abstract void paintSplash();

    public abstract void onItemSelected(MenuItem item, Form form);
}
