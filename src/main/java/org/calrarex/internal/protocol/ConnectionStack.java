package org.calrarex.internal.protocol;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import org.calrarex.internal.core.ExtendPermissionTaskQueue;
import org.calrarex.internal.core.ImmutableList;
import org.calrarex.internal.core.OALBridge;
import org.calrarex.internal.core.OALConnection;
import org.calrarex.internal.core.OALCore;
import org.calrarex.internal.core.OALNode;
import org.calrarex.internal.core.OALOperation;
import org.calrarex.internal.core.OALProtocolNegotiator;
import org.calrarex.internal.core.OALServer;
import org.calrarex.internal.core.Resource;
import org.calrarex.internal.core.Router;
import org.calrarex.internal.core.SharedConnection;
import org.calrarex.internal.core.SharedServer;
import org.calrarex.internal.protocol.enp.ENP;
import org.calrarex.internal.protocol.epp.EPP;
import org.calrarex.internal.protocol.esp.ESP;
import org.calrarex.internal.protocol.oap.CancelOperation;
import org.calrarex.internal.protocol.oap.OAPRouter;
import org.calrarex.internal.protocol.security.credentials.Credentials;
import org.calrarex.internal.protocol.sgmp.SGMP;
import org.calrarex.internal.protocol.tep.TEP;
import org.calrarex.internal.util.AsyncRunnable;
import org.calrarex.internal.util.BufferedPacket;
import org.calrarex.internal.util.ConditionWaiter;
import org.calrarex.internal.util.NameableRunnable;
import org.calrarex.internal.util.TaskQueue;
import org.calrarex.internal.util.ThreadPool;
import org.calrarex.internal.util.WaitCondition;
import org.calrarex.oal.DOF;
import org.calrarex.oal.DOFAddress;
import org.calrarex.oal.DOFAuditListener;
import org.calrarex.oal.DOFConnection;
import org.calrarex.oal.DOFConnectionStack;
import org.calrarex.oal.DOFErrorException;
import org.calrarex.oal.DOFException;
import org.calrarex.oal.DOFGroupAddress;
import org.calrarex.oal.DOFObjectID;
import org.calrarex.oal.DOFProtocolFactory;
import org.calrarex.oal.DOFRequest;
import org.calrarex.oal.DOFServer;

/**
 * This class is responsible for defining and managing the connection
 * stack. The connection stack is the foundation for how we process
 * connections.
 * <p>
 * All connections are either Inbound (from remote peers)
 * or Outbound (to remote peers).
 */
public class ConnectionStack implements DOFConnectionStack {

  /**
   * Bounds how long sendDatagramQuery waits for addDatagramQueryResponse to deliver the
   * responder's app list before it gives up and returns what it has.
   */
  private static final int TIMEOUT = 30 * 1000; // 30 seconds

  /**
   * Negotiation state kept only by stateful stacks, which are outbound stacks and streaming
   * connection stacks; a null state field is how every handler tells the stateless path apart.
   */
  public static class State {
    public volatile boolean           isVersionNegotiated      = false;
    public volatile boolean           isVersionNegotiationStarted = false; // because of possible race conditions. the other side might initiate sending ENP of 0x81 because of receiving a packet with starting with 0x81, even though i haven't sent it to them yet.
    /**
     * Set by finalized(authID, ...) when an authentication app is chosen; Periodic treats any
     * value other than -1 as progress and stops the negotiation timeout.
     */
    protected volatile short          authid                   = -1;
    /**
     * Stored by securing and returned by getSecurityMode for stateful stacks.
     */
    public volatile SecurityModeLayer securityMode             = null;
    public volatile int               ssid                     = -1;
    public volatile boolean           isSSIDFromAS             = false;
  }

  // High level core interface
  public final OALCore core;
  // Transport manager: TCP/UDP, etc
  public final TransportManager tm;
  // Which connection are we associated with?
  public final SharedConnection sharedConnection;
  /**
   * Cache filled by getActualSharedConnection once a matching connection is found, so later calls
   * skip the search over the core's connections.
   */
  private volatile SharedConnection actualSharedConnection; // for datagram connections
  /**
   * Cache for getActualSharedServer; it falls back to sharedServer itself when no related server
   * is found.
   */
  private volatile SharedServer actualSharedServer;
  // Set for server stacks and inbound datagram connections
  public final SharedServer sharedServer;
  // Standard/Interface Protocol Factory
  public final DOFProtocolFactory factory;
  public final OALProtocolNegotiator negotiator;
  /**
   * Both maps are keyed by ssid, and each list holds connections newest first because register
   * inserts at index 0; ssidMapAS takes registrations with as set to true.
   */
  private final Map<Integer, List<SharedConnection>> ssidMapLocal = new HashMap<Integer, List<SharedConnection>>();
  private final Map<Integer, List<SharedConnection>> ssidMapAS = new HashMap<Integer, List<SharedConnection>>();

  public final DOFConnection.Direction direction;
  public final boolean isOutbound;
  public final boolean isInbound;
  public final boolean isStreaming;
  public final boolean isDatagram;

  public OALBridge bridge;
  /**
   * Set by setReceivedNoOp; getRouters adds the core OAP router to a stateless inbound stack once
   * this is true.
   */
  private boolean receivedNoOp = false;

  // Negotiation state; null for stateless stacks.
  public final State state;
  /**
   * Stack-level ids used by the stateless path: getAuthenticationLayer and getSecurityModeLayer
   * look up stateless apps by these keys, and securing does nothing for stateless stacks while
   * securityMode is still -1.
   */
  private volatile short authid = -1;
  private volatile short securityMode = -1;

  /**
   * Every layer passed to enable; Periodic runs each of them on a snapshot and destroy calls
   * destroy on each.
   */
  private final List<ProtocolLayer> runnables = new ArrayList<ProtocolLayer>();
  private final ENPHandler  enpHandler;
  private final EPPHandler  eppHandler;
  private final ESPHandler<ESP> espHandler;
  private final AppHandler  appHandler;

  /**
   * Receive and send tasks for this stack are submitted here; statQueue carries the traffic
   * counter updates so the Receiver and Sender do not update statistics themselves.
   */
  private final TaskQueue receiveQueue;
  private final TaskQueue sendQueue;
  private final TaskQueue statQueue;
  private final ExtendPermissionTaskQueue extendQueue;

  private final Object destroyMonitor = new Object();
  /**
   * Written under destroyMonitor so only the first destroy call tears the stack down.
   */
  private volatile boolean isDestroyed = false;
  /**
   * Both stamps start at construction time, so a new stack does not look silent;
   * processInboundPacket and processOutboundPacket refresh them.
   */
  private final AtomicLong lastReceiveTS = new AtomicLong( System.currentTimeMillis() );
  private final AtomicLong lastSendTS = new AtomicLong( System.currentTimeMillis() );
  private final String name;
  /**
   * -1 means no ENP port; sendDatagramQuery uses it only to log whether the query is in-session.
   */
  private volatile int enpPort = -1;
  /**
   * ENP port to connection mapping filled by addENPPortConnection and read by
   * finalizeENPPortConnection.
   */
  private final Map<Integer, SharedConnection> enpPortConnectionMap = new HashMap<Integer, SharedConnection>();
  /**
   * App ids delivered by addDatagramQueryResponse and drained by sendDatagramQuery; it is also the
   * monitor that both sides use.
   */
  private final List<Short> receiveQueryPackets = new ArrayList<Short>();
  private volatile byte[] keyState = null;
  /**
   * Start of the window checked by Periodic; reset by init, so the ten-second negotiation limit
   * counts from initialisation rather than construction.
   */
  private final AtomicLong connectTime = new AtomicLong(System.currentTimeMillis());
  final AtomicInteger enpPropose;
  final AtomicInteger eppPropose;
  /**
   * Set by setSecureSID and used by sendDatagramQuery when creating the operation id.
   */
  private volatile DOFObjectID.Source secureSID = null;

  /**
   * Minimal outbound streaming stack without queues or negotiation state.
   *
   * @param core
   * @param sharedConnection
   */
  protected ConnectionStack(final OALCore core, final SharedConnection sharedConnection)
  {
    // Builds a stateless shape with no transport manager, no queues and no factory; the ENP and
    // EPP handlers therefore get empty version lists, because they only query the factory when
    // state is non-null.
    this.core = core;
    this.tm = null;
    this.sharedServer = null;
    this.sharedConnection = sharedConnection;
    this.name = null;
    this.direction = DOFConnection.Direction.OUTBOUND;
    this.isOutbound = true;
    this.isInbound = false;
    this.isStreaming = true;
    this.isDatagram = false;
    this.factory = null;
    this.negotiator = null;
    this.bridge = OALBridge.getPassThroughBridge( core );
    this.receiveQueue = null;
    this.sendQueue = null;
    this.statQueue = null;
    this.state = null;
    this.extendQueue = null;
    this.enpHandler = new ENPHandler( this );
    this.eppHandler = new EPPHandler( this );
    this.espHandler = new ESPHandler<>();
    this.appHandler = new AppHandler();
    enpPropose = new AtomicInteger();
    eppPropose = new AtomicInteger();
  }

  /**
   * Connection stack.
   *
   * @param sharedConnection
   * @param isOutbound
   *
   * @throws EPSException
   */
  public ConnectionStack( final SharedConnection sharedConnection, final boolean isOutbound )
      throws EPSException
  {
    // Connection stack for a configured connection; the direction flag and the connection type
    // decide whether the stack is stateful.
    this.core = sharedConnection.getCore();
    this.tm = core.getTransportManager();
    this.sharedServer = null;
    this.sharedConnection = sharedConnection;
    this.name = sharedConnection.getConfig().getName();
    this.direction = isOutbound ? DOFConnection.Direction.OUTBOUND : DOFConnection.Direction.INBOUND;
    this.isOutbound = isOutbound;
    this.isInbound = !this.isOutbound;
    this.isStreaming = ( this.sharedConnection.getConfig().getConnectionType() == DOFConnection.Type.STREAM );
    this.isDatagram = !this.isStreaming;
    this.factory = this.sharedConnection.getCore().getProtocolFactory();
    this.negotiator = core.globalFactory.getOALProtocolNegotiator( this.sharedConnection.getConfig().getProtocolNegotiator() );
    this.bridge = sharedConnection.getBridge();
    this.receiveQueue = new TaskQueue( ThreadPool.getShared() );
    this.sendQueue = new TaskQueue( ThreadPool.getShared() );
    this.statQueue = new TaskQueue( ThreadPool.getShared() );
    // Only outbound stacks and streaming stacks keep negotiation state; an inbound datagram
    // connection built here is stateless.
    this.state = ( this.isOutbound || this.isStreaming ) ? new State() : null;
    this.enpHandler = new ENPHandler( this );
    this.eppHandler = new EPPHandler( this );
    this.espHandler = new ESPHandler<>();
    this.appHandler = new AppHandler();
    this.extendQueue = new ExtendPermissionTaskQueue( core.getAuthThreadPool() );
    enpPropose = new AtomicInteger();
    eppPropose = new AtomicInteger();
  }

