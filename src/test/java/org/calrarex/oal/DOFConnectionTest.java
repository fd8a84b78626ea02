/*
 * Each test starts a server DOF listening for stream connections on one memory address, plus a
 * separate client DOF, and then works a client connection. The tests cover state changes,
 * asynchronous connect, failure where nothing listens, interest propagation, auditor callbacks,
 * traffic counters and name reuse. Listener callbacks can arrive on other threads, so they append
 * short strings to the synchronized heard list, and the tests block in waitFor until the expected
 * string appears. Both DOFs are destroyed after every test.
 */
package org.calrarex.oal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.calrarex.stubs.transport.MemoryAddress;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * A DOF opens a point-to-point connection to a server of another DOF, over the in-memory
 * stand-in transport.
 */
public class DOFConnectionTest {

    private DOF serverDOF;
    private DOF clientDOF;
    /**
     * The only address the server listens on; other memory addresses find nothing.
     */
    private MemoryAddress address;
    /** What the connection's state listener heard, in order. */
    private final List<String> heard = Collections.synchronizedList(new ArrayList<String>());

    @Before
    public void startServer() throws Exception {
        serverDOF = new DOF(new DOF.Config.Builder().setName("connection-server").build());
        clientDOF = new DOF(new DOF.Config.Builder().setName("connection-client").build());
        address = MemoryAddress.unicast("connection-server");
        serverDOF.createServer(new DOFServer.Config.Builder(DOFServer.Type.STREAM, address).build()).start(5000);
    }

    @After
    public void destroyAll() {
        clientDOF.destroy();
        serverDOF.destroy();
    }

    /**
     * Every connection from this helper is named "connection", which the first test reads back
     * from its state.
     */
    private DOFConnection create(DOFAddress target) {
        return clientDOF.createConnection(new DOFConnection.Config.Builder(DOFConnection.Type.STREAM, target).setName("connection").build());
    }

    /**
     * Turns state changes into "connected" or "disconnected" by State.isConnected, and removal
     * into "removed", so waitFor can match them as text.
     */
    private final DOFConnection.StateListener stateListener = new DOFConnection.StateListener() {
        public void stateChanged(DOFConnection connection, DOFConnection.State state) {
            heard.add(state.isConnected() ? "connected" : "disconnected");
        }

        public void removed(DOFConnection connection, DOFException exception) {
            heard.add("removed");
        }
    };

    @Test
    public void connectDisconnectReconnectDestroy() throws Exception {
        DOFConnection connection = create(address);
        connection.addStateListener(stateListener);
        assertFalse(connection.isConnected());

        // isConnected holds as soon as connect returns, but the listener's entry may come later,
        // hence the waitFor below.
        connection.connect(5000);
        assertTrue(connection.isConnected());
        DOFConnection.State state = connection.getState();
        // The state mirrors the config: OUTBOUND because the client opened it, plus the STREAM
        // type, the target address and the builder's name.
        assertEquals(DOFConnection.Direction.OUTBOUND, state.getDirection());
        assertEquals(DOFConnection.Type.STREAM, state.getConnectionType());
        assertEquals(address, state.getAddress());
        assertEquals("connection", state.getName());
        waitFor("connected");

        connection.disconnect();
        assertFalse(connection.isConnected());
        waitFor("disconnected");

        // Clearing first makes the next waitFor match the reconnect's "connected" rather than the
        // one left from the first connect.
        heard.clear();
        connection.reconnect(5000);
        assertTrue(connection.isConnected());
        waitFor("connected");

        // After destroy the listener hears "removed" and the connection reports not connected.
        connection.destroy();
        waitFor("removed");
        assertFalse(connection.isConnected());
    }

    @Test
    public void beginConnectCompletesTheListener() throws Exception {
        final DOFConnection connection = create(address);
        // The latch lets the test wait for the completion callback on whatever thread runs it; the
        // list carries its exception back.
        final CountDownLatch done = new CountDownLatch(1);
        final List<DOFException> failures = Collections.synchronizedList(new ArrayList<DOFException>());
        DOFOperation.Connect operation = connection.beginConnect(5000, new DOFConnection.ConnectOperationListener() {
            public void complete(DOFOperation op, DOFException exception) {
                failures.add(exception);
                done.countDown();
            }
        }, null);
        assertTrue(done.await(5, TimeUnit.SECONDS));
        // A null exception in complete means the connect succeeded.
        assertNull(failures.get(0));
        // waitConnection hands back the same connection the operation was begun on.
        assertSame(connection, operation.waitConnection(5000));
        assertTrue(connection.isConnected());
        connection.disconnect();
    }

    @Test
    public void connectingWhereNothingListensFails() throws Exception {
        // Nothing listens at this address, so connect is expected to throw DOFErrorException with
        // TRANSPORT_FAILED.
        DOFConnection connection = create(MemoryAddress.unicast("connection-nobody"));
        try {
            connection.connect(500);
            fail("connected where nothing listens");
        } catch (DOFErrorException e) {
            assertEquals(DOFErrorException.TRANSPORT_FAILED, e.getErrorCode());
        }
        assertFalse(connection.isConnected());
    }

    @Test
    public void interestDeclaredBeforeConnectingReachesThePeer() throws Exception {
        DOFInterface iface = new DOFInterface.Builder(DOFInterfaceID.create((byte) 1, 0x2202L)).addEvent(1).build();
        DOFObjectID oid = DOFObjectID.create(1, new byte[] { 22 });
        serverDOF.createSystem(new DOFSystem.Config.Builder().build()).createObject(oid).beginProvide(iface, Integer.MAX_VALUE,
                new DOFSystemTest.ProviderAdapter(), null);
        DOFSystem requesting = clientDOF.createSystem(new DOFSystem.Config.Builder().build());
        // The interest is declared while the client DOF has no connection yet; waitProvider below
        // only finds the provider if the interest still reaches the server once the connection
        // comes up.
        requesting.beginInterest(oid, iface.getInterfaceID(), DOFInterestLevel.WATCH, Integer.MAX_VALUE, null, null);

        create(address).connect(5000);
        assertEquals(oid, requesting.waitProvider(oid, iface.getInterfaceID(), 5000).getObjectID());
    }

