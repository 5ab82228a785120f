import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Text, config, resource, array and drawing helpers.
 *
 * Config text: one "key=value" a line, the key at the start of the line (leading blanks
 * skipped); lists are comma separated; numbers may be hex ("0x..."). A block is the lines between
 * a line starting with its start tag ("aboutus:") and the line that is exactly its end tag
 * ("aboutusEnd", "end"), the last line break kept. Every getter returns 0, false or null for
 * null text or a missing key; an empty list value counts as missing.
 */
public final class ScriptParser {
    public static Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    /**
     * Read once from this font; assigning a new font later leaves it unchanged.
     */
    public static int lineHeight = font.getHeight();
    /** Key for .bin texts in ResourceCache.loadText; null uses its built-in offset. */
    public static byte[] textKey;

    // ---- resources ----

    /** Raw bytes of a resource, from the pack when it holds the entry; null when missing. */
    public static byte[] readBytes(String path) {
        if (path == null) return null;
        // A pack entry wins over a jar resource with the same path.
        if (ResourcePack.hasEntry(path)) return ResourcePack.readEntry(path);
        InputStream in = null;
        try {
            in = new Object().getClass().getResourceAsStream(path);
            if (in == null) return null;
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[1024];
            int n;
            while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
            return out.toByteArray();
        } catch (Exception e) {
            return null;
        } finally {
            try { if (in != null) in.close(); } catch (Exception e) { }
        }
    }

    public static String readText(String path) {
        return readText(path, false);
    }

    /** Text of /bin/X.bin or its plain /bin/X.txt twin (see ResourceCache.loadText). */
    public static String readText(String path, boolean binaryFirst) {
        return ResourceCache.loadText(path, binaryFirst, -1);
    }

    /** .gf, .png and .jpg files all hold image bytes that Image.createImage reads. */
    public static byte[] readImageFile(String path) {
        return readBytes(path);
    }

    public static Image loadImageFile(String path) {
        byte[] data = readImageFile(path);
        if (data == null) return null;
        try {
            return Image.createImage(data, 0, data.length);
        } catch (Exception e) {
            return null;
        }
    }

    public static String baseName(String path) {
        // With no '/', lastIndexOf gives -1 and the start is 0: "/map/1.map" gives "1.map",
        // "a.png" stays "a.png".
        return path.substring(path.lastIndexOf('/') + 1);
    }

    public static boolean isAbsolute(String path) {
        return path.startsWith("/");
    }

    public static boolean sameName(String a, String b) {
        // Null-safe: two nulls count as equal.
        return a == null ? b == null : a.equals(b);
    }

    // ---- config text ----

    /** Index of the start of the first line at or after from whose text (blanks skipped) starts with tag, or -1. */
    private static int findLine(String text, String tag, int from, boolean whole) {
        int pos = from;
        int len = text.length();
        while (pos < len) {
            int eol = text.indexOf('\n', pos);
            if (eol < 0) eol = len;
            int s = pos;
            while (s < eol && (text.charAt(s) == ' ' || text.charAt(s) == '\t')) s++;
            // This is a prefix match at the line's first non-blank character, so only the first
            // matching line counts, inside blocks too.
            if (text.startsWith(tag, s)) {
                // Returns the tag's own position, so callers can skip the tag by adding its
                // length.
                if (!whole) return s;
                String rest = text.substring(s + tag.length(), eol).trim();
                // Returns the line start, before any blanks, so a block ends before its end line.
                // "endX" does not match "end", because text other than blanks follows the tag.
                if (rest.length() == 0) return pos;
            }
            // On the last line eol equals len, so pos passes len and the loop ends.
            pos = eol + 1;
        }
        return -1;
    }

    public static String extractBlock(String text, String startTag, String endTag) {
        if (text == null) return null;
        int s = findLine(text, startTag, 0, false);
        if (s < 0) return null;
        s += startTag.length();
        // Skips the "\r\n" or "\n" after the start tag. Any other text after the tag on that line
        // becomes part of the block.
        if (s < text.length() && text.charAt(s) == '\r') s++;
        if (s < text.length() && text.charAt(s) == '\n') s++;
        // The end tag is only searched for after the start line.
        int e = findLine(text, endTag, s, true);
        if (e < 0) return null;
        // e is the end line's start, so the last line break stays: "a\nb\nend" gives "a\nb\n".
        return text.substring(s, e);
    }

