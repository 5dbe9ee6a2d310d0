/*
 * A URLClassLoader under its own type, used to load rtsp jars with a chosen parent.
 */
package com.huawei.cloudsop.common.tokenhelper.api;

import java.net.URL;
import java.net.URLClassLoader;

/**
 * rtsp环境下加载jar包
 *
 */
class RtspClassLoader extends URLClassLoader {

    RtspClassLoader(URL[] urls, ClassLoader parent) {
        super(urls, parent);
    }
}
