/*
 * Negotiates which application layers a connection stack will run, and then shuts the stack down.
 * On stream stacks, init builds our request list and an outbound side sends a configure request at
 * once. recv_esp then moves the state field through INIT, REQ_SENT, ACK_SENT, ACK_RECV, OPEN and
 * TERM_SENT as configure requests, acks, naks, rejects and terminate requests arrive, and open_ESP
 * merges both sides' requests and hands them to the stack. Datagram stacks skip that exchange:
 * processDatagram answers queries, opens and terminates, and handles multicast version queries
 * through a static per-server map of scheduled announcements. run must be called periodically so
 * negotiation and terminate timeouts fire.
 */
package org.calrarex.internal.protocol.esp;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

import org.calrarex.internal.core.OALCore;
import org.calrarex.internal.core.OALNode;
import org.calrarex.internal.core.OALOperation;
import org.calrarex.internal.core.OALProtocolNegotiator;
import org.calrarex.internal.core.Router;
import org.calrarex.internal.core.SharedConnection;
import org.calrarex.internal.core.SharedServer;
import org.calrarex.internal.protocol.ApplicationLayer;
import org.calrarex.internal.protocol.ConnectionStack;
import org.calrarex.internal.protocol.EPSException;
import org.calrarex.internal.protocol.PacketData;
import org.calrarex.internal.protocol.security.EncryptionUtil;
import org.calrarex.internal.protocol.security.mode.ccm.CCM;
import org.calrarex.internal.protocol.security.mode.ccm.DefaultCCM;
import org.calrarex.internal.util.BufferedPacket;
import org.calrarex.internal.util.ScheduledTask;
import org.calrarex.oal.DOF;
import org.calrarex.oal.DOFAddress;
import org.calrarex.oal.DOFConnection;
import org.calrarex.oal.DOFConnectionStack;
import org.calrarex.oal.DOFErrorException;
import org.calrarex.oal.DOFException;
import org.calrarex.oal.DOFPacket;
import org.calrarex.oal.DOFRequest;

/**
 * Holds the negotiation state for one connection stack. Nearly every method reads the stack stored
 * by init, so init has to run before recv, run or closeConnection are used; recv_esp alone checks
 * for a null stack.
 */
public final class DefaultESP implements ESP
{

	// Application Type ID values
	public static final short ESP_APPID = 0;
	public static final short ESP_LOSSY_OPEN = 6;
	public static final short ESP_LOSSY_OPEN_SECURE_RESPONSE = 7;
	/**
	 * Has the same value, 0, as ESP_APPID. processDatagram compares a unicast datagram's first
	 * byte against it, and runTask writes it after the version list in an announcement.
	 */
	public static final short ESP_LOSSY_QUERY = 0;

	// Configuration Values
	public static final int CODE_TEP = 0;
	/**
	 * Together with CODE_TEP these are the option names read from the first byte of each TLV in a
	 * configure request. Any other name, CODE_GENERAL included, takes the default branch of
	 * handleConfigureRequest and is rejected.
	 */
	public static final int CODE_OAP = 1;
	public static final int CODE_CCM = 2;
	public static final int CODE_TRP = 3;
	public static final int CODE_GENERAL = 255;

	private static final String module = "ESP";

	/**
	 * Negotiation states held in state. recv_esp dispatches on them. sendTerminateRequest moves
	 * the stack to TERM_SENT, and the terminate reply methods and terminate_connection return it
	 * to INIT.
	 */
	private static final int INIT = 0;
	private static final int TERM_SENT = 4;
	private static final int REQ_SENT = 6;
	private static final int ACK_RECV = 7;
	private static final int ACK_SENT = 8;
	private static final int OPEN = 9;

	// Packet operation codes
	private static final int CONFIGURE_REQUEST = 1;
	/**
	 * recv_esp reads these op codes from the first byte of a stream ESP packet. TERMINATE_REQUEST
	 * is also the op code sent back in terminate acks and responses, and a datagram carrying it is
	 * handled by processDatagram.
	 */
	private static final int CONFIGURE_ACK = 2;
	private static final int CONFIGURE_NAK = 3;
	private static final int CONFIGURE_REJECT = 4;
	private static final int TERMINATE_REQUEST = 5;

	/**
	 * If the stack is still in TERM_SENT this many milliseconds (10,000) after
	 * sendTerminateRequest stamped terminateTS, run disconnects without an error.
	 */
	private static final int TERMINATE_TIMEOUT = 1000 * 10;

	private volatile ConnectionStack stack;
	/**
	 * Written by the receive and send paths, and read by run and getState.
	 */
	private volatile int state = INIT;
	/**
	 * Only ever set to true. Once it is set, run skips the negotiation timeout and a terminate
	 * from the peer closes the connection without an error.
	 */
	private volatile boolean isStateReachedOpen = false;
	/**
	 * Set once by run, so the negotiation timeout fires at most once and later calls to run return
	 * at once.
	 */
	private volatile boolean isTimeoutDisconnectPerformed = false;
	private final AtomicLong initTS = new AtomicLong();
	private final AtomicLong terminateTS = new AtomicLong();
	/**
	 * Guarded by isDestroyedMonitor so that the body of destroy runs once, even if destroy is
	 * called more than once.
	 */
	private boolean isDestroyed = false;
	private final Object isDestroyedMonitor = new Object();

	/**
	 * Our requested app types, each mapped to its layer. sendConfigureRequest writes every entry,
	 * reject and nak handling edit the map, and open_ESP adds the peer's entries before passing
	 * the map to stack.finalized.
	 */
	private volatile Map<Short, ApplicationLayer> myRequests = new HashMap<>();
	/**
	 * Layers built for app types the peer asked for. Each configure request re-derives this map:
	 * values the request no longer carries are dropped from it.
	 */
	private volatile Map<Short, ApplicationLayer> hisRequests = new HashMap<>();
	/**
	 * The value -1 means no family. The my fields are set by sendConfigureRequest and the his
	 * fields by handleConfigureRequest. open_ESP treats any value not above 0 as absent, including
	 * the default 0.
	 */
	private volatile short myTEPFamily, hisTEPFamily;
	private volatile short myCCMFamily, hisCCMFamily;

	private volatile DOFConnection.Direction endpointType;
	/**
	 * Stays DATAGRAM unless init finds a shared connection whose config names another connection
	 * type.
	 */
	private volatile DOFConnection.Type connectionType = DOFConnection.Type.DATAGRAM;

	/**
	 * A per-peer connection created in processDatagram when an open request carries an expiration.
	 * When there is no shared connection, terminate_connection removes it from the ENP port.
	 */
	private volatile SharedConnection datagramSharedConnection = null;
	/**
	 * An absolute deadline in milliseconds. run times negotiation out once the clock passes it.
	 * processDatagram can replace it with a positive expiration taken from an open request.
	 */
	private final AtomicLong dgTimeout = new AtomicLong();

