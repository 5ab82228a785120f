/*
 * Plays the SMS purchase inside the MIDlet: talking to scene 1's merchant opens the purchase menu,
 * fire brings up an ActivationForm, and confirming the form puts the result back into the world's
 * text. The unpaid scenario has no saved charge, so the purchase fails and the sign stays unowned.
 * The paid scenario sets BillingStub.paid and saves a charge record with SaveRecordManager. It
 * then checks that confirming reports success to the Notifier and deletes that record store.
 * confirm presses the form's private ok command through reflection.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.rms.RecordStore;

import org.junit.Test;

/**
 * The SMS purchase: the merchant's SMS row, the purchase menu, the confirm form and the billing
 * stand-in (which answers unpaid unless the test sets it paid). Runs inside the MIDlet (Emu).
 */
public class SmsTest {

    @Test
    public void unpaidPurchaseRunsNoSign() throws Throwable {
        Emu.play(SmsTest.class, "unpaidScenario");
    }

    static void unpaidScenario() throws Exception {
        Main.instance.startNewGame();
        GameplayScreen world = GameScreen2.instance.gameplayScreen;
        // Waits up to six seconds for the world to reach state 2 before moving the hero.
        for (int i = 0; i < 300 && world.state != 2; i++) Emu.sleep(20);
        // below the merchant (npc2 of scene 1), facing him
        Actor2 hero = GameSession.party[0];
        hero.x = 144;
        hero.y = 192;
        hero.setDirection(1);
        // fire is ignored until the scene's wipe ends
        for (int i = 0; i < 30 && world.mode != 2; i++) {
            Emu.key(Emu.FIRE);
            Emu.sleep(100);
        }
        // At most five more fire presses step through the merchant's dialog until a menu becomes
        // the active dialog.
        for (int i = 0; i < 5 && world.activeDialog == null; i++) {
            Emu.key(Emu.FIRE);
            Emu.sleep(200);
        }
        assertSame(world.smsMenu, world.activeDialog);
        // GamePhase.current stays 7 while the purchase is in progress, and the later check shows
        // it back at 0.
        assertEquals(7, GamePhase.current);
        assertEquals("Mua \u1ea4n k\u00fd gi\u00e1 15.000\u0111 qua SMS?", world.smsMenu.text);

        // Fire on the menu swaps the display to the ActivationForm, which is read back as the
        // current displayable.
        Emu.key(Emu.FIRE);
        Emu.sleep(200);
        Display display = Display.getDisplay(Main.instance);
        ActivationForm form = (ActivationForm) display.getCurrent();
        // the canvas is hidden, but the game is not paused
        assertFalse(GameScreen2.instance.paused);
        assertEquals(4, GameScreen2.state);

        confirm(form);
        Emu.sleep(200);
        // Confirming returns the display to the game canvas and replaces the menu text with the
        // result message.
        assertSame(GameScreen2.instance, display.getCurrent());
        // no /dcn.bin: the charge cannot be built, the stand-in answers unpaid
        assertEquals("Kh\u00f4ng t\u00ecm \u0111\u01b0\u1ee3c m\u00e3 hi\u1ec7u thu ph\u00ed!", world.smsMenu.text);
        // Fire closes the message, which clears activeDialog, resets GamePhase.current and leaves
        // the merchant's line in the dialog box.
        Emu.key(Emu.FIRE);
        Emu.sleep(300);
        assertNull(world.activeDialog);
        assertEquals(0, GamePhase.current);
        assertFalse(GamePhase.signOwned);
        assertEquals("Th\u01b0\u01a1ng nh\u00e2n: Con ch\u01b0a c\u00f3 \u1ea4n k\u00fd! Khi n\u00e0o c\u1ea7n th\u00ec quay l\u1ea1i nh\u00e9!", world.dialogBox.entries[0]);
    }

    @Test
    public void paidChargeReportsAndDeletesRecord() throws Throwable {
        Emu.play(SmsTest.class, "paidScenario");
    }

    /**
     * A one-slot array lets the anonymous Notifier store the reported text for the assertion.
     */
    static final String[] heard = new String[1];

    static void paidScenario() throws Exception {
        BillingStub.paid = true;
        SaveData charge = new SaveData();
        charge.setCode("8x");
        charge.setContent("x");
        charge.setDisplayText("x");
        charge.setFreeCode("");
        charge.setFreeTarget("");
        // The store name joins dcn with 001, 001, 06 and 32270, giving dcn0010010632270. The 101
        // argument is not part of the name.
        SaveRecordManager.saveData(charge, "001", "001", "06", "101", 32270);
        assertTrue(hasStore("dcn0010010632270"));

        // show gets the same 001, 001 and 6 codes as the saved charge, and the anonymous Notifier
        // records what is reported.
        new ActivationHandler().show(Main.instance, "x", "001", "001", 6, 0, null, null, new Notifier() {
            public void report(int id, String text) {
                heard[0] = text;
            }
        });
        Emu.sleep(200);
        confirm((ActivationForm) Display.getDisplay(Main.instance).getCurrent());
        assertEquals("K\u1ebf ph\u00ed th\u00e0nh c\u00f4ng", heard[0]);
        // A successful charge removes its record store.
        assertFalse(hasStore("dcn0010010632270"));
    }

    private static void confirm(ActivationForm form) throws Exception {
        // ok is private, so reflection reads the Command and passes it to commandAction as if the
        // user had chosen it.
        Field ok = ActivationForm.class.getDeclaredField("ok");
        ok.setAccessible(true);
        form.commandAction((Command) ok.get(form), form);
    }

    private static boolean hasStore(String name) {
        // listRecordStores returns null when no stores exist, which the loop condition allows for.
        String[] names = RecordStore.listRecordStores();
        for (int i = 0; names != null && i < names.length; i++) {
            if (names[i].equals(name)) return true;
        }
        return false;
    }
}
