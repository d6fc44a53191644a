/*
 * Draws and drives a rotating main menu: each entry is drawn at a slot position read from markers
 * in the interface animation, and the selected entry sits in slot 0 under the cursor. The
 * constructor reads the layout markers and buildMenu fills the entry arrays for the current flag
 * set. handleKey starts a 500 ms slide of every entry by one slot, but only when no slide is
 * already running. paint either interpolates that slide or draws the idle menu with a ping-pong
 * marquee for labels that are too wide. update adds or removes the game entry when
 * MainCanvas.progress crosses zero, and activateSelected pushes the scene or dialog for the
 * selected entry.
 */
package shop;

import Gameplay.MainCanvas;

import Gameplay.MIDlet;

import anim.TileLayer;

import graphics.Font;
import graphics.FrameInfo;
import graphics.Painter;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import ui.ActionButton;
import ui.Dialog;
import ui.FormWidget;

public final class MainMenuScreen extends FormWidget {

    /**
     * Layer "1" of interface.anm3. It is drawn at (centerX, screenHeight) and supplies every
     * layout marker read here and in buildMenu.
     */
    private TileLayer menuAnim;
    private int centerX;
    private int screenHeight;
    /**
     * Holds slot positions, not entry positions. Slot 0 is where the selected entry and the cursor
     * are drawn, and entry i goes to slot wrapIndex(i - selectedIndex, length).
     */
    private int[][] itemPositions;
    private TileLayer[] itemAnims;
    private String[] itemLabels;
    private int[] textPosition;
    private TileLayer cursorAnim;
    private int selectedIndex;
    /**
     * The entry selected before the running slide. paint uses it as the slide's starting rotation
     * and for the outgoing label.
     */
    private int previousIndex;
    /**
     * Set to -1 when no slide is running. handleKey sets it to the key time, and paint resets it
     * to -1 once 500 ms have passed.
     */
    private int scrollStartTime;
    /**
     * Set to -1 while a slide is running; after that it is the time the slide ended. It is the
     * zero point of the idle label marquee.
     */
    private int scrollEndTime;
    private Image coverImage;
    private Image backgroundImage;
    /**
     * These hold the indices of the optional game and more-games entries. buildMenu sets them only
     * when the entry is present, so otherwise they keep their earlier values.
     */
    private int gameIndex;
    private int moreGamesIndex;
    private int panelX;
    private int panelWidth;
    /**
     * These are the negated LOCATOR marker coordinates, so adding a marker position to them gives
     * coordinates relative to the locator.
     */
    private int locatorOffsetX;
    private int locatorOffsetY;
    private byte FLAG_GAME;
    private byte FLAG_MORE_GAMES;
    private byte FLAG_NONE;
    /**
     * FLAG_GAME when the game entry is included, FLAG_NONE otherwise. It is OR-ed with
     * moreGamesFlag before each buildMenu call.
     */
    private byte menuFlags;
    private byte moreGamesFlag;
    /**
     * +1 for the next entry and -1 for the previous one. It gives both the sign of the slot shift
     * and the side the labels slide toward.
     */
    private int scrollDirection;
    /**
     * Read once, when the class is initialised, from the MoreGames-URL application property.
     */
    private static boolean hasMoreGamesUrl = MIDlet.getInstance().getAppProperty("MoreGames-URL") != null;
    // число отрисованных кадров; после первого открывается стартовый диалог
    private int frameCounter;

