/*
 * Holds the security state a bridge uses when acting for connections: optional credentials, the
 * node scope it was authorized into, and a list of permissions with the scopes granted for them.
 * authorize must succeed before the bridge stops being unsecure; it resolves and registers the
 * credentials, requests scopes for the initial permissions, and records when the grant ends.
 * getScope and getUnobtainedPermissions then map permissions to scopes, and extendPermissions asks
 * for more on demand. checkGrantDuration schedules a background reauthorization five grant units
 * before expiry, and one shared pass-through variant bypasses these checks.
 */
package org.calrarex.internal.core;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

import org.calrarex.internal.core.security.DomainStore;
import org.calrarex.internal.core.security.ScopedPermissionList;
import org.calrarex.internal.protocol.security.Authenticator;
import org.calrarex.internal.protocol.security.EncryptionUtil;
import org.calrarex.internal.protocol.security.KeyRequest;
import org.calrarex.internal.protocol.security.Validator;
import org.calrarex.internal.protocol.security.credentials.Credentials;
import org.calrarex.internal.protocol.trp.ScopeOperation;
import org.calrarex.internal.util.AsyncRunnable;
import org.calrarex.oal.DOF;
import org.calrarex.oal.DOFException;
import org.calrarex.oal.DOFInterfaceID;
import org.calrarex.oal.DOFObjectID;
import org.calrarex.oal.DOFOperation;
import org.calrarex.oal.security.DOFPermission;
import org.calrarex.oal.security.DOFPermissionSet;
import org.calrarex.oal.security.DOFSecurityException;

public class OALBridge {
    /* 30 sec */
    private final int TIMEOUT = 30000;

    public static final DOFPermission ACT_AS_ANY = new DOFPermission.ActAsAny();
    public static final DOFPermission TUNNEL_ANY = new DOFPermission.TunnelDomain(1073741823);

    /* default local permission list for bridge */
    public static final DOFPermissionSet GENERAL_BINDING_PERMS = new DOFPermissionSet.Builder()
            .addPermission(new DOFPermission.Requestor())
            .addPermission(new DOFPermission.Provider())
            .addPermission(new DOFPermission.Binding.Builder(4).build())
            .addPermission(new DOFPermission.Binding.Builder(2).build())
            .addPermission(new DOFPermission.Binding.Builder(1).build())
            .addPermission(new DOFPermission.Binding.Builder(8).build())
            .addPermission(new DOFPermission.Binding.Builder(16).build())
            .build();

    /**
     * Created by the first getPassThroughBridge call that passes a non-null core, then shared by
     * all later calls.
     */
    private static volatile OALBridge PASS_THROUGH_BRIDGE;

    private final String name;

    protected final OALCore core;
    private final Credentials credentials;

    private final DOFPermissionSet initialPermissions;

    private final boolean isExtendAllowed;

    /**
     * Starts as the unsecure scope and is replaced only by a successful authorize, so until then
     * isUnsecure is true.
     */
    private OALSecurityScope nodeScope;

    /**
     * Cleared and refilled by each authorize and appended to by extendPermissions; every scope
     * lookup reads it.
     */
    private final ScopedPermissionList permissions;

    /**
     * Wall-clock milliseconds at which the current grant expires, alongside the time at which
     * checkGrantDuration should start reauthorizing.
     */
    private final AtomicLong grantEnd = new AtomicLong();
    private final AtomicLong nextAuthorize = new AtomicLong();

    private static final Object passThruConstructMonitor = new Object();

    /**
     * Returns null while no bridge exists and core is null; once created, the same instance is
     * returned whatever core is passed.
     */
    public static OALBridge getPassThroughBridge(OALCore core) {
        synchronized (passThruConstructMonitor) {
            if (PASS_THROUGH_BRIDGE == null && core != null) {
                PASS_THROUGH_BRIDGE = new TempPassThroughBridge(core);
            }
            return PASS_THROUGH_BRIDGE;
        }
    }

