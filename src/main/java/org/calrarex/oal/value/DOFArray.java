/*
 * Holds an immutable list of DOF values together with an array type that records one element type
 * and a minimum and maximum length. The nested Type reads and writes that description through a
 * packet. Its getInstance builds a DOFArray by reading a count and then that many elements through
 * the element type. Values can also come from Java lists: checked against a given Type for bounds
 * and per element, or given a fixed-length Type inferred from the elements. Each write method
 * emits its fields in the reverse of the order the matching reader consumes them.
 */
package org.calrarex.oal.value;

import java.io.IOException;
import java.io.InvalidObjectException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;

import org.calrarex.internal.core.ImmutableList;
import org.calrarex.internal.util.BufferedPacket;
import org.calrarex.oal.DOFErrorException;
import org.calrarex.oal.DOFImmutable;
import org.calrarex.oal.DOFMarshalException;
import org.calrarex.oal.DOFPacket;
import org.calrarex.oal.DOFType;
import org.calrarex.oal.DOFValue;

/**
 * An immutable instance of an array of DOFValues.
 * 
 */
@SuppressWarnings("javadoc")
public class DOFArray implements DOFValue, DOFImmutable, List<DOFValue> {
	/**
	 * Array description. For arrays built from a list alone it is inferred from the elements, with
	 * both bounds equal to the list size.
	 */
	private final Type type;
	/**
	 * Element storage. Every constructor fills it from a fresh ArrayList, so later changes to a
	 * caller's list do not reach this value.
	 */
	private final ImmutableList<DOFValue> data;

	private static final long serialVersionUID = 4319269957840199856L;

	/**
	 * Identifier reported by the placeholder element type that stands in when no element type is
	 * given and the maximum length is zero.
	 */
	public static final short VOID = 0x7FFF;

	/**
	 * Placeholder element type. It reports itself as defined and yields null from a packet; it is
	 * only installed for a maximum length of zero, so no element is ever read through it.
	 */
	private static class DOFVoid extends DOFType {

		@Override
		public boolean isDefined() {
			return true;
		}

		@Override
		public short getTypeID() {
			return VOID;
		}

		protected DOFVoid() {
			this(VOID);
		}

		protected DOFVoid(short typeid) {
			super(typeid);
		}

		@Override
		public DOFValue getInstance(DOFPacket input) throws DOFMarshalException {
			return null;
		}
	}

	public static class Type extends DOFType {

		private static final long serialVersionUID = 2831260817443174692L;
		/**
		 * One-slot array, so getSubtypes can hand it out as a fixed-size list holding the single
		 * element type.
		 */
		private final DOFType[] subtype;
		private final int maxLength;
		private final int minLength;

		public Type(final DOFType subtype, int length) {
			this(subtype, length, length);
		}

		public Type(DOFType subtype, final int minLength, final int maxLength) {
			// 77 is the array type identifier
			super((short) 77);
			// Rejects bounds such as 5..3 or -1..2 before anything is stored.
			if (minLength > maxLength || minLength < 0)
				throw new IllegalArgumentException("Illegal array bounds.");

			// No element type with a maximum of zero gets the placeholder type; the inferred empty
			// array uses exactly this case.
			if (null == subtype && 0 == maxLength) {
				subtype = new DOFVoid();
			} else {
				// An undefined element type is accepted only while the minimum is zero, so the
				// array may stay empty.
				if (minLength > 0 && !subtype.isDefined())
					throw new IllegalArgumentException("Non-zero-length array with undefined type.");
			}

			this.minLength = minLength;
			this.maxLength = maxLength;

			this.subtype = new DOFType[1];
			this.subtype[0] = subtype;
		}

		public Type(DOFType.Context tc, DOFPacket input) throws DOFMarshalException {
			super(input);

			BufferedPacket b = BufferedPacket.getBufferedPacket(input);
			subtype = new DOFType[1];
			// The element type is read before the lengths, while marshal writes it after them.
			subtype[0] = tc.create(true, input);
			maxLength = b.getCompressedShort();
			// A minimum is only present when marshal found it differs from the maximum. For
			// example, a lone maximum of 4 reads back as the fixed range 4..4.
			if (dataAvailable(b))
				minLength = b.getCompressedShort();
			else
				minLength = maxLength;

			validateLength(input);
		}

