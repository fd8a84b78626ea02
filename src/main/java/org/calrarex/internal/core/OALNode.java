package org.calrarex.internal.core;

import org.calrarex.oal.DOFAddress;

/**
 * A node is where a packet comes from or goes to: a peer address reached over a channel, a peer
 * address reached over a server, or a local object. Nodes are immutable.
 */
public final class OALNode
{
    private final OALChannel channel;
    private final SharedServer server;
    private final OALObject object;
    private final DOFAddress address;

    /**
     * A node reached over a channel.
     *
     * @param channel the channel that reaches the node.
     * @param address the address of the node, or null.
     */
    public OALNode(OALChannel channel, DOFAddress address)
    {
        this(channel, null, null, address);
    }

    /**
     * A node that is a local object; it has neither a channel nor a server.
     *
     * @param object the local object.
     * @param address the address of the node, or null.
     */
    public OALNode(OALObject object, DOFAddress address)
    {
        this(null, null, object, address);
    }

    private OALNode(OALChannel channel, SharedServer server, OALObject object, DOFAddress address)
    {
        this.channel = channel;
        this.server = server;
        this.object = object;
        this.address = address;
    }

    /**
     * A node reached over a server; its channel is a SharedServer.Connection over the node itself.
     */
    private OALNode(SharedServer server, DOFAddress address)
    {
        this.server = server;
        this.object = null;
        this.address = address;
        this.channel = new SharedServer.Connection(this);
    }

    /**
     * Creates a node reached over a server. Its channel is a SharedServer.Connection, so packets
     * to it are sent on the server's stack.
     *
     * @param server the server that reaches the node.
     * @param address the address of the node.
     * @return the node.
     */
    public static OALNode createOALNodeWithServer(SharedServer server, DOFAddress address)
    {
        return new OALNode(server, address);
    }

    public DOFAddress getAddress()
    {
        return address;
    }

    /**
     * @return the channel that reaches the node (a SharedServer.Connection for a server node), or
     *         null for object nodes.
     */
    public OALChannel getChannel()
    {
        return channel;
    }

    /**
     * @return the server that reaches the node, or null for channel and object nodes.
     */
    public SharedServer getServer()
    {
        return server;
    }

    /**
     * Channel, server and object are compared by identity, the address by value. A server node's
     * channel is made from the server and address, so it is not compared.
     */
    @Override
    public boolean equals(Object o)
    {
        if (this == o)
            return true;
        if (o == null || getClass() != o.getClass())
            return false;
        OALNode other = (OALNode) o;
        if ((server == null && channel != other.channel) || server != other.server || object != other.object)
            return false;
        return (address == null) ? other.address == null : address.equals(other.address);
    }

    @Override
    public int hashCode()
    {
        int result = (channel != null && server == null) ? System.identityHashCode(channel) : 0;
        result = 31 * result + ((server != null) ? System.identityHashCode(server) : 0);
        result = 31 * result + ((object != null) ? System.identityHashCode(object) : 0);
        result = 31 * result + ((address != null) ? address.hashCode() : 0);
        return result;
    }

    @Override
    public String toString()
    {
        return "OALNode[" + address + "]";
    }
}
