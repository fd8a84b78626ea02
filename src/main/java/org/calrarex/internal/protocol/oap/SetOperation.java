/*
 * Carries a property set through its whole life: a local caller issues a command, a provider
 * handles it, and one or more providers answer with results. Four constructors build the different
 * forms: a locally initiated command, a command or response unmarshalled from a packet, a response
 * built by a provider, and a response that replays an exception already encoded on the wire. The
 * command is routed by update, and the receiving side handles it in doProcess, which calls the
 * provider's listener with a ProviderListener that sends the reply. Replies come back through
 * update and doProcess, which report each result to the caller's SetOperationListener and complete
 * the command once its responder limit is reached.
 */
package org.calrarex.internal.protocol.oap;

import org.calrarex.internal.core.CallbackHandling;
import org.calrarex.internal.core.OALChannel;
import org.calrarex.internal.core.OALObject;
import org.calrarex.internal.core.OALOperation;
import org.calrarex.internal.core.OALProviderInfo;
import org.calrarex.internal.core.OALRequest;
import org.calrarex.internal.core.OALResult;
import org.calrarex.internal.core.OALValueList;
import org.calrarex.internal.protocol.PacketData;
import org.calrarex.internal.util.BufferedPacket;
import org.calrarex.oal.DOF;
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
import org.calrarex.oal.DOFProviderException;
import org.calrarex.oal.DOFRequest;
import org.calrarex.oal.DOFResult;
import org.calrarex.oal.security.DOFPermission;
import org.calrarex.oal.security.DOFSecurityException;

/**
 * Sets a property on an object, and indicates if the set was successful.
 */
public final class SetOperation extends OAPOperation.Result implements DOFOperation.Set, OAPOperation.ExceptionResponseCreator {
    /**
     * The operation code for a set operation request
     */
    public static final short OPCODE = 20;

    /**
     * The next three fields are set only by the locally initiated and unmarshalled command
     * constructors; itemID and iid stay 0 and null on every response form.
     */
    private final DOFObject object;  // null on response
    private final DOFInterface.Property property; // null on response
    private final int itemID;
    private final DOFInterfaceID iid;
    private final OALValueList setValue;  // null on response
    /**
     * Set only on the locally initiated command; the response path reaches it through
     * getCommandOperation rather than through its own copy.
     */
    private final DOFObject.SetOperationListener operationListener;
    /**
     * Already encoded exception bytes; when non-null, marshal copies them into the response as
     * they are and skips all other response encoding.
     */
    private final BufferedPacket exception_wire;
    private PacketData packetData;
    private final OALObject oalObject;

    /**
     * Counts responses on the commanding operation when its target OID is not unicast; it is read
     * and updated only while holding responseCountMonitor.
     */
    protected int responseCount = 0;
    protected final Object responseCountMonitor = new Object();

    /**
     * Each permission is computed lazily on first request and then reused; both are guarded by
     * cacheMonitor.
     */
    private DOFPermission cachedCommandPermission;
    private DOFPermission cachedResponsePermission;
    private final Object cacheMonitor = new Object();

    /**
     * Constructor for a response carrying a wire-encoded exception
     */
    public SetOperation(OALOperation.State state, BufferedPacket exception_wire) {
        super(state, null, null);
        this.exception_wire = exception_wire;
        object = null;
        property = null;
        providerID = null;
        itemID = 0;
        iid = null;
        setValue = null;
        operationListener = null;
        packetData = null;
        oalObject = null;
    }

    /**
     * Locally initiated constructor
     */
    public SetOperation(OALOperation.State state, OALObject object, DOFInterface.Property property, DOFOperation.Control control,
            DOFObject.SetOperationListener operationListener, Object channel, OALValueList setValue) {
        // Dereferences object and property without a null check, so both are required for a
        // locally initiated set.
        super(state, object.getSystem().getOutboundScope(), channel);
        this.object = object.getDOFObject();
        this.property = property;
        if (control != null) {
            // Copies the caller's control; when none is given, the control field is left as the
            // superclass set it.
            this.control = new DOFOperation.Control(control);
        }
        this.operationListener = operationListener;
        this.setValue = setValue;
        itemID = property.getItemID();
        iid = property.getInterfaceID();
        exception_wire = null;
        packetData = null;
        oalObject = null;
        oid = object.getObjectID();
        // Applies the default response level for the target OID; the wire constructor does the
        // same only when the packet carries no control.
        setDefaultResponseLevel(oid);
    }

