/*
 * Accumulates elapsed time across start/stop cycles using OALCore.currentTimeMillis. A t_start of
 * 0 means the timer is stopped.
 */
package org.calrarex.internal.core;

import java.util.concurrent.atomic.AtomicLong;

/**
 * This class is NOT 100% thread safe.
 */
public final class Timer
{
    private final AtomicLong t_start = new AtomicLong();
    private final AtomicLong last = new AtomicLong();
    private final AtomicLong total = new AtomicLong();

    public long last() { return this.last.get(); }

    public boolean isStarted() { return this.t_start.get() != 0; }

    /**
     * The timeout is compared with the running time since the last start, in the units of
     * OALCore.currentTimeMillis.
     */
    public boolean isElapsed(int timeout) { return this.getCurr() >= timeout; }

    public long getCurr() { return OALCore.currentTimeMillis() - this.t_start.get(); }

    public long getTotal()
    {
        return this.isStarted() ? this.total.get() + this.getCurr() : this.total.get();
    }

    /**
     * compareAndSet from 0 makes a second start while running a no-op, so the original start time
     * is kept.
     */
    public void start() { this.t_start.compareAndSet(0, OALCore.currentTimeMillis()); }

    /**
     * For example, start at 1000 and stop at 1500 sets last to 500 and adds 500 to total. Stopping
     * when already stopped changes nothing.
     */
    public void stop()
    {
        if (this.t_start.get() == 0) return;

        long elapsed = this.getCurr();
        this.t_start.set(0);
        this.total.addAndGet(elapsed);
        this.last.set(elapsed);
    }
}
