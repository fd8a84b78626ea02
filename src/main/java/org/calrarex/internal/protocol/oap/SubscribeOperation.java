/*
 * Carries a subscription to one property of an object across OAP. A requester's command is routed
 * and forwarded by update(). Each response is checked for provider consistency and against a
 * per-provider sequence window, then passed to the command's listener in doProcess. At a provider,
 * doProcess calls the subscribe callback once per object and answers through the ProviderListener
 * and ProviderListenerGet requests. Later changes go from queueChange through
 * ProviderListenerChange to ChangeOperations, which the per-subscription UpdateTask batches and
 * releases no faster than about once per minimum period. marshal and the unmarshalling constructor
 * encode both the command and the response form.
 */
package org.calrarex.internal.protocol.oap;

import java.util.HashMap;
import java.util.Map;

import org.calrarex.internal.core.CallbackHandling;
import org.calrarex.internal.core.OALCore;
import org.calrarex.internal.core.OALObject;
import org.calrarex.internal.core.OALOperation;
import org.calrarex.internal.core.OALProviderInfo;
import org.calrarex.internal.core.OALRequest;
import org.calrarex.internal.core.OALResult;
import org.calrarex.internal.core.OALValueList;
import org.calrarex.internal.core.OperationProcessor;
import org.calrarex.internal.protocol.PacketData;
import org.calrarex.internal.util.AsyncRunnable;
import org.calrarex.internal.util.BufferedPacket;
import org.calrarex.internal.util.ScheduledTask;
import org.calrarex.internal.util.TimeSliceScheduler;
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
import org.calrarex.oal.DOFType;
import org.calrarex.oal.DOFValue;
import org.calrarex.oal.security.DOFPermission;

/**
 * The constructor chosen gives an instance one of three roles: a locally issued command, a
 * response built by a provider or decoded from the wire, or an exception-only response carrying
 * pre-encoded bytes. Only the fields of that role are set and the rest stay null or zero, so
 * accessors such as matches or getObject are only meaningful in the role that fills their fields.
 */
