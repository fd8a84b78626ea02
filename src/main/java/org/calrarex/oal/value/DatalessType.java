package org.calrarex.oal.value;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import org.calrarex.oal.DOFMarshalException;
import org.calrarex.oal.DOFPacket;
import org.calrarex.oal.DOFType;

/**
 * Base of the types that carry no data beyond their type ID (the even IDs). Two such types are
 * equal when their class and ID are equal.
 */
public abstract class DatalessType extends DOFType {
	private static final long serialVersionUID = -6102957284315430377L;

	private final String name;

	protected DatalessType(short type, String name) {
		super(type);
		this.name = name;
	}

	/**
	 * Reads the type ID. A type that declares data does not fit and is refused.
	 */
	protected DatalessType(DOFPacket pattern, String name) throws DOFMarshalException {
		super(pattern);
		this.name = name;
		validateLength(pattern);
	}

	/**
	 * Writes only the type ID.
	 */
	@Override
	public void marshal(DOFType.Context context, DOFPacket output) throws DOFMarshalException {
		startLength(output);
		super.marshal(context, output);
	}

	@Override
	public String toString() {
		return name;
	}

	private void writeObject(ObjectOutputStream out) throws IOException {
		out.defaultWriteObject();
	}

	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
		in.defaultReadObject();
	}
}
