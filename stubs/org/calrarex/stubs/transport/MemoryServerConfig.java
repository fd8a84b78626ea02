// Stand-in for the caller's network transport: server settings of the in-memory transport (MemoryTransport).
package org.calrarex.stubs.transport;

import java.io.Serializable;

import org.calrarex.transport.ServerConfig;
import org.calrarex.transport.Transport;

/**
 * Server settings of the in-memory transport, standing in for the listener settings of a caller's
 * network transport. An in-memory server needs nothing beyond its address and type, which the
 * DOFServer config carries, so this only names the transport; all instances are equal.
 */
public final class MemoryServerConfig extends ServerConfig implements Serializable {
	private static final long serialVersionUID = 8530254938409473551L;

	@Override
	public Class< ? extends Transport> getTransport() {
		return MemoryTransport.class;
	}

	@Override
	public int hashCode() {
		return MemoryServerConfig.class.hashCode();
	}

	@Override
	public boolean equals(Object obj) {
		return obj != null && getClass() == obj.getClass();
	}

	@Override
	public String toString() {
		return "MemoryServerConfig";
	}
}
