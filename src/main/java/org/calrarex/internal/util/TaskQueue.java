package org.calrarex.internal.util;

import java.util.LinkedList;

import org.calrarex.oal.DOF;

/**
 * This is a way of coordinating multiple asynchronous methods for a single agent (object).
 * By booking all of the async methods in an agent through the queue, it guarantees that external
 * methods will not be called while an asynchronous method is executing.  This is important in
 * the case that methods are calling each other.
 * 
 */
public class TaskQueue implements NameableRunnable
{
    /**
     * The head task stays in the list while it runs and is removed only after it finishes. So the
     * size counts the running task, and an empty list means the queue is idle.
     */
    protected final LinkedList<Runnable> tasks = new LinkedList<Runnable>();
    private ThreadPool pool;
    private volatile boolean isClosed = false;
    /**
     * True only for the name-only constructor; only then does stop() shut the pool down.
     */
    private final boolean isPoolOwner;
    private final String name;
    private volatile boolean isRunning;
    /**
     * Written by the pool thread outside the lock; readers see an approximate time.
     */
    private long lastProcessedTime = System.currentTimeMillis();

    /**
     * Construct a TaskQueue which creates and owns a single-thread pool on the first submit.
     * @param name is the name of the task queue.
     */
    public TaskQueue(String name)
    {
        this.name = name;
        isPoolOwner = true;
    }

    /**
     * Construct a TaskQueue using a pool that is shared with other services.
     * The pool will not be closed if this TaskQueue is closed.
     * @param pool is the ThreadPool to use for this task.
     */
    public TaskQueue(ThreadPool pool)
    {
        this.name = null;
        this.pool = pool;
        isPoolOwner = false;  // we borrow the pool -- it is not our problem.
    }

    /**
     * Construct a TaskQueue using a borrowed pool; the pool is never closed by this TaskQueue.
     * @param pool is the ThreadPool to use for this task.
     * @param isOwner is not used.
     */
    public TaskQueue(ThreadPool pool, boolean isOwner)
    {
        this.name = null;
        this.pool = pool;
        isPoolOwner = false;    // we borrow the pool -- it is not our problem.
    }

    public String getName()
    {
        synchronized(this)
        {
            // With a borrowed pool the name is derived; for the "shared" pool it is
            // "shared-TaskQueueTaskQueue".
            if(name == null) return pool.getName() + "-TaskQueue" + this.getClass().getSimpleName();
            else return name;
        }
    }
    
    /**
     * Close up the task queue, shutting down the thread pool if this queue owns it.
     * @param timeout is in milliseconds, the time to wait for threads to shutdown.
     */
    public void stop(int timeout)
    {
        // First let the queue drain for up to 50 ms while submissions are still accepted. Then
        // close, so nothing new enters. Then allow up to timeout for the rest before discarding
        // what remains.
        synchronized(this)
        {
            // give it a small settling period
            if(timeout > 0)
                wait(0, 50);
            isClosed = true;
            // give it a reasonable time to stop
            if(timeout > 0)
                wait(0,  timeout);
            if(tasks != null)
                tasks.clear();
            if(isPoolOwner)
            {
                if(pool != null)
                    pool.stop(timeout);
            }
        }
    }

    
    /**
     * Once closed, a TaskQueue can never be restarted again.
     */
    public void close()
    {
        // This only blocks further submits; queued tasks still run, and an owned pool is not
        // stopped.
        isClosed = true;
    }
    
    /**
     * @return the number of tasks pending (and executing).
     */
    public int getSize()
    {
        synchronized(this)
        {
            if(tasks == null) return 0;
            return tasks.size();
        }
    }

    /**
     * NameableRunnable exposes a runnable which has a name.
     * @param task is the NameableRunnable to run. 
     */
    public void submit(NameableRunnable task)
    {
        synchronized (this)
        {
            // Tasks submitted after closing are dropped silently.
            if(isClosed)
                return;
            if(isPoolOwner)
            {
                // The owned single-thread pool is created lazily, once, on the first submit.
                if(pool == null)
                    pool = new ThreadPool(name,(short)1);
            }
            // Only the change from 0 to 1 queued tasks hands this queue to the pool. Later tasks
            // are reached by the run() already in progress.
            tasks.add(AsyncRunnable.wrap(task));
            // if this is the first task to execute, we now do it.
            if(tasks.size() == 1)
                pool.submit(this);
        }
    }

