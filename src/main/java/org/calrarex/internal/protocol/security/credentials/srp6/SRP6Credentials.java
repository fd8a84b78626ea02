/*
 * Password-based credentials that obtain a shared secret and a domain through a two-round exchange
 * computed by SRP6Engine. Construction derives partialX from the identity and password and picks a
 * fresh random a with its public value A. A first response supplies B and s, from which S, K_SRP
 * and validA follow. A second response supplies a domain, validB and a key, from which the secret
 * is derived and checked before it is stored. resolve and beginResolve run the exchange on a copy
 * and copy its fields back only on success.
 */
package org.calrarex.internal.protocol.security.credentials.srp6;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Arrays;

import org.calrarex.internal.core.OALCore;
import org.calrarex.internal.core.OALCore.EmptyOperationSource;
import org.calrarex.internal.core.OALOperation;
import org.calrarex.internal.core.OALOperation.AsyncNotifyCompleteListener;
import org.calrarex.internal.core.OALOperation.CompleteListener;
import org.calrarex.internal.core.OALOperation.State;
import org.calrarex.internal.core.OperationProcessor;
import org.calrarex.internal.protocol.security.AuthenticationException;
import org.calrarex.internal.protocol.security.EncryptionUtil;
import org.calrarex.internal.protocol.security.credentials.Credentials;
import org.calrarex.internal.protocol.security.credentials.Identification;
import org.calrarex.internal.protocol.security.credentials.ResolutionRequest;
import org.calrarex.internal.protocol.security.credentials.ResolutionResponse;
import org.calrarex.internal.protocol.trp.ResolveOperation;
import org.calrarex.internal.util.BufferedPacket;
import org.calrarex.oal.DOFErrorException;
import org.calrarex.oal.DOFException;
import org.calrarex.oal.DOFMarshalContext;
import org.calrarex.oal.DOFMarshalException;
import org.calrarex.oal.DOFObjectID;
import org.calrarex.oal.DOFObjectID.Authentication;
import org.calrarex.oal.DOFObjectID.Domain;
import org.calrarex.oal.DOFPacket;
import org.calrarex.oal.security.DOFSecurityException;

public final class SRP6Credentials implements Credentials {

	private static final long serialVersionUID = 2564439441736558736L;
	/**
	 * Group size passed to each SRP6Engine computation of A, S and v.
	 */
	static final int GROUP_SIZE = 1024;

	/**
	 * Domain given at creation; reset restores domainID to it.
	 */
	private final Domain initialDomainID;
	private final Authentication identity;
	/**
	 * Derived from identity and password; the password itself is not kept, and the stored form
	 * holds 32 bytes of this value.
	 */
	private final byte[] partialX;

	private Domain domainID;
	/**
	 * Random private value a and its public value A; both are final, so a fresh pair needs a new
	 * instance, which the copy constructor provides.
	 */
	private final byte[] a;
	private final byte[] A;

	/**
	 * Exchange state: S, K_SRP and validA are set by the first response, and secret by the second.
	 * Being transient, none of them survive serialization.
	 */
	private transient byte[] S = null;
	private transient byte[] K_SRP = null;
	private transient byte[] validA = null;
	private transient byte[] secret = null;

	private transient byte[] privateStorage = null;

	/**
	 * Transient, so it is null after deserialization until readObject replaces it.
	 */
	private transient Object monitor = new Object();

	public SRP6Credentials(Domain domainID, Authentication identity, String password) {
		this.initialDomainID = domainID;
		this.domainID = domainID;
		this.identity = identity;

		this.partialX = SRP6Engine.compute_partial_x(identity, password);
		this.a = EncryptionUtil.createSessionKey();
		this.A = SRP6Engine.compute_A(GROUP_SIZE, a);
	}

	/**
	 * Copies identity, domains and partialX but draws a new a and A; the exchange fields start
	 * null, so the copy is at stage 2.
	 */
	public SRP6Credentials(SRP6Credentials creds) {
		this.initialDomainID = creds.initialDomainID;
		this.domainID = creds.domainID;
		this.identity = creds.identity;
		this.partialX = creds.partialX;
		this.a = EncryptionUtil.createSessionKey();
		this.A = SRP6Engine.compute_A(GROUP_SIZE, a);
	}

