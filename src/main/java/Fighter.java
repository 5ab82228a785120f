/**
 * One fighter of a Battle: a party role, a deployed pet or a monster. Fields only.
 */
final class Fighter {
    String name;
    int level, hp, maxHp, mp, maxMp, atk, def, matk, mdef, agi;
    // Height of the body above the foot point; SpeechBubble anchors there.
    int bodyHeight;
    AnimatedSprite2 sprite;
    Skill[] skills;
    // The role's or pet's stats, where HP (index hpAt) and MP (mpAt) go back; null for a monster.
    int[] stats;
    /**
     * A role keeps current HP and MP at stats[3] and stats[5], a pet at stats[1] and stats[4] (see
     * GameSession).
     */
    int hpAt, mpAt;
    Actor2 role;
    CharacterData pet;
    int monsterId;
    // This round's command: -1 none, 0 attack, 1 skill actionId, 2 item actionId; on target.
    byte action;
    int actionId;
    Fighter target;
}
