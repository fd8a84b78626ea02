/*
 * Pluggable transport: it opens connections and starts servers that report to a TransportHandler,
 * gives min and max message sizes per connection type, classifies addresses, and is torn down by
 * destroy.
 */
package org.calrarex.transport;

import org.calrarex.oal.DOFAddress;
import org.calrarex.oal.DOFConnection;
import org.calrarex.oal.DOFServer;

public interface Transport {

	/**
	 * May return null; GroupTransport does so when the context has neither a related server nor a
	 * related connection.
	 */
	Connection open(ConnectionConfig connConf, DOFAddress peerAddress, TransportHandler transportHandler, DOFConnection.Type connType, ConnectionCallback context)
			throws Exception;

	Server start(ServerConfig servConf, DOFAddress orgServAddress, TransportHandler transportHandler, DOFServer.Type servType, Server relatedServer, ServerCallback context) throws Exception;

	int getMaxSize(DOFConnection.Type connType);

	int getMinSize(DOFConnection.Type connType);

	void destroy();

	DOFAddress.Type getAddressType(final DOFAddress testAddress);
}
