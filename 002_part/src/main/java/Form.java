/*
 * Holds a vertical list of MenuItem rows and tracks which row is selected and which run of rows is
 * on screen. It draws those rows with soft-key labels and scroll arrows. Rows are appended with
 * addItem, or with setText, which word-wraps text into type 1 rows. layout must run after rows
 * change: it resets scrolling, measures how many rows fit and picks a starting selection.
 * handleKey moves the selection through moveSelection, cycles option values and hands the chosen
 * item to the listener. fitItems and moveSelection keep topIndex, visibleCount, selectedIndex and
 * selectedItem consistent for paint to read.
 */
import java.util.Vector;

public final class Form {
    /**
     * Passed to every row's paint. Bit 0 turns off the selection highlight, so the default of 17
     * starts with highlighting off.
     */
    public int paintFlags;
    public int originX;
    public int originY;
    Vector items;
    public boolean canScrollUp;
    public boolean canScrollDown;
    private boolean showLabels;
    public MenuItem selectedItem;
    /**
     * Position of the selected row in items, or -1 when none; layout and moveSelection keep it in
     * step with selectedItem.
     */
    private int selectedIndex;
    /**
     * First row drawn; fitItems counts visible rows starting here.
     */
    private int topIndex;
    /**
     * How many rows from topIndex fit, as measured by fitItems; -1 until the first layout.
     */
    protected int visibleCount;
    public int width;
    public int height;
    /**
     * When positive, fitItems fills this height instead of height.
     */
    public int limitHeight;
    /**
     * Bit set read by the key, label and paint code. Bit 2 gives every option row labelStyle, and
     * 32 lets the selection travel to either end of the list. Bits 4096 and 16384 change the
     * soft-key labels. 262144 freezes the selection and draws every row, and 524288 with 262144
     * blacks out top and bottom bands.
     */
    public int styleFlags;
    public int labelStyle;
    /**
     * Item that keys 14, 16 and 6 fall back to and that supplies the primary soft-key label;
     * secondaryItem plays the same part for keys 13 and 15.
     */
    public MenuItem focusItem;
    private String primaryLabel;
    public MenuItem secondaryItem;
    private String secondaryLabel;
    private int scrollState;
    private boolean changed;
    public GameCanvas listener;
    /**
     * Set by updateLabels from the data of a type 4 focusItem; while set, paint draws it in place
     * of the primary text label.
     */
    private Bitmap icon;
    /**
     * Font index used for soft-key labels drawn as text.
     */
    private static int defaultFont = 1;

    /**
     * width also serves as the wrap width for setText; nothing is shown until rows are added and
     * layout runs.
     */
    public Form(int w, int h) {
        this.paintFlags = 17;
        this.originX = 0;
        this.originY = 0;
        this.items = new Vector();
        this.showLabels = true;
        this.selectedIndex = -1;
        this.visibleCount = -1;
        this.limitHeight = -1;
        this.labelStyle = 2;
        this.scrollState = 0;
        this.changed = false;

        this.width = w;
        this.height = h;
    }

    public final MenuItem addItem(MenuItem item) {
        // Stores the row's position as a short so the item knows its slot.
        item.index = (short)this.items.size();
        this.items.addElement(item);
        return item;
    }

    /**
     * labelStyle serves both as each row's style and as the font index for measuring wrap width;
     * every row gets spacing 3.
     */
    public final void setText(String text) {
        int style = this.labelStyle;
        // Empty text still adds one blank row, so the form always gains at least one line.
        if (text.length() == 0) {
            MenuItem item = new MenuItem(1, " ");
            item.style = (byte)style;
            item.spacing = 3;
            this.items.addElement(item);
            return;
        }
        int start = 0;
        int end = text.indexOf("\n");
        if (end < 0) {
            end = text.length();
        }

        // Each pass wraps the segment between start and the next newline (or the end of text) and
        // then moves start past that newline.
        while (start < text.length()) {
            String[] lines = wrapText(text.substring(start, end), this.width, style);
            for (int i = 0; i < lines.length; ++i) {
                MenuItem item = new MenuItem(1, lines[i]);
                item.style = (byte)style;
                item.spacing = 3;
                this.items.addElement(item);
            }
            start = end + 1;
            end = text.indexOf("\n", start);
            if (end < 0) {
                end = text.length();
            }
        }
    }

