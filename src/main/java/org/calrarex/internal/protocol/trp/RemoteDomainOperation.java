/*
 * Carries a remote-domain request between peers together with its answer, which may be a discovery
 * result. A command holds an Authenticator.RemoteDomainRequest with the target domain, the remote
 * domain and the encoded key request bytes; a broadcast target marks it as a discovery. A response
 * holds an Authenticator.RemoteDomainResponse with a security ticket, the responder's encoded
 * identity and, for a discovery, the domain found, and uses its own opcode. process asks the
 * authenticator for the response and replies. On the requesting side, getRemoteDomainResponse
 * returns the response taken from the first reply, or throws if that reply was a reject.
 */
package org.calrarex.internal.protocol.trp;

import org.calrarex.internal.core.OALOperation;
import org.calrarex.internal.core.OperationProcessor;
import org.calrarex.internal.core.security.OALSecurityTicket;
import org.calrarex.internal.protocol.Marshallable;
import org.calrarex.internal.protocol.PacketData;
import org.calrarex.internal.protocol.security.AuthenticationException;
import org.calrarex.internal.protocol.security.Authenticator;
import org.calrarex.internal.protocol.security.KeyRequest;
import org.calrarex.internal.protocol.security.credentials.Credentials;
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
public class RemoteDomainOperation extends TRPOperation implements Marshallable
{
   /**
    * Used instead of OPCODE for a response whose isDiscover flag is set; a command carrying it is
    * refused when unmarshalled.
    */
   public static final short DISCOVER_RESPONSE_OPCODE = 0x0a;
   public static final short OPCODE = 0x08;

   /**
    * Null on every response-side operation; getRemoteDomainRequest then reads it from the command
    * operation.
    */
   private final Authenticator.RemoteDomainRequest remoteRequest;

   /**
    * Volatile, so a value stored by process or getRemoteDomainResponse is visible to other threads
    * that read the field without a lock.
    */
   private volatile Authenticator.RemoteDomainResponse remoteResponse;
   /**
    * Held by process while the authenticator is asked and the reply is sent, so storing the
    * response and replying happen as one step.
    */
   private final Object responseMonitor = new Object();

   /**
    * RemoteDomain Operation
    *
    * @param opState The operation state.
    * @param domain The domain the request is for; must not have attributes.
    * @param keyRequest The key request sent with the operation.
    * @param delegatorCredentials The credentials of the operation.
    * @param responseProcessor The processor for responses.
    * @param commandProcessor The processor for commands.
    */
   public RemoteDomainOperation(OALOperation.State opState, DOFObjectID.Domain domain, KeyRequest keyRequest,
      Credentials delegatorCredentials,
      OperationProcessor responseProcessor, OperationProcessor commandProcessor)
   {
      super(delegatorCredentials, opState, responseProcessor, commandProcessor);

      this.domain = domain;

      if (this.domain.hasAttributes())
      {
         throw new IllegalArgumentException("RemoteDomainOperation: domain.hasAttributes()");
      }

      // The key request is marshalled into a scratch packet between two marks to capture its
      // encoded bytes; boff comes from mark 0 and blen is the distance to mark 1.
      BufferedPacket bb = null;
      byte[] bbuf = new byte[0];
      int boff = 0;
      int blen = 0;

      try
      {
         bb = new BufferedPacket();

         bb.setMark(1, 0);
         keyRequest.marshal(DOFMarshalContext.COMMAND, null, bb);
         bb.setMark(0, 0);

         bbuf = bb.readPacket();

         boff = bb.getMark(0);
         blen = bb.getMark(1) - boff;
      }
      catch (Exception ex)
      {
         // Fall back to an empty request buffer
         bbuf = new byte[0];
         blen = 0;
         boff = 0;
      }

      // A locally built request is never a discovery, and its remote domain is the key request's
      // own domain ID.
      this.remoteRequest =
         new Authenticator.RemoteDomainRequest(bbuf, boff, blen,
            keyRequest.getDomainID(), keyRequest, false);
   }

