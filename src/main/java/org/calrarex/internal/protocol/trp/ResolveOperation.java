package org.calrarex.internal.protocol.trp;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.calrarex.internal.core.OALOperation;
import org.calrarex.internal.core.OperationProcessor;
import org.calrarex.internal.core.OperationSource;
import org.calrarex.internal.protocol.ConnectionStack;
import org.calrarex.internal.protocol.Marshallable;
import org.calrarex.internal.protocol.PacketData;
import org.calrarex.internal.protocol.security.AuthenticationException;
import org.calrarex.internal.protocol.security.Authenticator;
import org.calrarex.internal.protocol.security.credentials.AuthenticatorCredentialStorage;
import org.calrarex.internal.protocol.security.credentials.CredPDUFactory;
import org.calrarex.internal.protocol.security.credentials.Credentials;
import org.calrarex.internal.protocol.security.credentials.ResolutionRequest;
import org.calrarex.internal.protocol.security.credentials.ResolutionResponse;
import org.calrarex.internal.util.BufferedPacket;
import org.calrarex.oal.DOF;
import org.calrarex.oal.DOFMarshalContext;
import org.calrarex.oal.DOFMarshalException;
import org.calrarex.oal.DOFObjectID;
import org.calrarex.oal.DOFPacket;
import org.calrarex.oal.security.DOFSecurityException;

/**
 * Credential resolution. The command carries the credentials' current resolution request and the
 * response the authenticator's answer for that stage, with the domain the credentials resolve to.
 * <p>
 * Credentials with more than one stage (SRP6) run every stage in this one operation: each answer
 * is fed to the credentials, and while they ask for another stage the command is sent again as a
 * retry carrying the next request, to the processor that answered. The authenticator side keeps
 * the storage of the first stage in its copy of the operation; a retry hands it the next request
 * through retryUpdate, and the operation stays open until the last stage is answered. The command
 * completes once the credentials are resolved, or with the failure that stopped them.
 * <p>
 * Packet: opcode, domain OID, then the request or response as CredPDUFactory reads it. Opcode
 * 0x05 is the first stage and 0x06 any later stage; a response repeats the opcode of the request
 * it answers.
 */
public class ResolveOperation extends TRPOperation implements Marshallable
{
  public static final short                 OPCODE          = 5;
  public static final short                 CONTINUE_OPCODE = 6;

  private final Object                      stageMonitor    = new Object();
  /**
   * Command side: the request of the stage now in progress. Replaced by the next stage's request
   * on the client, and by a retry's request on the authenticator side.
   */
  private volatile ResolutionRequest        request;
  private volatile ResolutionResponse       response;
  private volatile short                    opcode;
  /**
   * The processor whose answer asked for another stage; later stages go to it alone.
   */
  private volatile OperationProcessor       responder;
  /**
   * Authenticator side: the exchange each local authenticator has open for this operation.
   */
  private final Map<Authenticator, Exchange> exchanges      = new HashMap<Authenticator, Exchange>();

  /**
   * Command side. The domain is the credentials' current domain, broadcast while it is still to be
   * found.
   *
   * @param state the operation state.
   * @param credentials the credentials to resolve; they take every answer.
   * @param target the processor to use, or null to route by domain.
   * @param fallback a processor also tried when the routes are flooded.
   */
  public ResolveOperation(final OALOperation.State state, final Credentials credentials,
      final OperationProcessor target, final OperationProcessor fallback)
  {
    super(credentials, state, target, fallback);
    this.domain = credentials.getDomainID();
    this.request = credentials.getResolutionRequest();
    if (this.request == null)
      throw new IllegalArgumentException("ResolveOperation: credentials are already resolved");
    this.opcode = opcodeOf(this.request);
  }

  private ResolveOperation(final OALOperation.State state, final ResolutionResponse response,
      final short opcode)
  {
    super(null, state, null, null);
    this.response = response;
    this.domain = response.getDomainID();
    this.opcode = opcode;
  }

