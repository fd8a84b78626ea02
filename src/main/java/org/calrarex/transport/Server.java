/*
 * Describes an endpoint started by a Transport: start and stop, its address, handler and callback
 * context, an optional related server, and direct sends to an address.
 */
package org.calrarex.transport;

import org.calrarex.oal.DOFAddress;
import org.calrarex.oal.DOFException;
import org.calrarex.oal.DOFServer;

public interface Server {

	void stop(DOFException servEx);

	void start();

	int getConnectionCount();

	DOFAddress getAddress();

	TransportHandler getHandler();

	ServerCallback getContext();

	DOFServer.Type getServerType();

	/**
	 * GroupConnection sends through this related server in preference to the server itself when
	 * one is set.
	 */
	Server getRelatedServer();

	int send(DOFAddress toAddress, byte[] targetBuffer, int i, int j) throws Exception;

	boolean isHandleAsync();

	boolean isSecure();

	ConnectionConfig getConnectionConfig(DOFAddress peerAddress);
}
