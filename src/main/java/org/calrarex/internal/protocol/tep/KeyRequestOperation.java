/*
 * Runs both sides of a TEP key exchange and its confirmation as one operation type; which
 * constructor built the instance, plus sessionStage (0 for request and response, 1 for confirm),
 * decides its role. On the responder, the unmarshalling constructor parses the request, process()
 * calls beginProcess(), and three chained listeners resolve credentials, obtain a secure SID, run
 * a SessionOperation and end in processSessionResponse(), which replies with a copy built by the
 * responder constructor. The initiator checks that reply's HMAC confirmation in processResponse().
 * A stage-1 confirm command is then checked in process() against a value marshal() stored in the
 * TEP. Encoded blobs with offset and length fields keep exact byte spans for reuse in session
 * requests and hashes.
 */
package org.calrarex.internal.protocol.tep;

import java.util.Arrays;

import org.calrarex.internal.core.OALChannel;
import org.calrarex.internal.core.OALCore;
import org.calrarex.internal.core.OALOperation;
import org.calrarex.internal.core.OALSecurityScope;
import org.calrarex.internal.core.OALSecurityScopeList;
import org.calrarex.internal.core.OperationProcessor;
import org.calrarex.internal.core.security.OALSecurityTicket;
import org.calrarex.internal.core.security.ScopedPermissionList;
import org.calrarex.internal.protocol.ConnectionStack;
import org.calrarex.internal.protocol.PacketData;
import org.calrarex.internal.protocol.SecurityModeLayer;
import org.calrarex.internal.protocol.security.AuthenticationException;
import org.calrarex.internal.protocol.security.Authenticator;
import org.calrarex.internal.protocol.security.EncryptionUtil;
import org.calrarex.internal.protocol.security.KeyRequest;
import org.calrarex.internal.protocol.security.credentials.Credentials;
import org.calrarex.internal.protocol.security.credentials.Identification;
import org.calrarex.internal.protocol.trp.SessionOperation;
import org.calrarex.internal.util.AsyncRunnable;
import org.calrarex.internal.util.BufferedPacket;
import org.calrarex.oal.DOF;
import org.calrarex.oal.DOFMarshalContext;
import org.calrarex.oal.DOFMarshalException;
import org.calrarex.oal.DOFObjectID;
import org.calrarex.oal.DOFOperation;
import org.calrarex.oal.DOFPacket;
import org.calrarex.oal.security.DOFPermission;
import org.calrarex.oal.security.DOFPermissionSet;
import org.calrarex.oal.security.DOFSecurityException;
import org.calrarex.oal.security.DOFSecurityMode;

public class KeyRequestOperation extends TEPOperation
{
	/**
	 * Command opcode for a rekey request; the unmarshalling constructor sets isRekey only for this
	 * value, and reads a domain OID right after it when the stack has no security mode.
	 */
	public static final short OPCODE_BEGIN 				= 0x11;
	/**
	 * Opcode for a request that is not a rekey, and also the opcode of every key response
	 * marshal() writes.
	 */
	public static final short OPCODE_AUGMENT 			= 0x01;
	/**
	 * Opcode for the stage-1 confirm command and for its ACK response.
	 */
	public static final short OPCODE_CONFIRM            = 0x21;

	private final OALCore core;
	private final ConnectionStack stack;

	/**
	 * Requested duration; it travels as one byte holding duration / 8, so it is truncated to a
	 * multiple of 8 (100 is sent as 12 and read back as 96), and it is 0 for non-rekey requests.
	 */
	private final short duration;
	/**
	 * Security mode for the key; on the responder it is the stack's existing mode or, if the stack
	 * has none, the one parsed from the request.
	 */
	private final SecurityModeLayer mode;
	private KeyRequest initiator;
	/**
	 * True for Begin requests; then processSessionResponse() installs a new key through
	 * mode.setKey and the response carries the key state.
	 */
	private final boolean isRekey;
	/**
	 * Set by the finalizer constructors for a confirm ACK; processResponse() completes on such a
	 * response without further checks.
	 */
	public final boolean isConfirmAck;
	/**
	 * True when the stack had no security mode yet; it decides whether the domain OID and stateID
	 * are written on the wire.
	 */
	private final boolean notSecure;

	private final DOFObjectID.Domain domain_id;

	private volatile KeyRequest responder;

	/**
	 * Encoded initiator section; i_offset and i_length locate the duration, mode and KeyRequest
	 * fields inside it, and the same range is handed to the session request.
	 */
	private byte[] initiatorBlob;
	private int i_offset, i_length;

	/**
	 * Responder, authentication and session blobs follow the same pattern of a packet copy plus
	 * the offset and length of the relevant fields; they are volatile as completion listeners
	 * write them and marshal() reads them.
	 */
	private volatile byte[] responderBlob;
	private volatile int r_offset, r_length;

	private volatile byte[] authBlob;
	private volatile int a_offset, a_length;

	private volatile byte[] sessionBlob;
	private volatile int s_offset, s_length;

	/**
	 * c_scope is the agreed outbound scope; i_scopes and r_scopes hold the initiator and responder
	 * scope lists, intersected with the outbound scope on the responder.
	 */
	private volatile OALSecurityScope c_scope;
	private volatile OALSecurityScopeList i_scopes, r_scopes;

	private volatile short grantedDuration;

	private volatile OALSecurityTicket i_ticket;
	/**
	 * confirmation is the 32-byte HMAC-SHA256 value compared on both sides; keyState is what
	 * mode.setKey returned for a rekey, or empty otherwise.
	 */
	private volatile byte[] sessionKey, keyState, confirmation;

