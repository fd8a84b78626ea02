package org.calrarex.oal.value;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamException;
import java.nio.charset.Charset;
import java.util.List;

import org.calrarex.internal.util.BufferedPacket;
import org.calrarex.oal.DOFErrorException;
import org.calrarex.oal.DOFMarshalException;
import org.calrarex.oal.DOFPacket;
import org.calrarex.oal.DOFType;
import org.calrarex.oal.DOFValue;

/**
 * A string value. Its type names the character set, by IANA MIBenum number, that the string is
 * encoded in on the wire, and the largest number of characters it may hold.
 */
@SuppressWarnings("javadoc")
public class DOFString implements DOFValue {
	private static final long serialVersionUID = 4916742250930286318L;
	/**
	 * (1 << 22) - 1 = 4194303 = 0x3FFFFF, the largest length these types accept. Lengths travel as
	 * compressed 3-byte values.
	 */
	private static final int MAX_LENGTH = (1 << 22) - 1;

	/**
	 * MIBenum of UTF-8, used when a string is built without a type.
	 */
	private static final int UTF_8 = 106;

	/**
	 * String type with a character set and a largest length in characters, 0 <= maxLength <=
	 * MAX_LENGTH.
	 */
	public static class Type extends DOFType {
		private static final long serialVersionUID = -8460617203384734066L;
		private final int encoding;
		private final int maxLength;

		/**
		 * @param encoding IANA MIBenum number of the character set; it must be one DOFType.getCharSet
		 *            knows and the platform supports.
		 * @param maxLength the largest number of characters.
		 */
		public Type(final int encoding, final int maxLength) {
			// 49 is the string type identifier
			super((short) 49);
			if (maxLength < 0)
				throw new IllegalArgumentException("DOFString.Type: maxLength < 0");
			if (maxLength > MAX_LENGTH)
				throw new IllegalArgumentException("DOFString.Type: maxLength > 0x3FFFFF");
			if (!isSupported(encoding))
				throw new IllegalArgumentException("DOFString.Type: unsupported encoding " + encoding);

			this.encoding = encoding;
			this.maxLength = maxLength;
		}

		public Type(DOFPacket input) throws DOFMarshalException {
			super(input);

			// Reads the encoding, then maxLength, the reverse of marshal's write order.
			final BufferedPacket b = BufferedPacket.getBufferedPacket(input);
			encoding = b.getCompressedShort();
			maxLength = b.getCompressed3Byte();
			if (!isSupported(encoding))
				throw new DOFMarshalException("Unsupported string encoding " + encoding, null);

			validateLength(input);
		}

		private static boolean isSupported(final int encoding) {
			final String name = DOFType.getCharSet(encoding);
			try {
				return name.length() > 0 && Charset.isSupported(name);
			} catch (Exception e) {
				return false;
			}
		}

		Charset getCharset() {
			return Charset.forName(DOFType.getCharSet(encoding));
		}

		@Override
		public void marshal(DOFType.Context tc, DOFPacket output) throws DOFMarshalException {
			startLength(output);
			final BufferedPacket b = BufferedPacket.getBufferedPacket(output);
			b.putCompressed3Byte(maxLength);
			b.putCompressedShort((short) encoding);
			super.marshal(tc, b);
		}

		private void writeObject(ObjectOutputStream aOutputStream) throws java.io.IOException {
			aOutputStream.defaultWriteObject();
		}

		private void readObject(ObjectInputStream aInputStream) throws IOException, ClassNotFoundException {
			aInputStream.defaultReadObject();
		}

		/**
		 * Rebuilding through the constructor re-applies the checks to deserialized fields.
		 */
		private Object readResolve() throws ObjectStreamException {
			try {
				return new Type(encoding, maxLength);
			} catch (Exception e) {
				throw new java.io.InvalidObjectException(e.getMessage());
			}
		}

		@Override
		public String toString() {
			return "string(" + maxLength + ", " + DOFType.getCharSet(encoding) + ")";
		}

		@Override
		public DOFValue getInstance(DOFPacket input) throws DOFMarshalException {
			return new DOFString(this, input);
		}

		/**
		 * @return the IANA MIBenum number of the character set.
		 */
		@Override
		public int getEncoding() {
			return encoding;
		}

		@Override
		public int getMaxLength() {
			return maxLength;
		}