	/**
	 * Records the stack, its direction and its connection type, and starts both negotiation
	 * clocks. A streaming stack builds myRequests from the negotiator's initial protocols and,
	 * when outbound, sends the first configure request. A datagram stack whose shared connection
	 * is already connected opens at once. Otherwise it stays in INIT until a later packet opens it
	 * or run times it out.
	 */
	@Override
	public void init(ConnectionStack connectionStack) throws EPSException {
		this.stack = connectionStack;
		this.endpointType = stack.direction;
		if (stack.sharedConnection != null) {
			this.connectionType = stack.sharedConnection.getConfig().getConnectionType();
		}

		this.initTS.set(System.currentTimeMillis());
		// The deadline starts 30,000 ms after init. processDatagram may move it for a datagram
		// peer.
		this.dgTimeout.set(System.currentTimeMillis() + 30000);

		// If the protocol is streaming, begin negotiation
		if (stack.isStreaming) {
			// Read in all of my protocols
			try {
				List<Short> l = stack.negotiator.getInitialProtocols(
						endpointType,
						connectionType,
						stack.sharedConnection.getConfig().getSecurityDesire());
				// When the factory fails for an entry, that entry is removed and i is stepped back
				// so the following entry is not skipped. For example, with [5, 6, 7] and a failure
				// on 6, the list becomes [5, 7], i returns to 0 and then moves to 1, which is 7.
				for (int i = 0; i < l.size(); i++) {
					try {
						short appType = l.get(i);
						ApplicationLayer app = stack.factory.getApplication(appType);

						// Authenticate-only connections don't encrypt
						if (app instanceof CCM &&
							(stack.sharedConnection != null) &&
							(stack.sharedConnection.getConfig().getSecurityDesire() ==
									DOF.SecurityDesire.SECURE_AUTHENTICATE_ONLY)
						) {
							DefaultCCM ccm = (DefaultCCM) app;
							ccm.setEncrypt(false);
						}
						this.myRequests.put(appType, app);
					} catch (Exception e) {
						l.remove(i);
						i--;
					}
				}

				if (DOF.Log.isLogTrace())
					DOF.Log.message(module, DOF.Log.Level.TRACE,
							stack.core.getName() + ": init, myRequests=" + this.myRequests.keySet());

				// If Outbound, Send Configure Request immediately
				if (endpointType == DOFConnection.Direction.OUTBOUND) {
					// Only the outbound side sends first. An inbound side waits in INIT for the
					// peer's request and sends its own after acking it.
					sendConfigureRequest();

					this.state = REQ_SENT;
				}
			} catch (Exception e) {
				if (DOF.Log.isLogError())
					DOF.Log.message(module, DOF.Log.Level.ERROR, stack.core.getName() + ": Exception in init", e);

				// sendTerminateRequest sets TERM_SENT, so if no reply arrives run forces the
				// disconnect after TERMINATE_TIMEOUT.
				if (stack.sharedConnection != null)
					sendTerminateRequest();
			}
		} else {
			// If the shared connection is not yet connected, nothing changes here. The stack stays
			// in INIT until processDatagram or setStateOpen opens it, or until run times it out.
			if ((stack.sharedConnection != null) && stack.sharedConnection.isConnected()) {
				if (DOF.Log.isLogTrace())
					DOF.Log.message(module, DOF.Log.Level.TRACE, stack.core.getName() + ": init");
				state = OPEN;
				isStateReachedOpen = true;
			}
		}
	}

	@Override
	public int getState() {
		return state;
	}

	/**
	 * Also sets isStateReachedOpen, which stops run from applying the negotiation timeout.
	 */
	@Override
	public void setStateOpen() {
		state = OPEN;
		isStateReachedOpen = true;
	}

	@Override
	public void destroy() {
		// The flag is checked and set under the monitor, so concurrent callers cannot both run the
		// cleanup below.
		synchronized (isDestroyedMonitor) {
			if (isDestroyed)
				return;
			isDestroyed = true;
		}
		this.state = INIT;

		// The map is static, so only the entry of the server this stack belongs to is removed.
		synchronized (pendingVersionAnnouncements) {
			// The map is keyed by server and holds an announcement only for the server's own
			// stack. The entry is removed only when this stack is that stack.
			if (stack != null && stack.sharedServer != null && stack.sharedServer.getStack() == stack)
				pendingVersionAnnouncements.remove(stack.sharedServer);
		}

		datagramSharedConnection = null;

		hisRequests.clear();
		myRequests.clear();
	}

	/**
	 * INIT means negotiation never started or the stack has already been terminated, so no
	 * terminate request is sent in that state.
	 */
	@Override
	public void closeConnection() {
		// Close connection gracefully
		if (state != INIT) {
			if (DOF.Log.isLogTrace())
				DOF.Log.message(module, DOF.Log.Level.TRACE,
						stack.core.getName() + ": Closing connection. State: " + state);

			sendTerminateRequest();
		}
	}

	/**
	 * A packet with no app type is only logged when warnings are on. It is never processed.
	 */
	@Override
	public void recv(PacketData pi) throws EPSException {
		if (DOF.Log.isLogWarn())
			DOF.Log.message(module, DOF.Log.Level.WARN, stack.core.getName() + ": received ESP without protocol.");
	}

	/**
	 * Only app type 0 is handled. Any other app type is logged and triggers a graceful close.
	 */
	@Override
	public void recv(short appType, PacketData pi) throws EPSException {
		switch (appType) {
			case ESP_APPID -> recv_esp(pi);
			default -> {
				if (DOF.Log.isLogWarn())
					DOF.Log.message(module, DOF.Log.Level.WARN,
							stack.core.getName() + ": received unsupported protocol: " + appType);
				closeConnection();
			}
		}
	}

	/**
	 * Periodic check. Until the session opens, the connection is terminated with error 261 once
	 * 30,000 ms have passed since init or once dgTimeout has passed, whichever comes first. For
	 * example, with init at t=0 and the default deadline, the first call after t=30,000
	 * terminates. Separately, a TERM_SENT state older than TERMINATE_TIMEOUT ends in a plain
	 * disconnect.
	 */
	@Override
	public void run() {
		if (isTimeoutDisconnectPerformed)
			return;

		// Skip this part once the session has been opened.
		if (!isStateReachedOpen) {
			long now = System.currentTimeMillis();
			if ((now - initTS.get() > 30000L) || (now > dgTimeout.get())) {
				isTimeoutDisconnectPerformed = true;
				if (DOF.Log.isLogWarn())
					DOF.Log.message(module, DOF.Log.Level.WARN,
							stack.core.getName() + ": Timed-out. Address: " + stack.sharedConnection);

				terminate_connection(new DOFErrorException(261, "Negotiation timeout."));
			}
		}

		if ((state == TERM_SENT) && (System.currentTimeMillis() - terminateTS.get() > TERMINATE_TIMEOUT))
			terminate_connection(null);
	}

	/**
	 * Tags the packet with this class before sending it. Every ESP reply built here goes out
	 * through this method.
	 */
	private void classedSend(PacketData pi) throws EPSException {
		pi.opClass = getClass();
		send(pi);
	}

	/**
	 * Overwrites appVersion with ESP_APPID, so every packet sent this way is sent as ESP.
	 */
	@Override
	public void send(PacketData pkt) throws EPSException {
		pkt.appVersion = DefaultESP.ESP_APPID;
		stack.sendApp(pkt);
	}

	/**
	 * Called once both directions have been acknowledged. Each of the peer's app types is added to
	 * myRequests, and the growing set is validated against the negotiator after every addition.
	 * Then the two TEP families, and the two CCM families, are compared, but only when both sides
	 * chose one. Any failure terminates with error 261 and returns without opening.
	 */
	private void open_ESP() throws EPSException {

		for (Short appType : hisRequests.keySet()) {

			ApplicationLayer app = hisRequests.get(appType);
			myRequests.put(appType, app);

			if (!stack.negotiator.isValid(
					endpointType,
					connectionType,
					myRequests.keySet(),
					DOF.SecurityDesire.NOT_SECURE)) {
				terminate_connection(new DOFErrorException(261,
						"Failure to negotiate ESP."));
				return;
			}
		}

		// Check authentication modes
		if ((myTEPFamily > 0) && (hisTEPFamily > 0)) {
			if (myTEPFamily != hisTEPFamily) {
				terminate_connection(new DOFErrorException(261,
						"Failure to negotiate authentication protocol."));
				return;
			}
		}

		// Check CCMs - we can have no CCM
		if ((myCCMFamily > 0) && (hisCCMFamily > 0)) {
			if (myCCMFamily != hisCCMFamily) {
				terminate_connection(new DOFErrorException(261,
						"Incompatible security modes."));
				return;
			}
		}

		this.state = OPEN;
		this.isStateReachedOpen = true;

		// Add his keys into myRequests so connection has all
		for (var e : hisRequests.entrySet())
			myRequests.put(e.getKey(), e.getValue());

		// Each family is taken from our side when ours is set and from the peer's otherwise. For
		// example, ours -1 and his 6 gives 6.
		this.stack.finalized(
				(myTEPFamily > 0) ? myTEPFamily : hisTEPFamily,
				(myCCMFamily > 0) ? myCCMFamily : hisCCMFamily,
				myRequests);

		if (DOF.Log.isLogTrace())
			DOF.Log.message(module, DOF.Log.Level.TRACE,
					stack.core.getName() + ": State = open, myRequests=" + myRequests.keySet());
	}

