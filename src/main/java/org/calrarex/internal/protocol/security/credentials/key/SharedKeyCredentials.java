/*
 * Holds a 32-byte shared key for one identity and resolves which domain it belongs to. While the
 * current domain is the broadcast domain, the credential is unresolved (stage 1) and offers a
 * request carrying a keyed proof of a fresh nonce. A response is accepted only when its proof over
 * both nonces and the named domain checks out, and that domain then becomes current. resolve and
 * beginResolve run the exchange on a fresh copy through a ResolveOperation and copy the domain
 * back only on success, while a monitor guards the current domain for concurrent readers.
 */
package org.calrarex.internal.protocol.security.credentials.key;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import org.calrarex.internal.core.OALCore;
import org.calrarex.internal.core.OALOperation;
import org.calrarex.internal.core.OperationProcessor;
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
import org.calrarex.oal.DOFPacket;
import org.calrarex.oal.security.DOFSecurityException;

public final class SharedKeyCredentials
        implements Credentials {
    private static final long serialVersionUID = 2355794723286140618L;
    /**
     * Domain given at construction or loaded from storage; reset returns to it, so if it is not
     * the broadcast domain the credential counts as resolved from the start.
     */
    private final DOFObjectID.Domain initialDomainID;
    private final DOFObjectID.Authentication identity;
    private final byte[] key;
    /**
     * Random 8-byte nonce for this instance; validA is the key's proof over it and is what a
     * request sends.
     */
    private final byte[] messageA;
    private final byte[] validA;
    /**
     * Transient because it only serves as a lock, and rebuilt in readObject; changes to domainID
     * after construction happen under it.
     */
    private transient Object monitor = new Object();
    /**
     * Current domain: the broadcast domain while unresolved, the resolved domain afterwards.
     */
    private DOFObjectID.Domain domainID;

    /**
     * The key length is checked before anything else, and the key is cloned so later changes to
     * the caller's array do not reach this credential.
     */
    public SharedKeyCredentials(DOFObjectID.Domain domainID, DOFObjectID.Authentication identity, byte[] key) {
        if (key.length != 32) {
            throw new IllegalArgumentException("key.length != 32");
        }
        if (domainID == null) {
            throw new IllegalArgumentException("domainID == null");
        }
        if (identity == null) {
            throw new IllegalArgumentException("identity == null");
        }
        this.initialDomainID = domainID;
        this.domainID = domainID;
        this.identity = identity;
        this.key = key.clone();
        this.messageA = EncryptionUtil.createRandomNonce(8);
        this.validA = SharedKeyAlgorithm.computeValidA(key, this.messageA);
    }

    /**
     * Working copy for one resolution attempt: same identity, domains and key, but its own fresh
     * nonce and proof. Each attempt therefore sends a new A, and the parent's state is untouched
     * until the attempt succeeds.
     */
    public SharedKeyCredentials(SharedKeyCredentials parent) {
        this.initialDomainID = parent.initialDomainID;
        this.domainID = parent.domainID;
        this.identity = parent.identity;
        this.key = parent.key.clone();
        this.messageA = EncryptionUtil.createRandomNonce(8);
        this.validA = SharedKeyAlgorithm.computeValidA(this.key, this.messageA);
    }

    /**
     * Reads the stored form written by marshal: type 1, stage 255, then domain, identity and the
     * 32 key bytes. The stored domain becomes both initial and current, so a credential saved
     * after resolving reloads already resolved.
     */
    public SharedKeyCredentials(DOFMarshalContext marshalContext, Object metaData, DOFPacket packet) throws DOFMarshalException {
        if (marshalContext != DOFMarshalContext.STORE) {
            throw new DOFMarshalException("Stored credentials marshal context must always be STORE.", null);
        }
        BufferedPacket bufferedPacket = BufferedPacket.getBufferedPacket(packet);
        short second = bufferedPacket.getCompressedShort();
        if (second != 1) {
            throw new DOFMarshalException("SharedKeyCredentials: credential type is not key.", null);
        }
        int stage = bufferedPacket.getByte();
        if (stage != 255) {
            throw new DOFMarshalException("SharedKeyIdentification: stage is not 255.", null);
        }
        this.initialDomainID = DOFObjectID.Domain.create(bufferedPacket.getOID());
        this.domainID = this.initialDomainID;
        this.identity = DOFObjectID.Authentication.create(bufferedPacket.getOID());
        this.key = bufferedPacket.getByteArray(32);
        this.messageA = EncryptionUtil.createRandomNonce(8);
        this.validA = SharedKeyAlgorithm.computeValidA(this.key, this.messageA);
    }

    @Override
    public ResolutionRequest getResolutionRequest() {
        if (this.getStage() == 0) {
            return null;
        }
        return new SharedKeyResolutionRequest(this.identity, this.validA);
    }

    @Override
    public void resolutionResponse(ResolutionResponse response) throws DOFSecurityException {
        // Requires exactly the shared-key response class, not a subclass, and an unresolved
        // credential; a second response after resolving is refused.
        if (response.getClass() != SharedKeyResolutionResponse.class || this.getStage() == 0) {
            String message = "Invalid response.";
            throw new DOFSecurityException(message);
        }
        SharedKeyResolutionResponse keyResponse = (SharedKeyResolutionResponse) response;
        byte[] validB = keyResponse.getValidB();
        // The response's domain is stored only after validation computes the B proof over
        // it.
        DOFObjectID.Domain responseDomain = keyResponse.getDomainID();
        // Throws the authentication error if the B proof fails, leaving domainID as it was.
        SharedKeyAlgorithm.validate(this.key, this.messageA, this.validA, validB, responseDomain);
        synchronized (this.monitor) {
            this.domainID = responseDomain;
        }
    }

    @Override
    public int getStage() {
        Object object = this.monitor;
        synchronized (object) {
            if (this.domainID.isBroadcast()) {
                return 1;
            }
            return 0;
        }
    }

    @Override
    public boolean isResolved() {
        Object object = this.monitor;
        synchronized (object) {
            return !this.domainID.isBroadcast();
        }
    }

    @Override
    public void reset() {
        Object object = this.monitor;
        synchronized (object) {
            this.domainID = this.initialDomainID;
        }
    }

    @Override
    public byte[] getPrivateStorage() {
        byte[] privateStorage = new byte[this.key.length];
        System.arraycopy(this.key, 0, privateStorage, 0, this.key.length);
        return privateStorage;
    }

    @Override
    public short getType() {
        return 1;
    }

    @Override
    public DOFObjectID.Authentication getIdentity() {
        return this.identity;
    }

    @Override
    public DOFObjectID.Domain getDomainID() {
        Object object = this.monitor;
        synchronized (object) {
            return this.domainID;
        }
    }

    @Override
    public DOFObjectID.Domain getTargetDomainID() {
        Object object = this.monitor;
        synchronized (object) {
            return this.domainID;
        }
    }

    @Override
    public byte[] getSharedSecret() throws DOFSecurityException {
        return this.key;
    }

    @Override
    public Identification getIdentification() {
        Object object = this.monitor;
        synchronized (object) {
            return new SharedKeyIdentification(this.identity, this.domainID);
        }
    }

    @Override
    public void resolve(OALCore core, OperationProcessor rdProcessor, int timeoutMillis) throws DOFSecurityException {
        // Blocking resolution: returns at once if already resolved; otherwise it runs a
        // ResolveOperation on a working copy and waits up to timeoutMillis.
        if (this.isResolved()) {
            return;
        }
        SharedKeyCredentials workingCredentials = new SharedKeyCredentials(this);
        OALOperation.State state = new OALOperation.State(core, new OALCore.EmptyOperationSource(), core.createOperationID(), timeoutMillis);
        ResolveOperation operation = new ResolveOperation(state, workingCredentials, null, rdProcessor);
        core.process(operation);
        try {
            operation.waitComplete(timeoutMillis);
        } catch (DOFException de) {
            String message = "Credential Resolution Failed: TIMEOUT";
            throw new DOFSecurityException(message);
        }
        // The operation can finish without resolving the copy. That also counts as a failure, and
        // this instance keeps its previous domain.
        if (!workingCredentials.isResolved()) {
            String message = "Credential resolution failed.";
            throw new DOFSecurityException(message);
        }
        // Only the resolved domain is taken from the copy, since key and identity already match.
        Object object = this.monitor;
        synchronized (object) {
            this.domainID = workingCredentials.domainID;
        }
    }

    @Override
    public void beginResolve(OALCore core, OperationProcessor rdProcessor, int timeoutMillis, OALOperation.CompleteListener complete) {
        if (this.isResolved()) {
            core.getThreadPool().submit(new OALOperation.AsyncNotifyCompleteListener(null, null, complete));
            return;
        }
        SharedKeyCredentials workingCredentials = new SharedKeyCredentials(this);
        OALOperation.State state = new OALOperation.State(core, new OALCore.EmptyOperationSource(), core.createOperationID(), timeoutMillis);
        ResolveOperation operation = new ResolveOperation(state, workingCredentials, null, rdProcessor);
        operation.setCompleteListener(new AsyncResolveComplete(workingCredentials, complete));
        core.process(operation);
    }

    @Override
    public int getRdid() {
        return -1;
    }

    @Override
    public byte[] getBytes() {
        BufferedPacket bufferedPacket = new BufferedPacket();
        try {
            this.marshal(DOFMarshalContext.STORE, null, bufferedPacket);
        } catch (DOFErrorException doe) {
            return null;
        }
        return bufferedPacket.readByteArray();
    }

    @Override
    public void marshal(DOFMarshalContext marshalContext, Object metaData, DOFPacket packet) throws DOFMarshalException {
        if (marshalContext != DOFMarshalContext.STORE) {
            throw new DOFMarshalException("Stored credentials marshal context must always be STORE.", null);
        }
        Object object = this.monitor;
        synchronized (object) {
            BufferedPacket bufferedPacket = BufferedPacket.getBufferedPacket(packet);
            bufferedPacket.putByteArray(this.key);
            bufferedPacket.putOID(this.identity);
            bufferedPacket.putOID(this.domainID);
            bufferedPacket.putByte(255);
            bufferedPacket.putCompressedShort((short) 1);
        }
    }

    @Override
    public byte[] getStorageKey() {
        return this.identity.getBytes();
    }

    @Override
    public String toString() {
        return this.getIdentification().toString();
    }

    @Override
    public int hashCode() {
        return super.hashCode();
    }

    @Override
    public boolean equals(Object obj) {
        return super.equals(obj);
    }

    private void writeObject(ObjectOutputStream out)
            throws IOException {
        out.defaultWriteObject();
    }

    /**
     * Default deserialization leaves the transient monitor null, and every synchronized block
     * would then throw NullPointerException, so a fresh lock is created.
     */
    private void readObject(ObjectInputStream in)
            throws IOException, ClassNotFoundException {
        in.defaultReadObject();
        this.monitor = new Object();
    }

    /**
     * Listener for beginResolve that copies the resolved domain from the working copy into the
     * enclosing credential before notifying the caller's listener.
     */
    private class AsyncResolveComplete
            implements OALOperation.CompleteListener {
        private final SharedKeyCredentials copy;
        private final OALOperation.CompleteListener listener;

        AsyncResolveComplete(SharedKeyCredentials copy, OALOperation.CompleteListener complete) {
            this.copy = copy;
            this.listener = complete;
        }

        @Override
        public void complete(OALOperation operation, Exception exception) {
            // Completions from any other operation class are ignored, and the caller's listener is
            // not called for them.
            if (operation.getClass() == ResolveOperation.class) {
                DOFSecurityException dse;
                ResolveOperation rop = (ResolveOperation) operation;
                // Operation errors pass through unchanged and leave the enclosing credential's
                // domain as it was.
                if (exception != null) {
                    this.listener.complete(rop, exception);
                    return;
                }
                if (!this.copy.isResolved()) {
                    String message = "Credential resolution failed.";
                    dse = new DOFSecurityException(message);
                    this.listener.complete(rop, dse);
                    return;
                }
                Object object = SharedKeyCredentials.this.monitor;
                synchronized (object) {
                    SharedKeyCredentials.this.domainID = this.copy.domainID;
                }
                this.listener.complete(rop, null);
            }
        }
    }
}
