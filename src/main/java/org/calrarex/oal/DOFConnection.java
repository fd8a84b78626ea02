package org.calrarex.oal;

import java.io.IOException;
import java.io.InvalidObjectException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import org.calrarex.internal.core.OALBridge;
import org.calrarex.internal.core.OALConnection;
import org.calrarex.internal.core.OALCore;
import org.calrarex.internal.core.OALServer;
import org.calrarex.internal.core.SharedConnection;
import org.calrarex.oal.security.DOFPermissionSet;
import org.calrarex.oal.security.DOFSecurityException;
import org.calrarex.oal.security.DOFSecurityMode;
import org.calrarex.transport.ConnectionConfig;

/**
 * A connection to a peer.
 */
public final class DOFConnection {

	/**
	 * An immutable object that provides the state of this connection.
	 */
	public static interface State extends DOFImmutable {

		/**
		 * 
		 * @return the associated security or transport exception or null if none.
		 */
		public DOFException getException();

		/**
		 * Gets the security mode of the connection.
		 * 
		 * @return the security mode
		 */
		public DOFSecurityMode getSecurityMode();

		public DOFCredentials getCredentials();

		public DOFCredentials getPeerCredentials();

		/**
		 * Create a new connection with the same settings.
		 * 
		 * @return a NEW connection built from configuration data in this instance.
		 */
		public DOFConnection createConnection();

		/**
		 * Gets the direction of this connection.
		 * 
		 * @see Direction
		 * @return the direction of this connection.
		 */
		public Direction getDirection();

		/**
		 * 
		 * @return true if the connection is connected, false otherwise.
		 */
		public boolean isConnected();

		/**
		 * Get the number of bytes sent and received.
		 * 
		 * @return a traffic stats instance containing the statistical information.
		 */
		public DOF.TrafficStats getTrafficStats();

		/**
		 * Get the time that at which the connection was created.
		 * 
		 * @return the time the connection was created.
		 */
		public long getConnectTime();

		/**
		 * Gets the name assigned to this connection.
		 * 
		 * @return the name assigned to this connection.
		 */
		public String getName();

		/**
		 * Gets the type of connection.
		 * 
		 * @return the type of connection.
		 */
		public DOFConnection.Type getConnectionType();

		/**
		 * Gets the address of the connection.
		 * 
		 * @return the address
		 */
		public DOFAddress getAddress();

		/**
		 * Gets the security settings.
		 * 
		 * @return the security settings
		 */
		public DOF.SecurityDesire getSecurityDesire();

		/**
		 * Gets the immutable permissions associated with this connection.
		 * 
		 * @return the immutable permissions associated with this connection.
		 */
		public DOFPermissionSet getPermissions();

		/**
		 * Gets the configuration of the transport connection.
		 * 
		 * @return the configuration of the transport connection.
		 */
		public ConnectionConfig getTransportConfig();

		/**
		 * Gets the protocol negotiator.
		 * 
		 * @return the protocol negotiator
		 */
		public DOFProtocolNegotiator getProtocolNegotiator();

		/**
		 * The maximum time that data may not be sent for.
		 * 
		 * @return the maximum time to wait between sending data
		 * @see Config.Builder#setMaxSendSilence(int)
		 */
		public int getMaxSendSilence();

		/**
		 * The maximum time that data may not be received for.
		 * 
		 * @return the maximum time to wait for data
		 */
		public int getMaxReceiveSilence();

		/**
		 * The domains that this connection trusts.
		 * 
		 * @return list of the trusted domains.
		 */
		public List<DOFObjectID.Domain> getTrustedDomains();

		/**
		 * Check if the connection can update the permissions.
		 * 
		 * @return true if the connection allows updating permissions, false otherwise
		 */
		public boolean isPermissionsExtendAllowed();

		/**
		 * Check if the connection tunnels domains.
		 * 
		 * @return true if domains are tunneled, false otherwise
		 */
		public boolean isTunnelDomains();

	}


	/**
	 * An immutable connection configuration.
	 */
	public final static class Config extends SharedConnection.Config implements DOFImmutable,Serializable {
		
		/**
		 * Changing this value makes configs serialized earlier fail to deserialize with
		 * InvalidClassException.
		 */
		private static final long serialVersionUID = -1755674275408810483L;

		/**
		 * default value
		 */
		public final static int DEFAULT_MAX_SEND_SILENCE = Integer.MAX_VALUE;

		/**
		 * default value
		 */
		public final static int DEFAULT_MAX_RECEIVE_SILENCE = 120000;

		/**
		 * suggestion for quick disconnect detection
		 */
		public final static int MIN_RECOMMENDED_SILENCE_DIFFERENCE = 20000;

		/**
		 * default value for {@link Type#HUB}
		 */
		public final static int DEFAULT_HUB_POINT_MAX_RECEIVE_SILENCE = 60 * 60 * 1000;

		/**
		 * default value for {@link Type#POINT}
		 */
		public final static int DEFAULT_HUB_POINT_MAX_SEND_SILENCE = (60 * 60 * 1000) - 20000;

