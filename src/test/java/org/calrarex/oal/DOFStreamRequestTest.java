/*
 * Tests that a CONNECT-level interest raised in one DOF produces a stream request on the
 * connection another DOF opened to it. The server DOF listens, and the client DOF connects with a
 * named config and a StreamRequestListener that logs to heard and keeps each request. The client
 * DOF then provides IFACE, and the server DOF expresses interest in it. A WATCH interest must
 * leave the listener silent. A CONNECT interest must produce a request, and cancelling that
 * interest must produce the matching completion.
 */
package org.calrarex.oal;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.calrarex.stubs.transport.MemoryAddress;
import org.junit.After;
import org.junit.Test;

/**
 * A peer's CONNECT-level interest in an interface provided in this DOF reaches the stream
 * request listener of the connection it came over.
 */
public class DOFStreamRequestTest {

    private static final DOFInterface IFACE = new DOFInterface.Builder(DOFInterfaceID.create((byte) 1, 0x2601L)).addEvent(1).build();
    private static final DOFObjectID OID = DOFObjectID.create(1, new byte[] { 26 });

    /**
     * Synchronized because the listener appends from connection threads while the test polls.
     */
    private final List<String> heard = Collections.synchronizedList(new ArrayList<String>());
    private final List<DOFConnection.StreamRequest> requests = Collections.synchronizedList(new ArrayList<DOFConnection.StreamRequest>());
    /**
     * Assigned inside the test; destroyAll destroys the client DOF before the server DOF.
     */
    private DOF serverDOF;
    private DOF clientDOF;

    @After
    public void destroyAll() {
        clientDOF.destroy();
        serverDOF.destroy();
    }

    @Test
    public void connectInterestReachesTheStreamRequestListener() throws Exception {
        MemoryAddress address = MemoryAddress.unicast("stream-request-server");
        serverDOF = new DOF(new DOF.Config.Builder().setName("stream-request-server").build());
        clientDOF = new DOF(new DOF.Config.Builder().setName("stream-request-client").build());
        serverDOF.createServer(new DOFServer.Config.Builder(DOFServer.Type.STREAM, address).build()).start(5000);

        DOFConnection connection = clientDOF.createConnection(new DOFConnection.Config.Builder(DOFConnection.Type.STREAM, address)
                .setName("stream-request").setStreamRequestListener(new DOFConnection.StreamRequestListener() {
                    public void streamRequest(DOFConnection.Config config, DOFConnection.StreamRequest request) {
                        requests.add(request);
                        heard.add("request " + config.getName() + " " + request.getTargetAddress());
                    }

                    public void streamRequestComplete(DOFConnection.Config config, DOFConnection.StreamRequest request) {
                        heard.add("complete " + config.getName() + " " + request.getTargetAddress());
                    }
                }).build());
        connection.connect(5000);
        // The provider lives in the client DOF, so the server DOF's interest has to travel over
        // this one connection.
        DOFSystem providing = clientDOF.createSystem(new DOFSystem.Config.Builder().build());
        providing.createObject(OID).beginProvide(IFACE, Integer.MAX_VALUE, new DOFSystemTest.ProviderAdapter(), null);

        // A WATCH interest asks for no stream.
        DOFSystem requesting = serverDOF.createSystem(new DOFSystem.Config.Builder().build());
        requesting.beginInterest(OID, IFACE.getInterfaceID(), DOFInterestLevel.WATCH, Integer.MAX_VALUE, null, null);
        // Returns once the provider is known, which proves traffic flowed, so the empty check that
        // follows is meaningful.
        requesting.waitProvider(OID, IFACE.getInterfaceID(), 5000);
        assertEquals(Collections.emptyList(), heard);

        DOFOperation.Interest interest = requesting.beginInterest(OID, IFACE.getInterfaceID(), DOFInterestLevel.CONNECT, Integer.MAX_VALUE,
                null, null);
        // The target address in the request equals the address the server listens on.
        DOFServerTest.waitFor(heard, "request stream-request " + address);
        // The request hands over a connection of the same configuration.
        assertEquals("stream-request", requests.get(0).getConnection().getState().getName());

        // Cancelling the interest ends the request, which the listener hears through
        // streamRequestComplete.
        interest.cancel();
        DOFServerTest.waitFor(heard, "complete stream-request " + address);
    }
}
