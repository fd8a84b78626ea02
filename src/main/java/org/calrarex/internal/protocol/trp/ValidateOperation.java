package org.calrarex.internal.protocol.trp;

import java.util.Arrays;

import org.calrarex.internal.core.OALOperation;
import org.calrarex.internal.core.OperationProcessor;
import org.calrarex.internal.protocol.Marshallable;
import org.calrarex.internal.protocol.PacketData;
import org.calrarex.internal.protocol.security.AuthenticationException;
import org.calrarex.internal.protocol.security.Authenticator;
import org.calrarex.internal.protocol.security.EncryptionUtil;
import org.calrarex.internal.protocol.security.credentials.CredPDUFactory;
import org.calrarex.internal.protocol.security.credentials.Credentials;
import org.calrarex.internal.protocol.security.credentials.Identification;
import org.calrarex.internal.util.BufferedPacket;
import org.calrarex.oal.DOF;
import org.calrarex.oal.DOFMarshalContext;
import org.calrarex.oal.DOFMarshalException;
import org.calrarex.oal.DOFObjectID;
import org.calrarex.oal.DOFPacket;
import org.calrarex.oal.security.DOFSecurityException;

/**
 * Validate operation (opcode 0x09): proves the sender's credentials to an authenticator of their
 * domain and obtains the source ID it assigns them.
 * <p>
 * The command carries the identification and VALID_A, an 8-byte challenge followed by its HMAC
 * under the shared secret (Authenticator.computeValidA). The response carries the source ID and
 * VALID_B (Authenticator.computeValidB), which the sender recomputes from its own secret before it
 * accepts the source ID.
 * <p>
 * Packet, command: opcode, domain OID, identification, VALID_A [40]. Response: opcode, source ID,
 * length, VALID_B.
 */
public class ValidateOperation extends TRPOperation implements Marshallable
{
  public static final short                         OPCODE             = 9;
  private static final int                          VALID_A_LENGTH     = 40;
  private static final int                          CHALLENGE_LENGTH   = 8;

  private volatile Authenticator.ValidateRequest    validateRequest;
  private volatile Authenticator.ValidateResponse   validateResponse;
  private boolean                                   responseValidated  = false;

  /**
   * Command side. VALID_A is computed here from the credentials' shared secret, so the credentials
   * must be resolved.
   *
   * @param state the operation state.
   * @param credentials the credentials to validate.
   * @param responder the processor to use, or null to route by the credentials' domain.
   * @param sender a processor also tried when the routes are flooded.
   */
  public ValidateOperation(final OALOperation.State state, final Credentials credentials,
      final OperationProcessor responder, final OperationProcessor sender)
  {
    super(credentials, state, responder, sender);
    this.domain = credentials.getDomainID();
    if (this.domain.isBroadcast() || this.domain.hasAttributes())
      throw new IllegalArgumentException(
          "ValidateOperation: domain.isBroadcast() || domain.hasAttributes()");
    final byte[] secret;
    try {
      secret = credentials.getSharedSecret();
    }
    catch (final DOFSecurityException e) {
      throw new IllegalArgumentException("ValidateOperation: credentials have no shared secret", e);
    }
    final byte[] challenge = EncryptionUtil.createRandomNonce(CHALLENGE_LENGTH);
    this.validateRequest = new Authenticator.ValidateRequest(credentials.getIdentification(),
        Authenticator.computeValidA(secret, challenge));
  }

  public ValidateOperation(final OALOperation.State state, final Authenticator.ValidateResponse validateResponse)
  {
    super(null, state, null, null);
    this.validateResponse = validateResponse;
  }

  /**
   * The marshal context decides whether bp is parsed as a request (COMMAND) or as a response. A
   * response takes its domain from the pending command with the same operation ID.
   */
  public ValidateOperation(final PacketData pd, final DOFMarshalContext ctx, final Object o,
      final BufferedPacket bp) throws DOFMarshalException
  {
    super(null, pd.opState, null, null);
    bp.getByte(); // OPCODE = 9
    if (ctx == DOFMarshalContext.COMMAND) {
      this.domain = DOFObjectID.Domain.create(bp.getOID());
      if (this.domain.hasAttributes() || this.domain.isBroadcast())
        throw new DOFMarshalException(
            "ValidateOperation unmarshal failed: domain.hasAttributes() || domain.isBroadcast()", null);
      final Identification identification = CredPDUFactory.createIdentification(ctx, this.domain, bp);
      final byte[] validA = bp.getByteArray(VALID_A_LENGTH);
      this.validateRequest = new Authenticator.ValidateRequest(identification, validA);
    }
    else {
      final OALOperation op = pd.opState.getCore().getOperation(pd.opState.getOperationID());
      if (op instanceof ValidateOperation)
        this.domain = ((ValidateOperation) op).domain;
      final DOFObjectID sourceID = bp.getOID();
      final int length = bp.getCompressed3Byte();
      this.validateResponse = new Authenticator.ValidateResponse(bp.getByteArray(length), sourceID);
    }
  }

