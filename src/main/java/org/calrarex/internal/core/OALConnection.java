/*
 * Wraps one DOFConnection handle and forwards its lifecycle requests (connect, reconnect,
 * disconnect, terminate, domain changes and state queries) to the SharedConnection that
 * core.resolve returns for it. Before doing so it first starts any related server or related
 * connection. Each wrapper keeps its own state. A reference count goes up on each successful
 * connect, and disconnect passes core.disconnect whether that count has fallen to zero. A map
 * holds the state listeners with the connected flag last reported to each, and a list holds the
 * peer listeners; every listener callback goes through core.queueTask instead of being called
 * inline. The config name is added to uniqueNaming on construction and removed on destroy. The
 * nested Data/ImmutableData hold connection settings, CredentialSet/DOFCredentialSet hold
 * credentials and domains, and State is a snapshot of these plus live figures from the shared
 * connection.
 */
package org.calrarex.internal.core;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.calrarex.internal.protocol.OALTrafficStats;
import org.calrarex.internal.protocol.security.EncryptionUtil;
import org.calrarex.internal.protocol.security.credentials.Credentials;
import org.calrarex.internal.protocol.security.credentials.Identification;
import org.calrarex.internal.protocol.security.credentials.neutered.NeuteredCredentials;
import org.calrarex.oal.DOF;
import org.calrarex.oal.DOFAddress;
import org.calrarex.oal.DOFConnection;
import org.calrarex.oal.DOFCredentials;
import org.calrarex.oal.DOFDomain;
import org.calrarex.oal.DOFErrorException;
import org.calrarex.oal.DOFException;
import org.calrarex.oal.DOFImmutable;
import org.calrarex.oal.DOFObjectID;
import org.calrarex.oal.DOFOperation;
import org.calrarex.oal.DOFProtocolNegotiator;
import org.calrarex.oal.DOFServer;
import org.calrarex.oal.security.DOFPermissionSet;
import org.calrarex.oal.security.DOFSecurityException;
import org.calrarex.oal.security.DOFSecurityMode;
import org.calrarex.transport.ConnectionConfig;

/**
 * Instances whose config, core and credentials are all null are built by the GROUP/HUB and POINT
 * constructors when their inputs are incomplete; createConnection treats a null getConfig() as the
 * sign of such an instance.
 */
public final class OALConnection implements UniqueNaming.Nameable {

    /**
     * Returns the public handle that this wrapper hands to every listener callback it queues.
     */
    public final DOFConnection getDofConnection() {
        return dofConnection;
    }

    /**
     * The public handle that state and peer callbacks receive as their connection argument.
     */
    private final DOFConnection dofConnection;

    /**
     * The single DOFConnection.StateListener that the core calls for this connection; it fans each
     * change out to the registered listeners and drops changes whose connected flag a listener has
     * already seen.
     */
    private class StateNotifier implements DOFConnection.StateListener {
        /**
         * The same map object as the outer stateListeners, so additions and removals made by the
         * outer class are visible here; a null value means the connected state was unknown when
         * the listener was added.
         */
        private final Map<DOFConnection.StateListener, Boolean> listeners;

        StateNotifier( Map<DOFConnection.StateListener, Boolean> listeners ) {
            this.listeners = listeners;
        }

        /**
         * Notification callback for a connection state change.
         *
         * @param con   associated connection
         * @param state state that the connection is or will be in
         */
        public void stateChanged( DOFConnection con, DOFConnection.State state ) {
            // The wrapper is looked up from the changed connection through the global factory, and
            // that wrapper's core delivers the notifications.
            OALConnection oalConnection = core.globalFactory.getOalConnection(con);
            // Listeners to notify are gathered in a first pass and notified in a second, so the
            // map is only written after the key scan is done.
            List<DOFConnection.StateListener> stateListenerList = new ArrayList<DOFConnection.StateListener>();
            synchronized (listeners) {
                for (DOFConnection.StateListener stateListener : listeners.keySet()) {
                    // A listener is picked when its stored flag is null or differs from the new
                    // connected flag. Example: stored true and the new state is connected, so it
                    // is skipped; stored true and the new state is disconnected, so it is notified
                    // and then stored as false.
                    if (listeners.get(stateListener) == null || listeners.get(stateListener) != state.isConnected())
                        stateListenerList.add(stateListener);
                }
                for (DOFConnection.StateListener stateListener : stateListenerList) {
                    // The state is cast to OALConnection.State, so the core must deliver states of
                    // that class here.
                    oalConnection.core.connectionStateChanged(stateListener, oalConnection, (OALConnection.State) state);
                    // Recording the flag makes a second state with the same connected value silent
                    // for this listener.
                    listeners.put(stateListener, state.isConnected());
                }
            }
        }

        /**
         * Notification callback for when the state listener is removed because of internal reasons.
         *
         * @param con the connection
         * @param de  the associated exception
         */
        public void removed( DOFConnection con, DOFException de ) {
        }
    }

    /**
     * Peer listeners, guarded by synchronizing on the list itself; addPeerListener keeps out
     * duplicates.
     */
    private final List<DOFConnection.PeerListener> peers = new ArrayList<DOFConnection.PeerListener>(0);
    /**
     * Keys are the registered state listeners, and each value is the connected flag last reported
     * to that listener, or null. Every access synchronizes on this map.
     */
    private final Map<DOFConnection.StateListener, Boolean> stateListeners = new HashMap<DOFConnection.StateListener, Boolean>();
    /**
     * Registered with the core when the first state listener is added (or at once by the POINT
     * constructor) and unregistered when the last one is removed or on destroy.
     */
    private final StateNotifier stateNotifier = new StateNotifier(stateListeners);
    /**
     * Null in the incomplete instances built by the GROUP/HUB and POINT constructors.
     */
    private final OALCore core;
    /**
     * Not final because createConnection swaps it for a renamed copy.
     */
    private DOFConnection.Config config;
    final ImmutableData connData;
    final CredentialSet credentialSet;
    private final Credentials credentials;
    /**
     * Set only by the GROUP/HUB constructor; connect, reconnect and disconnect start, restart or
     * stop it along with this connection.
     */
    private final OALServer relatedServer;
    /**
     * Added to relatedServer by the GROUP/HUB constructor and removed from it in destroy.
     */
    private final ServerStateListener serverStateListener = new ServerStateListener();
    /**
     * Related connection given to the POINT constructor. getRelatedConnection falls back to it
     * when no shared connection resolves, and peer notifications pass its handle.
     */
    private final OALConnection connection;
    /**
     * Written only by ServerStateListener, under that listener's monitor.
     */
    volatile private boolean isServerStarted = false;
    /**
     * Number of successful connects not yet matched by a disconnect; guarded by refCountMonitor
     * and never left below zero.
     */
    private int refCount = 0;
    private final Object refCountMonitor = new Object();
    /**
     * Together with isDestroyed, makes destroy do its work only once, even if it is called
     * concurrently or again from finalize.
     */
    private final Object destroyMonitor = new Object();
    private boolean isDestroyed = false;
    /**
     * When set by setFirstConnection, successful connects and reconnects register this wrapper
     * with the connection manager.
     */
    volatile private boolean isFirstConnection = false;

