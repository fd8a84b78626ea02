/*
 * Tracks every connection of one core: outbound shared connections sit in holders keyed by config,
 * inbound shared connections are keyed by config, every OAL connection object sits in one set, and
 * state listeners are keyed by connection. connect creates or reuses the holder for a config and
 * attaches the operation to it. addConnection(SharedConnection) runs once a shared connection is
 * established: it routes the connection to its holder or to the inbound map and then notifies
 * listeners. closed undoes this and unregisters from the core. Where both locks are taken,
 * connectionMonitor is taken before allConnections, and listener callbacks run on a snapshot taken
 * outside the listener lock.
 */
package org.calrarex.internal.core;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.calrarex.oal.DOF;
import org.calrarex.oal.DOFConnection;
import org.calrarex.oal.DOFErrorException;
import org.calrarex.oal.DOFException;

/**
 * Used to manage and perform various operations on the connections created
 * by the corresponding {@link OALCore}.
 */
public class OALConnectionManager implements UniqueNaming.Namer<DOFConnection.Config> {
    /**
    * Fake OALConnection instance used for registering default connection listeners.
    */
   public static OALConnection FAKE_DOFCONNECTION;
   /**
    * Guards outboundConnections and inboundConnections; code that also locks allConnections takes
    * it inside this monitor, never the other way round.
    */
   private final Object connectionMonitor = new Object();
   /**
    * Holds one listener per connection, so a second put for the same connection replaces the
    * first; the FAKE_DOFCONNECTION key stands for a listener that hears about every shared
    * connection.
    */
   private final Map<OALConnection, DOFConnection.StateListener> connectionListenerMap = new HashMap<OALConnection, DOFConnection.StateListener>(4);
   private final OALCore core;
   /**
    * A holder stays here from the first connect for its config until detach reports it can go, or
    * closed, terminate or destroy removes it.
    */
   private final Map<DOFConnection.Config, SharedConnection.Holder> outboundConnections = new HashMap<DOFConnection.Config, SharedConnection.Holder>();
   private final Map<DOFConnection.Config, SharedConnection> inboundConnections = new HashMap<DOFConnection.Config, SharedConnection>();
   private final Set<OALConnection> allConnections = new HashSet<OALConnection>();

   /**
    * Supplies generated names and uniqueness checks for getUniqueName.
    */
   final UniqueNaming uniqueNaming = new UniqueNaming();

    /**
     * Constructs an OALConnectionManager that is running as a
     * part of the core specified.
     * @param core Core to manage connections on.
     */
    public OALConnectionManager(OALCore core) {
      this.core = core;
      // The field is static, so the first manager built creates the fake connection and every
      // later manager reuses it.
      if(FAKE_DOFCONNECTION == null)
      {
         FAKE_DOFCONNECTION = core.globalFactory.createConnection(SharedConnection.FAKE_CONNECTION);
      }
   }

   /**
    * The set size is narrowed to short, so it only holds counts up to 32767.
    */
   public short getConnectionCount() {
        synchronized(allConnections) {
            return (short) allConnections.size();
        }
    }

    /**
     * Returns false with no side effects while the core is being destroyed; otherwise the result
     * comes from holder.attach.
     */
    public boolean connect(OALConnection oalConnection, SharedConnection.ConnectOperation operation) {
      if (core.isDestroying()) {
         return false;
      }

      DOFConnection.Config config = oalConnection.getConfig();
      SharedServer toServer = core.resolve(oalConnection.getRelatedServer());
      SharedConnection fromConnection = resolve(oalConnection.getRelatedConnection());
      SharedConnection.Holder holder;
      synchronized (connectionMonitor) {
         holder = outboundConnections.get(config);
         // Only the first connect for a config creates the holder and marks its connection as
         // first; later connects with an equal config share that holder.
         if (holder == null) {
            holder = new SharedConnection.Holder(core, config, oalConnection.connData, operation.credentialSet);
            synchronized (allConnections) {
               outboundConnections.put(config, holder);
               oalConnection.setFirstConnection();
            }
         }
         // The holder is set on the operation while still under the monitor, before attach runs
         // outside the lock.
         operation.setHolder(holder);
      }

      return holder.attach(operation, null, toServer, fromConnection);
   }

