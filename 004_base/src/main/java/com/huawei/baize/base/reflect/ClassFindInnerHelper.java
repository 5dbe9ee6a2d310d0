/*
 * Finds the fully qualified names of classes under a package and can then load them. It asks a
 * class loader for the package's resource URLs and reads either directories of .class files or jar
 * entries. getClassNames drives the scan: returned URLs are split by protocol in
 * findClassFromUrls, and if the loader returns none, the jars of a URLClassLoader's own URL list
 * are searched instead. Each file path or non-directory jar entry becomes a dotted string that
 * makeClassInfo cuts at the package prefix, flagging inner and sub-package classes so the
 * recursive and includeInnerClass switches can filter them. An error on one URL, jar or class is
 * logged and skipped, so callers get partial results instead of exceptions.
 */
package com.huawei.baize.base.reflect;

import com.huawei.baize.base.io.FileListUtils;

import java.io.File;
import java.io.IOException;
import java.net.JarURLConnection;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 类扫描的内部实现
 */
final class ClassFindInnerHelper {

    private static final Logger log = LoggerFactory.getLogger(ClassFindInnerHelper.class);

    /**
     * Initial size of the URL list; it grows if the loader returns more URLs.
     */
    private static final int CAPACITY = 2;

    /**
     * Initial capacity of the name sets built during a scan; they grow as needed.
     */
    private static final int CAPACITY_SET = 10;

    private static final String CLASS_WILDCARD = "*.class";

    private static final String PACKAGE_DOT = ".";

    private static final String CLASS_FILE_SUFFIX = ".class";

    private static final String INNER_CLASS_SEPERATER = "$";

    private ClassFindInnerHelper() {

    }

    /**
     * 扫描指定包下的类名
     *
     * @param packageName      包名
     * @param recursive        是否递归查找子包下的类
     * @param includeInnerClass 是否包括内部类
     * @param classLoader      类加载器
     * @return 类名称
     */
    static Set<String> getClassNames(final String packageName, final boolean recursive,
        final boolean includeInnerClass, final ClassLoader classLoader) {
        // A null loader yields an empty, immutable set instead of failing.
        if (classLoader == null) {
            return Collections.emptySet();
        }
        List<URL> urls = new ArrayList<>(CAPACITY);
        try {
            // Resource lookup uses slash paths, so package a.b.c is requested as a/b/c.
            Enumeration<URL> resources = classLoader.getResources(packageName.replace(PACKAGE_DOT, "/"));
            while (resources.hasMoreElements()) {
                urls.add(resources.nextElement());
            }
        } catch (IOException e) {
            // URLs gathered before the failure are kept; if none were gathered, the fallback jar
            // scan below runs.
            log.warn("classloader getResources failed");
        }

        if (urls.isEmpty()) {
            return findClassFromGlobalUrls(classLoader, packageName, recursive, includeInnerClass);
        } else {
            return findClassFromUrls(urls, packageName, recursive, includeInnerClass);
        }

    }

    /**
     * 扫描指定包下的Class类
     *
     * @param packageName 包名
     * @param recursive   是否递归查找子包下的类
     * @param includeInnerClass 是否包括内部类
     * @param classLoader 类加载器
     * @return 类对象
     */
    static Set<Class<?>> getClasses(final String packageName, final boolean recursive, final boolean includeInnerClass,
        final ClassLoader classLoader) {
        if (classLoader == null) {
            return Collections.emptySet();
        }
        Set<Class<?>> classSet = new HashSet<>();
        Set<String> classNames = getClassNames(packageName, recursive, includeInnerClass, classLoader);
        for (String className : classNames) {
            try {
                // Passing true runs each class's static initialisers during the scan; a class that
                // cannot be found or linked is logged and left out.
                classSet.add(Class.forName(className, true, classLoader));
            } catch (ClassNotFoundException | LinkageError e) {
                // 忽略，继续扫描
                log.warn("Load class not found: {}", className);
            }
        }
        return classSet;
    }

    private static Set<String> findClassFromGlobalUrls(final ClassLoader loader, final String packageName,
        final boolean recursive, final boolean includeInnerClass) {
        // Only a URLClassLoader exposes its classpath URLs here; any other loader type yields an
        // empty set.
        if (loader instanceof URLClassLoader) {
            URL[] urls = ((URLClassLoader) loader).getURLs();
            return getClassNameFromJars(urls, packageName, recursive, includeInnerClass);
        }
        return Collections.emptySet();
    }

