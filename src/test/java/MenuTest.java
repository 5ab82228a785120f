/*
 * Each test opens a new game in the world with WorldTest.newGame and drives the menus only by key
 * presses through Emu. It then checks GameScreen's static panel state and GameSession. menu and
 * tab open the tab bar and a tab. shop starts a script event whose first row opens a shop and
 * whose last row adds 1 gold, so leaveShop can tell that the script went on after the shop closed.
 * Each FIRE moves a panel to its next state, so the order and count of keys in a scenario decide
 * which option is chosen.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextField;

import org.junit.Test;

/**
 * The menu panels (GameScreen paints, InputHandler keys) and the shops scripts open, played by keys
 * from the world in MicroEmulator on the game's own tables.
 */
public class MenuTest {
    /**
     * OK is the left soft key, which opens the menu and confirms. BACK is the right soft key.
     */
    static final int UP = Emu.UP, DOWN = Emu.DOWN, LEFT = Emu.LEFT, RIGHT = Emu.RIGHT, FIRE = Emu.FIRE,
            OK = Emu.SOFT_LEFT, BACK = Emu.SOFT_RIGHT;

    /** A new game in the world, with its menu opened by the left soft key. */
    static GameplayScreen menu() {
        GameplayScreen w = WorldTest.newGame();
        Emu.key(OK);
        assertNotNull(w.screen);
        // screenMode 1 is the tab bar.
        assertEquals(1, GameScreen.screenMode);
        return w;
    }

    /** From the tab bar (cursor on tab 0), opens tab n: screen mode n + 2. */
    static void tab(int n) {
        // Starts from tab 0 and presses RIGHT n times, so tab 0 is mode 2 and tab 7 is mode 9.
        keys(RIGHT, n);
        Emu.key(FIRE);
        assertEquals(n + 2, GameScreen.screenMode);
    }

    static void keys(int code, int times) {
        for (int i = 0; i < times; i++)
            Emu.key(code);
    }

    /** Presses a key and returns the menu's message box text right after (it lasts a few frames). */
    static String message(GameplayScreen w, int code) {
        Emu.press(code);
        // The box text is read while the key is still held, because the box clears a few frames
        // later. TitleTest.get reads the field by name.
        String text = (String) TitleTest.get(w.screen, "messageText");
        Emu.release(code);
        return text;
    }

    /** A new game whose script row (with the rows after it) opens a shop. */
    static GameplayScreen shop(String rows) {
        GameplayScreen w = WorldTest.newGame();
        GameSession.gold = 500;
        // Gold is set to 500 so the prices below give known totals. The appended ChangeMoney row
        // runs only after the shop closes. The loop waits up to 300 × 10 ms for the script to open
        // the menu.
        w.scriptRunner.startEvent(ScriptRunnerTest.event(0, false, rows + "ChangeMoney,1\n"));
        for (int i = 0; i < 300 && w.screen == null; i++)
            Emu.sleep(10);
        assertNotNull(w.screen);
        return w;
    }

    /** Backs out of a shop: the menu closes and the script goes on (its next row adds 1 gold). */
    static void leaveShop(GameplayScreen w, int gold) {
        Emu.key(BACK);
        assertNull(w.screen);
        // The wait ends once gold reaches gold + 1, which shows that the script ran its row after
        // the shop.
        for (int i = 0; i < 300 && GameSession.gold != gold + 1; i++)
            Emu.sleep(10);
        assertEquals(gold + 1, GameSession.gold);
    }

    static Actor2 hero() {
        return GameSession.party[0];
    }

    @Test
    public void tabBarWrapsOpensAPanelAndCloses() throws Throwable {
        Emu.play(MenuTest.class, "tabBarScenario");
    }

    static void tabBarScenario() throws Exception {
        GameplayScreen w = menu();
        // The tab bar wraps: LEFT from tab 0 gives tab 7, and RIGHT from tab 7 gives tab 0.
        Emu.key(LEFT);
        assertEquals(7, GameScreen.selectedTab);
        Emu.key(RIGHT);
        assertEquals(0, GameScreen.selectedTab);
        // Tab 0: the character sheet with the hero's sprite.
        Emu.key(FIRE);
        assertEquals(2, GameScreen.screenMode);
        assertNotNull(GameScreen.portrait.animation);
        // Centred on a larger screen, a panel's paint leaves the origin where it found it.
        synchronized (GameScreen2.instance) {
            // The panel is painted into a 240x320 image with offsetX at 32. offsetX is restored to
            // 0 before the translate is checked.
            WorldTest.field(w.screen, "offsetX").setInt(w.screen, 32);
            Graphics g = Image.createImage(240, 320).getGraphics();
            w.screen.paintScreen(g);
            WorldTest.field(w.screen, "offsetX").setInt(w.screen, 0);
            assertEquals(0, g.getTranslateX());
        }
        // The first BACK returns to the tab bar, and the second closes the menu and hands control
        // back to the world.
        Emu.key(BACK);
        assertEquals(1, GameScreen.screenMode);
        Emu.key(BACK);
        assertNull(w.screen);
        WorldTest.waitMode(w, 1);
        assertEquals(1, w.running);
    }

