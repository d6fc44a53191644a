package anim;

import graphics.Atlas;
import graphics.FrameInfo;
import graphics.Painter;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;

/** Static methods to load and paint tile layers. */
public final class TileLayer {
	
	/** The layers of each loaded group, in file order, by group name. */
	private static Hashtable framesByName = new Hashtable(10);
	
	/** Layer tables by group name; each table maps a layer's name to the layer. */
	private static Hashtable layersByName = new Hashtable(10);
	
	/** Number of times an item has been loaded. When it reaches zero, the item is discarded. */
	private static Hashtable refCounts = new Hashtable(10);
	
	/** Group names used by nested layer entries. */
	private static String [] names = new String [0];

	static {
		new Hashtable(5);
	}
	
	private short columns;
	
	/** Start of each entry's record in 'data'. */
	private short [] entryOffsets;
	
	/** Entry records and interpolation tables of the layer. */
	private byte [] data;

	/** Bitmap that indicates which entries are visible in each column. */
	private byte [] bitmap;
	
	/** For each entry, the start of its x and y interpolation tables in 'data'. */
	private short [] entryRefs;
	
	/** If true, the interpolation tables hold 16 bit values. */
	private boolean wideValues;

	/** Index of the entry used as the layer's anchor (-1, if none). */
	private short anchorIndex = -1;

	/** Paint position at which the layer started; negative until the next paint sets it. */
	private int origin;

	/** Layers of the same group. */
	private TileLayer [] siblings;

	/** Frameset shared by the group's layers. */
	private Atlas source;

	/** One bit per entry that sets the mirroring of nested layers (only in version 42 and later). */
	private byte [] mirrorMask = null;
	
	public static int getOffset(TileLayer tileLayer, String entryName, boolean transX) {
		return getDelta(tileLayer, entryName, transX, 0);
	}

	public static int getDelta(TileLayer tileLayer, String entryName, boolean transX, int cellIndex) {
		
		// Use the locator entry as coordinates origin.
		int 
		dx = getPosition(tileLayer, true, cellIndex, "LOCATOR", true), 
		dy = getPosition(tileLayer, false, cellIndex, "LOCATOR", true);
		
		// Find the entry named 'entryName' also, and return the difference.
		return transX 
				// Horizontal delta.
				? getPosition(tileLayer, true, cellIndex, entryName, true) - dx
				// Vertical delta.
				: getPosition(tileLayer, false, cellIndex, entryName, true) - dy;
	}
	
	/**
	Get an entry's position.
	*/
	public static final int getPosition(
		// The layer group in which the entry is located.
		TileLayer layer, 
		// If true, get the x coordinate. 
		boolean transX, 
		// Position to calculate for.
		int cellIndex,
		// Entry name.
		String entryName,
		// Not used; zero is returned when the entry isn't found.
		boolean ignoreIfNotFound)
		{	
			int result = 0;		
			int entryIndex;
			// Check the entry's type and get its index at the same time.
			if ((entryIndex = findEntry(layer, entryName, true)) >= 0)
			{
				byte [] data = layer.data;
				short [] offsets = layer.entryOffsets;
				// Entry's start position in the data.
				int offsetDataIndex = offsets[entryIndex];
				// The x table reference comes first, the y one after it.
				int deltaIndex = entryIndex * 2;				
				if (!transX)
					deltaIndex++;
				// Start of the x or y interpolation table.
				int index = layer.entryRefs[deltaIndex];
				// Byte that caches the table's search position.
				int sequence = offsetDataIndex + (transX ? 3 : 4);
				// The cell index packs row and column as row * 50 + column, with the row passed as
				// the column and the column as the position inside it.
				int column = cellIndex % 50;
				int row = cellIndex / 50;
				result = interpolate(data, sequence, index, row, column, layer.wideValues);
			}
			
			return result;
		}

