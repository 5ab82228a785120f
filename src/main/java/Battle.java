/*
 * Runs a turn-based fight that the world screen drives from outside through keyPressed and paint.
 * The constructor builds the two Fighter arrays from the party's roles, the pets marked inBattle
 * and the monster groups in cmd[first..], then lays them out on the field. The state machine runs
 * as follows: nextChooser hands the command menu to each living member in turn, and choose moves
 * through phases 0, 1 or 2 and then 3. After the last member has chosen, startRound fixes the turn
 * order and paint lets one fighter act every 12 frames. win or end writes HP and MP back into the
 * shared stats arrays and shows the result, and finish passes it to the script runner before close
 * clears the world's battle flags.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The battle that the script rows Battle, NoWinBattle, TeachBattle and CopyBattle start. Each
 * argument is one monster group "id|level|count", id being a monster book number. The party (the
 * party's roles, then the hero's deployed pets) stands on the right, the monsters on the left.
 * Each living member picks a command, then everyone acts in AGI order; a monster attacks a random
 * member. The waiting row gets the result as conditionMode: 2 win, 0 lose, 1 escape.
 *
 * phase: 0 command, 1 skill list, 2 item list, 3 target, 4 the round plays, 5 result shown.
 */
final class Battle {
    /**
     * Indexed by the cursor in phase 0, and choose reads that index: 0 attacks, 1 opens the skill
     * list, 2 opens the item list, 3 tries to escape.
     */
    private static final String[] COMMANDS = {"T\u1ea5n c\u00f4ng", "K\u1ef9 n\u0103ng", "V\u1eadt ph\u1ea9m", "Ch\u1ea1y tr\u1ed1n"};

    boolean active;
    /**
     * Foot points of the members, index for index; drawSide draws there and show puts the damage
     * badge above them.
     */
    int[] memberX, memberY;
    Fighter[] members;
    Fighter[] enemies;
    private int[] enemyX, enemyY;
    private GameplayScreen world;
    private Image background;
    byte phase;
    /**
     * chooser is the member picking a command. It is -1 before the first pick and members.length
     * or more once everyone has chosen.
     */
    private int chooser;
    /**
     * cursor is a row of COMMANDS or of the open list in phases 0 to 2, and an index into the
     * aimed side in phase 3.
     */
    private int cursor;
    // The command that waits for its target in phase 3.
    private byte pending;
    private int pendingId;
    /**
     * listIds and listNames are parallel arrays, rebuilt each time the skill or item list opens.
     */
    private short[] listIds;
    private String[] listNames;
    /**
     * Each row of order is {index, agility}. An index below members.length is a member, otherwise
     * it is enemies[index - members.length]; orderPos is the next row to act.
     */
    private short[][] order;
    private int orderPos;
    private int ticks;
    private String message;
    /**
     * The damage or heal badge: its value, the point above the target's head, the paints left (12,
     * counted down in paint), and its style (0 for hits, 1 for items).
     */
    private int hitValue, hitX, hitY, hitTicks, hitStyle;
    /**
     * 2 for a win, 0 for a loss, 1 for an escape; finish copies it into the runner's
     * conditionMode.
     */
    byte result;
    private String[] resultLines;

