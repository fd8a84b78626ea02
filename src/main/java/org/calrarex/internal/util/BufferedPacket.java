/*
 * Holds packet bytes in the range head to tail of a larger array, so bytes can be added at the
 * front without moving data. The put methods prepend, growing the array via addToFront when
 * needed, while the get methods read from the front and advance head. Because each put lands
 * before the previous one, a writer must put fields last-to-first and a reader then gets them in
 * order. Marks are kept as absolute array indices and are returned relative to the current head;
 * any shift of the data is added to them. Compressed integers use the top bits of the first byte
 * to give the length: 0 means one byte, 10 two bytes, and 11 three or four bytes.
 */
package org.calrarex.internal.util;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.HashMap;
import java.util.Map;

import org.calrarex.oal.DOFInterfaceID;
import org.calrarex.oal.DOFMarshalException;
import org.calrarex.oal.DOFObjectID;
import org.calrarex.oal.DOFPacket;
import org.calrarex.oal.DOFUtil;

public class BufferedPacket extends DOFPacket {
	
    private static final long serialVersionUID = -4800158803397974194L;

	/**
	 * Process-wide counter shared by all instances; getMark() hands out its values under the class
	 * lock, so concurrent callers never get the same number.
	 */
	private static int next_mark = 0;
	
	/**
	 * Smallest number of extra bytes addToFront adds when it must grow the array.
	 */
	private static final int DEFAULT_RESIZE_SIZE = 256;
	
	/**
	 * Valid packet bytes are buf[head..tail-1]; space before head is room to prepend and space
	 * after tail is room to append.
	 */
	private byte[] buf;
	
	private int head;        	/* buffer start (head) position.  This is the first valid byte.      */
	private int tail;           /* buffer end (tail) position. This is one byte past the last valid byte,
	                             * so that in a zero length buffer, head == tail. */
	private Map<Integer,Integer> mark;

    /**
     * Construction-time layout; reset() returns head to initialOffset, and resetPreservingData()
     * also restores initialLength bytes after it.
     */
    private final int initialSize;
    private final int initialLength;
    private final int initialOffset;

	/**
	 * Each call returns the next counter value, giving distinct ints until the counter wraps.
	 */
	public static synchronized int getMark() {
		return next_mark++;
	}

	/**
	 * Plain cast: a null argument gives null, and any other DOFPacket subclass throws
	 * ClassCastException.
	 */
	public static BufferedPacket getBufferedPacket(final DOFPacket p) {
		return ((BufferedPacket)p);
	}
	
	public static final int DEFAULT_SIZE = 128;
    public static final int DEFAULT_HEAD = 64;
	
	/**
	 * Marks keyed by arbitrary objects, using the same absolute-index scheme as the int-keyed
	 * marks.
	 */
	private Map<Object,Integer> obj_mark;
	
	/**
	 * A 128-byte array with head and tail both at 64, so 64 bytes can be prepended and 64 appended
	 * before any growth.
	 */
	public BufferedPacket() {
		this(DEFAULT_SIZE, DEFAULT_HEAD);
	}
		
