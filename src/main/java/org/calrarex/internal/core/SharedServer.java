package org.calrarex.internal.core;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.calrarex.internal.protocol.AuthenticationLayer;
import org.calrarex.internal.protocol.ConnectionStack;
import org.calrarex.internal.protocol.OALTrafficStats;
import org.calrarex.internal.protocol.PacketData;
import org.calrarex.internal.protocol.epp.EPP;
import org.calrarex.internal.protocol.security.EncryptionUtil;
import org.calrarex.internal.protocol.security.credentials.Credentials;
import org.calrarex.oal.DOF;
import org.calrarex.oal.DOFAddress;
import org.calrarex.oal.DOFAuditListener;
import org.calrarex.oal.DOFConnection;
import org.calrarex.oal.DOFCredentials;
import org.calrarex.oal.DOFDomain;
import org.calrarex.oal.DOFErrorException;
import org.calrarex.oal.DOFException;
import org.calrarex.oal.DOFObjectID;
import org.calrarex.oal.DOFOperation;
import org.calrarex.oal.DOFServer;
import org.calrarex.oal.security.DOFCredentialsAssigner;
import org.calrarex.oal.security.DOFPermission;
import org.calrarex.oal.security.DOFPermissionSet;
import org.calrarex.oal.security.DOFSecurityException;
import org.calrarex.transport.Server;
import org.calrarex.transport.ServerCallback;

/**
 * A running server, shared by the OALServers that were started with the same config.
 */
public class SharedServer implements ServerCallback {

    /**
     * Placeholder instance whose core, config, credentials and bridge are all null.
     */
    public static final SharedServer FAKE_SERVER = new SharedServer();
    /**
     * Milliseconds.
     */
    private static final int TIMEOUT = 30000;		// Wait 30 seconds to obtain credentials

    private final OALCore core;
    public volatile Server server;
    private volatile ConnectionStack stack;
    private OALServer defaultServer;
    private final Object defaultServerMonitor = new Object();
    private final DOFServer.Config config;					// Original application config settings
    final OALServer.ImmutableData serverData;								// Holder of immutable data
    final OALServer.ImmutableCredentialSet credentialSet;						// Internal cached version of credentials + stuff
    private final OALBridge bridge;
    private volatile boolean isStarted = false;						// Set after the entire stack is successfully in place
    private volatile DOFException failureReason = null;
    private final int TRANSPORT_PROTOCOL_IDENTIFIER = 0x7F;
    private final byte[] randomENP = new byte[5];							// Immutable
    private final SharedServer relatedSharedServer;				// The shared server of the related server, if any
    private final OALTrafficStats trafficStats = new OALTrafficStats();			// The per server traffic stats

    //
	// Public API
	//

    /**
     * @return The failure reason after the server chain of connections has fully failed
     */
    public DOFException getException() {
        return failureReason;
    }

    /**
     * SharedServer constructor
     *
     * @param core          The IC instance
     * @param config        The server config
     * @param serverData    The data of the server
     * @param credentialSet The credentials of the server
     * @param server        The OALServer instance
     */
    SharedServer(OALCore core, DOFServer.Config config, OALServer.ImmutableData serverData, OALServer.ImmutableCredentialSet credentialSet, OALServer server) {
        if (core == null)
            throw new IllegalArgumentException("core == null");
        if (config == null)
            throw new IllegalArgumentException("config == null");

        // Fill all five bytes with random data first, then overwrite byte 0 with the transport
        // protocol identifier. Reversing the order would let the random fill overwrite the
        // identifier. The result is 0x7F followed by four random bytes.
        EncryptionUtil.getRandom().nextBytes(randomENP);
        randomENP[0] = (byte) TRANSPORT_PROTOCOL_IDENTIFIER;

        this.core = core;
        this.config = config;
        this.serverData = serverData;
        this.credentialSet = credentialSet;

        // Create a server bridge
        if (config.getBridge() != null)
            this.bridge = OALBridge.createConnectionBridge("server " + config.getName() + " bridge", core, config.getBridge());
        else    // Pass-through any traffic
            this.bridge = OALBridge.getPassThroughBridge(core);

        relatedSharedServer = core.resolve(server);
    }

    /**
     * FAKE_SERVER constructor
     */
    private SharedServer() {
        this.core = null;
        this.config = null;
        this.serverData = null;
        this.credentialSet = null;
        this.bridge = null;
        this.defaultServer = null;
        this.relatedSharedServer = null;
    }

