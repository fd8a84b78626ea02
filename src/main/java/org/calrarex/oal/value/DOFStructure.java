package org.calrarex.oal.value;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.calrarex.internal.core.ImmutableList;
import org.calrarex.internal.util.BufferedPacket;
import org.calrarex.oal.DOFErrorException;
import org.calrarex.oal.DOFImmutable;
import org.calrarex.oal.DOFMarshalException;
import org.calrarex.oal.DOFPacket;
import org.calrarex.oal.DOFType;
import org.calrarex.oal.DOFValue;

/**
 * An immutable structure: a fixed sequence of fields, each with its own type.
 */
@SuppressWarnings("javadoc")
public class DOFStructure implements DOFValue, DOFImmutable {
	private static final long serialVersionUID = -5379181563101733474L;

	/**
	 * Structure type: one or more field types, in order.
	 */
	public static class Type extends DOFType {
		private static final long serialVersionUID = 1457736408402951856L;
		private final DOFType[] fields;

		public Type(final DOFType... fields) {
			this((null == fields) ? null : Arrays.asList(fields));
		}

		public Type(final List<DOFType> fields) {
			// 0x7801 is the structure type identifier
			super(DOFType.STRUCTURE);
			if (null == fields || fields.isEmpty())
				throw new IllegalArgumentException("DOFStructure.Type: no fields.");
			for (final DOFType field : fields) {
				if (null == field)
					throw new IllegalArgumentException("DOFStructure.Type: null field.");
			}
			this.fields = fields.toArray(new DOFType[fields.size()]);
		}

		/**
		 * Reads the context index of each field type until the type's data is used up.
		 */
		public Type(DOFType.Context tc, DOFPacket input) throws DOFMarshalException {
			super(input);

			final List<DOFType> list = new ArrayList<DOFType>();
			while (dataAvailable(input))
				list.add(tc.create(true, input));
			if (list.isEmpty())
				throw new DOFMarshalException("Structure without fields.", null);
			fields = list.toArray(new DOFType[list.size()]);

			validateLength(input);
		}

		@Override
		public void marshal(DOFType.Context tc, DOFPacket output) throws DOFMarshalException {
			// Field types last to first, then the base type, the reverse of the read order above.
			startLength(output);
			final BufferedPacket b = BufferedPacket.getBufferedPacket(output);
			for (int i = fields.length - 1; i >= 0; i--)
				tc.marshal(fields[i], b);
			super.marshal(tc, b);
		}

		@Override
		public DOFValue getInstance(DOFPacket input) throws DOFMarshalException {
			return new DOFStructure(this, input);
		}

		/**
		 * The field types, in order. The returned list is fixed-size and backed by the internal
		 * array; callers must not set its elements.
		 */
		@Override
		public List<DOFType> getSubtypes() {
			return Arrays.asList(fields);
		}

		@Override
		public String toString() {
			StringBuffer s = new StringBuffer(256);
			s.append("struct{");
			for (int i = 0; i < fields.length; i++) {
				if (i > 0)
					s.append(", ");
				s.append(fields[i].toString());
			}
			s.append("}");
			return s.toString();
		}

		private void writeObject(ObjectOutputStream aOutputStream) throws java.io.IOException {
			aOutputStream.defaultWriteObject();
		}

		private void readObject(ObjectInputStream aInputStream) throws IOException, ClassNotFoundException {
			aInputStream.defaultReadObject();
		}

		/**
		 * Rebuilds through the checking constructor so deserialized fields are validated again.
		 */
		private Object readResolve() throws ObjectStreamException {
			try {
				return new Type(fields);
			} catch (Exception e) {
				throw new java.io.InvalidObjectException(e.getMessage());
			}
		}

		@Override
		public int hashCode() {
			final int prime = 31;
			return prime * type + Arrays.hashCode(fields);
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
			return Arrays.equals(fields, other.fields);
		}
	}

	private final Type type;
	private final ImmutableList<DOFValue> data;

	public DOFStructure(final Type type, final DOFValue... values) {
		this(type, (null == values) ? null : Arrays.asList(values));
	}

	/**
	 * Each value must fit the field type at its index; a null value fits only a nullable field.
	 * The list is copied.
	 */
	public DOFStructure(final Type type, final List<? extends DOFValue> values) {
		if (null == type || null == values)
			throw new IllegalArgumentException("DOFStructure: type == null || values == null");

		this.type = type;
		this.data = new ImmutableList<DOFValue>(new ArrayList<DOFValue>(values));
		try {
			isCompatibleWith(type);
		} catch (DOFErrorException e) {
			throw new IllegalArgumentException("DOFStructure: values not compatible with type", e);
		}
	}

	/**
	 * Reads one value for each field, in field order.
	 */
	public DOFStructure(final Type type, final DOFPacket input) throws DOFMarshalException {
		if (null == type || null == input)
			throw new IllegalArgumentException("DOFStructure(DOFType) pattern == null || packet == null");

		final List<DOFType> fields = type.getSubtypes();
		final ArrayList<DOFValue> d = new ArrayList<DOFValue>(fields.size());
		for (final DOFType field : fields)
			d.add(field.getInstance(input));
		this.type = type;
		this.data = new ImmutableList<DOFValue>(d);
	}

	/**
	 * @return the field values, in order; the list cannot be changed.
	 */
	public List<DOFValue> get() {
		return data;
	}

	public DOFType getDOFType() {
		return type;
	}

	/**
	 * Rejects specs that are not structure types or have a different number of fields, and any
	 * value that does not fit its field type.
	 */
	public void isCompatibleWith(final DOFType spec) throws DOFErrorException {
		// error code 3 signals a type error
		if (DOFType.STRUCTURE != spec.getTypeID())
			throw new DOFErrorException(3, "Mismatched types.");

		final List<DOFType> fields = spec.getSubtypes();
		if (fields.size() != data.size())
			throw new DOFErrorException(3, "Mismatched field count.");

		for (int i = 0; i < fields.size(); i++)
			DOFType.isCompatibleWith(fields.get(i), data.get(i));
	}

	public void marshal(final DOFType spec, final DOFPacket output) throws DOFMarshalException, DOFErrorException {
		if (spec.getTypeID() != DOFType.STRUCTURE)
			throw new DOFErrorException(3, "Type doesn't match data");

		final List<DOFType> fields = spec.getSubtypes();
		if (fields.size() != data.size())
			throw new DOFErrorException(3, "Type doesn't match data");

		// Fields go last to first, the reverse of the packet constructor's read order.
		for (int i = data.size() - 1; i >= 0; i--)
			DOFType.marshal(fields.get(i), data.get(i), output);
	}

	private void writeObject(ObjectOutputStream aOutputStream) throws java.io.IOException {
		aOutputStream.defaultWriteObject();
	}

	private void readObject(ObjectInputStream aInputStream) throws IOException, ClassNotFoundException {
		aInputStream.defaultReadObject();
	}

	/**
	 * Rebuilds through the checking constructor so the deserialized values are validated again.
	 */
	private Object readResolve() throws ObjectStreamException {
		try {
			return new DOFStructure(type, data);
		} catch (Exception e) {
			throw new java.io.InvalidObjectException(e.getMessage());
		}
	}

	@Override
	public String toString() {
		return data.toString();
	}

	/**
	 * Compares field values only, not the type, as in hashCode.
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		final DOFStructure other = (DOFStructure) obj;
		return data.equals(other.data);
	}

	@Override
	public int hashCode() {
		return 31 + data.hashCode();
	}
}
