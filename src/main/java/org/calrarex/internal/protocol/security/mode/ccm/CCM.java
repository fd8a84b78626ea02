package org.calrarex.internal.protocol.security.mode.ccm;

import java.security.MessageDigest;

import org.calrarex.internal.protocol.security.mode.SecurityModeBase;
import org.calrarex.oal.security.DOFCipher;
import org.calrarex.oal.security.DOFSecurityException;

/**
 * Base of the CCM security modes: the mode configuration (cipher algorithm, key strength, MAC
 * length and whether packets are encrypted) and the CCM transform of NIST SP 800-38C, built from
 * single-block encryptions of a {@link DOFCipher}: a CBC-MAC over the formatted nonce,
 * associated data and payload, then counter mode over the payload and the MAC.
 */
public abstract class CCM extends SecurityModeBase {

    /** The CCM block size; CCM is defined for 128-bit block ciphers only. */
    protected static final int BLOCK_SIZE = 16;

    protected static final byte[] EMPTY = new byte[0];

    protected volatile DOFCipher.Algorithm algorithm;
    protected volatile DOFCipher.Strength strength;
    protected volatile int macSize;
    protected volatile boolean encrypt;

    /**
     * @param algorithm Block cipher algorithm.
     * @param strength Key strength.
     * @param macSize MAC length in bytes: 4, 6, 8, 10, 12, 14 or 16.
     * @param encrypt True to encrypt as well as authenticate.
     */
    protected CCM(DOFCipher.Algorithm algorithm, DOFCipher.Strength strength, int macSize, boolean encrypt) {
        if (algorithm == null || strength == null) {
            throw new IllegalArgumentException("algorithm == null || strength == null");
        }
        if (!isValidMACSize(macSize)) {
            throw new IllegalArgumentException("macSize must be 4, 6, 8, 10, 12, 14 or 16");
        }
        this.algorithm = algorithm;
        this.strength = strength;
        this.macSize = macSize;
        this.encrypt = encrypt;
    }

    protected static boolean isValidMACSize(int macSize) {
        return macSize >= 4 && macSize <= 16 && (macSize & 1) == 0;
    }

    @Override
    public DOFCipher.Algorithm getAlgorithm() {
        return algorithm;
    }

    @Override
    public DOFCipher.Strength getStrength() {
        return strength;
    }

    @Override
    public int getMACSize() {
        return macSize;
    }

    @Override
    public boolean isEncrypt() {
        return encrypt;
    }

    /**
     * Chooses whether packets are encrypted, or only authenticated. Set before the mode is
     * negotiated: both ends must agree.
     * @param encrypt True to encrypt as well as authenticate.
     */
    public void setEncrypt(boolean encrypt) {
        this.encrypt = encrypt;
    }

    /**
     * CCM generation-encryption.
     * @param cipher Block cipher holding the key.
     * @param macSize MAC length in bytes.
     * @param nonce Nonce of 7 to 13 bytes, never used twice with one key.
     * @return The encrypted payload followed by the encrypted MAC.
     * @throws DOFSecurityException If the parameters are out of range or the cipher fails.
     */
    protected static byte[] encrypt(DOFCipher cipher, int macSize, byte[] nonce,
                                    byte[] adata, int aOffset, int aLength,
                                    byte[] payload, int pOffset, int pLength) throws DOFSecurityException {
        checkParameters(cipher, macSize, nonce, pLength);
        byte[] out = new byte[pLength + macSize];
        byte[] tag = mac(cipher, macSize, nonce, adata, aOffset, aLength, payload, pOffset, pLength);
        applyCounter(cipher, nonce, payload, pOffset, pLength, out);
        byte[] s0 = cipher.encrypt(counterBlock(nonce, 0));
        for (int i = 0; i < macSize; i++) {
            out[pLength + i] = (byte) (tag[i] ^ s0[i]);
        }
        return out;
    }

    /**
     * CCM decryption-verification.
     * @param sealed The encrypted payload followed by the encrypted MAC; sLength counts both.
     * @return The payload.
     * @throws DOFSecurityException 400 if the MAC does not verify, or if the parameters are out
     * of range or the cipher fails.
     */
    protected static byte[] decrypt(DOFCipher cipher, int macSize, byte[] nonce,
                                    byte[] adata, int aOffset, int aLength,
                                    byte[] sealed, int sOffset, int sLength) throws DOFSecurityException {
        if (sLength < macSize) {
            throw new DOFSecurityException(400, "CCM: sealed data shorter than the MAC");
        }
        int pLength = sLength - macSize;
        checkParameters(cipher, macSize, nonce, pLength);
        byte[] payload = new byte[pLength];
        applyCounter(cipher, nonce, sealed, sOffset, pLength, payload);
        byte[] tag = mac(cipher, macSize, nonce, adata, aOffset, aLength, payload, 0, pLength);
        byte[] s0 = cipher.encrypt(counterBlock(nonce, 0));
        byte[] expected = new byte[macSize];
        byte[] received = new byte[macSize];
        for (int i = 0; i < macSize; i++) {
            expected[i] = (byte) (tag[i] ^ s0[i]);
            received[i] = sealed[sOffset + pLength + i];
        }
        if (!MessageDigest.isEqual(expected, received)) {
            throw new DOFSecurityException(400, "CCM: MAC verification failed");
        }
        return payload;
    }

