// Stand-in for the caller's network transport: carries bytes between DOF instances of one JVM, in memory.
package org.calrarex.stubs.transport;

import java.io.IOException;
import java.net.BindException;
import java.net.ConnectException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Supplier;

import org.calrarex.oal.DOF;
import org.calrarex.oal.DOFAddress;
import org.calrarex.oal.DOFConnection;
import org.calrarex.oal.DOFErrorException;
import org.calrarex.oal.DOFException;
import org.calrarex.oal.DOFServer;
import org.calrarex.transport.Connection;
import org.calrarex.transport.ConnectionBase;
import org.calrarex.transport.ConnectionCallback;
import org.calrarex.transport.ConnectionConfig;
import org.calrarex.transport.Server;
import org.calrarex.transport.ServerBase;
import org.calrarex.transport.ServerCallback;
import org.calrarex.transport.ServerConfig;
import org.calrarex.transport.Transport;
import org.calrarex.transport.TransportHandler;

/**
 * In-memory transport, standing in for the network transport a caller hands the library. A DOF
 * reaches it through a {@link MemoryAddress}; each DOF instance makes its own instance, and all
 * instances of one JVM share one network.
 * <ul>
 * <li>STREAM: a server listens on a unicast address and accepts connections; each side's bytes
 * reach the other side in order, cut into packets with the library's getReceiveSize. Opening a
 * stream to an address where nothing listens fails.</li>
 * <li>DATAGRAM and DATAGRAM_STATELESS: each send is one datagram, delivered whole to whatever is
 * bound at the target address, or dropped when nothing is. A connection binds a local address its
 * peer answers to.</li>
 * <li>Multicast: datagram servers on a multicast address join its group; a datagram sent to the
 * group reaches every member but the sender. A group member answers from a unicast address of its
 * own.</li>
 * </ul>
 * Every endpoint hands what it receives to its library on a thread of its own, in the order sent.
 */
public final class MemoryTransport implements Transport {
	static final String NAME = "MemoryTransport";

	/**
	 * Byte limits: 16,000,000 for stream connections, 8,192 for datagrams. Nothing is padded, so
	 * there is no minimum.
	 */
	static final int STREAM_MAX_SIZE = 16_000_000;
	static final int DATAGRAM_MAX_SIZE = 8_192;

	private static final Network NETWORK = new Network();

	/**
	 * The open connections and running servers made by this instance; destroy closes them.
	 */
	private final Set<Endpoint> endpoints = new LinkedHashSet<Endpoint>();
	private volatile boolean isDestroyed = false;

	/**
	 * Instantiated by the library through the address's transport class.
	 */
	public MemoryTransport() {
	}

	@Override
	public Connection open(ConnectionConfig connConf, DOFAddress peerAddress, TransportHandler transportHandler, DOFConnection.Type connType, ConnectionCallback context)
			throws Exception {
		MemoryConnectionConfig config = connectionConfig(connConf);
		MemoryAddress target = memoryAddress(peerAddress);
		checkNotDestroyed();
		switch (connType) {
			case STREAM:
				if (target.getAddressType() != DOFAddress.Type.UNICAST) {
					throw new IllegalArgumentException("A stream connects to a unicast address, not " + target);
				}
				return openStream(config, target, transportHandler, context);
			case DATAGRAM:
			case DATAGRAM_STATELESS:
				return openDatagram(config, target, transportHandler, connType, context);
			default:
				throw new IllegalArgumentException("The in-memory transport carries no " + connType + " connections");
		}
	}

	@Override
	public Server start(ServerConfig servConf, DOFAddress orgServAddress, TransportHandler transportHandler, DOFServer.Type servType, Server relatedServer, ServerCallback context)
			throws Exception {
		if (servConf != null && !(servConf instanceof MemoryServerConfig)) {
			throw new IllegalArgumentException("Not an in-memory server config: " + servConf);
		}
		MemoryAddress address = memoryAddress(orgServAddress);
		checkNotDestroyed();
		if (servType == DOFServer.Type.STREAM && address.getAddressType() != DOFAddress.Type.UNICAST) {
			throw new IllegalArgumentException("A stream server listens on a unicast address, not " + address);
		}
		MemoryServer server = new MemoryServer(this, transportHandler, address, servType, relatedServer, context);
		server.start();
		try {
			addEndpoint(server);
			transportHandler.started(server);
		} catch (Exception e) {
			server.shutdown(null);
			throw e;
		}
		return server;
	}

