/*
 * Reads tile bitmaps, palettes and transparency tables from sectioned resource files and rebuilds
 * them into an in-memory PNG that the lcdui Image class can decode. Each resource starts with a
 * table of section offsets. openResource keeps one forward-only stream per slot, with a byte
 * count, so loadSection can skip to a section and read it into the shared tiles, palette or
 * transparency fields. toImage then writes the signature, IHDR, PLTE, an optional tRNS, an IDAT
 * holding one stored DEFLATE block, and IEND, computing CRC-32 and Adler-32 itself. flipRows and
 * rotate change tiles in place between loading and conversion, and closeStream resets a slot.
 */
package dalbelio.SilentStorm;

import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Image;

public final class PngTileLoader {

	/**
	 * One alpha byte per palette index, 0 or 0xFF, written as the tRNS chunk; it stays set across
	 * later loads and is added to every image once it is non-null.
	 */
	private byte[]			transparency			= null;
	/**
	 * Three bytes per entry, copied in order into the PLTE chunk.
	 */
	private byte [][]		palette					= null;
	/**
	 * Pixel indices by row then column, tileHeight rows of tileWidth bytes; rotate swaps the two
	 * sizes.
	 */
	private byte [][]		tiles					= null;
	private short			tileWidth				= 0;
	private short			tileHeight				= 0;
	/**
	 * Per-slot state, indexed by the slot openResource picks: the stream, its section offsets, and
	 * the bytes consumed since the start of the file, which loadSection needs because the stream
	 * only moves forward.
	 */
	private DataInputStream	streams[]				= new DataInputStream[12];
	private InputStream		inputStreams[]			= new InputStream[12];
	private	int				offsets[][]				= new int[12][];
	private int				positions[]				= new int[12];


	// ---------------------------------------------------------------------------
	// This returns the slot used for this filename. That slot may be empty,
	// but the slot is used for the file.

	private final byte openResource( String filename ) {
		// Names map to slots in groups of three per tileset (image, palette, transparency); the
		// pers and npc palettes share slots 9 and 10 with the ts4 files.
		int index = -1;
		if ( filename.compareTo("/ts1.jbg") == 0 ) { index = 0; }
		if ( filename.compareTo("/ts1.pal") == 0 ) { index = 1; }
		if ( filename.compareTo("/ts1.tsp") == 0 ) { index = 2; }
		if ( filename.compareTo("/ts2.jbg") == 0 ) { index = 3; }
		if ( filename.compareTo("/ts2.pal") == 0 ) { index = 4; }
		if ( filename.compareTo("/ts2.tsp") == 0 ) { index = 5; }
		if ( filename.compareTo("/ts3.jbg") == 0 ) { index = 6; }
		if ( filename.compareTo("/ts3.pal") == 0 ) { index = 7; }
		if ( filename.compareTo("/ts3.tsp") == 0 ) { index = 8; }
		if ( filename.compareTo("/ts4.jbg") == 0 ) { index = 9; }
		if ( filename.compareTo("/ts4.pal") == 0 ) { index = 10; }
		if ( filename.compareTo("/ts4.tsp") == 0 ) { index = 11; }
		if ( filename.compareTo("/pers21.pal") == 0 ) { index = 9; }
		if ( filename.compareTo("/pers22.pal") == 0 ) { index = 10; }
		if ( filename.compareTo("/pers31.pal") == 0 ) { index = 9; }
		if ( filename.compareTo("/pers32.pal") == 0 ) { index = 10; }
		if ( filename.compareTo("/npc21.pal") == 0 ) { index = 9; }
		if ( filename.compareTo("/npc22.pal") == 0 ) { index = 10; }

		if ( index == -1 ) { return -1; }

		// An open slot is returned as is, whatever name opened it, so a second file on slot 9 or
		// 10 is read only after closeStream frees that slot.
		if ( streams[index] != null ) { return (byte)index; }

		inputStreams[index] = getClass().getResourceAsStream( filename );
		streams[index] = new DataInputStream( inputStreams[ index ] );
		try {
			// The header byte holds the offset count minus one: 3 gives four big-endian ints and
			// leaves positions at 1 + 16 = 17, while 255 gives a single offset.
			int count = streams[ index ].read() + 1;
			positions[index]++;
			if ( count == 256 )
				count = 1;
			offsets[ index ] = new int[ count ];
			for ( int c = 0; c < count; c++ ) {
				offsets[ index ][ c ] = streams[ index ].readInt();
				positions[ index ] += 4;
			}
		}
		catch ( Exception e ) {
			e.printStackTrace();
		}
		return (byte)index;
	}

