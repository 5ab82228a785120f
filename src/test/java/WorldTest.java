/*
 * Plays the game through MicroEmulator key presses and checks the state that results. Each @Test
 * passes the name of a static scenario method to Emu.play. The scenario presses keys, polls the
 * static state on GameScreen2 and GameSession and the fields of the GameplayScreen instance, then
 * asserts. The helpers build on one another: talk calls newGame, toChoice calls talk, and autosave
 * calls newGame. A scenario therefore depends on the walking distances these helpers encode for
 * scene 1. Waiting uses bounded polling loops with Emu.sleep, and the assertion after each loop
 * reports a timeout. mapScenario calls TileMap directly by reflection, on maps that map() builds
 * in memory.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.microedition.lcdui.Image;

import org.junit.Test;

/** The world jobs, played from the title by keys in MicroEmulator. */
public class WorldTest {
    @Test
    public void newGameShowsTheHeroOnScene1() throws Throwable {
        // The scenario is named by a string here, so renaming newGameScenario means changing this
        // argument as well.
        Emu.play(WorldTest.class, "newGameScenario");
    }

    static void newGameScenario() {
        GameplayScreen w = newGame();
        // newGame returns only after the scene has loaded and the wipe allows control, so these
        // values are the state right after the first scene appears.
        assertEquals(4, GameScreen2.state);
        assertEquals(1, w.mode);
        assertEquals(1, GameSession.sceneId);
        assertEquals(48, hero().x);
        assertEquals(80, hero().y);
    }

    @Test
    public void arrowsWalkAndTheWallStops() throws Throwable {
        Emu.play(WorldTest.class, "walkScenario");
    }

    static void walkScenario() {
        newGame();
        // 3 px a frame from x 48; the foot box (x-6..x+6) stops at the wall at x 128.
        assertEquals(120, walk(Emu.RIGHT, true, 999));
        assertEquals(80, hero().y);
    }

    @Test
    public void pauseThenResumeAndFireWalksAgain() throws Throwable {
        Emu.play(WorldTest.class, "pauseScenario");
    }

    static void pauseScenario() throws Exception {
        newGame();
        Emu.pauseAndResume();
        assertEquals(7, GameScreen2.state); // "Nhấn Xác nhận để tiếp tục"
        // Right after resuming, the screen is in state 7 and not paused, and it waits for fire
        // before it returns to state 4.
        assertFalse(GameScreen2.instance.paused);
        Emu.key(Emu.FIRE);
        assertEquals(4, GameScreen2.state);
        // A paused game loop looks again every 2 s.
        for (int i = 0, f = GameScreen2.instance.frameCounter; i < 300 && f == GameScreen2.instance.frameCounter; i++)
            Emu.sleep(10);
        // From x 48, 14 steps of 3 px land exactly on 90, so walk stops on its first poll at the
        // target.
        assertEquals(90, walk(Emu.RIGHT, true, 90));
        // A stopped loop runs again when the canvas is started again.
        GameScreen2.instance.stop();
        // Polls the private threadStarted flag for up to 3 s, so that start() is called only after
        // the old loop has reported that it stopped.
        for (int i = 0; i < 300 && TitleTest.get(GameScreen2.instance, "threadStarted") == Boolean.TRUE; i++)
            Emu.sleep(10);
        GameScreen2.instance.start();
        int frame = GameScreen2.instance.frameCounter;
        Emu.sleep(500);
        // Within 500 ms a restarted loop must have advanced frameCounter at least once.
        assertTrue(GameScreen2.instance.frameCounter > frame);
    }

    @Test
    public void npcDialogTypesOutAndPagesWithFire() throws Throwable {
        Emu.play(WorldTest.class, "dialogScenario");
    }

    static void dialogScenario() {
        GameplayScreen w = talk();
        assertEquals(2, w.mode);
        assertTrue(w.dialogBox.visible);
        assertFalse(w.dialogBox.isFinished()); // still typing
        // Polls the private typing flag for up to 5 s; only after that should isFinished hold and
        // fire move to the next entry.
        for (int i = 0; i < 500 && TitleTest.get(w.dialogBox, "typing") == Boolean.TRUE; i++)
            Emu.sleep(10);
        assertTrue(w.dialogBox.isFinished());
        assertEquals(0, w.dialogBox.entryIndex);
        Emu.key(Emu.FIRE);
        assertEquals(1, w.dialogBox.entryIndex);
    }

    @Test
    public void eachDialogEntryPointsAtItsSpeakerWhenSeen() throws Throwable {
        Emu.play(WorldTest.class, "anchorScenario");
    }

