/*
 * Shows one dialogue entry at a time from the entries array as a bubble whose text types out
 * character by character, or shows a centred list of choices when state equals choiceState.
 * showCurrentEntry parses the entry at entryIndex, resolves the speaker's name and picture, wraps
 * the text, and works out where the box and its tail sit relative to the speaker on screen. paint
 * then draws from those cached fields each frame and advances the typing cursor. scrollDown, skip
 * and isFinished read and move the same firstLine, currentLine and currentChar cursor, and all of
 * them read textView, which only showCurrentEntry creates.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * One instance serves a whole conversation: the images loaded in the constructor are reused across
 * entries until release nulls them.
 */
public final class SpeechBubble {
    private RichTextList textView;
    public boolean visible;
    public String[] entries;
    /**
     * Index into entries of the entry being shown; skip moves it forward one at a time and release
     * resets it to 0.
     */
    public byte entryIndex;
    private String speakerName;
    public String[] choices;
    public byte selectedChoice;
    /**
     * Index of the first choice drawn in the choice list; paint shows rows from scrollOffset
     * onward and passes it to the scroll bar.
     */
    short scrollOffset;
    /**
     * 0 shows the typed text bubble; a value equal to choiceState shows the choice list instead.
     * showCurrentEntry and release both set it back to 0.
     */
    public byte state;
    private static byte defaultState = 0;
    public static byte choiceState = 1;
    private short bubbleWidth;
    private byte scrollStep;
    private short margin;
    private byte lastLine;
    private byte linesPerPage;
    /**
     * linesPerPage lines starting at firstLine form the visible page; currentLine and currentChar
     * mark how far typing has reached.
     */
    private byte firstLine;
    private byte currentLine;
    private byte currentChar;
    public Actor2 owner;
    /**
     * Row height in pixels for bubble text, setting both box height and row spacing; the
     * constructor raises it to at least 18 even for smaller fonts.
     */
    private byte lineHeight = 18;
    private short characterId;
    /**
     * Static, so every bubble shares it; showCurrentEntry sets it from the entry prefix, turning
     * any value above 6 into 0, and release zeroes it.
     */
    private static byte speakerIndex = 0;
    /**
     * paint resets this to 3 on every choice-list frame.
     */
    static short maxVisibleChoices = 3;
    private Image buttonSprite;
    private Image cursorImage;
    private Image portraitImage;
    private Image frameImage;
    private Image cornerImage;
    /**
     * Screen position of the speaker, with anchorY minus anchorHeight taken as the speaker's top;
     * used only when noAnchor is false.
     */
    private int anchorX;
    private int anchorY;
    private int anchorHeight;
    private boolean noAnchor;
    private AnimatedSprite2 avatar;
    /**
     * Top-left corner of the text box as computed by showCurrentEntry.
     */
    private int boxX;
    private int boxY;
    /**
     * 1 when the speaker is on the right half of the screen, 2 on the left half; selects which
     * column of buttonSprite is drawn as the tail.
     */
    private int arrowSide;
    /**
     * Horizontal shift of the tail from the box centre so that it points at anchorX.
     */
    private int offsetX;
    /**
     * True when the box had to move below the speaker because it would start above y = 10; the
     * tail then sits on the box's top edge.
     */
    private boolean arrowBelow;
    private int extraOffset;
    /**
     * True while paint should keep revealing characters; cleared when the last character of the
     * last wrapped line is reached, or by skip.
     */
    private boolean typing;

    /**
     * With scrollStep 3, each page holds three lines and each scroll moves one full page.
     */
    public SpeechBubble() {
        this.lineHeight = (byte) ScriptParser.font.getHeight();
        if (this.lineHeight < 18) {
            this.lineHeight = 18;
        }
        this.scrollStep = 3;
        this.margin = 20;
        this.cursorImage = ResourceCache.loadImage("/pic/arrow.gf");
        if (this.buttonSprite == null) {
            this.buttonSprite = ResourceCache.loadImage("/pic/btpc.gf");
        }
        if (this.frameImage == null) {
            this.frameImage = ResourceCache.loadImage("/pic/bj2.gf");
        }
        if (this.cornerImage == null) {
            this.cornerImage = ResourceCache.loadImage("/pic/jiao.gf");
        }
    }