	/**
	 * Creates an empty packet with `head` bytes of front room; head == size is allowed and leaves
	 * no room at the back.
	 */
	public BufferedPacket(int size, int head) {
		if (size < 0 || head < 0 || head > size) {
			throw(new IllegalArgumentException("BufferedPacket: size < 0 || head < 0 || head > size"));
		}
        this.initialSize = size;
        this.initialLength = 0;
        this.initialOffset = head;
		
		buf = new byte[size];
		tail = head;
		this.head = head;
	}
    /**
     * Wraps the caller's array without copying, so writes change that array until a growth
     * replaces buf. A null buffer gives an empty zero-length packet. Example: a 10-byte array with
     * offset 2 and length 5 gives head 2 and tail 7.
     */
    public BufferedPacket(byte[] buffer, int offset, int length) {
        if (buffer == null) {
            this.buf = new byte[0];
            this.initialSize = 0;
            this.initialLength = 0;
            this.initialOffset = 0;
            
            this.tail = 0;
            this.head = 0;
            return;
        }
        final int tailPos = offset + length;
        if (offset < 0 || length < 0 || offset > buffer.length|| (offset + length) > buffer.length) {
            throw(new IllegalArgumentException("BufferedPacket: offset < 0 || length < 0 || offset > buffer.length || (tailPos) > buffer.length"));
        }
        this.buf = buffer;
        this.initialSize = buffer.length;
        this.initialOffset = offset;
        this.initialLength = length;
        
        this.head = offset;
        this.tail = tailPos;
    }
	/**
	 * Copies the whole backing array, including the spare room at both ends, so the copied head,
	 * tail and absolute marks stay valid. Empty mark maps are left null and are created on the
	 * first setMark.
	 */
	public BufferedPacket(BufferedPacket buf) {
		if ((buf.obj_mark != null) && (buf.obj_mark.size() > 0)) {
			obj_mark = new HashMap<Object,Integer>(buf.obj_mark);
		}
		if ((buf.mark != null) && (buf.mark.size() > 0 )) {
			mark = new HashMap<Integer,Integer>(buf.mark);
		}
        this.initialOffset = buf.initialOffset;
        this.initialSize = buf.initialSize;
        this.initialLength = buf.initialLength;
		
		this.buf = new byte[buf.buf.length];
		System.arraycopy(buf.buf, 0, this.buf, 0, buf.buf.length);
		head = buf.head;
		tail = buf.tail;
	}
	/**
	 * Copies `length` bytes starting `offset` bytes from src's head into an exact-size array with
	 * no spare room. A negative offset reaches into src's front room: with head 64, offset -4 and
	 * length 10, buf[60..69] are copied. Marks are not carried over.
	 */
	public BufferedPacket(final BufferedPacket src, final int offset, final int length) {
		if(src == null) throw new IllegalArgumentException("BufferedPacket: src == null");
		if(length < 0) throw new IllegalArgumentException("BufferedPacket: length < 0");
		if(offset > 0 && offset > src.length()) throw new IllegalArgumentException("BufferedPacket: offset not in packet");
		if(offset < 0 && -offset > src.head) throw new IllegalArgumentException("BufferedPacket: offset not in packet");
		final byte[] dest = new byte[length];
		System.arraycopy(src.buf, src.head + offset, dest, 0, length);
		buf = dest;
        this.initialSize = buf.length;
        this.initialLength = length;
        this.initialOffset = 0;
        this.head = 0;
		this.tail = length;
	}
	/**
	 * Moves head back so the packet starts incr_size bytes earlier; the new front bytes keep
	 * whatever the array held there.
	 */
	public void addToFront(final int incr_size)
		throws IllegalArgumentException{
        
        if (incr_size < 0) {
			throw(new IllegalArgumentException("addToFront: count < 0"));
		}
		if ((head - incr_size) < 0) {
			/* Not enough room at the front: grow the buffer by more than needed and
			 * put the new free space at the front. */
			
			final int exaggerate = getResizeCount(incr_size);
			// Example: length 128, head 2, tail 10, incr_size 5 gives exaggerate max(5, 256, 32) =
			// 256 and a 384-byte array. The data moves to 258..265, head becomes 253 and tail
			// becomes 266, leaving 253 bytes of front room.
			final byte[] temp = new byte[buf.length+exaggerate];
            // Only the valid bytes are copied, and all of them shift by exaggerate, so the room
            // after tail keeps its size.
            System.arraycopy(buf, head, temp, head+exaggerate, tail-head);
			buf = temp;
			head = head + exaggerate - incr_size;
			tail = tail + exaggerate;
            // Marks hold absolute indices, so they must move by the same amount as the data or
            // they would point at other bytes.
            shift_marks(exaggerate);
		}
		else {
			head = head - incr_size;
		}
	}

