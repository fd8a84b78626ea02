/*
 * Carries the REKEY_EPOCH command, by which a manager hands members a new group key to adopt after
 * a delay. send() runs on the manager: it prepares the new group key (and, for unicast managers, a
 * fresh copy of the mode as point mode) and then sends through either the point mode or the group
 * mode. The unmarshalling constructor reads the opcode, a delay nibble, the key state, the epoch
 * and a 32-byte key, while marshal() writes the same fields in the reverse order. update() runs
 * the processing on CREATED or RETRY, and on a member process() stores the key and schedules the
 * member's promotion.
 */
package org.calrarex.internal.protocol.sgmp;

import org.calrarex.internal.core.OALOperation;
import org.calrarex.internal.core.OperationProcessor;
import org.calrarex.internal.protocol.Marshallable;
import org.calrarex.internal.protocol.SecurityModeLayer;
import org.calrarex.internal.util.BufferedPacket;
import org.calrarex.oal.DOF;
import org.calrarex.oal.DOFErrorException;
import org.calrarex.oal.DOFMarshalContext;
import org.calrarex.oal.DOFMarshalException;
import org.calrarex.oal.DOFOperation;
import org.calrarex.oal.DOFPacket;
import org.calrarex.oal.security.DOFSecurityException;

/**
 * SGMP REKEY_EPOCH operation marshalling/unmarshalling and processing.
 */
public class RekeyEpochOperation extends RekeyOperation implements Marshallable {
    /**
     * The opcode also serves as the rekey type; PromotionState compares the current rekey type
     * against it.
     */
    public static final short OPCODE = 5;

    /**
     * Travels on the wire as a short, written with putShort and read back with getShort.
     */
    private final int epoch;

    public static int getRekeyType() {
        return OPCODE;
    }

    public RekeyEpochOperation(final OALOperation.State state, final OperationProcessor target,
                               final int delay, final int epoch, final byte[] keyState,
                               final byte[] groupKey) {
        super(state, target, delay, keyState, groupKey);
        // Every constructor sets these same two flags.
        isCommandOnly = true;
        isInvalidForOperationTable = true;
        this.epoch = epoch;
    }

    public RekeyEpochOperation(final OALOperation.State state, final OperationProcessor target,
                               final int delay, final int epoch, final byte[] keyState,
                               final byte[] groupKey, final SecurityModeLayer mode) {
        super(state, target, delay, keyState, groupKey, mode);
        isCommandOnly = true;
        isInvalidForOperationTable = true;
        this.epoch = epoch;
    }

    public RekeyEpochOperation(final OALOperation.State state, final DefaultSGMP sgmp,
                               final DOFMarshalContext context, final Object extensions,
                               final BufferedPacket packet) throws DOFMarshalException {
        super(state, sgmp);
        isCommandOnly = true;
        isInvalidForOperationTable = true;
        packet.getByte(); // skip the opcode
        if (context == DOFMarshalContext.COMMAND) {
            // Only the low nibble counts, in whole seconds: a byte of 0x35 gives 5 * 1000 = 5000
            // ms, and the largest delay is 15000 ms.
            delay = (packet.getByte() & 0x0f) * 1000;
            // The key state is length-prefixed with a compressed short; the key that follows has a
            // fixed length of 32 bytes.
            keyState = packet.getByteArray(packet.getCompressedShort());
            epoch = packet.getShort();
            key = packet.getByteArray(32);
        } else {
            throw new DOFMarshalException(
                    "RekeyEpochOperation unmarshal failed: context != DOFMarshalContext.COMMAND"
                    , null);
        }
    }