    /**
     * Drops images and the avatar, resets entry, choice and state fields and the shared
     * speakerIndex, and clears shared caches, keeping the resource cache on the N7610 model. paint
     * skips the tail and cursor while their images are null, and only the constructor loads them.
     */
    public final void release() {
        UiUtil.clearImageCache();
        this.avatar = null;
        this.buttonSprite = null;
        this.frameImage = null;
        this.cornerImage = null;
        this.visible = false;
        this.entryIndex = 0;
        this.selectedChoice = 0;
        this.state = 0;
        speakerIndex = 0;
        this.cursorImage = null;
        if (!DeviceInfo.model.equals("N7610")) {
            ResourceCache.clearAll();
        }
        OverlayHints.setState(3);
        System.gc();
    }

    public final void scrollUp() {
        this.firstLine = (byte) (this.firstLine - this.scrollStep);
        if (this.firstLine < 0) {
            this.firstLine = 0;
        }
    }

    /**
     * Does not clear typing, so after firstLine advances, paint resumes typing on the new page:
     * with three lines per page the old currentLine is the old firstLine + 2, one below the new
     * firstLine, and the next tick moves it onto the new page at character 0.
     */
    public final void scrollDown() {
        // If the page is still typing, the first press reveals the rest of the page. Later presses
        // advance firstLine by scrollStep, clamped to lastLine.
        if ((this.currentLine < (this.firstLine + this.linesPerPage) - 1 && this.currentLine < this.textView.plainTexts.length - 1) || this.currentChar < this.textView.plainTexts[this.currentLine].length() - 1) {
            this.currentLine = (byte) ((this.firstLine + this.linesPerPage) - 1);
            if (this.currentLine > this.textView.plainTexts.length - 1) {
                this.currentLine = (byte) (this.textView.plainTexts.length - 1);
            }
            this.currentChar = (byte) (this.textView.plainTexts[this.currentLine].length() - 1);
            return;
        }
        // Scrolls only while the page does not yet cover lastLine; with 5 lines (lastLine 4)
        // firstLine goes from 0 to 3, and a further press leaves it at 3 because 3 + 3 - 1 = 5 is
        // not below 4.
        if (this.firstLine + this.linesPerPage - 1 < this.lastLine) {
            this.firstLine = (byte) (this.firstLine + this.scrollStep);
        }
        if (this.firstLine > this.lastLine) {
            this.firstLine = this.lastLine;
        }
    }

    /**
     * For 5 lines, firstLine 0 gives 0 + 3 - 1 = 2, below lastLine 4, so this stays false until
     * scrollDown moves firstLine to 3 and the current line is typed to its end.
     */
    public final boolean isFinished() {
        if (this.firstLine + this.linesPerPage - 1 >= this.lastLine && this.currentChar >= this.textView.plainTexts[this.currentLine].length() - 1) {
            return true;
        }
        return false;
    }

    /**
     * A 240-pixel-wide screen with margin 20 gives a 220-pixel box.
     */
    public final void computeBubbleWidth() {
        this.bubbleWidth = (short) (DeviceInfo.screenSize[0] - this.margin);
    }

