/*
 * Holds the current epoch and the last epoch announced to the group, and reads and writes each one
 * under sgmp.monitor. isNewEpoch compares epochs as 16-bit values with wraparound, so the counter
 * can roll over.
 */
package org.calrarex.internal.protocol.sgmp;

final class EpochManager {
    static final int UNINITIALIZED_EPOCH = -1;

    private final DefaultSGMP sgmp;

    private int notifiedEpoch = UNINITIALIZED_EPOCH;
    private int epoch = UNINITIALIZED_EPOCH;

    EpochManager(DefaultSGMP defaultSGMP) {
        sgmp = defaultSGMP;
    }

    int getNotifiedEpoch() {
        synchronized (sgmp.monitor) {
            return notifiedEpoch;
        }
    }

    void setNotifiedEpoch(int notifiedEpoch) {
        synchronized (sgmp.monitor) {
            this.notifiedEpoch = notifiedEpoch;
        }
    }

    int getEpoch() {
        synchronized (sgmp.monitor) {
            return epoch;
        }
    }

    void setEpoch(int epoch) {
        synchronized (sgmp.monitor) {
            this.epoch = epoch;
        }
    }

    boolean isNewEpoch(int epoch) {
        synchronized (sgmp.monitor) {
            // For example, with 65534 stored and 1 arriving, (short)1 - (short)65534 = 1 - (-2) =
            // 3, so the epoch is new. An equal epoch gives 0 and is not new. Any epoch counts as
            // new while none is stored.
            return this.epoch == UNINITIALIZED_EPOCH || (short) ((short) epoch - (short) this.epoch) > 0;
        }
    }

}
