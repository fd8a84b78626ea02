/*
 * Wraps an unsigned 64-bit quantity as a BigInteger so it can be decoded from and encoded onto DOF
 * packets as a DOFValue. The public constructors accept values from 0 through 2^64-1 and bind the
 * shared TYPE. The nested Type's getInstance instead calls the packet constructor, which reads
 * eight bytes at the buffer's front offset, joins them into one BigInteger and consumes them.
 * marshal turns the value back into exactly eight bytes. Java serialization sends each read object
 * through the BigInteger constructor again, so the range check is applied once more.
 */
package org.calrarex.oal.value;

import java.io.IOException;
import java.io.InvalidObjectException;
import java.io.ObjectStreamException;
import java.math.BigInteger;
import java.util.List;

import org.calrarex.internal.util.BufferedPacket;
import org.calrarex.oal.DOFErrorException;
import org.calrarex.oal.DOFMarshalException;
import org.calrarex.oal.DOFPacket;
import org.calrarex.oal.DOFType;
import org.calrarex.oal.DOFValue;

public class DOFUInt64 implements DOFValue
{
   private static final long serialVersionUID = -8376935120555926393L;

   public static class Type extends DatalessType
   {
      private static final long serialVersionUID = -5509908066776951838L;
   
      protected Type() {
         // Hands DatalessType a fixed short code and the name used for this type.
         super ( (short) 6, "uint64");
      }
   
      public Type ( final DOFPacket packet ) throws DOFMarshalException {
         super ( packet, "uint64" );
      }
      
      @Override
      public DOFValue getInstance(final DOFPacket packet) throws DOFMarshalException {
         // Binds the decoded value to this Type instance instead of TYPE.
         return new DOFUInt64(this, packet);
      }
   
      private void writeObject(java.io.ObjectOutputStream stream)
         throws IOException
      {
         stream.defaultWriteObject();
      }
     
      private void readObject(java.io.ObjectInputStream stream)
         throws IOException, ClassNotFoundException
      {
         stream.defaultReadObject();
      }
    }

      
   /**
    * Constructor.
    *
    * @param data VAI to associate.
    */
   public DOFUInt64 (final BigInteger data) {
      // Null is rejected before the range comparison would dereference it.
      if (data == null) {
         throw new IllegalArgumentException ("DOFPrimitive(BigInteger) data == null");
      }
      final BigInteger zero = new BigInteger("0", 16);
      // Accepts 0 through 0xFFFFFFFFFFFFFFFF (18446744073709551615) inclusive. Values such as -1
      // or 2^64 fall through to the exception below.
      if (data.compareTo (new BigInteger("FFFFFFFFFFFFFFFF", 16))  <= 0 &&
          data.compareTo(zero) >= 0) {
         this.data = data;
         this.type = DOFUInt64.TYPE;
         return;
      }
      throw new IllegalArgumentException ("DOFPrimitive(BigInteger) BigInteger is out of range -- expecting unsigned 64-bit value.");
   }
   
   /**
    * Constructor.
    *
    * @param data VAI to associate.
    */
   public DOFUInt64 ( final long data )  {
      // Through this constructor only 0 through 2^63-1 can be stored; larger unsigned values need
      // the BigInteger constructor.
      if (data < 0) {
         throw new IllegalArgumentException ("Negative value invalid.");
      }
      this.data = BigInteger.valueOf(data);
      this.type = DOFUInt64.TYPE;
   }
   
   /**
    * A null element fails inside the BigInteger constructor with IllegalArgumentException, which
    * aborts the whole conversion.
    */
   public static DOFUInt64 [] array(BigInteger [] data) {
      if (data == null) {
         throw new IllegalArgumentException ("DOFPrimitive error");
      }
      DOFUInt64 [] out = new DOFUInt64[data.length];
      for (int i = 0; i < data.length; i++) {
         out[i] = new DOFUInt64(data[i]);
      }
      return out;
   }
   
   public static DOFUInt64 [] array(List<BigInteger> data) {
      // A null list throws NullPointerException, and the elements are then checked one by one by
      // array(BigInteger[]).
      return array(data.toArray(new BigInteger [0]));
   }