    public static String getString(String text, String key) {
        if (text == null) return null;
        // The whole text is searched, so the first "key=" line wins even inside a block or an
        // event row.
        int s = findLine(text, key + "=", 0, false);
        if (s < 0) return null;
        s += key.length() + 1;
        int e = text.indexOf('\n', s);
        if (e < 0) e = text.length();
        // trim also drops the '\r' of CRLF text.
        return text.substring(s, e).trim();
    }

    public static String[] getStringArray(String text, String key) {
        String v = getString(text, key);
        if (v == null || v.length() == 0) return null;
        String[] list = split(v, ",");
        for (int i = 0; i < list.length; i++) list[i] = list[i].trim();
        return list;
    }

    public static boolean getBoolean(String text, String key) {
        String v = getString(text, key);
        // Only the exact strings "true" or "1" count; "TRUE" or "yes" give false.
        return v != null && (v.equals("true") || v.equals("1"));
    }

    public static int getInt(String text, String key) {
        return parseInt(getString(text, key));
    }

    public static short getShort(String text, String key) {
        // The cast wraps: 70000 becomes 4464.
        return (short)getInt(text, key);
    }

    public static byte getByte(String text, String key) {
        // The cast wraps: 200 becomes -56.
        return (byte)getInt(text, key);
    }

    public static short[] getShortArray(String text, String key) {
        String v = getString(text, key);
        if (v == null || v.length() == 0) return null;
        return splitShorts(v, ",");
    }

    public static int[] getIntArray(String text, String key) {
        String v = getString(text, key);
        if (v == null || v.length() == 0) return null;
        return splitInts(v, ",");
    }

    /** The non-empty lines of a block ('\r' dropped), or null when the block is absent or empty. */
    private static String[] blockRows(String text, String start, String end) {
        String block = extractBlock(text, start, end);
        if (block == null) return null;
        String[] lines = split(block, "\n");
        String[] rows = null;
        for (int i = 0; i < lines.length; i++) {
            String line = lines[i];
            if (line.endsWith("\r")) line = line.substring(0, line.length() - 1);
            // Rows keep their blanks; only all-blank lines are dropped. If every line is blank the
            // result is null, not an empty array.
            if (line.trim().length() > 0) rows = append(rows, line);
        }
        return rows;
    }

    /** Rows of a block; with keySep, the text up to and including keySep is dropped from each row. */
    public static String[][] parseTable(String text, String start, String end, String keySep, String colSep) {
        String[] rows = blockRows(text, start, end);
        if (rows == null) return null;
        String[][] table = new String[rows.length][];
        for (int i = 0; i < rows.length; i++) {
            String row = rows[i];
            int k;
            // Only the first keySep is cut: with "=", "a=b=c" gives "b=c". Rows without keySep
            // stay whole.
            if (keySep != null && (k = row.indexOf(keySep)) >= 0) row = row.substring(k + keySep.length());
            // Fields are not trimmed here; parseShort trims them in parseShortTable.
            table[i] = split(row, colSep);
        }
        return table;
    }

    /** Rows "label=v1,v2,..." of a block as shorts. */
    public static short[][] parseShortTable(String text, String start, String end, String keySep) {
        String[][] table = parseTable(text, start, end, keySep, ",");
        if (table == null) return null;
        short[][] out = new short[table.length][];
        for (int i = 0; i < table.length; i++) {
            out[i] = new short[table[i].length];
            for (int j = 0; j < table[i].length; j++) out[i][j] = parseShort(table[i][j]);
        }
        return out;
    }

    /** Script rows, one a line, fields separated by ',' and trimmed: {command, arg1, ...}. */
    public static String[][] getScriptBlocks(String text, String start, String end) {
        String[][] table = parseTable(text, start, end, null, ",");
        // table is null when the block is absent or empty, and null is then returned.
        for (int i = 0; table != null && i < table.length; i++)
            for (int j = 0; j < table[i].length; j++) table[i][j] = table[i][j].trim();
        return table;
    }

