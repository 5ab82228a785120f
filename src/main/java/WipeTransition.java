/*
 * Each draw call both paints the current step and advances it, so the wipe moves one step per
 * frame until progress passes its limit, and gameplay control stays off while it runs. setMode
 * must come before start, which picks the starting progress from the mode.
 */
import javax.microedition.lcdui.Graphics;

/**
 * Screen transition drawn over gameplay; modeBars, which is 0, is sweeping bars, and modeTiles,
 * which is 1, is shrinking squares.
 */
public final class WipeTransition {
	private byte mode;
	private static byte modeBars;
	private static byte modeTiles;
	private static byte modeReserved;
	private static byte modeReserved2;
	public static byte defaultMode;
	private boolean running;
	private boolean restarting;
	private int progress;
	private int tileSize;

	public WipeTransition() {
		this.tileSize = 30;
	}

	public final void setMode(int mode) {
		this.mode = (byte)mode;
	}

	public final void start() {
		this.running = true;
		this.restarting = false;
		if(this.mode == modeBars) {
			this.progress = 0;
		} else if(this.mode == modeTiles) {
			this.progress = this.tileSize;
		}
	}

	public final boolean isRunning() {
		return this.running;
	}

	public final void draw(Graphics graphics) {
		if(this.mode == modeBars) {
			// Vertical bars sweeping from left to right
			if(this.running) {
				// wipeAllowsControl is false while the wipe runs and true once it ends.
				GameScreen2.instance.gameplayScreen.wipeAllowsControl = false;
				graphics.setColor(0);
				// Strips 4, 8, 12 and 16 pixels wide sit 20 pixels apart starting at progress,
				// then a solid block runs from progress + 80 to the right edge, so the uncovered
				// area grows from the left.
				graphics.fillRect(this.progress, 0, 4, GameScreen2.instance.getHeight());
				graphics.fillRect(this.progress + 20, 0, 8, GameScreen2.instance.getHeight());
				graphics.fillRect(this.progress + 40, 0, 12, GameScreen2.instance.getHeight());
				graphics.fillRect(this.progress + 60, 0, 16, GameScreen2.instance.getHeight());
				graphics.fillRect(this.progress + 80, 0, GameScreen2.instance.getWidth(), GameScreen2.instance.getHeight());
				if(!DeviceInfo.model.equals("D608") && !DeviceInfo.model.equals("N7610") && !DeviceInfo.model.equals("E398") && !DeviceInfo.model.equals("L6") && !DeviceInfo.model.equals("L7") && !DeviceInfo.model.equals("K1") && !DeviceInfo.model.equals("N6230i")) {
					this.progress += 20;
				} else {
					this.progress += 30;
				}

				// Example: on a 176-pixel screen with a step of 20, progress reaches 180 on the
				// ninth frame and the wipe ends.
				if(this.progress > GameScreen2.instance.getWidth()) {
					this.running = false;
					GameScreen2.instance.gameplayScreen.wipeAllowsControl = true;
				}
			}
		} else if(this.mode == modeTiles) {
			// Grid of shrinking squares
			byte columns = (byte)(GameScreen2.instance.screenWidth / this.tileSize + 1);
			// One extra row and column cover a partial tile at the edge; for example, 176 / 30 + 1
			// gives 6 columns.
			byte rows = (byte)(GameScreen2.instance.screenHeight / this.tileSize + 1);
			graphics.setColor(0);
			if(this.running) {
				GameScreen2.instance.gameplayScreen.wipeAllowsControl = false;

				for(int column = 0; column < columns; ++column) {
					for(int row = 0; row < rows; ++row) {
						// Each square starts at its tile's top-left corner and shrinks from the
						// full 30 pixels; at a step of 3 it is drawn 11 times, the last at size 0.
						graphics.fillRect(column * this.tileSize, row * this.tileSize, this.progress, this.progress);
					}
				}

				if(!DeviceInfo.model.equals("D608") && !DeviceInfo.model.equals("N7610") && !DeviceInfo.model.equals("E398") && !DeviceInfo.model.equals("L6") && !DeviceInfo.model.equals("L7") && !DeviceInfo.model.equals("K1") && !DeviceInfo.model.equals("N6230i")) {
					this.progress -= 3;
				} else {
					this.progress -= 5;
				}

				if(this.progress < 0) {
					this.running = false;
					GameScreen2.instance.gameplayScreen.wipeAllowsControl = true;
				}
			}

		}
	}

	static {
		// defaultMode 2 matches neither branch of draw.
		modeBars = 0;
		modeTiles = 1;
		defaultMode = 2;
	}
}