    public void disconnect(OALConnection oalConnection, boolean force) {
        if (oalConnection == null) {
      throw new IllegalArgumentException("disconnect: connection == null");
   }

   DOFConnection.Config config = oalConnection.getConfig();
   synchronized (connectionMonitor) {
      SharedConnection.Holder holder = outboundConnections.get(config);
     synchronized (allConnections) {
        if (holder != null) {
           // When detach reports true the holder is dropped, so a later connect with this config
           // builds a new one.
           if (holder.detach(null, oalConnection, force)) {
              outboundConnections.remove(config);
           }
        }

        // Regardless of outcome above, the connection object is
        // removed from the managed set
        removeConnection(oalConnection);
     }
   }
    }


    /**
     * Copies the set without its lock; if the copy throws, for example because another thread
     * changed the set, it logs at trace and retries until a copy completes.
     */
    public List<OALConnection> getConnections() {
        while (true) {
       try {
          return new ArrayList<OALConnection>(allConnections);
       } catch (Exception e) {
          if (DOF.Log.isLogTrace()) {
             DOF.Log.message("core", DOF.Log.Level.TRACE, "Retrying getConnections");
          }
       }
        }
    }

    public List<SharedConnection> getInboundConnections() {
        while (true) {
       try {
          return new ArrayList<SharedConnection>(inboundConnections.values());
       } catch (Exception e) {
          if (DOF.Log.isLogTrace()) {
             DOF.Log.message("core", DOF.Log.Level.TRACE, "Retrying getInboundConnections");
          }
       }
        }
    }

    public List<SharedConnection.Holder> getOutboundConnections() {
        while (true) {
       try {
          return new ArrayList<SharedConnection.Holder>(outboundConnections.values());
       } catch (Exception e) {
          if (DOF.Log.isLogTrace()) {
             DOF.Log.message("core", DOF.Log.Level.TRACE, "Retrying getOutboundConnections");
          }
       }
        }
    }

    /**
     * Ignores a null listener and any call during core destruction; a null connection registers
     * the listener under the fake key so it is notified for every connection.
     */
    public void addConnectionListener(final OALConnection c, final DOFConnection.StateListener l) {
        if (l == null) {
      return;
   }

   if(core.isDestroying()) return;

   synchronized (connectionListenerMap) {
      OALConnection connection = (c != null) ? c : FAKE_DOFCONNECTION;
      connectionListenerMap.put(connection, l);
   }
    }

    /**
     * The removed callback is queued before the entry is deleted, so a registered listener always
     * hears of its removal.
     */
    public void removeConnectionListener(OALConnection conn) {
        if (conn == null) {
            return;
        }

        synchronized (connectionListenerMap) {
            DOFConnection.StateListener l = connectionListenerMap.get(conn);
            if (l != null) {
                queueConnectionStateListenerRemoved(l, conn.getDofConnection(), null);
            }

            connectionListenerMap.remove(conn);
        }
    }

    /**
     * The callback is handed to core.queueTask instead of being called here, so the listener is
     * not invoked under the caller's locks.
     */
    private void queueConnectionStateListenerRemoved(
      final DOFConnection.StateListener l,
      final DOFConnection c, final DOFException e) {

      core.queueTask(
         new CallbackHandling.CallbackRunnable(core,
            "DOFConnection.StateListener.removed") {
         @Override
         public void invoke() {
            l.removed(c, e);
         }

         @Override
         public String getName() {
            return OALConnectionManager.this.core.getName() + "-queueConnectionStateListenerRemoved";
         }
      });
    }

    /**
     * Retrieves the shared connection that matches the specified
     * inbound connection.
     * @param conn Inbound connection to retrieve shared connection for.
     * @return Shared connection that matches the specified conn, if one
     * exists.
     */
    private SharedConnection resolveInbound(OALConnection conn) {
        if (conn == null) {
            return null;
        }

        // Looks up by config equality, the same key used when addConnection stored the inbound
        // connection.
        DOFConnection.Config config = conn.getConfig();
        synchronized(connectionMonitor) {
            return inboundConnections.get(config);
        }
    }

    /**
     * Retrieves the shared connection that matches the specified
     * connection.
     * @param conn Connection to retrieve shared connection for.
     * @return Shared connection that matches the specified conn.
     */
    public SharedConnection resolve(OALConnection conn) {
        if (conn == null) {
            return null;
        }

        DOFConnection.Config config = conn.getConfig();
        SharedConnection.Holder holder;
        synchronized (connectionMonitor) {
            holder = outboundConnections.get(config);
        }

        if (holder != null) {
            return holder.getConnection();
        } else {
            return resolveInbound(conn);
        }
    }