    @Test
    public void skillsListWithDetailsOrANotice() throws Throwable {
        Emu.play(MenuTest.class, "skillsScenario");
    }

    static void skillsScenario() {
        GameplayScreen w = menu();
        tab(1);
        // The pause gives the skill panel time to build its list, which holds the hero's starting
        // skill.
        Emu.sleep(100);
        assertEquals(1, GameScreen.skillCount);
        Emu.key(FIRE);
        assertEquals(1, GameScreen.skillPanelMode);
        Emu.key(BACK);
        Emu.key(BACK);
        assertEquals(1, GameScreen.screenMode);
        // With no skills, opening tab 1 is refused: the screen stays on the tab bar and
        // GameScreen2 shows the notice.
        hero().skills = null;
        Emu.key(FIRE);
        assertEquals(1, GameScreen.screenMode);
        assertEquals("Kh\u00f4ng h\u1ecdc \u0111\u01b0\u1ee3c k\u1ef9 n\u0103ng", TitleTest.get(GameScreen2.instance, "message"));
    }

    /** A menu on the pet list, with n pets of book number 1 for the hero. */
    static GameplayScreen pets(int n) {
        GameplayScreen w = WorldTest.newGame();
        for (int i = 0; i < n; i++)
            GameSession.addPet(1, -1);
        Emu.key(OK);
        tab(2);
        return w;
    }

    /** On the pet list: the pet under the cursor's option i. */
    static void petOption(int i) {
        // Options are counted from 0. The scenarios use 2 to deploy or rest, 3 to release, 4 to
        // rename and 5 to evolve.
        Emu.key(FIRE);
        assertEquals(1, GameScreen.petPanelMode);
        keys(DOWN, i);
        Emu.key(FIRE);
    }

    @Test
    public void petsDeployTwoAtMostRestAndRelease() throws Throwable {
        Emu.play(MenuTest.class, "petsScenario");
    }

    static void petsScenario() {
        pets(3);
        CharacterData[] all = GameSession.pets;
        petOption(2);
        Emu.key(DOWN);
        petOption(2);
        // Two pets in battle is the limit, so deploying the third is refused with panel mode 4 and
        // the notice.
        assertTrue(all[0].inBattle && all[1].inBattle);
        Emu.key(DOWN);
        petOption(2);
        assertEquals(4, GameScreen.petPanelMode);
        assertEquals("S\u1ed1 l\u01b0\u1ee3ng s\u1ee7ng v\u1eadt tham chi\u1ebfn \u0111\u00e3 \u0111\u1ee7! Thao t\u00e1c th\u1ea5t b\u1ea1i!", GameScreen.petMessage);
        assertFalse(all[2].inBattle);
        // OK closes the notice. The two UPs then go from the third pet back to the first.
        Emu.key(OK);
        // Rest the first pet, then release the third.
        keys(UP, 2);
        petOption(2);
        assertFalse(all[0].inBattle);
        keys(DOWN, 2);
        petOption(3);
        // Releasing asks first, in mode 3. OK confirms, and both the session list and the panel's
        // copy drop to two pets.
        assertEquals(3, GameScreen.petPanelMode);
        Emu.key(OK);
        assertEquals(2, GameSession.pets.length);
        assertEquals(2, GameScreen.pets.length);
        assertEquals(0, GameScreen.petPanelMode);
    }

    @Test
    public void petRenameThroughTheTextBox() throws Throwable {
        Emu.play(MenuTest.class, "renameScenario");
    }

    static void renameScenario() throws Exception {
        pets(1);
        petOption(4);
        Form form = (Form) Display.getDisplay(Main.instance).getCurrent();
        // The rename form's text field holds at most 4 characters.
        assertEquals(4, ((TextField) form.get(0)).getMaxSize());
        ((TextField) form.get(0)).setString("Mimi");
        // The emulator's soft key runs the form's listener with its "Xác nhận" command.
        Method m = Displayable.class.getDeclaredMethod("getCommandListener");
        m.setAccessible(true);
        CommandListener listener = (CommandListener) m.invoke(form);
        m = Displayable.class.getDeclaredMethod("getCommands");
        m.setAccessible(true);
        Vector commands = (Vector) m.invoke(form);
        for (int i = 0; i < commands.size(); i++) {
            Command c = (Command) commands.elementAt(i);
            if (c.getLabel().equals("X\u00e1c nh\u1eadn"))
                listener.commandAction(c, form);
        }
        assertEquals("Mimi", GameSession.pets[0].name);
        assertEquals(0, GameScreen.petPanelMode);
        // Waits up to 100 × 10 ms for the display to return to the game canvas.
        for (int i = 0; i < 100 && Display.getDisplay(Main.instance).getCurrent() != GameScreen2.instance; i++)
            Emu.sleep(10);
        assertTrue(Display.getDisplay(Main.instance).getCurrent() == GameScreen2.instance);
    }

