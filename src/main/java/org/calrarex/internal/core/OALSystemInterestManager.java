/*
 * Keeps a system's activate-interest listeners and starts interest operations for it. Listeners
 * live in a linked list guarded by its own monitor. Adding ignores duplicates and does nothing
 * once the system is destroyed. Removing a listener, or destroying the manager, queues a removed
 * callback on the core with a null exception. beginInterest checks its arguments, builds an
 * InterestOperation in the system's outbound scope and hands it to the core. isInterestRequested
 * queries the OAP router's route data for an object/interface binding at a given level.
 */
package org.calrarex.internal.core;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import org.calrarex.internal.protocol.oap.InterestOperation;
import org.calrarex.internal.protocol.oap.OAPBinding;
import org.calrarex.internal.protocol.oap.OAPRouter;
import org.calrarex.oal.DOFException;
import org.calrarex.oal.DOFInterestLevel;
import org.calrarex.oal.DOFInterfaceID;
import org.calrarex.oal.DOFObjectID;
import org.calrarex.oal.DOFOperation;
import org.calrarex.oal.DOFSystem;

public class OALSystemInterestManager {
	private final OALSystem oalSystem;
	private final OALCore core;

	/** The list of activate interest listeners. */
	private final List<DOFSystem.ActivateInterestListener> activateInterestListenerList = new LinkedList<DOFSystem.ActivateInterestListener>();

	OALSystemInterestManager(OALSystem oalSystem, OALCore core) {
		this.oalSystem = oalSystem;
		this.core = core;
	}

	public void destroy() {
		// Notify and drop the activate interest listeners.
		synchronized (activateInterestListenerList) {
			for (Iterator<DOFSystem.ActivateInterestListener> i = activateInterestListenerList.iterator(); i.hasNext();) {
				DOFSystem.ActivateInterestListener listener = i.next();
				// The removed callback is queued on the core rather than called here, and it is
				// passed a null exception.
				queueInterestListenerRemoved(listener, null);
			}
			// Clearing happens only after every listener has had a removal queued, so each one
			// that was registered gets exactly one notice.
			activateInterestListenerList.clear();
		}
	}

	/**
	 * Get a copy of the activate interest listener list.
	 *
	 * @return The activate interest listener list for this object.
	 */
	public List<DOFSystem.ActivateInterestListener> getActivateInterestListenerList() {
		synchronized (activateInterestListenerList) {
			// The copy is taken under the lock, so callers can iterate it while other threads add
			// or remove listeners.
			return new ArrayList<DOFSystem.ActivateInterestListener>(activateInterestListenerList);
		}
	}

	/**
	 * Add an interest listener to the list of interest listeners for this object.
	 *
	 * @param listener The interest listener.
	 */
	public void addInterestListener(DOFSystem.ActivateInterestListener listener) {
		if (listener == null)
			throw new IllegalArgumentException("addActivateInterestListener: listener == null");

		if (oalSystem.isDestroyed()) {
			// Once the system is destroyed, adds are dropped without an error.
			return;
		}

		// We synchronize on the activate interest lister list in order to protect from:
		// 1. The get activate interest listener list method.
		// 2. Multiple threads adding the same listener.
		synchronized (activateInterestListenerList) {
			// The contains check makes a second add of an equal listener a no-op, so the list
			// holds no duplicates.
			if (!activateInterestListenerList.contains(listener)) {
				activateInterestListenerList.add(listener);
			}
		}
	}

	/**
	 * Remove an interest listener from the list of interest listeners for this object.
	 *
	 * @param listener The interest listener.
	 */
	public void removeInterestListener(DOFSystem.ActivateInterestListener listener) {
		if (listener == null)
			throw new IllegalArgumentException("removeActivateInterestListener: listener == null");

		synchronized (activateInterestListenerList) {
			activateInterestListenerList.remove(listener);
			// A removed callback is queued even when the listener was not in the list, because the
			// result of remove is ignored.
			queueInterestListenerRemoved(listener, null);
		}
	}

	private void queueInterestListenerRemoved(final DOFSystem.ActivateInterestListener listener, final DOFException exception) {
		core.queueTask(new CallbackHandling.CallbackRunnable(core, "DOFSystem.ActivateInterestListener.removed") {
			public void invoke() {
				listener.removed(oalSystem.getDOFSystem(), exception);
			}

			@Override
			public String getName() {
				// The task name joins the system state's name with a fixed suffix.
				return oalSystem.getState().getName() + "-queueInterestListenerRemoved";
			}
		});
	}

	public boolean isInterestRequested(DOFObjectID oid, DOFInterfaceID iid, DOFInterestLevel interestLevel) {
		OAPRouter oapr = (OAPRouter) core.getRouter(OAPRouter.class);
		// The object ID and interface ID are combined into one binding, which is checked within
		// this system's outbound scope.
		return oapr.routeData.interests(oalSystem.getOutboundScope(), OAPBinding.create(oid, iid), interestLevel);
	}

	public DOFOperation.Interest beginInterest(DOFObjectID oid, DOFInterfaceID iid, DOFInterestLevel interestLevel,
			int priority, DOFSystem.InterestOperationListener listener, Object correlation) {
		// This overload is the same call with a null control.
		return this.beginInterest(oid, iid, interestLevel, null, priority, listener, correlation);
	}

	public DOFOperation.Interest beginInterest(DOFObjectID oid, DOFInterfaceID iid, DOFInterestLevel interestLevel,
			DOFOperation.Control control, int priority, DOFSystem.InterestOperationListener listener, Object correlation) {

		if (interestLevel == null) {
			throw new IllegalArgumentException("beginInterest: interestLevel == null");
		} else if (oid == null || iid == null) {
			throw new IllegalArgumentException("beginInterest: oid == null || iid == null");
		} else if (!oid.isUnicast() && interestLevel == DOFInterestLevel.CONNECT) {
			throw new IllegalArgumentException("beginInterest: Invalid interest level used with BROADCAST object ID");
		} else if (iid.isWildcard() && interestLevel == DOFInterestLevel.CONNECT) {
			throw new IllegalArgumentException("beginInterest: Invalid interest level used with WILDCARD interface ID");
		}

		// Each call takes a new operation ID from the core and carries the caller's priority.
		OALOperation.State interestState = new OALOperation.State(core, oalSystem, core.createOperationID(), priority);
		InterestOperation interest = new InterestOperation(interestState, oalSystem, oalSystem.getOutboundScope(), oid, iid,
				interestLevel, control, listener, correlation);
		core.process(interest);

		// The returned operation is the same object the core was given to process.
		return interest;
	}
}
