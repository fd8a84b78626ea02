/*
 * Defines the abstract base for protocol operations. Each instance holds a State (operation ID,
 * flood sequence, retry count, security levels and an Expiration) and passes completion, timing,
 * permission, sourcing, queuing and response handling to helper objects built with it. Forwarding
 * asks getCommandOperationState and getForwardingOperationID for the State and operation ID to
 * send on a given connection stack. The nested Store indexes live operations several ways: by ID,
 * by related ID, by source ID, by processor and by alternate security scope. The other nested
 * types are Expiration, Queue, Filter and RetryTime, plus the exceptions and callback interfaces
 * the operation code raises and calls.
 */
package org.calrarex.internal.core;

import java.io.IOException;
import java.io.InvalidObjectException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import org.calrarex.internal.core.security.DomainStore;
import org.calrarex.internal.protocol.ConnectionStack;
import org.calrarex.internal.protocol.Marshallable;
import org.calrarex.internal.protocol.OperationID;
import org.calrarex.internal.protocol.PacketData;
import org.calrarex.internal.protocol.oap.CancelOperation;
import org.calrarex.internal.protocol.oap.OAPOperation;
import org.calrarex.internal.util.AsyncRunnable;
import org.calrarex.internal.util.NameableRunnable;
import org.calrarex.internal.util.ThreadPool;
import org.calrarex.oal.DOF;
import org.calrarex.oal.DOFAddress;
import org.calrarex.oal.DOFConnection;
import org.calrarex.oal.DOFConnectionStack;
import org.calrarex.oal.DOFException;
import org.calrarex.oal.DOFMarshalContext;
import org.calrarex.oal.DOFMarshalException;
import org.calrarex.oal.DOFObjectID;
import org.calrarex.oal.DOFOperation;
import org.calrarex.oal.DOFPacket;
import org.calrarex.oal.security.DOFPermission;
import org.calrarex.oal.security.DOFPermissionSet;
import org.calrarex.oal.security.DOFSecurityException;

/**
 * Subclasses supply update and the four process overloads. Most other public methods here only
 * pass the call to one of the Op* helpers created in the field initializers and the constructor.
 */
public abstract class OALOperation implements DOFOperation, Marshallable, Cloneable, TaskQueuer {
	private static final long MAX_TIMESPAN = 860201606885477L;
	/**
	 * An hour-long timeout gives calculateGrace(3600000) = 31000, so this is MAX_TIMESPAN minus
	 * 62000 ms. Expiration.getExpiration reports this value for an operation whose timeout is
	 * Integer.MAX_VALUE.
	 */
	static final long MAX_TIMEOUT = MAX_TIMESPAN - 2 * calculateGrace(60 * 60 * 1000);
	protected volatile boolean isExtendible = false;
	private volatile boolean isPending = false;
	public static enum UpdateType {
		CREATED, RESPONSE, RETRY, TIMEOUT, CANCELLED, DROP
	};
	protected volatile boolean isFlooded = false;
	protected volatile boolean isCommandOnly = false;
	/**
	 * When set, Store.isValidForStorage refuses the operation, so Store.add and Store.addRelated
	 * leave it out of the table.
	 */
	protected volatile boolean isInvalidForOperationTable = false;
	public static final State.RequiredSecurity REQUIRED_SECURITY = State.RequiredSecurity.SESSION;
	/**
	 * Volatile because setState swaps in a whole new State object, and other threads read it
	 * through getState without locking.
	 */
	private volatile State opState;
	private final Class<? extends Router> routerClass;
	private volatile Tracker tracker;
	private volatile CompleteListener completeListener;
	protected volatile DOFOperation.Control control;
	/**
	 * Caches one forwarding operation ID per connection stack, so repeated forwards over the same
	 * stack reuse the same related ID. Weak keys let an entry drop once its stack is no longer
	 * referenced.
	 */
	private final Map<DOFConnectionStack, OperationID> forwardingOperationIDMap = new WeakHashMap<DOFConnectionStack, OperationID>();
	/**
	 * cancel calls notifyAll on this monitor to wake any thread waiting on it, so the waiting
	 * thread can see the cancelled state.
	 */
	final Object stateMonitor = new Object();
	private final Object context;
	protected volatile DOFException exception;
	/**
	 * Each helper receives this operation and owns one area of its behaviour. opQueuing is the
	 * only one built in the constructor rather than here.
	 */
	private final OpCompletion opCompletion = new OpCompletion(this);
	private final OpScheduledTask opScheduledTask = new OpScheduledTask(this);
	private final OpPermission opPermission = new OpPermission(this);
	private final OpSourcing opSourcing = new OpSourcing(this);
	private final OpQueuing opQueuing;
	private final OpResponding opResponding = new OpResponding(this);

	protected OALOperation(Class<? extends Router> routerClass, State opState, OALSecurityScope scope, Object context) {
		this.context = context;
		this.routerClass = routerClass;
		this.opState = opState;
		// A zero expiration means the State is cancelled or has a zero timeout. Every operation
		// except CancelOperation gets a copy with a 10 ms timeout instead. The copy leaves the
		// caller's State unchanged, and the new Expiration carries calculateGrace(10) = 4000 ms of
		// grace.
		if (opState.getExpiration() == 0 && !(this instanceof CancelOperation)) {
			this.opState = new State(opState);
			this.opState.setTimeout(10);
		}
		setSecurityScope(scope);
		// For a local operation whose State still asks for SESSION, the level comes from
		// getRequiredSecurity(). Subclasses may override that method, and the base version returns
		// SESSION.
		if (this.opState.isLocal()) {
			if (this.opState.getRequiredSecurity() == State.RequiredSecurity.SESSION)
				this.opState.setRequiredSecurity(getRequiredSecurity());
		}
		opQueuing = new OpQueuing(this);
	}

	public void marshal(DOFMarshalContext oMarshalingContext, Object oMarshalDataContext, DOFPacket oPacket)
			throws DOFMarshalException {
	}

	public Object clone() throws CloneNotSupportedException {
		try {
			OALOperation oCloned = (OALOperation) super.clone();
			// The copy gets its own State, so retry, sequence or timeout changes on the clone do
			// not show up in the original.
			oCloned.opState = new OALOperation.State(oCloned.opState);
			return oCloned;
		} catch (Exception e) {
			return null;
		}
	}

	OpScheduledTask getScheduledTask() {
		return opScheduledTask;
	}

	public Object getContext() {
		return context;
	}

	protected ThreadPool getThreadPool() {
		return getState().getCore().getAppThreadPool();
	}

	public OALOperation.State getState() {
		return opState;
	}

	protected void setState(OALOperation op) {
		// Runs before the lock, so the other operation can offer a better source first. The source
		// saved next is whatever this State holds once that check is done.
		checkForBetterSource(op);
		synchronized (this) {
			OperationSource oSavedSource = opState.getSource();
			State retryState = op.getScheduledTask().getRetryState();
			// A pending retry state on the other operation is preferred over its current state. In
			// either case the source this operation already had is put back onto the adopted
			// State.
			opState = (retryState != null) ? retryState : op.getState();
			opState.setSource(oSavedSource);
		}
	}

	Tracker getTracker() {
		return tracker;
	}

	public void setTracker(Tracker tracker) {
		// Only the first tracker is kept. Later calls are ignored, even with null.
		if (this.tracker != null)
			return;
		this.tracker = tracker;
	}

	public void setCompleteListener(CompleteListener completeListener) {
		this.completeListener = completeListener;
	}

	CompleteListener getCompleteListener() {
		return completeListener;
	}

	public State.RequiredSecurity getRequiredSecurity() {
		return REQUIRED_SECURITY;
	}

	protected boolean isPending() {
		return isPending;
	}

	protected void setPending() {
		isPending = true;
	}

	void clearPending() {
		isPending = false;
	}

	public void checkException() throws DOFException {
		DOFException exception = getException();
		if (exception != null)
			throw exception;
	}

	public DOFException getException() {
		return exception;
	}

	public boolean isCancelled() {
		return opState.isCancelled();
	}

	public void cancel() {
		// A zero timeout cancels the State. setTimeout skips setSchedulable for zero, so the
		// schedulable flag is left as it was.
		setTimeout(0);
		synchronized (stateMonitor) {
			stateMonitor.notifyAll();
		}
	}

	public int getTimeRemaining() {
		return getScheduledTask().getTimeRemaining();
	}

