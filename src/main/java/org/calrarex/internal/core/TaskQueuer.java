package org.calrarex.internal.core;

import org.calrarex.internal.util.NameableRunnable;

/**
 * Object that can queue a task to execute later.
 */
public interface TaskQueuer
{
    /**
     * Hands the task to the implementation, which decides when it runs.
     */
    public void queueTask(NameableRunnable task);
}
