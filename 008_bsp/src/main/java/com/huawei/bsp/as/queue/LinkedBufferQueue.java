/*
 * Buffers elements first-in first-out in a bounded in-memory queue and writes the overflow to
 * serialized files, so the total can grow up to capability. Elements go into handlerQueue until it
 * holds queueSize. After that, every new element goes to persistentQueue, and each time that queue
 * fills it is written out as one file whose name is appended to fileHandle. Readers take from
 * handlerQueue, which getBufferData refills only when it is empty: from the oldest file first,
 * otherwise from persistentQueue, so arrival order is kept. All state changes happen inside
 * synchronized methods, and the timed offer and poll loop over their synchronized counterparts.
 */
package com.huawei.bsp.as.queue;

import com.huawei.bsp.as.util.IOUtil;
import com.huawei.bsp.as.util.OldUtil;
import com.huawei.bsp.deploy.util.FilePathUtil;
import com.huawei.bsp.deploy.util.FileUtil;
import com.huawei.bsp.log.OssLog;
import com.huawei.bsp.log.OssLogFactory;
import com.huawei.bsp.util.NtpUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicLong;

/**
 * <Bufferqueue实现类></br>
 * 内存队列溢出后将数据持久化到临时文件，默认存储容量为Integer.MAX_VALUE
 * @param <E> 元素类型
 */
public class LinkedBufferQueue<E> implements BufferQueue<E>
{
    
	private static final OssLog LOGGER = OssLogFactory.getLogger(LinkedBufferQueue.class);
    
    //默认持久化方式的临时文件环境
    private static final String AGENT_NAME = "default";
    
    //临时文件序号
    private static final AtomicLong SERIALNO = new AtomicLong();
    
    //buffer队列大小(默认为5000)
    private int queueSize = 5000;
    
    //BufferQueue存储容量
    private int capability = Integer.MAX_VALUE;
    
    /**
     * Head queue that readers drain; it is refilled only by getBufferData and only when it is
     * empty.
     */
    private final BlockingQueue<E> handlerQueue;
    
    //是否溢出hadnlerQueue
    private boolean outOfHandlerQueue = false;
    
    /**
     * Collects new elements once handlerQueue has filled; a full batch here is serialized and
     * cleared.
     */
    private final BlockingQueue<E> persistentQueue;
    
    //是否存在临时文件
    private boolean hasTmpFile = false;
    
    /**
     * Names of spilled files in write order; index 0 is the oldest batch.
     */
    private final List<String> fileHandle;
    
    //buffer内对象总数
    private int objectTotal = 0;
    
    /**
     * Directory prefix, ending with a separator once createTmpPath succeeds, that serializeBuffer
     * puts in front of every file name.
     */
    private volatile String localTmpPath;
    
    /**
     * 初始化队列
     */
    private LinkedBufferQueue()
    {
        // Both queues are capped at the default queueSize of 5000, and localTmpPath starts at the
        // base tmp directory, which createTmpPath replaces only when its subdirectory exists or
        // can be made.
        this.handlerQueue = new LinkedBlockingQueue<E>(queueSize);
        this.persistentQueue = new LinkedBlockingQueue<E>(queueSize);
        
        this.fileHandle = new ArrayList<String>();
        localTmpPath = OldUtil.getTmpPath();
        
    }
    
    /**
     * 初始化队列
     * @param temporaryPath 文件的临时位置
     */
    public LinkedBufferQueue(final String temporaryPath)
    {
        this();
        createTmpPath(temporaryPath);
    }
    
    /**
     * <通用构造函数>
     * @param temporaryPath 文件的临时位置
     * @param queueSize 阀值
     */
    public LinkedBufferQueue(final String temporaryPath, final int queueSize)
    {
        // queueSize must be assigned before the queues are built because it becomes their
        // capacity; LinkedBlockingQueue throws IllegalArgumentException for a value of 0 or less.
        this.queueSize = queueSize;
        this.handlerQueue = new LinkedBlockingQueue<E>(queueSize);
        this.persistentQueue = new LinkedBlockingQueue<E>(queueSize);
        
        this.fileHandle = new ArrayList<String>();
        
        createTmpPath(temporaryPath);
    }
    