    static void anchorScenario() {
        // Role 2 is not in scene 1; the elder (role 4) is in view.
        GameplayScreen w = EffectsTest.run("Dialog,$2.A,$4.B\n");
        waitMode(w, 2);
        // The first entry's speaker has no actor in the scene, so it has no anchor; fire is
        // pressed up to 10 times until entryIndex leaves 0, and the second speaker is in view.
        assertEquals(Boolean.TRUE, TitleTest.get(w.dialogBox, "noAnchor"));
        for (int i = 0; i < 10 && w.dialogBox.entryIndex == 0; i++)
            Emu.key(Emu.FIRE);
        assertEquals(1, w.dialogBox.entryIndex);
        assertEquals(Boolean.FALSE, TitleTest.get(w.dialogBox, "noAnchor"));
    }

    @Test
    public void questChoiceGivesTask1AndShowsIt() throws Throwable {
        Emu.play(WorldTest.class, "questScenario");
    }

    static void questScenario() {
        GameplayScreen w = toChoice();
        // With no arrow key pressed, fire picks the choice's first option, as the assertion on
        // selectedOption shows.
        Emu.key(Emu.FIRE);
        assertEquals("Nh\u1eadn nhi\u1ec7m v\u1ee5", w.selectedOption);
        waitMode(w, 9);
        // Accepting puts task id 1 in the first task slot, and the screen's taskId follows it.
        assertEquals(1, GameSession.tasks[0].id);
        assertEquals(1, w.taskId);
        Emu.key(Emu.FIRE);
        waitMode(w, 2);
        // After mode 9 is closed with fire, the next dialog's first entry must contain this text.
        assertTrue(w.dialogBox.entries[0].indexOf("C\u1ea3m \u01a1n con!") >= 0);
    }

    @Test
    public void questReportedGivesItsRewardsThenTheEnd() throws Throwable {
        Emu.play(WorldTest.class, "questEndScenario");
    }

    static void questEndScenario() {
        GameplayScreen w = toChoice();
        Emu.key(Emu.FIRE);
        waitMode(w, 9);
        Emu.key(Emu.FIRE);
        GameSession.markEventRemoved(200); // the bush's battle won
        // Gold is read after the quest was accepted, so the +100 checked below comes only from the
        // report.
        int gold = GameSession.gold;
        report(w);
        assertTrue(GameSession.tasks[0].completed);
        assertEquals(gold + 100, GameSession.gold);
        assertEquals(2, GameSession.countItem(1));
        // A second report leads on to the end; w.state is then polled for up to 3 s until it
        // reaches 3.
        report(w);
        for (int i = 0; i < 300 && w.state != 3; i++)
            Emu.sleep(10);
        assertEquals(3, w.state); // "Chúc mừng bạn đã hoàn thành trò chơi"
    }

    /** Closes the open dialog, talks to the elder again and picks "Báo cáo", then pages its answer. */
    static void report(GameplayScreen w) {
        // Presses fire up to 40 times until mode returns to 1, closing whatever dialog is still
        // open.
        for (int i = 0; i < 40 && w.mode != 1; i++)
            Emu.key(Emu.FIRE);
        // No walking happens between talk() and here, so this fire speaks to the elder the hero
        // still faces.
        Emu.key(Emu.FIRE);
        for (int i = 0; i < 20 && w.dialogBox.state != SpeechBubble.choiceState; i++)
            Emu.key(Emu.FIRE);
        // Two downs from the default first option select the third one.
        Emu.key(Emu.DOWN);
        Emu.key(Emu.DOWN);
        Emu.key(Emu.FIRE);
        // Pages while the dialog is open and the game is still in state 2, so the loop also ends
        // when the game moves on to its ending.
        for (int i = 0; i < 40 && w.mode == 2 && w.state == 2; i++)
            Emu.key(Emu.FIRE);
    }

    @Test
    public void restChoiceHeals() throws Throwable {
        Emu.play(WorldTest.class, "restScenario");
    }

    static void restScenario() {
        GameplayScreen w = toChoice();
        // stats[3] is set to 1 so the rest has something to restore; after it, stats[3] must equal
        // stats[13].
        hero().stats[3] = 1;
        Emu.key(Emu.DOWN);
        // One down selects the second option; restPending is already true right after the fire
        // press, then it is polled for up to 3 s until it clears.
        Emu.key(Emu.FIRE);
        assertTrue(w.restPending);
        for (int i = 0; i < 300 && w.restPending; i++)
            Emu.sleep(10);
        assertEquals(hero().stats[13], hero().stats[3]);
    }

