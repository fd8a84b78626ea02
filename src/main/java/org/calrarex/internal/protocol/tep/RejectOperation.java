/*
 * Carries a TEP reject response with a one-byte error code. A local instance takes the code as an
 * int. A received instance reads it as the unsigned byte that follows the opcode. Two lookups turn
 * the five known codes, 129 to 133, into a numeric error and a text label, and every other code
 * falls to a shared default. The operation is valid only outside the COMMAND context, and
 * processing it does nothing.
 */
package org.calrarex.internal.protocol.tep;

import org.calrarex.internal.core.OALCore;
import org.calrarex.internal.core.OALOperation;
import org.calrarex.internal.protocol.Marshallable;
import org.calrarex.internal.util.BufferedPacket;
import org.calrarex.oal.DOFMarshalContext;
import org.calrarex.oal.DOFMarshalException;
import org.calrarex.oal.DOFPacket;

public class RejectOperation extends TEPOperation
implements Marshallable {
	public static final short OPCODE = 0;

	public static final int PARSE_ERROR           = 129;
	public static final int UNACCEPTABLE_MODE     = 130;
	public static final int NO_RESPONSE           = 131;
	public static final int UNKNOWN_DOMAIN        = 132;
	public static final int AUTHENTICATION_FAILED = 133;
	
	/**
	 * 0x81 is 129, which is PARSE_ERROR. Both constructors overwrite this value.
	 */
	private short error = 0x81;
	
	public RejectOperation(OALOperation.State state, int error) {
		super(state, null, null);
		// The cast keeps the low 16 bits of the argument; the known codes, such as 133, pass
		// through unchanged.
		this.error = (short) error;
	}

	public RejectOperation(
			OALCore core, OALOperation.State state, TEP tep,
			DOFMarshalContext context, Object encapsulator,
			BufferedPacket raw)
	throws DOFMarshalException {
		super(state, tep, null);
		raw.getByte(); // this is the opcode, we could check it.
		if (context == DOFMarshalContext.COMMAND) {
			// This should always be a response
			throw new DOFMarshalException(
				"RejectOperation unmarshal failed: context == DOFMarshalContext.COMMAND",
				null
				);
		}
		// The mask reads the byte as unsigned. For example, 0x85 comes out as 133
		// (AUTHENTICATION_FAILED) rather than -123, which would match none of the cases.
		error = (short) (raw.getByte() & 0xFF);
	}
	
	public void process() {
	}
	
	public int getAuthenticationError() {
		// Each known code maps to its own numeric error. Any other value, such as 0 or 200,
		// returns 0x100.
		switch (error) {
		case PARSE_ERROR:           return 805306369;
		case UNACCEPTABLE_MODE:     return 805306375;
		case NO_RESPONSE:           return 7;
		case UNKNOWN_DOMAIN:        return 805306373;
		case AUTHENTICATION_FAILED:	return 400;
		default:                    return 0x100;
		}
	}
	
	public String getErrorCodeString() {
		// Same case set as getAuthenticationError. A code outside 129 to 133 yields the generic
		// label.
		switch (error) {
		case PARSE_ERROR:           return "Parse Error";
		case UNACCEPTABLE_MODE:     return "Unacceptable Mode";
		case NO_RESPONSE:           return "No Response";
		case UNKNOWN_DOMAIN:        return "Unknown Domain";
		case AUTHENTICATION_FAILED: return "Authentication Failed";
		default:                    return "unknownErrorCode";
		}
	}
	
	@Override
	public int getTimeRemaining() {
		return 0;
	}

	@Override
	public void marshal(DOFMarshalContext context,
			Object encapsulator, DOFPacket raw)
	throws DOFMarshalException {
		BufferedPacket packet = (BufferedPacket) raw;
		// A reject is only ever a response, so a COMMAND context fails before any byte is written.
		if (context == DOFMarshalContext.COMMAND) {
			throw new DOFMarshalException(
				"RejectOperation.marshal: context == DOFMarshalContext.COMMAND",
				null
				);
		}
		// The error code goes out as one byte, followed by a constant zero byte.
		packet.putByte(error);
		packet.putByte(0);		
	}
}