    public MainMenuScreen(FrameInfo viewport, boolean firstLaunch) {
        super(viewport, false);
        this.frameCounter = 0;
        this.centerX = MainCanvas.screenWidth / 2;
        this.screenHeight = MainCanvas.screenHeight;
        this.itemPositions = new int[7][2];
        this.itemAnims = new TileLayer[7];
        this.itemLabels = new String[7];
        this.textPosition = new int[2];
        this.selectedIndex = 0;
        this.previousIndex = 0;
        this.scrollStartTime = -1;
        this.scrollEndTime = -1;
        this.gameIndex = 6;
        this.moreGamesIndex = 7;
        this.FLAG_GAME = 1;
        this.FLAG_MORE_GAMES = 2;
        this.FLAG_NONE = 0;
        this.scrollDirection = 0;
        // Starting at 1000 keeps the counter from ever equalling 1, so the start dialog in update
        // opens only after a first launch.
        if (!firstLaunch) {
            this.frameCounter = 1000;
        }
        setFocused(true);
        addAction(new ActionButton(this, (short) 54));
        coverImage = Painter.loadImage("cover.jpg");
        backgroundImage = Painter.loadImage("substrate.jpg");
        TileLayer.load("interface.anm3");
        menuAnim = TileLayer.getLayer("interface.anm3", "1");
        locatorOffsetX = -TileLayer.getPosition(menuAnim, true, 0, "LOCATOR", true);
        locatorOffsetY = -TileLayer.getPosition(menuAnim, false, 0, "LOCATOR", true);
        // The span between the "border left" and "border right" markers is the clip rectangle that
        // drawItemLabel uses for sliding labels.
        panelX = centerX + locatorOffsetX + TileLayer.getPosition(menuAnim, true, 0, "border left", true);
        panelWidth = centerX + locatorOffsetX + TileLayer.getPosition(menuAnim, true, 0, "border right", true) - panelX;
        textPosition[0] = centerX + locatorOffsetX + TileLayer.getPosition(menuAnim, true, 0, "text", true);
        textPosition[1] = screenHeight + locatorOffsetY + TileLayer.getPosition(menuAnim, false, 0, "text", true);
        cursorAnim = TileLayer.getLayer("interface_win.anm3", "cursor");
        // These set static fields shared by ActionButton, placing the two soft buttons at the sb_1
        // and sb_2 offsets from the bottom centre.
        ActionButton.centerX = centerX + TileLayer.getOffset(menuAnim, "sb_1", true);
        ActionButton.centerY = screenHeight + TileLayer.getOffset(menuAnim, "sb_1", false);
        ActionButton.rightX = centerX + TileLayer.getOffset(menuAnim, "sb_2", true);
        ActionButton.rightY = screenHeight + TileLayer.getOffset(menuAnim, "sb_2", false);
        moreGamesFlag = hasMoreGamesUrl ? FLAG_MORE_GAMES : FLAG_NONE;
        if (MainCanvas.progress == 0) {
            menuFlags = FLAG_NONE;
        } else {
            menuFlags = FLAG_GAME;
        }
        menuFlags = FLAG_GAME;
        // With both optional entries the flags are 1 | 2 = 3, which gives eight entries.
        buildMenu((byte) (menuFlags | moreGamesFlag));
    }

    /**
     * The parent is disposed first, and then the references to the images, layers and entry arrays
     * are dropped.
     */
    public final void dispose() {
        super.dispose();
        coverImage = null;
        menuAnim = null;
        itemPositions = null;
        itemAnims = null;
        itemLabels = null;
        cursorAnim = null;
    }

