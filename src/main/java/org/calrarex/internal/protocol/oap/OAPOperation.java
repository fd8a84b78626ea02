/*
 * Base for operations routed by OAPRouter, covering the outbound path, response filtering and
 * completion. forward() picks a target connection or the processors returned by the router's route
 * data, optionally floods, and submits asynchronous processing for each processor.
 * process(OALChannel) marshals the operation as a command or a response into PacketData under a
 * security scope that fits the channel, then sends it on the channel stack. respond() filters
 * replies by response level and maximum responder count before passing them on. The provider
 * exclusion list and the acked provider list are shared under exclusionsMonitor and can delay
 * completion.
 */
package org.calrarex.internal.protocol.oap;

import java.util.ArrayList;
import java.util.List;

import org.calrarex.internal.core.OALAuthenticator;
import org.calrarex.internal.core.OALBridge;
import org.calrarex.internal.core.OALChannel;
import org.calrarex.internal.core.OALConnection;
import org.calrarex.internal.core.OALCore;
import org.calrarex.internal.core.OALNode;
import org.calrarex.internal.core.OALObject;
import org.calrarex.internal.core.OALOperation;
import org.calrarex.internal.core.OALProviderInfo;
import org.calrarex.internal.core.OALSecurityScope;
import org.calrarex.internal.core.OALSystem;
import org.calrarex.internal.core.OperationProcessor;
import org.calrarex.internal.core.OperationSource;
import org.calrarex.internal.core.SharedConnection;
import org.calrarex.internal.protocol.AuthenticationLayer;
import org.calrarex.internal.protocol.OperationID;
import org.calrarex.internal.protocol.PacketData;
import org.calrarex.internal.protocol.security.EncryptionUtil;
import org.calrarex.internal.util.AsyncRunnable;
import org.calrarex.internal.util.BufferedPacket;
import org.calrarex.internal.util.NameableRunnable;
import org.calrarex.oal.DOF;
import org.calrarex.oal.DOFErrorException;
import org.calrarex.oal.DOFException;
import org.calrarex.oal.DOFInterface;
import org.calrarex.oal.DOFInterfaceID;
import org.calrarex.oal.DOFMarshalContext;
import org.calrarex.oal.DOFMarshalException;
import org.calrarex.oal.DOFObjectID;
import org.calrarex.oal.DOFOperation;
import org.calrarex.oal.DOFRequest;
import org.calrarex.oal.security.DOFPermission;
import org.calrarex.oal.security.DOFPermissionSet;
import org.calrarex.oal.security.DOFSecurityException;

/**
 * Instances are ordered by operation ID count through compareTo, while equality and hashing stay
 * with OALOperation.
 */
public abstract class OAPOperation extends OALOperation implements Comparable<OAPOperation> {
    /**
     * Factory that resolve and throwApplicationError use to build reply operations carrying an
     * exception: the first form builds from decoded packet data, an object and an exception; the
     * second builds from a state and a raw buffer so undecoded bytes can be passed on.
     */
    public static interface ExceptionResponseCreator {
        public OALOperation createOperation(PacketData data, OALObject obj,
                OALOperation.State responseMask, DOFException exception);

        public OALOperation createOperation(OALOperation.State responseMask, BufferedPacket raw);
    }

    /**
     * Result operations are extendible, so complete() queues completion instead of finishing at
     * once.
     */
    public static abstract class Result extends OAPOperation {
        protected DOFObjectID providerID, oid;

        protected Result(OALOperation.State state, OALSecurityScope scope, Object ctx) {
            super(state, scope, ctx);
            this.isExtendible = true;
        }

        protected Result(PacketData data, Object ctx) {
            this(data.opState, data.scope, ctx);
        }

        @Override
        public synchronized void respond(OALOperation op) {
            super.respond(op);
            // A non-local result aimed at a unicast or unspecified object expects one answer, so
            // the first response completes it, carrying that response's exception; broadcast
            // results keep collecting responses.
            if(!getState().isLocal() && (oid == null || oid.isUnicast()))
                complete(((OAPOperation)op).getException());
        }

        @Override
        public void setTimeout(int timeout) {
            // Once a unicast result already has its first response, a positive timeout is ignored
            // so the wait is not extended; zero or negative values still go to the superclass.
            if(timeout > 0 && oid != null && oid.isUnicast() && getFirstResponse() != null)
                return;
            super.setTimeout(timeout);
        }
    }