    public final static String DEFAULT_NAME = "con";

    /**
     * Plain constructor with no related server or related connection, and no check of the
     * connection type.
     */
    public OALConnection( OALCore core
            , DOFConnection _dofConnection
            , DOFConnection.Config config
            , ImmutableData connData
            , CredentialSet credentialSet ) {
        dofConnection = _dofConnection;
        this.connection = null;
        this.config = config;
        this.core = core;
        this.connData = connData;
        this.credentialSet = credentialSet;
        // Internal credentials are derived only when the config carries credentials; otherwise
        // connect skips passing any.
        this.credentials = config.getCredentials() != null ? core.globalFactory.getInternalCredentials(config.getCredentials()) : null;
        this.relatedServer = null;
        // The config name is registered here and removed again in destroy.
        core.connectionManager.uniqueNaming.addName(config.getName());
    }

    /**
     * Takes core, config, connection data and credential set from an existing shared connection;
     * config may be null there, and then credentials stay null and no name is registered.
     */
    public OALConnection( SharedConnection sharedCon
            , DOFConnection _dofConnection ) {
        dofConnection = _dofConnection;
        this.core = sharedCon.getCore();
        this.config = sharedCon.getConfig();
        this.connData = sharedCon.connData;
        this.credentialSet = sharedCon.credentialSet;
        this.credentials = (config == null || config.getCredentials() == null) ? null : core.globalFactory.getInternalCredentials(config.getCredentials());
        this.connection = null;
        this.relatedServer = null;
        if (config != null)
            core.connectionManager.uniqueNaming.addName(config.getName());
    }

    // Constructors
    public OALConnection( OALCore core
            , DOFConnection _dofConnection
            , DOFConnection.Config config
            , ImmutableData connData
            , CredentialSet credentialSet
            , OALServer relatedServer ) {
        // Constructor for connections that come with a related server; GROUP and HUB configs
        // without a server or credentials produce an instance with null fields.
        dofConnection = _dofConnection;
        // Only GROUP and HUB configs are checked for completeness here.
        boolean correctInput =
                config.getConnectionType() == DOFConnection.Type.GROUP || config.getConnectionType() == DOFConnection.Type.HUB;
        this.connection = null;

        if (correctInput && (relatedServer == null || config.getCredentials() == null)) {
            // We found invalid and incomplete state, so create a dummy connection
            this.config = null;
            this.core = null;
            this.connData = null;
            this.credentialSet = null;
            this.credentials = null;
            this.relatedServer = null;
            // This is the core parameter, since the field has been left null; the name is
            // registered even for the incomplete instance.
            core.connectionManager.uniqueNaming.addName(config.getName());
            return;
        }

        // Configs of other types also reach this point with whatever related server was passed.
        this.config = config;
        this.core = core;
        this.connData = connData;
        this.credentialSet = credentialSet;
        this.credentials = config.getCredentials() != null ? core.globalFactory.getInternalCredentials(config.getCredentials()) : null;
        this.relatedServer = relatedServer;
        // Server state changes from now on reach serverStateListener, which disconnects this
        // connection when the server stops after its first notification.
        this.relatedServer.addStateListener(serverStateListener);
        core.connectionManager.uniqueNaming.addName(config.getName());
    }

    /**
     * Constructor for connections that come with a related connection, used by createConnection
     * for POINT configs.
     */
    public OALConnection( OALCore core
            , DOFConnection _dofConnection
            , DOFConnection.Config config
            , ImmutableData connData
            , CredentialSet credentialSet
            , OALConnection connection ) {
        dofConnection = _dofConnection;
        // Only POINT configs are checked for completeness here.
        boolean correctInput =
                config.getConnectionType() == DOFConnection.Type.POINT;
        this.relatedServer = null;

        if (correctInput && (connection == null || config.getCredentials() == null)) {
            // We found invalid and incomplete state, so create a dummy connection
            this.config = null;
            this.core = null;
            this.connection = null;
            this.connData = null;
            this.credentialSet = null;
            this.credentials = null;
            // This is the core parameter; the name is registered even though config is left null.
            core.connectionManager.uniqueNaming.addName(config.getName());
            return;
        }

        // The full setup is used for a complete POINT config or for any config with a bridge; a
        // non-POINT config without a bridge yields an instance with null fields.
        if (config.getBridge() != null || correctInput) {
            this.config = config;
            this.core = core;
            this.connData = connData;
            this.credentialSet = credentialSet;
            // Unlike the other constructors, credentials are converted here without a null check.
            this.credentials = core.globalFactory.getInternalCredentials(config.getCredentials());
            this.connection = connection;
            // This constructor registers stateNotifier with the core at once, while the others
            // wait for the first addStateListener.
            core.addConnectionListener(this, stateNotifier);
        } else {
            this.config = null;
            this.core = null;
            this.connection = null;
            this.connData = null;
            this.credentialSet = null;
            this.credentials = null;
        }
        // The name is registered in both branches.
        core.connectionManager.uniqueNaming.addName(config.getName());
    }

    /**
     * Marks the instance destroyed under destroyMonitor; the teardown runs outside the lock, and
     * later calls return at once.
     */
    public void destroy() {
        synchronized (destroyMonitor) {
            if (isDestroyed)
                return;
            isDestroyed = true;
        }

        // Incomplete instances have no core, so core disconnect and listener removal are skipped
        // for them.
        if (core != null) {
            // Passing true makes the core treat this as the release of the last reference,
            // whatever the reference count is.
            core.disconnect(this, true);
            core.removeConnectionListener(this);
        }

        if (relatedServer != null)
            relatedServer.removeStateListener(serverStateListener);

        // Each state listener gets a removed callback with a null exception, queued on the core,
        // before the map is emptied.
        synchronized (stateListeners) {
            for (DOFConnection.StateListener stateListener : stateListeners.keySet()) {
                queueStateListenerRemoved(stateListener, null);
            }
            stateListeners.clear();
        }

        // Peer listeners are handled the same way, with queued removed callbacks and then an
        // emptied list.
        synchronized (peers) {
            for (DOFConnection.PeerListener peerListener : peers) {
                queuePeerListenerRemoved(peerListener, null);
            }
            peers.clear();
        }
        // Only instances that still hold a config remove their name; incomplete instances
        // registered a name but skip this.
        if (config != null)
            core.connectionManager.uniqueNaming.removeName(config.getName());
    }

    /**
     * Runs destroy when the object is collected; because destroy returns early once it has run, an
     * explicit destroy beforehand makes this a no-op.
     */
    protected void finalize() throws Throwable {
        try {
            destroy();
        } finally {
            super.finalize();
        }

    }

    // Operations

    public String getName() {
        return config.getName();
    }

    private int getRefCount() {
        synchronized (refCountMonitor) {
            return refCount;
        }
    }

    /**
     * Returns the count after incrementing, under refCountMonitor.
     */
    private int incRefCount() {
        synchronized (refCountMonitor) {
            return ++refCount;
        }
    }

    /**
     * Clamps at zero so extra disconnects cannot drive the count negative. Example: count 0,
     * disconnect gives -1, which is reset to 0, and 0 is returned, so core.disconnect is told this
     * was the last reference.
     */
    private int decRefCount() {
        synchronized (refCountMonitor) {
            --refCount;
            if (refCount < 0) {
                refCount = 0;
            }
            return refCount;
        }
    }

