package org.calrarex.internal.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.Map;
import java.util.TreeMap;

import org.calrarex.internal.core.IndependentThread;

/**
 * The TimeSliceScheduler (TSS) is an multi-purpose scheduler which provides for 
 * the repeated running of tasks based on a time slice (as in, every 'x' seconds) 
 * cycle.  TSS is thread safe -- you can Add and Remove tasks asynchronously any
 * time you want.  Tasks are run at time slice boundaries.
 * 
 * The TSS is a separate thread, which is started when the first task is added.
 * Methods on this class will serialize the schedule against the running thread so that 
 * tasks can be asynchronously added and removed both before and after the thread
 * is started.  Tasks are added with the addTask() method.
 */
public class TimeSliceScheduler extends IndependentThread 
{
	/**
	 * Checked without the lock so that calls made after shutdown return early.
	 */
	private volatile boolean isShutdown = false;
	private boolean isStarted = false;
	/**
	 * Slot time in ms (a multiple of timeSlice) maps to its tasks. Keys are sorted, so the runner
	 * scans the earliest slot first.
	 */
	private final TreeMap<Long,List<ScheduledTask>> schedule = new TreeMap<Long,List<ScheduledTask>>();
	/**
	 * Each scheduled task is in at most one slot. A task leaves this map when its slot fires,
	 * which marks it as not rescheduled yet.
	 */
	private final Map<ScheduledTask,TimeSliceScheduler.TaskData> reverseLookup = new HashMap<ScheduledTask,TaskData>();
	/**
	 * Tasks whose slot fired and that have not been rescheduled, removed or re-added since.
	 * Only a task still in this set is rescheduled after its run.
	 */
	private final Set<ScheduledTask> inFlight = new HashSet<ScheduledTask>();
	private final int timeSlice;
	/**
	 * The slot the runner is waiting for; addTask wakes the runner only for an earlier slot.
	 */
	private long nextRunTime = Long.MAX_VALUE;
	private final Object context;
    private final ThreadPool pool;
    private final TaskQueue queue;

	/**
	 * This method will forceable shutdown the scheduler -- it will complete
	 * any tasks that are currently running, and it will clear any pending
	 * tasks.  
	 * 
	 * Once this method has been called, the scheduler should be discarded.
	 */
	public void shutdown()
	{
		// Clears everything and then notifies under the lock, so a runner blocked in wait() wakes
		// and sees isShutdown. The nulled taskList is never used again because removeTask returns
		// early after shutdown.
		synchronized(schedule)
		{
			for(List<ScheduledTask> x : schedule.values())
				x.clear();
			schedule.clear();
			for(TaskData x : reverseLookup.values())
			{
				x.taskTime = null;
				x.taskList.clear();
				x.taskList = null;
			}
			reverseLookup.clear();
			isShutdown = true;
			schedule.notifyAll();
		}
	}

	/**
	 * This constructor sets up a Time Slice Scheduler.  The addition or 
	 * removal of events is serialized against the schedule.
	 * 
	 * @param timeSlice is the length of time to schedule the tasks.
	 * @param context is an object which will be passed into the context of the scheduled task.  Normally this
	 *        will be a reference to the object the task runs in, but it can be an object the task runs on.
	 *        One of its primary uses is providing a synchronization object, so it can be passed to Java
	 *        "synchronized" scoped statements.
	 * @param name is a name for the TimeSliceScheduler thread, to make it easy to tell what kind of work
	 *        is going on underneath.
	 */
	public TimeSliceScheduler(final int timeSlice, final Object context, final String name)
	{
		// timeSlice is a divisor when slots are computed, so zero would divide by zero.
		if(timeSlice == 0)
			throw new IllegalArgumentException("TimeSliceScheduler(): timeSlice MUST not be zero");
		this.timeSlice = timeSlice;
		this.context = context;
        this.setName(name);
        // Without a pool, tasks run on the scheduler thread itself.
        this.pool = null;
        this.queue = null;
		// start() delayed until the first event is sent
	}

    public TimeSliceScheduler(final int timeSlice, final Object context, final String name, final ThreadPool pool)
    {
        if(timeSlice == 0)
            throw new IllegalArgumentException("TimeSliceScheduler(): timeSlice MUST not be zero");
        this.timeSlice = timeSlice;
        this.context = context;
        this.setName(name);
        this.pool = pool;
        this.queue = new TaskQueue(pool);
        // start() delayed until the first event is sent
    }

