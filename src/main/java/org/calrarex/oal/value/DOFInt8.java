package org.calrarex.oal.value;

import java.io.IOException;
import java.io.InvalidObjectException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamException;
import java.util.List;

import org.calrarex.internal.util.BufferedPacket;
import org.calrarex.oal.DOFErrorException;
import org.calrarex.oal.DOFMarshalException;
import org.calrarex.oal.DOFPacket;
import org.calrarex.oal.DOFType;
import org.calrarex.oal.DOFValue;

/**
 * An {@code int8} value.
 *
 * <p>
 * <code>&lt;int8&gt;
 *   ::= &lt;byte1&gt;
 * </code>
 */
public class DOFInt8 implements DOFValue
{
    /** Required by {@link java.io.Serializable}. */
    private static final long serialVersionUID = -1675058950918404131L;

    /**
     * The {@code Type} for objects of this class.
     */
    public static final Type TYPE = new Type();


    /** The type of a {@link DOFInt8}. */
    public static class Type extends DatalessType
    {
        /** Required by {@link java.io.Serializable}. */
        private static final long serialVersionUID = 2061593509704989620L;


        /** Statically allocated instance of class. */
        protected Type()
        {
            // The ID 16 set here is the one that isCompatibleWith and marshal compare against, so
            // changing it means changing those checks too.
            super((short) 16, "int8");
        }

        /** Constructs a type from the given packet. */
        public Type(DOFPacket packet)
        throws DOFMarshalException
        {
            super(packet, "int8");
        }

        @Override
        public DOFValue getInstance(DOFPacket packet)
        throws DOFMarshalException
        {
            // Reads one byte from the packet. The resulting value reports TYPE from getDOFType,
            // not this packet-built Type.
            return new DOFInt8(this, packet);
        }

        /** To control serialized form: just
         *  {@link ObjectOutputStream#defaultWriteObject() serialize fields}.
         */
        private void writeObject(ObjectOutputStream stream)
        throws IOException
        {
            stream.defaultWriteObject();
        }

        /** To control serialized form: just
         *  {@link ObjectInputStream#defaultReadObject() deserialize fields}.
         */
        private void readObject(ObjectInputStream stream)
        throws IOException, ClassNotFoundException
        {
            stream.defaultReadObject();
        }
    }

    private final Type type;
    private final byte data;


    /**
     * Constructs an object with the given value.
     */
    public DOFInt8(byte data)
    {
        this.data = data;
        this.type = TYPE;
    }

    /**
     * Constructs an array of objects from the given values.
     */
    public static DOFInt8[] array(byte[] bytes)
    {
        // A null array is rejected; an empty array yields an empty result.
        if(bytes == null) throw new IllegalArgumentException("DOFPrimitive error");
        DOFInt8[] dofis = new DOFInt8[bytes.length];
        for (int i = 0; i < bytes.length; i++)
        {
            dofis[i] = new DOFInt8(bytes[i]);
        }
        return dofis;
    }

    /**
     * Constructs an array of objects from the given values.
     */
    public static DOFInt8[] array(List<Byte> list)
    {
        // A null list or a null element throws NullPointerException from size() or byteValue(),
        // not the IllegalArgumentException of the array overload. An empty list yields an empty
        // array.
        byte[] bytes = new byte[list.size()];
        for (int i = 0; i < list.size(); i++)
        {
            bytes[i]=list.get(i).byteValue();
        }
        return DOFInt8.array(bytes);
    }
    /**
     * Constructs an object from the given packet with the {@code int8}
     * external form.
     *
     * @see BufferedPacket#getBufferedPacket(DOFPacket)
     */
    public DOFInt8(Type type, DOFPacket packet)
    throws DOFMarshalException
    {
        if (type == null || packet == null)
            throw new IllegalArgumentException("DOFPrimitive(DOFType) "
                                               +"pattern == null || packet == null");

        BufferedPacket bufferedPacket = BufferedPacket.getBufferedPacket(packet);
        try
        {
            // The cast keeps only the low eight bits of what getByte returns, so 0xFF is stored as
            // -1. Any failure in the read is rethrown below as DOFMarshalException.
            this.data = (byte) bufferedPacket.getByte();
            // Always TYPE, whichever Type was passed in.
            this.type = TYPE;
        }
        catch (Exception e)
        {
            throw new DOFMarshalException("Invalid serial form for DOFPrimitive", e);
        }
    }