	@Override
	public int getMaxSize(DOFConnection.Type connType) {
		return (connType == DOFConnection.Type.STREAM) ? STREAM_MAX_SIZE : DATAGRAM_MAX_SIZE;
	}

	@Override
	public int getMinSize(DOFConnection.Type connType) {
		return 0;
	}

	/**
	 * Closes every connection and stops every server this instance made. Peers see their
	 * connections closed; this instance's own library is not called back, since it is the one
	 * going away.
	 */
	@Override
	public void destroy() {
		List<Endpoint> open;
		synchronized (endpoints) {
			isDestroyed = true;
			open = new ArrayList<Endpoint>(endpoints);
			endpoints.clear();
		}
		for (Endpoint endpoint : open) {
			endpoint.shutdown(null);
		}
	}

	@Override
	public DOFAddress.Type getAddressType(final DOFAddress testAddress) {
		return memoryAddress(testAddress).getAddressType();
	}

	private Connection openStream(MemoryConnectionConfig config, MemoryAddress target, TransportHandler handler, ConnectionCallback context) throws Exception {
		MemoryServer listener = NETWORK.getListener(target);
		if (listener == null) {
			throw new ConnectException("Connection refused: nothing listens on " + target);
		}
		MemoryAddress local = NETWORK.bindStreamEnd(config.getLocalAddress());
		StreamConnection client = new StreamConnection(this, null, target, local, handler, context);
		try {
			client.peer = listener.accept(client);
		} catch (Exception e) {
			NETWORK.unbindStreamEnd(local);
			ConnectException refused = new ConnectException("Connection refused by " + target + ": " + e.getMessage());
			refused.initCause(e);
			throw refused;
		}
		try {
			addEndpoint(client);
			handler.opened(client);
		} catch (Exception e) {
			client.shutdown(null);
			throw e;
		}
		client.opened();
		return client;
	}

	private Connection openDatagram(MemoryConnectionConfig config, MemoryAddress target, TransportHandler handler, DOFConnection.Type connType, ConnectionCallback context)
			throws Exception {
		DatagramConnection connection = new DatagramConnection(this, target, handler, connType, context);
		connection.local = NETWORK.bindDatagram(config.getLocalAddress(), connection);
		try {
			addEndpoint(connection);
			handler.opened(connection);
		} catch (Exception e) {
			connection.shutdown(null);
			throw e;
		}
		return connection;
	}

	private void checkNotDestroyed() {
		if (isDestroyed) {
			throw new IllegalStateException(NAME + " destroyed");
		}
	}

	private void addEndpoint(Endpoint endpoint) {
		synchronized (endpoints) {
			checkNotDestroyed();
			endpoints.add(endpoint);
		}
	}

	private void removeEndpoint(Endpoint endpoint) {
		synchronized (endpoints) {
			endpoints.remove(endpoint);
		}
	}

	private static MemoryConnectionConfig connectionConfig(ConnectionConfig connConf) {
		if (connConf == null) {
			return new MemoryConnectionConfig();
		}
		if (!(connConf instanceof MemoryConnectionConfig)) {
			throw new IllegalArgumentException("Not an in-memory connection config: " + connConf);
		}
		return (MemoryConnectionConfig) connConf;
	}

	private static MemoryAddress memoryAddress(DOFAddress address) {
		if (!(address instanceof MemoryAddress)) {
			throw new IllegalArgumentException("Not an in-memory address: " + address);
		}
		return (MemoryAddress) address;
	}

	/**
	 * @return the library's name for a connection, or the connection's own description when the
	 *         library has not taken it yet.
	 */
	private static String contextName(ConnectionCallback context, Connection connection) {
		return (context != null) ? context.getName() : connection.toString();
	}

