/*
 * Callback that is handed the packet data of a sent secure packet.
 */
package org.calrarex.internal.protocol.epp;

import org.calrarex.internal.protocol.PacketData;

public interface EPPSendListener {
    void securePacketSent(PacketData packetData);
}
