/*
 * Reads the skill table once into parallel static arrays indexed by row, can load each row's icon
 * image, and creates skill instances that refer to a row by id. loadIcons calls loadNames first,
 * because it reads the iconPaths that loadNames fills. Each instance holds only its id, level and
 * proficiency; the shared table data stays in the static arrays.
 */
import javax.microedition.lcdui.Image;

/**
 * A learned skill, and the skill table /bin/skill.txt. Row columns, TAB separated: id, name,
 * cost, requirements ("job,level,rank|..." with job 4 = pet), icon path, description, MP cost in battle,
 * power in percent.
 */
public final class Skill {
    public static short[] ids;
    public static String[] names;
    public static String[] descriptions;
    public static int[] costs;
    public static int[] mpCosts;
    public static int[] powers;
    public static short[][][] requirements;
    public static Image[] icons;
    private static String[] iconPaths;

    public short id;
    public int level;
    public int proficiency;
    public int maxProficiency;

    public static void loadNames() {
        // ids is assigned only after the loop, so a non-null ids means every other array is
        // already filled, and repeat calls return at once.
        if (ids != null) {
            return;
        }
        String[][] rows = ScriptParser.parseTable(ScriptParser.readText("/bin/skill.bin"), "skill", "end", null, "\t");
        // A null table gives zero-length arrays, not null ones.
        int n = rows == null ? 0 : rows.length;
        short[] newIds = new short[n];
        names = new String[n];
        descriptions = new String[n];
        costs = new int[n];
        mpCosts = new int[n];
        powers = new int[n];
        requirements = new short[n][][];
        iconPaths = new String[n];
        for (int i = 0; i < n; i++) {
            newIds[i] = ScriptParser.parseShort(rows[i][0]);
            names[i] = rows[i][1];
            costs[i] = ScriptParser.parseInt(rows[i][2]);
            // For example, "1,5,0|4,3,0" gives two requirement rows, {1,5,0} and {4,3,0}.
            String[] reqs = ScriptParser.split(rows[i][3], "|");
            requirements[i] = new short[reqs.length][];
            for (int k = 0; k < reqs.length; k++) {
                requirements[i][k] = ScriptParser.splitShorts(reqs[k], ",");
            }
            iconPaths[i] = rows[i][4];
            descriptions[i] = rows[i][5];
            mpCosts[i] = ScriptParser.parseInt(rows[i][6]);
            powers[i] = ScriptParser.parseInt(rows[i][7]);
        }
        ids = newIds;
    }

    public static void loadIcons() {
        loadNames();
        // Icons are loaded again on every call, unlike the names.
        icons = new Image[ids.length];
        for (int i = 0; i < ids.length; i++) {
            icons[i] = ResourceCache.loadImage(iconPaths[i]);
        }
    }

    // A new skill of the table id at the given level.
    static Skill create(int id, int level) {
        Skill s = new Skill();
        s.id = (short) id;
        s.level = level;
        // Proficiency starts at 0 out of 100.
        s.maxProficiency = 100;
        return s;
    }
}
