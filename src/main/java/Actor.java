/*
 * Abstract base for drawable objects. It holds position, size, visibility, layer, draw offset and
 * an active flag, and leaves frame drawing, bounds, per-mode frame rectangles and overlay drawing
 * to subclasses.
 */
import javax.microedition.lcdui.Graphics;

public abstract class Actor {
    public short x;
    public short y;
    public short width;
    public short height;
    public boolean visible = true;
    public byte layer;
    public short offsetX;
    public short offsetY;
    public boolean active = true;

    public final void setPosition(int px, int py) {
        x = (short) px;
        y = (short) py;
    }

    public abstract void drawFrame(Graphics graphics);

    public abstract short[] getBounds();

    public abstract short[] getFrameRects(int mode);

    public abstract void drawOverlay(Graphics graphics);
}
