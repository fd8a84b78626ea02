package org.calrarex.oal;

import java.util.Collection;
import java.util.List;

import org.calrarex.internal.core.OALCore;
import org.calrarex.internal.core.OALObject;
import org.calrarex.internal.core.OALSystem;
import org.calrarex.oal.security.DOFPermissionSet;

/**
 * A system is the view of a DOF that an application works through. It holds the credentials and
 * permissions its operations run with, creates the handles of the objects it reaches, looks for
 * providers and declares interest. Systems are created by {@link DOF#createSystem(Config)}; an
 * unsecured system (no credentials) can reach every unsecured object of its DOF.
 */
public final class DOFSystem
{
    /**
     * Time allowed to authorize a system with credentials when it is created, in milliseconds.
     */
    private static final int AUTHORIZE_TIMEOUT = 30000;

    private final OALSystem oalSystem;

    /**
     * Creates a system and authorizes it. A system without credentials is unsecured.
     *
     * @param core the core of the DOF.
     * @param config the configuration of the system; its name is unique in the DOF.
     * @throws IllegalStateException if the system cannot be authorized.
     */
    DOFSystem(final OALCore core, final Config config)
    {
        oalSystem = new OALSystem(core, this, config, config.systemData);
        core.addSystem(oalSystem);
        try
        {
            oalSystem.authorize(AUTHORIZE_TIMEOUT);
        }
        catch (DOFException e)
        {
            if (DOF.Log.isLogError())
                DOF.Log.message("DOFSystem", DOF.Log.Level.ERROR, core.getName() + "|" + config.getName() + ": Failed to authorize system.", e);
            oalSystem.destroy();
            throw new IllegalStateException("Unable to authorize system.", e);
        }
    }

    /**
     * Gets the state of the system: the settings it was created with.
     *
     * @return the state.
     */
    public State getState()
    {
        return oalSystem.getState();
    }

    /**
     * Creates a handle for an object. Handles of one object ID in one system are the same
     * object; each call must be matched by a {@link DOFObject#destroy()}.
     *
     * @param objectID the object ID.
     * @return the object handle.
     * @throws IllegalStateException if the system is destroyed.
     */
    public DOFObject createObject(final DOFObjectID objectID)
    {
        if (objectID == null)
            throw new IllegalArgumentException("createObject: objectID == null");
        final OALObject object = oalSystem.objectManager.create(objectID);
        synchronized (object)
        {
            if (object.getDOFObject() == null)
                object.setDOFObject(new DOFObject(oalSystem, object));
            return object.getDOFObject();
        }
    }

    /**
     * Lists the providers this system can reach now that match a query.
     *
     * @param query the query, or null for every provider.
     * @return the IDs of the matching providers.
     */
    public List<DOFObjectID> query(final DOFQuery query)
    {
        return oalSystem.queryManager.query(query);
    }

    /**
     * Starts a query. The listener hears of the matching providers that exist and of those that
     * come and go until the query ends.
     *
     * @param query the query, or null for every provider.
     * @param timeout how long the query runs, in milliseconds.
     * @param listener the listener, or null.
     * @param context the context of the operation.
     * @return the operation.
     */
    public DOFOperation.Query beginQuery(final DOFQuery query, final int timeout, final QueryOperationListener listener, final Object context)
    {
        return oalSystem.queryManager.beginQuery(query, timeout, listener, context);
    }

    /**
     * Waits for a provider of an interface.
     *
     * @param objectID the object, or {@link DOFObjectID#BROADCAST} for any provider.
     * @param interfaceID the interface.
     * @param timeout how long to wait, in milliseconds.
     * @return the handle of the provider; destroy it when done.
     * @throws DOFErrorException if no provider is found in time.
     */
    public DOFObject waitProvider(final DOFObjectID objectID, final DOFInterfaceID interfaceID, final int timeout) throws DOFErrorException
    {
        return oalSystem.queryManager.waitProvider(objectID, interfaceID, timeout);
    }

    /**
     * Waits for a provider of all the interfaces.
     *
     * @param objectID the object, or {@link DOFObjectID#BROADCAST} for any provider.
     * @param interfaceIDs the interfaces.
     * @param timeout how long to wait, in milliseconds.
     * @return the handle of the provider; destroy it when done.
     * @throws DOFErrorException if no provider is found in time.
     */
    public DOFObject waitProvider(final DOFObjectID objectID, final List<DOFInterfaceID> interfaceIDs, final int timeout) throws DOFErrorException
    {
        return oalSystem.queryManager.waitProvider(objectID, interfaceIDs, timeout);
    }

