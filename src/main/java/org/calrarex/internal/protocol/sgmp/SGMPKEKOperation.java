/*
 * Sends REQUEST_KEK commands to the authentication server and applies the responses to the group
 * state of a DefaultSGMP. send builds the request and hands a KEKOperation to the core. process
 * takes the completed response, passes a first gate through sgmp.receivedKEK, and then, under
 * sgmp.monitor, acts on the group role and state. For a new epoch, saveKEKResponse installs the
 * security mode, permissions, epoch, state ID registrations, KEK state and timing. Every accepted
 * response ends by marking the KEK request complete and scheduling the next one.
 */
package org.calrarex.internal.protocol.sgmp;

import java.util.List;

import org.calrarex.internal.core.OALOperation;
import org.calrarex.internal.core.OALSecurityScope;
import org.calrarex.internal.core.OALSecurityScopeList;
import org.calrarex.internal.core.SharedConnection;
import org.calrarex.internal.core.security.ScopedPermissionList;
import org.calrarex.internal.protocol.ConnectionStack;
import org.calrarex.internal.protocol.EPSException;
import org.calrarex.internal.protocol.SecurityModeLayer;
import org.calrarex.internal.protocol.security.Authenticator;
import org.calrarex.internal.protocol.security.EncryptionUtil;
import org.calrarex.internal.protocol.security.KeyRequest;
import org.calrarex.internal.protocol.security.credentials.key.SharedKeyCredentials;
import org.calrarex.internal.protocol.trp.KEKOperation;
import org.calrarex.internal.util.BufferedPacket;
import org.calrarex.oal.DOF;
import org.calrarex.oal.DOFErrorException;
import org.calrarex.oal.DOFMarshalContext;
import org.calrarex.oal.security.DOFPermission;
import org.calrarex.oal.security.DOFPermissionSet;
import org.calrarex.oal.security.DOFSecurityException;
import org.calrarex.oal.security.DOFSecurityMode;

/**
 * This class processes and sends REQUEST_KEK commands.
 * 
 */
final class SGMPKEKOperation {
	/**
	 * Lifetime of each REQUEST_KEK operation in milliseconds (30 s), passed to OALOperation.State
	 * in send.
	 */
	private static final int T_REQUEST_KEK_TIMEOUT = 30 * 1000;
	
	/**
	 * Length of the zero-filled key used only to build the group peer identification; the real KEK
	 * goes into KEKState.
	 */
	private static final int KEY_SIZE = 32;

	/**
	 * If the response or the KEK cannot be read, the session ends with error 5 before any state is
	 * touched.
	 */
	static void process(DefaultSGMP sgmp, KEKOperation operation) {
	    Authenticator.RequestKEKResponse kekResponse;
	    byte[] kek;
	    try {
	        kekResponse = operation.getKEKResponse();
	        kek = operation.getKEK();
	    } catch (DOFSecurityException e) {
	    	if (DOF.Log.isLogTrace()) sgmp.logMessage(DOF.Log.Level.TRACE, "received bad REQUEST_KEK response");
	    	sgmp.terminate(new DOFErrorException(5, "Failure to obtain KEK.", e));
            return;
        }
	    int epoch = kekResponse.getResponseBlock().getEpoch();
	    
	    if (DOF.Log.isLogTrace()) sgmp.logMessage(
	    		DOF.Log.Level.TRACE,
	    		"received REQUEST_KEK response:  epoch=" + epoch +
	    		", notifiedEpoch=" + sgmp.epochManager.getNotifiedEpoch());

		// receivedKEK is told whether the epoch is new. A false result drops the response without
		// marking the request complete or rescheduling it.
		if (! sgmp.receivedKEK(sgmp.epochManager.isNewEpoch(epoch))) {
			return;
		}
		// setLastReceiveKEK runs for every accepted response, even one that repeats the current
		// epoch.
		synchronized (sgmp.monitor) {
			sgmp.stateMachine.setLastReceiveKEK();
			switch (sgmp.stateMachine.getGroupRole()) {
			// A joining node acts only while in OBTAINING_KEK, and only on a new epoch: it saves
			// the KEK and moves to REQUEST_GROUP. Any other state is left unchanged.
			case JOINING:
				switch (sgmp.stateMachine.getGroupState()) {
				case OBTAINING_KEK:
					if (sgmp.epochManager.isNewEpoch(epoch)) {
						saveKEKResponse(sgmp, kekResponse, kek);
						sgmp.stateMachine.transition(
								DefaultSGMP.GroupRole.JOINING,
								StateMachine.GroupState.REQUEST_GROUP);
					}
					break;
				}
				break;
			// EpochChanged is sent before saveKEKResponse, so it is compared against the previous
			// notified epoch. For example, with notified epoch 4 and received epoch 5, the change
			// is sent and the save then sets the notified epoch to 5.
			case MEMBER:
				switch (sgmp.stateMachine.getGroupState()) {
				case ENTER_GROUP:
				case JOINED_GROUP:
					if (sgmp.epochManager.isNewEpoch(epoch)) {
						if (epoch != sgmp.epochManager.getNotifiedEpoch()) {
							EpochChangedOperation.send(sgmp, epoch);
						}
						saveKEKResponse(sgmp, kekResponse, kek);
					}
				}
				break;
			// A managing node reschedules its group request for any group state, then handles new
			// epochs the same way as a member.
			case MANAGING:
				sgmp.stateMachine.scheduleRequestGroup();
				switch (sgmp.stateMachine.getGroupState()) {
				case ENTER_GROUP:
				case JOINED_GROUP:
					if (sgmp.epochManager.isNewEpoch(epoch)) {
						if (epoch != sgmp.epochManager.getNotifiedEpoch()) {
							EpochChangedOperation.send(sgmp, epoch);
						}
						saveKEKResponse(sgmp, kekResponse, kek);
					}
				}
			break;
			}
			// Runs for every role and state, including roles not listed above and responses whose
			// epoch is not new, so the retry cycle in RequestKEKState stops.
			sgmp.stateMachine.setRequestKEKComplete();
			sgmp.stateMachine.scheduleRequestKEK();
		}
	}