    /**
     * Clears the style of type 0 rows, scrolls to the top and measures visibleCount. It then
     * selects the first row in the visible range whose isSelectable returns true.
     */
    public final void layout() {
        this.topIndex = 0;
        this.selectedIndex = -1;
        int count = this.items.size();
        for (int i = 0; i < count; ++i) {
            MenuItem itm = (MenuItem)this.items.elementAt(i);
            if (itm.type == 0) {
                itm.style = 0;
            }
        }
        this.fitItems();
        int limit = Math.min(this.visibleCount, this.items.size());
        // If no visible row is selectable, the loop stops at limit and the last visible row is
        // chosen; for example, 5 visible rows with none selectable give selectedIndex 4.
        while (++this.selectedIndex < limit) {
            MenuItem itm = (MenuItem)this.items.elementAt(this.selectedIndex);
            if (itm.isSelectable()) break;
        }
        count = this.selectedIndex;
        // With an empty list limit is 0, so selectedIndex ends at -1 and selectedItem keeps its
        // previous value.
        if (count == limit) this.selectedIndex = count - 1;
        if (this.selectedIndex >= 0)
            this.selectedItem = (MenuItem)this.items.elementAt(this.selectedIndex);
        this.updateLabels();
    }

    // Counts how many items starting at topIndex fit into the available height.
    private void fitItems() {
        int availableHeight = this.height;
        if (this.limitHeight > 0) availableHeight = this.limitHeight;
        int contentHeight = 0;
        int total = this.items.size();
        int startIndex = this.topIndex;
        int i = startIndex;
        if (!this.items.isEmpty()) {
            while (i < total) {
                MenuItem itm = (MenuItem)this.items.elementAt(i);
                int h = itm.spacing;
                int totalHeight;
                // A row is counted if its own height still fits; its spacing is added only
                // afterwards. For example, with height 40 and rows 12 high with spacing 3, totals
                // of 12 and 27 pass, but 30+12=42 stops at 2 rows.
                if ((totalHeight = contentHeight + itm.getHeight()) > availableHeight) break;
                contentHeight = totalHeight + h;
                ++i;
            }
        }
        // Zero when the list is empty or the row at topIndex alone is taller than the space.
        this.visibleCount = i - startIndex;
    }

    /**
     * Moves selectedIndex to the nearest selectable row in one direction, then scrolls so it stays
     * visible and refreshes the labels. By default it reaches at most one row beyond the visible
     * window.
     */
    private void moveSelection(boolean up) {
        if (this.items.isEmpty()) return;
        // Flag 262144 leaves the selection where it is.
        if ((this.styleFlags & 262144) != 0) return;
        if (up) {
            // Upward moves may reach one row above the window; flag 32 opens the whole list down
            // to row 0.
            int start = Math.max(0, this.topIndex - 1);
            if ((this.styleFlags & 32) != 0) start = 0;
            // With flag 32768, the lower bound skips forward over type 1 rows from start. It falls
            // back to 0 if those rows run up to the second-last row.
            if ((this.styleFlags & 32768) != 0) {
                int idx = start;
                do {
                    MenuItem itm = (MenuItem)this.items.elementAt(idx);
                    if (itm.type == 1) {
                        idx++;
                        if (idx < this.items.size() - 1) continue;
                        start = 0;
                        break;
                    }
                    start = idx;
                    break;
                } while (true);
            }
            // Stops on the first selectable row; if none is found, it rests on start even when
            // that row is not selectable.
            while (this.selectedIndex > start) {
                this.selectedIndex--;
                MenuItem itm = (MenuItem)this.items.elementAt(this.selectedIndex);
                if (itm.isSelectable()) break;
            }
            // Moving above the window makes the selection the new top row and recounts what fits.
            if (this.selectedIndex < this.topIndex) {
                this.topIndex = this.selectedIndex;
                this.fitItems();
            }
        } else {
            // end is the last visible index, and the target allows one step past it. For example,
            // topIndex 3 and visibleCount 4 give end 6 and a target of 7 when the list is longer.
            int end = this.topIndex + this.visibleCount - 1;
            int target = Math.min(this.items.size() - 1, end + 1);
            if ((this.styleFlags & 32) != 0) target = this.items.size() - 1;
            while (this.selectedIndex < target) {
                this.selectedIndex++;
                MenuItem itm = (MenuItem)this.items.elementAt(this.selectedIndex);
                if (itm.isSelectable()) break;
            }
            // Scrolls one row at a time and remeasures each time, because rows differ in height,
            // until the selection lies inside the window.
            while (this.selectedIndex > end) {
                this.topIndex++;
                this.fitItems();
                end = this.topIndex + this.visibleCount - 1;
            }
        }
        this.selectedItem = (MenuItem)this.items.elementAt(this.selectedIndex);
        this.updateLabels();
    }

