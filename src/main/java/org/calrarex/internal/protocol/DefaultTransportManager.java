package org.calrarex.internal.protocol;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.calrarex.internal.core.OALChannel;
import org.calrarex.internal.core.OALConnection;
import org.calrarex.internal.core.OALCore;
import org.calrarex.internal.core.OALNode;
import org.calrarex.internal.core.Resource;
import org.calrarex.internal.core.SharedConnection;
import org.calrarex.internal.core.SharedServer;
import org.calrarex.internal.util.BufferedPacket;
import org.calrarex.internal.util.ScheduledTask;
import org.calrarex.oal.DOF;
import org.calrarex.oal.DOFAddress;
import org.calrarex.oal.DOFConnection;
import org.calrarex.oal.DOFException;
import org.calrarex.oal.DOFGroupAddress;
import org.calrarex.oal.DOFObjectID;
import org.calrarex.oal.DOFRequest;
import org.calrarex.transport.Connection;
import org.calrarex.transport.ConnectionConfig;
import org.calrarex.transport.Server;
import org.calrarex.transport.ServerConfig;
import org.calrarex.transport.Transport;

/** Implementation to manage common packet routing and socket watching functionality. */
public final class DefaultTransportManager implements TransportManager {
  static final String NAME = "DefaultTransportManager";

  private OALCore core;
  /**
   * Used as sets: only the keys matter and the values are always null. Every add or remove holds
   * this map's own lock.
   */
  private final Map<SharedConnection, SharedConnection> connections =
      new HashMap<SharedConnection, SharedConnection>();
  private final Map<SharedServer, SharedServer> servers =
      new HashMap<SharedServer, SharedServer>();
  private final HashMap<Object, DOFObjectID> sourceIDMap = new HashMap<Object, DOFObjectID>();
  private final Map<Class<? extends Transport>, Transport> transports =
      new HashMap<Class<? extends Transport>, Transport>();
  /**
   * Per-server startup failures recorded by setException; start() rethrows the recorded one after
   * the transport has been started.
   */
  private final HashMap<SharedServer, Exception> exceptions = new HashMap<SharedServer, Exception>();
  
  // destroyMonitor and isDestroyPending are used to control the DefaultTransportManager destruction
  private final Object destroyMonitor = new Object();
  /**
   * CleanupTask reads this without the monitor, so it must stay volatile. It becomes true as soon
   * as destroy() begins.
   */
  private volatile boolean isDestroyPending = false;

  private final String coreName;

  /**
   * Constructor containing the name of this Core
   *
   * @param name
   *            name of this Core
   */
  public DefaultTransportManager(String name) {
    coreName = name;
  }

  @Override
  public void init(OALCore core) {
    this.core = core;
    // Runs runPeriodics about every 3000 ms until destroy() sets isDestroyPending.
    core.getScheduler().addTask(new CleanupTask(this));
  }

  /** Clears out the internal objects */
  @Override
  public void destroy() {
    // check to see if there is already an active destruction in progress
    synchronized (destroyMonitor) {
      // Ensures the teardown below runs at most once, even when destroy() is called concurrently.
      if (isDestroyPending)
        return;

      isDestroyPending = true;
    }
    
    // Every registered transport is destroyed before the maps are emptied at the end.
    synchronized (transports) {
      for (Transport t : transports.values()) {
        t.destroy();
      }
    }
    synchronized (servers) {
      servers.clear();
    }
    synchronized (sourceIDMap) {
      sourceIDMap.clear();
    }
    synchronized (transports) {
      transports.clear();
    }
  }

  @Override
  public Transport getTransport(Class<? extends Transport> clazz) {
    synchronized (transports) {
      // Creating the instance lazily under the lock gives one shared transport per class.
      // Class.newInstance needs an accessible no-argument constructor; on failure the error is
      // logged and null is returned.
      if (!transports.containsKey(clazz)) {
        try {
          Transport tr = clazz.newInstance();
          transports.put(clazz, tr);
          return tr;
        } catch (IllegalAccessException e) {
          DOF.Log.message(NAME, DOF.Log.Level.ERROR, "IllegalAccessException in getTransport", e);
          return null;
        } catch (InstantiationException e) {
          DOF.Log.message(NAME, DOF.Log.Level.ERROR, "InstantiationException in getTransport", e);
          return null;
        }
      }
      return transports.get(clazz);
    }
  }

