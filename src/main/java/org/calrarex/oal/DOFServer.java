package org.calrarex.oal;

import java.io.IOException;
import java.io.InvalidObjectException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.calrarex.internal.core.OALCore;
import org.calrarex.internal.core.OALServer;
import org.calrarex.internal.core.SharedServer;
import org.calrarex.internal.protocol.security.credentials.Credentials;
import org.calrarex.oal.security.DOFCredentialsAssigner;
import org.calrarex.transport.ServerConfig;

/**
 * A server that listens on an address and accepts inbound connections.
 */
public final class DOFServer {

	/**
	 * The kind of transport a server listens with.
	 */
	public static enum Type {
		/**
		 * A stream server; each peer gets a stream connection.
		 */
		STREAM,
		/**
		 * A datagram server; peers send datagrams to it.
		 */
		DATAGRAM
	}

	/**
	 * An immutable object that provides the state of a server.
	 */
	public static interface State extends DOFImmutable {

		/**
		 * @return the exception that stopped the server, or null if none.
		 */
		public DOFException getException();

		/**
		 * @return true if the server is started.
		 */
		public boolean isStarted();

		public Type getServerType();

		public String getName();

		public DOFAddress getAddress();

		public DOF.SecurityDesire getSecurityDesire();

		public DOFProtocolNegotiator getProtocolNegotiator();

		/**
		 * @return the configuration of the transport server.
		 */
		public ServerConfig getTransportConfig();

		public int getMaxSendSilence();

		public int getMaxReceiveSilence();

		/**
		 * @return the most connections the server accepts; 0 or less means no limit.
		 */
		public int getMaxConnections();

		/**
		 * @return the server credentials, carrying only their domain, identity and type.
		 */
		public List<DOFCredentials> getCredentials();

		public DOFCredentials getWildcardCredentials();

		public DOFCredentials getDomainDiscoveryCredentials();

		public List<DOFObjectID.Domain> getTrustedDomains();

		/**
		 * @return the bytes and packets sent and received by the server.
		 */
		public DOF.TrafficStats getTrafficStats();

		public boolean isTunnelDomains();
	}

	/**
	 * A listener notified of server state changes.
	 */
	public static interface StateListener {

		public void stateChanged(DOFServer server, State state);

		public void removed(DOFServer server, DOFException exception);
	}

	/**
	 * A listener notified when a start completes.
	 */
	public static interface StartOperationListener extends DOFOperation.OperationListener {

		public void complete(DOFOperation operation, DOFException exception);
	}

	/**
	 * An immutable server configuration. Equal configurations share one running server.
	 */
	public final static class Config extends SharedServer.Config implements DOFImmutable, Serializable {

		private static final long serialVersionUID = 2471903616839215207L;

		/**
		 * Read directly by the DOFServer constructor in this package.
		 */
		final OALServer.ImmutableData serverData;
		final OALServer.ImmutableCredentialSet credentialSet;
		private final DOFOperation.Filter receiveFilter;
		private final DOFOperation.Filter sendFilter;

		private Config(OALServer.ImmutableData serverData, OALServer.ImmutableCredentialSet credentialSet,
				DOFOperation.Filter receiveFilter, DOFOperation.Filter sendFilter) {
			this.serverData = serverData;
			this.credentialSet = credentialSet;
			this.receiveFilter = receiveFilter;
			this.sendFilter = sendFilter;
		}

		/**
		 * A builder to construct configurations.
		 */
		public final static class Builder {

			private final OALServer.Data serverData;
			private final OALServer.CredentialSet credentialSet;
			private DOFOperation.Filter receiveFilter;
			private DOFOperation.Filter sendFilter;
			private DOFCredentialsAssigner assigner;
			private DOFAuditListener auditListener;

			/**
			 * Type and address are required.
			 * 
			 * @param type the type of the server.
			 * @param address the address to listen on.
			 */
			public Builder(final Type type, final DOFAddress address) {
				if (type == null || address == null)
					throw new IllegalArgumentException("Builder: type == null || address == null");
				this.serverData = new OALServer.Data();
				this.credentialSet = new OALServer.CredentialSet();
				serverData.type = type;
				serverData.target = address;
			}

