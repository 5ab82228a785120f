/**
 * Snapshot of a role kept in GameSession.roleDatas, so a role that leaves the party or the map
 * comes back as it was.
 */
public final class RoleData {
    public short roleId;
    // A copy of the role's stats.
    public int[] attributes;
    public byte jobRank;
    public Equip[] equipment;
    public short[] equippedIds;
    public Skill[] skills;
}
