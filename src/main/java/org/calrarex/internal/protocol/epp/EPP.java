/*
 * Declares a versioned protocol layer through which pings, heartbeats, node-down and cancel-all
 * notices, and source lost or found notices for an OperationID under two security scopes are sent.
 * Received secure packets go to an EPPReceiveListener set on it. A SecurityModeLayer can be
 * attached, and getPeerSourceID reports the peer's source identifier.
 */
package org.calrarex.internal.protocol.epp;

import org.calrarex.internal.core.OALNode;
import org.calrarex.internal.core.OALSecurityScope;
import org.calrarex.internal.protocol.OperationID;
import org.calrarex.internal.protocol.ProtocolLayer;
import org.calrarex.internal.protocol.SecurityModeLayer;
import org.calrarex.internal.protocol.VersionedProtocol;
import org.calrarex.oal.DOFObjectID;

public interface EPP extends ProtocolLayer, VersionedProtocol {

    public void setReceiveListener(EPPReceiveListener rcvListener);

    public void setSecureModeLayer(SecurityModeLayer securePresentation);

    public void sendPing(boolean waitForResponse);

    public void sendPing(int timeout);

    public void sendPing(OALNode node);

    public void sendHeartbeat();

    public void sendHeartbeat(OALNode node, boolean waitForResponse);

    public void sendNodeDown();

    public void sendCancelAll();

    public void sendSourceLost(
            OperationID opId, boolean finalUpdate, OALSecurityScope scope, OALSecurityScope secScope);

    public void sendSourceFound(
            OperationID opId, OALSecurityScope scope, OALSecurityScope secScope);

    public DOFObjectID.Source getPeerSourceID();
}