			/**
			 * Takes every setting of config except its name, which stays null unless setName is
			 * called. Filters and listeners are shared with config by reference.
			 * 
			 * @param config the configuration to copy.
			 */
			public Builder(final Config config) {
				if (config == null)
					throw new IllegalArgumentException("Builder: config == null");
				this.serverData = new OALServer.Data(config.serverData);
				serverData.name = null;
				this.credentialSet = new OALServer.CredentialSet(config.credentialSet);
				this.receiveFilter = config.receiveFilter;
				this.sendFilter = config.sendFilter;
				this.assigner = config.assigner;
				this.auditListener = config.auditListener;
			}

			public Builder setName(final String name) {
				serverData.name = name;
				return this;
			}

			/**
			 * @param maxConnections the most connections the server accepts; 0 or less, the
			 *        default, means no limit.
			 * @return the builder.
			 */
			public Builder setMaxConnections(final short maxConnections) {
				serverData.maxConnections = maxConnections;
				return this;
			}

			/**
			 * @param maxSendSilence the most time no data may be sent on an accepted connection,
			 *        at least 1.
			 * @return the builder.
			 */
			public Builder setMaxSendSilence(final int maxSendSilence) {
				if (maxSendSilence < 1)
					throw new IllegalArgumentException("setMaxSendSilence: maxSendSilence < 1");
				serverData.maxSendSilence = maxSendSilence;
				return this;
			}

			/**
			 * @param maxReceiveSilence the most time no data may be received on an accepted
			 *        connection, at least 1.
			 * @return the builder.
			 */
			public Builder setMaxReceiveSilence(final int maxReceiveSilence) {
				if (maxReceiveSilence < 1)
					throw new IllegalArgumentException("setMaxReceiveSilence: maxReceiveSilence < 1");
				serverData.maxReceiveSilence = maxReceiveSilence;
				return this;
			}

			/**
			 * @param securityDesire the security asked of accepted connections; null means
			 *        {@link DOF.SecurityDesire#ANY}.
			 * @return the builder.
			 */
			public Builder setSecurityDesire(final DOF.SecurityDesire securityDesire) {
				serverData.securityDesire = (securityDesire == null) ? DOF.SecurityDesire.ANY : securityDesire;
				return this;
			}

			/**
			 * @param negotiator the protocol negotiator; null means
			 *        {@link DOFProtocolNegotiator#createDefault()}.
			 * @return the builder.
			 */
			public Builder setProtocolNegotiator(final DOFProtocolNegotiator negotiator) {
				serverData.negotiator = (negotiator == null) ? DOFProtocolNegotiator.createDefault() : negotiator;
				return this;
			}

			public Builder setTransportConfig(final ServerConfig transportConfig) {
				serverData.tConfig = transportConfig;
				return this;
			}

			public Builder setBridge(final DOFOperation.Bridge.Config bridge) {
				serverData.bridge = bridge;
				return this;
			}

			public Builder setTunnelDomains(final boolean isTunnelDomains) {
				serverData.isTunnelDomains = isTunnelDomains;
				return this;
			}

			public Builder setSendFilter(final DOFOperation.Filter sendFilter) {
				this.sendFilter = sendFilter;
				return this;
			}

			public Builder setReceiveFilter(final DOFOperation.Filter receiveFilter) {
				this.receiveFilter = receiveFilter;
				return this;
			}

			/**
			 * Adds server credentials, used for peers of their domain.
			 * 
			 * @param credentials the credentials.
			 * @return the builder.
			 */
			public Builder addCredentials(final DOFCredentials credentials) {
				if (credentials == null)
					throw new IllegalArgumentException("addCredentials: credentials == null");
				credentialSet.serverCredentials.add(credentials.getInternalCredentials());
				return this;
			}

			/**
			 * Replaces the server credentials. Null clears them.
			 * 
			 * @param credentials the credentials.
			 * @return the builder.
			 */
			public Builder setCredentials(final Collection<DOFCredentials> credentials) {
				credentialSet.serverCredentials = new ArrayList<Credentials>();
				if (credentials != null)
					for (DOFCredentials element : credentials)
						addCredentials(element);
				return this;
			}

