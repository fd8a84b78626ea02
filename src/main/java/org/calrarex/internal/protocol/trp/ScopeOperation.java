package org.calrarex.internal.protocol.trp;

import java.util.Arrays;

import org.calrarex.internal.core.OALCore;
import org.calrarex.internal.core.OALOperation;
import org.calrarex.internal.core.OALSecurityScope;
import org.calrarex.internal.core.OALSecurityScopeList;
import org.calrarex.internal.core.OperationProcessor;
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

/**
 * Security scope request/response operation, by which a system or bridge learns the scope and the
 * permission scopes its credentials are granted. The response is accepted only after an HMAC over
 * both blocks matches the ticket MAC under the shared secret.
 * <p>
 * Opcode 0x04, or 0x0B for a request that also carries a security type and mode; the response is
 * always 0x04.
 */
public class ScopeOperation extends TRPOperation implements Marshallable
{
  private volatile Authenticator.RequestSecurityScopes         scopeRequest;
  private volatile Authenticator.RequestSecurityScopesResponse scopeResponse;
  public static final short                                    OPCODE = 4;

  /**
   * Command side. Broadcast domains and domains with attributes are rejected here, as the
   * unmarshal constructor also does.
   */
  public ScopeOperation(final OALOperation.State state,
                        final Authenticator.RequestSecurityScopes scopeRequest,
                        final Credentials credentials,
                        final OperationProcessor target)
  {
    super(credentials, state, null, target);
    this.scopeRequest = scopeRequest;
    this.domain = scopeRequest.getDomain();
    if (!this.domain.isBroadcast() && !this.domain.hasAttributes())
      return; // good to go
    throw new IllegalArgumentException(
        "ScopeOperation: domain.isBroadcast() || domain.hasAttributes()");
  }

  public ScopeOperation(final OALOperation.State state,
                        final Authenticator.RequestSecurityScopesResponse scopeResponse)
  {
    super(null, state, null, null);
    this.scopeResponse = scopeResponse;
  }

  /**
   * The marshal context decides whether bp is parsed as a request (COMMAND) or as a response. A
   * response takes its domain from the pending command with the same operation ID.
   */
  public ScopeOperation(final PacketData pd, final DOFMarshalContext ctx, final Object o,
      final BufferedPacket bp) throws DOFMarshalException
  {
    super(null, pd.opState, null, null);
    if (ctx == DOFMarshalContext.COMMAND) {
      this.scopeRequest = new Authenticator.RequestSecurityScopes(pd, ctx, o, bp);
      this.domain = this.scopeRequest.getDomain();
      if (this.domain.hasAttributes() || this.domain.isBroadcast())
        throw new DOFMarshalException(
            "ScopeOperation unmarshal failed: domain.hasAttributes() || domain.isBroadcast()", null);
    }
    else {
      final OALCore core = pd.opState.getCore();
      final OALOperation op = core.getOperation(pd.opState.getOperationID());
      if (op instanceof ScopeOperation)
        this.domain = ((ScopeOperation) op).domain;
      this.scopeResponse = new Authenticator.RequestSecurityScopesResponse(pd, ctx, this.domain, bp);
    }
  }

  /**
   * Every outcome responds and then calls asyncSetComplete. An authentication error rejects with
   * its own code; any other exception rejects with the fixed code 805306495.
   */
  @Override
  public void process(final Authenticator a)
  {
    try {
      final Authenticator.RequestSecurityScopesResponse res = a.requestSecurityScope(this.scopeRequest);
      respond(new ScopeOperation(getState().asResponse(), res));
    }
    catch (final AuthenticationException ae) {
      if (DOF.Log.isLogDebug()) {
        if (this.scopeRequest != null) {
          DOF.Log.message(DOF.Log.Level.DEBUG, "Authenticator for domain " + a.getDomainID() + " identity "
              + this.scopeRequest.getRequestBlock().getAuth().getCredentials().getIdentity()
              + ", requestSecurityScope failed with authentication error", ae);
        } else {
          DOF.Log.message(DOF.Log.Level.DEBUG, "Authenticator for domain " + a.getDomainID()
              + ", requestSecurityScope failed with authentication error", ae);
        }
      }
      respond(new RejectOperation(getState().asResponse(), ae.getErrorCode()));
    }
    catch (final Exception x) {
      if (DOF.Log.isLogWarn()) {
        if (this.scopeRequest != null) {
          DOF.Log.message(DOF.Log.Level.WARN, "Authenticator for domain " + a.getDomainID() + " identity "
              + this.scopeRequest.getRequestBlock().getAuth().getCredentials().getIdentity()
              + ", requestSecurityScope failed with internal error", x);
        } else {
          DOF.Log.message(DOF.Log.Level.WARN, "Authenticator for domain " + a.getDomainID()
              + ", requestSecurityScope failed with internal error", x);
        }
      }
      respond(new RejectOperation(getState().asResponse(), 805306495));
    }
    asyncSetComplete();
  }

