/*
 * Wraps a Java double as an immutable DOF value. The nested Type decodes it from eight packet
 * bytes, and marshal encodes it back from its IEEE 754 bit pattern. Decoding and encoding both
 * work on the BufferedPacket view of the packet, and marshal and isCompatibleWith both gate on the
 * type's ID. Deserialized objects are replaced through the public constructor, so they carry the
 * shared TYPE.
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

public class DOFFloat64 implements DOFValue {
	private static final long serialVersionUID = -2599983086306482861L;
	public static final Type TYPE;
	static {
		TYPE = new Type();
	}
	
	private final Type type;
	private final double data;
	
	/**
	 * Descriptor with no data of its own, created once as TYPE or from a pattern packet; it
	 * decodes float64 values.
	 */
	public static class Type extends DatalessType {
		private static final long serialVersionUID = -7888953999582283150L;

		protected Type() {
			super((short) 34, "float64");
		}
		
		public Type(DOFPacket pattern) 
				throws DOFMarshalException
		{
			super(pattern, "float64");
		}

		public DOFValue getInstance(DOFPacket data)
				throws DOFMarshalException 
		{
			return new DOFFloat64(this, data);				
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
	
	public DOFFloat64(double dat) {
		data = dat;
		type = DOFFloat64.TYPE;
	}
	
	/**
	 * A null array throws IllegalArgumentException; an empty one gives an empty result.
	 */
	public static DOFFloat64[] array(double[] dats) {
		if (dats == null)
			throw new IllegalArgumentException("DOFPrimitive error");
		
		DOFFloat64[] floats = new DOFFloat64[dats.length];
		for (int ii = 0; ii < dats.length; ii++)
			floats[ii] = new DOFFloat64(dats[ii]);
		
		return floats;
	}
	
	/**
	 * Unboxes into a primitive array first; a null element throws NullPointerException.
	 */
	public static DOFFloat64[] array(List<Double> dats) {
		double[] fdats = new double[dats.size()];
		for (int ii = 0; ii < dats.size(); ii++)
			fdats[ii] = dats.get(ii);
		
		return array(fdats);
	}
	
	/**
	 * Decodes one value from the front of the packet and keeps the typ passed in as its type.
	 */
	public DOFFloat64(Type typ, DOFPacket data)
			throws DOFMarshalException 
	{
		if (typ == null || data == null)
			throw new IllegalArgumentException("DOFPrimitive(DOFType) pattern == null || packet == null");
		
		BufferedPacket packet = BufferedPacket.getBufferedPacket(data);
		
		byte[] buff = packet.readBuffer();
		// Bytes are read directly from the buffer at this offset. A short buffer throws inside the
		// try and surfaces as DOFMarshalException, with nothing removed from the packet.
		int pos = packet.getFrontBufferSize();		
		// The masks undo sign extension of each byte; e.g. 3F F0 00 00 00 00 00 00 forms
		// 0x3FF0000000000000, which longBitsToDouble turns into 1.0.
		try {
			// eight bytes, most significant first
			long value = 	0| 
							((((long)buff[pos])<<56) & 0xff00000000000000L) |
							((((long)buff[pos+1])<<48) & 0xff000000000000L) |
							((((long)buff[pos+2])<<40) & 0xff0000000000L) |
							((((long)buff[pos+3])<<32) & 0xff00000000L) |
							((((long)buff[pos+4])<<24) & 0xff000000L) |
							((((long)buff[pos+5])<<16) & 0xff0000L) |
							((((long)buff[pos+6])<<8) & 0xff00L) |
							((((long)buff[pos+7])) & 0xffL);
			
			// The bytes are consumed only after a successful read, leaving the packet positioned
			// at the next value.
			packet.removeFromFront(8);

			this.data = Double.longBitsToDouble(value);
			this.type = typ;
		} catch (Exception ex) {
			throw new DOFMarshalException("Invalid serial form for DOFPrimitive", ex);
		}
	}
	
	public double get() {
		return data;
	}
	
	@Override
	public String toString() {
		return Double.valueOf(data).toString();
	}
	
	public DOFType getDOFType() {
		return type;
	}
	
	public void isCompatibleWith(DOFType type) 
			throws DOFErrorException
	{
		// Only the type ID is compared; any other ID throws with code 3.
		if (DOFType.FLOAT64 != type.getTypeID())
			throw new DOFErrorException(3, "Mismatched types.");
	}
	
	public void marshal(DOFType type, DOFPacket data) 
			throws DOFMarshalException, DOFErrorException 
	{
		// A mismatched type throws before anything is written.
		if (type.getTypeID() != DOFType.FLOAT64)
			throw new DOFErrorException(3, "Type doesn't match data");
		
		
		// doubleToLongBits maps every NaN to one canonical bit pattern.
		long dval = Double.doubleToLongBits(this.data);
		byte tmp;
		
		BufferedPacket packet = BufferedPacket.getBufferedPacket(data);
				
		// Bytes are put lowest first: 1.0 goes out as 00 00 00 00 00 00 F0 3F.
		tmp = (byte)(dval & 0xffL);
		packet.putByte(tmp);
		tmp = (byte)((dval >> 8) & 0xffL);
		packet.putByte(tmp);
		tmp = (byte)((dval >> 16) & 0xffL);
		packet.putByte(tmp);
		tmp = (byte)((dval >> 24) & 0xffL);
		packet.putByte(tmp);
		tmp = (byte)((dval >> 32) & 0xffL);
		packet.putByte(tmp);
		tmp = (byte)((dval >> 40) & 0xffL);
		packet.putByte(tmp);
		tmp = (byte)((dval >> 48) & 0xffL);
		packet.putByte(tmp);
		tmp = (byte)((dval >> 56) & 0xffL);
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
	 * Rebuilds the value through the public constructor so it carries the shared TYPE; a failure
	 * is reported as InvalidObjectException.
	 */
	private Object readResolve() 
			throws ObjectStreamException 
	{
		try {
			return new DOFFloat64(data);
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

        DOFFloat64 test = (DOFFloat64)obj;
        // == treats 0.0 and -0.0 as equal.
        return data == test.data;
	}
	
	@Override
	public int hashCode() {
		int result = 1;
		// Both zeros pass the test and hash as 0.0, keeping equal values with equal hashes.
		result = 31 * result + Double.valueOf(data == 0.0 ? 0.0 : data).hashCode() + 1231;
		return result;
	}
}
