package org.calrarex.internal.protocol.security.mode.ccm;

import java.security.SecureRandom;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.calrarex.internal.core.Resource;
import org.calrarex.internal.core.Router;
import org.calrarex.internal.protocol.ConnectionStack;
import org.calrarex.internal.protocol.EPSException;
import org.calrarex.internal.protocol.PacketData;
import org.calrarex.internal.protocol.SecurityModeLayer;
import org.calrarex.internal.protocol.security.AESCipher;
import org.calrarex.internal.util.BufferedPacket;
import org.calrarex.oal.DOF;
import org.calrarex.oal.DOFAddress;
import org.calrarex.oal.DOFAuthenticator;
import org.calrarex.oal.DOFConnection;
import org.calrarex.oal.DOFConnectionStack;
import org.calrarex.oal.DOFErrorException;
import org.calrarex.oal.DOFMarshalContext;
import org.calrarex.oal.DOFMarshalException;
import org.calrarex.oal.DOFPacket;
import org.calrarex.oal.security.DOFCipher;
import org.calrarex.oal.security.DOFSecurityException;

/**
 * The CCM security mode (application 0x6001).
 * <p>
 * Configuration block: code 2, the application id, the value length 4 and the value: algorithm
 * code, strength code, MAC length in bytes, flags (bit 0: encrypt).
 * <p>
 * Keys are held in key periods 0 to 7. {@link #setKey(byte[])} installs a key in the next period
 * and returns its key state (the one period byte); the peer installs the same key with
 * {@link #setKey(byte[], byte[], boolean)} from that key state. {@link #promoteKey(byte[], short)}
 * makes the key the one packets are sent with, and keeps the previous key for receiving for the
 * given number of seconds. Every installed key can be used for receiving.
 * <p>
 * Packet layout: {@link #send(PacketData)} puts a 9-byte header in front of the application id:
 * the key period, a 4-byte sender id and a 4-byte sequence number. These 9 bytes are the CCM
 * nonce. {@link #seal(PacketData, int)} authenticates everything before the application id and
 * encrypts the rest (or, when not encrypting, authenticates the whole packet), and appends the
 * MAC. The sender id is random; on a point-to-point connection its top bit tells the initiator
 * from the responder, so the two ends never use the same nonce.
 */
public final class DefaultCCM extends CCM {

    public static final short APPID_V1 = 0x6001;

    private static final String module = Resource.CCM;

    private static final int CODE_MODE = 2;
    private static final int VALUE_LENGTH = 4;
    private static final int HEADER_LENGTH = 9;
    private static final int KEY_PERIODS = 8;
    private static final long MAX_SEQUENCE = 0xFFFFFFFFL;
    /** How long a key stays in use before it is due for replacement, until the group's T_min is set. */
    private static final long DEFAULT_KEY_LIFETIME = DOFAuthenticator.SecureGroupNode.GroupConfig.DEFAULT_TMIN * 60000L;

    private static final DOFCipher.Algorithm[] ALGORITHMS = { DOFCipher.Algorithm.AES };
    private static final DOFCipher.Strength[] STRENGTHS = { DOFCipher.Strength._128, DOFCipher.Strength._192, DOFCipher.Strength._256 };

    private static final SecureRandom random = new SecureRandom();

    /** Installed keys by period. Guarded by itself, which is also the ready monitor. */
    private final Map<Byte, Key> keys = new HashMap<>();
    /** Key period to send with, per destination address. Guarded by keys. */
    private final Map<DOFAddress, Byte> nodePeriods = new HashMap<>();
    /** The key packets are sent with. */
    private volatile Key current;
    /** The key installed last. */
    private volatile Key newest;
    private final int senderSeed = random.nextInt();
    /** Milliseconds a key stays in use before it is due for replacement: the group's T_min. */
    private volatile long keyLifetime = DEFAULT_KEY_LIFETIME;
    /** The period that the first key setKey(byte[]) numbers follows. Guarded by keys. */
    private byte periodBefore = KEY_PERIODS - 1;
    /** True while this node makes the key states of the mode: the group manager. */
    private volatile boolean ownKeyState;
    /** True once the manager put a key of its own in use. */
    private volatile boolean managerReady;

