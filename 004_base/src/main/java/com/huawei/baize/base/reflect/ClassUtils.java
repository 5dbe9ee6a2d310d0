/*
 * Finds public methods on a class by name and argument types, treating primitives and their
 * wrappers as compatible. classEquals is the base test, and typeMatch applies it position by
 * position. One lookup returns the first method whose leading parameters accept the given types.
 * The other scores candidates through TypeMatch, preferring an exact match and then a trailing
 * array parameter that takes the extra arguments. getPublicMethods collects public methods keyed
 * by a name-and-parameter-types string.
 */
package com.huawei.baize.base.reflect;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import org.apache.commons.lang3.ArrayUtils;

/**
 * 反射工具类
 */
public final class ClassUtils {

    /**
     * Scale for TypeMatch degrees: the share of given types matched ahead of a trailing array
     * parameter is expressed out of this value.
     */
    private static final int HUNDRED = 100;

    private ClassUtils() {
    }

    /**
     * 判断类型加入原始类型之间的比较
     * 在可赋值判断的基础上，额外把原始类型与其包装类型视为兼容。
     *
     * @param srcClass 类型1
     * @param destClass 类型2
     * @return 是否兼容相等
     */
    public static boolean classEquals(Class<?> srcClass, Class<?> destClass) {
        if (srcClass == null || destClass == null) {
            return false;
        }

        // 源类型可赋值给目标类型
        if (destClass.isAssignableFrom(srcClass)) {
            return true;
        }

        // Wrapper classes expose a static TYPE field holding their primitive class, so
        // classEquals(Integer.class, int.class) is true because Integer.TYPE is int.class. A class
        // without that field throws NoSuchFieldException and ends as false.
        try {
            // 目标类型是原始类型，
            if (destClass.isPrimitive() && srcClass.getField("TYPE").get(null) == destClass) {
                return true;
            }
            // 源类型是原始类型
            if (srcClass.isPrimitive() && destClass.getField("TYPE").get(null) == srcClass) {
                return true;
            }
        } catch (IllegalAccessException | NoSuchFieldException e) {
            return false;
        }

        return false;
    }

    /**
     * 根据方法名称和前置参数类型查找方法
     * 相比getMethod拥有更多的灵活处理。
     *
     * @param clazz 反射对象
     * @param methodName 方法名称
     * @param types 方法参数
     * @return 方法对象
     */
    public static Method getMethodByPreParamTypes(Class<?> clazz, String methodName, Class<?>... types) {
        Objects.requireNonNull(clazz);
        Objects.requireNonNull(methodName);
        // With no types, only the no-argument overload is looked up. Otherwise the first method in
        // getMethods order is returned if it has at least as many parameters as types and accepts
        // each non-null given type at the same position, so trailing parameters are unconstrained.
        if (ArrayUtils.isEmpty(types)) {
            try {
                return clazz.getMethod(methodName);
            } catch (NoSuchMethodException exception) {
                return null;
            }
        } else {
            Method[] methods = clazz.getMethods();
            for (Method method : methods) {
                if (methodName.equals(method.getName())) {
                    Class<?>[] methodParameterTypes = method.getParameterTypes();
                    if (methodParameterTypes.length < types.length) {
                        continue;
                    }

                    // 类型和数量完全匹配（忽略null）
                    if (typeMatch(methodParameterTypes, types, true)) {
                        return method;
                    } else {
                        // 方法参数数量和长度符合条件
                        if (typeNotMatch(methodParameterTypes, types)) {
                            continue;
                        }
                        return method;
                    }
                }
            }
        }
        return null;
    }

    /**
     * 根据方法名称名称返回最符合的方法
     *
     * @param clazz 反射对象
     * @param methodName 方法名称
     * @param types 方法参数
     * @return 方法对象
     */
    public static Method getBestMatchMethod(Class<?> clazz, String methodName, Class<?>... types) {
        Objects.requireNonNull(clazz);
        Objects.requireNonNull(methodName);
        // A null varargs array is treated as no arguments.
        Class<?>[] tempTypes = types == null ? new Class[0] : types;
        Method[] methods = clazz.getMethods();
        int match = 0;
        Method matchedMethod = null;
        for (Method method : methods) {
            if (method.getName().equals(methodName)) {
                TypeMatch typeMatch = TypeMatch.methodMatch(method, tempTypes);
                // An exact match returns at once. Otherwise only a strictly higher degree replaces
                // the kept one, so among equal scores the first found stays, a degree of 0 is
                // never chosen, and null is returned when nothing scores.
                if (typeMatch.isMatched()) {
                    return typeMatch.getMethod();
                } else {
                    if (match < typeMatch.getDegree()) {
                        match = typeMatch.getDegree();
                        matchedMethod = typeMatch.getMethod();
                    }
                }
            }
        }

        return matchedMethod;
    }

    /**
     * note:classEquals仅仅不考虑包装/原始类型的区别
     * 类型完全匹配，长度也完全匹配
     * ignoreNull为true时跳过任一方为null的位置
     * @param dest 目标类型
     * @param src 源类型
     * @param ignoreNull 是否忽略null
     * @return 是否相等
     */
    public static boolean typeMatch(Class<?>[] dest, Class<?>[] src, boolean ignoreNull) {
        if (dest == null || src == null) {
            return false;
        }

        if (dest.length != src.length) {
            return false;
        }

        for (int i = 0; i < dest.length; i++) {
            if (ignoreNull && (dest[i] == null || src[i] == null)) {
                continue;
            }

            // With ignoreNull false, a null on either side reaches classEquals and fails the
            // match.
            if (!classEquals(src[i], dest[i])) {
                return false;
            }
        }
        return true;
    }

