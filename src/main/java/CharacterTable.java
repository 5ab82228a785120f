/**
 * The role table /bin/role.txt (heroes and NPCs). Row columns, TAB separated: id, name, portrait
 * (.av, image or empty), sprite .av, job, job rank, level, HP, MP, attack, defense, magic attack,
 * magic defense, agility, skill ids (comma list or -1); heroes add the flying sprite .av (Flight;
 * a leader without one flies in its sprite).
 */
public final class CharacterTable {
    // Indexed by roleId - 1; null where no role has that id.
    public static String[] names;
    public static String[] portraitPaths;
    static String[][] rows;

    static {
        load();
    }

    static void load() {
        rows = ScriptParser.parseTable(ScriptParser.readText("/bin/role.bin"), "role", "end", null, "\t");
        // The arrays are sized by the largest id: ids 1, 2 and 5 give length 5 with [2] and [3]
        // null. Ids must be 1 or more.
        int max = 0;
        for (int i = 0; rows != null && i < rows.length; i++) {
            max = Math.max(max, ScriptParser.parseInt(rows[i][0]));
        }
        names = new String[max];
        portraitPaths = new String[max];
        for (int i = 0; rows != null && i < rows.length; i++) {
            int id = ScriptParser.parseInt(rows[i][0]);
            names[id - 1] = rows[i][1];
            portraitPaths[id - 1] = rows[i][2];
        }
    }

    // The row of a role id, or null.
    static String[] find(int roleId) {
        // The first row with the id wins.
        for (int i = 0; rows != null && i < rows.length; i++) {
            if (ScriptParser.parseInt(rows[i][0]) == roleId) {
                return rows[i];
            }
        }
        return null;
    }
}
