/*
 * Runs the key-request handshake that sets up and renews a session key for one connection stack,
 * and keeps stores of the inbound and outbound permissions that each handshake grants, kept per
 * key period. init builds a shared State holding credentials, initial permissions, session timers
 * and handshake flags; on an initiator it starts AsyncBegin, which resolves credentials, gets a
 * secure source ID and calls beginSession to send the first key request. Received packets enter
 * through recv, which picks a TEP operation for the core from the first payload byte. The peer's
 * answers come back through sendResponse, which installs keys, returns a confirmation and
 * finalizes the stack through helper threads. The periodic run method enforces the handshake and
 * session timeouts and triggers rekeys or session-ending warnings; the confirmation map in State
 * is only touched while stateMonitor is held.
 */
package org.calrarex.internal.protocol.tep;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

import org.calrarex.internal.core.IndependentThread;
import org.calrarex.internal.core.OALBridge;
import org.calrarex.internal.core.OALChannel;
import org.calrarex.internal.core.OALCore;
import org.calrarex.internal.core.OALOperation;
import org.calrarex.internal.core.OALSecurityScope;
import org.calrarex.internal.core.OALSecurityScopeList;
import org.calrarex.internal.core.OperationProcessor;
import org.calrarex.internal.core.OperationSource;
import org.calrarex.internal.core.Router;
import org.calrarex.internal.core.security.DomainStore;
import org.calrarex.internal.core.security.PermissionStore;
import org.calrarex.internal.core.security.ScopedPermissionList;
import org.calrarex.internal.protocol.ConnectionStack;
import org.calrarex.internal.protocol.EPSException;
import org.calrarex.internal.protocol.OperationID;
import org.calrarex.internal.protocol.PacketData;
import org.calrarex.internal.protocol.SecurityModeLayer;
import org.calrarex.internal.protocol.oap.CancelOperation;
import org.calrarex.internal.protocol.security.AuthenticationException;
import org.calrarex.internal.protocol.security.EncryptionUtil;
import org.calrarex.internal.protocol.security.KeyRequest;
import org.calrarex.internal.protocol.security.Validator;
import org.calrarex.internal.protocol.security.credentials.Credentials;
import org.calrarex.internal.util.BufferedPacket;
import org.calrarex.internal.util.ConditionWaiter;
import org.calrarex.internal.util.WaitCondition;
import org.calrarex.oal.DOF;
import org.calrarex.oal.DOFAddress;
import org.calrarex.oal.DOFConnection;
import org.calrarex.oal.DOFConnectionStack;
import org.calrarex.oal.DOFErrorException;
import org.calrarex.oal.DOFException;
import org.calrarex.oal.DOFMarshalContext;
import org.calrarex.oal.DOFObjectID;
import org.calrarex.oal.DOFOperation;
import org.calrarex.oal.DOFPacket;
import org.calrarex.oal.security.DOFPermission;
import org.calrarex.oal.security.DOFPermissionSet;
import org.calrarex.oal.security.DOFSecurityException;

/**
 * Default implementation of the Thread End-Point layer.
 */
public class DefaultTEP implements TEP, OperationSource {
    /**
     * The application ID associated with a TEP layer implementation.
     */
    public static final short APPID_V1 = 0x0080;
    /**
     * Retry period in milliseconds placed on the control block of every key request sent over a
     * datagram stack; AsyncFinalizeStack also uses it as the longest wait for the security mode
     * layer to become ready.
     */
    private static final int DATAGRAM_RETRY_PERIOD = 3000;
    
    /**
     * The amount of time TEP has to complete the initial connection, in milliseconds.
     */
    public static final int TEP_HANDSHAKE_MAX = 45000;

    /**
     * The time TEP will wait for a given subcomponent (AuthenticationServer)
     * to respond.
     */
    public static final int TRP_TIMEOUT = 30000;

    /**
     * These counts are multiplied by core.getGrantTimeUnit() to get milliseconds: the initiator's
     * warning, which triggers a rekey, comes 5 units before the session ends. With a 60000 ms
     * unit, a session ending at T+3,600,000 warns the initiator at T+3,300,000.
     */
    private static final int DEFAULT_TEP_SESSION_END_WARNING_TIME_UNITS = 5;
    /**
     * The responder's warning in open() comes 4 units before the end, so with a 60000 ms unit it
     * is 240,000 ms ahead of sessionEnd.
     */
    private static final int DEFAULT_TEP_RESPONDER_SESSION_END_WARNING_TIME_UNITS = 4;
    /**
     * After a warning fires, run() pushes the next warning this many units ahead, so a warning or
     * a rekey attempt repeats at most once per unit while the session has not been renewed.
     */
    private static final int DEFAULT_TEP_SESSION_ENDING_PERIOD_TIME_UNITS = 1;

    /**
     * Set once by destroy(); the check and the set both happen under isDestroyedMonitor, so the
     * cleanup in destroy runs only on the first call even when several threads call it.
     */
    private volatile boolean isDestroyed = false;
    private final Object isDestroyedMonitor = new Object();

    /**
     * Handshake and session state for one connection. Each init overload that gets past its guard
     * creates a new instance, so the timers count from that moment; a stack with no shared
     * connection that is not a datagram stack never gets one, and state stays null.
     */
    private static class State {
        // If false, Credentials need to be resolved and Credentials
        // and Permissions sent
        volatile boolean isServer = false;

        // Timer used to indicate when an initialization has been going on for
        // too long
        final AtomicLong connectStart = new AtomicLong(System.currentTimeMillis());

        // Timer used to indicate when the start time of a session
        final AtomicLong sessionStart = new AtomicLong(connectStart.get());

        // Timer used to indicate when a rekey needs to occur
        final AtomicLong sessionWarn = new AtomicLong(sessionStart.get() + (DEFAULT_TEP_SESSION_END_WARNING_TIME_UNITS * 60000L));

        // Timer used to indicate when a session needs to be ended
        final AtomicLong sessionEnd = new AtomicLong(sessionWarn.get());

        // The SecurityModeLayer attached to the underlying stack
        volatile SecurityModeLayer securityMode;

        /**
         * Credentials for this end of the handshake; an initiator takes them from the shared
         * connection in init, and on a responder getResponder replaces them with the credential
         * for the requested domain.
         */
        volatile Credentials credentials;
        /**
         * Permissions sent in the first key request: the configured set plus the fixed additions
         * made in init, later extended with an IAm permission by setIAmPermission.
         */
        volatile DOFPermissionSet initialPermissions;
        /**
         * Granted inbound and outbound permissions, kept per key period so that the scope lookups
         * follow the security mode's current key period.
         */
        volatile PermissionStore permissionStore = new PermissionStore();
        /**
         * Scheduled task that prunes permissionStore for the security mode; setSecurityMode
         * replaces it and destroy stops it.
         */
        volatile PermissionStore.ScheduledPermissionRemover permissionCleanup;
        /**
         * Outbound scope of the connection, bound to the domain alias of the current credentials
         * by setOutboundScope; granted scope lists are intersected with it before they are stored.
         */
        volatile OALSecurityScope connectionScope;
        /**
         * Becomes true at the first stack finalization (sendFinalizeStack or
         * receiveStateFinalized) and is never reset here; until then run() applies the handshake
         * timeout and key messages use RequiredSecurity.NONE.
         */
        volatile boolean isComplete = false;
        /**
         * True while this side has a key request outstanding; beginSession will not start another
         * until sendFinalizeStack or rekeyFailed clears it.
         */
        volatile boolean inHandshake = false;
        /**
         * Set when a key exchange starts (beginSession, or command 17 in recv) and cleared when it
         * finishes or fails; while it is true the permission-based getOutboundScope lookups return
         * null and createExtendRequest refuses to extend.
         */
        volatile boolean isRekeying = false;
        /**
         * Guards against two permission extensions at once; createExtendRequest sets it, and it is
         * cleared when the extension completes or cannot be built.
         */
        volatile boolean isExtending = false;
        /**
         * Records whether the datagram path in sendResponse has already gone through the first
         * no-op wait; later responses use AsyncWaitForConfirmAck instead.
         */
        volatile boolean hasSentNoOp = false;
        /**
         * State identifier of the current session, taken from the key request on a rekey, from
         * open(), or from the shared server's layer in the datagram init.
         */
        volatile int stateID = 0;

        /**
         * Confirmation bytes expected for each operation; it is a plain HashMap, and every read
         * and write of it in this class happens inside stateMonitor.
         */
        public final Map<OperationID, byte[]> nextConfirmations = new HashMap<OperationID, byte[]>();
    }

    /**
     * These references are volatile because the helper threads read them without holding
     * stateMonitor.
     */
    private volatile OALCore core;
    private volatile ConnectionStack stack;
    /**
     * Null for stacks that needed no initialization; isComplete, beginSession, run, destroy and
     * createAuthenticationBlock check for null, while the permission and scope methods dereference
     * it directly.
     */
    private volatile State state;
    /**
     * Lock for State; Java monitors are re-entrant, so run() can call beginSession and
     * sendResponse can call addOutboundPermission while already holding it.
     */
    private final Object stateMonitor = new Object();