	/**
	 * Parses the peer's configure request after its op code byte. Each TLV holds a name byte, a
	 * two-byte value, a length byte and then length more bytes. Each value is matched to one of
	 * our layers, to one of the peer's earlier layers, or to a new layer that the negotiator
	 * allows. That layer's checkRequest may write into buffResp. Returns true and sends an ack
	 * only when nothing was rejected and buffResp stayed empty. Otherwise it sends a reject or a
	 * nak and returns false.
	 */
	private boolean handleConfigureRequest(PacketData pi) throws EPSException {
		// Remove op code
		pi.raw.removeFromFront(1);

		// Response buffer and rejected requests per option
		BufferedPacket buffResp = new BufferedPacket(16, 16);
		// Maps each option name to the values offered back in a reject. Only the first rejected
		// value under each name is stored.
		Map<Integer, List<Short>> rejectedRequests = new HashMap<>();
		// A copy of the peer's earlier keys. Each value seen in this packet is removed from it,
		// and whatever is left is dropped from hisRequests once parsing ends.
		Collection<Short> prevHisRequests = new LinkedList<Short>(hisRequests.keySet());
		try {
			// Prevents multiple authentication protocols
			hisTEPFamily = -1;
			hisCCMFamily = -1;

			while (pi.raw.length() != 0) {
				int name = pi.raw.readByte(0);
				short value = (short) pi.raw.readShort(1);
				int length = pi.raw.readByte(3);
				byte[] tmp = new byte[1 + 3 + length];
				// The whole TLV, header included, is copied before the header is removed. CCM
				// layers check this copy rather than reading pi.raw.
				pi.raw.readByteArray(0, tmp.length, tmp);

				// Remove the TLV (Type-Length-Value) header from the packet
				pi.raw.removeFromFront(3);

				// Requests repeated in this packet are kept
				prevHisRequests.remove(value);

				switch (name) {
					case CODE_TEP:
					case CODE_OAP:
					case CODE_CCM:
					case CODE_TRP:
						if (name == CODE_TEP) {
							// The families were reset to -1 before the loop, so the first TEP
							// value is accepted and any later TEP value in the same packet is
							// rejected. The break leaves the switch, and the TLV is still skipped
							// at the bottom of the loop.
							if (hisTEPFamily >= 0) {
								if (!rejectedRequests.keySet().contains(name)) {
									LinkedList<Short> l = new LinkedList<Short>();
									l.add(value);
									rejectedRequests.put(name, l);
								}
								break;
							}
							if (DOF.Log.isLogTrace())
								DOF.Log.message(module, DOF.Log.Level.TRACE,
										stack.core.getName() + ": received AUTH: '" + value + "' request.");
						} else if (name == CODE_CCM) {
							if (hisCCMFamily >= 0) {
								if (!rejectedRequests.keySet().contains(name)) {
									LinkedList<Short> l = new LinkedList<Short>();
									l.add(value);
									rejectedRequests.put(name, l);
								}
								break;
							}
							if (DOF.Log.isLogTrace())
								DOF.Log.message(module, DOF.Log.Level.TRACE,
										stack.core.getName() + ": received MODE: '" + value + "' request.");
						} else {
							if (DOF.Log.isLogTrace())
								DOF.Log.message(module, DOF.Log.Level.TRACE,
										stack.core.getName() + ": received APP: '" + value + "' request.");
						}

						// First check whether the application is already one of our requests
						if (myRequests.containsKey(value)) {
							ApplicationLayer app = myRequests.get(value);
							if (name == CODE_CCM) {
								BufferedPacket bp = new BufferedPacket(16, 16);
								bp.putByteArray(tmp);
								app.checkRequest(value, stack, bp, buffResp);
							} else {
								app.checkRequest(value, stack, pi.raw, buffResp);
							}

							if (app.isTEPFamily(value)) {
								hisTEPFamily = value;
							} else if (app.isCCMFamily(value)) {
								hisCCMFamily = value;
							}
						} else if (hisRequests.containsKey(value)) {
							ApplicationLayer app = hisRequests.get(value);
							if (name == CODE_CCM) {
								BufferedPacket bp = new BufferedPacket(16, 16);
								bp.putByteArray(tmp);
								app.checkRequest(value, stack, bp, buffResp);
							} else {
								app.checkRequest(value, stack, pi.raw, buffResp);
							}

							if (app.isTEPFamily(value)) {
								hisTEPFamily = value;
							} else if (app.isCCMFamily(value)) {
								hisCCMFamily = value;
							}
						} else {
							ApplicationLayer app = null;

							// The negotiator may veto this request; a vetoed request is rejected
							List<Short> tt = stack.negotiator.allowedInHisRequest(
									endpointType,
									connectionType,
									value,
									name,
									stack.sharedConnection.getConfig().getSecurityDesire());
							// A non-null list from the negotiator is a veto. app stays null, and
							// the list itself becomes the reject content for this option name.
							if (tt == null)
								app = stack.factory.getApplication(value);

							// Write out our supported configuration to given buffer
							if (app != null) {
								// The layer is stored before its family is checked. On a mismatch
								// terminate_connection runs, but parsing of the remaining TLVs
								// continues.
								hisRequests.put(value, app);

								if (name == CODE_CCM) {
									BufferedPacket bp = new BufferedPacket(16, 16);
									bp.putByteArray(tmp);
									app.checkRequest(value, stack, bp, buffResp);
								} else {
									app.checkRequest(value, stack, pi.raw, buffResp);
								}

								if (app.isTEPFamily(value)) {
									hisTEPFamily = value;
								} else if (app.isCCMFamily(value)) {
									hisCCMFamily = value;
								}

								// The application must belong to the requested family
								if ((name == CODE_TEP) && (!app.isTEPFamily(value))) {
									terminate_connection(new DOFErrorException(261,
											"Failure to negotiate ESP."));
								} else if ((name == CODE_OAP) && (!app.isOAPFamily(value))) {
									terminate_connection(new DOFErrorException(261,
											"Failure to negotiate ESP."));
								} else if ((name == CODE_CCM) && (!app.isCCMFamily(value))) {
									terminate_connection(new DOFErrorException(261,
											"Failure to negotiate ESP."));
								} else if ((name == CODE_TRP) && (!app.isTRPFamily(value))) {
									terminate_connection(new DOFErrorException(261,
											"Failure to negotiate ESP."));
								}
							} else {
								if (!rejectedRequests.keySet().contains(name))
									rejectedRequests.put(name, tt);
							}
						}
						break;
					default:
						// This line logs at DEBUG without first checking the log level, unlike the
						// other messages in this method.
						DOF.Log.message(module, DOF.Log.Level.DEBUG,
								stack.core.getName() + ": received request for unsupported option: " + name);

						if (!rejectedRequests.keySet().contains(name)) {
							List<Short> appTypes = new ArrayList<>();
							appTypes.add(value);
							rejectedRequests.put(name, appTypes);
						}

						break;
				}

				// Skip the rest of the TLV
				pi.raw.removeFromFront(1 + length);
			}

			// Use the associated server's security desire when there is one
			DOF.SecurityDesire sd;
			if (stack.sharedConnection.getAssociatedServer() != null)
				sd = stack.sharedConnection.getAssociatedServer().getConfig().getSecurityDesire();
			else
				sd = stack.sharedConnection.getConfig().getSecurityDesire();

			// Inbound secure connection without an authentication request from the peer: request 128 ourselves
			if (endpointType == DOFConnection.Direction.INBOUND &&
				stack.negotiator.getInitialProtocols(
					endpointType,
					connectionType,
					sd).contains((short) 1) &&
				(hisTEPFamily < 0)
			) {
				if (sd == DOF.SecurityDesire.SECURE ||
					sd == DOF.SecurityDesire.SECURE_AUTHENTICATE_ONLY ||
					sd == DOF.SecurityDesire.SECURE_ANY
				) {
					// Whatever the layer writes into buffResp makes the reply a nak. The layer is
					// also added to our own requests.
					var app = stack.factory.getApplication((short) 128);

					app.writeRequest((short) 128, this.stack, buffResp);

					myRequests.put((short) 128, app);
				}
			}

			// Drop his earlier requests that this request no longer carries
			for (Short s : prevHisRequests) {
				hisRequests.remove(s);
			}

			// Add stateless request if no auth
			if (hisTEPFamily < 0)
				stack.negotiator.noAuthProtocol(endpointType, connectionType, stack, buffResp);
		} catch (Exception e) {
			// No reply of any kind is sent in this case. recv_esp leaves the state unchanged.
			if (DOF.Log.isLogError())
				DOF.Log.message(module, DOF.Log.Level.ERROR,
						stack.core.getName() + ": Error while building configure response. Error", e);
			return false;
		}

		// A reject takes precedence over a nak. If one option name was rejected and another TLV
		// produced nak content, only the reject is sent.
		if (rejectedRequests.size() > 0) {
			sendConfigureReject(rejectedRequests, pi);
			return false;
		}

		if (buffResp.length() > 0) {
			sendConfigureNak(buffResp, pi);
			return false;
		} else {
			sendConfigureAck(pi);
			return true;
		}
	}

