/*
 * Writes thread dumps to an OssLog at error level using the platform ThreadMXBean. Both public
 * methods snapshot every thread together with its locked monitors and synchronizers. Each thread
 * is formatted by toString: a header line with state and lock owner, then parseStackTraceToString
 * for at most MAX_FRAMES annotated frames, then the held synchronizers. dumpStackTraces also
 * gathers the name and complete stack of each thread whose id is in the given array and logs that
 * list as a separate message before the full dump.
 */
package com.huawei.bsp.util;

import com.huawei.bsp.log.OssLog;

import java.lang.management.LockInfo;
import java.lang.management.ManagementFactory;
import java.lang.management.MonitorInfo;
import java.lang.management.ThreadInfo;
import java.lang.management.ThreadMXBean;
import java.util.Arrays;

/**
 * StackDumpUtil is used for dump stack
 */
public class StackDumpUtil
{
    /**
     * Obtained once and shared by all calls.
     */
    private static final ThreadMXBean THREAD_MXBEAN = ManagementFactory.getThreadMXBean();
    
    /**
     * Frames printed per thread in the full dump; deeper frames are replaced by a single "\t..."
     * line.
     */
    private static final int MAX_FRAMES = 20;
    
    /**
     * dump all stack trace information
     * @param logger
     */
    public static void dumpAllStackTraces(OssLog logger)
    {
        // Returns before any snapshot is taken, so a null logger costs nothing.
        if(logger == null)
        {
            return;
        }
        //dump all thread information
        ThreadInfo[] allThreadInfos = THREAD_MXBEAN.dumpAllThreads(true, true);
        // Declared final so the lambda below can append to it.
        final StringBuffer errMsg = new StringBuffer();
        errMsg.append("The full stack is follow:").append(System.lineSeparator());
        
        // Blocked and waited times are -1 unless thread contention monitoring is enabled on the
        // MXBean.
        Arrays.stream(allThreadInfos).forEach(threadInfo -> 
            errMsg.append(toString(threadInfo))
               .append("blockTime: ").append(threadInfo.getBlockedTime()).append(System.lineSeparator())
               .append("waitTime: ").append(threadInfo.getWaitedTime()).append(System.lineSeparator()));
        
        logger.error(errMsg.toString());
    }
    
    /**
     * dump stack trace information
     * @param logger
     * @param threadIds 线程号
     */
    public static void dumpStackTraces(OssLog logger, long[] threadIds)
    {
        // Nothing is logged for a null logger or for a null or empty id array.
        if(logger == null || threadIds == null || threadIds.length == 0)
        {
            return;
        }
        StringBuffer deadlockThreads = new StringBuffer();
        // Every thread is dumped, not only the listed ones; the ids only decide which stacks go
        // into the separate list.
        ThreadInfo[] allThreadInfos = THREAD_MXBEAN.dumpAllThreads(true, true);
        final StringBuffer loggerBuffer = new StringBuffer();
        loggerBuffer.append("The full stack is follow:").append(System.lineSeparator());
        
        for(ThreadInfo threadInfo : allThreadInfos)
        {
            StackTraceElement[] stackTraces =threadInfo.getStackTrace();
            loggerBuffer.append(StackDumpUtil.toString(threadInfo));
            
            loggerBuffer.append("blockTime: " + threadInfo.getBlockedTime()).append(System.lineSeparator());
            loggerBuffer.append("waitTime: " + threadInfo.getWaitedTime()).append(System.lineSeparator());
            
            // Each thread is compared against every id, and the break after a match means
            // duplicate ids add a thread only once.
            for(long deadLockThreadId : threadIds)
            {
                if(threadInfo.getThreadId() != deadLockThreadId)
                {
                    continue;
                }
                
                deadlockThreads.append(threadInfo.getThreadName()).append(System.lineSeparator());
                
                // The stack is copied in full here, without the MAX_FRAMES limit used in the main
                // dump.
                for(StackTraceElement stackTrace : stackTraces)
                {
                    deadlockThreads.append(stackTrace.toString()).append(System.lineSeparator());
                }
                break;
            }
        }
        // Ids that match no live thread add nothing, so this list can be empty.
        logger.error("The deadlock thread are : {}", deadlockThreads.toString());
        logger.error(loggerBuffer.toString());
    }
    
