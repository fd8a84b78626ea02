/*
 * Tests a DOFServer on the memory transport. One test starts a server, connects two other DOF
 * instances to it, stops it and restarts it. The other tests cover an address that is already
 * taken, a connection cap of one, and stopping a child server. Every DOF made through dof() is
 * recorded so destroyAll destroys it after each test, whatever the outcome. The shared state
 * listener appends each reported started flag to started, and waitFor polls that list because the
 * reports arrive on other threads.
 */
package org.calrarex.oal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.calrarex.stubs.transport.MemoryAddress;
import org.calrarex.stubs.transport.MemoryConnectionConfig;
import org.junit.After;
import org.junit.Test;

/**
 * A DOF listens with a server and accepts connections from other DOFs, over the in-memory
 * stand-in transport.
 */
public class DOFServerTest {

    /**
     * Every DOF built by dof(); destroyAll walks this list after each test so no instance outlives
     * its test.
     */
    private final List<DOF> dofs = new ArrayList<DOF>();
    /** The state changes the server's listener heard, as started flags. */
    private final List<Boolean> started = Collections.synchronizedList(new ArrayList<Boolean>());

    private DOF dof(String name) {
        DOF dof = new DOF(new DOF.Config.Builder().setName(name).build());
        dofs.add(dof);
        return dof;
    }

    @After
    public void destroyAll() {
        for (DOF dof : dofs)
            dof.destroy();
    }

    /**
     * The stopped-server and capacity tests pass null for local and give only the server address.
     */
    private static DOFConnection connect(DOF dof, MemoryAddress server, MemoryAddress local, int timeout) throws DOFException {
        DOFConnection connection = dof.createConnection(new DOFConnection.Config.Builder(DOFConnection.Type.STREAM, server)
                .setTransportConfig(new MemoryConnectionConfig(local)).build());
        // Blocks for up to timeout; a server that refuses or is not listening shows up as a
        // DOFErrorException, which the tests check for TRANSPORT_FAILED.
        connection.connect(timeout);
        return connection;
    }

    /**
     * Only the first test registers this listener, so started stays empty in the others; removed
     * does nothing.
     */
    private final DOFServer.StateListener stateListener = new DOFServer.StateListener() {
        public void stateChanged(DOFServer server, DOFServer.State state) {
            started.add(state.isStarted());
        }

        public void removed(DOFServer server, DOFException exception) {
        }
    };

    @Test
    public void serverAcceptsTwoDOFsStopsAndRestarts() throws Exception {
        MemoryAddress address = MemoryAddress.unicast("host-server");
        // Synchronized because the auditor callback runs on a connection thread while the test
        // thread polls the set's size.
        final Set<DOFAddress> peers = Collections.synchronizedSet(new HashSet<DOFAddress>());
        DOFServer server = dof("host-s").createServer(new DOFServer.Config.Builder(DOFServer.Type.STREAM, address)
                .setAuditorListener(new AuditAdapter() {
                    @Override
                    public Object connectionOpened(DOFConnection.State state) {
                        // Only inbound connections are counted, so the set ends up holding the two
                        // client addresses, first and second.
                        if (state.getDirection() == DOFConnection.Direction.INBOUND)
                            peers.add(state.getAddress());
                        return state.getName();
                    }
                }).build());
        server.addStateListener(stateListener);
        server.start(5000);
        assertTrue(server.isStarted());
        assertEquals(address, server.getState().getAddress());
        // isStarted is already true, but the listener may report on another thread, so wait until
        // a true flag appears.
        waitFor(started, true);

        MemoryAddress first = MemoryAddress.unicast("host-a");
        MemoryAddress second = MemoryAddress.unicast("host-b");
        DOFConnection a = connect(dof("host-a"), address, first, 5000);
        DOFConnection b = connect(dof("host-b"), address, second, 5000);
        assertTrue(a.isConnected() && b.isConnected());
        // Polls up to 100 times at 20 ms, about 2 s, and stops as soon as both clients are
        // recorded.
        for (int i = 0; i < 100 && peers.size() < 2; i++)
            Thread.sleep(20);
        assertEquals(new HashSet<DOFAddress>(java.util.Arrays.asList(first, second)), peers);

        server.stop();
        assertFalse(server.isStarted());
        // waitFor only checks contains, so it passes once any false flag has been heard after the
        // earlier true.
        waitFor(started, false);
        // Stopping closed the accepted connections, and nothing listens any more.
        waitDisconnected(a);
        waitDisconnected(b);
        try {
            // A fresh DOF with no local address; the short 500 ms timeout suffices because failure
            // is expected.
            connect(dof("host-c"), address, null, 500);
            fail("connected to a stopped server");
        } catch (DOFErrorException e) {
            assertEquals(DOFErrorException.TRANSPORT_FAILED, e.getErrorCode());
        }

        server.restart(5000);
        assertTrue(server.isStarted());
        // Reconnecting a works only because restart put a listener back on the same address.
        a.reconnect(5000);
        assertTrue(a.isConnected());
    }

