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
 * An {@code int64} value.
 *
 * <p>
 * <code>&lt;int64&gt;
 *   ::= &lt;byte1&gt;
 *       &lt;byte2&gt;
 *       &lt;byte3&gt;
 *       &lt;byte4&gt;
 *       &lt;byte5&gt;
 *       &lt;byte6&gt;
 *       &lt;byte7&gt;
 *       &lt;byte8&gt;
 * </code>
 */
public class DOFInt64 implements DOFValue
{
    /** Required by {@link java.io.Serializable}. */
    private static final long serialVersionUID = -4417608197515534297L;

    /**
     * The {@code Type} for objects of this class.
     */
    public static final Type TYPE = new Type();


    /** The type of a {@link DOFInt64}. */
    public static class Type extends DatalessType
    {
        /** Required by {@link java.io.Serializable}. */
        private static final long serialVersionUID = 5402221158588112108L;


        /** Statically allocated instance of class. */
        protected Type()
        {
            // The ID 22 set here is the one that isCompatibleWith and marshal compare against, so
            // changing it means changing those checks too.
            super((short) 22, "int64");
        }

        /** Constructs a type from the given packet. */
        public Type(DOFPacket packet)
        throws DOFMarshalException
        {
            super(packet, "int64");
        }

        @Override
        public DOFValue getInstance(DOFPacket packet)
        throws DOFMarshalException
        {
            // Reads eight bytes from the packet. The resulting value keeps this Type as its type.
            return new DOFInt64(this, packet);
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
    private final long data;


    /**
     * Constructs an object with the given value.
     */
    public DOFInt64(long data)
    {
        this.data = data;
        this.type = TYPE;
    }

    /**
     * Constructs an array of objects from the given values.
     */
    public static DOFInt64[] array(long[] longs)
    {
        // A null array is rejected; an empty array yields an empty result.
        if(longs == null) throw new IllegalArgumentException("DOFPrimitive error");
        DOFInt64[] dofis = new DOFInt64[longs.length];
        for (int i = 0; i < longs.length; i++)
        {
            dofis[i] = new DOFInt64(longs[i]);
        }
        return dofis;
    }

    /**
     * Constructs an array of objects from the given values.
     */
    public static DOFInt64[] array(List<Long> list)
    {
        // A null list or a null element throws NullPointerException from size() or longValue(),
        // not the IllegalArgumentException of the array overload. An empty list yields an empty
        // array.
        long[] longs = new long[list.size()];
        for (int i = 0; i < list.size(); i++)
        {
            longs[i]=list.get(i).longValue();
        }
        return DOFInt64.array(longs);
    }

    /**
     * Constructs an object from the given packet with the {@code int64}
     * external form.
     *
     * @see BufferedPacket#getBufferedPacket(DOFPacket)
     */
    public DOFInt64(Type type, DOFPacket packet)
    throws DOFMarshalException
    {
        if (type == null || packet == null)
            throw new IllegalArgumentException("DOFPrimitive(DOFType) "
                                               +"pattern == null || packet == null");

        BufferedPacket bufferedPacket = BufferedPacket.getBufferedPacket(packet);
        byte[] bytes = bufferedPacket.readBuffer();
        int readOff = bufferedPacket.getFrontBufferSize();
        // Each byte is cast to long before shifting, because an int shift uses only the low five
        // bits of the distance: a shift by 56 would act as a shift by 24. Masking drops the sign
        // extension. For example, seven 0x00 bytes followed by 0x80 give 128.
        long tmp;
        try
        {
            // The first byte is the most significant one.
            tmp  = ((long) bytes[readOff++] << 56) & 0xff00000000000000L;
            tmp |= ((long) bytes[readOff++] << 48) & 0x00ff000000000000L;
            tmp |= ((long) bytes[readOff++] << 40) & 0x0000ff0000000000L;
            tmp |= ((long) bytes[readOff++] << 32) & 0x000000ff00000000L;
            tmp |= ((long) bytes[readOff++] << 24) & 0x00000000ff000000L;
            tmp |= ((long) bytes[readOff++] << 16) & 0x0000000000ff0000L;
            tmp |= ((long) bytes[readOff++] << 8)  & 0x000000000000ff00L;
            tmp |= (bytes[readOff++])              & 0x00000000000000ffL;
            // Reached only after all eight reads succeed. A read past the end of the array throws
            // before anything is removed, and the catch below rethrows it as DOFMarshalException.
            bufferedPacket.removeFromFront(8);
            this.data = tmp;
            // Stores the Type passed in, so getDOFType returns it until serialization replaces the
            // object.
            this.type = type;
        }
        catch (Exception e)
        {
            throw new DOFMarshalException("Invalid serial form for DOFPrimitive", e);
        }
    }

    /**
     * Returns the value stored.
     */
    public long get()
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
        // Signed decimal, so all 0xFF bytes print as "-1".
        return Long.valueOf(data).toString();
    }

    /**
     * Gets the {@link DOFType} for this value.
     *
     * @return the type of this value
     * @see org.calrarex.oal.DOFValue
     */
    public DOFType getDOFType()
    {
        return type;
    }

    public void isCompatibleWith(DOFType type)
    throws DOFErrorException
    {
        // Any type with ID 22 is accepted, not only the TYPE instance. A null type throws
        // NullPointerException.
        if(DOFType.INT64 == type.getTypeID()) return;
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
        if(type.getTypeID() != DOFType.INT64)
        {
            throw new DOFErrorException(3,
                                        "Type doesn't match data");
        }

        long value = this.data;
        BufferedPacket bufferedPacket = BufferedPacket.getBufferedPacket(packet);
        bufferedPacket.putByte((byte) (value & 0x00ff));
        bufferedPacket.putByte((byte) ((value>>8) & 0x00ff));
        bufferedPacket.putByte((byte) ((value>>16) & 0x00ff));
        bufferedPacket.putByte((byte) ((value>>24) & 0x00ff));
        bufferedPacket.putByte((byte) ((value>>32) & 0x00ff));
        bufferedPacket.putByte((byte) ((value>>40) & 0x00ff));
        bufferedPacket.putByte((byte) ((value>>48) & 0x00ff));
        bufferedPacket.putByte((byte) ((value>>56) & 0x00ff));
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
            // The replacement comes from the one-argument constructor, so after deserialization
            // the type is TYPE even if the original held another Type.
            return new DOFInt64(this.data);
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
        // The class must match exactly, so subclasses never compare equal. Only data is compared,
        // so two values with different Type objects but equal data are equal.
        if (getClass() != obj.getClass())
            return false;
        DOFInt64 other = (DOFInt64) obj;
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
        // Long's hash folds the two halves as (int)(v ^ (v >>> 32)). For data 1L << 32 it is 1,
        // giving 31 + 1 = 32, then 32 + 1231 = 1263.
        result = prime * result + ((Long)this.data).hashCode();
        result = result + intVal;
        return result;
    }

}