    /**
     * A non-zero alias is written in place of the full binding; with alias 0 the object ID and
     * then the interface ID are written inline.
     */
    public static void putAliasOrBinding(BufferedPacket bp, int aliasValue,
            DOFObjectID oid, DOFInterfaceID iid) {
        if(aliasValue != 0)
            AliasManager.writeAlias(aliasValue, bp);
        else {
            bp.putOID(oid);
            bp.putIID(iid);
        }
    }

    /**
     * Counts every response that reaches the limit check in respond(), including those then
     * dropped; guarded by response_count_monitor.
     */
    private int response_count = 0;
    private final Object response_count_monitor = new Object();

    /**
     * Guards nextProviderExclusions and ackedProviders; ackedProviders is also volatile because
     * setComplete() reads it without taking this lock.
     */
    protected final Object exclusionsMonitor = new Object();
    protected List<DOFObjectID> nextProviderExclusions;
    protected volatile List<DOFObjectID> ackedProviders;

    /**
     * Resolved lazily by resolveSession(); while null, getDataTransform() falls back to the
     * default transform.
     */
    protected OpenOperation sessionOp;

    /**
     * Looks the session up at most once, and only for object IDs carrying attribute type 1; an
     * IllegalArgumentException from the lookup is swallowed and leaves sessionOp null.
     */
    public void resolveSession(DOFObjectID oid) {
        if(sessionOp == null && oid != null)
            try {
                if(oid.hasAttribute((byte) 1)) {
                    OAPRouter oapRouter = (OAPRouter)getRouter();
                    sessionOp = oapRouter.routeData.getSessionOp(oid);
                }
            } catch(IllegalArgumentException e) {
            }
    }

    public DOFOperation.Session.DataTransform getDataTransform() {
        return sessionOp != null? sessionOp.getDataTransform(): OpenOperation.DEFAULT_DATA_TRANSFORM;
    }

    public DOFException getException() {
        return exception;
    }

    /**
     * Drops responses after completion, suppresses them by response level, records the first
     * exception seen, then enforces the responder limit before handing the response to the
     * superclass.
     */
    public void respond(OALOperation op) {
        if(isComplete())
            return;
        DOFOperation.ResponseLevel responseLevel = getControl().getResponseLevel();
        // NONE discards every response, including errors, so none of them is counted.
        if(responseLevel == DOFOperation.ResponseLevel.NONE)
            return;
        DOFException opException = ((OAPOperation)op).getException();
        if(opException != null) {
            // SUCCESS discards error responses before they are counted or recorded.
            if(responseLevel == DOFOperation.ResponseLevel.SUCCESS)
                return;
            // Only the first error is kept; later errors are still forwarded but do not replace
            // it.
            if(exception == null)
                exception = opException;
        }
        boolean send = false;
        synchronized(response_count_monitor) {
            response_count++;
            // 65535 means no limit; otherwise, with a maximum of 2 the third response increments
            // the count to 3 and is not sent.
            send = control.getMaxResponderCount() == 65535
                    || response_count <= control.getMaxResponderCount();
        }
        if(send)
            super.respond(op);
    }

    /**
     * Completion is deferred while providers that acknowledged an exclusion are pending and time
     * remains; for example one acked provider and 500 ms left keeps the operation open.
     */
    public void setComplete() {
        if(ackedProviders == null || ackedProviders.isEmpty() || getTimeRemaining() <= 0)
            super.setComplete();
    }

    /**
     * Same check as setComplete(), but under the lock so it cannot interleave with
     * handleCommandControl() adding an acked provider.
     */
    public void asyncSetComplete() {
        synchronized(exclusionsMonitor) {
            if(ackedProviders == null || ackedProviders.isEmpty() || getTimeRemaining() <= 0)
                super.asyncSetComplete();
        }
    }

    @Override
    protected void setState(OALOperation op) {
        // Merges the other operation's provider exclusions into this control, skipping IDs already
        // present so no duplicates accumulate.
        super.setState(op);
        OAPOperation oapOp = (OAPOperation)op;
        if(oapOp.getControl().getProviderExclusions().size() > 0)
            for(DOFObjectID eid : oapOp.getControl().getProviderExclusions())
                if(!this.getControl().getProviderExclusions().contains(eid))
                    getControl().addProviderExclusion(eid);
    }

