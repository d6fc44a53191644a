/*
 * A soft-key style button that holds up to four action codes, packed one per byte into an int, and
 * runs them in order when triggered. setup sizes the button either from its label text or from a
 * sprite frame in MainCanvas.interfaceResources, and the static compact flag switches many actions
 * to fixed sprite frames. paint places the button by its align value, and paintOverlay draws it
 * around the static anchor points. actionFor lets a caller match a key value against align or
 * altAlign. runActions decodes the packed bytes lowest first and performs each action, mostly by
 * casting target to the widget type that action expects or by pushing, popping or clearing scenes
 * on the FormWidget stack.
 */
package ui;

import Gameplay.MIDlet;
import Gameplay.MainCanvas;
import graphics.FrameInfo;
import graphics.Font;
import graphics.Painter;
import shop.BriefingScreen;
import shop.MainMenuScreen;
import shop.OptionDialog;
import shop.UpgradeMenu;
import ui2.ExpandableMenu;
import ui2.ImageItem;
import ui2.ListMenu;
import ui2.SplitPanel;
import ui2.TextField;
import ui2.TogglePanel;
import ui.loader.LayoutLoader;
import app.game.GameScene;

import javax.microedition.lcdui.Graphics;

public final class ActionButton extends Widget {
    /**
     * Packed action codes, one per byte from the lowest byte up. A zero byte means no action, and
     * paint draws nothing while the whole value is zero.
     */
    private int actions;
    /**
     * Shared by every button. When set, the text plate is not drawn, setup gives the listed
     * actions sprite frame 51 or 53, and paint centres the button inside the width of frame 9.
     */
    public static boolean compact;

    /**
     * Placement code read by paint and paintOverlay: 2048 puts the button at the left (centred in
     * frame 9's width when compact), 512 centres it on the screen, and 1024 puts it at the right
     * edge. actionFor also compares this value with the value it is given.
     */
    public int align = -1;
    /**
     * Second value that actionFor accepts. It stays -1 unless setup receives a value other than
     * -1.
     */
    private int altAlign = -1;

    /**
     * Widget the actions act on. Many action cases cast it to the type they need, so the action
     * codes must match the kind of target passed in.
     */
    private Widget target;

    /**
     * Prompt text for the dialog that action 100 builds. It is passed with payloadAction and
     * payloadMode to Dialog.createForMode.
     */
    private String payload;
    private int payloadAction;
    private byte payloadMode;
    public boolean closesDialogs;
    /**
     * Sprite frame index used as the button's icon and size. -1 means a text button sized from its
     * label.
     */
    private int styleId = -1;

    /**
     * Screen anchor points for paintOverlay. An align 2048 button is centred on centerX, centerY,
     * and an align 1024 button on rightX, rightY.
     */
    public static int centerX, centerY;
    public static int rightX, rightY;

    public ActionButton(Widget target, short action) {
        setup(target, action, null, 2048, -1, -1);
    }

    public ActionButton(Widget target, short action, String label) {
        setup(target, action, label, 2048, -1, -1);
    }

    public ActionButton(Widget target, short action, String label, int align) {
        setup(target, action, label, align, -1, -1);
    }

    /**
     * Builds a right-aligned (1024) text button whose only action is 100, so pressing it opens the
     * dialog made from payload. With a null or empty payload setup is not called and every field
     * keeps its default.
     */
    public ActionButton(Widget target, short action, String label, byte payloadMode, String payload, int align) {
        if (payload != null && payload.length() != 0) {
            this.payload = payload;
            this.payloadAction = 6;
            this.payloadMode = payloadMode;
            setup(target, (short) 100, label, 1024, -1, this.styleId);
        }
    }

    public ActionButton(Widget target, short action, String label, int align, int altAlign) {
        setup(target, (short) 2, label, 2048, 4096, -1);
    }

    /**
     * Sprite button with no target, style frame 53 and align 2048. Dialogs use it for actions such
     * as 3, 68, 76 and 77, none of which read target.
     */
    public ActionButton(short action, int style) {
        setup(null, action, "", 2048, -1, 53);
    }

    public ActionButton(Widget target, short action, int style) {
        setup(target, action, text, 2048, -1, 53);
    }

