package org.calrarex.internal.core;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.calrarex.oal.DOF;
import org.calrarex.oal.DOFErrorException;
import org.calrarex.oal.DOFException;
import org.calrarex.oal.DOFServer;

/**
 * Manager class for maintaining active servers within the DOF instance.
 */
public class OALServerManager implements UniqueNaming.Namer<DOFServer.Config> {

    // the Core
    private final OALCore core;

    // the servers handled by this manager
    private final Map<DOFServer.Config, SharedServer.Holder> servers = new HashMap<>();
    /**
     * One listener per server: adding a second listener for the same server replaces the first,
     * and removing by server drops whichever listener is stored.
     */
    private final Map<OALServer, DOFServer.StateListener> serverListenerMap
            = new HashMap<>(4);
    private final Set<OALServer> allServers = new HashSet<>();

    // unique naming
    final UniqueNaming uniqueNaming = new UniqueNaming();

    // placeholder key for listeners registered without a specific server
    public static OALServer FAKE_DOFSERVER;

    public OALServerManager(OALCore core) {
        this.core = core;
        // The placeholder is static, so the first manager constructed creates it and every later
        // manager reuses that same instance as its "all servers" key.
        if (FAKE_DOFSERVER == null) {
            FAKE_DOFSERVER = core.globalFactory.createServer(SharedServer.FAKE_SERVER);
        }
    }

    /**
     * Start the server.  Attaches the start operation to the shared holder for the
     * server's configuration, creating the holder if needed.
     *
     * @param server
     * @param startWithoutConfiguration
     * @return the result of attaching the operation, or false if the DOF is being destroyed
     */
    public boolean start(OALServer server, SharedServer.StartOperation startWithoutConfiguration) {
        // While the DOF is destroying, no holder is created and the start is refused.
        if (core.isDestroying()) return false; // DOF is in process of destroying

        DOFServer.Config config = server.getConfig();
        SharedServer.Holder holder;
        // Lookup and insert happen under one lock, so concurrent starts with equal configs share a
        // single holder.
        synchronized (servers) {
            holder = servers.get(config);
            if (holder == null) {
                holder = new SharedServer.Holder(core, config, server.serverData,
                        server.credentialSet, servers
                );
                servers.put(config, holder);
            }
        }
        // Attaching runs outside the lock, so slow starts do not block other lookups on the map.
        boolean result = holder.attach(startWithoutConfiguration);
        return result;
    }

    /**
     * Stop the server.
     *
     * @param server The server to stop.
     * @param ensure passed on to the holder when detaching
     */
    public void stop(OALServer server, boolean ensure) {
        if (server == null) throw new IllegalArgumentException("stop: server == null");

        DOFServer.Config config = server.getConfig();
        synchronized (servers) {
            SharedServer.Holder holder = servers.get(config);
            // The holder and the recorded server are removed only when detach returns true; a
            // config with no holder makes stop a no-op.
            if (holder != null && holder.detach(server, ensure)) {
                servers.remove(config);
                removeServer(server);
            }
        }
    }

    /**
     * Handle a stopped shared server: disconnect its inbound connections and
     * notify the associated listeners.
     *
     * @param server
     */
    public void stopped(SharedServer server) {
        if (server == null) throw new IllegalArgumentException("stopped: server == null");

        // Snapshot the listeners so callbacks are issued without holding the map lock and later
        // registrations do not disturb the iteration.
        Map<OALServer, DOFServer.StateListener> servers;
        synchronized (serverListenerMap) {
            servers = new HashMap<>(serverListenerMap);
        }

        // disconnect the server
        for (SharedConnection connection : core.getInboundConnections()) {
            if (connection != null && connection.getAssociatedServer().equals(server)) {
                connection.disconnect();
            }
        }

        // send state changed
        for (Map.Entry<OALServer, DOFServer.StateListener> entry : servers.entrySet()) {
            OALServer client = entry.getKey();
            // Entries under the placeholder key are listeners registered for all servers; they are
            // reported against the shared server's default server instead of the placeholder.
            if (client == FAKE_DOFSERVER || server.isAssociatedWith(client)) {
                if (client == FAKE_DOFSERVER)
                    client = server.getDefaultServer();
                core.serverStateChanged(entry.getValue(),
                        client, client.createState(server, false));
            }
        }
    }

