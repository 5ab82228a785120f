/*
 * Keeps the whole game state in static fields and moves it between play and the record stores.
 * Party roles live as Actor2 objects, while RoleData snapshots in roleDatas keep roles that have
 * left the party; createRole and addRole restore from them. applyEquipBonuses derives the battle
 * stats 13..20 from the base stats and worn pieces, and it is rerun whenever levels or equipment
 * change. The bag, equipment lists, pets and tasks are arrays rebuilt one element larger or
 * smaller on each change. writeState serializes everything in a fixed order, readState reads it
 * back in that order, and a separate summary store holds each slot's date, hero, level and place.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Calendar;

import javax.microedition.lcdui.Image;

/**
 * The game's state: party, pets, bag, tasks, events, the world position and the save slots.
 * Tables: items /bin/item.txt, tasks /bin/task.txt, pets /bin/petdata.txt (see the loaders).
 */
public final class GameSession {
    // ---- party and roles ----
    public static Actor2[] party;
    /**
     * Kept parallel to party: appendRole and removePartyMember change both at the same index.
     */
    public static short[] partyIds;
    // The main character (1..3 are the three jobs).
    public static short heroId;
    public static RoleData[] roleDatas;
    public static String roleFlyBody;
    public static String[] roleRunBodies;

    // ---- pets and the monster book (book numbers 1..365) ----
    public static CharacterData[] pets;
    public static short[] seenMonsterIds;
    /**
     * Indexed by book number minus one (see addMonsterSeen), so book numbers must lie in 1..365.
     */
    public static boolean[] newMonsterFlags = new boolean[365];

    // ---- bag: rows {itemId, count}; equipment per slot type 0..5 ----
    public static short[][] inventory;
    public static int gold;
    /**
     * For each type t (equipment type minus one), bagEquipIds[t][i] is the id of bagEquips[t][i];
     * every add and remove here changes both at the same index. A type list is null until its
     * first piece arrives.
     */
    public static short[][] bagEquipIds = new short[6][];
    public static Equip[][] bagEquips = new Equip[6][];

    // ---- item table, row-aligned, index = findItemIndex(id) ----
    public static short[] itemIds;
    public static String[] itemNames;
    public static String[] itemDescriptions;
    public static short[] itemPrices;
    public static short[] itemSellPrices;
    // 1 usable, 2 material, 3 quest, 4 used at once on the hero, 5 gem.
    public static byte[] itemCategories;
    // "type,value" (1 attack, 2 defense, 3 magic attack, 4 magic defense, 5 agility, 6 HP, 7 MP,
    // 9 critical) or "-1".
    public static String[] itemEffects;
    public static Image[] itemIcons;
    /**
     * Kept only so loadItemIcons can load the icons later, after the table is read.
     */
    private static String[] itemIconPaths;

    // ---- tasks and events ----
    public static Task[] tasks;
    public static short[] activeTaskIds;
    /**
     * Event ids that isEventRemoved reports as gone; they are saved as ints.
     */
    public static int[] removedEventIds;

    // ---- world ----
    // The current scene id.
    public static short sceneId;
    // The current scene's name, shown in the save slots.
    public static String sceneName = "";
    // Cached /bin/sceneChange.bin.
    public static String sceneChangeText;
    // The story stage.
    public static byte storyStage;
    // 1 = saving is refused here.
    public static byte sceneType;
    public static boolean inMaze;
    public static int mazeFloor;
    public static int mazeRewardLevel;
    public static int mazeLevel;
    public static String[] mazeGates;
    public static String[] mazeYs;
    public static short[] mazeSpawns;
    public static short[][] mazeWalls;
    public static short liveBackScene;
    public static byte liveBackPos;
    public static boolean pendingSave;
    // Music volume 0..100.
    public static int volume;
    public static String[] tips;
    public static byte tipIndex;
    public static String colorTable;

    // ---- save slots: one store per slot and a summary store ----
    public static String saveStoreName = "T\u00f3m t\u1eaft d\u1eef li\u1ec7u";
    public static String saveStoreSlot1 = "\u00d4 d\u1eef li\u1ec7u 1";
    public static String saveStoreSlot2 = "\u00d4 d\u1eef li\u1ec7u 2";
    public static String saveStoreSlot3 = "\u00d4 d\u1eef li\u1ec7u 3";
    public static boolean hasSaveData;
    /**
     * One entry per slot 0..2; the other summary arrays are meaningful for a slot only when its
     * slotUsed entry is 1.
     */
    public static byte[] slotUsed = new byte[3];
    public static int[] saveYears = new int[3];
    public static int[] saveMonths = new int[3];
    public static int[] saveDays = new int[3];
    public static int[] saveHours = new int[3];
    public static int[] saveMinutes = new int[3];
    public static byte[] savedCharacterIds = new byte[3];
    public static int[] saveLevels = new int[3];
    public static String[] saveLocations = new String[3];

    // Suit pieces per job (the equipment panel shows the same ids) and their 2/4/6-piece bonuses.
    private static final short[][] SUITS = { { 6, 26, 39, 52, 58, 64 }, { 13, 32, 45, 51, 57, 63 }, { 21, 34, 47, 53, 59, 65 } };

    // ==== new game ====

    /** New game: the hero (role 1) alone in the party, in scene 1, with 500 gold. */
    public static void newGame() {
        // The reset comes first so that party is null, which makes appendRole take the hero as
        // leader and set the run and flight bodies from it.
        resetSession();
        heroId = 1;
        Actor2 hero = createRole(heroId);
        appendRole(hero);
        PlayerData.playerName = hero.name;
        sceneId = 1;
        gold = 500;
    }

    /** Clears the session before another slot is loaded or the title comes back. */
    public static void resetSession() {
        // Only game progress is cleared; the loaded item and equipment tables, the save summary
        // arrays, volume, tips and the maze gates keep their values.
        party = null;
        partyIds = null;
        heroId = 0;
        roleDatas = null;
        pets = null;
        seenMonsterIds = null;
        newMonsterFlags = new boolean[365];
        inventory = null;
        gold = 0;
        bagEquipIds = new short[6][];
        bagEquips = new Equip[6][];
        tasks = null;
        activeTaskIds = null;
        removedEventIds = null;
        sceneId = 0;
        sceneName = "";
        storyStage = 0;
        sceneType = 0;
        inMaze = false;
        mazeFloor = 0;
        mazeWalls = null;
        mazeYs = null;
        liveBackScene = 0;
        liveBackPos = 0;
        pendingSave = false;
    }

    // ==== roles ====

