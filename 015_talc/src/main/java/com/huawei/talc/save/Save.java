package com.huawei.talc.save;

/**
 * The output strategy that SaveFactory picks from the configured save mode.
 */
public abstract class Save {
    /**
     * 保存TALC日志
     *
     * @param message  日志数据
     * @return 处理结果码
     */
    public abstract int saveTalcMessage(Object message);

    /**
     * 保存TRACE日志
     *
     * @param message  日志数据
     * @return 处理结果码
     */
    public abstract int saveTraceMessage(Object message);
}
