package org.calrarex.internal.protocol.oap;

import java.util.Collection;
import java.util.List;

import org.calrarex.internal.core.OALConnection;
import org.calrarex.internal.core.OALCore;
import org.calrarex.internal.core.OALOperation;
import org.calrarex.internal.core.OALSecurityScope;
import org.calrarex.internal.core.OALSystem;
import org.calrarex.internal.core.OperationProcessor;
import org.calrarex.internal.core.OperationSource;
import org.calrarex.internal.core.Router;
import org.calrarex.internal.core.SharedConnection;
import org.calrarex.oal.DOFInterestLevel;
import org.calrarex.oal.DOFInterface;
import org.calrarex.oal.DOFInterfaceID;
import org.calrarex.oal.DOFObjectID;
import org.calrarex.oal.DOFSystem;

/**
 * Router that keeps all routing state in a RouteData. Its methods turn IDs into bindings, default
 * the scope where needed, and delegate the rest.
 */
public class OAPRouter implements Router
{
	/**
	 * Every lookup and registration in this class delegates to this one instance, so the router
	 * holds no tables of its own. Being final, the instance can be read from outside but never
	 * swapped.
	 */
	final public RouteData routeData = new DefaultRouteData();
	/**
	 * Volatile so that a core set by setCore is seen by other threads calling getCore or
	 * unregisterProcessor. It is null until setCore runs, and that null is passed on unchanged to
	 * routeData.remove.
	 */
	private volatile OALCore core;

	@Override
	public OALCore getCore()
	{
		return core;
	}

	@Override
	public void setCore(OALCore core)
	{
		this.core = core;
	}

	@Override
	public boolean knowsAnAS()
	{
		// This router always reports that it knows no AS.
		return false;
	}

	public DOFInterface getInterfaceDefinition(OALSecurityScope securityScope, DOFObjectID target,
			DOFInterfaceID id)
	{
		// Returns what setInterfaceDefinition stored under the same scope and object ID, matched
		// on the interface ID.
		return routeData.get(securityScope, target, id);
	}

	public void setInterfaceDefinition(OALSecurityScope securityScope, DOFObjectID objectID, DOFInterface dofi)
	{
		routeData.add(securityScope, objectID, dofi);
	}

	public Collection<OALConnection> getProvidingConnections(DOFObjectID object, DOFInterfaceID id)
	{
		// The binding is built from both IDs, so only connections providing that exact object and
		// interface pair are returned.
		return routeData.providingConnections(OAPBinding.create(object, id));
	}

	public int getProvideCount()
	{
		return routeData.getProvideCount();
	}

	public Collection<DOFObjectID> getInterfaceProviders(DOFInterfaceID typeID, OALSecurityScope securityScope)
	{
		// A null scope means the unsecure scope, so the lookup always runs against a concrete
		// scope.
		if (securityScope == null)
			securityScope = OALCore.getUnsecureScope();

		return routeData.interfaceProviders(securityScope, typeID);
	}

	public Collection<DOFInterfaceID> getProviderInterfaces(DOFObjectID providerID, OALSecurityScope security)
	{
		return routeData.providerInterfaces(security, providerID);
	}

	public ProvideOperation getInterfaceConnectionInfo(final DOFObjectID objectID, final DOFInterfaceID typeID,
			OALSecurityScope security)
	{
		// Null object or interface IDs return null before any binding is built. A null scope then
		// falls back to the unsecure scope, as in getInterfaceProviders.
		if (objectID == null || typeID == null)
			return null;

		final OAPBinding binding = OAPBinding.create(objectID, typeID);
		if (security == null)
			security = OALCore.getUnsecureScope();

		return routeData.primaryProvider(security, binding);
	}

	@Override
	public void registerProcessor(OperationProcessor processor, Object context)
	{
		routeData.add(processor);
	}

	@Override
	public void unregisterProcessor(OperationProcessor processor)
	{
		// The current core is handed over as the interestEntry argument, which is the same role it
		// plays in provide add, provide remove and checkProvide.
		routeData.remove(processor, core);
	}

	/**
	 * Routing state keyed by security scope and binding. It holds processors, subscribe, register,
	 * provide, interest and open operations, and interface definitions.
	 */
	public static interface RouteData
	{
		/**
		 * Get all operation processors linked to the specified OperationSource.
		 */
		List<OperationProcessor> flood(OALSecurityScope scope, OperationSource source);

		/**
		 * Get all operation processors with the specified interest level.
		 */
		List<OperationProcessor> floodInterest(OALSecurityScope scope, OperationSource source);

		List<OperationProcessor> subscriptions(OALSecurityScope scope, OAPBinding binding, int interestMask);

		List<OALOperation.RelationshipOperation> subscribeOps(OALSecurityScope scope, OAPBinding binding,
				int cdoInterestFilter);