    /**
     * Remote response creator
     */
    public SetOperation(PacketData packetData, OALObject oalObject, OALOperation.State state, DOFException exception) {
        super(state, null, null);
        this.packetData = packetData;
        this.oalObject = oalObject;
        this.exception = exception;
        object = null;
        property = null;
        // The provider's own object ID becomes both providerID and oid, so a success response can
        // report which provider answered.
        providerID = (oalObject != null) ? oalObject.objectID : null;
        itemID = 0;
        iid = null;
        setValue = null;
        operationListener = null;
        exception_wire = null;
        oid = (oalObject != null) ? oalObject.objectID : null;
    }

    /**
     * Remote command/response
     */
    public SetOperation(PacketData packetData, DOFMarshalContext context, Object channel, BufferedPacket packet) throws DOFMarshalException {
        super(packetData.opState, packetData.scope, null);
        this.packetData = packetData;
        if (DOF.Log.isLogTrace()) {
            DOF.Log.message("OAP.set", DOF.Log.Level.TRACE, "core=" + this.getState().getCore() + ", " + this + ": Unmarshalling context: " + context);
        }
        operationListener =  null;
        exception_wire = null;
        oalObject = null;
        object = null;
        property = null;

        if (context == DOFMarshalContext.COMMAND) {
            int biByte = packet.getByte();
            // The top two bits give the binding index; for example 0x74 gives (0x74 & 0xC0) >> 6 =
            // 1, and bit 0x20 says that a control block follows.
            int bindingIndex = ((biByte & 0xC0) >> 6);

            if ((biByte & 0x20) != 0) {
                control = new DOFOperation.Control(DOFMarshalContext.COMMAND, Boolean.TRUE, packet);
            }

            // Read order is header byte, optional control, item ID, binding, then value list;
            // marshal writes the same fields in the reverse order.
            itemID = packet.getCompressedShort();
            OAPBinding fullBinding = getAliasedBinding(this, packet, bindingIndex);
            iid = fullBinding.getInterfaceID();
            oid = fullBinding.getObjectID();

            if ((biByte & 0x20) == 0) {
                setDefaultResponseLevel(oid);
            }

            setValue = new OALValueList(packet);

        } else if (context == DOFMarshalContext.RESPONSE) {
            // A response carries no item, interface or target OID; only an optional provider OID
            // follows the header byte.
            itemID = 0;
            iid = null;
            oid = null;
            int biByte = packet.getByte();

            if ((biByte & 0x20) != 0) {
                providerID = packet.getOID();
            }

            setValue = null;

        } else {
            // Any context other than command or response is rejected before the final fields are
            // assigned.
            throw new DOFMarshalException("Invalid context", null);
        }
    }

    @Override
    public DOFObject getObject() {
        return object;
    }

    @Override
    public DOFOperation.Control getControl() {
        return control;
    }

    @Override
    public DOFInterface.Property getProperty() {
        return property;
    }

    @Override
    public DOFResult<Void> waitResult(int timeoutMS) throws DOFException {
        // Blocks until acknowledgement or the timeout, then defers to getResult, which throws if
        // no successful result is available.
        waitAcknowledged(timeoutMS);
        return getResult();
    }

    @Override
    public OALOperation createOperation(PacketData packetData, OALObject oalObject, State state, DOFException exception) {
        // Returns a new provider response; the exception is also stored on the operation this is
        // called on.
        this.exception = exception;
        return new SetOperation(packetData, oalObject, state, exception);
    }

    @Override
    public OALOperation createOperation(State state, BufferedPacket packet) {
        return new SetOperation(state, packet);
    }

    @Override
    public void permissionFailure(boolean outbound) {
        // An inbound permission failure on a locally initiated set completes it with a security
        // error; every other case uses the superclass handling.
        if (outbound == false && getState().isLocal()) {
            complete(new DOFSecurityException(1));
        } else {
            super.permissionFailure(outbound);
        }
    }

