/*
 * Builds three DOFs in a chain over the in-memory stream transport, where only the middle DOF's
 * router flag changes between tests. The requestor can reach the provider two hops away only when
 * the middle DOF routes. The dof helper records every DOF it creates, and teardown destroys them
 * after each test. chain wires the servers and connections, provides a doubling method and
 * registers interest, so that waitProvider can find the provider.
 */
package org.calrarex.oal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.calrarex.oal.value.DOFInt32;
import org.calrarex.stubs.transport.MemoryAddress;
import org.junit.After;
import org.junit.Test;

/**
 * A DOF in the middle of two connections routes operations between them when it is
 * configured as a router, so a requestor reaches a provider two hops away.
 */
public class DOFRouterTest {

    private static final DOFInterface IFACE = new DOFInterface.Builder(DOFInterfaceID.create((byte) 1, 0x2501L))
            .addMethod(1, new DOFType[] { DOFInt32.TYPE }, new DOFType[] { DOFInt32.TYPE })
            .build();
    private static final DOFObjectID OID = DOFObjectID.create(1, new byte[] { 25 });

    /**
     * Every DOF a test creates, kept so destroyAll can destroy all of them even when a test fails.
     */
    private final List<DOF> dofs = new ArrayList<DOF>();

    @After
    public void destroyAll() {
        for (DOF dof : dofs)
            dof.destroy();
    }

    /**
     * The DOF is recorded before it is returned, so it is destroyed in teardown however the test
     * ends.
     */
    private DOF dof(String name, boolean isRouter) {
        DOF dof = new DOF(new DOF.Config.Builder().setName(name).setRouter(isRouter).build());
        dofs.add(dof);
        return dof;
    }

    /**
     * Provider DOF &lt;- middle DOF &lt;- requestor DOF, each arrow a stream connection to the
     * next DOF's server. The provider doubles what it is given.
     *
     * @return the requesting system.
     */
    private DOFSystem chain(String name, boolean isRouter) throws DOFException {
        // The addresses are derived from the test's name, so the two tests use distinct memory
        // addresses.
        MemoryAddress providerAddress = MemoryAddress.unicast(name + "-provider");
        MemoryAddress middleAddress = MemoryAddress.unicast(name + "-middle");
        DOF provider = dof(name + "-provider", false);
        DOF middle = dof(name + "-middle", isRouter);
        DOF requestor = dof(name + "-requestor", false);
        // Both servers start before any connection is made, because each connect targets one of
        // these addresses.
        provider.createServer(new DOFServer.Config.Builder(DOFServer.Type.STREAM, providerAddress).build()).start(5000);
        middle.createServer(new DOFServer.Config.Builder(DOFServer.Type.STREAM, middleAddress).build()).start(5000);
        // The middle DOF connects out to the provider and accepts the requestor's connection, so
        // it sits between the two stream connections.
        middle.createConnection(new DOFConnection.Config.Builder(DOFConnection.Type.STREAM, providerAddress).build()).connect(5000);
        requestor.createConnection(new DOFConnection.Config.Builder(DOFConnection.Type.STREAM, middleAddress).build()).connect(5000);

        provider.createSystem(new DOFSystem.Config.Builder().build()).createObject(OID).beginProvide(IFACE, Integer.MAX_VALUE,
                new DOFSystemTest.ProviderAdapter() {
                    @Override
                    public void invoke(DOFOperation.Provide operation, DOFRequest.Invoke request, DOFInterface.Method method, List<DOFValue> parameters) {
                        // Doubles its argument: 21 gives 42.
                        request.respond(new DOFInt32(((DOFInt32) parameters.get(0)).get() * 2));
                    }
                }, null);
        DOFSystem requesting = requestor.createSystem(new DOFSystem.Config.Builder().build());
        // The interest lets the requestor discover the provider. This discovery can succeed only
        // if the middle DOF routes.
        requesting.beginInterest(OID, IFACE.getInterfaceID(), DOFInterestLevel.WATCH, Integer.MAX_VALUE, null, null);
        return requesting;
    }

    @Test
    public void routerBridgesARequestorToAProviderTwoHopsAway() throws Exception {
        DOFObject target = chain("router", true).waitProvider(OID, IFACE.getInterfaceID(), 5000);
        List<DOFValue> result = target.beginInvoke(IFACE.getMethod(1), Arrays.<DOFValue>asList(new DOFInt32(21)), null, 5000, null, null)
                .waitResult(5000).get();
        assertEquals(Arrays.<DOFValue>asList(new DOFInt32(42)), result);
    }

    @Test
    public void aDOFThatIsNoRouterKeepsTheConnectionsApart() throws Exception {
        DOFSystem requesting = chain("router-closed", false);
        try {
            // With no routing the provider never appears, and the one-second wait ends with
            // TIMEOUT.
            requesting.waitProvider(OID, IFACE.getInterfaceID(), 1000);
            fail("a provider two hops away was reached through a DOF that is no router");
        } catch (DOFErrorException e) {
            assertEquals(DOFErrorException.TIMEOUT, e.getErrorCode());
        }
    }
}