	/**
	 * Mode layer used in the confirm stage, passed to AsyncPromoteKey and to the ACK response;
	 * null during the key exchange.
	 */
	private volatile SecurityModeLayer sm;

	/**
	 * State identifier from the TEP; written on the wire only when notSecure.
	 */
	private volatile int stateID = 0;

	/**
	 * 0 while exchanging the key request and response, 1 for the confirm command and its ACK;
	 * process() and marshal() branch on it.
	 */
	private volatile byte sessionStage = 0;

	public String getName()
	{
		return core.getName() + "'TEP.KeyRequestOp";
	}

	//Initiator
	public KeyRequestOperation(OALCore core, OALOperation.State state, OALChannel channel, DOFObjectID.Domain domain_id, SecurityModeLayer mode, KeyRequest initiator, Credentials credentials, DOFOperation.Control control)
	{
		//Initial Augment Request
		super(state, null, channel);
		this.core = core;
		stack = null;
		duration = 0;
		this.mode = mode;
		this.initiator = initiator;
		this.credentials = credentials;
		isRekey = false;
		isConfirmAck = false;
		notSecure = false;
		this.domain_id = domain_id;
		sm = null;

		if (DOF.Log.isLogTrace()) { DOF.Log.message("KeyRequestOperation", DOF.Log.Level.TRACE, "Initiator: Created new Augment session operation. notSecure: " + notSecure + " domain_id: " + domain_id + " initiator: " + initiator); }

		// Broadcast or attributed domain IDs are rejected here, before anything is marshalled.
		if (domain_id.isBroadcast() || domain_id.hasAttributes())
			throw new IllegalArgumentException("KeyRequestOperation: domainID.isBroadcast() || domainID.hasAttributes()");

		try
		{
			// Fields are written in reverse of the order the unmarshalling constructor reads them:
			// the duration byte written last is read first, then the mode, then the KeyRequest;
			// marks 1 and 0 bracket what is written so i_offset and i_length cover only these
			// fields.
			BufferedPacket packet = new BufferedPacket();
			packet.setMark(1, 0);
			this.initiator.marshal(DOFMarshalContext.COMMAND, null, packet);
			this.mode.marshal(DOFMarshalContext.COMMAND, null, packet);
			// An Augment request always encodes duration 0, which the responder requires for
			// non-rekey requests.
			packet.putByte(0);
			packet.setMark(0, 0);
			initiatorBlob = packet.readPacket();
			i_offset = packet.getMark(0);
			i_length = packet.getMark(1) - i_offset;
		}
		catch (Exception ex)
		{
			// If marshalling fails, the request goes out with an empty initiator section instead
			// of throwing.
			initiatorBlob = new byte[0];
			i_length = i_offset = 0;
		}

		if (control != null) { this.control = new DOFOperation.Control(control); }
	}

	//Initiator
	public KeyRequestOperation(OALCore core, OALOperation.State state, OALChannel channel, DOFObjectID.Domain domain_id, short duration, SecurityModeLayer mode, KeyRequest initiator, Credentials credentials, boolean notSecure, DOFOperation.Control control)
	{
		//Initial Rekey Request
		super(state, null, channel);
		this.core = core;
		stack = null;
		this.duration = duration;
		this.mode = mode;
		this.initiator = initiator;
		this.credentials = credentials;
		isRekey = true;
		isConfirmAck = false;
		this.notSecure = notSecure;
		this.domain_id = domain_id;
		sm = null;

		if (DOF.Log.isLogTrace()) { if (this.notSecure) { DOF.Log.message("KeyRequestOperation", DOF.Log.Level.TRACE, "Initiator: Created new Begin session operation. notSecure: " + this.notSecure + " duration: " + duration + " domain_id: " + domain_id + " mode: " + mode); } else { DOF.Log.message("KeyRequestOperation", DOF.Log.Level.TRACE, "Initiator: Created new Extend session operation. notSecure: " + this.notSecure + " duration: " + duration + " domain_id: " + domain_id + " mode: " + mode); }}

		if (domain_id.isBroadcast() || domain_id.hasAttributes())
			throw new IllegalArgumentException("KeyRequestOperation: domainID.isBroadcast() || domainID.hasAttributes()");

		try
		{
			BufferedPacket packet = new BufferedPacket();
			packet.setMark(1, 0);
			this.initiator.marshal(DOFMarshalContext.COMMAND, null, packet);
			this.mode.marshal(DOFMarshalContext.COMMAND, null, packet);
			// Duration is sent as duration / 8 in one byte; 240 becomes 30 and the responder
			// multiplies back to 240.
			packet.putByte(this.duration / 8);
			packet.setMark(0, 0);
			initiatorBlob = packet.readPacket();
			i_offset = packet.getMark(0);
			i_length = packet.getMark(1) - i_offset;
		}
		catch (Exception ex)
		{
			initiatorBlob = new byte[0];
			i_length = i_offset = 0;
		}

		if (control != null) { this.control = new DOFOperation.Control(control); }
	}

