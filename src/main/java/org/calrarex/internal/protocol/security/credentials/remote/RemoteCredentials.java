/*
 * Credentials for an identity in a target domain, obtained by turning already-held initial
 * credentials into credentials for that domain. Until a result is stored, the identity getters
 * answer from the initial credentials, and afterwards from the result; resultCreds and rdid are
 * guarded by one monitor. Resolution first resolves the initial credentials, and if their domain
 * already equals the target they become the result. Otherwise a RemoteDomainOperation runs, and
 * its request and response feed a LocalDomainOperation whose remote credentials and domain
 * identifier become the result. The blocking resolve does these steps in order, while beginResolve
 * chains them through three completion listeners that end by notifying the caller's listener on
 * the thread pool.
 */
package org.calrarex.internal.protocol.security.credentials.remote;

import org.calrarex.internal.core.OALCore;
import org.calrarex.internal.core.OALCore.EmptyOperationSource;
import org.calrarex.internal.core.OALOperation;
import org.calrarex.internal.core.OALOperation.AsyncNotifyCompleteListener;
import org.calrarex.internal.core.OALOperation.CompleteListener;
import org.calrarex.internal.core.OALOperation.State;
import org.calrarex.internal.core.OperationProcessor;
import org.calrarex.internal.protocol.security.EncryptionUtil;
import org.calrarex.internal.protocol.security.KeyRequest;
import org.calrarex.internal.protocol.security.credentials.Credentials;
import org.calrarex.internal.protocol.security.credentials.Identification;
import org.calrarex.internal.protocol.security.credentials.ResolutionRequest;
import org.calrarex.internal.protocol.security.credentials.ResolutionResponse;
import org.calrarex.internal.protocol.trp.LocalDomainOperation;
import org.calrarex.internal.protocol.trp.RemoteDomainOperation;
import org.calrarex.internal.protocol.trp.TRPRouter;
import org.calrarex.oal.DOFException;
import org.calrarex.oal.DOFMarshalContext;
import org.calrarex.oal.DOFMarshalException;
import org.calrarex.oal.DOFObjectID;
import org.calrarex.oal.DOFObjectID.Authentication;
import org.calrarex.oal.DOFObjectID.Domain;
import org.calrarex.oal.DOFPacket;
import org.calrarex.oal.security.DOFSecurityException;

public final class RemoteCredentials implements Credentials {

	private static final long serialVersionUID = 1194661685985725779L;

	/**
	 * Credentials the caller already holds; they are resolved first and, when their domain matches
	 * targetDomain, used as the result unchanged.
	 */
	private final Credentials initialCreds;

	/**
	 * Guards resultCreds and rdid, which the resolve paths write from listener threads while
	 * getters read them.
	 */
	private final Object monitor = new Object();
	/**
	 * Null until resolution succeeds or reset clears it; being non-null is exactly what isResolved
	 * reports.
	 */
	private Credentials resultCreds;

	private final DOFObjectID.Domain targetDomain;
	/**
	 * Remote domain identifier taken from the local domain response; stays -1 when no remote
	 * exchange has completed, including when the initial domain already matched.
	 */
	private int rdid = -1;

	public RemoteCredentials(Credentials initialCreds, DOFObjectID.Domain targetDomain) {
		this.initialCreds = initialCreds;
		this.resultCreds = null;
		this.targetDomain = targetDomain;
	}

	@Override
	public short getType() {
		synchronized (monitor) {
			if (resultCreds != null) {
				return resultCreds.getType();
			}
			else {
				return initialCreds.getType();
			}
		}
	}

	@Override
	public Identification getIdentification() {
		synchronized (monitor) {
			if (resultCreds != null) {
				return resultCreds.getIdentification();
			}
			else {
				return initialCreds.getIdentification();
			}
		}
	}

	@Override
	public Authentication getIdentity() {
		synchronized (monitor) {
			if (resultCreds != null) {
				return resultCreds.getIdentity();
			}
			else {
				return initialCreds.getIdentity();
			}
		}
	}

