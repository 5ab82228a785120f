/**
 * Fields for one character, with no logic of its own.
 */
public final class CharacterData {
    public int level;
    public String name;
    public int[] stats;
    public boolean isUnlocked;
    byte[] skillIds;
    short[] skillLevels;
    public Skill[] equipment;
    boolean isVisible;
    public int experience;
    short[] skillCooldowns;
    byte rank;
    byte classId;
    String title;
    boolean isDirty;
    byte sortOrder;
}