	private static byte[] copy(byte[] buffer, int offset, int numBytes) {
		return Arrays.copyOfRange(buffer, offset, offset + numBytes);
	}

	/**
	 * An open connection or running server of this transport.
	 */
	private interface Endpoint {
		/**
		 * Closes or stops it without calling back its own library.
		 */
		void shutdown(DOFException reason);
	}

	/**
	 * Something bound at a unicast address or joined to a group, to which datagrams are handed.
	 */
	private interface DatagramReceiver {
		void receive(byte[] datagram, MemoryAddress from, DOFAddress.Type type);
	}

	/**
	 * One single thread per endpoint, so that what it receives reaches its library in order. The
	 * thread starts with the first delivery and is named then, after the library's name for the
	 * endpoint when it has one.
	 */
	private static final class Inbox {
		private final ExecutorService executor;

		Inbox(final Supplier<String> name) {
			executor = Executors.newSingleThreadExecutor(runnable -> {
				Thread thread = new Thread(runnable, NAME + "-" + name.get());
				thread.setDaemon(true);
				return thread;
			});
		}

		/**
		 * @return false once the inbox is closed.
		 */
		boolean post(Runnable task) {
			try {
				executor.execute(task);
				return true;
			} catch (RejectedExecutionException e) {
				return false;
			}
		}

		void close() {
			executor.shutdown();
		}
	}

	/**
	 * The network all instances of this transport share: who listens, who is bound, who joined
	 * which group.
	 */
	private static final class Network {
		private final Map<MemoryAddress, MemoryServer> listeners = new HashMap<MemoryAddress, MemoryServer>();
		private final Set<MemoryAddress> streamEnds = new HashSet<MemoryAddress>();
		private final Map<MemoryAddress, DatagramReceiver> datagramPorts = new HashMap<MemoryAddress, DatagramReceiver>();
		private final Map<MemoryAddress, Set<MemoryServer>> groups = new HashMap<MemoryAddress, Set<MemoryServer>>();
		private final AtomicLong nextEphemeral = new AtomicLong();

		synchronized MemoryServer getListener(MemoryAddress address) {
			return listeners.get(address);
		}

		synchronized void listen(MemoryAddress address, MemoryServer server) throws BindException {
			if (listeners.containsKey(address) || streamEnds.contains(address)) {
				throw new BindException("Address already in use: " + address);
			}
			listeners.put(address, server);
		}

		synchronized void unlisten(MemoryAddress address, MemoryServer server) {
			if (listeners.get(address) == server) {
				listeners.remove(address);
			}
		}

		/**
		 * Binds the local end of a stream connection.
		 *
		 * @param requested the address asked for, or null for an unused one.
		 */
		synchronized MemoryAddress bindStreamEnd(MemoryAddress requested) throws BindException {
			MemoryAddress address = (requested == null) ? unusedAddress() : requested;
			if (listeners.containsKey(address) || !streamEnds.add(address)) {
				throw new BindException("Address already in use: " + address);
			}
			return address;
		}

		synchronized void unbindStreamEnd(MemoryAddress address) {
			streamEnds.remove(address);
		}

		/**
		 * @param requested the address asked for, or null for an unused one.
		 */
		synchronized MemoryAddress bindDatagram(MemoryAddress requested, DatagramReceiver receiver) throws BindException {
			MemoryAddress address = (requested == null) ? unusedAddress() : requested;
			if (datagramPorts.containsKey(address)) {
				throw new BindException("Address already in use: " + address);
			}
			datagramPorts.put(address, receiver);
			return address;
		}

		synchronized void unbindDatagram(MemoryAddress address, DatagramReceiver receiver) {
			if (datagramPorts.get(address) == receiver) {
				datagramPorts.remove(address);
			}
		}

		synchronized void join(MemoryAddress group, MemoryServer server) {
			Set<MemoryServer> members = groups.get(group);
			if (members == null) {
				members = new LinkedHashSet<MemoryServer>();
				groups.put(group, members);
			}
			members.add(server);
		}