    /**
     * Retrieves a list of connections for the shared connection specified.
     * @param conn Shared connection to retrieve oal connections for.
     * @return List of connections managed for the shared connection specified.
     */
    public List<OALConnection> resolve(SharedConnection conn) {
        if (conn == null) {
            return null;
        }

        List<OALConnection> connections = new ArrayList<OALConnection>();
        SharedConnection.Holder holder = outboundConnections.get(conn.getConfig());
        if (holder != null) {
            connections.addAll(holder.getOALConnections());
        } else {
            if(inboundConnections.containsKey(conn.getConfig())) {
                connections.add(core.globalFactory.createConnection(conn));
            }
        }

        return connections;
    }

    /**
     * Does nothing while the core is destroying or while the connection is still authenticating;
     * otherwise the connection is registered with the core before the maps are updated.
     */
    public void addConnection(SharedConnection conn) throws DOFErrorException {
        if (conn == null) {
      throw new IllegalArgumentException("addConnection: sharedConnection == null");
   }

   if(core.isDestroying()) return;

   if (conn.isAuthenticating()) {
      return;
   }

   DOFConnection.Config config = conn.getConfig();

   if (DOF.Log.isLogTrace()) {
      DOF.Log.message("core", DOF.Log.Level.TRACE, (this + " - Established " + conn));
   }

    // Register connection
    core.registerConnection(conn);
  synchronized (connectionMonitor) {
       // An outbound connection needs the holder created by connect; without one it is
       // disconnected and error 256 is thrown, so no listener hears of it.
       if (conn.getDirection() == DOFConnection.Direction.OUTBOUND) {
          SharedConnection.Holder holder = outboundConnections.get(config);

          if (holder == null) {
             conn.disconnect();
             throw new DOFErrorException(256, "Connection Holder not found.");
          }
          else {
             holder.connected(conn);
          }

       }
       else {
         // An inbound connection is keyed by its config, and its default connection joins the
         // managed set.
         synchronized(allConnections) {
             inboundConnections.put(config, conn);
             addConnection(conn.getDefaultConnection());
          }
       }
    }

    // Snapshot of the listeners, so the callbacks run without holding the listener map lock.
    Map<OALConnection, DOFConnection.StateListener> map;
    synchronized(connectionListenerMap) {
        map = new HashMap<OALConnection, DOFConnection.StateListener>(connectionListenerMap);
    }
    notifyStateChanged(conn, map, true);

    }

    public void closed(SharedConnection conn) {
               if(conn == null) {
            throw new IllegalArgumentException("disconnect: sharedConnection == null");
        }

        DOFConnection.Config config = conn.getConfig();

        // A failure while closing auditing is logged at warn level and does not stop the close.
        if(conn.getAuditListener() != null)
        {
              try {
                  conn.getAuditState().closed();
              }
              catch(Exception e)
              {
                  if(DOF.Log.isLogWarn())
                  {
                      DOF.Log.message("core", DOF.Log.Level.WARN, this + " - Could not close/terminate auditing for connection: " + conn);
                  }
              }
          }


        boolean notify = false;
        boolean unregister = false;

        synchronized (connectionMonitor) {
            SharedConnection.Holder holder = outboundConnections.get(config);
            if (holder != null) {
                // The holder's opened state is read before holder.closed runs, so listeners are
                // only told of a close if the holder was open.
                notify = holder.isOpened();
                holder.closed(conn);
                OALConnection defaultConn = conn.getDefaultConnection();
                // A forced detach; if it reports true, the holder and the default connection read
                // above are both dropped and the connection is marked for unregistering.
                if (holder.detach(conn, holder.getOALConnection(), true)) {
                    synchronized(allConnections) {
                        outboundConnections.remove(config);
                        removeConnection(defaultConn);
                        unregister = true;
                    }
                }
            }


      // Shared Connection was created because it was an inbound connection
      if (inboundConnections.containsKey(conn.getConfig())) {
         notify = true;

         synchronized(allConnections) {
            inboundConnections.remove(conn.getConfig());
            removeConnection(conn.getDefaultConnection());
            unregister = true;
         }
      }
    }

    // Listeners get stateChanged with connected false, then the connection signals that its stream
    // requests are removed.
    if (notify) {
      Map<OALConnection, DOFConnection.StateListener> map;
      synchronized (connectionListenerMap) {
         map = new HashMap<OALConnection, DOFConnection.StateListener>(connectionListenerMap);
      }
      notifyStateChanged(conn, map, false);

      conn.notifyStreamRequestRemoved();
    }


    // Unregister connection if necessary
    if (unregister) {
       // The pooled operation source is the point-directed connection when there is one, otherwise
       // the shared connection itself.
       if (conn.getPointDirectedConnection() != null) {
          core.poolRemoveOperationSource(conn.getPointDirectedConnection());
       }
       else {
          core.poolRemoveOperationSource(conn);
       }
    }

    // Runs even when neither map knew the connection.
    core.unregisterConnection(conn);
    }

