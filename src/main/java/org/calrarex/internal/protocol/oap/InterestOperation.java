/*
 * Represents an interest in an object and interface at one interest level (connect, watch or
 * activate) as it travels between nodes. It is built either locally from a system request or by
 * decoding an incoming packet, and marshal writes it back out. The operation framework drives it
 * through update, which transmits it, cancels it or times it out. transmit records it in the
 * router's route data, hands matching provide operations back to the source, and floods or directs
 * it to other processors. Listener callbacks for added and removed interest, and for per-system
 * activation, are queued on the thread pool rather than run inline. setComplete removes the route
 * entry and fires the removal callbacks owed according to the flags and system map that transmit
 * and process set.
 */
package org.calrarex.internal.protocol.oap;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import org.calrarex.internal.util.ThreadPool;

import org.calrarex.internal.core.CallbackHandling;
import org.calrarex.internal.core.DirectedSharedConnection;
import org.calrarex.internal.core.OALConnection;
import org.calrarex.internal.core.OALCore;
import org.calrarex.internal.core.OALOperation;
import org.calrarex.internal.core.OALRequest;
import org.calrarex.internal.core.OALSecurityScope;
import org.calrarex.internal.core.OALServer;
import org.calrarex.internal.core.OALSystem;
import org.calrarex.internal.core.OperationProcessor;
import org.calrarex.internal.core.OperationSource;
import org.calrarex.internal.core.SharedConnection;
import org.calrarex.internal.core.SharedServer;
import org.calrarex.internal.protocol.PacketData;
import org.calrarex.internal.util.AsyncRunnable;
import org.calrarex.internal.util.BufferedPacket;
import org.calrarex.oal.DOF;
import org.calrarex.oal.DOFAddress;
import org.calrarex.oal.DOFConnection;
import org.calrarex.oal.DOFErrorException;
import org.calrarex.oal.DOFException;
import org.calrarex.oal.DOFInterestLevel;
import org.calrarex.oal.DOFInterfaceID;
import org.calrarex.oal.DOFMarshalContext;
import org.calrarex.oal.DOFMarshalException;
import org.calrarex.oal.DOFObjectID;
import org.calrarex.oal.DOFOperation;
import org.calrarex.oal.DOFPacket;
import org.calrarex.oal.DOFServer;
import org.calrarex.oal.DOFSystem;
import org.calrarex.oal.security.DOFPermission;
import org.calrarex.oal.security.DOFSecurityException;

public final class InterestOperation extends OAPOperation implements DOFOperation.Interest, StreamRequestOperation {
    /**
     * Opcodes occupy the low five bits of the info byte. CONNECT, ACTIVATE and WATCH map
     * one-to-one to interest levels; the decoding constructor treats any other value, including
     * FULL_CONNECT_OPCODE, as a CONNECT with isConnectFull set.
     */
    public static final short CONNECT_OPCODE = 4;
    public static final short ACTIVATE_OPCODE = 28;
    public static final short WATCH_OPCODE = 30;
    /**
     * Written only by marshal, for a CONNECT, when shouldUseFullConnect finds a local stream
     * server at the connection's server address.
     */
    public static final short FULL_CONNECT_OPCODE = 3;
    /**
     * Systems for which activate callbacks have been queued, used as a set whose values are always
     * null. process adds to it and setComplete reads it to send the matching cancelActivate calls.
     * Being a WeakHashMap, it drops a system once nothing else refers to it. Access is guarded by
     * synchronizing on the map itself.
     */
    private final Map<OALSystem, Object> addedActivateListenerCalledSystems = new WeakHashMap<OALSystem, Object>();
    /**
     * Set the first time transmit queues watch-added callbacks, so a RETRY does not repeat them
     * and setComplete knows whether removal callbacks are owed. It is set for CONNECT, WATCH and
     * ACTIVATE alike.
     */
    private boolean addedWatchListenerCalled = false;
    /**
     * Set the first time transmit notifies the source's shared connection for a CONNECT;
     * setComplete sends stream-request removals only when it is true.
     */
    private boolean addedConnectListenerCalled = false;
    private final DOFSystem.InterestOperationListener operationListener;
    /**
     * Decoded packet metadata; null for locally created operations until setPacketData is called.
     * getSourceAddress and ProviderListener read it.
     */
    private PacketData packetData;
    private final OAPBinding binding;
    /**
     * True only when a decoded packet carried an opcode other than the three known ones.
     */
    private boolean isConnectFull = false;
    private final OALSystem system;
    private final DOFObjectID oid;
    private final DOFInterfaceID iid;
    private final DOFInterestLevel interestLevel;

