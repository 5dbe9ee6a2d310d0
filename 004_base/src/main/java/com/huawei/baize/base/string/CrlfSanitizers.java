/*
 * Replaces CR, LF, tab, backspace and form feed, plus percent-encoded CR and LF, with '_' after
 * NFKC normalization; null passes through.
 */
package com.huawei.baize.base.string;

import java.text.Normalizer;

public final class CrlfSanitizers {
    private CrlfSanitizers() {
    }
    
    public static String sanitize(String message) {
        if (message == null) {
            return null;
        }
        String value = Normalizer.normalize(message, Normalizer.Form.NFKC);
        return value.replaceAll("[\r\n\t\b\f]|%0d|%0a|%0D|%0A", "_");
    }
}
