/*
 * Wraps an operation as a scheduler task, working out when the scheduler should next wake it and
 * what happens when it runs. getNextTime picks the earliest of the op's remaining time, the next
 * retry deadline and the ack deadline, and may set the one-shot isSuppressRetry flag. runTask
 * creates or refreshes a retry state and hands the op to the core. updateCheck then sorts the op
 * against a previous state into cancelled, timeout, retry or drop, reading and clearing that flag
 * and stamping lastRetryTime on each retry.
 */
package org.calrarex.internal.core;

import java.util.concurrent.atomic.AtomicLong;

import org.calrarex.internal.util.ScheduledTask;
import org.calrarex.oal.DOFOperation;

final class OpScheduledTask implements ScheduledTask {
	public final static int ONE_HOUR = 60 * 60 * 1000;
	private final static int TEN_MINUTES = 10 * 60 * 1000; //10 minutes
	private final static int TWENTY_MINUTES = 20 * 60 * 1000; //20 minutes
	private final static int MIN_OP_GAP = 200;
	private final Object retryStateMonitor = new Object();
	/**
	 * Fixed at construction; the ack deadline is measured from it and startedBefore compares
	 * against it.
	 */
	private final long startTime = System.currentTimeMillis();
	/**
	 * Starts at construction, so the first retry deadline in getNextTime is creation time plus the
	 * retry period.
	 */
	private final AtomicLong lastRetryTime = new AtomicLong(System.currentTimeMillis());
	private final OALOperation op;
	/**
	 * Set by getNextTime when the next wake lands on the ack deadline, and cleared by the next
	 * updateCheck that returns DROP.
	 */
	private volatile boolean isSuppressRetry = false;
	private volatile OALOperation.State retryState;

	OpScheduledTask(final OALOperation op) {
		this.op = op;
	}

	@Override
	public boolean isComplete() {
		return op.isSchedulable() && op.isComplete();
	}

	/**
	 * Compare this op with the previous op in the table. Return how to update
	 * the table entry for the operation.
	 *
	 * @param previousState
	 * @return drop, cancelled, retry, or timeout update type.
	 */
	protected OALOperation.UpdateType updateCheck(final OALOperation.State previousState) {

		// Cancellation wins only while the op is incomplete; a completed op falls through to the
		// expiry and retry checks.
		if (previousState.isCancelled() && !op.isComplete()) {
			return OALOperation.UpdateType.CANCELLED;
		} else if (isExpired()) {
			return OALOperation.UpdateType.TIMEOUT;
		} else { // NOT (cancelled or expired)

			// Stamping lastRetryTime on RETRY pushes the next retry deadline in getNextTime a full
			// period ahead.
			if (!isSuppressRetry && op.getState().compareRetries(previousState)) {
				lastRetryTime.set(System.currentTimeMillis());

				return OALOperation.UpdateType.RETRY;
			} else {
				// Clearing here makes suppression last for a single check.
				isSuppressRetry = false;

				return OALOperation.UpdateType.DROP;
			}
		}
	}

	/**
	 * Return true is this ST was created before the time stamp in the parameter.
	 * @param timeStamp
	 * @return
	 */
	public boolean startedBefore(final long timeStamp) {
		return startTime < timeStamp;
	}

	boolean isRetry() {
		return retryState != null;
	}

	OALOperation.State getRetryState() {
		return retryState;
	}

	protected void setRetryState(final OALOperation.State st) {
		retryState = st;
	}

	private void setRetryTimeout(final int timeout) {
		synchronized (retryStateMonitor) {
			if (retryState != null) {
				retryState.setTimeout(timeout);
			}
		}
	}

	int getTimeRemaining() {
		// Zero once the op is complete, cancelled or queued to complete.
		if (!op.isSetCompleteQueued() && !op.isComplete() && !op.isCancelled()) {
			return op.getState().getTimeRemaining();
		} else {
			return 0;
		}
	}

	/**
	 * Set the new timeout of the operation remotely and locally.
	 *
	 * @param timeout time in milliseconds
	 */
	void setTimeout(final int timeout) {
		// The local expiration and schedule change first; a new retry state is built and the op
		// reprocessed only while its source is not lost.
		setTimeoutLocal(timeout);

		if (!op.isSourceLost()) {
			setRetryState(op.getState().asRetry(timeout));
			setRetryTimeout(timeout);

			op.getState().getCore().process(op);
		}
	}

	void setTimeoutLocal(final int timeout) {
		// Holding op.stateMonitor keeps the completion checks and the timeout change together.
		synchronized (op.stateMonitor) {
			if (!op.isSetCompleteQueued() && !op.isComplete() && !op.isCancelled()) {
				op.getState().setTimeout(timeout);

				op.getState().getCore().updateSchedule(op);
			}
		}
	}

