/*
 * Carries a session-key exchange with opcode 3 between an initiator and a domain authenticator. A
 * command is built from an Authenticator.SessionRequest whose initiator (I) and responder (R)
 * regions are marshalled once and kept as offset/length windows, so the same bytes can be sent and
 * later covered by a MAC. The authenticator side runs process(Authenticator) and answers with a
 * response carrying an Authenticator.SessionResponse or a RejectOperation. The command side then
 * calls getSessionResponse or getSessionKey, which checks the MAC over I, R and the response's A
 * region before caching the key and marking the route valid.
 */
package org.calrarex.internal.protocol.trp;

import java.security.MessageDigest;

import org.calrarex.internal.core.OALCore;
import org.calrarex.internal.core.OALOperation;
import org.calrarex.internal.core.OALSecurityScope;
import org.calrarex.internal.core.OALSecurityScopeList;
import org.calrarex.internal.core.OperationProcessor;
import org.calrarex.internal.core.security.OALSecurityTicket;
import org.calrarex.internal.protocol.Marshallable;
import org.calrarex.internal.protocol.PacketData;
import org.calrarex.internal.protocol.security.AuthenticationException;
import org.calrarex.internal.protocol.security.Authenticator;
import org.calrarex.internal.protocol.security.EncryptionUtil;
import org.calrarex.internal.protocol.security.KeyRequest;
import org.calrarex.internal.protocol.security.credentials.Credentials;
import org.calrarex.internal.util.BufferedPacket;
import org.calrarex.oal.DOF;
import org.calrarex.oal.DOFMarshalContext;
import org.calrarex.oal.DOFMarshalException;
import org.calrarex.oal.DOFObjectID;
import org.calrarex.oal.DOFPacket;
import org.calrarex.oal.security.DOFSecurityException;