    /**
     * <构造函数>
     * @param temporaryPath 文件的临时位置
     * @param capability Bufferqueue从构造函数中设置的存储容量
     * @param queueSize 阀值
     */
    public LinkedBufferQueue(final String temporaryPath, final int capability, final int queueSize)
    {
        this(temporaryPath, queueSize);
        // Set after the delegated constructor so that it overrides the Integer.MAX_VALUE default.
        this.capability = capability;
    }
    
    /**
     * 创建临时文件目录，并删除目录中遗留的临时文件
     * @param path 文件的临时位置
     */
    private void createTmpPath(final String path)
    {
        String tmpPath = OldUtil.getTmpPath() + File.separator + path;
        File file = new File(tmpPath);
        if (!file.exists() && !file.mkdirs())
        {
            LOGGER.error("Failed to make dir: {}", tmpPath);
        }
        else
        {
            this.localTmpPath = tmpPath + File.separator;
            File[] tempFile = file.listFiles();
            if (tempFile != null && tempFile.length > 0)
            {
                for (File f : tempFile)
                {
                	
                    // Only writable regular files whose names start with AGENT_NAME are removed;
                    // that is the same prefix serializeBuffer uses, so batches left from an
                    // earlier queue in this directory are discarded.
                    if (f.isFile() && f.canWrite() && f.getName().startsWith(AGENT_NAME))
                    {
                    	
                    	if(!f.delete())
                    	{
                    		
                    		LOGGER.error("Failed to delete  file");
                    		
                    	}
                    	
                    }
                }
            }
        }
        
    }
    
    /**
     * <插入元素>
     * @param elem 插入元素
     * @return boolean 是否插入成功
     */
    @Override
    public synchronized boolean offer(final E elem)
    {
        // Rejects the element once the combined count reaches capability, wherever the elements
        // are stored.
        if (objectTotal >= capability)
        {
            return false;
        }
        boolean flag = false;
        if (outOfHandlerQueue)
        {
            //超出handlerQueue
            flag = persistentQueue.offer(elem);
            // The batch is cleared only if serializeBuffer recorded a new file name. On a failed
            // write the full queue stays in memory, so each later offer fails to add and retries
            // the write.
            if (persistentQueue.size() >= queueSize)
            {
                //persistentQueue溢出将数据持久化
                int fileCount = fileHandle.size();
                serializeBuffer(persistentQueue);
                if (fileHandle.size() > fileCount)
                {
                    hasTmpFile = true;
                    persistentQueue.clear();
                }
            }
        }
        else
        {
            flag = handlerQueue.offer(elem);
            // Once handlerQueue fills, the flag stays set and new elements never jump ahead of
            // buffered ones; for example, with queueSize 3 the fourth element goes to
            // persistentQueue.
            if (handlerQueue.size() >= queueSize)
            {
                outOfHandlerQueue = true;
            }
        }
        if (flag)
        {
            objectTotal++;
        }
        return flag;
    }
    
    /**
     * <插入元素>
     * @param elem 插入元素
     * @param timeout 超时时间，单位ms
     * @return boolean 是否插入成功
     * @throws InterruptedException InterruptedException
     */
    @Override
    public boolean offer(final E elem, final long timeout)
        throws InterruptedException
    {
    	// The wait is the sum of sleep intervals rather than wall-clock time. With timeout 25
    	// there are three failed attempts, after which slideTime is 30, which exceeds 25, so the
    	// method returns false without a final retry.
    	long slideTime = 0;
    	
    	long perTime = 10L;
    	
        while (!offer(elem))
        {
        	
            NtpUtil.sleep(perTime);
            
            slideTime += perTime;
            
            if (slideTime > timeout)
            {
            	
                return false;
                
            }
            
        }
        return true;
        
    }
    