    /**
     * Adds a listener of the provider routes this system can reach.
     *
     * @param listener the listener.
     */
    public void addRouteListener(final RouteListener listener)
    {
        oalSystem.routeListenerAdapter.addRouteListener(listener);
    }

    /**
     * Removes a route listener; it is told with {@link RouteListener#removed(DOFSystem, DOFException)}.
     *
     * @param listener the listener.
     */
    public void removeRouteListener(final RouteListener listener)
    {
        oalSystem.routeListenerAdapter.removeRouteListener(listener);
    }

    /**
     * Gets the interfaces a provider is known to provide to this system.
     *
     * @param objectID the provider.
     * @return the interfaces, or null when none is known.
     */
    public Collection<DOFInterfaceID> getProviderInterfaces(final DOFObjectID objectID)
    {
        return oalSystem.getProviderInterfaces(objectID);
    }

    /**
     * Gets the route to the provider of an interface of an object.
     *
     * @param objectID the provider.
     * @param interfaceID the interface.
     * @return the route, or null when none is known.
     */
    public DOFRouteInfo getProviderRoute(final DOFObjectID objectID, final DOFInterfaceID interfaceID)
    {
        return oalSystem.getProviderRoute(objectID, interfaceID);
    }

    /**
     * Declares interest in an interface of an object.
     *
     * @param objectID the object, or {@link DOFObjectID#BROADCAST}.
     * @param interfaceID the interface.
     * @param interestLevel the level of interest.
     * @param timeout how long the interest lasts, in milliseconds.
     * @param listener the listener, or null.
     * @param context the context of the operation.
     * @return the operation.
     */
    public DOFOperation.Interest beginInterest(final DOFObjectID objectID, final DOFInterfaceID interfaceID, final DOFInterestLevel interestLevel,
            final int timeout, final InterestOperationListener listener, final Object context)
    {
        return oalSystem.interestManager.beginInterest(objectID, interfaceID, interestLevel, timeout, listener, context);
    }

    /**
     * Declares interest in an interface of an object.
     *
     * @param objectID the object, or {@link DOFObjectID#BROADCAST}.
     * @param interfaceID the interface.
     * @param interestLevel the level of interest.
     * @param control the control of the operation, or null.
     * @param timeout how long the interest lasts, in milliseconds.
     * @param listener the listener, or null.
     * @param context the context of the operation.
     * @return the operation.
     */
    public DOFOperation.Interest beginInterest(final DOFObjectID objectID, final DOFInterfaceID interfaceID, final DOFInterestLevel interestLevel,
            final DOFOperation.Control control, final int timeout, final InterestOperationListener listener, final Object context)
    {
        return oalSystem.interestManager.beginInterest(objectID, interfaceID, interestLevel, control, timeout, listener, context);
    }

    /**
     * Tells whether interest of at least a level is declared, in this system's scope, in an
     * interface of an object.
     *
     * @param objectID the object.
     * @param interfaceID the interface.
     * @param interestLevel the level.
     * @return true if such interest is declared.
     */
    public boolean isInterestRequested(final DOFObjectID objectID, final DOFInterfaceID interfaceID, final DOFInterestLevel interestLevel)
    {
        return oalSystem.interestManager.isInterestRequested(objectID, interfaceID, interestLevel);
    }

    /**
     * Adds a listener that is asked to activate objects when interest in them is declared.
     *
     * @param listener the listener.
     */
    public void addInterestListener(final ActivateInterestListener listener)
    {
        oalSystem.interestManager.addInterestListener(listener);
    }

    /**
     * Removes an activate listener; it is told with
     * {@link ActivateInterestListener#removed(DOFSystem, DOFException)}.
     *
     * @param listener the listener.
     */
    public void removeInterestListener(final ActivateInterestListener listener)
    {
        oalSystem.interestManager.removeInterestListener(listener);
    }

    /**
     * Destroys the system and the handles of its objects. Its name becomes free again.
     */
    public void destroy()
    {
        oalSystem.destroy();
    }

    @Override
    public String toString()
    {
        return oalSystem.toString();
    }

    //----- Inner Classes -----

    /**
     * The settings of a system. This object is immutable.
     */
    public static final class Config implements DOFImmutable
    {
        /**
         * Read by the DOFSystem constructor.
         */
        final OALSystem.ImmutableData systemData;
        private final DOFCredentials credentials;
        private final DOFOperation.Filter sendFilter;
        private final DOFOperation.Filter receiveFilter;

