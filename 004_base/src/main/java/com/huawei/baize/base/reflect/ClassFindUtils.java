package com.huawei.baize.base.reflect;

import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 类扫描
 */
public final class ClassFindUtils {

    private static final Logger log = LoggerFactory.getLogger(ClassFindUtils.class);

    private ClassFindUtils() {

    }

    /**
     * 扫描指定包下的Class
     *
     * @param packageName 要扫描的包路径，二级以上(如a.b.c)
     * @return 符合添加的Class集合
     */
    public static Set<Class<?>> getTopLevelClasses(final String packageName) {
        // TopLevel variants pass includeInnerClass=false, and Recursive variants pass
        // recursive=true. The context class loader may be null, which yields an empty set.
        return ClassFindInnerHelper.getClasses(packageName, false, false, Thread.currentThread().getContextClassLoader());
    }

    /**
     * 扫描指定包下的Class
     *
     * @param packageName 要扫描的包路径，二级以上(如a.b.c)
     * @param classLoader 类加载器
     * @return 符合添加的Class集合
     */
    public static Set<Class<?>> getTopLevelClasses(final String packageName, final ClassLoader classLoader) {
        return ClassFindInnerHelper.getClasses(packageName, false, false, classLoader);
    }

    /**
     * 递归扫描指定包下的Class
     *
     * @param packageName 要扫描的包路径，二级以上(如a.b.c)
     * @return 符合添加的Class集合
     */
    public static Set<Class<?>> getTopLevelClassesRecursive(final String packageName) {
        return ClassFindInnerHelper.getClasses(packageName, true, false, Thread.currentThread().getContextClassLoader());
    }

    /**
     * 递归扫描指定包下的Class
     *
     * @param packageName 要扫描的包路径，二级以上(如a.b.c)
     * @param classLoader 类加载器
     * @return 符合添加的Class集合
     */
    public static Set<Class<?>> getTopLevelClassesRecursive(final String packageName, final ClassLoader classLoader) {
        return ClassFindInnerHelper.getClasses(packageName, true, false, classLoader);
    }

    /**
     * 当前应用classpath扫描所有class
     *
     * @param packageName 要扫描的包路径，二级以上
     * @return 类集合
     */
    public static Set<Class<?>> getClasses(final String packageName) {
        // Unlike getTopLevelClasses, this includes inner classes, but it still stays in the given
        // package only.
        return ClassFindInnerHelper.getClasses(packageName, false, true, Thread.currentThread().getContextClassLoader());
    }

    /**
     * 扫描指定包下的Class
     *
     * @param packageName 要扫描的包路径，二级以上
     * @param classLoader 指定类加载器，为null时返回空集合
     * @return 类集合
     */
    public static Set<Class<?>> getClasses(final String packageName, final ClassLoader classLoader) {
        return ClassFindInnerHelper.getClasses(packageName, false, true, classLoader);
    }

    /**
     * 根据className加载类
     *
     * @param fullClassName className
     * @return return null if class not found
     */
    public static Class<?> getClass(final String fullClassName) {
        // The context class loader may be null, and then Class.forName searches the bootstrap
        // loader.
        return getClass(fullClassName, Thread.currentThread().getContextClassLoader());
    }

    /**
     * 根据classLoader加载指定calss
     *
     * @param fullClassName className
     * @param classLoader   类加载器
     * @return return null if class not found
     */
    public static Class<?> getClass(final String fullClassName, final ClassLoader classLoader) {
        try {
            // Passing true runs static initializers. Only ClassNotFoundException turns into null.
            // A LinkageError such as a failing static initializer propagates, whereas the package
            // scans skip such classes.
            return Class.forName(fullClassName, true, classLoader);
        } catch (ClassNotFoundException e) {
            log.warn("Load class not found: {}", fullClassName);
            return null;
        }
    }

