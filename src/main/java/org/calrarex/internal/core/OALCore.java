package org.calrarex.internal.core;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import org.calrarex.internal.core.security.DomainStore;
import org.calrarex.internal.protocol.ConnectionStack;
import org.calrarex.internal.protocol.DefaultTransportManager;
import org.calrarex.internal.protocol.EPSException;
import org.calrarex.internal.protocol.OALTrafficStats;
import org.calrarex.internal.protocol.OperationID;
import org.calrarex.internal.protocol.TransportManager;
import org.calrarex.internal.protocol.epp.EPP;
import org.calrarex.internal.protocol.oap.AliasManager;
import org.calrarex.internal.protocol.oap.InterestOperation;
import org.calrarex.internal.protocol.oap.OAPRouter;
import org.calrarex.internal.protocol.oap.ProvideOperation;
import org.calrarex.internal.protocol.security.credentials.Credentials;
import org.calrarex.internal.util.AsyncRunnable;
import org.calrarex.internal.util.NameableRunnable;
import org.calrarex.internal.util.ScheduledTask;
import org.calrarex.internal.util.TaskQueue;
import org.calrarex.internal.util.ThreadPool;
import org.calrarex.internal.util.TimeSliceScheduler;
import org.calrarex.oal.DOF;
import org.calrarex.oal.DOFConnection;
import org.calrarex.oal.DOFCredentials;
import org.calrarex.oal.DOFDomain;
import org.calrarex.oal.DOFErrorException;
import org.calrarex.oal.DOFException;
import org.calrarex.oal.DOFInterfaceID;
import org.calrarex.oal.DOFObjectID;
import org.calrarex.oal.DOFRouteInfo;
import org.calrarex.oal.DOFServer;
import org.calrarex.oal.DOFSystem;
import org.calrarex.oal.DOFUtil;
import org.calrarex.oal.security.DOFPermission;

/**
 * The engine of one DOF instance. It owns the thread pools, the schedulers, the callback queue, the
 * operation table, the routers, the connection, server, route and interest managers, the transport
 * manager and the domain store, and it keeps the systems, authenticators and domains of the DOF.
 * Every operation enters the core through {@link #process(OALOperation)}, which keeps the
 * operation table and tells each operation how it was updated; the operations route themselves.
 */
public final class OALCore implements TaskQueuer
{
    /**
     * Operations are scheduled in slices of this many milliseconds.
     */
    private static final int SCHEDULER_TIME_SLICE = 100;
    /**
     * Subscription updates are scheduled in slices of this many milliseconds.
     */
    private static final int UPDATE_SCHEDULER_TIME_SLICE = 10;
    /**
     * Grants are counted in minutes.
     */
    private static final long GRANT_TIME_UNIT = 60 * 1000;
    /**
     * The systems are checked this often for grants that are due to be renewed.
     */
    private static final long GRANT_CHECK_PERIOD = 1000;
    /**
     * Time given to queued callbacks and pool threads to finish when the core is destroyed.
     */
    private static final int DESTROY_TIMEOUT = 1000;
    /**
     * Operation counts are written as compressed longs, which hold 30 bits.
     */
    private static final int OPERATION_COUNT_MASK = 0x3FFFFFFF;

    private static final UniqueNaming coreNaming = new UniqueNaming();

    /**
     * Shared by all cores and created by the first one, like the fake connection and server of the
     * managers. Scopes are compared with these by identity.
     */
    private static volatile OALSecurityScope unsecureScope;
    private static volatile OALSecurityScope globalPointScope;
    private static final Object staticScopeMonitor = new Object();

    /**
     * Creates the protocol instances and converts between the public objects and their internal
     * counterparts.
     */
    public final DOF.DefaultProtocolFactory globalFactory;
    public final UniqueNaming systemUniqueNaming = new UniqueNaming();
    public final UniqueNaming authUniqueNaming = new UniqueNaming();
    public final OALConnectionManager connectionManager;
    public final OALServerManager serverManager;
    public final OALCoreInterestManager interestManager;

    private final DOF dof;
    private final String name;
    private final boolean isRouter;
    private final DOFObjectID.Source sourceID;

    private final ThreadPool threadPool;
    private final ThreadPool appThreadPool;
    private final ThreadPool authThreadPool;
    private final TimeSliceScheduler scheduler;
    private final TimeSliceScheduler updateScheduler;
    private final TaskQueue taskQueue;
    private final CallbackHandling callbackHandling = new CallbackHandling();

    /**
     * The operation table. Its maps are unsynchronized, so every access holds its monitor.
     */
    private final OALOperation.Store operationStore = new OALOperation.Store();
    private final AtomicInteger operationCount = new AtomicInteger();

    private final OALRouteManager routeManager;
    private final AliasManager aliasManager = new AliasManager();
    private final DomainStore domainStore;
    private final TransportManager transportManager;
    private final OALTrafficStats trafficStats = new OALTrafficStats();

    private final List<OALSystem> systems = new ArrayList<OALSystem>();
    private final List<OALAuthenticator> authenticators = new ArrayList<OALAuthenticator>();
    private final List<OALDomain> domains = new ArrayList<OALDomain>();
    private final Map<Credentials, DOFObjectID.Source> secureSourceIDs = new HashMap<Credentials, DOFObjectID.Source>();

    private final Object destroyMonitor = new Object();
    private volatile boolean isDestroying = false;
    private volatile boolean isDestroyed = false;