	//Responder
	public KeyRequestOperation(OALCore core, OALOperation.State state, KeyRequestOperation operation, byte[] keyState, int stateID, boolean notSecure)
	{
		super(state, operation.tep, null);
		this.core = core;
		stack = null;

		duration = operation.duration;
		mode = operation.mode;
		initiator = operation.initiator;
		isRekey = operation.isRekey;
		isConfirmAck = false;
		this.notSecure = notSecure;
		domain_id = operation.domain_id;
		sm = null;

		if (DOF.Log.isLogTrace()) { if (this.notSecure) { DOF.Log.message("KeyRequestOperation", DOF.Log.Level.TRACE, "Responder: Created Begin session operation response. notSecure: " + this.notSecure + " duration: " + duration + " domain_id: " + domain_id + " mode: " + mode); } else { DOF.Log.message("KeyRequestOperation", DOF.Log.Level.TRACE, "Responder: Created Extend or Augment session operation response. Rekey: " + isRekey + " notSecure: " + this.notSecure + " duration: " + duration + " domain_id: " + domain_id + " mode: " + mode); }}

		// Copies the negotiated results from the working operation so marshal() can write the
		// response, and marks this copy complete at once; sessionBlob is not copied because
		// marshal() builds it from keyState and stateID.
		this.keyState = keyState;
		this.stateID = stateID;
		this.i_ticket = operation.i_ticket;
		this.grantedDuration = operation.grantedDuration;
		this.c_scope = operation.c_scope;
		this.responder = operation.responder;
		this.responderBlob = operation.responderBlob;
		this.r_offset = operation.r_offset;
		this.r_length = operation.r_length;
		this.authBlob = operation.authBlob;
		this.a_offset = operation.a_offset;
		this.a_length = operation.a_length;
		this.i_scopes = operation.i_scopes;
		this.r_scopes = operation.r_scopes;
		this.sessionKey = operation.sessionKey;

		setComplete();
	}

	//Responder
	public KeyRequestOperation(OALCore core, OALOperation.State state, ConnectionStack stack, TEP tep, DOFObjectID.Domain domain_id, DOFMarshalContext context, Object internal, BufferedPacket packet) throws DOFMarshalException
	{
		super(state, tep, null);
		this.core = core;
		this.stack = stack;
		sm = null;
		isConfirmAck = false;
		// Here notSecure comes from the local stack, not from anything the sender wrote.
		notSecure = this.stack.getSecurityMode() == null;

		// The opcode is the first byte read; marshal() writes it last.
		int code = packet.getByte();

		if (getState().isCommand())
		{
			if (code == OPCODE_BEGIN)
			{
				if (notSecure)
				{
					//Receiving a new begin request
					this.domain_id = DOFObjectID.Domain.create(packet.getOID());
				}
				else
					this.domain_id = domain_id;

				isRekey = true;

				if (DOF.Log.isLogTrace())
				{
					if (notSecure)
						{ DOF.Log.message("KeyRequestOperation", DOF.Log.Level.TRACE, "Responder: received Begin session operation. notSecure: " + notSecure + " domain_id: " + this.domain_id); }

					if (!notSecure)
						{ DOF.Log.message("KeyRequestOperation", DOF.Log.Level.TRACE, "Responder: received Begin session (Rekey) operation. notSecure: " + notSecure + " domain_id: " + this.domain_id); }
				}
			}
			else
			{
				this.domain_id = domain_id;
				isRekey = false;

				if (DOF.Log.isLogTrace())
				{
					if (notSecure)
						{ DOF.Log.message("KeyRequestOperation", DOF.Log.Level.TRACE, "Responder: received Augment session operation. notSecure: " + notSecure + " domain_id: " + this.domain_id); }
				}
			}

			// readBuffer keeps a copy of the remaining bytes; the front buffer size before and
			// after parsing gives i_offset and i_length, the exact span of duration, mode and
			// KeyRequest.
			initiatorBlob = packet.readBuffer();
			i_offset = packet.getFrontBufferSize();

			duration = (short) (packet.getByte() * 8);

			// A non-rekey request must carry duration 0.
			if (!isRekey && duration != 0)
				throw new DOFMarshalException("KeyRequestOperation unmarshal failed: !isRekey && duration != 0", null);

			// The mode's leading bytes are peeked at offsets 0 and 1: the first must be 2, and the
			// next short is the id handed to the factory.
			int mCode = packet.readByte(0);

			if (mCode != 2)
				throw new DOFMarshalException("KeyRequestOperation unmarshal failed: code != DefaultESP.CODE_MODE", null);

			short sm_id = (short) packet.readShort(1);

			try
			{
				DOFSecurityMode sm = this.stack.factory.getSecurityMode(sm_id, context, null, packet);

				// The factory is called either way, but its result is used, and initialised
				// against this stack, only when the stack has no mode yet.
				if (this.stack.getSecurityMode() == null)
				{
					mode = (SecurityModeLayer) sm;
					mode.init(this.stack);
				}
				else
					mode = this.stack.getSecurityMode();
			}
			catch (Exception ex)
			{
				throw new DOFMarshalException("KeyRequestOperation unmarshal failed: mode unmarshal failed", ex);
			}

			initiator = new KeyRequest(context, this.domain_id, packet);

			// On a shared connection the peer credential is recorded as soon as the request is
			// parsed.
			if (stack.sharedConnection != null)
			{
				Identification ident = initiator.getCredentials();
				stack.sharedConnection.setPeerCredential(ident);
			}

			i_length = packet.getFrontBufferSize() - i_offset;
		}
		else
		{
			// Response path: the local request is looked up by this response's operation ID.
			OALOperation operation = this.core.getOperation(state.getOperationID());

			// No local request with this ID: fields get empty values, grantedDuration becomes -1,
			// and parsing stops.
			if (operation == null)
			{
				//This is a failed operation response
				isRekey = false;
				mode = null;
				duration = 0;
				this.domain_id = null;
				grantedDuration = -1;

				return;
			}

			// isRekey is taken from the local request, since the response bytes do not encode it.
			isRekey = ((KeyRequestOperation) operation).isRekey();

			if (DOF.Log.isLogTrace()) { if (notSecure) DOF.Log.message("KeyRequestOperation", DOF.Log.Level.TRACE, "Initiator: received Begin session operation response. notSecure: " + notSecure); }
			if (DOF.Log.isLogTrace()) { if (!notSecure) DOF.Log.message("KeyRequestOperation", DOF.Log.Level.TRACE, "Initiator: received Begin session (Rekey) operation response. notSecure: " + notSecure); }

			// Reads in reverse of marshal()'s response: ticket, 32-byte confirmation, session
			// section, responder section, then authentication section.
			i_ticket = new OALSecurityTicket(context, null, packet);

			duration = 0;
			this.domain_id = domain_id;
			mode = null;
			initiator = null;
			confirmation = packet.getByteArray(32);

			sessionBlob = packet.readBuffer();
			s_offset = packet.getFrontBufferSize();
			// stateID appears only when notSecure and keyState only for a rekey; keyState is
			// preceded by its length as a compressed short.
			if (notSecure)
				stateID = packet.getCompressedLong();

			if (isRekey)
				keyState = packet.getByteArray(packet.getCompressedShort());

			s_length = packet.getFrontBufferSize() - s_offset;

			responderBlob = packet.readBuffer();
			r_offset = packet.getFrontBufferSize();

			responder = new KeyRequest(DOFMarshalContext.COMMAND, this.domain_id, packet);

			if (stack.sharedConnection != null)
			{
				Identification ident = responder.getCredentials();
				stack.sharedConnection.setPeerCredential(ident);
			}

			r_length = packet.getFrontBufferSize() - r_offset;

			authBlob = packet.readBuffer();
			a_offset = packet.getFrontBufferSize();

			// grantedDuration uses the same one-byte /8 encoding as the request duration.
			grantedDuration = (short) (packet.getByte() * 8);
			c_scope = core.globalFactory.createSecurityScope(core, null, context, null, packet);
			i_scopes = new OALSecurityScopeList(core, null, context, c_scope, packet);
			r_scopes = new OALSecurityScopeList(core, null, context, c_scope, packet);
			// a_length spans grantedDuration and the three scope encodings.
			a_length = packet.getFrontBufferSize() - a_offset;
		}
	}