	/**
	 * Applies the peer's refusal of our last request and returns whether to send a new request. A
	 * reject lists, for each option name, a count and then that many values. Our requests with
	 * that attribute code are dropped, the negotiator decides whether to continue, and the first
	 * remaining value is requested next. A nak carries TLVs laid out as in a request, and each one
	 * is applied through modifyRequest.
	 */
	private boolean handleConfigureDenyResponse(PacketData pi, int denyResponseType) {
		pi.raw.removeFromFront(1);

		try {
			if (denyResponseType == CONFIGURE_REJECT) {
				while (pi.raw.length() != 0) {
					int name = pi.raw.getByte();
					int count = pi.raw.getShort();
					List<Short> rejects = new ArrayList<>();
					for (int i = 0; i < count; i++) {
						rejects.add((short) pi.raw.getShort());
					}

					// Remove rejected protocols, we will evaluate again and may put back
					for (Short s : new LinkedList<Short>(myRequests.keySet())) {
						ApplicationLayer app = myRequests.get(s);
						if (app.getAttributeCode() == name) {
							rejects.remove(s);
							myRequests.remove(s);
						}
					}

					if (!stack.negotiator.rejected(endpointType,
							connectionType,
							(short) name,
							rejects,
							stack.sharedConnection.getConfig().getSecurityDesire())) {

						// If the negotiator will not continue, recv_esp answers with a terminate
						// request.
						return false;
					}

					// Nothing is left to try for this code, so go on to any later codes.
					if (rejects.isEmpty())
						continue;

					// Add this back to myRequests to negotiate
					short defaultValue = rejects.get(0);
					ApplicationLayer defaultApp = stack.factory.getApplication(defaultValue);
					myRequests.put(defaultValue, defaultApp);

					// Go on to next name tlv
				}

				return true;
			} else {
				while (pi.raw.length() != 0) {
					// In a nak only the value and the length are read. The name byte at offset 0
					// is skipped together with the rest of the header.
					short value = (short) pi.raw.readShort(1);
					int length = pi.raw.readByte(3);
					byte[] tmp = new byte[1 + 3 + length];
					pi.raw.readByteArray(0, tmp.length, tmp);

					// Remove the TLV (Type-Length-Value) header from the packet
					pi.raw.removeFromFront(3);

					if (myRequests.containsKey(value)) {
						ApplicationLayer app = myRequests.get(value);
						app.modifyRequest(value, this.stack, pi.raw);
					} else {
						// Values we never requested are added only when the negotiator allows them
						// in our next request. Otherwise the whole nak fails.
						if (!stack.negotiator.allowedInNextRequest(
								endpointType,
								connectionType,
								value,
								stack.sharedConnection.getConfig().getSecurityDesire())) {

							return false;
						}

						// Add support to next request
						try {
							if (DOF.Log.isLogTrace())
								DOF.Log.message(module, DOF.Log.Level.TRACE,
										stack.core.getName() + ": Adding appid: " + value);

							ApplicationLayer app = stack.factory.getApplication(value);
							myRequests.put(value, app);

							app.modifyRequest(value, this.stack, pi.raw);

							// An outbound ANY connection without 129 in its initial protocols also requests 24577
							if (value == 128 &&
								(this.endpointType == DOFConnection.Direction.OUTBOUND) &&
								stack.negotiator.getInitialProtocols(endpointType, connectionType, DOF.SecurityDesire.ANY)
									.contains((short) 129) == false &&
								(this.stack.sharedConnection.getConfig().getSecurityDesire() == DOF.SecurityDesire.ANY)
							) {

								var app24577 = stack.factory.getApplication((short) 24577);
								myRequests.put((short) 24577, app24577);
								app24577.modifyRequest(value, this.stack, pi.raw);
							}
						} catch (Exception e) {
							return false;
						}
					}

					// Skip the rest of the TLV
					pi.raw.removeFromFront(1 + length);
				}

				return true;
			}
		} catch (Exception e) {
			if (DOF.Log.isLogError())
				DOF.Log.message(module, DOF.Log.Level.ERROR,
						stack.core.getName() + ": Error while building configure response. Error", e);
			return false;
		}
	}

	/**
	 * Handles an ESP packet according to the current negotiation state.
	 */
	private void recv_esp(PacketData pi) throws EPSException {
		if (stack == null) return;

		// Datagram stacks are handled separately
		if (stack.isDatagram) {
			processDatagram(pi);
			return;
		}

		// The op code is read without being consumed. The handlers remove it from pi.raw
		// themselves.
		int opCode = pi.raw.readByte(0);
		log_esp(opCode);

		// Outbound trace: init sends a request (REQ_SENT), the peer's ack gives ACK_RECV, and an
		// acceptable request from the peer is acked and opens the session. Inbound trace: the
		// peer's request is acked (ACK_SENT), our own request follows, and the peer's ack opens
		// the session.
		switch (state) {
			case INIT:
			case REQ_SENT:
				switch (opCode) {
					case CONFIGURE_REQUEST:
						// If the request is refused, the state stays unchanged and a nak or reject
						// goes back, so the peer is expected to send a corrected request.
						if (handleConfigureRequest(pi)) {
							this.state = ACK_SENT;
							if (endpointType == DOFConnection.Direction.INBOUND) {
								sendConfigureRequest();
							}
						}
						break;
					case CONFIGURE_ACK:
						state = ACK_RECV;
						break;
					case CONFIGURE_NAK:
					case CONFIGURE_REJECT:
						if (handleConfigureDenyResponse(pi, opCode)) {
							sendConfigureRequest();
						} else {
							sendTerminateRequest();
						}
						break;
					case TERMINATE_REQUEST:
						// A command is the peer asking to terminate, and it is acknowledged. A
						// response answers our own terminate. Before the session opens, that ends
						// the connection with error 261.
						if (pi.opState.isCommand())
							sendTerminateAck(pi);
						else
							terminate_connection(new DOFErrorException(261, "Connection terminated by server."));
						break;
					default:
						sendTerminateRequest();
						break;
				}
				break;
			case ACK_RECV:
				switch (opCode) {
					case CONFIGURE_REQUEST:
						if (handleConfigureRequest(pi)) {
							open_ESP();
						}
						break;
					case CONFIGURE_ACK:
					case CONFIGURE_NAK:
					case CONFIGURE_REJECT:
						// Ignored
						break;
					case TERMINATE_REQUEST:
						if (pi.opState.isCommand())
							sendTerminateAck(pi);
						else
							terminate_connection(new DOFErrorException(261, "Connection terminated by server."));
						break;
					default:
						sendTerminateRequest();
						break;
				}
				break;
			case ACK_SENT:
				switch (opCode) {
					case CONFIGURE_REQUEST:
						// Still waiting for ack
						break;
					case CONFIGURE_ACK:
						open_ESP();
						break;
					case CONFIGURE_NAK:
					case CONFIGURE_REJECT:
						if (handleConfigureDenyResponse(pi, opCode)) {
							sendConfigureRequest();
						} else {
							sendTerminateRequest();
						}
						break;
					case TERMINATE_REQUEST:
						if (pi.opState.isCommand())
							sendTerminateAck(pi);
						else
							terminate_connection(new DOFErrorException(261, "Connection terminated by server."));
						break;
					default:
						sendTerminateRequest();
						break;
				}
				break;
			case OPEN:
				switch (opCode) {
					case CONFIGURE_REQUEST:
						// Renegotiation is not allowed => Close Connection.
						sendTerminateRequest();
						break;
					case CONFIGURE_ACK:
					case CONFIGURE_NAK:
						// Ignored once open
						break;
					case TERMINATE_REQUEST:
						if (pi.opState.isCommand())
							sendTerminateAck(pi);
						else
							terminate_connection(null);
						break;
					default:
						sendTerminateRequest();
						break;
				}
				break;
			// While a terminate is pending, only terminate packets are acted on. The error
			// reported depends on whether the session ever opened.
			case TERM_SENT:
				switch (opCode) {
					case TERMINATE_REQUEST:
						if (pi.opState.isCommand())
							sendTerminateAck(pi);
						else if (isStateReachedOpen) {
							terminate_connection(null);
						} else {
							terminate_connection(new DOFErrorException(261, "Connection terminated by server."));
						}
						break;
					default:
						break;
				}
				break;
		}
	}

