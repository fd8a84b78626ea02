/*
 * Keeps the core's list of watch interest listeners. Adding a listener rejects null, ignores
 * duplicates and does nothing once the core is destroyed. Removal and destroy both queue a removed
 * callback on the core's task queue for each affected listener.
 */
package org.calrarex.internal.core;

import java.util.ArrayList;
import java.util.List;

import org.calrarex.oal.DOF;
import org.calrarex.oal.DOFException;

/**
 *
 * @see OALCore
 */
public class OALCoreInterestManager {
    private final OALCore core;
    private final List<DOF.InterestListener> watchInterestListeners = new ArrayList<DOF.InterestListener>();

    OALCoreInterestManager(OALCore core) {
        this.core = core;
    }

    /**
     * Snapshots the list, queues removed callbacks outside the lock, then clears the list.
     */
    public void destroy() {
        ArrayList<DOF.InterestListener> localList;
    synchronized(watchInterestListeners) {
        localList = new ArrayList<DOF.InterestListener>(watchInterestListeners);
    }

    for(DOF.InterestListener l: localList) {
        queueInterestListenerRemoved(l, null);
    }

    synchronized(watchInterestListeners) {
        watchInterestListeners.clear();
    }
    }

    /**
     * Returns a copy, so callers can iterate while listeners change.
     */
    public List<DOF.InterestListener> getWatchInterestListenerList() {
        synchronized(watchInterestListeners) {
          return new ArrayList<DOF.InterestListener>(watchInterestListeners);
      }
    }

    /**
     * Throws on null; after the core is destroyed the call is silently ignored.
     */
    public void addWatchInterestListener(DOF.InterestListener l) {
        if(l == null) {
      throw new IllegalArgumentException("addInterestListener: listener == null");
   }

   if(core.isDestroyed()) return;


   synchronized(watchInterestListeners) {
      if(!watchInterestListeners.contains(l)) {
         watchInterestListeners.add(l);
      }
   }
    }

    public void removeWatchInterestListener(DOF.InterestListener l) {
        if(l == null) {
      throw new IllegalArgumentException("removeInterestListener: listener == null");
   }

   synchronized(watchInterestListeners) {
      watchInterestListeners.remove(l);

      // The removed callback is queued even when the listener was not in the list.
      queueInterestListenerRemoved(l, null);
   }
    }

    /**
     * The listener receives the core's DOF and the given exception, which both callers pass as
     * null.
     */
    private void queueInterestListenerRemoved(final DOF.InterestListener l, final DOFException e) {
      core.queueTask(
         new CallbackHandling.CallbackRunnable(core, "DOF.InterestListener.removed") {
         @Override
         public void invoke() {
            l.removed(OALCoreInterestManager.this.core.getDOF(), e);
         }

         @Override
         public String getName() {
            return OALCoreInterestManager.this.core.getName() + "-queueInterestListenerRemoved";
         }
      });
    }

}