    @Test
    public void petEvolvesWithLevelAndStone32() throws Throwable {
        Emu.play(MenuTest.class, "evolveScenario");
    }

    static void evolveScenario() {
        pets(1);
        CharacterData pet = GameSession.pets[0];
        // Form 1 of book number 1 asks for level 5 and one stone (item 32).
        assertEquals(1, GameScreen.evolveRequirements[0][0]);
        assertEquals(5, GameScreen.evolveRequirements[0][1]);
        petOption(5);
        // At level 1 with no stones, evolving is refused with the notice.
        assertEquals("\u0110\u1eb3ng c\u1ea5p ho\u1eb7c t\u00e0i li\u1ec7u kh\u00f4ng \u0111\u1ee7!", GameScreen.petMessage);
        Emu.key(OK);
        // Level 5 and two stones meet the form-1 row, so this time the evolve option sets
        // evolving.
        pet.stats[0] = 5;
        GameSession.addItem(32, 2);
        petOption(5);
        assertTrue(GameScreen.evolving);
        Emu.key(OK);
        assertEquals(5, GameScreen.petPanelMode);
        // Mode 5 plays the animation. After it, FIRE closes the panel. The pet is form 2, monster
        // 7, one of the two stones is used up, and monster 7 is marked as seen.
        assertTrue(played());
        Emu.key(FIRE);
        assertEquals(0, GameScreen.petPanelMode);
        assertEquals(2, pet.form);
        assertEquals(7, pet.monsterId);
        assertEquals(1, GameSession.countItem(32));
        assertTrue(ScriptParser.contains(GameSession.seenMonsterIds, 7));
    }

    /** Waits for the five evolution stages that the pet panel paints. */
    static boolean played() {
        // Waits up to 1000 × 10 ms for the last stage, then checks all five flags, so a skipped
        // stage fails.
        for (int i = 0; i < 1000 && !GameScreen.evolveFinishDone; i++)
            Emu.sleep(10);
        return GameScreen.evolveStartDone && GameScreen.evolveBurstDone && GameScreen.evolveApplied && GameScreen.evolveGlowDone
                && GameScreen.evolveFinishDone;
    }

    /** A menu on the equipment panel with the bag pieces given; the cursor on slot 0. */
    static GameplayScreen equipment(int[] ids) {
        GameplayScreen w = WorldTest.newGame();
        for (int i = 0; i < ids.length; i++)
            GameSession.addEquipment(ids[i]);
        Emu.key(OK);
        tab(3);
        return w;
    }

    @Test
    public void equipSwapUnequipAndInspect() throws Throwable {
        Emu.play(MenuTest.class, "equipScenario");
    }

    static void equipScenario() {
        equipment(new int[] {1, 6});
        // 12 is the hero's attack with nothing worn.
        assertEquals(12, hero().stats[15]);
        Emu.key(FIRE);
        assertEquals(1, GameScreen.equipPanelMode);
        // Nothing worn: "Xem xét", "Trang bị", ...; inspect, then equip the wooden sword (+10).
        Emu.key(FIRE);
        Emu.key(FIRE);
        assertEquals(3, GameScreen.equipPanelMode);
        Emu.key(FIRE);
        Emu.key(DOWN);
        Emu.key(FIRE);
        // The wooden sword adds 10 to the hero's attack, from 12 to 22.
        assertEquals(1, hero().equippedIds[0]);
        assertEquals(22, hero().stats[15]);
        // Swap for the steel sword (+30): the wooden one goes back to the bag.
        Emu.key(FIRE);
        Emu.key(DOWN);
        Emu.key(FIRE);
        // 42 is 12 + 30, so the wooden sword's bonus is gone. The steel sword leaves the bag, and
        // the wooden one now fills its row alone.
        assertEquals(6, hero().equippedIds[0]);
        assertEquals(42, hero().stats[15]);
        assertEquals(1, GameSession.bagEquipIds[0][0]);
        // Unequip.
        Emu.key(FIRE);
        // With a piece worn, the third option unequips it. Attack drops back to 12, and both
        // swords are in the bag.
        keys(DOWN, 2);
        Emu.key(FIRE);
        assertEquals(0, hero().equippedIds[0]);
        assertNull(hero().equipment[0]);
        assertEquals(12, hero().stats[15]);
        assertEquals(2, GameSession.bagEquipIds[0].length);
    }

    @Test
    public void equipRefusesLevelJobAndAFullBag() throws Throwable {
        Emu.play(MenuTest.class, "equipRefusalScenario");
    }

