package org.calrarex.internal.protocol.security;

import java.security.Key;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Arrays;

import javax.crypto.MacSpi;

/**
 * Implementation of the Hmac SHA-256 MAC algorithm.
 */
public class HmacSHA256Mac
    extends MacSpi
{
    MessageDigest SHADigest;

    static final int digestSize = 32;
    static final int blockSize = 64;

    static final byte iPad = (byte)0x36;
    static final byte oPad = (byte)0x5C;

    byte[] kxiPad;
    byte[] kxoPad;

    /**
     * Constructs an HmacSHA256Mac.
     */
    public HmacSHA256Mac()
    {
        try
        {
            SHADigest = MessageDigest.getInstance("SHA-256");
        }
        catch(final NoSuchAlgorithmException e)
        {
            throw new Error("The AS must be run in at least JRE 1.4.2.", e);
        }
        kxiPad = new byte[blockSize];
        kxoPad = new byte[blockSize];
    }

    /**
     * Initialize the mac with the given key.
     * @param key Key to use to initialize the mac.
     */
    public void init(final Key key)
    {
        byte[] keyBytes = key.getEncoded();

        if(keyBytes.length > blockSize)
        {
            keyBytes = SHADigest.digest(keyBytes);
        }
        if(keyBytes.length < blockSize)
        {
            System.arraycopy(keyBytes, 0, kxiPad, 0, keyBytes.length);
            Arrays.fill(kxiPad, keyBytes.length, kxiPad.length, (byte)0x00);
        }
        else
        {
            System.arraycopy(keyBytes, 0, kxiPad, 0, keyBytes.length);
        }
        System.arraycopy(kxiPad, 0, kxoPad, 0, kxiPad.length);

        for(int i = 0; i < blockSize; ++i)
        {
            kxiPad[i] = (byte)(kxiPad[i] ^ iPad);
            kxoPad[i] = (byte)(kxoPad[i] ^ oPad);
        }

        reset();
    }

    /**
     * Update the internal context with the given byte.
     * @param input Byte to update internal context with.
     */
    public void update(final byte input)
    {
        SHADigest.update(input);
    }

    /**
     * Update the internal context with the given byte array.
     * @param input Byte array to update internal context with.
     */
    public void update(final byte[] input)
    {
        SHADigest.update(input);
    }

    /**
     * Update the internal context with the given byte array, from
     * the given offset, and with the length number of bytes.
     * @param input Byte array to update internal context with.
     * @param offset Offset in byte array to start.
     * @param len Number of bytes to read from byte array.
     */
    public void update(final byte[] input, final int offset, final int len)
    {
        SHADigest.update(input, offset, len);
    }

    /**
     * Reset the mac with the current key.
     */
    public void reset()
    {
        SHADigest.reset();
        SHADigest.update(kxiPad);
    }

    /**
     * Return the computed mac.
     * @return mac
     */
    public byte[] doFinal()
    {
        byte[] temp = SHADigest.digest();

        SHADigest.update(kxoPad);
        SHADigest.update(temp);
        return SHADigest.digest();
    }

    /** {@inheritDoc} */
    @Override
    public int engineGetMacLength()
    {
        return digestSize;
    }

    /** {@inheritDoc} */
    @Override
    public void engineInit(Key key, AlgorithmParameterSpec params)
    {
        init(key);
    }

    /** {@inheritDoc} */
    @Override
    public void engineUpdate(byte rb)
    {
        update(rb);
    }

    /** {@inheritDoc} */
    @Override
    public void engineUpdate(byte[] rb, int offset, int len)
    {
        update(rb, offset, len);
    }

    /** {@inheritDoc} */
    @Override
    public void engineReset()
    {
        reset();
    }

    /** {@inheritDoc} */
    @Override
    public byte[] engineDoFinal()
    {
        return doFinal();
    }
}
