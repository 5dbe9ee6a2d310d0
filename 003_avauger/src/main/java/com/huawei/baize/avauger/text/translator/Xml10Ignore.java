package com.huawei.baize.avauger.text.translator;

/**
 * <p>the xml 1.0 ignore translator</p>
 */
public class Xml10Ignore extends IgnoreTranslator {
    // 低范围
    private static final int LOW_CODE = 0x00;
    // 高范围
    private static final int HIGH_CODE = 0x1F;
    // 排除的字符1
    private static final int EXCLUDE_CODE1 = 0x9;
    // 排除的字符2
    private static final int EXCLUDE_CODE2 = 0xA;
    // 排除的字符3
    private static final int EXCLUDE_CODE3 = 0xD;
    // 包含的字符1
    private static final int INCLUDE_CODE1 = 0xFFFE;
    // 包含的字符2
    private static final int INCLUDE_CODE2 = 0xFFFF;

    @Override
    public boolean isIgnore(int codePoint) {
        // && binds tighter than ||, so this ignores 0x00–0x1F except tab (0x9), line feed (0xA)
        // and carriage return (0xD), plus 0xFFFE and 0xFFFF. For example, 0x1F is ignored, while
        // 0x0A and 0x20 are kept.
        return includeScope(codePoint) && excludeCode(codePoint) || includeCode(codePoint);
    }

    /**
     * <p>判断转义取值的范围内</p>
     *
     * @param codePoint ASCII码
     * @return 如果在范围内返回true
     */
    private boolean includeScope(int codePoint) {
        return codePoint >= LOW_CODE && codePoint <= HIGH_CODE;
    }

    /**
     * <p>判断转义取排除的值</p>
     *
     * @param codePoint ASCII码
     * @return 如果不排除改值返回true
     */
    private boolean excludeCode(int codePoint) {
        return codePoint != EXCLUDE_CODE1 && codePoint != EXCLUDE_CODE2 &&
                codePoint != EXCLUDE_CODE3;
    }

    /**
     * <p>判断转义包含的值</p>
     *
     * @param codePoint ASCII码
     * @return 如果在包含的范围内返回true
     */
    private boolean includeCode(int codePoint) {
        return codePoint == INCLUDE_CODE1 || codePoint == INCLUDE_CODE2;
    }
}
