/**
 * Static helpers shared by the game: a 48-bit linear congruential random generator whose seed is
 * process-wide state, an integer square root, hex formatting through one shared char buffer,
 * decoding of frame images and their flag bytes from a Resource stream, and drawing routines that
 * all fetch the canvas from GraphicsUtil. The frame readers must be called in stream order,
 * because each entry's layout decides how many bytes the next read consumes. The drawing helpers
 * that change the clip reset it to the full GameCanvas screen before returning.
 */
public final class Drawing {

    /**
     * OR'd into a frame's flags byte when the entry's flag byte has FLAG_MIRROR set; stored in a
     * byte, it sets the sign bit, so the flag reads back as negative.
     */
    private static final int FLAG_SINGLE = 0x80;//128
    private static final int FLAG_MIRROR = 0x4;//4
    /**
     * In an entry's flag byte, marks that a frame count and patch lists follow the image bytes.
     */
    private static final int FLAG_MULTI = 0x2;//2
    /**
     * Alignment bits read by drawAligned: MASK_LEFT moves x left by the full width and MASK_MIDDLE
     * by half of it; MASK_BOTTOM moves y up by the height and MASK_CENTER by half of it. MASK_LEFT
     * wins over MASK_MIDDLE, and MASK_BOTTOM over MASK_CENTER.
     */
    public static final int MASK_LEFT = 0x8;//8
    public static final int MASK_CENTER = 0x2;//2
    public static final int MASK_MIDDLE = 0x1;//1
    public static final int MASK_BOTTOM = 0x20;//32
    /**
     * Loader.readMapObjects switches on the TYPE_ kind codes and assigns the AMMO_ values as
     * typeId or through setType.
     */
    public static final int AMMO_GUN = 0;//0
    public static final int AMMO_BAZOOKA = 3;
    public static final int TYPE_COLLIDE = 1;
    public static final int TYPE_ITEM = 2;
    public static final int TYPE_UNIT = 4;
    public static final int TYPE_VEHICLE = 5;
    public static final int TYPE_HURT = 6;

    /**
     * Digits are looked up by remainder; the table has 36 entries, but toRadixString accepts
     * radixes only up to 32.
     */
    private static final char[] DIGITS = {'0', '1', '2', '3', '4', '5', '6', '7', '8', '9',
            'a', 'b', 'c', 'd', 'e', 'f', 'g', 'h', 'i',
            'j', 'k', 'l', 'm', 'n', 'o', 'p', 'q', 'r', 's',
            't', 'u', 'v', 'w', 'x', 'y', 'z'};
    /**
     * Shared scratch space that toRadixString fills from the end; 33 chars hold 32 binary digits
     * plus a sign. Each call overwrites the previous contents.
     */
    static final char[] buffer = new char[33];
    /**
     * The two arrays are parallel; each flag value is its colour with every channel halved, e.g.
     * 0xff0000 pairs with 0x7f0000.
     */
    private static int[] ammoFlags = {0x7f0000, 0x7f7f00, 0x7f00},
            ammoColors = {0xff0000, 0xffff00, 0xff00};
    /**
     * These are the multiplier, addend and 48-bit mask that java.util.Random uses.
     */
    private static final long multiplier = 25214903917L,
            addend = 11,
            mask = (1L << 48) - 1;

    /**
     * The raw clock value is used as the seed, and every random helper advances this one shared
     * state.
     */
    private static long seed = GraphicsUtil.currentTimeMillis();

    /**
     * Returns value limited to 0..125, so 200 gives 125 and -5 gives 0.
     */
    public static int clamp(int value, int min, int max) {
        return Math.max(0, Math.min(125, value));
    }

    /**
     * Integer division truncates, e.g. (10, 20, 3, 4) gives 10 + 30/4 = 17; a total of 0 throws
     * ArithmeticException.
     */
    public static int interpolate(int min, int max, int offset, int total) {
        return min + offset * (max - min) / total;
    }

    /**
     * Builds the floor square root one bit at a time from high to low, keeping a bit whenever
     * (root+bit)² still fits under n. For n = 10: 16 > 10, then bit 2 gives root 2, then bit 1
     * gives 9 ≤ 10, so the result is 3. Negative input returns -1.
     */
    public static int sqrt(int n) {

        if (n < 0) {
            return -1;
        }

        if (n == 0) {
            return 0;
        }
        int bit,
                root = 0;
        // Any int root is below 1 << 16, so the search starts at bit 15; for n of 1 or 2 it starts
        // at bit 1.
        bit = (n <= 2) ? 2 : (1 << 15);
        long rootPlusBitSquared;

        while (bit != 0) {
            rootPlusBitSquared = (long) (root + bit) * (root + bit);

            if (rootPlusBitSquared <= n) {

                root += bit;
            }

            // An exact square stops early, since no lower bit can change the root.
            if (rootPlusBitSquared == n) {

                return root;
            }
            bit >>= 1;
        }
        return root;
    }