    /**
     * Example header: "\"main\" Id=1 BLOCKED on java.lang.Object@1a2b owned by \"worker\" Id=12".
     */
    private static String toString(ThreadInfo threadInfo)
    {
        StringBuilder result = new StringBuilder("\"" + threadInfo.getThreadName() + 
                                                "\"" + " Id=" + threadInfo.getThreadId() + " " + threadInfo.getThreadState());
        // The lock name is null unless the thread is blocked or waiting.
        if(threadInfo.getLockName() != null)
        {
            result.append(" on ").append(threadInfo.getLockName());
        }
        if(threadInfo.getLockOwnerName() != null)
        {
            result.append(" owned by ").append("\"").append(threadInfo.getLockOwnerName()).append("\"")
                  .append(" Id=").append(threadInfo.getLockOwnerId());
        }
        if(threadInfo.isSuspended())
        {
            result.append(" (suspended)");
        }
        if(threadInfo.isInNative())
        {
            result.append(" (in native)");
        }
        result.append(parseStackTraceToString(threadInfo));
        // These are ownable synchronizers such as ReentrantLock; they are present because the dump
        // was requested with the second argument set to true.
        LockInfo[] locks = threadInfo.getLockedSynchronizers();
        if(locks.length > 0)
        {
            result.append(System.lineSeparator()).append("\tNumber of locked synchronizers = ").append(locks.length);
            result.append(System.lineSeparator());
            for(LockInfo li : locks)
            {
                result.append("\t- ").append(li);
                result.append(System.lineSeparator());
            }
        }
        // The trailing line break leaves a blank line between threads.
        result.append(System.lineSeparator());
        return result.toString();
    }
    
    private static String parseStackTraceToString(ThreadInfo threadInfo)
    {
        StackTraceElement[] stackTrace = threadInfo.getStackTrace();
        MonitorInfo[] lockedMonitors = threadInfo.getLockedMonitors();
        StringBuilder traceInfo = new StringBuilder();
        traceInfo.append(System.lineSeparator());
        
        // The index is declared outside the loop so that afterwards it shows whether frames were
        // cut.
        int index = 0;
        for ( ; index < stackTrace.length && index < MAX_FRAMES; index++)
        {
            StackTraceElement ste = stackTrace[index];
            traceInfo.append("\tat ").append(ste.toString());
            traceInfo.append(System.lineSeparator());
            
            // Only the top frame carries the lock annotation, because that is where the thread is
            // parked.
            if(index == 0 && threadInfo.getLockInfo() != null)
            {
                Thread.State ts = threadInfo.getThreadState();
                switch(ts)
                {
                    case BLOCKED :
                        traceInfo.append("\t-  blocked on ").append(threadInfo.getLockInfo());
                        traceInfo.append(System.lineSeparator());
                        break;
                        
                    case WAITING :
                    case TIMED_WAITING :
                        traceInfo.append("\t-  waiting on ").append(threadInfo.getLockInfo());
                        traceInfo.append(System.lineSeparator());
                        break;
                    // Other states, such as RUNNABLE, get no annotation even when lock info is
                    // present.
                    default :
                        break;
                }
            }
            
            // A monitor is printed under the frame that acquired it; monitors locked in frames
            // beyond MAX_FRAMES are not shown.
            for (MonitorInfo mInfo : lockedMonitors)
            {
                if (mInfo.getLockedStackDepth() == index) 
                {
                    traceInfo.append("\t-  locked ").append(mInfo);
                    traceInfo.append(System.lineSeparator());
                }
            }
        }

        // Example: with 25 frames the loop stops at index 20, and 20 < 25 adds "..."; with exactly
        // 20 frames nothing is added.
        if (index < stackTrace.length)
        {
            traceInfo.append("\t...");
            traceInfo.append(System.lineSeparator());
        }
            
        return traceInfo.toString();
    }
}
