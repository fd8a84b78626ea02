package org.calrarex.internal.core;

import java.util.ArrayList;
import java.util.Map;

import org.calrarex.oal.security.DOFPermission;

/**
 * Receives operations from the core and reports the security scopes, routing and delivery limits
 * that apply to them.
 */
public interface OperationProcessor {
	void process(final OALOperation op) throws OALOperation.ProcessException;

	/**
	 * Processes a whole queue of operations. Failure is reported the same way as for a single
	 * operation.
	 */
	void process(final OALOperation.Queue queue) throws OALOperation.ProcessException;

	/**
	 * Gets the security scope that is allowed to send operations OUT from the
	 * core.
	 *
	 * @param p a desired permission
	 * @return the scope of the operation
	 */
	OALSecurityScope getOutboundScope(final DOFPermission p);

	OALSecurityScope getOutboundScope();

	/**
	 * Give the auth layer the inbound permission and when complete, queue the
	 * operation for processing.
	 *
	 * @param op
	 * @param perms permissions needed by to receive the op.
	 */
	void obtainInboundPermissionAndProcess(final OALOperation op,
		final ArrayList<DOFPermission> perms);

	/**
	 * Determine whether this Channel is compatible with the provided scope.
	 *
	 * @param scope
	 * @return if the scope is compatible
	 */
	boolean isCompatible(final OALSecurityScope scope);

	/**
	 * The routers attached to this processor, keyed by router class.
	 */
	Map<Class<? extends Router>, Object> getRouters();

	/**
	 * Returns true if this is an OperationProcessor associated only with an internal
	 * Core.
	 *
	 * @return true if this may only interact with an internal Core, false otherwise
	 */
	boolean isInternal();

	/**
	 * Returns true if this OperationProcessor has been destroyed.
	 *
	 * @return true if this OperationProcessor has been destroyed
	 */
	boolean isDestroyed();

	/**
	 * Returns true if this object should receive only directed ops.
	 *
	 * @return true if only directed ops.
	 */
	boolean isDirected();

	boolean isInterestProcessor();
}