    /**
     * A fake-key listener matches every shared connection and is told about that connection's
     * default connection; any other listener is called only when sc.isAssociatedWith its key. Each
     * call goes through tryCallback.
     */
    private void notifyStateChanged(
      final SharedConnection sc,
      final Map<OALConnection, DOFConnection.StateListener> listenerMap,
      final boolean connected) {

      for (final Map.Entry<OALConnection, DOFConnection.StateListener> entry : listenerMap.entrySet()) {
            OALConnection c = entry.getKey();
            if (c == FAKE_DOFCONNECTION || sc.isAssociatedWith(c)) {
                if (c == FAKE_DOFCONNECTION) {
                    c = sc.getDefaultConnection();
                }

                final OALConnection cC = c;
                new CallbackHandling.CallbackInvoker(sc.getCore(), "DOFConnection.StateListener.stateChanged") {
                    @Override
                    public void invoke() throws Exception {
            entry.getValue().stateChanged(cC.getDofConnection(),
               new OALConnection.State(OALConnectionManager.this.core, sc, connected, sc.connData, sc.credentialSet));
          }
                }.tryCallback();
            }
        }
    }

    public void terminate(SharedConnection conn) {
       List<OALConnection> associatedCons = resolve(conn);
       // An outbound connection with no OAL connections left loses its holder, so a later connect
       // starts fresh.
       if(conn.getDirection() == DOFConnection.Direction.OUTBOUND && associatedCons.isEmpty()) {
           synchronized(connectionMonitor) {
              if(outboundConnections.containsKey(conn.getConfig())) {
                  outboundConnections.remove(conn.getConfig());
              }
           }
       }

      for (OALConnection c : associatedCons) {
         c.terminated();
      }
    }

    /**
     * Destroys each connection from a snapshot outside the locks, then clears all three
     * collections, then queues a removed callback for each listener before clearing the listener
     * map.
     */
    public void destroy() {
      ArrayList<OALConnection> all;
      synchronized(allConnections) {
        all = new ArrayList<OALConnection>(allConnections);
      }

      for (OALConnection outboundConn : all) {
          outboundConn.destroy();
      }

      synchronized(connectionMonitor) {
          outboundConnections.clear();
          inboundConnections.clear();
          synchronized(allConnections) {
              allConnections.clear();
          }
      }

      synchronized (connectionListenerMap) {
            for (Object o : connectionListenerMap.keySet()) {
           DOFConnection.StateListener l = connectionListenerMap.get(o);
           if (l != null) {
              OALConnection connection = (OALConnection)o;
              queueConnectionStateListenerRemoved(l, connection.getDofConnection(), null);
           }
        }

        connectionListenerMap.clear();
        }
    }

    public void connectionStateChanged(
      final DOFConnection.StateListener l,
      final OALConnection c,
      final OALConnection.State s) {

        // A null connection is ignored.
        if (c != null) {
            c.queueStateChanged(l, s);
        }
    }

    @Override
    public DOFConnection.Config getUniqueName(DOFConnection.Config config) {
        // An unnamed config is rebuilt with a generated name prefixed "con"; a named config is
        // checked by verifyIsUnique and returned unchanged.
        if (config.getName() == null) {
            String uniqueName = uniqueNaming.makeUniqueInternal("con");
            return new DOFConnection.Config.Builder(config).setName(uniqueName).build();
        }

        uniqueNaming.verifyIsUnique(config.getName());
        return config;
    }

    public void addConnection(OALConnection oalConnection) {
      if (oalConnection == null) {
         return;
      }

      synchronized(allConnections) {
         // Adding a connection that is already present leaves the set unchanged.
         if (!allConnections.contains(oalConnection)) {
            allConnections.add(oalConnection);
         }
      }
    }

    private void removeConnection(OALConnection oalConnection) {
      if (oalConnection == null) {
         return;
      }

      synchronized(allConnections) {
         allConnections.remove(oalConnection);
      }
    }
}
