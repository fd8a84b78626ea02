/*
 * Describes a shared-key credential to a peer by identity and domain. Only the identity travels in
 * the packet, together with stage 0 and type 1; the receiving side learns the domain through
 * metaData and falls back to the broadcast domain. getSharedSecret treats private storage as the
 * key itself once its 32-byte length checks out.
 */
package org.calrarex.internal.protocol.security.credentials.key;

import org.calrarex.internal.protocol.security.credentials.Identification;
import org.calrarex.internal.util.BufferedPacket;
import org.calrarex.oal.DOFErrorException;
import org.calrarex.oal.DOFMarshalContext;
import org.calrarex.oal.DOFMarshalException;
import org.calrarex.oal.DOFObjectID;
import org.calrarex.oal.DOFPacket;
import org.calrarex.oal.security.DOFSecurityException;

public final class SharedKeyIdentification
        implements Identification {
    private final DOFObjectID.Authentication identity;
    private final DOFObjectID.Domain domainID;

    public SharedKeyIdentification(DOFObjectID.Authentication identity, DOFObjectID.Domain domain) {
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
     * Parses the form marshal writes: type 1, stage 0, identity. The domain is not in the packet:
     * a Domain passed as metaData is used, and any other or null metaData gives the broadcast
     * domain.
     */
    public SharedKeyIdentification(DOFMarshalContext marshalContext, Object metaData, DOFPacket packet) throws DOFMarshalException {
        BufferedPacket bufferedPacket = BufferedPacket.getBufferedPacket(packet);
        short second = bufferedPacket.getCompressedShort();
        if (second != 1) {
            throw new DOFMarshalException("SharedKeyIdentification: credential type is not key.", null);
        }
        int stage = bufferedPacket.getByte();
        if (stage != 0) {
            throw new DOFMarshalException("SharedKeyIdentification: stage is not 0.", null);
        }
        this.identity = DOFObjectID.Authentication.create(bufferedPacket.getOID());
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

    /**
     * Uses the COMMAND context, though marshal writes the same bytes whatever the context.
     */
    public byte[] getBytes() {
        BufferedPacket bufferedPacket = new BufferedPacket();
        try {
            this.marshal(DOFMarshalContext.COMMAND, null, bufferedPacket);
        } catch (DOFErrorException doe) {
            return null;
        }
        return bufferedPacket.readByteArray();
    }

    @Override
    public void marshal(DOFMarshalContext marshalContext, Object metaData, DOFPacket packet) throws DOFMarshalException {
        BufferedPacket bufferedPacket = BufferedPacket.getBufferedPacket(packet);
        bufferedPacket.putOID(this.identity);
        bufferedPacket.putByte(0);
        bufferedPacket.putCompressedShort((short) 1);
    }

    @Override
    public byte[] getSharedSecret(byte[] privateStorage) throws DOFSecurityException {
        if (privateStorage == null) {
            throw new IllegalArgumentException("privateStorage == null");
        }
        if (privateStorage.length != 32) {
            throw new DOFSecurityException("SharedKeyStorage: Private storage invalid.");
        }
        return privateStorage;
    }

    @Override
    public short getType() {
        return 1;
    }

    @Override
    public DOFObjectID.Domain getDomainID() {
        return this.domainID;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append(this.identity);
        sb.append('|');
        sb.append(this.domainID);
        sb.append("|key|");
        sb.append(-1);
        return sb.toString();
    }

    @Override
    public int hashCode() {
        int result = 1;
        result = 31 * result + this.domainID.hashCode();
        return 31 * result + this.identity.hashCode();
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if (this.getClass() != obj.getClass()) {
            return false;
        }
        SharedKeyIdentification other = (SharedKeyIdentification) obj;
        if (!this.domainID.equals(other.domainID)) {
            return false;
        }
        return this.identity.equals(other.identity);
    }
}
