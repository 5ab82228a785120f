import javax.microedition.lcdui.Graphics;

/**
 * A character: the hero, a party member or an NPC on the map. Built by GameSession.createRole.
 * x, y is the foot point in world pixels; the sprite's sequence d is the facing d (0 down, 1 up,
 * 2 left, 3 right).
 */
public final class Actor2 {
    public short x;
    public short y;
    public short width = 16;
    public short height = 24;
    // 1 = present in the world's actor list.
    public byte active = 1;
    public byte direction;
    public short roleId;
    public String name;
    // [0] level, [1] exp, [2] exp for next level, [3] HP, [4] base max HP, [5] MP, [6] base max MP,
    // [7..10] base attack, defense, magic attack, magic defense, [11] free points, [12] base
    // agility, [13] max HP, [14] max MP, [15] attack, [16] defense, [17] magic attack, [18] magic
    // defense, [19] agility, [20] critical.
    public int[] stats = new int[21];
    public byte jobIndex;
    public byte jobRank;
    public Equip[] equipment = new Equip[6];
    public short[] equippedIds = new short[6];
    public Skill[] skills;
    public String spritePath;
    public byte[] statusLevels;
    public AnimatedSprite2 sprite;
    public Object cache;
    public boolean fainted;
    public boolean weak;
    public boolean walking;
    public boolean jittering;
    public boolean animating;
    public int actionId;
    public int actionCount;
    public int actionSpeed;
    // moveTo target; moving while set.
    private boolean moving;
    private short targetX;
    private short targetY;
    private short lastX;
    private short lastY;
    private int ticks;

    public void setPosition(int px, int py) {
        x = (short) px;
        y = (short) py;
    }

    public void setDirection(int dir) {
        direction = (byte) dir;
        refresh();
    }

    // Shows the facing on the sprite.
    public void refresh() {
        if (sprite != null && !animating) {
            sprite.setSequence(direction);
        }
    }

    // Nothing to keep: the world takes the hero's box from x, y (GameplayScreen.footBox).
    public void updateBounds() {
    }

    // Walks to (tx, ty) in the following frames, 3 px a frame.
    public void moveTo(int tx, int ty) {
        targetX = (short) tx;
        targetY = (short) ty;
        moving = true;
    }

    public void resetState() {
        moving = false;
        animating = false;
        actionCount = 0;
        if (sprite != null) {
            sprite.setFrame(0);
        }
        refresh();
    }

    // One frame: the moveTo walk, the scripted action loop and the walk animation.
    public void update() {
        ticks++;
        boolean stepped = false;
        if (moving) {
            // x is walked first and y only once dx is 0, so the path is L-shaped and the facing
            // follows the axis moved.
            int dx = targetX - x;
            int dy = targetY - y;
            if (dx != 0) {
                // Each step is clamped to 3 px: from x 0 to a target of 7 the walk goes 3, 6, 7.
                x += dx > 3 ? 3 : (dx < -3 ? -3 : dx);
                direction = (byte) (dx > 0 ? 3 : 2);
            } else if (dy != 0) {
                y += dy > 3 ? 3 : (dy < -3 ? -3 : dy);
                direction = (byte) (dy > 0 ? 0 : 1);
            }
            // Arrival clears moving, so later frames leave x, y alone.
            moving = x != targetX || y != targetY;
            refresh();
        }
        // Compared with last frame's position, so a setPosition move also counts as a step and
        // animates.
        stepped = x != lastX || y != lastY;
        lastX = x;
        lastY = y;
        if (sprite == null) {
            return;
        }
        if (animating) {
            // An actionSpeed of 0 or 1 advances every frame; 3 advances on every third tick.
            if (actionSpeed <= 1 || ticks % actionSpeed == 0) {
                // actionCount drops only when the last frame of the sequence is shown, so it
                // counts whole loops; at 0 the facing pose returns.
                if (sprite.getFrameIndex() >= sprite.getCurrentFrameCount() - 1 && --actionCount <= 0) {
                    animating = false;
                    sprite.setFrame(0);
                    refresh();
                } else {
                    sprite.nextFrame(true);
                }
            }
        } else if (!stepped) {
            // Standing still shows frame 0.
            sprite.setFrame(0);
        } else if (ticks % 2 == 0) {
            // Walking advances a frame every second tick.
            sprite.nextFrame(true);
        }
    }

    // Draws the sprite at the foot point; g is already translated to world coordinates.
    public void draw(Graphics g) {
        if (sprite == null) {
            return;
        }
        // Jitter moves the sprite 1 px right on even ticks.
        sprite.x = (short) (jittering && ticks % 2 == 0 ? x + 1 : x);
        sprite.y = y;
        sprite.drawFrame(g);
    }
}
