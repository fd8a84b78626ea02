package org.calrarex.internal.protocol.sgmp;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.calrarex.internal.core.OALBridge;
import org.calrarex.internal.core.OALConnection;
import org.calrarex.internal.core.OALCore;
import org.calrarex.internal.core.OALOperation;
import org.calrarex.internal.core.OALPoint;
import org.calrarex.internal.core.OALSecurityScope;
import org.calrarex.internal.core.OperationProcessor;
import org.calrarex.internal.core.OperationSource;
import org.calrarex.internal.core.PointPacketSender;
import org.calrarex.internal.core.Resource;
import org.calrarex.internal.core.Router;
import org.calrarex.internal.core.SharedConnection;
import org.calrarex.internal.core.SharedServer;
import org.calrarex.internal.core.security.DomainStore;
import org.calrarex.internal.protocol.ConnectionStack;
import org.calrarex.internal.protocol.EPSException;
import org.calrarex.internal.protocol.PacketData;
import org.calrarex.internal.protocol.SecurityModeLayer;
import org.calrarex.internal.protocol.security.credentials.Credentials;
import org.calrarex.internal.protocol.trp.KEKOperation;
import org.calrarex.internal.util.AsyncRunnable;
import org.calrarex.internal.util.BufferedPacket;
import org.calrarex.oal.DOF;
import org.calrarex.oal.DOFAddress;
import org.calrarex.oal.DOFConnectionStack;
import org.calrarex.oal.DOFException;
import org.calrarex.oal.DOFMarshalContext;
import org.calrarex.oal.DOFObjectID;
import org.calrarex.oal.DOFPacket;
import org.calrarex.oal.security.DOFPermission;
import org.calrarex.oal.security.DOFPermissionSet;
import org.calrarex.oal.security.DOFSecurityException;

/**
 * Default implementation of the secure group management protocol (application 130).
 * <p>
 * A HUB, GROUP or POINT connection gets an instance through {@link #init(ConnectionStack, SecurityModeLayer)}:
 * its {@link StateMachine} obtains the group's KEK, requests the group and either joins it as a member or manages
 * it. Any other stack that negotiated application 130 (a POINT's companion, a server's inbound stack) gets a
 * passive instance through {@link #init(ConnectionStack)}, which only relays REQUEST_GROUP traffic to the managing
 * instance related to it.
 * <p>
 * Warning: the state shared with the state machine and the operations is guarded by {@link #monitor}.
 */
public class DefaultSGMP implements SGMP, OperationSource {

    /**
     * The application ID of the protocol.
     */
    public static final short APPID_V1 = 130;

    /**
     * Divides the KEK timing: a refresh is planned after this fraction of T_min or T_max.
     */
    private static final int TIMING_SCALE = 2;

    /**
     * Milliseconds before the KEK is due that a new one is requested.
     */
    private static final int T_KEK_LEAD_TIME = 5000;

    /**
     * Milliseconds before the mode's key expires that a manager promotes the next one.
     */
    private static final int T_PROMOTE_BACK_OFF = 2000;

    /**
     * The role of this node in the group. transition() compares roles by this order: a close requested from a
     * role before CLOSING ends in CLOSED at once.
     */
    public enum GroupRole {
        /** Managing the group: heartbeats, rekeys and answers to REQUEST_GROUP. */
        MANAGING,
        /** Member of a managed group. */
        MEMBER,
        /** Terminal: the state machine stops. */
        CLOSED,
        /** Termination requested while joining; closed once the connection is gone. */
        CLOSING,
        /** Obtaining the KEK and requesting the group. */
        JOINING
    }

    /**
     * Lock for the group state; see the warnings in {@link StateMachine}.
     */
    final Object monitor = new Object();

    final EpochManager epochManager = new EpochManager(this);
    final SGMPPermissions sgmpPermissions = new SGMPPermissions(this);
    final StateMachine stateMachine;

    /**
     * The stack this instance runs on.
     */
    volatile ConnectionStack instance;
    volatile StackData stackData;
    volatile KEKState kekState = new KEKState();
    volatile Timing timing = new Timing();

    /**
     * The mode copy the points of a unicast manager use during a rekey; see {@link RekeyOperation}.
     */
    final ModeInfo pointModeInfo = new ModeInfo(this);