	/**
	 * Static and shared by every instance: at most one pending announcement per server. All access
	 * is synchronized on the map itself.
	 */
	private static final Map<SharedServer, VersionAnnouncement> pendingVersionAnnouncements = new HashMap<>();

	/**
	 * A one-shot scheduled multicast of the app versions that no other responder has already
	 * announced for a server. Version responses from others remove entries from the set before the
	 * task runs. If the set ends up empty, nothing is sent.
	 */
	private static class VersionAnnouncement implements ScheduledTask {

		private final SharedServer sharedServer;
		private final long nextRunTS;
		private final List<Short> knownVersionSet;

		VersionAnnouncement(SharedServer s, long nextRun) {
			sharedServer = s;
			// The set starts from the factory's app versions. reset reloads it when another query
			// arrives before the task has run.
			knownVersionSet = s.getStack().factory.getAppVersions();

			nextRunTS = nextRun;
		}

		void reset() {
			knownVersionSet.clear();
			knownVersionSet.addAll(sharedServer.getStack().factory.getAppVersions());
		}

		void remove(short version) {
			// The Object cast selects List.remove(Object). Without it, the short would widen to
			// int and remove(int) would remove by position.
			knownVersionSet.remove((Object) version);
		}

		@Override
		public boolean isComplete() {
			return true;
		}

		@Override
		public long getNextTime() {
			return nextRunTS;
		}

		@Override
		public void runTask(Object object) {
			// The entry leaves the map as the task runs, so a later query schedules a new one. An
			// entry that destroy already removed sends nothing.
			synchronized (pendingVersionAnnouncements) {
				if (!pendingVersionAnnouncements.remove(sharedServer, this))
					return;
			}
			try {
				// Every known version was already announced by another responder, so nothing needs
				// to be sent.
				if (knownVersionSet.isEmpty())
					return;

				// The first 0x00 is the version header
				BufferedPacket bp = new BufferedPacket(knownVersionSet.size() + 1, knownVersionSet.size() + 1);
				for (int i = knownVersionSet.size() - 1; i >= 0; i--)
					bp.putCompressedShort(knownVersionSet.get(i));
				bp.putCompressedShort(ESP_LOSSY_QUERY);
				PacketData pi = new PacketData(null);
				pi.setNode(OALNode.createOALNodeWithServer(sharedServer, sharedServer.getConfig().getAddress()));
				pi.requestType = DOFRequest.Type.MULTICAST;
				pi.appVersion = ESP_APPID;
				pi.raw = bp;
				// The announcement goes as a multicast to the server's configured address through
				// the server stack's sendEpp. Any failure is swallowed.
				sharedServer.getStack().sendEpp(pi);
			} catch (Exception e) { }
		}
	}