  public Authenticator.RequestSecurityScopes getScopeRequest()
  {
    if (this.scopeRequest != null)
      return this.scopeRequest;
    return ((ScopeOperation) getCommandOperation()).scopeRequest;
  }

  /**
   * The verified response. On the command side it is taken from the first response and kept once
   * its MAC matches.
   *
   * @return the response.
   * @throws DOFSecurityException on a reject, a missing response or a MAC mismatch.
   */
  public synchronized Authenticator.RequestSecurityScopesResponse getScopeResponse()
      throws DOFSecurityException
  {
    Authenticator.RequestSecurityScopes request;
    Authenticator.RequestSecurityScopesResponse response;
    // This object is the response: the request comes from the command operation.
    if (this.scopeRequest == null) {
      request = getScopeRequest();
      response = this.scopeResponse;
    } else {
      if (this.scopeResponse != null)
        return this.scopeResponse;
      if (getFirstResponse() instanceof RejectOperation) {
        final RejectOperation rej = (RejectOperation) getFirstResponse();
        throw new AuthenticationException(0x30000000 | rej.getError());
      }
      final ScopeOperation first = (ScopeOperation) getFirstResponse();
      if (first == null || first.scopeResponse == null)
        throw new DOFSecurityException(402);
      response = first.scopeResponse;
      request = this.scopeRequest;
    }
    final Credentials credentials = this.getCredentials();
    if (credentials == null)
      throw new DOFSecurityException("Credentials not known.");
    final byte[] secret = credentials.getSharedSecret();
    // verify identity using shared secret
    final byte[] req = request.getRequestBlock().getBytes();
    final byte[] auth = response.getTicket().getSessionKey(secret);
    final byte[] res = response.getResponseBlock().getBytes();
    // Same MAC as Authenticator.requestSecurityScope: request block, no middle segment, response
    // block, and the session key from the ticket last.
    final byte[] mac = EncryptionUtil.hmac_SHA256(secret,
        request.getRequestBlock().getAuth().getDomainID(),
        req, 0, req.length,
        null, 0, 0,
        res, 0, res.length,
        auth);
    if (!Arrays.equals(response.getTicket().mac, mac))
      throw new DOFSecurityException(400);
    this.scopeResponse = response;
    this.scopeRequest = request;
    validResponse();
    return this.scopeResponse;
  }

  /**
   * @return the granted scope of the verified response.
   * @throws DOFSecurityException as getScopeResponse.
   */
  public OALSecurityScope getScope() throws DOFSecurityException
  {
    return getScopeResponse().getResponseBlock().getSecurityScope();
  }

  /**
   * @return the permission scopes of the verified response.
   * @throws DOFSecurityException as getScopeResponse.
   */
  public OALSecurityScopeList getScopeList() throws DOFSecurityException
  {
    return getScopeResponse().getResponseBlock().getSecurityScopes();
  }

  @Override
  public void marshal(final DOFMarshalContext ctx, final Object credentials, final DOFPacket dp)
      throws DOFMarshalException
  {
    // Each side writes its whole packet, opcode included.
    if (ctx == DOFMarshalContext.COMMAND)
      this.scopeRequest.marshal(ctx, null, dp);
    else
      this.scopeResponse.marshal(ctx, null, dp);
  }
}
