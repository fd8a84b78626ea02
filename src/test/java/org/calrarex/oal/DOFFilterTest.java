/*
 * Starts a server DOF and a client DOF whose single stream connection carries a send filter. The
 * filter allows only the requestor permission and a read binding for IFACE. The server provides
 * IFACE on OID with a get that answers 34 and an invoke that answers empty. The client finds the
 * provider through a WATCH interest, then a get returns 34 while an invoke ends in TIMEOUT,
 * because the filter drops it and no rejection comes back.
 */
package org.calrarex.oal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.util.Arrays;
import java.util.List;

import org.calrarex.oal.security.DOFPermission;
import org.calrarex.oal.security.DOFPermissionSet;
import org.calrarex.oal.value.DOFInt32;
import org.calrarex.stubs.transport.MemoryAddress;
import org.junit.After;
import org.junit.Test;

/**
 * A connection's permission filter lets the operations it allows through and drops the
 * rest.
 */
public class DOFFilterTest {

    /**
     * A readable property 1 and a method 2 with no parameters or results, so one operation falls
     * under the read binding and one does not.
     */
    private static final DOFInterface IFACE = new DOFInterface.Builder(DOFInterfaceID.create((byte) 1, 0x7934L))
            .addProperty(1, false, true, DOFInt32.TYPE)
            .addMethod(2, new DOFType[] {}, new DOFType[] {})
            .build();
    private static final DOFObjectID OID = DOFObjectID.create(1, new byte[] { 3, 4 });

    private DOF serverDOF;
    private DOF clientDOF;

    @After
    public void destroy() {
        clientDOF.destroy();
        serverDOF.destroy();
    }

    @Test
    public void sendFilterPassesReadsAndDropsInvokes() throws Exception {
        MemoryAddress address = MemoryAddress.unicast("DOFFilterTest");
        serverDOF = new DOF(new DOF.Config.Builder().setName("filter-server").build());
        clientDOF = new DOF(new DOF.Config.Builder().setName("filter-client").build());
        serverDOF.createServer(new DOFServer.Config.Builder(DOFServer.Type.STREAM, address).build()).start(5000);
        // The permission set is the allow list: the requestor permission plus a read binding on
        // IFACE's ID only.
        DOFOperation.Filter readOnly = new DOFOperation.Filter.Builder().allowByPermissions(new DOFPermissionSet.Builder()
                .addPermission(new DOFPermission.Requestor())
                .addPermission(new DOFPermission.Binding.Builder(DOFPermission.Binding.ACTION_READ).addInterfaceID(IFACE.getInterfaceID()).build())
                .build()).build();
        // The filter applies to what the client sends on this connection; the server side has no
        // filter.
        clientDOF.createConnection(new DOFConnection.Config.Builder(DOFConnection.Type.STREAM, address).setSendFilter(readOnly).build()).connect(5000);

        DOFSystem providing = serverDOF.createSystem(new DOFSystem.Config.Builder().build());
        DOFSystem requesting = clientDOF.createSystem(new DOFSystem.Config.Builder().build());
        providing.createObject(OID).beginProvide(IFACE, Integer.MAX_VALUE, new DOFSystemTest.ProviderAdapter() {
            @Override
            public void get(DOFOperation.Provide operation, DOFRequest.Get request, DOFInterface.Property property) {
                request.respond(new DOFInt32(34));
            }

            @Override
            public void invoke(DOFOperation.Provide operation, DOFRequest.Invoke request, DOFInterface.Method method, List<DOFValue> parameters) {
                request.respond();
            }
        }, null);
        requesting.beginInterest(OID, IFACE.getInterfaceID(), DOFInterestLevel.WATCH, Integer.MAX_VALUE, null, null);
        DOFObject target = requesting.waitProvider(OID, IFACE.getInterfaceID(), 5000);

        // A get is a read, so it passes the filter and the provider's 34 comes back.
        assertEquals(new DOFInt32(34), target.beginGet(IFACE.getProperty(1), null, 5000, null, null).waitResult(5000).get());
        try {
            // The invoke's 500 ms timeout bounds the wait; because the dropped request gets no
            // reply, the expected error is TIMEOUT rather than a refusal.
            target.beginInvoke(IFACE.getMethod(2), Arrays.<DOFValue>asList(), null, 500, null, null).waitResult(5000);
            fail("the filter let an invoke through");
        } catch (DOFErrorException e) {
            assertEquals(DOFErrorException.TIMEOUT, e.getErrorCode());
        }
    }
}
