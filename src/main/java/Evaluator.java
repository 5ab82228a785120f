/**
 * Evaluator interface.
 */
public interface Evaluator {

    /**
     * Computes the value for a parameter.
     *
     * @param keys  the record key definitions
     * @param param the parameter
     * @return the current value for the parameter
     */
    public abstract int evaluate(SaveRecordManager keys, int param);
}
