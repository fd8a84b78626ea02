/*
 * Describes the data types of the value system and reads and writes those descriptions as tables
 * of types. A reading Context first cuts each table entry into its own buffer, then builds each
 * type through DOFType.create, which dispatches on the type ID to a subclass constructor; compound
 * types call back into the Context for the entries they name. A Typedef may name an entry that is
 * not built yet, in which case it registers as a resolver and receives its target once the whole
 * table exists. A writing Context hands out table indexes as types are first seen, then marshals
 * every entry and finally the entry count, in the reverse of the order a reader consumes them.
 * Each type header is a compressed type ID, followed by a compressed length when the ID is odd.
 */
package org.calrarex.oal;

import java.io.IOException;
import java.io.InvalidObjectException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.calrarex.internal.core.OALNull;
import org.calrarex.internal.util.BufferedPacket;
import org.calrarex.oal.value.DOFArray;
import org.calrarex.oal.value.DOFBlob;
import org.calrarex.oal.value.DOFBoolean;
import org.calrarex.oal.value.DOFDateTime;
import org.calrarex.oal.value.DOFFloat32;
import org.calrarex.oal.value.DOFFloat64;
import org.calrarex.oal.value.DOFGuid;
import org.calrarex.oal.value.DOFInt16;
import org.calrarex.oal.value.DOFInt32;
import org.calrarex.oal.value.DOFInt64;
import org.calrarex.oal.value.DOFInt8;
import org.calrarex.oal.value.DOFString;
import org.calrarex.oal.value.DOFStructure;
import org.calrarex.oal.value.DOFUInt16;
import org.calrarex.oal.value.DOFUInt32;
import org.calrarex.oal.value.DOFUInt64;
import org.calrarex.oal.value.DOFUInt8;

/**
 * Base of every type descriptor: it keeps the type ID, compares types by class and ID, and
 * supplies header and length helpers that subclasses call in a fixed order, the buffer constructor
 * then their own fields then validateLength when reading, and startLength then their own fields
 * then marshal(Context, DOFPacket) when writing.
 */
public abstract class DOFType implements DOFImmutable, Serializable {

	/**
	 * Type whose values may be absent; it wraps one subtype and refuses a defined subtype that is
	 * itself nullable, so nullable(nullable(x)) cannot be built here.
	 */
	public static final class Nullable extends DOFType {
		private static final long serialVersionUID = 7466429318406577197L;
		/**
		 * Holds exactly one element, the wrapped type.
		 */
		private final DOFType[] subtypes;
		
		public Nullable(DOFType subtype){
			super(DOFType.NULLABLE);

			if(subtype == null)
				throw new IllegalArgumentException("Nullable: type == null.");
			// The nesting test runs only on a defined subtype, because getTypeID on an undefined
			// Typedef dereferences its missing target.
			if( subtype.isDefined() && subtype.getTypeID() == DOFType.NULLABLE )
				throw new IllegalArgumentException("Nullable: type is nullable.");
				
			subtypes = new DOFType[] { subtype };
		}
		
		/**
		 * Reads the header through the base constructor, then the table index of the wrapped type;
		 * that entry is built at once with isFullyDefined false, so any unbuilt reference inside
		 * it waits for the resolver pass.
		 */
		public Nullable(Context context, DOFPacket buffer) throws DOFMarshalException{
			super(buffer);
			
			// Read the subtype.
			DOFType type = context.create(false, buffer);
			
			if( type.isDefined() && type.getTypeID() == NULLABLE )
				throw new IllegalArgumentException("Nullable: type is nullable.");
			subtypes = new DOFType[]{ type };
			
			// Fails when the header's declared length differs from the bytes the subtype index
			// took.
			super.validateLength(buffer);
		}

		@Override
		public DOFValue getInstance(DOFPacket buffer) throws DOFMarshalException {
			buffer = BufferedPacket.getBufferedPacket(buffer);
			
			// A leading zero byte marks a null value.
			byte on = (byte) ((BufferedPacket)buffer).getByte();
			
			if( on == (byte)0x00 ){
				return null;
			} else {
				// Any non-zero flag byte counts as present; the flag is already consumed, so the
				// subtype reads from its own first byte.
				return subtypes[0].getInstance(buffer);
			}
		}

		@Override
		public void marshal(Context context, DOFPacket buffer) throws DOFMarshalException {
			// Writing runs opposite to reading: startLength opens the count, the subtype's table
			// index is written, then the base marshal measures those bytes and writes the length
			// and NULLABLE.
			super.startLength(buffer);
			context.marshal(subtypes[0], buffer);
			super.marshal(context, buffer);
		}
		
		@Override
		public List<DOFType> getSubtypes() {
			return Arrays.asList(subtypes);
		}
		
		private void writeObject(ObjectOutputStream anOutputStream) throws IOException {
			anOutputStream.defaultWriteObject();
		}
		
