/*
 * Holds the state that connections share: peer address, handler, type, owning server, a
 * replaceable callback context and the creation time. Subclasses supply send, close and the status
 * flags.
 */
package org.calrarex.transport;

import org.calrarex.oal.DOFAddress;
import org.calrarex.oal.DOFConnection;

public abstract class ConnectionBase implements Connection {
	protected final DOFAddress peerAddress;
	protected final TransportHandler transport;
	protected final DOFConnection.Type connectionType;
	/**
	 * Volatile, so a context swapped by setContext on one thread is visible to readers on other
	 * threads without locking.
	 */
	private volatile ConnectionCallback context;
	private final Server server;
	private final long connectTime;

	/**
	 * server may be null, as GroupConnection passes when it routes through a related connection
	 * instead of a server.
	 */
	protected ConnectionBase(Server server, DOFAddress peerAddress, TransportHandler transport, DOFConnection.Type connectionType, ConnectionCallback context) {
		this.server = server;
		this.peerAddress = peerAddress;
		this.transport = transport;
		this.connectionType = connectionType;
		this.context = context;
		// Wall-clock milliseconds at construction, exposed through getConnectTime.
		this.connectTime = System.currentTimeMillis();
	}

	@Override
	public DOFAddress getPeerAddress() {
		return peerAddress;
	}

	@Override
	public TransportHandler getTransport() {
		return transport;
	}

	@Override
	public ConnectionCallback getContext() {
		return context;
	}

	@Override
	public void setContext(ConnectionCallback context) {
		this.context = context;
	}

	@Override
	public Server getServer() {
		return this.server;
	}

	@Override
	public DOFConnection.Type getConnectionType() {
		return connectionType;
	}

	public long getConnectTime() {
		return connectTime;
	}
}