		synchronized void leave(MemoryAddress group, MemoryServer server) {
			Set<MemoryServer> members = groups.get(group);
			if (members != null && members.remove(server) && members.isEmpty()) {
				groups.remove(group);
			}
		}

		/**
		 * Hands a datagram to what is bound at a unicast target, or to every member of a group
		 * but the sender. With no receiver the datagram is lost, as on a network.
		 */
		void send(Object sender, MemoryAddress from, MemoryAddress to, byte[] datagram) {
			List<DatagramReceiver> receivers = new ArrayList<DatagramReceiver>();
			synchronized (this) {
				if (to.getAddressType() == DOFAddress.Type.UNICAST) {
					DatagramReceiver receiver = datagramPorts.get(to);
					if (receiver != null) {
						receivers.add(receiver);
					}
				} else {
					Set<MemoryServer> members = groups.get(to);
					if (members != null) {
						for (MemoryServer member : members) {
							if (member != sender) {
								receivers.add(member);
							}
						}
					}
				}
			}
			DOFAddress.Type type = to.getAddressType() == DOFAddress.Type.UNICAST ? DOFAddress.Type.UNICAST : DOFAddress.Type.MULTICAST;
			for (DatagramReceiver receiver : receivers) {
				receiver.receive(receivers.size() == 1 ? datagram : datagram.clone(), from, type);
			}
		}

		/**
		 * Called under this monitor.
		 */
		private MemoryAddress unusedAddress() {
			MemoryAddress address;
			do {
				address = MemoryAddress.unicast("ephemeral-" + nextEphemeral.incrementAndGet());
			} while (listeners.containsKey(address) || streamEnds.contains(address) || datagramPorts.containsKey(address));
			return address;
		}
	}

	/**
	 * One end of a stream connection. Bytes sent on one end are framed into packets on the other.
	 */
	private static final class StreamConnection extends ConnectionBase implements Endpoint {
		private final MemoryTransport owner;
		private final MemoryServer listener;
		private final MemoryAddress local;
		private final Inbox inbox;
		private final AtomicBoolean isOpen = new AtomicBoolean(true);
		/**
		 * Received bytes not yet handed on as whole packets; used on the inbox thread only. Bytes
		 * wait here too until the library's side of the connection is ready.
		 */
		private byte[] pending = new byte[0];
		volatile StreamConnection peer;

		/**
		 * @param listener the server that accepted this end, or null for the end that connected.
		 */
		StreamConnection(MemoryTransport owner, MemoryServer listener, MemoryAddress peerAddress, MemoryAddress local, TransportHandler handler, ConnectionCallback context) {
			super(listener, peerAddress, handler, DOFConnection.Type.STREAM, context);
			this.owner = owner;
			this.listener = listener;
			this.local = local;
			this.inbox = new Inbox(() -> contextName(getContext(), this));
		}

		@Override
		public int send(DOFAddress toAddress, byte[] targetBuffer, int offset, int numBytes) throws Exception {
			StreamConnection other = peer;
			if (!isOpen.get() || other == null) {
				throw new IOException("Stream " + local + " -> " + peerAddress + " is closed");
			}
			other.deliver(copy(targetBuffer, offset, numBytes));
			return numBytes;
		}

		private void deliver(final byte[] bytes) {
			inbox.post(() -> frame(bytes));
		}

		/**
		 * The library has taken the connection: hand on what arrived meanwhile.
		 */
		void opened() {
			deliver(new byte[0]);
		}

