/*
 * Carries an epoch change, made of an epoch number and a rekey delay, between group members and
 * their manager. send builds one according to role: a member addresses its manager with no delay,
 * and an active manager records the epoch and sends it with its minimum timing as the delay. On
 * receipt, update calls process, which checks the epoch with EpochManager under sgmp.monitor and
 * schedules a KEK request. A managing node also forwards epochs the group has not yet been told
 * about. Delays travel as whole minutes and are held in milliseconds everywhere else.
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

public class EpochChangedOperation extends SGMPOperation implements Marshallable {

	public static final short OPCODE = 1;
	private static final int T_REQUEST_KEK_SHORT_DELAY = 0;
	
	private final OperationProcessor target;
	private final int delay;
	private final int epoch;
	
	/**
	 * Sent from the source, with epoch and epoch delay.
	 */
	public EpochChangedOperation(OALOperation.State state, OperationProcessor target, int delay, int epoch) {
		super(state, null);
		this.isCommandOnly = true;
		this.isInvalidForOperationTable = true;
		this.target = target;
		this.delay = delay;
		this.epoch = epoch;
	}
	
	/**
	 * Sent from the source, with epoch but no epoch delay.
	 */
	public EpochChangedOperation(OALOperation.State state, OperationProcessor target, int epoch) {
		super(state, null);
		this.isCommandOnly = true;
		this.isInvalidForOperationTable = true;
		this.target = target;
		this.delay = 0;
		this.epoch = epoch;
	}
	
	/**
	 * Builds a received operation from a packet, reading the terminator byte first and then the
	 * fields in the reverse of the order marshal writes them.
	 */
	public EpochChangedOperation(OALOperation.State state, DefaultSGMP sgmp, DOFMarshalContext context, Object associatedData, BufferedPacket packet)
			throws DOFMarshalException {
		super(state, sgmp);
		this.isCommandOnly = true;
		this.isInvalidForOperationTable = true;
		this.target = null;
		packet.getByte();
		if (context == DOFMarshalContext.COMMAND) {
			// decompress delay
			this.delay = (short)packet.getShort()*60000;
			this.epoch = packet.getShort();
		} else {
			throw new DOFMarshalException("EpochChangedOperation unmarshal failed: context != DOFMarshalContext.COMMAND", null);
		}
	}
	
	@Override
	public void update(OALOperation.UpdateType type, DOFOperation operation) {
		switch (type) {
		case CREATED:
		case RETRY:
			// Only a locally built operation has a target, which is the shared connection it goes
			// out on. A received operation has no target and is processed here. Either way the
			// operation is marked complete, and update types other than CREATED and RETRY are
			// ignored.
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
	public void marshal(DOFMarshalContext context, Object associatedData, DOFPacket packet)
			throws DOFMarshalException {
		BufferedPacket bufPacket = (BufferedPacket) packet;
		if (context == DOFMarshalContext.COMMAND) {
			bufPacket.putShort(this.epoch);
			// The delay is truncated to whole minutes, so 90000 ms goes out as 1 and comes back as
			// 60000.
			bufPacket.putShort(getNormalizedDelay());
			bufPacket.putByte(1); //1 terminated
		} else {
			throw new DOFMarshalException("EpochChangedOperation.marshal: context != DOFMarshalContext.COMMAND", null);
		}
	}

	/**
	 * Delay, in minutes.
	 */
	private short getNormalizedDelay() {
		// compress delay.
		// epoch time has minutes of granularity
		return (short)(this.delay/60000);
	}
	
	@Override
	public String getName() {
		return "EPOCH_CHANGED";
	}

	public int getDelay() {
		return this.delay;
	}

	public int getEpoch() {
		return this.epoch;
	}
	
	/**
	 * Executed by the recipient of this notification
	 */
	private void process(){
		DefaultSGMP sgmp = getSgmp();
		int epoch = getEpoch();
		int delay = getDelay();
		// Only a node that is a manager or a member acts on the notice.
		if(!sgmp.isManager() && !sgmp.isMember()) return;
		synchronized (sgmp.monitor) {
			if (sgmp.epochManager.isNewEpoch(epoch)) {
				if (DOF.Log.isLogTrace()) sgmp.logMessage(DOF.Log.Level.TRACE,
						"received EPOCH_CHANGED: delay="+delay+", epoch="+epoch+", which is new"+
								", notifiedEpoch="+sgmp.epochManager.getNotifiedEpoch());
				switch (sgmp.stateMachine.getGroupRole()) {
					case MANAGING:
						// The manager forwards only when the group has not already been told this
						// epoch, and in either case requests the KEK at once.
						if (epoch != sgmp.epochManager.getNotifiedEpoch()) {
							// This is news to the group.  Tell them.
							EpochChangedOperation.send(sgmp, epoch);
						}
						sgmp.stateMachine.scheduleRequestKEK(T_REQUEST_KEK_SHORT_DELAY);
						break;
					case MEMBER:
						// A member waits the announced delay divided by the timing scale before it
						// requests the KEK.
						sgmp.stateMachine.scheduleRequestKEK(delay/sgmp.getTimingScale());
						break;
				}
				// The epoch is recorded for both roles, so if a manager receives the same epoch
				// again it does not forward it a second time.
				sgmp.epochManager.setNotifiedEpoch(epoch);
			} else {
				if (DOF.Log.isLogTrace()) sgmp.logMessage(DOF.Log.Level.TRACE,
						"received EPOCH_CHANGED: delay="+delay+", epoch="+epoch+", which is *not* new");
			}
		}
	}
	
	/**
	 * Executed by the sender of this notification
	 */
	static void send(DefaultSGMP sgmp, int epoch) {
		switch (sgmp.stateMachine.getGroupRole()) {
			case MEMBER: {
				if (DOF.Log.isLogTrace()) sgmp.logMessage(DOF.Log.Level.TRACE,
						"Sending EPOCH_CHANGED to manager: delay=0, epoch="+epoch);
				OALOperation.State state = createState(sgmp, sgmp.stackData.stack, 30000, REQUIRED_SECURITY);
				EpochChangedOperation epochChangedOperation = new EpochChangedOperation(
						state, sgmp.stackData.sharedConnection, epoch);
				// This copy is addressed to this member's manager; the manager's own send sets no
				// destination.
				epochChangedOperation.setDestAddr(sgmp.getMyManagerAddress());
				sgmp.send(epochChangedOperation);
			} break;
						
			case MANAGING: {
				int initialDelay;
				// TMin is read under sgmp.monitor, the same lock that EpochManager and the
				// group-priority code take.
				synchronized (sgmp.monitor) {
					initialDelay = sgmp.timing.getTMin();
				}
				if (DOF.Log.isLogTrace()) sgmp.logMessage(DOF.Log.Level.TRACE,
						"Sending EPOCH_CHANGED to group"+(sgmp.stateMachine.isActive()?"":" (inactive)")+
						": delay="+initialDelay/sgmp.getTimingScale()+
						", epoch="+epoch);
				// An inactive manager only logs; it neither records the epoch nor sends it.
				if (!sgmp.stateMachine.isActive()) return;
				// Remember this epoch as processed.
				sgmp.epochChanged(epoch);
				// The local rekey delay is scaled here, but the unscaled delay is what goes on the
				// wire, and each member scales it when it arrives.
				sgmp.stateMachine.setDelayUntilRekeyEpoch(initialDelay/sgmp.getTimingScale());
				
				OALOperation.State state = createState(sgmp, sgmp.stackData.stack, 30000, REQUIRED_SECURITY);
				EpochChangedOperation epochChangedOperation = new EpochChangedOperation(
						state, sgmp.stackData.sharedConnection, initialDelay, epoch);
				sgmp.send(epochChangedOperation);
			} break;
			
		} // end switch (group role)
	}
	
}
