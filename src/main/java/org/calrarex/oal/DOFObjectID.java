package org.calrarex.oal;

import java.io.IOException;
import java.io.InvalidObjectException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.calrarex.internal.core.StandardFormatParser;
import org.calrarex.internal.core.StandardFormatParser.StandardFormatException;
import org.calrarex.internal.util.BufferedPacket;
import org.calrarex.oal.value.DatalessType;

/**
 * An object identifier: an ID class, the class-specific data and an optional list of attributes.
 * <p>
 * Binary form, in order:
 * <ul>
 * <li>the ID class, compressed as BufferedPacket.putCompressedLong writes it (0..{@link #MAX_CLASS});</li>
 * <li>one length byte: the low 7 bits give the data length (0..127), the high bit is set when
 * attributes follow the data;</li>
 * <li>the data bytes;</li>
 * <li>for each attribute: one byte whose low 7 bits are the attribute type and whose high bit is
 * set when another attribute follows, one byte with the value length (0..255), then the value.</li>
 * </ul>
 * Text form (see StandardFormatParser): "{hex of the binary form}" or
 * "[class:data(type:value|type:value)]", where data and values are printable ASCII (grammar
 * characters escaped with a backslash) or "{hex}".
 * <p>
 * Class 0 with no data is the broadcast ID. An ID whose base is broadcast but which carries
 * attributes is multicast; every other ID is unicast. Equality compares class, data and the set of
 * attributes (their order does not matter), whatever the subclass, so a Source or Domain equals the
 * plain ID with the same content. IDs are ordered by class, then data, then attributes.
 */
public class DOFObjectID implements DOFValue, DOFImmutable, Comparable<DOFObjectID>
{
    private static final long serialVersionUID = -2417786505958917713L;

    /**
     * Largest ID class, the largest value the compressed class field holds.
     */
    public static final int MAX_CLASS = 0x3FFFFFFF;

    /**
     * Largest data length; the high bit of the length byte flags attributes.
     */
    private static final int MAX_DATA_LENGTH = 0x7F;

    /**
     * The type shared by all object ID values.
     */
    public static final Type TYPE = new Type();

    /**
     * The broadcast object ID: class 0, no data, no attributes.
     */
    public static final DOFObjectID BROADCAST = new DOFObjectID(0, new byte[0], null, null);

    /**
     * The broadcast object ID as a domain ID.
     */
    public static final Domain DOMAIN_BROADCAST = new Domain(BROADCAST);

    private final int idClass;
    private final byte[] data;
    private final List<Attribute> attributes;
    private final byte[] bytes;

    /**
     * The type of object ID values (type ID 0x46, no type data).
     */
    public static class Type extends DatalessType
    {
        private static final long serialVersionUID = 5185946021347815036L;

        /**
         * Protected, so values use the shared TYPE instance.
         */
        protected Type()
        {
            super(DOFType.OBJECTID, "objectid");
        }

        public Type(DOFPacket input) throws DOFMarshalException
        {
            super(input, "objectid");
        }

