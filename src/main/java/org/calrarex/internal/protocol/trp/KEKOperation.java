/*
 * Carries a key-encryption-key request and its response between a requester and an Authenticator.
 * A command is either built locally from a RequestKEK plus credentials or parsed from a packet.
 * The service side runs process, which asks the Authenticator and replies with a KEKOperation
 * response or a RejectOperation. On the requesting side, getKEKResponse takes the first response,
 * checks its HMAC with the shared secret from the credentials, and caches the verified response
 * and key; getKEK and getSecurityMode read that cache. marshal writes whichever half the context
 * selects.
 */
package org.calrarex.internal.protocol.trp;

import java.util.Arrays;

import org.calrarex.internal.core.OALChannel;
import org.calrarex.internal.core.OALOperation;
import org.calrarex.internal.protocol.ConnectionStack;
import org.calrarex.internal.protocol.Marshallable;
import org.calrarex.internal.protocol.PacketData;
import org.calrarex.internal.protocol.security.AuthenticationException;
import org.calrarex.internal.protocol.security.Authenticator;
import org.calrarex.internal.protocol.security.EncryptionUtil;
import org.calrarex.internal.protocol.security.credentials.Credentials;
import org.calrarex.internal.util.BufferedPacket;
import org.calrarex.oal.DOF;
import org.calrarex.oal.DOFMarshalContext;
import org.calrarex.oal.DOFMarshalException;
import org.calrarex.oal.DOFPacket;
import org.calrarex.oal.security.DOFSecurityException;
import org.calrarex.oal.security.DOFSecurityMode;

public class KEKOperation extends TRPOperation implements Marshallable
{
  /**
   * Set on command objects. On response objects it stays null until getKEKResponse copies it from
   * the command, which moves later calls onto the cached path.
   */
  private volatile Authenticator.RequestKEK          kekRequest;
  private volatile Authenticator.RequestKEKResponse  kekResponse;
  /**
   * Session key recovered from the ticket, set only after the MAC check passes.
   */
  private volatile byte[]                            kek;
  public static final short                          OPCODE = 1;

  public KEKOperation(final OALOperation.State state,
                      final Authenticator.RequestKEK kekRequest,
                      final Credentials credentials,
                      final OALChannel channel)
  {
    super(credentials, state, channel, null);
    this.kekRequest = kekRequest;
    // The domain is taken from the key request, and a broadcast or attribute-bearing domain is
    // refused with IllegalArgumentException.
    this.domain = this.kekRequest.getRequestBlock().getKeyRequest().getDomainID();
    if (!this.domain.isBroadcast() && !this.domain.hasAttributes())
      return; // good to go
    throw new IllegalArgumentException(
        "KEKOperation: domain.isBroadcast() || domain.hasAttributes()");
  }

  public KEKOperation(final OALOperation.State state, final Authenticator.RequestKEKResponse kekResponse)
  {
    super(null, state, null, null);
    this.kekResponse = kekResponse;
  }

  public KEKOperation(final PacketData pd, final DOFMarshalContext ctx, final Object o,
      final BufferedPacket bp) throws DOFMarshalException
  {
    super(null, pd.opState, null, null);
    if (ctx == DOFMarshalContext.COMMAND) {
      this.kekRequest = new Authenticator.RequestKEK(ctx, o, bp);
      this.domain = this.kekRequest.getDomain();
      if (this.domain.hasAttributes() || this.domain.isBroadcast())
        throw new DOFMarshalException(
            "KEKOperation unmarshal failed: domain.hasAttributes() || domain.isBroadcast()", null);
    }
    else {
      // A response is matched to its command through the core by operation id so it can reuse the
      // command's domain when parsing; if no command is found, the domain is passed on unset.
      final OALOperation op = pd.opState.getCore().getOperation(pd.opState.getOperationID());
      if (op != null) {
        this.domain = ((KEKOperation) op).domain;
      }
      this.kekResponse = new Authenticator.RequestKEKResponse(pd, ctx, this.domain, bp);
    }
  }

  @Override
  public void process(final Authenticator a)
  {
    try {
      // process reads kekRequest, which is set on command objects; an authentication error or any
      // other exception still produces a reject response.
      final Authenticator.RequestKEKResponse res = a.requestKEK(this.kekRequest);
      respond(new KEKOperation(getState().asResponse(), res));
    }
    catch (final AuthenticationException ae) {
      if (DOF.Log.isLogDebug()) {
        if (this.kekRequest != null) {
          DOF.Log.message(DOF.Log.Level.DEBUG, "Authenticator for domain " + a.getDomainID() + " identity "
              + this.kekRequest.getRequestBlock().getGroup()
              + ", requestKEK failed with authentication error", ae);
        } else {
          DOF.Log.message(DOF.Log.Level.DEBUG, "Authenticator for domain " + a.getDomainID()
              + ", requestKEK failed with authentication error", ae);
        }
      }
      // An authentication failure passes its own error code in the reject, while other exceptions
      // use the fixed code below.
      respond(new RejectOperation(getState().asResponse(), ae.getErrorCode()));
    }
    catch (final Exception x) {
      if (DOF.Log.isLogWarn()) {
        if (this.kekRequest != null) {
          DOF.Log.message(DOF.Log.Level.WARN, "Authenticator for domain " + a.getDomainID() + " identity "
              + this.kekRequest.getRequestBlock().getGroup()
              + ", requestKEK failed with internal error", x);
        } else {
          DOF.Log.message(DOF.Log.Level.WARN, "Authenticator for domain " + a.getDomainID()
              + ", requestKEK failed with internal error", x);
        }
      }
      respond(new RejectOperation(getState().asResponse(), 805306495));
    }
    // Completion is marked whichever branch ran.
    asyncSetComplete();
  }

