package org.calrarex.internal.util;

/**
 * The NameableRunnable identifies the minimal interface as a Java runnable with a name
 * for purposes of logging operations.
 */

public interface NameableRunnable extends Runnable
{
    /**
     * get the task name
     * @return a meaningful name for the task.
     */
    public String getName();
}
