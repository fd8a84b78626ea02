/*
 * Holds a value B and a value s together with a domain, and moves them to and from packets. The
 * first constructor copies caller arrays. The parsing constructor reads a compressed type 2, a
 * stage byte 2 and a compressed length 160, then 128 bytes of B and 32 of s, and rejects any other
 * header. marshal writes the same fields, and getBytes runs marshal into a fresh buffer to obtain
 * the encoded bytes. The getters hand out copies, so callers cannot change the held arrays.
 */
package org.calrarex.internal.protocol.security.credentials.srp6;

import org.calrarex.internal.protocol.security.credentials.ResolutionResponse;
import org.calrarex.internal.util.BufferedPacket;
import org.calrarex.oal.DOFErrorException;
import org.calrarex.oal.DOFMarshalContext;
import org.calrarex.oal.DOFMarshalException;
import org.calrarex.oal.DOFObjectID;
import org.calrarex.oal.DOFPacket;

public final class SRP6ResolutionResponseS2 implements ResolutionResponse {
    private final DOFObjectID.Domain domain;
    private final byte[] B;
    private final byte[] s;

    public SRP6ResolutionResponseS2(final DOFObjectID.Domain domain, byte[] B, byte[] s) {
        super();
        // The copies keep later changes to the caller's arrays out of this response; lengths are
        // not checked here, so B and s of any size are kept as given.
        final byte[] localB = new byte[B.length];
        final byte[] locals = new byte[s.length];

        System.arraycopy(B, 0, localB, 0, B.length);
        System.arraycopy(s, 0, locals, 0, s.length);


        this.domain = domain;
        this.B = localB;
        this.s = locals;
    }


    public SRP6ResolutionResponseS2(DOFMarshalContext context,
                                    Object meta,
                                    DOFPacket pkt) throws DOFMarshalException {
        super();
        final BufferedPacket bp = BufferedPacket.getBufferedPacket(pkt);
        final short type = bp.getCompressedShort();
        if (type != 2) {
            throw new DOFMarshalException("SRP6ResolutionResponseS2: credential type is not key.", null);
        }
        final byte stage = (byte) bp.getByte();
        if (stage != 2) {
            throw new DOFMarshalException("SRP6ResolutionResponseS2: stage is not 1.", null);
        }
        final int length = bp.getCompressed3Byte();
        // 160 is the 128 bytes of B plus the 32 bytes of s read just below.
        if (length != 160) {
            throw new DOFMarshalException("SRP6ResolutionResponseS2: Length must be 160.", null);
        }
        this.B = bp.getByteArray(128);
        this.s = bp.getByteArray(32);

        // The domain does not travel in the packet; it comes from meta when meta is a Domain
        // (instanceof is false for null), otherwise DOMAIN_BROADCAST.
        if (meta != null && (meta instanceof DOFObjectID.Domain)) {
            this.domain = (DOFObjectID.Domain) meta;
        } else this.domain = DOFObjectID.DOMAIN_BROADCAST;
    }

    public void marshal(DOFMarshalContext context, Object meta, DOFPacket pkt) throws DOFMarshalException {
        final BufferedPacket bp = BufferedPacket.getBufferedPacket(pkt);

        // The length is the sum of the held arrays, so it equals the 160 the parser demands only
        // when B is 128 bytes and s is 32.
        final int length = B.length + s.length;
        // Puts are issued last field first: s, B, length, stage 2, then type 2, the reverse of the
        // order the parsing constructor reads them.
        bp.putByteArray(s);
        bp.putByteArray(B);
        bp.putCompressed3Byte(length);
        bp.putByte((byte) 2);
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

    public DOFObjectID.Domain getDomainID() {
        return this.domain;
    }

    public byte[] getB() {
        byte[] localb = new byte[B.length];
        System.arraycopy(B, 0, localb, 0, B.length);
        return localb;
    }

    public byte[] gets() {
        byte[] locals = new byte[s.length];
        System.arraycopy(s, 0, locals, 0, s.length);
        return locals;
    }


    /**
     * Fixed at 2, the same value marshal writes as the stage byte and the parser requires.
     */
    public int getStage() {
        return 2;
    }
}
