/*
 * Tracks which providers and interfaces match a DOFQuery and reports each change to a query
 * listener. On creation or retry the router's route data is asked to check current providers. From
 * construction until completion the object is also a route listener, so routeStatus receives each
 * route ADDED or REMOVED event. routeStatus filters the event against the query and records
 * interface matches in restrictionMatches, then calls notifyOfAdd or notifyOfRemove, which check
 * against notifiedBindings and queue listener callbacks on the task queue.
 */
package org.calrarex.internal.protocol.oap;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.calrarex.internal.core.CallbackHandling;
import org.calrarex.internal.core.OALChannel;
import org.calrarex.internal.core.OALOperation;
import org.calrarex.internal.core.OALSecurityScope;
import org.calrarex.internal.core.OALSystem;
import org.calrarex.internal.util.AsyncRunnable;
import org.calrarex.oal.DOF;
import org.calrarex.oal.DOFException;
import org.calrarex.oal.DOFInterfaceID;
import org.calrarex.oal.DOFObjectID;
import org.calrarex.oal.DOFOperation;
import org.calrarex.oal.DOFQuery;
import org.calrarex.oal.DOFRouteInfo;
import org.calrarex.oal.DOFSystem;

public final class QueryOperation extends OAPOperation implements DOFOperation.Query, DOFSystem.RouteListener {
	public QueryOperation(OALOperation.State theState, OALSystem system, DOFQuery q,
			DOFSystem.QueryOperationListener listener, Object theContext) {
		super(theState, system.getOutboundScope(), theContext);
		isExtendible = true;
		queryOperationListener = listener;
		caller = system;
		this.query = q;
		oalSystem = system;
		// Registering here means route events reach routeStatus from now until setComplete removes
		// the listener.
		system.getDOFSystem().addRouteListener(this);
		sysScope = system.getOutboundScope();
	}

	public DOFSystem getSystem() {
		return caller.getDOFSystem();
	}

	public DOFOperation.Control getControl() {
		return this.control;
	}

	public DOFQuery getQuery() {
		return this.query;
	}

	/**
	 * CREATED and RETRY both re-run checkProvide against the current route data, and an exception
	 * there is logged rather than thrown to the caller. CANCELLED and TIMEOUT both complete with a
	 * null exception.
	 */
	public void update(OALOperation.UpdateType updateType, DOFOperation operation) {
		switch (updateType) {
		case CREATED:
		case RETRY:
			OAPRouter router = (OAPRouter) getRouter();
			try {
				router.routeData.checkProvide(getState().getCore(), oalSystem, this);
			} catch (Exception e) {
				DOF.Log.message("OAP.query", DOF.Log.Level.ERROR,
						"core=" + getState().getCore() + ", Exception thrown in checkProvide.", e);
			}
			break;
		case CANCELLED:
			complete(null);
			break;
		case TIMEOUT:
			complete(null);
		}
	}

	public void process(OALChannel channel) {
	}

	/**
	 * Each oid/iid pair is reported as added at most once until it is removed; a second call with
	 * the same pair returns at the contains check. Bindings are recorded even when there is no
	 * listener, so later removals stay consistent.
	 */
	public void notifyOfAdd(DOFObjectID oid, DOFInterfaceID iid) {
		if ((oid == null) || (iid == null)) {
			return;
		}

		List iids = null;
		synchronized (this.notifiedBindings) {
			iids = (List) this.notifiedBindings.get(oid);
			if (iids == null) {
				iids = new ArrayList<DOFInterfaceID>();
				this.notifiedBindings.put(oid, iids);
			}
			if (iids.contains(iid)) {
				return;
			}
			iids.add(iid);
			if (this.queryOperationListener != null) {
				queueNotify(oid, iid, DOFRouteInfo.State.ADDED, false);
			}
		}
	}

	/**
	 * Only pairs that notifyOfAdd recorded are removed and reported. For a provider with [A, B],
	 * removing A sends interfaceRemoved only; removing B then also sends providerRemoved, because
	 * the list became empty.
	 */
	public void notifyOfRemove(DOFObjectID oid, DOFInterfaceID iid) {
		if ((oid == null) || (iid == null)) {
			return;
		}

		List iids = null;
		synchronized (this.notifiedBindings) {
			iids = (List) this.notifiedBindings.get(oid);
			if ((iids == null) || (!iids.contains(iid))) {
				return;
			}
			iids.remove(iid);
			if (iids.isEmpty()) {
				this.notifiedBindings.remove(oid);
				if (this.queryOperationListener != null) {
					queueNotify(oid, iid, DOFRouteInfo.State.REMOVED, true);
				}
			} else if (this.queryOperationListener != null) {
				queueNotify(oid, iid, DOFRouteInfo.State.REMOVED, false);
			}
		}
	}