    /**
     * Used by terminated so that the disconnect which follows sees a count of zero.
     */
    private void clearRefCount() {
        synchronized (refCountMonitor) {
            refCount = 0;
        }
    }

    /**
     * Registers with the connection manager only after setFirstConnection has been called.
     */
    private void addConnection() {
        if (isFirstConnection)
            core.connectionManager.addConnection(this);
    }

    public void setFirstConnection() {
        isFirstConnection = true;
    }

    /**
     * Blocking connect. It checks the timeout, starts the related server, connects the related
     * connection, checks the security policy, then runs a connect operation on the pool and waits
     * for it. Only after the wait returns does it count the reference and register with the
     * manager.
     */
    public void connect( int timeout )
            throws DOFException {
        if (timeout < 0)
            throw new IllegalArgumentException("connect: timeout < 0");
        if (relatedServer != null)
            relatedServer.start(timeout);
        if (getRelatedConnection() != null)
            getRelatedConnection().connect(timeout);

        // With credentials or any configured domain, a missing security policy fails here before
        // the connect operation is created, but after the related server and related connection
        // were already started.
        if ((credentials != null || config.getDomains().size() > 0) && !EncryptionUtil.isInstalledNewSecurityPolicy())
            throw new DOFSecurityException(402, "256-bit encryption not supported. Updated security policy files may need to be installed.");

        // Each attempt gets a fresh operation ID from the core; the operation has no listener and
        // no user data because the caller waits for it directly.
        OALOperation.State state = new OALOperation.State(core, null, core.createOperationID(), timeout);
        SharedConnection.ConnectOperation op = new SharedConnection.ConnectOperation(core, this, credentials, state, null, null);
        core.poolProcess(op);
        // If the wait throws, the lines below don't run, so a failed connect doesn't raise the
        // reference count.
        op.waitComplete(timeout);

        incRefCount();
        addConnection();
    }

    /**
     * Follows relatedServer. A stop reported after the first notification disconnects this
     * connection; a start marks isServerStarted.
     */
    class ServerStateListener implements DOFServer.StateListener {
        /**
         * Keeps the very first notification from triggering a disconnect, whatever state it
         * reports.
         */
        private volatile boolean first = true;

        public void stateChanged( DOFServer server, DOFServer.State state ) {
            synchronized (this) {
                // Reads the server's current state rather than the state argument.
                if (relatedServer.getState().isStarted())
                    isServerStarted = true;
                else {
                    if (!first)
                        disconnect();
                    isServerStarted = false;
                }
                // Wakes any thread waiting on this listener's monitor after isServerStarted is
                // updated.
                this.notifyAll();
                if (first)
                    first = false;
            }
        }

        public void removed( DOFServer server, DOFException de ) {
        }
    }

    /**
     * Blocking reconnect. It restarts the related server and reconnects the related connection,
     * and returns early if the shared connection already reports connected. Unlike connect it runs
     * the operation through core.process, skips the security policy check and never raises the
     * reference count.
     */
    public void reconnect( int timeout )
            throws DOFException {
        if (timeout < 0)
            throw new IllegalArgumentException("reconnect: timeout < 0");
        if (relatedServer != null)
            relatedServer.restart(timeout);
        if (getRelatedConnection() != null)
            getRelatedConnection().reconnect(timeout);
        // After the related parts are reconnected, an already connected shared connection needs no
        // new connect operation.
        if (isConnected())
            return;

        OALOperation.State state = new OALOperation.State(core, null, core.createOperationID(), timeout);
        SharedConnection.ConnectOperation op = new SharedConnection.ConnectOperation(core, this, credentials, state, null, null);
        core.process(op);
        op.waitComplete(timeout);
        addConnection();
    }

    /**
     * Listener attached to asynchronous connect operations. On success it updates the reference
     * count and manager registration, then forwards the result to the caller's listener, if one
     * was given.
     */
    private class ConnectMonitor implements DOFConnection.ConnectOperationListener {
        private final DOFConnection.ConnectOperationListener operationListener;
        private final boolean incrementRefCount;

        ConnectMonitor( DOFConnection.ConnectOperationListener operationListener, boolean incrementRefCount ) {
            this.operationListener = operationListener;
            this.incrementRefCount = incrementRefCount;
        }

        /**
         * The count is raised only when the operation finished without an exception; the user
         * listener is called in both cases.
         */
        public void complete( final DOFOperation operation, final DOFException exception ) {
            final DOFOperation.Connect connect = (DOFOperation.Connect) operation;
            // The wrapper whose count is raised is found from the operation's connection, while
            // addConnection runs on the outer instance.
            OALConnection con = core.globalFactory.getOalConnection(connect.getConnection());
            if (exception == null) {
                // beginConnect passes true and beginReconnect passes false, matching connect and
                // reconnect.
                if (incrementRefCount)
                    con.incRefCount();
                addConnection();
            }
            if (operationListener != null) {
                // The user listener is invoked through a CallbackInvoker that is labeled with the
                // listener method name.
                new CallbackHandling.CallbackInvoker(core, "DOFConnection.ConnectOperationListener.complete") {
                    public void invoke()
                            throws Exception {
                        operationListener.complete(operation, exception);
                    }
                }.tryCallback();
            }
        }
    }

    /**
     * Connects the connection in an asynchronous mode.
     *
     * @param timeout the number of milliseconds before timeout
     * @return An operation object (can be used to e.g. wait for completion)
     */
    public DOFOperation.Connect beginConnect( int timeout, DOFConnection.ConnectOperationListener operationListener, Object userData ) {
        // Checks the timeout before starting anything.
        if (timeout < 0)
            throw new IllegalArgumentException("beginConnect: timeout < 0");

        // Starting the related server and connecting the related connection are waited for inside
        // this call, even though the final connect is asynchronous. A failure there is not thrown
        // but stored and attached to the returned operation.
        DOFException serverException = null;
        DOFOperation.Start startOp = null;
        if (relatedServer != null) {
            try {
                startOp = relatedServer.beginStart(timeout, null, null);
                // A server that yields no start operation is treated as a failure with
                // DOFErrorException(256).
                if (startOp == null)
                    throw new DOFErrorException(256);
                startOp.waitComplete(timeout);
            } catch (DOFException de) {
                serverException = de;
            }
        }
        DOFOperation.Connect relatedConnectOp = null;
        // The related connection is left alone once the server step has failed.
        if (serverException == null && getRelatedConnection() != null) {
            try {
                relatedConnectOp = getRelatedConnection().beginConnect(timeout, null, null);
                relatedConnectOp.waitComplete(timeout);
            } catch (DOFException de) {
                serverException = de;
            }
        }
        OALOperation.State state = new OALOperation.State(core, null, core.createOperationID(), timeout);
        ConnectMonitor monitor = new ConnectMonitor(operationListener, true);
        SharedConnection.ConnectOperation op = new SharedConnection.ConnectOperation(core, this, credentials, state, monitor, userData);
        // The earlier failure is attached to the operation, which is still submitted to the pool;
        // the caller sees the error on the returned operation and its listener.
        if (serverException != null)
            op.setException(serverException);
        core.poolProcess(op);
        return op;
    }

