/*
 * Wraps a CachedResource animation as an Actor, keeping a current sequence, a current frame and a
 * horizontal flip flag. The load methods get the resource from ResourceCache or build one
 * directly. setSequence, setFrame and nextFrame move the two indices within the counts the
 * resource reports. Drawing, rectangle queries and bounds pass the current indices, the actor's x
 * and y, and the flip flag to the resource. The flip flag is read at load time, so set it before
 * calling load or loadWithFlags.
 */
import javax.microedition.lcdui.Graphics;

public final class AnimatedSprite2 extends Actor
{
	public CachedResource animation;
	private short sequenceIndex;
	private short frameIndex;
	boolean flipped;
	public final int getSequenceIndex() {
		return this.sequenceIndex;
	}
	public final int getSequenceCount() {
		if (this.animation != null) {
			return this.animation.sequenceCount();
		}
		return 0;
	}
	/**
	 * Returns the rectangle set of the given mode for the current sequence and frame, at the
	 * sprite's position and flip, or null while nothing is loaded.
	 */
	public final short[] getFrameRects(final int mode) {
		if (this.animation != null) {
			return this.animation.rects(this.sequenceIndex, this.frameIndex, this.x, this.y, mode, this.flipped);
		}
		return null;
	}
	public final short[] getRectsAt(final int sequence, final int frame, final int mode) {
		if (this.animation != null) {
			return this.animation.rects(sequence, frame, this.x, this.y, mode, this.flipped);
		}
		return null;
	}
	public final int getFrameIndex() {
		return this.frameIndex;
	}
	public final int getCurrentFrameCount() {
		if (this.sequenceIndex >= 0 && this.animation != null) {
			return this.animation.frameCount(this.sequenceIndex);
		}
		return 0;
	}
	/**
	 * The guard checks the current sequence index, not the argument, and the count comes from the
	 * resource; with no animation the result is 0.
	 */
	public final int getFrameCount(final int sequence) {
		if (this.sequenceIndex >= 0 && this.animation != null) {
			return this.animation.frameCount(sequence);
		}
		return 0;
	}
	/**
	 * Unflipped, this returns the resource's own array; flipped, it returns a new {x, y, width,
	 * height} whose x is mirrored about zero: x -10 with width 30 (spanning -10..20) becomes x -20
	 * (spanning -20..10). An animation must be loaded.
	 */
	public final short[] getBounds() {
		if (!this.flipped) {
			return this.animation.bounds();
		}
		final short[] bounds = this.animation.bounds();
		// Mirror the bounds horizontally
		return new short[] { (short)(-(bounds[0] + bounds[2])), bounds[1], bounds[2], bounds[3] };
	}
	/**
	 * On the last frame it wraps to 0 when endless is set; otherwise it stays there, so a one-shot
	 * sequence holds its final frame.
	 */
	public final void nextFrame(final boolean endless) {
		if (this.frameIndex < this.getFrameCount(this.sequenceIndex) - 1) {
			this.frameIndex++;
		}
		else if (endless) {
			this.frameIndex = 0;
		}
	}
	public final void drawFrame(final Graphics graphics) {
		if (this.visible && this.animation != null) {
			this.animation.draw(graphics, this.sequenceIndex, this.frameIndex, this.x, this.y, this.flipped);
		}
	}
	public final void drawOverlay(final Graphics graphics) {
		// Outlines the rectangle sets of modes 1, 2 and 3, each in its own color. Each set is a
		// flat array read four shorts at a time as x, y, width, height, and a null set is skipped.
		short[] rectangles = this.getRectsAt(this.sequenceIndex, this.frameIndex, 1);
		graphics.setColor(16711680);
		for (int i = 0; rectangles != null && i < rectangles.length; i += 4) {
			graphics.drawRect(rectangles[i], rectangles[i + 1], rectangles[i + 2], rectangles[i + 3]);
		}
		rectangles = this.getRectsAt(this.sequenceIndex, this.frameIndex, 2);
		graphics.setColor(255);
		for (int j = 0; rectangles != null && j < rectangles.length; j += 4) {
			graphics.drawRect(rectangles[j], rectangles[j + 1], rectangles[j + 2], rectangles[j + 3]);
		}
		rectangles = this.getRectsAt(this.sequenceIndex, this.frameIndex, 3);
		graphics.setColor(16711935);
		for (int k = 0; rectangles != null && k < rectangles.length; k += 4) {
			graphics.drawRect(rectangles[k], rectangles[k + 1], rectangles[k + 2], rectangles[k + 3]);
		}
	}
	public final boolean load(final String path) {
		this.animation = ResourceCache.openEntry(path, null, null, null, this.flipped, 0);
		if (this.animation != null) {
			return true;
		}
		return false;
	}
	public final boolean loadWithFlags(final String path, final int flags) {
		this.animation = ResourceCache.openEntry(path, null, null, null, this.flipped, flags);
		if (this.animation != null) {
			return true;
		}
		return false;
	}
	/**
	 * Without value arrays, the entry is opened through the cache unflipped. With them, a fresh
	 * resource is prepared from the path and set up with those arrays, and the call reports
	 * success once prepare accepts the path.
	 */
	public final boolean loadSequences(final String path, final String blob, final String[] names, final String[] labels, final int[] values, final int[] extraValues, final int flags) {
		if (values == null && extraValues == null) {
			this.animation = ResourceCache.openEntry(path, blob, null, null, false, flags);
			if (this.animation != null) {
				return true;
			}
		}
		else {
			this.animation = new CachedResource();
			if (this.animation.prepare(path)) {
				this.animation.setup(blob, null, null, values, extraValues, -1, this.flipped, false, flags);
				return true;
			}
		}
		return false;
	}
	public final void setSequence(final int sequence) {
		// Negative sequences are ignored outright; a sequence past the last is not taken, but the
		// frame is still clamped against whichever sequence is current.
		if (sequence < 0) {
			return;
		}
		if (sequence <= this.getSequenceCount() - 1) {
			this.sequenceIndex = (short)sequence;
		}
		// Example: frame 5 on a sequence of 3 frames becomes frame 2. A sequence with no frames
		// leaves the frame unchanged.
		if (this.frameIndex > this.getFrameCount(this.sequenceIndex) - 1 && this.getFrameCount(this.sequenceIndex) - 1 >= 0) {
			this.frameIndex = (short)(this.getFrameCount(this.sequenceIndex) - 1);
		}
	}
	public final void setFrame(final int frame) {
		// A frame past the last of the current sequence is ignored, and the current frame is kept.
		if (frame <= this.getFrameCount(this.sequenceIndex) - 1) {
			this.frameIndex = (short)frame;
		}
	}
}
