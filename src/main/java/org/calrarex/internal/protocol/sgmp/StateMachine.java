/*
 * Drives one SGMP participant through its group roles (JOINING, MEMBER, MANAGING, CLOSING, CLOSED)
 * and, within each role, a GroupState, on a dedicated daemon thread. Each pass of the run loop
 * holds sgmp.monitor. It advances the promotion, heartbeat, desire and KEK-request sub-states,
 * then dispatches on the (role, state) pair, which usually moves forward by calling transition.
 * Other threads feed the loop through the schedule and set wrappers, which change one sub-state
 * under the same monitor and often call notifyAll to cut short the loop's 500 ms wait. Credential
 * resolution runs on a separate AsyncCheckKEKConnection thread, which either resumes the loop by
 * moving to OBTAIN_KEK or terminates the SGMP.
 */
package org.calrarex.internal.protocol.sgmp;

import org.calrarex.internal.core.IndependentThread;
import org.calrarex.internal.core.OALCore;
import org.calrarex.internal.core.PointPacketSender;
import org.calrarex.internal.protocol.security.EncryptionUtil;
import org.calrarex.internal.protocol.security.Validator;
import org.calrarex.internal.protocol.security.credentials.Credentials;
import org.calrarex.oal.DOF;
import org.calrarex.oal.DOFErrorException;
import org.calrarex.oal.security.DOFSecurityException;

/**
 * The state machine driving the group role and group state of an SGMP participant. The sub-state-machines such as
 * {@link DesireState}, {@link RequestKEKState}, etc., are advanced from this StateMachine's thread.
 */
final class StateMachine extends IndependentThread {

    /**
     * Passed as the timeout to both Credentials.resolve and Validator.validate in
     * checkKEKConnection.
     */
    private static final int T_RESOLVE_TIMEOUT = 30000;
    /**
     * Owner whose monitor guards this object's mutable state; the run loop also waits on that
     * monitor, so notifyAll on it wakes the loop.
     */
    private final DefaultSGMP sgmp;

    /*
     * Warning: Whenever accessing this class's data, please obtain that sgmp.monitor first.
     */

    /**
     * When set, the run loop clears the authenticating flag of the shared connection.
     *
     * @see #setNeedToClearAuthenticating(boolean)
     */
    private boolean isNeedToClearAuthenticating = false;

    /**
     * Set to {@code INACTIVE} by {@link #start()}, and to {@code STOPPED} when {@link #run()} ends.
     */
    private RunState runState;
    /**
     * Sub-state objects, rebuilt together by reset(); run() advances them, and other threads reach
     * them only through this class's wrappers under sgmp.monitor.
     */
    private DesireState desireState;
    private RequestKEKState requestKEKState;
    private RequestGroupState requestGroupState;
    /**
     * Also owns the PromotionState; reset() copies it into promotionState so the two always come
     * from the same rekey sub-state.
     */
    private RekeyState rekeyState;
    private PromotionState promotionState;
    private HeartbeatState heartbeatState;

    /*
     * Warning: Please obtain sgmp.monitor before accessing groupRoleMonitor or run
     * the risk of deadlock.
     */
    private final Object groupRoleMonitor = new Object();
    /**
     * Current step within the role; read and written under sgmp.monitor, by transition,
     * setGroupState and the constructor.
     */
    private GroupState groupState;
    /**
     * Guarded by groupRoleMonitor rather than sgmp.monitor, so the run loop's while condition can
     * read it without the larger lock; transition writes it last, after all role-change side
     * effects.
     */
    private DefaultSGMP.GroupRole groupRole;

    /**
     * Only records the request; the run loop performs setAuthenticating(false) on its next pass.
     * No notifyAll is issued, so a waiting loop may take up to 500 ms to act.
     */
    public void setNeedToClearAuthenticating(boolean isNeedToClearAuthenticating) {
        synchronized (this.sgmp.monitor) {
            this.isNeedToClearAuthenticating = isNeedToClearAuthenticating;
        }
    }

    /**
     * Like the other plain setters and getters here, this forwards under sgmp.monitor because
     * reset() can replace the sub-state object, and it does not notify the loop.
     */
    void setSentHeartbeat() {
        synchronized (this.sgmp.monitor) {
            this.heartbeatState.setSent();
        }
    }

    boolean isPendingRekeyEpoch() {
        synchronized (this.sgmp.monitor) {
            return this.rekeyState.isPendingRekeyEpoch();
        }
    }