	public void setTimeout(int millisecondDuration) {
		// Any non-zero duration makes the operation schedulable again before the scheduled task
		// receives it. Zero leaves the flag unchanged.
		if (millisecondDuration != 0)
			setSchedulable(true);
		getScheduledTask().setTimeout(millisecondDuration);
	}

	void setTimeoutLocal(int millisecondDuration) {
		if (millisecondDuration != 0)
			setSchedulable(true);
		getScheduledTask().setTimeoutLocal(millisecondDuration);
	}

	public boolean startedBefore(long expiration) {
		return getScheduledTask().startedBefore(expiration);
	}

	public boolean isExpired() {
		return getScheduledTask().isExpired();
	}

	protected long getAckExpiration() {
		return getScheduledTask().getAckExpiration();
	}

	boolean isRetry() {
		return getScheduledTask().isRetry();
	}

	State getRetryState() {
		return getScheduledTask().getRetryState();
	}

	protected void setRetryState(OALOperation.State retryState) {
		getScheduledTask().setRetryState(retryState);
	}

	protected OALOperation.UpdateType updateCheck(OALOperation.State state) {
		return getScheduledTask().updateCheck(state);
	}

	public boolean isComplete() {
		return opCompletion.isComplete();
	}

	public void waitComplete(int timeout) throws DOFException {
		opCompletion.waitComplete(timeout);
	}

	public void waitComplete() {
		try {
			// Waits without a practical limit and drops any DOFException. Callers read the outcome
			// through getException or checkException afterwards.
			waitComplete(Integer.MAX_VALUE);
		} catch (DOFException ignore) {
		}
	}

	public void setComplete() {
		opCompletion.setComplete();
	}

	public void doComplete(DOFException oException) {
		// The first exception recorded is kept. Later failures still complete the operation but do
		// not replace it.
		if (exception == null)
			exception = oException;
		setComplete();
	}

	protected void asyncCompleteExtendible(final DOFException oException,
			final DOFOperation.OperationListener operationListener) {
		// Expiration and retry count are captured before the listener runs. The check below then
		// tells whether the listener pushed the deadline later or started a retry.
		final long initialExpiration = getState().getExpiration();
		final int initialRetries = getState().getRetries();

		if (operationListener != null) {
			(new CallbackHandling.CallbackInvoker(getState().getCore(), "DOFOperation.OperationListener.complete") {
				public void invoke() throws Exception {
					operationListener.complete(OALOperation.this, oException);
				}
			}).tryCallback();
		}

		// The listener may extend the operation on success or error code 257; complete only if it did not.
		boolean canExtend = oException == null || oException.getErrorCode() == 257;
		// Example: with an expiration of 1000 before the callback and 5000 after it, and no
		// exception, the operation stays open. With any other error code, completion happens even
		// if the listener extended it.
		if (!canExtend || (getState().getExpiration() <= initialExpiration && getState().getRetries() <= initialRetries)) {
			if (exception == null)
				exception = oException;
			asyncSetComplete();
		}
	}

	public boolean isAcknowledged() {
		return opCompletion.isAcknowledged();
	}

	public void waitAcknowledged(int timeout) throws DOFException {
		opCompletion.waitAcknowledged(timeout);
	}

	public void setAcknowledged() {
		opCompletion.setAcknowledged();
	}

	public OALSecurityScope getSecurityScope() {
		return opPermission.getScope();
	}

	void setSecurityScope(OALSecurityScope scope) {
		opPermission.setScope(scope);
	}

	protected ArrayList<DOFPermission> getRequiredOutboundPermissions(OALChannel channel) {
		return opPermission.getRequiredOutboundPermissions(channel);
	}

	protected ArrayList<DOFPermission> getRequiredInboundPermissions(OperationProcessor op, OALOperation parent) {
		return opPermission.getRequiredInboundPermissions(op, parent);
	}

	public DOFPermission getRequiredOperationPermission() {
		return opPermission.getRequiredOperationPermission();
	}

	protected DOFPermission getRequiredOperationPermission(OALOperation relatedOp) {
		return opPermission.getRequiredOperationPermission(relatedOp);
	}

	public DOFPermission.TunnelDomain getRequiredTunnelPermission(OperationProcessor source) {
		return opPermission.getRequiredTunnelPermission(source);
	}

	OALOperation.BlockingKey getBlockingKey(DOFPermission permission, boolean isLocal) {
		return opPermission.getBlockingKey(permission, isLocal);
	}

	public void permissionFailure(boolean flood) {
		// Flooded operations are left running on a permission failure.
		if (isFlooded())
			return;

		// Unlike a plain doComplete, this overwrites any earlier exception, so the security
		// exception is what callers see.
		exception = new DOFSecurityException(1);

		doComplete(exception);
	}

	public boolean isCommandOnly() {
		return isCommandOnly;
	}

	protected boolean isFlooded() {
		// The operation's own flag or the State's flood test counts. The State also treats any
		// sequence above zero as flooded.
		return isFlooded || opState.isFlooded();
	}

	protected void setIsFlooded() {
		isFlooded = true;
	}

	public boolean isForwardable(OALChannel channel) {
		// Never sends an operation back over the channel it came from. An operation received from
		// elsewhere is forwarded only when this core acts as a router.
		if (getSource() != null && getSource().isSameAs(channel))
			return false;
		else if (!opState.isLocal() && !opState.getCore().isRouter())
			return false;
		return true;
	}

	protected Router getRouter() {
		return opState.getCore().getRouter(routerClass);
	}

	protected OALOperation.State getCommandOperationState(ConnectionStack stack) {
		// Copies the operation-level flood flag into the State first, so that forward() and
		// getSequence() treat the operation as flooded.
		if (isFlooded)
			opState.isFlooded = isFlooded;

		// A local operation is sent with a plain copy of its State, swapping in the per-stack ID
		// only when it has an ID. A remote operation goes through forward(), which also advances
		// the flood sequence.
		if (opState.isLocal()) { // a local operation so create a new state
			State rval = new State(opState);
			if (getState().getOperationID() != null) {
				rval.setOperationID(this.getForwardingOperationID(stack));
			}
			return rval;
		} else
			return opState.forward(getState().getOperationID() == null ? null : this.getForwardingOperationID(stack));
	}

	public OperationID getForwardingOperationID(ConnectionStack stack) {
		// If we are secured from a secure source and this connection is not
		// secure, then we have to create a new synchronized sid.
		boolean bridgeToSecure = false;
		// Only a PacketData source reveals which stack received it. Any other source leaves
		// bridgeToSecure false.
		if (opState.getSource() instanceof PacketData) {
			ConnectionStack src = ((PacketData) opState.getSource()).receiving_stack;
			if (src != null && src.getSecurityMode() == null && stack.getSecurityMode() != null)
				bridgeToSecure = true;
		}

		// if forwarding an incoming flooded operation, we need to keep the sid
		// sync'd with the initial sender
		if (!opState.isLocal() && !bridgeToSecure && isFlooded() && !getState().isBridged()
				&& (stack.sharedConnection == null || stack.sharedConnection.getBridge()
						.equals(OALBridge.getPassThroughBridge(getState().getCore()))))
			return opState.getOperationID();

		// if here, it is a locally initiated operation only if the source is
		// not secure
		// the operation may have originated in a particular scope
		if (opState.isLocal() && stack.getSecureSID() == null) {
			// Local operations on a stack with no secure source ID keep their own ID unchanged.
			return opState.getOperationID();
		}

		// if a forwarded flooded operation has a bridged source, the stack's
		// secure sid (unsecure bridges only) or else the source's inbound sid
		// is the base for the new operation.
		OperationID forwardingOperationID;
		DOFObjectID.Source sid = null;
		// For a remote, flooded operation that arrived over a bridge, the stack's secure source ID
		// is used only on an unsecure bridge that is not pass-through. Otherwise the source's
		// inbound ID is used.
		if (!opState.isLocal() && isFlooded() && getState().isBridged()) {
			if (!stack.getBridge().isPassThrough() && stack.getBridge().isUnsecure())
				sid = stack.getSecureSID();
			if (sid == null)
				sid = getSource().getInboundSourceID();
		} else
			sid = stack.getSecureSID();

		// if operation is already associated with that sid, we'll use the same
		// operation ID. Otherwise the state's opid will be overwritten when
		// this gets forwarded.
		if ((opState.isLocal() || opState.isFlooded()) && (sid == null || sid.equals(opState.getOperationID().getSourceID())))
			forwardingOperationID = opState.getOperationID();
		else {
			// Under the map's lock, the first forward over a stack asks the core for an ID related
			// to this operation under sid, and later forwards reuse it.
			synchronized (forwardingOperationIDMap) {
				if (!forwardingOperationIDMap.containsKey(stack))
					forwardingOperationIDMap.put(stack, opState.getCore().getRelatedOperationID(this, sid));
				forwardingOperationID = forwardingOperationIDMap.get(stack);
			}

		}
		return forwardingOperationID;
	}