	public final void closeStream( int id ) {
		if ( id < 0 || id >= 12 ) return;
		try {
			if ( streams[id] != null ) {
				streams[ id ].close();
				streams[ id ] = null;
			}
			// Zeroing the position and offsets lets the next openResource on this slot reread the
			// header from byte 0.
			positions[id] = 0;
			if ( offsets[id] != null ) {
				for ( int o = 0; o < offsets[id].length; o++ )
					offsets[id][o] = 0;
			}
		} catch ( Exception e ) {
			e.printStackTrace();
		}

	}
	// ---------------------------------------------------------------------------
	// This loads the specified section of the specified file.
	// which = 0 : tiles
	// which = 1 : palette
	// which = 2 : transparency

	public final void loadSection( String filename, int section, byte which ) {
		byte id;
		if ( ( id = openResource( filename ) ) == -1 ) {
			System.out.println( "Can't open file '" + filename + "'" );
			return;
		}

		try {
			// Offsets count from the file start, so the gap to the current position is what to
			// skip; sections must be loaded in ascending offset order unless the slot is closed in
			// between.
			int skip = offsets[id][section] - positions[id];
			if ( skip > 0 )
				streams[ id ].skip( skip );
			positions[id] += skip;

			if ( which == 0 ) {
				// Now we should be at the beginning of the tiles
				tileWidth = streams[ id ].readShort();
				positions[id] += 2;
				tileHeight = streams[ id ].readShort();
				positions[id] += 2;
				tiles = new byte[ tileHeight ][ tileWidth ];

				for ( int i = 0; i < tileHeight; i++ ) {
					streams[ id ].readFully( tiles[ i ] );
					positions[id] += tiles[i].length;
				}
			}
			else if ( which == 1 ) {
				// Now we should be at the beginning of the palette
				int size = streams[ id ].read() & 0x000000FF;
				positions[id]++;
				// A count byte of n gives n + 1 entries, except 255, which gives 255; for example,
				// 15 reads 16 colours, 48 bytes.
				if ( size != 255 ) { size++; }
				palette	= new byte[ size ][ 3 ];
				for ( int p = 0; p < size; p++ ) {
					for ( int i = 0; i < 3; i++ ) {
						palette[ p ][ i ] = streams[ id ].readByte();
						positions[id]++;
					}
				}
			}
			else if ( which == 2 ) {
				// Now we should be at the transparency
				int size = streams[ id ].read() & 0x000000FF;
				positions[id]++;
				// Here 255 becomes 256 entries, and any other n gives n + 1.
				if ( size == 255 || size == -1 ) { size = 255; }
				size++;
				transparency	= new byte[ size ];
				for ( int i = 0; i < size; i++ ) {
					// Any nonzero source byte becomes fully opaque, and zero becomes fully
					// transparent.
					if ( streams[ id ].read() != 0 ) {
						transparency[ i ] = (byte)0xFF;
					} else {
						transparency[ i ] = (byte)0;
					}
					positions[id]++;
				}
			}
		} catch ( Exception e ) {
			e.printStackTrace();
		}
	}

	// ---------------------------------------------------------------------------
	// Standard CRC-32 over len bytes of ba starting at offset.

