/*
 * Drives a manager's group rekey through three states: EARLY_NOTIFY sends the new key uncommitted,
 * LATE_NOTIFY sends the commit, and PROMOTE_KEY marks it ready for promotion. Timing comes from a
 * PromotionState created with this object as its scheduler, or from the REKEY_EPOCH deadline when
 * an epoch rekey is pending. advance is called repeatedly, and sendRekey fixes whether the cycle
 * uses REKEY_EPOCH or REKEY_PERIODIC. Unicast managers also wait between sends until
 * pointDistributionComplete is called.
 */
package org.calrarex.internal.protocol.sgmp;

import org.calrarex.internal.core.OALCore;
import org.calrarex.oal.DOF;

class RekeyState implements ActionScheduler {
    static final int T_LATE_REKEY_PERIODIC_DELAY = 1 * 1000;  // one second
    static final int T_EARLY_REKEY_PERIODIC_DELAY = 5 * 1000; // five seconds
    static final int T_LATE_REKEY_EPOCH_DELAY = 1 * 1000;     // Same as previous, but for REKEY_EPOCH.
    static final int T_EARLY_REKEY_EPOCH_DELAY = 5 * 1000;

    enum State {EARLY_NOTIFY, LATE_NOTIFY, PROMOTE_KEY}

    private State state = State.EARLY_NOTIFY;

    private final DefaultSGMP sgmp;
    private final PromotionState promotionState;
    private static final int REKEY_TYPE_NONE = 0;
    private int currRekeyType;
    private boolean finishedRekey = false;
    private boolean pendingRekeyEpoch = false;
    private boolean waitingForDistribution = false;  // busy for point connections
    /**
     * Absolute epoch deadline in milliseconds; zero means none, and getSchedule then reports 0.
     */
    private long t_rekeyEpoch;                    // Time when REKEY_EPOCH needs to be sent

    RekeyState(DefaultSGMP sgmp) {
        this.sgmp = sgmp;
        this.promotionState = PromotionState.create(sgmp, this);
    }

    /**
     * Starts an immediate promotion only when no cycle is under way and no forced rekey is
     * pending.
     */
    public void start() {
        if (!isScheduled() && !promotionState.isForced()) {
            this.schedule(0);
        }
    }

    /**
     * Rekey algorithm. We reuse PromotionState to decide when we need to do
     * rekey followed by promotion.
     */
    public boolean advance() {
        // Returns true when a message was sent or the caller is not a manager, and false when
        // nothing was due; for a manager, PROMOTE_KEY always gives false.
        if (!sgmp.isManager()) {
            return true;
        }
        if (sgmp.stackData.isUnicastManager()) {
            if (!waitingForDistribution) {
                switch (state) {
                case EARLY_NOTIFY: {
                    // Unicast managers start 4 s before the promotion deadline: with 3000 ms left,
                    // 3000 - 4000 is negative, so the uncommitted key goes out with zero delay.
                    // For a pending epoch the raw epoch time is used, so sending starts only once
                    // that deadline has passed.
                    int delay = isPendingRekeyEpoch() ? getSchedule() : promotionState.getSchedule() - 4000;
                    if (delay < 0 && sendRekey((short) 0, false, State.LATE_NOTIFY)) {
                        // Blocks further sends until pointDistributionComplete clears it;
                        // isReadyToPromote also waits on it.
                        waitingForDistribution = true;
                        return true;
                    }
                    break;
                }
                case LATE_NOTIFY: {
                    if (sendRekey((short) 0, true, State.PROMOTE_KEY)) {
                        waitingForDistribution = true;
                        finishedRekey = true;
                        if (currRekeyType == RekeyEpochOperation.getRekeyType()) {
                            setPendingRekeyEpoch(false);
                        }
                        return true;
                    }
                    break;
                }
                default:
                    break;
                }
            }
        } else {
            // if we are rekeying for Epoch, then we should send the Epoch
            // delay times, rather than the normal rekey delay times.
            int delay;
            short p_delay;
            switch (state) {
            case EARLY_NOTIFY: {
                p_delay = getEarlyDelay();
                break;
            }
            case LATE_NOTIFY: {
                p_delay = getLateDelay();
                break;
            }
            default: {
                return false;
            }
            }

            // A forced rekey follows the promotion timer even while an epoch rekey is pending.
            if (isPendingRekeyEpoch() && !promotionState.isForced()) {
                delay = getSchedule();
            } else {
                delay = promotionState.getSchedule();
            }

            // Fires once the remaining time is within the window, and sends the window size rather
            // than the remaining time. With 5500 ms left in EARLY_NOTIFY, 5500 <= 6000 sends a
            // 6000 ms delay, which travels as 6 seconds.
            if (delay <= p_delay) {
                switch (state) {
                case EARLY_NOTIFY: {
                    if (sendRekey(p_delay, false, State.LATE_NOTIFY)) {
                        return true;
                    }
                    break;
                }
                case LATE_NOTIFY: {
                    if (sendRekey(p_delay, true, State.PROMOTE_KEY)) {
                        finishedRekey = true;
                        if (currRekeyType == RekeyEpochOperation.getRekeyType()) {
                            setPendingRekeyEpoch(false);
                        }
                        return true;
                    }
                    break;
                }
                default: {
                    break;
                }
                }
            }
        }
        return false;
    }