   /**
    * Deserialize a UInt64.
    *
    * @param type The DOFType.
    * @param packet Buffer with integer encoded in big-endian order.
    */
   public DOFUInt64 ( final Type type, final DOFPacket packet ) 
      throws DOFMarshalException
   {
      if (type == null || packet == null) {
         throw new IllegalArgumentException ("DOFPrimitive(DOFType) pattern == null || packet == null");
      }
      // Reads straight from the wrapped buffer, starting at the front offset so bytes already
      // consumed are skipped.
      final BufferedPacket bpa = BufferedPacket.getBufferedPacket(packet);
      final byte [] in = bpa.readBuffer(); 
      final int off = bpa.getFrontBufferSize();
      try {
         BigInteger temp1;
         BigInteger temp2;

         // store the biggest part first.
         long l1 = ((in[off] << 24) & 0xff000000L |
                    (in[off+1] << 16) & 0x00ff0000L |
                    (in[off+2] << 8) & 0x0000ff00L |
                    (in[off+3] & 0x000000ffL));
         // Both halves are built with long masks so each stays within 0 to 4294967295, and the low
         // half cannot sign-extend into the high half when they are OR-ed below.
         long l2 = ((in[off+4] << 24) & 0xff000000L |
                    (in[off+5] << 16) & 0x00ff0000L |
                    (in[off+6] << 8) & 0x0000ff00L |
                    (in[off+7] & 0x000000ffL));
         // Reached only after all eight reads succeed; a buffer that is too short throws first,
         // and the exception is wrapped as a DOFMarshalException.
         bpa.removeFromFront(8);
         temp1 = BigInteger.valueOf(l1);
         temp2 = BigInteger.valueOf(l2);
         // Example: eight FF bytes give l1 = l2 = 4294967295 and a result of 18446744073709551615,
         // so no decoded value can fall outside the constructors' range.
         this.data = temp1.shiftLeft(32).or(temp2);
         this.type = type;
      }
      catch (Exception e) {
         throw new DOFMarshalException ("Invalid serial form for DOFPrimitive", e);
      }
   }


   public BigInteger get() {
      return this.data;
   }


   public String toString() {
      return this.data.toString();
   }


   // DOFValue interface methods
   
   /**
    * Return DOFType.
    *
    * @return The type that this VAI expects.
    */
   public DOFType getDOFType() {
      return this.type;
   }

   /**
    * Check compatibility with a type.
    *
    * @param pattern The pattern.
    * @exception DOFErrorException if this VAI is not compatible with pattern.
    */
   public void isCompatibleWith (final DOFType pattern) 
      throws DOFErrorException
   {
      // Only the type id is compared, and a null pattern throws NullPointerException.
      if (DOFType.UINT64 != pattern.getTypeID()) {
         throw new DOFErrorException (3, "Mismatched types.");
      }
   }

   /**
    * Marshal the 64-bit unsigned int quantity.
    *
    * @param pattern the type pattern
    * @param out the packet to marshal this quantity onto.
    * @exception DOFMarshalException Typically indicates that the incoming
    * packet can't be marshaled into the outgoing packet.
    * @exception DOFErrorException if the pattern doesn't match the data type.
    */
   public void marshal (final DOFType pattern, final DOFPacket out) 
      throws DOFMarshalException, DOFErrorException
   {
      if (pattern.getTypeID() != DOFType.UINT64) {
         throw new DOFErrorException (3, "Type doesn't match data");
      }
      int i;
      // toByteArray gives the minimal big-endian two's-complement form. For a value of 2^63 or
      // more this form carries a leading zero sign byte, so it can be nine bytes long.
      byte [] in = this.data.toByteArray();
      // Values accepted by the constructors need at most nine bytes here, so this fires only for a
      // wider value.
      if (in.length > 9) {
         throw new IllegalArgumentException("marshal: UINT64 value " +
                                            data.toString() + 
                                            " is larger than 8 bytes");
      }
      // skip the sign byte of a full 64-bit value
      int start = 0;
      if (in.length == 9) {
        start = 1;
      }
      final BufferedPacket bpa = BufferedPacket.getBufferedPacket(out);
      // Value bytes go to putByte least significant first. Example: 256 is [01 00] and is put as
      // 00 then 01, while 2^64-1 is [00 FF x8] and start = 1 skips the 00, so eight FF bytes are
      // put.
      for (i = in.length - 1; i >= start; i--) {
         bpa.putByte(in[i]);
      }
      // Pads the output to eight bytes, put after the value bytes. Zero ([00]) gets seven pad
      // bytes, and for a nine-byte array 8 - 9 is negative, so nothing is added.
      for (i = 8 - in.length; i > 0; i--) {
         bpa.putByte((byte) 0);
      }
   }
   
   private void writeObject(java.io.ObjectOutputStream stream)
      throws IOException
   {
      stream.defaultWriteObject();
   }
   
   private void readObject(java.io.ObjectInputStream stream)
      throws IOException, ClassNotFoundException
   {
      stream.defaultReadObject();
   }
   
   private Object readResolve()
      throws ObjectStreamException
   {
      try {
         // Applies the range check again and binds TYPE; an IllegalArgumentException raised for a
         // bad stream becomes an InvalidObjectException.
         return new DOFUInt64(this.data);
      }
      catch (Exception e) {
         throw new InvalidObjectException(e.getMessage());
      }
   }
   
   private final Type type;
   private final BigInteger data;
   public static final Type TYPE = new Type();


   @Override
   public boolean equals(final Object obj) {
      if (this == obj)
         return true;
      if (obj == null)
         return false;
      if (getClass() != obj.getClass())
         return false;
      DOFUInt64 other = ( DOFUInt64 ) obj;
      // BigInteger.equals compares numeric value, and the type field takes no part.
      if ( !data.equals(other.data) )
         return false;
      return true;
   }

   @Override
   public int hashCode() {
      final int prime = 31;
      int result = 1;
      // Uses only data, which keeps it consistent with equals.
      result = prime * result + data.hashCode() + 1231;
      return result;
   }
}
