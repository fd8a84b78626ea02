package org.calrarex.internal.protocol.trp;

import java.util.Arrays;

import org.calrarex.internal.core.OALOperation;
import org.calrarex.internal.core.OperationProcessor;
import org.calrarex.internal.core.security.OALSecurityTicket;
import org.calrarex.internal.protocol.Marshallable;
import org.calrarex.internal.protocol.PacketData;
import org.calrarex.internal.protocol.security.AuthenticationException;
import org.calrarex.internal.protocol.security.Authenticator;
import org.calrarex.internal.protocol.security.EncryptionUtil;
import org.calrarex.internal.protocol.security.KeyRequest;
import org.calrarex.internal.protocol.security.credentials.Credentials;
import org.calrarex.internal.protocol.security.credentials.key.SharedKeyCredentials;
import org.calrarex.internal.util.BufferedPacket;
import org.calrarex.oal.DOF;
import org.calrarex.oal.DOFMarshalContext;
import org.calrarex.oal.DOFMarshalException;
import org.calrarex.oal.DOFObjectID;
import org.calrarex.oal.DOFPacket;
import org.calrarex.oal.security.DOFSecurityException;

public class LocalDomainOperation extends TRPOperation implements Marshallable
{
  /**
   * Set on command objects; response objects obtain it from their command.
   */
  private Authenticator.LocalDomainRequest         localRequest;
  private volatile Authenticator.LocalDomainResponse   localResponse;
  /**
   * Key taken from the response ticket, valid only once responseValidated is true.
   */
  private byte[]                     distributedKey;
  /**
   * Read and set under the instance lock in getLocalDomainResponse. Once it is true, the cached
   * response is returned with no further checks.
   */
  private boolean                    responseValidated = false;
  public static final short          OPCODE            = 7;

  public LocalDomainOperation(final OALOperation.State state, final DOFObjectID.Domain remoteDomain,
      final Authenticator.RemoteDomainRequest remoteDomainRequest,
      final Authenticator.RemoteDomainResponse remoteResponse, final Credentials credentials,
      final OperationProcessor remoteProc)
  {
    super(credentials, state, null, remoteProc);
    // The destination is the remote request's remoteDomainID, while the remoteDomain argument
    // becomes the request's remote domain.
    this.domain = remoteDomainRequest.remoteDomainID;
    if (!this.domain.isBroadcast() && !this.domain.hasAttributes()) {
      this.localRequest = new Authenticator.LocalDomainRequest();
      this.localRequest.I = remoteDomainRequest.I;
      this.localRequest.i_offset = remoteDomainRequest.i_offset;
      this.localRequest.i_length = remoteDomainRequest.i_length;
      this.localRequest.initiator = remoteDomainRequest.initiator;
      // The credentials come from the initiator key request carried in the remote-domain request.
      this.localRequest.localCredentials = this.localRequest.initiator.getCredentials();
      this.localRequest.A = remoteResponse.A;
      this.localRequest.a_offset = remoteResponse.a_offset;
      this.localRequest.a_length = remoteResponse.a_length;
      this.localRequest.remoteDomain = remoteDomain;
      this.localRequest.relatedID = remoteResponse.relatedID;
      this.localRequest.remoteTicket = remoteResponse.ticket;
      return; // good to go
    }
    throw new IllegalArgumentException(
        "LocalDomainOperation: domain.isBroadcast() || domain.hasAttributes()");
  }

  public LocalDomainOperation(final OALOperation.State state, final Authenticator.LocalDomainResponse response)
  {
    super(null, state, null, null);
    this.localResponse = response;
  }