    /** An Actor2 for a role id from the role table, or as saved in roleDatas. */
    public static Actor2 createRole(int roleId) {
        Actor2 a = new Actor2();
        a.roleId = (short) roleId;
        // With no table row the actor keeps Actor2's defaults, and only a snapshot, if one exists,
        // fills it.
        String[] row = CharacterTable.find(roleId);
        if (row != null) {
            a.name = row[1];
            a.spritePath = row[3];
            a.jobIndex = ScriptParser.parseByte(row[4]);
            a.jobRank = ScriptParser.parseByte(row[5]);
            // Columns 6 to 13 fill the base stats: 6 level into stats[0], 7 base max HP into 4, 8
            // base max MP into 6, 9 to 12 attack, defense, magic attack and magic defense into
            // 7..10, and 13 agility into 12.
            a.stats[0] = ScriptParser.parseInt(row[6]);
            a.stats[4] = ScriptParser.parseInt(row[7]);
            a.stats[6] = ScriptParser.parseInt(row[8]);
            for (int i = 0; i < 4; i++) {
                a.stats[7 + i] = ScriptParser.parseInt(row[9 + i]);
            }
            a.stats[12] = ScriptParser.parseInt(row[13]);
            // Exp needed for the next level is 100 × level, the same rule levelUp keeps; a role at
            // level 3 needs 300.
            a.stats[2] = 100 * a.stats[0];
            // Column 14 is a comma list of starting skill ids; entries of 0 or below are skipped,
            // and every kept skill starts at level 1.
            short[] skillIds = ScriptParser.splitShorts(row[14], ",");
            for (int i = 0; i < skillIds.length; i++) {
                if (skillIds[i] > 0) {
                    addRoleSkill(a, skillIds[i], 1);
                }
            }
            a.sprite = new AnimatedSprite2();
            // Width and height come from entries 2 and 3 of the sprite's bounds, and only when
            // load succeeds; otherwise they keep their defaults.
            if (a.sprite.load(a.spritePath)) {
                short[] box = a.sprite.getBounds();
                a.width = box[2];
                a.height = box[3];
            }
        }
        // A snapshot replaces the table stats, equipment and skills, so a role seen before comes
        // back as it left. Without one, the derived stats are computed and current HP and MP start
        // at the new maximums.
        RoleData d = findRoleData(roleId);
        if (d != null) {
            restoreRole(a, d);
        } else {
            applyEquipBonuses(a);
            a.stats[3] = a.stats[13];
            a.stats[5] = a.stats[14];
        }
        a.refresh();
        return a;
    }

    /** A role that appears on the map: restored from its snapshot, or snapshotted now. */
    public static void addRole(Actor2 a) {
        // The first time a role id appears, its current values become its snapshot; every later
        // call restores the actor from that snapshot instead.
        RoleData d = findRoleData(a.roleId);
        if (d != null) {
            restoreRole(a, d);
        } else {
            saveRoles(new Actor2[] { a });
        }
    }

    public static void appendRole(Actor2 a) {
        // The first role taken on leads (a new game, a load, a changed leader): its bodies for Flight and Landing.
        if (party == null) {
            String[] row = CharacterTable.find(a.roleId);
            roleRunBodies = new String[] { a.spritePath };
            roleFlyBody = row != null && row.length > 15 ? row[15] : a.spritePath;
        }
        Actor2[] list = new Actor2[party == null ? 1 : party.length + 1];
        if (party != null) {
            System.arraycopy(party, 0, list, 0, party.length);
        }
        list[list.length - 1] = a;
        party = list;
        partyIds = ScriptParser.append(partyIds, a.roleId);
    }

    /** Takes the role out of the party; returns it, or null when it was not in the party. */
    public static Actor2 removePartyMember(int roleId) {
        // Only the first member with the id is removed. It is snapshotted first, so a later
        // createRole or addRole gets back its current stats, equipment and skills.
        for (int i = 0; party != null && i < party.length; i++) {
            if (party[i].roleId == roleId) {
                Actor2 gone = party[i];
                saveRoles(new Actor2[] { gone });
                Actor2[] list = new Actor2[party.length - 1];
                System.arraycopy(party, 0, list, 0, i);
                // Copies the members after i one place down. Removing the last member leaves party
                // as a zero-length array, not null.
                System.arraycopy(party, i + 1, list, i, list.length - i);
                party = list;
                partyIds = ScriptParser.removeAt(partyIds, i);
                return gone;
            }
        }
        return null;
    }

    /** Max HP/MP and the battle stats (13..20) from the base stats, worn pieces and suit. */
    public static void applyEquipBonuses(Actor2 a) {
        int[] s = a.stats;
        // Starts from the base stats at 4, 6, 7..10 and 12; critical has no base value and starts
        // at 0.
        int hp = s[4], mp = s[6], atk = s[7], def = s[8], matk = s[9], mdef = s[10], agi = s[12], crit = 0;
        int suit = 0;
        for (int i = 0; i < 6; i++) {
            Equip e = a.equipment[i];
            if (e != null) {
                atk += e.getAttack();
                def += e.getDefense();
                matk += e.getMagicAttack();
                mdef += e.getMagicDefense();
                agi += e.agility + e.bonusAgility;
                hp += e.getMaxHp();
                mp += e.bonusMp;
                crit += e.bonusCritical;
                // Suit pieces count only for jobs 1..3, and only when the worn id appears in that
                // job's SUITS row.
                if (a.jobIndex >= 1 && a.jobIndex <= 3 && ScriptParser.contains(SUITS[a.jobIndex - 1], e.id)) {
                    suit++;
                }
            }
        }
        // The thresholds add up: a job 1 role wearing 4 suit pieces gets +150 HP and +50 attack,
        // but not the critical bonus, which needs 6.
        if (a.jobIndex == 1) {
            hp += suit >= 2 ? 150 : 0;
            atk += suit >= 4 ? 50 : 0;
            crit += suit >= 6 ? 5 : 0;
        } else if (a.jobIndex == 2) {
            hp += suit >= 2 ? 80 : 0;
            agi += suit >= 4 ? 30 : 0;
            mp += suit >= 6 ? 50 : 0;
        } else if (a.jobIndex == 3) {
            mp += suit >= 2 ? 150 : 0;
            matk += suit >= 4 ? 60 : 0;
            crit += suit >= 6 ? 5 : 0;
        }
        s[13] = hp;
        s[14] = mp;
        s[15] = atk;
        s[16] = def;
        s[17] = matk;
        s[18] = mdef;
        s[19] = agi;
        s[20] = crit;
        // After a piece comes off, current HP and MP are lowered to the new maximums; they are
        // never raised here.
        if (s[3] > hp) {
            s[3] = hp;
        }
        if (s[5] > mp) {
            s[5] = mp;
        }
    }