	/**
	Find an entry in a tile map.
	param name name of the entry to search for.
	param matchType if true, only entries of type 2 are considered.
	return the index of this entry, or -1 if not found.
	*/
	public static final int findEntry(TileLayer layer, String name, boolean matchType) {
		int result = -1;
		short [] offsets = layer.entryOffsets;
		byte [] data = layer.data;
		
		int n = offsets.length;
		for (int i = 0; i < n; i++) {
			boolean typeMatches = true;
			// Si le pidió verificación de tipo.
			if (matchType) {
				// Si el tipo no es 2.
				if (data[offsets[i]] != 2)
					typeMatches = false;
			}

			if (typeMatches) {
				// Record layout: type at byte 0, frame or group index at 1-2, x and y search
				// caches at 3 and 4, duration at 5-6, length-prefixed name at 7.
				int nameIndex = offsets [i] + 7;
				int nameLength = data [nameIndex];
				// Names are decoded with the platform's default charset.
				String entryName = new String(data, nameIndex+1, nameLength);
				if (entryName.equals(name)) {
					// If the names match, we have the entry's index.
					result = i;
					// Ends the loop after the first match, so duplicate names resolve to the
					// lowest index.
					i = n;
				}
			}
		}
		
		return result;
	}
	
	public static final void resetOrigin(TileLayer layer) {
		// A negative origin makes the next paint take its position as the new origin.
		setOrigin(layer, -1);
	}
	
	private static void setOrigin(TileLayer layer, long origin) {
		int offset = (int) origin;
		int n = layer.entryOffsets.length;
		for (int i = 0; i < n; i++) {
			int offsetDataIndex = layer.entryOffsets [i];
			// Clear the cached search position of the x table.
			layer.data[offsetDataIndex + 3] = 0;
			// Clear the cached search position of the y table.
			layer.data[offsetDataIndex + 4]= 0;
		}
		layer.origin = offset;
	}
	
	/** Set the origin of all the layers in a group. */
	private static void setOriginByName(String name, long origin) {
		TileLayer [] tiles = (TileLayer[]) framesByName.get(name);

	 	int n = tiles.length;

		// Repeat with all the layers in the group.
		for (int i = 0; i < n; i++) {
			// Take the next tileMap.
			TileLayer tile = tiles [i];
			
			// Set the origin for the layer.
			setOrigin(tile, origin);
		}
	}

	/**
	Paint a layer, positioned by its anchor entry.
	return true if the position passed the layer's end, otherwise false.
	*/
	public static final boolean paint (
	Graphics g, 
	// Layer group instance to paint.
	TileLayer tiles, 
	// Not used; the layer is painted unmirrored.
	boolean transX, 
	// X pivot point coordinate.
	int x,
	// Y pivot point coordinate.
	int y,
	// Current paint position.
	long position, 
	// Start position; if negative, the layer's own origin is used.
	long start, 
	// If true, the layer loops when the position passes its end.
	boolean loop, 
	// Not used.
	boolean overUser) {
		boolean outOfBounds = false;
		try {
			// The clip origin is always 0,0 and the clip size the screen size.
			outOfBounds = paintLayer(g, tiles, false, x, y, position, start, loop, false, 0 ,0, Gameplay.MainCanvas.screenWidth, Gameplay.MainCanvas.screenHeight);
		} catch (Exception e)	{
			// Any exception during painting is swallowed, and the method returns false.
			System.out.println();
		}
		
		return outOfBounds;
	}