    private volatile ModeInfo modeState = new ModeInfo(this);
    private volatile GroupPriority groupPriority;
    private volatile DOFAddress myManagerAddress;
    /** The manager the connection's peer listener was told of last, or null. Guarded by reportMonitor. */
    private DOFAddress reportedManagerAddress;
    private final Object reportMonitor = new Object();
    private volatile DOFAddress survivingManagerAddress;

    /** Distributes the hub's multicast packets to its points; null while idle. Guarded by monitor. */
    private PointPacketSender pointPacketSender;

    private final Object destroyMonitor = new Object();
    private boolean isDestroyed = false;

    /**
     * Instances are made by the protocol factory and set up by one of the init methods.
     */
    public DefaultSGMP() {
        this.groupPriority = new GroupPriority(this);
        this.stateMachine = new StateMachine(this);
    }

    /* *************************************************************************************************************
     *     Set up and tear down
     ***************************************************************************************************************/

    /**
     * Sets up the group management of a HUB, GROUP or POINT connection and starts its state machine. The
     * connection is marked as authenticating until the first group key is promoted.
     */
    @Override
    public void init(final ConnectionStack stack, final SecurityModeLayer next) throws EPSException {
        try {
            synchronized (monitor) {
                this.instance = stack;
                this.stackData = new StackData(this, stack, next);
                this.groupPriority = new GroupPriority(this);

                final DOFPermissionSet configured = stackData.config.getPermissions();
                final DOFPermissionSet.Builder builder = new DOFPermissionSet.Builder(configured);
                builder.addPermissions(OALBridge.GENERAL_BINDING_PERMS);
                sgmpPermissions.setInitialPermissions(builder.build());
            }
            stackData.sharedConnection.setAuthenticating(true);
        } catch (final RuntimeException e) {
            // A connection that is not a group connection (no group address, no config) cannot be managed.
            throw new EPSException("SGMP initialization failed", e);
        }
        SGMPRouter.getInstance().add(this);
        stateMachine.start();
    }

    /**
     * Sets up a passive instance on a stack that is not a group connection. It takes part in no group and only
     * relays REQUEST_GROUP traffic (see {@link #getRelatedManager()}).
     */
    @Override
    public void init(final ConnectionStack stack) {
        synchronized (monitor) {
            this.instance = stack;
            this.stackData = new StackData(this, stack);
            this.groupPriority = new GroupPriority(this);
        }
    }

    /**
     * Closes the group role, stops the point distribution and drops the points, the permissions and the KEK
     * registration. Only the first call acts.
     */
    @Override
    public void destroy() {
        synchronized (destroyMonitor) {
            if (isDestroyed) {
                return;
            }
            isDestroyed = true;
        }

        SGMPRouter.getInstance().remove(this);

        final StackData data = stackData;
        synchronized (monitor) {
            stateMachine.transition(GroupRole.CLOSED, StateMachine.GroupState.IDLE);
            if (pointPacketSender != null) {
                pointPacketSender.halt();
                pointPacketSender = null;
            }
            monitor.notifyAll();
        }

        if (data == null || data.sharedConnection == null) {
            return;
        }
        if (data.pointMonitor != null) {
            data.pointMonitor.destroy();
        }
        sgmpPermissions.destroy();

        // The KEK's state ID was registered on the related stack when the KEK was saved.
        final int ssid = kekState.getSSID();
        final ConnectionStack related = getRelatedStack(data.sharedConnection);
        if (ssid != StackData.UNINITIALIZED_SSID && related != null) {
            related.unregister(ssid, data.sharedConnection);
        }
    }

    /**
     * Ends the group: the role closes and the connection is terminated with the cause. The connection is
     * terminated on the core's thread pool, since the callers hold the monitor.
     *
     * @param cause the reason, passed to the connection.
     */
    void terminate(final DOFException cause) {
        if (DOF.Log.isLogDebug()) {
            logMessage(DOF.Log.Level.DEBUG, "Terminating: " + cause);
        }
        synchronized (monitor) {
            stateMachine.transition(GroupRole.CLOSING, StateMachine.GroupState.IDLE);
        }

        final StackData data = stackData;
        if (data == null || data.sharedConnection == null) {
            return;
        }
        final SharedConnection connection = data.sharedConnection;
        data.core.getThreadPool().submit(new AsyncRunnable() {
            @Override
            public void run() {
                connection.terminate(cause);
                synchronized (monitor) {
                    stateMachine.transition(GroupRole.CLOSED, StateMachine.GroupState.IDLE);
                }
            }

            @Override
            public String getName() {
                return data.core.getName() + "-DefaultSGMP.terminate";
            }
        });
    }

