import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

public final class InputHandler {
	public static void handleKey(int keyCode) {
		// Keys are handled only while the gameplay state is 2. If no screen exists, the key is
		// dropped and the loop is set running again.
		if (GameScreen2.instance.gameplayScreen.state != 2) {
			return;
		} else if (GameScreen2.instance.gameplayScreen.screen == null) {
			GameScreen2.instance.gameplayScreen.running = 1;
			return;
		}
		// The scroll reset happens on every handled key, before any mode runs.
		UiUtil.resetScroll();

		if (GameScreen.screenMode == 1) {
			if (keyCode == 8 || keyCode == KeyMap.softLeftCode) {
				// Menu rows map to screen modes as cursorY + 2. Row 8 would give mode 10, which
				// has no screen, so it is ignored.
				if (GameScreen.cursorY + 2 == 10) {
					return;
				}
				// For example, row 0 gives mode 2, row 1 gives mode 3 (skills), row 2 gives mode 4
				// (pets) and row 5 gives mode 7 (tasks).
				GameScreen.screenMode = (byte) (GameScreen.cursorY + 2);
				if (GameScreen.screenMode == 2 || GameScreen.screenMode == 3) {
					if (GameScreen.screenMode == 3 && GameScreen.player.skills == null) {
						GameScreen2.instance.showMessage("Không học được kỹ năng", 8);
						GameScreen.screenMode = 1;
						return;
					}
					if (GameScreen.player.spritePath.endsWith(".av")) {
						GameScreen.previewSprite = new AnimatedSprite2();
						GameScreen.previewSprite.load(GameScreen.player.spritePath);
					}
				} else if (GameScreen.screenMode == 4) {
					if (GameScreen.menuItems == null) {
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
				GameScreen2.instance.gameplayScreen.screen.enterScreen();
			} else if (keyCode == KeyMap.softRightCode) {
				returnToTitle();
			} else if (keyCode == 2) {
				// Scrolls up one step when the cursor sits on the top visible row and more rows
				// lie above it.
				if (GameScreen.menuCount > 0 && GameScreen.menuScroll > 0 && GameScreen.cursorY == GameScreen.menuScroll) {
					GameScreen.menuScroll--;
				}
				if (--GameScreen.cursorY < 0) {
					if (GameScreen.menuCount > 0) {
						// When moving up wraps to the last of the 8 rows, the scroll is set so
						// that row 7 is visible. For example, with menuCount 5 the scroll becomes
						// 3.
						GameScreen.menuScroll = 8 - GameScreen.menuCount;
					}
					GameScreen.cursorY = 7;
					return;
				}
			} else if (keyCode == 5) {
				GameScreen.cursorY++;
				// Scrolls when the cursor moves one past the last visible row. Going past row 7
				// wraps to row 0 with no scroll.
				if (GameScreen.menuCount > 0 && GameScreen.menuScroll + GameScreen.menuCount == GameScreen.cursorY) {
					GameScreen.menuScroll++;
				}
				if (GameScreen.cursorY > 7) {
					GameScreen.menuScroll = 0;
					GameScreen.cursorY = 0;
					return;
				}
			}
		} else if (GameScreen.screenMode == 2) {
			if (keyCode == KeyMap.softRightCode || keyCode == KeyMap.softLeftCode) {
				GameScreen.screenMode = 1;
			}
		} else if (GameScreen.screenMode == 4) {
			if (GameScreen.menuItems == null) {
				GameScreen.screenMode = 1;
				return;
			}
			if (GameScreen.subMode == 0) {
				if (keyCode == 8 || keyCode == KeyMap.softLeftCode) {
					if (GameScreen.petIndex < GameScreen.menuItems.length) {
						GameScreen.petOptions = new String[] { "Thuộc tính", "Kỹ năng", "Xuất chiến", "Hủy bỏ", "Đổi tên" };
						if (GameScreen.menuItems[GameScreen.petIndex].inBattle) {
							GameScreen.petOptions = new String[] { "Thuộc tính", "Kỹ năng", "Rest", "Hủy bỏ", "Đổi tên" };
						}
						// The evolve option is added only while the pet's stage is below its
						// maximum.
						if (GameScreen.menuItems[GameScreen.petIndex].evolveStage < GameScreen.menuItems[GameScreen.petIndex].maxEvolveStage) {
							GameScreen.petOptions = ScriptParser.appendOption(GameScreen.petOptions, "Tiến hóa");
						}
						GameScreen.petOptionIndex = 0;
						GameScreen.subMode = 1;
					}
				} else if (keyCode == KeyMap.softRightCode) {
					GameScreen.screenMode = 1;
				} else if (keyCode == 1) {
					if (GameScreen.petScroll > 0 && GameScreen.petScroll == GameScreen.petIndex) {
						GameScreen.petScroll--;
					}
					if (GameScreen.petIndex > 0) {
						GameScreen.petIndex--;
					}
					GameScreen.refreshPetInfo();
				} else if (keyCode == 6) {
					// The cursor is limited by maxPets, not by the current list length. Slots past
					// the list can be selected, and confirming on them does nothing.
					if (GameScreen.petIndex < ConfigLoader.maxPets - 1) {
						GameScreen.petIndex++;
					}
					// Scrolls when the index moves one row past the visible window. For example,
					// with 4 visible rows, scroll 0 and index 4, the scroll becomes 1.
					if (GameScreen.petIndex - GameScreen.petScroll == GameScreen.petVisibleRows) {
						GameScreen.petScroll++;
					}
					GameScreen.refreshPetInfo();
				}
			} else if (GameScreen.subMode == 1) {
				if (keyCode == 8 || keyCode == KeyMap.softLeftCode) {
					// Options are matched by their label text, so changing a label in petOptions
					// also changes which branch runs.
					if (GameScreen.petOptions[GameScreen.petOptionIndex].equals("Xuất chiến")) {
						// At most two pets may be in battle at a time. A third is refused with a
						// message shown in subMode 4.
						if (UiUtil.countVisibleMapObjects() >= 2) {
							GameScreen.confirmText = "Số lượng sủng vật tham chiến đã đủ! Thao tác thất bại!";
							GameScreen.subMode = 4;
							return;
						}
						GameScreen.menuItems[GameScreen.petIndex].inBattle = true;
						GameScreen.subMode = 0;
					} else if (GameScreen.petOptions[GameScreen.petOptionIndex].equals("Thuộc tính")) {
						GameScreen.previewSprite = new AnimatedSprite2();
						GameScreen.previewSprite = UiUtil.loadPetSprite(GameScreen.menuItems[GameScreen.petIndex].id, true);
						GameScreen.subMode = 2;
					} else if (GameScreen.petOptions[GameScreen.petOptionIndex].equals("Rest")) {
						GameScreen.menuItems[GameScreen.petIndex].inBattle = false;
						GameScreen.subMode = 0;
					} else if (GameScreen.petOptions[GameScreen.petOptionIndex].equals("Kỹ năng")) {
						if (GameScreen.menuItems[GameScreen.petIndex].skills == null) {
							GameScreen2.instance.gameplayScreen.screen.showMessage("Không học được kỹ năng", 8);
							return;
						}
						GameScreen.subMode = 6;
						Skill.loadSkillTable();
						Skill.loadSkillTexts();
						GameScreen.previewSprite = new AnimatedSprite2();
						GameScreen.skillIndex = 0;
						GameScreen.skillScroll = 0;
						GameScreen.previewSprite = UiUtil.loadPetSprite(GameScreen.menuItems[GameScreen.petIndex].id, true);
					} else if (GameScreen.petOptions[GameScreen.petOptionIndex].equals("Hủy bỏ")) {
						GameScreen.subMode = 3;
					} else if (GameScreen.petOptions[GameScreen.petOptionIndex].equals("Đổi tên")) {
						TextInputListener form2 = new TextInputListener();
						form2.owner = GameScreen2.instance.gameplayScreen.screen;
						form2.form = null;
						form2.nameField = null;
						form2.form = new Form("Sủng vật đổi tên");
						// The name field accepts at most 4 characters, and constraint 0 allows any
						// input.
						form2.nameField = new TextField("1-4 chức vị", "", 4, 0);
						form2.form.append(form2.nameField);
						// MIDP command type 4 is OK and type 2 is BACK. The listener tells them
						// apart.
						form2.form.addCommand(new Command("Xác nhận", 4, 1));
						form2.form.addCommand(new Command("Trở về", 2, 1));
						form2.form.setCommandListener(form2);
						GameScreen2.instance.showForm(form2.form);
					} else if (GameScreen.petOptions[GameScreen.petOptionIndex].equals("Tiến hóa")) {
						// every requirement must hold; stops at the first one that fails
						boolean isReady = false;
						// Evolution needs a requirement table. If the table is null, the pet is
						// never ready. A row of type 1 requires the pet's level (stats[0]) to
						// reach column 1. A row of type 2 requires the flag value to reach column
						// 1. Rows of other types are not checked.
						if (GameScreen.mazeWalls != null) {
							isReady = true;
							for (int i = 0; i < GameScreen.mazeWalls.length; i++) {
								if (GameScreen.mazeWalls[i][0] == 1) {
									if (GameScreen.menuItems[GameScreen.petIndex].stats[0] < GameScreen.mazeWalls[i][1]) {
										isReady = false;
										break;
									}
								} else if (GameScreen.mazeWalls[i][0] == 2) {
									if (UiUtil.getFlagValue() < GameScreen.mazeWalls[i][1]) {
										isReady = false;
										break;
									}
								}
							}
						}
						if (isReady) {
							GameScreen.confirmText = "Xác định thao tác tiến hóa sủng vật?";
							GameScreen.evolveConfirmed = true;
						} else {
							GameScreen.confirmText = "Đẳng cấp hoặc tài liệu không đủ!";
						}
						GameScreen.subMode = 4;
					}
				} else if (keyCode == KeyMap.softRightCode) {
					GameScreen.subMode = 0;
				} else if (keyCode == 1) {
					if (GameScreen.petOptionIndex > 0) {
						GameScreen.petOptionIndex--;
					}
				} else if (keyCode == 6) {
					if (GameScreen.petOptionIndex < GameScreen.petOptions.length - 1) {
						GameScreen.petOptionIndex++;
					}
				}
			} else if (GameScreen.subMode == 2) {
				if (keyCode == KeyMap.softLeftCode || keyCode == KeyMap.softRightCode) {
					GameScreen.subMode = 1;
				}
			} else if (GameScreen.subMode == 3) {
				if (keyCode == 8 || keyCode == KeyMap.softLeftCode) {
					// The pet is removed from both places before the list is reloaded. Scroll and
					// index each step back by one, so the cursor stays in range after the list
					// shrinks.
					GameSession.removeSavedPet(GameScreen.menuItems[GameScreen.petIndex].recordName);
					GameSession.deletePetRecord(GameScreen.menuItems[GameScreen.petIndex].recordName);
					GameScreen.menuItems = null;
					GameScreen.menuItems = UiUtil.getCurrentMapObjects();
					if (GameScreen.petScroll > 0) {
						GameScreen.petScroll--;
					}
					if (GameScreen.petIndex > 0) {
						GameScreen.petIndex--;
					}
					// Deleting the last pet leaves the list null, so the pet screen is closed.
					if (GameScreen.menuItems == null) {
						GameScreen2.instance.gameplayScreen.screen.showMessage("Không có sủng vật", 10);
						GameScreen.screenMode = 1;
						return;
					}
					GameScreen.subMode = 0;
					GameScreen2.instance.gameplayScreen.screen.showMessage("Thao tác hủy bỏ thành công!", 10);
				} else if (keyCode == KeyMap.softRightCode) {
					GameScreen.subMode = 1;
				}
			} else if (GameScreen.subMode == 4) {
				if (keyCode == KeyMap.softLeftCode) {
					// evolveConfirmed is set only when the requirements passed. Otherwise the
					// confirm box only reports the failure and returns to the list.
					if (GameScreen.evolveConfirmed) {
						GameScreen.previewSprite = new AnimatedSprite2();
						GameScreen.previewSprite = UiUtil.loadPetSprite(GameScreen.menuItems[GameScreen.petIndex].id, true);
						GameScreen.evolveSprite1 = new AnimatedSprite2();
						GameScreen.evolveSprite1.load("/skill/jinhua1.av");
						GameScreen.evolveSprite2 = new AnimatedSprite2();
						GameScreen.evolveSprite2.load("/skill/jinhua2.av");
						GameScreen.evolveSprite3 = new AnimatedSprite2();
						GameScreen.evolveSprite3.load("/skill/jinhua3.av");
						GameScreen.evolveSprite4 = new AnimatedSprite2();
						GameScreen.evolveSprite4.load("/skill/jinhua4.av");
						GameScreen.subMode = 5;
						GameScreen.evolveConfirmed = false;
						GameScreen.evolveReady = false;
					} else {
						GameScreen.subMode = 0;
					}
				} else if (keyCode == KeyMap.softRightCode) {
					GameScreen.subMode = 0;
				}
			} else if (GameScreen.subMode == 5) {
				// evolution finishes once every animation phase has completed
				if (GameScreen.evolveReady && GameScreen.evolvePhase1Done && GameScreen.evolvePhase2Done && GameScreen.evolvePhase3Done && GameScreen.evolvePhase4Done) {
					// Type-2 rows double as the cost: each one removes item 32 in the amount from
					// column 1. This uses the same table that passed the readiness check.
					for (int i = 0; i < GameScreen.mazeWalls.length; i++) {
						if (GameScreen.mazeWalls[i][0] == 2) {
							GameSession.removeItem(32, GameScreen.mazeWalls[i][1]);
						}
					}
					// Stats are applied before saving, so the stored record already has the
					// evolved values.
					UiUtil.applyPetStats(GameScreen.menuItems[GameScreen.petIndex]);
					GameSession.savePets(new CharacterData[] { GameScreen.menuItems[GameScreen.petIndex] });
					GameScreen.evolvePhase3Done = false;
					GameScreen.evolveReady = false;
					GameScreen.evolvePhase1Done = false;
					GameScreen.evolvePhase2Done = false;
					GameScreen.evolvePhase4Done = false;
					// The collection gets each pet id only once. newPetFlags is indexed by id - 1
					// because pet ids start at 1.
					if (!ScriptParser.contains(GameSession.collectedPetIds, GameScreen.menuItems[GameScreen.petIndex].id)) {
						GameSession.collectedPetIds = ScriptParser.appendValue(GameSession.collectedPetIds, GameScreen.menuItems[GameScreen.petIndex].id);
						GameSession.newPetFlags[GameScreen.menuItems[GameScreen.petIndex].id - 1] = true;
					}
					GameScreen.subMode = 0;
				}
			} else if (GameScreen.subMode == 6) {
				handleListInput(keyCode);
			}
		} else if (GameScreen.screenMode == 14) {
			switch (GameScreen.learnState) {
				case 0 : {
					if (keyCode == 8 || keyCode == KeyMap.softLeftCode) {
						if (canLearnSkill()) {
							// A pet-only skill needs at least one pet before the target list
							// opens.
							if (GameScreen.learnTargetType == 4 && GameScreen.menuItems == null) {
								GameScreen2.instance.gameplayScreen.screen.showMessage("Không có sủng vật", 10);
								return;
							}
							GameScreen.learnTargetIndex = 0;
							GameScreen.learnTargetScroll = 0;
							GameScreen.learnState = 1;
						} else {
							GameScreen2.instance.gameplayScreen.screen.showMessage("Nhân vật này không thể học kỹ năng này", 12);
						}
					} else if (keyCode == KeyMap.softRightCode) {
						GameScreen.learnTargetIndex = 0;
						GameScreen.learnTargetScroll = 0;
						returnToTitle();
						GameScreen2.instance.gameplayScreen.messageBox.showMainMenu(5);
					} else if (keyCode == 1) {
						GameScreen.skillShopList.moveUp();
					} else if (keyCode == 6) {
						GameScreen.skillShopList.moveDown();
					}
					break;
				}

				case 1 : {
					if (keyCode == 8 || keyCode == KeyMap.softLeftCode) {
						if (hasMatchingItem(GameScreen.learnTargetType, GameScreen.learnTargetIndex, GameScreen.skillShopList.getSelectedIndex())) {
							GameScreen2.instance.gameplayScreen.screen.showMessage("Kỹ năng đã học", 10);
							return;
						}
						if (!meetsRequirements(GameScreen.learnTargetType, GameScreen.learnTargetIndex)) {
							if (GameScreen.learnTargetType != 4) {
								GameScreen2.instance.gameplayScreen.screen.showMessage("Chức nghiệp hoặc cấp bậc không phù hợp yêu cầu", 10);
							} else {
								GameScreen2.instance.gameplayScreen.screen.showMessage("Đẳng cấp sủng vật không phù hợp yêu cầu hoặc một vài kỹ năng đã đạt hạn mức cao nhất", 10);
							}
							return;
						}
						// Money is checked before the skill is granted. The same price index is
						// used again to pay, so the check and the charge always agree.
						if (GameSession.money < Skill.skillPrices[GameSession.skillIndexOf(GameScreen.skillShopList.getEntry(GameScreen.skillShopList.getSelectedIndex()).id)]) {
							GameScreen2.instance.gameplayScreen.screen.showMessage("Kim tiền không đủ, không thể học kỹ năng", 10);
							return;
						}
						if (GameScreen.learnTargetType != 4) {
							GameSession.learnSkill(GameSession.party[GameScreen.learnTargetIndex], Skill.skillIds[GameSession.skillIndexOf(GameScreen.skillShopList.getEntry(GameScreen.skillShopList.getSelectedIndex()).id)], 1);
						} else {
							GameSession.learnPetSkill(GameScreen.menuItems[GameScreen.learnTargetIndex], Skill.skillIds[GameSession.skillIndexOf(GameScreen.skillShopList.getEntry(GameScreen.skillShopList.getSelectedIndex()).id)]);
						}
						GameSession.money -= Skill.skillPrices[GameSession.skillIndexOf(GameScreen.skillShopList.getEntry(GameScreen.skillShopList.getSelectedIndex()).id)];
						GameScreen2.instance.gameplayScreen.screen.showMessage("Học tập thành công", 10);
						GameScreen.learnState = 0;
						GameScreen.learnTargetIndex = 0;
					} else if (keyCode == KeyMap.softRightCode) {
						GameScreen.learnState = 0;
					} else if (keyCode == 1) {
						if (GameScreen.learnTargetScroll > 0 && GameScreen.learnTargetScroll == GameScreen.learnTargetIndex) {
							GameScreen.learnTargetScroll--;
						}
						if (GameScreen.learnTargetIndex > 0) {
							GameScreen.learnTargetIndex--;
						}
					} else if (keyCode == 6) {
						// A non-pet target has only one choice, index 0. A pet target can choose
						// any entry in menuItems.
						int amount = 1;
						if (GameScreen.learnTargetType == 4) {
							amount = GameScreen.menuItems.length;
						}
						if (GameScreen.learnTargetIndex < amount - 1) {
							GameScreen.learnTargetIndex++;
						}
						if (GameScreen.learnTargetScroll + GameScreen.learnTargetRows == GameScreen.learnTargetIndex) {
							GameScreen.learnTargetScroll++;
						}
					}
				}
			}
		} else if (GameScreen.screenMode == 9) {
			handleMainMenu(keyCode);
		} else if (GameScreen.screenMode == 5) {
			handleEquipMenu(keyCode);
		} else if (GameScreen.screenMode == 6) {
			if (GameScreen.bagState == 0) {
				if (keyCode == 8 || keyCode == KeyMap.softLeftCode) {
					GameScreen.bagIndex = 0;
					GameScreen.bagScroll = 0;
					GameScreen.bagState = 1;
				} else if (keyCode == KeyMap.softRightCode) {
					GameScreen.screenMode = 1;
				} else if (keyCode == 2) {
					if (--GameScreen.bagTab < 0) {
						GameScreen.bagTab = 2;
						return;
					}
				} else if (keyCode == 5 && ++GameScreen.bagTab > 2) {
					GameScreen.bagTab = 0;
					return;
				}
			} else if (GameScreen.bagState == 1) {
				if (keyCode == 8 || keyCode == KeyMap.softLeftCode) {
					// Only items of a kind other than 3 open the option list. Empty cells and
					// indexes past the stack list are ignored.
					if (GameScreen.bagItems != null && GameScreen.bagItems[GameScreen.bagTab] != null && GameScreen.bagIndex < GameScreen.bagItems[GameScreen.bagTab].length && GameSession.itemKinds[GameSession.itemIndexOf(GameScreen.bagItems[GameScreen.bagTab][GameScreen.bagIndex][0])] != 3) {
						GameScreen.bagOptionIndex = 0;
						GameScreen.bagOptions = new String[] { "Sử dụng", "Sản xuất", "Hủy bỏ", "Hủy bỏ" };
						if (GameScreen.bagTab == 1) {
							// Tab 1 has no use option, so the option indexes differ between tabs.
							GameScreen.bagOptions = new String[] { "Sản xuất", "Hủy bỏ", "Hủy bỏ" };
						}
						GameScreen.bagState = 2;
					}
				} else if (keyCode == KeyMap.softRightCode) {
					GameScreen.bagIndex = 0;
					GameScreen.bagScroll = 0;
					GameScreen.bagState = 0;
				} else if (keyCode == 5) {
					if (GameScreen.bagIndex < ConfigLoader.bagCapacity - 1) {
						GameScreen.bagIndex++;
					}
					// The bag is a grid of bagColumns by bagRows per page. The window scrolls once
					// the index leaves it. For example, with 4 columns, 3 rows, scroll 0 and index
					// 12, 12 - 0 >= 12, so the scroll becomes 1.
					if (GameScreen.bagIndex - GameScreen.bagScroll * GameScreen.bagColumns >= GameScreen.bagColumns * GameScreen.bagRows) {
						GameScreen.bagScroll++;
					}
				} else if (keyCode == 2) {
					if (GameScreen.bagScroll > 0 && GameScreen.bagIndex == GameScreen.bagScroll * GameScreen.bagColumns) {
						GameScreen.bagScroll--;
					}
					if (GameScreen.bagIndex > 0) {
						GameScreen.bagIndex--;
					}
				} else if (keyCode == 6) {
					// Down moves a full row. Near the end, where a full row would pass the
					// capacity, it moves one cell instead.
					if (GameScreen.bagIndex + GameScreen.bagColumns <= ConfigLoader.bagCapacity - 1) {
						GameScreen.bagIndex += GameScreen.bagColumns;
					} else if (GameScreen.bagIndex < ConfigLoader.bagCapacity - 1) {
						GameScreen.bagIndex++;
					}
					if (GameScreen.bagIndex - GameScreen.bagScroll * GameScreen.bagColumns >= GameScreen.bagColumns * GameScreen.bagRows) {
						GameScreen.bagScroll++;
					}
				} else if (keyCode == 1) {
					if (GameScreen.bagIndex - GameScreen.bagColumns >= 0) {
						GameScreen.bagIndex -= GameScreen.bagColumns;
					} else if (GameScreen.bagIndex > 0) {
						GameScreen.bagIndex--;
					}
					// Scrolls back once the index is above the first visible row (scroll *
					// columns).
					if (GameScreen.bagScroll > 0 && GameScreen.bagIndex < GameScreen.bagScroll * GameScreen.bagColumns) {
						GameScreen.bagScroll--;
					}
				}
			} else if (GameScreen.bagState == 2) {
				if (keyCode == 8 || keyCode == KeyMap.softLeftCode) {
					if (GameScreen.bagOptions[GameScreen.bagOptionIndex].equals("Sử dụng")) {
						if (GameSession.itemKinds[GameSession.itemIndexOf(GameScreen.bagItems[GameScreen.bagTab][GameScreen.bagIndex][0])] == 3) {
							GameScreen2.instance.gameplayScreen.screen.showMessage("Vật phẩm không thể sử dụng", 10);
							return;
						}
						if (GameSession.itemKinds[GameSession.itemIndexOf(GameScreen.bagItems[GameScreen.bagTab][GameScreen.bagIndex][0])] == 4) {
							boolean canUse = true;
							// Item 16 is refused while the pet list is already at maxPets.
							if (GameScreen.bagItems[GameScreen.bagTab][GameScreen.bagIndex][0] == 16 && GameScreen.menuItems != null && GameScreen.menuItems.length >= ConfigLoader.maxPets) {
								canUse = false;
								GameScreen2.instance.gameplayScreen.screen.showMessage("Thanh sủng vật đã đủ", 8);
							}
							if (canUse) {
								// Kind-4 items are used on the player directly. Other usable kinds
								// go to the target picker (mode 13).
								GameSession.useItem(GameSession.party[0], GameScreen.bagItems[GameScreen.bagTab][GameScreen.bagIndex][0]);
								GameScreen.bagItems = null;
								if (GameScreen2.instance.gameplayScreen.screen != null) {
									GameScreen.refreshBag();
									GameScreen.bagState = 1;
									GameScreen.screenMode = 6;
								}
							}
							return;
						}
						GameScreen.screenMode = 13;
						GameScreen.useTargetIndex = 0;
						return;
					}
					if (GameScreen.bagOptions[GameScreen.bagOptionIndex].equals("Sản xuất")) {
						GameScreen.itemQuantity = 1;
						GameScreen.bagState = 3;
						return;
					}
					if (GameScreen.bagOptions[GameScreen.bagOptionIndex].equals("Hủy bỏ")) {
						// Discarding starts with the whole stack preselected. Selling starts at 1.
						GameScreen.itemQuantity = GameScreen.bagItems[GameScreen.bagTab][GameScreen.bagIndex][1];
						GameScreen.bagState = 4;
						return;
					}
					if (GameScreen.bagOptions[GameScreen.bagOptionIndex].equals("Hủy bỏ")) {
						GameScreen.bagState = 1;
					}
				} else if (keyCode == KeyMap.softRightCode) {
					GameScreen.bagState = 1;
				} else if (keyCode == 6) {
					if (GameScreen.bagOptionIndex < GameScreen.bagOptions.length - 1) {
						GameScreen.bagOptionIndex++;
					}
				} else if (keyCode == 1 && GameScreen.bagOptionIndex > 0) {
					GameScreen.bagOptionIndex--;
					return;
				}
			} else if (GameScreen.bagState == 4) {
				if (keyCode == 8 || keyCode == KeyMap.softLeftCode) {
					if (GameSession.itemKinds[GameSession.itemIndexOf(GameScreen.bagItems[GameScreen.bagTab][GameScreen.bagIndex][0])] != 3) {
						GameScreen.bagItems = consumeItem(GameScreen.bagItems, GameScreen.bagTab, GameScreen.bagIndex, GameScreen.itemQuantity);
					} else {
						GameScreen2.instance.gameplayScreen.screen.showMessage("Vật phẩm không thể hủy bỏ!", 8);
					}
					GameScreen.itemQuantity = 1;
					GameScreen.bagState = 1;
				} else if (keyCode == KeyMap.softRightCode) {
					GameScreen.bagState = 2;
				} else if (keyCode == 5) {
					// The quantity wraps within 1 to the stack size. For example, with a stack of
					// 5, going up from 5 gives 1 and going down from 1 gives 5.
					if (++GameScreen.itemQuantity > GameScreen.bagItems[GameScreen.bagTab][GameScreen.bagIndex][1]) {
						GameScreen.itemQuantity = 1;
					}
				} else if (keyCode == 2 && --GameScreen.itemQuantity <= 0) {
					GameScreen.itemQuantity = GameScreen.bagItems[GameScreen.bagTab][GameScreen.bagIndex][1];
					return;
				}
			} else if (GameScreen.bagState == 3) {
				if (keyCode == 8 || keyCode == KeyMap.softLeftCode) {
					if (GameSession.itemKinds[GameSession.itemIndexOf(GameScreen.bagItems[GameScreen.bagTab][GameScreen.bagIndex][0])] != 3) {
						// Money is added before the stack is consumed, while the index still
						// points at the sold item.
						GameSession.money += GameSession.itemSellPrices[GameSession.itemIndexOf(GameScreen.bagItems[GameScreen.bagTab][GameScreen.bagIndex][0])] * GameScreen.itemQuantity;
						GameScreen.bagItems = consumeItem(GameScreen.bagItems, GameScreen.bagTab, GameScreen.bagIndex, GameScreen.itemQuantity);
					} else {
						GameScreen2.instance.gameplayScreen.screen.showMessage("Vật phẩm không thể bán ra!", 8);
					}
					GameScreen.itemQuantity = 1;
					GameScreen.bagState = 1;
				} else if (keyCode == KeyMap.softRightCode) {
					GameScreen.bagState = 2;
				} else if (keyCode == 5) {
					if (++GameScreen.itemQuantity > GameScreen.bagItems[GameScreen.bagTab][GameScreen.bagIndex][1]) {
						GameScreen.itemQuantity = 1;
					}
				} else if (keyCode == 2 && --GameScreen.itemQuantity <= 0) {
					GameScreen.itemQuantity = GameScreen.bagItems[GameScreen.bagTab][GameScreen.bagIndex][1];
					return;
				}
			}
		} else if (GameScreen.screenMode == 7) {
			handleItemMenu(keyCode);
		} else if (GameScreen.screenMode == 3) {
			handleListInput(keyCode);
		} else if (GameScreen.screenMode == 12) {
			handleCalendar(keyCode);
		} else if (GameScreen.screenMode == 8) {
			handleEquipSelect(keyCode);
		} else if (GameScreen.screenMode == 13) {
			// target 0 is the player, the rest are the pets
			int amount = 1;
			if (GameScreen.menuItems != null) {
				amount += GameScreen.menuItems.length;
			}
			if (keyCode == 8 || keyCode == KeyMap.softLeftCode) {
				if (GameScreen.useTargetIndex > 0) {
					// Subtract one to turn the picker index into a pet index.
					GameSession.usePetItem(GameScreen.menuItems[GameScreen.useTargetIndex - 1], GameScreen.bagItems[GameScreen.bagTab][GameScreen.bagIndex][0]);
				} else {
					// Item 7 cannot be used on the player, only on pets.
					if (GameScreen.bagItems[GameScreen.bagTab][GameScreen.bagIndex][0] == 7) {
						GameScreen2.instance.gameplayScreen.screen.showMessage("Không thể sử dụng", 10);
						return;
					}
					GameSession.useItem(GameSession.party[0], GameScreen.bagItems[GameScreen.bagTab][GameScreen.bagIndex][0]);
				}
				// The bag is cleared and rebuilt because using the item may have changed or
				// removed its stack.
				GameScreen.bagItems = null;
				GameScreen.refreshBag();
				GameScreen.bagState = 1;
				GameScreen.screenMode = 6;
			} else if (keyCode == KeyMap.softRightCode) {
				GameScreen.bagTab = 0;
				GameScreen.bagScroll = 0;
				GameScreen.bagIndex = 0;
				GameScreen.bagState = 0;
				GameScreen.screenMode = 6;
			} else if (keyCode == 1) {
				if (GameScreen.useTargetScroll > 0 && GameScreen.useTargetScroll == GameScreen.useTargetIndex) {
					GameScreen.useTargetScroll--;
				}
				if (GameScreen.useTargetIndex > 0) {
					GameScreen.useTargetIndex--;
				}
			} else if (keyCode == 6) {
				if (GameScreen.useTargetIndex < amount - 1) {
					GameScreen.useTargetIndex++;
				}
				if (GameScreen.useTargetIndex - GameScreen.useTargetScroll == GameScreen.useTargetRows) {
					GameScreen.useTargetScroll++;
				}
			}
		} else if (GameScreen.screenMode == 15) {
			switch (GameScreen.shopState) {
				case 0 : {
					if (keyCode == 8 || keyCode == KeyMap.softLeftCode) {
						GameScreen.shopState = 1;
					} else if (keyCode == KeyMap.softRightCode) {
						returnToTitle();
						GameScreen.buyQuantity = 1;
						GameScreen2.instance.gameplayScreen.messageBox.showMainMenu(5);
					} else if (keyCode == 1) {
						GameScreen.itemShopList.moveUp();
					} else if (keyCode == 6) {
						GameScreen.itemShopList.moveDown();
					}
					break;
				}
				// The quantity step handles confirm, cancel and the quantity keys itself.
				case 1 : {
					handleQuantity(keyCode);
				}
			}
		}

	}

	private static void handleQuantity(int keyCode) {
		if (keyCode == 8 || keyCode == KeyMap.softLeftCode) {
			if (GameScreen.shopType == 0) {
				if (GameSession.money < GameSession.itemPrices[GameSession.itemIndexOf(GameScreen.itemShopList.getEntry(GameScreen.itemShopList.getSelectedIndex()).id)] * GameScreen.buyQuantity) {
					GameScreen2.instance.gameplayScreen.screen.showMessage("Kim tiền không đủ", 15);
					return;
				}
				if (GameSession.inventory != null) {
					int typeId = GameSession.itemIndexOf(GameScreen.itemShopList.getEntry(GameScreen.itemShopList.getSelectedIndex()).id);
					// The bag limit counts entries in the item's category, not the total quantity.
					if (GameSession.countItemsInCategory(GameSession.itemCategories[typeId]) >= ConfigLoader.bagCapacity) {
						GameScreen2.instance.gameplayScreen.screen.showMessage("Thanh công cụ đã đầy", 10);
						return;
					}
					boolean hasMaxQty = false;
					for (int i = 0; GameSession.inventory != null && i < GameSession.inventory.length; i++) {
						// Each stack holds at most 99. Only stacks that already exist are checked,
						// so buying a new item skips this limit.
						if (GameSession.inventory[i][0] == GameScreen.itemShopList.getEntry(GameScreen.itemShopList.getSelectedIndex()).id && GameSession.inventory[i][1] + GameScreen.buyQuantity > 99) {
							hasMaxQty = true;
							break;
						}
					}
					if (hasMaxQty) {
						GameScreen2.instance.gameplayScreen.screen.showMessage("Số lượng vật phẩm đã đạt hạn mức cao nhất", 8);
					} else {
						GameSession.addItem(GameScreen.itemShopList.getEntry(GameScreen.itemShopList.getSelectedIndex()).id, GameScreen.buyQuantity);
						GameSession.money -= GameSession.itemPrices[GameSession.itemIndexOf(GameScreen.itemShopList.getEntry(GameScreen.itemShopList.getSelectedIndex()).id)] * GameScreen.buyQuantity;
						GameScreen2.instance.gameplayScreen.screen.showMessage(new StringBuffer("Mua sắm").append(GameSession.itemNames[GameSession.itemIndexOf(GameScreen.itemShopList.getEntry(GameScreen.itemShopList.getSelectedIndex()).id)]).append(GameScreen.buyQuantity).toString(), 12);
						GameScreen.buyQuantity = 1;
						GameScreen.shopState = 0;
					}
				}
			} else if (GameScreen.shopType == 1) {
				// Capacity counts equipment of all kinds together. The check is made once before
				// the purchase, and buyQuantity items are then added one at a time.
				short equipCount = 0;
				if (GameSession.bagEquipIds != null) {
					for (int i = 0; i < GameSession.bagEquipIds.length; i++) {
						if (GameSession.bagEquipIds[i] != null) {
							equipCount += GameSession.bagEquipIds[i].length;
						}
					}
				}
				if (equipCount >= ConfigLoader.bagCapacity) {
					GameScreen2.instance.gameplayScreen.screen.showMessage("Thanh trang bị đã đầy", 8);
				} else if (GameSession.money < Equip.prices[GameSession.equipIndexOf(GameScreen.itemShopList.getEntry(GameScreen.itemShopList.getSelectedIndex()).id)] * GameScreen.buyQuantity) {
					GameScreen2.instance.gameplayScreen.screen.showMessage("Kim tiền không đủ", 15);
				} else {
					if (GameSession.bagEquipIds != null) {
						for (int i = 0; i < GameScreen.buyQuantity; i++) {
							GameSession.addEquipment(GameScreen.itemShopList.getEntry(GameScreen.itemShopList.getSelectedIndex()).id);
						}
						GameSession.money -= Equip.prices[GameSession.equipIndexOf(GameScreen.itemShopList.getEntry(GameScreen.itemShopList.getSelectedIndex()).id)] * GameScreen.buyQuantity;
						GameScreen2.instance.gameplayScreen.screen.showMessage(new StringBuffer("Mua sắm").append(Equip.names[GameSession.equipIndexOf(GameScreen.itemShopList.getEntry(GameScreen.itemShopList.getSelectedIndex()).id)]).toString(), 12);
						GameScreen.buyQuantity = 1;
						GameScreen.shopState = 0;
					}
				}
			}
		} else if (keyCode == KeyMap.softRightCode) {
			GameScreen.shopState = 0;
			GameScreen.buyQuantity = 1;
		} else if (keyCode == 2) {
			if (GameScreen.buyQuantity > 1) {
				GameScreen.buyQuantity--;
			} else {
				// The buy quantity wraps within 1 to 99, in either direction.
				GameScreen.buyQuantity = 99;
			}
		} else if (keyCode == 5) {
			if (GameScreen.buyQuantity < 99) {
				GameScreen.buyQuantity++;
			} else {
				GameScreen.buyQuantity = 1;
			}
		}
	}

	/**
	 * True if any requirement row of the selected shop skill lists the current target type in
	 * column 0.
	 */
	private static boolean canLearnSkill() {
		short[][] jobs = Skill.skillRequirements[GameSession.skillIndexOf(GameScreen.skillShopList.getEntry(GameScreen.skillShopList.getSelectedIndex()).id)];
		for (short[] job : jobs) {
			if (job[0] == GameScreen.learnTargetType) {
				return true;
			}
		}
		return false;
	}

	/**
	 * This assumes canLearnSkill() already returned true for this role, because learnState 1 is
	 * only reached that way. Otherwise jobIndex stays -1 and the array access fails. Each
	 * requirement row reads as [role, minimum level, minimum rank]. For pets (role 4) the rank
	 * test is replaced by a slot test: stats[17] must be at least the number of skillSlots the pet
	 * already has.
	 */
	private static boolean meetsRequirements(int role, int index) {
		short[][] jobs = Skill.skillRequirements[GameSession.skillIndexOf(GameScreen.skillShopList.getEntry(GameScreen.skillShopList.getSelectedIndex()).id)];
		int jobIndex = -1;
		for (int i = 0; i < jobs.length; i++) {
			if (jobs[i][0] == role) {
				jobIndex = i;
				break;
			}
		}
		if (role != 4) {
			if (jobs[jobIndex][1] <= GameSession.party[index].stats[0] && jobs[jobIndex][2] <= GameSession.party[index].rank) {
				return true;
			}
		} else if (jobs[jobIndex][1] <= GameScreen.menuItems[index].stats[0] && GameScreen.menuItems[index].stats[17] >= GameScreen.menuItems[index].skillSlots.length) {
			return true;
		}
		return false;
	}

	/**
	 * The first argument is compared with the pet role 4. The second argument indexes party, or
	 * menuItems for pets. The third indexes shopIds. The method returns true when the target
	 * already knows the skill that the shop entry resolves to.
	 */
	private static boolean hasMatchingItem(int chrIndex, int skillId, int index) {
		if (chrIndex != 4) {
			for (int i = 0; GameSession.party[skillId].skills != null && i < GameSession.party[skillId].skills.length; i++) {
				if (GameSession.party[skillId].skills[i].id == Skill.skillIds[GameSession.skillIndexOf(GameScreen.shopIds[index])]) {
					return true;
				}
			}
		} else {
			DebugDump.printLine(new StringBuffer("Giá trị bán ra =").append(skillId).toString());
			for (int i = 0; GameScreen.menuItems[skillId].skills != null && i < GameScreen.menuItems[skillId].skills.length; i++) {
				if (GameScreen.menuItems[skillId].skills[i].id == Skill.skillIds[GameSession.skillIndexOf(GameScreen.shopIds[index])]) {
					return true;
				}
			}
		}
		return false;
	}

	private static void handleEquipSelect(int keyCode) {
		if (GameScreen.albumState == 1) {
			if (keyCode == KeyMap.softRightCode) {
				GameScreen.petTable = null;
				GameScreen.petElements = null;
				GameScreen.albumNames = null;
				GameScreen.albumGrades = null;
				GameScreen.petGrowth = null;
				GameScreen.screenMode = 1;
				return;
			} else if (keyCode == 8) {
				// Entries not yet collected show the buy-all prompt (state 3). Collected ones show
				// the option menu (state 4).
				if (GameScreen.albumNames[GameScreen.albumIndex].equals("") || GameScreen.albumNames[GameScreen.albumIndex].equals("???")) {
					GameScreen.albumState = 3;
				} else {
					GameScreen.albumState = 4;
				}
				return;
			} else if (keyCode == 6) {
				if (GameScreen.albumIndex < GameScreen.albumNames.length - 1) {
					GameScreen.albumIndex++;
				}
				return;
			} else if (keyCode == 1) {
				if (GameScreen.albumIndex > 0) {
					GameScreen.albumIndex--;
				}
				return;
			} else if (keyCode == 5) {
				// 365 entries split into pages of albumPageSize
				int temp = 365 / GameScreen.albumPageSize;
				if (365 % GameScreen.albumPageSize > 0) {
					temp++;
				}
				if (GameScreen.albumPage < temp - 1) {
					GameScreen.albumIndex = 0;
					GameScreen.albumPage++;
				} else {
					GameScreen.albumIndex = 0;
					GameScreen.albumPage = 0;
				}
				GameScreen.refreshAlbum();
				return;
			} else if (keyCode == 2) {
				if (GameScreen.albumPage > 0) {
					GameScreen.albumIndex = 0;
					GameScreen.albumPage--;
				} else {
					int temp = 365 / GameScreen.albumPageSize;
					if (365 % GameScreen.albumPageSize > 0) {
						temp++;
					}
					GameScreen.albumIndex = 0;
					// Going left from page 0 wraps to the last page.
					GameScreen.albumPage = (byte) (temp - 1);
				}
				GameScreen.refreshAlbum();
				return;
			}
		} else if (GameScreen.albumState == 2) {
			if (keyCode == KeyMap.softRightCode || keyCode == KeyMap.softLeftCode) {
				GameScreen.albumState = 1;
				return;
			}
		} else if (GameScreen.albumState == 3) {
			if (keyCode == KeyMap.softLeftCode) {
				if (GameSession.money < 3000) {
					GameScreen2.instance.gameplayScreen.screen.showMessage("Kim tiền không đủ", 8);
				} else {
					GameSession.money -= 3000;
					GameSession.collectedPetIds = null;
					// Buying everything replaces the collection with every id from 1 to 365.
					for (int i = 1; i < 366; i++) {
						GameSession.collectedPetIds = ScriptParser.appendValue(GameSession.collectedPetIds, i);
					}
					GameScreen.refreshAlbum();
				}
				GameScreen.albumState = 1;
				return;
			} else if (keyCode == KeyMap.softRightCode) {
				GameScreen.albumState = 1;
				return;
			}
		} else if (GameScreen.albumState == 4) {
			if (keyCode == 8 || keyCode == KeyMap.softLeftCode) {
				if (GameScreen.albumOptionIndex == 0) {
					GameScreen.petElements = null;
					GameScreen.petGrowth = null;
					GameScreen.previewSprite = new AnimatedSprite2();
					// The album id is index + 1 + page * pageSize. For example, page 2, size 20,
					// index 3 gives 44.
					GameScreen.previewSprite = UiUtil.loadPetSprite(GameScreen.albumIndex + 1 + GameScreen.albumPage * GameScreen.albumPageSize, false);
					short[] temp = UiUtil.splitToShortTable(GameScreen.albumIndex + GameScreen.albumPage * GameScreen.albumPageSize + 1);
					if (GameScreen.petTable[temp[1] - 1][2] != null) {
						for (int i = 0; i < 4; i++) {
							// Column 2 holds four characters. The letter a stands for 10, and any
							// other character is parsed as a number.
							String s = GameScreen.petTable[temp[1] - 1][2].substring(i, i + 1);
							if (s.equals("a")) {
								GameScreen.petElements = ScriptParser.appendValue(GameScreen.petElements, 10);
							} else {
								GameScreen.petElements = ScriptParser.appendValue(GameScreen.petElements, ScriptParser.parseNumber(s));
							}
						}
					}
					for (int i = 0; i < 7; i++) {
						// Growth values come from columns 4, 6 and so on up to 16. Each is split
						// on "|" and picked by the entry's grade, 1-based.
						byte[] remove = ScriptParser.splitBytes(GameScreen.petTable[temp[1] - 1][4 + (i << 1)], "|");
						GameScreen.petGrowth = ScriptParser.appendValue(GameScreen.petGrowth, remove[GameScreen.albumGrades[GameScreen.albumIndex] - 1]);
					}
					// Viewing an entry clears its new-entry flag.
					if (GameSession.newPetFlags[GameScreen.albumIndex + GameScreen.albumPage * GameScreen.albumPageSize]) {
						GameSession.newPetFlags[GameScreen.albumIndex + GameScreen.albumPage * GameScreen.albumPageSize] = false;
					}
					GameScreen.albumState = 2;
				} else if (GameScreen.albumOptionIndex == 1) {
					GameScreen.albumState = 5;
				}
			} else if (keyCode == KeyMap.softRightCode) {
				GameScreen.albumOptionIndex = 0;
				GameScreen.albumState = 1;
			} else if (keyCode == 6) {
				if (GameScreen.albumOptionIndex <= 0) {
					GameScreen.albumOptionIndex++;
				}
			} else if (keyCode == 1 && GameScreen.albumOptionIndex > 0) {
				GameScreen.albumOptionIndex--;
			}
		} else if (GameScreen.albumState == 5) {
			if (keyCode == KeyMap.softRightCode) {
				GameScreen.albumOptionIndex = 0;
				GameScreen.albumState = 1;
			} else if (keyCode == KeyMap.softLeftCode) {
				int price = 6000;
				// Entries with an id above 342 cost 18000. All others cost 6000.
				if (GameScreen.albumPage * GameScreen.albumPageSize + GameScreen.albumIndex + 1 > 342) {
					price = 18000;
				}
				if (GameSession.money >= price) {
					// The purchase is refused while the pet list is at maxPets, before any money
					// changes.
					if (GameScreen.menuItems != null && GameScreen.menuItems.length >= ConfigLoader.maxPets) {
						GameScreen2.instance.gameplayScreen.screen.showMessage("Thanh sủng vật đã đủ", 8);
						return;
					}
					GameSession.addPet(GameScreen.albumPage * GameScreen.albumPageSize + GameScreen.albumIndex + 1, -1);
					GameScreen2.instance.gameplayScreen.screen.showMessage(new StringBuffer("Đạt được sủng vật: ").append(GameScreen.albumNames[GameScreen.albumIndex]).toString(), 8);
					GameSession.money -= price;
					GameScreen.albumOptionIndex = 0;
					GameScreen.albumState = 1;
					GameScreen.menuItems = null;
					// The pet list is reloaded so the new pet appears.
					GameScreen.menuItems = UiUtil.getCurrentMapObjects();
				} else {
					GameScreen2.instance.gameplayScreen.screen.showMessage("Kim tiền không đủ", 8);
				}
			}
		}
	}

	private static void handleCalendar(int keyCode) {
		if (GameScreen.forgeState == 0) {
			if (keyCode == 8 || keyCode == KeyMap.softLeftCode) {
				// requirement type 1: item owned, 2: item count, 3: money
				boolean hasEnough = true;
				// A type 1 requirement needs the item to be owned. Type 2 needs at least the count
				// in column 2. Type 3 needs the money in column 1. The loop stops at the first
				// failure.
				for (int i = 0; GameScreen.forgeRequirements != null && i < GameScreen.forgeRequirements.length; i++) {
					if (GameScreen.forgeRequirements[i][0] == 1) {
						if (!GameSession.hasItem(GameScreen.forgeRequirements[i][1])) {
							hasEnough = false;
						}
					} else if (GameScreen.forgeRequirements[i][0] == 2) {
						if (GameSession.countItem(GameScreen.forgeRequirements[i][1]) < GameScreen.forgeRequirements[i][2]) {
							hasEnough = false;
						}
					} else if (GameScreen.forgeRequirements[i][0] == 3 && GameSession.money < GameScreen.forgeRequirements[i][1]) {
						hasEnough = false;
					}
					if (!hasEnough) {
						break;
					}
				}
				if (hasEnough) {
					GameScreen.selectForgeRecipe(GameScreen.shopIds[GameScreen.forgeIndex]);
					GameScreen.forgeOptionIndex = 0;
					GameScreen.forgeState = 1;
				} else {
					GameScreen2.instance.gameplayScreen.screen.showMessage("Tài liệu hoặc kim tiền không đủ", 8);
				}
			} else if (keyCode == KeyMap.softRightCode) {
				returnToTitle();
				GameScreen2.instance.gameplayScreen.messageBox.showMainMenu(5);
			} else if (keyCode == 1) {
				if (GameScreen.forgeIndex == GameScreen.forgeScroll && GameScreen.forgeScroll > 0) {
					GameScreen.forgeScroll--;
				}
				if (GameScreen.forgeIndex > 0) {
					GameScreen.forgeIndex--;
				}
				GameScreen.updateForgeInfo(GameScreen.forgeIndex);
			} else if (keyCode == 6) {
				if (GameScreen.forgeIndex < GameScreen.shopIds.length - 1) {
					GameScreen.forgeIndex++;
				}
				if (GameScreen.forgeIndex == GameScreen.forgeScroll + GameScreen.forgeRows) {
					GameScreen.forgeScroll++;
				}
				GameScreen.updateForgeInfo(GameScreen.forgeIndex);
			}
		} else if (GameScreen.forgeState == 1) {
			if (keyCode == 8 || keyCode == KeyMap.softLeftCode) {
				if (GameScreen.forgeOptionIndex == 0) {
					if (GameScreen.forgeEquipList != null) {
						GameScreen.forgeEquipIndex = 0;
						GameScreen.forgeEquipScroll = 0;
						GameScreen.forgeState = 3;
					} else {
						GameScreen2.instance.gameplayScreen.screen.showMessage("Tùy chọn trang bị", 8);
					}
				} else if (GameScreen.forgeSelectedEquip != null) {
					GameScreen.effectSprites = new AnimatedSprite2[3];
					for (int i = 0; i < 3; i++) {
						GameScreen.effectSprites[i] = new AnimatedSprite2();
						GameScreen.effectSprites[i].load("/pic/equipstar/tbss.av");
					}
					GameScreen.effectPlaying = true;
					// The start time is recorded so the effect can be timed from this moment.
					GameScreen.effectStartTime = System.currentTimeMillis();
				}
			} else if (keyCode == KeyMap.softRightCode) {
				// Backing out puts the chosen equipment back into the list, so it is not lost.
				if (GameScreen.forgeSelectedEquip != null) {
					GameScreen.forgeEquipList = GameSession.appendEquip(GameScreen.forgeEquipList, GameScreen.forgeSelectedEquip);
					GameScreen.forgeSelectedEquip = null;
				}
				GameScreen.forgeState = 0;
			} else if (keyCode == 1) {
				if (GameScreen.forgeOptionIndex > 0) {
					GameScreen.forgeOptionIndex--;
				}
			} else if (keyCode == 6 && GameScreen.forgeOptionIndex == 0) {
				GameScreen.forgeOptionIndex++;
			}
		} else if (GameScreen.forgeState == 3) {
			if (keyCode == 8 || keyCode == KeyMap.softLeftCode) {
				// Choosing a different piece returns the previous one to the list first. The
				// chosen piece is then taken out of the list and held separately.
				if (GameScreen.forgeSelectedEquip != null) {
					GameScreen.forgeEquipList = GameSession.appendEquip(GameScreen.forgeEquipList, GameScreen.forgeSelectedEquip);
				}
				GameScreen.forgeSelectedEquip = new Equip();
				GameScreen.forgeSelectedEquip = GameScreen.forgeEquipList[GameScreen.forgeEquipIndex];
				GameScreen.forgeEquipList = GameSession.removeEquipAt(GameScreen.forgeEquipList, GameScreen.forgeEquipIndex);
				GameScreen.forgeEquipIndex = 0;
				GameScreen.forgeEquipScroll = 0;
				GameScreen.forgeState = 1;
			} else if (keyCode == KeyMap.softRightCode) {
				GameScreen.forgeState = 1;
			} else if (keyCode == 5) {
				if (GameScreen.forgeEquipIndex < GameScreen.forgeEquipList.length - 1) {
					GameScreen.forgeEquipIndex++;
				}
				if (GameScreen.forgeEquipIndex == GameScreen.forgeEquipScroll + GameScreen.forgeEquipRows) {
					GameScreen.forgeEquipScroll++;
				}
			} else if (keyCode == 2) {
				if (GameScreen.forgeEquipIndex == GameScreen.forgeEquipScroll && GameScreen.forgeEquipScroll > 0) {
					GameScreen.forgeEquipScroll--;
				}
				if (GameScreen.forgeEquipIndex > 0) {
					GameScreen.forgeEquipIndex--;
				}
			}
		} else if (GameScreen.forgeState == 4) {
			if (keyCode == 8 || keyCode == KeyMap.softLeftCode || keyCode == KeyMap.softRightCode) {
				GameScreen.forgeState = 0;
			}
		}
	}

	private static void handleListInput(int keyCode) {
		if (GameScreen.skillCount == 0) {
			GameScreen.screenMode = 1;
		} else if (GameScreen.skillDetailState == 0) {
			if (keyCode == 8 || keyCode == KeyMap.softLeftCode) {
				GameScreen.skillDetailState = 1;
			} else if (keyCode == KeyMap.softRightCode) {
				if (GameScreen.skillListMode == 1) {
					GameScreen.screenMode = 1;
				} else {
					GameScreen.subMode = 0;
				}
			} else if (keyCode == 1) {
				if (GameScreen.skillScroll > 0 && GameScreen.skillScroll == GameScreen.skillIndex) {
					GameScreen.skillScroll--;
				}
				if (GameScreen.skillIndex > 0) {
					GameScreen.skillIndex--;
				}
			} else if (keyCode == 6) {
				if (GameScreen.skillIndex < GameScreen.skillCount - 1) {
					GameScreen.skillIndex++;
				}
				if (GameScreen.skillIndex - GameScreen.skillScroll == GameScreen.skillVisibleRows) {
					GameScreen.skillScroll++;
				}
			}
		} else if (GameScreen.skillDetailState == 1 && (keyCode == 8 || keyCode == KeyMap.softLeftCode || keyCode == KeyMap.softRightCode)) {
			GameScreen.skillDetailState = 0;
		}

	}

	private static void handleItemMenu(int keyCode) {
		if (GameScreen.questState == 0) {
			if (keyCode == 8 || keyCode == KeyMap.softLeftCode) {
				if (GameScreen.questNames != null) {
					GameScreen.questIndex = 0;
					// The list state is the tab number + 1, so state 1 is tab 0 and state 2 is tab
					// 1.
					GameScreen.questState = (byte) (GameScreen.questTab + 1);
				}
			} else if (keyCode == KeyMap.softRightCode) {
				GameScreen.questNames = null;
				GameScreen.screenMode = 1;
			} else if (keyCode == 5) {
				if (++GameScreen.questTab > 1) {
					GameScreen.questTab = 0;
				}
				GameScreen.questNames = null;
				for (int i = 0; GameSession.tasks != null && i < GameSession.tasks.length; i++) {
					// Tab 0 lists tasks of type 1. Tab 1 lists tasks of type 2 and type 3.
					if (GameSession.tasks[i].type == GameScreen.questTab + 1 || GameScreen.questTab == 1 && GameSession.tasks[i].type == 3) {
						GameScreen.questNames = ScriptParser.appendOption(GameScreen.questNames, GameSession.tasks[i].name);
					}
				}
			} else if (keyCode == 2) {
				if (--GameScreen.questTab < 0) {
					GameScreen.questTab = 1;
				}
				GameScreen.questNames = null;
				for (int i = 0; GameSession.tasks != null && i < GameSession.tasks.length; i++) {
					if (GameSession.tasks[i].type == GameScreen.questTab + 1 || GameScreen.questTab == 1 && GameSession.tasks[i].type == 3) {
						GameScreen.questNames = ScriptParser.appendOption(GameScreen.questNames, GameSession.tasks[i].name);
					}
				}
			}
		} else if (GameScreen.questState == 1 || GameScreen.questState == 2) {
			if (keyCode == 8 || keyCode == KeyMap.softLeftCode) {
				if (GameScreen.questState == 2) {
					boolean isEquipped = false;
					for (int i = 0; i < GameSession.tasks.length; i++) {
						if (GameSession.tasks[i].name.equals(GameScreen.questNames[GameScreen.questIndex])) {
							// Only tasks marked abandonable = 1 get the option menu. Others go
							// straight to the detail view.
							if (GameSession.tasks[i].abandonable == 1) {
								isEquipped = true;
							}
							break;
						}
					}
					if (isEquipped) {
						GameScreen.questOptionIndex = 0;
						GameScreen.questState = 4;
					} else {
						GameScreen.questState = 3;
					}
				} else {
					GameScreen.questState = 3;
				}
			} else if (keyCode == KeyMap.softRightCode) {
				GameScreen.questScroll = 0;
				GameScreen.questIndex = 0;
				GameScreen.questState = 0;
			} else if (keyCode == 1) {
				if (GameScreen.questIndex == GameScreen.questScroll && GameScreen.questScroll > 0) {
					GameScreen.questScroll--;
				}
				if (GameScreen.questIndex > 0) {
					GameScreen.questIndex--;
				}
			} else if (keyCode == 6) {
				if (GameScreen.questIndex < GameScreen.questNames.length - 1) {
					GameScreen.questIndex++;
				}
				if (GameScreen.questIndex == GameScreen.questScroll + GameScreen.questRows) {
					GameScreen.questScroll++;
				}
			}
		} else if (GameScreen.questState == 3) {
			if (keyCode == 8 || keyCode == KeyMap.softLeftCode || keyCode == KeyMap.softRightCode) {
				GameScreen.questState = (byte) (GameScreen.questTab + 1);
			}
		} else if (GameScreen.questState == 4) {
			if (keyCode == 8 || keyCode == KeyMap.softLeftCode) {
				if (GameScreen.questOptionIndex == 0) {
					GameScreen.questState = 3;
				} else {
					GameScreen.questState = 5;
				}
			} else if (keyCode == KeyMap.softRightCode) {
				GameScreen.questState = 2;
			} else if (keyCode == 6) {
				if (GameScreen.questOptionIndex <= 0) {
					GameScreen.questOptionIndex++;
				}
			} else if (keyCode == 1 && GameScreen.questOptionIndex > 0) {
				GameScreen.questOptionIndex--;
			}
		} else if (GameScreen.questState == 5) {
			if (keyCode == KeyMap.softLeftCode) {
				// If no task name matches, the id stays -1.
				short itemId = -1;
				for (int i = 0; i < GameSession.tasks.length; i++) {
					if (GameSession.tasks[i].name.equals(GameScreen.questNames[GameScreen.questIndex])) {
						itemId = GameSession.tasks[i].id;
						break;
					}
				}
				GameSession.setTaskState(itemId, false);
				// removeOption returns null once the last entry is gone, and then the view goes
				// back to the tab list.
				if ((GameScreen.questNames = ScriptParser.removeOption(GameScreen.questNames, GameScreen.questIndex)) == null) {
					GameScreen.questState = 0;
					return;
				} else {
					GameScreen.questState = 2;
					return;
				}
			} else if (keyCode == KeyMap.softRightCode) {
				GameScreen.questState = 2;
			}
		}

	}

	/**
	 * Removes qty of the item at items[slot][index] from the session inventory, then updates the
	 * caller's bag table in place to match. A qty of zero or less changes nothing. If the stack
	 * holds more than qty, its count is reduced. Otherwise the whole row is removed, so the
	 * indexes of the rows after it shift down by one. Both the session and the bag table are
	 * changed, which keeps them in step.
	 */
	private static short[][][] consumeItem(short[][][] items, int slot, int index, int qty) {
		if (qty <= 0) {
			return items;
		}
		GameSession.removeItem(items[slot][index][0], qty);
		if (items[slot][index][1] > qty) {
			final short[] array = items[slot][index];
			array[1] -= (short) qty;
		} else {
			items[slot] = ScriptParser.removeRow(items[slot], index);
		}
		return items;
	}

	private static void handleEquipMenu(int keyCode) {
		if (GameScreen.equipState == 0) {
			if (keyCode == 8 || keyCode == KeyMap.softLeftCode) {
				// Only the first six slots open the bag. Slots 6 to 11 can be moved to but are not
				// selected here.
				if (GameScreen.equipSlot < 6) {
					if (GameScreen.player.equipment[GameScreen.equipSlot] == null && GameSession.bagEquipment[GameScreen.equipSlot] == null) {
						String[] part = { "Vũ khí", "Mũ", "Quần áo", "Giầy", "Vòng cổ", "Giới chỉ" };
						GameScreen2.instance.gameplayScreen.screen.showMessage(new StringBuffer("Không có").append(part[GameScreen.equipSlot]).toString(), 10);
					} else {
						GameScreen.equipIndex = 0;
						GameScreen.equipScroll = 0;
						GameScreen.equipState = 1;
						if (GameSession.bagEquipment != null && GameSession.bagEquipment[GameScreen.equipSlot] != null) {
							GameScreen2.instance.gameplayScreen.screen.showMessage(Equip.names[GameSession.equipIndexOf(GameSession.bagEquipment[GameScreen.equipSlot][0].id)], 8);
						}
					}
				}
			} else if (keyCode == KeyMap.softRightCode) {
				GameScreen.screenMode = 1;
			} else if (keyCode == 6) {
				if (GameScreen.equipSlot < 11) {
					GameScreen.equipSlot++;
				}
			} else if (keyCode == 1) {
				if (GameScreen.equipSlot > 0) {
					GameScreen.equipSlot--;
				}
			} else if (keyCode == 5) {
				// Slots 0 to 5 form two rows of three. Moving right goes 0 to 3, 1 to 4, 2 to 5, 3
				// to 1 and 4 to 2. From 5 onwards it steps along the line up to 11.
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
				// Moving left reverses that mapping, stepping back along the line above slot 5.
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
		} else if (GameScreen.equipState == 1) {
			if (keyCode == 8 || keyCode == KeyMap.softLeftCode) {
				GameScreen.equipOptionIndex = 0;
				GameScreen.equipOptions = new String[] { "Xem xét", "Thay thế", "Loại bỏ", "Hủy bỏ", "Mosaic", "Hủy bỏ" };
				// With no bag item under the cursor, only unequip and cancel are offered. With an
				// empty worn slot, equip replaces swap.
				if (GameSession.bagEquipment[GameScreen.equipSlot] == null || GameScreen.equipIndex >= GameSession.bagEquipment[GameScreen.equipSlot].length) {
					GameScreen.equipOptions = new String[] { "Loại bỏ", "Hủy bỏ" };
				} else if (GameScreen.player.equipment[GameScreen.equipSlot] == null) {
					GameScreen.equipOptions = new String[] { "Xem xét", "Trang bị", "Mosaic", "Hủy bỏ", "Hủy bỏ" };
				}
				GameScreen.equipState = 2;
			} else if (keyCode == KeyMap.softRightCode) {
				GameScreen.equipState = 0;
			} else if (keyCode == 5 || keyCode == 2 || keyCode == 6 || keyCode == 1) {
				if (keyCode == 5) {
					if (GameScreen.equipIndex < ConfigLoader.bagCapacity - 1) {
						GameScreen.equipIndex++;
					}
					if (GameScreen.equipIndex - GameScreen.equipScroll * GameScreen.equipColumns >= GameScreen.equipColumns * GameScreen.equipRows) {
						GameScreen.equipScroll++;
					}
				} else if (keyCode == 2) {
					if (GameScreen.equipScroll > 0 && GameScreen.equipIndex == GameScreen.equipScroll * GameScreen.equipColumns) {
						GameScreen.equipScroll--;
					}
					if (GameScreen.equipIndex > 0) {
						GameScreen.equipIndex--;
					}
				} else if (keyCode == 6) {
					if (GameScreen.equipIndex + GameScreen.equipColumns <= ConfigLoader.bagCapacity - 1) {
						GameScreen.equipIndex += GameScreen.equipColumns;
					} else if (GameScreen.equipIndex < ConfigLoader.bagCapacity - 1) {
						GameScreen.equipIndex++;
					}
					if (GameScreen.equipIndex - GameScreen.equipScroll * GameScreen.equipColumns >= GameScreen.equipColumns * GameScreen.equipRows) {
						GameScreen.equipScroll++;
					}
				} else if (keyCode == 1) {
					if (GameScreen.equipIndex - GameScreen.equipColumns >= 0) {
						GameScreen.equipIndex -= GameScreen.equipColumns;
					} else if (GameScreen.equipIndex > 0) {
						GameScreen.equipIndex--;
					}
					if (GameScreen.equipScroll > 0 && GameScreen.equipIndex < GameScreen.equipScroll * GameScreen.equipColumns) {
						GameScreen.equipScroll--;
					}
				}
				if (GameSession.bagEquipment != null && GameSession.bagEquipment[GameScreen.equipSlot] != null && GameScreen.equipIndex < GameSession.bagEquipment[GameScreen.equipSlot].length) {
					GameScreen2.instance.gameplayScreen.screen.showMessage(Equip.names[GameSession.equipIndexOf(GameSession.bagEquipment[GameScreen.equipSlot][GameScreen.equipIndex].id)], 8);
				}
			}
		} else if (GameScreen.equipState == 2) {
			if (keyCode == 8 || keyCode == KeyMap.softLeftCode) {
				if (GameScreen.equipOptions[GameScreen.equipOptionIndex].equals("Xem xét")) {
					if (GameScreen.equipIndex < GameSession.bagEquipment[GameScreen.equipSlot].length) {
						GameScreen.equipState = 3;
					}
				} else if (GameScreen.equipOptions[GameScreen.equipOptionIndex].equals("Thay thế")) {
					equipItem(GameScreen.player, GameScreen.equipSlot, GameScreen.equipIndex);
					GameScreen.equipState = 1;
				} else if (GameScreen.equipOptions[GameScreen.equipOptionIndex].equals("Loại bỏ")) {
					unequipItem(GameScreen.player, GameScreen.equipSlot);
					GameScreen.equipState = 1;
				} else if (GameScreen.equipOptions[GameScreen.equipOptionIndex].equals("Trang bị")) {
					equipItem(GameScreen.player, GameScreen.equipSlot, GameScreen.equipIndex);
					GameScreen.equipState = 1;
				} else if (GameScreen.equipOptions[GameScreen.equipOptionIndex].equals("Hủy bỏ")) {
					GameScreen.equipState = 1;
				} else if (GameScreen.equipOptions[GameScreen.equipOptionIndex].equals("Hủy bỏ")) {
					GameSession.bagEquipIds[GameScreen.equipSlot] = ScriptParser.removeValueAt(GameSession.bagEquipIds[GameScreen.equipSlot], GameScreen.equipIndex);
					GameSession.bagEquipment[GameScreen.equipSlot] = GameSession.removeEquipAt(GameSession.bagEquipment[GameScreen.equipSlot], GameScreen.equipIndex);
					GameScreen.equipState = 1;
				} else if (GameScreen.equipOptions[GameScreen.equipOptionIndex].equals("Mosaic")) {
					if (GameSession.itemKinds == null) {
						GameSession.loadItemTable();
						GameSession.loadItemTexts();
					}
					// Inlaying needs free sockets, meaning the inlaid count is below the socket
					// count.
					if (GameSession.bagEquipment[GameScreen.equipSlot][GameScreen.equipIndex].socketCount == 0) {
						GameScreen2.instance.gameplayScreen.screen.showMessage("Trang bị này không thể khảm", 8);
					} else if (GameSession.bagEquipment[GameScreen.equipSlot][GameScreen.equipIndex].inlaidCount >= GameSession.bagEquipment[GameScreen.equipSlot][GameScreen.equipIndex].socketCount) {
						GameScreen2.instance.gameplayScreen.screen.showMessage("Số lần khảm đã đủ", 8);
					} else {
						boolean hasValid = false;
						GameScreen.gemList = null;
						for (int i = 0; GameSession.inventory != null && i < GameSession.inventory.length; i++) {
							// Gems are items of kind 5 whose effect text is neither empty nor
							// "-1".
							if (GameSession.itemKinds[GameSession.itemIndexOf(GameSession.inventory[i][0])] == 5 && !GameSession.itemEffects[GameSession.itemIndexOf(GameSession.inventory[i][0])].equals("") && !GameSession.itemEffects[GameSession.itemIndexOf(GameSession.inventory[i][0])].equals("-1")) {
								hasValid = true;
								GameScreen.gemList = ScriptParser.appendRow(GameScreen.gemList, new short[] { GameSession.inventory[i][0], GameSession.inventory[i][1] });
							}
						}
						if (hasValid) {
							GameScreen.gemScroll = 0;
							GameScreen.gemIndex = 0;
							GameScreen.selectedGem = 0;
							GameScreen.equipState = 4;
							GameScreen.inlayState = 0;
						} else {
							GameScreen2.instance.gameplayScreen.screen.showMessage("Không có bảo thạch", 8);
						}
					}
				}
			} else if (keyCode == KeyMap.softRightCode) {
				GameScreen.equipState = 1;
			} else if (keyCode == 1) {
				if (GameScreen.equipOptionIndex > 0) {
					GameScreen.equipOptionIndex--;
				}
			} else if (keyCode == 6) {
				if (GameScreen.equipOptionIndex < GameScreen.equipOptions.length - 1) {
					GameScreen.equipOptionIndex++;
				}
			}
		} else if (GameScreen.equipState == 3) {
			// Any key leaves the detail view.
			GameScreen.equipState = 2;
		} else if (GameScreen.equipState == 4) {
			if (GameScreen.inlayState == 0) {
				if (keyCode == 8) {
					if (GameScreen.gemList == null) {
						return;
					}
					// swap the chosen gem with the highlighted one, returning the previous choice to the list
					int size = GameScreen.gemList.length;
					if (GameScreen.selectedGem > 0) {
						short value = GameScreen.gemList[GameScreen.gemIndex][0];
						boolean found = false;
						for (int i = 0; i < GameScreen.gemList.length; i++) {
							if (GameScreen.gemList[i][0] == GameScreen.selectedGem) {
								found = true;
								GameScreen.gemList[i][1]++;
								break;
							}
						}
						if (!found) {
							// The previous gem's row was used up earlier, so it is re-added with a
							// count of 1.
							short[][] tmp = new short[GameScreen.gemList.length + 1][2];
							System.arraycopy(GameScreen.gemList, 0, tmp, 0, GameScreen.gemList.length);
							tmp[tmp.length - 1][0] = (short) GameScreen.selectedGem;
							tmp[tmp.length - 1][1] = 1;
							GameScreen.gemList = tmp;
						}
						GameScreen.selectedGem = value;
					} else {
						GameScreen.selectedGem = GameScreen.gemList[GameScreen.gemIndex][0];
					}
					// One of the selected gem is taken out of the list. Its row goes when the
					// count reaches 0.
					for (int i = 0; i < GameScreen.gemList.length; i++) {
						if (GameScreen.gemList[i][0] == GameScreen.selectedGem) {
							final short[] array = GameScreen.gemList[i];
							final int n = 1;
							array[n]--;
							if (GameScreen.gemList[i][1] <= 0) {
								GameScreen.gemList = ScriptParser.removeRow(GameScreen.gemList, i);
							}
							break;
						}
					}
					int nsize = 0;
					if (GameScreen.gemList != null) {
						nsize = GameScreen.gemList.length;
					}
					// After a row is removed, the scroll and index are pulled back so they stay on
					// the shorter list.
					if (nsize < size && GameScreen.gemList != null) {
						if (GameScreen.gemScroll > 0) {
							GameScreen.gemScroll--;
						}
						if (GameScreen.gemIndex >= GameScreen.gemList.length - 1) {
							GameScreen.gemIndex--;
						}
					}
				} else if (keyCode == KeyMap.softLeftCode) {
					if (GameScreen.selectedGem > 0) {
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
					GameScreen.selectedGem = 0;
					GameScreen.gemList = null;
					GameScreen.equipState = 1;
				} else if (keyCode == 1) {
					if (GameScreen.gemList == null) {
						return;
					}
					if (GameScreen.gemIndex == GameScreen.gemScroll && GameScreen.gemScroll > 0) {
						GameScreen.gemScroll--;
					}
					if (GameScreen.gemIndex > 0) {
						GameScreen.gemIndex--;
					}
				} else if (keyCode == 6) {
					if (GameScreen.gemList == null) {
						return;
					}
					if (GameScreen.gemIndex < GameScreen.gemList.length - 1) {
						GameScreen.gemIndex++;
					}
					if (GameScreen.gemIndex == GameScreen.gemScroll + GameScreen.gemRows) {
						GameScreen.gemScroll++;
					}
				}
			} else if (GameScreen.inlayState == 1) {
				if (keyCode == KeyMap.softLeftCode || keyCode == KeyMap.softRightCode) {
					GameScreen.selectedGem = 0;
					GameScreen.gemIndex = 0;
					GameScreen.gemScroll = 0;
					GameScreen.inlayState = 0;
					GameScreen.equipState = 1;
				}
			}
		}

	}

	/**
	 * Moves the bag item at bagEquipment[kindIndex][itemIndex] onto the user. The job check comes
	 * first: an entry of 0 in the comma-separated job list allows any job. The level check
	 * compares stats[0] with the item's level requirement, and debugMode skips only the level
	 * check. On success, whatever the user wore before goes back into the same bag kind, and stats
	 * are recalculated.
	 */
	private static void equipItem(Actor2 user, int kindIndex, int itemIndex) {
		String[] part = { "Chiến binh", "Thuật sư", "Pháp sư" };

		Equip item = GameSession.bagEquipment[kindIndex][itemIndex];
		Actor2 chr = user;
		int role = 0;
		if (Equip.jobRequirements == null) {
			Equip.loadTables();
		}
		// Reloads the equipment tables on demand when the job table has not been read yet.
		short[] roles = ScriptParser.splitShorts(Equip.jobRequirements[GameSession.equipIndexOf(item.id)], ",");
		for (int i = 0; i < roles.length; i++) {
			if (roles[i] == 0 || roles[i] == chr.job) {
				role = 1;
				break;
			}
		}
		if (role == 0) {
			// part is indexed by job - 1, so job is expected to be 1, 2 or 3.
			GameScreen2.instance.gameplayScreen.screen.showMessage(new StringBuffer("Không phải").append(part[user.job - 1]).append("Trang bị!").toString(), 8);
			return;
		}
		item = GameSession.bagEquipment[kindIndex][itemIndex];
		chr = user;
		role = 0;
		short level = 0;
		if (Equip.levelRequirements == null) {
			Equip.loadTables();
		}
		level = Equip.levelRequirements[GameSession.equipIndexOf(item.id)];
		if (chr.stats[0] >= level) {
			role = 1;
		}
		if (role != 0 || GamePhase.debugMode) {
			// Read the old id and item before overwriting them, because the bag row is removed
			// next and the old gear has to be appended afterwards.
			final short equipedId = user.equipmentIds[kindIndex];
			final Equip equipedItem = user.equipment[kindIndex];
			user.equipmentIds[kindIndex] = GameSession.bagEquipIds[kindIndex][itemIndex];
			user.equipment[kindIndex] = new Equip();
			user.equipment[kindIndex] = GameSession.bagEquipment[kindIndex][itemIndex];
			GameSession.bagEquipIds[kindIndex] = ScriptParser.removeValueAt(GameSession.bagEquipIds[kindIndex], itemIndex);
			GameSession.bagEquipment[kindIndex] = GameSession.removeEquipAt(GameSession.bagEquipment[kindIndex], itemIndex);
			// An id of 0 means the slot was empty, so nothing goes back into the bag.
			if (equipedId > 0) {
				GameSession.bagEquipIds[kindIndex] = ScriptParser.appendValue(GameSession.bagEquipIds[kindIndex], equipedId);
				GameSession.bagEquipment[kindIndex] = GameSession.appendEquip(GameSession.bagEquipment[kindIndex], equipedItem);
			}
			GameSession.recalcStats(user);
			if (ScriptParser.contains(GameScreen.setEquipIds, user.equipmentIds[kindIndex])) {
				GameScreen2.instance.gameplayScreen.screen.showMessage(new StringBuffer("Trang bị").append(part[user.job - 1]).append("Thiết lập các[").append(Equip.names[GameSession.equipIndexOf(user.equipmentIds[kindIndex])]).append(" ]").toString(), 8);
			}
		} else {
			GameScreen2.instance.gameplayScreen.screen.showMessage("Cấp bậc chưa đủ!", 8);
		}
	}

	/**
	 * Only acts when the slot holds an id above 0. The bag capacity counts every kind of equipment
	 * together, so a full bag blocks unequipping in any slot.
	 */
	private static void unequipItem(Actor2 user, int kindIndex) {
		if (user.equipmentIds[kindIndex] > 0) {
			short equipCount = 0;
			if (GameSession.bagEquipIds != null) {
				for (int i = 0; i < GameSession.bagEquipIds.length; i++) {
					if (GameSession.bagEquipIds[i] != null) {
						equipCount += GameSession.bagEquipIds[i].length;
					}
				}
			}
			if (equipCount >= ConfigLoader.bagCapacity) {
				GameScreen2.instance.gameplayScreen.screen.showMessage("Thanh trang bị đã đầy", 8);
			} else {
				GameSession.bagEquipIds[kindIndex] = ScriptParser.appendValue(GameSession.bagEquipIds[kindIndex], user.equipmentIds[kindIndex]);
				GameSession.bagEquipment[kindIndex] = GameSession.appendEquip(GameSession.bagEquipment[kindIndex], user.equipment[kindIndex]);
				user.equipmentIds[kindIndex] = 0;
				user.equipment[kindIndex] = null;
				GameSession.recalcStats(user);
			}
		}
	}

	private static void loadCharacterMedia() {
		GameScreen.saveSlot = 0;
		String[] names = RecordStoreHandle.listStores();
		for (int i = 0; names != null && i < names.length; i++) {
			// A saved-store name match loads the slot summary, and sprites are built for each
			// saved character.
			if (names[i].equals(GameSession.saveStoreName)) {
				GameSession.hasSaveData = true;
				GameSession.loadSaveSummary();
			}
		}
		if (GameSession.hasSaveData) {
			GameScreen.saveCharacterSprites = new AnimatedSprite2[GameSession.savedCharacterIds.length];
			for (int i = 0; i < GameScreen.saveCharacterSprites.length; i++) {
				GameScreen.saveCharacterSprites[i] = new AnimatedSprite2();
				GameScreen.saveCharacterSprites[i].load(new StringBuffer("/av/chr").append(GameSession.savedCharacterIds[i]).append(".av").toString());
			}
		}
	}

	private static void handleMainMenu(int keyCode) {
		if (GameScreen.systemMenuState == 0) {
			if (keyCode == KeyMap.softRightCode) {
				GameScreen.systemMenuIndex = 0;
				GameScreen.screenMode = 1;
			} else if (keyCode == 8 || keyCode == KeyMap.softLeftCode) {
				if (GameScreen.systemMenuItems[GameScreen.systemMenuIndex].equals("Chơi tiếp")) {
					returnToTitle();
				} else if (GameScreen.systemMenuItems[GameScreen.systemMenuIndex].equals("Lưu dữ liệu")) {
					GameScreen.systemMenuState = 1;
					loadCharacterMedia();
				} else if (GameScreen.systemMenuItems[GameScreen.systemMenuIndex].equals("Đọc dữ liệu")) {
					GameScreen.systemMenuState = 2;
					loadCharacterMedia();
				} else if (GameScreen.systemMenuItems[GameScreen.systemMenuIndex].equals("Âm nhạc")) {
					GameScreen.systemMenuState = 3;
				} else if (GameScreen.systemMenuItems[GameScreen.systemMenuIndex].equals("Thoát")) {
					GameScreen.systemMenuState = 4;
				}
			} else if (keyCode == 1) {
				// The system menu wraps at both ends.
				if (--GameScreen.systemMenuIndex < 0) {
					GameScreen.systemMenuIndex = (byte) (GameScreen.systemMenuItems.length - 1);
				}
			} else if (keyCode == 6) {
				if (++GameScreen.systemMenuIndex > GameScreen.systemMenuItems.length - 1) {
					GameScreen.systemMenuIndex = 0;
				}
			}
		} else if (GameScreen.systemMenuState == 1) {
			if (keyCode == 8 || keyCode == KeyMap.softLeftCode) {
				// Saving is refused in scene type 1. An occupied slot asks for confirmation first.
				if (GameSession.sceneType != 1) {
					if (GameSession.slotUsed[GameScreen.saveSlot] == 1) {
						GameScreen.confirmAction = 1;
						GameScreen.confirmMessage = "Xác định lưu trữ?";
						GameScreen.systemMenuState = 5;
					} else {
						GameSession.hasSaveData = true;
						GameSession.saveGame(GameScreen.saveSlot);
						GameSession.loadSlotInfo(GameScreen.saveSlot);
						if (GameSession.hasSaveData) {
							GameScreen.saveCharacterSprites = new AnimatedSprite2[GameSession.savedCharacterIds.length];
							for (int i = 0; i < GameScreen.saveCharacterSprites.length; i++) {
								GameScreen.saveCharacterSprites[i] = new AnimatedSprite2();
								GameScreen.saveCharacterSprites[i].load(new StringBuffer("/av/chr").append(GameSession.savedCharacterIds[i]).append(".av").toString());
							}
						}
						GameScreen.systemMenuState = 1;
					}
				} else {
					GameScreen2.instance.gameplayScreen.screen.showMessage("Cảnh này không cho phép lưu trữ", 10);
				}
			} else if (keyCode == KeyMap.softRightCode) {
				GameScreen.systemMenuState = 0;
			} else if (keyCode == 6) {
				if (GameScreen.saveSlot < DeviceInfo.saveSlotCount - 1) {
					GameScreen.saveSlot++;
				}
			} else if (keyCode == 1 && GameScreen.saveSlot > 0) {
				GameScreen.saveSlot--;
			}
		} else if (GameScreen.systemMenuState == 2) {
			if (keyCode == 8 || keyCode == KeyMap.softLeftCode) {
				if (GameSession.slotUsed[GameScreen.saveSlot] == 1) {
					GameScreen.confirmAction = 2;
					GameScreen.systemMenuState = 5;
					GameScreen.confirmMessage = "Xác định đọc lưu trữ?";
					return;
				}
			} else if (keyCode == KeyMap.softRightCode) {
				GameScreen.systemMenuState = 0;
			} else if (keyCode == 6) {
				if (GameScreen.saveSlot < DeviceInfo.saveSlotCount - 1) {
					GameScreen.saveSlot++;
				}
			} else if (keyCode == 1 && GameScreen.saveSlot > 0) {
				GameScreen.saveSlot--;
			}
		} else if (GameScreen.systemMenuState == 4) {
			// The screen is cleared and the loop stopped before the short sleep, so nothing draws
			// while the title is shown.
			if (keyCode == 8 || keyCode == KeyMap.softLeftCode) {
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
				Main.instance.showTitle();
				GameSession.resetSession();
				if (DeviceInfo.soundEnabled) {
					Main.playMusic(ConfigLoader.titleMusicId, -1, GameSession.volume);
				}
			} else if (keyCode == KeyMap.softRightCode) {
				GameScreen.systemMenuState = 0;
			}
		} else if (GameScreen.systemMenuState == 3) {
			if (keyCode == KeyMap.softRightCode) {
				GameScreen.systemMenuState = 0;
			}
			if (keyCode == 5) {
				if (!DeviceInfo.soundEnabled) {
					DeviceInfo.soundEnabled = true;
				}
				// Volume moves in steps of 10, from 0 to 100. Raising it turns sound on. Lowering
				// it to 0 turns sound off and stops the music.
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
		} else if (GameScreen.systemMenuState == 5) {
			if (keyCode == 8 || keyCode == KeyMap.softLeftCode) {
				if (GameScreen.confirmAction != 2) {
					saveAndReload();
					GameScreen.confirmAction = 0;
					GameScreen.systemMenuState = 1;
					GameScreen2.instance.gameplayScreen.screen.showMessage("Lưu trữ thành công", 8);
				} else {
					GameScreen.confirmAction = 0;
					if (GameSession.slotUsed[GameScreen.saveSlot] == 1) {
						// The store name is chosen by saveSlot, and only slots 0 and 1 have a
						// name.
						String[] tip = { "Ô dữ liệu 1", "Ô dữ liệu 2" };
						GameScreen2.instance.gameplayScreen.running = 0;
						GameScreen2.instance.gameplayScreen.screen = null;
						GameScreen2.instance.gameplayScreen.sceneData = null;
						// Gameplay is stopped and the session reset before the chosen slot is
						// loaded.
						GameSession.resetSession();
						GameScreen2.instance.gameplayScreen.loadSave(tip[GameScreen.saveSlot]);
					}
				}
			} else if (keyCode == KeyMap.softRightCode) {
				// Cancelling returns to the state that asked: 1 for save, 2 for load.
				GameScreen.systemMenuState = GameScreen.confirmAction;
				GameScreen.confirmAction = 0;
			}
		}

	}

	/**
	 * Always returns true. Sprites are rebuilt only when save data exists after reloading the
	 * slot.
	 */
	private static boolean saveAndReload() {
		GameSession.hasSaveData = true;
		GameSession.saveGame(GameScreen.saveSlot);
		GameSession.loadSlotInfo(GameScreen.saveSlot);
		if (GameSession.hasSaveData) {
			GameScreen.saveCharacterSprites = new AnimatedSprite2[GameSession.savedCharacterIds.length];
			for (int i = 0; i < GameScreen.saveCharacterSprites.length; i++) {
				GameScreen.saveCharacterSprites[i] = new AnimatedSprite2();
				GameScreen.saveCharacterSprites[i].load(new StringBuffer("/av/chr").append(GameSession.savedCharacterIds[i]).append(".av").toString());
			}
		}
		return true;
	}

	/**
	 * Clears the current screen and player, and releases sprites. On every model except "N7610" it
	 * also frees resources and the cache. It then sets the loop running and always returns true.
	 */
	public static boolean returnToTitle() {
		OverlayHints.setMode(0);
		GameScreen2.instance.gameplayScreen.screen = null;
		GameScreen.player = null;
		UiUtil.releaseSprites();
		if (!DeviceInfo.deviceModel.equals("N7610")) {
			GameScreen.releaseResources();
			ResourceCache.clear();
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
