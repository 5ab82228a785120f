/*
 * Each JUnit test hands a scenario method's name to Emu.play, which runs that static method inside
 * the running game. The scenario then calls GameSession directly and checks its static fields.
 * Every scenario except the record-store one starts with GameSession.newGame(), so none of them
 * depends on state left by another. The save scenario writes slot 0, clears the session with
 * resetSession, and reads the slot back through loadSaveSummary and then loadGame.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import javax.microedition.rms.RecordFilter;
import javax.microedition.rms.RecordStoreNotFoundException;

import org.junit.Test;

/**
 * The game state: new game, bag, equipment, pets, tasks, levels and the save slots. Each test runs
 * its scenario inside the running MIDlet (Emu), where the tables and record stores are real.
 */
public class GameSessionTest {

    @Test
    public void newGame() throws Throwable {
        // The scenario is passed by name as a string, so this string must match the method below
        // exactly.
        Emu.play(GameSessionTest.class, "newGameScenario");
    }

    /**
     * stats[0] is the level, which gainExp raises in the task scenario. stats[13] is the maximum
     * HP, and stats[3] starts equal to it.
     */
    static void newGameScenario() {
        GameSession.newGame();
        assertEquals(1, GameSession.party.length);
        Actor2 hero = GameSession.party[0];
        assertEquals(1, hero.roleId);
        assertEquals(1, GameSession.heroId);
        assertEquals("L\u00e2m Phong", hero.name);
        assertEquals(hero.name, PlayerData.playerName);
        assertEquals(1, hero.stats[0]);
        assertEquals(120, hero.stats[13]);
        assertEquals(hero.stats[13], hero.stats[3]);
        assertTrue(GameSession.hasSkill(hero, 1));
        assertEquals(1, GameSession.sceneId);
        assertEquals(500, GameSession.gold);
        assertEquals("Tr\u01b0\u1edfng l\u00e0ng", CharacterTable.names[3]);
    }

    @Test
    public void bagItemsAndEquipment() throws Throwable {
        Emu.play(GameSessionTest.class, "bagScenario");
    }

    static void bagScenario() {
        GameSession.newGame();
        // Adding an id that is already in the bag merges into its row, so three distinct ids make
        // three rows and id 1 counts 3 + 2 = 5.
        GameSession.addItem(1, 3);
        GameSession.addItem(1, 2);
        GameSession.addItem(20, 1);
        GameSession.addItem(32, 4);
        assertEquals(3, GameSession.inventory.length);
        assertEquals(5, GameSession.countItem(1));
        // the shop refuses a new row once the rows of a category reach the bag size
        assertEquals(2, GameSession.countItemsInCategory(2));
        assertEquals(4, UiUtil.getEvolveStoneCount());
        // Removing all 5 of id 1 drops its row completely, leaving the rows for ids 20 and 32.
        GameSession.removeItem(1, 5);
        assertFalse(GameSession.hasEquipInBag(1));
        assertEquals(2, GameSession.inventory.length);

        // bagEquips and bagEquipIds are indexed first by equipment kind. Id 39 lands in kind row
        // 2, and the two pieces of id 1 share kind row 0 as two entries.
        GameSession.addEquipment(39);
        GameSession.addEquipment(1);
        GameSession.addEquipment(1);
        assertEquals(39, GameSession.bagEquipIds[2][0]);
        assertEquals(2, GameSession.bagEquips[2][0].socketCount);
        assertEquals(2, GameSession.bagEquips[0].length);
        // fusion takes one piece out; its id leaves the id list at the same place
        Equip second = GameSession.bagEquips[0][1];
        // removeEquip returns a new, shorter array that the caller must store back. The id list
        // shrinks in step with it.
        GameSession.bagEquips[0] = GameSession.removeEquip(GameSession.bagEquips[0], second, 0);
        assertEquals(1, GameSession.bagEquips[0].length);
        assertEquals(1, GameSession.bagEquipIds[0].length);
        // Removing by id takes out the last piece of kind 0, and both rows become null rather than
        // empty arrays.
        GameSession.removeEquip(1);
        assertNull(GameSession.bagEquips[0]);
        assertNull(GameSession.bagEquipIds[0]);
    }

    @Test
    public void equippingChangesStats() throws Throwable {
        Emu.play(GameSessionTest.class, "equipScenario");
    }