    void setPendingRekeyEpoch(boolean pending) {
        synchronized (this.sgmp.monitor) {
            this.rekeyState.setPendingRekeyEpoch(pending);
        }
    }

    void setDelayUntilRekeyEpoch(int delay) {
        synchronized (this.sgmp.monitor) {
            this.rekeyState.setDelayUntilRekeyEpoch(delay);
        }
    }

    /**
     * In JOINING/OBTAINING_KEK the loop keeps waiting until requestKEKState reports complete;
     * without a notify it notices this after the current wait ends.
     */
    void setRequestKEKComplete() {
        synchronized (this.sgmp.monitor) {
            this.requestKEKState.setComplete();
        }
    }

    void setLastReceiveHeartbeat() {
        synchronized (this.sgmp.monitor) {
            this.heartbeatState.resetLastReceive();
        }
    }

    void setLastReceiveKEK() {
        synchronized (this.sgmp.monitor) {
            this.requestKEKState.resetLastReceive();
        }
    }

    /**
     * Reflects the promotion state owned by the current rekeyState (see reset()).
     */
    boolean havePromoted() {
        synchronized (this.sgmp.monitor) {
            return this.promotionState.havePromoted();
        }
    }

    GroupState getGroupState() {
        synchronized (this.sgmp.monitor) {
            return this.groupState;
        }
    }

    void setGroupState(GroupState groupState) {
        synchronized (this.sgmp.monitor) {
            this.groupState = groupState;
        }
    }

    /**
     * True only with runState ACTIVE, which the loop sets on handling MEMBER/REQUEST_GROUP, and
     * while the core is not destroyed; a destroyed core makes this false even when ACTIVE.
     */
    boolean isActive() {
        synchronized (this.sgmp.monitor) {
            return this.runState == RunState.ACTIVE && !sgmp.getCore().isDestroyed();
        }
    }

    void setActive() {
        synchronized (this.sgmp.monitor) {
            this.runState = RunState.ACTIVE;
        }
    }

    /**
     * True only after run() has left its loop; a run that returns early for lack of a shared
     * connection never sets STOPPED.
     */
    boolean isStopped() {
        synchronized (this.sgmp.monitor) {
            return this.runState == RunState.STOPPED;
        }
    }

    /**
     * Takes only groupRoleMonitor, so it works with or without sgmp.monitor held; anyone holding
     * groupRoleMonitor must not then take sgmp.monitor.
     */
    DefaultSGMP.GroupRole getGroupRole() {
        synchronized (groupRoleMonitor) {
            return groupRole;
        }
    }

    /**
     * Private, so the role changes only in the constructor and in transition, which pairs each
     * change with its side effects.
     */
    private void setGroupRole(DefaultSGMP.GroupRole groupRole) {
        synchronized (groupRoleMonitor) {
            this.groupRole = groupRole;
        }
    }

    boolean isManager() {
        synchronized (groupRoleMonitor) {
            return groupRole == DefaultSGMP.GroupRole.MANAGING;
        }
    }

    boolean isMember() {
        synchronized (groupRoleMonitor) {
            return groupRole == DefaultSGMP.GroupRole.MEMBER;
        }
    }

    /**
     * The thread is created but not started; start() must be called separately.
     */
    StateMachine(DefaultSGMP sgmp) {
        this.sgmp = sgmp;
        // used in the JOINING state
        this.heartbeatState = new HeartbeatState(sgmp);
        // start out joining
        this.setGroupRole(DefaultSGMP.GroupRole.JOINING);
        // Starting at (JOINING, RESOLVE) makes the first loop pass begin credential resolution.
        this.groupState = GroupState.RESOLVE;
        // Puts runState at INIT, which start() requires, and builds the sub-states; the role and
        // state just set are left untouched.
        this.reset();
        // Daemon, so this thread alone does not keep the JVM running.
        this.setDaemon(true);
    }

    /**
     * Resets all state except the group role and group state.
     */
    void reset() {
        // Replaced under the monitor so the loop never sees a mix of old and new sub-states.
        synchronized (this.sgmp.monitor) {
            // Returning to INIT lets start() pass its check again.
            this.runState = RunState.INIT;
            this.desireState = new DesireState(this.sgmp);
            this.requestKEKState = new RequestKEKState(this.sgmp);
            this.requestGroupState = new RequestGroupState(this.sgmp);
            this.rekeyState = new RekeyState(this.sgmp);
            // the promotion state is owned by the rekey state
            this.promotionState = rekeyState.getPromotionState();
            // Replaces the heartbeat object built in the constructor as well, so a reset also
            // discards its heartbeat timing.
            this.heartbeatState = new HeartbeatState(this.sgmp);
        }
    }

