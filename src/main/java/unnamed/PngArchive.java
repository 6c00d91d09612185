/*
 * Reads length-prefixed entries from a resource file, undoing a single-byte XOR on each, and turns
 * compact image records into palettized PNG byte arrays for Image.createImage. Sequential reading
 * goes open, then readChunk or skipChunks in entry order, then close, all sharing stream,
 * chunkLengths and chunkIndex. readEntry instead opens its own stream, finds one entry by summing
 * the lengths before it, and closes it again. decodeImage splits a record into size, palette,
 * alpha flag and pixel data, and buildPng wraps these in PNG chunks, each with a CRC-32 from the
 * static table.
 */
package unnamed;

import java.io.DataInputStream;

import javax.microedition.lcdui.Image;

// Reads XOR-obfuscated entries from a resource archive and rebuilds
// stripped-down palettized images into complete PNG byte arrays.
public final class PngArchive {

    /**
     * readEntry closes this and leaves it null, so a sequence begun with open cannot go on after a
     * readEntry call.
     */
    public DataInputStream stream;
	public int[] chunkLengths;
    public byte xorKey = 0;
    /**
     * Index of the next entry for readChunk or skipChunks; at getChunkCount or beyond, the array
     * lookup throws.
     */
    public int chunkIndex;
    /**
     * Running value kept between resetCrc, updateCrc and computeCrc, so one CRC must finish before
     * another starts.
     */
    public static int crc;
    public static int[] crcTable;

    public static final byte[] pngSignature = new byte[] {
            (byte)0x89,(byte)80,(byte)78,(byte)71,(byte)13,(byte)10,(byte)26,(byte)10};
    //length of 13, type of IHDR
    public static final byte[] ihdrChunk = new byte[] {
            (byte)0x0,(byte)0x0,(byte)0x0,(byte)13, (byte)73,(byte)72,(byte)68,(byte)82,
    //data:
            (byte)0x0,(byte)0x0,(byte)0x0,(byte)0x0, // IHDR width
            (byte)0x0,(byte)0x0,(byte)0x0,(byte)0x0, // IHDR height
            (byte)0x8,    // Bit depth (each sample)
            (byte)0x3,    // Palettized
            (byte)0x0, // compression method
            (byte)0x0, // filter method
            (byte)0x0  // interlace method
    };
    /**
     * Only the chunk type: buildPng writes the length before it and the CRC after the palette.
     */
    public static final byte[] plteChunkType = new byte[] {
            (byte)80,(byte)76,(byte)84,(byte)69 };
    // complete tRNS chunk: length 1, type, one alpha value, CRC
    public static final byte[] trnsChunk = new byte[] {
            (byte)0x0,(byte)0x0,(byte)0x0,(byte)0x1, (byte)116,(byte)82,(byte)78,(byte)83,
    //data:
            (byte)0x0,
    //CRC
            (byte)0x40,(byte)0xe6,(byte)0xd8,(byte)0x66
    };
    public static final byte[] idatChunkType = new byte[] {
            (byte)73,(byte)68,(byte)65,(byte)84 };
    public static final byte[] iendChunk = new byte[] {
            (byte)0,(byte)0,(byte)0,(byte)0, (byte)73,(byte)69,(byte)78,(byte)68,
    //CRC
            (byte)174,(byte)66,(byte)96,(byte)130 };

	
	/**
	 * Header is a big-endian int count, then that many int lengths, leaving the stream at the
	 * first entry's data; errors are swallowed, so a missing resource leaves chunkLengths
	 * unchanged.
	 */
	public final void open(String filename, byte xorKey) {
		this.xorKey = xorKey;
		chunkIndex = 0;
		// Read the entry count and the length of every entry
		try {
            stream = new DataInputStream(getClass().getResourceAsStream(filename));

            chunkLengths = new int[stream.readInt()];

            int count = chunkLengths.length;
            for (int i = 0; i < count; i++) {
                chunkLengths[i] = stream.readInt();
            }
        } catch (Exception ex) {
        }

	}

    public final void close() {
        chunkLengths = null;
        try {
            stream.close();
        } catch (Exception ex) {
            System.out.println("" + ex);
        }
        stream = null;
    }
	
