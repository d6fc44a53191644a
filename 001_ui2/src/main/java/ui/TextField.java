/*
 * Multi-tap character picker. Each key press shows every character the current KeyTable gives that
 * key and steps a caret through them. The caret's character goes to pendingChar when another key
 * is pressed, after 700 ms without keys, or at once when only one character is offered. Callers
 * collect it with takePending, and nextMode cycles the modes array, rebuilding the KeyTable and
 * the tooltip's mode code.
 */
package ui;

import javax.microedition.lcdui.Graphics;

import Gameplay.MainCanvas;
import ui2.BorderedItem;
import graphics.Painter;

public final class TextField extends Widget {

    private int lastKeyTime = MainCanvas.currentTime;
    private int caretIndex = -1;
    private KeyTable keyTable;
    private int pendingChar = -1;
    private Widget linked;
    private byte[] modes;
    private boolean typing;

    private int modeIndex;
    /**
     * Frame indices drawn as the row background when no shared border is set.
     */
    private static int rowLeftFrame = 9,
     rowMiddleFrame = 9,
     rowRightFrame = 10;
    /**
     * Static, so one border is shared by every field; handleKey resizes it to whichever field was
     * typed in last.
     */
    public static BorderedItem border;

    public TextField() {
        this.setModes(new byte[]{0, 1, 2, 3});
    }

    public TextField(byte[] modes) {
        setModes(modes);
    }

    /**
     * nextMode increments modeIndex before using it, so the first active mode is modes[1]: mode 1
     * for the default {0, 1, 2, 3}. A one-element array wraps back to modes[0].
     */
    private void setModes(byte[] modes) {
        this.setIconId(4);
        this.modes = modes;

        nextMode();
        this.typing = false;
        this.textColor = -1;
    }

     public final void setLinked(Widget linked) {
        this.linked = linked;
    }

    /**
     * A null or empty tooltip falls back to the field's own tooltip, and the result is passed on
     * to the linked widget if there is one.
     */
    public final void setActiveTooltip(WidgetHeader tooltip) {
        if (tooltip != null && !tooltip.isEmpty()) {
            activeTooltip = tooltip;
        } else {
            activeTooltip = this.getTooltip();
        }
        if (linked != null) {
            linked.setActiveTooltip(activeTooltip);
        }
    }

    public final void update() { // process keys when needed
        // && binds before ||, so a one-character text commits on every update even when not
        // typing.
        if (typing && (MainCanvas.currentTime - lastKeyTime) > 700
                || text.length() == 1) {
            pendingChar = takeCaretChar();
            typing = false;
        }
    }

    /**
     * Returns the committed char, or -1, and clears it so each char is handed out once.
     */
    public final int takePending() {
        int pending = pendingChar;
        pendingChar = -1;
        if (pending != -1) {
            MainCanvas.repaintNeeded = true;
        }
        return pending;
    }

    private int takeCaretChar() {
        int ch = -1;
        if (caretIndex != -1) {
            String symbol = "" + ui.TextField.this.text.substring(caretIndex, caretIndex + 1);
            ch = symbol.toCharArray()[0];
        }
        caretIndex = -1;

        return ch;
    }

    public final boolean paint(Graphics g, int x, int y, int anchor) {
        x = Painter.clampX(x, getWidth(), 40);
        y = Painter.clampY(y, getHeight(), 40);
        Painter.pushClip(g, x, y, getWidth(), getHeight(), false);
        String str = "";
        int prevColor = g.getColor();
        int textX = x + getPadding();
        int textY;

        if (border == null) {
            Painter.drawRow(g, x, y, getWidth(),
                    rowLeftFrame, rowMiddleFrame, rowRightFrame);
            // Text is centred vertically on the middle frame's height, or on the border's height
            // when a border is set.
            textY = y + ((MainCanvas.interfaceResources.frames
                    [ui.TextField.rowMiddleFrame].height
                    - super.font.getHeight()) >> 1);

        } else {
            border.paint(g, x, y);
            textY = y + ((border.getHeight() - super.font.getHeight()) >> 1);
        }

        for (int i = 0; i < text.length(); i++) {

            str = text.substring(i, i + 1);
            int glyphWidth = super.font.stringWidth(str) + 1;

            Painter.drawText(g, textX, textY, str, super.font);
            if (i == this.caretIndex) {
                g.setColor(16777215);
                g.drawRect(textX - (getPadding() / 2), textY - (getPadding() / 2),
                        glyphWidth + getPadding() - 1, super.font.getHeight() + getPadding());

                g.setColor(10790052);
                g.drawRect(textX - (getPadding() / 2) - 1, textY - (getPadding() / 2) - 1,
                        glyphWidth + getPadding() + 1, super.font.getHeight() + getPadding() + 2);

            }

            textX +=  glyphWidth + getPadding();
        }
        g.setColor(prevColor);
        Painter.popClip(g);

        return true;
    }

    public final void nextMode() {
        modeIndex = (++modeIndex) % this.modes.length;
        this.keyTable = new KeyTable(this, this.modes[modeIndex]);
        if (this.getTooltip() == null) {
            this.setTooltip(new WidgetHeader());
        }
        this.getTooltip().setModeCode(this.keyTable.modeCode);
        this.setActiveTooltip(this.getTooltip());
    }

    public final void handleKey(boolean pressed, int pressedAt, int key) {
        this.typing = true;
        if (pressed) {
            this.repeatAt = 0;
        }

        if (key != 0) {
            if (MainCanvas.currentTime - pressedAt >= this.repeatAt) {
                this.repeatAt = this.repeatAt == 0 ? this.repeatDelay : this.repeatAt + this.repeatInterval;

                String keyChars;
                if ((keyChars = this.keyTable.getKeyChars(key)) == null) {
                    return;
                }

                // A different key commits the old caret char; pressing the same key again only
                // steps the caret.
                if (!keyChars.equals(text)) {
                    pendingChar = takeCaretChar();
                }

                keyChars = this.keyTable.getKeyChars(key);
                // Width fits all of the key's chars, with padding between and around them: for
                // "abc2" it is their total width + 3p + 2p.
                setWidth(super.font.stringWidth(keyChars)
                        + (keyChars.length() - 1) * getPadding()
                        + 2 * getPadding());
                setHeight(super.font.getHeight());

                if (border != null) {
                    border.setWidth(this.getWidth());
                    border.setHeight(this.getHeight());
                }

                text = keyChars;
                lastKeyTime = MainCanvas.currentTime;
                // From -1 the caret starts at 0, and repeated presses wrap from the last char back
                // to 0.
                caretIndex++;
                if (caretIndex >= text.length()) {
                    caretIndex = 0;
                }
            }
        }
    }
}
