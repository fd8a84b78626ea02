package org.calrarex.internal.protocol.epp;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.calrarex.internal.core.OALCore;
import org.calrarex.internal.core.OALNode;
import org.calrarex.internal.core.OALOperation;
import org.calrarex.internal.core.OALPoint;
import org.calrarex.internal.core.OALSecurityScope;
import org.calrarex.internal.core.Resource;
import org.calrarex.internal.core.SharedConnection;
import org.calrarex.internal.core.SharedServer;
import org.calrarex.internal.core.security.DomainStore;
import org.calrarex.internal.protocol.AuthenticationLayer;
import org.calrarex.internal.protocol.ConnectionStack;
import org.calrarex.internal.protocol.EPSConst;
import org.calrarex.internal.protocol.EPSException;
import org.calrarex.internal.protocol.OperationID;
import org.calrarex.internal.protocol.PacketData;
import org.calrarex.internal.protocol.SecurityModeLayer;
import org.calrarex.internal.protocol.security.EncryptionUtil;
import org.calrarex.internal.protocol.sgmp.SGMP;
import org.calrarex.internal.protocol.tep.TEP;
import org.calrarex.internal.util.AsyncRunnable;
import org.calrarex.internal.util.BufferedPacket;
import org.calrarex.internal.util.ConditionWaiter;
import org.calrarex.internal.util.ScheduledTask;
import org.calrarex.internal.util.WaitCondition;
import org.calrarex.oal.DOF;
import org.calrarex.oal.DOFAddress;
import org.calrarex.oal.DOFConnection;
import org.calrarex.oal.DOFErrorException;
import org.calrarex.oal.DOFMarshalContext;
import org.calrarex.oal.DOFObjectID;
import org.calrarex.oal.DOFRequest;
import org.calrarex.oal.security.DOFSecurityException;

public final class DefaultEPP implements EPP {
	private static final int MAX_RECEIVE_SILENCE_GRACE = 60 * 1000;
	private static final int VERSION_0 = 0;
	public static final byte VERSION_2 = 2;

	private static final int PLP_APPID = 32767;
	
	/**
	 * The version byte holds the version in its low 7 bits and FLAGS_MASK in its top bit. For
	 * example, 0x82 is version 2 followed by a flags byte.
	 */
	private static final int VERSION_MASK = 0x7f;
	private static final int FLAGS_MASK = 0x80;
	private static final int SECURE_MASK = 0x80;
	/**
	 * Bits 5-6 of the flags byte give the operation id type: 0 NONE, 1 SENDERS (0x20), 2 RECEIVERS
	 * (0x40), 3 EXPLICIT (0x60).
	 */
	private static final int OP_ID_MASK = 0x60;
	private static final int SEQ_MASK = 1 << 2;
	private static final int RETRY_MASK = 1 << 1;
	private static final int RESPONSE_MASK = 1 << 4;
	private static final int COR_MASK = 1;

	private static final int VERSION_LEN = 1;
	private static final int FLAG_LEN = 1;

	private static final int VERSION_POS = 0;
	private static final int FLAG_POS = VERSION_POS + VERSION_LEN;
	private static final int OP_ID_MASK_POS = 5;

	private static final int NODE_DOWN = 0;
	private static final int SOURCE_LOST = 1;
	private static final int SOURCE_FOUND = 8;
	private static final int OP_RENAME = 2;
	private static final int PING = 3;
	private static final int CANCEL_ALL = 4;
	private static final int HEARTBEAT = 5;
	private static final int QUERY = 6;

	private static final int MODE_APPLIED = 0x80;
	
	/**
	 * These bits belong to the security flags byte, not the main flags byte. SECURE_MASK (0x80) is
	 * shared by both.
	 */
	private static final int REMOTE_DOMAIN_ID = 8;
	private static final int SCOPE_MASK = 4;
	private static final int AS_STATE_ID_FLAG = 2;
	private static final int STATE_ID_FLAG = 1;
	
	/**
	 * An EPP implementation should only use this value if it knows that it will not be used for a Secured Connection
	 */
	public static final int EPP_COMMON_NO_SECURE_MARKING_ID = -1;

	/** Buffered packet mark for current version */
	private static final int MARK_BEGINNING = BufferedPacket.getMark();
	/** Buffered packet mark for current application version */
	private static final int MARK_APPID = BufferedPacket.getMark();
	
	/** Do not change this, it is used as a unique value to get the
	    default operation timeout. */
	private static final int DEFAULT_OP_TIMEOUT = -1000;

	/**
	 * The version specific attributes associated with this EPP.
	 */
	private static class State {

		/**
		 * Inbound security mode layer, guarded by <I>smMonitor</I>.
		 */
		private SecurityModeLayer sm;
		private final Object smMonitor = new Object();
		/**
		 * A State is only ever created locked to VERSION_2. The -1 checks elsewhere treat a
		 * version as not yet locked.
		 */
		final int lockedToVersion;
	    final boolean isStream;

		/**
		 * State constructor with required arguments.
		 * 
		 * @param lockedToVersion
		 * @param isStream
		 */
		State(int lockedToVersion, boolean isStream) {
			this.lockedToVersion = lockedToVersion;
			this.isStream = isStream;
		}

		/**
		 * Get the inbound secure mode layer. NULL if no secure mode layer is in
		 * force.
		 * 
		 * @return
		 */
		SecurityModeLayer getInboundSecurityModeLayer() {
			synchronized (smMonitor) {
				return sm;
			}
		}

		void setInboundSecurityModeLayer(SecurityModeLayer sm) {
			synchronized (smMonitor) {
				this.sm = sm;
			}
		}
	}

	private volatile ConnectionStack stack;
	private volatile State state;
	private DOFObjectID.Source peerSourceID = null;

	private static final int T_MAX_WAIT_READY = 1000;
	private static final int TIMEOUT = 10000;

	private static final int T_MAX_STACK_READY = 10 * 1000;

	/**
	 * Waits until the given stack is no longer marked as waiting.
	 */
	private static class StackWaiter implements WaitCondition {
		/**
		 * Used with the stack itself as monitor. recv() clears stackWaiting and notifies under
		 * that monitor.
		 */
		private final ConnectionStack waitStack;

		StackWaiter(ConnectionStack waitStack) {
			this.waitStack = waitStack;
		}

		public boolean isDoneWaiting() {
			return !waitStack.stackWaiting;
		}
	}

    @Override
	public void init(ConnectionStack stack) throws EPSException {
		this.stack = stack;

		// Only connection stacks get a State. Server stacks keep it null, so version-locked sends
		// return early there.
		if (stack.sharedConnection != null) {
	        boolean isStream = stack.sharedConnection.getConfig().getConnectionType() == DOFConnection.Type.STREAM;

			state = new State(VERSION_2, isStream);
		}
		
		/* We need to prime streaming connections with a ping to exchange the proper peerSourceID */
		if (state != null && state.isStream) {
			// Streams start with a query so that SENDERS-type ids can resolve the peer's source
			// id.
			sendPing(true);
		}
	}

    @Override
	public DOFObjectID.Source getPeerSourceID() {
		return peerSourceID;
	}

    @Override
	public void setSecureModeLayer(SecurityModeLayer inbound) {
		if (state == null) {
			return;
		}
		state.setInboundSecurityModeLayer(inbound);
	}

    @Override
	public void destroy() {
		// The map is static, so only the pending announcement of the server this stack belongs to
		// is removed.
		synchronized (pendingVersionAnnouncements) {
			if (stack != null && stack.sharedServer != null && stack.sharedServer.getStack() == stack)
				pendingVersionAnnouncements.remove(stack.sharedServer);
		}
		if (state != null && state.getInboundSecurityModeLayer() != null)
			state.getInboundSecurityModeLayer().destroy();
	}

	public static List<Byte> getVersions() {
		List<Byte> ver = new ArrayList<Byte>(1);

		ver.add(Byte.valueOf(VERSION_2));

		return ver;
	}

	// Default instance should just get a null for the singleton listener
    private volatile EPPReceiveListener receiveListener = null;

    @Override
    public void setReceiveListener(EPPReceiveListener listener) {
        receiveListener = listener;
        
        return;
    }
    
    @Override
	public void setVersion(byte v) throws EPSException {
		if (state == null) {
			return;
		}
		switch (v) {
		case VERSION_2:
			break;
		default:
			throw new EPSException(Resource.PLP + " - " + Resource.UnsupportedVersion + ".");
		}
	}

