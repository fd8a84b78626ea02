/*
 * A base for security mode layers that keeps the received config block and wire bytes and parses
 * attribute blocks for comparison and update. unmarshal fills configBlock and wire, and isSameAs
 * compares configBlock with another layer's. isConfiguredSame, isUpdatable and update each parse a
 * block with parseAttributeBlock, test its application id against appID, and then pass the value
 * bytes to the subclass hooks. Connection flags are volatile fields set through setMultipoint and
 * setInitiator; the remaining abstract methods are the layer operations each subclass supplies.
 */
package org.calrarex.internal.protocol.security.mode;

import java.util.Arrays;
import java.util.Map;

import org.calrarex.internal.core.Router;
import org.calrarex.internal.protocol.ConnectionStack;
import org.calrarex.internal.protocol.EPSException;
import org.calrarex.internal.protocol.PacketData;
import org.calrarex.internal.protocol.SecurityModeLayer;
import org.calrarex.internal.util.BufferedPacket;
import org.calrarex.oal.DOFAddress;
import org.calrarex.oal.DOFConnection;
import org.calrarex.oal.DOFConnectionStack;
import org.calrarex.oal.DOFErrorException;
import org.calrarex.oal.DOFMarshalContext;
import org.calrarex.oal.DOFMarshalException;
import org.calrarex.oal.DOFPacket;
import org.calrarex.oal.security.DOFSecurityException;
import org.calrarex.oal.security.DOFSecurityMode;

public abstract class SecurityModeBase extends DOFSecurityMode.CCM implements SecurityModeLayer {
    /**
     * The encoded block that subclasses write in marshal; it is volatile so that a replacement
     * made on one thread is seen by others.
     */
    protected volatile byte[] wire;
    /**
     * Compared against the id parsed from a block. Nothing in this class assigns it, so subclasses
     * supply it.
     */
    protected int appID;
    /**
     * Everything after the first byte of the last unmarshalled packet. It is null until unmarshal
     * runs, and isSameAs compares it.
     */
    private volatile byte[] configBlock;
    protected  volatile boolean isStreamConnection = false;
    protected volatile boolean isMultipointConnection = false;
    protected volatile boolean isHub = false;
    protected volatile boolean isPoint = false;
    protected volatile boolean isConnectionInitiator = false;

    public void unmarshal(DOFMarshalContext context, Object meta, DOFPacket packet) throws DOFMarshalException {
        BufferedPacket bp = (BufferedPacket) packet;
        // The packet must be a BufferedPacket. configBlock takes length minus 1 bytes starting at
        // index 1; an empty packet gives a size of -1, and the array allocation throws.
        int cfgSize = bp.length() - 1;
        configBlock = new byte[cfgSize];
        bp.readByteArray(1, cfgSize, configBlock);
        // wire takes the 4 header bytes plus the value length held at index 3; for the block {2,
        // 0x60, 0, 0} that is 4 bytes.
        wire = bp.getByteArray(4 + bp.readByte(3));
    }

    public boolean isConfiguredSame(byte[] attributeValue) throws DOFSecurityException {
        try {
            // Parse errors, hook exceptions and a null argument's NullPointerException are all
            // rethrown as a 402 "config block parse error" with the cause's message appended.
            modeAttributes ma = parseAttributeBlock(attributeValue);
            // When the ids differ, the check short-circuits and the subclass hook is not called.
            return appID == ma.appID && isModeConfiguredSame(ma.valueData);
        } catch (Exception e) {
            throw new DOFSecurityException(402, "config block parse error" + e.getMessage(), e);
        }

    }

    public boolean isUpdatable(byte[] attributeValue) throws DOFSecurityException {
        try {
            modeAttributes ma = parseAttributeBlock(attributeValue);
            return appID == ma.appID && isModeUpdatable(ma.valueData);
        } catch (Exception e) {
            throw new DOFSecurityException(402, "config block parse error" + e.getMessage(), e);
        }
    }

    public void update(byte[] attributeValue) throws DOFSecurityException {
        try {
            modeAttributes ma = parseAttributeBlock(attributeValue);
            if (appID != ma.appID) {
                // Thrown inside the try, so callers receive it wrapped as the 402 parse error from
                // the catch below.
                throw new DOFSecurityException("Cannot update() across different security mode types");
            } else {
                modeUpdate(ma.valueData);
            }

        } catch (Exception e) {
            throw new DOFSecurityException(402, "config block parse error" + e.getMessage(), e);
        }
    }

    abstract protected boolean isModeConfiguredSame(byte[] attributeValue) throws DOFSecurityException;

    abstract protected boolean isModeUpdatable(byte[] attributeValue) throws DOFSecurityException;