		@Override
		public int hashCode() {
			final int prime = 31;
			int result = type;
			result = prime * result + encoding;
			result = prime * result + maxLength;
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
			if (encoding != other.encoding)
				return false;
			if (maxLength != other.maxLength)
				return false;
			return true;
		}
	}

	private final Type type;
	private final String data;

	/**
	 * Makes a UTF-8 type of exactly data.length() characters. Null data passes a null type, so the
	 * main constructor throws IllegalArgumentException.
	 */
	public DOFString(final String data) {
		this(((null == data) ? null : new Type(UTF_8, data.length())), data);
	}

	public DOFString(final Type type, final String data) {
		if (null == data || null == type)
			throw new IllegalArgumentException("DOFString: data == null || type == null");

		this.data = data;
		this.type = type;
		try {
			isCompatibleWith(type);
		} catch (Exception e) {
			throw new IllegalArgumentException("DOFString: data not compatible with type", e);
		}
	}

	public static DOFString[] array(final String[] data) {
		if (null == data)
			throw new IllegalArgumentException("DOFString: data == null");

		final DOFString[] result = new DOFString[data.length];
		for (int i = 0; i < data.length; i++) {
			final String d = data[i];
			if (null == d)
				throw new IllegalArgumentException("DOFString: null element");

			result[i] = new DOFString(d);
		}
		return result;
	}

	public static DOFString[] array(List<String> data) {
		return array(data.toArray(new String[0]));
	}

	public DOFString(final Type type, final DOFPacket input) throws DOFMarshalException {
		if (null == type || null == input)
			throw new IllegalArgumentException("DOFString(DOFType) pattern == null || packet == null");

		final BufferedPacket b = BufferedPacket.getBufferedPacket(input);
		try {
			// Reads the byte count, then that many bytes, decoded in the type's character set.
			// Any read or type-check failure is reported as DOFMarshalException.
			this.data = new String(b.getByteArray(b.getCompressed3Byte()), type.getCharset());
			this.type = type;
			isCompatibleWith(type);
		} catch (Exception e) {
			throw new DOFMarshalException("Invalid serial form", e);
		}
	}

	public String get() {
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
			return new DOFString(type, data);
		} catch (Exception e) {
			throw new java.io.InvalidObjectException(e.getMessage());
		}
	}

	@Override
	public String toString() {
		return data;
	}

	public DOFType getDOFType() {
		return type;
	}

	/**
	 * Rejects specs that are not string types (49), that allow fewer characters than data holds,
	 * or whose character set cannot encode data.
	 */
	public void isCompatibleWith(final DOFType spec) throws DOFErrorException {
		// error code 3 signals a type error
		if (DOFType.STRING != spec.getTypeID())
			throw new DOFErrorException(3, "Mismatched types.");

		if (data.length() > spec.getMaxLength())
			throw new DOFErrorException(3, "String too long.");

		final String charset = DOFType.getCharSet(spec.getEncoding());
		try {
			if (!Charset.forName(charset).newEncoder().canEncode(data))
				throw new DOFErrorException(3, "String not encodable in " + charset + ".");
		} catch (DOFErrorException e) {
			throw e;
		} catch (Exception e) {
			throw new DOFErrorException(3, "Unsupported encoding.", e);
		}
	}

	public void marshal(final DOFType spec, final DOFPacket output) throws DOFMarshalException, DOFErrorException {
		if (spec.getTypeID() != DOFType.STRING)
			throw new DOFErrorException(3, ("Type doesn't match data"));
		final byte[] bytes;
		try {
			bytes = data.getBytes(DOFType.getCharSet(spec.getEncoding()));
		} catch (Exception e) {
			throw new DOFMarshalException("Unsupported encoding", e);
		}
		if (bytes.length > MAX_LENGTH)
			throw new DOFMarshalException("String too long to encode", null);
		// Bytes first, then their count, the reverse of the packet constructor's read order.
		final BufferedPacket b = BufferedPacket.getBufferedPacket(output);
		b.putByteArray(bytes);
		b.putCompressed3Byte(bytes.length);
	}

	/**
	 * Compares contents only. The type is ignored, as in hashCode.
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		final DOFString other = (DOFString) obj;
		return data.equals(other.data);
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + data.hashCode();
		return result;
	}
}