    /**
     * Request handle given to interest listeners. Equality and hash depend only on the wrapped
     * operation, so the fresh instance passed to an interest-removed or cancelActivate callback
     * compares equal to the one passed earlier to the matching added or activate callback.
     */
    private static final class ProviderListener extends OALRequest {
        private final InterestOperation operation;

        ProviderListener(InterestOperation operation) {
            super(operation.packetData, operation, operation.getState().getCore());
            this.operation = operation;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            ProviderListener listener = (ProviderListener) o;

            if (this.operation != null) {

                if (!operation.equals(listener.operation)) {
                    return false;
                }
            } else return listener.operation == null;

            return true;

        }

        @Override
        public int hashCode() {
            return operation != null ? operation.hashCode() : 0;
        }
    }

    /**
     * Builds a locally originated interest. The control is copied so later changes to the caller's
     * instance do not affect this operation; system, listener and binding are fixed here, while
     * packetData stays null.
     */
    public InterestOperation(OALOperation.State state, OALSystem system, OALSecurityScope scope, DOFObjectID oid,
        DOFInterfaceID iid, DOFInterestLevel interestLevel,
        DOFOperation.Control control, DOFSystem.InterestOperationListener listener, Object source) {
        super(state, scope, source);
        isExtendible = true;
        isFlooded = true;
        isCommandOnly = true;
        this.system = system;
        this.oid = oid;
        this.iid = iid;
        this.interestLevel = interestLevel;
        if (control != null) {
            this.control = new DOFOperation.Control(control);
        }
        this.operationListener = listener;

        binding = OAPBinding.create(oid, iid);
        packetData = null;
    }

    /**
     * Decodes an interest from an incoming packet. The layout read is one info byte, then an
     * optional control, then an aliased or full binding; marshal writes the same fields. Decoded
     * operations have no system and no listener.
     */
    public InterestOperation(PacketData pd, DOFMarshalContext context, Object connection, BufferedPacket packet)
        throws DOFMarshalException {
        super(pd.opState, pd.scope, context);
        isExtendible = true;
        isFlooded = true;
        isCommandOnly = true;

        if (DOF.Log.isLogTrace()) {
            DOF.Log.message("OAP.Interest", DOF.Log.Level.TRACE,
                "core=" + getState().getCore() + ", " + this + ": Unmarshalling context: " + context + " @ " +
                    ((DefaultOAP) connection).getName());
        }
        system = null;
        packetData = pd;
        operationListener = null;

        // Info byte layout: bits 7-6 give the alias length id, bit 5 (0x20) flags a control block,
        // and bits 4-0 hold the opcode. For example 0x7E is alias id 1, control present, opcode 30
        // (WATCH).
        int info = packet.getByte();
        int id = (info & 0xc0) >> 6;
        if ((info & 0x20) != 0) {
            control = new DOFOperation.Control(DOFMarshalContext.COMMAND, true, packet);
        }
        switch (info & 0x1f) {
            case InterestOperation.CONNECT_OPCODE:
                interestLevel = DOFInterestLevel.CONNECT;
                break;
            case InterestOperation.ACTIVATE_OPCODE:
                interestLevel = DOFInterestLevel.ACTIVATE;
                break;
            case InterestOperation.WATCH_OPCODE:
                interestLevel = DOFInterestLevel.WATCH;
                break;
            // Any unknown opcode, FULL_CONNECT_OPCODE included, is read as a CONNECT and marked
            // full, so callers can tell it apart through isConnectFull.
            default:
                interestLevel = DOFInterestLevel.CONNECT;
                isConnectFull = true;
        }
        OAPBinding binding = getAliasedBinding(this, packet, id);

        iid = binding.getInterfaceID();
        oid = binding.getObjectID();
        this.binding = binding;
    }