    abstract protected void modeUpdate(byte[] attributeValue) throws DOFSecurityException;

    abstract public byte[] getBytes();


    // Block layout: config code, 2-byte application id, value length, value bytes.
    private static modeAttributes parseAttributeBlock(byte[] attr) throws DOFSecurityException {
        if (attr.length < 4) throw new DOFSecurityException("short config block");
        if (attr[0] != 2) throw new DOFSecurityException("bad config code");

        modeAttributes ma = new modeAttributes();
        // The high byte is shifted up and OR'd with the unsigned low byte; for example, 0x60 and
        // 0x00 give 0x6000.
        ma.appID = attr[1] << 8 | (attr[2] & 0xFF);

        // The value length at index 3 is read unsigned, from 0 to 255. If fewer bytes follow,
        // arraycopy throws and callers wrap the exception; bytes beyond that length are ignored.
        ma.valueData = new byte[attr[3] & 0xFF];
        System.arraycopy(attr, 4, ma.valueData, 0, attr[3] & 0xFF);
        return ma;
    }

    public int getRemoteDomainIdentifier() {
        return -1;
    }

    public boolean isSameAs(SecurityModeLayer securityModeLayer) {
        // The other layer must be a SecurityModeBase, or the cast throws. Two layers that have
        // never been unmarshalled both hold null and count as the same.
        return Arrays.equals(configBlock,((SecurityModeBase)securityModeLayer).configBlock);
    }

    public void setMultipoint(boolean ismultipoint) {
        this.isMultipointConnection = ismultipoint;
    }

    public void setInitiator(final DOFConnection.Direction direction) {
        // Only OUTBOUND marks this side as initiator; any other direction, null included, gives
        // false.
        this.isConnectionInitiator = direction == DOFConnection.Direction.OUTBOUND ? true : false;
    }

    abstract public void recv(PacketData pdu) throws EPSException ;

    abstract public void recv(short domain, PacketData pdu) throws EPSException ;

    abstract public void writeRequest(short domain, DOFConnectionStack connections, DOFPacket packet);

    abstract public void modifyRequest(short domainID, DOFConnectionStack connections, DOFPacket packet);

    abstract public boolean isTEPFamily(short domainID);

    abstract public boolean isOAPFamily(short domainID);

    abstract public boolean isCCMFamily(short domainID);

    abstract public boolean isTRPFamily(short domainID);

    abstract public int  getAttributeCode();

    abstract public Map<Class<? extends Router>,Object> getRouters();

    abstract public SecurityModeLayer  create() throws DOFSecurityException;

    abstract public void unseal(PacketData pdu, int maxlen) throws DOFSecurityException;

    abstract public void seal(PacketData pdu,  int maxlen) throws DOFSecurityException;

    abstract public boolean isMultipointSealValid(PacketData pdu) throws DOFSecurityException;

    abstract public byte[] getState(boolean isPacketInfoRequestor) throws DOFSecurityException;

    abstract public byte[] getState(boolean isPacketInfoRequestor, DOFAddress address) throws DOFSecurityException;

    abstract public void removeState();

    abstract public void removeState(DOFAddress addr);

    abstract  public void setNodeState(DOFAddress addr, byte[] storageKey) throws DOFSecurityException;

    abstract public byte[] getKey(boolean peerForConfiguration) throws DOFSecurityException;

    abstract public byte[] setKey(byte[] key) throws DOFSecurityException;

    abstract public void setKey(byte[] key, byte[] storageKey, boolean peerForConfiguration) throws DOFSecurityException;

    abstract public void setOwnKeyState(boolean isMe);

    abstract public void promoteKey(byte[] targetKey, short credentialType);

    abstract public int getStateTimeExpiration() ;

    abstract  public  int getStatePacketExpiration();

    abstract public boolean isReady();

    abstract  public void setManagerReady(boolean isReady);

    abstract public boolean providesEncryption() ;

    abstract public boolean providesAuthentication() ;

    abstract public void init(ConnectionStack connections) throws EPSException;

    abstract public void destroy();

    abstract public void send(PacketData pdu) throws EPSException;

    abstract public void run();

    abstract public void waitReady(int seconds) throws DOFErrorException;


    abstract public void marshal(DOFMarshalContext context, Object meta, DOFPacket pkt) throws DOFMarshalException;

    abstract public void checkRequest(short domain, DOFConnectionStack connections, DOFPacket request, DOFPacket reply);

    abstract public byte getCurrentKeyPeriod();

    abstract public boolean isPeriodExpired(byte oldPeriod);

    /**
     * A holder for one parse result, created fresh by each parseAttributeBlock call and never
     * shared between calls.
     */
    private static class modeAttributes {
        volatile int appID;
        volatile byte[] valueData;
    }

}