  private static class CleanupTask implements ScheduledTask {
    /**
     * Milliseconds, measured against System.currentTimeMillis.
     */
    private static final int CLEANUP_DELAY = 3000;
    private final DefaultTransportManager transportManager;

    private CleanupTask(DefaultTransportManager manager) {
      this.transportManager = manager;
    }

    @Override
    public boolean isComplete() {
      return transportManager.isDestroyPending;
    }

    @Override
    public long getNextTime() {
      return System.currentTimeMillis() + CLEANUP_DELAY;
    }

    @Override
    public void runTask(Object context) {
      transportManager.runPeriodics();
    }
  }

  void runPeriodics() {
    List<SharedConnection> cons;
    List<SharedServer> svrs;
    // The key sets are copied under their locks so the submissions below run unlocked, and
    // concurrent opens or closes cannot disturb the iteration.
    synchronized (connections) {
      cons = new ArrayList<SharedConnection>(connections.keySet());
    }
    synchronized (servers) {
      svrs = new ArrayList<SharedServer>(servers.keySet());
    }

    for (SharedConnection conn : cons) {
      // Destroyed connections are skipped; each live one gets its periodic work as a separate pool
      // task.
      if (!conn.isDestroyed()) {
        core.getThreadPool().submit(new ConnectionStack.Periodic(conn.getStack()));
      }
    }
    for (SharedServer server : svrs) {
      core.getThreadPool().submit(new ConnectionStack.Periodic(server.getStack()));

      // get all inbound connections associated with this server and run them too
      List<SharedConnection> inbounds =
          new ArrayList<SharedConnection>(server.getCore().getInboundConnections());
      // Inbound connections accepted by each server also get periodic work; null or destroyed
      // entries are skipped.
      for (SharedConnection in : inbounds) {
        if (in != null) {
          // should not matter here, since an inbound connection is associated with acceptors of
          // multicast groups.
          // So if, the connection is not initialised, it will have MULTICAST enabled transports

          // destroy() is synch'd, so there is no chance this conn is in the process of destroying
          // itself
          if (!in.isDestroyed()) {
            core.getThreadPool().submit(new ConnectionStack.Periodic(in.getStack()));
          }
        }
      }
    }
  }

  /** The predecimal detect is 2 bytes. If more than 2 bytes is expected, more is returned */
  @Override
  public int getReceiveSize(byte[] data, int offset, int length) {
    if (length == 0) {
      // There are no bytes to inspect yet, so the result is negative, like the shortfall returned
      // below.
      return -2;
    }

    // If the most significant bit of this byte is not set, then this is a negotiation packet and
    // uses the standard size
    boolean isFixed = (data[offset] & EPSConst.FLAGS_MASK) == EPSConst.FLAGS_MASK;
    if (!isFixed) {
      return 2;
    }

    // version and other bytes are now ignored for the goal of this method.
    byte decPlace = data[offset];
    // Keeps the low 7 bits; e.g. a first byte of 0x81 gives 1.
    decPlace &= EPSConst.VERSION_MASK;
    offset++;
    length--;

    switch (decPlace) {
      case 0:
        // single byte length, packets with total length of 1 only contain the 1 byte
        return 0;
      case 1:
        // 2 byte length, contains the next 2 bits indicating the size
        if (length == 0) {
          return -2;
        }

        // Only the low two bits of the second byte count, so the length field is 0 to 3 bytes
        // long.
        int numBytesForLength = data[offset];
        numBytesForLength &= 0x03;

        offset++;
        length--;

        // When too few bytes are present for the length field, the negative shortfall is returned;
        // e.g. 3 length bytes with only 1 present gives -2.
        if (length < numBytesForLength) {
          return length - numBytesForLength;
        }

        // process each byte of data into an integer (e.g. 2 bytes, 0x0104 turns into 260.)
        int packetLength = 0;
        for (int i = 0; i < numBytesForLength; i++) {
          packetLength *= 256;
          packetLength += (data[offset] & 0x00FF);
          offset++;
        }

        // add 1 to include the ENP, add 1 to include the prefix bit with the number of bytes
        // (above)
        packetLength += (1 + 1 + numBytesForLength);

        return packetLength;
      default:
        // ignore reserved layer bits
        return 0;
    }
  }

