package org.calrarex.internal.protocol.sgmp;

import org.calrarex.oal.DOFImmutable;

/**
 * Holds the timing parameters of the group management routines reflected in {@link SGMP}: {@code T_min},
 * {@code T_max} and the heartbeat timing {@code T_hb}.
 *
 */
public final class Timing implements DOFImmutable {

    /**
     * Conversion constants; the timing fields below are stored as given, with no range checks.
     */
    static final int MILLISECONDS_PER_MINUTE = 60000;
    static final int MILLISECONDS_PER_SECOND = 1000;

    /**
     * {@code T_min}
     */
    private final int t_min;

    /**
     * {@code T_max}
     */
    private final int t_max;

    /**
     * {@code T_hb}
     */
    private final int t_hb;

    /**
     * Sets all timings to zero.
     */
    public Timing() {
        // All three values are zero.
        this(0, 0, 0);
    }

    /**
     * Creates timings with the given values.
     *
     * @param t_min the {@code T_min} value.
     * @param t_max the {@code T_max} value.
     * @param t_hb the {@code T_hb} value.
     */
    public Timing(final int t_min, final int t_max, final int t_hb) {
        this.t_min = t_min;
        this.t_max = t_max;
        this.t_hb = t_hb;
    }

    public int getTMin() {
        return t_min;
    }

    public int getTMax() {
        return t_max;
    }

    /**
     * StateMachine passes half of this value, by integer division, as a new member's random
     * request delay.
     */
    public int getTHb() {
        return t_hb;
    }

}