			/**
			 * Sets the credentials used for peers of a domain no server credentials are given for.
			 * Null clears them.
			 * 
			 * @param credentials the credentials.
			 * @return the builder.
			 */
			public Builder setWildcardCredentials(final DOFCredentials credentials) {
				credentialSet.wildcardCredentials = (credentials == null) ? null : credentials.getInternalCredentials();
				return this;
			}

			/**
			 * Sets the credentials used to discover domains over accepted connections. Null clears
			 * them.
			 * 
			 * @param credentials the credentials.
			 * @return the builder.
			 */
			public Builder setDomainDiscoveryCredentials(final DOFCredentials credentials) {
				credentialSet.domainDiscoveryCredentials = (credentials == null) ? null : credentials.getInternalCredentials();
				return this;
			}

			public Builder addDomain(final DOFDomain.Config domainConfig) {
				if (domainConfig == null)
					throw new IllegalArgumentException("addDomain: domainConfig == null");
				credentialSet.domains.add(domainConfig);
				return this;
			}

			/**
			 * Replaces the domain configurations. Null clears them.
			 * 
			 * @param domainConfigs the domain configurations.
			 * @return the builder.
			 */
			public Builder setDomains(final Collection<DOFDomain.Config> domainConfigs) {
				credentialSet.domains = (domainConfigs == null) ? new ArrayList<DOFDomain.Config>() : new ArrayList<DOFDomain.Config>(domainConfigs);
				return this;
			}

			/**
			 * Adds trusted domains. Null elements are rejected before any is added.
			 * 
			 * @param domains the trusted domains.
			 * @return the builder.
			 */
			public Builder addTrustedDomains(final Collection<DOFObjectID.Domain> domains) {
				if (domains == null)
					throw new IllegalArgumentException("addTrustedDomains: domains == null");
				for (DOFObjectID.Domain domain : domains)
					if (domain == null)
						throw new IllegalArgumentException("addTrustedDomains: list element == null");
				credentialSet.trustedDomains.addAll(domains);
				return this;
			}

			/**
			 * Replaces the trusted domains. Null clears them.
			 * 
			 * @param domains the trusted domains.
			 * @return the builder.
			 */
			public Builder setTrustedDomains(final Collection<DOFObjectID.Domain> domains) {
				credentialSet.trustedDomains = (domains == null) ? new ArrayList<DOFObjectID.Domain>() : new ArrayList<DOFObjectID.Domain>(domains);
				return this;
			}

			/**
			 * Sets the assigner asked for credentials of a domain the server has none for.
			 * 
			 * @param assigner the assigner, or null.
			 * @return the builder.
			 */
			public Builder setCredentialsAssigner(final DOFCredentialsAssigner assigner) {
				this.assigner = assigner;
				return this;
			}

			/**
			 * Sets the listener that audits the accepted connections.
			 * 
			 * @param listener the listener, or null.
			 * @return the builder.
			 */
			public Builder setAuditorListener(final DOFAuditListener listener) {
				this.auditListener = listener;
				return this;
			}

			/**
			 * The builder may be used again after a build.
			 * 
			 * @return the configuration.
			 */
			public Config build() {
				Config result = new Config(new OALServer.ImmutableData(serverData), new OALServer.ImmutableCredentialSet(credentialSet),
						receiveFilter, sendFilter);
				result.assigner = assigner;
				result.auditListener = auditListener;
				return result;
			}
		}

		public Type getServerType() {
			return serverData.type;
		}

		public DOFAddress getAddress() {
			return serverData.target;
		}

		public String getName() {
			return serverData.name;
		}

		public DOF.SecurityDesire getSecurityDesire() {
			return serverData.securityDesire;
		}

		public DOFProtocolNegotiator getProtocolNegotiator() {
			return serverData.negotiator;
		}

		public ServerConfig getTransportConfig() {
			return serverData.tConfig;
		}

		public int getMaxSendSilence() {
			return serverData.maxSendSilence;
		}

		public int getMaxReceiveSilence() {
			return serverData.maxReceiveSilence;
		}

		public short getMaxConnections() {
			return serverData.maxConnections;
		}

		public DOFOperation.Bridge.Config getBridge() {
			return serverData.bridge;
		}

		public boolean isTunnelDomains() {
			return serverData.isTunnelDomains;
		}