    /**
     * <取回最新数据>
     */
    private void getBufferData()
    {
    	
        //从文件取回队列或从等待队列中取回
        if (handlerQueue.size() == 0)
        {
        	
            // Files hold older elements than persistentQueue, so they are reloaded first. Each
            // source holds at most queueSize elements, which fits the emptied handlerQueue.
            if (this.hasTmpFile)
            {
                handlerQueue.addAll(getSerializeBuffer());
                
            }
            else
            {
            	
                handlerQueue.addAll(persistentQueue);
                
                persistentQueue.clear();
                
            }
        }
    }
    
    /**
     * <获取元素>
     * @return E 获取元素
     */
    @Override
    public synchronized E poll()
    {
        //从文件取回队列或从等待队列中取回最新数据
        getBufferData();
        
        // objectTotal is decremented only when an element will actually be returned, keeping it
        // equal to the stored count.
        if (handlerQueue.size() == 0)
        {
            return null;
        }
        
        objectTotal--;
        
        return handlerQueue.poll();
    }
    
    /**
     * <获取元素>
     * @param timeout 超时时间，单位ms
     * @return E 获取元素
     * @throws InterruptedException InterruptedException
     */
    @Override
    public E poll(final long timeout)
        throws InterruptedException
    {
    	
        // Same counting as the timed offer: it returns null once the summed 10-unit sleeps exceed
        // timeout.
        long tickTime = 0;
        
        long sleepInterval = 10L;
        
        E elem;
        
        while (true)
        {
        	
            elem = poll();
            
            if (elem != null)
            {
            	
                break;
                
            }
            
            NtpUtil.sleep(sleepInterval);
            tickTime += sleepInterval;
            if (tickTime > timeout)
            {
            	
                break;
                
            }
            
        }
        return elem;
        
    }
    
    /**
     * <blocking序列化>
     * @param src blocking
     */
    private synchronized void serializeBuffer(final BlockingQueue<E> src)
    {
    	
        // The prefix matches AGENT_NAME so createTmpPath can remove leftovers. The serial number
        // keeps names unique even within one millisecond.
        String fileName =
            localTmpPath + AGENT_NAME + SERIALNO.incrementAndGet() + "_" + System.currentTimeMillis() + ".dat";
        
        LOGGER.debug("Write data to the serialized file: fileName={}, size={}", fileName, src.size());
        
        FileOutputStream fos = null;
        
        ObjectOutputStream oos = null;
        
        try
        {
        	
            File file = FileUtil.getFile(fileName);
            Path filePath = file.toPath();
            if (!file.exists())
            {
                if(!file.createNewFile())
                {
                    LOGGER.error("Failed to create new file");
                }
                FilePathUtil.setDefaultFilePermision(filePath);
            }
            
            //校验目标文件
            FilePathUtil.checkFile(file);
            
            fos = FileUtil.getFileOutputStream(file);
            
            oos = new ObjectOutputStream(fos);
            
            // The whole queue object is written, so the file contains the batch elements along
            // with the queue itself.
            oos.writeObject(src);
            
            oos.flush();
            
            oos.reset();
            
            // The name is recorded only after a complete write; offer checks this list's growth to
            // decide whether to clear persistentQueue.
            fileHandle.add(fileName);
            
        }catch (IOException e)
        {
        	
        	LOGGER.error("Failed to Write data to file:" + fileName);
        	IOUtil.closeIgnoringException(fos);
        	// A partly written file is deleted and its name never recorded, so the batch stays in
        	// persistentQueue.
        	File file = FileUtil.getFile(fileName);
        	if (file.exists() && !file.delete())
        	{
        		LOGGER.error("Failed to delete file");
        	}
        	
            return;
            
        }
        finally
        {
        	
            IOUtil.closeIgnoringException(fos);
            IOUtil.closeIgnoringException(oos);
            
        }
        
    }
    