		/**
		 * Read directly by the DOFConnection constructors in this package.
		 */
		final OALConnection.ImmutableData connData;
		final OALConnection.DOFCredentialSet dofCredentialSet;
		private final DOFOperation.Filter receiveFilter;
		private final DOFOperation.Filter sendFilter;
		private final DOFConnection.StreamRequestListener streamRequestListener;


		/**
		 * Only build creates configs, so every instance has had the type-specific defaults
		 * applied.
		 */
		private Config(OALConnection.ImmutableData connData, OALConnection.DOFCredentialSet dofCredentialSet,
				DOFOperation.Filter receiveFilter, DOFOperation.Filter sendFilter, StreamRequestListener streamRequestListener) {
			this.connData = connData;
			this.dofCredentialSet = dofCredentialSet;
			this.receiveFilter = receiveFilter;
			this.sendFilter = sendFilter;
			this.streamRequestListener = streamRequestListener;
		}


		/**
		 * A builder to construct configurations.
		 */
		public final static class Builder {

			/**
			 * Mutable while building. build snapshots it into ImmutableData.
			 */
			private OALConnection.Data connData;
			private OALConnection.DOFCredentialSet dofCredentialSet;
			private DOFOperation.Filter receiveFilter;
			private DOFOperation.Filter sendFilter;
			private DOFAuditListener auditListener;
			private DOFConnection.StreamRequestListener streamRequestListener;

			/**
			 * Takes every setting of config except its name, which stays null unless setName is
			 * called. Filters and listeners are shared with config by reference.
			 */
			public Builder(DOFConnection.Config config){
				this.connData = new OALConnection.Data();
				this.dofCredentialSet = new OALConnection.DOFCredentialSet();
				this.auditListener = null;
				this.streamRequestListener = null;
				
				if(config == null){
					throw new IllegalArgumentException("Builder: config == null");
				}
				
				connData = new OALConnection.Data(config.connData);
				connData.name = null; // name not copied
				
				dofCredentialSet = new OALConnection.DOFCredentialSet(config.dofCredentialSet);
				
				receiveFilter = config.receiveFilter;
				sendFilter = config.sendFilter;
				
				auditListener = config.auditListener;
				streamRequestListener = config.streamRequestListener;				
			}
			
			/**
			 * Only connection data is taken from the state. Credentials, domains, filters and
			 * listeners start as in a fresh builder. The state must be an OALConnection.State,
			 * otherwise the cast throws ClassCastException.
			 */
			public Builder(DOFConnection.State state){
				this.connData = new OALConnection.Data();
				this.dofCredentialSet = new OALConnection.DOFCredentialSet();
				this.auditListener = null;
				this.streamRequestListener = null;
				
				if(state == null){
					throw new IllegalArgumentException("Builder: state == null");
				}
				
				connData = new OALConnection.Data(((OALConnection.State) state).getConnectionData());
				connData.name = null; // name not copied
			}
			
			/**
			 * Type and target are required. POINT starts with send silence 3580000, which is
			 * 3600000 minus 20000, leaving MIN_RECOMMENDED_SILENCE_DIFFERENCE below the HUB
			 * receive silence of 3600000. build later sets the other silence of each of these
			 * types to Integer.MAX_VALUE.
			 */
			public Builder(final DOFConnection.Type type, final DOFAddress target) {
				
				this.connData 			= new OALConnection.Data();
				this.dofCredentialSet 	= new OALConnection.DOFCredentialSet();
				this.auditListener = null;
				
				if(type == null || target == null)
					throw new IllegalArgumentException("Builder: type == null || target == null");
				// core defaults
				connData.type 		= type;
				connData.target		= target;
				// class defaults
				this.streamRequestListener = null;
				// hub and point connections use their own silence defaults
				if(type == Type.POINT)
					connData.maxSendSilence = DEFAULT_HUB_POINT_MAX_SEND_SILENCE;
				if(type == Type.HUB)
					connData.maxReceiveSilence = DEFAULT_HUB_POINT_MAX_RECEIVE_SILENCE;
			}

			/**
			 * Sets the connection type. While the receive silence still has its default value,
			 * the hub and point silence defaults are applied. Initially set by the constructor.
			 * 
			 * @see Type
			 * @see Builder#Builder(Type, DOFAddress)
			 * @param type the type of the connection
			 * @return the current builder instance
			 */
			public Builder setConnectionType(final DOFConnection.Type type) {

				if(type == null)
					throw new IllegalArgumentException("setConnectionType: type == null");
				// Call this before setMaxSendSilence. Switching to POINT while receive silence is
				// at its default overwrites a send silence that was already set.
				this.connData.type = type;
				// make sure the defaults are correct if we have the defaults for the old settings.
				if(connData.maxReceiveSilence == DEFAULT_MAX_RECEIVE_SILENCE) {
					if(type == Type.POINT)
						connData.maxSendSilence = DEFAULT_HUB_POINT_MAX_SEND_SILENCE;
					if(type == Type.HUB)
						connData.maxReceiveSilence = DEFAULT_HUB_POINT_MAX_RECEIVE_SILENCE;
				}
				return this;
			}