    /**
     * Creates the core of a DOF and starts its schedulers.
     *
     * @param dof the DOF this core runs.
     * @param config the configuration of the DOF.
     */
    public OALCore(DOF dof, DOF.Config config)
    {
        if (dof == null || config == null)
            throw new IllegalArgumentException("OALCore: dof == null || config == null");

        this.dof = dof;
        this.isRouter = config.isRouter();
        synchronized (coreNaming)
        {
            // An unnamed DOF gets "dof" and a number; a given name is taken as it is.
            this.name = (config.getName() != null) ? config.getName() : coreNaming.makeUniqueInternal("dof");
            coreNaming.addName(this.name);
        }

        this.globalFactory = new DOF.DefaultProtocolFactory();
        this.sourceID = DOFObjectID.Source.create(DOFObjectID.create(128, DOFUtil.createGuid()));

        this.threadPool = new ThreadPool(name, config.getThreadPoolSize());
        this.appThreadPool = new ThreadPool(name + "-app", config.getAppThreadPoolSize());
        this.authThreadPool = new ThreadPool(name + "-auth", config.getAuthThreadPoolSize());
        // The operation scheduler passes this core to the tasks it runs.
        this.scheduler = new TimeSliceScheduler(SCHEDULER_TIME_SLICE, this, name + "-Scheduler", threadPool);
        this.updateScheduler = new TimeSliceScheduler(UPDATE_SCHEDULER_TIME_SLICE, this, name + "-UpdateScheduler", threadPool);
        this.taskQueue = new TaskQueue(threadPool);

        synchronized (staticScopeMonitor)
        {
            if (unsecureScope == null)
                unsecureScope = globalFactory.createSecurityScope(this, DomainStore.unsecureDomainAlias, null, true, false);
            if (globalPointScope == null)
                globalPointScope = globalFactory.createSecurityScope(this, null, null, true, false);
        }

        this.domainStore = new DomainStore(this);
        this.routeManager = new OALRouteManager(this);
        this.connectionManager = new OALConnectionManager(this);
        this.serverManager = new OALServerManager(this);
        this.interestManager = new OALCoreInterestManager(this);

        this.transportManager = new DefaultTransportManager(name);
        this.transportManager.init(this);
        scheduler.addTask(new GrantCheck());
    }

    // ======================================================================================
    // Static services
    // ======================================================================================

    public static long currentTimeMillis()
    {
        return System.currentTimeMillis();
    }

    /**
     * @return the scope of everything that is not secured. It is one instance, so it may be
     *         compared by identity.
     */
    public static OALSecurityScope getUnsecureScope()
    {
        return unsecureScope;
    }

    /**
     * @return the scope that marks a point packet as meant for every point of a group. It is only
     *         compared by identity.
     */
    public static OALSecurityScope getGlobalPointScope()
    {
        return globalPointScope;
    }

    /**
     * A short name for logs and thread names.
     *
     * @param object the object to name.
     * @param withIdentity true to append the identity hash of the object.
     * @return the simple class name, followed by "@" and the identity hash when asked.
     */
    public static String getSimpleName(Object object, boolean withIdentity)
    {
        if (object == null)
            return "null";

        String simple = object.getClass().getSimpleName();
        // Anonymous classes have no simple name; the binary name after the package is used.
        if (simple.length() == 0)
        {
            String full = object.getClass().getName();
            simple = full.substring(full.lastIndexOf('.') + 1);
        }

        if (withIdentity)
            return simple + "@" + Integer.toHexString(System.identityHashCode(object));
        return simple;
    }

    // ======================================================================================
    // The DOF
    // ======================================================================================

    public DOF getDOF()
    {
        return dof;
    }

    public String getName()
    {
        return name;
    }

    /**
     * @return true when this core forwards operations between connections that did not start
     *         here.
     */
    public boolean isRouter()
    {
        return isRouter;
    }

    public boolean isDestroying()
    {
        return isDestroying;
    }

    public boolean isDestroyed()
    {
        return isDestroyed;
    }

    /**
     * @return the counters of every byte and packet sent or received by this core.
     */
    public OALTrafficStats getTrafficStats()
    {
        return trafficStats;
    }

    public long getGrantTimeUnit()
    {
        return GRANT_TIME_UNIT;
    }

    @Override
    public String toString()
    {
        return name;
    }

    /**
     * Destroys every system, authenticator, domain, connection and server of the core, completes
     * the local operations still open and ends every thread the core started. Later calls do
     * nothing.
     */
    public void destroy()
    {
        synchronized (destroyMonitor)
        {
            if (isDestroying)
                return;
            isDestroying = true;
        }

        for (OALSystem system : copy(systems))
            system.destroy();

        for (OALAuthenticator authenticator : copy(authenticators))
            authenticator.destroy();

        for (OALDomain domain : copy(domains))
            domain.destroy();

        connectionManager.destroy();
        serverManager.destroy();
        routeManager.destroy();
        interestManager.destroy();
        transportManager.destroy();

        // The open local operations are completed first and outside the store's lock: their
        // setComplete takes their own monitor and then the store's (cleanupOperation).
        final Collection<OALOperation> open;
        synchronized (operationStore)
        {
            open = operationStore.getAll((DOFObjectID) null);
        }
        for (OALOperation operation : open)
        {
            if (operation.getState().isLocal() && !operation.isComplete())
                operation.setComplete();
        }
        synchronized (operationStore)
        {
            operationStore.destroy();
        }

        callbackHandling.destroy();
        isDestroyed = true;

        // The removed callbacks queued above still run; the queue is closed after them.
        taskQueue.stop(DESTROY_TIMEOUT);

        scheduler.shutdown();
        updateScheduler.shutdown();
        joinQuietly(scheduler);
        joinQuietly(updateScheduler);

        threadPool.stop(DESTROY_TIMEOUT);
        appThreadPool.stop(DESTROY_TIMEOUT);
        authThreadPool.stop(DESTROY_TIMEOUT);

        synchronized (coreNaming)
        {
            coreNaming.removeName(name);
        }
    }

