/**
 * Plain record of one character's identity, stats, skills with levels and cooldowns, forms and
 * save bookkeeping; it has no behaviour.
 */
public final class CharacterData {
    public int monsterId;
    public String name;
    public int[] stats;
    public boolean inBattle;
    byte[] skillIds;
    short[] skillLevels;
    public Skill[] skills;
    boolean isVisible;
    public int experience;
    short[] skillCooldowns;
    byte form;
    byte maxForm;
    String evolveData;
    boolean isDirty;
    byte ownerId;
    byte[] statusLevels;
    boolean flashing;
    int saveId;
}
