/*
 * Runs as a per-frame state machine inside draw: state 2 plays the intro list, state 1 shows the
 * music question, and any other value, including the initial 0, only clears the screen to black.
 * In state 2, each entry is loaded the first time it becomes current, drawn over its background
 * colour, and held until its delay in frameDelays has passed since lastFrameTime. Then index moves
 * on; after the last entry, finished is set and control passes to the music question or the title
 * menu. introFiles, bgColors and frameDelays are parallel arrays read through the same index.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Plays the startup intro listed in SharedState.introFiles one entry at a time, then either asks
 * about music or starts the game.
 */
public final class IntroPlayer {
    public byte state;
    private Image currentImage;
    private AnimatedSprite2 animation;
    /**
     * Holds one flag per entry; it stays null when introFiles is null.
     */
    private boolean[] loaded;
    private byte index;
    /**
     * Refers to the shared array, so nulling this field later leaves SharedState.introFiles
     * untouched.
     */
    private String[] fileNames = SharedState.introFiles;
    private int[] bgColors;
    private short[] frameDelays = SharedState.frameDelays;
    /**
     * Set in the constructor, so the first entry's delay also counts any time spent before state
     * becomes 2.
     */
    private long lastFrameTime;
    boolean finished;
    private Image musicIcon;

    public IntroPlayer() {
        this.bgColors = SharedState.bgColors;
        if (this.fileNames != null) {
            this.loaded = new boolean[this.fileNames.length];
        }
        this.musicIcon = ResourceCache.loadImage("/pic/musicIcon.gf");
        this.lastFrameTime = System.currentTimeMillis();
        OverlayHints.setState(3);
    }