	private final int crc32( int val, byte[] ba, int offset, int len ) {
		// This is the reflected polynomial; the 256-entry table is rebuilt on every call.
		final int poly = 0xEDB88320;
		int ret = val;
		int[] table = new int[256];
		for ( int i = 0; i < 256; i++ ) {
			int r = i;
			for ( int j = 0; j < 8; j++ )	{
				if ( ( r & 1 ) != 0 ) {
					// The conditional shift clears the sign bit copied in by >>, giving an
					// unsigned one-bit shift for negative values; the byte loop below does the
					// same with eight bits.
					r = (poly ^ (((r>=0)?(r >> 1):((r>>1)^0x80000000))));
				} else {
					r = (((r>=0)?(r >> 1):((r>>1)^0x80000000)));
				}
			}
			table[i] = r;
		}
		for ( int i = 0; i < len; i++ ) {
			ret = (((ret>=0)?(ret >> 8):((ret >> 8)^0xFF000000))) ^ table[(ret ^ ba[ offset + i ]) & 0xff];
		}

		// Callers pass -1 as val, since their expression evaluates to ~0, and the result is
		// inverted, giving the PNG chunk CRC.
		return ~ret;
	}


	// ---------------------------------------------------------------------------
	// This constructs and returns a png file as an Image

	public final Image toImage() {
		try {
			// With tRNS present, the fixed structure takes 92 bytes (signature, IHDR, chunk
			// framing, zlib and stored-block headers, Adler-32, IEND), plus 3 per palette entry,
			// the tRNS entries and the scanlines; 99 plus 4 per entry leaves room for up to
			// palette.length + 7 tRNS entries. A 16x16 tile with 16 colours and 16 alpha bytes
			// uses 428 of 435. If palette was never loaded, the exception is caught below and null
			// is returned.
			byte[] outBa	= new byte[ 99 + ( ( tileWidth + 1 ) * tileHeight ) + ( palette.length * 4 ) ];
			int p			= 0;

			outBa[p++]	= (byte)137;
			outBa[p++]	= (byte)80;
			outBa[p++]	= (byte)78;
			outBa[p++]	= (byte)71;
			outBa[p++]	= (byte)13;
			outBa[p++]	= (byte)10;
			outBa[p++]	= (byte)26;
			outBa[p++]	= (byte)10;

			// Header Chunk
			outBa[p++]	= (byte)0;
			outBa[p++]	= (byte)0;
			outBa[p++]	= (byte)0;
			outBa[p++]	= (byte)13;
			// "IHDR"
			outBa[p++]	= (byte)'I';
			outBa[p++]	= (byte)'H';
			outBa[p++]	= (byte)'D';
			outBa[p++]	= (byte)'R';
			// width
			outBa[p++]	= (byte)( tileWidth  >> 24 );
			outBa[p++]	= (byte)( tileWidth  >> 16 );
			outBa[p++]	= (byte)( tileWidth  >> 8 );
			outBa[p++]	= (byte)( tileWidth );
			// height
			outBa[p++]	= (byte)( tileHeight  >> 24 );
			outBa[p++]	= (byte)( tileHeight  >> 16 );
			outBa[p++]	= (byte)( tileHeight  >> 8 );
			outBa[p++]	= (byte)( tileHeight );

			// 8-bit deep paletted, no compression or interlacing
			outBa[p++]	= (byte)8;
			outBa[p++]	= (byte)3;
			outBa[p++]	= (byte)0;
			outBa[p++]	= (byte)0;
			outBa[p++]	= (byte)0;

			// The CRC covers the chunk type and data but not the length, hence the start at 12,
			// just past the signature and length field.
			int hCrc = crc32( ( ( ~0 ) & 0xffffffff ) >> 0 , outBa, 12, p-12 );
			outBa[p++]	= (byte)( hCrc >> 24 );
			outBa[p++]	= (byte)( hCrc >> 16 );
			outBa[p++]	= (byte)( hCrc >> 8 );
			outBa[p++]	= (byte)( hCrc );

			// Palette Chunk
			hCrc = palette.length * 3;
			outBa[p++]	= (byte)( hCrc >> 24 );
			outBa[p++]	= (byte)( hCrc >> 16 );
			outBa[p++]	= (byte)( hCrc >> 8 );
			outBa[p++]	= (byte)( hCrc );

			// "PLTE"
			outBa[p++]	= (byte)'P';
			outBa[p++]	= (byte)'L';
			outBa[p++]	= (byte)'T';
			outBa[p++]	= (byte)'E';

			// Entries are written ahead of p so the CRC can run over the type plus data from p - 4
			// before p is moved past them.
			for ( int i = 0; i < palette.length; i++ ) {
				outBa[p+i*3] = palette[i][0];
				outBa[p+i*3+1] = palette[i][1];
				outBa[p+i*3+2] = palette[i][2];
			}
			hCrc = crc32( ( ( ~0 ) & 0xffffffff ) >> 0 , outBa, p - 4, hCrc + 4 );
			p	+= palette.length * 3;

			outBa[p++]	= (byte)( hCrc >> 24 );
			outBa[p++]	= (byte)( hCrc >> 16 );
			outBa[p++]	= (byte)( hCrc >> 8 );
			outBa[p++]	= (byte)( hCrc );

			if ( transparency != null ) {
				// Transparency Chunk
				outBa[p++]	= (byte)( transparency.length >> 24 );
				outBa[p++]	= (byte)( transparency.length >> 16 );
				outBa[p++]	= (byte)( transparency.length >> 8 );
				outBa[p++]	= (byte)( transparency.length );

				// "tRNS"
				outBa[p+0]	= (byte)'t';
				outBa[p+1]	= (byte)'R';
				outBa[p+2]	= (byte)'N';
				outBa[p+3]	= (byte)'S';

				for ( int i = 0; i < transparency.length; i++ ) {
					outBa[p+4+i]	= transparency[i];
				}
				hCrc = crc32( ( ( ~0 ) & 0xffffffff ) >> 0 , outBa, p, 4 + transparency.length );
				p	+= 4 + transparency.length;

				outBa[p++]	= (byte)( hCrc >> 24 );
				outBa[p++]	= (byte)( hCrc >> 16 );
				outBa[p++]	= (byte)( hCrc >> 8 );
				outBa[p++]	= (byte)( hCrc );
			}

			// the chunk size is filled in once the data is written
			int chunkSizePos = p;
			p += 4;

			// Image Data
			// "IDAT"
			outBa[p++]	= (byte)'I';
			outBa[p++]	= (byte)'D';
			outBa[p++]	= (byte)'A';
			outBa[p++]	= (byte)'T';

			// Zlib header information: 08 1D
			outBa[p++]	= (byte)0x08;
			outBa[p++]	= (byte)0x1D;

			// DEFLATE block: final block, no compression
			int len		= ( tileWidth + 1 ) * tileHeight;
			int istart = -1;
			// 1 sets the final-block bit with block type 0, stored.
			outBa[p++]	= (byte)1;
			outBa[p++]	= (byte)( ( len ) & 0xff );
			outBa[p++]	= (byte)( ( len >> 8 ) & 0xff );
			int len2	= 65535 - len;
			outBa[p++]	= (byte)( ( len2 ) & 0xff );
			outBa[p++]	= (byte)( ( len2 >> 8 ) & 0xff );

			// tileHeight * ( tileWidth + 1 ) bytes
			for ( int h = 0; h < tileHeight; h++ ) {
				// istart marks the first filter byte, so the Adler-32 covers only the uncompressed
				// scanlines and not the block header.
				if ( istart == -1 )
					istart = p;

				// Scanline's filter method
				outBa[p++]	= (byte)0x00;
				for ( int m = 0; m < tileWidth; m++ ) {
					outBa[p++]	= tiles[ h ][ m ];
				}
			}

			// the 4 size bytes
			outBa[chunkSizePos+0]	= (byte)( ( p - ( chunkSizePos + 4 ) ) >> 24 );
			outBa[chunkSizePos+1]	= (byte)( ( p - ( chunkSizePos + 4 ) ) >> 16 );
			outBa[chunkSizePos+2]	= (byte)( ( p - ( chunkSizePos + 4 ) ) >> 8 );
			outBa[chunkSizePos+3]	= (byte)( ( p - ( chunkSizePos + 4 ) ) );

			// calculate the Adler-32 pairs, and write their values
			int a		= 1;
			int b		= 0;

			for ( int i = 0; i < p-istart; i++ ) {
				int oi	= i + istart;
				int dp	= outBa[ oi ];
				if ( dp < 0 )
					dp += 256;
				// 65521, the largest prime below 65536, is the Adler-32 modulus; b goes in the
				// high half.
				a		= ( a + dp ) % 65521;
				b		= ( a + b ) % 65521;
			}
			hCrc	= ( ( b << 16 ) + a ) & ( ( ~0 ) & 0xffffffff ) >> 0;
			outBa[p++]	= (byte)( hCrc  >> 24 );
			outBa[p++]	= (byte)( hCrc  >> 16 );
			outBa[p++]	= (byte)( hCrc  >> 8 );
			outBa[p++]	= (byte)( hCrc );

			// the 4 CRC bytes
			hCrc = crc32( ( ( ~0 ) & 0xffffffff ) >> 0 , outBa, chunkSizePos+4, (p-(chunkSizePos+4)) );
			outBa[p++] = (byte)( (hCrc  >> 24) & 0xFF);
			outBa[p++] = (byte)( (hCrc  >> 16) & 0xFF);
			outBa[p++] = (byte)( (hCrc  >> 8) & 0xFF);
			outBa[p++] = (byte)( (hCrc) & 0xFF );

			// -----------------------------------------------------------------

			// End Chunk
			// "IEND"
			outBa[p++]	= (byte)0;
			outBa[p++]	= (byte)0;
			outBa[p++]	= (byte)0;
			outBa[p++]	= (byte)0;
			outBa[p++]	= (byte)'I';
			outBa[p++]	= (byte)'E';
			outBa[p++]	= (byte)'N';
			outBa[p++]	= (byte)'D';
			// The IEND chunk is empty, so its CRC never changes and is written as fixed bytes.
			outBa[p++]  = (byte)(0xAE);
			outBa[p++]  = (byte)(0x42);
			outBa[p++]  = (byte)(0x60);
			outBa[p++]  = (byte)(0x82);

			// Only the first p bytes form the PNG; the rest of the buffer is slack.
			return Image.createImage( outBa, 0, p );
		} catch ( Exception e ) {
			e.printStackTrace();
		}
		return null;
	}

