package org.calrarex.oal;

import java.io.Serializable;

import org.calrarex.transport.Transport;

/**
 * Represents the object address.
 * <ul>
 * <li>{@link Type#UNICAST} - type represents a direct unicast address.</li>
 * <li>{@link Type#MULTICAST} - type represents a multicast address.</li>
 * <li>{@link Type#BROADCAST} - type represents a broadcast address.</li>
 * </ul>
 **/
public abstract class DOFAddress implements DOFImmutable, Serializable {
    /**
     * Fixed so that serialized addresses stay readable across builds. Changing it makes previously
     * written instances fail to deserialize with InvalidClassException.
     */
    private static final long serialVersionUID = 4081818343749687364L;

    /**
     * This defines the supported types associated with the @DOFAddress class.
     * <ul>
     * <li>{@link Type#UNICAST} - type represents a direct unicast address.</li>
     * <li>{@link Type#MULTICAST} - type represents a multicast address.</li>
     * <li>{@link Type#BROADCAST} - type represents a broadcast address.</li>
     * </ul>
     */
    public enum Type {
        /**
         * The Type#UNICAST identifies the address type as a direct unicast.
         */
        UNICAST,
        /**
         * The Type#BROADCAST identifies the address type as an Internet
         * Protocol (IP) broadcast. A broadcast datagram is sent to all devices
         * on an IP subnet. Transports supporting broadcast types must determine
         * the broadcast IP address of a device.
         */
        BROADCAST,

        /**
         * The Type#MULTICAST identifies the address type as a multicast. A
         * multicast datagram is sent to a combination of IP address and port.
         */
        MULTICAST,
    }

    /**
     * Get the address type
     *
     * @return type
     */
    public abstract Type getAddressType();

    /**
     * Get the transport type
     *
     * @return the transport class associated with this object
     */
    public abstract Class<? extends Transport> getTransport();

    /**
     * Get the address object
     *
     * @return address
     */
    public abstract Object getAddress();

}
