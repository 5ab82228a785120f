/**
 * The current scene as its file /bin/scene<id>.bin (.txt) describes it. The same file holds the
 * scene's events (ScriptRunner.loadSceneEvents) and, before them, these keys:
 * <pre>
 * name=Làng Đông        the place shown in the save slots
 * map=/map/1.map        the TileMap file
 * type=0                4 and 5 pick music 1 and 2, any other music 0; 1 refuses saving
 * entry1=48,80,0        where the party enters: x,y,facing (0 down, 1 up, 2 left, 3 right),
 *                       one key per entry position (the 1-based ChangeScene target)
 * npcAmount=1
 * npc1=4,96,64,0        an NPC: roleId,x,y,facing
 * maze=2,2              a maze floor: mazeLevel (1: one exit, at mazeYs[1]), mazeRewardLevel
 * mazeGates=1,4         scenes left by the first floor's back exit and the last floor's exit
 * mazeYs=16,80|168,80   the floor exits x,y (back, forward); entry2 is where ChangeScene2 lands
 * mazeWalls:            scene 1's copy battle event (101), one monster a row: book number,level
 * 1,2                   (level -1: the leader's level + 5)
 * mazeWallsEnd
 * mazeSpawns=210,40     the centre of that event's 160x48 area
 * </pre>
 */
public final class SceneInfo {
    public byte type;
    String name;
    String map;
    private String text;

    SceneInfo(String text) {
        // The whole text is kept so that entry and npcs can parse it on each call.
        this.text = text;
        // A missing key reads as 0, so such a scene plays music 0 and allows saving.
        type = ScriptParser.getByte(text, "type");
        name = ScriptParser.getString(text, "name");
        map = ScriptParser.getString(text, "map");
    }

    /** x,y,facing of entry pos (1-based), or null. */
    final short[] entry(int pos) {
        // Example: entry(2) reads the key "entry2"; a missing key gives null.
        return ScriptParser.getShortArray(text, "entry" + pos);
    }

    /** Rows of roleId,x,y,facing. */
    final short[][] npcs() {
        // A missing npcAmount gives no rows; a missing npcN line leaves that row null.
        short[][] rows = new short[ScriptParser.getShort(text, "npcAmount")][];
        for (int i = 0; i < rows.length; i++) {
            rows[i] = ScriptParser.getShortArray(text, "npc" + (i + 1));
        }
        return rows;
    }
}