	/**
	 * Handles ESP on datagram stacks. The first byte is the op code. When nothing follows it, a
	 * unicast packet is a query, terminate or open request, and a multicast packet is a version
	 * query. When app types follow, a unicast packet is a query response or the server's open
	 * reply, and a multicast packet is another responder's version list.
	 */
	private void processDatagram(PacketData pi) {

		// Process Version ZERO
		int opCode = 0;
		try {
			// getByte on an empty packet throws. The exception is caught and opCode stays 0, so an
			// empty datagram is handled like op code 0.
			opCode = pi.raw.getByte();
		} catch (Exception e) { }

		if (pi.raw.length() == 0) {
			if (DOF.Log.isLogTrace())
				DOF.Log.message(module, DOF.Log.Level.TRACE, stack.core.getName() + ": Received " + opCode);

			if (pi.requestType == DOFRequest.Type.UNICAST) {
				// A unicast op code 0 is a query. The stack opens and replies with our app list.
				if (opCode == 0) {
					state = OPEN;
					isStateReachedOpen = true;
					sendQueryResponse(pi);
				} else if (opCode == TERMINATE_REQUEST) {
					if (stack.getActualSharedConnection() == null)
						return;
					sendTerminateResponse();
					// On a HUB connection only the peer's point is removed and the peer's removal
					// is reported. Other connection types terminate the whole shared connection,
					// without an error if the session had opened.
					if (stack.getActualSharedConnection().getConfig().getConnectionType().equals(DOFConnection.Type.HUB)) {
						try {
							stack.getSGMP().removePoint(pi.getNode().getAddress());
						} catch (EPSException e) {
							if (DOF.Log.isLogWarn())
								DOF.Log.message(module, DOF.Log.Level.WARN, "processDatagram Exception", e);
							return;
						}

						// We dont terminate the connection; however, we do call this
						stack.getActualSharedConnection().getDefaultConnection().notifyPeerRemoved(pi.getNode().getAddress());
					} else if (isStateReachedOpen) {
						stack.getActualSharedConnection().terminate(null);
					} else {
						stack.getActualSharedConnection().terminate(new DOFErrorException(261, "received terminate request."));
					}
				} else if (opCode == ESP_LOSSY_OPEN && stack.sharedServer != null) {
					//We shouldn't send OPEN if we reached our connection limit
					if ((stack.core.getDOF().getState().getMaxConnections() > 0) &&
						(stack.core.getInboundConnections().size() >= stack.core.getDOF().getState().getMaxConnections())) {

						// Cannot Create Session
						sendCannotCreateSession(pi);
						return;
					}

					long tempSD = pi.opState.getExpiration();
					// A positive expiration replaces the dgTimeout deadline that run checks.
					if (tempSD > 0)
						this.dgTimeout.set(tempSD);

					BufferedPacket bp = new BufferedPacket(16, 16);

					DOF.SecurityDesire desire = this.stack.sharedServer.getConfig().getSecurityDesire();

					// Protocols used always for this server
					List<Short> responseApps = stack.core.globalFactory.getOALProtocolNegotiator(
							this.stack.sharedServer.getConfig().getProtocolNegotiator()).getInitialProtocols(
							DOFConnection.Direction.INBOUND,
							DOFConnection.Type.DATAGRAM,
							desire);

					// Add our protocols to it
					for (Short s : responseApps) {
						bp.putCompressedShort(s);
					}

					// A secure reply ends with ESP_LOSSY_OPEN_SECURE_RESPONSE. The client tests
					// for op code 7 when deciding whether authentication must start.
					if ((desire == DOF.SecurityDesire.SECURE) ||
						(desire == DOF.SecurityDesire.SECURE_AUTHENTICATE_ONLY) ||
						(desire == DOF.SecurityDesire.SECURE_ANY)
					) {

						if (DOF.Log.isLogTrace())
							DOF.Log.message(module, DOF.Log.Level.TRACE,
									stack.core.getName() + ": Sending OPEN SECURE RESPONSE, apps=" + responseApps);

						bp.putCompressedShort(ESP_LOSSY_OPEN_SECURE_RESPONSE);
					} else {
						if (DOF.Log.isLogTrace())
							DOF.Log.message(module, DOF.Log.Level.TRACE,
									stack.core.getName() + ": Sending OPEN, apps=" + responseApps);

						bp.putCompressedShort(ESP_LOSSY_OPEN);
					}

					PacketData pkt = pi.createResponse(stack.core, bp, OALOperation.State.RequiredSecurity.NONE);

					// Without an expiration the response is sent right away, otherwise through a new datagram connection
					if (tempSD == 0) {
						try {
							// Stateless: the session is open without further exchange
							state = OPEN;
							isStateReachedOpen = true;
							pkt.opClass = this.getClass();
							stack.sendApp(pkt);
						} catch (Exception e) {
							if (DOF.Log.isLogError())
								DOF.Log.message(module, DOF.Log.Level.ERROR,
										stack.core.getName() + ": processVersionZero() stateless Exception: '" + e, e);
						}
					} else {
						try {
							// Create a datagram connection for the peer and reply through it
							SharedServer ss = pi.getNode().getServer();
							this.datagramSharedConnection = stack.createDatagramConnection(ss, pi.getNode().getAddress());
							stack.addENPPortConnection(this.datagramSharedConnection);
							pkt.enp = null;
							pkt.epp = null;
							pkt.receiving_stack = null;
							pkt.appVersion = 0; //DefaultESP
							pkt.opClass = this.getClass();
							this.datagramSharedConnection.getStack().sendApp(pkt);
						} catch (Exception e) {
							// If the per-peer connection cannot be created or used, the peer gets
							// a cannot-create reply instead.
							sendCannotCreateSession(pi);

							if (DOF.Log.isLogError())
								DOF.Log.message(module, DOF.Log.Level.ERROR,
										stack.core.getName() + ": processVersionZero() Exception: '" + e, e);
						}
					}
				} else {
					// Any other unicast op code with no body is answered with a cannot-create
					// reply.
					sendCannotCreateSession(pi);
				}
			} else {
				// Received Zero Length Datagram; Multicast Version Query
				SharedServer ss = pi.getNode().getServer();
				synchronized (pendingVersionAnnouncements) {
					// A query that arrives while an announcement is pending refreshes that
					// announcement's set instead of scheduling another. A packet whose node has no
					// server schedules nothing.
					if (pendingVersionAnnouncements.containsKey(ss))
						pendingVersionAnnouncements.get(ss).reset();
					else
						if (ss != null) {
							VersionAnnouncement announcement =
									new VersionAnnouncement(ss, OALCore.currentTimeMillis() + EncryptionUtil.getRandom().nextInt(1000));
							pendingVersionAnnouncements.put(ss, announcement);
							stack.core.getScheduler().addTask(announcement);
						}
				}
			}
		} else {
			if (pi.requestType == DOFRequest.Type.UNICAST) {
				// The app types in a query response are handed to the stack. Stateless datagram
				// connections open at this point.
				if (opCode == ESP_LOSSY_QUERY) {
					var l = new LinkedList<Short>();
					while (pi.raw.length() > 0)
						l.add((short) pi.raw.getCompressedShort());

					stack.addDatagramQueryResponse(l);

					// Stateless datagram connections are open once the query response arrives
					if ((stack.sharedConnection != null) &&
						(stack.sharedConnection.getConfig().getConnectionType() ==
							DOFConnection.Type.DATAGRAM_STATELESS)
					) {
						state = OPEN;
						isStateReachedOpen = true;
					}
					return;
				}

				// Only an outbound datagram stack whose version has not been negotiated treats the
				// body as the server's open reply. The desire and the negotiator come from the
				// shared connection when there is one, and from the server otherwise.
				if ((stack.isDatagram && stack.isOutbound) && (!stack.state.isVersionNegotiated)) { // From the Server
					if (pi.raw.length() > 0) {
						DOF.SecurityDesire desire = (stack.sharedConnection != null) ?
								stack.sharedConnection.getConfig().getSecurityDesire() :
								stack.sharedServer.getConfig().getSecurityDesire();
						OALProtocolNegotiator negotiator =
								(stack.sharedConnection != null) ?
										stack.core.globalFactory.getOALProtocolNegotiator(
												stack.sharedConnection.getConfig().getProtocolNegotiator()) :
										stack.core.globalFactory.getOALProtocolNegotiator(
												stack.sharedServer.getConfig().getProtocolNegotiator());
						Map<Short, ApplicationLayer> appTypes = new HashMap<>();
						while (pi.raw.length() > 0) {
							short appType = pi.raw.getCompressedShort();
							ApplicationLayer element = stack.factory.getApplication(appType);
							// A repeated app type is removed and then put again, so the map keeps
							// one entry per type, holding the layer built last.
							if (appTypes.containsKey(appType))
								appTypes.remove(appType);
							appTypes.put(appType, element);
						}
						if (!negotiator.isValid(
								DOFConnection.Direction.OUTBOUND,
								DOFConnection.Type.DATAGRAM,
								appTypes.keySet(),
								desire)) {
							// The peer is told to terminate, and the local connection is then
							// terminated with error 261.
							sendTerminateRequest();
							stack.sharedConnection.terminate(new DOFErrorException(261, "Protocols Negotiated were invalid."));
							return;
						}
						state = OPEN;
						isStateReachedOpen = true;

						Collection<Short> initProtocols = negotiator.getInitialProtocols(
										DOFConnection.Direction.OUTBOUND,
										DOFConnection.Type.STREAM,
										DOF.SecurityDesire.NOT_SECURE);

						// If the initial stream protocols contain 130, app types 1 and 128 are
						// dropped and the stack is finalized with no init packet sent.
						if (initProtocols.contains((short) 130)) {
							appTypes.remove((short) 1);
							appTypes.remove((short) 128);
							stack.finalized(appTypes);
							return;
						}

						boolean tCanAuth = negotiator.isAuthenticationInitRequired(DOFConnection.Direction.OUTBOUND,
								stack.sharedConnection.getConfig(),
								appTypes.keySet(),
								desire,
								(opCode == 7));

						// When no authentication init is required, a stateless connection drops
						// 128 and sends nothing. Any other type sends the empty app-1 packet
						// before finalizing.
						if (tCanAuth == false) {
							// if stateless mode, we dont send a request request
							if (stack.sharedConnection.getConfig().getConnectionType() == DOFConnection.Type.DATAGRAM_STATELESS)
								appTypes.remove((short) 128);
							else
								sendServerOAPInit();

							stack.finalized(appTypes);
							return;
						}

						// Add 24577 if not already present
						if (appTypes.containsKey((short) 24577) == false) {
							// 24577 is added only if the server did not list it. Encryption is
							// disabled for authenticate-only, as in init.
							ApplicationLayer app24577 = stack.factory.getApplication((short) 24577);
							// Authenticate-only connections don't encrypt
							if (app24577 instanceof CCM &&
								(stack.sharedConnection != null) &&
								(stack.sharedConnection.getConfig().getSecurityDesire() ==
									DOF.SecurityDesire.SECURE_AUTHENTICATE_ONLY)
							) {

								DefaultCCM ccm = (DefaultCCM) app24577;
								ccm.setEncrypt(false);
							}
							appTypes.put((short) 24577, app24577);
						}

						// Start authentication from the client side
						this.sendServerTEPInit();
						// The stack is finalized with 128 and 24577 as its two families.
						stack.finalized((short) 128, (short) 24577, appTypes);
						return;
					}
					sendTerminateRequest();
					stack.sharedConnection.terminate(new DOFErrorException(261, "Failure to negotiate application layers."));
				}
			} else {
				// Received Non-Zero Length Version-Response Datagram, server-side version discovery
				SharedServer ss = pi.getNode().getServer();
				synchronized (pendingVersionAnnouncements) {
					// Only a server with a pending announcement records responses. Each version
					// listed by the responder is removed from our pending set.
					if (pendingVersionAnnouncements.containsKey(ss)) {
						VersionAnnouncement v = pendingVersionAnnouncements.get(ss);
						// Receive the set of appTypes.
						while (pi.raw.length() > 0)
							v.remove((short) pi.raw.getCompressedShort());
					}
				}
			}
		}
	}