    /**
     * Public config credentials are turned into internal ones by the core's global factory; a
     * config without credentials yields a bridge whose authorize does nothing.
     */
    public static OALBridge createConnectionBridge(String name, OALCore core, DOFOperation.Bridge.Config config) {
        Credentials credentials = config.getCredentials() != null ?
                core.globalFactory.getInternalCredentials(config.getCredentials()) : null;
        return new OALBridge(name, core, credentials, config.getPermissions(), config.isPermissionsExtendAllowed());
    }

    /**
     * A null permission set becomes an empty one, so authorize can always copy it.
     */
    public OALBridge(String name, OALCore core, Credentials credentials, DOFPermissionSet initialPermissions, boolean isExtendAllowed) {
        this.name = name;
        this.core = core;
        this.credentials = credentials;
        this.initialPermissions = initialPermissions == null ? new DOFPermissionSet.Builder().build() : initialPermissions;
        this.isExtendAllowed = isExtendAllowed;
        this.permissions = ScopedPermissionList.create(null, null);
        this.nodeScope = OALCore.getUnsecureScope();
    }

    /**
     * maxTime is passed separately to credential resolution, to the scope operation and to the
     * wait, so each stage gets its own limit.
     */
    public void authorize(final int maxTime) throws DOFException {
        if (credentials == null) {
            /* if no credentials were provided, just ignore the stage of bridge authorisation */
            return;
        }

        // Credentials must be resolved before they are registered with the domain store and used
        // to build the request.
        if (!credentials.isResolved()) {
            credentials.resolve(core, null, maxTime);
        }

        core.getDomainStore().registerCredentials(credentials);

        // The request asks for the initial permissions, widened by GENERAL_BINDING_PERMS when
        // extension is allowed.
        DOFPermissionSet.Builder builder = new DOFPermissionSet.Builder(initialPermissions);
        if (isExtendAllowed) {
            builder.addPermissions(GENERAL_BINDING_PERMS);
        }
        DOFPermissionSet permissions = builder.build();

        Authenticator.RequestSecurityScopes request = new Authenticator.RequestSecurityScopes(credentials.getDomainID(),
                new KeyRequest(EncryptionUtil.createRandomNonce(8), credentials.getIdentification(), permissions, (short) 1),
                credentials.getIdentity());

        ScopeOperation scopeOperation = new ScopeOperation(new OALOperation.State(core, new OALCore.EmptyOperationSource(),
                core.createOperationID(), maxTime), request, credentials, null);

        core.process(scopeOperation);
        scopeOperation.waitComplete(maxTime);

        // No scope, or a scope with no IDs, means nothing was granted; the exception leaves the
        // earlier node scope and permission list untouched.
        if (scopeOperation.getScope() == null || !scopeOperation.getScope().hasIDs()) {
            throw new DOFSecurityException(400, "Unable to authorize bridge.");
        }

        OALSecurityScope nodeScope = scopeOperation.getScope();
        DomainStore.DomainAlias alias = core.getDomainStore().getDomainAlias(credentials);
        // The node scope is rebuilt under the credentials' domain alias, keeping the granted IDs
        // and the all-scopes and masking flags.
        this.nodeScope = core.globalFactory.createSecurityScope(core, alias, nodeScope.getIDs(), nodeScope.isAllScopes(), nodeScope.isMasking());

        // Only the part of the granted scope list that intersects the new node scope is kept with
        // the requested permissions.
        ScopedPermissionList securePermList = ScopedPermissionList.create(permissions,
                scopeOperation.getScopeList().intersectWith(this.nodeScope));
        // Clearing first makes a reauthorization replace earlier grants, including those added by
        // extendPermissions, instead of accumulating them.
        this.permissions.clear();
        this.permissions.add(securePermList);

        grantEnd.set(System.currentTimeMillis() + (scopeOperation.getScopeResponse().getResponseBlock().getGrantedDuration() * core.getGrantTimeUnit()));
        // Example: a granted duration of 60 with a grant unit of 1000 ms gives grantEnd = now +
        // 60000 and nextAuthorize = now + 55000.
        nextAuthorize.set(grantEnd.get() - (5 * core.getGrantTimeUnit()));

        // Stores a source ID for these credentials, which getSourceID returns once the bridge is
        // secure.
        obtainSecureSID(credentials);
    }

