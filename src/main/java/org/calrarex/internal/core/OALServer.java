/*
 * Wraps a DOFServer handle with reference-counted start and stop, fan-out of state listeners, and
 * teardown, together with the value types that hold a server's settings and credentials. Each
 * successful start raises references, either directly in start() or through StartMonitor when an
 * asynchronous start completes. Each stop() on a nonzero count lowers it, and the core is told to
 * really stop only when the count reaches zero. When a related server is set, its start is begun
 * and awaited before ours, and its stop() follows ours. State listeners live in stateListeners,
 * get the cached lastState when they register, and receive later changes through StateNotifier.
 * destroy() drains all references, detaches every listener and frees the unique name.
 */
package org.calrarex.internal.core;

import java.io.IOException;
import java.io.InvalidObjectException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import org.calrarex.internal.protocol.OALTrafficStats;
import org.calrarex.internal.protocol.security.EncryptionUtil;
import org.calrarex.internal.protocol.security.credentials.Credentials;
import org.calrarex.oal.DOF;
import org.calrarex.oal.DOFAddress;
import org.calrarex.oal.DOFConnection;
import org.calrarex.oal.DOFCredentials;
import org.calrarex.oal.DOFDomain;
import org.calrarex.oal.DOFErrorException;
import org.calrarex.oal.DOFException;
import org.calrarex.oal.DOFImmutable;
import org.calrarex.oal.DOFObjectID;
import org.calrarex.oal.DOFOperation;
import org.calrarex.oal.DOFProtocolNegotiator;
import org.calrarex.oal.DOFServer;
import org.calrarex.oal.security.DOFSecurityException;
import org.calrarex.transport.ServerConfig;

/**
 * Implements UniqueNaming.Nameable through getName(), which returns the config name that the first
 * constructor registers with the core's unique naming and that destroy() removes.
 */
public final class OALServer implements UniqueNaming.Nameable
{
  public final DOFServer getDofServer()
  {
    return dofServer;
  }

  /**
   * Listener object tied to this server; on each state change it forwards the new state to every
   * listener in the parent's stateListeners, and destroy() detaches it from the core through
   * removeServerListener.
   */
  private class StateNotifier implements DOFServer.StateListener
  {
    StateNotifier(OALServer parent)
    {
      this.parent = parent;
    }

    public void stateChanged(DOFServer dofServer, DOFServer.State state)
    {
      // The OALServer is resolved from the reporting DOFServer through the global factory, and its
      // core does the dispatch, while the listener list always comes from parent.
      OALServer oalState = core.globalFactory.getOalServer(dofServer);
      List<DOFServer.StateListener> listeners;

      // Copying under the lock lets listeners be added or removed while callbacks run, and keeps
      // the lock from being held during those callbacks.
      synchronized (parent.stateListeners)
      {
        // Create a copy
        listeners = new ArrayList<DOFServer.StateListener>(parent.stateListeners);
      }

      for (DOFServer.StateListener listener : listeners)
      {
        oalState.core.serverStateChanged(listener, parent, state);
      }
    }

    /**
     * Removal notices are ignored; listeners are detached in destroy() and removeStateListener()
     * instead.
     */
    public void removed(DOFServer dofServer, DOFException e)
    {
    }

    private final OALServer parent;
  }

  public final StateNotifier
  getStateNotifier()
  {
    return stateNotifier;
  }

  private boolean
  isDestroying()
  {
    return isDestroying;
  }

  private boolean
  isDestroyed()
  {
    return isDestroyed;
  }

  /**
   * Builds a State from the shared server's exception and traffic stats plus this server's own
   * data and credentials, and caches it as lastState under lastStateMonitor so addStateListener
   * can replay it. Here credentialSet is this server's, while getState() uses the shared server's.
   */
  public DOFServer.State createState(SharedServer server, boolean isStarted)
  {
    synchronized (lastStateMonitor)
    {
      lastState = new State(core,
                            isStarted,
                            server.getException(),
                            serverData,
                            credentialSet,
                            server.getTrafficStats());
      return lastState;
    }
  }

  /**
   * Stores the supplied data, seeds lastState from getState(), and registers the config name with
   * the core's unique naming so that destroy() can later remove it.
   */
  public OALServer(OALCore core,
                   DOFServer server,
                   DOFServer.Config config,
                   ImmutableData serverData,
                   ImmutableCredentialSet credentialSet)
  {
    this.core = core;
    this.dofServer = server;
    this.config = config;

    this.serverData = serverData;
    this.credentialSet = credentialSet;

    // getState() calls core.resolve, so core must already be assigned; this line has to stay after
    // the field assignments.
    this.lastState = getState();

    core.serverManager.uniqueNaming.addName(this.config.getName());
  }