			/**
			 * Sets the target address of the connection.
			 * 
			 * @see DOFAddress
			 * @param target the target address
			 * @return the current builder instance
			 */
			public Builder setAddress(final DOFAddress target) {
				if(target == null)
					throw new IllegalArgumentException("setAddress:  addr == null");
				this.connData.target = target;
				return this;
			}

			/**
			 * Sets the permissions of the connection. If null, an empty permission set is used.
			 * 
			 * Some permissions cannot be sent over the wire. The builder throws an exception if
			 * any are encountered.
			 * 
			 * @param permissions the permissions set
			 * @return the current builder instance
			 */
			public Builder setPermissions(DOFPermissionSet permissions) {
				// Null becomes an empty set rather than staying null. A set that OALBridge reports
				// as not wire-allowed is rejected, and the previous permissions remain.
				if (permissions == null) {
					connData.permissions = (permissions = new DOFPermissionSet.Builder().build());
				} else {
					if (!OALBridge.isWireAllowed(permissions))
						throw new IllegalArgumentException(
								"DOFPermissionSet contains custom permissions.");
					connData.permissions = permissions;
				}
				return this;
			}

			/**
			 * Sets the flag allowing the remote connection to modify the permissions.
			 * 
			 * @param extend true if the permissions can be updated by the connection, false
			 *        otherwise
			 * @return the current builder instance
			 */
			public DOFConnection.Config.Builder setPermissionsExtendAllowed(
					final boolean extend) {
				this.connData.isExtendAllowed = extend;
				return this;
			}

			/**
			 * Sets whether the connection tunnels domains.
			 * 
			 * @param isTunnelDomains true to tunnel domains, false otherwise
			 * @return the current builder instance
			 */
			public DOFConnection.Config.Builder setTunnelDomains(final boolean isTunnelDomains) {
				this.connData.isTunnelDomains = isTunnelDomains;
				return this;
			}

			/**
			 * Sets the maximum time that no data may be sent on the connection.
			 * 
			 * @param maxSendSilence the maximum send silence, at least 1.
			 * @return the current builder instance.
			 */
			public DOFConnection.Config.Builder setMaxSendSilence(final int maxSendSilence) {
				// Accepts 1 through Integer.MAX_VALUE. For HUB, POINT and GROUP the value may
				// still be replaced by build.
				if(maxSendSilence < 1)
					throw new IllegalArgumentException("setMaxSendSilence:  maxSendSilence < 1");
				this.connData.maxSendSilence = maxSendSilence;
				return this;
			}

			/**
			 * Sets the maximum time that no data may be received on the connection. Defaults to
			 * {@link Config#DEFAULT_MAX_RECEIVE_SILENCE}.
			 * 
			 * @param maxReceiveSilence the maximum receive silence, at least 1.
			 * @return the current builder instance.
			 */
			public DOFConnection.Config.Builder setMaxReceiveSilence(final int maxReceiveSilence) {
				// Accepts 1 through Integer.MAX_VALUE. Setting exactly 120000 is treated as the
				// default by setConnectionType.
				if(maxReceiveSilence < 1)
					throw new IllegalArgumentException("setMaxReceiveSilence:  maxReceiveSilence < 1");
				this.connData.maxReceiveSilence = maxReceiveSilence;
				return this;
			}

			/**
			 * Sets the credentials used to authenticate the connection. Null is ignored.
			 * 
			 * @param credentials the credentials
			 * @return the current builder instance.
			 */
			public DOFConnection.Config.Builder setCredentials(DOFCredentials credentials) {
				// Null leaves earlier credentials in place, so credentials cannot be cleared
				// through this builder.
				if (credentials != null) {
					this.dofCredentialSet.connectionCredentials = credentials
							.getInternalCredentials();
				}
				return this;
			}

			/**
			 * A null array is rejected here. Null elements reach addDomain and are rejected there.
			 */
			public DOFConnection.Config.Builder addDomains(DOFDomain.Config... domainConfigs) {
				if(domainConfigs == null)
					throw new IllegalArgumentException("addDomains: domainConfigs == null");
				return addDomains(Arrays.asList(domainConfigs));
			}

			/**
			 * Adds domain configurations to this connection.
			 * 
			 * @param domainConfigs the collection of domain configurations.
			 * @return the current builder instance.
			 */
			public DOFConnection.Config.Builder addDomains(
					Collection<DOFDomain.Config> domainConfigs) {

				if(domainConfigs == null)
					throw new IllegalArgumentException("addDomains: domainConfigs == null");

				// Iteration holds the collection's own monitor, which is the lock wrappers such as
				// Collections.synchronizedList use. Threads that modify the collection without
				// that lock are not held off.
				synchronized(domainConfigs) {
					// Elements go through addDomain one by one, so a null element throws after the
					// elements before it have already been added.
					for (DOFDomain.Config elm : domainConfigs) {
						addDomain(elm);
					}
				}
				return this;
			}