		private void readObject(ObjectInputStream anInputStream) throws IOException, ClassNotFoundException {
			anInputStream.defaultReadObject();
		}
		
		/**
		 * Rebuilds the deserialized object through the public constructor so its null and nesting
		 * checks run on stream data; any failure becomes InvalidObjectException.
		 */
		private Object readResolve() throws ObjectStreamException{
			try {
			DOFType.Nullable temp = new DOFType.Nullable(subtypes[0]);
			return temp;
			} catch( Exception e ){
				throw new InvalidObjectException(e.getMessage());
			}
		}

		public String toString(){
			return "nullable(" + subtypes[0].toString() + ")";
		}

		@SuppressWarnings("unchecked")
		@Override
		public int hashCode() {
			// Depends on the subtype alone, matching equals, so equal nullables share one table
			// slot through Context.reverse_index.
			final int prime = 31;
			return prime + Arrays.hashCode(subtypes);
		}

		@Override
		public boolean equals(Object obj) {
			if (this == obj)
				return true;
			if (obj == null || getClass() != obj.getClass())
				return false;
			DOFType.Nullable other = (DOFType.Nullable) obj;
			if (!Arrays.equals(subtypes, other.subtypes))
				return false;
			return true;
		}
	}

	/**
	 * Table of types shared by everything marshalled or unmarshalled together, addressed by short
	 * indexes; the constructor chosen decides whether it reads a table or collects one for
	 * writing.
	 */
	public static final class Context {
		final boolean forMarshalling;
		/**
		 * Set during a nested Context.create build; Typedef constructors read it to decide whether
		 * their target must be built at once or may wait for the resolver pass.
		 */
		private boolean isFullyDefined = false;
		
		
		/**
		 * Callback for a type whose target index is not built yet; resolve calls defineAs once the
		 * target exists.
		 */
		public interface Resolver {
			public void defineAs(DOFType subtype);
		}

		
		/**
		 * Reading side: the raw bytes of each entry by index; a slot is replaced by an empty
		 * packet when building starts, so building it a second time fails.
		 */
		final ArrayList<BufferedPacket> type_buffer;
		/**
		 * Built types by index; when writing, indexes are handed out in first-seen order, so
		 * index.size() is the next free index.
		 */
		final Map<Short, DOFType> index;
		/**
		 * Writing side: type to index, using each type's equals and hashCode, so equal types share
		 * one slot.
		 */
		final Map<DOFType, Short> reverse_index;
		/**
		 * Reading side: table index to the references still waiting for it; resolve must drain
		 * every list.
		 */
		final Map<Short, List<Resolver>> to_resolve;

		
		/**
		 * Construct a resolving context.
		 */
		Context(DOFPacket buffer) throws DOFMarshalException{
			type_buffer = new ArrayList<BufferedPacket>();
			index = new HashMap<Short, DOFType>();
			reverse_index = new HashMap<DOFType, Short>();
			to_resolve = new HashMap<Short, List<Resolver>>();
			forMarshalling = false;
			// The whole table is parsed here, so a reading Context is complete or its constructor
			// throws.
			resolve(buffer);
		}


		/**
		 * Construct a marshalling context.
		 */
		Context() {
			type_buffer = new ArrayList<BufferedPacket>();
			index = new HashMap<Short, DOFType>();
			reverse_index = new HashMap<DOFType, Short>();
			to_resolve = new HashMap<Short, List<Resolver>>();
			forMarshalling = true;
		}