  /**
   * Takes core, config, data and credentials from an existing SharedServer and pairs them with the
   * given DOFServer handle. Unlike the other constructor it does not register the name, though
   * destroy() removes it whenever core is non-null.
   */
  public OALServer(SharedServer   server,
                   DOFServer dofServer)
  {
    if (server == null)
    {
      throw new IllegalArgumentException("server == null");
    }

    this.dofServer = dofServer;

    this.core = server.getCore();
    this.config = server.getConfig();
    this.serverData = server.serverData;
    this.credentialSet = server.credentialSet;
    this.references = 0;

    // getState() dereferences core, so lastState stays null when the shared server has no core,
    // and addStateListener would then replay null.
    if (this.core != null)
    {
      this.lastState = getState();
    }
  }

  /**
   * Teardown guarded by destroyMonitor. The first caller sets isDestroying, which makes start,
   * beginStart, beginRestart, restart, addStateListener, createConnection and createServer return
   * early. It then drains references, detaches the notifier and every listener, and sets
   * isDestroyed, after which stop, removeStateListener and toString treat the server as gone.
   */
  public void destroy()
  {
    synchronized (destroyMonitor)
    {
      // A repeated call returns here; a concurrent caller waits on destroyMonitor until the first
      // caller finishes, then sees the flag.
      if (isDestroying)
      {
        return;
      }

      isDestroying = true;
      synchronized (referenceMonitor)
      {
        // isDestroyed is still false here, so each stop() lowers references by one, informs the
        // core and stops the parent once. Example: references = 3 gives three stop() calls, and
        // only the third passes shouldStop true. The monitor is reentrant, so stop() can take it
        // again.
        while (references > 0)
        {
          stop();
        }
      }

      if (core != null)
      {
        core.removeServerListener(this, stateNotifier);
      }

      // Every listener gets a removal notice from the core before the list is cleared.
      synchronized (stateListeners)
      {
        for (DOFServer.StateListener listener : stateListeners)
        {
          core.serverStateListenerRemoved(listener, this, null);
        }

        stateListeners.clear();
      }

      isDestroyed = true;
    }

    // Name removal runs after the flags are set and outside destroyMonitor.
    if (core != null)
    {
      core.serverManager.uniqueNaming.removeName(config.getName());
    }
  }

  /**
   * Runs destroy() when the object is collected, so a server dropped without destroy() still
   * releases its references and name; super.finalize() runs even if destroy() throws.
   */
  protected void finalize()
      throws Throwable
  {
    try
    {
      destroy();
    }
    finally
    {
      super.finalize();
    }
  }

  public String getName()
  {
    return config.getName();
  }

  /**
   * Blocking start. It starts and waits on the parent first, refuses when credentials or domains
   * are configured without the new security policy, then hands a StartOperation to the core pool
   * and waits up to timeout. The reference is counted only after waitComplete returns normally; if
   * that call throws, references keeps its old value.
   */
  public void start(int timeout)
      throws DOFException
  {
    if(timeout < 0)
    {
      throw new IllegalArgumentException("start: timeout < 0");
    }

    // After destroy() begins, start does nothing and throws nothing.
    if (isDestroying())
    {
      return;
    }

    // Get the bridge operation from the parent
    // server.

    DOFOperation.Start bridgeOperation = null;
    DOFException parentException = null;

    // A parent failure is not thrown here; it is stored and attached to the operation below, so
    // the caller gets it through waitComplete.
    if (getRelatedServer() != null)
    {
      try
      {
        bridgeOperation = getRelatedServer().beginStart(timeout, null, null);
        // A null parent operation becomes a DOFErrorException, which the catch just below stores
        // as parentException.
        if (bridgeOperation == null) throw new DOFErrorException(256);

        bridgeOperation.waitComplete(timeout);
      }
      catch (DOFException e)
      {
        parentException = e;
      }
    }

    // Encryption support only needs to be
    // verified when the config has
    // credentials or domains.

    int numCredentials = config.getCredentials().size();
    int numDomains = config.getDomains().size();

    boolean mustVerifyEncryption = false;

    // Example: one credential and zero domains gives 1 > 0, so the policy check is required; zero
    // of both skips it.
    if ((numCredentials > 0) || (numDomains > 0))
    {
      mustVerifyEncryption = true;
    }

    boolean isNewPolicyInstalled = EncryptionUtil.isInstalledNewSecurityPolicy();

    // If we must verify encryption
    // then the new policy must be installed.
    // If it is not, don't start the server.

    if (mustVerifyEncryption && !isNewPolicyInstalled)
    {
      // This is thrown before any operation is created or any reference of this server is counted.
      // A parent reference taken above is released first, so a refused start leaves no state behind.
      if (bridgeOperation != null && parentException == null)
      {
        getRelatedServer().stop();
      }
      throw new DOFSecurityException(
          402,
          "256-bit encryption not supported. Updated security policy files may need to be installed.");
    }

    // Create the state object for the operation.

    OALOperation.State myState = new OALOperation.State(core, null,
                              core.createOperationID(), timeout);

    // No listener is passed, so StartMonitor does not run and the count is raised directly below
    // instead.
    SharedServer.StartOperation operation =
      new SharedServer.StartOperation(core,
                                      this,
                                      myState,
                                      null,
                                      bridgeOperation,
                                      null);

    if (parentException != null)
    {
      operation.setException(parentException);
    }

    // The core pool runs the operation, and waitComplete blocks this thread up to timeout for its
    // result.
    core.poolProcess(operation);
    operation.waitComplete(timeout);

    synchronized (referenceMonitor)
    {
      ++references;
    }
  }