	//Initializer
	public KeyRequestOperation(OALCore core, OALOperation.State state, OALChannel channel, SecurityModeLayer mode, byte[] keyState, byte[] confirmation, boolean isRekey, DOFOperation.Control control)
	{
		super(state, null, channel);
		this.core = core;
		stack = null;

		duration = 0;
		this.mode = null;
		initiator = null;
		this.isRekey = isRekey;
		isConfirmAck = false;
		notSecure = false;
		domain_id = null;

		// Confirm command on the initiator: starts at stage 1 and carries the confirmation, the
		// key state and the mode layer later passed to AsyncPromoteKey.
		this.keyState = keyState;
		this.confirmation = confirmation;
		this.sm = mode;
		sessionStage = 1;

		if (DOF.Log.isLogTrace()) { DOF.Log.message("KeyRequestOperation", DOF.Log.Level.TRACE, "Initiator: Created new confirm operation. Rekey: " + this.isRekey); }

		if (control != null) { this.control = new DOFOperation.Control(control); }
	}

	//Finalizer
	public KeyRequestOperation(KeyRequestOperation operation, OALOperation.State state, OALChannel channel, SecurityModeLayer mode, DOFOperation.Control control)
	{
		super(state, operation.tep, channel);
		this.core = operation.core;
		stack = operation.stack;

		// Builds the confirm ACK response at stage 1 with isConfirmAck set, so marshal() writes
		// only OPCODE_CONFIRM.
		duration = 0;
		this.mode = operation.mode;
		initiator = operation.initiator;
		isRekey = false;
		isConfirmAck = true;
		notSecure = operation.notSecure;
		domain_id = operation.domain_id;
		this.sm = mode;
		sessionStage = 1;
		grantedDuration = operation.grantedDuration;
		stateID = operation.stateID;

		if (DOF.Log.isLogTrace()) { DOF.Log.message("KeyRequestOperation", DOF.Log.Level.TRACE, "Responder: Created new confirm ACK response operation. Rekey: " + this.isRekey); }

		if (control != null) { this.control = new DOFOperation.Control(control); }
	}

	//Finalizer
	public KeyRequestOperation(OALCore core, OALOperation.State state, ConnectionStack stack, TEP tep, DOFMarshalContext context, Object internal, BufferedPacket packet, boolean isRekey) throws DOFMarshalException
	{
		super(state, tep, null);
		this.core = core;
		this.stack = stack;

		duration = 0;
		mode = stack.getSecurityMode();
		initiator = null;
		notSecure = mode == null;
		this.isRekey = isRekey;
		domain_id = null;
		keyState = null;

		// Consumes the opcode byte without checking it.
		packet.getByte();

		// A confirm command carries the 32-byte confirmation; any other context is taken as the
		// ACK.
		if (context == DOFMarshalContext.COMMAND)
		{
			confirmation = packet.getByteArray(32);
			isConfirmAck = false;
		}
		else
			isConfirmAck = true;

		sm = null;
		sessionStage = 1;

		if (DOF.Log.isLogTrace()) { DOF.Log.message("KeyRequestOperation", DOF.Log.Level.TRACE, "Responder: received confirm operation. Rekey: " + this.isRekey + " notSecure: " + notSecure); }
	}