    /**
     * The growth is at least incr_size, at least 256, and at least a quarter of the current array,
     * so repeated prepends to a large packet grow it in proportion to its size.
     */
    private int getResizeCount(int incr_size) {
        int exaggerate = incr_size;
        if (exaggerate < DEFAULT_RESIZE_SIZE) {
            exaggerate = DEFAULT_RESIZE_SIZE;
        }
        if (exaggerate < buf.length/4) {
            exaggerate = buf.length/4;
        }
        if (exaggerate <= 0) {
            exaggerate = DEFAULT_RESIZE_SIZE;
        }
        return exaggerate;
    }
	
	/**
	 * Rebuilds both mark maps with every stored index plus increment; with 0 the values stay the
	 * same.
	 */
	private void shift_marks(final int increment) {
        if (mark != null && !mark.isEmpty()) {
            final Map<Integer,Integer> new_mark = new HashMap<Integer,Integer>(mark.size());
            for(final Map.Entry<Integer, Integer> entry : mark.entrySet()) {
                new_mark.put(entry.getKey(),entry.getValue()+increment);
            }
            mark = new_mark;
        }
        if (obj_mark != null && !obj_mark.isEmpty()) {
            final Map<Object,Integer> new_mark = new HashMap<Object,Integer>(obj_mark.size());
            for(final Map.Entry<Object, Integer> entry : obj_mark.entrySet()) {
                new_mark.put(entry.getKey(), entry.getValue()+increment);
            }
            obj_mark = new_mark;
        }
    }
    
	/**
	 * Only head moves; the dropped bytes stay in the array, so a later addToFront reuses that
	 * space without growing.
	 */
	public void removeFromFront(final int decr_size)
		throws ArrayIndexOutOfBoundsException {
		
        if (decr_size < 0) {
			throw(new IllegalArgumentException("removeFromFront: count < 0"));
		}
        if ((head + decr_size) > tail) {
            throw(new ArrayIndexOutOfBoundsException("removeFromFront: "+ (tail - head) +" bytes left at head."));
        }

		head = head + decr_size;
	}

	/**
	 * Moves tail forward. If there is no room, the array grows by exactly incr_size and the data
	 * keeps the same indices, so head and marks need no shift. Example: length 128, head 64, tail
	 * 120 and incr_size 20 give a 148-byte array with tail 140.
	 */
	public void addToBack(final int incr_size){
		
        if (incr_size < 0) {
            throw(new IllegalArgumentException("addToBack: count < 0"));
        }
        if ((tail + incr_size) > buf.length) {                        // expand the current buffer, keep tail at the end.
            final byte[] temp = new byte[buf.length+incr_size];
            System.arraycopy(buf, head, temp, head, tail-head);  // copy only the valid bytes, at the same positions
            buf = temp;
        }
        tail = tail + incr_size;
    }

	/**
	 * Moves tail back; it throws if more than length() bytes are asked for.
	 */
	public void removeFromBack(final int decr_size) throws ArrayIndexOutOfBoundsException {
		
        if (decr_size < 0) {
			throw(new IllegalArgumentException("removeFromBack: count < 0"));
		}
        if ((tail - decr_size) < head) {
            throw(new ArrayIndexOutOfBoundsException("removeFromBack: "+ (tail - head) +" bytes left at tail."));
        }
        tail -= decr_size;
        shift_marks(0);
	}
	
	/**
	 * Stores offset+head, so the mark stays on the same byte while head moves. Example: head 64
	 * and offset 3 store 67; after getShort moves head to 66, getMark returns 1.
	 */
	public void setMark(final int type, final int offset) {
		if (offset < 0 || offset > (tail-head)) {
			throw(new IllegalArgumentException("set_mark: offset < 0 || offset > (tail - head)"));
		}
		if (mark == null) {
			mark = new HashMap<Integer,Integer>();
		}
        mark.put(type,offset+head);
	}
	
	/**
	 * An unknown type returns 0, which cannot be told apart from a mark at head. The result is
	 * negative once head has moved past the mark.
	 */
	public int getMark(final int type) {
		if (mark == null) {
			return 0;
		}
		else if (mark.containsKey(type) == false) {
			return 0;
		}
		else {
			return (mark.get(type) - head);
		}
	}
	
