/*
 * Implements the OAP invoke operation, in four forms chosen by constructor: a local command
 * holding the method, target object, listener and input values; a provider-side response holding
 * output values or an exception; an operation unmarshalled from a packet as command or response;
 * and one that replays an already encoded exception. On the provider side, doProcess finds the
 * object's provider for the interface, transforms the inputs and calls the provider's listener
 * with a ProviderListener, which wraps each reply in a response InvokeOperation. On the requester
 * side, update forwards, times out or accepts responses, and doProcess hands each result to the
 * command's listener and counts responses to decide when the command is complete. getResult reads
 * from the first response when there is one, so values, provider ID and interface flow from
 * response to command.
 */
package org.calrarex.internal.protocol.oap;

import java.util.ArrayList;
import java.util.List;

import org.calrarex.internal.core.CallbackHandling;
import org.calrarex.internal.core.OALChannel;
import org.calrarex.internal.core.OALObject;
import org.calrarex.internal.core.OALOperation;
import org.calrarex.internal.core.OALProviderInfo;
import org.calrarex.internal.core.OALRequest;
import org.calrarex.internal.core.OALResult;
import org.calrarex.internal.core.OALSecurityScope;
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
 * Invocation send operation
 */
public final class InvokeOperation extends OAPOperation.Result implements DOFOperation.Invoke, OAPOperation.ExceptionResponseCreator {
    public static final short OPCODE = 12;
    /**
     * Index of the invoked method within its interface; it is 0 on every response form, because
     * responses carry no item ID.
     */
    private final int itemID;
    /**
     * Not final because update copies the command's interface ID onto an incoming response, which
     * the response wire format does not carry.
     */
    private DOFInterfaceID iid;
    private final OALValueList inParams;
    /**
     * Computed on first use in getRequiredOperationPermission() and guarded by cacheMonitor.
     */
    private DOFPermission cachedCommandPermission;
    /**
     * Given to the provider's invoke callback. Each respond overload builds a response
     * InvokeOperation bound to the same packet data and object, and passes it to the command
     * operation's respond.
     */
    private static final class ProviderListener extends OALRequest implements DOFRequest.Invoke {
        private final InvokeOperation operation;
        private final OALObject oalObject;
        private final DOFInterface iface;
        ProviderListener(final InvokeOperation _operation, final OALObject _oalObject, final DOFInterface _iface) {
            super(_operation.packetData, _operation, _oalObject.core);
            operation = _operation;
            oalObject = _oalObject;
            iface = _iface;
        }
        @Override
        public void respond(final DOFValue... values) {
            final List<DOFValue> list = new ArrayList<DOFValue>();
            if (values != null) {
                for (final DOFValue val : values) {
                    list.add(val);
                }
            }
            respond(list);
        }
        @Override
        public void respond(final List<DOFValue> values) {
            if (values == null) {
                throw new IllegalArgumentException("Return: values == null");
            }
            OALValueList valueList;
            final DOFInterface.Method method = iface.getMethod(operation.getItemID());
            try {
                // The boolean from the DOF state turns parameter validation on or off against the
                // method's output parameters. A construction failure is thrown back to the
                // provider as IllegalArgumentException; no response is sent.
                valueList = new OALValueList(oalObject.core.getDOF().getState().isParameterValidation(), method.getOutputParameters(), values);
            } catch (final Exception ex) {
                throw new IllegalArgumentException(ex);
            }
            try {
                // If the send transform fails, an error 10 "DataTransform failed" response is sent
                // in place of the values.
                valueList.applyTransformToSendData(operation.getDataTransform(), iface.getInterfaceID());
            } catch (final DOFErrorException ex) {
                operation.respond(new InvokeOperation(operation.packetData, oalObject, operation.getState().asResponse(), null, new DOFErrorException(10, "DataTransform failed")));
                return;
            }
            operation.respond(new InvokeOperation(operation.packetData, oalObject, operation.getState().asResponse(), valueList, null));
        }
        @Override
        public void respond(final DOFProviderException exception) {
            if (exception == null) {
                throw new IllegalArgumentException("respond: exception == null");
            }
            {
                OALValueList valueList;
                try {
                    // The converted list is not kept. It is built and transformed here, and if the
                    // transform throws, an error 10 response replaces the provider exception.
                    valueList = oalObject.core.globalFactory.getProviderExceptionValueList(exception);
                    valueList.applyTransformToSendData(operation.getDataTransform(), iface.getInterfaceID());
                } catch (final DOFErrorException ex) {
                    operation.respond(new InvokeOperation(operation.packetData, oalObject, operation.getState().asResponse(), null, new DOFErrorException(10, "DataTransform failed")));
                    return;
                }
            }
            operation.respond(new InvokeOperation(operation.packetData, oalObject, operation.getState().asResponse(), null, exception));
        }
        @Override
        public void respond(final DOFErrorException exception) {
            if (exception == null) {
                throw new IllegalArgumentException("respond: exception == null");
            }
            // The codes 2, 3, 4, 7 and 10 are passed to validateErrorException, and whatever it
            // returns is the exception that is sent.
            final DOFErrorException ex = validateErrorException(exception, new int[] { 2, 3, 4, 7, 10 });
            operation.respond(new InvokeOperation(operation.packetData, oalObject, operation.getState().asResponse(), null, ex));
        }
        @Override
        public boolean equals(final Object obj) {
            if (this == obj) {
                return true;
            }
            if (obj == null || getClass() != obj.getClass()) {
                return false;
            }
            final ProviderListener that = (ProviderListener) obj;
            if (iface != null ? !iface.equals(that.iface) : that.iface != null) {
                return false;
            }
            if (oalObject != null ? !oalObject.equals(that.oalObject) : that.oalObject != null) {
                return false;
            }
            if (operation != null ? !operation.equals(that.operation) : that.operation != null) {
                return false;
            }
            return true;
        }
        @Override
        public int hashCode() {
            int result = operation != null ? operation.hashCode() : 0;
            result = 31 * result + (oalObject != null ? oalObject.hashCode() : 0);
            result = 31 * result + (iface != null ? iface.hashCode() : 0);
            return result;
        }
    }
    /**
     * Counts the responses received by a multicast command. It is only read or changed while
     * holding responseCountMonitor, from doProcess on response operations.
     */
    protected int responseCount = 0;
    protected final Object responseCountMonitor = new Object();
    private final DOFObject.InvokeOperationListener operationListener;
    private final OALValueList outParams;
    /**
     * Exception bytes that are already encoded; marshal writes them out unchanged as the response
     * body.
     */
    private final BufferedPacket exception_wire;
    private final PacketData packetData;
    private final OALObject o;
    private final DOFObject object;
    private final DOFInterface.Method method;
    /**
     * Filled by the first call to getRequiredOperationPermission(OALOperation) and then reused.
     */
    private DOFPermission cachedResponsePermission;
    private final Object cacheMonitor = new Object();
    /**
     * Replay form, built by createOperation(State, BufferedPacket). Every field except state and
     * the encoded bytes is null or 0.
     */
    public InvokeOperation(final OALOperation.State _state, final BufferedPacket _exception_wire) {
        super(_state, null, null);
        exception_wire = _exception_wire;
        object = null;
        method = null;
        providerID = null;
        itemID = 0;
        iid = null;
        inParams = null;
        operationListener = null;
        outParams = null;
        packetData = null;
        o = null;
    }
    /**
     * Local command form. _method and _object must be non-null, since both are dereferenced. The
     * control is copied only when one is given, and the response level is defaulted from the
     * target OID.
     */
    public InvokeOperation(final OALOperation.State _state, final OALSecurityScope _scope, final DOFInterface.Method _method, final DOFOperation.Control _control, final DOFObject.InvokeOperationListener _listener, final Object _context, final DOFObject _object, final OALValueList _data) {
        super(_state, _scope, _context);
        method = _method;
        if (_control != null) {
            control = new DOFOperation.Control(_control);
        }
        operationListener = _listener;
        object = _object;
        inParams = _data;
        itemID = method.getItemID();
        iid = _method.getInterfaceID();
        outParams = null;
        exception_wire = null;
        packetData = null;
        o = null;
        oid = object.getObjectID();
        setDefaultResponseLevel(oid);
    }
    /**
     * Provider-side response form. Both providerID and oid take the object's ID, and both stay
     * null when _o is null.
     */
    public InvokeOperation(final PacketData _packetData, final OALObject _o, final OALOperation.State _state, final OALValueList _outParams, final DOFException _exception) {
        super(_state, null, null);
        packetData = _packetData;
        o = _o;
        outParams = _outParams;
        exception = _exception;
        object = null;
        method = null;
        providerID = (_o != null) ? _o.objectID : null;
        itemID = 0;
        iid = null;
        inParams = null;
        operationListener = null;
        exception_wire = null;
        oid = ((_o != null) ? _o.objectID : null);
    }
    /**
     * Reads a command or a response from byteReader, according to context.
     */
    public InvokeOperation(final PacketData _packetData, final DOFMarshalContext context, final Object source, final BufferedPacket byteReader) throws DOFMarshalException {
        super(_packetData.opState, _packetData.scope, context);
        packetData = _packetData;
        operationListener = null;
        exception_wire = null;
        o = null;
        object = null;
        method = null;
        if (DOF.Log.isLogTrace()) {
            DOF.Log.message("OAP.Invoke", DOF.Log.Level.TRACE, "core=" + getState().getCore() + ", " + this + ": Unmarshalling context: " + context);
        }
        if (context == DOFMarshalContext.COMMAND) {
            // The two top bits hold the alias length in bytes, and bit 0x20 says a control block
            // follows. For example, flag 0x6C gives (0x6C & 0xC0) >> 6 = 1 and has 0x20 set.
            final int flag = byteReader.getByte();
            final int aliasLenBytes = (flag & 0xC0) >> 6;
            if ((flag & 0x20) != 0x0) {
                control = new DOFOperation.Control(DOFMarshalContext.COMMAND, true, byteReader);
            }
            // Fields are read in the order flag, optional control, item ID, alias or binding, then
            // input values.
            itemID = byteReader.getCompressedShort();
            final OAPBinding binding = getAliasedBinding(this, byteReader, aliasLenBytes);
            iid = binding.getInterfaceID();
            oid = binding.getObjectID();
            // The default response level applies only when the packet carried no explicit control.
            if ((flag & 0x20) == 0x0) {
                setDefaultResponseLevel(oid);
            }
            inParams = new OALValueList(byteReader);
            outParams = null;
        } else {
            // Any context other than COMMAND or RESPONSE is rejected.
            if (context != DOFMarshalContext.RESPONSE) {
                throw new DOFMarshalException("Invalid context", null);
            }
            itemID = 0;
            iid = null;
            oid = null;
            inParams = null;
            final int flag = byteReader.getByte();
            // In a response, bit 0x20 means the provider's OID follows the flag byte.
            if ((flag & 0x20) != 0x0) {
                providerID = byteReader.getOID();
            }
            outParams = new OALValueList(byteReader);
        }
    }
    @Override
    public DOFObject getObject() {
        return object;
    }
    @Override
    public DOFInterface.Method getMethod() {
        return method;
    }
    @Override
    public DOFOperation.Control getControl() {
        return control;
    }
    @Override
	public DOFResult<List<DOFValue>> waitResult(final int ticks) throws DOFException {
        // Waits up to ticks for acknowledgement, then returns or throws whatever getResult()
        // yields.
        waitAcknowledged(ticks);
        return getResult();
    }
    @Override
    public OALOperation createOperation(final PacketData _packetData, final OALObject _object, final OALOperation.State _state, final DOFException exception) {
        // Also stores the exception on this operation, and returns a provider-side response that
        // has no values.
        this.exception = exception;
        return new InvokeOperation(_packetData, _object, _state, null, exception);
    }
    @Override
    public OALOperation createOperation(final OALOperation.State _state, final BufferedPacket byteReader) {
        return new InvokeOperation(_state, byteReader);
    }
    @Override
    public void permissionFailure(final boolean securityException) {
        // A local failure that is not a security exception completes with DOFSecurityException(1).
        // Every other case goes to the superclass.
        if (!securityException && getState().isLocal()) {
            complete(new DOFSecurityException(1));
        } else {
            super.permissionFailure(securityException);
        }
    }
    @Override
    public void marshal(final DOFMarshalContext context, final Object source, final DOFPacket _buff) throws DOFMarshalException {
        final BufferedPacket buff = (BufferedPacket) _buff;
        if (DOF.Log.isLogTrace()) {
            DOF.Log.message("OAP.Invoke", DOF.Log.Level.TRACE, "core=" + getState().getCore() + ", " + this + ": Marshalling context: " + context);
        }
        // Fields are put in the reverse of the order the unmarshalling constructor reads them, so
        // the flag byte is written last.
        if (context == DOFMarshalContext.COMMAND) {
            inParams.marshal(context, null, buff);
            final int alias = getState().getCore().getAliasManager().getForeignAlias(OAPBinding.create(oid, iid), (OALChannel) source);
            putAliasOrBinding(buff, alias, oid, iid);
            buff.putCompressedShort((short) itemID);
            // The alias length goes in bits 6 and 7. For alias length 2 the flag is 0xC | 0x80 =
            // 0x8C, and a non-default control raises it to 0xAC.
            int flag = 0xC | (AliasManager.getAliasLength(alias) << 6);
            if (!control.isDefault()) {
                control.marshal(DOFMarshalContext.COMMAND, null, buff);
                flag |= 0x20;
            }
            buff.putByte(flag);
        } else if (context == DOFMarshalContext.RESPONSE) {
            // The response body is chosen in this order: encoded exception bytes, then the
            // exception object, then the output values with an optional provider OID and a flag.
            if (exception_wire != null) {
                buff.putByteArray(exception_wire);
            } else if (exception != null) {
                exception.marshal(context, oid, buff);
            } else {
                outParams.marshal(context, null, buff);
                int flag2 = 0;
                if (providerID != null) {
                    buff.putOID(providerID);
                    flag2 |= 0x20;
                }
                buff.putByte(0xC | flag2);
            }
        }
    }
    @Override
    public void update(final OALOperation.UpdateType reason, final DOFOperation response) {
        final InvokeOperation operation = (InvokeOperation) resolve(response, (method == null) ? null : method.getInterface(), this);
        if (DOF.Log.isLogTrace()) {
            DOF.Log.message("OAP.Invoke", DOF.Log.Level.TRACE, "core=" + getState().getCore() + ", " + this + ": update reason: " + reason + ", response: " + operation);
        }
        resolveSession(oid);
        switch (reason) {
            case CANCELLED: {
                // A cancellation is forwarded, and the operation then completes with no error.
                forward(control, packetData, OAPBinding.create(oid, iid), this);
                complete(null);
                break;
            }
            case TIMEOUT: {
                // If nothing has arrived, the operation fails with 257 when it was acknowledged or
                // its ack expiry is not before its expiration, and with 264 otherwise. If at least
                // one response arrived, it completes normally.
                if (getFirstResponse() == null) {
                    if (isAcknowledged() || getAckExpiration() >= getState().getExpiration()) {
                        queueCompleteOperation(new DOFErrorException(257));
                    } else {
                        queueCompleteOperation(new DOFErrorException(264));
                    }
                } else {
                    complete(null);
                }
                break;
            }
            case CREATED:
            case RETRY:
                // If forwarding fails, the operation completes with whatever exception is stored.
                // A local operation that is neither complete nor pending after forwarding
                // completes with 256.
                if (!forward(control, packetData, OAPBinding.create(oid, iid), this)) {
                    complete(exception);
                    return;
                }
                if (getState().isLocal() && !isComplete() && !isPending()) {
                    complete(new DOFErrorException(256));
                    break;
                }
                break;
            case RESPONSE: {
                // The response gets the command's interface ID, which getResult and the permission
                // lookup need. It is dropped if the provider ID check fails or if
                // addToExclusionList returns false.
                operation.iid = iid;
                if (!checkProviderIDConsistency(oid, operation.providerID)) {
                    return;
                }
                if (!addToExclusionList(operation.providerID)) {
                    return;
                }
                respond(operation);
                break;
            }
        }
    }
    @Override
    public void process(final OALObject o) {
        // The real work is in doProcess; this only hands the object to poolProcess.
        poolProcess(o);
    }
    @Override
    public void doProcess(final OALObject o) {
        if (DOF.Log.isLogTrace()) {
            DOF.Log.message("OAP.Invoke", DOF.Log.Level.TRACE, "core=" + getState().getCore() + ", " + this + ": Processing in " + o + ", isComplete: " + isComplete());
        }
        // On the command side, nothing happens if the object has no provider or no provider
        // listener for the interface, if the operation is cancelled, if the OIDs are incompatible,
        // or if handleCommandControl returns true.
        if (getState().isCommand()) {
            final ProvideOperation provider = o.getProvider(iid);
            if (provider == null || provider.getProviderOperationListener() == null) {
                return;
            }
            if (!isCancelled()) {
                if (!isCompatibleOID(o.objectID, oid)) {
                    return;
                }
                if (!handleCommandControl(o.objectID)) {
                    try {
                        // An unknown item ID gets an error 10 "ItemID Not Found" response. Any
                        // exception that escapes the lookup or the callback invoker gets a bare
                        // error 10 response.
                        final DOFInterface.Method method = provider.getInterface().getMethod(itemID);
                        if (method != null) {
                            try {
                                // The inputs are transformed before the provider sees them. If the
                                // transform fails, an error 10 "DataTransform failed" response is
                                // sent.
                                inParams.applyTransformToReceiveData(getDataTransform(), iid);
                                new CallbackHandling.CallbackInvoker(getState().getCore(), "DOFObject.Provider.invoke") {
                                    @Override
									public void invoke() throws Exception {
                                        provider.getProviderOperationListener().invoke(provider, new ProviderListener(InvokeOperation.this, o, method.getInterface()), method, InvokeOperation.this.inParams.getList(method.getInputParameters()));
                                    }
                                }.tryCallbackThrow();
                            } catch (final DOFErrorException dfex) {
                                respond(new InvokeOperation(packetData, o, getState().asResponse(), null, new DOFErrorException(10, "DataTransform failed")));
                            }
                        } else {
                            respond(new InvokeOperation(packetData, o, getState().asResponse(), null, new DOFErrorException(10, "ItemID Not Found")));
                        }
                    } catch (final Exception cgex) {
                        respond(new InvokeOperation(packetData, o, getState().asResponse(), null, new DOFErrorException(10)));
                    }
                }
            }
        } else {
            // On the response side, this runs on the response and acts on its command. If the
            // response has no provider ID, it takes the ID of the command's target object.
            final InvokeOperation op = (InvokeOperation) getCommandOperation();
            if (providerID == null && op.getObject().getObjectID() != null) {
                providerID = op.getObject().getObjectID();
            }
            if (op.operationListener != null) {
                List<DOFValue> resList = null;
                DOFException exception2 = null;
                try {
                    // getResult either returns the values or throws. The listener receives both,
                    // one of them null.
                    resList = (List<DOFValue>) getResult().get();
                } catch (final DOFException ex) {
                    exception2 = ex;
                }
                final OALProviderInfo pInfo = getProviderInfo(o, packetData, providerID);
                final List<DOFValue> finalResList = resList;
                final DOFException finalException2 = exception2;
                new CallbackHandling.CallbackInvoker(getState().getCore(), "DOFObject.InvokeOperationListener.invokeResult") {
                    @Override
					public void invoke() throws Exception {
                        op.operationListener.invokeResult(op, pInfo, finalResList, finalException2);
                    }
                }.tryCallback();
            }
            // A unicast target completes after the first response. A multicast target counts
            // responses, where 65535 means no limit; otherwise it completes when the count reaches
            // the maximum, so with a maximum of 3 the third response completes it.
            if (op.oid.isUnicast()) {
                op.complete(null);
            } else {
                final boolean isUnlimitedResponders = op.control.getMaxResponderCount() == 65535;
                synchronized (op.responseCountMonitor) {
                    ++op.responseCount;
                    if (!isUnlimitedResponders && op.responseCount == op.control.getMaxResponderCount()) {
                        op.complete(null);
                    }
                }
            }
        }
    }
    @Override
    public void doComplete(final DOFException exception) {
        asyncCompleteExtendible(exception, operationListener);
    }
    public int getItemID() {
        return itemID;
    }
    @SuppressWarnings("unchecked")
	@Override
	public DOFResult<List<DOFValue>> getResult() throws DOFErrorException, DOFProviderException {
        // Once a response exists, the command delegates to it. On a response, a stored exception
        // is thrown as the error or provider exception it is. Output values are transformed with
        // the command's transform and typed by the command method's output parameters. With no
        // data, the result is error 257 when no time remains and 256 otherwise.
        if (getFirstResponse() != null) {
            return (DOFResult<List<DOFValue>>) ((InvokeOperation)getFirstResponse()).getResult();
        }
        if (exception != null) {
            if (exception instanceof DOFErrorException) {
                throw (DOFErrorException) exception;
            }
            throw (DOFProviderException) exception;
        } else {
            final InvokeOperation op = (InvokeOperation) getCommandOperation();
            if (op != null && outParams != null) {
                try {
                    outParams.applyTransformToReceiveData(op.getDataTransform(), iid);
                } catch (final DOFErrorException ex) {
                    throw new DOFErrorException(10, "Data Transform failed", ex);
                }
                return new OALResult<List<DOFValue>>(providerID, outParams.getList(op.method.getOutputParameters()), getProviderNode(o, packetData));
            }
            if (getTimeRemaining() == 0) {
                throw new DOFErrorException(257);
            }
            throw new DOFErrorException(256);
        }
    }
    @Override
    public DOFPermission getRequiredOperationPermission() {
        // Computed once from the target binding, then cached.
        synchronized (cacheMonitor) {
            if (cachedCommandPermission == null) {
                cachedCommandPermission = OAPBinding.create(oid, iid).getPermission((byte) 1);
            }
            return cachedCommandPermission;
        }
    }
    @Override
    public DOFPermission getRequiredOperationPermission(final OALOperation forOperation) {
        // Only InvokeOperation responses need a permission. A null or non-unicast target uses the
        // response's provider ID, and a response takes its interface from its command. The value
        // from the first call is returned for every later forOperation.
        if (forOperation.getClass() != InvokeOperation.class) {
            return null;
        }
        synchronized (cacheMonitor) {
            if (cachedResponsePermission == null) {
                final DOFObjectID _oid = (oid == null || !oid.isUnicast()) ? ((InvokeOperation) forOperation).providerID : oid;
                final DOFInterfaceID _iid = getState().isCommand() ? iid : ((getCommandOperation() == null) ? null : ((InvokeOperation) getCommandOperation()).iid);
                cachedResponsePermission = OAPBinding.create(_oid, _iid).getPermission((byte) 8);
            }
            return cachedResponsePermission;
        }
    }
    @Override
    public int hashCode() {
        // Extends the superclass hash with method and object, matching the fields equals compares.
        final int result = super.hashCode();
        return 31 * (31 * result + ((method == null) ? 0 : method.hashCode())) + ((object == null) ? 0 : object.hashCode());
    }
    @Override
    public boolean equals(final Object obj) {
        if (this == obj) {
            return true;
        }
        if (!super.equals(obj)) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        final InvokeOperation other = (InvokeOperation) obj;
        if (method == null) {
            if (other.method != null) {
                return false;
            }
        } else if (!method.equals(other.method)) {
            return false;
        }
        if (object == null) {
            if (other.object != null) {
                return false;
            }
        } else if (!object.equals(other.object)) {
            return false;
        }
        return true;
    }
}