    /**
     * Every operation starts with a fresh Control holding default settings and is tied to the
     * OAPRouter class.
     */
    protected OAPOperation(OALOperation.State state, OALSecurityScope scope, Object ctx) {
        super(OAPRouter.class, state, scope, ctx);
        this.control = new DOFOperation.Control();
    }

    protected DOFOperation.Control getControl() {
        return control;
    }

    /**
     * True when there is no new ID, the original is not unicast, or both are equal; origOID must
     * be non-null.
     */
    protected static boolean checkProviderIDConsistency(DOFObjectID origOID, DOFObjectID newOID) {
        return newOID == null || !origOID.isUnicast() || newOID.equals(origOID);
    }

    /**
     * Returns false only when a primary provider exists for the binding and its source differs
     * from this operation's source; an existing exception or no provider yields true.
     */
    protected boolean verifyFromProvider(DOFObjectID oid, DOFInterfaceID iid) {
        if(exception != null)
            return true;
        OAPBinding binding = OAPBinding.create(oid, iid);
        OAPRouter router = (OAPRouter)this.getState().getCore().getRouter(OAPRouter.class);
        ProvideOperation provider = router.routeData.primaryProvider(getSecurityScope(), binding);
        if(provider == null)
            return true;
        OperationSource prSource = provider.getSource();
        if(this.getSource().isSameAs(prSource))
            return true;
        return false;
    }

    /**
     * Records a provider to exclude on the next forward. It returns false only for a local,
     * auto-excluding operation whose provider is already listed; in every other case it returns
     * true, and nothing is recorded when the operation is non-local, the ID is null or
     * auto-exclude is off.
     */
    protected boolean addToExclusionList(DOFObjectID pid) {
        if(!getState().isLocal() || pid == null)
            return true;
        if(!control.isAutoExclude())
            return true;
        synchronized(exclusionsMonitor) {
            if(nextProviderExclusions == null)
                nextProviderExclusions = new ArrayList<DOFObjectID>();
            if(!nextProviderExclusions.contains(pid)) {
                nextProviderExclusions.add(pid);
                return true;
            }
            return false;
        }
    }

    /**
     * With idx > 0 the binding comes from an alias read at that index, otherwise the interface ID
     * and object ID are read inline from the buffer.
     */
    protected OAPBinding getAliasedBinding(OAPOperation op, BufferedPacket bp, int idx)
            throws DOFMarshalException {
        OAPBinding retVal = null;
        if(idx > 0) {
            int aliasValue = AliasManager.readAlias(bp, idx);
            if(aliasValue == 0) // A zero alias value is interpreted as a request for a wild card match
                return OAPBinding.create(null, null);
            retVal = getState().getCore().getAliasManager().getLocalBinding(aliasValue);
            // A non-zero alias with no local binding cannot be decoded, so the packet is rejected
            // as a marshal error.
            if(retVal == null)
                throw new DOFMarshalException("No binding for alias " + aliasValue, null);
        } else {
            DOFInterfaceID iid = bp.getIID();
            DOFObjectID oid = bp.getOID();
            retVal = OAPBinding.create(oid, iid);
        }
        return retVal;
    }

    /**
     * Returns true when the provider is already acked or is excluded (the latter acks it), or when
     * the heuristic check passes. Otherwise it may sleep at random before returning false.
     */
    protected boolean handleCommandControl(DOFObjectID pid) {
        if(pid != null) {
            synchronized(exclusionsMonitor) {
                if(ackedProviders != null && ackedProviders.contains(pid))
                    return true;
                if(this.control.getProviderExclusions().contains(pid)) {
                    if(ackedProviders == null)
                        ackedProviders = new ArrayList<DOFObjectID>();
                    ackedProviders.add(pid);
                    return true;
                }
            }
        }
        // 32767 skips this check; 0 always returns true; otherwise a draw in 0..32766 below the
        // value returns true, so 16384 passes about half the time.
        if(control.getHeuristic() != 32767) {
            if(control.getHeuristic() == 0)
                return true;
            if(EncryptionUtil.getRandom().nextInt(32767) < control.getHeuristic())
                return true;
        }
        int sleepTime;
        int timeRemaining = getState().getTimeRemaining(false);
        // The random delay applies only on the first attempt with time left, and sleeps between 0
        // and timeRemaining - 1 ms; a draw of 0 skips sleeping, and interruption just ends the
        // wait.
        if(this.control.isDelay() && getState().getRetries() == 0 && timeRemaining > 0
                && (sleepTime = EncryptionUtil.getRandom().nextInt(timeRemaining)) > 0)
            try {
                Thread.sleep(sleepTime);
            } catch(InterruptedException e) {}
        return false;
    }