  /**
   * Server start stack.
   *
   * @param sharedServer
   * @throws EPSException
   */
  public ConnectionStack( final SharedServer sharedServer )
      throws EPSException
  {
    // Listening-server stack: inbound, stateless, with no connection and no extend queue; the
    // receive and send queues run on the core's thread pool rather than the shared pool.
    this.core = sharedServer.getCore();
    this.tm = core.getTransportManager();
    this.sharedServer = sharedServer;
    this.sharedConnection = null;
    this.name = sharedServer.getConfig().getName();
    this.direction = DOFConnection.Direction.INBOUND;
    this.isOutbound = false;
    this.isInbound = !this.isOutbound;
    this.isStreaming = ( this.sharedServer.getConfig().getServerType() == DOFServer.Type.STREAM );
    this.isDatagram = !this.isStreaming;
    this.factory = this.core.getProtocolFactory();
    this.negotiator = core.globalFactory.getOALProtocolNegotiator( this.sharedServer.getConfig().getProtocolNegotiator() );
    this.bridge = this.sharedServer.getBridge();
    // Handlers are created after state is assigned because ENPHandler and EPPHandler read
    // stack.state in their constructors to decide whether to load version lists.
    this.state = null;
    this.receiveQueue = new TaskQueue( this.core.getThreadPool() );
    this.sendQueue = new TaskQueue( this.core.getThreadPool() );
    this.statQueue = new TaskQueue( ThreadPool.getShared() );
    this.extendQueue = null;
    this.enpHandler = new ENPHandler( this );
    this.eppHandler = new EPPHandler( this );
    this.espHandler = new ESPHandler<>();
    this.appHandler = new AppHandler();
    enpPropose = new AtomicInteger();
    eppPropose = new AtomicInteger();
  }

  /**
   * Incoming datagram stack.
   *
   * @param sharedConnection
   * @param sharedServer
   * @throws EPSException
   */
  public ConnectionStack( final SharedConnection sharedConnection, final SharedServer sharedServer )
      throws EPSException
  {
    // Stack for a datagram peer seen by a server: bound to both the new connection and the server,
    // always inbound and stateless, so versions and apps are resolved per packet.
    this.core = sharedConnection.getCore();
    this.tm = core.getTransportManager();
    this.sharedServer = sharedServer;
    this.sharedConnection = sharedConnection;
    this.name = sharedConnection.getConfig().getName();
    this.direction = DOFConnection.Direction.INBOUND;
    this.isOutbound = false;
    this.isInbound = !this.isOutbound;
    this.isStreaming = ( this.sharedConnection.getConfig().getConnectionType() == DOFConnection.Type.STREAM );
    this.isDatagram = !this.isStreaming;
    this.factory = this.sharedConnection.getCore().getProtocolFactory();
    this.negotiator = this.core.globalFactory.getOALProtocolNegotiator( this.sharedConnection.getConfig().getProtocolNegotiator() );
    this.bridge = sharedConnection.getBridge();
    this.receiveQueue = new TaskQueue( this.core.getThreadPool() );
    this.sendQueue = new TaskQueue( this.core.getThreadPool() );
    this.statQueue = new TaskQueue( ThreadPool.getShared() );
    this.state = null;
    this.extendQueue = new ExtendPermissionTaskQueue( core.getAuthThreadPool() );
    this.enpHandler = new ENPHandler( this );
    this.eppHandler = new EPPHandler( this );
    this.espHandler = new ESPHandler<>();
    this.appHandler = new AppHandler();
    enpPropose = new AtomicInteger();
    eppPropose = new AtomicInteger();
  }

  /**
   * Destroy this connection stack. Make sure to call this to free up memory
   * instead of letting the GC handle it.
   */
  public void destroy()
  {
    // The check and set share one lock so concurrent destroy calls cannot both proceed; the
    // finalize override and shutdown both end up here.
    synchronized( destroyMonitor )
    {
      if( isDestroyed )
        return;

      isDestroyed = true;
    }
    if (sharedConnection != null)
    {
      sharedConnection.destroy();
    }

    // Copying and clearing under the lock, then destroying outside it, keeps layer teardown from
    // running while the runnables list is held, so Periodic and enable do not block on it.
    List<ProtocolLayer> snapshot;
    synchronized ( runnables )
    {
      snapshot = new ArrayList<>( runnables );
      runnables.clear();
    }
    for (ProtocolLayer layer : snapshot)
    {
      if (layer != null)
        layer.destroy();
    }

    // Queues are null on the minimal stack, hence the checks; the extend queue is stopped with 0
    // while the others get 1000.
    if( receiveQueue != null )
      receiveQueue.stop( 1000 );

    if( sendQueue != null )
      sendQueue.stop( 1000 );

    if( statQueue != null )
      statQueue.stop( 1000 );

    if( extendQueue != null )
      extendQueue.stop( 0 );

    appHandler.destroy();
    synchronized ( enpPortConnectionMap ) { enpPortConnectionMap.clear(); }

    eppHandler.destroy();

    enpHandler.destroy();
    espHandler.destroy();

    synchronized ( runnables ) { runnables.clear(); }

    synchronized ( ssidMapAS ) { ssidMapAS.clear(); }
    synchronized ( ssidMapLocal ) { ssidMapLocal.clear(); }
    synchronized ( receiveQueryPackets ) { receiveQueryPackets.clear(); }
  }

  /**
   * Shutdown this connection stack.
   */
  public void shutdown()
  {
    this.destroy();
  }

  /**
   * @return true if this connection is destroyed(destructed) completed.
   */
  public boolean isDestroyed()
  {
    // A stack also counts as destroyed once its connection is terminated, so error logging in
    // Receiver, Sender and the handlers stops even before destroy runs.
    if( this.isDestroyed )
      return true;

    if( sharedConnection != null && sharedConnection.isTerminated() )
      return true;

    return false;
  }

  /**
   * @return The DOFAuditListener used by this stack, or null if one does not exist.
   */
  DOFAuditListener getAuditListener()
  {
    // Connection listener first, server listener second, null for a stack with neither.
    if( sharedConnection != null )
      return sharedConnection.getAuditListener();

    if( sharedServer != null )
      return sharedServer.getAuditListener();

    return null;
  }

  /**
   * @return The actual SharedConnection for this stack.
   */
  public SharedConnection getActualSharedConnection()
  {
    // Streaming stacks always report their own connection; the search below is only for datagram
    // stacks, whose traffic may belong to a connection linked to this one.
    if( !isDatagram )
      return sharedConnection;

    if( actualSharedConnection != null )
      return actualSharedConnection;

    if( sharedConnection != null )
    {
      // Looks for an outbound connection whose related connection is this stack's connection, or
      // whose related connection belongs to this stack's server; a hit is cached.
      for( SharedConnection.Holder out : core.getOutboundConnections() )
      {
        SharedConnection son = out.getConnection();
        if( son == null )
          continue;

        final SharedConnection other = son.getRelatedConnection();
        if( other == null )
          continue;

        if( other.equals( sharedConnection ) )
        {
          actualSharedConnection = son;
          return actualSharedConnection;
        }
        else if( other.getRelatedServer() != null && other.getRelatedServer().equals( sharedServer ) )
        {
          actualSharedConnection = son;
          return actualSharedConnection;
        }
      }

      // If no related connection exists, return the stack's own connection.
      return sharedConnection;
    }
    else if( sharedServer != null )
    {
      // Server-side search: first an inbound connection associated with this server, then any
      // connection whose related server is this server or is related to it.
      for( SharedConnection connection : core.getInboundConnections() )
      {
        if( connection.getAssociatedServer().equals( sharedServer ) )
        {
          actualSharedConnection = connection;
          return actualSharedConnection;
        }
      }

      for( OALConnection son : core.getConnections() )
      {
        SharedConnection connection = core.resolve( son );
        if (connection == null)
          continue;

        final SharedServer server = connection.getRelatedServer();
        if( server != null )
        {
          if( server.equals( sharedServer ) )
          {
            actualSharedConnection = connection;
            return connection;
          }
          else if( server.getRelatedServer() != null && server.getRelatedServer().equals( sharedServer ) )
          {
            actualSharedConnection = connection;
            return connection;
          }
        }
      }
    }

    // Reached by a stack with neither connection nor server, or a server stack with no match;
    // nothing is cached in that case, so the next call searches again.
    return null;
  }

  TaskQueue getStatQueue()
  {
    return statQueue;
  }

  /**
   * @return The actual SharedServer for this stack.
   */
  public SharedServer getActualSharedServer()
  {
    // Returns the server whose related server is this stack's server, falling back to this server;
    // either result is cached, so the search runs at most once for a server stack.
    if( actualSharedServer != null )
      return actualSharedServer;

    if( sharedServer != null )
    {
      for( OALServer son : core.getServers() )
      {
        SharedServer s = core.resolve( son );
        if (s == null)
          continue;

        if( sharedServer.equals( s.getRelatedServer() ) )
        {
          actualSharedServer = s;
          return s;
        }
      }
      actualSharedServer = sharedServer;
      return sharedServer;
    }
    else
    {
      return null;
    }
  }

  public void setReceivedNoOp()
  {
    if( !receivedNoOp )
    {
      receivedNoOp = true;
    }
  }

  public boolean hasReceivedNoOp()
  {
    return receivedNoOp;
  }

  /**
   * Sends the preferred EPP and ENP versions on a streaming connection.
   *
   * @throws EPSException
   */
  private void send_version_negotiation()
      throws EPSException
  {
    if( !isStreaming )
      return;

    // Writes the first entry of the EPP version list and then the first entry of the ENP version
    // list; a stack with empty lists would fail here, so this is reached only for stateful
    // streaming stacks.
    final byte epp = eppHandler.versions.get( 0 );
    final byte enp = enpHandler.versions.get( 0 );
    final BufferedPacket opData = new BufferedPacket( 2, 2 );

    opData.putByte( epp );
    opData.putByte( enp );

    final PacketData data = new PacketData( null, opData, sharedConnection.getNode(), DOFRequest.Type.UNICAST );
    tm.send( data );
  }

