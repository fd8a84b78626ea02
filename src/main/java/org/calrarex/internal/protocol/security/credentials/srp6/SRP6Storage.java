/*
 * Keeps one identity's stored values and turns a received request into response data in two
 * stages. setPrivateStorage must run first: it splits a 192-byte storage block into s, v and
 * secret, draws a fresh value b and derives B and S through SRP6Engine. While the stage is 2,
 * getResponse returns s and B. update checks the request's validA against a locally computed one,
 * then derives validB and key and moves to stage 1, after which getResponse returns validB and
 * key. Every method that touches the mutable fields locks monitor, except getSharedSecret, which
 * reads only its argument.
 */
package org.calrarex.internal.protocol.security.credentials.srp6;

import java.util.Arrays;

import org.calrarex.internal.protocol.security.AuthenticationException;
import org.calrarex.internal.protocol.security.EncryptionUtil;
import org.calrarex.internal.protocol.security.credentials.AuthenticatorCredentialStorage;
import org.calrarex.internal.protocol.security.credentials.ResolutionRequest;
import org.calrarex.internal.protocol.security.credentials.ResolutionResponse;
import org.calrarex.oal.DOFObjectID;
import org.calrarex.oal.security.DOFSecurityException;

public final class SRP6Storage implements AuthenticatorCredentialStorage {
    private final DOFObjectID.Authentication identity;
    private DOFObjectID.Domain domainID = null;

    private byte[] B = null;
    private byte[] s = null;
    private byte[] S = null;
    private final byte[] pubA;
    /**
     * Bytes 160 to 191 of the private storage; update also XORs them into the key.
     */
    byte[] secret = null;
    /**
     * Starts at 2 and becomes 1 only after a successful update; getResponse chooses the response
     * type from it, and any other value throws 402.
     */
    private int stage;

    private byte[] validA = null;
    private byte[] validB = null;
    private byte[] key = null;

    /**
     * Lock shared by setPrivateStorage, getResponse, getDomainID and update, so a response never
     * mixes values from two different storage settings.
     */
    private final Object monitor = new Object();

    public SRP6Storage(final DOFObjectID.Authentication myID, byte[] pubA) {
        super();
        this.identity = myID;
        this.pubA = new byte[pubA.length];
        System.arraycopy(pubA, 0, this.pubA, 0, pubA.length);
        stage = 2;
    }

    public short getType() {
        return 2;
    }

    public DOFObjectID.Authentication getIdentity() {
        return this.identity;
    }

    public byte[] getStorageKey() {
        return identity.getBytes();
    }

    public void setPrivateStorage(final DOFObjectID.Domain domain, final DOFObjectID.Authentication identity, byte[] storage) throws DOFSecurityException {
        synchronized (monitor) {
            this.domainID = domain;
            s = new byte[32];
            byte[] v = new byte[128];
            // Fixed layout: s at 0 to 31, v at 32 to 159 and secret at 160 to 191. A block shorter
            // than 192 bytes makes arraycopy throw, and any bytes past 192 are ignored.
            System.arraycopy(storage, 0, s, 0, 32);  //s is 1st 32 bytes
            System.arraycopy(storage, 32, v, 0, 128);  // v is the 32 through the 160th byte
            secret = new byte[32];
            System.arraycopy(storage, 160, secret, 0, 32);
            // b is drawn anew on each call and kept only locally, so every setPrivateStorage call
            // produces a new B and S.
            byte[] b = EncryptionUtil.createSessionKey();
            B = SRP6Engine.compute_B(1024, b, v);
            S = SRP6Engine.compute_server_S(1024, b, pubA, B, v);
        }
    }

    public ResolutionResponse getResponse() throws DOFSecurityException {
        synchronized (monitor) {
            // If setPrivateStorage has not run, B and s are still null and the response
            // constructor fails when it reads their length.
            if (stage == 2) {
                return new SRP6ResolutionResponseS2(this.domainID, B, s);
            } else if (stage == 1) {
                return new SRP6ResolutionResponseS1(this.domainID, validB, key);
            } else throw new DOFSecurityException(402, "Invalid stage.");

        }
    }

    public DOFObjectID.Domain getDomainID() throws DOFSecurityException {
        synchronized (monitor) {
            return this.domainID;
        }
    }

    public void update(ResolutionRequest response) throws DOFSecurityException {
        synchronized (monitor) {
            // The request must be exactly SRP6ResolutionRequestS1, since a subclass fails the
            // getClass test. Because success moves the stage to 1, only one update is accepted.
            if (response.getClass() != SRP6ResolutionRequestS1.class || stage != 2) {
                throw new DOFSecurityException(402, "Invalid resolution update. Bad stage.");
            }
            if (S == null) {
                throw new DOFSecurityException(402, "Invalid resolution update. Private storage was never set. " + this);
            }
            SRP6ResolutionRequestS1 S1 = (SRP6ResolutionRequestS1) response;
            validA = S1.getValidA();
            // The expected value is recomputed from this object's own pubA, B and S. On a mismatch
            // an AuthenticationException is thrown, the stage stays at 2, and validA keeps the
            // request's value.
            byte[] localValidA = SRP6Engine.compute_VALID_A(pubA, B, S);
            if (!Arrays.equals(localValidA, validA)) {
                throw new AuthenticationException(0x30000002, "SRP6: Failure validating shared key");
            }

            validB = SRP6Engine.compute_VALID_B(pubA, validA, S, secret, domainID.getBytes());
            byte[] ssk = SRP6Engine.compute_K_SRP(S);
            try {
                key = EncryptionUtil.encryptBlock(ssk, validB);
                // The XOR covers only min(key.length, secret.length) bytes; for example, a 48-byte
                // key with a 32-byte secret keeps its last 16 bytes unmasked.
                for (int i = 0; (i < key.length && i < secret.length); i++) {
                    key[i] = (byte) (key[i] ^ secret[i]);
                }

            } catch (Throwable t) {
                throw new DOFSecurityException(402, "Encryption failure.", t);
            }
            // The stage is set only after every step has succeeded, so a failed update leaves
            // stage 2 and a later update is still accepted.
            stage = 1;
        }
    }

    /**
     * Uses no fields and takes no lock. For a 192-byte block, the last 32 bytes start at offset
     * 160, the same bytes setPrivateStorage stores as secret.
     */
    public byte[] getSharedSecret(byte[] storage) throws DOFSecurityException {
        if (storage == null) {
            throw new IllegalArgumentException("privateStorage == null");
        }
        if (storage.length != 192) {
            throw new DOFSecurityException("SRP6Storage: Private storage invalid.");
        }
        byte[] s = new byte[32];
        System.arraycopy(storage, storage.length-32, s, 0, 32);
        return s;
    }
}