    static void equipRefusalScenario() {
        GameplayScreen w = equipment(new int[] {6});
        int k = GameSession.findEquipIndex(6);
        // The table's level for the steel sword is raised above the hero's level 1 to get the
        // level refusal, then put back.
        Equip.requiredLevels[k] = 2;
        Emu.key(FIRE);
        Emu.key(FIRE);
        Emu.key(DOWN);
        assertEquals("C\u1ea5p b\u1eadc ch\u01b0a \u0111\u1ee7!", message(w, FIRE));
        Equip.requiredLevels[k] = 1;
        // A job index other than 1 gets the job refusal. Putting it back to 1 lets the equip
        // succeed.
        hero().jobIndex = 2;
        Emu.key(FIRE);
        Emu.key(DOWN);
        assertEquals("Kh\u00f4ng ph\u1ea3iThu\u1eadt s\u01b0Trang b\u1ecb!", message(w, FIRE));
        hero().jobIndex = 1;
        Emu.key(FIRE);
        Emu.key(DOWN);
        Emu.key(FIRE);
        assertEquals(6, hero().equippedIds[0]);
        // Taking it off needs room in the equipment bag (goodsMaxNum pieces of every kind).
        GameSession.addEquipment(1);
        // With one piece of id 1 in the bag and a limit of 1, the kind-0 row is full, so taking
        // the sword off is refused and it stays worn.
        ConfigLoader.goodsMaxNum = 1;
        Emu.key(FIRE);
        keys(DOWN, 2);
        assertEquals("Thanh trang b\u1ecb \u0111\u00e3 \u0111\u1ea7y", message(w, FIRE));
        assertEquals(6, hero().equippedIds[0]);
    }

    @Test
    public void gemInlayUntilTheSocketsAreFull() throws Throwable {
        Emu.play(MenuTest.class, "inlayScenario");
    }

    static void inlayScenario() {
        GameplayScreen w = equipment(new int[] {39});
        Equip armour = GameSession.bagEquips[2][0];
        assertEquals(2, armour.socketCount);
        // The armour is in slot 2. Before any gem is added, the gem option reports that there are
        // no gems.
        keys(DOWN, 2);
        Emu.key(FIRE);
        Emu.key(FIRE);
        keys(DOWN, 2);
        assertEquals("Kh\u00f4ng c\u00f3 b\u1ea3o th\u1ea1ch", message(w, FIRE));
        GameSession.addItem(5, 3);
        for (int n = 1; n <= 2; n++) {
            // Each round opens the gem list (mode 4), picks gem 5 and confirms with OK, then waits
            // up to 300 × 10 ms for the inlay to finish. Every gem adds 10 attack and uses one of
            // the three.
            Emu.key(FIRE);
            assertEquals(4, GameScreen.equipPanelMode);
            Emu.key(FIRE);
            assertEquals(5, GameScreen.chosenGemId);
            Emu.key(OK);
            for (int i = 0; i < 300 && GameScreen.inlayState == 0; i++)
                Emu.sleep(10);
            assertEquals(1, GameScreen.inlayState);
            assertEquals(n * 10, armour.bonusAttack);
            assertEquals(n, armour.inlaidCount);
            assertEquals(3 - n, GameSession.countItem(5));
            Emu.key(OK);
            Emu.key(FIRE);
            keys(DOWN, 2);
        }
        // After two gems both sockets are used, so a third attempt is refused and one gem is left
        // over.
        assertEquals("S\u1ed1 l\u1ea7n kh\u1ea3m \u0111\u00e3 \u0111\u1ee7", message(w, FIRE));
    }

    @Test
    public void gemListKeepsItsCursorOnARowWhenOneGoes() throws Throwable {
        Emu.play(MenuTest.class, "gemListScenario");
    }

    static void gemListScenario() {
        equipment(new int[] {39});
        // The table is reloaded first, and then item 1 is changed into a second gem kind with
        // effect "1,10".
        GameSession.loadItemTable();
        // Item 1 made a second gem kind: one of each, the first highlighted and chosen.
        GameSession.itemCategories[GameSession.findItemIndex(1)] = 5;
        GameSession.itemEffects[GameSession.findItemIndex(1)] = "1,10";
        GameSession.addItem(1, 1);
        GameSession.addItem(5, 1);
        keys(DOWN, 2);
        Emu.key(FIRE);
        Emu.key(FIRE);
        keys(DOWN, 2);
        Emu.key(FIRE);
        assertEquals(4, GameScreen.equipPanelMode);
        Emu.key(FIRE);
        // The first pick chooses item 1 and leaves the cursor on row 0. The next FIRE on that row
        // chooses gem 5.
        assertEquals(1, GameScreen.chosenGemId);
        assertEquals(0, GameScreen.selectedGem);
        Emu.key(FIRE);
        assertEquals(5, GameScreen.chosenGemId);
    }

    @Test
    public void bagUseOnHeroAndPetSellAndDiscard() throws Throwable {
        Emu.play(MenuTest.class, "bagScenario");
    }

