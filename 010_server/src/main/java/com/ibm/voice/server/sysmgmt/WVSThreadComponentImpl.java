package com.ibm.voice.server.sysmgmt;

import java.util.HashMap;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The server's thread pool, behind WorkManagerFactoryWAS. Work runs on a pooled thread; the pool
 * keeps its minimum of threads, grows up to its maximum and refuses Work beyond it. The minimum
 * is raised above the maximum by taking the maximum along.
 */
public class WVSThreadComponentImpl
{
    private static int priority = Thread.NORM_PRIORITY;

    private static final AtomicInteger count = new AtomicInteger();

    private static final ThreadPoolExecutor pool = new ThreadPoolExecutor(
        0, 500, 60L, TimeUnit.SECONDS,
        new SynchronousQueue(), new ThreadFactory() {
            public Thread newThread(Runnable r) {
                Thread t = new Thread(r, "WVS.ThreadPool : " + count.incrementAndGet());
                t.setDaemon(true);
                t.setPriority(priority);
                return t;
            }
        });

    public static void execute(Runnable work) throws Exception
    {
        pool.execute(work);
    }

    /**
     * Pool figures under the "tp." keys; the extended filter adds the threads ever made.
     */
    public static HashMap getData(int filter)
    {
        HashMap data = new HashMap();
        data.put("tp.min", String.valueOf(pool.getCorePoolSize()));
        data.put("tp.max", String.valueOf(pool.getMaximumPoolSize()));
        data.put("tp.size", String.valueOf(pool.getPoolSize()));
        data.put("tp.active", String.valueOf(pool.getActiveCount()));
        data.put("tp.hwm", String.valueOf(pool.getLargestPoolSize()));
        if ((filter & 2) != 0)
            data.put("tp.created", String.valueOf(count.get()));
        return data;
    }

    public static int getMaximumPoolSize() throws Exception
    {
        return pool.getMaximumPoolSize();
    }

    public static synchronized void setMaximumPoolSize(int num) throws Exception
    {
        pool.setMaximumPoolSize(num);
    }

    public static int getMinimumPoolSize() throws Exception
    {
        return pool.getCorePoolSize();
    }

    public static synchronized void setMinimumPoolSize(int num) throws Exception
    {
        if (num > pool.getMaximumPoolSize())
            pool.setMaximumPoolSize(num);
        pool.setCorePoolSize(num);
    }

    public static int getThreadPriority() throws Exception
    {
        return priority;
    }

    public static void setThreadPriority(int p) throws Exception
    {
        if (p < Thread.MIN_PRIORITY || p > Thread.MAX_PRIORITY)
            throw new IllegalArgumentException("thread priority " + p);
        priority = p;
    }
}