	/**
	Paint the specified layer.
	return true if the position passed the layer's end, otherwise false.
	*/
	private static boolean paintLayer(
			Graphics g, 
			// Tile map instance to paint.
			TileLayer tileLayer, 
			// If true, mirror the tile.
			boolean mirror, 
			// X pivot point coordinate.
				int x, 
				// Y pivot point coordinate.
				int y, 
				// Current paint position.
				long position,
				// Start position; if negative, the layer's own origin is used.
				long start, 
				// If true, the layer loops when the position passes its end.
				boolean loop, 
				// If true, positions between columns are interpolated and mirroring is turned off.
				boolean interpolated,
				// Not used.
				int clipX1,
				// Not used.
				int clipY1,
				// Clip width
				int clipWidth,
				
				// Clip height
				int clipHeight)
			{
				boolean
				outOfBounds = false;

				// Interpolated positions aren't mirrored.
				if (mirror && interpolated) {
					mirror = false;
				}

				// Start position. If not indicated, use the layer's origin.
				int startPosition = start < 0 ? tileLayer.origin : (int) start;

				// Si el origin en la clase es negativo,
				if (tileLayer.origin < 0) {
					// Set the origin as the param received.
					tileLayer.origin = (int) position;

					// If startPosition is negative (not specified).
					if (start < 0)
						startPosition = tileLayer.origin;
				}
				
				int dx, column, temp, entryIndex, entryType;
				
				// Difference between the current position and the start position.
				dx = (int) position - startPosition;
				// Guardo el dx inicial (chequeo si se pasó del tamaño).
				temp = dx;
				int remainder;

				// Buscando la column y la fraction.
				column = dx / 50;
				
				if (interpolated)	{
					remainder = temp % 50;
				} else {			
					// Without interpolation the position snaps to the start of its column.
					remainder = 0;
				}
				
				// Si el dx es mas grande que el tamaño de la tilemap,
				if (temp > (tileLayer.columns * 50)) {
					if (loop) {
						// Wrapping keeps columns in 0..columns, the range the bitmap covers.
						column = column % (tileLayer.columns + 1);
					} else {
						
						column = tileLayer.columns;
						// Indicar que llegó al final.
						outOfBounds = true;
					}
				}

				// The x and y coordinates of the anchor entry.
				int sx = 0, sy = 0;
				// Use the anchor entry as coordinates origin.
				int anchorIndex;
				
				if ((anchorIndex = tileLayer.anchorIndex) >= 0) {
					// Entry's start position in the data.
					int offsetDataIndex = tileLayer.entryOffsets [anchorIndex];
					sx = interpolate(tileLayer.data, offsetDataIndex + 3, tileLayer.entryRefs[anchorIndex * 2], column, remainder, tileLayer.wideValues);
					sy = interpolate(tileLayer.data, offsetDataIndex + 4, tileLayer.entryRefs[(anchorIndex * 2) + 1], column, remainder, tileLayer.wideValues);
				}
				
				// When mirrored, the anchor's x is added instead of subtracted.
				if (mirror) {
					x += sx;
				} else {
					x -= sx;
				}

				// Use the anchor's y.
				y -= sy;

				// For each entry in the layer,
				int n = tileLayer.entryOffsets.length;
				for (int i = 0; i < n; i++) {
					entryIndex = i;
					TileLayer groupLayer = tileLayer;
					
					TileLayer sibling = null;
					short offset = groupLayer.entryOffsets [entryIndex];
					byte [] data = groupLayer.data;
					short [] refs = groupLayer.entryRefs;
					byte [] bitmap = groupLayer.bitmap;
					int columns = groupLayer.columns;
					// If true, there are 16-bit coordinates.
					boolean wideValues;
					entryType = groupLayer.data [offset];
					
					switch (entryType) {
					// A frame of the layer's frameset, or a nested layer.
					case 1:
					case 3:
						sibling = null;
						wideValues = groupLayer.wideValues;
						break;
					// An entry taken from another layer of the group.
					case 5:
					{
						// Define the entry and group layer where the entry comes from.
						sibling = groupLayer.siblings[data[refs[entryIndex * 2]]];
						
						// For a borrowed entry, the two table references hold the sibling's index
						// and the sibling's entry index, not table starts.
						entryIndex = data[refs[(entryIndex * 2) + 1]];
						
						// Me fijo si hay coordenadas de 16 bit.
						wideValues = sibling.wideValues;
	
						offset = sibling.entryOffsets[entryIndex];
						data = sibling.data;
						refs = sibling.entryRefs;
						bitmap = sibling.bitmap;
						columns = sibling.columns;
						break;
					}
					default:
						continue;
					}
						
					boolean exists = false;
					// If the position is valid for the bitmap.
					if (column <= columns) {
						// Byte of the bitmap that holds the entry's bit for this column.
						int bit = ((((columns + 1) >> 3) + 1) * entryIndex) + (column >> 3);
						// Compute remainder by dividing by 8.
						int exp = column % 8;
						// Find if the bit is true.
						exists = (bitmap [bit] & Painter.bitMask(exp)) != 0;
					}

					if (exists) {	
						int dataDeltaIndex = entryIndex * 2;

						// Coordinates from the origin point to the current entry.
						int dx2 = interpolate(data, offset + 3, refs [dataDeltaIndex], column, remainder, wideValues);
						int dy = interpolate(data, offset + 4, refs [dataDeltaIndex + 1], column, remainder, wideValues);

						int px2 = x + dx2;
						int py2 = y + dy;
						
						if (mirror) {
							// Obtain the entry type.
							if (data[offset] == 1)
								px2 = x - dx2;
						}

						int frame;
						// If sibling is null, the frame is in the entry's own record.
						if (sibling == null) {
							// Obtain the frame.
							frame = (((data[offset + 1] & 0xFF) << 8) | (data[offset + 1 + 1] & 0xFF));
						} else {
							// The frame of a borrowed entry comes from this layer's own record,
							// while positions come from the sibling's.
							dataDeltaIndex = groupLayer.entryOffsets[i];

							frame = ((groupLayer.data[dataDeltaIndex + 1] & 0xFF) << 8) | (groupLayer.data[dataDeltaIndex + 1 + 1] & 0xFF);
						}

						switch (entryType) {
							case 1:
								if (mirror) {
									// Compensate the mirroring with the frame's width.
									px2 -= groupLayer.source.frames[frame].width;
								}
								Painter.drawFrame(g, groupLayer.source, frame, mirror, px2, py2, 0, 0, clipWidth, clipHeight);
								break;
							case 3: {
								int duration = (((data[offset + 5] & 0xFF) << 8) | (data[offset + 5 + 1] & 0xFF)) * 50;

								String groupName = names[frame];
								// The nested layer's name follows the entry's name.
								int nameIndex = offset + 7;
								// The nested layer's name is stored length-prefixed right after
								// the entry's length-prefixed name.
								int instanceIndex = nameIndex + data[nameIndex] + 1;
								String instanceName = new String(data, instanceIndex + 1, data[instanceIndex]);

								boolean nestedMirror = mirror;
								if (tileLayer.mirrorMask != null) {
									// From version 42 on, the per-entry bit replaces the mirroring
									// passed in, for this nested layer only.
									nestedMirror = (tileLayer.mirrorMask[entryIndex >> 3] & Painter.bitMask(entryIndex % 8)) != 0;
								}

								// The nested layer is painted at this layer's position, restarting
								// after 'duration' (stored in columns, 50 units each).
								paintByName(g, instanceName, groupName, nestedMirror, px2, py2, (column * 50) + remainder, duration, true, false);
								break;
							}
							case 5:
								Painter.drawFrame(g, sibling.source, frame, mirror, px2, py2, 0, 0, clipWidth, clipHeight);
								break;
							default:
								break;
						}
					}
				}
			
			return outOfBounds;
	}

