/*
 * Controls when the local GroupPriority may report its desire. start arms a deadline, and advance
 * calls allowDesire and moves to FULL once that deadline has passed while waiting. A multicast
 * group waits two heartbeat periods and a unicast manager waits zero. Any other stack stays in
 * INIT, so advance never acts for it. cancelWait pulls the deadline to now, so the next advance
 * ends the wait.
 */
package org.calrarex.internal.protocol.sgmp;

import org.calrarex.internal.core.OALCore;
import org.calrarex.oal.DOF;

class DesireState implements ActionScheduler {
	
	private enum State {
		INIT, WAITING, FULL
	}
	
	private final DefaultSGMP sgmp;
	private State state = State.INIT;
	private long t_desireFull = 0;
	
	DesireState(DefaultSGMP sgmp) {
		this.sgmp = sgmp;
	}
	
	@Override
	public void start() {
		if (state == State.INIT) {
			// For example, a THb of 1000 ms gives a 2000 ms wait before full desire is allowed.
			int t = 2*sgmp.timing.getTHb();
			
			if (sgmp.stackData.isMulticastGroup()) {
				state = State.WAITING;
			} else if (sgmp.stackData.isUnicastManager()) {
				state = State.WAITING;
				t = 0;
			}
			schedule(t);
			if (DOF.Log.isLogTrace()) sgmp.logMessage(DOF.Log.Level.TRACE, "started wait for full desire.  Will advance in "+t+" milliseconds.");
		}
	}

	@Override
	public boolean advance() {
		// The remaining time must be strictly negative, so at exactly the deadline (0) the wait
		// continues until a later call.
		if ((state == State.WAITING) && (getSchedule() < 0)) {
			sgmp.getGroupPriority().allowDesire();
			state = State.FULL;
			if (DOF.Log.isLogTrace()) sgmp.logMessage(DOF.Log.Level.TRACE, "Waited sufficient time.  Full desire allowed.");
		}
		return true;
	}
	
	@Override
	public void schedule(int msecInFuture) {
		t_desireFull = OALCore.currentTimeMillis() + msecInFuture;
	}
	
	@Override
	public int getSchedule() {
		// Milliseconds left until the deadline; the value goes negative once the deadline has
		// passed.
		return (int)(t_desireFull - OALCore.currentTimeMillis());
	}
	
	public boolean cancelWait() {
		if (state == State.WAITING) {
			if (DOF.Log.isLogTrace()) sgmp.logMessage(DOF.Log.Level.TRACE, "Canceling wait for full desire.  There are no other managers.");
			schedule(0);
		}
		return state == State.WAITING;
	}
	
	@Override
	public String toString() {
		return "DesireState{" +
				"state=" + state +
				", t_desireFull=" + ((getSchedule() > 0) ? getSchedule() + "ms" : "(expired)") +
				'}';
	}
	
}