    /**
     * @return The server relative to a core
     */
    public OALServer getDefaultServer() {
        synchronized (defaultServerMonitor) {
            // A lookup that finds no server leaves defaultServer null, so the lookup is retried on
            // the next call. When several servers share this instance, the first one returned by
            // the core is used.
            if (defaultServer == null) {
                List<OALServer> result = core.resolve(this);
                if (result.isEmpty())
                    defaultServer = null;
                else
                    defaultServer = result.get(0);
            }
            return defaultServer;
        }
    }

    /**
     * @return The configuration properties of the server application originally defined
     */
    public DOFServer.Config getConfig() {
        return config;
    }

    /**
     * @return The traffic statistics of this server
     */
    public OALTrafficStats getTrafficStats() {
        return trafficStats;
    }

    /**
     * @return A name of this server instance, prefixed with the core name
     */
    @Override
    public String getName() {
        return core.getName() + "-" + OALCore.getSimpleName(this,true);
    }


    /**
     * @return The related shared server instance associated with this instance
     */
    public SharedServer getRelatedServer() {
        return relatedSharedServer;
    }

    /**
     * @return A list of domain IDs the server can accept commands for
     */
    public List<DOFObjectID.Domain> getServerCredentialsDomainIDs() {
        List<DOFObjectID.Domain> result = new ArrayList<>();
        for (Credentials serverCredentials : credentialSet.serverCredentials)
            if (!serverCredentials.getDomainID().equals(DOFObjectID.DOMAIN_BROADCAST))
                result.add(serverCredentials.getDomainID());
        return result;
    }

    /**
     * Lookup order is specific credentials first, then the wildcard. Specific credentials match on
     * the target domain ID, not on the domain ID that getServerCredentialsDomainIDs lists.
     */
    public Credentials getServerCredentials(DOFObjectID.Domain domainID) throws DOFSecurityException {
        // Specific credentials?
        for (Credentials credentials : credentialSet.serverCredentials)
            if (credentials.getTargetDomainID().equals(domainID))
                return credentials;

        // Wildcard?
        if (credentialSet.wildcardCredentials != null) {
            // The wildcard is resolved lazily on first use, which can block for up to TIMEOUT
            // (30000 ms).
            if (!credentialSet.wildcardCredentials.isResolved())
                credentialSet.wildcardCredentials.resolve(core, null, TIMEOUT);
            if (credentialSet.wildcardCredentials.getDomainID().equals(domainID))
                return credentialSet.wildcardCredentials;

            // If the wildcard is for a different domain, new credentials for the requested domain
            // are derived from it on every call.
            DOFCredentials dofCredentials = DOFCredentials.create(core.globalFactory.createCredentialsFromInternal(credentialSet.wildcardCredentials), domainID);
            return core.globalFactory.getInternalCredentials(dofCredentials);
        }

        // Reached only when there is neither a specific match nor wildcard credentials.
        throw new DOFSecurityException("No server credentials found.");
    }

    /**
     * @return A list of domain IDs the server can accept domain-discovery commands for
     */
    public List<DOFObjectID.Domain> getDomainCredentialsDomainIDs() {
        List<DOFObjectID.Domain> result = new ArrayList<>();
        for (DOFDomain.Config domainConfig : credentialSet.domains)
            if (!domainConfig.getCredentials().getDomainID().equals(DOFObjectID.DOMAIN_BROADCAST))
                result.add(domainConfig.getCredentials().getDomainID());
        return result;
    }

    /**
     * @param domainID The desired domain
     * @return The domain config (if it exists) that matches this domain.
     */
    public DOFDomain.Config getDomainConfig(DOFObjectID.Domain domainID) {
        // Look for a configured domain, unless the broadcast domain is requested
        if (!domainID.equals(DOFObjectID.DOMAIN_BROADCAST))
            for (DOFDomain.Config aConfig : credentialSet.domains)
                if (aConfig.getCredentials().getDomainID().equals(domainID))
                    return aConfig;

        // Used when no configured domain matches or broadcast was requested. A fresh Config is
        // built from the discovery credentials on each call. The result is null when there are no
        // discovery credentials.
        if (credentialSet.domainDiscoveryCredentials != null)
            return new DOFDomain.Config.Builder(core.globalFactory.createCredentialsFromInternal(credentialSet.domainDiscoveryCredentials)).build();

        return null;
    }

    /**
     * @return A list of trusted domainIDs this node can access
     */
    public List<DOFObjectID.Domain> getTrustedDomains() {
        // Returns a copy, so callers may modify the list freely.
        return new ArrayList<>(credentialSet.trustedDomains);
    }

