package org.calrarex.oal;

/**
 * A route to a provider: which object provides which interface, and how far away it is. Routes
 * order by total distance, the nearest first.
 *
 * @see DOFSystem.RouteListener
 */
public abstract class DOFRouteInfo implements Comparable<DOFRouteInfo>
{
    /**
     * The change a route listener is told about.
     */
    public enum State
    {
        /** The route is new. */
        ADDED,
        /** The route is gone. */
        REMOVED,
        /** The route is still there but has changed. */
        CHANGED
    }

    /**
     * Only the library creates routes.
     */
    protected DOFRouteInfo()
    {
    }

    /**
     * Gets the ID of the providing object.
     *
     * @return the object ID.
     */
    public abstract DOFObjectID getProviderID();

    /**
     * Gets the ID of the provided interface.
     *
     * @return the interface ID.
     */
    public abstract DOFInterfaceID getInterfaceID();

    /**
     * Gets the number of stream hops to the provider.
     *
     * @return the stream distance.
     */
    public abstract int getStreamDistance();

    /**
     * Gets the number of datagram hops to the provider.
     *
     * @return the datagram distance.
     */
    public abstract int getDatagramDistance();

    /**
     * Gets the state of the connection the route goes through.
     *
     * @return the connection state, or null for a provider in this DOF.
     */
    public abstract DOFConnection.State getConnectionState();

    /**
     * Gets the address of the provider.
     *
     * @return the address, or null when none is known.
     */
    public abstract DOFAddress getProviderAddress();
}