    /**
     * Soft-key labels are rebuilt from scratch. A type 4 focusItem gives an icon and strings[19],
     * and a type 1 focusItem gives its own string data. Otherwise a type 0 selection picks
     * strings[11] or strings[12] by its kind, value and flag 4096. These apply only while a
     * selection exists and flag 16384 is clear.
     */
    public final void updateLabels() {
        this.primaryLabel = null;
        this.secondaryLabel = null;
        this.icon = null;
        if (this.selectedItem != null && (this.styleFlags & 16384) == 0) {
            if (this.focusItem != null && this.focusItem.type == 4) {
                this.primaryLabel = GameCanvas.texts[19];
                this.icon = (Bitmap)this.focusItem.data;
            } else if (this.focusItem != null && this.focusItem.type == 1) {
                this.primaryLabel = (String)this.focusItem.data;
            } else if (this.selectedItem.type == 0) {
                if ((this.selectedItem.kind == 4 || this.selectedItem.kind == 1 || this.selectedItem.kind == 3) && this.selectedItem.value == -1) {
                    this.primaryLabel = GameCanvas.texts[11];
                } else if ((this.styleFlags & 4096) != 0) {
                    this.primaryLabel = GameCanvas.texts[11];
                } else {
                    this.primaryLabel = GameCanvas.texts[12];
                }
            }
        }
        if (this.primaryLabel == null) {
            this.primaryLabel = getItemLabel(this.focusItem);
        }
        // Nothing above sets secondaryLabel, so it always comes from secondaryItem.
        if (this.secondaryLabel == null) {
            this.secondaryLabel = getItemLabel(this.secondaryItem);
        }
    }

    /**
     * Type 0 items of kind 4 carry their label string in data, while kind 3 and type 3 items look
     * it up by textId. Null and every other item give null, which leaves that soft key blank.
     */
    private static String getItemLabel(MenuItem itm) {
        if (itm == null) {
            return null;
        }
        if (itm.type == 0) {
            if (itm.kind == 4) {
                return (String)itm.data;
            }
            if (itm.kind == 3) {
                return GameCanvas.texts[itm.textId];
            }
            return null;
        }
        if (itm.type == 3) {
            return GameCanvas.texts[itm.textId];
        }
        return null;
    }