		/**
		 * Appends the bytes and hands on every whole packet, sized by the library from its header.
		 */
		private void frame(byte[] bytes) {
			if (!isOpen.get()) {
				return;
			}
			byte[] joined = Arrays.copyOf(pending, pending.length + bytes.length);
			System.arraycopy(bytes, 0, joined, pending.length, bytes.length);
			pending = joined;
			ConnectionCallback context = getContext();
			while (context != null && context.isReady() && pending.length > 0 && isOpen.get()) {
				int header = Math.min(pending.length, transport.getMaxInitialReceiveSize());
				int size = transport.getReceiveSize(pending, 0, header);
				if (size == 0) {
					fail(new DOFErrorException(DOFErrorException.IO_FAILED, "Stream data without a packet size from " + peerAddress));
					return;
				}
				if (size < 0 || size > pending.length) {
					return;
				}
				byte[] packet = Arrays.copyOf(pending, size);
				pending = Arrays.copyOfRange(pending, size, pending.length);
				try {
					transport.received(this, packet, peerAddress, DOFAddress.Type.UNICAST);
				} catch (Exception e) {
					if (DOF.Log.isLogWarn()) {
						DOF.Log.message(NAME, DOF.Log.Level.WARN, "Packet from " + peerAddress + " dropped: " + e, e);
					}
				}
			}
		}

		/**
		 * The peer closed: after the bytes already sent, the library hears that this end closed.
		 */
		private void peerClosed() {
			inbox.post(() -> {
				if (release()) {
					transport.closed(this, new DOFErrorException(DOFErrorException.TERMINATED, "Stream closed by " + peerAddress));
				}
			});
		}

		private void fail(DOFException reason) {
			if (release()) {
				notifyPeer();
				transport.closed(this, reason);
			}
		}

		/**
		 * Marks this end closed and frees what it holds.
		 *
		 * @return true for the call that closed it.
		 */
		private boolean release() {
			if (!isOpen.compareAndSet(true, false)) {
				return false;
			}
			owner.removeEndpoint(this);
			if (listener == null) {
				NETWORK.unbindStreamEnd(local);
			} else {
				listener.removeAccepted(this);
			}
			inbox.close();
			return true;
		}

		private void notifyPeer() {
			StreamConnection other = peer;
			if (other != null) {
				other.peerClosed();
			}
		}

		/**
		 * Called by the library, which has already handled the close itself.
		 */
		@Override
		public void close(DOFException closeReason) {
			if (release()) {
				notifyPeer();
			}
		}

		@Override
		public void shutdown(DOFException reason) {
			close(reason);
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
		public boolean isOpen() {
			return isOpen.get();
		}

		@Override
		public boolean isPointToPoint() {
			return true;
		}

		/**
		 * @return the settings this end is bound with: its local address.
		 */
		@Override
		public ConnectionConfig getConnectionConfig() {
			return new MemoryConnectionConfig(local);
		}

		@Override
		public String toString() {
			return "stream " + local + " -> " + peerAddress;
		}
	}

	/**
	 * A datagram connection: it sends each packet as one datagram to its peer (a unicast address
	 * or a group) and receives what is sent to its local address.
	 */
	private static final class DatagramConnection extends ConnectionBase implements Endpoint, DatagramReceiver {
		private final MemoryTransport owner;
		private final Inbox inbox;
		private final AtomicBoolean isOpen = new AtomicBoolean(true);
		/**
		 * Set once bound, before the library hears of the connection.
		 */
		volatile MemoryAddress local;

		DatagramConnection(MemoryTransport owner, MemoryAddress peerAddress, TransportHandler handler, DOFConnection.Type connType, ConnectionCallback context) {
			super(null, peerAddress, handler, connType, context);
			this.owner = owner;
			this.inbox = new Inbox(() -> contextName(getContext(), this));
		}

		/**
		 * @param toAddress the target, or null for the connection's peer.
		 */
		@Override
		public int send(DOFAddress toAddress, byte[] targetBuffer, int offset, int numBytes) throws Exception {
			if (!isOpen.get()) {
				throw new IOException("Datagram connection " + local + " -> " + peerAddress + " is closed");
			}
			if (numBytes > DATAGRAM_MAX_SIZE) {
				throw new IOException("Datagram of " + numBytes + " bytes exceeds " + DATAGRAM_MAX_SIZE);
			}
			MemoryAddress target = (toAddress == null) ? (MemoryAddress) peerAddress : memoryAddress(toAddress);
			NETWORK.send(this, local, target, copy(targetBuffer, offset, numBytes));
			return numBytes;
		}