    /* *************************************************************************************************************
     *     Group state used by the state machine and the operations
     ***************************************************************************************************************/

    public OALCore getCore() {
        final StackData data = stackData;
        return (data == null) ? null : data.core;
    }

    @Override
    public Object getMonitor() {
        return monitor;
    }

    /**
     * @return the group mode, its key and key state.
     */
    ModeInfo getModeState() {
        return modeState;
    }

    GroupPriority getGroupPriority() {
        return groupPriority;
    }

    Credentials getCredential() {
        return stackData.sharedConnection.getCredential();
    }

    int getTimingScale() {
        return TIMING_SCALE;
    }

    int getKekLeadTime() {
        return T_KEK_LEAD_TIME;
    }

    int getPromoteBackOffPeriod() {
        return T_PROMOTE_BACK_OFF;
    }

    /**
     * @return the milliseconds the group key in use lasts according to the mode, or -1 without a mode.
     */
    int getKeyExpirationPeriod() {
        final SecurityModeLayer mode = modeState.getMode();
        return (mode == null) ? -1 : mode.getStateTimeExpiration();
    }

    /**
     * @return the address of the manager this member joined through, or null.
     */
    DOFAddress getMyManagerAddress() {
        return myManagerAddress;
    }

    void setMyManagerAddress(final DOFAddress address) {
        this.myManagerAddress = address;
        reportManager();
    }

    /**
     * A member of a multicast group sees the group through its manager: the connection's peer listener hears the
     * manager it joins, with the connection's scope, and hears it removed when the member leaves it or joins
     * another. A member joins while its connection is still being made; its manager is reported once the
     * connection is there (the stack runs this layer every few seconds).
     */
    private void reportManager() {
        synchronized (reportMonitor) {
            final DOFAddress manager = myManagerAddress;
            final DOFAddress reported = reportedManagerAddress;
            if (!stackData.isMulticastGroup() || (manager == null ? reported == null : manager.equals(reported))) {
                return;
            }
            final OALConnection connection = stackData.sharedConnection.getDefaultConnection();
            if (connection == null) {
                return;
            }
            reportedManagerAddress = manager;
            if (reported != null) {
                connection.notifyPeerRemoved(reported);
            }
            if (manager != null) {
                connection.notifyPeerAdded(manager, sgmpPermissions.getConnectionScope());
            }
        }
    }

    /**
     * @return the address of the manager that survives a merge, to which a surrender heartbeat goes.
     */
    DOFAddress getSurvivingManagerAddress() {
        return survivingManagerAddress;
    }

    void setSurvivingManagerAddress(final DOFAddress address) {
        this.survivingManagerAddress = address;
    }

    boolean isManager() {
        return stateMachine.isManager();
    }

    boolean isMember() {
        return stateMachine.isMember();
    }

    void setIAmPermission(final DOFPermission.IAm permission) {
        sgmpPermissions.setIAmPermission(permission);
    }

    /**
     * Called before a KEK response is applied.
     *
     * @param isNewEpoch whether the response carries a new epoch.
     * @return false when the group is closing or closed, so the response is dropped.
     */
    boolean receivedKEK(final boolean isNewEpoch) {
        final GroupRole role = stateMachine.getGroupRole();
        if (role == GroupRole.CLOSED || role == GroupRole.CLOSING) {
            if (DOF.Log.isLogTrace()) {
                logMessage(DOF.Log.Level.TRACE, "KEK response dropped, role=" + role);
            }
            return false;
        }
        if (isNewEpoch && DOF.Log.isLogTrace()) {
            logMessage(DOF.Log.Level.TRACE, "KEK response with a new epoch");
        }
        return true;
    }