        @Override
        public DOFValue getInstance(DOFPacket input) throws DOFMarshalException
        {
            return BufferedPacket.getBufferedPacket(input).getOID();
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
     * One attribute of an object ID: a type 0..{@link #MAX_IDENTIFIER} and a value of up to 255
     * bytes.
     */
    public static final class Attribute implements DOFImmutable, Serializable, Comparable<Attribute>
    {
        private static final long serialVersionUID = -6372587052153232406L;

        /**
         * Largest attribute type; the high bit of the type byte flags a following attribute.
         */
        public static final byte MAX_IDENTIFIER = 0x7F;

        private static final int MAX_VALUE_LENGTH = 0xFF;

        private final byte type;
        private final byte[] value;

        private Attribute(byte type, byte[] value)
        {
            this.type = type;
            this.value = value;
        }

        /**
         * @param type attribute type, 0..MAX_IDENTIFIER.
         * @param value attribute value, at most 255 bytes; it is copied.
         * @return the attribute.
         */
        public static Attribute create(byte type, byte[] value)
        {
            if (type < 0 || type > MAX_IDENTIFIER)
                throw new IllegalArgumentException("Attribute: type < 0 || type > MAX_IDENTIFIER");
            if (value == null || value.length > MAX_VALUE_LENGTH)
                throw new IllegalArgumentException("Attribute: value == null || value.length > 255");
            return new Attribute(type, value.clone());
        }

        public byte getType()
        {
            return type;
        }

        /**
         * @return a copy of the value.
         */
        public byte[] getValue()
        {
            return value.clone();
        }

        private Object readResolve() throws ObjectStreamException
        {
            try {
                return create(type, value);
            } catch (Exception e) {
                throw new InvalidObjectException(e.getMessage());
            }
        }

        @Override
        public boolean equals(Object obj)
        {
            if (this == obj)
                return true;
            if (!(obj instanceof Attribute))
                return false;
            Attribute other = (Attribute)obj;
            return type == other.type && Arrays.equals(value, other.value);
        }

        @Override
        public int hashCode()
        {
            return 31 * type + Arrays.hashCode(value);
        }

        /**
         * Orders by type, then by value (unsigned bytes, a prefix before the longer value).
         */
        public int compareTo(Attribute other)
        {
            if (type != other.type)
                return type - other.type;
            return Arrays.compareUnsigned(value, other.value);
        }

        /**
         * @return the standard text form "type:value".
         */
        @Override
        public String toString()
        {
            return type + ":" + fieldText(value);
        }
    }

    /**
     * An object ID used as a domain identifier.
     */
    public static final class Domain extends DOFObjectID
    {
        private static final long serialVersionUID = 3592215963932717802L;

        private Domain(DOFObjectID oid)
        {
            super(oid);
        }

        public static Domain create(DOFObjectID oid)
        {
            if (oid == null)
                throw new IllegalArgumentException("Domain: oid == null");
            if (oid instanceof Domain)
                return (Domain)oid;
            return new Domain(oid);
        }

        public static Domain create(int idClass, byte[] data)
        {
            return new Domain(DOFObjectID.create(idClass, data));
        }
    }

    /**
     * An object ID used as an authentication (node or group) identifier.
     */
    public static final class Authentication extends DOFObjectID
    {
        private static final long serialVersionUID = -4603398929417542364L;

        private Authentication(DOFObjectID oid)
        {
            super(oid);
        }

        public static Authentication create(DOFObjectID oid)
        {
            if (oid == null)
                throw new IllegalArgumentException("Authentication: oid == null");
            if (oid instanceof Authentication)
                return (Authentication)oid;
            return new Authentication(oid);
        }

        public static Authentication create(int idClass, byte[] data)
        {
            return new Authentication(DOFObjectID.create(idClass, data));
        }

        public static Authentication create(byte[] bytes)
        {
            return new Authentication(DOFObjectID.create(bytes));
        }
    }

    /**
     * An object ID used as the source identifier of a node.
     */
    public static final class Source extends DOFObjectID
    {
        private static final long serialVersionUID = 8219806437532066395L;

        private Source(DOFObjectID oid)
        {
            super(oid);
        }

        public static Source create(DOFObjectID oid)
        {
            if (oid == null)
                throw new IllegalArgumentException("Source: oid == null");
            if (oid instanceof Source)
                return (Source)oid;
            return new Source(oid);
        }

        public static Source create(DOFMarshalContext context, Object type, DOFPacket packet) throws DOFMarshalException
        {
            return new Source(DOFObjectID.create(context, type, packet));
        }
    }

    /**
     * @param bytes the binary form, or null to encode it from the other fields.
     */
    private DOFObjectID(int idClass, byte[] data, List<Attribute> attributes, byte[] bytes)
    {
        this.idClass = idClass;
        this.data = data;
        this.attributes = (attributes == null || attributes.isEmpty())
            ? Collections.<Attribute>emptyList()
            : Collections.unmodifiableList(new ArrayList<Attribute>(attributes));
        this.bytes = (bytes != null) ? bytes : encode(idClass, data, this.attributes);
    }

    /**
     * Copy constructor used by the Domain, Authentication and Source views.
     */
    private DOFObjectID(DOFObjectID oid)
    {
        this.idClass = oid.idClass;
        this.data = oid.data;
        this.attributes = oid.attributes;
        this.bytes = oid.bytes;
    }

    // ***********
    // Creation.
    // ***********

    /**
     * @param idClass ID class, 0..MAX_CLASS.
     * @param data class-specific data, at most 127 bytes; it is copied.
     * @return the object ID without attributes.
     */
    public static DOFObjectID create(int idClass, byte[] data)
    {
        return create(idClass, data, null);
    }

    /**
     * @param idClass ID class, 0..MAX_CLASS.
     * @param data class-specific data, at most 127 bytes; it is copied.
     * @param attributes attributes, each type at most once; null or empty for none.
     * @return the object ID.
     */
    public static DOFObjectID create(int idClass, byte[] data, List<Attribute> attributes)
    {
        if (idClass < 0 || idClass > MAX_CLASS)
            throw new IllegalArgumentException("DOFObjectID: idClass < 0 || idClass > MAX_CLASS");
        if (data == null || data.length > MAX_DATA_LENGTH)
            throw new IllegalArgumentException("DOFObjectID: data == null || data.length > 127");
        checkAttributes(attributes);
        if (idClass == 0 && data.length == 0 && (attributes == null || attributes.isEmpty()))
            return BROADCAST;
        return new DOFObjectID(idClass, data.clone(), attributes, null);
    }

    /**
     * @return the given ID with one more attribute; the ID itself when the attribute is null.
     */
    public static DOFObjectID create(DOFObjectID oid, Attribute attribute)
    {
        if (oid == null)
            throw new IllegalArgumentException("DOFObjectID: oid == null");
        if (attribute == null)
            return oid;
        return create(oid, Collections.singletonList(attribute));
    }

    /**
     * @return the given ID with the given attributes added to its own.
     */
    public static DOFObjectID create(DOFObjectID oid, List<Attribute> attributes)
    {
        if (oid == null)
            throw new IllegalArgumentException("DOFObjectID: oid == null");
        if (attributes == null || attributes.isEmpty())
            return oid;
        List<Attribute> all = new ArrayList<Attribute>(oid.attributes);
        all.addAll(attributes);
        return create(oid.idClass, oid.data, all);
    }

    /**
     * @param bytes the complete binary form; nothing may follow it.
     * @return the object ID.
     * @throws IllegalArgumentException if the bytes are not exactly one object ID.
     */
    public static DOFObjectID create(byte[] bytes)
    {
        if (bytes == null)
            throw new IllegalArgumentException("DOFObjectID: bytes == null");
        DOFObjectID oid = create(bytes, 0);
        if (oid.bytes.length != bytes.length)
            throw new IllegalArgumentException("DOFObjectID: bytes follow the object ID");
        return oid;
    }

    /**
     * Reads one object ID starting at offset; bytes after it are ignored.
     * 
     * @throws IllegalArgumentException if the bytes there do not hold a complete object ID.
     */
    public static DOFObjectID create(byte[] buffer, int offset)
    {
        if (buffer == null || offset < 0 || offset >= buffer.length)
            throw new IllegalArgumentException("DOFObjectID: buffer == null || offset not in buffer");

        int pos = offset;
        int classLength = BufferedPacket.getCompressedLongLength(buffer, pos);
        need(buffer, pos, classLength + 1);
        int idClass = BufferedPacket.getCompressedLong(buffer, pos);
        pos += classLength;

        int length = buffer[pos++] & 0xFF;
        boolean hasAttributes = (length & 0x80) != 0;
        length &= MAX_DATA_LENGTH;
        need(buffer, pos, length);
        byte[] data = Arrays.copyOfRange(buffer, pos, pos + length);
        pos += length;

        List<Attribute> attributes = null;
        if (hasAttributes) {
            attributes = new ArrayList<Attribute>();
            boolean more = true;
            while (more) {
                need(buffer, pos, 2);
                int type = buffer[pos++] & 0xFF;
                more = (type & 0x80) != 0;
                int valueLength = buffer[pos++] & 0xFF;
                need(buffer, pos, valueLength);
                attributes.add(new Attribute((byte)(type & 0x7F), Arrays.copyOfRange(buffer, pos, pos + valueLength)));
                pos += valueLength;
            }
            checkAttributes(attributes);
        }

        if (idClass == 0 && length == 0 && attributes == null && pos - offset == BROADCAST.bytes.length)
            return BROADCAST;
        return new DOFObjectID(idClass, data, attributes, Arrays.copyOfRange(buffer, offset, pos));
    }

    /**
     * Parses the standard text form, "{hex}" or "[class:data(type:value|...)]".
     * 
     * @param format the text.
     * @return the object ID.
     * @throws IllegalArgumentException if the text is not a valid object ID; the message is the
     *             parser's.
     */
    public static DOFObjectID create(String format)
    {
        try {
            return StandardFormatParser.readOID(format);
        } catch (StandardFormatException e) {
            throw new IllegalArgumentException(e.getMessage(), e);
        }
    }

    /**
     * Unmarshals an object ID from a packet.
     */
    public static DOFObjectID create(DOFMarshalContext context, Object type, DOFPacket packet) throws DOFMarshalException
    {
        if (packet == null)
            throw new IllegalArgumentException("DOFObjectID: packet == null");
        return BufferedPacket.getBufferedPacket(packet).getOID();
    }

    private static void need(byte[] buffer, int pos, int count)
    {
        if (pos + count > buffer.length)
            throw new IllegalArgumentException("DOFObjectID: bytes end inside the object ID");
    }

    private static void checkAttributes(List<Attribute> attributes)
    {
        if (attributes == null)
            return;
        List<Byte> types = new ArrayList<Byte>();
        for (Attribute attribute : attributes) {
            if (attribute == null)
                throw new IllegalArgumentException("DOFObjectID: attribute == null");
            if (types.contains(attribute.type))
                throw new IllegalArgumentException("DOFObjectID: attribute type " + attribute.type + " given twice");
            types.add(attribute.type);
        }
    }

    private static byte[] encode(int idClass, byte[] data, List<Attribute> attributes)
    {
        BufferedPacket packet = new BufferedPacket();
        // Prepended from the back: the last attribute first, the class last.
        for (int i = attributes.size() - 1; i >= 0; --i) {
            Attribute attribute = attributes.get(i);
            packet.putByteArray(attribute.value);
            packet.putByte(attribute.value.length);
            packet.putByte((i < attributes.size() - 1) ? (attribute.type | 0x80) : attribute.type);
        }
        packet.putByteArray(data);
        packet.putByte(attributes.isEmpty() ? data.length : (data.length | 0x80));
        packet.putCompressedLong(idClass);
        return packet.readPacket();
    }

    // ***********
    // Accessors.
    // ***********

    public int getIDClass()
    {
        return idClass;
    }

    /**
     * @return a copy of the class-specific data.
     */
    public byte[] getData()
    {
        return data.clone();
    }

    /**
     * @return a copy of the binary form.
     */
    public byte[] getBytes()
    {
        return bytes.clone();
    }

    /**
     * @return the attributes in their order, unmodifiable; empty when there are none.
     */
    public List<Attribute> getAttributes()
    {
        return attributes;
    }

    /**
     * @return the attribute of the given type, or null.
     */
    public Attribute getAttribute(byte type)
    {
        for (Attribute attribute : attributes)
            if (attribute.type == type)
                return attribute;
        return null;
    }

    public boolean hasAttribute(byte type)
    {
        return getAttribute(type) != null;
    }

    public boolean hasAttributes()
    {
        return !attributes.isEmpty();
    }

    /**
     * @return the ID without attributes; BROADCAST itself when the base is broadcast.
     */
    public DOFObjectID getBase()
    {
        if (isBroadcastBase())
            return BROADCAST;
        if (attributes.isEmpty())
            return this;
        return new DOFObjectID(idClass, data, null, null);
    }

    private boolean isBroadcastBase()
    {
        return idClass == 0 && data.length == 0;
    }

    /**
     * @return true for the broadcast ID (class 0, no data, no attributes).
     */
    public boolean isBroadcast()
    {
        return isBroadcastBase() && attributes.isEmpty();
    }

    /**
     * @return true for a broadcast base that carries attributes.
     */
    public boolean isMulticast()
    {
        return isBroadcastBase() && !attributes.isEmpty();
    }

    /**
     * @return true when the base is not broadcast.
     */
    public boolean isUnicast()
    {
        return !isBroadcastBase();
    }

    /**
     * @return true when class and data are equal, whatever the attributes.
     */
    public boolean equalsIgnoreAttributes(DOFObjectID oid)
    {
        return oid != null && idClass == oid.idClass && Arrays.equals(data, oid.data);
    }

    /**
     * @return true when the base is equal and this ID carries at least every attribute of the given
     *         one.
     */
    public boolean matchesAtLeast(DOFObjectID oid)
    {
        return equalsIgnoreAttributes(oid) && attributes.containsAll(oid.attributes);
    }

    // ***********
    // DOFValue.
    // ***********

    public DOFType getDOFType()
    {
        return TYPE;
    }

    public void isCompatibleWith(DOFType type) throws DOFErrorException
    {
        if (type.getTypeID() != DOFType.OBJECTID)
            throw new DOFErrorException(3, "Mismatched types.");
    }

    /**
     * Writes the binary form. A null type writes it without a type check.
     */
    public void marshal(DOFType type, DOFPacket packet) throws DOFMarshalException, DOFErrorException
    {
        if (type != null && type.getTypeID() != DOFType.OBJECTID)
            throw new DOFErrorException(3, "Type doesn't match data");
        BufferedPacket.getBufferedPacket(packet).putOID(this);
    }

    // ***********
    // Object.
    // ***********

    /**
     * Rebuilt from the binary form so the checks run again and broadcast stays one instance.
     */
    protected Object readResolve() throws ObjectStreamException
    {
        try {
            DOFObjectID oid = create(bytes);
            if (this instanceof Domain)
                return Domain.create(oid);
            if (this instanceof Authentication)
                return Authentication.create(oid);
            if (this instanceof Source)
                return Source.create(oid);
            return oid;
        } catch (Exception e) {
            throw new InvalidObjectException(e.getMessage());
        }
    }

    @Override
    public boolean equals(Object obj)
    {
        if (this == obj)
            return true;
        if (!(obj instanceof DOFObjectID))
            return false;
        DOFObjectID other = (DOFObjectID)obj;
        return equalsIgnoreAttributes(other) && attributes.size() == other.attributes.size()
            && attributes.containsAll(other.attributes);
    }

    @Override
    public int hashCode()
    {
        int result = 31 * idClass + Arrays.hashCode(data);
        // A sum, so the order of the attributes does not change it.
        for (Attribute attribute : attributes)
            result += attribute.hashCode();
        return result;
    }

    /**
     * Orders by class, then data (unsigned bytes, a prefix before the longer data), then the
     * attributes taken in type order; fewer attributes come first.
     */
    public int compareTo(DOFObjectID other)
    {
        if (idClass != other.idClass)
            return Integer.compare(idClass, other.idClass);
        int result = Arrays.compareUnsigned(data, other.data);
        if (result != 0)
            return result;
        List<Attribute> mine = new ArrayList<Attribute>(attributes);
        List<Attribute> theirs = new ArrayList<Attribute>(other.attributes);
        Collections.sort(mine);
        Collections.sort(theirs);
        for (int i = 0; i < mine.size() && i < theirs.size(); i++) {
            result = mine.get(i).compareTo(theirs.get(i));
            if (result != 0)
                return result;
        }
        return mine.size() - theirs.size();
    }

    /**
     * @return the standard text form "[class:data(type:value|...)]".
     */
    @Override
    public String toString()
    {
        StringBuilder sb = new StringBuilder();
        sb.append('[').append(idClass).append(':').append(fieldText(data));
        if (!attributes.isEmpty()) {
            sb.append('(');
            for (int i = 0; i < attributes.size(); i++) {
                if (i > 0)
                    sb.append('|');
                sb.append(attributes.get(i));
            }
            sb.append(')');
        }
        return sb.append(']').toString();
    }

    /**
     * Printable ASCII with the grammar characters escaped; "{hex}" when any byte is not printable
     * ASCII.
     */
    private static String fieldText(byte[] field)
    {
        for (byte b : field)
            if (b < 0x20 || b > 0x7E)
                return "{" + DOFUtil.bytesToHexString(field) + "}";
        StringBuilder sb = new StringBuilder();
        for (byte b : field) {
            switch (b) {
                case '[':
                case ']':
                case '{':
                case '}':
                case '(':
                case ')':
                case '|':
                case '\\':
                    sb.append('\\');
                    break;
                default:
                    break;
            }
            sb.append((char)b);
        }
        return sb.toString();
    }
}
