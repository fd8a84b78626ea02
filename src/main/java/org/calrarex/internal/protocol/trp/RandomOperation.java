/*
 * Carries one round of a random-value exchange. The command side holds an
 * Authenticator.RandomRequest, which is the encoded key request bytes plus the parsed KeyRequest
 * for a domain. The response side holds an Authenticator.RandomResponse wrapping a security
 * ticket. Operations are either built directly or unmarshalled from a packet, and the marshal
 * context decides which of the two is read. On the serving end, process hands the request to the
 * authenticator and replies with a response operation or a RejectOperation. On the requesting end,
 * getRandomResponse checks the ticket's mac against an HMAC-SHA256 keyed by the credentials'
 * shared secret, then caches the verified response, request and session key that getRandom
 * returns.
 */
package org.calrarex.internal.protocol.trp;

import java.util.Arrays;

import org.calrarex.internal.core.OALOperation;
import org.calrarex.internal.core.security.OALSecurityTicket;
import org.calrarex.internal.protocol.Marshallable;
import org.calrarex.internal.protocol.PacketData;
import org.calrarex.internal.protocol.security.AuthenticationException;
import org.calrarex.internal.protocol.security.Authenticator;
import org.calrarex.internal.protocol.security.EncryptionUtil;
import org.calrarex.internal.protocol.security.KeyRequest;
import org.calrarex.internal.util.BufferedPacket;
import org.calrarex.oal.DOF;
import org.calrarex.oal.DOFMarshalContext;
import org.calrarex.oal.DOFMarshalException;
import org.calrarex.oal.DOFObjectID;
import org.calrarex.oal.DOFPacket;
import org.calrarex.oal.security.DOFSecurityException;

/**
 * DOF operation used internally.
 */
public class RandomOperation extends TRPOperation implements Marshallable
{
   /**
    * Opcode byte that the unmarshalling constructor reads first and marshal writes last.
    */
   public static final short OPCODE = 0x02;

   /**
    * Set only on a command-side operation unmarshalled in COMMAND context, or after
    * getRandomResponse has verified a response; response-side code reaches the request through
    * getRandomRequest.
    */
   private Authenticator.RandomRequest randRequest;
   private Authenticator.RandomResponse randResponse;
   /**
    * Session key recovered from the ticket; it stays null until getRandomResponse succeeds.
    */
   private byte[] rand;

   /**
    * Response-side operation that process builds to carry the authenticator's answer; randRequest
    * stays null, so getRandomResponse later looks the request up through the command operation.
    */
   public RandomOperation(OALOperation.State opState, Authenticator.RandomResponse randResponse)
   {
      super(null, opState, null, null);
      this.randResponse = randResponse;
   }


   public RandomOperation(PacketData packetData, DOFMarshalContext marshalContext, Object marshalData, BufferedPacket packet) throws DOFMarshalException
   {
      super(null, packetData.opState, null, null);

      // Opcode byte
      packet.getByte();

      // The marshal context picks the layout: a command carries the domain OID and key request,
      // and anything else carries only a ticket.
      if (marshalContext == DOFMarshalContext.COMMAND)
      {
         domain = DOFObjectID.Domain.create(packet.getOID());

         if (domain.hasAttributes() || domain.isBroadcast())
         {
            throw new DOFMarshalException("RandomOperation unmarshal failed: domain.hasAttributes() || domain.isBroadcast()", null);
         }

         // The key request's raw bytes are kept as a slice of the packet buffer: boff is the front
         // size before KeyRequest parses and blen is how far parsing moved it, so the request
         // holds the exact encoded bytes that getRandomResponse later feeds into the MAC.
         byte[] bbuf = packet.readBuffer();
         int boff = packet.getFrontBufferSize();

         KeyRequest keyRequest = new KeyRequest(marshalContext, domain, packet);

         int blen = packet.getFrontBufferSize() - boff;

         randRequest = new Authenticator.RandomRequest(bbuf, boff, blen, keyRequest);
      }
      else
      {
         // Response context: the body is a security ticket whose mac and session key
         // getRandomResponse checks.
         randResponse = new Authenticator.RandomResponse(
            new OALSecurityTicket(marshalContext, null, packet));
      }
   }