    /**
     * Add a listener for starting/stopping of a server.  A null server registers
     * the listener for all servers.
     *
     * @param server   The server to bind to
     * @param listener The server state listener
     */
    public void addServerListener(OALServer server, DOFServer.StateListener listener) {
        if (listener == null) return;
        if (core.isDestroying()) return; // DOF is in the process of destroying

        synchronized (serverListenerMap) {
            // A null server means the listener applies to every server.
            if (server == null) {
                server = FAKE_DOFSERVER;
            }
            serverListenerMap.put(server, listener);
        }
    }

    /**
     * Remove a listener.
     *
     * @param server   The server to bind to
     * @param listener The server state listener
     */
    public void removeServerListener(OALServer server, DOFServer.StateListener listener) {
        if (listener == null) return;

        synchronized (serverListenerMap) {
            // The removed callback is queued on the core, so it runs after this method returns.
            serverStateListenerRemoved(listener, server, null);
            serverListenerMap.remove(server == null ? FAKE_DOFSERVER : server);
        }
    }

    /**
     * Return the number of servers registered.
     *
     * @return The number of servers registered.
     */
    public short getServerCount() {
        short count;
        synchronized (servers) {
            // The size is narrowed to short, so counts above 32767 wrap, e.g. 32768 becomes
            // -32768.
            count = (short) servers.size();
        }
        return count;
    }

    /**
     * Return the server associated with this server object.
     *
     * @param server
     * @return The server or null
     */
    public SharedServer resolve(OALServer server) {
        if (server == null) return null;
        DOFServer.Config config = server.getConfig();
        SharedServer.Holder holder;
        synchronized (servers) {
            holder = servers.get(config);
        }
        return holder != null ? holder.getServer() : null;
    }

    /**
     * Return the server objects associated with this shared server.
     *
     * @param server
     * @return The list of servers, or null if server is null
     */
    public List<OALServer> resolve(SharedServer server) {
        if (server == null) return null;
        List<OALServer> list = new ArrayList<>();
        SharedServer.Holder holder;
        synchronized (servers) {
            holder = servers.get(server.getConfig());
        }
        if (holder != null) {
            list.addAll(holder.getOALServers());
        }
        return list;
    }

    /**
     * Return a copy of all known servers, retrying if the copy fails.
     *
     * @return The list of registered servers.
     */
    public List<OALServer> getServers() {
        // The copy is taken under the allServers lock; the loop retries if a copy fails and
        // never returns any other way.
        for (; ; ) {
            try {
                synchronized (allServers) {
                    return new ArrayList<>(allServers);
                }
            } catch (Exception ex) {
                if (DOF.Log.isLogTrace())
                    DOF.Log.message("core", DOF.Log.Level.TRACE, "Retrying getServer");
            }
        }
    }

    /**
     * Record a started server and notify the associated listeners.
     *
     * @param server
     */
    public void addServer(SharedServer server) {
        if (server == null) throw new IllegalArgumentException("addServer: server == null");
        // During destroy, the started server is neither tracked nor reported to listeners.
        if (core.isDestroying()) return; // DOF is in progress of destroying

        DOFServer.Config config = server.getConfig();
        if (DOF.Log.isLogTrace())
            DOF.Log.message("core", DOF.Log.Level.TRACE, this + " - started " + server);

        Map<OALServer, DOFServer.StateListener> servers;
        synchronized (serverListenerMap) {
            servers = new HashMap<>(serverListenerMap);
        }

        SharedServer.Holder holder;
        synchronized (this.servers) {
            holder = this.servers.get(config);
        }
        // Only a tracked config is marked started and has its default server recorded; an
        // untracked shared server is stopped.
        if (holder != null) {
            holder.started(server);
            addServer(server.getDefaultServer());
        } else {
            // not tracked by this manager, stop it
            server.stop();
        }

        for (Map.Entry<OALServer, DOFServer.StateListener> entry : servers.entrySet()) {
            OALServer client = entry.getKey();
            if (client == FAKE_DOFSERVER || server.isAssociatedWith(client)) {
                if (client == FAKE_DOFSERVER)
                    client = server.getDefaultServer();
                core.serverStateChanged(entry.getValue(), client,
                        client.createState(server, true));
            }
        }
    }

