/*
 * Receives events from transports: connections opening and closing, servers starting and stopping,
 * and buffers received on either. ServerBase.cleanupDeadConnections calls closed with a null
 * reason.
 */
package org.calrarex.transport;

import org.calrarex.oal.DOFAddress;
import org.calrarex.oal.DOFException;

public interface TransportHandler {

	void opened(Connection conn) throws Exception;

	void closed(Connection conn, DOFException closeReason);

	void started(Server server) throws Exception;

	void stopped(Server server, DOFException servEx);

	void received(Connection conn, byte[] buf, DOFAddress remoteAddress, DOFAddress.Type sType) throws Exception;

	void received(Server server, byte[] buf, DOFAddress remoteAddress, DOFAddress.Type sType) throws Exception;

	int getReceiveSize(byte[] buf, int offset, int len);

	int getMaxInitialReceiveSize();
}