    /**
     * @param algorithm Block cipher algorithm.
     * @param strength Key strength.
     * @param macSize MAC length in bytes: 4, 6, 8, 10, 12, 14 or 16.
     * @param encrypt True to encrypt as well as authenticate.
     */
    public DefaultCCM(DOFCipher.Algorithm algorithm, DOFCipher.Strength strength, int macSize, boolean encrypt) {
        super(algorithm, strength, macSize, encrypt);
        this.appID = APPID_V1;
    }

    /**
     * A new mode with the same configuration and no keys. Its first key takes the period that the
     * next key of this mode takes, so the two name the same key with the same key state.
     */
    public SecurityModeLayer create() throws DOFSecurityException {
        DefaultCCM copy = new DefaultCCM(algorithm, strength, macSize, encrypt);
        synchronized (keys) {
            Key c = current;
            copy.periodBefore = c == null ? periodBefore : c.period;
        }
        copy.keyLifetime = keyLifetime;
        copy.isStreamConnection = isStreamConnection;
        copy.isMultipointConnection = isMultipointConnection;
        copy.isHub = isHub;
        copy.isPoint = isPoint;
        copy.isConnectionInitiator = isConnectionInitiator;
        return copy;
    }

    // ---------------------------------------------------------------- configuration

    @Override
    public byte[] getBytes() {
        BufferedPacket bk = new BufferedPacket();
        writeRequest(APPID_V1, null, bk);
        return bk.readByteArray();
    }

    @Override
    public void marshal(DOFMarshalContext context, Object meta, DOFPacket pkt) throws DOFMarshalException {
        ((BufferedPacket) pkt).putByteArray(getBytes());
    }

    @Override
    public void unmarshal(DOFMarshalContext context, Object meta, DOFPacket pkt) throws DOFMarshalException {
        super.unmarshal(context, null, pkt);
        byte[] w = wire;
        if (w.length < 4 || (w[0] & 0xFF) != CODE_MODE || (short) ((w[1] & 0xFF) << 8 | (w[2] & 0xFF)) != APPID_V1) {
            throw new DOFMarshalException("DefaultCCM.unmarshal: not a CCM mode block", null);
        }
        try {
            applyValue(Arrays.copyOfRange(w, 4, w.length));
        } catch (DOFSecurityException e) {
            throw new DOFMarshalException("DefaultCCM.unmarshal: " + e.getMessage(), e);
        }
    }

    public void writeRequest(short domain, DOFConnectionStack connections, DOFPacket pkt) {
        BufferedPacket bk = (BufferedPacket) pkt;
        bk.putByteArray(getValue());
        bk.putByte(VALUE_LENGTH);
        bk.putShort(APPID_V1);
        bk.putByte(CODE_MODE);
    }

    /**
     * The request is the peer's whole option: code, application id, length and value. A
     * configuration this mode supports is adopted; otherwise this mode's own request goes into
     * the reply.
     */
    public void checkRequest(short domain, DOFConnectionStack connections, DOFPacket request, DOFPacket reply) {
        BufferedPacket bk = (BufferedPacket) request;
        try {
            int length = bk.readByte(3);
            byte[] value = new byte[length];
            bk.readByteArray(4, length, value);
            if (!isModeConfiguredSame(value)) {
                adopt(value);
            }
        } catch (Exception e) {
            if (DOF.Log.isLogDebug()) {
                DOF.Log.message(module, DOF.Log.Level.DEBUG, "Unsupported CCM request: " + e.getMessage());
            }
            writeRequest(domain, connections, reply);
        }
    }

