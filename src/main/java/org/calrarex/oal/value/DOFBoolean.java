/*
 * Wraps a single boolean as a DOF value whose type carries no parameters, so every instance refers
 * to the one shared TYPE. On the wire it is one byte: marshal writes 1 for true and 0 for false,
 * and reading treats any nonzero byte as true. Compatibility checks and marshal look only at the
 * spec's type identifier.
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

@SuppressWarnings("javadoc")
public class DOFBoolean implements DOFValue {

	/**
	 * Parameterless type with fixed identifier 66 and name "bool"; getInstance reads one boolean
	 * value from a packet.
	 */
	public static class Type extends DatalessType {
		private static final long serialVersionUID = 4992274094711022557L;

		protected Type() {
			// 66 is the boolean type identifier
			super((short) 66, "bool");
		}

		public Type(DOFPacket input) throws DOFMarshalException {
			super(input, "bool");
		}

		public DOFValue getInstance(DOFPacket input) throws DOFMarshalException {
			return new DOFBoolean(this, input);
		}

		private void writeObject(ObjectOutputStream aOutputStream) throws IOException {
			aOutputStream.defaultWriteObject();
		}

		private void readObject(ObjectInputStream aInputStream) throws IOException, ClassNotFoundException {
			aInputStream.defaultReadObject();
		}
	}
	
	private static final long serialVersionUID = -6831398488946056385L;
	/**
	 * Shared type used by every instance, including those read from a packet or deserialized.
	 */
	public static final Type TYPE = new Type();

	private final Type type;
	private final boolean data;

	public DOFBoolean(final boolean data) {
		this.data = data;
		this.type = TYPE;
	}
	
	public static DOFBoolean[] array(final boolean[] data) {
		if (null == data)
			throw new IllegalArgumentException("DOFPrimitive error");
		final DOFBoolean[] result = new DOFBoolean[data.length];
		for (int i = 0; i < data.length; i++) {
			result[i] = new DOFBoolean(data[i]);
		}
		return result;
	}

	/**
	 * Unboxes each element, so a null element ends with NullPointerException before any value is
	 * built.
	 */
	public static DOFBoolean[] array(List<Boolean> data) {
		boolean[] b = new boolean[data.size()];
		for (int i = 0; i < data.size(); i++) {
			b[i] = data.get(i);
		}
		return array(b);
	}


	public DOFBoolean(final Type type, final DOFPacket input) throws DOFMarshalException {
		if (null == type || null == input)
			throw new IllegalArgumentException("DOFPrimitive(DOFType) pattern == null || packet == null");

		final BufferedPacket b = BufferedPacket.getBufferedPacket(input);
		try {
			// Any nonzero byte reads as true, e.g. 0x02 gives true. The type passed in is not
			// kept; the shared TYPE is used instead.
			data = (b.getByte() != 0);
			this.type = TYPE;
		} catch (Exception e) {
			throw new DOFMarshalException("Invalid serial", e);
		}
	}

	public boolean get() {
		return data;
	}

	@Override
	public String toString() {
		return Boolean.valueOf(data).toString();
	}

	public DOFType getDOFType() {
		return type;
	}

	/**
	 * Accepts any spec with the boolean identifier; there are no bounds to check.
	 */
	public void isCompatibleWith(final DOFType spec) throws DOFErrorException {
		// error code 3 signals a type error
		if (DOFType.BOOLEAN != spec.getTypeID())
			throw new DOFErrorException(3, "Mismatched types.");
	}

	public void marshal(DOFType spec, DOFPacket output) throws DOFMarshalException, DOFErrorException {
		if (DOFType.BOOLEAN != spec.getTypeID())
			throw new DOFErrorException(3, "Mismatched types.");
		BufferedPacket.getBufferedPacket(output).putByte(data ? 1 : 0);
	}

	private void writeObject(ObjectOutputStream aOutputStream) throws java.io.IOException {
		aOutputStream.defaultWriteObject();
	}

	private void readObject(ObjectInputStream aInputStream) throws IOException, ClassNotFoundException {
		aInputStream.defaultReadObject();
	}

	/**
	 * Rebuilds through the public constructor so the deserialized value again refers to the shared
	 * TYPE.
	 */
	private Object readResolve() throws ObjectStreamException {
		try {
			return new DOFBoolean(data);
		} catch (Exception e) {
			throw new java.io.InvalidObjectException(e.getMessage());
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
		final DOFBoolean other = (DOFBoolean) obj;
		if (data != other.data)
			return false;
		return true;
	}

	/**
	 * true hashes to 31*1+1231 = 1262 and false to 31, so equal values always share a hash.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + (data ? 1231 : 0);
		return result;
	}

}