  public Authenticator.RequestKEK getKEKRequest()
  {
    if (this.kekRequest != null)
      return this.kekRequest;
    // On a response object, the request lives on the command operation.
    return ((KEKOperation) getCommandOperation()).kekRequest;
  }

  public synchronized Authenticator.RequestKEKResponse getKEKResponse()
      throws DOFSecurityException
  {
    Authenticator.RequestKEK kekRequest;
    Authenticator.RequestKEKResponse kekResponse;
    // There are two roles. A response object holds its own response and borrows the request from
    // its command, while a command object reads the response from the first reply.
    if (this.kekRequest == null) {
      kekRequest = getKEKRequest();
      kekResponse = this.kekResponse;
    } else {
      // Once verified, a command object returns the cached response without checking again.
      if (this.kekResponse != null)
        return this.kekResponse;
      if (getFirstResponse() instanceof RejectOperation) {
        final RejectOperation rej = (RejectOperation) getFirstResponse();
        // A reject becomes an AuthenticationException whose code is the reject error ORed with
        // 0x30000000.
        throw new AuthenticationException(0x30000000 | rej.getError());
      }
      kekResponse = ((KEKOperation) getFirstResponse()).kekResponse;
      // A first reply that is a KEKOperation but carries no response body fails with error 402.
      if (kekResponse == null)
        throw new DOFSecurityException(402);
      kekRequest = this.kekRequest;
    }
    final Credentials credentials = this.getCredentials();
    if (credentials == null)
      throw new DOFSecurityException("Credentials not known.");
    final byte[] secret = credentials.getSharedSecret();
    // verify identity using shared secret
    final byte[] req = kekRequest.getRequestBlock().getBytes();
    // The session key is recovered from the ticket with the shared secret and then fed into the
    // MAC, so a wrong secret produces a mismatch.
    final byte[] auth = kekResponse.getTicket().getSessionKey(secret);
    final byte[] res = kekResponse.getResponseBlock().getBytes();
    // HMAC-SHA256 covers the domain id, the request block bytes, the response block bytes and the
    // recovered key. It must equal the MAC in the ticket, or error 400 is thrown.
    final byte[] mac = EncryptionUtil.hmac_SHA256(secret,
        kekRequest.getRequestBlock().getKeyRequest().getDomainID(),
        req, 0, req.length,
        null, 0, 0,
        res, 0, res.length,
        auth);
    if (!Arrays.equals(kekResponse.getTicket().mac, mac))
      throw new DOFSecurityException(400);
    // State is written only after the check, so a failed check leaves the object unverified and a
    // later call repeats the check.
    this.kekResponse = kekResponse;
    this.kekRequest = kekRequest;
    this.kek = auth;
    return this.kekResponse;
  }

  public DOFSecurityMode getSecurityMode(final ConnectionStack stack) throws DOFSecurityException
  {
    try {
      final Authenticator.RequestKEKResponse response = getKEKResponse();
      // The mode bytes are read as byte 0, a code that must be 2, and bytes 1 to 2, the security
      // mode id; the id and the whole buffer go to the stack's factory.
      final BufferedPacket buffer = new BufferedPacket(response.getResponseBlock().getMode(), 0,
          response.getResponseBlock().getMode().length);
      final int code = buffer.readByte(0);
      final short id = (short) buffer.readShort(1);
      if (code != 2)
        throw new DOFMarshalException("KEKOperation.getSecurityMode: code != DefaultESP.CODE_MODE", null);
      return stack.factory
          .getSecurityMode(id, DOFMarshalContext.STORE, null, buffer);
    }
    catch (final DOFSecurityException se) {
      // Security errors pass through unchanged, and any other failure becomes error 400 with its
      // cause kept.
      throw se;
    }
    catch (final Exception e) {
      throw new DOFSecurityException(400, e);
    }
  }

  public byte[] getKEK() throws DOFSecurityException
  {
    // Verification runs first, so on return kek is set, or else an exception was thrown.
    getKEKResponse();
    return this.kek;
  }

  @Override
  public void marshal(final DOFMarshalContext ctx, final Object credentials, final DOFPacket dp)
      throws DOFMarshalException
  {
    // The command context writes the request and any other context writes the response, so the
    // matching field must be set for that side.
    if (ctx == DOFMarshalContext.COMMAND)
      this.kekRequest.marshal(ctx, credentials, dp);
    else
      this.kekResponse.marshal(ctx, credentials, dp);
  }
}