    public ActionButton(Widget target, short action, int styleId, int align) {
        setup(target, action, text, align, -1, styleId);
    }

    public ActionButton(Widget target, short action, int style, int align, int altAlign) {
        setup(target, (short) 2, text, 1024, 4096, 52);
    }

    /**
     * Sets the look and size from the style or the label. A text button is as wide as its label
     * plus padding on both sides and as tall as frame 9, while a styled button takes the width and
     * height of its own frame. The empty-label default is chosen before the width is measured, so
     * an unlabeled action 3 button is sized to Painter.getString(105).
     */
    private void setup(Widget target, short action, String label, int align, int altAlign, int styleId) {
        this.styleId = styleId;
        this.setIconId(-1);
        this.font = Font.getFont((byte) 1);
        this.target = target;
        this.text = label;
        if (styleId == -1 && (label == null || label.length() == 0)) {
            switch (action) {
                case 3:
                    label = Painter.getString(105);
                    break;
                default:
                    label = "Ок";
                    break;
            }
            this.text = label;
        }
        this.actions = action;
        this.align = align;
        // Passing -1 leaves altAlign at its current value.
        if (altAlign != -1) this.altAlign = altAlign;
        setMinWidth(MainCanvas.interfaceResources.frames[9].width);
        // Example: a label 30 pixels wide with padding 4 gives a width of 38.
        if (styleId == -1) setWidth(this.font.stringWidth(this.text) + 2 * getPadding());
        else setWidth(MainCanvas.interfaceResources.frames[styleId].width);
        setHeight(MainCanvas.interfaceResources.frames[9].height);
        if (styleId != -1) {
            setIconId(styleId);
            setWidth(MainCanvas.interfaceResources.frames[styleId].width);
            setHeight(MainCanvas.interfaceResources.frames[styleId].height);
        } else if (compact) {
            if (action == 3 || action == 43 || action == 11 || action == 100) {
                setIconId(51);
                setWidth(MainCanvas.interfaceResources.frames[51].width);
                setHeight(MainCanvas.interfaceResources.frames[51].height);

            } else switch (action) {
                case 39:
                case 40:
                case 8:
                case 9:
                case 5:
                case 10:
                case 51:
                case 52:
                case 53:
                case 54:
                    setIconId(53);
                    setWidth(MainCanvas.interfaceResources.frames[53].width);
                    setHeight(MainCanvas.interfaceResources.frames[53].height);
                    break;
            }
        }
    }

    /**
     * Draws the button at the fixed anchors instead of its layout position. It returns true for
     * align 2048 or 1024 and false otherwise. With reset, the bottom background frame is redrawn
     * first: frame 9 at the left, or frame 10 in the bottom-right corner. The button is offset by
     * half of frame 53 or 52, so with centerX 40 and a frame 53 width of 30 it starts at x 25.
     */
    public final boolean paintOverlay(Graphics g, boolean reset) {

        if (align == 2048) {
            if (reset) {
                int btnY = MainCanvas.screenHeight - MainCanvas.interfaceResources.frames[9].height;
                Painter.drawFrame(g, MainCanvas.interfaceResources, 9, false, 0, btnY);
            }
            paintButton(g, centerX - MainCanvas.interfaceResources.frames[53].width / 2, centerY - MainCanvas.interfaceResources.frames[53].height / 2);
            return true;
        }

        if (align == 1024) {
            if (reset) {
                int x = MainCanvas.screenWidth - MainCanvas.interfaceResources.frames[10].width;
                int y = MainCanvas.screenHeight - MainCanvas.interfaceResources.frames[10].height;
                Painter.drawFrame(g, MainCanvas.interfaceResources, 10, false, x, y);
            }
            paintButton(g, rightX - MainCanvas.interfaceResources.frames[52].width / 2, rightY - MainCanvas.interfaceResources.frames[52].height / 2);
            return true;
        }

        return false;
    }