	/**
	 * Needs a successful open and fewer than getChunkCount entries consumed, since the lookup sits
	 * outside the try; on a read error the index still advances.
	 */
	public final byte[] readChunk() {
        int len;
        byte[] value = new byte[len = chunkLengths[chunkIndex]];
            try
            {
                stream.readFully(value);
                for (int i = 0; i < len; i++) {
                    value[i] = (byte)(value[i] ^ xorKey);
                }
            }
            catch (Exception ex) {
                ex.printStackTrace();
            }
        chunkIndex++;
        return value;
	}
	
	/**
	 * Keeps chunkIndex in step with the stream, so later readChunk calls use the right lengths.
	 */
	public final void skipChunks(int nChunks) {

        try {
            for (int i = 0; i < nChunks; i++) {
                stream.skipBytes(chunkLengths[chunkIndex]);
                chunkIndex++;
            }
        } catch (Exception ex) {
            System.out.println("" + ex);
        }

	}

    /**
     * Also overwrites xorKey and the stream field; returns null if opening or reading fails.
     */
    public final byte[] readEntry(int entryNum, String filename, byte xorKey) {
        int len = 0;
        int pos = 0;
        byte[] toReturn = null;

            this.xorKey = xorKey;

        try {
            stream = new DataInputStream(getClass().getResourceAsStream(filename));

            int entryCount = stream.readInt();

            // sum the lengths before the wanted entry to find its offset
            for (int i = 0; i < entryCount; i++) {
                // Every length is read, even past entryNum, so skipBytes starts at the data.
                // Example: lengths 10, 20, 30 and entryNum 2 give pos 30, len 30; an entryNum past
                // the end leaves len 0 and returns an empty array.
                if (i < entryNum) {
                    pos += stream.readInt();
                } else if (i == entryNum) {
                    len = stream.readInt();
                } else {
                    stream.readInt();
                }
            }

            stream.skipBytes(pos);
            toReturn = new byte[len];

            for (int i = 0; i < toReturn.length; i++) {
                toReturn[i] = (byte)(stream.readByte() ^ this.xorKey);
            }

            stream.close();
            stream = null;

        } catch (Exception ex) {
        }

        return toReturn;
    }

    /**
     * Record layout: unsigned big-endian width in bytes 0-1 and height in bytes 2-3, palette entry
     * count in byte 4, alpha flag in byte 5, three bytes per entry, then the rest used as IDAT
     * data at the depth paletteBitDepth picks. Example: byte 4 read as -1 gives 255 entries, 765
     * palette bytes, data from offset 771.
     */
    public static final Image decodeImage(byte[] bytes) throws Exception {
        // width (big-endian)
        int width = toUnsignedShort(bytes[0], bytes[1]);

        // height (big-endian)
        int height = toUnsignedShort(bytes[2], bytes[3]);

        // palette
        int paletteSize = ((bytes[4] + 256) % 256) * 3;

        boolean hasAlpha = (bytes[5] != 0);

        byte[] palette = new byte[paletteSize];

        System.arraycopy(bytes, 6, palette, 0, paletteSize);

        // data
        int dataPos = 6 + paletteSize;
        int dataLength;
        byte[] dataPart = new byte[dataLength = bytes.length - dataPos];

        System.arraycopy(bytes, dataPos, dataPart, 0, dataLength);

        byte[] png;
        return Image.createImage(png = buildPng(width, height, palette, dataPart, hasAlpha), 0, png.length);
    }

    private static void resetCrc()
    {
        crc=0xffffffff;
    }

    /**
     * Standard CRC-32 table used by PNG: each byte value goes through eight shift rounds with the
     * reflected polynomial; the null check builds it once.
     */
    private static void initCrcTable()
    {
        if(crcTable!=null)
            return;
        crcTable=new int[256];
        for(int n=0;n<256;n++)
        {
            int c=n;
            for(int k=0;k<8;k++)
            {
                if((c&1)!=0)
                    c=0xedb88320^(c>>>1);
                else
                    c=c>>>1;
            }
            crcTable[n]=c;
        }
    }

    /**
     * The low byte of the running value XOR the data byte picks the table entry; & 255 also drops
     * the byte's sign extension.
     */
    private static void updateCrc(byte[] data, int off, int len)
    {
        int c=crc;
        for(int n=off;n<off+len;n++)
            c=crcTable[(c^data[n])&255]^(c>>>8);
        crc=c;
    }

    /**
     * Starts from all ones and inverts the result, as PNG requires, returning big-endian bytes to
     * copy after the chunk.
     */
    private static byte[] computeCrc(byte[] data, int off, int len)
    {
        initCrcTable();
        resetCrc();
        updateCrc(data, off, len);

        return intToBytes(~crc);
    }

