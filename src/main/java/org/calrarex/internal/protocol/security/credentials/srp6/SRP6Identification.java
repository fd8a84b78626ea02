package org.calrarex.internal.protocol.security.credentials.srp6;

import org.calrarex.internal.protocol.security.credentials.Identification;
import org.calrarex.internal.util.BufferedPacket;
import org.calrarex.oal.DOFMarshalContext;
import org.calrarex.oal.DOFMarshalException;
import org.calrarex.oal.DOFObjectID;
import org.calrarex.oal.DOFPacket;
import org.calrarex.oal.security.DOFSecurityException;

/**
 * Public identity and domain of password credentials; neither the password nor any SRP6 value is
 * held or marshalled.
 */
public final class SRP6Identification implements Identification {
    private final DOFObjectID.Authentication identity;
    private final DOFObjectID.Domain domainID;

    public SRP6Identification(final DOFObjectID.Authentication identity, final DOFObjectID.Domain domain) {
        if (domain == null) {
            throw new IllegalArgumentException("domainID == null");
        }
        if (identity == null) {
            throw new IllegalArgumentException("identity == null");
        }
        this.identity = identity;
        this.domainID = domain;
    }

    /**
     * Reads type 2, stage 0 and the identity. The domain is not in the packet: it comes from
     * metaData when that is a Domain, otherwise broadcast.
     */
    public SRP6Identification(DOFMarshalContext context, Object metaData, DOFPacket packet) throws DOFMarshalException {
        final BufferedPacket bp = BufferedPacket.getBufferedPacket(packet);
        final short type = bp.getCompressedShort();
        if (type != 2) {
            throw new DOFMarshalException("SRP6Identification: credential type is not password.", null);
        }
        final int stage = bp.getByte();
        if (stage != 0) {
            throw new DOFMarshalException("SRP6Identification: stage is not 0.", null);
        }
        this.identity = DOFObjectID.Authentication.create(bp.getOID());
        if (metaData != null && metaData instanceof DOFObjectID.Domain) {
            this.domainID = (DOFObjectID.Domain) metaData;
        } else {
            this.domainID = DOFObjectID.DOMAIN_BROADCAST;
        }
    }

    @Override
    public DOFObjectID.Authentication getIdentity() {
        return this.identity;
    }

    @Override
    public DOFObjectID.Domain getDomainID() {
        return this.domainID;
    }

    @Override
    public short getType() {
        return 2;
    }

    @Override
    public void marshal(DOFMarshalContext context, Object metaData, DOFPacket packet) throws DOFMarshalException {
        final BufferedPacket bp = BufferedPacket.getBufferedPacket(packet);
        // Reverse of the read order; the domain is not written.
        bp.putOID(this.identity);
        bp.putByte(0);
        bp.putCompressedShort((short) 2);
    }

    /**
     * Private storage is s [32], v [128] and the secret [32], as SRP6Credentials.getPrivateStorage
     * builds it; the secret is its last 32 bytes.
     */
    @Override
    public byte[] getSharedSecret(byte[] privateStorage) throws DOFSecurityException {
        if (privateStorage == null) {
            throw new IllegalArgumentException("privateStorage == null");
        }
        if (privateStorage.length != 192) {
            throw new DOFSecurityException("SRP6Identification: Private storage invalid.");
        }
        final byte[] secret = new byte[32];
        System.arraycopy(privateStorage, privateStorage.length - 32, secret, 0, 32);
        return secret;
    }

    @Override
    public String toString() {
        // Format is identity|domain|password|-1.
        StringBuilder sb = new StringBuilder();
        sb.append(this.identity);
        sb.append('|');
        sb.append(this.domainID);
        sb.append("|password|");
        sb.append(-1);
        return sb.toString();
    }
}