    /**
     * <接解序列化blocking>
     * @return persistentQueue 返回阻塞队列
     */
    private synchronized BlockingQueue<E> getSerializeBuffer()
    {
        BlockingQueue<E> dest = null;
        
        // Removing index 0 reads batches oldest first; hasTmpFile is cleared when the last name is
        // taken.
        String fileName = fileHandle.remove(0);
        
        if (fileHandle.isEmpty())
        {
            hasTmpFile = false;
        }
        
        LOGGER.debug("Read from file: fileName={}", fileName);
        
        File f = null;
        FileInputStream fis = null;
        ObjectInputStream ois = null;
        try
        {
            f = new File(fileName);
            fis = new FileInputStream(f);
            // BundleObjectInputStream lets element classes resolve through the context class
            // loader when the default lookup fails.
            ois = new BundleObjectInputStream(fis);
            dest = (BlockingQueue<E>)ois.readObject();
            LOGGER.debug("Finished reading data from file: fileName={}, size={}", fileName, dest.size());
        }
        catch (IOException e)
        {
            // A read failure yields an empty queue, and the file is still deleted below, so that
            // batch is dropped.
            dest = new LinkedBlockingQueue<E>();
            LOGGER.error("Reading from file error {}", fileName);
        }
        catch (ClassNotFoundException e)
        {
            dest = new LinkedBlockingQueue<E>();
            LOGGER.error("Reading from file error" + fileName, e);
        }
        finally
        {
            IOUtil.closeIgnoringException(fis);
            IOUtil.closeIgnoringException(ois);
        }
        if (f.delete())
        {
            LOGGER.debug("Deleting temporary file succeeded: fileName={}", fileName);
        }
        else
        {
            LOGGER.error("Failed to delete temporary file: {}", fileName);
        }
        return dest;
    }
    
    /**
     * <获取BufferQueue长度__基于内存>
     * @return int BufferQueue当前存储对象数目
     */
    @Override
    public synchronized int size()
    {
        return this.objectTotal;
    }
    
    /**
     * <转移数据>
     * @param collection 数据转移的目标
     * @return 实际转移数据个数
     */
    @Override
    public synchronized int drainTo(final Collection<? super E> collection)
    {
        if (collection == null)
        {
            throw new NullPointerException();
        }
        
        //从文件取回队列或从等待队列中取回数据
        getBufferData();
        
        // A single call moves only what handlerQueue holds after one refill, so draining
        // everything may need repeated calls.
        int resultNum = handlerQueue.drainTo(collection);
        if (resultNum > 0)
        {
            objectTotal -= resultNum;
        }
        return resultNum;
    }
    
    /**
     * <转移数据>
     * @param collection 数据转移的目标
     * @param maxElements 转移数据的最大值
     * @return 实际转移数据个数
     */
    @Override
    public synchronized int drainTo(final Collection<? super E> collection, final int maxElements)
    {
        if (collection == null)
        {
            throw new NullPointerException();
        }
        
        //从文件取回队列或从等待队列中取回数据
        getBufferData();
        
        int resultNum = handlerQueue.drainTo(collection, maxElements);
        if (resultNum > 0)
        {
            objectTotal -= resultNum;
        }
        return resultNum;
    }
    
    /**
     * <清空所有队列>
     */
    public synchronized void clear()
    {
        handlerQueue.clear();
        persistentQueue.clear();
        // Spilled files are deleted along with the in-memory queues; objectTotal returns to 0.
        for (String fileName : fileHandle)
        {
            File file = new File(fileName);
            if(!file.delete())
            {
            	LOGGER.error("Failed to delete file");
            }
        }
        fileHandle.clear();
        hasTmpFile = false;
        objectTotal = 0;
    }
    
    /**
     * @return int BufferQueue存储容量
     */
    public synchronized int getCapability()
    {
        return this.capability;
    }
    
}