    /**
     * Forces the key to be promoted after the specified time.
     */
    public void schedule(int delay) {
        // Skips both notifications: jumps straight to PROMOTE_KEY and lets PromotionState time the
        // promotion.
        this.state = State.PROMOTE_KEY;
        promotionState.schedule(delay);
    }

    /**
     * Milliseconds until the epoch deadline, negative once it has passed.
     */
    public int getSchedule() {
        if (t_rekeyEpoch == 0) {
            return 0;
        }
        return (int) (t_rekeyEpoch - OALCore.currentTimeMillis());
    }

    public void cancel() {
        // Leaves waitingForDistribution, the finished flag and the pending-epoch flag as they are.
        this.state = State.EARLY_NOTIFY;
        this.currRekeyType = REKEY_TYPE_NONE;
    }

    int getCurrRekeyType() {
        return currRekeyType;
    }

    void setCurrRekeyType(int currRekeyType) {
        this.currRekeyType = currRekeyType;
    }

    boolean isReadyToPromote() {
        if (sgmp.stackData.isUnicastManager()) {
            // point connections must finish key distribution before promoting the key
            return state == State.PROMOTE_KEY && !waitingForDistribution;
        }
        return state == State.PROMOTE_KEY;
    }

    boolean getFinished() {
        return finishedRekey;
    }

    void setFinished(boolean finished) {
        finishedRekey = finished;
    }

    /**
     * Called on point stack when key distribution is complete.
     */
    void pointDistributionComplete() {
        waitingForDistribution = false;
    }

    boolean isPendingRekeyEpoch() {
        return pendingRekeyEpoch;
    }

    void setPendingRekeyEpoch(boolean pendingRekeyEpoch) {
        this.pendingRekeyEpoch = pendingRekeyEpoch;
    }

    void setPendingRekeyForced(boolean boo) {
        promotionState.setForced(boo);
    }

    void setDelayUntilRekeyEpoch(int ms) {
        long added_delay;
        // Non-unicast managers get 6000 ms more (5000 + 1000) to fit both notifications: asking
        // for 10000 ms puts the deadline and the promotion timer 16000 ms ahead.
        if (sgmp.stackData.isUnicastManager()) {
            added_delay = ms;
        } else {
            added_delay = ms + T_EARLY_REKEY_EPOCH_DELAY + T_LATE_REKEY_EPOCH_DELAY;
        }
        this.t_rekeyEpoch = System.currentTimeMillis() + added_delay;
        promotionState.schedule((int) added_delay);
    }

    boolean isScheduled() {
        return state != State.EARLY_NOTIFY;
    }

    /**
     * Sends a REKEY_EPOCH or REKEY_PERIODIC operation (depending upon the value of
     * currRekeyType) with the appropriate delay.
     * @param delay Number of milliseconds from now to promote the group key
     * @param promote true means promote now, false means promote later
     * @param stateAfterSend State to enter if the operation was sent
     * @return true if the operation was sent
     */
    private boolean sendRekey(short delay, boolean promote, State stateAfterSend) {
        if (DOF.Log.isLogDebug()) {
            sgmp.logMessage(DOF.Log.Level.DEBUG, "REKEY: promoting group key in " + (delay / 1000) + " seconds" +
                    (!sgmp.stateMachine.isActive() ? " (inactive)" : ""));
        }
        // The type is chosen on the first, uncommitted send and kept for the commit, so both
        // halves of one cycle use the same operation.
        if (getCurrRekeyType() == REKEY_TYPE_NONE && stateAfterSend == State.LATE_NOTIFY) {
            setCurrRekeyType(isPendingRekeyEpoch() ?
                    RekeyEpochOperation.getRekeyType() : RekeyOperation.getRekeyType());
        }
        boolean sent = getCurrRekeyType() == RekeyEpochOperation.getRekeyType() ?
                RekeyEpochOperation.send(sgmp, delay, promote) : RekeyOperation.send(sgmp, delay, promote);
        // A send that returns false leaves the state unchanged, so the next advance retries the
        // same step.
        if (sent) {
            this.state = stateAfterSend;
        }
        return sent;
    }

    /** Time to initiate early notification */
    private short getEarlyDelay() {
        // Returns 6000 ms for either rekey type, as getLateDelay returns 1000 ms for either.
        if (currRekeyType == RekeyEpochOperation.getRekeyType()) {
            return 6000;
        } else {
            return 6000;
        }
    }

    /** Time to initiate late notification */
    private short getLateDelay() {
        if (currRekeyType == RekeyEpochOperation.getRekeyType()) {
            return 1000;
        } else {
            return 1000;
        }
    }

    PromotionState getPromotionState() {
        return promotionState;
    }

    @Override
    public String toString() {
        // Shows (expired) whenever no time remains, including when no epoch deadline is set.
        return "RekeyState{" +
                "state=" + state +
                ", currRekeyType=" + currRekeyType +
                ", finishedRekey=" + finishedRekey +
                ", waitingForDistribution=" + waitingForDistribution +
                ", pendingRekeyEpoch=" + pendingRekeyEpoch +
                ", t_rekeyEpoch=" + (getSchedule() > 0 ? getSchedule() + "ms" : "(expired)") +
                '}';
    }
}