    @Test
    public void exitChangesSceneWithTheWipe() throws Throwable {
        Emu.play(WorldTest.class, "exitScenario");
    }

    static void exitScenario() {
        GameplayScreen w = newGame();
        // Below the inner wall (x 128, y 16..112) and within the exit's rows (96..128).
        int y = walk(Emu.DOWN, false, 120);
        // From y 80 in 3-px steps the first stop at or past 120 is 122; the range allows for
        // overshoot before the key is released.
        assertTrue("y " + y, y >= 120 && y <= 128);
        // The arrow is held directly instead of through walk(), because walk() tracks the hero's
        // coordinate and the scene change resets it; the loop polls every 5 ms for up to 1.5 s.
        Emu.press(Emu.RIGHT);
        for (int i = 0; i < 300 && GameSession.sceneId != 2; i++)
            Emu.sleep(5);
        Emu.release(Emu.RIGHT);
        assertEquals(2, GameSession.sceneId);
        waitPlaying(w);
        // Checked straight after waitPlaying, while the scene-2 wipe still holds control.
        assertFalse(w.wipeAllowsControl); // the wipe runs
        assertEquals(40, hero().x);
        assertEquals(80, hero().y);
        assertEquals(3, hero().direction);
        // Walking left out of scene 2 returns the hero to scene 1 at (200, 112).
        Emu.press(Emu.LEFT);
        for (int i = 0; i < 300 && GameSession.sceneId != 1; i++)
            Emu.sleep(5);
        Emu.release(Emu.LEFT);
        waitPlaying(w);
        assertEquals(1, GameSession.sceneId);
        assertEquals(200, hero().x);
        assertEquals(112, hero().y);
    }

    @Test
    public void autosaveWritesSlot1AndContinueLoadsIt() throws Throwable {
        Emu.play(WorldTest.class, "saveScenario");
    }

    /** Record stores live in memory per play, so the save and the continue are one scenario. */
    static void saveScenario() {
        // autosave returns once mode 3 is shown on the save point, after slot 1 has been written.
        GameplayScreen w = autosave();
        assertEquals(1, GameSession.slotUsed[0]);
        assertEquals("L\u00e0ng \u0110\u00f4ng", GameSession.saveLocations[0]);
        String[] stores = RecordStoreHandle.listStores();
        boolean found = false;
        // A null list counts as not found.
        for (int i = 0; stores != null && i < stores.length; i++)
            found |= stores[i].equals(GameSession.saveStoreSlot1);
        assertTrue(found);
        // The position and level are kept so the continued game can be compared with them.
        int x = hero().x, y = hero().y, level = hero().stats[0];
        Emu.key(Emu.FIRE);
        assertEquals(1, w.mode);
        // Back to the title through the system menu: tab 7 (wrapping left), "Thoát" (wrapping up), yes.
        Emu.key(Emu.SOFT_LEFT);
        Emu.key(Emu.LEFT);
        Emu.key(Emu.FIRE);
        assertEquals(9, GameScreen.screenMode);
        Emu.key(Emu.UP);
        Emu.key(Emu.FIRE);
        Emu.key(Emu.FIRE);
        TitleTest.waitFor(3, -1);
        MainMenu menu = GameScreen2.instance.titleMenu;
        // Waits up to 5 s for the title menu to reach state 6 before pressing fire.
        for (int i = 0; i < 500 && TitleTest.menuState(menu) != 6; i++)
            Emu.sleep(10);
        Emu.key(Emu.FIRE);
        // The list must come from the store.
        GameSession.hasSaveData = false;
        GameSession.saveYears[0] = GameSession.saveLevels[0] = GameSession.savedCharacterIds[0] = 0;
        GameSession.saveLocations[0] = null;
        Emu.key(Emu.RIGHT);
        Emu.key(Emu.FIRE);
        assertEquals(5, TitleTest.menuState(menu));
        assertTrue(GameSession.hasSaveData);
        assertTrue(GameSession.saveYears[0] >= 2024);
        assertEquals(1, GameSession.savedCharacterIds[0]);
        assertEquals(level, GameSession.saveLevels[0]);
        assertEquals("L\u00e0ng \u0110\u00f4ng", GameSession.saveLocations[0]);
        Emu.key(Emu.FIRE);
        assertEquals(4, GameScreen2.state);
        waitPlaying(GameScreen2.instance.gameplayScreen);
        assertEquals(1, GameSession.sceneId);
        assertEquals(x, hero().x);
        assertEquals(y, hero().y);
    }

