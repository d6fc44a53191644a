/*
 * Builds full-screen dialogs with a header animation at the top, a footer animation at the bottom
 * and a content area between them, whose bounds come from the layers' markers. Every factory calls
 * the constructor, which recomputes the static listBounds. The factory then sizes an item list or
 * a wrapped text to those bounds, adds it and runs layout. setMessage then adds a marquee caption
 * centred on the header's "text" marker. paint draws the background, the panel frame, the side
 * columns, the header and footer, the title and amount strings and, optionally, a protagonist
 * icon, and then lets the parent paint the child widgets. createDialog picks the layout and
 * contents from a numeric type code.
 */
package shop;

import Gameplay.MainCanvas;

import Gameplay.MIDlet;

import anim.TileLayer;

import graphics.Font;
import graphics.FrameInfo;
import graphics.Painter;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

import ui.ActionButton;
import ui.FormWidget;
import ui.ItemList;
import ui.Widget;

import ui2.MarqueeText;
import ui2.TextField;
import ui2.WrappedText2;

public class OptionDialog extends FormWidget {

    TileLayer headerAnim;                // ссылка на загруженный анимационный слой header
    TileLayer footerAnim;                // ссылка на загруженный анимационный слой footer
    /**
     * This is shared by every instance and overwritten by each constructor, so it always describes
     * the most recently built dialog.
     */
    private static FrameInfo listBounds;
    private int listMargin;
    /**
     * These points are header marker positions offset by the header locator. The "protagonist"
     * marker places the icon, "text" the message and "text_2" the title. amountPos comes from the
     * footer's "amount money" marker.
     */
    int[] protagonistPos;
    private int[] bodyPos;
    private int[] titlePos;
    private int[] amountPos;
    /**
     * paint draws titleText at titlePos and amountText at amountPos.
     */
    String titleText;
    String amountText;
    /**
     * These are loaded only when MainCanvas.winResources is set. paint draws icon1 only.
     */
    TileLayer icon2;
    TileLayer icon1;
    public boolean showIcon = true;
    private MarqueeText textBox;

    OptionDialog(FrameInfo viewport) {
        super(viewport, false);
        this.footerAnim = TileLayer.getLayer("interface.anm3", "3");  // footer
        // The footer is anchored at the bottom centre and the header at the top centre, which
        // matches where paint draws them.
        int footerX = MainCanvas.screenWidth / 2 + TileLayer.getPosition(this.footerAnim, true, 0, "LOCATOR", true);
        int footerY = MainCanvas.screenHeight + TileLayer.getPosition(this.footerAnim, false, 0, "LOCATOR", true);
        int footerSpanY = TileLayer.getSpanY(this.footerAnim);
        int listOffset = TileLayer.getPosition(this.footerAnim, true, 0, "width", true);
        // The list's width is the horizontal distance from the footer's "width" marker to its
        // "width_2" marker.
        int listWidth = TileLayer.getPosition(this.footerAnim, true, 0, "width_2", true) - listOffset;
        this.headerAnim = TileLayer.getLayer("interface.anm3", "2");  // header
        int headerX = MainCanvas.screenWidth / 2 + TileLayer.getPosition(this.headerAnim, true, 0, "LOCATOR", true);
        int headerY = TileLayer.getPosition(this.headerAnim, false, 0, "LOCATOR", true);
        int headerSpanY = TileLayer.getSpanY(this.headerAnim);
        this.protagonistPos = new int[]{
                headerX + TileLayer.getPosition(this.headerAnim, true, 0, "protagonist", true),
                headerY + TileLayer.getPosition(this.headerAnim, false, 0, "protagonist", true)};
        this.bodyPos = new int[]{
                headerX + TileLayer.getPosition(this.headerAnim, true, 0, "text", true),
                headerY + TileLayer.getPosition(this.headerAnim, false, 0, "text", true)};
        this.titlePos = new int[]{
                headerX + TileLayer.getPosition(this.headerAnim, true, 0, "text_2", true),
                headerY + TileLayer.getPosition(this.headerAnim, false, 0, "text_2", true)};
        this.amountPos = new int[]{
                footerX + TileLayer.getPosition(this.footerAnim, true, 0, "amount money", true),
                footerY + TileLayer.getPosition(this.footerAnim, false, 0, "amount money", true)};
        // The margin leaves a gap under the header. For example, on a 320-pixel screen with a
        // header span of 60 and a footer span of 40, the list starts at y = 65 and is 320 - 60 -
        // 40 - 5 = 215 pixels tall.
        this.listMargin = 5;
        // The list area is static and is replaced by every new dialog. Factories read it right
        // after construction. The vertical extent uses each layer's getSpanY value plus the
        // margin.
        OptionDialog.listBounds = new FrameInfo(
                listOffset + headerX,
                headerSpanY + this.listMargin,
                listWidth,
                MainCanvas.screenHeight - headerSpanY - footerSpanY - this.listMargin);
        if (MainCanvas.winResources != null) {
            this.icon2 = TileLayer.getLayer("interface_win.anm3", "ico_protagonist_2");
            this.icon1 = TileLayer.getLayer("interface_win.anm3", "ico_protagonist_1");
        }

        TileLayer.getDistanceX(this.footerAnim, "s0", "s1");
    }

