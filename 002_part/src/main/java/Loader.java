/**
 * Reads one stage map from the resource named stage plus level, taking the header, events,
 * animations, map objects, spawn points and scripts in that fixed order. A static cache of
 * 20 image slots is shared by all maps, with tilesets in slots 0..9 and background images in
 * 10..19; each load counts the slots it uses. refreshTilesets then drops images whose count is 0
 * and loads the missing ones that are in use. setViewport picks the tileset and computes the
 * visible grid, and drawMap draws the spawn-point images and tiles for a camera position, so
 * initTilesets, load, refreshTilesets, setViewport and drawMap must run in that order.
 */
public final class Loader {

    /**
     * Map size in pixels, tileSize times cell count, set by readHeader.
     */
    public int pixelWidth,
            pixelHeight;
    private int scrollX,
            scrollY,
            mapCols,
            mapRows;
    /**
     * One byte per cell in row-major order, mapCols cells per row; each byte is read unsigned as
     * an index into tileFlags.
     */
    private byte[] tileIndices;
    /**
     * Entry 0 stays 0 and is never drawn; the others hold 24-bit values from readRgb that drawMap
     * decodes as a frame number and a hidden bit.
     */
    private int[] tileFlags;
    private int tileSize,
            version;
    private Bitmap tileset;
    private int tilesPerRow,
            viewWidth,
            viewHeight,
            visibleCols,
            visibleRows,
            startCol,
            startRow,
            offsetX,
            offsetY;
    /**
     * Set from the events section; stays -1 when the resource could not be opened.
     */
    public int level = -1;
    /**
     * Shared by every Loader: a slot's image is kept only while its count is above 0 at the next
     * refreshTilesets.
     */
    private static Bitmap[] tilesets;
    private static int[] tilesetUseCounts;
    private int[] eventData;
    /**
     * Parallel per-entry arrays filled by readAnimations; animStart and animCount select a run
     * within animFrames.
     */
    short[] animX;
    short[] animY;
    short[] animAttributes;
    short[] animStart;
    short[] animCount;
    short[] animFrames;
    Unit[] mapObjects;
    /**
     * Each row is {background slot offset, x, y}; drawMap uses slot 10 plus the offset.
     */
    private short[][] spawnPoints;
    /**
     * Each row keeps its first three entries at 0; the shorts read from the stream start at index
     * 3.
     */
    public short[][] scripts;

    /**
     * Must run before any load, because incrementUse and the refresh and release methods index
     * these arrays.
     */
    public static void initTilesets() {

        tilesets = new Bitmap[20];
        tilesetUseCounts = new int[20];
    }

    private static void incrementUse(int index) {

        ++tilesetUseCounts[index];
    }

    public static void releaseTilesets() {

        int length = tilesetUseCounts.length;

        for (int i = 0; i < length; ++i) {
            tilesetUseCounts[i] = 0;
            tilesets[i] = null;
        }
    }

    /**
     * Two passes: unused images are dropped first, then slots in use but not loaded are filled,
     * e.g. slot 3 loads "/ts3" and slot 12 loads "/bg2".
     */
    public static void refreshTilesets() {

        int length = tilesetUseCounts.length,
                index;

        for (int i = 0; i < length; ++i) {

            if (tilesetUseCounts[i] == 0 && tilesets[i] != null) {
                tilesets[i] = null;
            }
        }

        for (int i = 0; i < length; ++i) {

            if (tilesetUseCounts[i] <= 0 || tilesets[i] != null) {
                continue;
            }
            index = i >= 10 ? i - 10 : i;

            String name = i >= 10 ? new StringBuffer().append("/bg").append(index).toString()
                    : new StringBuffer().append("/ts").append(index).toString();

            tilesets[i] = GraphicsUtil.loadImage(name);
        }
    }

