/*
 * Holds the password-credential (type 2) stage 1 resolution response: a 32-byte proof validB, a
 * 32-byte encrypted key, and a domain that is never marshalled. The decoding constructor reads a
 * fixed 64-byte body and takes the domain from its meta argument. The value constructor and the
 * getters copy the arrays, so each instance keeps its own bytes and callers cannot change them.
 * marshal and getBytes produce the wire form.
 */
package org.calrarex.internal.protocol.security.credentials.srp6;

import org.calrarex.internal.protocol.security.credentials.ResolutionResponse;
import org.calrarex.internal.util.BufferedPacket;
import org.calrarex.oal.DOFErrorException;
import org.calrarex.oal.DOFMarshalContext;
import org.calrarex.oal.DOFMarshalException;
import org.calrarex.oal.DOFObjectID;
import org.calrarex.oal.DOFPacket;

/**
 * Last SRP6 resolution response (stage 1): the authenticator proof validB [32] and the shared
 * secret encrypted under K [32]. The domain is not on the wire.
 */
public final class SRP6ResolutionResponseS1 implements ResolutionResponse {
    private final DOFObjectID.Domain domain;
    private final byte[] validB;
    private final byte[] key;

    public SRP6ResolutionResponseS1(final DOFObjectID.Domain domain, byte[] validB, byte[] key) {
        super();
        final byte[] localValidB = new byte[validB.length];
        final byte[] localKey = new byte[key.length];

        System.arraycopy(validB, 0, localValidB, 0, validB.length);
        System.arraycopy(key, 0, localKey, 0, key.length);

        this.domain = domain;
        this.validB = localValidB;
        this.key = localKey;
    }

    public SRP6ResolutionResponseS1(DOFMarshalContext context,
                                    Object meta,
                                    DOFPacket pkt) throws DOFMarshalException {
        super();
        final BufferedPacket bp = BufferedPacket.getBufferedPacket(pkt);
        final short type = bp.getCompressedShort();
        if (type != 2) {
            throw new DOFMarshalException("SRP6ResolutionResponseS1: credential type is not password.", null);
        }
        final int stage = bp.getByte();
        if (stage != 1) {
            throw new DOFMarshalException("SRP6ResolutionResponseS1: stage is not 1.", null);
        }
        final int length = bp.getCompressed3Byte();
        // Any other length is rejected, so the body is always read as 32 bytes of validB followed
        // by 32 bytes of key.
        if (length != 64) {
            throw new DOFMarshalException("SRP6ResolutionResponseS1: Length must be 64.", null);
        }
        this.validB = bp.getByteArray(32);
        this.key = bp.getByteArray(32);

        // The domain does not come from the packet: a Domain passed as meta is used, and anything
        // else, null included, gives DOMAIN_BROADCAST.
        if (meta != null && (meta instanceof DOFObjectID.Domain)) {
            this.domain = (DOFObjectID.Domain) meta;
        } else this.domain = DOFObjectID.DOMAIN_BROADCAST;
    }

    public void marshal(DOFMarshalContext context, Object meta, DOFPacket pkt) throws DOFMarshalException {
        final BufferedPacket bp = BufferedPacket.getBufferedPacket(pkt);

        // Written in reverse of the read order, with the length taken from the array sizes. The
        // decoder accepts the result only when the two arrays total 64 bytes, and it splits them
        // back as 32 and 32.
        final int length = validB.length + key.length;
        bp.putByteArray(key);
        bp.putByteArray(validB);
        bp.putCompressed3Byte(length);
        bp.putByte((byte) 1);
        bp.putCompressedShort((short) 2);
    }

    public byte[] getBytes() {
        final BufferedPacket bp = new BufferedPacket();
        try {
            marshal(DOFMarshalContext.COMMAND, null, bp);
        } catch (DOFErrorException e) {
            // A marshalling failure returns null instead of throwing.
            return null;
        }
        return bp.readByteArray();
    }

    public DOFObjectID.Domain getDomainID() {
        return this.domain;
    }

    public byte[] getValidB() {
        // Returns a copy so that the caller cannot alter this response.
        byte[] localValidB = new byte[validB.length];
        System.arraycopy(validB, 0, localValidB, 0, validB.length);
        return localValidB;
    }

    public byte[] getKey() {
        byte[] localKey = new byte[key.length];
        System.arraycopy(key, 0, localKey, 0, key.length);
        return localKey;
    }

    public int getStage() {
        return 1;
    }
}
