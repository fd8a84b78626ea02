package org.calrarex.internal.protocol.oap;

import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import org.calrarex.internal.core.DirectedSharedConnection;
import org.calrarex.internal.core.OALConnection;
import org.calrarex.internal.core.OALCore;
import org.calrarex.internal.core.OALOperation;
import org.calrarex.internal.core.OALRouteInfo;
import org.calrarex.internal.core.OALSecurityScope;
import org.calrarex.internal.core.OALSystem;
import org.calrarex.internal.core.OperationProcessor;
import org.calrarex.internal.core.OperationSource;
import org.calrarex.internal.core.SharedConnection;
import org.calrarex.oal.DOF;
import org.calrarex.oal.DOFInterestLevel;
import org.calrarex.oal.DOFInterface;
import org.calrarex.oal.DOFInterfaceID;
import org.calrarex.oal.DOFObjectID;
import org.calrarex.oal.DOFSystem;

/**
 * The route data of an {@link OAPRouter}. It keeps the registered processors (systems and
 * connections), the provides by binding, the subscriptions and registrations by binding and item,
 * the interests, the sessions and the interface definitions.
 *
 * <p>
 * A provide belongs to the processor of its source: a local provide to the object that provides,
 * a received one to the connection it came through. Requests are forwarded to those processors.
 * A route is one binding with at least one provide; route listeners hear when a route is added,
 * when its last provide is removed, and when its primary provide changes.
 * </p>
 */
final class DefaultRouteData implements OAPRouter.RouteData
{
	private final List<OperationProcessor> processors = new LinkedList<OperationProcessor>();
	private final MapBindingOperation.Provide provideMap = new MapBindingOperation.Provide();
	/**
	 * The provides held in provideMap, by identity. It keeps a repeated add or remove of the same
	 * provide from notifying route listeners twice.
	 */
	private final Set<ProvideOperation> provideSet = Collections.newSetFromMap(new IdentityHashMap<ProvideOperation, Boolean>());
	private final MapInterfaceProcessor interfaceProcessorMap = new MapInterfaceProcessor();
	private final MapBindingItemOperation subscribeMap = new MapBindingItemOperation();
	private final MapBindingItemOperation registerMap = new MapBindingItemOperation();
	private final ListInterestOp interestList = new ListInterestOp();
	private final MapSessionOp sessionMap = new MapSessionOp();
	private final MapInterfaceDefine interfaceDefineMap = new MapInterfaceDefine();

	DefaultRouteData()
	{
	}

	//****************************************************************************
	// Matching helpers
	//****************************************************************************

	/**
	 * A missing scope on either side counts as the unsecure scope.
	 */
	private static boolean isCompatible(OALSecurityScope opScope, OALSecurityScope scope)
	{
		if(opScope == null)
			opScope = OALCore.getUnsecureScope();
		return opScope.isCompatible(scope);
	}

	/**
	 * A null or broadcast pattern matches any object. A broadcast base with attributes matches
	 * the objects that carry those attributes. Otherwise the IDs must be equal.
	 */
	private static boolean isObjectMatch(DOFObjectID pattern, DOFObjectID oid)
	{
		if(pattern == null || pattern.isBroadcast())
			return true;
		if(oid == null)
			return false;
		if(pattern.equals(oid))
			return true;
		if(!oid.isUnicast())
			return false;
		return OAPOperation.isCompatibleOID(oid, pattern);
	}

	/**
	 * A null or wildcard pattern matches any interface.
	 */
	private static boolean isInterfaceMatch(DOFInterfaceID pattern, DOFInterfaceID iid)
	{
		if(pattern == null || pattern.isWildcard())
			return true;
		return pattern.equals(iid);
	}

	private static boolean isBindingMatch(OAPBinding pattern, OAPBinding binding)
	{
		return isObjectMatch(pattern.getObjectID(), binding.getObjectID())
				&& isInterfaceMatch(pattern.getInterfaceID(), binding.getInterfaceID());
	}

