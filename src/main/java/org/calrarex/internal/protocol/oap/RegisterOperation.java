/*
 * Implements the register operation, through which a requester subscribes to one event item of an
 * interface on an object and providers answer with their current event sequence. A command is
 * built locally or unmarshalled from a packet, routed by update, and handled at each provider
 * object in doProcess. doProcess calls the provider's register callback once per object, and that
 * callback answers through a ProviderListener that builds response operations. On the requester
 * side, responses pass through doProcess again, where per-provider sequence numbers in
 * acceptedSequence drop stale or duplicate events before the EventOperationListener is told. Route
 * data is added on creation and retry and for each multicast responder, and removed once in
 * setComplete.
 */
package org.calrarex.internal.protocol.oap;

import java.util.HashMap;
import java.util.Map;

import org.calrarex.internal.core.CallbackHandling;
import org.calrarex.internal.core.OALObject;
import org.calrarex.internal.core.OALOperation;
import org.calrarex.internal.core.OALProviderInfo;
import org.calrarex.internal.core.OALRequest;
import org.calrarex.internal.protocol.PacketData;
import org.calrarex.internal.util.AsyncRunnable;
import org.calrarex.internal.util.BufferedPacket;
import org.calrarex.oal.DOF;
import org.calrarex.oal.DOFErrorException;
import org.calrarex.oal.DOFException;
import org.calrarex.oal.DOFInterface;
import org.calrarex.oal.DOFInterfaceID;
import org.calrarex.oal.DOFMarshalContext;
import org.calrarex.oal.DOFMarshalException;
import org.calrarex.oal.DOFObject;
import org.calrarex.oal.DOFObjectID;
import org.calrarex.oal.DOFOperation;
import org.calrarex.oal.DOFPacket;
import org.calrarex.oal.DOFProviderException;
import org.calrarex.oal.DOFRequest;
import org.calrarex.oal.DOFType;
import org.calrarex.oal.security.DOFPermission;

/**
 * Extendible relationship operation that acts as command, as response, and as creator of exception
 * responses for the protocol layer.
 */