    static void bagScenario() {
        GameplayScreen w = WorldTest.newGame();
        GameSession.addPet(1, -1);
        GameSession.addItem(1, 4);
        GameSession.addItem(16, 1);
        // Hero HP is set to 10 and the pet's stats[1] to 1, so the potion's 50 shows in both.
        hero().stats[3] = 10;
        CharacterData pet = GameSession.pets[0];
        pet.stats[1] = 1;
        Emu.key(OK);
        tab(4);
        Emu.key(FIRE);
        // "Sử dụng" opens the target list: the hero, then the pets.
        Emu.key(FIRE);
        Emu.key(FIRE);
        // Mode 13 is the target list. The hero is row 0 and gets 10 + 50 = 60. The pet, one row
        // down, goes from 1 to 51, and two of the four potions are left.
        assertEquals(13, GameScreen.screenMode);
        Emu.key(FIRE);
        assertEquals(6, GameScreen.screenMode);
        assertEquals(60, hero().stats[3]);
        Emu.key(FIRE);
        Emu.key(FIRE);
        Emu.key(DOWN);
        Emu.key(FIRE);
        assertEquals(51, pet.stats[1]);
        assertEquals(2, GameSession.countItem(1));
        // "Sản xuất" sells at 10 each; "Hủy bỏ" discards the rest.
        Emu.key(FIRE);
        Emu.key(DOWN);
        Emu.key(FIRE);
        // Selling one potion at 10 takes gold from 500 to 510. Discarding in mode 4 then removes
        // the remaining potion.
        assertEquals(3, GameScreen.itemPanelMode);
        Emu.key(FIRE);
        assertEquals(510, GameSession.gold);
        Emu.key(FIRE);
        keys(DOWN, 2);
        Emu.key(FIRE);
        assertEquals(4, GameScreen.itemPanelMode);
        Emu.key(FIRE);
        assertEquals(0, GameSession.countItem(1));
        // The egg (kind 4, third tab) is used at once and gives a pet, unless the pet bar is full.
        Emu.key(BACK);
        keys(RIGHT, 2);
        Emu.key(FIRE);
        // With a limit of 1 and one pet already owned, the egg is refused. With 6, using it adds
        // the pet and uses up the egg.
        ConfigLoader.maxPetNumber = 1;
        Emu.key(FIRE);
        assertEquals("Thanh s\u1ee7ng v\u1eadt \u0111\u00e3 \u0111\u1ee7", message(w, FIRE));
        ConfigLoader.maxPetNumber = 6;
        Emu.key(FIRE);
        Emu.key(FIRE);
        assertEquals(2, GameSession.pets.length);
        assertEquals(0, GameSession.countItem(16));
    }

    @Test
    public void tasksListDetailsAndAbandon() throws Throwable {
        Emu.play(MenuTest.class, "tasksScenario");
    }

    static void tasksScenario() {
        GameplayScreen w = WorldTest.newGame();
        GameSession.addTask(1);
        // The task list is rebuilt by hand: the main task 1 plus two side tasks that can be
        // abandoned.
        GameSession.tasks = new Task[] {GameSession.tasks[0], sideTask(99, "Side"), sideTask(98, "Last")};
        Emu.key(OK);
        tab(5);
        Emu.key(FIRE);
        // FIRE opens the task's menu (mode 1), and the next FIRE shows its details (mode 3). Two
        // BACKs return to the list.
        assertEquals(1, GameScreen.taskPanelMode);
        Emu.key(FIRE);
        assertEquals(3, GameScreen.taskPanelMode);
        Emu.key(BACK);
        Emu.key(BACK);
        // The side tab: an abandonable task has a menu; "Cắt bỏ" asks, then drops it. The cursor
        // stays on the shorter list.
        Emu.key(RIGHT);
        // RIGHT moves to the side tab, which lists the two side tasks.
        assertEquals(2, GameScreen.taskNames.length);
        Emu.key(FIRE);
        Emu.key(DOWN);
        Emu.key(FIRE);
        Emu.key(DOWN);
        Emu.key(FIRE);
        Emu.key(OK);
        assertEquals(2, GameScreen.taskPanelMode);
        assertEquals(0, GameScreen.selectedTask);
        Emu.key(FIRE);
        assertEquals(4, GameScreen.taskPanelMode);
        Emu.key(DOWN);
        Emu.key(FIRE);
        // Mode 5 asks before abandoning. OK drops the side tasks, and only task 1 remains.
        assertEquals(5, GameScreen.taskPanelMode);
        Emu.key(OK);
        assertEquals(0, GameScreen.taskPanelMode);
        assertEquals(1, GameSession.tasks.length);
        assertEquals(1, GameSession.tasks[0].id);
    }

    /** A started side task (type 2) that may be abandoned. */
    static Task sideTask(int id, String name) {
        // state 1 marks the task as started, and abandonable 1 gives it the abandon option.
        Task t = new Task();
        t.id = (short) id;
        t.type = 2;
        t.abandonable = 1;
        t.name = name;
        t.state = 1;
        return t;
    }

    @Test
    public void monsterBookPagesUnlockAndBuy() throws Throwable {
        Emu.play(MenuTest.class, "bookScenario");
    }

