/*
 * Wraps an unsigned 32-bit quantity, held in a long, so it can be decoded from and encoded onto
 * DOF packets as a DOFValue. Decoding goes through the nested Type, whose getInstance hands the
 * packet to a constructor that reads four bytes at the buffer's front offset and then removes
 * them, so each call consumes exactly one value. marshal checks the pattern's type id and then
 * hands four bytes to the BufferedPacket that wraps the target. Values built in code share the
 * static TYPE, and Java serialization replaces each read object with a fresh one bound to TYPE.
 */
package org.calrarex.oal.value;

import java.io.IOException;
import java.io.InvalidObjectException;
import java.io.ObjectStreamException;
import java.util.List;

import org.calrarex.internal.util.BufferedPacket;
import org.calrarex.oal.DOFErrorException;
import org.calrarex.oal.DOFMarshalException;
import org.calrarex.oal.DOFPacket;
import org.calrarex.oal.DOFType;
import org.calrarex.oal.DOFValue;

public class DOFUInt32 implements DOFValue
{
   private static final long serialVersionUID = -7387480499370845456L;

   /**
    * Type description with no data of its own. The no-argument form backs the shared TYPE
    * constant, and the packet form reads its description through DatalessType.
    */
   public static class Type extends DatalessType
   {
      private static final long serialVersionUID = 7560388787099758218L;

      protected Type() {
         // Hands DatalessType a fixed short code and the name used for this type.
         super ( (short) 4, "uint32" );
      }
   
      public Type ( final DOFPacket packet ) throws DOFMarshalException {
         super ( packet, "uint32");
      }
      
      @Override
      public DOFValue getInstance(final DOFPacket packet) throws DOFMarshalException {
         // Binds the decoded value to this Type instance rather than to TYPE, so a decoded value
         // reports whichever Type read it.
         return new DOFUInt32(this, packet);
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
   public DOFUInt32(long data) {
      // No range check is made here, so any long is kept; marshal later sends only its low 32
      // bits.
      this.data = data;
      this.type = DOFUInt32.TYPE;
   }
   
   /**
    * Builds one value per element, in order. A null array is rejected, and an empty one gives an
    * empty result.
    */
   public static DOFUInt32 [] array(long [] data) {
      if (data == null) {
         throw new IllegalArgumentException ("DOFPrimitive error");
      }
      DOFUInt32 [] out = new DOFUInt32 [data.length];
      for (int i = 0; i < data.length; i++) {
         out[i] = new DOFUInt32(data[i]);
      }
      return out;
   }
   
   /**
    * Unboxes each element into a primitive array first. A null list or a null element throws
    * NullPointerException before array(long[]) is reached.
    */
   public static DOFUInt32 [] array(List<Long> data) {
      long []out = new long [data.size()];
      for (int i = 0; i < data.size(); i++) {
         out[i] = data.get(i);
      }
      return array(out);
   }

   /**
    * Deserialize a UInt32.
    *
    * @param type The DOFType.
    * @param packet Buffer with integer encoded in big-endian order.
    */
   DOFUInt32 ( final Type type, final DOFPacket packet ) 
      throws DOFMarshalException
   {
      if (type == null || packet == null) {
         throw new IllegalArgumentException ("DOFPrimitive(DOFType) pattern == null || packet == null");
      }
      // Reads straight from the wrapped buffer: the value starts at the front offset, so bytes
      // already consumed are skipped without copying.
      final  BufferedPacket bpa = BufferedPacket.getBufferedPacket(packet);
      final byte [] in = bpa.readBuffer(); 
      final int off = bpa.getFrontBufferSize();
      try {
         // Assembles the bytes big-endian, masking the top byte with a long constant so the result
         // stays unsigned. Example: bytes 80 01 02 03 give 0x80010203 = 2147549699 rather than a
         // negative int.
         this.data = (((in[off] << 24) & 0xff000000L) |
                      ((in[off+1] << 16) & 0x00ff0000) |
                      ((in[off+2] << 8) & 0x0000ff00) |
                      (in[off+3] & 0xff));
         // Reached only after all four reads succeed, so a buffer that is too short throws first
         // and its front is left as it was.
         bpa.removeFromFront(4);
         this.type = type;
      }
      catch (Exception e) {
         // Any failure while reading, including fewer than four bytes left, surfaces as a
         // DOFMarshalException with the cause attached.
         throw new DOFMarshalException ("Invalid serial form for DOFPrimitive", e);
      }
   }


   public long get() {
      return this.data;
   }
   
   public String toString() {
      return Long.valueOf(this.data).toString();
   }


   // DOFValue interface methods
   
   /**
    * DOFType.
    *
    * @return The type that this VAI expects.
    */
   public DOFType getDOFType() {
      return this.type;
   }

   /**
    * Check compatibility with a pattern.
    *
    * @param pattern The pattern.
    * @exception DOFErrorException if this VAI is not compatible with pattern.
    */
   public void isCompatibleWith (final DOFType pattern) 
      throws DOFErrorException
   {
      // Only the type id is compared, and a null pattern throws NullPointerException.
      if (DOFType.UINT32 != pattern.getTypeID()) {
         throw new DOFErrorException (3, "Mismatched types.");
      }
   }

   /**
    * Marshal the 32-bit unsigned int quantity.
    *
    * @param pattern the type pattern
    * @param out the DOFPacket to marshal this quantity onto.
    * @exception DOFMarshalException Typically indicates that the incoming
    * packet can't be marshaled into the outgoing packet.
    * @exception DOFErrorException if the pattern doesn't match the data type.
    */
   public void marshal (final DOFType pattern, final DOFPacket out) 
      throws DOFMarshalException, DOFErrorException
   {
      if (pattern.getTypeID() != DOFType.UINT32) {
         throw new DOFErrorException (3, "Type doesn't match data");
      }
      BufferedPacket bpa = BufferedPacket.getBufferedPacket(out);
      long d = this.data;
      // Bytes go to putByte least significant first, and only bits 0 to 31 are written. Example:
      // 0x100000005 is put as 05 00 00 00.
      bpa.putByte((byte) (d & 0xff));
      bpa.putByte((byte) ((d >> 8) & 0xff));
      bpa.putByte((byte) ((d >> 16) & 0xff));
      bpa.putByte((byte) ((d >> 24) & 0xff));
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
         // Rebuilds through the public constructor, so the result is bound to the shared TYPE
         // whatever type object was serialized.
         return new DOFUInt32(this.data);
      }
      catch (Exception e) {
         throw new InvalidObjectException(e.getMessage());
      }
   }
   
   private final Type type;
   private final long data;
   public static final Type TYPE = new Type();


   @Override
   public boolean equals(final Object obj) {
      if (this == obj)
         return true;
      if (obj == null)
         return false;
      // Requiring an exact class match keeps subclasses unequal. The type field is ignored, so
      // values decoded by different Type objects still compare equal.
      if (getClass() != obj.getClass())
         return false;
      DOFUInt32 other = ( DOFUInt32 ) obj;
      if ( data != other.data )
         return false;
      return true;
   }

   @Override
   public int hashCode() {
      final int prime = 31;
      int result = 1;
      // Depends only on data, which keeps it consistent with equals; the added constant is the
      // same for every instance.
      result = prime * result + Long.valueOf(data).hashCode() + 1231;
      return result;
   }
}