		@Override
		public void marshal(DOFType.Context tc, DOFPacket output) throws DOFMarshalException {
			// Writes the minimum (only when it differs), the maximum, the element type, then the
			// base fields: the reverse of the packet constructor's reads.
			startLength(output);

			BufferedPacket b = BufferedPacket.getBufferedPacket(output);
			if (minLength != maxLength)
				b.putCompressedShort((short) minLength);
			b.putCompressedShort((short) maxLength);
			tc.marshal(subtype[0], b);
			super.marshal(tc, b);
		}

		@Override
		public DOFValue getInstance(DOFPacket b) throws DOFMarshalException {
			return new DOFArray(this, b);
		}

		@Override
		public String toString() {
			// Renders the element type's text followed by the bounds, e.g. "[2..5]", or "[3]" when
			// both bounds are 3.
			StringBuffer s = new StringBuffer(256);

			s.append(subtype[0].toString());
			if (minLength != maxLength) {
				s.append("[" + minLength + ".." + maxLength + "]");
			} else {
				s.append("[" + maxLength + "]");
			}
			return s.toString();
		}

		@Override
		public List<DOFType> getSubtypes() {
			return Arrays.asList(subtype);
		}

		@Override
		public int getMaxLength() {
			return maxLength;
		}

		@Override
		public int getMinLength() {
			return minLength;
		}

		private void writeObject(ObjectOutputStream aOutputStream) throws java.io.IOException {
			aOutputStream.defaultWriteObject();
		}

		private void readObject(ObjectInputStream aInputStream) throws IOException, ClassNotFoundException {
			aInputStream.defaultReadObject();
		}

		/**
		 * Rebuilds through the checking constructor so deserialized bounds and element type obey
		 * the same rules; a violation surfaces as InvalidObjectException.
		 */
		private Object readResolve() throws ObjectStreamException {
			try {
				return new Type(subtype[0], minLength, maxLength);
			} catch (Exception e) {
				throw new java.io.InvalidObjectException(e.getMessage());
			}
		}

		@Override
		public int hashCode() {
			final int prime = 31;
			// Starts from the inherited type identifier, then mixes in both bounds and the element
			// type: the same fields that equals compares.
			int result = type;
			result = prime * result + maxLength;
			result = prime * result + minLength;
			if (null != subtype && 0 != subtype.length)
				result = prime * result + subtype[0].hashCode();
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
			return subtype[0].equals(other.subtype[0]);
		}
	}

	/**
	 * Infers the element type from the values and makes a fixed-length array of values.size(). The
	 * first non-null value sets the element type. If nulls came before it, that type is wrapped as
	 * Nullable unless it already is one.
	 */
	public DOFArray(final List<? extends DOFValue> values) {
		if (null == values)
			throw new IllegalArgumentException("DOFArray(DOFValue[]: values == null");

		DOFType subtype = null;
		DOFValue last = null;
		boolean nulls = false;

		Type packetType = null;

		// last is the value that set the current element type, and nulls records whether a null
		// has been seen. A type chosen after a null, or one already chosen when a null appears, is
		// wrapped as Nullable. Example: [null, x, y] takes x's type as Nullable, then checks y
		// against it.
		for (DOFValue o : values) {
			if (null == o) {
				nulls = true;
				if (null != subtype && subtype.getTypeID() != DOFType.NULLABLE)
					subtype = new DOFType.Nullable(subtype);
			} else {
				if (null == subtype) {
					last = o;
					subtype = o.getDOFType();
					if (nulls && subtype.getTypeID() != DOFType.NULLABLE)
						subtype = new DOFType.Nullable(subtype);
					continue;
				}

				// If o does not fit the current type, o's own type is adopted when the value that
				// set the current type fits it. If neither fits the other, no element type can be
				// chosen and construction fails.
				try {
					o.isCompatibleWith(subtype);
				} catch (Exception e) {
					try {
						if (null != last)
							last.isCompatibleWith(o.getDOFType());
					} catch (Exception e2) {
						throw new IllegalArgumentException("DOFArray(DOFValue[]: cannot determine element type", e2);
					}
					last = o;
					subtype = o.getDOFType();
					if (nulls && subtype.getTypeID() != DOFType.NULLABLE)
						subtype = new DOFType.Nullable(subtype);
				}
			}
		}

		// Reached only for an empty list or one holding only nulls, e.g. [null, null]. The result
		// is an empty array with the zero-length placeholder type, so those nulls are not kept.
		if (null == subtype) {
			data = new ImmutableList<DOFValue>(new ArrayList<DOFValue>(0));
			packetType = new Type(null, 0, 0);
		} else {
			data = new ImmutableList<DOFValue>(new ArrayList<DOFValue>(values));
			// Both bounds equal the list size, e.g. three values give a type ending in "[3]".
			packetType = new Type(subtype, values.size());
		}

		type = packetType;
	}

