package org.calrarex.oal;

/**
 * Information about the provider that answered a request.
 */
public interface DOFProviderInfo {

    /**
     * @return the object identifier of the provider.
     */
    public DOFObjectID getProviderID();

    /**
     * @return the state of the connection the answer came over, or null if it came over none.
     */
    public DOFConnection.State getConnectionState();

    /**
     * @return the address of the provider, or null if it is not known.
     */
    public DOFAddress getProviderAddress();
}