    public DOFSystem getSystem() {
        return system.getDOFSystem();
    }

    public DOFOperation.Control getControl() {
        return control;
    }

    @Override
    public DOFObjectID getObjectID() {
        return oid;
    }

    @Override
    public DOFInterestLevel getInterestLevel() {
        return interestLevel;
    }

    public DOFInterfaceID getInterfaceID() {
        return iid;
    }

    public void setPacketData(PacketData pd) {
        packetData = pd;
    }

    public OAPBinding getBinding() {
        return binding;
    }

    public boolean isConnectFull() {
        return isConnectFull;
    }

    /**
     * Adds the interface, level, object and system to the base hash. equals compares the same
     * fields, so two decoded operations, which both have a null system, are equal when the base
     * state and the other fields match.
     */
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = super.hashCode();
        result = prime * result + ((iid == null) ? 0 : iid.hashCode());
        result = prime * result + ((interestLevel == null) ? 0 : interestLevel.hashCode());
        result = prime * result + ((oid == null) ? 0 : oid.hashCode());
        result = prime * result + ((system == null) ? 0 : system.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (!super.equals(obj))
            return false;
        if (getClass() != obj.getClass())
            return false;
        InterestOperation other = (InterestOperation) obj;
        if (iid == null) {
            if (other.iid != null)
                return false;
        } else if (!iid.equals(other.iid))
            return false;
        if (interestLevel != other.interestLevel)
            return false;
        if (oid == null) {
            if (other.oid != null)
                return false;
        } else if (!oid.equals(other.oid))
            return false;
        if (system == null) {
            if (other.system != null)
                return false;
        } else if (!system.equals(other.system))
            return false;
        return true;
    }

    /**
     * Writes the binding first, then the control block if it is not the default, and the info byte
     * last: the reverse of the order in which the decoding constructor reads them.
     */
    @Override
    public void marshal(DOFMarshalContext context, Object connection, DOFPacket packet) throws DOFMarshalException {
        BufferedPacket bp = (BufferedPacket) packet;

        if (DOF.Log.isLogTrace()) {
            DOF.Log.message("OAP.Interest", DOF.Log.Level.TRACE,
                "core=" + getState().getCore() + ", " + this + ": marshal context: " + context + " @ " +
                    getState().getOperationID().getSourceID().toString() + " @ " + getSource().getName());
        }
        int op = 0;

        putAliasOrBinding(bp, 0, oid, iid);

        // Only CONNECT depends on the connection. A SharedConnection whose server matches a local
        // stream server gets FULL_CONNECT_OPCODE; anything else, including a null connection, gets
        // CONNECT_OPCODE.
        switch (interestLevel) {
            case CONNECT:
                SharedConnection sc = null;
                if ((connection != null) & (connection instanceof SharedConnection)) {
                    sc = (SharedConnection) connection;
                }
                if (shouldUseFullConnect(sc)) {
                    op = FULL_CONNECT_OPCODE;
                } else {
                    op = CONNECT_OPCODE;
                }
                break;
            case WATCH:
                op = WATCH_OPCODE;
                break;
            case ACTIVATE:
                op = ACTIVATE_OPCODE;
                break;
            default:
                throw new DOFMarshalException("Invalid interestLevel", null);
        }
        // The alias length id for alias 0 goes in the top two bits, and 0x20 is set only when the
        // control block was written, matching the decoder's checks.
        op |= (AliasManager.getAliasLength(0) << 6);
        if (!control.isDefault()) {
            control.marshal(DOFMarshalContext.COMMAND, null, bp);
            op |= 0x20;
        }
        bp.putByte(op);  // op.code
    }

