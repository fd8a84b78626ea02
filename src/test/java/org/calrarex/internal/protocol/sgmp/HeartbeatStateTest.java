/*
 * Checks when HeartbeatState reports a missing heartbeat, using a DefaultSGMP whose Timing sets
 * only the heartbeat period, and probing with explicit millisecond times read from
 * OALCore.currentTimeMillis.
 */
package org.calrarex.internal.protocol.sgmp;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.calrarex.internal.core.OALCore;
import org.junit.Test;

/**
 * A member's heartbeat counts as missing after two heartbeat periods of silence; without a known heartbeat
 * period nothing is ever missing.
 */
public class HeartbeatStateTest {
    /**
     * In milliseconds, so two periods are 2000 ms.
     */
    private static final int T_HB = 1000;

    private static HeartbeatState newState(int t_hb) {
        DefaultSGMP sgmp = new DefaultSGMP();
        // t_hb fills the third Timing argument and the other two are zero; passing 0 gives the
        // no-period case.
        sgmp.timing = new Timing(0, 0, t_hb);
        return new HeartbeatState(sgmp);
    }

    @Test
    public void heartbeatMissingAfterTwoPeriods() {
        HeartbeatState state = newState(T_HB);
        // Reading the clock before and after the reset bounds the unknown receive time: before +
        // 2000 cannot be past the threshold, and after + 2001 must be.
        long before = OALCore.currentTimeMillis();
        state.resetLastReceive();
        long after = OALCore.currentTimeMillis();

        assertFalse(state.isMissingHeartbeat(before + 2 * T_HB));
        assertTrue(state.isMissingHeartbeat(after + 2 * T_HB + 1));
    }

    @Test
    public void receivingAHeartbeatRestartsTheCount() {
        HeartbeatState state = newState(T_HB);
        long now = OALCore.currentTimeMillis();
        // With no receive recorded yet, a probe three periods ahead already counts as missing.
        assertTrue(state.isMissingHeartbeat(now + 3 * T_HB));

        state.resetLastReceive();
        assertFalse(state.isMissingHeartbeat(OALCore.currentTimeMillis() + T_HB));
    }

    @Test
    public void nothingMissingWithoutHeartbeatPeriod() {
        HeartbeatState state = newState(0);
        long now = OALCore.currentTimeMillis();

        assertFalse(state.isMissingHeartbeat(now + 1000000));
        assertFalse(state.isMissingManager(now + 1000000));
    }
}