    /**
     * Builds an error reply in this operation's response state through the creator and feeds it
     * back through respond(), so the usual response filtering applies.
     */
    protected void throwApplicationError(ExceptionResponseCreator responseCreator, OALObject obj) {
        respond(responseCreator.createOperation(null, obj, getState().asResponse(),
                new DOFErrorException(10)));
    }

    /**
     * Maps a reply for the caller: null and CancelOperation yield null, and other replies pass
     * through unchanged. An ExceptionOperation is rebuilt through the creator, decoded against the
     * interface when local and passed on as its raw buffer otherwise.
     */
    protected DOFOperation resolve(DOFOperation responseOp, DOFInterface iface,
            ExceptionResponseCreator responseCreator) {
        if(responseOp == null)
            return null;
        if(responseOp instanceof ExceptionOperation) {
            ExceptionOperation exOp = (ExceptionOperation)responseOp;
            if(getState().isLocal())
                return responseCreator.createOperation(exOp.getPacketData(), null,
                		exOp.getState(), exOp.getException(iface));
            return responseCreator.createOperation(exOp.getState(), exOp.getBuffer());
        }
        if(responseOp instanceof CancelOperation)
            return null;
        return responseOp;
    }

    /**
     * Only while the control still has default settings: a non-unicast provider switches the
     * response level to SUCCESS so that respond() drops error replies. pid must be non-null.
     */
    protected void setDefaultResponseLevel(DOFObjectID pid) {
        if(!control.isDefault())
            return;
        if(!pid.isUnicast())
            control.setResponseLevel(DOFOperation.ResponseLevel.SUCCESS);
    }

    /**
     * Extendible operations queue completion; others keep the first exception and go through
     * asyncSetComplete(), which may still defer while acked providers are pending.
     */
    protected void complete(DOFException ex) {
        if(isExtendible)
            queueCompleteOperation(ex);

        else {
            if(exception == null)
                exception = ex;
            asyncSetComplete();
        }
    }