    Battle(String[] cmd, int first) {
        world = GameScreen2.instance.gameplayScreen;
        Vector side = new Vector();
        for (int i = 0; i < GameSession.party.length; i++) {
            Actor2 a = GameSession.party[i];
            // Roles keep current HP and MP at stats[3] and stats[5], while maximums and combat
            // values come from the derived slots 13 to 19.
            Fighter f = member(a.name, a.skills, a.stats, 3, 5);
            f.role = a;
            f.maxHp = a.stats[13];
            f.maxMp = a.stats[14];
            f.atk = a.stats[15];
            f.def = a.stats[16];
            f.matk = a.stats[17];
            f.mdef = a.stats[18];
            f.agi = a.stats[19];
            f.sprite = new AnimatedSprite2();
            f.sprite.load(a.spritePath);
            // Sequence 2 faces left, toward the monsters.
            f.sprite.setSequence(2);
            side.addElement(f);
        }
        CharacterData[] pets = UiUtil.getHeroPets();
        for (int i = 0; pets != null && i < pets.length; i++) {
            if (!pets[i].inBattle) continue;
            CharacterData p = pets[i];
            // Pets keep current HP and MP at stats[1] and stats[4], with their maximums at
            // stats[2] and stats[5].
            Fighter f = member(p.name, p.skills, p.stats, 1, 4);
            f.pet = p;
            f.maxHp = p.stats[2];
            f.maxMp = p.stats[5];
            f.atk = p.stats[7];
            f.def = p.stats[9];
            f.matk = p.stats[11];
            f.mdef = p.stats[13];
            f.agi = p.stats[15];
            f.sprite = UiUtil.createMonsterSprite(p.monsterId, true);
            side.addElement(f);
        }
        members = new Fighter[side.size()];
        side.copyInto(members);

        side = new Vector();
        for (int i = first; i < cmd.length; i++) {
            int[] group = ScriptParser.splitInts(cmd[i], "|");
            // The count column is optional. "7|3" gives one level-3 monster of book number 7, and
            // "7|3|2" gives two of them.
            for (int k = 0; k < (group.length > 2 ? group[2] : 1); k++) {
                side.addElement(monster(group[0], group[1]));
            }
        }
        enemies = new Fighter[side.size()];
        side.copyInto(enemies);

        // The party column sits at three quarters of the width and the monsters at one quarter.
        // Both spread between the message line and the command panel.
        int w = DeviceInfo.screenSize[0];
        int top = ScriptParser.lineHeight + 4;
        int bottom = DeviceInfo.screenSize[1] - panelHeight();
        memberX = new int[members.length];
        memberY = new int[members.length];
        place(members, memberX, memberY, w * 3 / 4, top, bottom);
        enemyX = new int[enemies.length];
        enemyY = new int[enemies.length];
        place(enemies, enemyX, enemyY, w / 4, top, bottom);
        background = ResourceCache.loadImage("/ft/battle.png");
        active = true;
        // Starting at -1 lets nextChooser's first increment land on member 0, or on the first
        // living member after it.
        chooser = -1;
        nextChooser();
    }

    /**
     * hpAt and mpAt record where HP and MP live in stats, so that act and end can write the values
     * back to the same slots.
     */
    private static Fighter member(String name, Skill[] skills, int[] stats, int hpAt, int mpAt) {
        Fighter f = new Fighter();
        f.name = name;
        f.skills = skills;
        f.stats = stats;
        f.hpAt = hpAt;
        f.mpAt = mpAt;
        f.hp = stats[hpAt];
        f.mp = stats[mpAt];
        return f;
    }

    /** A monster of a book number at a level: its name and growth rolls come from the pet table. */
    private static Fighter monster(int id, int level) {
        CharacterData m = new CharacterData();
        m.monsterId = id;
        m.stats = new int[21];
        UiUtil.applyPetStats(m);
        int[] growth = m.stats;
        Fighter f = new Fighter();
        f.name = m.name;
        f.monsterId = id;
        f.level = level;
        // For example, growth[3] = 5 at level 3 gives 5 * (3 + 2) = 25 HP. matk stays 0 because
        // monsters only ever attack.
        f.maxHp = f.hp = growth[3] * (level + 2);
        f.atk = growth[8] + level;
        f.def = growth[10] + level;
        f.mdef = growth[14] + level;
        f.agi = growth[16] + level;
        f.sprite = UiUtil.createMonsterSprite(id, false);
        return f;
    }

    // Foot points of one side, spread down the field; odd places step aside.
    private static void place(Fighter[] side, int[] xs, int[] ys, int x, int top, int bottom) {
        for (int i = 0; i < side.length; i++) {
            side[i].bodyHeight = side[i].sprite.animation != null ? side[i].sprite.getBounds()[3] : 24;
            xs[i] = x + (i % 2) * 16;
            // Example: with three fighters, top 20 and bottom 120, the feet land at 45, 70 and 95
            // plus half the body height. The x offsets are 0, 16 and 0.
            ys[i] = top + (bottom - top) * (i + 1) / (side.length + 1) + side[i].bodyHeight / 2;
        }
    }

    private static int panelHeight() {
        // Five text lines (the status line plus four list rows) with 8 px of padding.
        return ScriptParser.lineHeight * 5 + 8;
    }