    /**
     * Same flow as beginConnect, but it restarts and reconnects the related parts, and its monitor
     * does not raise the reference count. There is no early return for an already connected shared
     * connection.
     */
    public DOFOperation.Connect beginReconnect( int timeout, DOFConnection.ConnectOperationListener operationListener, Object userData ) {
        if (timeout < 0)
            throw new IllegalArgumentException("beginReconnect: timeout < 0");

        DOFException serverException = null;
        DOFOperation.Start startOp = null;
        if (relatedServer != null) {
            try {
                startOp = relatedServer.beginRestart(timeout, null, null);
                // As in beginConnect, a missing restart operation is mapped to
                // DOFErrorException(256).
                if (startOp == null)
                    throw new DOFErrorException(256);
                startOp.waitComplete(timeout);
            } catch (DOFException de) {
                serverException = de;
            }
        }

        DOFOperation.Connect relatedConnectOp = null;
        if (serverException == null && getRelatedConnection() != null) {
            try {
                relatedConnectOp = getRelatedConnection().beginReconnect(timeout, null, null);
                relatedConnectOp.waitComplete(timeout);
            } catch (DOFException de) {
                serverException = de;
            }
        }
        OALOperation.State state = new OALOperation.State(core, null, core.createOperationID(), timeout);
        ConnectMonitor monitor = new ConnectMonitor(operationListener, false);
        SharedConnection.ConnectOperation op = new SharedConnection.ConnectOperation(core, this, credentials, state, monitor, userData);
        if (serverException != null)
            op.setException(serverException);
        core.poolProcess(op);

        return op;
    }

    /**
     * Decrements the count, and only a count of zero tells the core this was the last reference.
     * Example: two connects leave 2; the first disconnect gives 1 (false), the second gives 0
     * (true). The related connection and server are disconnected and stopped on every call.
     */
    public void disconnect() {
        int ref = decRefCount();
        core.disconnect(this, ref == 0);
        if (getRelatedConnection() != null)
            getRelatedConnection().disconnect();
        if (relatedServer != null)
            relatedServer.stop();
    }

    /**
     * Does nothing when no shared connection resolves for this wrapper.
     */
    public void terminate( DOFException de ) {
        SharedConnection sharedConnection = core.resolve(this);
        if (sharedConnection != null)
            sharedConnection.terminate(de);
    }

    /**
     * Clearing first makes the following disconnect reach zero, so the core gets the
     * last-reference flag whatever the count was.
     */
    public void terminated() {
        clearRefCount();
        disconnect();
    }

    /**
     * Rejects a null config, then adds the domain to the shared connection; when none resolves,
     * the call has no effect.
     */
    public void addDomain( DOFDomain.Config config )
            throws DOFSecurityException {
        if (config == null)
            throw new IllegalArgumentException("addDomain: config == null");

        SharedConnection sharedCon = core.resolve(this);
        if (sharedCon != null)
            sharedCon.addDomain(config);
    }

    /**
     * Same pattern as addDomain, for a trusted domain ID.
     */
    public void addTrustedDomain( DOFObjectID.Domain domain ) {
        if (domain == null)
            throw new IllegalArgumentException("addTrustedDomain: domain == null");
        SharedConnection sharedCon = core.resolve(this);
        if (sharedCon != null)
            sharedCon.addTrustedDomain(domain);
    }

    /**
     * Unlike addDomain, passes the config on without a null check.
     */
    public void removeDomain( DOFDomain.Config config ) {
        SharedConnection sharedCon = core.resolve(this);
        if (sharedCon != null)
            sharedCon.removeDomain(config);
    }

    public void removeTrustedDomain( DOFObjectID.Domain domain ) {
        SharedConnection sharedCon = core.resolve(this);
        if (sharedCon != null)
            sharedCon.removeTrustedDomain(domain);
    }

    /**
     * Reads the current state before taking the lock. A listener that is already registered
     * returns without a callback. A new one is stored with the current connected flag and, if the
     * state is non-null, gets one queued stateChanged with it.
     */
    public void addStateListener( DOFConnection.StateListener stateListener ) {
        if (stateListener == null)
            throw new IllegalArgumentException("addStateListener: stateListener == null");

        // getState(null) gives a disconnected snapshot when no shared connection resolves, so a
        // fresh listener still learns the state.
        State state = (State) getState(null);

        synchronized (stateListeners) {
            if (stateListeners.containsKey(stateListener))
                return;

            if (state != null)
                stateListeners.put(stateListener, state.isConnected);
            else
                stateListeners.put(stateListener, null);
            // A size of one means the map was empty before, so stateNotifier is registered with
            // the core exactly on the first listener.
            if (stateListeners.size() == 1) {
                core.addConnectionListener(this, stateNotifier);
            }

        }

        if (state == null)
            return;
        queueStateChanged(stateListener, state);
    }

    /**
     * Delivers the state later on the core's task queue, outside this object's locks; the callback
     * receives the public handle.
     */
    void queueStateChanged( final DOFConnection.StateListener stateListener
            , final State state ) {
        core.queueTask(new CallbackHandling.CallbackRunnable(core, "DOFConnection.StateListener.stateChanged") {
            public void invoke() {
                stateListener.stateChanged(getDofConnection(), state);
            }

            @Override
            public String getName() {
                // The task name combines the core's name with the kind of callback.
                return OALConnection.this.core.getName() + "-queueStateChanged";
            }
        });
    }

    /**
     * Rejects null. The removed callback is queued even when the listener was not registered, and
     * an empty map unregisters this connection from the core.
     */
    public void removeStateListener( DOFConnection.StateListener stateListener ) {
        if (stateListener == null)
            throw new IllegalArgumentException("removeStateListener: stateListener == null");
        synchronized (stateListeners) {
            stateListeners.remove(stateListener);
            if (stateListeners.size() == 0) {
                core.removeConnectionListener(this);
            }
            queueStateListenerRemoved(stateListener, null);
        }
    }

    /**
     * Queues the removed callback with the given exception; destroy and removeStateListener pass
     * null.
     */
    void queueStateListenerRemoved( final DOFConnection.StateListener stateListener
            , final DOFException de ) {
        core.queueTask(new CallbackHandling.CallbackRunnable(core, "DOFConnection.StateListener.removed") {
            public void invoke() {
                stateListener.removed(getDofConnection(), de);
            }

            @Override
            public String getName() {
                return OALConnection.this.core.getName() + "-queueStateListenerRemoved";
            }
        });
    }

    /**
     * Only HUB and GROUP connections accept peer listeners. The type check comes before the null
     * check, so a null listener on another type fails with the type message; a duplicate is
     * ignored.
     */
    public void addPeerListener( DOFConnection.PeerListener peerListener ) {
        // Reads the config's type, so the config must be non-null.
        DOFConnection.Type connectionType = getConfig().getConnectionType();
        if (!(connectionType.equals(DOFConnection.Type.HUB) || connectionType.equals(DOFConnection.Type.GROUP)))
            throw new IllegalArgumentException("addPeerListener: wrong connection type");
        if (peerListener == null)
            throw new IllegalArgumentException("addPeerListener: peerListener == null");
        synchronized (peers) {
            if (!peers.contains(peerListener))
                peers.add(peerListener);
        }
    }

