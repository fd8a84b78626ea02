package org.calrarex.internal.protocol.sgmp;

import org.calrarex.internal.core.OALCore;
import org.calrarex.oal.DOF;

/**
 * Heartbeat timing of a multicast group.
 * <P>
 * A manager sends a HEARTBEAT every {@code T_hb} milliseconds once started, and a pending SURRENDER or VANQUISH
 * heartbeat as soon as it can. A member counts the heartbeat as missing when none arrived for
 * {@link #MISSED_HEARTBEATS} heartbeat periods, and the manager as gone after {@link #MISSED_MANAGER_HEARTBEATS}.
 * Without a known {@code T_hb} (zero before the first KEK response) no heartbeat is sent or missed.
 */
class HeartbeatState implements ActionScheduler {

    /** Heartbeat periods without one before it counts as missing; two, like the other group delays. */
    static final int MISSED_HEARTBEATS = 2;

    /** Heartbeat periods without one before the manager counts as gone. */
    static final int MISSED_MANAGER_HEARTBEATS = 4;

    private final DefaultSGMP sgmp;
    private boolean isStarted = false;
    private boolean isSurrenderPending = false;
    private boolean isVanquishPending = false;
    /** Next time a heartbeat is due; Long.MAX_VALUE when none is scheduled. */
    private long t_nextHeartbeat = Long.MAX_VALUE;
    private long t_lastSent = 0;
    private long t_lastReceive;

    HeartbeatState(DefaultSGMP sgmp) {
        this.sgmp = sgmp;
        // a new state gives the manager the benefit of the doubt
        this.t_lastReceive = OALCore.currentTimeMillis();
    }

    /**
     * Starts the periodic heartbeats; the first is due at once.
     */
    @Override
    public void start() {
        isStarted = true;
        schedule(0);
    }

    /**
     * Sends the heartbeat that is due.
     *
     * @return true when the heartbeat was sent; false when none was due or the mode was not ready.
     */
    @Override
    public boolean advance() {
        if (!isStarted || getSchedule() > 0) {
            return false;
        }
        if (!HeartbeatOperation.send(sgmp, false, false)) {
            return false;
        }
        scheduleNext();
        return true;
    }

    /**
     * A heartbeat was sent; the next one is due a heartbeat period later.
     */
    void setSent() {
        t_lastSent = OALCore.currentTimeMillis();
        scheduleNext();
    }

    private void scheduleNext() {
        final int t_hb = sgmp.timing.getTHb();
        if (t_hb > 0) {
            schedule(t_hb);
        } else {
            t_nextHeartbeat = Long.MAX_VALUE;
        }
    }

    /**
     * A heartbeat was received.
     */
    void resetLastReceive() {
        t_lastReceive = OALCore.currentTimeMillis();
    }

    /**
     * @param now the current time, in milliseconds.
     * @return true when no heartbeat arrived for more than {@link #MISSED_HEARTBEATS} heartbeat periods.
     */
    boolean isMissingHeartbeat(long now) {
        return isSilentFor(now, MISSED_HEARTBEATS);
    }

    /**
     * @param now the current time, in milliseconds.
     * @return true when no heartbeat arrived for more than {@link #MISSED_MANAGER_HEARTBEATS} heartbeat periods.
     */
    boolean isMissingManager(long now) {
        return isSilentFor(now, MISSED_MANAGER_HEARTBEATS);
    }

    private boolean isSilentFor(long now, int periods) {
        final int t_hb = sgmp.timing.getTHb();
        if (t_hb <= 0) {
            return false;
        }
        return now - t_lastReceive > (long) periods * t_hb;
    }

    /**
     * A SURRENDER heartbeat is to be sent to the surviving manager.
     */
    void scheduleSurrender() {
        isSurrenderPending = true;
    }

    /**
     * A VANQUISH heartbeat is to be sent to the group.
     */
    void scheduleVanquish() {
        isVanquishPending = true;
    }

    /**
     * Sends a pending SURRENDER heartbeat; it stays pending while the mode is not ready.
     */
    void sendPendingSurrender() {
        if (isSurrenderPending && HeartbeatOperation.send(sgmp, true, false)) {
            isSurrenderPending = false;
            if (DOF.Log.isLogTrace()) {
                sgmp.logMessage(DOF.Log.Level.TRACE, "Surrender heartbeat done");
            }
        }
    }

    /**
     * Sends a pending VANQUISH heartbeat; it stays pending while the mode is not ready.
     */
    void sendPendingVanquish() {
        if (isVanquishPending && HeartbeatOperation.send(sgmp, false, true)) {
            isVanquishPending = false;
            if (DOF.Log.isLogTrace()) {
                sgmp.logMessage(DOF.Log.Level.TRACE, "Vanquish heartbeat done");
            }
        }
    }

    @Override
    public void schedule(int msecInFuture) {
        t_nextHeartbeat = OALCore.currentTimeMillis() + msecInFuture;
    }

    /**
     * Milliseconds until the next heartbeat, negative once it is due, and Integer.MAX_VALUE when none is
     * scheduled.
     */
    @Override
    public int getSchedule() {
        if (t_nextHeartbeat == Long.MAX_VALUE) {
            return Integer.MAX_VALUE;
        }
        return (int) (t_nextHeartbeat - OALCore.currentTimeMillis());
    }

    @Override
    public String toString() {
        final long now = OALCore.currentTimeMillis();
        return "HeartbeatState{" +
                "started=" + isStarted +
                ", surrenderPending=" + isSurrenderPending +
                ", vanquishPending=" + isVanquishPending +
                ", t_next=" + (t_nextHeartbeat == Long.MAX_VALUE ? "none" :
                        (getSchedule() > 0 ? getSchedule() + "ms" : "(expired)")) +
                ", t_lastSent=" + (t_lastSent > 0 ? (now - t_lastSent) + "ms" : "N/A") +
                ", t_lastReceive=" + (now - t_lastReceive) + "ms" +
                '}';
    }
}