    private static Set<String> getClassNameFromJars(final URL[] urls, final String packageName, final boolean recursive,
                                                    final boolean includeInnerClass) {
        Set<String> classNames = new HashSet<>(CAPACITY_SET);
        for (URL url : urls) {
            // 不必搜索classes文件夹
            String urlPath = url.getPath();
            // Entries ending in classes/ are skipped, and only the remaining URLs are opened as
            // jar files.
            if (urlPath.endsWith("classes/")) {
                continue;
            }
            // The jar path is taken from the first slash of the URL path onward, and
            // try-with-resources closes each jar after its entries are read.
            try (JarFile jarFile = new JarFile(urlPath.substring(urlPath.indexOf('/')))) {
                classNames.addAll(getClassNameFromJar(jarFile.entries(), packageName, recursive, includeInnerClass));
            } catch (IOException e) {
                // 忽略，继续扫描
                log.warn("getClassNameFromJar failed");
            }
        }
        return classNames;
    }

    /**
     * 从jar获取某包下所有类
     *
     * @param jarEntries       jar entries
     * @param packageName      包名
     * @param recursive        是否递归查找子包下的类
     * @param includeInnerClass 是否包括内部类
     * @return 类名称
     */
    private static Set<String> getClassNameFromJar(final Enumeration<JarEntry> jarEntries, final String packageName,
        final boolean recursive, final boolean includeInnerClass) {
        Set<String> classNames = new HashSet<>(CAPACITY_SET);
        while (jarEntries.hasMoreElements()) {
            // The whole jar is enumerated; entries outside the package come back null from
            // extractClassInfo and are skipped.
            ClassInfo classInfo = extractClassInfo(jarEntries.nextElement(), packageName);
            if (classInfo == null) {
                continue;
            }
            //不递归扫描子包名称
            if (!recursive && classInfo.isSubPackageClass()) {
                continue;
            }
            //不包含内部类
            if (classInfo.isInnerClass() && !includeInnerClass) {
                continue;
            }
            classNames.add(classInfo.getClassName());
        }
        return classNames;
    }

    /**
     * 把jar entry解析成ClassInfo对象
     *
     * @param classFile   jar entry
     * @param packageName 包名
     * @return ClassInfo对象
     */
    private static ClassInfo extractClassInfo(final JarEntry classFile, final String packageName) {
        if (classFile.isDirectory()) {
            return null;
        }
        // Jar entry names use slashes, so a/b/c/Foo.class becomes a.b.c.Foo.class before matching.
        String formattedName = classFile.getName().replace("/", PACKAGE_DOT);
        return makeClassInfo(packageName, formattedName);
    }

    /**
     * 把类路径(classpath)解析为ClassInfo对象
     *
     * @param classFile   类路径
     * @param packageName 包名
     * @return null if invalid class name.
     */
    private static ClassInfo extractClassInfo(final Path classFile, final String packageName) {
        // The absolute path is dotted as well, e.g. /foo/bar/classes/a/b/c/Foo.class becomes
        // .foo.bar.classes.a.b.c.Foo.class, so the package prefix can still be found inside it.
        String formattedName = classFile.toAbsolutePath().toString().replace(File.separator, PACKAGE_DOT);
        return makeClassInfo(packageName, formattedName);
    }

    /**
     * 把calss name格式化为ClassInfo对象
     *
     * @param packageName   包名
     * @param formattedName 格式化的Class Name，如：a.b.c.TestClass
     * @return null if invalid class name.
     */
    private static ClassInfo makeClassInfo(final String packageName, final String formattedName) {
        // Names that contain .class nowhere are rejected before any substring work.
        if (!formattedName.contains(CLASS_FILE_SUFFIX)) {
            return null;
        }
        String packagePrefix = packageName + PACKAGE_DOT;
        // Takes the text between the first "a.b.c." and the next ".class"; for
        // a.b.c.d.Foo$Bar.class that is d.Foo$Bar, flagged as both inner and sub-package. A
        // missing prefix or suffix gives null, which the blank check rejects.
        String partClassName = StringUtils.substringBetween(formattedName, packagePrefix, CLASS_FILE_SUFFIX);
        if (StringUtils.isBlank(partClassName)) {
            return null;
        }
        //是否内部类
        boolean isInnerClass = StringUtils.contains(partClassName, INNER_CLASS_SEPERATER);
        //是否子包下的类
        boolean isSubPackageClass = StringUtils.contains(partClassName, PACKAGE_DOT);
        // The prefix is put back, so the example above yields a.b.c.d.Foo$Bar.
        String fullClassName = packagePrefix + partClassName;
        return new ClassInfo(fullClassName, isSubPackageClass, isInnerClass);
    }