	/**
	 * Reads the form that marshal writes, in reverse field order: type 2, stage byte 255, domain,
	 * identity, then 32 bytes of partialX.
	 */
	public SRP6Credentials(DOFMarshalContext context, Object context2, DOFPacket packet) throws DOFMarshalException {
		if (context != DOFMarshalContext.STORE) {
			throw new DOFMarshalException("Stored credentials marshal context must always be STORE.", null);
		}

		BufferedPacket buffer = BufferedPacket.getBufferedPacket(packet);

		if (buffer.getCompressedShort() != 2) {
			throw new DOFMarshalException("SRP6Credentials: credential type is not password.", null);
		}

		if (buffer.getByte() != 255) {
			throw new DOFMarshalException("SRP6Credentials: stage is not 255.", null);
		}

		this.initialDomainID = DOFObjectID.Domain.create(buffer.getOID());
		this.domainID = initialDomainID;
		this.identity = DOFObjectID.Authentication.create(buffer.getOID());
		this.partialX = buffer.getByteArray(32);
		this.a = EncryptionUtil.createSessionKey();
		this.A = SRP6Engine.compute_A(GROUP_SIZE, a);
	}

	@Override
	public ResolutionRequest getResolutionRequest() {
		// Stage 2 sends identity and A, stage 1 sends validA, and stage 0 sends nothing.
		if (getStage() == 2) {
			return new SRP6ResolutionRequestS2(identity, A);
		}
		else if (getStage() == 1) {
			SRP6ResolutionRequestS1 rr;
			// validA is checked again under the lock because getStage read it outside the lock,
			// and reset may have cleared it since.
			synchronized (monitor) {
				if (validA == null) {
					throw new IllegalArgumentException("validA not set");
				}
				rr = new SRP6ResolutionRequestS1(validA);
			}
			return rr;
		}
		else {
			// Already resolved
			return null;
		}
	}

	@Override
	public void resolutionResponse(ResolutionResponse rr) throws DOFSecurityException {
		// The exact class decides the round; any other class, subclasses included, is rejected at
		// the end.
		if (rr.getClass() == SRP6ResolutionResponseS2.class) {
			SRP6ResolutionResponseS2 r1 = (SRP6ResolutionResponseS2) rr;

			byte[] Ba = r1.getB();
			byte[] s = r1.gets();

			// First round: S comes from a, A, B, s and partialX, and the key and validA are then
			// derived from S.
			byte[] Sa = SRP6Engine.compute_client_S(GROUP_SIZE, a, A, Ba, s, partialX);
			byte[] keya = SRP6Engine.compute_K_SRP(Sa);
			byte[] validAa = SRP6Engine.compute_VALID_A(A, Ba, Sa);

			// All three are set in one locked block, so getStage never sees validA without S and
			// K_SRP.
			synchronized (monitor) {
				S = Sa;
				K_SRP = keya;
				validA = validAa;
			}
		}
		else if (rr.getClass() == SRP6ResolutionResponseS1.class) {
			SRP6ResolutionResponseS1 r2 = (SRP6ResolutionResponseS1) rr;

			Domain idomaina = r2.getDomainID();
			byte[] validBa = r2.getValidB();
			byte[] keyB = r2.getKey();

			byte[] seca;
			try {
				synchronized (monitor) {
					// Needs K_SRP from the first round. The encrypted validB XORed with keyB forms
					// the candidate secret; the loop stops at the shorter array, so any extra
					// bytes of the encrypted block stay as they are.
					seca = EncryptionUtil.encryptBlock(K_SRP, validBa);
				}

				for (int i = 0; (i < seca.length) && (i < keyB.length); i++) {
					seca[i] ^= keyB[i];
				}
			}
			catch (Throwable t) {
				throw new DOFSecurityException(402, "Encryption failure.", t);
			}

			byte[] cmpb;
			synchronized (monitor) {
				// The candidate is accepted only if validB, recomputed from A, validA, S, the
				// candidate and the new domain's bytes, equals the validB received.
				cmpb = SRP6Engine.compute_VALID_B(A, validA, S, seca, idomaina.getBytes());
			}

			if (Arrays.equals(cmpb, validBa) == false) {
				throw new AuthenticationException(805306370, "Failure obtaining shared key");
			}

			// Secret and domain are stored only after the check passes, so isResolved never turns
			// true on a mismatch.
			synchronized (monitor) {
				secret = seca;
				domainID = idomaina;
			}
		}
		else {
			throw new DOFSecurityException("Invalid response.");
		}
	}

