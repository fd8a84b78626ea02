/*
 * Carries one session-open request from a local object to a provider and carries the provider's
 * answer back. A local command is built from an object, an interface and a session ID and type.
 * `marshal` writes those fields, and the inbound constructor reads them back in reverse order. On
 * the provider side, `doProcess` finds the provider for the interface and calls its session
 * callback with a `ProviderListener`; each `respond` variant of that listener builds a response
 * `OpenOperation`. On the requesting side, `doProcess` acknowledges the command, waits through
 * `waitSession`/`isDoneWaiting` for a session object, and calls `sessionOpen` once. `setComplete`
 * and `doComplete` unregister the operation, destroy the session object and notify the provider.
 */
package org.calrarex.internal.protocol.oap;

import org.calrarex.internal.core.CallbackHandling;
import org.calrarex.internal.core.OALChannel;
import org.calrarex.internal.core.OALObject;
import org.calrarex.internal.core.OALOperation;
import org.calrarex.internal.core.OALProviderInfo;
import org.calrarex.internal.core.OALRequest;
import org.calrarex.internal.core.OALSystem;
import org.calrarex.internal.protocol.PacketData;
import org.calrarex.internal.util.AsyncRunnable;
import org.calrarex.internal.util.BufferedPacket;
import org.calrarex.internal.util.ConditionWaiter;
import org.calrarex.internal.util.WaitCondition;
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
import org.calrarex.oal.DOFRouteInfo;
import org.calrarex.oal.DOFSystem;
import org.calrarex.oal.security.DOFPermission;