    /**
     * Called with a rejected request's counter-proposal, the packet starting at the option's
     * length byte. A configuration this mode supports is adopted for the next request.
     */
    public void modifyRequest(short domainID, DOFConnectionStack connections, DOFPacket packet) {
        if (domainID != APPID_V1) {
            return;
        }
        BufferedPacket bk = (BufferedPacket) packet;
        try {
            int length = bk.readByte(0);
            byte[] value = new byte[length];
            bk.readByteArray(1, length, value);
            adopt(value);
        } catch (Exception e) {
            if (DOF.Log.isLogDebug()) {
                DOF.Log.message(module, DOF.Log.Level.DEBUG, "Unsupported CCM proposal: " + e.getMessage());
            }
        }
    }

    protected boolean isModeConfiguredSame(byte[] value) throws DOFSecurityException {
        return Arrays.equals(getValue(), value);
    }

    /**
     * Updatable when the algorithm and strength are the same, so installed keys stay valid.
     */
    protected boolean isModeUpdatable(byte[] value) throws DOFSecurityException {
        Config c = parseValue(value);
        return c.algorithm == algorithm && c.strength == strength;
    }

    protected void modeUpdate(byte[] value) throws DOFSecurityException {
        if (!isModeUpdatable(value)) {
            throw new DOFSecurityException(402, "CCM: algorithm or strength cannot be updated");
        }
        applyValue(value);
    }

    private void adopt(byte[] value) throws DOFSecurityException {
        boolean haveKeys;
        synchronized (keys) {
            haveKeys = !keys.isEmpty();
        }
        if (haveKeys) {
            modeUpdate(value);
        } else {
            applyValue(value);
        }
    }

    private byte[] getValue() {
        byte[] value = new byte[VALUE_LENGTH];
        value[0] = (byte) indexOf(ALGORITHMS, algorithm);
        value[1] = (byte) indexOf(STRENGTHS, strength);
        value[2] = (byte) macSize;
        value[3] = (byte) (encrypt ? 1 : 0);
        return value;
    }

    private void applyValue(byte[] value) throws DOFSecurityException {
        Config c = parseValue(value);
        this.algorithm = c.algorithm;
        this.strength = c.strength;
        this.macSize = c.macSize;
        this.encrypt = c.encrypt;
    }

    private static Config parseValue(byte[] value) throws DOFSecurityException {
        if (value == null || value.length != VALUE_LENGTH) {
            throw new DOFSecurityException(402, "CCM: configuration value must be " + VALUE_LENGTH + " bytes");
        }
        int a = value[0] & 0xFF;
        int s = value[1] & 0xFF;
        int m = value[2] & 0xFF;
        if (a >= ALGORITHMS.length || s >= STRENGTHS.length || !isValidMACSize(m) || (value[3] & 0xFE) != 0) {
            throw new DOFSecurityException(402, "CCM: unsupported configuration");
        }
        Config c = new Config();
        c.algorithm = ALGORITHMS[a];
        c.strength = STRENGTHS[s];
        c.macSize = m;
        c.encrypt = (value[3] & 1) != 0;
        return c;
    }

    private static int indexOf(Object[] values, Object value) {
        for (int i = 0; i < values.length; i++) {
            if (values[i] == value) {
                return i;
            }
        }
        throw new IllegalStateException("unknown CCM parameter " + value);
    }

    private static int keyLength(DOFCipher.Strength strength) {
        switch (strength) {
            case _128:
                return 16;
            case _192:
                return 24;
            default:
                return 32;
        }
    }

    private DOFCipher.Factory getCipherFactory() {
        // AES is the only algorithm.
        return new AESCipher.Factory(keyLength(strength));
    }

    // ---------------------------------------------------------------- keys

    public byte[] setKey(byte[] key) throws DOFSecurityException {
        synchronized (keys) {
            Key c = current;
            byte period = (byte) (((c == null ? periodBefore : c.period) + 1) % KEY_PERIODS);
            install(period, key);
            return new byte[] { period };
        }
    }

    /**
     * Installs the key in the period the key state names. A validated key is put in use at once.
     */
    public void setKey(byte[] key, byte[] keyState, boolean isValidated) throws DOFSecurityException {
        byte period = toPeriod(keyState);
        synchronized (keys) {
            install(period, key);
            if (isValidated) {
                promote(period, 0);
            }
        }
    }