    /**
     * Does nothing when the tileset for this map's version is not loaded. The clip size used by
     * drawMap is the map's pixel size. Visible columns are 240/tileSize, plus 1, plus 1 more for a
     * partial tile: 16-pixel tiles give 16 columns; 24-pixel tiles give 11 columns and 320/24 =
     * 13, plus 1, plus 1 = 15 rows.
     */
    public final void setViewport(int width, int height, int scaleX,
            int scaleY) {

        tileset = tilesets[version];

        if (tileset == null) {
            return;
        }
        tilesPerRow = tileset.image.getWidth() / tileSize;
        viewWidth = 240;
        viewHeight = 320;
        scrollX = 1 * pixelWidth;
        scrollY = 1 * pixelHeight;
        startCol = -0x40000000;
        visibleCols = 240 / tileSize
                + 1
                + (240 % tileSize != 0 ? 1 : 0);
        visibleRows = 320 / tileSize
                + 1
                + (320 % tileSize != 0 ? 1 : 0);
    }

    /**
     * Draws the spawn-point background images first, offset by the camera, then the tile grid over
     * them. The canvas is shifted by the sub-tile offset so that whole-tile cells line up, and the
     * shift and the per-cell clip are undone at the end; camX 37 with 16-pixel tiles gives start
     * column 2 and offset 5.
     */
    public final void drawMap(int camX, int camY) {

        Bitmap image;
        int tx,
                ty,
                startX,
                endX,
                startY,
                endY;
        int screenX,
                screenY,
                frame;
        int mapIndex, tile, flags;
        int srcX,
                srcY;
        GameGraphics g = GraphicsUtil.getCanvas();

        for (int j = 0; j < spawnPoints.length; ++j) {

            image = tilesets[10 + spawnPoints[j][0]];

            if (image != null) {
                g.drawImage(image, spawnPoints[j][1] - camX, spawnPoints[j][2] - camY,
                        20);
            }
        }

        startX = camX;
        startY = camY;
        startCol = camX / tileSize;
        startRow = camY / tileSize;
        endX = startCol + visibleCols;
        endY = startRow + visibleRows;
        offsetX = 0;
        offsetY = 0;

        tx = startX - startCol * tileSize;
        ty = startY - startRow * tileSize;

        g.translate(-tx, -ty);
        g.setClip(0, 0, scrollX, scrollY);

        for (int x = startCol; x < endX; ++x) {

            for (int y = startRow; y < endY; ++y) {

                // The modulo wraps cell coordinates, so columns and rows past the map edge repeat
                // from the start of the map.
                mapIndex = x % mapCols + y % mapRows * mapCols;
                tile = tileIndices[mapIndex] & 0xFF;
                // x - startCol is already 0..visibleCols-1, so this is the cell's offset within
                // the view times tileSize.
                screenX = (x - startCol + visibleCols) % visibleCols * tileSize;
                screenY = (y - startRow + visibleRows) % visibleRows * tileSize;
                // The low 14 bits select the tileset frame; bit 0x200000 hides the tile.
                flags = tileFlags[tile];
                frame = flags & 0x3FFF;
                // Source position in the tileset: with 8 tiles per row and frame 19, column 3 and
                // row 2 give (48, 32) for 16-pixel tiles.
                srcX = frame % tilesPerRow * tileSize;
                srcY = frame / tilesPerRow * tileSize;

                // Tile value 0 is never drawn. Each cell is clipped to itself and the whole
                // tileset is drawn shifted, so only the chosen frame shows.
                if ((flags & 0x200000) == 0 && tile != 0) {

                    g.setClip(screenX, screenY, tileSize, tileSize);

                    g.drawImage(tileset, screenX - srcX, screenY - srcY,
                            20);
                }
            }
        }
        g.translate(tx, ty);
        g.setClip(0, 0, GraphicsUtil.getScreenWidth(), GraphicsUtil.getScreenHeight());
    }

