/*
 * Holds the game's shared static state and drawing helpers: image slots, text buffers, key tables,
 * boards and tuning numbers, all filled once by the static initializer. Images come either
 * straight from a PNG or through the single shared PngTileLoader, which loadImage feeds three
 * sections and then converts. Text is kept as byte arrays of glyph codes; textWidth, drawText,
 * joinText and setNumberText all work on textData, and drawText and drawNumber cut glyphs out of
 * the sheets in fontImages 10 to 12. Everything is static, so every caller shares the same
 * arrays.
 */
package dalbelio.SilentStorm;

import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Resources
{
	public static int			sceneIndex =0;
	public static int			levelIndex =0;
	public static int			frameCounter	= 0;
	/**
	 * Starts with no rows, so textData must be replaced by a large enough array before any text
	 * method indexes it.
	 */
	public static byte[][]		textData		= new byte[0][];
	/**
	 * images, fontImages and imagePaths use the same 190 slot numbers; drawText and drawNumber
	 * read fontImages only at 10, 11 and 12, chosen by their font argument.
	 */
	public static Image[]		images			= new Image[190];
	public static Image[]		fontImages		= new Image[190];
	public static String[]		imagePaths		= new String[190];
	/**
	 * keyMap, keyAllowed and keyMoves are 128-entry tables filled in the static initializer;
	 * entries it does not set stay 0, false or four zero bytes.
	 */
	public static int[]			keyMap;
	public static boolean[]		keyAllowed;
	public static byte[][]		keyMoves;
	public static byte[][]		pathData;
	public static int lives, score;
	public static short[][]		tileMap;
	public static short[][][]	stageMaps;
	public static short[][]		rowData; 
	public static byte[][]		boardA;
	public static byte[][]		boardB;
	/**
	 * Four rows of values taken two at a time; row 0's pairs are the eight (x, y) offsets around a
	 * centre cell, and each later row lists a wider ring.
	 */
	public static byte[][]		neighbourOffsets;
	public static int cellSize, maxPieces, gridWidth, gridHeight, startY, fontHeight, highScoreColor, tileGap, padding, speed, cursorMax;
	public static int[][] spriteFrames;
	/**
	 * Ten rows of differing lengths, every entry true at start.
	 */
	public static boolean[][]	stageLoaded	= 
	{
		{
			true, true, true, true, true, true
		}
		, 
		{
			true, true, true, true
		}
		, 
		{
			true, true, true
		}
		, 
		{
			true, true, true, true, true, true
		}
		, 
		{
			true, true, true, true
		}
		, 
		{
			true, true, true, true, true, true, true, true, true, true
		}
		, 
		{
			true, true
		}
		, 
		{
			true, true, true, true
		}
		, 
		{
			true, true, true, true
		}
		, 
		{
			true, true, true, true
		}
	};

	public static int[] sequenceA, counterA, counterB;
	public static int phase, stepCount, hitCount, fieldValue, timeLimit;

	public static int				screenWidth		= 154;
	static int						depth			= 8;
	
	
	/**
	 * Calls closeStream on the shared loader for each index from 0 to 11.
	 */
	public static final void closeStreams() 
	{
		for (int i = 0; i < 12; i++)
			loader.closeStream(i);
	}
	
	//возвращает изображение
	public static final Image loadImage(int start, int end, String srcName, int operation)
	{
		Image image = null;

		try
		{
			// A name containing ".png" skips the loader entirely and ignores start, end and
			// operation.
			if (srcName.indexOf(".png") != -1)
				return Image.createImage(srcName);
				
			// When start equals end no sections are loaded, and only the operation and toImage
			// calls run on the shared loader.
			if (start != end)
			{
				loader.loadSection(srcName + ".jbg", start, (byte) 0);
				loader.loadSection(srcName + ".pal", start, (byte) 1);
				loader.loadSection(srcName + ".tsp", start, (byte) 2);
				
			}
			// Operation 1 calls flipRows(true), 2 calls rotate(false); any other value leaves the
			// loaded data as it is.
			switch(operation)
			{
				case 1: // '\001'
					loader.flipRows(true);
					break;

				case 2: // '\002'
					loader.rotate(false);
					break;
			}
			image = loader.toImage();
		}
		catch(Exception exception)
		{
			// Any failure is only logged and the method returns null, so callers must handle a
			// missing image.
			System.out.println("Can't load "+srcName+" id:"+start);
			exception.printStackTrace();
		}
		return image;
	}
	
	/**
	 * width and height are the clip's; the image is shifted left and up by srcX and srcY so that
	 * point lands at (x, y), anchor 20 being TOP|LEFT. The clip stays set after
	 * return.
	 */
	public static final void drawImageClipped(Graphics graphics, Image image, int x, int y, int srcX, int srcY, int width, int height)
	{
		graphics.setClip(x, y, width, height);
		graphics.drawImage(image, x - srcX, y - srcY, 20);
	}
	
	public static final int nextRandom(int i)
	{
		// The generator is created on first use and then reused.
		if (random == null)
		{
			random = new Random();
		}
		// Masking the sign bit keeps the value non-negative, so for positive i the result lies in
		// 0 to i-1; i of 0 throws ArithmeticException.
		return (random.nextInt() & 0x7fffffff) % i;
	}
	
	// Pixel width of a text from start up to end (-1 for the terminating zero)
	public static final int textWidth(int textIndex, int start, int end, int charSpacing)
	{
		int width = 0;
		int ch;
		// Stops at a 0 byte even before end. Code 1 adds charSpacing + 2; any other code c adds
		// charWidths[c - 2] + charSpacing, so codes 2 and 3 add 7 and 6; code 144 reads
		// charWidths[142], which is 0, so it adds only charSpacing.
		for (int pos = start; (end == -1 || pos != end) && (ch = 0xff & textData[textIndex][pos]) != 0; pos++)
		{
			if (ch == 1)
			{
				width += charSpacing + 2;
			}
			else
			{
				ch -= 2;
				width += charWidths[ch] + charSpacing;
			}
		}
		return width;
	}
	
	private static PngTileLoader	loader			= new PngTileLoader();
	private static Random			random			= null;

	/**
	 * Indexed by glyph code minus 2 in both textWidth and drawText, so changing a width here moves
	 * both measuring and drawing.
	 */
	public static int[] charWidths =
	{
		7, 6, 6, 6, 7, 6, 9, 
		5, 7, 7, 7, 7, 9, 7, 
		6, 7, 6, 5, 7, 5, 7, 
		9, 7, 7, 9, 9, 7, 9, 
		6, 6, 9, 6, 5, 4, 5, 
		5, 5, 5, 5, 5, 5, 5, 
		5, 5, 6, 5, 6, 5, 
		7, 4, 6, 6, 5, 6, 7, 
		6, 4, 6, 5, 4, 5, 4, 
		7, 5, 6, 6, 7, 7, 6, 
		8, 5, 4, 7, 5, 4, 3, 
		4, 1, 1, 4, 8, 5, 6, 
		8, 7, 6, 5, 6, 6, 6, 
		6, 7, 3, 6, 7, 6, 9, 
		7, 6, 6, 7, 6, 5, 7, 
		7, 7, 9, 9, 7, 7, 5, 
		5, 4, 5, 5, 5, 5, 6, 
		2, 4, 5, 2, 9, 6, 4, 
		5, 5, 5, 5, 5, 6, 7, 
		9, 5, 4, 5, 5, 1, 3, 
		9, 2, 2, 0
	};


	/**
	 * Draws the low digits of value, as many as digits says, right to left in 7-pixel steps, each
	 * clipped to 5 by 7; padZeros true keeps drawing leading zeros up to that many, false stops
	 * after the highest non-zero digit. The caller's clip is restored at the end.
	 */
	public static final void drawNumber(Graphics graphics, int x, int y, int value, int digits, int font, boolean padZeros)
	{
		int clipX = graphics.getClipX();
		int clipY = graphics.getClipY();
		int clipWidth = graphics.getClipWidth();
		int clipHeight = graphics.getClipHeight();
		
		// The rightmost digit sits at x + (digits - 1) * 7: with x 10, digits 3, value 45 and padZeros
		// false, 5 is drawn at 24, 4 at 17, and the loop ends before reaching 10.
		int xPos = x + (digits - 1) * 7;
		for (int j = 0; j < digits; j++)
		{
			graphics.setClip(xPos, y, 5, 7);
			int digit = value % 10;
			int fontImage = 0;
			// Font 0, 1 and 2 pick sheets 10, 11 and 12; any other value falls back to
			// fontImages[0].
			switch (font)
			{
				case 0: // '\0'
					fontImage = 10;
					break;
					
				case 1: // '\001'
					fontImage = 11;
					break;
					
				case 2: // '\002'
					fontImage = 12;
					break;
			}
			// The sheet is shifted so digit d's glyph, 9 pixels per digit starting 36 pixels in
			// and 19 down, falls inside the clip: digit 5 places the sheet at xPos - 81.
			graphics.drawImage(fontImages[fontImage], (xPos - 36) - 9*digit, y-19, 0);
			xPos -= 7;
			value /= 10;
			if (!padZeros && value == 0)
			{
				break;
			}
		}

		graphics.setClip(clipX, clipY, clipWidth, clipHeight);
	}



	
	/**
	 * Draws glyph codes from textData[textIndex], from start until end or a 0 byte, whichever
	 * comes first; end -1 means only the 0 byte stops it.
	 */
	public static final void drawText(Graphics graphics, int x0, int y, int textIndex, int start, int end, int textFormat, int charSpacing)
	{
		int clipX = graphics.getClipX();
		int clipY = graphics.getClipY();
		int clipWidth = graphics.getClipWidth();
		int clipHeight = graphics.getClipHeight();
		
		int x = x0;
		short ch = 0;
		int pos;
		for (pos = start; end == -1 || pos != end; pos++)
		{
			if ((ch = (short) (0xff & textData[textIndex][pos])) == 0)
				break;
				
			// Code 144 returns to x0 and moves 11 pixels down; code 1 only advances by charSpacing
			// + 2 without drawing.
			if (ch == 144)
			{
				x = x0;
				y += 11;
			} 
			else if (ch == 1)
			{
				x += charSpacing + 2;
			} 
			else
			{
				ch = (short) (ch - 2);
				graphics.setClip(x, y, 9, 9);
				int fontImage = 0;
				// textFormat picks sheet 10, 11 or 12 the same way as drawNumber's font; other
				// values use fontImages[0].
				switch (textFormat)
				{
					case 0: // '\0'
						fontImage = 10;
						break;
	
					case 1: // '\001'
						fontImage = 11;
						break;
	
					case 2: // '\002'
						fontImage = 12;
						break;
				}
				// The sheet holds 14 glyphs per row in 9-pixel cells: code 20 becomes glyph 18,
				// column 4, row 1, so the sheet is drawn at (x - 36, y - 9) to put that cell
				// inside the 9 by 9 clip.
				graphics.drawImage(fontImages[fontImage], x - (ch % 14) * 9, y - (ch / 14) * 9, 20);
						
				x += charWidths[ch] + charSpacing;
			}
		}

		// Restores the caller's clip, which every drawn glyph replaced.
		graphics.setClip(clipX, clipY, clipWidth, clipHeight);
	}
	
	static int[]	paletteA	= new int[]
	{
		50, 54, 52, 55
	};
	static int[]	paletteB	= new int[]
	{
		56, 53, 50, 53
	};

	/**
	 * Builds textData[dest] from the listed texts in order; its length is the sum of their
	 * lengths, so separators take no extra bytes.
	 */
	public static final void joinText(int dest, int[] indices, int separator)
	{
		int length = 0;

		textData[dest] = null;
		for (int k = 0; k < indices.length; k++)
		{
			length += textData[indices[k]].length;
		}

		textData[dest] = new byte[length];

		int pos = 0;

		for (int k = 0; k < indices.length; k++)
		{
			System.arraycopy(textData[indices[k]], 0, textData[dest], pos, textData[indices[k]].length);
			pos += textData[indices[k]].length;

			if (k < indices.length - 1)
			{
				// Each separator overwrites the last byte of the piece before it: pieces of 4 and
				// 3 bytes give 7 bytes with the separator at index 3, while the final piece keeps
				// its own last byte.
				textData[dest][pos - 1] = (byte) separator;
			}
		}
	}

	/**
	 * Writes the last length decimal digits of n into a fresh textData[destIdx] of length + 1
	 * bytes ending in 0; higher digits are dropped.
	 */
	public static final void setNumberText(int n, int destIdx, int length, boolean padZeros)
	{
		textData[destIdx] = new byte[length + 1];

		textData[destIdx][textData[destIdx].length - 1] = 0;

		for (int r = length - 1; r >= 0; r--)
		{
			int d;

			// Digits are filled from the right as 34 + d: n 507 with length 4 gives bytes 34, 39,
			// 34, 41, 0.
			if ((d = n % 10) == 0 && padZeros || d != 0)
			{
				textData[destIdx][r] = (byte) (34 + d);
			} 
			else
			{
				textData[destIdx][r] = (byte) (34 + d);
			}

			n /= 10;
		}
	}	

	/**
	 * Runs once when the class is first used and fills every table and tuning value, so no
	 * separate setup call is needed.
	 */
	static
	{
		// Paths ending in ".png" suit loadImage's direct branch; the rest are base names of the
		// kind it extends with .jbg, .pal and .tsp.
		imagePaths[6] = "/plane.png";
		imagePaths[9] = "/loading.png";
		imagePaths[7] = "/ts2";
		imagePaths[20] = "/ts2";
		imagePaths[8] = "/ts2";
		imagePaths[1] = "/ts2";
		imagePaths[2] = "/ts2";
		imagePaths[3] = "/ts2";
		imagePaths[0] = "/ts2";
		imagePaths[13] = "/ts2";
		imagePaths[33] = "/ts2";
		imagePaths[14] = "/ts2";
		imagePaths[23] = "/ts2";
		imagePaths[24] = "/ts2";
		imagePaths[29] = "/ts2";
		imagePaths[30] = "/ts2";
		imagePaths[31] = "/ts2";
		imagePaths[67] = "/ts2";
		imagePaths[66] = "/ts4";
		imagePaths[16] = "/ts2";
		imagePaths[15] = "/ts2";
		imagePaths[17] = "/ts2";
		imagePaths[18] = "/ts2";
		imagePaths[19] = "/ts2";
		imagePaths[32] = "/ts2";
		imagePaths[21] = "/ts2";
		imagePaths[34] = "/ts3";
		imagePaths[117] = "/ts1";
		imagePaths[118] = "/ts1";
		imagePaths[119] = "/ts1";
		imagePaths[120] = "/ts1";
		imagePaths[121] = "/ts1";
		imagePaths[122] = "/ts1";
		imagePaths[123] = "/ts1";
		imagePaths[129] = "/ts1";
		imagePaths[130] = "/ts1";
		imagePaths[126] = "/ts1";
		imagePaths[127] = "/ts1";
		imagePaths[128] = "/ts1";
		imagePaths[124] = "/ts1";
		imagePaths[125] = "/ts1";
		imagePaths[135] = "/ts1";
		imagePaths[136] = "/ts1";
		imagePaths[137] = "/ts1";
		imagePaths[138] = "/ts1";
		imagePaths[139] = "/ts1";
		imagePaths[140] = "/ts1";
		imagePaths[141] = "/ts1";
		imagePaths[142] = "/ts1";
		imagePaths[144] = "/ts1";
		imagePaths[143] = "/ts1";
		imagePaths[145] = "/ts1";
		imagePaths[146] = "/ts1";
		imagePaths[147] = "/ts1";
		imagePaths[148] = "/ts1";
		imagePaths[149] = "/ts1";
		imagePaths[150] = "/ts1";
		imagePaths[151] = "/ts1";
		imagePaths[131] = "/ts1";
		imagePaths[132] = "/ts1";
		imagePaths[133] = "/ts1";
		imagePaths[134] = "/ts1";
		imagePaths[152] = "/ts1";
		imagePaths[153] = "/ts1";
		imagePaths[154] = "/ts1";
		imagePaths[63] = "/ts1";
		imagePaths[68] = "/ts1";
		imagePaths[69] = "/ts1";
		imagePaths[70] = "/ts1";
		imagePaths[71] = "/ts1";
		imagePaths[72] = "/ts1";
		imagePaths[73] = "/ts1";
		imagePaths[74] = "/ts1";
		imagePaths[75] = "/ts1";
		imagePaths[76] = "/ts1";
		imagePaths[77] = "/ts1";
		imagePaths[78] = "/ts1";
		imagePaths[79] = "/ts1";
		imagePaths[80] = "/ts1";
		imagePaths[84] = "/ts1";
		imagePaths[85] = "/ts1";
		imagePaths[86] = "/ts1";
		imagePaths[87] = "/ts1";
		imagePaths[88] = "/ts1";
		imagePaths[89] = "/ts1";
		imagePaths[90] = "/ts1";
		imagePaths[91] = "/ts1";
		imagePaths[92] = "/ts1";
		imagePaths[93] = "/ts1";
		imagePaths[94] = "/ts1";
		imagePaths[95] = "/ts1";
		imagePaths[105] = "/ts1";
		imagePaths[106] = "/ts1";
		imagePaths[107] = "/ts1";
		imagePaths[108] = "/ts1";
		imagePaths[109] = "/ts1";
		imagePaths[110] = "/ts1";
		imagePaths[111] = "/ts1";
		imagePaths[112] = "/ts1";
		imagePaths[113] = "/ts1";
		imagePaths[114] = "/ts1";
		imagePaths[115] = "/ts1";
		imagePaths[116] = "/ts1";
		imagePaths[64] = "/ts1";
		imagePaths[65] = "/ts1";
		imagePaths[58] = "/ts1";
		imagePaths[59] = "/ts1";
		imagePaths[37] = "/ts1";
		imagePaths[38] = "/ts1";
		imagePaths[39] = "/ts1";
		imagePaths[46] = "/ts1";
		imagePaths[47] = "/ts1";
		imagePaths[48] = "/ts1";
		imagePaths[55] = "/ts1";
		imagePaths[56] = "/ts1";
		imagePaths[57] = "/ts1";
		imagePaths[52] = "/ts1";
		imagePaths[53] = "/ts1";
		imagePaths[54] = "/ts1";
		imagePaths[14] = "/ts2";
		imagePaths[23] = "/ts2";
		imagePaths[27] = "/ts2";
		imagePaths[28] = "/ts2";
		imagePaths[24] = "/ts2";
		imagePaths[155] = "/ts1";
		imagePaths[156] = "/ts1";
		imagePaths[157] = "/ts1";
		imagePaths[158] = "/ts1";
		imagePaths[162] = "/ts1";
		imagePaths[163] = "/ts1";
		imagePaths[81] = "/ts1";
		imagePaths[82] = "/ts1";
		imagePaths[83] = "/ts1";
		imagePaths[159] = "/ts3";
		imagePaths[160] = "/ts3";
		imagePaths[161] = "/ts3";
		imagePaths[103] = "/ts1";
		imagePaths[96] = "/ts1";
		imagePaths[97] = "/ts1";
		imagePaths[98] = "/ts1";
		imagePaths[99] = "/ts1";
		imagePaths[100] = "/ts1";
		imagePaths[101] = "/ts1";
		imagePaths[102] = "/ts1";
		imagePaths[104] = "/ts1";
		imagePaths[165] = "/ts1";
		imagePaths[164] = "/ts2";
	
		// keyMap maps a key index to another number and keyAllowed marks 18 indices as true; all
		// other entries stay 0 or false.
		keyMap									= new int[128];
		keyAllowed	= new boolean[128];
		keyAllowed[40]	= true;
		keyAllowed[41]	= true;
		keyAllowed[42]	= true;
		keyAllowed[84]	= true;
		keyAllowed[86]	= true;
		keyAllowed[88]	= true;
		keyAllowed[92]	= true;
		keyAllowed[94]	= true;
		keyAllowed[96]	= true;
		keyAllowed[93]	= true;
		keyAllowed[95]	= true;
		keyAllowed[97]	= true;
		keyAllowed[45]	= true;
		keyAllowed[46]	= true;
		keyAllowed[47]	= true;
		keyAllowed[48]	= true;
		keyAllowed[49]	= true;
		keyAllowed[50]	= true;
		// Each of the 128 rows starts as four zero bytes and the rows listed next are replaced by
		// their own four-byte arrays, so every row can be read at indices 0 to 3.
		keyMoves										= new byte[128][4];
		keyMoves[40]	= new byte[]
		{
			40, 0, 0, 0
		};
		
		keyMoves[41]	= new byte[]
		{
			41, 0, 0, 0
		};
		keyMoves[42]	= new byte[]
		{
			42, 0, 0, 0
		};
		keyMoves[43]	= new byte[]
		{
			43, 0, 0, 0
		};
		keyMoves[44]	= new byte[]
		{
			44, 0, 0, 0
		};
		keyMoves[45]	= new byte[]
		{
			40, 35, 9, -50
		};
		keyMoves[46]	= new byte[]
		{
			40, 36, 4, -50
		};
		keyMoves[47]	= new byte[]
		{
			41, 35, 9, -50
		};
		keyMoves[48]	= new byte[]
		{
			41, 36, 4, -50
		};
		keyMoves[49]	= new byte[]
		{
			42, 35, 9, -50
		};
		keyMoves[50]	= new byte[]
		{
			42, 36, 4, -50
		};
		keyMoves[53]	= new byte[]
		{
			51, 120, 0, -50
		};
		keyMoves[54]	= new byte[]
		{
			52, 120, 0, -50
		};
		keyMoves[55]	= new byte[]
		{
			51, 121, 0, -50
		};
		keyMoves[56]	= new byte[]
		{
			52, 121, 0, -50
		};
		keyMoves[57]	= new byte[]
		{
			51, 122, 9, -50
		};
		keyMoves[58]	= new byte[]
		{
			52, 122, 9, -50
		};
		keyMoves[59]	= new byte[]
		{
			51, 127, 9, -50
		};
		keyMoves[60]	= new byte[]
		{
			52, 127, 9, -50
		};
		keyMoves[61]	= new byte[]
		{
			51, 31, 0, -15
		};
		keyMoves[62]	= new byte[]
		{
			52, 31, 0, -15
		};
		keyMoves[63]	= new byte[]
		{
			51, 32, 0, -15
		};
		keyMoves[64]	= new byte[]
		{
			52, 32, 0, -15
		};
		keyMoves[70]	= new byte[]
		{
			40, 0, 0, 0
		};
		keyMoves[71]	= new byte[]
		{
			40, 0, 0, 0
		};
		keyMoves[72]	= new byte[]
		{
			41, 0, 0, 0
		};
		keyMoves[73]	= new byte[]
		{
			41, 0, 0, 0
		};
		keyMoves[74]	= new byte[]
		{
			42, 0, 0, 0
		};
		keyMoves[75]	= new byte[]
		{
			42, 0, 0, 0
		};
		keyMoves[76]	= new byte[]
		{
			43, 0, 0, 0
		};
		keyMoves[77]	= new byte[]
		{
			43, 0, 0, 0
		};
		keyMoves[78]	= new byte[]
		{
			44, 0, 0, 0
		};
		keyMoves[79]	= new byte[]
		{
			44, 0, 0, 0
		};
		keyMoves[90]	= new byte[]
		{
			43, 34, 4, -52
		};
		keyMoves[98]	= new byte[]
		{
			44, 34, 4, -52
		};
		keyMoves[92]	= new byte[]
		{
			40, 34, 4, -52
		};
		keyMoves[94]	= new byte[]
		{
			41, 34, 4, -52
		};
		keyMoves[96]	= new byte[]
		{
			42, 34, 4, -52
		};
		keyMoves[100]	= new byte[]
		{
			51, 124, 4, -53
		};
		keyMoves[102]	= new byte[]
		{
			52, 124, 4, -53
		};
		keyMap[0]										= 68;
		keyMap[1]										= 69;
		keyMap[2]										= 70;
		keyMap[6]										= 71;
		keyMap[5]										= 72;
		keyMap[13]										= 73;
		keyMap[8]										= 74;
		keyMap[4]										= 75;
		keyMap[7]										= 76;
		keyMap[14]										= 81;
		keyMap[15]										= 82;
		keyMap[12]										= 83;
		keyMap[9]										= 77;
		keyMap[10]										= 78;
		keyMap[11]										= 79;
		keyMap[18]										= 84;
		keyMap[19]										= 85;
		keyMap[27]										= 86;
		keyMap[35]										= 87;
		keyMap[36]										= 88;
		keyMap[25]										= 89;
		keyMap[22]										= 90;
		keyMap[20]										= 91;
		keyMap[21]										= 92;
		keyMap[23]										= 93;
		keyMap[24]										= 94;
		keyMap[26]										= 95;
		keyMap[104]										= 96;
		keyMap[105]										= 97;
		keyMap[106]										= 98;
		keyMap[114]										= 99;
		keyMap[115]										= 100;
		keyMap[116]										= 101;
		keyMap[117]										= 102;
		keyMap[108]										= 104;
		keyMap[107]										= 103;
		keyMap[28]										= 109;
		keyMap[29]										= 110;
		keyMap[30]										= 110;
		keyMap[31]										= 111;
		keyMap[32]										= 112;
		keyMap[33]										= 113;
		keyMap[120]										= 105;
		keyMap[121]										= 106;
		keyMap[122]										= 107;
		keyMap[127]										= 108;
		keyMap[125]										= 114;
		keyMap[126]										= 115;
		keyMap[123]										= 116;
		keyMap[40]										= 117;
		keyMap[41]										= 118;
		keyMap[42]										= 119;
		keyMap[43]										= 120;
		keyMap[44]										= 121;
		keyMap[51]										= 122;
		keyMap[52]										= 123;
		keyMap[84]										= 126;
		keyMap[86]										= 127;
		keyMap[88]										= 128;
		keyMap[80]										= 124;
		keyMap[82]										= 125;
		keyMap[90]										= 120;
		keyMap[92]										= 117;
		keyMap[94]										= 118;
		keyMap[96]										= 119;
		keyMap[98]										= 121;
		keyMap[100]										= 122;
		keyMap[102]										= 123;
		keyMap[91]										= 120;
		keyMap[93]										= 117;
		keyMap[95]										= 118;
		keyMap[97]										= 119;
		keyMap[99]										= 121;
		keyMap[101]										= 122;
		keyMap[103]										= 122;
		keyMap[37]										= 132;
		keyMap[38]										= 134;
		keyMap[34]										= 131;
		keyMap[124]										= 133;
		// Two 26 by 26 byte grids, zero-filled.
		boardA							= new byte[26][26];
		boardB							= new byte[26][26];
		neighbourOffsets	= new byte[][]
		{
			{
				0, -1, 1, -1, 1, 0, 1, 1, 0, 1, -1, 1, -1, 0, -1, -1
			},

			{
				0, -2, 1, -2, 2, -1, 2, 0, 2, 1, 1, 2, 0, 2, -1, 2, -2, 1, -2, 0, -2, -1, -1, -2
			},

			{
				-1, -3, 0, -3, 1, -3, -2, -2, 2, -2, -3, -1, 3, -1, -3, 0, 3, 0, -3, 1, 3, 1, -2, 2, 2, 2, -1, 3, 0, 3, 
				1, 3
			},

			{
				-2, -4, -1, -4, 0, -4, 1, -4, 2, -4, -3, -3, -2, -3, 2, -3, 3, -3, -4, -2, -3, -2, 3, -2, 4, -2, -4, -1, 
				4, -1, -4, 0, 4, 0, -4, 1, 4, 1, -4, 2, -3, 2, 3, 2, 4, 2, -3, 3, -2, 3, 2, 3, 3, 3, -2, 4, -1, 4, 0, 
				4, 1, 4, 2, 4
			}
		};
		cellSize					= 16;
		maxPieces					= 8;
		gridWidth					= 16;
		gridHeight					= 16;
		startY						= 69;
		fontHeight					= 32;
		highScoreColor				= 16752500;
		tileGap						= 64;
		cursorMax						= 11;
		padding		= 16;
		speed							= 4;
		spriteFrames	=
		new int[][]
		{
			{
				32, 51, 33, 34, 35, 36
			}

			, 
			{
				181, 182, 184
			}

			, 
			{
				45, 46, 47
			}

			, 
			{
				48, 32, 49, 52, 50, 47
			}

			, 
			{
				53, 55, 58, 47
			}

			, 
			{
				169, 170, 179, 175, 171, 172, 173, 178, 320, 177
			}

			, 
			{
				185, 186
			}

			, 
			{
				187, 188, 189, 190
			}

			, 
			{
				297, 298, 299, 47
			}

			, 
			{
				75, 76, 77, 47
			}

		};
		// sequenceA, counterA and counterB each hold ten entries, the same count as stageLoaded
		// has rows; counterA starts at 0 everywhere and counterB at -1.
		sequenceA = new int[]
		{
			37, -1, 38, 39, 42, -1, -1, -1, 41, 40
		};
		counterA		= (new
		int[]
		{
			0, 0, 0, 0, 0, 0, 0, 0, 0, 0
		});
		counterB		= (new
		int[]
		{
			-1, -1, -1, -1, -1, -1, -1, -1, -1, -1
		});
		stepCount  = 4;
		hitCount	  = 3;
		fieldValue  = 16;
		timeLimit 	 = 60;
		
		final String[]	keyLetters	=
		{
			"0", " 1", "abc2", "def3", "ghi4", "jkl5", "mno6", "pqrs7", "tuv8", "wxyz9"
		};
	}
}
