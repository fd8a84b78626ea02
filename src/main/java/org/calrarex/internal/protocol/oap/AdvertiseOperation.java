/*
 * Carries an OAP advertise command for one object and interface binding, either built locally or
 * read from a packet. Marshalling and the unmarshalling constructor share a one-byte header
 * holding the alias length, a control flag and the opcode. The binding is sent as an alias when
 * the destination channel has one recorded. When created or retried, the operation is flooded
 * through the router's route data and handed asynchronously to qualifying processors. Processing
 * in a system then forwards each matching interest operation to the source's operation processor,
 * and a permission failure on a local operation completes it with a security exception.
 */
package org.calrarex.internal.protocol.oap;

import java.util.List;

import org.calrarex.internal.core.OALChannel;
import org.calrarex.internal.core.OALObject;
import org.calrarex.internal.core.OALOperation;
import org.calrarex.internal.core.OALSecurityScope;
import org.calrarex.internal.core.OALSystem;
import org.calrarex.internal.core.OperationProcessor;
import org.calrarex.internal.core.SharedConnection;
import org.calrarex.internal.protocol.PacketData;
import org.calrarex.internal.util.BufferedPacket;
import org.calrarex.oal.DOF;
import org.calrarex.oal.DOFConnection;
import org.calrarex.oal.DOFException;
import org.calrarex.oal.DOFImmutable;
import org.calrarex.oal.DOFInterfaceID;
import org.calrarex.oal.DOFMarshalContext;
import org.calrarex.oal.DOFMarshalException;
import org.calrarex.oal.DOFObjectID;
import org.calrarex.oal.DOFOperation;
import org.calrarex.oal.DOFPacket;
import org.calrarex.oal.security.DOFPermission;
import org.calrarex.oal.security.DOFSecurityException;

public class AdvertiseOperation extends OAPOperation implements DOFImmutable {

    public static final short OPCODE = 0x05;
    private final DOFObjectID oid;
    private final DOFInterfaceID iid;

    /**
     * Local constructor. A given control is copied rather than shared, and a null control leaves
     * the inherited control field as the superclass set it.
     */
    public AdvertiseOperation(OALOperation.State remoteState, OALSecurityScope scope, DOFObjectID oid, DOFInterfaceID iid, Control control) {
        super(remoteState, scope, null);
        this.isFlooded = true;
        this.isCommandOnly = true; //only have 1 command
        this.oid = oid;
        this.iid = iid;

        if (control != null) {
            this.control = new Control(control);
        }
    }

    public AdvertiseOperation(PacketData packetData, DOFMarshalContext ctx, Object context, BufferedPacket buffer) throws DOFMarshalException {
        super(packetData.opState, packetData.scope, null);
        this.isFlooded = true;
        this.isCommandOnly = true; //only have 1 command

        if (DOF.Log.isLogTrace()) {
            DOF.Log.message("OAP.advertise", DOF.Log.Level.TRACE, "core=" + getState().getCore() + ", " + this + ": Unmarshalling context: " + ctx);
        }

        OAPBinding binding;

        int b = buffer.getByte();
        // Header byte layout: bits 7-6 hold the alias length, bit 5 flags a control block and the
        // low bits hold the opcode. For example, 0xA5 gives alias length 2 with a control block.
        int aliasLength = (b & 0xC0) >> 6;

        if ((b & 0x20) != 0) {
            this.control = new Control(DOFMarshalContext.COMMAND, true, buffer);
        }

        // The control block, when flagged, is read before the binding so the buffer is positioned
        // past it, and the alias length from the header tells getAliasedBinding how many alias
        // bytes to read.
        binding = getAliasedBinding(this, buffer, aliasLength);

        iid = binding.getInterfaceID();
        oid = binding.getObjectID();

    }

