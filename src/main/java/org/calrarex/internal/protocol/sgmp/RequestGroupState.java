package org.calrarex.internal.protocol.sgmp;

import org.calrarex.internal.core.OALCore;
import org.calrarex.internal.protocol.security.EncryptionUtil;
import org.calrarex.oal.DOF;

/**
 * Sends REQUEST_GROUP commands on schedule.
 * <P>
 * A node that is not managing sends a request every {@link #T_JOIN_INTERVAL} milliseconds, at most
 * {@link #MAX_ATTEMPTS} times; once the interval after the last one has passed without the node joining (which
 * stops this state), the join has failed. A manager sends one request each time it is scheduled, to find other
 * managers of the group, and then waits to be scheduled again.
 */
class RequestGroupState implements ActionScheduler {

    /** Milliseconds between the requests of a joining node. */
    static final int T_JOIN_INTERVAL = 1500;

    /** Requests a joining node sends before the join fails. */
    private static final int MAX_ATTEMPTS = 3;

    /**
     * IDLE until start(), REQUESTING until stop().
     */
    private enum State {
        IDLE,
        REQUESTING,
        STOPPED
    }

    private final DefaultSGMP sgmp;
    private State state = State.IDLE;
    /** Requests sent since start(). */
    private int requestCount = 0;
    /** Next time a request is due; Long.MAX_VALUE when none is scheduled. */
    private long t_nextRequest = Long.MAX_VALUE;

    RequestGroupState(DefaultSGMP sgmp) {
        this.sgmp = sgmp;
    }

    /**
     * Starts a new series of requests. Nothing is sent until a request is scheduled.
     */
    @Override
    public void start() {
        state = State.REQUESTING;
        requestCount = 0;
        t_nextRequest = Long.MAX_VALUE;
    }

    /**
     * Stops requesting, e.g. once the group was joined.
     */
    void stop() {
        state = State.STOPPED;
        t_nextRequest = Long.MAX_VALUE;
    }

    /**
     * Sends the request that is due.
     *
     * @return true when a request was sent.
     */
    @Override
    public boolean advance() {
        if (state != State.REQUESTING || getSchedule() > 0) {
            return false;
        }
        if (sgmp.stateMachine.isManager()) {
            if (!RequestGroupOperation.send(sgmp)) {
                schedule(T_JOIN_INTERVAL);
                return false;
            }
            // The next one waits until it is scheduled again.
            t_nextRequest = Long.MAX_VALUE;
            return true;
        }
        if (requestCount >= MAX_ATTEMPTS) {
            return false;
        }
        requestCount++;
        schedule(T_JOIN_INTERVAL);
        RequestGroupOperation.send(sgmp);
        return true;
    }

    /**
     * True once every request was sent and the interval after the last one has passed.
     */
    boolean isFailedJoin() {
        return state == State.REQUESTING && requestCount >= MAX_ATTEMPTS && getSchedule() <= 0;
    }

    @Override
    public void schedule(int msecInFuture) {
        t_nextRequest = OALCore.currentTimeMillis() + msecInFuture;
        if (DOF.Log.isLogTrace()) {
            sgmp.logMessage(DOF.Log.Level.TRACE, "Will request the group in " + msecInFuture + " milliseconds");
        }
    }

    /**
     * Schedules the next request at a random delay below the range, so the members that lost their manager do
     * not all ask at once. A range of 1 or less always gives 0.
     */
    void scheduleRandom(int rangeInMS) {
        if (rangeInMS <= 0) {
            rangeInMS = 1;
        }
        schedule(EncryptionUtil.getRandom().nextInt(rangeInMS));
    }

    /**
     * Milliseconds until the next request, negative once it is due, and Integer.MAX_VALUE when none is
     * scheduled.
     */
    @Override
    public int getSchedule() {
        if (t_nextRequest == Long.MAX_VALUE) {
            return Integer.MAX_VALUE;
        }
        return (int) (t_nextRequest - OALCore.currentTimeMillis());
    }

    @Override
    public String toString() {
        return "RequestGroupState{" +
                "state=" + state +
                ", requestCount=" + requestCount +
                ", t_nextRequest=" + (t_nextRequest == Long.MAX_VALUE ? "none" :
                        (getSchedule() > 0 ? getSchedule() + "ms" : "(expired)")) +
                '}';
    }
}
