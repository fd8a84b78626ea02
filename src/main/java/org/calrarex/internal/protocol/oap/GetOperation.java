/*
 * Carries an OAP property get, opcode 10, both as a command asking a provider for one property
 * item and as a response holding a value list, an exception or raw exception bytes. A local get is
 * built with an object, property and listener, marshalled as a command, and driven by update,
 * which forwards it and gathers responses until timeout, cancellation or enough responders. On the
 * provider side doProcess finds the provider for the interface and calls its listener with a
 * ProviderListener, whose respond methods wrap the outcome in response GetOperations. On the
 * requester side doProcess hands each response to the command's listener and decides when the
 * command is complete; getResult reads the first response.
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
import org.calrarex.oal.DOFValue;
import org.calrarex.oal.security.DOFPermission;
import org.calrarex.oal.security.DOFSecurityException;

/**
 * Get operation
 */
public final  class GetOperation extends OAPOperation.Result implements DOFOperation.Get,
        OAPOperation.ExceptionResponseCreator {
    /**
     * In the flags byte, command bits 6-7 hold the alias length and 0x20 marks a non-default
     * control; in a response 0x20 marks a provider ID.
     */
    public final static short OPCODE = 10;

    /**
     * Only set on responses, either built by a provider's respond or decoded from a RESPONSE
     * packet; null on commands.
     */
    private final OALValueList returnValue;
    private final DOFInterface.Property property;
    private final DOFObject object;
    private final int itemID;
    /**
     * Both permissions are computed on first request under cacheMonitor and reused afterwards; the
     * command one uses permission byte 4, the response one byte 8.
     */
    private DOFPermission cachedCommandPermission;
    private DOFPermission cachedResponsePermission;
    private final Object cacheMonitor = new Object();
    /**
     * Not final because update copies the command's interface ID into each response, which carries
     * none on the wire.
     */
    private DOFInterfaceID iid;
    /**
     * Counted on the command operation, one per processed response from a non-unicast target,
     * guarded by responseCountMonitor.
     */
    protected int responseCount = 0;
    protected final Object responseCountMonitor = new Object();
    private final DOFObject.GetOperationListener operationListener;
    /**
     * Raw bytes of a packet that failed to unmarshal; when set, a RESPONSE marshal copies them out
     * unchanged instead of encoding a value or exception.
     */
    private final BufferedPacket exception_wire;
    /**
     * Only the local command constructor takes this from its argument; every other constructor
     * sets false.
     */
    private final boolean isSubscribe;
    private final PacketData packetData;

    /**
     * Given to the provider's get listener as the request; each respond call wraps its outcome in
     * a new response GetOperation built on the command's response state and passes it to the
     * command's respond.
     */
    private static final class ProviderListener extends OALRequest implements DOFRequest.Get {
        private final GetOperation operation;
        private final OALObject oalObject;
        private final DOFInterface iface;
        private final boolean isSubscribe;

        ProviderListener(GetOperation operation, OALObject oalObject, DOFInterface iface, boolean isSubscribe) {
            // Shares the command's packet data and the object's core, so every response it creates
            // refers to the same packet data.
            super(operation.packetData, operation, oalObject.core);
            this.operation = operation;
            this.oalObject = oalObject;
            this.iface = iface;
            this.isSubscribe = isSubscribe;
        }

        public boolean isSubscribe() {
            return isSubscribe;
        }

        /**
         * The value is wrapped with the property's DOF type, and any failure there becomes
         * IllegalArgumentException; then the send-side data transform is applied, and if it fails
         * error 10 is sent instead of the value.
         */
        public void respond(final DOFValue value) {
            final DOFInterface.Property property = iface.getProperty(operation.getItemID());
            OALValueList list;
            try {
                list = new OALValueList(oalObject.core.getDOF().getState().isParameterValidation(),
                        property.getDOFType(), value);
            } catch (Exception e) {
                throw new IllegalArgumentException(e);
            }
            try {
                list.applyTransformToSendData(operation.getDataTransform(), iface.getInterfaceID());
            } catch (DOFErrorException exception) {
                operation.respond(new GetOperation(operation.packetData, oalObject, operation.getState().asResponse(), null,
                        new DOFErrorException(10, "DataTransform failed")));
                return;
            }
            operation.respond(new GetOperation(operation.packetData, oalObject, operation.getState().asResponse(), list,
                    null));
        }

        /**
         * The send transform is applied to the exception's value list first, and on failure error
         * 10 is sent in its place; a null exception is rejected with IllegalArgumentException.
         */
        public void respond(final DOFProviderException exception) {
            if (exception != null) {
                try {
                    oalObject.core.globalFactory.getProviderExceptionValueList(exception).applyTransformToSendData(
                            operation.getDataTransform(), iface.getInterfaceID());
                } catch (DOFErrorException e) {
                    operation.respond(new GetOperation(operation.packetData, oalObject, operation.getState().asResponse(),
                            null,
                            new DOFErrorException(10, "DataTransform failed")));
                    return;
                }
                operation.respond(new GetOperation(operation.packetData, oalObject, operation.getState().asResponse(),
                        null, exception));
            } else {
                throw new IllegalArgumentException("respond: exception == null");
            }
        }

        public void respond(final DOFErrorException exception) {
            if (exception != null) {
                // The exception goes through validateErrorException with the code set 2, 3, 4, 7
                // and 10, and whatever comes back is sent.
                final DOFErrorException e = validateErrorException(exception, new int[]{2, 3, 4, 7, 10});
                operation.respond(new GetOperation(operation.packetData, oalObject, operation.getState().asResponse(),
                        null, e));
            } else {
                throw new IllegalArgumentException("respond: exception == null");
            }
        }

        /**
         * Equal when the subscribe flags match and interface, object and operation are each equal
         * or both null; hashCode combines the same four fields.
         */
        public boolean equals(final Object o) {
            if (this == o)
                return true;
            if (o == null || getClass() != o.getClass())
                return false;
            final ProviderListener that = (ProviderListener) o;
            return isSubscribe == that.isSubscribe &&
                    !(iface != null ? !iface.equals(that.iface) : that.iface != null) &&
                    !(oalObject != null ? !oalObject.equals(that.oalObject) : that.oalObject != null) &&
                    !(operation != null ? !operation.equals(that.operation) : that.operation != null);

        }

        public int hashCode() {
            int result = operation != null ? operation.hashCode() : 0;
            result = 31 * result + (oalObject != null ? oalObject.hashCode() : 0);
            result = 31 * result + (iface != null ? iface.hashCode() : 0);
            result = 31 * result + (isSubscribe ? 1 : 0);
            return result;
        }
    }

    /**
     * Internal constructor for extracting this Operation from received byte stream
     *
     * @param state OALOperation.State
     * @param packet BufferedPacket
     */
    public GetOperation(OALOperation.State state, BufferedPacket packet) {
        // Only exception_wire carries data; every other field is null, zero or false, so a
        // RESPONSE marshal of this instance re-emits the raw bytes.
        super(state, null, null);
        // for handling unmarshal errors in Core
        exception_wire = packet;
        object = null;
        property = null;
        providerID = null;
        itemID = 0;
        iid = null;
        operationListener = null;
        returnValue = null;
        packetData = null;
        isSubscribe = false;
    }

    /**
     * Local Command Get Operation
     *
     * @param state            OALOperation.State
     * @param object           OALObject
     * @param property         DOFInterface.Property
     * @param control          DOFOperation.Control
     * @param operationListener DOFObject.GetOperationListener
     * @param isSubscribe      boolean
     * @param outScope         Object
     */
    public GetOperation(OALOperation.State state, OALObject object, DOFInterface.Property property, DOFOperation.Control control,
                        DOFObject.GetOperationListener operationListener, boolean isSubscribe, Object outScope) {
        super(state, object.getSystem().getOutboundScope(), outScope);
        this.object = object.getDOFObject();
        this.property = property;
        // The command stores a copy of the caller's control; without one the inherited control is
        // left as it is.
        if (control != null)
            this.control = new DOFOperation.Control(control); // store control object
        this.operationListener = operationListener;
        this.isSubscribe = isSubscribe;
        this.itemID = property.getItemID();
        iid = property.getInterfaceID();
        returnValue = null;
        exception_wire = null;
        packetData = null;
        oid = object.getObjectID();
        // The default response level is set from the object ID even when a control was passed in.
        setDefaultResponseLevel(oid);
    }

    /**
     * Local Response Get Operation
     *
     * @param packetData        PacketData
     * @param object            OALObject
     * @param state             OALOperation.State
     * @param returnValue       OALValueList
     * @param exception         DOFException
     */
    public GetOperation(PacketData packetData, OALObject object, OALOperation.State state,
                        OALValueList returnValue, DOFException exception) {
        // Both providerID and oid come from the answering object, so the response names its
        // source; a null object leaves both null.
        super(state, null, null);
        this.packetData = packetData;
        this.returnValue = returnValue;
        super.exception = exception;
        this.object = null;
        property = null;
        providerID = object != null ? object.objectID : null;
        itemID = 0;
        operationListener = null;
        exception_wire = null;
        oid = object != null ? object.objectID : null;
        iid = null;
        isSubscribe = false;
    }

    /**
     * Internal constructor for extracting this operation from received byte stream
     *
     * @param packetData PacketData
     * @param context DOFMarshalContext
     * @param channel Object
     * @param packet BufferedPacket
     */
    public GetOperation(final PacketData packetData, final DOFMarshalContext context, final Object channel,
                         final BufferedPacket packet)
            throws DOFMarshalException {
        super(packetData.opState, packetData.scope, context);
        this.packetData = packetData;
        object = null;
        property = null;
        operationListener = null;
        exception_wire = null;
        isSubscribe = false;
        if (DOF.Log.isLogTrace())
            DOF.Log.message("OAP.Get", DOF.Log.Level.TRACE,
                    "core=" + getState().getCore() + ", " + this + ": Unmarshalling context: " + context);
        // COMMAND decoding reads the flags byte, an optional control, the item ID, then an alias
        // or explicit binding.
        if (context == DOFMarshalContext.COMMAND) {
            // flags
            final int flags = packet.getByte();
            // Bits 6-7 give the alias mode for getAliasedBinding, matching getAliasLength(alias)
            // << 6 in marshal.
            final int aliasMode = (flags >> 6) & 3;
            // control
            if ((flags & 0x20) != 0) // new control
                control = new DOFOperation.Control(DOFMarshalContext.COMMAND, true, packet);
            itemID = packet.getCompressedShort();
            // handles both aliases and binding (interfaceID, objectID)
            final OAPBinding binding = getAliasedBinding(this, packet, aliasMode);
            // iid and oid come from the resolved alias or binding; the default response level is
            // applied only when flag 0x20 was clear, so a control decoded from the packet keeps
            // its own level.
            iid = binding.getInterfaceID();
            oid = binding.getObjectID();
            // set default control response level
            if ((flags & 0x20) == 0) // only if using default control
                setDefaultResponseLevel(oid);
            returnValue = null;
        } else if (context == DOFMarshalContext.RESPONSE) {
            // Responses carry no item ID or binding, only flags, an optional provider ID and the
            // value list.
            itemID = 0;
            iid = null;
            oid = null;
            // flags
            final int flags = packet.getByte();
            if ((flags & 0x20) != 0)
                providerID = packet.getOID();
            returnValue = new OALValueList(packet);
        } else {
            // Any context other than COMMAND or RESPONSE is rejected.
            throw new DOFMarshalException("Invalid context", null);
        }
    }

    /**
     * Implements Get
     *
     * @return DOFObject
     */
    public DOFObject getObject() {
        return object;
    }

    /**
     * Implements Get
     *
     * @return DOFInterface.Property
     */
    public DOFInterface.Property getProperty() {
        return property;
    }

    /**
     * Implements Get
     *
     * @return DOFOperation.Control
     */
    public DOFOperation.Control getControl() {
        return control;
    }

    /**
     * Implements Get
     *
     * @param timeout int
     * @return DOFResult
     * @throws org.calrarex.oal.DOFException
     */
    public DOFResult<DOFValue> waitResult(int timeout) throws DOFException {
        // Waits until acknowledged or the timeout passes, then reads the result, which throws if
        // no usable response has arrived.
        waitAcknowledged(timeout);
        return getResult();
    }

    /**
     * Implements ExceptionResponseCreator
     *
     * @param packetData PacketData
     * @param oalObject  OALObject
     * @param state      OALOperation.State
     * @param exception  DOFException
     * @return Operation
     */
    public OALOperation createOperation(final PacketData packetData, final OALObject oalObject,
                                         final OALOperation.State state, final DOFException exception) {
        // The exception is also stored on this operation, so a later getResult here with no first
        // response throws it.
        this.exception = exception;
        return new GetOperation(packetData, oalObject, state, null, exception);
    }

    public OALOperation createOperation(final OALOperation.State state, final BufferedPacket packet) {
        return new GetOperation(state, packet);
    }

    /**
     * An inbound permission failure on a locally created operation completes it with security
     * exception code 1; other cases go to the superclass.
     */
    public void permissionFailure(final boolean outbound) {
        if (!outbound && getState().isLocal())
            complete(new DOFSecurityException(1)); // return exception
        else
            super.permissionFailure(outbound); //continue calling up stack
    }

    /**
     * Implements OALOperation
     *
     * @param context DOFMarshalContext
     * @param outScope Object
     * @param channel  DOFPacket
     */
    public void marshal(final DOFMarshalContext context, final Object outScope, final DOFPacket channel)
            throws DOFMarshalException {
        final BufferedPacket packet = (BufferedPacket) channel;
        if (DOF.Log.isLogTrace())
            DOF.Log.message("OAP.Get", DOF.Log.Level.TRACE,
                    "core=" + getState().getCore() + ", " + this + ": Marshalling context: " + context);
        if (context == DOFMarshalContext.COMMAND) {
            // binding
            final int alias = getState().getCore().getAliasManager().getForeignAlias(OAPBinding.create(oid, iid),
                    (OALChannel) outScope);
            putAliasOrBinding(packet, alias, oid, iid);
            // body
            packet.putCompressedShort((short) itemID);
            // flag
            int flags = OPCODE | (AliasManager.getAliasLength(alias) << 6);
            // control
            if (!control.isDefault()) { // if control not default
                control.marshal(DOFMarshalContext.COMMAND, null, packet);
                flags |= 32;
            }
            packet.putByte(flags);
        } else if (context == DOFMarshalContext.RESPONSE) {
            // Raw undecodable bytes take priority, then a stored exception, else the value list
            // with an optional provider ID; with a provider ID the final flags byte is 10 | 32 =
            // 42.
            if (exception_wire != null) {
                packet.putByteArray(exception_wire);
            } else if (exception != null) {
                exception.marshal(context, oid, packet);
            } else {
                // body
                returnValue.marshal(context, outScope, packet);
                // flags
                int flags = 0;
                if (providerID != null) {
                    packet.putOID(providerID);
                    flags |= 32;
                }
                packet.putByte(OPCODE | flags);
            }
        }
    }

    /**
     * Implements OALOperation
     *
     * @param reason    OALOperation.UpdateType
     * @param operation DOFOperation
     */
    public void update(final UpdateType reason, final DOFOperation operation) {
        // For a command the property's interface is passed to resolve, which yields the matching
        // response GetOperation; the session for the target object is resolved before the reason
        // is handled.
        final GetOperation response = (GetOperation) resolve(operation, property == null ? null : property.getInterface(), this);
        if (DOF.Log.isLogTrace())
            DOF.Log.message("OAP.Get", DOF.Log.Level.TRACE, "core=" + getState().getCore() + ", " +
                    this + ": update reason: " + reason + ", response: " + response);
        resolveSession(oid);
        switch (reason) {
            case RETRY:
            case CREATED:
                // If forwarding fails the operation completes with whatever exception it holds; a
                // local operation that is afterwards neither complete nor pending completes with
                // error 256.
                if (!forward(control, packetData, OAPBinding.create(oid, iid), this)) {
                    complete(exception); // could not forward, so complete operation with created exception
                    return;
                }
                if (getState().isLocal() && (!isComplete()) && (!isPending())) {
                    complete(new DOFErrorException(256));
                }
                break;
            case RESPONSE:
                // A response whose provider ID fails the consistency check or is refused by
                // addToExclusionList is dropped without completing the command.
                response.iid = iid; // need to attach the interfaceID again
                if (!checkProviderIDConsistency(oid, response.providerID)) {
                    return;
                }
                if (!addToExclusionList(response.providerID)) {
                    return;
                }
                respond(response);
                break;
            case TIMEOUT:
                // With no response yet, error 264 is used when the operation was never
                // acknowledged and its acknowledgement deadline falls before its expiration,
                // otherwise 257; once any response has arrived a timeout completes with no
                // exception.
                if (getFirstResponse() == null) { // still waiting for first response
                    if (!isAcknowledged() && (getAckExpiration() < getState().getExpiration())) {
                        queueCompleteOperation(new DOFErrorException(264));
                    } else
                        queueCompleteOperation(new DOFErrorException(257));
                } else // responses received
                    complete(null);
                break;
            case CANCELLED:
                // The cancellation is forwarded before the operation completes with no exception.
                forward(control, packetData, OAPBinding.create(oid, iid), this);
                complete(null);
                break;
        }
    }

    public void process(OALObject oalObject) {
        poolProcess(oalObject);
    }

    /**
     * Command state runs on the provider side and response state on the requester side.
     */
    public void doProcess(OALObject oalObject) {
        if (DOF.Log.isLogTrace())
            DOF.Log.message("OAP.Get", DOF.Log.Level.TRACE,
                    "core=" + getState().getCore() + ", " + this +
                            ": Processing in " + oalObject + ", isComplete: " + isComplete());
        if (getState().isCommand()) { // command set
            // Returns quietly for an object without a provider listener for the interface, a
            // cancelled command, an incompatible object ID, or a command that handleCommandControl
            // queues or completes.
            final ProvideOperation provider = oalObject.getProvider(iid);
            if (provider == null || provider.getProviderOperationListener() == null)
                return;
            if (isCancelled()) {
                return;
            }
            if (!isCompatibleOID(oalObject.objectID, oid)) { // compatible?
                return;
            } else if (handleCommandControl(oalObject.objectID)) { // if queued or complete
                return;
            }
            try {

                // A missing item ID answers error 10 and a write-only property error 2; a readable
                // one goes to the provider's listener, and any exception thrown from that callback
                // answers error 10.
                final DOFInterface.Property property = provider.getInterface().getProperty(itemID);
                if (property == null) {
                    respond(new GetOperation(packetData, oalObject, getState().asResponse(), null,
                            new DOFErrorException(10, "ItemID Not Found")));
                } else if (property.isReadable()) {
                    new CallbackHandling.CallbackInvoker(getState().getCore(), "DOFObject.Provider.get") {
                        public void invoke() throws Exception {
                            provider.getProviderOperationListener().get(provider, new ProviderListener(GetOperation.this,
                                            oalObject, provider.getInterface(), isSubscribe),
                                    property);
                        }
                    }.tryCallbackThrow();
                } else {
                    respond(new GetOperation(packetData, oalObject, getState().asResponse(), null,
                            new DOFErrorException(2, "Cannot get a write-only property")));
                }
            } catch (Exception e) {
                respond(new GetOperation(packetData, oalObject, getState().asResponse(), null,
                        new DOFErrorException(10)));
            }
        } else { // response set
            // Works on the command this response belongs to; a missing providerID is filled from
            // the command object's ID before the listener sees it.
            final GetOperation op = (GetOperation) getCommandOperation();
            if (providerID == null && op.getObject().getObjectID() != null)
                providerID = op.getObject().getObjectID();
            // perform callback handling
            if (op.operationListener != null) {
                // The result is read first, so the listener gets either the value or the exception
                // getResult threw.
                DOFValue result = null;
                DOFException ex = null;
                try {
                    result = getResult().get();
                } catch (DOFException e) {
                    ex = e;
                }
                final OALProviderInfo pInfo = getProviderInfo(oalObject, packetData, providerID);
                final DOFValue finalResult = result;
                final DOFException finalException = ex;
                new CallbackHandling.CallbackInvoker(getState().getCore(), "DOFObject.GetOperationListener.getResult") {
                    public void invoke() throws Exception {
                        op.operationListener.getResult(op, pInfo, finalResult, finalException);
                    }
                }.tryCallback();
            }
            // A unicast target completes after its first response; otherwise each response raises
            // responseCount, a maximum of 0xFFFF means no limit, and with a maximum of 3 the third
            // response completes the command.
            if (op.oid.isUnicast()) {
                op.complete(null);
            } else {
                final boolean unlimited = op.control.getMaxResponderCount() == 0xFFFF;
                final boolean reached;
                synchronized (op.responseCountMonitor) {
                    op.responseCount++;
                    reached = !unlimited && op.responseCount == op.control.getMaxResponderCount();
                }
                if (reached)
                    op.complete(null);
            }
        }
    }

    public void doComplete(DOFException exception) {
        // The operation's own listener is passed, which is null on responses and on decoded
        // commands.
        super.asyncCompleteExtendible(exception, operationListener);
    }

    /**
     * getItemID
     *
     * @return int
     */
    public int getItemID() {
        return itemID;
    }

    /**
     * Delegates to the first response when there is one; otherwise throws a stored exception, else
     * decodes returnValue using the command's receive transform and property type. With neither,
     * it throws 257 once no time remains and 256 while time remains.
     */
    public DOFResult<DOFValue> getResult() throws DOFErrorException, DOFProviderException {

        // get result from first response
        if (getFirstResponse() != null) {
            return ((GetOperation) getFirstResponse()).getResult();
        }
        // if exception is set, throw it
        if (exception != null) {
            if (exception instanceof DOFErrorException)
                throw (DOFErrorException) exception;
            else
                throw (DOFProviderException) exception;
        }
        // get returnValue from the command operation
        final GetOperation commandOperation = (GetOperation) getCommandOperation();
        if (commandOperation != null && returnValue != null) {
            try {
                returnValue.applyTransformToReceiveData(commandOperation.getDataTransform(), iid);
            } catch (DOFErrorException e) {
                // A transform failure is rethrown as error 10 wrapping the cause.
                throw new DOFErrorException(10, "Data Transform failed", e);
            }
            return new OALResult<DOFValue>(providerID, returnValue.getValue(commandOperation.getProperty().getDOFType()),
                    getProviderNode(null, packetData));
        } //return or throw if has no return
        else if (getTimeRemaining() == 0)
            throw new DOFErrorException(257);
        else {
            throw new DOFErrorException(256);
        }
    }

    public DOFPermission getRequiredOperationPermission() {
        synchronized (cacheMonitor) {
            // Built once from the binding of oid and iid at that moment; later changes to either
            // are not reflected.
            if (cachedCommandPermission == null)
                cachedCommandPermission = OAPBinding.create(this.oid, this.iid).getPermission((byte) 4);
            return cachedCommandPermission;
        }
    }

    public DOFPermission getRequiredOperationPermission(final OALOperation operation) {
        // Only GetOperation instances get a response permission; any other operation class gets
        // null.
        if (operation.getClass() != GetOperation.class) {
            return null;
        }
        synchronized (cacheMonitor) {
            if (cachedResponsePermission == null) {
                // A unicast target uses its own ID, otherwise the responding operation's
                // providerID; the interface comes from this operation when it is a command, else
                // from its command operation or null, and the first result stays cached.
                final DOFObjectID oid = (this.oid != null && this.oid.isUnicast() ? this.oid :
                        ((GetOperation) operation).providerID);
                cachedResponsePermission = OAPBinding.create(oid, getState().isCommand() ? iid : (getCommandOperation() == null ? null :
                        ((GetOperation) getCommandOperation()).iid)).getPermission((byte) 8);
            }
            return cachedResponsePermission;
        }
    }

    /**
     * Adds object and property to the superclass hash; both are null on responses, so for them
     * equality rests on superclass fields alone.
     */
    public int hashCode() {
        int result = super.hashCode();
        result = 31 * result + (object == null ? 0 : object.hashCode());
        result = 31 * result + (property == null ? 0 : property.hashCode());
        return result;
    }

    public boolean equals(final Object o) {
        if (this == o)
            return true;
        if (!super.equals(o))
            return false;
        if (getClass() != o.getClass())
            return false;
        final GetOperation that = (GetOperation) o;
        if (object == null) {
            if (that.object != null)
                return false;
        } else if (!object.equals(that.object))
            return false;
        if (property == null) {
            if (that.property != null)
                return false;
        } else if (!property.equals(that.property))
            return false;
        return true;
    }

}