	/**
	 * Sends an empty packet on application 1 to start the session.
	 */
	private void sendServerOAPInit() {
		PacketData tPI = new PacketData(null);
		tPI.raw = new BufferedPacket(64 + 32, 64 + 16);
		tPI.appVersion = 1;
		tPI.opClass = this.getClass();

		// Send failures here are ignored.
		try {
			this.stack.sendApp(tPI);
		} catch (Exception e) { }
	}

	/**
	 * Sends an empty packet on application 128 to start authentication.
	 */
	private void sendServerTEPInit() {
		PacketData tPI = new PacketData(null);
		tPI.raw = new BufferedPacket(64 + 32, 64 + 16);
		tPI.appVersion = 128;
		tPI.opClass = this.getClass();

		try {
			this.stack.sendApp(tPI);
		} catch (Exception e) { }
	}

	/**
	 * Replies to a unicast query with the negotiator's query-response IDs followed by ESP_APPID.
	 * After sending, it starts domain discovery on the shared connection. Failures are only
	 * logged.
	 */
	private void sendQueryResponse(PacketData pi) {
		BufferedPacket bp = new BufferedPacket(16, 16);

		try {
			List<Short> appTypes;
			OALProtocolNegotiator neg = (stack.sharedConnection != null)
					? stack.core.globalFactory.getOALProtocolNegotiator(stack.sharedConnection.getConfig().getProtocolNegotiator())
					: stack.core.globalFactory.getOALProtocolNegotiator(stack.sharedServer.getConfig().getProtocolNegotiator());

			appTypes = neg.getDatagramQueryResponseIDs(
					DOFConnection.Direction.OUTBOUND,
					null,
					this.stack,
					DOF.SecurityDesire.NOT_SECURE);
			for (short c : appTypes)
				bp.putCompressedShort(c);

			if (DOF.Log.isLogTrace())
				DOF.Log.message(module, DOF.Log.Level.TRACE,
						stack.core.getName() + ": Sending QUERY RESPONSE, apps=" + appTypes);

			bp.putCompressedShort(DefaultESP.ESP_APPID);

			PacketData resp = pi.createResponse(stack.core, bp, OALOperation.State.RequiredSecurity.NONE);

			classedSend(resp);
			if (stack.sharedConnection != null)
				stack.sharedConnection.beginDiscoverDomains();
		} catch (Exception e) {
			if (DOF.Log.isLogError())
				DOF.Log.message(module, DOF.Log.Level.ERROR,
						stack.core.getName() + ": sendQueryResponse() Exception: '" + e, e);
		}
	}

	private void sendCannotCreateSession(PacketData pi) {

		// Don't respond here except in unicast connection
		if (stack.sharedConnection != null && stack.sharedConnection.getConfig().getAddress().getAddressType() != DOFAddress.Type.UNICAST) {
			return;
		}

		if (DOF.Log.isLogTrace())
			DOF.Log.message(module, DOF.Log.Level.TRACE, stack.core.getName() + ": Sending OPEN - Cannot Create Session.");

		// The reply carries only ESP_APPID and ESP_LOSSY_OPEN. Unlike a real open reply, it has no
		// protocol list.
		BufferedPacket bp = new BufferedPacket(16, 16);
		bp.putCompressedShort(ESP_APPID);
		bp.putCompressedShort(ESP_LOSSY_OPEN);

		PacketData buff = pi.createResponse(stack.core, bp, OALOperation.State.RequiredSecurity.NONE);

		try {
			classedSend(buff);
		} catch (Exception e) {
			if (DOF.Log.isLogWarn())
				DOF.Log.message("EPP", DOF.Log.Level.WARN,
						stack.core.getName() + ": Unable to send Invalid OpCode Response Exception: '" + e, e);
		}
	}

	/**
	 * The ack is a single op code byte, sent as a response to the peer's request packet.
	 */
	private void sendConfigureAck(PacketData pi) throws EPSException {

		// Don't respond here except in unicast connection
		if (stack.sharedConnection != null && stack.sharedConnection.getConfig().getAddress().getAddressType() != DOFAddress.Type.UNICAST) {
			return;
		}

		if (DOF.Log.isLogTrace())
			DOF.Log.message(module, DOF.Log.Level.TRACE, stack.core.getName() + ": Sending ACK.");

		BufferedPacket bp = new BufferedPacket(1, 1);
		bp.putByte(CONFIGURE_ACK);

		classedSend(pi.createResponse(stack.core, bp));
	}

	private void sendConfigureNak(BufferedPacket bp, PacketData pi) throws EPSException {

		// Don't respond here except in unicast connection
		if (stack.sharedConnection != null && stack.sharedConnection.getConfig().getAddress().getAddressType() != DOFAddress.Type.UNICAST) {
			return;
		}

		if (DOF.Log.isLogTrace())
			DOF.Log.message(module, DOF.Log.Level.TRACE, stack.core.getName() + ": Sending NAK.");

		// The op code is appended to the caller's buffer, which already holds the content written
		// by checkRequest.
		bp.putByte(CONFIGURE_NAK);
		classedSend(pi.createResponse(stack.core, bp));
	}

	/**
	 * Each listed value whose layer the factory can build writes its request. The count of values
	 * written and the option name follow. Values with no layer are skipped and not counted. If
	 * building fails, the failure is logged and whatever was written is still sent with the op
	 * code.
	 */
	private void sendConfigureReject(Map<Integer, List<Short>> comms, PacketData pi) throws EPSException {

		// Don't respond here except in unicast connection
		if (stack.sharedConnection != null && stack.sharedConnection.getConfig().getAddress().getAddressType() != DOFAddress.Type.UNICAST) {
			return;
		}

		BufferedPacket bp = new BufferedPacket(16, 16);
		try {
			List<Short> appTypes = new ArrayList<>();

			for (var pair : comms.entrySet()) {

				List<Short> shorts = pair.getValue();
				int x = 0;
				for (short s : shorts) {
					ApplicationLayer app = stack.factory.getApplication(s);
					if (app == null)
						continue;

					app.writeRequest(s, this.stack, bp);

					appTypes.add(s);
					x++;
				}
				bp.putShort(x);
				bp.putByte(pair.getKey());
			}

			if (DOF.Log.isLogTrace())
				DOF.Log.message(module, DOF.Log.Level.TRACE,
						stack.core.getName() + ": Sending REJECT, apps=" + appTypes);
		} catch (Exception e) {
			if (DOF.Log.isLogError())
				DOF.Log.message(module, DOF.Log.Level.ERROR,
						stack.core.getName() + ": Error while building reject response. Error", e);
		}

		bp.putByte(CONFIGURE_REJECT);
		classedSend(pi.createResponse(stack.core, bp));
	}