	/**
	 * Process an EPP Packet and perform the associated operation.
	 * 
	 * @param pob -
	 *            Packet to process.
	 * @exception EPSException
	 *                If packet processing encounters an exception.
	 */
    @Override
	public void recv(PacketData pob) throws EPSException {
		// The version is read without consuming the byte, so the beginning mark can be set at
		// position 0 before parsing.
		byte version = (byte) (VERSION_MASK & pob.raw.readByte(VERSION_POS));

		if (version > VERSION_0 && state != null && state.lockedToVersion >= 0) { /* skip test is state is not yet set */
			if (version != state.lockedToVersion) {
				throw new EPSException("EPP lockedToVersion mismatch.");
			}
		}

		pob.eppVersion = version;
		pob.epp = this;

		boolean check_flags = false;

		switch (pob.eppVersion) {
		case VERSION_0:
			// Version 0 is discovery and is accepted only on datagram stacks. It bypasses the
			// version lock check above.
			if (!stack.isDatagram) {
				throw new EPSException("EPP discovery on non-datagram or non-server");
			}
			processVersionZero(pob);
			return;

		case VERSION_2:
			synchronized (pendingVersionAnnouncements) {
				if (pob.requestType == DOFRequest.Type.UNICAST) {
					if (!pendingVersionAnnouncements.isEmpty()) {
						for (VersionAnnouncement el : pendingVersionAnnouncements.values()) {
							el.remove(version);
						}
					}
				}
			}
			pob.raw.setMark(MARK_BEGINNING, VERSION_POS);
			check_flags = check_flags(pob);
			break;
		default:
			return;
		}

		OALOperation.State.RequiredSecurity as = OALOperation.State.RequiredSecurity.NONE;
		boolean authenticationResult = true;
		SecurityModeLayer cMode = null;

		try {
			DOFObjectID.Source sourceID;

			// start with explicit source id
			switch (sourceIDType) {
			case EXPLICIT:
				try {
					sourceID = DOFObjectID.Source.create(pob.raw.getOID());
				} catch (Exception e) {
					if (DOF.Log.isLogError())
						DOF.Log.message("EPP", DOF.Log.Level.ERROR, "recv() explicit exception", e);
					throw new EPSException("unable to read sid from packet.", e);
				}
				break;
			case SENDERS:
				// SENDERS means the id belongs to the peer. Without a known peer source id, the id
				// is built with a null source and a query is sent to learn it.
				if (peerSourceID != null) {
					sourceID = peerSourceID;
				} else if (stack.getSecureSID() != null) {
					sourceID = stack.getSecureSID();
					peerSourceID = sourceID;
				} else {					
					sourceID = null;
					
					// send a ping
					sendPing(true);
				}
				break;
			case RECEIVERS:
				/* If we are connected to a recipient, we must engage our mode of authentication to authenticate our self as the 
				 * receiver of the reply */
				sourceID = (stack.getSecureSID() != null) ? stack.getSecureSID() : stack.core.getSourceID();
				break;
			case NONE:
			default:
				sourceID = null;
			}
			
			/* Parse operation id */
			OperationID id = null;
			int count=0;
			if (sourceIDType != OperationID.Type.NONE) {
				count = pob.raw.getCompressedLong();
				
				id = new OperationID(sourceIDType, sourceID, count);
			}

			if (!check_flags) {
				short seq = 0;
				if (isSeq) {
					// the initial value of the sequence number is 0
					seq = (short) pob.raw.getByte();
				}

				// The first packet (sequence 0) with an explicit source id fixes the peer's source
				// id.
				if (sourceIDType == OperationID.Type.EXPLICIT && seq == 0) {
					peerSourceID = sourceID;
				}

				int retry = 0;
				if (isRetry) {
					retry = pob.raw.getByte();
				}

				/* Get timeout value and adjust unicast operations as needed. */
				int opto = pob.raw.getByte();
				// Timeout byte in seconds. Values above 128 count in 32-second steps, so 130 means
				// 128 + 2 * 32 = 192 s, or 192000 ms. A byte of 0 becomes -1, which means no
				// timeout.
				if (opto > 128) {
					opto = 128 + (opto - 128) * 32;
				}
				if (opto > 0) {
					opto *= 1000;
				} else {
					opto = -1;
				}

				pob.opState = new OALOperation.State(stack.core, pob, id, seq, retry, opto, isCompleteOnResponse);
			} else {
				pob.opState = new OALOperation.State(stack.core, pob, id);
			}

			// get security header parameters

			ConnectionStack localSTK = stack; // local temp variable,
			// prevents race conditions.

			int secFlags = 0;
			if (haveEPPSecurityHeader) {
				secFlags = (int) pob.raw.getByte();
				int ssid = ((secFlags & (STATE_ID_FLAG)) == (STATE_ID_FLAG)) ? pob.raw.getCompressedLong() : 0;
				// The ssid is kept on the packet so a PLP reply can echo it. The connection's own
				// inbound mode layer is used only when the ssid is 0 or this is a datagram
				// connection. Otherwise the mode comes from the connections registered under that
				// ssid.
				pob.ssid = ssid;

				if ((state != null && state.getInboundSecurityModeLayer() != null)
						&& (ssid == 0 || (localSTK.sharedConnection != null && localSTK.isDatagram))) {
					cMode = state.getInboundSecurityModeLayer();
				} else {
					/*
					 * If the ssid depends on stack state that isn't set yet then we must wait for
					 * it to be set and try again.
					 */
					if (localSTK.isStreaming) {
						// On streams, the ssid map may depend on state still being negotiated.
						// recv() blocks for up to 10 s until stackWaiting clears, and fails the
						// packet on timeout.
						boolean result = ConditionWaiter.waitForCondition(new StackWaiter(localSTK), localSTK,
								T_MAX_STACK_READY);
						if (!result) {
							throw new EPSException("recv timed out waiting for TEP confirmation completion.");
						}
					}

					final ConnectionStack syncLocalSTK = localSTK;
					final boolean asState;

					// synchronize on stack
					synchronized (localSTK) {
						// Cleared and notified under the stack monitor so other threads blocked in
						// the same wait are released.
						syncLocalSTK.stackWaiting = false;
						syncLocalSTK.notifyAll();

						// get asState if defined
						asState = (secFlags & AS_STATE_ID_FLAG) == AS_STATE_ID_FLAG;
					}

					Map<Integer, List<SharedConnection>> ssidMap = syncLocalSTK.getSSIDMap(asState);

					if (ssidMap.containsKey(Integer.valueOf(ssid))) {
						SharedConnection pSO = null;
						List<SharedConnection> ssl = ssidMap.get(Integer.valueOf(ssid));

						// Several connections can share one ssid. Each non-HUB connection's mode
						// layer tries to unseal a copy of the packet, and the first that yields
						// data is chosen. Failures are the normal result for the wrong key. A HUB
						// entry falls back to the first connection in the list, unless a later
						// entry unseals first.
						if (ssl.size() > 1) {
							// try to unseal packet with each connection's
							// security mode layer and the current packet
							for (SharedConnection so : ssl) {

								SecurityModeLayer sml = so.getStack().getSecurityMode();
								
								// skip the HUB
								if (so.getConfig().getConnectionType() != DOFConnection.Type.HUB && !so.isDestroyed() && sml != null) {

									try {
										PacketData local = new PacketData(pob, pob.getNode().getAddress());

										sml.recv(local);

										if (local.raw.length() > 0) {
											// The mark holds the negated count of bytes already
											// parsed. Adding them back to the front lets unseal
											// cover the header as well.
											int offset = local.raw.getMark(MARK_BEGINNING) * -1;
											local.raw.addToFront(offset);
											sml.unseal(local, offset);
											pSO = so;
											break;
										}
									} catch (Exception e) {
										// should be expected
									}
								} else if (so.getConfig().getConnectionType() == DOFConnection.Type.HUB)
									// go with hub
									pSO = ssl.get(0);
							}
						} else
							pSO = ssl.get(0);

						if (pSO == null) {
							throw new EPSException("recv ssidMap did not contain a connection that would correctly unseal the packet.");
						}

						localSTK = pSO.getStack();

						boolean isHUB = pSO.getConfig().getConnectionType() == DOFConnection.Type.HUB;

						// reset to real node for answer
						if (!isHUB) {
							pob.setNode(new OALNode(pSO, pob.getNode().getAddress()));
						}

						if ((secFlags & SECURE_MASK) == SECURE_MASK) {
							if (isHUB) {
								AuthenticationLayer auth = pSO.getStack().getAuthenticationLayer();
								if (auth == null || !(auth instanceof SGMP))
									return;
								final OALPoint pnt = ((SGMP) auth).getPoint(pob.getNode().getAddress());
								if (pnt != null)
									cMode = pnt.getMode();
								else
									return;
							} else
								cMode = pSO.getStack().getSecurityMode();
						}

					} else {
						// Take server SecurityMode if server is ready
						if (localSTK.sharedServer != null && localSTK.sharedServer.getRelatedServer() == null
								&& localSTK.getSecurityMode() != null)
							cMode = localSTK.getSecurityMode();
						else {
							if (DOF.Log.isLogDebug())
								DOF.Log.message("EPP", DOF.Log.Level.DEBUG, "packet dropped due to null SecurityMode.");
							return;
						}
					}

				}

				// A secured packet with no usable mode layer is still parsed, but is marked as not
				// authenticated.
				if ((secFlags & SECURE_MASK) == SECURE_MASK && cMode == null)
					authenticationResult = false;
			} else {
				// An unsecured packet on a connection with an inbound secure layer is likewise
				// marked as not authenticated.
				if (state != null && state.getInboundSecurityModeLayer() != null)
					// the fallout here is that packet
					// response must not be processed
					authenticationResult = false;
			}

			// get remote domain id if set
			int rdid = -1;
			if ((secFlags & (REMOTE_DOMAIN_ID)) == (REMOTE_DOMAIN_ID)) {
				rdid = pob.raw.getCompressedLong();
				AuthenticationLayer al = localSTK.getAuthenticationLayer();
				DomainStore.DomainAlias lda = al.getOutboundScope().getDomainAlias();
				DomainStore.DomainAlias rda = stack.core.getDomainStore().getDomainAlias(lda, rdid);
				pob.remoteScope = stack.core.globalFactory.createSecurityScope(stack.core, rda,
						DOFMarshalContext.COMMAND, null, pob.raw);
			}

			// get security scope if set
			if ((secFlags & (SCOPE_MASK)) == (SCOPE_MASK)) {
				AuthenticationLayer al = localSTK.getAuthenticationLayer();
				DomainStore.DomainAlias da = al.getOutboundScope().getDomainAlias();

				pob.scope = stack.core.globalFactory.createSecurityScope(stack.core, da, DOFMarshalContext.COMMAND,
						null, pob.raw);

				// The scope in the packet must be a subset of the outbound scope, unless that
				// scope allows all scopes.
				OALSecurityScope outboundScope = al.getOutboundScope();
				// check for "AllScopes" first
				if (!outboundScope.isAllScopes() && !outboundScope.getIDs().containsAll(pob.scope.getIDs())) {
					throw new EPSException("Packet sent with invalid security scope.");
				}
			}

			// Set remote domain scope as locally enforced domain scope
			if (pob.remoteScope != null)
				pob.scope = pob.remoteScope;

			// bridging
			if (pob.raw.length() <= 0) {
				// Nothing follows the header, so there is no app id or payload to pass on. Only
				// the security result is recorded.
				pob.opState.setActualSecurity(as, authenticationResult);
				return;
			}

			OALSecurityScope lastScope = pob.scope;

			if (lastScope == null) {
				lastScope = getInboundScope(localSTK, null);
			}

			// The operation counts as bridged when the inbound scope differs from the one the
			// packet carried.
			pob.scope = getInboundScope(localSTK, pob.scope);

			if (pob.scope != null && !pob.scope.equals(lastScope)) {
				pob.opState.setBridged(true);
			}

			if (cMode != null && (secFlags & (SECURE_MASK)) != 0) {
				// Double-checks the security header before unsealing. The header flag and the
				// secure bit must both be set.
				if (!haveEPPSecurityHeader || (secFlags & (SECURE_MASK)) != (SECURE_MASK)) {
					if (DOF.Log.isLogFatal())
						DOF.Log.message("EPP", DOF.Log.Level.FATAL, "recv Secure PDU header problem");
					throw new EPSException("recv Secure PDU header problem");
				}

				if (!cMode.isReady()) {
					cMode.waitReady(T_MAX_WAIT_READY);
				}
				cMode.recv(pob);

				if (pob.raw.length() > 0) {
					// The parsed header bytes are restored for unseal() and then removed again.
					// After this, reading resumes at the app id.
					int offset = pob.raw.getMark(MARK_BEGINNING) * -1;
					pob.raw.addToFront(offset);

					cMode.unseal(pob, offset);
					pob.raw.removeFromFront(offset);

					as = cMode.providesEncryption() ? OALOperation.State.RequiredSecurity.ENCRYPT
							: OALOperation.State.RequiredSecurity.AUTHENTICATE;
				}
			}

			// read app id, everything afterwards is filtered and decoded
			// after version switch based on appversion
			pob.appVersion = pob.raw.getCompressedShort();

			// If connection is tp, do not process the packet.  No need to log it, this is by design
			if (pob.remoteScope != null) {
				// Tunneled-domain packets are dropped on connections that do not tunnel domains.
				if (stack.sharedConnection != null && !stack.sharedConnection.getConfig().isTunnelDomains())
					return;
			}

			/* In case of an insecure app version received, 
				* drop any packet for secure connections */
			if (localSTK.isDatagram && !haveEPPSecurityHeader && localSTK.getSecurityMode() != null) {
				// A datagram stack with a security mode drops packets that arrived without a
				// security header, unless their app id is a secure one.
				if (!EPSConst.isAppSecureMode(pob.appVersion))
					return;
			}

			/*
			 * If it is not our transport then the message must be destined for someone
			 * else.
			 */
			if (pob.appVersion == PLP_APPID) {
				/*
				 * We have to switch the stack to get the instruction from the correct
				 * instruction set.
				 */
				localSTK.switchStack(pob);
				if (cMode != null && (secFlags & (SECURE_MASK)) != 0) {
					// pob.epp was set to this instance earlier in recv(), so this is this
					// instance's listener.
					DefaultEPP ep = (DefaultEPP)pob.epp;
					if (ep.receiveListener != null)
						ep.receiveListener.securePacketReceived(pob);
				}
				pob.receiving_stack = localSTK;

				if (localSTK.sharedConnection != null && localSTK.sharedConnection.getConfig().getConnectionType() == DOFConnection.Type.HUB)
					// reset to real node for answer
					pob.setNode(new OALNode(localSTK.sharedConnection, pob.getNode().getAddress()));

				recv_PLP(pob);
			} else {
				localSTK.switchStack(pob);
				if (cMode != null && (secFlags & (SECURE_MASK)) != 0) {
					DefaultEPP ep = (DefaultEPP)pob.epp;
					if (ep.receiveListener != null)
						ep.receiveListener.securePacketReceived(pob);
				}
				pob.receiving_stack = localSTK;

				if (localSTK.sharedConnection != null && localSTK.sharedConnection.getConfig().getConnectionType() == DOFConnection.Type.HUB)
					// reset to real node for answer
					pob.setNode(new OALNode(localSTK.sharedConnection, pob.getNode().getAddress()));

				/*
				 * Now that the appversion is decoded, the higher layers can deal with
				 * filtered parts of the packet.
				 */
				localSTK.recvApp(pob.appVersion, pob);
			}

			// Reached only on the full success path. Early returns and exceptions do not refresh
			// the receive time that run() uses for silence checks.
			localSTK.setLastReceiveTS();
		} catch (Exception e) {
			// Errors are not logged while the mode layer is still coming up, or after the stack is
			// destroyed. The exception is rethrown either way.
			if (DOF.Log.isLogError() && !stack.isDestroyed()
					&& (cMode == null || cMode.isReady())) {
				DOF.Log.message("EPP", DOF.Log.Level.ERROR, "recv() exception", e);
			}

			throw new EPSException(Resource.PLP + " - " + Resource.Error, e);
		}

		// Update the security state of the opState we just created
		pob.opState.setActualSecurity(as, authenticationResult);
	}