    private void buildMenu(byte flags) {
        // Marker names depend on the entry count, so each menu size has its own layout. For
        // example, 6 + 1 + 1 = 8 entries read the markers "7_0" to "7_7", while six entries read
        // "5_0" to "5_5".
        int itemCount = 6 + ((flags & this.FLAG_GAME) == this.FLAG_GAME ? 1 : 0)
                + ((flags & this.FLAG_MORE_GAMES) == this.FLAG_MORE_GAMES ? 1 : 0);
        this.itemPositions = new int[itemCount][2];
        this.itemAnims = new TileLayer[itemCount];
        this.itemLabels = new String[itemCount];
        this.itemPositions[0][0] = this.centerX + this.locatorOffsetX + TileLayer.getPosition(this.menuAnim, true, 0, (itemCount - 1) + "_" + 0, true);
        this.itemPositions[0][1] = this.screenHeight + this.locatorOffsetY + TileLayer.getPosition(this.menuAnim, false, 0, (itemCount - 1) + "_" + 0, true);
        this.itemAnims[0] = TileLayer.getLayer("interface_win.anm3", "new game");
        this.itemLabels[0] = Painter.getString(91);
        this.itemPositions[1][0] = this.centerX + this.locatorOffsetX + TileLayer.getPosition(this.menuAnim, true, 0, (itemCount - 1) + "_" + 1, true);
        this.itemPositions[1][1] = this.screenHeight + this.locatorOffsetY + TileLayer.getPosition(this.menuAnim, false, 0, (itemCount - 1) + "_" + 1, true);
        this.itemAnims[1] = TileLayer.getLayer("interface_win.anm3", "options");
        this.itemLabels[1] = Painter.getString(90);
        this.itemPositions[2][0] = this.centerX + this.locatorOffsetX + TileLayer.getPosition(this.menuAnim, true, 0, (itemCount - 1) + "_" + 2, true);
        this.itemPositions[2][1] = this.screenHeight + this.locatorOffsetY + TileLayer.getPosition(this.menuAnim, false, 0, (itemCount - 1) + "_" + 2, true);
        this.itemAnims[2] = TileLayer.getLayer("interface_win.anm3", "about game");
        this.itemLabels[2] = Painter.getString(1);
        this.itemPositions[3][0] = this.centerX + this.locatorOffsetX + TileLayer.getPosition(this.menuAnim, true, 0, (itemCount - 1) + "_" + 3, true);
        this.itemPositions[3][1] = this.screenHeight + this.locatorOffsetY + TileLayer.getPosition(this.menuAnim, false, 0, (itemCount - 1) + "_" + 3, true);
        this.itemAnims[3] = TileLayer.getLayer("interface_win.anm3", "help");
        this.itemLabels[3] = Painter.getString(104);
        this.itemPositions[4][0] = this.centerX + this.locatorOffsetX + TileLayer.getPosition(this.menuAnim, true, 0, (itemCount - 1) + "_" + 4, true);
        this.itemPositions[4][1] = this.screenHeight + this.locatorOffsetY + TileLayer.getPosition(this.menuAnim, false, 0, (itemCount - 1) + "_" + 4, true);
        this.itemAnims[4] = TileLayer.getLayer("interface_win.anm3", "records");
        this.itemLabels[4] = Painter.getString(93);
        this.itemPositions[5][0] = this.centerX + this.locatorOffsetX + TileLayer.getPosition(this.menuAnim, true, 0, (itemCount - 1) + "_" + 5, true);
        this.itemPositions[5][1] = this.screenHeight + this.locatorOffsetY + TileLayer.getPosition(this.menuAnim, false, 0, (itemCount - 1) + "_" + 5, true);
        this.itemAnims[5] = TileLayer.getLayer("interface_win.anm3", "exit");
        this.itemLabels[5] = Painter.getString(2);
        // With no optional entries only the six fixed entries are built, and selectedIndex and the
        // index fields are left as they are.
        if (flags == FLAG_NONE) {
            return;
        }
        // The more-games entry takes index 6 first, so when both optional entries are present the
        // game entry lands at index 7.
        int nextIndex = 6;
        if ((this.FLAG_MORE_GAMES & flags) == FLAG_MORE_GAMES) {
            this.itemPositions[6][0] = this.centerX + this.locatorOffsetX + TileLayer.getPosition(this.menuAnim, true, 0, (itemCount - 1) + "_" + 6, true);
            this.itemPositions[6][1] = this.screenHeight + this.locatorOffsetY + TileLayer.getPosition(this.menuAnim, false, 0, (itemCount - 1) + "_" + 6, true);
            this.itemAnims[6] = TileLayer.getLayer("interface_win.anm3", "more_games");
            this.itemLabels[6] = Painter.getString(119);
            this.moreGamesIndex = 6;
            ++nextIndex;
        }
        if ((this.FLAG_GAME & flags) == FLAG_GAME) {
            this.itemPositions[nextIndex][0] = this.centerX + this.locatorOffsetX + TileLayer.getPosition(this.menuAnim, true, 0, (itemCount - 1) + "_" + nextIndex, true);
            this.itemPositions[nextIndex][1] = this.screenHeight + this.locatorOffsetY + TileLayer.getPosition(this.menuAnim, false, 0, (itemCount - 1) + "_" + nextIndex, true);
            this.itemAnims[nextIndex] = TileLayer.getLayer("interface_win.anm3", "game");
            this.itemLabels[nextIndex] = Painter.getString(89);
            // Whenever the game entry is present, rebuilding the menu moves the selection onto it.
            this.selectedIndex = nextIndex;
            this.gameIndex = nextIndex;
        }
    }