    static void bookScenario() {
        GameplayScreen w = menu();
        tab(6);
        // Monsters not yet seen show as "???".
        assertEquals("???", GameScreen.monsterNames[0]);
        Emu.key(RIGHT);
        assertEquals(1, GameScreen.collectionPage);
        // Two LEFTs go from page 1 past page 0 to the last page. Full pages plus the last page's
        // rows give the book's 365 entries.
        keys(LEFT, 2);
        int last = GameScreen.collectionPage;
        assertEquals(365, last * GameScreen.monstersPerPage + GameScreen.monsterNames.length);
        Emu.key(RIGHT);
        // Unlocking the whole book costs 3000.
        Emu.key(FIRE);
        assertEquals(3, GameScreen.collectionPanelMode);
        // With 500 gold, the 3000 unlock is refused. With 10000, it leaves 7000 and marks all 365
        // monsters as seen.
        assertEquals("Kim ti\u1ec1n kh\u00f4ng \u0111\u1ee7", message(w, OK));
        GameSession.gold = 10000;
        Emu.key(FIRE);
        Emu.key(OK);
        assertEquals(7000, GameSession.gold);
        assertEquals(365, GameSession.seenMonsterIds.length);
        assertEquals("Th\u1ecf con", GameScreen.monsterNames[0]);
        // Details, then buy number 1 for 6000.
        Emu.key(FIRE);
        Emu.key(FIRE);
        assertEquals(2, GameScreen.collectionPanelMode);
        assertEquals(4, GameScreen.monsterStatus.length);
        Emu.key(BACK);
        Emu.key(FIRE);
        Emu.key(DOWN);
        Emu.key(FIRE);
        // Buying number 1 costs 6000 and leaves 1000, so a second purchase is refused.
        assertEquals(5, GameScreen.collectionPanelMode);
        assertEquals("\u0110\u1ea1t \u0111\u01b0\u1ee3c s\u1ee7ng v\u1eadt: Th\u1ecf con", message(w, OK));
        assertEquals(1000, GameSession.gold);
        assertEquals(1, GameSession.pets.length);
        Emu.key(FIRE);
        Emu.key(DOWN);
        Emu.key(FIRE);
        assertEquals("Kim ti\u1ec1n kh\u00f4ng \u0111\u1ee7", message(w, OK));
    }

    @Test
    public void systemMenuSavesLoadsAndResumes() throws Throwable {
        Emu.play(MenuTest.class, "saveScenario");
    }

    static void saveScenario() {
        GameplayScreen w = menu();
        tab(7);
        Emu.key(DOWN);
        Emu.key(FIRE);
        // saveState 1 is the save slot list. Scene type 1 forbids saving, so it is reset to 0
        // before a slot is written.
        assertEquals(1, GameScreen.saveState);
        GameSession.sceneType = 1;
        assertEquals("C\u1ea3nh n\u00e0y kh\u00f4ng cho ph\u00e9p l\u01b0u tr\u1eef", message(w, FIRE));
        GameSession.sceneType = 0;
        // The third slot, the last DeviceInfo.saveSlotCount allows.
        keys(DOWN, 2);
        // Saving into the empty third slot (index 2) marks it as used.
        Emu.key(FIRE);
        assertEquals(1, GameSession.slotUsed[2]);
        // An occupied slot asks first.
        Emu.key(FIRE);
        // Choosing the slot again asks before overwriting (saveState 5), and OK confirms.
        assertEquals(5, GameScreen.saveState);
        assertEquals("L\u01b0u tr\u1eef th\u00e0nh c\u00f4ng", message(w, OK));
        GameSession.gold = 1;
        Emu.key(BACK);
        Emu.key(DOWN);
        Emu.key(FIRE);
        // Gold is changed to 1 before loading. After the third slot loads, gold is 500 again, the
        // value it had when saved.
        assertEquals(2, GameScreen.saveState);
        keys(DOWN, 2);
        Emu.key(FIRE);
        Emu.key(OK);
        WorldTest.waitPlaying(w);
        assertNull(w.screen);
        assertEquals(500, GameSession.gold);
        // "Chơi tiếp" closes the menu.
        Emu.key(OK);
        tab(7);
        // The first system option resumes play and closes the menu.
        Emu.key(FIRE);
        assertNull(w.screen);
    }

    @Test
    public void systemMenuVolumeAndQuitToTitle() throws Throwable {
        Emu.play(MenuTest.class, "quitScenario");
    }

    static void quitScenario() {
        menu();
        tab(7);
        keys(DOWN, 3);
        Emu.key(FIRE);
        assertEquals(3, GameScreen.saveState);
        // saveState 3 is the volume row. RIGHT leaves the volume at 10 with sound on, and LEFT
        // from 10 gives 0 and turns sound off.
        Emu.key(RIGHT);
        assertTrue(DeviceInfo.soundEnabled);
        assertEquals(10, GameSession.volume);
        Emu.key(LEFT);
        assertFalse(DeviceInfo.soundEnabled);
        assertEquals(0, GameSession.volume);
        Emu.key(BACK);
        Emu.key(DOWN);
        Emu.key(FIRE);
        assertEquals(4, GameScreen.saveState);
        // The fourth option asks before quitting (saveState 4). OK drops the gameplay screen and
        // sets GameScreen2.state to 3.
        Emu.key(OK);
        assertNull(GameScreen2.instance.gameplayScreen);
        assertEquals(3, GameScreen2.state);
    }