			/**
			 * Adds a domain configuration to this connection.
			 * 
			 * @param domainConfig the domain configuration.
			 * @return the current builder instance.
			 */
			public DOFConnection.Config.Builder addDomain(final DOFDomain.Config domainConfig) {

				if(domainConfig == null)
					throw new IllegalArgumentException("addDomain: domainConfig == null");

				// No duplicate check is made here.
				this.dofCredentialSet.domains.add(domainConfig);
				return this;
			}

			/**
			 * Replaces the domain configurations. Null clears them.
			 * 
			 * @param domainConfigs the domain configurations.
			 * @return the current builder instance.
			 */
			public DOFConnection.Config.Builder setDomains(Collection<DOFDomain.Config> domainConfigs) {

				// Null clears the domains. The collection is copied, so later changes by the
				// caller do not reach the builder. Unlike addDomain, null elements are not
				// rejected.
				if(domainConfigs == null){
					this.dofCredentialSet.domains = new ArrayList<DOFDomain.Config>();
				} else {
					this.dofCredentialSet.domains = new ArrayList<DOFDomain.Config>(domainConfigs);
				}
				return this;
			}

			/**
			 * Replaces the domain configurations.
			 * 
			 * @param domainConfigs the domain configurations.
			 * @return the current builder instance.
			 */
			public DOFConnection.Config.Builder setDomains(DOFDomain.Config... domainConfigs) {
				// Unlike the collection overload, a null array throws instead of clearing.
				if(domainConfigs == null)
					throw new IllegalArgumentException("Builder: domainConfigs == null");				
				return this.setDomains(Arrays.asList(domainConfigs));
			}

			/**
			 * Sets the credentials used for domain discovery.
			 * 
			 * @param credentials the domain discovery credentials.
			 * @return the current builder instance.
			 */
			public DOFConnection.Config.Builder setDomainDiscoveryCredentials(
					DOFCredentials credentials) {
				this.dofCredentialSet.domainDiscoveryCredentials = credentials.getInternalCredentials();
				return this;
			}

			/**
			 * Adds trusted domains to this connection. Null elements are rejected.
			 * 
			 * @param domains the collection of trusted domains.
			 * @return the current builder instance.
			 */
			public DOFConnection.Config.Builder addTrustedDomains(
					Collection<DOFObjectID.Domain> domains) {

				if(domains == null)
					throw new IllegalArgumentException("Builder: domains == null");							
				
				// Every element is checked before any is added, so a null element leaves the
				// trusted domains unchanged.
				synchronized (domains) {
					for (DOFObjectID.Domain domain : domains) {
						if (domain == null)
							throw new IllegalArgumentException("Builder: list element == null");
					}
					for (DOFObjectID.Domain domain : domains) {
						this.dofCredentialSet.trustedDomains.add(domain);
					}
				}
				return this;
			}


			/**
			 * Adds trusted domains to this connection. Null elements are rejected.
			 * 
			 * @param domains the trusted domains.
			 * @return the current builder instance.
			 */
			public DOFConnection.Config.Builder addTrustedDomains(final DOFObjectID.Domain... domains) {
				if(domains == null)
					throw new IllegalArgumentException("Builder: domains == null");							
				return addTrustedDomains(Arrays.asList(domains));
			}

			/**
			 * Replaces the trusted domains. Null clears them.
			 * 
			 * @param domains the collection of trusted domains.
			 * @return the current builder instance.
			 */
			public DOFConnection.Config.Builder setTrustedDomains(Collection<DOFObjectID.Domain> domains) {

				// Null clears the trusted domains. The collection is copied, and unlike
				// addTrustedDomains, null elements are not rejected.
				if(domains == null){
					this.dofCredentialSet.trustedDomains = new ArrayList<DOFObjectID.Domain>();
				} else {
					this.dofCredentialSet.trustedDomains = new ArrayList<DOFObjectID.Domain>(domains);
				}
				return this;
			}

			/**
			 * Replaces the trusted domains.
			 * 
			 * @param domains the trusted domains.
			 * @return the current builder instance.
			 */
			public DOFConnection.Config.Builder setTrustedDomains(DOFObjectID.Domain... domains) {
				// Unlike the collection overload, a null array throws instead of clearing.
				if(domains == null)
					throw new IllegalArgumentException("Builder: domains == null");				
				return this.setTrustedDomains(Arrays.asList(domains));
			}

			/**
			 * The protocol negotiator for this connection. If null, it defaults to
			 * {@link DOFProtocolNegotiator#createDefault()}.
			 * 
			 * @param protocolNegotiator the protocol negotiator.
			 * @return the builder instance.
			 */
			public DOFConnection.Config.Builder setProtocolNegotiator(
					DOFProtocolNegotiator protocolNegotiator) {
				// build also fills in the default negotiator when none was set.
				if (protocolNegotiator == null)
					this.connData.negotiator = DOFProtocolNegotiator.createDefault();
				else
					this.connData.negotiator = protocolNegotiator;
				return this;
			}