    /** Damage of a hit: attack scaled by power (percent), less half the defence, plus roll; at least 1. */
    static int damage(int attack, int defence, int power, int roll) {
        // Examples: damage(40, 20, 100, 2) = 40 - 10 + 2 = 32, while damage(10, 40, 100, 0) would
        // be -10 and becomes 1.
        return Math.max(1, attack * power / 100 - defence / 2 + roll);
    }

    /** Rows {index, agility} of the living fighters, fastest first; the party's indices come first. */
    static short[][] turnOrder(Fighter[] party, Fighter[] foes) {
        short[][] rows = null;
        for (int i = 0; i < party.length + foes.length; i++) {
            Fighter f = i < party.length ? party[i] : foes[i - party.length];
            // Fallen fighters get no row, and agility is narrowed to a short to fit the row.
            if (f.hp > 0) rows = ScriptParser.append(rows, new short[] {(short) i, (short) f.agi});
        }
        UiUtil.sortRowsByKey(rows);
        return rows;
    }

    private static boolean alive(Fighter[] side) {
        for (int i = 0; i < side.length; i++) {
            if (side[i].hp > 0) return true;
        }
        return false;
    }

    private static Fighter anyAlive(Fighter[] side) {
        int[] living = null;
        for (int i = 0; i < side.length; i++) {
            if (side[i].hp > 0) living = ScriptParser.append(living, i);
        }
        // Callers reach this only while the side still has someone living, because step ends the
        // battle as soon as either side is wiped out.
        return side[living[UiUtil.randomInt(0, living.length)]];
    }

    private void nextChooser() {
        phase = 0;
        cursor = 0;
        // Skips fallen members. Running past the last one means every living member has chosen, so
        // the round starts.
        do {
            chooser++;
        } while (chooser < members.length && members[chooser].hp <= 0);
        if (chooser >= members.length) startRound();
    }

    private void startRound() {
        order = turnOrder(members, enemies);
        orderPos = 0;
        ticks = 0;
        phase = 4;
    }

    // The chosen command waits for a target: the monsters, or for an item the party.
    private void aim(int kind, int id) {
        pending = (byte) kind;
        pendingId = id;
        phase = 3;
        // An item aims at the party, starting on the chooser itself. Other commands start at -1 so
        // that moveCursor(1) lands on the first living monster.
        cursor = kind == 2 ? chooser : -1;
        if (kind != 2) moveCursor(1);
        message = "Ch\u1ecdn m\u1ee5c ti\u00eau";
    }

    private void moveCursor(int step) {
        // A side is set only in phase 3, so only target choice skips the fallen. Rows wrap by
        // modulo: with n = 4 and cursor 0, a step of -1 gives (0 - 1 + 4) % 4 = 3.
        Fighter[] side = phase == 3 ? (pending == 2 ? members : enemies) : null;
        int n = side != null ? side.length : phase == 0 ? COMMANDS.length : listIds.length;
        do {
            cursor = (cursor + step + n) % n;
        } while (side != null && side[cursor].hp <= 0);
    }

    void keyPressed(int key) {
        boolean ok = key == 8 || key == KeyMap.softLeftCode;
        if (phase == 5) {
            if (ok) finish();
            return;
        }
        // Keys do nothing while the round plays.
        if (phase == 4) return;
        if (key == 1 || key == 6) {
            moveCursor(key == 1 ? -1 : 1);
        } else if (key == KeyMap.softRightCode) {
            // The right soft key backs out of a list or target choice to the command menu. On the
            // menu itself it returns to the previous living member, whose earlier choice is
            // overwritten when it is made again.
            if (phase != 0) {
                phase = 0;
                cursor = 0;
                message = null;
            } else {
                int c = chooser;
                do {
                    c--;
                } while (c >= 0 && members[c].hp <= 0);
                if (c >= 0) chooser = c;
            }
        } else if (ok) {
            choose();
        }
    }

