package org.calrarex.internal.core;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

import org.calrarex.internal.core.security.DomainStore;
import org.calrarex.internal.core.security.ScopedPermissionList;
import org.calrarex.internal.protocol.oap.OAPOperation;
import org.calrarex.internal.protocol.oap.OAPRouter;
import org.calrarex.internal.protocol.oap.ProvideOperation;
import org.calrarex.internal.protocol.security.Authenticator;
import org.calrarex.internal.protocol.security.EncryptionUtil;
import org.calrarex.internal.protocol.security.KeyRequest;
import org.calrarex.internal.protocol.security.credentials.Credentials;
import org.calrarex.internal.protocol.trp.ScopeOperation;
import org.calrarex.internal.util.AsyncRunnable;
import org.calrarex.oal.DOF;
import org.calrarex.oal.DOFCredentials;
import org.calrarex.oal.DOFException;
import org.calrarex.oal.DOFImmutable;
import org.calrarex.oal.DOFInterfaceID;
import org.calrarex.oal.DOFObjectID;
import org.calrarex.oal.DOFOperation;
import org.calrarex.oal.DOFRouteInfo;
import org.calrarex.oal.DOFSecurityScope;
import org.calrarex.oal.DOFSystem;
import org.calrarex.oal.security.DOFPermission;
import org.calrarex.oal.security.DOFPermissionSet;
import org.calrarex.oal.security.DOFSecurityException;

public final class OALSystem implements OperationProcessor, OperationSource, UniqueNaming.Nameable {
    /** The default name for this system. */
    public static final String DEFAULT_NAME = "sys";

    /** A null filled singleton OALSystem. */
    public static final OALSystem NULL_SYSTEM = new OALSystem();

    /**
     * Timeout in milliseconds for extendPermissions and background re-authorization.
     */
    private static final int TIMEOUT = 30000; // 30 secs

    private final DOFSystem dofSystem;
    private final OALCore core;
    private final DOFSystem.Config config;
    private final ImmutableData systemData;
    /**
     * Null until authorize runs.
     */
    private OALSecurityScope nodeScope = null;
    private OALSecurityScope directTunnelScope = null;

    private final ScopedPermissionList permissions = new ScopedPermissionList();
    private final Object destroyMonitor = new Object();
    private volatile boolean isDestroyed = false;
    private final Credentials credentials;

    public final OALQueryManager queryManager;
    public final OALSystemInterestManager interestManager;
    public final OALObjectManager objectManager;
    public final RouteListenerAdapter routeListenerAdapter;
    public final OALInboundOutbound inboundOutbound;

    /**
     * Both hold times in milliseconds since the epoch, and stay 0 until a secure authorize
     * succeeds.
     */
    private final AtomicLong grantEnd = new AtomicLong();
    private final AtomicLong nextAuthorize = new AtomicLong();

    /**
     * Creates an OALSystem. Delays the initialization of any security scopes or
     * permission until {@link #authorize(int)} is called.
     * @param core a core
     * @param dofSystem the originating dof system
     * @param config a system config
     * @param systemData a system data
     */
    public OALSystem(OALCore core, DOFSystem dofSystem, DOFSystem.Config config, ImmutableData systemData) {
        this.core = core;
        this.dofSystem = dofSystem;
        this.config = config;
        this.systemData = systemData;
        // Credentials are converted to their internal form only when the config supplies them.
        // Null means the system runs unsecure.
        credentials = (config.getCredentials() != null) ? core.globalFactory.getInternalCredentials(config.getCredentials()) : null;

        queryManager = new OALQueryManager(this, core);
        interestManager = new OALSystemInterestManager(this, core);
        objectManager = new OALObjectManager(this, core);
        routeListenerAdapter = new RouteListenerAdapter(this, core);
        inboundOutbound = new OALInboundOutbound(this, core);

        // NULL_SYSTEM has no core, so no name is registered for it.
        if (core != null) {
            core.systemUniqueNaming.addName(config.getName());
        }
    }

    // null filled singleton
    private OALSystem() {
        // Builds a system with no core and no DOFSystem from a default config and default data.
        this(null, null, new DOFSystem.Config.Builder().build(), new ImmutableData(new Data()));
    }

