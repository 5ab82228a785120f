/*
 * Draws a character through a wrapped animation, choosing the animation sequence from direction
 * and stepping it once every third game frame. Both boxes are {x offset, y offset, width, height}
 * relative to the sprite's position. getBounds returns collisionBox as it is, while getFrameRects
 * shifts drawBox to screen coordinates and drawOverlay outlines it.
 */
import javax.microedition.lcdui.Graphics;

public final class AnimatedSprite extends Actor {
    private AnimatedSprite2 animation;
    public short depth;
    private byte flags;
    public byte direction;
    public short state;
    public short[][] frameTable;
    public short[][] hitBoxes;
    public byte layerOrder;
    public byte alpha = 0;
    private short[] collisionBox;
    private short[] drawBox;

    public AnimatedSprite(final AnimatedSprite2 animation) {
        this.animation = animation;
        this.collisionBox = new short[] { -9, -19, 18, 19 };
        this.drawBox = new short[] { -12, -12, 24, 12 };
    }

    public AnimatedSprite() {
        this.width = 18;
        this.height = 17;
        // With width 18 and height 17, this gives a collision box of {-9, -17, 18, 17}, reaching
        // up from the feet, and a draw box of {-9, -8, 18, 8}.
        this.collisionBox = new short[] { (short)(-this.width / 2), (short)(-this.height), this.width, this.height };
        this.drawBox = new short[] { (short)(-this.width / 2), (short)(-(this.height / 2)), this.width, (short)(this.height / 2) };
    }

    public final void update(final int n) {
    }

    public final void drawFrame(final Graphics graphics) {
        if (!this.visible) {
            return;
        }
        this.animation.setSequence(this.direction);
        this.animation.x = this.x;
        this.animation.y = this.y;
        this.animation.drawFrame(graphics);
        if (GameScreen2.instance.frameCounter % 3 == 0) {
            this.animation.nextFrame(true);
        }
    }

    public final short[] getFrameRects(final int n) {
        return new short[] { (short)(this.x + this.drawBox[0]), (short)(this.y + this.drawBox[1]), this.drawBox[2], this.drawBox[3] };
    }

    /**
     * Returns the field itself, so a caller that changes the array changes the sprite's box.
     */
    public final short[] getBounds() {
        return this.collisionBox;
    }

    public final void drawOverlay(final Graphics graphics) {
        graphics.drawRect(this.x + this.drawBox[0], this.y + this.drawBox[1], this.drawBox[2], this.drawBox[3]);
    }
}