    private static void joinQuietly(Thread thread)
    {
        // A scheduler that never had a task was never started, and join returns at once.
        if (thread == Thread.currentThread())
            return;
        try
        {
            thread.join(DESTROY_TIMEOUT);
        }
        catch (InterruptedException e)
        {
            Thread.currentThread().interrupt();
        }
    }

    private static <T> List<T> copy(List<T> list)
    {
        synchronized (list)
        {
            return new ArrayList<T>(list);
        }
    }

    // ======================================================================================
    // Threads
    // ======================================================================================

    /**
     * @return the pool for the core's own work and the operations' transport work.
     */
    public ThreadPool getThreadPool()
    {
        return threadPool;
    }

    /**
     * @return the pool on which operations run their tasks and the application's callbacks.
     */
    public ThreadPool getAppThreadPool()
    {
        return appThreadPool;
    }

    /**
     * @return the pool for authentication and authorization work, which may block.
     */
    public ThreadPool getAuthThreadPool()
    {
        return authThreadPool;
    }

    /**
     * @return the scheduler of the operations and the periodic tasks; its context is this core.
     */
    public TimeSliceScheduler getScheduler()
    {
        return scheduler;
    }

    /**
     * @return the scheduler of the subscription updates.
     */
    public TimeSliceScheduler getUpdateScheduler()
    {
        return updateScheduler;
    }

    /**
     * Queues a task, most often a listener callback, on the core's task queue. Queued tasks run
     * one at a time in the order they were queued. Tasks queued after destroy are dropped.
     */
    @Override
    public void queueTask(NameableRunnable task)
    {
        taskQueue.submit(task);
    }

    /**
     * Runs a task on the thread pool once the delay has passed.
     *
     * @param task the task.
     * @param delay the delay in milliseconds.
     */
    public void submitToThreadPool(final NameableRunnable task, final long delay)
    {
        if (isDestroying)
            return;

        if (delay <= 0)
        {
            threadPool.submit(task);
            return;
        }

        scheduler.addTask(new DelayedTask(task, currentTimeMillis() + delay));
    }

    /**
     * Hands its task to the thread pool once, at its time.
     */
    private final class DelayedTask implements ScheduledTask
    {
        private final NameableRunnable task;
        private final long time;
        private volatile boolean isDone = false;

        DelayedTask(NameableRunnable task, long time)
        {
            this.task = task;
            this.time = time;
        }

        @Override
        public boolean isComplete()
        {
            return isDone;
        }

        @Override
        public long getNextTime()
        {
            return isDone ? Long.MAX_VALUE : time;
        }

        @Override
        public void runTask(Object context)
        {
            isDone = true;
            threadPool.submit(task);
        }
    }

    /**
     * Has every secure system and bridge re-authorize before its grant runs out.
     */
    private final class GrantCheck implements ScheduledTask
    {
        private volatile long nextTime = currentTimeMillis() + GRANT_CHECK_PERIOD;

        @Override
        public boolean isComplete()
        {
            return isDestroying;
        }

        @Override
        public long getNextTime()
        {
            return nextTime;
        }

        @Override
        public void runTask(Object context)
        {
            nextTime = currentTimeMillis() + GRANT_CHECK_PERIOD;
            for (OALSystem system : copy(systems))
                system.checkGrantDuration();
            for (OALConnection connection : connectionManager.getConnections())
            {
                SharedConnection shared = resolve(connection);
                if (shared != null && shared.getBridge() != null)
                    shared.getBridge().checkGrantDuration();
            }
            for (OALServer server : serverManager.getServers())
            {
                SharedServer shared = resolve(server);
                if (shared != null && shared.getBridge() != null)
                    shared.getBridge().checkGrantDuration();
            }
        }
    }

    // ======================================================================================
    // Identities
    // ======================================================================================

    /**
     * @return the source ID of this node, which marks the operations it starts.
     */
    public DOFObjectID.Source getSourceID()
    {
        return sourceID;
    }

    /**
     * @param credentials secure credentials.
     * @return the source ID already used by outbound stacks with these credentials, or null.
     */
    public DOFObjectID.Source getSourceID(Credentials credentials)
    {
        synchronized (secureSourceIDs)
        {
            return secureSourceIDs.get(credentials);
        }
    }

    public void setSourceID(Credentials credentials, DOFObjectID.Source sid)
    {
        synchronized (secureSourceIDs)
        {
            secureSourceIDs.put(credentials, sid);
        }
    }

    /**
     * @return a new operation ID of this node.
     */
    public OperationID createOperationID()
    {
        return createOperationID(sourceID);
    }