	// the announcements we hold on to when running VersionDiscovery
	// key: SharedServer, value: VersionAnnouncement
	private static final Map<SharedServer, VersionAnnouncement> pendingVersionAnnouncements = new HashMap<SharedServer, VersionAnnouncement>();

	/**
	 * A delayed multicast listing the EPP versions this server supports. Hints from peers heard
	 * before it fires can change the set, and an empty set sends nothing.
	 */
	private static class VersionAnnouncement implements ScheduledTask {
		private final SharedServer sharedServer;
		private final long nextRunTS;
		private final List<Byte> knownVersionSet;

		VersionAnnouncement(SharedServer ss, long nextRunTS) {
			sharedServer = ss;
			this.knownVersionSet = sharedServer.getStack().factory.getEPPVersions();
			this.nextRunTS = nextRunTS;
		}

		void reset() {
			knownVersionSet.clear();
			knownVersionSet.addAll(sharedServer.getStack().factory.getEPPVersions());
		}

		void remove(byte bRecvdVer) {
			knownVersionSet.remove(Byte.valueOf(bRecvdVer));
		}

		public SharedServer getServer() {
			return sharedServer;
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
		public void runTask(Object obj) {
			try {
				if (knownVersionSet.isEmpty())
					return;

				// The buffer holds one byte per version plus the leading 0. Versions are written
				// from last to first, then VERSION_0. Read from the front, the packet is 0
				// followed by the versions in list order.
				BufferedPacket bp = new BufferedPacket(knownVersionSet.size() + 1, knownVersionSet.size() + 1);
				for (int i = (knownVersionSet.size() - 1); i >= 0; i--) {
					bp.putByte(knownVersionSet.get(i).byteValue());
				}
				bp.putByte(VERSION_0);

				PacketData pob = new PacketData(null);
				pob.setNode(OALNode.createOALNodeWithServer(sharedServer, sharedServer.getConfig().getAddress()));

				pob.requestType = DOFRequest.Type.MULTICAST;
				pob.raw = bp;
				sharedServer.getStack().sendEnp(pob);
			} catch (Exception e) {
				if (DOF.Log.isLogError()) {
					DOF.Log.message("EPP", DOF.Log.Level.ERROR, "runTask() Exception: '" + e, e);
				}
			}
		}
	}