  public void sendDatagramVersionDiscovery()
      throws EPSException
  {
    int timeout = 30000;

    // Discovery is for datagram stacks only, and it is skipped when the configured address is not
    // unicast.
    if (!isDatagram)
      return;

    final BufferedPacket opData = new BufferedPacket( 2, 2 );

    if( sharedConnection != null && sharedConnection.getConfig().getAddress().getAddressType() != DOFAddress.Type.UNICAST )
    {
      return;
    }
    else if( enpHandler.stateful != null && eppHandler.stateful != null && appHandler.stateful.isEmpty() )
    {
      // When ENP and EPP are both established but no app has been added, a 0x06 byte goes ahead of
      // the trailing 0x00, and a stateless datagram connection uses a zero operation timeout
      // instead of 30000.
      if( sharedConnection.getConfig().getAddress().getAddressType() != DOFAddress.Type.MULTICAST )
      {
        opData.putByte( 0x06 );
        if( sharedConnection.getConfig().getConnectionType() == DOFConnection.Type.DATAGRAM_STATELESS )
        {
          timeout = 0;
        }
      }
    }

    opData.putByte( 0x00 );

    // The request type follows the configured address type, defaulting to unicast.
    DOFRequest.Type rType = DOFRequest.Type.UNICAST;
    if( sharedConnection.getConfig().getAddress().getAddressType() == DOFAddress.Type.MULTICAST )
      rType = DOFRequest.Type.MULTICAST;
    else if( sharedConnection.getConfig().getAddress().getAddressType() == DOFAddress.Type.BROADCAST )
      rType = DOFRequest.Type.BROADCAST;
    final PacketData data = new PacketData( null, opData, sharedConnection.getNode(), rType );

    if( DOF.Log.isLogTrace() )
      DOF.Log.message( "ESP", DOF.Log.Level.TRACE, core.getName() + ": Sending OPEN (discovery), apps=[]" );


    // Sends through the lowest layer still missing: with no stateful ENP the packet goes straight
    // to the transport, with no stateful EPP it is wrapped by ENP, and with no stateful apps it is
    // wrapped by EPP as an ESP operation; with all three present nothing is sent.
    if( enpHandler.stateful == null )
    {
      data.opClass = ENP.class;
      tm.send( data );
    }
    else if( eppHandler.stateful == null )
    {
      data.enp = enpHandler.stateful;
      data.opClass = EPP.class;
      sendEnp( data );
    }
    else if( appHandler.stateful.isEmpty() )
    {
      data.enp = enpHandler.stateful;
      data.epp = eppHandler.stateful;
      data.appVersion = 0;
      data.opState = new OALOperation.State( core, null, core.createOperationID(), timeout );
      data.opClass = ESP.class;
      sendEpp( data );
    }
  }

  public List<Short> sendDatagramQuery()
      throws EPSException
  {
    // Payload is a 0x00 byte followed by an app count of zero in compressed form.
    final BufferedPacket opData = new BufferedPacket( 4, 4 );
    opData.putByte( 0x00 );

    /* appCount */
    opData.putCompressedShort( (short) 0 );

    // The operation id is built from the secure source ID and the operation requires no security,
    // so the query can go out before security is in place.
    final OALOperation.State state = new OALOperation.State( core, null, core.createOperationID( getSecureSID() ), 30000, OALOperation.State.RequiredSecurity.NONE );
    final PacketData data = new PacketData( state, opData, sharedConnection.getNode(), DOFRequest.Type.UNICAST );

    if( DOF.Log.isLogTrace() )
      DOF.Log.message( "ESP", DOF.Log.Level.TRACE, core.getName() + ": Sending QUERY " + ( ( enpPort != -1 ) ? "in-session" : "out-of-session" ) );

    // Only stateful stacks pin the packet to their negotiated ENP and EPP; stateless stacks leave
    // them null so the handlers pick the default version.
    data.enp = ( this.state != null ) ? enpHandler.stateful : null;
    data.epp = ( this.state != null ) ? eppHandler.stateful : null;
    data.appVersion = 0;

    sendEpp( data );

    List<Short> results = null;
    // Waits on receiveQueryPackets, the same object addDatagramQueryResponse locks and notifies,
    // for up to TIMEOUT; on a timeout it logs and returns whatever has arrived, which may be an
    // empty list.
    synchronized( receiveQueryPackets )
    {
      if( !ConditionWaiter.waitForCondition( new DatagramQueryWaiter(), receiveQueryPackets, TIMEOUT ) )
      {
        // Timed out.
        if( DOF.Log.isLogError() )
          DOF.Log.message( "ConnectionStack", DOF.Log.Level.ERROR, core.getName() + ": DatagramQuery timed out waiting for response." );
      }

      // Copies and clears the buffer under the lock so each call returns only the responses
      // received for it and the next query starts empty.
      results = new ArrayList<Short>(receiveQueryPackets);
      receiveQueryPackets.clear();
    }

    return results;
  }

  /**
   * Condition for sendDatagramQuery: done as soon as at least one app id has been delivered.
   */
  private class DatagramQueryWaiter implements WaitCondition
  {

    @Override
    public boolean isDoneWaiting()
    {
      synchronized (receiveQueryPackets)
      {
        return receiveQueryPackets.size() > 0;
      }
    }

  }

  /**
   * Initialize connection
   */
  public void init() throws EPSException
  {
    // Restarts the negotiation clock that Periodic checks against its ten-second limit.
    resetConnectTime();

    try
    {
      // Only stateful outbound stacks start negotiation: streaming ones send their preferred
      // versions and datagram ones send discovery; inbound stacks wait for the peer's packet in
      // Receiver.
      if( isStreaming && state != null && isOutbound )
      {
        send_version_negotiation();
      }
      if( isDatagram && state != null && isOutbound )
      {
        sendDatagramVersionDiscovery();
      }
    }
    catch( Exception e )
    {
      if( DOF.Log.isLogError() )
        DOF.Log.message( Resource.NLP, DOF.Log.Level.ERROR, ( Resource.UnableToSendVersionNegotiation + ". " + Resource.Error ), e );
    }

    // Send failures above are logged, not thrown, so a server stack is marked started even if
    // nothing could be sent.
    if( sharedServer != null )
      sharedServer.setStarted( true );
  }

  public void securing(SecurityModeLayer securityMode)
  {
    // For a stateless stack this only swaps in the security layer under the stack's securityMode
    // key and marks the connection connected, and does even that only when setSecurityMode has
    // supplied an id.
    if( state == null )
    {
      // stateless
      if( this.securityMode > -1 )
      {
        appHandler.replaceAppModeStateless( securityMode );
        if( sharedConnection != null )
          sharedConnection.setConnected( true );
      }

      return;
    }

    // Stateful
    eppHandler.setSecureModeLayer( securityMode );
    state.securityMode = securityMode;

    // An unconnected datagram connection must confirm the responder offers app 1 before the
    // session continues; an absent app 1 ends the connection with a protocol error.
    if( ( sharedConnection.getConfig().getConnectionType() == DOFConnection.Type.DATAGRAM
          || sharedConnection.getConfig().getConnectionType() == DOFConnection.Type.DATAGRAM_STATELESS )
        && !sharedConnection.getState().isConnected() )
    {
      // Datagram in-session query (but not if the connection is already established.)
      boolean isOAPAdded = false;
      try
      {
        final List<Short> apps = sendDatagramQuery();
        if( apps.contains( (short) 1 ) )
        {
          // Add OAP.
          final ApplicationLayer oap = factory.getApplication( (short) 1 );
          appHandler.addAppStateful( (short) 1, oap );
          isOAPAdded = true;

          // Cancel safely
          final OALOperation.State state = new OALOperation.State( core, null, core.createOperationID(), 0 );
          new CancelOperation( state, getTEP().getOutboundScope() ).process( sharedConnection );
        }
        else
        {
          // Terminate session
          final DOFException xdx = new DOFErrorException( 261, "OAP protocol not negotiated with responder." );
          endConnection( xdx );
          return;
        }
      }
      catch( Exception e )
      {
        // Terminate session, unless OAP was added and only the cancel failed.
        if( !isOAPAdded )
        {
          endConnection( new DOFErrorException( 261, "OAP protocol not negotiated with responder.", e ) );
          return;
        }
      }
    }

    // Adopts only the pending security-mode apps; the remaining pending apps wait for
    // finalized(SecurityModeLayer).
    appHandler.adoptPendingStateful_AppSecurityMode();
  }

  public void finalized( SecurityModeLayer securityMode )
  {
    // Second half of the security handshake: adopts the remaining pending apps, drops the pending
    // map so addAppPending returns false from now on, and marks the stack negotiated and
    // connected.
    if( state == null )
      return;

    appHandler.adoptPendingStateful_AppOther();
    appHandler.setPending( null );
    state.isVersionNegotiated = true;
    sharedConnection.setConnected( true );
  }

  @Override
  protected void finalize() throws Throwable
  {
    try
    {
      // Routes garbage collection through destroy; the isDestroyed flag makes this a no-op if
      // destroy already ran.
      destroy();
    }
    finally
    {
      super.finalize();
    }
  }

  @SuppressWarnings("unchecked")
  public void finalized( final Map<Short, ApplicationLayer> applications )
  {
    // Stateless stacks just mark the connection connected and ignore the map.
    if( state == null )
    {
      sharedConnection.setConnected( true );
      return;
    }

    appHandler.setPending( null );
    state.isVersionNegotiated = true;

    synchronized ( applications )
    {
      if( applications != null && !applications.isEmpty() )
      {
        // Only the keys are used: each app id gets a fresh instance from the factory, and a
        // failure for one id is logged without stopping the others.
        for( Short appid : applications.keySet() )
        {
          try
          {
            ApplicationLayer app = factory.getApplication(appid);
            if( app != null )
            {
              appHandler.addAppStateful( appid, app );
            }
          }
          catch( EPSException e )
          {
            if( DOF.Log.isLogWarn() )
              DOF.Log.message( Resource.ConnectionStack, DOF.Log.Level.WARN, "Error finalizing connection", e );
          }
        }
      }
    }

    sharedConnection.setConnected( true );
  }