	/**
	 * First listener of the responder chain, run when the credential resolution started in
	 * beginProcess() finishes.
	 */
	private class AsyncResolveCompleteObtainSID implements CompleteListener
	{
		private final Credentials credential;

		public AsyncResolveCompleteObtainSID(Credentials credential)
		{
			this.credential = credential;
		}

		@Override
		public void complete(OALOperation operation, Exception exception)
		{
			try
			{
				// Rethrowing sends a resolve failure down the same reject path as a local error.
				if (exception != null)
					throw exception;

				core.getDomainStore().registerCredentials(credential, stack.sharedConnection);

				if (stack.sharedConnection != null)
					stack.sharedConnection.setCredential(credential);

				tep.setCredentials(credential);
				// Obtaining the secure SID is asynchronous; the chain continues in
				// AsyncSIDObtainedSendSession.
				tep.beginObtainSecureSID(credential, new AsyncSIDObtainedSendSession(credential));
			}
			catch (Exception ex)
			{
				if (DOF.Log.isLogError()) { DOF.Log.message("KeyRequestOperation", DOF.Log.Level.ERROR, "Resolve failed with exception " + ex, ex); }

				// Every failure here answers with reject code 133 and completes the operation.
				respond(new RejectOperation(getState().asResponse(), 133));
				asyncSetComplete();
			}
		}
	}

	/**
	 * Second listener: builds the responder KeyRequest and starts the SessionOperation whose
	 * response processSessionResponse() reads.
	 */
	private class AsyncSIDObtainedSendSession implements CompleteListener
	{
		private final Credentials credential;

		AsyncSIDObtainedSendSession(Credentials credential)
		{
			this.credential = credential;
		}

		@Override
		public void complete(OALOperation operation, Exception exception)
		{
			// Responder permissions are the complement of what the initiator asked for plus an IAm
			// permission for the stack's secure SID, then passed through tep.removeDisallowed.
			DOFPermissionSet pset = new DOFPermissionSet.Builder(initiator.getPermissions().getComplement()).addPermission(new DOFPermission.IAm(stack.getSecureSID())).build();

			pset = tep.removeDisallowed(pset);

			// The responder nonce is 8 random bytes; the confirmation code later left-pads it to
			// 16.
			responder = new KeyRequest(EncryptionUtil.createRandomNonce(8), credential.getIdentification(), pset);

			if (responder == null)
			{
				respond(new RejectOperation(getState().asResponse(), 133));
				asyncSetComplete();
				return;
			}

			Authenticator.SessionRequest request = new Authenticator.SessionRequest();

			BufferedPacket packet = new BufferedPacket();

			// The mode is encoded into a scratch packet only to obtain its bytes for the session
			// request; failure rejects with code 130.
			try{mode.marshal(DOFMarshalContext.COMMAND, null, packet);}
			catch (DOFMarshalException e){
				respond(new RejectOperation(getState().asResponse(), 130));
				asyncSetComplete(); return;}

			request.duration = duration;
			request.mode = packet.getByteArray(packet.length());
			request.initiator = initiator;
			request.I = initiatorBlob;
			request.i_length = i_length;
			request.i_offset = i_offset;
			request.responder = responder;

			// request.duration above read the field; this local shadows it and holds the remaining
			// time used for the SessionOperation's state.
			int duration = getState().getTimeRemaining(false);

			// The session runs on the target processor if one is set, otherwise on the processor
			// of the request's source.
			OperationProcessor processor = target;if (processor == null) processor = getState().getSource().getOperationProcessor();

			OALOperation.State state = new State(core, new OALCore.EmptyOperationSource(), core.createOperationID(), duration);

			SessionOperation op = new SessionOperation(state, request, credential, processor);
			op.setCompleteListener(new AsyncSessionCompleteSendResponse(credential));
			core.process(op);
		}
	}

	/**
	 * Third listener: checks that the finished operation is exactly a SessionOperation and passes
	 * its request and response on.
	 */
	private class AsyncSessionCompleteSendResponse implements CompleteListener
	{
		private final Credentials credential;

		AsyncSessionCompleteSendResponse(Credentials credential)
		{
			this.credential = credential;
		}

		@Override
		public void complete(OALOperation operation, Exception exception)
		{
			try
			{
				if (exception != null)
					throw exception;

				if (operation.getClass() != SessionOperation.class)
					throw new Exception("operation.getClass() != SessionOperation.class");

				SessionOperation op = (SessionOperation) operation;
				processSessionResponse(op.getSessionRequest(), op.getSessionResponse(), credential);
			}
			catch (Exception ex)
			{
				if (DOF.Log.isLogError()) { DOF.Log.message("KeyRequestOperation", DOF.Log.Level.ERROR, "Session failed with exception " + ex, ex); }

				respond(new RejectOperation(getState().asResponse(), 133));
				asyncSetComplete();
			}
		}
	}

	/**
	 * Post-send step for a rekey confirm: promotes the key state in the mode layer with a disable
	 * delay of 0 once the confirm has been sent.
	 */
	private static class AsyncPromoteKey implements Runnable
	{
		private final SecurityModeLayer sm;
		private final byte[] keyState;
		private final short maxSecsDisableDelay;

		public AsyncPromoteKey(SecurityModeLayer sm, byte[] keyState, short maxSecsDisableDelay)
		{
			this.sm 				= sm;
			this.keyState 			= keyState;
			this.maxSecsDisableDelay= maxSecsDisableDelay;
		}