    @Test
    public void menuKeyOpensTheTabBar() throws Throwable {
        Emu.play(WorldTest.class, "menuScenario");
    }

    static void menuScenario() {
        GameplayScreen w = newGame();
        Emu.key(Emu.SOFT_LEFT);
        // The menu key fills screen and stops the world (running 0); the right soft key clears
        // screen at once, but mode returns to 1 only later.
        assertNotNull(w.screen);
        assertEquals(4, w.mode);
        assertEquals(0, w.running);
        assertEquals(1, GameScreen.screenMode);
        Emu.key(Emu.SOFT_RIGHT);
        assertNull(w.screen);
        waitMode(w, 1);
    }

    @Test
    public void gameEndShowsTheEndThenFireGoesToTheTitle() throws Throwable {
        Emu.play(WorldTest.class, "gameEndScenario");
    }

    static void gameEndScenario() {
        GameplayScreen w = newGame();
        // The GameEnd event is started straight through the scriptRunner instead of by walking to
        // a trigger.
        w.scriptRunner.startEvent(ScriptRunnerTest.event(0, false, "GameEnd,0\n"));
        for (int i = 0; i < 300 && w.state != 3; i++)
            Emu.sleep(10);
        assertEquals(3, w.state);
        Emu.key(Emu.FIRE);
        // Fire from the end screen (w.state 3) sets GameScreen2 to state 3.
        assertEquals(3, GameScreen2.state);
    }

    /** "Bắt đầu chơi" on the title, then waits for the first scene. */
    static GameplayScreen newGame() {
        TitleTest.choose(0);
        // gameplayScreen is set some time after the title choice, so it is polled for up to 5 s.
        for (int i = 0; i < 500 && GameScreen2.instance.gameplayScreen == null; i++)
            Emu.sleep(10);
        GameplayScreen w = GameScreen2.instance.gameplayScreen;
        waitPlaying(w);
        for (int i = 0; i < 300 && !w.wipeAllowsControl; i++) // the wipe
            Emu.sleep(10);
        return w;
    }

    @Test
    public void mapsOfAnySizeLoadCleanlyAndTheCacheFollowsALongJump() throws Throwable {
        Emu.play(WorldTest.class, "mapScenario");
    }

    static void mapScenario() throws Exception {
        TileMap map = new TileMap();
        // parseMap is private and is reached by reflection; it returns a Boolean.
        Method parse = TileMap.class.getDeclaredMethod("parseMap", new Class[] { byte[].class });
        parse.setAccessible(true);
        // 20 x 12 px on 8-px tiles: the fill covers the partial cells at the right and bottom edge.
        assertEquals(Boolean.TRUE, parse.invoke(map, new Object[] { map(20, 12, 2) }));
        map.reset();
        // With kind -1 the map has no layer, so staticLayers stays null.
        assertEquals(Boolean.TRUE, parse.invoke(map, new Object[] { map(16, 8, -1) }));
        assertNull(field(map, "staticLayers").get(map));
        // The atlas of a map in another folder is looked for in that folder.
        map.load("/map/1.map");
        map.load("/dungeon/none.map");
        assertEquals("/dungeon/", field(map, "basePath").get(map));

        // A 40-column strip, red up to column 10 and blue after; a 32-px view has a 6-tile cache.
        map.reset();
        // 320 × 8 px is 40 columns by 1 row of 8-px tiles; the grid gives columns 0–9 one value
        // and the rest the other.
        parse.invoke(map, new Object[] { map(320, 8, 1) });
        // The 16 × 8 atlas is red in its left 8 px and blue in its right 8 px.
        int[] atlas = new int[16 * 8];
        for (int i = 0; i < atlas.length; i++)
            atlas[i] = i % 16 < 8 ? 0xFFFF0000 : 0xFF0000FF;
        field(map, "images").set(map, new Image[] { Image.createRGBImage(atlas, 16, 8, false) });
        DeviceInfo.mapBuffering = true;
        // Drawing first at x 200 fills the cache near column 25; the jump back to 0 is far outside
        // it.
        map.setViewport(200, 0, 32, 8);
        map.drawCached(Image.createImage(32, 8).getGraphics(), 0, 0);
        map.setViewport(0, 0, 32, 8);
        Image cached = Image.createImage(32, 8);
        map.drawCached(cached.getGraphics(), 0, 0);
        DeviceInfo.mapBuffering = false;
        Image direct = Image.createImage(32, 8);
        // With buffering off this draws straight from the map, which gives the reference the
        // cached image must match pixel for pixel.
        map.drawCached(direct.getGraphics(), 0, 0);
        int[] seen = new int[32 * 8], meant = new int[32 * 8];
        cached.getRGB(seen, 0, 32, 0, 0, 32, 8);
        direct.getRGB(meant, 0, 32, 0, 0, 32, 8);
        assertEquals(0xFFFF0000, meant[0]);
        assertTrue(java.util.Arrays.equals(meant, seen));
    }

