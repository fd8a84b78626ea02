package org.calrarex.oal;

import java.nio.ByteBuffer;
import java.util.UUID;

import org.calrarex.internal.util.HexString;

/**
 * Helpers for byte and text conversions and for building identifiers.
 */
public class DOFUtil
{
    /**
     * ID class of the source IDs an authenticator assigns.
     */
    private static final int AS_ASSIGNED_CLASS = 8;

    private DOFUtil()
    {
    }

    /**
     * @param text ASCII text (characters 0..0x7F).
     * @return one byte per character.
     */
    public static byte[] asciiStringToBytes(String text)
    {
        byte[] bytes = new byte[text.length()];
        for (int i = 0; i < bytes.length; i++) {
            char ch = text.charAt(i);
            if (ch > 0x7F)
                throw new IllegalArgumentException("Not an ascii char: " + ch);
            bytes[i] = (byte)ch;
        }
        return bytes;
    }

    /**
     * @see HexString#hexStringToBytes(String)
     */
    public static byte[] hexStringToBytes(String hexString)
    {
        return HexString.hexStringToBytes(hexString);
    }

    /**
     * @see HexString#bytesToHexString(byte[])
     */
    public static String bytesToHexString(byte[] data)
    {
        return HexString.bytesToHexString(data);
    }

    /**
     * @see HexString#bytesToHexString(byte[], int, int)
     */
    public static String bytesToHexString(byte[] data, int offset, int length)
    {
        return HexString.bytesToHexString(data, offset, length);
    }

    /**
     * @return a new random 16-byte GUID.
     */
    public static byte[] createGuid()
    {
        UUID uuid = UUID.randomUUID();
        return ByteBuffer.allocate(16).putLong(uuid.getMostSignificantBits()).putLong(uuid.getLeastSignificantBits()).array();
    }

    /**
     * Builds an authenticator-assigned source ID (class 8). Its data is the node's source
     * identifier (4 bytes), the authenticator ID (1 byte), the sequence within the second (2
     * bytes) and the time in seconds (4 bytes, unsigned), all big-endian.
     */
    public static DOFObjectID.Source createAsAssignedOID(int sourceIdentifier, byte authServerID, short sequence, long time)
    {
        byte[] data = ByteBuffer.allocate(11).putInt(sourceIdentifier).put(authServerID).putShort(sequence).putInt((int)time).array();
        return DOFObjectID.Source.create(DOFObjectID.create(AS_ASSIGNED_CLASS, data));
    }

    /**
     * @param sid an authenticator-assigned (class 8) source ID.
     * @return the node's source identifier it was built from.
     */
    public static int extractNodeID(DOFObjectID.Source sid)
    {
        byte[] data = sid.getData();
        if (sid.getIDClass() != AS_ASSIGNED_CLASS || data.length < 4)
            throw new IllegalArgumentException("extractNodeID: not an assigned source ID");
        return ByteBuffer.wrap(data).getInt();
    }
}
