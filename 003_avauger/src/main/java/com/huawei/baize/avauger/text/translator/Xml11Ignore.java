package com.huawei.baize.avauger.text.translator;

/**
 * <p>the xml 1.1 ignore translator</p>
 */
public class Xml11Ignore extends IgnoreTranslator {
    // 包含的字符1
    private static final int INCLUDE_CODE1 = 0x0;
    // 包含的字符2
    private static final int INCLUDE_CODE2 = 0xFFFE;
    // 包含的字符3
    private static final int INCLUDE_CODE3 = 0xFFFF;

    /**
     * <p>判断转义范围</p>
     *
     * @param codePoint ASCII码
     * @return true表示在转义范围中
     */
    @Override
    public boolean isIgnore(int codePoint) {
        // Only 0x0, 0xFFFE and 0xFFFF are ignored; other control characters such as 0x1 are kept.
        return codePoint == INCLUDE_CODE1 || codePoint == INCLUDE_CODE2 ||
                codePoint == INCLUDE_CODE3;
    }
}