	/**
	 * This method adds a task to the scheduler.
	 * @param task is the task to add.
	 */
	public void addTask(final ScheduledTask task)
	{
		if(isShutdown)
			return;
		synchronized(schedule)
		{
			// The thread starts lazily, exactly once, under the schedule lock.
			if(!isStarted)
			{
			    this.start();
			    isStarted = true;
			}
			// Removing first makes re-adding move a task rather than list it twice.
			removeTask(task);
            // A task that never runs (Long.MAX_VALUE) is not stored and never triggers a wakeup.
            if(schedule_task(task) < nextRunTime)
                schedule.notifyAll();
		}
	}

	/**
	 * This method removes a task from the scheduler.
	 * @param task is the task to remove.
	 */
	public void removeTask(final ScheduledTask task)
	{
		if(isShutdown)
			return;
		synchronized(schedule)
		{
			TaskData data = null;
			try
			{
				// An exception from the task's hashCode or equals is treated as "not scheduled".
				data = reverseLookup.get(task);
				inFlight.remove(task);
			}
			catch(Exception x)
			{
			}
			if(data == null)
				return;
			data.taskList.remove(task);
			// Empty slots are removed, so firstKey always has tasks.
			if(data.taskList.isEmpty())
				schedule.remove(data.taskTime);
			reverseLookup.remove(task);
		}
	}

	/**
	 * This method informs the scheduler that the task should be looked at again; this
	 * method should be invoked any time any user has changed one of the key variables
	 * associated with the task.
	 * @param task is the task to update.
	 */
	public void updateTask(final ScheduledTask task)
	{
		if(isShutdown)
			return;
		synchronized(schedule)
		{
			// Monitors are reentrant, so removeTask and addTask can retake the schedule lock here.
			removeTask(task);
            if(!task.isComplete()) 
                addTask(task);
		}
	}

	/**
	 * Accessor to the context object passed into the constructor.  If the 
	 * purpose of the scheduler is to run tasks in a specific object, then this
	 * is typically a reference to that object.
	 * @return the context object passed into the TimeSliceScheduler constructor.
	 */
	public Object getContext()
	{
		return context;
	}
	
	/**
	 * @param task is the task to calculate a slot out for
	 * @return the slot time.
	 */
	private long schedule_task(final ScheduledTask task)
	{
		// The caller must hold the schedule lock. With timeSlice 1000, now 10_300 and a requested
		// 10_500, the time is raised to 12_300, then 12 + 1 gives slot 13_000. A task never lands
		// sooner than two slices ahead, and a time exactly on a boundary still moves to the next
		// slot.
		long ntime = task.getNextTime();
		// this is a case where the task will never be run.
		if(ntime == Long.MAX_VALUE)
		    return Long.MAX_VALUE;
		long dueTime = System.currentTimeMillis();
		dueTime += timeSlice*2;
		if(ntime < dueTime)
			ntime = dueTime;
		// Round up to the next time slice boundary.
		ntime/= timeSlice;
		ntime++;
		Long slotTime= ntime * timeSlice;
		List<ScheduledTask> slotList = schedule.get(slotTime);
		if(slotList == null)
		{
			slotList = new ArrayList<ScheduledTask>();
			schedule.put(slotTime, slotList);
		}
		// The contains check keeps a slot list free of duplicates.
		reverseLookup.put(task, new TaskData(slotTime, slotList));
        if(!slotList.contains(task))
            slotList.add(task);
        return slotTime;

	}
	
