/*
 * Pairs a provider's object ID with the node it was seen on, and reads connection state and
 * address from that node on each call.
 */
package org.calrarex.internal.core;

import org.calrarex.oal.DOFAddress;
import org.calrarex.oal.DOFConnection;
import org.calrarex.oal.DOFObjectID;
import org.calrarex.oal.DOFProviderInfo;

/**
 * Base implementation of DOFProviderInfo.
 */
public class OALProviderInfo implements DOFProviderInfo {

    protected final DOFObjectID providerID;
    public final OALNode node;

    public OALProviderInfo(DOFObjectID providerID, OALNode node) {
        this.providerID = providerID;
        this.node = node;
    }

    public DOFObjectID getProviderID() {
        return providerID;
    }

    public DOFConnection.State getConnectionState() {
        // Null when the provider has no node or the node has no channel yet.
        if (node == null || node.getChannel() == null) {
            return null;
        }
        return node.getChannel().getState();
    }

    public DOFAddress getProviderAddress() {
        if (node == null) {
            return null;
        }
        return node.getAddress();
    }

    public OALNode getNode() {
        return node;
    }
}