	// ---------------------------------------------------------------------------
	// This flips each row.

	public final void flipRows( boolean floor ) {
		// Each row is mirrored left to right in place by swapping from both ends toward the
		// middle; with width 5, columns 0 and 4 swap, 1 and 3 swap, and 2 stays.
		for ( int r = 0; r < tiles.length; r++ ) {
			for ( int c = 0; c < tiles[r].length/2; c++ ) {
				byte t = tiles[r][c];
				tiles[r][c] 					= tiles[r][tiles[r].length - c - 1];
				tiles[r][tiles[r].length - c - 1] = t;
			}
		}
	}

	// ---------------------------------------------------------------------------
	// This rotates the tiles by one quarter turn.

	public final void rotate( boolean clock ) {
		// Width and height swap. Without clock, source (r, c) goes to row width - c - 1, column
		// r; with it, to row c, column height - r - 1, a clockwise turn.
		byte[][] newTiles = new byte[tiles[0].length][tiles.length];

		// The width is read from tiles[0].length, so tiles must hold at least one row.
		for ( int r = 0; r < tiles.length; r++ ) {
			for ( int c = 0; c < tiles[0].length; c++ ) {
				if ( !clock ) {
					newTiles[tiles[0].length - c - 1][r] = tiles[r][c];
				}
				else {
					newTiles[c][tiles.length - r - 1] = tiles[r][c];
				}
			}
		}
		tiles		= newTiles;
		// The sizes are reread from the new array so toImage's IHDR and row loop follow the swap;
		// 2 rows of 3 become 3 rows of 2.
		tileWidth	= (short)tiles[0].length;
		tileHeight	= (short)tiles.length;
	}
}
