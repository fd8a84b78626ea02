/*
 * Carries the REKEY_MERGE command, by which the manager of a multicast group sends its key state
 * and group key for immediate promotion. send() goes ahead only for an active multicast manager
 * whose mode is ready, reads the mode's state, and sends it with an old-key limit of twice the
 * heartbeat period. The unmarshalling constructor reads the opcode, the key state and a 32-byte
 * key, and always sets the delay to 0. On a multicast member, process() records the merge, saves
 * the key, removes the mode's state and schedules promotion at once.
 */
package org.calrarex.internal.protocol.sgmp;

import org.calrarex.internal.core.OALOperation;
import org.calrarex.internal.core.OperationProcessor;
import org.calrarex.internal.protocol.Marshallable;
import org.calrarex.internal.protocol.SecurityModeLayer;
import org.calrarex.internal.util.BufferedPacket;
import org.calrarex.oal.DOF;
import org.calrarex.oal.DOFMarshalContext;
import org.calrarex.oal.DOFMarshalException;
import org.calrarex.oal.DOFOperation;
import org.calrarex.oal.DOFPacket;
import org.calrarex.oal.security.DOFSecurityException;

/**
 * SGMP REKEY_MERGE {@link org.calrarex.internal.core.OALOperation} marshalling/unmarshalling and
 * processing.
 */
public class RekeyMergeOperation extends RekeyOperation implements Marshallable {
    public static final short OPCODE = 7;
    /**
     * Set only on the sending side. It is not marshalled, so an operation built from a packet
     * holds 0.
     */
    final short maxSecsToPreviousKeyReceiveDisable;

    public static int getRekeyType() {
        return OPCODE;
    }

    public RekeyMergeOperation(final OALOperation.State state, final OperationProcessor target,
                               final byte[] keyState, final byte[] groupKey,
                               final short maxSecsToPreviousKeyReceiveDisable,
                               final SecurityModeLayer securityMode) {
        // The delay is fixed at 0 because the merge is promoted immediately.
        super(state, target, 0, keyState, groupKey, securityMode);
        isCommandOnly = true;
        isInvalidForOperationTable = true;

        this.maxSecsToPreviousKeyReceiveDisable = maxSecsToPreviousKeyReceiveDisable;
    }

    public RekeyMergeOperation(final OALOperation.State state, final DefaultSGMP sgmp,
                               final DOFMarshalContext context, final Object extensions,
                               final BufferedPacket p) throws DOFMarshalException {
        super(state, sgmp);
        isCommandOnly = true;
        isInvalidForOperationTable = true;

        maxSecsToPreviousKeyReceiveDisable = 0;
        p.getByte(); // skip the opcode
        if (context == DOFMarshalContext.COMMAND) {
            delay = 0;
            // Length-prefixed key state followed by a fixed 32-byte key, with no delay or epoch
            // field, unlike REKEY_EPOCH.
            keyState = p.getByteArray(p.getCompressedShort());
            key = p.getByteArray(32);
        } else {
            throw new DOFMarshalException(
                    "RekeyMergeOperation unmarshal failed: context != DOFMarshalContext.COMMAND"
                    , null);
        }
    }

    @Override
    public void update(final OALOperation.UpdateType type, final DOFOperation source) {
        // Only RETRY and CREATED trigger processing; a swallowed exception still leads to
        // setComplete().
        switch (type) {
            case RETRY:
            case CREATED:
                if (target != null) {
                    try {
                        target.process(this);
                    } catch (OALOperation.ProcessException e) {
                        // ignored
                    }
                } else {
                    process();
                }
                setComplete();
                break;
        }
    }

    @Override
    public void marshal(final DOFMarshalContext context, final Object extensions,
                        final DOFPacket p) throws DOFMarshalException {
        final BufferedPacket packet = (BufferedPacket)p;
        if (context == DOFMarshalContext.COMMAND) {
            // Written in reverse of the read order, opcode last; keep it in step with the
            // unmarshalling constructor.
            packet.putByteArray(key);
            packet.putByteArray(keyState);
            packet.putCompressedShort((short)keyState.length);
            packet.putByte(OPCODE);
        } else {
            throw new DOFMarshalException(
                    "RekeyMergeOperation.marshal: context != DOFMarshalContext.COMMAND", null);
        }
    }

    @Override
    protected void process() {
        final DefaultSGMP sgmp = getSgmp();
        // Unlike REKEY_EPOCH, unicast members also ignore this command.
        if (sgmp.isManager() || !sgmp.isMember() || sgmp.stackData.isUnicastMember()) {
            return;
        }
        if (DOF.Log.isLogTrace()) {
            sgmp.logMessage(DOF.Log.Level.TRACE,
                    "received REKEY_MERGE, promoting group key immediately");
        }
        sgmp.merged();
        synchronized (sgmp.monitor) {
            // The received group key is saved as is, without the KEK-based compare vector that
            // REKEY_EPOCH computes.
            sgmp.getModeState().saveGroupKey(getGroupKey(), getKeyState(), isReceivedMulticast());
            sgmp.getModeState().getMode().removeState();
            // A delay of 0 makes the member's promotion due at once.
            sgmp.stateMachine.scheduleMemberPromoteKey(0);
        }
    }

    /**
     * Returns false only when the mode is not yet ready. Non-managers, non-multicast groups, an
     * inactive state machine and a failure to read the mode state all return true without sending.
     */
    static boolean send(final DefaultSGMP sgmp, final byte[] key) {
        if (!sgmp.stackData.isMulticastGroup() || !sgmp.isManager()) {
            return true;
        }
        if (!sgmp.stateMachine.isActive()) {
            if (DOF.Log.isLogTrace()) {
                sgmp.logMessage(DOF.Log.Level.TRACE, "Sending REKEY_MERGE (inactive)");
            }
            return true;
        }
        if (SGMPOperation.waitModeReady(sgmp, "REKEY_MERGE")) {
            return false;
        }
        byte[] state;
        try {
            state = sgmp.getModeState().getMode().getState(false);
        } catch (DOFSecurityException ex) {
            return true;
        }

        if (DOF.Log.isLogTrace()) {
            sgmp.logMessage(DOF.Log.Level.TRACE, "Sending REKEY_MERGE");
        }

        int tHb;
        synchronized (sgmp.monitor) {
            tHb = sgmp.timing.getTHb();
        }
        final OALOperation.State state1 =
                SGMPOperation.createState(sgmp, sgmp.stackData.stack, 30000,
                        REQUIRED_SECURITY);
        // The old-key limit is in seconds: a getTHb() of 15000 gives (2*15000)/1000 = 30.
        sgmp.send(new RekeyMergeOperation(state1, sgmp.stackData.sharedConnection, state,
                key, (short)(2 * tHb / 1000), sgmp.getSecurityMode()));
        return true;
    }

    @Override
    public String getName() {
        return "REKEY_MERGE";
    }
}