    /**
     * {@inheritDoc}
     */
    @Override
    public void init(final ConnectionStack cStack, final SecurityModeLayer smLayer) throws EPSException {
        // stack and core are assigned before the early return, so getName and closeConnection work
        // even when no State is built.
        try {
            stack = cStack;
            core = cStack.core;

            // If we are opening a non-persistent connection, no initialization
            // necessary
            if ((stack.sharedConnection == null) && (!stack.isDatagram)) {
                // No state necessary.
                return;
            }
            // State is needed only when there is a shared connection or the stack is a datagram
            // stack; in every other case the method has already returned and the layer keeps no
            // session.
            state = new State();

            synchronized (stateMonitor) {
                // Inbound stacks act as responder: they never send the first key request, and in
                // run() they warn the peer instead of rekeying.
                state.isServer = stack.direction == DOFConnection.Direction.INBOUND;

                // setSecurityMode also schedules the permission cleanup task, so it must run after
                // state is created.
                setSecurityMode(smLayer);

                state.credentials = (stack.sharedConnection != null) ? stack.sharedConnection.getCredential() : null;
                // When the connection has no configured permissions an empty set is used, so the
                // builder below always starts from a non-null set.
                state.initialPermissions = (stack.sharedConnection != null) && (stack.sharedConnection.getConfig().getPermissions() != null)
                    ? stack.sharedConnection.getConfig().getPermissions()
                    : new DOFPermissionSet.Builder().build();

                
                // The initial set is the configured permissions plus the general binding
                // permissions, ActAsAny, and a TunnelDomain permission with a fixed value; the
                // result replaces state.initialPermissions.
                DOFPermissionSet.Builder builder = new DOFPermissionSet.Builder(state.initialPermissions);
                builder.addPermissions(OALBridge.GENERAL_BINDING_PERMS);

                builder.addPermission(new DOFPermission.ActAsAny());
                builder.addPermission(new DOFPermission.TunnelDomain(1073741823));
                
                state.initialPermissions = builder.build();

                // On a responder beginSession only clears the confirmation map, because its
                // handshake branch requires !isServer; the responder waits for the peer's request.
                if (state.isServer) {
                    // Begin our second phase of initialization.
                    beginSession();
                } else {
                    // Make sure we have a valid credential that can be used.
                    if (state.credentials == null) {
                        // An initiator cannot build a key request without credentials; the catch
                        // below logs the throw, stores it on the connection and closes the
                        // connection with error 5.
                        throw new AuthenticationException(805306370, "No Credentials Supplied.");
                    }

                    // This needs to be non-blocking...
                    new AsyncBegin(this);
                }
            }

        } catch (final AuthenticationException ae) {
            if (DOF.Log.isLogError()) {
                DOF.Log.message("TEP", DOF.Log.Level.ERROR, "init Exception: " + ae + ". Closing connection.", ae);
            }
            stack.sharedConnection.setException(ae);

            // The connection is closed with error 5, wrapping the authentication failure, once the
            // failure has been stored on the shared connection.
            closeConnection(new DOFErrorException(5, "TEP initialization failed", ae));

        } catch(final Exception e) {
            if (DOF.Log.isLogError()) {
                DOF.Log.message("TEP", DOF.Log.Level.ERROR, "init Exception: " + e + ". Closing connection.", e);
            }
            // Any other failure, including one from setSecurityMode or the permission builder,
            // also ends in closeConnection with error 5 instead of propagating, so init does not
            // throw in these cases even though it declares EPSException.
            closeConnection(new DOFErrorException(5, "Failure to initialize layer.", e));
        }
    }