	private static final int interpolate(
			// Array with the values.
			byte [] values, 
			// Index of the byte that caches the last search position.
			int startIndex,
			// Start of the table: an item count followed by key/value pairs.
			int refIndex,
			// Column to interpolate for.
			int index,
			// Position inside the column.
			int remainder,
			// True (16 bit).
			boolean wideValues)
			{		
				// Bytes per key or value.
				int step = 1;

				// Key of the last pair not after 'index'.
				int offsetIndex = 0;
				
				// Key of the first pair after 'index'.
				int indexValue = 0;
				
				// If it's 16 bits,
				if (wideValues) {
					step++;
				}
				
				byte itemCount = values[refIndex++];
				int valuesBase = refIndex;

				// Two items per pair, each 'step' bytes wide.
				int dataSteps = itemCount << 1;
				if (wideValues)
					dataSteps *= step;
				
				int endIndex = valuesBase + dataSteps;

				int searchStart = valuesBase;
				
				// Only tables with more than 15 pairs use the cached position; shorter ones always
				// scan from the start, and their cache byte is never written.
				if (itemCount > 15) {
					// Long tables resume the search at the cached position.
					int cached = values[startIndex] << 1;
					if (wideValues)
						cached *= step;
					searchStart = valuesBase + cached;
					// A 16-bit key is built from two bytes; an 8-bit key is read signed, so keys
					// above 127 compare as negative.
					int key = wideValues ? ((values[searchStart] & 0xFF) << 8) | (values[searchStart + 1] & 0xFF) : values[searchStart];
					// A cached pair past 'index' means the position went backwards, so the scan
					// restarts from the first pair.
					if (key > index) {
						searchStart = valuesBase;
					}
				}

				// index of the left and right comparison values
				int left = -1, right = -1;

				// From here 'step' is the size of a whole key/value pair.
				step = step * 2;
				
				// If it's 16 bits.
				if (wideValues) {
					// Get the values surrounding the index to interpolate for.
					for (int i = searchStart; i < endIndex; i += step) {
						// Obtengo el valor de 16 bit.
						int key = ((values[i] & 0xFF) << 8) | (values[i + 1] & 0xFF);
						if (key > index) {
							indexValue = key;
							right = i;
							break;
						}
						offsetIndex = key;
						left = i;
					}
				} else {
					for (int i = searchStart; i < endIndex; i += step) {
						if (values[i] > index) {
							indexValue = values[i];
							right = i;
							break;
						}
						left = i;
					}
				}
				
				// An empty table gives 0.
				if (left == -1 && right == -1) {
					return 0;
				}

				int result;
				// Pair whose position is cached for the next search.
				int found;

				// Take the only value found, or interpolate between the left and right values.
				if ((left != -1) && (right == -1)) {
					if (wideValues) {
						result = Painter.getShort(values, left + 2);
					} else {
						result = values[left + 1];
					}
					found = left;
				} else if ((left == -1) && (right != -1)) {
					if (wideValues) {
						result = Painter.getShort(values, right + 2);	
					} else {
						result = values[right + 1];
					}
					found = right;
				} else {
					
					short y2;
					short y1;
					
					if (wideValues) {
						// Left value.
						y1 = Painter.getShort(values, left + 2);
						// Right value.
						y2 = Painter.getShort(values, right + 2);
					} else {
						// The 8-bit loop does not record the left key, so it is read here; the
						// 16-bit loop already set it.
						offsetIndex = values[left];
						y1 = values[left + 1];
						// Right value.
						y2 = values[right + 1];
					}
					
					int x1 = offsetIndex * 50;
					int x2 = indexValue * 50;
					
					int transX = index * 50;
					transX += remainder;

					// Result is in thousandths before rounding. Example: keys 2 and 4 with values
					// 10 and 20, index 3, remainder 25: x1=100, x2=200, position 175, ratio 750,
					// result 10*750+10000=17500, rounded to 18000, giving 18.
					result = (1000 * (transX - x1)) / (x2 - x1);
					result = ((y2 - y1) * result) + (y1 * 1000);
				    
				    // Round to the nearest value.
				    if (result >= 0) {
				        // Rounds half away from zero, since integer division truncates toward zero
				        // for negatives too.
				        result += 500;
				    } else {
				        result -= 500;
				    }
					result = result / 1000;
					found = left;
				}
				
				if (itemCount > 15) {
					// The cache byte holds a pair number, not a byte offset; pairs are 4 bytes
					// wide or 2 bytes narrow, so the value fits in a byte only for tables up to
					// 127 pairs.
					values[startIndex] = (byte) ((found - valuesBase) / (wideValues ? 4 : 2));
				}

				return result;
			}

