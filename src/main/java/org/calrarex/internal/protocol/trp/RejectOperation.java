package org.calrarex.internal.protocol.trp;

import org.calrarex.internal.core.OALAuthenticator;
import org.calrarex.internal.core.OALOperation;
import org.calrarex.internal.protocol.Marshallable;
import org.calrarex.internal.protocol.PacketData;
import org.calrarex.internal.util.BufferedPacket;
import org.calrarex.oal.DOFMarshalContext;
import org.calrarex.oal.DOFMarshalException;
import org.calrarex.oal.DOFPacket;

/**
 * DOF operation used internally.
 */
public class RejectOperation extends TRPOperation implements Marshallable
{
   public static final short OPCODE = 0x00;

   /**
    * 127 stands for any error code the constructor does not keep.
    */
   private byte error = 127;

   public RejectOperation(OALOperation.State opState, int error)
   {
      super(null, opState, null, null);

      // Known error codes keep their low byte; anything else becomes 127
      switch (error)
      {
         // Kept codes are 0x30000001–0x3000000F except 0x30000008, plus 0x3000007F. Readers
         // restore them as 0x30000000 | byte, so 805306375 travels as 7.
         case 805306369:
         case 805306370:
         case 805306371:
         case 805306372:
         case 805306373:
         case 805306374:
         case 805306375:
         case 805306377:
         case 805306378:
         case 805306379:
         case 805306380:
         case 805306381:
         case 805306382:
         case 805306383:
         case 805306495:
            this.error = (byte) error;
            break;
         default:
         {
            this.error = 127;
            break;
         }
      }
   }


   public RejectOperation(PacketData packetData, DOFMarshalContext marshalContext, Object marshalData, BufferedPacket packet) throws DOFMarshalException
   {
      super(null, packetData.opState, null, null);

      // Opcode byte
      packet.getByte();

      // A reject only ever travels as a response; the command context is refused here and in
      // marshal.
      if (marshalContext == DOFMarshalContext.COMMAND)
      {
         throw new DOFMarshalException("RejectOperation unmarshal failed: context == DOFMarshalContext.COMMAND", null);
      }
      else
      {
         this.error = (byte) packet.getByte();
      }
   }

   /**
    * Does nothing for a reject.
    *
    * @param auth The target domain's security authenticator.
    */
   @Override
   public void process(OALAuthenticator auth)
   {
   }

   public byte getError()
   {
      return error;
   }

   @Override
   public int getTimeRemaining()
   {
      return 0;
   }


   /**
    * Used internally by the marshaling engine.
    *
    * @param marshalContext (internal use only).
    * @param marshalData (internal use only).
    * @param packet (internal use only).
    *
    * @throws DOFMarshalException on error.
    */
   @Override
   public void marshal(DOFMarshalContext marshalContext, Object marshalData, DOFPacket packet) throws DOFMarshalException
   {
      BufferedPacket buf = (BufferedPacket) packet;

      if (marshalContext == DOFMarshalContext.COMMAND)
      {
         throw new DOFMarshalException("RejectOperation.marshal: context == DOFMarshalContext.COMMAND", null);
      }
      else
      {
         // Error first and opcode last, matching the constructor, which reads the opcode before
         // the error.
         buf.putByte(error);
         buf.putByte(OPCODE);
      }
   }
}