    static void equipScenario() {
        GameSession.newGame();
        Actor2 hero = GameSession.party[0];
        int def = hero.stats[16];
        int maxHp = hero.stats[13];
        GameSession.addEquipment(39);
        Equip armour = GameSession.bagEquips[2][0];
        // Raising the piece's own bonusDefense shows that applyEquipBonuses adds the per-piece
        // bonus on top of the table value: def + 15 + 5.
        armour.bonusDefense += 5;
        // Both the worn piece and its id are set by hand, the same way the menus set them, before
        // the stats are recomputed.
        hero.equipment[2] = armour;
        hero.equippedIds[2] = 39;
        GameSession.applyEquipBonuses(hero);
        assertEquals(def + 15 + 5, hero.stats[16]);
        assertEquals(maxHp + 40, hero.stats[13]);
        assertTrue(GameSession.isItemEquipped(39));
        // two pieces of the job-1 suit add 150 HP
        GameSession.addEquipment(26);
        hero.equipment[1] = GameSession.bagEquips[1][0];
        hero.equippedIds[1] = 26;
        GameSession.applyEquipBonuses(hero);
        assertEquals(maxHp + 40 + 20 + 150, hero.stats[13]);
    }

    @Test
    public void petsAndBook() throws Throwable {
        Emu.play(GameSessionTest.class, "petScenario");
    }

    static void petScenario() {
        GameSession.newGame();
        GameSession.addPet(8, -1);
        CharacterData pet = GameSession.pets[0];
        assertEquals("S\u00f3i x\u00e1m", pet.name);
        assertEquals(2, pet.form);
        assertEquals(3, pet.maxForm);
        assertEquals(GameSession.heroId, pet.ownerId);
        assertEquals(4, pet.statusLevels.length);
        assertTrue(pet.stats[2] > 0);
        assertTrue(GameSession.hasPet(8));
        // The flag index is the number passed to addPet minus one: 8 sets index 7, and 3 sets
        // index 2 in the save scenario.
        assertTrue(GameSession.newMonsterFlags[7]);
        // the pet list the menus show, and the item that gives a pet
        GameSession.addItem(16, 1);
        // Using item 16 consumes it and adds a second pet, which the menu's pet list then shows.
        GameSession.useItem(GameSession.party[0], 16);
        assertEquals(2, UiUtil.getHeroPets().length);
        assertEquals(0, GameSession.countItem(16));
        // The pet is dropped by its saveId in both places; after that only the pet from item 16 is
        // left.
        GameSession.removeSavedPet(pet.saveId);
        GameSession.removePet(pet.saveId);
        assertEquals(1, GameSession.pets.length);
        assertFalse(GameSession.hasPet(8));
    }

    @Test
    public void tasksAndLevels() throws Throwable {
        Emu.play(GameSessionTest.class, "taskScenario");
    }

    static void taskScenario() {
        GameSession.newGame();
        Actor2 hero = GameSession.party[0];
        GameSession.addTask(1);
        assertEquals(1, GameSession.activeTaskIds[0]);
        // task 1 gives 100 gold, 2 potions and 50 exp
        GameSession.completeTask(1, true);
        assertTrue(GameSession.tasks[0].completed);
        assertNull(GameSession.activeTaskIds);
        assertEquals(600, GameSession.gold);
        assertEquals(2, GameSession.countItem(1));
        assertEquals(50, hero.stats[1]);
        // With false, the task is removed from tasks, and the list becomes null when nothing is
        // left.
        GameSession.completeTask(1, false);
        assertNull(GameSession.tasks);

        // Current HP is set to 1 so that the level-up refill shows up.
        hero.stats[3] = 1;
        // 50 + 60 = 110 experience. One level is gained and 10 is carried over, so level 1 needs
        // 100. Maximum HP rises from 120 to 132, and current HP is filled up to it.
        assertEquals(1, GameSession.gainExp(hero, 60));
        assertEquals(2, hero.stats[0]);
        assertEquals(10, hero.stats[1]);
        assertEquals(132, hero.stats[13]);
        assertEquals(132, hero.stats[3]);
    }

    @Test
    public void saveResetLoad() throws Throwable {
        Emu.play(GameSessionTest.class, "saveScenario");
    }

