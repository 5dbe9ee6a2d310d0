package com.huawei.baize.avauger.text.translator;

import java.io.Writer;

import org.apache.commons.text.translate.CodePointTranslator;

/**
 * <p>the ignore translator: drops every code point that {@link #isIgnore(int)} marks, keeps the others</p>
 */
public abstract class IgnoreTranslator extends CodePointTranslator {
    /**
     * <p>判断是否丢弃该字符</p>
     *
     * @param codePoint 字符码
     * @return true表示丢弃
     */
    public abstract boolean isIgnore(int codePoint);

    @Override
    public boolean translate(int codePoint, Writer writer) {
        return isIgnore(codePoint);
    }
}