	/**
	 * Sends a REQUEST_KEK to the AS, using this <code>EPS</code>'s <code>SharedConnection</code>.
	 *
	 * @param requestedPerms Requested permissions.
	 */
	static KEKOperation send(DefaultSGMP sgmp, DOFPermissionSet requestedPerms) {
		// The request carries the domain, a random 8-byte nonce, this credential's identification,
		// the requested permissions and the group ID. RequestKEKState ignores the returned
		// operation.
		if (DOF.Log.isLogTrace()) sgmp.logMessage(DOF.Log.Level.TRACE, "Sending REQUEST_KEK");
		Authenticator.RequestKEK request =
	    	new Authenticator.RequestKEK(
	    			sgmp.stackData.sharedConnection.getCredential()
					.getIdentification().getDomainID(),
					new KeyRequest(
							EncryptionUtil.createRandomNonce(8),
							sgmp.stackData.sharedConnection.getCredential().getIdentification(),
							requestedPerms,
							(short)1),
					sgmp.stackData.groupID);
	    OALOperation.State state = new OALOperation.State(
	            sgmp.getCore(),
	    		sgmp,
	    		sgmp.stackData.core.createOperationID(), T_REQUEST_KEK_TIMEOUT,
	    		KEKOperation.REQUIRED_SECURITY);
	    
	    KEKOperation operation = new KEKOperation(
	    		state,
	    		request,
	    		sgmp.stackData.sharedConnection.getCredential(),
	    		getKEKFallbackRoute(sgmp));
		sgmp.getCore().process(operation);
	    return operation;
	}

	/**
	 * Unicast members that are already members use their own connection, and others use the hub's
	 * related connection. Non-unicast stacks get a null fallback route.
	 */
	private static SharedConnection getKEKFallbackRoute(DefaultSGMP sgmp) {
		SharedConnection requestRoute;
		if (sgmp.stackData.isUnicastMember()) {
			if (sgmp.isMember()) {
				requestRoute = sgmp.stackData.sharedConnection;
			} else {
				// request KEK over hub connection, rather than direct client connection
				requestRoute = sgmp.stackData.stack.sharedConnection.getRelatedConnection();
			}
		} else {
			requestRoute = null;
		}
		return requestRoute;
	}