public class RegisterOperation extends OALOperation.RelationshipOperation implements
		DOFOperation.Register, OAPOperation.ExceptionResponseCreator {
	
	/**
	 * Stored in the low bits of each flags byte written by marshal; 0x19 sets bits 0, 3 and 4, so
	 * it does not overlap the control/provider flag 32 or the alias-length bits 192.
	 */
	public static final short OPCODE = 0x19;
	
	/**
	 * Builds a response whose body is already-marshalled exception data; marshal copies
	 * exception_wire verbatim and skips the sequence and provider fields.
	 */
	public RegisterOperation(final OALOperation.State state, final BufferedPacket exception_wire) {
		// No scope or marshal data is passed, since this response is only written back.
		super(state, null, null);
		
		isExtendible = true;
		
		bindingMonitor = new Object();
		completeMonitor = new Object();
		cacheMonitor = new Object();
		providerRegisterCalledObjects = new HashMap<>();
		acceptedSequence = new HashMap<>();
		eventMonitor = new Object();
		sequence = 0;
		
		this.exception_wire = exception_wire;
		
		object = null;
		event = null;
		providerID = null;
		itemID = 0;
		iid = null;
		oid = null;
		eventTypes = null;
		operationListener = null;
		packetData = null;
	}
	
	/**
	 * Handed to the provider's register and registerComplete callbacks so the provider can answer
	 * the command; each answer becomes a response RegisterOperation sent through the command's
	 * respond.
	 */
	private final static class ProviderListener extends OALRequest implements DOFRequest.Register {
		
		private final RegisterOperation operation;
		private final OALObject oalObject;
		
		ProviderListener(final RegisterOperation operation, final OALObject oalObject) {
			super(operation.packetData, operation, oalObject.core);
			
			this.operation = operation;
			this.oalObject = oalObject;
		}
		
		@Override
		public void respond() {
			// Stays 0 when the object no longer provides the command's interface, so the response
			// still goes out with sequence 0.
			int responseSeq = 0;
			
			final ProvideOperation po = oalObject.getProvider(operation.iid);
			if (po != null) responseSeq = po.getEventSequence(operation.itemID);
			
			operation.respond(new RegisterOperation(operation.packetData, oalObject, responseSeq,
					operation.getState().asResponse(), null));
		}
		
		@Override
		public void respond(final DOFProviderException exception) {
			if (exception == null) {
				throw new IllegalArgumentException("respond: exception == null");
			}
			
			// The provider's current sequence for this event item is sent even with an exception,
			// so the requester can track it.
			int responseSeq = 0;
			
			final ProvideOperation po = oalObject.getProvider(operation.iid);
			if (po != null) responseSeq = po.getEventSequence(operation.itemID);
			
			try {
				// The exception's values are run through the command's data transform first; if
				// that fails, the provider's exception is replaced by error 10 and not sent.
				oalObject.core.globalFactory.getProviderExceptionValueList(exception)
						.applyTransformToSendData(operation.getDataTransform(), operation.iid);
			} catch (final DOFErrorException dfe) {
				operation.respond(new RegisterOperation(operation.packetData, oalObject, responseSeq,
						operation.getState().asResponse(), new DOFErrorException(10, "DataTransform failed")));
				return;
			}

			operation.respond(new RegisterOperation(operation.packetData, oalObject, responseSeq,
					operation.getState().asResponse(), exception));
		}
		
		@Override
		public void respond(final DOFErrorException exception) {
			if (exception == null) {
				throw new IllegalArgumentException("respond: exception == null");
			}
			
			// Codes outside the given list are handled by validateErrorException before sending;
			// the sequence is 0 because no provider lookup is made.
			final DOFErrorException theException = validateErrorException(exception, new int[] {
					2, 4, 5, 7, 10 });
			
			operation.respond(new RegisterOperation(operation.packetData, oalObject, 0,
					operation.getState().asResponse(), theException));
		}
		
		/**
		 * Two listeners are equal when they wrap the same operation and the same provider object.
		 */
		@Override
		public boolean equals(final Object object) {
			if (this == object) return true;
			if (object == null || getClass() != object.getClass()) return false;
			
			final ProviderListener providerListener = (ProviderListener) object;
			
			if (oalObject == null ? providerListener.oalObject != null
					: !oalObject.equals(providerListener.oalObject)) return false;
			if (operation == null ? providerListener.operation != null
					: !operation.equals(providerListener.operation)) return false;
			
			return true;
		}
		
		@Override
		public int hashCode() {
			// Combines the same two fields used by equals, so equal listeners hash alike.
			int result = operation != null ? operation.hashCode() : 0;
			result = 31 * result + (oalObject != null ? oalObject.hashCode() : 0);
			return result;
		}
	}
	
	/**
	 * Builds a local command for one event on the object, taking item ID, interface ID and
	 * parameter types from evt; evt and object must be non-null.
	 */
	public RegisterOperation(final OALOperation.State state, final OALObject object, final DOFInterface.Event evt,
			final DOFOperation.Control control, final DOFObject.EventOperationListener operationListener,
			final Object data) {
		super(state, object.getSystem().getOutboundScope(), data);
		
		isExtendible = true;
		
		bindingMonitor = new Object();
		completeMonitor = new Object();
		cacheMonitor = new Object();
		providerRegisterCalledObjects = new HashMap<>();
		acceptedSequence = new HashMap<>();
		eventMonitor = new Object();
		sequence = 0;
		
		this.object = object;
		event = evt;
		
		// The caller's control is copied so later flag changes do not touch the caller's instance.
		if (control != null) this.control = new DOFOperation.Control(control);
		
		// A unicast object ID names a single target, so flooding is turned off.
		if (object.getObjectID().isUnicast()) this.control.setFloodAllowed(false);
		
		this.operationListener = operationListener;
		this.itemID = evt.getItemID();
		this.iid = evt.getInterfaceID();
		this.eventTypes = evt.getParameters();
		exception_wire = null;
		packetData = null;
		
		oid = object.getObjectID();
		// Sets the response level from the target ID; the unmarshalling constructor does the same
		// when no control field was received.
		setDefaultResponseLevel(oid);
	}
	
	/**
	 * Creates a response to a register command, carrying the responding
	 * provider object, its event sequence and an optional exception.
	 */
	public RegisterOperation(final PacketData packetData, final OALObject object, final int responseSeq,
			final OALOperation.State state, final DOFException exception) {
		super(state, null, null);
		
		isExtendible = true;
		
		bindingMonitor = new Object();
		completeMonitor = new Object();
		cacheMonitor = new Object();
		providerRegisterCalledObjects = new HashMap<>();
		acceptedSequence = new HashMap<>();
		eventMonitor = new Object();
		sequence = 0;
		
		this.packetData = packetData;
		providerObject = object;
		// responseSeq comes from the provider's event sequence, or 0 when none is known.
		setSequence(responseSeq);
		this.exception = exception;
		this.object = null;
		event = null;
		// A null object leaves providerID and oid null, so marshal writes no provider ID.
		providerID = object != null ? object.objectID : null;
		itemID = 0;
		iid = null;
		eventTypes = null;
		operationListener = null;
		exception_wire = null;
		
		oid = object != null ? object.objectID : null;
	}
	
	/**
	 * Reads a command or response from packetBuffer; any context other than COMMAND or RESPONSE
	 * throws DOFMarshalException.
	 */
	public RegisterOperation(final PacketData packetData, final DOFMarshalContext context, final Object size,
			final BufferedPacket packetBuffer) throws DOFMarshalException {
		super(packetData.opState, packetData.scope, context);
		
		isExtendible = true;
		
		bindingMonitor = new Object();
		completeMonitor = new Object();
		cacheMonitor = new Object();
		providerRegisterCalledObjects = new HashMap<>();
		acceptedSequence = new HashMap<>();
		eventMonitor = new Object();
		sequence = 0;
		
		this.packetData = packetData;
		
		if (DOF.Log.isLogTrace()) {
			DOF.Log.message("OAP.Register", DOF.Log.Level.TRACE, "core=" + getState().getCore() + ", " + this
					+ ": Unmarshalling context: " + context);
		}
		
		eventTypes = null;
		operationListener = null;
		exception_wire = null;
		object = null;
		event = null;
		
		if (context == DOFMarshalContext.COMMAND) {
			// Flags byte: alias length in the top two bits
			final int flags = packetBuffer.getByte();
			
			// Example: flags 153 (binary 10011001) gives 153 & 192 = 128, shifted right 6 bits to
			// alias length 2.
			final int aliasLength = (flags & 192) >> 6;
			
			// Control field present flag
			if ((flags & 32) != 0) {
				control = new DOFOperation.Control(DOFMarshalContext.COMMAND, Boolean.TRUE, packetBuffer);
			}
			
			// The read order here (flags, control, item ID, binding) is the reverse of the write
			// order in marshal and must stay in step with it.
			itemID = packetBuffer.getCompressedShort();
			final OAPBinding binding = getAliasedBinding(this, packetBuffer, aliasLength);
			iid = binding.getInterfaceID();
			oid = binding.getObjectID();
			
			// Without a control field, the response level comes from the target object ID, as in
			// the local constructor.
			if ((flags & 32) == 0) setDefaultResponseLevel(oid);
		} else if (context == DOFMarshalContext.RESPONSE) {
			itemID = 0;
			iid = null;
			oid = null;
			
			// Provider ID present flag
			final int flags = packetBuffer.getByte();
			
			// Bit 32 in a response marks that a provider ID follows; without it providerID stays
			// null and doProcess falls back to the command's object ID.
			if ((flags & 32) != 0) {
				providerID = packetBuffer.getOID();
			}

			// The sequence is read last, mirroring marshal, which writes it first.
			setSequence(packetBuffer.getShort());
		} else {
			throw new DOFMarshalException("Invalid context", null);
		}
	}
	
	@Override
	public OALOperation createOperation(final PacketData packetData, final OALObject object,
			final OALOperation.State state, final DOFException exception) {
		// Exception responses built through this path carry sequence 0.
		return new RegisterOperation(packetData, object, 0, state, exception);
	}
	
	@Override
	public OALOperation createOperation(final OALOperation.State state, final BufferedPacket exception_wire) {
		return new RegisterOperation(state, exception_wire);
	}
	
	@Override
	public DOFObject getObject() {
		// Fails when object is null, which holds for response and unmarshalled instances; only
		// meaningful on locally created commands.
		return object.getDOFObject();
	}
	
	@Override
	public DOFOperation.Control getControl() {
		return control;
	}
	
	@Override
	public DOFInterface.Event getEvent() {
		// event is also written lazily in doComplete, so every read and write holds eventMonitor.
		synchronized (eventMonitor) {
			return event;
		}
	}
	
	protected int getSequence() {
		return sequence;
	}
	
	protected void setSequence(final int sequence) {
		this.sequence = sequence;
	}
	
	@Override
	public void setBlocked(final boolean blocked) {
		super.setBlocked(blocked);
		
		// Clearing the accepted sequences means the next event from any provider is accepted as
		// new once the operation is unblocked.
		if (blocked) {
			synchronized (acceptedSequence) {
				acceptedSequence.clear();
			}
		}
		
		// Only local operations have a listener to inform; the notice runs on the thread pool, not
		// on the caller's thread.
		if (blocked && getState().isLocal()) {
			// Tell the local listener that the provider went away.
			poolNotifyOperationListener(new DOFErrorException(5, "Provide removed."));
		}
	}
	
	private void poolNotifyOperationListener(final DOFException exception) {
		// A response is needed to reach the command's listener; without a command operation
		// nothing is reported.
		final RegisterOperation op = (RegisterOperation) getCommandOperation();
		if (op == null) return;
		
		// Falls back to the command's target object ID when no provider ID was received.
		if (providerID == null && op.getObject().getObjectID() != null) {
			providerID = op.getObject().getObjectID();
		}
		
		getThreadPool().submit(new AsyncRunnable() {
			@Override
			public void run() {
				RegisterOperation.this.notifyOperationListener(exception);
			}
			
			@Override
			public String getName() {
				return RegisterOperation.this.getState().getCore().getName()
						+ "-RegisterOperation.poolNotifyOperationListener";
			}
		});
	}
	
	private void notifyOperationListener(final DOFException exception) {
		// Provider info is built from this instance's object, packet data and provider ID before
		// the listener is called.
		final OALProviderInfo pInfo = getProviderInfo(object, packetData, providerID);
		
		if (operationListener != null) {
			// tryCallback runs the listener through CallbackHandling rather than calling
			// eventSignaled directly.
			new CallbackHandling.CallbackInvoker(getState().getCore(),
					"DOFObject.EventOperationListener.eventSignaled") {
				@Override
				public void invoke() throws Exception {
					operationListener.eventSignaled(RegisterOperation.this, pInfo, null, exception);
				}
			}.tryCallback();
		}
	}
	
	/**
	 * Checks if provided/registered data match the instance data.
	 *
	 * @param oid
	 *            the destination object to test if we match.
	 * @param iid
	 *            the matching interface ID if match.
	 * @param evtItemID
	 *            the matching event item ID if match.
	 */
	public boolean matches(final DOFObjectID oid, final DOFInterfaceID iid, final int evtItemID) {
		// Only valid on instances with iid and oid set, such as commands; item ID is compared
		// first as the cheapest check.
		return itemID == evtItemID && this.iid.equals(iid) && this.oid.equals(oid);
	}
	
	public DOFType[] getEventTypes() {
		return eventTypes;
	}
	
	public DOFObject.EventOperationListener getOperationListener() {
		return operationListener;
	}
	
	/**
	 * Create and return a binding for this Register Operation. The binding is
	 * computed lazily and cached. It is up to the caller to not mutate the returned
	 * data.
	 */
	public OAPBinding getBinding() {
		synchronized (bindingMonitor) {
			// Built once from oid and iid, which are final, so the cached value holds for the life
			// of the operation.
			if (binding_cache == null) binding_cache = OAPBinding.create(oid, iid);
			return binding_cache;
		}
	}
	
	public int getItemID() {
		return itemID;
	}
	
	@Override
	public void marshal(final DOFMarshalContext context, final Object size, final DOFPacket packetBuffer)
			throws DOFMarshalException {
		// The protocol layer passes a BufferedPacket here; other DOFPacket types fail the cast.
		final BufferedPacket bufferedPacket = (BufferedPacket) packetBuffer;
		
		if (DOF.Log.isLogTrace()) {
			DOF.Log.message("OAP.Register", DOF.Log.Level.TRACE, "core=" + getState().getCore() + ", " + this
					+ ": Marshalling context: " + context);
		}
		
		if (context == DOFMarshalContext.COMMAND) {
			// Fields are written in the reverse of the order the unmarshalling constructor reads
			// them, so the flags byte written last is the one read first.
			putAliasOrBinding(bufferedPacket, 0, oid, iid);
			
			bufferedPacket.putCompressedShort((short) itemID);
			
			// Example: alias length 2 gives 2 << 6 = 128, OR 0x19 gives 153 before any control
			// flag.
			int flags = AliasManager.getAliasLength(0) << 6 | OPCODE;
			
			// A default control is left out and signalled by a clear bit 32, so the reader derives
			// the response level instead.
			if (!control.isDefault()) {
				control.marshal(DOFMarshalContext.COMMAND, null, bufferedPacket);
				
				flags |= 32;
			}
			
			bufferedPacket.putByte(flags);
		} else if (context == DOFMarshalContext.RESPONSE) {
			// Response bodies take one of three forms, in priority order: raw exception bytes, a
			// marshalled exception, or sequence plus optional provider ID with flags.
			if (exception_wire != null) {
				bufferedPacket.putByteArray(exception_wire);
			} else if (exception != null) {
				exception.marshal(context, oid, bufferedPacket);
			} else {
				bufferedPacket.putShort(getSequence());
				
				int flags = 0;
				
				if (providerID != null) {
					bufferedPacket.putOID(providerID);
					
					flags |= 32;
				}
				
				bufferedPacket.putByte(OPCODE | flags);
			}
		}
	}
	
	/**
	 * Accepts seq only when it moves forward within a window of 16383 after the last accepted
	 * value for desID, modulo 65536; the first value from a provider is always accepted.
	 */
	boolean checkSequence(final DOFObjectID desID, final int seq) {
		synchronized (acceptedSequence) {
			if (!acceptedSequence.containsKey(desID)) {
				acceptedSequence.put(desID, seq);
				setSequence(seq);
				return true;
			} else {
				final int last = acceptedSequence.get(desID);
				// Example without wrap: last 100 gives diff 16483, so 101 through 16482 are
				// accepted and 100 itself is rejected as a duplicate.
				int diff = last + 16383;
				if (diff > 65535) {
					// Example with wrap: last 60000 gives 76383 - 65536 = 10847, so values above
					// 60000 or below 10847 pass, such as 5, while 30000 is rejected.
					diff -= 65536;
				}
				
				// The first branch handles a window that does not wrap and the second a window
				// that wraps past 65535.
				if ((diff > last && seq > last && seq < diff) || (diff < last && (seq > last || seq < diff))) {
					acceptedSequence.remove(desID);
					acceptedSequence.put(desID, seq);
					setSequence(seq);
					return true;
				} else {
					return false;
				}
			}
		}
	}
	
	@Override
	public void update(final OALOperation.UpdateType type, final DOFOperation operation) {
		final DOFInterface.Event evt;
		synchronized (eventMonitor) {
			evt = event;
		}
		
		// Casts the resolved operation to a response of this type; the event's interface is passed
		// only when an event is known.
		final RegisterOperation response = (RegisterOperation) resolve(operation,
				evt == null ? null : evt.getInterface(), RegisterOperation.this);
		
		if (DOF.Log.isLogTrace()) {
			DOF.Log.message("OAP.Register", DOF.Log.Level.TRACE, "core=" + getState().getCore() + ", " + this
					+ ": update reason: " + type + ", response: " + response);
		}
		
		switch (type) {
			case CANCELLED:
				// The cancel is forwarded along the same binding before this operation completes.
				forward(control, packetData, OAPBinding.create(oid, iid), this);
				complete(null);
				break;
			
			case TIMEOUT:
				// Without any acknowledgement the timeout completes through the queue with error
				// 264; otherwise it ends normally.
				if (!isAcknowledged()) {
					queueCompleteOperation(new DOFErrorException(264));
				} else {
					complete(null);
				}
				break;
			
			case CREATED:
			case RETRY:
				// A blocked operation is unblocked so that it can be reused.
				if (isBlocked()) setBlocked(false);
				
				((OAPRouter) getRouter()).routeData.add(this, OAPBinding.create(oid, iid));
				final boolean hasRouted = forward(control, packetData, OAPBinding.create(oid, iid), this);
				
				// When nothing could be routed, the operation ends at once with whatever exception
				// it already holds, often null.
				if (!hasRouted) {
					complete(exception);
				}
				break;
			
			case RESPONSE:
				// Responses whose provider ID does not fit the target are ignored.
				if (!checkProviderIDConsistency(oid, response.providerID)) return;
				// A unicast target names the provider itself; for multicast targets the
				// responder's own provider ID is used.
				final DOFObjectID desID = oid.isUnicast() ? oid : response.providerID;
				
				// Since && binds tighter than ||, any exception is passed on even when blocked; a
				// plain response needs both an unblocked operation and a verified provider.
				if (exception != null || response.exception != null
						|| response.exception_wire != null
						|| !isBlocked()
						&& response.verifyFromProvider(desID, iid)) {
					respond(response);
				}
				break;
		}
	}
	
	@Override
	public void setPacketData(final PacketData packetData) {
		this.packetData = packetData;
	}
	
	@Override
	public void setComplete() {
		// The check and removal happen under one monitor so route data is removed only once when
		// completion races.
		synchronized (completeMonitor) {
			if (isComplete()) return;
			((OAPRouter) getRouter()).routeData.remove(this);
			
			super.setComplete();
		}
	}
	
	@Override
	public void process(final OALObject object) {
		// Processing runs on the pool via poolProcess, which calls doProcess.
		poolProcess(object);
	}
	
	@Override
	public void doProcess(final OALObject object) {
		if (DOF.Log.isLogTrace()) {
			DOF.Log.message("OAP.Register", DOF.Log.Level.TRACE, "core=" + getState().getCore() + ", " + this
					+ ": Processing in " + object + ", isComplete: " + isComplete());
		}
		
		// Command side: runs in each object the command reaches and asks the local provider of iid
		// to register.
		if (getState().isCommand()) {
			final ProvideOperation po = object.getProvider(iid);
			
			// Objects without a provider for this interface, or whose provider has no listener,
			// are skipped with no response.
			if (po == null || po.getProviderOperationListener() == null) return;
			
			providerOp = po;
			providerObject = object;
			
			// May be null when the interface defines no event with this item ID; that case is
			// answered with error 7 below.
			final DOFInterface.Event event = po.getInterface().getEvent(itemID);
			
			if (!isCancelled()) {
				// Objects whose ID does not fit the target are skipped, as are commands that
				// handleCommandControl consumes.
				if (!isCompatibleOID(providerObject.objectID, oid)) return;
				if (handleCommandControl(object.objectID)) return;
				
				boolean callOperation = false;
				
				// The register callback runs only once per object; a repeat command, such as a
				// retry, answers directly with the current sequence.
				synchronized (providerRegisterCalledObjects) {
					if (!providerRegisterCalledObjects.containsKey(object)) {
						providerRegisterCalledObjects.put(object, null);
						callOperation = true;
					}
				}
				
				try {
					if (event != null) {
						final ProviderListener listener = new ProviderListener(this, object);
						
						if (callOperation) {
							new CallbackHandling.CallbackInvoker(getState().getCore(), "DOFObject.Provider.register") {
								@Override
								public void invoke() throws Exception {
									po.getProviderOperationListener().register(po, listener, event);
								}
							}.tryCallback();
						} else {
							// Provider already called for this object: respond directly.
							listener.respond();
						}
					} else {
						// Event item not found in the interface
						respond(new RegisterOperation(packetData, object, 0, getState().asResponse(),
								new DOFErrorException(7, "ItemID Not Found")));
					}
				} catch (final Exception e) {
					// Internal error while handling the register
					respond(new RegisterOperation(packetData, object, 0, getState().asResponse(),
							new DOFErrorException(10)));
				}
			}
		} else {
			// Response side: this instance is the response, and op is the command that holds the
			// listener.
			final RegisterOperation op = (RegisterOperation) getCommandOperation();
			
			if (providerID == null && op.getObject().getObjectID() != null) {
				providerID = op.getObject().getObjectID();
			}
			
			if (op.operationListener != null) {
				final DOFObjectID eventProviderID = providerID != null ? providerID : op.oid;
				
				// Sequence checks apply only to normal event responses; exception responses always
				// reach the listener.
				if (eventProviderID != null && exception == null) {
					// Stale or duplicate sequence numbers from the same provider are dropped here
					// without calling the listener.
					if (!op.checkSequence(eventProviderID, getSequence())) return;
				}
				
				final OALProviderInfo pInfo = getProviderInfo(object, packetData, providerID);
				
				new CallbackHandling.CallbackInvoker(getState().getCore(),
						"DOFObject.EventOperationListener.eventSignaled") {
					@Override
					public void invoke() throws Exception {
						op.operationListener.eventSignaled(op, pInfo, null, RegisterOperation.this.exception);
					}
				}.tryCallback();
			}
			
			// A non-flooded exception response ends the command; flooded ones may still be
			// followed by answers from other providers.
			if (!isFlooded() && exception != null) {
				op.complete(null);
			}
		}
	}
	
	@Override
	public void doComplete(final DOFException exception) {
		// providerOp is set only where doProcess found a provider, so registerComplete is called
		// only in objects that handled the command.
		if (providerOp != null) {
			final DOFInterface.Event theEvent;
			synchronized (eventMonitor) {
				if (event == null) {
					// The event is looked up lazily here when the operation never held one, such
					// as an unmarshalled command.
					event = providerOp.getInterface().getEvent(itemID);
				}
				theEvent = event;
			}
			
			new CallbackHandling.CallbackInvoker(getState().getCore(), "DOFObject.Provider.registerComplete") {
				@Override
				public void invoke() throws Exception {
					providerOp.getProviderOperationListener().registerComplete(providerOp,
							new ProviderListener(RegisterOperation.this, providerObject), theEvent);
				}
			}.tryCallback();
		}
		
		// Completion then goes to the extendible path with this operation's listener.
		super.asyncCompleteExtendible(exception, operationListener);
	}
	
	@Override
	public synchronized void respond(final OALOperation o) {
		// For a multicast target, each responding provider gets its own route entry so later
		// events from it can reach this operation.
		if (!oid.isUnicast()) {
			DOFObjectID providerObjectID = null;
			
			// The provider ID from the wire is preferred; otherwise the responding object's ID is
			// used, and it may stay null.
			if (((RegisterOperation) o).providerID == null) {
				if (((RegisterOperation) o).getProviderObject() != null) providerObjectID = ((RegisterOperation) o)
						.getProviderObject().objectID;
			} else {
				providerObjectID = ((RegisterOperation) o).providerID;
			}
			
			((OAPRouter) getRouter()).routeData.add(this, OAPBinding.create(providerObjectID, iid));
		}
		
		super.respond(o);
	}
	
	@Override
	public DOFPermission getRequiredOperationPermission() {
		synchronized (cacheMonitor) {
			if (cachedCommandPermission == null) {
				// Built once from the target binding with permission kind 4 and reused for every
				// later check.
				cachedCommandPermission = OAPBinding.create(oid, iid).getPermission((byte) 4);
			}
			return cachedCommandPermission;
		}
	}
	
	@Override
	public DOFPermission getRequiredOperationPermission(final OALOperation o) {
		// Responses of any other class need no permission here.
		if (o.getClass() != RegisterOperation.class) return null;
		
		synchronized (cacheMonitor) {
			if (cachedResponsePermission == null) {
				// Computed from the first response checked and reused for all later ones; a
				// unicast target uses its own ID, otherwise the response's provider ID.
				final DOFObjectID objectID = oid != null && oid.isUnicast() ? oid : ((RegisterOperation) o).providerID;
				DOFInterfaceID theIid;
				
				if (getState().isCommand()) {
					theIid = iid;
				} else {
					// On the response side the interface comes from the command, or is null
					// without one.
					theIid = getCommandOperation() == null ? null : ((RegisterOperation) getCommandOperation()).iid;
				}
				
				cachedResponsePermission = OAPBinding.create(objectID, theIid).getPermission((byte) 8);
			}
			return cachedResponsePermission;
		}
	}
	
	public OALObject getProviderObject() {
		return providerObject;
	}
	
	@Override
	public int hashCode() {
		// Uses the same fields as equals; event is read under its monitor because doComplete may
		// set it.
		int result = super.hashCode();
		synchronized (eventMonitor) {
			result = 31 * result + (event == null ? 0 : event.hashCode());
		}
		result = 31 * result + (object == null ? 0 : object.hashCode());
		result = 31 * result + (providerID == null ? 0 : providerID.hashCode());
		result = 31 * result + sequence;
		return result;
	}
	
	@Override
	public boolean equals(final Object object) {
		if (this == object) return true;
		// super.equals must accept the object first, which leaves the class check below safe from
		// a null argument.
		if (!super.equals(object)) return false;
		if (getClass() != object.getClass()) return false;
		
		final RegisterOperation RegisterOperation = (RegisterOperation) object;

		synchronized (eventMonitor) {
			if (event == null) {
				if (RegisterOperation.event != null) return false;
			} else if (!event.equals(RegisterOperation.event)) return false;
		}
		
		if (this.object == null) {
			if (RegisterOperation.object != null) return false;
		} else if (!this.object.equals(RegisterOperation.object)) return false;
		
		if (providerID == null) {
			if (RegisterOperation.providerID != null) return false;
		} else if (!providerID.equals(RegisterOperation.providerID)) return false;
		
		if (sequence != RegisterOperation.sequence) return false;
		
		return true;
	}
	
	// For transmitting objects.
	private final OALObject object;
	
	// HashMap for tracking sequence of event items from specific providers.
	private final Map<DOFObjectID, Integer> acceptedSequence;
	
	// Pre-marshalled exception response data, written as-is when marshalling
	// a response.
	private final BufferedPacket exception_wire;
	
	// This is the eventItem that we are registering for in the system.
	private DOFInterface.Event event;
	
	// This is for distinguishing users of this operation.
	private final DOFInterfaceID iid;
	/**
	 * Event item number within the interface; 0 on responses.
	 */
	private final int itemID;
	/**
	 * Requester's event listener; null on responses and on commands that arrived from the wire.
	 */
	private final DOFObject.EventOperationListener operationListener;
	/**
	 * Parameter types of the event, set only on locally created commands.
	 */
	private final DOFType[] eventTypes;
	/**
	 * Target object ID of the command; on responses it is the provider's ID or null.
	 */
	private final DOFObjectID oid;
	/**
	 * Responding provider's ID, which stays null when unknown; it can be filled in later from the
	 * command's object.
	 */
	private DOFObjectID providerID;
	
	// Object in which the command was processed, or the responding provider
	// object of a response.
	private volatile OALObject providerObject;
	
	/**
	 * Guards event, which doComplete may set after construction.
	 */
	private final Object eventMonitor;
	/**
	 * Used as a set: keys are objects whose provider register callback has already run; access is
	 * synchronized on the map itself.
	 */
	private final HashMap<OALObject, Object> providerRegisterCalledObjects;
	/**
	 * Packet the operation arrived in or was built for; it can be replaced through setPacketData.
	 */
	private PacketData packetData;
	
	// Provider of the interface found while processing the command.
	private volatile ProvideOperation providerOp;
	/**
	 * Last accepted or sent event sequence, read by marshal and equals.
	 */
	private volatile int sequence;
	
	/**
	 * Guards the lazy creation of binding_cache in getBinding.
	 */
	private final Object bindingMonitor;
	private OAPBinding binding_cache;
	/**
	 * Guards both cached permission fields.
	 */
	private final Object cacheMonitor;
	private DOFPermission cachedCommandPermission;
	private DOFPermission cachedResponsePermission;
	/**
	 * Serializes setComplete so route data is removed only once.
	 */
	private final Object completeMonitor;
}