    /**
     * Advances the seed and returns its top `limit` bits. With 32 bits the cast can yield negative
     * values; with 31 the result is never negative.
     */
    private static int nextBits(int limit) {

        return (int) ((seed = (seed * multiplier + addend) & mask) >>> (48 - limit));
    }

    /**
     * Returns a full 32-bit value of either sign.
     */
    public static int nextInt(int limit) {
        return nextBits(32);
    }

    /**
     * The span is |second-first|+1, and the non-negative 31-bit value modulo the span is added to
     * first. (0, 100) gives 101 possible results, 0..100.
     */
    public static int randomRange(int first, int second) {

        int middle = Math.abs(second - first) + 1;
        return first + nextBits(31) % middle;
    }

    /**
     * The 101 outcomes 0..100 are compared with percent, so percent 50 is true for 51 of them, 100
     * is always true, and 0 is still true one time in 101.
     */
    public static boolean chance(int percent) {

        if (randomRange(0, 100) <= percent) {
            return true;
        }
        return false;
    }

    /**
     * Writes digits backwards from the end of the buffer, then prepends a minus sign. For -255, i
     * becomes 255, 255%16 gives 'f', 15 gives 'f', and the sign is prepended, giving "-ff".
     */
    public static String toRadixString(int i, int radix) {

        char[] buf = buffer;
        int charPos = buffer.length;
        // The radix argument is ignored; the output is always hexadecimal.
        radix = 16;
        radix = ((radix < 1) || (radix > 32)) ? 10 : radix;
        boolean negative = false;

        if (i < 0) {
            negative = true;
            i = -i;

            // Negating Integer.MIN_VALUE leaves it negative, so its lowest digit is emitted
            // separately, and the rest, -(i/16), is positive and fits the loop.
            if (i < 0) {
                --charPos;
                buf[charPos] = DIGITS[(-(i + radix)) % radix];
                i = -(i / radix);
            }
        }

        // The do-while makes zero produce "0" instead of an empty string.
        do {
            --charPos;
            buf[charPos] = DIGITS[i % radix];
            i /= radix;
        } while (i > 0);

        if (negative) {
            --charPos;
            buf[charPos] = '-';
        }

        int start = charPos,
                len = buffer.length - start;
        // The String copies the tail of the buffer, so reusing the buffer later does not change
        // this result.
        return new String(buffer, start, len);
    }

    /**
     * Walks the frames slots from 0 to end. Each entry writes its frame count into flags[i], and i
     * advances by that count, or by at least 1. For each frame beyond the first, one further entry
     * is read into slot 0.
     */
    public static void readFrames(Resource stream, Bitmap[] frames, byte[] flags, int end) {

        int i = 0;

        while (i < end) {

            readFrame(stream, frames, flags, i, -1);
            // flags[i] reads back as negative when FLAG_SINGLE was set, so i advances by 1 and the
            // extra-entry loop is skipped; an entry with zero size leaves flags[i] as it was.
            int frameCount = flags[i];
            i += Math.max(1, frameCount);

            for (; frameCount > 1; --frameCount) {
                readFrame(stream, frames, flags, 0, -1);
            }
        }
    }

    /**
     * An entry is a flag byte, a short size and that many image bytes; a multi entry adds a short
     * frame count and one patch list for each later frame. The stream must be read exactly in this
     * order.
     */
    public static void readFrame(Resource stream, Bitmap[] frames, byte[] flags, int start, int count) {

        int physSize,
                frameCount = 0,
                flagByte,
                flagTarget,
                targetCount,
                index;
        short dataSize = 0;
        byte[] prev;
        byte[] frameData = null;
        flagByte = stream.readByte();
        physSize = stream.readShort();

        // A single-frame entry forces count to 0, so the direct single-image path below is taken
        // even when the caller passed -1.
        if ((flagByte & FLAG_MULTI) == 0) {
            frameCount = 1;
            count = 0;
        }

        // A zero size returns before anything else is read and before flags[start] is written.
        if (physSize == 0) {
            return;
        }
        frameData = new byte[physSize];
        stream.readFully(frameData);

        // Only multi-frame entries store their own frame count.
        if (frameCount != 1) {
            frameCount = stream.readShort();
        }
        int currFrame = start,
                currentFrame;

        // Direct path: the raw bytes decode to one image in frames[start], unless that slot is
        // already filled.
        if (count >= 0) {
            currFrame = 0;
            dataSize = 256;

            if (frames[start] == null) {
                frames[start] = GraphicsUtil.createImage(frameData, 0, frameData.length);
            }
        } else {
            // Multi path: frames fill consecutive slots from start, so frames must have room for
            // start + frameCount entries.
            currentFrame = currFrame;
            prev = new byte[physSize];

            for (int seq = 0; seq < frameCount; ++seq) {
                dataSize |= (short) (1 << (seq + 8));
                flagTarget = 0;

                // prev is restored from frameData on every pass, so the patches of one frame never
                // carry over into the next.
                GraphicsUtil.copyArray(frameData, flagTarget, prev, flagTarget, frameData.length);

                // Later frames patch single bytes of the first frame's data.
                if (seq > 0) {
                    // A patch count of 0 means the real count follows as a short. Each patch is a
                    // short index, which must be below physSize, and one byte value.
                    targetCount = stream.readUnsignedByte();

                    if (targetCount == 0) {
                        targetCount = stream.readShort();
                    }

                    for (int i = 0; i < targetCount; ++i) {
                        index = stream.readShort();
                        prev[index] = stream.readByte();
                    }
                }

                // A slot that is already filled is kept, but its patch bytes have still been
                // consumed from the stream.
                if (frames[currentFrame] == null) {
                    frames[currentFrame] = GraphicsUtil.createImage(prev, 0, prev.length);
                }
                ++currentFrame;
            }
        }
        flags[start] = (byte) frameCount;
        flags[start] = (byte) (flags[start] | dataSize);

        if ((flagByte & FLAG_MIRROR) != 0) {
            flags[start] = (byte) (flags[start] | FLAG_SINGLE);
        }
    }