	public DOFArray(final DOFValue[] values) {
		this(Arrays.asList(values));
	}

	public DOFArray(final Type type, final DOFValue[] values) {
		this(type, Arrays.asList(values));
	}

	public DOFArray(final Type type, final List<? extends DOFValue> values) {
		if (null == type || null == values)
			throw new IllegalArgumentException("DOFArray(DOFValue[]): values == null || values.length == 0");

		// A list outside the type's bounds is rejected before any element is checked, e.g. 6
		// values against 2..5.
		if (values.size() < type.minLength || values.size() > type.maxLength)
			throw new IllegalArgumentException("DOFArray(Type,DOFValue[]): value length to array length mismatch");

		final DOFType subtype = type.getSubtypes().get(0);

		for (final DOFValue o : values) {
			try {
				// Each element is checked against the declared element type; a DOFErrorException
				// is rethrown as IllegalArgumentException.
				DOFType.isCompatibleWith(subtype, o);
			} catch (DOFErrorException e) {
				throw new IllegalArgumentException("DOFArray: element type mismatch", e);
			}
		}
		data = new ImmutableList<DOFValue>(new ArrayList<DOFValue>(values));
		this.type = type;
	}

	public DOFArray(final Type type, DOFPacket input) throws DOFMarshalException {
		if (null == type)
			throw new IllegalArgumentException("DOFArray(DOFType): type == null");

		final BufferedPacket b = BufferedPacket.getBufferedPacket(input);
		this.type = type;
		// The count precedes the elements and is checked against the bounds first. For example, a
		// count of 6 against a 2..5 type fails before any element is read.
		final short len = b.getCompressedShort();
		if (len < type.minLength || len > type.maxLength)
			throw new DOFMarshalException("Invalid serial form", new IllegalArgumentException("DOFArray: array length out of bounds"));
		final DOFType subtype = type.getSubtypes().get(0);
		final ArrayList<DOFValue> d = new ArrayList<DOFValue>(len);
		for (int i = 0; i < len; i++) {
			// Elements are read in order from the same packet, each through the element type's
			// getInstance.
			d.add(i, subtype.getInstance(input));
		}
		data = new ImmutableList<DOFValue>(d);
	}

	public DOFType getDOFType() {
		return type;
	}

	/**
	 * Works with any spec that has at least one subtype. It checks the size against the spec's
	 * bounds, then each element against the spec's first subtype; the first failing element's
	 * DOFErrorException propagates.
	 */
	public void isCompatibleWith(final DOFType spec) throws DOFErrorException {
		// error code 3 signals a type error
		if (0 == spec.getSubtypes().size())
			throw new DOFErrorException(3, "Mismatched types.");

		final DOFType subtype = spec.getSubtypes().get(0);
		if (data.size() < spec.getMinLength())
			throw new DOFErrorException(3, "array too short.");
		if (data.size() > spec.getMaxLength())
			throw new DOFErrorException(3, "array too long.");

		for (final DOFValue o : data)
			DOFType.isCompatibleWith(subtype, o);
	}

	@Override
	public void marshal(final DOFType spec, final DOFPacket output) throws DOFMarshalException, DOFErrorException {
		if (null == spec || null == output)
			throw new IllegalArgumentException("marshal with null argument.");

		final int len = data.size();
		// Elements go out from last to first and the count after them, the reverse of the packet
		// constructor's reads. The spec's element type, not this array's own, drives each
		// element's encoding.
		for (int i = len - 1; i >= 0; i--) {
			final DOFValue value = data.get(i);
			DOFType.marshal(spec.getSubtypes().get(0), value, output);
		}
		BufferedPacket.getBufferedPacket(output).putCompressedShort((short) len);
	}

