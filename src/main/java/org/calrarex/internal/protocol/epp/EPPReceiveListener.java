/*
 * Callback that is handed the packet data of a received secure packet.
 */
package org.calrarex.internal.protocol.epp;

import org.calrarex.internal.protocol.PacketData;

public interface EPPReceiveListener {

    void securePacketReceived(PacketData packetData);
}