    public void promoteKey(byte[] keyState, short maxSecsDisableDelay) {
        // An empty key state carries no new key (an augment keeps the key in use).
        if (keyState == null || keyState.length == 0) {
            return;
        }
        try {
            byte period = toPeriod(keyState);
            synchronized (keys) {
                if (!keys.containsKey(period)) {
                    if (DOF.Log.isLogWarn()) {
                        DOF.Log.message(module, DOF.Log.Level.WARN, "promoteKey: no key in period " + period);
                    }
                    return;
                }
                promote(period, maxSecsDisableDelay);
            }
        } catch (DOFSecurityException e) {
            if (DOF.Log.isLogWarn()) {
                DOF.Log.message(module, DOF.Log.Level.WARN, "promoteKey: " + e.getMessage());
            }
        }
    }

    public byte[] getKey(boolean isLocal) throws DOFSecurityException {
        Key k = isLocal ? current : newest;
        if (k == null) {
            throw new DOFSecurityException(402, "CCM: no key");
        }
        return k.key.clone();
    }

    /**
     * The key state (period byte) of the key in use when isLocal, else of the key installed last.
     */
    public byte[] getState(boolean isLocal) throws DOFSecurityException {
        Key k = isLocal ? current : newest;
        if (k == null) {
            throw new DOFSecurityException(402, "CCM: no key");
        }
        return new byte[] { k.period };
    }

    /**
     * The key state used for packets to the address, when one was set for it.
     */
    public byte[] getState(boolean isLocal, DOFAddress address) throws DOFSecurityException {
        synchronized (keys) {
            Byte period = nodePeriods.get(address);
            if (period != null) {
                return new byte[] { period };
            }
        }
        return getState(isLocal);
    }

    /**
     * Packets to the address are sent with the installed key the key state names.
     */
    public void setNodeState(DOFAddress address, byte[] keyState) throws DOFSecurityException {
        byte period = toPeriod(keyState);
        synchronized (keys) {
            if (!keys.containsKey(period)) {
                throw new DOFSecurityException(402, "CCM: no key in period " + period);
            }
            nodePeriods.put(address, period);
        }
    }

    public void removeState(DOFAddress address) {
        synchronized (keys) {
            nodePeriods.remove(address);
        }
    }

    /**
     * Drops the per-address key choices and the old keys kept only for receiving.
     */
    public void removeState() {
        synchronized (keys) {
            nodePeriods.clear();
            Iterator<Key> it = keys.values().iterator();
            while (it.hasNext()) {
                Key k = it.next();
                if (k != current && k != newest) {
                    Arrays.fill(k.key, (byte) 0);
                    it.remove();
                }
            }
        }
    }

    /**
     * Whether this node makes the key states of this mode (the group manager, or the copy of its
     * mode that its points use) or takes them from its manager.
     */
    public void setOwnKeyState(boolean isMe) {
        this.ownKeyState = isMe;
    }

    /**
     * Set once the manager put a key of its own in use; until then the key in use is one it took
     * from a former manager.
     */
    public void setManagerReady(boolean ready) {
        this.managerReady = ready;
    }

    /**
     * Sets how long a key stays in use before it is due for replacement: the group's T_min.
     */
    public void setKeyLifetime(int milliseconds) {
        this.keyLifetime = milliseconds;
    }

    public byte getCurrentKeyPeriod() {
        Key k = current;
        return k == null ? 0 : k.period;
    }

    /**
     * A period is expired when it is not the current one and holds no key.
     */
    public boolean isPeriodExpired(byte oldPeriod) {
        synchronized (keys) {
            dropExpiredKeys();
            return oldPeriod != getCurrentKeyPeriod() && !keys.containsKey(oldPeriod);
        }
    }

