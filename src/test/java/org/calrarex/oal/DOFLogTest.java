/*
 * Checks DOF.Log level filtering by capturing java.util.logging records. Before each test a
 * handler is added to the org.calrarex logger and parent handlers are turned off; after it the
 * handler is removed and the saved parent setting is restored. The test sets WARN, logs at four
 * levels and expects only the WARN and ERROR records, with tag, text, level and cause kept.
 */
package org.calrarex.oal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * DOF.Log passes the messages at or above its level and drops those below.
 */
public class DOFLogTest {

    private final List<LogRecord> records = new ArrayList<LogRecord>();
    private final Handler handler = new Handler() {
        @Override
        public void publish(LogRecord record) {
            // Records are added under the list's own lock, because publish can be called from any
            // thread that logs.
            synchronized (records) {
                records.add(record);
            }
        }

        @Override
        public void flush() {
        }

        @Override
        public void close() {
        }
    };
    private Logger logger;
    /**
     * Saved before the setup changes it, so release can put it back.
     */
    private boolean usedParentHandlers;

    @Before
    public void captureTheLibraryLogger() {
        logger = Logger.getLogger("org.calrarex");
        // With ALL on the handler, only DOF.Log's own level decides what is dropped.
        handler.setLevel(Level.ALL);
        logger.addHandler(handler);
        // The records go to this handler only, not to the console.
        usedParentHandlers = logger.getUseParentHandlers();
        logger.setUseParentHandlers(false);
    }

    @After
    public void release() {
        logger.removeHandler(handler);
        logger.setUseParentHandlers(usedParentHandlers);
    }

    @Test
    public void messagesBelowTheLevelAreDropped() {
        // The level is set through a static call and is not reset after the test.
        DOF.Log.setLevel(DOF.Log.Level.WARN);

        DOF.Log.message("log-test", DOF.Log.Level.TRACE, "trace text");
        DOF.Log.message("log-test", DOF.Log.Level.DEBUG, "debug text");
        DOF.Log.message("log-test", DOF.Log.Level.WARN, "warn text");
        // This form has no tag but a Throwable, which the record must keep as its thrown cause.
        DOF.Log.message(DOF.Log.Level.ERROR, "error text", new IllegalStateException("cause"));

        assertEquals(2, records.size());
        assertTrue(records.get(0).getMessage().contains("log-test"));
        assertTrue(records.get(0).getMessage().contains("warn text"));
        // WARN is recorded at the java.util.logging WARNING level.
        assertEquals(Level.WARNING, records.get(0).getLevel());
        assertTrue(records.get(1).getMessage().contains("error text"));
        assertEquals("cause", records.get(1).getThrown().getMessage());
    }
}