    /**
     * Queues the removed callback even if the listener was not in the list.
     */
    public void removePeerListener( DOFConnection.PeerListener peerListener ) {
        if (peerListener == null)
            throw new IllegalArgumentException("removePeerListener: peerListener == null");
        synchronized (peers) {
            peers.remove(peerListener);
            queuePeerListenerRemoved(peerListener, null);
        }
    }

    private void queuePeerListenerRemoved( final DOFConnection.PeerListener peerListener
            , final DOFException de ) {
        core.queueTask(new CallbackHandling.CallbackRunnable(core, "DOFConnection.PeerListener.removed") {
            public void invoke() {
                peerListener.removed(getDofConnection(), de);
            }

            @Override
            public String getName() {
                return OALConnection.this.core.getName() + "-queuePeerListenerRemoved";
            }
        });
    }

    /**
     * Copies the listener list under its lock and queues the callbacks outside it, so listeners
     * added or removed meanwhile don't affect this round.
     */
    public void notifyPeerAdded( DOFAddress addr, OALSecurityScope scope ) {
        List<DOFConnection.PeerListener> _peers;

        synchronized (peers) {
            _peers = new ArrayList<DOFConnection.PeerListener>(peers);
        }
        for (final DOFConnection.PeerListener peer : _peers) {
            // Listeners receive the related connection's handle, or null when there is none, not
            // this connection's own handle.
            queuePeerAdded(peer
                    , ((this.connection != null) ? this.connection.dofConnection : null)
                    , addr
                    , scope);
        }
    }

    /**
     * The security scope is converted to its public form when the queued task runs, not when it is
     * queued.
     */
    private void queuePeerAdded( final DOFConnection.PeerListener peerListener
            , final DOFConnection connection
            , final DOFAddress addr
            , final OALSecurityScope scope ) {
        core.queueTask(new CallbackHandling.CallbackRunnable(core, "DOFConnection.PeerListener.peerAdded") {
            public void invoke() {
                peerListener.peerAdded(connection, addr, scope.getDofSecurityScope());
            }

            @Override
            public String getName() {
                return OALConnection.this.core.getName() + "-queuePeerAdded";
            }
        });
    }

    /**
     * Same copy-then-queue pattern as notifyPeerAdded, with the related connection's handle or
     * null.
     */
    public void notifyPeerRemoved( DOFAddress addr ) {
        List<DOFConnection.PeerListener> _peers;
        synchronized (peers) {
            _peers = new ArrayList<DOFConnection.PeerListener>(peers);
        }

        for (final DOFConnection.PeerListener peer : _peers) {
            queuePeerRemoved(peer
                    , (connection != null ? connection.dofConnection : null)
                    , addr);
        }
    }

    private void queuePeerRemoved( final DOFConnection.PeerListener peerListener, final DOFConnection connection, final DOFAddress addr ) {
        core.queueTask(new CallbackHandling.CallbackRunnable(core, "DOFConnection.PeerListener.peerRemoved") {
            public void invoke() {
                peerListener.peerRemoved(connection, addr);
            }

            @Override
            public String getName() {
                return OALConnection.this.core.getName() + "-queuePeerRemoved";
            }
        });
    }

    /**
     * Without a shared connection it builds a disconnected snapshot from this wrapper's own data,
     * attaching e when given. With one it returns the shared connection's state and ignores e.
     */
    public DOFConnection.State getState( final DOFException e ) {
        SharedConnection sharedCon = core.resolve(this);
        if (sharedCon == null) {
            if (e == null)
                return new State(core, null, false, connData, credentialSet);
            else
                return new State(core, false, connData, credentialSet, e);
        } else
            return sharedCon.getState();
    }

    /**
     * Reports not connected when no shared connection resolves.
     */
    public boolean isConnected() {
        SharedConnection sharedCon = core.resolve(this);
        if (sharedCon == null)
            return false;
        return sharedCon.isConnected();
    }

    public DOFConnection.Config getConfig() {
        return config;
    }

    public DOF getDOF() {
        return core.getDOF();
    }

    /**
     * Prefers the related server of the resolved shared connection, wrapped by the global factory;
     * without a shared connection it falls back to the server given at construction.
     */
    public OALServer getRelatedServer() {
        SharedConnection sharedConnection = core.resolve(this);
        if (sharedConnection == null)
            return relatedServer;
        SharedServer sharedServer = sharedConnection.getRelatedServer();
        if (sharedServer == null)
            return null;
        return core.globalFactory.createServer(sharedServer);
    }

    /**
     * Prefers the default wrapper of the shared connection's related connection; without a shared
     * connection it falls back to the connection given at construction.
     */
    public OALConnection getRelatedConnection() {
        SharedConnection sharedConnection = core.resolve(this);
        if (sharedConnection == null)
            return connection;
        SharedConnection sharedCon = sharedConnection.getRelatedConnection();
        if (sharedCon == null)
            return null;
        return sharedCon.getDefaultConnection();
    }

    /**
     * Builds a stateless datagram connection to the same address as this one and uses it as the
     * related connection of a new POINT connection. Only POINT configs are accepted. Returns null
     * when the factory yields an instance without a config, e.g. a POINT config without
     * credentials; the companion built for it is destroyed then, so that its finalization cannot
     * later detach the companion of a POINT made with an equal config.
     */
    public OALConnection createConnection( DOFConnection.Config config ) {
        // Set up in order: a stateless datagram companion to this connection's address, a renamed
        // config for this connection, a unique name for the new config, then the new POINT wrapper
        // itself.
        OALConnection outerCon = null;
        if (config == null)
            throw new IllegalArgumentException("createConnection: config == null");
        if (config.getConnectionType() != DOFConnection.Type.POINT)
            throw new IllegalArgumentException("createConnection: not a POINT connection type");

        OALConnection oalConn = this;

        if (DOF.Log.isLogDebug())
            DOF.Log.message("OALConnection", DOF.Log.Level.DEBUG, "Creating unsecure unicast connection companion to POINT connection");
        // One random value is appended to both new names, so repeated calls give distinct names.
        long con_rnd_part = EncryptionUtil.getRandom().nextLong();
        // The companion takes this connection's address and the factory's point base negotiator,
        // and no credentials.
        DOFConnection.Config innerConfig =
                new DOFConnection.Config.Builder(DOFConnection.Type.DATAGRAM_STATELESS, getConfig().getAddress())
                        .setName("Unsecure unicast UDP for POINT" + con_rnd_part)
                        .setProtocolNegotiator(this.core.globalFactory.createPointBaseNegotiator())
                        .build();
        // The companion is created through the DOF and then mapped to its internal wrapper.
        DOFConnection innerDOFConn = this.core.getDOF().createConnection(innerConfig);
        OALConnection innerConn = this.core.globalFactory.getOalConnection(innerDOFConn);
        // The old name is removed before the config is rebuilt and the new name added, which keeps
        // uniqueNaming matched to the config that destroy will later remove.
        core.connectionManager.uniqueNaming.removeName(this.config.getName());
        this.config = new DOFConnection.Config.Builder(this.config)
                .setName("195G60011J_950811S215DFA9:916162293" + con_rnd_part)
                .build();
        core.connectionManager.uniqueNaming.addName(this.config.getName());
        // Resolve a unique name for the outer POINT connection
        DOFConnection.Config resolvedConfig = core.getUniqueConnectionName(config);

        // The companion is passed as the related connection, so the POINT constructor's checks
        // decide whether the result is complete.
        outerCon = this.core.globalFactory.createConnection(this.core, resolvedConfig, innerConn);
        // A null config marks the incomplete instance the POINT constructor builds when inputs are
        // missing.
        if (outerCon.getConfig() == null) {
            innerConn.destroy();
            return null;
        }

        return outerCon;
    }