	private static boolean isUnicast(OAPBinding binding)
	{
		return binding.getObjectID() != null && binding.getInterfaceID() != null && binding.isUnicast();
	}

	/**
	 * The processor of an operation's source, or null when it has none.
	 */
	private static OperationProcessor getProcessor(OALOperation op)
	{
		OperationSource source = op.getSource();
		if(source == null)
			return null;
		return source.getOperationProcessor();
	}

	/**
	 * True when the processor is the given one, or directs packets of it.
	 */
	private static boolean isOfProcessor(OperationProcessor candidate, OperationProcessor processor)
	{
		if(candidate == null)
			return false;
		if(candidate.equals(processor))
			return true;
		return candidate instanceof DirectedSharedConnection
				&& ((DirectedSharedConnection)candidate).getSharedConnection() == processor;
	}

	private static void addOnce(List<OperationProcessor> list, OperationProcessor processor)
	{
		if(processor != null && !list.contains(processor))
			list.add(processor);
	}

	/**
	 * Provides whose binding the pattern matches and whose scope fits, in priority order per
	 * binding.
	 */
	private List<ProvideOperation> matchingProvides(OALSecurityScope scope, OAPBinding pattern)
	{
		List<ProvideOperation> result = new ArrayList<ProvideOperation>();
		for(ProvideOperation op : provideMap.all())
		{
			if(isCompatible(op.getSecurityScope(), scope) && isBindingMatch(pattern, op.getBinding()))
				result.add(op);
		}
		return result;
	}

	/**
	 * The provides held under exactly this binding, the primary first.
	 */
	private List<ProvideOperation> exactProvides(OAPBinding binding)
	{
		List<ProvideOperation> result = new ArrayList<ProvideOperation>();
		for(ProvideOperation op : provideMap.all())
		{
			if(binding.equals(op.getBinding()))
				result.add(op);
		}
		return result;
	}

	/**
	 * The registered processors that fit the scope, without the source's own processor and
	 * without destroyed ones.
	 */
	private List<OperationProcessor> registered(OALSecurityScope scope, OperationSource source, boolean isInterestOnly)
	{
		List<OperationProcessor> snapshot;
		synchronized(processors)
		{
			snapshot = new ArrayList<OperationProcessor>(processors);
		}
		List<OperationProcessor> result = new ArrayList<OperationProcessor>();
		for(OperationProcessor processor : snapshot)
		{
			if(processor.isDestroyed())
				continue;
			if(source != null && source.isSameAs(processor))
				continue;
			if(isInterestOnly && !processor.isInterestProcessor())
				continue;
			if(!processor.isCompatible(scope))
				continue;
			result.add(processor);
		}
		return result;
	}

	//****************************************************************************
	// Processors
	//****************************************************************************

	@Override
	public List<OperationProcessor> flood(OALSecurityScope scope, OperationSource source)
	{
		return registered(scope, source, false);
	}

	@Override
	public List<OperationProcessor> floodInterest(OALSecurityScope scope, OperationSource source)
	{
		return registered(scope, source, true);
	}

	@Override
	public List<OperationProcessor> potentialProviders(OALSecurityScope scope, OperationSource sender)
	{
		return registered(scope, sender, false);
	}

	@Override
	public void add(OperationProcessor operationProcessor)
	{
		if(operationProcessor == null)
			return;
		synchronized(processors)
		{
			if(!processors.contains(operationProcessor))
				processors.add(operationProcessor);
		}
	}