    /**
     * @param sid the source the ID belongs to, or null for this core's own source (a stack with no
     *        secure source ID).
     * @return a new operation ID of that source, counted by this core.
     */
    public OperationID createOperationID(DOFObjectID.Source sid)
    {
        return new OperationID((sid == null) ? sourceID : sid, operationCount.incrementAndGet() & OPERATION_COUNT_MASK);
    }

    /**
     * Gets the ID under which an operation is known to another source, creating and recording it
     * on first use so that responses with that ID find the operation.
     */
    public OperationID getRelatedOperationID(OALOperation operation, DOFObjectID.Source sid)
    {
        synchronized (operationStore)
        {
            OperationID related = operationStore.getRelated(operation, sid);
            if (related == null)
            {
                related = createOperationID(sid);
                operationStore.addRelated(related, operation);
            }
            return related;
        }
    }

    public DOFConnection.Config getUniqueConnectionName(DOFConnection.Config config)
    {
        return connectionManager.getUniqueName(config);
    }

    public DOFServer.Config getUniqueServerName(DOFServer.Config config)
    {
        return serverManager.getUniqueName(config);
    }

    // ======================================================================================
    // Operations
    // ======================================================================================

    /**
     * Enters an operation in the core. A response goes to the command it answers. A command not in
     * the operation table is stored (when it may be) and created; a command already in the table,
     * or an equal one from another source, updates the stored operation as a retry, a cancel or a
     * timeout, or is dropped.
     *
     * @param operation the operation.
     */
    public void process(OALOperation operation)
    {
        if (operation == null)
            throw new IllegalArgumentException("process: operation == null");

        final OALOperation.State state = operation.getState();
        if (state.isResponse())
        {
            processResponse(operation);
            return;
        }

        if (!isInboundAllowed(operation))
            return;

        OALOperation target = null;
        boolean isNew = false;
        boolean isStored = false;
        synchronized (operationStore)
        {
            final OperationID opid = state.getOperationID();
            final OALOperation existing = (opid == null) ? null : operationStore.get(opid);
            if (existing == null)
            {
                if (isDestroyed)
                {
                    // The destroyed store completes the operation instead of keeping it; nothing
                    // else is started any more.
                    if (isStorable(operation))
                        operationStore.add(operation);
                    return;
                }
                isNew = true;
                if (isStorable(operation))
                {
                    operationStore.add(operation);
                    isStored = true;
                }
            }
            else if (existing == operation)
            {
                target = operation;
            }
            else
            {
                // An equal operation in another security scope is kept as an alternate.
                target = operationStore.checkAlternates(existing, operation);
                if (target == null)
                {
                    isNew = true;
                    isStored = true;
                }
            }
        }

        if (isNew)
        {
            created(operation, isStored);
            return;
        }

        if (target.isComplete())
            return;

        if (target == operation)
            updateSelf(operation);
        else
            updateStored(target, operation);
    }

    /**
     * A command needs the permissions its source holds: one that came in over a channel those its
     * peer holds there, one that a system's object begins those the system was granted. One that
     * lacks some is handed to the source's processor, which seeks them where it may extend its
     * permissions and processes the command again; one that is denied fails.
     *
     * @return true when the command may be processed now.
     */
    private boolean isInboundAllowed(OALOperation operation)
    {
        final OperationSource source = operation.getSource();
        final OperationProcessor processor = (source == null) ? null : source.getOperationProcessor();
        if (processor == null)
            return true;

        final ArrayList<DOFPermission> missing = new ArrayList<DOFPermission>();
        for (DOFPermission permission : operation.getRequiredInboundPermissions(processor, null))
        {
            final OALSecurityScope scope = source.getInboundScope(permission);
            if (scope == null)
                missing.add(permission);
            else if (!scope.hasIDs())
            {
                operation.permissionFailure(false);
                return false;
            }
        }
        if (missing.isEmpty())
            return true;

        processor.obtainInboundPermissionAndProcess(operation, missing);
        return false;
    }

    private boolean isStorable(OALOperation operation)
    {
        return operation.getState().getOperationID() != null
                && !operation.getState().isResponse()
                && operation.getState().getExpiration() != 0
                && !operation.isInvalidForOperationTable;
    }

    private void created(OALOperation operation, boolean isStored)
    {
        if (DOF.Log.isLogTrace())
            DOF.Log.message("core", DOF.Log.Level.TRACE, name + " - Operation created: " + operation);

        OALOperation.Tracker tracker = operation.getTracker();
        if (tracker != null)
            tracker.create(operation);

        if (isStored)
            scheduler.addTask(operation.getScheduledTask());

        operation.update(OALOperation.UpdateType.CREATED, null);
    }

    /**
     * The operation came back from its own schedule, a timeout change or a cancel. Its pending
     * retry state, when it has one, is what it is compared with.
     */
    private void updateSelf(OALOperation operation)
    {
        final OALOperation.State next = operation.isRetry() ? operation.getRetryState() : operation.getState();
        final OALOperation.UpdateType type = operation.updateCheck(next);

        switch (type)
        {
        case CANCELLED:
        case RETRY:
            // The operation takes its retry state, and a later retry needs a new one.
            operation.setState(operation);
            operation.setRetryState(null);
            operation.update(type, operation);
            break;
        case TIMEOUT:
            operation.update(type, null);
            break;
        default:
            // A suppressed retry keeps its retry state for the next run.
            break;
        }
    }

