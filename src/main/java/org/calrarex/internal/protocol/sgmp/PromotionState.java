/*
 * Decides when a pending group key becomes the active key of the security mode, checked by polling
 * advance(). advance() acts only when RekeyState reports it is ready and a key state exists.
 * Unicast managers promote at once; every other role waits until getSchedule() reaches zero or
 * below. getSchedule() uses the absolute time set by schedule() when promotion is forced, and
 * otherwise a delay worked out from the group role. After promoting, advance() finalizes pending
 * app registration, updates the mode, ends the rekey, and sends a pending EPP heartbeat, using
 * fields that carry state between calls.
 */
package org.calrarex.internal.protocol.sgmp;

import org.calrarex.internal.core.OALCore;
import org.calrarex.internal.core.OALNode;
import org.calrarex.internal.protocol.SecurityModeLayer;
import org.calrarex.oal.DOF;

/**
 * Handles scheduling of key promotion.
 */
class PromotionState implements ActionScheduler {
    /**
     * Written back into rekeyState once a finished rekey has been reported, so that no rekey type
     * stays current.
     */
    private static final int REKEY_TYPE_NONE = 0;
    private final DefaultSGMP sgmp;
    private final RekeyState rekeyState;
    /**
     * Absolute expiry time in milliseconds. 0 means schedule() was never called, which
     * getSchedule() treats as due at once when forced.
     */
    private long t_expiration = 0;
    /**
     * Set on the first promotion and never cleared here. getDelayToDropOldKey() reads it for
     * groups that are neither unicast manager nor unicast member.
     */
    private boolean havePromoted = false;
    private boolean isForced = false;
    private boolean sendEPPHeartbeat = false;

    private PromotionState(final DefaultSGMP sgmp, final RekeyState rekeyState) {
        this.sgmp = sgmp;
        this.rekeyState = rekeyState;
    }

    public static PromotionState create(final DefaultSGMP sgmp, final RekeyState state) {
        return new PromotionState(sgmp, state);
    }

    @Override
    public void start() {
    }

    @Override
    public boolean advance() {
        // Both checks guard promoteKey, which is handed the key state read here.
        if (rekeyState.isReadyToPromote() && sgmp.getModeState().getKeyState() != null) {
            // A unicast manager ignores the schedule entirely; any other role promotes only once
            // the remaining delay is zero or negative.
            if ((sgmp.stackData.isUnicastManager()) || (getSchedule() <= 0)) {
                if (DOF.Log.isLogDebug()) {
                    sgmp.logMessage(DOF.Log.Level.DEBUG, "REKEY: promoting key");
                }
                havePromoted = true;
                sgmp.getModeState().getMode().promoteKey(sgmp.getModeState().getKeyState(),
                        getDelayToDropOldKey());
                // Clearing the flag makes the next getSchedule() fall back to the role-based
                // delay.
                isForced = false;
                // When the stack accepts the mode as pending for the app, the mode is finalized
                // and the state machine is told to clear its authenticating status.
                if (sgmp.stackData.sharedConnection.getStack().addAppPending(
                        sgmp.getModeState().getModeAppID(), sgmp.getModeState().getMode())) {

                    sgmp.stackData.sharedConnection.getStack().finalized(
                            sgmp.getModeState().getMode());
                    sgmp.stateMachine.setNeedToClearAuthenticating(true);
                }

                // If the mode update fails, the method returns true and skips manager readiness,
                // rekey bookkeeping and the heartbeat; rekeyState is not cancelled on this path.
                if (!sgmp.getModeState().updateMode()) {
                    return true;
                }

                if (sgmp.stateMachine.getGroupRole() == DefaultSGMP.GroupRole.MANAGING) {
                    sgmp.getModeState().getMode().setManagerReady(true);
                }

                // Read before cancel() so that rekeyed() receives the type that was current when
                // promotion happened.
                final int currRekeyType = rekeyState.getCurrRekeyType();
                rekeyState.cancel();
                if (rekeyState.getFinished()) {
                    rekeyState.setFinished(false);
                    // Only a unicast manager reports a point count; the other cases report 0.
                    final int pointCount = sgmp.stackData.isUnicastManager()
                            ? sgmp.stackData.pointMonitor.getPointCount() : 0;
                    if (DOF.Log.isLogTrace()) {
                        if (sgmp.stackData.isUnicastManager()) {
                            sgmp.logMessage(DOF.Log.Level.TRACE,
                                    "Finished REKEY of " + pointCount + " points");
                        } else {
                            sgmp.logMessage(DOF.Log.Level.TRACE, "Finished REKEY of multicast " +
                                    "members");
                        }
                    }
                    sgmp.rekeyed(pointCount, currRekeyType);
                    rekeyState.setCurrRekeyType(REKEY_TYPE_NONE);
                }

                // The flag is cleared whether or not a heartbeat was sent, so a pending heartbeat
                // is dropped for any role other than unicast member.
                if (sendEPPHeartbeat) {
                    if (sgmp.stackData.isUnicastMember()) {
                        sendEPPHeartbeat();
                    }
                    sendEPPHeartbeat = false;
                }
            }
        }
        return false;
    }

