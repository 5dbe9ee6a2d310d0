package com.huawei.bsp.as.util;

import com.huawei.bsp.deploy.util.StringUtil;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.URISyntaxException;
import java.util.Properties;

/**
 * properties 工具类（已确保线程安全）
 */
public final class PropertiesUtil {

    /**
     * get extended properties
     *
     * @param file 文件名称
     * @return ExtendedProperties
     * @throws IOException IOException
     */
    public static ExtendedProperties loadPropertiesEx(String file) throws IOException {
        // The no-loader overloads resolve the file through the calling thread's context class
        // loader.
        ClassLoader cl = Thread.currentThread().getContextClassLoader();
        ExtendedProperties props = new ExtendedProperties();
        loadProperties(props, file, cl);
        return props;
    }

    /**
     * get extended properties
     *
     * @param file 文件名称
     * @param cl   class loader
     * @return ExtendedProperties
     * @throws IOException IOException
     */
    public static ExtendedProperties loadPropertiesEx(String file, ClassLoader cl) throws IOException {
        ExtendedProperties props = new ExtendedProperties();
        loadProperties(props, file, cl);
        return props;
    }

    /**
     * get properties
     *
     * @param file 文件名称
     * @return Properties
     * @throws IOException IOException
     */
    public static Properties loadProperties(String file) throws IOException {
        ClassLoader cl = Thread.currentThread().getContextClassLoader();
        return loadProperties(null, file, cl);
    }

    /**
     * get properties
     *
     * @param file 文件名称
     * @param cl   class loader
     * @return Properties
     * @throws IOException IOException
     */
    public static Properties loadProperties(String file, ClassLoader cl) throws IOException {
        return loadProperties(null, file, cl);
    }

    /**
     * load properties
     *
     * @param props props
     * @param file  文件名称
     * @return Properties
     * @throws IOException IOException
     */
    public static Properties loadProperties(Properties props, String file) throws IOException {
        ClassLoader cl = Thread.currentThread().getContextClassLoader();
        return loadProperties(props, file, cl);
    }

    /**
     * load properties
     *
     * @param props props
     * @param file  文件名称
     * @param cl    class loader
     * @return Properties
     * @throws IOException IOException
     */
    public static Properties loadProperties(Properties props, String file, ClassLoader cl) throws IOException {
        if ((null == file) || (file.trim().length() == 0)) {
            return props;
        }
        if (null == props) {
            props = new Properties();
        }

        InputStream is = null;
        try {
            is = IOUtil.loadFileAsStream(file, cl);
            if (null == is) {
                // 判断通过cl是否能读取到file，如果不能读取到文件，则抛出FileNotFoundException异常。
                String fileAfterFilter = file;
                // Keeps only the part from the last "/" on, so "conf/a.properties" is reported as
                // "/a.properties is not file or not exists".
                if (fileAfterFilter.contains("/")) {
                    fileAfterFilter = fileAfterFilter.substring(fileAfterFilter.lastIndexOf("/"));
                }
                throw new FileNotFoundException(fileAfterFilter + " is not file or not exists");
            }
            // The file name suffix, not the content, picks XML or key=value parsing.
            if (StringUtil.endWith(file, ".xml")) {
                props.loadFromXML(is);
            } else {
                props.load(is);
            }
        } catch (URISyntaxException e) {
            // URI problems are rethrown as IOException so callers handle a single checked type.
            throw new IOException("invalid url(" + file + ")", e);
        } finally {
            IOUtil.closeIgnoringException(is);
        }
        return props;
    }
}
