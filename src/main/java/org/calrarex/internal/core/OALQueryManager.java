package org.calrarex.internal.core;

import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import org.calrarex.internal.protocol.oap.QueryOperation;
import org.calrarex.internal.util.ConditionWaiter;
import org.calrarex.internal.util.WaitCondition;
import org.calrarex.oal.DOFErrorException;
import org.calrarex.oal.DOFException;
import org.calrarex.oal.DOFInterfaceID;
import org.calrarex.oal.DOFObject;
import org.calrarex.oal.DOFObjectID;
import org.calrarex.oal.DOFOperation;
import org.calrarex.oal.DOFQuery;
import org.calrarex.oal.DOFRouteInfo;
import org.calrarex.oal.DOFSystem;

/** Manages all Query and related (such as the synchronous
 * WaitForProvider) operations.
 */
public class OALQueryManager {

    private final OALSystem oalSystem;
    private final OALCore core;

    /** Constructor. */
    OALQueryManager(OALSystem oalSystem, OALCore core) {
        this.oalSystem = oalSystem;
        this.core = core;
    }

    /** Frees any resources held by this OALQueryManager. */
    public void destroy() {
    }

    /* =========================================
     * Query Operations
     * ========================================= */

    /** Performs the local synchronous part of an Query operation (with the
     * argument 'qIn') and returns a List of all matching DOFObjectIDs which are
     * currently available (e.g. all DOFObjectIDs which are visible on the
     * Outbound Scope and match qIn).
     *
     * @param qIn The DOFQuery is executed over the Outbound Scope associated
     * with this DOFSystem. Defaults to all DOFObjectIDs.
     * @return A List of all matching DOFObjectIDs visible to this
     * DOFSystem.
     */
    public List<DOFObjectID> query(DOFQuery qIn) {
        // A null query becomes a default-built query, which matches every DOFObjectID.
        if (qIn == null) {
            qIn = new DOFQuery.Builder().build();
        }
        // This COMMAND state has no operation ID and no timeout. The operation is never given to
        // core.process; it is only used to match against the outbound scope.
        OALOperation.State opState = new OALOperation.State(core, OALOperation.State.Type.COMMAND);
        QueryOperation operation = new QueryOperation(opState, oalSystem, qIn, null, null);

        return operation.matchingProviders(qIn, oalSystem.getOutboundScope());
    }
    
    /** Starts a new Query operation. The Query is defined via 'qIn' and determines
     * which DOFObjectIDs are of interest and have all the DOFInterfaceIDs qIn
     * asks for.
     *
     * @param qIn The DOFQuery is executed over the Outbound Scope associated
     * with this DOFSystem. Defaults to all DOFObjectIDs.
     * @param timeout The number of milliseconds which the query operation will
     * be active for.
     * @param qListener A listener for base information of the Query
     * operation.
     * @return A handle to this Query operation, which can be used to cancel
     * it.
     */
    public DOFOperation.Query beginQuery(DOFQuery qIn, int timeout, DOFSystem.QueryOperationListener qListener, Object queryID) {
        DOFOperation.Query query = null;
        
        if (qIn == null) {
            qIn = new DOFQuery.Builder().build();
        }
            // Unlike query(), this gets a fresh operation ID and the caller's timeout and is
            // processed by the core. The returned operation is the handle used to cancel it.
            OALOperation.State opState = new OALOperation.State(core, oalSystem, core.createOperationID(), timeout);
            
            QueryOperation qo = new QueryOperation(opState, oalSystem, qIn,  qListener, queryID);
            core.process(qo);
            query = qo;

        return query;
    }
            