			/**
			 * Determines the desired security level for this connection. If null,
			 * {@link DOF.SecurityDesire#ANY} is used. For {@link Type#DATAGRAM_STATELESS}
			 * connections, {@link DOF.SecurityDesire#ANY} becomes
			 * {@link DOF.SecurityDesire#NOT_SECURE} when built.
			 * 
			 * @param securityDesire the required security.
			 * @return the builder instance.
			 */
			public DOFConnection.Config.Builder setSecurityDesire(
					DOF.SecurityDesire securityDesire) {
				// The mapping of ANY to NOT_SECURE for DATAGRAM_STATELESS happens in build, not
				// here.
				if (securityDesire == null)
					this.connData.securityDesire = DOF.SecurityDesire.ANY;
				else
					this.connData.securityDesire = securityDesire;
				return this;
			}

			/**
			 * Sets the bridge configuration.
			 * 
			 * @param bridge the bridge configuration.
			 * @return the builder instance.
			 */
			public DOFConnection.Config.Builder setBridge(
					DOFOperation.Bridge.Config bridge) {
				connData.bridge = bridge;
				return this;
			}

			/**
			 * Sets the filter applied to operations sent on the connection.
			 * 
			 * @param sendFilter the send filter.
			 * @return the builder instance.
			 */
			public DOFConnection.Config.Builder setSendFilter(
					DOFOperation.Filter sendFilter) {
				// Filters are kept outside the connection data and handed to Config directly.
				this.sendFilter = sendFilter;
				return this;
			}

			/**
			 * Sets the filter applied to operations received on the connection.
			 * 
			 * @param receiveFilter the receive filter.
			 * @return the builder instance.
			 */
			public DOFConnection.Config.Builder setReceiveFilter(
					DOFOperation.Filter receiveFilter) {
				this.receiveFilter = receiveFilter;
				return this;
			}

			/**
			 * Sets the transport level connection configuration.
			 * 
			 * @param tConfig the transport configuration
			 * @return the builder instance.
			 */
			public DOFConnection.Config.Builder setTransportConfig(ConnectionConfig tConfig) {
				connData.tConfig = tConfig;
				return this;
			}

			/**
			 * Sets the name to be associated with the connection.
			 * 
			 * @param name name to associate with this connection.
			 * @return the builder instance.
			 */
			public DOFConnection.Config.Builder setName(String name) {
				this.connData.name = name;
				return this;
			}

			/**
			 * Stored apart from the connection data. build copies it to the config after
			 * construction.
			 */
			public DOFConnection.Config.Builder setAuditorListener(DOFAuditListener listener) {
				this.auditListener = listener;
				return this;
			}

			public DOFConnection.Config.Builder setStreamRequestListener(DOFConnection.StreamRequestListener streamRequestListener) {
				this.streamRequestListener = streamRequestListener;
				return this;
			}

			/**
			 * Builds the configuration, applying the type specific defaults for security and
			 * silence values.
			 * 
			 * @return the connection configuration.
			 */
			public DOFConnection.Config build() {
				// This conversion runs before the security default below, so a DATAGRAM config
				// turned into DATAGRAM_STATELESS here gets NOT_SECURE instead of ANY.
				// The target is dereferenced for DATAGRAM configs, so it must be set before build
				// is called.
				if(connData.type == DOFConnection.Type.DATAGRAM && 
						(connData.target.getAddressType() == DOFAddress.Type.MULTICAST ||
						connData.target.getAddressType() == DOFAddress.Type.BROADCAST)) {
					connData.type = DOFConnection.Type.DATAGRAM_STATELESS;
				}
				// set default security
				if(connData.type == DOFConnection.Type.DATAGRAM_STATELESS &&
						connData.securityDesire == DOF.SecurityDesire.ANY) {
					connData.securityDesire =  DOF.SecurityDesire.NOT_SECURE;
				}

				// These overrides replace whatever silence was set on the builder. GROUP ignores
				// both values, HUB keeps only its receive silence and POINT keeps only its send
				// silence. For example, setMaxSendSilence(5000) on a HUB builder still yields
				// Integer.MAX_VALUE.
				switch(connData.type) {

				case GROUP:
					connData.maxSendSilence = Integer.MAX_VALUE;
					connData.maxReceiveSilence = Integer.MAX_VALUE;
					break;
				case HUB:
					connData.maxSendSilence = Integer.MAX_VALUE;
					break;
				case POINT:
					connData.maxReceiveSilence = Integer.MAX_VALUE;
					break;
				default:
					break;
				}
				// default protocol negotiator
				if (connData.negotiator == null)
					connData.negotiator = DOFProtocolNegotiator.createDefault();
				// Only the connection data is snapshotted into ImmutableData. The changes made
				// above stay in the builder's own data, so a reused builder keeps the converted
				// type, the security default and the silence overrides.
				Config result = new Config(
						new OALConnection.ImmutableData(this.connData),
						new OALConnection.DOFCredentialSet(this.dofCredentialSet),
						this.receiveFilter,
						this.sendFilter,
						this.streamRequestListener);
				// the audit listener is not passed through the constructor
				result.auditListener = this.auditListener;
				return result;
			}


		}


