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

/**
 * Unsigned 16-bit value held in an int, type ID 2. Equality and hash use only the value, not the
 * type instance it carries.
 */
public class DOFUInt16 implements DOFValue
{
   private static final long serialVersionUID = -2716925413320861405L;

   public static class Type extends DatalessType
   {
      private static final long serialVersionUID = 4390155306913614721L;

      protected Type() {
         // 2 must stay equal to the ID tested in isCompatibleWith and marshal.
         super ( (short) 2, "uint16");
      }

      public Type ( final DOFPacket packet ) throws DOFMarshalException {
         super ( packet, "uint16" );
      }

      @Override
      public DOFValue getInstance(final DOFPacket packet) throws DOFMarshalException {
         return new DOFUInt16(this, packet);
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
   public DOFUInt16 ( final int data ) {
      this.data = data;
      this.type = DOFUInt16.TYPE;
   }
   
   public static DOFUInt16 [] array(int [] data) {
      if (data == null) {
         throw new IllegalArgumentException ("DOFPrimitive error");
      }
      DOFUInt16 [] out = new DOFUInt16 [data.length];
      for (int i = 0; i < data.length; i++) {
         out[i] = new DOFUInt16(data[i]);
      }
      return out;
   }
   
   public static DOFUInt16 [] array(List<Integer> data) {
      // A null element fails on unboxing with NullPointerException; an empty list yields an empty
      // array.
      int []out = new int [data.size()];
      for (int i = 0; i < data.size(); i++) {
         out[i] = data.get(i);
      }
      return array(out);
   }

   /**
    * Deserialize a UInt16.
    *
    * @param type The DOFType.
    * @param packet Buffer with the two bytes, most significant first.
    */
   public DOFUInt16 ( final Type type, final DOFPacket packet ) 
      throws DOFMarshalException
   {
      if (type == null || packet == null) {
         throw new IllegalArgumentException ("DOFPrimitive(DOFType) pattern == null || packet == null");
      }
      final BufferedPacket bpa = BufferedPacket.getBufferedPacket(packet);
      try {
         // getShort reads unsigned, so bytes FF FF give 65535; a short buffer throws before the
         // packet advances and is wrapped as DOFMarshalException.
         this.data = bpa.getShort();
         this.type = type;
      }
      catch (Exception e) {
         throw new DOFMarshalException ("Invalid serial form for DOFPrimitive", e);
      }
   }


   public int get() {
      return this.data;
   }


   public String toString() {
      return Integer.valueOf(this.data).toString();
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
      if (DOFType.UINT16 != pattern.getTypeID()) {
         throw new DOFErrorException (3, "Mismatched types.");
      }
   }

   /**
    * Marshal the 16-bit unsigned int quantity.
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
      if (pattern.getTypeID() != DOFType.UINT16) {
         throw new DOFErrorException (3, "Type doesn't match data");
      }
      // Only the low 16 bits are written, most significant first.
      final BufferedPacket bpa = BufferedPacket.getBufferedPacket(out);
      bpa.putShort(this.data & 0xffff);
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
         // Rebuilding through the public constructor makes the result carry the shared TYPE
         // instance rather than the deserialized one.
         return new DOFUInt16(this.data);
      }
      catch (Exception e) {
         throw new InvalidObjectException(e.getMessage());
      }
   }
   
   private final Type type;
   private final int data;
   public static final Type TYPE = new Type();


   @Override
   public boolean equals(final Object obj) {
      if (this == obj)
         return true;
      if (obj == null)
         return false;
      if (getClass() != obj.getClass())
         return false;
      DOFUInt16 other = ( DOFUInt16 ) obj;
      if ( data != other.data )
         return false;
      return true;
   }

   @Override
   public int hashCode() {
      final int prime = 31;
      int result = 1;
      result = prime * result + Integer.valueOf(data).hashCode() + 1231;
      return result;
   }
}
