/*
 * Carries a node's group priority (version, desire and tiebreak) as a heartbeat that lets two
 * managers of one multicast group find each other and settle which one manages. send builds a
 * heartbeat from the local GroupPriority. It normally has no destination, but when surrendering it
 * goes to the surviving manager with a tiebreak of 0. On receipt, update calls process, which
 * compares the local priority with the sender's. A managing node that does not win becomes a
 * member, a winning manager answers a surrender with a vanquish heartbeat, and a stronger member
 * whose desire is ready takes over management.
 */
package org.calrarex.internal.protocol.sgmp;

import org.calrarex.internal.core.OALOperation;
import org.calrarex.internal.core.OperationProcessor;
import org.calrarex.internal.protocol.Marshallable;
import org.calrarex.internal.util.BufferedPacket;
import org.calrarex.oal.DOF;
import org.calrarex.oal.DOFMarshalContext;
import org.calrarex.oal.DOFMarshalException;
import org.calrarex.oal.DOFOperation;
import org.calrarex.oal.DOFPacket;

public class HeartbeatOperation extends SGMPOperation implements Marshallable {
	
	public static final short OPCODE = 0;
	
	private final OperationProcessor target;
	private final short latestVersion;
	private final short desire;
	private final int tiebreaker;
	
	public HeartbeatOperation(OALOperation.State state, OperationProcessor target, short latestVersion, short desire, int tiebreaker) {
		super(state, null);
		this.isCommandOnly = true;
		this.isInvalidForOperationTable = true;
		this.target = target;
		this.latestVersion = latestVersion;
		this.desire = desire;
		this.tiebreaker = tiebreaker;
	}
	
	/**
	 * Reads the terminator byte first, then the fields in the reverse of the order marshal writes
	 * them.
	 */
	public HeartbeatOperation(OALOperation.State state, DefaultSGMP sgmp, DOFMarshalContext context, Object associatedData, BufferedPacket packet)
			throws DOFMarshalException {
		super(state, sgmp);
		this.isCommandOnly = true;
		this.isInvalidForOperationTable = true;
		this.target = null;
		packet.getByte(); //0 terminated
		if (context == DOFMarshalContext.COMMAND) {
			this.latestVersion = packet.getCompressedShort();
			this.desire = (short) packet.getByte();
			this.tiebreaker = packet.getLong();
		} else {
			throw new DOFMarshalException("HeartbeatOperation unmarshal failed: context != DOFMarshalContext.COMMAND", null);
		}
	}
	
