package org.calrarex.internal.protocol.security;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Random;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.SecretKeySpec;

import org.calrarex.oal.DOF;
import org.calrarex.oal.DOFObjectID;
import org.calrarex.oal.security.DOFSecurityException;

/**
 * Static utility methods for encrypting, decrypting, and hashing data.
 */
public class EncryptionUtil
{
    private static SecureRandom secureRandom = null;
    private static final Object secureRandomMonitor = new Object();
    private static Random random = null;
    private static final Object randomMonitor = new Object();

    private static final Object encryptMonitor = new Object();
    private static Cipher cipher = null;
    private static Error cipherError;

    static
    {
        random = new Random();
        random.setSeed(System.currentTimeMillis());
        try
        {
            cipher = Cipher.getInstance("AES/ECB/NoPadding");
        }
        catch(NoSuchPaddingException e)
        {
            cipherError = new Error("AES cipher doesn't exist! ", e);
        }
        catch(NoSuchAlgorithmException e)
        {
            cipherError = new Error("AES cipher doesn't exist!", e);
        }
    }

    /**
     * Access the shared secure random generator, creating it on first use.
     */
    public static SecureRandom getSecureRandom()
    {
        synchronized (secureRandomMonitor)
        {
            if(secureRandom == null)
            {
                secureRandom = new SecureRandom();
            }
            return secureRandom;
        }
    }

    /**
     * Access the shared (non-secure) random generator.
     */
    public static Random getRandom()
    {
        return random;
    }

    /**
     * Creates a new 32 byte session key.
     */
    public static byte[] createSessionKey()
    {
        return createRandomNonce(32);
    }

    /**
     * Creates a new nonce.
     * @param numOctets Number of octets in the nonce.
     */
    public static byte[] createRandomNonce(final int numOctets)
    {
        synchronized (secureRandomMonitor)
        {
            getSecureRandom();
            final byte[] nonce = new byte[numOctets];
            secureRandom.nextBytes(nonce);
            return nonce;
        }
    }

    /**
     * Is a 256 key allowed?
     * @return True if allowed
     */
    public static boolean isInstalledNewSecurityPolicy()
    {
        try
        {
            int allowKeyLength = Cipher.getMaxAllowedKeyLength("AES");
            if (allowKeyLength < 256)
            {
                return false;
            }
        }
        catch (NoSuchAlgorithmException e)
        {
            // Log error
            if(DOF.Log.isLogFatal())
            {
                DOF.Log.message(DOF.Log.Level.FATAL,
                        "256 bit encryption not allowed. Check security policy jars",
                        e);
            }
            return false;
        }
        return true;
    }

    /**
     * Encrypt data with the given key. The key must be 32 bytes and the
     * plaintext length a multiple of 16 bytes.
     * @param key key.
     * @param plaintext Block of data to encrypt.
     * @return Encrypted block. Same size as the plaintext.
     */
    public static byte[] encryptBlock(final byte[] key, final byte[] plaintext)
    throws DOFSecurityException
    {
        if(key == null || key.length != 32 || plaintext.length % 16 != 0)
        {
            throw new DOFSecurityException(402, "Key or block size is incorrect.");
        }
        if(cipher == null)
        {
            throw cipherError;
        }
        synchronized (encryptMonitor)
        {
            try
            {
                cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"));
                byte[] encryptedBytes = cipher.doFinal(plaintext);
                return encryptedBytes;
            }
            catch (final InvalidKeyException e)
            {
                throw new Error("Invalid key.", e);
            }
            catch (final IllegalStateException e)
            {
                throw new Error("Illegal state.", e);
            }
            catch (final IllegalBlockSizeException e)
            {
                throw new Error("Illegal block size.", e);
            }
            catch (final BadPaddingException e)
            {
                throw new Error("Bad padding.", e);
            }
        }
    }


    /**
     * Compute an HMAC-SHA256 signature over the given inputs. Null inputs are skipped.
     * @param connSecret Shared connection secret.
     * @param domainID Domain whose bytes are hashed first.
     * @param data1 First data range.
     * @param offset1 Offset into data1.
     * @param len1 Number of bytes of data1.
     * @param data2 Second data range.
     * @param offset2 Offset into data2.
     * @param len2 Number of bytes of data2.
     * @param data3 Third data range.
     * @param offset3 Offset into data3.
     * @param len3 Number of bytes of data3.
     * @param trailer Data hashed last, in full.
     * @return Resulting signature.
     */
    public static byte[] hmac_SHA256(final byte[] connSecret,
        final DOFObjectID.Domain domainID,
        final byte[] data1, final int offset1, final int len1,
        final byte[] data2, final int offset2, final int len2,
        final byte[] data3, final int offset3, final int len3,
        final byte[] trailer)
    {
        final SecretKeySpec hmacKey = new SecretKeySpec(connSecret, "AES");
        final HmacSHA256Mac mac = new HmacSHA256Mac();
        mac.init(hmacKey);

        // NOTE THE ORDER
        if(domainID != null)
        {
            mac.update(domainID.getBytes());
        }
        if(data1 != null)
        {
            mac.update(data1, offset1, len1);
        }
        if(data2 != null)
        {
            mac.update(data2, offset2, len2);
        }
        if(data3 != null)
        {
            mac.update(data3, offset3, len3);
        }
        if(trailer != null)
        {
            mac.update(trailer);
        }

        return mac.doFinal();
    }
}