    /**
     * Returns the value stored.
     */
    public byte get()
    {
        return data;
    }


    // Methods to implement DOFValue interface:

    /**
     * Returns a human readable version of value stored in this object.
     * @see org.calrarex.oal.DOFValue
     * @see java.lang.Object#toString()
     */
    public String toString()
    {
        // Signed decimal, so the byte 0xFF prints as "-1", not "255".
        return Byte.valueOf(data).toString();
    }

    /**
     * Gets the {@link DOFType} for this value.
     *
     * @return a {@link #TYPE}
     * @see org.calrarex.oal.DOFValue
     */
    public DOFType getDOFType()
    {
        return type;
    }

    public void isCompatibleWith(DOFType type)
    throws DOFErrorException
    {
        // Any type with ID 16 is accepted, not only the TYPE instance. A null type throws
        // NullPointerException.
        if(DOFType.INT8 == type.getTypeID()) return;
        throw new DOFErrorException(3,
                                    "Mismatched types.");
    }
    /**
     * Marshal a value from this object for the given {@link DOFType}.
     *
     * @see org.calrarex.oal.DOFValue
     * @throws DOFErrorException if the {@code DOFType} doesn't match
     *         the type of this value.
     * @see BufferedPacket#getBufferedPacket(DOFPacket)
     */
    public void marshal(DOFType type, DOFPacket packet)
    throws DOFMarshalException, DOFErrorException
    {
        // Checked before the packet is touched, so a mismatched type writes nothing.
        if(type.getTypeID() != DOFType.INT8)
        {
            throw new DOFErrorException(3,
                                        "Type doesn't match data");
        }

        // Writes exactly one byte, the stored value unchanged.
        BufferedPacket.getBufferedPacket(packet).putByte(this.data);
    }


    /** To control serialized form: just
     *  {@link ObjectOutputStream#defaultWriteObject() serialize fields}.
     */
    private void writeObject(ObjectOutputStream stream)
    throws IOException
    {
        stream.defaultWriteObject();
    }

    /** To control serialized form: just
     *  {@link ObjectInputStream#defaultReadObject() deserialize fields}.
     */
    private void readObject(ObjectInputStream stream)
    throws IOException, ClassNotFoundException
    {
        stream.defaultReadObject();
    }

    /** Replaces a deserialized object with a fresh instance. */
    private Object readResolve()
    throws ObjectStreamException
    {
        try
        {
            // The deserialized object is swapped for one built by the one-argument constructor, so
            // its type is always TYPE.
            return new DOFInt8(this.data);
        }
        catch (Exception e)
        {
            throw new InvalidObjectException(e.getMessage());
        }
    }


    @Override
    public boolean equals(Object obj)
    {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        // The class must match exactly, so a subclass instance never equals a DOFInt8 with the
        // same data. The type field is not compared.
        if (getClass() != obj.getClass())
            return false;
        DOFInt8 other = (DOFInt8) obj;
        if(this.data != other.data)
            return false;
        return true;
    }

    @Override
    public int hashCode()
    {
        final int prime = 31;
        int result = 1;
        final int intVal = 1231;
        // Byte's hash is its signed value as an int. For data -1: 31 - 1 = 30, then 30 + 1231 =
        // 1261.
        result = prime * result + ((Byte)this.data).hashCode();
        result = result + intVal;
        return result;
    }

}