   /**
    * Processes an incoming request and responds with the result or a rejection.
    *
    * @param auth The target domain's security authenticator.
    */
   @Override
   public void process(Authenticator auth)
   {
      // Any failure becomes a RejectOperation reply rather than an exception, and the operation is
      // marked complete after either outcome.
      try
      {
         Authenticator.RandomResponse randResponse = auth.requestRandom(randRequest);

         respond(new RandomOperation(getState().asResponse(), randResponse));
      }
      catch (AuthenticationException ax)
      {
         // The identity is logged only when a request was parsed; randRequest is null on a
         // response-side operation.
         if (DOF.Log.isLogDebug())
         {
            if (randRequest != null)
            {
               DOF.Log.message(DOF.Log.Level.DEBUG,
                  "Authenticator for domain " + auth.getDomainID() + 
                  " identity " + randRequest.auth.getCredentials().getIdentity() +
                  ", requestRandom failed with authentication error", ax);
            }
            else
            {
               DOF.Log.message(DOF.Log.Level.DEBUG,
                  "Authenticator for domain " + auth.getDomainID() +
                  ", requestRandom failed with authentication error", ax);
            }
         }

         respond(new RejectOperation(getState().asResponse(), ax.getErrorCode()));
      }
      catch (Exception ex)
      {
         if (DOF.Log.isLogWarn())
         {
            if (randRequest != null)
            {
               DOF.Log.message(DOF.Log.Level.WARN,
                  "Authenticator for domain " + auth.getDomainID() +
                  " identity " + randRequest.auth.getCredentials().getIdentity() +
                  ", requestRandom failed with internal error", ex);
            }
            else
            {
               DOF.Log.message(DOF.Log.Level.WARN,
                  "Authenticator for domain " + auth.getDomainID() +
                  ", requestRandom failed with internal error", ex);
            }
         }

         // Errors other than AuthenticationException carry no code of their own, so a fixed reject
         // code is sent.
         respond(new RejectOperation(getState().asResponse(),
            805306495));
      }

      asyncSetComplete();
   }

   public Authenticator.RandomRequest getRandomRequest()
   {
      if (randRequest != null)
      {
         return randRequest;
      }

      // A response-side operation has no request of its own and takes it from the command it
      // answers, which must also be a RandomOperation for this cast to hold.
      return ((RandomOperation) getCommandOperation()).randRequest;
   }

   /**
    * Get the response for this operation, verified against the shared secret
    * of the operation's credentials.
    *
    * @return The response for this operation, on success.
    *
    * @throws DOFSecurityException on error.
    */
   public synchronized Authenticator.RandomResponse getRandomResponse() throws DOFSecurityException
   {
      Authenticator.RandomRequest reqUsed;
      Authenticator.RandomResponse resUsed;

      // There are three cases. With no own request, this is a response-side object checked against
      // the command's request. A request with a response already set only arises after an earlier
      // call has passed verification at the end of this method. Otherwise a request is waiting on
      // the remote side's first reply.
      if (randRequest == null)
      {
         reqUsed = getRandomRequest();
         resUsed = this.randResponse;
      }
      else if (this.randResponse != null)
      {
         return this.randResponse;
      }
      else
      {
         if (getFirstResponse() instanceof RejectOperation)
         {
            RejectOperation rejectOp = (RejectOperation) getFirstResponse();
            // The reject carries one error byte; setting 0x30000000 around it rebuilds a full code
            // for the AuthenticationException.
            throw new AuthenticationException(0x30000000 | rejectOp.getError());
         }

         reqUsed = randRequest;
         // Once a reject has been ruled out, the first response is assumed to be a
         // RandomOperation.
         resUsed = ((RandomOperation) getFirstResponse()).randResponse;

         if (resUsed == null)
         {
            // Remote reject

            throw new DOFSecurityException(402);
         }
      }

      if (getCredentials() == null)
      {
         throw new DOFSecurityException("Credentials not known.");
      }

      byte[] secret;

      secret = getCredentials().getSharedSecret();
      // The session key is taken from the ticket using the shared secret and then bound into the
      // MAC below. The comparison therefore fails unless the ticket's mac was made over the same
      // secret, domain, request bytes and session key.
      byte[] sessionKey = resUsed.ticket.getSessionKey(secret);

      byte[] mac = EncryptionUtil.hmac_SHA256(
         secret, reqUsed.auth.getDomainID(), reqUsed.I, reqUsed.i_offset, reqUsed.i_length,
         null, 0, 0,
         null, 0, 0,
         sessionKey);

      if (!Arrays.equals(resUsed.ticket.mac, mac))
      {
         throw new DOFSecurityException(400);
      }

      // Storing both request and response sends later calls into the early-return branch instead
      // of verifying again.
      this.randResponse = resUsed;
      this.randRequest = reqUsed;
      this.rand = sessionKey;
      return this.randResponse;
   }

   /**
    * Runs the verification for its side effect; rand is set only when it succeeds, and a failed
    * check throws rather than returning null.
    */
   public byte[] getRandom() throws DOFSecurityException
   {
      getRandomResponse();
      return this.rand;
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

      // Fields are written in the reverse of the order the unmarshalling constructor reads them,
      // ending with the opcode, which the reader consumes first.
      if (marshalContext == DOFMarshalContext.COMMAND)
      {
         buf.putByteArray(
            randRequest.I, randRequest.i_offset, randRequest.i_length);

         buf.putOID(domain);
      }
      else
      {
         randResponse.ticket.marshal(marshalContext, null, buf);
      }

      buf.putByte(OPCODE);
   }
}