public class SubscribeOperation extends OALOperation.RelationshipOperation implements
        DOFOperation.Subscribe, OAPOperation.ExceptionResponseCreator {
    /**
     * marshal ORs this value into the low bits of the flags byte it writes last, in both contexts.
     * That leaves bit 0x20 and the top two bits free for option flags.
     */
    public static final short OPCODE = 0x18;

    /**
     * Held by setComplete so that the isComplete check and the teardown of the update task and
     * route data run once, even when completion happens on several threads at the same time.
     */
    private final Object completeMonitor = new Object();
    private final OALObject object;
    /**
     * Not final because update() copies the command's interface ID into a resolved response, whose
     * unmarshalled iid is null.
     */
    private DOFInterfaceID iid;
    private final DOFObjectID oid;
    private final DOFType propertyType;
    private final DOFObject.SubscribeOperationListener operationListener;
    /**
     * Created lazily from oid and iid by getBinding, under bindingMonitor.
     */
    private OAPBinding binding_cache;
    private final Object bindingMonitor = new Object();
    private final int minPeriod;
    /**
     * Pre-encoded exception bytes of an exception-only response. When set, marshal writes them
     * unchanged in the response context and ignores result and exception.
     */
    private final BufferedPacket exception_wire;
    private final Object cacheMonitor = new Object();
    /**
     * Both permissions are computed on the first request and then reused, under cacheMonitor.
     */
    private DOFPermission cachedCommandPermission;
    private DOFPermission cachedResponsePermission;
    /**
     * Set on the provider side by doProcess once a provider with a listener is found for iid.
     * doComplete calls the provider's subscribeComplete callback only when this is non-null.
     */
    private volatile ProvideOperation providerOp;
    /**
     * Guarded by propertyMonitor because doComplete may fill it in lazily from providerOp while
     * update, hashCode and equals read it.
     */
    private volatile DOFInterface.Property property;
    private final int itemID;
    private final OALValueList result;
    /**
     * Object ID of the responding provider. It may be filled from the command's object when a
     * response arrives without one, and marshal writes it under flag 0x20.
     */
    private DOFObjectID providerID;
    /**
     * Created on the first CREATED or RETRY update and destroyed in setComplete. changed() uses it
     * without a null check, so it must exist before any change is delivered.
     */
    private volatile UpdateTask updateTask;
    /**
     * Objects for which the provider's subscribe callback has already been invoked
     */
    private final HashMap<OALObject, Object> providerSubscribeCalledObjects =
            new HashMap<OALObject, Object>();
    /**
     * The provider-side object processing this command, or the object a response was built for.
     */
    private volatile OALObject o;
    /**
     * The last accepted response sequence number for each provider object ID. checkSequence uses
     * it, and it is cleared whenever the operation becomes blocked.
     */
    private final Map<DOFObjectID, Integer> acceptedSequence = new HashMap<DOFObjectID, Integer>();
    /**
     * On a response, the sequence read from or written to the wire; on a command, the last
     * sequence accepted by checkSequence.
     */
    private volatile int sequence = 0;
    /**
     * Packet data of the originating packet, reused when provider-side responses and request
     * wrappers are built. It is null for locally created commands unless setPacketData is called.
     */
    private PacketData packetData;

    private final Object propertyMonitor = new Object();

    //
    // Constructors and Factory
    //

    public SubscribeOperation(final State opState, final BufferedPacket exception_wire) {
        // Builds an exception-only response, as produced by createOperation(State,
        // BufferedPacket). Every identifying field is null or zero, so only marshal in the
        // response context makes use of it.
        super(opState, null, null);
        this.isExtendible = true;
        this.exception_wire = exception_wire;
        this.object = null;
        this.property = null;
        this.providerID = null;
        this.itemID = 0;
        this.iid = null;
        this.oid = null;
        this.propertyType = null;
        this.operationListener = null;
        this.result = null;
        this.packetData = null;
        this.minPeriod = 0;
    }

    /**
     * Builds a locally issued command for one property of object. The item ID, interface ID and
     * value type all come from property.
     */
    public SubscribeOperation(final State opState, final OALObject object, final DOFInterface.Property property,
                              final DOFOperation.Control control, final int minPeriod,
                              final DOFObject.SubscribeOperationListener operationListener, final Object data) {
        super(opState, object.getSystem().getOutboundScope(), data);
        this.isExtendible = true;
        this.object = object;
        this.property = property;
        // A given control is wrapped in a new Control instance, so the setFloodAllowed call below
        // changes that instance and not the caller's argument.
        if (control != null) {
            this.control = new DOFOperation.Control(control);
        }
        // A unicast object ID names a single target, so the command may not flood.
        if (object.getObjectID().isUnicast()) {
            this.control.setFloodAllowed(false);
        }
        this.minPeriod = minPeriod;
        this.operationListener = operationListener;
        this.itemID = property.getItemID();
        this.iid = property.getInterfaceID();
        this.propertyType = property.getDOFType();
        this.result = null;
        this.exception_wire = null;
        this.packetData = null;
        this.oid = object.getObjectID();
        setDefaultResponseLevel(this.oid);
    }

    /**
     * Builds a response for a provider object, holding either a value list or an exception. The
     * provider ID and oid both come from object, and both stay null when object is null.
     */
    public SubscribeOperation(final PacketData packetData, final OALObject object, final int sequence,
                              final State opState, final OALValueList result,
                              final DOFException exception) {
        super(opState, null, null);
        this.isExtendible = true;
        this.packetData = packetData;
        this.o = object;
        this.setSequence(sequence);
        this.result = result;
        this.exception = exception;
        this.object = null;
        this.property = null;
        this.providerID = object != null ? object.objectID : null;
        this.itemID = 0;
        this.iid = null;
        this.propertyType = null;
        this.operationListener = null;
        this.exception_wire = null;
        this.oid = (object != null) ? object.objectID : null;
        this.minPeriod = 0;
    }

    /**
     * Decodes a command or a response from buffer, reading in the opposite order to marshal, which
     * writes the flags byte last. Any marshal context other than COMMAND or RESPONSE is rejected
     * with DOFMarshalException.
     */
    public SubscribeOperation(final PacketData packetData, final DOFMarshalContext mc,
                              final Object unMarshalContext,
                              final BufferedPacket buffer) throws DOFMarshalException {
        super(packetData.opState, packetData.scope, null);
        this.isExtendible = true;
        this.packetData = packetData;
        if (DOF.Log.isLogTrace()) {
            DOF.Log.message("OAP.Subscribe", DOF.Log.Level.TRACE,
                    "core=" + this.getState().getCore() + ", " + this + ": Unmarshalling context: " + mc);
        }
        this.propertyType = null;
        this.operationListener = null;
        this.exception_wire = null;
        this.object = null;
        this.property = null;

        if (mc == DOFMarshalContext.COMMAND) {
            // In command flags the top two bits hold the alias size of the binding (0x80 gives
            // (0x80 & 0xC0) >> 6 = 2), and bit 0x20 means a non-default Control follows.
            final int flags = buffer.getByte();
            final int aliasSize = (flags & 0xC0) >> 6;
            if ((flags & 0x20) != 0) {
                this.control = new DOFOperation.Control(DOFMarshalContext.COMMAND, true, buffer);
            }
            this.itemID = buffer.getCompressedShort();
            // The binding read here supplies both the interface ID and the object ID of the
            // subscription.
            OAPBinding binding = getAliasedBinding(this, buffer, aliasSize);
            this.iid = binding.getInterfaceID();
            this.oid = binding.getObjectID();
            // Without an explicit control, the default response level is derived from the object
            // ID, as the local command constructor does.
            if ((flags & 0x20) == 0) {
                setDefaultResponseLevel(this.oid);
            }
            this.minPeriod = buffer.getCompressedShort();
            this.result = null;
        }
        else if (mc == DOFMarshalContext.RESPONSE) {
            // Responses carry no item, interface or object identity. update() copies iid from the
            // command after resolving the response.
            this.itemID = 0;
            this.iid = null;
            this.oid = null;
            this.minPeriod = 0;

            final int flags = buffer.getByte();
            // Bit 0x20 in response flags means the provider's object ID is present.
            if ((flags & 0x20) != 0) {
                this.providerID = buffer.getOID();
            }
            this.setSequence(buffer.getShort());
            this.result = new OALValueList(buffer);
        }
        else {
            throw new DOFMarshalException("Invalid context", null);
        }
    }

    /**
     * Builds a response for forward_oal with sequence 0 and no value, carrying only the given
     * exception.
     */
    @Override
    public OALOperation createOperation(final PacketData newPacketData,
                                        final OALObject forward_oal,
                                        final State state,
                                        final DOFException exception) {
        return new SubscribeOperation(newPacketData, forward_oal, 0, state, null,
                exception);
    }

    /**
     * Builds an exception-only response that marshals the bytes in buffer unchanged.
     */
    @Override
    public OALOperation createOperation(final State opState, final BufferedPacket buffer) {
        return new SubscribeOperation(opState, buffer);
    }

    //
    // Public
    //

    public DOFObject getObject() {
        // Valid only on local commands; the other constructors leave object null.
        return this.object.getDOFObject();
    }

    public DOFOperation.Control getControl() {
        return this.control;
    }

    public DOFInterface.Property getProperty() {
        synchronized (this.propertyMonitor) {
            return this.property;
        }
    }

    public int getMinPeriod() {
        return this.minPeriod;
    }

    protected int getSequence() {
        return this.sequence;
    }

    protected void setSequence(final int sequence) {
        this.sequence = sequence;
    }

    @Override
    public void setBlocked(final boolean blocked) {
        // Blocking drops every remembered sequence number, so after unblocking the first response
        // from each provider is accepted whatever its sequence.
        super.setBlocked(blocked);
        if (blocked) {
            synchronized (this.acceptedSequence) {
                this.acceptedSequence.clear();
            }
        }
        // A local operation that becomes blocked informs its listener, through the thread pool,
        // with error 5 and the message "Provide removed."
        if (blocked && this.getState().isLocal()) {
            this.poolNotifyOperationListener(new DOFErrorException(5, "Provide removed."));
        }
    }

    /**
     * Hands notifyOperationListener to the thread pool so the listener runs off the caller's
     * thread. It returns without notifying when there is no command operation, and fills
     * providerID from the command's object if providerID is still null.
     */
    private void poolNotifyOperationListener(final DOFException exception) {
        final OALOperation commandOperation = this.getCommandOperation();
        if (commandOperation == null) {
            return;
        }
        final SubscribeOperation commandUpdate = (SubscribeOperation) commandOperation;

        if (this.providerID == null && commandUpdate.getObject().getObjectID() != null) this.providerID = commandUpdate.getObject().getObjectID();

        this.getThreadPool().submit(new AsyncRunnable() {
            public void run() {
                SubscribeOperation.this.notifyOperationListener(exception, null, providerID);
            }

            public String getName() {
                return SubscribeOperation.this.getState().getCore().getName() + "-SubscribeOperation.poolNotifyOperationListener";
            }
        });
    }

    /**
     * Calls the listener's propertyChanged through CallbackInvoker, with provider info resolved
     * from object, packet data and the posted provider ID. The retry count is read before the
     * callback, so the check afterwards can tell whether the count grew while the listener ran.
     */
    private void notifyOperationListener(final DOFException exception, final DOFValue result, final DOFObjectID postedProviderID) {
        final OALProviderInfo pInfo = getProviderInfo(this.object, this.packetData, postedProviderID);
        final int retries = this.getState().getRetries();
        if (this.operationListener != null) {
            new CallbackHandling.CallbackInvoker(this.getState().getCore(), "DOFObject.SubscribeOperationListener.propertyChanged") {
                @Override
                public void invoke() throws Exception {
                    SubscribeOperation.this.operationListener.propertyChanged(SubscribeOperation.this, pInfo, result, exception);
                }
            }.tryCallback();

            // For a unicast object, an error 5 with no new retry completes the extendible
            // operation and passes the listener along.
            if (this.object.getObjectID().isUnicast() && exception != null
                    && exception.getErrorCode() == 5
                    && this.getState().getRetries() <= retries) {
                this.asyncCompleteExtendible(null, this.operationListener);
            }
        }
    }

    /**
     * Returns if this Subscribe stores the provided identifier for the object, interface, and property
     */
    public boolean matches(final DOFObjectID objectID, final DOFInterfaceID interfaceID, final int itemId) {
        // Usable on commands only. On response instances iid and oid are null, so the equals calls
        // throw NullPointerException.
        return (this.itemID == itemId) && this.iid.equals(interfaceID) && this.oid.equals(objectID);
    }

    /**
     * Returns the type of the property this subscription is subscribed to, or null if it's a subscribe response
     */
    public DOFType getPropertyType() {
        return this.propertyType;
    }

    public DOFObject.SubscribeOperationListener getOperationListener() {
        return this.operationListener;
    }

    /**
     * Built once from oid and iid and then cached; the lock stops concurrent callers from creating
     * separate bindings.
     */
    public OAPBinding getBinding() {
        synchronized (this.bindingMonitor) {
            if (this.binding_cache == null) {
                this.binding_cache = OAPBinding.create(this.oid, this.iid);
            }
            return this.binding_cache;
        }
    }

    public int getItemID() {
        return this.itemID;
    }

    /**
     * Writes the fields in the reverse of the order the unmarshalling constructor reads them,
     * ending with the flags byte. A command writes minPeriod, the binding alias, the item ID, an
     * optional control, then the flags. A response writes either an exception, or a value list,
     * the sequence, an optional provider ID and the flags.
     */
    public void marshal(final DOFMarshalContext mc, final Object marshalContext,
                        final DOFPacket buffer) throws DOFMarshalException {
        final BufferedPacket bufferedPacket = (BufferedPacket) buffer;

        if (DOF.Log.isLogTrace()) {
            DOF.Log.message("OAP.Subscribe", DOF.Log.Level.TRACE,
                    "core=" + this.getState().getCore() + ", " + this + ": Marshalling context: " + mc);
        }
        if (mc == DOFMarshalContext.COMMAND) {

            // The casts keep only the low 16 bits of minPeriod and itemID.
            bufferedPacket.putCompressedShort((short) this.minPeriod);
            putAliasOrBinding(bufferedPacket, 0, this.oid, this.iid);
            bufferedPacket.putCompressedShort((short) this.itemID);


            // The alias length for binding position 0 goes into the top two bits, matching the
            // aliasSize the unmarshalling constructor reads back.
            int flags = 0x18 | (AliasManager.getAliasLength(0) << 6);
            // The control is written only when it differs from the default, and flag 0x20 tells
            // the reader to expect it.
            if (!this.control.isDefault()) {
                this.control.marshal(DOFMarshalContext.COMMAND, null, bufferedPacket);
                flags = flags | 0x20;
            }

            bufferedPacket.putByte(flags);
        }

        else if (mc == DOFMarshalContext.RESPONSE) {
            // send an exception if one exists
            if (this.exception_wire != null) {
                // Pre-encoded bytes take precedence over a live exception. Either one replaces the
                // value, sequence and provider ID entirely.
                bufferedPacket.putByteArray(this.exception_wire);
            }
            else if (this.exception != null) {
                this.exception.marshal(mc, this.oid, bufferedPacket);
            }
            else {
                // The value list, sequence and optional provider ID are written in the reverse of
                // the read order, so the flags byte written last is read first.
                this.result.marshal(mc, null, bufferedPacket);
                bufferedPacket.putShort(this.getSequence());


                int flags = 0;
                if (this.providerID != null) {
                    bufferedPacket.putOID(this.providerID);
                    flags = flags | 0x20;
                }
                bufferedPacket.putByte(0x18 | flags);
            }
        }
    }

    /**
     * Accepts a response sequence from providerID when it is the first one seen from that
     * provider, or when it lies within the 16383 values after the last accepted one, modulo 65536.
     * An accepted value becomes the new reference and this.sequence. Any other value returns
     * false, including a repeat of the last accepted one.
     */
    boolean checkSequence(final DOFObjectID providerID, final int sequence) {
        synchronized (this.acceptedSequence) {
            if (!this.acceptedSequence.containsKey(providerID)) {
                this.acceptedSequence.put(providerID, sequence);
                this.setSequence(sequence);
                return true;
            }
            final int archiveValue = this.acceptedSequence.get(providerID);
            // Without wrap: a last value of 100 gives a window of 16483, so 101 to 16482 pass
            // while 100 and 20000 fail. With wrap: a last value of 60000 gives 76383 - 65536 =
            // 10847, so 60001 to 65535 and 0 to 10846 pass.
            int window = archiveValue + 16383;
            if (window > 65535) {
                window = window - 65536;
            }
            if ((window > archiveValue && sequence > archiveValue && sequence < window)
                    || (window < archiveValue && (sequence > archiveValue || sequence < window))) {
                this.acceptedSequence.remove(providerID);
                this.acceptedSequence.put(providerID, sequence);
                this.setSequence(sequence);
                return true;
            }
            return false;
        }
    }

    /**
     * Drives the command through its life cycle. The response is resolved against the property's
     * interface when that is known, and the session for oid is resolved before the reason is
     * handled.
     */
    public void update(final OALOperation.UpdateType reason, final DOFOperation response) {
        final DOFInterface iface;
        synchronized (this.propertyMonitor) {
            iface = this.property == null ? null : this.property.getInterface();
        }
        final SubscribeOperation res = (SubscribeOperation) resolve(response, iface, this);

        if (DOF.Log.isLogTrace()) {
            DOF.Log.message("OAP.Subscribe", DOF.Log.Level.TRACE,
                    "core=" + this.getState().getCore() + ", " + this + ": update reason: "
                            + reason + ", response: " + res);
        }
        this.resolveSession(this.oid);
        switch (reason) {
            // A cancellation is forwarded along the same binding before the operation completes.
            case CANCELLED:
                // forward the cancellation
                this.forward(this.control, this.packetData,
                        OAPBinding.create(this.oid, this.iid), this);
                this.complete(null);
                break;

            // A timeout before any acknowledgement queues completion with error 264. Once the
            // operation has been acknowledged, a timeout simply completes it with no error.
            case TIMEOUT:
                if (!this.isAcknowledged()) {
                    this.queueCompleteOperation(new DOFErrorException(264));
                    break;
                }
                this.complete(null);
                break;
            case CREATED:
            // Creation and retry register the binding in the router's route data, make sure an
            // UpdateTask exists, unblock the operation and forward it. If nothing could be
            // forwarded, the operation completes with its current exception.
            case RETRY:
                ((OAPRouter) this.getRouter())
                        .routeData
                        .add(this, OAPBinding.create(this.oid, this.iid));
                // schedule
                if (this.updateTask == null) {
                    // Only one UpdateTask is created per operation, even across retries.
                    this.updateTask = new UpdateTask(this);
                }

                if (this.isBlocked()) {
                    // Unblocking before forwarding means responses to this attempt are no longer
                    // dropped by the isBlocked check in the RESPONSE case.
                    this.setBlocked(false);
                }
                final boolean forwarded = this.forward(this.control, this.packetData,
                        OAPBinding.create(this.oid, this.iid), this);
                if (!forwarded) {
                    this.complete(this.exception);
                }
                break;
            // The response arrives without an interface ID, so the command's ID is copied in
            // before the provider checks. The binding object is the unicast target itself, or the
            // responding provider for any other object ID.
            case RESPONSE:



                ((SubscribeOperation) res).iid = this.iid;

                if (!this.checkProviderIDConsistency(this.oid, ((SubscribeOperation) res).providerID)) {
                    return;
                }
                DOFObjectID bindingObject = this.oid.isUnicast() ? this.oid : ((SubscribeOperation) res).providerID;
                // Only successful responses are checked against the provider binding and dropped
                // while blocked. Error responses go straight to respond.
                if (this.exception == null && ((SubscribeOperation) res).exception == null
                        && ((SubscribeOperation) res).exception_wire == null) {
                    if (this.isBlocked() || !((SubscribeOperation) res).verifyFromProvider(bindingObject, this.iid)) {
                        return;
                    }
                }
                this.respond((SubscribeOperation) res);
                break;
            default:
        }
    }

    public void setPacketData(final PacketData packetData) {
        this.packetData = packetData;
    }

    /**
     * Idempotent: second and later calls return at once. The update task is destroyed and this
     * operation removed from route data before the superclass marks it complete.
     */
    public void setComplete() {
        synchronized (this.completeMonitor) {
            if (this.isComplete()) {
                return;
            }
            if (this.updateTask != null) this.updateTask.destroy();
            ((OAPRouter) this.getRouter()).routeData.remove(this);
            super.setComplete();
        }
    }

    public void process(final OALObject processor) {
        this.poolProcess(processor);
    }

    /**
     * Runs in two roles. As a command at a provider object, it checks for a provider and listener,
     * object compatibility and command control, then either calls the provider's subscribe
     * callback or performs a get. As a response at the requester, it extracts the value, filters
     * it by sequence and notifies the command's listener.
     */
    @Override
    public void doProcess(final OALObject o) {
        if (DOF.Log.isLogTrace()) {
            DOF.Log.message("OAP.Subscribe", DOF.Log.Level.TRACE,
                    "core=" + this.getState().getCore() + ", " + this + ": Processing in " + o
                            + ", isComplete: " + this.isComplete());
        }
        if (this.getState().isCommand()) {

            final ProvideOperation provideOperation = o.getProvider(this.iid);

            // check for interface and listener
            if (provideOperation == null) {
                // Objects with no provider for the interface, or whose provider has no listener,
                // are skipped silently and get no response.
                return;
            }
            if (provideOperation.getProviderOperationListener() == null) {
                return;
            }

            // save information
            this.providerOp = provideOperation;
            // Saved for doComplete, which calls subscribeComplete with this provider and object.
            this.o = o;

            // make local final
            final DOFInterface.Property property = provideOperation.getInterface().getProperty(this.itemID);

            if (this.isCancelled()) {
                return;
            }
            // ensure not intended for a different object
            if (!isCompatibleOID(this.o.objectID, this.oid)) {
                return;
            }

            // handle command control
            if (this.handleCommandControl(o.objectID)) {
                // A true result from handleCommandControl ends processing here, with no callback
                // and no response.
                return;
            }

            // Records o before any callback, so repeated or concurrent processing at the same
            // object sees firstCall as false. The map's values are unused; only the presence of a
            // key counts.
            boolean firstCall = false;
            synchronized (this.providerSubscribeCalledObjects) {
                if (!this.providerSubscribeCalledObjects.containsKey(o)) {
                    this.providerSubscribeCalledObjects.put(o, null);
                    firstCall = true;
                }
            }

            // notify listener
            try {
                if (property != null) {
                    // write-only properties cannot be subscribed to
                    if (!property.isReadable()) {
                        // The error response uses sequence 0 and carries no value.
                        this.respond(new SubscribeOperation(this.packetData, o, 0, this.getState().asResponse(), null,
                                new DOFErrorException(2, "Cannot subscribe to a write-only property")));
                    }
                    else {
                        // respond with value
                        final ProviderListener request = new ProviderListener(this, provideOperation, property, o);

                        // Only the first call to subscribe is invoked.  Otherwise, a get is done.
                        if (firstCall) {
                            // The provider's subscribe callback receives the ProviderListener as
                            // its request, together with minPeriod, and answers through that
                            // request.
                            new CallbackHandling.CallbackInvoker(this.getState().getCore(), "DOFObject.Provider.subscribe") {
                                @Override
                                public void invoke() throws Exception {
                                    provideOperation.getProviderOperationListener().subscribe(provideOperation,
                                            request, property, SubscribeOperation.this.minPeriod);
                                }
                            }.tryCallback();
                        }
                        else {
                            // Processing again at the same object skips the subscribe callback and
                            // fetches the current value from the provider through a get.
                            request.respond();
                        }
                    }
                }
                else {
                    // An item ID that the provider's interface does not know is answered with
                    // error 7.
                    this.respond(new SubscribeOperation(this.packetData, o, 0,
                            this.getState().asResponse(), null,
                            new DOFErrorException(7,
                                    "ItemID Not Found")));
                }

            } catch (Exception clientException) {
                // An exception escaping this block is answered with error 10.
                this.respond(new SubscribeOperation(this.packetData, o, 0,
                        this.getState().asResponse(), null,
                        new DOFErrorException(10)));
            }
        }
        else {

            // Response role: the command this response belongs to supplies the listener, the
            // fallback object ID and the sequence bookkeeping.
            final SubscribeOperation commandUpdate = (SubscribeOperation) this.getCommandOperation();

            // fill in provider id
            if (this.providerID == null && commandUpdate.getObject().getObjectID() != null)  this.providerID = commandUpdate.getObject().getObjectID();

            // response: notify operation listener
            if (commandUpdate.operationListener != null) {
                // A value that cannot be extracted becomes this response's exception, so the
                // listener sees the error instead of a value.
                DOFValue doHaveObjectValue = null;
                if (this.exception == null) {
                    try {
                        doHaveObjectValue = this.getResult().get();
                    } catch (DOFException doe) {
                        this.exception = doe;
                    }
                }

                // verify sequence number
                DOFObjectID objectID = this.providerID;
                // Sequences are tracked per provider ID, falling back to the command's object ID.
                // Error responses bypass the check, and a rejected sequence drops the response
                // without notifying.
                if (objectID == null) {
                    objectID = commandUpdate.oid;
                }
                if (objectID != null && this.exception == null
                        && !commandUpdate.checkSequence(objectID, this.sequence)) {
                    return;
                }

                commandUpdate.notifyOperationListener(this.exception, doHaveObjectValue, this.providerID);
            }

            // if a subscribe allows broadcast, you cannot end it based on the response.
            if (!this.isFlooded() && this.exception != null) {
                // Only errors end the subscription, and only when the operation is not flooded;
                // successful responses leave it open.
                commandUpdate.complete(null);
            }
        }
    }

    /**
     * On the provider side, fills the property from providerOp's interface if it is unset and
     * calls the provider's subscribeComplete callback with a fresh ProviderListener. In either
     * case, completion then passes to asyncCompleteExtendible together with the listener.
     */
    public void doComplete(DOFException exception) {
        if (this.providerOp != null) {
            final DOFInterface.Property theProperty;
            synchronized (this.propertyMonitor) {
                if (this.property == null) {
                    this.property = this.providerOp.getInterface().getProperty(this.itemID);
                }
                theProperty = this.property;
            }

            new CallbackHandling.CallbackInvoker(this.getState().getCore(), "DOFObject.Provider.subscribeComplete") {
                @Override
                public void invoke() throws Exception {
                    SubscribeOperation.this.providerOp.getProviderOperationListener().subscribeComplete(
                            SubscribeOperation.this.providerOp,
                            new ProviderListener(SubscribeOperation.this, SubscribeOperation.this.providerOp,
                                    theProperty, SubscribeOperation.this.o),
                            theProperty);
                }
            }.tryCallback();
        }
        super.asyncCompleteExtendible(exception, this.operationListener);
    }

    /**
     * Extracts the result from this SubscribeOperation, using the first response if one exists.
     */
    public DOFResult<DOFValue> getResult() throws DOFErrorException {
        // Follows the first response when one exists, so on a command it returns the first
        // response's value. Otherwise it needs both a command operation and a value list and fails
        // with error 256 if either is missing. A failed receive transform becomes error 10, and
        // the value is typed by the command's property type.
        DOFResult<DOFValue> result;

        // obtain first response if returned result
        if (this.getFirstResponse() != null) {
            result = ((SubscribeOperation) this.getFirstResponse()).getResult();
            return result;
        }

        // unpack result with command operation
        final SubscribeOperation commandUpdate =
                (SubscribeOperation) this.getCommandOperation();
        if (commandUpdate == null || this.result == null) {
            throw new DOFErrorException(256);
        }
        try {
            this.result.applyTransformToReceiveData(commandUpdate.getDataTransform(), this.iid);
        } catch (DOFErrorException doe) {
            throw new DOFErrorException(10, "Data Transform failed", doe);
        }
        final Object value =
                this.result.getValue(commandUpdate.propertyType);

        result = new OALResult<DOFValue>(this.oid, (DOFValue) value,
                getProviderNode(this.o, this.packetData));
        return result;
    }

    /**
     * Synchronized on this instance. For a non-unicast object ID, each responding provider's
     * binding is added to the route data, keyed by the response's provider ID or, if that is null,
     * its provider object's ID. Unicast or missing object IDs add nothing.
     */
    @Override
    public synchronized void respond(final OALOperation operation) {
        final OAPRouter router = (OAPRouter) this.getRouter();
        if (this.oid == null || this.oid.isUnicast()) {
        }
        else {
            DOFObjectID key;
            if (((SubscribeOperation) operation).providerID == null) {
                if (((SubscribeOperation) operation).getProviderObject() != null)
                    key = ((SubscribeOperation) operation).getProviderObject().objectID;
                else key = null;
            }
            else key = ((SubscribeOperation) operation).providerID;
            router.routeData.add(this, OAPBinding.create(key, this.iid));
        }
        super.respond(operation);
    }

    @Override
    public DOFPermission getRequiredOperationPermission() {
        // Computed once from the binding of oid and iid with permission code 4, then reused.
        synchronized (this.cacheMonitor) {
            if (this.cachedCommandPermission == null) {
                this.cachedCommandPermission = OAPBinding.create(this.oid, this.iid).getPermission(
                        (byte) 4);
            }
            return this.cachedCommandPermission;
        }
    }

    @Override
    public DOFPermission getRequiredOperationPermission(final OALOperation operation) {
        // Only an exact SubscribeOperation gets a permission; subclasses and other operation types
        // yield null.
        if (!(operation.getClass() == SubscribeOperation.class)) {
            return null;
        }
        synchronized (this.cacheMonitor) {
            if (this.cachedResponsePermission == null) {
                // Cached on the first call. The object ID is the unicast target or the first
                // operation's provider ID, and the interface comes from this command or from its
                // command operation. Later calls therefore return the same permission whatever
                // operation they pass.
                final DOFObjectID oid = (this.oid != null && this.oid.isUnicast()) ? this.oid : ((SubscribeOperation) operation).providerID;
                final DOFInterfaceID iface;
                if (this.getState().isCommand()) {
                    iface = this.iid;
                }
                else {
                    iface = (this.getCommandOperation() == null) ? null : ((SubscribeOperation) this.getCommandOperation()).iid;
                }
                this.cachedResponsePermission = OAPBinding.create(oid, iface).getPermission(
                        (byte) 8);
            }
            return this.cachedResponsePermission;
        }
    }


    public OALObject getProviderObject() {
        return this.o;
    }

    /**
     * Hands a change to the UpdateTask, which exists only after a CREATED or RETRY update.
     */
    public void changed(final ChangeOperation changeOp) {
        this.updateTask.setChangeOp(changeOp);
    }

    /**
     * Queues a job on providerObject's task queue. The job asks the provider for the property's
     * current value through its get callback, with a ProviderListenerChange that turns the answer
     * into a ChangeOperation. A missing provider, a missing listener or an unreadable property
     * ends the job quietly, as does any exception caught around the callback.
     */
    public static void queueChange(final OALObject providerObject, final DOFInterface.Property property) {
        providerObject.getTaskQueue().submit(new AsyncRunnable() {
            public void run() {
                // generate a Change from the provider's current value
                final ProvideOperation provideOperation = providerObject.getProvider(property.getInterfaceID());


                // check for interface and listener
                if (provideOperation == null) {
                    return;
                }
                if (provideOperation.getProviderOperationListener() == null) {
                    return;
                }

                try {
                    if (property == null) {
                        return;
                    }
                    else if (property.isReadable()) {
                        // respond with value

                        OpenOperation sessionOperation = null;
                        // The data transform of the session to the provider object is used when
                        // one is found; otherwise the default transform applies.
                        final OAPRouter router = (OAPRouter) providerObject.core.getRouter(OAPRouter.class);

                        // An IllegalArgumentException from the session lookup is treated as no
                        // session.
                        try {
                            sessionOperation = router.routeData.getSessionOp(providerObject.getObjectID());
                        } catch (IllegalArgumentException e) {
                            // eat this...
                        }

                        final DOFOperation.Session.DataTransform dataTransform = (sessionOperation != null) ?
                                sessionOperation.getDataTransform() : OpenOperation.DEFAULT_DATA_TRANSFORM;

                        // Any exception that reaches the catch below ends the job without
                        // producing a change.
                        new CallbackHandling.CallbackInvoker(providerObject.getCore(), "DOFObject.Provider.get") {
                            @Override
                            public void invoke() throws Exception {
                                provideOperation.getProviderOperationListener().get(provideOperation,
                                        new ProviderListenerChange(dataTransform, providerObject, property),
                                        property);
                            }
                        }.tryCallbackThrow();

                    }
                } catch (Exception e) {
                    return;
                }
            }

            public String getName() {
                return providerObject.getCore().getName() + "-SubscribeOperation.queueChange";
            }
        });
    }

    //
    // Inner Classes
    //

    static class UpdateTask implements ScheduledTask {
        /**
         * Registered with the core's update scheduler for a single subscription, the task holds at
         * most one pending ChangeOperation per provider object ID. Times are in milliseconds:
         * lastUpdate is when pending changes were last processed, and lastScheduleTime is the next
         * time last reported.
         */
        private long lastUpdate = 0;
        private long lastScheduleTime = 0;
        private volatile boolean isDestroyed = false;
        private final SubscribeOperation subscribeOp;
        private final HashMap<DOFObjectID, ChangeOperation> changeOperations = new HashMap<DOFObjectID, ChangeOperation>();
        private final TimeSliceScheduler scheduler;
        private final Object changeOpMonitor = new Object();

        /**
         * Subtracted from the due time in setChangeOp, so a change arriving up to this many
         * milliseconds early still runs inline.
         */
        private static final int MIN_SCHEDULED_PERIOD = 5;    // in ms
        /**
         * The next-run time reported while nothing is pending, which keeps the task idle in the
         * scheduler.
         */
        private static final int INACTIVE_SCHEDULED_PERIOD = 300000;    // in ms


        /**
         * Adds itself to the scheduler on construction, so destroy must be called to remove it;
         * setComplete does this.
         */
        UpdateTask(final SubscribeOperation subscribeOp) {
            this.subscribeOp = subscribeOp;
            lastUpdate = System.currentTimeMillis();
            scheduler =
                    subscribeOp.getState().getCore().getUpdateScheduler();
            scheduler.addTask(this);
        }


        public void destroy() {
            this.isDestroyed = true;
            this.scheduler.removeTask(this);
        }

        /**
         * Stores changeOp as the pending change for its object, replacing any older one not yet
         * processed. It then runs the task at once if the minimum period has about elapsed, or
         * otherwise reschedules. If the due time is unchanged since it was last scheduled, it does
         * neither.
         */
        public void setChangeOp(final ChangeOperation changeOp) {
            boolean update = false;

            synchronized (this.changeOpMonitor) {
                this.changeOperations.remove(changeOp.getObjectID());
                this.changeOperations.put(changeOp.getObjectID(), changeOp);

                // want to be scheduled for the earliest possible time
                if (this.lastScheduleTime == this.getNextTime()) {
                    // A second change arriving before the scheduled run sees the same due time and
                    // simply waits in the map for that run.
                    return;
                }
                this.lastScheduleTime = this.getNextTime();

                // do an inline run if its likely that one is needed
                update = (System.currentTimeMillis() > (this.lastUpdate + this.subscribeOp.getMinPeriod()) - MIN_SCHEDULED_PERIOD);
            }

            // With minPeriod 1000 and lastUpdate 10000, a change at 10996 runs inline because
            // 10996 > 10995, while a change at 10500 is left to the scheduler, due at 11000. The
            // run happens outside changeOpMonitor.
            if (update) {
                this.runTask(null);
            }
            else {
                this.scheduler.updateTask(this);
            }
        }

        /**
         * The scheduler treats the task as complete once it has been destroyed.
         */
        public boolean isComplete() {
            return this.isDestroyed;
        }

        /**
         * While changes wait, the due time is lastUpdate plus minPeriod. With minPeriod 0 that
         * time has already passed, so the task is due at once.
         */
        public long getNextTime() {
            synchronized (this.changeOpMonitor) {
                if (this.changeOperations.isEmpty()) {
                    return OALCore.currentTimeMillis() + INACTIVE_SCHEDULED_PERIOD;
                }
                return this.lastUpdate + this.subscribeOp.getMinPeriod();
            }
        }

        /**
         * Processes every pending change through the subscription's source operation processor,
         * skipping any already given to that processor, then clears the batch and stamps
         * lastUpdate. Processing errors are ignored, so one failing change does not stop the rest.
         */
        public void runTask(final Object state) {
            synchronized (this.changeOpMonitor) {
                if (!this.changeOperations.isEmpty()) {
                    final long currentTime = OALCore.currentTimeMillis();
                    final OperationProcessor sourceProcessor =
                            this.subscribeOp.getSource().getOperationProcessor();
                    for (ChangeOperation op : this.changeOperations.values()) {
                        // skip operations already handed to this processor
                        if (op.containsProcessor(sourceProcessor)) {
                            continue;
                        }
                        // The processor is recorded before processing so that a later run does not
                        // hand the same ChangeOperation to it again.
                        op.addProcessor(sourceProcessor);

                        // process operation
                        try {
                            sourceProcessor.process(op);
                        } catch (OALOperation.ProcessException pe) {
                            // ignored
                        }
                    }
                    this.changeOperations.clear();
                    this.lastUpdate = currentTime;
                }
                // Recomputed even when nothing was pending, so setChangeOp compares against the
                // current due time.
                this.lastScheduleTime = this.getNextTime();
            }
        }
    }

    /**
     * Base for the requests that a provider's get callback answers. Each respond variant delivers
     * a value, a provider exception or an error.
     */
    public abstract static class SubscribeGet extends OALRequest implements DOFRequest.SubscribeGet {


        //
        // Constructors and Factory
        //

        SubscribeGet(final PacketData packetData, final OALOperation oalOperation,
                     final OALCore core) {
            super(packetData, oalOperation, core);
        }

        public abstract void respond(final DOFValue result);

        public abstract void respond(final DOFProviderException exception);

        public abstract void respond(final DOFErrorException exception);
    }

    /**
     * The request passed to the provider's get callback when a subscribe is answered with the
     * current value. Each respond variant sends a response for the wrapped command through
     * operation.respond.
     */
    private final static class ProviderListenerGet extends SubscribeGet {
        private final SubscribeOperation operation;
        private final OALObject oalObject;
        private final DOFInterface iface;

        //
        // Constructors and Factory
        //

        ProviderListenerGet(final SubscribeOperation operation, final OALObject object,
                            final DOFInterface iface) {
            super(operation.packetData, operation, object.core);
            this.operation = operation;
            this.oalObject = object;
            this.iface = iface;
        }

        //
        // Public
        //

        @Override
        public boolean isSubscribe() {
            return true;
        }

        /**
         * The value is checked against the property's type while the value list is built, failing
         * with IllegalArgumentException. The sequence is the provider's current sequence for the
         * item, not a new one, and a failed send transform becomes error 10.
         */
        public void respond(final DOFValue result) {

            final DOFInterface.Property property =
                    this.iface.getProperty(this.operation.getItemID());

            final OALValueList oalResult;
            try {
                oalResult = new OALValueList(
                        this.oalObject.core.getDOF().getState().isParameterValidation(),
                        property.getDOFType(), result);
            } catch (Exception e) {
                throw new IllegalArgumentException(e);
            }

            int sequence = 0;
            final ProvideOperation provideOperation =
                    this.oalObject.getProvider(this.operation.iid);
            if (provideOperation != null) {
                sequence = provideOperation.getPropertySequence(this.operation.itemID);
            }
            try {
                oalResult.applyTransformToSendData(this.operation.getDataTransform(),
                        this.iface.getInterfaceID());
            } catch (DOFErrorException doe) {
                this.operation.respond(new SubscribeOperation(
                        this.operation.packetData, this.oalObject, sequence,
                        this.operation.getState().asResponse(), null,
                        new DOFErrorException(10, "DataTransform failed")));
                return;
            }
            this.operation.respond(new SubscribeOperation(
                    this.operation.packetData, this.oalObject, sequence,
                    this.operation.getState().asResponse(), oalResult, null));
        }

        /**
         * Every provider exception is answered with error 10 and sequence 0; the exception itself
         * is not sent.
         */
        public void respond(final DOFProviderException e) {

            // provider exceptions are answered with error 10
            final DOFErrorException dofError = new DOFErrorException(10);
            this.operation.respond(new SubscribeOperation(
                    this.operation.packetData, this.oalObject, 0,
                    this.operation.getState().asResponse(), null, dofError));
        }

        /**
         * Null is rejected. The error is passed through validateErrorException with the allowed
         * codes and then sent with sequence 0.
         */
        public void respond(final DOFErrorException exception) {
            if (null == exception) {
                throw new IllegalArgumentException("respond: exception == null");
            }
            final DOFErrorException dofErrorException =
                    validateErrorException(
                            exception,
                            new int[]{2, 3, 4, 5, 6, 7, 10});

            this.operation.respond(new SubscribeOperation(
                    this.operation.packetData, this.oalObject, 0,
                    this.operation.getState().asResponse(), null,
                    dofErrorException));
        }

        //
        // Equality and Hashing
        //

        @Override
        public boolean equals(final Object o) {
            if (this == o) return true;
            if (null == o || getClass() != o.getClass()) return false;

            final ProviderListenerGet that = (ProviderListenerGet) o;

            if (null != this.iface ? !this.iface.equals(that.iface) : null != that.iface)
                return false;
            if (null != this.oalObject ? !this.oalObject.equals(that.oalObject) : null != that.oalObject)
                return false;
            if (null != this.operation ? !this.operation.equals(that.operation) : null != that.operation)
                return false;

            return true;
        }

        @Override
        public int hashCode() {
            int result = null != this.operation ? this.operation.hashCode() : 0;
            result = 31 * result + (null != this.oalObject ? this.oalObject.hashCode() : 0);
            result = 31 * result + (null != this.iface ? this.iface.hashCode() : 0);
            return result;
        }
    }

    /**
     * The request used by queueChange. It has no packet data and no command, so a value becomes a
     * ChangeOperation for the core rather than a direct response.
     */
    public static final class ProviderListenerChange extends SubscribeGet {
        /**
         * Timeout in milliseconds of the State created for each ChangeOperation.
         */
        private static final int TIMEOUT = 30000;   // in ms
        private final OALObject oalObject;
        private final DOFInterface.Property property;
        private final DOFOperation.Session.DataTransform dataTransform;

        //
        // Constructors and Factory
        //

        ProviderListenerChange(final DOFOperation.Session.DataTransform dataTransform, final OALObject object, final DOFInterface.Property property) {
            super(null, null, object.core);
            this.dataTransform = dataTransform;
            this.oalObject = object;
            this.property = property;
        }

        //
        // Overrides
        //

        @Override
        public boolean isSubscribe() {
            return true;
        }

        /**
         * Builds the value list and applies the session's send transform; a failed transform is
         * logged and the change dropped. It then takes the property sequence through
         * incPropertySequence and hands a new ChangeOperation to the core for processing.
         */
        public void respond(final DOFValue result) {

            final OALValueList oalResult;
            try {
                oalResult = new OALValueList(
                        this.oalObject.core.getDOF().getState().isParameterValidation(),
                        this.property.getDOFType(), result);
            } catch (Exception e) {
                throw new IllegalArgumentException(e);
            }

            try {
                oalResult.applyTransformToSendData(this.dataTransform, this.property.getInterfaceID());
            } catch (DOFErrorException e) {
                DOF.Log.message("OAP.Subscribe", DOF.Log.Level.ERROR,
                        "Error applying DataTransform.transformSendData", e);
                return;
            }

            final ProvideOperation provideOperation =
                    this.oalObject.getProvider(this.property.getInterfaceID());
            int sequence = 0;
            if (provideOperation != null) {
                // The sequence is incremented for each change, whereas ProviderListenerGet and
                // ProviderListener only read the current one.
                sequence = provideOperation.incPropertySequence(this.property.getItemID());
            }

            final State state = new State(
                    this.oalObject.core, this.oalObject,
                    this.oalObject.getCore().createOperationID(), TIMEOUT);

            final ChangeOperation operation = new ChangeOperation(
                    state, this.oalObject.system.getOutboundScope(), this.property.getItemID(),
                    this.oalObject.objectID, this.property.getInterfaceID(),
                    sequence, oalResult);

            this.oalObject.core.process(operation);
        }

        /**
         * Exceptions are checked for null and otherwise produce no change.
         */
        public void respond(final DOFProviderException e) {
            if (null == e) {
                throw new IllegalArgumentException("respond: exception == null");
            }
        }

        public void respond(final DOFErrorException exception) {
            if (null == exception) {
                throw new IllegalArgumentException("respond: exception == null");
            }
        }

        //
        // Equality and Hashing
        //

        @Override
        public boolean equals(final Object o) {
            if (this == o) return true;
            if (null == o || getClass() != o.getClass()) return false;

            final ProviderListenerChange that = (ProviderListenerChange) o;

            if (null != this.dataTransform ? !this.dataTransform.equals(that.dataTransform) : null != that.dataTransform)
                return false;
            if (null != this.oalObject ? !this.oalObject.equals(that.oalObject) : null != that.oalObject)
                return false;
            if (null != this.property ? !this.property.equals(that.property) : null != that.property)
                return false;

            return true;
        }

        @Override
        public int hashCode() {
            int result = null != this.oalObject ? this.oalObject.hashCode() : 0;
            result = 31 * result + (null != this.property ? this.property.hashCode() : 0);
            result = 31 * result + (null != this.dataTransform ? this.dataTransform.hashCode() : 0);
            return result;
        }
    }

    /**
     * The request handed to the provider's subscribe and subscribeComplete callbacks. The provider
     * answers with respond() to have its current value fetched through get, or with an exception.
     */
    private final static class ProviderListener extends OALRequest
            implements DOFRequest.Subscribe {
        private final SubscribeOperation operation;
        private final ProvideOperation provideOp;
        private final DOFInterface.Property property;
        private final OALObject oalObject;

        //
        // Constructors and Factory
        //

        ProviderListener(final SubscribeOperation operation,
                         final ProvideOperation provideOp,
                         final DOFInterface.Property property, final OALObject object) {
            super(operation.packetData, operation, object.core);
            this.operation = operation;
            this.provideOp = provideOp;
            this.property = property;
            this.oalObject = object;
        }

        //
        // Public
        //

        public void respond() {
            // Asks the provider for the value through its get callback, wrapping the same command
            // in a ProviderListenerGet that sends the actual response.
            new CallbackHandling.CallbackInvoker(this.operation.getState().getCore(), "DOFObject.Provider.get") {
                @Override
                public void invoke() throws Exception {
                    ProviderListener.this.provideOp.getProviderOperationListener().get(
                            ProviderListener.this.provideOp,
                            new ProviderListenerGet(ProviderListener.this.operation,
                                    ProviderListener.this.oalObject,
                                    ProviderListener.this.property.getInterface()),
                            ProviderListener.this.property);
                }
            }.tryCallback();
        }

        /**
         * Tries the send transform on the exception's value list first; if that fails, the
         * requester gets error 10 instead. Otherwise the provider exception itself is sent with
         * the current property sequence.
         */
        public void respond(final DOFProviderException e) {
            if (null == e) {
                throw new IllegalArgumentException("respond: exception == null");
            }
            int sequence = 0;
            final ProvideOperation provideOperation =
                    this.oalObject.getProvider(this.operation.iid);
            if (provideOperation != null) {
                sequence = provideOperation.getPropertySequence(this.operation.itemID);
            }
            try {
                this.oalObject.core.globalFactory.getProviderExceptionValueList(e).
                        applyTransformToSendData(this.operation.getDataTransform(),
                                this.operation.iid);
            } catch (DOFErrorException doe) {
                this.operation.respond(new SubscribeOperation(
                        this.operation.packetData, this.oalObject, sequence,
                        this.operation.getState().asResponse(), null,
                        new DOFErrorException(10, "DataTransform failed")));
                return;
            }
            this.operation.respond(new SubscribeOperation(
                    this.operation.packetData, this.oalObject, sequence,
                    this.operation.getState().asResponse(), null, e));
        }

        /**
         * Same validation and sequence 0 as the error response of ProviderListenerGet.
         */
        public void respond(final DOFErrorException exception) {
            if (null == exception) {
                throw new IllegalArgumentException("respond: exception == null");
            }
            final DOFErrorException dofErrorException =
                    validateErrorException(
                            exception,
                            new int[]{2, 3, 4, 5, 6, 7, 10});

            this.operation.respond(new SubscribeOperation(
                    this.operation.packetData, this.oalObject, 0,
                    this.operation.getState().asResponse(), null,
                    dofErrorException));
        }

        //
        // Equality and Hashing
        //

        @Override
        public boolean equals(final Object o) {
            if (this == o) return true;
            if (null == o || getClass() != o.getClass()) return false;

            final ProviderListener that = (ProviderListener) o;

            if (null != this.oalObject ? !this.oalObject.equals(that.oalObject) : null != that.oalObject)
                return false;
            if (null != this.operation ? !this.operation.equals(that.operation) : null != that.operation)
                return false;
            if (null != this.property ? !this.property.equals(that.property) : null != that.property)
                return false;
            if (null != this.provideOp ? !this.provideOp.equals(that.provideOp) : null != that.provideOp)
                return false;

            return true;
        }

        @Override
        public int hashCode() {
            int result = null != this.operation ? this.operation.hashCode() : 0;
            result = 31 * result + (null != this.provideOp ? this.provideOp.hashCode() : 0);
            result = 31 * result + (null != this.property ? this.property.hashCode() : 0);
            result = 31 * result + (null != this.oalObject ? this.oalObject.hashCode() : 0);
            return result;
        }
    }

    //
    // Equality and Hashing
    //

    public int hashCode() {
        // Combines the superclass hash with minPeriod, object, property, providerID and sequence.
        // Because sequence and providerID can change after construction, in checkSequence and when
        // a response fills in the provider ID, the hash of an instance can change too.
        int result = super.hashCode();
        result = 31 * result + this.minPeriod;
        result = 31 * result + ((this.object == null) ? 0 : this.object.hashCode());
        synchronized (this.propertyMonitor) {
            result = 31 * result + ((this.property == null) ? 0 : this.property.hashCode());
        }
        result = 31 * result
                + ((this.providerID == null) ? 0 : this.providerID.hashCode());
        result = (31 * result) + this.sequence;
        return result;
    }

    /**
     * Equal when the superclass agrees, the classes match exactly, and minPeriod, object,
     * property, providerID and sequence are all equal. The property comparison runs under this
     * instance's propertyMonitor only.
     */
    public boolean equals(final Object obj) {
        if (this == obj) {
            return true;
        }
        if (!super.equals(obj)) {
            return false;
        }
        if (this.getClass() != obj.getClass()) {
            return false;
        }

        final SubscribeOperation other = (SubscribeOperation) obj;
        if (this.minPeriod != other.minPeriod) {
            return false;
        }
        if (this.object == null) {
            if (other.object != null) {
                return false;
            }
        }
        else if (!this.object.equals(other.object)) {
            return false;
        }
        synchronized (this.propertyMonitor) {
            if (this.property == null) {
                if (other.property != null) {
                    return false;
                }
            }
            else if (!this.property.equals(other.property)) {
                return false;
            }
        }
        if (this.providerID == null) {
            if (other.providerID != null) {
                return false;
            }
        }
        else if (!this.providerID.equals(other.providerID)) {
            return false;
        }
        return this.sequence == other.sequence;
    }
}