    /**
     * Updates the interest operation for the given reason. On timeout, the operation is also completed.
     */
    @Override
    public void update(OALOperation.UpdateType reason, DOFOperation rsp) {
        if (DOF.Log.isLogTrace()) {
            DOF.Log.message("OAP.Interest scope=" + getSecurityScope(), DOF.Log.Level.TRACE,
                "core=" + getState().getCore() + ", " + this + ": update reason: " + reason + ", response: " + rsp);
        }
        // CREATED and RETRY both transmit; the listener flags keep a retry from repeating
        // callbacks.
        switch (reason) {
            case CREATED:
            case RETRY:
                transmit();
                break;
            // The cancel is forwarded along the same path as the interest before the operation
            // completes without an error.
            case CANCELLED:
                forward();
                queueCompleteOperation(null);
                break;
            case TIMEOUT:
                // When the acknowledgement deadline is earlier than the operation's own
                // expiration, an error completion with code 264 is queued ahead of the plain
                // completion.
                if (getAckExpiration() < getState().getExpiration()) {
                    queueCompleteOperation(new DOFErrorException(264));
                }
                queueCompleteOperation(null);

            default:
                break;
        }
    }

    /**
     * Sends this interest out. It is first recorded in the route data so that later provides can
     * match it, and matching known provides are sent back only when the request did not originate
     * locally. If handleCommandControl reports the command handled, no listeners are notified and
     * nothing is forwarded.
     */
    public void transmit() {
        ((OAPRouter) getRouter()).routeData.add(this);

        if (!getState().isLocal()) {
            sendMatchingProvides();
        }

        if (handleCommandControl(null)) {
            return;
        }

        // CONNECT falls through: it notifies the source's shared connection of a stream request
        // and then, like WATCH and ACTIVATE, queues the watch-interest callbacks. Each of these
        // happens at most once per operation.
        switch (interestLevel) {
            case CONNECT:
                if (!addedConnectListenerCalled) {
                    addedConnectListenerCalled = true;
                    notifyStreamRequestAdded();
                }
            case WATCH:
            case ACTIVATE:
                if (!addedWatchListenerCalled) {
                    addedWatchListenerCalled = true;
                    notifyInterestWatchAdded();
                }
                break;
            default:
                break;
        }
        forward();
    }