    public final void showCurrentEntry() {
        this.textView = new RichTextList();
        String displayText = null;
        if (this.entryIndex >= 0) {
            if (this.entries != null && this.entryIndex < this.entries.length) {
                displayText = this.entries[this.entryIndex];
            }
        }
        this.speakerName = null;
        this.portraitImage = null;
        this.avatar = null;
        // Entry format: [number]$characterId.text, where "@" is replaced by the player's name
        int dotIndex = displayText.indexOf(".");
        int dollarIndex = displayText.indexOf("$");
        if (displayText.indexOf("@") != -1) {
            displayText = UiUtil.replaceAll(displayText, "@", String.valueOf(PlayerData.playerName));
        }
        // Without a dot the whole entry is the text, and no speaker name, portrait or avatar is
        // set; speakerActor keeps whatever value it already had.
        if (dotIndex != -1) {
            // characterId is 1-based: it indexes CharacterTable entries as characterId - 1 and
            // also picks the actor the bubble points at.
            this.characterId = ScriptParser.parseShort(displayText.substring(dollarIndex + 1, dotIndex));
            if (dollarIndex == 0) {
                speakerIndex = 0;
            } else {
                // The digits before the dollar sign give speakerIndex; a leading dollar sign means
                // 0.
                speakerIndex = ScriptParser.parseByte(displayText.substring(0, dollarIndex));
            }
            if (speakerIndex > 6) {
                speakerIndex = 0;
            }
            GameScreen2.instance.gameplayScreen.speakerActor = GameScreen2.instance.gameplayScreen.findActor(this.characterId);
            displayText = displayText.substring(dotIndex + 1);
            String avatarPath = CharacterTable.portraitPaths[this.characterId - 1];
            // Screens narrower than 240 pixels never show portraits and fall back to the inline
            // name prefix below.
            if (DeviceInfo.screenSize[0] < 240) {
                avatarPath = "";
            }
            this.speakerName = CharacterTable.names[this.characterId - 1];
            // Without a picture, the name is put into the text itself inside the same 0x tag form
            // that paint turns into a colour, so it wraps and types along with the line.
            if (avatarPath == null || avatarPath.equals("")) {
                StringBuffer stringBuffer = new StringBuffer("<0x7ff5e8>");
                stringBuffer.append(this.speakerName);
                stringBuffer.append(": </>");
                stringBuffer.append(displayText);
                displayText = stringBuffer.toString();
            } else if (avatarPath.endsWith(".av")) {
                this.avatar = new AnimatedSprite2();
                this.avatar.load(avatarPath);
            } else {
                this.portraitImage = ResourceCache.loadImage(avatarPath);
            }
        }
        computeBubbleWidth();
        if (displayText != null) {
            // A picture takes 81 more pixels from the wrap width: on a 220-pixel bubble, text
            // wraps at 210 pixels alone or at 129 beside a picture, and paint starts such text at
            // x 86 for an avatar or at 5 plus the portrait width.
            if (this.portraitImage == null && this.avatar == null) {
                this.textView.wrapText(displayText, "%", this.bubbleWidth - 10);
            } else {
                this.textView.wrapText(displayText, "%", (this.bubbleWidth - 10) - 81);
            }
            // lastLine is the index of the last wrapped line, not a page count. firstLine is
            // clamped against it when scrolling.
            this.lastLine = (byte) (this.textView.plainTexts.length - 1);
        }
        // The page is exactly one scroll step tall, so scrollDown and scrollUp move by whole
        // pages.
        this.linesPerPage = this.scrollStep;
        this.noAnchor = false;
        if (GameScreen2.instance.gameplayScreen.speakerActor != null) {
            // Outside battle, the actor's map position becomes screen coordinates via the viewport
            // offset and camera. In an active battle only characters 1 to 3 point at the first
            // party member's battle position, and anyone else gets a free-standing bubble.
            if (GameScreen2.instance.gameplayScreen.battleUi == null || !GameScreen2.instance.gameplayScreen.battleUi.active) {
                this.anchorX = (GameScreen2.instance.gameplayScreen.speakerActor.x + Viewport.offsetX) - GameScreen2.instance.gameplayScreen.cameraX;
                this.anchorY = (GameScreen2.instance.gameplayScreen.speakerActor.y + Viewport.offsetY) - GameScreen2.instance.gameplayScreen.cameraY;
                this.anchorHeight = GameScreen2.instance.gameplayScreen.speakerActor.height;
            } else if (this.characterId == 1 || this.characterId == 2 || this.characterId == 3) {
                this.anchorX = GameScreen2.instance.gameplayScreen.battleUi.memberX[0];
                this.anchorY = GameScreen2.instance.gameplayScreen.battleUi.memberY[0];
                this.anchorHeight = GameScreen2.instance.gameplayScreen.battleUi.members[0].bodyHeight;
            } else {
                this.noAnchor = true;
            }
            // A speaker whose anchor is on or past any screen edge gets the free-standing layout
            // too.
            if (this.anchorX <= 0 || this.anchorX >= DeviceInfo.screenSize[0] || this.anchorY <= 0 || this.anchorY >= DeviceInfo.screenSize[1]) {
                this.noAnchor = true;
            }
        } else {
            this.noAnchor = true;
        }
        boolean overflow = false;
        // The shift from the box centre to the anchor in the layouts below, 10 pixels for margin
        // 20: on a 240 screen 20 + 110 - 120 = 10, negated to -10 here for the left case and
        // flipped back to +10 for the right case.
        int arrowOffset = 0 - (this.margin + ((DeviceInfo.screenSize[0] - this.margin) / 2) - (DeviceInfo.screenSize[0] / 2));
        int finalX;
        int finalY;
        // Free-standing boxes sit 10 pixels from the left and 5 above the bottom: with a 320-pixel
        // screen and 18-pixel lines, y = 320 - 64 - 5 = 251.
        if (this.noAnchor) {
            finalX = this.margin / 2;
            finalY = (DeviceInfo.screenSize[1] - ((this.linesPerPage * this.lineHeight) + 10)) - 5;
        } else if (this.anchorX <= DeviceInfo.screenSize[0] / 2) {
            finalX = (this.anchorX - (this.bubbleWidth / 2)) + (this.margin / 2);
            finalY = ((this.anchorY - this.anchorHeight) - (this.linesPerPage * this.lineHeight)) - 13;
            if (finalX < this.margin / 4) {
                arrowOffset += finalX - (this.margin / 4);
                finalX = this.margin / 4;
            }
            // A box that would start above y = 10 flips below the speaker, 11 pixels under
            // anchorY, and the tail moves to its top edge.
            if (finalY < 10) {
                overflow = true;
                finalY = this.anchorY + 11;
            }
            this.arrowSide = 2;
        } else {
            // Right-half speakers mirror this, pinned 5 pixels from the right edge: for anchorX
            // 200, finalX = 80 overruns 235 by 65, so arrowOffset becomes 75, finalX becomes 15,
            // and the tail lands at 15 + 110 + 75 = 200.
            arrowOffset = -arrowOffset;
            finalX = (this.anchorX - (this.bubbleWidth / 2)) - (this.margin / 2);
            finalY = ((this.anchorY - this.anchorHeight) - (this.linesPerPage * this.lineHeight)) - 13;
            if (finalX + this.bubbleWidth > DeviceInfo.screenSize[0] - (this.margin / 4)) {
                arrowOffset += (finalX + this.bubbleWidth) - (DeviceInfo.screenSize[0] - (this.margin / 4));
                finalX = (DeviceInfo.screenSize[0] - (this.margin / 4)) - this.bubbleWidth;
            }
            if (finalY < 10) {
                overflow = true;
                finalY = this.anchorY + 11;
            }
            this.arrowSide = 1;
        }
        this.offsetX = arrowOffset;
        this.arrowBelow = overflow;
        this.boxX = finalX;
        this.boxY = finalY;
        this.state = 0;
        this.firstLine = 0;
        this.currentLine = this.firstLine;
        this.currentChar = 0;
        this.typing = true;
    }