    /**
     * 获取所有的公共方法(包括继承的基类)
     *
     * @param clazz class对象
     * @return Map对象
     */
    public static Map<String, Method> getPublicMethods(Class<?> clazz) {
        if (clazz == null) {
            return null;
        }
        if (clazz.isInterface()) {
            return null;
        }
        // The superclass chain is walked first and ends when Object's null superclass yields a
        // fresh map. Entries for this class are then put on top, so a signature already present
        // gets this class's Method. Interfaces and a null class give null.
        Map<String, Method> methodsMap = getPublicMethods(clazz.getSuperclass());
        if (methodsMap == null) {
            methodsMap = new HashMap<>();
        }

        Method[] ms = clazz.getMethods();
        for (Method m : ms) {
            methodsMap.put(methodToString(m), m);
        }
        return methodsMap;
    }

    private static String methodToString(Method m) {
        if (m == null) {
            return null;
        }
        // Builds keys like foo(java.lang.String,int), or foo() with no parameters, so each
        // overload gets its own entry.
        return Arrays.stream(m.getParameterTypes())
                .map(Class::getName)
                .collect(Collectors.joining(",", m.getName() + "(", ")"));
    }

    /**
     * Score of one candidate method against the given types. matched means every parameter accepts
     * its type with equal counts; otherwise degree ranks partial matches through a trailing array
     * parameter, with 0 meaning no usable match.
     */
    private static class TypeMatch {
        private boolean matched;
        private int degree;
        private Method method;

        private static TypeMatch methodMatch(Method method, Class<?>... types) {
            Class<?>[] tempTypes = types == null ? new Class[0] : types;
            TypeMatch typeMatch = new TypeMatch();
            typeMatch.setMethod(method);

            Class<?>[] methodParameterTypes = method.getParameterTypes();
            // Nulls are not skipped here, so a null given type prevents an exact match.
            if (typeMatch(methodParameterTypes, tempTypes, false)) {
                typeMatch.setMatched(true);
                return typeMatch;
            } else {
                // Partial scoring applies only when the last parameter is an array.
                if (methodParameterTypes.length == 0
                        || !methodParameterTypes[methodParameterTypes.length - 1].isArray()) {
                    return typeMatch;
                }
                // 除了最后一个参数，其它类型参数是匹配的，最后一个必须长度也得匹配，否则就是子类的匹配.
                if (methodParameterTypes.length > tempTypes.length) {
                    return handleMoreTypes(tempTypes, typeMatch, methodParameterTypes);
                }

                // Here the parameter count n lies between 1 and the number of given types. The
                // first n-1 of each are compared, and the division below always has a non-zero
                // divisor.
                Class<?>[] copyOfTypes = new Class[methodParameterTypes.length - 1];
                System.arraycopy(methodParameterTypes, 0, copyOfTypes, 0, copyOfTypes.length);
                Class<?>[] copyOfMethodParameterTypes = new Class[methodParameterTypes.length - 1];
                System.arraycopy(tempTypes, 0, copyOfMethodParameterTypes, 0, copyOfTypes.length);
                if (!typeMatch(copyOfTypes, copyOfMethodParameterTypes, false)) {
                    return typeMatch;
                }

                Class<?> lastParamCompType = methodParameterTypes[methodParameterTypes.length - 1]
                        .getComponentType();
                // Each remaining given type must be compatible with the array's element type.
                for (int i = copyOfTypes.length; i < tempTypes.length; i++) {
                    // 最后一个位置可变参数的类型，应该都是指定类型
                    if (!classEquals(tempTypes[i], lastParamCompType)) {
                        return typeMatch;
                    }
                }

                // For f(String, int...), types (String, int, int) score 1 * 100 / 3 = 33, and
                // (String, int) score 50. The result stays below 100 because n-1 is less than the
                // type count.
                typeMatch.setDegree(copyOfTypes.length * HUNDRED / tempTypes.length);
                return typeMatch;
            }
        }

        private static TypeMatch handleMoreTypes(Class<?>[] tempTypes, TypeMatch typeMatch,
                Class<?>[] methodParameterTypes) {
            if (methodParameterTypes.length != tempTypes.length + 1) {
                return typeMatch;
            }

            Class<?>[] copyOfTypes = new Class[tempTypes.length];
            System.arraycopy(methodParameterTypes, 0, copyOfTypes, 0, copyOfTypes.length);
            if (!typeMatch(copyOfTypes, tempTypes, false)) {
                return typeMatch;
            }

            // Leaving out the trailing array entirely scores 99, above any degree from the
            // array-absorbing path; for example, f(String, int...) with (String) gives 99.
            typeMatch.setDegree(99);
            return typeMatch;
        }

        public boolean isMatched() {
            return matched;
        }

        public int getDegree() {
            return degree;
        }

        public Method getMethod() {
            return method;
        }

        public void setMatched(boolean matched) {
            this.matched = matched;
        }

        public void setDegree(int degree) {
            this.degree = degree;
        }

        public void setMethod(Method method) {
            this.method = method;
        }
    }

    // 传入的类型中存在与方法参数类型不兼容的项时返回true。
    private static boolean typeNotMatch(Class<?>[] pTypes, Class<?>... types) {
        // 方法参数列表长度符合条件，传入的类型兼容方法的参数类型即可。
        for (int i = 0; i < types.length; i++) {
            // 传入参数有可能为空
            if (types[i] == null) {
                continue;
            }
            // pTypes must be at least as long as types; the only caller skips shorter methods
            // before calling.
            if (!classEquals(types[i], pTypes[i])) {
                return true;
            }
        }

        return false;
    }
}
