package org.calrarex.internal.core;

import java.util.concurrent.atomic.AtomicLong;

import org.calrarex.internal.protocol.PacketData;
import org.calrarex.internal.util.AsyncRunnable;
import org.calrarex.oal.DOF;

/**
 * Tracks whether a remote operation's source has been lost or found. It also sends at most one
 * flood or proxy source-lost message per episode.
 */
final class OpSourcing {

	private final int SOURCE_LOST_MAX_TIMEOUT = 16 * 1000;
	private final Object sourceLostMonitor = new Object();
	private final Object timeoutMonitor = new Object();
	private final OALOperation op;
	private final AtomicLong proxySourceLostTime = new AtomicLong(); // Set if source lost and we are in ack recovery
	private final AtomicLong sourceLostExpirationSave = new AtomicLong();
	private volatile boolean isSourceLost = false;
	private boolean isProxyForwarded = false;

	private boolean isFloodedForwarded = false;

	/**
	 * Create a operation source object for a DOF Operation.
	 * @param op
	 */
	public OpSourcing(final OALOperation op) {
		this.op = op;
	}

	public boolean isSourceLost() {
		return isSourceLost;
	}

	/**
	 * Return if there is a proxy source lost in effect.
	 * The proxy is SOURCE_LOST_MAX_TIMEOUT milliseconds
	 * in the past.  Used for the sourceLost operation.
	 * @return true if a source lost is in effect.
	 */
	public boolean isProxySourceLost() {
		// A zero proxySourceLostTime makes the difference far above 16000 ms, so no proxy state is
		// in effect.
		return (System.currentTimeMillis() - proxySourceLostTime.get()) <= SOURCE_LOST_MAX_TIMEOUT;
	}

	public OperationSource getSource() {
		return op.getState().getSource();
	}

	/**
	 * Returns true if the op state was sourced from the op processor.
	 * @param sender
	 * @return
	 */
	public boolean isSourcedFrom(final OperationProcessor sender) {
		return op.getState().getCore().isSourcedFrom(op, sender);
	}

	/**
	 * Check to see if the input op is compatible with this operation. If alt is
	 * a better source, add the better routing information to this operation.
	 *
	 * @param alt the alternate source for this operation
	 */
	public void checkForBetterSource(final OALOperation alt) {
		if (alt.getClass() == op.getClass() && !alt.isExpired()) {
			synchronized (sourceLostMonitor) {
				// While the source is lost, any compatible and unexpired alternate is treated as
				// the source being found.
				if (isSourceLost() || isProxySourceLost()) {

					op.sourceFound(alt.getSource(), alt);

				} else if (alt.getSource() != null &&
						!op.getSource().isSameAs(alt.getSource()) &&
						alt.getSource().isBetter(op.getSource())) { // compare sources
					op.getState().getCore().operationSourceChanged(op, alt.getSource());
					op.getState().setSource(alt.getSource());
					// The sequence is taken from the same alternate as the new source, so both
					// stay in step.
					op.getState().setSequence(alt.getState().getSequence());
					op.setPacketData((PacketData) alt.getSource());

					op.sourceChanged(alt);
				}
			}
		}
	}

	/**
	 * Process a source found either from a received source found packet or
	 * when an alternate operation shows up with a source.
	 *
	 * Realize that the op's source may or may not be null and that a source can
	 * be found anytime and not just in the isSourceLost state.
	 *
	 * Send source found when a retry occurs with a source that is the same source
	 * as the lost source.
	 *
	 * Call the composed object's source found when the proxy is set or a source found
	 * is received.
	 *
	 * @param sourceSource got from the processor
	 * @param source received from an op.
	 * @return
	 */
	public boolean sourceFound(final OperationSource sourceSource, final OALOperation source) {
		synchronized (sourceLostMonitor) {
			if (isSourceLost || isProxySourceLost()) {
				if (op.isExpired()) {
					return false;
				} else if (isProxySourceLost()) {
					// Only the proxied source ends the proxy state. A retry (a non-null source)
					// shows that the source is already back, so SOURCE_FOUND is not sent.
					if (sourceSource.isSameAs(op.getSource())) {
						if (source == null) {
							if (DOF.Log.isLogTrace()) {
								DOF.Log.message("OPSourcing", DOF.Log.Level.TRACE, "Source Found while in proxy source lost: " + op + " sending SOURCE_FOUND");
							}

							op.getState().getCore().sendSourceFound(sourceSource, op);
						} else if (DOF.Log.isLogTrace()) {
							DOF.Log.message("OPSourcing", DOF.Log.Level.TRACE, "Source Found while in proxy source lost: " + op + ". Received retry, so not sending SOURCE_FOUND");
						}

						proxySourceLostTime.set(0);
						isFloodedForwarded = false;
						isProxyForwarded = false;
					}

					return false;
				}

				op.getState().getCore().operationSourceChanged(op, sourceSource);

				if (!op.getSource().isSameAs(sourceSource)) {
					op.getState().setSource(sourceSource);
					op.setPacketData((PacketData) sourceSource);
				}

				if (sourceLostExpirationSave.get() > 0) {
					// The remaining time is the saved value minus now. If it is zero or negative,
					// a 4000 ms timeout is used.
					int remaining = (int) (sourceLostExpirationSave.get() - System.currentTimeMillis());

					if (remaining <= 0) {
						remaining = 4000; //set a four second timeout if we didn't have enough time
					}

					op.setTimeoutLocal(remaining);
				}

				if (DOF.Log.isLogTrace()) {
					DOF.Log.message("OpSourcing", DOF.Log.Level.TRACE, "Source Found: " + op);
				}

				isSourceLost = false;
				proxySourceLostTime.set(0);

				// Set the flooded forwarded flag to false in case there is a replacement source lost in the future.
				isFloodedForwarded = false;

				return true;
			}
		}

		return false;
	}