	@Override
	public void update(OALOperation.UpdateType type, DOFOperation operation) {
		switch (type) {
		case CREATED:
		case RETRY:
			// Only a locally built heartbeat has a target, which is the shared connection it goes
			// out on. A received heartbeat has no target and is processed here. After either path
			// the operation is marked complete.
			if (this.target != null) {
				try {
					this.target.process(this);
				} catch (OALOperation.ProcessException e) {
					// guaranteed to not be handled: nobody looking at this process result.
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
	
	@Override
	public String getName() {
		return "HEARTBEAT";
	}

	/*
	 * GETTERS
	 */
	public short getLatestVersion() {
		return this.latestVersion;
	}

	public short getDesire() {
		return this.desire;
	}

	public int getTieBreak() {
		return this.tiebreaker;
	}

	@Override
	public void marshal(DOFMarshalContext context, Object associatedData, DOFPacket packet)
			throws DOFMarshalException {
		BufferedPacket bufPacket = (BufferedPacket) packet;
		if (context == DOFMarshalContext.COMMAND) {
			bufPacket.putLong(this.tiebreaker);
			bufPacket.putByte(this.desire);
			bufPacket.putCompressedShort(this.latestVersion);
			bufPacket.putByte(0); //0 terminated
		} else {
			throw new DOFMarshalException("HeartbeatOperation.marshal: context != DOFMarshalContext.COMMAND", null);
		}
	}
	
	/**
	 * Executed by the receiver of this heartbeat
	 */
	private void process() {
		final DefaultSGMP sgmp = getSgmp();
		
		if (DOF.Log.isLogTrace()) sgmp.logMessage(
				DOF.Log.Level.TRACE,
				"received HEARTBEAT: desire="+getDesire()+" latestVersion="+getLatestVersion()+", tieBreak="+getTieBreak()
			);
		
		if(!sgmp.stackData.isMulticastGroup()) return;
		
		// A positive result means the local node outranks the sender. The sender's priority is
		// built ready, so only the local desire can be not ready.
		final int compare = sgmp.getGroupPriority().compareTo(new GroupPriority(sgmp, this));
		synchronized (sgmp.monitor) {
			// Every heartbeat reaching a multicast group refreshes the receive time, whatever the
			// local role.
			sgmp.stateMachine.setLastReceiveHeartbeat();

			switch (sgmp.stateMachine.getGroupRole()) {
			
			case MANAGING:
				// A tie (0) also makes this manager stand down and rejoin as a member.
				if (compare <= 0) {
					// Meet yields certain defeat.
					if (DOF.Log.isLogDebug()) sgmp.logMessage(DOF.Log.Level.DEBUG,
							"Shift: Found a stronger manager (this.tieBreak="+sgmp.getGroupPriority().getTieBreak()+')'+
							" through heartbeat and standing down.");
					sgmp.stateMachine.transition(DefaultSGMP.GroupRole.MEMBER, StateMachine.GroupState.JOINED_GROUP);
				} else {
					// A tiebreak of 0 marks a surrender heartbeat. The winner replies with a
					// vanquish heartbeat, which send lets out even while the node is inactive.
					if (getTieBreak() == 0) {
						if (DOF.Log.isLogDebug()) {
							sgmp.logMessage(DOF.Log.Level.DEBUG,
									"Found a weaker manager (this.tieBreak="+sgmp.getGroupPriority().getTieBreak()+')'+
									" through heartbeat and sending stronger heartbeat to complete merge.");
						}
						send(sgmp, false, true);
					}
				}
				break;
				
			case MEMBER:
				// if this member is stronger than the other manager
				if (sgmp.getGroupPriority().getDesire() != GroupPriority.DESIRE_NOT_READY && compare > 0) {
					// Vanquish heartbeat will tell other manager to stand down.
					if (DOF.Log.isLogDebug()) sgmp.logMessage(DOF.Log.Level.DEBUG,
							"Shift: Found an existing, weaker manager through heartbeat and standing up.");
					// The vanquish heartbeat and an immediate rekey are scheduled before the role
					// changes to MANAGING.
					sgmp.stateMachine.scheduleVanquishHeartbeat();
					sgmp.stateMachine.scheduleImmediateRekey();
					sgmp.stateMachine.transition(DefaultSGMP.GroupRole.MANAGING, StateMachine.GroupState.ENTER_GROUP);
				}
				break;
			}
		}
	}
	
	/**
	 * Executed by the sender of this heartbeat
	 * @param isSurrender if true, send directly to other manager
	 * @param isVanquish if true, reassert dominance, even when inactive
	 * @return false if the heartbeat has to wait for wait mode, otherwise true.
	 */
	static boolean send(DefaultSGMP sgmp, boolean isSurrender, boolean isVanquish) {
		// A stack that is not a multicast group sends nothing but still returns true.
		if (!sgmp.stackData.isMulticastGroup()) return true;
		if (!isVanquish) {
			// Unless this is a vanquish, an inactive node only logs and reports success.
			if (!sgmp.stateMachine.isActive()) {
				if (DOF.Log.isLogTrace()) sgmp.logMessage(DOF.Log.Level.TRACE, "Sending HEARTBEAT (inactive)");
				return true;
			}
		}
		
		// When waitModeReady reports true, no heartbeat is built and setSentHeartbeat is not
		// called.
		if (waitModeReady(sgmp, "HEARTBEAT")) return false;
		
		if (DOF.Log.isLogTrace()) sgmp.logMessage(DOF.Log.Level.TRACE,
				"Sending HEARTBEAT"+
				(isSurrender ? "(surrender)" : (isVanquish ? "(vanquish)" : "")));
		
		OALOperation.State state = createState(sgmp, sgmp.stackData.stack, 30000, REQUIRED_SECURITY);
		HeartbeatOperation heartbeatOperation = new HeartbeatOperation(
				state,
				sgmp.stackData.sharedConnection,
				sgmp.getGroupPriority().getLatestVersion(),
				sgmp.getGroupPriority().getDesire(),
				(isSurrender ? 0 : sgmp.getGroupPriority().getTieBreak())
			);
		if (isSurrender) {
			heartbeatOperation.setDestAddr(sgmp.getSurvivingManagerAddress());
		}
		sgmp.send(heartbeatOperation);
		// The sent time is recorded only after a heartbeat has actually been handed to sgmp.send.
		sgmp.stateMachine.setSentHeartbeat();
		return true;
	}
	
}