    /**
     * The manager announced a new epoch; it is remembered as notified.
     */
    void epochChanged(final int epoch) {
        if (DOF.Log.isLogDebug()) {
            logMessage(DOF.Log.Level.DEBUG, "Epoch changed to " + epoch);
        }
        epochManager.setNotifiedEpoch(epoch);
    }

    /**
     * The role is about to change.
     */
    void roleChanged(final GroupRole role) {
        if (DOF.Log.isLogDebug()) {
            logMessage(DOF.Log.Level.DEBUG, "Role changed: " + stateMachine.getGroupRole() + " -> " + role);
        }
        if (role == GroupRole.CLOSED) {
            synchronized (monitor) {
                if (pointPacketSender != null) {
                    pointPacketSender.halt();
                    pointPacketSender = null;
                }
            }
        }
    }

    /**
     * The node left the group it was a member or manager of: the group mode is taken off the stack and the group
     * key is forgotten. The mode itself stays, for the role change that follows and a later join.
     */
    void leaveGroup() {
        if (DOF.Log.isLogDebug()) {
            logMessage(DOF.Log.Level.DEBUG, "Leaving the group");
        }
        synchronized (monitor) {
            stackData.leave(modeState);
            final ModeInfo left = new ModeInfo(this);
            left.setMode(modeState.getMode());
            left.setModeAppID(modeState.getModeAppID());
            modeState = left;
            pointModeInfo.setMode(null);
            sgmpPermissions.setMode(null);
            setMyManagerAddress(null);
            survivingManagerAddress = null;
        }
    }

    /**
     * A rekey was completed by the key's promotion.
     *
     * @param pointCount the points the key went to (unicast manager), or 0.
     * @param rekeyType the opcode of the rekey that announced the key.
     */
    void rekeyed(final int pointCount, final int rekeyType) {
        if (DOF.Log.isLogDebug()) {
            logMessage(DOF.Log.Level.DEBUG, "Rekeyed " + (stackData.isUnicastManager() ? pointCount + " points" : "the group")
                    + " (type " + rekeyType + ")");
        }
    }

    /**
     * This member's group was merged into another: its manager gives way to the surviving one, whose
     * heartbeats are awaited from now on.
     */
    void merged() {
        if (DOF.Log.isLogDebug()) {
            logMessage(DOF.Log.Level.DEBUG, "Group merged");
        }
        stateMachine.setLastReceiveHeartbeat();
    }

    /**
     * Logs a message of this instance.
     */
    void logMessage(final DOF.Log.Level level, final String message) {
        DOF.Log.message(Resource.SGMP, level, getName() + "[" + stateMachine.getGroupRole() + "]: " + message);
    }

    /* *************************************************************************************************************
     *     Sending
     ***************************************************************************************************************/

    void send(final HeartbeatOperation operation) {
        process(operation);
    }

    void send(final EpochChangedOperation operation) {
        process(operation);
    }

    void send(final RekeyOperation operation) {
        process(operation);
    }

    void send(final RekeyEpochOperation operation) {
        process(operation);
    }

    void send(final RekeyMergeOperation operation) {
        process(operation);
    }

    /**
     * The operation goes through the core to its target connection.
     */
    private void process(final SGMPOperation operation) {
        final OALCore core = getCore();
        if (core != null) {
            core.process(operation);
        }
    }

    /**
     * A hub's multicast packet goes to every point it has, in chunks, by the point packet sender.
     */
    @Override
    public void hubSend(final ConnectionStack stack, final PacketData packet) {
        final StackData data = stackData;
        if (data == null || data.pointMonitor == null) {
            if (DOF.Log.isLogDebug()) {
                logMessage(DOF.Log.Level.DEBUG, "Dropped hub packet: not a hub");
            }
            return;
        }
        synchronized (monitor) {
            if (pointPacketSender == null) {
                pointPacketSender = new PointPacketSender(this);
            }
            pointPacketSender.addDistribution(new PointPacketSender.Distribution(stack, packet,
                    data.pointMonitor.getPointIterator(), new PointPacketSender.CompletionListener() {
                        @Override
                        public void complete(final PointPacketSender.Context context) {
                            stateMachine.rekeyComplete(context);
                        }
                    }));
        }
    }