	/**
	 * Drops the processor and every operation that came through it.
	 */
	@Override
	public void remove(OperationProcessor operationProcessor, OALCore interestEntry)
	{
		if(operationProcessor == null)
			return;
		synchronized(processors)
		{
			processors.remove(operationProcessor);
		}

		List<ProvideOperation> provides = new ArrayList<ProvideOperation>();
		for(ProvideOperation op : provideMap.all())
		{
			if(isOfProcessor(getProcessor(op), operationProcessor))
				provides.add(op);
		}
		for(ProvideOperation op : provides)
			remove(op, interestEntry);

		for(InterestOperation op : interestList.getOpList())
		{
			if(isOfProcessor(getProcessor(op), operationProcessor))
				interestList.remove(op);
		}
		subscribeMap.remove(operationProcessor);
		registerMap.remove(operationProcessor);
		sessionMap.remove(operationProcessor);
	}

	//****************************************************************************
	// Forwarding
	//****************************************************************************

	/**
	 * A unicast binding goes to the processor of its best provide. Any other binding goes to the
	 * processors of every provide it matches. The sender's processor is left out unless it is
	 * internal: a local object may request from itself, a connection is not sent back its own
	 * request.
	 */
	@Override
	public List<OperationProcessor> forward(OALSecurityScope scope, OAPBinding binding, DOFObjectID requestor,
			OperationSource sender)
	{
		List<OperationProcessor> result = new ArrayList<OperationProcessor>();
		boolean isUnicast = isUnicast(binding);
		List<ProvideOperation> provides = isUnicast ? provideMap.all(scope, binding) : matchingProvides(scope, binding);

		for(ProvideOperation op : provides)
		{
			OperationProcessor processor = getProcessor(op);
			if(processor == null || processor.isDestroyed())
				continue;
			if(sender != null && sender.isSameAs(processor) && !processor.isInternal())
				continue;
			addOnce(result, processor);
			if(isUnicast)
				break;
		}
		return result;
	}

	@Override
	public List<OperationProcessor> interested(OALSecurityScope scope, OAPBinding binding)
	{
		List<OperationProcessor> result = new ArrayList<OperationProcessor>();
		for(InterestOperation op : interests(scope, binding))
		{
			OperationProcessor processor = getProcessor(op);
			if(processor != null && !processor.isDestroyed())
				addOnce(result, processor);
		}
		return result;
	}

	//****************************************************************************
	// Subscriptions and registrations
	//****************************************************************************

	@Override
	public List<OperationProcessor> subscriptions(OALSecurityScope scope, OAPBinding binding, int interestMask)
	{
		return subscribeMap.getProcessorList(scope, binding, interestMask);
	}

	@Override
	public List<OALOperation.RelationshipOperation> subscribeOps(OALSecurityScope scope, OAPBinding binding,
			int cdoInterestFilter)
	{
		return subscribeMap.getOperationList(scope, binding, cdoInterestFilter);
	}

	@Override
	public List<OALOperation.RelationshipOperation> registerOps(OALSecurityScope scope, OAPBinding binding,
			int cdoInterestFilter)
	{
		return registerMap.getOperationList(scope, binding, cdoInterestFilter);
	}

	/**
	 * The subscriptions and registrations of every item of the provide's binding.
	 */
	@Override
	public List<OALOperation.RelationshipOperation> relatedOps(ProvideOperation provide)
	{
		List<OALOperation.RelationshipOperation> result = new ArrayList<OALOperation.RelationshipOperation>();
		result.addAll(subscribeMap.getOperationList(provide.getSecurityScope(), provide.getBinding()));
		result.addAll(registerMap.getOperationList(provide.getSecurityScope(), provide.getBinding()));
		return result;
	}

	@Override
	public void add(SubscribeOperation subscribeOperation, OAPBinding target)
	{
		subscribeMap.add(target, subscribeOperation.getItemID(), subscribeOperation);
	}

	/**
	 * Removes the subscription from every binding it was added under.
	 */
	@Override
	public void remove(SubscribeOperation subscribeOperation)
	{
		List<OAPBinding> bindings = new ArrayList<OAPBinding>(subscribeMap.getBindingList());
		for(OAPBinding binding : bindings)
			subscribeMap.remove(binding, subscribeOperation.getItemID(), subscribeOperation);
	}