	/**
	 * Same as the int-keyed setMark, but keyed by the object's equals and hashCode.
	 */
	public void setMark(final Object type, final int offset) {
		if (offset < 0 || offset > (tail-head)) {
            throw(new IllegalArgumentException("set_mark: offset < 0 || offset > (tail - head)"));
        }
        if (obj_mark == null) {
            obj_mark = new HashMap<Object,Integer>();
        }
        obj_mark.put(type,offset+head);
	}
	
	public int getMark(final Object type) {
		if ((obj_mark == null) || (obj_mark.containsKey(type) == false)  ) {
			return 0;
		}
		else {
			return (obj_mark.get(type) - head);
		}
	}
	
	/**
	 * Returns the mark's offset from head (0 when it is absent) and then removes it.
	 */
	public int removeMark(final Object type) {
		final int offset = getMark(type);
		if (obj_mark == null) {
			return offset;
		}
		obj_mark.remove(type);
		return offset;
	}
	
	/**
	 * Consumes one byte and returns it as 0..255.
	 */
	public int getByte()
		throws ArrayIndexOutOfBoundsException {

        if (head >= tail) {
            throw(new ArrayIndexOutOfBoundsException("offset is beyond the end of the packet."));
        }
		final int b = buf[head] & 0xff;
        head++;
		
		return b;
	}
	/**
	 * Reads a byte without consuming it. A non-negative offset counts from head, and a negative
	 * one counts from tail, so -1 is the last byte.
	 */
	public int readByte(final int offset)
		throws ArrayIndexOutOfBoundsException {

        if (offset >= 0) {
            if ((head + offset) >= tail) {
                throw(new ArrayIndexOutOfBoundsException("offset is beyond the end of the packet."));
            }
            return buf[head+offset] & 0xff;
        }
        if ((tail + offset) < head) {
            throw(new ArrayIndexOutOfBoundsException("offset is before the beginning of the packet."));
        }
        return (buf[tail + offset] & 0xff);
	}
	
	/**
	 * Copies arraySize bytes into the caller's array starting at its index 0, then consumes them.
	 */
	public void getByteArray(final int arraySize, final byte[]array)
		throws ArrayIndexOutOfBoundsException {

        if ((head + arraySize) > tail) {
            throw(new ArrayIndexOutOfBoundsException("read array goes beyond the bounds of the packet."));
        }
        System.arraycopy(buf, head, array, 0, arraySize);
        head += arraySize;
	}
	public byte[] getByteArray(final int arraySize)
		throws ArrayIndexOutOfBoundsException {

		if ((head + arraySize) > tail) {
            throw(new ArrayIndexOutOfBoundsException("read array goes beyond the bounds of the packet."));
        }
        final byte[] array = new byte[arraySize];
        System.arraycopy(buf, head, array, 0, arraySize);
        head += arraySize;
        return array;
    }

	/**
	 * Copies the valid bytes without moving head; the result equals readPacket().
	 */
	public byte[] readByteArray() {
        final byte[] array = new byte[length()];
        System.arraycopy(buf, head, array, 0, length());
        return array;
    }