	/**
	 * Retrieve a particular layer from a specific layer set.
	 *
	 * @param layerSetName
	 *            the name of the layer set to load from
	 * @param name
	 *            the name of the layer to load
	 * @return the loaded layer, or null if the layer set isn't loaded
	 */
	public static final TileLayer getLayer(String layerSetName, String name) {
		TileLayer layer = null;

		Hashtable layers = (Hashtable) layersByName.get(layerSetName);

		if (layers != null)
			layer = (TileLayer) layers.get(name);

		return layer;
	}

	/** Devuelve la distancia vertical entre los locators "s0" y "s1". */
	public static int getSpanY(TileLayer layer) {
		return getDistanceY(layer, "s0", "s1");
	}

	public static int getDistanceY(TileLayer layer, String locator1, String locator2) {
		return Math.abs(getPosition(layer, false, 0, locator1, true) - getPosition(layer, false, 0, locator2, true));
	}

	/** Devuelve la distancia horizontal entre los locators "s0" y "s1". */
	public static int getSpanX(TileLayer layer) {
		return getDistanceX(layer, "s0", "s1");
	}

	public static int getDistanceX(TileLayer layer, String locator1, String locator2) {
		return Math.abs(getPosition(layer, true, 0, locator1, true)	- getPosition(layer, true, 0, locator2, true));
	}

