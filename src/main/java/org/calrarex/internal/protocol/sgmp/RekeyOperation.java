/*
 * Carries a periodic SGMP group-key change as a command-only operation holding a promotion delay,
 * an opaque key state and a 32-byte group key. A manager calls the static send, which stores the
 * new key in the group's mode state and, when the state machine is active, queues a new operation
 * on the shared connection. The receiving side is built by the unmarshalling constructor and acted
 * on in update, which hands it to a target processor or to process. On a member, process saves the
 * key and schedules its promotion after the carried delay.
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

public class RekeyOperation extends SGMPOperation implements Marshallable {
    public static final short OPCODE = 2;
    /**
     * Low four bits of the wire delay byte, so the delay travels as 0 to 15 whole seconds; also
     * the ceiling used by getNormalizedDelay.
     */
    protected static final int DELAY_MASK = 0x0f;
    public static final OALOperation.State.RequiredSecurity REQUIRED_SECURITY = OALOperation.State.RequiredSecurity.ENCRYPT;

    protected final OperationProcessor target;
    protected int delay;
    protected byte[] keyState;
    protected byte[] key;

    public static int getRekeyType() {
        return OPCODE;
    }

    protected RekeyOperation(OALOperation.State state, DefaultSGMP sgmp) {
        super(state, sgmp);
        isCommandOnly = true;
        isInvalidForOperationTable = true;
        target = null;
    }

    /**
     * Outbound form: no SGMP is given, the operation is handed to target, and the delay is kept in
     * milliseconds.
     */
    public RekeyOperation(OALOperation.State state, OperationProcessor target,
                          int delay, byte[] keyState, byte[] key) {
	    super(state, null);
        isCommandOnly = true;
        isInvalidForOperationTable = true;
        this.target = target;
        this.delay = delay;
        this.keyState = keyState;
        this.key = key;
    }

    public RekeyOperation(OALOperation.State state, OperationProcessor target,
                          int delay, byte[] keyState, byte[] key, SecurityModeLayer securityMode) {
	    super(state, null, securityMode);
        isCommandOnly = true;
        isInvalidForOperationTable = true;
        this.target = target;
        this.delay = delay;
        this.keyState = keyState;
        this.key = key;
    }

    /**
     * Reads opcode, delay byte, compressed key-state length, key state, then a fixed 32-byte key;
     * the context is checked only after the opcode byte is consumed. Only the low four bits of the
     * delay byte count, so a byte of 0x12 gives 2000 ms.
     */
    public RekeyOperation(OALOperation.State state, DefaultSGMP sgmp,
                          DOFMarshalContext context, Object ctx, BufferedPacket bb)
            throws DOFMarshalException {
        super(state, sgmp);
        isCommandOnly = true;
        isInvalidForOperationTable = true;
        target = null;
        // skip the opcode byte
        bb.getByte();
        if (context != DOFMarshalContext.COMMAND) {
            throw new DOFMarshalException("RekeyOperation unmarshal failed: context != DOFMarshalContext.COMMAND", null);
        }
        delay = (1000 * (bb.getByte() & DELAY_MASK));
        int n = bb.getCompressedShort();
        keyState = bb.getByteArray(n);
        key = bb.getByteArray(32);
    }

	@Override
    public OALOperation.State.RequiredSecurity getRequiredSecurity() {
        return REQUIRED_SECURITY;
    }

    /**
     * Acts only on CREATED or RETRY, then marks the operation complete whatever happened, since a
     * ProcessException from the target is dropped.
     */
    @Override
    public void update(OALOperation.UpdateType type, DOFOperation op) {
        switch (type) {
        case CREATED:
        case RETRY:
            if (target != null) {
                try {
                    target.process(this);
                } catch (OALOperation.ProcessException e) {
                }
            } else {
                process();
            }
            setComplete();
            break;
        default:
            break;
        }
    }

    /**
     * Puts the fields in the reverse of the order the unmarshalling constructor reads them, ending
     * with the opcode.
     */
    @Override
    public void marshal(DOFMarshalContext context, Object ctx, DOFPacket packet)
            throws DOFMarshalException {
        BufferedPacket bb = (BufferedPacket) packet;
        if (context != DOFMarshalContext.COMMAND) {
            throw new DOFMarshalException("RekeyOperation.marshal: context != DOFMarshalContext.COMMAND", null);
        }
        bb.putByteArray(key);
        bb.putByteArray(keyState);
        bb.putCompressedShort((short) keyState.length);
        bb.putByte(getNormalizedDelay());
        bb.putByte((byte) OPCODE);
    }

    /**
     * Turns the millisecond delay into whole seconds clamped to 0..15: 2500 becomes 2, read back
     * as 2000 ms, and 20000 becomes 15.
     */
    protected byte getNormalizedDelay() {
        int delaySecs = (int) (delay / 1000);
        if (delaySecs < 0) {
            delaySecs = 0;
        }
        if (delaySecs > DELAY_MASK) {
            delaySecs = DELAY_MASK;
        }
        return (byte) delaySecs;
    }

    public byte[] getGroupKey() {
        return key;
    }

    public byte[] getKeyState() {
        return keyState;
    }

    public int getDelay() {
        return delay;
    }

    /**
     * Managers and non-members ignore the message; saving the key and scheduling its promotion
     * happen together under sgmp.monitor.
     */
    protected void process() {
        DefaultSGMP sgmp = getSgmp();
        if (sgmp.isManager()) {
            return;
        }
        if (!sgmp.isMember()) {
            return;
        }
        int delay = getDelay();
        if (DOF.Log.isLogTrace()) {
            sgmp.logMessage(DOF.Log.Level.TRACE, "received REKEY_PERIODIC, promoting group key in " + (delay / 1000) + " seconds");
        }
        synchronized (sgmp.monitor) {
            sgmp.getModeState().saveGroupKey(getGroupKey(), getKeyState(), isReceivedMulticast());
            sgmp.stateMachine.scheduleMemberPromoteKey(delay);
        }
    }

    /**
     * The result tells RekeyState whether to move on. It is true when the caller is not a manager,
     * when copying the mode fails, when no point mode results, when the state machine is inactive,
     * or after sending. It is false only when waitModeReady returns true, so the caller retries.
     */
    static boolean send(DefaultSGMP sgmp, short delay, boolean commit) {
        if (!sgmp.isManager()) {
            return true;
        }
        if (waitModeReady(sgmp, "REKEY_PERIODIC")) {
            return false;
        }
        // The uncommitted call generates the new group key. For a unicast manager it also builds a
        // fresh mode copy in pointModeInfo that owns its key state and promotes the new key with
        // zero delay; the shared mode state only saves it.
        if (!commit) {
            sgmp.getModeState().setGroupKey();
            if (sgmp.stackData.isUnicastManager()) {
                synchronized (sgmp.monitor) {
                    try {
                        sgmp.pointModeInfo.setMode(sgmp.getModeState().getMode().create());
                        sgmp.sgmpPermissions.setMode(sgmp.pointModeInfo.getMode());
                    } catch (DOFSecurityException e) {
                        sgmp.terminate(new DOFErrorException(5, "Failed to copy security mode."));
                        return true;
                    }
                    sgmp.pointModeInfo.setModeAppID(sgmp.getModeState().getModeAppID());
                    if (sgmp.pointModeInfo.getMode() == null) {
                        return true;
                    }
                    sgmp.pointModeInfo.getMode().setOwnKeyState(true);
                    sgmp.pointModeInfo.saveGroupKey(sgmp.getModeState().getGroupKey());
                    sgmp.pointModeInfo.getMode().promoteKey(sgmp.pointModeInfo.getKeyState(), (short) 0);
                }
            }
            sgmp.getModeState().saveGroupKey(sgmp.getModeState().getGroupKey());
        }

        if (!sgmp.stateMachine.isActive()) {
            if (DOF.Log.isLogTrace()) {
                sgmp.logMessage(DOF.Log.Level.TRACE, "Sending REKEY_PERIODIC (inactive)");
            }
            return true;
        }

        if (DOF.Log.isLogTrace()) {
            sgmp.logMessage(DOF.Log.Level.TRACE, "Sending REKEY_PERIODIC");
        }
        // Each operation gets a 30000 ms timeout and requires encryption.
        OALOperation.State state = SGMPOperation.createState(sgmp,
                sgmp.stackData.stack, 30000, REQUIRED_SECURITY);
        RekeyOperation m;
        // On the commit call a unicast manager sends under the point mode, then makes it the
        // group's mode. The constructor captures the mode before transferPointMode clears
        // pointModeInfo, so these two steps must stay in this order.
        if (!sgmp.stackData.isUnicastManager() || !commit) {
            m = new RekeyOperation(state, sgmp.stackData.sharedConnection,
                    delay, sgmp.getModeState().getKeyState(), sgmp.getModeState().getGroupKey());
        } else {
            m = new RekeyOperation(state, sgmp.stackData.sharedConnection,
                    delay, sgmp.getModeState().getKeyState(), sgmp.getModeState().getGroupKey(),
                    sgmp.pointModeInfo.getMode());
            RekeyOperation.transferPointMode(sgmp);
        }
        sgmp.send(m);
        return true;
    }

    /**
     * Moves the prepared point mode and its key state into the main mode state and permissions,
     * then clears it so a repeated call does nothing.
     */
    private static void transferPointMode(DefaultSGMP sgmp) {
        if (sgmp.pointModeInfo.getMode() != null) {
            sgmp.getModeState().setMode(sgmp.pointModeInfo.getMode());
            sgmp.sgmpPermissions.setMode(sgmp.pointModeInfo.getMode());
            sgmp.getModeState().setKeyState(sgmp.pointModeInfo.getKeyState());
            sgmp.pointModeInfo.setMode(null);
        }
    }

    @Override
    public String getName() {
        return "REKEY_PERIODIC";
    }
}