    private static void checkParameters(DOFCipher cipher, int macSize, byte[] nonce, int pLength) throws DOFSecurityException {
        if (cipher.getBlockSize() != BLOCK_SIZE) {
            throw new DOFSecurityException(402, "CCM: cipher block size is not 16");
        }
        if (!isValidMACSize(macSize)) {
            throw new DOFSecurityException(402, "CCM: invalid MAC size " + macSize);
        }
        if (nonce == null || nonce.length < 7 || nonce.length > 13) {
            throw new DOFSecurityException(402, "CCM: nonce must be 7 to 13 bytes");
        }
        int q = 15 - nonce.length;
        if (q < 4 && pLength >= (1 << (8 * q))) {
            throw new DOFSecurityException(402, "CCM: payload too long for the nonce length");
        }
    }

    /**
     * CBC-MAC over B0, the length-prefixed associated data and the payload, each zero padded to
     * whole blocks. Returns the first macSize bytes of the last chaining value.
     */
    private static byte[] mac(DOFCipher cipher, int macSize, byte[] nonce,
                              byte[] adata, int aOffset, int aLength,
                              byte[] payload, int pOffset, int pLength) throws DOFSecurityException {
        int q = 15 - nonce.length;
        byte[] b0 = new byte[BLOCK_SIZE];
        b0[0] = (byte) ((aLength > 0 ? 0x40 : 0) | (((macSize - 2) / 2) << 3) | (q - 1));
        System.arraycopy(nonce, 0, b0, 1, nonce.length);
        putLength(b0, pLength, q);
        byte[] y = cipher.encrypt(b0);

        if (aLength > 0) {
            int prefix = aLength < 0xFF00 ? 2 : 6;
            byte[] a = new byte[roundUp(prefix + aLength)];
            if (prefix == 2) {
                a[0] = (byte) (aLength >>> 8);
                a[1] = (byte) aLength;
            } else {
                a[0] = (byte) 0xFF;
                a[1] = (byte) 0xFE;
                a[2] = (byte) (aLength >>> 24);
                a[3] = (byte) (aLength >>> 16);
                a[4] = (byte) (aLength >>> 8);
                a[5] = (byte) aLength;
            }
            System.arraycopy(adata, aOffset, a, prefix, aLength);
            y = chain(cipher, y, a, 0, a.length);
        }

        if (pLength > 0) {
            byte[] p = new byte[roundUp(pLength)];
            System.arraycopy(payload, pOffset, p, 0, pLength);
            y = chain(cipher, y, p, 0, p.length);
        }

        byte[] tag = new byte[macSize];
        System.arraycopy(y, 0, tag, 0, macSize);
        return tag;
    }

    private static byte[] chain(DOFCipher cipher, byte[] y, byte[] blocks, int offset, int length) throws DOFSecurityException {
        byte[] x = new byte[BLOCK_SIZE];
        for (int pos = offset; pos < offset + length; pos += BLOCK_SIZE) {
            for (int i = 0; i < BLOCK_SIZE; i++) {
                x[i] = (byte) (blocks[pos + i] ^ y[i]);
            }
            y = cipher.encrypt(x);
        }
        return y;
    }

    /**
     * XORs length bytes of in with the key stream S1, S2, ... into out.
     */
    private static void applyCounter(DOFCipher cipher, byte[] nonce, byte[] in, int offset, int length, byte[] out) throws DOFSecurityException {
        for (int pos = 0; pos < length; pos += BLOCK_SIZE) {
            byte[] s = cipher.encrypt(counterBlock(nonce, pos / BLOCK_SIZE + 1));
            int n = Math.min(BLOCK_SIZE, length - pos);
            for (int i = 0; i < n; i++) {
                out[pos + i] = (byte) (in[offset + pos + i] ^ s[i]);
            }
        }
    }

    private static byte[] counterBlock(byte[] nonce, long counter) {
        int q = 15 - nonce.length;
        byte[] ctr = new byte[BLOCK_SIZE];
        ctr[0] = (byte) (q - 1);
        System.arraycopy(nonce, 0, ctr, 1, nonce.length);
        putLength(ctr, counter, q);
        return ctr;
    }

    /**
     * Writes value big-endian into the last q bytes of the block.
     */
    private static void putLength(byte[] block, long value, int q) {
        for (int i = 0; i < q && i < 8; i++) {
            block[BLOCK_SIZE - 1 - i] = (byte) (value >>> (8 * i));
        }
    }

    private static int roundUp(int length) {
        return (length + BLOCK_SIZE - 1) / BLOCK_SIZE * BLOCK_SIZE;
    }
}
