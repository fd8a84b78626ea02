/*
 * Represents one provider of an object ID and interface ID binding, and spreads that provider
 * through the OAP router. It is built in one of two ways: locally from an object, an interface and
 * a listener, or from a received COMMAND packet, which supplies the alias, the binding and the hop
 * counts. On CREATED or RETRY, update() registers a unicast operation with the router and forwards
 * it. forward() sends it to every processor that already processed it and, when this operation's
 * source is the current primary provider's source, also to interested or session processors.
 * setComplete() unregisters the operation and clears its processor cache. compareTo ranks
 * providers of the same binding, and the event and property counters wrap within 0..65535.
 */
package org.calrarex.internal.protocol.oap;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import org.calrarex.internal.core.DirectedSharedConnection;
import org.calrarex.internal.core.OALChannel;
import org.calrarex.internal.core.OALNode;
import org.calrarex.internal.core.OALObject;
import org.calrarex.internal.core.OALOperation;
import org.calrarex.internal.core.OALProviderInfo;
import org.calrarex.internal.core.OALSystem;
import org.calrarex.internal.core.OperationProcessor;
import org.calrarex.internal.core.OperationSource;
import org.calrarex.internal.core.SharedConnection;
import org.calrarex.internal.core.TaskQueuer;
import org.calrarex.internal.protocol.PacketData;
import org.calrarex.internal.util.BufferedPacket;
import org.calrarex.oal.DOF;
import org.calrarex.oal.DOFAddress;
import org.calrarex.oal.DOFErrorException;
import org.calrarex.oal.DOFException;
import org.calrarex.oal.DOFInterface;
import org.calrarex.oal.DOFInterfaceID;
import org.calrarex.oal.DOFMarshalContext;
import org.calrarex.oal.DOFMarshalException;
import org.calrarex.oal.DOFObject;
import org.calrarex.oal.DOFObjectID;
import org.calrarex.oal.DOFOperation;
import org.calrarex.oal.DOFPacket;
import org.calrarex.oal.security.DOFPermission;
import org.calrarex.oal.security.DOFSecurityException;

/**
 * Internal representation for provide operations.
 */
