/*
 * Routes each key press in the in-game menu to the panel that is open and changes shared state to
 * match. handleKey is the entry point: it picks a branch by GameScreen.screenMode, then by that
 * panel's own sub-mode field, such as petPanelMode, itemPanelMode or saveState. Some panels are
 * handled inline and others in private helpers. Every helper reads and writes static fields of
 * GameScreen and GameSession, so a panel changes mode by assigning a field that the next key press
 * reads. closeMenu tears the menu down and sets gameplayScreen.running back to 1.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

public final class InputHandler {
	/**
	 * Nothing happens unless gameplayScreen.state is 2, and with no menu screen open a key press
	 * only sets running to 1. Across the file, key 8 and the left soft key confirm, and the right
	 * soft key backs out one level.
	 */
	public static void handleKey(int keyCode) {
		if (GameScreen2.instance.gameplayScreen.state != 2) {
			return;
		} else if (GameScreen2.instance.gameplayScreen.screen == null) {
			GameScreen2.instance.gameplayScreen.running = 1;
			return;
		}
		// UiUtil.resetScroll runs once for every key that reaches a menu, before any mode logic,
		// so it also runs for keys that the current panel ignores.
		UiUtil.resetScroll();

		// screenMode 1 is the top list of 8 rows, selectedTab 0 to 7, shown through a window of
		// tabsPerPage rows that starts at tabScrollOffset. A tabsPerPage of 0 or less turns off
		// all window scrolling.
		if (GameScreen.screenMode == 1) {
			if (keyCode == 8 || keyCode == KeyMap.softLeftCode) {
				// Menu rows map to screen modes as selectedTab + 2. Row 8 would give mode 10, which
				// has no screen, so it is ignored.
				if (GameScreen.selectedTab + 2 == 10) {
					return;
				}
				// For example, selectedTab 3 gives screenMode 5, which later presses send to
				// handleEquipMenu. Modes that fail their checks below set screenMode back to 1 and
				// return before enterScreen.
				GameScreen.screenMode = (byte) (GameScreen.selectedTab + 2);
				if (GameScreen.screenMode == 2 || GameScreen.screenMode == 3) {
					// Only mode 3 needs a skill list, so mode 2 goes straight to the portrait
					// step.
					if (GameScreen.screenMode == 3 && GameScreen.player.skills == null) {
						GameScreen2.instance.showMessage("Không học được kỹ năng", 8);
						GameScreen.screenMode = 1;
						return;
					}
					// The portrait is rebuilt only for sprite paths ending in ".av". Otherwise
					// GameScreen.portrait keeps whatever it held before.
					if (GameScreen.player.spritePath.endsWith(".av")) {
						GameScreen.portrait = new AnimatedSprite2();
						GameScreen.portrait.load(GameScreen.player.spritePath);
					}
				} else if (GameScreen.screenMode == 4) {
					if (GameScreen.pets == null) {
						GameScreen2.instance.showMessage("Không có sủng vật", 10);
						GameScreen.screenMode = 1;
						return;
					}
				} else if (GameScreen.screenMode == 7) {
					if (GameSession.tasks == null) {
						GameScreen2.instance.showMessage("Không có nhiệm vụ", 10);
						GameScreen.screenMode = 1;
						return;
					}
				}
				// enterScreen runs only on the confirm path and only after screenMode holds the
				// new value, so the menu screen sets itself up for the mode just chosen.
				GameScreen2.instance.gameplayScreen.screen.enterScreen();
			} else if (keyCode == KeyMap.softRightCode) {
				closeMenu();
			} else if (keyCode == 2) {
				// Key 2 moves the selection back one row. The window shifts only when the
				// selection is on its first visible row. For example, with tabsPerPage 5, offset 2
				// and selectedTab 2, the offset becomes 1 and the selection becomes 1.
				if (GameScreen.tabsPerPage > 0 && GameScreen.tabScrollOffset > 0 && GameScreen.selectedTab == GameScreen.tabScrollOffset) {
					GameScreen.tabScrollOffset--;
				}
				if (--GameScreen.selectedTab < 0) {
					if (GameScreen.tabsPerPage > 0) {
						// When moving up wraps to the last of the 8 rows, the scroll is set so
						// that row 7 is visible. For example, with tabsPerPage 5 the scroll becomes
						// 3.
						GameScreen.tabScrollOffset = 8 - GameScreen.tabsPerPage;
					}
					GameScreen.selectedTab = 7;
					return;
				}
			} else if (keyCode == 5) {
				// Key 5 moves forward one row. The window shifts when the new row lands just below
				// it: with offset 0 and tabsPerPage 5, moving from row 4 to row 5 sets the offset
				// to 1. Passing row 7 wraps to row 0 and puts the window back at the top.
				GameScreen.selectedTab++;
				if (GameScreen.tabsPerPage > 0 && GameScreen.tabScrollOffset + GameScreen.tabsPerPage == GameScreen.selectedTab) {
					GameScreen.tabScrollOffset++;
				}
				if (GameScreen.selectedTab > 7) {
					GameScreen.tabScrollOffset = 0;
					GameScreen.selectedTab = 0;
					return;
				}
			}
		} else if (GameScreen.screenMode == 2) {
			// Screen mode 2 only waits for a soft key, then returns to the top list.
			if (keyCode == KeyMap.softRightCode || keyCode == KeyMap.softLeftCode) {
				GameScreen.screenMode = 1;
			}
		} else if (GameScreen.screenMode == 4) {
			// The pet list is checked again on every press, because a release in petPanelMode 3
			// can empty it.
			if (GameScreen.pets == null) {
				GameScreen.screenMode = 1;
				return;
			}
			// petPanelMode 0 is the pet list, 1 the action menu, 2 the attribute view, 3 the
			// release confirmation, 4 a message box, 5 the evolution animation and 6 the pet's
			// skill list.
			if (GameScreen.petPanelMode == 0) {
				if (keyCode == 8 || keyCode == KeyMap.softLeftCode) {
					// The cursor can rest on an empty slot past the list, so the menu opens only
					// when the index is inside pets.
					if (GameScreen.selectedPet < GameScreen.pets.length) {
						// The menu is rebuilt each time it opens. The third entry either sends the
						// pet to battle or rests it, depending on inBattle. The evolve entry is
						// appended only while form is below maxForm, so the list has 5 or 6
						// labels, and petMenuIndex starts at 0.
						GameScreen.petMenuOptions = new String[] { "Thuộc tính", "Kỹ năng", "Xuất chiến", "Hủy bỏ", "Đổi tên" };
						if (GameScreen.pets[GameScreen.selectedPet].inBattle) {
							GameScreen.petMenuOptions = new String[] { "Thuộc tính", "Kỹ năng", "Rest", "Hủy bỏ", "Đổi tên" };
						}
						if (GameScreen.pets[GameScreen.selectedPet].form < GameScreen.pets[GameScreen.selectedPet].maxForm) {
							GameScreen.petMenuOptions = ScriptParser.append(GameScreen.petMenuOptions, "Tiến hóa");
						}
						GameScreen.petMenuIndex = 0;
						GameScreen.petPanelMode = 1;
					}
				} else if (keyCode == KeyMap.softRightCode) {
					GameScreen.screenMode = 1;
				} else if (keyCode == 1) {
					// The window moves up only when the selection is on its top row and the window
					// is not already at the top.
					if (GameScreen.petScrollTop > 0 && GameScreen.petScrollTop == GameScreen.selectedPet) {
						GameScreen.petScrollTop--;
					}
					if (GameScreen.selectedPet > 0) {
						GameScreen.selectedPet--;
					}
					// evolveRequirements is reloaded after every cursor move, even when the cursor
					// stayed put. This way the evolve check in petPanelMode 1 reads the table for
					// the pet now under the cursor.
					GameScreen.loadEvolveRequirements();
				} else if (keyCode == 6) {
					// The cursor is limited by maxPetNumber, not by the current list length. Slots past
					// the list can be selected, and confirming on them does nothing.
					if (GameScreen.selectedPet < ConfigLoader.maxPetNumber - 1) {
						GameScreen.selectedPet++;
					}
					// The window moves down when the selection lands petRows below its top. For
					// example, with petRows 4 and petScrollTop 0, moving from 3 to 4 sets
					// petScrollTop to 1.
					if (GameScreen.selectedPet - GameScreen.petScrollTop == GameScreen.petRows) {
						GameScreen.petScrollTop++;
					}
					GameScreen.loadEvolveRequirements();
				}
			} else if (GameScreen.petPanelMode == 1) {
				if (keyCode == 8 || keyCode == KeyMap.softLeftCode) {
					// Options are matched by their label text, so changing a label in petMenuOptions
					// also changes which branch runs.
					if (GameScreen.petMenuOptions[GameScreen.petMenuIndex].equals("Xuất chiến")) {
						// At most two pets may be in battle at a time. A third is refused with a
						// message shown in petPanelMode 4.
						if (UiUtil.countHeroPetsInBattle() >= 2) {
							GameScreen.petMessage = "Số lượng sủng vật tham chiến đã đủ! Thao tác thất bại!";
							GameScreen.petPanelMode = 4;
							return;
						}
						// The battle flag is set directly on the shared pet object. Nothing is
						// saved at this point, and the panel returns to the list.
						GameScreen.pets[GameScreen.selectedPet].inBattle = true;
						GameScreen.petPanelMode = 0;
					} else if (GameScreen.petMenuOptions[GameScreen.petMenuIndex].equals("Thuộc tính")) {
						// The attribute view in petPanelMode 2 shows this portrait, built from the
						// pet's monsterId.
						GameScreen.portrait = UiUtil.createMonsterSprite(GameScreen.pets[GameScreen.selectedPet].monsterId, true);
						GameScreen.petPanelMode = 2;
					} else if (GameScreen.petMenuOptions[GameScreen.petMenuIndex].equals("Rest")) {
						GameScreen.pets[GameScreen.selectedPet].inBattle = false;
						GameScreen.petPanelMode = 0;
					} else if (GameScreen.petMenuOptions[GameScreen.petMenuIndex].equals("Kỹ năng")) {
						// For a pet with no skills, the menu stays open and only a message is
						// shown.
						if (GameScreen.pets[GameScreen.selectedPet].skills == null) {
							GameScreen2.instance.gameplayScreen.screen.showMessage("Không học được kỹ năng", 8);
							return;
						}
						// From here on, key presses reach handleSkillPanel through petPanelMode 6.
						// Names and icons are loaded before the list is shown, and the selection
						// and scroll start from the top.
						GameScreen.petPanelMode = 6;
						Skill.loadNames();
						Skill.loadIcons();
						GameScreen.selectedSkillIndex = 0;
						GameScreen.skillScrollTop = 0;
						GameScreen.portrait = UiUtil.createMonsterSprite(GameScreen.pets[GameScreen.selectedPet].monsterId, true);
					} else if (GameScreen.petMenuOptions[GameScreen.petMenuIndex].equals("Hủy bỏ")) {
						GameScreen.petPanelMode = 3;
					} else if (GameScreen.petMenuOptions[GameScreen.petMenuIndex].equals("Đổi tên")) {
						// Renaming leaves the canvas: setScreen puts a form with a single text
						// field on the display. renameInput is the form's command listener and
						// holds the current menu screen in callback.
						TextInputListener renameInput = new TextInputListener();
						renameInput.callback = GameScreen2.instance.gameplayScreen.screen;
						renameInput.form = new Form("Sủng vật đổi tên");
						// The name field accepts at most 4 characters of any kind.
						renameInput.textField = new TextField("1-4 chức vị", "", 4, TextField.ANY);
						renameInput.form.append(renameInput.textField);
						// The listener tells the OK and BACK commands apart by their labels.
						renameInput.form.addCommand(new Command("Xác nhận", Command.OK, 1));
						renameInput.form.addCommand(new Command("Trở về", Command.BACK, 1));
						renameInput.form.setCommandListener(renameInput);
						GameScreen2.instance.setScreen(renameInput.form);
					} else if (GameScreen.petMenuOptions[GameScreen.petMenuIndex].equals("Tiến hóa")) {
						// every requirement must hold; stops at the first one that fails
						boolean isReady = false;
						// Evolution needs a requirement table. If the table is null, the pet is
						// never ready. A row of type 1 requires the pet's level (stats[0]) to
						// reach column 1. A row of type 2 requires the evolve stone count to reach
						// column 1. Rows of other types are not checked.
						if (GameScreen.evolveRequirements != null) {
							isReady = true;
							for (int i = 0; i < GameScreen.evolveRequirements.length; i++) {
								if (GameScreen.evolveRequirements[i][0] == 1) {
									if (GameScreen.pets[GameScreen.selectedPet].stats[0] < GameScreen.evolveRequirements[i][1]) {
										isReady = false;
										break;
									}
								} else if (GameScreen.evolveRequirements[i][0] == 2) {
									if (UiUtil.getEvolveStoneCount() < GameScreen.evolveRequirements[i][1]) {
										isReady = false;
										break;
									}
								}
							}
						}
						// The evolving flag is the only thing petPanelMode 4 reads when deciding
						// whether confirming starts the animation.
						if (isReady) {
							GameScreen.petMessage = "Xác định thao tác tiến hóa sủng vật?";
							GameScreen.evolving = true;
						} else {
							GameScreen.petMessage = "Đẳng cấp hoặc tài liệu không đủ!";
						}
						// Both outcomes show petMessage in the same message panel. Only the
						// evolving flag differs between them.
						GameScreen.petPanelMode = 4;
					}
				} else if (keyCode == KeyMap.softRightCode) {
					// Backing out returns to the list. Keys 1 and 6 move through the labels
					// without wrapping, from 0 to the last label.
					GameScreen.petPanelMode = 0;
				} else if (keyCode == 1) {
					if (GameScreen.petMenuIndex > 0) {
						GameScreen.petMenuIndex--;
					}
				} else if (keyCode == 6) {
					if (GameScreen.petMenuIndex < GameScreen.petMenuOptions.length - 1) {
						GameScreen.petMenuIndex++;
					}
				}
			} else if (GameScreen.petPanelMode == 2) {
				if (keyCode == KeyMap.softLeftCode || keyCode == KeyMap.softRightCode) {
					GameScreen.petPanelMode = 1;
				}
			} else if (GameScreen.petPanelMode == 3) {
				// A release removes the pet by saveId from both the saved data and the session.
				// pets is then rebuilt from UiUtil.getHeroPets, because the old array still holds
				// the released pet.
				if (keyCode == 8 || keyCode == KeyMap.softLeftCode) {
					GameSession.removeSavedPet(GameScreen.pets[GameScreen.selectedPet].saveId);
					GameSession.removePet(GameScreen.pets[GameScreen.selectedPet].saveId);
					GameScreen.pets = UiUtil.getHeroPets();
					// The scroll and the selection each step back by one when above 0, whatever
					// position the released pet had. This keeps a cursor that was on the last
					// entry inside the shorter list.
					if (GameScreen.petScrollTop > 0) {
						GameScreen.petScrollTop--;
					}
					if (GameScreen.selectedPet > 0) {
						GameScreen.selectedPet--;
					}
					// If that was the last pet, getHeroPets gives null and the whole pet screen
					// gives way to the top list.
					if (GameScreen.pets == null) {
						GameScreen2.instance.gameplayScreen.screen.showMessage("Không có sủng vật", 10);
						GameScreen.screenMode = 1;
						return;
					}
					GameScreen.petPanelMode = 0;
					GameScreen2.instance.gameplayScreen.screen.showMessage("Thao tác hủy bỏ thành công!", 10);
				} else if (keyCode == KeyMap.softRightCode) {
					GameScreen.petPanelMode = 1;
				}
			} else if (GameScreen.petPanelMode == 4) {
				// In this message panel only the left soft key confirms. Key 8 is ignored here.
				if (keyCode == KeyMap.softLeftCode) {
					// evolving is set only when the requirements passed. Otherwise the
					// confirm box only reports the failure and returns to the list.
					if (GameScreen.evolving) {
						// Confirming loads the portrait and four effect sprites, one for each
						// animation phase. The panel then waits in petPanelMode 5.
						GameScreen.portrait = UiUtil.createMonsterSprite(GameScreen.pets[GameScreen.selectedPet].monsterId, true);
						GameScreen.evolveStartSprite = new AnimatedSprite2();
						GameScreen.evolveStartSprite.load("/skill/jinhua1.av");
						GameScreen.evolveBurstSprite = new AnimatedSprite2();
						GameScreen.evolveBurstSprite.load("/skill/jinhua2.av");
						GameScreen.evolveGlowSprite = new AnimatedSprite2();
						GameScreen.evolveGlowSprite.load("/skill/jinhua3.av");
						GameScreen.evolveFinishSprite = new AnimatedSprite2();
						GameScreen.evolveFinishSprite.load("/skill/jinhua4.av");
						// Type-2 rows double as the cost: each one removes item 32 in the amount from
						// column 1. This uses the same table that passed the readiness check,
						// charged here because the panel reloads it for the next form during the animation.
						for (int i = 0; i < GameScreen.evolveRequirements.length; i++) {
							if (GameScreen.evolveRequirements[i][0] == 2) {
								GameSession.removeItem(32, GameScreen.evolveRequirements[i][1]);
							}
						}
						// Clearing evolving stops a later message box from starting a second
						// evolution. evolveApplied starts false, and petPanelMode 5 finishes only
						// when it and the four phase flags are all true.
						GameScreen.petPanelMode = 5;
						GameScreen.evolving = false;
						GameScreen.evolveApplied = false;
					} else {
						GameScreen.petPanelMode = 0;
					}
				} else if (keyCode == KeyMap.softRightCode) {
					GameScreen.petPanelMode = 0;
				}
			} else if (GameScreen.petPanelMode == 5) {
				// evolution finishes once every animation phase has completed
				if (GameScreen.evolveApplied && GameScreen.evolveStartDone && GameScreen.evolveBurstDone && GameScreen.evolveGlowDone && GameScreen.evolveFinishDone) {
					// Stats are applied and the one evolved pet is saved only after the whole
					// animation. All five flags are then cleared, so the next evolution starts
					// from false.
					UiUtil.applyPetStats(GameScreen.pets[GameScreen.selectedPet]);
					GameSession.savePets(new CharacterData[] { GameScreen.pets[GameScreen.selectedPet] });
					GameScreen.evolveGlowDone = false;
					GameScreen.evolveApplied = false;
					GameScreen.evolveStartDone = false;
					GameScreen.evolveBurstDone = false;
					GameScreen.evolveFinishDone = false;
					// The collection gets each pet id only once. newMonsterFlags is indexed by id - 1
					// because pet ids start at 1.
					if (!ScriptParser.contains(GameSession.seenMonsterIds, GameScreen.pets[GameScreen.selectedPet].monsterId)) {
						GameSession.seenMonsterIds = ScriptParser.append(GameSession.seenMonsterIds, GameScreen.pets[GameScreen.selectedPet].monsterId);
						GameSession.newMonsterFlags[GameScreen.pets[GameScreen.selectedPet].monsterId - 1] = true;
					}
					GameScreen.petPanelMode = 0;
				}
			} else if (GameScreen.petPanelMode == 6) {
				handleSkillPanel(keyCode);
			}
		} else if (GameScreen.screenMode == 14) {
			// Screen mode 14 is the skill shop. skillShopMode 0 chooses a skill from
			// skillShopList. Mode 1 chooses who learns it, with cursorIndex on a party member or a
			// pet and listScroll as its window.
			switch (GameScreen.skillShopMode) {
				case 0 : {
					if (keyCode == 8 || keyCode == KeyMap.softLeftCode) {
						// canLearnSkill only checks that skillShopJob appears among the skill's
						// requirement rows; meetsRequirements checks level and rank later. Job 4
						// stands for pets, so it also needs a non-null pet list.
						if (canLearnSkill()) {
							if (GameScreen.skillShopJob == 4 && GameScreen.pets == null) {
								GameScreen2.instance.gameplayScreen.screen.showMessage("Không có sủng vật", 10);
								return;
							}
							GameScreen.cursorIndex = 0;
							GameScreen.listScroll = 0;
							GameScreen.skillShopMode = 1;
						} else {
							GameScreen2.instance.gameplayScreen.screen.showMessage("Nhân vật này không thể học kỹ năng này", 12);
						}
					} else if (keyCode == KeyMap.softRightCode) {
						// Leaving the shop resets the cursor and scroll, closes the menu, and only
						// then calls finishCommand(5) on the script runner.
						GameScreen.cursorIndex = 0;
						GameScreen.listScroll = 0;
						closeMenu();
						GameScreen2.instance.gameplayScreen.scriptRunner.finishCommand(5);
					} else if (keyCode == 1) {
						// Movement inside the skill list is left to skillShopList itself.
						GameScreen.skillShopList.moveUp();
					} else if (keyCode == 6) {
						GameScreen.skillShopList.moveDown();
					}
					break;
				}

				case 1 : {
					if (keyCode == 8 || keyCode == KeyMap.softLeftCode) {
						// The checks run in this order: already known, then requirements, then
						// gold. Each failure shows a message and keeps skillShopMode at 1.
						if (knowsSkill(GameScreen.skillShopJob, GameScreen.cursorIndex, GameScreen.skillShopList.getSelectedIndex())) {
							GameScreen2.instance.gameplayScreen.screen.showMessage("Kỹ năng đã học", 10);
							return;
						}
						if (!meetsRequirements(GameScreen.skillShopJob, GameScreen.cursorIndex)) {
							if (GameScreen.skillShopJob != 4) {
								GameScreen2.instance.gameplayScreen.screen.showMessage("Chức nghiệp hoặc cấp bậc không phù hợp yêu cầu", 10);
							} else {
								GameScreen2.instance.gameplayScreen.screen.showMessage("Đẳng cấp sủng vật không phù hợp yêu cầu hoặc một vài kỹ năng đã đạt hạn mức cao nhất", 10);
							}
							return;
						}
						// Every lookup here follows the same chain: the selected entry's bindId
						// goes through findSkillIndex to give an index into Skill.costs and
						// Skill.ids.
						if (GameSession.gold < Skill.costs[GameSession.findSkillIndex(GameScreen.skillShopList.getItem(GameScreen.skillShopList.getSelectedIndex()).bindId)]) {
							GameScreen2.instance.gameplayScreen.screen.showMessage("Kim tiền không đủ, không thể học kỹ năng", 10);
							return;
						}
						// For any job other than 4, the target cursor can never leave 0, so the
						// skill is added at level 1 to party[0]. For pets, it goes to the pet
						// under the cursor.
						if (GameScreen.skillShopJob != 4) {
							GameSession.addRoleSkill(GameSession.party[GameScreen.cursorIndex], Skill.ids[GameSession.findSkillIndex(GameScreen.skillShopList.getItem(GameScreen.skillShopList.getSelectedIndex()).bindId)], 1);
						} else {
							GameSession.learnPetSkill(GameScreen.pets[GameScreen.cursorIndex], Skill.ids[GameSession.findSkillIndex(GameScreen.skillShopList.getItem(GameScreen.skillShopList.getSelectedIndex()).bindId)]);
						}
						// Gold is taken only after the skill has been added. For example, 500 gold
						// and a cost of 300 leave 200.
						GameSession.gold -= Skill.costs[GameSession.findSkillIndex(GameScreen.skillShopList.getItem(GameScreen.skillShopList.getSelectedIndex()).bindId)];
						GameScreen2.instance.gameplayScreen.screen.showMessage("Học tập thành công", 10);
						// After a purchase the shop returns to the skill list with the target
						// cursor at 0. listScroll keeps its value.
						GameScreen.skillShopMode = 0;
						GameScreen.cursorIndex = 0;
					} else if (keyCode == KeyMap.softRightCode) {
						GameScreen.skillShopMode = 0;
					} else if (keyCode == 1) {
						// Key 1 moves the target cursor up. When the cursor is on the window's top
						// row, the window moves up first.
						if (GameScreen.listScroll > 0 && GameScreen.listScroll == GameScreen.cursorIndex) {
							GameScreen.listScroll--;
						}
						if (GameScreen.cursorIndex > 0) {
							GameScreen.cursorIndex--;
						}
					} else if (keyCode == 6) {
						// A non-pet target has only one choice, index 0. A pet target can choose
						// any entry in pets.
						int amount = 1;
						if (GameScreen.skillShopJob == 4) {
							amount = GameScreen.pets.length;
						}
						if (GameScreen.cursorIndex < amount - 1) {
							GameScreen.cursorIndex++;
						}
						// The window moves down when the cursor reaches visibleRowCount rows below
						// listScroll.
						if (GameScreen.listScroll + GameScreen.visibleRowCount == GameScreen.cursorIndex) {
							GameScreen.listScroll++;
						}
					}
				}
			}
		} else if (GameScreen.screenMode == 9) {
			// Modes 9, 5, 7, 3, 12 and 8 are passed to helper methods. Modes 6, 13 and 15 are
			// handled inline in this method.
			handleSaveMenu(keyCode);
		} else if (GameScreen.screenMode == 5) {
			handleEquipMenu(keyCode);
		} else if (GameScreen.screenMode == 6) {
			// Screen mode 6 is the bag. itemPanelMode 0 picks one of three tabs, 0 to 2, and keys
			// 2 and 5 wrap. Mode 1 moves a cursor over the item grid, 2 is the item menu, 3 sells
			// and 4 discards.
			if (GameScreen.itemPanelMode == 0) {
				if (keyCode == 8 || keyCode == KeyMap.softLeftCode) {
					GameScreen.selectedItem = 0;
					GameScreen.itemScrollRow = 0;
					GameScreen.itemPanelMode = 1;
				} else if (keyCode == KeyMap.softRightCode) {
					GameScreen.screenMode = 1;
				} else if (keyCode == 2) {
					if (--GameScreen.itemTab < 0) {
						GameScreen.itemTab = 2;
						return;
					}
				} else if (keyCode == 5 && ++GameScreen.itemTab > 2) {
					GameScreen.itemTab = 0;
					return;
				}
			} else if (GameScreen.itemPanelMode == 1) {
				if (keyCode == 8 || keyCode == KeyMap.softLeftCode) {
					// Each tab holds rows of [itemId, count]. The menu opens only when the cursor
					// is on a real row whose category, found through findItemIndex, is not 3.
					if (GameScreen.itemsByTab != null && GameScreen.itemsByTab[GameScreen.itemTab] != null && GameScreen.selectedItem < GameScreen.itemsByTab[GameScreen.itemTab].length && GameSession.itemCategories[GameSession.findItemIndex(GameScreen.itemsByTab[GameScreen.itemTab][GameScreen.selectedItem][0])] != 3) {
						GameScreen.itemMenuIndex = 0;
						GameScreen.itemMenuOptions = new String[] { "Sử dụng", "Sản xuất", "Hủy bỏ", "Trở về" };
						// Tab 1 gets a menu without the use entry.
						if (GameScreen.itemTab == 1) {
							GameScreen.itemMenuOptions = new String[] { "Sản xuất", "Hủy bỏ", "Trở về" };
						}
						GameScreen.itemPanelMode = 2;
					}
				} else if (keyCode == KeyMap.softRightCode) {
					GameScreen.selectedItem = 0;
					GameScreen.itemScrollRow = 0;
					GameScreen.itemPanelMode = 0;
				} else if (keyCode == 5) {
					// Key 5 steps forward one cell. It is capped at goodsMaxNum - 1, not at the
					// number of items.
					if (GameScreen.selectedItem < ConfigLoader.goodsMaxNum - 1) {
						GameScreen.selectedItem++;
					}
					// The bag is a grid of itemColumns by itemRows per page. The window scrolls once
					// the index leaves it. For example, with 4 columns, 3 rows, scroll 0 and index
					// 12, 12 - 0 >= 12, so the scroll becomes 1.
					if (GameScreen.selectedItem - GameScreen.itemScrollRow * GameScreen.itemColumns >= GameScreen.itemColumns * GameScreen.itemRows) {
						GameScreen.itemScrollRow++;
					}
				} else if (keyCode == 2) {
					// Key 2 steps back one cell. The window rises when the cursor is on the first
					// cell of the top visible row. For example, with itemColumns 4, itemScrollRow
					// 2 and selectedItem 8, the row becomes 1 and the cursor 7.
					if (GameScreen.itemScrollRow > 0 && GameScreen.selectedItem == GameScreen.itemScrollRow * GameScreen.itemColumns) {
						GameScreen.itemScrollRow--;
					}
					if (GameScreen.selectedItem > 0) {
						GameScreen.selectedItem--;
					}
				} else if (keyCode == 6) {
					// Key 6 jumps a whole row when that stays within goodsMaxNum - 1, and
					// otherwise steps one cell. For example, with goodsMaxNum 20 and 4 columns, 17
					// + 4 = 21 is past 19, so the cursor goes to 18.
					if (GameScreen.selectedItem + GameScreen.itemColumns <= ConfigLoader.goodsMaxNum - 1) {
						GameScreen.selectedItem += GameScreen.itemColumns;
					} else if (GameScreen.selectedItem < ConfigLoader.goodsMaxNum - 1) {
						GameScreen.selectedItem++;
					}
					if (GameScreen.selectedItem - GameScreen.itemScrollRow * GameScreen.itemColumns >= GameScreen.itemColumns * GameScreen.itemRows) {
						GameScreen.itemScrollRow++;
					}
				} else if (keyCode == 1) {
					// Key 1 jumps back a row, or steps back one cell when already in the first
					// row. The window rises once the cursor is above it.
					if (GameScreen.selectedItem - GameScreen.itemColumns >= 0) {
						GameScreen.selectedItem -= GameScreen.itemColumns;
					} else if (GameScreen.selectedItem > 0) {
						GameScreen.selectedItem--;
					}
					if (GameScreen.itemScrollRow > 0 && GameScreen.selectedItem < GameScreen.itemScrollRow * GameScreen.itemColumns) {
						GameScreen.itemScrollRow--;
					}
				}
			} else if (GameScreen.itemPanelMode == 2) {
				if (keyCode == 8 || keyCode == KeyMap.softLeftCode) {
					// Menu entries are matched by their label text, as in the pet menu.
					if (GameScreen.itemMenuOptions[GameScreen.itemMenuIndex].equals("Sử dụng")) {
						if (GameSession.itemCategories[GameSession.findItemIndex(GameScreen.itemsByTab[GameScreen.itemTab][GameScreen.selectedItem][0])] == 3) {
							GameScreen2.instance.gameplayScreen.screen.showMessage("Vật phẩm không thể sử dụng", 10);
							return;
						}
						// Category 4 items are used at once on party[0], unless refused just
						// below. Other usable items go to screenMode 13, where the player or a pet
						// is chosen to receive them.
						if (GameSession.itemCategories[GameSession.findItemIndex(GameScreen.itemsByTab[GameScreen.itemTab][GameScreen.selectedItem][0])] == 4) {
							boolean canUse = true;
							// Item 16 is refused while the pet list is already at maxPetNumber.
							if (GameScreen.itemsByTab[GameScreen.itemTab][GameScreen.selectedItem][0] == 16 && GameScreen.pets != null && GameScreen.pets.length >= ConfigLoader.maxPetNumber) {
								canUse = false;
								GameScreen2.instance.gameplayScreen.screen.showMessage("Thanh sủng vật đã đủ", 8);
							}
							if (canUse) {
								GameSession.useItem(GameSession.party[0], GameScreen.itemsByTab[GameScreen.itemTab][GameScreen.selectedItem][0]);
								// The tab arrays are cleared after use. They are rebuilt only if a
								// menu screen is still open afterward.
								GameScreen.itemsByTab = null;
								// A pet egg adds a pet, so the pet list is reloaded as the book's purchase does.
								GameScreen.pets = UiUtil.getHeroPets();
								if (GameScreen2.instance.gameplayScreen.screen != null) {
									GameScreen.buildItemTabs();
									GameScreen.itemPanelMode = 1;
									GameScreen.screenMode = 6;
								}
							}
							return;
						}
						GameScreen.screenMode = 13;
						GameScreen.selectedMember = 0;
						return;
					}
					if (GameScreen.itemMenuOptions[GameScreen.itemMenuIndex].equals("Sản xuất")) {
						// This entry leads to itemPanelMode 3, which sells at itemSellPrices,
						// starting from a quantity of 1.
						GameScreen.itemQuantity = 1;
						GameScreen.itemPanelMode = 3;
						return;
					}
					if (GameScreen.itemMenuOptions[GameScreen.itemMenuIndex].equals("Hủy bỏ")) {
						// A discard starts with the whole stack selected,
						// itemsByTab[tab][index][1].
						GameScreen.itemQuantity = GameScreen.itemsByTab[GameScreen.itemTab][GameScreen.selectedItem][1];
						GameScreen.itemPanelMode = 4;
						return;
					}
					if (GameScreen.itemMenuOptions[GameScreen.itemMenuIndex].equals("Trở về")) {
						GameScreen.itemPanelMode = 1;
					}
				} else if (keyCode == KeyMap.softRightCode) {
					GameScreen.itemPanelMode = 1;
				} else if (keyCode == 6) {
					// Keys 6 and 1 move through the menu labels without wrapping.
					if (GameScreen.itemMenuIndex < GameScreen.itemMenuOptions.length - 1) {
						GameScreen.itemMenuIndex++;
					}
				} else if (keyCode == 1 && GameScreen.itemMenuIndex > 0) {
					GameScreen.itemMenuIndex--;
					return;
				}
			} else if (GameScreen.itemPanelMode == 4) {
				// itemPanelMode 4 confirms the discard of itemQuantity from the selected stack.
				// consumeItem updates both the session inventory and the tab row. Either way, the
				// panel returns to the grid with the quantity at 1.
				if (keyCode == 8 || keyCode == KeyMap.softLeftCode) {
					if (GameSession.itemCategories[GameSession.findItemIndex(GameScreen.itemsByTab[GameScreen.itemTab][GameScreen.selectedItem][0])] != 3) {
						GameScreen.itemsByTab = consumeItem(GameScreen.itemsByTab, GameScreen.itemTab, GameScreen.selectedItem, GameScreen.itemQuantity);
					} else {
						GameScreen2.instance.gameplayScreen.screen.showMessage("Vật phẩm không thể hủy bỏ!", 8);
					}
					GameScreen.itemQuantity = 1;
					GameScreen.itemPanelMode = 1;
				} else if (keyCode == KeyMap.softRightCode) {
					GameScreen.itemPanelMode = 2;
				} else if (keyCode == 5) {
					// The quantity cycles from 1 to the stack count. With a stack of 5, key 5 at 5
					// gives 6, which wraps to 1. Key 2 at 1 gives 0, which wraps to 5.
					if (++GameScreen.itemQuantity > GameScreen.itemsByTab[GameScreen.itemTab][GameScreen.selectedItem][1]) {
						GameScreen.itemQuantity = 1;
					}
				} else if (keyCode == 2 && --GameScreen.itemQuantity <= 0) {
					GameScreen.itemQuantity = GameScreen.itemsByTab[GameScreen.itemTab][GameScreen.selectedItem][1];
					return;
				}
			} else if (GameScreen.itemPanelMode == 3) {
				if (keyCode == 8 || keyCode == KeyMap.softLeftCode) {
					if (GameSession.itemCategories[GameSession.findItemIndex(GameScreen.itemsByTab[GameScreen.itemTab][GameScreen.selectedItem][0])] != 3) {
						// The payment is computed before consumeItem changes the row. For example,
						// a sell price of 20 and a quantity of 3 add 60 gold.
						GameSession.gold += GameSession.itemSellPrices[GameSession.findItemIndex(GameScreen.itemsByTab[GameScreen.itemTab][GameScreen.selectedItem][0])] * GameScreen.itemQuantity;
						GameScreen.itemsByTab = consumeItem(GameScreen.itemsByTab, GameScreen.itemTab, GameScreen.selectedItem, GameScreen.itemQuantity);
					} else {
						GameScreen2.instance.gameplayScreen.screen.showMessage("Vật phẩm không thể bán ra!", 8);
					}
					GameScreen.itemQuantity = 1;
					GameScreen.itemPanelMode = 1;
				} else if (keyCode == KeyMap.softRightCode) {
					GameScreen.itemPanelMode = 2;
				} else if (keyCode == 5) {
					if (++GameScreen.itemQuantity > GameScreen.itemsByTab[GameScreen.itemTab][GameScreen.selectedItem][1]) {
						GameScreen.itemQuantity = 1;
					}
				} else if (keyCode == 2 && --GameScreen.itemQuantity <= 0) {
					GameScreen.itemQuantity = GameScreen.itemsByTab[GameScreen.itemTab][GameScreen.selectedItem][1];
					return;
				}
			}
		} else if (GameScreen.screenMode == 7) {
			handleTaskList(keyCode);
		} else if (GameScreen.screenMode == 3) {
			handleSkillPanel(keyCode);
		} else if (GameScreen.screenMode == 12) {
			handleFusion(keyCode);
		} else if (GameScreen.screenMode == 8) {
			handleMonsterBook(keyCode);
		} else if (GameScreen.screenMode == 13) {
			// target 0 is the player, the rest are the pets
			int amount = 1;
			if (GameScreen.pets != null) {
				amount += GameScreen.pets.length;
			}
			// Member 0 is the player, and member n is pets[n - 1]. Item 7 is refused only for the
			// player.
			if (keyCode == 8 || keyCode == KeyMap.softLeftCode) {
				if (GameScreen.selectedMember > 0) {
					GameSession.usePetItem(GameScreen.pets[GameScreen.selectedMember - 1], GameScreen.itemsByTab[GameScreen.itemTab][GameScreen.selectedItem][0]);
				} else {
					if (GameScreen.itemsByTab[GameScreen.itemTab][GameScreen.selectedItem][0] == 7) {
						GameScreen2.instance.gameplayScreen.screen.showMessage("Không thể sử dụng", 10);
						return;
					}
					GameSession.useItem(GameSession.party[0], GameScreen.itemsByTab[GameScreen.itemTab][GameScreen.selectedItem][0]);
				}
				// After a use, the tabs are rebuilt from the session and the bag grid is shown
				// again.
				GameScreen.itemsByTab = null;
				GameScreen.buildItemTabs();
				GameScreen.itemPanelMode = 1;
				GameScreen.screenMode = 6;
			} else if (keyCode == KeyMap.softRightCode) {
				// Backing out returns to the tab chooser with the tab, scroll and cursor reset.
				GameScreen.itemTab = 0;
				GameScreen.itemScrollRow = 0;
				GameScreen.selectedItem = 0;
				GameScreen.itemPanelMode = 0;
				GameScreen.screenMode = 6;
			} else if (keyCode == 1) {
				if (GameScreen.memberScrollTop > 0 && GameScreen.memberScrollTop == GameScreen.selectedMember) {
					GameScreen.memberScrollTop--;
				}
				if (GameScreen.selectedMember > 0) {
					GameScreen.selectedMember--;
				}
			} else if (keyCode == 6) {
				// amount is 1 plus the pet count, so the cursor stops on the last pet.
				if (GameScreen.selectedMember < amount - 1) {
					GameScreen.selectedMember++;
				}
				// The window moves down when the cursor is partyRows below memberScrollTop.
				if (GameScreen.selectedMember - GameScreen.memberScrollTop == GameScreen.partyRows) {
					GameScreen.memberScrollTop++;
				}
			}
		} else if (GameScreen.screenMode == 15) {
			// Screen mode 15 is the shop. shopPanelMode 0 moves through shopList, and 1 chooses a
			// quantity in handleQuantity.
			switch (GameScreen.shopPanelMode) {
				case 0 : {
					if (keyCode == 8 || keyCode == KeyMap.softLeftCode) {
						GameScreen.shopPanelMode = 1;
					} else if (keyCode == KeyMap.softRightCode) {
						// Closing the shop also resets shopQuantity before finishCommand(5) is
						// called on the script runner.
						closeMenu();
						GameScreen.shopQuantity = 1;
						GameScreen2.instance.gameplayScreen.scriptRunner.finishCommand(5);
					} else if (keyCode == 1) {
						GameScreen.shopList.moveUp();
					} else if (keyCode == 6) {
						GameScreen.shopList.moveDown();
					}
					break;
				}
				case 1 : {
					handleQuantity(keyCode);
				}
			}
		}

	}

	/**
	 * Handles the quantity step of a shop purchase. The confirm keys buy shopQuantity of the
	 * selected entry, as an item when shopType is 0 or as equipment when it is 1. The right soft
	 * key cancels back to the list, and keys 2 and 5 cycle the quantity from 1 to 99.
	 */
	private static void handleQuantity(int keyCode) {
		if (keyCode == 8 || keyCode == KeyMap.softLeftCode) {
			if (GameScreen.shopType == 0) {
				// The total price is the unit price times the quantity. A price of 50 and a
				// quantity of 3 need at least 150 gold.
				if (GameSession.gold < GameSession.itemPrices[GameSession.findItemIndex(GameScreen.shopList.getItem(GameScreen.shopList.getSelectedIndex()).bindId)] * GameScreen.shopQuantity) {
					GameScreen2.instance.gameplayScreen.screen.showMessage("Kim tiền không đủ", 15);
					return;
				}
				// The bag limit is counted per category. The purchase is refused once that
				// category already holds goodsMaxNum or more.
				if (GameSession.countItemsInCategory(GameSession.itemCategories[GameSession.findItemIndex(GameScreen.shopList.getItem(GameScreen.shopList.getSelectedIndex()).bindId)]) >= ConfigLoader.goodsMaxNum) {
					GameScreen2.instance.gameplayScreen.screen.showMessage("Thanh công cụ đã đầy", 10);
					return;
				}
				boolean hasMaxQty = false;
				// A stack holds at most 99. With 95 owned and a quantity of 5, 95 + 5 = 100 is
				// over 99, so the purchase is refused. Items not yet owned never match here.
				for (int i = 0; GameSession.inventory != null && i < GameSession.inventory.length; i++) {
					if (GameSession.inventory[i][0] == GameScreen.shopList.getItem(GameScreen.shopList.getSelectedIndex()).bindId && GameSession.inventory[i][1] + GameScreen.shopQuantity > 99) {
						hasMaxQty = true;
						break;
					}
				}
				if (hasMaxQty) {
					GameScreen2.instance.gameplayScreen.screen.showMessage("Số lượng vật phẩm đã đạt hạn mức cao nhất", 8);
				} else {
					// The item is added before the gold is taken. The message joins the item name
					// and the quantity.
					GameSession.addItem(GameScreen.shopList.getItem(GameScreen.shopList.getSelectedIndex()).bindId, GameScreen.shopQuantity);
					GameSession.gold -= GameSession.itemPrices[GameSession.findItemIndex(GameScreen.shopList.getItem(GameScreen.shopList.getSelectedIndex()).bindId)] * GameScreen.shopQuantity;
					GameScreen2.instance.gameplayScreen.screen.showMessage(new StringBuffer("Mua sắm").append(GameSession.itemNames[GameSession.findItemIndex(GameScreen.shopList.getItem(GameScreen.shopList.getSelectedIndex()).bindId)]).append(GameScreen.shopQuantity).toString(), 12);
					GameScreen.shopQuantity = 1;
					GameScreen.shopPanelMode = 0;
				}
			} else if (GameScreen.shopType == 1) {
				// Capacity counts equipment of all kinds together. The check is made once before
				// the purchase, and shopQuantity items are then added one at a time.
				short equipCount = 0;
				if (GameSession.bagEquipIds != null) {
					for (int i = 0; i < GameSession.bagEquipIds.length; i++) {
						if (GameSession.bagEquipIds[i] != null) {
							equipCount += GameSession.bagEquipIds[i].length;
						}
					}
				}
				if (equipCount >= ConfigLoader.goodsMaxNum) {
					GameScreen2.instance.gameplayScreen.screen.showMessage("Thanh trang bị đã đầy", 8);
				} else if (GameSession.gold < Equip.prices[GameSession.findEquipIndex(GameScreen.shopList.getItem(GameScreen.shopList.getSelectedIndex()).bindId)] * GameScreen.shopQuantity) {
					GameScreen2.instance.gameplayScreen.screen.showMessage("Kim tiền không đủ", 15);
				} else {
					// When bagEquipIds is null, this branch leaves gold and the panel as they are.
					if (GameSession.bagEquipIds != null) {
						// addEquipment is called once per unit, so a quantity of 3 adds three
						// separate pieces.
						for (int i = 0; i < GameScreen.shopQuantity; i++) {
							GameSession.addEquipment(GameScreen.shopList.getItem(GameScreen.shopList.getSelectedIndex()).bindId);
						}
						GameSession.gold -= Equip.prices[GameSession.findEquipIndex(GameScreen.shopList.getItem(GameScreen.shopList.getSelectedIndex()).bindId)] * GameScreen.shopQuantity;
						GameScreen2.instance.gameplayScreen.screen.showMessage(new StringBuffer("Mua sắm").append(Equip.equipNames[GameSession.findEquipIndex(GameScreen.shopList.getItem(GameScreen.shopList.getSelectedIndex()).bindId)]).toString(), 12);
						GameScreen.shopQuantity = 1;
						GameScreen.shopPanelMode = 0;
					}
				}
			}
		} else if (keyCode == KeyMap.softRightCode) {
			GameScreen.shopPanelMode = 0;
			GameScreen.shopQuantity = 1;
		} else if (keyCode == 2) {
			// Key 2 counts down and wraps from 1 to 99. Key 5 counts up and wraps from 99 to 1.
			if (GameScreen.shopQuantity > 1) {
				GameScreen.shopQuantity--;
			} else {
				GameScreen.shopQuantity = 99;
			}
		} else if (keyCode == 5) {
			if (GameScreen.shopQuantity < 99) {
				GameScreen.shopQuantity++;
			} else {
				GameScreen.shopQuantity = 1;
			}
		}
	}

	/**
	 * Finds the requirement rows of the skill selected in skillShopList. It returns true when the
	 * first value of any row equals skillShopJob, and false for a skill with no rows.
	 */
	private static boolean canLearnSkill() {
		short[][] requirements = Skill.requirements[GameSession.findSkillIndex(GameScreen.skillShopList.getItem(GameScreen.skillShopList.getSelectedIndex()).bindId)];
		for (short[] requirement : requirements) {
			if (requirement[0] == GameScreen.skillShopJob) {
				return true;
			}
		}
		return false;
	}

	/**
	 * This assumes canLearnSkill() already returned true for this role, because skillShopMode 1 is
	 * only reached that way. Otherwise rowIndex stays -1 and the array access fails. Each
	 * requirement row reads as [role, minimum level, minimum rank]. For pets (role 4) the rank
	 * test is replaced by a slot test: stats[17] must be at least the number of skills the pet
	 * already has (none while skills is null).
	 */
	private static boolean meetsRequirements(int role, int index) {
		short[][] requirements = Skill.requirements[GameSession.findSkillIndex(GameScreen.skillShopList.getItem(GameScreen.skillShopList.getSelectedIndex()).bindId)];
		int rowIndex = -1;
		for (int i = 0; i < requirements.length; i++) {
			if (requirements[i][0] == role) {
				rowIndex = i;
				break;
			}
		}
		// For example, a row [1, 10, 2] lets a party member with stats[0] of 12 and jobRank 2
		// learn the skill, but not one with jobRank 1.
		if (role != 4) {
			if (requirements[rowIndex][1] <= GameSession.party[index].stats[0] && requirements[rowIndex][2] <= GameSession.party[index].jobRank) {
				return true;
			}
		} else if (requirements[rowIndex][1] <= GameScreen.pets[index].stats[0] && (GameScreen.pets[index].skills == null || GameScreen.pets[index].stats[17] >= GameScreen.pets[index].skills.length)) {
			return true;
		}
		return false;
	}

	/**
	 * The first argument is compared with the pet role 4. The second argument indexes party, or
	 * GameScreen.pets for a pet. The third indexes itemIds. The method returns true when the target
	 * already knows the skill that the shop entry resolves to.
	 */
	private static boolean knowsSkill(int role, int targetIndex, int entryIndex) {
		if (role != 4) {
			// A member with no skills never matches, because the loop condition tests skills for
			// null before reading its length.
			for (int i = 0; GameSession.party[targetIndex].skills != null && i < GameSession.party[targetIndex].skills.length; i++) {
				if (GameSession.party[targetIndex].skills[i].id == Skill.ids[GameSession.findSkillIndex(GameScreen.itemIds[entryIndex])]) {
					return true;
				}
			}
		} else {
			DebugDump.printLine(new StringBuffer("Giá trị bán ra =").append(targetIndex).toString());
			for (int i = 0; GameScreen.pets[targetIndex].skills != null && i < GameScreen.pets[targetIndex].skills.length; i++) {
				if (GameScreen.pets[targetIndex].skills[i].id == Skill.ids[GameSession.findSkillIndex(GameScreen.itemIds[entryIndex])]) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Runs the monster collection. collectionPanelMode 1 is the paged list, 2 the detail view, 3
	 * the offer to reveal every entry, 4 the menu for a known entry and 5 the pet purchase.
	 */
	private static void handleMonsterBook(int keyCode) {
		if (GameScreen.collectionPanelMode == 1) {
			if (keyCode == KeyMap.softRightCode) {
				// Leaving drops the five arrays the pages use, then returns to the top list.
				GameScreen.petData = null;
				GameScreen.monsterStatus = null;
				GameScreen.monsterNames = null;
				GameScreen.monsterForms = null;
				GameScreen.monsterStars = null;
				GameScreen.screenMode = 1;
				return;
			} else if (keyCode == 8) {
				// Entries named "" or "???" are unknown and lead to the reveal offer. All other
				// entries open the entry menu.
				if (GameScreen.monsterNames[GameScreen.selectedMonster].equals("") || GameScreen.monsterNames[GameScreen.selectedMonster].equals("???")) {
					GameScreen.collectionPanelMode = 3;
				} else {
					GameScreen.collectionPanelMode = 4;
				}
				return;
			} else if (keyCode == 6) {
				// Keys 6 and 1 move within the page without wrapping. Keys 5 and 2 change pages.
				if (GameScreen.selectedMonster < GameScreen.monsterNames.length - 1) {
					GameScreen.selectedMonster++;
				}
				return;
			} else if (keyCode == 1) {
				if (GameScreen.selectedMonster > 0) {
					GameScreen.selectedMonster--;
				}
				return;
			} else if (keyCode == 5) {
				// 365 entries split into pages of monstersPerPage
				int pageCount = 365 / GameScreen.monstersPerPage;
				// A partial last page counts as a page. With monstersPerPage 10, 365 / 10 = 36
				// with 5 left over, so there are 37 pages, numbered 0 to 36, and key 5 on page 36
				// wraps to page 0.
				if (365 % GameScreen.monstersPerPage > 0) {
					pageCount++;
				}
				if (GameScreen.collectionPage < pageCount - 1) {
					GameScreen.selectedMonster = 0;
					GameScreen.collectionPage++;
				} else {
					GameScreen.selectedMonster = 0;
					GameScreen.collectionPage = 0;
				}
				// Every page change puts the selection at 0 and reloads the page data.
				GameScreen.loadMonsterPage();
				return;
			} else if (keyCode == 2) {
				if (GameScreen.collectionPage > 0) {
					GameScreen.selectedMonster = 0;
					GameScreen.collectionPage--;
				} else {
					int pageCount = 365 / GameScreen.monstersPerPage;
					if (365 % GameScreen.monstersPerPage > 0) {
						pageCount++;
					}
					GameScreen.selectedMonster = 0;
					GameScreen.collectionPage = (byte) (pageCount - 1);
				}
				GameScreen.loadMonsterPage();
				return;
			}
		} else if (GameScreen.collectionPanelMode == 2) {
			if (keyCode == KeyMap.softRightCode || keyCode == KeyMap.softLeftCode) {
				GameScreen.collectionPanelMode = 1;
				return;
			}
		} else if (GameScreen.collectionPanelMode == 3) {
			if (keyCode == KeyMap.softLeftCode) {
				// Revealing costs 3000 gold. It replaces seenMonsterIds with 1 to 365 in order,
				// then reloads the page. The panel returns to the list whether or not there was
				// enough gold.
				if (GameSession.gold < 3000) {
					GameScreen2.instance.gameplayScreen.screen.showMessage("Kim tiền không đủ", 8);
				} else {
					GameSession.gold -= 3000;
					GameSession.seenMonsterIds = null;
					for (int i = 1; i < 366; i++) {
						GameSession.seenMonsterIds = ScriptParser.append(GameSession.seenMonsterIds, i);
					}
					GameScreen.loadMonsterPage();
				}
				GameScreen.collectionPanelMode = 1;
				return;
			} else if (keyCode == KeyMap.softRightCode) {
				GameScreen.collectionPanelMode = 1;
				return;
			}
		} else if (GameScreen.collectionPanelMode == 4) {
			if (keyCode == 8 || keyCode == KeyMap.softLeftCode) {
				if (GameScreen.collectionMenuIndex == 0) {
					GameScreen.monsterStatus = null;
					GameScreen.monsterStars = null;
					// The entry's monster number is page * monstersPerPage + selectedMonster + 1.
					// For example, page 2 with 10 per page and selection 3 gives 24.
					GameScreen.portrait = UiUtil.createMonsterSprite(GameScreen.selectedMonster + 1 + GameScreen.collectionPage * GameScreen.monstersPerPage, false);
					short[] formAndRow = UiUtil.decodeSpawnId(GameScreen.selectedMonster + GameScreen.collectionPage * GameScreen.monstersPerPage + 1);
					// decodeSpawnId returns a pair. Its second value, minus 1, picks the row in
					// petData.
					if (GameScreen.petData[formAndRow[1] - 1][2] != null) {
						// The first four characters of column 2 become status values. "a" gives 10
						// and any other character is parsed as a number, so "12a0" gives 1, 2, 10,
						// 0.
						for (int i = 0; i < 4; i++) {
							String s = GameScreen.petData[formAndRow[1] - 1][2].substring(i, i + 1);
							if (s.equals("a")) {
								GameScreen.monsterStatus = ScriptParser.append(GameScreen.monsterStatus, 10);
							} else {
								GameScreen.monsterStatus = ScriptParser.append(GameScreen.monsterStatus, ScriptParser.parseInt(s));
							}
						}
					}
					// Columns 4, 6 and so on up to 16 each hold "|"-separated values, one per
					// form. The value for this monster's form, monsterForms minus 1, is appended.
					// With form 2 and "3|4|5", 4 is appended.
					for (int i = 0; i < 7; i++) {
						byte[] starsByForm = ScriptParser.splitBytes(GameScreen.petData[formAndRow[1] - 1][4 + (i << 1)], "|");
						GameScreen.monsterStars = ScriptParser.append(GameScreen.monsterStars, starsByForm[GameScreen.monsterForms[GameScreen.selectedMonster] - 1]);
					}
					// newMonsterFlags is indexed by the monster number minus 1, the same index an
					// evolution uses when it marks a new pet. Viewing the entry clears its flag.
					if (GameSession.newMonsterFlags[GameScreen.selectedMonster + GameScreen.collectionPage * GameScreen.monstersPerPage]) {
						GameSession.newMonsterFlags[GameScreen.selectedMonster + GameScreen.collectionPage * GameScreen.monstersPerPage] = false;
					}
					GameScreen.collectionPanelMode = 2;
				} else if (GameScreen.collectionMenuIndex == 1) {
					GameScreen.collectionPanelMode = 5;
				}
			} else if (keyCode == KeyMap.softRightCode) {
				GameScreen.collectionMenuIndex = 0;
				GameScreen.collectionPanelMode = 1;
			} else if (keyCode == 6) {
				// The entry menu has two rows: 0 opens the detail view and 1 the purchase.
				if (GameScreen.collectionMenuIndex <= 0) {
					GameScreen.collectionMenuIndex++;
				}
			} else if (keyCode == 1 && GameScreen.collectionMenuIndex > 0) {
				GameScreen.collectionMenuIndex--;
			}
		} else if (GameScreen.collectionPanelMode == 5) {
			if (keyCode == KeyMap.softRightCode) {
				GameScreen.collectionMenuIndex = 0;
				GameScreen.collectionPanelMode = 1;
			} else if (keyCode == KeyMap.softLeftCode) {
				int price = 6000;
				// Monsters numbered above 342 cost 18000 instead of 6000.
				if (GameScreen.collectionPage * GameScreen.monstersPerPage + GameScreen.selectedMonster + 1 > 342) {
					price = 18000;
				}
				if (GameSession.gold >= price) {
					// The purchase is refused while the pet list is at maxPetNumber, before any money
					// changes.
					if (GameScreen.pets != null && GameScreen.pets.length >= ConfigLoader.maxPetNumber) {
						GameScreen2.instance.gameplayScreen.screen.showMessage("Thanh sủng vật đã đủ", 8);
						return;
					}
					// addPet receives the monster number and -1. The message and the gold
					// deduction follow, and pets is reloaded so the new pet is included.
					GameSession.addPet(GameScreen.collectionPage * GameScreen.monstersPerPage + GameScreen.selectedMonster + 1, -1);
					GameScreen2.instance.gameplayScreen.screen.showMessage(new StringBuffer("Đạt được sủng vật: ").append(GameScreen.monsterNames[GameScreen.selectedMonster]).toString(), 8);
					GameSession.gold -= price;
					GameScreen.collectionMenuIndex = 0;
					GameScreen.collectionPanelMode = 1;
					GameScreen.pets = UiUtil.getHeroPets();
				} else {
					GameScreen2.instance.gameplayScreen.screen.showMessage("Kim tiền không đủ", 8);
				}
			}
		}
	}

	/**
	 * Runs the equipment fusion panel. fusionPanelMode 0 lists the recipes in itemIds. Mode 1 has
	 * two rows: 0 picks a material and 1 starts the fusion. Mode 3 picks a material from
	 * materialCandidates, and mode 4 is a result box.
	 */
	private static void handleFusion(int keyCode) {
		if (GameScreen.fusionPanelMode == 0) {
			if (keyCode == 8 || keyCode == KeyMap.softLeftCode) {
				// requirement type 1: item owned, 2: item count, 3: money
				boolean hasEnough = true;
				// Type 1 rows name an id in column 1, type 2 rows add a count in column 2, and
				// type 3 rows give an amount of gold in column 1. A null recipe needs nothing, and
				// the loop stops at the first row that fails.
				for (int i = 0; GameScreen.fusionRecipe != null && i < GameScreen.fusionRecipe.length; i++) {
					if (GameScreen.fusionRecipe[i][0] == 1) {
						if (!GameSession.hasEquipInBag(GameScreen.fusionRecipe[i][1])) {
							hasEnough = false;
						}
					} else if (GameScreen.fusionRecipe[i][0] == 2) {
						if (GameSession.countItem(GameScreen.fusionRecipe[i][1]) < GameScreen.fusionRecipe[i][2]) {
							hasEnough = false;
						}
					} else if (GameScreen.fusionRecipe[i][0] == 3 && GameSession.gold < GameScreen.fusionRecipe[i][1]) {
						hasEnough = false;
					}
					if (!hasEnough) {
						break;
					}
				}
				if (hasEnough) {
					// The candidate materials are gathered for the selected recipe only when all
					// rows pass, and the cursor is then put on the first row.
					GameScreen.collectMaterialCandidates(GameScreen.itemIds[GameScreen.selectedFusion]);
					GameScreen.fusionCursor = 0;
					GameScreen.fusionPanelMode = 1;
				} else {
					GameScreen2.instance.gameplayScreen.screen.showMessage("Tài liệu hoặc kim tiền không đủ", 8);
				}
			} else if (keyCode == KeyMap.softRightCode) {
				closeMenu();
				GameScreen2.instance.gameplayScreen.scriptRunner.finishCommand(5);
			} else if (keyCode == 1) {
				if (GameScreen.selectedFusion == GameScreen.fusionScrollTop && GameScreen.fusionScrollTop > 0) {
					GameScreen.fusionScrollTop--;
				}
				if (GameScreen.selectedFusion > 0) {
					GameScreen.selectedFusion--;
				}
				// The recipe is reloaded after each cursor move, so the check above reads the
				// recipe now under the cursor.
				GameScreen.loadFusionRecipe(GameScreen.selectedFusion);
			} else if (keyCode == 6) {
				if (GameScreen.selectedFusion < GameScreen.itemIds.length - 1) {
					GameScreen.selectedFusion++;
				}
				if (GameScreen.selectedFusion == GameScreen.fusionScrollTop + GameScreen.fusionRows) {
					GameScreen.fusionScrollTop++;
				}
				GameScreen.loadFusionRecipe(GameScreen.selectedFusion);
			}
		} else if (GameScreen.fusionPanelMode == 1) {
			if (keyCode == 8 || keyCode == KeyMap.softLeftCode) {
				if (GameScreen.fusionCursor == 0) {
					// Row 0 opens the picker only when candidates exist. Row 1 needs a chosen
					// material; it then loads three copies of the same effect sprite, sets
					// effectPlaying and records the start time, and changes nothing else here.
					if (GameScreen.materialCandidates != null) {
						GameScreen.selectedMaterial = 0;
						GameScreen.materialScrollLeft = 0;
						GameScreen.fusionPanelMode = 3;
					} else {
						GameScreen2.instance.gameplayScreen.screen.showMessage("Tùy chọn trang bị", 8);
					}
				} else if (GameScreen.chosenMaterial != null) {
					GameScreen.effectSprites = new AnimatedSprite2[3];
					for (int i = 0; i < 3; i++) {
						GameScreen.effectSprites[i] = new AnimatedSprite2();
						GameScreen.effectSprites[i].load("/pic/equipstar/tbss.av");
					}
					GameScreen.effectPlaying = true;
					GameScreen.effectStartTime = System.currentTimeMillis();
				}
			} else if (keyCode == KeyMap.softRightCode) {
				// Backing out returns any chosen material to the candidates, so it does not drop
				// out of the list.
				if (GameScreen.chosenMaterial != null) {
					GameScreen.materialCandidates = GameSession.appendEquip(GameScreen.materialCandidates, GameScreen.chosenMaterial);
					GameScreen.chosenMaterial = null;
				}
				GameScreen.fusionPanelMode = 0;
			} else if (keyCode == 1) {
				if (GameScreen.fusionCursor > 0) {
					GameScreen.fusionCursor--;
				}
			} else if (keyCode == 6 && GameScreen.fusionCursor == 0) {
				GameScreen.fusionCursor++;
			}
		} else if (GameScreen.fusionPanelMode == 3) {
			if (keyCode == 8 || keyCode == KeyMap.softLeftCode) {
				// Picking is a swap: a previous choice is appended back to the candidates before
				// the highlighted one is taken out. For example, with A chosen and candidates [B],
				// picking B gives [B, A], takes B and leaves [A].
				if (GameScreen.chosenMaterial != null) {
					GameScreen.materialCandidates = GameSession.appendEquip(GameScreen.materialCandidates, GameScreen.chosenMaterial);
				}
				GameScreen.chosenMaterial = GameScreen.materialCandidates[GameScreen.selectedMaterial];
				GameScreen.materialCandidates = GameSession.removeEquipAt(GameScreen.materialCandidates, GameScreen.selectedMaterial);
				GameScreen.selectedMaterial = 0;
				GameScreen.materialScrollLeft = 0;
				GameScreen.fusionPanelMode = 1;
			} else if (keyCode == KeyMap.softRightCode) {
				GameScreen.fusionPanelMode = 1;
			} else if (keyCode == 5) {
				// The candidates form a row of materialColumns cells. Keys 5 and 2 move along it
				// and shift the window by one cell at its edges.
				if (GameScreen.selectedMaterial < GameScreen.materialCandidates.length - 1) {
					GameScreen.selectedMaterial++;
				}
				if (GameScreen.selectedMaterial == GameScreen.materialScrollLeft + GameScreen.materialColumns) {
					GameScreen.materialScrollLeft++;
				}
			} else if (keyCode == 2) {
				if (GameScreen.selectedMaterial == GameScreen.materialScrollLeft && GameScreen.materialScrollLeft > 0) {
					GameScreen.materialScrollLeft--;
				}
				if (GameScreen.selectedMaterial > 0) {
					GameScreen.selectedMaterial--;
				}
			}
		} else if (GameScreen.fusionPanelMode == 4) {
			if (keyCode == 8 || keyCode == KeyMap.softLeftCode || keyCode == KeyMap.softRightCode) {
				GameScreen.fusionPanelMode = 0;
			}
		}
	}

	/**
	 * Serves both screenMode 3 and petPanelMode 6. With no skills, any key sets screenMode to 1.
	 * The right soft key returns to the top list when skillListOwner is 1, and otherwise to the
	 * pet list.
	 */
	private static void handleSkillPanel(int keyCode) {
		if (GameScreen.skillCount == 0) {
			GameScreen.screenMode = 1;
		} else if (GameScreen.skillPanelMode == 0) {
			if (keyCode == 8 || keyCode == KeyMap.softLeftCode) {
				GameScreen.skillPanelMode = 1;
			} else if (keyCode == KeyMap.softRightCode) {
				if (GameScreen.skillListOwner == 1) {
					GameScreen.screenMode = 1;
				} else {
					GameScreen.petPanelMode = 0;
				}
			} else if (keyCode == 1) {
				if (GameScreen.skillScrollTop > 0 && GameScreen.skillScrollTop == GameScreen.selectedSkillIndex) {
					GameScreen.skillScrollTop--;
				}
				if (GameScreen.selectedSkillIndex > 0) {
					GameScreen.selectedSkillIndex--;
				}
			} else if (keyCode == 6) {
				if (GameScreen.selectedSkillIndex < GameScreen.skillCount - 1) {
					GameScreen.selectedSkillIndex++;
				}
				if (GameScreen.selectedSkillIndex - GameScreen.skillScrollTop == GameScreen.skillRows) {
					GameScreen.skillScrollTop++;
				}
			}
		} else if (GameScreen.skillPanelMode == 1 && (keyCode == 8 || keyCode == KeyMap.softLeftCode || keyCode == KeyMap.softRightCode)) {
			// skillPanelMode 1 is a detail view that any confirm or soft key closes.
			GameScreen.skillPanelMode = 0;
		}

	}

	/**
	 * Shows tasks under two tabs. taskPanelMode 0 picks the tab, 1 and 2 are the lists for tabs 0
	 * and 1, 3 shows one task, 4 is an action menu and 5 confirms abandoning a task.
	 */
	private static void handleTaskList(int keyCode) {
		if (GameScreen.taskPanelMode == 0) {
			if (keyCode == 8 || keyCode == KeyMap.softLeftCode) {
				if (GameScreen.taskNames != null) {
					GameScreen.selectedTask = 0;
					// A list opens only when taskNames is not null, in panel mode taskTab + 1.
					GameScreen.taskPanelMode = (byte) (GameScreen.taskTab + 1);
				}
			} else if (keyCode == KeyMap.softRightCode) {
				GameScreen.taskNames = null;
				GameScreen.screenMode = 1;
			} else if (keyCode == 5) {
				// Changing tabs rebuilds taskNames from GameSession.tasks. Tab 0 takes tasks of
				// type 1, and tab 1 takes types 2 and 3. With no match, taskNames stays null and
				// the list cannot be opened.
				if (++GameScreen.taskTab > 1) {
					GameScreen.taskTab = 0;
				}
				GameScreen.taskNames = null;
				for (int i = 0; GameSession.tasks != null && i < GameSession.tasks.length; i++) {
					if (GameSession.tasks[i].type == GameScreen.taskTab + 1 || GameScreen.taskTab == 1 && GameSession.tasks[i].type == 3) {
						GameScreen.taskNames = ScriptParser.append(GameScreen.taskNames, GameSession.tasks[i].name);
					}
				}
			} else if (keyCode == 2) {
				if (--GameScreen.taskTab < 0) {
					GameScreen.taskTab = 1;
				}
				GameScreen.taskNames = null;
				for (int i = 0; GameSession.tasks != null && i < GameSession.tasks.length; i++) {
					if (GameSession.tasks[i].type == GameScreen.taskTab + 1 || GameScreen.taskTab == 1 && GameSession.tasks[i].type == 3) {
						GameScreen.taskNames = ScriptParser.append(GameScreen.taskNames, GameSession.tasks[i].name);
					}
				}
			}
		} else if (GameScreen.taskPanelMode == 1 || GameScreen.taskPanelMode == 2) {
			if (keyCode == 8 || keyCode == KeyMap.softLeftCode) {
				// Only the tab 1 list offers the action menu, and only when the first task with a
				// matching name has abandonable equal to 1. Other tasks go straight to the detail
				// view.
				if (GameScreen.taskPanelMode == 2) {
					boolean canAbandon = false;
					for (int i = 0; i < GameSession.tasks.length; i++) {
						if (GameSession.tasks[i].name.equals(GameScreen.taskNames[GameScreen.selectedTask])) {
							if (GameSession.tasks[i].abandonable == 1) {
								canAbandon = true;
							}
							break;
						}
					}
					if (canAbandon) {
						GameScreen.taskMenuIndex = 0;
						GameScreen.taskPanelMode = 4;
					} else {
						GameScreen.taskPanelMode = 3;
					}
				} else {
					GameScreen.taskPanelMode = 3;
				}
			} else if (keyCode == KeyMap.softRightCode) {
				GameScreen.taskScrollTop = 0;
				GameScreen.selectedTask = 0;
				GameScreen.taskPanelMode = 0;
			} else if (keyCode == 1) {
				// The window moves up with the cursor only when the cursor is on its top row, and
				// it moves down when the cursor reaches taskRows below it.
				if (GameScreen.selectedTask == GameScreen.taskScrollTop && GameScreen.taskScrollTop > 0) {
					GameScreen.taskScrollTop--;
				}
				if (GameScreen.selectedTask > 0) {
					GameScreen.selectedTask--;
				}
			} else if (keyCode == 6) {
				if (GameScreen.selectedTask < GameScreen.taskNames.length - 1) {
					GameScreen.selectedTask++;
				}
				if (GameScreen.selectedTask == GameScreen.taskScrollTop + GameScreen.taskRows) {
					GameScreen.taskScrollTop++;
				}
			}
		} else if (GameScreen.taskPanelMode == 3) {
			if (keyCode == 8 || keyCode == KeyMap.softLeftCode || keyCode == KeyMap.softRightCode) {
				// Closing the detail view returns to the list for the current tab.
				GameScreen.taskPanelMode = (byte) (GameScreen.taskTab + 1);
			}
		} else if (GameScreen.taskPanelMode == 4) {
			if (keyCode == 8 || keyCode == KeyMap.softLeftCode) {
				// Menu row 0 shows the task and row 1 asks to abandon it. Keys 6 and 1 move
				// between the two rows.
				if (GameScreen.taskMenuIndex == 0) {
					GameScreen.taskPanelMode = 3;
				} else {
					GameScreen.taskPanelMode = 5;
				}
			} else if (keyCode == KeyMap.softRightCode) {
				GameScreen.taskPanelMode = 2;
			} else if (keyCode == 6) {
				if (GameScreen.taskMenuIndex <= 0) {
					GameScreen.taskMenuIndex++;
				}
			} else if (keyCode == 1 && GameScreen.taskMenuIndex > 0) {
				GameScreen.taskMenuIndex--;
			}
		} else if (GameScreen.taskPanelMode == 5) {
			if (keyCode == KeyMap.softLeftCode) {
				// The task is found again by its name. With no match, taskId stays -1 and that
				// value is passed to completeTask.
				short taskId = -1;
				for (int i = 0; i < GameSession.tasks.length; i++) {
					if (GameSession.tasks[i].name.equals(GameScreen.taskNames[GameScreen.selectedTask])) {
						taskId = GameSession.tasks[i].id;
						break;
					}
				}
				GameSession.completeTask(taskId, false);
				// removeAt returns null once the last entry is gone, and then the view goes
				// back to the tab list.
				if ((GameScreen.taskNames = ScriptParser.removeAt(GameScreen.taskNames, GameScreen.selectedTask)) == null) {
					GameScreen.taskPanelMode = 0;
					return;
				} else {
					// The selection stays on the shorter list.
					if (GameScreen.selectedTask >= GameScreen.taskNames.length) {
						GameScreen.selectedTask--;
					}
					GameScreen.taskPanelMode = 2;
					return;
				}
			} else if (keyCode == KeyMap.softRightCode) {
				GameScreen.taskPanelMode = 2;
			}
		}

	}

	/**
	 * Removes qty of the item at items[slot][index] from the session inventory and from the view.
	 * A positive quantity below the stack lowers the count: 5 minus 2 leaves 3. A quantity equal
	 * to or above the stack removes the row. A quantity of 0 or less changes nothing. The same
	 * outer array is returned.
	 */
	private static short[][][] consumeItem(short[][][] items, int slot, int index, int qty) {
		if (qty <= 0) {
			return items;
		}
		GameSession.removeItem(items[slot][index][0], qty);
		if (items[slot][index][1] > qty) {
			items[slot][index][1] -= qty;
		} else {
			items[slot] = ScriptParser.removeAt(items[slot], index);
		}
		return items;
	}

	/**
	 * Manages the player's equipment. equipPanelMode 0 moves over slots 0 to 11 and 1 over the bag
	 * grid for the chosen slot. Mode 2 is the action menu, 3 a view that any key closes, and 4
	 * picks a gem to inlay.
	 */
	private static void handleEquipMenu(int keyCode) {
		if (GameScreen.equipPanelMode == 0) {
			if (keyCode == 8 || keyCode == KeyMap.softLeftCode) {
				// Only slots 0 to 5 lead to the bag. The message names one of six slot kinds when
				// nothing is worn there and the bag holds nothing of that kind.
				if (GameScreen.equipSlot < 6) {
					if (GameScreen.player.equipment[GameScreen.equipSlot] == null && GameSession.bagEquips[GameScreen.equipSlot] == null) {
						String[] slotNames = { "Vũ khí", "Mũ", "Quần áo", "Giầy", "Vòng cổ", "Giới chỉ" };
						GameScreen2.instance.gameplayScreen.screen.showMessage(new StringBuffer("Không có").append(slotNames[GameScreen.equipSlot]).toString(), 10);
					} else {
						GameScreen.bagEquipIndex = 0;
						GameScreen.bagScrollRow = 0;
						GameScreen.equipPanelMode = 1;
						if (GameSession.bagEquips != null && GameSession.bagEquips[GameScreen.equipSlot] != null) {
							// On entry, the name of the first bag piece of this kind is shown.
							GameScreen2.instance.gameplayScreen.screen.showMessage(Equip.equipNames[GameSession.findEquipIndex(GameSession.bagEquips[GameScreen.equipSlot][0].id)], 8);
						}
					}
				}
			} else if (keyCode == KeyMap.softRightCode) {
				GameScreen.screenMode = 1;
			} else if (keyCode == 6) {
				// Keys 6 and 1 step through slot numbers 0 to 11 without wrapping.
				if (GameScreen.equipSlot < 11) {
					GameScreen.equipSlot++;
				}
			} else if (keyCode == 1) {
				if (GameScreen.equipSlot > 0) {
					GameScreen.equipSlot--;
				}
			} else if (keyCode == 5) {
				// Key 5 follows the order 0, 3, 1, 4, 2, 5, 6 and on up to 11. For example, slot 3
				// becomes 1 and slot 4 becomes 2. Slot 5 first becomes 6, and the later tests
				// leave it there.
				if (GameScreen.equipSlot >= 5 && GameScreen.equipSlot < 11) {
					GameScreen.equipSlot++;
				}
				if (GameScreen.equipSlot < 3) {
					GameScreen.equipSlot += 3;
				} else if (GameScreen.equipSlot == 3) {
					GameScreen.equipSlot = 1;
				} else if (GameScreen.equipSlot == 4) {
					GameScreen.equipSlot = 2;
				}
			} else if (keyCode == 2) {
				// Key 2 walks the same order backward: 6 to 5, 5 to 2, 2 to 4, 4 to 1, 1 to 3 and
				// 3 to 0, while 0 stays.
				if (GameScreen.equipSlot > 5) {
					GameScreen.equipSlot--;
				} else if (GameScreen.equipSlot >= 3 && GameScreen.equipSlot <= 5) {
					GameScreen.equipSlot -= 3;
				} else if (GameScreen.equipSlot == 2) {
					GameScreen.equipSlot = 4;
				} else if (GameScreen.equipSlot == 1) {
					GameScreen.equipSlot = 3;
				}
			}
		} else if (GameScreen.equipPanelMode == 1) {
			if (keyCode == 8 || keyCode == KeyMap.softLeftCode) {
				GameScreen.equipMenuIndex = 0;
				// The menu depends on the cell. With no bag piece under the cursor, only removing
				// the worn piece or going back is offered. With a piece but nothing worn, the swap
				// entry becomes an equip entry. Otherwise all six options are offered.
				GameScreen.equipMenuOptions = new String[] { "Xem xét", "Thay thế", "Loại bỏ", "Hủy bỏ", "Mosaic", "Trở về" };
				if (GameSession.bagEquips[GameScreen.equipSlot] == null || GameScreen.bagEquipIndex >= GameSession.bagEquips[GameScreen.equipSlot].length) {
					GameScreen.equipMenuOptions = new String[] { "Loại bỏ", "Trở về" };
				} else if (GameScreen.player.equipment[GameScreen.equipSlot] == null) {
					GameScreen.equipMenuOptions = new String[] { "Xem xét", "Trang bị", "Mosaic", "Hủy bỏ", "Trở về" };
				}
				GameScreen.equipPanelMode = 2;
			} else if (keyCode == KeyMap.softRightCode) {
				GameScreen.equipPanelMode = 0;
			} else if (keyCode == 5 || keyCode == 2 || keyCode == 6 || keyCode == 1) {
				if (keyCode == 5) {
					if (GameScreen.bagEquipIndex < ConfigLoader.goodsMaxNum - 1) {
						GameScreen.bagEquipIndex++;
					}
					if (GameScreen.bagEquipIndex - GameScreen.bagScrollRow * GameScreen.bagColumns >= GameScreen.bagColumns * GameScreen.bagRows) {
						GameScreen.bagScrollRow++;
					}
				} else if (keyCode == 2) {
					if (GameScreen.bagScrollRow > 0 && GameScreen.bagEquipIndex == GameScreen.bagScrollRow * GameScreen.bagColumns) {
						GameScreen.bagScrollRow--;
					}
					if (GameScreen.bagEquipIndex > 0) {
						GameScreen.bagEquipIndex--;
					}
				} else if (keyCode == 6) {
					if (GameScreen.bagEquipIndex + GameScreen.bagColumns <= ConfigLoader.goodsMaxNum - 1) {
						GameScreen.bagEquipIndex += GameScreen.bagColumns;
					} else if (GameScreen.bagEquipIndex < ConfigLoader.goodsMaxNum - 1) {
						GameScreen.bagEquipIndex++;
					}
					if (GameScreen.bagEquipIndex - GameScreen.bagScrollRow * GameScreen.bagColumns >= GameScreen.bagColumns * GameScreen.bagRows) {
						GameScreen.bagScrollRow++;
					}
				} else if (keyCode == 1) {
					if (GameScreen.bagEquipIndex - GameScreen.bagColumns >= 0) {
						GameScreen.bagEquipIndex -= GameScreen.bagColumns;
					} else if (GameScreen.bagEquipIndex > 0) {
						GameScreen.bagEquipIndex--;
					}
					if (GameScreen.bagScrollRow > 0 && GameScreen.bagEquipIndex < GameScreen.bagScrollRow * GameScreen.bagColumns) {
						GameScreen.bagScrollRow--;
					}
				}
				// After each move, the name of the bag piece under the cursor is shown, if there
				// is one.
				if (GameSession.bagEquips != null && GameSession.bagEquips[GameScreen.equipSlot] != null && GameScreen.bagEquipIndex < GameSession.bagEquips[GameScreen.equipSlot].length) {
					GameScreen2.instance.gameplayScreen.screen.showMessage(Equip.equipNames[GameSession.findEquipIndex(GameSession.bagEquips[GameScreen.equipSlot][GameScreen.bagEquipIndex].id)], 8);
				}
			}
		} else if (GameScreen.equipPanelMode == 2) {
			if (keyCode == 8 || keyCode == KeyMap.softLeftCode) {
				// Labels are matched as text. The swap and equip entries both call equipItem.
				if (GameScreen.equipMenuOptions[GameScreen.equipMenuIndex].equals("Xem xét")) {
					if (GameScreen.bagEquipIndex < GameSession.bagEquips[GameScreen.equipSlot].length) {
						GameScreen.equipPanelMode = 3;
					}
				} else if (GameScreen.equipMenuOptions[GameScreen.equipMenuIndex].equals("Thay thế")) {
					equipItem(GameScreen.player, GameScreen.equipSlot, GameScreen.bagEquipIndex);
					GameScreen.equipPanelMode = 1;
				} else if (GameScreen.equipMenuOptions[GameScreen.equipMenuIndex].equals("Loại bỏ")) {
					unequipItem(GameScreen.player, GameScreen.equipSlot);
					GameScreen.equipPanelMode = 1;
				} else if (GameScreen.equipMenuOptions[GameScreen.equipMenuIndex].equals("Trang bị")) {
					equipItem(GameScreen.player, GameScreen.equipSlot, GameScreen.bagEquipIndex);
					GameScreen.equipPanelMode = 1;
				} else if (GameScreen.equipMenuOptions[GameScreen.equipMenuIndex].equals("Trở về")) {
					GameScreen.equipPanelMode = 1;
				} else if (GameScreen.equipMenuOptions[GameScreen.equipMenuIndex].equals("Hủy bỏ")) {
					// bagEquipIds and bagEquips are parallel arrays, so a discard removes the same
					// index from both.
					GameSession.bagEquipIds[GameScreen.equipSlot] = ScriptParser.removeAt(GameSession.bagEquipIds[GameScreen.equipSlot], GameScreen.bagEquipIndex);
					GameSession.bagEquips[GameScreen.equipSlot] = GameSession.removeEquipAt(GameSession.bagEquips[GameScreen.equipSlot], GameScreen.bagEquipIndex);
					GameScreen.equipPanelMode = 1;
				} else if (GameScreen.equipMenuOptions[GameScreen.equipMenuIndex].equals("Mosaic")) {
					// The item table is loaded on demand, because the gem scan below reads
					// itemCategories and itemEffects.
					if (GameSession.itemCategories == null) {
						GameSession.loadItemTable();
						GameSession.loadItemIcons();
					}
					// A piece with socketCount 0 takes no gems, and a piece with inlaidCount at or
					// above socketCount is full.
					if (GameSession.bagEquips[GameScreen.equipSlot][GameScreen.bagEquipIndex].socketCount == 0) {
						GameScreen2.instance.gameplayScreen.screen.showMessage("Trang bị này không thể khảm", 8);
					} else if (GameSession.bagEquips[GameScreen.equipSlot][GameScreen.bagEquipIndex].inlaidCount >= GameSession.bagEquips[GameScreen.equipSlot][GameScreen.bagEquipIndex].socketCount) {
						GameScreen2.instance.gameplayScreen.screen.showMessage("Số lần khảm đã đủ", 8);
					} else {
						boolean hasValid = false;
						GameScreen.gemList = null;
						// gemList rows are new [itemId, count] pairs copied from the inventory,
						// for category 5 items whose effect entry is neither blank nor "-1".
						// Counting down in gemList does not change the inventory.
						for (int i = 0; GameSession.inventory != null && i < GameSession.inventory.length; i++) {
							if (GameSession.itemCategories[GameSession.findItemIndex(GameSession.inventory[i][0])] == 5 && !GameSession.itemEffects[GameSession.findItemIndex(GameSession.inventory[i][0])].equals("") && !GameSession.itemEffects[GameSession.findItemIndex(GameSession.inventory[i][0])].equals("-1")) {
								hasValid = true;
								GameScreen.gemList = ScriptParser.append(GameScreen.gemList, new short[] { GameSession.inventory[i][0], GameSession.inventory[i][1] });
							}
						}
						if (hasValid) {
							// A chosenGemId of 0 means no gem has been chosen yet.
							GameScreen.gemScrollTop = 0;
							GameScreen.selectedGem = 0;
							GameScreen.chosenGemId = 0;
							GameScreen.equipPanelMode = 4;
							GameScreen.inlayState = 0;
						} else {
							GameScreen2.instance.gameplayScreen.screen.showMessage("Không có bảo thạch", 8);
						}
					}
				}
			} else if (keyCode == KeyMap.softRightCode) {
				GameScreen.equipPanelMode = 1;
			} else if (keyCode == 1) {
				if (GameScreen.equipMenuIndex > 0) {
					GameScreen.equipMenuIndex--;
				}
			} else if (keyCode == 6) {
				if (GameScreen.equipMenuIndex < GameScreen.equipMenuOptions.length - 1) {
					GameScreen.equipMenuIndex++;
				}
			}
		} else if (GameScreen.equipPanelMode == 3) {
			GameScreen.equipPanelMode = 2;
		} else if (GameScreen.equipPanelMode == 4) {
			if (GameScreen.inlayState == 0) {
				// Key 8 chooses the highlighted gem. It takes one from that gem's count and gives
				// one back to any earlier choice. With gemList [[40, 1], [41, 3]], choosing 41
				// gives [[40, 1], [41, 2]]. Choosing 40 then restores 41 to 3 and removes the 40
				// row, leaving [[41, 3]] with 40 chosen.
				if (keyCode == 8) {
					if (GameScreen.gemList == null) {
						return;
					}
					// swap the chosen gem with the highlighted one, returning the previous choice to the list
					int size = GameScreen.gemList.length;
					if (GameScreen.chosenGemId > 0) {
						short highlightedId = GameScreen.gemList[GameScreen.selectedGem][0];
						boolean found = false;
						for (int i = 0; i < GameScreen.gemList.length; i++) {
							if (GameScreen.gemList[i][0] == GameScreen.chosenGemId) {
								found = true;
								GameScreen.gemList[i][1]++;
								break;
							}
						}
						if (!found) {
							// If the earlier choice's row was removed when its count reached 0, it
							// comes back as a new last row with count 1.
							short[][] tmp = new short[GameScreen.gemList.length + 1][2];
							System.arraycopy(GameScreen.gemList, 0, tmp, 0, GameScreen.gemList.length);
							tmp[tmp.length - 1][0] = (short) GameScreen.chosenGemId;
							tmp[tmp.length - 1][1] = 1;
							GameScreen.gemList = tmp;
						}
						GameScreen.chosenGemId = highlightedId;
					} else {
						GameScreen.chosenGemId = GameScreen.gemList[GameScreen.selectedGem][0];
					}
					for (int i = 0; i < GameScreen.gemList.length; i++) {
						if (GameScreen.gemList[i][0] == GameScreen.chosenGemId) {
							GameScreen.gemList[i][1]--;
							if (GameScreen.gemList[i][1] <= 0) {
								GameScreen.gemList = ScriptParser.removeAt(GameScreen.gemList, i);
							}
							break;
						}
					}
					// When a row disappears, the window steps back by one and the cursor is pulled
					// inside the shorter list. If the list became null, both are left as they are.
					int newSize = 0;
					if (GameScreen.gemList != null) {
						newSize = GameScreen.gemList.length;
					}
					if (newSize < size && GameScreen.gemList != null) {
						if (GameScreen.gemScrollTop > 0) {
							GameScreen.gemScrollTop--;
						}
						if (GameScreen.selectedGem >= GameScreen.gemList.length) {
							GameScreen.selectedGem--;
						}
					}
				} else if (keyCode == KeyMap.softLeftCode) {
					// The left soft key starts the inlay effect only when a gem is chosen, loading
					// two copies of the effect sprite.
					if (GameScreen.chosenGemId > 0) {
						GameScreen.effectSprites = new AnimatedSprite2[2];
						for (int i = 0; i < 2; i++) {
							GameScreen.effectSprites[i] = new AnimatedSprite2();
							GameScreen.effectSprites[i].load("/pic/equipstar/tbss.av");
						}
						GameScreen.effectPlaying = true;
						GameScreen.effectStartTime = System.currentTimeMillis();
					} else {
						GameScreen2.instance.gameplayScreen.screen.showMessage("Không có lựa chọn tài liệu", 8);
					}
				} else if (keyCode == KeyMap.softRightCode) {
					// Cancel drops the choice and the gem list, then returns to the bag.
					GameScreen.chosenGemId = 0;
					GameScreen.gemList = null;
					GameScreen.equipPanelMode = 1;
				} else if (keyCode == 1) {
					if (GameScreen.gemList == null) {
						return;
					}
					if (GameScreen.selectedGem == GameScreen.gemScrollTop && GameScreen.gemScrollTop > 0) {
						GameScreen.gemScrollTop--;
					}
					if (GameScreen.selectedGem > 0) {
						GameScreen.selectedGem--;
					}
				} else if (keyCode == 6) {
					if (GameScreen.gemList == null) {
						return;
					}
					// Keys 1 and 6 move through gemList with a window of gemRowsVisible rows. Both
					// do nothing while the list is null.
					if (GameScreen.selectedGem < GameScreen.gemList.length - 1) {
						GameScreen.selectedGem++;
					}
					if (GameScreen.selectedGem == GameScreen.gemScrollTop + GameScreen.gemRowsVisible) {
						GameScreen.gemScrollTop++;
					}
				}
			} else if (GameScreen.inlayState == 1) {
				// inlayState 1 waits for a soft key. It then resets the gem selection and returns
				// to the bag.
				if (keyCode == KeyMap.softLeftCode || keyCode == KeyMap.softRightCode) {
					GameScreen.chosenGemId = 0;
					GameScreen.selectedGem = 0;
					GameScreen.gemScrollTop = 0;
					GameScreen.inlayState = 0;
					GameScreen.equipPanelMode = 1;
				}
			}
		}

	}

	/**
	 * Moves the bag item at bagEquips[kindIndex][itemIndex] onto the user. The job check comes
	 * first: an entry of 0 in the comma-separated job list allows any job. The level check
	 * compares stats[0] with the item's level requirement, and debugMode skips only the level
	 * check. On success, whatever the user wore before goes back into the same bag kind, and stats
	 * are recalculated.
	 */
	private static void equipItem(Actor2 user, int kindIndex, int itemIndex) {
		String[] jobNames = { "Chiến binh", "Thuật sư", "Pháp sư" };

		Equip item = GameSession.bagEquips[kindIndex][itemIndex];
		int allowed = 0;
		// The equipment table is loaded on first use, before the job list and the level are read.
		if (Equip.jobRequirements == null) {
			Equip.loadEquipTable();
		}
		// The job list is a comma-separated string. For example, "1,3" allows jobs 1 and 3, and
		// "0" allows any job.
		short[] roles = ScriptParser.splitShorts(Equip.jobRequirements[GameSession.findEquipIndex(item.id)], ",");
		for (int i = 0; i < roles.length; i++) {
			if (roles[i] == 0 || roles[i] == user.jobIndex) {
				allowed = 1;
				break;
			}
		}
		if (allowed == 0) {
			// jobNames is indexed by job - 1, so job is expected to be 1, 2 or 3.
			GameScreen2.instance.gameplayScreen.screen.showMessage(new StringBuffer("Không phải").append(jobNames[user.jobIndex - 1]).append("Trang bị!").toString(), 8);
			return;
		}
		allowed = 0;
		short level;
		if (Equip.requiredLevels == null) {
			Equip.loadEquipTable();
		}
		level = Equip.requiredLevels[GameSession.findEquipIndex(item.id)];
		if (user.stats[0] >= level) {
			allowed = 1;
		}
		if (allowed != 0 || GamePhase.debugMode) {
			// The worn id and piece are kept before being overwritten, so they can go back into
			// the bag after the new piece is taken out.
			final short oldId = user.equippedIds[kindIndex];
			final Equip oldItem = user.equipment[kindIndex];
			user.equippedIds[kindIndex] = GameSession.bagEquipIds[kindIndex][itemIndex];
			user.equipment[kindIndex] = GameSession.bagEquips[kindIndex][itemIndex];
			GameSession.bagEquipIds[kindIndex] = ScriptParser.removeAt(GameSession.bagEquipIds[kindIndex], itemIndex);
			GameSession.bagEquips[kindIndex] = GameSession.removeEquipAt(GameSession.bagEquips[kindIndex], itemIndex);
			// An id of 0 or less means nothing was worn, so nothing is returned to the bag.
			if (oldId > 0) {
				GameSession.bagEquipIds[kindIndex] = ScriptParser.append(GameSession.bagEquipIds[kindIndex], oldId);
				GameSession.bagEquips[kindIndex] = GameSession.appendEquip(GameSession.bagEquips[kindIndex], oldItem);
			}
			// Bonuses are applied again after the swap. If the new piece's id is in suitItemIds, a
			// set message is shown.
			GameSession.applyEquipBonuses(user);
			if (ScriptParser.contains(GameScreen.suitItemIds, user.equippedIds[kindIndex])) {
				GameScreen2.instance.gameplayScreen.screen.showMessage(new StringBuffer("Trang bị").append(jobNames[user.jobIndex - 1]).append("Thiết lập các[").append(Equip.equipNames[GameSession.findEquipIndex(user.equippedIds[kindIndex])]).append(" ]").toString(), 8);
			}
		} else {
			GameScreen2.instance.gameplayScreen.screen.showMessage("Cấp bậc chưa đủ!", 8);
		}
	}

	/**
	 * Moves the worn piece of kindIndex to the end of that bag kind. Nothing happens when nothing
	 * is worn. The move is refused when the bag already holds goodsMaxNum pieces counted over all
	 * kinds. On success the slot is emptied and bonuses are applied again.
	 */
	private static void unequipItem(Actor2 user, int kindIndex) {
		if (user.equippedIds[kindIndex] > 0) {
			short equipCount = 0;
			if (GameSession.bagEquipIds != null) {
				for (int i = 0; i < GameSession.bagEquipIds.length; i++) {
					if (GameSession.bagEquipIds[i] != null) {
						equipCount += GameSession.bagEquipIds[i].length;
					}
				}
			}
			if (equipCount >= ConfigLoader.goodsMaxNum) {
				GameScreen2.instance.gameplayScreen.screen.showMessage("Thanh trang bị đã đầy", 8);
			} else {
				GameSession.bagEquipIds[kindIndex] = ScriptParser.append(GameSession.bagEquipIds[kindIndex], user.equippedIds[kindIndex]);
				GameSession.bagEquips[kindIndex] = GameSession.appendEquip(GameSession.bagEquips[kindIndex], user.equipment[kindIndex]);
				user.equippedIds[kindIndex] = 0;
				user.equipment[kindIndex] = null;
				GameSession.applyEquipBonuses(user);
			}
		}
	}

	/**
	 * Prepares the slot list for saving or loading. It resets the slot cursor and looks for
	 * saveStoreName among the record stores; when found, it sets hasSaveData and loads the
	 * summary. This method only sets hasSaveData, never clears it. One sprite is loaded per saved
	 * character id, from a path such as "/av/chr3.av" for id 3.
	 */
	private static void loadSaveSlots() {
		GameScreen.selectedSaveSlot = 0;
		String[] names = RecordStoreHandle.listStores();
		for (int i = 0; names != null && i < names.length; i++) {
			if (names[i].equals(GameSession.saveStoreName)) {
				GameSession.hasSaveData = true;
				GameSession.loadSaveSummary();
			}
		}
		if (GameSession.hasSaveData) {
			GameScreen.saveSlotSprites = new AnimatedSprite2[GameSession.savedCharacterIds.length];
			for (int i = 0; i < GameScreen.saveSlotSprites.length; i++) {
				GameScreen.saveSlotSprites[i] = new AnimatedSprite2();
				GameScreen.saveSlotSprites[i].load(new StringBuffer("/av/chr").append(GameSession.savedCharacterIds[i]).append(".av").toString());
			}
		}
	}

	/**
	 * Runs the system menu. saveState 0 is the main list, 1 the save slots, 2 the load slots, 3
	 * the volume, 4 the quit confirmation and 5 the overwrite or load confirmation. saveAction
	 * holds 1 or 2 while state 5 is open, so canceling returns to the list it came from.
	 */
	private static void handleSaveMenu(int keyCode) {
		if (GameScreen.saveState == 0) {
			if (keyCode == KeyMap.softRightCode) {
				GameScreen.menuIndex = 0;
				GameScreen.screenMode = 1;
			} else if (keyCode == 8 || keyCode == KeyMap.softLeftCode) {
				// Entries are matched by label. Continue closes the menu, save and load open the
				// slot list after loadSaveSlots, and the last two open the volume and quit panels.
				if (GameScreen.saveMenuItems[GameScreen.menuIndex].equals("Chơi tiếp")) {
					closeMenu();
				} else if (GameScreen.saveMenuItems[GameScreen.menuIndex].equals("Lưu dữ liệu")) {
					GameScreen.saveState = 1;
					loadSaveSlots();
				} else if (GameScreen.saveMenuItems[GameScreen.menuIndex].equals("Đọc dữ liệu")) {
					GameScreen.saveState = 2;
					loadSaveSlots();
				} else if (GameScreen.saveMenuItems[GameScreen.menuIndex].equals("Âm nhạc")) {
					GameScreen.saveState = 3;
				} else if (GameScreen.saveMenuItems[GameScreen.menuIndex].equals("Thoát")) {
					GameScreen.saveState = 4;
				}
			} else if (keyCode == 1) {
				// Keys 1 and 6 wrap around saveMenuItems.
				if (--GameScreen.menuIndex < 0) {
					GameScreen.menuIndex = (byte) (GameScreen.saveMenuItems.length - 1);
				}
			} else if (keyCode == 6) {
				if (++GameScreen.menuIndex > GameScreen.saveMenuItems.length - 1) {
					GameScreen.menuIndex = 0;
				}
			}
		} else if (GameScreen.saveState == 1) {
			if (keyCode == 8 || keyCode == KeyMap.softLeftCode) {
				// Saving is refused while sceneType is 1.
				if (GameSession.sceneType != 1) {
					// An occupied slot asks for confirmation first. An empty one is written at
					// once, and its info and sprites are then reloaded the same way saveAndReload
					// does.
					if (GameSession.slotUsed[GameScreen.selectedSaveSlot] == 1) {
						GameScreen.saveAction = 1;
						GameScreen.saveMessage = "Xác định lưu trữ?";
						GameScreen.saveState = 5;
					} else {
						GameSession.hasSaveData = true;
						GameSession.saveGame(GameScreen.selectedSaveSlot);
						GameSession.loadSlotInfo(GameScreen.selectedSaveSlot);
						if (GameSession.hasSaveData) {
							GameScreen.saveSlotSprites = new AnimatedSprite2[GameSession.savedCharacterIds.length];
							for (int i = 0; i < GameScreen.saveSlotSprites.length; i++) {
								GameScreen.saveSlotSprites[i] = new AnimatedSprite2();
								GameScreen.saveSlotSprites[i].load(new StringBuffer("/av/chr").append(GameSession.savedCharacterIds[i]).append(".av").toString());
							}
						}
						GameScreen.saveState = 1;
					}
				} else {
					GameScreen2.instance.gameplayScreen.screen.showMessage("Cảnh này không cho phép lưu trữ", 10);
				}
			} else if (keyCode == KeyMap.softRightCode) {
				GameScreen.saveState = 0;
			} else if (keyCode == 6) {
				// The slot cursor runs from 0 to DeviceInfo.saveSlotCount - 1 without wrapping.
				if (GameScreen.selectedSaveSlot < DeviceInfo.saveSlotCount - 1) {
					GameScreen.selectedSaveSlot++;
				}
			} else if (keyCode == 1 && GameScreen.selectedSaveSlot > 0) {
				GameScreen.selectedSaveSlot--;
			}
		} else if (GameScreen.saveState == 2) {
			if (keyCode == 8 || keyCode == KeyMap.softLeftCode) {
				// Loading is offered only for occupied slots; confirming on an empty slot does
				// nothing.
				if (GameSession.slotUsed[GameScreen.selectedSaveSlot] == 1) {
					GameScreen.saveAction = 2;
					GameScreen.saveState = 5;
					GameScreen.saveMessage = "Xác định đọc lưu trữ?";
					return;
				}
			} else if (keyCode == KeyMap.softRightCode) {
				GameScreen.saveState = 0;
			} else if (keyCode == 6) {
				if (GameScreen.selectedSaveSlot < DeviceInfo.saveSlotCount - 1) {
					GameScreen.selectedSaveSlot++;
				}
			} else if (keyCode == 1 && GameScreen.selectedSaveSlot > 0) {
				GameScreen.selectedSaveSlot--;
			}
		} else if (GameScreen.saveState == 4) {
			if (keyCode == 8 || keyCode == KeyMap.softLeftCode) {
				// Quitting stops the game loop and drops the menu screen. After a garbage
				// collection request it pauses 300 ms, then stops the music, shows the title menu
				// and resets the session. Title music starts only when sound is enabled.
				GameScreen2.instance.gameplayScreen.running = 0;
				GameScreen2.instance.gameplayScreen.screen = null;
				System.gc();
				try {
					Thread.sleep(300L);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				if (GameScreen2.instance.gameplayScreen != null) {
					GameScreen2.instance.gameplayScreen.stopMusic();
				}
				Main.instance.showTitleMenu();
				GameSession.resetSession();
				if (DeviceInfo.soundEnabled) {
					Main.playMusic(ConfigLoader.titlesMusic, -1, GameSession.volume);
				}
			} else if (keyCode == KeyMap.softRightCode) {
				GameScreen.saveState = 0;
			}
		} else if (GameScreen.saveState == 3) {
			if (keyCode == KeyMap.softRightCode) {
				GameScreen.saveState = 0;
			}
			// Volume moves in steps of 10 between 0 and 100. Key 5 turns sound on and plays music.
			// Key 2 turns sound off once the volume reaches 0. For example, at 10, key 2 gives 0,
			// sound is disabled and the music stops.
			if (keyCode == 5) {
				if (!DeviceInfo.soundEnabled) {
					DeviceInfo.soundEnabled = true;
				}
				if (GameSession.volume < 100) {
					GameSession.volume += 10;
				}
				GameScreen2.instance.gameplayScreen.playMusic();
			}
			if (keyCode == 2) {
				if (GameSession.volume > 0) {
					GameSession.volume -= 10;
				}
				if (GameSession.volume <= 0) {
					DeviceInfo.soundEnabled = false;
				}
				if (DeviceInfo.soundEnabled) {
					GameScreen2.instance.gameplayScreen.playMusic();
				} else {
					GameScreen2.instance.gameplayScreen.stopMusic();
				}
			}
		} else if (GameScreen.saveState == 5) {
			if (keyCode == 8 || keyCode == KeyMap.softLeftCode) {
				// Any saveAction other than 2 is a save: the slot is written and reloaded, and the
				// slot list is shown again with a message.
				if (GameScreen.saveAction != 2) {
					saveAndReload();
					GameScreen.saveAction = 0;
					GameScreen.saveState = 1;
					GameScreen2.instance.gameplayScreen.screen.showMessage("Lưu trữ thành công", 8);
				} else {
					GameScreen.saveAction = 0;
					// Loading stops the game loop, drops the screen and scene data, and resets the
					// session before loadSave reads the store for this slot.
					if (GameSession.slotUsed[GameScreen.selectedSaveSlot] == 1) {
						// The store name is chosen by selectedSaveSlot, one name for each of the
						// DeviceInfo.saveSlotCount slots.
						String[] slotNames = { "Ô dữ liệu 1", "Ô dữ liệu 2", "Ô dữ liệu 3" };
						GameScreen2.instance.gameplayScreen.running = 0;
						GameScreen2.instance.gameplayScreen.screen = null;
						GameScreen2.instance.gameplayScreen.sceneData = null;
						GameSession.resetSession();
						GameScreen2.instance.gameplayScreen.loadSave(slotNames[GameScreen.selectedSaveSlot]);
					}
				}
			} else if (keyCode == KeyMap.softRightCode) {
				// Cancel returns to state 1 or 2, whichever saveAction held.
				GameScreen.saveState = GameScreen.saveAction;
				GameScreen.saveAction = 0;
			}
		}

	}

	/**
	 * Writes the selected slot, reloads its info and rebuilds one sprite per saved character id.
	 * It returns true in every case.
	 */
	private static boolean saveAndReload() {
		GameSession.hasSaveData = true;
		GameSession.saveGame(GameScreen.selectedSaveSlot);
		GameSession.loadSlotInfo(GameScreen.selectedSaveSlot);
		if (GameSession.hasSaveData) {
			GameScreen.saveSlotSprites = new AnimatedSprite2[GameSession.savedCharacterIds.length];
			for (int i = 0; i < GameScreen.saveSlotSprites.length; i++) {
				GameScreen.saveSlotSprites[i] = new AnimatedSprite2();
				GameScreen.saveSlotSprites[i].load(new StringBuffer("/av/chr").append(GameSession.savedCharacterIds[i]).append(".av").toString());
			}
		}
		return true;
	}

	/**
	 * Leaves the menu and resumes play. It resets the overlay hints, drops the screen and the
	 * player, and clears the image cache. The other caches are cleared on every device model
	 * except one. After a garbage collection request and a 30 ms pause, running is set to 1. It
	 * returns true in every case.
	 */
	public static boolean closeMenu() {
		OverlayHints.setState(0);
		GameScreen2.instance.gameplayScreen.screen = null;
		GameScreen.player = null;
		UiUtil.clearImageCache();
		if (!DeviceInfo.model.equals("N7610")) {
			GameScreen.clearCaches();
			ResourceCache.clearAll();
		}
		System.gc();
		try {
			Thread.sleep(30L);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		GameScreen2.instance.gameplayScreen.running = 1;
		return true;
	}
}
