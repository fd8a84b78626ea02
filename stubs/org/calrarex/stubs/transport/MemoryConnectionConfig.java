// Stand-in for the caller's network transport: connection settings of the in-memory transport (MemoryTransport).
package org.calrarex.stubs.transport;

import java.io.Serializable;

import org.calrarex.oal.DOFAddress;
import org.calrarex.transport.ConnectionConfig;
import org.calrarex.transport.Transport;

/**
 * Connection settings of the in-memory transport, standing in for the socket settings of a
 * caller's network transport. The one setting is the local address the connection binds to: the
 * address its peer sees and answers to. Without one, the transport picks an unused address, as a
 * socket picks an ephemeral port.
 */
public final class MemoryConnectionConfig extends ConnectionConfig implements Serializable {
	private static final long serialVersionUID = -3021868706964525127L;

	private final MemoryAddress localAddress;

	/**
	 * Settings that let the transport pick the local address.
	 */
	public MemoryConnectionConfig() {
		this.localAddress = null;
	}

	/**
	 * @param localAddress the unicast address the connection binds to, or null to let the
	 *        transport pick one.
	 */
	public MemoryConnectionConfig(MemoryAddress localAddress) {
		if (localAddress != null && localAddress.getAddressType() != DOFAddress.Type.UNICAST) {
			throw new IllegalArgumentException("local address is not unicast: " + localAddress);
		}
		this.localAddress = localAddress;
	}

	/**
	 * @return the local address to bind to, or null when the transport picks one.
	 */
	public MemoryAddress getLocalAddress() {
		return localAddress;
	}

	@Override
	public Class< ? extends Transport> getTransport() {
		return MemoryTransport.class;
	}

	@Override
	public int hashCode() {
		return (localAddress == null) ? 0 : localAddress.hashCode();
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj == null || getClass() != obj.getClass()) {
			return false;
		}
		MemoryAddress other = ((MemoryConnectionConfig) obj).localAddress;
		return (localAddress == null) ? other == null : localAddress.equals(other);
	}

	@Override
	public String toString() {
		return "MemoryConnectionConfig[local=" + localAddress + "]";
	}
}