	/**
	 * With a negative offset the check requires offset + arraySize <= 0, so the read ends at or
	 * before tail; offset -4 with size 4 reads the last four bytes.
	 */
	public void readByteArray(final int offset, final int arraySize, final byte[]array)
    throws ArrayIndexOutOfBoundsException {

        if (offset >= 0) {
            if ((head + offset + arraySize) > tail) {
                throw(new ArrayIndexOutOfBoundsException("read array goes beyond the bounds of the packet."));
            }
            System.arraycopy(buf, head+offset, array, 0, arraySize);
        }
        else {
            if ((tail + offset + arraySize ) > tail) {
                throw(new ArrayIndexOutOfBoundsException("read array goes beyond the bounds of the packet."));
            }
            System.arraycopy(buf, tail+offset, array, 0, arraySize);
        }
    }
    /**
     * Consumes two bytes as a big-endian unsigned value: 0x12 0x34 gives 0x1234.
     */
    public int getShort()
		throws ArrayIndexOutOfBoundsException {

        if ((head + 2) > tail) {
            throw(new ArrayIndexOutOfBoundsException("offset goes beyond the bounds of the packet."));
        }
		final int s = ((buf[head] << 8) & 0xff00) | (buf[head + 1] & 0xff);
        head += 2;
		
		return s;
	}
	/**
	 * Consumes four bytes big-endian into an int, so a first byte of 0x80 or more gives a negative
	 * result.
	 */
	public int getLong()
	    throws ArrayIndexOutOfBoundsException {
	
        if ((head + 4) > tail) {
			throw(new ArrayIndexOutOfBoundsException("offset goes beyond the bounds of the packet."));
		}
	    final int s = ((buf[head] << 24) & 0xff000000)  |
	    			  ((buf[head + 1] << 16) & 0x00ff0000) |
	    			  ((buf[head + 2] << 8) & 0x0000ff00)  |
	    			  (buf[head + 3] & 0x000000ff);
        head += 4;
	
	    return s;
	}
    
	/**
	 * A first byte below 0x80 is the value 0..127. Otherwise its low 7 bits form the high byte:
	 * 0x81 0x02 gives 0x0102 = 258.
	 */
	public short getCompressedShort()
	    throws ArrayIndexOutOfBoundsException {
	
        int s = getByte();
        if ((s & 0x80) == 0x80) {
			s = (s & 0x7f) << 8;
			s = s | getByte();
		}
	    return (short)s;
	}
	/**
	 * Same decoding as getCompressedShort, but only peeks at the bytes from head.
	 */
	public short readCompressedShort()
    throws ArrayIndexOutOfBoundsException {

        int s = readByte(0);
        if ((s & 0x80) == 0x80) {
            s = (s & 0x7f) << 8;
            s = s | readByte(1);
        }
        return (short)s;
    }
    
	public short readCompressedShort(final int offset)
    throws ArrayIndexOutOfBoundsException {
    
        int s = readByte(offset);
        if ((s & 0x80) == 0x80) {
			s = (s & 0x7f) << 8;
			s = s | readByte(offset + 1);
		}
        return (short)s;
    }
    
    /**
     * Decodes straight from the backing array at head: 7 bits in one byte, 14 bits in two, or 22
     * bits in three. Example: 0xC1 0x00 0x05 gives (1 << 16) | 5 = 65541. The bytes used are then
     * consumed.
     */
    public int getCompressed3Byte()
        throws ArrayIndexOutOfBoundsException {
    
        final byte[] packet = readBuffer();
        final int pos = getFrontBufferSize();
        int s;
        int bytes_used;
        
        if ((packet[pos] & 0x80) == 0) {
			bytes_used = 1;
			s = packet[pos] & 0x7f;
		}
		else if ((packet[pos] & 0xc0) == 0x80) {
			bytes_used = 2;
			s = (packet[pos] & 0x3f) << 8;
			s = s | (packet[pos+1] & 0xff);
		}
		else {
			bytes_used = 3;
			s = ((packet[pos] & 0x3f) << 16);
			s = s | ((packet[pos + 1] & 0xff) << 8);
			s = s | (packet[pos + 2] & 0xff);
		}
        removeFromFront(bytes_used);
        
        return s;
    }
    
    /**
     * Decodes at head with the static helpers, then consumes the 1, 2 or 4 bytes the prefix calls
     * for.
     */
    public int getCompressedLong()
        throws ArrayIndexOutOfBoundsException {
    
        final byte[] packet = readBuffer();
        final int pos = getFrontBufferSize();

        final int s = getCompressedLong(packet,pos);
        final int bytes_used = getCompressedLongLength(packet,pos);
        
        removeFromFront(bytes_used);
        
        return s;
    }
    
