package org.calrarex.oal;

import org.calrarex.transport.Transport;
import org.calrarex.transport.group.GroupTransport;

/**
 * The address of a secure group: the transport's address the group is reached at (the multicast
 * address its members share, or for a POINT the unicast address of its hub), together with the ID
 * of the group.
 */
public class DOFGroupAddress extends DOFAddress
{
    private static final long serialVersionUID = 3361204717406526104L;

    private final DOFAddress groupAddress;
    private final DOFObjectID.Authentication groupID;

    /**
     * Creates a group address.
     *
     * @param groupAddress the transport's address of the group (see the class). Must not be null.
     * @param groupID the ID of the group. Must not be null.
     */
    public DOFGroupAddress(final DOFAddress groupAddress, final DOFObjectID.Authentication groupID)
    {
        if (groupAddress == null || groupID == null)
            throw new IllegalArgumentException("DOFGroupAddress: groupAddress == null || groupID == null");
        this.groupAddress = groupAddress;
        this.groupID = groupID;
    }

    /**
     * Get the ID of the group.
     *
     * @return the group ID
     */
    public DOFObjectID.Authentication getGroupID()
    {
        return groupID;
    }

    @Override
    public Type getAddressType()
    {
        return groupAddress.getAddressType();
    }

    @Override
    public Class<? extends Transport> getTransport()
    {
        // A group connection rides on its related server or connection: GroupTransport relays
        // onto the transport of the wrapped address.
        return GroupTransport.class;
    }

    @Override
    public Object getAddress()
    {
        return groupAddress.getAddress();
    }

    @Override
    public boolean equals(final Object obj)
    {
        if (!(obj instanceof DOFGroupAddress))
            return false;
        final DOFGroupAddress other = (DOFGroupAddress) obj;
        return groupAddress.equals(other.groupAddress) && groupID.equals(other.groupID);
    }

    @Override
    public int hashCode()
    {
        return 31 * groupAddress.hashCode() + groupID.hashCode();
    }

    @Override
    public String toString()
    {
        return groupAddress + "/" + groupID;
    }
}