    /**
     * The point packet sender ran out of work and stops; the next hub packet starts another.
     */
    @Override
    public void hubSendFinished() {
        synchronized (monitor) {
            pointPacketSender = null;
        }
    }

    /**
     * The stack looks a point up for each secured packet it exchanges with it, so a point found here was
     * just heard from: its expiration starts again.
     */
    @Override
    public OALPoint getPoint(final DOFAddress address) {
        final StackData data = stackData;
        if (data == null || data.pointMonitor == null) {
            return null;
        }
        final OALPoint point = data.pointMonitor.getPoint(address);
        if (point != null) {
            point.resetExpiration();
        }
        return point;
    }

    @Override
    public void removePoint(final DOFAddress address) {
        final StackData data = stackData;
        // The point that left must not read what follows: the remaining points get a new key.
        if (data != null && data.pointMonitor != null && data.pointMonitor.removePoint(address)) {
            stateMachine.scheduleImmediateRekey();
        }
    }

    /**
     * Finds the managing instance that relays its REQUEST_GROUP traffic through this instance's stack: the
     * manager's related server or related connection is the one this stack belongs to.
     *
     * @return the manager, or null.
     */
    DefaultSGMP getRelatedManager() {
        final ConnectionStack stack = instance;
        final OALCore core = getCore();
        if (stack == null || core == null) {
            return null;
        }
        for (final DefaultSGMP sgmp : SGMPRouter.getInstance().get(core, true)) {
            final SharedConnection managed = sgmp.stackData.sharedConnection;
            if (managed == null || sgmp == this) {
                continue;
            }
            final SharedServer server = managed.getRelatedServer();
            if (server != null) {
                if (stack.sharedServer == server || stack.sharedServer == server.getRelatedServer()) {
                    return sgmp;
                }
                if (stack.sharedConnection != null && stack.sharedConnection.getAssociatedServer() == server) {
                    return sgmp;
                }
            }
            final SharedConnection related = managed.getRelatedConnection();
            if (related != null && related.getStack() == stack) {
                return sgmp;
            }
        }
        return null;
    }

    /**
     * The related connection's stack, else the related server's: where the KEK state ID is registered.
     */
    private static ConnectionStack getRelatedStack(final SharedConnection sharedConnection) {
        if (sharedConnection.getRelatedConnection() != null) {
            return sharedConnection.getRelatedConnection().getStack();
        }
        if (sharedConnection.getRelatedServer() != null) {
            return sharedConnection.getRelatedServer().getStack();
        }
        return null;
    }

    /* *************************************************************************************************************
     *     Receiving
     ***************************************************************************************************************/

    /**
     * Builds the operation the packet carries and hands it to the core. A passive instance only takes
     * REQUEST_GROUP traffic.
     */
    @Override
    public void recv(final short appID, final PacketData packetData) throws EPSException {
        try {
            if (packetData.raw == null || packetData.raw.length() == 0) {
                return;
            }
            final StackData data = stackData;
            final int opcode = packetData.raw.readByte(0);
            final DOFMarshalContext context = packetData.opState.isCommand() ? DOFMarshalContext.COMMAND : DOFMarshalContext.RESPONSE;
            final BufferedPacket raw = packetData.raw;

            if (data.sharedConnection == null && opcode != RequestGroupOperation.OPCODE) {
                if (DOF.Log.isLogTrace()) {
                    logMessage(DOF.Log.Level.TRACE, "Dropped opcode " + opcode + " outside a group");
                }
                return;
            }

            final SGMPOperation operation;
            switch (opcode) {
                case HeartbeatOperation.OPCODE:
                    operation = new HeartbeatOperation(packetData.opState, this, context, null, raw);
                    break;
                case EpochChangedOperation.OPCODE:
                    operation = new EpochChangedOperation(packetData.opState, this, context, null, raw);
                    break;
                case RekeyOperation.OPCODE:
                    operation = new RekeyOperation(packetData.opState, this, context, null, raw);
                    break;
                case RequestGroupOperation.OPCODE:
                    operation = new RequestGroupOperation(packetData.opState, this, context, null, raw);
                    break;
                case RekeyEpochOperation.OPCODE:
                    operation = new RekeyEpochOperation(packetData.opState, this, context, null, raw);
                    break;
                case RekeyMergeOperation.OPCODE:
                    operation = new RekeyMergeOperation(packetData.opState, this, context, null, raw);
                    break;
                default:
                    throw new EPSException("Invalid SGMP opcode " + opcode + ".");
            }

            packetData.raw = null;
            data.core.process(operation);
        } catch (final EPSException e) {
            throw e;
        } catch (final Exception e) {
            throw new EPSException("Internal Error", e);
        }
    }