    // ---- splitting and numbers ----

    /** Splits on sep, keeping empty fields. */
    public static String[] split(String s, String sep) {
        if (s == null) return null;
        Vector v = new Vector();
        int from = 0;
        int i;
        while ((i = s.indexOf(sep, from)) >= 0) {
            v.addElement(s.substring(from, i));
            from = i + sep.length();
        }
        // The text after the last separator is always added: "a,,b," gives {"a","","b",""}, and
        // text with no separator gives one field.
        v.addElement(s.substring(from));
        String[] out = new String[v.size()];
        v.copyInto(out);
        return out;
    }

    public static short[] splitShorts(String s, String sep) {
        String[] f = split(s, sep);
        if (f == null) return null;
        short[] out = new short[f.length];
        for (int i = 0; i < f.length; i++) out[i] = parseShort(f[i]);
        return out;
    }

    public static int[] splitInts(String s, String sep) {
        String[] f = split(s, sep);
        if (f == null) return null;
        int[] out = new int[f.length];
        for (int i = 0; i < f.length; i++) out[i] = parseInt(f[i]);
        return out;
    }

    public static byte[] splitBytes(String s, String sep) {
        String[] f = split(s, sep);
        if (f == null) return null;
        byte[] out = new byte[f.length];
        for (int i = 0; i < f.length; i++) out[i] = parseByte(f[i]);
        return out;
    }

    public static String truncateAt(String s, String marker) {
        if (s == null) return null;
        int i = s.indexOf(marker);
        return i < 0 ? s : s.substring(0, i);
    }

    /** Decimal, or hex after "0x"; 0 for null or bad text. */
    public static int parseInt(String s) {
        if (s == null) return 0;
        s = s.trim();
        try {
            boolean neg = s.startsWith("-");
            String d = neg ? s.substring(1) : s;
            int v;
            // Parsing as long and then casting lets "0xFFFFFFFF" become -1, which Integer.parseInt
            // would reject.
            if (d.startsWith("0x") || d.startsWith("0X")) v = (int)Long.parseLong(d.substring(2), 16);
            else v = Integer.parseInt(d);
            // A leading minus applies to hex too: "-0x10" gives -16.
            return neg ? -v : v;
        } catch (Exception e) {
            // Bad text gives 0, which cannot be told apart from a real 0.
            return 0;
        }
    }

    public static short parseShort(String s) {
        return (short)parseInt(s);
    }

    public static byte parseByte(String s) {
        return (byte)parseInt(s);
    }

    // ---- wrapping ----

    /**
     * Lines no wider than width; past width minus the width of "nhung" a line breaks at a space.
     * '\n' breaks, '\r' is dropped. Null for null text, else at least one line.
     */
    public static String[] wrapLines(String text, int width) {
        if (text == null) return null;
        // Past breakWidth, the next space ends the line and is dropped. This leaves room to finish
        // a short word before width forces a break.
        int breakWidth = width - font.stringWidth("nhung");
        Vector lines = new Vector();
        String[] pieces = split(text, "\n");
        for (int p = 0; p < pieces.length; p++) {
            StringBuffer line = new StringBuffer();
            int w = 0;
            String piece = pieces[p];
            for (int i = 0; i < piece.length(); i++) {
                char c = piece.charAt(i);
                if (c == '\r') continue;
                int cw = font.charWidth(c);
                if (c == ' ' && w + cw > breakWidth) {
                    lines.addElement(line.toString());
                    line.setLength(0);
                    w = 0;
                    continue;
                }
                // A break mid-word happens only when a character would pass width. line.length() >
                // 0 means a character wider than width still goes on a line by itself.
                if (w + cw > width && line.length() > 0) {
                    lines.addElement(line.toString());
                    line.setLength(0);
                    w = 0;
                }
                line.append(c);
                w += cw;
            }
            // Each piece adds its last line even when empty, so "a\n\nb" keeps the blank line and
            // "" gives {""}.
            lines.addElement(line.toString());
        }
        String[] out = new String[lines.size()];
        lines.copyInto(out);
        return out;
    }

