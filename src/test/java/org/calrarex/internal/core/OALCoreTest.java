/*
 * Drives an OALCore's operation table with RecordingOperation instances and checks which updates
 * each one receives. Each test builds a fresh DOF and core, creates an operation ID from the core,
 * and passes operations to core.process. It then compares the recorded UpdateType sequence with an
 * expected list. A command carries a timeout and stays in the table under its ID. Later operations
 * with the same ID (retries, cancels, responses) reach the stored command as updates and are not
 * stored themselves.
 */
package org.calrarex.internal.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.calrarex.internal.protocol.OperationID;
import org.calrarex.internal.protocol.oap.CancelOperation;
import org.calrarex.oal.DOF;
import org.calrarex.oal.DOFOperation;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * The operation table of the core: how the core tells an operation it was created,
 * retried, cancelled, answered or timed out.
 */
public class OALCoreTest {

    private DOF dof;
    private OALCore core;
    private final OperationSource source = new OALCore.EmptyOperationSource();

    @Before
    public void createCore() {
        // The DOF and the core get separate configs with different names, and the core is built on
        // the DOF.
        dof = new DOF(new DOF.Config.Builder().setName("core-test").build());
        core = new OALCore(dof, new DOF.Config.Builder().setName("core-test-table").build());
    }

    @After
    public void destroyCore() {
        // The core is destroyed first, before the DOF it was built on.
        core.destroy();
        dof.destroy();
    }

    @Test
    public void aNewCommandIsCreatedOnceAndLeavesTheTableWhenComplete() throws Exception {
        OperationID opid = core.createOperationID();
        // The four-argument State with 30000 makes a command with a timeout, and the core keeps it
        // in the table until it completes.
        RecordingOperation op = new RecordingOperation(new OALOperation.State(core, source, opid, 30000));
        // The notice is awaited through a latch, so the check holds even if the listener runs on
        // another thread.
        final CountDownLatch told = new CountDownLatch(1);
        op.setCompleteListener(new OALOperation.CompleteListener() {
            public void complete(OALOperation operation, Exception exception) {
                told.countDown();
            }
        });

        core.process(op);
        assertEquals(list(OALOperation.UpdateType.CREATED), op.updates());
        assertSame(op, core.getOperation(opid));

        op.setComplete();
        // Completion removes the entry, so the lookup by ID already returns null before the
        // listener is awaited.
        assertNull(core.getOperation(opid));
        assertTrue(told.await(5, TimeUnit.SECONDS));
    }

    @Test
    public void aLaterRetryUpdatesTheStoredCommandAndAnEqualOneIsDropped() {
        OperationID opid = core.createOperationID();
        RecordingOperation stored = new RecordingOperation(remoteState(opid, 0, false));
        core.process(stored);

        // Retry count 1 is later than the stored 0. The stored command gets RETRY with the retry
        // as its related operation and takes over its count, while the retry itself gets nothing.
        RecordingOperation retry = new RecordingOperation(remoteState(opid, 1, false));
        core.process(retry);
        assertEquals(list(OALOperation.UpdateType.CREATED, OALOperation.UpdateType.RETRY), stored.updates());
        assertSame(retry, stored.lastRelated);
        assertEquals(1, stored.getState().getRetries());
        assertTrue(retry.updates().isEmpty());

        // Another instance with count 1 is not later than the stored 1, so it is dropped and the
        // stored list stays at two updates.
        core.process(new RecordingOperation(remoteState(opid, 1, false)));
        assertEquals(2, stored.updates().size());
    }

    @Test
    public void aCancelledInstanceCancelsTheStoredCommand() {
        OperationID opid = core.createOperationID();
        RecordingOperation stored = new RecordingOperation(remoteState(opid, 0, false));
        core.process(stored);

        // A cancel arrives as a cancel operation carrying the cancelled state.
        core.process(new CancelOperation(remoteState(opid, 0, true), null));
        assertEquals(list(OALOperation.UpdateType.CREATED, OALOperation.UpdateType.CANCELLED), stored.updates());
        assertTrue(stored.isCancelled());
    }

