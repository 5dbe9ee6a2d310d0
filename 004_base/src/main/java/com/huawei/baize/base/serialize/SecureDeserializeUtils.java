/*
 * Reads one object from a stream through commons-io ValidatingObjectInputStream, which rejects
 * classes not accepted by the given class list or wildcard patterns. Both overloads log rejected
 * and unknown classes and return null on any read failure.
 */
package com.huawei.baize.base.serialize;

import java.io.IOException;
import java.io.InputStream;
import java.io.InvalidClassException;

import org.apache.commons.io.serialization.ValidatingObjectInputStream;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 安全反序列化工具类
 */
public final class SecureDeserializeUtils {
    private static final Logger log = LoggerFactory.getLogger(SecureDeserializeUtils.class);

    private SecureDeserializeUtils() {
        // Throwing here also blocks instantiation through reflection.
        throw new IllegalStateException();
    }

    /**
     * 反序列化工具类(全包名匹配模式)<br>
     * 匹配全名称，反序列化之间传递的对象必需是同一个全名称.
     *
     * @param input 反序列化输入类型
     * @param whitelistClasses 白名单列表，可以传递多个classType
     * @return 返回反序列化对象, 异常或未找到类时返回null
     */
    public static Object deserialize(InputStream input, Class<?>... whitelistClasses) {
        try {
            ValidatingObjectInputStream voi = new ValidatingObjectInputStream(input);
            // Only these exact class names are accepted, and each class read from the stream,
            // nested objects included, is checked against them.
            voi.accept(whitelistClasses);
            return voi.readObject();
        } catch (InvalidClassException e) {
            log.error("Deserialize not matched whitelist, it is full-match mode.", e);
        } catch (IOException e) {
            // 读取失败时返回null
        } catch (ClassNotFoundException e) {
            log.error("Class not found", e);
        }

        return null;
    }

    /**
     * 反序列化工具类(通配符匹配模式)<br>
     * 按通配符匹配类名白名单.
     *
     * @param input 反序列化输入类型
     * @param wildcardsPatterns 白名单列表， 可以传递多个通配符表达式
     * @return 返回反序列化对象, 异常或未找到类时返回null
     */
    public static Object deserialize(InputStream input, String... wildcardsPatterns) {
        try {
            ValidatingObjectInputStream voi = new ValidatingObjectInputStream(input);
            // Patterns may use * and ? wildcards matched against full class names.
            voi.accept(wildcardsPatterns);
            return voi.readObject();
        } catch (InvalidClassException e) {
            log.error("Deserialize class not in whitelist, it is wildcard-match mode.", e);
        } catch (IOException e) {
            // 读取失败时返回null
        } catch (ClassNotFoundException e) {
            log.error("Class not found", e);
        }

        return null;
    }
}