  /**
   * Reads a packet whose first byte is opcode 5 or 6. The marshal context decides whether the
   * rest is read as a request (COMMAND) or as a response, whose domain is the one in the packet.
   *
   * @param pd the packet data.
   * @param stack the stack the packet arrived on; the packet reads the same from any stack.
   * @param ctx the marshal context.
   * @param o unused marshal data.
   * @param bp the packet.
   * @throws DOFMarshalException if the packet cannot be read.
   */
  public ResolveOperation(final PacketData pd, final ConnectionStack stack,
      final DOFMarshalContext ctx, final Object o, final BufferedPacket bp) throws DOFMarshalException
  {
    super(null, pd.opState, null, null);
    this.opcode = (short) bp.getByte();
    if (this.opcode != OPCODE && this.opcode != CONTINUE_OPCODE)
      throw new DOFMarshalException("ResolveOperation unmarshal failed: invalid opcode", null);
    this.domain = DOFObjectID.Domain.create(bp.getOID());
    if (ctx == DOFMarshalContext.COMMAND) {
      this.request = CredPDUFactory.createRequest(ctx, this.domain, bp);
      // The opcode must name the stage the request is for.
      if (opcodeOf(this.request) != this.opcode)
        throw new DOFMarshalException(
            "ResolveOperation unmarshal failed: opcode does not match the request stage", null);
    }
    else {
      this.response = CredPDUFactory.createResponse(ctx, this.domain, bp);
    }
  }

  private static short opcodeOf(final ResolutionRequest request)
  {
    return request.isInitial() ? OPCODE : CONTINUE_OPCODE;
  }

  /**
   * Answers the request with this authenticator. A first-stage request opens an exchange through
   * Authenticator.requestResolution; a later stage updates the storage of the exchange that the
   * same authenticator opened. A request answered before is answered again the same way, so
   * repeated retries do not disturb the exchange.
   * <p>
   * A locally started command takes the answer as if it had come back over a channel. Otherwise the
   * answer is sent back, and the operation completes unless it waits for a further stage.
   */
  @Override
  public void process(final Authenticator a)
  {
    final ResolutionRequest req = this.request;
    TRPOperation answer;
    try {
      final ResolutionResponse res = answer(a, req);
      // Another local authenticator holds the exchange this stage continues.
      if (res == null)
        return;
      answer = new ResolveOperation(getState().asResponse(), res, opcodeOf(req));
    }
    catch (final AuthenticationException ae) {
      if (DOF.Log.isLogDebug()) {
        DOF.Log.message(DOF.Log.Level.DEBUG, "Authenticator for domain " + a.getDomainID()
            + ", requestResolution failed with authentication error", ae);
      }
      answer = new RejectOperation(getState().asResponse(), ae.getErrorCode());
    }
    catch (final Exception x) {
      if (DOF.Log.isLogWarn()) {
        DOF.Log.message(DOF.Log.Level.WARN, "Authenticator for domain " + a.getDomainID()
            + ", requestResolution failed with internal error", x);
      }
      answer = new RejectOperation(getState().asResponse(), 805306495);
    }

    if (getState().isLocal()) {
      processResponse(answer);
      return;
    }
    respond(answer);
    if (!isAwaitingStage())
      asyncSetComplete();
  }

  private ResolutionResponse answer(final Authenticator a, final ResolutionRequest req)
      throws Exception
  {
    final byte[] bytes = req.getBytes();
    synchronized (this.exchanges) {
      Exchange exchange = this.exchanges.get(a);
      if (exchange != null && Arrays.equals(bytes, exchange.answered))
        return exchange.response;
      if (req.isInitial()) {
        final AuthenticatorCredentialStorage storage = req.getCredentialStorage();
        final ResolutionResponse res = a.requestResolution(storage);
        this.exchanges.put(a, new Exchange(storage, bytes, res));
        return res;
      }
      if (exchange == null) {
        if (!this.exchanges.isEmpty())
          return null;
        throw new AuthenticationException(AuthenticationException.RESOLUTION_FAILED,
            "ResolveOperation: no earlier resolution stage");
      }
      final ResolutionResponse res;
      try {
        exchange.storage.update(req);
        res = exchange.storage.getResponse();
      }
      catch (final Exception e) {
        // A failed stage ends the exchange.
        this.exchanges.remove(a);
        throw e;
      }
      exchange.answered = bytes;
      exchange.response = res;
      return res;
    }
  }

  private boolean isAwaitingStage()
  {
    synchronized (this.exchanges) {
      for (final Exchange exchange : this.exchanges.values()) {
        if (exchange.response.getStage() > 1)
          return true;
      }
      return false;
    }
  }

