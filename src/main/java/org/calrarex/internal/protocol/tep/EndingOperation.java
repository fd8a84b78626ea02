/*
 * Defines the TEP ending command, a one-byte message carrying opcode 6, which tells the peer that
 * the responder is ending the session. Its construction, unmarshalling and command-only checks
 * mirror EndOperation. Processing differs: instead of closing the TEP, it logs the event and
 * starts a new session on the same TEP, so the link is rekeyed rather than torn down. It needs
 * AUTHENTICATE security.
 */
package org.calrarex.internal.protocol.tep;

import org.calrarex.internal.core.OALChannel;
import org.calrarex.internal.core.OALCore;
import org.calrarex.internal.core.OALOperation;
import org.calrarex.internal.protocol.Marshallable;
import org.calrarex.internal.util.BufferedPacket;
import org.calrarex.oal.DOF;
import org.calrarex.oal.DOFMarshalContext;
import org.calrarex.oal.DOFMarshalException;
import org.calrarex.oal.DOFPacket;

public class EndingOperation extends TEPOperation
implements Marshallable {
	public static final short OPCODE = 6;

	public static final OALOperation.State.RequiredSecurity REQUIRED_SECURITY =
		OALOperation.State.RequiredSecurity.AUTHENTICATE;
	
	public EndingOperation(State state, OALChannel target) {
		super(state, null, target);
		isCommandOnly = true;
	}

	@Override
	public OALOperation.State.RequiredSecurity getRequiredSecurity() {
		return REQUIRED_SECURITY;
	}
	
	public EndingOperation(
			OALCore core, State state, TEP tep,
			DOFMarshalContext context, Object encapsulator,
			BufferedPacket raw)
	throws DOFMarshalException {
		super(state, tep, null);
		isCommandOnly = true;
		// The opcode byte is consumed only to advance the read position; no check is made that it
		// equals 6.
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
		// The guard skips building the log string when debug logging is off.
		if (DOF.Log.isLogDebug()) {
			DOF.Log.message(
					TEP.class.getSimpleName(), DOF.Log.Level.DEBUG,
					getState().getCore().getName()
					+ " - Session Ending sent by responder. Attempting TEP Rekey."
				);
		}
		// This runs only on a received ending, because tep is set only by the unmarshalling
		// constructor. Starting a new session here, instead of calling close as EndOperation does,
		// is what turns a responder's ending into a rekey attempt.
		tep.beginSession();
	}

	@Override
	public int getTimeRemaining() {
		return 0;
	}

	@Override
	public void marshal(DOFMarshalContext context,
			Object encapsulator, DOFPacket raw)
	throws DOFMarshalException {
		// Any DOFPacket that is not a BufferedPacket fails this cast.
		BufferedPacket packet = (BufferedPacket) raw;
		if (context != DOFMarshalContext.COMMAND) {
			throw new DOFMarshalException(
				"EndingOperation.marshal: context != DOFMarshalContext.COMMAND",
				null
				);
		}
		// Transmit Data  |0|0|0|0|0|1|1|0|
		packet.putByte(OPCODE);
	}

}