    /**
     * Validates the given credentials and, if they are valid, stores the resulting source ID for them.
     *
     * @throws DOFSecurityException
     */
    public void obtainSecureSID(Credentials signer) throws DOFSecurityException {
        // Waits up to a fixed 30000 ms; an invalid result stores nothing and raises no error.
        Validator nodeBridgeValidator = new Validator(core);
        nodeBridgeValidator.validate(signer, null, null, 30000);
        if (nodeBridgeValidator.isValid()) {
            core.setSourceID(signer, nodeBridgeValidator.getSourceID());
        }
    }


    /**
     * Returns the RDID of the credentials for {@link OALBridge}. If no credentials were used during bridge setup
     * then -1 is returned.
     *
     * @return -1 if credentials not used, the RDID if they were
     */
    public int getRdid() {
        if (credentials != null) {
            return credentials.getRdid();
        }
        return -1;
    }

    /**
     * A null permission asks for the node scope; on an unsecure bridge, or for an identity
     * permission, the unsecure scope is returned. Otherwise the permission list decides, and a
     * null result is read by getUnobtainedPermissions as not yet obtained.
     */
    public OALSecurityScope getScope(DOFPermission permission) {
        if (permission == null) {
            return getNodeScope();
        }

        if (!isUnsecure() && !isIdentity(permission)) {
            return permissions.getSecurityScope(core, permission, isExtendAllowed);
        } else {
            return OALCore.getUnsecureScope();
        }

    }

    /**
     * Resolves each permission like the single-permission overload, then folds the results with
     * getCompatibleScope. It returns null as soon as one permission has no scope, and also for an
     * empty set, since the fold starts from null.
     */
    public OALSecurityScope getScope(DOFPermissionSet permissionSet) {
        if (permissionSet == null) {
            return getNodeScope();
        }

        if (isUnsecure()) {
            return OALCore.getUnsecureScope();
        } else {
            List<OALSecurityScope> scopeList = new ArrayList<>();
            for (DOFPermission permission : permissionSet.getPermissions()) {
                OALSecurityScope scope = isIdentity(permission) ? OALCore.getUnsecureScope() :
                        permissions.getSecurityScope(core, permission, isExtendAllowed);
                if (scope == null) {
                    return null;
                }
                scopeList.add(scope);
            }

            OALSecurityScope composedScope = null;
            for (OALSecurityScope scope : scopeList) {
                if (composedScope == null) {
                    composedScope = scope;
                } else {
                    composedScope = composedScope.getCompatibleScope(scope);
                }
            }
            return composedScope;
        }
    }

    /**
     * Before authorization this is the core's default source ID; afterwards it is the one
     * obtainSecureSID stored for these credentials.
     */
    public DOFObjectID.Source getSourceID() {
        if (isUnsecure()) {
            return core.getSourceID();
        } else {
            return core.getSourceID(credentials);
        }
    }

    /**
     * Walks the list from the end, so permissions to request come back reversed: for [A, B] with
     * neither known the result is [B, A]. A missing IAm permission, or a scope with no IDs, which
     * counts as a denial, aborts with an exception.
     */
    public ArrayList<DOFPermission> getUnobtainedPermissions(ArrayList<DOFPermission> permissions) throws DOFSecurityException {
        ArrayList<DOFPermission> permissionsToObtain = new ArrayList<>();

        for (int i = permissions.size() - 1; i >= 0; i--) {
            DOFPermission permission = permissions.get(i);
            OALSecurityScope scopeID = getScope(permission);
            if (scopeID == null) {
                if (permission instanceof DOFPermission.IAm) {
                    throw new DOFSecurityException("No IAm permission.");
                } else {
                    permissionsToObtain.add(permission);
                }
            } else if (!scopeID.hasIDs()) {
                throw new DOFSecurityException("Permission has been denied");
            }
        }

        return permissionsToObtain;
    }

    public boolean isGrantKnown(DOFPermission permission) {
        return permissions.isGrantKnown(permission, isExtendAllowed);
    }