	/**
	 * A 1-byte packet is a discovery request. A unicast request gets our version straight back. A
	 * multicast request schedules an announcement, or refreshes one, after a random 0-999 ms
	 * delay. A longer packet is an announcement or a hint from a peer.
	 */
	private void processVersionZero(PacketData pob) {
		if (pob.raw.length() == 1) {
			if (pob.requestType == DOFRequest.Type.UNICAST) {
				BufferedPacket bp = new BufferedPacket(1, 1);
				bp.putByte(VERSION_2);

				// Send response back to source
				PacketData toSend = pob.createResponse(stack.core, bp);

				try {
					classedSend(toSend);
				} catch (Exception e) {
					if (DOF.Log.isLogDebug()) {
						DOF.Log.message("EPP", DOF.Log.Level.DEBUG, "processVersionZero() Exception: '" + e, e);
					}
				}
			} else {
				// Build or refresh VersionAnnouncement
				SharedServer ss = pob.getNode().getServer();
				synchronized (pendingVersionAnnouncements) {
					if (pendingVersionAnnouncements.containsKey(ss)) {
						VersionAnnouncement annc;
						annc = pendingVersionAnnouncements.get(ss);
						annc.reset();
					} else {
						pendingVersionAnnouncements.put(ss, new VersionAnnouncement(ss,
								OALCore.currentTimeMillis() + EncryptionUtil.getRandom().nextInt(1000)));
					}
				}
			}
		} else {
			// We as a v0 client have received VersionAnnounce Packet from
			// peer.
			if (pob.requestType == DOFRequest.Type.UNICAST) {
				// Only an outbound datagram client that has not yet negotiated accepts a version
				// list.
				if (!stack.isDatagram || !stack.isOutbound || stack.state.isVersionNegotiated) {
					return;
				}

				// Lock to the first of the versions passed back that is accepted
				pob.raw.removeFromFront(1);// skip version

				// Locks to the first listed version that lockEpp() accepts. If none is accepted,
				// the connection is terminated with error 261.
				while (pob.raw.length() > 0) {
					Byte bVal = Byte.valueOf((byte) pob.raw.getByte());

					try {
						stack.lockEpp(bVal);
						stack.sendDatagramVersionDiscovery();
						return;
					} catch (EPSException e2) {
					}
				}

				stack.sharedConnection.terminate(new DOFErrorException(
						261, "Failure to negotiate EPP."));
			} else {
				// A hint has arrived from multicast
				SharedServer ss = pob.getNode().getServer();

				synchronized (pendingVersionAnnouncements) {
					if (pendingVersionAnnouncements.containsKey(ss)) {
						VersionAnnouncement annc = pendingVersionAnnouncements.get(ss);
						// Drop the versions already announced by the peer
						pob.raw.removeFromFront(1);// skip version

						// The hint's version list ends at the end of the packet or at a 0 byte,
						// whichever comes first.
						while (pob.raw.length() != 0 && pob.raw.readByte(0) != VERSION_0) {
							annc.remove((byte) pob.raw.getByte());
						}
					}
				}
			}
		}
	}

	private long lastPingTS = 0;

    @Override
	public void run() {
		long cur = System.currentTimeMillis();

		// Announcements are one-shot. Each due one is sent once and then removed, since
		// isComplete() always reports true. The map is static, so every instance's run() serves
		// all servers.
		synchronized (pendingVersionAnnouncements) {
			if (!pendingVersionAnnouncements.isEmpty()) {
				List<SharedServer> completionSet = new ArrayList<SharedServer>();

				if (!pendingVersionAnnouncements.isEmpty()) {
					for (VersionAnnouncement va : pendingVersionAnnouncements.values()) {
						if (cur >= va.getNextTime()) {
							va.runTask(null);
							completionSet.add(va.getServer());
						}
					}
				}

				for (SharedServer ss : completionSet) {
					pendingVersionAnnouncements.remove(ss);
				}
			}
		}

		// don't exchange heartbeats on multicast connections in the group mode
		if (stack.sharedConnection != null
				&& stack.sharedConnection.getConfig().getAddress().getAddressType() == DOFAddress.Type.MULTICAST
				&& stack.sharedConnection.getConfig().getConnectionType() != DOFConnection.Type.POINT)
			return;

		int wantedRecSill = 0;
		int wantedSendSill = 0;

		int maxSilence = 0;
		if (stack.sharedConnection != null) {
			wantedRecSill = stack.sharedConnection.getConfig().getMaxReceiveSilence();
			wantedSendSill = stack.sharedConnection.getConfig().getMaxSendSilence();
		} else {
			wantedRecSill = stack.sharedServer
					.getConfig().getMaxReceiveSilence();
			wantedSendSill = stack.sharedServer
					.getConfig().getMaxSendSilence();
		}

		// Receive silence, worked example with maxSilence 30000: a ping goes out once silence
		// passes 20000 ms, at most once per 1000 ms. The connection is terminated past 30000 +
		// 60000 = 90000 ms. The Math.min keeps the sum within int range when maxSilence is near
		// Integer.MAX_VALUE.
		maxSilence = wantedRecSill;
		
		// diff since last receive
		long recSinceLastReceive = cur - stack.getLastReceiveTS();

		// send a ping when the receive silence comes near its limit, don't ping too often!
		if ((recSinceLastReceive > (maxSilence - TIMEOUT))
				&& (cur - lastPingTS) > T_MAX_WAIT_READY) {
			lastPingTS = cur;
			sendPing(false);
		}

		// close connection when the max receive silence plus grace has
		// expired
		if (recSinceLastReceive > Math.min(maxSilence, Integer.MAX_VALUE - MAX_RECEIVE_SILENCE_GRACE)
				+ MAX_RECEIVE_SILENCE_GRACE && stack.sharedConnection != null) {
			stack.sharedConnection.terminate(new DOFErrorException(
					262, "Max Receive Silence exceeded."));
		}

		// send heartbeat if nothing was sent in between (a ping counts)
		if (cur - stack.getLastSendTS() > wantedSendSill) {
			// Any send, including a ping, resets the send timer, so a heartbeat goes out only
			// after wantedSendSill ms with no traffic.
			sendHeartbeat();
		}
	}

	/**
	 * Send a packet after setting the opClass.
	 * 
	 * @param pob - PacketData for this send.
	 * @throws EPSException 
	 */
	private void classedSend(PacketData pob) throws EPSException {
		pob.opClass = getClass();
		send(pob);
	}

