package org.calrarex.oal.security;

import org.calrarex.internal.protocol.security.mode.ccm.DefaultCCM;

/**
 * A security mode: how the packets of a secured connection or group are protected once a key
 * has been agreed. Its binary form is the mode configuration block that the protocols exchange:
 * the code 2, the two-byte mode application id, the length of the value and the value bytes.
 */
public abstract class DOFSecurityMode
{
    /**
     * Returns the binary configuration block of this mode.
     * @return The configuration block. A new array on every call.
     */
    public abstract byte[] getBytes();

    /**
     * Counter with CBC-MAC (CCM) modes, NIST SP 800-38C: packets are authenticated with a MAC of
     * {@link #getMACSize()} bytes and, when {@link #isEncrypt()} is true, also encrypted.
     */
    public abstract static class CCM extends DOFSecurityMode
    {
        /**
         * Creates a CCM security mode.
         * @param algorithm Block cipher algorithm.
         * @param strength Key strength.
         * @param macSize MAC length in bytes: 4, 6, 8, 10, 12, 14 or 16.
         * @param encrypt True to encrypt as well as authenticate.
         * @return The mode.
         */
        public static CCM create(final DOFCipher.Algorithm algorithm, final DOFCipher.Strength strength, final int macSize, final boolean encrypt)
        {
            return new DefaultCCM(algorithm, strength, macSize, encrypt);
        }

        /**
         * @return The block cipher algorithm.
         */
        public abstract DOFCipher.Algorithm getAlgorithm();

        /**
         * @return The key strength.
         */
        public abstract DOFCipher.Strength getStrength();

        /**
         * @return The MAC length in bytes.
         */
        public abstract int getMACSize();

        /**
         * @return True if packets are encrypted as well as authenticated.
         */
        public abstract boolean isEncrypt();
    }
}