		public DOFConnection.Type getConnectionType() {
			return connData.type;
		}

		public DOFAddress getAddress() {
			return connData.target;
		}

		public DOF.SecurityDesire getSecurityDesire() {
			return connData.securityDesire;
		}

		public DOFOperation.Bridge.Config getBridge() {
			return connData.bridge;
		}

		public DOFOperation.Filter getSendFilter() {
			return sendFilter;
		}

		public DOFOperation.Filter getReceiveFilter() {
			return receiveFilter;
		}

		public DOFPermissionSet getPermissions() {
			return connData.permissions;
		}

		/**
		 * A new DOFCredentials is created from the internal form on each call. Returns null when
		 * none were set.
		 */
		public DOFCredentials getCredentials() {
			return dofCredentialSet.connectionCredentials == null ? null : DOFCredentials.createFromInternal(dofCredentialSet.connectionCredentials);
		}

		/**
		 * A new DOFCredentials is created on each call. Returns null when none were set.
		 */
		public DOFCredentials getDomainDiscoveryCredentials() {
			return dofCredentialSet.domainDiscoveryCredentials == null ? null : DOFCredentials.createFromInternal(dofCredentialSet.domainDiscoveryCredentials);
		}

		/**
		 * Returns a copy taken under the list's monitor, so callers may change it freely.
		 */
		public List<DOFObjectID.Domain> getTrustedDomains() {
			synchronized(dofCredentialSet.trustedDomains) {
				return new ArrayList<DOFObjectID.Domain>(dofCredentialSet.trustedDomains);
			}
		}

		public List<DOFDomain.Config> getDomains() {
			synchronized(dofCredentialSet.domains) {
				// Returns a copy taken under the list's monitor.
				return new ArrayList<DOFDomain.Config>(dofCredentialSet.domains);
			}
		}

		public int getMaxSendSilence() {
			return connData.maxSendSilence;
		}

		public int getMaxReceiveSilence() {
			return connData.maxReceiveSilence;
		}

		public DOFProtocolNegotiator getProtocolNegotiator() {
			return connData.negotiator;
		}

		public ConnectionConfig getTransportConfig() {
			return connData.tConfig;
		}

		public String getName() {
			return connData.name;
		}

		public StreamRequestListener getStreamRequestListener() {
			return streamRequestListener;
		}

		public boolean isPermissionsExtendAllowed() {
			return connData.isExtendAllowed;
		}

		public boolean isTunnelDomains() {
			return connData.isTunnelDomains;
		}
		
		/**
		 * Only default field serialization is done here. Every field's runtime value must itself
		 * be serializable, or writing throws NotSerializableException.
		 */
		private void writeObject(ObjectOutputStream stream)
				throws IOException {
			stream.defaultWriteObject();
		}
		private void readObject(ObjectInputStream stream) 
				throws IOException, ClassNotFoundException {
			stream.defaultReadObject();
		}
		/**
		 * Deserialized configs are passed through Builder and build, so the type conversion,
		 * security default and silence overrides are applied again. Any failure there is reported
		 * as InvalidObjectException carrying the original message.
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
			return "[" + getName() + ": " + getAddress() + " " + getConnectionType() + "]";
		}


		/**
		 * Includes super.hashCode because equals also checks super.equals. Both must cover the
		 * same fields so that equal configs hash alike.
		 */
		@Override
		public int hashCode() {
			final int prime = 31;
			int result = super.hashCode();
			result = prime * result + this.connData.hashCode();
			result = prime * result + this.dofCredentialSet.hashCode();
			result = prime * result + ((this.receiveFilter == null) ? 0 : this.receiveFilter.hashCode());
			result = prime * result + ((this.sendFilter == null) ? 0 : this.sendFilter.hashCode());
			result = prime * result + ((this.streamRequestListener == null) ? 0 : this.streamRequestListener.hashCode());
			return result;
		}

		@Override
		public boolean equals(Object obj) {
			if (this == obj)
				return true;
			if (obj == null)
				return false;
			if (getClass() != obj.getClass())
				return false;
			if (!super.equals(obj))
				return false;
			Config other = (Config) obj;
			if (!this.connData.equals(other.connData))
				return false;
			if (!this.dofCredentialSet.equals(other.dofCredentialSet))
				return false;
			if (this.receiveFilter == null) {
				if (other.receiveFilter != null)
					return false;
			} else if (!this.receiveFilter.equals(other.receiveFilter))
				return false;
			if (this.sendFilter == null) {
				if (other.sendFilter != null)
					return false;
			} else if (!this.sendFilter.equals(other.sendFilter))
				return false;
			if (this.streamRequestListener == null) {
				if (other.streamRequestListener != null)
					return false;
			} else if (!this.streamRequestListener.equals(other.streamRequestListener))
				return false;
			return true;
		}

	}

