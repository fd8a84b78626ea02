package org.calrarex.internal.protocol.security;

import java.security.InvalidKeyException;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.calrarex.oal.DOF;
import org.calrarex.oal.security.DOFCipher;
import org.calrarex.oal.security.DOFSecurityException;

/**
 * AES cipher implementation of the DOFCipher.
 * Note: The actual key length used depends on the length of the <code>byte</code> array passed in.
 * It will be truncated to the key length specified in the factory.
 */
public final class AESCipher extends DOFCipher
{
    private static final int BLOCK_SIZE = 16;
    private final Cipher encryptionCipher;
    private final Cipher decryptionCipher;

    /**
     * Constructs a Cipher from the given key.
     * @param key 256, 192, or 128 bit key.
     * @throws DOFSecurityException Security exception.
     */
    public AESCipher(final byte[] key) throws DOFSecurityException
    {
        if( key == null || (key.length != 32 && key.length != 24 && key.length != 16))
        {
            throw new IllegalArgumentException("key == null || (key.length != 32 && key.length != 24 && key.length != 16)");
        }

        try
        {
            encryptionCipher = Cipher.getInstance("AES/ECB/NoPadding");
            decryptionCipher = Cipher.getInstance("AES/ECB/NoPadding");
        }
        catch(Exception e)
        {
            if(DOF.Log.isLogFatal())
            {
                DOF.Log.message(DOF.Log.Level.FATAL, "AES cipher doesn't exist. Check security policy jars", e);
            }
            throw new DOFSecurityException
            (
                402,
                "AES cipher doesn't exist. Check security policy jars",
                e
            );
        }

        final SecretKeySpec keySpec = new SecretKeySpec(key, "AES");
        try
        {
            encryptionCipher.init(Cipher.ENCRYPT_MODE, keySpec);
            decryptionCipher.init(Cipher.DECRYPT_MODE, keySpec);
        }
        catch(InvalidKeyException e)
        {
            throw new DOFSecurityException
            (
                402,
                "AES cipher doesn't exist. Check security policy jars",
                e
            );
        }
    }

    /**
     * Block size of the cipher.
     */
    @Override
    public int getBlockSize()
    {
        return BLOCK_SIZE;
    }

    /**
     * Encrypt a block of data with the set key. The input size must be a multiple of
     * the size returned by getBlockSize().
     * @param plaintext Block of data to encrypt.
     * @return Encrypted block. Same size as the plaintext.
     * @throws DOFSecurityException Security exception.
     */
    @Override
    public byte[] encrypt(final byte[] plaintext) throws DOFSecurityException
    {
        try
        {
            return encryptionCipher.doFinal(plaintext);
        }
        catch(final Exception e)
        {
            throw new DOFSecurityException(402, "Failed to encrypt plaintext.", e);
        }
    }

    /**
    * Decrypt a block of data with the set key. The input size must be a multiple of
    * the size returned by getBlockSize().
    * @param ciphertext Block of data to decrypt.
    * @return Decrypted block. Same size as ciphertext.
    * @throws DOFSecurityException Security exception.
     */
    @Override
    public byte[] decrypt(final byte[] ciphertext) throws DOFSecurityException
    {
        try
        {
            return decryptionCipher.doFinal(ciphertext);
        }
        catch(final Exception e)
        {
            throw new DOFSecurityException(402, "Failed to decrypt plaintext.", e);
        }
    }

    /**
     * AES cipher factory. Creates a new cipher from the given key. The number of key
     * bytes depends on the keySize specified in the constructor. The specified key
     * must be at least as long as the keySize. Any bytes in the key beyond keySize are
     * ignored.
     */
    public static final class Factory implements DOFCipher.Factory
    {
        private final int keySize;

        /**
         * Constructs an AES cipher factory. Keys will be truncated to the specified number
         * of bytes.
         * @param keySize Desired key size in bytes. Valid values are 32, 24, or 16.
         */
        public Factory(final int keySize)
        {
            this.keySize = keySize;
        }

        /**
         * @see org.calrarex.oal.security.DOFCipher.Factory#create(byte[])
         */
        @Override
        public DOFCipher create(final byte[] key) throws DOFSecurityException
        {
            if(key == null)
            {
                throw new IllegalArgumentException("key == null");
            }

            if(key.length < keySize)
            {
                throw new IllegalArgumentException("key.length < keySize");
            }

            final byte[] truncatedKey = new byte[keySize];
            System.arraycopy(key, 0, truncatedKey, 0, keySize);
            return new AESCipher(truncatedKey);
        }
    }
}
