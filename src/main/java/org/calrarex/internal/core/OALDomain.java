package org.calrarex.internal.core;

import java.util.ArrayList;
import java.util.List;

import org.calrarex.internal.protocol.security.Validator;
import org.calrarex.internal.protocol.security.credentials.Credentials;
import org.calrarex.internal.protocol.trp.TRPRouter;
import org.calrarex.internal.util.ScheduledTask;
import org.calrarex.oal.DOF;
import org.calrarex.oal.DOFCredentials;
import org.calrarex.oal.DOFDomain;
import org.calrarex.oal.DOFImmutable;
import org.calrarex.oal.DOFObjectID;
import org.calrarex.oal.security.DOFSecurityException;

/**
 * The engine of a {@link DOFDomain}. A domain is connected once an authenticator of the domain
 * validated its credentials, while the TRP router holds a valid route to it that was validated no
 * longer than the domain's max silence ago. The router marks the domain valid or invalid; the
 * domain checks the silence itself and tells its listeners whenever it becomes connected or
 * disconnected.
 */
public final class OALDomain
{
    private final OALCore core;
    private final OperationProcessor processor;
    private final DOFDomain dofDomain;
    private final DOFDomain.Config config;
    private final Credentials credentials;
    private final List<DOFDomain.StateListener> stateListeners = new ArrayList<DOFDomain.StateListener>();
    private final SilenceCheck silenceCheck = new SilenceCheck();
    private final Object stateMonitor = new Object();

    /**
     * Guarded by stateMonitor. isValidated is set once the domain's own credentials were validated,
     * isValid follows the router's route, and isConnected is the state last reported to the
     * listeners.
     */
    private boolean isValidated;
    private boolean isValid;
    private boolean isConnected;
    private volatile boolean isDestroyed = false;

    /**
     * @param core the core the domain belongs to.
     * @param processor the processor over which the credentials are resolved, or null for any.
     * @param dofDomain the public domain.
     * @param config the configuration of the domain.
     */
    public OALDomain(OALCore core, OperationProcessor processor, DOFDomain dofDomain, DOFDomain.Config config)
    {
        if (core == null || config == null)
            throw new IllegalArgumentException("OALDomain: core == null || config == null");

        this.core = core;
        this.processor = processor;
        this.dofDomain = dofDomain;
        this.config = config;
        this.credentials = core.globalFactory.getInternalCredentials(config.getCredentials());

        synchronized (stateMonitor)
        {
            this.isValid = hasRoute();
            this.isConnected = computeConnected();
        }

        core.addDomain(this);
        core.getScheduler().addTask(silenceCheck);
    }

    public DOFObjectID.Domain getDomainID()
    {
        return credentials.getDomainID();
    }

    /**
     * @return the internal credentials of the domain.
     */
    public Credentials getCredentials()
    {
        return credentials;
    }

    public boolean isDiscoverRemote()
    {
        return config.isDiscoverRemote();
    }

    public DOFDomain.State getState()
    {
        synchronized (stateMonitor)
        {
            return new State(config, computeConnected());
        }
    }

    /**
     * Resolves the credentials over the domain's processor, when they are not resolved yet,
     * registers the domain with the domain store and has an authenticator of the domain validate
     * the credentials over the domain's processor.
     *
     * @param timeout the time allowed for resolving and for validating, each, in milliseconds.
     * @throws DOFSecurityException if the credentials cannot be resolved, registered or validated.
     */
    public void resolve(int timeout) throws DOFSecurityException
    {
        if (!credentials.isResolved())
            credentials.resolve(core, processor, timeout);

        core.getDomainStore().registerDomain(this);
        // The validation reports the route it took to the router, which marks the domain valid; a
        // route validated while the domain was still being resolved was not reported to it.
        new Validator(core).validate(credentials, null, processor, timeout);
        synchronized (stateMonitor)
        {
            isValidated = true;
            isValid = hasRoute();
        }
        core.getScheduler().updateTask(silenceCheck);
        checkState();
    }

    /**
     * Called by the TRP router when a validated route to the domain appears or the last one goes.
     */
    public void setValid(boolean isValid)
    {
        synchronized (stateMonitor)
        {
            this.isValid = isValid;
        }
        core.getScheduler().updateTask(silenceCheck);
        checkState();
    }

    /**
     * The listener is sent the current state first. A listener already added is ignored.
     */
    public void addStateListener(DOFDomain.StateListener listener)
    {
        if (listener == null)
            throw new IllegalArgumentException("addStateListener: listener == null");

        if (isDestroyed)
            return;

        synchronized (stateListeners)
        {
            if (stateListeners.contains(listener))
                return;
            stateListeners.add(listener);
        }
        queueStateChanged(listener, getState());
    }