		/**
		 * Step through the input buffer.
		 * Caches the packetized types in the context,
		 * and instantiates non-reference types.
		 * Reference types are also instantiated if resolved.
		 * @param input
		 * @throws DOFMarshalException
		 */
		@SuppressWarnings("synthetic-access")
		private void resolve(DOFPacket input) throws DOFMarshalException{
			BufferedPacket buffer = BufferedPacket.getBufferedPacket(input);
						
			// The entry count comes first; a count of zero leaves the table empty.
			short num_types = buffer.getCompressedShort();
			
			// Create a list suitable to resolve all the inputs.
			
			for(int i = 0; i < num_types; ++i){
				// Per entry, the mark measures how far the header and optional data reach, so the
				// entry can be cut out without being built.
				buffer.setMark(DATA_MARK, 0);
				
				// Math.abs keeps the parity test right for negative IDs, where % 2 gives -1; an
				// odd ID means a length and that many data bytes follow.
				boolean have_data = Math.abs( buffer.getCompressedShort() % 2 ) == 1;
				if( have_data ){
					short skip = buffer.getCompressedShort();
					buffer.removeFromFront(skip);
				}
				int length = buffer.removeMark(DATA_MARK);
				
				// The measured span becomes a separate packet for this entry, while the outer
				// buffer moves on to the next entry.
				BufferedPacket tbuf = new BufferedPacket(buffer, length, -length);
				
				type_buffer.add( tbuf );
			}
			
			// Second pass builds each entry; entries already built through nested Context.create
			// calls are skipped.
			for(short c = 0; c < num_types; ++c){
				if( index.containsKey( c ) ) continue;
				
				// Create the type.
				BufferedPacket tbuf = type_buffer.get(c);
				if( tbuf == null ){
					throw new DOFMarshalException("Illegal context reference", null);
				} else if( tbuf.getBufferSize() == 0 ){
					throw new DOFMarshalException("Illegal context reference", null);
				}
				// Cleared before building, so a direct reference back to this entry from inside
				// its own build is caught as illegal instead of recursing.
				type_buffer.set( c, new BufferedPacket(0,0) );
				
				// At top level isFullyDefined is false, so references inside this entry defer
				// unless their target is already built.
				DOFType type = DOFType.create(Context.this, tbuf);
				index.put(c, type);
			}
			
			// Third pass hands each built type to the references waiting on its index, in index
			// order; each list is removed before use.
			for(short c = 0; c < num_types; ++c){
				if( !to_resolve.containsKey( c ) ) continue;
				List<Resolver> list = to_resolve.get(c);
				to_resolve.remove(c);
				for(Resolver resolver : list){
					resolver.defineAs( index.get(c));
				}
			}
			
			// Anything left waits on an index outside the table, such as 7 in a table of 5
			// entries.
			if( to_resolve.size() > 0 )
				throw new DOFMarshalException("Unresolved types exist.", null);
		}
		
		
		/**
		 * Create an instance from the data buffer.
		 * If the type cannot be determined, set the resolver to be determined.
		 * @param resolver The resolver that would like to know the type.
		 * @param buffer
		 * @throws DOFMarshalException
		 */
		@SuppressWarnings("synthetic-access")
		public DOFType create(boolean defined, Resolver resolver, DOFPacket buffer) throws DOFMarshalException{
			// With defined true the target is built at once, as the two-argument create does.
			if( defined )
				return create(defined, buffer);
			
			// We only read the current type reference.
			short type_ref = BufferedPacket.getBufferedPacket(buffer).getCompressedShort();
			
			// An unbuilt target defers: the resolver joins the waiting list for that index and
			// null is returned, so the caller must accept null and expect defineAs later; the
			// index is not range-checked here, and resolve reports out-of-range waits at its end.
			if( !index.containsKey(type_ref) ){
				List<Resolver> list = null;
				if( to_resolve.containsKey(type_ref) ){
					list = to_resolve.get(type_ref);
				} else {
					list = new ArrayList<Resolver>();
					to_resolve.put(type_ref, list);
				}

				list.add(resolver);
				
				// Return with no type.
				return null;
			} else {
				// Already built: returned directly, and defineAs is not called for this resolver.
				return index.get(type_ref);
			}
		}

		public boolean isFullyDefined() {
			return this.isFullyDefined;
		}
		
		/**
		 * Builds the referenced entry on demand or returns it if built; in a table of 4 entries,
		 * references 0 to 3 are accepted and 4 or a negative value throws.
		 */
		public DOFType create(boolean defined, DOFPacket buffer) throws DOFMarshalException {
			
			// We only read the current type reference.
			short ref_value = BufferedPacket.getBufferedPacket(buffer).getCompressedShort();
			
			if( !index.containsKey(ref_value) ){
				if( ref_value < 0 || ref_value >= type_buffer.size() )
					throw new DOFMarshalException("Illegal context reference", null);
				// Create the type.
				BufferedPacket tbuf = type_buffer.get(ref_value);
				// An empty slot means building of that entry has started but not finished, so a
				// chain of eager references that leads back to it is refused here.
				if( tbuf == null ){
					throw new DOFMarshalException("Illegal context reference", null);
				} else if( tbuf.getBufferSize() == 0 ){
					throw new DOFMarshalException("Illegal context reference", null);
				}
				type_buffer.set( ref_value, new BufferedPacket(0,0) );
				// Save the previous state.
				boolean previous_state = this.isFullyDefined;
				
				// Set the required state.
				this.isFullyDefined = defined;
				
				// create the type
				DOFType type = DOFType.create(this, tbuf);
				
				// Restored after the nested build so the flag covers that entry only, not its
				// siblings.
				this.isFullyDefined = previous_state;
				
				index.put(ref_value, type);
				return type;
			} else {
				return index.get(ref_value);
			}
		}
		
		/**
		 * Writes only the table index of a type, registering the type on first sight; its bytes
		 * are written later by marshal(DOFPacket); marshalling A, B, then a type equal to A writes
		 * 0, 1, 0.
		 */
		@SuppressWarnings("synthetic-access")
		public void marshal(DOFType object, DOFPacket buffer) throws DOFMarshalException{
			
			buffer = BufferedPacket.getBufferedPacket(buffer);
			
			short index_of;
			if( reverse_index.containsKey( object ) ){
				index_of = reverse_index.get(object).shortValue();
			} else {
				index_of = (short)index.size();
				index.put( index_of, object );
				reverse_index.put( object, index_of );				
			}
			
			((BufferedPacket)buffer).putCompressedShort( index_of );
		}
		