    /**
     * Milliseconds left before the key in use is due for replacement: a key lasts the group's
     * T_min after it was put in use. It is due at once (0) without a key in use, and for a manager
     * that does not use a key of its own yet.
     */
    public int getStateTimeExpiration() {
        Key k = current;
        if (k == null || (ownKeyState && !managerReady)) {
            return 0;
        }
        long left = k.promotedAt + keyLifetime - System.currentTimeMillis();
        return (int) Math.max(0, Math.min(Integer.MAX_VALUE, left));
    }

    /**
     * Packets left before the sequence numbers of the key in use run out, or -1 with no key.
     */
    public int getStatePacketExpiration() {
        Key k = current;
        if (k == null) {
            return -1;
        }
        synchronized (k) {
            return (int) Math.min(Integer.MAX_VALUE, MAX_SEQUENCE + 1 - k.sequence);
        }
    }

    public boolean isReady() {
        return current != null;
    }

    /**
     * Waits up to timeout milliseconds for a key to be put in use.
     */
    public void waitReady(int timeout) throws DOFErrorException {
        long deadline = System.currentTimeMillis() + timeout;
        synchronized (keys) {
            long left = timeout;
            while (current == null && left > 0) {
                try {
                    keys.wait(left);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    break;
                }
                left = deadline - System.currentTimeMillis();
            }
            if (current == null) {
                throw new DOFErrorException(DOFErrorException.TIMEOUT, "CCM security mode not ready");
            }
        }
    }

    public boolean providesEncryption() {
        return encrypt;
    }

    public boolean providesAuthentication() {
        return true;
    }

    private void install(byte period, byte[] key) throws DOFSecurityException {
        if (key == null) {
            throw new DOFSecurityException(402, "CCM: key == null");
        }
        Key old = keys.get(period);
        if (old != null && Arrays.equals(old.key, key)) {
            // The same key keeps its sequence numbers, so no nonce is used twice.
            newest = old;
            return;
        }
        DOFCipher cipher;
        try {
            cipher = getCipherFactory().create(key);
        } catch (IllegalArgumentException e) {
            throw new DOFSecurityException(402, "CCM: bad key", e);
        }
        Key k = new Key(period, key.clone(), cipher);
        keys.put(period, k);
        newest = k;
        if (old != null && old == current) {
            current = k;
        }
    }

    private void promote(byte period, int maxSecsDisableDelay) {
        Key next = keys.get(period);
        Key old = current;
        if (old != next) {
            if (old != null) {
                // A negative delay (a unicast member's) keeps the old key for receiving until its
                // period is reused: the manager may still send with it until it promotes too.
                old.receiveUntil = maxSecsDisableDelay < 0 ? Long.MAX_VALUE
                        : System.currentTimeMillis() + maxSecsDisableDelay * 1000L;
            }
            next.receiveUntil = Long.MAX_VALUE;
            next.promotedAt = System.currentTimeMillis();
            current = next;
        }
        dropExpiredKeys();
        keys.notifyAll();
    }

    private void dropExpiredKeys() {
        long now = System.currentTimeMillis();
        Iterator<Key> it = keys.values().iterator();
        while (it.hasNext()) {
            Key k = it.next();
            if (k != current && k.receiveUntil <= now) {
                Arrays.fill(k.key, (byte) 0);
                it.remove();
                if (k == newest) {
                    newest = current;
                }
            }
        }
        nodePeriods.values().removeIf(p -> !keys.containsKey(p));
    }

    private static byte toPeriod(byte[] keyState) throws DOFSecurityException {
        if (keyState == null || keyState.length < 1 || (keyState[0] & 0xFF) >= KEY_PERIODS) {
            throw new DOFSecurityException(402, "CCM: bad key state");
        }
        return keyState[0];
    }

    private Key getKeyFor(byte period) {
        synchronized (keys) {
            dropExpiredKeys();
            return keys.get(period);
        }
    }

    // ---------------------------------------------------------------- packets