	@Override
	public void add(RegisterOperation registerOperation, OAPBinding target)
	{
		registerMap.add(target, registerOperation.getItemID(), registerOperation);
	}

	/**
	 * Removes the registration from every binding it was added under.
	 */
	@Override
	public void remove(RegisterOperation registerOperation)
	{
		List<OAPBinding> bindings = new ArrayList<OAPBinding>(registerMap.getBindingList());
		for(OAPBinding binding : bindings)
			registerMap.remove(binding, registerOperation.getItemID(), registerOperation);
	}

	//****************************************************************************
	// Interests
	//****************************************************************************

	@Override
	public List<InterestOperation> interests(OALSecurityScope scope)
	{
		List<InterestOperation> result = new ArrayList<InterestOperation>();
		for(InterestOperation op : interestList.getOpList())
		{
			if(isCompatible(op.getSecurityScope(), scope))
				result.add(op);
		}
		return result;
	}

	@Override
	public List<InterestOperation> interests(SharedConnection sharedConnection)
	{
		List<InterestOperation> result = new ArrayList<InterestOperation>();
		for(InterestOperation op : interestList.getOpList())
		{
			if(isOfProcessor(getProcessor(op), sharedConnection))
				result.add(op);
		}
		return result;
	}

	/**
	 * The interests whose binding matches the given one: an interest in a broadcast object or a
	 * wildcard interface covers every object or interface.
	 */
	@Override
	public List<InterestOperation> interests(OALSecurityScope scope, OAPBinding binding)
	{
		List<InterestOperation> result = new ArrayList<InterestOperation>();
		for(InterestOperation op : interestList.getOpList())
		{
			if(isCompatible(op.getSecurityScope(), scope) && isBindingMatch(op.getBinding(), binding))
				result.add(op);
		}
		return result;
	}

	/**
	 * A level is requested when an interest of that level or a higher one covers the binding:
	 * CONNECT includes ACTIVATE, which includes WATCH.
	 */
	@Override
	public boolean interests(OALSecurityScope scope, OAPBinding bind, DOFInterestLevel level)
	{
		for(InterestOperation op : interests(scope, bind))
		{
			if(op.getInterestLevel().compareTo(level) >= 0)
				return true;
		}
		return false;
	}

	@Override
	public void add(InterestOperation interest)
	{
		interestList.add(interest);
	}

	@Override
	public void remove(InterestOperation interest)
	{
		interestList.remove(interest);
	}

	//****************************************************************************
	// Provides
	//****************************************************************************

	@Override
	public ProvideOperation primaryProvider(OALSecurityScope scope, OAPBinding binding)
	{
		if(!isUnicast(binding))
			return null;
		return (ProvideOperation)provideMap.first(scope, binding);
	}

	@Override
	public ProvideOperation primaryProvider(OALSecurityScope security, DOFObjectID providerID)
	{
		if(providerID == null)
			return null;
		return (ProvideOperation)provideMap.first(security, providerID);
	}

	@Override
	public List<ProvideOperation> provides()
	{
		return provideMap.all();
	}

	/**
	 * Local provides come first, then the nearer ones. Without includeGlobal only the provides of
	 * the binding itself are given, not those of a base object that the binding's attributes
	 * match. Without includeLocal the provides of this DOF are left out.
	 */
	@Override
	public List<ProvideOperation> knownProviders(OALSecurityScope scope, OAPBinding binding,
			boolean includeGlobal, boolean includeLocal)
	{
		List<ProvideOperation> result = new ArrayList<ProvideOperation>();
		if(!isUnicast(binding))
			return result;
		for(ProvideOperation op : provideMap.all(scope, binding))
		{
			if(!includeGlobal && !binding.equals(op.getBinding()))
				continue;
			if(!includeLocal && op.getState().isLocal())
				continue;
			result.add(op);
		}
		return result;
	}