    /**
     * Packs three bytes as 0xRRGGBB; the & 0xFF masks keep sign extension out, so bytes 0x12,
     * 0x34, 0x56 give 0x123456.
     */
    public static int readRgb(Resource stream) {

        return ((stream.readByte() & 0xFF) << 16)
                | ((stream.readByte() & 0xFF) << 8)
                | ((stream.readByte() & 0xFF));
    }

    /**
     * A short count precedes the strings; a negative count throws NegativeArraySizeException.
     */
    public static String[] readStrings(Resource stream) {

        int numStrings = stream.readShort();
        String[] strings = new String[numStrings];

        for (int i = 0; i < numStrings; ++i) {
            strings[i] = stream.readString();
        }
        return strings;
    }

    /**
     * Shifts x and y by the alignment bits, then draws with the fixed anchor 20 used by every
     * region draw here. For example, width 40 with MASK_MIDDLE at x 100 draws at x 80.
     */
    public static void drawAligned(Bitmap image, int imageX, int imageY,
            int width, int height, int x, int y, int align) {

        GameGraphics g = GraphicsUtil.getCanvas();

        if ((align & (MASK_LEFT)) != 0) {
            x -= width;
        } else if ((align & (MASK_MIDDLE)) != 0) {
            x -= width / 2;
        }

        if ((align & (MASK_BOTTOM)) != 0) {
            y -= height;
        } else if ((align & (MASK_CENTER)) != 0) {
            y -= height / 2;
        }
        g.drawRegion(image, imageX, imageY, width, height, 0, x, y, 20);
    }

    /**
     * Clips to the target rectangle and lays tiles row by row, so the last column and row are cut
     * by the clip. Width 50 with 16-pixel tiles draws at offsets 0, 16, 32 and 48, and the last
     * tile shows 2 pixels. A tile size of zero or less never ends the loops.
     */
    public static void drawTiled(int x, int y, int width, int height,
            Bitmap image, int imageX, int imageY,
            int tileWidth, int tileHeight) {

        GameGraphics g;
        int startX,
                startY,
                endX,
                endY;
        int currX,
                currY;
        g = GraphicsUtil.getCanvas();

        startX = x;
        startY = y;
        g.setClip(startX, startY, width, height);
        endX = startX + width;
        endY = startY + height;
        currX = startX;
        currY = startY;

        while (currY < endY) {

            while (currX < endX) {
                g.drawRegion(image, imageX, imageY, tileWidth, tileHeight,
                        0, currX, currY, 20);
                currX += tileWidth;
            }
            currX = startX;
            currY += tileHeight;
        }
        g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
    }

    /**
     * Draws only top, at x 2 and the bottom edge of the screen with anchor 36, the same anchor
     * drawSoftKeys uses for its left label; a null top draws nothing.
     */
    public static void drawBackground(Bitmap top, Bitmap bottom) {

        GameGraphics g = GraphicsUtil.getCanvas();
        g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);

        int totalHeight = GameCanvas.screenHeight;

