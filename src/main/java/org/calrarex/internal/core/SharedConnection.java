/*
 * Keeps one shared transport connection and its protocol stack for a connection config, so that
 * many OAL connections can use it, and tracks its connected, authenticating and terminated state.
 * Outbound operations pass through a permission gate (bridge first, then the authentication
 * layer). When permissions are missing, the operations are parked in blocked queues and
 * permissions are extended on the auth thread pool; operations that hit a rekey wait in their own
 * queue. Inbound queues are handed straight to the core. ConnectOperation carries a connect
 * request through creation, response and timeout. Holder lets only one request per config open the
 * connection and replays the others when it connects or closes.
 */
package org.calrarex.internal.core;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.calrarex.internal.core.security.DomainStore;
import org.calrarex.internal.protocol.ApplicationLayer;
import org.calrarex.internal.protocol.AuthenticationLayer;
import org.calrarex.internal.protocol.ConnectionStack;
import org.calrarex.internal.protocol.EPSException;
import org.calrarex.internal.protocol.OALTrafficStats;
import org.calrarex.internal.protocol.OperationID;
import org.calrarex.internal.protocol.PacketData;
import org.calrarex.internal.protocol.epp.EPP;
import org.calrarex.internal.protocol.oap.InterestOperation;
import org.calrarex.internal.protocol.oap.OAPRouter;
import org.calrarex.internal.protocol.oap.ProvideOperation;
import org.calrarex.internal.protocol.oap.StreamRequestOperation;
import org.calrarex.internal.protocol.security.AuthenticationException;
import org.calrarex.internal.protocol.security.credentials.Credentials;
import org.calrarex.internal.protocol.security.credentials.Identification;
import org.calrarex.internal.protocol.tep.TEP;
import org.calrarex.internal.protocol.trp.TRPRouter;
import org.calrarex.internal.util.AsyncRunnable;
import org.calrarex.internal.util.NameableRunnable;
import org.calrarex.internal.util.TaskQueue;
import org.calrarex.oal.DOF;
import org.calrarex.oal.DOFAddress;
import org.calrarex.oal.DOFAuditListener;
import org.calrarex.oal.DOFConnection;
import org.calrarex.oal.DOFCredentials;
import org.calrarex.oal.DOFDomain;
import org.calrarex.oal.DOFErrorException;
import org.calrarex.oal.DOFException;
import org.calrarex.oal.DOFGroupAddress;
import org.calrarex.oal.DOFInterestLevel;
import org.calrarex.oal.DOFObjectID;
import org.calrarex.oal.DOFOperation;
import org.calrarex.oal.security.DOFCredentialsAssigner;
import org.calrarex.oal.security.DOFPermission;
import org.calrarex.oal.security.DOFPermissionSet;
import org.calrarex.oal.security.DOFSecurityException;
import org.calrarex.transport.Connection;
import org.calrarex.transport.ConnectionCallback;

/**
 * Acts both as an OAL channel that operations are processed against and as the transport callback.
 * State flags are volatile because transport threads, pool threads and callers all read them.
 */
