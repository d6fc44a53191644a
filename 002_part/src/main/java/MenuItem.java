/**
 * One row or command of a Form. type 0 is an entry or command, 1 a line of text, 3 a command
 * that opens the Form in data, 4 an image, 9 a selectable row. For type 0, kind 3 takes its label
 * from textId and kind 4 from the String in data; kinds 5 and 7 hold Object[] options and kind 6
 * int[] text ids, of which index is the current one. textId past the end of texts reaches into
 * textResources.
 */
public final class MenuItem {
    public int type;
    public int kind;
    public Object data;
    public short index;
    public byte style;
    public byte activeStyle = 3;
    public int spacing;
    public byte value = -1;
    public short textId;
    public byte timer;
    public int offset;
    public int scroll;

    public MenuItem(int type, Object data) {
        this.type = type;
        this.data = data;
        if (data instanceof String) {
            this.kind = 4;
        } else if (data instanceof int[]) {
            this.kind = 6;
        } else if (data instanceof Object[]) {
            this.kind = 5;
        }
    }

    public MenuItem(int type, int textId) {
        this.type = type;
        this.kind = 3;
        this.textId = (short) textId;
    }

    public boolean isSelectable() {
        return type == 0 || type == 9;
    }

    public int getHeight() {
        if (type == 4) {
            return data == null ? 0 : ((Bitmap) data).image.getHeight();
        }
        return Fonts.lineHeight(isSelectable() ? activeStyle : style);
    }

    /**
     * Option rows show their label and the current option. An option text id of 0 stands for the
     * name of that language, so the language row lists GameCanvas.levelNames.
     */
    public void paint(GameGraphics g, int anchor) {
        if (type == 4) {
            if (data != null) g.drawImage((Bitmap) data, 0, 0, anchor);
            return;
        }
        String label;
        if (kind == 4 || type == 1) {
            label = (String) data;
        } else {
            label = text(textId);
        }
        if (kind == 6) {
            int option = ((int[]) data)[index];
            label = label + ": " + (option == 0 ? GameCanvas.levelNames[index] : text(option));
        } else if (kind == 5 || kind == 7) {
            label = label + ": " + ((Object[]) data)[index];
        }
        Fonts.drawText(style, label, 0, 0, anchor);
    }

    private static String text(int id) {
        if (id < GameCanvas.texts.length) return GameCanvas.texts[id];
        return MenuScreen.textResources[id - GameCanvas.texts.length];
    }
}
