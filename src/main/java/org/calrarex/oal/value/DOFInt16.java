/*
 * Wraps a Java short as an immutable DOF value. The nested Type decodes it from two packet bytes,
 * and marshal writes it through the packet's putShort after checking the target type's ID. Because
 * the value is a primitive, no cloning is needed. readResolve rebuilds deserialized objects
 * through the public constructor, so they carry the shared TYPE.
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

public class DOFInt16 implements DOFValue {
	private static final long serialVersionUID = 8164636970325537206L;
	public static final Type TYPE;
	static {
		TYPE = new Type();
	}
	
	private final Type type;
	private final short data;
	
	/**
	 * Descriptor with no data of its own, created once as TYPE or from a pattern packet; it
	 * decodes int16 values.
	 */
	public static class Type extends DatalessType {
		private static final long serialVersionUID = -7214482994107438230L;

		protected Type() {
			super((short) 18, "int16");
		}
		
		public Type(DOFPacket pattern) 
				throws DOFMarshalException
		{
			super(pattern, "int16");
		}

		public DOFValue getInstance(DOFPacket data)
				throws DOFMarshalException 
		{
			return new DOFInt16(this, data);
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
	
	public DOFInt16(short dat) {
		data = dat;
		type = DOFInt16.TYPE;
	}
	
	/**
	 * A null array throws IllegalArgumentException; an empty one gives an empty result.
	 */
	public static DOFInt16[] array(short[] dats) {
		if (dats == null)
			throw new IllegalArgumentException("DOFPrimitive error");
		
		DOFInt16[] dofis = new DOFInt16[dats.length];
		for (int ii = 0; ii < dats.length; ii++)
			dofis[ii] = new DOFInt16(dats[ii]);
		
		return dofis;
	}
	
	/**
	 * Unboxes into a primitive array first; a null element throws NullPointerException.
	 */
	public static DOFInt16[] array(List<Short> dats) {
		short[] sdats = new short[dats.size()];
		for (int ii = 0; ii < dats.size(); ii++)
			sdats[ii] = dats.get(ii);
		
		return array(sdats);
	}
	
	/**
	 * Decodes one value from the front of the packet and keeps the typ passed in as its type.
	 */
	public DOFInt16(Type typ, DOFPacket data)
			throws DOFMarshalException 
	{
		if (typ == null || data == null)
			throw new IllegalArgumentException("DOFPrimitive(DOFType) pattern == null || packet == null");
		
		BufferedPacket packet = BufferedPacket.getBufferedPacket(data);
		
		byte[] buff = packet.readBuffer();
		// Reads straight from the buffer at this offset. Too few bytes throw inside the try and
		// become DOFMarshalException before the packet is changed.
		int pos = packet.getFrontBufferSize();		
		// Each byte is sign-extended when widened, so the masks keep only its eight bits. Without
		// them, a low byte such as 0x80 would overwrite the high byte. E.g. FF 38 forms 0xFF38,
		// which the short cast reads as -200.
		try {
			// two bytes, most significant first
			short value = 	(short)(0| 
							((((short)buff[pos])<<8) & 0xff00) |
							((((short)buff[pos+1])) & 0xff));
			
			// Consumes the two bytes only after the read succeeded, so the next value starts right
			// after them.
			packet.removeFromFront(2);

			this.data = value;
			this.type = typ;
		} catch (Exception ex) {
			throw new DOFMarshalException("Invalid serial form for DOFPrimitive", ex);
		}
	}
	
	public short get() {
		return data;
	}

	@Override
	public String toString() {
		return Short.valueOf(data).toString();
	}

	public DOFType getDOFType() {
		return type;
	}

	public void isCompatibleWith(DOFType typ) 
			throws DOFErrorException 
	{
		// Only the type ID is compared; any other ID throws with code 3.
		if (DOFType.INT16 != typ.getTypeID())
			throw new DOFErrorException(3, "Mismatched types.");
	}

	public void marshal(DOFType type, DOFPacket pkt) 
			throws DOFMarshalException, DOFErrorException 
	{
		if (type.getTypeID() != DOFType.INT16)
			throw new DOFErrorException(3, "Type doesn't match data");

		BufferedPacket packet = BufferedPacket.getBufferedPacket(pkt);
		// The byte order on the wire is whatever putShort uses.
		packet.putShort(data);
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

	private Object readResolve() 
			throws ObjectStreamException 
	{
		try {
			return new DOFInt16(data);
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

        DOFInt16 test = (DOFInt16)obj;
        // Only the number is compared; the type is ignored.
        return data == test.data;
	}
	
	@Override
	public int hashCode() {
		int result = 1;
		// Short's hash is its own value, so 5 gives 31 + 5 + 1231 = 1267.
		result = 31 * result + Short.valueOf(data).hashCode() + 1231;
		return result;
	}	
}
