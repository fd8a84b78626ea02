package org.calrarex.internal.protocol.security.credentials.srp6;

import org.calrarex.internal.protocol.security.credentials.AuthenticatorCredentialStorage;
import org.calrarex.internal.protocol.security.credentials.ResolutionRequest;
import org.calrarex.internal.util.BufferedPacket;
import org.calrarex.oal.DOFErrorException;
import org.calrarex.oal.DOFMarshalContext;
import org.calrarex.oal.DOFMarshalException;
import org.calrarex.oal.DOFPacket;

/**
 * Second SRP6 resolution request (stage 1): the client proof validA [32]. It continues the
 * exchange opened by the stage 2 request, so it names no node and builds no storage; the
 * authenticator feeds it to the storage of the first stage through SRP6Storage.update.
 */
public final class SRP6ResolutionRequestS1 implements ResolutionRequest {
    private final byte[] validA;

    public SRP6ResolutionRequestS1(byte[] validA) {
        super();
        final byte[] localValidA = new byte[validA.length];
        System.arraycopy(validA, 0, localValidA, 0, validA.length);
        this.validA = localValidA;
    }

    public SRP6ResolutionRequestS1(DOFMarshalContext context,
                                   Object meta,
                                   DOFPacket pkt) throws DOFMarshalException {
        super();
        final BufferedPacket bp = BufferedPacket.getBufferedPacket(pkt);
        final short type = bp.getCompressedShort();
        if (type != 2) {
            throw new DOFMarshalException("SRP6ResolutionRequestS1: credential type is not password.", null);
        }
        final int stage = bp.getByte();
        if (stage != 1) {
            throw new DOFMarshalException("SRP6ResolutionRequestS1: stage is not 1.", null);
        }
        final int length = bp.getCompressed3Byte();
        if (length != 32) {
            throw new DOFMarshalException("SRP6ResolutionRequestS1: Length must be 32.", null);
        }
        this.validA = bp.getByteArray(32);
    }

    public void marshal(DOFMarshalContext context, Object meta, DOFPacket pkt) throws DOFMarshalException {
        final BufferedPacket bp = BufferedPacket.getBufferedPacket(pkt);

        bp.putByteArray(validA);
        bp.putCompressed3Byte(validA.length);
        bp.putByte((byte) 1);
        bp.putCompressedShort((short) 2);
    }

    public byte[] getBytes() {
        final BufferedPacket bp = new BufferedPacket();
        try {
            marshal(DOFMarshalContext.COMMAND, null, bp);
        } catch (DOFErrorException e) {
            return null;
        }
        return bp.readByteArray();
    }

    public byte[] getValidA() {
        final byte[] localValidA = new byte[validA.length];
        System.arraycopy(validA, 0, localValidA, 0, validA.length);
        return localValidA;
    }

    /**
     * The stage 1 request carries no identity; the node was named by the stage 2 request.
     */
    public byte[] getSecurityNodeIdentifier() {
        return null;
    }

    /**
     * The storage is the one built for the stage 2 request, so none is built here.
     */
    public AuthenticatorCredentialStorage getCredentialStorage() {
        return null;
    }

    public boolean isInitial() {
        return false;
    }
}