    /**
     * Holds both this and sgmp.monitor; the INIT check makes repeated calls harmless, since only
     * the first call after a reset reaches super.start().
     */
    @Override
    public synchronized void start() {
        synchronized (this.sgmp.monitor) {
            // The thread is renamed on every call, even when it is not started.
            setName(sgmp.instance.core + "-DefaultSGMP$" + OALCore.getSimpleName(this, true));
            if (this.runState == RunState.INIT) {
                this.runState = RunState.INACTIVE;
                if (DOF.Log.isLogTrace()) {
                    sgmp.logMessage(DOF.Log.Level.TRACE, "started");
                }
                // run() on the new thread needs sgmp.monitor for its first locked pass, so that
                // pass cannot begin until this method returns.
                super.start();
            }
        }
    }

    /**
     * Each scheduling method below changes one sub-state and then calls notifyAll, so a loop
     * blocked in wait(500) re-evaluates at once instead of after the timeout.
     */
    void startDesireState() {
        synchronized (this.sgmp.monitor) {
            this.desireState.start();
            this.sgmp.monitor.notifyAll();
        }
    }

    void scheduleRequestKEK() {
        synchronized (this.sgmp.monitor) {
            this.requestKEKState.schedule();
            this.sgmp.monitor.notifyAll();
        }
    }

    void scheduleRequestGroup() {
        synchronized (this.sgmp.monitor) {
            // A delay of 0 lets the next pass that advances requestGroupState send a request.
            this.requestGroupState.schedule(0);
            this.sgmp.monitor.notifyAll();
        }
    }

    void scheduleRequestKEK(int afterMillis) {
        synchronized (this.sgmp.monitor) {
            // Unlike the no-argument overload, this passes a bound for a randomised delay.
            this.requestKEKState.scheduleRandom(afterMillis);
            this.sgmp.monitor.notifyAll();
        }
    }

    void cancelScheduledRekey() {
        synchronized (this.sgmp.monitor) {
            this.rekeyState.cancel();
            this.sgmp.monitor.notifyAll();
        }
    }

    void scheduleMemberPromoteKey(int millis) {
        synchronized (this.sgmp.monitor) {
            this.rekeyState.schedule(millis);
            this.sgmp.monitor.notifyAll();
        }
    }

    void setEPPHeartbeatPending(boolean isPending) {
        synchronized (this.sgmp.monitor) {
            this.promotionState.setEPPHeartbeatPending(isPending);
            this.sgmp.monitor.notifyAll();
        }
    }

    void scheduleImmediateRekey() {
        synchronized (this.sgmp.monitor) {
            // Only sets a flag; rekeyState acts on it when it is advanced in
            // MANAGING/JOINED_GROUP.
            this.rekeyState.setPendingRekeyForced(true);
            this.sgmp.monitor.notifyAll();
        }
    }

    /**
     * Schedules a {@code SURRENDER} heartbeat to be sent.
     */
    void scheduleSurrenderHeartbeat() {
        synchronized (this.sgmp.monitor) {
            this.heartbeatState.scheduleSurrender();
            this.sgmp.monitor.notifyAll();
        }
    }

    /**
     * Schedules a {@code VANQUISH} heartbeat to be sent.
     */
    void scheduleVanquishHeartbeat() {
        synchronized (this.sgmp.monitor) {
            this.heartbeatState.scheduleVanquish();
            this.sgmp.monitor.notifyAll();
        }
    }

    /**
     * Notify {@link #rekeyState} of the completion of a rekey delivery.
     *
     * @param context the context associated to the rekey.
     */
    void rekeyComplete(PointPacketSender.Context context) {
        // Completion callbacks arrive for point-packet deliveries in general; only those with
        // appID 130 and an opCode equal to the rekey or rekey-epoch type are passed on, and the
        // rest are ignored.
        synchronized (this.sgmp.monitor) {
            if (context.appID == 130 && (context.opCode == RekeyOperation.getRekeyType()
                    || context.opCode == RekeyEpochOperation.getRekeyType())) {
                // No notifyAll here, so the loop sees the completion on its next pass.
                this.rekeyState.pointDistributionComplete();
            }
        }
    }