  /**
   * A fresh State is built on each call, so the answer comes from the shared server the core
   * resolves, not from lastState.
   */
  public boolean isStarted()
  {
    return getState().isStarted();
  }

  /**
   * Releases one reference with stop(), restarts the parent, then start() takes a new reference,
   * so the count is unchanged when every step succeeds. If start() throws, the reference released
   * by stop() stays released.
   */
  public void restart(int timeout)
      throws DOFException
  {
    if(timeout < 0)
    {
      throw new IllegalArgumentException("restart: timeout < 0");
    }

    if (isDestroying())
    {
      return;
    }

    stop();

    if (getRelatedServer() != null)
    {
      getRelatedServer().restart(timeout);
    }

    start(timeout);
  }

  /**
   * Wraps the caller's listener for beginStart. On successful completion it counts a reference on
   * the server that owns the operation, then, if a listener was given, calls it through a
   * CallbackHandling.CallbackInvoker instead of directly.
   */
  public class StartMonitor implements DOFServer.StartOperationListener
  {
    StartMonitor(DOFServer.StartOperationListener operationListener)
    {
      this.operationListener = operationListener;
    }

    public void complete(DOFOperation operation, DOFException exception)
    {
      DOFOperation.Start start = (DOFOperation.Start)operation;

      // The server is looked up from the operation, not taken from the enclosing instance, so the
      // count lands on whatever OALServer the global factory maps to that DOFServer.
      final OALServer server = core.globalFactory.getOalServer(start.getServer());

      // A failed start adds no reference, so no later stop() is owed for it.
      if (exception == null)
      {
        synchronized (server.referenceMonitor)
        {
          ++server.references;
        }
      }

      if (operationListener != null)
      {
        final DOFOperation op = operation;

        CallbackHandling.CallbackInvoker callback =
          new CallbackHandling.CallbackInvoker(core,
                                               "DOFServer.StartOperationListener.complete")
          {
            public void
            invoke()
                throws Exception
                {
                  operationListener.complete(op, exception);
                }
          };

        callback.tryCallback();
      }
    }

    private final DOFServer.StartOperationListener operationListener;
  }

  /**
   * Asynchronous start. Unlike start(), a null parent operation makes this return null, and the
   * parent start is still awaited on the calling thread before this operation goes to the pool.
   * The reference is counted by StartMonitor on success, not here.
   */
  public DOFOperation.Start beginStart(int timeout,
                                       DOFServer.StartOperationListener operationListener,
                                       Object threadLocal)
  {
    if (timeout < 0)
    {
      throw new IllegalArgumentException("beginStart: timeout < 0");
    }

    // Once destroy() has begun this returns null instead of an operation, so callers must check
    // for null.
    if (isDestroying())
    {
      return null;
    }

    // Get the bridge operation from the parent
    // server.

    DOFOperation.Start bridgeOperation = null;
    DOFException parentException = null;

    if (getRelatedServer() != null)
    {
      bridgeOperation = getRelatedServer().beginStart(timeout, null, threadLocal);

      if (bridgeOperation == null)
      {
        return null;
      }

      try
      {
        bridgeOperation.waitComplete(timeout);
      }
      catch (DOFException e)
      {
        parentException = e;
      }
    }

    // Create the state object for the operation.

    OALOperation.State myState =
      new OALOperation.State(core, null,
                core.createOperationID(), timeout);

    StartMonitor monitor = new StartMonitor(operationListener);

    // Make the new operation and give it to the pool to manage.

    SharedServer.StartOperation operation =
      new SharedServer.StartOperation(core,
                                      this,
                                      myState,
                                      monitor,
                                      bridgeOperation,
                                      threadLocal);

    if (parentException != null)
    {
      operation.setException(parentException);
    }

    core.poolProcess(operation);
    return operation;
  }