  /**
   * A retry that reaches the authenticator side brings the request of the next stage.
   */
  @Override
  protected void retryUpdate(final TRPOperation operation)
  {
    if (operation instanceof ResolveOperation && operation != this) {
      final ResolveOperation retry = (ResolveOperation) operation;
      if (retry.request != null) {
        synchronized (this.stageMonitor) {
          this.request = retry.request;
          this.opcode = retry.opcode;
        }
      }
    }
  }

  /**
   * Later stages go to the processor that asked for them; the first goes by the usual routes.
   */
  @Override
  protected boolean forward()
  {
    final OperationProcessor processor = this.responder;
    if (processor == null)
      return super.forward();
    try {
      processor.process(this);
    }
    catch (final ProcessException e) {
      return false;
    }
    return true;
  }

  /**
   * Rejects follow the usual rules. An answer on a locally started command goes to the
   * credentials; on a forwarded command it is passed back, and the command stays open while the
   * answer asks for a further stage.
   */
  @Override
  void processResponse(final TRPOperation answer)
  {
    if (!(answer instanceof ResolveOperation) || ((ResolveOperation) answer).response == null) {
      super.processResponse(answer);
      return;
    }
    final ResolveOperation res = (ResolveOperation) answer;
    if (getState().isLocal()) {
      accept(res);
      return;
    }
    if (res.response.getStage() > 1) {
      this.responder = processorOf(res);
      respond(res);
    }
    else {
      super.processResponse(res);
    }
  }

  private static OperationProcessor processorOf(final TRPOperation answer)
  {
    final OperationSource source = answer.getSource();
    return source == null ? null : source.getOperationProcessor();
  }

  /**
   * Feeds an answer to the credentials. Only an answer for the stage the credentials are at is
   * taken; repeated and stale answers are dropped.
   */
  private void accept(final ResolveOperation answer)
  {
    final Credentials credentials = getCredentials();
    synchronized (this.stageMonitor) {
      if (isComplete() || credentials.isResolved()
          || answer.response.getStage() != credentials.getStage())
        return;
      try {
        credentials.resolutionResponse(answer.response);
      }
      catch (final DOFSecurityException e) {
        if (DOF.Log.isLogDebug())
          DOF.Log.message(DOF.Log.Level.DEBUG, "Resolution of " + credentials + " failed", e);
        this.exception = e;
        asyncSetComplete();
        return;
      }
      if (credentials.isResolved()) {
        respond(answer);
        validResponse();
        asyncSetComplete();
        return;
      }
      final ResolutionRequest next = credentials.getResolutionRequest();
      if (next == null) {
        this.exception = new AuthenticationException(AuthenticationException.RESOLUTION_FAILED);
        asyncSetComplete();
        return;
      }
      this.request = next;
      this.opcode = opcodeOf(next);
      this.responder = processorOf(answer);
    }
    // The next stage leaves as a retry, the way a scheduled retry does.
    setRetryState(getState().asRetry());
    getState().getCore().process(this);
  }

  @Override
  public void marshal(final DOFMarshalContext ctx, final Object credentials, final DOFPacket dp)
      throws DOFMarshalException
  {
    final BufferedPacket bp = (BufferedPacket) dp;
    // Reverse of the read order, so the opcode is written last.
    if (ctx == DOFMarshalContext.COMMAND) {
      short code;
      synchronized (this.stageMonitor) {
        this.request.marshal(ctx, null, bp);
        code = this.opcode;
      }
      bp.putOID(this.domain);
      bp.putByte(code);
    }
    else {
      this.response.marshal(ctx, null, bp);
      bp.putOID(this.response.getDomainID());
      bp.putByte(this.opcode);
    }
  }

  /**
   * One authenticator's open exchange: its storage, the request it answered last and that answer.
   */
  private static final class Exchange
  {
    final AuthenticatorCredentialStorage storage;
    byte[]                               answered;
    ResolutionResponse                   response;

    Exchange(final AuthenticatorCredentialStorage storage, final byte[] answered,
        final ResolutionResponse response)
    {
      this.storage = storage;
      this.answered = answered;
      this.response = response;
    }
  }
}
