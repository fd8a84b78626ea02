/*
 * Holds a 16-byte identifier as an immutable DOF value. The public constructor demands exactly 16
 * bytes and keeps its own clone; the packet constructor takes 16 bytes from the packet, and
 * marshal writes the array back whole. get returns a clone, so the stored array never leaks out.
 * Equality and hashing compare contents, not array identity.
 */
package org.calrarex.oal.value;

import java.io.IOException;
import java.io.InvalidObjectException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamException;
import java.util.Arrays;
import java.util.List;

import org.calrarex.internal.util.BufferedPacket;
import org.calrarex.oal.DOFErrorException;
import org.calrarex.oal.DOFMarshalException;
import org.calrarex.oal.DOFPacket;
import org.calrarex.oal.DOFType;
import org.calrarex.oal.DOFUtil;
import org.calrarex.oal.DOFValue;

public class DOFGuid implements DOFValue {
	private static final long serialVersionUID = 4171476958190404380L;
	public static final Type TYPE;
	static {
		TYPE = new Type();
	}
	
	private final Type type;
	private final byte[] data;
	
	/**
	 * Descriptor with no data of its own; getInstance decodes a guid value from a packet.
	 */
	public static class Type extends DatalessType {
		private static final long serialVersionUID = -3501192825016687514L;

		protected Type() {
			super((short) 72, "guid");
		}
		
		public Type(DOFPacket pattern) 
				throws DOFMarshalException
		{
			super(pattern, "guid");
		}

		public DOFValue getInstance(DOFPacket data)
				throws DOFMarshalException 
		{
			return new DOFGuid(this, data);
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
	 * Null or any length other than 16 is rejected; the clone keeps the caller's array separate
	 * from this value.
	 */
	public DOFGuid(byte[] dat) {
		if (dat == null || dat.length != 16)
			throw new IllegalArgumentException("DOFPrimitive(Date) data == null or length not 16");
		
		data = (byte[])dat.clone();
		type = DOFGuid.TYPE;
	}
	
	/**
	 * Every element must itself hold 16 bytes, or the whole call throws and no array is returned.
	 */
	public static DOFGuid[] array(byte[][] dats) {
		if (dats == null)
			throw new IllegalArgumentException("DOFPrimitive error");
		
		DOFGuid[] guids = new DOFGuid[dats.length];
		for (int ii = 0; ii < dats.length; ii++)
			guids[ii] = new DOFGuid(dats[ii]);
		
		return guids;
	}
	
	public static DOFGuid[] array(List<byte[]> dats) {
		// The zero-length template only fixes the element type; toArray allocates a result of the
		// right size.
		return array(dats.toArray(new byte[0][0]));
	}
	
	public DOFGuid(Type typ, DOFPacket data)
			throws DOFMarshalException 
	{
		if (typ == null || data == null)
			throw new IllegalArgumentException("DOFPrimitive(DOFType) pattern == null || packet == null");
		
		BufferedPacket packet = BufferedPacket.getBufferedPacket(data);
		
		try {
			// Requests exactly 16 bytes; any exception the packet raises is rethrown as
			// DOFMarshalException.
			this.data = packet.getByteArray(16);
			this.type = typ;
		} catch (Exception ex) {
			throw new DOFMarshalException("Invalid serial form for DOFPrimitive", ex);
		}
	}
	
	/**
	 * A clone, so callers cannot change the stored bytes.
	 */
	public byte[] get() {
		return data.clone();
	}

	@Override
	public String toString() {
		// Hex text of the 16 bytes, built by DOFUtil.
		return DOFUtil.bytesToHexString(data);
	}

	public DOFType getDOFType() {
		return type;
	}

	public void isCompatibleWith(DOFType typ) 
			throws DOFErrorException 
	{
		if (DOFType.GUID != typ.getTypeID())
			throw new DOFErrorException(3, "Mismatched types.");
	}

	public void marshal(DOFType type, DOFPacket pkt) 
			throws DOFMarshalException, DOFErrorException 
	{
		// The type is checked first, so a mismatch throws with code 3 and writes nothing.
		if (type.getTypeID() != DOFType.GUID)
			throw new DOFErrorException(3, "Type doesn't match data");

		BufferedPacket packet = BufferedPacket.getBufferedPacket(pkt);
		// Writes the 16 bytes in stored order.
		packet.putByteArray(data);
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
			// Re-runs the null and length checks on deserialized data; a failure becomes
			// InvalidObjectException.
			return new DOFGuid(data);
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

        DOFGuid test = (DOFGuid)obj;
        // Arrays.equals compares element by element, so two separate arrays with the same bytes
        // are equal.
        return Arrays.equals(data, test.data);
	}
	
	@Override
	public int hashCode() {
		int result = 1;
		// Arrays.hashCode is content-based, matching equals.
		result = 31 * result + Arrays.hashCode(data) + 1231;
		return result;
	}		
}
