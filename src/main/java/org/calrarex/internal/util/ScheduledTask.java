package org.calrarex.internal.util;

/**
 * A ScheduledTask is an object run by the TimeSliceScheduler.
 * It is used for tasks which need to be repeatedly run.  It provides both
 * a target time when this task should next be run, and a boolean which
 * will indicate when the task is completed.
 * 
 */
public interface ScheduledTask 
{
    /**
     * @return true if the task is completed, false if not.
     */
    boolean isComplete();

    /**
     * @return the time, in milliseconds, when the next run needs to occur, or Long.MAX_VALUE if never.
     */
    long getNextTime();

    /**
     * The run method of this task. 
     * @param context is an object to be passed into the run context.
     */
    void runTask(Object context);
}