    /** Snapshots roles into roleDatas, keyed by roleId. */
    public static void saveRoles(Actor2[] list) {
        // A null list does nothing. A role with no snapshot gets a new RoleData appended to
        // roleDatas.
        for (int i = 0; list != null && i < list.length; i++) {
            Actor2 a = list[i];
            RoleData d = findRoleData(a.roleId);
            if (d == null) {
                d = new RoleData();
                d.roleId = a.roleId;
                RoleData[] datas = new RoleData[roleDatas == null ? 1 : roleDatas.length + 1];
                if (roleDatas != null) {
                    System.arraycopy(roleDatas, 0, datas, 0, roleDatas.length);
                }
                datas[datas.length - 1] = d;
                roleDatas = datas;
            }
            // Stats are copied, so later changes to the actor do not reach the snapshot. The
            // equipment slots are new arrays that hold the same Equip objects, and the skills
            // array is shared by reference.
            d.attributes = copy(a.stats);
            d.jobRank = a.jobRank;
            d.equipment = new Equip[6];
            System.arraycopy(a.equipment, 0, d.equipment, 0, 6);
            d.equippedIds = new short[6];
            System.arraycopy(a.equippedIds, 0, d.equippedIds, 0, 6);
            d.skills = a.skills;
        }
    }

    private static RoleData findRoleData(int roleId) {
        for (int i = 0; roleDatas != null && i < roleDatas.length; i++) {
            if (roleDatas[i].roleId == roleId) {
                return roleDatas[i];
            }
        }
        return null;
    }

    private static void restoreRole(Actor2 a, RoleData d) {
        // Stats are copied here too, so actor and snapshot never share one array; the equipment
        // slots are copied into the actor's own arrays.
        a.stats = copy(d.attributes);
        a.jobRank = d.jobRank;
        System.arraycopy(d.equipment, 0, a.equipment, 0, 6);
        System.arraycopy(d.equippedIds, 0, a.equippedIds, 0, 6);
        a.skills = d.skills;
    }

    private static int[] copy(int[] v) {
        int[] c = new int[v.length];
        System.arraycopy(v, 0, c, 0, v.length);
        return c;
    }

    /** After a failed process: the party stands up with full HP and MP. */
    public static void restoreAllRoles() {
        // Refills up to the derived maximums in 13 and 14, so applyEquipBonuses must already have
        // run for each member.
        for (int i = 0; party != null && i < party.length; i++) {
            party[i].fainted = false;
            party[i].weak = false;
            party[i].stats[3] = party[i].stats[13];
            party[i].stats[5] = party[i].stats[14];
        }
    }

    /** Adds exp to a role and levels it up while the exp reaches the next level; returns the levels gained. */
    public static int gainExp(Actor2 a, int exp) {
        // stats[1] is current exp and stats[2] the amount needed. Example: at level 1 with 50 exp,
        // gaining 300 gives 350. That passes 100, leaving 250 at level 2 (needs 200). That passes
        // 200, leaving 50 at level 3 (needs 300). The result is 2 levels gained.
        int levels = 0;
        a.stats[1] += exp;
        while (a.stats[1] >= a.stats[2]) {
            a.stats[1] -= a.stats[2];
            levelUp(a);
            levels++;
        }
        return levels;
    }

    /** One level more: base stats grow, and HP and MP are refilled. */
    public static void levelUp(Actor2 a) {
        // Each level adds 12 base max HP, 4 base max MP, 2 to each of attack, defense, magic
        // attack and magic defense, and 1 agility. Derived stats are recomputed before the refill,
        // so the refill reaches the new maximums including equipment.
        int[] s = a.stats;
        s[0]++;
        s[2] = 100 * s[0];
        s[4] += 12;
        s[6] += 4;
        s[7] += 2;
        s[8] += 2;
        s[9] += 2;
        s[10] += 2;
        s[12] += 1;
        applyEquipBonuses(a);
        s[3] = s[13];
        s[5] = s[14];
    }

    /**
     * Adds exp to a pet (stats[19], the next level at stats[20], as the pet panel shows them) on a
     * role's curve; each level adds the growth rolls to its maximums and attributes and refills HP
     * and MP. Returns the levels gained.
     */
    public static int gainPetExp(CharacterData p, int exp) {
        // Pet stats layout: 0 level, 1 HP, 2 max HP, 3 HP growth, 4 MP, 5 max MP, 6 MP growth,
        // 7..16 attribute and growth pairs. Example: a level 1 pet needing 100, given 180 exp,
        // reaches level 2 with 80 exp and needs 200 next.
        int levels = 0;
        int[] s = p.stats;
        s[19] += exp;
        while (s[19] >= s[20]) {
            s[19] -= s[20];
            s[0]++;
            s[20] = 100 * s[0];
            s[2] += s[3];
            s[5] += s[6];
            // i runs 7, 9, 11, 13, 15, so each attribute at an odd index grows by the growth value
            // just after it, up to stats[16].
            for (int i = 7; i <= 15; i += 2) {
                s[i] += s[i + 1];
            }
            s[1] = s[2];
            s[4] = s[5];
            levels++;
        }
        return levels;
    }

    // ==== skills ====

    public static boolean hasSkill(Actor2 a, int skillId) {
        for (int i = 0; a.skills != null && i < a.skills.length; i++) {
            if (a.skills[i].id == skillId) {
                return true;
            }
        }
        return false;
    }

    public static void addRoleSkill(Actor2 a, int skillId, int level) {
        // There is no duplicate check; adding an id already held gives the role two entries.
        a.skills = appendSkill(a.skills, Skill.create(skillId, level));
    }

    public static void removeRoleSkill(Actor2 a, int skillId) {
        // Only the first skill with the id is removed. If it was the only skill, list stays null
        // and a.skills becomes null, which the loops here accept.
        for (int i = 0; a.skills != null && i < a.skills.length; i++) {
            if (a.skills[i].id == skillId) {
                Skill[] list = null;
                for (int k = 0; k < a.skills.length; k++) {
                    if (k != i) {
                        list = appendSkill(list, a.skills[k]);
                    }
                }
                a.skills = list;
                return;
            }
        }
    }

    public static void learnPetSkill(CharacterData pet, int skillId) {
        pet.skills = appendSkill(pet.skills, Skill.create(skillId, 1));
    }

    private static Skill[] appendSkill(Skill[] list, Skill s) {
        Skill[] out = new Skill[list == null ? 1 : list.length + 1];
        if (list != null) {
            System.arraycopy(list, 0, out, 0, list.length);
        }
        out[out.length - 1] = s;
        return out;
    }