    /**
     * Attempt a jump to a different {@code GroupState}. This does nothing when the {@code GroupRole} is closed. When
     * the destination {@code GroupRole} is {@link org.calrarex.internal.protocol.sgmp.DefaultSGMP.GroupRole#CLOSING}
     * but the current {@code GroupRole} orders before it, {@code GroupRole#CLOSED} is assigned instead.
     *
     * @param groupRole destination {@code GroupRole}
     * @param groupState destination {@code GroupState}
     */
    void transition(DefaultSGMP.GroupRole groupRole, GroupState groupState) {
        // The whole transition runs under sgmp.monitor, so its side effects and the role/state
        // change look atomic to the loop; getGroupRole then takes groupRoleMonitor second, the
        // order the monitor warning requires.
        synchronized (this.sgmp.monitor) {
            // CLOSED is final: no later transition, including the resolver thread's move to
            // OBTAIN_KEK, can reopen it.
            if (this.getGroupRole() == DefaultSGMP.GroupRole.CLOSED) {
                return;
            }
            // Example: a CLOSING request while the current role has a smaller enum ordinal than
            // CLOSING becomes CLOSED; if the current role is already CLOSING or later, CLOSING is
            // kept.
            if (groupRole == DefaultSGMP.GroupRole.CLOSING
                    && this.getGroupRole().compareTo(DefaultSGMP.GroupRole.CLOSING) < 0) {
                groupRole = DefaultSGMP.GroupRole.CLOSED;
            }

            if (this.getGroupRole() != groupRole) {
                // The callback fires before the side effects below, while getGroupRole still
                // returns the old role.
                sgmp.roleChanged(groupRole);
            }

            // Only a drop from MEMBER or MANAGING back to JOINING leaves the group; moves to
            // CLOSING or CLOSED do not enter this branch.
            if ((this.getGroupRole() == DefaultSGMP.GroupRole.MEMBER || this.getGroupRole() == DefaultSGMP.GroupRole.MANAGING)
                    && groupRole == DefaultSGMP.GroupRole.JOINING) {
                this.sgmp.leaveGroup();
            }
            // Own key state is set only on entering MANAGING, and it is cleared together with
            // manager readiness only on leaving it; staying in MANAGING touches neither.
            if (this.getGroupRole() != DefaultSGMP.GroupRole.MANAGING
                    && groupRole == DefaultSGMP.GroupRole.MANAGING) {
                this.sgmp.getModeState().getMode()
                        .setOwnKeyState(true);
            }
            if (this.getGroupRole() == DefaultSGMP.GroupRole.MANAGING
                    && groupRole != DefaultSGMP.GroupRole.MANAGING) {
                this.sgmp.getModeState().getMode()
                        .setOwnKeyState(false);
                this.sgmp.getModeState().getMode()
                        .setManagerReady(false);
            }
            // Fires only on entry into MEMBER, so heartbeat-loss checks in JOINED_GROUP start from
            // this moment rather than from an older receive time.
            if (this.getGroupRole() != DefaultSGMP.GroupRole.MEMBER && groupRole == DefaultSGMP.GroupRole.MEMBER) {
                // Giving a new member the benefit of the doubt
                this.heartbeatState.resetLastReceive();
            }
            // Logged before the fields change, so the message shows both the old and the new pair.
            if (DOF.Log.isLogTrace()) {
                sgmp.logMessage(
                        DOF.Log.Level.TRACE,
                        "GroupState transition: (" + this.getGroupRole() + "," + this.getGroupState() + ") -> (" + groupRole
                                + "," + groupState + ")");
            }
            this.setGroupRole(groupRole);
            this.setGroupState(groupState);
            // Wakes the run loop, and any other waiter on the monitor, to act on the new pair.
            this.sgmp.monitor.notifyAll();
        }
    }