    public final void draw(final Graphics graphics) {
        // The whole canvas is cleared before the clip shrinks to the device screen size, so later
        // drawing is limited to that area.
        graphics.setColor(0);
        graphics.setClip(0, 0, GameScreen2.instance.screenWidth, GameScreen2.instance.screenHeight);
        graphics.fillRect(0, 0, GameScreen2.instance.screenWidth, GameScreen2.instance.screenHeight);
        graphics.setClip(0, 0, DeviceInfo.screenSize[0], DeviceInfo.screenSize[1]);
        if (this.state == 1) {
            if (this.musicIcon != null) {
                // Anchor 33 is HCENTER|BOTTOM, so the icon's bottom edge sits 4 pixels above the
                // top of the question line.
                graphics.drawImage(this.musicIcon, DeviceInfo.screenSize[0] / 2, DeviceInfo.screenSize[1] / 2 - ScriptParser.lineHeight - 4, 33);
            }
            final String[] hintLines = ScriptParser.wrapLines("(Tắt nhạc giúp chơi mượt hơn)", "\r\n", DeviceInfo.screenSize[0] - 20);
            graphics.setColor(16777113);
            graphics.drawString("Bạn có muốn bật nhạc không?", DeviceInfo.screenSize[0] / 2, DeviceInfo.screenSize[1] / 2 - ScriptParser.lineHeight, 17);
            graphics.setColor(16711680);
            // Hint lines start at the screen centre, just below the question, one lineHeight
            // apart.
            for (int i = 0; hintLines != null && i < hintLines.length; ++i) {
                graphics.drawString(hintLines[i], DeviceInfo.screenSize[0] / 2, DeviceInfo.screenSize[1] / 2 + ScriptParser.lineHeight * i, 17);
            }
            graphics.setColor(16777215);
            // These models have their soft keys swapped
            if (DeviceInfo.model.equals("E2") || DeviceInfo.model.equals("E398") || DeviceInfo.model.equals("L6") || DeviceInfo.model.equals("L7") || DeviceInfo.model.equals("K1") || DeviceInfo.model.equals("V8")) {
                graphics.drawString("Không", 2, DeviceInfo.screenSize[1] - 2, 36);
                graphics.drawString("Có", DeviceInfo.screenSize[0] - 2, DeviceInfo.screenSize[1] - 2, 40);
            }
            else {
                graphics.drawString("Có", 2, DeviceInfo.screenSize[1] - 2, 36);
                graphics.drawString("Không", DeviceInfo.screenSize[0] - 2, DeviceInfo.screenSize[1] - 2, 40);
            }
            return;
        }
        if (this.state != 2) {
            return;
        }
        // Orange 0xFF9200 backdrop; it stays visible while an image entry has not loaded and after
        // the list has finished.
        graphics.setColor(16749056);
        graphics.setClip(0, 0, GameScreen2.instance.screenWidth, GameScreen2.instance.screenHeight);
        graphics.fillRect(0, 0, GameScreen2.instance.screenWidth, GameScreen2.instance.screenHeight);
        graphics.setClip(0, 0, DeviceInfo.screenSize[0], DeviceInfo.screenSize[1]);
        if (this.finished) {
            return;
        }
        // Load the current intro entry once
        if (!this.loaded[this.index]) {
            if (this.fileNames[this.index].toLowerCase().endsWith(".av")) {
                (this.animation = new AnimatedSprite2()).load(this.fileNames[this.index]);
                this.animation.setPosition(DeviceInfo.screenSize[0] / 2, DeviceInfo.screenSize[1] / 2);
            }
            else if (this.fileNames[this.index].toLowerCase().endsWith(".png") || this.fileNames[this.index].toLowerCase().endsWith(".gf")) {
                this.currentImage = ResourceCache.loadImage(this.fileNames[this.index]);
            }
            // The entry is marked even when loading yields null, so each entry is loaded at most
            // once.
            this.loaded[this.index] = true;
        }
        if (this.fileNames[this.index].toLowerCase().endsWith(".png") || this.fileNames[this.index].toLowerCase().endsWith(".gf")) {
            if (this.currentImage == null) {
                return;
            }
            int bgColor = 0;
            if (this.bgColors != null) {
                // bgColors is indexed per entry and must be at least as long as introFiles when
                // present.
                bgColor = this.bgColors[this.index];
            }
            graphics.setColor(bgColor);
            graphics.fillRect(0, 0, GameScreen2.instance.screenWidth, GameScreen2.instance.screenHeight);
            graphics.drawImage(this.currentImage, DeviceInfo.screenSize[0] / 2, DeviceInfo.screenSize[1] / 2, 3);
            // Timing example: with a 2000 ms delay and the entry shown at 10000 ms, the first
            // frame after 12000 ms moves on, and the next entry loads on the following frame.
            if (System.currentTimeMillis() - this.lastFrameTime > this.frameDelays[this.index]) {
                if (this.index < this.fileNames.length - 1) {
                    ++this.index;
                    this.lastFrameTime = System.currentTimeMillis();
                    return;
                }
                graphics.setColor(0);
                graphics.fillRect(0, 0, GameScreen2.instance.screenWidth, GameScreen2.instance.screenHeight);
                // fileNames is not read again, because finished makes draw return early from now
                // on.
                this.fileNames = null;
                this.finished = true;
                // musicPrompt decides whether to ask about music (state 1) or open the title menu
                // directly.
                if (DeviceInfo.musicPrompt) {
                    this.state = 1;
                }
                else {
                    Main.instance.showTitleMenu();
                }
            }
        }
        else {
            if (!this.fileNames[this.index].toLowerCase().endsWith(".av") || this.animation == null) {
                return;
            }
            int bgColor = 0;
            if (this.bgColors != null) {
                bgColor = this.bgColors[this.index];
            }
            graphics.setColor(bgColor);
            graphics.fillRect(0, 0, GameScreen2.instance.screenWidth, GameScreen2.instance.screenHeight);
            // The animation is drawn every frame but advanced only on every third frameCounter
            // value, and not in the frame where the entry times out.
            this.animation.drawFrame(graphics);
            if (System.currentTimeMillis() - this.lastFrameTime > this.frameDelays[this.index]) {
                if (this.index < this.fileNames.length - 1) {
                    ++this.index;
                    this.lastFrameTime = System.currentTimeMillis();
                    return;
                }
                graphics.setColor(0);
                graphics.fillRect(0, 0, GameScreen2.instance.screenWidth, GameScreen2.instance.screenHeight);
                this.fileNames = null;
                this.finished = true;
                if (DeviceInfo.musicPrompt) {
                    this.state = 1;
                    return;
                }
                Main.instance.showTitleMenu();
            }
            else if (GameScreen2.instance.frameCounter % 3 == 0) {
                this.animation.nextFrame(false);
            }
        }
    }
}