    private void choose() {
        Fighter f = members[chooser];
        if (phase == 3) {
            f.action = pending;
            f.actionId = pendingId;
            f.target = pending == 2 ? members[cursor] : enemies[cursor];
            message = null;
            nextChooser();
        } else if (phase == 1) {
            // The cost is checked again in act, which skips the action if the MP has fallen short
            // by then.
            if (f.mp < Skill.mpCosts[GameSession.findSkillIndex(listIds[cursor])]) {
                message = "Kh\u00f4ng \u0111\u1ee7 MP";
            } else {
                aim(1, listIds[cursor]);
            }
        } else if (phase == 2) {
            aim(2, listIds[cursor]);
        } else if (cursor == 0) {
            aim(0, 0);
        } else if (cursor == 1 || cursor == 2) {
            listIds = null;
            listNames = null;
            // The cursor test in each loop header means only the chosen list gets filled.
            for (int i = 0; cursor == 1 && f.skills != null && i < f.skills.length; i++) {
                int k = GameSession.findSkillIndex(f.skills[i].id);
                listIds = ScriptParser.append(listIds, f.skills[i].id);
                listNames = ScriptParser.append(listNames, Skill.names[k] + "  MP " + Skill.mpCosts[k]);
            }
            // Usable items (category 1) from the bag.
            for (int i = 0; cursor == 2 && GameSession.inventory != null && i < GameSession.inventory.length; i++) {
                int k = GameSession.findItemIndex(GameSession.inventory[i][0]);
                if (GameSession.itemCategories[k] == 1) {
                    listIds = ScriptParser.append(listIds, GameSession.inventory[i][0]);
                    listNames = ScriptParser.append(listNames, GameSession.itemNames[k] + "  x" + GameSession.inventory[i][1]);
                }
            }
            // An empty list leaves the member on the command menu with a message.
            if (listIds == null) {
                message = cursor == 1 ? "Kh\u00f4ng c\u00f3 k\u1ef9 n\u0103ng" : "Kh\u00f4ng c\u00f3 v\u1eadt ph\u1ea9m";
            } else {
                phase = (byte) cursor;
                cursor = 0;
                message = null;
            }
        } else if (world.teachBattle || world.scriptRunner.noWinBattle) {
            message = "Kh\u00f4ng th\u1ec3 ch\u1ea1y tr\u1ed1n!";
        } else if (UiUtil.randomInt(0, 2) == 0) {
            // end records result 1; the screen stays on the message until a confirm key reaches
            // finish.
            end(1, "Ch\u1ea1y tr\u1ed1n th\u00e0nh c\u00f4ng");
        } else {
            // A failed escape costs the party its round.
            for (int i = 0; i < members.length; i++) {
                // Action -1 makes act return false, so the members pass the round while the
                // monsters still act.
                members[i].action = -1;
            }
            message = "Ch\u1ea1y tr\u1ed1n th\u1ea5t b\u1ea1i";
            startRound();
        }
    }

    /** Updates the round, then draws the whole screen. */
    void paint(Graphics g) {
        // The battle logic is driven by painting: one fighter acts every 12 paints, and startRound
        // resets the counter.
        if (phase == 4 && ++ticks % 12 == 0) step();
        int w = DeviceInfo.screenSize[0];
        int h = DeviceInfo.screenSize[1];
        g.setColor(0x203048);
        g.fillRect(0, 0, w, h);
        if (background != null) g.drawImage(background, w / 2, 0, 17);
        // pending == 2 marks the party as the aimed side; otherwise the monsters are aimed.
        drawSide(g, members, memberX, memberY, pending == 2);
        drawSide(g, enemies, enemyX, enemyY, pending != 2);
        if (hitTicks > 0) {
            hitTicks--;
            UiUtil.drawNumberBadge(g, hitValue, hitX, hitY, null, hitStyle);
        }
        if (message != null) ScriptParser.drawText(g, message, w / 2, 2, 0xffffff, 0, 17);

        int top = h - panelHeight();
        int lh = ScriptParser.lineHeight;
        UiUtil.drawBorderedBox(g, 0, top, w - 1, panelHeight() - 1, 0x102040, 0xc0c8ff);
        // Phase 5 shows result lines, phase 0 the commands, phases 1 and 2 the open list, and
        // phase 3 no rows.
        String[] rows = phase == 5 ? resultLines : phase == 0 ? COMMANDS : phase == 1 || phase == 2 ? listNames : null;
        if (phase != 5) {
            // chooser can be past the end once everyone has chosen, so member 0's status is shown
            // then.
            Fighter f = members[chooser < members.length ? chooser : 0];
            g.setColor(0xffe070);
            g.drawString(f.name + "  HP " + f.hp + "/" + f.maxHp + "  MP " + f.mp + "/" + f.maxMp, 6, top + 3, 20);
        }
        // Four list rows, scrolled to keep the cursor in view.
        int first = phase == 5 ? 0 : Math.max(0, cursor - 3);
        for (int i = 0; rows != null && i < 4 && first + i < rows.length; i++) {
            // Result lines start at the panel top; other rows sit below the status line.
            int y = top + 3 + lh * (phase == 5 ? i : i + 1);
            if (phase != 5 && first + i == cursor) {
                ScriptParser.drawText(g, rows[first + i], 14, y, 16773120, 15867651, 20);
            } else {
                g.setColor(0xffffff);
                g.drawString(rows[first + i], 14, y, 20);
            }
        }
    }

