/*
 * Wraps an unsigned 8-bit quantity, held in a short, so it can be decoded from and encoded onto
 * DOF packets as a DOFValue. The nested Type's getInstance reads one byte at the packet buffer's
 * front offset and consumes it. marshal checks the pattern's type id and emits the low eight bits
 * as one byte. Values built in code share the static TYPE, and Java serialization replaces each
 * read object with one built by the short constructor.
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

public class DOFUInt8 implements DOFValue
{
   private static final long serialVersionUID = 326116152253464448L;

   public static class Type extends DatalessType
   {
      private static final long serialVersionUID = 7736464978816017060L;

      protected Type() {
         // Hands DatalessType a fixed short code and the name used for this type.
         super ( (short) 0, "uint8");
      }

      public Type ( final DOFPacket packet ) throws DOFMarshalException {
         super ( packet, "uint8" );
      }

      @Override
      public DOFValue getInstance(final DOFPacket packet) throws DOFMarshalException {
         // Binds the decoded value to this Type instance rather than to TYPE.
         return new DOFUInt8(this, packet);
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
   public DOFUInt8 ( final short data ) {
      // Any short is kept. Only 0 through 255 survive marshal unchanged, because it sends just the
      // low eight bits.
      this.data = data;
      this.type = DOFUInt8.TYPE;
   }
   
   /**
    * Builds one value per element, in order. A null array is rejected, and an empty one gives an
    * empty result.
    */
   public static DOFUInt8 [] array(short [] data) {
      if (data == null) {
         throw new IllegalArgumentException ("DOFPrimitive error");
      }
      DOFUInt8 [] out = new DOFUInt8 [data.length];
      for (int i = 0; i < data.length; i++) {
         out[i] = new DOFUInt8(data[i]);
      }
      return out;
   }
   
   /**
    * Unboxes into a primitive array first, so a null list or a null element throws
    * NullPointerException.
    */
   public static DOFUInt8 [] array(List<Short> data) {
      short []out = new short [data.size()];
      for (int i = 0; i < data.size(); i++) {
         out[i] = data.get(i);
      }
      return array(out);
   }

   /**
    * Deserialize a UInt8.
    *
    * @param type The DOFType.
    * @param packet Buffer holding the encoded byte.
    */
   public DOFUInt8 ( final Type type, final DOFPacket packet ) 
      throws DOFMarshalException
   {
      if (type == null || packet == null) {
         throw new IllegalArgumentException ("DOFPrimitive(DOFType) pattern == null || packet == null");
      }
      // Reads from the wrapped buffer at its front offset, skipping bytes already consumed.
      final BufferedPacket bpa = BufferedPacket.getBufferedPacket(packet);
      final byte [] in = bpa.readBuffer(); 
      final int off = bpa.getFrontBufferSize();
      try {
         // Masking with 0xff undoes sign extension: byte 0xC8 is -56 as a Java byte but is stored
         // as 200.
         this.data = (short) (in[off] & 0xff);
         // Reached only if the read succeeded; an empty buffer throws first, and the exception is
         // wrapped below.
         bpa.removeFromFront(1);
         this.type = type;
      }
      catch (Exception e) {
         throw new DOFMarshalException ("Invalid serial form for DOFPrimitive", e);
      }
   }


   public short get() {
      return this.data;
   }


   public String toString() {
      return Short.valueOf(this.data).toString();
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
      if (DOFType.UINT8 != pattern.getTypeID()) {
         throw new DOFErrorException (3, "Mismatched types.");
      }
   }

   /**
    * Marshal the 8-bit unsigned int quantity.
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
      if (pattern.getTypeID() != DOFType.UINT8) {
         throw new DOFErrorException (3, "Type doesn't match data");
      }
      // Example: 300 is sent as 300 & 0xff = 44, and -1 is sent as 0xFF, which decodes back as
      // 255.
      final byte c = (byte) (this.data & 0xff);
      final BufferedPacket bpa = BufferedPacket.getBufferedPacket(out);
      bpa.putByte(c);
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
         return new DOFUInt8(this.data);
      }
      catch (Exception e) {
         throw new InvalidObjectException(e.getMessage());
      }
   }
   
   private final Type type;
   private final short data;
   public static final Type TYPE = new Type();


   @Override
   public boolean equals(final Object obj) {
      if (this == obj)
         return true;
      if (obj == null)
         return false;
      // Requiring an exact class match keeps subclasses unequal. The type field is ignored, so
      // only the stored short decides equality.
      if (getClass() != obj.getClass())
         return false;
      DOFUInt8 other = ( DOFUInt8 ) obj;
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
      result = prime * result + Short.valueOf(data).hashCode() + 1231;
      return result;
   }
}
