/**
 * The "Prop+point" and "Elem+Point" script rows: they wait until this finishes them.
 */
public final class PointManager {

    // Gives the leader one free point (stats[11]) and lets the script go on.
    public static void addPoints() {
        // With no party the point is skipped, but the command is still finished below.
        if (GameSession.party != null) {
            GameSession.party[0].stats[11]++;
        }
        // This runs on every path; the waiting script row only goes on once it runs.
        GameScreen2.instance.gameplayScreen.scriptRunner.finishCommand(0);
    }
}