    @Override
    public void marshal(
            DOFMarshalContext ctx,
            Object context,
            DOFPacket packet) throws DOFMarshalException {

        BufferedPacket buffer = (BufferedPacket) packet;

        if (DOF.Log.isLogTrace()) {
            DOF.Log.message("OAP.Advertise", DOF.Log.Level.TRACE, "core=" + getState().getCore() + ", " + this + ": Marshalling context: " + ctx);
        }

        // Only the COMMAND context writes anything; any other context leaves the packet unchanged.
        if (ctx == DOFMarshalContext.COMMAND) {
            OALChannel destChannel = (OALChannel) context;

            OAPBinding binding = OAPBinding.create(oid, iid);
            // The alias is the one recorded for the destination channel. UNKNOWN_ALIAS, returned
            // for non-unicast channels or when none is recorded, gives alias length 0.
            int alias = getState().getCore().getAliasManager().getForeignAlias(binding, destChannel);
            int aliasLength = AliasManager.getAliasLength(alias);
            // Fields are written in the reverse of the order the unmarshalling constructor reads
            // them (binding, then control, then header byte), so the header written last is the
            // first byte read back. Reordering these writes breaks that match.
            putAliasOrBinding(buffer, alias, oid, iid);

            // Example: alias 300 needs 2 bytes, so the header is 2 << 6 | 0x05 = 0x85, which
            // becomes 0xA5 when a non-default control is added.
            int b = aliasLength << 6 | OPCODE;

            if (!control.isDefault()) {
                b |= 0x20;
                control.marshal(DOFMarshalContext.COMMAND, null, buffer);
            }

            buffer.putByte(b);
        }
    }

    @Override
    public void update(OALOperation.UpdateType reason, DOFOperation response) {

        AdvertiseOperation opResponse = (AdvertiseOperation) response;

        if (DOF.Log.isLogTrace()) {
            DOF.Log.message("OAP.Advertise", DOF.Log.Level.TRACE, "core=" + this.getState().getCore() + ", " + this + ": update reason: " + reason + ", response: " + opResponse);
        }

        // Update reasons other than the four handled here have no effect.
        switch (reason) {
            case CREATED:
            case RETRY:
                for (OperationProcessor processor : ((OAPRouter) getRouter()).routeData.flood(getSecurityScope(), getSource())) {

                    // A flooded processor is only served when it is a stateless datagram shared
                    // connection, or when it is not a shared connection but is an OALSystem or
                    // OALObject; all others are skipped.
                    if ((processor instanceof SharedConnection
                            && ((SharedConnection) processor).getConfig().getConnectionType() == DOFConnection.Type.DATAGRAM_STATELESS)
                            || (!(processor instanceof SharedConnection) && (processor instanceof OALSystem || processor instanceof OALObject))) {

                        getThreadPool().submit(getAsyncProcessOperation(processor));
                    }
                }

                // Completion is set once the hand-offs are submitted to the thread pool, not once
                // they have run.
                asyncSetComplete();
                break;
            case CANCELLED:
            case TIMEOUT:
                asyncSetComplete();
                break;
        }
    }

    /**
     * Passes every matching interest operation to the source's operation
     * processor.
     *
     * @param system the system the operation is processed in
     */
    @Override
    public void process(OALSystem system) throws OALOperation.ProcessException {

        if (DOF.Log.isLogTrace()) {
            DOF.Log.message("OAP.Advertise", DOF.Log.Level.TRACE, "core=" + this.getState().getCore() + ", " + this + ": Processing in " + system + ", isComplete: " + isComplete() + " " + getSource().getOperationProcessor());
        }

        // When handleCommandControl reports the control has been dealt with, no interests are
        // forwarded.
        if (handleCommandControl(null)) {
            return;
        }

        OAPRouter router = (OAPRouter) getRouter();
        List<InterestOperation> interestOps =
                router.routeData.interests(getSecurityScope(), OAPBinding.create(oid, iid));

        // A null list means no interests for this binding in the scope; null entries in the list
        // are skipped.
        if (interestOps != null) {
            for (InterestOperation op : interestOps) {
                if (op != null) {
                    getSource().getOperationProcessor().process(op);
                }
            }
        }
    }

    @Override
    public DOFPermission getRequiredOperationPermission() {
        return DOFPermission.Provider.INSTANCE;
    }

    @Override
    public void permissionFailure(boolean isRemote) {
        // Only a failure that is not remote, on an operation whose state is local, is completed
        // here with a security exception. Every other case goes to the superclass.
        if (!isRemote && getState().isLocal()) {
            complete(new DOFSecurityException(1));
        } else {
            super.permissionFailure(isRemote);
        }
    }

    @Override
    public DOFException getException() {
        // An advertise reports only the exception it was completed with, such as a permission failure.
        return super.getException();
    }
}