   public RemoteDomainOperation(OALOperation.State opState, Authenticator.RemoteDomainResponse remoteResponse)
   {
      super(null, opState, null, null);

      this.remoteRequest = null;
      this.remoteResponse = remoteResponse;

      // A discovery response must name a concrete domain, so a null or broadcast discoveredDomain
      // is refused at construction.
      if (remoteResponse.isDiscover)
      {
         if ((remoteResponse.discoveredDomain == null) ||
             remoteResponse.discoveredDomain.isBroadcast())
         {
            throw new IllegalArgumentException("RemoteDomainOperation: discoveredDomain is null or broadcast");
         }
      }
   }


   public RemoteDomainOperation(PacketData packetData, DOFMarshalContext marshalContext, Object marshalData, BufferedPacket packet) throws DOFMarshalException
   {
      super(null, packetData.opState, null, null);

      // The opcode value is kept because it tells a plain response apart from a discovery
      // response.
      int opCode = packet.getByte();

      if (marshalContext == DOFMarshalContext.COMMAND)
      {
         domain = DOFObjectID.Domain.create(packet.getOID());

         if (opCode == DISCOVER_RESPONSE_OPCODE)
         {
            throw new DOFMarshalException("RemoteDomainOperation unmarshal failed: Discover response sent as command.", null);
         }

         if (domain.hasAttributes())
         {
            throw new DOFMarshalException("RemoteDomainOperation unmarshal failed: domain.hasAttributes()", null);
         }

         DOFObjectID.Domain remoteDomain = DOFObjectID.Domain.create(packet.getOID());

         // A command addressed to the broadcast domain is treated as a discovery request.
         boolean isDiscover = this.domain.isBroadcast();

         if (remoteDomain.hasAttributes())
         {
            throw new DOFMarshalException("RemoteDomainOperation unmarshal failed: remoteDomain.hasAttributes()", null);
         }

         // The key request's encoded bytes are recorded as the buffer span that the KeyRequest
         // constructor consumes, measured by the change in front buffer size.
         byte[] bbuf = packet.readBuffer();
         int boff = packet.getFrontBufferSize();

         KeyRequest keyRequest = new KeyRequest(marshalContext, domain, packet);

         int blen = packet.getFrontBufferSize() - boff;

         remoteRequest =
            new Authenticator.RemoteDomainRequest(bbuf, boff, blen,
               remoteDomain, keyRequest, isDiscover);
      }
      else
      {
         remoteRequest = null;

         // The response kind comes only from the opcode, and the discovered domain OID is present
         // on the wire only for a discovery response.
         boolean isDiscover = opCode == DISCOVER_RESPONSE_OPCODE;

         DOFObjectID.Domain discoveredDomain = null;

         if (isDiscover)
         {
            discoveredDomain = DOFObjectID.Domain.create(packet.getOID());
         }

         OALSecurityTicket ticket =
            new OALSecurityTicket(marshalContext, null, packet);

         // The responder's encoded OID is captured as a byte slice in the same way; it becomes the
         // response's A bytes, which marshal writes back.
         byte[] bbuf = packet.readBuffer();
         int boff = packet.getFrontBufferSize();

         DOFObjectID.Authentication responder =
            DOFObjectID.Authentication.create(packet.getOID());

         int blen = packet.getFrontBufferSize() - boff;

         remoteResponse =
            new Authenticator.RemoteDomainResponse(ticket, responder, bbuf, boff, blen,
            isDiscover, discoveredDomain);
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
      try
      {
         // The response field is written and the reply is sent while responseMonitor is held.
         synchronized (responseMonitor)
         {
            remoteResponse = auth.requestRemoteDomain(remoteRequest);

            respond(new RemoteDomainOperation(getState().asResponse(), remoteResponse));
         }
      }
      catch (AuthenticationException ax)
      {
         if (DOF.Log.isLogDebug())
         {
            if (remoteRequest != null)
            {
               DOF.Log.message(DOF.Log.Level.DEBUG,
                  "Authenticator for domain " + auth.getDomainID() + 
                  " identity " + remoteRequest.initiator.getCredentials().getIdentity() +
                  ", requestRemoteDomain failed with authentication error", ax);
            }
            else
            {
               DOF.Log.message(DOF.Log.Level.DEBUG,
                  "Authenticator for domain " + auth.getDomainID() + 
                  ", requestRemoteDomain failed with authentication error", ax);
            }
         }

         // No reject is sent for a request whose initiator's domain is the broadcast domain; other
         // requests get a RejectOperation with the authenticator's error code.
         if (!this.remoteRequest.initiator.getDomainID().equals(DOFObjectID.DOMAIN_BROADCAST))
         {
            respond(new RejectOperation(getState().asResponse(), ax.getErrorCode()));
         }
      }
      catch (Exception ex)
      {
         if (DOF.Log.isLogWarn())
         {
            if (remoteRequest != null)
            {
               DOF.Log.message(DOF.Log.Level.WARN,
                  "Authenticator for domain " + auth.getDomainID() + 
                  " identity " + remoteRequest.initiator.getCredentials().getIdentity() +
                  ", requestRemoteDomain failed with internal error", ex);
            }
            else
            {
               DOF.Log.message(DOF.Log.Level.WARN,
                  "Authenticator for domain " + auth.getDomainID() + 
                  ", requestRemoteDomain failed with internal error", ex);
            }
         }

         if (!this.remoteRequest.initiator.getDomainID().equals(DOFObjectID.DOMAIN_BROADCAST))
         {
            // Failures other than AuthenticationException use a fixed reject code.
            respond(new RejectOperation(getState().asResponse(),
               805306495));
         }
      }

      // A broadcast (discovery) command is left incomplete here; any other command is marked
      // complete after it has answered or rejected.
      if (!domain.isBroadcast())
      {
         asyncSetComplete();
      }
   }

   public Authenticator.RemoteDomainRequest getRemoteDomainRequest()
   {
      if (remoteRequest != null)
      {
         return remoteRequest;
      }

      // Response-side objects read the request from the command they answer, and this cast
      // requires that command to be a RemoteDomainOperation.
      return ((RemoteDomainOperation) getCommandOperation()).remoteRequest;
   }


   /**
    * Get the response for this operation.
    *
    * @return The response for this operation, on success.
    *
    * @throws DOFSecurityException on error.
    */
   public synchronized Authenticator.RemoteDomainResponse getRemoteDomainResponse() throws DOFSecurityException
   {
      // A response already held, whether from construction, unmarshalling, process or an earlier
      // call, is returned without consulting the replies.
      if (remoteResponse != null)
      {
         return remoteResponse;
      }

      if (getFirstResponse() instanceof RejectOperation)
      {
         RejectOperation rejectOp = (RejectOperation) getFirstResponse();
         // Rebuilds a full error code from the reject's single error byte by setting 0x30000000.
         throw new AuthenticationException(0x30000000 | rejectOp.getError());
      }

      RemoteDomainOperation remoteOp = (RemoteDomainOperation) getFirstResponse();

      // A missing first reply, or a reply without a response, fails with a security error instead
      // of returning null.
      if ((remoteOp == null) || (remoteOp.remoteResponse == null))
      {
         // Remote reject

         throw new DOFSecurityException(402);
      }

      // Storing the reply's response makes later calls return at the first check.
      this.remoteResponse = remoteOp.remoteResponse;
      return this.remoteResponse;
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

      // Fields are written in the reverse of the order the unmarshalling constructor reads them;
      // the opcode goes last because it is read first.
      if (marshalContext == DOFMarshalContext.COMMAND)
      {
         buf.putByteArray(remoteRequest.I, remoteRequest.i_offset, remoteRequest.i_length);
         buf.putOID(remoteRequest.remoteDomainID);
         buf.putOID(domain);

         buf.putByte(OPCODE);
      }
      else
      {
         buf.putByteArray(remoteResponse.A, remoteResponse.a_offset, remoteResponse.a_length);

         remoteResponse.ticket.marshal(marshalContext, null, buf);

         // Only discovery responses write the discovered domain and the discovery opcode, which
         // matches the reader: it reads that OID only when it sees DISCOVER_RESPONSE_OPCODE.
         if (remoteResponse.isDiscover)
         {
            buf.putOID(remoteResponse.discoveredDomain);
            buf.putByte(DISCOVER_RESPONSE_OPCODE);
         }
         else
         {
            buf.putByte(OPCODE);
         }
      }
   }

   @Override
   public Credentials getCredentials()
   {
      return super.getCredentials();
   }
}