		@Override
		public void receive(final byte[] datagram, final MemoryAddress from, final DOFAddress.Type type) {
			inbox.post(() -> {
				if (!isOpen.get()) {
					return;
				}
				try {
					transport.received(this, datagram, from, type);
				} catch (Exception e) {
					if (DOF.Log.isLogWarn()) {
						DOF.Log.message(NAME, DOF.Log.Level.WARN, "Datagram from " + from + " dropped: " + e, e);
					}
				}
			});
		}

		/**
		 * Called by the library, which has already handled the close itself. Nothing tells the
		 * peer: datagrams carry no connection.
		 */
		@Override
		public void close(DOFException closeReason) {
			if (!isOpen.compareAndSet(true, false)) {
				return;
			}
			owner.removeEndpoint(this);
			if (local != null) {
				NETWORK.unbindDatagram(local, this);
			}
			inbox.close();
		}

		@Override
		public void shutdown(DOFException reason) {
			close(reason);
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
		public boolean isOpen() {
			return isOpen.get();
		}

		@Override
		public boolean isPointToPoint() {
			return peerAddress.getAddressType() == DOFAddress.Type.UNICAST;
		}

		/**
		 * @return the settings this connection is bound with: its local address.
		 */
		@Override
		public ConnectionConfig getConnectionConfig() {
			return new MemoryConnectionConfig(local);
		}

		@Override
		public String toString() {
			return "datagram " + local + " -> " + peerAddress;
		}
	}

	/**
	 * A server. A stream server accepts stream connections at its address. A datagram server
	 * receives the datagrams sent to its address; on a multicast address it joins the group and
	 * also has a unicast address of its own, from which it sends and at which it is answered.
	 */
	private static final class MemoryServer extends ServerBase implements Endpoint, DatagramReceiver {
		private final MemoryTransport owner;
		private final DOFServer.Type type;
		private final Set<Connection> accepted = new LinkedHashSet<Connection>();
		private final Inbox inbox;
		private final AtomicBoolean isRunning = new AtomicBoolean(false);
		/**
		 * The unicast address datagrams are sent from: the server's own, or for a group member one
		 * picked at start.
		 */
		private volatile MemoryAddress sendAddress;

		MemoryServer(MemoryTransport owner, TransportHandler handler, MemoryAddress address, DOFServer.Type type, Server relatedServer, ServerCallback context) {
			super(handler, address, relatedServer, context);
			this.owner = owner;
			this.type = type;
			this.inbox = (type == DOFServer.Type.DATAGRAM) ? new Inbox(() -> (context != null) ? context.getName() : toString()) : null;
		}

		/**
		 * Begins to listen: binds the address, or joins the group.
		 *
		 * @throws IllegalStateException when the address is already in use.
		 */
		@Override
		public void start() {
			if (!isRunning.compareAndSet(false, true)) {
				return;
			}
			MemoryAddress own = (MemoryAddress) address;
			try {
				if (type == DOFServer.Type.STREAM) {
					NETWORK.listen(own, this);
				} else if (own.getAddressType() == DOFAddress.Type.UNICAST) {
					sendAddress = NETWORK.bindDatagram(own, this);
				} else {
					sendAddress = NETWORK.bindDatagram(null, this);
					NETWORK.join(own, this);
				}
			} catch (BindException e) {
				isRunning.set(false);
				inboxClose();
				throw new IllegalStateException(e.getMessage(), e);
			}
		}

		/**
		 * Stops listening and closes the connections it accepted; the library hears of each, then
		 * of the stop.
		 */
		@Override
		public void stop(DOFException servEx) {
			List<Connection> closing = release();
			if (closing == null) {
				return;
			}
			for (Connection connection : closing) {
				if (((StreamConnection) connection).release()) {
					((StreamConnection) connection).notifyPeer();
					transportHandler.closed(connection, servEx);
				}
			}
			transportHandler.stopped(this, servEx);
		}

		@Override
		public void shutdown(DOFException reason) {
			List<Connection> closing = release();
			if (closing == null) {
				return;
			}
			for (Connection connection : closing) {
				connection.close(reason);
			}
		}