    /**
     * 递归扫描应用classpath下所有class
     *
     * @param packageName 要扫描的包路径，二级以上
     * @return 类集合
     */
    public static Set<Class<?>> getClassesRecursive(final String packageName) {
        // Recursive with inner classes: every class under the package and its subpackages.
        return ClassFindInnerHelper.getClasses(packageName, true, true, Thread.currentThread().getContextClassLoader());
    }

    /**
     * 递归扫描指定包下的Class
     *
     * @param packageName 要扫描的包路径，二级以上
     * @param classLoader 指定类加载器，为null时返回空集合
     * @return 类集合
     */
    public static Set<Class<?>> getClassesRecursive(final String packageName, final ClassLoader classLoader) {
        return ClassFindInnerHelper.getClasses(packageName, true, true, classLoader);
    }

    /**
     * 扫描指定包下的类名，以字符串形式返回
     *
     * @param packageName 要扫描的包路径，二级以上
     * @return 类名称
     */
    public static Set<String> getTopLevelClassNames(final String packageName) {
        // Returns names only; no class is loaded or initialized by the name variants.
        return ClassFindInnerHelper.getClassNames(packageName, false, false,
            Thread.currentThread().getContextClassLoader());
    }

    /**
     * 扫描指定包下的类名，以字符串形式返回
     *
     * @param packageName 要扫描的包路径，二级以上
     * @param classLoader 指定类加载器，为null时返回空集合
     * @return 类名称
     */
    public static Set<String> getTopLevelClassNames(final String packageName, final ClassLoader classLoader) {
        return ClassFindInnerHelper.getClassNames(packageName, false, false, classLoader);
    }

    /**
     * 递归扫描指定包下的类名，以字符串形式返回
     *
     * @param packageName 要扫描的包路径，二级以上
     * @return 类名称
     */
    public static Set<String> getTopLevelClassNamesRecursive(final String packageName) {
        return ClassFindInnerHelper.getClassNames(packageName, true, false, Thread.currentThread().getContextClassLoader());
    }

    /**
     * 递归扫描指定包下的类名，以字符串形式返回
     *
     * @param packageName 要扫描的包路径，二级以上
     * @param classLoader 指定类加载器，为null时返回空集合
     * @return 类名称
     */
    public static Set<String> getTopLevelClassNamesRecursive(final String packageName, final ClassLoader classLoader) {
        return ClassFindInnerHelper.getClassNames(packageName, true, false, classLoader);
    }

    /**
     * 扫描指定包下所有类名(包括内部类)
     *
     * @param packageName 要扫描的目标包路径，二级以上(如a.b.c)
     * @return 类全名称结合
     */
    public static Set<String> getClassNames(final String packageName) {
        return ClassFindInnerHelper.getClassNames(packageName, false, true, Thread.currentThread().getContextClassLoader());
    }

    /**
     * 扫描指定包下所有类名(包括内部类)
     *
     * @param packageName 要扫描的目标包路径，二级以上(如a.b.c)
     * @param classLoader 类加载器
     * @return 类全名称结合
     */
    public static Set<String> getClassNames(final String packageName, final ClassLoader classLoader) {
        return ClassFindInnerHelper.getClassNames(packageName, false, true, classLoader);
    }

    /**
     * 递归扫描指定包下所有类名(包括内部类)
     *
     * @param packageName 要扫描的目标包路径，二级以上(如a.b.c)
     * @return 类全名称结合 example:"app.bean.TestBean"
     */
    public static Set<String> getClassNamesRecursive(final String packageName) {
        return ClassFindInnerHelper.getClassNames(packageName, true, true, Thread.currentThread().getContextClassLoader());
    }

    /**
     * 递归扫描指定包下所有类名(包括内部类)
     *
     * @param packageName 要扫描的目标包路径，二级以上(如a.b.c)
     * @param classLoader 类加载器
     * @return 类全名称结合 example:"app.bean.TestBean"
     */
    public static Set<String> getClassNamesRecursive(final String packageName, final ClassLoader classLoader) {
        return ClassFindInnerHelper.getClassNames(packageName, true, true, classLoader);
    }

}