	/**
	 * The stage comes from which fields are set, checking secret first: 0 once resolved, 1 after
	 * the first response, 2 before any.
	 */
	@Override
	public int getStage() {
		synchronized (monitor) {
			if (secret != null) {
				return 0;
			}
			else if (validA != null) {
				return 1;
			}
			else {
				return 2;
			}
		}
	}

	@Override
	public boolean isResolved() {
		synchronized (monitor) {
			return (secret != null);
		}
	}

	/**
	 * Returns to stage 2 by clearing validA and secret and restoring the initial domain; S and
	 * K_SRP stay until the next first-round response overwrites them.
	 */
	@Override
	public void reset() {
		synchronized (monitor) {
			domainID = initialDomainID;
			validA = null;
			secret = null;
		}
	}

	/**
	 * Built once and cached: 32 bytes of a first random key, then v computed from that key and
	 * partialX, then 32 bytes of a second random key. For example, a 128-byte v gives a 192-byte
	 * array with the second key at offset 160.
	 */
	@Override
	public byte[] getPrivateStorage() {
		synchronized (monitor) {
			if (this.privateStorage == null) {
				byte[] bs1 = EncryptionUtil.createSessionKey();
				byte[] bs2 = EncryptionUtil.createSessionKey();
				byte[] bs3 = SRP6Engine.compute_v(GROUP_SIZE, bs1, partialX);
				this.privateStorage = new byte[32 + bs3.length + 32];
				System.arraycopy(bs1, 0, this.privateStorage, 0, 32);
				System.arraycopy(bs3, 0, this.privateStorage, 32, bs3.length);
				System.arraycopy(bs2, 0, this.privateStorage, 32 + bs3.length, 32);
			}
			return this.privateStorage;
		}
	}

	@Override
	public short getType() {
		return 2;
	}

	@Override
	public Authentication getIdentity() {
		return identity;
	}

	/**
	 * Read without the monitor; it changes when the second response, a copy-back or reset sets it.
	 */
	@Override
	public Domain getDomainID() {
		return domainID;
	}

	/**
	 * Same value as getDomainID: the target is whatever domain resolution produced.
	 */
	@Override
	public Domain getTargetDomainID() {
		return domainID;
	}

	@Override
	public byte[] getSharedSecret() throws DOFSecurityException {
		synchronized (monitor) {
			// Exactly 32 bytes are required; a secret of any other length is treated as
			// unavailable.
			if ((secret == null) || (secret.length != 32)) {
				throw new DOFSecurityException("SRP6Credentials: The secret is not available.");
			}
			return secret;
		}
	}

	@Override
	public Identification getIdentification() {
		return new SRP6Identification(identity, domainID);
	}

	/**
	 * The exchange runs on a copy, so a failed or timed-out attempt leaves this instance's fields
	 * untouched.
	 */
	@Override
	public void resolve(OALCore oal, OperationProcessor processor, int timeout) throws DOFSecurityException {
		if (isResolved()) {
			return;
		}

		SRP6Credentials copy = new SRP6Credentials(this);

		State req = new State(oal, new EmptyOperationSource(), oal.createOperationID(), timeout);
		ResolveOperation resolveOperation = new ResolveOperation(req, copy, null, processor);
		oal.process(resolveOperation);

		try {
			resolveOperation.waitComplete(timeout);
		}
		catch (DOFException e) {
			// Any DOFException from the wait is reported with the TIMEOUT message.
			throw new DOFSecurityException("Credential Resolution Failed: TIMEOUT");
		}

		if (!copy.isResolved()) {
			throw new DOFSecurityException("Credential resolution failed.");
		}

		// Copying back under the monitor makes the whole result visible at once.
		synchronized (monitor) {
			this.S = copy.S;
			this.K_SRP = copy.K_SRP;
			this.validA = copy.validA;
			this.secret = copy.secret;
			this.domainID = copy.domainID;
		}
	}

