package org.calrarex.internal.util;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.calrarex.oal.DOF;

/**
 * Allocates and manages a pool of reusable threads.  Rather than allocate a new thread every time one
 * is required, this class solves this resource allocation problem by having threads exit their run-loop,
 * but then being re-utilized in any pool.  In this way, threads can be long-lived and stored in pools
 * which are in themselves long-lived.
 * 
 * @see Thread
 */

public final class ThreadPool 
{
    /**
     * Size 0 becomes 64 in initPool. stop() and setMaxSize() do nothing for this pool.
     */
    private static final ThreadPool sharedPool = new ThreadPool("shared",(short)0);
    private volatile ExecutorService pool;
    private final Object poolMonitor = new Object();
    /**
     * Zero is replaced by 64 at initialization, but sizes 2 to 4 keep their value here even though
     * the executor uses 64 threads.
     */
    private volatile short maxSize = 0;
    private final ThreadGroup group; 
    private final String name;

    /**
     * Constructs a new threadpool, which limits access to the memory and CPU resource of threads in
     * the pool to that which is configured by the caller.
     * 
     * @param threadGroupName is the name of the pool and its thread group.
     * @param size specifies the maximum concurrency that can occur within any pool.  A size of 1 will result
     *        in allocation of one thread only.
     */

    public ThreadPool(final String threadGroupName, final short size)
    {
        this.maxSize = size;
        this.name = threadGroupName;
        group = new ThreadGroup(threadGroupName + " threadPool");
        initPool();
    }

    /**
     * Shutdown the pool -- the caller must have shutdown any task queue or timeslice scheduler
     * prior to calling this.
     * @param maxTime is an upper limit on how long to wait for the pool threads to shutdown.
     */
    public void stop(int maxTime)
    {
        // Graceful shutdown first; threads still busy after maxTime are interrupted with
        // shutdownNow. Setting pool to null afterwards makes submit drop tasks and wait() and
        // isBusy() return immediately.
        synchronized(poolMonitor)
        {
            // The shared pool must keep running.
            if(this == sharedPool)
                return;
            if(pool != null)
            {
                pool.shutdown();
                try
                {
                    pool.awaitTermination(maxTime, TimeUnit.MILLISECONDS);
                }
                catch (InterruptedException e)
                {
                }
                if(!pool.isTerminated())
                    pool.shutdownNow();
                pool = null;
            }
        }
    }

    /**
     * A method to wait for the pool to go in-active
     * @param maxTime is the maximum time to wait in milliseconds.
     */
    public void wait(int maxTime)
    {
        // Polls every 50 ms until no thread is executing a task or maxTime passes; tasks still
        // queued are not waited for.
        if(pool == null) return;
        long stop = System.currentTimeMillis() + maxTime;

        while(true)
        {
            if(getActiveCount() == 0) return;
            if(stop <= System.currentTimeMillis()) 
                return;
            try
            {
                Thread.sleep(50/*ms*/);
            }
            catch (InterruptedException x){}
        }
    }

    protected String getName()
    {
        return name;
    }

    private int getActiveCount()
    {
        if(pool == null) return 0;
        return ((ThreadPoolExecutor)pool).getActiveCount();
    }

    private int getMaxThreads()
    {
        if(pool == null) return maxSize;
        return ((ThreadPoolExecutor)pool).getMaximumPoolSize();
    }

    public boolean isBusy()
    {
        if(pool == null) return false;
        // A single-thread pool is never reported busy.
        if(maxSize == 1) return false;
        int busy = ((ThreadPoolExecutor)pool).getActiveCount();
        // Free threads are counted in tenths of a percent. With max 64 and 50 active, 1000*14/64 =
        // 218, which is busy; with 42 active, 343 is not busy.
        int max = getMaxThreads();
        // We are busy if we are below 33% availability.
        
        int busyPercent = (1000 * (max - busy))/max;
        return busyPercent < 333;
    }
    
    public short getMaxSize()
    {
        return maxSize;
    }

