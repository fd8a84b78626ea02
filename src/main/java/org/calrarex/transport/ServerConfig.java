/*
 * Immutable server settings base naming the Transport class they belong to.
 */
package org.calrarex.transport;

import org.calrarex.oal.DOFImmutable;

public abstract class ServerConfig implements DOFImmutable {
	public abstract Class< ? extends Transport> getTransport();
}