    @Test
    public void cancellingALocalCommandReachesItThroughTheTable() {
        // The command is cancelled through its own cancel call, and the CANCELLED update still
        // reaches it by way of the core's table.
        RecordingOperation op = new RecordingOperation(new OALOperation.State(core, source, core.createOperationID(), 30000));
        core.process(op);

        op.cancel();
        assertEquals(list(OALOperation.UpdateType.CREATED, OALOperation.UpdateType.CANCELLED), op.updates());
    }

    @Test
    public void aResponseReachesItsCommand() {
        OperationID opid = core.createOperationID();
        RecordingOperation command = new RecordingOperation(new OALOperation.State(core, source, opid, 30000));
        core.process(command);

        // The three-argument State has no timeout; with the command's ID this is how these tests
        // build its response.
        RecordingOperation response = new RecordingOperation(new OALOperation.State(core, source, opid));
        core.process(response);
        assertEquals(list(OALOperation.UpdateType.CREATED, OALOperation.UpdateType.RESPONSE), command.updates());
        assertSame(response, command.lastRelated);

        // A response for no stored command goes nowhere.
        RecordingOperation stray = new RecordingOperation(new OALOperation.State(core, source, core.createOperationID()));
        core.process(stray);
        assertTrue(stray.updates().isEmpty());
    }

    @Test
    public void aLocalCommandTimesOutFromItsSchedule() throws Exception {
        // A timeout of 300 is meant to fire well within the 5-second wait, since update counts
        // down the latch on TIMEOUT.
        RecordingOperation op = new RecordingOperation(new OALOperation.State(core, source, core.createOperationID(), 300));
        core.process(op);

        assertTrue(op.timedOut.await(5, TimeUnit.SECONDS));
    }

    private OALOperation.State remoteState(OperationID opid, int retries, boolean isCancelled) {
        // Builds the state of an operation from elsewhere with a given retry count and cancelled
        // flag; every use passes the same values for the other arguments.
        return new OALOperation.State(core, source, opid, 0, retries, 30000, OALOperation.State.RequiredSecurity.NONE, false, isCancelled);
    }

    /**
     * Builds a mutable list so assertEquals compares it element by element with the copy from
     * updates().
     */
    private static List<OALOperation.UpdateType> list(OALOperation.UpdateType... types) {
        List<OALOperation.UpdateType> result = new ArrayList<OALOperation.UpdateType>();
        for (OALOperation.UpdateType type : types)
            result.add(type);
        return result;
    }

    /**
     * Records the updates the core sends; it routes nowhere.
     */
    private static final class RecordingOperation extends OALOperation {
        /**
         * Written by update under the object's lock and read only through the copying updates().
         */
        private final List<UpdateType> updates = new ArrayList<UpdateType>();
        private final CountDownLatch timedOut = new CountDownLatch(1);
        /**
         * Volatile, so the test thread sees the last related operation written by update.
         */
        private volatile DOFOperation lastRelated;

        RecordingOperation(OALOperation.State state) {
            // Only the state is given; the other arguments are null because these operations are
            // never routed.
            super(null, state, null, null);
        }

        synchronized List<UpdateType> updates() {
            // Returns a copy, so the test compares a snapshot that later updates cannot change.
            return new ArrayList<UpdateType>(updates);
        }

        @Override
        public synchronized void update(UpdateType updateType, DOFOperation related) {
            updates.add(updateType);
            lastRelated = related;
            // Only TIMEOUT releases the latch that aLocalCommandTimesOutFromItsSchedule waits on.
            if (updateType == UpdateType.TIMEOUT)
                timedOut.countDown();
        }

        /**
         * The process overloads do nothing, so routing by the core leaves no trace and only update
         * calls are recorded.
         */
        @Override
        public void process(OALChannel source) {
        }

        @Override
        public void process(OALSystem source) {
        }

        @Override
        public void process(OALAuthenticator source) {
        }

        @Override
        public void process(OALObject object) {
        }
    }
}