		@Override
		public void run()
		{
			sm.promoteKey(keyState, maxSecsDisableDelay);
		}
	}

	/**
	 * Post-send step for a rekey response, run in this order: give the TEP its security mode, send
	 * the finalized state, then open it with the granted duration and stateID.
	 */
	private static class AsyncSendStateFinalized implements Runnable
	{
		private final TEP tep;
		private final SecurityModeLayer sm;
		private final boolean isRekey;
		private final int grantedDuration;
		private final int stateID;

		public AsyncSendStateFinalized(TEP tep, SecurityModeLayer sm, boolean isRekey, int grantedDuration, int stateID)
		{
			this.tep 				= tep;this.sm = sm;
			this.isRekey 			= isRekey;
			this.grantedDuration	= grantedDuration;
			this.stateID 			= stateID;
		}

		@Override
		public void run()
		{
			tep.setSecurityMode(sm);

			tep.sendStateFinalized(isRekey);

			tep.open(grantedDuration, stateID);
		}
	}

	/**
	 * Stores the session results for marshal(), installs a new key on rekeys, records permissions
	 * on the TEP and replies.
	 */
	private void processSessionResponse(Authenticator.SessionRequest sac_request, Authenticator.SessionResponse sac_response, Credentials credential) throws DOFSecurityException
	{
		i_ticket = sac_response.initiator;
		grantedDuration = sac_response.granted;
		c_scope = sac_response.c_securityScope;
		responderBlob = sac_request.R;
		r_offset = sac_request.r_offset;
		r_length = sac_request.r_length;
		authBlob = sac_response.A;
		a_offset = sac_response.a_offset;
		a_length = sac_response.a_length;
		i_scopes = sac_response.i_securityScopes;
		r_scopes = sac_response.r_securityScopes;
		// The session key is taken from the responder ticket using the credential's shared secret.
		sessionKey = sac_response.responder.getSessionKey(credential.getSharedSecret());

		// A rekey installs the session key in the mode now and keeps the returned key state for
		// the response; other requests send an empty key state.
		if (isRekey)
			keyState = mode.setKey(sessionKey);
		else
			keyState = new byte[0];

		// An agreed scope without IDs ends the exchange with reject code 133.
		if (!c_scope.hasIDs())
		{
			respond(new RejectOperation(getState().asResponse(), 133));
			asyncSetComplete();
			return;
		}

		// setOutboundScope must come before the two intersections below, which read the TEP's
		// outbound scope.
		stateID = tep.getStateID();
		tep.setOutboundScope(c_scope);
		stack.setKeyState(keyState);

		i_scopes = i_scopes.intersectWith(tep.getOutboundScope());
		r_scopes = r_scopes.intersectWith(tep.getOutboundScope());

		//Add the sent permissions with the agreed c_scope to TEP permission set

		if (isRekey)
		{
			if (stack.isInbound)
			{
				//Receiving a rekey request
				sac_request.initiator.getPermissions();
			}

			// Permissions are filed under the next key period when the current mode is ready,
			// wrapping at 8: period 3 becomes 4 and period 7 becomes 0; with no mode the period is
			// 0.
			byte currentPeriod = 0;
			if (tep.getSecurityMode() != null)
			{
				currentPeriod = tep.getSecurityMode().getCurrentKeyPeriod();
				if (tep.getSecurityMode().isReady())
				{
					++currentPeriod;
					if (currentPeriod >= 8) currentPeriod = 0;
				}
			}

			stack.resetConnectTime();

			// Initiator permissions are added as inbound and responder permissions as outbound,
			// each limited to its own scope list.
			ScopedPermissionList iRemoteSP = ScopedPermissionList.create(sac_request.initiator.getPermissions(), i_scopes);
			ScopedPermissionList iLocalSP = ScopedPermissionList.create(sac_request.responder.getPermissions(), r_scopes);

			tep.addInboundPermissions(currentPeriod, iRemoteSP);
			tep.addOutboundPermissions(currentPeriod, iLocalSP);
		}
		else
		{
			// Non-rekey requests add permissions without a key period.
			ScopedPermissionList iRemoteSP = ScopedPermissionList.create(sac_request.initiator.getPermissions(), i_scopes);
			ScopedPermissionList iLocalSP = ScopedPermissionList.create(sac_request.responder.getPermissions(), r_scopes);

			tep.addInboundPermissions(iRemoteSP);
			tep.addOutboundPermissions(iLocalSP);
		}

		// The reply is a responder-constructor copy whose notSecure is true while the TEP is not
		// yet complete, which decides whether stateID is written.
		respond(new KeyRequestOperation(core, getState().asResponse(getState().getActualSecurity()), this, keyState, stateID, !tep.isComplete()));
	}