  /**
   * Same reply contract as KEKOperation.process.
   */
  @Override
  public void process(final Authenticator a)
  {
    try {
      final Authenticator.ValidateResponse res = a.requestValidate(this.validateRequest);
      respond(new ValidateOperation(getState().asResponse(), res));
    }
    catch (final AuthenticationException ae) {
      if (DOF.Log.isLogDebug()) {
        if (this.validateRequest != null) {
          DOF.Log.message(DOF.Log.Level.DEBUG, "Authenticator for domain " + a.getDomainID() + " identity "
              + this.validateRequest.identification.getIdentity()
              + ", requestValidate failed with authentication error", ae);
        } else {
          DOF.Log.message(DOF.Log.Level.DEBUG, "Authenticator for domain " + a.getDomainID()
              + ", requestValidate failed with authentication error", ae);
        }
      }
      respond(new RejectOperation(getState().asResponse(), ae.getErrorCode()));
    }
    catch (final Exception x) {
      if (DOF.Log.isLogWarn()) {
        if (this.validateRequest != null) {
          DOF.Log.message(DOF.Log.Level.WARN, "Authenticator for domain " + a.getDomainID() + " identity "
              + this.validateRequest.identification.getIdentity()
              + ", requestValidate failed with internal error", x);
        } else {
          DOF.Log.message(DOF.Log.Level.WARN, "Authenticator for domain " + a.getDomainID()
              + ", requestValidate failed with internal error", x);
        }
      }
      respond(new RejectOperation(getState().asResponse(), 805306495));
    }
    asyncSetComplete();
  }

  public Authenticator.ValidateRequest getValidateRequest()
  {
    if (this.validateRequest != null)
      return this.validateRequest;
    return ((ValidateOperation) getCommandOperation()).validateRequest;
  }

  /**
   * The verified response, with the source ID the authenticator assigned.
   *
   * @return the response.
   * @throws DOFSecurityException on a reject, a missing response or a VALID_B mismatch.
   */
  public synchronized Authenticator.ValidateResponse getResolutionResponse()
      throws DOFSecurityException
  {
    if (this.responseValidated)
      return this.validateResponse;
    Authenticator.ValidateRequest request;
    Authenticator.ValidateResponse response;
    // This object is the response, so the request is taken from the command operation.
    if (this.validateRequest == null) {
      request = getValidateRequest();
      response = this.validateResponse;
    } else {
      if (getFirstResponse() instanceof RejectOperation) {
        final RejectOperation rej = (RejectOperation) getFirstResponse();
        throw new AuthenticationException(0x30000000 | rej.getError());
      }
      final ValidateOperation first = (ValidateOperation) getFirstResponse();
      if (first == null || first.validateResponse == null)
        throw new DOFSecurityException(402);
      request = this.validateRequest;
      response = first.validateResponse;
    }
    final Credentials credentials = this.getCredentials();
    if (credentials == null)
      throw new DOFSecurityException("Credentials not known.");
    final byte[] secret = credentials.getSharedSecret();
    // VALID_B starts with the authenticator's nonce; the whole of it is recomputed from our own
    // challenge, that nonce, the source ID and the domain.
    if (response.VALID_B.length < CHALLENGE_LENGTH)
      throw new DOFSecurityException(400);
    final byte[] challenge = Arrays.copyOfRange(request.VALID_A, 0, CHALLENGE_LENGTH);
    final byte[] nonce = Arrays.copyOfRange(response.VALID_B, 0, CHALLENGE_LENGTH);
    final byte[] validB = Authenticator.computeValidB(secret, challenge, nonce,
        response.sourceID.getBytes(), credentials.getDomainID());
    if (!Arrays.equals(validB, response.VALID_B))
      throw new DOFSecurityException(400);
    this.validateRequest = request;
    this.validateResponse = response;
    this.responseValidated = true;
    return this.validateResponse;
  }

  /**
   * @return true when a response was received and its VALID_B verifies.
   */
  public boolean isValid()
  {
    try {
      getResolutionResponse();
      return true;
    }
    catch (final DOFSecurityException e) {
      return false;
    }
  }

  @Override
  public void marshal(final DOFMarshalContext ctx, final Object credentials, final DOFPacket dp)
      throws DOFMarshalException
  {
    final BufferedPacket bp = (BufferedPacket) dp;
    // Fields are written in the reverse of the order the unmarshal constructor reads them, with
    // OPCODE last.
    if (ctx == DOFMarshalContext.COMMAND) {
      bp.putByteArray(this.validateRequest.VALID_A);
      this.validateRequest.identification.marshal(ctx, null, bp);
      bp.putOID(this.domain);
    }
    else {
      bp.putByteArray(this.validateResponse.VALID_B);
      bp.putCompressed3Byte(this.validateResponse.VALID_B.length);
      bp.putOID(this.validateResponse.sourceID);
    }
    bp.putByte(OPCODE);
  }
}
