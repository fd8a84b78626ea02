/*
 * An immutable unicast address that pairs a transport-specific address object with its Transport
 * class and a display string. Equality and hashing use only the address object and the transport
 * class, so equal addresses may print differently.
 */
package org.calrarex.internal.core;

import org.calrarex.oal.DOFAddress;
import org.calrarex.transport.Transport;

public class OALAddress extends DOFAddress
{
	private static final long serialVersionUID = -1452003131860322972L;

	/**
	 * Transient, so Java serialization skips it.
	 */
	protected final transient Class<? extends Transport> transport;
	/**
	Never null, as it's used for hashCode/equals.
	 */
	protected final Object address;

	protected final String addressString;

	public OALAddress(Object address, Class<? extends Transport> transport, String addressString)
	{
		if (address == null)
		{
			throw new IllegalArgumentException("address == null");
		}
		if (transport == null)
		{
			throw new IllegalArgumentException("transport == null");
		}

		this.address = address;
		this.transport = transport;
		// A null addressString falls back to address.toString(), which the null check above makes
		// callable.
		this.addressString = (addressString == null) ?  address.toString() : addressString;
	}

	@Override
	public Object getAddress()
	{
		return address;
	}

	@Override
	public Type getAddressType()
	{
		return Type.UNICAST;
	}

	@Override
	public Class<? extends Transport> getTransport()
	{
		return transport;
	}

	@Override
	public String toString()
	{
		return addressString;
	}

	@Override
	public int hashCode()
	{
		// Works out to 961*address.hashCode() + transport.hashCode(); for example, hashes 2 and 3
		// give 1925.
		return (31 * (31 * address.hashCode()) + transport.hashCode());
	}

	@Override
	public boolean equals(Object obj)
	{
		if (this == obj)
		{
			return true;
		}
		else if (obj == null)
		{
			return false;
		}
		else if (getClass() != obj.getClass())
		{
			return false;
		}
		final OALAddress other = (OALAddress) obj;
		if (address == null)
		{
			if (other.address != null)
			{
				return false;
			}
		}
		else if (!address.equals(other.address))
		{
			return false;
		}
		// Class objects are compared by identity.
		if (transport != other.transport)
		{
			return false;
		}
		return true;
	}
}
