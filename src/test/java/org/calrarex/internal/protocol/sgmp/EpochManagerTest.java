package org.calrarex.internal.protocol.sgmp;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Epochs compare by their low 16 bits, so the count goes on being new past 32767.
 */
public class EpochManagerTest {

    @Test
    public void nextEpochPastTheSignedShortLimitIsNew() {
        EpochManager epochs = new EpochManager(new DefaultSGMP());
        epochs.setEpoch(32767);
        assertTrue(epochs.isNewEpoch(32768));
        assertFalse(epochs.isNewEpoch(32766));
    }
}