    // The living fighters of a side with their HP bars; in phase 3 the aimed one is marked.
    private void drawSide(Graphics g, Fighter[] side, int[] xs, int[] ys, boolean aimed) {
        for (int i = 0; i < side.length; i++) {
            Fighter f = side[i];
            if (f.hp <= 0) continue;
            UiUtil.drawSprite(g, f.sprite, xs[i], ys[i], f.sprite.getSequenceIndex());
            g.setColor(0x400000);
            g.fillRect(xs[i] - 15, ys[i] + 2, 30, 3);
            g.setColor(0xff3030);
            // The bar is 30 * hp / maxHp pixels wide, e.g. 15 of 60 HP gives 7 px. Math.max keeps
            // a zero maximum from dividing by zero.
            g.fillRect(xs[i] - 15, ys[i] + 2, 30 * f.hp / Math.max(1, f.maxHp), 3);
            // Yellow marks the aimed target in phase 3; white marks the member choosing in phases
            // 0 to 3.
            if ((phase == 3 && aimed && i == cursor) || (phase < 4 && side == members && i == chooser)) {
                int y = ys[i] - f.bodyHeight - 3;
                g.setColor(phase == 3 && aimed && i == cursor ? 0xffff00 : 0xffffff);
                g.fillTriangle(xs[i] - 4, y - 6, xs[i] + 4, y - 6, xs[i], y);
            }
        }
    }

    // One fighter of the round acts; after the last one the party chooses again.
    private void step() {
        while (orderPos < order.length) {
            // Rows for fighters who have fallen or who cannot act are used up in the same tick, so
            // each call shows at most one action.
            int idx = order[orderPos++][0];
            Fighter f = idx < members.length ? members[idx] : enemies[idx - members.length];
            if (f.hp > 0 && act(f, idx < members.length)) {
                // The win or loss check follows every action, so the battle ends as soon as a side
                // is wiped out.
                if (!alive(enemies)) {
                    win();
                } else if (!alive(members)) {
                    end(0, "Th\u1ea5t b\u1ea1i...");
                }
                return;
            }
        }
        // After the last row, choosing starts again from the first living member.
        chooser = -1;
        nextChooser();
    }

    private boolean act(Fighter f, boolean ally) {
        if (!ally) {
            // Monsters pick a new random living target each turn rather than keeping one.
            f.action = 0;
            f.target = anyAlive(members);
        }
        Fighter t = f.target;
        // A fallen target: the next attack goes to another monster, the item to the user.
        if (t != null && t.hp <= 0) t = f.action == 2 ? f : anyAlive(enemies);
        if (f.action == 0) {
            message = f.name + " t\u1ea5n c\u00f4ng " + t.name;
            hit(t, damage(f.atk, t.def, 100, UiUtil.randomInRange(-f.atk / 10, f.atk / 10)));
        } else if (f.action == 1) {
            int k = GameSession.findSkillIndex(f.actionId);
            // Returning false makes step move on to the next row.
            if (f.mp < Skill.mpCosts[k]) return false;
            f.mp -= Skill.mpCosts[k];
            message = f.name + " d\u00f9ng " + Skill.names[k];
            hit(t, damage(f.matk, t.mdef, Skill.powers[k], UiUtil.randomInRange(-f.matk / 10, f.matk / 10)));
        } else if (f.action == 2) {
            if (GameSession.countItem(f.actionId) <= 0) return false;
            int hp = t.hp;
            // The item helpers work on the stats array, so the fighter's current HP and MP are
            // copied in first and read back afterwards.
            t.stats[t.hpAt] = t.hp;
            t.stats[t.mpAt] = t.mp;
            if (t.role != null) {
                GameSession.useItem(t.role, f.actionId);
            } else {
                GameSession.usePetItem(t.pet, f.actionId);
            }
            t.hp = t.stats[t.hpAt];
            t.mp = t.stats[t.mpAt];
            message = f.name + " d\u00f9ng " + GameSession.itemNames[GameSession.findItemIndex(f.actionId)];
            // The badge shows the change: healing from 30 to 80 HP shows 50.
            show(t, t.hp - hp, 1);
        } else {
            return false;
        }
        return true;
    }