	/**
	 * This thread constitutes the runner for the TimeSliceScheduler.
	 */
	public void run()
	{
		List<ScheduledTask> dueTasks = new ArrayList<ScheduledTask>();
		while(!isShutdown)
		{		    
			long now = System.currentTimeMillis();
			// check the schedule, which we will update.
			synchronized(schedule)
			{
				try
				{
					List<Long> expired = new ArrayList<Long>();
					if(!schedule.isEmpty())
					{
						// Keys ascend, so the scan stops at the first future slot. Expired keys
						// are removed after the loop so the keySet is not modified while it is
						// being iterated.
						for(Long due : schedule.keySet())
						{
							if(now >= due.longValue())
							{
								List<ScheduledTask> dueList = schedule.get(due);
								dueTasks.addAll(dueList);
								for(ScheduledTask d : dueList)
								{
									reverseLookup.remove(d);
									inFlight.add(d);
								}
								expired.add(due);
								continue;
							}
							break;
						}
						for(Long due : expired)
							schedule.remove(due);
					}
				}
				catch(Exception x)
				{
	                // Back off 50 ms after an unexpected error instead of spinning.
	                try{ schedule.wait(50); }catch(InterruptedException xx){}
				}
			}
			// Tasks run outside the lock, so they can call addTask or updateTask.
			for(ScheduledTask task : dueTasks)
			{
			    if(isShutdown)
			        return;
				try
				{
				    // Inline tasks run one after another, so a slow task delays the rest of the
				    // slot.
				    if(pool == null)
                        task.runTask(getContext());
                    else
                    {
                        // With a pool, Runner reschedules its own task after it runs.
                        pool.submit(new Runner(this,task));
                    }
				}
				catch(Exception x){}
			}
			// In inline mode rescheduling happens here; skip tasks that the run already re-added
			// to reverseLookup.
			if(pool == null)
            {
                for(ScheduledTask task : dueTasks)
                { 
                    // Check if the task is already rescheduled from the run method.
                    try 
                    {
                        if(task.isComplete()) 
                            removeTask(task);
                        else
                        {        
                            synchronized(schedule) 
                            {
                                // No notify is needed here; this thread recomputes its wait just
                                // below.
                                if(inFlight.remove(task) && !reverseLookup.containsKey(task)) 
                                    schedule_task(task);
                            }
                        }
                    } 
                    catch (Exception x) {}
                }
            }
            dueTasks.clear();
            // Read the time again, because running the tasks took time.
            now = System.currentTimeMillis();
			// setup next interval
			synchronized(schedule)
			{
			    try
			    {
    				if(schedule.size() > 0)
    				{
    					long timeOfFirstTask = schedule.firstKey().longValue();
    					// wait() releases the lock; addTask or shutdown can wake it early, and the
    					// loop then rescans.
    					nextRunTime = timeOfFirstTask;
    					timeOfFirstTask -= now;
    					if(timeOfFirstTask > 0)
    					{
    						try { schedule.wait(timeOfFirstTask); } 
    						catch (InterruptedException e) {}
    					}
    				}
    				else
    				{
                        // Otherwise an emptied schedule after shutdown would block forever.
                        if(!isShutdown)
                        {
        				    nextRunTime = Long.MAX_VALUE;
        					// There is no timeout; only notifyAll from addTask or shutdown wakes
        					// this.
        					try{ schedule.wait(); }catch(InterruptedException e){}
                        }
    				}
			    }
			    catch(Exception x)
                {
                    try{ schedule.wait(50); }catch(InterruptedException xx){}
                }

			}
		}
	}
	
	/**
	 * The slot key and slot list of a scheduled task, used by removeTask to find and drop it.
	 */
	private static class TaskData
	{
		Long taskTime;
		List<ScheduledTask> taskList;
		TaskData(final Long taskTime, final List<ScheduledTask> taskList)
		{
			this.taskTime = taskTime;
			this.taskList = taskList;
		}
	}
	
	private static class Runner extends AsyncRunnable 
    {
        private final TimeSliceScheduler scheduler;
        private final ScheduledTask task;
        Runner(final TimeSliceScheduler scheduler, final ScheduledTask task)
        {
            this.scheduler = scheduler;
            this.task = task;
        }

        public void run()
        {
            // Task exceptions are swallowed. A completed task is not rescheduled; otherwise
            // updateTask moves it to a fresh slot.
            try { task.runTask(scheduler.getContext()); } catch(Exception x) {}
            // reschedule after the run, unless the task is complete
            boolean done = task.isComplete();
            synchronized(scheduler.schedule)
            {
                // A task removed or re-added while it ran has left inFlight and is not
                // rescheduled here.
                if(scheduler.inFlight.remove(task) && !done)
                    scheduler.updateTask(task);
            }
        }

        public String getName()
        {
            return "Scheduler$" + this.getClass().getSimpleName();
        }
    }

}
