/*
 * A security mode layer that puts a fixed four-byte config block and a four-byte request on the
 * wire and otherwise acts as a pass-through. seal and unseal leave packets untouched, the key and
 * state methods store nothing and return null or -1, and the readiness checks report true at once.
 * The marshal block {2, 0x60, 0, 0} fits the layout SecurityModeBase parses: config code 2,
 * application id 0x6000 (APPID_V1) and zero value bytes. checkRequest answers some requests by
 * writing this layer's own request into the reply.
 */
package org.calrarex.internal.protocol.security.mode;

import java.util.HashMap;
import java.util.Map;

import org.calrarex.internal.core.Router;
import org.calrarex.internal.protocol.ConnectionStack;
import org.calrarex.internal.protocol.EPSException;
import org.calrarex.internal.protocol.PacketData;
import org.calrarex.internal.protocol.SecurityModeLayer;
import org.calrarex.internal.util.BufferedPacket;
import org.calrarex.oal.DOFAddress;
import org.calrarex.oal.DOFConnectionStack;
import org.calrarex.oal.DOFMarshalContext;
import org.calrarex.oal.DOFMarshalException;
import org.calrarex.oal.DOFPacket;
import org.calrarex.oal.security.DOFCipher;
import org.calrarex.oal.security.DOFSecurityException;

public final class DefaultTransportMode extends SecurityModeBase implements SecurityModeLayer {

    /**
     * Written by writeRequest, and appears in the config block as the bytes 0x60, 0x00.
     */
    public static final short APPID_V1 = 0x6000;


    public SecurityModeLayer create() throws DOFSecurityException {
        // Yields no new layer, so callers of create receive null.
        return null;
    }


    @Override
    public void marshal(DOFMarshalContext context, Object meta, DOFPacket pkt) throws DOFMarshalException {
        // The packet must be a BufferedPacket, or the cast throws ClassCastException.
        BufferedPacket bk = (BufferedPacket) pkt;
        // The volatile field is read once into a local. If two threads race, each builds the same
        // four bytes, so either write leaves wire correct.
        byte[] w = wire;
        if (w == null) {
            w = new byte[4];
            w[0] = 2;
            w[1] = 0x60;
            w[2] = 0;
            w[3] = 0;
            wire = w;
        }
        bk.putByteArray(w);
    }

    @Override
    public void unmarshal(DOFMarshalContext context, Object meta, DOFPacket pkt) throws DOFMarshalException {
        // Drops meta; the base class fills configBlock and wire from the packet.
        super.unmarshal(context, null, pkt);
    }

    public void writeRequest(short domain, DOFConnectionStack connections, DOFPacket pkt) {
        BufferedPacket bk = (BufferedPacket) pkt;
        // The request is a zero byte, APPID_V1 and then 2, the attribute code. domain and
        // connections are not used, which lets getBytes pass 0 and null.
        bk.putByte((byte) 0);
        bk.putShort(APPID_V1);
        bk.putByte((byte) 2);
    }


    public void checkRequest(short domain, DOFConnectionStack connections, DOFPacket request, DOFPacket reply) {
        BufferedPacket bk = (BufferedPacket) request;
        // A reply is written only when the request's first byte is nonzero; a request that starts
        // with 0, such as the one writeRequest produces, leaves the reply untouched.
        if (bk.readByte(0) != 0) {
            writeRequest(domain, connections, reply);
        }
    }


    @Override
    public byte[] getBytes() {
        BufferedPacket bk = new BufferedPacket();
        writeRequest((short) 0, null, bk);
        return bk.readByteArray();
    }

    protected boolean isModeConfiguredSame(byte[] packet) throws DOFSecurityException {
        // Each of these hooks accepts any value block, so in the base class's isConfiguredSame,
        // isUpdatable and update only the application id test decides, and modeUpdate changes
        // nothing.
        return true;
    }

    protected boolean isModeUpdatable(byte[] packet) throws DOFSecurityException {
        return true;
    }

    protected void modeUpdate(byte[] packet) throws DOFSecurityException {
    }

    /**
     * Neither unseal nor seal alters the pdu, and both ignore maxlen.
     */
    public void unseal(PacketData pdu, int maxlen) throws DOFSecurityException {

    }

    public void seal(PacketData pdu, int maxlen) throws DOFSecurityException {
    }

    public boolean isMultipointSealValid(PacketData pdu) throws DOFSecurityException {
        return true;
    }

    public void setManagerReady(boolean ready) {
    }

    public void setKey(byte[] key, byte[] storageKey, boolean peerForConfiguration) throws DOFSecurityException {
    }


    public byte[] setKey(byte[] key) throws DOFSecurityException {
        return null;
    }

    public void setOwnKeyState(boolean isMe) {
    }

    public void promoteKey(byte[] targetKey, short credentialType) {
    }

    public byte[] getState(boolean isPacketInfoRequestor) throws DOFSecurityException {
        return null;
    }

    public byte[] getState(boolean isPacketInfoRequestor, DOFAddress address) throws DOFSecurityException {
        return null;
    }

    public void removeState() {
    }

    public void removeState(DOFAddress address) {
    }

    public void setNodeState(DOFAddress addr, byte[] storageKey) throws DOFSecurityException {
    }

    public int getStateTimeExpiration() {
        // Both state expiration getters return -1.
        return -1;
    }

    public int getStatePacketExpiration() {
        return -1;
    }

    public byte[] getKey(boolean peerForConfiguration) throws DOFSecurityException {
        return null;
    }

    /**
     * Returns at once, consistent with isReady always reporting true.
     */
    public void waitReady(int seconds) {
    }

    public boolean isReady() {
        return true;
    }


    public boolean providesEncryption() {
        return true;
    }

    public boolean providesAuthentication() {
        return true;
    }

    public void recv(short domainID, PacketData data) throws EPSException {
    }


    public int getAttributeCode() {
        return 2;
    }


    public void modifyRequest(short domainID, DOFConnectionStack connections, DOFPacket packet) {
    }


    public boolean isTEPFamily(short domain) {
        return false;
    }


    public boolean isOAPFamily(short domain) {
        return false;
    }


    public boolean isCCMFamily(short domain) {
        return true;
    }


    public boolean isTRPFamily(short domain) {
        return false;
    }


    public Map<Class<? extends Router>, Object> getRouters() {
        // A new empty map on each call, so changes a caller makes are not seen by later callers.
        return new HashMap<Class<? extends Router>, Object>();
    }

    public void init(ConnectionStack openConnectionStack) throws EPSException {
    }

    public void destroy() {
    }

    public void recv(PacketData pdu) throws EPSException {
    }

    public void send(PacketData pdu) throws EPSException {
    }

    public void run() {
    }

    public byte getCurrentKeyPeriod() {
        return 0;
    }

    public boolean isPeriodExpired(byte oldPeriod) {
        // The current period is always 0, and any other period counts as expired:
        // isPeriodExpired(1) is true and isPeriodExpired(0) is false.
        return oldPeriod != 0;
    }


    public DOFCipher.Strength getStrength() {
        return null;
    }


    public int getMACSize() {
        return 0;
    }


    public boolean isEncrypt() {
        return false;
    }


    public DOFCipher.Algorithm getAlgorithm() {
        return null;
    }
}
