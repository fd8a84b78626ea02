/*
 * Delivers an event signal, its sequence number and its values from a provider to matching event
 * registrations, with no response. It is created locally or unmarshalled from a packet; in both
 * cases it is command-only and kept out of the operation table. update checks the source and hands
 * the signal to each unblocked inbound route with a matching registration, at most once per
 * operation processor. doProcess then runs on each object, checks each registration's sequence,
 * and calls its listener with the decoded values.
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
import org.calrarex.oal.DOFInterfaceID;
import org.calrarex.oal.DOFMarshalContext;
import org.calrarex.oal.DOFMarshalException;
import org.calrarex.oal.DOFObjectID;
import org.calrarex.oal.DOFOperation;
import org.calrarex.oal.DOFPacket;
import org.calrarex.oal.security.DOFPermission;

/**
 * Command-only operation that delivers an event signal, with its sequence
 * number and values, to the matching registrations.
 */
public class SignalOperation extends OAPOperation {
    /**
     * The operation code for a signal operation
     */
    public static final short OPCODE = 22;

    private final int itemID;
    private final DOFInterfaceID iid;
    private final DOFObjectID oid;
    private final Integer sequence;
    private final OALValueList value;
    private DOFPermission cachedCommandPermission;
    private final Object cacheMonitor = new Object();

    // Packet data of a remotely received signal; null when created locally
    private final PacketData packetData;

    /**
     * Local initiated constructor
     */
    public SignalOperation(OALOperation.State state, OALSecurityScope securityScope, int itemID, DOFObjectID oid, DOFInterfaceID iid, int sequence, OALValueList value) {
        super(state, securityScope, null);
        // Command-only and not entered in the operation table, so no response is ever matched back
        // to a signal.
        this.isCommandOnly = true;
        this.isInvalidForOperationTable = true;
        packetData = null;
        this.itemID = itemID;
        this.iid = iid;
        this.oid = oid;
        this.sequence = sequence;
        this.value = value;
    }

    /**
     * Remote initiated constructor
     *
     * @param packetData reference to needed packet data
     */
    public SignalOperation(PacketData packetData, DOFMarshalContext context, Object channel, BufferedPacket packet) throws DOFMarshalException {
        super(packetData.opState, packetData.scope, null);
        this.isCommandOnly = true;
        this.isInvalidForOperationTable = true;
        if (DOF.Log.isLogTrace()) {
            DOF.Log.message("OAP.Signal", DOF.Log.Level.TRACE, "core=" + this.getState().getCore() + ", " + this + ": Unmarshalling context: " + context);
        }
        this.packetData = packetData;

        // Unmarshall the compact header
        int biByte = packet.getByte();
        // The top two bits of the header byte select the binding index, in the same layout the set
        // command uses.
        int bindingIndex = ((biByte & 0xC0) >> 6);

        itemID = packet.getCompressedShort();
        OAPBinding fullBinding = getAliasedBinding(this, packet, bindingIndex);
        iid = fullBinding.getInterfaceID();
        oid = fullBinding.getObjectID();
        // The sequence is read as a 16-bit value and boxed; marshal unboxes it when writing it
        // back.
        sequence = Integer.valueOf(packet.getShort());
        value = new OALValueList(packet);
    }

    @Override
    public int getTimeRemaining() {
        // Reports zero remaining time on every call.
        return 0;
    }

    @Override
    public void marshal(DOFMarshalContext context, Object channel, DOFPacket pkt) throws DOFMarshalException {
        BufferedPacket packet = (BufferedPacket)pkt;
        if (DOF.Log.isLogTrace()) {
            DOF.Log.message("OAP.Signal", DOF.Log.Level.TRACE, "core=" + this.getState().getCore() + ", " + this + ": Marshalling context: " + context);
        }
        // Written in reverse of the read order: values, sequence, binding, item ID, then the
        // header byte.
        value.marshal(context, null, packet);
        packet.putShort(sequence);
        // Alias 0 is always passed, so the binding's alias length is taken from 0 and not looked
        // up for the channel.
        OAPOperation.putAliasOrBinding(packet, 0, oid, iid);
        packet.putCompressedShort((short) itemID);
        packet.putByte(0x16 | (AliasManager.getAliasLength(0) << 6));
    }