	/**
	 * Processes a source lost event for the operation.
	 *
	 * @param sourceSource the operation source that has disappeared
	 */
	public void sourceLost(final OperationSource sourceSource) {
		synchronized (sourceLostMonitor) {
			// Local operations never enter the source-lost state.
			if (op.getState().isLocal()) {
				return;
			} else if (isSourceLost) {
				return;
			} else if (op.isSetCompleteQueued() || op.isComplete() || op.isExpired()) {
				return;
			}

			// Only the op's current source triggers a full source lost. Any other source falls
			// through to the proxy path, unless a proxy is already active within 16 s.
			if (sourceSource != null && sourceSource.isSameAs(op.getSource())) {
				if (DOF.Log.isLogTrace()) {
					DOF.Log.message("OpSourcing", DOF.Log.Level.TRACE, "Source Lost: " + op);
				}

				isSourceLost = true;
				proxySourceLostTime.set(0);
			} else if (isProxySourceLost()) {
				return;
			}
		}

		// Timeout changes are made outside sourceLostMonitor and under timeoutMonitor.
		if (isSourceLost) { // outside the sourceLostMonitor synchronized block
			// See if the op's timeout is less than the max source lost timeout.
			synchronized (timeoutMonitor) {
				// Grace is subtracted first. For example, 60000 remaining with 5000 grace leaves
				// 55000, which is over 16000, so the timeout is shortened.
				final int remaining = op.getTimeRemaining() - op.getState().getGrace();

				if (remaining > SOURCE_LOST_MAX_TIMEOUT) {
					sourceLostExpirationSave.set(op.getState().getExpiration());

					if (op.getState().isLocal()) {
						op.setTimeoutLocal(SOURCE_LOST_MAX_TIMEOUT);
					} else {
						op.setTimeoutLocal(12000);
					}
				} else {
					sourceLostExpirationSave.set(op.getState().getExpiration());
				}
			}
		}

		synchronized (sourceLostMonitor) {
			if (isSourceLost) {
				// One flood per loss. sourceFound clears the flag so a later loss can flood again.
				if (!isFloodedForwarded) {
					isFloodedForwarded = true;
					// Flood Source Lost Message
					op.getState().getCore().getThreadPool().submit(new AsyncRunnable() {
						@Override
						public void run() {
							if (DOF.Log.isLogTrace()) {
								DOF.Log.message("OpSourcing", DOF.Log.Level.TRACE, "Flooding Source Lost: " + "source=" + sourceSource + " op=" + op);
							}
							op.getState().getCore().floodSourceLost(sourceSource, op.getState().getOperationID(), op.getState().isFlooded());
						}

						@Override
						public String getName() {
							return op.getState().getCore().getName() + "-floodSourceLost";
						}
					});
				}
			} else { // send proxy source lost
				if (!isProxyForwarded) {
					// One directed message per proxy episode. The flag is cleared when the proxied
					// source is found again.
					isProxyForwarded = true;
					proxySourceLostTime.set(System.currentTimeMillis());

					// Send directed Source Lost Message.
					op.getState().getCore().getThreadPool().submit(new AsyncRunnable() {
						@Override
						public void run() {
							if (DOF.Log.isLogTrace()) {
								DOF.Log.message("OpSourcing", DOF.Log.Level.TRACE, "Send Proxy source lost: " + "source=" + op.getSource() + " op=" + op);
							}
							op.getState().getCore().sendSourceLost(op.getSource(), op);
						}

						@Override
						public String getName() {
							return op.getState().getCore().getName() + "-sendSourceLost";
						}
					});
				}

			}
		}
	}
}