    /**
     * When noCells is true the cell bytes are not read and stay 0, so every cell is empty. The count
     * byte is read unsigned plus 1, giving 1..256 entries, enough for any unsigned cell value
     * 0..255.
     */
    private void readHeader(Resource stream, boolean noCells) {

        int colorCount;
        version = stream.readByte();
        tileSize = stream.readByte();
        mapCols = stream.readShort();
        mapRows = stream.readShort();
        tileIndices = new byte[mapCols * mapRows];

        if (!noCells) {
            stream.readFully(tileIndices);
        }
        colorCount = (stream.readByte() & 0xFF) + 1;
        tileFlags = new int[colorCount];

        for (int i = 1; i < colorCount; ++i) {
            tileFlags[i] = Drawing.readRgb(stream);
        }
        pixelWidth = tileSize * mapCols;
        pixelHeight = tileSize * mapRows;
    }

    /**
     * The first byte decides whether readHeader reads cell data (-1 means it does not); it is also
     * the tileset slot whose use count goes up, so it must be below 20. If the resource is
     * missing, an empty instance is returned with its arrays null.
     */
    public static Loader load(String stage, int level) {

        Loader instance = new Loader();
        Resource stream = GraphicsUtil.openResourceStream(new StringBuffer().append(stage).append(level).toString());
        byte loadVersion = -1;

        if (stream != null) {

            loadVersion = stream.readByte();

            instance.readHeader(stream, loadVersion == -1);
            instance.readEvents(stream);
            instance.readAnimations(stream);
            instance.readMapObjects(stream);
            instance.readSpawnPoints(stream);
            instance.readScripts(stream);

            if (stream != null) {
                stream.close();
            }
        }

        if (loadVersion >= 0) {
            incrementUse(loadVersion);
        }

        return instance;
    }

    /**
     * Stores five ints per event in one flat array: x, y, type, id and payload, so event k starts
     * at index k*5.
     */
    private void readEvents(Resource stream) {

        level = stream.readShort();
        int count;
        count = stream.readUnsignedShort();
        eventData = new int[count * 5];
        int x, y,
                type,
                id,
                payload,
                index = 0;

        for (int i = 0; i < count; ++i) {

            x = stream.readUnsignedShort();
            y = stream.readUnsignedShort();
            type = stream.readUnsignedByte();
            id = stream.readUnsignedByte();
            payload = stream.readInt();
            eventData[index] = x;
            ++index;
            eventData[index] = y;
            ++index;
            eventData[index] = type;
            ++index;
            eventData[index] = id;
            ++index;
            eventData[index] = payload;
            ++index;
        }
    }

    /**
     * A size of 0 returns with the arrays left null. Each entry packs x/2 in the low 12 bits, y/2
     * in the next 12 and attributes in the top 8; the top two attribute bits give 0, 1 or 2
     * frames, or 3 for a count byte that follows. 0x8000500A decodes to x 20, y 10 and 2 frames.
     */
    private void readAnimations(Resource stream) {

        int count,
                size,
                packed,
                attributes,
                pointX,
                pointY,
                frameKind,
                i;
        size = stream.readUnsignedShort();

        if (size == 0) {
            return;
        }
        count = stream.readUnsignedShort();
        // All frame indices share this array, so the per-entry frame counts must not add up to
        // more than count.
        animFrames = new short[count];
        int frameCount,
                index = 0;
        animX = new short[size];
        animY = new short[size];
        animAttributes = new short[size];
        animStart = new short[size];
        animCount = new short[size];

        for (int o = 0; o < size; ++o) {

            packed = stream.readInt();
            pointX = 2 * (packed & 0xFFF);
            pointY = 2 * (packed >>> 12 & 0xFFF);
            attributes = packed >>> 24;
            frameKind = attributes >>> 6 & 3;
            frameCount = 0;

            switch (frameKind) {

                case 0:
                frameCount = 0;
                break;
                case 1:
                frameCount = 1;
                break;
                case 2:
                frameCount = 2;
                break;
                case 3:
                frameCount = stream.readUnsignedByte();
                break;
            }
            animX[o] = (short) pointX;
            animY[o] = (short) pointY;
            animAttributes[o] = (short) attributes;
            animStart[o] = (short) index;
            animCount[o] = (short) frameCount;

            for (i = 0; i < frameCount; ++i) {
                animFrames[index] = stream.readShort();
                ++index;
            }
        }
    }