    @Override
	public void send(final PacketData pob) throws EPSException {
		// The version this stack is locked to overrides the packet's own. A lock of -1 falls back
		// to version 2.
		byte v = pob.eppVersion;
		if (state != null)
			v = (byte) state.lockedToVersion;

		if (v == -1) {
			v = VERSION_2;
		}

		switch (v) {
		case VERSION_0: {
			pob.raw.putByte(VERSION_0);
			stack.sendEnp(pob);
		}
			break;

		case VERSION_2: {
			// The mark is set at the app id before any header is prepended. Sealing later covers
			// everything from the app id onward.
			pob.raw.setMark(MARK_APPID, VERSION_POS); // Reset mark
			short appver = pob.raw.readCompressedShort();
			// A mismatch is only logged. The packet is still sent.
			if (appver != pob.appVersion) {
				if (DOF.Log.isLogFatal())
					DOF.Log.message("EPP", DOF.Log.Level.FATAL, "send PDU appid mismatch. Expected "
							+ pob.appVersion + ", have " + appver);
			}

			/*-
			 * we might be replying to a receiving stack, 
			 * which could contain a SSID to use for encryption etc.
			 */
			final ConnectionStack localSTK;
			if (pob.receiving_stack != null)
				localSTK = pob.receiving_stack;
			else
				localSTK = stack;

			// A TCP channel can be shared by several point-to-point connections. For SGMP, a reply
			// uses the mode of the point it answers, if one exists.
			if (pob.pointMode == null && localSTK.getSecurityMode() != null) {
				/* If this is a reply to a request received from a P2P connection on TCP
				 * it is possible that this specific request requires different security modes 
				 * or no security mode at all. The TCP channel may be shared across P2P connections */
				AuthenticationLayer al = localSTK.getAuthenticationLayer();
				if (al != null && al instanceof SGMP) {
					SGMP sgAL = (SGMP) al;
					OALPoint point = null;

					if (pob.getNode() != null)
						point = sgAL.getPoint(pob.getNode().getAddress());

					if (point != null)
						pob.pointMode = point.getMode();
				}
			}

			final SecurityModeLayer sm;
			if (pob.pointMode != null)
				sm = pob.pointMode;
			else if (localSTK.getSecurityMode() != null)
				sm = localSTK.getSecurityMode();
			else
				sm = null;

			// Test for security requirements of this operation.
			if (pob.opState != null) {
				// Required security is enforced here, before any header is written. Authentication
				// needs a mode layer, and encryption needs one that encrypts.
				switch (pob.opState.getRequiredSecurity()) {
				case AUTHENTICATE:
					if (sm == null) {
						throw new EPSException("send(): Authentication required and not possible.");
					}
					break;
				case ENCRYPT:
					if (sm == null || !sm.providesEncryption()) {
						throw new EPSException("send(): Encryption required and not possible.");
					}
					break;
				default:
				}
			}

			AuthenticationLayer al = localSTK.getAuthenticationLayer();

			/*-
			 * Get the ssid to use in this packet: from the stack state if it is set,
			 * otherwise from a TEP authentication layer when a security mode is in use.
			 */
			boolean asState;
			int ssid;

			// Stack state wins. A TEP state id is used only when it is positive and a mode layer
			// is present. -1 means no ssid.
			if (localSTK.state != null) {
				ssid = localSTK.state.ssid;
				asState = localSTK.state.isSSIDFromAS;
			} else if (al != null && al instanceof TEP) {
				TEP t = (TEP) al;

				if ((t.getStateID() > 0) && (sm != null)) {
					ssid = t.getStateID();
					asState = false;
				} else {
					ssid = -1;
					asState = false;
				}
			} else {
				ssid = -1;
				asState = false;
			}

			/* Get operation time_remaining. */
			int opto = DEFAULT_OP_TIMEOUT;
			// With no operation state, -1000 ms survives the rounding below as (-1000 + 500) /
			// 1000 = 0. A timeout byte of 0 is read back as "no timeout".
			if (pob.opState != null)
				opto = pob.opState.getTimeRemaining();

			// Header fields are written in the reverse of the order recv() reads them. The last
			// thing written (version, then flags) leads the packet, and the security header sits
			// just in front of the app id. Any field moved here must move the opposite way in
			// recv().
			synchronized (stack.securityModeSynchronizer) {
				int flags = 0x0;
				try {
					// handle secure mode
					if (ssid >= 0 || sm != null) {
						// The main flags byte marks a security header whenever an ssid (0 or more)
						// or a mode layer exists. The security flags byte sets its own SECURE_MASK
						// only when a mode layer is present.
						flags = flags | SECURE_MASK;
						// handle scope
						int tmpsf = 0x0;
						if (sm != null) {
							if (!sm.isReady())
								sm.waitReady(T_MAX_WAIT_READY);

							tmpsf = tmpsf | SECURE_MASK;

							// header
							sm.send(pob);
						}

						if (pob.scope != null) {
							// Marshal the security scope
							BufferedPacket bp = new BufferedPacket();
							pob.scope.marshal(DOFMarshalContext.COMMAND, true, bp);

							// Only put in header if we have something
							if (bp.length() > 0) {
								tmpsf = tmpsf | SCOPE_MASK;
								pob.raw.putByteArray(bp);
							}

							if (pob.remoteScope != null) {
								// Without tunneling, a packet carrying a remote scope is dropped
								// here without sending.
								if (stack.sharedConnection != null && !stack.sharedConnection.getConfig().isTunnelDomains()) {
									return;
								}
								/*-
								 * Get the right rdid from the DomainStore, we don't 'trust' user provided DomainAlias information
								 */ 
								int userProvidedRdid = localSTK.core.getDomainStore().getRDID(pob.scope.getDomainAlias(), pob.remoteScope.getDomainAlias());
								
								// Marshal the tunneled domain
								tmpsf = tmpsf | REMOTE_DOMAIN_ID;
								BufferedPacket bp2 = new BufferedPacket();
								pob.remoteScope.marshal(DOFMarshalContext.COMMAND, true, bp2);
								pob.raw.putByteArray(bp2);
								pob.raw.putCompressedLong(userProvidedRdid);
							}
						}

						// An ssid of 0 is left off the wire. The receiver then reads 0 because
						// STATE_ID_FLAG is clear.
						if (ssid > 0) {
							tmpsf = tmpsf | STATE_ID_FLAG;
							pob.raw.putCompressedLong(ssid);
						}

						if (asState)
							tmpsf = tmpsf | AS_STATE_ID_FLAG;

						pob.raw.putByte(tmpsf);
					}

				} catch (Exception e) {
					if (DOF.Log.isLogError() && !stack.isDestroyed()
							&& (sm == null || sm.isReady())) {
						DOF.Log.message("EPP", DOF.Log.Level.ERROR, "send() Exception", e);
					}

					throw new EPSException(Resource.PLP + " - " + Resource.UnableToEncrypt, e);
				}

				OperationID oid = null;
				int sequence = 0;
				int retries = 0;
				long grace = 0;
				boolean isLocal = true;
				boolean send_to = true;

				if (pob.opState != null) {
					oid = pob.opState.getOperationID();
					isLocal = pob.opState.isLocal();
					grace = pob.opState.getGrace();
					retries = pob.opState.getRetries();
					sequence = pob.opState.getSequence();

					/* Responses carry no timeout, retry or sequence fields. */
					if (pob.opState.isResponse()) {
						// Responses skip the timeout, retry and sequence fields. This matches
						// recv(), which skips them when check_flags() reports a response.
						send_to = false;
						flags = flags | RESPONSE_MASK;
					} else {
						if (sequence > 0) {
							flags = flags | SEQ_MASK;
						}

						if (retries > 0) {
							flags = flags | RETRY_MASK;
						}
					}
				}
				
				if (send_to) {
					/* Adjust timeout of unicast operations. */
					if (opto != 0) {
						// Values within 10000 of Integer.MAX_VALUE skip the conversion and are
						// clamped to 255. This keeps the +500 rounding from overflowing.
						if (opto < Integer.MAX_VALUE - 10000) {
							if (!isLocal) {
								/* We need to adjust for client-to-server timeout
								 * reduction. */
								opto -= grace;
							}
							
							// Rounds to the nearest second: 1499 ms gives 1, and 1500 ms gives 2.
							// Remote operations first lose their grace, so 5000 ms with 1200 ms
							// grace gives 4.
							opto = (opto + 500) / 1000; /* round and convert */
							
							if (opto > 128) {
								opto = 128 + (opto - 128 + 31) / 32;
							}
						}
						
						// A negative result means the operation has already expired, so the packet
						// is dropped without error. For example, -1600 ms gives (-1100) / 1000 =
						// -1.
						if (opto < 0) {
							/* operation has timed out */
							return;
						} else if (opto > 255) {
							opto = 255;
						}
					}
					
					pob.raw.putByte(opto);
				
					if ((flags & RETRY_MASK) != 0) {
						pob.raw.putByte(retries);
					}
					
					if ((flags & SEQ_MASK) != 0) {
						// The sequence number must fit in one byte below 255. Otherwise the packet
						// is dropped.
						if (sequence >= 255) {
							return;	
						}
						
						pob.raw.putByte(sequence);
					}
				}
				
				// write oid if set
				if (oid != null) {
					pob.raw.putCompressedLong(oid.getCount());

					// set source id type and put source id
					switch (oid.getIDType()) {
					case EXPLICIT:
						flags = flags | OP_ID_MASK;
						pob.raw.putOID(oid.getSourceID());
						break;
					case SENDERS:
						// On the first packet, SENDERS carries no source id, and the receiver uses
						// the sender id it already knows. Later packets carry it explicitly, and
						// are dropped if it is unknown.
						if (sequence == 0) {
							flags = flags | 1 << OP_ID_MASK_POS;
						} else if (oid.getSourceID() != null) {
							flags = flags | OP_ID_MASK;
							pob.raw.putOID(oid.getSourceID());
						} else {
							return;
						}

						break;
					case RECEIVERS:
						// Put a remote id only if this is the first packet
						if (sequence <= 0) {
							// A receiver-owned id is valid only on the first packet. Later packets
							// are dropped.
							flags = flags | 1 << (OP_ID_MASK_POS + 1);
						} else {
							return;
						}

						break;
					case NONE:
						break;
					}
				}

				/*-
				 * put flags and version on top: if any flag is set, the flags byte
				 * follows the version byte and the version byte gets FLAGS_MASK.
				 */
				if (flags != 0) {
					// The flags byte is written only when at least one flag is set. FLAGS_MASK on
					// the version byte tells recv() it is there.
					pob.raw.putByte(flags);
					pob.raw.putByte(v | FLAGS_MASK); // Flags are on!
				} else {
					pob.raw.putByte(v); // Flags are off
				}

				// and seal:
				if (sm != null) {
					try {
						sm.seal(pob, pob.raw.getMark(MARK_APPID));
						if (pob.sendListener != null) {
							pob.sendListener.securePacketSent(pob);
						}
					} catch (DOFSecurityException e) {
						if (DOF.Log.isLogError() && !stack.isDestroyed()
								&& (sm == null || sm.isReady())) {
							DOF.Log.message("EPP", DOF.Log.Level.ERROR, "send() security Exception", e);
						}

						throw new EPSException(Resource.PLP + " - Security exception.", e);
					}
				}

				// Runs before the packet is handed to the transport.
				if (pob.getPostSendRunnable() != null)
					AsyncRunnable.wrap(pob.getPostSendRunnable()).run();

				localSTK.sendEnp(pob);
			}
		}
			break;

		default:
			throw new EPSException(Resource.PLP + " - " + Resource.InvalidVersion);
		}
	}