  /**
   * Asynchronous restart that asks the parent for a restart operation and awaits it here. The
   * caller's listener goes to the operation as given, without a StartMonitor, so this path neither
   * calls stop() nor counts a reference.
   */
  public DOFOperation.Start beginRestart(int timeout,
                                   DOFServer.StartOperationListener operationListener,
                                   Object threadLocal)
  {
    if (timeout < 0)
    {
      throw new IllegalArgumentException("beginRestart: timeout < 0");
    }

    if (isDestroying())
    {
      return null;
    }

    // Get the bridge operation from the parent
    // server.

    DOFOperation.Start bridgeOperation = null;
    DOFException parentException = null;

    if (getRelatedServer() != null)
    {
      bridgeOperation = getRelatedServer().beginRestart(timeout, null, threadLocal);

      if (bridgeOperation == null)
      {
        return null;
      }

      try
      {
        bridgeOperation.waitComplete(timeout);
      }
      catch (DOFException e)
      {
        parentException = e;
      }
    }

    // Create the state object for the operation.

    OALOperation.State myState =
      new OALOperation.State(core, null,
                core.createOperationID(), timeout);

    // Make the new operation and give it to the pool to manage.

    SharedServer.StartOperation operation =
      new SharedServer.StartOperation(core,
                                      this,
                                      myState,
                                      operationListener,
                                      bridgeOperation,
                                      threadLocal);

    if (parentException != null)
    {
      operation.setException(parentException);
    }

    core.poolProcess(operation);
    return operation;
  }

  /**
   * Releases one reference taken by start() or StartMonitor. The core is told on every release,
   * with shouldStop true only for the last one, and the parent gets one stop() per release.
   */
  public void stop()
  {
    // After destroy() completes no references remain, so there is nothing to release.
    if (isDestroyed())
    {
      return;
    }

    boolean shouldStop;

    synchronized (referenceMonitor)
    {
      // The count stops at zero, so extra stop() calls never go negative. Example: two starts
      // give references = 2; the first stop leaves 1 with shouldStop false, and the second leaves
      // 0 with shouldStop true. A third stop finds 0 and returns without telling the core or the
      // parent.
      if (references == 0) return;
      --references;
      shouldStop = references == 0;
    }

    core.stop(this, shouldStop);

    if (getRelatedServer() != null)
    {
      getRelatedServer().stop();
    }
  }

  /**
   * Registers a listener once; a listener that is already present is ignored and gets no second
   * replay.
   */
  public void addStateListener(DOFServer.StateListener stateListener)
  {
    if(stateListener == null)
    {
      throw new IllegalArgumentException("addStateListener: stateListener == null");
    }

    if (isDestroying())
    {
      return;
    }

    synchronized (stateListeners)
    {
      if (stateListeners.contains(stateListener))
      {
        return;
      }

      DOFServer.State state = null;
      synchronized (lastStateMonitor)
      {
        // Get the current state so that
        // the newly added listener
        // is up to date.
        state = lastState;
      }

      // The replay runs under the list lock and before the add, so the listener's first call
      // carries the cached state, which is null if none was ever built.
      core.serverStateChanged(stateListener, this, state);
      stateListeners.add(stateListener);
    }
  }

  /**
   * The core's removal notice is sent even for a listener that was never registered, because the
   * result of remove() is not checked. This method still works while destroy() is running and
   * stops only after it completes.
   */
  public void removeStateListener(DOFServer.StateListener stateListener)
  {
    if(stateListener == null)
    {
      throw new IllegalArgumentException("removeStateListener: stateListener == null");
    }

    if (isDestroyed())
    {
      return;
    }

    synchronized (stateListeners)
    {
      stateListeners.remove(stateListener);
      core.serverStateListenerRemoved(
          stateListener, this, null);
    }
  }

  /**
   * Builds a new State on each call. When the core resolves a SharedServer, its started flag,
   * exception, credentials and traffic stats are used; otherwise the server is reported stopped
   * with no exception, with its own credentials and a new OALTrafficStats.
   */
  public DOFServer.State getState()
  {
    State state;
    SharedServer sharedServer = core.resolve(this);

    if (sharedServer != null)
    {
      boolean isStarted = sharedServer.isStarted();

      state = new State(core,
                        isStarted, sharedServer.getException(),
                        serverData, sharedServer.credentialSet,
                        sharedServer.getTrafficStats());
    }
    else
    {
      boolean isStarted = false;

      state = new State(core,
                        isStarted, null,
                        serverData,
                        credentialSet,
                        new OALTrafficStats());
    }

    return state;
  }

  public DOFServer.Config getConfig()
  {
    return config;
  }