		@SuppressWarnings("synthetic-access")
		public void marshal(DOFPacket output) throws DOFMarshalException{
			BufferedPacket buffer = BufferedPacket.getBufferedPacket(output);
			
			// Marshal all the types.
			List<byte[]> array = new ArrayList<byte[]>();
			for(short c = 0; c < index.size(); ++c){
				DOFType object = index.get(c);
				BufferedPacket buf = new BufferedPacket();
				object.marshal( this, buf );
				// Each entry goes to its own buffer so the entries can be emitted as whole byte
				// arrays in reversed order.
				array.add( buf.readPacket() );
				buf.reset();
			}

			// Marshal backwards.
			Collections.reverse(array);
			
			// Entries go in descending index order and the count after them, the reverse of
			// resolve, which takes the count and then entry 0 first.
			for(byte[] b : array){
				buffer.putByteArray(b);
			}
			
			// Store the datacontext data.
			
			buffer.putCompressedShort( (short)index.size() );
			
			return;
		}
		
	}
	
	private static final long serialVersionUID = 239654604013267164L;

	// *******
	// Constants for character sets.
	// *******

	private static final Map<Integer, String> mib2charset = new HashMap<Integer, String>();
	static {
		// Common charsets
		mib2charset.put(4, "ISO-8859-1");//$NON-NLS-1$
		mib2charset.put(5, "ISO-8859-2");//$NON-NLS-1$
		mib2charset.put(7, "ISO-8859-4");//$NON-NLS-1$
		mib2charset.put(8, "ISO-8859-5");//$NON-NLS-1$
		mib2charset.put(10, "ISO-8859-7");//$NON-NLS-1$
		mib2charset.put(12, "ISO-8859-9");//$NON-NLS-1$
		mib2charset.put(109, "ISO-8859-13");//$NON-NLS-1$
		mib2charset.put(111, "ISO-8859-15");//$NON-NLS-1$
		mib2charset.put(2084, "KOI8-R");//$NON-NLS-1$
		mib2charset.put(3, "US-ASCII");//$NON-NLS-1$
		mib2charset.put(106, "UTF-8");//$NON-NLS-1$
		mib2charset.put(1015, "UTF-16");//$NON-NLS-1$
		mib2charset.put(1013, "UTF-16BE");//$NON-NLS-1$
		mib2charset.put(1014, "UTF-16LE");//$NON-NLS-1$
		mib2charset.put(2250, "windows-1250");//$NON-NLS-1$
		mib2charset.put(2251, "windows-1251");//$NON-NLS-1$
		mib2charset.put(2252, "windows-1252");//$NON-NLS-1$
		mib2charset.put(2253, "windows-1253");//$NON-NLS-1$
		mib2charset.put(2254, "windows-1254");//$NON-NLS-1$
		mib2charset.put(2257, "windows-1257");//$NON-NLS-1$

		// all charsets
		mib2charset.put(2026, "Big5");//$NON-NLS-1$
		mib2charset.put(2101, "Big5-HKSCS");//$NON-NLS-1$
		mib2charset.put(18, "EUC-JP");//$NON-NLS-1$
		mib2charset.put(38, "EUC-KR");//$NON-NLS-1$
		mib2charset.put(114, "GB18030");//$NON-NLS-1$
		mib2charset.put(2025, "GB2312");//$NON-NLS-1$
		mib2charset.put(113, "GBK");//$NON-NLS-1$
		mib2charset.put(2016, "IBM-Thai");//$NON-NLS-1$
		mib2charset.put(2089, "IBM00858");//$NON-NLS-1$
		mib2charset.put(2091, "IBM01140");//$NON-NLS-1$
		mib2charset.put(2092, "IBM01141");//$NON-NLS-1$
		mib2charset.put(2093, "IBM01142");//$NON-NLS-1$
		mib2charset.put(2094, "IBM01143");//$NON-NLS-1$
		mib2charset.put(2095, "IBM01144");//$NON-NLS-1$
		mib2charset.put(2096, "IBM01145");//$NON-NLS-1$
		mib2charset.put(2097, "IBM01146");//$NON-NLS-1$
		mib2charset.put(2098, "IBM01147");//$NON-NLS-1$
		mib2charset.put(2099, "IBM01148");//$NON-NLS-1$
		mib2charset.put(2100, "IBM01149");//$NON-NLS-1$
		mib2charset.put(2028, "IBM037");//$NON-NLS-1$
		mib2charset.put(2063, "IBM1026");//$NON-NLS-1$
		mib2charset.put(2102, "IBM1047");//$NON-NLS-1$
		mib2charset.put(2030, "IBM273");//$NON-NLS-1$
		mib2charset.put(2033, "IBM277");//$NON-NLS-1$
		mib2charset.put(2034, "IBM278");//$NON-NLS-1$
		mib2charset.put(2035, "IBM280");//$NON-NLS-1$
		mib2charset.put(2037, "IBM284");//$NON-NLS-1$
		mib2charset.put(2038, "IBM285");//$NON-NLS-1$
		mib2charset.put(2040, "IBM297");//$NON-NLS-1$
		mib2charset.put(2041, "IBM420");//$NON-NLS-1$
		mib2charset.put(2043, "IBM424");//$NON-NLS-1$
		mib2charset.put(2011, "IBM437");//$NON-NLS-1$
		mib2charset.put(2044, "IBM500");//$NON-NLS-1$
		mib2charset.put(2087, "IBM775");//$NON-NLS-1$
		mib2charset.put(2009, "IBM850");//$NON-NLS-1$
		mib2charset.put(2010, "IBM852");//$NON-NLS-1$
		mib2charset.put(2046, "IBM855");//$NON-NLS-1$
		mib2charset.put(2047, "IBM857");//$NON-NLS-1$
		mib2charset.put(2048, "IBM860");//$NON-NLS-1$
		mib2charset.put(2049, "IBM861");//$NON-NLS-1$
		mib2charset.put(2013, "IBM862");//$NON-NLS-1$
		mib2charset.put(2050, "IBM863");//$NON-NLS-1$
		mib2charset.put(2051, "IBM864");//$NON-NLS-1$
		mib2charset.put(2052, "IBM865");//$NON-NLS-1$
		mib2charset.put(2086, "IBM866");//$NON-NLS-1$
		mib2charset.put(2053, "IBM868");//$NON-NLS-1$
		mib2charset.put(2054, "IBM869");//$NON-NLS-1$
		mib2charset.put(2055, "IBM870");//$NON-NLS-1$
		mib2charset.put(2056, "IBM871");//$NON-NLS-1$
		mib2charset.put(2062, "IBM918");//$NON-NLS-1$
		mib2charset.put(104, "ISO-2022-CN");//$NON-NLS-1$
		mib2charset.put(39, "ISO-2022-JP");//$NON-NLS-1$
		mib2charset.put(37, "ISO-2022-KR");//$NON-NLS-1$
		mib2charset.put(6, "ISO-8859-3");//$NON-NLS-1$
		mib2charset.put(9, "ISO-8859-6");//$NON-NLS-1$
		mib2charset.put(11, "ISO-8859-8");//$NON-NLS-1$
		mib2charset.put(17, "Shift_JIS");//$NON-NLS-1$
		mib2charset.put(2259, "TIS-620");//$NON-NLS-1$
		mib2charset.put(2255, "windows-1255");//$NON-NLS-1$
		mib2charset.put(2256, "windows-1256");//$NON-NLS-1$
		mib2charset.put(2258, "windows-1258");//$NON-NLS-1$
		mib2charset.put(2024, "windows-31j");//$NON-NLS-1$
	}