    /**
     * The listener is sent a removed callback, even when it was not added.
     */
    public void removeStateListener(DOFDomain.StateListener listener)
    {
        if (listener == null)
            throw new IllegalArgumentException("removeStateListener: listener == null");

        synchronized (stateListeners)
        {
            stateListeners.remove(listener);
        }
        queueRemoved(listener);
    }

    /**
     * Leaves the core and sends every listener a removed callback. Later calls do nothing.
     */
    public void destroy()
    {
        synchronized (stateMonitor)
        {
            if (isDestroyed)
                return;
            isDestroyed = true;
        }

        core.removeDomain(this);
        core.getScheduler().removeTask(silenceCheck);

        List<DOFDomain.StateListener> listeners;
        synchronized (stateListeners)
        {
            listeners = new ArrayList<DOFDomain.StateListener>(stateListeners);
            stateListeners.clear();
        }
        for (DOFDomain.StateListener listener : listeners)
            queueRemoved(listener);
    }

    @Override
    public String toString()
    {
        return "Domain " + (config.getName() != null ? config.getName() + " " : "") + credentials.getDomainID();
    }

    /**
     * Call holding stateMonitor.
     */
    private boolean computeConnected()
    {
        if (isDestroyed || !isValidated || !isValid)
            return false;
        long latest = getRouter().getLatestTimestamp(getDomainID());
        return OALCore.currentTimeMillis() - latest <= config.getMaxSilence();
    }

    private boolean hasRoute()
    {
        TRPRouter router = getRouter();
        return router.isValidRoute(getDomainID()) || !router.getAuthenticators(getDomainID()).isEmpty();
    }

    private TRPRouter getRouter()
    {
        return (TRPRouter) core.getRouter(TRPRouter.class);
    }

    /**
     * Tells the listeners when the domain became connected or disconnected since the last report.
     */
    private void checkState()
    {
        DOFDomain.State state;
        synchronized (stateMonitor)
        {
            boolean connected = computeConnected();
            if (connected == isConnected)
                return;
            isConnected = connected;
            state = new State(config, connected);
        }

        if (DOF.Log.isLogDebug())
            DOF.Log.message("OALDomain", DOF.Log.Level.DEBUG, core.getName() + " - " + this + (state.isConnected() ? " connected" : " disconnected"));

        List<DOFDomain.StateListener> listeners;
        synchronized (stateListeners)
        {
            listeners = new ArrayList<DOFDomain.StateListener>(stateListeners);
        }
        for (DOFDomain.StateListener listener : listeners)
            queueStateChanged(listener, state);
    }

    private void queueStateChanged(final DOFDomain.StateListener listener, final DOFDomain.State state)
    {
        core.queueTask(new CallbackHandling.CallbackRunnable(core, "DOFDomain.StateListener.stateChanged")
        {
            @Override
            public void invoke()
            {
                listener.stateChanged(dofDomain, state);
            }

            @Override
            public String getName()
            {
                return core.getName() + "-queueDomainStateChanged";
            }
        });
    }

    private void queueRemoved(final DOFDomain.StateListener listener)
    {
        core.queueTask(new CallbackHandling.CallbackRunnable(core, "DOFDomain.StateListener.removed")
        {
            @Override
            public void invoke()
            {
                listener.removed(dofDomain, null);
            }

            @Override
            public String getName()
            {
                return core.getName() + "-queueDomainStateListenerRemoved";
            }
        });
    }

    /**
     * Wakes when the max silence of the last validation runs out, so a silent domain is reported
     * disconnected.
     */
    private final class SilenceCheck implements ScheduledTask
    {
        @Override
        public boolean isComplete()
        {
            return isDestroyed;
        }

        @Override
        public long getNextTime()
        {
            synchronized (stateMonitor)
            {
                if (isDestroyed || !isValidated || !isValid)
                    return Long.MAX_VALUE;
                // Once silent, the domain waits for the router to validate it again.
                long end = getRouter().getLatestTimestamp(getDomainID()) + config.getMaxSilence() + 1;
                return (end <= OALCore.currentTimeMillis()) ? Long.MAX_VALUE : end;
            }
        }

        @Override
        public void runTask(Object context)
        {
            checkState();
        }
    }

    /**
     * An immutable snapshot of the domain.
     */
    private static final class State implements DOFDomain.State, DOFImmutable
    {
        private final DOFDomain.Config config;
        private final boolean isConnected;

        State(DOFDomain.Config config, boolean isConnected)
        {
            this.config = config;
            this.isConnected = isConnected;
        }

        @Override
        public String getName()
        {
            return config.getName();
        }

        @Override
        public boolean isConnected()
        {
            return isConnected;
        }

        @Override
        public int getMaxSilence()
        {
            return config.getMaxSilence();
        }

        @Override
        public boolean isDiscoverRemote()
        {
            return config.isDiscoverRemote();
        }

        @Override
        public DOFCredentials getCredentials()
        {
            return config.getCredentials();
        }

        @Override
        public String toString()
        {
            return isConnected ? "Connected" : "Disconnected";
        }
    }
}