  @Override
  public int getMaxInitialReceiveSize() {
    // 2 + 3 = 5 bytes, the most getReceiveSize reads: the flag byte, the size byte and up to 3
    // length bytes.
    return EPSConst.NEGOTIATION_LEN + 3;
  }

  @Override
  public void started(Server server) throws Exception {
    if (server.getAddress() == null) {
      throw new Exception("server address null");
    }

    SharedServer locServer = (SharedServer) server.getContext();
    // Servers without a SharedServer context are not tracked or given a stack.
    if (locServer == null) {
      return;
    }

    ConnectionStack stack = new ConnectionStack(locServer);
    locServer.server = server;
    locServer.setStack(stack);
    synchronized (servers) {
      // The server is registered before init; if init fails it is removed again and the error
      // rethrown, so no entry is left behind.
      servers.put(locServer, null);
    }
    try {
      stack.init();
    } catch (EPSException e) {
      synchronized (servers) {
        servers.remove(locServer);
      }

      DOF.Log.message(NAME, DOF.Log.Level.WARN, "stack.init() EPSException: '" + e, e);
      throw e;
    }
  }

  @Override
  public void stopped(Server server, DOFException ex) {
    SharedServer locServer = (SharedServer) server.getContext();
    synchronized (servers) {
      servers.remove(locServer);
    }
    locServer.stopped(ex);
  }

  @Override
  public void closed(Connection con, DOFException ex) {
    if (con == null) {
      return;
    }

    SharedConnection locConn = (SharedConnection) con.getContext();
    if (locConn == null) {
      return;
    }

    // A second close of the same connection finds nothing to remove here.
    synchronized (connections) {
      if (connections.containsKey(locConn)) {
         connections.remove(locConn);
      }
    }

    // mark this internal connection object as closed
    // so that if the associated CAL object is
    // reopened it won't attempt to use this one
    if (locConn.getDirection() == DOFConnection.Direction.OUTBOUND) {
      locConn.closed(ex);
    } else {
      locConn.closed(ex);
    }
  }

  @Override
  public void open(SharedConnection connection) throws Exception {
    DOFAddress address = connection.getConfig().getAddress();
    ConnectionConfig transportCfg = connection.getConfig().getTransportConfig();
    getTransport(address.getTransport())
      .open(
          transportCfg,
          address,
          this, 
          connection.getConfig().getConnectionType(),
          connection);
  }

  @Override
  public void close(SharedConnection connection, DOFException ex) {
    // When a transport connection exists, closed() first untracks and marks the SharedConnection,
    // and then the transport connection itself is closed.
    if (connection.connection != null) {
      closed(connection.connection, ex);
      connection.connection.close(ex);
    } else {
      if (connection.getDirection() == DOFConnection.Direction.OUTBOUND) {
        connection.closed(ex);
      } else {
        connection.closed(ex);
      }
    }
  }

  @Override
  public void start(SharedServer server) throws Exception {
    DOFAddress address = server.getConfig().getAddress();
    ServerConfig transportCfg = server.getConfig().getTransportConfig();
    getTransport(address.getTransport())
        .start(
            transportCfg,
            address,
            this,
            server.getConfig().getServerType(),
            server.server,
            server);
    // Throws any failure recorded for this server through setException; the entry is removed as it
    // is thrown.
    synchronized (exceptions) {
      if (exceptions.containsKey(server)) {
        throw exceptions.remove(server);
      }
    }
  }