    /**
     * Does nothing while hidden; otherwise it advances typing, then draws either the text bubble
     * or, when state equals choiceState, the choice list.
     */
    public final void paint(Graphics graphics) {
        if (!this.visible) {
            return;
        }
        // Every third frame reveals one more character; at a line's end it moves on only within
        // the current page, so typing pauses at the page's last line until scrollDown moves
        // firstLine.
        if (GameScreen2.instance.frameCounter % 3 == 0 && this.typing) {
            if (this.currentChar < this.textView.plainTexts[this.currentLine].length() - 1) {
                this.currentChar = (byte) (this.currentChar + 1);
            } else if (this.currentLine < (this.firstLine + this.linesPerPage) - 1 && this.currentLine < this.textView.plainTexts.length - 1) {
                this.currentLine = (byte) (this.currentLine + 1);
                this.currentChar = 0;
            }
            if (this.currentLine >= this.textView.plainTexts.length - 1 && this.currentChar >= this.textView.plainTexts[this.textView.plainTexts.length - 1].length() - 1) {
                this.typing = false;
            }
        }
        if (this.state == 0) {
            // Fits linesPerPage rows plus 10 pixels of padding: 64 for three 18-pixel rows.
            int boxHeight = (this.linesPerPage * this.lineHeight) + 10;
            // The clip hides the box edge that faces the speaker, the bottom row when the box is
            // above and the top row when it is below, so that edge can be redrawn with a gap for
            // the tail.
            if (!this.noAnchor) {
                if (!this.arrowBelow) {
                    graphics.setClip(0, 0, DeviceInfo.screenSize[0], this.boxY + boxHeight - 1);
                } else {
                    graphics.setClip(0, this.boxY + 1, DeviceInfo.screenSize[0], DeviceInfo.screenSize[1]);
                }
            }
            UiUtil.drawTransparentBox(graphics, this.boxX, this.boxY, this.bubbleWidth, boxHeight, 1317669, 15788720, 80, true);
            graphics.setColor(2170141);
            graphics.drawRoundRect(this.boxX - 1, this.boxY - 1, this.bubbleWidth + 1, boxHeight + 1, 10, 10);
            graphics.setClip(0, 0, DeviceInfo.screenSize[0], DeviceInfo.screenSize[1]);
            // These rows rebuild the hidden edge in fill and outline colours from boxX + 2,
            // leaving a gap from about bubbleWidth / 2 - 10 to bubbleWidth / 2 + 9, shifted by
            // offsetX, where the tail joins; single outline pixels close both ends.
            if (!this.noAnchor) {
                if (!this.arrowBelow) {
                    graphics.setColor(15788720);
                    graphics.fillRect(this.boxX + 2, this.boxY + boxHeight - 1, ((this.bubbleWidth - 20) / 2) - 2 + this.offsetX, 1);
                    graphics.fillRect(this.boxX + (this.bubbleWidth / 2) + 9 + this.offsetX, this.boxY + boxHeight - 1, ((this.bubbleWidth - 20) / 2) - 1 - this.offsetX, 1);
                    graphics.setColor(2170141);
                    graphics.fillRect(this.boxX + 2, this.boxY + boxHeight, ((this.bubbleWidth - 20) / 2) - 2 + this.offsetX, 1);
                    graphics.fillRect(this.boxX + (this.bubbleWidth / 2) + 9 + this.offsetX, this.boxY + boxHeight, ((this.bubbleWidth - 20) / 2) - 1 - this.offsetX, 1);
                    graphics.fillRect(this.boxX + 1, this.boxY + boxHeight - 1, 1, 1);
                    graphics.fillRect((this.boxX + (this.bubbleWidth / 2)) + 9 + (((this.bubbleWidth - 20) / 2) - 1), this.boxY + boxHeight - 1, 1, 1);
                } else {
                    graphics.setColor(15788720);
                    graphics.fillRect(this.boxX + 2, this.boxY, ((this.bubbleWidth - 20) / 2) - 2 + this.offsetX, 1);
                    graphics.fillRect(this.boxX + (this.bubbleWidth / 2) + 9 + this.offsetX, this.boxY, ((this.bubbleWidth - 20) / 2) - 1 - this.offsetX, 1);
                    graphics.setColor(2170141);
                    graphics.fillRect(this.boxX + 2, this.boxY - 1, ((this.bubbleWidth - 20) / 2) - 2 + this.offsetX, 1);
                    graphics.fillRect(this.boxX + (this.bubbleWidth / 2) + 9 + this.offsetX, this.boxY - 1, ((this.bubbleWidth - 20) / 2) - 1 - this.offsetX, 1);
                    graphics.fillRect(this.boxX + 1, this.boxY, 1, 1);
                    graphics.fillRect((this.boxX + (this.bubbleWidth / 2)) + 9 + (((this.bubbleWidth - 20) / 2) - 1), this.boxY, 1, 1);
                }
                // buttonSprite holds four 28 by 11 tails: the left column for right-half speakers,
                // the right column for left-half ones, the top row when the tail hangs below the
                // box and the bottom row when it rises above it.
                if (this.buttonSprite != null) {
                    if (!this.arrowBelow) {
                        if (this.arrowSide == 1) {
                            graphics.drawRegion(this.buttonSprite, 0, 0, 28, 11, 0, this.boxX + (this.bubbleWidth / 2) - 10 + this.offsetX, this.boxY + boxHeight - 1, 20);
                        }
                        if (this.arrowSide == 2) {
                            graphics.drawRegion(this.buttonSprite, 28, 0, 28, 11, 0, this.boxX + (this.bubbleWidth / 2) - 10 - 9 + this.offsetX, this.boxY + boxHeight - 1, 20);
                        }
                    } else {
                        if (this.arrowSide == 1) {
                            graphics.drawRegion(this.buttonSprite, 0, 11, 28, 11, 0, this.boxX + (this.bubbleWidth / 2) - 10 + this.offsetX, this.boxY + 1, 36);
                        }
                        if (this.arrowSide == 2) {
                            graphics.drawRegion(this.buttonSprite, 28, 11, 28, 11, 0, this.boxX + (this.bubbleWidth / 2) - 10 - 9 + this.offsetX, this.boxY + 1, 36);
                        }
                    }
                }
            }
            // Text starts 5 pixels in, or beside the picture; the speaker's name is drawn over the
            // lower-left corner of the portrait or avatar.
            int textX = 5;
            if (this.portraitImage != null) {
                textX = 5 + this.portraitImage.getWidth();
                graphics.drawImage(this.portraitImage, this.boxX + 2, this.boxY + boxHeight - 2, 36);
                ScriptParser.drawText(graphics, this.speakerName, this.boxX + 2 + 4, this.boxY + boxHeight - 4, 8386025, 1651083, 36);
            } else if (this.avatar != null) {
                textX = 86;
                UiUtil.drawSprite(graphics, this.avatar, (this.boxX + 2) + 40, this.boxY + boxHeight - 4, 0);
                ScriptParser.drawText(graphics, this.speakerName, this.boxX + 2 + 4, this.boxY + boxHeight - 4, 8386025, 1651083, 36);
            }
            graphics.setColor(8401696);
            // Lines before currentLine are drawn whole, currentLine is drawn up to currentChar,
            // and later lines on the page stay blank until typing reaches them.
            for (int line = this.firstLine; line < this.firstLine + this.linesPerPage; line++) {
                if (this.textView.plainTexts != null && line < this.textView.plainTexts.length) {
                    if (line < this.currentLine) {
                        if (this.textView.plainTexts != null) {
                            this.textView.drawTaggedLine(graphics, this.textView.plainTexts[line], line, this.boxX + textX, this.boxY + 5 + (lineHeight * (line - this.firstLine)), 16777215);
                        }
                    } else if (line == this.currentLine && this.textView.plainTexts != null) {
                        String plainText = this.textView.plainTexts[line].substring(0, this.currentChar + 1);
                        int charIndex = this.currentChar + 1;
                        int drawX = this.boxX + textX;
                        int drawY = this.boxY + 5 + (lineHeight * (line - this.firstLine));
                        byte hasTaggedText = 0;
                        String[][] tagInfo = null;
                        // tagRanges rows hold line, start, end and a colour that is either a 0x
                        // value or a 1-based index into tagColors; rows for this line are gathered
                        // first.
                        for (int i = 0; this.textView.tagRanges != null && i < this.textView.tagRanges.length; i++) {
                            if (line == ScriptParser.parseInt(this.textView.tagRanges[i][0])) {
                                hasTaggedText = 1;
                                tagInfo = UiUtil.appendStringRow(tagInfo, this.textView.tagRanges[i]);
                            }
                        }
                        // While the line is part-typed and its typed end falls inside a tag, the
                        // text before the tag is drawn normally and the typed part of the tag is
                        // drawn in its colour right after it, placed by font width; a fully typed
                        // line goes through drawTaggedLine whole.
                        if (hasTaggedText != 0) {
                            if (charIndex < this.textView.plainTexts[line].length()) {
                                for (int i2 = 0; tagInfo != null && i2 < tagInfo.length; i2++) {
                                    if (ScriptParser.parseInt(tagInfo[i2][0]) == line) {
                                        int startTagPos = ScriptParser.parseInt(tagInfo[i2][1]);
                                        int endTagPos = ScriptParser.parseInt(tagInfo[i2][2]);
                                        if (charIndex >= startTagPos && charIndex <= endTagPos) {
                                            this.textView.drawTaggedLine(graphics, this.textView.plainTexts[line].substring(0, startTagPos), line, drawX, drawY, 16777215);
                                            if (tagInfo[i2][3].startsWith("0x") || tagInfo[i2][3].startsWith("0X")) {
                                                graphics.setColor(ScriptParser.parseInt(tagInfo[i2][3]));
                                            } else {
                                                graphics.setColor(this.textView.tagColors[ScriptParser.parseInt(tagInfo[i2][3]) - 1]);
                                            }
                                            graphics.drawString(this.textView.plainTexts[line].substring(startTagPos, charIndex), drawX + ScriptParser.font.stringWidth(this.textView.plainTexts[line].substring(0, startTagPos)), drawY, 20);
                                            break;
                                        } else {
                                            this.textView.drawTaggedLine(graphics, this.textView.plainTexts[line].substring(0, charIndex), line, drawX, drawY, 16777215);
                                        }
                                    }
                                }
                            } else {
                                this.textView.drawTaggedLine(graphics, this.textView.plainTexts[line].substring(0, charIndex), line, drawX, drawY, 16777215);
                            }
                        } else {
                            graphics.setColor(16777215);
                            graphics.drawString(plainText, drawX, drawY, 20);
                        }
                    }
                }
            }
        } else if (this.state == choiceState) {
            // The cursor moves 3 pixels right on one frame in twelve, giving a small nudge.
            int arrowBlink = 0;
            if (GameScreen2.instance.frameCounter % 12 == 0) {
                arrowBlink = 3;
            }
            maxVisibleChoices = 3;
            // Rows are lineHeight + 1 pixels and the box is centred vertically: with 18-pixel
            // lines, three rows make 67 pixels, so on a 320 screen boxY = 160 - 33 = 127. Shorter
            // lists shrink the box to their own row count.
            int boxY = (DeviceInfo.screenSize[1] / 2) - (((maxVisibleChoices * (ScriptParser.lineHeight + 1)) + 10) / 2);
            int boxH = (maxVisibleChoices * (ScriptParser.lineHeight + 1)) + 10;
            if (this.choices.length < maxVisibleChoices) {
                boxH = (this.choices.length * (ScriptParser.lineHeight + 1)) + 10;
                boxY = (DeviceInfo.screenSize[1] / 2) - (((this.choices.length * (ScriptParser.lineHeight + 1)) + 10) / 2);
            }
            UiUtil.drawTransparentBox(graphics, 20, boxY, DeviceInfo.screenSize[0] - 40, boxH, 1317669, 15788720, 80, true);
            graphics.setColor(2170141);
            graphics.drawRoundRect(19, boxY - 1, (DeviceInfo.screenSize[0] - 40) + 1, boxH + 1, 10, 10);
            // A scroll bar appears only when there are more choices than visible rows.
            if (this.choices.length > maxVisibleChoices) {
                UiUtil.drawArrowScrollBar(graphics, DeviceInfo.screenSize[0] - 35, boxY + 5, maxVisibleChoices * (ScriptParser.lineHeight + 1), this.choices.length, maxVisibleChoices, this.scrollOffset);
            }
            // Row i shows choices[i + scrollOffset]; the selected one gets a shadow and, when
            // there is more than one choice, a cursor 10 pixels left of its text.
            for (int index = 0; index < maxVisibleChoices; index++) {
                if (index + this.scrollOffset < this.choices.length) {
                    if (index + this.scrollOffset == this.selectedChoice) {
                        UiUtil.drawShadowText(graphics, this.choices[index + this.scrollOffset], DeviceInfo.screenSize[0] / 2, (boxY + 5) + (index * (ScriptParser.lineHeight + 1)), 2093589, 17);
                        if (this.choices.length > 1 && this.cursorImage != null) {
                            graphics.drawRegion(this.cursorImage, 0, 0, 15, 15, 0, ((DeviceInfo.screenSize[0] / 2) - (ScriptParser.font.stringWidth(this.choices[index + this.scrollOffset]) / 2)) - 10 + arrowBlink, ((boxY + 5) + (index * (ScriptParser.lineHeight + 1))) + (ScriptParser.lineHeight / 2), 3);
                        }
                    } else {
                        graphics.setColor(16777215);
                        graphics.drawString(this.choices[index + this.scrollOffset], DeviceInfo.screenSize[0] / 2, (boxY + 5) + (index * (ScriptParser.lineHeight + 1)), 17);
                    }
                }
            }
        }
    }

    /**
     * On a part-typed page, shows the whole page and stops typing. On a fully shown page it moves
     * to the next entry without scrolling through further lines of the current one, and on the
     * last entry it does nothing.
     */
    public final void skip() {
        if ((this.currentLine < (this.firstLine + this.linesPerPage) - 1 && this.currentLine < this.textView.plainTexts.length - 1) || this.currentChar < this.textView.plainTexts[this.currentLine].length() - 1) {
            this.currentLine = (byte) ((this.firstLine + this.linesPerPage) - 1);
            if (this.currentLine > this.textView.plainTexts.length - 1) {
                this.currentLine = (byte) (this.textView.plainTexts.length - 1);
            }
            this.currentChar = (byte) (this.textView.plainTexts[this.currentLine].length() - 1);
            this.typing = false;
        } else if (this.entryIndex < this.entries.length - 1) {
            this.entryIndex = (byte) (this.entryIndex + 1);
            if (this.entryIndex > this.entries.length - 1) {
                this.entryIndex = (byte) (this.entries.length - 1);
            }
            this.firstLine = 0;
            showCurrentEntry();
        }
    }
}
