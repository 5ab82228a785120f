import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * ScriptRunner's rules on scripts written here: conditions and nested blocks, run-once events,
 * rows that wait for the world. Each scenario runs inside the started MIDlet (Emu), on a world
 * that is created but not loaded, so the game loop leaves it alone.
 */
public class ScriptRunnerTest {

    static GameplayScreen world() {
        GameSession.newGame();
        GameplayScreen w = new GameplayScreen();
        w.mode = 1;
        w.dialogBox = new SpeechBubble();
        // Setting w as the gameplay screen lets script rows act on this world.
        GameScreen2.instance.gameplayScreen = w;
        // Gold is reset so each scenario counts from 0.
        GameSession.gold = 0;
        return w;
    }

    /** An event with the script rows of text, one a line; once: it runs a single time (loop=false). */
    static EntryData event(int id, boolean once, String text) {
        EntryData e = new EntryData();
        e.id = (short) id;
        // A 16x16 box at the origin: the test's inside box {4,4,8,8} overlaps it, and the outside
        // box at (40,40) does not.
        e.bounds = new short[] {0, 0, 16, 16};
        e.auto = true;
        e.loop = !once;
        // The rows are wrapped in the script:/scriptEnd lines that getScriptBlocks reads between,
        // so text must end in "\n".
        e.script = ScriptParser.getScriptBlocks("script:\n" + text + "scriptEnd\n", "script:", "scriptEnd");
        return e;
    }

    static void step(ScriptRunner r, int frames) {
        // Each call is one frame. A waiting row keeps the runner on it across calls.
        for (int i = 0; i < frames; i++) r.runScript();
    }

    @Test
    public void conditionsAndNestedBlocks() throws Throwable {
        Emu.play(ScriptRunnerTest.class, "conditionsScenario");
    }

    static void conditionsScenario() {
        ScriptRunner r = world().scriptRunner;
        GameSession.gold = 500;
        // The failed LT,0 block is skipped whole, the LT,100 row's tail is skipped, and EndScript
        // stops the run before the 3000 row.
        r.startEvent(event(0, false,
                "MoneyAmount,GT,100\n{\nChangeMoney,10\nMoneyAmount,LT,50\n{\nChangeMoney,1000\n}\nChangeMoney,5\n}\n"
                + "MoneyAmount,LT,0\n{\nChangeMoney,7\n}\n"
                + "MoneyAmount,GT,100,ChangeMoney,1\nMoneyAmount,LT,100,ChangeMoney,2000\n"
                + "EndScript\nChangeMoney,3000\n"));
        step(r, 30);
        assertFalse(r.running);
        // 500 + 10 (outer block) + 5 (after the skipped inner block) + 1 (the passed row's tail)
        assertEquals(516, GameSession.gold);
    }

    @Test
    public void runOnceEventsAndReentry() throws Throwable {
        Emu.play(ScriptRunnerTest.class, "runOnceScenario");
    }

    static void runOnceScenario() {
        ScriptRunner r = world().scriptRunner;
        short[] inside = {4, 4, 8, 8};
        short[] outside = {40, 40, 8, 8};
        r.events = new EntryData[] {event(7, true, "ChangeMoney,1\n")};
        r.triggerEventAt(inside);
        step(r, 5);
        // A run-once event is recorded as removed after its run, so later entries do not fire it
        // and gold stays 1.
        assertTrue(GameSession.isEventRemoved(7));
        r.triggerEventAt(outside);
        r.triggerEventAt(inside);
        step(r, 5);
        assertEquals(1, GameSession.gold);

        // A looping event fires on each entry, and not again while the player stays inside.
        r.events = new EntryData[] {event(8, false, "ChangeMoney,1\n")};
        // Stepping outside first makes the next step inside count as a fresh entry.
        r.triggerEventAt(outside);
        r.triggerEventAt(inside);
        step(r, 5);
        // Staying inside does not fire the event again.
        r.triggerEventAt(inside);
        step(r, 5);
        assertEquals(2, GameSession.gold);
        r.triggerEventAt(outside);
        r.triggerEventAt(inside);
        step(r, 5);
        assertEquals(3, GameSession.gold);
        assertFalse(GameSession.isEventRemoved(8));
    }

    @Test
    public void rowsWaitForTheWorld() throws Throwable {
        Emu.play(ScriptRunnerTest.class, "waitingScenario");
    }

    static void waitingScenario() {
        GameplayScreen w = world();
        ScriptRunner r = w.scriptRunner;
        r.startEvent(event(0, false, "Dialog,Xin chào\nChangeMoney,1\nDialogSelect,Đi,Ở lại\n"
                + "Select,Ở lại\n{\nChangeMoney,10\n}\nSelect,Đi,ChangeMoney,100\n"
                + "ContinuousExecution,2\nDialog,Tạm biệt\nChangeMoney,1000\n"));
        step(r, 10);
        // The Dialog row waits, so the ChangeMoney,1 after it has not run yet.
        assertEquals(0, GameSession.gold);
        assertEquals(2, w.mode);
        assertTrue(w.dialogBox.visible);

        // The world finishes a Dialog row with 2 when the last page is closed.
        r.finishCommand(2);
        step(r, 10);
        assertEquals(1, GameSession.gold);
        // DialogSelect shows its choices and waits for the world.
        assertEquals(SpeechBubble.choiceState, w.dialogBox.state);

        // A choice: the world sets the picked text and finishes the row with 0.
        w.selectedOption = "Ở lại";
        // Picking "Ở lại" runs its block for +10 and skips the "Đi" row's tail. The last row adds
        // 1000: 1 + 10 + 1000 = 1011.
        r.finishCommand(0);
        step(r, 10);
        // Under ContinuousExecution the second Dialog does not wait.
        assertFalse(r.running);
        assertEquals(1011, GameSession.gold);
    }

    @Test
    public void removePetRemovesThatPetOnly() throws Throwable {
        Emu.play(ScriptRunnerTest.class, "removePetScenario");
    }

    static void removePetScenario() {
        ScriptRunner r = world().scriptRunner;
        // Pets 3, 1 and 2 are loaded. Removing 1, then 2, leaves only 3.
        r.startEvent(event(0, false, "LoadPet,3\nLoadPet,1\nLoadPet,2\nRemovePet,1\nRemovePet,2\nChangeMoney,1\n"));
        step(r, 20);
        // The last row ran: removing the last pet in the list does not stop the script.
        assertFalse(r.running);
        assertEquals(1, GameSession.gold);
        assertEquals(1, GameSession.pets.length);
        assertEquals(3, GameSession.pets[0].monsterId);
    }

    @Test
    public void aMemberWhoLeftIsNoFriend() throws Throwable {
        Emu.play(ScriptRunnerTest.class, "leaveScenario");
    }

    static void leaveScenario() {
        GameplayScreen w = world();
        w.actorList.addActor(GameSession.party[0]);
        w.scriptRunner.startEvent(event(0, false, "JoinTeam,4\nLeaveTteam,4\nHaveFriend,4,ChangeMoney,10\nChangeMoney,1\n"));
        step(w.scriptRunner, 20);
        // After LeaveTteam, HaveFriend,4 fails, so only the last row's 1 gold is added and the
        // party is back to one.
        assertEquals(1, GameSession.gold);
        assertEquals(1, GameSession.party.length);
    }
}
