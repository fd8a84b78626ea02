/*
 * Runs DOFs over MemoryTransport, picked by its MemoryAddress, and checks what the library sends
 * through the transport. provider() starts a DOF with a server on an address and a provider that
 * answers with the length of the blob it gets. requestor() and connectedSystem() start a DOF
 * connected to that address, and invoke() sends a blob of a chosen size and returns the answered
 * length. Every DOF goes into dofs, so each is destroyed after the test. The last two tests skip a
 * DOF on one side: a raw group member sends a version query, and a proxy connection is handed
 * straight to ServerBase.cleanupDeadConnections.
 */
package org.calrarex.transport;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import org.calrarex.internal.protocol.enp.DefaultENP;
import org.calrarex.internal.protocol.epp.DefaultEPP;
import org.calrarex.internal.protocol.esp.DefaultESP;
import org.calrarex.oal.DOF;
import org.calrarex.oal.DOFAddress;
import org.calrarex.oal.DOFConnection;
import org.calrarex.oal.DOFErrorException;
import org.calrarex.oal.DOFException;
import org.calrarex.oal.DOFInterestLevel;
import org.calrarex.oal.DOFInterface;
import org.calrarex.oal.DOFInterfaceID;
import org.calrarex.oal.DOFObject;
import org.calrarex.oal.DOFObjectID;
import org.calrarex.oal.DOFOperation;
import org.calrarex.oal.DOFRequest;
import org.calrarex.oal.DOFServer;
import org.calrarex.oal.DOFSystem;
import org.calrarex.oal.DOFType;
import org.calrarex.oal.DOFValue;
import org.calrarex.oal.value.DOFBlob;
import org.calrarex.oal.value.DOFInt32;
import org.calrarex.stubs.transport.MemoryAddress;
import org.calrarex.stubs.transport.MemoryTransport;
import org.junit.After;
import org.junit.Test;

/**
 * The library drives a caller's transport through the SPI. The in-memory stand-in is
 * plugged in by its address class alone; unicast datagrams, stateless datagrams to a group, and
 * the size limits the transport reports are exercised.
 */
public class TransportTest {

    /**
     * Method 1 takes one blob, with type bounds 0 and 100000, and returns an Int32. The provider
     * answers with the blob's length, so the result shows how many bytes arrived.
     */
    private static final DOFInterface IFACE = new DOFInterface.Builder(DOFInterfaceID.create((byte) 1, 0x2901L))
            .addMethod(1, new DOFType[] { new DOFBlob.Type(0, 100000) }, new DOFType[] { DOFInt32.TYPE })
            .build();
    private static final DOFObjectID OID = DOFObjectID.create(1, new byte[] { 29 });

    /**
     * Each DOF a test creates, including the one in the version-query test, is destroyed in
     * creation order by destroyAll.
     */
    private final List<DOF> dofs = new ArrayList<DOF>();
    /** The providers that were invoked, with the kind of request that reached them. */
    private final List<String> invoked = Collections.synchronizedList(new ArrayList<String>());

    @After
    public void destroyAll() {
        for (DOF dof : dofs)
            dof.destroy();
    }

    /**
     * Starts a DOF with a server of the type on the address and a provider of IFACE on OID, which
     * answers with the length of the blob it is given.
     */
    private void provider(final String name, DOFServer.Type type, MemoryAddress address) throws DOFException {
        // The DOF is added to dofs before the server starts, so it is still destroyed if start
        // throws.
        DOF dof = new DOF(new DOF.Config.Builder().setName(name).build());
        dofs.add(dof);
        dof.createServer(new DOFServer.Config.Builder(type, address).build()).start(5000);
        DOFSystem system = dof.createSystem(new DOFSystem.Config.Builder().build());
        system.createObject(OID).beginProvide(IFACE, Integer.MAX_VALUE, new DOFObject.Provider() {
            public void invoke(DOFOperation.Provide operation, DOFRequest.Invoke request, DOFInterface.Method method, List<DOFValue> parameters) {
                // The entry pairs the DOF's name with the request type, which lets a test tell
                // which group member answered and whether the request came as unicast or
                // multicast.
                invoked.add(name + " " + request.getRequestType());
                // The answer is the blob's length, e.g. 29 for a 29-byte blob.
                request.respond(new DOFInt32(((DOFBlob) parameters.get(0)).get().length));
            }

            // IFACE has only a method, so the other callbacks do nothing.
            public void complete(DOFOperation operation, DOFException exception) { }
            public void get(DOFOperation.Provide operation, DOFRequest.Get request, DOFInterface.Property property) { }
            public void set(DOFOperation.Provide operation, DOFRequest.Set request, DOFInterface.Property property, DOFValue value) { }
            public void subscribe(DOFOperation.Provide operation, DOFRequest.Subscribe request, DOFInterface.Property property, int minPeriod) { }
            public void subscribeComplete(DOFOperation.Provide operation, DOFRequest.Subscribe request, DOFInterface.Property property) { }
            public void register(DOFOperation.Provide operation, DOFRequest.Register request, DOFInterface.Event event) { }
            public void registerComplete(DOFOperation.Provide operation, DOFRequest.Register request, DOFInterface.Event event) { }
            public void session(DOFOperation.Provide operation, DOFRequest.Session request, DOFObject object, DOFInterfaceID interfaceID,
                    DOFObjectID sessionID, DOFInterfaceID sessionType) { }
            public void sessionComplete(DOFOperation.Provide operation, DOFRequest.Session request, DOFObject object, DOFInterfaceID interfaceID,
                    DOFObjectID sessionID, DOFInterfaceID sessionType) { }
        }, null);
    }

