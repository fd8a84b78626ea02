package org.calrarex.oal;

import java.io.IOException;
import java.io.InvalidObjectException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Logger;

import org.calrarex.internal.core.OALAuthenticator;
import org.calrarex.internal.core.OALConnection;
import org.calrarex.internal.core.OALCore;
import org.calrarex.internal.core.OALDomain;
import org.calrarex.internal.core.OALProtocolNegotiator;
import org.calrarex.internal.core.OALSecurityScope;
import org.calrarex.internal.core.OALServer;
import org.calrarex.internal.core.OALSystem;
import org.calrarex.internal.core.OALValueList;
import org.calrarex.internal.core.OperationProcessor;
import org.calrarex.internal.core.SharedConnection;
import org.calrarex.internal.core.SharedServer;
import org.calrarex.internal.core.security.DomainStore;
import org.calrarex.internal.protocol.ApplicationLayer;
import org.calrarex.internal.protocol.OALTrafficStats;
import org.calrarex.internal.protocol.enp.DefaultENP;
import org.calrarex.internal.protocol.enp.ENP;
import org.calrarex.internal.protocol.epp.DefaultEPP;
import org.calrarex.internal.protocol.epp.EPP;
import org.calrarex.internal.protocol.esp.DefaultESP;
import org.calrarex.internal.protocol.esp.ESP;
import org.calrarex.internal.protocol.oap.DefaultOAP;
import org.calrarex.internal.protocol.oap.QueryFilter;
import org.calrarex.internal.protocol.security.credentials.Credentials;
import org.calrarex.internal.protocol.security.mode.DefaultTransportMode;
import org.calrarex.internal.protocol.security.mode.ccm.DefaultCCM;
import org.calrarex.internal.protocol.sgmp.DefaultSGMP;
import org.calrarex.internal.protocol.tep.DefaultTEP;
import org.calrarex.internal.protocol.trp.DefaultTRP;
import org.calrarex.internal.util.AsyncRunnable;
import org.calrarex.oal.security.DOFCipher;
import org.calrarex.oal.security.DOFSecurityException;
import org.calrarex.oal.security.DOFSecurityMode;

/**
 * The library's start: a DOF instance holds systems, connections, servers, domains and
 * authenticators.
 */
public class DOF
{
   /**
    * Time allowed to resolve the credentials of a domain created through
    * {@link #createDomain(DOFDomain.Config)}, in milliseconds.
    */
   private static final int DOMAIN_RESOLVE_TIMEOUT = 30000;

   private final Config config;
   private final OALCore core;

   /**
    * Creates a DOF instance and starts its core.
    *
    * @param config the configuration of the instance.
    */
   public DOF(final Config config) {
      if (config == null) {
         throw new IllegalArgumentException("DOF: config == null");
      }
      this.config = config;
      this.core = new OALCore(this, config);
   }

   /**
    * Gets an immutable snapshot of this instance: its configuration and its traffic so far.
    *
    * @return the state.
    */
   public State getState() {
      return new State(core.getName(), config, new OALTrafficStats(core.getTrafficStats()));
   }

   /**
    * Creates a system in this instance. A config without a name gets a unique one.
    *
    * @param systemConfig the configuration of the system.
    * @return the system, or null once this instance is destroyed.
    */
   public DOFSystem createSystem(final DOFSystem.Config systemConfig) {
      if (systemConfig == null) {
         throw new IllegalArgumentException("createSystem: config == null");
      }
      if (core.isDestroying()) {
         return null;
      }
      DOFSystem.Config named = systemConfig;
      if (named.getName() == null) {
         named = new DOFSystem.Config.Builder(systemConfig).setName(core.systemUniqueNaming.makeUniqueInternal(OALSystem.DEFAULT_NAME)).build();
      } else {
         core.systemUniqueNaming.verifyIsUnique(named.getName());
      }
      return new DOFSystem(core, named);
   }

   /**
    * Creates a connection. A config without a name gets a unique one. The connection is not
    * connected yet.
    *
    * @param connectionConfig the configuration of the connection.
    * @return the connection, or null once this instance is destroyed.
    */
   public DOFConnection createConnection(final DOFConnection.Config connectionConfig) {
      if (connectionConfig == null) {
         throw new IllegalArgumentException("createConnection: config == null");
      }
      if (core.isDestroying()) {
         return null;
      }
      final DOFConnection.Config named = core.getUniqueConnectionName(connectionConfig);
      return core.globalFactory.createConnection(core, named).getDofConnection();
   }