    @Override
    public void update(final OALOperation.UpdateType type, final DOFOperation source) {
        // Only RETRY and CREATED trigger processing; other update types leave the operation
        // incomplete.
        switch (type) {
            case RETRY:
            case CREATED:
                if (target != null) {
                    try {
                        // A processing exception is swallowed, and the operation is still marked
                        // complete.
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
        // The cast requires the caller to pass a BufferedPacket.
        final BufferedPacket packet = (BufferedPacket)p;
        if (context == DOFMarshalContext.COMMAND) {
            // Fields are written in the exact reverse of the order the unmarshalling constructor
            // reads them, with the key first and the opcode last; any change to the fields must
            // keep the two orders in step.
            packet.putByteArray(key);
            packet.putShort(epoch);
            packet.putByteArray(keyState);
            packet.putCompressedShort((short)keyState.length);
            packet.putByte(getNormalizedDelay());
            packet.putByte(OPCODE);
        } else {
            throw new DOFMarshalException(
                    "RekeyEpochOperation.marshal: context != DOFMarshalContext.COMMAND", null);
        }
    }

    @Override
    protected void process() {
        final DefaultSGMP sgmp = getSgmp();
        // Only a member that is not also a manager acts on the command.
        if (sgmp.isManager() || !sgmp.isMember()) {
            return;
        }
        final int delay = getDelay();
        if (DOF.Log.isLogTrace()) {
            sgmp.logMessage(DOF.Log.Level.TRACE,
                    "received REKEY_EPOCH, promoting group key in " + (delay / 1000) +
                    " seconds");
        }
        synchronized (sgmp.monitor) {
            // The stored value is derived from both the KEK and the received group key, and it is
            // computed under the monitor together with the save and the scheduling.
            final byte[] key = GroupPriority.getKeyCompareVector(sgmp.kekState.getKEK(),
                    getGroupKey());
            sgmp.getModeState()
                    .saveGroupKey(key, getKeyState(), isReceivedMulticast());
            sgmp.stateMachine.scheduleMemberPromoteKey(delay);
            // Scheduling the promotion also clears the pending REKEY_EPOCH flag in the same locked
            // step.
            sgmp.stateMachine.setPendingRekeyEpoch(false);
        }
    }

    /**
     * Returns false when the mode is not ready or the state machine is inactive. It returns true
     * when nothing is to be done (not a manager), after a failure, or once the operation has been
     * handed to sgmp.send.
     */
    static boolean send(final DefaultSGMP sgmp, final short delayToUseNewKey,
            final boolean transferMode) {
        if (!sgmp.isManager()) {
            return true;
        }

        if (SGMPOperation.waitModeReady(sgmp, "REKEY_EPOCH")) {
            return false;
        }

        // In transfer mode the current group key is reused, and the point mode is moved into place
        // by transferPointMode() below instead of being built here.
        if (!transferMode) {
            sgmp.getModeState().setGroupKey();
            if (sgmp.stackData.isUnicastManager()) {
                synchronized (sgmp.monitor) {
                    try {
                        // The point mode is a new copy of the group mode; if copying fails, the
                        // SGMP is terminated with error code 5.
                        sgmp.pointModeInfo.setMode(sgmp.getModeState().getMode().create());
                        sgmp.sgmpPermissions.setMode(sgmp.pointModeInfo.getMode());
                    } catch (DOFSecurityException ex) {
                        sgmp.terminate(new DOFErrorException(5,
                                "Failed to copy security mode."));
                        return true;
                    }
                    if (sgmp.pointModeInfo.getMode() == null) {
                        return true;
                    }
                    // The point mode owns its key state and promotes the saved group key
                    // immediately, with a drop delay of 0.
                    sgmp.pointModeInfo.getMode().setOwnKeyState(true);
                    sgmp.pointModeInfo.saveGroupKey(sgmp.getModeState().getGroupKey());
                    sgmp.pointModeInfo.getMode().promoteKey(sgmp.pointModeInfo.getKeyState(),
                            (short)0);
                }
            }
            sgmp.getModeState().saveGroupKey(sgmp.getModeState().getGroupKey());
        }

        // While inactive, the key state has been prepared but nothing is sent, and false is
        // returned.
        if (!sgmp.stateMachine.isActive()) {
            if (DOF.Log.isLogTrace()) {
                sgmp.logMessage(DOF.Log.Level.TRACE,
                        "Sending REKEY_EPOCH, delayToUseNewKey=" + delayToUseNewKey +
                        " (inactive)");
            }
            return false;
        }

        RekeyEpochOperation operation;
        final byte[] kek;
        // The KEK is read under the monitor, but the key vector is computed outside the lock.
        synchronized (sgmp.monitor) {
            kek = sgmp.kekState.getKEK();
        }
        final byte[] key = GroupPriority.getKeyCompareVector(kek, sgmp.getModeState()
                .getGroupKey());
        final OALOperation.State state =
                SGMPOperation.createState(sgmp, sgmp.stackData.stack,
                        30000, REQUIRED_SECURITY);
        if (sgmp.stackData.isUnicastManager()) {
            if (DOF.Log.isLogTrace()) {
                sgmp.logMessage(DOF.Log.Level.TRACE,
                        "Sending REKEY_EPOCH using pointMode=" + sgmp.pointModeInfo
                                .getMode() + ", delayToUseNewKey=" + delayToUseNewKey);
            }
            operation = new RekeyEpochOperation(state,
                    sgmp.stackData.sharedConnection,
                    delayToUseNewKey,
                    sgmp.epochManager.getEpoch(),
                    sgmp.getModeState().getKeyState(),
                    key,
                    sgmp.pointModeInfo.getMode());
            // Runs after the operation has captured the point mode, so the message is secured with
            // the point mode even as that mode becomes the group mode.
            transferPointMode(sgmp, transferMode);
        } else {
            if (DOF.Log.isLogTrace()) {
                sgmp.logMessage(DOF.Log.Level.TRACE,
                        "Sending REKEY_EPOCH using group mode=" + sgmp.getModeState()
                                .getMode() + ", delayToUseNewKey=" + delayToUseNewKey);
            }
            operation = new RekeyEpochOperation(state,
                    sgmp.stackData.sharedConnection,
                    delayToUseNewKey,
                    sgmp.epochManager.getEpoch(),
                    sgmp.getModeState().getKeyState(),
                    key);
        }
        sgmp.send(operation);
        return true;
    }

    /**
     * Acts only in transfer mode and when a point mode exists. It moves that mode and its key
     * state into the group mode state and permissions, then clears pointModeInfo.
     */
    private static void transferPointMode(final DefaultSGMP sgmp, final boolean transferMode) {
        if (!transferMode || sgmp.pointModeInfo.getMode() == null) {
            return;
        }
        sgmp.getModeState().setMode(sgmp.pointModeInfo.getMode());
        sgmp.sgmpPermissions.setMode(sgmp.pointModeInfo.getMode());
        sgmp.getModeState().setKeyState(sgmp.pointModeInfo.getKeyState());
        sgmp.pointModeInfo.setMode(null);
    }

    @Override
    public String getName() {
        return "REKEY_EPOCH";
    }
}