		public DOFOperation.Filter getSendFilter() {
			return sendFilter;
		}

		public DOFOperation.Filter getReceiveFilter() {
			return receiveFilter;
		}

		/**
		 * @return a new list of the server credentials.
		 */
		public List<DOFCredentials> getCredentials() {
			List<DOFCredentials> result = new ArrayList<DOFCredentials>();
			for (Credentials credentials : credentialSet.serverCredentials)
				result.add(DOFCredentials.createFromInternal(credentials));
			return result;
		}

		public DOFCredentials getWildcardCredentials() {
			return credentialSet.wildcardCredentials == null ? null : DOFCredentials.createFromInternal(credentialSet.wildcardCredentials);
		}

		public DOFCredentials getDomainDiscoveryCredentials() {
			return credentialSet.domainDiscoveryCredentials == null ? null : DOFCredentials.createFromInternal(credentialSet.domainDiscoveryCredentials);
		}

		public List<DOFDomain.Config> getDomains() {
			return new ArrayList<DOFDomain.Config>(credentialSet.domains);
		}

		public List<DOFObjectID.Domain> getTrustedDomains() {
			return new ArrayList<DOFObjectID.Domain>(credentialSet.trustedDomains);
		}

		/**
		 * Builds the configuration of a connection accepted from a peer: the server's type,
		 * silences, security, negotiator, bridge, filters and tunnelling, with the peer's address
		 * and no name.
		 * 
		 * @param peerAddress the address of the peer.
		 * @return the connection configuration.
		 */
		public DOFConnection.Config createConnectionConfig(final DOFAddress peerAddress) {
			DOFConnection.Type type = (serverData.type == Type.STREAM) ? DOFConnection.Type.STREAM : DOFConnection.Type.DATAGRAM;
			return new DOFConnection.Config.Builder(type, peerAddress)
					.setMaxSendSilence(serverData.maxSendSilence)
					.setMaxReceiveSilence(serverData.maxReceiveSilence)
					.setSecurityDesire(serverData.securityDesire)
					.setProtocolNegotiator(serverData.negotiator)
					.setBridge(serverData.bridge)
					.setSendFilter(sendFilter)
					.setReceiveFilter(receiveFilter)
					.setTunnelDomains(serverData.isTunnelDomains)
					.setAuditorListener(auditListener)
					.build();
		}

		private void writeObject(ObjectOutputStream stream) throws IOException {
			stream.defaultWriteObject();
		}

		private void readObject(ObjectInputStream stream) throws IOException, ClassNotFoundException {
			stream.defaultReadObject();
		}

		/**
		 * Deserialized configs pass through Builder and build again. The assigner and audit
		 * listener are transient, so they are not carried.
		 */
		private Object readResolve() throws ObjectStreamException {
			try {
				return new Builder(this).setName(getName()).build();
			} catch (Exception e) {
				throw new InvalidObjectException(e.getMessage());
			}
		}

		@Override
		public String toString() {
			return "[" + getName() + ": " + getAddress() + " " + getServerType() + "]";
		}

		/**
		 * The name takes no part, so servers that differ only in name share one running server.
		 */
		@Override
		public int hashCode() {
			final int prime = 31;
			int result = 1;
			result = prime * result + serverData.hashCode();
			result = prime * result + credentialSet.hashCode();
			result = prime * result + ((receiveFilter == null) ? 0 : receiveFilter.hashCode());
			result = prime * result + ((sendFilter == null) ? 0 : sendFilter.hashCode());
			result = prime * result + ((assigner == null) ? 0 : assigner.hashCode());
			result = prime * result + ((auditListener == null) ? 0 : auditListener.hashCode());
			return result;
		}

		@Override
		public boolean equals(Object obj) {
			if (this == obj)
				return true;
			if (obj == null || getClass() != obj.getClass())
				return false;
			Config other = (Config) obj;
			return serverData.equals(other.serverData)
					&& credentialSet.equals(other.credentialSet)
					&& equal(receiveFilter, other.receiveFilter)
					&& equal(sendFilter, other.sendFilter)
					&& equal(assigner, other.assigner)
					&& equal(auditListener, other.auditListener);
		}

