package org.calrarex.internal.protocol.sgmp;

import org.calrarex.internal.core.OALPoint;
import org.calrarex.internal.protocol.AuthenticationLayer;
import org.calrarex.internal.protocol.ConnectionStack;
import org.calrarex.internal.protocol.PacketData;
import org.calrarex.oal.DOFAddress;

/**
 * Group management services provided on top of an <code>AuthenticationLayer</code>.
 * 
 */
public interface SGMP extends AuthenticationLayer {

	/**
	 * Sends a packet through the hub.
	 * 
	 * @param stack stack sending the packet.
	 * @param packet the packet to send.
	 */
	void hubSend(ConnectionStack stack, PacketData packet);

	/**
	 * Points are looked up and removed by DOFAddress.
	 */
	OALPoint getPoint(DOFAddress address);

	void removePoint(DOFAddress address);

	void hubSendFinished();

	/**
	 * Returns an object used as a lock by the SGMP implementation.
	 */
	Object getMonitor();

}