	private static void saveKEKResponse(DefaultSGMP sgmp,
			Authenticator.RequestKEKResponse kekResponse,
			byte[] kek)
	{
		// Wraps the whole mode block so the factory can parse it; the app ID is read as a short at
		// offset 1.
		BufferedPacket fragment = new BufferedPacket(
				kekResponse.getResponseBlock().getMode(),
				0,
				kekResponse.getResponseBlock().getMode().length);
		// read the mode appID from the fragment
		short modeAppID = (short)fragment.readShort(1);

		// Captured before any change; it later decides whether a mode that is not added as pending
		// is initialised directly.
		boolean initialMode = sgmp.getModeState().getMode() == null;
		// Check to see if we were already using a known mode
		boolean usingKnownMode = false;
		boolean changeMode = true;
		SharedConnection sharedConnection = sgmp.stackData.sharedConnection;
		// With a mode already set, an identical configuration is kept and processing continues. A
		// different but updatable one is stored for the next promotion, and a non-updatable one
		// terminates the session. Both of these paths, and a comparison error, return before
		// permissions, epoch or KEK are updated.
		if (sgmp.getModeState().getMode() != null) {
			try {
				usingKnownMode = sgmp.getModeState().getMode().isConfiguredSame(
						kekResponse.getResponseBlock().getMode());
				if (usingKnownMode) {
					changeMode = false;
				}
				else {
					// a different mode was returned, so determine
					// if we can update to the new configuration
					if (sgmp.getModeState().getMode().isUpdatable(
							kekResponse.getResponseBlock().getMode())) {
						// adopt the configuration of the new mode
						if (DOF.Log.isLogTrace()) sgmp.logMessage(
								DOF.Log.Level.TRACE,
								"Saving new updatable mode to be used upon next promotion");
						// the new mode will be used upon promotion
						sgmp.getModeState().setFutureModeCfgBlock(
								kekResponse.getResponseBlock().getMode());
					}
					else {
						if (DOF.Log.isLogTrace()) sgmp.logMessage(
								DOF.Log.Level.TRACE,
								"received non-updatable mode--quitting.");
						sgmp.terminate(new DOFErrorException(5,
								"received non-updatable mode."));
					}
					return;
				}
			}
			catch (DOFSecurityException e) {
				if (DOF.Log.isLogError()) sgmp.logMessage(DOF.Log.Level.ERROR,
						"Could not compare mode: e=" + e);
				return;
			}
		}
		// Only true when no mode existed. A factory failure clears the mode and abandons the save.
		if (changeMode) {
			sgmp.getModeState().setModeAppID(modeAppID);
			try {
				DOFSecurityMode mode = sgmp.stackData.stack.factory.getSecurityMode(
						sgmp.getModeState().getModeAppID(), DOFMarshalContext.RESPONSE, null, fragment);
				sgmp.getModeState().setMode((SecurityModeLayer)mode);
				sgmp.sgmpPermissions.setMode((SecurityModeLayer)mode);
			} catch (Exception e) {
				sgmp.getModeState().setMode(null);
				if (DOF.Log.isLogDebug()) sgmp.logMessage(DOF.Log.Level.DEBUG, "Could not save KEK Response");
				return;
			}
		}
		
		if (DOF.Log.isLogDebug()) {
			sgmp.logMessage(
					DOF.Log.Level.DEBUG,
					"Setting KEK parameters to T_min=" +
					kekResponse.getResponseBlock().getT_min() +
					", T_max=" + kekResponse.getResponseBlock().getT_max() +
					", T_hb=" + kekResponse.getResponseBlock().getT_hb() +
					", notifiedEpoch=epoch=" + kekResponse.getResponseBlock().getEpoch() +
					", state_id=" + kekResponse.getResponseBlock().getState_id());
		}

		synchronized (sgmp.monitor) {
			sgmp.stackData.stack.setSecureSID(kekResponse.getResponseBlock().getSid());
			sgmp.sgmpPermissions.setConnectionScope(
					kekResponse.getResponseBlock().getI_securityScope());
			sgmp.setIAmPermission(new DOFPermission.IAm(sgmp.stackData.stack.getSecureSID()));
			sgmp.sgmpPermissions.setInboundPermissions(
					ScopedPermissionList.create(
							kekResponse.getResponseBlock().getG_permissions(),
							kekResponse.getResponseBlock().getG_securityScopes().intersectWith(
									kekResponse.getResponseBlock().getI_securityScope())));
			
			sgmp.sgmpPermissions.setOutboundPermissions(
					ScopedPermissionList.create(
							sgmp.sgmpPermissions.getInitialPermissions(),
							kekResponse.getResponseBlock().getI_securityScopes().intersectWith(
									kekResponse.getResponseBlock().getI_securityScope())));
		}



		// A rekey is marked pending only when an epoch was already known (not -1) and none is
		// pending, so the first KEK after joining does not trigger one. This check must run before
		// setEpoch overwrites the old value.
		if (!sgmp.stateMachine.isPendingRekeyEpoch()
				&& sgmp.epochManager.getEpoch() != -1) {
			if (DOF.Log.isLogDebug()) sgmp.logMessage(
					DOF.Log.Level.DEBUG,
					"REKEY_EPOCH is now pending; epoch was " + sgmp.epochManager.getEpoch() +
					"; epoch is now " + kekResponse.getResponseBlock().getEpoch());
			sgmp.stateMachine.setPendingRekeyEpoch(true);
		}
		sgmp.epochManager.setNotifiedEpoch(kekResponse.getResponseBlock().getEpoch());

		sgmp.epochManager.setEpoch(kekResponse.getResponseBlock().getEpoch());

		sgmp.stackData.join(kekResponse);
		
		// add this mode to be established when peer comes online
		if (sharedConnection.getStack().addAppPending(
				sgmp.getModeState().getModeAppID(),
				sgmp.getModeState().getMode())) {
			sharedConnection.getStack().securing(sgmp.getModeState().getMode());
			// identify the peer by the group's shared key credentials
			sharedConnection.setPeerCredential(
					new SharedKeyCredentials(
							sgmp.stackData.config.getCredentials().getDomainID(),
							sgmp.stackData.groupID,
							new byte[KEY_SIZE]).getIdentification());
		}
		else {
			if (initialMode) {
				// initialize the newly set mode on the stack
				try {
					sgmp.getModeState().getMode().init(sharedConnection.getStack());
				} catch (EPSException e) {
					if (DOF.Log.isLogTrace()) sgmp.logMessage(
							DOF.Log.Level.TRACE,
							"Failed to initialize non-first mode: " + e);
				}
			}
		}

		// Without a related connection or server, the KEK state and timing are not replaced and
		// startDesireState is not called.
		ConnectionStack relatedStack = getRelatedStack(sgmp);
		if (relatedStack == null) {
			return;
		}

		synchronized (sgmp.monitor) {
			// The old state ID is unregistered only if one exists (-1 means none) and it differs,
			// so a repeated ID stays registered.
			if (sgmp.kekState.getSSID() != -1
					&& sgmp.kekState.getSSID() != kekResponse.getResponseBlock().getState_id()) {
				relatedStack.unregister(sgmp.kekState.getSSID(), sharedConnection);
			}
			relatedStack.register(kekResponse.getResponseBlock().getState_id(),
									sharedConnection,
									sharedConnection.getStack().state.isSSIDFromAS);

			// also register with the related server of the related server, if there is one
			if (sharedConnection.getRelatedServer() != null
					&& sharedConnection.getRelatedServer().getRelatedServer() != null) {
				sharedConnection.getRelatedServer().getRelatedServer().getStack().register(
						kekResponse.getResponseBlock().getState_id(),
						sharedConnection,
						sharedConnection.getStack().state.isSSIDFromAS);
			}

			// Replaced after the registrations because the old SSID above is read from the
			// previous kekState. Minutes and seconds become milliseconds: T_min 5 gives 300000 and
			// T_hb 30 gives 30000. RequestKEKState.schedule and isMissingAS read these values.
			sgmp.kekState = new KEKState(
					kekResponse.getResponseBlock().getState_id(),
					kek,
					kekResponse.getResponseBlock().getI_securityScope(),
					new SharedKeyCredentials(
					sgmp.stackData.config.getCredentials().getDomainID(),
					sgmp.stackData.groupID,
					kek));
			// T_min and T_max are in minutes, T_hb in seconds
			sgmp.timing = new Timing(
					kekResponse.getResponseBlock().getT_min() * 60000,
					kekResponse.getResponseBlock().getT_max() * 60000,
					kekResponse.getResponseBlock().getT_hb() * 1000);
		}

		sgmp.stateMachine.startDesireState();
	}
	
	@SuppressWarnings("unused")
	private static OALSecurityScopeList addScopeToList(OALSecurityScope scope,
			OALSecurityScopeList list) {
		List<OALSecurityScope> scopes = list.getScopes();
		scopes.add(scope);
		return new OALSecurityScopeList(scopes);
	}

	/**
	 * A related connection takes precedence over a related server; null means neither exists.
	 */
	private static ConnectionStack getRelatedStack(DefaultSGMP sgmp) {
		SharedConnection sharedConnection = sgmp.stackData.sharedConnection;
		ConnectionStack relatedStack;
		if (sharedConnection.getRelatedConnection() != null) {
			relatedStack = sharedConnection.getRelatedConnection().getStack();
		} else if (sharedConnection.getRelatedServer() != null) {
			relatedStack = sharedConnection.getRelatedServer().getStack();
		} else {
			relatedStack = null;
		}
		return relatedStack;
	}
	
}