    /**
     * Replaces the x it is given for the three placement codes and keeps it for any other align; y
     * is always used as passed. Example for 1024 on a 240-wide screen with a 60-wide button in
     * non-compact mode: x is 180.
     */
    public final boolean paint(Graphics g, int x, int y) {
        if (actions == 0) return false;

        if (align == 2048) {
            // Example: with a frame 9 width of 80 and a button width of 50, x is 15.
            if (compact) x = (MainCanvas.interfaceResources.frames[9].width - getWidth()) / 2;
            else x = 0;
        } else if (align == 512) {
            x = (MainCanvas.screenWidth - getWidth()) >> 1;
        } else if (align == 1024) {
            if (compact) {
                // x starts at a slot as wide as frame 9, flush with the right edge of the screen,
                // and the button is centred within that slot.
                x = MainCanvas.screenWidth - MainCanvas.interfaceResources.frames[9].width;
                x += (MainCanvas.interfaceResources.frames[9].width - getWidth()) / 2;
            } else x = MainCanvas.screenWidth - getWidth();
        }

        paintButton(g, x, y);
        return true;
    }

    private void paintButton(Graphics g, int x, int y) {
        // A compact button with no icon also goes to Widget.paint, so the text plate is drawn only
        // outside compact mode.
        if (getIconId() == -1 && !compact) {
            // Рисуем плашку с текстом (если нет иконки)
            Painter.drawRow(g, x, y, getWidth(), 9, 9, 10);
            int i = y + ((MainCanvas.interfaceResources.frames[9].height - font.getHeight()) >> 1);
            Painter.drawText(g, x + getPadding(), i, text, font);
        } else {
            // Рисуем спрайт (иконку)
            super.paint(g, x, y);
        }
    }

    /**
     * When the value matches align or altAlign it returns the whole packed action word, not a
     * single action, and 0 otherwise.
     */
    public final int actionFor(short action) {
        if (action == this.align || action == this.altAlign) return this.actions;
        return 0;
    }

    /**
     * Stores the action in the lowest zero byte of the four. Example: with actions 0x0305 the scan
     * passes 5 and then 3, stops at byteIndex 2, and ORs in the action shifted left by 16. When
     * all four bytes are used the scan stops at byteIndex 3 on a non-zero byte and nothing is
     * added.
     */
    public final void addAction(short action) {
        int packedActions = this.actions;
        int byteIndex = 0;

        // Найти первый пустой (нулевой) байт в 32-битном перечислении
        while (((packedActions & 0xFF) != 0) && byteIndex < 3) {
            packedActions >>= 8;
            byteIndex++;
        }

        // Если свободный байт найден, записываем в него новое действие
        if ((packedActions & 0xFF) == 0) {
            this.actions |= (action << (byteIndex * 8));
        }
    }

