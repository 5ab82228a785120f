/**
 * The hero's name, put in place of "@" in dialogue.
 */
public final class PlayerData {
    /**
     * Static, so one name serves all dialogue; it stays null until assigned.
     */
    public static String playerName;
}
