/*
 * Validates and normalizes request parameters through stateless static helpers that share only a
 * logger. checkNotNull walks a bean's readable JavaBean properties through reflection, and
 * checkIsBool rejects non-boolean text with an exception. checkInvisible reports control
 * characters, while escapeLinefeed and trimSpace return cleaned copies of a string.
 */
package com.huawei.bsp.biz.common.util;

import com.huawei.bsp.remoteservice.exception.ServiceException;

import java.beans.BeanInfo;
import java.beans.IntrospectionException;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.lang.reflect.Method;
import java.util.Arrays;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 参数检测类
 */
public final class ParamChecker {
    private static final Logger LOGGER = LoggerFactory.getLogger(ParamChecker.class);

    /**
     * The private constructor keeps the class from being instantiated, since every member is
     * static.
     */
    private ParamChecker() {
    }

    /**
     * 检测一个对象的字段是否都不为空
     * 
     * @param target 需要检测的对象
     * @return 字段都不为空返回true，否则返回false
     */
    public static boolean checkNotNull(Object target) {
        if (target == null) {
            return false;
        }

        // Introspector also reports the read-only "class" property from Object.getClass, whose
        // value is never null, so it never makes the check fail.
        try {
            BeanInfo beanInfo = Introspector.getBeanInfo(target.getClass());
            PropertyDescriptor[] propertyDes = beanInfo.getPropertyDescriptors();
            if (propertyDes != null) {
                for (PropertyDescriptor proDescriptor : propertyDes) {
                    Method method = proDescriptor.getReadMethod();
                    if (method != null) {
                        // Any getter that returns null stops the walk and returns false; a getter
                        // that throws surfaces as InvocationTargetException, which is a
                        // ReflectiveOperationException.
                        if (method.invoke(target) == null) {
                            return false;
                        }
                    }
                }
                return true;
            }
        } catch (IntrospectionException e) {
            LOGGER.error("instrospection fail");
        } catch (ReflectiveOperationException e) {
            LOGGER.error("reflection fail");
        }
        return true;
    }

    /**
     * 检测字符串值是否为true或false
     * 
     * @param value 需要检测的字符串
     * @throws ServiceException 不为true或false时抛出异常
     */
    public static void checkIsBool(String value) throws ServiceException {
        // The comparison ignores case, so "TRUE" and "False" pass; a null value matches neither
        // and throws.
        if (!("true".equalsIgnoreCase(value) || "false".equalsIgnoreCase(value))) {
            throw new ServiceException("bad_param", 406);
        }
    }

    /**
     * 检查str中是否包含不可见字符
     * 
     * @param str 待检测的字符串
     * @return 存在不可见字符返回true，否则返回false
     */
    public static boolean checkInvisible(String str) {
        boolean invisible = false;
        if (null != str) {
            char[] invisibleCharArr = {};
            for (char ch : str.toCharArray()) {
                // 空白字符(制表、换行等)以及ASCII码表前32个字符为不可见字符
                if (ch <= 31 || Arrays.binarySearch(invisibleCharArr, ch) > -1) {
                    invisible = true;
                    break;
                }
            }
        }
        return invisible;
    }

    /**
     * 去除字符串中的换行符
     * 
     * @param param 待转换的字符串
     * @return 转换之后的字符串
     */
    public static String escapeLinefeed(String param) {
        if (StringUtils.isNotEmpty(param)) {
            // Each CR and LF is removed wherever it occurs, so "a\r\nb" becomes "ab"; null and
            // empty input come back unchanged.
            return param.replace("\r", "").replace("\n", "");
        }
        return param;
    }

    /**
     * 去除字符串首尾的空格
     * 
     * @param param 待处理的字符串
     * @return 去除空格后的字符串
     */
    public static String trimSpace(String param) {
        if (StringUtils.isNotEmpty(param)) {
            char[] val = param.toCharArray();
            int st = 0;
            int len = val.length;
            // Only the space character is stripped, not tabs or other whitespace; for "  ab " st
            // ends at 2 and len at 4, giving "ab".
            while ((st < len) && (val[st] == ' ')) {
                st++;
            }
            while ((st < len) && (val[len - 1] == ' ')) {
                len--;
            }
            // An unchanged string is returned as the same instance; an all-space string drives st
            // up to len and yields "".
            return (st <= 0 && len >= val.length) ? (param) : (param.substring(st, len));
        }
        return param;
    }

}