        private Config(final OALSystem.ImmutableData systemData, final DOFCredentials credentials, final DOFOperation.Filter sendFilter,
                final DOFOperation.Filter receiveFilter)
        {
            this.systemData = systemData;
            this.credentials = credentials;
            this.sendFilter = sendFilter;
            this.receiveFilter = receiveFilter;
        }

        /**
         * @return the name of the system, or null to have the DOF choose one.
         */
        public String getName()
        {
            return systemData.name;
        }

        /**
         * @return the credentials of the system, or null for an unsecured system.
         */
        public DOFCredentials getCredentials()
        {
            return credentials;
        }

        /**
         * @return the permissions the system asks for.
         */
        public DOFPermissionSet getPermissions()
        {
            return systemData.permissions;
        }

        /**
         * @return whether the system may ask for more permissions while it runs.
         */
        public boolean isPermissionsExtendAllowed()
        {
            return systemData.isExtendAllowed;
        }

        /**
         * @return whether the system tunnels to every remote domain.
         */
        public boolean isTunnelDomains()
        {
            return systemData.isTunnelDomains;
        }

        /**
         * @return a scope of the remote domain the system tunnels to, or null.
         */
        public DOFSecurityScope getRemoteDomain()
        {
            return systemData.remoteDomainScope;
        }

        /**
         * @return the filter of the operations the system sends, or null for none.
         */
        public DOFOperation.Filter getSendFilter()
        {
            return sendFilter;
        }

        /**
         * @return the filter of the operations the system receives, or null for none.
         */
        public DOFOperation.Filter getReceiveFilter()
        {
            return receiveFilter;
        }

        /**
         * Builds system configurations. By default a system has no name, no credentials, no
         * permissions, may extend its permissions and tunnels no domains.
         */
        public static final class Builder
        {
            /**
             * Mutable while building. build snapshots it into ImmutableData.
             */
            private final OALSystem.Data systemData;
            private DOFCredentials credentials = null;
            private DOFOperation.Filter sendFilter = null;
            private DOFOperation.Filter receiveFilter = null;

            /**
             * A builder with the default settings.
             */
            public Builder()
            {
                systemData = new OALSystem.Data();
            }

            /**
             * A builder with every setting of config except its name.
             *
             * @param config the configuration to copy.
             */
            public Builder(final Config config)
            {
                if (config == null)
                    throw new IllegalArgumentException("Builder: config == null");
                systemData = new OALSystem.Data(config.systemData);
                systemData.name = null; // name not copied
                credentials = config.credentials;
                sendFilter = config.sendFilter;
                receiveFilter = config.receiveFilter;
            }

            /**
             * Sets the name of the system, which must be unique in its DOF.
             *
             * @param name the name, or null to have the DOF choose one.
             * @return this builder.
             */
            public Builder setName(final String name)
            {
                systemData.name = name;
                return this;
            }

            /**
             * Sets the credentials of the system. Null makes it unsecured.
             *
             * @param credentials the credentials.
             * @return this builder.
             */
            public Builder setCredentials(final DOFCredentials credentials)
            {
                this.credentials = credentials;
                return this;
            }

            /**
             * Sets the permissions the system asks for. Null sets none.
             *
             * @param permissions the permissions.
             * @return this builder.
             */
            public Builder setPermissions(final DOFPermissionSet permissions)
            {
                systemData.permissions = permissions;
                return this;
            }

            /**
             * Sets whether the system may ask for more permissions while it runs.
             *
             * @param isExtendAllowed true to allow it.
             * @return this builder.
             */
            public Builder setPermissionsExtendAllowed(final boolean isExtendAllowed)
            {
                systemData.isExtendAllowed = isExtendAllowed;
                return this;
            }

            /**
             * Sets whether the system tunnels to every remote domain.
             *
             * @param isTunnelDomains true to tunnel.
             * @return this builder.
             */
            public Builder setTunnelDomains(final boolean isTunnelDomains)
            {
                systemData.isTunnelDomains = isTunnelDomains;
                return this;
            }

            /**
             * Sets the remote domain the system tunnels to.
             *
             * @param remoteDomain a scope of the remote domain, or null for none.
             * @return this builder.
             */
            public Builder setRemoteDomain(final DOFSecurityScope remoteDomain)
            {
                systemData.remoteDomainScope = remoteDomain;
                return this;
            }

