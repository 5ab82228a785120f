/** Receives the result of a form (id 0: the pet rename). */
public interface Notifier {
    /**
     * One listener serves every form, so id tells the forms apart.
     */
    void report(int id, String text);
}
