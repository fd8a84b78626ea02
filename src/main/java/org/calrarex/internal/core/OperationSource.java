package org.calrarex.internal.core;

import org.calrarex.oal.DOFObjectID;
import org.calrarex.oal.security.DOFPermission;

/**
 * The origin of an operation. Responses go back through it, and it is compared with other sources
 * to choose the better route.
 */
public interface OperationSource {

	/**
	 * Sends the response for the given operation back through this source.
	 */
	void sendResponse(OALOperation op);

	/**
	 * Returns true if the processor equals this the same processor as this source is bound
	 * @param proc
	 * @return true if this processor supplied this source
	 */
	boolean isSameAs(OperationProcessor proc);

	/**
	 * Returns true if this source is the same source as the passed source
	 * @param src
	 * @return
	 */
	boolean isSameAs(OperationSource src);

	/**
	 * Return true if operation source is at a better level then this operation source.
	 * @param alt
	 * @return
	 */
	boolean isBetter(OperationSource alt);

	/**
	 * Return the associated scope for the permission.
	 * @param p
	 * @return
	 */
	OALSecurityScope getInboundScope(DOFPermission p);

	/**
	 * The source ID applied to objects that arrive through this source.
	 */
	DOFObjectID.Source getInboundSourceID();

	/**
	 * Get the name of this operation source.
	 * @return
	 */
	String getName();

	/**
	 * Get the operation processor associated with this operation source.
	 * @return
	 */
	OperationProcessor getOperationProcessor();

	/**
	 * Return true if the OALSecurityScope is compatible with the Operation Source.
	 * @param scope
	 * @return
	 */
	boolean isCompatible(OALSecurityScope scope);
}