    //=============== Begin OperationProcessor implementation ===============

    public boolean isDirected() { return true; }
    public boolean isInterestProcessor() { return true; }

    //=============== End OperationProcessor implementation ===============

    /**
     * Authorizes a system.
     * @param timeout The time out to wait for the response.
     * @throws DOFException Reason failed.
     */
    public void authorize(int timeout) throws DOFException {
        // Without credentials the system is unsecure and no grant is requested, so grantEnd and
        // nextAuthorize are never set here.
        if (credentials == null) { nodeScope = OALCore.getUnsecureScope(); return; } //no auth required

        DOF.Log.message("DOFSystem", DOF.Log.Level.DEBUG, getCore().getName()+"|"+ getName() +": Authorizing");
        try {
            // resolve the credentials if they are not resolved yet
            if (!credentials.isResolved()) {
                credentials.resolve(core, null, timeout);
            }

            core.getDomainStore().registerCredentials(credentials);
            DomainStore.DomainAlias nodeDomainAlias = core.getDomainStore().getDomainAlias(credentials);

            OALSecurityScope remote = (config.getRemoteDomain() == null) ? null : core.globalFactory.getOalSecurityScope(config.getRemoteDomain());
            int rdid = -1;
            if (remote != null) {
                // The configured remote domain must differ from the node's own domain.
                if (nodeDomainAlias.equals(remote.getDomainAlias())) throw new DOFSecurityException("RemoteDomain is not remote.");
                rdid = core.getDomainStore().getRDID(nodeDomainAlias, remote.getDomainAlias());
                // Once set, directTunnelScope takes precedence over the granted permissions in
                // every inbound and outbound scope lookup and in canTunnel.
                directTunnelScope = core.globalFactory.createSecurityScope(core, remote.getDomainAlias(), null, true, false);
            }

            DOFPermissionSet.Builder psb = new DOFPermissionSet.Builder(config.getPermissions());
            // Extra permissions are requested for tunneling, for the configured remote domain, and
            // for extension when extension is allowed.
            if (config.isTunnelDomains()) psb.addPermission(OALBridge.TUNNEL_ANY);
            if (rdid != -1) psb.addPermission(new DOFPermission.TunnelDomain(rdid));
            if (config.isPermissionsExtendAllowed()) psb.addPermissions(OALBridge.GENERAL_BINDING_PERMS);
            DOFPermissionSet permSet = psb.build();

            Authenticator.RequestSecurityScopes rssQuorum = new Authenticator.RequestSecurityScopes(
                    credentials.getDomainID(), 
                    new KeyRequest(EncryptionUtil.createRandomNonce(8), credentials.getIdentification(), permSet, (short) 1),
                    credentials.getIdentity()
                    );
            OALOperation.State state = new OALOperation.State(core, this, core.createOperationID(), timeout);
            final ScopeOperation scopeOperation = new ScopeOperation(state, rssQuorum, credentials, null);
            core.process(scopeOperation);

            scopeOperation.waitComplete(timeout);
            // waitComplete only waits. checkException turns a failed scope request into a thrown
            // DOFException.
            scopeOperation.checkException();
            nodeScope = scopeOperation.getScope();

            if (nodeScope == null) throw new DOFSecurityException(400, "Unable to authorize system.");
            // fix domain and instance IDs to proper domain
            nodeScope = core.globalFactory.createSecurityScope(core, nodeDomainAlias, nodeScope.getIDs(), nodeScope.isAllScopes(), nodeScope.isMasking());
            // This check runs after the scope is rebuilt on the node's domain alias, since the
            // rebuilt scope is the one that is kept.
            if (!nodeScope.hasIDs()) throw new DOFSecurityException(400, "Unable to authorize system.");

            // Granted scopes are intersected with the node scope, so only scopes that also fall
            // within the node scope are kept.
            final ScopedPermissionList grantedPermissionList = ScopedPermissionList.create(permSet, scopeOperation.getScopeList().intersectWith(nodeScope));
            // Clear before adding so each authorize replaces the granted permissions. Anything
            // added by extendPermissions is dropped here.
            permissions.clear();
            permissions.add(grantedPermissionList);
            // make sure there is a valid scope for the remoteDomain
            if (rdid != -1) {
                OALSecurityScope rScope = grantedPermissionList.getSecurityScope(core, new DOFPermission.TunnelDomain(rdid), config.isPermissionsExtendAllowed());
                // A configured remote domain must resolve to a tunnel scope that has IDs,
                // otherwise authorization fails.
                if (!rScope.hasIDs()) throw new DOFSecurityException(400, "Unable to authorize tunneling system.");
            }

            // The granted duration is counted in grant time units, so it is multiplied by the unit
            // to get milliseconds before being added to the current time.
            final long grantDuration = scopeOperation.getScopeResponse().getResponseBlock().getGrantedDuration() * core.getGrantTimeUnit();
            grantEnd.set(System.currentTimeMillis() + grantDuration);
            // re-auth five grant time units before it runs out
            nextAuthorize.set(grantEnd.get() - (5 * core.getGrantTimeUnit()));

            DOF.Log.message("DOFSystem", DOF.Log.Level.DEBUG, getCore().getName()+"|"+ getName() +": Authorized");
        } catch (DOFException e) {
            DOF.Log.message("DOFSystem", DOF.Log.Level.DEBUG, getCore().getName()+"|"+ getName() +": Authorization failed", e);
            // Fields assigned before the failure, such as nodeScope or directTunnelScope, keep
            // their new values.
            throw e;
        }
    }

