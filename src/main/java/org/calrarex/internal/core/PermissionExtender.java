/*
 * Obtains missing permissions from a channel's authentication layer before a queue of operations
 * is processed, running as a pooled task. run gathers permissions lacking a scope from other
 * queued extenders with the same direction, auth layer and channel, then adds this op's own. It
 * asks for them in a single extend call. When the auth layer reports completion,
 * ExtendCompleteListener reprocesses the queue whatever the outcome.
 */
package org.calrarex.internal.core;

import org.calrarex.internal.protocol.AuthenticationLayer;
import org.calrarex.internal.util.AsyncRunnable;
import org.calrarex.oal.security.DOFPermission;
import org.calrarex.oal.security.DOFPermissionSet;

class PermissionExtender extends AsyncRunnable {

	private final OALChannel channel;
	private final AuthenticationLayer authLayer;
	private final OALOperation op;
	private final OALOperation.Queue queue;
	private final boolean isOutbound;
	private final ExtendPermissionTaskQueue taskQueue;

	PermissionExtender(final OALOperation.Queue queue, final OALOperation op,
	                   final OALChannel channel, final boolean outbound,
	                   final ExtendPermissionTaskQueue extendPermissionTaskMap) {

		this.queue = queue;
		this.op = op;
		this.channel = channel;
		// consolidateQueue matches other tasks by reference to this auth layer.
		this.authLayer = channel.getStack().getAuthenticationLayer();
		this.isOutbound = outbound;
		this.taskQueue = extendPermissionTaskMap;
	}

	public void run() {
		DOFPermissionSet.Builder permissionSetBuilder = consolidateQueue();

		final OperationProcessor proc;
		// May stay null when the op has no source; passed to the extend call as is.
		if (op.getSource() != null) {
			proc = op.getSource().getOperationProcessor();
		} else {
			proc = null;
		}

		if (isOutbound) {
			for (final DOFPermission p : op.getRequiredOutboundPermissions(channel)) {
				// Only permissions with no existing outbound scope are requested.
				if (authLayer.getOutboundScope(p) == null) {
					permissionSetBuilder.addPermission(p);
				}
			}

			//if we're also a router, we might pass an op to our router Observer who isn't happy
			if (channel.getCore().isRouter()) {
				// A router core also requests the general binding permissions it lacks.
				for (final DOFPermission p : OALBridge.GENERAL_BINDING_PERMS.getPermissions()) {
					if (authLayer.getOutboundScope(p) == null) {
						permissionSetBuilder.addPermission(p);
					}
				}
			}

			final DOFPermissionSet permissionsToObtain = permissionSetBuilder.build();
			// An empty set sends no request, so no listener fires and this task does not reprocess
			// the queue.
			if (!permissionsToObtain.getPermissions().isEmpty()) {
				authLayer.extendOutboundPermission(permissionsToObtain, proc, new ExtendCompleteListener());
			}

		} else if (authLayer.isInboundExtendResponsible()) {
			// Only execute an extendInboundPermission if we are responsible.
			for (final DOFPermission p : op.getRequiredInboundPermissions(channel, null)) {
				// Inbound permissions are gathered only when this auth layer is responsible for
				// inbound extension; otherwise run requests nothing.
				if (authLayer.getInboundScope(p) == null) {
					permissionSetBuilder.addPermission(p);
				}
			}

			final DOFPermissionSet permissionsToObtain = permissionSetBuilder.build();
			if (!permissionsToObtain.getPermissions().isEmpty()) {
				authLayer.extendInboundPermission(permissionsToObtain, proc, new ExtendCompleteListener());
			}
		}
	}

	private class ExtendCompleteListener implements OALOperation.CompleteListener {
		public void complete(final OALOperation opParam, final Exception e) {
			try {
				// Any ProcessException is dropped here, and e is not inspected.
				queue.process();
			} catch (final OALOperation.ProcessException pe) {
				// do nothing because we already tried to set complete to the queued operations
			}
		}
	}

	public String getName() {
		return op.getState().getCore().getName() + "-" + OALCore.getSimpleName(this, true);
	}

	private DOFPermissionSet.Builder consolidateQueue() {
		final DOFPermissionSet.Builder permissionSetBuilder = new DOFPermissionSet.Builder();
		// Number of permissions gathered from the queued tasks so far
		int opCount = 0;

		// Locking taskQueue keeps the task list fixed while it is scanned.
		synchronized (taskQueue) {

nextTask:

			for (final Runnable thisRunnable : taskQueue.getTasks()) {
				if (!(thisRunnable instanceof PermissionExtender)) {
					continue nextTask;
				}

				final PermissionExtender extendPermissionTask = (PermissionExtender) thisRunnable;

				// Auth layer and channel are matched by identity, and direction must agree.
				if (extendPermissionTask.isOutbound == isOutbound
						&& extendPermissionTask.authLayer == authLayer
						&& extendPermissionTask.channel == channel) {
					if (isOutbound) {
						for (final DOFPermission p : extendPermissionTask.op.getRequiredOutboundPermissions(channel)) {
							if (authLayer.getOutboundScope(p) == null) {
								permissionSetBuilder.addPermission(p);
								opCount++;
							}
						}
					} else {
						// Only execute an extendInboundPermission if we are
						// responsible.
						if (authLayer.isInboundExtendResponsible()) {
							for (final DOFPermission p : extendPermissionTask.op.getRequiredInboundPermissions(channel, null)) {
								if (authLayer.getInboundScope(p) == null) {
									permissionSetBuilder.addPermission(p);
									opCount++;
								}
							}
						}
					}
				}

				// opCount counts permissions added, checked once per task, so a single task can
				// push it well past 30 before the scan stops.
				if (opCount > 30) {
					break;
				}
			}

			return permissionSetBuilder;
		}
	}

}