    /**
     * Puts the mode header (key period, sender id, sequence number) in front of the packet and
     * keeps the key and nonce in the packet for {@link #seal(PacketData, int)}.
     */
    public void send(PacketData pdu) throws EPSException {
        Key k = null;
        synchronized (keys) {
            if (!nodePeriods.isEmpty() && pdu.getNode() != null) {
                Byte period = nodePeriods.get(pdu.getNode().getAddress());
                if (period != null) {
                    k = keys.get(period);
                }
            }
        }
        if (k == null) {
            k = current;
        }
        if (k == null) {
            throw new EPSException(Resource.CCM + " - no key in use");
        }
        long sequence;
        synchronized (k) {
            sequence = k.sequence;
            if (sequence > MAX_SEQUENCE) {
                throw new EPSException(Resource.CCM + " - sequence numbers exhausted, a new key is required");
            }
            k.sequence = sequence + 1;
        }
        int sender = isMultipointConnection
                ? senderSeed
                : (senderSeed & 0x7FFFFFFF) | (isConnectionInitiator ? 0x80000000 : 0);
        byte[] header = new byte[HEADER_LENGTH];
        header[0] = k.period;
        putInt(header, 1, sender);
        putInt(header, 5, (int) sequence);
        pdu.raw.putByteArray(header);
        pdu.securityModeSealInfo = new SealInfo(k, header, macSize, encrypt);
    }

    /**
     * Reads the mode header and keeps the key and nonce in the packet for
     * {@link #unseal(PacketData, int)}.
     */
    public void recv(PacketData pdu) throws EPSException {
        if (pdu.raw.length() < HEADER_LENGTH) {
            throw new EPSException(Resource.CCM + " - packet too short");
        }
        byte[] header = pdu.raw.getByteArray(HEADER_LENGTH);
        Key k = getKeyFor(header[0]);
        if (k == null) {
            throw new EPSException(Resource.CCM + " - no key in period " + header[0]);
        }
        pdu.securityModeSealInfo = new SealInfo(k, header, macSize, encrypt);
    }

    /**
     * The first headerLength bytes (up to the application id) are authenticated; the rest is
     * encrypted when encrypting, else authenticated too. The MAC is appended.
     */
    public void seal(PacketData pdu, int headerLength) throws DOFSecurityException {
        SealInfo info = getSealInfo(pdu);
        byte[] data = pdu.raw.readPacket();
        if (headerLength < 0 || headerLength > data.length) {
            throw new DOFSecurityException(402, "CCM: bad header length");
        }
        DOFCipher cipher = info.key.cipher;
        byte[] mac;
        synchronized (cipher) {
            if (info.encrypt) {
                int pLength = data.length - headerLength;
                byte[] sealed = encrypt(cipher, info.macSize, info.nonce, data, 0, headerLength, data, headerLength, pLength);
                pdu.raw.writeByteArray(sealed, headerLength, 0, pLength);
                mac = Arrays.copyOfRange(sealed, pLength, sealed.length);
            } else {
                mac = encrypt(cipher, info.macSize, info.nonce, data, 0, data.length, EMPTY, 0, 0);
            }
        }
        pdu.raw.addToBack(mac.length);
        pdu.raw.writeByteArray(mac, -mac.length, 0, mac.length);
    }

    /**
     * Counterpart of seal: verifies the MAC and removes it, decrypting the data after the first
     * headerLength bytes when encrypting. Throws DOFSecurityException 400 if the packet was
     * changed or sealed with another key.
     */
    public void unseal(PacketData pdu, int headerLength) throws DOFSecurityException {
        SealInfo info = getSealInfo(pdu);
        byte[] data = pdu.raw.readPacket();
        if (headerLength < 0 || data.length - headerLength < info.macSize) {
            throw new DOFSecurityException(400, "CCM: packet too short");
        }
        DOFCipher cipher = info.key.cipher;
        synchronized (cipher) {
            if (info.encrypt) {
                byte[] plain = decrypt(cipher, info.macSize, info.nonce, data, 0, headerLength, data, headerLength, data.length - headerLength);
                pdu.raw.writeByteArray(plain, headerLength, 0, plain.length);
            } else {
                int aLength = data.length - info.macSize;
                decrypt(cipher, info.macSize, info.nonce, data, 0, aLength, data, aLength, info.macSize);
            }
        }
        pdu.raw.removeFromBack(info.macSize);
    }

