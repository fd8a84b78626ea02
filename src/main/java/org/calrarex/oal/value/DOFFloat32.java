/*
 * Wraps a Java float as an immutable DOF value that a packet can decode and that marshal writes
 * back as the four bytes of its IEEE 754 bit pattern. The nested Type builds instances from a
 * packet through getInstance. marshal checks the target type's ID before writing. The value is a
 * primitive, so no cloning is needed, and readResolve rebuilds deserialized values through the
 * public constructor.
 */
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

public class DOFFloat32 implements DOFValue {
	private static final long serialVersionUID = 8042367292623554463L;
	public static final Type TYPE;
	static {
		TYPE = new Type();
	}
	
	private final Type type;
	private final float data;
	
	/**
	 * Descriptor with no data of its own, created once as TYPE or from a pattern packet; it
	 * decodes float32 values.
	 */
	public static class Type extends DatalessType {
		private static final long serialVersionUID = 4286065588989871466L;

		protected Type() {
			super((short) 32, "float32");
		}
		
		public Type(DOFPacket pattern) 
				throws DOFMarshalException
		{
			super(pattern, "float32");
		}

		public DOFValue getInstance(DOFPacket data)
				throws DOFMarshalException 
		{
			return new DOFFloat32(this, data);
		}
		
		private void writeObject(ObjectOutputStream out) 
				throws IOException
		{
			out.defaultWriteObject();
		}

		private void readObject(ObjectInputStream in)
				throws IOException, ClassNotFoundException 
		{
			in.defaultReadObject();
		}		
	}
	
	public DOFFloat32(float dat) {
		data = dat;
		type = DOFFloat32.TYPE;
	}
	
	/**
	 * A null array throws IllegalArgumentException; an empty one gives an empty result.
	 */
	public static DOFFloat32[] array(float[] dats) {
		if (dats == null)
			throw new IllegalArgumentException("DOFPrimitive error");
		
		DOFFloat32[] floats = new DOFFloat32[dats.length];
		for (int ii = 0; ii < dats.length; ii++)
			floats[ii] = new DOFFloat32(dats[ii]);
		
		return floats;
	}
	
	/**
	 * Copies into a primitive array first; a null element fails with NullPointerException on
	 * unboxing.
	 */
	public static DOFFloat32[] array(List<Float> dats) {
		float[] fdats = new float[dats.size()];
		for (int ii = 0; ii < dats.size(); ii++)
			fdats[ii] = dats.get(ii);
		
		return array(fdats);
	}
	
	/**
	 * Reads a long from the packet and keeps its low 32 bits as the float's bit pattern. The typ
	 * argument is only null-checked; the stored type is the shared TYPE.
	 */
	public DOFFloat32(Type typ, DOFPacket data) 
			throws DOFMarshalException
	{
		if (typ == null || data == null)
			throw new IllegalArgumentException("DOFPrimitive(DOFType) pattern == null || packet == null");
		
		BufferedPacket packet = BufferedPacket.getBufferedPacket(data);
		
		try {
			// The cast drops the upper 32 bits, so a read of 0x3F800000 yields 1.0f.
			int value = (int)(packet.getLong());
			this.data = Float.intBitsToFloat(value);
			this.type = DOFFloat32.TYPE;
		} catch (Exception ex) {
			throw new DOFMarshalException("Invalid serial form for DOFPrimitive", ex);
		}
	}
	
	public float get() {
		return data;
	}
	
	@Override
	public String toString() {
		return Float.valueOf(data).toString();
	}
	
	public DOFType getDOFType() {
		return type;
	}
	
	public void isCompatibleWith(DOFType type) 
			throws DOFErrorException
	{
		// Only the type ID is compared; any other ID throws with code 3.
		if (DOFType.FLOAT32 != type.getTypeID())
			throw new DOFErrorException(3, "Mismatched types.");
	}
	
	public void marshal(DOFType type, DOFPacket data) 
			throws DOFMarshalException, DOFErrorException 
	{
		if (type.getTypeID() != DOFType.FLOAT32)
			throw new DOFErrorException(3, "Type doesn't match data");
		
		// floatToIntBits collapses every NaN to one canonical bit pattern.
		int dval = Float.floatToIntBits(this.data);
		byte tmp;
		
		BufferedPacket packet = BufferedPacket.getBufferedPacket(data);
		
		// Bytes go out lowest first: 1.0f (0x3F800000) is written as 00 00 80 3F.
		tmp = (byte)(dval & 0xff);
		packet.putByte(tmp);
		tmp = (byte)((dval >> 8) & 0xff);
		packet.putByte(tmp);
		tmp = (byte)((dval >> 16) & 0xff);
		packet.putByte(tmp);
		tmp = (byte)((dval >> 24) & 0xff);
		packet.putByte(tmp);
	}
	
	private void writeObject(ObjectOutputStream out) 
			throws IOException
	{
		out.defaultWriteObject();
	}

	private void readObject(ObjectInputStream in)
			throws IOException, ClassNotFoundException 
	{
		in.defaultReadObject();
	}
	
	/**
	 * Returns a fresh instance that carries the shared TYPE in place of the deserialized one.
	 */
	private Object readResolve() 
			throws ObjectStreamException 
	{
		try {
			return new DOFFloat32(data);
		} catch (Exception ex) {
			throw new InvalidObjectException(ex.getMessage());
		}
	}	
	
	@Override
	public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;

        DOFFloat32 test = (DOFFloat32)obj;
        // Compares with ==, so 0.0f and -0.0f count as equal.
        return data == test.data;
	}
	
	@Override
	public int hashCode() {
		int result = 1;
		// The test is true for both zeros, so -0.0f is mapped to 0.0f and both zeros hash alike,
		// as equals requires since it treats them as equal.
		result = 31 * result + Float.valueOf(data == 0.0f ? 0.0f : data).hashCode() + 1231;
		return result;
	}		
}