    /**
     * Each object takes 12 bytes: kind, animId, startX, startY, subKind, priority, startState,
     * finished and hitPoints. selected copies bit 0 of subKind, and then the kind may replace
     * hitPoints.
     */
    private void readMapObjects(Resource stream) {

        int count,
                i;
        count = stream.readUnsignedShort();
        mapObjects = new Unit[count];

        for (i = 0; i < count; ++i) {

            Unit unit = new Unit();
            unit.kind = (byte) stream.readUnsignedByte();
            unit.animId = (short) stream.readUnsignedByte();
            unit.startX = stream.readShort();
            unit.startY = stream.readShort();
            unit.subKind = (byte) stream.readUnsignedByte();
            unit.priority = (byte) stream.readUnsignedByte();
            unit.startState = (byte) stream.readUnsignedByte();
            unit.finished = stream.readByte();
            unit.selected =
                    (unit.subKind & 1) == 0 ? (byte) 0 : (byte) 1;
            unit.attackCount = 0;
            unit.hitPoints = stream.readShort();
            unit.typeId =
                    -1;
            unit.fireTicks =
                    -1;
            unit.fireInterval = 0;
            unit.hitChance = 0;
            unit.hitCount = 0;
            unit.health = 100;

            // Hit points for some kinds depend on MenuScreen.difficulty, e.g. TYPE_VEHICLE gets 300
            // at difficulty 1, 150 at difficulty 3 and 200 otherwise.
            switch (unit.kind) {
                case Drawing.TYPE_COLLIDE:
                    unit.attackCount = 3;
                    unit.typeId = Drawing.AMMO_GUN;
                    unit.hitPoints = 10;
                    
                    if (MenuScreen.difficulty == 1) {
                        unit.hitPoints = 14;
                    } else if (MenuScreen.difficulty == 2) {
                        unit.hitPoints = 12;
                    }
                    break;
                case Drawing.TYPE_ITEM:
                    unit.hitPoints = 1;
                    unit.setType(Drawing.AMMO_BAZOOKA);
                    break;
                case Drawing.TYPE_UNIT:
                    unit.hitPoints = 50;
                    break;
                case Drawing.TYPE_VEHICLE:
                case Drawing.TYPE_HURT:
                    if (MenuScreen.difficulty == 1) {
                        unit.hitPoints = 300;
                    } else if (MenuScreen.difficulty == 3) {
                        unit.hitPoints = 150;
                    } else {
                        unit.hitPoints = 200;
                    }
                    break;
            }
            // maxHitPoints keeps the final hitPoints, after any kind-specific replacement.
            unit.maxHitPoints =unit.hitPoints;
            mapObjects[i] = unit;
        }
    }

    /**
     * Each point is an unsigned byte slot offset followed by two shorts, x and y; counting slot 10
     * plus the offset makes refreshTilesets load "/bg" plus the offset, so the offset must be
     * below 10.
     */
    private void readSpawnPoints(Resource stream) {

        int count,
                index;
        count = stream.readUnsignedShort();
        spawnPoints = new short[count][3];

        for (int i = 0; i < count; ++i) {

            index = 0;
        
            spawnPoints[i][index] = (short) stream.readUnsignedByte();
            ++index;

            spawnPoints[i][index] = (short) stream.readShort();
            ++index;
            spawnPoints[i][index] = (short) stream.readShort();

            incrementUse(10 + spawnPoints[i][0]);
        }
    }

    /**
     * Each row starts with a short c and reads c/2 shorts after three leading zero entries, e.g. c
     * 8 gives length 7 with four values; an odd c rounds down.
     */
    private void readScripts(Resource stream) {

        scripts = new short[stream.readShort()][];
        int index,
                c;

        for (int i = 0; i < scripts.length; ++i) {

            short[] row = new short[3 + (c = stream.readShort()) / 2];

            for (index = 3; index < row.length; ++index) {
                row[index] = stream.readShort();
            }
            scripts[i] = row;
        }
    }
}
