/*
 * Static helpers used across the process: a swappable ID generator, time formatting, file delete
 * and rename, properties loading, string checks, hex conversion and a per-process work directory.
 * The ID generator is one static field, and its getter, setter and genID all lock on the class, so
 * a replaced generator is seen by later calls. Properties loading goes from loadProperties through
 * getResuorceAsStream to loadFileAsStream and IOUtil, with a second try in the parent directory.
 * I/O failures along that path are logged and turned into null rather than thrown.
 */
package com.huawei.bsp.as.util;

import com.huawei.bsp.deploy.util.DefaultEnvUtil;
import com.huawei.bsp.log.OssLog;
import com.huawei.bsp.log.OssLogFactory;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URISyntaxException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.InvalidPropertiesFormatException;
import java.util.Locale;
import java.util.Properties;

/**
 * 公共工具类
 */
public final class OldUtil {

    /**
     * LOGGER
     */
    private static final OssLog LOGGER = OssLogFactory.getLogger(OldUtil.class);

    /**
     * ID产生器
     */
    private static IDGenerator idGenerator = new UUIDGenerator();

    /**
     * 获取ID产生器
     */
    public static synchronized IDGenerator getIDGenerator() {
        return idGenerator;
    }

    /**
     * 设置ID产生器
     *
     * @param paraIdGenerator ID产生器，不能为<code>null</code>
     */
    public static synchronized void setIDGenerator(IDGenerator paraIdGenerator) {
        // Rejecting null here keeps the shared generator non-null, since this is the only place it
        // is replaced after its initial UUIDGenerator value.
        if (null == paraIdGenerator) {
            throw new NullPointerException("ID generator can't be null.");
        }
        idGenerator = paraIdGenerator;
    }

    /**
     * 产生ID号
     * @return java.lang.String
     */
    public static synchronized String genID() {
        // The class lock is held during generation, so a concurrent setIDGenerator waits until
        // this call finishes.
        return idGenerator.genID();
    }

    /**
     * 将一个对象转换成TREE NODE.
     *
     * @param data 要转换的对象
     * @param <T>  树节点的数据类型
     * @param <E>  对象的类型，必须是<code>T</code>的子类型
     * @return 包含该对象的树节点
     */
    public static <T, E extends T> DefaultTreeNode<T> genTreeNode(E data) {
        // The E bound lets a subtype be stored in a node typed by its supertype without a cast.
        return new DefaultTreeNode<T>(data);
    }

    /**
     * 返回格式为「yyyyMMddHHmmss」的当前时间.
     *
     * @return 当前时间的格式化表示.
     */
    public static String currentTime() {
        // The pattern yields 14 digits: a four-digit year, then two digits each for month, day,
        // hour, minute and second.
        return currentTime("yyyyMMddHHmmss");
    }

    /**
     * 根据格式返回当前时间.
     *
     * @param pattern 时间格式
     * @return 根据给定格式得到的当前时间
     */
    public static String currentTime(String pattern) {
        return formatTime(pattern, System.currentTimeMillis());
    }

    /**
     * 格式化时间表示
     *
     * @param time 要转化的时间
     * @return 时间的字符串表示
     */
    public static String formatTime(long time) {
        // Only this overload rejects negative values; formatTime(pattern, time) accepts any long.
        if (time < 0) {
            throw new IllegalArgumentException("time value less than zero");
        }
        return formatTime("yyyy.MM.dd HH:mm:ss,SSS", time);
    }

    /**
     * 按指定格式转换时间表示
     *
     * @param pattern   格式
     * @param timeValue 要转化的时间
     * @return 按指定格式转换时间表示
     */
    public static String formatTime(String pattern, long timeValue) {
        // A new formatter is built on each call in the default locale and time zone, so no
        // formatter instance is shared between threads.
        SimpleDateFormat formater = new SimpleDateFormat(pattern);
        return formater.format(new Date(timeValue));
    }


    /**
     * 删除文件
     *
     * @param fileName 文件名
     * @return 是否删除成功
     */
    public static boolean deleteFile(String fileName) {
        File deleteFile = new File(fileName);
        // File.delete reports failure, including a missing file, as false rather than an
        // exception.
        return deleteFile.delete();
    }

    /**
     * 修改文件名
     *
     * @param orig 原文件名
     * @param dest 新文件名
     * @return 文件名是否修改成功
     */
    public static boolean renameFile(String orig, String dest) {
        File origFile = new File(orig);
        File destFile = new File(dest);
        // Failure is reported as false; whether a move across file systems works depends on the
        // platform.
        return origFile.renameTo(destFile);
    }

    /**
     * 加载文件为属性
     *
     * @param propFileName 属性名
     * @return 属性
     */
    public static Properties loadProperties(String propFileName) {
        return loadProperties(propFileName, false);
    }

    /**
     * @param propFileName 属性文件名，非null
     * @return 属性文件
     */
    public static Properties loadXMLProperties(String propFileName) {
        return loadProperties(propFileName, true);
    }

    /**
     * 通过名称加载资源
     *
     * @param name name of the resource to be loaded
     * @return 输入流
     */
    public static InputStream getResuorceAsStream(String name) {
        // Tries the name as given first, and only falls back when that yields null.
        InputStream inputStream = loadFileAsStream(name);
        if (null == inputStream) {
            // For example, "conf/a.properties" is retried as "../conf/a.properties". The result is
            // null if neither location loads.
            inputStream = loadFileAsStream(".." + File.separator + name);
        }
        return inputStream;
    }