public class SharedConnection implements OALChannel, ConnectionCallback
     {
     /**
      * Returned by getRouters while no stack is set. It is one static mutable map shared by every
      * instance, so a caller that changed it would change it for every connection.
      */
     private static final HashMap<Class<? extends Router>, Object> EMPTY_ROUTERS =
             new HashMap<Class<? extends Router>, Object>();
     /**
      * Built by the private constructor with a null core, config, operation and audit state. Only
      * calls that avoid those fields can be made on it.
      */
     public static final SharedConnection FAKE_CONNECTION = new SharedConnection();
     private static final int TIMEOUT = 30000;
     public volatile Connection connection;
     /**
      * Null until setStack is first called with a stack. Many methods test for null here, and
      * isReady reports it; getOutboundScope, getNode and canTunnel dereference it without a check.
      */
     private volatile ConnectionStack stack;
     private final OALCore core;
     public final ConnectOperation operation;
     /**
      * Resolved lazily by getDefaultConnection and guarded by defaultConnectionMonitor.
      */
     private OALConnection defaultConnection;
     private final Object defaultConnectionMonitor = new Object();

     public AuditState getAuditState()
          {
          return auditState;
          }

     /**
      * The listener check comes first because auditState is only meaningful when the config
      * carries an audit listener.
      */
     public void updateAuditListener()
          {
          if (getAuditListener() != null)
               getAuditState().update();
          }

     public void closeAuditListener()
          {
          if (getAuditListener() != null)
               getAuditState().closed();
          }

     /**
      * The failure reason is written by closed, terminate and setException. ConnectOperation reads
      * it to decide whether a connect failed.
      */
     public DOFException getException()
          {
          return failureReason;
          }

     public void setException(DOFException e)
          {
          failureReason = e;
          }
     /**
      * The server this connection belongs to. It supplies filters, the bridge, the domain config
      * and the credentials when the stack direction is inbound.
      */
     private final SharedServer associatedSharedServer;
     /**
      * Both related fields are passed through from Holder.attach. There they decide whether a
      * group-address connection is finalized right after opening.
      */
     private final SharedServer relatedSharedServer;
     private final SharedConnection relatedSharedConnection;
     private final DOFConnection.Config config;
     final OALConnection.ImmutableData connData;
     /**
      * Starts as either the config's own bridge or a pass-through bridge. setConnected may replace
      * it with the associated server's bridge for an unauthenticated stack.
      */
     private volatile OALBridge bridge;
     /**
      * OALDomain instances created by addDomain and checkASConnection. Access is guarded by
      * synchronizing on the list itself; destroy works on a copy.
      */
     private final List<OALDomain> domains = new ArrayList<OALDomain>();
     private volatile boolean isConnected = false;
     private volatile boolean isAuthenticating = false;
     private volatile boolean isTerminated = false;
     /**
      * Guards only the test-and-set of isTerminated, so terminate's body runs at most once per
      * instance.
      */
     private final Object isTerminatedMonitor = new Object();
     private volatile DOFException failureReason = null;
     /**
      * Outbound operations waiting for bridge or auth-layer permissions. The first operation added
      * to an empty queue starts the permission request; later ones wait for that round and are
      * processed with the whole queue.
      */
     private final OALOperation.Queue blockedOutboundOperations =
             new OALOperation.Queue(this, OALOperation.Queue.Direction.OUTBOUND);
     /**
      * Operations whose processing raised RekeyProcessException. They wait here until
      * processRekeyBlockedQueue drains them.
      */
     private final OALOperation.Queue blockedOperationsForRekey =
             new OALOperation.Queue(this, OALOperation.Queue.Direction.OUTBOUND);
     /**
      * Inbound operations waiting for permissions. Filled by obtainInboundPermissionAndProcess
      * under the same first-one-triggers rule as the outbound queue.
      */
     private final OALOperation.Queue blockedInboundOperations =
             new OALOperation.Queue(this, OALOperation.Queue.Direction.INBOUND);
     /**
      * Shared with the Holder that created this connection. Its domains and trustedDomains lists
      * are guarded by synchronizing on each list.
      */
     final OALConnection.CredentialSet credentialSet;
     /**
      * Identity of the remote side, set through setPeerCredential. toString shows it for inbound
      * connections.
      */
     private volatile Identification peerCredentials;
     private final AuditState auditState;
     private final long t_connect;
     private final OALTrafficStats trafficStats = new OALTrafficStats();
     /**
      * At most one StreamRequest per pair of config and remote source address. Guarded by
      * synchronizing on the map.
      */
     private final Map<StreamRequestKey, DOFConnection.StreamRequest> streamRequests =
             new HashMap<StreamRequestKey, DOFConnection.StreamRequest>();
     private volatile DirectedSharedConnection pointDirectedConnection;
     /**
      * Created lazily by getNode under nodeMonitor.
      */
     private OALNode node;

     public DirectedSharedConnection getPointDirectedConnection()
          {
          return pointDirectedConnection;
          }

     public void setPointDirectedConnection(DirectedSharedConnection pointDirectedConnection)
          {
          this.pointDirectedConnection = pointDirectedConnection;
          }

     /**
      * core, config and credentialSet must be non-null; connData, both servers, the related
      * connection and the operation may be null. The audit state is built last because
      * getAuditListener reads config, which must already be assigned.
      */
     public SharedConnection(OALCore core,
                             DOFConnection.Config config,
                             OALConnection.ImmutableData connData,
                             OALConnection.CredentialSet credentialSet,
                             SharedServer associatedSharedServer,
                             SharedServer relatedSharedServer,
                             SharedConnection relatedSharedConnection,
                             ConnectOperation operation)
          {
          if (core == null)
               throw new IllegalArgumentException("core == null");
          if (config == null)
               throw new IllegalArgumentException("config == null");
          if (credentialSet == null)
               throw new IllegalArgumentException("credentialSet == null");

          // Creation time in epoch milliseconds, returned by getConnectTime.
          t_connect = System.currentTimeMillis();

          this.core = core;
          this.config = config;
          this.connData = connData;
          this.credentialSet = credentialSet;
          this.associatedSharedServer = associatedSharedServer;
          // A bridge given in the config gets a dedicated bridge named after the connection;
          // otherwise the core's pass-through bridge is used, which the permission code treats as
          // granting nothing by itself.
          if (config.getBridge() != null)
               bridge = OALBridge.createConnectionBridge("connection " + config.getName() + " bridge",
                                                         core,
                                                         config.getBridge());
          else
               bridge = OALBridge.getPassThroughBridge(core);

          this.relatedSharedServer = relatedSharedServer;
          this.relatedSharedConnection = relatedSharedConnection;
          this.operation = operation;
          // getAuditListener casts the config to SharedConnection.Config, so the config passed in
          // must be of that type.
          auditState = new AuditState(this, getAuditListener());
          }

     /**
      * Used only for FAKE_CONNECTION. credentialSet is the one collaborator given a real, empty
      * value.
      */
     private SharedConnection()
          {
          t_connect = System.currentTimeMillis();
          this.core = null;
          this.config = null;
          this.connData = null;
          this.credentialSet = new OALConnection.CredentialSet();
          this.bridge = null;
          this.associatedSharedServer = null;
          this.relatedSharedServer = null;
          this.relatedSharedConnection = null;
          this.operation = null;
          this.auditState = null;
          }

     @Override
     public boolean isDirected()
          {
          // Example: a unicast address with STREAM type returns true. A unicast HUB or GROUP
          // connection returns false, and so does any non-unicast address.
          DOFConnection.Config config = getConfig();

          if (config.getAddress().getAddressType() != DOFAddress.Type.UNICAST)
               return false;
          else if (config.getConnectionType() == DOFConnection.Type.HUB || config.getConnectionType() == DOFConnection.Type.GROUP)
               return false;
          return true;
          }

     @Override
     public boolean isInterestProcessor()
          {
          return true;
          }

     public long getConnectTime()
          {
          return t_connect;
          }

     public OALTrafficStats getTrafficStats()
          {
          return trafficStats;
          }

     /**
      * Resolution is retried on each call until core.resolve returns a non-empty list; after that
      * the first OALConnection found is cached for good.
      */
     public OALConnection getDefaultConnection()
          {
          synchronized(defaultConnectionMonitor)
               {
                    if (defaultConnection == null)
                         {
                         List list =  core.resolve(this);
                         if (list.isEmpty())
                              {
                              defaultConnection = null;
                              }
                         else
                              {
                              // The raw list is cast per element; the core is expected to return
                              // OALConnection entries.
                              defaultConnection = (OALConnection)list.get(0);
                              }
                         }
                    return defaultConnection;
               }
          }

     @Override
     public DOFConnection.Config getConfig()
          {
          return config;
          }

     @Override
     public String getName()
          {
          return core.getName() + "-" + OALCore.getSimpleName(this, true);
          }

     // Notify StreamRequestOperation
     public void notifyStreamRequestAdded(StreamRequestOperation op)
          {
          DOFConnection.Config connConfig = getConfig();
          DOFConnection.StreamRequestListener requestListener = connConfig.getStreamRequestListener();
          if (requestListener == null || ! isStreamRequestCriteriaMatch())
               return;

          StreamRequestKey key = new StreamRequestKey(connConfig, op.getSourceAddress());
          DOFConnection.StreamRequest request = null;
          synchronized (streamRequests)
               {
               if(streamRequests.containsKey(key))
                    return;
               // A fresh OALConnection is made from the same config so that the listener gets a
               // public DOFConnection handle inside the StreamRequest.
               DOFConnection dofConnection = core.globalFactory.createConnection(core, connConfig).getDofConnection();
               request = core.globalFactory.createStreamRequest(op.getSourceAddress(), dofConnection);
               streamRequests.put(key, request);
               }

               // The listener is called on the key's task queue, outside the map lock, so a slow
               // listener cannot hold up other stream-request bookkeeping.
               key.queueTask(getAsyncStreamRequest(requestListener, connConfig, request));
          }

     /**
      * Wraps the streamRequest callback in a CallbackRunnable, which receives the callback's name
      * for its own handling.
      */
     private NameableRunnable getAsyncStreamRequest(final DOFConnection.StreamRequestListener requestListener, final DOFConnection.Config connConfig, final DOFConnection.StreamRequest request)
         {
        return new CallbackHandling.CallbackRunnable(core,"DOFConnection.StreamRequestListener.streamRequest")
              {
              @Override
              public void invoke()
              {
                  requestListener.streamRequest(connConfig, request);
              }

             @Override
             public String getName()
                 {
                 return connConfig.getName() + "-getAsyncStreamRequest";
                 }
              };
         }

     /**
      * Queues a streamRequestComplete callback for every recorded request and then empties the
      * map. With no listener configured, the map is left as it is.
      */
     public void notifyStreamRequestRemoved()
          {
          DOFConnection.Config connConfig = getConfig();
          DOFConnection.StreamRequestListener listener = connConfig.getStreamRequestListener();

          if (listener == null)
               return;

          synchronized (streamRequests)
               {
               for (StreamRequestKey key : streamRequests.keySet())
                    {
                    key.queueTask(getAsyncStreamRequestCancel(listener, connConfig, streamRequests.get(key)));
                    }
               streamRequests.clear();
               }
          }

     // Notify StreamRequestCancelOperation
     public void notifyStreamRequestRemoved(StreamRequestOperation op)
          {
          DOFConnection.Config connConfig = getConfig();
          DOFConnection.StreamRequestListener requestListener = connConfig.getStreamRequestListener();
          if (requestListener == null || isStreamRequestCriteriaMatch())
               return;

          StreamRequestKey key = new StreamRequestKey(connConfig, op.getSourceAddress());
          DOFConnection.StreamRequest request;
          synchronized (streamRequests)
               {
               if(! streamRequests.containsKey(key))
                    return;
               // The entry is removed under the lock, but the callback is queued after the lock is
               // released.
               request = streamRequests.get(key);
               streamRequests.remove(key);
               }

          key.queueTask(getAsyncStreamRequestCancel(requestListener, connConfig, request));
          }

     /**
      * Works out whether stream requests are justified right now. It is false when not connected.
      * It is true when a provider sourced from this connection has a CONNECT-level interest also
      * routed to this connection, or when a local provider (any provider if the core is a router)
      * is a known provider for one of this connection's qualifying interests.
      */
     private boolean isStreamRequestCriteriaMatch()
          {
          if (! isConnected())
               return false;

          OAPRouter oapRouter = (OAPRouter)core.getRouter(OAPRouter.class);
          // Interests the OAP router associates with this connection. It is reused below as the
          // set of interests that cross over this connection.
          List<InterestOperation> connectionCrossesoverList = oapRouter.routeData.interests(this);
          // Store interests which bound to connectionCrossovers
          List<InterestOperation> boundedInterests = new ArrayList<InterestOperation>();

          for (InterestOperation interestOp : connectionCrossesoverList)
               {
               // Only interests whose source processor is this connection can qualify for the
               // second kind of provider check.
               if (interestOp.getState().getSource().getOperationProcessor().equals(this))
                    {
                    DOFConnection.Type connType = getConfig().getConnectionType();
                    // An interest qualifies if it is connect-full, or if this is a STREAM
                    // connection and its level is exactly CONNECT. Anything else is skipped.
                    if (! (interestOp.isConnectFull() || (connType == DOFConnection.Type.STREAM && interestOp.getInterestLevel() == DOFInterestLevel.CONNECT)))
                         continue;
                    boundedInterests.add(interestOp);
                    }
               }

          // Check ProvideOps through interests
          List<ProvideOperation> ops = oapRouter.routeData.provides();
          // Each provide is checked in one of two ways, depending on whether it was sourced from
          // this connection.
          for (ProvideOperation op : ops)
               {
               if ( op.getState().getSource().getOperationProcessor().equals(this))
                    {
                    // For a provider sourced here, a match needs an interest on the same scope and
                    // binding that is also routed through this connection at CONNECT level.
                    List<InterestOperation> relatedOps = oapRouter.routeData.interests(op.getSecurityScope(), op.getBinding());
                    for (InterestOperation relatedOp : relatedOps)
                         {
                         if (connectionCrossesoverList.contains(relatedOp) && relatedOp.getInterestLevel() == DOFInterestLevel.CONNECT)
                              return true;
                         }
                    }
               else if (op.getState().isLocal() || core.isRouter())
                    {
                    // Provider is remote, loop through interests bounded to connectionCrossovers
                    for(InterestOperation interestOp : boundedInterests)
                         {
                         // Asks the router whether the provide is a known provider for the
                         // qualifying interest's scope and binding.
                         List<ProvideOperation> providers = oapRouter.routeData.knownProviders(interestOp.getSecurityScope(), interestOp.getBinding(),
                                                                            true, true);
                         if (providers.contains(op))
                              return true;
                         }
                    }
               }
          return false;
          }

     /**
      * Builds the streamRequestComplete callback that both removal paths submit.
      */
     private NameableRunnable getAsyncStreamRequestCancel(final DOFConnection.StreamRequestListener requestListener, final DOFConnection.Config connConfig, final DOFConnection.StreamRequest request)
       {
       return  new CallbackHandling.CallbackRunnable(core,"DOFConnection.StreamRequestListener.streamRequestComplete")
              {
              @Override
              public void invoke()
              {
                  requestListener.streamRequestComplete(connConfig, request);
              }

              @Override
              public String getName()
                  {
                  return  connConfig.getName() + "-getAsyncStreamRequestCancel";
                  }
              };
       }

     /**
      * Map key for streamRequests. Equality uses only config and target address, so a newly built
      * key finds the stored entry. Each key builds its own TaskQueue named from the config, which
      * is not part of equality.
      */
     public static final class StreamRequestKey
          {
          public final DOFConnection.Config config;
          public final DOFAddress targetAddress;
          private final TaskQueue taskQueue;
          private static final int TIMEOUT = 10000;

          public StreamRequestKey(DOFConnection.Config config, DOFAddress targetAddress)
              {
              this.config = config;
              this.targetAddress = targetAddress;
              taskQueue = new TaskQueue(config.getName()+ "-SRKqueue");
              }

          @Override
          public boolean equals(final Object o)
               {
               if (this == o)
                    return true;
               if (o == null || (getClass() != o.getClass()))
                    return false;

               StreamRequestKey key = (StreamRequestKey)o;
               if (!config.equals(key.config))
                    return false;
               if (!targetAddress.equals(key.targetAddress))
                    return false;
               return true;
               }

          @Override
          public int hashCode()
               {
               // Combines the same two fields that equals compares, so equal keys always hash
               // alike.
               return 31 * this.config.hashCode() + this.targetAddress.hashCode();
               }

          /**
           * Submits under the queue's monitor, so submissions from different threads to the same
           * key are serialized.
           */
          protected void queueTask(NameableRunnable run)
              {
              synchronized(taskQueue)
                  {
                  taskQueue.submit(run);
                  }
              }
         }

     /**
      * Only the first transition to connected does any work. The flag is set before
      * core.addConnection; if the core throws DOFErrorException, the method returns without
      * adopting a bridge, discovering domains or opening audit. A transition to disconnected
      * always clears the flag and notifies the core, even when already disconnected.
      */
     public void setConnected(boolean isConnected)
          {
          if (isConnected)
               {
               if (!this.isConnected)
                    {
                    this.isConnected = true;
                    try
                         {
                         core.addConnection(this);
                         }
                    catch (DOFErrorException e)
                         {
                         return;
                         }
                    // An unauthenticated stack accepted by a server that has its own bridge uses
                    // that bridge for both the connection and the stack.
                    if (this.stack.getAuthenticationLayer() == null && associatedSharedServer != null && associatedSharedServer.getBridge() != null)
                         {
                         bridge = associatedSharedServer.getBridge();
                         stack.setBridge(bridge);
                         }
                    // Discovery needs the final bridge in place, so it runs after the bridge has
                    // been swapped.
                    beginDiscoverDomains();
                    // While authentication is still running, audit opening is left to
                    // setAuthenticating(false).
                    if (!isAuthenticating())
                         auditOpened();
                    }
               }
          else
               {
               this.isConnected = false;
               core.closed(this);
               }
          }

     public Identification getPeerCredentials()
          {
          return peerCredentials;
          }

     /**
      * Outbound connections use the domain discovery credentials from the credential set, if any.
      * Inbound connections use their server's DOMAIN_BROADCAST domain config. Null means no
      * discovery. With no stack, getDirection reports OUTBOUND.
      */
     public DOFDomain.Config getDomainDiscoveryConfig()
          {
          DOFDomain.Config config = null;
          if (getDirection() == DOFConnection.Direction.OUTBOUND)
               {
               if (credentialSet.domainDiscoveryCredentials != null)
                    {
                    DOFCredentials dofCred = this.core.globalFactory.createCredentialsFromInternal(credentialSet.domainDiscoveryCredentials);
                    config = new DOFDomain.Config.Builder(dofCred).build();
                    }
               }
          else
               {
               SharedServer server = getAssociatedServer();
               if (server != null)
                    config = server.getDomainConfig(DOFObjectID.DOMAIN_BROADCAST);
               }

          return config;
          }

     /**
      * Does nothing when getDomainDiscoveryConfig returns null; otherwise hands discovery to the
      * TRP router.
      */
     public void beginDiscoverDomains()
          {
          DOFDomain.Config domainBroadcastConfig = getDomainDiscoveryConfig();
          if (domainBroadcastConfig != null)
               {
               TRPRouter trpRouter = (TRPRouter)core.getRouter(TRPRouter.class);
               trpRouter.beginDiscoverDomains(this, domainBroadcastConfig);
               }
          }

     /**
      * A failure while opening audit is only logged at warn level and does not affect the
      * connection.
      */
     public void auditOpened()
          {
          DOFAuditListener auditListener = getAuditListener();
          if (auditListener != null)
               {
               AuditState auditState = getAuditState();
               try
                    {
                    auditState.opened();
                    }
               catch (Exception e)
                    {
                    if (DOF.Log.isLogWarn())
                         DOF.Log.message("core", DOF.Log.Level.WARN, this + " - Could not open auditing for connection: " + connection);
                    }
               }
          }

     /**
      * Setting the same value again does nothing. Starting authentication only sets the flag.
      * Finishing it registers the connection with the core and opens audit, the same steps
      * setConnected skips while authenticating.
      */
     public void setAuthenticating(boolean isAuthenticating)
          {
          if (this.isAuthenticating == isAuthenticating)
               return;

          this.isAuthenticating = isAuthenticating;
          if (!isAuthenticating)
               {
               try
                    {
                    core.addConnection(this);
                    }
               catch (DOFErrorException e)
                    {
                    return;
                    }
               auditOpened();
               }
          }

     /**
      * The domain list is copied under its lock so that each OALDomain.destroy runs without that
      * monitor held. The list itself is not cleared here.
      */
     public void destroy()
          {
          ArrayList<OALDomain> copy;
          synchronized(domains)
               {
               copy = new ArrayList<OALDomain>(domains);
               }

          for (OALDomain oalDomain : copy)
               {
               oalDomain.destroy();
               }
          }

     /**
      * A connection that never connected only closes its audit listener. Otherwise a node-down
      * message may be sent, a datagram session is closed with errors ignored, and the transport is
      * closed with the recorded failure reason.
      */
     public void disconnect()
          {
          if (!isConnected)
               {
               closeAuditListener();
               return;
               }
          checkAndSendNodeDown();
          if (stack != null && stack.isDatagram)
          {
              try {
                  stack.closeSession();
              } catch (EPSException e) {
              }
          }
          core.getTransportManager().close(this, getException());
          }

     /**
      * Transport close callback. The failure is recorded; if the connection never got connected,
      * it is also passed to the connect operation so a waiting connect sees why it failed. Then
      * server-side registrations are undone and the stack is shut down.
      */
     public void closed(DOFException e)
          {
          failureReason = e;
          if (!isConnected && e != null)
               {
               if (operation != null)
                    {
                    operation.setException(e);
                    }
               }

          if (isConnected)
               setConnected(false);

          if (this.stack != null)
               {
               ConnectionStack serverStack = null;
               if (this.stack.sharedServer != null)
                    serverStack = this.stack.sharedServer.getStack();
               if (serverStack != null)
                    {
                    // Only inbound stacks are registered on the server stack's port table, so only
                    // they are removed from it.
                    if (this.stack.isInbound)
                         serverStack.removeENPPortConnection(this);
                    }

               AuthenticationLayer auth = stack.getAuthenticationLayer();
               // A TEP state registration with a positive state ID exists on the server stack only
               // when this stack has no state of its own, so it is unregistered only then.
               if (serverStack != null && stack.state == null && auth != null && auth instanceof TEP && ((TEP)auth).getStateID() > 0)
                    {
                    serverStack.unregister(((TEP)auth).getStateID(), this);
                    }
               stack.shutdown();
               }
          }

     /**
      * Runs once per instance: the flag is tested and set under isTerminatedMonitor. A warning is
      * logged only when a live connection is terminated with a cause. The connect operation is
      * completed with the cause. Outbound connections are terminated through the core, inbound
      * ones are marked disconnected, and finally the transport is closed.
      */
     public void terminate(DOFException e)
          {
          synchronized(isTerminatedMonitor)
               {
               if (isTerminated)
                    return;
               isTerminated = true;
               }

          if (DOF.Log.isLogWarn())
               {
               if (isConnected && e != null)
                    {
                         DOF.Log.message(Resource.Connection, DOF.Log.Level.WARN, "Connection terminated. " + this + " - Cause: " + e, e);
                    }
               }
          checkAndSendNodeDown();

          setException(e);

          if (operation != null)
               {
               operation.doComplete(e);
               // A connection that never got connected would otherwise leave its audit listener
               // open, because setConnected(false) does not close it.
               if(!isConnected)
                    closeAuditListener();
               }

          if (getDirection().equals(DOFConnection.Direction.OUTBOUND))
               core.terminate(this);
          else
               setConnected(false);

          // The core is checked because FAKE_CONNECTION has none.
          if (core != null)
               {
               core.getTransportManager().close(this, e);
               }
          }

     /**
      * A node-down message is sent only while the core is being destroyed and a stack exists. Any
      * failure while sending it is swallowed so that shutdown continues.
      */
     private void checkAndSendNodeDown() {
         // If not connected yet, then no EPP
         if (!core.isDestroying() || stack == null) return;

        if (DOF.Log.isLogTrace())
             DOF.Log.message("SharedConnection", DOF.Log.Level.TRACE, this + " - Sending NodeDown.");

         try
              {
              EPP epp = stack.getEPP();
              if (epp != null)
                   {
                   epp.sendNodeDown();
                   }
              }
         catch (Exception e)
              {
              return;
              }
         }

     /**
      * The authentication layer's scope, or the core's unsecure scope when the stack has no
      * authentication layer. The stack must already be set.
      */
     @Override
     public OALSecurityScope getOutboundScope()
          {
          AuthenticationLayer auth = stack.getAuthenticationLayer();
          if (auth != null)
               return auth.getOutboundScope();
          else
               return OALCore.getUnsecureScope();
          }

     /**
      * A real (non pass-through) bridge with no scope for the permission means nothing can be
      * sent, so null is returned. Before a stack exists the bridge's answer is returned as is.
      * After that the authentication layer decides, or the scope is unsecure when there is no
      * layer.
      */
     @Override
     public OALSecurityScope getOutboundScope(DOFPermission permission)
          {
          OALSecurityScope scope = bridge.getScope(permission);
          if (!bridge.isPassThrough() && scope == null)
               return null;
          if (stack == null)
               return scope;
          AuthenticationLayer auth = stack.getAuthenticationLayer();
          if (auth != null)
               return auth.getOutboundScope(permission);
          else
               return OALCore.getUnsecureScope();
          }

     /**
      * Skips the request when the connection is terminated, the stack is gone or the queue is
      * already empty. Otherwise the bridge is extended asynchronously.
      */
     private void obtainBridgePermission(OALOperation.Queue queue, ArrayList<DOFPermission> missing)
          {
          if (isTerminated())
               return;

          if (queue == null)
               throw new IllegalArgumentException("queue == null");

          if (stack == null || stack.isDestroyed())
               return;

          if (queue.head() == null)
               return;

          poolExtendBridgeAndProcess(missing, queue);
          }

     /**
      * Runs on the auth thread pool. The queue is processed after the extension attempt whether or
      * not anything was granted, so blocked operations go back through their own permission
      * handling.
      */
     private void poolExtendBridgeAndProcess(final ArrayList<DOFPermission> missing, final OALOperation.Queue queue)
          {
          core.getAuthThreadPool().submit(new AsyncRunnable()
               {
               @Override
               public void run()
                    {
                    // The bridge is read when the task runs, so a bridge swapped in by
                    // setConnected after submission is the one extended.
                    OALBridge bridge = getBridge();
                    if(bridge.isPermissionsExtendAllowed())
                         {
                         DOFPermissionSet.Builder builder = new DOFPermissionSet.Builder();
                         for (DOFPermission perm : missing)
                              {
                              // IAm, ActAs and TunnelDomain permissions and grants the bridge
                              // already knows are left out. Example: missing [IAm, P] with P
                              // unknown to the bridge yields a set holding only P.
                              if (!(perm instanceof DOFPermission.IAm) &&
                                   !(perm instanceof DOFPermission.ActAs) &&
                                   !(perm instanceof DOFPermission.TunnelDomain) &&
                                   !bridge.isGrantKnown(perm))
                                   builder.addPermission(perm);
                              }
                         DOFPermissionSet permissions = builder.build();
                         // An empty set skips the extend call but still processes the queue.
                         if (permissions.getPermissions().size() > 0)
                              bridge.extendPermissions(permissions);
                         }
                    try
                         {
                         queue.process();
                         }
                    catch (OALOperation.ProcessException e)
                         {
                         return;
                         }
                    }

               @Override
               public String getName()
                   {
                   return getCore().getName() + "-poolExtendBridgeAndProcess";
                   }
               });
          }

     /**
      * Same guards as obtainBridgePermission, then an outbound auth-layer extension.
      */
     private void obtainAuthLayerOutboundPermission(OALOperation.Queue queue, ArrayList<DOFPermission> missing)
          {
          if (isTerminated())
               return;

          if (queue == null)
               throw new IllegalArgumentException("queue == null");

          if (stack == null || stack.isDestroyed())
               return;

          if (queue.head() == null)
               return;

          poolExtendAuthLayerAndProcess(missing, queue, true);
          }

     /**
      * Inbound variant. When an authentication layer exists but is not responsible for inbound
      * extension, or the config forbids extension, the head operation fails with
      * permissionFailure(false) and the rest of the queue is processed at once.
      */
     private void obtainAuthLayerInboundPermission(OALOperation.Queue queue, ArrayList<DOFPermission> missing)
          {
          if (isTerminated())
               return;

          if (queue == null)
               throw new IllegalArgumentException("queue == null");

          if (stack == null || stack.isDestroyed())
               return;

          if (queue.head() == null)
               return;

          // queue cannot be extended
          AuthenticationLayer layer = stack.getAuthenticationLayer();
          if ((layer != null) && (!layer.isInboundExtendResponsible() || !config.isPermissionsExtendAllowed()))
               {
               queue.pop().permissionFailure(false);
               try
                    {
                    queue.process();
                    }
               catch (OALOperation.ProcessException e)
                    {
                    }
               }
          else
               {
               poolExtendAuthLayerAndProcess(missing, queue, false);
               }
          }

     /**
      * The head operation is captured before submission. On the pool thread a PermissionExtender
      * for it is queued on the stack's extend queue; without an authentication layer or extension
      * rights, the queue is processed without extending.
      */
     private void poolExtendAuthLayerAndProcess(final ArrayList<DOFPermission> missing, final OALOperation.Queue queue, final boolean isOutbound)
          {
          final OALOperation op = queue.head();
          core.getAuthThreadPool().submit(new AsyncRunnable()
               {
               @Override
               public void run()
                    {
                    if (stack.getAuthenticationLayer() != null &&
                        config.isPermissionsExtendAllowed())
                         {
                         PermissionExtender pExt = new PermissionExtender(queue, op, SharedConnection.this,
                                                                          isOutbound, stack.getExtendQueue());
                         stack.getExtendQueue().submit(pExt);
                         }
                    else
                         {
                         // Cannot extend
                         try
                              {
                              queue.process();
                              }
                         catch (OALOperation.ProcessException e)
                              {
                              return;
                              }
                         }
                    }

               @Override
               public String getName()
                   {
                   return getCore().getName() + "-poolExtendAuthLayerAndProcess";
                   }
               });
          }

     /**
      * After termination, queued operations are not processed at all.
      */
     @Override
     public void process(OALOperation.Queue queue)
          {
          if (isTerminated())
               return;

          process(this, this, queue);
          }

     /**
      * channel is what operations are processed against; oalChannel supplies the stack, bridge and
      * blocked queues. They are the same object except when poolSendInterest passes another
      * channel.
      */
     static void process(OALChannel channel, SharedConnection oalChannel, OALOperation.Queue queue)
          {
          if (queue == null)
               throw new IllegalArgumentException("queue == null");

          if (oalChannel.isDestroyed() || channel.isDestroyed())
               return;

          if (queue.getDirection() == OALOperation.Queue.Direction.INBOUND)
               processInboundQueue(channel, oalChannel, queue);
          else
               processOutboundQueue(channel, oalChannel, queue);
          }

     /**
      * The queue is copied and cleared under its monitor and then handed to the core outside it.
      * Operations added meanwhile stay for the next pass.
      */
     private static void processInboundQueue(OALChannel channel, SharedConnection oalChannel, OALOperation.Queue queue)
          {
          List<OALOperation> operations;
          synchronized(queue)
               {
               operations = new ArrayList<OALOperation>(queue.list());
               queue.clear();
               }

          for (OALOperation op : operations)
               {
               oalChannel.core.process(op);
               }
          }

     /**
      * Each operation goes through the instance process, so the termination, forwardability and
      * send-filter checks apply. RekeyProcessException is caught first and parks the operation for
      * rekey; other processing failures are skipped.
      */
     private static void processOutboundQueue(OALChannel channel, SharedConnection oalChannel, OALOperation.Queue queue)
          {
          List<OALOperation> operations;
          synchronized(queue)
               {
               operations = new ArrayList<OALOperation>(queue.list()); // Copy

               // Empty queue
               queue.clear();
               }

          for (OALOperation op : operations)
               {
               try
                    {
                    oalChannel.process(op);
                    }
               catch (OALOperation.RekeyProcessException rpe)
                    {
                    oalChannel.blockForRekey(channel, op);
                    }
               catch (OALOperation.ProcessException pe)
                    {
                    // Operation failed and failure was handled, continue
                    continue;
                    }
               }
          }

     /**
      * Operations are dropped silently when the connection is terminated, the operation is not
      * forwardable to this channel, or the send filter rejects it.
      */
     @Override
     public void process(OALOperation operation) throws OALOperation.ProcessException
          {
          if (isTerminated())
               return;

          if (!operation.isForwardable(this))
               return;

          if (!isAllowedBySendFilter(operation))
               return;

          process(this, this, operation);
          }

     /**
      * Outbound permission gate. Permissions are computed only when the stack has a security mode.
      * With nothing missing the operation is processed at once. Otherwise bridge and auth-layer
      * needs decide between processing, failing and parking. Example: missing [A, B], pass-through
      * bridge, auth layer lacking B: the operation is parked and, if the queue was empty, B is
      * requested from the auth layer.
      */
     static void process(OALChannel channel, SharedConnection oalChannel, OALOperation operation) throws OALOperation.ProcessException
          {
          if (operation == null)
               throw new IllegalArgumentException("operation == null");

          if (oalChannel.stack == null || oalChannel.stack.isDestroyed())
               return;

          // A command operation that came from this connection is not sent back over it.
          if (operation.getState().isCommand() && operation.isSourcedFrom(oalChannel))
               return;

          ArrayList<DOFPermission> missing = null;
          if (oalChannel.stack.getSecurityMode() != null)
               missing = operation.getRequiredOutboundPermissions(channel);

          if (missing == null || missing.size() ==  0)
               {
               try
                    {
                    operation.process(channel);
                    }
               catch (OALOperation.RekeyProcessException e)
                    {
                    oalChannel.blockForRekey(channel, operation);
                    }
               return;
               }

          ArrayList<DOFPermission> needFromBridge = new ArrayList<DOFPermission>();
          ArrayList<DOFPermission> needFromAuthLayer = new ArrayList<DOFPermission>();
          try
               {
               // A pass-through bridge is not asked for anything, so needFromBridge stays empty.
               if (!oalChannel.bridge.isPassThrough())
                    needFromBridge = oalChannel.bridge.getUnobtainedPermissions(missing);

               AuthenticationLayer auth = oalChannel.getStack().getAuthenticationLayer();
               if (auth != null)
                    needFromAuthLayer = auth.checkPermissions(missing);
               }
          catch (Exception e)
               {
               operation.permissionFailure(true);
               return;
               }

          // A null result from the authentication layer is treated as a permission that can never
          // be granted.
          if (needFromAuthLayer == null)
               {
               operation.permissionFailure(true);
               return;
               }

          if (needFromAuthLayer.size() != 0 || needFromBridge.size() != 0)
               {
               // The permissions are missing but extension is not allowed, so the operation fails
               // at once instead of waiting.
               if( !oalChannel.config.isPermissionsExtendAllowed())
                    {
                    operation.permissionFailure(true);
                    return;
                    }

               synchronized(oalChannel.blockedOutboundOperations)
                    {
                    // The operation is marked pending before it is queued, so other threads see it
                    // as waiting while the permission request is in flight.
                    operation.setPending(); // Pending all permissions (over threads)
                    if (oalChannel.blockedOutboundOperations.size() > 0)
                         {
                         // Blocked, request already pending
                         oalChannel.blockedOutboundOperations.add(operation);
                         }
                    else
                         {
                         // Blocked, request not pending
                         oalChannel.blockedOutboundOperations.add(operation);
                         // When both bridge and auth-layer permissions are missing, only the
                         // bridge is asked in this round. Auth-layer needs are found again when
                         // the queue is reprocessed.
                         if (needFromBridge.size() > 0)
                              oalChannel.obtainBridgePermission(oalChannel.blockedOutboundOperations, needFromBridge);
                         else if (needFromAuthLayer.size() > 0)
                              oalChannel.obtainAuthLayerOutboundPermission(oalChannel.blockedOutboundOperations, needFromAuthLayer);
                         }
                    } // end sync
               }
          else
               {
               try
                    {
                    operation.process(channel);
                    }
               catch (OALOperation.RekeyProcessException e)
                    {
                    oalChannel.blockForRekey(channel, operation);
                    }
               }
          }

     /**
      * The operation is marked pending and appended. It waits until processRekeyBlockedQueue runs.
      */
     private void blockForRekey(OALChannel channel, OALOperation operation)
          {
          synchronized(blockedOperationsForRekey)
               {
               if(blockedOperationsForRekey.size() > 0)
                    {
                    operation.setPending();
                    blockedOperationsForRekey.add(operation);
                    }
               else
                    {
                    operation.setPending();
                    blockedOperationsForRekey.add(operation);
                    }
               }
          }

     /**
      * Each parked operation is popped and sent through the static gate again while the queue
      * monitor is held, so blockForRekey calls from other threads wait until draining ends. A
      * processing failure only skips that operation.
      */
     public void processRekeyBlockedQueue()
          {
          synchronized (blockedOperationsForRekey)
               {
               while (blockedOperationsForRekey.head() != null)
                    {
                    try
                         {
                         process(this, this, blockedOperationsForRekey.pop());
                         }
                    catch (OALOperation.ProcessException e)
                         {
                         continue;
                         }
                    }
               }
          }

     /**
      * Called for an inbound operation lacking permissions. Completed operations are ignored, and
      * forbidden extension fails the operation. The bridge is asked first, even when pass-through.
      * Only when it needs nothing is the authentication layer asked; with no layer the call just
      * returns. A DOFSecurityException fails the operation.
      */
     @Override
     public void obtainInboundPermissionAndProcess(OALOperation operation, ArrayList<DOFPermission> missing)
          {
          if (isTerminated())
               return;

          if (operation == null)
               throw new IllegalArgumentException("operation == null");

          if (stack == null || stack.isDestroyed())
               return;

          if (operation.isComplete())
               return;

          if (!config.isPermissionsExtendAllowed())
               {
               operation.permissionFailure(false);
               return;
               }

          try
               {
               ArrayList<DOFPermission> needFromBridge = bridge.getUnobtainedPermissions(missing);
               if (needFromBridge.size() > 0)
                    {
                    synchronized(blockedInboundOperations)
                         {
                         // Same first-one-triggers rule as the outbound queue: only the operation
                         // that finds the queue empty starts the bridge request.
                         if (blockedInboundOperations.size() > 0)
                              {
                              // Blocked, request already pending
                              operation.setPending(); // Pending all permissions (over threads)
                              blockedInboundOperations.add(operation);
                              }
                         else
                              {
                              // Blocked, request not pending
                              operation.setPending(); // Pending all permissions (over threads)
                              blockedInboundOperations.add(operation);

                              // Can obtain from Bridge?
                              obtainBridgePermission(blockedInboundOperations, needFromBridge);
                              }
                         }
                    }
               else
                    {
                    ArrayList<DOFPermission> needFromAuthLayer = new ArrayList<DOFPermission>();
                    AuthenticationLayer auth = getStack().getAuthenticationLayer();
                    if (auth == null)
                         return;
                    // The inbound path asks for permissions not yet obtained outbound. When none
                    // are missing, the method returns without parking the operation.
                    needFromAuthLayer = auth.getUnobtainedOutboundPermissions(missing);

                    if (needFromAuthLayer.size() > 0)
                         {
                         synchronized(blockedInboundOperations)
                              {
                              if (blockedInboundOperations.size() > 0)
                                   {
                                   // Blocked, request already pending
                                   operation.setPending();
                                   blockedInboundOperations.add(operation);
                                   }
                              else
                                   {
                                   // Blocked, request not pending
                                   operation.setPending(); // Pending all permissions (over threads)
                                   blockedInboundOperations.add(operation);

                                   // Can obtain from AuthLayer?
                                   obtainAuthLayerInboundPermission(blockedInboundOperations, needFromAuthLayer);
                                   }
                              }
                         }
                    else
                         return;
                    }
               }
          catch (DOFSecurityException e)
               {
               operation.permissionFailure(false);
               return;
               }
          }

     /**
      * True only once a stack with an authentication layer is set.
      */
     public boolean isSecure()
          {
          return stack != null && stack.getAuthenticationLayer() != null;
          }

     @Override
     public boolean isConnected()
          {
          return isConnected;
          }

     @Override
     public boolean isDestroyed()
          {
          // False before any stack is set, so a fresh connection is not treated as destroyed.
          return stack != null && stack.isDestroyed();
          }

     public boolean isTerminated()
          {
          return isTerminated;
          }

     public boolean isAuthenticating()
          {
          return isAuthenticating;
          }

     public boolean isAssociatedWith(OALConnection callingOALConnection)
          {
          // Compares config references, not config equality, so only OAL connections built on the
          // very same config object match.
          return getConfig() == callingOALConnection.getConfig();
          }

     public boolean isAllowedBySendFilter(DOFOperation operation)
          {
          // Inbound connections accepted by a server use the server's filter. Others use the
          // config's filter, and no filter means every operation passes.
          if ((getDirection() == DOFConnection.Direction.INBOUND) && (getAssociatedServer() != null))
               return getAssociatedServer().isAllowedBySendFilter(operation);
          else
               {
               if(config.getSendFilter() == null)
                    return true;
               return config.getSendFilter().isAllowed(operation);
               }
          }

     public boolean isAllowedByReceiveFilter(DOFOperation operation)
          {
          if ((getDirection() == DOFConnection.Direction.INBOUND) && (getAssociatedServer() != null))
               return getAssociatedServer().isAllowedByReceiveFilter(operation);
          else
               {
               if(config.getReceiveFilter() == null)
                    return true;
               return config.getReceiveFilter().isAllowed(operation);
               }
          }

     /**
      * Decides whether an operation in the given scope can go out here. With an authentication
      * layer, an unsecure scope needs an unsecure bridge; a secure scope needs either a compatible
      * outbound scope or tunnelling (pass-through bridge), or the bridge's own answer. Without a
      * layer, an unsecure scope needs an unsecure or pass-through bridge, and a secure scope needs
      * a real bridge that accepts it.
      */
     @Override
     public boolean isCompatible(OALSecurityScope scope)
          {
          if (stack == null)
               return false;

          if (scope == null)
               return false;

          AuthenticationLayer auth = stack.getAuthenticationLayer();
          if (auth != null)
               {
               if(scope.equals(OALCore.getUnsecureScope()))
                    {
                    if(bridge.isPassThrough()) // cannot bridge anything
                         return false;
                    else if(bridge.isUnsecure())
                         return true;
                    else    // can bridge, but not to unsecure
                         return false;
                    }

               // from here the desired scope is secure
               if(bridge.isPassThrough())
                    {
                    // The authentication layer may have no outbound scope yet; that counts as
                    // incompatible.
                    if(auth.getOutboundScope() == null)
                         return false;
                    else if (auth.getOutboundScope().isCompatible(scope))
                         return true;
                    else if (auth.canTunnel(scope.getDomainAlias()))
                         return true;
                    else
                         return false;
                    }
               else    // can bridge
                    return bridge.isCompatible(scope);
               }
          else
               {
               // No authentication layer: the connection itself is unsecure, so only the bridge
               // can provide a secure scope.
               if(scope.equals(OALCore.getUnsecureScope())) // desired: unsecure
                    //actual: unsecure or passthrough
                    if(bridge.isUnsecure() || bridge.isPassThrough())
                         return true;
                    else
                         return false;

               else if(bridge.isUnsecure() || bridge.isPassThrough())
                    return false;
               else
                    return bridge.isCompatible(scope);
               }
          }

     @Override
     public Map<Class<? extends Router>, Object> getRouters()
          {
          if (stack == null)
               return EMPTY_ROUTERS;

          return stack.getRouters();
          }

     @Override
     public boolean isInternal()
          {
          return false;
          }

     public DOFConnection.Direction getDirection()
          {
          // With no stack the direction is reported as OUTBOUND, which terminate and
          // getDomainDiscoveryConfig rely on.
          if (stack == null)
               return DOFConnection.Direction.OUTBOUND;
          else
               return stack.direction;
          }

     @Override
     public OALConnection.State getState()
          {
          // A new state snapshot is built on each call from the current connected flag.
          return new OALConnection.State(core, this, isConnected, connData, credentialSet);
          }

     private final Object nodeMonitor = new Object();
     /**
      * A datagram stack owned by a server and without its own shared connection gets a node
      * created through the server; otherwise the node belongs to this connection. The stack must
      * be set when this first runs.
      */
     @Override
     public OALNode getNode()
          {
          synchronized(nodeMonitor)
               {
               if (node == null)
                    {
                    if (stack.sharedServer != null && stack.isDatagram && stack.sharedConnection == null)
                         node = OALNode.createOALNodeWithServer(stack.sharedServer, getConfig().getAddress());
                    else
                         node = new OALNode(this, getConfig().getAddress());
                    }
               return node;
               }
          }

     @Override
     public boolean isSameAs(PacketData data)
          {
          // Packet data matches only if its node has a channel, and that channel's address, core
          // source ID and channel object all equal this connection's.
          if (data.getNode().getChannel() == null || getNode() == null)
               return false;
          else
               return data.getNode().getAddress().equals(getNode().getAddress()) &&
                       data.getNode().getChannel().getCore().getSourceID().equals(getCore().getSourceID()) &&
                            data.getNode().getChannel().equals(this);
          }

     /**
      * Every part has a fallback, so this works for FAKE_CONNECTION and before a stack exists.
      */
     @Override
     public String toString()
          {
          String identifier = "";
          if (getConfig() != null)
               identifier = getConfig().getName();
          String connType = "unknown";
          if (getConfig() != null)
               connType = getConfig().getConnectionType().toString();
          String direction = "unknown";
          if (stack != null)
               direction = getDirection().toString();
          String address = "unknown_conn";
          if (getConfig() != null)
               address = getConfig().getAddress().toString();

          String authIdInfo = "";
          if (stack != null && stack.getAuthenticationLayer() != null)
               {
               // Outbound connections show their own credential identity; inbound ones show the
               // peer's.
               Identification i = getDirection() == DOFConnection.Direction.OUTBOUND ? getCredential().getIdentification() : getPeerCredentials();
               String id = i == null ? "" : i.getIdentity().toString();
               authIdInfo = "(authenticated:" + id + ")";
               }

          return "Connection " + identifier + " " + authIdInfo + address + ", type=" + connType + ", direction=" +
             direction + ", isConnected: " + isConnected + ", isTerminated: " + isTerminated + ", isAuthenticating: "+isAuthenticating;
          }

     @Override
     public OALCore getCore()
          {
          return core;
          }

     @Override
     public ConnectionStack getStack()
          {
          return stack;
          }

     @Override
     public boolean isReady()
          {
          return stack != null;
          }

     /**
      * A null stack is ignored. Replacing a different stack destroys the old one first; setting
      * the same stack again does nothing.
      */
     public void setStack(ConnectionStack stack)
          {
          if (stack == null)
               return;

          synchronized(this)
               {
               if (this.stack != null && this.stack != stack)
                    this.stack.destroy();

               this.stack = stack;
               }
          }

     public OALBridge getBridge()
          {
          return bridge;
          }

     public void setBridge(OALBridge bridge){
         this.bridge = bridge;
     }

     public SharedServer getAssociatedServer()
          {
          return associatedSharedServer;
          }

     public SharedServer getRelatedServer()
          {
          return relatedSharedServer;
          }

     public SharedConnection getRelatedConnection()
          {
          return relatedSharedConnection;
          }

     /**
      * The DOMAIN_BROADCAST ID is left out, so the result lists only real domains.
      * checkASConnection fails when this list and the trusted domains are both empty.
      */
     public List<DOFObjectID.Domain> getDomainCredentialsDomainIDs(){
         List<DOFObjectID.Domain> dIds = new ArrayList<DOFObjectID.Domain>();
         for(DOFDomain.Config dConfig: credentialSet.domains){
           if(!dConfig.getCredentials().getDomainID().equals(DOFObjectID.DOMAIN_BROADCAST))
              dIds.add(dConfig.getCredentials().getDomainID());
         }
         return dIds;
     }

     /**
      * Returns the internal form of the first configured domain whose credentials match the ID, or
      * null when none match.
      */
     public Credentials getDomainCredentials(DOFObjectID.Domain domainId)  {
         for(DOFDomain.Config dConfig: credentialSet.domains){
             if(dConfig.getCredentials().getDomainID().equals(domainId))
                 return core.globalFactory.getInternalCredentials(dConfig.getCredentials());
         }
         return null;
     }

     /**
      * Both getters return copies, so callers can iterate while domains are added or removed.
      */
     public List<DOFDomain.Config> getDomains()
          {
          return new ArrayList<DOFDomain.Config>(credentialSet.domains);
          }

     public List<DOFObjectID.Domain> getTrustedDomains()
          {
          return new ArrayList<DOFObjectID.Domain>(credentialSet.trustedDomains);
          }

     /**
      * Records the config and then resolves the domain right away, passing 30000 to resolve. It
      * registers a listener that drops the domain's validated processor (without terminating) when
      * it disconnects, then creates the public API domain.
      */
     public void addDomain(DOFDomain.Config config) throws DOFSecurityException
          {
          // We have to keep this list synchronized as well
          synchronized(credentialSet.domains)
               {
               // A null config is not recorded, but it is still passed on to createDomain below.
               if (config != null)
                    credentialSet.domains.add(config);
               }
          // Resolve proactively.
          OALDomain domain = core.globalFactory.createDomain(core, config, this);
          domain.resolve(30000);

          synchronized (domains)
               {
               domains.add(domain);
               }
          domain.addStateListener(new ConfiguredDomainListener(this, false));
          // Create public API domain
          core.getDOF().createDomain(config);
          }

     /**
      * Domains from the connection's original config are never removed here; only ones added later
      * are. The TRP router's validated-processor entry for the domain is dropped. The OALDomain
      * object stays in the domains list.
      */
     public void removeDomain(DOFDomain.Config domain)
          {
          if (config.getDomains().contains(domain))
               return;
          // We have to keep this list synchronized as well
          synchronized(credentialSet.domains)
               {
               if (domain != null)
                    credentialSet.domains.remove(domain);
               }
          TRPRouter router = ((TRPRouter)core.getRouter(TRPRouter.class));
          router.removeValidatedProcessor(this, domain.getCredentials().getDomainID());
          }

     /**
      * The domain is recorded under the list's monitor, and then the TRP router registers this
      * connection as a trusted processor for it.
      */
     public void addTrustedDomain(DOFObjectID.Domain domain)
          {
          // We have to keep this list synchronized as well
          synchronized(credentialSet.trustedDomains)
               {
               if (domain != null)
                    credentialSet.trustedDomains.add(domain);
               }
          ((TRPRouter)core.getRouter(TRPRouter.class)).addTrustedProcessor(this, domain);
          }

     /**
      * As with removeDomain, trusted domains from the original config are kept.
      */
     public void removeTrustedDomain(DOFObjectID.Domain domain)
          {
          if (config.getTrustedDomains().contains(domain))
               return;
          // We have to keep this list synchronized as well
          synchronized(credentialSet.trustedDomains)
               {
               if (domain != null)
                    credentialSet.trustedDomains.remove(domain);
               }
          ((TRPRouter)core.getRouter(TRPRouter.class)).removeTrustedProcessor(this, domain);
          }

     public boolean isTunneling()
          {
          return false;
          }

     /**
      * Connect request made on behalf of an OALConnection. The main constructor comes from the
      * public API and has a listener and credentials. The second builds the internal response that
      * Holder sends to the other waiting requests, with result already set to the shared
      * connection.
      */
     public static final class ConnectOperation extends OALOperation implements DOFOperation.Connect
          {
          private final DOFConnection.ConnectOperationListener operationListener;
          final OALConnection.CredentialSet credentialSet;
          private final OALCore core;
          private Holder holder;
          public volatile SharedConnection result = null;
          public final OALConnection connection;

          public ConnectOperation(OALCore core, OALConnection connection, Credentials credentials, OALOperation.State state,
                                  DOFConnection.ConnectOperationListener operationListener, Object userData)
               {
               // isExtendible is set so completion goes through asyncCompleteExtendible in
               // doComplete.
               super(null, state, null, userData);
               this.isExtendible = true;

               this.core = core;
               this.connection = connection;
               // Discovery credentials are converted to the internal form only when the config has
               // them; otherwise the credential set gets null for them.
               Credentials discoveryCreds = connection.getConfig().getDomainDiscoveryCredentials() == null ? null : core.globalFactory.getInternalCredentials(connection.getConfig().getDomainDiscoveryCredentials());
               this.credentialSet = new OALConnection.CredentialSet(credentials, discoveryCreds, connection.getConfig());
               this.operationListener = operationListener;
               }

          /**
           * Response form: no listener and an empty credential set. result carries the shared
           * connection that Holder reports as opened or closed.
           */
          public ConnectOperation(OALCore core, OALConnection connection, OALOperation.State state, SharedConnection result)
               {
               super(null, state, null, null);
               this.isExtendible = true;

               this.core = core;
               this.connection = connection;
               this.result = result;
               this.credentialSet = new OALConnection.CredentialSet();
               this.operationListener = null;
               }

          public void setHolder(Holder holder)
               {
               this.holder = holder;
               }

          /**
           * Returns the connection's public handle once waitComplete returns.
           */
          @Override
          public DOFConnection waitConnection(int milliseconds) throws DOFException
               {
               waitComplete(milliseconds);
               return getConnection();
               }

          @Override
          public DOFConnection getConnection()
               {
               return connection.getDofConnection();
               }

          /**
           * CREATED starts the connect through the core. RESPONSE carries another request's
           * result. TIMEOUT fails the connect. After a failed CREATED or a TIMEOUT, the failure
           * goes to the Holder when other requests are pending; otherwise audit is notified and
           * the OAL connection is disconnected on the pool.
           */
          @Override
          public void update(OALOperation.UpdateType reason, DOFOperation response)
               {
               if (DOF.Log.isLogTrace())
                    {
                    DOF.Log.message("Connect: " + getState().getCore().getName() + " " + this, DOF.Log.Level.TRACE, "update reason: " + reason + ", response: " + response);
                    }
               if (reason == OALOperation.UpdateType.CREATED)
                    {
                    // A true result means the core connected at once; a false result without an
                    // exception means the connect is still running, so the operation stays
                    // pending.
                    if (getState().getCore().connect(connection, this))
                         {
                         queueCompleteOperation(null);
                         }
                    else
                         {
                         DOFException e = getException();
                         if (e != null)
                              {
                              queueCompleteOperation(e);
                              // containsPendingConnect is true only when other requests are also
                              // waiting, so the Holder can let one of them try instead of tearing
                              // the connection down.
                              if (holder != null && holder.containsPendingConnect(this))
                                   {
                                   holder.notifyConnectFailure(this);
                                   }
                              else
                                  {
                                  // Notify audit listener failure then disconnect to cleanup the failed connection
                                  if (connection.getConfig().auditListener != null)
                                       poolNotifyAuditFailed(e);
                                  poolDisconnect();
                                  }
                              }
                         else
                              {
                              setPending();
                              }
                         }
                    }
               else if (reason == OALOperation.UpdateType.RESPONSE)
                    {
                    // The response is a ConnectOperation built by Holder.connected or
                    // Holder.closed, with result set to the shared connection.
                    ConnectOperation opResult = (ConnectOperation)response;
                    SharedConnection sharedConnection = opResult.result;
                    DOFException e = sharedConnection.getException();
                    // When the shared connection failed, core.connect is not called; result is set
                    // only in that case, so getException passes the failure on.
                    if (e != null || core.connect(connection, this))
                         {
                         if (e != null)
                              {
                              result = sharedConnection;
                              }
                         queueConnectionChecker(sharedConnection);
                         }
                    }
               else if (reason == OALOperation.UpdateType.TIMEOUT)
                    {
                    // Different exception depending on whether listener present or not
                    if (operationListener != null)
                         {
                         // With a listener, error code 264 is used when no acknowledgement arrived
                         // and the acknowledgement deadline came before the operation's
                         // expiration; otherwise error code 257 is used.
                         if (! isAcknowledged()
                              && getAckExpiration() < getState().getExpiration())
                              // no ack received && ack limit has expired
                              queueCompleteOperation(new DOFErrorException(264));
                         else
                              // ack received or ack limit not yet expired
                              queueCompleteOperation(new DOFErrorException(257));
                         }
                    else
                         {
                         asyncSetComplete();
                         }
                    if (holder != null && holder.containsPendingConnect(this))
                         {
                         holder.notifyConnectFailure(this);
                         }
                    else
                        {
                        // Notify audit listener failure then disconnect to cleanup the failed connection
                        if (connection.getConfig().auditListener != null)
                             {
                             poolNotifyAuditFailed(new DOFErrorException(257));
                             }
                        poolDisconnect();
                        }
                    }
               }

          /**
           * The disconnect runs on the core's thread pool, so it happens outside the update call
           * and any lock the caller holds.
           */
          private void poolDisconnect()
               {
               core.getThreadPool().submit(new AsyncRunnable()
                  {
                  @Override
                  public void run()
                       {
                       OALCore core = (OALCore)getState().getCore();
                       core.disconnect(connection, true);
                       }

                  @Override
                  public String getName()
                      {
                      return getState().getCore().getName() + "-poolDisconnect";
                      }
                  });
               }

          /**
           * The application callback runs on the thread pool, and any exception it throws is
           * dropped.
           */
          private void poolNotifyAuditFailed(final DOFException e)
               {
               core.getThreadPool().submit(new AsyncRunnable()
                       {
                       @Override
                       public void run()
                       {
                       try
                            {
                            connection.getConfig().auditListener.connectionFailed(connection.getState(e));
                            }
                       catch(Exception ex)
                            {
                            // ignore exceptions in application callbacks
                            }
                       }

                       @Override
                       public String getName()
                           {
                           return getState().getCore().getName() + "-poolNotifyAuditFailed";
                           }
                       }
                       );
               }

          /**
           * Runs on the operation's task queue: domain checks, then bridge authorization with
           * 30000 passed to authorize. A listener gets the failure, or null on success; otherwise
           * the operation is just marked complete.
           */
          private void queueConnectionChecker(final SharedConnection sharedConnection)
               {
               queueTask(new AsyncRunnable()
                    {
                    @Override
                    public void run()
                         {
                         DOFException e = null;
                         try
                              {
                              checkASConnection(sharedConnection);
                              sharedConnection.getBridge().authorize(30000);
                              }
                         catch (Exception ex)
                              {
                              e = (DOFException)ex;
                              }
                         if (operationListener != null)
                              queueCompleteOperation(e);
                         else
                              asyncSetComplete();
                         }

                    @Override
                    public String getName()
                        {
                        return getState().getCore().getName() + "-queueConnectionChecker";
                        }
                    });
               }

          /**
           * Applies only to connections without an associated server whose negotiator offers
           * protocol 129 among its initial inbound stream protocols and that have configured
           * domains. Each domain is resolved under an unnamed copy of its config, with a listener
           * that terminates the connection if the domain disconnects. Example: only a broadcast
           * domain and no trusted domains ends in error 400.
           */
          public void checkASConnection(SharedConnection sharedConnection) throws DOFSecurityException
               {
               List<Short> protocols = core.globalFactory.getOALProtocolNegotiator(sharedConnection.getConfig().getProtocolNegotiator())
                                                         .getInitialProtocols(DOFConnection.Direction.INBOUND, DOFConnection.Type.STREAM, DOF.SecurityDesire.ANY);
               // Any one of these conditions makes the check a no-op.
               if (sharedConnection.getAssociatedServer() != null || !protocols.contains((short)129) || sharedConnection.getDomains().isEmpty())
                    {
                    return;
                    }
               try
                    {
                    for (DOFDomain.Config domain : sharedConnection.getDomains())
                         {
                         // The name is cleared so the ownership domain built here does not carry
                         // the configured domain's name.
                         DOFDomain.Config initialConfig = new DOFDomain.Config.Builder(domain).setName(null).build();
                         OALDomain ownership = core.globalFactory.createDomain(core, initialConfig, sharedConnection);
                         ownership.resolve(30000);
                         synchronized(sharedConnection.domains)
                              {
                              sharedConnection.domains.add(ownership);
                              }
                         ownership.addStateListener(new ConfiguredDomainListener(sharedConnection, true));
                         // Create public API domain
                         core.getDOF().createDomain(domain);
                         }
                    // Domains were configured, but none besides broadcast and no trusted domains
                    // remain, so there is nothing to authenticate against.
                    if (sharedConnection.getDomainCredentialsDomainIDs().isEmpty() && sharedConnection.getTrustedDomains().isEmpty()) throw new AuthenticationException(400, "No Domain Supplied.");
                    }
               catch (DOFSecurityException e)
                    {
                    // Any security failure terminates the shared connection before being rethrown
                    // to queueConnectionChecker.
                    sharedConnection.terminate(e);
                    throw e;
                    }
               }

          /**
           * Completes only once. A passed exception takes priority over the stored one.
           */
          @Override
          public void doComplete(DOFException exception)
               {
               if (isComplete())
                    return;

               asyncCompleteExtendible(exception != null ? exception : this.exception, operationListener);
               }

          /**
           * The processing hooks are empty because a connect does all its work in update.
           */
          @Override
          public void process(OALChannel oalChannel)
               {
               }

          @Override
          public void process(OALSystem oalSystem)
               {

               }

          @Override
          public void process(OALAuthenticator auth)
               {

               }

          @Override
          public void process(OALObject oalObject)
               {

               }

          /**
           * Without a result, a stored exception is thrown if checkException finds one; otherwise
           * error 256 is thrown. A result that failed throws its own failure.
           */
          public SharedConnection result() throws DOFException
               {
               if (result == null)
                    {
                    checkException();
                    throw new DOFErrorException(256);
                    }
               DOFException e = result.getException();
               if (e != null)
                    {
                    throw e;
                    }
               return result;
               }

          /**
           * Checked in order: this operation's own exception, then the result's failure, then
           * null.
           */
          @Override
          public DOFException getException()
               {
               if (exception != null)
                    {
                    return exception;
                    }
               if (result == null)
                    {
                    return null;
                    }
               return result.getException();
               }

          public void setException(DOFException e)
               {
               exception = e;
               }
          }

     /**
      * Coordinates the connection attempts for one config: at most one SharedConnection is opening
      * and one is opened. It also collects concurrent connect requests and the OAL connections
      * attached to the shared connection. attach takes listMonitor inside openMonitor, and no
      * method here takes them the other way round.
      */
     public static class Holder
          {
          /**
           * Milliseconds slept between failed open attempts in attach.
           */
          private static final int RETRY_INTERVAL = 3000;

          private volatile SharedConnection opened = null;
          private volatile SharedConnection opening = null;
          private final Object openMonitor = new Object();
          private final Object listMonitor = new Object();

          private final OALCore core;
          private final DOFConnection.Config config;
          private final OALConnection.ImmutableData connData;
          private final OALConnection.CredentialSet credentialSet;

          /**
           * Connect requests waiting for the shared connection. Only the one that finds it empty
           * goes on to open; the others are replayed when the connection connects or closes.
           */
          private final java.util.Set<ConnectOperation> requests = new HashSet<ConnectOperation>();
          /**
           * Request chosen by notifyConnectFailure to retry the connect after another one failed.
           */
          private ConnectOperation nextAttempt = null;

          /**
           * The set gives a duplicate check and the list keeps attach order; the two are updated
           * together under listMonitor.
           */
          private final java.util.Set<OALConnection> connections = new HashSet<OALConnection>();
          private final List<OALConnection> connectionList = new LinkedList<OALConnection>();

          public Holder(OALCore core, DOFConnection.Config config, OALConnection.ImmutableData connData, OALConnection.CredentialSet credentialSet)
               {
               this.core = core;
               this.config = config;
               this.connData = connData;
               this.credentialSet = credentialSet;
               }

          /**
           * A connection that is being opened takes priority over one already opened.
           */
          public SharedConnection getConnection()
               {
               synchronized(openMonitor)
                    {
                    if (opening != null)
                         return opening;
                    return opened;
                    }
               }

          /**
           * Reads both volatile fields without the lock, so the result can mix states during a
           * concurrent change.
           */
          public SharedConnection unsyncGetConnection()
               {
               if (opening != null)
                    return opening;
               return opened;
               }

          public OALConnection getOALConnection()
               {
               synchronized(listMonitor)
                    {
                    if (connectionList.isEmpty())
                         return null;
                    return connectionList.get(0);
                    }
               }

          public List<OALConnection> getOALConnections()
               {
               synchronized(listMonitor)
                    {
                    return new ArrayList<OALConnection>(connectionList);
                    }
               }

          /**
           * Only the connection currently being opened is promoted, so a late callback from an
           * abandoned attempt is ignored. Each waiting request is then answered with a response
           * operation carrying the same operation ID and the connected shared connection.
           */
          public void connected(SharedConnection connection)
               {
               SharedConnection connectedSharedConnection = null;
               synchronized(openMonitor)
                    {
                    if (opening == connection)
                         {
                         opened = connection;
                         opening = null;
                         connectedSharedConnection = opened;
                         }
                    }

               if (connectedSharedConnection != null)
                    {
                    List<ConnectOperation> copyReqs;
                    synchronized(listMonitor)
                         {
                         copyReqs = new LinkedList<ConnectOperation>(requests);
                         requests.clear();
                         }
                    for (ConnectOperation op2 : copyReqs)
                         {
                         OALOperation.State state = new OALOperation.State(core, null, op2.getState().getOperationID());
                         ConnectOperation op = new ConnectOperation(core, op2.connection, state, connectedSharedConnection);
                         core.process(op);
                         }
                    }
               }

          /**
           * Clears whichever slot holds this connection. Every waiting request is answered with
           * the closed connection as result, so it picks up that connection's failure.
           */
          public void closed(SharedConnection connection)
               {
               synchronized(openMonitor)
                    {
                    if (opened == connection)
                         opened = null;
                    if (opening == connection)
                         opening = null;
                    }

               List<ConnectOperation> copyReqs;
               synchronized(listMonitor)
                    {
                    copyReqs = new ArrayList<ConnectOperation>(requests);
                    requests.clear();
                    }
                    
               for (ConnectOperation op2 : copyReqs)
                    {
                    OALOperation.State state = new OALOperation.State(core, null, op2.getState().getOperationID());
                    ConnectOperation op = new ConnectOperation(core, op2.connection, state, connection);
                    core.process(op);
                    }
               }

          public boolean isOpened()
               {
               synchronized(openMonitor)
                    {
                    return opened != null;
                    }
               }

          /**
           * Returns true when the caller can treat the connection as ready. If nothing is opened,
           * the operation is registered; a second concurrent request returns false and waits for
           * replay. While time remains, an opened connection is attached and reported. Otherwise a
           * new connection is opened, and a failed open is retried every RETRY_INTERVAL. Example:
           * A and B arrive together; A opens, B returns false.
           */
          public boolean attach(ConnectOperation operation, SharedServer associatedServer, SharedServer relatedSharedServer, SharedConnection relatedSharedConnection)
               {
               synchronized(openMonitor)
                    {
                    if (opened == null)
                         {
                         synchronized(listMonitor)
                              {
                              if (operation != null)
                                   {
                                   // Re-adding the same operation does not count as a second
                                   // request.
                                   if (!requests.contains(operation))
                                        {
                                        requests.add(operation);
                                        if (requests.size() > 1)
                                             return false;
                                        }
                                   }
                              }
                         }
                    }
                    
               // The operation must be non-null here, and if its time has already run out, nothing
               // is opened.
               while (operation.getState().getTimeRemaining() > 0)
                    {
                    synchronized(openMonitor)
                         {
                         if (opened != null)
                              {
                              synchronized(listMonitor)
                                   {
                                   // An OAL connection is attached only once, even if it connects
                                   // again.
                                   if (operation.connection != null)
                                        {
                                        if (!connections.contains(operation.connection))
                                             {
                                             connections.add(operation.connection);
                                             connectionList.add(operation.connection);
                                             }
                                        }
                                   operation.result = opened;
                                   requests.remove(operation);
                                   }
                              return true;
                              }

                         if (DOF.Log.isLogTrace())
                              DOF.Log.message("SharedConnection", DOF.Log.Level.TRACE, "Starting " + config.getName());
                         try
                              {
                              operation.setException(null);
                              // The connection is stored in opening before the transport opens it,
                              // so connected can match it when the transport reports success.
                              opening = new SharedConnection(core, config, connData, credentialSet, associatedServer, relatedSharedServer,
                                                             relatedSharedConnection, operation);
                              core.getTransportManager().open(opening);
                              // A successful open ends the loop; success is then reported through
                              // connected, not here.
                              break;
                              }
                         catch (Exception e)
                              {
                              // Retry after the pause below
                              operation.setException(new DOFErrorException(263, e.toString(), e));
                              // After a failed open, the operation keeps error 263 carrying the
                              // cause in case the retries run out.
                              opening = null;
                              }
                         }

                    if (DOF.Log.isLogTrace())
                         DOF.Log.message("SharedConnection", DOF.Log.Level.TRACE, "Pausing " + RETRY_INTERVAL + "ms before retrying " + config.getName());
                    try { Thread.sleep(RETRY_INTERVAL); } catch (InterruptedException e) { }
                    }

               synchronized(openMonitor)
                    {
                    // Core says will not be synchronously finalized, so automatically finalize if group outside server
                    if (opening != null && 
                              credentialSet.credential != null && (relatedSharedServer != null || relatedSharedConnection != null) && config.getAddress() instanceof DOFGroupAddress)
                         {
                         try
                              {
                              Map<Short, ApplicationLayer> protos = new HashMap<Short, ApplicationLayer>();
                              // Group connections with explicit credentials and a related server
                              // or connection have their stack finalized here with application
                              // protocols 1 and 130. The method still returns false on this path.
                              ApplicationLayer app = (ApplicationLayer)opening.stack.factory.getApplication((short)1);
                              protos.put((short)1, app);
                              ApplicationLayer app2 = (ApplicationLayer)opening.stack.factory.getApplication((short)130);
                              protos.put((short)130, app2);
                              opening.stack.finalized((short)130, (short)0, protos);
                              }
                         catch (Exception e)
                              {
                              return false;
                              }
                         }
                    else if (opening != null && config.getConnectionType() == DOFConnection.Type.DATAGRAM_STATELESS)
                         {
                         Map<Short, ApplicationLayer> protos = new HashMap<Short, ApplicationLayer>();
                         // Stateless datagram connections to a non-unicast address are finalized
                         // with protocols 1 and 129 and reported ready at once. Unicast ones fall
                         // through to false.
                         if (config.getAddress().getAddressType() != DOFAddress.Type.UNICAST)
                              // Non-unicast: finalize the stack with the application protocols
                              {
                              ApplicationLayer app = (ApplicationLayer)opening.stack.factory.getApplication((short)1);
                              ApplicationLayer app2 = (ApplicationLayer)opening.stack.factory.getApplication((short)129);
                              protos.put((short)1, app);
                              protos.put((short)129, app2);
                              opening.stack.finalized(protos);
                              return true;
                              }
                         }

                    return false;
                    }
               }

          /**
           * Returns true when no OAL connection remains attached, or when the caller was never
           * attached. Example: attached {X, Y}; detaching X returns false, then detaching Y
           * disconnects the opened connection and returns true. With removeItem false, nothing is
           * removed.
           */
          public boolean detach(SharedConnection connection, OALConnection callingOALConnection, boolean removeItem)
               {
               SharedConnection disconnect = null;
               boolean disconnected;
               synchronized(listMonitor)
                    {
                    if (connections.contains(callingOALConnection))
                         {
                         if(removeItem)
                              {
                              connections.remove(callingOALConnection);
                              connectionList.remove(callingOALConnection);
                              if (connection != null)
                                   {
                                   // The caller's connect request is dropped as well, so it is not
                                   // replayed later.
                                   requests.remove(connection.operation);
                                   }
                              }
                         if (connections.size() == 0)
                              {
                              disconnect = opened;
                              requests.clear();
                              }
                         disconnected = connections.size() == 0;
                         }
                    else
                         {
                         disconnected = true;
                         }
                    }
               // The disconnect runs after listMonitor is released.
               if (disconnect != null)
                    {
                    disconnect.disconnect();
                    }
               return disconnected;
               }

          /**
           * Drops the failed request. If no other retry is already chosen, the first remaining
           * request with more than 1000 left of its time is picked, in HashSet iteration order,
           * which is undefined. A chosen request reruns CREATED under its own monitor; with none
           * chosen, the failed request's connection is disconnected.
           */
          public void notifyConnectFailure(ConnectOperation operation)
                 {
                 synchronized(listMonitor)
                     {
                     if (!requests.contains(operation))
                         return;

                     requests.remove(operation);
                     // Another request is already set to retry, so this failure does not start a
                     // new one.
                     if (nextAttempt != null && ! nextAttempt.equals(operation))
                          return;

                     for (ConnectOperation req : requests)
                         {
                          if (req.getTimeRemaining() > 1000)
                               {
                               nextAttempt = req;
                               break;
                               }
                          }
                     }
                 if (nextAttempt != null)
                      {
                       synchronized(nextAttempt)
                            {
                             nextAttempt.update(OALOperation.UpdateType.CREATED, nextAttempt);
                            }
                      }
                 else
                      {
                       operation.poolDisconnect();
                      }
                }

          /**
           * True only when this operation is waiting together with at least one other request.
           */
          public boolean containsPendingConnect(ConnectOperation operation)
                {
                synchronized(listMonitor)
                     {
                     if (requests.contains(operation) && requests.size() > 1)
                          {
                          return true;
                          }
                     return false;
                     }
                }

          }

     public Credentials getCredential()
          {
          return credentialSet.credential;
          }

     public void setCredential(Credentials credential)
          {
          this.credentialSet.credential = credential;
          }

     public void setPeerCredential(Identification identification)
          {
          this.peerCredentials = identification;
          }

     /**
      * The order is: the explicit client credential, then the associated server's credentials for
      * the domain, then the server's credential assigner, then null. An exception from
      * getServerCredentials means the server is not an authentication server, and the assigner is
      * tried next.
      */
     public Credentials getCredential(DOFObjectID.Domain forDomain)
          {
          // Explicitly configured client credentials
          if (credentialSet.credential != null)
               return credentialSet.credential;  // client (though also could be used for peer-to-peer)

          // Both Credential Assigner and Decryption Server responsibilities require explicit knowledge of the domain
          // hence the Domain in the method signature
          if (associatedSharedServer != null)
               {
               // Authentication Server Credentials
               try
                    {
                    Credentials serverCreds = associatedSharedServer.getServerCredentials(forDomain);
                    if (serverCreds != null)
                         return serverCreds; // auth server
                    }
               catch (Exception e)    // not authentication server
                    {
                    }

               // Credential Assigner Credentials (configured implicitly for server)
               DOFCredentialsAssigner assigner = ((SharedServer.Config)associatedSharedServer.getConfig()).getCredentialAssigner();
               if (assigner != null)
                    {
                    DOFCredentials result = assigner.getCredentials(forDomain);
                    if (result != null)
                         return core.globalFactory.getInternalCredentials(result);
                    }
               }
          return null;  // Nothing available for the given domain
          }

     /**
      * Config base type that holds the audit listener. equals and hashCode use only the listener
      * and the exact runtime class.
      */
     public static class Config
          {
          protected DOFAuditListener auditListener;

          @Override
          public int hashCode()
               {
               final int prime = 31;
               int result = 1;
               result = prime * result + ((auditListener == null) ? 0 : auditListener.hashCode());
               return result;
               }

          @Override
          public boolean equals(Object obj)
               {
               if (this == obj)
                    return true;
               if (obj == null)
                    return false;
               if (getClass() != obj.getClass())
                    return false;
               Config other = (Config)obj;
               if (auditListener == null)
                    {
                    if (other.auditListener != null)
                         return false;
                    }
               else if (!auditListener.equals(other.auditListener))
                    return false;
               return true;
               }

          DOFAuditListener getAuditListener()
               {
               return auditListener;
               }

          }

     public DOFAuditListener getAuditListener()
          {
          // The config is cast to SharedConnection.Config, so every config used here must extend
          // it.
          return ((SharedConnection.Config)getConfig()).getAuditListener();
          }

     /**
      * -1 means unset. Guarded by enpPortMonitor.
      */
     private int enpPort = -1;
     private final Object enpPortMonitor = new Object();
     public int getENPPort()
          {
          synchronized (enpPortMonitor)
               {
               return enpPort;
               }
          }

     public void setENPPort(int port)
          {
          synchronized (enpPortMonitor)
               {
               // Only the first port set is kept. Example: setting 5000 and then 6000 leaves 5000.
               if (enpPort == -1)
                    {
                    enpPort = port;
                    }
               }
          }

     /**
      * Without an authentication layer there is no tunnelling. The stack must be set before this
      * is called.
      */
     public boolean canTunnel(DomainStore.DomainAlias domainAlias)
          {
          if (stack.getAuthenticationLayer() == null)
               return false;
          return stack.getAuthenticationLayer().canTunnel(domainAlias);
          }

     /**
      * Sent on the core's thread pool. It does nothing without an EPP on the stack, and any
      * failure while sending is dropped.
      */
     void poolSendSourceFound(final OperationID opID, final OALSecurityScope opScope, final OALSecurityScope remoteScope)
          {
          getCore().getThreadPool().submit(new AsyncRunnable()
          {
          @Override
          public void run()
               {
               try
                    {
                    EPP epp = getStack().getEPP();
                    if (epp != null)
                         {
                         epp.sendSourceFound(opID, opScope, remoteScope);
                         }
                    }
               catch (Exception e)
                    {
                    }
               }

          @Override
          public String getName()
              {
              return getCore().getName() + "-poolSendSourceFound";
              }
          });
          }

     /**
      * Resends every interest the router associates with this connection, on the pool. With no
      * channel, each goes through the instance process, which applies the termination,
      * forwardability and send-filter checks. With a channel, the static process runs against that
      * channel and skips those checks. Processing failures only skip that interest.
      */
     void poolSendInterest(final OAPRouter oapRouter, final OALChannel channel)
          {
          oapRouter.getCore().getThreadPool().submit(new AsyncRunnable()
               {
               @Override
               public void run()
                    {
                    List<InterestOperation> iops = oapRouter.routeData.interests(SharedConnection.this);
                    for (InterestOperation op : iops)
                         {
                         if (channel == null)
                              {
                              try
                                   {
                                   process(op);
                                   }
                              catch (OALOperation.ProcessException pe)
                                   {
                                   continue;
                                   }
                              }
                         else
                              {
                              try
                                   {
                                   process(channel, SharedConnection.this, op);
                                   }
                              catch (OALOperation.ProcessException pe)
                                   {
                                   continue;
                                   }
                              }
                         }
                    }

               @Override
               public String getName()
                   {
                   return oapRouter.getCore().getName() + "-poolSendInterest";
                   }
               });
          }

     /**
      * Runnable that processes one operation queue; a processing failure ends the run.
      */
     private static class AsyncProcessQueue extends AsyncRunnable
          {
          private final OALOperation.Queue queue;

          AsyncProcessQueue(OALOperation.Queue queue)
               {
               this.queue = queue;
               }

          @Override
          public String getName()
          {
          return "AsyncProcessQueue";
          }

          @Override
          public void run()
               {
               try
                    {
                    queue.process();
                    }
               catch (OALOperation.ProcessException e)
                    {
                    return;
                    }
               }
          }

     /**
      * Reacts when a configured domain stops being connected. Ownership domains from
      * checkASConnection terminate the connection; domains added through addDomain only drop the
      * TRP router's validated processor for the domain.
      */
     private static final class ConfiguredDomainListener implements DOFDomain.StateListener
          {
          private final SharedConnection sharedConnection;
          private final boolean isTerminateIfNoRoute;

          public ConfiguredDomainListener(SharedConnection sharedConnection, boolean isTerminateIfNoRoute)
               {
               this.sharedConnection = sharedConnection;
               this.isTerminateIfNoRoute = isTerminateIfNoRoute;
               }

          @Override
          public void stateChanged(DOFDomain domain, DOFDomain.State state)
               {
               if (!state.isConnected() && isTerminateIfNoRoute)
                    {
                    sharedConnection.terminate(new AuthenticationException(400, "Domain Validation Failed"));
                    }
               else if (!state.isConnected())
                    {
                    ((TRPRouter)sharedConnection.core.getRouter(TRPRouter.class)).removeValidatedProcessor(sharedConnection, state.getCredentials().getDomainID());
                    }
               }

          /**
           * Removal of a domain needs no action here.
           */
          @Override
          public void removed(DOFDomain domain, DOFException e)
               {

               }
          }
     }
