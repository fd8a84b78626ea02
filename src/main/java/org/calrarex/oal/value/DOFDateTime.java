/*
 * Wraps a java.util.Date as an immutable DOF value that can be decoded from a DOF packet, encoded
 * into one, and Java-serialized. The nested Type acts as the factory: getInstance hands a packet
 * to the decoding constructor, which reads eight bytes as a millisecond count. marshal goes the
 * other way after checking the target type's ID. The Date is cloned on the way in and on the way
 * out, so callers never share the stored instance.
 */
package org.calrarex.oal.value;

import java.io.IOException;
import java.io.InvalidObjectException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamException;
import java.util.Date;
import java.util.List;

import org.calrarex.internal.util.BufferedPacket;
import org.calrarex.oal.DOFErrorException;
import org.calrarex.oal.DOFMarshalException;
import org.calrarex.oal.DOFPacket;
import org.calrarex.oal.DOFType;
import org.calrarex.oal.DOFValue;

public class DOFDateTime implements DOFValue {
	private static final long serialVersionUID = 5838779458274252053L;
	/**
	 * Shared type instance that the Date constructor and readResolve attach to each value they
	 * build.
	 */
	public static final Type TYPE;
	static {
		TYPE = new Type();
	}
	
	private final Type type;
	private final Date data;
	
	/**
	 * Type descriptor with no data of its own; its getInstance decodes datetime values from a
	 * packet.
	 */
	public static class Type extends DatalessType {
		private static final long serialVersionUID = 5784460860873674499L;

		protected Type() {
			super((short) 64, "datetime");
		}
		
		/**
		 * Builds the descriptor from a pattern packet instead of the fixed ID; DatalessType does
		 * the parsing.
		 */
		public Type(DOFPacket pattern) 
				throws DOFMarshalException
		{
			super(pattern, "datetime");
		}

		public DOFValue getInstance(DOFPacket data)
				throws DOFMarshalException 
		{
			return new DOFDateTime(this, data);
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
	
	/**
	 * Rejects null and keeps a private clone, so later changes to the caller's Date do not alter
	 * this value.
	 */
	public DOFDateTime(Date dat) {
		if (dat == null)
			throw new IllegalArgumentException("DOFPrimitive(Date) data == null");
		
		data = (Date)dat.clone();
		type = DOFDateTime.TYPE;
	}
	
	/**
	 * Converts element by element; a null element makes its constructor throw
	 * IllegalArgumentException, so no partial array is returned.
	 */
	public static DOFDateTime[] array(Date[] dats) {
		if (dats == null)
			throw new IllegalArgumentException("DOFPrimitive error");
		
		DOFDateTime[] dtimes = new DOFDateTime[dats.length];
		for (int ii = 0; ii < dats.length; ii++)
			dtimes[ii] = new DOFDateTime(dats[ii]);
		
		return dtimes;
	}
	
	public static DOFDateTime[] array(List<Date> dats) {
		// Delegates to the array overload; a null list throws NullPointerException here rather
		// than the IllegalArgumentException the array form gives.
		return array(dats.toArray(new Date[0]));
	}
	
	/**
	 * Decodes one value from the front of the packet; the result keeps the typ passed in rather
	 * than the shared TYPE.
	 */
	public DOFDateTime(Type typ, DOFPacket data) 
			throws DOFMarshalException
	{
		if (typ == null || data == null)
			throw new IllegalArgumentException("DOFPrimitive(DOFType) pattern == null || packet == null");
		
		BufferedPacket packet = BufferedPacket.getBufferedPacket(data);
		
		byte[] buff = packet.readBuffer();
		// Bytes are read straight from the buffer starting at this offset. An index past the end
		// throws inside the try and is rethrown as DOFMarshalException before anything is removed
		// from the packet.
		int pos = packet.getFrontBufferSize();		
		// Each byte is widened to long with sign extension, so the mask keeps only its eight bits;
		// e.g. bytes 00 00 00 00 00 00 03 E8 give 1000, one second after the epoch.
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
			
			// The eight bytes are consumed only after they decoded, so the next value in the
			// packet starts right after them.
			packet.removeFromFront(8);
			
			this.data = new Date(value);
			this.type = typ;
		} catch (Exception ex) {
			throw new DOFMarshalException("Invalid serial form for DOFPrimitive", ex);
		}
	}
	
	/**
	 * Returns a clone so callers cannot mutate the stored Date.
	 */
	public Date get() {
		return (Date)data.clone();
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
	 * Routes deserialized data through the public constructor, so the null check and the clone
	 * apply again and the shared TYPE is restored; any failure becomes InvalidObjectException.
	 */
	private Object readResolve() 
			throws ObjectStreamException 
	{
		try {
			return new DOFDateTime(data);
		} catch (Exception ex) {
			throw new InvalidObjectException(ex.getMessage());
		}
	}	
	
	@Override
	public String toString() {
		return data.toString();
	}
	
	public DOFType getDOFType() {
		return type;
	}
	
	public void isCompatibleWith(DOFType type) 
			throws DOFErrorException
	{
		// Only the type ID is compared; any other ID throws with code 3.
		if (DOFType.DATETIME != type.getTypeID())
			throw new DOFErrorException(3, "Mismatched types.");
	}
	
	public void marshal(DOFType type, DOFPacket data) 
			throws DOFMarshalException, DOFErrorException 
	{
		// The target type is checked before the packet is touched, so a mismatch writes nothing.
		if (type.getTypeID() != DOFType.DATETIME)
			throw new DOFErrorException(3, "Type doesn't match data");
		
		// Milliseconds since the epoch, as Date.getTime returns them.
		long dval = this.data.getTime();
		byte tmp;
		
		BufferedPacket packet = BufferedPacket.getBufferedPacket(data);
		
		// Bytes are put lowest first: 1000 (0x3E8) goes out as E8 03 00 00 00 00 00 00.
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
	
	@Override
	public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        // Requires an exact class match, so a subclass instance never equals this class.
        if (getClass() != obj.getClass())
            return false;

        DOFDateTime test = (DOFDateTime)obj;
        return data.equals(test.data);
	}
	
	@Override
	public int hashCode() {
		// The hash depends only on the Date, matching equals, which ignores the type.
		int result = 1;
		result = 31 * result + data.hashCode();
		return result;
	}
}