  public DOF getDOF()
  {
    return core.getDOF();
  }

  /**
   * Only HUB, GROUP, or DATAGRAM_STATELESS connections with a non-unicast address are allowed.
   * Example: DATAGRAM_STATELESS with a UNICAST address fails the third test and throws, while the
   * same type with any other address type passes. The core then makes the connection name unique.
   */
  public DOFConnection createConnection(DOFConnection.Config connectionConfig)
  {
    if (connectionConfig == null)
    {
      throw new IllegalArgumentException("createConnection: config == null");
    }
    else if (connectionConfig.getConnectionType() != DOFConnection.Type.HUB &&
             connectionConfig.getConnectionType() != DOFConnection.Type.GROUP &&
             (connectionConfig.getConnectionType() != DOFConnection.Type.DATAGRAM_STATELESS ||
              connectionConfig.getAddress().getAddressType() == DOFAddress.Type.UNICAST))
    {
      throw new IllegalArgumentException(
          "createConnection: not a HUB, GROUP, or MULTICAST DATAGRAM_STATELESS connection type");
    }

    if (isDestroying())
    {
      return null;
    }

    DOFConnection.Config myConfig = core.getUniqueConnectionName(connectionConfig);
    OALConnection oalConnection = core.globalFactory.createConnection(core, myConfig, this);

    // A connection whose factory result has a null config is reported to the caller as null.
    if (oalConnection.getConfig() == null)
    {
      return null;
    }

    return oalConnection.getDofConnection();
  }

  /**
   * Creates a child server under a unique name and makes this server its relatedServer, so the
   * child's start, restart and stop calls also drive this one.
   */
  public OALServer createServer(DOFServer.Config serverConfig)
  {
    if (serverConfig == null)
    {
      throw new IllegalArgumentException("createServer: config == null");
    }

    if (isDestroying())
    {
      return null;
    }

    DOFServer.Config myConfig = core.getUniqueServerName(serverConfig);
    OALServer serverState = core.globalFactory.createServer(core, myConfig);
    // The link is set before the config check, so even a child that is returned as null has this
    // server as its parent.
    serverState.relatedServer = this;

    if (serverState.getConfig() == null)
    {
      return null;
    }

    return serverState;
  }

  /**
   * Null unless createServer assigned this server as a child.
   */
  public OALServer getRelatedServer()
  {
    return relatedServer;
  }

  /**
   * Once destroyed, returns a fixed text instead of the config's text.
   */
  public String toString()
  {
    if (isDestroyed()) return "destroyed server";
    return config.toString();
  }

  // ////////////////////////////////////////////
  // / Nested Classes
  // ////////////////////////////////////////////

  public final static class Data
  {
    public String name;
    public DOFServer.Type type;
    public DOFAddress target;
    public DOF.SecurityDesire securityDesire;
    public DOFProtocolNegotiator negotiator;
    public ServerConfig tConfig;
    public int maxSendSilence;
    public int maxReceiveSilence;
    public short maxConnections;
    public DOFOperation.Bridge.Config bridge;
    public boolean isTunnelDomains;

    /**
     * Defaults: security desire ANY, the default protocol negotiator, maxReceiveSilence 120000,
     * maxSendSilence Integer.MAX_VALUE and maxConnections 0; type is not assigned and stays null.
     */
    public Data()
    {
      name = null;
      target = null;
      securityDesire = DOF.SecurityDesire.ANY;
      negotiator = DOFProtocolNegotiator.createDefault();
      tConfig = null;
      maxReceiveSilence = 120000;
      maxSendSilence = Integer.MAX_VALUE;
      maxConnections = 0;
      bridge = null;
      isTunnelDomains = false;
    }

    /**
     * Copies every field from an ImmutableData so the values can be edited and then frozen again
     * through the ImmutableData(Data) constructor.
     */
    public Data(ImmutableData idata)
    {
      this.name = idata.name;
      this.type = idata.type;
      this.target = idata.target;
      this.securityDesire = idata.securityDesire;
      this.negotiator = idata.negotiator;
      this.tConfig = idata.tConfig;
      this.maxSendSilence = idata.maxSendSilence;
      this.maxReceiveSilence = idata.maxReceiveSilence;
      this.maxConnections = idata.maxConnections;
      this.bridge = idata.bridge;
      this.isTunnelDomains = idata.isTunnelDomains;
    }
  }