	/**
	 * A prefix of 11 gives a 30-bit value across four bytes; 0x80 0xFF gives 255.
	 */
	public static int getCompressedLong(final byte[] packet,final int pos)
		throws ArrayIndexOutOfBoundsException {

		int s;

		if ((packet[pos] & 0x80) == 0) {
			s = packet[pos] & 0x7f;
		}
		else if ((packet[pos] & 0xc0) == 0x80) {
			s = (packet[pos] & 0x3f) << 8;
			s = s | (packet[pos+1] & 0xff);
		}
		else {
			s = ((packet[pos] & 0x3f) << 24);
			s = s | ((packet[pos + 1] & 0xff) << 16);
			s = s | ((packet[pos + 2] & 0xff) << 8);
			s = s | (packet[pos + 3] & 0xff);
		}
		return s;
    }
	
	/**
	 * The length comes from the prefix bits of the first byte alone.
	 */
	public static int getCompressedLongLength(final byte[] packet,final int pos)
		throws ArrayIndexOutOfBoundsException {
		
		if ((packet[pos] & 0x80) == 0) {
			return 1;
		}
		else if ((packet[pos] & 0xc0) == 0x80) {
			return 2;
		}
		else {
			return 4;
		}
	}
	
	/**
	 * Bytes needed to encode s: 1 up to 127, 2 up to 16383, 4 up to 0x3fffffff. A negative or
	 * larger value throws.
	 */
	public static int getCompressedLongLength(final int s) {
		if (s < 0) throw(new IllegalArgumentException());
		if (s <= 127) {
			return 1;
		}
		else if (s <= 16383) {
			return 2;
		}
		else if (s <= 1073741823) {
			return 4;
		}
		throw (new IllegalArgumentException());
	}
	
	/**
	 * Returns 1 for 0..127 and 2 for other non-negative values; a negative value throws.
	 */
	public static int getCompressedShortLength(final short s) {
		if (s < 0) throw(new IllegalArgumentException());
		if (s <= 127) {
			return 1;
		}
		else if (s <= 32767) {
			return 2;
		}
		throw (new IllegalArgumentException());
	}
		
	
	/**
	 * With the top bit set, the low 7 bits of the first byte become the high byte of the result.
	 */
	public static short getCompressedShort(final byte[] packet,final int pos)
		throws ArrayIndexOutOfBoundsException {

		if ((packet[pos] & 0x80) == 0) {
			return (short)packet[pos];
		}
		return (short)((packet[pos+1] & 0xff) | ((packet[pos] & 0x7f) << 8));
    }
    
	public static int getCompressedShortLength(final byte[] packet,final int pos)
		throws ArrayIndexOutOfBoundsException {
		
		if ((packet[pos] & 0x80) == 0) {
			return 1;
		}
		return 2;
	}
	/**
	 * Peeks at a big-endian 16-bit value. A negative offset counts from tail and must be -2 or
	 * less so that both bytes lie before tail; -2 reads the last two bytes.
	 */
	public int readShort(final int offset)
		throws ArrayIndexOutOfBoundsException {

        if (offset >= 0) {
            if ((head + offset + 2) > tail) {
                throw(new ArrayIndexOutOfBoundsException("offset goes beyond the bounds of the packet."));
            }
            return ((buf[head+offset] << 8) & 0xff00) | ((buf[head + offset + 1]) & 0xff);
        }
        if (((tail + offset) < head) || (offset > -2)) {
            throw(new ArrayIndexOutOfBoundsException("offset goes beyond the bounds of the packet."));
        }
        return ((buf[tail + offset] << 8) & 0xff00) | ((buf[tail + offset + 1]) & 0xff);
	}
    
	/**
	 * Parses the identifier in place at head and consumes its byte length. Any failure, including
	 * running off the array, becomes a DOFMarshalException.
	 */
	public DOFInterfaceID getIID()
		throws DOFMarshalException {

        final byte[] buffer = readBuffer();
        final int pos = getFrontBufferSize();
		DOFInterfaceID iid;
        try {
			iid = DOFInterfaceID.create(buffer,pos);
			removeFromFront(iid.getByteLength());
		}
		catch (Exception e) {
			throw new DOFMarshalException("Failure to read interface identifier from packet.",e);
		}
		return iid;
	}
	/**
	 * Like getIID, but consumes as many bytes as the parsed ID's getBytes() returns.
	 */
	public DOFObjectID getOID()
		throws ArrayIndexOutOfBoundsException, DOFMarshalException {

        final byte[] buffer = readBuffer();
        final int pos = getFrontBufferSize();
		DOFObjectID oid;
        try {
			oid = DOFObjectID.create(buffer,pos);
            removeFromFront(oid.getBytes().length );
		}
		catch (Exception e) {
			throw new DOFMarshalException("Failure to read object identifier from packet.",e);
        }
		return oid;
	}
	
