/*
 * Loads one packed resource file into memory and serves its entries by name. The constructor reads
 * a 12-byte header of three ints (total size, index size, entry count), then the index, which
 * parseIndex splits into names, sizes and offsets, then all entry bytes into one shared array.
 * findEntry maps a name to an index. loadString decodes that entry's bytes as text, and loadBytes
 * copies them out, LZSS-decoding them when they start with the matching header. release drops
 * every array, after which no lookup can be made.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

public final class ResourcePack {
    private int totalSize;
    private int indexSize;
    private int fileCount;

    /**
     * Start of each entry in data, which is the running total of the sizes before it in index
     * order.
     */
    private int[] offsets;
    private short[] sizes;
    private byte[][] nameBytes;

    private byte[] data;

    private static byte[] lzssMagic = new byte[]{10, 11, 12, 33};
    private static byte[] compressedMagic = new byte[]{10, 11, 12, 46};

    public ResourcePack(String filename) {
        System.out.println("PackName " + filename);
        try {
            InputStream stream = ResourcePack.class.getResourceAsStream(filename);
            if (stream != null) {
                // An IOException part way through is swallowed, and fields not yet reached keep
                // their defaults.
                try {
                    // A read may return fewer bytes than asked for, so each part is read fully.
                    DataInputStream in = new DataInputStream(stream);
                    byte[] buffer = new byte[4];
                    in.readFully(buffer);
                    this.totalSize = GameCanvas.bytesToInt(buffer);
                    in.readFully(buffer);
                    this.indexSize = GameCanvas.bytesToInt(buffer);
                    in.readFully(buffer);
                    this.fileCount = GameCanvas.bytesToInt(buffer);
                    System.out.println("Pack files:" + this.fileCount);

                    byte[] indexBuffer = new byte[this.indexSize];
                    in.readFully(indexBuffer);
                    this.parseIndex(indexBuffer);

                    // Whatever follows the 12 header bytes and the index is entry data.
                    this.data = new byte[this.totalSize - this.indexSize - 12];
                    in.readFully(this.data);
                    System.out.println("---- isHave ----");
                } catch (IOException ignored) {
                }
            }
            stream.close();
            return;
        } catch (Exception ex) {
            return;
        }
    }

    public final void release() {
        // The lookups read these arrays, so the pack cannot be used once they are dropped.
        this.nameBytes = null;
        this.sizes = null;
        this.offsets = null;
        this.data = null;
        System.gc();
    }

    public final String loadString(String filename) {
        int index;
        if ((index = this.findEntry(filename)) == -1) {
            return null;
        } else {
            System.out.println("----------------- loadString " + filename);
            return decodeText(this.data, this.offsets[index], this.sizes[index]);
        }
    }

    /**
     * The name must be in the pack. An entry whose first four bytes equal lzssMagic is
     * LZSS-decoded from byte 4 on. Any other entry, including one starting with compressedMagic,
     * is returned as stored, header included.
     */
    public final byte[] loadBytes(String filename) {
        int index = this.findEntry(filename);
        // A missing name gives index -1, which fails here, outside the try.
        byte[] outputBuffer = new byte[this.sizes[index]];
        System.arraycopy(this.data, this.offsets[index], outputBuffer, 0, outputBuffer.length);
        int compressFlag = 0;
        ByteArrayInputStream in = new ByteArrayInputStream(outputBuffer);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            byte[] magic = new byte[4];
            // An entry shorter than four bytes leaves the rest of magic zero, so it is returned as
            // stored.
            in.read(magic);
            for (int i = 2; i >= 0; --i) {
                if (magic[i] != lzssMagic[i]) {
                    compressFlag = 1;
                }
            }
            if (compressFlag == 0 && magic[3] != lzssMagic[3]) {
                if (magic[3] == compressedMagic[3]) {
                    compressFlag = 2;
                } else {
                    compressFlag = 1;
                }
            }
            if (compressFlag == 0) {
                lzssDecode(in, out, 0);
                outputBuffer = out.toByteArray();
            }
            return outputBuffer;
        } catch (Exception ex) {
            return outputBuffer;
        }
    }

    // LZSS with a 4 KB ring buffer; each flag bit selects a literal byte or a back-reference
    private static int lzssDecode(ByteArrayInputStream in, ByteArrayOutputStream out, int maxSize) {
        int mode = 0;
        int copyIndex = 0;
        int copyLength = 0;
        int read = 0;
        int lowByte = 0;
        int copyStart = 0;
        // Every position is masked with 4095, so the ring is 4096 slots long.
        byte[] slidingWindow = new byte[4113];
        int outputIndex = 0;
        // 4078 is 4096 minus 18, the longest copy.
        int windowPos = 4078;
        int flagCode = 0;

        while (true) {
            // The loop runs while copyIndex <= copyLength, so a reference copies copyLength + 1
            // bytes, 3..18 in all.
            if (mode == 2 && copyIndex <= copyLength) {
                // Copies read the window while writing it, so a source range that overlaps the
                // write position repeats bytes just produced.
                byte copied = slidingWindow[copyStart + copyIndex & 4095];
                slidingWindow[windowPos++] = copied;
                out.write(copied);
                windowPos &= 4095;
                ++copyIndex;
                ++outputIndex;
                continue;
            }
            // flagCode keeps the current flag byte in its low bits with 0xFF00 above it. Each step
            // shifts once, and bit 8 clears after eight shifts, when a new flag byte is read.
            // Because it starts at 0, the first step reads a flag byte at once.
            if (((flagCode >>>= 1) & 256) == 0) {
                if ((read = in.read()) == -1) {
                    break;
                }
                flagCode = read | 65280;
            }
            // A set bit means the next byte is a literal, written to both the output and the
            // window.
            if ((flagCode & 1) == 1) {
                if ((read = in.read()) != -1) {
                    slidingWindow[windowPos++] = (byte) read;
                    windowPos &= 4095;
                    out.write(read);
                    ++outputIndex;
                    mode = 1;
                    continue;
                }
            } else {
                if ((lowByte = in.read()) != -1 && (read = in.read()) != -1) {
                    // Worked example: bytes 0x34 and 0x5A give copyStart 0x534 and copyLength 12,
                    // so 13 bytes are copied.
                    copyStart = lowByte | (read & 240) << 4;
                    copyLength = (read & 15) + 2;
                    copyIndex = 0;
                    mode = 2;
                    continue;
                }
            }
            // Input that ends in the middle of a literal or reference stops decoding, keeping what
            // has been written so far.
            break;
        }

        // loadBytes ignores this count and uses the stream's contents.
        if (outputIndex == 0) {
            return -1;
        } else {
            return outputIndex;
        }
    }

    public final int findEntry(String nameKey) {
        // Worked example: the key "xab" matches a stored name "ab". The first match in index order
        // wins.
        byte[] filenameBytes = nameKey.trim().getBytes();

        for (int i = 0; i < this.offsets.length; ++i) {
            boolean match = false;

            // Stored names omit the first character of the key
            if (filenameBytes.length - 1 == this.nameBytes[i].length) {
                match = true;
                for (int j = 1; j < filenameBytes.length; ++j) {
                    if (filenameBytes[j] != this.nameBytes[i][j - 1]) {
                        match = false;
                        break;
                    }
                }
            }

            if (match) {
                return i;
            }
        }

        System.out.println(nameKey + " not found");
        return -1;
    }

    private void parseIndex(byte[] indexBuffer) {
        this.nameBytes = new byte[this.fileCount][];
        this.offsets = new int[this.fileCount];
        this.sizes = new short[this.fileCount];

        int lastDelimiter = 0;
        int index = 0;
        int offset = 0;
        int nameLength = 0;

        for (int i = 0; i < indexBuffer.length; ++i) {
            // An entry ends at a byte 13 or at the index's last byte, but only once it holds at
            // least five bytes, so a 13 among the four size bytes or as the first name byte does
            // not end it.
            if ((indexBuffer[i] == 13 || i == indexBuffer.length - 1) && i - lastDelimiter - 4 > 0) {
                // The four size bytes are read high first, but the cast to short keeps only the
                // low two.
                this.sizes[index] = (short) (indexBuffer[lastDelimiter] << 24 | indexBuffer[lastDelimiter + 1] << 16 | indexBuffer[lastDelimiter + 2] << 8 | indexBuffer[lastDelimiter + 3] & 255);
                this.offsets[index] = offset;
                offset += this.sizes[index];
                // At a 13 the name runs up to it, while at the buffer's end the last byte belongs
                // to the name. Worked example: an entry at 0 with 13 at 9 has a five-byte name at
                // 4 to 8, and the next entry starts at 10.
                nameLength = i - lastDelimiter - (indexBuffer[i] == 13 ? 4 : 3);
                this.nameBytes[index] = new byte[nameLength];
                for (int j = 0; j < nameLength; ++j) {
                    this.nameBytes[index][j] = indexBuffer[lastDelimiter + 4 + j];
                }
                System.out.println(new String(this.nameBytes[index]));
                lastDelimiter = i + 1;
                ++index;
            }
        }
    }

    private static String decodeText(byte[] source, int offset, int length) {
        // Each source byte gives at most one char, so twice the length leaves room to spare.
        char[] outputBuffer = new char[length << 1];
        int sourceIndex = 0;
        int targetIndex = 0;
        char decodedChar = 0;

        while (sourceIndex < length) {
            try {
                // Bytes are read as UTF-8: a lead byte with bits 7 and 5 set starts a three-byte
                // form, and bit 7 alone a two-byte form. Worked example: 0xC3 0xA9 gives (3 << 6)
                // + 41 = 233.
                if ((source[sourceIndex + offset] & 128) != 0) {
                    if ((source[sourceIndex + offset] & 32) != 0) {
                        decodedChar = (char) ((source[sourceIndex + offset] & 15) << 12);
                        decodedChar = (char) (decodedChar + ((source[sourceIndex + 1 + offset] & 63) << 6));
                        decodedChar = (char) (decodedChar + (source[sourceIndex + 2 + offset] & 63));
                        sourceIndex += 3;
                    } else {
                        decodedChar = (char) ((source[sourceIndex + offset] & 31) << 6);
                        decodedChar = (char) (decodedChar + (source[sourceIndex + 1 + offset] & 63));
                        sourceIndex += 2;
                    }
                } else {
                    decodedChar = (char) source[sourceIndex + offset];
                    ++sourceIndex;
                }
                outputBuffer[targetIndex++] = decodedChar;
            } catch (Exception ex) {
            }
        }

        // The first decoded char is dropped.
        return new String(outputBuffer, 1, targetIndex - 1);
    }
}
