package org.calrarex.internal.core;

import org.calrarex.internal.util.ConditionWaiter;
import org.calrarex.internal.util.WaitCondition;
import org.calrarex.oal.DOFErrorException;
import org.calrarex.oal.DOFException;
import org.calrarex.oal.DOFOperation;

/**
 * OpCompletion.
 * 
 * A very small class to encapsulate the completion state of an OAL operation.
 */
final class OpCompletion {
	private final OALOperation op;

	private volatile boolean isAcknowledged = false;
	private volatile boolean isComplete = false;

	public OpCompletion(OALOperation op) {
		this.op = op;
	}

	public boolean isComplete() {
		return isComplete;
	}

	/*-****************************************************************
	 * Public set complete operations
	 */

	/**
	 * Set operation complete. This will set the completion state of the operation and notify all interested parties.
	 */
	public void setComplete() {
		if (op.isComplete()) {
			return;
		}
		// Pending is cleared and the queue stopped before the flag check, so a repeat call still
		// stops remaining queued tasks.
		op.clearPending();
		op.stopQueue();

		// If we're already marked complete, do nothing
		if (isComplete) {
			return;
		}
		// The flag is set before notifyAll under stateMonitor, so woken waiters see it. Later
		// calls return above, so cleanupOperation runs once per call sequence.
		isComplete = true;
		synchronized (op.stateMonitor) {
			op.stateMonitor.notifyAll();
		}

		op.getState().getCore().cleanupOperation(op);
	}

	public void waitComplete(int timeout) throws DOFException {
		// After the wait, a stored exception takes priority. Error 257 is raised only when there
		// is no exception and the operation is not complete.
		ConditionWaiter.waitForCondition(new CompleteWaiter(op), op.stateMonitor, timeout);
		// Check if the failure was from an exception. If so, throw. Note that we send back the original exception to the client.
		op.checkException();
		// Not complete? Then we timed out.
		if (!op.isComplete()) {
			throw new DOFErrorException(257);
		}
	}

	private static class CompleteWaiter implements WaitCondition {
		private final DOFOperation op;

		CompleteWaiter(DOFOperation op) {
			this.op = op;
		}

		public boolean isDoneWaiting() {
			return op.isComplete();
		}
	}

	public boolean isAcknowledged() {
		return isAcknowledged;
	}

	public void waitAcknowledged(int timeout) throws DOFException {
		// The wait ends on acknowledgement or on completion. Error 264 is raised if the operation
		// is still not acknowledged afterwards.
		ConditionWaiter.waitForCondition(new AcknowledgeWaiter(this), op.stateMonitor, timeout);
		// Check if the failure was from an exception. If so, throw. Note that we send back the original exception to the client.
		op.checkException();

		// Not acknowledged? Then we timed out.
		if (!op.isAcknowledged()) {
			throw new DOFErrorException(264);
		}
	}

	public void setAcknowledged() {
		// Responses and remote operations are never marked acknowledged, so their waiters end only
		// on completion or timeout.
		if (op.getState().isResponse()) {
			return;
		}
		// only a local op can be ACK ed
		if (!op.getState().isLocal()) {
			return;
		}
		if (isAcknowledged) {
			return;
		}

		isAcknowledged = true;
		synchronized (op.stateMonitor) {
			op.stateMonitor.notifyAll();
		}
	}

	private static class AcknowledgeWaiter implements WaitCondition {
		private final OpCompletion opCompletion;

		public AcknowledgeWaiter(OpCompletion opCompletion) {
			this.opCompletion = opCompletion;
		}

		public boolean isDoneWaiting() {
			return opCompletion.isAcknowledged || opCompletion.isComplete;
		}
	}
}