	@Override
	public Domain getDomainID() {
		synchronized (monitor) {
			if (resultCreds != null) {
				return resultCreds.getDomainID();
			}
			else {
				return initialCreds.getDomainID();
			}
		}
	}

	/**
	 * Fixed at construction; unlike the getters above, it does not switch to the result once one
	 * is stored.
	 */
	@Override
	public Domain getTargetDomainID() {
		return targetDomain;
	}

	/**
	 * Like getStage, getResolutionRequest, resolutionResponse, getBytes and getStorageKey, this
	 * always throws; resolution goes through resolve or beginResolve instead of stage requests.
	 */
	@Override
	public byte[] getPrivateStorage() {
		throw new UnsupportedOperationException();
	}

	@Override
	public int getStage() {
		throw new UnsupportedOperationException();
	}

	/**
	 * Throws rather than falling back to the initial credentials, so no secret is returned before
	 * a result is stored.
	 */
	@Override
	public byte[] getSharedSecret() throws DOFSecurityException {
		synchronized (monitor) {
			if (resultCreds != null) {
				return resultCreds.getSharedSecret();
			}
			else {
				throw new DOFSecurityException("Remote credentials have not been resolved.");
			}
		}
	}

	@Override
	public boolean isResolved() {
		synchronized (monitor) {
			return (resultCreds != null);
		}
	}

	/**
	 * Also resets the initial credentials, so the next resolve starts over from the initial step.
	 */
	@Override
	public void reset() {
		synchronized (monitor) {
			resultCreds = null;
			initialCreds.reset();
		}
	}

	@Override
	public ResolutionRequest getResolutionRequest() {
		throw new UnsupportedOperationException();
	}

	@Override
	public void resolutionResponse(ResolutionResponse resp) throws DOFSecurityException {
		throw new UnsupportedOperationException();
	}

	/**
	 * Returns at once when already resolved. Each wait below uses the full timeout, so the call
	 * can block for the initial resolve plus two timeouts.
	 */
	@Override
	public void resolve(OALCore oal, OperationProcessor processor, int timeout) throws DOFSecurityException {
		if (isResolved()) {
			return;
		}

		// Must finish before the domain check below, because resolving can replace the initial
		// credentials' domain.
		initialCreds.resolve(oal, processor, timeout);
		if (!initialCreds.isResolved()) {
			throw new DOFSecurityException("Failed to resolve initial credentials.");
		}

		// Same domain: no remote exchange is needed and rdid keeps -1.
		if (initialCreds.getDomainID().equals(targetDomain)) {
			synchronized (monitor) {
				resultCreds = initialCreds;
			}
			return;
		}

		try {
			State req = new State(oal, new EmptyOperationSource(), oal.createOperationID(), timeout);
			// The key request carries a fresh 8-byte random nonce and the initial identification;
			// its third argument is null.
			KeyRequest krr = new KeyRequest(EncryptionUtil.createRandomNonce(8), initialCreds.getIdentification(), null);

			RemoteDomainOperation remoteOperation = new RemoteDomainOperation(req, targetDomain, krr, initialCreds, null, processor);
			oal.process(remoteOperation);
			// Blocks until the remote exchange completes, since its request and response are
			// needed to build the local operation.
			remoteOperation.waitComplete(timeout);

			State req2 = new State(oal, new EmptyOperationSource(), oal.createOperationID(), timeout);
			// Pairs the remote request and response with the initial credentials to obtain
			// credentials for the target domain.
			LocalDomainOperation localOperation = new LocalDomainOperation(req2, targetDomain, remoteOperation.getRemoteDomainRequest(), remoteOperation.getRemoteDomainResponse(), initialCreds, processor);
			oal.process(localOperation);
			localOperation.waitComplete(timeout);

			Domain remoteDomain = localOperation.getRemoteCredentials().getDomainID();

			// rdid and resultCreds are written in one locked block, so a reader never sees one
			// updated without the other.
			synchronized (monitor) {
				this.rdid = localOperation.getLocalDomainResponse().remoteDomainIdentifier;
				this.resultCreds = localOperation.getRemoteCredentials();
			}

			// The router is told that a valid response came from the processor behind the first
			// remote response, but only when that response has a source.
			TRPRouter router = (TRPRouter) oal.getRouter(TRPRouter.class);
			if (remoteOperation.getFirstResponse().getSource() != null) {
				router.validTRPResponseRecieved(remoteOperation.getFirstResponse().getSource().getOperationProcessor(), remoteDomain);
			}
		}
		catch (DOFException e) {
			throw new DOFSecurityException("Credential Resolution Failed: TIMEOUT");
		}
	}

