/*
 * Base for TEP operations, which are one-shot and held either by a TEP on the receiving side or by
 * a target channel on the sending side. The update method drives the lifecycle. On creation or
 * retry, a received operation acts locally through process(). An outgoing one is handed to its
 * target channel. For a channel, process(OALChannel) marshals the operation as a command, or as a
 * response built from the command's PacketData. It then marks the operation pending and sends it
 * with appVersion 128. Responses are recorded and then complete the operation.
 */
package org.calrarex.internal.protocol.tep;

import org.calrarex.internal.core.OALAuthenticator;
import org.calrarex.internal.core.OALChannel;
import org.calrarex.internal.core.OALCore;
import org.calrarex.internal.core.OALObject;
import org.calrarex.internal.core.OALOperation;
import org.calrarex.internal.core.OALSystem;
import org.calrarex.internal.core.OperationSource;
import org.calrarex.internal.protocol.EPSException;
import org.calrarex.internal.protocol.Marshallable;
import org.calrarex.internal.protocol.PacketData;
import org.calrarex.internal.util.BufferedPacket;
import org.calrarex.oal.DOF;
import org.calrarex.oal.DOFErrorException;
import org.calrarex.oal.DOFException;
import org.calrarex.oal.DOFMarshalContext;
import org.calrarex.oal.DOFMarshalException;
import org.calrarex.oal.DOFOperation;
import org.calrarex.oal.DOFRequest;

public abstract class TEPOperation extends OALOperation
implements Marshallable {
	public static final OALOperation.State.RequiredSecurity REQUIRED_SECURITY =
		OALOperation.State.RequiredSecurity.NONE;
	
	static final int MARK_BEGIN_I = 0;
	static final int MARK_END_I   = 1;
	static final int MARK_BEGIN_S = 4;
	static final int MARK_END_S   = 5;

	/**
	 * In the constructors shown, at most one of tep and target is non-null. The unmarshalling
	 * constructors set tep, and the outgoing constructors set target or neither.
	 */
	protected final TEP tep;
	protected final OALChannel target;

	protected TEPOperation(State state, TEP tep, OALChannel target) {
		super(null, state, null, null);
		this.tep = tep;
		this.target = target;
	}

	public OALOperation.State.RequiredSecurity getRequiredSecurity() {
		return REQUIRED_SECURITY;
	}
	
	public void update(UpdateType reason, DOFOperation response) {
		if (DOF.Log.isLogTrace()) {
			DOF.Log.message(
				TEPOperation.class.getSimpleName(), DOF.Log.Level.TRACE,
				getState().getCore().getName()
					+ " " + this + ": update reason: "
					+ reason + ", response: " + response
				);
		}
		switch (reason) {
		case CREATED:
		case RETRY:
			// A set tep means the operation was received, so it is handled in place and never
			// forwarded.
			if (tep != null) {
				process();
				return;
			}
			if (target != null) {
				try {
					// The channel's process is given this operation to send; a ProcessException is
					// swallowed and the method returns.
					target.process(this);
				} catch (ProcessException e) {
				}
			}
			return;
		case RESPONSE:
			processResponse((TEPOperation) response);
			return;
		case TIMEOUT:
			// A remote operation, or one that already has a response, just completes. A local
			// operation with no response at all completes with error 257.
			if (!getState().isLocal()  ||  getFirstResponse() != null) {
				asyncSetComplete();
				return;
			}
			queueCompleteOperation(new DOFErrorException(257));
			return;
		case CANCELLED:
			if (target != null) {
				// A task for the target is queued before the operation is marked complete.
				queueTask(getAsyncProcessOperation(target));
			}
			asyncSetComplete();
			return;
		default:
			// It shouldn't be possible to get here.
		}
	}
	
	public boolean isForwardable(OALChannel channel) {
		// The operation may go to any channel except the one it came from. No source means it was
		// created locally, so every channel is allowed.
		if (
				getSource() == null
				||
				!getSource().isSameAs(channel)) {
			return true;
		}
		return false;
	}
	
	public void processResponse(TEPOperation response) {
		// The response is recorded first, so it is in place when completion is signalled.
		respond(response);
		asyncSetComplete();
	}
	
	public void process(OALChannel channel) {
		PacketData data;
		try {
			if (getState().isCommand()) {
				if (!isForwardable(channel)) {
					return;
				}
				BufferedPacket marshalPacket = new BufferedPacket();
				// The plain state is used when the stack has no security mode; otherwise the
				// command state is derived from the stack.
				data = new PacketData(
					channel.getStack().getSecurityMode() == null ?
						getState()
						: getCommandOperationState(channel.getStack()),
					marshalPacket,
					channel.getNode(),
					DOFRequest.Type.UNICAST
					);
				marshal(DOFMarshalContext.COMMAND, data, data.raw);
			} else {
				OperationSource source = getCommandOperation().getSource();
				// The class is compared exactly, so even a subclass of PacketData is skipped and
				// no response is sent.
				if (source.getClass() != PacketData.class) {
					return;
				}
				PacketData commandData = (PacketData) source;
				// The command's PacketData gets a fresh buffer, replacing its raw field, and
				// createResponse and marshal then write into that buffer.
				commandData.raw = new BufferedPacket();
				data = commandData.createResponse(
					channel.getCore(),
					commandData.raw,
					getState().getRequiredSecurity()
					);
				marshal(DOFMarshalContext.RESPONSE, data, data.raw);
			}
		} catch (DOFMarshalException e) {
			if (DOF.Log.isLogFatal()) {
				DOF.Log.message(
					TEPOperation.class.getSimpleName(), DOF.Log.Level.FATAL,
					"Error serializing operation("
						+ OALCore.getSimpleName(this, false)
						+ ")",
					e
					);
			}
			// After a marshalling failure nothing is sent and the operation is never marked
			// pending.
			return;
		}
						
		try {
			data.appVersion = 128;
			// Pending is set before the send, so the operation stays pending even if sendApp
			// throws and only logs.
			setPending();
			channel.getStack().sendApp(data);
		} catch (EPSException e) {
			if (DOF.Log.isLogLevel(DOF.Log.Level.FATAL)) {
				DOF.Log.message(
					TEPOperation.class.getSimpleName(), DOF.Log.Level.FATAL,
					"Error sending packet",
					e
					);
			}
		}
	}

	@Override
	public void process(OALSystem system) {
	}
	
	@Override
	public void process(OALObject object) {
	}

	@Override
	public void process(OALAuthenticator authenticator) {
	}
	
	/**
	 * The default does nothing. EndOperation and EndingOperation override it to act on a received
	 * command.
	 */
	public void process() {
	}
	
	public void waitComplete() {
		super.waitComplete();
	}
	
	public void waitComplete(int timeToWaitMS)
	throws DOFException {
		super.waitComplete(timeToWaitMS);
	}
}