	public boolean isExpired() {
		return op.getState().isExpired() || isAckExpired();
	}

	private boolean isAckExpired() {
		final int ackTimeout = getAckTimeout();
		final long ackExpiration = getAckExpiration();

		// Integer.MAX_VALUE means the op has no control, so there is no ack deadline.
		return  ackTimeout != Integer.MAX_VALUE &&
				System.currentTimeMillis() > ackExpiration &&
				!op.isAcknowledged();
	}

	protected long getAckExpiration() {
		return startTime + getAckTimeout();
	}

	private int getAckTimeout() {
		return op.control != null ?
			op.control.getAckTimeout() :
			Integer.MAX_VALUE;
	}

	@Override
	public long getNextTime() {
		// Long.MAX_VALUE tells the scheduler there is nothing further to wake for.
		if (op.isSchedulable() && !op.isSetCompleteQueued() && !op.isComplete() && !op.isCancelled()) {
			long nxtTime = System.currentTimeMillis();

			if (!op.getState().isLocal()) { // Remote source, just wakeup when the op expires.
				// Never sooner than MIN_OP_GAP: with 50 ms remaining, the wake is 200 ms from now.
				nxtTime += Math.max(MIN_OP_GAP, op.getState().getTimeRemaining());
			} else { // Local Source, check for retries and response time out.
				// Local ops are capped at ONE_HOUR, so with three hours remaining the wake is one
				// hour out.
				nxtTime += Math.max(MIN_OP_GAP, Math.min(op.getState().getTimeRemaining(), ONE_HOUR));

				final DOFOperation.Control opControl = op.control;

				if (opControl != null) {

					// A per-op retry time takes precedence over the control's fixed period.
					final int retry = opControl.getRetryTime() != null ?
						opControl.getRetryTime().getRetryPeriod(op) :
						opControl.getRetryPeriod();

					// Math.max keeps a zero or negative period one millisecond past the last
					// retry; with the last retry at T and a period of 5000, the wake is at most
					// T+5000.
					nxtTime = Math.min(nxtTime, lastRetryTime.get() + Math.max(retry, 1));

					final int ackTimeout = getAckTimeout();
					if (ackTimeout != Integer.MAX_VALUE && !op.isAcknowledged()) {
						final long ackExpiration = getAckExpiration();

						nxtTime = Math.min(nxtTime, ackExpiration);

						// For example, ack timeout 3000 and retry 5000: the wake is startTime+3000
						// and the flag is set, so if the op was acknowledged by then, updateCheck
						// returns DROP instead of RETRY.
						isSuppressRetry = nxtTime == ackExpiration && retry != ackTimeout;
					}
				}
			}

			return nxtTime;
		} else {
			return Long.MAX_VALUE;
		}

	}

	@Override
	public void runTask(final Object param) {
		if (op.isSchedulable() && !op.isSetCompleteQueued() && !op.isComplete()) {
			final OALCore core = (OALCore)param;
			final OALOperation.State opState = op.getState();

			if (opState.isLocal() && !opState.isExpired()) {
				final int remaining =  opState.getTimeRemaining();

				// See if we have already created a retry
				synchronized (retryStateMonitor) {
					// An existing retry only has its timeout refreshed to the remaining time; the
					// nested lock in setRetryTimeout re-enters the same monitor.
					if (retryState != null) {
						setRetryTimeout(remaining);
					} else {
						setRetryState(opState.asRetry());
					}
				}
			}

			// Runs for remote and expired ops as well.
			core.process(op);
		}
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		if (op.getState() != null) {
			// Hashing uses only operation ID and security scope; equals checks more, so equal
			// tasks still hash alike.
			result = prime * result + ((op.getState().getOperationID() == null) ? 0 : op.getState().getOperationID().hashCode());
		}

		result = prime * result + ((op.getSecurityScope() == null)? 0 : op.getSecurityScope().hashCode());


		return result;
	}

	@Override
	public boolean equals(final Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj == null) {
			return false;
		}
		if (getClass() != obj.getClass()) {
			return false;
		}

		final OpScheduledTask other = (OpScheduledTask) obj;

		if (op.getState() == null) {
			if (other.op.getState() != null) {
				return false;
			}
		} else {
			// Equal tasks need the same operation ID, response flag, source and security scope.
			if (!op.getState().getOperationID().equals(other.op.getState().getOperationID())) {
				return false;
			}

			if (op.getState().isResponse() != other.op.getState().isResponse()) {
				return false;
			}

			if (!op.getSource().isSameAs(other.op.getSource())) {
				return false;
			}
		}

		if (op.getSecurityScope() == null) {
			if (other.op.getSecurityScope() != null)
            return false;

		} else if (!op.getSecurityScope().equals(other.op.getSecurityScope())) {
			return false;
		}

		return true;
	}
}
