/*
 * Immutable connection settings base that names the Transport class they belong to.
 */
package org.calrarex.transport;

import org.calrarex.oal.DOFImmutable;

public abstract class ConnectionConfig implements DOFImmutable {
	public abstract Class< ? extends Transport> getTransport();
}