    public OALSecurityScope getNodeScope() {
        return nodeScope;
    }

    /**
     * For a base bridge without credentials this stays true, because authorize returns before
     * touching nodeScope.
     */
    public boolean isUnsecure() {
        return nodeScope.equals(OALCore.getUnsecureScope());
    }

    public Credentials getCredentials() {
        return credentials;
    }

    public DOFObjectID.Domain getDomainID() {
        return credentials == null ? null : credentials.getDomainID();
    }

    public boolean isPermissionsExtendAllowed() {
        return isExtendAllowed;
    }

    public boolean isPassThrough() {
        return false;
    }

    /**
     * A null or unsecure scope matches only an unsecure bridge; any other scope is tested against
     * the node scope.
     */
    public boolean isCompatible(OALSecurityScope scope) {
        if (scope == null || scope.equals(OALCore.getUnsecureScope())) {
            return isUnsecure();
        }
        return getNodeScope().isCompatible(scope);
    }

    public boolean extendPermission(DOFPermission permission) {
        return extendPermissions(new DOFPermissionSet.Builder().addPermission(permission).build());
    }

    public boolean extendPermissions(DOFPermissionSet permissionSet) {
        // A bridge that is not unsecure has passed authorize, so credentials are non-null below.
        if (!isExtendAllowed || isUnsecure()) {
            return false;
        }

        try {
            // Adds related general permissions and drops any already asked for, so the request may
            // be larger or smaller than the argument.
            permissionSet = OALBridge.optimizeRequestPermissions(permissionSet, permissions);

            KeyRequest request = new KeyRequest(EncryptionUtil.createRandomNonce(8), credentials.getIdentification(),
                    permissionSet, (short) 1);

            OALOperation.State opState = new OALOperation.State(core, new OALCore.EmptyOperationSource(),
                    core.createOperationID(), TIMEOUT);

            Authenticator.RequestSecurityScopes scopeRequest = new Authenticator.RequestSecurityScopes(credentials.getDomainID(), request, credentials.getIdentity());

            ScopeOperation scopeOperation = new ScopeOperation(opState, scopeRequest, credentials, null);

            core.process(scopeOperation);
            scopeOperation.waitComplete(TIMEOUT);

            // New grants are appended, not replaced; any DOFException before this point returns
            // false and leaves the list as it was.
            ScopedPermissionList securePermList = ScopedPermissionList.create(permissionSet,
                    scopeOperation.getScopeResponse().getResponseBlock().getSecurityScopes());
            this.permissions.add(securePermList);
            return true;
        } catch (DOFException e) {
            return false;
        }
    }

    /**
     * Types 3 and 5 count as identity permissions and resolve to the unsecure scope instead of
     * needing a granted one.
     */
    public static boolean isIdentity(DOFPermission permission) {
        switch (permission.getPermissionType()) {
            case 3:
            case 5:
                return true;
            default:
                return false;
        }
    }

    /**
     * True only when every permission's type is one of the listed cases; an empty set returns
     * true.
     */
    public static boolean isWireAllowed(DOFPermissionSet permissionSet) {
        for (DOFPermission permission : permissionSet.getPermissions()) {
            switch (permission.getPermissionType()) {
                case 1:
                case 3:
                case 5:
                case 7:
                case 128:
                case 130:
                case 131:
                case 133:
                    break;
                default:
                    return false;
            }
        }
        return true;
    }

    public void checkGrantDuration() {
        if (isUnsecure()) {
            // Nothing to reauthorize in unsecure mode
            return;
        }

        long next = nextAuthorize.get();
        // Only the caller that wins the compareAndSet schedules work, and it moves nextAuthorize
        // one grant unit later, so repeated calls do not queue more reauthorizations while one is
        // running.
        if (next <= System.currentTimeMillis() && nextAuthorize.compareAndSet(next, next + core.getGrantTimeUnit())) {
            core.getThreadPool().submit(new AsyncRunnable() {
                @Override
                public String getName() {
                    return "AsyncReauthorizeBridge";
                }

                @Override
                public void run() {
                    try {
                        // Failures are only logged; the old scopes stay, and the next attempt
                        // becomes due one grant unit after the previous due time.
                        authorize(TIMEOUT);
                    } catch (DOFException e) {
                        if (DOF.Log.isLogError()) {
                            DOF.Log.message("DOFOperation.Bridge", DOF.Log.Level.ERROR, "Failed to reauthorize bridge.", e);
                        }
                    }
                }
            });
        }
    }

