/*
 * Keeps a static list of on-screen hint entries, each a Hit with a type and a bounds rectangle {x,
 * y, width, height}, and draws and hit-tests them. setState adds or removes the OK hint (type 1)
 * and the return hint (type 2). addEntry also accepts other types, such as the left and right
 * arrows (types 4 and 5). paint draws each entry by type and loads its image the first time it is
 * found missing. findEntryAt maps a touch point to an entry. Bounds are computed when a hint is
 * added, so they reflect the screen and gameplay mode at that moment.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class OverlayHints
{
	/**
	 * Created on the first addEntry and dropped to null by setState(0); every reader checks it for
	 * null.
	 */
	private static Vector entries;
	
	private static byte currentType;
	
	private static Image okImage;
	
	private static Image leftArrowImage;

	private static Image rightArrowImage;
	public static void setState(int state) {
		// State 0 clears every hint, 1 keeps only OK, 2 keeps only return, and 3 shows both. The
		// hasEntry checks stop a hint from being added twice, and any other state changes nothing.
		if (state == 0) {
			entries = null;
			return;
		}
		if (state == 1) {
			removeEntry((byte)2);
			if (!hasEntry((byte)1)) {
				addOkHint();
			}
		}
		else if (state == 2) {
			removeEntry((byte)1);
			if (!hasEntry((byte)2)) {
				addReturnHint();
			}
		}
		else if (state == 3) {
			if (!hasEntry((byte)1)) {
				addOkHint();
			}
			if (!hasEntry((byte)2)) {
				addReturnHint();
			}
		}
	}
	public static void paint(Graphics graphics) {
		for (int i = 0; entries != null && i < entries.size(); ++i) {
			currentType = ((Hit)entries.elementAt(i)).type;
			if (currentType == 1) {
				// okImage holds two frames side by side: frame 0 is OK and frame 1 is return.
				// While it is null, this paint loads it and draws nothing for the entry, so the
				// hint first appears on the next paint.
				if (okImage != null) {
					// These models place the soft keys on the opposite sides
					if (DeviceInfo.model.equals("E2") || DeviceInfo.model.equals("E398") || DeviceInfo.model.equals("L6") || DeviceInfo.model.equals("L7") || DeviceInfo.model.equals("K1") || DeviceInfo.model.equals("V8")) {
						// On the listed models OK sits at the bottom-right corner (anchor
						// BOTTOM|RIGHT); on all other models it sits at the bottom-left.
						ScriptParser.drawFrame(graphics, okImage, okImage.getWidth() / 2, okImage.getHeight(), 0, GameScreen2.instance.screenWidth - 1, GameScreen2.instance.screenHeight - 1, 40);
					}
					else {
						ScriptParser.drawFrame(graphics, okImage, okImage.getWidth() / 2, okImage.getHeight(), 0, 1, GameScreen2.instance.screenHeight - 1, 32 | 0x4);
					}
				}
				else {
					okImage = ResourceCache.loadImageScoped("/pic/ok_and_return.gf", 1);
				}
			}
			if (currentType == 2) {
				if (GameScreen2.state == GameScreen2.STATE_PLAYING) {
					// During play, the return hint is not drawn in gameplay modes 1 to 3.
					if (GameScreen2.instance.gameplayScreen.mode == 1 || GameScreen2.instance.gameplayScreen.mode == 2 || GameScreen2.instance.gameplayScreen.mode == 3) {
						continue;
					}
					if (okImage != null) {
						// The return hint takes the corner opposite OK: bottom-left on the listed
						// models and bottom-right elsewhere, matching the bounds set by
						// addReturnHint.
						if (DeviceInfo.model.equals("E2") || DeviceInfo.model.equals("E398") || DeviceInfo.model.equals("L6") || DeviceInfo.model.equals("L7") || DeviceInfo.model.equals("K1") || DeviceInfo.model.equals("V8")) {
							ScriptParser.drawFrame(graphics, okImage, okImage.getWidth() / 2, okImage.getHeight(), 1, 1, GameScreen2.instance.screenHeight - 1, 32 | 0x4);
						}
						else {
							ScriptParser.drawFrame(graphics, okImage, okImage.getWidth() / 2, okImage.getHeight(), 1, GameScreen2.instance.screenWidth - 1, GameScreen2.instance.screenHeight - 1, 40);
						}
					}
					else {
						okImage = ResourceCache.loadImageScoped("/pic/ok_and_return.gf", 1);
					}
				}
				else if (okImage != null) {
					if (DeviceInfo.model.equals("E2") || DeviceInfo.model.equals("E398") || DeviceInfo.model.equals("L6") || DeviceInfo.model.equals("L7") || DeviceInfo.model.equals("K1") || DeviceInfo.model.equals("V8")) {
						ScriptParser.drawFrame(graphics, okImage, okImage.getWidth() / 2, okImage.getHeight(), 1, 1, GameScreen2.instance.screenHeight - 1, 32 | 0x4);	
					}
					else {
						ScriptParser.drawFrame(graphics, okImage, okImage.getWidth() / 2, okImage.getHeight(), 1, GameScreen2.instance.screenWidth - 1, GameScreen2.instance.screenHeight - 1, 40);
					}
				}        
				else {
					okImage = ResourceCache.loadImageScoped("/pic/ok_and_return.gf", 1);
				}
			}
			if (currentType == 4) {
				// The arrows are drawn only during play in gameplay mode 1. They sit 20 pixels
				// above the bottom, either side of centre: on a 176-wide screen at x 36 and x 114,
				// anchored TOP|LEFT.
				if (GameScreen2.state == GameScreen2.STATE_PLAYING && GameScreen2.instance.gameplayScreen.mode == 1) {
					if (leftArrowImage != null) {
						graphics.drawImage(leftArrowImage, DeviceInfo.screenSize[0] / 2 - 52, DeviceInfo.screenSize[1] - 20, 20);
					}
					else {
						leftArrowImage = ResourceCache.loadImageScoped("/pic/7.gf", 1);
					}
				}
			}
			if (currentType == 5 && GameScreen2.state == GameScreen2.STATE_PLAYING && GameScreen2.instance.gameplayScreen.mode == 1) {
				if (rightArrowImage != null) {
					graphics.drawImage(rightArrowImage, DeviceInfo.screenSize[0] / 2 + 26, DeviceInfo.screenSize[1] - 20, 20);
				}
				else {
					rightArrowImage = ResourceCache.loadImageScoped("/pic/9.gf", 1);
				}
			}
		}
	}
	private static void addOkHint() {
		final Hit hint = new Hit();
		hint.type = 1;
		// In gameplay mode 4 the hint area is 36 by 26; otherwise it is a 26 by 26 square at a
		// bottom corner, the right corner on the listed models.
		if (GameScreen2.instance.gameplayScreen != null && GameScreen2.instance.gameplayScreen.mode == 4) {
			if (GameScreen.screenMode == 1) {
				hint.bounds = new short[] { 0, (short)(GameScreen2.instance.screenHeight - 26), 36, 26 };
			}
			else if (DeviceInfo.screenSize[0] > 240 || DeviceInfo.model.equals("E6") || DeviceInfo.model.equals("E680") || DeviceInfo.model.equals("W958C") || DeviceInfo.model.equals("S1")) {
				// Offset of a centered 176x208 area
				final short offsetX = (short)((short)(DeviceInfo.screenSize[0] - 176) / 2);
				final short offsetY = (short)((short)(DeviceInfo.screenSize[1] - 208) / 2);
				hint.bounds = new short[] { offsetX, (short)(offsetY + 208 - 26), 36, 26 };
			}
			else {
				hint.bounds = new short[] { 0, (short)(GameScreen2.instance.screenHeight - 26), 36, 26 };
			}
		}
		else if (DeviceInfo.model.equals("E2") || DeviceInfo.model.equals("E398") || DeviceInfo.model.equals("L6") || DeviceInfo.model.equals("L7") || DeviceInfo.model.equals("K1") || DeviceInfo.model.equals("V8")) {
			hint.bounds = new short[] { (short)(GameScreen2.instance.screenWidth - 26), (short)(GameScreen2.instance.screenHeight - 26), 26, 26 };
		}
		else {
			hint.bounds = new short[] { 0, (short)(GameScreen2.instance.screenHeight - 26), 26, 26 };
		}
		addEntry(hint);
	}
	private static void addReturnHint() {
		final Hit hint = new Hit();
		hint.type = 2;
		if (GameScreen2.instance.gameplayScreen != null && GameScreen2.instance.gameplayScreen.mode == 4) {
			if (GameScreen.screenMode == 1) {
				hint.bounds = new short[] { (short)(GameScreen2.instance.screenWidth - 36), (short)(GameScreen2.instance.screenHeight - 26), 36, 26 };   
			}
			else if (DeviceInfo.screenSize[0] > 240 || DeviceInfo.model.equals("E6") || DeviceInfo.model.equals("E680") || DeviceInfo.model.equals("W958C") || DeviceInfo.model.equals("S1")) {
				final short offsetX = (short)((short)(DeviceInfo.screenSize[0] - 176) / 2);
				final short offsetY = (short)((short)(DeviceInfo.screenSize[1] - 208) / 2);
				// Right edge of the same centred area: with the 320x240 offsets this is {212, 198,
				// 36, 26}.
				hint.bounds = new short[] { (short)(offsetX + 176 - 36), (short)(offsetY + 208 - 26), 36, 26 };
			}
			else {
				hint.bounds = new short[] { (short)(GameScreen2.instance.screenWidth - 36), (short)(GameScreen2.instance.screenHeight - 26), 36, 26 };   
			}
		}
		else if (DeviceInfo.model.equals("E2") || DeviceInfo.model.equals("E398") || DeviceInfo.model.equals("L6") || DeviceInfo.model.equals("L7") || DeviceInfo.model.equals("K1") || DeviceInfo.model.equals("V8")) {
			hint.bounds = new short[] { 0, (short)(GameScreen2.instance.screenHeight - 26), 26, 26 };
		}
		else {
			hint.bounds = new short[] { (short)(GameScreen2.instance.screenWidth - 26), (short)(GameScreen2.instance.screenHeight - 26), 26, 26 };
		}
		addEntry(hint);
	}
	public static boolean hasEntry(final byte type) {
		for (int i = 0; entries != null && i < entries.size(); ++i) {
			if (((Hit)entries.elementAt(i)).type == type) {
				return true;
			}
		}
		return false;
	}
	private static void removeEntry(final byte type) {
		// Only the last entry of the matching type is removed, so an earlier duplicate would stay
		// in the list.
		int idx = -1;
		for (int i = 0; entries != null && i < entries.size(); ++i) {
			if (((Hit)entries.elementAt(i)).type == type) {
				idx = i;
			}
		}
		if (idx >= 0) {
			entries.removeElementAt(idx);
		}
	}
	public static void addEntry(final Hit entry) {
		if (entry == null) {
			return;
		}
		if (entries == null) {
			// Starts with room for one entry and grows by one as entries are added.
			entries = new Vector(1, 1);
		}
		entries.addElement(entry);
	}
	/**
	 * Tests the point as a zero-size rectangle against each entry's bounds. When areas overlap,
	 * the last matching entry wins; with no match, or no list, it returns null.
	 */
	public static Hit findEntryAt(final int x, final int y) {
		Hit entry = null;
		for (int i = 0; entries != null && i < entries.size(); ++i) {
			final short[] rectangle = ((Hit)entries.elementAt(i)).bounds;
			if (ScriptParser.intersects(rectangle[0], rectangle[1], rectangle[2], rectangle[3], x, y, 0, 0)) {
				entry = (Hit)entries.elementAt(i);
			}
		}
		return entry;
	}
}