  @SuppressWarnings("unchecked")
  public void finalized( short authID, short securityAppID, final Map<Short, ApplicationLayer> applications )
  {
    if( state == null )
      return;

    // An authentication app id above zero splits setup into stages: security and auth layers are
    // added now and the rest become pending for securing and finalized(SecurityModeLayer).
    if ( authID > 0 )
    {
      // Recording the auth id here stops Periodic's version-negotiation timeout, since that check
      // requires authid to still be -1.
      state.authid = authID;
      ApplicationLayer securityApp = null;
      SecurityModeLayer securityLayer = null;
      ApplicationLayer authApp = null;

      if (securityAppID > 0)
      {
        securityApp = applications.get( securityAppID );
        try
        {
          // A security app of the wrong type fails the cast, lands in the catch and ends the
          // connection before anything else is added.
          securityLayer = (SecurityModeLayer) securityApp;
          applications.remove( securityAppID );
          appHandler.addAppStateful( securityAppID, securityLayer );
        }
        catch( Exception e )
        {
          if( DOF.Log.isLogWarn() )
            DOF.Log.message( Resource.ConnectionStack, DOF.Log.Level.WARN, "closing. Error finalizing secure connection: " + e );

          // Cancelled connection
          final DOFException xdx = new DOFErrorException( 256, "Failure to create stack.", e );
          endConnection( xdx );
          return;
        }
      }

      authApp = applications.get( authID );
      try
      {
        // Pre-add keep-alive
        ApplicationLayer keepAlive = factory.getApplication( (short) 129 );
        // App 129 is added from the factory before the auth app, and the auth and security entries
        // are removed from the map so that only the remaining apps become pending.
        appHandler.addAppStateful( (short) 129, keepAlive );

        applications.remove( authID );
        AuthenticationLayer authLayer = (AuthenticationLayer)authApp;
        // The auth layer is initialised with the security layer found above, which stays null when
        // securityAppID is not positive.
        appHandler.addAppModeStateful( authID, authLayer, securityLayer );
        // The map passed in becomes the pending map itself, so later addAppPending and
        // removeAppPending calls change the caller's map.
        appHandler.setPending( applications );
      }
      catch (Exception e)
      {
        DOF.Log.message( Resource.ConnectionStack, DOF.Log.Level.WARN, "closing. finalize() exception", e );
        final DOFException xdx = new DOFErrorException( 256, "Failure to create stack.", e );
        endConnection( xdx );
      }
    }
    else
    {
      // Without authentication every app is added at once; an empty map still gets app 129 so the
      // stack never ends up with no app.
      synchronized( appHandler.monitor )
      {
        if( applications.isEmpty() )
        {
          // Add keep-alive
          ApplicationLayer keepAlive = factory.getApplication( (short) 129 );
          applications.put( (short) 129, keepAlive );
        }
        appHandler.addAppsStateful( applications );
      }

      // Unlike the authenticated path, this path marks negotiation complete and the connection
      // connected straight away.
      state.isVersionNegotiated = true;
      sharedConnection.setConnected( true );
    }
  }

  public void resetConnectTime()
  {
    connectTime.set( System.currentTimeMillis() );
  }

  public void setAuthID( final short authID )
  {
    this.authid = authID;
  }

  public void setSecurityMode( final short securityMode )
  {
    this.securityMode = securityMode;
  }

  /**
   * Returns the live map; callers reading it after this returns are outside the lock.
   */
  public Map<Integer, List<SharedConnection>> getSSIDMap(boolean as)
  {
    if (as)
    {
      synchronized( ssidMapAS ) { return ssidMapAS; }
    }
    else
    {
      synchronized( ssidMapLocal ) { return ssidMapLocal; }
    }
  }

  /**
   * A connection already in the list is not added twice; a new one goes to the front so lookups
   * see the newest connection first.
   */
  public void register( int ssid, SharedConnection sharedConn, boolean as )
  {
    if (as)
    {
      synchronized( ssidMapAS )
      {
        List<SharedConnection> listSharedConn = ssidMapAS.get( ssid );
        if (listSharedConn != null)
        {
          if (!listSharedConn.contains( sharedConn ))
            listSharedConn.add( 0, sharedConn ); // last one is first one now. Why? to get the most recent one instead of a dead one.
        }
        else
        {
          listSharedConn = new ArrayList<SharedConnection>();
          listSharedConn.add( sharedConn );
          if (ssidMapAS.containsKey( ssid ) )
            ssidMapAS.remove( ssid );

          ssidMapAS.put( ssid, listSharedConn );
        }
      }
    }
    else
    {
      synchronized( ssidMapLocal )
      {
        List<SharedConnection> listSharedConn = ssidMapLocal.get(ssid);
        if (listSharedConn != null)
        {
          if (!listSharedConn.contains( sharedConn ))
            listSharedConn.add( 0, sharedConn ); // last one is first one now. Why? to get the most recent one instead of a dead one.
        }
        else
        {
          listSharedConn = new ArrayList<SharedConnection>();
          listSharedConn.add( sharedConn );
          ssidMapLocal.put( ssid, listSharedConn );
        }
      }
    }
  }

  /**
   * Cleans both maps for the ssid. A null connection removes the key outright; for a list of one,
   * the key is removed only if that one is sharedConn; for a longer list just sharedConn is
   * removed. Example: ssid 5 maps to [A, B]; unregister(5, A) leaves [B], and a second
   * unregister(5, B) removes ssid 5.
   */
  public void unregister( int ssid, SharedConnection sharedConn )
  {
    synchronized( ssidMapAS )
    {
      List<SharedConnection> listSharedConn = ssidMapAS.get( ssid );
      // A null connection drops every entry for the ssid, and so does a list holding only this connection.
      if (sharedConn == null || (listSharedConn != null && listSharedConn.size() == 1 && listSharedConn.contains( sharedConn )))
        ssidMapAS.remove( ssid );
      else if (listSharedConn != null && listSharedConn.size() > 1)
        listSharedConn.remove( sharedConn );
    }
    synchronized( ssidMapLocal )
    {
      List<SharedConnection> listSharedConn = ssidMapLocal.get( ssid );
      if (sharedConn == null || (listSharedConn != null && listSharedConn.size() == 1 && listSharedConn.contains( sharedConn )))
        ssidMapLocal.remove( ssid );
      else if (listSharedConn != null && listSharedConn.size() > 1)
        listSharedConn.remove( sharedConn );
    }
  }

  public void setKeyState(byte[] state)
  {
    this.keyState = state;
  }

  public byte[] getKeyState()
  {
    return this.keyState;
  }

  public void closeSession()
    throws EPSException
  {
    // need creates the ESP layer if none exists yet, so closing can create an ESP instance just to
    // close it.
    ESP esp = espHandler.need();
    if (esp != null)
    {
      esp.closeConnection();
    }
  }

  public void processInboundPacket( PacketData pData )
  {
    // The stamp and the hand-off happen under one lock so concurrent arrivals record and dispatch
    // in the same order.
    synchronized( receiveMonitor )
    {
      lastReceiveTS.set( OALCore.currentTimeMillis() );
      Receiver nRun = new Receiver( this, pData );
      // A connection that does not handle packets asynchronously gets the Receiver through
      // AsyncRunnable.wrap on the calling thread instead of the receive queue.
      if( sharedConnection != null && sharedConnection.connection != null && !sharedConnection.connection.isHandleAsync() )
        AsyncRunnable.wrap( nRun ).run();
      else
        receiveQueue.submit( nRun );
    }
  }

  public long getLastReceiveTS()
  {
    return lastReceiveTS.get();
  }

  public void setLastReceiveTS()
  {
    lastReceiveTS.set( OALCore.currentTimeMillis() );
  }

  public long getLastSendTS()
  {
    return lastSendTS.get();
  }

  public void processOutboundPacket( PacketData pData )
  {
    synchronized( sendMonitor )
    {
      // The send stamp marks when the packet was queued, not when Sender finishes writing it.
      lastSendTS.set( OALCore.currentTimeMillis() );
      sendQueue.submit( new Sender( this, pData) );
    }
  }

  public void forceSendSilence()
  {
    long currTime = OALCore.currentTimeMillis();
    long maxSilence = sharedConnection.getConfig().getMaxSendSilence();

    // Backdates the last send so that only 11 seconds of silence remain before maxSendSilence is
    // reached. Example: maxSilence 60000 and now 100000 give 100000 - 49000 = 51000, so the stack
    // appears silent for 49000 ms.
    lastSendTS.set( currTime - (maxSilence - 10000L - 1000L) );
  }

  /**
   * Terminates the SharedConnection, if any and not yet terminated.
   * @param xdx
   */
  protected void endConnection( DOFException xdx )
  {
    // Does nothing on stacks without a connection or once the connection is terminated, so
    // repeated errors terminate only once.
    if (sharedConnection != null && !sharedConnection.isTerminated())
      sharedConnection.terminate( xdx );
  }

  public void switchStack( PacketData pData )
  {
    try
    {
      // Attaches the ENP and EPP layers for the versions already recorded in the packet; for a
      // stateful stack need returns its single stateful instance, whatever the version.
      pData.epp = eppHandler.need(pData.eppVersion);
      pData.enp = enpHandler.need(pData.enpVersion);
    }
    catch( EPSException e )
    {
      DOF.Log.message( NAME, DOF.Log.Level.ERROR, "switchStack exception", e );
    }
  }

  public void addDatagramQueryResponse( final List<Short> apps )
  {
    synchronized( receiveQueryPackets )
    {
      // Adds the responder's app ids and wakes the thread waiting in sendDatagramQuery.
      receiveQueryPackets.addAll( apps );
      receiveQueryPackets.notifyAll();
    }
  }

  public SharedConnection createDatagramConnection( SharedServer sharedServer, DOFAddress other ) throws EPSException
  {
    // The connection config is derived from the server's config for the remote address, gets the
    // server stack's audit listener, and receives a generated unique name when none is set.
    final DOFConnection.Config config = sharedServer.getConfig().createConnectionConfig( other );
    final DOFConnection.Config trueConfig = new DOFConnection.Config.Builder( config ).setAuditorListener( sharedServer.getStack().getAuditListener() ).build();
    final DOFConnection.Config fullConfig = ( trueConfig.getName() == null ) ? core.getUniqueConnectionName( trueConfig ) : trueConfig;
    final SharedConnection sc = new SharedConnection( sharedServer.getCore(),
                                                      fullConfig,
                                                      core.globalFactory.getConnectionData( fullConfig ),
                                                      new OALConnection.CredentialSet(),
                                                      sharedServer,
                                                      null,
                                                      null,
                                                      null );
    // The new connection gets the inbound datagram stack shape, tied to both itself and the
    // server.
    sc.setStack( new ConnectionStack( sc, sharedServer ) );
    return sc;
  }

  public void setSecureSID( final DOFObjectID.Source secureSID )
  {
    // Outbound stacks with the same credentials share one source ID.
    TEP tep = null;
    try
    {
      tep = getTEP();
    }
    catch( EPSException x )
    {
      // Ignored
    }

    Credentials creds = null;
    if( tep != null )
      creds = tep.getCredentials();

    // Outbound stacks with credentials take the core's existing source ID for those credentials,
    // ignoring the argument; only the first such stack stores its own ID in the core. A TEP lookup
    // failure leaves creds null and the argument is used.
    if( creds != null && direction == DOFConnection.Direction.OUTBOUND )
    {
      final DOFObjectID.Source existingSID = core.getSourceID( creds );
      if( existingSID != null )
      {
        this.secureSID = existingSID;
      }
      else
      {
        this.secureSID = secureSID;
        core.setSourceID( creds, secureSID );
      }
    }
    else
    {
      this.secureSID = secureSID;
    }
  }