	/**
	 * The domain check here runs before the initial credentials are resolved;
	 * InitialResolvedSendRemote repeats it afterwards because resolution can change that domain.
	 */
	@Override
	public void beginResolve(OALCore oal, OperationProcessor processor, int timeout, CompleteListener listener) {
		if (isResolved()) {
			// The listener is notified on the thread pool with no operation and no error, not on
			// the caller's thread.
			oal.getThreadPool().submit(new AsyncNotifyCompleteListener(null, null, listener));
			return;
		}

		if (initialCreds.getDomainID().equals(targetDomain)) {
			synchronized (monitor) {
				resultCreds = initialCreds;
			}
			oal.getThreadPool().submit(new AsyncNotifyCompleteListener(null, null, listener));
			return;
		}

		// Starts the chain: initial resolve, then remote operation, then local operation, with
		// each step's listener building the next.
		initialCreds.beginResolve(oal, processor, timeout, new InitialResolvedSendRemote(oal, listener, timeout, processor));
	}

	/**
	 * First link: on success, it sends the remote operation, or stores the initial credentials as
	 * the result if their now-resolved domain matches the target.
	 */
	private class InitialResolvedSendRemote implements CompleteListener {

		private final OALCore oal;
		private final CompleteListener listener;
		private final int timeout;
		private final OperationProcessor processor;

		InitialResolvedSendRemote(OALCore oal, CompleteListener listener, int timeout, OperationProcessor processor) {
			super();
			this.oal = oal;
			this.listener = listener;
			this.timeout = timeout;
			this.processor = processor;
		}

		@Override
		public void complete(OALOperation opaque, Exception ex) {
			try {
				if (ex != null) {
					// Rethrowing routes both reported and local failures through the single catch
					// to the caller's listener.
					throw ex;
				}

				if (!initialCreds.getDomainID().equals(targetDomain)) {
					State req = new State(oal, new EmptyOperationSource(), oal.createOperationID(), timeout);
					KeyRequest krr = new KeyRequest(EncryptionUtil.createRandomNonce(8), initialCreds.getIdentification(), null);

					RemoteDomainOperation remoteOperation = new RemoteDomainOperation(req, targetDomain, krr, initialCreds, null, processor);
					remoteOperation.setCompleteListener(new RemoteCompleteSendLocal(oal, listener, timeout, processor));
					oal.process(remoteOperation);
				}
				else {
					synchronized (monitor) {
						resultCreds = initialCreds;
					}
					oal.getThreadPool().submit(new AsyncNotifyCompleteListener(opaque, null, listener));
				}
			}
			catch (Exception e) {
				oal.getThreadPool().submit(new AsyncNotifyCompleteListener(opaque, e, listener));
			}
		}
	}

	/**
	 * Second link: turns a finished RemoteDomainOperation into a LocalDomainOperation.
	 */
	private class RemoteCompleteSendLocal implements CompleteListener {

		private final OALCore oal;
		private final CompleteListener listener;
		private final int timeout;
		private final OperationProcessor processor;

		RemoteCompleteSendLocal(OALCore oal, CompleteListener listener, int timeout, OperationProcessor processor) {
			super();
			this.oal = oal;
			this.listener = listener;
			this.timeout = timeout;
			this.processor = processor;
		}