	/**
	 * Looks up mibenum in the table above, for example 106 gives "UTF-8"; unmapped numbers give an
	 * empty string rather than null.
	 */
	public static String getCharSet(int mibenum) {
		if (mib2charset.containsKey(mibenum))
			return mib2charset.get(mibenum);
		else
			return ""; //$NON-NLS-1$
	}

	// *****************************
	// Instantiation and deserialization.
	// *****************************

	protected DOFType(short type) {
		this.type = type;
	}

	/**
	 * Builds one table entry by dispatching on its type ID, read here with readCompressedShort;
	 * the base buffer constructor reads the ID again with getCompressedShort. Only array,
	 * reference, structure and nullable types receive the context, so only they can refer to other
	 * entries.
	 */
	static DOFType create(Context context, DOFPacket buffer) throws DOFMarshalException {
		BufferedPacket buf = BufferedPacket.getBufferedPacket(buffer);

		short type = buf.readCompressedShort();
		
		switch (type) {
			case DOFType.UINT8:
				return new DOFUInt8.Type(buf);
			case DOFType.UINT16:
				return new DOFUInt16.Type(buf);
			case DOFType.UINT32:
				return new DOFUInt32.Type(buf);
			case DOFType.UINT64:
				return new DOFUInt64.Type(buf);
				
			case DOFType.INT8:
				return new DOFInt8.Type(buf);
			case DOFType.INT16:
				return new DOFInt16.Type(buf);
			case DOFType.INT32:
				return new DOFInt32.Type(buf);
			case DOFType.INT64:
				return new DOFInt64.Type(buf);
				
			case DOFType.FLOAT32:
				return new DOFFloat32.Type(buf);
			case DOFType.FLOAT64:
				return new DOFFloat64.Type(buf);

			case DOFType.STRING:
				return new DOFString.Type(buf);
				
			case DOFType.DATETIME:
				return new DOFDateTime.Type(buf);
				
			case DOFType.BOOLEAN:
				return new DOFBoolean.Type(buf);
				
			case DOFType.INTERFACEID:
				return new DOFInterfaceID.Type(buf);
			case DOFType.OBJECTID:
				return new DOFObjectID.Type(buf);
				
			case DOFType.GUID:
				return new DOFGuid.Type(buf);
				
			case DOFType.BLOB:
				return new DOFBlob.Type(buf);

			case DOFType.ARRAY:
				return new DOFArray.Type(context, buf);
			case DOFType.REFERENCE:
				return new Typedef(context, buf);
			case DOFType.STRUCTURE:
				return new DOFStructure.Type(context, buf);
				
			case DOFType.NULLABLE:
				return new Nullable(context, buf);

			default:
				// An ID with no case here fails the whole table.
				throw new DOFMarshalException("Unknown type " + type, null);
		}
	}