	/**
	 * Prepends one byte, keeping only the low 8 bits of value.
	 */
	public void putByte(final int value) {
		addToFront(1);
		buf[head] = (byte)value;
	}
	
	public void putOID(final DOFObjectID oid) {
		putByteArray(oid.getBytes());
	}
	
	public void putIID(final DOFInterfaceID iid) {
		putByteArray(iid.getBytes());
	}
	
	public void putByteArray(final byte[]array) {
        addToFront(array.length);
        System.arraycopy(array,0,buf,head,array.length);
	}
	/**
	 * Prepends array[offset..offset+length-1].
	 */
	public void putByteArray(final byte[] array, final int offset, final int length) {
        addToFront(length);
        System.arraycopy(array, offset, buf, head, length);
    }

	/**
	 * Prepends the other packet's valid bytes and leaves that packet unchanged.
	 */
	public void putByteArray(final BufferedPacket packet) {
		final int length = packet.length();
        final byte[]array = packet.readBuffer();
        addToFront(length);
        System.arraycopy(array,packet.head,buf, head, length);
	}


	/**
	 * Overwrites bytes in place without moving head or tail. arraySize is clipped to array.length,
	 * byteOffset is the start in the source, and a negative offset counts from tail.
	 */
	public void writeByteArray(final byte []array, final int offset, final int byteOffset, final int arraySize)
		throws ArrayIndexOutOfBoundsException {

        int writeArraySize = arraySize;
        if (writeArraySize > (array.length)) {
            writeArraySize = array.length;
        }
        if (offset >= 0) {
            if ((head + offset + writeArraySize) > tail) {
                throw(new ArrayIndexOutOfBoundsException("write array goes beyond the bounds of the packet."));
            }
            System.arraycopy(array, byteOffset, buf, head+offset, writeArraySize);
        }
        else {
            if ((tail + offset + writeArraySize ) > tail) {
                throw(new ArrayIndexOutOfBoundsException("write array goes beyond the bounds of the packet."));
            }
            System.arraycopy(array, byteOffset, buf, tail+offset, writeArraySize);
        }
	}
	/**
	 * Values 128..32767 get bit 15 set and go out as two big-endian bytes: 300 = 0x012C becomes
	 * 0x81 0x2C.
	 */
	public void putCompressedShort(short value) {
		int bytes = 1;
		if (value > 127) {
			bytes = 2;
			value |= 0x8000;
		}
		if (bytes == 2) {
			putShort(value);
		}
		else {
			putByte(value);
		}
	}
    
    /**
     * Puts the low byte first because each putByte prepends, which leaves the prefix byte at the
     * front. Example: 300 puts 0x2C and then 0x81, giving 0x81 0x2C.
     */
    public void putCompressed3Byte(int value) {
        if (value < 128) {
            putByte(value & 0x7f);
        }
        else if (value < 16384) {
            putByte(value & 0xff);
            putByte((value >> 8 & 0x3f) | 0x80);
        }
        else {
            putByte(value & 0xff);
            putByte((value >> 8) & 0xff);
            putByte((value >> 16 & 0x3f) | 0xc0);
        }
    }
    