    /**
     * This returns the bounds computed by the most recently constructed dialog.
     */
    public static FrameInfo getListBounds() {
        return listBounds;
    }

    public boolean paint(Graphics graphics, int x, int y) {
        graphics.setColor(2494217);
        graphics.fillRect(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
        // The panel fills the list area, and frames 86 and 89 mark its top-left and top-right
        // corners. Frame 89 is shifted left by its own width so it ends flush with the right edge.
        Painter.drawPanel(graphics, MainCanvas.interfaceResources, 110, listBounds.x, listBounds.y, listBounds.width, listBounds.height, true, false, false);
        Painter.drawFrame(graphics, MainCanvas.interfaceResources, 86, false, listBounds.x, listBounds.y);
        Painter.drawFrame(graphics, MainCanvas.interfaceResources, 89, false, listBounds.x + listBounds.width - MainCanvas.interfaceResources.frames[89].width, listBounds.y);
        // The side columns start listMargin above the list so they also cover the gap below the
        // header. The right column is pushed in by frame 83's width.
        Painter.drawColumn(graphics, 0, listBounds.y - this.listMargin, listBounds.height + this.listMargin, 80, 80, 80);
        Painter.drawColumn(graphics, MainCanvas.screenWidth - MainCanvas.interfaceResources.frames[83].width, listBounds.y - this.listMargin, listBounds.height + this.listMargin, 83, 83, 83);
        TileLayer.paint(graphics, this.headerAnim, false, MainCanvas.screenWidth / 2, 0, 0L, 0L, false, false);
        TileLayer.paint(graphics, this.footerAnim, false, MainCanvas.screenWidth / 2, MainCanvas.screenHeight, 0L, 0L, false, false);
        Painter.drawText(graphics, this.titlePos[0], this.titlePos[1], this.titleText, Font.getFont((byte) 0),
                3);
        Painter.drawText(graphics, amountPos[0], this.amountPos[1], this.amountText,
                Font.getFont((byte) 0), 24);
        if (MainCanvas.winResources != null && this.showIcon && this.icon1 != null) {
            TileLayer.paint(graphics, this.icon1, false, this.protagonistPos[0], this.protagonistPos[1], 0L, 0L, false, false);
        }
        return super.paint(graphics, x, y);
    }

    /**
     * Type codes without a case return null.
     */
    public static OptionDialog createDialog(byte type, String[] params) {
        String text;
        switch (type) {
            case 1:
                // This builds four option entries with actions 56 to 59 and a back button, and the
                // second entry starts selected.
                OptionDialog dialog = createOptionList(
                        new String[]{Painter.getString(94), Painter.getString(95), Painter.getString(96), Painter.getString(97)},
                        new byte[]{56, 57, 58, 59}, true, true);
                dialog.setMessage(Painter.getString(98));
                return dialog;
            case 2: //Помощь
                dialog = createTextDialog(Painter.getString(100));
                dialog.setMessage(Painter.getString(104));
                return dialog;
            case 3: //рекорды
                return createListDialog(Painter.getString(92), MainCanvas.highScoreNames, MainCanvas.highScores, null);
            case 4:
                // The about text joins string 17, the MIDlet-Vendor property, string 18 and the
                // MIDlet-Version property, with CRLF line breaks between them.
                text = new StringBuffer().append(Painter.getString(17)).append(" :\r\n").toString();
                text = new StringBuffer().append(text).append(MIDlet.getInstance().getAppProperty("MIDlet-Vendor")).append("\r\n").toString();
                text = new StringBuffer().append(text).append(Painter.getString(18)).append(":\r\n").toString();
                text = new StringBuffer().append(text).append(MIDlet.getInstance().getAppProperty("MIDlet-Version")).toString();
                dialog = createTextDialog(text);
                dialog.setMessage(Painter.getString(1));
                return dialog;
            case 5: // настройки
                dialog = createOptionList(
                        new String[]{Painter.getString(99)},
                        new byte[]{55}, false, false);
                dialog.setMessage(Painter.getString(90));
                return dialog;
            case 6:
                // The game is paused before the five-entry menu is built.
                MainCanvas.setPaused(true, true);
                dialog = createOptionList(
                        new String[]{Painter.getString(101), Painter.getString(103), Painter.getString(90), Painter.getString(104), Painter.getString(102)},
                        new byte[]{3, 70, 61, 62, 71}, false, false);
                dialog.setMessage(Painter.getString(114));
                return dialog;
            case 7:
                return createListDialog(Painter.getString(112), null, null, params);
            case 8:
                dialog = createOptionList(
                        new String[]{Painter.getString(101), Painter.getString(107), Painter.getString(102)},
                        new byte[]{67, 75, 77}, false, true);
                dialog.setFocused(false);
                // The list is element 0 because createOptionList adds it before any other child,
                // and setMessage appends its caption after it.
                ItemList list = (ItemList) dialog.getItems().elementAt(0);
                list.selectIndex(1);
                dialog.setMessage(Painter.getString(108));
                return dialog;
            default:
                return null;
        }
    }

    /**
     * If both vectors are given, rows are built from them and items is ignored. If neither is
     * given, the list stays empty.
     */
    private static OptionDialog createListDialog(String message, Vector itemNames, Vector itemValues, String[] items) {
        OptionDialog dialog = new OptionDialog(MainCanvas.viewport);
        ItemList list = new ItemList();
        list.setHeight(listBounds.height);
        list.setWidth(listBounds.width);
        list.setY(listBounds.y);
        list.setX(listBounds.x);
        list.lock(true);
        Font font = Font.getFont((byte) 1);
        if (itemNames != null && itemValues != null) {
            for (int i = 0; i < itemNames.size(); i++) {
                // Rows are numbered from 1 and the name and value are joined by "}}". For example,
                // the first name "A" with value 120 becomes "1. A}}120".
                list.getItems().add(createItem(new StringBuffer().
                                append(i + 1).append(". ").append(itemNames.elementAt(i)).append("}}").append(itemValues.elementAt(i)).
                                toString(),
                        (byte) 0, true, font));
            }
        } else if (items != null) {
            for (int i = 0; i < items.length; i++) {
                list.getItems().add(createItem(items[i], (byte) 0, true, font));
            }
        }
        list.active = false;
        dialog.getItems().add(list);
        // Layout runs before the list is selected and before the caption is added.
        dialog.layout();
        // The list is selected once layout has run.
        dialog.setSelected(list);
        dialog.setMessage(message);
        return dialog;
    }

    private static OptionDialog createTextDialog(String text) {
        OptionDialog dialog = new OptionDialog(MainCanvas.viewport);
        WrappedText2 wrappedText = new WrappedText2(text);
        wrappedText.setHeight(listBounds.height);
        wrappedText.setWidth(listBounds.width);
        wrappedText.setY(listBounds.y);
        wrappedText.setX(listBounds.x);
        wrappedText.lock(true);
        dialog.getItems().add(wrappedText);
        dialog.layout();
        // The width measured by the first layout is written back as the item width, and the text
        // is laid out again at that width.
        wrappedText.setItemWidth(wrappedText.getItemWidth());
        wrappedText.layout();
        return dialog;
    }

    /**
     * actions must be at least as long as items. When selectSecond is true the second entry is
     * selected instead, so a one-item list then selects null.
     */
    private static OptionDialog createOptionList(String[] items, byte[] actions, boolean addBackButton, boolean selectSecond) {
        OptionDialog dialog = new OptionDialog(MainCanvas.viewport);
        if (addBackButton) {
            // The back button is attached to the dialog itself rather than to the list.
            dialog.addAction(new ActionButton(dialog, (short) 7, 51, 1024));
        }

        ItemList list = new ItemList();
        list.setHeight(listBounds.height);
        list.setWidth(listBounds.width);
        list.setX(listBounds.x);
        list.setY(listBounds.y);
        list.lock(true);
        TextField firstItem = null;
        TextField secondItem = null;

        // References to the first two entries are kept so that one of them can be selected once
        // layout has run.
        for (int i = 0; i < items.length; i++) {
            TextField item = (TextField) createItem(items[i], actions[i], false, Font.getFont((byte) 1));
            list.getItems().add(item);
            if (i == 0) {
                firstItem = item;
            } else if (i == 1) {
                secondItem = item;
            }
        }

        dialog.getItems().add(list);
        dialog.layout();
        // As in createTextDialog, the measured item width is fed back into the list after layout.
        list.setItemWidth(list.getItemWidth());
        if (selectSecond) {
            list.setSelected(secondItem);
        } else {
            list.setSelected(firstItem);
        }

        return dialog;
    }

    /**
     * Selectable entries get an action button and interface frame 4 behind them. Text entries split
     * on "}}".
     */
    private static Widget createItem(String text, byte action, boolean isText, Font font) {
        Widget item;
        if (!isText) {
            // Selectable entries take the action code cast to short, along with frame 53 for the
            // button and icon 4.
            item = new TextField((byte) 0, text, font, true, true, true);
            item.addAction(new ActionButton((short) action, 53));
            item.setIconId(4);
            ((TextField) item).refreshState();
            item.setCenteredH(true);
        } else {
            item = new TextField(text, "}}", font);
        }
        return item;
    }

    public final void setMessage(String text) {
        // The caption uses font 1 and is at least one line tall. Its minimum width is the
        // horizontal distance from header marker st_0 to st_1.
        this.textBox = new MarqueeText(text, Font.getFont((byte) 1), 10, true);
        this.textBox.setMinHeight(Font.getFont((byte) 1).getHeight());
        this.textBox.setMinWidth(TileLayer.getDistanceX(this.headerAnim, "st_0", "st_1"));// row pixels offset
        this.textBox.setCenteredH(true);
        this.getItems().add(this.textBox);
        // Subtracting half the caption's size centres it on the header's "text" marker. Each call
        // adds another caption to the items.
        this.textBox.setX(this.bodyPos[0] - this.textBox.getWidth() / 2);
        this.textBox.setY(this.bodyPos[1] - this.textBox.getHeight() / 2);
        this.textBox.lock(true);
    }

    public void update() {
        super.update();
        // A repaint is requested after every update, so animated children keep being redrawn.
        MainCanvas.repaintNeeded = true;
    }
}
