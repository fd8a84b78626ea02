/*
 * Holds a byte sequence whose Type records a minimum and maximum length; the bound-based Type
 * constructors cap the maximum at 0x3FFFFF. The nested Type writes and reads its bounds as
 * compressed three-byte values, and its getInstance reads a blob as a length followed by that many
 * bytes. Each DOFBlob constructor ends by checking the bytes against the type, so an instance
 * never holds data outside its own bounds. Writing emits the bytes before the length, the reverse
 * of the reading order.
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

@SuppressWarnings("javadoc")
public class DOFBlob implements DOFValue {
	private static final long serialVersionUID = -1997871001401655860L;
	/**
	 * Largest length the bound-based Type constructors accept: 4194303 bytes, i.e. 0x3FFFFF.
	 */
	private static final int MAX_LENGTH = (1 << 22) - 1;

	public static class Type extends DOFType {
		private static final long serialVersionUID = 3648613054787747695L;
		private final int maxLength;
		private final int minLength;

		public Type(final int nominal) {
			this(nominal, nominal);
		}

		/**
		 * Rejects a minimum above the maximum, a negative minimum and a maximum above MAX_LENGTH;
		 * for example, 0..5000000 fails.
		 */
		public Type(final int minLength, final int maxLength) {
			// 73 is the blob type identifier
			super((short) 73);
			if (minLength > maxLength)
				throw new IllegalArgumentException("DOFType(int minLength, int maxLength): minLength > maxLength");
			if (minLength < 0)
				throw new IllegalArgumentException("DOFType(int minLength, int maxLength): minLength < 0");

			if (maxLength > MAX_LENGTH)
				throw new IllegalArgumentException("DOFType(int minLength, int maxLength): maxLength > 0x3FFFFF");

			this.minLength = minLength;
			this.maxLength = maxLength;
		}

		public Type(DOFPacket input) throws DOFMarshalException {
			super(input);

			final BufferedPacket b = BufferedPacket.getBufferedPacket(input);
			// The maximum comes first and a minimum only if data remains; otherwise the type is
			// fixed-length. marshal writes them in the reverse order and omits the minimum when it
			// equals the maximum.
			maxLength = b.getCompressed3Byte();
			if (dataAvailable(input))
				minLength = b.getCompressed3Byte();
			else
				minLength = maxLength;

			validateLength(input);
		}

		@Override
		public void marshal(DOFType.Context tc, DOFPacket output) throws DOFMarshalException {
			startLength(output);
			final BufferedPacket b = BufferedPacket.getBufferedPacket(output);
			if (minLength != maxLength)
				b.putCompressed3Byte(minLength);
			b.putCompressed3Byte(maxLength);
			super.marshal(tc, b);
		}

		private void writeObject(ObjectOutputStream aOutputStream) throws java.io.IOException {
			aOutputStream.defaultWriteObject();
		}

		private void readObject(ObjectInputStream aInputStream) throws IOException, ClassNotFoundException {
			aInputStream.defaultReadObject();
		}

		/**
		 * Rebuilds through the checking constructor so deserialized bounds meet the same limits; a
		 * violation becomes InvalidObjectException.
		 */
		private Object readResolve() throws ObjectStreamException {
			try {
				return new Type(minLength, maxLength);
			} catch (Exception e) {
				throw new java.io.InvalidObjectException(e.getMessage());
			}
		}

		@Override
		public String toString() {
			StringBuffer s = new StringBuffer(256);
			s.append("blob");
			if (minLength != maxLength)
				s.append("(" + minLength + ".." + maxLength + ")");
			else
				s.append("(" + maxLength + ")");
			return s.toString();
		}

		@Override
		public DOFValue getInstance(DOFPacket input) throws DOFMarshalException {
			return new DOFBlob(this, input);
		}

		@Override
		public int getMaxLength() {
			return maxLength;
		}

		@Override
		public int getMinLength() {
			return minLength;
		}

		/**
		 * Mixes the inherited type identifier with both bounds, the same fields equals compares.
		 */
		@Override
		public int hashCode() {
			final int prime = 31;
			int result = type;
			result = prime * result + maxLength;
			result = prime * result + minLength;
			return result;
		}

		@Override
		public boolean equals(Object obj) {
			if (this == obj)
				return true;
			if (obj == null)
				return false;
			if (getClass() != obj.getClass())
				return false;
			final Type other = (Type) obj;
			if (type != other.type)
				return false;
			if (maxLength != other.maxLength)
				return false;
			if (minLength != other.minLength)
				return false;
			return true;
		}
	}

	private final Type type;
	private final byte[] data;

	public DOFBlob(final byte[] data) {
		// Sizes the type to exactly the data, e.g. 16 bytes gives blob(16). Null data passes a
		// null type on, and the next constructor rejects it.
		this(((null == data) ? null : new Type(data.length, data.length)), data);

	}

	public DOFBlob(final Type type, final byte[] data) {
		if (null == data || null == type)
			throw new IllegalArgumentException("DOFBlob: data == null || type == null");

		// Copies the bytes, so later changes to the caller's array do not alter this value, then
		// checks the copy against the type.
		this.data = data.clone();
		this.type = type;
		try {
			isCompatibleWith(type);
		} catch (Exception e) {
			throw new IllegalArgumentException("DOFBlob: data not compatible with type", e);
		}
	}

	/**
	 * A null element is rejected; each blob gets a type sized to its own bytes.
	 */
	public static DOFBlob[] array(final byte[][] data) {
		if (null == data)
			throw new IllegalArgumentException("DOFBlob: data == null");

		final DOFBlob[] result = new DOFBlob[data.length];
		for (int i = 0; i < data.length; i++) {
			final byte[] d = data[i];
			if (null == d)
				throw new IllegalArgumentException("DOFBlob: null element");

			result[i] = new DOFBlob(d);
		}
		return result;
	}

	public static DOFBlob[] array(List<byte[]> data) {
		return array(data.toArray(new byte[0][0]));
	}

	public DOFBlob(final Type type, final DOFPacket input) throws DOFMarshalException {
		if (null == type || null == input)
			throw new IllegalArgumentException("DOFBlob(DOFType) pattern == null || packet == null");

		final BufferedPacket b = BufferedPacket.getBufferedPacket(input);
		try {
			// The length comes first, then exactly that many bytes. Any read or bounds failure is
			// wrapped as DOFMarshalException.
			this.data = b.getByteArray(b.getCompressed3Byte());
			this.type = type;
			isCompatibleWith(type);
		} catch (Exception e) {
			throw new DOFMarshalException("Invalid serial form", e);
		}
	}

	public byte[] get() {
		return data;
	}

	private void writeObject(ObjectOutputStream aOutputStream) throws java.io.IOException {
		aOutputStream.defaultWriteObject();
	}

	private void readObject(ObjectInputStream aInputStream) throws IOException, ClassNotFoundException {
		aInputStream.defaultReadObject();
	}

	private Object readResolve() throws ObjectStreamException {
		try {
			return new DOFBlob(type, data);
		} catch (Exception e) {
			throw new java.io.InvalidObjectException(e.getMessage());
		}
	}

	@Override
	public String toString() {
		return DOFUtil.bytesToHexString(data);
	}

	public DOFType getDOFType() {
		return type;
	}

	/**
	 * The spec must carry the blob identifier and the length must lie within its bounds, e.g. 10
	 * bytes against blob(2..8) fails as too long.
	 */
	public void isCompatibleWith(final DOFType spec) throws DOFErrorException {
		// error code 3 signals a type error
		if (DOFType.BLOB != spec.getTypeID())
			throw new DOFErrorException(3, "Mismatched types.");

		if (data.length > spec.getMaxLength())
			throw new DOFErrorException(3, "BLOB too long.");

		if (data.length < spec.getMinLength())
			throw new DOFErrorException(3, "BLOB too short.");
	}

	public void marshal(final DOFType spec, final DOFPacket output) throws DOFMarshalException, DOFErrorException {
		if (spec.getTypeID() != DOFType.BLOB)
			throw new DOFErrorException(3, ("Type doesn't match data"));
		final BufferedPacket b = BufferedPacket.getBufferedPacket(output);
		// Bytes are written before their length, the reverse of the packet constructor's reads.
		b.putByteArray(data);
		b.putCompressed3Byte(data.length);
	}

	/**
	 * Equality and the hash depend only on the bytes, not on the type's bounds.
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		final DOFBlob other = (DOFBlob) obj;
		if (!Arrays.equals(data, other.data))
			return false;
		return true;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + Arrays.hashCode(data);
		return result;
	}
}
