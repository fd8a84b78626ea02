/*
 * Holds the protocol number, the bit masks for a command byte and the response-mode codes 0 to 3;
 * several option masks share bit 0x20.
 */
package org.calrarex.internal.protocol.oap;

public abstract class OAPConst{

	public final static short PROTOCOL = 1;


	public final static int COMMAND_MASK = 0x1f;

	// Command options
	public final static int CONNECT_FORWARD_MASK = 0x20;
	public final static int OVERRIDE_MASK = 0x20;

	public final static int INTERNAL_EXC_MASK = 0x80;
	public final static int FINAL_EXC_MASK = 0x40;
	public final static int FLAG_MASK = 0x20;
	/**
	 * Shift applied after ALIAS_SIZE_MASK: a byte of 0x80 gives (0x80 & 0xc0) >> 6 = 2.
	 */
	public final static int ALIAS_SIZE_MASK_POS = 6;
	public final static int ALIAS_SIZE_MASK = 0xc0;
	public final static int PID_MASK = 0x20;
	public final static int ACK_MASK = 0x04;

	public final static int CMD_CONTROL_MASK = 0x20;


	public final static short RESPONSE_NONE = 0;
	public final static short RESPONSE_SUCCESS = 1;
	public final static short RESPONSE_EXCEPTION = 2;
	public final static short RESPONSE_ALL = 3;
}
