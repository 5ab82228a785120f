import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The dungeon behind scene 1's stone gate and a battle of scene 1, played from the title by keys in
 * MicroEmulator. The game loop runs the battles; the keys go to them as to the world.
 */
public class DungeonTest {
    @Test
    public void floorsLeadToTheReward() throws Throwable {
        Emu.play(DungeonTest.class, "dungeonScenario");
    }

    static void dungeonScenario() {
        GameplayScreen w = WorldTest.newGame();
        // The stone gate left of the start: its message, then OpenCopy's magic circle at (48,120).
        WorldTest.walk(Emu.LEFT, true, 22);
        Emu.key(Emu.FIRE);
        // Mode 3 is the message shown; fire closes it.
        WorldTest.waitMode(w, 3);
        Emu.key(Emu.FIRE);
        // Waits up to a second for the magic circle's sprite.
        for (int i = 0; i < 100 && w.mapSprite == null; i++)
            Emu.sleep(10);
        assertNotNull(w.mapSprite);
        WorldTest.walk(Emu.RIGHT, true, 48);
        enter(w, Emu.DOWN);
        assertEquals(3, GameSession.sceneId);
        assertTrue(GameSession.inMaze);

        // Each floor: the monsters' CopyBattle on the way, then the exit at (168,80).
        for (int floor = 1; floor <= 2; floor++) {
            assertEquals(floor, GameSession.mazeFloor);
            // Walks right until something stops the hero, here the floor's battle.
            WorldTest.walk(Emu.RIGHT, true, 999);
            assertEquals(2, battle(w).enemies.length);
            assertTrue(w.copyBattle);
            fight(w);
            assertEquals(2, w.scriptRunner.conditionMode);
            WorldTest.waitMode(w, 3);
            assertEquals("T\u1ea7ng n\u00e0y \u0111\u00e3 s\u1ea1ch qu\u00e1i!", w.messageLines[0]);
            Emu.key(Emu.FIRE);
            // The exit leads to the next floor, and after floor 2 to the reward room.
            enter(w, Emu.RIGHT);
        }

        // The reward room: its chest gives 300 gold and 3 of item 1 once, then back to scene 1.
        assertEquals(4, GameSession.sceneId);
        assertFalse(GameSession.inMaze);
        // Read before the chest so only its reward is counted.
        int gold = GameSession.gold, potions = GameSession.countItem(1);
        WorldTest.walk(Emu.RIGHT, true, 999);
        WorldTest.waitMode(w, 3);
        assertEquals(gold + 300, GameSession.gold);
        assertEquals(potions + 3, GameSession.countItem(1));
        // Kept so arrive() waits for the scene change that follows the message.
        SceneInfo room = w.currentLevel;
        Emu.key(Emu.FIRE);
        arrive(w, room);
        assertEquals(1, GameSession.sceneId);
        assertEquals(200, WorldTest.hero().x);
        // The chest's event stays removed, so it gives its reward once.
        assertTrue(GameSession.isEventRemoved(301));

        // A second visit finds no chest, and the room's west exit leads back to scene 1.
        room = w.currentLevel;
        // Entry 1 is used for the scene loaded directly.
        GameplayScreen.targetEntry = 1;
        w.changeScene((short) 4);
        arrive(w, room);
        enter(w, Emu.LEFT);
        assertEquals(1, GameSession.sceneId);
    }

    @Test
    public void sceneBattleOpensWithThePartyAndRunsItsBranch() throws Throwable {
        Emu.play(DungeonTest.class, "sceneBattleScenario");
    }

    static void sceneBattleScenario() {
        GameplayScreen w = WorldTest.newGame();
        // Below the bush (96,48): face up and press fire.
        WorldTest.walk(Emu.RIGHT, true, 96);
        Emu.key(Emu.UP);
        Emu.key(Emu.FIRE);
        Battle b = battle(w);
        assertTrue(b.active && w.battleFlag);
        assertEquals(1, b.members.length);
        assertEquals(WorldTest.hero().name, b.members[0].name);
        assertEquals(1, b.enemies.length);
        assertEquals("Th\u1ecf con", b.enemies[0].name);
        fight(w);
        assertFalse(w.battleFlag);
        assertEquals(2, w.scriptRunner.conditionMode);
        WorldTest.waitMode(w, 3); // the WinBattle row
        assertEquals("\u0110\u00e1nh b\u1ea1i th\u1ecf hoang!", w.messageLines[0]);
        Emu.key(Emu.FIRE);
        // Event 200 is removed by the win.
        assertTrue(GameSession.isEventRemoved(200)); // the elder's quest can be reported
        // Mode 1 and state 4 mean the world is back in play.
        assertEquals(1, w.mode);
        assertEquals(4, GameScreen2.state);
    }

    /** Waits for the battle that a script row starts (its monsters' art loads first). */
    static Battle battle(GameplayScreen w) {
        // Waits up to 3 seconds for the monsters' art.
        for (int i = 0; i < 300 && w.battleUi == null; i++)
            Emu.sleep(10);
        assertNotNull(w.battleUi);
        return w.battleUi;
    }

    /** Fire until the battle is over: attack the first monster each turn, then close the result. */
    static void fight(GameplayScreen w) {
        // The cap of 300 presses keeps a battle that never ends from hanging the test.
        for (int i = 0; i < 300 && w.battleUi != null; i++)
            Emu.key(Emu.FIRE);
        assertNull(w.battleUi);
    }

    /** Holds an arrow until the hero's steps load another scene, and waits there until he can walk. */
    static void enter(GameplayScreen w, int code) {
        SceneInfo before = w.currentLevel;
        Emu.press(code);
        // Holds the key for up to 2.5 seconds while the steps reach the exit.
        for (int i = 0; i < 500 && w.currentLevel == before; i++)
            Emu.sleep(5);
        // Released so the hero does not walk on in the new scene.
        Emu.release(code);
        arrive(w, before);
    }

    static void arrive(GameplayScreen w, SceneInfo before) {
        for (int i = 0; i < 500 && w.currentLevel == before; i++)
            Emu.sleep(10);
        WorldTest.waitPlaying(w);
        // Keys sent before the wipe allows control would be lost.
        for (int i = 0; i < 300 && !w.wipeAllowsControl; i++) // the wipe
            Emu.sleep(10);
    }
}