    /**
     * Destroy all servers.
     */
    public void destroy() {
        List<SharedServer.Holder> list;
        synchronized (servers) {
            list = new ArrayList<>(servers.values());
        }
        for (SharedServer.Holder holder : list) {
            SharedServer server = holder.getServer();
            if (server != null) {
                // Stop first; a server still started afterwards is terminated with an error.
                server.stop();
                if (server.isStarted())
                    server.terminate(new DOFErrorException(5, "DOF destroyed"));
            }
        }
        // Destroy every recorded server using a copy, after the shared servers are stopped.
        for (OALServer server : getServers()) {
            server.destroy();
        }
        synchronized (servers) {
            servers.clear();
        }
        synchronized (serverListenerMap) {
            // Every remaining listener, including those under the placeholder key, gets a removed
            // callback before the map is cleared.
            for (OALServer server : serverListenerMap.keySet()) {
                if (serverListenerMap.get(server) != null) {
                    serverStateListenerRemoved(serverListenerMap.get(server), server, null);
                }
            }
            serverListenerMap.clear();
        }
    }

    /**
     * Generic route for calling the state changed method
     *
     * @param l The listener.
     * @param server The server.
     * @param state The new state.
     */
    public void serverStateChanged(DOFServer.StateListener l, OALServer server,
                                   DOFServer.State state) {
        queueServerStateChanged(l, server, state);
    }

    private void queueServerStateChanged(final DOFServer.StateListener l, final OALServer server,
                                         final DOFServer.State state) {
        // Listener callbacks go through the core task queue, never on the caller's thread; a null
        // server is reported as a null DOFServer.
        core.queueTask(new CallbackHandling.CallbackRunnable(core, "DOFServer.StateListener.stateChanged") {
            @Override
            public void invoke() {
                DOFServer s = null;
                if (server != null) s = server.getDofServer();
                l.stateChanged(s, state);
            }

            @Override
            public String getName() {
                return server.getDOF().getState().getName() + "-queueServerStateChanged";
            }
        });
    }

    /**
     * @see Namer#getUniqueName(Object)
     */
    @Override
    public DOFServer.Config getUniqueName(DOFServer.Config config) {
        String name = config.getName();
        // Configs cannot be mutated, so a generated "srv" name yields a new config; callers must
        // use the returned config, not the argument.
        if (name == null) {
            name = uniqueNaming.makeUniqueInternal("srv");
            // We cannot mutate the config object, create a new config with the newly
            // generated name.
            config = new DOFServer.Config.Builder(config).setName(name).build();
        } else {
            // An explicit name is checked against names already issued rather than replaced.
            uniqueNaming.verifyIsUnique(name);
        }
        return config;
    }

    public void serverStateListenerRemoved(DOFServer.StateListener listener, OALServer server,
                                           DOFException ex) {
        DOFServer dofServer = null;
        if (server != null)
            dofServer = server.getDofServer();
        queueStateListenerRemoved(listener, dofServer, ex);
    }

    private void queueStateListenerRemoved(final DOFServer.StateListener listener,
                                           final DOFServer dofServer, final DOFException ex) {
        core.queueTask(new CallbackHandling.CallbackRunnable(core, "DOFServer.StateListener.removed") {
            @Override
            public void invoke() {
                listener.removed(dofServer, ex);
            }

            @Override
            public String getName() {
                return dofServer.getState().getName() + "-queueStateListenerRemoved";
            }
        });
    }

    /**
     * Only default servers of started shared servers are added here; stop removes them when detach
     * returns true.
     */
    private void addServer(OALServer server) {
        if (server != null) {
            synchronized (allServers) {
                if (!allServers.contains(server)) {
                    allServers.add(server);
                }
            }
        }
    }

    private void removeServer(OALServer server) {
        if (server != null) {
            synchronized (allServers) {
                if (allServers.contains(server)) allServers.remove(server);
            }
        }
    }

}
