package org.calrarex.internal.util;

public class ConditionWaiter {
    
    public static final int MIN_WAIT_TIME = 10;

	/**
     * Waits until the condition is TRUE or until timeout.  Each wait on <code>sync</code> lasts
     * at least MIN_WAIT_TIME ms, and the condition is checked again after every wakeup.
     */
	public static boolean waitForCondition(final WaitCondition condition, final Object sync, final int timeout) {
        
		boolean satisfied = false;
        // Already satisfied: return without taking the lock.
        if (condition.isDoneWaiting()) {
            return true;
        }
        // A timeout of zero or less skips the wait loop and leaves only the final check.
        final long endTime = getEndTime(timeout);
        
        synchronized(sync){
        	long curTime = System.currentTimeMillis();
            // Checked after every wakeup, because a wakeup can come from an unrelated notify or
            // none at all. An interrupt ends the wait and the interrupt flag is set again. The
            // condition is checked only when sync is notified or a wait runs out.
            while (((satisfied = condition.isDoneWaiting()) == false) && (endTime > curTime) ) {
	            try {
                    long waitTime = endTime-curTime;
                    if (waitTime < MIN_WAIT_TIME) waitTime = MIN_WAIT_TIME;
                    if (waitTime > Integer.MAX_VALUE) waitTime = Integer.MAX_VALUE;
                    sync.wait(waitTime);
                } catch (InterruptedException ex) {
                    Thread.currentThread().interrupt();
                    break;
                }
                curTime = System.currentTimeMillis();
            }
        }
        if (satisfied) {
            return true;
        }
        //Check one more time just in case.
        satisfied = condition.isDoneWaiting();
        return (satisfied);
	}

    /**
     * Returns the end time given a timeout in milliseconds.
     */
    protected static long getEndTime(final int timeout) {
        return (System.currentTimeMillis()+timeout);
    }
}