	// **************
	// Members
	// **************
	
	private static final Object DATA_MARK = new Object();

	/**
	 * The parity of an ID matters: odd IDs (STRING, BLOB, ARRAY, REFERENCE, NULLABLE, STRUCTURE)
	 * carry a length and data, even IDs nothing, and a new ID must follow that rule for the header
	 * code to read it.
	 */
	public final static short
		INT8 = 0x10,
		UINT8 = 0x00,
		
		INT16 = 0x12,
		UINT16 = 0x02,
		
		INT32 = 0x14,
		UINT32 = 0x04,
		
		INT64 = 0x16,
		UINT64 = 0x06,
		
		FLOAT32 = 0x20,
		FLOAT64 = 0x22,
		
		DATETIME = 0x40,
		
		BOOLEAN = 0x42,
		
		OBJECTID = 0x46,
		INTERFACEID = 0x44,
		
		GUID = 0x48,
		BLOB = 0x49,
		
		STRING = 0x31,
		
		STRUCTURE = 0x7801,
		
		ARRAY = 0x4D,
		
		REFERENCE = 0x51,
		NULLABLE = 0x53;
	
	/**
	 * ID written in this type's header; Typedef keeps REFERENCE here although its getTypeID
	 * reports the target's ID.
	 */
	protected final short type;
	
	// *************
	// Type Methods.
	// *************

	public short getTypeID(){
		return this.type;
	}

	/**
	 * Given a buffer that contains the value data, create an instance of the value.
	 * The buffer must only contain the data for the value.
	 * @param buf
	 * @return DOFValue The unmarshalled instance.
	 * @throws DOFMarshalException
	 */
	public abstract DOFValue getInstance(DOFPacket buf) throws DOFMarshalException;
	
	/**
	 * Typedef overrides this to report false until its target chain is complete.
	 */
	public boolean isDefined(){ return true; }
	
	public int getMaxLength() {
		return 0; // Empty
	}

	public int getMinLength() {
		return 0; // Empty
	}

	/**
	 * Returns a new empty list on each call, so callers may change it without affecting the type.
	 */
	public List<DOFType> getSubtypes(){
		ArrayList<DOFType> list = new ArrayList<DOFType>();
		return list;
	}
	
	public int getEncoding(){ return 0x2; }
	
	// ***********************************
	// Marshal/Unmarshal helper methods and thereafter.
	// ***********************************

	protected DOFType(DOFPacket buffer) throws DOFMarshalException {
		if (buffer == null)
			throw new IllegalArgumentException("create with null buffer.");

		BufferedPacket buf = BufferedPacket.getBufferedPacket(buffer);

		// Consumes the type ID; for odd IDs the length follows and starts the mark, so a length of
		// 2 keeps dataAvailable true until two data bytes are read and validateLength then sees 0.
		type = buf.getCompressedShort();

		// Check if the value exists or not from type-id (if odd, there is data)
		if ( type % 2 == 0) {
			buf.setMark(DATA_MARK, 0);
		} else {
			
			// We have some length to get.
			short length = buf.getCompressedShort();
		
			// Track the length of the type data.
			buf.setMark(DATA_MARK, length);
		}
	}

	/**
	 * Closes the mark opened by the buffer constructor, once, after the type's own fields; a
	 * non-zero remainder means the fields took fewer or more bytes than declared.
	 */
	protected final void validateLength(DOFPacket buffer) throws DOFMarshalException {
		int value = BufferedPacket.getBufferedPacket(buffer).removeMark(DATA_MARK);

		if (value != 0)
			throw new DOFMarshalException("Mismatch between type length and read length.", null);
	}

	/**
	 * True while declared data bytes remain, so a subtype can read optional trailing fields; false
	 * for even IDs, whose mark starts at 0.
	 */
	protected final boolean dataAvailable(DOFPacket buffer) throws DOFMarshalException {
		return BufferedPacket.getBufferedPacket(buffer).getMark(DATA_MARK) > 0;
	}

	/**
	 * Opens a zero mark before a type writes its own fields; marshal(Context, DOFPacket) then
	 * removes it to learn how many bytes were written.
	 */
	protected final void startLength(DOFPacket buffer) throws DOFMarshalException {
		BufferedPacket.getBufferedPacket(buffer).setMark(DATA_MARK, 0);
	}