    @Override
    public void process(OALObject oalObject) {
        // Queued for later processing instead of run on the caller's thread.
        queueProcess(oalObject);
    }

    @Override
    public void doProcess(OALObject oalObject) {
        List<RegisterOperation> registrationList;
        // Only registrations for this interface and item are considered.
        registrationList = oalObject.getRegistrations(iid, itemID);
        for (RegisterOperation registration : registrationList) {
            // A registration is skipped if it has no listener or if checkSequence rejects this OID
            // and sequence.
            if (registration.getOperationListener() != null && registration.checkSequence(oid, sequence)) {
                try {
                    // The values are transformed in place with each registration's transform; a
                    // failure is logged and the listener is still called.
                    value.applyTransformToReceiveData(registration.getDataTransform(), iid);
                } catch (DOFErrorException e) {
                    DOF.Log.message("OAP.Signal", DOF.Log.Level.ERROR, "core=" + this.getState().getCore() + ", " + "Error applying DataTransform.transformReceiveData", e);
                }
                final OALProviderInfo pInfo = getProviderInfo(oalObject, packetData, oid);

                final CallbackHandling.CallbackInvoker callback = new CallbackHandling.CallbackInvoker(this.getState().getCore(), "DOFObject.EventOperationListener.eventSignaled") {

                    @Override
                    public void invoke() throws Exception {
                        // Values are decoded against the registration's event types; the last
                        // argument is always null.
                        registration.getOperationListener().eventSignaled(registration, pInfo, value.getList(registration.getEventTypes()), null);
                    }
                };
                callback.tryCallback();
            }
        }
        // The signal completes once every registration on this object has been tried.
        setComplete();
    }

    @Override
    public void update(OALOperation.UpdateType reason, DOFOperation update) {

        if (DOF.Log.isLogTrace()) {
            DOF.Log.message("OAP.Signal", DOF.Log.Level.TRACE, "core=" + this.getState().getCore() + ", " + this + ": update reason: " + reason + ", response: " + update);
        }

        resolveSession(oid);

        switch (reason) {
            case CREATED:
            case RETRY:
                // A signal that does not verify as coming from the provider of this binding is
                // dropped without completing.
                if (!verifyFromProvider(oid, iid)) {
                    return;
                }
                // Forward this event to all inbound routes that have a matching registration.
                // When there is more than one matching route, a list of operation processors
                // prevents the signal from being processed more than once by the same processor.
                List<OALOperation.RelationshipOperation> routeList;
                // The processor list is built only for more than one route; with a single route no
                // duplicate can occur.
                List<OperationProcessor> inProcess = null;
                routeList = ((OAPRouter) getRouter()).routeData.registerOps(getSecurityScope(), OAPBinding.create(oid, iid), itemID);
                if (routeList.size() > 1) {
                    inProcess = new ArrayList<>();
                }
                for (OALOperation.RelationshipOperation route : routeList) {
                    if (!route.isBlocked()) {
                        OperationProcessor routeOp = route.getSource().getOperationProcessor();
                        // Two routes that share a processor deliver the signal to it only once.
                        if (inProcess == null || !inProcess.contains(routeOp)) {
                            if (inProcess != null) {
                                inProcess.add(routeOp);
                            }
                            try {
                                // A processing failure on one route is ignored so that the
                                // remaining routes still get the signal.
                                routeOp.process(this);
                            } catch (OALOperation.ProcessException e) {
                                // Ignored
                            }
                        }
                    }
                }
                // Completes asynchronously after every route has been handed the signal.
                asyncSetComplete();
                break;
            case CANCELLED:
            case TIMEOUT:
                setComplete();
                break;
        }
    }

    @Override
    public DOFPermission getRequiredOperationPermission() {

        synchronized (cacheMonitor) {
            if (cachedCommandPermission == null) {
                // Sending a signal requires the binding permission with action byte 8, computed
                // once and cached under cacheMonitor.
                cachedCommandPermission = OAPBinding.create(oid, iid).getPermission((byte) 8);
            }
            return cachedCommandPermission;
        }
    }

}
