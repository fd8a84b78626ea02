package org.calrarex.oal;

import java.io.Serializable;

import org.calrarex.internal.util.BufferedPacket;

/**
 * Instances come from the create methods, which always return a BufferedPacket. The instance
 * methods convert back through BufferedPacket.getBufferedPacket, so a packet made by the create
 * methods is what they are given.
 */
public abstract class DOFPacket implements Serializable
{
   /** Creates an empty DOFPacket.
    *@return DOFPacket that is opaque to the caller.
    */
   public static DOFPacket create()
   {
      return new BufferedPacket();
   }
   /** Creates a DOFPacket from a byte[]
    *@param in byte array holding the data
    *@param offset start of the data in the array
    *@param length number of bytes to use
    *@return DOFPacket that is opaque to the caller.
    */
   public static DOFPacket create(byte[] in, 
                                  int offset, 
                                  int length )
   {
      return new BufferedPacket(in, offset, length);
   }
   
   /** Converts the packet to a byte array.
    * @return byte array that represents the packet
    */
   public byte[] getBytes()
   {
      BufferedPacket cnv = BufferedPacket.getBufferedPacket(this);
      byte[] result = cnv.readPacket();
      return result;
   }
   /** Writes the byte[] to the packet.
    *@param in byte array to write
    *@param offset start of the data in the array
    *@param length number of bytes to write
    */
   public void putBytes(byte[] in, 
                        int offset, 
                        int length )
   {
      BufferedPacket cnv = BufferedPacket.getBufferedPacket(this);
      cnv.putByteArray(in, offset, length);
   }
   /** Reads length of the packet.
    *@return length of the packet
    */
   public int length()
   {
      BufferedPacket cnv = BufferedPacket.getBufferedPacket(this);
      return cnv.length();
   }
}
