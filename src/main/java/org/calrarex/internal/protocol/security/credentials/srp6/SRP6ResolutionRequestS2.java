/*
 * Carries the password-credential (type 2) stage 2 resolution request, which holds an
 * authentication identity and the client value A, and moves it between object and wire form. One
 * constructor builds it from values and the other decodes it from a packet. marshal and getBytes
 * encode it, and getCredentialStorage starts the SRP6 storage from the same identity and A.
 */
package org.calrarex.internal.protocol.security.credentials.srp6;

import org.calrarex.internal.protocol.security.credentials.AuthenticatorCredentialStorage;
import org.calrarex.internal.protocol.security.credentials.ResolutionRequest;
import org.calrarex.internal.util.BufferedPacket;
import org.calrarex.oal.DOFErrorException;
import org.calrarex.oal.DOFMarshalContext;
import org.calrarex.oal.DOFMarshalException;
import org.calrarex.oal.DOFObjectID;
import org.calrarex.oal.DOFPacket;

/**
 * First SRP6 resolution request (stage 2): identity followed by the client public value A [128].
 */
public final class SRP6ResolutionRequestS2 implements ResolutionRequest {
    private final DOFObjectID.Authentication identity;
    private final byte[] A;

    public SRP6ResolutionRequestS2(final DOFObjectID.Authentication identity, byte[] A) {
        super();
        // A is copied so that later changes to the caller's array do not reach this request.
        final byte[] localA = new byte[A.length];
        System.arraycopy(A, 0, localA, 0, A.length);

        this.identity = identity;
        this.A = localA;
    }

    /**
     * Reads type, stage, a length covering identity plus A, the identity bytes, then the 128 A
     * bytes.
     */
    public SRP6ResolutionRequestS2(DOFMarshalContext context,
                                   Object meta,
                                   DOFPacket pkt) throws DOFMarshalException {
        super();
        final BufferedPacket bp = BufferedPacket.getBufferedPacket(pkt);
        final short type = bp.getCompressedShort();
        if (type != 2) {
            throw new DOFMarshalException("SRP6ResolutionRequestS2: credential type is not password.", null);
        }
        final int stage = bp.getByte();
        if (stage != 2) {
            throw new DOFMarshalException("SRP6ResolutionRequestS2: stage is not 2.", null);
        }
        // The length counts identity and A together, and the identity takes what is left after 128
        // bytes: a length of 160 gives a 32-byte identity. A length of exactly 128 leaves an empty
        // identity, and anything shorter is rejected.
        final int length = bp.getCompressed3Byte();
        if (length < 128) {
            throw new DOFMarshalException("SRP6ResolutionRequestS2: length is shorter than A.", null);
        }
        this.identity = DOFObjectID.Authentication.create(bp.getByteArray(length - 128));
        this.A = bp.getByteArray(128);
    }

    public void marshal(DOFMarshalContext context, Object meta, DOFPacket pkt) throws DOFMarshalException {
        final BufferedPacket bp = BufferedPacket.getBufferedPacket(pkt);

        final byte[] authId = identity.getBytes();
        // The length is taken from the actual array sizes, matching the identity-plus-A count that
        // the decoding constructor reads back.
        final int length = authId.length + A.length;
        // Reverse of the read order.
        bp.putByteArray(A);
        bp.putByteArray(authId);
        bp.putCompressed3Byte(length);
        bp.putByte((byte) 2);
        bp.putCompressedShort((short) 2);
    }

    public byte[] getBytes() {
        final BufferedPacket bp = new BufferedPacket();
        try {
            marshal(DOFMarshalContext.COMMAND, null, bp);
        } catch (DOFErrorException e) {
            // A marshalling failure yields null rather than an exception, so callers must check
            // the result.
            return null;
        }
        return bp.readByteArray();
    }

    public byte[] getSecurityNodeIdentifier() {
        return identity.getBytes();
    }

    /**
     * Each call builds a new storage around this request's A; it opens the exchange that the
     * stage 1 request continues.
     */
    public AuthenticatorCredentialStorage getCredentialStorage() {
        return new SRP6Storage(identity, A);
    }

    /**
     * Always true: this request opens the resolution exchange.
     */
    public boolean isInitial() {
        return true;
    }
}
