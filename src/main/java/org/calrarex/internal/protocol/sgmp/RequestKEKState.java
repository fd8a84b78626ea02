package org.calrarex.internal.protocol.sgmp;

import java.util.concurrent.atomic.AtomicLong;

import org.calrarex.internal.core.OALCore;
import org.calrarex.internal.protocol.security.EncryptionUtil;
import org.calrarex.oal.DOF;
import org.calrarex.oal.security.DOFSecurityException;

/**
 * This class manages the retry logic for requesting KEKs from the authentication server.
 * <P>
 * We initially assume that the server does not support time interval information.  If the correct
 * time intervals are not defined (T_MIN and T_MAX), a default time interval of 
 * {@link #T_MAX_INTERVAL} is used.
 * <P>
 * When the scheduled request time has passed, the request KEK command is sent.  The command is
 * resent every t_interval milliseconds until we receive a response.  Once a response is received, the
 * scheduled request time is reset to refresh based on the parameters received from the server,
 * specifically T_min and T_max.
 * 
 */
class RequestKEKState implements ActionScheduler {
	
	/**
	 * IDLE until start(). OBTAIN sends on the next advance(). OBTAINING retries until a response
	 * or failure. COMPLETE lasts until the schedule runs out, and then advance() goes back to
	 * OBTAIN.
	 */
	private enum State {
		IDLE,
		OBTAIN,
		OBTAINING,
		COMPLETE
	}
	private State state = State.IDLE;
	private final DefaultSGMP sgmp;

	/** Retry interval in ms */
	private int t_interval;
	/**
	 * Counts timer expiries while OBTAINING. It is reset to 0 each time a fresh OBTAIN sends.
	 */
	private int requestCount;
	/** Next time we will request a KEK */
	private long t_nextRequest;
	/** Last time we received a KEK */
	private final AtomicLong t_lastReceive;
	private static final int MAX_ATTEMPTS = 3;

	/** Default retry interval in milliseconds used until other time parameters are known. */
	static final int T_MAX_INTERVAL = 3000;

	RequestKEKState(DefaultSGMP sgmp) {
		this.sgmp = sgmp;
		t_interval = T_MAX_INTERVAL;
		t_nextRequest = 0;
		requestCount = 0;
		t_lastReceive = new AtomicLong();
	}
	
	@Override
	public void start() {
		state = State.OBTAIN;
		// The retry interval becomes a quarter of the operation's remaining time, but only when
		// that is non-negative and under T_MAX_INTERVAL. For example, 8000 ms gives 2000 ms, while
		// 20000 ms gives 5000, so 3000 is kept.
		int processingTime = sgmp.stackData.sharedConnection.operation.getState().getTimeRemaining(false);
		int interval = processingTime / 4;
		if (processingTime >= 0 && interval < T_MAX_INTERVAL) {
			t_interval = processingTime / 4;
		}
	}

	@Override
	public boolean advance() {
		// A finished cycle whose schedule has passed restarts in this same call.
		if (state == State.COMPLETE && getSchedule() < 0) {
			if (DOF.Log.isLogTrace()) sgmp.logMessage(DOF.Log.Level.TRACE, "Starting request KEK sequence");
			state = State.OBTAIN;
		}
		// A zero T_max means no KEK timing is known yet, so the AS timeout is not checked.
		boolean isTmaxDefined = sgmp.timing.getTMax() != 0;
		boolean ASTimeoutExpired = isTmaxDefined && isMissingAS(System.currentTimeMillis());
		boolean retryFailed = false;
		if (! ASTimeoutExpired) {
			switch (state) {
				case COMPLETE:
				case IDLE:
					break;
				
				case OBTAIN:
					requestCount = 0;
					state = State.OBTAINING;
					schedule(t_interval);
					SGMPKEKOperation.send(sgmp, sgmp.sgmpPermissions.getInitialPermissions());
					return true;
				case OBTAINING:
					// The third expiry (requestCount 3) fails. That allows three sends in total,
					// the OBTAIN send plus two retries, before terminating.
					if (getSchedule() < 0) {
						requestCount++;
						retryFailed = requestCount >= MAX_ATTEMPTS;
						if (!retryFailed) {
							schedule(t_interval);
							SGMPKEKOperation.send(sgmp, sgmp.sgmpPermissions.getInitialPermissions());
							return true;
						}
					}
					break;
				default:
					break;
				
			}
		}
		// Both the AS timeout and exhausted retries end the SGMP. In every non-sending path the
		// method returns false.
		if (ASTimeoutExpired || retryFailed) {
			sgmp.terminate(new DOFSecurityException(400, "Failed to authenticate with the AS."));
		}
		return false;
	}
	