  /**
   * Frozen copy of Data, held by servers and by their State snapshots.
   */
  public final static class ImmutableData
      implements DOFImmutable, Serializable
  {
    private static final long serialVersionUID=6369118195018474579L;

    public final String name;
    public final DOFServer.Type type;
    public final DOFAddress target;
    public final DOF.SecurityDesire securityDesire;
    public final DOFProtocolNegotiator negotiator;
    public final ServerConfig tConfig;
    public final int maxSendSilence;
    public final int maxReceiveSilence;
    public final short maxConnections;
    /**
     * Transient, so default serialization skips it and a deserialized instance has a null bridge.
     */
    public final transient DOFOperation.Bridge.Config bridge;
    public final boolean isTunnelDomains;

    public ImmutableData(Data vdata)
    {
      this.name = vdata.name;
      this.type = vdata.type;
      this.target = vdata.target;
      this.securityDesire = vdata.securityDesire;
      this.negotiator = vdata.negotiator;
      this.tConfig = vdata.tConfig;
      this.maxSendSilence = vdata.maxSendSilence;
      this.maxReceiveSilence = vdata.maxReceiveSilence;
      this.maxConnections = vdata.maxConnections;
      this.bridge = vdata.bridge;
      this.isTunnelDomains = vdata.isTunnelDomains;
    }

    /**
     * Used by readResolve to rebuild the object after deserialization.
     */
    private ImmutableData(ImmutableData vdata)
    {
      this.name = vdata.name;
      this.type = vdata.type;
      this.target = vdata.target;
      this.securityDesire = vdata.securityDesire;
      this.negotiator = vdata.negotiator;
      this.tConfig = vdata.tConfig;
      this.maxSendSilence = vdata.maxSendSilence;
      this.maxReceiveSilence = vdata.maxReceiveSilence;
      this.maxConnections = vdata.maxConnections;
      this.bridge = vdata.bridge;
      this.isTunnelDomains = vdata.isTunnelDomains;
    }

    /**
     * Compares every field except name and negotiator, so two data objects that differ only in
     * name are equal; hashCode skips the same two fields, which keeps the pair consistent.
     */
    public boolean
    equals(Object o)
    {
      if (this == o) return true;
      if (o == null || getClass() != o.getClass()) return false;

      ImmutableData that = (ImmutableData) o;

      if (maxConnections != that.maxConnections) return false;
      if (maxReceiveSilence != that.maxReceiveSilence) return false;
      if (maxSendSilence != that.maxSendSilence) return false;
      if (securityDesire != that.securityDesire) return false;
      if (tConfig != null ? !tConfig.equals(that.tConfig) : that.tConfig != null) return false;
      if (target != null ? !target.equals(that.target) : that.target != null) return false;
      if (type != that.type) return false;
      if (bridge != null ? !bridge.equals(that.bridge) : that.bridge != null) return false;
      if (isTunnelDomains != that.isTunnelDomains) return false;

      return true;
    }

    public int
    hashCode()
    {
      // Folds the fields that equals compares, multiplying by 31 at each step; a null reference
      // contributes 0.
      int result = 0;
      result = 31 * result + (type != null ? type.hashCode() : 0);
      result = 31 * result + (target != null ? target.hashCode() : 0);
      result = 31 * result + (securityDesire != null ? securityDesire.hashCode() : 0);
      result = 31 * result + (tConfig != null ? tConfig.hashCode() : 0);
      result = 31 * result + maxSendSilence;
      result = 31 * result + maxReceiveSilence;
      result = 31 * result + (int) maxConnections;
      result = 31 * result + (bridge != null ? bridge.hashCode() : 0);
      result = 31 * result + (isTunnelDomains ? 1 : 0);
      return result;
    }

    private void writeObject(ObjectOutputStream out)
        throws IOException
    {
      out.defaultWriteObject();
    }

    private void readObject(ObjectInputStream in)
        throws IOException, ClassNotFoundException
    {
      in.defaultReadObject();
    }

    /**
     * Replaces the deserialized instance with a copy built by the private constructor; any
     * exception is rethrown as InvalidObjectException that keeps only the message.
     */
    private Object readResolve()
        throws ObjectStreamException
    {
      try
      {
        return new ImmutableData(this);
      }
      catch (Exception e)
      {
        final InvalidObjectException i = new InvalidObjectException(e.getMessage());
        throw i;
      }
    }
  }

