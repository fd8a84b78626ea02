/*
 * Gives servers defaults: the stored address, handler, context and related server, no-op start,
 * stop and send, zero connections, async handling and no security. cleanupDeadConnections is a
 * static helper that prunes closed connections from a set callers lock on.
 */
package org.calrarex.transport;

import java.util.HashSet;
import java.util.Set;

import org.calrarex.oal.DOFAddress;
import org.calrarex.oal.DOFException;
import org.calrarex.oal.DOFServer;

public abstract class ServerBase implements Server {
	protected final Server relatedServer;
	protected final DOFAddress address;
	protected final TransportHandler transportHandler;
	private final ServerCallback context;

	protected ServerBase(TransportHandler transportHandler, DOFAddress address, Server relatedServer, ServerCallback context) {
		this.relatedServer = relatedServer;
		this.transportHandler = transportHandler;
		this.address = address;
		this.context = context;
	}

	@Override
	public void stop(DOFException servEx) {
		// default does nothing
	}

	@Override
	public void start() {
		// default does nothing
	}

	@Override
	public int getConnectionCount() {
		return 0;
	}

	@Override
	public DOFAddress getAddress() {
		return address;
	}

	@Override
	public TransportHandler getHandler() {
		return transportHandler;
	}

	@Override
	public ServerCallback getContext() {
		return context;
	}

	@Override
	public DOFServer.Type getServerType() {
		// Null unless a subclass supplies a type.
		return null;
	}

	@Override
	public Server getRelatedServer() {
		return relatedServer;
	}

	/**
	 * Reports 0 bytes sent unless a subclass overrides it.
	 */
	@Override
	public int send(DOFAddress toAddress, byte[] targetBuffer, int i, int j) throws Exception {
		// default does nothing
		return 0;
	}

	@Override
	public boolean isHandleAsync() {
		return true;
	}

	@Override
	public boolean isSecure() {
		return false;
	}

	@Override
	public ConnectionConfig getConnectionConfig(DOFAddress peerAddress) {
		return null;
	}

	/**
	 * Works in three phases: collect closed connections while holding the set's monitor, close
	 * them and notify their handler with no monitor held, then remove them under the monitor
	 * again. A null or empty set returns at once.
	 */
	public static void cleanupDeadConnections(Set<Connection> connections) {
		if (connections == null || connections.isEmpty()) {
			return;
		}
		Set<Connection> deadConnections = new HashSet<>();
		synchronized (connections) {
			for (Connection conn : connections) {
				if (!conn.isOpen() && !deadConnections.contains(conn)) {
					deadConnections.add(conn);
				}
			}
		}
		for (Connection conn : deadConnections) {
			// The state may have changed since the snapshot, so close and the handler's closed
			// callback, with a null reason, run only if the connection is still not open.
			if (!conn.isOpen()) { // just to make sure, cause we peek at a
				// previous open state up there
				conn.close(null);
				conn.getTransport().closed(conn, null);
			}
		}
		// Removes every collected connection, including any skipped by the recheck above.
		synchronized (connections) {
			for (Connection conn : deadConnections) {
				connections.remove(conn);
			}
		}
	}
}
