/*
 * Holds two 32-byte values: one given to encryption together with a session challenge, and one
 * XORed with the cipher output to produce a session key. Instances can be built directly from
 * arrays or read from a BufferedPacket, and they can be marshalled back into one.
 */
package org.calrarex.internal.core.security;

import org.calrarex.internal.protocol.Marshallable;
import org.calrarex.internal.protocol.security.EncryptionUtil;
import org.calrarex.internal.util.BufferedPacket;
import org.calrarex.oal.DOFImmutable;
import org.calrarex.oal.DOFMarshalContext;
import org.calrarex.oal.DOFMarshalException;
import org.calrarex.oal.DOFPacket;
import org.calrarex.oal.security.DOFSecurityException;

public class OALSecurityTicket implements Marshallable, DOFImmutable
{
    public final byte[] mac;
    public final byte[] key;

    public OALSecurityTicket(byte[] oneWaySessionKey, byte[] ticketKey)
    {
        this.mac = oneWaySessionKey;
        this.key = ticketKey;
    }
	
    public OALSecurityTicket(DOFMarshalContext context, Object source, BufferedPacket packet) throws DOFMarshalException
    {
        this.mac = packet.getByteArray(32);
        this.key = packet.getByteArray(32);
    }
    
    /**
     * Encrypts the challenge with EncryptionUtil.encryptBlock using mac, then XORs the first 32
     * bytes of the result with key. Both the cipher output and key must have at least 32 bytes, or
     * the loop throws ArrayIndexOutOfBoundsException. Any failure inside encryptBlock is wrapped
     * as DOFSecurityException code 402.
     */
    public byte[] getSessionKey(byte[] sessionChallenge) throws DOFSecurityException
    {
        byte[] cipheredKey;
        try { cipheredKey = EncryptionUtil.encryptBlock(sessionChallenge, this.mac); }
        catch (Throwable e) { throw new DOFSecurityException(402, "Encryption failure.", e); }
        byte[] sessionKey = new byte[32];
        for (int i=0; i < 32; i++)
            sessionKey[i] = (byte)(cipheredKey[i] ^ this.key[i]);
        return sessionKey;
    }
    
    /**
     * The packet must be a BufferedPacket, otherwise the cast throws ClassCastException.
     */
    @Override
    public void marshal(DOFMarshalContext context, Object target, DOFPacket packet) throws DOFMarshalException
    {
        BufferedPacket dopacket = (BufferedPacket)packet;
        dopacket.putByteArray(this.key);
        dopacket.putByteArray(this.mac);
    }
}
