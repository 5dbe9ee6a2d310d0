/*
 * Returns trace IDs as the absolute value of a random 64-bit base plus a shared counter that grows
 * by one per call. The base is taken from a UUID when Holder is first used.
 */
package com.huawei.talc.save;

import java.util.UUID;
import java.util.concurrent.atomic.AtomicLong;

class TalcTraceIDGeneratror {
    private static class Holder {
        static long processIdentifier = UUID.randomUUID().getMostSignificantBits();
        static AtomicLong sequenceNumber = new AtomicLong(0);
    }

    /**
      *  此方法用来生成排查问题时所需的唯一标识ID
      * @return 返回唯一Id
      */
    public static long getUniqueIDEx(){
        return Math.abs(Holder.processIdentifier + Holder.sequenceNumber.getAndIncrement());
    }
}