    public static int findSkillIndex(int id) {
        // Loads the skill names first so that Skill.ids is filled; returns -1 for an unknown id.
        Skill.loadNames();
        for (int i = 0; i < Skill.ids.length; i++) {
            if (Skill.ids[i] == id) {
                return i;
            }
        }
        return -1;
    }

    // ==== pets ====

    /**
     * A new pet of a book number, owned by owner (-1: the current hero). Its row in
     * /bin/petdata.txt gives its names (col 0), evolution data (col 1) and element levels (col 2).
     */
    public static void addPet(int monsterId, int owner) {
        CharacterData p = new CharacterData();
        p.monsterId = monsterId;
        p.stats = new int[21];
        // A negative owner means the current hero.
        p.ownerId = (byte) (owner < 0 ? heroId : owner);
        // saveId becomes one more than the largest held, so ids stay distinct from those of
        // existing pets even after removals leave gaps.
        for (int i = 0; pets != null && i < pets.length; i++) {
            p.saveId = Math.max(p.saveId, pets[i].saveId);
        }
        p.saveId++;
        // The decoded pair gives the form in info[0] and the 1-based petdata row in info[1].
        short[] info = UiUtil.decodeSpawnId(monsterId);
        p.form = (byte) info[0];
        // The pet table is parsed again on every call; it is not cached.
        String[][] rows = ScriptParser.parseTable(ScriptParser.readText("/bin/petdata.bin"), "petdata", "end", null, "\t");
        String[] row = rows[info[1] - 1];
        // maxForm is the number of '|'-separated names in column 0.
        p.maxForm = (byte) ScriptParser.split(row[0], "|").length;
        p.evolveData = row[1];
        p.statusLevels = new byte[4];
        for (int i = 0; i < 4; i++) {
            // Column 2 holds four characters, each a digit or 'a' for 10; for example "3a05" gives
            // levels 3, 10, 0 and 5.
            char c = row[2].charAt(i);
            p.statusLevels[i] = (byte) (c == 'a' ? 10 : c - '0');
        }
        UiUtil.applyPetStats(p);
        int[] s = p.stats;
        s[0] = 1;
        // Level 1. Max HP and HP start at 10 × stats[3] and MP at 10 × stats[6], both set by
        // applyPetStats; a growth of 8 starts HP at 80.
        s[2] = s[1] = 10 * s[3];
        s[5] = s[4] = 10 * s[6];
        // Each attribute starts equal to its growth value.
        for (int i = 7; i <= 15; i += 2) {
            s[i] = s[i + 1];
        }
        s[17] = 2;
        // 100 exp to level 2, matching the role curve at level 1.
        s[20] = 100;
        CharacterData[] list = new CharacterData[pets == null ? 1 : pets.length + 1];
        if (pets != null) {
            System.arraycopy(pets, 0, list, 0, pets.length);
        }
        list[list.length - 1] = p;
        pets = list;
        // Getting a pet also marks its book number as seen.
        addMonsterSeen(monsterId);
    }

    public static boolean hasPet(int monsterId) {
        for (int i = 0; pets != null && i < pets.length; i++) {
            if (pets[i].monsterId == monsterId) {
                return true;
            }
        }
        return false;
    }

    // Pets live in pets and are stored with the slot, so there is no stored copy to drop here: the
    // callers' removePet, which follows, drops the pet from pets.
    public static void removeSavedPet(int saveId) {
    }

    public static void removePet(int saveId) {
        // Removes only the first pet with the saveId; pets becomes null when the last one goes.
        for (int i = 0; pets != null && i < pets.length; i++) {
            if (pets[i].saveId == saveId) {
                CharacterData[] list = null;
                if (pets.length > 1) {
                    list = new CharacterData[pets.length - 1];
                    System.arraycopy(pets, 0, list, 0, i);
                    System.arraycopy(pets, i + 1, list, i, list.length - i);
                }
                pets = list;
                return;
            }
        }
    }

    /** Keeps the given pets in pets (they are the same objects, so only missing ones are added). */
    public static void savePets(CharacterData[] list) {
        for (int i = 0; list != null && i < list.length; i++) {
            boolean held = false;
            for (int k = 0; pets != null && k < pets.length; k++) {
                // Compares by identity, not by content, so an equal-looking copy counts as missing
                // and is added.
                held |= pets[k] == list[i];
            }
            if (!held) {
                CharacterData[] out = new CharacterData[pets == null ? 1 : pets.length + 1];
                if (pets != null) {
                    System.arraycopy(pets, 0, out, 0, pets.length);
                }
                out[out.length - 1] = list[i];
                pets = out;
            }
        }
    }

    /** Uses an item on a pet: effect 6 heals HP, 7 restores MP. */
    public static void usePetItem(CharacterData pet, int itemId) {
        // The item must be in the table, since k = -1 would throw. Example: effect "6,50" adds 50
        // HP, capped at max HP in stats[2]; any other type only uses up the item.
        int k = findItemIndex(itemId);
        int[] e = ScriptParser.splitInts(itemEffects[k], ",");
        if (e[0] == 6) {
            pet.stats[1] = Math.min(pet.stats[2], pet.stats[1] + e[1]);
        } else if (e[0] == 7) {
            pet.stats[4] = Math.min(pet.stats[5], pet.stats[4] + e[1]);
        }
        // The item is used up even when its effect type changes nothing.
        removeItem(itemId, 1);
    }

    /** Marks a book number as seen (the book then names it), with its NEW flag. */
    public static void addMonsterSeen(int monsterId) {
        // Only the first sighting sets the NEW flag.
        if (!ScriptParser.contains(seenMonsterIds, monsterId)) {
            seenMonsterIds = ScriptParser.append(seenMonsterIds, monsterId);
            newMonsterFlags[monsterId - 1] = true;
        }
    }

    // ==== items ====

    /**
     * Reads /bin/item.txt once. Row columns, TAB separated: id, name, category, price, sell price,
     * effect, icon path, description.
     */
    public static void loadItemTable() {
        // itemIds is the loaded flag and is assigned last, so a failed parse is retried on the
        // next call.
        if (itemIds != null) {
            return;
        }
        String[][] rows = ScriptParser.parseTable(ScriptParser.readText("/bin/item.bin"), "item", "end", null, "\t");
        int n = rows == null ? 0 : rows.length;
        short[] ids = new short[n];
        itemNames = new String[n];
        itemCategories = new byte[n];
        itemPrices = new short[n];
        itemSellPrices = new short[n];
        itemEffects = new String[n];
        itemIconPaths = new String[n];
        itemDescriptions = new String[n];
        for (int i = 0; i < n; i++) {
            ids[i] = ScriptParser.parseShort(rows[i][0]);
            itemNames[i] = rows[i][1];
            itemCategories[i] = ScriptParser.parseByte(rows[i][2]);
            itemPrices[i] = ScriptParser.parseShort(rows[i][3]);
            itemSellPrices[i] = ScriptParser.parseShort(rows[i][4]);
            itemEffects[i] = rows[i][5];
            itemIconPaths[i] = rows[i][6];
            itemDescriptions[i] = rows[i][7];
        }
        itemIds = ids;
    }