    @Override
    public void run() {
        // Without a shared connection none of the KEK or authentication steps can run, so the
        // thread exits before the loop and never sets runState to STOPPED.
        if (sgmp.stackData.sharedConnection == null) {
            // Cannot go any further
            sgmp.logMessage(DOF.Log.Level.TRACE, "Forced stop");
            return;
        }
        // Loop until the group role is closed
        while (this.getGroupRole() != DefaultSGMP.GroupRole.CLOSED) {
            // The monitor is taken per pass and released between passes and during wait; each
            // continue also releases it before the while condition is rechecked.
            synchronized (this.sgmp.monitor) {
                // The flag is cleared after acting, so each request clears the authenticating flag
                // once.
                if (this.isNeedToClearAuthenticating) {
                    this.sgmp.stackData.sharedConnection.setAuthenticating(false);
                    this.isNeedToClearAuthenticating = false;
                }

                // While the promotion sub-state reports progress, the pass restarts at once with
                // no role dispatch and no wait, so promotion takes priority over everything below.
                if (this.promotionState.advance()) {
                    continue;
                }

                // Pending SURRENDER and VANQUISH heartbeats are held back while a rekey is
                // scheduled and are sent on a later pass once none is.
                if (!this.rekeyState.isScheduled()) {
                    this.heartbeatState.sendPendingSurrender();
                    this.heartbeatState.sendPendingVanquish();
                }

                // Desire and KEK requests advance on every pass, whatever the role.
                this.desireState.advance();

                this.requestKEKState.advance();

                // If something during this pass closed the role, dispatch is skipped and the while
                // condition ends the loop.
                if (this.getGroupRole() == DefaultSGMP.GroupRole.CLOSED) {
                    continue;
                }

                // Set by branches that had nothing to do; a true value ends the pass with a
                // bounded wait instead of an immediate repeat.
                boolean isShouldConditionallyWait = false;
                if (!isShouldConditionallyWait) {
                    /*
                     * Advance this state, depending on the GroupState we are in.
                     */
                    final long c_auth_now_millis = OALCore.currentTimeMillis();
                    // Pairs not handled here, such as any IDLE state or the CLOSING role, do no
                    // work and leave the wait flag false.
                    switch (this.getGroupRole()) {
                        case JOINING: {
                            switch (this.getGroupState()) {
                                // Moves to RESOLVING before starting the resolver. That thread
                                // needs sgmp.monitor to move to OBTAIN_KEK, so it can act only
                                // after this pass releases the monitor, and this earlier
                                // transition cannot overwrite its result.
                                case RESOLVE: {
                                    transition(DefaultSGMP.GroupRole.JOINING, GroupState.RESOLVING);
                                    // The constructor starts the thread itself; no reference is
                                    // kept.
                                    new AsyncCheckKEKConnection(this);
                                } break;
                                // Waits until the resolver thread transitions, which notifies, or
                                // terminates the SGMP.
                                case RESOLVING: {
                                    isShouldConditionallyWait = true;
                                } break;
                                case OBTAIN_KEK: {
                                    logSGMPParameters();
                                    // KEK requests start before the move to OBTAINING_KEK, where
                                    // the loop waits until requestKEKState.isComplete().
                                    this.requestKEKState.start();
                                    transition(DefaultSGMP.GroupRole.JOINING, GroupState.OBTAINING_KEK);
                                } break;
                                case OBTAINING_KEK: {
                                    if (!this.requestKEKState.isComplete()) {
                                        isShouldConditionallyWait = true;
                                    }
                                } break;
                                case REQUEST_GROUP: {
                                    // State moves first, then start() and schedule(0), so the
                                    // first request can go out on the next pass.
                                    transition(DefaultSGMP.GroupRole.JOINING, GroupState.REQUESTING_GROUP);
                                    // set up periodic REQUEST_GROUP mechanism
                                    this.requestGroupState.start();
                                    this.requestGroupState.schedule(0);
                                } break;
                                case REQUESTING_GROUP: {
                                    // A unicast manager skips requesting and goes straight to the
                                    // step-up decision, as does a join that found no manager. If
                                    // cancelWait returns true, this pass only waits. Otherwise a
                                    // unicast member or a desire of -1 terminates, and any other
                                    // desire steps up to (MANAGING, ENTER_GROUP).
                                    if (this.requestGroupState.isFailedJoin() || sgmp.stackData.isUnicastManager()) {
                                        // Manager never found
                                        // give desire a chance to finish and bid
                                        if (this.desireState.cancelWait()) {
                                            // Was waiting
                                            isShouldConditionallyWait = true;
                                        } else if (sgmp.stackData.isUnicastMember() || sgmp.getGroupPriority().getDesire() == -1) {
                                            // Cannot step up: unicast member or no desire to manage
                                            if (DOF.Log.isLogDebug()) {
                                                sgmp.logMessage(DOF.Log.Level.DEBUG,
                                                        "Could not find manager, so stopping");
                                            }
                                            sgmp.terminate(new DOFErrorException(5,
                                                    "Cannot find manager and cannot become one."));
                                        } else {
                                            // Step up to manage
                                            if (DOF.Log.isLogDebug()) {
                                                sgmp.logMessage(DOF.Log.Level.DEBUG,
                                                        "Could not find manager, so stepping up");
                                            }
                                            // Unlike the MEMBER path below, no immediate rekey is
                                            // flagged when a joining participant steps up.
                                            transition(DefaultSGMP.GroupRole.MANAGING, GroupState.ENTER_GROUP);
                                        }
                                    } else {
                                        // Advance the state of getting a group
                                        // Note that requestGroup.advance returns true when it advances
                                        if (!this.requestGroupState.advance()) {
                                            // nothing was done
                                            isShouldConditionallyWait = true;
                                        }
                                    }
                                } break;
                            }
                        } break;
                        case MEMBER: {
                            switch (this.getGroupState()) {
                                // Reached, for example, from JOINED_GROUP after a missing
                                // heartbeat. The random bound is THb/2 with integer division: THb
                                // 2000 gives 1000, THb 2001 also gives 1000, and THb 1 gives 0.
                                case REQUEST_GROUP: {
                                    // entered state, not in group
                                    setActive();
                                    // set up periodic REQUEST_GROUP mechanism
                                    this.requestGroupState.start();
                                    // Random delay of up to half the heartbeat period
                                    this.requestGroupState.scheduleRandom(sgmp.timing.getTHb() / 2);
                                    transition(DefaultSGMP.GroupRole.MEMBER, GroupState.REQUESTING_GROUP);
                                } break;
                                case REQUESTING_GROUP: {
                                    // Same decision as in JOINING, except that being a unicast
                                    // manager is not a trigger here.
                                    if (this.requestGroupState.isFailedJoin()) {
                                        // Manager never found
                                        // give desire a chance to finish and bid
                                        if (this.desireState.cancelWait()) {
                                            // Was waiting
                                            isShouldConditionallyWait = true;
                                        } else if (sgmp.stackData.isUnicastMember() || sgmp.getGroupPriority().getDesire() == -1) {
                                            // Cannot step up: unicast member or no desire to manage
                                            if (DOF.Log.isLogDebug()) {
                                                sgmp.logMessage(DOF.Log.Level.DEBUG,
                                                        "Could not find manager, so stopping");
                                            }
                                            sgmp.terminate(new DOFErrorException(5,
                                                    "Cannot find manager and cannot become one."));
                                        } else {
                                            // Step up to manage
                                            if (DOF.Log.isLogDebug()) {
                                                sgmp.logMessage(DOF.Log.Level.DEBUG,
                                                        "Could not find manager, so stepping up");
                                            }
                                            // Flags a forced rekey in rekeyState before taking
                                            // over; the flag is set under the monitor this pass
                                            // already holds.
                                            this.scheduleImmediateRekey();
                                            transition(DefaultSGMP.GroupRole.MANAGING, GroupState.ENTER_GROUP);
                                        }
                                    } else {
                                        // Advance the state of getting a group
                                        // Note that requestGroup.advance returns true when it advances
                                        if (!this.requestGroupState.advance()) {
                                            // nothing was done
                                            isShouldConditionallyWait = true;
                                        }
                                    }
                                } break;
                                case ENTER_GROUP: {
                                    // Cancel request group
                                    this.requestGroupState.stop();
                                    // Group requests stop, KEK requests restart, and the heartbeat
                                    // receive clock is reset before the move to JOINED_GROUP.
                                    this.requestKEKState.start();
                                    if (DOF.Log.isLogDebug()) {
                                        sgmp.logMessage(DOF.Log.Level.DEBUG, "Shift: Joined the group");
                                    }
                                    // Uses the wrapper, which re-enters the sgmp.monitor already
                                    // held by this pass.
                                    this.setLastReceiveHeartbeat();
                                    this.transition(DefaultSGMP.GroupRole.MEMBER, GroupState.JOINED_GROUP);
                                } break;
                                case JOINED_GROUP: {
                                    // Heartbeat and manager checks apply only to multicast groups;
                                    // other members simply wait here.
                                    if (sgmp.stackData.isMulticastGroup()) {
                                        // On a missing heartbeat with a desire other than -1, the
                                        // member returns to (MEMBER, REQUEST_GROUP), and the break
                                        // skips the manager check and the wait. With desire -1 it
                                        // only logs and falls through to the manager check.
                                        if (this.heartbeatState.isMissingHeartbeat(c_auth_now_millis)) {
                                            final short desire = sgmp.getGroupPriority().getDesire();
                                            if (desire != -1) {
                                                if (DOF.Log.isLogDebug()) {
                                                    sgmp.logMessage(DOF.Log.Level.DEBUG, "Shift: Missing heartbeat");
                                                }
                                                this.transition(DefaultSGMP.GroupRole.MEMBER, GroupState.REQUEST_GROUP);
                                                break;
                                            } else {
                                                if (DOF.Log.isLogTrace()) {
                                                    sgmp.logMessage(DOF.Log.Level.TRACE,
                                                            "Missing heartbeat, but not ready: desire=" + desire);
                                                }
                                            }
                                        }
                                        if (this.heartbeatState.isMissingManager(c_auth_now_millis)) {
                                            if (DOF.Log.isLogDebug()) {
                                                sgmp.logMessage(DOF.Log.Level.DEBUG, "Shift: Missing manager");
                                            }
                                            // A missing manager ends the participant with an error
                                            // instead of a rejoin.
                                            sgmp.terminate(new DOFErrorException(5,
                                                    "The manager disappeared."));
                                        }
                                    }
                                    // Waiting after the checks means that, with no notifications,
                                    // they run about every 500 ms.
                                    isShouldConditionallyWait = true;
                                } break;
                            }
                        } break;
                        case MANAGING: {
                            switch (this.getGroupState()) {
                                // The tie-breaker is a fresh random int each time this participant
                                // becomes a manager.
                                case ENTER_GROUP: {
                                    // we are now a manager
                                    // set the tie-breaker
                                    sgmp.getGroupPriority().setTieBreak(EncryptionUtil.getRandom().nextInt());
                                    // have manager save the key
                                    this.sgmp.getModeState().saveGroupKey();

                                    // start management algorithms
                                    this.rekeyState.start();
                                    this.requestKEKState.start();
                                    this.requestGroupState.start();
                                    // Unlike the 0 used while joining, the manager's request-group
                                    // mechanism is scheduled with 55555.
                                    this.requestGroupState.schedule(55555);
                                    this.heartbeatState.start();

                                    // Transitions only after every management sub-state has
                                    // started, so JOINED_GROUP sees them running.
                                    this.transition(DefaultSGMP.GroupRole.MANAGING, GroupState.JOINED_GROUP);
                                    if (DOF.Log.isLogDebug()) {
                                        sgmp.logMessage(DOF.Log.Level.DEBUG, "Shift: Became a manager");
                                    }
                                } break;
                                case JOINED_GROUP: {
                                    // At most one of request-group, heartbeat and rekey advances
                                    // per pass, in that priority; the loop waits only when all
                                    // three report nothing done.
                                    if (!this.requestGroupState.advance()) {
                                        if (!this.heartbeatState.advance()) {
                                            if (!this.rekeyState.advance()) {
                                                // nothing was done
                                                isShouldConditionallyWait = true;
                                            }
                                        }
                                    }
                                } break;
                            }
                        } break;
                    }
                }

                if (isShouldConditionallyWait) {
                    try {
                        // wait releases sgmp.monitor. It returns early on notifyAll from a
                        // schedule method or transition, and otherwise after 500 ms. An interrupt
                        // is swallowed and the loop goes on.
                        this.sgmp.monitor.wait(500L);
                    } catch (InterruptedException /*ignore*/
                                 e) {
                    }
                }
            }
        }
        // Reached only once the role is CLOSED.
        synchronized (this.sgmp.monitor) {
            this.runState = RunState.STOPPED;
            sgmp.logMessage(DOF.Log.Level.TRACE, "stopped");
        }
    }