	/**
	 * The direction of the connection.
	 */
	public static enum Direction {
		/**
		 * The connection was created from a remote connection.
		 */
		INBOUND,
		/**
		 * The connection was created from the local device.
		 */
		OUTBOUND
	}

	/**
	 * The type of connection created with a peer.
	 */
	public static enum Type {
		/**
		 * A stream connection.
		 */
		STREAM,
		/**
		 * A datagram connection.
		 */
		DATAGRAM,
		/**
		 * A stateless datagram connection, also used for multicast and broadcast targets.
		 */
		DATAGRAM_STATELESS,
		/**
		 * A hub connection.
		 */
		HUB,
		/**
		 * A point connection.
		 */
		POINT,
		/**
		 * A group connection.
		 */
		GROUP
	}

	public final static class StreamRequest {

		private DOFConnection connection;
		private DOFAddress targetAddress;

		/**
		 * Both arguments must be non-null, because equals and hashCode dereference them without
		 * checks.
		 */
		StreamRequest(DOFAddress targetAddress, DOFConnection connection) {
			this.targetAddress = targetAddress;
			this.connection = connection;

		}

		public DOFAddress getTargetAddress() {
			return targetAddress;
		}

		public DOFConnection getConnection() {
			return connection;
		}

		@Override
		public boolean equals(Object obj) {
			if (this == obj)
				return true;
			if (obj == null)
				return false;
			if (getClass() != obj.getClass())
				return false;
			StreamRequest other = (StreamRequest) obj;
			if (!this.connection.equals(other.connection))
				return false;
			if (!this.targetAddress.equals(other.targetAddress))
				return false;
			return true;
		}

		@Override
		public int hashCode() {
			final int prime = 31;
			int result = this.targetAddress.hashCode();
			result = prime * result + this.connection.hashCode();
			return result;
		}
	}


	/**
	 * A listener notified of stream requests on a connection.
	 */
	public static interface StreamRequestListener {

		public void streamRequest(final DOFConnection.Config connConfig, final DOFConnection.StreamRequest request);

		public void streamRequestComplete(final DOFConnection.Config connConfig, final DOFConnection.StreamRequest request);
	}


	/**
	 * A listener notified when peers are added to or removed from a connection.
	 */
	public static interface PeerListener {

		public void peerAdded(DOFConnection connection, DOFAddress address, DOFSecurityScope securityScope);

		public void peerRemoved(DOFConnection connection, DOFAddress address);

		public void removed(DOFConnection connection, DOFException exception);
	}


	/**
	 * A listener notified of connection state changes.
	 */
	public static interface StateListener {

		public void stateChanged(DOFConnection connection, State state);

		public void removed(DOFConnection connection, DOFException exception);

	}

	public static interface ConnectOperationListener extends DOFOperation.OperationListener {

		public void complete(DOFOperation connect, DOFException exception);
	}

	/**
	 * Obtains access to the core connection.
	 * 
	 * @return the underlying connection
	 */
	final OALConnection getOalConnection() {
		// Package-private, so only this package reaches the core connection.
		return oalConnection;
	}


	/* THIS ELEMENT MUST NOT BE AVAILABLE 
	 * THROUGH THE USER OF THIS CLASS, 
	 * PLEASE KEEP THIS PRIVATE AT ALL TIMES
	 */
	private final OALConnection oalConnection;


	/**
	 * Constructor creating a Connection from a shared connection.
	 * 
	 * @param conn the shared core connection
	 */
	DOFConnection(SharedConnection conn) {
		// The core connection receives this wrapper before oalConnection is assigned. Nothing
		// reached from its constructor may call methods of this wrapper, because they would see a
		// null oalConnection.
		this.oalConnection = new OALConnection(conn,this);
	}

	/**
	 * Constructor creating a Connection from a configuration.
	 * 
	 * @param core the connection core
	 * @param config the configuration
	 */
	DOFConnection(OALCore core, DOFConnection.Config config) {
		// Each connection gets its own CredentialSet built from the config's credential set.
		this.oalConnection = new OALConnection(core,this,config,config.connData,new OALConnection.CredentialSet(config.dofCredentialSet));
	}


	/**
	 * Constructor creating a Connection from a configuration.
	 * 
	 * @param core the connection core
	 * @param config the configuration
	 * @param server the related server
	 */
	DOFConnection(OALCore core, DOFConnection.Config config, OALServer server) {
		this.oalConnection = new OALConnection(core,this,config,config.connData,new OALConnection.CredentialSet(config.dofCredentialSet),server);
	}


	/**
	 * Constructor creating a Connection from a configuration.
	 * 
	 * @param core the connection core
	 * @param config the configuration
	 * @param related an existing related connection.
	 */
	DOFConnection(OALCore core, DOFConnection.Config config, OALConnection related) {
		this.oalConnection = new OALConnection(core,this,config,config.connData,new OALConnection.CredentialSet(config.dofCredentialSet),related);
	}

	/**
	 * Destroys the connection.
	 */
	public void destroy() {oalConnection.destroy();}