  @Override
  public void stop(SharedServer server, DOFException ex) {
    if (server != null && server.server != null) {
      server.server.stop(ex);
    }
  }
  
  public boolean isAcceptingNewConnections()
  {
    // check to see if we can accept new connections 
    short numConnections = core.getConnectionCount();
    // A maximum of 0 or less means there is no limit. The test is strictly greater; e.g. with a
    // maximum of 10, a count of 10 passes and 11 is refused.
    if( isCoreEnforcingMaxConnections() && 
        (numConnections > core.getDOF().getState().getMaxConnections()))
    {
      return false;
    }
    
    return true;
  }
  
  private boolean isServerEndorcingMaxConnections( SharedServer server )
  {
    return (server.getConfig().getMaxConnections() > 0 );
  }
  
  private boolean isCoreEnforcingMaxConnections()
  {
    return ( core.getDOF().getState().getMaxConnections() > 0 );
  }

  @Override
  public void opened(Connection con) throws Exception {
    if (con.getPeerAddress() == null) {
      throw new Exception("connection address null");
    }

    if( !isAcceptingNewConnections() )
    {
      short numConnections = core.getConnectionCount();
      throw new Exception( "Connection refused: DOF.getState().getMaxConnections() limit reached. " + numConnections + " current connections.");
    }
    
    SharedConnection conn = (SharedConnection) con.getContext();
    // server con
    if (conn == null) {
      Server server = con.getServer();
      SharedServer locServer = (SharedServer) server.getContext();
      
      // Same rule as the core limit: 0 or less disables it, and only a count above the maximum is
      // refused.
      if( isServerEndorcingMaxConnections( locServer ) && 
          server.getConnectionCount() > locServer.getConfig().getMaxConnections() )
      {
        throw new Exception( "Connection refused: server.getState().getMaxConnections() limit reached. " + server.getConnectionCount() + " current connections.");
      }
      
      // Create the conn config for this server con.
      // Most of this will be the template's config,
      // but we need to set the address.
      DOFConnection.Config cfg = locServer.getConfig().createConnectionConfig(con.getPeerAddress());

      // Fill in the stack specific configs
      cfg = new DOFConnection.Config.Builder(cfg)
          .setAuditorListener(locServer.getStack().getAuditListener()) 
          .setSecurityDesire(locServer.getConfig().getSecurityDesire())
          .build();
      
      // An unnamed config gets a unique name from the core.
      if (cfg.getName() == null) {
        cfg = core.getUniqueConnectionName(cfg);
      }

      conn =
          new SharedConnection(
              core,
              cfg,
              core.globalFactory.getConnectionData(cfg),
              new OALConnection.CredentialSet(),
              locServer,
              null,
              null,
              null);

      // now that we have the SharedConnection, set it on the con
      con.setContext(conn);

      // create the stack and init it. This will move us
      // into a connected state
      ConnectionStack stack = new ConnectionStack(conn, false);
      conn.connection = con;
      conn.setStack(stack);

      synchronized (connections) {
        connections.put(conn, null);
      }
      try {
        stack.init();
      } catch (EPSException e) {
        synchronized (connections) {
          connections.remove(conn);
        }

        if (DOF.Log.isLogWarn())
          DOF.Log.message(NAME, DOF.Log.Level.WARN, "Error initializing stack: '" + e, e);

        throw e;
      } 
    } else {
      // The duplicate check, stack setup and registration all run under the connections lock, so a
      // second open of the same connection is refused.
      synchronized (connections) {
        if (connections.containsKey(conn)) {
          throw new Exception(Resource.SessionAlreadyOpened + ".");
        }

        try {
          ConnectionStack stack = new ConnectionStack(conn, true);
          conn.connection = con;
          conn.setStack(stack);

          connections.put(conn, null);

          try {
            // quick and dirty fix to get around inbounds having multicast addresses
            // since the stack does nothing that applies to a multicast receiver,
            // don't have the stack do anything (like sending NP).
            if (!(conn.getConfig().getAddress() instanceof DOFGroupAddress)) {
              stack.init();
            }
          } catch (EPSException e) {
            // the stack couldn't be initialized; forget this connection and pass the error on
            connections.remove(conn);

            DOF.Log.message(NAME, DOF.Log.Level.WARN, "opened() EPSException: '" + e, e);
            throw e;
          }
        } catch (Exception e) {
          // Any failure, including the EPSException rethrown above, ends up here and is replaced
          // by a plain Exception that carries only the message.
          String msg = Resource.UnableToCreateStack + ". " + Resource.Error + ": " + e;

          if (DOF.Log.isLogError())
            DOF.Log.message(Resource.TransportManager, DOF.Log.Level.ERROR, msg, e);

          throw new Exception(msg);
        }
      }
    }
  }