    /**
     * This system is dieing. Free its resources.
     */
    public void destroy() {
        // The check-and-set happens under the monitor so only the first caller tears down.
        // isDestroyed is volatile so process can read it without the lock.
        synchronized(destroyMonitor) {
            if (isDestroyed) return;
            isDestroyed = true;
        }
        objectManager.destroy();

        if (core != null) core.removeSystem(this);
        queryManager.destroy();
        interestManager.destroy();
        inboundOutbound.destroy();

        if (core != null) core.systemUniqueNaming.removeName(config.getName());
    }

    // ==============================  Begin product  ==============================

    /** @return The originating dof system.*/
    public DOFSystem getDOFSystem() {
        return dofSystem;
    }

    /** @return The core that owns this system. */
    public OALCore getCore() { return core; }

    /** @return The dof that owns this system. */
    public DOF getDOF() { return (core != null) ? core.getDOF() : null; }

    /** @return The immutable state that has all info used to create this system. */
    public DOFSystem.State getState() {
        return new State(core, systemData, (credentials != null) ? credentials : null);
    }
    
    // ============================== End product ==============================

    public boolean isUnsecure() {
        // Before authorize, nodeScope is null and the system counts as neither secure nor
        // unsecure.
        if (null == nodeScope) return false;
        return nodeScope.equals(OALCore.getUnsecureScope());
    }

    /** 
     * Gets the inbound scope.
     * @param permission The object permission to match a scope.
     * @return The matching OALSecurityScope or null if none.*/
    public OALSecurityScope getInboundScope(DOFPermission permission) { 
        // A null permission returns the node scope, which is null before authorize.
        if (permission == null) return nodeScope;
        if (isUnsecure() || OALBridge.isIdentity(permission)) return OALCore.getUnsecureScope();
        if (directTunnelScope != null) return directTunnelScope;
        return permissions.getSecurityScope(core, permission, config.isPermissionsExtendAllowed()); 
    }

    /** {@inheritDoc} */
    @Override
    public OALSecurityScope getOutboundScope(DOFPermission permission) { 
        return getScope(new DOFPermissionSet.Builder().addPermission(permission).build()); 
    }

    /** 
     * Gets the outbound scope. Include tunnel domains.
     * @param permissionSet The permission set.
     * @return The matching OALSecurityScope or null if none.*/
    public OALSecurityScope getOutboundScope(DOFPermissionSet permissionSet) { 
        return getScope(permissionSet); 
    }