    /**
     * Sets the started state and registers or unregisters this server with the core.
     *
     * @param val True if the server is started
     */
    public void setStarted(boolean val) {
        this.isStarted = val;
        if (isStarted)
            core.addServer(this);
        else
            core.stopped(this);
    }

    @Override
    public void stop() {
        // Repeated stop calls return immediately, as does stopping a server that never started.
        if (!isStarted)
            return;

        // Order matters. Dependents stop first. NodeDown goes out while the stack is still up.
        // Only then is the stack shut down and the transport stopped, with no failure reason.
        stopDependents();
        checkAndSendNodeDown();
        setStarted(false);

        if (stack != null)
            stack.shutdown();

        core.getTransportManager().stop(this, null);
    }

    private void stopDependents() {
        // Dependents are stopped only while the core is being destroyed. Each dependent's stop may
        // in turn stop servers that depend on it.
        if (core.isDestroying()) {
            for (OALServer server : core.getServers()) {
                SharedServer shared = core.resolve(server);

                // If the server is sharedServer then skip it
                if (this.equals(shared))
                    continue;


                // If a server other than sharedServer has sharedServer as its related server,
                // stop it
                if (shared != null && this.equals(shared.getRelatedServer()))
                    shared.stop();
            }
        }
    }

    //
    // Internally used by the transport layer
    //

    /**
     * Called by the transport layer to indicate the entire connection and stack has stopped
     *
     * @param exp The reason for the failure (if any)
     */
    public void stopped(DOFException exp) {
        // The transport has already stopped here, so unlike stop and terminate this does not call
        // the transport manager.
        this.isStarted = false;
        this.failureReason = exp;

        if (stack != null)
            stack.shutdown();

        // On failure, inform the core
        if (exp != null) {
            core.stopped(this);
        }
    }

    /**
     * Called by IC to tear this server down ungracefully
     *
     * @param reason The reason for the termination
     */
    public void terminate(DOFException reason) {
        // The reason is stored before the started flag is cleared, so anyone seeing the stopped
        // state can read it through getException.
        this.failureReason = reason;
        setStarted(false);
        checkAndSendNodeDown();

        if (stack != null)
            stack.shutdown();

        core.getTransportManager().stop(this, reason);
    }

    private void checkAndSendNodeDown() {

        // If the core is being destroyed then send node down
        if (core.isDestroying()) {
            if (stack != null) {
                if (DOF.Log.isLogTrace())
                    DOF.Log.message("SharedConnection", DOF.Log.Level.TRACE, this + " - Sending NodeDown.");
                // Any failure while sending NodeDown is swallowed so that shutdown always
                // continues.
                try {
                    EPP epp = stack.getEPP();
                    if (epp != null)
                        epp.sendNodeDown();
                } catch (Exception exp) {
                    // Ignored
                }
            }
        }
    }

    public boolean isStarted() {
        return isStarted;
    }

    /**
     * Determines if operation should be filtered for sending. This only
     * applies to operations in the unsecure scope.
     *
     * @param operation The operation to check
     * @return true if operation is allowed
     */
    public boolean isAllowedBySendFilter(DOFOperation operation) {
        OALOperation oalOperation = (OALOperation) operation;

        // The scope is compared by identity; only the shared unsecure scope instance is filtered.
        // The cast requires the operation to be an OALOperation.
        if (oalOperation.getSecurityScope() != OALCore.getUnsecureScope())
            return true;

        // No configured filter means every unsecure operation is allowed.
        if (config.getSendFilter() == null)
            return true;

        return config.getSendFilter().isAllowed(operation);
    }

    /**
     * Determines if operation should be filtered for receiving. This only
     * applies to operations in the unsecure scope.
     *
     * @param operation The operation to check
     * @return true if operation is allowed
     */
    public boolean isAllowedByReceiveFilter(DOFOperation operation) {
        OALOperation oalOperation = (OALOperation) operation;

        if (oalOperation.getSecurityScope() != OALCore.getUnsecureScope())
            return true;

        // No configured filter means every unsecure operation is allowed.
        if (config.getReceiveFilter() == null)
            return true;

        return config.getReceiveFilter().isAllowed(operation);
    }

    /**
     * @param server The server object
     * @return True if the associated shared server is this one
     */
    public boolean isAssociatedWith(OALServer server) {
        // Configs are compared by identity, so only servers started from the very same Config
        // instance are associated.
        return this.getConfig() == server.getConfig();
    }