	/**
	 * Each provider in the scope is checked. Its interfaces are first narrowed by restrict, then
	 * it matches if it matched earlier or if the filter accepts the narrowed list. A query
	 * exception counts as no match, and a provider with a null interface list can match only
	 * through isPreviousFilterMatch.
	 */
	public List<DOFObjectID> matchingProviders(DOFQuery q, OALSecurityScope scope) {
		List<DOFObjectID> result = new ArrayList<DOFObjectID>();
		OAPRouter router = (OAPRouter) getRouter();
		List provs = router.routeData.providers(scope);
		List iids;
		for (Iterator iter = provs.iterator(); iter.hasNext();) {
			DOFObjectID provOID = (DOFObjectID) iter.next();
			iids = router.routeData.providerInterfaces(scope, provOID);
			boolean matches = false;
			try {
				if (iids != null) {
					List restrictedIIDs = q.restrict(iids);
					iids = restrictedIIDs;
				}
				matches = q.isPreviousFilterMatch(provOID);
				if ((!matches) && (iids != null)) {
					matches = q.isFilterMatch(provOID, iids);
				}
			} catch (Exception e) {
			}
			if (matches) {
				result.add(provOID);
			}
		}
		return result;
	}

	public void routeStatus(DOFSystem sys, DOFRouteInfo info, DOFRouteInfo.State state) {
		switch (state) {
		case ADDED:
			boolean previousFilterMatchAddRemove = false;
			boolean restrictMatchAddRemove = false;
			List iids = null;

			List filterMatches = getState().getCore().globalFactory.getFilterList(this.query);
			DOFQuery.MatchStyle style = getState().getCore().globalFactory.getStyle(this.query);
			boolean found = false;
			for (Iterator iter = filterMatches.iterator(); iter.hasNext();) {
				QueryFilter filter = (QueryFilter) iter.next();
				if (filter.containsOID(style, info.getProviderID())) {
					found = true;
					break;
				}
			}
			// An empty filter list lets every provider through; otherwise the provider OID must be
			// in some filter under the query's match style.
			if ((!filterMatches.isEmpty()) && (!found)) {
				return;
			}
			// Interfaces are looked up in the outbound scope captured at construction. The filter
			// test below uses this unrestricted list, while restrict decides only whether the
			// event's interface counts.
			iids = ((OAPRouter) getRouter()).routeData.providerInterfaces(this.sysScope, info.getProviderID());
			try {
				previousFilterMatchAddRemove = this.query.isPreviousFilterMatch(info.getProviderID());
				if ((!previousFilterMatchAddRemove) && (iids != null)) {
					previousFilterMatchAddRemove = this.query.isFilterMatch(info.getProviderID(), iids);
				}
				if (iids != null) {
					List restrictedIIDs = this.query.restrict(iids);
					restrictMatchAddRemove = restrictedIIDs.contains(info.getInterfaceID());
				}
			} catch (Exception e1) {
			}
			// The interface is recorded once it passes restrict, even if the provider does not yet
			// match the filter. A later ADDED event that makes the provider match replays every
			// recorded interface, and notifyOfAdd skips those already reported.
			synchronized (this.restrictionMatches) {
				if (restrictMatchAddRemove) {
					iids = (List) this.restrictionMatches.get(info.getProviderID());
					if (iids == null) {
						iids = new ArrayList<DOFInterfaceID>();
						this.restrictionMatches.put(info.getProviderID(), iids);
					}
					if (!iids.contains(info.getInterfaceID())) {
						iids.add(info.getInterfaceID());
					}
				}
				if ((restrictMatchAddRemove) && (previousFilterMatchAddRemove)) {
					iids = (List) this.restrictionMatches.get(info.getProviderID());
					if (iids != null) {
						for (Iterator iter = iids.iterator(); iter.hasNext();) {
							DOFInterfaceID iid = (DOFInterfaceID) iter.next();
							notifyOfAdd(info.getProviderID(), iid);
						}
					}
				}
			}
			break;
		// The interface is dropped from restrictionMatches in every case. notifyOfRemove ignores
		// pairs that were never reported.
		case REMOVED:
			synchronized (this.restrictionMatches) {
				List<DOFInterfaceID> matched = this.restrictionMatches.get(info.getProviderID());
				if (matched != null) {
					matched.remove(info.getInterfaceID());
					if (matched.isEmpty()) {
						this.restrictionMatches.remove(info.getProviderID());
					}
				}
				notifyOfRemove(info.getProviderID(), info.getInterfaceID());
			}
			break;
		}
	}