  public LocalDomainOperation(final PacketData pd, final DOFMarshalContext ctx,
      final Object o,
      final BufferedPacket bp) throws DOFMarshalException
  {
    super(null, pd.opState, null, null);
    // Skips the opcode byte that DefaultTRP read by index.
    bp.getByte(); // OPCODE = 7
    if (ctx == DOFMarshalContext.COMMAND) {
      this.domain = DOFObjectID.Domain.create(bp.getOID());
      if (this.domain.hasAttributes() || this.domain.isBroadcast())
        throw new DOFMarshalException(
            "LocalDomainOperation unmarshal failed: domain.hasAttributes() || domain.isBroadcast()", null);
      this.localRequest = new Authenticator.LocalDomainRequest();
      this.localRequest.remoteDomain = DOFObjectID.Domain.create(bp.getOID());
      // Both the destination and the remote domain must be plain domains; otherwise the packet is
      // refused.
      if (this.localRequest.remoteDomain.hasAttributes()
          || this.localRequest.remoteDomain.isBroadcast())
        throw new DOFMarshalException("LocalDomainOperation unmarshal failed: "
            + "remoteDomain.hasAttributes() || remoteDomain.isBroadcast()", null);
      this.localRequest.I = bp.readBuffer();
      this.localRequest.i_offset = bp.getFrontBufferSize();
      this.localRequest.initiator = new KeyRequest(ctx, this.domain, bp);
      this.localRequest.i_length = bp.getFrontBufferSize() - this.localRequest.i_offset;
      this.localRequest.localCredentials = this.localRequest.initiator.getCredentials();
      // Command wire order is opcode, destination, remote domain, initiator, remote ticket, then
      // the related id, whose bytes form the A range.
      this.localRequest.remoteTicket = new OALSecurityTicket(ctx, null, bp);
      this.localRequest.A = bp.readBuffer();
      this.localRequest.a_offset = bp.getFrontBufferSize();
      this.localRequest.relatedID = DOFObjectID.Authentication.create(bp.getOID());
      this.localRequest.a_length = bp.getFrontBufferSize() - this.localRequest.a_offset;
    }
    else {
      this.localResponse = new Authenticator.LocalDomainResponse();
      // Response body is a ticket, then the remote domain identifier as a compressed long, whose
      // bytes form the A range.
      this.localResponse.ticket = new OALSecurityTicket(ctx, null, bp);
      this.localResponse.A = bp.readBuffer();
      this.localResponse.a_offset = bp.getFrontBufferSize();
      this.localResponse.remoteDomainIdentifier = bp.getCompressedLong();
      this.localResponse.a_length = bp.getFrontBufferSize() - this.localResponse.a_offset;
    }
  }

  @Override
  public void process(final Authenticator a)
  {
    try {
      final Authenticator.LocalDomainResponse localResponse = a.requestLocalDomain(this.localRequest);
      // The response is stored before replying, so this command object also holds the result.
      this.localResponse = localResponse;
      respond(new LocalDomainOperation(getState().asResponse(), this.localResponse));
    }
    catch (final AuthenticationException ae) {
      if (DOF.Log.isLogDebug()) {
        if (this.localRequest != null) {
          DOF.Log.message(DOF.Log.Level.DEBUG, "Authenticator for domain " + a.getDomainID() + " identity "
              + this.localRequest.localCredentials.getIdentity()
              + ", requestLocalDomain failed with authentication error", ae);
        } else {
          DOF.Log.message(DOF.Log.Level.DEBUG, "Authenticator for domain " + a.getDomainID()
              + ", requestLocalDomain failed with authentication error", ae);
        }
      }
      // An authentication error keeps its own code in the reject, while other exceptions use a
      // fixed code.
      respond(new RejectOperation(getState().asResponse(), ae.getErrorCode()));
    }
    catch (final Exception x) {
      if (DOF.Log.isLogWarn()) {
        if (this.localRequest != null) {
          DOF.Log.message(DOF.Log.Level.WARN, "Authenticator for domain " + a.getDomainID() + " identity "
              + this.localRequest.localCredentials.getIdentity()
              + ", requestLocalDomain failed with internal error", x);
        } else {
          DOF.Log.message(DOF.Log.Level.WARN, "Authenticator for domain " + a.getDomainID()
              + ", requestLocalDomain failed with internal error", x);
        }
      }
      respond(new RejectOperation(getState().asResponse(), 805306495));
    }
    // Completion is signalled after either reply.
    asyncSetComplete();
  }

  public Authenticator.LocalDomainRequest getLocalDomainRequest()
  {
    if (this.localRequest != null)
      return this.localRequest;
    final LocalDomainOperation cmd = (LocalDomainOperation) getCommandOperation();
    return cmd.localRequest;
  }