    // Assembles signature, IHDR, PLTE, optional tRNS, IDAT and IEND into one PNG
    private static byte[] buildPng(int width, int height, byte[] palette, byte[] idat, boolean alpha)
    {
        // Signature 8, IHDR 21 plus CRC 4, and length, type and CRC of 4 each around palette and
        // IDAT, then IEND 12; tRNS adds 13. Example: 48 palette bytes and 100 IDAT bytes without
        // alpha give 217.
        int total = pngSignature.length + ihdrChunk.length + 4
                + 4 + plteChunkType.length + palette.length + 4
                + 4 + idatChunkType.length + idat.length + 4
                + iendChunk.length;
        if (alpha) {
            total += trnsChunk.length;
        }
        byte[] png = new byte[total];

        System.arraycopy(pngSignature, 0, png, 0, pngSignature.length);
        int ihdrPos = pngSignature.length;
        // CRC covers chunk type and data, not the length
        int ihdrCrcStart = ihdrPos + 4;
        System.arraycopy(ihdrChunk, 0, png, ihdrPos, ihdrChunk.length);
        // Width, height and bit depth must be patched in before the IHDR CRC, or the CRC would
        // cover the template zeros.
        System.arraycopy(intToBytes(width), 0, png, ihdrPos + 8, 4);
        System.arraycopy(intToBytes(height), 0, png, ihdrPos + 12, 4);
        // Offset 16 is the bit-depth byte after 8 header and 8 size bytes; 16 entries give depth
        // 4.
        png[ihdrPos + 16] = paletteBitDepth(palette.length / 3);
        int offset = ihdrPos + ihdrChunk.length;
        System.arraycopy(computeCrc(png, ihdrCrcStart, offset - ihdrCrcStart), 0, png, offset, 4);
        offset += 4;

        System.arraycopy(intToBytes(palette.length), 0, png, offset, 4);
        offset += 4;
        int plteCrcStart = offset;
        System.arraycopy(plteChunkType, 0, png, offset, plteChunkType.length);
        offset += plteChunkType.length;
        System.arraycopy(palette, 0, png, offset, palette.length);
        offset += palette.length;
        System.arraycopy(computeCrc(png, plteCrcStart, offset - plteCrcStart), 0, png, offset, 4);
        offset += 4;

        // Copied with its stored CRC; its single alpha of 0 makes palette index 0 transparent and
        // leaves the others opaque.
        if (alpha) {
            System.arraycopy(trnsChunk, 0, png, offset, trnsChunk.length);
            offset += trnsChunk.length;
        }

        System.arraycopy(intToBytes(idat.length), 0, png, offset, 4);
        offset += 4;
        int idatCrcStart = offset;
        System.arraycopy(idatChunkType, 0, png, offset, idatChunkType.length);
        offset += idatChunkType.length;
        System.arraycopy(idat, 0, png, offset, idat.length);
        offset += idat.length;
        System.arraycopy(computeCrc(png, idatCrcStart, offset - idatCrcStart), 0, png, offset, 4);
        offset += 4;

        System.arraycopy(iendChunk, 0, png, offset, iendChunk.length);

        return png;
    }

    private static int toUnsignedShort(byte high, byte low) {
        // Adding 256 then % 256 maps a signed byte to 0..255. Example: high 1, low (byte)0x80 give
        // 128 + 256 = 384.
        return ((low + 256) % 256) + (((high + 256) % 256) << 8);
    }

    // big-endian int to 4 bytes
    private static byte[] intToBytes(int d) {
        // The left shift drops higher bytes and the arithmetic >> 24 brings the wanted one down.
        // Example: 300 gives 0, 0, 1, 44.
        return new byte[] {
            (byte)(d >> 24), (byte)(d << 8 >> 24), (byte)(d << 16 >> 24), (byte)(d << 24 >> 24)
        };
    }
	
	/**
	 * Smallest depth covering the entry count: 17 or more give 8, 5 to 16 give 4, 3 or 4 give 2, 0
	 * to 2 give 1.
	 */
	private static byte paletteBitDepth(int pixels) {
        if (pixels > 16) {
                return 8;
        } else if (pixels > 4) {
                return 4;
        } else if (pixels > 2) {
                return 2;
        } else {
                return 1;
        }
	}

    /**
     * Throws before any successful open and after close, when chunkLengths is null.
     */
    public final int getChunkCount() {
        return chunkLengths.length;
    }
}