    /**
     * Runs on the resolver thread without sgmp.monitor and blocks during resolution and
     * validation. Steps run in order: resolve if needed, register with the domain store, then
     * validate. A DOFSecurityException from any step propagates to the caller, which terminates
     * the SGMP.
     */
    void checkKEKConnection() throws DOFSecurityException {
        Credentials credential = sgmp.stackData.sharedConnection.getCredential();
        // Resolution is skipped when the credential is already resolved, but registration and
        // validation happen on every call.
        if (!credential.isResolved()) {
            credential.resolve(sgmp.getCore(), sgmp.stackData.sharedConnection, T_RESOLVE_TIMEOUT);
        }
        sgmp.getCore()
                .getDomainStore()
                .registerCredentials(credential, sgmp.stackData.sharedConnection);
        new Validator(sgmp.stackData.core).validate(credential, null, sgmp.stackData.sharedConnection,
                T_RESOLVE_TIMEOUT);
    }

    /**
     * Log SGMP Timing at debug level.
     */
    private void logSGMPParameters() {
        if (DOF.Log.isLogDebug()) {
            // Apart from the key expiration period read from sgmp, the logged values are fixed
            // numbers in this message.
            sgmp.logMessage(
                    DOF.Log.Level.DEBUG,
                    "SGMP parameters T_REKEY_PERIOD=" + sgmp.getKeyExpirationPeriod() + ", T_EARLY_REKEY_PERIODIC_DELAY=" + 5000 + ", T_LATE_REKEY_PERIODIC_DELAY=" + 1000 + ", T_EARLY_REKEY_EPOCH_DELAY=" + 5000 + ", T_LATE_REKEY_EPOCH_DELAY=" + 1000 + ", REQUEST_KEK.T_MAX_INTERVAL=" + 3000 + ", REQUEST_GROUP.T_JOIN_INTERVAL=" + 1500);
        }
    }