    static void saveScenario() {
        GameSession.newGame();
        Actor2 hero = GameSession.party[0];
        // The hero reaches level 2, which the save summary reports later.
        GameSession.levelUp(hero);
        GameSession.gold = 1234;
        GameSession.sceneId = 2;
        GameSession.addItem(32, 3);
        GameSession.addEquipment(39);
        GameSession.addEquipment(6);
        hero.equipment[0] = GameSession.bagEquips[0][0];
        hero.equippedIds[0] = 6;
        // The sword is worn, so its bag rows are cleared by hand as the equip menu would.
        GameSession.bagEquips[0] = null;
        GameSession.bagEquipIds[0] = null;
        GameSession.applyEquipBonuses(hero);
        GameSession.addPet(3, -1);
        hero.setPosition(40, 60);
        // Attack is read after the equipment bonuses, so the reloaded game must restore the
        // sword's bonus too.
        int attack = hero.stats[15];

        GameSession.saveGame((byte) 0);
        GameSession.resetSession();
        assertNull(GameSession.party);
        // The flag is cleared first so that only loadSaveSummary can set it again, from the record
        // store.
        GameSession.hasSaveData = false;
        GameSession.loadSaveSummary();
        assertTrue(GameSession.hasSaveData);
        assertEquals(1, GameSession.slotUsed[0]);
        assertEquals(0, GameSession.slotUsed[1]);
        assertEquals(1, GameSession.savedCharacterIds[0]);
        assertEquals(2, GameSession.saveLevels[0]);

        // loadGame takes the slot's display label. This one names the first slot, written above as
        // index 0.
        assertTrue(GameSession.loadGame("\u00d4 d\u1eef li\u1ec7u 1"));
        hero = GameSession.party[0];
        assertEquals(1, GameSession.heroId);
        assertEquals("L\u00e2m Phong", hero.name);
        assertEquals(2, hero.stats[0]);
        assertEquals(attack, hero.stats[15]);
        assertEquals(6, hero.equippedIds[0]);
        assertEquals(40, hero.x);
        assertEquals(1234, GameSession.gold);
        assertEquals(2, GameSession.sceneId);
        assertEquals(3, GameSession.countItem(32));
        assertEquals(39, GameSession.bagEquipIds[2][0]);
        assertEquals(1, GameSession.pets.length);
        assertEquals("R\u1eafn nh\u1ecf", GameSession.pets[0].name);
        assertTrue(GameSession.newMonsterFlags[2]);

        // The third slot was never written, so loading it returns false.
        assertFalse(GameSession.loadGame("\u00d4 d\u1eef li\u1ec7u 3"));
    }

    @Test
    public void recordsAreKeptApart() throws Throwable {
        Emu.play(GameSessionTest.class, "recordsScenario");
    }

    static void recordsScenario() throws Exception {
        try {
            // With createIfNecessary false, a missing name must throw
            // RecordStoreNotFoundException; reaching fail means a store was created.
            RecordStoreHandle.openShared("none", false, 1, true);
            fail("a missing store was created");
        } catch (RecordStoreNotFoundException e) {
            // createIfNecessary is false
        }
        RecordStoreHandle store = RecordStoreHandle.open("records", true);
        // The arguments are data, offset and length. Record 1 is {1, 2}, and record 2 is {3, 4,
        // 5}, copied from offset 1 of the second array.
        store.addRecord(new byte[] {1, 2}, 0, 2);
        store.addRecord(new byte[] {9, 3, 4, 5}, 1, 3);
        // Record 1 is replaced by the single byte at offset 1, which is 7.
        store.setRecord(1, new byte[] {0, 7}, 1, 1);
        assertEquals(3, store.getRecordSize(2));
        byte[] buffer = new byte[5];
        // Record 2 is copied into the buffer starting at index 2, and the byte count 3 is
        // returned; indexes 0 and 1 stay zero.
        assertEquals(3, store.readRecord(2, buffer, 2));
        assertArrayEquals(new byte[] {0, 0, 3, 4, 5}, buffer);
        assertArrayEquals(new byte[] {7}, store.getRecord(1));
        // A filter that never matches gives an empty enumeration. The comparator is null and
        // keepUpdated is false.
        assertEquals(0, store.enumerate(new RecordFilter() {
            public boolean matches(byte[] candidate) {
                return false;
            }
        }, null, false).numRecords());
        store.close();
    }
}