    /**
     * Uses the config's text, so it needs a non-null config.
     */
    public String toString() {
        return config.toString();
    }

    // Helper class
    public
    final static class Data {
        /**
         * Defaults: any security desire, an empty permission set, the default negotiator, no send
         * silence limit (Integer.MAX_VALUE), 120000 ms receive silence, and extension allowed
         * without tunneling; type is left null.
         */
        public Data() {
            this.name = null;
            this.target = null;
            securityDesire = DOF.SecurityDesire.ANY;
            permissions = new DOFPermissionSet.Builder().build();
            this.negotiator = DOFProtocolNegotiator.createDefault();
            this.tConfig = null;
            this.maxSendSilence = Integer.MAX_VALUE;
            this.maxReceiveSilence = 120000;
            this.bridge = null;
            this.isExtendAllowed = true;
            this.isTunnelDomains = false;
        }

        /**
         * Copies each field by reference from an immutable snapshot, giving an editable copy.
         */
        public Data( ImmutableData data ) {
            this.name = data.name;
            this.type = data.type;
            this.target = data.target;
            this.securityDesire = data.securityDesire;
            this.permissions = data.permissions;
            this.negotiator = data.negotiator;
            this.tConfig = data.tConfig;
            this.maxSendSilence = data.maxSendSilence;
            this.maxReceiveSilence = data.maxReceiveSilence;
            this.bridge = data.bridge;
            this.isExtendAllowed = data.isExtendAllowed;
            this.isTunnelDomains = data.isTunnelDomains;
        }

        /**
         * Name of the connection (endpoint in my jurisdiction)
         */
        public String name;
        /**
         * The connection type
         */
        public DOFConnection.Type type;

        /**
         * The remote address to connect to for this connection
         */
        public DOFAddress target;

        /**
         * The security desire for this connection
         */
        public DOF.SecurityDesire securityDesire;

        /**
         * The permissions this component imposes on remote authenticated instances.
         */
        public DOFPermissionSet permissions;

        /**
         * The transport configuration to use
         */
        public ConnectionConfig tConfig;

        /**
         * abstraction of the protocol negotiators we want to use
         */
        public DOFProtocolNegotiator negotiator;

        /**
         * The maximum send silence in milliseconds
         */
        public int maxSendSilence;

        /**
         * The maximum receive silence in milliseconds
         */
        public int maxReceiveSilence;

        /**
         * Custom DOF operations to invoke. See the DOFOperation.Bridge description for more details.
         */
        public DOFOperation.Bridge.Config bridge;

        /**
         * true to indicate that the security scope can be extended for component and domains
         */
        public boolean isExtendAllowed;

        /**
         * true to indicate that the connection also should tunnel domain-related DOF operations, e.g. domain replication
         */
        public boolean isTunnelDomains;
    }

    public
    final static class ImmutableData implements DOFImmutable, Serializable {
        /**
         * Freezes a Data by copying every field; referenced objects are shared with the source,
         * not copied.
         */
        public ImmutableData( Data data ) {
            this.name = data.name;
            this.type = data.type;
            this.target = data.target;
            this.securityDesire = data.securityDesire;
            this.permissions = data.permissions;
            this.negotiator = data.negotiator;
            this.tConfig = data.tConfig;
            this.maxSendSilence = data.maxSendSilence;
            this.maxReceiveSilence = data.maxReceiveSilence;
            this.bridge = data.bridge;
            this.isExtendAllowed = data.isExtendAllowed;
            this.isTunnelDomains = data.isTunnelDomains;
        }

        /**
         * Used only by readResolve, to hand back a freshly built instance after deserialization.
         */
        private ImmutableData( ImmutableData data ) {
            this.name = data.name;
            this.type = data.type;
            this.target = data.target;
            this.securityDesire = data.securityDesire;
            this.permissions = data.permissions;
            this.negotiator = data.negotiator;
            this.tConfig = data.tConfig;
            this.maxSendSilence = data.maxSendSilence;
            this.maxReceiveSilence = data.maxReceiveSilence;
            this.bridge = data.bridge;
            this.isExtendAllowed = data.isExtendAllowed;
            this.isTunnelDomains = data.isTunnelDomains;
        }

        private static final long serialVersionUID = -5509599452315888251L;

        /**
         * Name of the connection (endpoint in my jurisdiction)
         */
        public final String name;

        /**
         * The connection type
         */
        public final DOFConnection.Type type;

        /**
         * The remote address to connect to for this connection
         */
        public final DOFAddress target;

        /**
         * The security desire for this connection
         */
        public final DOF.SecurityDesire securityDesire;

        /**
         * The permissions this component imposes on remote authenticated instances.
         */
        public final DOFPermissionSet permissions;

        /**
         * The transport configuration to use
         */
        public final ConnectionConfig tConfig;

        /**
         * abstraction of the protocol negotiators we want to use
         */
        public final DOFProtocolNegotiator negotiator;

        /**
         * The maximum send silence in milliseconds
         */
        public final int maxSendSilence;

        /**
         * The maximum receive silence in milliseconds
         */
        public final int maxReceiveSilence;

        /**
         * Custom DOF operations to invoke. See the DOFOperation.Bridge description for more details.
         */
        public final DOFOperation.Bridge.Config bridge;

        /**
         * true to indicate that the security scope can be extended for component and domains
         */
        public final boolean isExtendAllowed;

        /**
         * true to indicate that the connection also should tunnel domain-related DOF operations, e.g. domain replication
         */
        public final boolean isTunnelDomains;

        /**
         * Compares every field except name and negotiator, so two settings that differ only in
         * name are equal.
         */
        public boolean equals( Object obj ) {
            if (this == obj)
                return true;
            if (obj == null)
                return false;
            if (getClass() != obj.getClass())
                return false;
            ImmutableData other = (ImmutableData) obj;
            if (maxReceiveSilence != other.maxReceiveSilence)
                return false;
            if (maxSendSilence != other.maxSendSilence)
                return false;
            if (permissions == null) {
                if (other.permissions != null)
                    return false;
            } else if (!permissions.equals(other.permissions))
                return false;
            if (securityDesire != other.securityDesire)
                return false;
            if (tConfig == null) {
                if (other.tConfig != null)
                    return false;
            } else if (!tConfig.equals(other.tConfig))
                return false;
            if (target == null) {
                if (other.target != null)
                    return false;
            } else if (!target.equals(other.target))
                return false;
            if (type != other.type)
                return false;

            if (bridge == null) {
                if (other.bridge != null)
                    return false;
            } else if (!bridge.equals(other.bridge))
                return false;

            if (isExtendAllowed != other.isExtendAllowed)
                return false;

            if (isTunnelDomains != other.isTunnelDomains)
                return false;

            return true;
        }