    /**
     * Another instance of a stored operation arrived, from the same or from another source.
     */
    private void updateStored(OALOperation stored, OALOperation incoming)
    {
        final OALOperation.State next = incoming.isRetry() ? incoming.getRetryState() : incoming.getState();
        final OALOperation.UpdateType type = stored.updateCheck(next);

        if (DOF.Log.isLogTrace())
            DOF.Log.message("core", DOF.Log.Level.TRACE, name + " - Operation " + type + ": " + stored);

        switch (type)
        {
        case CANCELLED:
        case RETRY:
            // The stored operation takes the newer state and keeps its own source.
            stored.setState(incoming);
            stored.update(type, incoming);
            break;
        case TIMEOUT:
            stored.update(type, incoming);
            break;
        default:
            stored.checkForBetterSource(incoming);
            break;
        }
    }

    private void processResponse(OALOperation response)
    {
        final OperationID opid = response.getState().getOperationID();
        if (opid == null)
            return;

        OALOperation command;
        synchronized (operationStore)
        {
            command = operationStore.get(opid);
            // An answer in another scope goes to the alternate from a compatible source.
            if (command != null && command.getSource() != null)
                command = operationStore.matchResponse(command, response.getSecurityScope());
        }

        if (command == null || command.isComplete())
        {
            if (DOF.Log.isLogTrace())
                DOF.Log.message("core", DOF.Log.Level.TRACE, name + " - No command for response: " + response);
            return;
        }

        command.update(OALOperation.UpdateType.RESPONSE, response);
    }

    /**
     * Processes the operation on the thread pool.
     */
    public void poolProcess(final OALOperation operation)
    {
        threadPool.submit(new AsyncRunnable()
        {
            @Override
            public void run()
            {
                process(operation);
            }

            @Override
            public String getName()
            {
                return OALCore.this.name + "-poolProcess";
            }
        });
    }

    /**
     * @param opid an operation ID, main or related.
     * @return the stored operation with that ID, or null.
     */
    public OALOperation getOperation(OperationID opid)
    {
        synchronized (operationStore)
        {
            return operationStore.get(opid);
        }
    }

    /**
     * The peer renamed an operation; it is stored under the new ID from now on.
     */
    public void renameOperation(OperationID fromOpid, OperationID toOpid)
    {
        synchronized (operationStore)
        {
            operationStore.rename(fromOpid, toOpid);
        }
    }

    /**
     * Called once an operation is complete: it leaves the table and the schedule, and its tracker
     * and complete listener are told.
     */
    public void cleanupOperation(OALOperation operation)
    {
        boolean wasStored;
        synchronized (operationStore)
        {
            wasStored = isInStore(operation);
            if (wasStored)
                operationStore.remove(operation);
        }

        if (wasStored)
            scheduler.removeTask(operation.getScheduledTask());

        OALOperation.Tracker tracker = operation.getTracker();
        if (tracker != null)
            tracker.completed(operation);

        OALOperation.CompleteListener listener = operation.getCompleteListener();
        if (listener != null)
            threadPool.submit(new OALOperation.AsyncNotifyCompleteListener(operation, operation.getException(), listener));
    }

    /**
     * The operation's timing changed; it is scheduled again. Operations outside the table are not
     * scheduled.
     */
    public void updateSchedule(OALOperation operation)
    {
        boolean isStored;
        synchronized (operationStore)
        {
            isStored = isInStore(operation);
        }
        if (isStored)
            scheduler.updateTask(operation.getScheduledTask());
    }

    /**
     * Call holding the store's monitor. Operations are compared by identity.
     */
    private boolean isInStore(OALOperation operation)
    {
        OperationID opid = operation.getState().getOperationID();
        if (opid == null)
            return false;
        for (OALOperation stored : operationStore.getAll(opid))
        {
            if (stored == operation)
                return true;
        }
        return false;
    }

    public boolean isSourcedFrom(OALOperation operation, OperationProcessor source)
    {
        synchronized (operationStore)
        {
            return operationStore.isSourcedFrom(operation, source);
        }
    }

    /**
     * Records the new source of an operation in the table.
     */
    public void operationSourceChanged(OALOperation operation, OperationSource newSource)
    {
        if (newSource == null)
            return;
        operationStore.poolSourceChanged(operation, newSource);
    }

    /**
     * A peer node went down or asked to cancel all its operations: every operation it started is
     * cancelled on the thread pool, which passes the cancel on.
     *
     * @param nodeSourceID the source ID of the node.
     */
    public void poolNodeDown(final DOFObjectID nodeSourceID)
    {
        threadPool.submit(new AsyncRunnable()
        {
            @Override
            public void run()
            {
                Collection<OALOperation> operations;
                synchronized (operationStore)
                {
                    operations = operationStore.getAll(nodeSourceID);
                }
                for (OALOperation operation : operations)
                {
                    if (!operation.getState().isLocal() && !operation.isComplete())
                        operation.cancel();
                }
            }

            @Override
            public String getName()
            {
                return OALCore.this.name + "-poolNodeDown";
            }
        });
    }

    /**
     * A processor went away: every operation that came through it has lost its source. Runs on the
     * thread pool.
     */
    public void poolRemoveOperationSource(final OperationProcessor processor)
    {
        threadPool.submit(new AsyncRunnable()
        {
            @Override
            public void run()
            {
                Collection<OALOperation> operations;
                synchronized (operationStore)
                {
                    operations = operationStore.getAll(processor);
                }
                for (OALOperation operation : operations)
                {
                    OperationSource source = operation.getSource();
                    if (source != null && source.isSameAs(processor))
                        operation.sourceLost(source);
                }
            }

            @Override
            public String getName()
            {
                return OALCore.this.name + "-poolRemoveOperationSource";
            }
        });
    }