////////////////////////////////////////////////////////////////////////////////
///
/// Class: SessionOperation
///
/// OpCode: 0x03
///
////////////////////////////////////////////////////////////////////////////////
public class SessionOperation extends TRPOperation implements Marshallable
   {
   /**
    * Written last by marshal and skipped as the first byte by the unmarshalling constructor.
    */
   public static final short OPCODE = 3;

   /**
    * Set on a command; null on a response until getSessionResponse copies the command's request
    * into it after a MAC check succeeds.
    */
   private volatile  Authenticator.SessionRequest sessionRequest;
   /**
    * On a command this is cached only after the MAC has been checked, so a non-null value here
    * means it has already been checked.
    */
   private volatile  Authenticator.SessionResponse sessionResponse;
   /**
    * The session key from the responder ticket, stored only after its MAC matched.
    */
   private volatile 	byte[] sessionKey;
   ////////////////////////////////////////////////////////////////////////////////
   public SessionOperation(
         final OALOperation.State state,
         final Authenticator.SessionRequest sessionRequest,
         final Credentials credentials,
         final OperationProcessor target
         )
      {
      super(credentials, state, null, target);
      this.sessionRequest = sessionRequest;

      // The responder's domain becomes the routing domain, and it must be a single, attribute-free
      // domain.
      domain = sessionRequest.responder.getDomainID();
		if (domain.isBroadcast() || domain.hasAttributes())
			throw new IllegalArgumentException("SessionOperation: domain.isBroadcast() || domain.hasAttributes()");

		try
			{
			BufferedPacket p = new BufferedPacket();
			// Each region is bracketed by an END mark set before its fields are written and a
			// BEGIN mark set after; the length is END minus BEGIN.
			p.setMark(MARK_END_R, 0);
			sessionRequest.responder.marshal(DOFMarshalContext.COMMAND, null, p);
			p.setMark(MARK_BEGIN_R, 0);

			// An initiator region that is already marshalled is reused unchanged, so a resent
			// request keeps the exact bytes it had. The responder region is marshalled again each
			// time.
			if (sessionRequest.I == null)
				{
				p.setMark(MARK_END_I, 0);
				sessionRequest.initiator.marshal(DOFMarshalContext.COMMAND, null, p);
				p.putByteArray(sessionRequest.mode);
				// Duration travels as one byte in units of 8 and is truncated, so 85 is sent as 10
				// and read back as 80.
				p.putByte(sessionRequest.duration / 8);
				p.setMark(MARK_BEGIN_I, 0);

				sessionRequest.I = p.readPacket();
				sessionRequest.i_offset = p.getMark(MARK_BEGIN_I);
				sessionRequest.i_length = p.getMark(MARK_END_I) - sessionRequest.i_offset;
				}

			sessionRequest.R = p.readPacket();
			sessionRequest.r_offset = p.getMark(MARK_BEGIN_R);
			sessionRequest.r_length = p.getMark(MARK_END_R) - sessionRequest.r_offset;
			}
		catch (Exception e)
			{
			// On any marshalling failure both regions become empty with zero offsets and lengths,
			// and the failure is raised with its cause.
			sessionRequest.R = sessionRequest.I = new byte[0];
			// Zeroed windows keep later marshal or MAC calls from reading beyond the empty arrays.
			sessionRequest.r_length = sessionRequest.r_offset = sessionRequest.i_length = sessionRequest.i_offset = 0;
			throw new IllegalArgumentException("SessionOperation: marshal failed", e);
			}
      }
   ////////////////////////////////////////////////////////////////////////////////
   public SessionOperation(
         final OALOperation.State state,
         final Authenticator.SessionResponse sessionResponse
         )
      {
      super(null, state, null, null);
      this.sessionResponse = sessionResponse;
      }

   /**
    * Reads fields in the reverse of the order marshal writes them: the opcode byte first, then the
    * domain, then the regions.
    */
   public SessionOperation(PacketData packetData,DOFMarshalContext context, Object marshalState,BufferedPacket p) throws DOFMarshalException
      {
	   super(null, packetData.opState, null, null);
	   p.getByte();
	   if (context == DOFMarshalContext.COMMAND)
		   {
			// The same domain checks as the request constructor apply to a command received off
			// the wire.
			domain = DOFObjectID.Domain.create(p.getOID());
	      if (domain.hasAttributes() || domain.isBroadcast())
		      throw new DOFMarshalException("SessionOperation unmarshal failed: domain.hasAttributes() || domain.isBroadcast()", null);

	      sessionRequest = new Authenticator.SessionRequest();
	      sessionRequest.R = p.readBuffer();
	      // Region offsets and lengths come from the buffer size before and after a structure is
	      // parsed, so the windows cover exactly the bytes that were read.
	      sessionRequest.r_offset = p.getFrontBufferSize();
	      sessionRequest.responder = new KeyRequest(context, domain, p);
	      sessionRequest.r_length = p.getFrontBufferSize() - sessionRequest.r_offset;

	      sessionRequest.I = p.readBuffer();
	      sessionRequest.i_offset = p.getFrontBufferSize();
	      sessionRequest.duration = (short)(p.getByte() * 8);

	      // The mode's size comes from a byte peeked ahead at index 3, and the array spans 4 bytes
	      // more than that value.
	      int nMode = p.readByte(3);
	      sessionRequest.mode = p.getByteArray(4 + nMode);

	      sessionRequest.initiator = new KeyRequest(context, domain, p);
	      sessionRequest.i_length = p.getFrontBufferSize() - sessionRequest.i_offset;
		   }
      else
	      {
	      // A response takes its domain from the local command with the same operation ID; if that
	      // command is not found, domain stays unset.
	      OALCore core = packetData.opState.getCore();
	      OALOperation op = core.getOperation(packetData.opState.getOperationID());
	      if (op != null)
	         domain = ((SessionOperation)op).domain;

	      final OALSecurityTicket aTicket = new OALSecurityTicket(context, null, p);
	      final OALSecurityTicket eTicket = new OALSecurityTicket(context, null, p);
	      // Region A covers the duration, the security scope and both scope lists, which are the
	      // bytes the responder's MAC covers on the response side.
	      byte[] A = p.readBuffer();
	      int a_offset = p.getFrontBufferSize();
	      short duration = (short)(p.getByte() * 8);

	      final OALSecurityScope scope = core.globalFactory.createSecurityScope(core, null, context, null, p);
	      OALSecurityScopeList keyAccess 		= new OALSecurityScopeList(core, null, context, scope, p);
	      OALSecurityScopeList validateAccess = new OALSecurityScopeList(core, null, context, scope, p);

	      int a_length = p.getFrontBufferSize() - a_offset;

	      sessionResponse = new Authenticator.SessionResponse(eTicket, aTicket, duration, scope, keyAccess, validateAccess, A, a_offset, a_length);
	      }
      }
   ////////////////////////////////////////////////////////////////////////////////
   @Override
   public void process(Authenticator authenticator)
      {
      try
         {
         // Failures never escape this method. Either a session response or a reject is sent, and
         // the operation is completed in every case.
         Authenticator.SessionResponse sessionResponse = authenticator.requestSession(sessionRequest);
         respond(new SessionOperation(getState().asResponse(), sessionResponse));
         }
      catch (AuthenticationException e)
         {
         if (DOF.Log.isLogDebug())
            {
            // sessionRequest is null on an operation built as a response, so the log message
            // leaves out the identity in that case.
            if (sessionRequest != null)
               DOF.Log.message(
               		DOF.Log.Level.DEBUG,
                     "Authenticator for domain " +
                     authenticator.getDomainID() +
                     " identity " +
                     sessionRequest.initiator.getCredentials().getIdentity() +
                     ", requestSession failed with authentication error",
                     e
                     );
            else
               DOF.Log.message(
               		DOF.Log.Level.DEBUG,
                     "Authenticator for domain " +
                     authenticator.getDomainID() +
                     ", requestSession failed with authentication error",
                     e
                     );
            }
         respond(new RejectOperation(getState().asResponse(), e.getErrorCode()));
         }
      catch (Exception e)
         {
         if (DOF.Log.isLogWarn())
            {
            if (sessionRequest != null)
               DOF.Log.message(
               		DOF.Log.Level.WARN,
                     "Authenticator for domain " +
                     authenticator.getDomainID() +
                     " identity " +
                     sessionRequest.initiator.getCredentials().getIdentity() +
                     ", requestSession failed with internal error",
                     e
                     );
            else
               DOF.Log.message(
               		DOF.Log.Level.WARN,
                     "Authenticator for domain " +
                     authenticator.getDomainID() +
                     ", requestSession failed with internal error",
                     e
                     );
            }
         // Errors that are not authentication errors are reported with this fixed reject code, not
         // with their own code.
         respond(new RejectOperation(getState().asResponse(), 805306495));
         }
      asyncSetComplete();
      }
   ////////////////////////////////////////////////////////////////////////////////
   public Authenticator.SessionRequest getSessionRequest()
      {
      // A response has no request of its own, so it reads the request from its command operation.
      if (sessionRequest != null)
         return sessionRequest;
      else
         return ((SessionOperation)getCommandOperation()).sessionRequest;
      }

   ////////////////////////////////////////////////////////////////////////////////
   public synchronized Authenticator.SessionResponse getSessionResponse() throws DOFSecurityException
		{
		Authenticator.SessionRequest request;
		Authenticator.SessionResponse response;
		// Response side: it pairs the command's request with this operation's own response and
		// always runs the MAC check.
		if (sessionRequest == null)
			{
			request = getSessionRequest();
			response = sessionResponse;
			}
		else
			{
			if (sessionResponse != null)
				return sessionResponse;

			// A reject ends the exchange with its error code ORed with 0x30000000, so code 5
			// becomes 0x30000005.
			if ((getFirstResponse() instanceof RejectOperation))
				{
				RejectOperation ro = (RejectOperation)getFirstResponse();
				int error = (0x30000000 | ro.getError());

				throw new AuthenticationException(error);
				}

			// When there is no response, or it carries no session data, error 402 is raised.
			SessionOperation op = (SessionOperation)getFirstResponse();
			if (op != null && op.sessionResponse != null)
				{
				response = op.sessionResponse;
				request = sessionRequest;
				}
			else
				throw new DOFSecurityException(402);
			}
		if (getCredentials() == null)
			throw new DOFSecurityException("Credentials not known.");

		DOFObjectID.Domain domain = request.initiator.getDomainID();
		byte[] sharedSecret = getCredentials().getSharedSecret();
		// The responder ticket yields the session key from the shared secret, and that key is also
		// part of the MAC input.
		byte[] K = response.responder.getSessionKey(sharedSecret);
		byte[] mac = EncryptionUtil.hmac_SHA256(sharedSecret, domain, request.I, request.i_offset, request.i_length, request.R, request.r_offset, request.r_length, response.A, response.a_offset, response.a_length, K);

		// The comparison takes the same time whatever the byte values. On a mismatch the
		// credentials are reset and error 400 is raised, so nothing is cached.
		if (!MessageDigest.isEqual(response.responder.mac, mac))
			{
			getCredentials().reset();
			throw new DOFSecurityException(400);
			}

		// The values are cached only after the check; afterwards sessionRequest is non-null, so
		// later calls return at the early exit.
		sessionRequest = request;
		sessionResponse = response;
		sessionKey = K;
		// Tells the router that the channel carrying this response is a working route for the
		// domain.
		validResponse();
		return sessionResponse;
		}
   ////////////////////////////////////////////////////////////////////////////////
   public byte[] getSessionKey() throws DOFSecurityException
		{
		// Runs the MAC check first, so the key returned is non-null only after a response has been
		// verified.
		this.getSessionResponse();
		return sessionKey;
		}

   ////////////////////////////////////////////////////////////////////////////////
	@Override
   public void marshal(DOFMarshalContext context, Object marshalState, DOFPacket p) throws DOFMarshalException
      {
	   // The cast requires a BufferedPacket. Fields are written in the reverse of the order they
	   // are read, ending with the opcode.
	   BufferedPacket b = (BufferedPacket)p;
      if (context == DOFMarshalContext.COMMAND)
         {
         b.putByteArray(sessionRequest.I, sessionRequest.i_offset, sessionRequest.i_length);
         b.putByteArray(sessionRequest.R, sessionRequest.r_offset, sessionRequest.r_length);
         b.putOID(domain);
         }
      else
         {
         // The response writes region A first and then both tickets, matching the unmarshalling
         // constructor read in reverse.
         b.putByteArray(sessionResponse.A, sessionResponse.a_offset, sessionResponse.a_length);
         sessionResponse.initiator.marshal(context, null, p);
         sessionResponse.responder.marshal(context, null, p);
         }
      b.putByte(OPCODE);
      }
   }
