/*
 * Single-method test on one char, so a lambda can be passed.
 */
package com.huawei.baize.avauger.base;

/**
 * 字符判断，{@link CaseFormat}用来识别单词边界.
 */
@FunctionalInterface
interface CharPredicate {
    boolean test(char ch);
}
