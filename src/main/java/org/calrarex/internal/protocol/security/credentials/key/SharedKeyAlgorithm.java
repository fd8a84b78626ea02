/*
 * Builds and checks the proofs of the shared-key exchange. The A proof authenticates a requester
 * nonce under the key. The B proof authenticates both nonces plus a domain, which binds a
 * responder's answer to the request and to the domain it names. validate recomputes B and compares
 * it with what arrived.
 */
package org.calrarex.internal.protocol.security.credentials.key;

import java.util.Arrays;

import org.calrarex.internal.protocol.security.AuthenticationException;
import org.calrarex.internal.protocol.security.EncryptionUtil;
import org.calrarex.oal.DOFObjectID;

public final class SharedKeyAlgorithm {
    static byte[] computeValidA(byte[] key, byte[] messageA) {
        // Sized for an 8-byte message followed by a 32-byte HMAC-SHA256 tag; the tag is placed
        // right after however many message bytes were copied.
        byte[] validA = new byte[40];
        byte[] auth = EncryptionUtil.hmac_SHA256(key, null, messageA, 0, messageA.length, null, 0, 0, null, 0, 0, null);
        System.arraycopy(messageA, 0, validA, 0, messageA.length);
        System.arraycopy(auth, 0, validA, messageA.length, auth.length);
        return validA;
    }

    static byte[] computeValidB(byte[] key, byte[] messageA, byte[] messageB, DOFObjectID.Domain domainID) {
        // The domain bytes are part of the tag input, so the same nonces with a different domain
        // give a different B.
        byte[] validB = new byte[40];
        byte[] auth = EncryptionUtil.hmac_SHA256(key, null, messageA, 0, messageA.length, messageB, 0, messageB.length, null, 0, 0, domainID.getBytes());
        System.arraycopy(messageB, 0, validB, 0, messageB.length);
        System.arraycopy(auth, 0, validB, messageB.length, auth.length);
        return validB;
    }

    static void validate(byte[] key, byte[] messageA, byte[] validA, byte[] validB, DOFObjectID.Domain domainID) throws AuthenticationException {
        // The first 8 bytes of validB are the responder's message. Recomputing B from them and
        // comparing the whole array means any change to message, tag or domain ends in the
        // authentication error.
        byte[] messageB = new byte[8];
        System.arraycopy(validB, 0, messageB, 0, messageB.length);
        byte[] temp = SharedKeyAlgorithm.computeValidB(key, messageA, messageB, domainID);
        if (!Arrays.equals(temp, validB)) {
            throw new AuthenticationException(805306370, "Failure validating shared key");
        }
    }
}