    /**
     * Each permission must resolve to a scope, otherwise the result is null. Resolved scopes are
     * folded together with getCompatibleScope, and an empty set yields null.
     */
    private OALSecurityScope getScope(DOFPermissionSet permissionSet) {
        if (permissions == null) return nodeScope;
        if (isUnsecure()) return OALCore.getUnsecureScope();
        if (directTunnelScope != null) return directTunnelScope;
        List<OALSecurityScope> scopes = new ArrayList<OALSecurityScope>();
        for (DOFPermission permission : permissionSet.getPermissions()) {
            // Identity permissions always map to the unsecure scope.
            OALSecurityScope ss = (OALBridge.isIdentity(permission)) ? OALCore.getUnsecureScope() :
                permissions.getSecurityScope(core, permission, config.isPermissionsExtendAllowed());
            if (ss == null) return null;
            scopes.add(ss);
        }
        OALSecurityScope result = null;
        for (OALSecurityScope next : scopes) {
            if (result == null) result = next;
            else result = result.getCompatibleScope(next);
        }
        return result;
    }

    /** {@inheritDoc} */
    @Override
    public OALSecurityScope getOutboundScope() {
        // The direct tunnel scope, when present, replaces the node scope for outbound traffic.
        if (directTunnelScope != null) return directTunnelScope;
        return nodeScope;
    }

    /** {@inheritDoc} */
    public void process(final OALOperation.Queue queue) {
        List<OALOperation> ops;
        // Take a snapshot and clear under the queue lock, then process without holding it.
        // Operations added meanwhile wait for the next call.
        synchronized (queue) {
            ops = new ArrayList<OALOperation>(queue.list());
            queue.clear();
        }

        // Inbound operations go straight to the core. Outbound ones pass through this system's
        // filters and permission checks.
        if (queue.getDirection() == OALOperation.Queue.Direction.INBOUND) {
            for (OALOperation next : ops) { core.process(next); }

        } else {
            for (OALOperation next : ops) { process(next); }
        }
    }

    /** {@inheritDoc} */
    @Override
    public void process(OALOperation operation) {
        // Operations reaching a destroyed system are dropped without any completion.
        if (isDestroyed()) return;

        // CHECK MATCHING SCOPES FOR OAP MESSAGE BEFORE PERMISSIONS CHECK
        if (operation instanceof OAPOperation && !isCompatible(operation.getSecurityScope())) {
            // no permission exception or complete exception, this is intentional
            return;
        }

        // if not allowed on receive filter do not process or send exception
        if (!isAllowedByReceiveFilter(operation)) return;

        //==== check permissions for non-oap calls ====

        final DOFPermissionSet opPerm = getOutboundSystemPermissions(this, operation);

        // A null or empty permission set means no permission check applies, so the operation runs
        // at once.
        if (opPerm == null || opPerm.getPermissions().isEmpty()) { // no call or OAP
            // no permission exception or complete exception, this is intentional
            poolProcess(operation);
            return;
        }

        OALOperation.Queue permOutbound = inboundOutbound.blockedOutboundOperations;
        OALSecurityScope outScope = getOutboundScope(opPerm);
        // A scope with IDs lets the operation run. A non-null scope without IDs always fails. A
        // null scope fails unless permissions may be extended, in which case the operation is
        // queued.
        if ( outScope == null || !outScope.hasIDs() ) {  // need full outbound scope to begin with
            // no outbound scope, are permissions allowed to extend, if not, complete exception
            if (outScope != null) { operation.permissionFailure(true); return; /* no scope quorum */ }
            if (!isPermissionsExtendAllowed()) {operation.permissionFailure(true); return; /* not allowed to extend perms*/ }

            // Both branches mark the operation pending and queue it. Only the caller that finds
            // the queue empty goes on to request permission.
            synchronized (inboundOutbound.blockedOutboundOperations) {
                if (inboundOutbound.blockedOutboundOperations.size() > 0) { //if already waiting on permission just add to queue, do nothing
                    operation.setPending();
                    inboundOutbound.blockedOutboundOperations.add(operation);
                } else {
                    operation.setPending();
                    inboundOutbound.blockedOutboundOperations.add(operation);
                    poolObtainOutboundPermission(permOutbound);

                }
            }
            return; // operation will be handled later
        }
        poolProcess(operation);
    }
    void poolObtainOutboundPermission(final OALOperation.Queue permOutbound) {
        // Nothing is submitted when there is no queue.
        if (permOutbound == null) return;

        core.getAuthThreadPool().submit(new AsyncRunnable() {
            public void run() { inboundOutbound.obtainOutboundPermission(permOutbound); }

            public String getName() { return OALSystem.this.getName() + "-poolObtainOutboundPermission"; }
        });
    }

