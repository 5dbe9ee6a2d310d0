/*
 * Builds, once per process, a class loader over the tokenhelper jars in the rtsp lib directory
 * under the application root. AdapterFactory uses it as its last lookup attempt. getInstance
 * creates the singleton under LOCK and scans the directory at that moment. If the directory is
 * missing or holds no matching jar, the loader stays null and later calls do not scan again.
 */
package com.huawei.cloudsop.common.tokenhelper.api;

import com.huawei.bsp.deploy.util.DefaultEnvUtil;
import com.huawei.bsp.log.OssLog;
import com.huawei.bsp.log.OssLogFactory;

import java.io.File;
import java.net.URL;

import org.apache.commons.io.FileUtils;

/**
 * rtsp 环境下加载实现类
 *
 */
final class RtspImplLoader {
    private static final OssLog LOGGER = OssLogFactory.getLogger(RtspImplLoader.class);

    private static final Object LOCK = new Object();

    private static final String LIB = "lib";

    private static final String RTSP = "rtsp";

    private static final String SMHELPERCBB = "smhelpercbb";

    private static RtspImplLoader instance;

    /**
     * Stays null when loadJar found nothing to load.
     */
    private ClassLoader implLoader;

    private RtspImplLoader() {
    }

    /**
     * singleton
     */
    public static RtspImplLoader getInstance() {
        synchronized (LOCK) {
            if (instance == null) {
                instance = new RtspImplLoader();
                instance.loadJar();
            }
            return instance;
        }
    }

    public ClassLoader getClassLoader() {
        return implLoader;
    }

    private void loadJar() {
        String lib = getLibDir();
        File libPath = FileUtils.getFile(lib);
        if (!libPath.exists() || !libPath.isDirectory()) {
            LOGGER.error("lib path is not valid, cannot load tokenhelper");
            return;
        }
        // Keeps names that start with the tokenhelper package prefix and end in .jar. listFiles
        // returns null on an I/O error, which is handled together with the empty case.
        File[] jarFiles = libPath.listFiles(
                (dir, name) -> name.endsWith(".jar") && name.startsWith("com.huawei.cloudsop.common.tokenhelper"));
        if (jarFiles == null || jarFiles.length == 0) {
            LOGGER.error("there is no tokenhelper in rtsp lib, cannot load Jar.");
            return;
        }
        createClassLoader(jarFiles);
    }

    private void createClassLoader(File[] jarFiles) {
        int jarCount = jarFiles.length;
        URL[] urls = new URL[jarCount];
        for (int i = 0; i < jarCount; i++) {
            try {
                urls[i] = jarFiles[i].toURI().toURL();
            } catch (Exception e) {
                LOGGER.error("create classLoader error due to {} ", e);
            }
        }
        // Its parent is this class's loader, so parent-first delegation resolves the api
        // interfaces there, and the jars' implementations share those interface types.
        implLoader = new RtspClassLoader(urls, this.getClass().getClassLoader());
    }

    /**
     * 获取rtsp下tokenhelper的lib目录
     */
    private String getLibDir() {
        // Yields appRoot/rtsp/smhelpercbb/lib, joined with the platform separator.
        return DefaultEnvUtil.getAppRoot() + File.separator + RTSP + File.separator + SMHELPERCBB + File.separator + LIB;
    }

}