    /**
     * Handed to the provider's set callback so the provider can answer once, with success, a
     * provider exception or an error.
     */
    private static final class ProviderListener extends OALRequest implements DOFRequest.Set {
        private static final int TIMEOUT = 30000;
        private final SetOperation operation;
        private final OALObject oalObject;

        ProviderListener(SetOperation setOperation, OALObject oalObject) {
            // Shares the command's packet data, so responses built here reply over the path the
            // command arrived on.
            super(setOperation.packetData, setOperation, oalObject.core);
            this.operation = setOperation;
            this.oalObject = oalObject;
        }

        @Override
        public void respond() {
            // A change event is raised only when the route data holds at least one subscription
            // for this object, interface and item within the command's security scope.
            boolean eventNeeded = !((OAPRouter)this.oalObject.core.getRouter(OAPRouter.class)).routeData.subscriptions(operation.getSecurityScope(), OAPBinding.create(oalObject.objectID, operation.iid), operation.itemID).isEmpty();
            int seqNum = 0;
            if (eventNeeded) {
                ProvideOperation provideOperation = oalObject.getProvider(operation.iid);
                if (provideOperation != null) {
                    // Bumps the property's sequence number so that subscribers can order changes;
                    // with no provider operation the change goes out with sequence 0.
                    seqNum = provideOperation.incPropertySequence(operation.itemID);
                }
                OALOperation.State state = new OALOperation.State(this.oalObject.core, this.oalObject, this.oalObject.core.createOperationID(), TIMEOUT);
                // The change event carries the value that was set, not a value read back from the
                // provider.
                ChangeOperation changeOperation = new ChangeOperation(state, this.operation.getSecurityScope(), this.operation.itemID, this.oalObject.objectID, this.operation.iid, seqNum, this.operation.setValue);
                this.oalObject.core.process(changeOperation);
            }
            // Success responses carry no exception; the response constructor fills in providerID
            // from the object.
            this.operation.respond(new SetOperation(this.operation.packetData, this.oalObject, this.operation.getState().asResponse(), null));
        }

        @Override
        public void respond(DOFProviderException exception) {
            if (exception == null) {
                throw new IllegalArgumentException("respond: exception == null");
            }
            try {
                // If applying the send data transform throws, the provider's exception is replaced
                // by error 10 "DataTransform failed".
                this.oalObject.core.globalFactory.getProviderExceptionValueList(exception).applyTransformToSendData(this.operation.getDataTransform(), this.operation.iid);
            } catch (DOFErrorException dOFErrorException) {
                this.operation.respond(new SetOperation(this.operation.packetData, this.oalObject, this.operation.getState().asResponse(), new DOFErrorException(10, "DataTransform failed")));
                return;
            }
            this.operation.respond(new SetOperation(this.operation.packetData, this.oalObject, this.operation.getState().asResponse(), exception));
        }

        @Override
        public void respond(DOFErrorException exception) {
            if (exception == null) {
                throw new IllegalArgumentException("respond: exception == null");
            }
            // Checks the error against the codes 2, 3, 4, 7 and 10 before it is sent.
            exception = this.validateErrorException(exception, new int[]{2, 3, 4, 7, 10});

            this.operation.respond(new SetOperation(this.operation.packetData, this.oalObject, this.operation.getState().asResponse(), exception));
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj) {
                return true;
            }
            if (obj == null || this.getClass() != obj.getClass()) {
                return false;
            }
            ProviderListener that = (ProviderListener)obj;
            // Two listeners are equal when both their object and their operation are equal, and
            // hashCode combines the same two fields.
            if (this.oalObject != null ? !this.oalObject.equals(that.oalObject) : that.oalObject != null) {
                return false;
            }
            if (this.operation != null ? !this.operation.equals(that.operation) : that.operation != null) {
                return false;
            }
            return true;
        }

