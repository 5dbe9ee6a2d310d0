/*
 * Builds, for a class, a map from field name to the ObjectValidator annotation on that field. It
 * walks the class's own non-static, non-final fields, then the classes of its object-typed fields,
 * then its superclass chain. parse caches one map per class in a concurrent map, so each class is
 * scanned once and later calls return the same map. Any exception during the scan is logged, and
 * the entries gathered up to that point are cached as the result.
 */
package com.huawei.bsp.roa.provider.jackson;

import com.huawei.bsp.roa.annotation.ObjectValidator;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class ValidatorAnnotationParser {
    private static final Logger LOGGER = LoggerFactory.getLogger(ValidatorAnnotationParser.class);

    private static final Map<Class<?>, Map<String, ObjectValidator>> metaMap = new ConcurrentHashMap<>();

    public static Map<String, ObjectValidator> parse(Class<?> clazz) {
        return metaMap.computeIfAbsent(clazz, ValidatorAnnotationParser::parseClassWithParent);
    }

    private static Map<String, ObjectValidator> parseClassWithParent(Class<?> clazz) {

        Map<String, ObjectValidator> metas = new HashMap<>();
        try {
            parseClass(clazz, metas);
        } catch (Exception e) {
            LOGGER.error("parse ObjectValidator annotation failed.", e);
        }

        return metas;
    }

    private static void parseClass(Class<?> clazz, Map<String, ObjectValidator> metas) {
        parseClass(clazz, metas, new HashSet<>());
    }

    private static void parseClass(Class<?> clazz, Map<String, ObjectValidator> metas, Set<Class<?>> visited) {
        // The visited set stops cycles: if A has a field of type B and B has a field of type A,
        // the walk goes A, then B, and skips A the second time.
        if (!visited.add(clazz)) {
            return;
        }
        for (Field field : clazz.getDeclaredFields()) {
            int modifiers = field.getModifiers();
            if (Modifier.isStatic(modifiers) || Modifier.isFinal(modifiers)) {
                continue;
            }

            ObjectValidator[] annos = field.getAnnotationsByType(ObjectValidator.class);
            // Only the first annotation counts, and only when both size and depth are positive.
            // putIfAbsent keeps the entry found first, so a same-named field in a nested type or
            // superclass does not replace it.
            if (annos.length > 0 && annos[0].size() > 0 && annos[0].depth() > 0) {
                metas.putIfAbsent(field.getName(), annos[0]);
            }

            if (isObject(clazz, field.getType())) {
                parseClass(field.getType(), metas, visited);
            }
        }

        Class<?> parentClazz = clazz.getSuperclass();
        if (parentClazz != null && !parentClazz.equals(Object.class)) {
            parseClass(parentClazz, metas, visited);
        }
    }

    private static boolean isObject(Class<?> current, Class<?> type) {
        // True when the field type is not the declaring class itself and is not a primitive,
        // String, one of the listed wrappers, or an enum.
        return !current.equals(type) && (type.equals(Object.class) || !(isBasicType(type) || type.isEnum()));
    }

    private static boolean isBasicType(Class<?> type) {
        return type.isPrimitive() || type.equals(String.class) || type.equals(Integer.class) || type.equals(Long.class)
            || type.equals(Boolean.class) || type.equals(Byte.class) || type.equals(Short.class) || type
            .equals(Double.class) || type.equals(Float.class);
    }
}