    /**
     * Returns true once asynchronous processing is submitted. It returns false either with
     * exception set (no target connection, or no route for a local or unicast request) or silently
     * when the operation is simply dropped.
     */
    protected boolean forward(DOFOperation.Control ctrl, PacketData data, OAPBinding binding,
    		ExceptionResponseCreator responseCreator) {
    	OALConnection connection = null;
    	// An explicit target connection bypasses routing; if the control names none, or no
    	// connection is found for it, routing below is used instead.
    	if(ctrl != null) {
    	    connection = getForwardConnection(ctrl);
        	if(connection != null) {
        		SharedConnection globalConnection = getState().getCore().resolve(connection);
        		if(globalConnection != null) {
        			setPending();
        			getThreadPool().submit(this.getAsyncProcessOperation(globalConnection));
        			return true;
        		} else {
        			exception = new DOFErrorException(263, "Target Connection not found");
        			return false;
        		}
        	}
    	}
        OAPRouter oapRouter = (OAPRouter)getRouter();
        OperationID opID = getState().getOperationID();
        // Routing needs the operation ID's source, so without an ID the operation is dropped
        // without an error.
        if(opID == null)
            return false;
        List<OperationProcessor> processors = getValidProcessors(oapRouter.routeData.forward(getSecurityScope(), binding, opID.getSourceID(), getSource()));
        if(processors.isEmpty()) {
            boolean flood = false;
            if(ctrl != null && ctrl.isFloodAllowed())
                flood = true;
            boolean isRouter = oapRouter.getCore().isRouter();
            boolean local = getState().isLocal();
            boolean error = false;
            // Flooding is permitted only for local operations or on a router core; it sends to all
            // potential providers, and finding none is an error only for local operations.
            if(flood && (local || isRouter)) {
                setIsFlooded();
                processors = getValidProcessors(oapRouter.routeData.potentialProviders(getSecurityScope(), getSource()));
                if(processors.isEmpty()) {
                    if(!local)
                        return false;
                    error = true;
                }
            } else {
                // Without flooding, a unicast request to a unicast binding with no route is an
                // error, while any non-unicast request is dropped quietly. With null data neither
                // check applies and the final error below is reached.
                if(data != null && data.requestType == DOFRequest.Type.UNICAST && binding.isUnicast())
                    error = true;
                if(data != null && data.requestType != DOFRequest.Type.UNICAST)
                    return false;
            }
            if(error && !getState().isCancelled()) {
                // Flooded operations that arrived from elsewhere fail quietly rather than
                // reporting an error.
                if(isFlooded() && !getState().isLocal())
                    return false;
                exception = new DOFErrorException(7);
                return false;
            }
        }
        // Exclusions gathered since the last forward replace the control's list and are then
        // cleared, even when there is no control to receive them.
        synchronized(exclusionsMonitor) {
            if(nextProviderExclusions != null && nextProviderExclusions.size() > 0) {
                if(ctrl != null) {
                    ctrl.clearProviderExclusions();
                    ctrl.addProviderExclusions(nextProviderExclusions);
                }
                nextProviderExclusions.clear();
            }
        }
        if(processors.size() > 0) {
            setPending();
            // Several processors mark the operation as flooded even when no flood was requested.
            if(processors.size() > 1)
                setIsFlooded();
            for(OperationProcessor processor : processors)
                getThreadPool().submit(this.getAsyncProcessOperation(processor));
            return true;
        }
        // Reached with no processors after the error checks above did not return, for example when
        // data is null.
        if(isFlooded() && !getState().isLocal())
            return false;
        exception = new DOFErrorException(7);
        return false;
    }

    /**
     * oid1 must be non-null with a non-broadcast base. A broadcast oid2 matches anything. A
     * broadcast base with attributes matches only when oid2 has the same number of attributes and
     * each of oid1's attributes equals oid2's attribute of that type. Any other oid2 must equal
     * oid1 exactly.
     */
    protected static boolean isCompatibleOID(DOFObjectID oid1, DOFObjectID oid2) {
        if(oid1 == null || oid1.getBase() == DOFObjectID.BROADCAST)
            throw new IllegalArgumentException("oid1 cannot be null or BROADCAST");
        if (oid2 == null)
            throw new IllegalArgumentException("oid2 cannot be null or BROADCAST");
        if (oid2.equals(DOFObjectID.BROADCAST))
            return true;

        if (oid2.getBase().equals(DOFObjectID.BROADCAST))
            if (oid1.getAttributes().size() != oid2.getAttributes().size())
                return false;
            else
                for (DOFObjectID.Attribute attribute1 : oid1.getAttributes()) {
                    DOFObjectID.Attribute attribute2 = oid2.getAttribute(attribute1.getType());
                    if (attribute2 == null || !attribute1.equals(attribute2))
                        return false;
                }
        else
            return oid1.equals(oid2);

        return true;
    }

    /**
     * Builds a new list keeping only processors compatible with this operation's security scope;
     * the input list is not changed.
     */
    private List<OperationProcessor> getValidProcessors(List<OperationProcessor> processors) {
        List<OperationProcessor> validProcessors = new ArrayList<OperationProcessor>();
        for(OperationProcessor op : processors)
            if(op.isCompatible(getSecurityScope()))
                validProcessors.add(op);
        return validProcessors;
    }

    protected static OALProviderInfo getProviderInfo(OALObject obj, PacketData data, DOFObjectID pid) {
    	return new OALProviderInfo(pid, getProviderNode(obj, data));
    }

    /**
     * Prefers the node recorded in the packet data; without data, a node is built from the object
     * alone.
     */
    protected static OALNode getProviderNode(OALObject obj, PacketData data) {
        if(data != null)
            return data.getNode();
        return new OALNode(obj, null);
    }