    public static void loadItemIcons() {
        loadItemTable();
        // Icons are loaded only once; later calls return at once.
        if (itemIcons != null) {
            return;
        }
        itemIcons = new Image[itemIds.length];
        for (int i = 0; i < itemIds.length; i++) {
            itemIcons[i] = ResourceCache.loadImage(itemIconPaths[i]);
        }
    }

    public static int findItemIndex(int id) {
        loadItemTable();
        for (int i = 0; i < itemIds.length; i++) {
            if (itemIds[i] == id) {
                return i;
            }
        }
        return -1;
    }

    public static void addItem(int id, int qty) {
        // An id already in the bag only has its count raised; a new id gets a row appended at the
        // end.
        for (int i = 0; inventory != null && i < inventory.length; i++) {
            if (inventory[i][0] == id) {
                inventory[i][1] += qty;
                return;
            }
        }
        inventory = ScriptParser.append(inventory, new short[] { (short) id, (short) qty });
    }

    public static void removeItem(int id, int qty) {
        for (int i = 0; inventory != null && i < inventory.length; i++) {
            if (inventory[i][0] == id) {
                // The row is dropped once its count reaches zero or less, so removing more than is
                // held just drops the row; an absent id changes nothing.
                inventory[i][1] -= qty;
                if (inventory[i][1] <= 0) {
                    inventory = ScriptParser.removeAt(inventory, i);
                }
                return;
            }
        }
    }

    public static int countItem(int id) {
        for (int i = 0; inventory != null && i < inventory.length; i++) {
            if (inventory[i][0] == id) {
                return inventory[i][1];
            }
        }
        return 0;
    }

    /** Whether a piece of equipment with this id is in the equipment bag (the forge's base piece). */
    public static boolean hasEquipInBag(int id) {
        for (int i = 0; i < bagEquipIds.length; i++) {
            if (ScriptParser.contains(bagEquipIds[i], id)) {
                return true;
            }
        }
        return false;
    }

    /** Bag rows of one category (the buyer compares it with the bag size). */
    public static int countItemsInCategory(int category) {
        int n = 0;
        for (int i = 0; inventory != null && i < inventory.length; i++) {
            // Every bag id must be in the item table, since a -1 index would throw.
            int k = findItemIndex(inventory[i][0]);
            if (itemCategories[k] == category) {
                n++;
            }
        }
        return n;
    }

    /** Uses an item on a role: item 16 gives a pet, effect 6 heals HP, 7 restores MP. */
    public static void useItem(Actor2 a, int itemId) {
        // Item 16 gives the hero a pet whose book number UiUtil.randomInRange(1, 6) picks; like
        // every other item, it is then used up.
        if (itemId == 16) {
            addPet(UiUtil.randomInRange(1, 6), -1);
        } else {
            int k = findItemIndex(itemId);
            int[] e = ScriptParser.splitInts(itemEffects[k], ",");
            if (e[0] == 6) {
                // Heals the role's current HP in stats[3], capped at its derived max in stats[13];
                // MP works the same way with 5 and 14.
                a.stats[3] = Math.min(a.stats[13], a.stats[3] + e[1]);
            } else if (e[0] == 7) {
                a.stats[5] = Math.min(a.stats[14], a.stats[5] + e[1]);
            }
        }
        removeItem(itemId, 1);
    }

    // ==== equipment ====

    public static int findEquipIndex(int id) {
        Equip.loadEquipTable();
        for (int i = 0; i < Equip.ids.length; i++) {
            if (Equip.ids[i] == id) {
                return i;
            }
        }
        return -1;
    }

    /** A new piece of the table id into the bag list of its type. */
    public static void addEquipment(int id) {
        Equip e = Equip.create(id);
        // The table type minus one picks the list: a weapon (1) goes to list 0, a ring (6) to list
        // 5.
        int type = Equip.equipTypes[findEquipIndex(id)] - 1;
        bagEquips[type] = appendEquip(bagEquips[type], e);
        bagEquipIds[type] = ScriptParser.append(bagEquipIds[type], id);
    }

    /** Removes one piece with the id, from the bag, else from a party member. */
    public static void removeEquip(int id) {
        // Searches the bag type by type first, then the party's worn slots. Only the first match
        // is removed, and taking it off a member recomputes that member's stats.
        for (int t = 0; t < 6; t++) {
            for (int i = 0; bagEquipIds[t] != null && i < bagEquipIds[t].length; i++) {
                if (bagEquipIds[t][i] == id) {
                    bagEquipIds[t] = ScriptParser.removeAt(bagEquipIds[t], i);
                    bagEquips[t] = removeEquipAt(bagEquips[t], i);
                    return;
                }
            }
        }
        for (int k = 0; party != null && k < party.length; k++) {
            for (int t = 0; t < 6; t++) {
                if (party[k].equippedIds[t] == id) {
                    party[k].equippedIds[t] = 0;
                    party[k].equipment[t] = null;
                    applyEquipBonuses(party[k]);
                    return;
                }
            }
        }
    }

    /** list without e; e's id leaves bagEquipIds[type] at the same place. */
    public static Equip[] removeEquip(Equip[] list, Equip e, int type) {
        // Matches by identity and drops the id at the same index, keeping both lists aligned. An
        // absent piece returns list unchanged, and the caller must store the result in
        // bagEquips[type].
        for (int i = 0; list != null && i < list.length; i++) {
            if (list[i] == e) {
                bagEquipIds[type] = ScriptParser.removeAt(bagEquipIds[type], i);
                return removeEquipAt(list, i);
            }
        }
        return list;
    }

    /** list without the piece at idx; null when nothing is left. */
    public static Equip[] removeEquipAt(Equip[] list, int idx) {
        // An emptied list becomes null, as type lists are before their first piece; idx must be a
        // valid index.
        if (list.length == 1) {
            return null;
        }
        Equip[] out = new Equip[list.length - 1];
        System.arraycopy(list, 0, out, 0, idx);
        System.arraycopy(list, idx + 1, out, idx, out.length - idx);
        return out;
    }

    public static Equip[] appendEquip(Equip[] list, Equip e) {
        Equip[] out = new Equip[list == null ? 1 : list.length + 1];
        if (list != null) {
            System.arraycopy(list, 0, out, 0, list.length);
        }
        out[out.length - 1] = e;
        return out;
    }