    @Override
	public void sendSourceLost(OperationID oid, boolean sender, OALSecurityScope localScope,
			OALSecurityScope remoteScope) {
		PacketData pob = new PacketData(null);
		pob.opState = new OALOperation.State(stack.core, pob, sender ? 1 : 255, -1);

		// scoped plp opcode
		pob.scope = localScope;
		pob.remoteScope = remoteScope;

		BufferedPacket bp = new BufferedPacket(96, 80);
		pob.raw = bp;

		// The payload is written in reverse read order. recv_PLP reads the opcode first, then the
		// source id, then the count.
		bp.putCompressedLong(oid.getCount()); // op id
		bp.putOID(oid.getSourceID()); // sid
		bp.putByte(SOURCE_LOST); // opcode

		pob.appVersion = PLP_APPID;
		pob.raw.putCompressedShort((short) PLP_APPID);

		if (stack.sharedConnection != null)
			pob.setNode(new OALNode(stack.sharedConnection, stack.sharedConnection.getConfig().getAddress()));
		else
			pob.setNode(OALNode.createOALNodeWithServer(stack.sharedServer,
					stack.sharedServer.getConfig().getAddress()));

		try {
			classedSend(pob);
		} catch (EPSException e) {
			// ignored
		}
	}

    @Override
	public void sendSourceFound(OperationID id, OALSecurityScope localScope, OALSecurityScope remoteScope) {

		// Get the op-id of our local forwarding operation
		OperationID forwardingID = stack.core.getOperation(id).getForwardingOperationID(stack);

		PacketData pob = new PacketData(null);
		pob.opState = new OALOperation.State(stack.core, pob, -1, -1);

		// scoped plp opcode
		pob.scope = localScope;
		pob.remoteScope = remoteScope;

		BufferedPacket bp = new BufferedPacket(96, 80);
		pob.raw = bp;

		bp.putCompressedLong(forwardingID.getCount()); // Put count of our
		// forwarding operation
		bp.putOID(forwardingID.getSourceID()); // source id of our forwarding operation
		bp.putByte(SOURCE_FOUND); // opcode

		pob.appVersion = PLP_APPID;
		pob.raw.putCompressedShort((short) PLP_APPID);

		if (stack.sharedConnection != null)
			pob.setNode(new OALNode(stack.sharedConnection, stack.sharedConnection.getConfig().getAddress()));
		else
			pob.setNode(OALNode.createOALNodeWithServer(stack.sharedServer,
					stack.sharedServer.getConfig().getAddress()));

		try {
			classedSend(pob);
		} catch (EPSException e) {
			if (DOF.Log.isLogWarn() && !stack.isDestroyed()) {
				DOF.Log.message("EPP", DOF.Log.Level.WARN, "send() Source Found Exception: '" + e, e);
			}
		}
	}

    @Override
	public void sendPing(boolean send_query) {
		if (DOF.Log.isLogTrace()) {
			DOF.Log.message("EPP", DOF.Log.Level.TRACE, stack.core.getName()
					+ ": sendPing(isQuery)");
		}

		// No State exists for servers, and no lock exists before negotiation. Pings are skipped in
		// both cases, as well as on destroyed stacks.
		if (state == null || state.lockedToVersion == -1 || stack.isDestroyed()) {
			return;
		}

		// do not send this on multicast connections
		if (stack.sharedConnection != null && stack.sharedConnection.getConfig().getAddress()
				.getAddressType() == DOFAddress.Type.MULTICAST
				&& stack.sharedConnection.getConfig().getConnectionType() != DOFConnection.Type.POINT)
			return;

		OALNode node = null;

		if (stack.sharedConnection != null)
			node = new OALNode(stack.sharedConnection, stack.sharedConnection.getConfig().getAddress());
		else {
			node = OALNode.createOALNodeWithServer(stack.sharedServer,
					stack.sharedServer.getConfig().getAddress());
		}

		PacketData p = new PacketData(null);
		p.raw = new BufferedPacket(96, 80);
		// QUERY asks the peer to answer with its source id. The answer sets peerSourceID in
		// recv_PLP.
		p.raw.putByte(send_query ? QUERY : PING);
		p.appVersion = PLP_APPID;
		p.raw.putCompressedShort((short) PLP_APPID);
		p.opState = new OALOperation.State(stack.core, p, 10000);
		p.setNode(node);

		try {
			classedSend(p);
		} catch (EPSException e) {
			if (DOF.Log.isLogDebug())
				DOF.Log.message("EPP", DOF.Log.Level.DEBUG, "sendPing(boolean) Exception: '" + e, e);
		}
	}

    @Override
	public void sendPing(int secureMarkingID) {
		if (DOF.Log.isLogTrace())
			DOF.Log.message("EPP", DOF.Log.Level.TRACE, stack.core.getName()
					+ ": sendPing(secureMarkingID)");
		// On multicast, a ping is allowed only when the connection has a security mode and a real
		// marking id.
		if (state == null || state.lockedToVersion == -1)
			return;
		// do not send this on multicast connections
		if (stack.sharedConnection != null && stack.sharedConnection.getConfig().getAddress()
				.getAddressType() == DOFAddress.Type.MULTICAST
                /*  if the secureMarkingID is valid, we can send over multicast, if there is security on this connection */
						&& (stack.getSecurityMode() == null || secureMarkingID == EPP_COMMON_NO_SECURE_MARKING_ID))
			return;

		PacketData p = new PacketData(null);
		p.raw = new BufferedPacket(96, 80);
		p.raw.putByte(PING);
		p.appVersion = PLP_APPID;
		p.raw.putCompressedShort((short) PLP_APPID);
		p.opState = new OALOperation.State(stack.core, p, 10000);
		p.setDenyPacketReplayProtectionIfSecureUnicastSend(false);
		p.setSecureMarkingID(secureMarkingID);

		try {
			classedSend(p);
		} catch (EPSException e) {
			if (DOF.Log.isLogDebug())
				DOF.Log.message("EPP", DOF.Log.Level.DEBUG, "sendPing(int) Exception: '" + e, e);
		} 
	}
	
	// Send a ping to a single node
    @Override
	public void sendPing(OALNode node) {
		if (DOF.Log.isLogTrace())
			DOF.Log.message("EPP", DOF.Log.Level.TRACE, stack.core.getName()
					+ ": sendPing(node)");
		if (state == null || state.lockedToVersion == -1)
			return;

		// A targeted ping needs a connection to address the node. Server stacks return without
		// sending.
		if (stack.sharedConnection == null)
			return;

		PacketData p = new PacketData(null);
		p.raw = new BufferedPacket(96, 80);
		p.raw.putByte(PING);
		p.appVersion = PLP_APPID;
		p.raw.putCompressedShort((short) PLP_APPID);
		p.opState = new OALOperation.State(stack.core, p, 10000);
		p.setNode(node);
		p.setTransportUnicast(true);
		p.setDenyPacketReplayProtectionIfSecureUnicastSend(false);

		try {
			classedSend(p);
		} catch (EPSException e) {
			if (DOF.Log.isLogDebug())
				DOF.Log.message("EPP", DOF.Log.Level.DEBUG, "sendPing(OALNode) Exception: '" + e, e);
		} 
	}

