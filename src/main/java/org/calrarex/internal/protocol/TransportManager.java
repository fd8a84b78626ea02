/*
 * Declares the top-level transport interface, which also acts as a TransportHandler: it is set up
 * with an OALCore and torn down, sends PacketData, opens and closes shared connections, starts and
 * stops shared servers, finds a transport by class and gives source IDs.
 */
package org.calrarex.internal.protocol;

import org.calrarex.internal.core.OALCore;
import org.calrarex.internal.core.SharedConnection;
import org.calrarex.internal.core.SharedServer;
import org.calrarex.oal.DOFException;
import org.calrarex.oal.DOFObjectID;
import org.calrarex.transport.Transport;
import org.calrarex.transport.TransportHandler;

/**
 * Top level manager for the connections
 * 
 */
public interface TransportManager extends TransportHandler
{
	/**
	 * Returns the transport module corresponding to the specified class
	 * @param c
	 */
	public Transport getTransport(Class<? extends Transport> c);
	
	public void init(OALCore core);
	public void destroy();
	public void send(PacketData pd);
	/**
	 * Both open and start declare a plain Exception, so callers must catch any checked failure.
	 */
	public void open(SharedConnection c) throws Exception;
	public void close(SharedConnection c, DOFException ade);

	public void start(SharedServer s) throws Exception;
	public void stop(SharedServer s, DOFException ade);
	public DOFObjectID getSourceID(Object o);
}