    /** A version 2 map of 8-px tiles 0 (red) and 1 (blue), all layers static: no layer, a grid (kind 1) or a fill (kind 2). */
    static byte[] map(int width, int height, int kind) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.write(new byte[] { 'M', 'A', 'P', 2 });
        out.writeShort(width);
        out.writeShort(height);
        out.write(new byte[] { 8, 8, 1 });
        out.writeUTF("tiles.png");
        out.writeShort(2);
        out.write(new byte[] { 0, 0, 0, 0, 0, 0, 0, 8, 8, 0, 0, 8, 0, 8, 8, 0 });
        // The layer count is 0 for kind < 0 and 1 otherwise.
        out.writeByte(kind < 0 ? 0 : 1);
        if (kind > 0)
            out.writeByte(kind);
        if (kind == 2)
            out.writeByte(0);
        // A grid gets one byte per column for a single row, so kind 1 fits only maps 8 px high,
        // such as the 320 × 8 call.
        for (int c = 0; kind == 1 && c < width / 8; c++)
            out.writeByte(c < 10 ? 1 : 2);
        out.writeInt(0);
        out.writeByte(-1);
        out.writeShort(0);
        return bytes.toByteArray();
    }

    static Field field(Object o, String name) throws Exception {
        // getDeclaredField searches only the object's exact runtime class, not its superclasses.
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    static void waitPlaying(GameplayScreen w) {
        // Waits up to 5 s for the screen to be loaded and in state 2; the assertion then reports
        // the state.
        for (int i = 0; i < 500 && !(w.loaded && w.state == 2); i++)
            Emu.sleep(10);
        assertEquals(2, w.state);
    }

    static void waitMode(GameplayScreen w, int mode) {
        for (int i = 0; i < 300 && w.mode != mode; i++)
            Emu.sleep(10);
        assertEquals(mode, w.mode);
    }

    static Actor2 hero() {
        return GameSession.party[0];
    }

    /** Holds an arrow until the hero's x (or y) passes target or he stops; returns where he stands. */
    static int walk(int code, boolean alongX, int target) {
        // For right and down the coordinate grows toward the target; for left and up it shrinks.
        boolean up = code == Emu.RIGHT || code == Emu.DOWN;
        Emu.press(code);
        int last = -1;
        // The loop ends at the target, after 100 polls in a row at the same position (the hero is
        // blocked), or after 1000 polls.
        for (int i = 0, still = 0; i < 1000 && still < 100; i++) {
            int v = alongX ? hero().x : hero().y;
            if (up ? v >= target : v <= target)
                break;
            still = v == last ? still + 1 : 0;
            last = v;
            Emu.sleep(2);
        }
        Emu.release(code);
        return alongX ? hero().x : hero().y;
    }

    /** Walks to the village head below the start and presses fire at him. */
    static GameplayScreen talk() {
        GameplayScreen w = newGame();
        // 48 + 6 × 3 = 66 lines the hero up above the elder, and walking down then stops against
        // him at y 152.
        walk(Emu.RIGHT, true, 66);
        assertEquals(152, walk(Emu.DOWN, false, 999));
        Emu.key(Emu.FIRE);
        return w;
    }

    /** Pages the village head's dialog to its choice. */
    static GameplayScreen toChoice() {
        GameplayScreen w = talk();
        for (int i = 0; i < 20 && w.dialogBox.state != SpeechBubble.choiceState; i++)
            Emu.key(Emu.FIRE);
        assertEquals(SpeechBubble.choiceState, w.dialogBox.state);
        return w;
    }

    /** Walks down the left side and right onto the save point. */
    static GameplayScreen autosave() {
        GameplayScreen w = newGame();
        // Goes down to y 177, then right to x 171; mode 3 shows up only once he stands on the save
        // point.
        walk(Emu.DOWN, false, 177);
        walk(Emu.RIGHT, true, 171);
        waitMode(w, 3);
        return w;
    }
}
