import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Scene script rows that show an effect, run as an event of scene 1 in MicroEmulator: each waits
 * for its effect where it should, and the script goes on after it (ChangeMoney,1 marks each step).
 */
public class EffectsTest {
    @Test
    public void closeUpAndPaintingsWaitUntilShown() throws Throwable {
        Emu.play(EffectsTest.class, "closeUpScenario");
    }

    static void closeUpScenario() {
        GameplayScreen w = run("Close-up animation,/pic/startAv/ptav.av,88,110,0\nChangeMoney,1\n"
                + "Painting chapters,1,1,0,0,0\nChangeMoney,1\n");
        // ptav.av has 60 frames, one each second frame; each picture stays 60 frames.
        Emu.sleep(300);
        assertEquals(0, GameSession.gold);
        waitGold(1);
        // Each picture stays 60 frames, so at 300 ms the second ChangeMoney has not run.
        Emu.sleep(300);
        assertEquals(1, GameSession.gold);
        waitGold(2);
        assertFalse(w.scriptRunner.running);
    }

    @Test
    public void upDownScreenClosesAndRecoveryOpens() throws Throwable {
        Emu.play(EffectsTest.class, "upDownScenario");
    }

    static void upDownScenario() {
        GameplayScreen w = run("UpDownScreen,40\nChangeMoney,1\n");
        waitGold(1);
        // Read by reflection; UpDownScreen,40 sets the bars to 40 and RecoveryScreen sets them
        // back to 0.
        assertEquals(new Integer(40), TitleTest.get(w, "barHeight"));
        start(w, "RecoveryScreen\nChangeMoney,1\n");
        waitGold(2);
        assertEquals(new Integer(0), TitleTest.get(w, "barHeight"));
    }

    @Test
    public void flightTakesTheFlyingBodyAndLandingTheRunningOne() throws Throwable {
        Emu.play(EffectsTest.class, "flightScenario");
    }

    static void flightScenario() {
        GameplayScreen w = run("Flight\nChangeMoney,1\n");
        waitGold(1);
        assertEquals("/av/fly1.av", WorldTest.hero().sprite.animation.url);
        // The flying hero can still move right at least 60.
        assertTrue(WorldTest.walk(Emu.RIGHT, true, 60) >= 60);
        start(w, "Landing\nChangeMoney,1\n");
        waitGold(2);
        assertEquals("/av/chr1.av", WorldTest.hero().sprite.animation.url);
    }

    @Test
    public void aChangedLeaderLandsInItsOwnBody() throws Throwable {
        Emu.play(EffectsTest.class, "leaderScenario");
    }

    static void leaderScenario() {
        // Leader 4 lands in npc4's body, not in the default running one.
        run("ChangeMainCharacter,4\nLanding\nChangeMoney,1\n");
        waitGold(1);
        assertEquals("/av/npc4.av", WorldTest.hero().sprite.animation.url);
    }

    @Test
    public void sceneJittShakesUntilStopped() throws Throwable {
        Emu.play(EffectsTest.class, "jittScenario");
    }

    static void jittScenario() {
        GameplayScreen w = run("SceneJitt\nChangeMoney,1\n");
        waitGold(1);
        assertTrue(w.shaking);
        start(w, "SceneJittStop\nChangeMoney,1\n");
        waitGold(2);
        assertFalse(w.shaking);
    }

    @Test
    public void playActionWithoutCountOrSpeedPlaysOnce() throws Throwable {
        Emu.play(EffectsTest.class, "playActionScenario");
    }

    static void playActionScenario() {
        run("PlayAction,4,0\nChangeMoney,1\n");
        // Reaching gold 1 shows the action ended after one play.
        waitGold(1);
    }

    /** A new game with no gold, and the rows started as an event of scene 1. */
    static GameplayScreen run(String rows) {
        GameplayScreen w = WorldTest.newGame();
        // Gold starts at 0 so that waitGold counts the ChangeMoney,1 steps.
        GameSession.gold = 0;
        start(w, rows);
        return w;
    }

    /** Starts the rows once the event before them has ended. */
    static void start(GameplayScreen w, String rows) {
        // Waits up to a second so the new rows do not start while the previous event runs.
        for (int i = 0; i < 100 && w.scriptRunner.running; i++)
            Emu.sleep(10);
        w.scriptRunner.startEvent(ScriptRunnerTest.event(0, false, rows));
    }

    static void waitGold(int gold) {
        // Up to 5 seconds for the step to be reached.
        for (int i = 0; i < 500 && GameSession.gold < gold; i++)
            Emu.sleep(10);
        assertEquals(gold, GameSession.gold);
    }
}