    @Override
    public void process(OALChannel channel) throws ProcessException {
        OALCore core = getState().getCore();
        if(DOF.Log.isLogTrace())
            DOF.Log.message("OAPOperation", DOF.Log.Level.TRACE,
                    "core=" + core + ", " + this + ": Forwarding on " + channel);
        try {
            if(!isForwardable(channel))
                return;
            PacketData data;
            if(getState().isCommand())
                data = getCommandPacketData(channel);
            else
                data = getResponsePacketData(channel);
            data.opClass = getClass();
            channel.getStack().sendApp(data);
        } catch(ProcessException x) {
            throw x;
        } catch(Exception x) {
            if(DOF.Log.isLogDebug())
                DOF.Log.message("OAPOperation", DOF.Log.Level.DEBUG,
                        "core=" + getState().getCore() + ", " + this + ": Error forwarding on " + channel, x);
        }
    }

    /**
     * Chooses the outbound scope for the operation's required permission, or the unsecure scope
     * when there is no authentication layer. A null scope means a rekey is in progress. A required
     * tunnel permission must resolve to a scope with IDs.
     */
    private PacketData getCommandPacketData(OALChannel channel)
            throws DOFSecurityException, DOFMarshalException, ProcessException {
        AuthenticationLayer authenticationLayer = channel.getStack().getAuthenticationLayer();
        OALBridge bridge = channel.getStack().bridge;

        OALSecurityScope opScope = getSecurityScope();
        OALSecurityScope channelScope = authenticationLayer != null?
                authenticationLayer.getOutboundScope(getRequiredOperationPermission()): OALCore.getUnsecureScope();
        if(channelScope == null)
            throw new RekeyProcessException("Rekey in progress.");
        if(getRequiredTunnelPermission(channel) != null &&
                !channel.getOutboundScope(getRequiredTunnelPermission(channel)).hasIDs())
            throw new DOFSecurityException("No tunnel permission.");
        boolean isBridged = bridge != null && !bridge.isPassThrough();
        OALSecurityScope.SendingScopePair pair = new OALSecurityScope.SendingScopePair(null, null);
        if(opScope == null || channelScope == null ||
                opScope.getDomainAlias() == null || channelScope.getDomainAlias() == null)
            throw new DOFSecurityException("opScope == null || channelScope == null || opScope.getDomainAlias() == null || channelScope.getDomainAlias() == null");
        else {
            // A bridge that is not pass-through sends with the channel scope directly; otherwise
            // the core computes the packet and remote scope pair, and null means the scopes are
            // incompatible.
            if(isBridged)
                pair = new OALSecurityScope.SendingScopePair(channelScope, null);
            else
                pair = OALSecurityScope.computeSendingScope(getState().getCore(), opScope, channelScope);
            if(pair == null)
                throw new DOFSecurityException("Internal Errror: Attempted to send on incompatible channel.");
        }
        PacketData data = new PacketData(getCommandOperationState(channel.getStack()));
        this.marshal(DOFMarshalContext.COMMAND, channel, data.raw);
        data.setNode(channel.getNode());
        data.pointScope = getSecurityScope();
        data.appVersion = 1;
        data.scope = pair.packetScope;
        data.remoteScope = pair.remoteScope;
        // Marked pending only after marshalling succeeded, so a failed marshal leaves the state
        // unchanged.
        setPending();
        return data;
    }