    /**
     * @param scope The scope to check
     * @return True if the scope is compatible with this server
     */
    public boolean isCompatible(OALSecurityScope scope) {

        // Without a stack no scope is compatible
        if (stack == null)
            return false;

        AuthenticationLayer authLayer = stack.getAuthenticationLayer();
        // With a pass-through bridge, the authentication layer's outbound scope decides. Otherwise
        // the bridge decides, as does a pass-through bridge with no authentication layer.
        if (bridge.isPassThrough() && authLayer != null)
            return authLayer.getOutboundScope().isCompatible(scope);
        else
            return bridge.isCompatible(scope);
    }

    /**
     * @return An info/debug name of this server
     */
    @Override
    public String toString() {
        String type = "unknown";
        // Both checks cover FAKE_SERVER, whose config is null.
        if (getConfig() != null) {
            type = getConfig().getServerType().toString();
        }
        String address = "unknown_srv";
        if (getConfig() != null) {
            address = getConfig().getAddress().toString();
        }
        return "Server " + address + ", type=" + type;
    }

    //
    // Internally used
    //

    public OALCore getCore() {
        return core;
    }

    public OALBridge getBridge() {
        return bridge;
    }

    public ConnectionStack getStack() {
        return stack;
    }

    public void setStack(ConnectionStack stack) {
        // A null stack is ignored, so the current stack is never cleared through this method.
        if (stack == null)
            return;

        synchronized (this) {
            // A replaced stack is destroyed. Setting the same instance again does not destroy it.
            if (this.stack != null && this.stack != stack) {
                this.stack.destroy();
            }

            this.stack = stack;
        }
    }

    /**
     * @return Random immutable data unique for this server, starting with the transport protocol identifier
     */
    @Override
    public byte[] getENP127() {
        // Returns the internal array itself; callers must not modify it.
        return randomENP;
    }

    /**
     * Polymorphic class used to hold all useful data regarding the pending
     * start request operation.
     */
    public static final class StartOperation extends OALOperation implements DOFOperation.Start {
        private static final int AUTHORIZE_TIMEOUT = 30000;
        private final DOFServer.StartOperationListener operationListener;
        private final OALCore core;
        private final DOFOperation.Start relatedServerOperation;
        final Object resultMonitor = new Object();
        public SharedServer result = null;							// Guarded by resultMonitor
        public final OALServer server;

        /**
         * User-facing constructor. The result stays null until a RESPONSE sets it.
         */
        public StartOperation(OALCore core, OALServer oalServer, OALOperation.State state, DOFServer.StartOperationListener operationListener, DOFOperation.Start relatedServerOperation, Object context) {
            super(null, state, null, context);
            this.isExtendible = true;
            this.core = core;
            this.server = oalServer;
            this.operationListener = operationListener;
            this.relatedServerOperation = relatedServerOperation;
        }

        /**
         * Response constructor used by Holder.started. The result is preset and there is no
         * listener or related operation.
         */
        public StartOperation(OALCore core, final OALServer oalServer, OALOperation.State state, SharedServer result) {
            super(null, state, null, null);
            this.isExtendible = true;
            this.core = core;
            this.server = oalServer;
            this.result = result;
            this.operationListener = null;
            this.relatedServerOperation = null;
        }

        @Override
        public DOFServer waitStart(int timeout) throws DOFException {
            waitComplete(timeout);
            return getServer();
        }

        @Override
        public DOFServer getServer() {
            return server.getDofServer();
        }

        @Override
        public void doComplete(DOFException exp) {

            // The related server's start is awaited within this operation's remaining time. Its
            // failure produces error 256 only if no exception is already recorded.
            if (relatedServerOperation != null) {
                try {
                    relatedServerOperation.waitComplete(getTimeRemaining());
                } catch (DOFException exp2) {
                    if (exception == null)
                        exception = new DOFErrorException(256, "Failed to start related server.");
                }
            }

            asyncCompleteExtendible(exp, operationListener);
        }