    /** {@inheritDoc} */
    public void obtainInboundPermissionAndProcess(OALOperation operation, ArrayList<DOFPermission> permissions) {
        if (operation == null) throw new IllegalArgumentException("operation == null");
        if (!isPermissionsExtendAllowed()) { operation.permissionFailure(false); return; }

        // Same pattern as outbound: only the first blocked operation triggers the request, and
        // later ones just join the queue.
        synchronized (inboundOutbound.blockedInboundOperations) {
            if (inboundOutbound.blockedInboundOperations.size() > 0) { //if already waiting on permission just add to queue, do nothing
                operation.setPending(); //set as pending here so if authentication fails we can tell the difference from not being granted scopes
                inboundOutbound.blockedInboundOperations.add(operation);
                return;
            } else {
                operation.setPending(); //set as pending here so if authentication fails we can tell the difference from not being granted scopes
                inboundOutbound.blockedInboundOperations.add(operation);
            }
        }

        inboundOutbound.obtainInboundPermission(inboundOutbound.blockedInboundOperations); //runs outside of sync() so we don't lock anything up for long
    }

    @Override
    public DOFObjectID.Source getInboundSourceID() { return null; }

    /** {@inheritDoc} */
    @Override
    public void sendResponse(OALOperation operation) {
        poolProcess(operation);
    }

    /** {@inheritDoc} */
    @Override
    public boolean isSameAs(OperationProcessor op) {
        return this == op;
    }

    /** {@inheritDoc} */
    @Override
    public boolean isSameAs(OperationSource os) {
        return this == os;
    }

    /** {@inheritDoc} */
    @Override
    public boolean isBetter(OperationSource os) {
        // A system always reports itself as the better source.
        return true;
    }

    /** {@inheritDoc} */
    @Override
    public OperationProcessor getOperationProcessor() {
        return this;
    }

    public boolean isAllowedBySendFilter(DOFOperation operation) {
        if (config.getSendFilter() == null) return true;
        return config.getSendFilter().isAllowed(operation); 
    }

    public boolean isAllowedByReceiveFilter(DOFOperation operation) {
        if (config.getReceiveFilter() == null) return true;
        return config.getReceiveFilter().isAllowed(operation); 
    }

    /** {@inheritDoc} */
    public boolean isCompatible(OALSecurityScope scope) {
        // An unauthorized system is compatible with nothing, so OAP operations reaching process
        // are dropped.
        if (nodeScope == null) return false;
        if (nodeScope.isCompatible(scope)) return true;
        else if (canTunnel(scope)) return true;
        else return false;
    }
    private boolean canTunnel(OALSecurityScope target) {
        if (directTunnelScope != null) { return directTunnelScope.isCompatible(target); }

        // Tunneling needs both the node scope and the target scope to be secure.
        if (!nodeScope.isSecure() || !target.isSecure()) return false;
        if (!isTunneling()) return false;
        int rdid = core.getDomainStore().getRDID(nodeScope.getDomainAlias(), target.getDomainAlias());
        final DOFPermission.TunnelDomain permission = new DOFPermission.TunnelDomain(rdid);
        OALSecurityScope ss = getScope(new DOFPermissionSet.Builder().addPermission(permission).build()); // get match or range of scopes that can be granted
        if (ss == null || ss.isMasking()) return true; // no scope or a masking scope is treated as tunnelable
        return ss.hasIDs();  // else see if scopes have ids
    }
    private boolean isTunneling() { 
        if (config.isTunnelDomains()) return true; 
        if (getConfiguredRDID() != -1) return true;
        return false;
    }