	// Marshals the header.
	protected void marshal(Context context, DOFPacket buffer) throws DOFMarshalException {
		// Must follow startLength on the same buffer, after the type's own fields, since the
		// header is written after the fields.
		BufferedPacket buf = BufferedPacket.getBufferedPacket(buffer);

		// Get the accumulated length of the value by retrieving the mark.
		int length = buf.removeMark(DATA_MARK);

		// Make sure we have a length if we say we do.
		if (type % 2 != 0) {
			// Odd IDs record the field length; an even type that wrote any fields fails here.
			buf.putCompressedShort( (short) length );
		} else if (length != 0)
			throw new DOFMarshalException("Data defined on type illegally.", null);

		// Marshal the type index.
		buf.putCompressedShort( this.type );

		return;
	}

	// **************
	// Static Dispatch Methods
	// **************

	/**
	 * Check the compatibility of the type and value.
	 * @param type
	 * @param value
	 * @throws DOFErrorException
	 */
	public static void isCompatibleWith(DOFType type, DOFValue value) throws DOFErrorException {
		if (type == null) {
			throw new IllegalArgumentException("CompatibleWith: type == null");
		}

		// A null value passes only for the NULLABLE ID; since Typedef reports its target's ID, a
		// reference to a nullable type accepts null too.
		if (value == null) {
			// The type must be nullable for this value to be allowed.
			if (type.getTypeID() != DOFType.NULLABLE)
				throw new DOFErrorException(3,
					"Illegal use of null.");

		} else {
			// Nullable types are unwrapped to their one subtype before the value's own check; any
			// failure, runtime exceptions included, becomes DOFErrorException 3 with the cause
			// attached.
			try {
				if (type.getTypeID() == DOFType.NULLABLE)
					type = type.getSubtypes().get(0);
				value.isCompatibleWith(type);
			} catch (Exception e) {
				throw new DOFErrorException(3, "Mismatched types.", e);
			}
		}
	}
	
	/**
	 * Marshal a value to a buffer using a given type.
	 * @param type
	 * @param value
	 * @param buffer
	 * @throws DOFMarshalException
	 * @throws DOFErrorException
	 */
	public static void marshal(DOFType type, DOFValue value, DOFPacket buffer) throws DOFMarshalException, DOFErrorException {
		if ( type == null || buffer == null) throw new IllegalArgumentException("marshal: type == null || packet == null");

		// Nullable types go through the shared OALNull instance, which receives the value even
		// when null; any other type requires a non-null value, which marshals itself.
		if (type.getTypeID() == DOFType.NULLABLE)
			OALNull.getInstance().marshal(type, value, buffer);
		else
			value.marshal( type, buffer);

		return;
	}

	/**
	 * Used for Java serialization.
	 * @param aOutputStream
	 * @throws IOException
	 */
	private void writeObject(ObjectOutputStream aOutputStream) throws IOException {
		aOutputStream.defaultWriteObject();
	}
	
	/**
	 * Used for Java deserialization.
	 * @param aInputStream
	 * @throws IOException
	 * @throws ClassNotFoundException
	 */
	private void readObject(ObjectInputStream aInputStream) throws IOException, ClassNotFoundException {
		aInputStream.defaultReadObject();
	}

	@Override
	public String toString() {
		return "unknown"; 
	}

	/**
	 * Two types of the same class and ID are equal; Nullable and Typedef override this.
	 */
	@Override
	public boolean equals(Object obj) {
		if( obj == null ) return false;
		if (getClass() != obj.getClass())
			return false;
		DOFType other = (DOFType) obj;
		
		return getTypeID() == other.getTypeID();
	}

	@Override
	public int hashCode() {
		// Built from the ID alone, matching equals.
		return 31 + Short.valueOf(getTypeID()).hashCode();
	}
	
	/**
	 * Reference to another type, the one type here that may be created before its target exists;
	 * once the target is set, it forwards queries, ID included, to it.
	 */
	public static final class Typedef extends DOFType implements Context.Resolver {

		private static final long serialVersionUID = -1865809407516465322L;
		/**
		 * Null until the target is known; the forwarding methods dereference it, so call them only
		 * once isDefined is true.
		 */
		private DOFType subtype = null;
		
		/**
		 * Leaves the target unset for a later defineAs, as readResolve does.
		 */
		public Typedef(){
			super(DOFType.REFERENCE);
		}
		
		public Typedef(DOFType subtype){
			super(DOFType.REFERENCE);
			
			if( !subtype.isDefined() )
				throw new IllegalArgumentException("Typedef: type is not fully defined.");
			
			this.subtype = subtype;
		}
		