  public synchronized Authenticator.LocalDomainResponse getLocalDomainResponse()
      throws DOFSecurityException
  {
    if (this.responseValidated)
      return this.localResponse;
    // Credentials are checked before any response lookup, so missing credentials fail even when a
    // reject was received.
    final Credentials credentials = this.getCredentials();
    if (credentials == null)
      throw new DOFSecurityException("Credentials not known.");
    Authenticator.LocalDomainRequest localRequest;
    Authenticator.LocalDomainResponse localResponse;
    // A response object borrows the request from its command and checks its own response; a
    // command object reads the first reply.
    if (this.localRequest == null) {
      localRequest = getLocalDomainRequest();
      localResponse = this.localResponse;
    } else {
      if (getFirstResponse() instanceof RejectOperation) {
        final RejectOperation rej = (RejectOperation) getFirstResponse();
        // The reject error is ORed with 0x30000000 to form the AuthenticationException code.
        throw new AuthenticationException(0x30000000 | rej.getError());
      }
      localRequest = this.localRequest;
      final LocalDomainOperation firstResponse = (LocalDomainOperation) getFirstResponse();
      // No reply yet, or a reply without a body, fails with error 402.
      if (firstResponse == null)
        throw new DOFSecurityException(402);
      localResponse = firstResponse.localResponse;
      if (localResponse == null)
        throw new DOFSecurityException(402);
    }
    final byte[] secret = credentials.getSharedSecret();
    final byte[] auth = localResponse.ticket.getSessionKey(secret);
    // verify identity using shared secret
    final byte[] mac = EncryptionUtil.hmac_SHA256(secret,
        localRequest.localCredentials.getDomainID(),
        localRequest.I, localRequest.i_offset, localRequest.i_length,
        null, 0, 0,
        localResponse.A, localResponse.a_offset, localResponse.a_length,
        auth);
    if (!Arrays.equals(localResponse.ticket.mac, mac)) {
      // A mismatch also resets the credentials before error 400 is thrown.
      getCredentials().reset();
      throw new DOFSecurityException(400);
    }
    this.localResponse = localResponse;
    this.localRequest = localRequest;
    this.distributedKey = auth;
    // The flag is set last, after the request, response and key are stored, and validResponse is
    // signalled after it.
    this.responseValidated = true;
    validResponse();
    return this.localResponse;
  }

  public TRPRouter getTRPRouter()
  {
    return (TRPRouter) getRouter();
  }

  public synchronized Credentials getRemoteCredentials()
      throws DOFSecurityException
  {
    // Verification runs first. The returned credentials pair the remote domain and related id with
    // the verified distributed key.
    getLocalDomainResponse();
    return new SharedKeyCredentials(
        this.localRequest.remoteDomain,
        this.localRequest.relatedID,
        this.distributedKey);
  }

  @Override
  public void marshal(final DOFMarshalContext ctx, final Object credentials, final DOFPacket dp)
      throws DOFMarshalException
  {
    // Fields are written in the reverse of the order the packet constructor reads them, ending
    // with the opcode.
    final BufferedPacket bp = (BufferedPacket) dp;
    if (ctx == DOFMarshalContext.COMMAND) {
      bp.putByteArray(this.localRequest.A, this.localRequest.a_offset, this.localRequest.a_length);
      this.localRequest.remoteTicket.marshal(ctx, null, bp);
      bp.putByteArray(this.localRequest.I, this.localRequest.i_offset, this.localRequest.i_length);
      bp.putOID(this.localRequest.remoteDomain); // remote domain
      bp.putOID(this.domain); // destination
    } else {
      bp.putByteArray(this.localResponse.A, this.localResponse.a_offset, this.localResponse.a_length);
      this.localResponse.ticket.marshal(ctx, null, bp);
    }
    bp.putByte(OPCODE);
  }

  public Credentials getInitiatorCredentials()
  {
    // Returns the credentials held by the base class, which the first constructor receives; the
    // remote side's credentials come from getRemoteCredentials.
    return super.getCredentials();
  }
}
