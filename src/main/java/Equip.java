/*
 * Loads the equipment table into parallel static arrays and builds single pieces, each holding its
 * row's base stats plus gem bonuses. loadEquipTable parses the rows once and keeps them in rows,
 * so that create and loadEquipIcons can read columns the arrays do not hold. Both call it first,
 * so they can be used in any order. The getters add base and bonus values, and describe turns a
 * piece's non-zero totals into labelled lines.
 */
import javax.microedition.lcdui.Image;

/**
 * A piece of equipment, and the equipment table /bin/equip.txt. Row columns, TAB separated: id,
 * name, type (1 weapon, 2 hat, 3 clothes, 4 shoes, 5 necklace, 6 ring), price, level, jobs ("0"
 * any, else "1,3"), attack, defense, magic attack, magic defense, agility, HP, sockets, name
 * colour, fusion recipe ("-1" or "1,base|2,item,count|3,gold"), icon path, description.
 */
public final class Equip {
    public static short[] ids;
    public static String[] equipNames;
    public static byte[] equipTypes;
    public static short[] prices;
    public static short[] requiredLevels;
    public static String[] jobRequirements;
    public static String[] descriptions;
    public static String[] fusionRecipes;
    public static Image[] equipIcons;
    /**
     * Parsed rows kept after loading; row i matches index i of the arrays. create reads columns 6
     * to 13 from it and loadEquipIcons reads column 15.
     */
    private static String[][] rows;

    public short id;
    public int color;
    public int agility;
    private int attack;
    private int defense;
    private int magicAttack;
    private int magicDefense;
    private int hp;
    // Gem bonuses.
    public int bonusAttack;
    public int bonusDefense;
    public int bonusMagicAttack;
    public int bonusMagicDefense;
    public int bonusAgility;
    public int bonusHp;
    public int bonusMp;
    public int bonusCritical;
    public int socketCount;
    public int inlaidCount;

    public static void loadEquipTable() {
        // ids doubles as the loaded flag and is assigned only after every row is filled, so a
        // throw part way through leaves it null and the next call parses again.
        if (ids != null) {
            return;
        }
        rows = ScriptParser.parseTable(ScriptParser.readText("/bin/equip.bin"), "equip", "end", null, "\t");
        // A null table gives zero-length arrays instead of null ones, so findEquipIndex simply
        // returns -1.
        int n = rows == null ? 0 : rows.length;
        short[] newIds = new short[n];
        equipNames = new String[n];
        equipTypes = new byte[n];
        prices = new short[n];
        requiredLevels = new short[n];
        jobRequirements = new String[n];
        fusionRecipes = new String[n];
        descriptions = new String[n];
        for (int i = 0; i < n; i++) {
            newIds[i] = ScriptParser.parseShort(rows[i][0]);
            equipNames[i] = rows[i][1];
            equipTypes[i] = ScriptParser.parseByte(rows[i][2]);
            prices[i] = ScriptParser.parseShort(rows[i][3]);
            requiredLevels[i] = ScriptParser.parseShort(rows[i][4]);
            jobRequirements[i] = rows[i][5];
            fusionRecipes[i] = rows[i][14];
            descriptions[i] = rows[i][16];
        }
        ids = newIds;
    }

    public static void loadEquipIcons() {
        loadEquipTable();
        // Icons are loaded again on each call; icon i lines up with ids[i].
        equipIcons = new Image[ids.length];
        for (int i = 0; i < ids.length; i++) {
            equipIcons[i] = ResourceCache.loadImage(rows[i][15]);
        }
    }

    // A new piece of the table id with its base values.
    static Equip create(int id) {
        loadEquipTable();
        // The id must be in the table: findEquipIndex returns -1 for an unknown id, and rows[-1]
        // throws ArrayIndexOutOfBoundsException.
        String[] row = rows[GameSession.findEquipIndex(id)];
        Equip e = new Equip();
        e.id = (short) id;
        e.attack = ScriptParser.parseInt(row[6]);
        e.defense = ScriptParser.parseInt(row[7]);
        e.magicAttack = ScriptParser.parseInt(row[8]);
        e.magicDefense = ScriptParser.parseInt(row[9]);
        e.agility = ScriptParser.parseInt(row[10]);
        e.hp = ScriptParser.parseInt(row[11]);
        e.socketCount = ScriptParser.parseInt(row[12]);
        e.color = ScriptParser.parseInt(row[13]);
        return e;
    }

    public int getAttack() {
        return attack + bonusAttack;
    }

    public int getDefense() {
        return defense + bonusDefense;
    }

    public int getMagicAttack() {
        return magicAttack + bonusMagicAttack;
    }

    public int getMagicDefense() {
        return magicDefense + bonusMagicDefense;
    }

    // The max HP the piece gives (the equipment panel shows it beside max HP).
    public int getMaxHp() {
        return hp + bonusHp;
    }

    // The stat lines of one piece, one a line.
    public static String describe(Equip e) {
        StringBuffer sb = new StringBuffer();
        line(sb, "C\u00f4ng k\u00edch", e.getAttack());
        line(sb, "Ph\u00f2ng ng\u1ef1", e.getDefense());
        line(sb, "Ma c\u00f4ng", e.getMagicAttack());
        line(sb, "Ma ph\u00f2ng", e.getMagicDefense());
        // Agility has no getter, so base and gem bonus are summed here the same way
        // applyEquipBonuses sums them.
        line(sb, "Nhanh nh\u1eb9n", e.agility + e.bonusAgility);
        line(sb, "Sinh m\u1ec7nh", e.getMaxHp());
        line(sb, "Kh\u00ed l\u1ef1c", e.bonusMp);
        line(sb, "B\u1ea1o k\u00edch", e.bonusCritical);
        if (e.socketCount > 0) {
            // Shows the free sockets; a piece with 3 sockets and 1 gem inlaid shows 2.
            line(sb, "Kh\u1ea3m n\u1ea1m", e.socketCount - e.inlaidCount);
        }
        return sb.toString();
    }

    private static void line(StringBuffer sb, String label, int value) {
        // Zero values are skipped, so a piece with no stats gives an empty string; a newline goes
        // only between lines, never before the first.
        if (value != 0) {
            if (sb.length() > 0) {
                sb.append('\n');
            }
            sb.append(label).append(" +").append(value);
        }
    }
}