		private static boolean equal(Object a, Object b) {
			return (a == null) ? b == null : a.equals(b);
		}
	}

	/* THIS ELEMENT MUST NOT BE AVAILABLE 
	 * THROUGH THE USER OF THIS CLASS, 
	 * PLEASE KEEP THIS PRIVATE AT ALL TIMES
	 */
	private final OALServer oalServer;

	/**
	 * Creates the public server of a running shared server.
	 * 
	 * @param server the shared core server
	 */
	DOFServer(SharedServer server) {
		this.oalServer = new OALServer(server, this);
	}

	/**
	 * Creates a server from a configuration. Its core server is registered with the core so that
	 * it hears of its starts and stops.
	 * 
	 * @param core the core
	 * @param config the configuration
	 */
	DOFServer(OALCore core, DOFServer.Config config) {
		this.oalServer = new OALServer(core, this, config, config.serverData, config.credentialSet);
		core.addServerListener(oalServer, oalServer.getStateNotifier());
	}

	/**
	 * Obtains access to the core server.
	 * 
	 * @return the underlying server
	 */
	final OALServer getOalServer() {
		return oalServer;
	}

	/**
	 * Synchronously starts the server. The related server, if any, is started first.
	 * 
	 * @param timeout the time out
	 * @throws DOFException if the server could not be started.
	 */
	public void start(int timeout) throws DOFException {
		oalServer.start(timeout);
	}

	/**
	 * Asynchronously starts the server. The listener is notified on completion.
	 * 
	 * @param timeout the time out
	 * @param listener the listener notified on completion, or null
	 * @param context an object passed to the operation
	 * @return the start operation, or null once the server is destroyed
	 */
	public DOFOperation.Start beginStart(int timeout, DOFServer.StartOperationListener listener, Object context) {
		return oalServer.beginStart(timeout, listener, context);
	}

	/**
	 * Stops and starts the server again.
	 * 
	 * @param timeout the time out
	 * @throws DOFException if the server could not be started.
	 */
	public void restart(int timeout) throws DOFException {
		oalServer.restart(timeout);
	}

	public DOFOperation.Start beginRestart(int timeout, DOFServer.StartOperationListener listener, Object context) {
		return oalServer.beginRestart(timeout, listener, context);
	}

	/**
	 * Releases one start of the server; the server stops when its last start is released.
	 */
	public void stop() {
		oalServer.stop();
	}

	/**
	 * Adds a listener notified of state changes of this server. It is sent the current state
	 * first.
	 * 
	 * @param listener the listener.
	 */
	public void addStateListener(DOFServer.StateListener listener) {
		oalServer.addStateListener(listener);
	}

	public void removeStateListener(DOFServer.StateListener listener) {
		oalServer.removeStateListener(listener);
	}

	/**
	 * @return a snapshot of the state of the server.
	 */
	public DOFServer.State getState() {
		return oalServer.getState();
	}

	public boolean isStarted() {
		return oalServer.isStarted();
	}

	/**
	 * Creates a HUB, GROUP or multicast DATAGRAM_STATELESS connection related to this server.
	 * 
	 * @param config the configuration of the connection.
	 * @return the connection, or null if none was created
	 */
	public DOFConnection createConnection(DOFConnection.Config config) {
		return oalServer.createConnection(config);
	}

	/**
	 * Creates a server related to this one: it starts and stops with this server.
	 * 
	 * @param config the configuration of the server.
	 * @return the server, or null if none was created
	 */
	public DOFServer createServer(DOFServer.Config config) {
		final OALServer server = oalServer.createServer(config);
		if (server == null)
			return null;
		return server.getDofServer();
	}

	/**
	 * @return the related server, or null if none
	 */
	public DOFServer getRelatedServer() {
		if (oalServer.getRelatedServer() == null)
			return null;
		return oalServer.getRelatedServer().getDofServer();
	}

	/**
	 * Stops the server for good and drops its listeners.
	 */
	public void destroy() {
		oalServer.destroy();
	}

	@Override
	public String toString() {
		return oalServer.toString();
	}

	@Override
	public int hashCode() {
		return oalServer.hashCode();
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null || getClass() != obj.getClass())
			return false;
		return oalServer.equals(((DOFServer) obj).oalServer);
	}
}