    /*
     * Sets up an inbound datagram connection that shares the state of the server's
     * ThreadEndPoint layer.
     */
    @Override
    public void init(final ConnectionStack cStack) {
        // Only stacks that share a server's state are set up here; for any other stack this
        // overload leaves stack, core and state untouched.
        if (cStack.sharedServer != null) {
            // The stack is tagged with this layer's application ID and a fixed security mode code
            // before its security mode is read back a few steps later.
            cStack.setAuthID(DefaultTEP.APPID_V1);
            cStack.setSecurityMode((short) 24577);

            stack = cStack;
            core = cStack.core;

            state = new State();

            synchronized (stateMonitor) {
                state.isServer = stack.direction == DOFConnection.Direction.INBOUND;

                // The security mode comes from the stack rather than from a parameter, and
                // setSecurityMode schedules a cleanup task for it as in the other init.
                setSecurityMode(cStack.getSecurityMode());

                state.credentials = (stack.sharedConnection != null) ? stack.sharedConnection.getCredential() : null;
                state.initialPermissions = (stack.sharedConnection != null) && (stack.sharedConnection.getConfig().getPermissions() != null)
                    ? stack.sharedConnection.getConfig().getPermissions()
                    : new DOFPermissionSet.Builder().build();

                final DOFPermissionSet.Builder builder = new DOFPermissionSet.Builder(state.initialPermissions);
                builder.addPermissions(OALBridge.GENERAL_BINDING_PERMS);

                builder.addPermission(new DOFPermission.ActAsAny());
                builder.addPermission(new DOFPermission.TunnelDomain(1073741823));
                
                state.initialPermissions = builder.build();

                // reuse the state id of the shared server's authentication layer
                if (cStack.sharedServer.getStack().getAuthenticationLayer() != null) {
                    // Copying the stateID makes this datagram stack report the server layer's
                    // session state; this overload never starts a key exchange.
                    state.stateID = ((DefaultTEP) cStack.sharedServer.getStack().getAuthenticationLayer()).getStateID();
                }
            }
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getName() {
        // Also serves as the name of the AsyncBegin thread and as the prefix of the
        // AsyncFinalizeStack thread name.
        return core.getName() + "'TEP";
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isCCMFamily(final short cAppID) {
        // All four family checks ignore cAppID; this layer only ever claims the TEP family.
        return false;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isTEPFamily(final short cAppID) {
        return true;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isOAPFamily(final short cAppID) {
        return false;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isTRPFamily(final short cAppID) {
        return false;
    }

    /**
     * Public so that the static helper threads can reach the stack and its shared connection.
     */
    public ConnectionStack getStack() {
        return stack;
    }

    /**
     * Helper thread started by sendFinalizeStack on the first finalization: it waits for the key
     * request to complete, waits briefly for the security mode layer, finalizes the stack and then
     * releases stackWaiting. It is a daemon thread, so it does not keep the JVM alive.
     */
    private static class AsyncFinalizeStack extends IndependentThread {
        private final DefaultTEP tep;
        private final KeyRequestOperation op;

        AsyncFinalizeStack(final DefaultTEP tep, final KeyRequestOperation op) {
            this.tep = tep;
            this.op = op;

            // start() is called in the constructor, so the thread runs as soon as the object
            // exists; callers only need new.
            setName(tep.getName() + "-" + OALCore.getSimpleName(this, true) );
            setDaemon(true);
            start();
        }

        @Override
        public void run() {
            final long startTime = System.currentTimeMillis();

            if (DOF.Log.isLogDebug()) {
                DOF.Log.message("TEP", DOF.Log.Level.DEBUG, tep.core.getName() + " - Starting IndependentThread: AsyncFinalizeStack for " + tep.stack.sharedConnection);
            }

            try {
                // Waits up to TEP_HANDSHAKE_MAX (45 s); if the operation does not finish, the
                // DOFException path below skips finalization and stackWaiting stays set.
                op.waitComplete(TEP_HANDSHAKE_MAX);

                final SecurityModeLayer smLayer =  tep.getStack().getSecurityMode();

                // A security mode that is not ready gets at most DATAGRAM_RETRY_PERIOD (3 s); a
                // failed wait is only logged, and finalization goes ahead anyway.
                if (((smLayer != null) && (!smLayer.isReady()))) {
                    try {
                        smLayer.waitReady(DATAGRAM_RETRY_PERIOD);
                    } catch (final Exception ex) {
                        if (DOF.Log.isLogFatal()) {
                            DOF.Log.message("TEP", DOF.Log.Level.FATAL, "SecurityMode.waitReady Exception: "+ex);
                        }
                    }
                }

                tep.finalizeStack(op);

                // stackWaiting is cleared and notifyAll is called while the stack's monitor is
                // held, so threads waiting on that monitor wake and re-read the flag.
                synchronized (tep.getStack()) {
                    tep.getStack().stackWaiting = false;
                    tep.getStack().notifyAll();
                }

            } catch(final DOFException dofe) {
                if (DOF.Log.isLogFatal()) {
                    DOF.Log.message("TEP", DOF.Log.Level.FATAL, "TEP KeyRequest failed: TIMEOUT");
                }
            }

            if (DOF.Log.isLogDebug()) {
                DOF.Log.message("TEP", DOF.Log.Level.DEBUG, tep.core.getName() + " - AsyncFinalizeStack runtime= " + (System.currentTimeMillis() - startTime) + "ms for " + tep.stack.sharedConnection);
            }
        }
    }

    /**
     * Called after every successful key response. Only the first call, while isComplete is false,
     * marks the stack as waiting, starts AsyncFinalizeStack and sets isComplete, so later rekeys
     * do not finalize the stack again here.
     */
    private void sendFinalizeStack(final KeyRequestOperation op) {
        synchronized (stateMonitor) {
            if (!state.isComplete) {
                stack.stackWaiting = true;

                new AsyncFinalizeStack(DefaultTEP.this, op);

                state.isComplete = true;
            }

            // inHandshake is cleared on every call, which lets beginSession start the next rekey.
            state.inHandshake = false;
        }
    }


    /**
     * Wait condition for ConditionWaiter that is met once the stack's stackWaiting flag is false.
     */
    private static class StackWaiter implements WaitCondition {
        private final ConnectionStack waitStack;

        StackWaiter(final ConnectionStack waitStack) {
            this.waitStack = waitStack;
        }

        @Override
        public boolean isDoneWaiting() {
            return !waitStack.stackWaiting;
        }
    }

    /**
     * Helper thread for datagram responses after the first one: it waits up to TEP_HANDSHAKE_MAX
     * for the key request operation to complete and then calls sendFinalizeStack; on a timeout it
     * only logs, and no finalization follows.
     */
    private static class AsyncWaitForConfirmAck extends IndependentThread {
        private final DefaultTEP tep;
        private final KeyRequestOperation op;

        AsyncWaitForConfirmAck(final DefaultTEP tep, final KeyRequestOperation op) {
            this.tep = tep;
            this.op = op;

            setName(op.getState().getCore().getName() + "-" + OALCore.getSimpleName(this, true));
            setDaemon(true);
            start();
        }

        @Override
        public void run() {
            final long startTime = System.currentTimeMillis();

            if (DOF.Log.isLogDebug()) {
                DOF.Log.message("TEP", DOF.Log.Level.DEBUG, tep.core.getName() + " - Starting IndependentThread: AsyncWaitForConfirmAck for " + tep.stack.sharedConnection);
            }

            try {
                op.waitComplete(TEP_HANDSHAKE_MAX);

                tep.sendFinalizeStack(op);

            } catch (final DOFException dofe) {
                if (DOF.Log.isLogFatal()) {
                    DOF.Log.message("TEP", DOF.Log.Level.FATAL, "TEP KeyRequest failed: TIMEOUT");
                }
            }

            if (DOF.Log.isLogDebug()) {
                DOF.Log.message("TEP", DOF.Log.Level.DEBUG, tep.core.getName() + " - AsyncWaitForConfirmAck runtime= " + (System.currentTimeMillis() - startTime) + "ms for " + tep.stack.sharedConnection);
            }
        }
    }

    /**
     * Helper thread for the first datagram response: sendResponse has already marked the operation
     * complete and set stackWaiting, so this thread waits until stackWaiting is cleared or
     * TEP_HANDSHAKE_MAX passes, then calls sendFinalizeStack.
     */
    private static class AsyncWaitForNoOp extends IndependentThread {
        private final DefaultTEP tep;
        private final KeyRequestOperation op;

        AsyncWaitForNoOp(final DefaultTEP tep, final KeyRequestOperation op) {
            this.tep = tep;
            this.op = op;

            setName(op.getState().getCore().getName() + "-" + OALCore.getSimpleName(this, true));
            setDaemon(true);
            start();
        }

        @Override
        public void run() {
            final long startTime = System.currentTimeMillis();

            if (DOF.Log.isLogDebug()) {
                DOF.Log.message("TEP", DOF.Log.Level.DEBUG, tep.core.getName() + " - Starting IndependentThread: AsyncWaitForNoOp for " + tep.stack.sharedConnection);
            }

            // The stack is the object waited on, matching the notifyAll in AsyncFinalizeStack; the
            // outcome of the wait is not checked, so sendFinalizeStack also runs after a timeout.
            ConditionWaiter.waitForCondition(new StackWaiter(tep.stack), tep.stack, TEP_HANDSHAKE_MAX);

            tep.sendFinalizeStack(op);

            if (DOF.Log.isLogDebug()) {
                DOF.Log.message("TEP", DOF.Log.Level.DEBUG, tep.core.getName() + " - AsyncWaitForNoOp runtime= " + (System.currentTimeMillis() - startTime) + "ms for " + tep.stack.sharedConnection);
            }
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public OALSecurityScope getInboundScope(final DOFPermission perm) {        
        // Looks up the inbound store for the security mode's current key period; the false
        // argument is fixed here, whereas the outbound lookups pass the connection's extend
        // setting.
        return state.permissionStore.getInbound(state.securityMode.getCurrentKeyPeriod()).getSecurityScope(core, perm, false);
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    public OALSecurityScope getInboundScope(final byte keyPeriod, final DOFPermission perm) {
        // Same lookup, but in the store of the given key period instead of the current one.
        return state.permissionStore.getInbound(keyPeriod).getSecurityScope(core, perm, false);
    }

    /**
     * Called when a rekey has completed.
     * @param sessionDuration The duration of the new session, in milliseconds.
     */
    protected void rekeyComplete(final long sessionDuration) {
        // code might be implemented in a subclass.
    }

    /**
     * Indicates whether session ending commands are ignored.
     * @return true if session ending commands are ignored.
     */
    protected boolean isIgnoreSessionEnding() {
        // code might be implemented in a subclass
        return false;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setOutboundScope(final OALSecurityScope scope) {
        synchronized (stateMonitor) {
            // The domain alias is resolved from the current credentials, so the stored scope keeps
            // the given IDs and the all-scopes and masking flags but is rebound to this
            // connection's domain.
            final DomainStore.DomainAlias alias = core.getDomainStore().getDomainAlias(getCredentials());
            
            final OALSecurityScope aliasScope = core.globalFactory.createSecurityScope(core, alias, scope.getIDs(), scope.isAllScopes(), scope.isMasking());
            
            state.connectionScope = aliasScope;
        }
    }


    /**
     * {@inheritDoc}
     */
    @Override
    public OALSecurityScope getOutboundScope() {
        // Null until setOutboundScope has been called, for example by sendResponse after a rekey.
        return state.connectionScope;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public OALSecurityScope getOutboundScope(final DOFPermission perm) {
        // While a rekey runs no outbound scope is reported, and getUnobtainedOutboundPermissions
        // and checkPermissions then list the permission as still to be obtained or extended.
        if (state.isRekeying) {
            return null;
        }
        
        // A null permission asks for the whole connection scope.
        if (perm == null) {
            return getOutboundScope();
        }
        
        // Needs a stack with a shared connection, because the connection's
        // isPermissionsExtendAllowed setting is passed to the store lookup.
        return state.permissionStore.getOutbound(state.securityMode.getCurrentKeyPeriod()).getSecurityScope(core, perm, stack.sharedConnection.getConfig().isPermissionsExtendAllowed());
    }

    /**
     * For a set, one scope is looked up per permission and the results are combined with
     * OALSecurityScope.intersectScopes; a null set falls back to the connection scope, and a rekey
     * in progress gives null.
     */
    @Override
    public OALSecurityScope getOutboundScope(final DOFPermissionSet perm) {
        if (state.isRekeying) {
            return null;
        }
        
        if (perm == null) {
            return getOutboundScope();
        }
        
        final List<OALSecurityScope> scopes = new ArrayList<OALSecurityScope>();
        
        for (final DOFPermission p : perm.getPermissions()) {
            scopes.add(state.permissionStore.getOutbound(state.securityMode.getCurrentKeyPeriod()).getSecurityScope(core, p, stack.sharedConnection.getConfig().isPermissionsExtendAllowed()));
        }
        
        return OALSecurityScope.intersectScopes(scopes);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public ArrayList<DOFPermission> getUnobtainedOutboundPermissions(final ArrayList<DOFPermission> perms) throws DOFSecurityException {
        // Collects the permissions that have no outbound scope yet. The loop walks the list from
        // the end, so the result holds them in reverse input order: input [A, B] with neither
        // obtained returns [B, A]. A missing IAm, a scope without IDs, or a tunnel-domain
        // permission on a connection that may not tunnel throws DOFSecurityException instead.
        final ArrayList<DOFPermission> unobtainedPerms = new ArrayList<DOFPermission>();
        
        for (int i = (perms.size() - 1); i >= 0; i--) {
            final DOFPermission perm = perms.get(i);
            final OALSecurityScope scope = getOutboundScope(perm);
            
            if (scope == null) {
                if (perm instanceof DOFPermission.IAm) {
                    // An IAm permission with no scope fails at once rather than being returned in
                    // the list.
                    throw new DOFSecurityException("No IAm permission.");
                }
                
                unobtainedPerms.add(perm);
            } else if (!scope.hasIDs()) {
                // A scope that exists but holds no IDs is reported as denied, unlike a null scope,
                // which counts as not yet obtained.
                throw new DOFSecurityException("TEP Permission has been denied.");
            }
            
            // 133: tunnel domain permission type
            if ((perm.getPermissionType() == 133) && (!stack.sharedConnection.getConfig().isTunnelDomains())) {
                throw new DOFSecurityException("Connection cannot tunnel domains.");
            }
        }
        
        return unobtainedPerms;
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    public ArrayList<DOFPermission> getUnobtainedInboundPermissions(final ArrayList<DOFPermission> perms) throws DOFSecurityException {
        // Inbound form of getUnobtainedOutboundPermissions, with the same reverse order and the
        // same three failure cases, checked against the inbound store of the current key period.
        final ArrayList<DOFPermission> unobtainedPerms = new ArrayList<DOFPermission>();
        
        for (int i = (perms.size() - 1); i >= 0; i--) {
            final DOFPermission perm = perms.get(i);
            final OALSecurityScope scope = getInboundScope(perm);
            
            if (scope == null) {
                if (perm instanceof DOFPermission.IAm) {
                    throw new DOFSecurityException("No IAm permission.");
                }

                unobtainedPerms.add(perm);
            } else if (!scope.hasIDs()) {
                throw new DOFSecurityException("Permission has been denied");
            }
            
            // The tunnel check runs after the scope checks for every permission, including ones
            // already obtained.
            if ((perm.getPermissionType() == 133) && (!stack.sharedConnection.getConfig().isTunnelDomains())) {
                throw new DOFSecurityException("Connection cannot tunnel domains.");
            }
        }
        
        return unobtainedPerms;
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    public ArrayList<DOFPermission> checkPermissions(final ArrayList<DOFPermission> perms) throws DOFSecurityException {
        // Returns the outbound permissions that still need extending, or null when the set cannot
        // be matched: when a complement has no usable inbound scope, or when the combined outbound
        // and inbound scopes have no compatible scope with IDs. A missing IAm, a denied outbound
        // scope or forbidden tunnelling throws DOFSecurityException instead.
        final ArrayList<DOFPermission> needsExtending = new ArrayList<DOFPermission>();
        OALSecurityScope obtainedScope = null;
        OALSecurityScope requiredScope = null;
        
        for (final DOFPermission outboundPerm : perms) {
            // Unlike the getUnobtained methods, the tunnel check comes first here, so it fires
            // before any scope lookup.
            if ((outboundPerm.getPermissionType() == 133) && (!stack.sharedConnection.getConfig().isTunnelDomains())) {
                throw new DOFSecurityException("Connection cannot tunnel domains.");
            }
            
            final OALSecurityScope outboundScope = getOutboundScope(outboundPerm);
            
            if (outboundScope == null) {
                if (outboundPerm instanceof DOFPermission.IAm) {
                    throw new DOFSecurityException("No IAm permission.");
                }

                needsExtending.add(outboundPerm);
            } else if (!outboundScope.hasIDs()) {
                throw new DOFSecurityException("TEP Permission has been denied.");
            }
            
            // Permissions that still need extending contribute nothing to the scope matching
            // below.
            if ((outboundScope == null) || (!outboundScope.hasIDs())) {
                continue;
            }
            
            // Only permissions that have a complement take part in the matching; their outbound
            // scopes are folded together into obtainedScope with getCompatibleScope.
            final DOFPermissionSet complement = outboundPerm.getComplement();
            
            if (complement != null) {
                if (obtainedScope == null) {
                    obtainedScope = outboundScope;
                } else {
                    obtainedScope = outboundScope.getCompatibleScope(obtainedScope);
                }
                
                boolean foundInboundScope = false;
                
                // Walks the complement and stops at the first usable entry: a null inbound scope
                // counts as found without adding to requiredScope, a scope without IDs is skipped,
                // and a scope with IDs is folded into requiredScope. If every entry is skipped,
                // the whole check returns null.
                for (final DOFPermission inboundPerm : complement.getPermissions()) {
                    final OALSecurityScope inboundScope = getInboundScope(inboundPerm);
                    
                    if (inboundScope == null) {
                        foundInboundScope = true;
                        break;
                    } else if (!inboundScope.hasIDs()) {
                        continue;
                    }
                    
                    requiredScope = ((requiredScope == null) ? inboundScope : inboundScope.getCompatibleScope(requiredScope));
                    foundInboundScope = true;
                    break;
                }
                
                if (!foundInboundScope) {
                    return null;
                }
            }
        }
        
        // The final compatibility test runs only when both sides contributed a scope; otherwise
        // the list of permissions to extend is returned as it is.
        if ((obtainedScope != null) && (requiredScope != null)) {
            final OALSecurityScope sendRequiredScope = obtainedScope.getCompatibleScope(requiredScope);
            
            if ((sendRequiredScope == null) || (!sendRequiredScope.hasIDs())) {
                return null;
            }
        }
        
        return needsExtending;
    }

    /**
     * Adds permissions to the outbound store of the current key period.
     * @param permList The permissions to add.
     */
    public void addOutboundPermission(final ScopedPermissionList permList) {
        // Same effect as addOutboundPermissions(ScopedPermissionList); sendResponse uses it to
        // record what the initiator's request was granted.
        synchronized (stateMonitor) {
            state.permissionStore.getOutbound(state.securityMode.getCurrentKeyPeriod()).add(permList);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void addInboundPermissions(final ScopedPermissionList permList) {
        // Adds to the store of the key period that is current at the time of the call, as reported
        // by the security mode.
        synchronized (stateMonitor) {
            state.permissionStore.getInbound(state.securityMode.getCurrentKeyPeriod()).add(permList);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void addInboundPermissions(final byte keyPeriod, final ScopedPermissionList permList) {
        // The explicit key-period forms let a caller target a period other than the current one.
        synchronized (stateMonitor) {
            state.permissionStore.getInbound(keyPeriod).add(permList);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void addOutboundPermissions(final ScopedPermissionList permList) {
        synchronized (stateMonitor) {
            state.permissionStore.getOutbound(state.securityMode.getCurrentKeyPeriod()).add(permList);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void addOutboundPermissions(final byte keyPeriod, final ScopedPermissionList permList) {
        synchronized (stateMonitor) {
            state.permissionStore.getOutbound(keyPeriod).add(permList);
        }
    }

    /**
     * Sets the initial IAm permission.
     * @param perm The permission to set.
     */
    public void setIAmPermission(final DOFPermission perm) {
        // Any permission that is not IAm is silently ignored.
        if (!(perm instanceof DOFPermission.IAm)) {
            return;
        }
        
        // A new set is built rather than the old one changed; the next key request built by
        // createAuthenticationBlock picks it up.
        state.initialPermissions = new DOFPermissionSet.Builder(state.initialPermissions).addPermission(perm).build();
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    public void extendOutboundPermission(final DOFPermissionSet perms,
                                         final OperationProcessor processor,
                                         final OALOperation.CompleteListener listener) {
        // The requested set is first reduced against what the current outbound store already
        // holds, using OALBridge.optimizeRequestPermissions, then filtered and turned into a key
        // request by createExtendRequest.
        final KeyRequestOperation kro = createExtendRequest(OALBridge.optimizeRequestPermissions(perms, state.permissionStore.getOutbound(state.securityMode.getCurrentKeyPeriod())),
                                                            processor);
        
        // When no request can be built (nothing left to ask for, the core shutting down, an
        // extension or rekey already running, or a build failure), the listener is still notified
        // on the thread pool with a null operation and no exception.
        if (kro == null) {
            core.getThreadPool().submit(new OALOperation.AsyncNotifyCompleteListener(null, null, listener));
            
        } else {
            // The wrapper records the granted scope in the outbound store before passing the
            // completion on.
            kro.setCompleteListener(new ExtendCompleteListener(listener, false));
            core.process(kro);
        }
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    public void extendInboundPermission(final DOFPermissionSet perms,
                                        final OperationProcessor processor,
                                        final OALOperation.CompleteListener listener) {
        // Same flow as extendOutboundPermission, except that the request is reduced against the
        // inbound store and the grant is stored there.
        final KeyRequestOperation kro = createExtendRequest(OALBridge.optimizeRequestPermissions(perms, state.permissionStore.getInbound(state.securityMode.getCurrentKeyPeriod())),
                                                            processor);
        
        if (kro == null) {
            core.getThreadPool().submit(new OALOperation.AsyncNotifyCompleteListener(null, null, listener));
            
        } else {
            kro.setCompleteListener(new ExtendCompleteListener(listener, true));
            core.process(kro);
        }
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isInboundExtendResponsible() {
        return false;
    }
    
    /**
     * Completion wrapper for an extension key request: it clears isExtending, closes the
     * connection on failure, and on success stores the granted permissions before notifying the
     * original listener.
     */
    private class ExtendCompleteListener implements OALOperation.CompleteListener {
        private final OALOperation.CompleteListener listener;
        private final boolean isInbound;
        
        ExtendCompleteListener(final OALOperation.CompleteListener listener, final boolean isInbound) {
            this.listener = listener;
            this.isInbound = isInbound;
        }
        
        // If an exception occurs in these methods, the Complete is never called.
        @Override
        public void complete(final OALOperation op, final Exception exc) {
            if (DOF.Log.isLogDebug()) {
                DOF.Log.message("TEP", DOF.Log.Level.DEBUG, DefaultTEP.this.core.getName() + " - extend complete with exception="+exc+": " + DefaultTEP.this.stack.sharedConnection);
            }

            synchronized (stateMonitor) {
                state.isExtending = false;
            }
            
            if (exc != null) {
                // A failed extension ends the connection with error 5.
                closeConnection(new DOFErrorException(5, "TEP failed to extend outbound permissions", exc));
            } else {
                final KeyRequestOperation kro = (KeyRequestOperation) op;
            
                // When the initiator scope list is null nothing is stored, but the listener is
                // still called.
                final OALSecurityScopeList kroSS = kro.getInitiatorScopeList();
            
                if (kroSS != null) {
                    // Intersecting with the connection scope keeps the stored scopes within the
                    // connection's outbound scope.
                    final OALSecurityScopeList unMaskedList = kroSS.intersectWith(state.connectionScope);
                    final ScopedPermissionList addList = ScopedPermissionList.create(kro.getInitiatorRequest().getPermissions(), unMaskedList);
                
                    synchronized(stateMonitor) {
                        state.isExtending = false;
                        
                        // isInbound selects the store; both use the key period that is current
                        // when the completion arrives.
                        if (isInbound) {
                            state.permissionStore.getInbound(state.securityMode.getCurrentKeyPeriod()).add(addList);
                        } else {
                            state.permissionStore.getOutbound(state.securityMode.getCurrentKeyPeriod()).add(addList);
                        }
                    }
                }
            }
            
            listener.complete(op, exc);
        }
    }
    
    /*
     * Filters out disallowed permissions from permission sets based on
     * the connection's configuration.
     * 
     * returns: DOFPermissionSet of filtered permissions. If all permissions were filtered out, returns an
     *          empty permission set.
     */
    @Override
    public DOFPermissionSet removeDisallowed(final DOFPermissionSet permissionSet) {
    	
        // Copies each permission into a new set except tunnel-domain ones on connections whose
        // config forbids tunnelling; for example, a set with one ordinary and one tunnel-domain
        // permission on such a connection yields a one-element set.
        final DOFPermissionSet.Builder builder = new DOFPermissionSet.Builder();
    	
        for (DOFPermission perm : permissionSet.getPermissions()) {
    		    		
    		// Tunnel domain permission validation
    		if (perm.getPermissionType() == 133) {
    			if (stack.sharedConnection.getConfig().isTunnelDomains()) { 
                    builder.addPermission(perm);
    			}
            } else {
            	builder.addPermission(perm);
            }
    	}
    	
    	DOFPermissionSet filteredSet = builder.build();
    	
        return filteredSet;
    }
    /**
     * Builds a key request asking the peer to grant more permissions on the current session. It
     * returns null when filtering leaves nothing, the core is being destroyed, or an extension or
     * rekey is already running; otherwise isExtending stays true until ExtendCompleteListener
     * runs.
     */
    private KeyRequestOperation createExtendRequest(final DOFPermissionSet perms,
            final OperationProcessor childProcessor) {
		DOFPermissionSet filteredPerms = removeDisallowed(perms);

		if (filteredPerms.size() == 0) {
			return null; // no layer-allowed permissions to request
		}

		if (core.isDestroying()) {
			return null;
		}

		try {

			// The isExtending test and set happen in one synchronized block, so two callers cannot
			// both start an extension.
			synchronized (stateMonitor) {
				// We require to be in sync with the server for extends. This
				// guarantees
				// that we have the new keys. If we didn't guarantee that, the
				// server would
				// have to be able to hold the old keys for us.

				if (state.isExtending) {
					return null;
				}

				if (state.isRekeying) {
					return null;
				}

				state.isExtending = true;
			}

			if (DOF.Log.isLogDebug()) {
				DOF.Log.message("TEP", DOF.Log.Level.DEBUG, core.getName() + " - extending permissions: " + stack.sharedConnection);
			}

			final OALOperation.State opState;

			final DOFObjectID.Domain domain;

			final Credentials credential;

			// Stacks without a shared connection, or whose connection has an associated server,
			// use the state's credentials; any other connection supplies its own credential. The
			// credential's domain becomes the domain of the request.
			if (stack.sharedConnection == null ||
					stack.sharedConnection.getAssociatedServer() != null) {
				credential = state.credentials;
				domain = credential.getDomainID();

			} else {
				if (stack.sharedConnection != null) {
					credential = stack.sharedConnection.getCredential();
					domain = credential.getDomainID();
				} else {
					credential = null;
					domain = null;
				}
			}

			final DOFOperation.Control controlBlock;

			// Datagram stacks get a control block with a 3000 ms retry period; streams get none.
			if (stack.isDatagram) {
				controlBlock = new DOFOperation.Control();
				controlBlock.setRetryPeriod(DATAGRAM_RETRY_PERIOD);
			} else {
				controlBlock = null;
			}

			// An 8-byte random nonce goes into the request with the credential's identification
			// and the filtered permissions; sendResponse later pads nonces like this one into
			// 16-byte buffers.
			final KeyRequest kr = new KeyRequest(EncryptionUtil.createRandomNonce(8), credential.getIdentification(),
					filteredPerms, (short) 1);
			
			// The operation lives at most TEP_HANDSHAKE_MAX and requires encryption when the
			// security mode provides it, otherwise authentication only.
			opState = new OALOperation.State(core, this, core.createOperationID(), 
					TEP_HANDSHAKE_MAX, 
					state.securityMode.providesEncryption()
						? OALOperation.State.RequiredSecurity.ENCRYPT
								: OALOperation.State.RequiredSecurity.AUTHENTICATE);

			// The request goes over the shared connection when there is one, otherwise over the
			// child processor, which must then be an OALChannel for the cast to succeed.
			final KeyRequestOperation kro = new KeyRequestOperation(core, opState,
					(OALChannel) (stack.sharedConnection != null ? stack.sharedConnection : childProcessor), domain, state.securityMode, kr, credential, controlBlock);

			return kro;
		} catch (final Exception e) {
			if ((DOF.Log.isLogError())) {
				DOF.Log.message("TEP", DOF.Log.Level.ERROR, core.getName() + " - failed extending permissions: " + stack.sharedConnection, e);
			}
			// Any failure while building resets isExtending so that later extensions are not
			// blocked; the error is logged and null is returned.
			synchronized (stateMonitor) {
				state.isExtending = false;
			}
		}

		return null;
	}

    /**
     * {@inheritDoc}
     */
    @Override
    public void sendResponse(final OALOperation baseOp) {
        // Handles the peer's answer to this side's key request. For a KeyRequestOperation it
        // installs the session key on a rekey, sends back a confirmation, drives stack
        // finalization and records the granted permissions; a RejectOperation during a rekey marks
        // the rekey failed. Any DOFException closes the connection with security error 400.
        try {
            if (baseOp instanceof KeyRequestOperation) {
                final KeyRequestOperation incomingOp = (KeyRequestOperation) baseOp;
                
                final KeyRequestOperation outgoingOp;
                
                // The incoming operation carries the command this side sent; the session key,
                // nonces, scope lists and grant are all read from that command.
                final KeyRequestOperation kro = (KeyRequestOperation) incomingOp.getCommandOperation();                
                
                synchronized (stateMonitor) {
                    // Rekey path: the new key is set with false as the last argument and the
                    // session timers restart. Example: grantMinutes 60 with a 60000 ms unit gives
                    // a duration of 3,600,000 ms and a warnTime of 300,000 ms, so sessionEnd is
                    // now+3,600,000 and sessionWarn is now+3,300,000.
                    if (kro.isRekey()) {
                        final long duration = kro.getGrantMinutes() * core.getGrantTimeUnit();
                        final long warnTime = DEFAULT_TEP_SESSION_END_WARNING_TIME_UNITS * core.getGrantTimeUnit();
                        
                        state.securityMode.setKey(kro.getSessionKey(), kro.getSessionState(), false);
                    
                        stack.resetConnectTime();
                        
                        state.sessionStart.set(OALCore.currentTimeMillis());
                        state.sessionEnd.set(state.sessionStart.get() + duration);
                        state.sessionWarn.set(state.sessionEnd.get() - warnTime);

                        rekeyComplete(duration);
                    
                        if (DOF.Log.isLogDebug()) {
                            DOF.Log.message("TEP", DOF.Log.Level.DEBUG, 
                                            core.getName() + " - TEP Rekey complete with session duration="+duration+"ms and warning="+ warnTime + " on " + stack.sharedConnection);
                        }

                        // isRekeying and the blocked queue are released here only while no
                        // connection scope has been set; otherwise this method leaves them alone,
                        // and recv clears them when a command 33 response arrives.
                        if (state.connectionScope == null) {
                            state.isRekeying = false;
                            stack.sharedConnection.processRekeyBlockedQueue();
                        }

                        // The outbound scope is rebound after the check above, so the first rekey
                        // sees a null connectionScope and later ones do not.
                        setOutboundScope(kro.getOutboundScope());
                    
                        state.stateID = kro.getStateID();
                    }
                
                    // Both nonces are right-aligned in zero-filled 16-byte buffers; an 8-byte
                    // nonce lands in bytes 8 to 15, leaving bytes 0 to 7 zero.
                    final byte[] initNonce = new byte[16];
                    System.arraycopy(kro.getInitiatorRequest().getNonce(), 0, initNonce, 16-kro.getInitiatorRequest().getNonce().length, kro.getInitiatorRequest().getNonce().length);
                
                    final byte[] respNonce = new byte[16];
                    System.arraycopy(kro.getResponderRequest().getNonce(), 0, respNonce, 16-kro.getResponderRequest().getNonce().length, kro.getResponderRequest().getNonce().length);
                
                    // The confirmation is computed with the session key over the two padded nonce
                    // buffers, stored on the command, and carried back to the peer in the reply
                    // built below.
                    final byte[] confirm = EncryptionUtil.hmac_SHA256(kro.getSessionKey(), null,
                                                                      initNonce, 0, initNonce.length, 
                                                                      respNonce, 0, respNonce.length,
                                                                      null, 0, 0,
                                                                      null);                

                    kro.setConfirmation(confirm);
                    kro.setSecurityModeLayer(state.securityMode);
                    kro.setKeyState(kro.getSessionState());
                    kro.setSessionStage((byte)1);
                
                    final OALOperation.State.RequiredSecurity opSecurity;
                
                    // Before the first finalization the reply needs no security; after it, the
                    // reply needs encryption when the security mode provides it, otherwise
                    // authentication.
                    if (!state.isComplete) {
                        opSecurity = OALOperation.State.RequiredSecurity.NONE;
                    } else {
                        if (state.securityMode.providesEncryption()) {
                            opSecurity = OALOperation.State.RequiredSecurity.ENCRYPT;
                        } else {
                            opSecurity = OALOperation.State.RequiredSecurity.AUTHENTICATE;
                        }
                    }

                    final DOFOperation.Control controlBlock;
                
                    if (stack.isDatagram) {
                        controlBlock = new DOFOperation.Control();
                        controlBlock.setRetryPeriod(DATAGRAM_RETRY_PERIOD);
                    } else {
                        controlBlock =  null;
                    }

                    // The reply reuses the command's operation state as a retry with the chosen
                    // security and carries the session state, the confirmation and the rekey flag.
                    outgoingOp = new KeyRequestOperation(core, kro.getState().asRetry(opSecurity),
                                                         stack.sharedConnection, state.securityMode, kro.getSessionState(), confirm, kro.isRekey(), controlBlock);
                }
            
                core.process(outgoingOp);
            
                // Datagram stacks finalize through helper threads. The first response marks the
                // command complete, sets stackWaiting and lets AsyncWaitForNoOp wait for the flag
                // to clear; later responses let AsyncWaitForConfirmAck wait for the command to
                // complete. Each thread then calls sendFinalizeStack, AsyncWaitForConfirmAck only
                // if its wait succeeded.
                if (stack.isDatagram) {
                    if (hasSentNoOp()) {
                        new AsyncWaitForConfirmAck(DefaultTEP.this, kro);
                    } else {
                        setSentNoOp();
                        kro.asyncSetComplete();
                        stack.stackWaiting = true;
            
                        new AsyncWaitForNoOp(DefaultTEP.this, kro);
                    }
                } else {
                    // Streams mark the no-op as sent and finalize directly on the calling thread.
                    setSentNoOp();
                    sendFinalizeStack(kro);
                }
            
                // The granted scopes are limited to the connection scope, which the rekey branch
                // may have just replaced; the initiator's permissions then go to the outbound
                // store and the responder's to the inbound store.
                synchronized (stateMonitor) {
                    addOutboundPermission(ScopedPermissionList.create(kro.getInitiatorRequest().getPermissions(),
                                                                      kro.getInitiatorScopeList().intersectWith(state.connectionScope)));
                    addInboundPermissions(ScopedPermissionList.create(kro.getResponderRequest().getPermissions(),
                                                                      kro.getResponderScopeList().intersectWith(state.connectionScope)));
                }
            } else if (baseOp instanceof RejectOperation) {
                // A reject matters only during a rekey: rekeyFailed clears the handshake flags,
                // and if the stack was never completed the reject's authentication error is thrown
                // and the catch below ends the connection.
                if (state.isRekeying) {
                    rekeyFailed();
                    
                    // RekeyOperations stop here.
                    if (!state.isComplete) {
                        throw new AuthenticationException(((RejectOperation) baseOp).getAuthenticationError());
                    }
                }
            } else {
                // Any other operation type counts as an authentication failure and closes the
                // connection.
                throw new AuthenticationException("TEP failed to get a valid response.");
            }
            
        } catch (final DOFException dofe) {
            // The failure is stored on the shared connection before it is closed with security
            // error 400.
            stack.sharedConnection.setException(dofe);
            
            closeConnection(new DOFSecurityException(400, dofe));
        } finally {
            // Streaming stacks mark the incoming operation complete whatever happened above,
            // including after a failure.
            if (stack.isStreaming) {
                baseOp.asyncSetComplete();
            }
        }
    }

    /**
     * Moves the stack through securing and then finalized with the current security mode; on a
     * rekey it also sets the stack's ssid to the operation's state ID, clears isSSIDFromAS, and
     * registers the ssid with the shared connection.
     */
    private void finalizeStack(final KeyRequestOperation op) {
        stack.securing(state.securityMode);
        stack.finalized(state.securityMode);
                
        if ((stack.state != null) && (op.isRekey())) {
            stack.state.ssid = op.getStateID();
            stack.state.isSSIDFromAS = false;
            stack.register(stack.state.ssid, stack.sharedConnection, stack.state.isSSIDFromAS);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isSameAs(final OperationProcessor proc) {
        // This layer never counts as the same as any processor, nor as better than another source;
        // isSameAs(OperationSource) matches only this instance.
        return false;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isBetter(final OperationSource source) {
        return false;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isSameAs(final OperationSource source) {
        return this == source;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public OperationProcessor getOperationProcessor() {
        // No operation processor is attached, so callers receive null.
        return null;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isCompatible(final OALSecurityScope scope) {
        // Every scope is accepted.
        return true;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Map<Class<? extends Router>, Object> getRouters() {
        // Returns a new empty map on each call; this source has no routers.
        return new HashMap<Class<? extends Router>, Object>();
    }

    
    /**
     * This method does not do anything for DefaultTEP. TEP attributes should be filled
     * in with the writeRequest method. Child objects can override this method to fill in
     * DAPTEP specific information and call the super class instance.
     * @param requestType application code as defined in the Application Control Registry of the Connection Stack.
     * @param connectionStack connect stack that is about to make a request
     * @param AML the AML to be modified
     */
    @Override
    public void modifyRequest(final short requestType, final DOFConnectionStack connectionStack, final DOFPacket AML) {
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void recv(final PacketData pd) {
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void writeRequest(final short requestType, final DOFConnectionStack connectionStack, final DOFPacket responseObj) {
        ((BufferedPacket)responseObj).putByte((byte)0x00);
        ((BufferedPacket)responseObj).putShort(DefaultTEP.APPID_V1);
    	((BufferedPacket)responseObj).putByte((byte)0x00);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void checkRequest(final short requestType, final DOFConnectionStack connectionStack, final DOFPacket request, final DOFPacket responseObj) {
        
    	// We should have a version and identity, or version and status in the request.
    	final int code = ((BufferedPacket)request).readByte(0); 
        
        // code 0 indicates that the request was accepted.  We don't have to
        // support any of the attributes because connectionStacks are negotiated at a different 
    	// layer.
        if (code != 0) {
        	// For any non-zero code the response gets this layer's own four-byte request (0x00,
        	// APPID_V1, 0x00) from writeRequest; for code 0 the response packet is left untouched.
        	writeRequest(requestType, connectionStack, responseObj);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getAttributeCode() {
        // No attribute code is used; zero is reported.
        return 0;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean hasSentNoOp() {
        // Both no-op flag methods take stateMonitor, and sendResponse calls them outside its own
        // synchronized block.
        synchronized (stateMonitor) {
            return state.hasSentNoOp;
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setSentNoOp() {
        synchronized (stateMonitor) {
            state.hasSentNoOp = true;
        }
    }

    /**
     * Builds the key request that beginSession sends. With a security mode on the stack the
     * credential comes from the shared connection, otherwise from the state. It returns null when
     * state is null or building fails; in the latter case the shared connection is terminated with
     * error 5 first.
     */
    private KeyRequest createAuthenticationBlock(final short type) {
        KeyRequest kr = null;

        synchronized(stateMonitor) {
            try {
                if (state != null) {
                    final boolean hasSecurity = stack.getSecurityMode() != null;

                    // establishing security with key request
                    final Credentials  credential =  hasSecurity ?  stack.sharedConnection.getCredential() : state.credentials;
                    // The nonce is 8 random bytes and the permissions are the current
                    // initialPermissions, including any IAm added by setIAmPermission;
                    // beginSession passes type 17.
                    kr = new KeyRequest(EncryptionUtil.createRandomNonce(8),
                                        credential.getIdentification(),
                                        state.initialPermissions,
                                        type, hasSecurity);
                }
            } catch(final Exception e) {
                if (DOF.Log.isLogError()) {
                    DOF.Log.message("TEP", DOF.Log.Level.ERROR, "createAuthenticationBlock Exception: " + e + ". Closing connection.", e);
                }
                // probably security issue.
                stack.sharedConnection.terminate(new DOFErrorException(5, "Failure to initialize security", e));
            }
        }

        return kr;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void destroy() {
        // The flag is checked and set in one step under isDestroyedMonitor, so a second destroy
        // returns at once.
        synchronized (isDestroyedMonitor) {
            if (isDestroyed) {
                return;
            }
            isDestroyed = true;
        }
        
        // Only the scheduled permission cleanup is stopped; the connection itself is not closed
        // here.
        if ((state != null) && (state.permissionCleanup != null)) {
            state.permissionCleanup.destroy();
        }
    }

    /**
     * Ends the shared connection. With a null exception on a link that is still connected it first
     * processes an EndOperation on the connection, ignoring a ProcessException from that step;
     * termination then goes ahead. Stacks without a shared connection are left alone.
     */
    public void closeConnection(final DOFException de) {
        if (stack == null || stack.sharedConnection == null) {
            return;
        }

        if ((de == null) && (stack.sharedConnection.isConnected())) {
            try {
                stack.sharedConnection.process(new EndOperation(new OALOperation.State(core, OALOperation.State.Type.COMMAND), stack.sharedConnection));
                // Sent end request, mark session as complete.
            } catch (final OALOperation.ProcessException pe) {
            }
        }

        // Termination receives the exception as passed, which is null on the orderly path.
        stack.sharedConnection.terminate(de);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void recv(final short requestType, final PacketData opData) throws EPSException {
        // Turns a received TEP packet into an operation for the core. A cancelled operation state
        // first produces a CancelOperation; then the payload's first byte selects the command, and
        // an empty payload stops after the cancel step. Every exception, including the "Invalid
        // command." one, leaves as an EPSException "Internal Error" that wraps the cause.
        try {
            // Handles cancel operations.
            if (opData.opState.isCancelled()) {
                final CancelOperation cancelOp = new CancelOperation(opData.opState, opData.scope);

                if (DOF.Log.isLogTrace()) {
                    DOF.Log.message("TEP", DOF.Log.Level.TRACE, "core=" + cancelOp.getState().getCore() + ", " + "recv(): CANCEL");
                }
                core.process(cancelOp);
            }
        
            // An empty payload carries no command, so processing stops here.
            if (opData.raw.length() == 0) {
                return;
            }
            
            final TEPOperation op;
            final int command = opData.raw.readByte(0);
            
            // Command values select the operation: 33, 17 and 1 build KeyRequestOperation
            // variants, 6 an EndingOperation, 5 an EndOperation and 0 a RejectOperation; any other
            // value is rejected.
            switch (command) {
            case 33:
                // The command 33 operation is built and the rekey flag updated under one lock, so
                // isRekeying is read and cleared without interleaving with beginSession or run.
                synchronized (stateMonitor) {
                    op = new KeyRequestOperation(core,
                                                 opData.opState,
                                                 stack,
                                                 this,
                                                 opData.opState.isCommand() ? DOFMarshalContext.COMMAND : DOFMarshalContext.RESPONSE,
                                                 null,
                                                 opData.raw,
                                                 (opData.opState.isCommand()) && (state.isRekeying));
                    
                    // A response during a rekey ends it: isRekeying is cleared, the stack's key
                    // state is promoted, and operations held back during the rekey are released.
                    // On a streaming stack the response is completed here and never reaches
                    // core.process.
                    if ((opData.opState.isResponse())) {
                        if (state.isRekeying) {
                            state.isRekeying = false;
                            state.securityMode.promoteKey(stack.getKeyState(), (short) 0);
                            stack.sharedConnection.processRekeyBlockedQueue();
                        }
                
                        if (stack.isStreaming) {
                            op.setComplete();
                            return;
                        }
                    } else {
                        // A command always clears isRekeying and releases the blocked queue,
                        // without promoting a key.
                        state.isRekeying = false;
                        stack.sharedConnection.processRekeyBlockedQueue();
                    }
                }
                
                break;
            case 17:
                synchronized (stateMonitor) {
                    // Command 17 marks a rekey and then shares the handling of command 1.
                    state.isRekeying = true;
                }
                // Fall through to the key request handling
            case 1:
                // An outbound stack receiving command 17 as a command means the server is trying
                // to start a rekey, which in this class only the initiator does (see run); the
                // connection is closed with error 5 instead.
                if ((stack.direction == DOFConnection.Direction.OUTBOUND) && (command == 17) && (opData.opState != null) && (opData.opState.isCommand())) {
                    if (DOF.Log.isLogDebug()) {
                        DOF.Log.message("TEP", DOF.Log.Level.DEBUG, "Illegal rekey attempt by server. Closing connection.");
                    }
                    closeConnection(new DOFErrorException(5, "Illegal rekey attempt by server."));
                    return;
                }
                
                // The operation's domain comes from the current credentials and is null when there
                // are none.
                final Credentials cred = state.credentials;

                op = new KeyRequestOperation(core,
                                             opData.opState,
                                             stack,
                                             this,
                                             cred != null ? cred.getDomainID() : null,
                                             opData.opState.isCommand() ? DOFMarshalContext.COMMAND : DOFMarshalContext.RESPONSE,
                                             null,
                                             opData.raw);
                
                // A grant of -1 minutes drops the packet without any operation reaching the core.
                if (((KeyRequestOperation) op).getGrantMinutes() == -1) {
                    return;
                }
                
                break;
            case 6:
                // A subclass that ignores session ending drops command 6 here; the default keeps
                // it.
                if (isIgnoreSessionEnding())
                	return;
                op = new EndingOperation(core, opData.opState, this, DOFMarshalContext.COMMAND, null, opData.raw);
                
                break;
            case 5:
                op = new EndOperation(core, opData.opState, this, DOFMarshalContext.COMMAND, null, opData.raw);
                
                break;
            case 0:
                op = new RejectOperation(core, opData.opState, this, DOFMarshalContext.RESPONSE, null, opData.raw);
                
                break;
            default:
                throw new EPSException("Invalid command.");
            }

            // opData drops its reference to the raw buffer once the operation has been built from
            // it.
            opData.raw = null;
            
            // Every branch that did not return ends here and hands its operation to the core.
            core.process(op);
        } catch (final Exception e) {
            throw new EPSException("Internal Error", e);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Credentials getResponder(final KeyRequest request) throws DOFSecurityException {
        // Picks this side's credential for the requested domain: from the shared connection when
        // there is one, otherwise from the shared server. The choice is kept in state, so
        // getCredentials and the later handshake steps use it.
        synchronized (stateMonitor) {
            if (stack.sharedConnection != null) {
                state.credentials = stack.sharedConnection.getCredential(request.getDomainID());
            } else {
                state.credentials =  stack.sharedServer.getServerCredentials(request.getDomainID());
            }

            return state.credentials;
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setCredentials(final Credentials creds) {
        synchronized (stateMonitor) {
            // Replaces the credentials under stateMonitor; getCredentials reads them without the
            // lock, relying on the field being volatile.
            state.credentials = creds;
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Credentials getCredentials() {
        return state.credentials;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getStateID() {
        // Reads the volatile stateID without locking.
        return state.stateID;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setExpectedConfirmation(final OperationID opID, final byte[] confirmation) {
        // Keyed by operation ID; a second call for the same ID overwrites the earlier
        // confirmation.
        synchronized (stateMonitor) {
            state.nextConfirmations.put(opID, confirmation);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void removeExpectedConfirmation(final OperationID opID) {
        synchronized (stateMonitor) {
            state.nextConfirmations.remove(opID);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public byte[] getExpectedConfirmation(final OperationID opID) {
        synchronized (stateMonitor) {
            byte[] confirm = null;

            // An ID with no stored confirmation gives null.
            if (state.nextConfirmations.containsKey(opID)) {
                confirm = state.nextConfirmations.get(opID);
            }

            return confirm;
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void beginSession() {
        // Starts a key exchange from the initiator side. Without state nothing happens. A client
        // with no handshake running sets inHandshake and isRekeying and builds the operation state
        // under stateMonitor, then creates and processes the KeyRequestOperation outside the lock;
        // for a server, or while a handshake runs, only the expected confirmations are cleared.
        if (state != null) {
            OALOperation.State kroState = null;

            synchronized(stateMonitor) {
                // Confirmations expected from an earlier exchange are dropped at the start of
                // every call.
                state.nextConfirmations.clear();

                // If we are the server on the connection, we cannot do this yet
                if ((!state.isServer) && (!state.inHandshake)) {
                    state.inHandshake = true;

                    final OALOperation.State.RequiredSecurity opSecurity;

                    // Same security choice as in sendResponse: none before the first finalization,
                    // then encryption when available, otherwise authentication.
                    if (!state.isComplete) {
                        opSecurity = OALOperation.State.RequiredSecurity.NONE;
                    } else {
                        if (state.securityMode.providesEncryption()) {
                            opSecurity = OALOperation.State.RequiredSecurity.ENCRYPT;
                        } else {
                            opSecurity = OALOperation.State.RequiredSecurity.AUTHENTICATE;
                        }
                    }

                    kroState = new OALOperation.State(core, this, core.createOperationID(), TEP_HANDSHAKE_MAX, opSecurity);
                    // isRekeying is set on the first handshake too, which keeps the
                    // permission-based outbound lookups returning null and blocks extensions until
                    // the exchange ends.
                    state.isRekeying = true;                    
                }
            }
            
            // The operation carries a fixed code, the type-17 authentication block from
            // createAuthenticationBlock, the state's credentials, and a flag that is true only
            // before the first finalization.
            if (kroState != null) {
                final DOFOperation.Control controlBlock;
                
                if (stack.isDatagram) {
                    controlBlock = new DOFOperation.Control();
                    controlBlock.setRetryPeriod(DATAGRAM_RETRY_PERIOD);
                } else {
                    controlBlock = null;
                }
                
                // establishing security with key request.
                final KeyRequestOperation kro =
                    new KeyRequestOperation(core, kroState,
                                            stack.sharedConnection, state.credentials.getDomainID(),
                                            (short) 2040,
                                            state.securityMode,
                                            createAuthenticationBlock((short) 17),
                                            state.credentials,
                                            !state.isComplete, controlBlock);
    
                core.process(kro);
            }
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isComplete() {
        // A stack without state is never complete.
        if (state != null) {
            return state.isComplete;
        }

        return false;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setSecurityMode(final SecurityModeLayer smLayer) {
        // Requires state to be set. Changing the security mode also replaces the cleanup task: any
        // old remover is destroyed and, for a non-null mode, a new ScheduledPermissionRemover for
        // the same permission store is added to the core scheduler; a null mode leaves no cleanup
        // running.
        state.securityMode = smLayer;

        if (state.permissionCleanup != null) {
            state.permissionCleanup.destroy();
        }

        if (state.securityMode != null) {
            state.permissionCleanup = new PermissionStore.ScheduledPermissionRemover(state.securityMode, state.permissionStore);
            core.getScheduler().addTask(state.permissionCleanup);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public SecurityModeLayer getSecurityMode() {
        return state.securityMode;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void open(int grantTime, final int stateID) {
        // Starts session timing from a grant. Example: grantTime 60 with a 60000 ms unit gives a
        // duration of 3,600,000 ms and a warnTime of 240,000 ms, so sessionWarn is now+3,360,000.
        // A grantTime of zero or less leaves the timers and stateID unchanged.
        synchronized (stateMonitor) {
            if (grantTime > 0) {
                final long duration = grantTime * core.getGrantTimeUnit();
                final long warnTime = DEFAULT_TEP_RESPONDER_SESSION_END_WARNING_TIME_UNITS * core.getGrantTimeUnit();
                
                state.sessionStart.set(OALCore.currentTimeMillis());
                state.sessionEnd.set(state.sessionStart.get() + duration);
                state.sessionWarn.set(state.sessionEnd.get() - warnTime);
                state.stateID = stateID;
                
                rekeyComplete(duration);
                
                if (DOF.Log.isLogDebug()) {
                    DOF.Log.message("TEP", DOF.Log.Level.DEBUG,
                                    core.getName() + " - TEP Rekey complete with session duration="+duration+"ms and warning=" + warnTime + " on " + stack.sharedConnection);
                }
            }
        }

        // The stack's ssid is updated whatever grantTime is, outside stateMonitor.
        if (stack.state != null) {
            stack.state.ssid = stateID;
            stack.state.isSSIDFromAS = false;
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void receiveStateFinalized(final boolean securityInternallyEnforced) {
        // Handles the peer's finalization notice: the first call marks the handshake complete, and
        // with internally enforced security and a security mode present the stack is secured and
        // finalized right away on the calling thread.
        synchronized (stateMonitor) {
            if (!state.isComplete) {
                state.isComplete = true;
                state.inHandshake = false;
            }

            if (securityInternallyEnforced) {
                if (state.securityMode != null) {
                    stack.securing(state.securityMode);
                    stack.finalized(state.securityMode);
                }
            }
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void sendStateFinalized(final boolean securityInternallyEnforced) {
        // With internally enforced security and a security mode present, the stack's key state is
        // promoted with code 5 on datagram and on streaming stacks; in every other case nothing
        // happens.
        synchronized (stateMonitor) {
            if (securityInternallyEnforced) {
                if (state.securityMode != null) {
                    if (stack.isDatagram) {
                        state.securityMode.promoteKey(stack.getKeyState(), (short) 5);
                    }

                    if (stack.isStreaming) {
                        state.securityMode.promoteKey(stack.getKeyState(), (short) 5);
                    }
                }
            }
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void close(final DOFException e) {
        // Delegates to closeConnection.
        closeConnection(e);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void run() {
        // Timer check for this layer. While the handshake is incomplete only the 45 s
        // initialization timeout is tested; once it is complete, an expired session closes the
        // connection, and a passed warning time makes the responder send a session-ending warning
        // or the initiator start a rekey.
        if (state != null) {
            synchronized(stateMonitor) {
                final long now = OALCore.currentTimeMillis();
            
                if (!state.isComplete) {
                    // Example: with connectStart at T, the first run after T+45,000 ms closes the
                    // connection with error 257.
                    if (now > (state.connectStart.get() + TEP_HANDSHAKE_MAX)) {
                        DOFAddress address;
                        // The address serves only the log message; a stack without a shared
                        // connection takes it from the shared server.
                        if (stack.sharedConnection != null) {
                            address = stack.sharedConnection.getConfig().getAddress();
                        } else {
                            address = stack.sharedServer.getConfig().getAddress();
                        }
                        if(DOF.Log.isLogWarn()) {
                            DOF.Log.message("TEP", DOF.Log.Level.WARN, "Timed-out. Address: '"+address.toString()+"'" );
                        }
                        closeConnection(new DOFErrorException(257, "TEP Initialization Timeout"));
                    }
                
                    // The incomplete path returns whether or not it timed out, so the session
                    // timers are not checked before the handshake completes.
                    return;
                }
            
                // sessionEnd starts equal to sessionWarn, 5 minutes after the State was created,
                // until a grant resets it, so a session that is never granted is closed once that
                // point passes.
                if (now > state.sessionEnd.get()) {
                    DOFAddress address;
                    if (stack.sharedConnection != null) {
                    	address = stack.sharedConnection.getConfig().getAddress();
                    } else {
                        address = stack.sharedServer.getConfig().getAddress();
                    }
                    
                    DOF.Log.message("TEP", DOF.Log.Level.WARN, "session Timed-out. Address: '"+address.toString()+"'" );
                    
                    closeConnection(new DOFErrorException(257, "TEP session Timeout"));
                    return;
                }
            
                if (state.isServer) {
                    if (now > state.sessionWarn.get()) {
                        if (DOF.Log.isLogDebug()) {
                            DOF.Log.message("TEP", DOF.Log.Level.DEBUG, core.getName() + " - Session ending soon, warning initiator: " + stack.sharedConnection);
                        }
                        
                        // The warning is pushed one grant unit ahead before sending, so it is not
                        // sent on every tick; with a 60000 ms unit the next warning comes a minute
                        // later if the session has not been renewed.
                        state.sessionWarn.set(now + (core.getGrantTimeUnit() * DEFAULT_TEP_SESSION_ENDING_PERIOD_TIME_UNITS));
                      
                        sendSessionEnding();
                    }
                } else {
                    // The initiator does not start a rekey while one is running; otherwise it
                    // pushes the warning ahead as the responder does and calls beginSession, which
                    // takes stateMonitor again on the same thread.
                    if ((now > state.sessionWarn.get()) && (!state.isRekeying)) {
                        if (DOF.Log.isLogDebug()) {
                            DOF.Log.message("TEP", DOF.Log.Level.DEBUG, core.getName() + " - Attempting TEP Rekey: " + stack.sharedConnection);
                        }
                        
                        state.sessionWarn.set(now + (core.getGrantTimeUnit() * DEFAULT_TEP_SESSION_ENDING_PERIOD_TIME_UNITS));
                      
                        beginSession();
                    }
                }
            }
        }
    }

    /**
     * Builds an EndingOperation on the shared connection with a TEP_HANDSHAKE_MAX lifetime and
     * hands it to the core; run() is its only caller.
     */
    private void sendSessionEnding() {
        final OALOperation.State kroState = new OALOperation.State(core, this, core.createOperationID(), TEP_HANDSHAKE_MAX);
        final EndingOperation endingOp =
            new EndingOperation(kroState, stack.sharedConnection);

        core.process(endingOp);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void send(PacketData packet) {
        try {
            // Outgoing packets are tagged with this layer's application ID; an EPSException from
            // sendApp is swallowed, so send never reports a failure.
            packet.appVersion = APPID_V1;
            stack.sendApp(packet);
        } catch (EPSException e) {
        }
        
    }

    // Begins establishing the connection (by resolving credentials and
    // sending the initial permissions to the other side).
    private static class AsyncBegin extends IndependentThread {
        private final DefaultTEP tep;
        
        /**
         * Started from init while init still holds stateMonitor, so the beginSession call at the
         * end blocks until init has released the lock.
         */
        public AsyncBegin(final DefaultTEP tep) {
            this.tep = tep;

            setDaemon(true);
            setName(tep.getName());
            start();
        }

        @Override
        public void run() {
            final long startTime = System.currentTimeMillis();
            
            if (DOF.Log.isLogDebug()) {
                DOF.Log.message("TEP", DOF.Log.Level.DEBUG, tep.core.getName() + " - Starting IndependentThread: AsyncBegin for " + tep.stack.sharedConnection);
            }

            try {
                // Credential resolution and secure SID validation may each wait up to TRP_TIMEOUT
                // (30 s); on this thread that wait does not hold up init.
                tep.resolveCredentials();

                tep.obtainSecureSID(tep.getCredentials());

                tep.beginSession();
            } catch(final DOFSecurityException e) {
                if (DOF.Log.isLogDebug()) {
                    DOF.Log.message("TEP", DOF.Log.Level.DEBUG, tep.core.getName() + " - Failed AsyncBegin for " + tep.stack.sharedConnection + " with exception " + e);
                }
                tep.getStack().sharedConnection.setException(e);

                tep.closeConnection(new DOFSecurityException(400, e));
            }
            
            if (DOF.Log.isLogDebug()) {
                DOF.Log.message("TEP", DOF.Log.Level.DEBUG, tep.core.getName() + " - AsyncBegin runtime= " + (System.currentTimeMillis() - startTime) + "ms for " + tep.stack.sharedConnection);
            }
        }
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    public void obtainSecureSID(final Credentials cred) throws DOFSecurityException {
        // Acts only while the stack has no secure SID. A blocking Validator check with TRP_TIMEOUT
        // sets the SID when it succeeds; in either case an IAm permission for whatever SID the
        // stack then holds is added to the initial permissions.
        if (stack.getSecureSID() == null) {
            final Validator opSource = new Validator(core);

            opSource.validate(cred, null, stack.sharedConnection, TRP_TIMEOUT);

            if (opSource.isValid()) {
                stack.setSecureSID(opSource.getSourceID());
            }
            setIAmPermission(new DOFPermission.IAm(stack.getSecureSID()));
        }
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    public void beginObtainSecureSID(final Credentials cred,
                                            final OALOperation.CompleteListener listener) {
        // Asynchronous form: validation finishes in ValidateCompleteListener. When a SID already
        // exists, the listener is notified on the thread pool with a null operation and exception,
        // and this call adds no IAm permission.
        if (stack.getSecureSID() == null) {
            final Validator opSource = new Validator(core);
            opSource.beginValidate(cred, null, stack.sharedConnection, TRP_TIMEOUT, new ValidateCompleteListener(opSource, listener));
        } else {
            core.getThreadPool().submit(new OALOperation.AsyncNotifyCompleteListener(null, null, listener));
        }
    }
    
    /**
     * Repeats the tail of obtainSecureSID, then passes the operation and exception to the caller's
     * listener on the thread pool.
     */
    private class ValidateCompleteListener implements OALOperation.CompleteListener {
        private final Validator opSource;
        private final OALOperation.CompleteListener listener;
        
        ValidateCompleteListener(final Validator opSource, final OALOperation.CompleteListener listener) {
            this.opSource = opSource;
            this.listener = listener;
        }
        
        @Override
        public void complete(final OALOperation op, final Exception exc) {
            if (opSource.isValid()) {
                stack.setSecureSID(opSource.getSourceID());
            }
            setIAmPermission(new DOFPermission.IAm(stack.getSecureSID()));
            core.getThreadPool().submit(new OALOperation.AsyncNotifyCompleteListener(op, exc, listener));
        }
    }

    /**
     * Resolves the credentials if needed and registers them with the domain store.
     * @throws DOFSecurityException if the credentials cannot be resolved.
     */
    public void resolveCredentials() throws DOFSecurityException {
        // Requires credentials in state. Unresolved credentials are resolved over the shared
        // connection with TRP_TIMEOUT; the credentials are registered with the domain store in
        // every case.
        if (!state.credentials.isResolved()) {
            state.credentials.resolve(core, stack.sharedConnection, TRP_TIMEOUT);
        }

        core.getDomainStore().registerCredentials(state.credentials, stack.sharedConnection);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean canTunnel(final DomainStore.DomainAlias domainAlias) {
        // Decides whether another domain may be tunnelled over this connection. A null alias or
        // the connection's own domain gives false, and so does a pair of domains for which the
        // domain store returns -1.
        if (domainAlias == null) {
            return false;
        }
        
        if ((domainAlias.equals(state.connectionScope.getDomainAlias()))) {
            return false;
        }
        
        final int rdid = core.getDomainStore().getRDID(state.connectionScope.getDomainAlias(), domainAlias);
        
        if (rdid == -1) {
            return false;
        }
        
        // With a known relative domain ID the outbound TunnelDomain scope decides: if no scope has
        // been obtained yet the connection configuration decides; otherwise the scope must contain
        // IDs.
        final OALSecurityScope securityScope = getOutboundScope(new DOFPermission.TunnelDomain(rdid));
        
        if (securityScope == null) {
            return stack.sharedConnection.getConfig().isTunnelDomains();
        }
        
        return (securityScope != null) && (securityScope.hasIDs());
    }

	@Override
	public DOFObjectID.Source getInboundSourceID() {
		// This layer keeps no inbound source ID.
		return null;
	}

	@Override
	public void rekeyFailed() {
        if (DOF.Log.isLogDebug()) {
            DOF.Log.message("TEP", DOF.Log.Level.DEBUG, core.getName() + " - TEP Rekey failed: " + stack.sharedConnection);
        }
        
        // Clears both handshake flags without locking, so beginSession can try again when run()
        // next passes the warning time; closing the connection is left to the caller, as
        // sendResponse does for an incomplete stack.
        state.isRekeying = false;
        state.inHandshake = false;
        
	}    
}