    /**
     * Gets the remote domain ID.
     * @param rdScope  A security scope of a remote domain.
     * @return         The remote domain ID, or -1 for local domain.*/
    public int getRemoteDomainID(DOFSecurityScope rdScope) {
        if (rdScope == null) throw new IllegalArgumentException("scope == null");
        if (nodeScope == null || nodeScope.equals(OALCore.getUnsecureScope())) throw new IllegalArgumentException("System is not secure.");
        OALSecurityScope rds = core.globalFactory.getOalSecurityScope(rdScope);
        // -1 means the same domain. A -1 from the domain store instead means the domains are
        // unrelated, which is an error.
        if (nodeScope.getDomainAlias().equals(rds.getDomainAlias())) return -1; // local domain
        else if (core.getDomainStore().getRDID(nodeScope.getDomainAlias(), rds.getDomainAlias()) == -1) throw new IllegalArgumentException("Domains are not related.");
        else return core.getDomainStore().getRDID(nodeScope.getDomainAlias(), rds.getDomainAlias());
    }


    private int getConfiguredRDID() {
        if (directTunnelScope != null) {
            // Use the tunnel ID carried by the scope when it has one, otherwise look it up from
            // the credentials' domain alias.
            if (directTunnelScope.getTunnelID() != -1) return directTunnelScope.getTunnelID();
            else return core.getDomainStore().getRDID(core.getDomainStore().getDomainAlias(credentials), directTunnelScope.getDomainAlias());
        }
        return -1;
    }
    // ===== end tunneling =====


    // ===== operation processor implementation =====

    /** {@inheritDoc} */
    public Map<Class<? extends Router>, Object> getRouters() {
        // A single entry whose key names the router and whose value is null.
        Map<Class<? extends Router>, Object> result = new HashMap<Class<? extends Router>, Object>(1);
        result.put(OAPRouter.class, null);
        return result; 
    }

    /** {@inheritDoc} */
    @Override
    public boolean isInternal() { return true; }

    /** {@inheritDoc} */
    public boolean isDestroyed() { return isDestroyed;}

    /** {@inheritDoc} */
    @Override
    public String getName() {
        return config.getName();
    }

    /** @return A string representation of this object.*/
    @Override
    public String toString() {
        return "System: " + core.getName() + "|"+ config.getName();
    }

    //=============== Support for DOFSystem.getConnectionInfo(id)  ===============

    /**
     * Gets a list of interfaces that the contained object is connected to. 
     * If the local process does not know of any connected interfaces null is returned.
     * @param oid Object ID.
     * @return null or a list of interfaces.*/
    public Collection<DOFInterfaceID> getProviderInterfaces(DOFObjectID oid) {
        if (oid == null) throw new IllegalArgumentException("getObjectInterfaces: oid == null");
        return core.getProviderInterfaces(oid, nodeScope);
    }

    /**
     * Gets the destination connection info by object id and interface id.
     * @param oid Object ID.
     * @param interfaceID Interface ID.
     * @return Null or route info.*/
    public DOFRouteInfo getProviderRoute(DOFObjectID oid, DOFInterfaceID interfaceID) {
        if (oid == null || interfaceID == null) return null;
        ProvideOperation op = core.getInterfaceConnectionInfo(oid, interfaceID, nodeScope);
        if (op == null) return null;
        return new OALRouteInfo(op);
    }

    //----- Inner Classes -----

    /** DOFSystem mutable data holder. */
    public static final class Data {
        /** System name.*/
        public String name;
        /** Security permissions that identify a system to other systems.*/
        public DOFPermissionSet permissions;
        /** Allow on the fly change of permissions.*/
        public boolean isExtendAllowed;
        /** Tunnel all remote domains.*/
        public boolean isTunnelDomains;
        /** If we are trying to tunnel to a remote domain, a scope of that remote domain.*/
        public DOFSecurityScope remoteDomainScope;

        /** Construct with default values for all fields.*/
        public Data() {
            //@formatter:off
            name =  null;
            permissions =  null;
            isExtendAllowed =  true;  //default
            isTunnelDomains =  false; //default
            remoteDomainScope =  null;
            //@formatter:on
        }
        /**
         * Construct from a system immutable data state.
         * @param ds to from.*/
        public Data(ImmutableData ds) {
            //@formatter:off
            name =  ds.name;
            permissions =  ds.permissions;
            isExtendAllowed =  ds.isExtendAllowed;
            isTunnelDomains =  ds.isTunnelDomains;
            remoteDomainScope =  ds.remoteDomainScope;
            //@formatter:on
        }
    }