    /**
     * Keys 18 and 9 move down, and keys 17 and 3 move up. On a type 0 selection, keys 16 and 6
     * activate it, and so does key 14 when flag 16384 is clear. The chosen item goes to the
     * listener, and a type 3 item also opens the Form held in its data.
     */
    public final void handleKey(int key) {
        MenuItem sel = null;
        if (key == 18 || key == 9) {
            this.moveSelection(false);
        } else if (key == 17 || key == 3) {
            this.moveSelection(true);
        } else if (this.selectedItem != null && this.selectedItem.type == 0) {
            boolean activate = key == 16;
            activate |= key == 6;
            activate |= key == 14 && (this.styleFlags & 16384) == 0;
            if (activate) {
                sel = this.selectedItem;
                // Rows of kind 5, 6 and 7 cycle their index through the options in data, an int[]
                // for kind 6 and an Object[] otherwise.
                if (this.selectedItem.type == 0 && (this.selectedItem.kind == 6 || this.selectedItem.kind == 7 || this.selectedItem.kind == 5)) {
                    int optionCount;
                    if (this.selectedItem.kind == 6) {
                        optionCount = ((int[])this.selectedItem.data).length;
                    } else {
                        optionCount = ((Object[])this.selectedItem.data).length;
                    }
                    if (key == 19) {
                        this.selectedItem.index--;
                        if (this.selectedItem.index < 0) {
                            this.selectedItem.index = (short)(optionCount - 1);
                        }
                    } else {
                        this.selectedItem.index++;
                        // Wraps past the last option; for example, with 3 options, index 2 steps
                        // to 3, which equals optionCount and resets to 0.
                        if (this.selectedItem.index == optionCount) {
                            this.selectedItem.index = 0;
                        }
                    }
                } else if (key == 19 || key == 20) {
                    sel = null;
                }
            }
        }
        // Activation keys that selected nothing fall through to focusItem, and keys 13 and 15 fall
        // through to secondaryItem.
        if (sel == null && (key == 14 || key == 16 || key == 6) && this.focusItem != null) {
            sel = this.focusItem;
        }
        if (sel == null && (key == 13 || key == 15) &&
            this.secondaryItem != null) {
            sel = this.secondaryItem;
        }
        if (sel != null) {
            if (this.listener != null) this.listener.onItemSelected(sel, this);
            if (sel.type == 3) GameCanvas.menuScreen.showForm((Form)sel.data);
        }
    }

    /**
     * Draws rows from topIndex, moving the origin down by each row's height plus spacing. It stops
     * after visibleCount rows unless flag 262144 is set, in which case every remaining row is
     * drawn.
     */
    public final void paint(GameGraphics g) {
        g.translate(this.originX, this.originY);
        int visible = this.visibleCount;
        int total = this.items.size();
        for (int i = this.topIndex; i < total; ++i) {
            MenuItem itm = (MenuItem)this.items.elementAt(i);
            boolean highlight = false;
            if (this.selectedItem != null && itm == this.selectedItem && (this.selectedItem.type == 0 || this.selectedItem
                    .type == 9)) highlight = true;
            if ((this.paintFlags & 0x1) == 1) highlight = false;
            // Style of type 0 and 9 rows is reassigned every frame. The selected row gets
            // activeStyle and the others 0, or all of them get labelStyle under flag 2.
            if (itm.type == 0 || itm.type == 9) {
                if (i == this.selectedIndex) {
                    if ((this.styleFlags & 0x2) != 0) {
                        itm.style = (byte)this.labelStyle;
                    } else {
                        itm.style = itm.activeStyle;
                    }
                } else if ((this.styleFlags & 0x2) != 0) {
                    itm.style = (byte)this.labelStyle;
                } else {
                    itm.style = 0;
                }
            }
            // A highlighted row is shifted 5 pixels left and shifted back after it is drawn.
            if (highlight) g.translate(-5, 0);
            // Widens the clip to the full screen in the current translated coordinates, so a row
            // is never cut off by an earlier clip.
            g.setClip(-g.graphics.getTranslateX(), -g.graphics.getTranslateY(), GameCanvas.screenWidth, GameCanvas.screenHeight);
            if (this.listener != null) {
                this.listener.paintItem(this, itm, this.paintFlags);
            } else {
                itm.paint(g, this.paintFlags);
            }
            g.translate(0, itm.spacing + itm.getHeight());
            if (highlight) g.translate(5, 0);
            if ((this.styleFlags & 262144) == 0 && --visible == 0) break;
        }
        // Undoes the accumulated translation so that labels, bands and arrows are placed in screen
        // coordinates.
        g.translate(-g.graphics.getTranslateX(), -g.graphics.getTranslateY());
        g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        if ((this.styleFlags & 524288) != 0 && (this.styleFlags & 262144) != 0) {
            g.setColor(0);
            g.fillRect(0, 0, GameCanvas.screenWidth, 23);
            g.fillRect(0, GameCanvas.screenHeight - 23, GameCanvas.screenWidth, 23);
        }
        if (this.showLabels && (this.primaryLabel != null || this.secondaryLabel != null)) {
            int leftX = -g.graphics.getTranslateX() + 2;
            int rightX = g.graphics.getTranslateX() + GameCanvas.screenWidth - 2;
            if (this.icon != null) {
                g.drawImage(this.icon, leftX, GameCanvas.screenHeight + 1 - this.icon.image.getHeight(), 36);
            } else if (this.primaryLabel != null) {
                int idx;
                // Labels that Drawing.softKeyIndex recognises are drawn as a tile from tile set 4
                // rather than as text.
                if ((idx = Drawing.softKeyIndex(this.primaryLabel)) != -1) {
                    Drawing.drawTileRow(GameCanvas.images[4], leftX, GameCanvas.screenHeight - 1 - GameCanvas.imageHeight(4), 4, 1, idx, 0);
                } else {
                    Fonts.drawText(defaultFont, this.primaryLabel, leftX, GameCanvas.screenHeight - 1, 36);
                }
            }
            if (this.secondaryLabel != null) {
                int idx;
                if ((idx = Drawing.softKeyIndex(this.secondaryLabel)) != -1) {
                    Drawing.drawTileRow(GameCanvas.images[4], rightX - GameCanvas.imageWidth(4) / 4, GameCanvas.screenHeight - 1 - GameCanvas.imageHeight(4), 4, 1, idx, 0);
                } else {
                    Fonts.drawText(defaultFont, this.secondaryLabel, rightX, GameCanvas.screenHeight - 1, 40);
                }
            }
        }
        // Arrows reflect rows hidden below or above the window; flag 524288 forces the down arrow
        // on and the up arrow off.
        boolean showDown = this.topIndex + this.visibleCount < this.items.size();
        boolean showUp = this.topIndex > 0;
        if ((this.styleFlags & 524288) != 0) {
            showUp = false;
            showDown = true;
        }
        GameCanvas.menuScreen.drawArrows(showDown, showUp, this.canScrollUp, this.canScrollDown, GameCanvas.screenWidth / 2, GameCanvas.screenHeight);
    }