   /**
    * Creates a server. A config without a name gets a unique one. The server is not started yet.
    *
    * @param serverConfig the configuration of the server.
    * @return the server, or null once this instance is destroyed.
    */
   public DOFServer createServer(final DOFServer.Config serverConfig) {
      if (serverConfig == null) {
         throw new IllegalArgumentException("createServer: config == null");
      }
      if (core.isDestroying()) {
         return null;
      }
      final DOFServer.Config named = core.getUniqueServerName(serverConfig);
      return core.globalFactory.createServer(core, named).getDofServer();
   }

   /**
    * Creates a domain. Its credentials are resolved and registered in the background; the domain
    * reports itself connected once a validated route to it exists.
    *
    * @param domainConfig the configuration of the domain.
    * @return the domain, or null once this instance is destroyed.
    */
   public DOFDomain createDomain(final DOFDomain.Config domainConfig) {
      if (domainConfig == null) {
         throw new IllegalArgumentException("createDomain: config == null");
      }
      if (core.isDestroying()) {
         return null;
      }
      final DOFDomain domain = new DOFDomain(core, domainConfig);
      final OALDomain oalDomain = domain.getOalDomain();
      core.getAuthThreadPool().submit(new AsyncRunnable() {
         @Override
         public void run() {
            try {
               oalDomain.resolve(DOMAIN_RESOLVE_TIMEOUT);
            } catch (final DOFSecurityException e) {
               if (Log.isLogWarn()) {
                  Log.message("DOF", Log.Level.WARN, core.getName() + " - Could not resolve " + oalDomain, e);
               }
            }
         }

         @Override
         public String getName() {
            return core.getName() + "-resolveDomain";
         }
      });
      return domain;
   }

   /**
    * Creates an authenticator that grants credentials and permissions in its domain. A config
    * without a name gets a unique one.
    *
    * @param authenticatorConfig the configuration of the authenticator.
    * @return the authenticator, or null once this instance is destroyed.
    */
   public DOFAuthenticator createAuthenticator(final DOFAuthenticator.Config authenticatorConfig) {
      if (authenticatorConfig == null) {
         throw new IllegalArgumentException("createAuthenticator: config == null");
      }
      if (core.isDestroying()) {
         return null;
      }
      DOFAuthenticator.Config named = authenticatorConfig;
      if (named.getName() == null) {
         named = new DOFAuthenticator.Config.Builder(authenticatorConfig).setName(core.authUniqueNaming.makeUniqueInternal(OALAuthenticator.DEFAULT_NAME)).build();
      } else {
         core.authUniqueNaming.verifyIsUnique(named.getName());
      }
      final DOFAuthenticator authenticator = new DOFAuthenticator(core, named);
      core.addAuthenticator(authenticator.getOalAuthenticator());
      return authenticator;
   }

   /**
    * Adds a listener told of the interest that any peer or system of this instance declares. A
    * listener already added is not added twice.
    *
    * @param listener the listener.
    */
   public void addInterestListener(final InterestListener listener) {
      core.interestManager.addWatchInterestListener(listener);
   }

   /**
    * Removes an interest listener; it is sent a removed callback.
    *
    * @param listener the listener.
    */
   public void removeInterestListener(final InterestListener listener) {
      core.interestManager.removeWatchInterestListener(listener);
   }

   /**
    * Destroys this instance: its systems, connections, servers, domains and authenticators, and
    * every thread it started. Later calls do nothing.
    */
   public void destroy() {
      core.destroy();
   }

   @Override
   public String toString() {
      return "DOF " + core.getName();
   }

   /**
    * Library-wide logging. Messages at or above the current level are passed to the
    * {@link java.util.logging.Logger} named "org.calrarex", prefixed by their module.
    */
   public static final class Log
   {
      /**
       * Levels in rising order of severity.
       */
      public enum Level
      {
         TRACE(java.util.logging.Level.FINEST),
         DEBUG(java.util.logging.Level.FINE),
         WARN(java.util.logging.Level.WARNING),
         ERROR(java.util.logging.Level.SEVERE),
         FATAL(java.util.logging.Level.SEVERE);

         private final java.util.logging.Level julLevel;

         Level(final java.util.logging.Level julLevel) {
            this.julLevel = julLevel;
         }
      }

      private static final Logger logger = Logger.getLogger("org.calrarex");

      private static volatile Level level = Level.WARN;

      private Log() {
      }