    /** Performs the local synchronous part of an WaitForProvider operation
     *  on the DOFObjectID oid which belongs to the DOFInterface iid
     * and returns the DOFObject with the DOFObjectID oid.
     *
     * @param oid The DOFObjectID's Scope defines the set of eligible
     * DOFObjects.
     * @param iid The DOFInterface that the DOFObject must support.
     * @param timeout The number of milliseconds to wait for a matching
     * DOFObject.
     * @return An object implementing DOFObject.
     * @throws DOFErrorException if no matching provider is found in time
     * or the query cannot be started.
     */
    public DOFObject waitProvider(DOFObjectID oid, DOFInterfaceID iid, int timeout) throws DOFErrorException {
        DOFObject pProxy = null;

        // check param
        if (oid == null || iid == null) {
            throw new IllegalArgumentException("WaitForProvider: oid == null || iid == null");
        }
        // Multicast IDs are refused. A broadcast ID is accepted and means any provider of iid.
        if (oid.isMulticast()) {
            throw new IllegalArgumentException("waitProvider: oid.isMulticast() == true");
        }
        // A wildcard iid is refused because exactly one concrete interface is waited for.
        if (iid.isWildcard()) {
            throw new IllegalArgumentException("waitProvider: iid is wildcard");
        }

        // try direct route
        if (oid.isUnicast()) {
            // A unicast ID with a known provider route gets its proxy at once, without starting a
            // query.
            DOFRouteInfo route = oalSystem.getProviderRoute(oid, iid);
            if (route != null) {
                DOFSystem dofSystem = oalSystem.getDOFSystem();
                pProxy = dofSystem.createObject(oid);
            }
        } else {    // check matching providers
            // For a non-unicast ID, the first provider the core lists for iid in the outbound
            // scope is taken and replaces oid.
            Iterator<DOFObjectID> providers = core.getInterfaceProviders(iid, oalSystem.getOutboundScope()).iterator();
            if (providers.hasNext()) {
                oid = providers.next();
                DOFSystem dofSystem = oalSystem.getDOFSystem();
                pProxy = dofSystem.createObject(oid);
            }
        }

        // can't find object, wait for it
        if (pProxy == null) {
            // A non-positive timeout means do not wait. It fails with the same error code as a
            // wait that runs out.
            if (timeout <= 0) {
                throw new DOFErrorException(257);
            }

            DOFQuery q;
            // A broadcast ID filters on the interface alone with BASE matching. Any other ID
            // filters on the ID and interface together with AT_LEAST matching.
            if (oid.isBroadcast()) {
                q = new DOFQuery.Builder()
                        .addFilter(iid)
                        .setMatchStyle(DOFQuery.MatchStyle.BASE)
                        .build();
            } else {
                q = new DOFQuery.Builder()
                        .addFilter(oid, iid)
                        .setMatchStyle(DOFQuery.MatchStyle.AT_LEAST)
                        .build();
            }
            pProxy = waitObject(q, timeout, Arrays.asList(iid));
        }

        return pProxy;
    }

    /** Performs the local synchronous part of an WaitForProvider operation
     *  on the DOFObjectID oid which belongs to all the DOFInterfaces iids
     * and returns the matching DOFObject.
     * @param oid The DOFObjectID's Scope defines the set of eligible
     * DOFObjects.
     * @param iids The DOFInterfaces that the DOFObject must support.
     * @param timeout The number of milliseconds to wait for a matching
     * DOFObject.
     * @return An object implementing DOFObject.
     * @throws DOFErrorException if no matching provider is found in time
     * or the query cannot be started.
     */
    public DOFObject waitProvider(DOFObjectID oid, List<DOFInterfaceID> iids, int timeout) throws DOFErrorException {
        DOFObject returnObject = null;

        // check param
        if (oid == null || iids == null) {
            throw new IllegalArgumentException("WaitForProvider: oid == null || iids == null");
        }
        if (oid.isMulticast()) {
            throw new IllegalArgumentException("waitProvider: oid.isMulticast() == true");
        }
        // An empty iids list passes these checks. containsAll is then true for any known unicast
        // provider, and the wait listener accepts any interface.
        if (iids.contains(null)) {
            throw new IllegalArgumentException("waitProvider: one (or more) iid in iids is null.");
        }
        if (oid.isUnicast()) {
            Collection<DOFInterfaceID> iidCollection = oalSystem.getProviderInterfaces(oid);
            // A null collection means oid is not known as a provider, so the query path is used.
            if (iidCollection != null && iidCollection.containsAll(iids)) {
                DOFSystem dofSystem = oalSystem.getDOFSystem();
                returnObject = dofSystem.createObject(oid);
            }
        }
        if (returnObject == null) {
            DOFQuery q;
            if (oid.isBroadcast()) {
                q = new DOFQuery.Builder()
                        .addFilter(iids)
                        .setMatchStyle(DOFQuery.MatchStyle.BASE)
                        .build();
            } else {
                q = new DOFQuery.Builder()
                        .addFilter(oid, iids)
                        .setMatchStyle(DOFQuery.MatchStyle.AT_LEAST)
                        .build();
            }
            returnObject = waitObject(q, timeout, iids);
        }
        return returnObject;
    }