        @Override
        public void update(UpdateType type, DOFOperation related) {
            // CREATED: the core either starts the server at once, records an exception, or leaves
            // this operation pending until a RESPONSE arrives.
            if (type == UpdateType.CREATED) {
                if (core.start(server, this))
                    queueCompleteOperation(null);
                else if (exception != null)    // The core may have set an exception while starting
                    queueCompleteOperation(exception);
                else
                    this.setPending();
            }
            else if (type == UpdateType.RESPONSE) {
                // Response from core
                SharedServer result = ((StartOperation) related).result;
                OALBridge bridge;

                synchronized (resultMonitor) {
                    this.result = result;
                    bridge = this.result.getBridge();
                }

                try {
                    // Authorization may block for up to 30000 ms. It runs outside resultMonitor so
                    // other threads can still read the result meanwhile.
                    bridge.authorize(AUTHORIZE_TIMEOUT);
                }
                catch (DOFException exp) {
                    queueCompleteOperation(new DOFException("Failed to authorize bridge credential. " + exp));
                    return;
                }

                if (core.start(server, this)) {

                    // If it was a user initiated create, then we can complete the op here (otherwise we're just
                    // completing the request for the ConnectionHolder in core
                    if (operationListener != null) {
                        DOFException failure;
                        synchronized (resultMonitor) {
                            // A null failure reason completes the user's operation successfully.
                            failure = this.result.failureReason;
                        }
                        queueCompleteOperation(failure);
                    }
                    else
                        asyncSetComplete();
                }
            }
            else if (type == UpdateType.TIMEOUT) {
                if (operationListener != null) {
                    // Error 264 is reported when no acknowledgement arrived and the
                    // acknowledgement window ended before the operation's expiration. Every other
                    // timeout reports 257.
                    if (!isAcknowledged() && getAckExpiration() < getState().getExpiration())
                        queueCompleteOperation(new DOFErrorException(264));
                    else
                        queueCompleteOperation(new DOFErrorException(257));
                }
                else
                    asyncSetComplete();
            }
        }

        @Override
        public void process(OALChannel channel) {
            // Do nothing
        }

        @Override
        public void process(OALSystem system) {
            // Do nothing
        }

        @Override
        public void process(OALAuthenticator auth) {
            // Do nothing
        }

        @Override
        public void process(OALObject obj) {
            // Do nothing
        }

        public SharedServer result() throws DOFException {
            // Precedence is this operation's own exception, then a missing result (error 256),
            // then the started server's failure reason.
            if (exception != null)
                throw exception;
            SharedServer server;
            synchronized (resultMonitor) {
                if (result == null)
                    throw new DOFErrorException(256);
                DOFException tempExp = result.getException();
                if (tempExp != null)
                    throw tempExp;
                server = result;
            }
            return server;
        }

        public OALBridge getBridge() {
            return null;
        }

        @Override
        public DOFException getException() {
            // This operation's own exception takes precedence over the server's failure reason.
            if (exception != null)
                return exception;
            else {
                synchronized (resultMonitor) {
                    return result == null ? null : result.getException();
                }
            }
        }

        public void setException(DOFException error) {
            exception = error;
        }
    }

    public static class Holder {

        private SharedServer started = null;
        private SharedServer starting = null;
        private final OALCore core;
        private final DOFServer.Config config;
        private final OALServer.ImmutableData serverData;
        private final OALServer.ImmutableCredentialSet credentialSet;
        private final List<StartOperation> requests = new ArrayList<>();
        private final List<OALServer> servers = new ArrayList<>();
        /**
         * Shared with the core, so started, starting, requests and servers are guarded by the same
         * lock the core uses.
         */
        private final Object monitor;

        /**
         * Server Holder constructor
         *
         * @param core          The ICore instance
         * @param config        The server config application settings
         * @param serverData    The server data
         * @param credentialSet The credentials of the server
         * @param monitor       The global monitor reference, shared in Core object
         */
        public Holder(OALCore core, DOFServer.Config config, OALServer.ImmutableData serverData, OALServer.ImmutableCredentialSet credentialSet, Object monitor) {
            this.core = core;
            this.config = config;
            this.serverData = serverData;
            this.credentialSet = credentialSet;
            this.monitor = monitor;
        }

        /**
         * Find the SharedServer that is starting or has been started
         *
         * @return The starting SharedServer if any, otherwise the started one (or null)
         */
        public SharedServer getServer() {
            synchronized (monitor) {
                return (starting == null) ? started : starting;
            }
        }

        /**
         * Get the OALServers in this holder
         *
         * @return A list of OALServers attached
         */
        public List<OALServer> getOALServers() {
            synchronized (monitor) {
                return new ArrayList<>(servers);
            }
        }

        /**
         * The starting server has started. Hand it out to all pending requests.
         *
         * @param server The server that has started
         */
        public void started(SharedServer server) {
            synchronized (monitor) {
                // Ignored unless server is the instance currently starting, so a late callback
                // from a replaced server changes nothing.
                if (starting == server) {
                    started = server;
                    starting = null;
                    for (StartOperation req : requests) {
                        // Create a state extension to preserve the current operation ID
                        OALOperation.State s = new OALOperation.State(core, null, req.getState().getOperationID());
                        StartOperation op = new StartOperation(core, req.server, s, started);
                        core.process(op);
                    }
                    // Every queued request has now been answered, so the queue is emptied.
                    requests.clear();
                }
            }
        }