		/**
		 * Reads the header, then one table index; the target is taken now if the context demands
		 * fully defined types or has already built it, and otherwise this Typedef registers itself
		 * and receives the target through defineAs during resolve.
		 */
		Typedef(Context context, DOFPacket buffer) throws DOFMarshalException {
			super(buffer);

			// subtype will be defined on the resolver call.
			// We can use Typedef since he is a resolver.
			subtype = context.create(context.isFullyDefined(), this, buffer);

			super.validateLength(buffer);
		}

		/**
		 * Sets the target once; a second call, or a null, undefined or nullable target, throws;
		 * the nullable test uses the target's getTypeID, so a reference to a reference of a
		 * nullable is refused too.
		 */
		public void defineAs(DOFType subtype) {
			if( this.subtype != null )
				throw new IllegalStateException("defineAs: type already defined.");
			if( subtype == null )
				throw new IllegalArgumentException("defineAs: type == null.");
			
			if( !subtype.isDefined() )
				throw new IllegalArgumentException("defineAs: type is not complete defined.");
			
			if( subtype.getTypeID() == DOFType.NULLABLE )
				throw new IllegalArgumentException("defineAs: type is nullable.");
			
			this.subtype = subtype;
		}
		
		@Override
		public List<DOFType> getSubtypes() {
			return subtype.getSubtypes();
		}
		
		@Override
		public boolean isDefined() {
			// Follows the chain: a reference to an undefined reference is itself undefined.
			return subtype != null && subtype.isDefined();
		}
		
		@Override
		public int getMaxLength() {
			return subtype.getMaxLength();
		}

		@Override
		public int getMinLength() {
			return subtype.getMinLength();
		}
		
		@Override
		public short getTypeID(){
			return subtype.getTypeID();
		}
		
		@Override
		public int getEncoding(){
			return subtype.getEncoding();
		}

		@Override
		public void marshal(Context context, DOFPacket buffer) throws DOFMarshalException {
			// Writes the target's table index, then the base header using the type field, so
			// REFERENCE is written, not the forwarded ID.
			super.startLength(buffer);
			context.marshal(subtype, buffer);
			super.marshal(context, buffer);
		}

		@Override
		public DOFValue getInstance(DOFPacket buffer) throws DOFMarshalException {
			return subtype.getInstance(buffer);
		}
		
		private void writeObject(ObjectOutputStream aOutputStream) throws IOException {
			aOutputStream.defaultWriteObject();
		}
		
		private void readObject(ObjectInputStream aInputStream) throws IOException, ClassNotFoundException {
			aInputStream.defaultReadObject();
		}
		
		/**
		 * Rebuilds through defineAs so the stream's target passes the same checks; a stream
		 * without a target gives an undefined Typedef.
		 */
		private Object readResolve() throws ObjectStreamException {

			try{
				// Clone the type.
				DOFType.Typedef temp = new DOFType.Typedef();
				if( subtype != null ) temp.defineAs(subtype);
				return temp;
			}catch( Exception e ){
				throw new InvalidObjectException(e.getMessage());
			}
		}

		@Override
		public String toString() {
			// Undefined references print as "reference" without asking for the target's text.
			if( !isDefined() ) return "reference"; //$NON-NLS-1$
			
			// We have to use de-reference syntax.
			
			// Check if we have a compound type.
			String output = ""; //$NON-NLS-1$
			// The switch sees the final ID, since getTypeID forwards through chains; array and
			// struct targets, and nullables of them, print only their kind, so the text does not
			// descend into their members.
			switch( subtype.getTypeID() ){
				case DOFType.ARRAY:
					output += "array"; //$NON-NLS-1$
					break;
				case DOFType.STRUCTURE:
					output += "struct"; //$NON-NLS-1$
					break;
				case DOFType.NULLABLE:
					if( subtype.getSubtypes().get(0).getTypeID() == DOFType.ARRAY )
						output += "nullable(array)"; //$NON-NLS-1$
					else if( subtype.getSubtypes().get(0).getTypeID() == DOFType.STRUCTURE )
						output += "nullable(struct)"; //$NON-NLS-1$
					else if( subtype.getSubtypes().get(0).getTypeID() == DOFType.NULLABLE )
						output += "nullable(nullable)"; //$NON-NLS-1$
					else output += "nullable(" + subtype.getSubtypes().get(0).toString() + ")"; //$NON-NLS-1$
					break;
				default:
					output += subtype.toString();
					break;
			}
			
			return "reference(" + output + ")"; //$NON-NLS-1$
		}

		@SuppressWarnings("unchecked")
		@Override
		public int hashCode() {
			final int prime = 31;
			int result = 1;
			result = prime * result + type;
			// The value changes when defineAs sets the target, so a Typedef used as a hash key, as
			// in reverse_index, must be defined before it is added.
			result = prime * result + (subtype == null ? 0 : subtype.hashCode());
			return result;
		}

		@Override
		public boolean equals(Object obj) {
			if( obj == null ) return false;
			// Equality is by identity, so two references to the same target take separate table
			// slots when written.
			if( this == obj )
				return true;

			// Only identical references are equal.
			return false;
		}
		
	}
}
