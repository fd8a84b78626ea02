/*
 * Defines what a connection-bound operation processor exposes: its core, node, protocol stack,
 * configuration and state, plus a check that matches packet data to it.
 */
package org.calrarex.internal.core;

import org.calrarex.internal.protocol.ConnectionStack;
import org.calrarex.internal.protocol.PacketData;
import org.calrarex.oal.DOFConnection;

public interface OALChannel extends OperationProcessor {
    OALCore getCore();

    ConnectionStack getStack();

    boolean isConnected();

    DOFConnection.Config getConfig();

    OALConnection.State getState();

    OALNode getNode();

    boolean isSameAs(PacketData data);
}