        /**
         * Starting process, let's "hold" onto the request. Once a server exists with the same config
         * we want to make sure it gets the same instance (in terms of the DOFServer reference)
         *
         * @param req The request to start the server
         * @return True if a started server was found for req, false if the request has to wait
         */
        public boolean attach(StartOperation req) {
            synchronized (monitor) {
                if (started != null) {
                    // Each OALServer is recorded once, even if it attaches repeatedly.
                    if (!servers.contains(req.server))
                        servers.add(req.server);
                    synchronized (req.resultMonitor) {
                        req.result = started;
                    }
                    return true;
                }

                // While nothing has started, every request is queued and answered later by
                // started().
                requests.add(req);

                // Attach the first request to the creation of the server. Timeout will handle if first request times out
                if (starting != null) {
                    return false;
                }

                try {
                    starting = new SharedServer(core, config, serverData, credentialSet, req.server.getRelatedServer());
                    OALServer related = req.server.getRelatedServer();
                    // The transport server defaults to null and is taken from the related server's
                    // SharedServer only when a related server exists.
                    starting.server = null;

                    if (related != null)
                        starting.server = core.resolve(related).server;
                    core.getTransportManager().start(starting);
                } catch (Exception exp) {
                    // On a start failure the holder can start again on the next attach. The
                    // failing request stays queued and carries error 256.
                    starting = null;
                    req.setException(new DOFErrorException(256, exp.toString(), exp));
                }

                return false;
            }
        }

        /**
         * Detach an OALServer from this holder.
         * This will call stop on the started SharedServer if no servers remain attached
         *
         * @param server     The OALServer to detach
         * @param shouldStop Whether the server is removed from this holder
         * @return True if the server was not attached or no servers remain attached
         */
        public boolean detach(OALServer server, boolean shouldStop) {
            synchronized (monitor) {
                if (servers.contains(server)) {
                    // With shouldStop false the server stays attached, so the holder is not torn
                    // down.
                    if (shouldStop) {
                        servers.remove(server);
                    }

                    // If there are no servers, then
                    // stop it, and clear the cache so any new request creates a new connection or reconnects future
                    // retries
                    if (servers.size() == 0) {
                        if (started != null)
                            started.stop();
                        started = null;
                        servers.clear();
                        requests.clear();
                    }

                    return servers.size() == 0;
                }
                else {
                    // An unknown server counts as already detached.
                    return true;
                }
            }
        }
    }

    /// Advanced config

    /**
     * Base class for advanced configurations, holding a credentials assigner
     * and an audit listener for the server.
     */
    public static class Config {
        /**
         * Transient, so these fields are not part of the Java serialized form.
         */
        protected transient DOFCredentialsAssigner assigner;
        protected transient DOFAuditListener auditListener;

        DOFCredentialsAssigner getCredentialAssigner() {
            return assigner;
        }

        DOFAuditListener getAuditListener() {
            return auditListener;
        }
    }

    /**
     * DOFConnection wrapper around an OALNode of this server
     */
    public static class Connection implements OALChannel {

        private final OALNode node;
        private final OALBridge bridge;
        private volatile DOFConnection.Config cachedConfig = null;
        private final OALOperation.Queue blockedOperations = new OALOperation.Queue(this, OALOperation.Queue.Direction.OUTBOUND);

        public Connection(OALNode node) {
            this.node = node;

            // Nodes without a server fall back to the core's pass-through bridge.
            if (node != null && node.getServer() != null)
                this.bridge = node.getServer().bridge;
            else
                this.bridge = OALBridge.getPassThroughBridge(node.getChannel().getCore());
        }

        @Override
        public boolean isDirected() {
            SharedConnection aConn = this.getStack().getActualSharedConnection();
            // A connection with no actual shared connection counts as directed. Otherwise only
            // unicast addresses are directed.
            return aConn == null || aConn.getConfig().getAddress().getAddressType() == DOFAddress.Type.UNICAST;
        }

        @Override
        public boolean isInterestProcessor() {
            return true;
        }

