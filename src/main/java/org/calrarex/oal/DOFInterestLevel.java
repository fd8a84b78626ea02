package org.calrarex.oal;

/**
 * Level of interest.
 */
public enum DOFInterestLevel {
    /**
     * Declaration order fixes ordinal() and compareTo(), so reordering changes both.
     */
    WATCH,

    ACTIVATE,

    CONNECT
}
