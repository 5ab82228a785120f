/**
 * The SMS purchase phase. current is 7 while the purchase menu (and the confirm form it opens) is
 * up, so Main.pauseApp and GameScreen2.hideNotify do not pause the game. signOwned is the bought
 * "sign" that the script's HaveSign/NoSign rows test; only a charge that succeeds sets it.
 */
public final class GamePhase {
    public static int current;
    public static boolean debugMode;
    public static boolean signOwned;
    /** The purchase menu's offer (key=value lines), read by loadScript. */
    public static String script;

    /**
     * Reads the whole file; each call replaces the previous offer in script.
     */
    public static void loadScript(String path) {
        script = ScriptParser.readText(path);
    }
}
