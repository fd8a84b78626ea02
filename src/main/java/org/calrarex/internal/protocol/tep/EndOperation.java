/*
 * Defines the TEP end command, a one-byte message carrying opcode 5 and nothing else. The first
 * constructor builds an outgoing command aimed at a channel. The second rebuilds a received
 * command from a packet: it consumes the opcode byte and rejects any context other than COMMAND.
 * On the receiving side, processing closes the TEP with no cause. The operation is command-only
 * and needs AUTHENTICATE security, overriding the NONE default of TEPOperation.
 */
package org.calrarex.internal.protocol.tep;

import org.calrarex.internal.core.OALChannel;
import org.calrarex.internal.core.OALCore;
import org.calrarex.internal.core.OALOperation;
import org.calrarex.internal.protocol.Marshallable;
import org.calrarex.internal.util.BufferedPacket;
import org.calrarex.oal.DOFMarshalContext;
import org.calrarex.oal.DOFMarshalException;
import org.calrarex.oal.DOFPacket;

public class EndOperation extends TEPOperation
implements Marshallable {
	public static final short OPCODE = 5;

	public static final OALOperation.State.RequiredSecurity REQUIRED_SECURITY =
		OALOperation.State.RequiredSecurity.AUTHENTICATE;
	
	public EndOperation(State state, OALChannel target) {
		super(state, null, target);
		// Flagged command-only, which matches marshal and unmarshal both accepting nothing but the
		// COMMAND context.
		isCommandOnly = true;
	}

	@Override
	public OALOperation.State.RequiredSecurity getRequiredSecurity() {
		return REQUIRED_SECURITY;
	}
	
	public EndOperation(
			OALCore core, State state, TEP tep,
			DOFMarshalContext context, Object encapsulator,
			BufferedPacket raw)
	throws DOFMarshalException {
		super(state, tep, null);
		isCommandOnly = true;
		// The byte is read only to move past it. Its value is never compared with OPCODE.
		raw.getByte(); // this is the opcode, we could check it.
		if (context != DOFMarshalContext.COMMAND) {
			// This is always a command
			throw new DOFMarshalException(
				"EndingOperation unmarshal failed: context != DOFMarshalContext.COMMAND",
				null
				);
		}
		// no more data.
	}
	
	@Override
	public void process() {
		// TEPOperation.update calls this only when tep is set. Only the unmarshalling constructor
		// sets tep, so the close happens on the side that received the end.
		tep.close(null);
	}

	@Override
	public int getTimeRemaining() {
		return 0;
	}

	@Override
	public void marshal(DOFMarshalContext context,
			Object encapsulator, DOFPacket raw)
	throws DOFMarshalException {
		// The cast needs a BufferedPacket; any other DOFPacket type fails here with a
		// ClassCastException.
		BufferedPacket packet = (BufferedPacket) raw;
		if (context != DOFMarshalContext.COMMAND) {
			throw new DOFMarshalException(
				"EndingOperation.marshal: context != DOFMarshalContext.COMMAND",
				null
				);
		}
		// Transmit Data  |0|0|0|0|0|1|0|1|
		packet.putByte(OPCODE);
	}

}
