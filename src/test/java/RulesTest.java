/*
 * Runs three game rules through Emu.play inside the MIDlet: a random task that script rows give,
 * show and clear, scene 1's copy battle reached on foot, and a deployed pet that levels up from
 * one battle. The scenarios share GameSession's static state, so each one begins with
 * ScriptRunnerTest.world or WorldTest.newGame to start a new game. Script rows advance only when
 * the test steps the ScriptRunner or waits on the game loop. Rows that wait for the world are
 * released by finishCommand.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Script rows and battle rules that give the player something: random tasks, scene 1's copy battle, pet levels. */
public class RulesTest {
    @Test
    public void randomTaskIsGivenShownAndRemovedWhenFinished() throws Throwable {
        Emu.play(RulesTest.class, "randomTaskScenario");
    }

    static void randomTaskScenario() {
        GameplayScreen w = ScriptRunnerTest.world();
        ScriptRunner r = w.scriptRunner;
        // Each row is a condition followed by the command it guards, so RandomTask,1 runs only
        // while no random task is held. ShowTask then waits for the world, which keeps the
        // HaveRandomTask row from running in these ten frames.
        r.startEvent(ScriptRunnerTest.event(0, false, "NoRandomTask,RandomTask,1\nShowTask\nHaveRandomTask,ChangeMoney,1\n"));
        ScriptRunnerTest.step(r, 10);
        assertEquals(9, w.mode);
        assertEquals(w.taskId, GameSession.tasks[0].id);
        assertEquals(3, GameSession.tasks[0].type);
        r.finishCommand(0); // the task box closed
        // With ShowTask finished by 0, HaveRandomTask passes and adds 1 to the 0 gold that world()
        // set.
        ScriptRunnerTest.step(r, 10);
        assertEquals(1, GameSession.gold);

        // The task is marked complete first so the CompleteTandomTask row passes and
        // RemoveRandomTask runs. The next row then sees no task and adds 10, taking gold from 1 to
        // 11.
        GameSession.completeTask(w.taskId, true);
        r.startEvent(ScriptRunnerTest.event(0, false, "CompleteTandomTask,RemoveRandomTask\nNoRandomTask,ChangeMoney,10\n"));
        ScriptRunnerTest.step(r, 10);
        assertFalse(r.running);
        // Removing the only task leaves tasks null rather than an empty array.
        assertNull(GameSession.tasks);
        assertEquals(11, GameSession.gold);
    }

    @Test
    public void aRandomPickFallsBackToTheExcludedValueWhenItIsAllThereIs() throws Throwable {
        Emu.play(RulesTest.class, "pickScenario");
    }

    static void pickScenario() {
        // With {3} and 3 excluded there is nothing else to pick, so 3 comes back. With {3, 4} the
        // only other choice is 4.
        assertEquals(3, UiUtil.pickRandomValue(new int[] {3}, 3));
        assertEquals(4, UiUtil.pickRandomValue(new int[] {3, 4}, 3));
    }

    @Test
    public void scene1CopyBattleEventAppearsAndRunsOnce() throws Throwable {
        Emu.play(RulesTest.class, "copyBattleScenario");
    }

    static void copyBattleScenario() {
        GameplayScreen w = WorldTest.newGame();
        // Below the inner wall to x 180, then up into the area around (210,40).
        WorldTest.walk(Emu.DOWN, false, 120);
        WorldTest.walk(Emu.RIGHT, true, 180);
        WorldTest.walk(Emu.UP, false, 0);
        // Walking into the area starts scene 1's event, whose dialog (mode 2) is checked through
        // its first entry.
        WorldTest.waitMode(w, 2);
        assertTrue(w.dialogBox.entries[0].indexOf("C\u00f3 th\u1ec3 v\u00e0o") >= 0);
        // Fire pages through the dialog until a battle opens, with at most 20 presses so the test
        // fails instead of hanging.
        for (int i = 0; i < 20 && w.battleUi == null; i++)
            Emu.key(Emu.FIRE);
        assertTrue(DungeonTest.battle(w).enemies.length == 1 && w.copyBattle);
        DungeonTest.fight(w);
        // After the fight, conditionMode is 2 and the loop waits up to about a second for the rest
        // of the event.
        assertEquals(2, w.scriptRunner.conditionMode);
        for (int i = 0; i < 100 && w.scriptRunner.running; i++)
            Emu.sleep(10);
        assertTrue(GameSession.isEventRemoved(101));
    }

    @Test
    public void deployedPetGainsExpLevelsAndCanEvolve() throws Throwable {
        Emu.play(RulesTest.class, "petExpScenario");
    }

    static void petExpScenario() {
        GameplayScreen w = WorldTest.newGame();
        // addPet(1, -1) puts monster 1 first in the pet list, and inBattle marks it as deployed
        // for the fight.
        GameSession.addPet(1, -1);
        CharacterData pet = GameSession.pets[0];
        pet.inBattle = true;
        // HP is read before the fight so that its growth can be checked afterwards.
        int hp = pet.stats[2];
        WorldTest.hero().stats[15] = 9999;
        // A level 20 monster gives 1000 exp: levels 2 to 5 need 100, 200, 300 and 400.
        w.scriptRunner.startEvent(ScriptRunnerTest.event(0, false, "Battle,1|20|1\n"));
        DungeonTest.battle(w);
        DungeonTest.fight(w);
        // 1000 exp spent as 100+200+300+400 takes the pet from level 1 to 5 with none left over,
        // so stats[19] is 0. Each of the four level-ups adds stats[3] to stats[2].
        assertEquals(5, pet.stats[0]);
        assertEquals(0, pet.stats[19]);
        assertEquals(hp + 4 * pet.stats[3], pet.stats[2]);
        // The Pets tab's "Tiến hóa" now passes with one stone.
        GameSession.addItem(32, 1);
        // OK opens the menu, then tab 2 and pet option 5 choose the evolve entry, which sets
        // GameScreen.evolving.
        Emu.key(MenuTest.OK);
        MenuTest.tab(2);
        MenuTest.petOption(5);
        assertTrue(GameScreen.evolving);
    }
}