    @Override
    public void recv(final PacketData packetData) {
    }

    /**
     * Every outgoing packet is tagged with this protocol's application ID. A failure is dropped.
     */
    @Override
    public void send(final PacketData packetData) {
        try {
            packetData.appVersion = APPID_V1;
            stackData.stack.sendApp(packetData);
        } catch (final EPSException e) {
            if (DOF.Log.isLogDebug()) {
                logMessage(DOF.Log.Level.DEBUG, "send failed: " + e);
            }
        }
    }

    /**
     * The state machine's thread does the group's periodic work; the stack's tick tells the peer listener of a
     * manager joined before the connection was there.
     */
    @Override
    public void run() {
        reportManager();
    }

    /* *************************************************************************************************************
     *     OperationSource: responses to the commands this instance sent
     ***************************************************************************************************************/

    /**
     * A REQUEST_GROUP response lets this node join (or merge into) the responder's group. A KEK response, or
     * the rejection of a KEK request, is applied to the group.
     */
    @Override
    public void sendResponse(final OALOperation response) {
        if (response instanceof RequestGroupOperation) {
            RequestGroupOperation.processResponse(this, (RequestGroupOperation) response);
            return;
        }
        final OALOperation command = response.getCommandOperation();
        if (command instanceof KEKOperation) {
            SGMPKEKOperation.process(this, (KEKOperation) command);
        }
    }

    @Override
    public boolean isSameAs(final OperationProcessor processor) {
        return false;
    }

    @Override
    public boolean isSameAs(final OperationSource source) {
        return this == source;
    }

    @Override
    public boolean isBetter(final OperationSource source) {
        return false;
    }

    @Override
    public DOFObjectID.Source getInboundSourceID() {
        return null;
    }

    @Override
    public String getName() {
        final StackData data = stackData;
        if (data == null) {
            return "SGMP";
        }
        return data.core.getName() + "'SGMP" + (data.config != null ? "(" + data.config.getName() + ")" : "");
    }

    @Override
    public OperationProcessor getOperationProcessor() {
        return null;
    }

    @Override
    public boolean isCompatible(final OALSecurityScope scope) {
        return true;
    }

    /* *************************************************************************************************************
     *     AuthenticationLayer: the group's permissions
     ***************************************************************************************************************/

    private byte getCurrentKeyPeriod() {
        final SecurityModeLayer mode = modeState.getMode();
        return (mode == null) ? 0 : mode.getCurrentKeyPeriod();
    }

    @Override
    public OALSecurityScope getInboundScope(final DOFPermission permission) {
        return getInboundScope(getCurrentKeyPeriod(), permission);
    }

    @Override
    public OALSecurityScope getInboundScope(final byte keyPeriod, final DOFPermission permission) {
        return sgmpPermissions.getInboundPermissions(keyPeriod).getSecurityScope(getCore(), permission, false);
    }

    /**
     * The connection scope is preserved with the domain alias of this connection's credentials.
     */
    @Override
    public void setOutboundScope(final OALSecurityScope scope) {
        sgmpPermissions.setConnectionScope(scope);
    }

    @Override
    public OALSecurityScope getOutboundScope() {
        return sgmpPermissions.getConnectionScope();
    }

    /**
     * @return null while the group has no mode, so the permission counts as not obtained.
     */
    @Override
    public OALSecurityScope getOutboundScope(final DOFPermission permission) {
        if (permission == null) {
            return getOutboundScope();
        }
        if (modeState.getMode() == null) {
            return null;
        }
        return sgmpPermissions.getOutboundPermissions().getSecurityScope(getCore(), permission,
                stackData.config.isPermissionsExtendAllowed());
    }