    /**
     * Connects a new DOF to the address and returns its handle of OID once the provider is reached.
     */
    private DOFObject requestor(DOFConnection.Type type, MemoryAddress address) throws DOFException {
        // Interest is declared at WATCH, and waitProvider blocks up to 5000 ms until the provider
        // is reached through the connection.
        DOFSystem system = connectedSystem(type, address);
        system.beginInterest(OID, IFACE.getInterfaceID(), DOFInterestLevel.WATCH, Integer.MAX_VALUE, null, null);
        return system.waitProvider(OID, IFACE.getInterfaceID(), 5000);
    }

    private DOFSystem connectedSystem(DOFConnection.Type type, MemoryAddress address) throws DOFException {
        // The name uses the count of DOFs so far, so each one differs: after one provider, the
        // first requestor is "transport-requestor-1".
        DOF dof = new DOF(new DOF.Config.Builder().setName("transport-requestor-" + dofs.size()).build());
        dofs.add(dof);
        DOFConnection connection = dof.createConnection(new DOFConnection.Config.Builder(type, address).build());
        connection.connect(5000);
        // Checks the connection came up with the type asked for, such as DATAGRAM_STATELESS, so
        // each test runs over the kind it names.
        assertEquals(type, connection.getState().getConnectionType());
        return dof.createSystem(new DOFSystem.Config.Builder().build());
    }

    private static int invoke(DOFObject target, int blobSize, int timeout) throws DOFException {
        // The same timeout covers both the invoke and the wait for its result; the answer is the
        // first returned value.
        List<DOFValue> result = target.beginInvoke(IFACE.getMethod(1), Arrays.<DOFValue>asList(new DOFBlob(new byte[blobSize])), null, timeout,
                null, null).waitResult(timeout).get();
        return ((DOFInt32) result.get(0)).get();
    }

    @Test
    public void datagramsCarryPacketsUpToTheTransportsMaximum() throws Exception {
        // The limit is read from a fresh MemoryTransport, and the test relies on every instance
        // reporting the same one.
        int max = new MemoryTransport().getMaxSize(DOFConnection.Type.DATAGRAM);
        MemoryAddress address = MemoryAddress.unicast("transport-datagram");
        provider("transport-datagram", DOFServer.Type.DATAGRAM, address);
        DOFObject target = requestor(DOFConnection.Type.DATAGRAM, address);

        // A blob 200 bytes under the maximum, together with the rest of the packet, must arrive
        // whole.
        assertEquals(max - 200, invoke(target, max - 200, 5000));
        try {
            // A blob 100 bytes over cannot fit in one datagram; the shorter 1000 ms timeout keeps
            // the expected failure quick.
            invoke(target, max + 100, 1000);
            fail("a datagram above the transport's maximum was sent");
        } catch (DOFErrorException e) {
            // The library refuses to send the packet, so the request is never acknowledged.
            assertEquals(DOFErrorException.ACK_TIMEOUT, e.getErrorCode());
        }
    }

    @Test
    public void streamsCarryPacketsBeyondTheDatagramMaximum() throws Exception {
        // Four times the datagram maximum, a size the datagram test shows a single datagram cannot
        // carry.
        int size = 4 * new MemoryTransport().getMaxSize(DOFConnection.Type.DATAGRAM);
        MemoryAddress address = MemoryAddress.unicast("transport-stream");
        provider("transport-stream", DOFServer.Type.STREAM, address);
        assertEquals(size, invoke(requestor(DOFConnection.Type.STREAM, address), size, 5000));
    }

    @Test
    public void statelessDatagramsToAUnicastServer() throws Exception {
        MemoryAddress address = MemoryAddress.unicast("transport-stateless");
        provider("transport-stateless", DOFServer.Type.DATAGRAM, address);
        assertEquals(29, invoke(requestor(DOFConnection.Type.DATAGRAM_STATELESS, address), 29, 5000));
        // Exactly one provider was invoked, and it saw the request as UNICAST even though the
        // connection is stateless.
        assertEquals(Arrays.asList("transport-stateless " + DOFRequest.Type.UNICAST), invoked);
    }

