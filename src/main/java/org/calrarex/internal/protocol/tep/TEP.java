/*
 * Declares the session contract that TEP operations call back into. It covers the session
 * lifecycle (open, beginSession, close, rekey failure and finalized flags), confirmations expected
 * per operation, credentials and security mode, secure SID acquisition and permission lists.
 * Received EndOperation and EndingOperation instances drive close and beginSession.
 */
package org.calrarex.internal.protocol.tep;

import org.calrarex.internal.core.OALOperation;
import org.calrarex.internal.core.security.ScopedPermissionList;
import org.calrarex.internal.protocol.AuthenticationLayer;
import org.calrarex.internal.protocol.OperationID;
import org.calrarex.internal.protocol.SecurityModeLayer;
import org.calrarex.internal.protocol.security.KeyRequest;
import org.calrarex.internal.protocol.security.credentials.Credentials;
import org.calrarex.oal.DOFException;
import org.calrarex.oal.security.DOFPermissionSet;
import org.calrarex.oal.security.DOFSecurityException;

public interface TEP extends AuthenticationLayer {
	
	public int getStateID();

	/**
	 * Confirmations are keyed by OperationID, and this call, getExpectedConfirmation and
	 * removeExpectedConfirmation use the same key.
	 */
	public void setExpectedConfirmation(OperationID id, byte[] confirmation);

	public void removeExpectedConfirmation(OperationID id);

	public byte[] getExpectedConfirmation(OperationID id);

	/**
	 * EndingOperation calls this when the responder signals a session ending, to try a rekey.
	 */
	public void beginSession();

	public void rekeyFailed();

	public Credentials getResponder(KeyRequest secrets)
	throws DOFSecurityException;

	public void setCredentials(Credentials credentials);

	public Credentials getCredentials();

	public void open(int tepCurrentVersion, int session);

	public void receiveStateFinalized(boolean isFinal);

	public void sendStateFinalized(boolean isFinal);

	public void setSecurityMode(SecurityModeLayer securityMode);

	/**
	 * EndOperation passes null here, meaning the close carries no error cause.
	 */
	public void close(DOFException cause);

	public boolean isComplete();

	public boolean hasSentNoOp();

	public void setSentNoOp();

	public void obtainSecureSID(Credentials sidRequestCredentials)
	throws DOFSecurityException;

	/**
	 * The asynchronous form of obtainSecureSID: it reports completion through the listener instead
	 * of throwing DOFSecurityException.
	 */
	public void beginObtainSecureSID(
			Credentials sidRequestCredentials,
			OALOperation.CompleteListener completeListener
			);

	/**
	 * Each permission method comes in two forms, with and without a byte domain ID.
	 */
	public void addInboundPermissions(
			byte domainID,
			ScopedPermissionList received
			);

	public void addInboundPermissions(ScopedPermissionList received);

	public void addOutboundPermissions(
			byte domainID,
			ScopedPermissionList transmit
			);

	public void addOutboundPermissions(ScopedPermissionList transmit);

	public DOFPermissionSet removeDisallowed(DOFPermissionSet capability);

}
