package org.calrarex.oal;

import java.io.IOException;
import java.io.InvalidObjectException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamException;
import java.util.Arrays;

import org.calrarex.internal.core.StandardFormatParser;
import org.calrarex.internal.core.StandardFormatParser.StandardFormatException;
import org.calrarex.internal.util.BufferedPacket;
import org.calrarex.oal.value.DatalessType;

/**
 * An interface identifier: a registry 0..{@link #MAX_REGISTRY} and an identifier
 * 0..{@link #MAX_IDENTIFIER} within it.
 * <p>
 * Binary form: one byte whose low 6 bits are the registry and whose top 2 bits give the size of
 * the identifier that follows (0: 1 byte, 1: 2 bytes, 2: 4 bytes; 3 is not used), then the
 * identifier, big-endian. Text form (see StandardFormatParser): "{hex of the binary form}" or
 * "[registry:identifier]", each number decimal or "{hex}".
 * <p>
 * Equality compares registry and identifier, so the same ID read in a longer size than needed
 * still equals the shortest form.
 */
public class DOFInterfaceID implements DOFValue, DOFImmutable, Comparable<DOFInterfaceID>
{
    private static final long serialVersionUID = 6170919316212733187L;

    /**
     * Largest registry; the registry takes the low 6 bits of the first byte.
     */
    public static final byte MAX_REGISTRY = 0x3F;

    /**
     * Largest identifier: unsigned 32 bits.
     */
    public static final long MAX_IDENTIFIER = 0xFFFFFFFFL;

    /**
     * Identifier sizes in bytes, indexed by the top 2 bits of the first byte.
     */
    private static final int[] SIZES = { 1, 2, 4 };

    /**
     * The type shared by all interface ID values.
     */
    public static final Type TYPE = new Type();

    /**
     * Stands for any interface: registry 0, identifier 0.
     */
    public static final DOFInterfaceID WILDCARD = new DOFInterfaceID((byte)0, 0L, null);

    private final byte registry;
    private final long identifier;
    private final byte[] bytes;

    /**
     * The type of interface ID values (type ID 0x44, no type data).
     */
    public static class Type extends DatalessType
    {
        private static final long serialVersionUID = -2789331504473405592L;

        /**
         * Protected, so values use the shared TYPE instance.
         */
        protected Type()
        {
            super(DOFType.INTERFACEID, "interfaceid");
        }

        public Type(DOFPacket input) throws DOFMarshalException
        {
            super(input, "interfaceid");
        }

        @Override
        public DOFValue getInstance(DOFPacket input) throws DOFMarshalException
        {
            return BufferedPacket.getBufferedPacket(input).getIID();
        }

        private void writeObject(ObjectOutputStream out) throws IOException
        {
            out.defaultWriteObject();
        }

        private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException
        {
            in.defaultReadObject();
        }
    }

    /**
     * @param bytes the binary form, or null to encode the shortest one.
     */
    private DOFInterfaceID(byte registry, long identifier, byte[] bytes)
    {
        this.registry = registry;
        this.identifier = identifier;
        this.bytes = (bytes != null) ? bytes : encode(registry, identifier);
    }

    /**
     * @param registry registry, 0..MAX_REGISTRY.
     * @param identifier identifier, 0..MAX_IDENTIFIER.
     * @return the interface ID.
     */
    public static DOFInterfaceID create(byte registry, long identifier)
    {
        if (registry < 0 || registry > MAX_REGISTRY)
            throw new IllegalArgumentException("DOFInterfaceID: registry < 0 || registry > MAX_REGISTRY");
        if (identifier < 0 || identifier > MAX_IDENTIFIER)
            throw new IllegalArgumentException("DOFInterfaceID: identifier < 0 || identifier > MAX_IDENTIFIER");
        if (registry == 0 && identifier == 0)
            return WILDCARD;
        return new DOFInterfaceID(registry, identifier, null);
    }

    /**
     * @param bytes the complete binary form; nothing may follow it.
     * @return the interface ID.
     * @throws IllegalArgumentException if the bytes are not exactly one interface ID.
     */
    public static DOFInterfaceID create(byte[] bytes)
    {
        if (bytes == null)
            throw new IllegalArgumentException("DOFInterfaceID: bytes == null");
        DOFInterfaceID iid = create(bytes, 0);
        if (iid.bytes.length != bytes.length)
            throw new IllegalArgumentException("DOFInterfaceID: bytes follow the interface ID");
        return iid;
    }

