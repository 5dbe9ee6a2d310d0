package com.huawei.bsp.log4j.extend;

import java.io.OutputStream;

import org.apache.logging.log4j.core.Layout;
import org.apache.logging.log4j.core.appender.OutputStreamManager;

/**
 * Subclass that makes the protected OutputStreamManager constructor reachable, so
 * ConsoleManagerFactory can build a manager over any given stream.
 */
public class OSGiOutputStreamManager extends OutputStreamManager {

    /**
     * Constructor.
     *
     * @param os
     *          The OutputStream.
     * @param streamName
     *          The name of the stream.
     * @param layout
     *          The Layout.
     * @param writeHeader
     *          Whether to write the layout header.
     */
    protected OSGiOutputStreamManager(OutputStream os, String streamName, Layout<?> layout, boolean writeHeader) {
        super(os, streamName, layout, writeHeader);
    }

}
