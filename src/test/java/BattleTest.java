import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Test;

/**
 * The battle: a script row starts it, the fire key fights it, and the row after it branches on the
 * result. Each scenario runs inside the started MIDlet (Emu) on ScriptRunnerTest's unloaded world.
 */
public class BattleTest {

    /** Starts the event's battle row and returns the world with its battle open. */
    static GameplayScreen battle(String script) {
        GameplayScreen w = ScriptRunnerTest.world();
        w.scriptRunner.startEvent(ScriptRunnerTest.event(0, false, script));
        // Runs until the battle row has opened the battle.
        w.scriptRunner.runScript();
        return w;
    }

    /** Frames of the battle; fire is pressed whenever a choice waits, down first on the command menu. */
    static void fight(GameplayScreen w, int downs) {
        Graphics g = Image.createImage(176, 220).getGraphics();
        // The cap of 3000 frames keeps a battle that never ends from hanging the test; the asserts
        // after it then fail.
        for (int i = 0; w.battleUi != null && i < 3000; i++) {
            Battle b = w.battleUi;
            // Phase 0 is the command menu. Down 1 is skill, 2 is item, 3 is escape, and 0 downs
            // attacks.
            for (int k = 0; b.phase == 0 && k < downs; k++) b.keyPressed(6);
            // In phase 4 the action plays out by painting alone, so no key is pressed then.
            if (b.phase != 4) b.keyPressed(8);
            if (w.battleUi != null) b.paint(g);
        }
        // Lets the row after the battle run.
        ScriptRunnerTest.step(w.scriptRunner, 10);
    }

    @Test
    public void winGivesExpGoldLevelAndTheBook() throws Throwable {
        Emu.play(BattleTest.class, "winScenario");
    }

    static void winScenario() {
        GameplayScreen w = battle("Battle,1|2|1\nWinBattle,ChangeMoney,7\nLoseBattle,ChangeMoney,9000\n");
        Battle b = w.battleUi;
        assertTrue(b.active && w.battleFlag);
        assertEquals(1, b.members.length);
        assertEquals("Th\u1ecf con", b.enemies[0].name);
        assertTrue(b.members[0].bodyHeight > 0);
        Actor2 hero = GameSession.party[0];
        fight(w, 0);
        assertNull(w.battleUi);
        assertFalse(b.active || w.battleFlag);
        // Mode 2 is a win, 1 an escape and 0 a loss.
        assertEquals(2, w.scriptRunner.conditionMode);
        // 50 exp a monster level levels the hero up (100 needed); 10 gold a level, then the Win row.
        assertEquals(2, hero.stats[0]);
        // Monster level 2 gives 2 × 10 = 20 gold, and the Win row adds 7.
        assertEquals(20 + 7, GameSession.gold);
        assertTrue(ScriptParser.contains(GameSession.seenMonsterIds, 1) && GameSession.newMonsterFlags[0]);
        assertFalse(w.scriptRunner.running);
    }

    @Test
    public void lossFaintsTheLeaderButNotInNoWinBattle() throws Throwable {
        Emu.play(BattleTest.class, "lossScenario");
    }

    static void lossScenario() {
        // A level 30 monster, so the party loses.
        GameplayScreen w = battle("Battle,14|30|1\nWinBattle,ChangeMoney,7\nLoseBattle,ChangeMoney,9\n");
        fight(w, 0);
        assertEquals(0, w.scriptRunner.conditionMode);
        assertEquals(9, GameSession.gold);
        assertTrue(GameSession.party[0].fainted);
        assertTrue(w.screenDark);

        // The same loss without fainting; noWinBattle is cleared once the battle ends.
        w = battle("NoWinBattle,14|30|1\nLoseBattle,ChangeMoney,9\n");
        assertTrue(w.scriptRunner.noWinBattle);
        fight(w, 0);
        assertEquals(9, GameSession.gold);
        assertFalse(GameSession.party[0].fainted || w.scriptRunner.noWinBattle);
        // A fallen member keeps 1 HP.
        assertEquals(1, GameSession.party[0].stats[3]);
    }

    @Test
    public void skillItemAndEscape() throws Throwable {
        Emu.play(BattleTest.class, "commandsScenario");
    }

    static void commandsScenario() {
        GameplayScreen w = battle("Battle,1|1|1\nEscapeBattle,ChangeMoney,5\n");
        Battle b = w.battleUi;
        Fighter hero = b.members[0];
        Graphics g = Image.createImage(176, 220).getGraphics();
        // Skill 1 (MP 5): skill list, the skill, the monster.
        b.keyPressed(6);
        b.keyPressed(8);
        b.keyPressed(8);
        b.keyPressed(8);
        // Paints until the skill's phase 4 is over.
        for (int i = 0; b.phase == 4; i++) b.paint(g);
        // The hero starts with 40 MP.
        assertEquals(40 - 5, hero.mp);

        // A potion (50 HP) on the hero himself.
        GameSession.addItem(1, 2);
        // Low HP makes the heal visible. The bound 10 + 50 - 12 = 48 leaves room for a monster hit
        // of up to 12.
        hero.hp = 10;
        b.keyPressed(6);
        b.keyPressed(6);
        b.keyPressed(8);
        b.keyPressed(8);
        b.keyPressed(8);
        for (int i = 0; b.phase == 4; i++) b.paint(g);
        assertEquals(1, GameSession.countItem(1));
        assertTrue(hero.hp > 10 + 50 - 12);

        // Escape: a row that may not be left refuses it; otherwise it ends in mode 1.
        w.scriptRunner.noWinBattle = true;
        b.keyPressed(6);
        b.keyPressed(6);
        b.keyPressed(6);
        b.keyPressed(8);
        assertEquals(0, b.phase);
        w.scriptRunner.noWinBattle = false;
        b.keyPressed(6);
        // High HP keeps the monsters from ending the battle before the escape.
        hero.hp = 999;
        // Three downs at each menu pick escape.
        fight(w, 3);
        assertEquals(1, w.scriptRunner.conditionMode);
        assertEquals(5, GameSession.gold);
    }

    @Test
    public void damageAndTurnOrderRules() throws Throwable {
        Emu.play(BattleTest.class, "rulesScenario");
    }

    static void rulesScenario() {
        // Attack times power percent, less half the defence, plus the roll; never below 1.
        assertEquals(15, Battle.damage(20, 10, 100, 0));
        assertEquals(25, Battle.damage(20, 10, 150, 0));
        assertEquals(12, Battle.damage(20, 10, 100, -3));
        assertEquals(1, Battle.damage(5, 40, 100, 0));

        // Fastest first, the fallen left out; the party counts before the monsters.
        Fighter[] party = {unit(9, 5), unit(0, 20), unit(9, 12)};
        Fighter[] foes = {unit(9, 7), unit(9, 30)};
        short[][] order = Battle.turnOrder(party, foes);
        assertEquals(4, order.length);
        int[] expected = {4, 2, 3, 0};
        for (int i = 0; i < 4; i++) assertEquals(expected[i], order[i][0]);
    }

    static Fighter unit(int hp, int agi) {
        Fighter f = new Fighter();
        f.hp = hp;
        f.agi = agi;
        return f;
    }
}
