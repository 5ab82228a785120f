import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The purchase menu that the script's SMS row opens. It shows the offer GamePhase.loadScript read
 * and on confirm hands the charge to ActivationHandler; the game stays in phase 7 (not paused)
 * while the confirm form is up, and the answer comes back through report().
 */
public final class SmsMenu implements Notifier {
    private int kind;
    String text;
    private boolean sent;
    private boolean answered;
    private Image keysImage;

    /** kind is the charge's sequence number (the SMS row opens 6). */
    public void open(int kind) {
        this.kind = kind;
        text = ScriptParser.getString(GamePhase.script, "text");
        sent = false;
        answered = false;
        // Phase 7 is kept until close() sets 0, so the world waits on this offer.
        GamePhase.current = 7;
        GameScreen2.instance.gameplayScreen.activeDialog = this;
    }

    public void paint(Graphics g) {
        if (keysImage == null) {
            keysImage = ResourceCache.loadImage("/pic/ok_no.gf");
        }
        UiUtil.drawDialogBox(g, text, null, keysImage, DeviceInfo.screenSize[0], DeviceInfo.screenSize[1]);
    }

    public void keyPressed(int key) {
        // Once the form has answered, any key closes the menu.
        if (answered) {
            close();
        } else if (!sent && (key == 8 || key == KeyMap.softLeftCode)) {
            sent = true;
            new ActivationHandler().show(Main.instance, text, ScriptParser.getString(GamePhase.script, "partnerId"), ScriptParser.getString(GamePhase.script, "gameId"), kind, 0, null, null, this);
        } else if (!sent && key == KeyMap.softRightCode) {
            close();
        }
    }

    /** Id 0 is ActivationHandler's paid charge; a null text is the form's back, which shows the offer again. */
    public void report(int id, String text) {
        if (id == 0) {
            GamePhase.signOwned = true;
            // Kept for the next start, when SaveManager.loadSlotMeta reads it back.
            try {
                // One byte 1 marks the purchase.
                GameSession.writeStore(SaveManager.smsSaveStore, new byte[] { 1 });
            } catch (Exception e) {
                // the purchase still holds for this session
            }
        }
        // Cleared even on back, so the offer can be confirmed again.
        sent = false;
        if (text != null) {
            this.text = text;
            answered = true;
        }
    }

    private void close() {
        GameplayScreen world = GameScreen2.instance.gameplayScreen;
        world.activeDialog = null;
        // Phase 0 and finishCommand(0) let the script go on past the SMS row.
        GamePhase.current = 0;
        world.scriptRunner.finishCommand(0);
    }
}