    /**
     * DOFSystem immutable data holder.
     */
    public static final class ImmutableData implements DOFImmutable, java.io.Serializable {
        private static final long serialVersionUID = 5636206869536330196L;
        /** System name.*/
        public final String name;
        /** Security permissions that identify a system to other systems.*/
        public final DOFPermissionSet permissions;
        /** Allow on the fly increase of permissions.*/
        public final boolean isExtendAllowed;
        /** Tunnel all remote domains.*/
        public final boolean isTunnelDomains;
        /** If we are trying to tunnel to a remote domain, a scope of that remote domain.*/
        public final DOFSecurityScope remoteDomainScope;

        /** Construct from a system data builder holder.
         * @param sd to construct from.*/
        public ImmutableData(Data sd) {
            //@formatter:off
            name =  sd.name;
            permissions =  sd.permissions;
            isExtendAllowed =  sd.isExtendAllowed;
            isTunnelDomains =  sd.isTunnelDomains;
            remoteDomainScope =  sd.remoteDomainScope;
            //@formatter:on
        }

        // Java deserialization copy constructor used by readResolve. Allows finals to be final.
        private ImmutableData(ImmutableData sd) {
            //@formatter:off
            name =  sd.name;
            permissions =  sd.permissions;
            isExtendAllowed =  sd.isExtendAllowed;
            isTunnelDomains =  sd.isTunnelDomains;
            remoteDomainScope =  sd.remoteDomainScope;
            //@formatter:on
        }
        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            // Only the permissions and the two flags are compared. The name and remote domain
            // scope are ignored.
            if (o == null || getClass() != o.getClass()) return false;
            ImmutableData that = (ImmutableData)o;
            if (isExtendAllowed != that.isExtendAllowed) return false;
            if (isTunnelDomains != that.isTunnelDomains) return false;
            if (permissions != null ? !permissions.equals(that.permissions) : that.permissions != null) return false;
            return true;
        }

        @Override
        public int hashCode() {
            int result = 0;
            result = 31 * result + (permissions != null ? permissions.hashCode() : 0);
            result = 31 * result + (isExtendAllowed ? 1 : 0);
            result = 31 * result + (isTunnelDomains ? 1 : 0);
            return result;
        }
        private void writeObject(java.io.ObjectOutputStream out)
                throws java.io.IOException
        {
            out.defaultWriteObject();
        }

        private void readObject(java.io.ObjectInputStream in)
                throws java.io.IOException, ClassNotFoundException
        {
            in.defaultReadObject();
        }

