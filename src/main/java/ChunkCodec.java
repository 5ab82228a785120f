/**
 * Returns a recoloured copy of a PNG-style image held in a byte array, leaving the input array
 * untouched. Both public methods copy the data, use findChunk to locate the PLTE chunk's RGB
 * triples, and edit those triples in the copy. They then recompute that chunk's CRC-32 with
 * computeCrc, using the table built once in the static initializer, so the edited chunk still
 * verifies. If no palette chunk appears before IDAT, the copy is returned unchanged.
 */
public final class ChunkCodec {
    private static int[] crcTable = new int[256];

    // CRC-32 lookup table (polynomial 0xedb88320)
    static {
        for (int i = 0; i < 256; ++i) {
            int c = i;
            for (int k = 0; k < 8; ++k) {
                if ((c & 1) == 1)
                    c = 0xedb88320 ^ c >>> 1;
                else
                    c >>>= 1;
                // Each pass overwrites the entry, so the value left after the eighth shift is the
                // table value for i.
                crcTable[i] = c;
            }
        }
    }

    /**
     * Colours are 0xRRGGBB ints. Each palette entry is compared with the from colours in order,
     * and only the first match is replaced, by to[q], or by the last to colour when to is shorter.
     * With from null, every entry becomes to[0], so to needs at least one element.
     */
    public static byte[] replacePalette(byte[] data, int[] from, int[] to) {
        if (data == null || to == null)
            return null;

        byte[] out = new byte[data.length];
        System.arraycopy(data, 0, out, 0, data.length);

        int[] chunk;
        if ((chunk = findChunk(out)) != null) {
            for (int p = chunk[0]; p < chunk[0] + chunk[1]; p += 3) {
                if (from != null) {
                    for (int q = 0; q < from.length; ++q) {
                        byte srcR = (byte)(from[q] >> 16);
                        byte srcG = (byte)(from[q] >> 8);
                        byte srcB = (byte) from[q];

                        byte dstR;
                        byte dstG;
                        byte dstB;
                        if (q < to.length) {
                            dstR = (byte)(to[q] >> 16);
                            dstG = (byte)(to[q] >> 8);
                            dstB = (byte) to[q];
                        } else {
                            dstR = (byte)(to[to.length - 1] >> 16);
                            dstG = (byte)(to[to.length - 1] >> 8);
                            dstB = (byte) to[to.length - 1];
                        }

                        if (!(out[p] == srcR && out[p + 1] == srcG && out[p + 2] == srcB))
                            continue;

                        out[p] = dstR;
                        out[p + 1] = dstG;
                        out[p + 2] = dstB;
                        // Stops at the first match, so a colour already replaced isn't matched
                        // again by a later from entry.
                        break;
                    }
                } else {
                    byte r = (byte)(to[0] >> 16);
                    byte g = (byte)(to[0] >> 8);
                    byte bl = (byte) to[0];

                    out[p] = r;
                    out[p + 1] = g;
                    out[p + 2] = bl;
                }
            }

            // Rewrite the chunk CRC (big-endian) after the chunk data
            int crc = computeCrc(out, chunk[0] - 4, chunk[1] + 4);
            // chunk[0] - 1 + chunk[1] + 1 is the first byte after the data. For start 41 and
            // length 12, the CRC covers bytes 37..52 and is written to 53..56, high byte first.
            out[chunk[0] - 1 + chunk[1] + 4] = (byte) crc;
            out[chunk[0] - 1 + chunk[1] + 3] = (byte)(crc >>> 8);
            out[chunk[0] - 1 + chunk[1] + 2] = (byte)(crc >>> 16);
            out[chunk[0] - 1 + chunk[1] + 1] = (byte)(crc >> 24);
        }
        return out;
    }

    /**
     * Scales every palette channel to percent of its value, e.g. 200 at 50 gives 100. A percent
     * above 100 leaves the colours and the CRC as they were.
     */
    public static byte[] scaleColors(byte[] data, int percent) {
        if (data == null)
            return null;

        byte[] out = new byte[data.length];
        System.arraycopy(data, 0, out, 0, data.length);

        int[] chunk;
        if ((chunk = findChunk(out)) == null)
            return out;

        for (int p = chunk[0]; p < chunk[0] + chunk[1]; p += 3) {
            short r = (short)(out[p] & 0xff);
            short g = (short)(out[p + 1] & 0xff);
            short bl = (short)(out[p + 2] & 0xff);

            if (percent <= 100) {
                out[p] = (byte)(r * percent / 100);
                out[p + 1] = (byte)(g * percent / 100);
                out[p + 2] = (byte)(bl * percent / 100);
            }
        }

        if (percent <= 100) {
            int crc = computeCrc(out, chunk[0] - 4, chunk[1] + 4);
            out[chunk[0] - 1 + chunk[1] + 4] = (byte) crc;
            out[chunk[0] - 1 + chunk[1] + 3] = (byte)(crc >>> 8);
            out[chunk[0] - 1 + chunk[1] + 2] = (byte)(crc >>> 16);
            out[chunk[0] - 1 + chunk[1] + 1] = (byte)(crc >> 24);
        }
        return out;
    }

    // Returns {data start, data length} of the PLTE chunk, or null if IDAT comes first
    private static int[] findChunk(byte[] data) {
        if (data == null)
            return null;

        String[] plte = {"50", "4c", "54", "45"};
        String[] idat = {"49", "44", "41", "54"};
        int matched = 0;

        // Only bytes below 0x80 can match, because a negative byte turns into an eight-digit hex
        // string. Every byte in the two names is below 0x80. One counter tracks progress through
        // either name.
        for (int pos = 0; (pos < data.length); ++pos) {
            if (Integer.toHexString(data[pos]).equals(plte[matched])) {
                if (++matched >= 4) {
                    int start = pos + 1;
                    // pos sits on the last name byte, so pos - 3 is the first name byte and the
                    // four bytes before it are the big-endian length. For example, 00 00 00 0C
                    // gives 12 bytes, which is four palette entries.
                    int length = ((data[pos - 3 - 4] & 0xff) << 24) + ((data[pos - 3 - 3] & 0xff) << 16) + ((data[pos - 3 - 2] & 0xff) << 8) + (data[pos - 3 - 1] & 0xff);
                    return new int[] {start, length};
                }
            } else if (Integer.toHexString(data[pos]).equals(idat[matched])) {
                if (++matched >= 4)
                    return null;
            } else if (matched != 0)
                matched = 0;
        }
        return null;
    }

    /**
     * Starts from all ones and returns the complement, as the CRC-32 used by PNG chunks does. The
     * range passed in covers the four type bytes plus the data.
     */
    private static int computeCrc(byte[] data, int offset, int length) {
        int crc = -1;
        for (int n = 0; n < length; ++n) {
            crc = crcTable[(crc ^ data[offset + n]) & 0xff] ^ crc >>> 8;
        }
        return ~crc;
    }
}