		List<OALOperation.RelationshipOperation> registerOps(OALSecurityScope scope, OAPBinding binding,
				int cdoInterestFilter);

		public List<OALOperation.RelationshipOperation> relatedOps(ProvideOperation provide);

		/**
		 * Get all processors related to the specified request that can provide the data for the request or
		 * whose local object is affected by it.
		 */
		List<OperationProcessor> forward(OALSecurityScope scope, OAPBinding binding,
				DOFObjectID requestor, OperationSource sender);

		/**
		 * Get all operation processors that can potentially forward a request, receive a non-forwardable
		 * request, or receive a confirmation or error notification.
		 */
		List<OperationProcessor> potentialProviders(OALSecurityScope scope, OperationSource sender);

		/**
		 * Get all processors interested of any level in the specified binding.
		 */
		List<OperationProcessor> interested(OALSecurityScope scope, OAPBinding binding);

		/**
		 * Get all open interest operations
		 */
		List<InterestOperation> interests(OALSecurityScope scope);

		/**
		 * Get all open interest operations of the specified connection
		 */
		List<InterestOperation> interests(SharedConnection sharedConnection);

		/**
		 * Get all interest operations related to the specified binding
		 */
		List<InterestOperation> interests(OALSecurityScope scope, OAPBinding binding);

		/**
		 * Check if there is interest in the specified binding for the specified level
		 */
		boolean interests(OALSecurityScope scope, OAPBinding bind, DOFInterestLevel level);

		/**
		 * Get the provide operation that can handle the operations for the binding. This can either be the global
		 * provider (if exists) or the highest-priority local provider.
		 */
		ProvideOperation primaryProvider(OALSecurityScope scope, OAPBinding binding);

		/**
		 * Overload keyed by a provider object ID instead of a binding.
		 */
		ProvideOperation primaryProvider(OALSecurityScope security, DOFObjectID providerID);

		List<ProvideOperation> provides();

		/**
		 * Get all open provide operations for the specified binding, sorted by priority where the best candidate
		 * is first in the collection.
		 */
		List<ProvideOperation> knownProviders(OALSecurityScope scope, OAPBinding binding,
				boolean includeGlobal, boolean includeLocal);

		/**
		 * For faster status access. Gives a quick status if anyone provides the binding.
		 */
		boolean isProvider(OALSecurityScope scope, OAPBinding binding);

		/**
		 * Get all object ID's that provide the specified interface
		 */
		List<DOFObjectID> interfaceProviders(OALSecurityScope scope, DOFInterfaceID interfaceID);

		/**
		 * Get provider interface ID's
		 */
		List<DOFInterfaceID> providerInterfaces(OALSecurityScope scope, DOFObjectID provider);

		/**
		 * Get the processor related to the session for the specified sessionID.
		 */
		OperationProcessor getSessionProcessor(DOFObjectID sessionID);

		/**
		 * Get the open operation of the session for the specified sessionID.
		 */
		OpenOperation getSessionOp(DOFObjectID sessionID);

		/**
		 * Get the session ID's of all known sessions in the specified scope
		 */
		List<DOFObjectID> providers(OALSecurityScope scope);

		/**
		 * Get the number of binding-provider data elements
		 */
		int getProvideCount();

		/**
		 * Get all connections that provide the specified binding.
		 */
		List<OALConnection> providingConnections(OAPBinding binding);

		/**
		 * Check that the known provides have the right interfaces defined so that the objects accessing them
		 * can use the data they provide.
		 * 
		 * Related errors are sent to the RouteListener
		 * 
		 * ProvideOperations that miss the defined interfaces or cannot be accessed are removed, leaving all
		 * distributed agents that have created a matching interest to be reset.
		 */
		void checkProvide(OALCore interestEntry, OALSystem system, DOFSystem.RouteListener listener);

		void add(OperationProcessor operationProcessor);

		void remove(OperationProcessor operationProcessor, OALCore interestEntry);

		void add(SubscribeOperation subscribeOperation, OAPBinding target);

		void remove(SubscribeOperation subscribeOperation);

		void add(RegisterOperation registerOperation, OAPBinding target);

		void remove(RegisterOperation registerOperation);

		void add(ProvideOperation provide, OALCore interestEntry);

		void remove(ProvideOperation provide, OALCore interestEntry);

		void add(InterestOperation interest);

		void remove(InterestOperation interest);

		/**
		 * Unlike the other add methods, adding a session returns a boolean result.
		 */
		boolean add(OpenOperation session);

		void remove(OpenOperation session);

		void add(OALSecurityScope scope, DOFObjectID objectID, DOFInterface dofi);

		DOFInterface get(OALSecurityScope scope, DOFObjectID target, DOFInterfaceID id);

		/**
		 * Remove all non-local ProvideOperations that have no matching interest.
		 */
		void removeNonLocalProvidesWithoutInterest();

		void checkPrimaryProviderChanged(OALCore core, ProvideOperation provide);

	}

}