	public void respond(OALOperation response) {
		opResponding.respond(response);
	}

	public OALOperation getCommandOperation() {
		return opResponding.getCommandOperation();
	}

	protected void setCommandOperation(OALOperation oCommand) {
		opResponding.setCommandOperation(oCommand);
	}

	protected boolean setFirstResponse(OALOperation oResponse) {
		return opResponding.setFirstResponse(oResponse);
	}

	public OALOperation getFirstResponse() {
		return opResponding.getFirstResponse();
	}

	public abstract void update(OALOperation.UpdateType updateType, DOFOperation oOperation);

	public abstract void process(OALChannel source) throws OALOperation.ProcessException;

	public abstract void process(OALSystem source) throws OALOperation.ProcessException;

	public abstract void process(OALAuthenticator source) throws OALOperation.ProcessException;

	public abstract void process(OALObject object) throws OALOperation.ProcessException;

	// Returns the 'grace' period of an operation given the timeout or retry
	// period.
	public static int calculateGrace(int timeoutMillis) {

		// First, cap the effective timeout
		if (timeoutMillis > 1000 * 60 * 60) // one hour
			timeoutMillis = 1000 * 60 * 60;

		// Now compute grace from timeout seconds
		int seconds = timeoutMillis / 1000;
		// Grace is 4000 ms below 128 s, plus 1000 ms for each further full 128 s. For example,
		// 30000 gives 4000, 256000 gives 5000, and any timeout of an hour or more gives 4 +
		// 3472/128 = 31, so 31000.
		return seconds < 128 ? 1000 * 4 : 1000 * (4 + ((seconds - 128) / 128));
	}

	public boolean isSourceLost() {
		return opSourcing.isSourceLost();
	}

	public boolean isProxySourceLost() {
		return opSourcing.isProxySourceLost();
	}

	public OperationSource getSource() {
		return opSourcing.getSource();
	}

	boolean isSourcedFrom(OperationProcessor source) {
		return opSourcing.isSourcedFrom(source);
	}

	void checkForBetterSource(OALOperation newOp) {
		opSourcing.checkForBetterSource(newOp);
	}

	public boolean sourceFound(OperationSource oFromSource, OALOperation originatingOperation) {
		return opSourcing.sourceFound(oFromSource, originatingOperation);
	}

	public void processedSourceFound() {
	}

	public void sourceLost(OperationSource source) {
		opSourcing.sourceLost(source);
	}

	public void sourceChanged(OALOperation op) {
	}

	public void setPacketData(PacketData packetData) {
	}

	public void queueTask(NameableRunnable task) {
		opQueuing.queueTask(task);
	}

	public void asyncSetComplete() {
		opQueuing.asyncSetComplete();
	}

	void stopQueue() {
		opQueuing.stopQueue();
	}

	boolean isSetCompleteQueued() {
		return opQueuing.isSetCompleteQueued();
	}

	boolean isSchedulable() {
		return opQueuing.isSchedulable();
	}

	void setSchedulable(boolean isSchedulable) {
		opQueuing.setSchedulable(isSchedulable);
	}

	public String toString() {
		// Prints identity, core name, ID, sequence, scope and retries. A cancelled operation shows
		// no timing; otherwise the relative remaining time (with grace for remote operations) or
		// EXPIRED is shown.
		String str = OALCore.getSimpleName(this, true) + " ";
		str += opState.getCore().getName();
		str += " opid=" + opState.getOperationID();
		str += "; seq=" + opState.getSequence();
		str += "; scope=" + getSecurityScope();
		str += "; retry=" + opState.getRetries();
		if (opState.isCancelled())
			str += "; cancelled";
		else {
			str += "; expire(relative)=" + ((opState.getTimeRemaining() <= 0) ? "EXPIRED" : opState.getTimeRemaining());
			str += "; grace=" + opState.getGrace();
		}
		str += "; isLocal=" + opState.isLocal();
		return str;
	}

	public static final class BlockingKey {

		/**
		 * The private constructor means only code inside OALOperation can make instances.
		 * BLOCKING_KEY is the single instance shown here.
		 */
		private BlockingKey() {
		}
	}

	public static final OALOperation.BlockingKey BLOCKING_KEY = new OALOperation.BlockingKey();

	/**
	 * This class invokes a user supplied CompleteListener on a different thread
	 * in order to avoid allowing user specified code to block the routing
	 * thread. This very simple AsyncRunnable is used by OALOperation to call
	 * the complete(OALOperation,Exception) method for the CompleteListener
	 * callback.
	 */
	public static class AsyncNotifyCompleteListener extends AsyncRunnable {
		private final OALOperation operation;
		private final Exception exception;
		private final CompleteListener listener;

		/**
		 * Creates a new notifier instance saving the operation, exception and
		 * the listener that is to be called upon. This instance will call
		 * {@link CompleteListener#complete(OALOperation, Exception)} with the
		 * passed in arguments.
		 * 
		 * @param operation
		 *            the operation that will be passed into the complete method
		 *            of the CompleteListener.
		 * @param exception
		 *            the exception that will be passed into the complete method
		 *            of the CompleteListener.
		 * @param listener
		 *            the CompleteListener that will have the complete method
		 *            called upon it.
		 */
		public AsyncNotifyCompleteListener(OALOperation operation, Exception exception, CompleteListener listener) {
			this.operation = operation;
			this.exception = exception;
			this.listener = listener;
		}

		@Override
		public String getName() {
			return "AsyncNotifyCompleteListener";
		}

		@Override
		public void run() {
			// Runs on whatever thread executes this runnable, passing the saved operation and
			// exception unchanged.
			listener.complete(operation, exception);
		}
	}

	/*
	 * This is a convenience class that compresses the boilerplate of allowing
	 * an operation to be blocked. A value of true means the operation is
	 * blocked and false means the operation is not blocked.
	 */
	public static abstract class RelationshipOperation extends OAPOperation {
		private boolean isBlocked = false;

		protected RelationshipOperation(OALOperation.State state, OALSecurityScope scope, Object context) {
			super(state, scope, context);
		}

		public boolean isBlocked() {
			return isBlocked;
		}

		public void setBlocked(boolean isBlocked) {
			this.isBlocked = isBlocked;
		}
	}

	/**
	 * Holds the per-send data of an operation. Type and core never change. Retries changes only by
	 * building a new State through asRetry or forward, and the deadline changes only by replacing
	 * the Expiration.
	 */
	public static class State {
		/**
		 * Used only by the sequence/retries constructor, which starts a 30 second timeout.
		 */
		private static final int DEFAULT_TIMEOUT = 30 * 1000;

		public static enum Type {
			COMMAND, RESPONSE
		};

		public static enum RequiredSecurity {
			NONE, // the call / response does not require security
			SESSION, // will automatically elevate to highest known
			AUTHENTICATE, // Authenticated (HMAC)
			ENCRYPT // Authenticated and Encrypted
		};

		// some final fields
		private final Object seqMonitor = new Object();
		private final Type type;
		private final OALCore core;

		// some weakly final fields.
		private boolean isPermissionChecked = false;
		private boolean isLocal;
		private boolean isBridged;
		/**
		 * Set from OALOperation.getCommandOperationState. isFlooded() and getSequence() both read
		 * it.
		 */
		protected volatile boolean isFlooded;
		private boolean isCompleteOnResponse;

		// Finally some non-final fields.
		private volatile OperationID opid;
		private volatile OperationSource source;
		private volatile OALOperation.Expiration expiration;
		private final int retries;
		private volatile int sequence;
		private volatile RequiredSecurity requiredSecurity;
		private volatile RequiredSecurity actualSecurity;
		private volatile boolean isSecurityMatchingStack = true;

		// Some memoization
		private OALOperation.State responseState;
		private final Object responseStateMonitor = new Object();

		private byte keyPeriod;