    @Override
    public String toString() {
        // Holding the monitor keeps the sub-state fields consistent with one another; groupRole is
        // read directly, without groupRoleMonitor.
        synchronized (this.sgmp.monitor) {
            return "StateMachine{" +
                    "sgmp=" + sgmp +
                    ", groupState=" + groupState +
                    ", groupRole=" + groupRole +
                    ", runState=" + runState +
                    ", " + desireState +
                    ", " + requestKEKState +
                    ", " + requestGroupState +
                    ", " + rekeyState +
                    ", " + promotionState +
                    ", " + heartbeatState +
                    '}';
        }
    }

    /**
     * Used to synchronize various run-time activities of the group member relevant to the
     * {@link org.calrarex.internal.protocol.sgmp.DefaultSGMP.GroupRole}.
     */
    enum GroupState {
        /**
         * Obtain the resolved credentials for the KEKs
         */
        RESOLVE,
        /**
         * Obtaining the resolved credentials for the KEKs
         */
        RESOLVING,
        /**
         * Start obtaining the KEK
         */
        OBTAIN_KEK,
        /**
         * Obtaining the KEK
         */
        OBTAINING_KEK,
        /**
         * Start requesting the group
         */
        REQUEST_GROUP,
        /**
         * Periodically requesting the group, stepping up or stopping if no manager is found
         */
        REQUESTING_GROUP,
        /**
         * Notifications of being part of group
         */
        ENTER_GROUP,
        /**
         * Part of the group, as a member or as the manager
         */
        JOINED_GROUP,
        /**
         * Nothing happens in this state
         */
        IDLE
    }

