/**
 * An animated sprite over a static bank of animation slots. Slot n holds the frames of the frame
 * bank "/a" + n: a short frame count, then that many entries in the form Drawing.readFrames
 * reads. A sprite draws frame getFrame() of its slot centred on x, y, mirrored when variant is
 * set; state 0 hides it, 1 plays the frames once and holds the last, 2 loops them, 3 plays them
 * once and hides the sprite. Every sprite joins one display list, which paintAll draws in order
 * of flags (the priority) and clearAll empties.
 */
public final class Renderer {

    static Bitmap[][] animSlots = new Bitmap[71][];
    private static Renderer[] list = new Renderer[64];
    private static int count;
    /**
     * Frames advance once every quality ticks of the shared clock.
     */
    private static int quality = 1;
    private static int clock;

    public int x;
    public int y;
    public int flags;
    public int variant;
    /**
     * 0 faces right, 1 faces left; the screen shake pushes against it.
     */
    public int actorFacing;
    private int animId;
    private int state;
    private int frame;

    public Renderer(int animId) {
        this.animId = animId;
        load(animId);
        if (count < list.length) {
            list[count++] = this;
        }
    }

    /**
     * Reads slot's frame bank unless it is loaded; a missing bank or an id outside the bank
     * leaves the slot empty, and such sprites draw nothing.
     */
    static void load(int slot) {
        if (slot < 0 || slot >= animSlots.length || animSlots[slot] != null) {
            return;
        }
        Resource r = GraphicsUtil.openResourceStream("/a" + slot);
        if (r == null) {
            return;
        }
        int n = r.readShort();
        Bitmap[] frames = new Bitmap[n];
        Drawing.readFrames(r, frames, new byte[n], n);
        r.close();
        animSlots[slot] = frames;
    }

    static void unloadSlot(int slot) {
        animSlots[slot] = null;
    }

    static void clearAll() {
        for (int i = 0; i < count; i++) {
            list[i] = null;
        }
        count = 0;
    }

    static void setQuality(int q) {
        quality = Math.max(1, q);
    }

    static void reset() {
        clock = 0;
    }

    public void setState(int state) {
        this.state = state;
        frame = 0;
    }

    public int getState() {
        return state;
    }

    public int getFrame() {
        return frame;
    }

    public void setFrame(int frame) {
        this.frame = frame;
    }

    /**
     * True when the sprite is shown, its centre lies on the w x h screen seen from camX, camY, and
     * the screen point px, py falls inside its current frame.
     */
    public boolean collides(int px, int py, int camX, int camY, int w, int h) {
        Bitmap b = image(animId, frame);
        int sx = x - camX, sy = y - camY;
        if (state == 0 || b == null || sx < 0 || sy < 0 || sx >= w || sy >= h) {
            return false;
        }
        return Math.abs(px - sx) <= b.image.getWidth() / 2 && Math.abs(py - sy) <= b.image.getHeight() / 2;
    }

    static Bitmap image(int slot, int frame) {
        Bitmap[] frames = slot < 0 || slot >= animSlots.length ? null : animSlots[slot];
        return frames == null || frames.length == 0 ? null : frames[Math.min(frame, frames.length - 1)];
    }

    /**
     * Draws frame of slot centred on x, y; mirrored turns it left to right.
     */
    static void drawSlot(int slot, int frame, int x, int y, boolean mirrored) {
        Bitmap b = image(slot, frame);
        if (b != null) {
            GraphicsUtil.getCanvas().drawRegion(b, 0, 0, b.image.getWidth(), b.image.getHeight(),
                    mirrored ? 2 : 0, x, y, 3);
        }
    }

    /**
     * Advances the clock and every shown sprite's frame.
     */
    static void updateAll() {
        if (++clock % quality != 0) {
            return;
        }
        for (int i = 0; i < count; i++) {
            Renderer r = list[i];
            Bitmap[] frames = r.animId < 0 || r.animId >= animSlots.length ? null : animSlots[r.animId];
            if (r.state == 0 || frames == null) {
                continue;
            }
            if (++r.frame >= frames.length) {
                r.frame = r.state == 2 ? 0 : frames.length - 1;
                if (r.state == 3) {
                    r.state = 0;
                }
            }
        }
    }

    /**
     * Sorts the list by flags, lowest first, and draws the shown sprites seen from camX, camY.
     */
    static void paintAll(int camX, int camY) {
        for (int i = 1; i < count; i++) {
            Renderer r = list[i];
            int j = i;
            for (; j > 0 && list[j - 1].flags > r.flags; j--) {
                list[j] = list[j - 1];
            }
            list[j] = r;
        }
        for (int i = 0; i < count; i++) {
            Renderer r = list[i];
            if (r.state != 0) {
                drawSlot(r.animId, r.frame, r.x - camX, r.y - camY, r.variant != 0);
            }
        }
    }
}