  @Override
  public void received(Server server, byte[] data, DOFAddress address, DOFAddress.Type inboundType)
      throws Exception {
    if (server == null || server.getContext() == null) {
      throw new Exception("Server not valid");
    }

    SharedServer locServer = (SharedServer) server.getContext();

    ConnectionStack stack = locServer.getStack();
    if (stack == null) {
      throw new Exception("Server stack not valid");
    }

    // pass this data to the conn.
    BufferedPacket bufferedPacket = new BufferedPacket (data, 0, data.length);

    // now that we have generated the correct OALPacket stream, create the correct OALNode
    // to send it to
    DOFRequest.Type type = DOFRequest.Type.UNICAST;
    // Every non-unicast inbound address type is treated as multicast.
    if (inboundType != DOFAddress.Type.UNICAST) {
      type = DOFRequest.Type.MULTICAST;
    }
    PacketData packet =
        new PacketData(null, bufferedPacket, OALNode.createOALNodeWithServer(locServer, address), type);

    stack.processInboundPacket(packet);
  }

  @Override
  public void received(Connection con, byte[] data, DOFAddress address, DOFAddress.Type inboundType)
      throws Exception {
    DOFRequest.Type type;
    if (con == null || con.getContext() == null) {
      DOF.Log.message(NAME, DOF.Log.Level.WARN, "received throwing Exception: connection not valid");
      throw new Exception("Connection not valid");
    }

    SharedConnection locConn = (SharedConnection) con.getContext();
    ConnectionStack stack = locConn.getStack();
    if (stack == null) {
      DOF.Log.message(NAME, DOF.Log.Level.WARN, "received throwing Exception: connection stack not valid");
      throw new Exception("Connection stack not valid");
    }

    // put the data in a packet and pass the bytes to the stack for processing
    BufferedPacket bufferedPacket = new BufferedPacket (data, 0, data.length);

    // Connection traffic is always treated as unicast; inboundType is not consulted.
    type = DOFRequest.Type.UNICAST;

    PacketData packet =
        new PacketData(null, bufferedPacket, new OALNode(locConn, address), type);
    stack.processInboundPacket(packet);
  }

  @Override
  public void send(PacketData pkt) {
    // pkt is null for a multicast group
    if (pkt == null || pkt.getNode() == null) {
      return;
    }

    OALChannel clnt = pkt.getNode().getChannel();
    SharedServer server = pkt.getNode().getServer();
    ConnectionStack stack = null;
    // The channel's stack is preferred; the server's stack is used only when the node has no
    // channel.
    if (clnt != null) {
      stack = clnt.getStack();
    } else {
      stack = server.getStack();
    }

    // A packet with no stack to handle it is dropped silently.
    if (stack == null) {
      return;
    }

    stack.processOutboundPacket(pkt);
  }

  @Override
  public DOFObjectID getSourceID(Object source) {
    synchronized (sourceIDMap) {
      // Returns null for an unknown source.
      if (!sourceIDMap.containsKey(source)) {
        return null;
      }
      return sourceIDMap.get(source);
    }
  }

  /**
   * Stored for start() to throw. A later call for the same server replaces the earlier exception.
   */
  public void setException(SharedServer server, Exception ex) {
    synchronized (exceptions) {
      exceptions.put(server, ex);
    }
  }
}