    @Override
	public void sendHeartbeat() {
		if (DOF.Log.isLogTrace())
			DOF.Log.message("EPP", DOF.Log.Level.TRACE, stack.core.getName()
					+ ": sendHeartbeat()");
		if (state == null || state.lockedToVersion == -1)
			return; // minor fallout -- just don't generate output

		PacketData pob = new PacketData(null);
		pob.opState = new OALOperation.State(stack.core, pob, -1, -1);
		pob.raw = new BufferedPacket(96, 80);
		pob.raw.putByte(HEARTBEAT);
		pob.appVersion = PLP_APPID;
		pob.raw.putCompressedShort((short) PLP_APPID);

		if (stack.sharedConnection != null)
			pob.setNode(new OALNode(stack.sharedConnection, stack.sharedConnection.getConfig().getAddress()));
		else
			pob.setNode(OALNode.createOALNodeWithServer(stack.sharedServer,
					stack.sharedServer.getConfig().getAddress()));

		try {
			classedSend(pob);
		} catch (EPSException e) {
			if (DOF.Log.isLogWarn())
				DOF.Log.message("EPP", DOF.Log.Level.WARN, "send() Heartbeat Exception: '" + e, e);
		}
	}

    /*
     * This is seperate from above, b/c we need to be able to set the ignorereplayprotection flag
     */
    @Override
	public void sendHeartbeat(OALNode node, boolean ignoresecreplay) {
		if (DOF.Log.isLogTrace())
			DOF.Log.message("EPP", DOF.Log.Level.TRACE, stack.core.getName()
					+ ": sendHeartbeat(node, deny)");

		if (state == null || stack.isDestroyed() || state.lockedToVersion == -1 || stack.sharedConnection == null)
			return; // minor fallout -- just don't generate output

		PacketData pob = new PacketData(null);
		pob.opState = new OALOperation.State(stack.core, pob, -1, -1);
		pob.raw = new BufferedPacket(96, 80);
		pob.raw.putByte(HEARTBEAT);
		pob.appVersion = PLP_APPID;
		pob.raw.putCompressedShort((short) PLP_APPID);
		pob.setNode(node);
		pob.setTransportUnicast(true);
		pob.setDenyPacketReplayProtectionIfSecureUnicastSend(ignoresecreplay); // allow or deny based on above flag

		try {
			classedSend(pob);
		} catch (EPSException e) {
			if (DOF.Log.isLogWarn())
				DOF.Log.message("EPP", DOF.Log.Level.WARN, "send() Heartbeat Exception: '" + e, e);
		}
	}

    @Override
	public void sendNodeDown() {
		if (stack == null || stack.isDestroyed())
			return;

		if (state != null && state.lockedToVersion == -1)
			return;

		// The secure source id is preferred over the core's source id. sendCancelAll makes the
		// same choice.
		DOFObjectID.Source sid;
		if (stack.getSecureSID() != null) {
			sid = stack.getSecureSID();
		} else {
			sid = stack.core.getSourceID();
		}

		sendNodeDown(sid);
	}

	private void sendNodeDown(DOFObjectID.Source sid) {
		PacketData pob = new PacketData(null);
		pob.opState = new OALOperation.State(stack.core, pob, -1, -1);
		BufferedPacket bp = new BufferedPacket(96, 80);
		pob.raw = bp;
		bp.putOID(sid);
		bp.putByte(NODE_DOWN);
		pob.appVersion = PLP_APPID;
		pob.raw.putCompressedShort((short) PLP_APPID);

		if (stack.sharedConnection != null)
			pob.setNode(new OALNode(stack.sharedConnection, stack.sharedConnection.getConfig().getAddress()));
		else
			pob.setNode(OALNode.createOALNodeWithServer(stack.sharedServer,
					stack.sharedServer.getConfig().getAddress()));

		try {
			classedSend(pob);
		} catch (EPSException e) {
			if (DOF.Log.isLogWarn())
				DOF.Log.message("EPP", DOF.Log.Level.WARN, "send() Node Down Exception: '" + e, e);
		}
	}

    @Override
	public void sendCancelAll() {
		if (state == null || stack.isDestroyed())
			return;

		if (state.lockedToVersion == -1)
			return;

		// don't send while the security mode is not ready yet
		if (stack.getSecurityMode() != null && !stack.getSecurityMode().isReady())
			return;

		DOFObjectID.Source sid;
		if (stack.getSecureSID() != null) {
			sid = stack.getSecureSID();
		} else {
			sid = stack.core.getSourceID();
		}

		sendCancelAll(sid);
	}

	private void sendCancelAll(DOFObjectID.Source sid) {
		PacketData pob = new PacketData(null);
		pob.opState = new OALOperation.State(stack.core, pob, -1, -1);
		BufferedPacket bp = new BufferedPacket(96, 80);
		pob.raw = bp;
		bp.putOID(sid);
		bp.putByte(CANCEL_ALL);
		pob.appVersion = PLP_APPID;
		pob.raw.putCompressedShort((short) PLP_APPID);

		try {
			classedSend(pob);
		} catch (EPSException e) {
			if (DOF.Log.isLogWarn())
				DOF.Log.message("EPP", DOF.Log.Level.WARN, "send() cancel all Exception: '" + e, e);
		}
	}

