/*
 * Replaces a known directory prefix at the start of a path with the numeric code of its directory
 * type. The five prefixes are read once from DefaultEnvUtil when the class loads, and stored in
 * TYPES under the public type constants.
 */
package com.huawei.bsp.util;

import com.huawei.bsp.deploy.util.DefaultEnvUtil;

import java.util.HashMap;
import java.util.Map;

/**
 * 文件路径匿名化
 *
 */
public class FilePathAnonyUtil {
    /** 路径类型到目录前缀的映射 */
    private final static Map<Integer, String> TYPES = new HashMap<Integer, String>();
    /**
     * Static fields are set in textual order, so these are assigned before the static block below
     * copies them into TYPES.
     */
    private final static String APP_ROOT = DefaultEnvUtil.getAppRoot();
    private final static String OSS_ROOT = DefaultEnvUtil.getOssRoot();
    private final static String LOG_DIR = DefaultEnvUtil.getAppLogDir();
    private final static String SHARE_DIR = DefaultEnvUtil.getAppShareDir();
    private final static String TMP_DIR = DefaultEnvUtil.getAppTmpDir();
    
    /** app 根目录类型 */
    public static final int APP_ROOT_TYPE = 0;
    
    /** oss 根目录类型 */
    public static final int OSS_ROOT_TYPE = 1;
    
    /** log 日志目录类型 */
    public static final int LOG_DIR_TYPE = 2;
    
    /** 共享目录 类型 */
    public static final int SHARE_DIR_TYPE = 3;
    
    /** 临时目录 */
    public static final int TMP_DIR_TYPE = 4;
    
    static {
        TYPES.put(APP_ROOT_TYPE, APP_ROOT);
        TYPES.put(OSS_ROOT_TYPE, OSS_ROOT);
        TYPES.put(LOG_DIR_TYPE, LOG_DIR);
        TYPES.put(SHARE_DIR_TYPE, SHARE_DIR);
        TYPES.put(TMP_DIR_TYPE, TMP_DIR);
    }
    
    /**
     * 返回匿名之后的文件路径
     * 
     * @param filePath 文件路径
     * @param type 文件路径类型
     * @return 匿名之后的文件路径
     */
    public static String anony(String filePath, int type) {
        String prefix = TYPES.get(type);
        // An unknown type, or a directory that DefaultEnvUtil returned as null, leaves the path
        // unchanged.
        if (prefix == null || filePath == null) { return filePath; }
        
        // For example, with prefix "/opt/app" and type 0, "/opt/app/conf/a.xml" becomes
        // "0/conf/a.xml". The match is a plain string test, so "/opt/app2/x" becomes "02/x".
        if (filePath.startsWith(prefix)) { return type + filePath.substring(prefix.length()); }
        
        return filePath;
    }
    
}
