package com.huawei.bsp.deploy.util;

import java.util.Collection;

public class StringUtil {
    private static final String EMPTY = "";
	
    /**
     * 将数组用一个分隔符拼接起来
     * @param array 数组
     * @param sep 分隔符
     * @return
     */
    public final static String join(Object[] array, String sep) {
        // Null or empty input gives an empty string, never null.
        if(array == null || array.length < 1) {
            return EMPTY;    
        } else {
            StringBuilder sb = new StringBuilder();
            for(Object str:array) {
                // Null elements are appended as "null".
                sb.append(str).append(sep);
            }
            // The separator is added after every element and the last one is cut off: ["a","b"]
            // with "," gives "a,b".
            return sb.substring(0, sb.length() - sep.length());
        }
    }

    /**
     * 将List用一个分隔符拼接起来
     * @param list 集合
     * @param sep 分隔符
     * @return
     */
    public final static String join(Collection<?> list, String sep) {
        if(list == null || list.size() < 1) {
            return EMPTY;    
        } else {
            // Delegates to the array form, so both follow the same empty and separator rules.
            return join(list.toArray(new Object[0]), sep);
        }
    }
	
    /**
     * 根据起始位置获取字符串子串
     * @param str 目标串
     * @param begin 开始位置
     * @param end 结束位置
     * @return
     */
    public final static String subString(String str, int begin, int end) {
        // Thin wrapper over String.substring; a null string or out-of-range index throws as
        // substring does.
        return str.substring(begin, end);
    }

    /**
     * 根据起始位置获取字符串子串
     * @param str 目标串
     * @param begin 开始位置
     * @return
     */
    public final static String subString(String str, int begin) {
        return str.substring(begin);
    }

    /**
     * 获取字符串最后出现的位置
     * @param str 目标串
     * @param target 目标字符
     * @return
     */
    public final static int lastIndex(String str, String target) {
        return str.lastIndexOf(target);
    }

    /**
     * 判断字符串以starts开头
     * @param str 目标串
     * @param starts 目标字符
     * @return
     */
    public final static boolean startWith(String str, String starts) {
        return str.startsWith(starts);
    }

    /**
     * 判断字符串以ends结尾
     * @param str 目标串
     * @param ends 目标字符
     * @return
     */
    public final static boolean endWith(String str, String ends) {
        return str.endsWith(ends);
    }
}