    /**
     * A packet sealed by another mode can be sent as is when this mode holds the same key in the
     * same period with the same configuration.
     */
    public boolean isMultipointSealValid(PacketData pdu) throws DOFSecurityException {
        if (!(pdu.securityModeSealInfo instanceof SealInfo)) {
            return false;
        }
        SealInfo info = (SealInfo) pdu.securityModeSealInfo;
        Key k = getKeyFor(info.key.period);
        return k != null && info.macSize == macSize && info.encrypt == encrypt && Arrays.equals(k.key, info.key.key);
    }

    private static SealInfo getSealInfo(PacketData pdu) throws DOFSecurityException {
        if (!(pdu.securityModeSealInfo instanceof SealInfo)) {
            throw new DOFSecurityException(402, "CCM: packet has no CCM header");
        }
        return (SealInfo) pdu.securityModeSealInfo;
    }

    private static void putInt(byte[] b, int offset, int value) {
        b[offset] = (byte) (value >>> 24);
        b[offset + 1] = (byte) (value >>> 16);
        b[offset + 2] = (byte) (value >>> 8);
        b[offset + 3] = (byte) value;
    }

    // ---------------------------------------------------------------- layer

    public void init(ConnectionStack stack) throws EPSException {
        isConnectionInitiator = stack.direction == DOFConnection.Direction.OUTBOUND;
        isStreamConnection = stack.isStreaming;
        if (stack.sharedConnection != null) {
            DOFConnection.Type type = stack.sharedConnection.getConfig().getConnectionType();
            isHub = type == DOFConnection.Type.HUB;
            isPoint = type == DOFConnection.Type.POINT;
            isMultipointConnection = isHub || isPoint || type == DOFConnection.Type.GROUP;
        }
    }

    /**
     * Forgets all keys.
     */
    public void destroy() {
        synchronized (keys) {
            for (Key k : keys.values()) {
                Arrays.fill(k.key, (byte) 0);
            }
            keys.clear();
            nodePeriods.clear();
            current = null;
            newest = null;
            keys.notifyAll();
        }
    }

    /**
     * Drops old keys whose receive time has passed.
     */
    public void run() {
        synchronized (keys) {
            dropExpiredKeys();
        }
    }

    /**
     * The mode carries no application packets of its own; any addressed to it are dropped.
     */
    public void recv(short domainID, PacketData data) throws EPSException {
        if (DOF.Log.isLogDebug()) {
            DOF.Log.message(module, DOF.Log.Level.DEBUG, "Dropped packet addressed to the CCM mode");
        }
    }

    public int getAttributeCode() {
        return CODE_MODE;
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
        return new HashMap<Class<? extends Router>, Object>();
    }

    private static final class Config {
        DOFCipher.Algorithm algorithm;
        DOFCipher.Strength strength;
        int macSize;
        boolean encrypt;
    }

    /**
     * A key and its cipher. sequence is the next sequence number to send, guarded by the Key.
     */
    private static final class Key {
        final byte period;
        final byte[] key;
        final DOFCipher cipher;
        long sequence;
        volatile long receiveUntil = Long.MAX_VALUE;
        volatile long promotedAt = System.currentTimeMillis();

        Key(byte period, byte[] key, DOFCipher cipher) {
            this.period = period;
            this.key = key;
            this.cipher = cipher;
        }
    }

    /**
     * What seal and unseal need of a packet: its key, nonce and the configuration it is sealed
     * with.
     */
    private static final class SealInfo {
        final Key key;
        final byte[] nonce;
        final int macSize;
        final boolean encrypt;

        SealInfo(Key key, byte[] nonce, int macSize, boolean encrypt) {
            this.key = key;
            this.nonce = nonce;
            this.macSize = macSize;
            this.encrypt = encrypt;
        }
    }
}