	/**
	 * Paint a layer found by its name and the name of its group.
	 *
	 * @param name
	 *            the name of the layer to paint
	 * @param layerGroupInstance
	 *            the name of the layer group
	 * @param mirror
	 *            if true, mirror the layer around its anchor
	 * @param xPivot
	 *            x coordinate in the pivot point
	 * @param yPivot
	 *            y coordinate in the pivot point
	 * @param position
	 *            current paint position
	 * @param start
	 *            start position; if negative, the layer's own origin is used
	 * @param hLoop
	 *            not used
	 * @param hAutoUpdate
	 *            not used
	 * @return true, if the position passed the layer's end, otherwise false
	 */
	static final boolean paintByName(Graphics g, String name, String layerGroupInstance, boolean mirror, int xPivot, int yPivot, long position, long start, boolean hLoop, boolean hAutoUpdate) {
		boolean outOfBounds = false;
		// The group must be loaded; an unknown group name throws a NullPointerException here.
		Hashtable layersTable = (Hashtable) layersByName.get(layerGroupInstance);
	
		// Nested layers always loop and are never interpolated.
		outOfBounds = paintLayer(g, (TileLayer) layersTable.get(name), mirror, xPivot, yPivot, position, start, true, false, 0 ,0, Gameplay.MainCanvas.screenWidth, Gameplay.MainCanvas.screenHeight);
		
		return outOfBounds;
	}
	
	/** Load tile map module. */
	public static final void load(String name) {
		int count = getRefCount(name);

		// If it wasn't loaded before.
		if (count++ == 0) {
			DataInputStream inputStream = Painter.openResource(name);
			try {
				// Get the format version used to compile the resource.
				int version = Painter.readInt(inputStream);

				// If the version is newer than the supported one, throw an exception, indicating the need to update the 
				// tools. 
				if (version > 42) {
					System.out.println("Unsupported version: " + version + ". Update your tools.");

					throw new IllegalArgumentException();
				}

				readLayers(inputStream, name, version);

				// Starts every layer of the group unpositioned, so its first paint sets the
				// origin.
				setOriginByName(name, (-1));

			} catch (Exception e) {
				// The group is not counted as loaded, so a later load tries again.
				count = 0;
				} finally {
					if (inputStream != null) {
						try {
							inputStream.close();
						} catch (IOException e) {}
					}
				}
		}

		// The count is stored as a byte and read back unsigned, so it wraps after 255 loads.
		refCounts.put(name, new Byte((byte) count));
	}	