    /** Uses a Query operation to wait for a provider which matches the DOFQuery.
     * The isDoneWaiting function of ObjectWaiter is used to wait (it returns false) until
     * the WaitOperationListener gets a non-null ObjectID at which point it returns true and stops waiting.
     */
    private DOFObject waitObject(DOFQuery dofQuery, int timeout, List<DOFInterfaceID> iidsToWaitFor) throws DOFErrorException {
        // The listener exists before the query begins, so an interfaceAdded callback that arrives
        // right away is not lost.
        WaitOperationListener waitListener = new WaitOperationListener(iidsToWaitFor);
        DOFOperation aQuery;

        try {
            // Any failure to start the query is rethrown as DOFErrorException 256 with the cause
            // kept.
            aQuery = beginQuery(dofQuery, timeout, waitListener, null);
        } catch (Exception e) {
            throw new DOFErrorException(
                    256,
                    "beginQuery failed.",
                    e
            );
        }

        ObjectWaiter waitRun = new ObjectWaiter(waitListener);
        // This waits until ObjectWaiter reports an ID or the timeout passes. interfaceAdded calls
        // notifyAll on the listener that is passed here.
        ConditionWaiter.waitForCondition(waitRun, waitListener, timeout);
        // The query is cancelled whether or not a provider was found, so it does not run out its
        // full timeout.
        aQuery.cancel();
        // This is checked after the cancel, so an ID set just after the wait ended still counts.
        if (waitListener.objectID == null) {
            throw new DOFErrorException(257);
        }

        DOFSystem dofSystem = oalSystem.getDOFSystem();
        return dofSystem.createObject(waitListener.objectID);
    }

    /* =========================================
     * Helper classes and operations
     * ========================================= */

    //checks the WaitOperationListener to see if an object ID is set
    private static class ObjectWaiter implements WaitCondition {

        private final WaitOperationListener waitOperationListener;

        ObjectWaiter(WaitOperationListener listener) {
            waitOperationListener = listener;
        }

        public boolean isDoneWaiting() {
            return (waitOperationListener.objectID != null);
        }
    }

    private static class WaitOperationListener implements DOFSystem.QueryOperationListener {

        public DOFObjectID objectID;
        private final List<DOFInterfaceID> interfaceIDs;

        WaitOperationListener(List<DOFInterfaceID> interfaceIDs) {
            this.interfaceIDs = interfaceIDs;
        }

        public void interfaceAdded(DOFOperation.Query operID, DOFObjectID oid, DOFInterfaceID iid) {
            // An empty interface list accepts any interface. Otherwise only the listed IDs count.
            // Only the first matching oid is kept.
            if (interfaceIDs.size() > 0 && !interfaceIDs.contains(iid)) { //if doesn't have matching iid
                return;
            }
            synchronized (this) {
                if (objectID == null) {
                    objectID = oid;
                    this.notifyAll();
                }
            }
        }

        /**
         * Removals are ignored. Once an ID is captured, it is returned even if that provider later
         * goes away.
         */
        public void providerRemoved(DOFOperation.Query operID, DOFObjectID oidRemoved) {
        }

        public void interfaceRemoved(DOFOperation.Query operID, DOFObjectID oid, DOFInterfaceID iid) {
        }

        public void complete(DOFOperation operID, DOFException dex) {
        }
    }
}
