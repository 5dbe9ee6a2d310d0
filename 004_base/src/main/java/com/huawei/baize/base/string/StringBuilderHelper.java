/*
 * Gives each thread one reusable StringBuilder, emptied on every call, so a caller must be done
 * with it before asking again.
 */
package com.huawei.baize.base.string;

final class StringBuilderHelper {
    
    private StringBuilderHelper() {
        
    }
    
    private static final ThreadLocal<StringBuilder> TLSB = ThreadLocal.withInitial(StringBuilder::new);
    
    static StringBuilder getStringBuilder() {
        StringBuilder sb = TLSB.get();
        sb.setLength(0);
        return sb;
    }
}
