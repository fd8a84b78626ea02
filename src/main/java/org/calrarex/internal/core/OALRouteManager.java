package org.calrarex.internal.core;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.calrarex.internal.protocol.oap.ProvideOperation;
import org.calrarex.oal.DOFException;
import org.calrarex.oal.DOFRouteInfo;
import org.calrarex.oal.DOFSystem;

/**
 * Keeps the route listeners, each tied to a system, and one router instance per router class.
 * Listener callbacks are never invoked directly; each one is queued on the core task thread.
 */
public class OALRouteManager {
    private final OALCore core;
    private final List<RouteListener> routeListeners = new ArrayList<RouteListener>();
    public final Map<Class<? extends Router>, Router> routerMap = new HashMap<Class<? extends Router>, Router>();

    /**
     * Registration key. Equality covers both the system and the listener, so one listener added
     * for two systems gets two entries, and contains() and remove() match by value rather than by
     * identity.
     */
    private static class RouteListener {
        public final OALSystem system;
        public final DOFSystem.RouteListener listener;

        RouteListener(final OALSystem system, final DOFSystem.RouteListener listener) {
            this.system = system;
            this.listener = listener;
        }

        @Override
        public int hashCode() {
            final int prime = 31;
            int result = 1;
            result = prime * result + ((this.listener == null) ? 0 : this.listener.hashCode());
            result = prime * result + ((this.system == null) ? 0 : this.system.hashCode());
            return result;
        }

        @Override
        public boolean equals(final Object obj) {
            if (this == obj) {
                return true;
            }
            if (obj == null) {
                return false;
            }
            if (getClass() != obj.getClass()) {
                return false;
            }
            final RouteListener other = (RouteListener) obj;
            if (this.listener == null) {
                if (other.listener != null) {
                    return false;
                }
            }
            else if (!this.listener.equals(other.listener)) {
                return false;
            }
            if (this.system == null) {
                if (other.system != null) {
                    return false;
                }
            }
            else if (!this.system.equals(other.system)) {
                return false;
            }
            return true;
        }
    }

    public OALRouteManager(final OALCore core) {
        this.core = core;
    }

    public void addRouteListener(final OALSystem system, final DOFSystem.RouteListener listener) {
        if (listener == null) {
            throw new IllegalArgumentException("addRouteListener: routeListener == null");
        }
        // Once the core is destroying, the add is dropped silently and no removed callback is ever
        // queued for this listener.
        if (this.core.isDestroying()) {
            return; // Don't allow route listeners to be added once the
                    // destroy() method has been called
        }

        RouteListener rl = new RouteListener(system, listener);

        synchronized (this.routeListeners) {
            // A repeated add of the same system and listener pair is ignored, so a listener is
            // notified at most once per event for each system.
            if (!this.routeListeners.contains(rl)) {
                this.routeListeners.add(rl);
            }
        }
    }

    public void removeRouteListener(final OALSystem system, final DOFSystem.RouteListener listener) {
        if (listener == null) {
            throw new IllegalArgumentException("removeRouteListener: routeListener == null");
        }
        RouteListener rl = new RouteListener(system, listener);
        // The removed callback is queued even when the pair was not registered. The system must be
        // non-null here, because getDOFSystem() is called on it.
        synchronized (this.routeListeners) {
            this.routeListeners.remove(rl);
            queueRouteListenerRemoved(listener, system.getDOFSystem(), null);
        }
    }

    /**
     * Calls the provided {@link DOFSystem.RouteListener.removed} method in the
     * DOF task thread.
     * 
     * @param listener
     *            the route listener
     * @param err
     */
    private void queueRouteListenerRemoved(final DOFSystem.RouteListener listener, final DOFSystem system, final DOFException err) {
        // The callback runs later through the core task queue, not on the caller's thread and not
        // under the routeListeners lock.
        this.core.queueTask(new CallbackHandling.CallbackRunnable(this.core, "DOFSystem.RouteListener.removed") {
            @Override
            public void invoke() {
                listener.removed(system, err);
            }

            @Override
            public String getName() {
                return system.getState().getName() + "-queueRouteListenerRemoved";
            }
        });
    }

    /**
     * Notifies the provided {@link DOFSystem.RouteListener}, if it is
     * compatible with the given system, of a route added.
     * 
     * This is used mostly when adding a new route listener to an already
     * existing route.
     * 
     * @param system
     * @param provide
     * @param routeInfo
     * @param listener
     */
    public void routeAdded(final OALSystem system, final ProvideOperation provide, final DOFRouteInfo routeInfo, final DOFSystem.RouteListener listener) {
        // No registration check is made. This notifies a listener about a route that already
        // existed when the listener was added.
        if (system.isCompatible(provide.getSecurityScope())) {
            queueRouteStatus(listener, system, routeInfo, DOFRouteInfo.State.ADDED);
        }
    }