    /** True when a party member wears the equipment id. */
    public static boolean isItemEquipped(int equipId) {
        // Checks only the party's worn ids, not the equipment held in snapshots in roleDatas.
        for (int k = 0; party != null && k < party.length; k++) {
            if (ScriptParser.contains(party[k].equippedIds, equipId)) {
                return true;
            }
        }
        return false;
    }

    // ==== tasks and events ====

    /** Adds a task from /bin/task.txt (columns: id, type, abandonable, name, description, rewards). */
    public static void addTask(int id) {
        // A task already in the list, finished or not, is not added again.
        for (int i = 0; tasks != null && i < tasks.length; i++) {
            if (tasks[i].id == id) {
                return;
            }
        }
        // The task table is parsed on each call; an id that is not in it adds nothing.
        String[][] rows = ScriptParser.parseTable(ScriptParser.readText("/bin/task.bin"), "task", "end", null, "\t");
        for (int i = 0; rows != null && i < rows.length; i++) {
            if (ScriptParser.parseInt(rows[i][0]) == id) {
                Task t = new Task();
                t.id = (short) id;
                t.type = ScriptParser.parseByte(rows[i][1]);
                t.abandonable = ScriptParser.parseByte(rows[i][2]);
                t.name = rows[i][3];
                t.description = rows[i][4];
                t.rewards = rows[i][5];
                // A new task starts in state 1 and is also listed in activeTaskIds.
                t.state = 1;
                Task[] list = new Task[tasks == null ? 1 : tasks.length + 1];
                if (tasks != null) {
                    System.arraycopy(tasks, 0, list, 0, tasks.length);
                }
                list[list.length - 1] = t;
                tasks = list;
                activeTaskIds = ScriptParser.append(activeTaskIds, id);
                return;
            }
        }
    }

    /**
     * Ends a task: finished, it is marked completed and its rewards are given (once); abandoned,
     * it leaves the list. Either way it is no longer active.
     */
    public static void completeTask(int id, boolean finished) {
        for (int i = 0; activeTaskIds != null && i < activeTaskIds.length; i++) {
            if (activeTaskIds[i] == id) {
                activeTaskIds = ScriptParser.removeAt(activeTaskIds, i);
                break;
            }
        }
        for (int i = 0; tasks != null && i < tasks.length; i++) {
            Task t = tasks[i];
            if (t.id == id) {
                if (!finished) {
                    Task[] list = null;
                    if (tasks.length > 1) {
                        list = new Task[tasks.length - 1];
                        System.arraycopy(tasks, 0, list, 0, i);
                        System.arraycopy(tasks, i + 1, list, i, list.length - i);
                    }
                    tasks = list;
                } else if (!t.completed) {
                    t.completed = true;
                    giveRewards(t.rewards);
                }
                return;
            }
        }
    }

    // "type,id,count|..." with type 1 item, 2 equipment, 3 gold (id = amount), 5 exp (id = amount).
    private static void giveRewards(String rewards) {
        // Null or "-1" means no rewards. Example: "1,5,2|3,300" gives 2 of item 5 and 300 gold.
        // Type 5 gives every party member the full amount, and other types are ignored.
        if (rewards == null || rewards.equals("-1")) {
            return;
        }
        String[] parts = ScriptParser.split(rewards, "|");
        for (int i = 0; i < parts.length; i++) {
            int[] r = ScriptParser.splitInts(parts[i], ",");
            if (r[0] == 1) {
                addItem(r[1], r[2]);
            } else if (r[0] == 2) {
                addEquipment(r[1]);
            } else if (r[0] == 3) {
                gold += r[1];
            } else if (r[0] == 5) {
                for (int k = 0; party != null && k < party.length; k++) {
                    gainExp(party[k], r[1]);
                }
            }
        }
    }

    public static boolean isEventRemoved(int id) {
        return ScriptParser.contains(removedEventIds, id);
    }

    public static void markEventRemoved(int id) {
        // Each id is listed at most once.
        if (!isEventRemoved(id)) {
            removedEventIds = ScriptParser.append(removedEventIds, id);
        }
    }

    public static void restoreEvent(int id) {
        removedEventIds = ScriptParser.removeValue(removedEventIds, id);
    }

    // ==== save ====

    private static String slotStore(int slot) {
        // Slots 0 and 1 get their own stores; any other value, 2 included, maps to the third
        // store.
        return slot == 0 ? saveStoreSlot1 : (slot == 1 ? saveStoreSlot2 : saveStoreSlot3);
    }

    /** Saves the game in slot 0..2 and updates the slot summary. */
    public static void saveGame(byte slot) {
        // saveSlotData catches its own errors, so saveSlotSummary runs whatever the outcome of the
        // data write.
        saveSlotData(slot);
        saveSlotSummary(slot);
    }