	@Override
	public void process()
	{
		// Stage 0 starts the responder chain; stage 1 checks a received confirm command.
		if (getSessionStage() == 0)
		{
			beginProcess();
			return;
		}

		//Stage 1 response

		//Validate confirmation hash, send NOOP DOF control or ACK
		byte[] expectedConfirm = tep.getExpectedConfirmation(getState().getOperationID());

		// The expected value was stored by marshal() when the response was sent, keyed by
		// operation ID; a mismatch closes the TEP and completes without a reply.
		if (!Arrays.equals(expectedConfirm, confirmation))
		{
			tep.close(new AuthenticationException(805306495, "Confirmation invalid."));
			setComplete();
			return;
		}
		else
		{
			// On a match the stored value is removed before the TEP records the finalized state.
			tep.removeExpectedConfirmation(getState().getOperationID());
			tep.receiveStateFinalized(isRekey);
		}

		// The reply is sent from the auth thread pool, not from the caller's thread.
		core.getAuthThreadPool().submit(new AsyncRunnable()
		{
			@Override
			public void run()
			{

				DOFOperation.Control control = null;

				// Datagram stacks give the ACK a control with DATAGRAM_RETRY_PERIOD as its retry
				// period.
				if (stack.isDatagram)
				{
					control = new DOFOperation.Control();
					control.setRetryPeriod(DATAGRAM_RETRY_PERIOD);
				}

				// The first confirm handled on this TEP is answered with an application packet
				// instead of an ACK; later ones get the finalizer ACK. An exception from sendApp
				// is dropped and the operation still completes.
				if (!tep.hasSentNoOp())
				{
					tep.setSentNoOp();
					PacketData pd = new PacketData(null);
					pd.raw = new BufferedPacket(96, 80);
					pd.appVersion = 128;
					try{
					stack.sendApp(pd);
					}catch(Exception e){}
				}
				else
					respond(new KeyRequestOperation(KeyRequestOperation.this, getState().asResponse(getState().getActualSecurity()), stack.sharedConnection, sm, control));

				setComplete();
			}

			@Override
			public String getName()
			{
				return core.getName() + "-KeyRequestOperation.process";
			}
		});


	}

	private void beginProcess()
	{
		try
		{
			// Picks local responder credentials for the initiator's request; none leads to the
			// reject below.
			Credentials credential = tep.getResponder(initiator);

			if (credential == null)
				throw new AuthenticationException(400, "No responder credentials");

			// Resolution runs asynchronously with a 30000 timeout; the chain resumes in
			// AsyncResolveCompleteObtainSID.
			credential.beginResolve(core, stack.sharedConnection, 30000, new AsyncResolveCompleteObtainSID(credential));
		}
		catch (Exception ex)
		{
			respond(new RejectOperation(getState().asResponse(), 133));
			asyncSetComplete();
		}
	}

	@Override
	protected void setState(OALOperation operation)
	{
		super.setState(operation);

		// Carries stage and confirmation over from another KeyRequestOperation so a state update
		// does not reset them.
		if (operation instanceof KeyRequestOperation)
		{
			KeyRequestOperation op = (KeyRequestOperation) operation;
			sessionStage = op.sessionStage;
			confirmation = op.confirmation;
		}
	}

	public byte[] getSessionKey() { return sessionKey; }

	public byte[] getSessionState() { return keyState; }

	public KeyRequest getInitiatorRequest() { return initiator; }

	public KeyRequest getResponderRequest() { return responder; }

	public OALSecurityScope getInboundScope(DOFPermission permission) { return null; }

	public OALSecurityScope getOutboundScope()
	{
		return c_scope;
	}

	public OALSecurityScopeList getInitiatorScopeList()
	{
		return i_scopes;
	}

	public OALSecurityScopeList getResponderScopeList()
	{
		return r_scopes;
	}

	/**
	 * Returns the granted duration as decoded, or -1 after a response with no matching request.
	 */
	public int getGrantMinutes()
	{
		return grantedDuration;
	}

	public int getStateID()
	{
		return stateID;
	}

	public boolean isRekey() { return isRekey; }

	public int getRemoteDomainIdentifier() { return -1; }

	public void setConfirmation(byte[] confirmation)
	{
		this.confirmation = confirmation;
	}

	public void setSecurityModeLayer(SecurityModeLayer securityMode)
	{
		this.sm = securityMode;
	}

	public void setKeyState(byte[] keyState)
	{
		this.keyState = keyState;
	}

	public void setSessionStage(byte sessionStage)
	{
		this.sessionStage = sessionStage;
	}

	public byte getSessionStage()
	{
		return sessionStage;
	}

	@Override
	public void processResponse(TEPOperation response)
	{
		try
		{
			if (response.getClass() == KeyRequestOperation.class)
			{
				//Process the response locally and set locally complete

				KeyRequestOperation op = (KeyRequestOperation)response;

				// An ACK to the confirm command just completes the initiator.
				if (op.isConfirmAck)
				{
					this.asyncSetComplete();
					return;
				}

				i_ticket = op.i_ticket;
				grantedDuration = op.grantedDuration;
				c_scope = op.c_scope;

				// stateID and keyState are taken only under the same conditions that put them on
				// the wire.
				if (notSecure)
				{
					stateID = op.stateID;
				}

				if(isRekey)
				{
					keyState = op.keyState;
				}

				// The initiator opens the session key from its ticket with its own credentials'
				// shared secret.
				sessionKey = i_ticket.getSessionKey(credentials.getSharedSecret());

				responder = op.responder;
				sessionBlob = op.sessionBlob;
				s_offset = op.s_offset; s_length = op.s_length;
				responderBlob = op.responderBlob;
				r_offset = op.r_offset; r_length = op.r_length;
				authBlob = op.authBlob;
				a_offset = op.a_offset; a_length = op.a_length;
				i_scopes = op.i_scopes;
				r_scopes = op.r_scopes;
				i_ticket = op.i_ticket;

				//Can perform confirm here
				byte[] iNonce = new byte[16];
				// Nonces are right-aligned in 16 zeroed bytes; an 8-byte nonce fills bytes 8 to
				// 15.
				System.arraycopy(initiator.getNonce(), 0, iNonce, iNonce.length - initiator.getNonce().length, initiator.getNonce().length);
				byte[] rNonce = new byte[16];
				System.arraycopy(responder.getNonce(), 0, rNonce, rNonce.length - responder.getNonce().length, responder.getNonce().length);

				// The HMAC covers both padded nonces, the response's session section and the
				// responder identity bytes, the same inputs marshal() used; any difference ends in
				// reject code 133.
				confirmation = EncryptionUtil.hmac_SHA256(sessionKey, null
						,iNonce, 0, 16
						,rNonce, 0, 16
						,sessionBlob, s_offset, s_length
						,responder.getCredentials().getIdentity().getBytes());

				byte[] rConf =  op.confirmation;

				if (!Arrays.equals(confirmation, rConf))
					throw new DOFSecurityException(400);
			}
			else if (response.getClass() == RejectOperation.class && isRekey)
			{
				// A rejected rekey marks the rekey failed and closes a TEP that is not complete
				// yet; the reject is still passed on below.
				TEP tep = this.tep != null ? this.tep : response.tep;

				if (tep != null)
				{
					tep.rekeyFailed();
					if (!tep.isComplete())
						tep.close(new DOFSecurityException(400));
				}
			}

			// Checked responses and rejects are both forwarded to the caller.
			respond(response);
		}
		catch (DOFSecurityException ex)
		{
			respond(new RejectOperation(getState().asResponse(), 133));
		}

		// Only streaming stacks complete here; the stack is read from the response's TEP cast to
		// DefaultTEP.
		if (((DefaultTEP)response.tep).getStack().isStreaming)
			asyncSetComplete();
	}

