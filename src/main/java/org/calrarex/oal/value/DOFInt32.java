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
 * An {@code int32} value.
 *
 * <p>
 * <code>&lt;int32&gt;
 *   ::= &lt;byte1&gt;
 *       &lt;byte2&gt;
 *       &lt;byte3&gt;
 *       &lt;byte4&gt;
 * </code>
 */
public class DOFInt32 implements DOFValue
{
    /** Required by {@link java.io.Serializable}. */
    private static final long serialVersionUID = 6794487970091325807L;

    /**
     * The {@code Type} for objects of this class.
     */
    public static final Type TYPE = new Type();


    /** The type of a {@link DOFInt32}. */
    public static class Type extends DatalessType
    {
        /** Required by {@link java.io.Serializable}. */
        private static final long serialVersionUID = 3331829633009987694L;


        /** Statically allocated instance of class. */
        protected Type()
        {
            // The ID 20 set here is the one that isCompatibleWith and marshal compare against, so
            // changing it means changing those checks too.
            super((short) 20, "int32");
        }

        /** Constructs a type from the given packet. */
        public Type(DOFPacket packet)
        throws DOFMarshalException
        {
            super(packet, "int32");
        }

        @Override
        public DOFValue getInstance(DOFPacket packet)
        throws DOFMarshalException
        {
            // Reads four bytes from the packet. The resulting value reports TYPE from getDOFType,
            // not this packet-built Type.
            return new DOFInt32(this, packet);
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
    private final int data;


    /**
     * Constructs an object with the given value.
     */
    public DOFInt32(int data)
    {
        this.data = data;
        this.type = TYPE;
    }

    /**
     * Constructs an array of objects from the given values.
     */
    public static DOFInt32[] array(int[] ints)
    {
        // A null array is rejected; an empty array yields an empty result.
        if(ints == null) throw new IllegalArgumentException("DOFPrimitive error");
        DOFInt32[] dofis = new DOFInt32[ints.length];
        for (int i = 0; i < ints.length; i++)
        {
            dofis[i] = new DOFInt32(ints[i]);
        }
        return dofis;
    }

    /**
     * Constructs an array of objects from the given values.
     */
    public static DOFInt32[] array(List<Integer> list)
    {
        // A null list or a null element throws NullPointerException from size() or intValue(), not
        // the IllegalArgumentException of the array overload. An empty list yields an empty array.
        int[] ints = new int[list.size()];
        for (int i = 0; i < list.size(); i++)
        {
            ints[i]=list.get(i).intValue();
        }
        return DOFInt32.array(ints);
    }

    /**
     * Constructs an object from the given packet with the {@code int32}
     * external form.
     *
     * @see BufferedPacket#getBufferedPacket(DOFPacket)
     */
    public DOFInt32(Type type, DOFPacket packet)
    throws DOFMarshalException
    {
        if (type == null || packet == null)
            throw new IllegalArgumentException("DOFPrimitive(DOFType) "
                                               +"pattern == null || packet == null");

        BufferedPacket bufferedPacket = BufferedPacket.getBufferedPacket(packet);
        byte[] bytes = bufferedPacket.readBuffer();
        int readOff = bufferedPacket.getFrontBufferSize();
        // Each byte is sign-extended when promoted to int, so every shifted byte is masked to its
        // own eight bits. For example, bytes 0x00 0x00 0x01 0x80 give 0x180 = 384; an unmasked
        // 0x80 would set every higher bit.
        int tmp;
        try
        {
            // The first byte is the most significant one.
            tmp = (bytes[readOff] << 24) & 0xff000000;
            tmp |= (bytes[readOff+1] << 16) & 0xff0000;
            tmp |= (bytes[readOff+2] << 8) & 0xff00;
            tmp |= (bytes[readOff+3]) & 0x00ff;
            // Reached only after all four reads succeed. A read past the end of the array throws
            // before anything is removed, and the catch below rethrows it as DOFMarshalException.
            bufferedPacket.removeFromFront(4);
            this.data = tmp;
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
    public int get()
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
        // Signed decimal, so 0xFFFFFFFF prints as "-1".
        return Integer.valueOf(data).toString();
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
        // Any type with ID 20 is accepted, not only the TYPE instance. A null type throws
        // NullPointerException.
        if(DOFType.INT32 == type.getTypeID()) return;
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
        if(type.getTypeID() != DOFType.INT32)
        {
            throw new DOFErrorException(3,
                                        "Type doesn't match data");
        }

        int value = this.data;
        BufferedPacket bufferedPacket = BufferedPacket.getBufferedPacket(packet);
        bufferedPacket.putByte((byte) (value & 0x00ff));
        bufferedPacket.putByte((byte) ((value>>8) & 0x00ff));
        bufferedPacket.putByte((byte) ((value>>16) & 0x00ff));
        bufferedPacket.putByte((byte) ((value>>24) & 0x00ff));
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
            return new DOFInt32(this.data);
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
        // The class must match exactly, so a subclass instance never equals a DOFInt32 with the
        // same data. The type field is not compared.
        if (getClass() != obj.getClass())
            return false;
        DOFInt32 other = (DOFInt32) obj;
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
        // Integer's hash is the value itself. For data 5: 31 + 5 = 36, then 36 + 1231 = 1267.
        // Equal data always gives equal hashes, as equals requires.
        result = prime * result + Integer.valueOf(this.data).hashCode();
        result = result + intVal;
        return result;
    }

}