      /**
       * Sets the lowest level that is logged.
       *
       * @param newLevel the level.
       */
      public static void setLevel(final Level newLevel) {
         if (newLevel == null) {
            throw new IllegalArgumentException("setLevel: level == null");
         }
         level = newLevel;
         logger.setLevel(newLevel.julLevel);
      }

      public static boolean isLogLevel(final Level test) {
         return test.ordinal() >= level.ordinal();
      }

      public static boolean isLogTrace() {
         return isLogLevel(Level.TRACE);
      }

      public static boolean isLogDebug() {
         return isLogLevel(Level.DEBUG);
      }

      public static boolean isLogWarn() {
         return isLogLevel(Level.WARN);
      }

      public static boolean isLogError() {
         return isLogLevel(Level.ERROR);
      }

      public static boolean isLogFatal() {
         return isLogLevel(Level.FATAL);
      }

      public static void message(final Level messageLevel, final String text) {
         message(null, messageLevel, text, null);
      }

      public static void message(final Level messageLevel, final String text, final Throwable exception) {
         message(null, messageLevel, text, exception);
      }

      public static void message(final String module, final Level messageLevel, final String text) {
         message(module, messageLevel, text, null);
      }

      /**
       * Logs a message when its level is enabled.
       *
       * @param module the module that logs, or null.
       * @param messageLevel the message's level.
       * @param text the message.
       * @param exception the exception to report with it, or null.
       */
      public static void message(final String module, final Level messageLevel, final String text, final Throwable exception) {
         if (!isLogLevel(messageLevel)) {
            return;
         }
         final String line = (module == null ? "" : module + ": ") + messageLevel + " " + text;
         logger.log(messageLevel.julLevel, line, exception);
      }
   }

   /**
    * The security a connection or server asks for.
    */
   public enum SecurityDesire
   {
      /**
       * Secure when the peer agrees, unsecure otherwise.
       */
      ANY,
      /**
       * Never secured.
       */
      NOT_SECURE,
      /**
       * Authenticated and encrypted.
       */
      SECURE,
      /**
       * Secured in whatever way the peer offers.
       */
      SECURE_ANY,
      /**
       * Authenticated but not encrypted.
       */
      SECURE_AUTHENTICATE_ONLY
   }

   /**
    * Counts of the bytes and packets sent and received.
    */
   public interface TrafficStats
   {
      long getReceiveByteCount();

      long getSendByteCount();

      long getReceivePacketCount();

      long getSendPacketCount();
   }

   /**
    * Told of the interest that peers and systems declare in objects and interfaces.
    */
   public interface InterestListener
   {
      /**
       * Interest was declared.
       *
       * @param dof the instance.
       * @param request the request that carries the interest.
       * @param objectID the object of interest.
       * @param interfaceID the interface of interest.
       * @param level the level of interest.
       */
      void interestAdded(DOF dof, DOFRequest request, DOFObjectID objectID, DOFInterfaceID interfaceID, DOFInterestLevel level);

      /**
       * Interest was withdrawn.
       *
       * @param dof the instance.
       * @param request the request that carried the interest.
       * @param objectID the object of interest.
       * @param interfaceID the interface of interest.
       * @param level the level of interest.
       */
      void interestRemoved(DOF dof, DOFRequest request, DOFObjectID objectID, DOFInterfaceID interfaceID, DOFInterestLevel level);

      /**
       * The listener was removed, or the instance destroyed.
       *
       * @param dof the instance.
       * @param exception the reason, or null.
       */
      void removed(DOF dof, DOFException exception);
   }

   /**
    * An immutable configuration of a DOF instance.
    */
   public static final class Config implements DOFImmutable, Serializable
   {
      private static final long serialVersionUID = 6020474411380123357L;

      /**
       * The rank a node has when none is set.
       */
      public static final short DEFAULT_RANK = 128;

      private final String name;
      private final int maxConnections;
      private final boolean isParameterValidation;
      private final short rank;
      private final boolean isRouter;
      private final short threadPoolSize;
      private final short appThreadPoolSize;
      private final short authThreadPoolSize;

      private Config(final Builder builder) {
         this.name = builder.name;
         this.maxConnections = builder.maxConnections;
         this.isParameterValidation = builder.isParameterValidation;
         this.rank = builder.rank;
         this.isRouter = builder.isRouter;
         this.threadPoolSize = builder.threadPoolSize;
         this.appThreadPoolSize = builder.appThreadPoolSize;
         this.authThreadPoolSize = builder.authThreadPoolSize;
      }

