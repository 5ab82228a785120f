/**
 * STAND-IN: sending the charge SMS (the provider's number and text, over the phone's messaging
 * API) cannot run here. This sends nothing and answers unpaid; only a test's own call sets paid.
 */
public final class BillingStub {
    static boolean paid;

    /** Whether the charge went through. */
    static boolean send(SaveData sms, int port) {
        return paid;
    }
}
