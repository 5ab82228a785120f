/**
 * 计算器接口
 */
public interface Evaluator {

    /**
     * 计算参数对应的值
     *
     * @param keys  记录键定义
     * @param param 参数
     * @return 参数对应的当前数值
     */
    public abstract int evaluate(SaveRecordManager keys, int param);
}