    /**
     * '|' acts as a hard break just like a newline. Each piece is wrapped by wrapLine, and all
     * resulting lines are returned in order.
     */
    public static String[] wrapText(String text, int width, int font) {
        String[] arr;
        text = text.replace('|', '\n');
        Vector v = new Vector();
        int start = 0;
        int pos;
        while ((pos = text.indexOf("\n", start)) != -1) {
            wrapLine(v, text.substring(start, pos), width, font);
            start = pos + 1;
        }
        wrapLine(v, text.substring(start), width, font);
        arr = new String[v.size()];
        v.copyInto(arr);
        return arr;
    }

    // Breaks a single line at spaces so that each piece stays narrower than width.
    private static void wrapLine(Vector lines, String text, int width, int font) {
        // A line that already fits is kept whole, including an empty one.
        if (Fonts.stringWidth(font, text) <= width) {
            lines.addElement(text);
            return;
        }
        int textLen = text.length();
        int end = 0;
        int pos = 1;
        int last = 1;
        // pos jumps from space to space while last holds the previous break. When the text from
        // end to pos gets too wide, last is pulled back one character at a time until the piece
        // fits. A trailing space is then dropped and the next line starts after last.
        while (end < pos) {
            if (Fonts.stringWidth(font, text.substring(end, pos)) >= width) {
                while (Fonts.stringWidth(font, text.substring(end, last)) >= width) {
                    last--;
                }
                if (text.charAt(last) == ' ') {
                    lines.addElement(text.substring(end, last));
                } else {
                    lines.addElement(text.substring(end, last + 1));
                }
                end = last + 1;
            } else if (pos == textLen) {
                lines.addElement(text.substring(end, pos));
                return;
            }
            last = pos;
            // After the final space pos jumps to the end of the text, so the tail is measured and
            // emitted.
            if ((pos = text.indexOf(32, pos + 1)) == -1) {
                pos = textLen;
            }
        }
    }
}
