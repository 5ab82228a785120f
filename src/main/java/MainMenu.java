/*
 * Runs the title flow: a loading screen with a progress bar, an intro animation, the main menu and
 * its help, about, volume and load-game screens. The byte field state picks which branch paint and
 * keyPressed take, so both methods must agree on each state number. start enters loading and hands
 * this object to a BackgroundWorker. loadResources raises loadTarget in stages while paint moves
 * loadProgress one step per frame toward it. The intro starts only once resourcesLoaded is true
 * and the bar reads 100, and choosing a menu entry either changes state or hands control to Main
 * or GameScreen2.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDletStateChangeException;

public final class MainMenu {
	// 0 loading, 6 intro, 1 menu, 2 help, 3 sound, 4 about, 5 load game
	private byte state;
	/**
	 * Index into currentMenu, wrapped at both ends by keyPressed. Selection reads
	 * menuItems[cursor], which is the same array once loadResources has set currentMenu.
	 */
	private byte cursor = 0;
	/**
	 * Holds six, seven or eight labels, as chosen by the constructor. keyPressed dispatches by
	 * label text, but paint picks hk2 frames by position, so inserting an entry shifts the frames.
	 */
	private String[] menuItems;
	/**
	 * Ceiling the bar may reach. loadResources raises it to 20, 70, 90 and 100 as work finishes,
	 * so the bar never runs ahead of the loading.
	 */
	private byte loadTarget;
	/**
	 * Shown progress, 0 to 100. It sets the bar width and the stage caption.
	 */
	private byte loadProgress;
	private AnimatedSprite2 introAnim;
	private AnimatedSprite2 loadAnim;
	private Image menuBackground;
	private Image hkImage;
	/**
	 * Held only while loadResources wraps it, then set back to null.
	 */
	private String helpText;
	private String[] helpLines;
	private String[] aboutLines;
	/**
	 * One flag per slot, true when a record store with that slot's name exists. The load screen
	 * only opens a save whose flag is true.
	 */
	private boolean[] dataSaved;
	/**
	 * One-based numbers of the slots found, in store-list order. Here only whether it is null is
	 * tested, which chooses between the slot list and the no-save message.
	 */
	private byte[] savedSlots;
	/**
	 * Name passed to loadSave for the row at selectedData.
	 */
	private String[] dataNames = new String[] { "Ô dữ liệu 1", "Ô dữ liệu 2", "Ô dữ liệu 3" };
	private String[] currentMenu;
	/**
	 * Set when a save starts loading. After that keyPressed ignores every key.
	 */
	private boolean inputLocked;
	boolean resourcesLoaded = false;
	/**
	 * Zero-based row on the load screen, kept between 0 and DeviceInfo.saveSlotCount - 1 by
	 * keyPressed.
	 */
	private byte selectedData;
	/**
	 * Vertical offset of the help text. It is 0 or negative and moves in steps of
	 * ScriptParser.lineHeight.
	 */
	private short scrollY;
	private Image bgImage;
	private Image topImage;
	private Image chooseImage;
	private Image okImage;
	private Image bj2Image;
	private Image jiaoImage;
	private Image numberImage;
	private Image nameImage;
	private Image infoImage;
	private Image yellowNumberImage;
	private Image arrowImage;
	private Image triangleImage;
	/**
	 * Loaded lazily by the menu branch of paint, separately from triangleImage, although the path
	 * is the same.
	 */
	private Image triangleImage2;
	/**
	 * One animation per entry of GameSession.savedCharacterIds, built when the load screen opens.
	 */
	private AnimatedSprite2[] dataAnims;
	/**
	 * Rows of help text that fit on screen. It is computed by the help branch of paint and limits
	 * scrolling in keyPressed, so it stays 0 until help has been painted once.
	 */
	private int visibleLines = 0;

	/**
	 * Chooses one of four label lists from DeviceInfo.debug and whether extraMenuLabel is
	 * non-empty. The debug lists drop "Thưởng thức tự chương". When the extra label is present it
	 * always sits just before "Thoát", the position the hk2 drawing in paint relies on.
	 */
	public MainMenu() {
		if (DeviceInfo.debug) {
			if (SharedState.extraMenuLabel != null && !SharedState.extraMenuLabel.equals("")) {
				this.menuItems = new String[] { "Bắt đầu chơi", "Chơi tiếp", "Tùy chọn", "Trợ giúp", "Giới thiệu",
						SharedState.extraMenuLabel, "Thoát" };
			} else {
				this.menuItems = new String[] { "Bắt đầu chơi", "Chơi tiếp", "Tùy chọn", "Trợ giúp", "Giới thiệu",
						"Thoát" };
			}
		} else {
			if (SharedState.extraMenuLabel != null && !SharedState.extraMenuLabel.equals("")) {
				this.menuItems = new String[] { "Bắt đầu chơi", "Chơi tiếp", "Tùy chọn", "Trợ giúp", "Giới thiệu",
						"Thưởng thức tự chương", SharedState.extraMenuLabel, "Thoát" };
			} else {
				this.menuItems = new String[] { "Bắt đầu chơi", "Chơi tiếp", "Tùy chọn", "Trợ giúp", "Giới thiệu",
						"Thưởng thức tự chương", "Thoát" };
			}
		}
	}

	/**
	 * Resets to the loading state before the worker is created. loadProgress and loadTarget keep
	 * whatever values they had.
	 */
	public final void start() {
		this.state = 0;
		new BackgroundWorker(this);
	}

	/**
	 * Drops the two animations and the two menu images when leaving for gameplay. With hkImage
	 * null the menu switches to its text fallback, and with menuBackground null no background is
	 * drawn.
	 */
	private void clearImages() {
		this.loadAnim = null;
		this.introAnim = null;
		this.menuBackground = null;
		this.hkImage = null;
	}

	/**
	 * Each null check reuses an image or animation already loaded, except menuBackground and
	 * hkImage, which are reloaded on every call. The loadTarget steps let paint show real
	 * progress.
	 */
	public final void loadResources() {
		if (this.loadAnim == null) {
			this.loadAnim = new AnimatedSprite2();
			this.loadAnim.load("/av/long1.av");
		}

		this.loadTarget = 20;
		if (this.introAnim == null) {
			this.introAnim = new AnimatedSprite2();
			this.introAnim.load("/pic/startAv/ptav.av");
		}

		this.menuBackground = ResourceCache.loadImage("/pic/menuBack.jpg");
		this.hkImage = ResourceCache.loadImage("/pic/hk2.gf");
		if (this.bgImage == null) {
			this.bgImage = ResourceCache.loadImage("/pic/bjtp.gf");
		}

		if (this.topImage == null) {
			this.topImage = ResourceCache.loadImage("/pic/topbj.gf");
		}

		if (this.chooseImage == null) {
			this.chooseImage = ResourceCache.loadImage("/pic/choose.gf");
		}

		if (this.okImage == null) {
			this.okImage = ResourceCache.loadImage("/pic/ok_no.gf");
		}

		if (this.bj2Image == null) {
			this.bj2Image = ResourceCache.loadImage("/pic/bj2.gf");
		}

		if (this.jiaoImage == null) {
			this.jiaoImage = ResourceCache.loadImage("/pic/jiao.gf");
		}

		if (this.numberImage == null) {
			this.numberImage = ResourceCache.loadImage("/pic/common_number.gf");
		}

		if (this.nameImage == null) {
			this.nameImage = ResourceCache.loadImage("/pic/name.gf");
		}

		if (this.infoImage == null) {
			this.infoImage = ResourceCache.loadImage("/pic/infoshow1.gf");
		}

		if (this.yellowNumberImage == null) {
			this.yellowNumberImage = ResourceCache.loadImage("/pic/yellow_number.gf");
		}

		if (this.arrowImage == null) {
			this.arrowImage = ResourceCache.loadImage("/pic/arrow.gf");
		}

		if (this.triangleImage == null) {
			this.triangleImage = ResourceCache.loadImage("/pic/jt2.gf");
		}
		this.loadTarget = 70;
		// Takes the text between the "help:" and "helpEnd" markers of about.bin. It wraps it to
		// the screen width minus 30, matching the 15-pixel left margin paint uses.
		this.helpText = ScriptParser.extractBlock(ScriptParser.readText("/bin/about.bin"), "help:", "helpEnd");
		this.helpLines = ScriptParser.wrapLines(this.helpText, "\r\n", DeviceInfo.screenSize[0] - 30);
		this.helpText = null;
		this.aboutLines = ScriptParser.wrapLines(SharedState.aboutText, "\r\n", DeviceInfo.screenSize[0] - 30);
		this.loadTarget = 90;
		// Reset on every call. With a null store list all three slots stay false.
		this.dataSaved = new boolean[] { false, false, false };
		// A slot counts as saved only when a store name equals that slot's GameSession name
		// exactly.
		String[] stores = RecordStoreHandle.listStores();

		for (int i = 0; stores != null && i < stores.length; ++i) {
			if (stores[i].equals(GameSession.saveStoreSlot1)) {
				this.dataSaved[0] = true;
				this.savedSlots = ScriptParser.append(this.savedSlots, 1);
			} else if (stores[i].equals(GameSession.saveStoreSlot2)) {
				this.dataSaved[1] = true;
				this.savedSlots = ScriptParser.append(this.savedSlots, 2);
			} else if (stores[i].equals(GameSession.saveStoreSlot3)) {
				this.dataSaved[2] = true;
				this.savedSlots = ScriptParser.append(this.savedSlots, 3);
			}
		}

		this.currentMenu = this.menuItems;
		// Clears the shared image cache on all but one device model. Images already held in this
		// object's fields stay referenced.
		if (!DeviceInfo.model.equals("N7610")) {
			ResourceCache.clearAll();
		}

		this.loadTarget = 100;
	}

	/**
	 * Fills the whole GameScreen2 area with black, then clips to DeviceInfo.screenSize, which may
	 * be smaller, before dispatching on state.
	 */
	public final void paint(Graphics graphics) {
		graphics.setColor(0);
		graphics.setClip(0, 0, GameScreen2.instance.screenWidth, GameScreen2.instance.screenHeight);
		graphics.fillRect(0, 0, GameScreen2.instance.screenWidth, GameScreen2.instance.screenHeight);
		graphics.setClip(0, 0, DeviceInfo.screenSize[0], DeviceInfo.screenSize[1]);
		if (this.state == 0) {
			// The sprite-based bar is used only on screens at least 176 pixels wide and not on one
			// model. Otherwise a one-pixel line bar is drawn.
			if (!DeviceInfo.model.equals("D608") && DeviceInfo.screenSize[0] >= 176) {
				if (this.loadAnim != null) {
					// The sprite rides along the bar. For example, with width 240 and progress 50:
					// 15 + 210 * 50 / 100 = 120.
					this.loadAnim.x = (short) (15 + (DeviceInfo.screenSize[0] - 30) * this.loadProgress / 100);
					this.loadAnim.y = (short) (DeviceInfo.screenSize[1] - 15);
					this.loadAnim.setSequence(3);
					this.loadAnim.drawFrame(graphics);
					// Advances the animation on every second frame only, halving its speed.
					if (GameScreen2.instance.frameCounter % 2 == 0) {
						this.loadAnim.nextFrame(true);
					}
				}

				graphics.setColor(16765232);
				// The caption follows thresholds 20, 40, 70 and 100. At 100 no caption is drawn.
				if (this.loadProgress < 20) {
					graphics.drawString("Tải bản đồ...", DeviceInfo.screenSize[0] / 2, DeviceInfo.screenSize[1] / 2, 33);
				} else if (this.loadProgress < 40) {
					graphics.drawString("Tải số liệu...", DeviceInfo.screenSize[0] / 2, DeviceInfo.screenSize[1] / 2, 33);
				} else if (this.loadProgress < 70) {
					graphics.drawString("Tải nhân vật...", DeviceInfo.screenSize[0] / 2, DeviceInfo.screenSize[1] / 2, 33);
				} else if (this.loadProgress < 100) {
					graphics.drawString("Tải giao diện...", DeviceInfo.screenSize[0] / 2, DeviceInfo.screenSize[1] / 2, 33);
				}

			} else {
				graphics.setColor(16765232);
				if (this.loadProgress < 20) {
					graphics.drawString("Tải bản đồ...", DeviceInfo.screenSize[0] / 2, DeviceInfo.screenSize[1] / 2, 33);
				} else if (this.loadProgress < 40) {
					graphics.drawString("Tải số liệu...", DeviceInfo.screenSize[0] / 2, DeviceInfo.screenSize[1] / 2, 33);
				} else if (this.loadProgress < 70) {
					graphics.drawString("Tải nhân vật...", DeviceInfo.screenSize[0] / 2, DeviceInfo.screenSize[1] / 2, 33);
				} else if (this.loadProgress < 100) {
					graphics.drawString("Tải giao diện...", DeviceInfo.screenSize[0] / 2, DeviceInfo.screenSize[1] / 2, 33);
				}

				graphics.setColor(16711680);
				// Red track inset 20 pixels on each side, then a yellow fill over it. For example,
				// width 176 and progress 45 give a fill of 136 * 45 / 100 = 61 pixels.
				graphics.fillRect(20, DeviceInfo.screenSize[1] - 10, DeviceInfo.screenSize[0] - 40, 1);
				graphics.setColor(16249886);
				graphics.fillRect(20, DeviceInfo.screenSize[1] - 10,
						(DeviceInfo.screenSize[0] - 40) * this.loadProgress / 100, 1);
			}

			// One step per paint, clamped so a lower target snaps the bar back.
			if (this.loadProgress < this.loadTarget) {
				++this.loadProgress;
			} else {
				this.loadProgress = this.loadTarget;
			}

			// Leaves loading only when resourcesLoaded is true and the bar has reached 100.
			// Otherwise the loading screen keeps repainting at 100 %.
			if (this.resourcesLoaded && this.loadProgress >= 100) {
				// Picks a tip index with UiUtil.randomInt over 0 and tips.length.
				if (GameSession.tips != null) {
					GameSession.tipIndex = (byte) UiUtil.randomInt(0, GameSession.tips.length);
				}

				// Zeroing both counters means a later start begins the bar from empty.
				this.loadTarget = 0;
				this.loadProgress = 0;
				this.loadAnim = null;
				if (!DeviceInfo.model.equals("N7610")) {
					ResourceCache.clearAll();
				}

				this.state = 6;
				// Title music begins as the intro starts, looping with the current volume.
				if (DeviceInfo.soundEnabled && ConfigLoader.titlesMusic != null) {
					Main.instance.playMusic(ConfigLoader.titlesMusic, -1, GameSession.volume);
					return;
				}
			}
		} else if (this.state == 6) {
			// On screens wider than 240 the intro is clipped to a centred 240x320 box. It ends
			// when the frame index reaches the last frame of sequence 0. With a null introAnim
			// this state paints only black until key 8.
			if (this.introAnim != null) {
				if (DeviceInfo.screenSize[0] > 240) {
					graphics.setClip((DeviceInfo.screenSize[0] - 240) / 2, (DeviceInfo.screenSize[1] - 320) / 2, 240, 320);
				}

				UiUtil.drawSprite(graphics, this.introAnim, DeviceInfo.screenSize[0] / 2, DeviceInfo.screenSize[1] / 2, 0);
				if (this.introAnim.getFrameIndex() >= this.introAnim.getFrameCount(0) - 1) {
					this.state = 1;
				}

				graphics.setClip(0, 0, DeviceInfo.screenSize[0], DeviceInfo.screenSize[1]);
				return;
			}
		} else {
			if (this.state == 1) {
				if (this.menuBackground != null) {
					graphics.drawImage(this.menuBackground, DeviceInfo.screenSize[0] >> 1,
							DeviceInfo.screenSize[1] >> 1, 3);
				}

				graphics.setClip(0, 0, DeviceInfo.screenSize[0], DeviceInfo.screenSize[1]);
				if (this.triangleImage2 == null) {
					this.triangleImage2 = ResourceCache.loadImage("/pic/jt2.gf");
				}

				// Text fallback when the hk2 strip is missing. The label sits near the bottom, 19
				// pixels higher on screens at least 240 wide.
				if (this.hkImage == null) {
					short menuY = (short) (DeviceInfo.screenSize[1] - (30 - ScriptParser.lineHeight) / 2);
					if (DeviceInfo.screenSize[0] >= 240) {
						menuY = (short) (DeviceInfo.screenSize[1] - (30 - ScriptParser.lineHeight) / 2 - 19);
					}

					ScriptParser.drawText(graphics, this.currentMenu[this.cursor], DeviceInfo.screenSize[0] / 2, menuY,
							15204350, 95922, 33);
					// The arrows are spaced by the width of "Trò chơi", not of the current label.
					// blinkPhase pushes them outward.
					if (this.triangleImage2 != null) {
						graphics.drawRegion(this.triangleImage2, 0, 9, 9, 9, 0,
								DeviceInfo.screenSize[0] / 2
										- ScriptParser.font.stringWidth("Trò chơi") - 6
										- GameScreen2.instance.blinkPhase,
								menuY - ScriptParser.lineHeight / 2, 3);
						graphics.drawRegion(this.triangleImage2, 0, 0, 9, 9, 0,
								DeviceInfo.screenSize[0] / 2
										+ ScriptParser.font.stringWidth("Trò chơi") + 6
										+ GameScreen2.instance.blinkPhase,
								menuY - ScriptParser.lineHeight / 2, 3);
					}
				} else {
					// Strip layout: 49 pixels above the bottom, 46 on screens exactly 240 wide,
					// and 30 on one model.
					short menuY = (short) (DeviceInfo.screenSize[1] - 49);
					if (DeviceInfo.screenSize[0] == 240) {
						menuY = (short) (DeviceInfo.screenSize[1] - 46);
					}

					if (DeviceInfo.model.equals("E62")) {
						menuY = (short) (DeviceInfo.screenSize[1] - 30);
					}

					// The hk2 strip holds 68x20 labels indexed without the extra entry, which is
					// the second to last item. So it is drawn as text and the last item uses the
					// frame before it.
					if (SharedState.extraMenuLabel != null && !SharedState.extraMenuLabel.equals("")) {
						if (this.cursor == this.currentMenu.length - 2) {
							ScriptParser.drawText(graphics, SharedState.extraMenuLabel, DeviceInfo.screenSize[0] / 2, menuY, 16250611,
									11814947, 17);
						} else if (this.cursor == this.currentMenu.length - 1) {
							ScriptParser.drawFrame(graphics, this.hkImage, 68, 20, this.cursor - 1,
									DeviceInfo.screenSize[0] / 2, menuY, 17);
						} else {
							ScriptParser.drawFrame(graphics, this.hkImage, 68, 20, this.cursor,
									DeviceInfo.screenSize[0] / 2, menuY, 17);
						}
					} else {
						ScriptParser.drawFrame(graphics, this.hkImage, 68, 20, this.cursor,
								DeviceInfo.screenSize[0] / 2, menuY, 17);
					}

					// The arrows sit 46 pixels either side of centre plus blinkPhase, next to the
					// 68-pixel frame.
					if (this.triangleImage2 != null) {
						graphics.drawRegion(this.triangleImage2, 0, 9, 9, 9, 0,
								DeviceInfo.screenSize[0] / 2 - 40 - 6 - GameScreen2.instance.blinkPhase, menuY + 10, 3);
						graphics.drawRegion(this.triangleImage2, 0, 0, 9, 9, 0,
								DeviceInfo.screenSize[0] / 2 + 40 + 6 + GameScreen2.instance.blinkPhase, menuY + 10, 3);
					}
				}
			} else if (this.state == 2) {
				this.drawPanelWithSoftKeys(graphics);
				UiUtil.drawShadowText(graphics, "Trợ  giúp", DeviceInfo.screenSize[0] / 2, 10,
						16711680, 17);
				OverlayHints.setState(2);
				// Rows fitting between y = 40 and 15 pixels above the bottom. For example, height
				// 320 and lineHeight 16 give (320 - 55) / 16 = 16 rows. The clip below hides the
				// rest.
				this.visibleLines = (DeviceInfo.screenSize[1] - 40 - 15) / ScriptParser.lineHeight;
				graphics.setClip(0, 40, DeviceInfo.screenSize[0], this.visibleLines * ScriptParser.lineHeight);
				graphics.setColor(0);
				int lineHeight = ScriptParser.font.getHeight();

				for (int line = 0; this.helpLines != null && line < this.helpLines.length; ++line) {
					graphics.drawString(this.helpLines[line], 15,
							40 + lineHeight * line + this.scrollY, 20);
				}

				graphics.setClip(0, 0, DeviceInfo.screenSize[0], DeviceInfo.screenSize[1]);
			} else if (this.state == 4) {
				this.drawPanelWithSoftKeys(graphics);
				UiUtil.drawShadowText(graphics, "Giới thiệu", DeviceInfo.screenSize[0] / 2, 10, 16711680, 17);
				OverlayHints.setState(2);
				graphics.setColor(0);
				int lineHeight = ScriptParser.font.getHeight();

				// The about text has no clip and no scroll offset.
				for (int line = 0; this.aboutLines != null && line < this.aboutLines.length; ++line) {
					graphics.drawString(this.aboutLines[line], 15, 40 + lineHeight * line, 20);
				}
			} else if (this.state == 3) {
				this.drawPanelWithSoftKeys(graphics);
				UiUtil.drawShadowText(graphics, "Âm nhạc", DeviceInfo.screenSize[0] / 2, 10,
						16711680, 17);
				OverlayHints.setState(2);
				graphics.setColor(12961221);
				// Ten bars on a 12-pixel step span 9 * 12 + 9 = 117 pixels, so this centres them.
				int barX = (DeviceInfo.screenSize[0] - 90 - 27) / 2;
				int barY = DeviceInfo.screenSize[1] / 2;
				// The volume moves in steps of 10 from 0 to 100, so the first digit is the number
				// of lit bars. For example, 70 gives "7", 0 gives "0", and 100 is special-cased to
				// "10".
				String level = "10";
				if (GameSession.volume < 100) {
					level = String.valueOf(GameSession.volume).substring(0, 1);
				}

				// Bar b rises 4b pixels above barY and is 5 + 4b tall, so every bar's bottom lines
				// up at barY + 5.
				for (int bar = 0; bar < 10; ++bar) {
					if (bar < ScriptParser.parseInt(level)) {
						graphics.setColor(16776412);
						graphics.fillRect(barX + bar * 12, barY - (bar << 2), 9, (5 + (bar << 2)));
						graphics.setColor(16773198);
						graphics.fillRect(barX + 1 + bar * 12, barY + 1 - (bar << 2), 8, (4 + (bar << 2)));
					} else {
						graphics.setColor(15132390);
						graphics.fillRect(barX + bar * 12, barY - (bar << 2), 9, (5 + (bar << 2)));
						graphics.setColor(12961221);
						graphics.fillRect(barX + 1 + bar * 12, barY + 1 - (bar << 2), 8, (4 + (bar << 2)));
					}
				}

				// With sound off, "Đóng" replaces the numeric volume.
				if (!DeviceInfo.soundEnabled) {
					graphics.setColor(0);
					graphics.drawString("Đóng", DeviceInfo.screenSize[0] / 2, barY + 5 + 4, 17);
				} else {
					ScriptParser.drawNumber(graphics, GameSession.volume, DeviceInfo.screenSize[0] / 2,
							barY + 5 + 4 + ScriptParser.lineHeight / 2, this.numberImage, 6, 7, 3);
				}

				// Arrows either side of the volume, spaced by the width of "Giai Giai".
				if (this.triangleImage != null) {
					graphics.drawRegion(this.triangleImage, 0, 0, 9, 9, 0,
							DeviceInfo.screenSize[0] / 2 + ScriptParser.font.stringWidth("Giai Giai"),
							barY + 5 + 4 + ScriptParser.lineHeight / 2, 3);
					graphics.drawRegion(this.triangleImage, 0, 9, 9, 9, 0,
							DeviceInfo.screenSize[0] / 2 - ScriptParser.font.stringWidth("Giai Giai"),
							barY + 5 + 4 + ScriptParser.lineHeight / 2, 3);
				}
			} else if (this.state == 5) {
				this.drawPanelWithSoftKeys(graphics);
				UiUtil.drawShadowText(graphics, "Đọc dữ liệu", DeviceInfo.screenSize[0] / 2, 10,
						16711680, 17);
				// slotX is 26 on a 176-wide screen and stays centred on wider ones. Rows are
				// placed 76 + 5 = 81 pixels apart, the same step the arrow uses. rowGap places
				// only the empty-slot captions.
				int slotX = 26 + (DeviceInfo.screenSize[0] - 176) / 2;
				int slotY = 50 + (DeviceInfo.screenSize[1] - 58 - 37) / 2;
				int rowGap = (DeviceInfo.screenSize[1] - 58 - 37) / 2;
				OverlayHints.setState(3);
				if (this.savedSlots != null) {
					graphics.setColor(15702537);
					graphics.fillRect(30, slotY - 1, DeviceInfo.screenSize[0] - 60, 1);
					graphics.setColor(3091206);
					graphics.fillRect(30, slotY, DeviceInfo.screenSize[0] - 60, 1);

					for (int slot = 0; slot < DeviceInfo.saveSlotCount; ++slot) {
						graphics.setColor(16755968);
						// Slot details come from GameSession only after loadSaveSummary() has run,
						// which is signalled by hasSaveData. Otherwise every row shows as empty.
						if (GameSession.hasSaveData) {
							graphics.setColor(0);
							if (GameSession.slotUsed[slot] == 1) {
								if (this.dataAnims != null && this.dataAnims[slot] != null) {
									this.dataAnims[slot].x = (short) slotX;
									this.dataAnims[slot].y = (short) (slotY + -28 + slot * 76 + slot * 5);
									if (slot == this.selectedData) {
										this.dataAnims[slot].setSequence(0);
									} else {
										this.dataAnims[slot].setSequence(4);
									}

									this.dataAnims[slot].drawFrame(graphics);
									this.dataAnims[slot].nextFrame(true);
								}

								// Date and time are built from numberImage. Anchor 36 is
								// BOTTOM|LEFT and 40 is BOTTOM|RIGHT, so each number ends at its
								// x. Month 7 ends at slotX + 68, and the zero drawn below at slotX
								// + 56 makes "07".
								ScriptParser.drawNumber(graphics, GameSession.saveYears[slot], slotX + 24,
										slotY + -11 + slot * 76 + slot * 5, this.numberImage, 6, 7, 36);
								// The frames at x 60 and 78 of numberImage sit between the parts
								// of the date and time.
								graphics.drawRegion(this.numberImage, 60, 0, 6, 7, 0, slotX + 24 + 24 + 1,
										slotY + -11 + slot * 76 + slot * 5, 36);
								graphics.drawRegion(this.numberImage, 60, 0, 6, 7, 0,
										slotX + 24 + 24 + 6 + 2 + 12 + 3 + 1, slotY + -11 + slot * 76 + slot * 5, 33);
								ScriptParser.drawNumber(graphics, GameSession.saveMonths[slot], slotX + 24 + 24 + 6 + 2 + 12,
										slotY + -11 + slot * 76 + slot * 5, this.numberImage, 6, 7, 40);
								ScriptParser.drawNumber(graphics, GameSession.saveDays[slot],
										slotX + 24 + 24 + 6 + 2 + 12 + 3 + 1 + 3 + 1 + 12,
										slotY + -11 + slot * 76 + slot * 5, this.numberImage, 6, 7, 40);
								if (GameSession.saveMonths[slot] < 10) {
									graphics.drawRegion(this.numberImage, 0, 0, 6, 7, 0, slotX + 24 + 24 + 6 + 2,
											slotY + -11 + slot * 76 + slot * 5, 36);
								}

								if (GameSession.saveDays[slot] < 10) {
									graphics.drawRegion(this.numberImage, 0, 0, 6, 7, 0,
											slotX + 24 + 24 + 6 + 2 + 12 + 3 + 1 + 3 + 1,
											slotY + -11 + slot * 76 + slot * 5, 36);
								}

								ScriptParser.drawNumber(graphics, GameSession.saveHours[slot],
										slotX + 24 + 24 + 6 + 2 + 12 + 3 + 1 + 3 + 1 + 12 + 10 + 12,
										slotY + -11 + slot * 76 + slot * 5, this.numberImage, 6, 7, 40);
								if (GameSession.saveHours[slot] < 10) {
									graphics.drawRegion(this.numberImage, 0, 0, 6, 7, 0,
											slotX + 24 + 24 + 6 + 2 + 12 + 3 + 1 + 3 + 1 + 12 + 10,
											slotY + -11 + slot * 76 + slot * 5, 36);
								}

								graphics.drawRegion(this.numberImage, 78, 0, 6, 7, 0,
										slotX + 24 + 24 + 6 + 2 + 12 + 3 + 1 + 3 + 1 + 12 + 10 + 12,
										slotY + -11 + slot * 76 + slot * 5, 36);
								ScriptParser.drawNumber(graphics, GameSession.saveMinutes[slot],
										slotX + 24 + 24 + 6 + 2 + 12 + 3 + 1 + 3 + 1 + 12 + 10 + 12 + 6 + 12,
										slotY + -11 + slot * 76 + slot * 5, this.numberImage, 6, 7, 40);
								if (GameSession.saveMinutes[slot] < 10) {
									graphics.drawRegion(this.numberImage, 0, 0, 6, 7, 0,
											slotX + 24 + 24 + 6 + 2 + 12 + 3 + 1 + 3 + 1 + 12 + 10 + 12 + 6,
											slotY + -11 + slot * 76 + slot * 5, 36);
								}

								if (this.nameImage != null) {
									// name.gf holds three equal-height names stacked vertically.
									// savedCharacterIds is 1-based, so id 1 selects the top third.
									graphics.drawRegion(this.nameImage, 0, (this.nameImage.getHeight() / 3) * (GameSession.savedCharacterIds[slot] - 1), this.nameImage.getWidth(), this.nameImage.getHeight() / 3, 0, slotX + 24, slotY + -11 - 7 - 12 + slot * 76 + slot * 5, 36);
								}

								if (this.infoImage != null) {
									// Draws a 26x13 region of infoImage to the right of the name.
									graphics.drawRegion(this.infoImage, 0, 91, 26, 13, 0,
											slotX + 24 + this.nameImage.getWidth() + 12,
											slotY + -11 - 7 - 12 - this.nameImage.getHeight() / 6 - 6 + slot * 76
													+ slot * 5,
											20);
								}

								// The level uses the yellow digit strip, placed after the name and
								// the info region.
								ScriptParser.drawNumber(graphics, GameSession.saveLevels[slot],
										slotX + 24 + this.nameImage.getWidth() + 12 + 26 + 4,
										slotY + -11 - 7 - 12 - this.nameImage.getHeight() / 6 - 3 + slot * 76
												+ slot * 5,
										this.yellowNumberImage, 6, 7, 20);
								// The location is centred above the row, with anchor 33 meaning
								// BOTTOM|HCENTER.
								ScriptParser.drawText(graphics, GameSession.saveLocations[slot], slotX + 24 + 52,
										slotY + -11 - 7 - 12 - 0 - 20 - 6 + slot * 76 + slot * 5,
										3532779, 146244, 33);
							} else {
								graphics.setColor(0);
								graphics.drawString("Dữ liệu" + (slot + 1) + ": không", DeviceInfo.screenSize[0] / 2,
										70 + rowGap / 2 + slot * rowGap - ScriptParser.lineHeight / 2, 17);
							}
						} else {
							graphics.setColor(0);
							graphics.drawString("Dữ liệu" + (slot + 1) + ": không", DeviceInfo.screenSize[0] / 2,
									70 + rowGap / 2 + slot * rowGap - ScriptParser.lineHeight / 2, 17);
						}
					}

					// The arrow follows selectedData on the same 81-pixel row step as the slots.
					if (this.arrowImage != null) {
						graphics.drawRegion(this.arrowImage, 0, 0, 15, 15, 0, 15,
								37 + rowGap / 2 + this.selectedData * 81, 3);
					}
				} else {
					// Shown when no slot store was found during loading.
					graphics.setColor(0);
					graphics.drawString("Không có lưu trữ", DeviceInfo.screenSize[0] / 2,
							DeviceInfo.screenSize[1] / 2 - ScriptParser.lineHeight / 2, 17);
				}
			}
		}

	}

	/**
	 * Every key is ignored while inputLocked is set. Key 8 skips the intro.
	 */
	protected final void keyPressed(int key) {
		if (!this.inputLocked) {
			if (this.state == 6) {
				if (key == 8) {
					this.state = 1;
				}

			} else {
				if (this.state == 1) {
					// In the menu, key 8 or the left soft key selects, and keys 2 and 5 move with
					// wraparound. For example, with 7 items, 2 at cursor 0 moves to 6.
					if (key != 8 && key != KeyMap.softLeftCode) {
						if (key == 2) {
							if (this.cursor > 0) {
								--this.cursor;
							} else {
								this.cursor = (byte) (this.currentMenu.length - 1);
							}
						} else if (key == 5) {
							if (this.cursor < this.currentMenu.length - 1) {
								++this.cursor;
							} else {
								this.cursor = 0;
							}
						}
					} else {
						// Matching by label makes dispatch work the same for all four lists built
						// by the constructor.
						if (this.menuItems[this.cursor].equals("Bắt đầu chơi")) {
							Main.instance.startNewGame();
							this.inputLocked = false;
							this.clearImages();
							return;
						}

						// Opens the load screen. If a store named saveStoreName exists it sets
						// hasSaveData and reads the slot summary, then builds one animation per
						// saved character. For example, id 2 loads "/av/chr2.av".
						if (this.menuItems[this.cursor].equals("Chơi tiếp")) {
							this.state = 5;
							String[] stores = RecordStoreHandle.listStores();

							for (int i = 0; stores != null && i < stores.length; ++i) {
								if (stores[i].equals(GameSession.saveStoreName)) {
									GameSession.hasSaveData = true;
									GameSession.loadSaveSummary();
								}
							}

							if (GameSession.hasSaveData) {
								this.dataAnims = new AnimatedSprite2[GameSession.savedCharacterIds.length];

								for (int i = 0; i < this.dataAnims.length; ++i) {
									this.dataAnims[i] = new AnimatedSprite2();
									this.dataAnims[i].load(new StringBuffer("/av/chr").append(GameSession.savedCharacterIds[i]).append(".av").toString());
								}
							}

							return;
						}

						if (this.menuItems[this.cursor].equals("Tùy chọn")) {
							this.state = 3;
							return;
						}

						if (this.menuItems[this.cursor].equals("Trợ giúp")) {
							this.state = 2;
							return;
						}

						if (this.menuItems[this.cursor].equals("Giới thiệu")) {
							this.state = 4;
							return;
						}

						// destroyApp failures are only printed.
						if (this.menuItems[this.cursor].equals("Thoát")) {
							try {
								Main.instance.destroyApp(true);
							} catch (MIDletStateChangeException e) {
								e.printStackTrace();
							}
							return;
						}

						// Stops the game loop and drops the gameplay screen, requests
						// SharedState.extraMenuLink, then exits. A failed request is printed and
						// the exit still happens.
						if (this.menuItems[this.cursor].equals(SharedState.extraMenuLabel)) {
							Main.instance.stopGameLoopAndWait();
							Main.instance.gameView.gameplayScreen = null;

							try {
								Main.instance.platformRequest(SharedState.extraMenuLink);
							} catch (Exception e) {
								e.printStackTrace();
							}

							try {
								Main.instance.destroyApp(true);
							} catch (MIDletStateChangeException e) {
								e.printStackTrace();
							}
						}
					}

					return;
				}

				if (this.state == 2) {
					if (key == KeyMap.softRightCode) {
						this.state = 1;
						return;
					}

					// Key 1 scrolls up until scrollY is back at 0.
					if (key == 1) {
						if (this.scrollY < 0) {
							this.scrollY += ScriptParser.lineHeight;
							return;
						}
					} else if (key == 6 && (ScriptParser.lineHeight * this.helpLines.length + this.scrollY) > this.visibleLines
							* ScriptParser.lineHeight) {
						// Down stops once the last line is inside paint's clip of visibleLines rows.
						this.scrollY -= ScriptParser.lineHeight;
						return;
					}
				} else if (this.state == 4) {
					if (key == KeyMap.softRightCode) {
						this.state = 1;
						return;
					}
				} else if (this.state == 3) {
					if (key == KeyMap.softRightCode) {
						this.state = 1;
						return;
					}

					// Raises the volume by 10, up to 100. If sound was off it turns sound on and
					// restarts the title music. Otherwise it only updates the player volume.
					if (key == 5) {
						if (GameSession.volume < 100) {
							GameSession.volume += 10;
						}

						if (!DeviceInfo.soundEnabled) {
							DeviceInfo.soundEnabled = true;
							Main.instance.playMusic(ConfigLoader.titlesMusic, -1,
									GameSession.volume);
							return;
						}

						Main.musicPlayer.setVolume(GameSession.volume);
						return;
					}

					if (key == 2) {
						if (GameSession.volume > 0) {
							GameSession.volume -= 10;
						}

						// Lowering the volume to 0 turns sound off and stops the music
						// instead of updating its volume.
						if (GameSession.volume <= 0) {
							DeviceInfo.soundEnabled = false;
						}

						if (DeviceInfo.soundEnabled) {
							Main.musicPlayer.setVolume(GameSession.volume);
							return;
						}

						Main.instance.stopMusic();
						return;
					}
				} else if (this.state == 5) {
					// Opens the slot only if dataSaved marks it. It locks input, switches
					// GameScreen2 to playing, creates the gameplay screen if it is missing, and
					// loads by slot name.
					if (key == 8 || key == KeyMap.softLeftCode) {
						if (this.dataSaved[this.selectedData]) {
							Main.instance.stopMusic();
							this.inputLocked = true;
							GameScreen2.state = GameScreen2.STATE_PLAYING;
							if (GameScreen2.instance.gameplayScreen == null) {
								GameScreen2.instance.gameplayScreen = new GameplayScreen();
							}

							GameScreen2.instance.gameplayScreen.loadSave(this.dataNames[this.selectedData]);
							this.clearImages();
							return;
						}
					} else {
						if (key == KeyMap.softRightCode) {
							this.state = 1;
							return;
						}

						// Keys 1 and 6 move the row. Moving down also needs savedSlots to be
						// non-null.
						if (key == 1) {
							if (this.selectedData > 0) {
								--this.selectedData;
							}
						} else if (key == 6 && this.savedSlots != null
								&& this.selectedData < DeviceInfo.saveSlotCount - 1) {
							++this.selectedData;
						}
					}
				}

			}
		}
	}

	/**
	 * Reacts only to an OverlayHints entry of type 2, which returns from any of the four
	 * sub-screens to the menu. In the loading, intro and menu states nothing happens.
	 */
	public final void pointerPressed(int x, int y) {
		Hit hit;
		if ((hit = OverlayHints.findEntryAt(x, y)) != null && hit.type == 2) {
			if (this.state == 2) {
				this.state = 1;
				return;
			}

			if (this.state == 4) {
				this.state = 1;
				return;
			}

			if (this.state == 3) {
				this.state = 1;
				return;
			}

			if (this.state == 5) {
				this.state = 1;
			}
		}

	}

	/**
	 * Full-screen panel with "Xác nhận" and "Trở về" soft keys, shared by all four sub-screens.
	 */
	private void drawPanelWithSoftKeys(Graphics graphics) {
		UiUtil.drawPanel(graphics, null, 0, 0, DeviceInfo.screenSize[0], DeviceInfo.screenSize[1], false, 16107599);
		UiUtil.drawSoftKeys(graphics, this.okImage, "Xác nhận", "Trở về", 0, 0,
				DeviceInfo.screenSize[0], DeviceInfo.screenSize[1]);
	}
}
