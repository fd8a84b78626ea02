/*
 * Tests the DOF instance itself: its state mirrors the config's name, maximum connections,
 * validation flag and rank, and its scheduler threads, found by a name prefix, end after destroy.
 * Unnamed instances get distinct names. A destroyed instance returns null from createSystem
 * instead of throwing. Every instance made through create() is destroyed after the test, which
 * repeats a destroy some tests already did.
 */
package org.calrarex.oal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;

/**
 * Create a DOF instance from a config, read its state and destroy it.
 */
public class DOFTest {

    private final List<DOF> created = new ArrayList<DOF>();

    private DOF create(DOF.Config config) {
        DOF dof = new DOF(config);
        created.add(dof);
        return dof;
    }

    @After
    public void destroyAll() {
        for (DOF dof : created)
            dof.destroy();
    }

    @Test
    public void stateReportsTheConfigAndDestroyEndsTheThreads() throws Exception {
        // The router and thread pool size are set but not read back by this test.
        DOF.Config config = new DOF.Config.Builder()
                .setName("dof-node")
                .setMaxConnections(5)
                .setParameterValidation(false)
                .setRank((short) 42)
                .setRouter(true)
                .setThreadPoolSize((short) 8)
                .build();
        DOF dof = create(config);

        DOF.State state = dof.getState();
        assertEquals("dof-node", state.getName());
        assertEquals(5, state.getMaxConnections());
        assertFalse(state.isParameterValidation());
        assertEquals(42, state.getRank());
        // A new instance has sent no packets.
        assertEquals(0, state.getTrafficStats().getSendPacketCount());

        // The core runs its schedulers as soon as it is created.
        assertFalse(threadsOf("dof-node").isEmpty());

        dof.destroy();
        // Waits up to 10 s for every "dof-node-" thread to end.
        assertTrue("threads left: " + threadsOf("dof-node"), waitForNoThreads("dof-node", 10000));
    }

    @Test
    public void unnamedInstancesGetDistinctNames() {
        String first = create(new DOF.Config.Builder().build()).getState().getName();
        String second = create(new DOF.Config.Builder().build()).getState().getName();
        assertNotNull(first);
        assertNotNull(second);
        assertNotEquals(first, second);
    }

    @Test
    public void aDestroyedInstanceCreatesNothing() {
        DOF dof = create(new DOF.Config.Builder().setName("dof-destroyed").build());
        dof.destroy();
        // A second destroy does nothing.
        dof.destroy();
        // Returns null here, where a destroyed DOFSystem's createObject throws.
        assertNull(dof.createSystem(new DOFSystem.Config.Builder().build()));
    }

    /**
     * Matches by name plus "-", so "dof-node" matches a thread named "dof-node-1" but not one
     * named "dof-nodeX".
     */
    private static List<Thread> threadsOf(String dofName) {
        List<Thread> result = new ArrayList<Thread>();
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread.isAlive() && thread.getName().startsWith(dofName + "-"))
                result.add(thread);
        }
        return result;
    }

    /**
     * Checks every 50 ms until the deadline; the final check after the loop catches threads that
     * ended during the last sleep.
     */
    private static boolean waitForNoThreads(String dofName, long timeout) throws InterruptedException {
        long end = System.currentTimeMillis() + timeout;
        while (System.currentTimeMillis() < end) {
            if (threadsOf(dofName).isEmpty())
                return true;
            Thread.sleep(50);
        }
        // Returns false when threads outlive the timeout, so the caller's assert shows which ones
        // remain.
        return threadsOf(dofName).isEmpty();
    }
}
