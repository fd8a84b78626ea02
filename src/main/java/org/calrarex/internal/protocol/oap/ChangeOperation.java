/*
 * Carries a one-shot OAP change notice for a property item of an object and interface binding,
 * with a sequence number and the new value list. It is either built locally or read from a packet,
 * and in the latter case the packet data is kept for building provider info. On creation or retry
 * it is dropped when verifyFromProvider rejects it; otherwise each unblocked subscription the
 * router holds for the binding and item is told of the change. Processing on an object delivers
 * the value, after any data transform, to each subscription listener whose sequence check passes,
 * and the required permission is derived from the binding once and cached.
 */
package org.calrarex.internal.protocol.oap;

import java.util.ArrayList;
import java.util.List;

import org.calrarex.internal.core.CallbackHandling;
import org.calrarex.internal.core.OALObject;
import org.calrarex.internal.core.OALOperation;
import org.calrarex.internal.core.OALProviderInfo;
import org.calrarex.internal.core.OALSecurityScope;
import org.calrarex.internal.core.OALValueList;
import org.calrarex.internal.core.OperationProcessor;
import org.calrarex.internal.protocol.PacketData;
import org.calrarex.internal.util.BufferedPacket;
import org.calrarex.oal.DOF;
import org.calrarex.oal.DOFErrorException;
import org.calrarex.oal.DOFException;
import org.calrarex.oal.DOFInterfaceID;
import org.calrarex.oal.DOFMarshalContext;
import org.calrarex.oal.DOFMarshalException;
import org.calrarex.oal.DOFObjectID;
import org.calrarex.oal.DOFOperation;
import org.calrarex.oal.DOFPacket;
import org.calrarex.oal.security.DOFPermission;

/**
 * OAP change command
 *
 */
public class ChangeOperation extends OAPOperation {

    public static final short OPCODE = 0x02;
    private final PacketData packetData;
    private final int itemID;
    private final DOFInterfaceID iid;
    private final DOFObjectID oid;
    /**
     * Written and read on the wire as a short.
     */
    private final Integer sequence;
    private final OALValueList value;
    /**
     * Permission computed lazily under cacheMonitor and reused afterwards.
     */
    private DOFPermission cachedCommandPermission;
    private final Object cacheMonitor = new Object();
    //List of processors this Operation will be processed on
    private final List<OperationProcessor> processors = new ArrayList<OperationProcessor>();

    /**
     * Create a "client" operation
     *
     * @param state operation state
     * @param scope operation security scope
     * @param itemID item id
     * @param oid object id
     * @param iid interface id
     * @param sequence change sequence
     * @param value changed value
     */
    public ChangeOperation(OALOperation.State state, OALSecurityScope scope, int itemID, DOFObjectID oid, DOFInterfaceID iid, int sequence, OALValueList value) {
        super(state, scope, null);
        this.isCommandOnly = true;
        this.isInvalidForOperationTable = true; //Not stored in operation table because it is a "one-shot" operation
        this.packetData = null;
        this.itemID = itemID;
        this.iid = iid;
        this.oid = oid;
        this.sequence = sequence;
        this.value = value;
    }

    /**
     * Constructor for unmarshalling
     *
     * @param packetData data of the received packet
     * @param ctx object lifecycle context of this operation
     * @param context operation context
     * @param buffer buffer to read from
     * @throws org.calrarex.oal.DOFMarshalException thrown on unmarshalling
     * errors
     */
    public ChangeOperation(PacketData packetData, DOFMarshalContext ctx, Object context, BufferedPacket buffer) throws DOFMarshalException {
        super(packetData.opState, packetData.scope, null);
        this.isCommandOnly = true;
        this.isInvalidForOperationTable = true; //Not stored in operation table because it is a "one-shot" operation
        if (DOF.Log.isLogTrace()) {
            DOF.Log.message("OAP.Change", DOF.Log.Level.TRACE, "core=" + getState().getCore() + ", " + this + ": Unmarshalling context: " + ctx);
        }

        // Set only for received operations; the local constructor leaves it null. It is later
        // passed to getProviderInfo.
        this.packetData = packetData;

        int b = buffer.getByte();
        // Same header layout as the other OAP commands: the alias length is in bits 7-6 and the
        // opcode is below.
        int aliasLength = (b & 0xC0) >> 6;

        itemID = buffer.getCompressedShort();

        OAPBinding binding = getAliasedBinding(this, buffer, aliasLength);

        iid = binding.getInterfaceID();
        oid = binding.getObjectID();

        // Fields are read in the reverse of the order marshal writes them: header, item id,
        // binding, sequence, then value.
        sequence = buffer.getShort();
        this.value = new OALValueList(buffer);
    }

    @Override
    public int getTimeRemaining() {
        return 0;
    }