        /**
         * Uses the same fields as equals, leaving out name and negotiator, which keeps equal
         * objects at equal hashes.
         */
        public int hashCode() {
            final int prime = 31;
            int result = 0;
            result = prime * result + ((type == null) ? 0 : type.hashCode());
            result = prime * result + ((target == null) ? 0 : target.hashCode());
            result = prime * result + ((securityDesire == null) ? 0 : securityDesire.hashCode());
            result = prime * result + ((permissions == null) ? 0 : permissions.hashCode());
            result = prime * result + ((tConfig == null) ? 0 : tConfig.hashCode());
            result = prime * result + maxSendSilence;
            result = prime * result + maxReceiveSilence;
            result = prime * result + ((bridge == null) ? 0 : bridge.hashCode());
            // 1231 and 1237 are the values Boolean.hashCode uses for true and false.
            result = prime * result + (isExtendAllowed ? 1231 : 1237);
            result = prime * result + (isTunnelDomains ? 1253 : 1259);
            return result;
        }

        private void writeObject( java.io.ObjectOutputStream out )
                throws java.io.IOException {
            out.defaultWriteObject();
        }

        private void readObject( java.io.ObjectInputStream in )
                throws java.io.IOException
                , java.lang.ClassNotFoundException {
            in.defaultReadObject();
        }

        /**
         * Replaces the deserialized object with a copy made by the private constructor; any
         * exception there becomes an InvalidObjectException.
         */
        private Object readResolve()
                throws java.io.ObjectStreamException {
            try {
                return new ImmutableData(this);
            } catch (Exception e) {
                throw new java.io.InvalidObjectException(e.getMessage());
            }


        }
    }

    /*
     * The internal structure for the credential set consisting of the connection
     * credentials, the domains and trusted domains that be associated with the
     * connection.
     */
    public final static class CredentialSet implements DOFImmutable {
        /**
         * An empty set with no credentials and empty domain lists.
         */
        public CredentialSet() {
            credential = null;
            domains = new ArrayList<DOFDomain.Config>(0);
            trustedDomains = new ArrayList<DOFObjectID.Domain>(0);
            domainDiscoveryCredentials = null;
        }

        /**
         * Domain lists are copied into new lists; credential objects are shared with the source.
         */
        public CredentialSet( DOFCredentialSet creds ) {
            credential = (creds.connectionCredentials != null) ? creds.connectionCredentials : null;
            domains = new ArrayList<DOFDomain.Config>(creds.domains);
            trustedDomains = new ArrayList<DOFObjectID.Domain>(creds.trustedDomains);
            domainDiscoveryCredentials = creds.domainDiscoveryCredentials;
        }

        /**
         * Domains are copied, while trustedDomains uses the list returned by the config as is;
         * State.getTrustedDomains locks on that list when reading it.
         */
        public CredentialSet( Credentials credential
                , Credentials domainDiscoveryCredentials
                , DOFConnection.Config config ) {
            this.credential = credential;
            this.domains = new ArrayList<DOFDomain.Config>(config.getDomains());
            this.trustedDomains = config.getTrustedDomains();
            this.domainDiscoveryCredentials = domainDiscoveryCredentials;
        }

        /**
         * The only field that is not final; volatile so a replaced credential is seen by other
         * threads without locking.
         */
        volatile Credentials credential;

        final List<DOFDomain.Config> domains;
        final List<DOFObjectID.Domain> trustedDomains;
        final Credentials domainDiscoveryCredentials;
    }

    /**
     * The credential set associated with the connection. This also includes DOFDomain definitions
     * and access to internal ObjectIDs for domains defined as trusted.
     */
    public final static class DOFCredentialSet implements Serializable {
        /**
         * Copy constructor that builds new domain lists and shares the credential objects;
         * readResolve uses it.
         */
        public DOFCredentialSet( DOFCredentialSet creds ) {
            this.connectionCredentials = creds.connectionCredentials;
            this.domains = new ArrayList<DOFDomain.Config>(creds.domains);
            this.trustedDomains = new ArrayList<DOFObjectID.Domain>(creds.trustedDomains);
            this.domainDiscoveryCredentials = creds.domainDiscoveryCredentials;
        }

        /**
         * The connection credentials
         */
        public Credentials connectionCredentials;

        /**
         * The domain configurations associated with the connection
         */
        public List<DOFDomain.Config> domains;

        /**
         * domains supposed to be trusted domains for authentication
         */
        public List<DOFObjectID.Domain> trustedDomains;

        /**
         * The domain discovery credentials to be used for multicast domain discovery and invitations
         */
        public Credentials domainDiscoveryCredentials;

        /**
         * Starts with no credentials and empty, modifiable domain lists.
         */
        public DOFCredentialSet() {
            this.connectionCredentials = null;
            this.domainDiscoveryCredentials = null;
            this.domains = new ArrayList<DOFDomain.Config>();
            this.trustedDomains = new ArrayList<DOFObjectID.Domain>();
        }

        private static final long serialVersionUID = -819203469459919263L;

        private void writeObject( java.io.ObjectOutputStream out )
                throws java.io.IOException {
            out.defaultWriteObject();
        }

        private void readObject( java.io.ObjectInputStream in )
                throws java.io.IOException
                , java.lang.ClassNotFoundException {
            in.defaultReadObject();
        }

        /**
         * Replaces the deserialized object with a copy, so it gets its own list instances;
         * failures become InvalidObjectException.
         */
        private Object readResolve()
                throws java.io.ObjectStreamException {
            try {
                return new DOFCredentialSet(this);
            } catch (Exception e) {
                throw new java.io.InvalidObjectException(e.getMessage());
            }
        }

        /**
         * Compares connection credentials and both domain lists; domain discovery credentials are
         * not compared.
         */
        public boolean equals( Object obj ) {
            if (this == obj)
                return true;
            if (obj == null)
                return false;
            if (getClass() != obj.getClass())
                return false;
            DOFCredentialSet other = (DOFCredentialSet) obj;
            // The XOR is true when exactly one side is null. Example: this null and other set
            // gives a mismatch, while both null passes on to the list checks.
            if (connectionCredentials == null ^ other.connectionCredentials == null)
                return false;
            if (connectionCredentials != null && !connectionCredentials.equals(other.connectionCredentials))
                return false;
            if (!domains.equals(other.domains))
                return false;
            if (!trustedDomains.equals(other.trustedDomains))
                return false;
            return true;
        }

        /**
         * Hashes the same three fields that equals compares.
         */
        public int hashCode() {
            final int prime = 31;
            int result = 0;
            result = prime * result + ((connectionCredentials == null) ? 0 : connectionCredentials.hashCode());
            result = prime * result + domains.hashCode();
            result = prime * result + trustedDomains.hashCode();
            return result;
        }
    }

