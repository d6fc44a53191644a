package ui;

import javax.microedition.lcdui.Graphics;

import Gameplay.MainCanvas;
import ui2.BorderedItem;
import graphics.Painter;

/**
 * Multi-tap input: repeated presses of a key cycle caretIndex through that key's characters.
 */
public final class TextField extends Widget {

    private int lastKeyTime = MainCanvas.currentTime;
    private int caretIndex = -1;
    private KeyTable keyTable;
    private int pendingChar = -1;
    private Widget linked;
    private byte[] modes;

    private int modeIndex;
    private static int cursorBgIndex = 9,
     cursorFontIndex = 9,
     cursorColorIndex = 10;
    public static BorderedItem font;

    public TextField() {
        this.setModes(new byte[]{0, 1, 2, 3});
    }

    public TextField(byte[] modes) {
        setModes(modes);
    }

    /**
     * nextMode is called with modeIndex 0, so it first moves to index 1 and uses modes[1]. A
     * one-element array wraps back to 0.
     */
    private void setModes(byte[] mod) {
        this.setAlign(4);
        this.modes = mod;

        nextMode();
        this.typing = false;
        this.selectedIndex = -1;
    }

     public final void setLinked(Widget linked_) {
        this.linked = linked_;
    }

    public final void applyStyle(WidgetHeader style_) {
        if (style_ != null && !style_.isUsable()) {
            style = style_;
        } else {
            style = this.getStyle();
        }
        if (linked != null) {
            linked.applyStyle(style);
        }
    }

    /**
     * A character is committed after 700 ms without a key, or at once when the key has only one
     * character.
     */
    public final void commitPending() { // process keys when needed
        if (typing && (MainCanvas.currentTime - lastKeyTime) > 700
                || text.length() == 1) {
            pendingChar = takeCaretChar();
            typing = false;
        }
    }

    /**
     * Returns the committed char once, or -1, and clears it so it is not read twice.
     */
    public final int takePending() {
        int saveChar = pendingChar;
        pendingChar = -1;
        if (saveChar != -1) {
            typing = false;
            MainCanvas.repaintNeeded = true;
        }
        return saveChar;
    }

    /**
     * Char under the caret, or -1 if no character is chosen yet. The caret is always reset.
     */
    private int takeCaretChar() {
        int chIndex = -1;
        if (caretIndex != -1) {
            String symb = "" + ui.TextField.this.text.substring(caretIndex, caretIndex + 1);
            chIndex = symb.toCharArray()[0];
        }
        caretIndex = -1;

        return chIndex;
    }

    public final boolean paint(Graphics g, int x, int y, int anchor) {
        // Clamp keeps the box inside 40px of the screen edge.
        x = Painter.clampX(x, getPrefWidth(), 40);
        y = Painter.clampY(y, getPrefHeight(), 40);
        Painter.pushClip(g, x, y, getPrefWidth(), getPrefHeight(), false);
        String str = "";
        int prevColor = g.getColor();
        int textX = x + getGap();
        int textY;

        if (font == null) {
            Painter.drawRow(g, x, y, getPrefWidth(),
                    cursorBgIndex, cursorFontIndex, cursorColorIndex);
            textY = y + ((MainCanvas.interfaceResources.frames
                    [ui.TextField.cursorFontIndex].height
                    - textFont.getHeight()) >> 1);

        } else {
            font.paint(g, x, y);
            textY = y + ((font.getPrefHeight() - textFont.getHeight()) >> 1);
        }

        for (int i = 0; i < text.length(); i++) {

            str = text.substring(i, i + 1);
            int symbWidht = textFont.stringWidth(str) + 1;

            Painter.drawText(g, textX, textY, str, textFont);
            // The current choice gets two outline rects around its glyph.
            if (i == this.caretIndex) {
                g.setColor(16777215);
                g.drawRect(textX - (getGap() / 2), textY - (getGap() / 2),
                        symbWidht + getGap() - 1, textFont.getHeight() + getGap());

                g.setColor(10790052);
                g.drawRect(textX - (getGap() / 2) - 1, textY - (getGap() / 2) - 1,
                        symbWidht + getGap() + 1, textFont.getHeight() + getGap() + 2);

            }

            textX +=  symbWidht + getGap();
        }
        g.setColor(prevColor);
        Painter.popClip(g);

        return true;
    }

    public final void nextMode() {
        // Cycles through the modes array and rebuilds the key table for the new mode.
        modeIndex = (++modeIndex) % this.modes.length;
        this.keyTable = new KeyTable(this, this.modes[modeIndex]);
        if (this.getStyle() == null) {
            this.setStyle(new WidgetHeader());
        }
        this.getStyle().setModeCode(this.keyTable.modeCode);
        this.applyStyle(this.getStyle());
    }

    public final void handleKey(boolean isDown, int downTime, int keyCode) {
        this.typing = true;
        if (isDown) {
            this.repeatDelay = 0;
        }

        if (keyCode != 0) {
            if (MainCanvas.currentTime - downTime >= this.repeatDelay) {
                this.repeatDelay = this.repeatDelay == 0 ? this.firstRepeatDelay : this.repeatInterval;

                String keyKhars;
                if ((keyKhars = this.keyTable.getKeyChars(keyCode)) == null) {
                    return;
                }

                // A different key commits the pending character first, so the old key's choice is
                // kept.
                if (!keyKhars.equals(text)) {
                    pendingChar = takeCaretChar();
                }

                String res;
                keyKhars = this.keyTable.getKeyChars(keyCode);
                // Width fits every char plus a gap between them and one on each side, e.g. 4 chars
                // of 6px with gap 2: 24 + 6 + 4 = 34.
                setWidth(textFont.stringWidth(res = keyKhars)
                        + (res.length() - 1) * getGap()
                        + 2 * getGap());
                setHeight(textFont.getHeight());

                if (font != null) {
                    font.setWidth(this.getPrefWidth());
                    font.setPrefHeight(this.getPrefHeight());
                }

                text = res;
                lastKeyTime = MainCanvas.currentTime;
                // Each press of the same key moves to the next char and wraps to the first.
                caretIndex++;
                if (caretIndex >= text.length()) {
                    caretIndex = 0;
                }
            }
        }
    }
}