        if (top != null) {
            g.drawImage(top, 2, totalHeight, 36);
        }
    }

    /**
     * A key of -1 is skipped. A label that softKeyIndex recognises is drawn as a column of icon
     * strip 4; any other label is drawn as font-1 text. The left key is placed near x 2 and the
     * right key near screenWidth-2, both on the bottom pixel row.
     */
    public static void drawSoftKeys(int leftKey, int rightKey) {

        GameGraphics g = GraphicsUtil.getCanvas();
        g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);

        int y = GameCanvas.screenHeight - 1,
                buttonWidth,
                frame;

        if (leftKey != -1) {

            if ((frame = softKeyIndex(GameCanvas.texts[leftKey])) != -1) {
                Drawing.drawTileRow(GameCanvas.images[4], 2, y - GameCanvas.imageHeight(4), 4, 1, frame, 0);
            } else {
                Fonts.drawText(1, GameCanvas.texts[leftKey], 2, y, 36);
            }
        }

        if (rightKey != -1) {

            int x = GameCanvas.screenWidth - 2;

            if ((frame = softKeyIndex(GameCanvas.texts[rightKey])) != -1) {

                buttonWidth = GameCanvas.imageWidth(4);
                Drawing.drawTileRow(GameCanvas.images[4], x - buttonWidth / 4,
                        y - GameCanvas.imageHeight(4), 4, 1, frame, 0);
            } else {
                Fonts.drawText(1, GameCanvas.texts[rightKey],
                        x, y, 40);
            }
        }
    }

    /**
     * Compares the label with fixed entries of GameCanvas.texts and returns icon column 0..3, or
     * -1 when none matches; a null label throws.
     */
    public static int softKeyIndex(String label) {

        int index = -1;

        if (label.equals(GameCanvas.texts[10]) || label.equals(GameCanvas.texts[1])) {
            index = 0;
        } else if (label.equals(GameCanvas.texts[19]) || label.equals(GameCanvas.texts[9])
                || label.equals(GameCanvas.texts[11]) || label.equals(GameCanvas.texts[31])) {
            index = 1;
        } else if (label.equals(GameCanvas.texts[5])) {
            index = 2;
        } else if (label.equals(GameCanvas.texts[12])) {
            index = 3;
        }
        return index;
    }

    /**
     * The row height is at least 23, or font height plus 1 if that is larger; with screen height
     * 320, rows 5 and a 14-pixel font, the result is 320-5-23 = 292.
     */
    public static int bottomRow(int rows, int versionRange) {

        int rowSize = Math.max(23, Fonts.lineHeight(1) + 1);
        return GameCanvas.screenHeight - rows - rowSize;
    }

    /**
     * Draws exactly `digits` digits from right to left, padding with zeros once the number runs out.
     * Digit width is a tenth of the image width, and each step moves width+1 pixels left. For 42
     * with digits 3, x 100 and width 8, the digits go at 92, 83 and 74, and the method returns 65+8
     * = 73.
     */
    public static int drawNumber(Bitmap image, int number, int digits,
            int x, int y, int align, boolean reverse) {

        int width = image.image.getWidth() / 10,
                startX,
                frame;
        startX = x;
        x = startX - width;

        for (int i = 0; i < digits; ++i) {

            if (number > 0) {
                frame = number % 10;
            } else if (number == 0) {
                frame = 0;
            } else {
                frame = 10;
            }
            drawTileRow(image, x, y, 10, 1, frame, 0);
            x -= width + 1;
            number /= 10;
        }

        return x + width;
    }

    /**
     * Inclusive overlap test, assuming x1 ≤ x2 and y1 ≤ y2; rectangles that only touch count, so
     * 0..10 and 10..20 overlap.
     */
    public static boolean rectContains(int ax1, int ay1, int ax2, int ay2,
            int bx1, int by1, int bx2, int by2) {

        if (ax2 >= bx1 && ax1 <= bx2 && ay2 >= by1 && ay1 <= by2) {
            return true;
        }
        return false;
    }

    /**
     * Zeroes the whole array; null is ignored.
     */
    public static void clearArray(int[] a, int stop) {

        if (a == null) {
            return;
        }

        for (int i = 0; i < a.length; ++i) {
            a[i] = 0;
        }
    }

    /**
     * Always builds a 240×10 image filled with color and creates it with the alpha flag true.
     */
    public static Bitmap createBlankImage(int width, int height, int color) {

        int size = 240 * 10;
        int[] rgb = new int[size];
        int index = 0;
        for (int i = 0; i < size; ++i) {
            rgb[index++] = color;
        }
        return GraphicsUtil.createRgbImage(rgb, 240, 10, true);
    }

    /**
     * Treats the image as cols equal-width columns at full height and draws column col; an image
     * 100 pixels wide with cols 10 and col 3 draws source x 30, width 10.
     */
    public static void drawTileRow(Bitmap image, int x, int y, int cols, int rows, int col, int row) {

        GameGraphics g = GraphicsUtil.getCanvas();
        int width = image.image.getWidth() / cols,
                height = image.image.getHeight(),
                imageX = width * col,
                imageY = height * 0;
        g.drawRegion(image, imageX, imageY, width, height, 0, x, y, 20);
    }
}