  public DOFObjectID.Source getSecureSID()
  {
    return secureSID;
  }

  public OALBridge getBridge()
  {
    return bridge;
  }

  public void setBridge( OALBridge bridge )
  {
    this.bridge = bridge;
  }

  public ExtendPermissionTaskQueue getExtendQueue()
  {
    return extendQueue;
  }

  private void enable( ProtocolLayer protocol )
  {
    // Layers created after destroy are not registered, so Periodic never runs them and destroy's
    // snapshot cannot miss them.
    if( isDestroyed() )
      return;

    synchronized ( runnables )
    {
      runnables.add( protocol );
    }
  }

  public void beginEsp()
    throws EPSException
  {
    // Each call creates a new stateful ESP instance, replacing any previous reference.
    espHandler.addInstance();
  }

  /**
   * ESP has no versions, so this handler keeps just one stateful and one stateless instance,
   * choosing between them by whether the stack has state.
   */
  private final class ESPHandler< T extends ProtocolLayer >
  {
    private final Object monitor = new Object();
    private T stateless;
    private T stateful;

    private ESPHandler()
    {
    }

    /**
     * Destroy handler.
     */
    void destroy()
    {
    }

    /**
     * Need protocol layer.
     * @return Protocol layer.
     */
	@SuppressWarnings("unchecked")
	T need()
        throws EPSException
    {
      // A stateful stack creates its ESP lazily through addInstance; a stateless stack creates,
      // initialises and enables one stateless ESP on first use.
      if( state != null )
      {
        synchronized ( monitor )
        {
          if( stateful == null )
            addInstance();
          return stateful;
        }
      }
      else
      {
        synchronized ( monitor )
        {
          if( stateless == null )
          {
            stateless = (T) getInstance();
            stateless.init( ConnectionStack.this );
            enable( stateless );
          }
          return stateless;
        }
      }
    }

    void addInstance()
      throws EPSException
    {
      synchronized ( monitor )
      {
        // Creates, initialises and registers a fresh instance on every call, even when a stateful
        // instance already exists.
        stateful = (T) getInstance();
        stateful.init( ConnectionStack.this );
        enable( stateful );
      }
    }

    private T getInstance()
    {
      return (T) factory.getESPInstance();
    }
    
    /**
     * Used by finalizeENPPortConnection; it acts on the stateless instance only.
     */
    void setStateOpen()
    {
      synchronized( monitor )
      {
        ((ESP)stateless).setStateOpen();
      }
    }
  }

  public void lockEnp( byte version )
    throws EPSException
  {
    // Throws when the version is not in the stack's ENP list, which is always the case on
    // stateless stacks because their lists are empty.
    enpHandler.lock( version );
  }

  public int getEnpPort()
  {
    return enpPort;
  }

  public void setEnpPort( int port )
  {
    enpPort = port;
  }

  public void addENPPortConnection( SharedConnection conn )
  {
    synchronized( enpPortConnectionMap )
    {
      // Port choice and the map insert share the map's lock so two connections cannot be given the
      // same free port.
      int port = getAvailableENPPort();
      conn.setENPPort( port );
      enpPortConnectionMap.put( port, conn );
    }
  }

  private int getAvailableENPPort()
  {
    List<Integer> activePorts = new ArrayList<Integer>();
    for( SharedConnection conn : core.getInboundConnections() )
    {
      activePorts.add( conn.getENPPort() );
    }

    synchronized( enpPortConnectionMap )
    {
      // Returns the lowest positive port used neither by an inbound connection of the core nor by
      // this map. Example: inbound ports {1, 2} and map keys {3} give 4.
      for( int i = 1; i < Integer.MAX_VALUE; i++ )
      {
        if( activePorts.contains( i ) || enpPortConnectionMap.containsKey( i ) )
          continue;

        return i;
      }
    }

    // Only reached if every port up to Integer.MAX_VALUE - 1 is taken.
    return 1;
  }

  public SharedConnection finalizeENPPortConnection( int port )
  {
    SharedConnection conn = null;
    synchronized ( enpPortConnectionMap )
    {
      conn = enpPortConnectionMap.get( port );
    }
    
    // Looking up a connection that is not yet connected opens the stateless ESP state; a connected
    // or unknown port changes nothing.
    if( conn != null && !conn.isConnected() )
    {
      espHandler.setStateOpen();
    }

    return conn;
  }

  public void removeENPPortConnection( SharedConnection conn )
  {
    if( conn != null )
    {
      synchronized ( enpPortConnectionMap )
      {
        // Removes by the port stored on the connection, so it must be called before that
        // connection's ENP port changes.
        enpPortConnectionMap.remove( conn.getENPPort() );
      }
    }
  }

  public void sendEnp( final PacketData pData )
    throws EPSException
  {
    enpHandler.send( pData );
  }

  public void lockEpp( byte version )
    throws EPSException
  {
    eppHandler.lock( version );
  }

  public EPP getEPP()
    throws EPSException
  {
    // -1 selects the default EPP version for stateless stacks; stateful stacks return their single
    // instance.
    return eppHandler.need( (byte) -1 );
  }

  public void recvEpp( byte version, PacketData pData )
    throws EPSException
  {
    eppHandler.recv( version, pData );
  }

  public void sendEpp( final PacketData pData )
    throws EPSException
  {
    eppHandler.send( pData );
  }

  public void sendEPPHeartbeat( OALNode node, boolean isHealthy )
  {
    eppHandler.sendHeartbeat( node, isHealthy );
  }
  
  public void sendEPPPing( OALNode node )
  {
    eppHandler.sendPing( node );
  }

  public Map<Class<? extends Router>, Object> getRouters()
  {
    return appHandler.getRouters();
  }

  public void addApp( final short appid, final SecurityModeLayer security )
  {
    appHandler.replaceAppModeStateful( appid, security );
  }

  public void removeApp( final short appid )
  {
    appHandler.removeAppStateful( appid );
  }

  public SecurityModeLayer getSecurityMode()
  {
    return appHandler.getSecurityModeLayer();
  }

  public AuthenticationLayer getAuthenticationLayer()
  {
    return appHandler.getAuthenticationLayer();
  }

  public boolean addAppPending( final short appid, final SecurityModeLayer app )
  {
    return appHandler.addAppPending( appid, app );
  }

  public void removeAppPending( final short appid )
  {
    appHandler.removeAppPendingStateful( appid );
  }

  public void recvApp( final short appid, PacketData pData )
    throws EPSException
  {
    appHandler.recv( appid, pData );
  }

  public void sendApp( final PacketData pData )
    throws EPSException
  {
    appHandler.send( pData );
  }

  public SGMP getSGMP()
    throws EPSException
  {
    // On a stateful stack these return null until app 130 or 128 has been added, because
    // AppHandlerBase.need does not create stateful apps.
    return ( SGMP ) appHandler.need( (short) 130 );
  }

  public TEP getTEP()
    throws EPSException
  {
    return ( TEP ) appHandler.need( (short) 128 );
  }

  private static final class EPPHandler extends ProtocolHandler< EPP >
  {
    private final ConnectionStack stack;

    private EPPHandler( final ConnectionStack stack )
    {
      // Stateless stacks get an empty version list, so lock always throws for them and need relies
      // on the default version.
      super( stack, ( ( stack.state != null ) ? getVersions( stack ) : null ) );
      this.stack = stack;
    }

    private static List<Byte> getVersions( final ConnectionStack stack )
    {
      return stack.factory.getEPPVersions();
    }

    protected byte getDefaultVersion()
    {
      return stack.factory.getDefaultEPP();
    }

    protected EPP getInstance( byte version )
    {
      return stack.factory.getEPPInstance( version );
    }

    /**
     * Before the stateful EPP exists this does nothing; securing also stores the layer in state so
     * it is not lost.
     */
    void setSecureModeLayer( SecurityModeLayer security )
    {
      synchronized( monitor )
      {
        if( stateful != null )
          stateful.setSecureModeLayer( security );
      }
    }

    /**
     * An unknown version is an error; the version is written into the packet so later replies and
     * switchStack can pick the same EPP.
     */
    void recv( byte version, PacketData pData )
      throws EPSException
    {
      final EPP epp = need( version );
      if( epp == null )
        throw new EPSException( "Unknown epp version=" + version );

      pData.eppVersion = version;
      epp.recv( pData );
    }

    /**
     * A packet already pinned to an EPP uses it; otherwise the EPP is chosen from the packet's
     * version, and if none can be created the packet is silently dropped.
     */
    void send( final PacketData pData )
      throws EPSException
    {
      if( pData.epp != null )
      {
        pData.epp.send( pData );
      }
      else
      {
        final EPP epp = need( pData.eppVersion );
        if( epp != null )
          epp.send( pData );
      }
    }

    void sendHeartbeat( OALNode node, boolean isHealthy )
    {
      try
      {
        EPP epp = stack.getEPP();
        if( epp != null )
          epp.sendHeartbeat( node, isHealthy );
      }
      catch( EPSException e )
      {
        if( DOF.Log.isLogFatal() && !stack.isDestroyed() )
          DOF.Log.message( Resource.ConnectionStack, DOF.Log.Level.FATAL, "Exception sending EPP Heartbeat", e );
      }
    }
    
    void sendPing( OALNode node )
    {
      try
      {
        EPP epp = stack.getEPP();
        if( epp != null )
          epp.sendPing( node );
      }
      catch( EPSException e )
      {
        if( DOF.Log.isLogFatal() && !stack.isDestroyed() )
          DOF.Log.message( Resource.ConnectionStack, DOF.Log.Level.FATAL, "Exception sending EPP Ping( PacketData )", e );
      }
    }
  }

  /**
   * Same dispatch as EPPHandler but for ENP; recv records the version in the packet's enpVersion
   * field.
   */
  private static final class ENPHandler extends ProtocolHandler<ENP>
  {
    private final ConnectionStack stack;

    private ENPHandler( final ConnectionStack stack )
    {
      super( stack, ( ( stack.state != null ) ? getVersions( stack ) : null ) );
      this.stack = stack;
    }

    private static List<Byte> getVersions( final ConnectionStack stack )
    {
      return stack.factory.getENPVersions();
    }

    protected byte getDefaultVersion()
    {
      return stack.factory.getDefaultENP();
    }

    protected ENP getInstance( byte version )
    {
      return stack.factory.getENPInstance( version );
    }

    void recv( byte version, PacketData pData )
      throws EPSException
    {
      final ENP enp = need( version );
      if( enp == null )
        throw new EPSException( "Unknown enp version=" + version );

      pData.enpVersion = version;
      enp.recv( pData );
    }