  /**
   * Frozen form of CredentialSet: the three lists are wrapped in ImmutableList, and the two single
   * credentials are shared by reference.
   */
  public static final class ImmutableCredentialSet
      implements DOFImmutable, Serializable
  {
    private static final long serialVersionUID=-4774378685839125061L;

    public final ImmutableList<Credentials> serverCredentials;
    public final ImmutableList<DOFDomain.Config> domains;
    public final ImmutableList<DOFObjectID.Domain> trustedDomains;
    public final Credentials wildcardCredentials;
    public final Credentials domainDiscoveryCredentials;

    public ImmutableCredentialSet(CredentialSet ciSet)
    {
      serverCredentials = new ImmutableList<Credentials>(ciSet.serverCredentials);
      domains = new ImmutableList<DOFDomain.Config>(ciSet.domains);
      trustedDomains = new ImmutableList<DOFObjectID.Domain>(ciSet.trustedDomains);
      wildcardCredentials = ciSet.wildcardCredentials;
      domainDiscoveryCredentials = ciSet.domainDiscoveryCredentials;
    }

    private ImmutableCredentialSet(ImmutableCredentialSet ciSet)
    {
      serverCredentials = new ImmutableList<Credentials>(ciSet.serverCredentials);
      domains = new ImmutableList<DOFDomain.Config>(ciSet.domains);
      trustedDomains = new ImmutableList<DOFObjectID.Domain>(ciSet.trustedDomains);
      wildcardCredentials = ciSet.wildcardCredentials;
      domainDiscoveryCredentials = ciSet.domainDiscoveryCredentials;
    }

    private void writeObject(ObjectOutputStream out)
        throws IOException
    {
      out.defaultWriteObject();
    }

    private void readObject(ObjectInputStream in)
        throws IOException, ClassNotFoundException
    {
      in.defaultReadObject();
    }

    /**
     * Same rebuild-on-read scheme as ImmutableData, with failures turned into
     * InvalidObjectException.
     */
    private Object readResolve()
        throws ObjectStreamException
    {
      try
      {
        return new ImmutableCredentialSet(this);
      }
      catch (Exception e)
      {
        final InvalidObjectException i = new InvalidObjectException(e.getMessage());
        throw i;
      }
    }

    /**
     * Unlike ImmutableData, all five fields take part in equals and hashCode.
     */
    public boolean equals(Object o)
    {
      if (this == o) return true;
      if (o == null || getClass() != o.getClass()) return false;

      ImmutableCredentialSet that = (ImmutableCredentialSet) o;

      if (!serverCredentials.equals(that.serverCredentials)) return false;
      if (!domains.equals(that.domains)) return false;
      if (!trustedDomains.equals(that.trustedDomains)) return false;
      if (wildcardCredentials != null ? !wildcardCredentials.equals(that.wildcardCredentials) : that.wildcardCredentials != null) return false;
      if (domainDiscoveryCredentials != null ? !domainDiscoveryCredentials.equals(that.domainDiscoveryCredentials) : that.domainDiscoveryCredentials != null)
        return false;

      return true;
    }

    public int hashCode()
    {
      int result = serverCredentials.hashCode();
      result = 31 * result + domains.hashCode();
      result = 31 * result + trustedDomains.hashCode();
      result = 31 * result + (wildcardCredentials != null ? wildcardCredentials.hashCode() : 0);
      result = 31 * result + (domainDiscoveryCredentials != null ? domainDiscoveryCredentials.hashCode() : 0);

      return result;
    }
  }

  /**
   * Mutable working form; the default constructor starts with three empty lists and no wildcard or
   * discovery credentials.
   */
  public final static class CredentialSet
  {
    public List<Credentials> serverCredentials;
    public List<DOFDomain.Config> domains;
    public List<DOFObjectID.Domain> trustedDomains;
    public Credentials wildcardCredentials;
    public Credentials domainDiscoveryCredentials;

    public CredentialSet()
    {
      serverCredentials = new ArrayList<Credentials>(0);
      domains = new ArrayList<DOFDomain.Config>(0);
      trustedDomains = new ArrayList<DOFObjectID.Domain>(0);
      wildcardCredentials = null;
      domainDiscoveryCredentials = null;
    }

    /**
     * New ArrayLists are built from the immutable lists, so edits here leave the source set
     * unchanged; the credentials objects themselves are shared.
     */
    public CredentialSet(ImmutableCredentialSet ciSet)
    {
      serverCredentials = new ArrayList<Credentials>(ciSet.serverCredentials);
      domains = new ArrayList<DOFDomain.Config>(ciSet.domains);
      trustedDomains = new ArrayList<DOFObjectID.Domain>(ciSet.trustedDomains);
      wildcardCredentials = ciSet.wildcardCredentials != null ? ciSet.wildcardCredentials : null;
      domainDiscoveryCredentials = ciSet.domainDiscoveryCredentials != null ?
                                   ciSet.domainDiscoveryCredentials : null;
    }
  }