        @Override
        public void process(OALOperation oalOperation) throws OALOperation.ProcessException {
            // Operations on a destroyed stack are dropped silently.
            if (isDestroyed())
                return;

            if (!oalOperation.isForwardable(this))
                return;

            // If the node has no security, then just forward it
            List<DOFPermission> required = null;
            // Without a security mode no permissions are required, and the operation is processed
            // directly.
            if (getStack().getSecurityMode() != null)
                required = oalOperation.getRequiredOutboundPermissions(this);
            if (required == null || required.size() == 0) {
                oalOperation.process(this);
                return;
            }

            // Check each required permission against the outbound scope
            boolean fitsInScope = false;
            for (int index = required.size() - 1; index >= 0; index--) {
                DOFPermission next = required.get(index);
                OALSecurityScope scope = getOutboundScope(next);
                if (scope == null || !scope.hasIDs()) {
                    // A scope with no IDs is a permission failure. A missing scope is a failure
                    // only for an IAm permission.
                    if (scope != null || next instanceof DOFPermission.IAm) {
                        oalOperation.permissionFailure(true);
                        return;
                    }
                }
                else {
                    // found the scope
                    fitsInScope = true;
                    required.remove(index);
                }
            }

            // If there are ID-based permissions
            if (required.size() != 0) {
                if (!fitsInScope) {

                    // Place into queue
                    synchronized (blockedOperations) {
                        if (blockedOperations.size() > 0) {
                            oalOperation.setPending();
                            blockedOperations.add(oalOperation);
                        }
                        else {
                            oalOperation.setPending();
                            blockedOperations.add(oalOperation);
                        }
                    }
                    return;
                }
            }

            oalOperation.process(this);
        }

        @Override
        public void process(OALOperation.Queue operations) throws OALOperation.ProcessException {
            List<OALOperation> temp;
            // The queue is snapshotted and cleared under its lock, then processed outside it.
            // Processing can therefore add to the same queue without modifying the list being
            // iterated.
            synchronized (operations) {
                // Clone the list, since it may change during processing otherwise blocked operations
                temp = new ArrayList<>(operations.list());
                operations.clear();
            }
            for (OALOperation op : temp)
                process(op);
        }

        @Override
        public void obtainInboundPermissionAndProcess(OALOperation op, ArrayList<DOFPermission> listPermissions) {
        }

        @Override
        public OALSecurityScope getOutboundScope(DOFPermission per) {
            return bridge.getScope(per);
        }

        @Override
        public OALSecurityScope getOutboundScope() {
            // A pass-through bridge maps to the unsecure scope unless an authentication layer
            // exists, matching SharedServer.isCompatible.
            OALSecurityScope bridgeScope = bridge.isPassThrough() ? OALCore.getUnsecureScope() : bridge.getNodeScope();
            ConnectionStack stackmm = getStack();
            if (stackmm == null) {
                return bridgeScope;
            }
            // If we're using a shared bridge then we need to get the auth_scope
            AuthenticationLayer authLayer = stackmm.getAuthenticationLayer();
            return bridge.isPassThrough() && authLayer != null ? authLayer.getOutboundScope() : bridgeScope;
        }

        public OALSecurityScope getInboundScope(DOFPermission per) {
            return bridge.getScope(per);
        }

        /**
         * This is for clients to obtain the permissions required as the permission
         * extend request needs to be sent as a command used by all security layers
         *
         * @param oalOperation The operation to be processed
         */
        private void obtainPermissionAndProcess(OALOperation.Queue oalOperation) {
            // Both a queue and a stack are required; only the head operation is examined.
            if (oalOperation == null)
                throw new IllegalArgumentException("queue == null");
            if (node.getChannel().getStack() == null)
                throw new IllegalArgumentException("stack == null");

            OALOperation op = oalOperation.head();
            if (op == null)
                return;

            if (bridge.isUnsecure() || bridge.isPermissionsExtendAllowed()) {
                // Setup extendable op
                if (bridge.isPermissionsExtendAllowed()) {
                    // Grab required permissions, depending on whether the operation is a command
                    DOFPermissionSet set;
                    // Commands use the general operation permission; other operations use the
                    // permission specific to that operation.
                    if (op.getState().isCommand()) {
                        set = new DOFPermissionSet.Builder().addPermission(op.getRequiredOperationPermission()).build();
                    }
                    else {
                        set = new DOFPermissionSet.Builder().addPermission(op.getRequiredOperationPermission(op)).build();
                    }

                    // When the extension is refused, the head is dropped and the rest of the queue
                    // is processed. Processing errors are ignored.
                    if (!bridge.extendPermissions(set)) {
                        // Tried and failed to extend permissions
                        oalOperation.pop();

                        try {
                            oalOperation.process();
                        } catch (OALOperation.ProcessException exp) {
                            // Ignored
                        }
                        return;
                    }
                }

                // With an authentication layer, the extension is sent asynchronously through the
                // stack's extend queue.
                if (node.getChannel().getStack().getAuthenticationLayer() != null) {
                    PermissionExtender gen = new PermissionExtender(oalOperation, op, this, true, getStack().getExtendQueue());
                    getStack().getExtendQueue().submit(gen);
                } else {
                    // No authentication layer, process directly
                    try {
                        oalOperation.process();
                    } catch (OALOperation.ProcessException exp) {
                        // Ignored
                    }
                }
            } else {
                // When neither unsecure access nor permission extension is allowed, the head is
                // dropped and the remaining operations are processed.
                oalOperation.pop();

                try {
                    oalOperation.process();
                } catch (OALOperation.ProcessException exp) {
                    // Ignored
                }
            }
        }