    // Helper class
    public static class State
            implements DOFConnection.State, DOFImmutable {

        private final OALCore core;
        private final SharedConnection sharedConnection;
        private final boolean isConnected;
        private final DOFException exception;
        private final DOF.TrafficStats trafficStats;
        private final long t_connect;
        private final ImmutableData connData;
        private final CredentialSet credentialSet;
        private final DOFSecurityMode securityMode;

        /**
         * Without a shared connection the snapshot has zero connect time, no exception, empty
         * traffic stats and no security mode. With one, those values are read from it once, here.
         */
        State( OALCore core
                , SharedConnection sharedConnection
                , boolean isConnected
                , ImmutableData connData
                , CredentialSet credentialSet ) {
            this.core = core;
            this.sharedConnection = sharedConnection;
            this.isConnected = isConnected;
            this.connData = connData;
            this.credentialSet = credentialSet;
            if (sharedConnection == null) {
                this.t_connect = 0;
                this.exception = null;
                this.trafficStats = new OALTrafficStats();
                this.securityMode = null;
            } else {
                this.t_connect = sharedConnection.getConnectTime();
                this.exception = sharedConnection.getException();
                // Traffic stats are copied into a new object, so later traffic does not change
                // this snapshot.
                trafficStats = new OALTrafficStats(sharedConnection.getTrafficStats());
                securityMode = (DOFSecurityMode) sharedConnection.getStack().getSecurityMode();
            }
        }

        /**
         * Snapshot for a failure with no shared connection, carrying the given exception and
         * otherwise empty values.
         */
        State( OALCore core
                , boolean isConnected
                , ImmutableData data
                , CredentialSet credentialSet
                , DOFException exception ) {
            this.core = core;
            this.sharedConnection = null;
            this.isConnected = isConnected;
            this.connData = data;
            this.credentialSet = credentialSet;
            this.securityMode = null;
            this.t_connect = 0;
            this.exception = exception;
            this.trafficStats = new OALTrafficStats();
        }

        /**
         * Returns the exception associated with this state if existing
         *
         * @return the associated exception or null
         */
        public DOFException getException() {
            return exception;
        }

        /**
         * Returns the security mode associated with this state if existing
         *
         * @return the associated security mode or null
         */
        public DOFSecurityMode getSecurityMode() {
            return securityMode;
        }

        /**
         * Returns the credentials used to identify this entity
         *
         * @return the identification credentials of this peer
         * @see org.calrarex.oal.DOFCredentials
         */
        public DOFCredentials getCredentials() {
            // Builds neutered credentials from the credential set's current credential on each
            // call.
            return core.globalFactory.createNeuteredCredentials(credentialSet.credential);
        }

        /**
         * Returns the identity of the remote endpoint
         *
         * @return the identity of the remote peer or null for no credentials or unknown
         */
        public DOFCredentials getPeerCredentials() {
            // Null without a shared connection or when the peer has no identification. Otherwise
            // the domain ID, identity and type are wrapped as neutered credentials and converted
            // to the public form.
            if (sharedConnection == null) {
                return null;
            }
            Identification identification = sharedConnection.getPeerCredentials();
            if (identification == null)
                return null;
            NeuteredCredentials peecCreds = new NeuteredCredentials(identification.getDomainID()
                    , identification.getIdentity(), identification.getType());

            return core.globalFactory.createCredentialsFromInternal(peecCreds);
        }

        /**
         * Null when the snapshot has no shared connection.
         */
        public DOFConnection.Config getConfig() {
            if (sharedConnection != null)
                return sharedConnection.getConfig();
            return null;
        }

        /**
         * Returns a clone of this connection
         *
         * @return a new connection having the same config as this
         */
        public DOFConnection createConnection() {
            // Creates the connection from getConfig(), which is null for snapshots without a
            // shared connection.
            return core.getDOF().createConnection(getConfig());
        }

        /**
         * Returns the connection direction, e.g. inbound for incoming connections
         *
         * @return the direction of the connection in respect to this peer
         */
        public DOFConnection.Direction getDirection() {
            // Snapshots without a shared connection report OUTBOUND.
            if (sharedConnection != null)
                return sharedConnection.getDirection();
            return DOFConnection.Direction.OUTBOUND;
        }

        /**
         * Returns the connection state
         */
        public boolean isConnected() {
            return this.isConnected;
        }

        public String toString() {
            if (isConnected)
                return "Connected";
            return "Disconnected";
        }

        public DOF.TrafficStats getTrafficStats() {
            return trafficStats;
        }

        /**
         * Returns the connect time of this connection, or 0 if not connected
         *
         * @return connection time of this connection
         */
        public long getConnectTime() {
            return t_connect;
        }

        /**
         * Returns the name associated with this connection.
         *
         * @return the connection name
         */
        public String getName() {
            return connData.name;
        }

        /**
         * Returns the connection type associated with this connection.
         *
         * @return the connection type
         */
        public DOFConnection.Type getConnectionType() {
            return connData.type;
        }

        /**
         * Returns the address associated with the connection.
         *
         * @return peer address for the connection
         */
        public DOFAddress getAddress() {
            return connData.target;
        }

        /**
         * Returns the required security desire for this connection).
         *
         * @return the security desire
         */
        public DOF.SecurityDesire getSecurityDesire() {
            return connData.securityDesire;
        }

        /**
         * Returns the permission set defining the permissions to grand
         * authenticated peers of ths connection.
         *
         * @return the permission set configured for this connection
         */
        public DOFPermissionSet getPermissions() {
            return connData.permissions;
        }

        /**
         * Returns the transport configuration to be used for this connection
         *
         * @return the connection configuration
         */
        public ConnectionConfig getTransportConfig() {
            return connData.tConfig;
        }

        /**
         * Returns the protocol negotiator used for this connection
         *
         * @return the protocol negotiator to use for this connection
         */
        public DOFProtocolNegotiator getProtocolNegotiator() {
            return connData.negotiator;
        }

        /**
         * Returns the maximum send silence in milliseconds configured for this connection.
         */
        public int getMaxSendSilence() {
            return connData.maxSendSilence;
        }

        /**
         * Receive silence limit in milliseconds, from the connection data.
         */
        public int getMaxReceiveSilence() { return connData.maxReceiveSilence; }

        /**
         * Returns the trusted domains configured for this connection
         *
         * @return a list of all trusted domain ObjectIDs configured for this connection
         */
        public List<DOFObjectID.Domain> getTrustedDomains() {
            // Copies the trusted domain list while locked on it, so callers get a list they can
            // change freely.
            ArrayList<DOFObjectID.Domain> trustedDomains;
            synchronized (credentialSet.trustedDomains) {
                trustedDomains = new ArrayList<DOFObjectID.Domain>(credentialSet.trustedDomains);
            }
            return trustedDomains;
        }

        /**
         * Returns whether the permissions may be extended
         *
         * @return true if extending the permissions is allowed
         */
        public boolean isPermissionsExtendAllowed() {
            return connData.isExtendAllowed;
        }

        /**
         * Returns whether domain-related operations are tunneled over this connection
         *
         * @return true if domains are tunneled
         */
        public boolean isTunnelDomains() {
            return connData.isTunnelDomains;
        }

        /**
         * Returns the internal immutable part of the connection.
         *
         * @return the internal connection data
         */
        public ImmutableData getConnectionData() {
            return connData;
        }
    }
}
