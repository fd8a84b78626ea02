/*
 * Describes a transport link to one peer: it sends bytes to an address, closes with a reason, and
 * reports its owning server, event handler, callback context, type and status flags.
 */
package org.calrarex.transport;

import org.calrarex.oal.DOFAddress;
import org.calrarex.oal.DOFConnection;
import org.calrarex.oal.DOFException;

public interface Connection {
	/**
	 * Returns an int count, and GroupTransport's implementation returns numBytes whichever route
	 * it forwards through.
	 */
	int send(DOFAddress toAddress, byte[] targetBuffer, int offset, int numBytes) throws Exception;

	void close(DOFException closeReason);

	DOFAddress getPeerAddress();

	Server getServer();

	TransportHandler getTransport();

	DOFConnection.Type getConnectionType();

	ConnectionCallback getContext();

	void setContext(ConnectionCallback context);

	boolean isHandleAsync();

	boolean isSecure();

	boolean isOpen();

	boolean isPointToPoint();

	ConnectionConfig getConnectionConfig();
}
