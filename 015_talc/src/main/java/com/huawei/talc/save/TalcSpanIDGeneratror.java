/*
 * Builds 64-bit span IDs from three parts: the current millisecond time masked to 31 bits in bits
 * 32–62, a random 16-bit value fixed when the class loads in bits 16–31, and a shared sequence in
 * bits 0–15. Bit 63 is never set, so IDs are non-negative.
 */
package com.huawei.talc.save;

import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

public final class TalcSpanIDGeneratror {
    private static final long SHORT_BITS_ID = 0x0000ffff;
    private static final long LONG_BITS_ID = 0x7fffffff;
    private static long processIdentifier = UUID.randomUUID().hashCode() & SHORT_BITS_ID;
    private static long timeHolderInMilliSecond = (System.currentTimeMillis()) & LONG_BITS_ID;
    private static AtomicInteger seqNoInProcess = new AtomicInteger(0);

    private TalcSpanIDGeneratror() {

    }
    /**
     * 生成spanID
     * @return spanID
     */
    public static long getSpanID() {
        long nowSeq = seqNoInProcess.getAndIncrement();
        // Once the counter hands out 0xfffe it is reset to 0, and the value before the reset
        // (0xffff when single-threaded) is used, which still fits 16 bits.
        if (nowSeq >= (SHORT_BITS_ID - 1)) {
            nowSeq = seqNoInProcess.getAndSet(0);
        }
        timeHolderInMilliSecond = System.currentTimeMillis() & LONG_BITS_ID;

        return (timeHolderInMilliSecond << 32) | (processIdentifier << 16) | nowSeq;
    }

}
