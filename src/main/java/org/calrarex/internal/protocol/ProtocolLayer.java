package org.calrarex.internal.protocol;

public interface ProtocolLayer
{	
	/**
	 * Each layer is handed its owning stack here and may fail with EPSException.
	 */
	public void init(ConnectionStack stack) throws EPSException;
	public void destroy();
	
	// called on receiving of a packet
	public void recv(PacketData packetData) throws EPSException;
	// called when a packet needs to go down the stack
	public void send(PacketData packetData) throws EPSException;
	
	// is run when requested
	public void run();
}