		// A copy constructor required for clone
		public State(State copy) {
			// isBridged, isPermissionChecked and keyPeriod are not copied and start at their
			// defaults in the copy.
			core = copy.core;
			source = copy.source;
			type = copy.type;
			opid = copy.opid;
			sequence = copy.sequence;
			retries = copy.retries;
			requiredSecurity = copy.requiredSecurity;
			expiration = new OALOperation.Expiration(copy.expiration);
			isLocal = copy.isLocal;
			actualSecurity = copy.actualSecurity;
			isSecurityMatchingStack = copy.isSecurityMatchingStack;
			responseState = copy.responseState;
			isFlooded = copy.isFlooded;
			isCompleteOnResponse = copy.isCompleteOnResponse;
		}

		// This is used for a default response
		public State(OALCore core, Type type) {
			// A zero timeout means getExpiration returns 0, so Store never stores an operation
			// with this State.
			this.core = core;
			this.type = type;
			retries = 0;
			actualSecurity = RequiredSecurity.NONE;
			requiredSecurity = RequiredSecurity.SESSION;
			expiration = new OALOperation.Expiration(0, 0, false);
		}

		// This is used to create a RESPONSE
		public State(OALCore core, OperationSource source, OperationID opid) {
			this(core, source, opid, RequiredSecurity.SESSION);
		}

		// This is used to create a RESPONSE
		public State(OALCore core, OperationSource source, OperationID opid, RequiredSecurity requiredSecurity) {
			this.core = core;
			this.source = source;
			this.type = Type.RESPONSE;
			this.opid = opid;
			sequence = -1;
			retries = -1;
			this.requiredSecurity = requiredSecurity;
			// A timeout of -1 with no grace gives zero time remaining, so isExpired is true from
			// the start. Sequence and retries of -1 keep isFlooded false.
			expiration = new OALOperation.Expiration(-1, 0, false);
			isLocal = true;
			actualSecurity = RequiredSecurity.NONE;
		}

		// This is used to create a COMMAND
		public State(OALCore core, OperationSource source, OperationID opid, int timeout) {
			this(core, source, opid, timeout, RequiredSecurity.SESSION);
		}

		// This is used to create a COMMAND
		public State(OALCore core, OperationSource source, OperationID opid, int timeout, RequiredSecurity requiredSecurity) {
			// The operation counts as local, and a timeout of zero or less builds it already
			// cancelled.
			this(core, source, opid, 0, 0, timeout, requiredSecurity, RequiredSecurity.NONE, true, timeout <= 0);
		}

		// This is used for a COMMAND with the default timeout and no grace period
		public State(OALCore core, OperationSource source, int sequence, int retries) {
			this(core, source, null, sequence, retries, DEFAULT_TIMEOUT, RequiredSecurity.SESSION, RequiredSecurity.NONE, false, false);
			// Rebuilds the Expiration with the time just computed and zero grace, restarting the
			// clock. A 30000 ms timeout stays about 30000 but gains no 4000 ms grace.
			expiration = new OALOperation.Expiration(expiration.getTimeRemaining(false), 0, expiration.isCancelled());
		}

		// This is used for new operations
		public State(OALCore core, OperationSource source, int timeout) {
			// New local operations start with sequence and retries at -1, and a timeout of zero or
			// less builds them cancelled.
			this(core, source, null, -1, -1, timeout, RequiredSecurity.SESSION, RequiredSecurity.NONE, true, timeout > 0 ? false : true);
		}

		// This is for COMMAND
		public State(OALCore core, OperationSource source, OperationID opid, int sequence, int retries, int timeout, boolean isCompleteOnResponse) {
			// This form marks the State as not local. It then records whether it completes on the
			// first response.
			this(core, source, opid, sequence, retries, timeout, RequiredSecurity.SESSION, false, timeout > 0 ? false : true);
			this.isCompleteOnResponse = isCompleteOnResponse;
		}

		public State(OALCore core, OperationSource source, OperationID opid, int sequence, int retries, int timeout, RequiredSecurity requiredSecurity, boolean isLocal, boolean isCancelled) {
			this(core, source, opid, sequence, retries, timeout, requiredSecurity, RequiredSecurity.NONE, isLocal, isCancelled);
		}

		private State(OALCore core, OperationSource source, OperationID opid, int sequence, int retries, int timeout, RequiredSecurity requiredSecurity, RequiredSecurity actualSecurity, boolean isLocal, boolean isCancelled) {
			this.core = core;
			this.source = source;
			this.type = Type.COMMAND;
			this.opid = opid;
			this.sequence = sequence;
			this.retries = retries;
			this.requiredSecurity = requiredSecurity;
			// Only positive timeouts get a grace period from calculateGrace. Anything else becomes
			// timeout 0 with no grace, so getExpiration reports 0.
			if (timeout > 0)
				expiration = new OALOperation.Expiration(timeout, isCancelled);
			else
				expiration = new OALOperation.Expiration(0, 0, isCancelled);
			this.isLocal = isLocal;
			this.actualSecurity = actualSecurity;
		}

		public boolean isResponse() {
			return type == Type.RESPONSE;
		}

		public boolean isCommand() {
			return type == Type.COMMAND;
		}

		public OperationID getOperationID() {
			return opid;
		}

		public int getSequence() {
			synchronized (seqMonitor) {
				// A flooded State still at sequence 0 is moved to 1 the first time it is read,
				// under the same lock as setSequence.
				if (sequence == 0 && isFlooded)
					sequence = 1;
				return sequence;
			}
		}

		public void setSequence(int sequence) {
			synchronized (seqMonitor) {
				this.sequence = sequence;
			}
		}

		public int getRetries() {
			return retries;
		}

		public int getTimeRemaining() {
			// Remote operations count their grace period and local ones do not. getExpiration and
			// isExpired use the same rule.
			return getTimeRemaining(!isLocal);
		}

		public int getTimeRemaining(boolean includeGrace) {
			return expiration.getTimeRemaining(includeGrace);
		}

		public long getExpiration() {
			return expiration.getExpiration(!isLocal);
		}

		void setTimeout(int millisecondTimeout) {
			// Replaces the Expiration, so the timeout counts from now. A value of zero or less
			// produces a cancelled State.
			expiration = new OALOperation.Expiration(millisecondTimeout, millisecondTimeout <= 0);
		}

		public boolean isExpired() {
			return expiration.isExpired(!isLocal);
		}

		public boolean isCancelled() {
			return expiration.isCancelled();
		}

		public int getGrace() {
			return expiration.getGrace();
		}

		public boolean isFlooded() {
			// Positive sequence numbers count as flooded even without the flag. The -1 used for
			// new operations does not.
			return isFlooded || sequence > 0;
		}

		public boolean isCompleteOnResponse() {
			return isCompleteOnResponse;
		}

		public boolean isLocal() {
			return isLocal;
		}

		public OperationSource getSource() {
			return source;
		}

		public void setSource(OperationSource source) {
			this.source = source;
		}

		public OALOperation.State asResponse() {
			// The first call fixes the response State. A later call to the security-level overload
			// returns the same object and ignores its argument.
			synchronized (responseStateMonitor) {
				if (responseState == null)
					responseState = new State(core, null, opid);
				return responseState;
			}
		}

		public OALOperation.State asResponse(RequiredSecurity securityLevelRequested) {
			synchronized (responseStateMonitor) {
				if (responseState == null)
					responseState = new State(core, null, opid, securityLevelRequested);
				return responseState;
			}
		}

		public OALCore getCore() {
			return core;
		}

		public RequiredSecurity getRequiredSecurity() {
			return requiredSecurity;
		}

		public void setRequiredSecurity(RequiredSecurity requiredSecurity) {
			this.requiredSecurity = requiredSecurity;
		}

		public RequiredSecurity getActualSecurity() {
			return actualSecurity;
		}

		public void setActualSecurity(RequiredSecurity actualSecurity, boolean isSecurityMatchingStack) {
			this.actualSecurity = actualSecurity;
			this.isSecurityMatchingStack = isSecurityMatchingStack;
		}

		public void setOperationID(OperationID opid) {
			this.opid = opid;
		}

		public boolean isSecurityMatchingStack() {
			return isSecurityMatchingStack;
		}

		public byte getKeyPeriod() {
			return keyPeriod;
		}

		public void setKeyPeriod(byte keyPeriod) {
			this.keyPeriod = keyPeriod;
		}

		public void setBridged(boolean isBridged) {
			this.isBridged = isBridged;
		}

		public boolean isBridged() {
			return isBridged;
		}

		public void setPermissionChecked(boolean isPermissionChecked) {
			this.isPermissionChecked = isPermissionChecked;
		}

		public boolean isPermissionChecked() {
			return isPermissionChecked;
		}

