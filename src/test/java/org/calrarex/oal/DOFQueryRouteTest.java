/*
 * Checks four ways the requesting system learns of providers in the providing system. A query
 * listener records interfaces added and removed and a provider gone, waitProvider blocks until a
 * provider appears or the time runs out, a route listener records route states, and direct lookups
 * return a provider's interfaces and route. The listeners append strings to heard and the tests
 * wait for them, and Integer.MAX_VALUE keeps each provide alive until cancelled.
 */
package org.calrarex.oal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import org.junit.Test;

/**
 * Look for providers of another system of the DOF with a query, by waiting
 * for them, and through the routes a system can reach.
 */
public class DOFQueryRouteTest extends OneDOFFixture {

    private static final DOFInterfaceID IID_A = DOFInterfaceID.create((byte) 1, 0x1601L);
    private static final DOFInterfaceID IID_B = DOFInterfaceID.create((byte) 1, 0x1602L);
    private static final DOFInterface IFACE_A = new DOFInterface.Builder(IID_A).addEvent(1).build();
    private static final DOFInterface IFACE_B = new DOFInterface.Builder(IID_B).addEvent(1).build();
    private static final DOFObjectID OID = DOFObjectID.create(1, new byte[] { 16 });

    /**
     * Shared by the query tests, it writes one string per callback.
     */
    private final DOFSystem.QueryOperationListener queryListener = new DOFSystem.QueryOperationListener() {
        public void interfaceAdded(DOFOperation.Query operation, DOFObjectID objectID, DOFInterfaceID interfaceID) {
            heard.add("added " + interfaceID);
        }
        public void interfaceRemoved(DOFOperation.Query operation, DOFObjectID objectID, DOFInterfaceID interfaceID) {
            heard.add("removed " + interfaceID);
        }
        public void providerRemoved(DOFOperation.Query operation, DOFObjectID objectID) {
            heard.add("gone " + objectID);
        }
        public void complete(DOFOperation operation, DOFException exception) { }
    };

    @Test
    public void queryForTwoInterfacesHearsOfAProviderOfBoth() throws Exception {
        // A filter given as a list of two IDs matches only a provider of both, as the silence
        // before B is provided shows.
        requesting.beginQuery(new DOFQuery.Builder().addFilter(Arrays.asList(IID_A, IID_B)).build(), 60000, queryListener, null);
        DOFObject provider = object(providing, OID);
        DOFOperation.Provide provideA = provider.beginProvide(IFACE_A, Integer.MAX_VALUE, new DOFSystemTest.ProviderAdapter(), null);
        // One of the two interfaces is not a match yet.
        Thread.sleep(300);
        // 300 ms after A alone is provided, nothing has been reported.
        assertTrue(heard.toString(), heard.isEmpty());

        DOFOperation.Provide provideB = provider.beginProvide(IFACE_B, Integer.MAX_VALUE, new DOFSystemTest.ProviderAdapter(), null);
        // Once B is provided too, both interfaces are reported.
        waitFor("added " + IID_A);
        waitFor("added " + IID_B);

        provideA.cancel();
        waitFor("removed " + IID_A);
        provideB.cancel();
        waitFor("gone " + OID);
        // The first two entries are the adds. Cancelling A reports A removed; cancelling B, the
        // last one, reports B removed and then the provider gone.
        assertEquals(Arrays.asList("removed " + IID_A, "removed " + IID_B, "gone " + OID), heard.subList(2, heard.size()));
    }

    @Test
    public void queryDoesNotReportARemovedInterfaceAgain() throws Exception {
        DOFInterface ifaceC = new DOFInterface.Builder(DOFInterfaceID.create((byte) 1, 0x1603L)).addEvent(1).build();
        // The query has no filter, and each interface is reported here as it is provided.
        requesting.beginQuery(new DOFQuery.Builder().build(), 60000, queryListener, null);
        DOFObject provider = object(providing, OID);
        DOFOperation.Provide provideA = provider.beginProvide(IFACE_A, Integer.MAX_VALUE, new DOFSystemTest.ProviderAdapter(), null);
        provider.beginProvide(IFACE_B, Integer.MAX_VALUE, new DOFSystemTest.ProviderAdapter(), null);
        waitFor("added " + IID_A);
        waitFor("added " + IID_B);
        provideA.cancel();
        waitFor("removed " + IID_A);

        // A later interface of the same provider brings no news of the removed one.
        provider.beginProvide(ifaceC, Integer.MAX_VALUE, new DOFSystemTest.ProviderAdapter(), null);
        waitFor("added " + ifaceC.getInterfaceID());
        // The entry before the last is still A's removal, so providing C added only C's report and
        // no repeat for A.
        assertEquals(heard.toString(), "removed " + IID_A, heard.get(heard.size() - 2));
    }