	/**
	 * Resets our families and writes one TLV per entry in myRequests. Each layer writes before the
	 * family check, and a second TEP or CCM layer terminates the connection with error 261.
	 */
	private void sendConfigureRequest() throws EPSException {

		// Don't request here except in unicast connection
		if (stack.sharedConnection != null && stack.sharedConnection.getConfig().getAddress().getAddressType() != DOFAddress.Type.UNICAST) {
			return;
		}

		BufferedPacket bp = new BufferedPacket(16, 16);

		myTEPFamily = -1;
		myCCMFamily = -1;

		for (short appVal : myRequests.keySet()) {
			ApplicationLayer app = myRequests.get(appVal);
			app.writeRequest(appVal, stack, bp);

			if (app.isTEPFamily(appVal)) {
				// Only one authentication protocol may be requested
				if (myTEPFamily >= 0) {
					terminate_connection(new DOFErrorException(261,
							"Failure to negotiate authentication protocol."));
					continue;
				}

				myTEPFamily = appVal;
			} else if (app.isCCMFamily(appVal)) {
				if (myCCMFamily >= 0) {
					terminate_connection(new DOFErrorException(261,
							"Failure to negotiate authentication protocol."));
					continue;
				}

				myCCMFamily = appVal;
			}
		}

		// Add in op code and send
		bp.putByte(CONFIGURE_REQUEST);

		if (DOF.Log.isLogTrace())
			DOF.Log.message(module, DOF.Log.Level.TRACE,
					stack.core.getName() + ": Sending REQUEST, myRequests=" + myRequests.keySet());

		// The request is sent as a unicast command to the shared connection's node. The peer's
		// recv_esp answers commands with an ack, a nak or a reject.
		OALOperation.State opState = new OALOperation.State(null, OALOperation.State.Type.COMMAND);
		classedSend(new PacketData(
				opState,
				bp,
				stack.sharedConnection.getNode(),
				DOFRequest.Type.UNICAST));
	}

	private void sendTerminateRequest() {

		// Don't send request here unless it's unicast connection
		if (stack.sharedConnection != null && stack.sharedConnection.getConfig().getAddress().getAddressType() != DOFAddress.Type.UNICAST) {
			return;
		}

		try {
			if (DOF.Log.isLogTrace())
				DOF.Log.message(module, DOF.Log.Level.TRACE, stack.core.getName() + ": Sending TERMINATE REQUEST.");

			// The timestamp and TERM_SENT are set before sending. Even if the send throws, run
			// still forces a disconnect after TERMINATE_TIMEOUT.
			terminateTS.set(System.currentTimeMillis());
			this.state = TERM_SENT;

			BufferedPacket bp = new BufferedPacket(1, 1);
			bp.putByte(TERMINATE_REQUEST);

			OALOperation.State opState = new OALOperation.State(null, OALOperation.State.Type.COMMAND);
			classedSend(new PacketData(
					opState,
					bp,
					stack.sharedConnection.getNode(),
					DOFRequest.Type.UNICAST));
		} catch (EPSException e) {
			if (DOF.Log.isLogError())
				DOF.Log.message("DefaultESP", DOF.Log.Level.ERROR,
						stack.core.getName() + ": EPSException in closeConnection", e);
		}
	}

	/**
	 * The datagram counterpart of sendTerminateAck. It uses the actual shared connection, sends a
	 * RESPONSE-type packet, and then terminates with error 5.
	 */
	private void sendTerminateResponse() {

		// Don't send response here unless it's unicast connection
		if (stack.getActualSharedConnection() != null && stack.getActualSharedConnection().getConfig().getAddress().getAddressType() != DOFAddress.Type.UNICAST) {
			return;
		}

		try {
			if (DOF.Log.isLogTrace())
				DOF.Log.message(module, DOF.Log.Level.TRACE, stack.core.getName() + ": Sending TERMINATE RESPONSE.");

			this.state = INIT;

			BufferedPacket bp = new BufferedPacket(1, 1);
			bp.putByte(TERMINATE_REQUEST);

			OALOperation.State opState = new OALOperation.State(null, OALOperation.State.Type.RESPONSE);
			classedSend(new PacketData(
					opState,
					bp,
					stack.getActualSharedConnection().getNode(),
					DOFRequest.Type.UNICAST));
			terminate_connection(new DOFErrorException(5, "Terminated by peer."));
		} catch (Exception e) {
			if (DOF.Log.isLogError())
				DOF.Log.message(module, DOF.Log.Level.ERROR,
						stack.core.getName() + ": Error while sending terminate response. Error: " + e, e);
		}
	}

	/**
	 * Answers the peer's terminate command with the same op code and then terminates with error 5.
	 * Setting INIT first means a later closeConnection sends nothing.
	 */
	private void sendTerminateAck(PacketData pi) throws EPSException {

		// Don't send response here unless it's unicast connection
		if (stack.sharedConnection != null && stack.sharedConnection.getConfig().getAddress().getAddressType() != DOFAddress.Type.UNICAST) {
			return;
		}

		if (DOF.Log.isLogTrace())
			DOF.Log.message(module, DOF.Log.Level.TRACE, stack.core.getName() + ": Sending TERMINATE ACK.");

		this.state = INIT;

		BufferedPacket bp = new BufferedPacket(1, 1);
		bp.putByte(TERMINATE_REQUEST);

		classedSend(pi.createResponse(stack.core, bp));
		terminate_connection(new DOFErrorException(5, "Terminated by peer."));
	}

	/**
	 * Moves to INIT and then closes. A null error disconnects and any other error terminates. A
	 * pending operation on the shared connection is then completed with error 261. With no shared
	 * connection, the per-peer datagram connection is removed instead.
	 */
	private void terminate_connection(DOFException e) {
		if (DOF.Log.isLogTrace())
			DOF.Log.message(module, DOF.Log.Level.TRACE,
					stack.core.getName() + ": Closing connection. State: " + state);

		this.state = INIT;

		if (stack.sharedConnection != null) {
			if (e == null)
				stack.sharedConnection.disconnect();
			else
				stack.sharedConnection.terminate(e);

			// Send outbound error to operation
			if ((stack != null) && (stack.sharedConnection.operation != null))
				stack.sharedConnection.operation.doComplete(new DOFErrorException(261));
		} else {
			stack.removeENPPortConnection(this.datagramSharedConnection);
		}
	}

	private void log_esp(int opCode) {
		if (!DOF.Log.isLogTrace())
			return;
		switch (opCode) {
			case CONFIGURE_REQUEST:
				DOF.Log.message(module, DOF.Log.Level.TRACE,
						stack.core.getName() + ": recv REQUEST. State: '" + state + "'");
				break;
			case CONFIGURE_ACK:
				DOF.Log.message(module, DOF.Log.Level.TRACE,
						stack.core.getName() + ": recv ACK. State: '" + state + "'");
				break;
			case CONFIGURE_NAK:
				DOF.Log.message(module, DOF.Log.Level.TRACE,
						stack.core.getName() + ": recv NAK. State: '" + state + "'");
				break;
			case CONFIGURE_REJECT:
				DOF.Log.message(module, DOF.Log.Level.TRACE,
						stack.core.getName() + ": recv REJECT. State: '" + state + "'");
				break;
			case TERMINATE_REQUEST:
				DOF.Log.message(module, DOF.Log.Level.TRACE,
						stack.core.getName() + ": recv TERMINATE REQUEST. State: '" + state + "'");
				break;
			default:
				DOF.Log.message(module, DOF.Log.Level.TRACE,
						stack.core.getName() + ": recv unknown code: '" + opCode + ". State: '" + state + "'");
				break;
		}
	}

	/**
	 * The ESP layer writes, checks and modifies no requests of its own, and it belongs to none of
	 * the four families, so it is never counted as a TEP or CCM choice.
	 */
	@Override
	public void writeRequest(short atp, DOFConnectionStack stack, DOFPacket bp) {
		// Handled specially
	}

	@Override
	public void checkRequest(short atp, DOFConnectionStack stack, DOFPacket pi, DOFPacket bp) {
		// Handled specially
	}

	@Override
	public void modifyRequest(short atp, DOFConnectionStack stack, DOFPacket pi) {
		// Handled specially
	}

	@Override
	public boolean isTEPFamily(short atp) {
		return false;
	}

	@Override
	public boolean isOAPFamily(short atp) {
		return false;
	}

	@Override
	public boolean isCCMFamily(short atp) {
		return false;
	}

	@Override
	public boolean isTRPFamily(short atp) {
		return false;
	}

	@Override
	public int getAttributeCode() {
		return 0;
	}

	/**
	 * A new empty map is returned on every call.
	 */
	@Override
	public Map<Class<? extends Router>, Object> getRouters() {
		return new HashMap<>();
	}

}