@SuppressWarnings({"SynchronizeOnNonFinalField","unchecked"})
public final class ProvideOperation
        extends OAPOperation
        implements DOFOperation.Provide, Comparable<OAPOperation>, StreamRequestOperation
{
    /**
     * The OAP opcode for this operation.
     */
    public static final short OPCODE = 0x10;

    // Alias the sender used for this binding on the incoming channel. It is zero for local
    // operations and for non-COMMAND contexts. addToRouter records it as a foreign alias when the
    // state is not local.
    private final int incomingAlias;
    private final OALChannel _incomingChannel;
    // Not final because setPacketData replaces it. It is null for locally built operations, which
    // makes getSourceAddress return null.
    private PacketData packetData;
    // Created lazily by getProviderInfo while holding providerInfoMonitor, then reused on later
    // calls.
    private OALProviderInfo providerInfo = null;
    private final Object providerInfoMonitor = new Object();
    // Maps event number to its current sequence number; all access synchronizes on the map itself.
    private final Map<Integer, Integer> eventSequences = new HashMap<Integer, Integer>();
    private final Map<Integer, Integer> propertySequences = new HashMap<Integer, Integer>();
    // Used as a weak-keyed set of processors that processed this operation; values are always
    // null. forward() re-sends to each live entry, and setComplete clears it.
    private final Map<OperationProcessor, Object> processorCache =
            new WeakHashMap<OperationProcessor, Object>();
    // Lets only the caller that first finds the operation incomplete go on to remove it from the
    // router and clear the cache.
    private final Object completeMonitor = new Object();
    protected final OALObject object;
    protected final DOFInterface iface;
    private final  DOFObject.Provider operationListener;
    // Volatile so that other threads reading the binding see a replacement made through
    // setBinding.
    private volatile OAPBinding binding = null;
    // Permission computed once from the binding and guarded by cacheMonitor.
    private DOFPermission cachedCommandPermission;
    private final Object cacheMonitor = new Object();

    // Route hop counts; getDistance combines them for ranking, and received values are raised by
    // one for the link they arrived on.
    private int losslessHopCount = 0;
    private int lossyHopCount = 0;

    public ProvideOperation(OALOperation.State state,
                                 OALObject object, DOFInterface iface,
                                 DOFObject.Provider operationListener,
                                 Object oap)
    {
        super(state, object.getSystem().getOutboundScope(), oap);
        isFlooded = true;
        isExtendible = true;
        isCommandOnly = true;

        this.object = object;
        this.iface = iface;
        // Local operations have no incoming alias or channel, and packetData stays null until
        // setPacketData is called.
        this.incomingAlias = 0;
        this._incomingChannel = null;
        this.packetData = null;
        this.operationListener = operationListener;
        this.binding = OAPBinding.create(object.getObjectID(), iface.getInterfaceID());
    }

    public ProvideOperation(PacketData packetData, DOFMarshalContext context, Object oap,
                                 BufferedPacket p)
            throws DOFMarshalException
    {
        // Received operations pass null to the superclass for oap; here oap is only used for
        // logging and for decoding the binding.
        super(packetData.opState, packetData.scope, null);
        isFlooded = true;
        isExtendible = true;
        isCommandOnly = true;
        if(DOF.Log.isLogTrace())
            DOF.Log.message("OAP.Provide", DOF.Log.Level.TRACE,
                        "core=" + getState().getCore() + ", " + this +
                                ": Unmarshalling context: " + context + " @ " + ((DefaultOAP)oap).getName());

        // Received operations carry no local object, interface or listener; hashCode and equals
        // allow these to be null.
        object = null;
        iface = null;
        _incomingChannel = packetData.getNode().getChannel();
        this.packetData = packetData;
        operationListener = null;

        if(context == DOFMarshalContext.COMMAND) {
            // The top two bits of the flags byte give the alias length code. Example: flags 0x50
            // gives (0x50 & 0xC0) >> 6 = 1.
            int flags = p.getByte();
            incomingAlias = AliasManager.readAlias(p, (flags & 0xC0) >> 6);
            binding = OAPBinding.create(context, oap, p);
            // Both hop counts are optional trailing fields, and a missing one reads as 0. Example:
            // lossless 2 with no lossy field, received on a non-stream link, gives lossless 2 and
            // lossy 1; on a stream link it gives lossless 3 and lossy 0.
            int tmpLossless = 0;
            if(p.length() > 0) tmpLossless = p.getCompressedShort();
            int tmpLossy = 0;
            if(p.length() > 0) tmpLossy = p.getCompressedShort();
            if(packetData.isStream) tmpLossless += 1;
            else tmpLossy += 1;
            losslessHopCount = tmpLossless;
            lossyHopCount = tmpLossy;
        } else {
            incomingAlias = 0;
        }
    }

    public DOFInterface getInterface() {
        return iface;
    }

    public DOFObject getObject() {
        return object.getDOFObject();
    }

    public DOFObjectID getObjectID() {
        return binding.getObjectID();
    }

    public DOFInterfaceID getInterfaceID() {
        return binding.getInterfaceID();
    }

    public DOFObject.Provider getProviderOperationListener() {
        return operationListener;
    }

    public OAPBinding getBinding() {
        return binding;
    }

    public void setBinding(OAPBinding binding) {
        this.binding = binding;
    }

    public int getLosslessHopCount() {
        return losslessHopCount;
    }

    /*package*/ void setLosslessHopCount(int hopCount) {
        losslessHopCount = hopCount;
    }

    public int getLossyHopCount() {
        return lossyHopCount;
    }

    /*package*/  void setLossyHopCount(int hopCount) {
        lossyHopCount = hopCount;
    }

    // Each lossy hop weighs 1 << 15 = 32768. Example: lossless 3 and lossy 1 give 32771, so fewer
    // lossy hops always ranks nearer unless the lossless count reaches 32768.
    private int getDistance() {
        return losslessHopCount + (lossyHopCount << 15);
    }

    // An unseen event number is stored as 0, so a following incEventSequence returns 1.
    public int getEventSequence(int eventNum) {
        synchronized(eventSequences) {
            if(eventSequences.containsKey(eventNum)) {
                return eventSequences.get(eventNum);
            }
            eventSequences.put(eventNum, 0);
            return 0;
        }
    }

    // The counter wraps within 0..65535: a stored 65535 becomes -1 so the new value is 0. An
    // unseen number starts at 1.
    public int incEventSequence(int eventNum) {
        synchronized(eventSequences) {
            if(eventSequences.containsKey(eventNum)) {
                int seqNum = eventSequences.get(eventNum);
                if(seqNum == 65535) seqNum = -1;
                eventSequences.remove(eventNum);
                eventSequences.put(eventNum, seqNum + 1);
                return seqNum + 1;
            }
            eventSequences.put(eventNum, 1);
            return 1;
        }
    }

    // Same rule as getEventSequence, using a separate map for properties.
    public int getPropertySequence(int propNum) {
        synchronized(propertySequences) {
            if(propertySequences.containsKey(propNum)) {
                return propertySequences.get(propNum);
            }
            propertySequences.put(propNum, 0);
            return 0;
        }
    }

    // Same wrapping as incEventSequence: 65535 is followed by 0, and an unseen property starts at
    // 1.
    public int incPropertySequence(int propNum) {
        synchronized(propertySequences) {
            if(propertySequences.containsKey(propNum)) {
                int seqNum = propertySequences.get(propNum);
                if(seqNum == 65535) seqNum = -1;
                propertySequences.remove(propNum);
                propertySequences.put(propNum, seqNum + 1);
                return seqNum + 1;
            }
            propertySequences.put(propNum, 1);
            return 1;
        }
    }

    // Looks up the alias the core's alias manager assigned locally to this binding on the given
    // channel; marshal writes it.
    public int getAlias(OALChannel cannel) {
        return getState().getCore().getAliasManager().getLocalAlias(binding, cannel);
    }

    // Rejects bindings with a null ID, a broadcast object ID or a wildcard interface ID before
    // creating the info once.
    public OALProviderInfo getProviderInfo() {
        if(binding.getObjectID() == null)
            throw new IllegalArgumentException("oid == null");
        if(binding.getInterfaceID()== null)
            throw new IllegalArgumentException("iid == null");
        if(binding.getObjectID().isBroadcast())
            throw new IllegalArgumentException("oid.isBroadcast() == true");
        if(binding.getInterfaceID().isWildcard())
            throw new IllegalArgumentException("iid.isWildcard() == true");

        synchronized(providerInfoMonitor) {
            if(providerInfo == null) {
                PacketData pd = null;
                // When the source is a PacketData, the node is taken from the packetData field;
                // otherwise a new node is wrapped around the local object.
                if(getSource() instanceof PacketData)
                    pd = (PacketData)getSource();
                OALNode node = null;
                if(pd != null) node = packetData.getNode();
                else node = new OALNode(object, null);
                
                providerInfo = new OALProviderInfo(getObjectID(), node);
            }
            return providerInfo;
        }
    }

    public void update(OALOperation.UpdateType reason, DOFOperation update) {
        if(DOF.Log.isLogTrace())
            DOF.Log.message("OAP.Provide", DOF.Log.Level.TRACE,
                        "core=" + getState().getCore() + ", " + this +
                                ": update reason: " + reason + ", update: " + update);

        // Non-unicast bindings are neither registered nor forwarded on CREATED, RETRY or
        // CANCELLED.
        switch(reason) {
        case CREATED:
        case RETRY:
            if(!binding.isUnicast()) break;
            OAPRouter router = (OAPRouter)getRouter();
            // Attribute 1 marks a session object ID
            if(getObjectID().hasAttribute((byte) 1)) {
                // A session object ID with no session processor completes with error 6 and is not
                // added to the router.
                if(router.routeData.getSessionProcessor(getObjectID()) == null) {
                    complete(new DOFErrorException(6,
                                                   "No session operation associated with " +
                                                           "session attribute."));
                    break;
                }
            }
            // Only the local constructor sets iface, so only local providers give the router an
            // interface definition.
            if(iface != null)
                router.setInterfaceDefinition(getSecurityScope(),
                                              object.getObjectID(), iface);
            addToRouter();
            forward();
            break;
        // Timeout ends the operation with no error.
        case TIMEOUT:
            complete(null); 
            break;
        case CANCELLED:
            if(!binding.isUnicast()) break;
            // Passing this as the TaskQueuer queues the processor tasks on the operation instead
            // of the thread pool, before complete(null) runs.
            forward(this);
            complete(null);
            break;
        }
    }

    public void sourceLost(OperationSource oldSource) {
        // Unregisters only once the superclass reports that the source is fully lost.
        super.sourceLost(oldSource);
        if(isSourceLost())
            removeFromRouter();
    }

    public boolean sourceFound(OperationSource oldSource, OALOperation newOp) {
        // A completed operation refuses a new source.
        if(isComplete()) return false;

        boolean ret = super.sourceFound(oldSource, newOp);

        if(ret) {
            // Takes over the replacing operation's hop counts and registers again; forwarding
            // happens later in processedSourceFound.
            if(newOp != null) {
                ProvideOperation provideOp = (ProvideOperation)newOp;
                setLosslessHopCount(provideOp.getLosslessHopCount());
                setLossyHopCount(provideOp.getLossyHopCount());
            }
            addToRouter();
        }

        return ret;
    }

    public void processedSourceFound() {
        forward();
    }

    private void addProcessor(OperationProcessor op) {
        synchronized(processorCache) {
            if(!processorCache.containsKey(op)) {
                processorCache.put(op, null);
            }
        }
    }

    public void forward() {
        forward(null);
    }

    // Works from a snapshot of the cache taken under lock, so the submitted tasks run without
    // holding it. Destroyed processors are skipped and collected in rprocs, and they are removed
    // from the cache at the end.
    public void forward(TaskQueuer tq) {
        OAPRouter router = (OAPRouter)getRouter();
        List<OperationProcessor> sprocs = null;

        synchronized (processorCache) {
            sprocs = new ArrayList<OperationProcessor>(processorCache.keySet());
        }

        List<OperationProcessor> rprocs = new ArrayList<OperationProcessor>();
        for(OperationProcessor opproc : sprocs) {
            if(opproc.isDestroyed()) {
                rprocs.add(opproc); 
                continue;
            }

            // With a queuer, tasks go onto it; otherwise they are submitted to the thread pool.
            if(tq != null) {
                tq.queueTask(getAsyncProcessOperation(opproc));
            } else {
                getThreadPool().submit(getAsyncProcessOperation(opproc));
            }
        }

        ProvideOperation currentPrimary = router.routeData.primaryProvider(getSecurityScope(),
                                                                       binding);

        // Only the primary provider's source goes on to reach processors beyond those already
        // cached.
        if(currentPrimary == null || !getSource().isSameAs(currentPrimary.getSource())) {
            return;
        }

        // Session object IDs go only to their session processor. Other IDs go to every processor
        // interested in this scope and binding, skipping any already sent from the snapshot.
        if(binding.getObjectID().hasAttribute((byte) 1)) {
            OperationProcessor session =
                    router.routeData.getSessionProcessor(binding.getObjectID());
            if(session != null && !sprocs.contains(session)) {
                if(tq != null) {
                    tq.queueTask(getAsyncProcessOperation(session));
                } else {
                    getThreadPool().submit(getAsyncProcessOperation(session));
                }
            }
        } else {
            for(OperationProcessor i :
                    router.routeData.interested(getSecurityScope(),  binding)) {
                if(!sprocs.contains(i))  {
                    if(tq != null) tq.queueTask(getAsyncProcessOperation(i));
                    else getThreadPool().submit(getAsyncProcessOperation(i));
                }
            }
        }

        synchronized (processorCache) {
            for(OperationProcessor rproc : rprocs) {
                processorCache.remove(rproc);
            }
        }
    }

    public void sourceChanged(OALOperation changer) {
        // Only another ProvideOperation can supply hop counts. Copying them changes getDistance,
        // so the route data re-checks which provider is primary.
        if(changer.getClass() != this.getClass()) return;
        ProvideOperation pop = (ProvideOperation)changer;
        setLosslessHopCount(pop.getLosslessHopCount());
        setLossyHopCount(pop.getLossyHopCount());
        ((OAPRouter)this.getRouter()).routeData.checkPrimaryProviderChanged(getState().getCore(), this);
    }

    @Override
    public void setPacketData(PacketData packetData) {
        this.packetData = packetData;
    }

    // Only the caller that finds the operation incomplete goes on to remove it from the router and
    // clear the cache.
    public void setComplete() {
        synchronized(completeMonitor) {
            if(isComplete()) return;
            super.setComplete();
        }
        removeFromRouter();
        synchronized (processorCache) {
            processorCache.clear();
        }
    }
    
    private void addToRouter() {
        OAPRouter router = (OAPRouter)getRouter();
        // For received operations, the sender's alias on the incoming channel is recorded with an
        // expiry of now plus the state's remaining time.
        if(!getState().isLocal()) {
            getState().getCore().getAliasManager().addForeignAlias(binding,
                                                                   _incomingChannel,
                                                                   incomingAlias,
                                                                   System.currentTimeMillis() +
                                                                           getState().getTimeRemaining(false));
        }

        router.routeData.add(this, router.getCore());

        // If the source is a shared connection (plain or directed), that connection is told of the
        // stream request. Otherwise each interest operation for the same scope and binding is
        // told.
        OperationProcessor proc = getSource().getOperationProcessor();
        if(proc instanceof SharedConnection ||
                proc instanceof DirectedSharedConnection) {
            notifyStreamRequestAdded();
        } else {
            for(InterestOperation i :
                    router.routeData.interests(getSecurityScope(), binding)) {
                i.notifyStreamRequestAdded();
            }
        }
    }

    // Mirrors addToRouter: it unregisters, asks the alias manager to clean up, and sends the
    // matching removal notices.
    private void removeFromRouter() {
        OAPRouter router = (OAPRouter)getRouter();
        router.routeData.remove(this, router.getCore());
        getState().getCore().getAliasManager().cleanup();

        OperationProcessor proc = getSource().getOperationProcessor();
        if(proc instanceof SharedConnection ||
                proc instanceof DirectedSharedConnection) {
            notifyStreamRequestRemoved();
        } else {
            for(InterestOperation i :
                    router.routeData.interests(getSecurityScope(), binding)) {
                i.notifyStreamRequestRemoved();
            }
        }
    }


    // Recording the processor lets later forward calls reach it again.
    public void process(OALChannel sproc) throws OALOperation.ProcessException {
        super.process(sproc);
        addProcessor(sproc);
    }

    // Same as the channel overload, for a system processor.
    public void process(OALSystem sproc) throws OALOperation.ProcessException {
        super.process(sproc);
        addProcessor(sproc);
    }

    // ctx must be the outgoing OALChannel. Only the COMMAND context writes anything.
    public void marshal(DOFMarshalContext context, Object ctx, DOFPacket p)
            throws DOFMarshalException
    {
        BufferedPacket bp = (BufferedPacket)p;
        if(DOF.Log.isLogTrace())
            DOF.Log.message("OAP.Provide", DOF.Log.Level.TRACE,
                        "core=" + getState().getCore() + ", " + this +
                                ": Marshalling context: " + context + " @ " + getSource().getName());

        // Fields are written in the reverse of the order the packet constructor reads them: lossy,
        // lossless, binding, alias, then the flags byte. Zero hop counts are left out so they read
        // back as 0.
        if(context == DOFMarshalContext.COMMAND) {
            if(getLossyHopCount() != 0)
                bp.putCompressedShort((short)getLossyHopCount());
            if(getLosslessHopCount() != 0 || getLossyHopCount() != 0)
                bp.putCompressedShort((short)getLosslessHopCount());
            OALChannel _outgoingChannel = (OALChannel)ctx;
            int alias = getAlias(_outgoingChannel);
            try {
                binding.marshal(context, null, bp);
            } catch(DOFMarshalException de) {
                throw new DOFMarshalException("Failed to marshal ProvideOp", de);
            }
            AliasManager.writeAlias(alias, bp);
            // The alias length goes in the top two bits. Example: OPCODE 0x10 with length code 1
            // gives 0x50.
            bp.putByte(OPCODE | (AliasManager.getAliasLength(alias) << 6));
        }
    }

    // For received operations iface and object are both null, so the hash rests on the superclass
    // part.
    public int hashCode() {
        final int prime = 31;
        int result = super.hashCode();
        result = prime * result + ((iface == null) ? 0 : iface.hashCode());
        result = prime * result + ((object == null) ? 0 : object.hashCode());
        return result;
    }

    public boolean equals(Object obj) {
        if(this == obj) return true;
        if(!super.equals(obj)) return false;
        if(getClass() != obj.getClass()) return false;
        final ProvideOperation other = (ProvideOperation)obj;
        if(iface == null) {
            if(other.iface!= null) return false;
        } else if(!iface.equals(other.iface)) return false;
        if(object == null) {
            if(other.object != null) return false;
        } else if(!object.equals(other.object)) return false;
        return true;
    }

    // Ranks only operations with the same binding; any other pair returns 1. Local ranks before
    // remote, then the smaller distance wins, then the operation ID breaks ties. Example: distance
    // 3 against 32768 returns -32765, so the first ranks ahead.
    public int compareTo(OAPOperation op) {
        ProvideOperation pop = (ProvideOperation)op;
        if(!getBinding().equals(pop.getBinding())) {
            return 1;
        }
        if(getState().isLocal() && !pop.getState().isLocal()) return -1;
        if(!getState().isLocal() && pop.getState().isLocal()) return 1;
        int dist = getDistance() - pop.getDistance();
        if(dist == 0) {
            return getState().getOperationID().compareTo(pop.getState().getOperationID());
        }
        return dist;
    }

    // Completion goes to the listener asynchronously; received operations have a null listener.
    public void doComplete(DOFException e) {
        super.asyncCompleteExtendible(e, operationListener);
    }

    @Override
    public DOFPermission getRequiredOperationPermission() {
        // Computed on first use under cacheMonitor, then reused.
        synchronized(cacheMonitor) {
            if(cachedCommandPermission == null)
                cachedCommandPermission = binding.getPermission((byte) 8);
            return cachedCommandPermission;
        }
    }


    @Override
    public void permissionFailure(boolean remote) {
        // A local failure on a local operation completes it with security error 1; every other
        // case goes to the superclass.
        if(!remote && getState().isLocal()) {
            complete(new DOFSecurityException(1));
            return;
        }
        super.permissionFailure(remote);
    }


    // When the primary provider changes, every related relationship operation from the route data
    // is blocked.
    public void primaryProviderChanged() {
        OAPRouter router = (OAPRouter)getRouter();
        for(OALOperation.RelationshipOperation rop :
                router.routeData.relatedOps(this)) {
            rop.setBlocked(true);
        }
    }

    private void notifyStreamRequestAdded() {
        // A directed connection is unwrapped to its shared connection; any other kind of processor
        // gets no notice.
        OperationProcessor proc = getSource().getOperationProcessor();
        if(proc instanceof DirectedSharedConnection) {
            proc = ((DirectedSharedConnection)proc).getSharedConnection();
        }
        if(proc instanceof SharedConnection) {
            ((SharedConnection)proc).notifyStreamRequestAdded(this);
        }
    }

    /*package*/ void notifyStreamRequestRemoved() {
        OperationProcessor proc = getSource().getOperationProcessor();
        if(proc instanceof DirectedSharedConnection) {
            proc = ((DirectedSharedConnection)proc).getSharedConnection();
        }
        if(proc instanceof SharedConnection) {
            ((SharedConnection)proc).notifyStreamRequestRemoved(this);
        }
    }

    @Override
    public DOFAddress getSourceAddress() {
        // Returns null when there is no packet data or it has no node.
        return packetData != null ?
                packetData.getNode() != null ?
                        packetData.getNode().getAddress() : null : null;
    }
}