    /**
     * Tells every other stack that the source of an operation is lost.
     *
     * @param lostSource the source that was lost.
     * @param opid the ID of the operation.
     * @param isFlooded whether the operation was flooded.
     */
    public void floodSourceLost(OperationSource lostSource, OperationID opid, boolean isFlooded)
    {
        OALOperation operation = getOperation(opid);
        if (operation == null)
            return;

        for (ConnectionStack stack : getStacksExcept(lostSource))
        {
            EPP epp = getEPP(stack);
            if (epp != null)
                epp.sendSourceLost(operation.getForwardingOperationID(stack), isFlooded, operation.getSecurityScope(), null);
        }
    }

    /**
     * Tells the source of an operation, and only it, that the operation lost its source further on.
     */
    public void sendSourceLost(OperationSource source, OALOperation operation)
    {
        ConnectionStack stack = getStack(source);
        if (stack == null)
            return;

        EPP epp = getEPP(stack);
        if (epp != null)
            epp.sendSourceLost(operation.getState().getOperationID(), false, operation.getSecurityScope(), null);
    }

    /**
     * Tells every stack but the source's that the source of an operation is found again.
     */
    public void sendSourceFound(OperationSource source, OALOperation operation)
    {
        for (ConnectionStack stack : getStacksExcept(source))
        {
            EPP epp = getEPP(stack);
            if (epp != null)
                epp.sendSourceFound(operation.getState().getOperationID(), operation.getSecurityScope(), null);
        }
    }

    /**
     * @return the EPP layer of the stack, or null when it has none.
     */
    private EPP getEPP(ConnectionStack stack)
    {
        try
        {
            return stack.getEPP();
        }
        catch (EPSException e)
        {
            if (DOF.Log.isLogDebug())
                DOF.Log.message("core", DOF.Log.Level.DEBUG, name + " - No EPP on " + stack, e);
            return null;
        }
    }

    private static ConnectionStack getStack(OperationSource source)
    {
        if (source == null)
            return null;
        OperationProcessor processor = source.getOperationProcessor();
        if (processor instanceof OALChannel)
            return ((OALChannel) processor).getStack();
        return null;
    }

    /**
     * The stacks of the open connections and started servers, without the source's stack.
     */
    private List<ConnectionStack> getStacksExcept(OperationSource source)
    {
        ConnectionStack except = getStack(source);
        List<ConnectionStack> stacks = new ArrayList<ConnectionStack>();

        for (SharedConnection.Holder holder : connectionManager.getOutboundConnections())
        {
            SharedConnection connection = holder.getConnection();
            if (connection != null)
                addStack(stacks, connection.getStack(), except);
        }
        for (SharedConnection connection : connectionManager.getInboundConnections())
        {
            if (connection != null)
                addStack(stacks, connection.getStack(), except);
        }
        for (OALServer server : serverManager.getServers())
        {
            SharedServer shared = serverManager.resolve(server);
            if (shared != null)
                addStack(stacks, shared.getStack(), except);
        }
        return stacks;
    }

    private static void addStack(List<ConnectionStack> stacks, ConnectionStack stack, ConnectionStack except)
    {
        if (stack != null && stack != except && !stack.isDestroyed() && !stacks.contains(stack))
            stacks.add(stack);
    }

    /**
     * A placeholder domain alias was resolved: the stored operations in it move to the real alias.
     */
    public void updateDomain(DomainStore.DomainAlias placeholder, DomainStore.DomainAlias alias)
    {
        if (placeholder == null || alias == null)
            return;

        synchronized (operationStore)
        {
            for (OALOperation operation : operationStore.getAll(placeholder))
            {
                OALSecurityScope scope = operation.getSecurityScope();
                operation.setSecurityScope(globalFactory.createSecurityScope(this, alias, scope.getIDs(), scope.isAllScopes(), scope.isMasking()));
            }
        }
    }

    // ======================================================================================
    // Routing
    // ======================================================================================

    /**
     * @return the one router of the class in this core, created on first use.
     */
    public Router getRouter(Class<? extends Router> routerClass)
    {
        return routeManager.getRouter(routerClass);
    }

    public AliasManager getAliasManager()
    {
        return aliasManager;
    }

    public DomainStore getDomainStore()
    {
        return domainStore;
    }

    public TransportManager getTransportManager()
    {
        return transportManager;
    }

    /**
     * @return the factory of the protocol layers of the stacks.
     */
    public DOF.DefaultProtocolFactory getProtocolFactory()
    {
        return globalFactory;
    }

    private OAPRouter getOAPRouter()
    {
        return (OAPRouter) getRouter(OAPRouter.class);
    }

    public Collection<DOFObjectID> getInterfaceProviders(DOFInterfaceID interfaceID, OALSecurityScope scope)
    {
        return getOAPRouter().getInterfaceProviders(interfaceID, scope);
    }

    public Collection<DOFInterfaceID> getProviderInterfaces(DOFObjectID providerID, OALSecurityScope scope)
    {
        return getOAPRouter().getProviderInterfaces(providerID, scope);
    }

    public ProvideOperation getInterfaceConnectionInfo(DOFObjectID objectID, DOFInterfaceID interfaceID, OALSecurityScope scope)
    {
        return getOAPRouter().getInterfaceConnectionInfo(objectID, interfaceID, scope);
    }

