/*
 * Multicast transport with no sockets of its own: open wraps a SharedConnection context in a
 * datagram GroupConnection that forwards sends to an existing server or connection. The class is
 * also its own ConnectionConfig. start and destroy do nothing.
 */
package org.calrarex.transport.group;

import org.calrarex.internal.core.SharedConnection;
import org.calrarex.oal.DOFAddress;
import org.calrarex.oal.DOFException;
import org.calrarex.transport.Connection;
import org.calrarex.transport.ConnectionBase;
import org.calrarex.transport.ConnectionCallback;
import org.calrarex.transport.ConnectionConfig;
import org.calrarex.transport.Server;
import org.calrarex.transport.ServerCallback;
import org.calrarex.transport.ServerConfig;
import org.calrarex.transport.Transport;
import org.calrarex.transport.TransportHandler;

public final class GroupTransport extends ConnectionConfig implements Transport {

	/**
	 * Limits from getMaxSize: STREAM gets the larger one, every other type the datagram one, so
	 * DATAGRAM yields 8192.
	 */
	static final int STREAMING_MTU = 16_000_000;
	static final int DATAGRAM_MTU = 8_192;

	@Override
	public Connection open(ConnectionConfig connConf, DOFAddress peerAddress, TransportHandler transport, org.calrarex.oal.DOFConnection.Type connType, ConnectionCallback context)
			throws Exception {
		GroupConnection conn = null;
		// context must be a SharedConnection or the cast throws. A related server wins over a
		// related connection and its server field becomes the owner.
		if (((SharedConnection) context).getRelatedServer() != null) {
			conn = new GroupConnection(((SharedConnection) context).getRelatedServer().server, peerAddress, transport, context);
		}
		else if (((SharedConnection) context).getRelatedConnection() != null) {
			conn = new GroupConnection(null, peerAddress, transport, context);
		}
		// With neither relation, null is returned and the handler is not told.
		if (conn != null) {
			transport.opened(conn);
		}
		return conn;
	}

	@Override
	public Server start(ServerConfig servConf, DOFAddress orgServAddress, TransportHandler transport, org.calrarex.oal.DOFServer.Type servType, Server relatedServer,
			ServerCallback scbk) throws Exception {
		// nothing to do here
		return null;
	}

	@Override
	public int getMaxSize(org.calrarex.oal.DOFConnection.Type connType) {
		if (connType == org.calrarex.oal.DOFConnection.Type.STREAM) {
			return STREAMING_MTU;
		}
		else {
			return DATAGRAM_MTU;
		}
	}

	@Override
	public int getMinSize(org.calrarex.oal.DOFConnection.Type connType) {
		return 0;
	}

	@Override
	public void destroy() {
		// nothing to do here
	}

	@Override
	public org.calrarex.oal.DOFAddress.Type getAddressType(final DOFAddress testAddress) {
		return org.calrarex.oal.DOFAddress.Type.MULTICAST;
	}

	private static class GroupConnection extends ConnectionBase {

		final Server server;
		final SharedConnection sharedConnection;

		GroupConnection(Server server, DOFAddress peerAddress, TransportHandler transport, ConnectionCallback context) {
			// Always DATAGRAM, whatever connType open received.
			super(server, peerAddress, transport, org.calrarex.oal.DOFConnection.Type.DATAGRAM, context);
			this.server = server;
			this.sharedConnection = (SharedConnection) context;
		}

		@Override
		public int send(DOFAddress toAddress, byte[] targetBuffer, int i, int j) throws Exception {
			// Routing order: the owner's related server, then the context's related connection,
			// then the owner itself; with none, nothing is sent.
			if ((server != null) && (server.getRelatedServer() != null)) {
				server.getRelatedServer().send(toAddress, targetBuffer, i, j);
			}
			else if ((sharedConnection != null) && (sharedConnection.getRelatedConnection() != null)) {
				sharedConnection.getRelatedConnection().connection.send(toAddress, targetBuffer, i, j);
			}
			else if (server != null) {
				server.send(toAddress, targetBuffer, i, j);
			}
			// Returns j whatever route was taken, ignoring the forwarded call's own result.
			return j;
		}

		@Override
		public void close(DOFException closeReason) {
			// do nothing
		}

		@Override
		public boolean isHandleAsync() {
			return false;
		}

		@Override
		public boolean isSecure() {
			return false;
		}

		@Override
		public boolean isOpen() {
			// Always open, so cleanupDeadConnections never prunes a group connection.
			return true;
		}

		@Override
		public boolean isPointToPoint() {
			// Point-to-point exactly when the shared context has a related connection.
			return sharedConnection.getRelatedConnection() != null;
		}

		/**
		 * Each connection holds its own GroupTransport, used only as its config.
		 */
		private final ConnectionConfig config = new GroupTransport();

		@Override
		public ConnectionConfig getConnectionConfig() {
			return config;
		}
	}

	@Override
	public Class< ? extends Transport> getTransport() {
		return GroupTransport.class;
	}
}