    private void hit(Fighter t, int damage) {
        // HP never goes below 0, and drawSide hides a fighter at 0.
        t.hp = Math.max(0, t.hp - damage);
        show(t, -damage, 0);
    }

    private void show(Fighter t, int value, int style) {
        boolean ally = false;
        // Finds the target on either side so the badge appears above its head.
        for (int i = 0; i < members.length; i++) {
            if (members[i] == t) {
                ally = true;
                hitX = memberX[i];
                hitY = memberY[i] - t.bodyHeight;
            }
        }
        for (int i = 0; !ally && i < enemies.length; i++) {
            if (enemies[i] == t) {
                hitX = enemyX[i];
                hitY = enemyY[i] - t.bodyHeight;
            }
        }
        hitValue = value;
        hitStyle = style;
        hitTicks = 12;
    }

    // Every monster goes into the book; exp and gold go to the party, and living roles and pets level up.
    private void win() {
        int exp = 0;
        int gold = 0;
        for (int i = 0; i < enemies.length; i++) {
            // Two level-3 monsters give 300 exp and 60 gold. Every living member gets the full
            // exp, not a share.
            exp += 50 * enemies[i].level;
            gold += 10 * enemies[i].level;
            GameSession.addMonsterSeen(enemies[i].monsterId);
        }
        // end runs first, so HP and MP are written back before gainExp and resultLines starts with
        // the headline before the rewards are added.
        end(2, "Chi\u1ebfn th\u1eafng!");
        GameSession.gold += gold;
        resultLines = ScriptParser.append(resultLines, "Kinh nghi\u1ec7m +" + exp + "  Kim ti\u1ec1n +" + gold);
        for (int i = 0; i < members.length; i++) {
            // Fighter.stats is the role's or pet's own array, so stats[0] already shows the new
            // level after gainExp.
            if (members[i].hp > 0 && (members[i].role != null ? GameSession.gainExp(members[i].role, exp) : GameSession.gainPetExp(members[i].pet, exp)) > 0) {
                resultLines = ScriptParser.append(resultLines, members[i].name + " l\u00ean c\u1ea5p " + members[i].stats[0] + "!");
            }
        }
    }

    // The result is shown until fire; HP and MP go back now, a fallen member keeps 1 HP.
    private void end(int r, String text) {
        for (int i = 0; i < members.length; i++) {
            // Writes into the shared stats arrays so the party keeps its battle damage; a fallen
            // member keeps 1 HP.
            members[i].stats[members[i].hpAt] = Math.max(1, members[i].hp);
            members[i].stats[members[i].mpAt] = members[i].mp;
        }
        result = (byte) r;
        resultLines = new String[] {text};
        message = null;
        phase = 5;
    }

    // Hands the result to the waiting row; a real loss faints the leader for the defeat flow.
    private void finish() {
        ScriptRunner runner = world.scriptRunner;
        runner.conditionMode = result;
        // A loss in a no-win battle does not faint the leader.
        if (result == 0 && !runner.noWinBattle) GameSession.party[0].fainted = true;
        // Saves first, then close clears the flags and battleUi, then the music resumes before the
        // script continues past the battle row.
        GameSession.saveRoles(GameSession.party);
        close();
        world.playMusic();
        runner.finishCommand(0);
    }

    /** Ends the battle with no result (also GameEnd's call). */
    void close() {
        // Clears every battle flag on the world so that the next battle row starts fresh.
        active = false;
        world.teachBattle = false;
        world.battleFlag = false;
        world.copyBattle = false;
        world.scriptRunner.noWinBattle = false;
        world.battleUi = null;
    }
}