    private void sendEPPHeartbeat() {
        if (DOF.Log.isLogTrace()) {
            sgmp.logMessage(DOF.Log.Level.TRACE,
                    "PromoteState: sending EPP Heartbeat" + (sgmp.stateMachine.isActive() ?
                            "" : " (inactive)"));
        }
        // The heartbeat goes to this node's manager address over the shared connection.
        sgmp.stackData.stack.sendEPPHeartbeat(
                new OALNode(sgmp.stackData.sharedConnection, sgmp.getMyManagerAddress()), false);
        if (DOF.Log.isLogTrace()) {
            sgmp.logMessage(DOF.Log.Level.TRACE,
                    "PromoteState: sent EPP Heartbeat" + (sgmp.stateMachine.isActive() ?
                            "" : " (inactive)"));
        }
    }

    @Override
    public void schedule(final int delay) {
        // The delay is in milliseconds. For example, delay 5000 at time 100000 gives an expiry of
        // 105000, and the log shows 5 seconds because of integer division (1500 would show 1).
        t_expiration = OALCore.currentTimeMillis() + delay;
        if (DOF.Log.isLogTrace()) {
            sgmp.logMessage(DOF.Log.Level.TRACE,
                    "PromoteState: scheduling promote in " + (delay / 1000) + " seconds" + (
                    sgmp.stateMachine.isActive() ? "" : " (inactive)"));
        }
    }

    @Override
    public int getSchedule() {
        // Unless forced, the schedule comes from the role and rekey type in
        // getDelayToPromoteKey().
        if (!isForced) {
            return getDelayToPromoteKey(sgmp.getModeState().getMode());
        }
        // Remaining milliseconds, which turn negative once the time has passed; an unset expiry
        // counts as 0, meaning due.
        return t_expiration == 0 ? 0 : (int)(t_expiration - OALCore.currentTimeMillis());
    }

    public boolean havePromoted() {
        return havePromoted;
    }

    public void setForced(final boolean b) {
        isForced = b;
    }

    public boolean isForced() {
        return isForced;
    }

    public void setEPPHeartbeatPending(final boolean b) {
        sendEPPHeartbeat = b;
        if (DOF.Log.isLogTrace()) {
            sgmp.logMessage(DOF.Log.Level.TRACE, "PromoteState: EPP Heartbeat is now pending" + (
                    sgmp.stateMachine.isActive() ? "" : " (inactive)"));
        }
    }

    /**
     * Returns, in seconds, how long promoteKey keeps the old key: 0 for a unicast manager, -1 for
     * a unicast member, and twice the heartbeat period for other groups once promoted. For
     * example, getTHb() of 30000 gives (2*30000)/1000 = 60.
     */
    private short getDelayToDropOldKey() {
        final short delay;
        if (sgmp.stackData.isUnicastManager()) {
            delay = 0;
        } else if (sgmp.stackData.isUnicastMember()) {
            delay = -1;
        } else if (havePromoted) {
            delay = (short)(2 * sgmp.timing.getTHb() / 1000);
        } else {
            delay = 0;
        }
        return delay;
    }

    /**
     * A manager handling REKEY_EPOCH counts down to t_expiration. A manager handling any other
     * rekey type uses the layer's state expiration, reduced by the back-off period only when
     * positive: 10000 minus a back-off of 3000 gives 7000. A member uses t_expiration, and any
     * other role gets 0, meaning promote now.
     */
    private int getDelayToPromoteKey(final SecurityModeLayer layer) {
        int delay = 0;
        switch (sgmp.stateMachine.getGroupRole()) {
            case MANAGING:
                if (rekeyState.getCurrRekeyType() == RekeyEpochOperation.getRekeyType()) {
                    delay = (int)(t_expiration - OALCore.currentTimeMillis());
                } else {
                    delay = layer.getStateTimeExpiration();
                    if (delay > 0) {
                        delay -= sgmp.getPromoteBackOffPeriod();
                    }
                }
                break;
            case MEMBER:
                delay = (int)(t_expiration - OALCore.currentTimeMillis());
                break;
        }
        return delay;
    }

    @Override
    public String toString() {
        // getSchedule() is called twice and reads the clock each time, so the printed value can
        // differ slightly from the one that was tested.
        return "PromotionState{" + "havePromoted=" + havePromoted + ", isForced=" + isForced +
               ", ready=" + (rekeyState.isReadyToPromote() && sgmp.getModeState().getKeyState()
                != null) + ", t_expiration=" + (getSchedule() > 0 ? (getSchedule() + "ms") :
                "(expired)") + '}';
    }
}