	private void recv_PLP(PacketData pob) throws EPSException {
		boolean sendResponse = false;

		// The opcode is the first byte after the app id.
		int plp_op = pob.raw.getByte();
		int ssid = pob.ssid;
		
		switch (plp_op) {
		case NODE_DOWN:
			if (pob.opState.isCommand()) {
				try {
					DOFObjectID oid = pob.raw.getOID();
					if (oid == null)
						throw new Exception("Source id was null in received NODE_DOWN");

					if (DOF.Log.isLogTrace())
						DOF.Log.message("EPP", DOF.Log.Level.TRACE, "recv(): received NODE_DOWN on "
								+ pob.opState.getCore().getName());

					pob.opState.getCore().poolNodeDown(oid);
				} catch (Exception e) {
					if (DOF.Log.isLogError())
						DOF.Log.message("EPP", DOF.Log.Level.ERROR, "recv() node_down Exception", e);

					throw new EPSException("failure to read object identifier.", e);
				}
			} else {
				if (DOF.Log.isLogTrace())
					DOF.Log.message(Resource.PLP, DOF.Log.Level.TRACE, "received node_down response");
			}
			break;
		case SOURCE_LOST:
			if (pob.opState.isCommand()) {
				try {

					DOFObjectID.Source sid = DOFObjectID.Source.create(pob.raw.getOID());
					int count = pob.raw.getCompressedLong();

					// build the OID
					OperationID opID = new OperationID(OperationID.Type.EXPLICIT, sid, count);

					if (DOF.Log.isLogTrace())
						DOF.Log.message(Resource.PLP, DOF.Log.Level.TRACE, "received SOURCE_LOST for opid: " + opID
								+ " on core: " + stack.core.getName());

					OALOperation o = stack.core.getOperation(opID);
					if (o != null) {
						if (o.getState().isLocal()) {
							o.setTimeout(o.getTimeRemaining());
						} else {
							o.sourceLost(pob);

							// Still waiting?
							if (!(o.isSourceLost() || o.isProxySourceLost())) {
								o.setComplete();
							}
						}
					}

				} catch (Exception e) {
					if (DOF.Log.isLogError())
						DOF.Log.message("EPP", DOF.Log.Level.ERROR, "recv() op_source_lost Exception", e);

					throw new EPSException("failure to read source lost data.", e);
				}
			} else {
				if (DOF.Log.isLogTrace())
					DOF.Log.message(Resource.PLP, DOF.Log.Level.TRACE, "received source_lost response (should always be a command)");
			}
			break;

		case SOURCE_FOUND:
			if (pob.opState.isCommand()) {
				try {

					DOFObjectID.Source sid = DOFObjectID.Source.create(pob.raw.getOID());
					int count = pob.raw.getCompressedLong();

					// build the OID
					OperationID opID = new OperationID(OperationID.Type.EXPLICIT, sid, count);

					if (DOF.Log.isLogTrace())
						DOF.Log.message(Resource.PLP, DOF.Log.Level.TRACE, "received SOURCE_FOUND for opid: " + opID
								+ " on core: " + stack.core.getName());

					OALOperation o = stack.core.getOperation(opID);
					if (o != null) {
						if (o.sourceFound(pob, null)) {
							o.getState().getCore().sendSourceFound(o.getSource(), o);
							o.processedSourceFound();
						}
					}

				} catch (Exception e) {
					if (DOF.Log.isLogDebug())
						DOF.Log.message("EPP", DOF.Log.Level.DEBUG, "recv() op_source_found Exception", e);

					throw new EPSException("failure to read source found data.", e);
				}
			} else {
				if (DOF.Log.isLogTrace())
					DOF.Log.message(Resource.PLP, DOF.Log.Level.TRACE, "received source_lost response (should always be a command)");
			}
			break;

		case OP_RENAME:
			if (pob.opState.isCommand()) {
				try {
					DOFObjectID.Source sid = DOFObjectID.Source.create(pob.raw.getOID());
					int count = pob.raw.getCompressedLong();

					// build the OID
					OperationID opID = new OperationID(OperationID.Type.EXPLICIT, sid, count);
					stack.core.renameOperation(pob.opState.getOperationID(), opID);

				} catch (Exception e) {
					if (DOF.Log.isLogDebug())
						DOF.Log.message("EPP", DOF.Log.Level.DEBUG, "recv() op_rename Exception", e);

					throw new EPSException("failure to read rename data.", e);
				}
			} else {
				if (DOF.Log.isLogTrace())
					DOF.Log.message(Resource.PLP, DOF.Log.Level.TRACE, "received rename response");
			}
			break;

		case PING:
			if (pob.opState.isCommand()) {
				// just send a reponse back
				if (DOF.Log.isLogTrace())
					DOF.Log.message(Resource.PLP, DOF.Log.Level.TRACE, "received ping: " + stack.sharedConnection);
				// A ping is answered by reusing the packet: the payload is cleared and replaced by
				// the opcode, and the operation is reversed into a response.
				pob.raw.reset();
				pob.raw.putByte(PING);
				pob.opState = pob.opState.reverse();
				sendResponse = true;
			} else
				if (DOF.Log.isLogTrace())
					DOF.Log.message(Resource.PLP, DOF.Log.Level.TRACE, "received ping response: " + stack.sharedConnection);
			break;

		// CANCEL_ALL is handled like NODE_DOWN, but whether the packet is a command or a response
		// is not checked.
		case CANCEL_ALL:
			try {
				DOFObjectID oid = pob.raw.getOID();
				long cur_time = System.currentTimeMillis();
				if (oid == null)
					throw new Exception("Source id was null in received CANCEL_ALL");

				if (DOF.Log.isLogTrace())
					DOF.Log.message("EPP", DOF.Log.Level.TRACE, "recv(): received CANCEL_ALL on "
							+ pob.opState.getCore().getName());

				pob.opState.getCore().poolNodeDown(oid);
			} catch (Exception e) {
				if (DOF.Log.isLogError())
					DOF.Log.message("EPP", DOF.Log.Level.ERROR, "recv() cancel_all Exception", e);

				throw new EPSException("failure to read object identifier.", e);
			}
			break;

		case HEARTBEAT:
			if (DOF.Log.isLogTrace())
				DOF.Log.message(Resource.PLP, DOF.Log.Level.TRACE, "received heartbeat: " + stack.sharedConnection);
			// just drop it on the floor
			break;
		
		case QUERY:
			if (pob.opState.isCommand()) {
				if (sourceIDType == OperationID.Type.EXPLICIT)
					peerSourceID = pob.opState.getOperationID().getSourceID();

				if (DOF.Log.isLogTrace()) {
					DOF.Log.message(Resource.PLP, DOF.Log.Level.TRACE, "received query: "
							+ ((stack.sharedConnection != null) ? stack.sharedConnection.getConfig().getAddress().toString() : ""));
				}
				
				// A query response carries our source id followed by the opcode, so the peer reads
				// the opcode first.
				pob.raw.reset();
				pob.raw.putOID(stack.getSecureSID() != null ? stack.getSecureSID() : stack.core.getSourceID());
				pob.raw.putByte(QUERY);
				pob.opState = pob.opState.reverse();
				sendResponse = true;
			} else
			{
				// If this is a response, get the source of the other side
				try {
					peerSourceID = DOFObjectID.Source.create(pob.raw.getOID());
				} catch (Exception e) {
					throw new EPSException("failure to read query response.", e);
				}
			}
			
			break;

		default:
			// An unknown opcode ends the connection with error 10.
			if (DOF.Log.isLogTrace()) {
				DOF.Log.message(Resource.PLP, DOF.Log.Level.TRACE, "Illegal opcode received = " + plp_op);
			}

			// drop the connection
			if (stack.sharedConnection != null)
				stack.sharedConnection.terminate(new DOFErrorException(10, "Illegal opcode: " + plp_op + " " + pob));

			return;
		}

		if (sendResponse) {
			pob.raw.putCompressedShort((short) PLP_APPID);

			PacketData toSend = pob.createResponse(stack.core, pob.raw);
			// The reply reuses the ssid of the request, so it is answered under the same security
			// state.
			toSend.ssid = ssid;

			classedSend(toSend);
		}
	}
	
	private boolean haveEPPSecurityHeader = false;

	private OperationID.Type sourceIDType = OperationID.Type.NONE;
	private boolean isSeq = false;
	private boolean isRetry = false;
	private boolean isCompleteOnResponse = false;

	/**
	 * Parses the version/flags prefix into instance fields that recv() reads straight afterwards.
	 * isSeq, isRetry and isCompleteOnResponse are updated only for non-responses; recv() reads
	 * them only in that case. Returns true for a response, because responses carry no sequence,
	 * retry or timeout fields. Strips the version byte, plus the flags byte when FLAGS_MASK is
	 * set.
	 */
	private boolean check_flags(PacketData pob) {
		boolean isResponse = false;

		if ((pob.raw.readByte(VERSION_POS) & FLAGS_MASK) == FLAGS_MASK) {
			int flags = pob.raw.readByte(FLAG_POS);

			haveEPPSecurityHeader = ((flags & SECURE_MASK) == SECURE_MASK);

			switch ((flags & OP_ID_MASK) >> OP_ID_MASK_POS) {
			case 0:
				sourceIDType = OperationID.Type.NONE;
				break;
			case 1:
				sourceIDType = OperationID.Type.SENDERS;
				break;
			case 2:
				sourceIDType = OperationID.Type.RECEIVERS;
				break;
			case 3:
				sourceIDType = OperationID.Type.EXPLICIT;
				break;
			}

			isResponse = ((flags & RESPONSE_MASK) == RESPONSE_MASK);

			if (!isResponse) {
				isSeq = ((flags & SEQ_MASK) == SEQ_MASK);
				isRetry = ((flags & RETRY_MASK) == RETRY_MASK);
				isCompleteOnResponse = ((flags & COR_MASK) == COR_MASK);
			}

			pob.raw.removeFromFront(2); // skip version and flags bytes
		} else {
			isResponse = false;
			haveEPPSecurityHeader = false;

			isSeq = false;
			isRetry = false;
			isCompleteOnResponse = false;

			sourceIDType = OperationID.Type.NONE;

			pob.raw.removeFromFront(1);
		}

		return isResponse;
	}

	/**
	 * Precedence rules for the inbound scope. On pass-through, a non-empty incoming scope is kept
	 * unless it is the unsecure scope. Otherwise the bridge node scope is used, or the outbound
	 * scope on pass-through. A node scope with a domain id overrides that. A virtual connection
	 * without an auth layer takes its associated server's bridge scope.
	 */
	private static OALSecurityScope getInboundScope(ConnectionStack stack, OALSecurityScope currentScope) {
		if (stack.bridge.isPassThrough() && currentScope != null && currentScope.hasIDs() && !currentScope.equals(OALCore.getUnsecureScope())) {
			return currentScope;
		}

		OALSecurityScope scope = stack.bridge.getNodeScope();

		AuthenticationLayer al = stack.getAuthenticationLayer();
		if (stack.bridge.isPassThrough() && al != null && al.getOutboundScope() != null) {
			OALSecurityScope out = al.getOutboundScope();
			if (out.getClass() == OALSecurityScope.class)
				scope = out;
			else
				scope = al.getOutboundScope();
		}

		if (stack.bridge.getNodeScope() != null && stack.bridge.getNodeScope().getDomainID() != null) {
			scope = stack.bridge.getNodeScope();
		}

		// If a bridge is set on a virtual connection and we have no auth layer, set it as inbound scope.
		if (stack.sharedConnection != null && stack.sharedConnection.getAssociatedServer() != null && al == null
				&& stack.sharedConnection.getAssociatedServer().getBridge() != null) {
			scope = stack.sharedConnection.getAssociatedServer().getBridge().getNodeScope();
		}

		return scope;
	}
}