		/**
		 * Stops listening.
		 *
		 * @return the accepted connections still open, or null if it was not running.
		 */
		private List<Connection> release() {
			if (!isRunning.compareAndSet(true, false)) {
				return null;
			}
			owner.removeEndpoint(this);
			MemoryAddress own = (MemoryAddress) address;
			if (type == DOFServer.Type.STREAM) {
				NETWORK.unlisten(own, this);
			} else {
				NETWORK.unbindDatagram(sendAddress, this);
				if (own.getAddressType() != DOFAddress.Type.UNICAST) {
					NETWORK.leave(own, this);
				}
			}
			inboxClose();
			synchronized (accepted) {
				return new ArrayList<Connection>(accepted);
			}
		}

		private void inboxClose() {
			if (inbox != null) {
				inbox.close();
			}
		}

		/**
		 * Accepts a stream connection from a peer; the library hears of it before this returns.
		 *
		 * @param client the connecting end.
		 * @return the accepted end.
		 */
		StreamConnection accept(StreamConnection client) throws Exception {
			if (!isRunning.get()) {
				throw new IOException(address + " no longer listens");
			}
			StreamConnection connection = new StreamConnection(owner, this, client.local, (MemoryAddress) address, transportHandler, null);
			connection.peer = client;
			synchronized (accepted) {
				accepted.add(connection);
			}
			try {
				owner.addEndpoint(connection);
				transportHandler.opened(connection);
			} catch (Exception e) {
				connection.release();
				throw e;
			}
			connection.opened();
			return connection;
		}

		void removeAccepted(Connection connection) {
			synchronized (accepted) {
				accepted.remove(connection);
			}
		}

		@Override
		public void receive(final byte[] datagram, final MemoryAddress from, final DOFAddress.Type type) {
			inbox.post(() -> {
				if (!isRunning.get()) {
					return;
				}
				try {
					transportHandler.received(this, datagram, from, type);
				} catch (Exception e) {
					if (DOF.Log.isLogWarn()) {
						DOF.Log.message(NAME, DOF.Log.Level.WARN, "Datagram from " + from + " dropped: " + e, e);
					}
				}
			});
		}

		/**
		 * Sends one datagram from the server's send address. A stream server sends only through
		 * the connections it accepted.
		 *
		 * @param toAddress the target, or null for the server's own address (its group).
		 */
		@Override
		public int send(DOFAddress toAddress, byte[] targetBuffer, int i, int j) throws Exception {
			if (type == DOFServer.Type.STREAM) {
				throw new IOException("Stream server " + address + " sends through its connections only");
			}
			if (!isRunning.get()) {
				throw new IOException("Server " + address + " is stopped");
			}
			if (j > DATAGRAM_MAX_SIZE) {
				throw new IOException("Datagram of " + j + " bytes exceeds " + DATAGRAM_MAX_SIZE);
			}
			MemoryAddress target = (toAddress == null) ? (MemoryAddress) address : memoryAddress(toAddress);
			NETWORK.send(this, sendAddress, target, copy(targetBuffer, i, j));
			return j;
		}

		/**
		 * @return the number of stream connections accepted and still open; 0 for a datagram
		 *         server, which holds no connections.
		 */
		@Override
		public int getConnectionCount() {
			synchronized (accepted) {
				return accepted.size();
			}
		}

		@Override
		public DOFServer.Type getServerType() {
			return type;
		}

		@Override
		public boolean isHandleAsync() {
			return true;
		}

		@Override
		public boolean isSecure() {
			return false;
		}

		/**
		 * @return the settings of a connection the server keeps with a peer: bound at the address
		 *         the server sends from.
		 */
		@Override
		public ConnectionConfig getConnectionConfig(DOFAddress peerAddress) {
			return new MemoryConnectionConfig(type == DOFServer.Type.STREAM ? (MemoryAddress) address : sendAddress);
		}

		@Override
		public String toString() {
			return type + " server " + address;
		}
	}
}
