/**
 * One quest in GameSession.tasks, built from /bin/task.txt by GameSession.addTask.
 */
public final class Task {
    /**
     * Row id in /bin/task.txt.
     */
    public short id;
    public String name;
    public String description;
    // "-1", or "type,id,count|..." with type 1 item, 2 equipment, 3 gold, 5 exp.
    public String rewards;
    // 1 main, 2 side, 3 random.
    public byte type;
    // 1 = listed in the task panel.
    public byte state;
    public boolean completed;
    // 1 = the player may abandon it.
    public byte abandonable;
}