	/**
	 * Values of 16384 or more use the four-byte form: 20000 = 0x4E20 becomes 0xC0 0x00 0x4E 0x20.
	 */
	public void putCompressedLong(int value) {
		if (value < 128) {
	        putByte(value & 0x7f);
		}
		else if (value < 16384) {
	        putByte(value & 0xff);
	        putByte((value >> 8 & 0x3f) | 0x80);
		}
		else {
	        putByte(value & 0xff);
	        putByte((value >> 8) & 0xff);
	        putByte((value >> 16) & 0xff);
	        putByte((value >> 24 & 0x3f) | 0xc0);
		}
	}
	/**
	 * Prepends two bytes in big-endian order.
	 */
	public void putShort(final int value) {
		addToFront(2);
		buf[head] = (byte)((value >> 8) & 0xff);
		buf[head+1] = (byte)(value & 0xff);
	}
	/**
	 * Puts the lowest byte first so that, after prepending, the bytes read big-endian as getLong
	 * expects.
	 */
	public void putLong(final int value) {
		putByte(value & 0xff);
		putByte((value >> 8) & 0xff);
		putByte((value >> 16) & 0xff);
		putByte((value >> 24) & 0xff);
	}

	/**
	 * Empties the packet and clears the int-keyed marks but keeps the possibly grown array for
	 * reuse; object marks stay.
	 */
	public void reset() {
		head = initialOffset;
        tail = head;
		mark = new HashMap<Integer,Integer>();
	}
	
	/**
	 * Keeps buffer, but resets the tail and front to default values. 
	 */
	public void resetPreservingData() {
	    head = initialOffset;
	    tail = head + initialLength;
	}
	

	@Override
	public int length() {
		return (tail - head);
	}
	
	public int getBufferSize() {
		return buf.length;
	}
	
	/**
	 * head is both the free space before the packet and the index of its first byte in
	 * readBuffer(); getIID and the compressed readers rely on this.
	 */
	public int getFrontBufferSize() {
		return head;
	}

	/**
	 * Returns the backing array itself. Only head..tail is packet data, and a later growth
	 * replaces the array, so a kept reference can go stale.
	 */
	public byte[] readBuffer() {
		return buf;
	}
	
	/**
	 * Returns a new array sized exactly to the valid bytes.
	 */
	public byte[] readPacket() {
		final byte[] newbuf = new byte[length()];
		System.arraycopy(buf,head,newbuf,0,length());
		return newbuf;
	}

    /**
     * Default serialization writes every instance field, including the whole array and both mark
     * maps.
     */
    private void writeObject(final ObjectOutputStream out) throws IOException {
        out.defaultWriteObject();
    }
    private void readObject(final ObjectInputStream in) throws IOException, ClassNotFoundException {
        in.defaultReadObject();
    }
    /**
     * Hex of the valid bytes only; the spare room is left out.
     */
    @Override
    public String toString() {
		return(DOFUtil.bytesToHexString(buf, head, tail-head));
	}

  /**
   * Writes forward into the caller's array in the same format the get methods read and returns the
   * bytes used: 300 writes 0x81 0x2C and returns 2.
   */
  public static int marshalCompressedLong(final byte[] buf, final int offset, final int value) {
    if (value < 0 || value > 0x3fffffff) throw new IllegalArgumentException("value < 0 || value > 0x3fffffff");
    int pos = 0;
    final int length = getCompressedLongLength(value);
    if (length == 4) {
      buf[offset + pos++] = (byte) (0xc0 | (value >> 24));
      buf[offset + pos++] = (byte) (value >> 16);
      buf[offset + pos++] = (byte) (value >> 8);
    } else if (length == 2) {
      buf[offset + pos++] = (byte) (0x80 | (value >> 8));
    }
    buf[offset + pos] = (byte) (value & 0xff);
    return length;
  }

  /**
   * Writes one byte for 0..127 or two with the top bit set, and returns that count.
   */
  public static int marshalCompressedShort(final byte[] buf, final int offset, final short value) {
    if (value < 0 || value > 0x7fff) throw new IllegalArgumentException("value < 0 || value > 0x7fff");
    int pos = 0;
    final int length = (value < 128) ? 1 : 2;
    if (length == 2) {
      buf[offset + pos++] = (byte) (0x80 | (value >> 8));
    }
    buf[offset + pos] = (byte) (value & 0xff);
    return length;
  }
}
