import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * An .av animation: sequences of frames cut from one image.
 *
 * File layout: UTF-8 text, one "key=value" a line (ScriptParser's config rules):
 * <pre>
 * image=ph.png                  the sheet; a relative name means /pub/<name> (ResourceCache rule)
 * bounds=-8,-24,16,24           x,y,w,h of the body relative to the anchor point
 * seq0=0,0,16,24,-8,-24         frames of sequence 0, six numbers each:
 *                               srcX,srcY,w,h of the cell in the sheet, dx,dy of its top-left
 *                               corner from the anchor point
 * seq1=...                      sequences are numbered from 0 without gaps
 * </pre>
 * Sample: src/main/resources/av/long1.av (sheet /pub/long1.png). A flipped frame is mirrored
 * about the anchor.
 */
public final class CachedResource {
    public String url;
    private String imageName;
    private short[] bodyBounds = new short[4];
    private short[][] sequences;
    private String[] varKeys;
    private String[] varVals;
    private Image image;

    /** Reads and parses the file; false when it is missing. */
    public final boolean prepare(String url) {
        this.url = url;
        byte[] data = ScriptParser.readBytes(url);
        if (data == null) return false;
        String text;
        try {
            // A file that does not decode counts as missing.
            text = new String(data, "UTF-8");
        } catch (Exception e) {
            return false;
        }
        imageName = ScriptParser.getString(text, "image");
        short[] b = ScriptParser.getShortArray(text, "bounds");
        // bounds is kept only with exactly four numbers; otherwise the zero box stays.
        if (b != null && b.length == 4) bodyBounds = b;
        short[] seq;
        // Sequences are read until the first missing number, so a gap ends the list.
        for (int i = 0; (seq = ScriptParser.getShortArray(text, "seq" + i)) != null; i++)
            sequences = ScriptParser.append(sequences, seq);
        return true;
    }

    /** Loads the sheet, recoloured from srcColors to dstColors when they are given. */
    public final void setup(String type, String[] varKeys, String[] varVals, int[] srcColors, int[] dstColors, int n, boolean flipped, boolean b, int scope) {
        this.varKeys = varKeys;
        this.varVals = varVals;
        // Without an image key nothing is loaded and draw shows nothing.
        if (imageName == null) return;
        // Only an unrecoloured sheet goes through the scoped cache; a recoloured one is read and
        // rebuilt each time.
        if (srcColors == null && dstColors == null) {
            image = ResourceCache.loadImageScoped(imageName, scope);
            return;
        }
        String path = ScriptParser.isAbsolute(imageName) ? imageName : "/pub/" + ScriptParser.baseName(imageName);
        byte[] data = ChunkCodec.replacePalette(ScriptParser.readImageFile(path), srcColors, dstColors);
        try {
            if (data != null) image = Image.createImage(data, 0, data.length);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public final boolean matches(String url, String[] k, String[] v) {
        return this.url.equals(url) && same(varKeys, k) && same(varVals, v);
    }

    private static boolean same(String[] a, String[] b) {
        // Two null arrays match; one null does not.
        if (a == null || b == null) return a == b;
        if (a.length != b.length) return false;
        for (int i = 0; i < a.length; i++)
            if (!ScriptParser.sameName(a[i], b[i])) return false;
        return true;
    }

    public final int sequenceCount() {
        return sequences == null ? 0 : sequences.length;
    }

    public final int frameCount(int seq) {
        if (sequences == null || seq < 0 || seq >= sequences.length) return 0;
        // Six numbers a frame: 12 numbers make 2 frames.
        return sequences[seq].length / 6;
    }

    public final short[] bounds() {
        return bodyBounds;
    }

    /** Hit and attack boxes: the format has none. */
    public final short[] rects(int seq, int frame, int x, int y, int mode, boolean flipped) {
        return null;
    }

    public final void draw(Graphics g, int seq, int frame, int x, int y, boolean flipped) {
        // An out-of-range sequence or frame draws nothing.
        if (image == null || frame < 0 || frame >= frameCount(seq)) return;
        short[] f = sequences[seq];
        int i = frame * 6;
        if (flipped)
            g.drawRegion(image, f[i], f[i + 1], f[i + 2], f[i + 3], Sprite.TRANS_MIRROR, x - f[i + 4] - f[i + 2], y + f[i + 5], 20);
        else
            g.drawRegion(image, f[i], f[i + 1], f[i + 2], f[i + 3], Sprite.TRANS_NONE, x + f[i + 4], y + f[i + 5], 20);
    }
}
