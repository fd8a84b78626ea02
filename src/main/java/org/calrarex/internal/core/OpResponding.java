package org.calrarex.internal.core;

/**
 * OpResponding.
 * 
 * Encapsulate the responding state of an operation.
 *
 * Thread safety (instead of using synchronizable collection) will be ensured by synchronizing against the response monitor.
 */
final class OpResponding {
	private final OALOperation op;

	/*-*****************************************************************
	 * Invocation state
	 */

	/** @GuardedBy("responseMonitor") */
	private OALOperation response;
	// the command operation this operation responds to
	/** @GuardedBy("responseMonitor") */
	private OALOperation commandOperation;

	private final Object responseMonitor = new Object();

	public OpResponding(OALOperation op) {
		this.op = op;
	}

	/**
	 * Send a response to this command.
	 * 
	 * <p>
	 * If this operation is locally initiated then queue an acknowledgement event when this response is the
	 * first processed.
	 * </p>
	 * 
	 * If this is a set complete on response then queue that event once the response has been sent.
	 * 
	 * @param response - OALOperation
	 */
	public void respond(OALOperation response) {
		// Only the first response is stored, and only that one triggers the acknowledgement for a
		// locally started operation.
		boolean set = op.setFirstResponse(response);
		response.setCommandOperation(op);

		if (set) {
			if (op.getState().isLocal()) {
				op.queueSetAcknowledged();
			}
		}

		OperationSource source = op.getSource();
		// The response is sent back through the command's source unless it comes from that same
		// source.
		if (source != response.getSource()) {
			source.sendResponse(response);
		}

		// Completion is queued only after the response has been sent.
		if (op.getState().isCompleteOnResponse()) {
			op.asyncSetComplete();
		}
	}

	/*-****************************************************************
	 * Get various attributes of the command operation that this operation
	 * is responding to.
	 */

	public OALOperation getCommandOperation() {
		synchronized (responseMonitor) {
			// Looked up lazily by operation ID. If the lookup returns null, it is tried again on
			// the next call.
			if (commandOperation == null) {
				commandOperation = op.getState().getCore().getOperation(op.getState().getOperationID());
			}
			return commandOperation;
		}
	}

	public void setCommandOperation(OALOperation command) {
		synchronized (responseMonitor) {
			commandOperation = command;
		}
	}

	/*-****************************************************************
	 * First response
	 */
	public boolean setFirstResponse(OALOperation response) {
		// Later responses are not stored and return false.
		synchronized (responseMonitor) {
			if (this.response == null) {
				this.response = response;
				return true;
			}
			return false;
		}
	}

	public OALOperation getFirstResponse() {
		synchronized (responseMonitor) {
			return response;
		}
	}
}