  /**
   * Snapshot of a server's started flag, last exception, settings and credentials. Getters read
   * serverData and credentialSet, and the credential getters convert internal credentials through
   * the core's global factory on each call.
   */
  public static class State
      implements DOFServer.State, DOFImmutable
  {

    public DOFException getException()
    {
      return exception;
    }

    public boolean isStarted()
    {
      return isStarted;
    }

    State(OALCore  core,
                 boolean  isStarted,
                 DOFException   exception,
                 ImmutableData  serverData,
                 ImmutableCredentialSet  credentialSet,
                 OALTrafficStats trafficStats)
    {
      this.core = core;
      this.isStarted = isStarted;
      this.exception = exception;
      this.serverData = serverData;
      this.credentialSet = credentialSet;
      this.trafficStats = trafficStats;
    }

    public String toString()
    {
      if(isStarted)
        return "Started";
      else
        return "Stopped";
    }

    public DOFServer.Type getServerType()
    {
      return serverData.type;
    }

    public String getName()
    {
      return serverData.name;
    }

    public DOFAddress getAddress()
    {
      return serverData.target;
    }

    public DOF.SecurityDesire getSecurityDesire()
    {
      return serverData.securityDesire;
    }

    public DOFProtocolNegotiator getProtocolNegotiator()
    {
      return serverData.negotiator;
    }

    public ServerConfig
    getTransportConfig()
    {
      return serverData.tConfig;
    }

    public int getMaxSendSilence()
    {
      return serverData.maxSendSilence;
    }

    public int getMaxReceiveSilence()
    {
      return serverData.maxReceiveSilence;
    }

    public int getMaxConnections()
    {
      return serverData.maxConnections;
    }

    /**
     * Each call builds a new list, converting every server credential with
     * createNeuteredCredentials.
     */
    public List<DOFCredentials> getCredentials()
    {
      List<DOFCredentials> credentials = new ArrayList<DOFCredentials>();

      for (Credentials credential : credentialSet.serverCredentials)
      {
        credentials.add(core.globalFactory.createNeuteredCredentials(credential));
      }

      return credentials;
    }

    /**
     * A null wildcard credential stays null; otherwise a DOFCredentials is made from the internal
     * one on each call.
     */
    public DOFCredentials getWildcardCredentials()
    {
      return credentialSet.wildcardCredentials == null ?
             null : core.globalFactory.createCredentialsFromInternal(credentialSet.wildcardCredentials);
    }

    public DOFCredentials getDomainDiscoveryCredentials()
    {
      return credentialSet.domainDiscoveryCredentials == null ?
             null : core.globalFactory.createCredentialsFromInternal(credentialSet.domainDiscoveryCredentials);
    }

    /**
     * Returns a copy taken while synchronized on the stored list, so callers can modify the result
     * without affecting the set.
     */
    public List<DOFObjectID.Domain> getTrustedDomains()
    {
      List<DOFObjectID.Domain> list = null;

      synchronized (credentialSet.trustedDomains)
      {
        list = new ArrayList<DOFObjectID.Domain>(credentialSet.trustedDomains);
      }

      return list;
    }

    public DOF.TrafficStats
    getTrafficStats()
    {
      return trafficStats;
    }

    public boolean isTunnelDomains()
    {
      return serverData.isTunnelDomains;
    }

    public ImmutableData getServerData()
    {
      return serverData;
    }

    private final OALCore core;
    private final boolean isStarted;
    private final DOFException exception;

    private final ImmutableData serverData;
    private final ImmutableCredentialSet credentialSet;

    private final OALTrafficStats trafficStats;
  }

  private final DOFServer dofServer;
  public static final String DEFAULT_NAME = "srv";
  /**
   * Created together with the instance; destroy() detaches it from the core.
   */
  private final StateNotifier stateNotifier =
      new StateNotifier(this);
  /**
   * Last State built by createState or a constructor; read and written under lastStateMonitor, and
   * replayed to each new listener.
   */
  private DOFServer.State lastState;
  private final Object lastStateMonitor = new Object();
  private final OALCore core;
  private final DOFServer.Config config;
  final ImmutableData serverData;
  final ImmutableCredentialSet credentialSet;
  /**
   * Number of outstanding starts; changed only under referenceMonitor and never below zero,
   * because stop() returns when it is already zero.
   */
  private int references = 0;
  private final Object referenceMonitor = new Object();
  /**
   * Guarded by synchronizing on the list itself, since LinkedList has no locking of its own.
   */
  private final List<DOFServer.StateListener> stateListeners = new LinkedList<DOFServer.StateListener>();
  /**
   * isDestroying is set at the start of destroy() and isDestroyed at its end; both are volatile so
   * that unsynchronized readers in the start, stop and listener methods see the change.
   */
  private volatile boolean isDestroying = false;
  private volatile boolean isDestroyed = false;
  /**
   * Parent whose start and stop are chained with this server's; createServer sets it on the child.
   */
  private OALServer relatedServer;
  private final Object destroyMonitor = new Object();
}