    /** Writes the game into the slot's store. */
    public static void saveSlotData(byte slot) {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            writeState(new DataOutputStream(bytes));
            writeStore(slotStore(slot), bytes.toByteArray());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /** Puts the slot's date, hero, level and place in the summary store. */
    public static void saveSlotSummary(byte slot) {
        Calendar c = Calendar.getInstance();
        slotUsed[slot] = 1;
        saveYears[slot] = c.get(Calendar.YEAR);
        // Calendar months count from 0, hence the +1. The level is read from party[0], so the
        // party must not be empty.
        saveMonths[slot] = c.get(Calendar.MONTH) + 1;
        saveDays[slot] = c.get(Calendar.DAY_OF_MONTH);
        saveHours[slot] = c.get(Calendar.HOUR_OF_DAY);
        saveMinutes[slot] = c.get(Calendar.MINUTE);
        savedCharacterIds[slot] = (byte) heroId;
        saveLevels[slot] = party[0].stats[0];
        saveLocations[slot] = sceneName == null ? "" : sceneName;
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            // Format, per slot: a used byte, then, for used slots only, the year as a short, the
            // month, day, hour and minute, the hero id as bytes, the level as a short and the
            // place in UTF. loadSaveSummary reads exactly this order.
            for (int i = 0; i < 3; i++) {
                out.writeByte(slotUsed[i]);
                if (slotUsed[i] == 1) {
                    out.writeShort(saveYears[i]);
                    out.writeByte(saveMonths[i]);
                    out.writeByte(saveDays[i]);
                    out.writeByte(saveHours[i]);
                    out.writeByte(saveMinutes[i]);
                    out.writeByte(savedCharacterIds[i]);
                    out.writeShort(saveLevels[i]);
                    out.writeUTF(saveLocations[i]);
                }
            }
            writeStore(saveStoreName, bytes.toByteArray());
            hasSaveData = true;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /** Reads the summary store into the slot arrays. */
    public static void loadSaveSummary() {
        try {
            // Any exception, such as a missing store or data that ends early, sets hasSaveData
            // false and can leave the slot arrays partly filled.
            DataInputStream in = readStore(saveStoreName);
            for (int i = 0; i < 3; i++) {
                slotUsed[i] = in.readByte();
                if (slotUsed[i] == 1) {
                    saveYears[i] = in.readShort();
                    saveMonths[i] = in.readByte();
                    saveDays[i] = in.readByte();
                    saveHours[i] = in.readByte();
                    saveMinutes[i] = in.readByte();
                    savedCharacterIds[i] = in.readByte();
                    saveLevels[i] = in.readShort();
                    saveLocations[i] = in.readUTF();
                }
            }
            hasSaveData = true;
        } catch (Exception e) {
            hasSaveData = false;
        }
    }

    /** Reads the summary again after slot slot was saved. */
    public static void loadSlotInfo(byte slot) {
        // Rereads the whole summary; slot itself is not used.
        loadSaveSummary();
    }

    /** Restores the game saved in the store named storeName ("Ô dữ liệu 1".."3"); false if none. */
    public static boolean loadGame(String storeName) {
        // The session is reset before loading and again on failure, so a partly read save never
        // stays in place.
        resetSession();
        try {
            readState(readStore(storeName));
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            resetSession();
            return false;
        }
    }

    static void writeStore(String name, byte[] data) throws Exception {
        RecordStoreHandle store = RecordStoreHandle.open(name, true);
        try {
            // Each store holds its data as one record: an empty store gets it added, otherwise
            // record 1 is replaced, and record 1 is the one readStore reads.
            if (store.getNumRecords() == 0) {
                store.addRecord(data, 0, data.length);
            } else {
                store.setRecord(1, data, 0, data.length);
            }
        } finally {
            store.close();
        }
    }

    static DataInputStream readStore(String name) throws Exception {
        RecordStoreHandle store = RecordStoreHandle.open(name, false);
        try {
            // The bytes are fetched before the finally closes the store, and the returned stream
            // reads only those bytes.
            return new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
        } finally {
            store.close();
        }
    }

    /**
     * Order: header, snapshots, party, pets, bag, equipment lists, tasks, active task ids, removed
     * events, seen book, then the 365 NEW flags. readState must mirror it exactly, so any field
     * added here must be read at the same point there.
     */
    private static void writeState(DataOutputStream out) throws IOException {
        out.writeShort(heroId);
        out.writeInt(gold);
        out.writeByte(storyStage);
        out.writeShort(sceneId);
        out.writeUTF(sceneName == null ? "" : sceneName);
        out.writeShort(liveBackScene);
        out.writeByte(liveBackPos);
        // The saved position and direction are the leader's, so the party must exist and not be
        // empty.
        out.writeShort(party[0].x);
        out.writeShort(party[0].y);
        out.writeByte(party[0].direction);
        // Counts written with writeByte come back through the signed readByte, so the snapshot,
        // party, pet and task lists must each stay under 128 entries.
        out.writeByte(roleDatas == null ? 0 : roleDatas.length);
        for (int i = 0; roleDatas != null && i < roleDatas.length; i++) {
            RoleData d = roleDatas[i];
            out.writeShort(d.roleId);
            out.writeByte(d.jobRank);
            writeInts(out, d.attributes);
            for (int k = 0; k < 6; k++) {
                // Empty slots are written too (as id 0), so every role has exactly six equipment
                // entries.
                writeEquip(out, d.equipment[k]);
            }
            writeSkills(out, d.skills);
        }
        out.writeByte(party.length);
        for (int i = 0; i < party.length; i++) {
            Actor2 a = party[i];
            out.writeShort(a.roleId);
            out.writeByte(a.jobRank);
            writeInts(out, a.stats);
            for (int k = 0; k < 6; k++) {
                writeEquip(out, a.equipment[k]);
            }
            writeSkills(out, a.skills);
        }
        out.writeByte(pets == null ? 0 : pets.length);
        for (int i = 0; pets != null && i < pets.length; i++) {
            CharacterData p = pets[i];
            out.writeShort(p.monsterId);
            out.writeUTF(p.name);
            out.writeByte(p.form);
            out.writeByte(p.maxForm);
            out.writeUTF(p.evolveData);
            out.writeByte(p.ownerId);
            out.writeBoolean(p.inBattle);
            out.writeInt(p.saveId);
            writeInts(out, p.stats);
            out.write(p.statusLevels);
            writeSkills(out, p.skills);
        }
        out.writeShort(inventory == null ? 0 : inventory.length);
        for (int i = 0; inventory != null && i < inventory.length; i++) {
            out.writeShort(inventory[i][0]);
            out.writeShort(inventory[i][1]);
        }
        for (int t = 0; t < 6; t++) {
            out.writeShort(bagEquips[t] == null ? 0 : bagEquips[t].length);
            for (int i = 0; bagEquips[t] != null && i < bagEquips[t].length; i++) {
                writeEquip(out, bagEquips[t][i]);
            }
        }
        out.writeByte(tasks == null ? 0 : tasks.length);
        for (int i = 0; tasks != null && i < tasks.length; i++) {
            out.writeShort(tasks[i].id);
            out.writeBoolean(tasks[i].completed);
        }
        writeShorts(out, activeTaskIds);
        out.writeShort(removedEventIds == null ? 0 : removedEventIds.length);
        for (int i = 0; removedEventIds != null && i < removedEventIds.length; i++) {
            out.writeInt(removedEventIds[i]);
        }
        writeShorts(out, seenMonsterIds);
        for (int i = 0; i < 365; i++) {
            out.writeBoolean(newMonsterFlags[i]);
        }
    }

    private static void readState(DataInputStream in) throws IOException {
        heroId = in.readShort();
        gold = in.readInt();
        storyStage = in.readByte();
        sceneId = in.readShort();
        sceneName = in.readUTF();
        liveBackScene = in.readShort();
        liveBackPos = in.readByte();
        short x = in.readShort();
        short y = in.readShort();
        byte dir = in.readByte();
        // Each snapshot is rebuilt as a bare actor and stored through saveRoles; every one gets a
        // new RoleData because resetSession cleared roleDatas.
        int n = in.readByte();
        for (int i = 0; i < n; i++) {
            Actor2 a = new Actor2();
            a.roleId = in.readShort();
            readRole(in, a);
            saveRoles(new Actor2[] { a });
        }
        n = in.readByte();
        for (int i = 0; i < n; i++) {
            // createRole supplies the table fields (name, sprite, size) and, since the snapshots
            // were read first, restores from them. readRole then overwrites stats, equipment and
            // skills with the saved party values, and the first member appended becomes the
            // leader.
            Actor2 a = createRole(in.readShort());
            readRole(in, a);
            appendRole(a);
        }
        // Position and direction are applied only once the whole party has been rebuilt.
        party[0].setPosition(x, y);
        party[0].setDirection(dir);
        PlayerData.playerName = party[0].name;
        n = in.readByte();
        for (int i = 0; i < n; i++) {
            CharacterData p = new CharacterData();
            p.monsterId = in.readShort();
            p.name = in.readUTF();
            p.form = in.readByte();
            p.maxForm = in.readByte();
            p.evolveData = in.readUTF();
            p.ownerId = in.readByte();
            p.inBattle = in.readBoolean();
            p.saveId = in.readInt();
            p.stats = readInts(in);
            p.statusLevels = new byte[4];
            in.readFully(p.statusLevels);
            p.skills = readSkills(in);
            // Each p is a new object, so savePets always appends it.
            savePets(new CharacterData[] { p });
        }
        n = in.readShort();
        for (int i = 0; i < n; i++) {
            // Java evaluates arguments left to right, so the id is read before the count, matching
            // the write order.
            inventory = ScriptParser.append(inventory, new short[] { in.readShort(), in.readShort() });
        }
        for (int t = 0; t < 6; t++) {
            n = in.readShort();
            for (int i = 0; i < n; i++) {
                Equip e = readEquip(in);
                bagEquips[t] = appendEquip(bagEquips[t], e);
                // The ids are rebuilt from the pieces, keeping both lists aligned.
                bagEquipIds[t] = ScriptParser.append(bagEquipIds[t], e.id);
            }
        }
        n = in.readByte();
        for (int i = 0; i < n; i++) {
            // addTask rebuilds the task's text from the task table and appends it at index i, also
            // marking it active; the activeTaskIds read next replace that list. The completed flag
            // is set directly, so rewards are not paid again.
            addTask(in.readShort());
            tasks[i].completed = in.readBoolean();
        }
        activeTaskIds = readShorts(in);
        n = in.readShort();
        for (int i = 0; i < n; i++) {
            removedEventIds = ScriptParser.append(removedEventIds, in.readInt());
        }
        seenMonsterIds = readShorts(in);
        for (int i = 0; i < 365; i++) {
            // Exactly 365 flags, one per book number.
            newMonsterFlags[i] = in.readBoolean();
        }
    }

    private static void readRole(DataInputStream in, Actor2 a) throws IOException {
        a.jobRank = in.readByte();
        a.stats = readInts(in);
        for (int k = 0; k < 6; k++) {
            a.equipment[k] = readEquip(in);
            // The worn ids are derived from the pieces, with 0 for an empty slot.
            a.equippedIds[k] = a.equipment[k] == null ? 0 : a.equipment[k].id;
        }
        a.skills = readSkills(in);
    }

    private static void writeEquip(DataOutputStream out, Equip e) throws IOException {
        // Id 0 marks an empty slot, and readEquip turns it back into null, so no table piece can
        // use id 0.
        out.writeShort(e == null ? 0 : e.id);
        if (e != null) {
            out.writeInt(e.color);
            out.writeInt(e.bonusAttack);
            out.writeInt(e.bonusDefense);
            out.writeInt(e.bonusMagicAttack);
            out.writeInt(e.bonusMagicDefense);
            out.writeInt(e.bonusAgility);
            out.writeInt(e.bonusHp);
            out.writeInt(e.bonusMp);
            out.writeInt(e.bonusCritical);
            // writeByte keeps the low 8 bits and readByte is signed, so socket and inlaid counts
            // survive only up to 127.
            out.writeByte(e.socketCount);
            out.writeByte(e.inlaidCount);
        }
    }

    private static Equip readEquip(DataInputStream in) throws IOException {
        short id = in.readShort();
        if (id == 0) {
            return null;
        }
        // Base stats come from the current table through Equip.create; only colour, gem bonuses
        // and socket counts come from the save.
        Equip e = Equip.create(id);
        e.color = in.readInt();
        e.bonusAttack = in.readInt();
        e.bonusDefense = in.readInt();
        e.bonusMagicAttack = in.readInt();
        e.bonusMagicDefense = in.readInt();
        e.bonusAgility = in.readInt();
        e.bonusHp = in.readInt();
        e.bonusMp = in.readInt();
        e.bonusCritical = in.readInt();
        e.socketCount = in.readByte();
        e.inlaidCount = in.readByte();
        return e;
    }

    private static void writeSkills(DataOutputStream out, Skill[] skills) throws IOException {
        out.writeByte(skills == null ? 0 : skills.length);
        for (int i = 0; skills != null && i < skills.length; i++) {
            out.writeShort(skills[i].id);
            out.writeInt(skills[i].level);
            out.writeInt(skills[i].proficiency);
            out.writeInt(skills[i].maxProficiency);
        }
    }

    private static Skill[] readSkills(DataInputStream in) throws IOException {
        Skill[] skills = null;
        int n = in.readByte();
        for (int i = 0; i < n; i++) {
            // Arguments are evaluated left to right, so the id is read before the level, as
            // writeSkills wrote them.
            Skill s = Skill.create(in.readShort(), in.readInt());
            s.proficiency = in.readInt();
            s.maxProficiency = in.readInt();
            skills = appendSkill(skills, s);
        }
        return skills;
    }

    private static void writeInts(DataOutputStream out, int[] v) throws IOException {
        // The length goes out as a byte and is read back signed, so an array must have fewer than
        // 128 entries; pet stats have 21.
        out.writeByte(v.length);
        for (int i = 0; i < v.length; i++) {
            out.writeInt(v[i]);
        }
    }

    private static int[] readInts(DataInputStream in) throws IOException {
        int[] v = new int[in.readByte()];
        for (int i = 0; i < v.length; i++) {
            v[i] = in.readInt();
        }
        return v;
    }

    private static void writeShorts(DataOutputStream out, short[] v) throws IOException {
        // A null array is written as length 0.
        out.writeShort(v == null ? 0 : v.length);
        for (int i = 0; v != null && i < v.length; i++) {
            out.writeShort(v[i]);
        }
    }

    private static short[] readShorts(DataInputStream in) throws IOException {
        // An empty list reads back as null, not a zero-length array, as these fields are before
        // anything is added.
        short[] v = null;
        int n = in.readShort();
        for (int i = 0; i < n; i++) {
            v = ScriptParser.append(v, in.readShort());
        }
        return v;
    }
}