    /**
     * Shared bridge without credentials that never reports itself unsecure and accepts every
     * scope. Each non-null permission maps to the unsecure scope, while a null one yields null
     * instead of the node scope.
     */
    private static final class TempPassThroughBridge extends OALBridge {
        private TempPassThroughBridge(OALCore core) {
            super("pass_through_bridge", core, null, null, false);
        }

        @Override
        public boolean isPassThrough() {
            return true;
        }

        @Override
        public boolean isUnsecure() {
            return false;
        }

        @Override
        public boolean isCompatible(OALSecurityScope scope) {
            return true;
        }

        @Override
        public OALSecurityScope getScope(DOFPermission permission) {
            if (permission == null) {
                return null;
            } else {
                return OALCore.getUnsecureScope();
            }
        }
    }

    @Override
    public String toString() {
        return name;
    }

    /**
     * Expands the request with related general permissions, then keeps only those the known list
     * has not already asked for.
     */
    public static DOFPermissionSet optimizeRequestPermissions(DOFPermissionSet requestedPermissions, ScopedPermissionList knownPermissions) {
        requestedPermissions = appendGeneralRequestPermissions(requestedPermissions);
        DOFPermissionSet.Builder builder = new DOFPermissionSet.Builder();
        for (DOFPermission p : requestedPermissions.getPermissions()) {
            if (!knownPermissions.isGrantAsked(p)) {
                builder.addPermission(p);
            }
        }
        return builder.build();
    }

    /**
     * Copies each permission, then follows it with derived ones by type: identity types add
     * ActAsAny, type 133 adds a TunnelDomain, type 131 adds a wildcard Define, and a binding is
     * split up as below.
     */
    private static DOFPermissionSet appendGeneralRequestPermissions(DOFPermissionSet permissionSet) {
        DOFPermissionSet.Builder builder = new DOFPermissionSet.Builder();
        for (DOFPermission p : permissionSet.getPermissions()) {
            builder.addPermission(p);

            switch (p.getPermissionType()) {
                case 3:
                    builder.addPermission(new DOFPermission.ActAsAny());
                    break;

                case 5:
                    builder.addPermission(new DOFPermission.ActAsAny());
                    break;

                case 1: {
                    // Example: a binding with object IDs o1 and o2 and one interface i adds a bare
                    // binding with its actions, the complement, and one binding each for o1, o2
                    // and i.
                    DOFPermission.Binding binding = (DOFPermission.Binding) p;
                    builder.addPermission(new DOFPermission.Binding.Builder(binding.getActions()).setAllAttributesAllowed(false).build());
                    builder.addPermissions(binding.getComplement());
                    for (DOFObjectID id : binding.getObjectIDs()) {
                        builder.addPermission(new DOFPermission.Binding.Builder(binding.getActions()).setAllAttributesAllowed(false).addObjectID(id).build());
                    }
                    for (DOFInterfaceID id : binding.getInterfaceIDs()) {
                        builder.addPermission(new DOFPermission.Binding.Builder(binding.getActions()).setAllAttributesAllowed(false).addInterfaceID(id).build());
                    }
                    if (binding.getAttributes() != null) {
                        for (DOFObjectID.Attribute a : binding.getAttributes()) {
                            builder.addPermission(new DOFPermission.Binding.Builder(binding.getActions()).setAllAttributesAllowed(false).addRequiredAttribute(a).build());
                        }
                    }
                }
                break;

                case 133:
                    builder.addPermission(new DOFPermission.TunnelDomain(1073741823));
                    break;
                case 131:
                    builder.addPermission(new DOFPermission.Define(DOFInterfaceID.WILDCARD));
                    break;
            }
        }

        return builder.build();
    }
}