        private Object readResolve()
    throws java.io.ObjectStreamException
    {
        try {
            // The deserialized instance is replaced by a copy made through the private
            // constructor, and any failure is reported as InvalidObjectException.
            return new ImmutableData(this);
        } catch (Exception e) {throw new java.io.InvalidObjectException(e.getMessage());}
    }
}

    static public class State implements DOFImmutable, DOFSystem.State {
        private final OALCore core;
        private final ImmutableData systemData;
        private final Credentials credential;
        public State(OALCore core, ImmutableData systemData, Credentials credential) {
            this.core = core;
            this.systemData = systemData;
            this.credential = credential;
        }
        public DOFCredentials getCredentials() {
            // Callers get credentials made by createNeuteredCredentials, not the internal
            // credentials object.
            return core.globalFactory.createNeuteredCredentials(credential);
        }
        public String getName() {return systemData.name;}
        public DOFPermissionSet getPermissions() {
            return systemData.permissions;
        }
        public boolean isPermissionsExtendAllowed() {
            return systemData.isExtendAllowed;
        }
        public boolean isTunnelDomains() {
            return systemData.isTunnelDomains;
        }
        public DOFSecurityScope getRemoteDomain() {
            return systemData.remoteDomainScope;
        }
        public ImmutableData getSystemData() {
            return systemData;
        }
    }


    /** {@inheritDoc} */
    public boolean extendPermissions(DOFPermissionSet newPermission) {
        // Extension is refused when it is not allowed or the system is unsecure.
        if ( !config.isPermissionsExtendAllowed() || isUnsecure() ) return false;
        try {
            // The request is narrowed against permissions already held. If nothing remains, no
            // request is sent.
            newPermission = OALBridge.optimizeRequestPermissions(newPermission, this.permissions);
            if (newPermission.size() == 0) return false;

            final KeyRequest kr = new KeyRequest(EncryptionUtil.createRandomNonce(8),
                    this.credentials.getIdentification(), newPermission, (short) 1);

            OALOperation.State state = new OALOperation.State(core, this, core.createOperationID(), TIMEOUT); 
            Authenticator.RequestSecurityScopes rss = new Authenticator.RequestSecurityScopes(
                    this.credentials.getDomainID(), 
                    kr,
                    credentials.getIdentity());

            final ScopeOperation authOperation = new ScopeOperation(state, rss, credentials, null);
            core.process(authOperation);

            authOperation.waitComplete(TIMEOUT);

            OALSecurityScopeList moreScopes = authOperation.getScopeList();

            final OALSecurityScopeList scopes = intersectPermScopesWithNodeScope(core, moreScopes,  nodeScope);
            // New scopes are added alongside the existing ones, not in place of them.
            permissions.add(newPermission, scopes);
            return true;
        } catch (DOFException e) {
            return false;
        }
    }

    /** {@inheritDoc} */
    public boolean isPermissionsExtendAllowed() { return config.isPermissionsExtendAllowed(); }

    public static DOFPermissionSet getOutboundSystemPermissions(OALSystem system, OALOperation operation) {
        DOFPermission perms = operation.getState().isCommand() ? operation.getRequiredOperationPermission() : operation.getRequiredOperationPermission(operation);
        DOFPermissionSet permSet=null;
        DOFPermissionSet.Builder permBuilder = new DOFPermissionSet.Builder();

        // A null result means the operation needs no permission.
        if ( perms == null )
            return permSet;
        // Operations from other sources are checked against the complement of the required
        // permission.
        if ( !operation.getSource().isSameAs((OperationSource)system) ) {  // operations from other sources use the complement permissions
            permSet=perms.getComplement();
        }
        else
            permSet=permBuilder.addPermission(perms).build();
        return permSet;
    }

    private static OALSecurityScopeList intersectPermScopesWithNodeScope(OALCore core, OALSecurityScopeList outboundScopes, OALSecurityScope inboundScopes){
        // intersect grant with node scope
        return outboundScopes.intersectWith(inboundScopes);
    }

    public void checkGrantDuration() {
        if (isUnsecure()) return;
        long next = nextAuthorize.get();
        if (next > System.currentTimeMillis() || !nextAuthorize.compareAndSet(next, next + core.getGrantTimeUnit())) return;

        // do not wait for auth, reauthorize on the thread pool
        core.getThreadPool().submit(new AsyncRunnable() {
            public String getName() { return "AsyncReauthorizeSystem"; }

            public void run() {
                try {
                    // A failure is only logged. Another attempt is submitted once a further grant
                    // time unit has passed.
                    authorize(TIMEOUT);
                } catch (DOFException e) {
                    if (DOF.Log.isLogError()) DOF.Log.message("DOFSystem", DOF.Log.Level.ERROR, "Failed to reauthorize system.", e);
                }
            }
        });
    }


    public static class RouteListenerAdapter {
        private final OALSystem oalSystem;
        private final OALCore core;
        public RouteListenerAdapter(OALSystem oalSystem, OALCore core) {
            this.oalSystem = oalSystem;
            this.core = core;
        }

        public void addRouteListener(DOFSystem.RouteListener listener) {
            core.addRouteListener(oalSystem, listener);
        }

        public void removeRouteListener(DOFSystem.RouteListener listener) {
            core.removeRouteListener(oalSystem, listener);
        }
    }

    private void poolProcess(OALOperation operation){
        core.getThreadPool().submit(operation.getAsyncProcess(this));

    }
}