    /**
     * 加载文件为输入流
     * @param file file name
     * @return input stream
     */
    public static InputStream loadFileAsStream(String file) {
        // Both exception types are logged and collapsed into a null return, so callers only need a
        // null check.
        try {
            return IOUtil.loadFileAsStream(file);
        } catch (IOException e) {
            LOGGER.error("io error.");
        } catch (URISyntaxException e) {
            LOGGER.error("URISyntaxException error.");
        }
        return null;
    }


    /**
     * 关闭流
     *
     * @param closeable 可关闭的流
     */
    public static void closeIgnoringException(Closeable closeable) {
        IOUtil.closeIgnoringException(closeable);
    }

    /**
     * 加载属性
     *
     * @param propFileName 属性名
     * @param isXML        是否是XML文件
     * @return 属性文件
     */
    private static Properties loadProperties(String propFileName, boolean isXML) {
        Properties properties = null;
        InputStream inputStream = null;
        try {
            inputStream = getResuorceAsStream(propFileName);
            // A missing resource leaves properties null. A parse error after this point returns
            // the Properties object with whatever was read before the failure.
            if (inputStream != null) {
                properties = new Properties();
                if (isXML) {
                    properties.loadFromXML(inputStream);
                } else {
                    properties.load(inputStream);
                }
            }
        } catch (InvalidPropertiesFormatException e) {
            LOGGER.error("InvalidPropertiesFormatException");
        } catch (IOException e) {
            LOGGER.error("IOException");
        } finally {
            // Runs on every path, including when inputStream is still null.
            closeIgnoringException(inputStream);
        }
        return properties;
    }

    /**
     * 验证是否是有效的字符串，null和空字串都不是有效的字串
     *
     * @param str 要验证的字串
     * @return <code>true</code> 如果字符串非空，<code>false</code>如果是null或空字串
     */
    public static boolean isValidString(String str) {
        // Only null and length zero are invalid; a whitespace-only string such as " " counts as
        // valid.
        if (null == str) { // null should be invalid string
            return false;
        } else {
            return str.length() > 0;
        }
    }

    /**
     * 验证是否无效字符串,null和空字串都是无效的字串，所以返回true
     *
     * @param str 要验证的字串
     * @return <code>true</code>如果字符串是null或空字串，<code>false</code>如果非空
     */
    public static boolean isInvalidString(String str) {
        return !isValidString(str);
    }

    /**
     * 转换枚举为字符串
     *
     * @param enumObj 要转化的枚举
     * @return 枚举的名称
     */
    public static String getStringFromEnum(Enum<?> enumObj) {
        // Uses name() rather than toString(), so an override of toString does not change the
        // result. A null enum gives null.
        return (null != enumObj) ? enumObj.name() : null;
    }

    /**
     * 获取16进制的字符串表示
     *
     * @param context   要转换的字符串
     * @param separator 每组的分隔符
     * @return 16进制的字符串表示
     */
    public static String getHexString(String context, char separator) {
        // Null or empty input returns "" without touching the separator.
        if (isInvalidString(context)) {
            return "";
        }
        StringBuilder hexStr = new StringBuilder();
        try {
            // ISO-8859-1 maps each char from U+0000 to U+00FF to exactly one byte.
            byte[] byteBuf = context.getBytes("ISO-8859-1");
            for (int i = 0; i < byteBuf.length; i++) {
                if (i != 0) {
                    hexStr.append(separator);
                }
                // Masking with 0xFF makes the byte unsigned, so 0xC8 gives "c8" instead of a
                // negative value's long form.
                String seg = Integer.toHexString(byteBuf[i] & 0xFF);
                // "0 + seg" is string concatenation and pads one-digit values: byte 0x0A gives
                // "a", which becomes "0a" and then "0A" after upper-casing. For example, "AB" with
                // '-' gives "41-42".
                hexStr.append(seg.length() == 1 ? 0 + seg : seg);
            }
        } catch (UnsupportedEncodingException e) {
            LOGGER.error("UnsupportedEncodingException");
        }
        return hexStr.toString().toUpperCase(Locale.ENGLISH);
    }

    /**
     * 16进制表示转换成字符串
     *
     * @param context   字符串
     * @param separator 每组的分隔符
     * @return 般的字符串
     */
    public static String hex2String(String context, char separator) {
        if (isInvalidString(context)) {
            return "";
        }
        try {
            // context.length() / 2 is an upper bound on the byte count; loc tracks the bytes
            // actually written.
            byte[] byeBuf = new byte[context.length() / 2];
            int loc = 0;
            for (int i = 0; i < context.length(); i++) {
                // Each step reads two hex digits. The extra i += 2 plus the loop's i++ then skips
                // one character between pairs. Tracing "41-42": i=0 reads "41", i becomes 3 and
                // reads "42", then i=6 ends the loop.
                String seg = context.substring(i, i + 2);
                byeBuf[loc] = (byte) (Integer.parseInt(seg, 16) & 0xFF);
                i += 2;
                loc += 1;
            }
            // Only the first loc bytes are decoded, so unused tail slots of the buffer are
            // ignored.
            return new String(byeBuf, 0, loc, "ISO-8859-1");
        } catch (UnsupportedEncodingException e) {
            LOGGER.error("UnsupportedEncodingException");
            return "";
        }
    }

    /**
     * 获取当前进程的临时路径
     *
     * @return 临时路径
     */
    public static String getTmpPath() {
        // Built as <application log dir>/<process name>/work.
        String tmpPath = DefaultEnvUtil.getAppLogDir() + File.separator + DefaultEnvUtil.getProcessName()
                +
                File.separator + "work";
        File directory = new File(tmpPath);
        // mkdirs runs only when the directory is absent. A failure is logged, not thrown, and the
        // path is still returned.
        if (!directory.exists() && !directory.mkdirs()) {
            String errorMsg = "Failed to make dir: " + directory;
            LOGGER.error(errorMsg);
        }
        return tmpPath;
    }
}