	/**
	Read a layer group.
	param version the format version used to compile the resource.
	*/
	private static final void readLayers(DataInputStream dataIn, String name, int version) throws IOException {
		Hashtable layers;
		
		// Layers of a group reloaded while still in the table are added to its existing name
		// table.
		if ((layers = (Hashtable) layersByName.get(name)) == null) {
			// There is no table yet; needs to be created.
			layers = new Hashtable(30);
		}
		
		String pngName = Painter.readString(dataIn);
		
		String hsetName = Painter.readString(dataIn);
		
		Atlas frameSet = new Atlas(null, new FrameInfo[0], pngName, hsetName);
		
		// With no image or frame set name, the group keeps an empty frameset and does not retain
		// one.
		if (pngName.length() != 0 && hsetName.length() != 0) {
			// Loads the layer's frameset.
			frameSet = Painter.findAtlas(pngName, hsetName);
			
			if (frameSet == null) {
				Painter.loadAtlas(pngName);
				
				frameSet = Painter.findAtlas(pngName, hsetName);
			}
			
			// Increases the reference counts.
			Painter.retainAtlas(pngName, hsetName);
		}
	 	int layerCount = dataIn.readByte();

		// The layer count is an unsigned byte, 0 to 255.
		if (layerCount < 0) {
			layerCount += 256;
		}
		
		TileLayer[] tiles = new TileLayer[layerCount];

		// For each layer in the group.
		for (int i = 0; i < layerCount; i++) {
			
			TileLayer tileLayer = tiles[i] = new TileLayer();
			// The layer's siblings.
			tileLayer.siblings = tiles;
			// The layer's instance frameset.
			tileLayer.source = frameSet;
			// Read the layer's name.
			layers.put(Painter.readString(dataIn), tileLayer);
			// The number of columns in the layer.
			tileLayer.columns = Painter.readShort(dataIn);
			// Index of the layer's anchor entry.
			tileLayer.anchorIndex = (short) dataIn.readByte();
			// Flag that indicates if there are 16 bit data entries
			tileLayer.wideValues = dataIn.readByte() != 0;
			// Custom data for consecutive data entries.
			tileLayer.data = new byte[Painter.readInt(dataIn)];
			Painter.readBytes(tileLayer.data, dataIn);
			// Number of entries.
			int n = Painter.readInt(dataIn);
			// Start of each entry in the data.
			tileLayer.entryOffsets = new short[n];
			for (int j = 0; j < n; j++) {
				tileLayer.entryOffsets[j] = Painter.readShort(dataIn);
			}
			// Bitmap of the entries' state.
			tileLayer.bitmap = new byte[Painter.readInt(dataIn)];
			Painter.readBytes(tileLayer.bitmap, dataIn);
			// References to the interpolation tables.
			n = Painter.readInt(dataIn);
			tileLayer.entryRefs = new short[n];
			for (int j = 0; j < n; j++) {
				tileLayer.entryRefs[j] = Painter.readShort(dataIn);
			}
			// Bitmap de mirroring por entrada (desde la version 42).
			if (version > 41) {
				tileLayer.mirrorMask = new byte[Painter.readInt(dataIn)];
				Painter.readBytes(tileLayer.mirrorMask, dataIn);
			}
		}

		framesByName.put(name, tiles);
		layersByName.put(name, layers);
	}

	/** Unload tile map module. */
	public static final void unload(String name) {
		int count = getRefCount(name);

		// If it'sS loaded,
		if (count > 0) {
			// If there are no more references to the instance,
			if (--count == 0) {
				int n = ((TileLayer []) framesByName.get(name)).length;
				
				// Release the frameset shared by the group's layers.
				if (n != 0) {
					TileLayer tile = ((TileLayer []) framesByName.get(name))[0];
					// The frame set name is passed before the image name, the reverse of the
					// retain call.
					Painter.releaseAtlas (tile.source.name, tile.source.path);
				}

				// Remove the layer instance table.
				layersByName.remove(name);
				framesByName.remove(name);
			}
		}

		refCounts.put(name, new Byte((byte) count));
	}
	
	/** Obtain the current loading count for the layer. */
	private static final int getRefCount(String name) {
		int result = 0;
		Byte count = (Byte) refCounts.get (name);
		
		if (count != null)
			result = Painter.toUnsigned(count.byteValue());
		
		return result;
	}

	public final int getWidth() {
		// Width in position units, 50 per column.
		return columns * 50;
	}
}