      /**
       * A builder of configurations. Every setting has a default, so an empty builder builds a
       * usable configuration.
       */
      public static final class Builder
      {
         private String name = null;
         private int maxConnections = 0;
         private boolean isParameterValidation = true;
         private short rank = DEFAULT_RANK;
         private boolean isRouter = false;
         private short threadPoolSize = 0;
         private short appThreadPoolSize = 0;
         private short authThreadPoolSize = 0;

         public Builder() {
         }

         /**
          * Sets the name of the instance. Without one, the instance gets a unique generated name.
          *
          * @param name the name, or null.
          * @return this builder.
          */
         public Builder setName(final String name) {
            this.name = name;
            return this;
         }

         /**
          * Sets the most connections the instance accepts. 0 or less means no limit, which is the
          * default.
          *
          * @param maxConnections the limit.
          * @return this builder.
          */
         public Builder setMaxConnections(final int maxConnections) {
            this.maxConnections = maxConnections;
            return this;
         }

         /**
          * Sets whether values sent and received are checked against their declared types. On by
          * default.
          *
          * @param isParameterValidation true to check.
          * @return this builder.
          */
         public Builder setParameterValidation(final boolean isParameterValidation) {
            this.isParameterValidation = isParameterValidation;
            return this;
         }

         /**
          * Sets the rank of the instance in the secure groups it joins. The default is
          * {@link Config#DEFAULT_RANK}.
          *
          * @param rank the rank.
          * @return this builder.
          */
         public Builder setRank(final short rank) {
            this.rank = rank;
            return this;
         }

         /**
          * Sets whether the instance routes: forwards operations that reach it from one
          * connection on to others. Off by default.
          *
          * @param isRouter true to route.
          * @return this builder.
          */
         public Builder setRouter(final boolean isRouter) {
            this.isRouter = isRouter;
            return this;
         }

         /**
          * Sets the most threads of the instance's own pool. 0, the default, gives the pool's
          * default size.
          *
          * @param size the size, not negative.
          * @return this builder.
          */
         public Builder setThreadPoolSize(final short size) {
            if (size < 0) {
               throw new IllegalArgumentException("setThreadPoolSize: size < 0");
            }
            this.threadPoolSize = size;
            return this;
         }

         /**
          * Sets the most threads of the pool that runs operations and application callbacks. 0,
          * the default, gives the pool's default size.
          *
          * @param size the size, not negative.
          * @return this builder.
          */
         public Builder setAppThreadPoolSize(final short size) {
            if (size < 0) {
               throw new IllegalArgumentException("setAppThreadPoolSize: size < 0");
            }
            this.appThreadPoolSize = size;
            return this;
         }

         /**
          * Sets the most threads of the pool that authenticates and authorizes. 0, the default,
          * gives the pool's default size.
          *
          * @param size the size, not negative.
          * @return this builder.
          */
         public Builder setAuthThreadPoolSize(final short size) {
            if (size < 0) {
               throw new IllegalArgumentException("setAuthThreadPoolSize: size < 0");
            }
            this.authThreadPoolSize = size;
            return this;
         }

         /**
          * The builder may be used again after a build.
          *
          * @return the configuration.
          */
         public Config build() {
            return new Config(this);
         }
      }

      public String getName() {
         return name;
      }

      public int getMaxConnections() {
         return maxConnections;
      }

      public boolean isParameterValidation() {
         return isParameterValidation;
      }

      public short getRank() {
         return rank;
      }

      public boolean isRouter() {
         return isRouter;
      }

      public short getThreadPoolSize() {
         return threadPoolSize;
      }

      public short getAppThreadPoolSize() {
         return appThreadPoolSize;
      }

      public short getAuthThreadPoolSize() {
         return authThreadPoolSize;
      }

      private void writeObject(final ObjectOutputStream out) throws IOException {
         out.defaultWriteObject();
      }

      private void readObject(final ObjectInputStream in) throws IOException, ClassNotFoundException {
         in.defaultReadObject();
      }

      /**
       * Deserialized configs pass through the builder again, so its checks apply.
       */
      private Object readResolve() throws ObjectStreamException {
         try {
            return new Builder().setName(name).setMaxConnections(maxConnections).setParameterValidation(isParameterValidation)
               .setRank(rank).setRouter(isRouter).setThreadPoolSize(threadPoolSize).setAppThreadPoolSize(appThreadPoolSize)
               .setAuthThreadPoolSize(authThreadPoolSize).build();
         } catch (final Exception e) {
            throw new InvalidObjectException(e.getMessage());
         }
      }
   }