		public OALOperation.State asRetry(int newTimeout) {
			return asRetry(newTimeout, RequiredSecurity.NONE);
		}

		public OALOperation.State asRetry() {
			return asRetry(RequiredSecurity.NONE);
		}

		public OALOperation.State asRetry(RequiredSecurity nextSecurityLevel) {
			// With no explicit timeout, the retry inherits the time left, including grace for
			// remote operations.
			return asRetry(expiration.getTimeRemaining(!isLocal), nextSecurityLevel);
		}

		private OALOperation.State asRetry(int newTimeout, RequiredSecurity nextSecurityLevel) {
			// A retry with no time left, or one made from an already cancelled State, is
			// cancelled. The new State gets retries + 1, a fresh Expiration, actual security NONE,
			// and defaults for the flood, bridge and complete-on-response flags.
			boolean cancelled = newTimeout <= 0 || expiration.isCancelled();
			return new State(core, source, opid, sequence, retries + 1, newTimeout, nextSecurityLevel, isLocal, cancelled);
		}

		public OALOperation.State forward(OperationID forwardingOpID) {
			int forwardingSequence = 0;
			// Only flooded operations with a forwarding ID advance the sequence. A sequence of -1
			// or Integer.MAX_VALUE would give 0 or a negative value after +1, so it wraps to 1.
			// Otherwise 4 becomes 5.
			if (forwardingOpID != null && isFlooded()) { // increment the sequence
				forwardingSequence = sequence + 1;
				if (forwardingSequence <= 0)
					forwardingSequence = 1;
			}
			// Pass through the remaining timeout in the operation state.
			int forwardingTimeRemaining = expiration.getTimeRemaining(false);
			// The forwarded State carries the time left without grace, as its new timeout, and
			// asks for no required security.
			return new State(core, source, forwardingOpID, forwardingSequence, retries, forwardingTimeRemaining, RequiredSecurity.NONE, isLocal, expiration.isCancelled());
		}

		/**
		 * Generates a suitable response state using the operation ID as the correlation between the two.
		 */
		public OALOperation.State reverse() {
			// Without an operation ID, a default RESPONSE State with zero expiration is returned.
			// Otherwise the response carries the reversed ID so the two can be matched.
			if (opid == null)
				return new OALOperation.State(core, Type.RESPONSE);
			else
				return new OALOperation.State(core, null, opid.createReverse());
		}

		/*
		 * Returns true if the other state is a later retry, allowing the low byte of the retry counter to wrap from
		 * 0xFF to 0.
		 */
		boolean compareRetries(State other) {
			// Example: this.retries 255 (low byte 0xFF) against other.retries 256 (low byte 0)
			// returns true. So does 0x1FF against 0x200. Anything else falls back to other.retries
			// - retries > 0.
			if ((other.retries & 0xFF) == 0 && (retries & 0xFF) == 0xFF)
				return true;
			else
				return other.retries - retries > 0;
		}
	}

	/*
	 * This expiration object is used to determine the time when an operation is
	 * to expire.
	 */
	public static final class Expiration {
		/**
		 * Immutable. The start time is taken once at construction, and every answer is computed
		 * from it against the current clock, so changing a deadline means building a new
		 * Expiration.
		 */
		private final long t_start;
		private final int timeout;
		private final int grace;
		private final boolean isCancelled;

		public Expiration(OALOperation.Expiration copy) {
			t_start = copy.t_start;
			timeout = copy.timeout;
			grace = copy.grace;
			isCancelled = copy.isCancelled;
		}

		public Expiration(int millisecondTimeoutDuration, boolean isCancelled) {
			this(millisecondTimeoutDuration, calculateGrace(millisecondTimeoutDuration), isCancelled);
		}

		public Expiration(int millisecondTimeoutDuration, int mglMillisecondTimeoutDuration, boolean isCancelled) {
			t_start = System.currentTimeMillis();
			timeout = millisecondTimeoutDuration;
			grace = mglMillisecondTimeoutDuration;
			this.isCancelled = isCancelled;
		}

		public int getGrace() {
			return grace;
		}

		public boolean isCancelled() {
			return isCancelled;
		}

		public boolean isExpired(boolean includeGrace) {
			// A timeout of Integer.MAX_VALUE never expires. A cancelled or zero timeout always
			// reads as expired because it has 0 remaining.
			if (timeout == Integer.MAX_VALUE)
				return false;
			return calcTimeRemaining(includeGrace) <= 0;
		}

		public int getTimeRemaining(boolean includeGrace) {
			return calcTimeRemaining(includeGrace);
		}

		public long getExpiration(boolean includeGrace) {
			// Returns an absolute time in milliseconds: 0 for cancelled or zero timeouts,
			// MAX_TIMEOUT for the unbounded timeout, otherwise start + timeout (+ grace when
			// asked).
			if (isCancelled || timeout == 0)
				return 0;
			if (timeout == Integer.MAX_VALUE)
				return MAX_TIMEOUT;
			return calcExpiration(includeGrace);

		}

		private int calcTimeRemaining(boolean includeGrace) {
			if (isCancelled || timeout == 0)
				return 0;
			if (timeout == Integer.MAX_VALUE)
				return Integer.MAX_VALUE;
			long t_expiration = calcExpiration(includeGrace);
			// Example: timeout 30000 and grace 4000, read 32000 ms after start. Without grace the
			// result is -2000, clamped to 0. With grace it is 2000.
			int timeRemaining = (int) (t_expiration - System.currentTimeMillis());
			if (timeRemaining < 0)
				timeRemaining = 0;
			return timeRemaining;
		}

		private long calcExpiration(boolean includeGrace) {
			return t_start + timeout + (includeGrace ? grace : 0);
		}
	}

	/**
	 * Decides whether an operation passes a set of allowed permissions. Equality and hashing
	 * depend only on that set.
	 */
	public static class Filter implements Serializable {
		private static final long serialVersionUID = -3313821093033162196L;
		protected final DOFPermissionSet allowedPermissionSet;

		/**
		 * Constructs a filter with allowed permission set.
		 * 
		 * @param allowedPermissionSet
		 */
		protected Filter(DOFPermissionSet allowedPermissionSet) {
			this.allowedPermissionSet = allowedPermissionSet;
		}

		/**
		 * Delegating copy constructor used for serialization.
		 * 
		 * @param filter
		 */
		protected Filter(Filter filter) {
			this.allowedPermissionSet = filter.allowedPermissionSet;
		}

		protected boolean isAllowed(DOFOperation operation) {
			DOFPermission operationPermission = null;
			// A response is checked against the permission it needs relative to its command
			// operation. A command uses its own required permission.
			if (((OALOperation) operation).getState().isResponse())
				operationPermission = ((OALOperation) operation).getRequiredOperationPermission(((OALOperation) operation).getCommandOperation());
			else
				operationPermission = ((OALOperation) operation).getRequiredOperationPermission();
			// An operation that needs no permission always passes the filter.
			if (operationPermission == null)
				return true;
			return operationPermission.isAllowedBy(allowedPermissionSet);
		}

		// Serializable implementation ===============================================================

		private void writeObject(ObjectOutputStream out) throws IOException {
			out.defaultWriteObject();
		}

		private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
			in.defaultReadObject();
		}

		/**
		 * Deserialization hands back a new Filter built through the copy constructor, holding the
		 * same permission set.
		 */
		private Object readResolve() throws ObjectStreamException {
			try {
				return new Filter(this);
			} catch (Exception e) {
				throw new InvalidObjectException(e.getMessage());
			}
		}

		// Overrides ===============================================================================

		@Override
		public boolean equals(Object obj) {
			if (this == obj)
				return true;
			if (obj == null)
				return false;
			if (getClass() != obj.getClass())
				return false;
			Filter other = (Filter) obj;
			if (allowedPermissionSet == null) {
				if (other.allowedPermissionSet != null)
					return false;
			} else if (!allowedPermissionSet.equals(other.allowedPermissionSet))
				return false;
			return true;
		}