    void send( final PacketData pData )
      throws EPSException
    {
      if( pData.enp != null )
      {
        pData.enp.send( pData );
      }
      else
      {
        final ENP enp = need( pData.enpVersion );
        if( enp != null )
          enp.send( pData );
      }
    }
  }

  /**
   * Shared version handling for ENP and EPP: a stateful stack holds one instance for its
   * negotiated version, a stateless stack caches one instance per version byte.
   */
  private abstract static class ProtocolHandler< T extends ProtocolLayer >
  {
    protected final Object monitor = new Object();
    /**
     * Preference order from the factory; element 0 is what send_version_negotiation advertises and
     * Receiver checks peer versions against this list.
     */
    final ImmutableList<Byte> versions;
    private final ConnectionStack stack;
    private final HashMap<Byte, T> stateless = new HashMap<Byte, T>();
    /**
     * Written under monitor by lock and need; ESP, EPP and ENP handlers read it to see whether
     * that layer is established.
     */
    T stateful;

    ProtocolHandler( final ConnectionStack stack, final List<Byte> versions )
    {
      this.stack = stack;
      if( versions != null )
        this.versions = new ImmutableList<Byte>( versions );
      else
        this.versions = new ImmutableList<Byte>( new ArrayList<Byte>() );
    }

    void destroy()
    {
      stateless.clear();
    }

    /**
     * Only a newly created instance gets its version set; if a stateful instance already exists it
     * is kept unchanged. Example: stateful created at version 2, then lock(3) keeps that instance
     * and does not call setVersion.
     */
    void lock( byte version )
      throws EPSException
    {
      if( !versions.contains( version ) )
        throw new EPSException( "Version not supported." );

      synchronized ( monitor )
      {
        final T old = stateful;
        stateful = addInstance( version, stateful );

        if( old == null && stateful != null )
          ( ( VersionedProtocol ) stateful ).setVersion( version );
      }
    }

    /**
     * Example: a stateless stack asked for version 0 uses getDefaultVersion, say 1, and caches the
     * instance under 1, so later requests for -1, 0 or 1 share it.
     */
    T need( byte version )
      throws EPSException
    {
      // -1 and 0 select the default version
      if( version == -1 || version == 0 )
        version = getDefaultVersion();

      synchronized ( monitor )
      {
        // A stateful stack creates its instance on the first need and then returns it for any
        // requested version.
        if( stack.state != null )
        {
          stateful = addInstance( version, stateful );
          return stateful;
        }

        // Stateless lookups add an instance to the cache only when one was created, so an
        // unsupported version keeps returning null without caching.
        final T old = stateless.get( version );
        final T p = addInstance( version, old );

        if( old == null && p != null )
          stateless.put( version, p );

        return p;
      }
    }

    /**
     * Creates, initialises and registers a layer only when p is null; the caller decides where the
     * result is stored.
     */
    private T addInstance( final byte version, T p )
      throws EPSException
    {
      if( p == null )
      {
        p = getInstance( version );
        if( p != null )
        {
          p.init( stack );
          stack.enable( p );
        }
      }

      return p;
    }

    protected abstract byte getDefaultVersion();
    protected abstract T getInstance( byte version );
  }

  private final class AppHandler extends AppHandlerBase< ApplicationLayer >
  {
    private AppHandler()
    {
    }

    /**
     * Packets go through an AsyncRunnable so errors from the app layer are logged there instead of
     * reaching the Receiver.
     */
    void recv( final short id, final PacketData pData )
      throws EPSException
    {
      // Use Async Mechanisms.
      AsyncRunnable.wrap( getAsyncRecvApp( id, pData ) ).run();
    }

    private NameableRunnable getAsyncRecvApp( final short appid, final PacketData pData )
    {
      return new AsyncRunnable()
      {
        @Override
        public void run()
        {
          try
          {
            // App id 0 is ESP and goes through espHandler; any other id must resolve through need,
            // otherwise the packet is rejected and logged.
            if( appid == 0 )
            {
              final ESP esp = (ESP)espHandler.need();
              if( esp != null )
                esp.recv( appid, pData );
            }
            else
            {
              final ApplicationLayer app = appHandler.need( appid );
              if( app == null )
                throw new EPSException( "Unknown appid=" + appid );

              app.recv( appid, pData );
            }
          }
          catch( Exception e )
          {
            // Errors are logged only while the stack is alive, naming the actual connection; they
            // do not end the connection.
            if( DOF.Log.isLogFatal() && !isDestroyed() )
            {
              final SharedConnection conn = getActualSharedConnection();
              DOF.Log.message( Resource.ConnectionStack, DOF.Log.Level.FATAL, "Error receiving packet(app): " + e + " on " + conn, e );
            }
          }
        }

        @Override
        public String getName()
        {
          return core.getName() + "-getAsyncRecvApp";
        }

      };
    }
  }

  private abstract class AppHandlerBase
    < T extends ProtocolLayer >
  {
    final Object monitor = new Object();
    final Map<Short, T> stateless = new HashMap<Short, T>();
    final Map<Short, T> stateful = new HashMap<Short, T>();
    /**
     * Apps waiting for the security handshake; set by finalized(authID, ...) and cleared by the
     * finalized overloads, and only while it is set can addAppPending add to it.
     */
    private volatile Map<Short, T> pending = null;

    AppHandlerBase()
    {
    }

    void destroy()
    {
      synchronized ( monitor ) { stateless.clear(); }
    }

    /**
     * A stateful stack only returns apps already added during negotiation, never creating them; a
     * stateless stack creates and caches any app the factory knows.
     */
    T need( final short appid )
      throws EPSException
    {
      synchronized ( monitor )
      {
        if( ConnectionStack.this.state != null )
        {
          if (!stateful.containsKey( appid ))
            return null;
          return stateful.get( appid );
        }
        else
        {
          return addInstanceStateless( appid, stateless.get( appid ) );
        }
      }
    }

    private T addInstanceStateless( final short appid, T p )
      throws EPSException
    {
      if( p == null )
      {
        p = getInstance( appid );
        if( p != null )
        {
          p.init( ConnectionStack.this );
          ConnectionStack.this.enable( p );
          stateless.put( appid, p );
        }
      }
      return p;
    }

    protected T getInstance( final short appid )
    {
      return (T) factory.getApplication( appid );
    }

    Collection<T> getStateful()
    {
      synchronized ( monitor ) { return new ArrayList<T>( stateful.values() ); }
    }

    abstract void recv( final short id, final PacketData pData )
      throws EPSException;

    @SuppressWarnings("deprecation")
    void send( final PacketData pData )
      throws EPSException
    {
      try
      {
        // A cancelled operation discards the payload written so far before the app version is
        // added.
        if( pData.opState != null && pData.opState.isCancelled() )
          pData.raw.reset();

        // Every app packet carries its app version before being passed down.
        pData.raw.putCompressedShort( pData.appVersion );

        // Non-unicast packets on hub connections go through SGMP.
        if( sharedConnection != null && sharedConnection.getConfig().getConnectionType() == DOFConnection.Type.HUB )
        {
          if( pData.getNode().getAddress().getAddressType() != DOFAddress.Type.UNICAST )
          {
            getSGMP().hubSend( ConnectionStack.this, pData );
          }
          else
          {
            sendEpp( pData );
          }
        }
        else
        {
          sendEpp( pData );
        }
      }
      catch (EPSException e)
      {
        // Stack-level errors are rethrown to the caller, while other exceptions are only logged.
        throw e;
      }
      catch (Exception e)
      {
        if( DOF.Log.isLogFatal() && !isDestroyed() )
          DOF.Log.message( Resource.ConnectionStack, DOF.Log.Level.FATAL, "Error sending packet(app)", e );
      }
    }

    /**
     * Keyed by the stack's securityMode id, so securing must run after setSecurityMode.
     */
    void replaceAppModeStateless( T security )
    {
      synchronized ( monitor )
      {
        stateless.remove( securityMode );
        stateless.put( securityMode, security );
      }
    }

    void addAppStateful( final Short appid, T app )
      throws EPSException
    {
      if( app != null )
        app.init( ConnectionStack.this );

      // enable is called even for a null app, adding a null entry that destroy and Periodic skip.
      ConnectionStack.this.enable( app );

      synchronized( monitor )
      {
        stateful.put( appid, app );
      }
    }

    /**
     * Like addAppStateful, but the auth layer is initialised with the security layer it depends
     * on.
     */
    void addAppModeStateful( final Short appid, AuthenticationLayer app, SecurityModeLayer security )
      throws EPSException
    {
      if( app != null )
        app.init( ConnectionStack.this, security );

      ConnectionStack.this.enable( app );

      synchronized( monitor )
      {
        stateful.put( appid, (T)app );
      }
    }

    /**
     * Stores the layer as given, without init or enable, unlike addAppStateful.
     */
    public void replaceAppModeStateful( final short appid, final T security )
    {
      synchronized ( monitor )
      {
        stateful.remove( appid );
        stateful.put( appid, security );
      }
    }

    public void removeAppStateful( final short appid )
    {
      synchronized ( monitor )
      {
        stateful.remove( appid );
      }
    }

    public SecurityModeLayer getSecurityModeLayer()
    {
      // Stateful stacks read the layer recorded by securing; stateless stacks look it up by the
      // stack's securityMode id.
      if( ConnectionStack.this.state != null )
        return ConnectionStack.this.state.securityMode;

      synchronized ( monitor )
      {
        return (SecurityModeLayer)(ConnectionStack.this.appHandler).stateless.get( ConnectionStack.this.securityMode );
      }
    }

    public AuthenticationLayer getAuthenticationLayer()
    {
      synchronized ( monitor )
      {
        // Stateful stacks use the auth id recorded in State; stateless stacks use the one set
        // through setAuthID.
        if( ConnectionStack.this.state != null )
          return (AuthenticationLayer)(ConnectionStack.this.appHandler).stateful.get( ConnectionStack.this.state.authid );
        else
          return (AuthenticationLayer)(ConnectionStack.this.appHandler).stateless.get( ConnectionStack.this.authid );
      }
    }

    /**
     * Each app is initialised and enabled; a failing app is logged and skipped so the rest are
     * still added.
     */
    void addAppsStateful(final Map<Short, T> applications)
    {
      synchronized ( monitor )
      {
        final Set<Map.Entry<Short, T>> entries = applications.entrySet();
        for( final Map.Entry<Short, T> e : entries )
        {
          final ProtocolLayer app = e.getValue();
          try
          {
            addAppStateful( e.getKey(), (T) app );
          }
          catch( final Exception x )
          {
            DOF.Log.message( Resource.ConnectionStack, DOF.Log.Level.WARN, "finalize() app.init failed Exception", x );
          }
        }
      }
    }

    public Map<Class< ? extends Router>, Object> getRouters()
    {
      final Map<Class< ? extends Router>, Object> routers = new HashMap<Class< ? extends Router>, Object>();
      if( ConnectionStack.this.state != null )
      {
        // Merges the routers of all stateful apps; if two apps supply the same router class, the
        // one iterated later wins.
        for( final ApplicationLayer app : ConnectionStack.this.appHandler.getStateful() )
        {
          final Map<Class< ? extends Router>, Object> appMaps = app.getRouters();
          for( final Map.Entry<Class< ? extends Router>, Object> entry : appMaps.entrySet() )
          {
            routers.put( entry.getKey(), entry.getValue() );
          }
        }
      }
      else
      {
        // Stateless stacks have no app set, so routers come from the negotiator's initial datagram
        // protocols for this direction and the configured security desire.
        final DOF.SecurityDesire sd = ( ConnectionStack.this.sharedServer != null ) ? ConnectionStack.this.sharedServer.getConfig().getSecurityDesire() : ConnectionStack.this.sharedConnection.getConfig().getSecurityDesire();
        for( final Short i : ConnectionStack.this.negotiator.getInitialProtocols( ConnectionStack.this.direction, DOFConnection.Type.DATAGRAM, sd ) )
        {
          final ApplicationLayer app = ConnectionStack.this.factory.getApplication( i );
          if( app != null )
          {
            final Map<Class< ? extends Router>, Object> appMaps = app.getRouters();
            for( final Map.Entry<Class< ? extends Router>, Object> entry : appMaps.entrySet() )
            {
              routers.put( entry.getKey(), entry.getValue() );
            }
          }
        }

        // An inbound stateless stack that has received a NoOp also routes through the core's OAP
        // router.
        if( direction == DOFConnection.Direction.INBOUND && ConnectionStack.this.hasReceivedNoOp() )
        {
          routers.put( OAPRouter.class, ConnectionStack.this.core.getRouter( OAPRouter.class ) );
        }

      }

      return routers;
    }

    /**
     * Adopts the pending apps that EPSConst marks as secure-mode apps, and leaves the rest pending
     * for adoptPendingStateful_AppOther.
     */
    void adoptPendingStateful_AppSecurityMode()
    {
      synchronized ( monitor )
      {
        if( pending != null && !pending.isEmpty() )
        {
          final Set<Short> apps = pending.keySet();
          for( final Short appid : apps )
          {
            if( EPSConst.isAppSecureMode( appid ) )
            {
              try
              {
                addAppStateful( appid, pending.get( appid ) );
              }
              catch( final Exception x )
              {
                if( DOF.Log.isLogWarn() )
                  DOF.Log.message( Resource.ConnectionStack, DOF.Log.Level.WARN, "Error finalizing connection with security mode", x );
              }
            }
          }
        }
      }
    }

    /**
     * Adopts the pending apps that are not secure-mode apps; finalized(SecurityModeLayer) calls
     * this before clearing the pending map.
     */
    void adoptPendingStateful_AppOther()
    {
      synchronized ( monitor )
      {
        if( pending != null && !pending.isEmpty() )
        {
          final Set<Short> apps = pending.keySet();
          for( final Short appid : apps )
          {
            if( !EPSConst.isAppSecureMode( appid ) )
            {
              try
              {
                addAppStateful( appid, pending.get( appid ) );
              }
              catch( final Exception x )
              {
                if( DOF.Log.isLogWarn() )
                  DOF.Log.message( Resource.ConnectionStack, DOF.Log.Level.WARN, "Error finalizing connection with security mode", x );
              }
            }
          }
        }
      }
    }

    void setPending( final Map<Short, T> pending )
    {
      synchronized ( monitor )
      {
        this.pending = pending;
      }
    }

    /**
     * Returns false when there is no pending map, that is before the authenticated stage begins or
     * after finalization.
     */
    boolean addAppPending( final short appid, final T app )
    {
      synchronized ( monitor )
      {
        final Map<Short, T> pending = this.pending;
        if( pending != null )
        {
          pending.put( appid, app );
          return true;
        }
        else
          return false;
      }
    }

    /**
     * Removes the app from both the pending and the stateful sets, so it works whichever stage the
     * app has reached.
     */
    public void removeAppPendingStateful( final short appid )
    {
      synchronized ( monitor )
      {
        final Map<Short, T> pending = this.pending;
        if( pending != null )
          pending.remove( appid );

        stateful.remove( appid );
      }
    }
  }