   /**
    * An immutable snapshot of a DOF instance.
    */
   public static final class State implements DOFImmutable
   {
      private final String name;
      private final Config config;
      private final TrafficStats trafficStats;

      State(final String name, final Config config, final TrafficStats trafficStats) {
         this.name = name;
         this.config = config;
         this.trafficStats = trafficStats;
      }

      /**
       * @return the name of the instance: the configured one, or the one generated for it.
       */
      public String getName() {
         return name;
      }

      /**
       * @return the most connections accepted; 0 or less means no limit.
       */
      public int getMaxConnections() {
         return config.getMaxConnections();
      }

      public boolean isParameterValidation() {
         return config.isParameterValidation();
      }

      public short getRank() {
         return config.getRank();
      }

      /**
       * @return the bytes and packets the instance had sent and received when this snapshot was
       *         taken.
       */
      public TrafficStats getTrafficStats() {
         return trafficStats;
      }

      @Override
      public String toString() {
         return "DOF " + name;
      }
   }

   /**
    * The default protocol factory. It creates the protocol layers of the connection stacks, and for
    * the internal code it converts between the public objects of this package and their internal
    * counterparts, whose links only this package can reach. It keeps no state.
    */
   public static final class DefaultProtocolFactory implements DOFProtocolFactory
   {
      private static final long serialVersionUID = -1206932593018946254L;

      /**
       * The application protocols, in the order they are preferred.
       */
      private static final short[] APP_VERSIONS = { (short) 24577, (short) 130, DefaultTRP.APPID_V1, DefaultTEP.APPID_V1, DefaultOAP.APPID_V1 };
      private static final short CCM_APPID = (short) 24577;
      private static final short SGMP_APPID = (short) 130;

      public DefaultProtocolFactory() {
      }

      /**
       * @return a new instance of the application protocol, or null when the version is unknown.
       */
      @Override
      public ApplicationLayer getApplication(final short version) {
         switch (version) {
            case DefaultOAP.APPID_V1:
               return new DefaultOAP();
            case DefaultTEP.APPID_V1:
               return new DefaultTEP();
            case DefaultTRP.APPID_V1:
               return new DefaultTRP();
            case SGMP_APPID:
               return new DefaultSGMP();
            case DefaultTransportMode.APPID_V1:
               return new DefaultTransportMode();
            case CCM_APPID:
               return createDefaultCCM();
            default:
               return null;
         }
      }

      @Override
      public DOFSecurityMode getSecurityMode(final short appVersion) {
         if (appVersion == CCM_APPID) {
            return createDefaultCCM();
         }
         if (appVersion == DefaultTransportMode.APPID_V1) {
            return new DefaultTransportMode();
         }
         return null;
      }

      @Override
      public DOFSecurityMode getSecurityMode(final short appVersion, final DOFMarshalContext ctx, final Object obj, final DOFPacket packet) throws DOFMarshalException {
         if (appVersion == CCM_APPID) {
            final DefaultCCM mode = createDefaultCCM();
            mode.unmarshal(ctx, obj, packet);
            return mode;
         }
         if (appVersion == DefaultTransportMode.APPID_V1) {
            final DefaultTransportMode mode = new DefaultTransportMode();
            mode.unmarshal(ctx, obj, packet);
            return mode;
         }
         throw new DOFMarshalException("Unknown security mode " + appVersion, null);
      }

      private static DefaultCCM createDefaultCCM() {
         return new DefaultCCM(DOFCipher.Algorithm.AES, DOFCipher.Strength._256, 4, true);
      }

      @Override
      public List<Byte> getENPVersions() {
         return DefaultENP.getVersions();
      }

      @Override
      public byte getDefaultENP() {
         return (byte) DefaultENP.VERSION_1;
      }

      @Override
      public ENP getENPInstance(final byte version) {
         return (version == (byte) DefaultENP.VERSION_1) ? new DefaultENP() : null;
      }

      @Override
      public List<Byte> getEPPVersions() {
         return DefaultEPP.getVersions();
      }

      @Override
      public byte getDefaultEPP() {
         return DefaultEPP.VERSION_2;
      }

      @Override
      public EPP getEPPInstance(final byte version) {
         return (version == DefaultEPP.VERSION_2) ? new DefaultEPP() : null;
      }

