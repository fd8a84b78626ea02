package org.calrarex.internal.util;

/**
 * This interface is used as a callback method for the ConditionWaiter object,
 * which checks it to decide whether waiting is done.
 */
public interface WaitCondition 
{
    /**
     * Return true once the waiter may stop, such as TaskQueue's size reaching its limit.
     */
    boolean isDoneWaiting();
}