    @Override
    public OALSecurityScope getOutboundScope(final DOFPermissionSet permissions) {
        if (permissions == null) {
            return getOutboundScope();
        }
        if (modeState.getMode() == null) {
            return null;
        }
        final List<OALSecurityScope> scopes = new ArrayList<OALSecurityScope>();
        for (final DOFPermission permission : permissions.getPermissions()) {
            scopes.add(getOutboundScope(permission));
        }
        return OALSecurityScope.intersectScopes(scopes);
    }

    @Override
    public ArrayList<DOFPermission> getUnobtainedOutboundPermissions(final ArrayList<DOFPermission> permissions) throws DOFSecurityException {
        final ArrayList<DOFPermission> unobtained = new ArrayList<DOFPermission>();
        for (int i = permissions.size() - 1; i >= 0; i--) {
            final DOFPermission permission = permissions.get(i);
            checkTunnel(permission);
            final OALSecurityScope scope = getOutboundScope(permission);
            if (scope == null) {
                if (permission instanceof DOFPermission.IAm) {
                    throw new DOFSecurityException("No IAm permission.");
                }
                unobtained.add(permission);
            } else if (!scope.hasIDs()) {
                throw new DOFSecurityException("SGMP Permission has been denied.");
            }
        }
        return unobtained;
    }

    @Override
    public ArrayList<DOFPermission> getUnobtainedInboundPermissions(final ArrayList<DOFPermission> permissions) throws DOFSecurityException {
        final ArrayList<DOFPermission> unobtained = new ArrayList<DOFPermission>();
        for (int i = permissions.size() - 1; i >= 0; i--) {
            final DOFPermission permission = permissions.get(i);
            checkTunnel(permission);
            final OALSecurityScope scope = getInboundScope(permission);
            if (scope == null) {
                if (permission instanceof DOFPermission.IAm) {
                    throw new DOFSecurityException("No IAm permission.");
                }
                unobtained.add(permission);
            } else if (!scope.hasIDs()) {
                throw new DOFSecurityException("Permission has been denied");
            }
        }
        return unobtained;
    }

    /**
     * Returns the permissions that still need extending, or null when the obtained outbound scopes and the
     * inbound scopes their complements require do not overlap.
     */
    @Override
    public ArrayList<DOFPermission> checkPermissions(final ArrayList<DOFPermission> permissions) throws DOFSecurityException {
        final ArrayList<DOFPermission> needsExtending = new ArrayList<DOFPermission>();
        OALSecurityScope obtainedScope = null;
        OALSecurityScope requiredScope = null;

        for (final DOFPermission outbound : permissions) {
            checkTunnel(outbound);
            final OALSecurityScope outboundScope = getOutboundScope(outbound);
            if (outboundScope == null) {
                if (outbound instanceof DOFPermission.IAm) {
                    throw new DOFSecurityException("No IAm permission.");
                }
                needsExtending.add(outbound);
                continue;
            }
            if (!outboundScope.hasIDs()) {
                throw new DOFSecurityException("SGMP Permission has been denied.");
            }

            final DOFPermissionSet complement = outbound.getComplement();
            if (complement == null) {
                continue;
            }
            obtainedScope = (obtainedScope == null) ? outboundScope : outboundScope.getCompatibleScope(obtainedScope);

            boolean foundInboundScope = false;
            for (final DOFPermission inbound : complement.getPermissions()) {
                final OALSecurityScope inboundScope = getInboundScope(inbound);
                if (inboundScope == null) {
                    foundInboundScope = true;
                    break;
                } else if (!inboundScope.hasIDs()) {
                    continue;
                }
                requiredScope = (requiredScope == null) ? inboundScope : inboundScope.getCompatibleScope(requiredScope);
                foundInboundScope = true;
                break;
            }
            if (!foundInboundScope) {
                return null;
            }
        }

        if (obtainedScope != null && requiredScope != null) {
            final OALSecurityScope sendScope = obtainedScope.getCompatibleScope(requiredScope);
            if (sendScope == null || !sendScope.hasIDs()) {
                return null;
            }
        }
        return needsExtending;
    }

    /**
     * Tunnel domain permissions (type 133) need a connection that may tunnel domains.
     */
    private void checkTunnel(final DOFPermission permission) throws DOFSecurityException {
        if (permission.getPermissionType() == 133 && !stackData.config.isTunnelDomains()) {
            throw new DOFSecurityException("Connection cannot tunnel domains.");
        }
    }