	@Override
	public boolean isProvider(OALSecurityScope scope, OAPBinding binding)
	{
		return primaryProvider(scope, binding) != null;
	}

	@Override
	public List<DOFObjectID> interfaceProviders(OALSecurityScope scope, DOFInterfaceID interfaceID)
	{
		List<DOFObjectID> result = new ArrayList<DOFObjectID>();
		for(ProvideOperation op : matchingProvides(scope, OAPBinding.create(DOFObjectID.BROADCAST, interfaceID)))
		{
			if(!result.contains(op.getObjectID()))
				result.add(op.getObjectID());
		}
		return result;
	}

	/**
	 * @return the interfaces the object provides in the scope, or null when none is known.
	 */
	@Override
	public List<DOFInterfaceID> providerInterfaces(OALSecurityScope scope, DOFObjectID provider)
	{
		List<DOFInterfaceID> result = new ArrayList<DOFInterfaceID>();
		for(ProvideOperation op : provideMap.all())
		{
			if(!provider.equals(op.getObjectID()) || !isCompatible(op.getSecurityScope(), scope))
				continue;
			if(!result.contains(op.getInterfaceID()))
				result.add(op.getInterfaceID());
		}
		if(result.isEmpty())
			return null;
		return result;
	}

	/**
	 * @return the object IDs of every provider in the scope.
	 */
	@Override
	public List<DOFObjectID> providers(OALSecurityScope scope)
	{
		List<DOFObjectID> result = new ArrayList<DOFObjectID>();
		for(ProvideOperation op : provideMap.all())
		{
			if(isCompatible(op.getSecurityScope(), scope) && !result.contains(op.getObjectID()))
				result.add(op.getObjectID());
		}
		return result;
	}

	/**
	 * @return the number of bindings that have a provide.
	 */
	@Override
	public int getProvideCount()
	{
		return provideMap.getBindingList().size();
	}

	@Override
	public List<OALConnection> providingConnections(OAPBinding binding)
	{
		List<OALConnection> result = new ArrayList<OALConnection>();
		for(OAPOperation next : provideMap.getOpList(binding))
		{
			OperationProcessor processor = getProcessor(next);
			if(processor instanceof DirectedSharedConnection)
				processor = ((DirectedSharedConnection)processor).getSharedConnection();
			if(!(processor instanceof SharedConnection))
				continue;
			for(OALConnection connection : next.getState().getCore().resolve((SharedConnection)processor))
			{
				if(!result.contains(connection))
					result.add(connection);
			}
		}
		return result;
	}

	/**
	 * Tells the listener about every route the system can reach now, so that it starts from the
	 * routes that existed before it was added.
	 */
	@Override
	public void checkProvide(OALCore interestEntry, OALSystem system, DOFSystem.RouteListener listener)
	{
		for(ProvideOperation op : provideMap.all())
		{
			if(op.isComplete() || op.isSourceLost())
				continue;
			OperationProcessor processor = getProcessor(op);
			if(processor == null || processor.isDestroyed())
				continue;
			interestEntry.routeAdded(system, op, new OALRouteInfo(op), listener);
		}
	}

	/**
	 * Adds the provide under its binding. The first provide of a binding adds a route; a later one
	 * that becomes the primary changes it.
	 */
	@Override
	public void add(ProvideOperation provide, OALCore interestEntry)
	{
		OAPBinding binding = provide.getBinding();
		boolean isNewRoute;
		synchronized(provideSet)
		{
			if(!provideSet.add(provide))
				return;
			isNewRoute = exactProvides(binding).isEmpty();
			provideMap.add(binding, provide, true);
		}
		interfaceProcessorMap.add(provide, binding);

		if(DOF.Log.isLogTrace())
			DOF.Log.message("OAP.Router", DOF.Log.Level.TRACE, "core=" + interestEntry + ", route added: " + provide);

		if(interestEntry == null)
			return;
		if(isNewRoute)
			interestEntry.routeAdded(provide, new OALRouteInfo(provide));
		else
			notifyPrimary(interestEntry, binding);
	}