    /**
     * Run state of this thread.
     */
    private enum RunState {
        /**
         * Creating this {@link org.calrarex.internal.protocol.sgmp.StateMachine}.
         */
        INIT,
        /**
         * Set by {@link #start()} when the thread is started.
         */
        INACTIVE,
        /**
         Marks the state where we entered the group as a member.
         */
        ACTIVE,
        /**
         * Set by {@link #run()} once its loop has ended.
         */
        STOPPED
    }

    /* *************************************************************************************************************
     *                                                                                                              
     *     Asynchronous Tasks                                                                                       
     *                                                                                                              
     ***************************************************************************************************************/

    /**
     * Asynchronous task. Resolves and validates the credentials of the shared connection, then moves on to obtaining
     * the KEK.
     */
    private static class AsyncCheckKEKConnection extends IndependentThread {
        private final StateMachine stateMachine;

        /**
         * The constructor starts the thread itself, so callers must not call start() again.
         */
        AsyncCheckKEKConnection(StateMachine asyncStateMachine) {
            this.stateMachine = asyncStateMachine;
            this.setDaemon(true);
            setName(asyncStateMachine.sgmp.instance.core + "-" + OALCore.getSimpleName(this, true));
            start();
        }

        @Override
        public final void run() {
            // The exception is kept rather than handled in the catch block, so success and failure
            // are decided in one place after the try.
            DOFSecurityException exception = null;
            try {
                this.stateMachine.checkKEKConnection();
            } catch (DOFSecurityException e) {
                exception = e;
            }
            // On success the participant moves to (JOINING, OBTAIN_KEK); transition ignores this
            // if the role is already CLOSED. On failure the SGMP is terminated with the security
            // exception.
            if (exception == null) {
                this.stateMachine.transition(DefaultSGMP.GroupRole.JOINING,
                        GroupState.OBTAIN_KEK);
            } else {
                stateMachine.sgmp.terminate(exception);
            }
        }
    } // END: AsyncCheckKEKConnection


}