      @Override
      public ESP getESPInstance() {
         return new DefaultESP();
      }

      /**
       * @return a new list, which the caller may change.
       */
      @Override
      public List<Short> getAppVersions() {
         final List<Short> versions = new ArrayList<Short>(APP_VERSIONS.length);
         for (final short version : APP_VERSIONS) {
            versions.add(version);
         }
         return versions;
      }

      // ---- Conversions for the internal code ----

      public OALSecurityScope createSecurityScope(final OALCore core, final DomainStore.DomainAlias alias, final List<Integer> ids,
            final boolean isAllScopes, final boolean isMasking) {
         return new DOFSecurityScope(core, alias, ids, isAllScopes, isMasking).getOalSecurityScope();
      }

      public OALSecurityScope createSecurityScope(final OALCore core, final DomainStore.DomainAlias alias, final DOFMarshalContext ctx,
            final Object args, final DOFPacket packet) throws DOFMarshalException {
         return new DOFSecurityScope(core, alias, ctx, args, packet).getOalSecurityScope();
      }

      public OALSecurityScope getOalSecurityScope(final DOFSecurityScope scope) {
         return (scope == null) ? null : scope.getOalSecurityScope();
      }

      public OALProtocolNegotiator getOALProtocolNegotiator(final DOFProtocolNegotiator negotiator) {
         return negotiator.getOALProtocolNegotiator();
      }

      public DOFProtocolNegotiator createPointBaseNegotiator() {
         return DOFProtocolNegotiator.createPointBase();
      }

      public OALConnection.ImmutableData getConnectionData(final DOFConnection.Config config) {
         return config.connData;
      }

      public List<QueryFilter> getFilterList(final DOFQuery query) {
         return query.getFilterList();
      }

      public DOFQuery.MatchStyle getStyle(final DOFQuery query) {
         return query.getStyle();
      }

      public DOFProviderException createProviderException(final DOFMarshalContext ctx, final DOFInterface iface, final DOFPacket packet,
            final DOFProviderInfo providerInfo) throws DOFMarshalException {
         return new DOFProviderException(ctx, iface, packet, providerInfo);
      }

      public OALValueList getProviderExceptionValueList(final DOFProviderException exception) {
         return exception.getValueList();
      }

      public Credentials getInternalCredentials(final DOFCredentials credentials) {
         return credentials.getInternalCredentials();
      }

      public DOFCredentials createCredentialsFromInternal(final Credentials credentials) {
         return DOFCredentials.createFromInternal(credentials);
      }

      /**
       * @return credentials that carry only the domain, identity and type, or null for null.
       */
      public DOFCredentials createNeuteredCredentials(final Credentials credentials) {
         return DOFCredentials.createNeuteredCopy(credentials);
      }

      public OALConnection getOalConnection(final DOFConnection connection) {
         return (connection == null) ? null : connection.getOalConnection();
      }

      /**
       * @return the default connection of a shared connection, with its own public connection.
       */
      public OALConnection createConnection(final SharedConnection connection) {
         return new DOFConnection(connection).getOalConnection();
      }

      public OALConnection createConnection(final OALCore core, final DOFConnection.Config config) {
         return new DOFConnection(core, config).getOalConnection();
      }

      public OALConnection createConnection(final OALCore core, final DOFConnection.Config config, final OALServer relatedServer) {
         return new DOFConnection(core, config, relatedServer).getOalConnection();
      }

      public OALConnection createConnection(final OALCore core, final DOFConnection.Config config, final OALConnection relatedConnection) {
         return new DOFConnection(core, config, relatedConnection).getOalConnection();
      }

      public DOFConnection.StreamRequest createStreamRequest(final DOFAddress targetAddress, final DOFConnection connection) {
         return new DOFConnection.StreamRequest(targetAddress, connection);
      }

      public OALServer getOalServer(final DOFServer server) {
         return (server == null) ? null : server.getOalServer();
      }

      /**
       * @return the default server of a shared server, with its own public server.
       */
      public OALServer createServer(final SharedServer server) {
         return new DOFServer(server).getOalServer();
      }

      public OALServer createServer(final OALCore core, final DOFServer.Config config) {
         return new DOFServer(core, config).getOalServer();
      }

      /**
       * @return the engine of a new domain resolved over the processor.
       */
      public OALDomain createDomain(final OALCore core, final DOFDomain.Config config, final OperationProcessor processor) {
         return new DOFDomain(core, config, processor).getOalDomain();
      }
   }
}