    /**
     * 扫描包下的类
     *
     * @param dir               包名所在的目录，如/foo/bar/classes/a/b/c
     * @param packageName       包名，如a.b.c
     * @param recursive         是否递归查找子包下的类
     * @param includeInnerClass 是否包括内部类
     * @return 类的全名称集合 example:"app.bean.TestBean"
     * @throws IOException io exception
     */
    private static Set<String> getClassNameFromDir(final Path dir, final String packageName,
        final boolean recursive, final boolean includeInnerClass) throws IOException {
        // Only inner classes are filtered afterward; whether sub-package classes appear depends
        // solely on which listing helper is chosen here.
        List<Path> classFiles = recursive ? FileListUtils.listFilesRecursive(dir, CLASS_WILDCARD)
            : FileListUtils.listFiles(dir, CLASS_WILDCARD);

        return classFiles.stream()
            .map(classFile -> extractClassInfo(classFile, packageName))
            .filter(Objects::nonNull)
            .filter(classInfo -> !classInfo.isInnerClass() || includeInnerClass)
            .map(ClassInfo::getClassName)
            .collect(Collectors.toSet());
    }

    /**
     * 从根据URL列表中查找包下的类
     *
     * @param urls              url列表
     * @param packageName       包名
     * @param recursive         是否递归查找子包下的类
     * @param includeInnerClass 是否包括内部类
     * @return 类名称
     */
    private static Set<String> findClassFromUrls(final List<URL> urls, final String packageName,
        final boolean recursive, final boolean includeInnerClass) {
        Set<String> classNames = new HashSet<>(CAPACITY_SET);
        for (URL url : urls) {
            // Only file and jar URLs are scanned; URLs with any other protocol are ignored.
            String protocol = url.getProtocol();
            if ("file".equals(protocol)) {
                try {
                    //如果包被打成jar包或zip包，返回的url格式如：jar:file:xxxx/xxx.jar,
                    // 所以不能做Paths.get(url.toURI()).toFile()
                    classNames.addAll(
                        getClassNameFromDir(Paths.get(url.toURI()), packageName, recursive, includeInnerClass));
                } catch (IOException | URISyntaxException e) {
                    // 忽略，继续扫描
                    log.warn("getClassNameFromDir failed");
                }
            } else if ("jar".equals(protocol)) {
                // The connection's jar is enumerated in full and closed afterward, with package
                // filtering left to makeClassInfo.
                try (JarFile jarFile = ((JarURLConnection) url.openConnection()).getJarFile()) {
                    classNames.addAll(
                        getClassNameFromJar(jarFile.entries(), packageName, recursive, includeInnerClass));
                } catch (IOException e) {
                    // 忽略，继续扫描
                    log.warn("getClassName failed");
                }
            }
        }
        return classNames;
    }

    /**
     * Holds the fully qualified name and the two flags used for filtering; the fields are set only
     * in the constructor.
     */
    private static class ClassInfo {

        private String className;

        private boolean subPackageClass;

        private boolean innerClass;

        public String getClassName() {
            return className;
        }

        public boolean isSubPackageClass() {
            return subPackageClass;
        }

        public boolean isInnerClass() {
            return innerClass;
        }

        /**
         * 获取对象类型信息
         *
         * @param className       全类名        example:app.bean.TestBean
         * @param subPackageClass 是否子包下的类
         * @param innerClass      是否内部类
         */
        public ClassInfo(final String className, final boolean subPackageClass, final boolean innerClass) {
            this.className = className;
            this.subPackageClass = subPackageClass;
            this.innerClass = innerClass;
        }
    }

}