    public final void update() {
        // Once progress rises above zero, the game entry is added and buildMenu selects it.
        if (this.menuFlags == 0 && MainCanvas.progress > 0) {
            this.menuFlags = FLAG_GAME;
            this.buildMenu((byte) (this.menuFlags | this.moreGamesFlag));
        } else if (menuFlags == FLAG_GAME && MainCanvas.progress == 0) {
            this.menuFlags = FLAG_NONE;
            // Before the game entry is removed, the selection goes back to 0, because the old
            // index may point past the shorter arrays.
            this.selectedIndex = 0;
            this.buildMenu((byte) (this.menuFlags | this.moreGamesFlag));
        }
        super.update();
        // The value 1 means exactly one paint has run since a first-launch construction. Setting
        // the counter to 1000 afterwards stops the dialog from being pushed again.
        if (this.frameCounter == 1) {
            FormWidget.pushScene(Dialog.createPreset((byte) 1));
            this.frameCounter = 1000;
        }
    }

    public final boolean paint(Graphics graphics, int x, int y) {
        graphics.setColor(2494217);
        graphics.fillRect(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
        if (coverImage != null) {
            // Anchor 36 is Graphics.BOTTOM | Graphics.LEFT, so both images hang from the screen's
            // lower-left corner.
            graphics.drawImage(coverImage, 0, MainCanvas.screenHeight, 36);
        }
        if (backgroundImage != null) {
            graphics.drawImage(backgroundImage, 0, MainCanvas.screenHeight, 36);
        }
        TileLayer.paint(graphics, menuAnim, false, centerX, screenHeight, 0L, 0L, false, false);
        // A scroll animation is running. The transition lasts 500 ms, and fraction goes from 0 to
        // 1000 (a per-mille fraction) for interpolating positions.
        if (scrollStartTime != -1) {
            scrollEndTime = -1;
            int fraction = Painter.interpolate(0L, 1000L, 500L,
                    MainCanvas.currentTime - scrollStartTime, 20L);
            int width = MainCanvas.screenWidth;
            System.out.println(fraction);
            for (int i = 0; i < itemAnims.length; i++) {
                // relIndex is the slot an entry held before the slide, and targetIndex is the slot
                // it moves to. For example, with 7 entries, previousIndex 2 and direction 1, entry
                // 3 moves from slot 1 to slot 0, and entry 2 moves from slot 0 to wrapIndex(-1, 7)
                // = 6.
                int relIndex = wrapIndex(i - previousIndex, itemAnims.length);
                int targetIndex = wrapIndex(relIndex - scrollDirection, itemAnims.length);
                // This is linear interpolation in per-mille units. From x = 40 to x = 100 at
                // fraction 500, it gives 40 + 500 * 60 / 1000 = 70.
                int itemX = itemPositions[relIndex][0]
                        + fraction * (itemPositions[targetIndex][0] - itemPositions[relIndex][0]) / 1000;
                int itemY = itemPositions[relIndex][1]
                        + fraction * (itemPositions[targetIndex][1] - itemPositions[relIndex][1]) / 1000;
                TileLayer.paint(graphics, itemAnims[i], false, itemX, itemY, 0L, 0L, false, false);
            }
            // анимированная надпись (уезжает/приезжает)
            drawItemLabel(graphics, itemLabels[previousIndex],
                    scrollDirection * fraction * width / 1000,
                    Font.getFont((byte) 2));
            // The incoming label starts one screen width away on the opposite side. At width 240,
            // direction 1 and fraction 500, the old label is drawn at +120 and the new one at
            // -120.
            drawItemLabel(graphics, itemLabels[selectedIndex],
                    scrollDirection * (-width + fraction * width / 1000),
                    Font.getFont((byte) 2));
            // Once more than 500 ms have passed, the slide ends. Its end time starts the marquee
            // clock, and the cursor animation is restarted from its origin.
            if (scrollStartTime + 500 < MainCanvas.currentTime) {
                scrollEndTime = MainCanvas.currentTime;
                scrollStartTime = -1;
                TileLayer.resetOrigin(cursorAnim);
            }
            TileLayer.paint(graphics, cursorAnim, false, itemPositions[0][0], itemPositions[0][1], 100L, 0L, false, false);
        } else {
            for (int i = 0; i < itemAnims.length; i++) {
                // With no slide running, each entry sits at the slot given by its distance from
                // the selected index.
                int relIndex = wrapIndex(i - selectedIndex, itemAnims.length);
                int itemX = itemPositions[relIndex][0];
                int itemY = itemPositions[relIndex][1];
                TileLayer.paint(graphics, itemAnims[i], false, itemX, itemY, 0L, 0L, false, false);
                TileLayer.paint(graphics, cursorAnim, false,
                        itemPositions[0][0], itemPositions[0][1], 0L, 0L, false, false);
                // The space for the label is the screen width minus two widths of win frame 51.
                // Only the part of the label that goes beyond it is scrolled.
                int boxWidth = MainCanvas.screenWidth - 2 * MainCanvas.winResources.frames[51].width;
                int extraWidth = Font.getFont((byte) 2).stringWidth(itemLabels[selectedIndex]) - boxWidth;
                if (extraWidth <= 0) { // пишем надпись полностью
                    drawItemLabel(graphics, itemLabels[selectedIndex], 0,
                            Font.getFont((byte) 2));
                } else {
                    // The label moves one pixel every 50 ms and turns back after extraWidth steps.
                    // For cycles 0 the offset runs from extraWidth/2 downward, and for cycles 1 it
                    // runs from -extraWidth/2 upward. For example, with extraWidth 40, 2500 ms
                    // after the slide gives relTime 10 and cycles 1, so the offset is 20 + (10 -
                    // 40) = -10.
                    int relTime = (MainCanvas.currentTime - scrollEndTime) / 50 % extraWidth;
                    int cycles = (MainCanvas.currentTime - scrollEndTime) / (extraWidth * 50) % 2;
                    int scrollOffset = extraWidth / 2 + ((cycles << 1) - 1) * (relTime - cycles * extraWidth);
                    drawItemLabel(graphics, itemLabels[selectedIndex], scrollOffset,
                            Font.getFont((byte) 2));
                }
            }
        }
        // The frame counter feeds the start-dialog check in update. Setting repaintNeeded keeps
        // the slide and the marquee animating.
        ++this.frameCounter;
        MainCanvas.repaintNeeded = true;
        return super.paint(graphics, x, y);
    }

    /**
     * offsetX is a horizontal pixel offset from the text anchor. The clip keeps sliding text
     * inside the panel borders.
     */
    private void drawItemLabel(Graphics graphics, String label, int offsetX, Font font) {
        // The clip spans the panel's width and the full screen height, and it is popped straight
        // after the text so later drawing is not clipped.
        Painter.pushClip(graphics, panelX, 0, panelWidth, MainCanvas.screenHeight, false);
        Painter.drawText(graphics, textPosition[0] + offsetX, textPosition[1], label, font, 3);
        Painter.popClip(graphics);
    }

    /**
     * A negative index gets length added once and any other index is taken modulo length. So
     * wrapIndex(-1, 7) is 6 and wrapIndex(8, 7) is 1. paint passes values between -length and
     * 2·length, which this covers.
     */
    private static int wrapIndex(int index, int length) {
        int result;
        if (index < 0) {
            result = index + length;
        } else {
            result = (index) % length;
        }
        return result;
    }

    /**
     * Передаёт адрес платформе для открытия
     *
     * @param uri - адрес
     * @return false, если платформа требует закрыть приложение
     */
    private static boolean openUrl(String uri) {
        // Returns true when the application can keep running, also when the address is empty or
        // cannot be opened. platformRequest returning true means the platform requires the
        // application to exit first.
        if (uri == null || uri.length() == 0) {
            return true;
        } else {
            try {
                return !MIDlet.getInstance().platformRequest(uri);
            } catch (ConnectionNotFoundException ex) {
                return true;
            } catch (Exception ex) {
                return true;
            }
        }
    }


    public final void activateSelected() {
        // The optional entries are tested first. Their indices are 6 or 7, so they never overlap
        // the fixed entries 0 to 5 handled by the switch.
        if (this.selectedIndex == this.gameIndex) {
            BriefingScreen briefing = BriefingScreen.create(false);
            FormWidget.pushScene(briefing);
            BriefingScreen.show(briefing);
        } else if (this.selectedIndex == this.moreGamesIndex) {
            if (!openUrl(MIDlet.getInstance().getAppProperty("MoreGames-URL"))) {
                // openUrl returns false when the platform needs the application closed, and
                // clearing MainCanvas.running responds to that.
                MainCanvas.running = false;
            }
        } else {
            switch (this.selectedIndex) {
                case 0:
                    // The "new game" entry pushes preset dialog 7 when progress already exists,
                    // and otherwise pushes the four-choice option list.
                    if (MainCanvas.progress > 0) {
                        FormWidget.pushScene(Dialog.createPreset((byte) 7));
                    } else {
                        FormWidget.pushScene(OptionDialog.createDialog((byte) 1, null));
                    }
                    break;
                case 1:
                    // The "options", "about game", "help" and "records" entries map to dialog
                    // types 5, 4, 2 and 3. The "exit" entry pushes preset dialog 2.
                    FormWidget.pushScene(OptionDialog.createDialog((byte) 5, null));
                    break;
                case 2:
                    FormWidget.pushScene(OptionDialog.createDialog((byte) 4, null));
                    break;
                case 3:
                    FormWidget.pushScene(OptionDialog.createDialog((byte) 2, null));
                    break;
                case 4:
                    FormWidget.pushScene(OptionDialog.createDialog((byte) 3, null));
                    break;
                case 5:
                    FormWidget.pushScene(Dialog.createPreset((byte) 2));
                    break;
            }
        }
    }

    /**
     * pressedAt is the time the key was pressed. The first repeat waits repeatDelay and later
     * ones wait repeatInterval, and pressed restarts that sequence.
     */
    public final void handleKey(boolean pressed, int pressedAt, int key) {
        if (pressed) {
            // A fresh press resets repeatAt to 0, so the key fires at once because elapsed time is
            // never below 0.
            this.repeatAt = 0;
        }
        if (key != 0 && MainCanvas.currentTime - pressedAt >= this.repeatAt) { // если прошло repeatDelay с момента нажатия
            // The first firing schedules the next one at repeatDelay and each later one adds
            // repeatInterval. With a delay of 400 and an interval of 100, the key fires at 0, 400,
            // 500, 600 ms and so on after the press.
            this.repeatAt = (this.repeatAt == 0) ? this.repeatDelay : this.repeatAt + this.repeatInterval;
            // Key codes 2, 1 and 512 do nothing on this screen.
            if (key != 2 && key != 1 && key != 512) {
                if (key == 8) { // следующий пункт
                    // While a slide is running, further presses are dropped, but the repeat
                    // schedule above has still advanced.
                    if (scrollStartTime == -1) {
                        scrollStartTime = MainCanvas.currentTime;
                        previousIndex = selectedIndex;
                        ++selectedIndex;
                        scrollDirection = 1;
                        // Moving forward from the last entry wraps to 0, and moving back from 0
                        // wraps to the last entry.
                        if (selectedIndex >= itemAnims.length) {
                            selectedIndex = 0;
                        }
                    }
                } else if (key == 4) { // предыдущий пункт
                    if (scrollStartTime == -1) {
                        scrollStartTime = MainCanvas.currentTime;
                        previousIndex = selectedIndex;
                        --selectedIndex;
                        scrollDirection = -1;
                        if (selectedIndex < 0) {
                            selectedIndex = itemAnims.length - 1;
                        }
                    }
                }
            }
        }
    }
}