    public void addRouteListener(OALSystem system, DOFSystem.RouteListener listener)
    {
        routeManager.addRouteListener(system, listener);
    }

    public void removeRouteListener(OALSystem system, DOFSystem.RouteListener listener)
    {
        routeManager.removeRouteListener(system, listener);
    }

    /**
     * Tells the route listeners whose systems fit the provide's scope that a route was added.
     */
    public void routeAdded(ProvideOperation provide, DOFRouteInfo routeInfo)
    {
        routeManager.routeAdded(provide, routeInfo);
    }

    /**
     * Tells one route listener of a route that existed before it was added, when its system fits
     * the provide's scope.
     */
    public void routeAdded(OALSystem system, ProvideOperation provide, DOFRouteInfo routeInfo, DOFSystem.RouteListener listener)
    {
        routeManager.routeAdded(system, provide, routeInfo, listener);
    }

    public void routeRemoved(ProvideOperation provide, DOFRouteInfo routeInfo)
    {
        routeManager.routeRemoved(provide, routeInfo);
    }

    public void routeChanged(ProvideOperation provide, DOFRouteInfo routeInfo)
    {
        routeManager.routeChanged(provide, routeInfo);
    }

    /**
     * Registers a processor with every router it names.
     */
    private void register(OperationProcessor processor)
    {
        Map<Class<? extends Router>, Object> routers = processor.getRouters();
        if (routers == null)
            return;
        for (Map.Entry<Class<? extends Router>, Object> entry : routers.entrySet())
            getRouter(entry.getKey()).registerProcessor(processor, entry.getValue());
    }

    /**
     * Unregisters a processor from every router of the core.
     */
    private void unregister(OperationProcessor processor)
    {
        List<Router> routers;
        synchronized (routeManager.routerMap)
        {
            routers = new ArrayList<Router>(routeManager.routerMap.values());
        }
        for (Router router : routers)
            router.unregisterProcessor(processor);
    }

    /**
     * Sends the open interests to a connection: the given one, or, when it is null, every interest
     * in the connection's outbound scope that did not come through the connection.
     */
    public void sendInterest(final SharedConnection connection, final InterestOperation interest)
    {
        final List<InterestOperation> interests = new ArrayList<InterestOperation>();
        if (interest != null)
            interests.add(interest);
        else
        {
            OALSecurityScope scope = connection.getOutboundScope();
            if (scope == null)
                scope = getUnsecureScope();
            interests.addAll(getOAPRouter().routeData.interests(scope));
        }

        threadPool.submit(new AsyncRunnable()
        {
            @Override
            public void run()
            {
                for (InterestOperation operation : interests)
                {
                    if (operation.getSource() != null && operation.getSource().isSameAs(connection))
                        continue;
                    try
                    {
                        connection.process(operation);
                    }
                    catch (OALOperation.ProcessException e)
                    {
                        if (DOF.Log.isLogDebug())
                            DOF.Log.message("core", DOF.Log.Level.DEBUG, OALCore.this.name + " - Interest not sent on " + connection, e);
                    }
                }
            }

            @Override
            public String getName()
            {
                return OALCore.this.name + "-sendInterest";
            }
        });
    }

    // ======================================================================================
    // Systems, authenticators, domains
    // ======================================================================================

    /**
     * Keeps a system and registers it with its routers, so it can send and receive operations.
     */
    public void addSystem(OALSystem system)
    {
        synchronized (systems)
        {
            if (!systems.contains(system))
                systems.add(system);
        }
        register(system);
    }

    public void removeSystem(OALSystem system)
    {
        synchronized (systems)
        {
            systems.remove(system);
        }
        unregister(system);
    }

    /**
     * Keeps an authenticator and registers it with its routers.
     */
    public void addAuthenticator(OALAuthenticator authenticator)
    {
        synchronized (authenticators)
        {
            if (!authenticators.contains(authenticator))
                authenticators.add(authenticator);
        }
        register(authenticator);
    }

    public void removeAuthenticator(OALAuthenticator authenticator)
    {
        synchronized (authenticators)
        {
            authenticators.remove(authenticator);
        }
        unregister(authenticator);
    }

    void addDomain(OALDomain domain)
    {
        synchronized (domains)
        {
            if (!domains.contains(domain))
                domains.add(domain);
        }
    }

    void removeDomain(OALDomain domain)
    {
        synchronized (domains)
        {
            domains.remove(domain);
        }
    }

    /**
     * @param domainID a domain ID.
     * @return the domains of this core with credentials of that domain.
     */
    public List<OALDomain> getOALDomains(DOFObjectID.Domain domainID)
    {
        List<OALDomain> result = new ArrayList<OALDomain>();
        for (OALDomain domain : copy(domains))
        {
            if (domain.getDomainID().equals(domainID))
                result.add(domain);
        }
        return result;
    }

    /**
     * A domain was discovered over a connection. A DOF domain is made for it unless the core has
     * one already; the route that found it then marks it valid.
     *
     * @param config the configuration of the discovered domain.
     * @param discoveryCredentials the credentials the discovery used.
     * @param state the state of the connection it was discovered over.
     */
    public void domainDiscovered(DOFDomain.Config config, DOFCredentials discoveryCredentials, OALConnection.State state)
    {
        if (isDestroying)
            return;

        if (DOF.Log.isLogDebug())
            DOF.Log.message("core", DOF.Log.Level.DEBUG, name + " - Domain " + config.getCredentials().getDomainID()
                    + " discovered with " + discoveryCredentials + ((state != null) ? " on " + state.getName() : ""));

        if (getOALDomains(config.getCredentials().getDomainID()).isEmpty())
            dof.createDomain(config);
    }