	public void removed(DOFSystem sys, DOFException correspondingException) {
	}

	// Delivers the listener callbacks asynchronously on the operation's task queue.
	private void queueNotify(final DOFObjectID oid, final DOFInterfaceID iid,
			final DOFRouteInfo.State reason, final boolean isProviderRemoved) {
		// Listener callbacks run later as a queued task, not inside the caller's thread while the
		// map locks are held.
		queueTask(new AsyncRunnable() {
			public void run() {
				switch (reason) {
				case ADDED:
					new CallbackHandling.CallbackInvoker(QueryOperation.this.getState().getCore(),
							"DOFSystem.QueryOperationListener.interfaceAdded") {
						public void invoke() throws Exception {
							QueryOperation.this.queryOperationListener.interfaceAdded(QueryOperation.this, oid, iid);
						}
					}.tryCallback();
					break;
				case REMOVED:
					new CallbackHandling.CallbackInvoker(QueryOperation.this.getState().getCore(),
							"DOFSystem.QueryOperationListener.interfaceRemoved") {
						public void invoke() throws Exception {
							QueryOperation.this.queryOperationListener.interfaceRemoved(QueryOperation.this, oid, iid);
						}
					}.tryCallback();
					// providerRemoved follows interfaceRemoved, so the listener sees the last
					// interface go before the provider.
					if (isProviderRemoved) {
						new CallbackHandling.CallbackInvoker(QueryOperation.this.getState().getCore(),
								"DOFSystem.QueryOperationListener.providerRemoved") {
							public void invoke() throws Exception {
								QueryOperation.this.queryOperationListener.providerRemoved(QueryOperation.this, oid);
							}
						}.tryCallback();
					}
					break;
				}
				// The first notification delivered marks the operation acknowledged.
				if (!isAcknowledged()) {
					setAcknowledged();
				}
			}

			public String getName() {
				return QueryOperation.this.getState().getCore().getName() + "-QueryOperation.queueNotify";
			}
		});
	}

	/**
	 * The isComplete check under completeMonitor makes listener removal and super.setComplete
	 * happen only once, even when calls overlap.
	 */
	public void setComplete() {
		synchronized (this.completeMonitor) {
			if (isComplete()) {
				return;
			}
			this.caller.getDOFSystem().removeRouteListener(this);
			super.setComplete();
		}
	}

	public void doComplete(DOFException e) {
		// The query listener is passed so that completion is reported through it.
		super.asyncCompleteExtendible(e, this.queryOperationListener);
	}

	private final DOFSystem.QueryOperationListener queryOperationListener;
	private final OALSystem caller;
	private final DOFQuery query;
	private final Object completeMonitor = new Object();
	/**
	 * Outbound scope of the system, used for the interface lookups in routeStatus.
	 */
	final OALSecurityScope sysScope;
	/**
	 * Per provider, the interfaces that passed restrict, whether or not the provider has matched
	 * the filter yet.
	 */
	private final Map<DOFObjectID, List<DOFInterfaceID>> restrictionMatches = new HashMap<DOFObjectID, List<DOFInterfaceID>>();
	/**
	 * Per provider, the interfaces already reported to the listener as added.
	 */
	private final Map<DOFObjectID, List<DOFInterfaceID>> notifiedBindings = new HashMap<DOFObjectID, List<DOFInterfaceID>>();
	private final OALSystem oalSystem;

	/**
	 * Combines the superclass hash with query and caller, the same fields equals compares.
	 */
	public int hashCode() {
		int result = super.hashCode();
		result = 31 * result + (this.query == null ? 0 : this.query.hashCode());
		result = 31 * result + (this.caller == null ? 0 : this.caller.hashCode());
		return result;
	}

	/**
	 * Requires the same class, superclass equality and equal query and caller; the listener and
	 * the scope are not compared.
	 */
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (!super.equals(obj)) {
			return false;
		}
		if (getClass() != obj.getClass()) {
			return false;
		}
		QueryOperation other = (QueryOperation) obj;
		if (this.query == null) {
			if (other.query != null) {
				return false;
			}
		} else if (!this.query.equals(other.query)) {
			return false;
		}
		if (this.caller == null) {
			if (other.caller != null) {
				return false;
			}
		} else if (!this.caller.equals(other.caller)) {
			return false;
		}
		return true;
	}

}