        @Override
        public int hashCode() {
            int result = this.operation != null ? this.operation.hashCode() : 0;
            result = 31 * result + (this.oalObject != null ? this.oalObject.hashCode() : 0);
            return result;
        }
    };

    @Override
    public void setPacketData(PacketData packetData) {
        this.packetData = packetData;
    }

    @Override
    public void marshal(DOFMarshalContext context, Object channel, DOFPacket pkt) throws DOFMarshalException {
        BufferedPacket packet = (BufferedPacket)pkt;
        if (DOF.Log.isLogTrace()) {
            DOF.Log.message("OAP.Set", DOF.Log.Level.TRACE, "core=" + this.getState().getCore() + ", " + this + ": Marshalling context: " + context);
        }
        if (context == DOFMarshalContext.COMMAND) {
            // Fields go in reverse of the read order: value list, binding or alias, item ID,
            // optional control, and the header byte last.
            setValue.marshal(context, null, packet);
            // Gets the alias this channel uses for the binding; its length is packed into the top
            // two bits of the header byte.
            int alias = getState().getCore().getAliasManager().getForeignAlias(OAPBinding.create(oid, iid), (OALChannel) channel);
            OAPOperation.putAliasOrBinding(packet, alias, oid, iid);
            packet.putCompressedShort((short) itemID);

            // With an alias length of 1 this gives 0x14 | 0x40 = 0x54, and a non-default control
            // then adds 0x20 to give 0x74.
            int biByte = 0x14 | (AliasManager.getAliasLength(alias) << 6);

            // Assumes control is non-null here; a default control is not written, and the receiver
            // applies its default response level instead.
            if (control.isDefault() == false) {
                control.marshal(DOFMarshalContext.COMMAND, null, packet);
                biByte |= 0x20;
            }

            packet.putByte(biByte);

        } else if (context == DOFMarshalContext.RESPONSE) {
            if (exception_wire != null) {
                packet.putByteArray(exception_wire);
            } else {
                if (exception != null) {
                    // An exception response is marshalled by the exception itself, with the target
                    // OID passed along.
                    this.exception.marshal(context, oid, packet);
                } else {
                    int biByte = 0;

                    // The 0x20 bit tells the receiving constructor that a provider OID is present;
                    // without a providerID the header is just 0x14.
                    if (providerID != null) {
                        packet.putOID(providerID);
                        biByte |= 0x20;
                    }

                    packet.putByte(0x14 | biByte);
                }
            }
        }
    }

    @Override
    public void update(OALOperation.UpdateType reason, DOFOperation update) {
        // Resolves the update into a SetOperation response; the property's interface is passed
        // when this is the local command, and null otherwise.
        SetOperation response = (SetOperation) resolve(update, (property == null) ? null : property.getInterface(), this);
        if (DOF.Log.isLogTrace()) {
            DOF.Log.message("OAP.Set", DOF.Log.Level.TRACE, "core=" + this.getState().getCore() + ", " + this + ": update reason: " + reason + ", response: " + response);
        }
        resolveSession(oid);

        switch (reason) {
            case CREATED:
            case RETRY:
                // If forwarding fails, the operation completes at once with whatever exception is
                // stored.
                if (!forward(control, packetData, OAPBinding.create(oid, iid), this)) {
                    complete(exception);
                    return;
                }

                // A local set that was forwarded but left neither complete nor pending is closed
                // with error 256.
                if (getState().isLocal() && !isComplete() && !isPending()) {
                    complete(new DOFErrorException(256));
                }
                break;

            case RESPONSE:
                // A response is dropped if its provider ID disagrees with the target OID or if
                // addToExclusionList refuses it; only after both checks does respond run.
                if (!checkProviderIDConsistency(oid, response.providerID)) {
                    return;
                }

                if (!addToExclusionList(response.providerID)) {
                    return;
                }

                respond(response);
                break;

            case CANCELLED:
                // The cancellation is forwarded along the route first, and then the local
                // operation completes without an error.
                forward(control, packetData, OAPBinding.create(oid, iid), this);
                complete(null);
                break;

            case TIMEOUT:
                // With no response at all, the error depends on acknowledgement: an unacknowledged
                // operation whose acknowledgement deadline fell before its own expiration gets
                // 264, and every other case gets 257.
                if (getFirstResponse() == null) {
                    if (!isAcknowledged() && getAckExpiration() < getState().getExpiration()) {
                        queueCompleteOperation(new DOFErrorException(264));
                    } else {
                        queueCompleteOperation(new DOFErrorException(257));
                    }
                } else {
                    // If at least one response arrived, the timeout is a normal end and completes
                    // without an error.
                    complete(null);
                }
                break;
        }
    }

    @Override
    public void process(OALObject oalObject) {
        // Runs doProcess through the processing pool rather than on the caller's thread.
        poolProcess(oalObject);
    }

    @Override
    public void doProcess(OALObject oalObject) {
        if (DOF.Log.isLogTrace()) {
            DOF.Log.message("OAP.Set", DOF.Log.Level.TRACE, "core=" + this.getState().getCore() + ", " + this + ": Processing in " + oalObject + ", isComplete: " + this.isComplete());
        }

        if (getState().isCommand()) {
            ProvideOperation provideOperation = oalObject.getProvider(this.iid);

            // Without a provider listener for this interface the command is dropped with no
            // response.
            if (provideOperation == null || provideOperation.getProviderOperationListener() == null) {
                // Cannot process the operation without a provider listener
                return;
            }

            // A cancelled set is ignored
            if (!isCancelled()) {
                // Verify the commanded oid to the oid of the provider
                if (!OAPOperation.isCompatibleOID(oalObject.objectID, this.oid)) {
                    return;
                }

                // When handleCommandControl returns true, the command is not passed on to the
                // provider.
                if (handleCommandControl(oalObject.objectID)) {
                    return;
                }

                try {
                    // Each check that fails answers with an error response and stops: an unknown
                    // item gives error 10, and a read-only property gives error 2.
                    DOFInterface.Property currentProperty = provideOperation.getInterface().getProperty(itemID);
                    if (currentProperty == null) {
                        respond(new SetOperation(packetData, oalObject, getState().asResponse(), new DOFErrorException(10, "ItemID Not Found")));
                        return;
                    }
                    if (currentProperty.isWritable() == false) {
                        respond(new SetOperation(packetData, oalObject, getState().asResponse(), new DOFErrorException(2, "Cannot set a read-only property")));
                        return;
                    }
                    try {
                        // The received value is transformed in place before the listener reads it,
                        // and a transform failure becomes error 10 "DataTransform failed".
                        setValue.applyTransformToReceiveData(getDataTransform(), iid);
                        final CallbackHandling.CallbackInvoker callback = new CallbackHandling.CallbackInvoker(this.getState().getCore(), "DOFObject.Provider.set") {

                            @Override
                            public void invoke() throws Exception {
                                // The value is decoded with the property's declared type; the
                                // provider must answer through the ProviderListener it is given.
                                provideOperation.getProviderOperationListener().set(provideOperation, new ProviderListener(SetOperation.this, oalObject), currentProperty, setValue.getValue(currentProperty.getDOFType()));
                            }
                        };
                        callback.tryCallbackThrow();
                    } catch (DOFErrorException e) {
                        respond(new SetOperation(packetData, oalObject, getState().asResponse(), new DOFErrorException(10, "DataTransform failed")));
                    }
                } catch (Exception e) {
                    // Any other exception while looking up the property or invoking the callback
                    // becomes a bare error 10 response.
                    respond(new SetOperation(packetData, oalObject, getState().asResponse(), new DOFErrorException(10)));
                }
            }
        } else {
            // On the response side, results are reported against the originating command
            // operation, which holds the listener and the responder count.
            final SetOperation op = (SetOperation)getCommandOperation();
            // A response without a provider ID takes the object ID of the commanded object.
            if (providerID == null && op.getObject().getObjectID() != null) {
                providerID = op.getObject().getObjectID();
            }

            if (op.operationListener != null) {
                final OALProviderInfo pInfo = getProviderInfo(oalObject, packetData, providerID);

                final CallbackHandling.CallbackInvoker callback = new CallbackHandling.CallbackInvoker(this.getState().getCore(), "DOFObject.SetOperationListener.setResult") {

                    @Override
                    public void invoke() throws Exception {
                        op.operationListener.setResult(op, pInfo, exception);
                    }
                };
                callback.tryCallback();
            }

            // A unicast target expects one answer, so the first response completes the command.
            if (op.oid.isUnicast()) {
                op.complete(null);
            } else {
                // A maximum responder count of 65535 means no limit; otherwise, with a maximum of
                // 3, the third counted response completes the command.
                boolean unlimitedResponse = op.control.getMaxResponderCount() == 65535;
                // Count responses on the commanding operation,
                // and finalize if the limit is reached
                synchronized(op.responseCountMonitor) {
                    ++op.responseCount;
                    if (unlimitedResponse == false && op.responseCount == op.control.getMaxResponderCount()) {
                        op.complete(null);
                    }
                }
            }
        }
    }

    @Override
    public void doComplete(DOFException completionException) {
        // Delivers completion to the locally given listener; provider and wire response forms have
        // none.
        asyncCompleteExtendible(completionException, operationListener);
    }

    @Override
    public DOFResult<Void> getResult() throws DOFErrorException, DOFProviderException {
        // Checks in order: a first response is delegated to, then a stored exception is thrown,
        // then a response with a command returns the provider ID and node, and otherwise the error
        // reflects timeout (257) or no result yet (256).
        if (getFirstResponse() != null) {
            return ((SetOperation) getFirstResponse()).getResult();
        } else if (exception != null) {
            if (exception instanceof DOFErrorException) {
                throw (DOFErrorException) exception;
            } else {
                // Any stored exception that is not a DOFErrorException is cast to
                // DOFProviderException.
                throw (DOFProviderException) exception;
            }
        } else if ((SetOperation) getCommandOperation() != null) {
            return new OALResult<>(providerID, getProviderNode(oalObject, packetData));
        } else if (getTimeRemaining() == 0) {
            throw new DOFErrorException(257);
        } else {
            throw new DOFErrorException(256);
        }
    }

    @Override
    public DOFPermission getRequiredOperationPermission() {
        synchronized (cacheMonitor) {
            if (cachedCommandPermission == null) {
                // Command permission for the target binding, using action byte 2.
                cachedCommandPermission = OAPBinding.create(oid, iid).getPermission((byte) 2);
            }
            return cachedCommandPermission;
        }
    }

    @Override
    public DOFPermission getRequiredOperationPermission(OALOperation responseType) {
        // Only SetOperation responses need a permission here; any other response type needs none.
        if (responseType.getClass() != SetOperation.class) {
            return null;
        }
        // Note: if the oid is unicast, use it, otherwise use the
        // provider ID of the response
        synchronized (cacheMonitor) {
            if (cachedResponsePermission == null) {
                // A unicast target is used as it stands; otherwise the response's provider ID
                // stands in for the responder.
                DOFObjectID respondAsOID = oid != null && oid.isUnicast() ? oid : ((SetOperation)responseType).providerID;
                DOFInterfaceID respondAsIID = null;
                if (getState().isCommand()) {
                    respondAsIID = iid;
                } else {
                    respondAsIID = getCommandOperation() == null ? null : ((SetOperation) getCommandOperation()).iid;
                }
                // Computed on the first call and reused for later calls, whatever response they
                // pass, using action byte 8.
                cachedResponsePermission = OAPBinding.create(respondAsOID, respondAsIID).getPermission((byte) 8);
            }
            return cachedResponsePermission;
        }
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = super.hashCode();
        // Adds object and property to the superclass hash; both are null on responses, which
        // leaves the superclass value.
        result = prime * result + ((object == null) ? 0 : object.hashCode());
        result = prime * result + ((property == null) ? 0 : property.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!super.equals(obj)) {
            return false;
        }
        // Runs after super.equals, so the class check here relies on the superclass to have
        // handled a null argument.
        if (getClass() != obj.getClass()) {
            return false;
        }
        SetOperation other = (SetOperation) obj;
        if (object == null) {
            if (other.object != null) {
                return false;
            }
        } else if (!object.equals(other.object)) {
            return false;
        }
        if (property == null) {
            if (other.property != null) {
                return false;
            }
        } else if (!property.equals(other.property)) {
            return false;
        }
        return true;
    }
}