    // ======================================================================================
    // Connections
    // ======================================================================================

    public short getConnectionCount()
    {
        return connectionManager.getConnectionCount();
    }

    public List<OALConnection> getConnections()
    {
        return connectionManager.getConnections();
    }

    public List<SharedConnection> getInboundConnections()
    {
        return connectionManager.getInboundConnections();
    }

    public List<SharedConnection.Holder> getOutboundConnections()
    {
        return connectionManager.getOutboundConnections();
    }

    public boolean connect(OALConnection connection, SharedConnection.ConnectOperation operation)
    {
        return connectionManager.connect(connection, operation);
    }

    public void disconnect(OALConnection connection, boolean force)
    {
        connectionManager.disconnect(connection, force);
    }

    public void addConnection(SharedConnection connection) throws DOFErrorException
    {
        connectionManager.addConnection(connection);
    }

    public void closed(SharedConnection connection)
    {
        connectionManager.closed(connection);
    }

    public void terminate(SharedConnection connection)
    {
        connectionManager.terminate(connection);
    }

    public SharedConnection resolve(OALConnection connection)
    {
        return connectionManager.resolve(connection);
    }

    public List<OALConnection> resolve(SharedConnection connection)
    {
        return connectionManager.resolve(connection);
    }

    /**
     * An established connection joins the routers its stack names and is sent the open interests,
     * so interest declared before it came up reaches its peer. An inbound DATAGRAM connection is
     * sent them by DefaultOAP with its first packet.
     */
    public void registerConnection(SharedConnection connection)
    {
        register(connection);
        if (connection.getDirection() != DOFConnection.Direction.INBOUND || connection.getConfig().getConnectionType() != DOFConnection.Type.DATAGRAM)
            sendInterest(connection, null);
    }

    /**
     * A closed connection, and its point-directed connection, leave every router.
     */
    public void unregisterConnection(SharedConnection connection)
    {
        unregister(connection);
        if (connection.getPointDirectedConnection() != null)
            unregister(connection.getPointDirectedConnection());
    }

    public void addConnectionListener(OALConnection connection, DOFConnection.StateListener listener)
    {
        connectionManager.addConnectionListener(connection, listener);
    }

    public void removeConnectionListener(OALConnection connection)
    {
        connectionManager.removeConnectionListener(connection);
    }

    public void connectionStateChanged(DOFConnection.StateListener listener, OALConnection connection, OALConnection.State state)
    {
        connectionManager.connectionStateChanged(listener, connection, state);
    }

    // ======================================================================================
    // Servers
    // ======================================================================================

    public List<OALServer> getServers()
    {
        return serverManager.getServers();
    }

    public boolean start(OALServer server, SharedServer.StartOperation operation)
    {
        return serverManager.start(server, operation);
    }

    public void stop(OALServer server, boolean ensure)
    {
        serverManager.stop(server, ensure);
    }

    public void addServer(SharedServer server)
    {
        serverManager.addServer(server);
    }

    public void stopped(SharedServer server)
    {
        serverManager.stopped(server);
    }

    public SharedServer resolve(OALServer server)
    {
        return serverManager.resolve(server);
    }

    public List<OALServer> resolve(SharedServer server)
    {
        return serverManager.resolve(server);
    }

    public void addServerListener(OALServer server, DOFServer.StateListener listener)
    {
        serverManager.addServerListener(server, listener);
    }

    public void removeServerListener(OALServer server, DOFServer.StateListener listener)
    {
        serverManager.removeServerListener(server, listener);
    }

    public void serverStateChanged(DOFServer.StateListener listener, OALServer server, DOFServer.State state)
    {
        serverManager.serverStateChanged(listener, server, state);
    }

    public void serverStateListenerRemoved(DOFServer.StateListener listener, OALServer server, DOFException exception)
    {
        serverManager.serverStateListenerRemoved(listener, server, exception);
    }

    // ======================================================================================
    // Nested classes
    // ======================================================================================

    /**
     * The source of operations that the core starts for itself, such as credential resolution and
     * validation. It has no processor, is compatible with no scope and drops the responses sent to
     * it; its operations are read through their own first responses.
     */
    public static final class EmptyOperationSource implements OperationSource
    {
        @Override
        public void sendResponse(OALOperation operation)
        {
        }

        @Override
        public boolean isSameAs(OperationProcessor processor)
        {
            return false;
        }

        @Override
        public boolean isSameAs(OperationSource source)
        {
            return source == this;
        }

        @Override
        public boolean isBetter(OperationSource source)
        {
            return false;
        }

        @Override
        public OALSecurityScope getInboundScope(DOFPermission permission)
        {
            return null;
        }

        @Override
        public DOFObjectID.Source getInboundSourceID()
        {
            return null;
        }

        @Override
        public String getName()
        {
            return "EmptyOperationSource";
        }

        @Override
        public OperationProcessor getOperationProcessor()
        {
            return null;
        }

        @Override
        public boolean isCompatible(OALSecurityScope scope)
        {
            return false;
        }
    }
}