	@Override
	public String toString() {
		if (null == data)
			return "[]";
		StringBuffer sb = new StringBuffer(256);
		sb.append("[");
		for (int i = 0; i < data.size(); i++) {
			Object o = data.get(i);
			if (null == o)
				sb.append("null");
			else
				sb.append(o.toString());
			if (i < data.size() - 1)
				sb.append(", ");
		}
		sb.append("]");
		return sb.toString();
	}

	public int size() {
		return data.size();
	}

	public boolean isEmpty() {
		return data.isEmpty();
	}

	public boolean contains(Object o) {
		return data.contains(o);
	}

	public Iterator<DOFValue> iterator() {
		return data.iterator();
	}

	public Object[] toArray() {
		return data.toArray();
	}

	public <T> T[] toArray(T[] a) {
		return data.toArray(a);
	}

	/**
	 * Every mutating List method throws UnsupportedOperationException; reading methods delegate to
	 * data.
	 */
	public boolean add(DOFValue e) {
		throw new UnsupportedOperationException();
	}

	public boolean remove(Object o) {
		throw new UnsupportedOperationException();
	}

	public boolean containsAll(Collection<?> c) {
		return data.containsAll(c);
	}

	public boolean addAll(Collection<? extends DOFValue> c) {
		throw new UnsupportedOperationException();
	}

	public boolean addAll(int index, Collection<? extends DOFValue> c) {
		throw new UnsupportedOperationException();
	}

	public boolean removeAll(Collection<?> c) {
		throw new UnsupportedOperationException();
	}

	public boolean retainAll(Collection<?> c) {
		throw new UnsupportedOperationException();
	}

	public void clear() {
		throw new UnsupportedOperationException();
	}

	private void writeObject(ObjectOutputStream aOutputStream) throws java.io.IOException {
		aOutputStream.defaultWriteObject();
	}

	private void readObject(ObjectInputStream aInputStream) throws IOException, ClassNotFoundException {
		aInputStream.defaultReadObject();
	}

	private Object readResolve() throws ObjectStreamException {
		try {
			// Revalidates deserialized state through the Type-and-list constructor, which checks
			// bounds and elements and copies the list again.
			return new DOFArray(type, data);
		} catch (Exception e) {
			throw new java.io.InvalidObjectException(e.getMessage());
		}
	}

	/**
	 * Compares elements only, so two arrays with equal elements are equal even when their types'
	 * bounds differ.
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		final DOFArray other = (DOFArray) obj;
		int len = data.size();
		if (len != other.data.size())
			return false;
		for (int i = 0; i < len; i++) {
			if (null == data.get(i) ? null != other.data.get(i) : !data.get(i).equals(other.data.get(i)))
				return false;
		}
		return true;
	}

	@Override
	public int hashCode() {
		// Like equals, depends only on the elements. A fixed 1237 is mixed in first, so an empty
		// array hashes to 31*1+1237 = 1268.
		final int prime = 31;
		int result = 1;
		result = prime * result + 1237;
		if (data != null) {
			final int len = data.size();
			for (int i = 0; i < len; i++) {
				final DOFValue element = data.get(i);
				result = prime * result + ((element != null) ? element.hashCode() : 0);
			}
		}
		return result;
	}



	public DOFValue get(int idx) {
		return data.get(idx);
	}

	public DOFValue set(int idx, DOFValue o) {
		throw new UnsupportedOperationException();
	}

	public void add(int index, DOFValue element) {
		throw new UnsupportedOperationException();
	}

	public DOFValue remove(int index) {
		throw new UnsupportedOperationException();
	}

	public int indexOf(Object o) {
		return data.indexOf(o);
	}

	public int lastIndexOf(Object o) {
		return data.lastIndexOf(o);
	}

	public ListIterator<DOFValue> listIterator() {
		return data.listIterator();
	}

	public ListIterator<DOFValue> listIterator(int index) {
		return data.listIterator(index);
	}

	public List<DOFValue> subList(int fromIndex, int toIndex) {
		return data.subList(fromIndex, toIndex);
	}
}