	@Override
	public void marshal(DOFMarshalContext context, Object internal, DOFPacket packet) throws DOFMarshalException
	{
		BufferedPacket obuf = (BufferedPacket) packet;
		PacketData pd = (PacketData) internal;

		// Writes in reverse of reading order, so the opcode is put last because the receiver reads
		// it first.
		if (context == DOFMarshalContext.COMMAND)
		{
			// Stage 1 command: confirmation then OPCODE_CONFIRM; a rekey also queues
			// AsyncPromoteKey to run after sending.
			if (getSessionStage() > 0)
			{
				//Post session
				obuf.putByteArray(confirmation);
				if (isRekey)
				{
					pd.setPostSendRunnable(new AsyncPromoteKey(sm, keyState, (short) 0));
				}

				obuf.putByte(OPCODE_CONFIRM);
			}
			else
			{
				// Stage 0 resends the stored initiator section; a notSecure Begin adds the domain
				// OID the responder reads right after the opcode.
				obuf.putByteArray(initiatorBlob,i_offset,i_length);

				if (isRekey)
				{
					if (notSecure)
						obuf.putOID(domain_id);

					obuf.putByte(OPCODE_BEGIN);
				}
				else
					obuf.putByte(OPCODE_AUGMENT);
			}
		}
		else
		{
			// An ACK consists of the opcode alone.
			if (isConfirmAck)
			{
				obuf.putByte(OPCODE_CONFIRM);
				return;
			}

			obuf.putByteArray(authBlob, a_offset, a_length);

			obuf.putByteArray(responderBlob, r_offset, r_length);

			// Marks 5 and 4 bracket the key state and stateID, so sessionBlob, s_offset and
			// s_length cover exactly what the initiator reads as its session section and what the
			// HMAC below hashes.
			obuf.setMark(5, 0);
			if (isRekey)
			{
				obuf.putByteArray(keyState);
				// The length goes after the bytes so the receiver reads it first.
				obuf.putCompressedShort((short)keyState.length);
			}
			if (notSecure)
				obuf.putCompressedLong(stateID);

			obuf.setMark(4, 0);

			sessionBlob = obuf.readPacket();

			s_offset = obuf.getMark(4);
			s_length = obuf.getMark(5) - s_offset;

			byte[] iNonce = new byte[16];
			System.arraycopy(initiator.getNonce(), 0, iNonce, iNonce.length - initiator.getNonce().length, initiator.getNonce().length);
			byte[] rNonce = new byte[16];
			System.arraycopy(responder.getNonce(), 0, rNonce, rNonce.length - responder.getNonce().length, responder.getNonce().length);

			confirmation = EncryptionUtil.hmac_SHA256(sessionKey, null
					,iNonce, 0, 16
					,rNonce, 0, 16
					,sessionBlob, s_offset, s_length
					,responder.getCredentials().getIdentity().getBytes());

			// The confirmation goes on the wire; then a second HMAC over only the padded nonces is
			// stored in the TEP under this operation ID for process() to compare with the later
			// confirm command.
			obuf.putByteArray(confirmation);

			//Local confirmation, save for comparison and removal from storage
			tep.setExpectedConfirmation(getState().getOperationID(), EncryptionUtil.hmac_SHA256(sessionKey, null
					,iNonce, 0, 16
					,rNonce, 0, 16
					,null, 0, 0
					,null));

			// The ticket is written after the confirmation so the initiator reads it first.
			i_ticket.marshal(context, null, obuf);

			// For a rekey, AsyncSendStateFinalized runs only after this response is sent.
			if (isRekey)
				pd.setPostSendRunnable(new AsyncSendStateFinalized(tep, mode, true, grantedDuration, stateID));

			obuf.putByte(OPCODE_AUGMENT);
		}
	}

	/**
	 * Initiator credentials; processResponse() uses their shared secret to open the session key,
	 * and the responder constructors leave them unset.
	 */
	private Credentials credentials;
	/**
	 * Retry period given to the confirm ACK on datagram stacks.
	 */
	private static final int DATAGRAM_RETRY_PERIOD = 3000;
}