	/**
	 * Uses the same copy and copy-back scheme as resolve, completed by AsyncResolveComplete.
	 */
	@Override
	public void beginResolve(OALCore oal, OperationProcessor processor, int timeout, CompleteListener listener) {
		if (isResolved()) {
			oal.getThreadPool().submit(new AsyncNotifyCompleteListener(null, null, listener));
			return;
		}

		SRP6Credentials copy = new SRP6Credentials(this);

		State req = new State(oal, new EmptyOperationSource(), oal.createOperationID(), timeout);
		ResolveOperation resolveOperation = new ResolveOperation(req, copy, null, processor);
		resolveOperation.setCompleteListener(new AsyncResolveComplete(copy, listener));
		oal.process(resolveOperation);
	}

	private class AsyncResolveComplete implements CompleteListener {

		private final SRP6Credentials copy;
		private final CompleteListener listener;

		AsyncResolveComplete(SRP6Credentials copy, CompleteListener listener) {
			super();
			this.copy = copy;
			this.listener = listener;
		}

		/**
		 * Only ResolveOperation completions are handled; for any other class the listener is not
		 * called. Unlike the already-resolved path, the listener runs on the completing thread,
		 * not the pool.
		 */
		@Override
		public void complete(OALOperation opaque, Exception ex) {
			if (opaque.getClass() == ResolveOperation.class) {
				ResolveOperation operation = (ResolveOperation) opaque;
				if (ex != null) {
					listener.complete(operation, ex);
				}
				else if (!copy.isResolved()) {
					listener.complete(operation, new DOFSecurityException("Credential resolution failed."));
				}
				else {
					synchronized (monitor) {
						SRP6Credentials.this.S = copy.S;
						SRP6Credentials.this.K_SRP = copy.K_SRP;
						SRP6Credentials.this.validA = copy.validA;
						SRP6Credentials.this.secret = copy.secret;
						SRP6Credentials.this.domainID = copy.domainID;
					}
					listener.complete(operation, null);
				}
			}
		}
	}

	/**
	 * Always -1: no remote domain identifier is involved.
	 */
	@Override
	public int getRdid() {
		return -1;
	}

	@Override
	public String toString() {
		return getIdentification().toString();
	}

	@Override
	public byte[] getBytes() {
		// Returns null when marshalling raises DOFErrorException; otherwise returns the bytes of
		// the stored form.
		BufferedPacket packet = new BufferedPacket();
		try {
			marshal(DOFMarshalContext.STORE, null, packet);
		}
		catch (DOFErrorException exc) {
			return null;
		}
		return packet.readByteArray();
	}

	@Override
	public void marshal(DOFMarshalContext context, Object context2, DOFPacket packet) throws DOFMarshalException {
		if (context != DOFMarshalContext.STORE) {
			throw new DOFMarshalException("Stored credentials marshal context must always be STORE.", null);
		}

		BufferedPacket buffer = BufferedPacket.getBufferedPacket(packet);
		// Writes the current domainID, which after resolution may differ from initialDomainID; the
		// packet constructor reads it back as the initial domain.
		buffer.putByteArray(partialX);
		buffer.putOID(identity);
		buffer.putOID(domainID);
		buffer.putByte(255);
		buffer.putCompressedShort((short) 2);
	}

	@Override
	public byte[] getStorageKey() {
		return identity.getBytes();
	}

	/**
	 * Object identity semantics: equal only to itself.
	 */
	@Override
	public int hashCode() {
		return super.hashCode();
	}

	@Override
	public boolean equals(Object obj) {
		return super.equals(obj);
	}

	/**
	 * Method called when object is being serialized
	 */
	private void writeObject(ObjectOutputStream objectOutputStream) throws IOException {
		objectOutputStream.defaultWriteObject();
	}

	/**
	 * Method called when object is being deserialized
	 */
	private void readObject(ObjectInputStream objectInputStream) throws IOException, ClassNotFoundException {
		objectInputStream.defaultReadObject();
		// Field initializers of transient fields do not run on deserialization, so the monitor is
		// recreated here; the exchange fields stay null, leaving the object unresolved.
		monitor = new Object();
	}
}