	/**
	 * Schedules next request interval.
	 * Call this once T_min and T_max are known.  It will reset the next request
	 * time.
	 *
	 */
	public void schedule() {
		// A manager refreshes from T_min, anyone else from T_max. For example, T_max 60000 with
		// scale 2 and lead 5000 schedules 25000 ms. A negative result makes the request due at
		// once.
		int baseTime = sgmp.stateMachine.isManager() ?
				sgmp.timing.getTMin() :
				sgmp.timing.getTMax();
		
		// we normally only want a percentage of the overall time to optimize resource usage
		baseTime /= sgmp.getTimingScale();

		/** Schedule next KEK request this many milliseconds before we need to get a new KEK request */
		schedule(baseTime - sgmp.getKekLeadTime());
	}
	
	/**
	 * Schedules next request to occur after the given number of milliseconds.
	 * 
	 * @param milliseconds Milliseconds until next request
	 */
	@Override
	public void schedule(int milliseconds) {
		if (DOF.Log.isLogTrace()) sgmp.logMessage(DOF.Log.Level.TRACE, 
				"Will request KEK in " + milliseconds + " milliseconds");
		t_nextRequest = OALCore.currentTimeMillis() + milliseconds;
	}
	
	/**
	 * Returns the number of milliseconds until the next KEK request should happen
	 * @return milliseconds
	 */
	@Override
	public int getSchedule() {
		// A negative value means the request is already due.
		return (int)(t_nextRequest - OALCore.currentTimeMillis());
	}

	public void resetLastReceive() {
		t_lastReceive.set(OALCore.currentTimeMillis());
	}
	
	/**
	 * True once the time since the last KEK reaches T_max / scale. Until resetLastReceive() is
	 * called, t_lastReceive is 0, so any real clock counts as missing.
	 */
	private boolean isMissingAS(long now) {
		return (now - t_lastReceive.get()
				>= sgmp.timing.getTMax() / sgmp.getTimingScale());
	}

	/**
	 * Schedules next request to randomly occur after the given range in milliseconds.
	 * The random delay only applies to group members.
	 * @param rangeInMS Milliseconds range until next request
	 */
	public void scheduleRandom(int rangeInMS) {
		// nextInt needs a positive bound. A range of 1 always yields a delay of 0.
		if (rangeInMS <= 0) {
			rangeInMS = 1;
		}
		long now = OALCore.currentTimeMillis();
		int delay = 0;
		// Non-members get delay 0, which means a request now unless one is already due.
		if (sgmp.stateMachine.getGroupRole() == DefaultSGMP.GroupRole.MEMBER) {
			delay = EncryptionUtil.getRandom().nextInt(rangeInMS);
		}

		// Reset the next request schedule only if the new interval is sooner
		// than the current schedule
		if (t_nextRequest > now + delay) {
			if (DOF.Log.isLogTrace()) sgmp.logMessage(
					DOF.Log.Level.TRACE,
					"Will request a new KEK in " + delay +
					" milliseconds, range=" + rangeInMS);
			schedule(delay);
		} else {
			if (DOF.Log.isLogTrace()) sgmp.logMessage(
					DOF.Log.Level.TRACE,
					"Tried to schedule a KEK request, but already scheduled sooner in " +
					(t_nextRequest - now) +
					" milliseconds, range=" + rangeInMS);
		}
	}
	
	/**
	 * Checks if REQUESTING_KEK is complete for the current epoch
	 * @return True if complete
	 */
	public boolean isComplete() {
		return state == State.COMPLETE;
	}

	/**
	 * Sets that REQUESTING_KEK is complete for the current epoch
	 */
	public void setComplete() {
		state = State.COMPLETE;
	}

	@Override
	public String toString() {
		return "RequestKEKState{" +
				"state=" + state +
				", t_interval=" + t_interval +
				", requestCount=" + requestCount +
				", haveTMax=" + (sgmp.timing.getTMax() != 0) +
				", t_nextRequest=" + (getSchedule() > 0 ? getSchedule() + "ms" : "(expired)") +
				", t_term=" + (sgmp.timing.getTMax() / sgmp.getTimingScale()
				- (System.currentTimeMillis() - t_lastReceive.get())) +
				", t_lastReceive=" + (t_lastReceive.get() > 0 ? System.currentTimeMillis() - t_lastReceive.get() + "ms" : "N/A") +
				'}';
	}
}