            /**
             * Sets the filter of the operations the system sends.
             *
             * @param filter the filter, or null for none.
             * @return this builder.
             */
            public Builder setSendFilter(final DOFOperation.Filter filter)
            {
                sendFilter = filter;
                return this;
            }

            /**
             * Sets the filter of the operations the system receives.
             *
             * @param filter the filter, or null for none.
             * @return this builder.
             */
            public Builder setReceiveFilter(final DOFOperation.Filter filter)
            {
                receiveFilter = filter;
                return this;
            }

            /**
             * @return a configuration with the settings made so far.
             */
            public Config build()
            {
                final OALSystem.Data data = new OALSystem.Data(new OALSystem.ImmutableData(systemData));
                if (data.permissions == null)
                    data.permissions = new DOFPermissionSet.Builder().build();
                return new Config(new OALSystem.ImmutableData(data), credentials, sendFilter, receiveFilter);
            }
        }
    }

    /**
     * The settings a system was created with.
     */
    public interface State
    {
        /**
         * @return the name of the system.
         */
        String getName();

        /**
         * @return the credentials of the system, without their secrets, or null for an
         *         unsecured system.
         */
        DOFCredentials getCredentials();

        /**
         * @return the permissions the system asks for.
         */
        DOFPermissionSet getPermissions();

        /**
         * @return whether the system may ask for more permissions while it runs.
         */
        boolean isPermissionsExtendAllowed();

        /**
         * @return whether the system tunnels to every remote domain.
         */
        boolean isTunnelDomains();

        /**
         * @return a scope of the remote domain the system tunnels to, or null.
         */
        DOFSecurityScope getRemoteDomain();
    }

    /**
     * Listens to a query.
     *
     * @see DOFSystem#beginQuery(DOFQuery, int, QueryOperationListener, Object)
     */
    public interface QueryOperationListener extends DOFOperation.OperationListener
    {
        /**
         * A matching provider provides an interface.
         *
         * @param operation the query.
         * @param objectID the provider.
         * @param interfaceID the interface.
         */
        void interfaceAdded(DOFOperation.Query operation, DOFObjectID objectID, DOFInterfaceID interfaceID);

        /**
         * A provider no longer provides an interface.
         *
         * @param operation the query.
         * @param objectID the provider.
         * @param interfaceID the interface.
         */
        void interfaceRemoved(DOFOperation.Query operation, DOFObjectID objectID, DOFInterfaceID interfaceID);

        /**
         * A provider no longer provides any interface the query asks for.
         *
         * @param operation the query.
         * @param objectID the provider.
         */
        void providerRemoved(DOFOperation.Query operation, DOFObjectID objectID);
    }

    /**
     * Listens to an interest.
     *
     * @see DOFSystem#beginInterest(DOFObjectID, DOFInterfaceID, DOFInterestLevel, int, InterestOperationListener, Object)
     */
    public interface InterestOperationListener extends DOFOperation.OperationListener
    {
    }

    /**
     * Is asked to activate objects when interest in them is declared.
     *
     * @see DOFSystem#addInterestListener(ActivateInterestListener)
     */
    public interface ActivateInterestListener
    {
        /**
         * Interest of ACTIVATE level or higher is declared in an interface of an object.
         *
         * @param system the system.
         * @param request the interest request.
         * @param objectID the object.
         * @param interfaceID the interface.
         */
        void activate(DOFSystem system, DOFRequest request, DOFObjectID objectID, DOFInterfaceID interfaceID);

        /**
         * The interest is gone.
         *
         * @param system the system.
         * @param request the interest request.
         * @param objectID the object.
         * @param interfaceID the interface.
         */
        void cancelActivate(DOFSystem system, DOFRequest request, DOFObjectID objectID, DOFInterfaceID interfaceID);

        /**
         * The listener is removed.
         *
         * @param system the system.
         * @param exception the reason, or null when it was removed on purpose.
         */
        void removed(DOFSystem system, DOFException exception);
    }

    /**
     * Listens to the provider routes of a system.
     *
     * @see DOFSystem#addRouteListener(RouteListener)
     */
    public interface RouteListener
    {
        /**
         * A route was added, removed or changed.
         *
         * @param system the system.
         * @param routeInfo the route.
         * @param state what happened to it.
         */
        void routeStatus(DOFSystem system, DOFRouteInfo routeInfo, DOFRouteInfo.State state);

        /**
         * The listener is removed.
         *
         * @param system the system.
         * @param exception the reason, or null when it was removed on purpose.
         */
        void removed(DOFSystem system, DOFException exception);
    }
}
