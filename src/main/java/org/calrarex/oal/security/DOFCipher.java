package org.calrarex.oal.security;

/**
 * A block cipher bound to one key. Implementations encrypt and decrypt whole blocks; block
 * cipher modes such as CCM are built on top of these single-block operations.
 */
public abstract class DOFCipher
{
    /**
     * The block cipher algorithms a security mode can name.
     */
    public enum Algorithm
    {
        /** The Advanced Encryption Standard (FIPS 197). */
        AES
    }

    /**
     * The key strength of a cipher, named by its key length in bits.
     */
    public enum Strength
    {
        /** 128-bit key. */
        _128,
        /** 192-bit key. */
        _192,
        /** 256-bit key. */
        _256
    }

    /**
     * Creates ciphers of one algorithm and strength from key material.
     */
    public interface Factory
    {
        /**
         * Creates a cipher from the given key.
         * @param key Key material, at least as long as the factory's key length.
         * @return The cipher.
         * @throws DOFSecurityException If the cipher cannot be created.
         */
        DOFCipher create(byte[] key) throws DOFSecurityException;
    }

    /**
     * Block size of the cipher in bytes.
     * @return The block size.
     */
    public abstract int getBlockSize();

    /**
     * Encrypts data whose length is a multiple of the block size.
     * @param plaintext Data to encrypt.
     * @return Encrypted data, the same size as the plaintext.
     * @throws DOFSecurityException Security exception.
     */
    public abstract byte[] encrypt(byte[] plaintext) throws DOFSecurityException;

    /**
     * Decrypts data whose length is a multiple of the block size.
     * @param ciphertext Data to decrypt.
     * @return Decrypted data, the same size as the ciphertext.
     * @throws DOFSecurityException Security exception.
     */
    public abstract byte[] decrypt(byte[] ciphertext) throws DOFSecurityException;
}