		@Override
		public void complete(OALOperation opaque, Exception ex) {
			try {
				if (ex != null) {
					throw ex;
				}

				// An exact class match, so a subclass of RemoteDomainOperation is rejected as
				// well.
				if (opaque.getClass() != RemoteDomainOperation.class) {
					throw new Exception("operation.getClass() != RemoteDomainOperation.class");
				}

				RemoteDomainOperation remoteOperation = (RemoteDomainOperation) opaque;

				State req2 = new State(oal, new EmptyOperationSource(), oal.createOperationID(), timeout);
				LocalDomainOperation localOperation = new LocalDomainOperation(req2, targetDomain, remoteOperation.getRemoteDomainRequest(), remoteOperation.getRemoteDomainResponse(), initialCreds, processor);
				localOperation.setCompleteListener(new LocalOpComplete(oal, listener, remoteOperation));
				oal.process(localOperation);
			}
			catch (Exception e) {
				oal.getThreadPool().submit(new AsyncNotifyCompleteListener(opaque, e, listener));
			}
		}
	}

	/**
	 * Last link: stores the result and rdid, informs the router as resolve does, then notifies the
	 * caller's listener. remoteOp is kept because the router needs the first remote response.
	 */
	private class LocalOpComplete implements CompleteListener {

		private final OALCore oal;
		private final CompleteListener listener;
		private final RemoteDomainOperation remoteOp;

		LocalOpComplete(OALCore oal, CompleteListener listener, RemoteDomainOperation remoteOp) {
			super();
			this.oal = oal;
			this.listener = listener;
			this.remoteOp = remoteOp;
		}

		@Override
		public void complete(OALOperation opaque, Exception ex) {
			try {
				if (ex != null) {
					throw ex;
				}

				if (opaque.getClass() != LocalDomainOperation.class) {
					throw new Exception("operation.getClass() != LocalDomainOperation.class");
				}

				LocalDomainOperation localOperation = (LocalDomainOperation) opaque;
				Domain remoteDomain = localOperation.getRemoteCredentials().getDomainID();

				synchronized (monitor) {
					RemoteCredentials.this.rdid = localOperation.getLocalDomainResponse().remoteDomainIdentifier;
					RemoteCredentials.this.resultCreds = localOperation.getRemoteCredentials();
				}

				TRPRouter router = (TRPRouter) oal.getRouter(TRPRouter.class);
				if (remoteOp.getFirstResponse().getSource() != null) {
					router.validTRPResponseRecieved(remoteOp.getFirstResponse().getSource().getOperationProcessor(), remoteDomain);
				}

				oal.getThreadPool().submit(new AsyncNotifyCompleteListener(opaque, null, listener));
			}
			catch (Exception e) {
				oal.getThreadPool().submit(new AsyncNotifyCompleteListener(opaque, e, listener));
			}
		}
	}

	/**
	 * -1 until a remote exchange has stored an identifier.
	 */
	@Override
	public int getRdid() {
		synchronized (monitor) {
			return rdid;
		}
	}

	public Credentials getInitialCredentials() {
		return initialCreds;
	}

	public Credentials getResultCredentials() {
		synchronized (monitor) {
			return resultCreds;
		}
	}

	@Override
	public byte[] getBytes() {
		throw new UnsupportedOperationException();
	}

	/**
	 * Always throws, so remote credentials are never written in stored form.
	 */
	@Override
	public void marshal(DOFMarshalContext context, Object context2, DOFPacket packet) throws DOFMarshalException {
		throw new DOFMarshalException("Remote credentials cannot be stored.", null);
	}

	@Override
	public byte[] getStorageKey() {
		throw new UnsupportedOperationException();
	}

	/**
	 * The monitor is reentrant, so getIdentity and getDomainID take the same lock again while rdid
	 * is read.
	 */
	@Override
	public String toString() {
		synchronized (monitor) {
			return getIdentity() + "|" + getDomainID() + "|remote|" + rdid;
		}
	}

	/**
	 * Object identity semantics: two instances are equal only if they are the same object.
	 */
	@Override
	public int hashCode() {
		return super.hashCode();
	}

	@Override
	public boolean equals(Object obj) {
		return super.equals(obj);
	}
}