  /**
   * Handles one inbound packet: reads the ENP version from byte 0 and either dispatches it or
   * drives version negotiation.
   */
  private static class Receiver extends AsyncRunnable
  {
    private final ConnectionStack stack;
    private final PacketData pData;

    Receiver( final ConnectionStack stack, final PacketData pData )
    {
      super();
      this.stack = stack;
      this.pData = pData;
    }

    private void process( PacketData pData )
        throws EPSException
    {
      if( DOF.Log.isLogTrace() )
        DOF.Log.message( Resource.ConnectionStack, DOF.Log.Level.TRACE, ( stack.name + ": receiving " + pData.raw ) );

      // Byte counts are queued to the stat queue before processing, so packets that later fail are
      // still counted.
      queueIncrementBytesReceived(pData.raw.length());

      // Masking with 0x7F keeps the low seven bits, so the version is the same whether or not the
      // high bit is set.
      byte enpVersion = (byte)( pData.raw.readByte( 0 ) & 0x7F );
      // Datagram stacks and negotiated stacks dispatch at once; other stacks treat packets longer
      // than two bytes as data and two-byte packets as version negotiation.
      if( stack.isDatagram || stack.state.isVersionNegotiated )
      {
        stack.enpHandler.recv( enpVersion, pData );
      }
      else if( pData.raw.length() > 2 )
      {
        // stateful.
        stack.lockEnp( enpVersion );
        // The first data packet on an unnegotiated stateful stack locks ENP to the packet's
        // version before delivering it.
        stack.enpHandler.recv( enpVersion, pData );

        // An outbound unicast stack starts ESP if no negotiation packet has been seen yet, so a
        // peer that skips negotiation still gets a session.
        if( !stack.state.isVersionNegotiationStarted && stack.sharedConnection.getDirection() == DOFConnection.Direction.OUTBOUND && stack.sharedConnection.getConfig().getAddress().getAddressType() == DOFAddress.Type.UNICAST )
        {
          stack.beginEsp();
        }

        // Marks negotiation as started so a later data packet does not begin ESP a second time.
        stack.state.isVersionNegotiationStarted = true;
      }
      else if( pData.raw.length() == 2 )
      {
        // stateful.
        stack.state.isVersionNegotiationStarted = true;
        // A two-byte packet is read as byte 0 for the ENP version and byte 1 for the EPP version.
        byte eppVersion = (byte)( pData.raw.readByte( 1 ) & 0x7F );

        // Both versions must be in this stack's lists to be accepted; otherwise the stack replies
        // with its own preferred versions.
        if( stack.enpHandler.versions.contains( enpVersion ) && stack.eppHandler.versions.contains( eppVersion ) )
        {
          // An inbound streaming stack answers with its versions before locking; an outbound stack
          // already sent its versions in init.
          if( stack.isStreaming && stack.state != null && !stack.isOutbound )
          {
            stack.send_version_negotiation();
          }

          stack.enpHandler.lock( enpVersion );
          stack.eppHandler.lock( eppVersion );

          // The outbound side starts ESP once both versions are locked, but only for unicast
          // addresses.
          if( stack.isStreaming && stack.state != null && stack.isOutbound )
          {
            if( stack.sharedConnection.getConfig().getAddress().getAddressType() == DOFAddress.Type.UNICAST )
            {
              stack.beginEsp();
            }
          }
        }
        else
        {
          // Version negotiation failure
          stack.send_version_negotiation();
        }
      }
      else
      {
        // Zero-length packets never reach this point because run filters them, so only a one-byte
        // packet on an unnegotiated stack ends up here.
        throw new EPSException( "Illegal negotiation packet." );
      }
    }

    @Override
    public void run()
    {
      try
      {
        // Empty packets are ignored.
        if( pData.raw.length() > 0 )
          process( pData );
      }
      catch( Exception e )
      {
        // Errors end only non-datagram connections on live stacks; an IOException ends the
        // connection with no error, anything else with error 262 and a debug log.
        if( !stack.isDestroyed() && stack.sharedConnection != null && !stack.isDatagram )
        {
          if( e instanceof IOException )
          {
            // Use null for DOFException
            stack.endConnection( null );
          }
          else
          {
            stack.endConnection( new DOFErrorException( 262, "Failure to process inbound packet", e ) );
            if( DOF.Log.isLogDebug() )
              DOF.Log.message( Resource.ConnectionStack, DOF.Log.Level.DEBUG, stack.name, e );
          }
        }
      }
    }

    @Override
    public String getName()
    {
      return stack.core.getName() + "-Stack$" + OALCore.getSimpleName( this, true );
    }

    private void queueIncrementBytesReceived( final int length )
    {
      // Counters are updated on the stat queue, and the same length is added to the core, the
      // actual connection and the actual server.
      stack.getStatQueue().submit( new AsyncRunnable() {
        @Override
        public String getName()
        {
          return stack.core.getName() + "-PoolIncrementReceivedBytes";
        }

        @Override
        public void run()
        {
          stack.core.getTrafficStats().incBytesReceivedCounter( length );
          final SharedConnection conn = stack.getActualSharedConnection();
          if( conn != null )
          {
            conn.getTrafficStats().incBytesReceivedCounter(length);
            conn.updateAuditListener();
          }
          final SharedServer server = stack.getActualSharedServer();
          if (server != null)
          {
            server.getTrafficStats().incBytesReceivedCounter( length );
          }
        }
      } );
    }
  }

  /**
   * Pairs the timestamp update with the receive hand-off in processInboundPacket.
   */
  private final Object receiveMonitor = new Object();

  public final Object securityModeSynchronizer = new Object();

  /**
   * Pairs the timestamp update with the send hand-off in processOutboundPacket.
   */
  private final Object sendMonitor = new Object();

  public volatile boolean stackWaiting = false;

  /**
   * Writes packets to the underlying transport.
   */
  private static class Sender extends AsyncRunnable
  {
    private final ConnectionStack stack;
	private final PacketData pData;
    /**
     * Maximum write attempts per process call; run calls process again until the whole packet is
     * sent.
     */
    private static final int ATTEMPTS = 32;

    Sender( final ConnectionStack stack, final PacketData pData )
    {
      this.stack = stack;
      this.pData = pData;
    }