    /** Splits on sep, then wraps each piece. */
    public static String[] wrapLines(String text, String sep, int width) {
        String[] pieces = split(text, sep);
        if (pieces == null) return null;
        String[] out = null;
        for (int p = 0; p < pieces.length; p++) {
            String[] lines = wrapLines(pieces[p], width);
            // Each piece wraps to at least one line, so out is non-null whenever text is non-null.
            for (int i = 0; i < lines.length; i++) out = append(out, lines[i]);
        }
        return out;
    }

    // ---- arrays: each returns a new array; a null array counts as empty ----

    public static int[] append(int[] a, int v) {
        int n = a == null ? 0 : a.length;
        // Every call copies the whole array, so adding items one by one copies the array each
        // time.
        int[] out = new int[n + 1];
        if (n > 0) System.arraycopy(a, 0, out, 0, n);
        out[n] = v;
        return out;
    }

    public static short[] append(short[] a, int v) {
        int n = a == null ? 0 : a.length;
        short[] out = new short[n + 1];
        if (n > 0) System.arraycopy(a, 0, out, 0, n);
        // The cast wraps: 40000 becomes -25536.
        out[n] = (short)v;
        return out;
    }

    public static byte[] append(byte[] a, int v) {
        int n = a == null ? 0 : a.length;
        byte[] out = new byte[n + 1];
        if (n > 0) System.arraycopy(a, 0, out, 0, n);
        // The cast keeps the low 8 bits: 300 becomes 44.
        out[n] = (byte)v;
        return out;
    }

    public static boolean[] append(boolean[] a, boolean v) {
        int n = a == null ? 0 : a.length;
        boolean[] out = new boolean[n + 1];
        if (n > 0) System.arraycopy(a, 0, out, 0, n);
        out[n] = v;
        return out;
    }

    public static String[] append(String[] a, String v) {
        int n = a == null ? 0 : a.length;
        String[] out = new String[n + 1];
        if (n > 0) System.arraycopy(a, 0, out, 0, n);
        out[n] = v;
        return out;
    }

    public static short[][] append(short[][] a, short[] v) {
        int n = a == null ? 0 : a.length;
        short[][] out = new short[n + 1][];
        if (n > 0) System.arraycopy(a, 0, out, 0, n);
        out[n] = v;
        return out;
    }

    public static String[][] append(String[][] a, String[] v) {
        int n = a == null ? 0 : a.length;
        String[][] out = new String[n + 1][];
        if (n > 0) System.arraycopy(a, 0, out, 0, n);
        out[n] = v;
        return out;
    }

    public static boolean contains(int[] a, int v) {
        for (int i = 0; a != null && i < a.length; i++) if (a[i] == v) return true;
        return false;
    }

    public static boolean contains(short[] a, int v) {
        for (int i = 0; a != null && i < a.length; i++) if (a[i] == v) return true;
        return false;
    }

    /** Removes the first element equal to v; null when nothing is left. */
    public static int[] removeValue(int[] a, int v) {
        // Only the first match is removed; when v is absent the same array comes back.
        for (int i = 0; a != null && i < a.length; i++) if (a[i] == v) return removeAt(a, i);
        return a;
    }

    /** The removes by index return null when nothing is left. */
    public static int[] removeAt(int[] a, int index) {
        // An out-of-range index returns the same array, not a copy.
        if (a == null || index < 0 || index >= a.length) return a;
        // Null rather than an empty array, in line with the appends that treat null as empty.
        if (a.length == 1) return null;
        int[] out = new int[a.length - 1];
        System.arraycopy(a, 0, out, 0, index);
        // Example: removing index 1 from {4,5,6} gives {4,6}.
        System.arraycopy(a, index + 1, out, index, a.length - index - 1);
        return out;
    }

    public static short[] removeAt(short[] a, int index) {
        if (a == null || index < 0 || index >= a.length) return a;
        if (a.length == 1) return null;
        short[] out = new short[a.length - 1];
        System.arraycopy(a, 0, out, 0, index);
        System.arraycopy(a, index + 1, out, index, a.length - index - 1);
        return out;
    }

