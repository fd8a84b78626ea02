// Stand-in for the caller's network transport: an address of the in-memory transport (MemoryTransport).
package org.calrarex.stubs.transport;

import org.calrarex.oal.DOFAddress;
import org.calrarex.transport.Transport;

/**
 * Address of the in-memory transport, standing in for the address (host and port) of a caller's
 * network transport. A unicast address names one listener or one connection end; a multicast
 * address names a group that any number of datagram servers join. Two addresses are equal when
 * their names and types are equal.
 */
public final class MemoryAddress extends DOFAddress {
	private static final long serialVersionUID = 2613391804538172511L;

	private final String name;
	private final Type type;

	private MemoryAddress(String name, Type type) {
		if (name == null || name.isEmpty()) {
			throw new IllegalArgumentException("name is null or empty");
		}
		this.name = name;
		this.type = type;
	}

	/**
	 * @param name the name of the address.
	 * @return the unicast address of that name.
	 */
	public static MemoryAddress unicast(String name) {
		return new MemoryAddress(name, Type.UNICAST);
	}

	/**
	 * @param name the name of the group.
	 * @return the multicast address of the group of that name.
	 */
	public static MemoryAddress multicast(String name) {
		return new MemoryAddress(name, Type.MULTICAST);
	}

	@Override
	public Type getAddressType() {
		return type;
	}

	@Override
	public Class< ? extends Transport> getTransport() {
		return MemoryTransport.class;
	}

	/**
	 * @return the name of the address.
	 */
	@Override
	public Object getAddress() {
		return name;
	}

	@Override
	public int hashCode() {
		return 31 * name.hashCode() + type.hashCode();
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj == null || getClass() != obj.getClass()) {
			return false;
		}
		MemoryAddress other = (MemoryAddress) obj;
		return name.equals(other.name) && type == other.type;
	}

	@Override
	public String toString() {
		return (type == Type.MULTICAST ? "mem-group:" : "mem:") + name;
	}
}