    /**
     * Reads one interface ID starting at offset; bytes after it are ignored.
     * 
     * @throws IllegalArgumentException if the bytes there do not hold a complete interface ID.
     */
    public static DOFInterfaceID create(byte[] buffer, int offset)
    {
        if (buffer == null || offset < 0 || offset >= buffer.length)
            throw new IllegalArgumentException("DOFInterfaceID: buffer == null || offset not in buffer");
        int sizeCode = (buffer[offset] >> 6) & 0x03;
        if (sizeCode >= SIZES.length)
            throw new IllegalArgumentException("DOFInterfaceID: unknown identifier size");
        int size = SIZES[sizeCode];
        if (offset + 1 + size > buffer.length)
            throw new IllegalArgumentException("DOFInterfaceID: bytes end inside the interface ID");
        byte registry = (byte)(buffer[offset] & MAX_REGISTRY);
        long identifier = 0;
        for (int i = 1; i <= size; i++)
            identifier = (identifier << 8) | (buffer[offset + i] & 0xFF);
        if (registry == 0 && identifier == 0 && size == 1)
            return WILDCARD;
        return new DOFInterfaceID(registry, identifier, Arrays.copyOfRange(buffer, offset, offset + 1 + size));
    }

    /**
     * Parses the standard text form, "{hex}" or "[registry:identifier]".
     * 
     * @param format the text.
     * @return the interface ID.
     * @throws IllegalArgumentException if the text is not a valid interface ID; the message is the
     *             parser's.
     */
    public static DOFInterfaceID create(String format)
    {
        try {
            return StandardFormatParser.readIID(format);
        } catch (StandardFormatException e) {
            throw new IllegalArgumentException(e.getMessage(), e);
        }
    }

    /**
     * Unmarshals an interface ID from a packet.
     */
    public static DOFInterfaceID create(DOFMarshalContext context, Object type, DOFPacket packet) throws DOFMarshalException
    {
        if (packet == null)
            throw new IllegalArgumentException("DOFInterfaceID: packet == null");
        return BufferedPacket.getBufferedPacket(packet).getIID();
    }

    private static byte[] encode(byte registry, long identifier)
    {
        int sizeCode = (identifier <= 0xFFL) ? 0 : (identifier <= 0xFFFFL) ? 1 : 2;
        int size = SIZES[sizeCode];
        byte[] result = new byte[1 + size];
        result[0] = (byte)((sizeCode << 6) | registry);
        for (int i = size; i >= 1; i--) {
            result[i] = (byte)identifier;
            identifier >>>= 8;
        }
        return result;
    }

    public byte getRegistry()
    {
        return registry;
    }

    /**
     * @return true for WILDCARD.
     */
    public boolean isWildcard()
    {
        return registry == 0 && identifier == 0;
    }

    /**
     * @return a copy of the binary form.
     */
    public byte[] getBytes()
    {
        return bytes.clone();
    }

    /**
     * @return the length of the binary form.
     */
    public int getByteLength()
    {
        return bytes.length;
    }

    public DOFType getDOFType()
    {
        return TYPE;
    }

    public void isCompatibleWith(DOFType type) throws DOFErrorException
    {
        if (type.getTypeID() != DOFType.INTERFACEID)
            throw new DOFErrorException(3, "Mismatched types.");
    }

    /**
     * Writes the binary form. A null type writes it without a type check.
     */
    public void marshal(DOFType type, DOFPacket packet) throws DOFMarshalException, DOFErrorException
    {
        if (type != null && type.getTypeID() != DOFType.INTERFACEID)
            throw new DOFErrorException(3, "Type doesn't match data");
        BufferedPacket.getBufferedPacket(packet).putIID(this);
    }

    /**
     * Rebuilt from the binary form so the checks run again and WILDCARD stays one instance.
     */
    private Object readResolve() throws ObjectStreamException
    {
        try {
            return create(bytes);
        } catch (Exception e) {
            throw new InvalidObjectException(e.getMessage());
        }
    }

    @Override
    public boolean equals(Object obj)
    {
        if (this == obj)
            return true;
        if (!(obj instanceof DOFInterfaceID))
            return false;
        DOFInterfaceID other = (DOFInterfaceID)obj;
        return registry == other.registry && identifier == other.identifier;
    }

    @Override
    public int hashCode()
    {
        return 31 * registry + Long.hashCode(identifier);
    }

    /**
     * Orders by registry, then identifier.
     */
    public int compareTo(DOFInterfaceID other)
    {
        if (registry != other.registry)
            return registry - other.registry;
        return Long.compare(identifier, other.identifier);
    }

    /**
     * @return the standard text form "[registry:{identifier in hex}]".
     */
    @Override
    public String toString()
    {
        return "[" + registry + ":{" + DOFUtil.bytesToHexString(bytes, 1, bytes.length - 1) + "}]";
    }
}