    /**
     * Asks the authenticator for the permissions with a new KEK request; the granted outbound and group
     * permissions are added. Without a listener the call blocks; otherwise the listener is told when it is done.
     */
    @Override
    public void extendOutboundPermission(final DOFPermissionSet minimum, final OperationProcessor initiatingOp,
                                         final OALOperation.CompleteListener listener) {
        extend(minimum, initiatingOp, listener);
    }

    /**
     * The group permissions come with the same KEK response as the outbound ones.
     */
    @Override
    public void extendInboundPermission(final DOFPermissionSet maximum, final OperationProcessor initiatingOp,
                                        final OALOperation.CompleteListener listener) {
        extend(maximum, initiatingOp, listener);
    }

    private void extend(final DOFPermissionSet permissions, final OperationProcessor processor,
                        final OALOperation.CompleteListener listener) {
        if (listener == null) {
            sgmpPermissions.extendOutboundPermission(permissions, processor);
            return;
        }
        final OALCore core = getCore();
        core.getThreadPool().submit(new AsyncRunnable() {
            @Override
            public void run() {
                Exception failure = null;
                try {
                    sgmpPermissions.extendOutboundPermission(permissions, processor);
                } catch (final IllegalStateException e) {
                    failure = e;
                }
                core.getThreadPool().submit(new OALOperation.AsyncNotifyCompleteListener(null, failure, listener));
            }

            @Override
            public String getName() {
                return core.getName() + "-DefaultSGMP.extend";
            }
        });
    }

    @Override
    public boolean isInboundExtendResponsible() {
        return false;
    }

    @Override
    public SecurityModeLayer getSecurityMode() {
        return modeState.getMode();
    }

    /**
     * Tunnelling is refused for no alias, for the connection's own domain and for a domain without a relative
     * ID; otherwise the tunnel permission decides, or the connection's setting while it is not obtained.
     */
    @Override
    public boolean canTunnel(final DomainStore.DomainAlias domainAlias) {
        final OALSecurityScope connectionScope = getOutboundScope();
        if (domainAlias == null || connectionScope == null || domainAlias.equals(connectionScope.getDomainAlias())) {
            return false;
        }
        final int rdid = getCore().getDomainStore().getRDID(connectionScope.getDomainAlias(), domainAlias);
        if (rdid == -1) {
            return false;
        }
        final OALSecurityScope scope = getOutboundScope(new DOFPermission.TunnelDomain(rdid));
        if (scope == null) {
            return stackData.config.isTunnelDomains();
        }
        return scope.hasIDs();
    }

    /* *************************************************************************************************************
     *     ApplicationLayer
     ***************************************************************************************************************/

    @Override
    public void writeRequest(final short appID, final DOFConnectionStack stack, final DOFPacket packet) {
        ((BufferedPacket) packet).putByte((byte) 0x00);
        ((BufferedPacket) packet).putShort(APPID_V1);
        ((BufferedPacket) packet).putByte((byte) 0x00);
    }

    /**
     * Code 0 accepts the request; any other code is answered with this protocol's attributes.
     */
    @Override
    public void checkRequest(final short appID, final DOFConnectionStack stack, final DOFPacket lastPacket, final DOFPacket newPacket) {
        if (((BufferedPacket) lastPacket).readByte(0) != 0) {
            writeRequest(appID, stack, newPacket);
        }
    }

    @Override
    public void modifyRequest(final short appID, final DOFConnectionStack stack, final DOFPacket packet) {
    }

    @Override
    public boolean isTEPFamily(final short appID) {
        return false;
    }

    @Override
    public boolean isOAPFamily(final short appID) {
        return false;
    }

    @Override
    public boolean isCCMFamily(final short appID) {
        return false;
    }

    @Override
    public boolean isTRPFamily(final short appID) {
        return false;
    }

    @Override
    public int getAttributeCode() {
        return 0;
    }

    /**
     * A new empty map on every call: the group registers no routers.
     */
    @Override
    public Map<Class<? extends Router>, Object> getRouters() {
        return new HashMap<Class<? extends Router>, Object>();
    }

    @Override
    public String toString() {
        return getName();
    }
}