    /**
     * The command must have arrived as PacketData, because the reply is derived from it. That
     * packet's raw buffer is replaced before the reply is created.
     */
    private PacketData getResponsePacketData(OALChannel channel)
            throws DOFSecurityException, DOFMarshalException, ProcessException {
        OperationSource r = getCommandOperation().getSource();
        if(!(r instanceof PacketData))
            throw new DOFSecurityException("!(r instanceof PacketData)");
        PacketData data = (PacketData)r;
        AuthenticationLayer authenticationLayer = channel.getStack().getAuthenticationLayer();
        OALBridge bridge = channel.getStack().bridge;

        OALSecurityScope opScope = getSecurityScope() != null? getSecurityScope(): getCommandOperation().getSecurityScope();
        // Uses the complement of the command's required permission to select the outbound scope
        // for the reply.
        DOFPermissionSet requiredPermission = getCommandOperation().getRequiredOperationPermission().getComplement();
        OALSecurityScope channelScope = authenticationLayer != null? authenticationLayer.getOutboundScope(requiredPermission): OALCore.getUnsecureScope();
        if(channelScope == null)
            throw new RekeyProcessException("Rekey in progress.");
        boolean isBridged = bridge != null && !bridge.isPassThrough();
        OALSecurityScope packetScope = null;
        OALSecurityScope remoteScope = null;
        if(opScope == null || channelScope == null ||
                opScope.getDomainAlias() == null || channelScope.getDomainAlias() == null)
            throw new DOFSecurityException("opScope == null || channelScope == null || opScope.getDomainAlias() == null || channelScope.getDomainAlias() == null");
        else {
            // Scope order: bridged uses the channel scope; same domain alias uses the compatible
            // scope; a mismatch involving the unsecure scope fails; otherwise the reply tunnels
            // through the remote domain ID and carries the operation scope as remote scope.
            if(isBridged)
                packetScope = channelScope;
            else if(opScope.getDomainAlias().equals(channelScope.getDomainAlias()))
                packetScope = opScope.getCompatibleScope(channelScope);
            else if(opScope.equals(OALCore.getUnsecureScope()) || channelScope.equals(OALCore.getUnsecureScope()))
                throw new DOFSecurityException(getState().getCore().getName() + " - Attempted to send incompatible operation.");
            else {
                int rdid = getState().getCore().getDomainStore().getRDID(channelScope.getDomainAlias(), opScope.getDomainAlias());
                // -1 means the domain store knows no route between the two domains, so the reply
                // cannot be tunnelled.
                if(rdid == -1)
                    throw new DOFSecurityException(getState().getCore().getName() + " - Unknown rdid in " + channelScope + " for " + opScope);
                packetScope = authenticationLayer.getOutboundScope(new DOFPermission.TunnelDomain(rdid));
                remoteScope = opScope;
            }
        }
        data.raw = new BufferedPacket();
        data.pointScope = getSecurityScope();
        PacketData replyData = data.createResponse(channel.getCore(), data.raw);
        replyData.scope = packetScope;
        replyData.remoteScope = remoteScope;
        marshal(DOFMarshalContext.RESPONSE, null, replyData.raw);
        return replyData;
    }

    /**
     * Default handlers that do nothing; subclasses override the targets they handle.
     */
    public void process(OALSystem obj) throws ProcessException {
        return;
    }

    public void process(OALAuthenticator authenticator) throws ProcessException {
        return;
    }

    public void process(OALObject obj) throws ProcessException {
        return;
    }

    /**
     * Runs doProcess on the shared thread pool, whereas queueProcess uses the object's own task
     * queue.
     */
    protected final void poolProcess(final OALObject obj) {
        getThreadPool().submit(getAsyncProcess(obj));
    }

    protected final void queueProcess(final OALObject obj) {
        obj.getTaskQueue().submit(getAsyncProcess(obj));
    }

    /**
     * Wraps doProcess(obj) in a task named after the object's core so the work can be identified.
     */
    private NameableRunnable getAsyncProcess(final OALObject obj) {
        return new AsyncRunnable() {
            public void run() {
                doProcess(obj);
            }

            public String getName() {
                return obj.getCore().getName() + "-OAPOperation.getAsyncProcess";
            }
        };
    }

    public void doProcess(OALObject obj) {
        return;
    }

    /**
     * Returns null when the control names no target connection; forward() treats null as no target
     * and falls back to routing.
     */
    protected OALConnection getForwardConnection(DOFOperation.Control ctrl) {
    	if(ctrl.getTargetConnection() == null)
    		return null;
    	return getState().getCore().globalFactory.getOalConnection(ctrl.getTargetConnection());
    }

    /**
     * Equality and hashing stay with OALOperation; compareTo returns 0 for operations equal by
     * this test.
     */
    @Override
    public boolean equals(Object op) {
        return super.equals(op);
    }

    @Override
    public int hashCode() {
        return super.hashCode();
    }

    public int compareTo(OAPOperation op) {
        if(equals(op))
            return 0;
        // Operations without IDs come first and compare as equal to each other; the rest are
        // ordered by count.
        if(getState().getOperationID() == null)
            return op.getState().getOperationID() == null ? 0 : -1;
        if(op.getState().getOperationID() == null)
            return 1;
        // Integer.compare orders by count without subtraction overflow; counts 3 and 7 give a
        // negative result.
        return Integer.compare(getState().getOperationID().getCount(), op.getState().getOperationID().getCount());
    }
}