    @Test
    public void itemShopQuantityBoxLimitsAndReturn() throws Throwable {
        Emu.play(MenuTest.class, "itemShopScenario");
    }

    static void itemShopScenario() {
        GameplayScreen w = shop("BuyProp,1\n");
        assertEquals(15, GameScreen.screenMode);
        Emu.key(FIRE);
        assertEquals(1, GameScreen.shopPanelMode);
        // The quantity box starts at 1 and wraps: LEFT gives 99, RIGHT goes back to 1, and two
        // more RIGHTs give 3.
        Emu.key(LEFT);
        assertEquals(99, GameScreen.shopQuantity);
        Emu.key(RIGHT);
        keys(RIGHT, 2);
        assertEquals(3, GameScreen.shopQuantity);
        Emu.key(FIRE);
        assertEquals(3, GameSession.countItem(1));
        // Three potions cost 60, so each costs 20.
        assertEquals(440, GameSession.gold);
        // A stack holds 99; the egg (300) twice is more than the gold.
        GameSession.addItem(1, 96);
        Emu.key(FIRE);
        Emu.key(RIGHT);
        assertEquals("S\u1ed1 l\u01b0\u1ee3ng v\u1eadt ph\u1ea9m \u0111\u00e3 \u0111\u1ea1t h\u1ea1n m\u1ee9c cao nh\u1ea5t", message(w, FIRE));
        Emu.key(BACK);
        // Two DOWNs reach the egg. Two eggs cost 600, which is more than the 440 left.
        keys(DOWN, 2);
        Emu.key(FIRE);
        Emu.key(RIGHT);
        assertEquals("Kim ti\u1ec1n kh\u00f4ng \u0111\u1ee7", message(w, FIRE));
        Emu.key(BACK);
        leaveShop(w, 440);
    }

    @Test
    public void equipmentShopAndAFullBag() throws Throwable {
        Emu.play(MenuTest.class, "equipShopScenario");
    }

    static void equipShopScenario() {
        GameplayScreen w = shop("BuyEquip,1\n");
        Emu.key(FIRE);
        Emu.key(FIRE);
        // The wooden sword (id 1) costs 100.
        assertEquals(1, GameSession.bagEquipIds[0][0]);
        assertEquals(400, GameSession.gold);
        // With a limit of 1, the one piece just bought fills the kind-0 row, so a second purchase
        // is refused.
        ConfigLoader.goodsMaxNum = 1;
        Emu.key(FIRE);
        assertEquals("Thanh trang b\u1ecb \u0111\u00e3 \u0111\u1ea7y", message(w, FIRE));
        Emu.key(BACK);
        leaveShop(w, 400);
    }

    @Test
    public void skillShopRulesForHeroAndPet() throws Throwable {
        Emu.play(MenuTest.class, "skillShopScenario");
        Emu.play(MenuTest.class, "petSkillShopScenario");
    }

    static void skillShopScenario() {
        GameplayScreen w = shop("LearnSkill,1,1\n");
        assertEquals(14, GameScreen.screenMode);
        Emu.key(FIRE);
        assertEquals(1, GameScreen.skillShopMode);
        // The hero already knows skill 1.
        assertEquals("K\u1ef9 n\u0103ng \u0111\u00e3 h\u1ecdc", message(w, FIRE));
        Emu.key(BACK);
        Emu.key(DOWN);
        Emu.key(FIRE);
        // Skill 2 is refused at level 1. At level 3 it still needs 300 gold, so 299 is refused and
        // exactly 300 buys it and leaves 0.
        assertEquals("Ch\u1ee9c nghi\u1ec7p ho\u1eb7c c\u1ea5p b\u1eadc kh\u00f4ng ph\u00f9 h\u1ee3p y\u00eau c\u1ea7u", message(w, FIRE));
        hero().stats[0] = 3;
        GameSession.gold = 299;
        assertEquals("Kim ti\u1ec1n kh\u00f4ng \u0111\u1ee7, kh\u00f4ng th\u1ec3 h\u1ecdc k\u1ef9 n\u0103ng", message(w, FIRE));
        GameSession.gold = 300;
        Emu.key(FIRE);
        assertEquals(0, GameSession.gold);
        assertTrue(GameSession.hasSkill(hero(), 2));
        // The pet skill is not for the hero.
        Emu.key(DOWN);
        assertEquals("Nh\u00e2n v\u1eadt n\u00e0y kh\u00f4ng th\u1ec3 h\u1ecdc k\u1ef9 n\u0103ng n\u00e0y", message(w, FIRE));
        // leaveShop expects gold to go from 0 to 1 after the shop closes.
        leaveShop(w, 0);
    }