    /**
     * A method to wait for the task handler queue to drain below a certain level.
     * Typically, wait( 0, ...) waits for ALL tasks to complete. 
     * @param maximumTasks - the maximum number of tasks which can be pending
     *                       before this method will exit.
     * @param maxWaitTime - the maximum time to wait for the task queue to drain.
     */
    public void wait(int maximumTasks, int maxWaitTime)
    {
        if(tasks == null) return;
        // A non-positive wait time returns at once, even with tasks pending.
        if(maxWaitTime <= 0) return;
        
        // Because the running task is counted, maximumTasks 0 waits until the last task has
        // finished.
        ConditionWaiter.waitForCondition(new Waiter(this,maximumTasks),this,maxWaitTime);
    }

    public boolean isClosed()
    {
        return isClosed;
    }
    
    /**
     * The run method is the pool-side scheduler which serially runs an agent queue of Runnable objects.
     */
    public void run()
    {
        try
        {
            isRunning = true;
            Runnable task;
            int taskCount;
            int taskSet = 0;
            synchronized(this)
            {
                if(tasks.isEmpty())
                {
                    notifyAll();
                    return;
                }
                // The task is read but not removed, keeping the list non-empty so a concurrent
                // submit does not start a second run().
                task = tasks.getFirst();
                taskCount = getTaskCountForRun();
            }

            // do NOT run the whole queue as a pool thread, or we will use up the pool.
            //
            // This loop will run a set of agent's queued tasks, after which it may
            // release the thread for another agent.
            while(taskCount > 0)
            {
                try
                {
                    lastProcessedTime = System.currentTimeMillis();
                    taskSet++;
                    // Runs outside the lock, so a task can submit to this same queue; the new task
                    // joins the end of the list.
                    task.run();
                }
                catch(Exception x)
                {
                    // A failing task is logged, still removed, and the queue moves on.
                    if(DOF.Log.isLogError())
                        DOF.Log.message("TaskQueue",DOF.Log.Level.ERROR, "Exception running task", x);
                }
                synchronized(this)
                {
                    // get the next task, if there is one remaining.
                    if(tasks.isEmpty())
                    {
                        notifyAll();
                        return;
                    }
                    // Removal notifies waiters, so a Waiter can see the size drop.
                    tasks.removeFirst();
                    notifyAll();
                    // Returning on empty is safe because the next submit sees size 1 and
                    // reschedules this queue.
                    if(tasks.isEmpty())
                        return;
                    taskCount--;
                    
                    // When a block ends after 512 or more tasks in this run and the pool is busy,
                    // the queue resubmits itself and the loop exits because taskCount is 0.
                    // Otherwise a new block starts on this same thread. taskSet is never reset
                    // within one run.
                    if(taskCount > 0)
                    {
                        // get the next task of this run block.
                        task = tasks.getFirst();
                    }
                    else if((taskSet >= MAX_TASKS_PER_RUN) && pool.isBusy())
                    {
                        // time to back off, so the queue does not hog the pool; the loop ends here.
                        pool.submit(this);
                    }
                    else
                    {
                        taskCount = getTaskCountForRun();
                        task = tasks.getFirst();
                    }
                }
            }
        }
        catch(Exception x)
        {
            if(DOF.Log.isLogWarn())
                DOF.Log.message(DOF.Log.Level.WARN,"Internal exception in TaskQueue",x);
        }
        finally
        {
            isRunning = false;
        }
    }
    
    /*
     * Upper bound on the tasks run in one block of the run loop.
     */
    private static final int MAX_TASKS_PER_RUN = 512;


    /**
     * Call only while holding this monitor; for example 700 queued tasks gives a block of 512.
     */
    private int getTaskCountForRun()
    {
        int num = tasks.size();
        // Here we run up to MAX_TASKS_PER_RUN tasks.
        if(num > MAX_TASKS_PER_RUN)
            num = MAX_TASKS_PER_RUN;
        return num;
    }
    
    /**
     * Done once the size, including the running task, is at or below the limit.
     */
    private static class Waiter implements WaitCondition
    {
    	private final int maxWaitTasks;
    	private final TaskQueue queue;
    	
    	Waiter(TaskQueue tq, int maxWaitTasks)
    	{
    		this.queue = tq;
    		this.maxWaitTasks = maxWaitTasks;
    	}
    	
		public boolean isDoneWaiting() 
        {
			return queue.getSize() <= maxWaitTasks;
		}
    }
    
    public long getLastProcessedTime()
    {
        return lastProcessedTime;
    }
    
    public boolean isRunning()
    {
        return isRunning;
    }
}