public final class OpenOperation extends OALOperation.RelationshipOperation
   implements DOFOperation.Session, OAPOperation.ExceptionResponseCreator, WaitCondition
{
   // == public static fields ==

   public static final short OPCODE = 14;

   /**
    * Handed to the provider's session and sessionComplete callbacks. Each respond variant turns
    * the provider's answer into a response `OpenOperation` that reuses the command's packet data
    * and the provider object, and passes it to the command's respond.
    */
   private static final class ProviderListener extends OALRequest implements DOFRequest.Session
   {
      private final OpenOperation operation;
      private final OALObject oalObject;

      ProviderListener(OpenOperation operation,
         OALObject oalObject)
      {
         // Builds on the command's packet data and uses the provider object's core, so the request
         // is tied to the operation it answers.
         super(operation.packetData, operation, oalObject.core);

         this.operation = operation;
         this.oalObject = oalObject;
      }

      public void respond()
      {
         // A successful open carries no exception, so the marshalled response is only the opcode
         // byte.
         final OALOperation.State state = this.operation.getState().asResponse();
         this.operation.respond(new OpenOperation(this.operation.packetData,
            this.oalObject, state, null));
      }

      public void respond(final DOFProviderException exception)
      {
         if (exception == null) {
            throw new IllegalArgumentException("respond: exception == null");
         }
         // The provider's exception values go through the operation's current data transform
         // before they are sent. If that transform fails, the caller gets error 10 in place of the
         // provider's exception.
         try {
            oalObject.core.globalFactory.getProviderExceptionValueList(exception).
               applyTransformToSendData(operation.getDataTransform(), operation.iid);
         }
         catch (DOFErrorException ex) {
            this.operation.respond(new OpenOperation(this.operation.packetData, this.oalObject,
               this.operation.getState().asResponse(), new
               DOFErrorException(10, "DataTransform failed")));
            return;
         }
         this.operation.respond(new OpenOperation(this.operation.packetData, this.oalObject,
            this.operation.getState().asResponse(), exception));
      }
      
      public void respond(DOFErrorException exception) {
         if (exception == null) {
            throw new IllegalArgumentException("respond: exception == null");
         }
         // Only the listed error codes are passed to `validateErrorException`, which may replace
         // the given exception before it is sent.
         exception = validateErrorException(exception,
            new int[] { 2, 4, 7, 8, 9, 10 });
         final OALOperation.State state = this.operation.getState().asResponse();
         this.operation.respond(new OpenOperation(this.operation.packetData,
            this.oalObject, state, exception));
      }

      public void setDataTransform(DOFOperation.Session.DataTransform dataTransform) {
         // Goes to the operation, where only the first non-default transform is kept.
         this.operation.setDataTransform(dataTransform);
      }

      /**
       * Two listeners are equal when they wrap the same operation and provider object, so the
       * fresh listener built in `doComplete` equals the one given to the session callback for that
       * pair.
       */
      public boolean equals(final Object o)
      {
         if (this == o) {
            return true;
         }
         if (o == null || getClass() != o.getClass()) {
            return false;
         }

         final ProviderListener that = (ProviderListener) o;

         if (oalObject != null ? !oalObject.equals(that.oalObject) : that.oalObject != null) {
            return false;
         }
         if (operation != null ? !operation.equals(that.operation) : that.operation != null) {
            return false;
         }

         return true;
      }

      public int hashCode()
      {
         int result = (operation != null ? operation.hashCode() : 0);
         result = 31 * result + (oalObject != null ? oalObject.hashCode() : 0);
         return result;
      }
   }

   // == private fields ==

   // Meaningful only for local operations.
   private final DOFInterface iface;
   /**
    * Receives the `sessionOpen` callback; it is null on response and inbound instances, so only
    * the local command notifies a listener.
    */
   private final DOFObject.SessionOperationListener operationListener;

   /**
    * Not final: inbound commands set these through `setSessionID`/`setSessionInterfaceID` while
    * unmarshalling, after the superclass constructor has run.
    */
   private DOFObjectID sessionID;
   private DOFInterfaceID sessionType;

   /**
    * These three are set only on the local command. On an inbound command `iid` and `oid` come
    * from the aliased binding, and on a response `oid` is the provider object's ID.
    */
   private final OALObject object;
   private final DOFInterfaceID iid;
   private final DOFObjectID oid;

   // Selected instance.
   private volatile ProvideOperation providerOp;
   /**
    * Written by `doProcess` when a provider is found, and read by `doComplete` to send
    * sessionComplete; both stay null if no provider handled the command.
    */
   private volatile OALObject providerObject;

   /**
    * The inbound packet's data; it is reused when responses are built so they keep the command's
    * wire context.
    */
   private final PacketData packetData;

   /**
    * Starts as the shared identity transform and can be replaced once through `setDataTransform`.
    */
   private DataTransform dataTransform;

   // Exception response
   private final BufferedPacket exception_wire;

   // Session
   private volatile DOFObject sessionObject;

   private volatile boolean isSessionListenerCalled;    // Has the provider session callback already been called?
   private volatile boolean isSessionOpenCalled;        // Is sessionOpen callback already called

   /**
    * Both are computed lazily under `cacheMonitor` and then reused for the life of the operation.
    */
   private DOFPermission cachedResponsePermission;      // Response permission
   private DOFPermission cachedCommandPermission;       // Operation creation permission.

   /**
    * Serves as the object `waitSession` waits on. It also guards `sessionObject` and
    * `isSessionOpenCalled`, and route changes and acknowledgement wake it.
    */
   private final Object waitSessionMonitor = new Object();
   private final Object completeMonitor = new Object();
   private final Object cacheMonitor = new Object();

   // == response constructors ==

   // System exception response.
   public OpenOperation(final OALOperation.State state,
      final BufferedPacket exception)
   {
      // No scope or user context is needed, because this response only replays `exception_wire`
      // bytes and is never routed as a command.
      super(state, null, null);

      this.isExtendible = true;

      this.isSessionListenerCalled = false;
      this.isSessionOpenCalled = false;
      this.dataTransform = DEFAULT_DATA_TRANSFORM;
      this.packetData = null;

      this.object  = null;
      this.iface = null;
      this.operationListener = null;
      this.iid = null;
      this.oid = null;

      this.exception_wire = exception;

      // Every constructor sets the EXCEPTION response level, so open commands expect only
      // exception or session results, not data.
      this.control.setResponseLevel(DOFOperation.ResponseLevel.EXCEPTION);
   }

   // Start local session opening.
   public OpenOperation(final OALOperation.State state,
      final OALObject object,
      final DOFInterface iface,
      final DOFObjectID sessionID,
      final DOFInterfaceID sessionType,
      final DOFOperation.Control control,
      final DOFObject.SessionOperationListener listener,
      final Object userContext)
   {
      // `object` must not be null, since its system's outbound scope is read before any field is
      // set.
      super(state, object.getSystem().getOutboundScope(), userContext);

      this.isExtendible = true;

      this.isSessionListenerCalled = false;
      this.isSessionOpenCalled = false;
      this.dataTransform = DEFAULT_DATA_TRANSFORM;
      this.packetData = null;

      this.object = object;
      this.iface = iface;
      this.sessionID = sessionID;
      this.sessionType = sessionType;
      if (control != null) {
         // Stores a new Control built from the caller's, so the response level set next applies to
         // that object rather than to the caller's.
         this.control = new DOFOperation.Control(control);
      }
      this.control.setResponseLevel(DOFOperation.ResponseLevel.EXCEPTION);

      this.operationListener = listener;

      this.oid = object.getObjectID();
      this.iid = iface.getInterfaceID();
      this.exception_wire = null;
   }

   // Non-Exception Response.
   public OpenOperation(final PacketData wire_packet_data, final OALObject providerObject,
      final OALOperation.State state, final DOFException exception)
   {
      super(state, null, null);

      this.isExtendible = true;

      this.isSessionListenerCalled = false;
      this.isSessionOpenCalled = false;
      this.dataTransform = DEFAULT_DATA_TRANSFORM;
      this.packetData = wire_packet_data;
      this.providerObject = providerObject;

      // May be null for a success response; `marshal` then writes only the opcode byte.
      this.exception = exception;

      this.object  = null;
      this.iface = null;
      this.operationListener = null;
      this.iid = null;
      this.exception_wire = null;

      this.control.setResponseLevel(DOFOperation.ResponseLevel.EXCEPTION);
      
      // `marshal` passes this ID to the exception's marshal, and `doComplete` uses it to find the
      // primary provider.
      oid = providerObject != null ? providerObject.objectID : null;
   }

   // == command/response unmarshaling ==

   // In-bound packet.
   public OpenOperation(final PacketData wire_packet_data,
      final DOFMarshalContext context, final Object channel, final BufferedPacket packet)
      throws DOFMarshalException
   {
      super(wire_packet_data.opState, wire_packet_data.scope, context);
      this.isExtendible = true;

      this.isSessionListenerCalled = false;
      this.isSessionOpenCalled = false;
      this.dataTransform = DEFAULT_DATA_TRANSFORM;
      this.packetData = wire_packet_data;

      if (DOF.Log.isLogTrace()) {
         DOF.Log.message("OAP.Open", DOF.Log.Level.TRACE, "core=" + getState().getCore() + ", " + this + ": Unmarshalling context: " + context);
      }

      operationListener = null;
      exception_wire = null;

      object  = null;
      if (context == DOFMarshalContext.COMMAND)
      {
         // The command is parsed in the reverse of the order `marshal` writes it. The first byte
         // read is the trailing byte, whose top two bits give the alias length; for 0x8E, (0x8E &
         // 0xC0) >> 6 = 2.
         final OAPBinding aliasedBinding = getAliasedBinding(this, packet, ((packet.getByte() & 0xC0) >> 6));
         iface = null;
         iid = aliasedBinding.getInterfaceID();
         oid = aliasedBinding.getObjectID();

         setSessionInterfaceID(packet.getIID());

         // Skips the byte that `marshal` writes as 1 between the length and the session type.
         packet.getByte();
         byte objid_size = (byte) packet.getByte();
         // The length byte just read tells how many session ID bytes follow.
         setSessionID(DOFObjectID.create(128, packet.getByteArray(objid_size)));

         control.setResponseLevel(DOFOperation.ResponseLevel.EXCEPTION);
      }
      else if (context == DOFMarshalContext.RESPONSE)
      {
         iface = null;
         iid = null;
         oid = null;
      }
      else
      {
         // Only COMMAND and RESPONSE contexts can be unmarshalled.
         throw new DOFMarshalException("Invalid context", null);
      }
   }

   /**
    * Factory hooks that let the shared exception-response code build responses of this type.
    */
   public OALOperation createOperation(final PacketData wirePacketData,
      final OALObject providerObject, final OALOperation.State state,
      final DOFException exception)
   {
      return new OpenOperation(wirePacketData, providerObject, state, exception);
   }

   public OALOperation createOperation(final OALOperation.State state, final BufferedPacket p)
   {
      return new OpenOperation(state, p);
   }

   public DOFObject getObject()
   {
      // Only the local command has `object`; on inbound or response instances this throws
      // NullPointerException.
      return ((DOFObject) object.getDOFObject());
   }

   public DOFOperation.Control getControl()
   {
      return (control);
   }

   // Blocks until state changes to at least ACKNOWLEDGED.
   public DOFObject waitSession()
   {
      try {
         // Returns null instead of throwing when the wait ends with a `DOFErrorException`, such as
         // timeout error 257.
         return waitSession(0);
      }
      catch (DOFErrorException ex) {
         return null;
      }
   }

   // Local-side read-only information
   public DOFInterface getInterface()
   {
      return ((DOFInterface) iface);
   }

   // Local & Remote-side read-only information.
   public DOFInterfaceID getSessionType()
   {
      return (sessionType);
   }

   // Only replaces the default transform.
   public void setDataTransform(final DataTransform dataTransform) {
      // The first non-default transform wins and later calls are ignored, because the check fails
      // once the default has been replaced.
      if (this.dataTransform instanceof DefaultDataTransform) {
       this.dataTransform = dataTransform;
      }
   }

   protected void setSessionID(final DOFObjectID id)
   {
      this.sessionID = id;
   }

   protected void setSessionInterfaceID(final DOFInterfaceID iid)
   {
      this.sessionType = iid;
   }

   public void setBlocked(final boolean blocked_arg)
   {
      super.setBlocked(blocked_arg);
      // A blocked local operation tells its listener through the thread pool with error 5.
      // Unblocking does nothing here.
      if (blocked_arg)
      {
         if (this.getState().isLocal())
         {
            poolNotifyOperationListener(new DOFErrorException(5, "Provide removed."));
         }
      }
   }

   /**
    * Runs the notification on the pool rather than on the caller's thread.
    */
   private void poolNotifyOperationListener(final DOFException exception)
   {
      getThreadPool().submit(new AsyncRunnable() {
         public void run() {
            notifyOperationListener(exception);
         }

          public String getName() {
            return getState().getCore().getName() + "-OpenOperation.poolNotifyOperationListener";
         }
      });
   }

   public void notifyOperationListener(final DOFException exception)
   {
      if (this.operationListener != null)
      {
         // The listener gets a null session object because no session was opened; only the
         // exception tells it why.
         final OALProviderInfo pInfo = getProviderInfo(this.object, packetData, sessionID);
         new CallbackHandling.CallbackInvoker(getState().getCore(), "DOFObject.SessionOperationListener.sessionOpen") {
            public void invoke() throws Exception {
               operationListener.sessionOpen(OpenOperation.this, pInfo, null, exception);
            }
         }.tryCallback();
      }
   }

   public void marshal(final DOFMarshalContext context, final Object channel, final DOFPacket p)
      throws DOFMarshalException
   {
      final BufferedPacket packet = (BufferedPacket) p;
      if (DOF.Log.isLogTrace()) {
         DOF.Log.message("OAP.Open", DOF.Log.Level.TRACE, "core=" + getState().getCore() + ", " + this + ": Marshalling context: " + context);
      }
      if (context == DOFMarshalContext.COMMAND)
      {
         // The session ID bytes are followed by their length, so a reader working backwards can
         // find their start.
         packet.putByteArray(sessionID.getData());
         packet.putByte(sessionID.getData().length);
         packet.putByte(1);
         packet.putIID(getSessionType());

         // A foreign alias for the channel lets `putAliasOrBinding` send a short alias in place of
         // the full binding. The alias length is then stored in the top two bits of the final
         // opcode byte.
         int alias = getState().getCore().getAliasManager().
            getForeignAlias(OAPBinding.create(oid, iid), (OALChannel) channel);
         putAliasOrBinding(packet, alias, oid, iid);

         packet.putByte((0xE | (AliasManager.getAliasLength(alias) << 6)));
      }
      else if (context == DOFMarshalContext.RESPONSE)
      {
         // Pre-marshalled exception bytes take precedence, then a live exception; with neither,
         // the response is the bare opcode.
         if (exception_wire != null) {
            packet.putByteArray(exception_wire);
         } else if (exception!= null) {
            exception.marshal(context, oid, packet);
         } else {
            packet.putByte(OPCODE);
         }
      }
   }

   /**
    * The provider is notified first, then the listener completion runs; finally the primary
    * provider's `ProvideOperation` for the augmented OID is marked complete unless it was
    * cancelled.
    */
   public void doComplete(final DOFException exception)
   {
      // Notify the Provide that processed the command.
      if (providerOp != null)
      {
         new CallbackHandling.CallbackInvoker(getState().getCore(), "DOFObject.Provider.sessionComplete") {
            public void invoke() throws Exception {
               // A new `ProviderListener` is passed here. By its equals rule it matches the one
               // the provider saw in the session callback.
               providerOp.getProviderOperationListener().sessionComplete(providerOp,
                  new ProviderListener(OpenOperation.this, providerObject),
                  providerOp.getObject(), providerOp.getInterfaceID(), getAugmentedOID(),
                  getSessionType());
            }
         }.tryCallback();
      }

      super.asyncCompleteExtendible(exception, this.operationListener);

      final ProvideOperation operation = ((OAPRouter) getRouter()).routeData.
         primaryProvider(getSecurityScope(), getAugmentedOID());
      if (operation != null && !operation.isCancelled()) {
         operation.setComplete();
      }
   }

   public void update(final UpdateType reason, final DOFOperation updated)
   {
      // Resolves the updated operation into an `OpenOperation` response for this command, using
      // this command's interface.
      final OpenOperation response = (OpenOperation) resolve(updated, iface, this);
      final OAPRouter router = (OAPRouter) getRouter();

      if (DOF.Log.isLogTrace()) {
         DOF.Log.message("OAP.Open", DOF.Log.Level.TRACE, "core=" + getState().getCore() + ", " + this +
               ": update reason: "  + reason + ", response: " + response);
      }

      switch (reason)
      {
         case RESPONSE:
         {
            // Successful responses are dropped when the command is blocked or the response does
            // not come from a provider matching this OID and IID. Exception responses are always
            // forwarded.
            if (exception == null && response.exception == null && response.exception_wire == null) {
               if (isBlocked() || (!response.verifyFromProvider(oid, iid))) {
                  break;  // The provider has been removed, or no match.
               }
            }
            respond(response);
            break;
         }
         case CREATED:
         case RETRY:
            // A non-unicast OID cannot open a session, so the command completes with error 256
            // before it is registered or forwarded.
            if (!oid.isUnicast()) {
               complete(new DOFErrorException(256));
               return;
            }
            // Registering in routeData lets `isDoneWaiting` and `doComplete` look the session up;
            // `setComplete` removes it again.
            router.routeData.add(this);
            forward(control, packetData, OAPBinding.create(oid, iid), this);
            break;
         case CANCELLED:
            // The cancellation is forwarded so providers see it, then the command completes
            // without error.
            forward(control, packetData, OAPBinding.create(oid, iid), this);
            complete(null);
            break;
         case TIMEOUT:
            // With no response yet, error 264 is used when the command was never acknowledged and
            // its ack deadline fell before the overall expiration; otherwise error 257 is used. If
            // a response already arrived, the timeout just completes the operation normally.
            if (getFirstResponse() == null) {
               if (!isAcknowledged() && getAckExpiration() < getState().getExpiration()) {
                  queueCompleteOperation(new DOFErrorException(264));
               } else {
                  queueCompleteOperation(new DOFErrorException(257));
               }
            } else {
               complete(null);
            }
            break;
      }
   }

   public void setComplete()
   {
      // Idempotent under `completeMonitor`: the first call unregisters the operation and destroys
      // any session object, and later calls return at once.
      synchronized (completeMonitor) { 
         if (isComplete()) {
            return;  // Already notified.
         }
         ((OAPRouter) getRouter()).routeData.remove(this);
         if (sessionObject != null) {
            sessionObject.destroy();
         }
         super.setComplete();
      }
   }

   public void process(final OALObject pov)
   {
      // Processing is handed to the pool; `doProcess` does the work.
      poolProcess(pov);
   }

   public void doProcess(final OALObject pov)
   {
      if (DOF.Log.isLogTrace()) {
         DOF.Log.message("OAP.Open", DOF.Log.Level.TRACE, "core=" + getState().getCore() + ", " + this +
               ": Processing in " + pov + ", isComplete: " + isComplete());
      }
      if (getState().isCommand())
      {
         // An object without a provider for this interface, or whose provider has no listener, is
         // skipped silently.
         final ProvideOperation provideOp = pov.getProvider(iid);
         if ((provideOp == null) || (provideOp.getProviderOperationListener() == null)) {
            return;
         }

         this.providerOp = provideOp;
         this.providerObject = pov;

         if (isCancelled()) {
            return;
         }

         // The provider's object ID must be compatible with the requested OID; if not, this object
         // does not answer.
         if (!this.isCompatibleOID(providerObject.objectID, oid)) {
            return;    // Specified OID retention violation.
         }

         // The operationListener to call will now depend on the specific provider.
         try {
            final ProviderListener request = new ProviderListener(this, pov);
            // Once the provider's session callback has returned without throwing, later processing
            // answers at once with a success response instead of calling the provider again.
            if (isSessionListenerCalled) {
               request.respond();
            } else {
               new CallbackHandling.CallbackInvoker(getState().getCore(), "DOFObject.Provider.session") {
                  public void invoke() throws Exception {
                     provideOp.getProviderOperationListener().session(provideOp,
                        request, provideOp.getObject(), provideOp.getInterfaceID(), getAugmentedOID(),
                        getSessionType());
                  }
               }.tryCallbackThrow();
               isSessionListenerCalled = true;
            }
         } catch (Exception e) {
            // Any exception thrown by the provider callback becomes error 10 in a response sent
            // from this provider object.
            final OALOperation.State state = getState().asResponse();
            respond(new OpenOperation(packetData, pov, state,
               new DOFErrorException(10)));
         }
      }
      else
      {
         // Return to original session and declare acknowledged.
         final OpenOperation op = (OpenOperation) getCommandOperation();
         // Acknowledging and then waking the monitor lets `waitSession` callers re-check
         // `isDoneWaiting`.
         op.setAcknowledged();

         DOFObject sessionObject;
         synchronized (op.waitSessionMonitor) {
            op.waitSessionMonitor.notifyAll();
            sessionObject = null;
         }
         try {
            if (exception == null) {
               // Only a success response waits for the session object, limited by the command's
               // remaining time. Error 257 completes the command with that error, and other
               // DOFExceptions leave the session object null.
               sessionObject = op.waitSession(op.getTimeRemaining());
            }
         } catch (DOFException ex) {
            if (ex.getErrorCode() == 257) {
               op.complete(ex);
               return;
            }
         }
         synchronized (op.waitSessionMonitor) {
            // Stored on this response instance, not on the command.
            this.sessionObject = sessionObject;
         }
         // We have the session DOFObject and the initiating DOFOperation on the receiving side.
         // Make the initial up-call to the user.
         if (op.operationListener != null) {
            synchronized (op.waitSessionMonitor) {
               // The flag is checked and set under the monitor, so `sessionOpen` runs at most once
               // per command even if several responses arrive.
               if (op.isSessionOpenCalled) {
                  return;
               }
               op.isSessionOpenCalled = true;
            }
            final OALProviderInfo pInfo = getProviderInfo(pov, packetData, op.getObject().getObjectID());
            final DOFObject finalTempSessionObject = sessionObject;
            new CallbackHandling.CallbackInvoker(getState().getCore(), "DOFObject.SessionOperationListener.sessionOpen") {
                public void invoke() throws Exception {
                  op.operationListener.sessionOpen(op, pInfo, finalTempSessionObject, OpenOperation.this.exception);
                }
            }.tryCallback();
         }

         // An exception response ends the command after the listener has been told.
         if (exception != null) {
            op.complete(null);
         }
      }
   }

   // augmented session OID as seen by the provider.
   DOFObjectID getAugmentedOID()
   {
      // For example, a session ID is attached as attribute type 1 carrying its raw bytes on `oid`;
      // with no session ID, no attribute is passed.
      DOFObjectID.Attribute sessionIDAttr = null;

      if (this.sessionID != null) {
         sessionIDAttr = DOFObjectID.Attribute.create((byte) 1, this.sessionID.getData());
      }

      return DOFObjectID.create(oid, sessionIDAttr);
   }

   // Warning: Can also return null.
   public DOFObject waitSession(final int millis)
      throws DOFErrorException
   {
      // The route listener wakes `waitSessionMonitor` on any route change, so `isDoneWaiting` is
      // re-checked as session processors appear. It is always removed in finally.
      final OALSystem system = ((OALObject) getState().getSource()).system;
      final OpenOperation.SessionRouteListener sessionRouteListener =
         new OpenOperation.SessionRouteListener(waitSessionMonitor);
      try {
         getState().getCore().addRouteListener(system, sessionRouteListener);
         final boolean isMet = ConditionWaiter.waitForCondition(this, waitSessionMonitor, millis);
         // The exception is checked before the timeout, so a failed response is reported even if
         // the condition was not met.
         if (this.exception != null) {
            throw((DOFErrorException) this.exception);
         }
         if (!isMet) {
            throw(new DOFErrorException(257));
         }
         synchronized (waitSessionMonitor) {
            return (this.sessionObject);
         }
      } finally {
         getState().getCore().removeRouteListener(system, sessionRouteListener);
      }
   }

   public boolean isDoneWaiting()
   {
      // Checked by `ConditionWaiter` under `waitSessionMonitor`.
      final OALSystem system = ((OALObject) getState().getSource()).system;
      final OAPRouter router = (OAPRouter) getRouter();

      synchronized (waitSessionMonitor) {
         if (sessionObject == null) {
            // The session object is created lazily, only once the router has a session processor
            // for the augmented OID.
            if (router.routeData.getSessionProcessor(getAugmentedOID()) != null) {
               sessionObject = system.getDOFSystem().createObject(getAugmentedOID());
            }
         }
         // Waiting ends only after acknowledgement, and then only with an exception or a session
         // object.
         return (isAcknowledged() && ((exception != null) || (sessionObject != null)));
      }
   }

   /**
    * Ignores what changed and only wakes all threads waiting on the shared monitor.
    */
   private static final class SessionRouteListener implements DOFSystem.RouteListener
   {
      private final Object monitor;

      public SessionRouteListener(final Object monitor)
      {
         this.monitor = monitor;
      }

      public void routeStatus(final DOFSystem ignoredSystem, final DOFRouteInfo ignoredInfo,
         final DOFRouteInfo.State ignoredState)
      {
         synchronized (monitor) {
            monitor.notifyAll();
         }
      }

      public void removed(final DOFSystem ignoredSystem, final DOFException ignoredException)
      {
      }
   }

   /**
    * The command permission comes from the binding of `oid` and `iid` with code 16, and is cached
    * on first use.
    */
   public DOFPermission getRequiredOperationPermission() {
      synchronized (cacheMonitor) {
         if (cachedCommandPermission == null) {
            cachedCommandPermission = OAPBinding.create(oid, iid).getPermission((byte) 16);
         }
         return cachedCommandPermission;
      }
   }

   // Session Response Permission.
   public DOFPermission getRequiredOperationPermission(final OALOperation operation)
   {
      // Only `OpenOperation` responses need a response permission; any other operation type gets
      // null.
      if (operation.getClass() != OpenOperation.class) {
         return null;
      }
      synchronized (cacheMonitor) {
         if (cachedResponsePermission == null) {
            // On a response instance, the OID and IID come from its command operation, since a
            // response's own `iid` is null.
            DOFObjectID oid = getState().isCommand() ? this.oid : ((OpenOperation) getCommandOperation()).oid;
            DOFInterfaceID iid = getState().isCommand() ? this.iid :
               (getCommandOperation() == null ? null : ((OpenOperation) getCommandOperation()).iid);
            cachedResponsePermission = OAPBinding.create(oid, iid).getPermission((byte) 8);
         }
         return cachedResponsePermission;
      }
   }

   public DataTransform getDataTransform()
   {
      return dataTransform;
   }

   /**
    * A shared identity transform; `setDataTransform` treats any `DefaultDataTransform` as not yet
    * replaced.
    */
   public static DefaultDataTransform DEFAULT_DATA_TRANSFORM = new DefaultDataTransform();

   public final static class DefaultDataTransform implements DataTransform {
      public byte[] transformReceiveData(final DOFInterfaceID iid, final byte[] data) throws DOFErrorException {
         return data;
      }
      public byte[] transformSendData(final DOFInterfaceID iid, final byte[] data) throws DOFErrorException {
         return data;
      }
   }

   @Override
   public int hashCode()
   {
      final int prime = 31;
      // The hash includes `sessionID`, `sessionType` and `dataTransform`, which setters can change
      // after construction, so the value follows those fields.
      int result = super.hashCode();
      result = prime * result + (dataTransform == null ? 0 : dataTransform.hashCode());
      result = prime * result + (iface == null ? 0 : iface.hashCode());
      result = prime * result + (object == null ? 0 : object.hashCode());
      result = prime * result + (sessionID == null ? 0 : sessionID.hashCode());
      result = prime * result + (sessionType == null ? 0 : sessionType.hashCode());
      return result;
   }

   @Override
   public boolean equals(final Object obj)
   {
      if (this == obj)
      {
         return true;
      }
      // After the superclass check, `obj` is dereferenced for `getClass`, so that check must turn
      // null away first.
      if (!super.equals(obj))
      {
         return false;
      }
      if (getClass() != obj.getClass())
      {
         return false;
      }
      OpenOperation other = (OpenOperation) obj;
      if (dataTransform == null)
      {
         if (other.dataTransform != null)
         {
            return false;
         }
      }
      else if (!dataTransform.equals(other.dataTransform))
      {
         return false;
      }
      if (iface == null)
      {
         if (other.iface != null)
         {
            return false;
         }
      }
      else if (!iface.equals(other.iface))
      {
         return false;
      }
      if (object == null)
      {
         if (other.object != null)
         {
            return false;
         }
      }
      else if (!object.equals(other.object))
      {
         return false;
      }
      if (sessionID == null)
      {
         if (other.sessionID != null)
         {
            return false;
         }
      }
      else if (!sessionID.equals(other.sessionID))
      {
         return false;
      }
      if (sessionType == null)
      {
         if (other.sessionType != null)
         {
            return false;
         }
      }
      else if (!sessionType.equals(other.sessionType))
      {
         return false;
      }
      return true;
   }
}