    @Test
    public void auditListenerSeesOpenedUpdatedClosed() throws Exception {
        // connectionOpened returns a string that the test expects back as the first argument of
        // connectionUpdate and connectionClosed, so the entries show it being passed along.
        DOFConnection connection = clientDOF.createConnection(new DOFConnection.Config.Builder(DOFConnection.Type.STREAM, address)
                .setAuditorListener(new DOFServerTest.AuditAdapter() {
                    @Override
                    public Object connectionOpened(DOFConnection.State state) {
                        heard.add("opened " + state.isConnected());
                        return "ticket";
                    }

                    @Override
                    public void connectionUpdate(Object ticket, DOFConnection.State state) {
                        heard.add("update " + ticket);
                    }

                    @Override
                    public void connectionClosed(Object ticket, DOFConnection.State state) {
                        heard.add("closed " + ticket + " " + state.isConnected());
                    }
                }).build());
        connection.connect(5000);
        // The state given to connectionOpened already reports connected.
        waitFor("opened true");
        // Interest declared in the client DOF crosses the connection; the traffic updates the audit.
        clientDOF.createSystem(new DOFSystem.Config.Builder().build()).beginInterest(DOFObjectID.create(1, new byte[] { 27 }),
                DOFInterfaceID.create((byte) 1, 27L), DOFInterestLevel.WATCH, 5000, null, null);
        waitFor("update ticket");
        connection.disconnect();
        // By the time connectionClosed is called, the state reports disconnected, so the entry
        // ends in false.
        waitFor("closed ticket false");
    }

    @Test
    public void auditListenerHearsAFailedConnection() throws Exception {
        DOFConnection connection = clientDOF.createConnection(new DOFConnection.Config.Builder(DOFConnection.Type.STREAM,
                MemoryAddress.unicast("audited-nobody")).setAuditorListener(new DOFServerTest.AuditAdapter() {
                    // Only the failure callback is overridden; it logs the address of the failed
                    // attempt.
                    @Override
                    public void connectionFailed(DOFConnection.State state) {
                        heard.add("failed " + state.getAddress());
                    }
                }).build());
        // The failure is expected; the empty catch absorbs it so the audit entry can be awaited.
        try {
            connection.connect(500);
            fail("connected where nothing listens");
        } catch (DOFErrorException expected) {
        }
        // Both strings come from toString of equal MemoryAddress values, so they match.
        waitFor("failed " + MemoryAddress.unicast("audited-nobody"));
    }

    @Test
    public void trafficStatsCountWhatPassed() throws Exception {
        DOFConnection connection = create(address);
        connection.connect(5000);
        // Both are assigned on the loop's first round, before any assert reads them.
        DOF.TrafficStats sent = null;
        DOF.TrafficStats received = null;
        // Each side counts every packet it sends and receives; once the exchange settles the
        // counts of the two sides match.
        for (int i = 0; i < 100; i++) {
            sent = connection.getState().getTrafficStats();
            received = serverDOF.getState().getTrafficStats();
            // Stops once the client has sent something and the byte counts agree both ways; 100
            // rounds 20 ms apart allow about 2 s.
            if (sent.getSendPacketCount() > 0 && sent.getSendByteCount() == received.getReceiveByteCount()
                    && sent.getReceiveByteCount() == received.getSendByteCount())
                break;
            Thread.sleep(20);
        }
        // The loop waits only on byte counts; the packet counts are expected to agree as well.
        assertTrue(sent.getSendPacketCount() > 0);
        assertEquals(sent.getSendPacketCount(), received.getReceivePacketCount());
        assertEquals(sent.getSendByteCount(), received.getReceiveByteCount());
        assertEquals(sent.getReceivePacketCount(), received.getSendPacketCount());
        assertEquals(sent.getReceiveByteCount(), received.getSendByteCount());
        // The client DOF opened just this one connection, so its total sent bytes equal the
        // connection's.
        assertEquals(sent.getSendByteCount(), clientDOF.getState().getTrafficStats().getSendByteCount());
    }

    @Test
    public void aDestroyedConnectionThatMadeAPointFreesItsName() {
        // A datagram connection named "connection-base", through which a POINT connection with key
        // credentials is then created.
        DOFConnection base = clientDOF.createConnection(new DOFConnection.Config.Builder(DOFConnection.Type.DATAGRAM, address)
                .setName("connection-base").build());
        DOFCredentials credentials = DOFCredentials.Key.create(DOFSecureSystemTest.DOMAIN, DOFSecureSystemTest.KEY_USER, new byte[32]);
        base.createConnection(new DOFConnection.Config.Builder(DOFConnection.Type.POINT, address).setCredentials(credentials).build());
        // The test passes only if the same name can be used again without createConnection
        // throwing.
        base.destroy();
        // The name is free again once the connection holding it is destroyed.
        clientDOF.createConnection(new DOFConnection.Config.Builder(DOFConnection.Type.DATAGRAM, address).setName("connection-base").build());
    }

    /**
     * Waits on the shared heard list through DOFServerTest's helper.
     */
    private void waitFor(String entry) throws InterruptedException {
        DOFServerTest.waitFor(heard, entry);
    }
}