    /**
     * Actions run in byte order. A later byte therefore sees any scene an earlier byte pushed as
     * the current one.
     */
    public final void runActions() {
        // A button that closesDialogs pops the open dialogs before any of its actions run.
        if (closesDialogs) FormWidget.closeDialogs();
        int packedActions = this.actions;

        // Each byte of the packed value holds one action, lowest byte first.
        while (packedActions != 0) {
            // The cast keeps only the low 8 bits, so each case value must fit in a byte. A zero
            // byte below a non-zero one matches no case and is passed over.
            byte currentAction = (byte) packedActions;
            packedActions >>= 8;

            switch (currentAction) {
                case 2: {
                    ((TextField) this.target).deleteChar();
                    break;
                }

                case 3: {
                    FormWidget.popScene();
                    break;
                }

                case 6: {
                    // Only MainCanvas.running is cleared here; nothing else is torn down in this
                    // case.
                    MainCanvas.running = false;
                    break;
                }

                case 8: {
                    ((ListMenu) this.target).showButtons();
                    break;
                }

                case 9: {
                    ((ListMenu) this.target).applySelection();
                    break;
                }

                case 11: {
                    ((ExpandableMenu) this.target).collapse();
                    break;
                }

                case 10: {
                    ((ExpandableMenu) this.target).expand();
                    break;
                }

                case 5: { // Открыть форму по ссылке из элемента
                    String link = null;
                    if (this.target.kind == Widget.TYPE_IMAGE) link = ((ImageItem) this.target).getLink();
                    else if (this.target.kind == Widget.TYPE_SPLIT_PANEL) link = ((SplitPanel) this.target).getLink();
                    // Only non-empty links that do not start with http or wap are treated as
                    // layout paths; any other link does nothing.
                    if (link != null && link.length() != 0 && !link.startsWith("http") && !link.startsWith("wap")) {

                        FormWidget newForm = null;
                        FrameInfo clipBounds = MainCanvas.viewport;
                        String path = link;

                        if (path != null) {
                            // The first element the LayoutLoader reads from the path becomes the
                            // form, so it must be a FormWidget.
                            LayoutLoader loader = new LayoutLoader(path);
                            if (loader.hasNextChild()) {
                                newForm = (FormWidget) loader.readElement();
                            }
                        } else {
                            newForm = new FormWidget();
                        }
                        // A layout with no element opens no form.
                        if (newForm == null) break;
                        // A form with no item width falls back to the full screen width. A
                        // non-null viewport then overrides the position, width and maximum height.
                        if (newForm.getItemWidth() == 0) newForm.setWidth(MainCanvas.screenWidth);
                        if (clipBounds != null) {
                            newForm.setX(clipBounds.x);
                            newForm.setY(clipBounds.y);
                            newForm.setMaxHeight(clipBounds.height);
                            newForm.setWidth(clipBounds.width);
                        }
                        // The link back to the current scene skips TYPE_CLIPPED entries, so
                        // popping this form returns to the first scene below it of another kind.
                        newForm.previous = FormWidget.getCurrent();

                        // skip hidden scenes on the stack
                        while (newForm.previous != null && newForm.previous.kind == Widget.TYPE_CLIPPED)
                            newForm.previous = newForm.previous.previous;

                        newForm.visible = false;

                        // A form with nothing below it gets an exit button. That button is built
                        // with the payload constructor, so pressing it runs action 100 and opens a
                        // dialog built with action 6 and the question text instead of stopping at
                        // once. Any other form gets a back button that runs action 3 and pops it.
                        if (newForm.previous == null) {
                            ActionButton closeCmd = new ActionButton(newForm, (short) 6, "Выход", Dialog.MODE_ONE, "Вы действительно хотите выйти из приложения?", 1024);
                            newForm.addAction(closeCmd);
                        } else {
                            ActionButton closeCmd = new ActionButton(newForm, (short) 3, "Назад", 1024);
                            newForm.addAction(closeCmd);
                        }

                        newForm.layout();
                        newForm.setFocused(true);
                        newForm.kind = Widget.KIND_ACTIVE;
                        FormWidget.pushScene(newForm);
                    }

                    break;
                }

                case 7: {
                    FormWidget.clearScenes();
                    break;
                }

                case 39: {
                    ((TogglePanel) this.target).setPlaying(true);
                    break;
                }

                case 40: {
                    ((TogglePanel) this.target).setPlaying(false);
                    break;
                }

                case 43: {
                    ((ListMenu) this.target).showList();
                    break;
                }

                case 51: {
                    // For any other target, action 51 does nothing.
                    if (this.target instanceof UpgradeMenu) {
                        UpgradeMenu shopMenu = (UpgradeMenu) this.target;
                        shopMenu.purchaseSelected();
                    }
                    break;
                }

                // Actions 56 to 59 set difficulty 0 to 3 and then push the screen from
                // BriefingScreen.create(false).
                case 56: {
                    MainCanvas.difficulty = 0;
                    FormWidget shop = BriefingScreen.create(false);
                    FormWidget.pushScene(shop);
                    break;
                }
                case 57: {
                    MainCanvas.difficulty = 1;
                    FormWidget shop = BriefingScreen.create(false);
                    FormWidget.pushScene(shop);
                    break;
                }
                case 58: {
                    MainCanvas.difficulty = 2;
                    FormWidget shop = BriefingScreen.create(false);
                    FormWidget.pushScene(shop);
                    break;
                }
                case 59: {
                    MainCanvas.difficulty = 3;
                    FormWidget shop = BriefingScreen.create(false);
                    FormWidget.pushScene(shop);
                    break;
                }
                case 52: { // Включить звук
                    MainCanvas.sfxEnabled = true;
                    // The sound plays only when the main menu is the scene directly below the
                    // current one or the one below that. The current scene is popped in either
                    // case.
                    if (FormWidget.getCurrent().previous instanceof MainMenuScreen ||
                            (FormWidget.getCurrent().previous != null && FormWidget.getCurrent().previous.previous instanceof MainMenuScreen)) {
                        MainCanvas.playSound(0);
                    }
                    FormWidget.popScene();
                    break;
                }

                case 53: { // Выключить звук
                    // Besides clearing the flag, this releases the loaded sounds before popping
                    // the current scene.
                    MainCanvas.sfxEnabled = false;
                    MainCanvas.releaseSounds();
                    FormWidget.popScene();
                    break;
                }

                case 54: {
                    ((MainMenuScreen) this.target).activateSelected();
                    break;
                }

                case 55: {
                    FormWidget d = Dialog.createPreset((byte) 1);
                    FormWidget.pushScene(d);
                    break;
                }
                case 60: {
                    MainCanvas.pendingLoad = true;
                    break;
                }

                case 61: {
                    FormWidget dialog = OptionDialog.createDialog((byte) 5, null);
                    FormWidget.pushScene(dialog);
                    break;
                }

                case 78: {
                    // Action 78 is handed back to the target, which must be a Dialog.
                    Dialog dialog = (Dialog) this.target;
                    dialog.onCommand(currentAction);
                    break;
                }

                case 62: {
                    FormWidget dialog = OptionDialog.createDialog((byte) 2, null);
                    FormWidget.pushScene(dialog);
                    break;
                }

                case 63: {
                    FormWidget dialog = OptionDialog.createDialog((byte) 6, null);
                    FormWidget.pushScene(dialog);
                    break;
                }

                case 64: {
                    FormWidget dialog = Dialog.createPreset((byte) 2);
                    FormWidget.pushScene(dialog);
                    break;
                }

                case 65: {
                    // Unpauses the game, then resets the target GameScene and pops scenes until it
                    // is on top. For any other target only the unpause happens.
                    MainCanvas.setPaused(false, true);
                    if (this.target instanceof GameScene) {
                        ((GameScene) this.target).resetLevel();
                        FormWidget.popUntil((GameScene) this.target);
                    }
                    break;
                }

                case 66: {
                    // Builds the results dialog with the HUD labels and one sprite button. A
                    // finished run past the last level while music is on gets action 68 and turns
                    // music off, so that branch is taken only once while music stays off. Any
                    // other finished run gets 76, and an unfinished run gets 77.
                    if (this.target instanceof GameScene) {
                        GameScene scene = ((GameScene) this.target);
                        OptionDialog dialog = OptionDialog.createDialog((byte) 7, GameScene.getHudLabels());
                        dialog.setFocused(true);
                        if (scene.finished) {
                            if (MainCanvas.currentLevel > MainCanvas.levelCount && MainCanvas.musicOn) {
                                ActionButton doneCmd = new ActionButton((short) 68, 53); // mode 68
                                dialog.addAction(doneCmd);
                                MainCanvas.musicOn = false;
                            } else {
                                ActionButton actionsCmd = new ActionButton((short) 76, 53); // mode 76
                                dialog.addAction(actionsCmd);
                            }
                            // Past the last level, both currentLevel and progress are clamped to
                            // levelCount; for example currentLevel 11 with levelCount 10 becomes
                            // 10.
                            if (MainCanvas.currentLevel > MainCanvas.levelCount) {
                                MainCanvas.currentLevel = MainCanvas.levelCount;
                                MainCanvas.progress = MainCanvas.levelCount;
                            }
                        } else {
                            ActionButton submitCmd = new ActionButton((short) 77, 53); // mode 77
                            dialog.addAction(submitCmd);
                        }

                        FormWidget.pushScene(dialog);
                        FormWidget.clearScreen();
                        // The level released the briefing and shop art; it is loaded again for the
                        // screens after the results, and the campaign is kept.
                        MainCanvas.loadWinResources();
                    }
                    break;
                }
                case 67: {
                    // Unlike actions 56 to 59, this uses create(true) and also calls
                    // BriefingScreen.show after pushing.
                    BriefingScreen shop = BriefingScreen.create(true);
                    FormWidget.pushScene(shop);
                    BriefingScreen.show(shop);
                    break;
                }
                case 68: {
                    FormWidget dialog = Dialog.createPreset((byte) 4);
                    FormWidget.pushScene(dialog);
                    break;
                }
                case 69: {
                    // Stores the TextField's text with the current score, then shows dialog 3 with
                    // a button that runs action 77. For any other target nothing happens.
                    if (this.target instanceof TextField) {
                        MainCanvas.addHighScore(this.target.text, MainCanvas.score);

                        OptionDialog dialog = OptionDialog.createDialog((byte) 3, null);
                        dialog.setFocused(true);
                        ActionButton submitCmd = new ActionButton((short) 77, 53); // mode 77
                        dialog.addAction(submitCmd);
                        FormWidget.pushScene(dialog);
                    }
                    break;
                }
                case 70: {
                    FormWidget dialog = Dialog.createPreset((byte) 6);
                    FormWidget.pushScene(dialog);
                    break;
                }
                case 71: {
                    FormWidget dialog = Dialog.createPreset((byte) 5);
                    FormWidget.pushScene(dialog);
                    break;
                }
                case 72: {
                    if (MainCanvas.difficulty == -1) {
                        // No difficulty chosen yet
                        FormWidget diffDialog = OptionDialog.createDialog((byte) 1, null);
                        FormWidget.pushScene(diffDialog);
                    } else {
                        // Otherwise, go to the shop/inventory
                        BriefingScreen shop = BriefingScreen.create(false);
                        FormWidget.pushScene(shop);
                        BriefingScreen.show(shop);
                    }
                    break;
                }
                case 73: {
                    FormWidget dialog = Dialog.createPreset((byte) 7);
                    FormWidget.pushScene(dialog);
                    break;
                }
                case 74: {
                    MainCanvas.restartLevel();
                    break;
                }

                case 76: {
                    FormWidget dialog = OptionDialog.createDialog((byte) 8, null);
                    FormWidget.pushScene(dialog);
                    break;
                }
                case 75: {
                    FormWidget upgradesMenu = UpgradeMenu.create((byte) 0);
                    FormWidget.pushScene(upgradesMenu);
                    break;
                }
                case 77: { // Вернуть в главное меню
                    // Plays sound 0, unpauses, reloads the win resources and pushes a new focused
                    // MainMenuScreen on the viewport. The screen is cleared both before and after
                    // the push.
                    MainCanvas.playSound(0);
                    MainCanvas.setPaused(false, false);
                    FormWidget.clearScreen();
                    MainCanvas.loadWinResources();
                    MainMenuScreen menu = new MainMenuScreen(MainCanvas.viewport, false);
                    menu.setFocused(true);
                    FormWidget.pushScene(menu);
                    FormWidget.clearScreen();
                    break;
                }
                case 80: {
                    MainCanvas.currentLevel = 0;
                    FormWidget.popScene();
                    break;
                }

                case 79: { // Активация полной версии
                    // Reads the Short-Number and Code application properties and passes them to
                    // MainCanvas.loadResourceBlocking, whose boolean result picks the message.
                    // Both dialogs carry a style-53 button that pops them with action 3. Success
                    // clears featureUnlocked; failure resets currentLevel to 0.
                    String to = ((javax.microedition.midlet.MIDlet) MIDlet.getInstance()).getAppProperty("Short-Number");
                    String code = ((javax.microedition.midlet.MIDlet) MIDlet.getInstance()).getAppProperty("Code");

                    if (MainCanvas.loadResourceBlocking(to, code)) {
                        FormWidget dialog = Dialog.createWithButton("Вы успешно активировали полную версию игры.", new ActionButton((short) 3, 53));
                        FormWidget.pushScene(dialog);
                        MainCanvas.featureUnlocked = false;
                    } else {
                        FormWidget dialog = Dialog.createWithButton("Регистрация не удалась.\nПопробуйте еще раз.", new ActionButton((short) 3, 53));
                        FormWidget.pushScene(dialog);
                        MainCanvas.currentLevel = 0;
                        break;
                    }
                    break;

                }

                case 100: {
                    // Uses the fields set by the payload constructor. For a button built any other
                    // way, payload is null and payloadAction is 0.
                    FormWidget customDialog = Dialog.createForMode(this.target, this.payloadAction, this.payload, this.payloadMode);
                    FormWidget.pushScene(customDialog);
                    break;
                }
            }
        }
    }

}
