/*
 * Drops both kinds of message and returns 0, the same code FileSave returns.
 */
package com.huawei.talc.save;

public class NotSave extends Save {
    @Override
    public int saveTalcMessage(final Object message) {
        return 0;
    }

    @Override
    public int saveTraceMessage(final Object message) {
        return 0;
    }
}
