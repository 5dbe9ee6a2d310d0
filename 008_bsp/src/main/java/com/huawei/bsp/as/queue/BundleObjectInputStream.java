/*
 * Deserializes objects like a standard ObjectInputStream, except that when the default class
 * resolution fails it retries with the current thread's context class loader. LinkedBufferQueue
 * uses it to read back the batches it spilled to files.
 */
package com.huawei.bsp.as.queue;

import com.huawei.bsp.log.OssLog;
import com.huawei.bsp.log.OssLogFactory;

import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;

/**
 * <修改指定类加载器></br>
 * 默认类加载器解析失败时，切换为当前线程所使用的类加载器
 */
public final class BundleObjectInputStream extends ObjectInputStream
{
    private static final OssLog LOGGER = OssLogFactory.getLogger(BundleObjectInputStream.class);
    
    public BundleObjectInputStream(final InputStream in)
        throws IOException
    {
        super(in);
    }
    
    @Override
    protected Class<?> resolveClass(final ObjectStreamClass desc)
        throws IOException,ClassNotFoundException
    {
        Class<?> cls = null;
        try
        {
            cls = super.resolveClass(desc);
        }
        catch (IOException e)
        {
            LOGGER.warn("Switch the classLoader error.IOException.");
        }
        catch (ClassNotFoundException e)
        {
            LOGGER.warn("Switch the classLoader error.ClassNotFoundException.");
        }
        
        // Either exception from the default lookup is logged and leaves cls null. Class.forName
        // with initialize false loads the class without running its static initializers, and its
        // ClassNotFoundException reaches the caller.
        if (cls == null)
        {
            //修改类加载器为当前线程使用的类加载器
            cls = Class.forName(desc.getName(), false, Thread.currentThread().getContextClassLoader());
        }
        return cls;
    }
}