    public static short[][] removeAt(short[][] a, int index) {
        if (a == null || index < 0 || index >= a.length) return a;
        if (a.length == 1) return null;
        short[][] out = new short[a.length - 1][];
        System.arraycopy(a, 0, out, 0, index);
        System.arraycopy(a, index + 1, out, index, a.length - index - 1);
        return out;
    }

    public static String[] removeAt(String[] a, int index) {
        if (a == null || index < 0 || index >= a.length) return a;
        if (a.length == 1) return null;
        String[] out = new String[a.length - 1];
        System.arraycopy(a, 0, out, 0, index);
        System.arraycopy(a, index + 1, out, index, a.length - index - 1);
        return out;
    }

    // ---- drawing ----

    /** Text in color with a 1-pixel outline in outlineColor. */
    public static void drawText(Graphics g, String s, int x, int y, int color, int outlineColor, int anchor) {
        if (s == null) return;
        // Four copies offset by one pixel in outlineColor form the outline; the centre copy drawn
        // last sits on top.
        g.setColor(outlineColor);
        g.drawString(s, x - 1, y, anchor);
        g.drawString(s, x + 1, y, anchor);
        g.drawString(s, x, y - 1, anchor);
        g.drawString(s, x, y + 1, anchor);
        g.setColor(color);
        g.drawString(s, x, y, anchor);
    }

    /** The highlighted row of a list, centred at x. */
    public static void drawSelectedText(Graphics g, String s, int x, int y) {
        // 17 is HCENTER|TOP (1|16); the fill is 0xFFF000 and the outline 0xF21F03.
        drawText(g, s, x, y, 16773120, 15867651, 17);
    }

    /** Cell index of a sheet of fw x fh cells, read row by row. */
    public static void drawFrame(Graphics g, Image img, int fw, int fh, int index, int x, int y, int anchor) {
        if (img == null) return;
        int cols = img.getWidth() / fw;
        // A sheet narrower than one cell still counts one column, so the division below never
        // divides by zero.
        if (cols < 1) cols = 1;
        // Example: a sheet 64 wide with fw 16 has 4 columns, so index 5 is taken from x 16, y fh.
        g.drawRegion(img, index % cols * fw, index / cols * fh, fw, fh, 0, x, y, anchor);
    }

    /** Decimal digits from a strip where digit d is at x = d * dw; cell 10 is the minus sign. */
    public static void drawNumber(Graphics g, int value, int x, int y, Image digits, int dw, int dh, int anchor) {
        String s = String.valueOf(value);
        if (digits == null) {
            g.drawString(s, x, y, anchor);
            return;
        }
        int w = s.length() * dw;
        // Each digit is drawn at TOP|LEFT (20), so the anchor is applied by hand. Three digits 8
        // wide, HCENTER at x 100, start at x 88.
        if ((anchor & Graphics.HCENTER) != 0) x -= w / 2;
        else if ((anchor & Graphics.RIGHT) != 0) x -= w;
        if ((anchor & Graphics.VCENTER) != 0) y -= dh / 2;
        else if ((anchor & (Graphics.BOTTOM | Graphics.BASELINE)) != 0) y -= dh;
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            // Cell 10 means a strip must be 11 * dw wide for negative numbers.
            int cell = c == '-' ? 10 : c - '0';
            g.drawRegion(digits, cell * dw, 0, dw, dh, 0, x + i * dw, y, 20);
        }
    }

    public static int digitCount(int value) {
        int n = 1;
        while ((value /= 10) != 0) n++;
        return n;
    }

    /** Rectangle overlap; a side of 0 counts as one pixel, so a point (w = h = 0) can hit. */
    public static boolean intersects(int x1, int y1, int w1, int h1, int x2, int y2, int w2, int h2) {
        // Only zero sizes are widened; negative sizes are left as they are.
        if (w1 == 0) w1 = 1;
        if (h1 == 0) h1 = 1;
        if (w2 == 0) w2 = 1;
        if (h2 == 0) h2 = 1;
        // The strict '<' means rectangles that only share an edge do not overlap.
        return x1 < x2 + w2 && x2 < x1 + w1 && y1 < y2 + h2 && y2 < y1 + h1;
    }
}