    @Test
    public void waitProviderFindsALaterProviderAndTimesOut() throws Exception {
        try {
            // No provider exists yet, so the 300 ms wait ends with TIMEOUT.
            requesting.waitProvider(OID, IID_A, 300);
            fail("found a provider that does not exist");
        } catch (DOFErrorException e) {
            assertEquals(DOFErrorException.TIMEOUT, e.getErrorCode());
        }

        // Provides from another thread 200 ms later, while the main thread is already waiting in
        // waitProvider.
        new Thread() {
            @Override
            public void run() {
                try {
                    Thread.sleep(200);
                } catch (InterruptedException e) {
                    // When interrupted, the thread returns without providing and the wait below
                    // would time out.
                    return;
                }
                DOFObject provider = object(providing, OID);
                provider.beginProvide(IFACE_A, Integer.MAX_VALUE, new DOFSystemTest.ProviderAdapter(), null);
                provider.beginProvide(IFACE_B, Integer.MAX_VALUE, new DOFSystemTest.ProviderAdapter(), null);
            }
        }.start();
        // The list form waits for a provider of both interfaces, allowing 5 seconds.
        DOFObject found = requesting.waitProvider(OID, Arrays.asList(IID_A, IID_B), 5000);
        found.destroy();
        assertEquals(OID, found.getObjectID());

        try {
            // The BROADCAST object ID with an interface that no one provides also times out.
            requesting.waitProvider(DOFObjectID.BROADCAST, DOFInterfaceID.create((byte) 1, 0x1603L), 300);
            fail("found a provider that does not exist");
        } catch (DOFErrorException e) {
            assertEquals(DOFErrorException.TIMEOUT, e.getErrorCode());
        }
    }

    @Test
    public void routeListenerSeesTheRouteAddedAndRemoved() throws Exception {
        DOFSystem.RouteListener listener = new DOFSystem.RouteListener() {
            public void routeStatus(DOFSystem system, DOFRouteInfo routeInfo, DOFRouteInfo.State state) {
                // The last field is true only when the call comes from the requesting system.
                heard.add(state + " " + routeInfo.getProviderID() + " " + routeInfo.getInterfaceID() + " " + (system == requesting));
            }
            public void removed(DOFSystem system, DOFException exception) {
                heard.add("listener removed " + exception);
            }
        };
        requesting.addRouteListener(listener);
        DOFOperation.Provide provide = object(providing, OID).beginProvide(IFACE_A, Integer.MAX_VALUE, new DOFSystemTest.ProviderAdapter(), null);
        waitFor(DOFRouteInfo.State.ADDED + " " + OID + " " + IID_A + " true");
        provide.cancel();
        waitFor(DOFRouteInfo.State.REMOVED + " " + OID + " " + IID_A + " true");
        requesting.removeRouteListener(listener);
        // Removing the listener calls removed with a null exception.
        waitFor("listener removed null");
        // Exactly three entries: the route added, the route removed and the listener's removal.
        assertEquals(3, heard.size());
    }

    @Test
    public void systemLooksUpTheInterfacesAndRouteOfAProvider() throws Exception {
        provide(OID, IFACE_A, new DOFSystemTest.ProviderAdapter());
        provide(OID, IFACE_B, new DOFSystemTest.ProviderAdapter());
        // Compared as sets, so the order the interfaces come back in does not matter.
        assertEquals(new HashSet<DOFInterfaceID>(Arrays.asList(IID_A, IID_B)), new HashSet<DOFInterfaceID>(requesting.getProviderInterfaces(OID)));
        DOFRouteInfo route = requesting.getProviderRoute(OID, IID_B);
        assertEquals(OID, route.getProviderID());
        assertEquals(IID_B, route.getInterfaceID());
        // The provider is in the same DOF: no hops and no connection.
        assertEquals(0, route.getStreamDistance() + route.getDatagramDistance());
        assertNull(route.getConnectionState());

        DOFObjectID nobody = DOFObjectID.create(1, new byte[] { 17 });
        // An unknown object gives null rather than an empty list, and likewise no route.
        assertNull(requesting.getProviderInterfaces(nobody));
        assertNull(requesting.getProviderRoute(nobody, IID_A));
    }
}