        @Override
        public boolean isCompatible(OALSecurityScope scope) {
            return node.getServer().isCompatible(scope);
        }

        @Override
        public Map<Class<? extends Router>, Object> getRouters() {
            return null;
        }

        @Override
        public boolean isInternal() {
            return false;
        }

        @Override
        public boolean isDestroyed() {
            return node.getServer().getStack().isDestroyed();
        }

        @Override
        public OALCore getCore() {
            return node.getServer().getCore();
        }

        @Override
        public ConnectionStack getStack() {
            return node.getServer().getStack();
        }

        @Override
        public boolean isConnected() {
            return false;
        }

        @Override
        public DOFConnection.Config getConfig() {

            if (cachedConfig == null) {
                // Built once and cached, locking on the node. It is a datagram config carrying the
                // first server credential, or null credentials if there are none.
                synchronized (node) {

                    DOFCredentials DOFCredentials = null;
                    if (node.getServer().credentialSet.serverCredentials.size() > 0)
                        DOFCredentials = node.getServer().getCore().globalFactory.createCredentialsFromInternal(node.getServer().credentialSet.serverCredentials.get(0));

                    cachedConfig = new DOFConnection.Config.Builder(DOFConnection.Type.DATAGRAM, node.getAddress())
                            .setMaxReceiveSilence(node.getServer().getConfig().getMaxReceiveSilence())
                            .setMaxSendSilence(node.getServer().getConfig().getMaxSendSilence())
                            .setName(node.getServer().getConfig().getName())
                            .setProtocolNegotiator(node.getServer().getConfig().getProtocolNegotiator())
                            .setCredentials(DOFCredentials)
                            .setSecurityDesire(node.getServer().getConfig().getSecurityDesire())
                            .setTunnelDomains(node.getServer().getConfig().isTunnelDomains())
                            .build();
                }
            }

            return cachedConfig;
        }

        @Override
        public OALConnection.State getState() {
            return null;
        }

        @Override
        public OALNode getNode() {
            return node;
        }

        @Override
        public boolean isSameAs(PacketData data) {
            // Data whose node has no channel never matches.
            if (data.getNode().getChannel() == null ||
                    this.getNode() == null)
                return false;

            // Same address alone is not enough; the sending core's source ID must also match this
            // core's.
            return data.getNode().getAddress().equals(getNode().getAddress())
                    && data.getNode().getChannel().getCore().getSourceID().equals(getCore().getSourceID());
        }

        @Override
        public String toString() {
            return "Connection{" +
                    "cachedConfig=" + cachedConfig +
                    ", bridge=" + bridge +
                    '}';
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            Connection that = (Connection) o;

            // Equality covers the bridge, the derived config, the address, the server and the
            // channel class, so comparing builds the cached configs of both sides.
            if (!bridge.equals(that.bridge)) return false;
            if (!this.getConfig().equals(that.getConfig())) return false;
            if (!node.getAddress().equals(that.node.getAddress())) return false;
            if (node.getServer() != null) {
                if (!node.getServer().equals(that.node.getServer())) return false;
            } else if (that.node.getServer() != null) return false;
            return node.getChannel().getClass().equals(that.node.getChannel().getClass());
        }

        @Override
        public int hashCode() {
            // The channel class is left out of the hash. That is allowed, because equal objects
            // still produce equal hashes.
            int result = 0;
            result = 31 * result + bridge.hashCode();
            result = 31 * result + getConfig().hashCode();
            result = 31 * result + node.getAddress().hashCode();
            result = 31 * result + node.getServer().hashCode();
            return result;
        }
    }

    public DOFAuditListener getAuditListener() {
        // Requires the server config to be a SharedServer.Config; any other type fails this cast.
        return ((Config) config).getAuditListener();
    }

}