	/**
	 * Removes the provide. Removing the last provide of a binding removes the route; otherwise
	 * the route changes to the provide that is primary now.
	 */
	@Override
	public void remove(ProvideOperation provide, OALCore interestEntry)
	{
		OAPBinding binding = provide.getBinding();
		boolean isRouteGone;
		synchronized(provideSet)
		{
			if(!provideSet.remove(provide))
				return;
			provideMap.remove(binding, provide);
			isRouteGone = exactProvides(binding).isEmpty();
		}
		interfaceProcessorMap.remove(provide, binding.getInterfaceID());

		if(DOF.Log.isLogTrace())
			DOF.Log.message("OAP.Router", DOF.Log.Level.TRACE, "core=" + interestEntry + ", route removed: " + provide);

		if(interestEntry == null)
			return;
		if(isRouteGone)
			interestEntry.routeRemoved(provide, new OALRouteInfo(provide));
		else
			notifyPrimary(interestEntry, binding);
	}

	/**
	 * Provides that came from elsewhere are dropped when no interest covers them any more.
	 */
	@Override
	public void removeNonLocalProvidesWithoutInterest()
	{
		for(ProvideOperation op : provideMap.all())
		{
			if(op.getState().isLocal())
				continue;
			if(interests(op.getSecurityScope(), op.getBinding()).isEmpty())
				remove(op, op.getState().getCore());
		}
	}

	/**
	 * The provide's distance changed: the binding is sorted again and its route listeners hear
	 * of the primary provide.
	 */
	@Override
	public void checkPrimaryProviderChanged(OALCore core, ProvideOperation provide)
	{
		synchronized(provideSet)
		{
			if(!provideSet.contains(provide))
				return;
			provideMap.sort(provide.getBinding());
		}
		notifyPrimary(core, provide.getBinding());
	}

	private void notifyPrimary(OALCore core, OAPBinding binding)
	{
		if(core == null)
			return;
		List<ProvideOperation> ops = exactProvides(binding);
		if(ops.isEmpty())
			return;
		ProvideOperation primary = ops.get(0);
		core.routeChanged(primary, new OALRouteInfo(primary));
	}

	//****************************************************************************
	// Sessions
	//****************************************************************************

	@Override
	public OperationProcessor getSessionProcessor(DOFObjectID sessionID)
	{
		if(sessionID == null)
			return null;
		OpenOperation op = sessionMap.getOp(sessionID);
		if(op == null)
			return null;
		return getProcessor(op);
	}

	/**
	 * @throws IllegalArgumentException if the ID carries no session attribute.
	 */
	@Override
	public OpenOperation getSessionOp(DOFObjectID sessionID)
	{
		if(sessionID == null || !sessionID.hasAttribute((byte)1))
			throw new IllegalArgumentException("getSessionOp: sessionID has no session attribute");
		return sessionMap.getOp(sessionID);
	}

	@Override
	public boolean add(OpenOperation session)
	{
		return sessionMap.add(session);
	}

	/**
	 * Only the session's own entry is removed, not another session's under the same ID.
	 */
	@Override
	public void remove(OpenOperation session)
	{
		synchronized(sessionMap)
		{
			if(sessionMap.getOp(session.getAugmentedOID()) == session)
				sessionMap.remove(session);
		}
	}

	//****************************************************************************
	// Interface definitions
	//****************************************************************************

	@Override
	public void add(OALSecurityScope scope, DOFObjectID objectID, DOFInterface dofi)
	{
		interfaceDefineMap.add(scope, objectID, dofi);
	}

	@Override
	public DOFInterface get(OALSecurityScope scope, DOFObjectID target, DOFInterfaceID id)
	{
		return interfaceDefineMap.getInterface(scope, target, id);
	}
}