    static void petSkillShopScenario() {
        GameplayScreen w = WorldTest.newGame();
        GameSession.addPet(1, -1);
        GameSession.gold = 500;
        w.scriptRunner.startEvent(ScriptRunnerTest.event(0, false, "LearnSkill,1,4\n"));
        for (int i = 0; i < 300 && w.screen == null; i++)
            Emu.sleep(10);
        // The third row is bought for the pet for 200, from 500 to 300, and becomes the pet's
        // first skill, id 3.
        keys(DOWN, 2);
        Emu.key(FIRE);
        Emu.key(FIRE);
        assertEquals(300, GameSession.gold);
        assertEquals(3, GameSession.pets[0].skills[0].id);
    }

    @Test
    public void forgeTakesThePieceItemsAndGold() throws Throwable {
        Emu.play(MenuTest.class, "forgeScenario");
    }

    static void forgeScenario() {
        GameplayScreen w = shop("EquipCombine,1\n");
        assertEquals(12, GameScreen.screenMode);
        // Steel sword: the wooden sword, 2 iron ore and 100 gold.
        assertEquals("T\u00e0i li\u1ec7u ho\u1eb7c kim ti\u1ec1n kh\u00f4ng \u0111\u1ee7", message(w, FIRE));
        GameSession.addEquipment(1);
        GameSession.addItem(20, 2);
        Emu.key(FIRE);
        assertEquals(1, GameScreen.fusionPanelMode);
        Emu.key(FIRE);
        assertEquals(3, GameScreen.fusionPanelMode);
        Emu.key(FIRE);
        // The material list (mode 3) offers the wooden sword. After the pick, DOWN and FIRE
        // confirm, and the loop waits up to 300 × 10 ms for mode 4.
        assertEquals(1, GameScreen.chosenMaterial.id);
        Emu.key(DOWN);
        Emu.key(FIRE);
        for (int i = 0; i < 300 && GameScreen.fusionPanelMode != 4; i++)
            Emu.sleep(10);
        assertEquals(4, GameScreen.fusionPanelMode);
        // The steel sword takes the wooden sword's place as the only kind-0 piece. Both ore and
        // 100 of the 500 gold are used.
        assertEquals(6, GameSession.bagEquipIds[0][0]);
        assertEquals(1, GameSession.bagEquipIds[0].length);
        assertEquals(0, GameSession.countItem(20));
        assertEquals(400, GameSession.gold);
        Emu.key(FIRE);
        leaveShop(w, 400);
    }

    @Test
    public void panelRulesShopListsBagTabsAndEvolveStages() throws Throwable {
        Emu.play(MenuTest.class, "rulesScenario");
    }

    static void rulesScenario() {
        // shopType picks which table loadShopItems reads: 0 gives item lists and 2 gives equipment
        // lists. List 9 gives null.
        GameScreen.shopType = 0;
        GameScreen.loadShopItems(1);
        assertEquals(5, GameScreen.itemIds.length);
        assertEquals(32, GameScreen.itemIds[4]);
        GameScreen.shopType = 2;
        GameScreen.loadShopItems(1);
        assertEquals(6, GameScreen.itemIds[0]);
        GameScreen.loadShopItems(9);
        assertNull(GameScreen.itemIds);
        // Bag tabs: kind 1; kinds 2 and 5; kinds 3 and 4.
        GameSession.newGame();
        GameSession.loadItemTable();
        GameSession.addItem(16, 1);
        GameSession.addItem(5, 2);
        GameSession.addItem(1, 3);
        GameSession.addItem(20, 1);
        // Each tab entry is an {id, count} pair. Tab 0 holds item 1 ×3, tab 1 holds items 5 and
        // 20, and tab 2 holds the egg, item 16.
        GameScreen.buildItemTabs();
        assertEquals(1, GameScreen.itemsByTab[0].length);
        assertEquals(3, GameScreen.itemsByTab[0][0][1]);
        assertEquals(2, GameScreen.itemsByTab[1].length);
        assertEquals(16, GameScreen.itemsByTab[2][0][0]);
        // A pet in its last form gets the final-form row instead of requirements.
        GameSession.addPet(1, -1);
        GameScreen.pets = GameSession.pets;
        GameScreen.selectedPet = 0;
        GameScreen.pets[0].form = 2;
        GameScreen.loadEvolveRequirements();
        // From form 2 the next evolution needs level 10, and the second requirement asks for 2.
        assertEquals(10, GameScreen.evolveRequirements[0][1]);
        assertEquals(2, GameScreen.evolveRequirements[1][1]);
        GameScreen.pets[0].form = 3;
        GameScreen.loadEvolveRequirements();
        // In form 3 the first row is the final-form marker 3 instead of requirements.
        assertEquals(3, GameScreen.evolveRequirements[0][0]);
    }
}