    /**
     * Finds the server behind the connection: its associated server, or for a HUB connection its
     * related server. Returns true only when this core runs a STREAM server at that same address;
     * a null connection or a missing server gives false.
     */
    private boolean shouldUseFullConnect(SharedConnection connection) {
        SharedServer sharedServer = null;

        if (connection != null && connection.getAssociatedServer() != null) {
            sharedServer = connection.getAssociatedServer();
        } else if (connection != null && connection.getConfig().getConnectionType() == DOFConnection.Type.HUB
            && connection.getRelatedServer() != null) {
            sharedServer = connection.getRelatedServer();
        }

        if (sharedServer != null) {
            for (OALServer server : getState().getCore().getServers()) {
                if (server.getState().getAddress().equals(sharedServer.getConfig().getAddress()) &&
                    server.getState().getServerType() == DOFServer.Type.STREAM) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * For WATCH and ACTIVATE the provider lookup is both silent and removing; for CONNECT both
     * flags are false. A non-empty result triggers a stream-request notification and an
     * asynchronous send of the provides to this operation's source.
     */
    private void sendMatchingProvides() {
        OAPRouter router = (OAPRouter) getRouter();
        final boolean silent = interestLevel.equals(DOFInterestLevel.WATCH)
            || interestLevel.equals(DOFInterestLevel.ACTIVATE);
        final boolean remove = interestLevel.equals(DOFInterestLevel.WATCH)
            || interestLevel.equals(DOFInterestLevel.ACTIVATE);
        final List<ProvideOperation> provideOps =
            router.routeData.knownProviders(getSecurityScope(), binding, silent, remove);

        if (provideOps != null && provideOps.size() > 0) {
            notifyStreamRequestAdded();
            final OperationProcessor sourceProcessor = getSource().getOperationProcessor();
            poolSendProvides(sourceProcessor, provideOps);
        }
    }

    /**
     * Sends each provide to the processor on a pool thread. Provides whose source is lost are
     * skipped, and an exception from one provide is swallowed so the rest are still sent.
     */
    private void poolSendProvides(final OperationProcessor processor, final List<ProvideOperation> provideOps) {
        ThreadPool threadExecutor = getThreadPool();
        threadExecutor.submit(new AsyncRunnable() {
            @Override
            public void run() {
                for (ProvideOperation operation : provideOps) {
                    try {
                        if (operation.isSourceLost()) {
                            continue;
                        }
                        processor.process(operation);
                    } catch (Exception ignored) {
                    }
                }
            }

            @Override
            public String getName() {
                // The thread name uses this operation's core when the list is empty, otherwise the
                // first provide's core.
                if (provideOps.size() == 0) {
                    return getState().getCore().getName() + "-AsyncSendProvides";
                }
                return provideOps.get(0).getState().getCore().getName() + "-poolSendProvides";
            }
        });
    }

    /**
     * Routes this operation onward. A control that names a forward connection sends it only there,
     * once resolved to a shared connection; if that resolution fails nothing is sent, and flooding
     * is still skipped. Without such a connection the operation is flooded to every processor that
     * floodInterest returns for this scope and source, each on its own pool task.
     */
    private void forward() {
        OAPRouter router = (OAPRouter) getRouter();

        if (control != null) {
            OALConnection connection = getForwardConnection(control);
            if (connection != null) {
                SharedConnection sharedConnection = getState().getCore().resolve(connection);
                if (sharedConnection != null) {
                    ThreadPool threadExecutor = getThreadPool();
                    threadExecutor.submit(getAsyncProcessOperation(sharedConnection));
                }
                return;
            }
        }

        for (OperationProcessor operationProcessor : router.routeData.floodInterest(getSecurityScope(), getSource())) {
            if (DOF.Log.isLogTrace()) {
                DOF.Log.message("OAP.Interest", DOF.Log.Level.TRACE,
                    "core=" + getState().getCore() + ", " + this + ": forwarding on processor=" +
                        OALCore.getSimpleName(operationProcessor, false));
            }
            ThreadPool threadExecutor = getThreadPool();
            threadExecutor.submit(getAsyncProcessOperation(operationProcessor));
        }
    }

    /**
     * Serializes setComplete so that the isComplete check, the route removal and the removal
     * callbacks of concurrent callers cannot interleave.
     */
    private final Object completeMonitor = new Object();

    @Override
    public void setComplete() {
        synchronized (completeMonitor) {
            if (isComplete()) {
                return;
            }
            final OAPRouter router = (OAPRouter) getRouter();
            router.routeData.remove(this);

            // Levels fall through. CONNECT sends stream-request removals, then, like ACTIVATE,
            // cancels every recorded activation, then, like WATCH, sends watch removals. A source
            // processor that is a SharedConnection is told directly; otherwise each known provider
            // for the binding is told, found by a non-silent, non-removing lookup.
            switch (interestLevel) {
                case CONNECT:
                    if (addedConnectListenerCalled && getSource().getOperationProcessor() instanceof SharedConnection) {
                        notifyStreamRequestRemoved();
                    }
                    if (addedConnectListenerCalled && !(getSource().getOperationProcessor() instanceof SharedConnection)) {
                        final List<ProvideOperation> provideOps =
                            router.routeData.knownProviders(getSecurityScope(), binding, false, false);
                        for (ProvideOperation operation : provideOps) {
                            operation.notifyStreamRequestRemoved();
                        }
                    }
                case ACTIVATE:
                    synchronized (addedActivateListenerCalledSystems) {
                        if (!addedActivateListenerCalledSystems.isEmpty()) {
                            final List<OALSystem> systems;
                            synchronized (addedActivateListenerCalledSystems)
                            {
                                // The systems are copied before calling out, so the loop does not
                                // iterate the live key set.
                                systems = new ArrayList<OALSystem>(addedActivateListenerCalledSystems.keySet());
                            }
                            for (OALSystem system : systems) {
                                notifyInterestActivateRemoved(system);
                            }
                        }
                    }
                case WATCH:
                    if (addedWatchListenerCalled) {
                        notifyInterestWatchRemoved();
                    }
            }

            super.setComplete();
        }
    }

    /**
     * Event when a particular {@link org.calrarex.internal.core.OALSystem} has a candidate object that matches the
     * interest
     *
     * @param system the system associated with the candidate interest
     */
    @Override
    public void process(final OALSystem system) {
        if (DOF.Log.isLogTrace()) {
            DOF.Log.message("OAP.Interest", DOF.Log.Level.TRACE,
                "core=" + getState().getCore() + ", " + this + ": Processing in " + system + ", isComplete: " +
                    isComplete());
        }
        // A cancelled interest ignores candidates, so no activation is recorded or announced after
        // cancel.
        if (isCancelled()) {
            return;
        }

        // Only CONNECT and ACTIVATE track systems. The first process call for a system records it
        // and queues activate callbacks; later calls for the same system return early. WATCH
        // interests ignore systems.
        switch (interestLevel) {
            case CONNECT:
            case ACTIVATE:
                synchronized (addedActivateListenerCalledSystems)
                {
                    if (addedActivateListenerCalledSystems.containsKey(system)) {
                        return;
                    }
                    addedActivateListenerCalledSystems.put(system, null);
                }
                notifyInterestActivateAdded(system);
                break;
            default:
                break;
        }
    }

    /**
     * Watch listeners come from the core's interest manager, so they hear about every interest
     * level, not only WATCH. Each listener gets its own ProviderListener and its own pool task.
     */
    private void notifyInterestWatchAdded() {
        OALCore core = getState().getCore();
        final List<DOF.InterestListener> watchInterestListenerList =
            core.interestManager.getWatchInterestListenerList();
        for (DOF.InterestListener listener : watchInterestListenerList) {
            queueWatchInterestAdded(listener, new ProviderListener(this));
        }
    }

    /**
     * Runs the listener through CallbackRunnable on the pool, passing the core's DOF and this
     * operation's object, interface and level.
     */
    private void queueWatchInterestAdded
        (final DOF.InterestListener interestListener, final ProviderListener providerListener) {
        final OALCore core = getState().getCore();
        ThreadPool threadExecutor = getThreadPool();
        threadExecutor.submit(new CallbackHandling.CallbackRunnable(core, "DOFSystem.InterestListener.interestAdded") {
            @Override
            public void invoke() {
                interestListener.interestAdded(((OALCore) core).getDOF(),
                    providerListener, oid, iid, interestLevel);
            }

            @Override
            public String getName() {
                return core.getName() + "-queueWatchInterestAdded";
            }
        });
    }

    /**
     * Mirrors notifyInterestWatchAdded; the new ProviderListener equals the one sent when the
     * interest was added.
     */
    private void notifyInterestWatchRemoved() {
        List<DOF.InterestListener> watchInterestListenerList =
            getState().getCore().interestManager.getWatchInterestListenerList();
        for (DOF.InterestListener listener : watchInterestListenerList) {
            queueWatchInterestRemoved(listener, new ProviderListener(this));
        }
    }

    private void queueWatchInterestRemoved(final DOF.InterestListener interestListener,
                                           final ProviderListener providerListener) {
        final OALCore core = getState().getCore();
        ThreadPool threadExecutor = getThreadPool();
        threadExecutor.submit(new CallbackHandling.CallbackRunnable(core, "DOFSystem.InterestListener.interestRemoved") {
            @Override
            public void invoke() {
                interestListener.interestRemoved(((OALCore) core).getDOF(),
                    providerListener, oid, iid, interestLevel);
            }

            @Override
            public String getName() {
                return core.getName() + "-queueWatchInterestRemoved";
            }
        });
    }

    /**
     * Activate listeners come from the given system's interest manager, so each system reaches
     * only its own listeners.
     */
    private void notifyInterestActivateAdded(final OALSystem system) {
        List<DOFSystem.ActivateInterestListener> interestListenerList =
            system.interestManager.getActivateInterestListenerList();
        for (final DOFSystem.ActivateInterestListener interestListener : interestListenerList) {
            queueActivateInterestAdded(interestListener, system, new ProviderListener(this));
        }
    }

    private void queueActivateInterestAdded(final DOFSystem.ActivateInterestListener interestListener,
                                            final OALSystem system, final ProviderListener providerListener) {
        final OALCore core = getState().getCore();
        ThreadPool threadExecutor = getThreadPool();
        threadExecutor
            .submit(new CallbackHandling.CallbackRunnable(core, "DOFSystem.ActivateInterestListener.activate") {
                @Override
                public void invoke() {
                    interestListener.activate(system.getDOFSystem(), providerListener, oid, iid);
                }

                @Override
                public String getName() {
                    return system.getCore().getName() + "-queueActivateInterestAdded";
                }
            });
    }

    private void notifyInterestActivateRemoved(final OALSystem system) {
        List<DOFSystem.ActivateInterestListener> interestListenerList =
            system.interestManager.getActivateInterestListenerList();
        for (DOFSystem.ActivateInterestListener interestListener : interestListenerList) {
            queueActivateInterestRemoved(interestListener, system, new ProviderListener(this));
        }
    }

    /**
     * Queues cancelActivate for one listener and system. The system recorded in process is passed
     * in, so the call goes to the same DOFSystem that was activated.
     */
    private void queueActivateInterestRemoved(final DOFSystem.ActivateInterestListener interestListener,
                                              final OALSystem system, final ProviderListener providerListener) {
        final OALCore core = getState().getCore();
        ThreadPool threadExecutor = getThreadPool();
        threadExecutor
            .submit(new CallbackHandling.CallbackRunnable(core, "DOFSystem.ActivateInterestListener.cancelActivate") {
                @Override
                public void invoke() {
                    if (interestListener != null) {
                        interestListener.cancelActivate(system.getDOFSystem(), providerListener, oid, iid);
                    }
                }

                @Override
                public String getName() {
                    return system.getCore().getName() + "-queueActivateInterestRemoved";
                }
            });
    }

    /**
     * Completion goes through the extendible path with the caller's listener, which is null for
     * decoded operations.
     */
    @Override
    public void doComplete(DOFException ex) {
        super.asyncCompleteExtendible(ex, operationListener);
    }

    /**
     * Sets the {@link OperationSource} and {@link OALOperation} which originated with this operation and, if
     * accepted, adds this interest to the route data of the associated OAPRouter.
     *
     * @param operationSource the source of this operation (from a layer, or from transport)
     * @param operation       the copy of the operation on the "forward" flow for protocol stacks
     */
    @Override
    public boolean sourceFound(OperationSource operationSource, OALOperation operation) {
        if (super.sourceFound(operationSource, operation)) {

            ((OAPRouter) getRouter()).routeData.add(this);
            return true;
        }
        return false;
    }

    /**
     * Finds provide operations that match this interest and sends to the source.
     */
    @Override
    public void processedSourceFound() {
        sendMatchingProvides();
    }

    @Override
    public void sourceChanged(OALOperation operation) {
        // A changed source is sent the matching provides again, the same as in
        // processedSourceFound.
        sendMatchingProvides();
    }

    @Override
    public DOFPermission getRequiredOperationPermission() {
        return DOFPermission.Requestor.INSTANCE;
    }

    /**
     * A failure that is not remote, on a locally originated operation, completes this operation
     * with security exception code 1 instead of taking the base handling.
     */
    @Override
    public void permissionFailure(boolean remote) {
        if (!remote && getState().isLocal()) {
            complete(new DOFSecurityException(1));
        } else {
            super.permissionFailure(remote);
        }
    }

    /**
     * A DirectedSharedConnection is unwrapped to its shared connection first; any other processor
     * type gets no notification.
     */
    void notifyStreamRequestAdded() {
        OperationProcessor processor = getSource().getOperationProcessor();
        if (processor instanceof DirectedSharedConnection) {
            processor = ((DirectedSharedConnection) processor).getSharedConnection();
        }
        if (processor instanceof SharedConnection) {

            ((SharedConnection) processor).notifyStreamRequestAdded(this);
        }
    }

    void notifyStreamRequestRemoved() {
        OperationProcessor processor = getSource().getOperationProcessor();
        if (processor instanceof DirectedSharedConnection) {
            processor = ((DirectedSharedConnection) processor).getSharedConnection();
        }
        if (processor instanceof SharedConnection) {

            ((SharedConnection) processor).notifyStreamRequestRemoved(this);
        }
    }

    /**
     * Address of the node the packet came from; null for a locally created operation until
     * setPacketData supplies packet data with a node.
     */
    @Override
    public DOFAddress getSourceAddress() {
        if (packetData != null && packetData.getNode() != null) {
            return packetData.getNode().getAddress();
        }
        return null;
    }
}