    /**
     * Notifies all the {@link DOFSystem.RouteListener}s, who's systems are
     * compatible with the scope of the route, of a newly added route.
     * 
     * @param provide
     * @param routeInfo
     */
    public void routeAdded(final ProvideOperation provide, final DOFRouteInfo routeInfo) {
        // The lock is held only while tasks are queued. Listener code runs later, so the list is
        // not changed while it is being iterated here.
        synchronized (this.routeListeners) {
            for (RouteListener rl : this.routeListeners) {
                if (rl.system.isCompatible(provide.getSecurityScope())) {
                    queueRouteStatus(rl.listener, rl.system, routeInfo, DOFRouteInfo.State.ADDED);
                }
            }
        }
    }

    /**
     * Notifies all the {@link DOFSystem.RouteListener}s, who's systems are
     * compatible with the scope of the route, of a removed route.
     * 
     * @param provide
     * @param routeInfo
     */
    public void routeRemoved(final ProvideOperation provide, final DOFRouteInfo routeInfo) {
        synchronized (this.routeListeners) {
            for (RouteListener rl : this.routeListeners) {
                if (rl.system.isCompatible(provide.getSecurityScope())) {
                    queueRouteStatus(rl.listener, rl.system, routeInfo, DOFRouteInfo.State.REMOVED);
                }
            }
        }
    }

    /**
     * Notifies all the {@link DOFSystem.RouteListener}s, who's systems are
     * compatible with the scope of the route, of a changed route.
     * 
     * @param provide
     * @param routeInfo
     */
    public void routeChanged(final ProvideOperation provide, final DOFRouteInfo routeInfo) {
        synchronized (this.routeListeners) {
            for (RouteListener rl : this.routeListeners) {
                if (rl.system.isCompatible(provide.getSecurityScope())) {
                    queueRouteStatus(rl.listener, rl.system, routeInfo, DOFRouteInfo.State.CHANGED);
                }
            }
        }
    }

    /**
     * Queues a status callback for the provided {@link DOFSystem.RouteListener}
     * .
     * 
     * @param listener
     * @param system
     * @param routeInfo
     * @param status
     */
    private void queueRouteStatus(final DOFSystem.RouteListener listener, final OALSystem system, final DOFRouteInfo routeInfo, final DOFRouteInfo.State status) {
        this.core.queueTask(new CallbackHandling.CallbackRunnable(this.core, "RouteListener.routeStatus") {
            @Override
            public void invoke() {
                // getDOFSystem() is resolved when the callback runs, not when it is queued.
                listener.routeStatus(system.getDOFSystem(), routeInfo, status);
            }

            @Override
            public String getName() {
                return system.getCore().getName() + "-queueRouteStatus";
            }
        });
    }

    /**
     * Gets the router instance. Will create a new instance if none exists.
     * 
     * @return The router object instance for this class
     */
    public Router getRouter(final Class<? extends Router> routerClass) {
        // Creation happens under the routerMap lock, so concurrent callers for the same class all
        // receive the same instance.
        Router router = null;
        synchronized (this.routerMap) {
            router = this.routerMap.get(routerClass);
            if (router != null) {
                return router;
            }
            try {
                router = routerClass.newInstance();
            }
            catch (Exception e) {
                // shouldn't happen.
            }
            // do not start the router here
            router.setCore(this.core);
            this.routerMap.put(routerClass, router);
        }
        return router;
    }

    /**
     * Finds an existing router instance. Does not create a new instance.
     * 
     * @return The router object instance for this class, or null if none exists
     */
    Router findRouter(final Class<? extends Router> routerClass) {
        // Lookup only. Returns null for a class that getRouter has never been called with.
        Router router = null;
        synchronized (this.routerMap) {
            router = this.routerMap.get(routerClass);
        }
        return router;
    }

    /**
     * A removed callback is queued for every registered listener before the list is cleared.
     * Routers are only dropped from the map; nothing here stops them.
     */
    public void destroy() {
        synchronized (this.routeListeners) {
            for (RouteListener rl : this.routeListeners) {
                queueRouteListenerRemoved(rl.listener, rl.system.getDOFSystem(), null);
            }
            this.routeListeners.clear();
        }

        synchronized (this.routerMap) {
            this.routerMap.clear();
        }
    }
}