    @Test
    public void statelessDatagramsToAGroupReachEveryServerInIt() throws Exception {
        // Two providers share one multicast address, each with its own DOF and datagram server.
        MemoryAddress group = MemoryAddress.multicast("transport-group");
        provider("transport-member-1", DOFServer.Type.DATAGRAM, group);
        provider("transport-member-2", DOFServer.Type.DATAGRAM, group);
        // With no route known yet, the request goes to the group as a whole.
        DOFObject target = connectedSystem(DOFConnection.Type.DATAGRAM_STATELESS, group).createObject(OID);
        assertEquals(29, invoke(target, 29, 5000));
        // invoke returns on the first answer, so the test polls up to 100 times 20 ms for the
        // second member's entry.
        for (int i = 0; i < 100 && invoked.size() < 2; i++)
            Thread.sleep(20);
        // Both members record MULTICAST as the request type.
        assertTrue(invoked.toString(), invoked.contains("transport-member-1 " + DOFRequest.Type.MULTICAST));
        assertTrue(invoked.toString(), invoked.contains("transport-member-2 " + DOFRequest.Type.MULTICAST));
    }

    @Test
    public void multicastVersionQueryToADatagramServerGetsItsVersionsAnnounced() throws Exception {
        MemoryAddress group = MemoryAddress.multicast("transport-version-query");
        DOF dof = new DOF(new DOF.Config.Builder().setName("transport-version-query").build());
        dofs.add(dof);
        dof.createServer(new DOFServer.Config.Builder(DOFServer.Type.DATAGRAM, group).build()).start(5000);
        // CopyOnWriteArrayList, because the transport's handler adds to it while the test thread
        // streams over it.
        final List<String> heard = new CopyOnWriteArrayList<String>();
        MemoryTransport transport = new MemoryTransport();
        try {
            // A raw group member, with no DOF behind it, sends the query and hears the answer.
            Server member = transport.start(null, group, (TransportHandler) Proxy.newProxyInstance(getClass().getClassLoader(),
                    new Class<?>[] { TransportHandler.class }, (proxy, method, args) -> {
                        if (method.getName().equals("received") && args[3] == DOFAddress.Type.MULTICAST)
                            heard.add(Arrays.toString((byte[]) args[1]));
                        return null;
                    }), DOFServer.Type.DATAGRAM, null, null);
            // ENP version 1, EPP version 2 without flags or timeout, then the ESP app id, which is
            // also the query op code, with no body.
            byte[] query = { DefaultENP.VERSION_1, DefaultEPP.VERSION_2, 0, DefaultESP.ESP_LOSSY_QUERY };
            member.send(null, query, 0, query.length);
            // The answer repeats those bytes and goes on with the versions, within a second.
            String answer = Arrays.toString(query).replace("]", ", ");
            // Polls up to 250 times 20 ms for an answer with that prefix.
            for (int i = 0; i < 250 && heard.stream().noneMatch(a -> a.startsWith(answer)); i++)
                Thread.sleep(20);
            assertTrue("multicast answers: " + heard, heard.stream().anyMatch(a -> a.startsWith(answer)));
        } finally {
            // The raw transport is not a DOF, so it is destroyed here rather than by destroyAll.
            transport.destroy();
        }
    }

    @Test
    public void cleanupClosesADeadConnectionAndReportsItToTheTransport() {
        final List<String> calls = new ArrayList<String>();
        final TransportHandler handler = (TransportHandler) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] { TransportHandler.class }, (proxy, method, args) -> {
                    calls.add(method.getName());
                    return null;
                });
        // The proxy connection reports itself closed and returns the recording handler as its
        // transport. hashCode and equals go by identity so the HashSet can find and remove it, and
        // every other call is recorded.
        Connection dead = (Connection) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] { Connection.class },
                (proxy, method, args) -> {
                    switch (method.getName()) {
                    case "isOpen": return false;
                    case "getTransport": return handler;
                    case "hashCode": return System.identityHashCode(proxy);
                    case "equals": return proxy == args[0];
                    default: calls.add(method.getName()); return null;
                    }
                });
        Set<Connection> connections = new HashSet<Connection>(Collections.singleton(dead));
        ServerBase.cleanupDeadConnections(connections);
        // Cleanup must call close on the connection and then closed on its transport handler, in
        // that order, and remove it from the set.
        assertEquals(Arrays.asList("close", "closed"), calls);
        assertTrue(connections.isEmpty());
    }
}
