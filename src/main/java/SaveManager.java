/**
 * The purchase record read at startup: the store smsSaveStore holds one boolean, true once the
 * paid "sign" is owned.
 */
public final class SaveManager {
    public static String smsSaveStore;

    public static void loadSnConfig() {
        // Only sets the store name; loadSlotMeta does the reading.
        smsSaveStore = "smsSave";
    }

    // Sets GamePhase.signOwned from the store, when the store exists.
    public static void loadSlotMeta(String store) {
        // Any failure, a missing store or a failed read, leaves signOwned unchanged.
        try {
            GamePhase.signOwned = GameSession.readStore(store).readBoolean();
        } catch (Exception e) {
            // no purchase stored
        }
    }
}