	/**
	 * Synchronously connects the connection with the peer.
	 * 
	 * @param timeout the time out
	 * @throws DOFException if the connection could not be established.
	 */
	public void connect(int timeout)
			throws DOFException {oalConnection.connect(timeout);}

	public void reconnect(int timeout)
			throws DOFException {oalConnection.reconnect(timeout);}


	/**
	 * Asynchronously connects the connection with the peer. The listener is notified on
	 * completion.
	 * 
	 * @param timeout the time out
	 * @param connectListener the listener notified on completion
	 * @param shared an object passed to the operation
	 * @return the connect operation
	 */
	public DOFOperation.Connect beginConnect(int timeout, DOFConnection.ConnectOperationListener connectListener, Object shared) {
		return oalConnection.beginConnect(timeout,connectListener,shared);
	}

	public DOFOperation.Connect beginReconnect(int timeout, DOFConnection.ConnectOperationListener connectListener, Object shared) {
		return oalConnection.beginReconnect(timeout,connectListener,shared);
	}


	/**
	 * Disconnect the connection.
	 */
	public void disconnect() {oalConnection.disconnect();}


	/**
	 * Adds a listener notified of state changes of this connection.
	 * 
	 * @param listener implemented by the user such to be notified of state changes.
	 */
	public void addStateListener(DOFConnection.StateListener listener) {oalConnection.addStateListener(listener);}


	/**
	 * Adds a trusted domain to the connection.
	 *
	 * @param domain the trusted domain.
	 */
	public void addTrustedDomain(DOFObjectID.Domain domain) 
		{oalConnection.addTrustedDomain(domain);}


	public void addDomain(DOFDomain.Config domain)   
			throws DOFSecurityException {oalConnection.addDomain(domain);}


	public void removeDomain(DOFDomain.Config domain) {oalConnection.removeDomain(domain);}


	public void removeTrustedDomain(DOFObjectID.Domain domain) {oalConnection.removeTrustedDomain(domain);}


	/**
	 * Removes a state listener.
	 * 
	 * @param listener implemented by the user such to be notified of state changes.
	 */
	public void removeStateListener(DOFConnection.StateListener listener) {oalConnection.removeStateListener(listener);}

	/**
	 * Adds a listener notified of the arrival and departure of peers.
	 * 
	 * @param listener implemented by the user such to be notified of peer changes.
	 */
	public void addPeerListener(DOFConnection.PeerListener listener) {oalConnection.addPeerListener(listener);}


	/**
	 * Removes a peer listener.
	 * 
	 * @param listener implemented by the user such to be notified of peer changes.
	 */
	public void removePeerListener(DOFConnection.PeerListener listener) {oalConnection.removePeerListener(listener);}


	/**
	 * Gets the current state of the connection. The configuration, permissions and statistics
	 * included in the state are immutable.
	 * 
	 * @return a reference to the state of the connection.
	 */
	public DOFConnection.State getState() {return oalConnection.getState(null);}

	/**
	 * Check if the connection is connected.
	 * 
	 * @return true if the connection is connected.
	 */
	public boolean isConnected() {return oalConnection.isConnected();}

	/**
	 * Gets the server related to this connection.
	 * 
	 * @return the related server, or null if none
	 */
	public DOFServer getRelatedServer() {
		// Returns null when the core connection has no related server.
		if (oalConnection.getRelatedServer() == null) return null;
		return oalConnection.getRelatedServer().getDofServer();
	}

	/**
	 * Gets the connection related to this connection.
	 * 
	 * @return the related connection, or null if none
	 */
	public DOFConnection getRelatedConnection() {
		// Returns null when the core connection has no related connection.
		if (oalConnection.getRelatedConnection() == null) return null;
		return oalConnection.getRelatedConnection().getDofConnection();
	}

	/**
	 * Creates a connection from this connection using the given configuration.
	 * 
	 * @param config the config to use to create the related connection.
	 * @return the created connection, or null if none was created
	 */
	public DOFConnection createConnection(DOFConnection.Config config) {
		// Returns null when the core connection creates none.
		final OALConnection conn = oalConnection.createConnection(config);
		if (conn == null) return null;
		return conn.getDofConnection();
	}


	/* (non-Javadoc)
	 * @see java.lang.Object#toString()
	 */
	@Override
	public String toString() {
		return oalConnection.toString();
	}



	/* (non-Javadoc)
	 * @see java.lang.Object#hashCode()
	 */
	@Override
	public int hashCode() {
		// Equality and hash depend only on the core connection. The field is final and set in
		// every constructor, so the null branches never apply.
		final int prime = 31;
		int result = 1;
		result = prime * result
				+ ((this.oalConnection == null) ? 0 : this.oalConnection.hashCode());
		return result;
	}


	/* (non-Javadoc)
	 * @see java.lang.Object#equals(java.lang.Object)
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		DOFConnection other = (DOFConnection) obj;
		if (this.oalConnection == null) {
			if (other.oalConnection != null)
				return false;
		} else if (!this.oalConnection.equals(other.oalConnection))
			return false;
		return true;
	}

}