    @Override
    public void marshal(
            DOFMarshalContext ctx,
            Object context,
            DOFPacket packet) throws DOFMarshalException {

        BufferedPacket buffer = (BufferedPacket) packet;

        if (DOF.Log.isLogTrace()) {
            DOF.Log.message("OAP.Change", DOF.Log.Level.TRACE, "core=" + getState().getCore() + ", " + this + ": Marshalling context: " + ctx);
        }

        // Written back to front relative to the reading constructor, so the header byte written
        // last is read first; changing this order breaks unmarshalling.
        value.marshal(ctx, null, buffer);

        buffer.putShort(sequence);

        // Alias 0 is always passed, so the alias length bits are 0 and the header byte is simply 0
        // << 6 | 0x02 = 0x02.
        putAliasOrBinding(buffer, 0, oid, iid);

        buffer.putCompressedShort((short) itemID);

        int b = AliasManager.getAliasLength(0) << 6 | OPCODE;

        buffer.putByte(b);
    }

    @Override
    public void process(OALObject object) {
        // Hands the object to queueProcess instead of delivering inline; the delivery itself is in
        // doProcess.
        queueProcess(object);
    }

    @Override
    public void doProcess(OALObject object) {

        // Only subscriptions on this interface and item are considered.
        List<SubscribeOperation> subOps = object.getSubscriptions(iid, itemID);

        for (final SubscribeOperation op : subOps) {

            // Skips subscriptions without a listener and those whose checkSequence rejects this
            // object id and sequence.
            if (op.getOperationListener() != null && op.checkSequence(oid, sequence)) {

                new CallbackHandling.CallbackInvoker(getState().getCore(),
                        "DOFObject.SubscribeOperationListener.propertyChanged") {
                    @Override
                    public void invoke() throws Exception {

                        //Handle Data Transforms

                        try {
                            // Any transform failure is rethrown as a DOFErrorException with its
                            // own code and message, keeping the original as its cause.
                            value.applyTransformToReceiveData(op.getDataTransform(),
                                    iid);
                        } catch (DOFErrorException ex) {
                            throw new DOFErrorException(
                                    10,
                                    "Data Transform failed", ex);
                        }

                        // The listener receives the value converted to the subscription's property
                        // type, along with provider details built from the packet data.
                        OALProviderInfo info = getProviderInfo(object, packetData, oid);

                        op.getOperationListener().propertyChanged(
                                op,
                                info,
                                value.getValue(op.getPropertyType()),
                                null);

                    }
                }.tryCallback();
            }
        }

        // Marked complete once every matching subscription has been offered the change.
        setComplete();
    }

    @Override
    public void update(OALOperation.UpdateType reason, DOFOperation response) {

        if (DOF.Log.isLogTrace()) {
            DOF.Log.message("OAP.Change", DOF.Log.Level.TRACE, "core=" + this.getState().getCore() + ", " + this + ": update reason: " + reason + ", response: " + response);
        }

        switch (reason) {
            case CREATED:
            case RETRY: {

                // If the change did not come from the provider connection
                // drop it because we don't want it.

                if (!verifyFromProvider(oid, iid)) {
                    return;
                }

                OAPRouter router = (OAPRouter) getRouter();

                // Blocked relationships are skipped; each other one is cast to SubscribeOperation
                // and given this change.
                for (OALOperation.RelationshipOperation op : router.routeData.subscribeOps(getSecurityScope(), OAPBinding.create(oid, iid), itemID)) {
                    if (!op.isBlocked()) {
                        SubscribeOperation subOp = (SubscribeOperation) op;
                        subOp.changed(this);
                    }
                }

                // Created and retried changes complete asynchronously, while cancelled or
                // timed-out ones complete directly.
                asyncSetComplete();
            }
            break;
            case CANCELLED:
            case TIMEOUT:
                setComplete();
                break;
        }
    }

    @Override
    public DOFPermission getRequiredOperationPermission() {
        // Synchronised so that concurrent callers compute the permission at most once and all see
        // the same instance; the byte passed selects which binding permission is used.
        synchronized (cacheMonitor) {
            if (cachedCommandPermission == null) {
                cachedCommandPermission =
                        OAPBinding.create(oid, iid).getPermission((byte) 8);
            }
            return cachedCommandPermission;
        }
    }

    /**
     * Records a processor this change is to be processed on and ignores duplicates; the list
     * serves as its own lock.
     */
    void addProcessor(OperationProcessor processor) {
        synchronized (processors) {
            if (!processors.contains(processor)) {
                processors.add(processor);
            }
        }
    }

    /**
     * Checked under the same lock as addProcessor.
     */
    boolean containsProcessor(OperationProcessor processor) {
        synchronized (processors) {
            return processors.contains(processor);
        }
    }

    @Override
    public DOFException getException() {
        return null;
    }

    public DOFObjectID getObjectID() {
        return oid;
    }
}