    /**
     * Accessor to the common shared pool belonging to the implementation.
     * @return the shared ThreadPool.  This pool cannot be explicitly stopped.
     */
    public static ThreadPool getShared()
    {
        return sharedPool;
    }

    /**
     * Replacing the executor does not move tasks: work already submitted finishes on the old
     * threads, while new submits go to the new pool.
     */
    public void setMaxSize(short size)
    {
        if(this == sharedPool)
            return;
        // if same do nothing
        if(size == this.maxSize)
            return;
        // the previous pool is shut down without waiting for its tasks.
        this.maxSize = size;
        ExecutorService previousPool = pool;
        initPool();
        if(previousPool != null)
            previousPool.shutdown();
    }

    private void initPool()
    {
        synchronized(poolMonitor)
        {
            if(maxSize == 0) maxSize = 64;  // zero selects the default size
            // A size of 1 gets a daemon single-thread executor.
            if(maxSize == 1)
                pool = new ThreadPoolExecutor(1, 1, 0L, TimeUnit.MILLISECONDS,
                                              new LinkedBlockingQueue<Runnable>(),
                                              new DaemonThreadFactory(this));
            else
            {
                // Sizes 2 to 4, and negative sizes, fall back to 64; for example 3 gives 64 and 10
                // gives 10.
                short actualMaxSize = 64;  // sizes up to 4 use the default size
                if(maxSize > 4) actualMaxSize = maxSize;
                // Core equals maximum with an unbounded queue, so the pool never grows past
                // actualMaxSize and extra tasks wait. Idle threads, core threads included, end
                // after 15 s.
                ThreadPoolExecutor tpe = new ThreadPoolExecutor(actualMaxSize,actualMaxSize, 15, TimeUnit.SECONDS,
                                                                new LinkedBlockingQueue<Runnable>(),
                                                                new StandardThreadFactory(this));
                tpe.allowCoreThreadTimeOut(true);
                pool = tpe;
            }
        }
    }
	/**
     * Execute an action using the thread pool
     */
    public void submit(NameableRunnable a)
    {
        // After stop() the pool is null and the task is dropped without logging. Submit failures
        // are logged only while the executor is not shut down.
        Runnable run = AsyncRunnable.wrap(a);
        try
        {
            if(pool == null) return;
            pool.submit(run);
        }
        catch(Exception x)
        {
            if(DOF.Log.isLogError())
                if(!pool.isShutdown())
                    DOF.Log.message(name,DOF.Log.Level.ERROR,"pool.submit( " + a.getName() + " ) threw",x);
        }
    }

    // -----------------------------------
    // - StandardThreadFactory
    // -----------------------------------
    private static int standardThreadFactory = 0;
    /**
     * Threads are not daemon, so they keep the JVM alive until they time out after 15 s idle. The
     * name counter is shared by all pools.
     */
    private static class StandardThreadFactory implements ThreadFactory
    {
        final ThreadPool pool;
        public StandardThreadFactory(ThreadPool pool)
        {
            this.pool = pool;
        }

        public Thread newThread(Runnable r) 
        {
            String runClassName = r.getClass().getSimpleName();
            return new Thread(pool.group,r,pool.name + "-" + runClassName + "-" + standardThreadFactory++);
        }
    }
    
    // -----------------------------------
    // - DaemonThreadFactory
    // -----------------------------------
    private static int daemonThreadFactoryCount = 0;
    /**
     * Single-thread pools use daemon threads, which do not keep the JVM alive.
     */
    private static class DaemonThreadFactory implements ThreadFactory
    {
        final ThreadPool pool;
        public DaemonThreadFactory(ThreadPool pool)
        {
            this.pool = pool;
        }

        public Thread newThread(Runnable r) 
        {
            String runClassName = r.getClass().getSimpleName();
            Thread thr = new Thread(pool.group,r,pool.name + "-" + runClassName + "-d" + daemonThreadFactoryCount++);
            thr.setDaemon(true);
            return thr;
        }
    }
}