    private boolean process( PacketData pData )
        throws Exception
    {
      // Length is fixed before sending, because streaming sends remove written bytes from the
      // front of the buffer.
      final int viewedLength = pData.raw.length();
      if( DOF.Log.isLogTrace() )
        DOF.Log.message( Resource.ConnectionStack, DOF.Log.Level.TRACE, stack.name + ": sending " +
                         pData.raw.length() +
                         " bytes " +
                         pData.raw );

      // Up to ATTEMPTS tries per call.
      int totalSent = 0;
      // Example for a stream: 100 bytes, the first write sends 60, which are removed from the
      // buffer; the second sends the remaining 40, totalSent reaches 100 and the loop stops.
      for( int i = 0; i < ATTEMPTS && totalSent < viewedLength; i++ )
      {
        // Stacks on the server side write through the server, or through its related server if one
        // is set, and record the result as totalSent.
        if( stack.sharedConnection == null || stack.sharedServer != null )
        {
          if( stack.sharedServer.server.getRelatedServer() == null )
          {
            totalSent = stack.sharedServer.server.send( pData.getNode().getAddress(),
                                                pData.raw.readBuffer(),
                                                pData.raw.getFrontBufferSize(),
                                                pData.raw.length() );
          }
          else
          {
            totalSent = stack.sharedServer.server.getRelatedServer().send( pData.getNode().getAddress(),
                                                                       pData.raw.readBuffer(),
                                                                       pData.raw.getFrontBufferSize(),
                                                                       pData.raw.length() );
          }
        }
        else
        {
          int got_sent;
          // A connection tied to a server writes through that server, or through the server's
          // related server when one is set.
          if( stack.sharedConnection.getRelatedServer() != null )
          {
            final DOFAddress n;
            // With a missing or group destination, the server's configured address is used.
            if( pData.getNode().getAddress() == null || pData.getNode().getAddress() instanceof DOFGroupAddress )
              n = stack.sharedConnection.getRelatedServer().getConfig().getAddress();
            else
              n = pData.getNode().getAddress();

            // In case we have a SharedServer that isn't actually a server. (e.g. UDP)
            final SharedServer myServer;
            if( stack.sharedConnection.getRelatedServer().getRelatedServer() == null )
              myServer = stack.sharedConnection.getRelatedServer();
            else
              myServer = stack.sharedConnection.getRelatedServer().getRelatedServer();

            got_sent = myServer.server.send( n,
                                            pData.raw.readBuffer(),
                                            pData.raw.getFrontBufferSize(),
                                            pData.raw.length() );
          }
          else if( stack.sharedConnection.getRelatedConnection() != null )
          {
            // A connection linked to another connection writes through the other connection's
            // transport, with a null address.
            got_sent = stack.sharedConnection.getRelatedConnection().connection.send( null,
                                                                                 pData.raw.readBuffer(),
                                                                                 pData.raw.getFrontBufferSize(),
                                                                                 pData.raw.length() );
          }
          else
          {
            // A unicast destination is passed explicitly only when the connection itself has a
            // non-unicast address; otherwise null lets the transport use its own address.
            DOFAddress node = null; // just to be safe since sendDatagramResponse is called to multicast
            if( pData.getNode().getAddress().getAddressType() == DOFAddress.Type.UNICAST
                && stack.sharedConnection.getConfig().getAddress().getAddressType() != DOFAddress.Type.UNICAST )
            {
              node = pData.getNode().getAddress();
            }

            got_sent = stack.sharedConnection.connection.send( node,
                                                            pData.raw.readBuffer(),
                                                            pData.raw.getFrontBufferSize(),
                                                            pData.raw.length() );
          }

          // Increment our accumulator.
          if( stack.isStreaming )
          {
            // Streams may send partially; drop the sent bytes from the buffer.
            totalSent += got_sent;
            // For streams the sent count adds up and the written bytes leave the buffer, so the
            // next attempt sends only the rest.
            pData.raw.removeFromFront( got_sent );
          }
          else
          {
            // Datagrams are sent whole or not at all, so each attempt replaces the count.
            totalSent = got_sent;
          }
        }

        // Waits 50 ms after an attempt that sent nothing, so 32 failed attempts take about 1.6
        // seconds before process returns false.
        if( totalSent == 0 )
        {
          try { Thread.sleep( 50 ); } catch( Exception x ) {}
        }
      }

      // Counted before the destroyed check, so bytes already written are recorded even if the
      // stack has since gone away.
      if( totalSent != 0 )
        queueIncrementBytesSent(totalSent);

      // Throwing once the stack is destroyed ends run's loop, which would otherwise retry forever.
      if( stack.isDestroyed() )
        throw new Exception( "Stack destroyed" );

      // If totalSent == viewedLength, then we're done
      return ( viewedLength == totalSent );
    }

    @Override
    public void run()
    {
      try
      {
        // Repeats until the whole packet is written or process throws.
        while( !process( pData ) )
        {
        }
      }
      catch( Exception e )
      {
        // Same error handling as Receiver, except that datagram connections are ended as well.
        if( !stack.isDestroyed() && stack.sharedConnection != null )
        {
          if( e instanceof IOException )
          {
            // Use null for DOFException
            stack.endConnection( null );
          }
          else
          {
            stack.endConnection( new DOFErrorException( 262, "Failure to send packet.", e ) );
            if( DOF.Log.isLogDebug() )
              DOF.Log.message( Resource.ConnectionStack, DOF.Log.Level.DEBUG, stack.name, e );
          }
        }
      }
    }


    @Override
    public String getName()
    {
      return stack.core.getName() + "-Stack$" + OALCore.getSimpleName( this, true );
    }

    /**
     * Byte counts go to the core, the actual connection and the actual server through the stat
     * queue, as in Receiver.
     */
    private void queueIncrementBytesSent( final int totalSent )
    {
      stack.getStatQueue().submit( new AsyncRunnable() {
        @Override
        public String getName()
        {
          return stack.core.getName() + "-PoolIncrementSentBytes";
        }

        @Override
        public void run()
        {
          stack.core.getTrafficStats().incBytesSentCounter( totalSent );
          final SharedConnection conn = stack.getActualSharedConnection();
          if( conn != null )
          {
            conn.getTrafficStats().incBytesSentCounter( totalSent );
            conn.updateAuditListener();
          }
          final SharedServer server = stack.getActualSharedServer();
          if( server != null )
            server.getTrafficStats().incBytesSentCounter( totalSent );
        }
      } );
    }
  }

  /**
   * Periodic task for one stack: enforces the negotiation timeout and then runs every enabled
   * protocol layer.
   */
  protected static class Periodic extends AsyncRunnable
  {
    private final ConnectionStack stack;

    Periodic( ConnectionStack stack )
    {
      this.stack = stack;
    }

    public void run()
    {
      long currentTime = System.currentTimeMillis();

      // stateful version negotiation check
      if( isVersionNegotiationExpired() )
      {
        if (DOF.Log.isLogWarn())
        {
          // The timeout ends the connection in every case, but the warning is logged only for
          // outbound stacks or once the peer has begun negotiating.
          if (stack.isOutbound || stack.state.isVersionNegotiationStarted)
            DOF.Log.message( Resource.NLP, DOF.Log.Level.WARN, Resource.VersionNegotiationTimeout + " on " + stack.name + " - " + stack.sharedConnection + "." );
        }
        DOFException e = new DOFErrorException( 261, "Failure to negotiate stack." );
        stack.endConnection( e );
        return;
      }

      // invoke runnables
      List<ProtocolLayer> snapshot;
      // Works on a copy so layers can be enabled or destroyed while Periodic is running them.
      synchronized ( stack.runnables )
      {
        if( stack.runnables.isEmpty() )
          return;

        snapshot = new ArrayList<>( stack.runnables );
      }

      for (ProtocolLayer layer : snapshot)
      {
        // Exceptions from one layer are swallowed so the remaining layers still run.
        try
        {
          if( layer != null )
            layer.run();
        }
        catch( Exception e )
        {
          // do nothing
        }
      }
    }

    private boolean isVersionNegotiationExpired()
    {
      long currentTime = System.currentTimeMillis();
      // Expired only for stateful stacks that are not negotiated, have no auth id yet, and are
      // more than 10000 ms past connectTime. Example: connectTime 1000 expires at any time after
      // 11000.
      return ( stack.state != null &&
               !stack.state.isVersionNegotiated &&
               stack.state.authid == -1 &&
               ( ( stack.connectTime.get() + 10000L ) < currentTime ) );
    }

    @Override
    public String getName()
    {
      return stack.core.getName() + "-Stack$" + OALCore.getSimpleName(this, true);
    }
  }

  /**
   * Periodically reports task queues that have pending work but have not
   * processed anything for a while.
   */
  private void poolQueueCheck()
  {
    // Monitors the stack's queues every 3000 ms by rescheduling itself after each check, and stops
    // rescheduling once the stack is destroyed.
    core.submitToThreadPool( new AsyncRunnable()
    {
      private static final int INTERVAL = 3000;

      @Override
      public void run()
      {
        synchronized( ConnectionStack.this.destroyMonitor )
        {
          if( ConnectionStack.this.isDestroyed() )
            return;
        }

        if( isLocked( ConnectionStack.this.receiveQueue, INTERVAL ) )
          deadQueue( "receiveQueue", ConnectionStack.this.receiveQueue );

        if( isLocked( ConnectionStack.this.sendQueue, INTERVAL ) )
          deadQueue( "sendQueue", ConnectionStack.this.sendQueue );

        // The extend queue is only reported after 30000 ms idle, compared with 3000 ms for the
        // receive and send queues.
        if( isLocked( ConnectionStack.this.extendQueue, 30000L ) )
          deadQueue( "extendQueue", ConnectionStack.this.extendQueue );

        ConnectionStack.this.core.submitToThreadPool( this, (long) INTERVAL );
      }

      @Override
      public String getName()
      {
        return ConnectionStack.this.core.getName() + "-QueueMonitorThread";
      }

      private boolean isLocked( TaskQueue queue, long maxIdle )
      {
        // A queue counts as locked only if it has waiting tasks and has processed nothing within
        // maxIdle; an empty or null queue never does.
        if( queue != null && queue.getSize() > 0 && queue.getLastProcessedTime() < System.currentTimeMillis() - maxIdle )
          return true;

        return false;
      }

      private void deadQueue( String queueName, TaskQueue queue )
      {
        if( DOF.Log.isLogError() )
          DOF.Log.message( DOF.Log.Level.ERROR, "Task queue locked: " + queueName + ". IsRunning: " + queue.isRunning() );
      }
    }, 3000L );
  }

  /**
   * Log source name used by switchStack.
   */
  private final static String NAME = "ConnectionStack";
}