    @Test
    public void aSecondServerCannotListenOnTheSameAddress() throws Exception {
        MemoryAddress address = MemoryAddress.unicast("host-taken");
        // The first server is started and then dropped; its DOF stays in dofs and is destroyed
        // after the test.
        dof("host-first").createServer(new DOFServer.Config.Builder(DOFServer.Type.STREAM, address).build()).start(5000);
        DOFServer second = dof("host-second").createServer(new DOFServer.Config.Builder(DOFServer.Type.STREAM, address).build());
        try {
            second.start(5000);
            fail("two servers listen on one address");
        } catch (DOFErrorException e) {
            // The start fails with the core's generic error; the transport's reason is its text.
            assertEquals(256, e.getErrorCode());
            // The message doubles as the failure text, so a mismatch shows what the transport
            // reported.
            assertTrue(e.getMessage(), e.getMessage().contains("already in use"));
        }
        assertFalse(second.isStarted());
    }

    @Test
    public void aServerRefusesConnectionsBeyondItsMaximum() throws Exception {
        MemoryAddress address = MemoryAddress.unicast("host-max");
        // With a maximum of 1, the first client fills the server.
        dof("host-max").createServer(new DOFServer.Config.Builder(DOFServer.Type.STREAM, address).setMaxConnections((short) 1).build())
                .start(5000);
        assertTrue(connect(dof("host-max-a"), address, null, 5000).isConnected());
        try {
            // The second client must fail with TRANSPORT_FAILED within 500 ms instead of being
            // accepted.
            connect(dof("host-max-b"), address, null, 500);
            fail("a second connection was accepted");
        } catch (DOFErrorException e) {
            assertEquals(DOFErrorException.TRANSPORT_FAILED, e.getErrorCode());
        }
    }

    @Test
    public void stoppingAChildServerThatNeverStartedLeavesItsParentStarted() throws Exception {
        DOFServer parent = dof("host-parent").createServer(
                new DOFServer.Config.Builder(DOFServer.Type.STREAM, MemoryAddress.unicast("host-parent")).build());
        parent.start(5000);
        // The child is created from the parent but never started.
        DOFServer child = parent.createServer(
                new DOFServer.Config.Builder(DOFServer.Type.STREAM, MemoryAddress.unicast("host-child")).build());

        // Stopping a child that never ran must not stop its parent.
        child.stop();
        assertTrue(parent.isStarted());
    }

    /**
     * Polls for about 2 s (100 × 20 ms), then asserts, so a connection that is still up fails the
     * test.
     */
    static void waitDisconnected(DOFConnection connection) throws InterruptedException {
        for (int i = 0; i < 100 && connection.isConnected(); i++)
            Thread.sleep(20);
        assertFalse(connection.isConnected());
    }

    /**
     * Also used by other test classes; heard must be thread-safe because callbacks append to it
     * from other threads, and the failure message shows the whole list.
     */
    static <T> void waitFor(List<T> heard, T entry) throws InterruptedException {
        for (int i = 0; i < 100 && !heard.contains(entry); i++)
            Thread.sleep(20);
        assertTrue(heard + " lacks " + entry, heard.contains(entry));
    }

    /** An audit listener that hears nothing; tests override what they watch. */
    static class AuditAdapter implements DOFAuditListener {
        public int getAuditPeriod() {
            return 1;
        }

        /**
         * Returns no connection object; subclasses override the callbacks they watch.
         */
        public Object connectionOpened(DOFConnection.State state) throws Exception {
            return null;
        }

        public void connectionUpdate(Object connection, DOFConnection.State state) throws Exception {
        }

        public void connectionClosed(Object connection, DOFConnection.State state) throws Exception {
        }

        public void connectionFailed(DOFConnection.State state) throws Exception {
        }
    }
}