		@Override
		public int hashCode() {
			final int prime = 31;
			int result = 1;
			result = prime * result + ((allowedPermissionSet == null) ? 0 : allowedPermissionSet.hashCode());
			return result;
		}
	}

	/**
	 * A FIFO of distinct operations waiting for the owning processor. process() hands the whole
	 * queue to the owner.
	 */
	public static class Queue {
		public static enum Direction {
			INBOUND, OUTBOUND
		}

		private final OperationProcessor owner;
		private final List<OALOperation> operations = new LinkedList<OALOperation>();
		private final Direction direction;

		public Queue(OperationProcessor owner, Direction direction) {
			this.owner = owner;
			this.direction = direction;
		}

		public void process() throws OALOperation.ProcessException {
			owner.process(this);
		}

		public Direction getDirection() {
			return direction;
		}

		public void add(OALOperation op) {
			if (op == null)
				return;
			// An operation already in the queue is not added a second time, and null is ignored.
			synchronized (operations) {
				if (!operations.contains(op))
					operations.add(op);
			}
		}

		public OALOperation pop() {
			synchronized (operations) {
				if (operations.size() == 0)
					return null;
				// Removes from the head, so pop returns operations in the order they were added,
				// and null when the queue is empty.
				OALOperation op = operations.get(0);
				operations.remove(0);
				return op;
			}
		}

		public OALOperation head() {
			synchronized (operations) {
				if (operations.size() == 0)
					return null;
				return operations.get(0);
			}
		}

		public int size() {
			synchronized (operations) {
				return operations.size();
			}
		}

		public boolean isEmpty() {
			synchronized (operations) {
				return operations.isEmpty();
			}
		}

		public void clear() {
			synchronized (operations) {
				operations.clear();
			}
		}

		public List<OALOperation> list() {
			synchronized (operations) {
				// Returns the backing list itself, not a copy. The lock covers only the return, so
				// callers that iterate it must take their own lock on it.
				return operations;
			}
		}
	}

	public static class RetryTime implements DOFOperation.RetryTime {
		private int count = 0;

		/**
		 * Each call advances the per-instance counter, giving 1500, 3000 and 5000 ms, then 10000
		 * ms for every later call. The operation argument is not consulted.
		 */
		public int getRetryPeriod(DOFOperation dofOperation) {
			int period;
			switch (count++) {
				case 0 :
					period = (int) (1.5 * 1000);
					break;
				case 1 :
					period = 3 * 1000;
					break;
				case 2 :
					period = 5 * 1000;
					break;
				default :
					period = 10 * 1000;
					break;
			}
			return period;
		}
	}

	/**
	 * The operation table. mainOpMap holds one operation per ID. relatedOpMap maps extra IDs to an
	 * operation, and reverseRelatedMap holds the reverse of that. alternateSourceOpMap keeps
	 * further operations with the same ID but a different security scope. sidOpMap and procMap
	 * group operations by source ID and by source processor.
	 */
	public static class Store {
		private volatile boolean isDestroyed = false;
		private final Object destroyMonitor = new Object();
		private final Map<OperationID, OALOperation> mainOpMap = new HashMap<OperationID, OALOperation>();
		private final Map<OperationID, OALOperation> relatedOpMap = new HashMap<OperationID, OALOperation>();
		private final Map<OALOperation, List<OperationID>> reverseRelatedMap = new WeakHashMap<OALOperation, List<OperationID>>();
		private final Map<OperationID, List<OALOperation>> alternateSourceOpMap = new HashMap<OperationID, List<OALOperation>>();
		/**
		 * The inner WeakHashMaps are used as sets, with null values, so an operation that is no
		 * longer referenced drops out of its group.
		 */
		private final Map<DOFObjectID, Map<OALOperation, OALOperation>> sidOpMap = new HashMap<DOFObjectID, Map<OALOperation, OALOperation>>();
		private final Map<OperationProcessor, Map<OALOperation, Object>> procMap = new WeakHashMap<OperationProcessor, Map<OALOperation, Object>>();
		/**
		 * Filled only for HUB DirectedSharedConnection processors, keyed by node address, while
		 * they have operations in procMap.
		 */
		private final Map<DOFAddress, OperationProcessor> pointProcessorMap = new WeakHashMap<DOFAddress, OperationProcessor>();

		public void destroy() {
			// The flag is set under the monitor, so only one caller runs the teardown. Later add
			// calls complete the operation instead of storing it.
			synchronized (destroyMonitor) {
				if (isDestroyed)
					return;
				isDestroyed = true;
			}
			// Only local operations that are not yet complete get completed here. Remote ones are
			// just dropped from the maps.
			for (OALOperation operation : mainOpMap.values()) {
				if (operation.getState().isLocal() && !operation.isComplete())
					operation.setComplete();
			}
			mainOpMap.clear();
			relatedOpMap.clear();
			for (List<OperationID> list : (Collection<List<OperationID>>) reverseRelatedMap.values())
				list.clear();
			for (List<OALOperation> list : (Collection<List<OALOperation>>) alternateSourceOpMap.values())
				list.clear();
			alternateSourceOpMap.clear();
			sidOpMap.clear();
			reverseRelatedMap.clear();
			procMap.clear();
			pointProcessorMap.clear();
		}

		public int size() {
			return mainOpMap.size();
		}

		public OALOperation get(OperationID opid) {
			if (opid == null)
				return null;
			OALOperation operation = mainOpMap.get(opid);
			// A related ID resolves to the operation it was registered against through addRelated.
			if (operation == null) // Search the related operation id map
				operation = relatedOpMap.get(opid);
			return operation;
		}

		public void add(OALOperation operation) {
			if (isDestroyed) {
				operation.setComplete();
				return;
			}
			if (!isValidForStorage(operation))
				return;
			// Keyed by the current operation ID. An operation already stored under the same ID is
			// replaced in mainOpMap.
			mainOpMap.put(operation.getState().getOperationID(), operation);
			addToSIDMap(operation);
			if (operation.getSource() != null)
				addToProcmap(operation, operation.getSource().getOperationProcessor());
		}

		/**
		 * Responses are never stored. Neither are commands whose expiration reads 0 (cancelled or
		 * zero timeout), nor operations flagged isInvalidForOperationTable.
		 */
		private boolean isValidForStorage(OALOperation operation) {
			// Only commands with non 0 timeouts can exist in operation table.
			if (operation.getState().isResponse())
				return false;
			if (operation.getState().getExpiration() == 0)
				return false;
			if (operation.isInvalidForOperationTable)
				return false;
			return true;
		}

		private void addToSIDMap(OALOperation operation) {
			// doesn't matter if main operation or alternate version is being
			// added.
			Map<OALOperation, OALOperation> opMap = sidOpMap.get(operation.getState().getOperationID().getSourceID());
			if (opMap == null) {
				opMap = new WeakHashMap<OALOperation, OALOperation>();
				sidOpMap.put(operation.getState().getOperationID().getSourceID(), opMap);
			}
			// Used both for main operations and for alternates added through checkAlternates.
			opMap.put(operation, null);
		}

		private void addToProcmap(OALOperation operation, OperationProcessor processor) {
			if (processor == null)
				return;
			Map<OALOperation, Object> opMap = procMap.get(processor);
			if (opMap == null) {
				opMap = new WeakHashMap<OALOperation, Object>();
				procMap.put(processor, opMap);
				// The first operation from a HUB connection also registers the connection's node
				// address for getPointByAddress.
				if (processor instanceof DirectedSharedConnection) {
					DirectedSharedConnection connection = (DirectedSharedConnection) processor;
					if (connection.getState().getConnectionType() == DOFConnection.Type.HUB)
						pointProcessorMap.put(connection.getNode().getAddress(), processor);
				}
			}
			opMap.put(operation, null);
		}

		private void removeFromSIDMap(OALOperation operation) {
			if (operation.getState() == null || operation.getState().getOperationID() == null)
				return;
			Map<OALOperation, OALOperation> opMap = sidOpMap.get(operation.getState().getOperationID().getSourceID());
			if (opMap == null)
				return;
			opMap.remove(operation);
			// Drops the source ID's entry once its last operation is gone, so sidOpMap holds no
			// empty sets.
			if (opMap.isEmpty())
				sidOpMap.remove(operation.getState().getOperationID().getSourceID());
		}

		private void removeFromProcMap(OALOperation operation) {
			if (operation.getSource() == null || operation.getSource().getOperationProcessor() == null)
				return;
			Map<OALOperation, Object> opMap = procMap.get(operation.getSource().getOperationProcessor());
			if (opMap == null)
				return;
			opMap.remove(operation);
			// When the processor's last operation leaves, the processor is removed and, for a HUB
			// connection, so is its address entry.
			if (opMap.isEmpty()) {
				OperationProcessor processor = operation.getSource().getOperationProcessor();
				procMap.remove(processor);
				if (processor instanceof DirectedSharedConnection) {
					DirectedSharedConnection connection = (DirectedSharedConnection) processor;
					if (connection.getSharedConnection().getState().getConnectionType() == DOFConnection.Type.HUB)
						pointProcessorMap.remove(connection.getNode().getAddress());
				}
			}
		}

		/*
		 * This array has to be cleared when the operation the relatedOpid is to be removed so that the relatedOpid of a
		 * "live" operation referenced from a proxy does not get removed.
		 */
		public void addRelated(OperationID relatedOpid, OALOperation operation) {
			if (isDestroyed)
				return;
			if (!isValidForStorage(operation))
				return;
			// Add it from the map only if the operation is in table.
			// Prevents endless live operations in relatedOpMap and
			// reverseRelatedMap.
			if (get(operation.getState().getOperationID()) == null)
				return;
			// Reached only when the operation is already stored under its own ID. The related ID
			// is listed in both directions so that removal can clear it later.
			relatedOpMap.put(relatedOpid, operation);
			addToReverseRelated(relatedOpid, operation);
		}

		public OperationID getRelated(OALOperation op, DOFObjectID.Source sid) {
			if (sid == null)
				return null;
			List<OperationID> list = reverseRelatedMap.get(op);
			if (list != null) {
				// Scans this operation's related IDs for the first whose source ID equals sid. A
				// null sid or an operation with none returns null.
				for (OperationID opid : list) {
					if (opid.getSourceID().equals(sid))
						return opid;
				}
			}
			return null;
		}

		private void addToReverseRelated(OperationID relatedOpid, OALOperation operation) {
			List<OperationID> list = reverseRelatedMap.get(operation);
			if (list == null) {
				list = new ArrayList<OperationID>();
				reverseRelatedMap.put(operation, list);
			}
			if (!list.contains(relatedOpid))
				list.add(relatedOpid);
		}

		private void removeFromReverseRelated(OALOperation operation) {
			// Also removes the operation from the source-ID and processor groups, then deletes
			// every related ID it owned from relatedOpMap.
			removeFromSIDMap(operation);
			removeFromProcMap(operation);
			List<OperationID> list = reverseRelatedMap.get(operation);
			if (list == null)
				return;
			reverseRelatedMap.remove(operation);
			for (OperationID relatedOpid : list)
				relatedOpMap.remove(relatedOpid);
		}

		public String toString() {
			return "Store [alternateSourceOpMap=" + alternateSourceOpMap.size() + ", mainOpMap=" + mainOpMap.size() + ", procMap=" + procMap.size() + ", relatedOpMap=" + relatedOpMap.size() + ", reverseRelatedMap=" + reverseRelatedMap.size() + ", sidOpMap=" + sidOpMap.size() + "]";
		}

		// the list of operations can be forwarded without cloning as it is a collection
		// however they have to pass through the operation table.
		public Collection<OALOperation> getAll(OperationID opid) {
			// The main or related operation comes first, followed by any alternates with the same
			// ID.
			List<OALOperation> opList = new ArrayList<OALOperation>();
			// the first opertation.
			OALOperation operation = get(opid);
			if (operation != null)
				opList.add(operation);
			// The rest...
			List<OALOperation> altSourcelist = alternateSourceOpMap.get(opid);
			if (altSourcelist != null)
				opList.addAll(altSourcelist);
			return opList;
		}

		/*
		 * sid = null if just want all
		 */
		public Collection<OALOperation> getAll(DOFObjectID sid) {
			List<OALOperation> opList = new ArrayList<OALOperation>();
			// A null sid collects every main operation and every alternate. Otherwise only the
			// operations grouped under that source ID are returned.
			if (sid == null) {
				opList.addAll(mainOpMap.values());
				// All alternate operations
				if (!alternateSourceOpMap.isEmpty())
					for (List<OALOperation> altSourcelist : alternateSourceOpMap.values())
						opList.addAll(altSourcelist);
			} else {
				Map<OALOperation, OALOperation> opMap = sidOpMap.get(sid);
				if (opMap != null)
					opList.addAll(opMap.keySet());
			}
			return opList;
		}

		public Collection<OALOperation> getAll(OperationProcessor processor) {
			List<OALOperation> opList = new ArrayList<OALOperation>();
			// A null processor means every main operation and every alternate. Otherwise the
			// processor's group is returned, plus any alternate whose source matches it.
			if (processor == null) {
				opList.addAll(mainOpMap.values());
			} else {
				Map<OALOperation, Object> opMap = procMap.get(processor);
				if (opMap != null)
					opList.addAll(opMap.keySet());
			}
			// and all alternate operations
			if (!alternateSourceOpMap.isEmpty()) {
				if (processor == null)
					for (List<OALOperation> altSourcelist : alternateSourceOpMap.values())
						opList.addAll(altSourcelist);
				else
					for (List<OALOperation> list : alternateSourceOpMap.values())
						for (OALOperation operation : list)
							if (operation.getSource() != null && operation.getSource().isSameAs(processor))
								opList.add(operation);
			}
			return opList;
		}

		public Collection<OALOperation> getAll(OperationProcessor processor, DOFObjectID sid) {
			List<OALOperation> opList = new ArrayList<OALOperation>();
			// With either filter null, this narrows to the single-filter form. With both, it
			// returns the union, with duplicates skipped by a list scan.
			if (sid == null)
				return getAll(processor); // list is new
			if (processor == null)
				return getAll(sid); // list is new
			opList.addAll(getAll(sid));
			// combine with the current list.
			for (OALOperation operation : getAll(processor))
				if (!opList.contains(operation))
					opList.add(operation);
			return opList;
		}

		public Collection<OALOperation> getAll(DomainStore.DomainAlias alias) {
			List<OALOperation> opList = new ArrayList<OALOperation>();
			// Only main-map operations with a scope are checked. Alternates are not included.
			for (OALOperation operation : mainOpMap.values())
				if (operation.getSecurityScope() != null && operation.getSecurityScope().getDomainAlias().equals(alias))
					opList.add(operation);
			return opList;
		}

		public OperationProcessor getPointByAddress(DOFAddress address) {
			return pointProcessorMap.get(address);
		}

		public void remove(OALOperation operation) {
			if (isDestroyed)
				return;

			// An operation without an ID can never have been stored, so there is nothing to
			// remove.
			OperationID opid = operation.getState().getOperationID();
			if (opid == null)
				return;

			removeFromSIDMap(operation);
			removeFromProcMap(operation);

			OALOperation firstOperation = get(opid);
			// The main entry is removed when the operation has no scope or shares the scope of the
			// stored operation.
			if (firstOperation != null && (operation.getSecurityScope() == null || operation.getSecurityScope().equals(firstOperation.getSecurityScope()))) {
				mainOpMap.remove(opid);
				// Also remove the next alternative
				List<OALOperation> altSourcelist = alternateSourceOpMap.get(opid);
				if (altSourcelist != null && altSourcelist.size() > 0) {
					// The oldest alternate is promoted into the main map through add, which still
					// applies the storage rules, before being taken off the list.
					add(altSourcelist.get(0));
					altSourcelist.remove(0);
					// just remove the corresponding related operationID
					removeFromReverseRelated(operation);
					if (altSourcelist.size() == 0)
						alternateSourceOpMap.remove(opid);
				} else
					removeFromReverseRelated(operation);
			} else { // The main operation was removed by having a complete response event through an accepted
						// operation
				// remove the corresponding alternative if any
				List<OALOperation> altSourcelist = alternateSourceOpMap.get(opid);
				if (altSourcelist != null) {
					// Otherwise only the alternate with the same scope is removed. The break right
					// after removal ends the loop before the iterator would advance over the
					// changed list.
					for (OALOperation op : altSourcelist) {
						if (operation.getSecurityScope().equals(op.getSecurityScope())) {
							altSourcelist.remove(op);
							// just remove the corresponding related operationID
							removeFromReverseRelated(op);
							if (altSourcelist.size() == 0)
								alternateSourceOpMap.remove(opid);
							break;
						}
					}
				} else
					removeFromReverseRelated(operation);
			}
			if (DOF.Log.isLogTrace())
				DOF.Log.message("core", DOF.Log.Level.TRACE, toString() + " - Operation removed " + (operation.isCancelled() ? "(cancelled): " : "(complete): ") + operation);
		}

		public OALOperation checkAlternates(OALOperation operation, OALOperation otherOperation) {
			// A null or equal scope on the other operation means the two are the same entry, so
			// operation is returned.
			if (otherOperation.getSecurityScope() == null || otherOperation.getSecurityScope().equals(operation.getSecurityScope()))
				return operation;
			// now check the alternate source operation map for a match and use
			// it if found otherwise add the command to that map and return
			// null;
			OperationID opid = otherOperation.getState().getOperationID();
			List<OALOperation> altSourcelist = alternateSourceOpMap.get(opid);
			// A known alternate with the same scope is returned. Otherwise the other operation is
			// added as a new alternate and null is returned.
			if (altSourcelist != null) {
				OALOperation altOp = null;
				boolean found = false;
				for (OALOperation op : altSourcelist) {
					if (op.getSecurityScope().equals(otherOperation.getSecurityScope())) {
						altOp = op;
						found = true;
						break;
					}
				}
				if (!found) { // add the alternate
					altSourcelist.add(otherOperation);
					addToSIDMap(otherOperation);
				}
				return altOp;
			}
			// No alternates exist for this ID yet, so a list is started with the other operation
			// and null is returned.
			altSourcelist = new ArrayList<OALOperation>();
			altSourcelist.add(otherOperation);
			alternateSourceOpMap.put(opid, altSourcelist);
			addToSIDMap(otherOperation);
			return null;
		}

		public OALOperation matchResponse(OALOperation operation, OALSecurityScope otherScope) {
			// Returns the stored operation if its source accepts the scope. Otherwise the first
			// alternate whose source does, falling back to the stored operation when none match.
			if (otherScope == null || operation.getSource().isCompatible(otherScope))
				return operation;
			// Look in alternate operations.
			OperationID opid = operation.getState().getOperationID();
			List<OALOperation> altSourcelist = alternateSourceOpMap.get(opid);
			if (altSourcelist != null)
				for (OALOperation otherOperation : altSourcelist)
					if (otherOperation.getSource().isCompatible(otherScope))
						return otherOperation;
			return operation;
		}

		public boolean isSourcedFrom(OALOperation operation, OperationProcessor source) {
			if (source == null || operation.getSource() == null)
				return false;
			// Checks in turn the operation itself, the operation stored under its ID, then each
			// alternate with that ID.
			if (operation.getSource().isSameAs(source))
				return true;
			// Check if same from existing.
			OALOperation altOp = get(operation.getState().getOperationID());
			if (altOp != null && altOp.getSource().isSameAs(source))
				return true;
			// Finally look in alternate operations.
			List<OALOperation> altSourcelist = alternateSourceOpMap.get(operation.getState().getOperationID());
			if (altSourcelist != null) {
				for (OALOperation op : altSourcelist)
					if (op.getSource().isSameAs(source))
						return true;
			}
			return false;
		}

		public void rename(OperationID fromOpid, OperationID toOpid) {
			if (isDestroyed)
				return;
			// The main entry is taken out of every index under the old ID, the ID is changed in
			// place on its State, and it is then stored again under the new one.
			OALOperation operation = mainOpMap.get(fromOpid);
			if (operation != null) {
				removeFromSIDMap(operation);
				removeFromProcMap(operation);
				operation.getState().setOperationID(toOpid);
				mainOpMap.remove(fromOpid);
				// re-add with the renamed operation id.
				add(operation);
				addToSIDMap(operation);
				if (operation.getSource() != null)
					addToProcmap(operation, operation.getSource().getOperationProcessor());
			}
			// Check alternate
			List<OALOperation> altSourcelist = alternateSourceOpMap.get(fromOpid);
			if (altSourcelist != null) {
				// Alternates move to the new ID as a whole list, each with its State's ID changed.
				alternateSourceOpMap.remove(fromOpid);
				for (OALOperation op : altSourcelist)
					op.getState().setOperationID(toOpid);
				alternateSourceOpMap.put(toOpid, altSourcelist);
			}
		}

		void poolSourceChanged(final OALOperation op, final OperationSource oNewSource) {
			// Runs on the core thread pool, inside a lock on this Store, so the procMap update
			// happens off the caller's thread.
			op.getState().getCore().getThreadPool().submit(new AsyncRunnable() {
				public void run() {
					synchronized (Store.this) {
						operationSourceChanged(op, oNewSource);
					}
				}

				public String getName() {
					return op.getState().getCore().getName() + "-poolSourceChanged";
				}
			});
		}

		/*
		 * This is called when an operation's source is changed, update the source table.
		 */
		private void operationSourceChanged(OALOperation operation, OperationSource newSource) {
			// Ignored after destroy, and for operations not stored under their ID.
			if (isDestroyed)
				return;
			// Update the map only if the operation is in table.
			if (get(operation.getState().getOperationID()) == null)
				return;
			// Moves the operation from its current processor's group to the group of the new
			// source's processor.
			removeFromProcMap(operation);
			addToProcmap(operation, newSource.getOperationProcessor());

		}
	}

	protected void queueCompleteOperation(final DOFException oException) {
		// if an exception occurred then we'll want to prevent the timeout from continuously occurring.
		if (oException != null)
			setSchedulable(false);

		// Completion runs as a task on this operation's own queue, not on the caller's thread.
		queueTask(new AsyncRunnable() {
			public void run() {
				doComplete(oException);
			}

			public String getName() {
				return getState().getCore().getName() + "-queueCompleteOperation";
			}
		});
	}

	void queueSetAcknowledged() {
		queueTask(new AsyncRunnable() {
			public void run() {
				setAcknowledged();
			}

			public String getName() {
				return getState().getCore().getName() + "-queueSetAcknowledged";
			}
		});
	}

	/**
	 * Returns a task that sets this operation complete, for queueing instead of blocking the current thread.
	 * 
	 * @return the set complete task
	 */
	protected NameableRunnable getAsyncSetComplete() {
		// The task name includes the core name. The same holds for the other task factories in
		// this class.
		return new AsyncRunnable() {
			public void run() {
				setComplete();
			}

			public String getName() {
				return getState().getCore().getName() + "-getAsyncSetComplete";
			}
		};
	}

	/**
	 * Returns a task that has the given processor process this operation, ignoring any failure.
	 * 
	 * @param processor
	 * 
	 * @return the process task
	 */
	protected NameableRunnable getAsyncProcessOperation(final OperationProcessor processor) {
		return new AsyncRunnable() {
			public void run() {
				try {
					// Any exception from the processor is dropped, so a failing process attempt
					// does not stop the task.
					processor.process(OALOperation.this);
				} catch (Exception ignore) {
				}
			}

			public String getName() {
				return getState().getCore().getName() + "-OALOperation.getAsyncProcessOperation(OperationProcessor)";
			}
		};
	}

	/**
	 * Returns a task that processes this operation on the given system, ignoring any failure.
	 * 
	 * @param oaluSystem
	 * @return the process task
	 */
	protected NameableRunnable getAsyncProcess(final OALSystem oaluSystem) {
		return new AsyncRunnable() {
			public void run() {
				try {
					process(oaluSystem);
				} catch (OALOperation.ProcessException ignore) {
				}
			}

			public String getName() {
				return getState().getCore().getName() + "-OALOperation.getAsyncProcess(OALSystem)";
			}
		};
	}

	/**
	 * Thrown by the process overloads. The getAsync task factories catch and ignore it.
	 */
	public static class ProcessException extends Exception {
		private static final long serialVersionUID = 3313573122864671737L;

		public ProcessException() {
			super();
		}

		public ProcessException(String s) {
			super(s);
		}

		public ProcessException(String s, Throwable th) {
			super(s, th);
		}

		public ProcessException(Throwable th) {
			// Keeps only the cause's message, not the cause itself.
			super(th.getMessage());
		}
	}

	/**
	 * A subtype, so a catch site can tell rekey failures apart from other ProcessException cases.
	 */
	public static class RekeyProcessException extends ProcessException {
		private static final long serialVersionUID = 4931056386188260542L;

		public RekeyProcessException() {
			super();
		}

		public RekeyProcessException(String s) {
			super(s);
		}

		public RekeyProcessException(String s, Throwable th) {
			super(s, th);
		}

		public RekeyProcessException(Throwable th) {
			super(th);
		}
	}

	/**
	 * Installed through setTracker, which keeps only the first tracker given.
	 */
	public static interface Tracker {
		public void create(OALOperation operation);

		public void completed(OALOperation operation);
	}

	/**
	 * AsyncNotifyCompleteListener calls this from a separate runnable rather than on the caller's
	 * thread.
	 */
	public static interface CompleteListener {
		public void complete(OALOperation operation, Exception exception);
	}
}
