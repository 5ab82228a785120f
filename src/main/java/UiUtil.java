/*
 * Static helpers for a MIDP game: lcdui drawing of panels, dialogs, soft keys, scroll bars,
 * scrolling text and badges; small array and random utilities; and game-state edits on GameSession
 * and the gameplay screen. decodeSpawnId turns a raw monster id into {variant, species}, and
 * applyPetStats, loadColorTable and createMonsterSprite all build on that pair. Drawing state
 * lives in static fields shared by every caller: one scrolling-text position, one marquee position
 * and several lazily loaded images. clearImageCache drops those images, except on the N7610 model.
 * resetMarquee must run before drawMarquee, and resetScroll should run whenever a different text
 * starts scrolling.
 */
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class UiUtil {
    /**
     * Scroll-bar end-cap image; drawArrowScrollBar sets it to null and reloads it on each call, so
     * it never carries over between calls.
     */
    private static Image arrowHead;
    /**
     * Scroll-bar thumb image, reloaded the same way as arrowHead.
     */
    private static Image arrowBody;
    /**
     * One cached translucent fill image for drawTransparentBox; rgbColor and rgbAlpha record the
     * color and alpha it was built with, so a change to either rebuilds it.
     */
    private static Image rgbCache;
    private static int rgbColor, rgbAlpha;
    /**
     * 14x14 corner image for drawPanel, split into four 7x7 quadrants, loaded on first use.
     */
    private static Image cornerImage;
    private static Image okNoImage;
    /**
     * Created on first use by randomInt and shared by all random helpers.
     */
    private static Random random;
    /**
     * Scrolling-text state shared by every drawScrollingText caller: index of the top line, ticks
     * since the last step, pixel offset of the current slide, and whether a slide is in progress.
     */
    private static byte scrollIndex;
    private static int scrollTicks;
    private static byte scrollOffset;
    private static boolean scrollSliding;
    /**
     * Marquee x position and pixels moved per draw. Both default to 0, so without resetMarquee the
     * text sits still at x 0.
     */
    private static int marqueeX;
    private static int marqueeSpeed;

    /**
     * Scans left to right and resumes after the inserted text, so a replacement that contains from
     * is not rescanned. Example: ("a-b-c", "-", "+") yields "a+b+c".
     */
    public static String replaceAll(String source, String from, String to) {
        int findPos = 0;
        while ((findPos = source.indexOf(from, findPos)) != -1) {
            source = new StringBuffer().append(source.substring(0, findPos)).append(to).append(source.substring(findPos + from.length(), source.length())).toString();
            findPos += to.length();
        }
        return source;
    }

    /**
     * Compares by reference, not equals, and checks every party slot; GameSession.party must be
     * non-null.
     */
    public static boolean containsActor(Actor2 actor) {
        boolean hasActor = false;
        for (int i = 0; i < GameSession.party.length; i++) {
            if (GameSession.party[i] == actor) {
                hasActor = true;
            }
        }
        return hasActor;
    }

    /**
     * Null source gives null. A null separator becomes "," and, being the parameter itself, stays
     * "," for all remaining rows.
     */
    public static short[][] splitToShortTable(String[] source, String separator) {
        short[][] result = null;
        if (source != null) {
            result = new short[source.length][];
            for (int i = 0; source != null && i < source.length; i++) {
                if (separator != null) {
                    result[i] = ScriptParser.splitShorts(source[i], separator);
                } else {
                    separator = ",";
                    result[i] = ScriptParser.splitShorts(source[i], separator);
                }
            }
        }
        return result;
    }

    /**
     * Returns min plus a value in [0, max), so max is a count of possible values, not an upper
     * bound, and must be above zero. Example: (3, 3) gives 3, 4 or 5.
     */
    public static int randomInt(int min, int max) {
        if (random == null) {
            random = new Random();
        }
        return min + Math.abs(random.nextInt()) % max;
    }

    /**
     * Both ends are inclusive: (3, 5) calls randomInt(3, 3) and gives 3 to 5. When hi is not above
     * lo, lo comes back with no random draw.
     */
    public static int randomInRange(int lo, int hi) {
        if (hi > lo) {
            return randomInt(lo, hi - lo + 1);
        }
        return lo;
    }

    // Shell sort of the rows, descending by column 1.
    public static void sortRowsByKey(short[][] table) {
        // Indices run 1-based, so table[k - 1] is element k. Each row needs at least two entries,
        // and an empty table leaves span at 0 so nothing runs.
        int len = table.length + 1;
        int span = len / 2;
        while (span > 0) {
            int j = span;
            while (j < len) {
                int k = j - span;
                // Rows step back one span at a time while the earlier row has the smaller key;
                // equal keys stop the walk, so ties keep their order within a pass. The last pass,
                // with span 1, is a plain insertion pass over every row, so the table ends fully
                // descending. Example: keys [2, 5] become [5, 2].
                while (k >= span) {
                    short[] left = table[k - 1];
                    short[] rightval = table[k + span - 1];
                    int diff = left[1] < rightval[1] ? 1 : (left[1] > rightval[1] ? -1 : 0);
                    if (diff > 0) {
                        short[] tmp = table[k - 1];
                        table[k - 1] = table[k + span - 1];
                        table[k + span - 1] = tmp;
                        k -= span;
                    } else {
                        k = 0;
                    }
                }
                j++;
            }
            span /= 2;
        }
    }

    /**
     * Returns two different values from 0..majorCount, in draw order; majorCount below 1 gives
     * null. Example: majorCount 3 fills ids with {0, 1, 2, 3}, draws one index, removes it with
     * removeAt, then draws again from what is left.
     */
    public static int[] pickRandomSubset(int majorCount) {
        int[] picked = null;
        int[] ids = null;
        if (majorCount + 1 < 2) {
            return null;
        }
        for (int i = 0; i < majorCount + 1; i++) {
            ids = ScriptParser.append(ids, i);
        }
        for (int i = 0; i < 2; i++) {
            int pick = randomInt(0, ids.length);
            picked = ScriptParser.append(picked, ids[pick]);
            ids = ScriptParser.removeAt(ids, pick);
        }
        return picked;
    }

    /**
     * excluded is dropped from the candidates so it is not returned while another value exists.
     */
    public static int pickRandomValue(int[] set, int excluded) {
        // When excluded is the only element it stays, so it is returned. set must not be empty.
        if (ScriptParser.contains(set, excluded) && set.length > 1) {
            set = ScriptParser.removeValue(set, excluded);
        }
        // randomInRange(0, length - 1) covers every index; a single-element set always yields
        // index 0.
        return set[randomInRange(0, set.length - 1)];
    }

    /**
     * Clips to visibleRows lines and draws from the current top line onward, so the clip hides
     * anything beyond the window. Scrolling happens only when there are more lines than rows. The
     * state is static, so two lists drawn in one frame would share and advance the same position.
     */
    public static void drawScrollingText(Graphics g, String[] lines, int x, int y, int width, int delayTicks, int visibleRows, int[] colors, boolean centered) {
        g.setClip(x, y, width, visibleRows * ScriptParser.lineHeight);
        if (visibleRows < lines.length) {
            scrollTicks++;
            // After waiting delayTicks, slides up 3 pixels on every even tick until a full
            // lineHeight has passed, then moves the top line by one and waits again. Example:
            // lineHeight 14 takes offsets 3, 6, 9, 12, 15, so each step lasts about ten calls.
            if (!scrollSliding) {
                if (scrollTicks >= delayTicks) {
                    scrollSliding = true;
                }
            } else {
                if (scrollTicks % 2 == 0) {
                    scrollOffset = (byte) (scrollOffset + 3);
                }
                if (scrollOffset >= ScriptParser.lineHeight) {
                    scrollSliding = false;
                    scrollIndex = (byte) (scrollIndex + 1);
                    scrollOffset = 0;
                    scrollTicks = 0;
                    // Past the last line the top line wraps to 0, so the list restarts from its
                    // beginning.
                    if (scrollIndex == lines.length) {
                        scrollIndex = 0;
                    }
                }
            }
        }
        for (int i = scrollIndex; i < lines.length; i++) {
            if (colors != null) {
                g.setColor(colors[i]);
            } else {
                g.setColor(0);
            }
            if (centered) {
                // Anchor 17 is HCENTER|TOP, centered on the box; 20 is TOP|LEFT at x. The y
                // subtracts scrollOffset so lines glide up between steps.
                g.drawString(lines[i], x + width / 2, (y + (ScriptParser.lineHeight * (i - scrollIndex))) - scrollOffset, 17);
            } else {
                g.drawString(lines[i], x, (y + (ScriptParser.lineHeight * (i - scrollIndex))) - scrollOffset, 20);
            }
        }
        // The color and the full-screen clip are restored so later drawing is not limited to this
        // box.
        g.setColor(16777215);
        g.setClip(0, 0, DeviceInfo.screenSize[0], DeviceInfo.screenSize[1]);
    }

    /**
     * Call when a new text starts scrolling; otherwise it starts from the old top line and slide.
     */
    public static void resetScroll() {
        scrollIndex = 0;
        scrollTicks = 0;
        scrollOffset = 0;
        scrollSliding = false;
    }

    /**
     * Reads petdata.bin on every call. The meta row is chosen by species and each list inside it
     * by variant, both 1-based from decodeSpawnId. Nothing changes when the petdata block is
     * absent.
     */
    public static void applyPetStats(CharacterData pet) {
        short[] info = decodeSpawnId(pet.monsterId);
        String rawData = ScriptParser.readText("/bin/petdata.bin");
        String[][] meta = ScriptParser.parseTable(rawData, "petdata", "end", null, "\t");
        String[][] speciesTable = ScriptParser.parseTable(rawData, "stardata", "end", null, "\t");
        if (meta != null) {
            int petIdx = info[1] - 1;
            String[] nameList = ScriptParser.split(meta[petIdx][0], "|");
            pet.name = nameList[info[0] - 1];
            // Two stats, columns 4 and 6, pick a 1-based row of stardata. That row's "lo|hi" in
            // column 1 or 3 bounds a random value stored in stats[3] and stats[6].
            for (int i = 0; i < 2; i++) {
                int rangeIdx = ScriptParser.splitInts(meta[petIdx][4 + (i * 2)], "|")[info[0] - 1] - 1;
                int[] range = ScriptParser.splitInts(speciesTable[rangeIdx][1 + (i * 2)], "|");
                pet.stats[3 + (i * 3)] = randomInRange(range[0], range[1]);
            }
            // Five more stats use meta columns 8, 10, 12, 14 and 16 and stardata columns 5 to 13,
            // filling stats[8] to stats[16] at even indices.
            for (int i2 = 0; i2 < 5; i2++) {
                int rangeIdx2 = ScriptParser.splitInts(meta[petIdx][8 + (i2 * 2)], "|")[info[0] - 1] - 1;
                int[] range2 = ScriptParser.splitInts(speciesTable[rangeIdx2][5 + (i2 * 2)], "|");
                pet.stats[8 + (i2 * 2)] = randomInRange(range2[0], range2[1]);
            }
        }
    }

    // Splits a raw id into {variant, species} by its numeric range.
    public static short[] decodeSpawnId(int raw) {
        // Worked examples: 7 gives {2, 1}, 6 gives {1, 6}, 54 gives {3, 18}, 0 gives {0, 6}.
        short[] result = null;
        int group;
        // Up to 54, each run of 18 ids covers six species in three variants.
        if (raw <= 54) {
            group = raw / 6;
            int sub = raw % 6;
            if (sub > 0) {
                result = ScriptParser.append(ScriptParser.append((short[]) null, (group % 3) + 1), sub + ((group / 3) * 6));
            } else {
                result = ScriptParser.append(ScriptParser.append((short[]) null, ((group - 1) % 3) + 1), 6 + (((group - 1) / 3) * 6));
            }
        } else if (raw > 54 && raw <= 342) {
            // From 55 to 342, species start at 19 with two variants each: 55 gives {1, 19} and 342
            // gives {2, 162}.
            group = (raw - 54) / 6;
            int sub2 = (raw - 54) % 6;
            if (sub2 > 0) {
                result = ScriptParser.append(ScriptParser.append((short[]) null, (group % 2) + 1), 18 + sub2 + ((group / 2) * 6));
            } else {
                result = ScriptParser.append(ScriptParser.append((short[]) null, ((group - 1) % 2) + 1), 24 + (((group - 1) / 2) * 6));
            }
        } else if (raw > 342 && raw <= 354) {
            // From 343 to 354, ids alternate variant 1 and 2 for species 163 to 168: 343 gives {1,
            // 163} and 344 gives {2, 163}.
            group = (raw - 342) / 2;
            int sub3 = (raw - 342) % 2;
            if (sub3 > 0) {
                result = ScriptParser.append(ScriptParser.append((short[]) null, 1), 162 + group + 1);
            } else {
                result = ScriptParser.append(ScriptParser.append((short[]) null, 2), 162 + group);
            }
        } else if (raw > 354) {
            // Above 354 every id is variant 1 with species 168 + (raw - 354), so 355 gives {1,
            // 169}.
            result = ScriptParser.append(ScriptParser.append((short[]) null, 1), 168 + (raw - 354));
        }
        return result;
    }

    /**
     * Returns {source colors, target colors} for a palette swap, or null when no swap applies. The
     * color-table text is read once and kept in GameSession.colorTable.
     */
    private static int[][] loadColorTable(short spawnId) {
        int[][] pair = null;
        int[] srcA = null;
        int[] dstA = null;
        short[] info = decodeSpawnId(spawnId);
        if (GameSession.colorTable == null) {
            GameSession.colorTable = ScriptParser.readText("/bin/colorTable.bin");
        }
        // Species are grouped by six per block, rounding up: species 8 goes to block 2, whose rows
        // lie between "enemy2:" and "enemy2End".
        int enemyFile = info[1] % 6 == 0 ? info[1] / 6 : (info[1] / 6) + 1;
        String tag = new StringBuffer().append("enemy").append(enemyFile).append(":").toString();
        String endTag = new StringBuffer().append("enemy").append(enemyFile).append("End").toString();
        String[][] rows = ScriptParser.parseTable(GameSession.colorTable, tag, endTag, null, ",");
        // The slot within the group of six picks the target row, with 0 mapped to 6. Slot 1 is row
        // 0 itself, so it gives no swap and the result is null. Example: species 8 is slot 2, so
        // row 1 is the target.
        int variant = info[1] % 6;
        if (variant == 0) {
            variant = 6;
        }
        if (variant != 1 && rows != null) {
            srcA = new int[rows[0].length];
            dstA = new int[rows[0].length];
            for (int i = 0; i < rows[0].length; i++) {
                srcA[i] = ScriptParser.parseInt(rows[0][i]);
                dstA[i] = ScriptParser.parseInt(rows[variant - 1][i]);
            }
        }
        if (srcA != null) {
            pair = new int[2][];
            pair[0] = srcA;
            pair[1] = dstA;
        }
        return pair;
    }

    public static AnimatedSprite2 createMonsterSprite(int spawnId, boolean flip) {
        short[] info = decodeSpawnId(spawnId);
        String path = null;
        boolean usePalette = false;
        // Species up to 162 share six per file and may be palette-swapped. The divisibility test
        // uses spawnId, not the species.
        if (info[1] <= 162) {
            if (spawnId % 6 == 0) {
                path = new StringBuffer().append("/ft/monster/").append(info[1] / 6).append(".av").toString();
            } else {
                path = new StringBuffer().append("/ft/monster/").append((info[1] / 6) + 1).append(".av").toString();
            }
            usePalette = true;
        } else if (info[1] > 162) {
            // Species above 162 each have their own file from 28 upward (163 gives 28) and are
            // loaded without a palette.
            path = new StringBuffer().append("/ft/monster/").append(27 + (info[1] - 162)).append(".av").toString();
            usePalette = false;
        }
        AnimatedSprite2 sprite = new AnimatedSprite2();
        sprite.flipped = flip;
        // The color table is looked up for every id, even where usePalette is false and the result
        // goes unused.
        int[][] palEntry = loadColorTable((short) spawnId);
        if (palEntry == null || !usePalette) {
            sprite.load(path);
        } else if (DeviceInfo.model.equals("N7610")) {
            sprite.loadSequences(path, null, null, null, palEntry[0], palEntry[1], 1);
        } else {
            sprite.loadSequences(path, null, null, null, palEntry[0], palEntry[1], 0);
            ResourceCache.compact();
        }
        return sprite;
    }

    /**
     * Always builds a new array one longer; the row references themselves are shared, not copied.
     * A null base gives a one-row table.
     */
    public static String[][] appendStringRow(String[][] base, String[] row) {
        if (base == null) {
            String[][] result = new String[1][];
            result[0] = row;
            return result;
        }
        String[][] result2 = new String[base.length + 1][];
        System.arraycopy(base, 0, result2, 0, base.length);
        result2[result2.length - 1] = row;
        return result2;
    }

    /**
     * best starts at 0, so an array of only negative values, or an empty array, gives 0. Null
     * gives -1.
     */
    public static int maxValue(int[] values) {
        int best = 0;
        if (values == null) {
            return -1;
        }
        for (int i = 0; i < values.length; i++) {
            if (best <= values[i]) {
                best = values[i];
            }
        }
        return best;
    }

    /**
     * The track and thumb sit inside height. The end-cap image is split in half: the top half is
     * drawn at y and the bottom half is bottom-anchored at y + height.
     */
    public static void drawArrowScrollBar(Graphics g, int x, int y, int height, int total, int visible, int offset) {
        arrowHead = null;
        arrowBody = null;
        if (arrowHead == null) {
            arrowHead = ResourceCache.loadImageScoped("/pic/arrowhead.gf", 0);
        }
        if (arrowBody == null) {
            arrowBody = ResourceCache.loadImageScoped("/pic/arrow1.gf", 0);
        }
        g.setColor(3089665);
        // Track fill is 7 pixels wide, inset 4 pixels at each end, with two 1-pixel stripes in a
        // second color along it.
        g.fillRect(x + 2, y + 2 + 2, 7, height - 4 - 4);
        g.setColor(13410343);
        g.fillRect(x + 2 + 1, y + 2 + 2, 1, height - 4 - 4);
        g.fillRect(x + 2 + 5, y + 2 + 2, 1, height - 4 - 4);
        if (arrowHead != null) {
            g.drawRegion(arrowHead, 0, 0, arrowHead.getWidth(), arrowHead.getHeight() / 2, 0, x, y, 20);
            g.drawRegion(arrowHead, 0, arrowHead.getHeight() / 2, arrowHead.getWidth(), arrowHead.getHeight() / 2, 0, x, y + height, 36);
        }
        if (total > visible) {
            // The thumb moves over the track length less its own height, in proportion to offset.
            // Example: height 100, thumb 10, total 20, visible 5, offset 5 gives 5 * 78 / 15 = 26
            // pixels below y + 6.
            int barSpan = (height - 12) - arrowBody.getHeight();
            if (offset < total - visible) {
                g.drawImage(arrowBody, x + 1, (y + 2 + 4) + ((offset * barSpan) / (total - visible)), 20);
            } else {
                // At or past the last scroll position the thumb is pinned, bottom-anchored, 6
                // pixels above the bar's end, so rounding cannot leave it short. Nothing is drawn
                // when everything fits.
                g.drawImage(arrowBody, x + 1, (y + height) - 6, 36);
            }
        }
    }

    /**
     * Takes the text between startTag and endTag, cuts it at terminator, then parses each
     * sep-separated part as a short. A missing or empty block gives null rather than an empty
     * array.
     */
    public static short[] parseShortArray(String raw, String startTag, String endTag, String sep, String terminator) {
        String joined = ScriptParser.truncateAt(ScriptParser.extractBlock(raw, startTag, endTag), terminator);
        if (joined == null || joined.equals("")) {
            return null;
        }
        String[] parts = ScriptParser.split(joined, sep);
        short[] result = null;
        if (parts != null) {
            result = new short[parts.length];
            for (int i = 0; i < parts.length; i++) {
                result[i] = ScriptParser.parseShort(parts[i]);
            }
        }
        return result;
    }

    /**
     * Starts the text just off the right edge.
     */
    public static void resetMarquee() {
        marqueeX = DeviceInfo.screenSize[0];
        marqueeSpeed = 2;
    }

    /**
     * Each call draws once and then moves left by marqueeSpeed. Once the whole label width has
     * passed the left edge, it re-enters from the right.
     */
    public static void drawMarquee(Graphics g, String label) {
        g.setColor(0);
        g.drawString(label, marqueeX, 2, 20);
        marqueeX -= marqueeSpeed;
        if (marqueeX < -ScriptParser.font.stringWidth(label)) {
            marqueeX = DeviceInfo.screenSize[0];
        }
    }

    public static void drawConfirmScreen(Graphics g) {
        // Full-screen panel with no fill image and no border, so only the solid color and corner
        // trim are drawn.
        drawPanel(g, null, 0, 0, DeviceInfo.screenSize[0], DeviceInfo.screenSize[1], false, 14072975);
        if (okNoImage == null) {
            okNoImage = ResourceCache.loadImage("/pic/ok_no.gf");
        }
        drawSoftKeys(g, okNoImage, "Xác nhận", "Trở về", 0, 0, DeviceInfo.screenSize[0], DeviceInfo.screenSize[1]);
    }

    /**
     * The label strings are only tested for null; the text is never drawn. Frame 0 or 1 of a 29x16
     * strip is drawn instead, inset 4 pixels from the bottom corners of the box.
     */
    public static void drawSoftKeys(Graphics g, Image keysImage, String leftLabel, String rightLabel, int boxX, int boxY, int boxW, int boxH) {
        if (keysImage != null) {
            // These models have their soft keys swapped.
            if (DeviceInfo.model.equals("E2") || DeviceInfo.model.equals("E398") || DeviceInfo.model.equals("L6") || DeviceInfo.model.equals("L7") || DeviceInfo.model.equals("K1") || DeviceInfo.model.equals("V8")) {
                if (leftLabel != null) {
                    // Anchor 40 is BOTTOM|RIGHT and 36 is BOTTOM|LEFT, so here frame 0 goes to the
                    // right corner and frame 1 to the left.
                    ScriptParser.drawFrame(g, keysImage, 29, 16, 0, boxX + boxW - 4, (boxY + boxH) - 4, 40);
                }
                if (rightLabel != null) {
                    ScriptParser.drawFrame(g, keysImage, 29, 16, 1, boxX + 4, (boxY + boxH) - 4, 36);
                    return;
                }
                return;
            }
            if (leftLabel != null) {
                ScriptParser.drawFrame(g, keysImage, 29, 16, 0, boxX + 4, (boxY + boxH) - 4, 36);
            }
            if (rightLabel != null) {
                ScriptParser.drawFrame(g, keysImage, 29, 16, 1, boxX + boxW - 4, (boxY + boxH) - 4, 40);
            }
        }
    }

    /**
     * Same growth pattern as appendStringRow: a new array one longer, with the item references
     * shared.
     */
    public static short[][][] appendShortTable(short[][][] base, short[][] item) {
        if (base == null) {
            short[][][] result = new short[1][][];
            result[0] = item;
            return result;
        }
        short[][][] result2 = new short[base.length + 1][][];
        System.arraycopy(base, 0, result2, 0, base.length);
        result2[result2.length - 1] = item;
        return result2;
    }

    public static int countHeroPetsInBattle() {
        int inBattleCount = 0;
        // A null pet list gives 0.
        for (int i = 0; GameSession.pets != null && i < GameSession.pets.length; i++) {
            // Counts only the pets in battle whose ownerId matches the current heroId.
            if (GameSession.pets[i].ownerId == GameSession.heroId && GameSession.pets[i].inBattle) {
                inBattleCount++;
            }
        }
        return inBattleCount;
    }

    /**
     * Does nothing when party[0] already has this role. Otherwise the saved role data, then the
     * actor list, then the party are rebuilt around a new hero placed where the old one stood.
     */
    public static void changeHeroClass(int newClass) {
        if (GameSession.party[0].roleId == newClass) {
            return;
        }
        GameSession.heroId = (short) newClass;
        // Saves the current party before it is discarded below.
        GameSession.saveRoles(GameSession.party);
        GameSession.party[0].cache = null;
        GameScreen2.instance.gameplayScreen.actorList.removeActor(GameSession.party[0]);
        // If one member remains after the removal, the member array is dropped outright before
        // compacting and refreshing.
        if (GameScreen2.instance.gameplayScreen.actorList.members != null && GameScreen2.instance.gameplayScreen.actorList.members.length == 1) {
            GameScreen2.instance.gameplayScreen.actorList.members = null;
        }
        GameScreen2.instance.gameplayScreen.actorList.compactMembers();
        GameScreen2.instance.gameplayScreen.actorList.refreshMembers();
        // Position and facing are taken before party is cleared, because party[0] is gone after
        // that.
        short px = GameSession.party[0].x;
        short py = GameSession.party[0].y;
        byte pdir = GameSession.party[0].direction;
        Actor2 hero = GameSession.createRole(newClass);
        // The party is rebuilt from the new hero alone, so party[0] below refers to it.
        GameSession.party = null;
        GameSession.partyIds = null;
        GameSession.appendRole(hero);
        // Equipment bonuses apply only when heroId is below 4.
        if (GameSession.heroId < 4) {
            GameSession.applyEquipBonuses(GameSession.party[0]);
        }
        GameSession.party[0].setPosition(px, py);
        GameSession.party[0].setDirection(pdir);
        GameScreen2.instance.gameplayScreen.actorList.addActor(GameSession.party[0]);
    }

    public static void drawDialogBox(Graphics g, String text, Image panelBg, Image keysImage, int screenW, int screenH) {
        if (text != null) {
            // Text wraps to screenW - 40. A single line gets a box sized to the text and centered
            // horizontally. Several lines get a fixed box from x 16, screenW - 30 wide, growing by
            // one line plus 5 pixels per line.
            String[] lines = ScriptParser.wrapLines(text, screenW - 40);
            int boxW = ScriptParser.font.stringWidth(text) + 20;
            // With lineHeight 14 a one-line box is 50 pixels tall; three lines give 42 + 21 + 20 =
            // 83.
            int boxH = 15 + ScriptParser.lineHeight + 6 + 15;
            int boxY = screenH / 3;
            int boxX = (screenW - boxW) / 2;
            if (lines.length > 1) {
                boxX = 16;
                boxW = screenW - 30;
                boxH = (lines.length * ScriptParser.lineHeight) + 15 + 6 + ((lines.length + 1) * 5);
                drawPanel(g, panelBg, boxX, boxY, boxW, boxH, true, 13728272);
                for (int i = 0; i < lines.length; i++) {
                    g.setColor(0);
                    // Lines are centered on the screen's middle, not the box's, and spaced
                    // lineHeight + 1 apart.
                    g.drawString(lines[i], screenW / 2, boxY + 5 + 3 + ((ScriptParser.lineHeight + 1) * i), 17);
                }
            } else {
                drawPanel(g, panelBg, boxX, boxY, boxW, boxH, true, 13728272);
                g.setColor(0);
                g.drawString(lines[0], screenW / 2, boxY + 5 + 3, 17);
            }
            drawSoftKeys(g, keysImage, "Xác nhận", "Trở về", boxX, boxY, boxW, boxH);
        }
    }

    /**
     * The fill is clipped to the interior inset 2 pixels, then the clip goes back to the full
     * screen for the trim. The trim draws three 1-pixel lines per edge in three colors, inset 0, 1
     * and 2, ending at the corner quadrants.
     */
    public static void drawPanel(Graphics g, Image fill, int x, int y, int w, int h, boolean border, int fillColor) {
        if (cornerImage == null) {
            cornerImage = ResourceCache.loadImage("/pic/jiao.gf");
        }
        // From here w and h are offsets to the last pixel, not sizes, which is why the far edges
        // are drawn at x + w and y + h.
        w--;
        h--;
        if (border) {
            g.setColor(5835018);
            g.drawRoundRect(x - 1, y - 1, w + 2, h + 2, 6, 6);
        }
        g.setClip(x + 2, y + 2, w - 3, h - 3);
        if (fill != null) {
            // Tile counts round up so the interior is covered. Example: after the decrement, w 49
            // with 16-pixel tiles gives 4, and w 48 gives exactly 3.
            short tilesX = (short) ((w / fill.getWidth()) + 1);
            short tilesY = (short) ((h / fill.getHeight()) + 1);
            if (w % fill.getWidth() == 0) {
                tilesX = (short) (w / fill.getWidth());
            }
            if (h % fill.getHeight() == 0) {
                tilesY = (short) (h / fill.getHeight());
            }
            for (int tx = 0; tx < tilesX; tx++) {
                for (int ty = 0; ty < tilesY; ty++) {
                    g.drawImage(fill, x + (fill.getWidth() * tx), y + (fill.getHeight() * ty), 20);
                }
            }
        } else {
            g.setColor(fillColor);
            g.fillRect(x + 2, y + 2, w - 3, h - 3);
        }
        g.setClip(0, 0, DeviceInfo.screenSize[0], DeviceInfo.screenSize[1]);
        if (cornerImage != null) {
            g.setColor(16509689);
            g.fillRect(x + (cornerImage.getWidth() / 2), y, (w - cornerImage.getWidth()) + 1, 1);
            g.fillRect(x, y + (cornerImage.getHeight() / 2), 1, (h - cornerImage.getHeight()) + 1);
            g.fillRect(x + (cornerImage.getWidth() / 2), y + h, (w - cornerImage.getWidth()) + 1, 1);
            g.fillRect(x + w, y + (cornerImage.getHeight() / 2), 1, (h - cornerImage.getHeight()) + 1);
            g.setColor(5855577);
            g.fillRect(x + (cornerImage.getWidth() / 2), y + 1, (w - cornerImage.getWidth()) + 1, 1);
            g.fillRect(x + 1, y + (cornerImage.getHeight() / 2), 1, (h - cornerImage.getHeight()) + 1);
            g.fillRect(x + (cornerImage.getWidth() / 2), (y + h) - 1, (w - cornerImage.getWidth()) + 1, 1);
            g.fillRect((x + w) - 1, y + (cornerImage.getHeight() / 2), 1, (h - cornerImage.getHeight()) + 1);
            g.setColor(13487565);
            g.fillRect(x + (cornerImage.getWidth() / 2), y + 2, (w - cornerImage.getWidth()) + 1, 1);
            g.fillRect(x + 2, y + (cornerImage.getHeight() / 2), 1, (h - cornerImage.getHeight()) + 1);
            g.fillRect(x + (cornerImage.getWidth() / 2), (y + h) - 2, (w - cornerImage.getWidth()) + 1, 1);
            g.fillRect((x + w) - 2, y + (cornerImage.getHeight() / 2), 1, (h - cornerImage.getHeight()) + 1);
            // Each corner takes its own 7x7 quadrant, anchored so it sits outside the trim lines:
            // TOP|LEFT, TOP|RIGHT, BOTTOM|LEFT and BOTTOM|RIGHT.
            g.drawRegion(cornerImage, 0, 0, 7, 7, 0, x, y, 20);
            g.drawRegion(cornerImage, 7, 0, 7, 7, 0, x + w + 1, y, 24);
            g.drawRegion(cornerImage, 0, 7, 7, 7, 0, x, y + h + 1, 36);
            g.drawRegion(cornerImage, 7, 7, 7, 7, 0, x + w + 1, y + h + 1, 40);
        }
    }

    /**
     * Fill is inset 1 pixel, and the rounded outline runs along the outer edge of the w by h area.
     */
    public static void drawBorderedBox(Graphics g, int x, int y, int w, int h, int bg, int border) {
        g.setColor(bg);
        g.fillRect(x + 1, y + 1, w - 2, h - 2);
        g.setColor(border);
        g.drawRoundRect(x, y, w - 1, h - 1, 8, 8);
    }

    /**
     * On the N7610 model every cached image is kept. Elsewhere they are all dropped and reload on
     * next use.
     */
    public static void clearImageCache() {
        if (!DeviceInfo.model.equals("N7610")) {
            rgbCache = null;
            arrowHead = null;
            arrowBody = null;
            cornerImage = null;
            okNoImage = null;
        }
    }

    public static void drawTransparentBox(Graphics g, int x, int y, int w, int h, int innerColor, int borderColor, int alphaPct, boolean drawBorder) {
        // ConfigLoader.goodOrBad equal to 1 takes a plain opaque fill and never touches the image
        // cache.
        if (ConfigLoader.goodOrBad == 1) {
            g.setColor(innerColor);
            g.fillRect(x + 1, y + 1, w - 2, h - 2);
        } else {
            // Percent is scaled to 0 to 255 with integer division: 50 gives 127.
            int alpha = (alphaPct * 255) / 100;
            if (rgbCache == null) {
                rgbCache = Image.createRGBImage(makeArgbPixels(w - 2, h - 2, innerColor, alpha), w - 2, h - 2, true);
            } else if (h - 2 != rgbCache.getHeight() || w - 2 != rgbCache.getWidth() || innerColor != rgbColor || alpha != rgbAlpha) {
                clearImageCache();
                rgbCache = Image.createRGBImage(makeArgbPixels(w - 2, h - 2, innerColor, alpha), w - 2, h - 2, true);
            }
            rgbColor = innerColor;
            rgbAlpha = alpha;
            g.drawImage(rgbCache, x + 1, y + 1, 20);
        }
        if (drawBorder) {
            g.setColor(borderColor);
            g.drawRoundRect(x, y, w - 1, h - 1, 8, 8);
        }
    }

    /**
     * Every pixel gets the same ARGB value. The shifted fields do not overlap, so adding them
     * equals OR-ing: alpha 128 with channels 1, 2, 3 packs as 0x80010203. An alpha outside 0 to
     * 255 gives null.
     */
    private static int[] makeArgbPixels(int w, int h, int color, int alpha) {
        if (alpha < 0 || alpha > 255) {
            return null;
        }
        int[] pixels = new int[w * h];
        int red = channelValue(color, "R");
        int green = channelValue(color, "G");
        int blue = channelValue(color, "B");
        for (int i = 0; i < pixels.length; i++) {
            pixels[i] = (alpha << 24) + (red << 16) + (green << 8) + blue;
        }
        return pixels;
    }

    /**
     * Channel names match in either case; any other name returns the whole color unchanged.
     */
    private static int channelValue(int color, String channel) {
        if (channel.equals("R") || channel.equals("r")) {
            return (color >> 16) & 255;
        }
        if (channel.equals("G") || channel.equals("g")) {
            return (color >> 8) & 255;
        }
        if (channel.equals("B") || channel.equals("b")) {
            return color & 255;
        }
        return color;
    }

    /**
     * growthTable[classIdx][minCol] is a "|" list indexed by level - 1, so level must be at least
     * 1. Its value is a 1-based row of rangeTable, whose "lo|hi" in column minCol - 3 bounds the
     * base. Column minCol + 1 does the same through rangeTable column minCol - 2 for the variance.
     * Both results come back as {variance, base}.
     */
    public static int[] computeStatBonus(String[][] growthTable, String[][] rangeTable, int classIdx, int level, int minCol, int stage) {
        int[] baseRange = ScriptParser.splitInts(rangeTable[ScriptParser.splitInts(growthTable[classIdx][minCol], "|")[level - 1] - 1][minCol - 3], "|");
        int[] varianceRange = ScriptParser.splitInts(rangeTable[ScriptParser.splitInts(growthTable[classIdx][minCol + 1], "|")[level - 1] - 1][minCol - 2], "|");
        if (stage == 1) {
            return ScriptParser.append(ScriptParser.append((int[]) null, randomInRange(varianceRange[0], varianceRange[1])), randomInRange(baseRange[0], baseRange[1]));
        }
        // After stage 1 the variance is drawn only from the lower half of its range: 10|20 gives a
        // midpoint of 15, a count of 6, so values 10 to 15.
        int variance = randomInt(varianceRange[0], varianceRange[1] - ((varianceRange[1] + varianceRange[0]) / 2) + 1);
        int base = randomInRange(baseRange[0], baseRange[1]);
        // Each stage past the first adds variance / 10 to the base: variance 14 at stage 3 adds 2.
        return ScriptParser.append(ScriptParser.append((int[]) null, variance), base + ((variance / 10) * (stage - 1)));
    }

    public static void addChangeSceneButton(short worldX, short worldY, short targetScene) {
        EntryData btn = new EntryData();
        btn.label = "Phụ bản chuyển dịch";
        // A 24x24 hit box centered on the world point. The one script row changes scene to
        // targetScene, with "1" as its further argument.
        btn.bounds = new short[]{(short) (worldX - 12), (short) (worldY - 12), 24, 24};
        btn.auto = true;
        btn.loop = true;
        btn.script = new String[][]{{"ChangeScene", String.valueOf(targetScene), "1"}};
        if (GameScreen2.instance.gameplayScreen.scriptRunner.events == null) {
            GameScreen2.instance.gameplayScreen.scriptRunner.events = new EntryData[1];
        } else {
            // The event array grows by one each call and the new button always lands in the last
            // slot.
            EntryData[] copy = new EntryData[GameScreen2.instance.gameplayScreen.scriptRunner.events.length + 1];
            System.arraycopy(GameScreen2.instance.gameplayScreen.scriptRunner.events, 0, copy, 0, GameScreen2.instance.gameplayScreen.scriptRunner.events.length);
            GameScreen2.instance.gameplayScreen.scriptRunner.events = copy;
        }
        GameScreen2.instance.gameplayScreen.scriptRunner.events[GameScreen2.instance.gameplayScreen.scriptRunner.events.length - 1] = btn;
        // The map sprite is created and placed only once; later buttons neither reload nor move
        // it.
        if (GameScreen2.instance.gameplayScreen.mapSprite == null) {
            GameScreen2.instance.gameplayScreen.mapSprite = new AnimatedSprite2();
            GameScreen2.instance.gameplayScreen.mapSprite.load("/map/pics/fazheng.av");
            GameScreen2.instance.gameplayScreen.mapX = worldX;
            GameScreen2.instance.gameplayScreen.mapY = worldY;
        }
    }

    /**
     * The sequence is set on every call. Frames advance only on even frame counts, so the
     * animation runs at half the frame rate. A null sprite is skipped.
     */
    public static void drawSprite(Graphics g, AnimatedSprite2 sprite, int screenX, int screenY, int seq) {
        if (sprite == null) {
            return;
        }
        sprite.setSequence(seq);
        sprite.x = (short) screenX;
        sprite.y = (short) screenY;
        sprite.drawFrame(g);
        if (GameScreen2.instance.frameCounter % 2 == 0) {
            sprite.nextFrame(true);
        }
    }

    public static void drawNumberBadge(Graphics g, int value, int cx, int topY, Image digits, int style) {
        // With no digit image the value is drawn as plain text, in one color for style 1 and
        // another for any other style.
        if (digits == null) {
            int fallbackColor = 16711680;
            if (style == 1) {
                fallbackColor = 5027557;
            }
            ScriptParser.drawText(g, new StringBuffer().append(value).toString(), cx, topY, fallbackColor, 16777215, 33);
            return;
        }
        // Zero and negative values get the digits only.
        if (value <= 0) {
            ScriptParser.drawNumber(g, value, cx, topY, digits, 13, 13, 33);
            return;
        }
        int digitCount = ScriptParser.digitCount(value);
        ScriptParser.drawNumber(g, value, cx, topY, digits, 13, 13, 33);
        // Positive values also get the 13x13 cell at x 143 of the digit strip, placed 6 pixels
        // left of the centered digits. Example: value 250 has 3 digits, so it goes at cx - 19 - 6.
        g.drawRegion(digits, 143, 0, 13, 13, 0, cx - ((digitCount * 13) / 2) - 6, topY, 33);
    }

    /**
     * Draws the text twice in the same color, the second copy one pixel to the right, which widens
     * the strokes.
     */
    public static void drawShadowText(Graphics g, String text, int x, int y, int shadowColor, int anchor) {
        g.setColor(shadowColor);
        g.drawString(text, x, y, anchor);
        g.drawString(text, x + 1, y, anchor);
    }

    /**
     * Returns null rather than an empty array when no pet has an ownerId equal to heroId.
     */
    public static CharacterData[] getHeroPets() {
        CharacterData[] result = null;
        Vector heroPets = new Vector();
        for (int i = 0; GameSession.pets != null && i < GameSession.pets.length; i++) {
            if (GameSession.pets[i].ownerId == GameSession.heroId) {
                heroPets.addElement(GameSession.pets[i]);
            }
        }
        if (heroPets.size() > 0) {
            result = new CharacterData[heroPets.size()];
            heroPets.copyInto(result);
        }
        return result;
    }

    public static short getEvolveStoneCount() {
        short stoneCount = 0;
        // Column 0 holds the item id and column 1 the count. The last row with id 32 wins, and
        // none gives 0.
        for (int i = 0; GameSession.inventory != null && i < GameSession.inventory.length; i++) {
            if (GameSession.inventory[i][0] == 32) {
                stoneCount = GameSession.inventory[i][1];
            }
        }
        return stoneCount;
    }

    public static void drawStatusIcons(Graphics g, Image icons, Image digits, byte[] statuses, int startX, int y) {
        boolean drewFirst = false;
        int shift = 0;
        for (int i = 0; statuses != null && i < statuses.length; i++) {
            if (statuses[i] > 0) {
                if (!drewFirst) {
                    // The first active status sits at startX. Every later one is drawn one step to
                    // the right of the one before it.
                    ScriptParser.drawFrame(g, icons, 14, 14, i, startX, y, 20);
                    ScriptParser.drawNumber(g, statuses[i], startX + (icons.getWidth() / 4) + 2, y + 4, digits, 6, 7, 20);
                    drewFirst = true;
                } else {
                    // The step is the icon width plus the number area: an icon strip 56 pixels
                    // wide gives 14 + 2 + 7 + 4 = 27 pixels per icon. Inactive statuses take no
                    // space.
                    shift += (icons.getWidth() / 4) + 2 + 7 + 4;
                    ScriptParser.drawFrame(g, icons, 14, 14, i, startX + shift, y, 20);
                    ScriptParser.drawNumber(g, statuses[i], startX + shift + (icons.getWidth() / 4) + 2, y + 4, digits, 6, 7, 20);
                }
            }
        }
    }
}
