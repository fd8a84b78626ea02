package org.calrarex.internal.protocol.sgmp;

import org.calrarex.internal.protocol.security.EncryptionUtil;
import org.calrarex.internal.protocol.SecurityModeLayer;
import org.calrarex.internal.protocol.security.mode.ccm.CCM;
import org.calrarex.internal.protocol.security.mode.ccm.DefaultCCM;
import org.calrarex.oal.DOF;
import org.calrarex.oal.security.DOFSecurityException;

/**
 * The security mode of a group together with its key material: the mode's application ID, the
 * group key last made or received, and the key state (key period) under which that key was
 * installed in the mode. DefaultSGMP keeps one for the group and, on a unicast manager, one for the
 * mode copy its point connections use.
 * <p>
 * Callers hold the sgmp monitor while they change it.
 */
final class ModeInfo {
    /** Length of a group key when the mode does not name its cipher strength. */
    private static final int DEFAULT_KEY_LENGTH = 32;

    private final DefaultSGMP sgmp;

    private SecurityModeLayer mode;
    private short modeAppID;
    private byte[] groupKey;
    private byte[] keyState;
    /** A mode configuration to adopt at the next promotion, or null. */
    private byte[] futureModeCfgBlock;

    ModeInfo(DefaultSGMP sgmp) {
        this.sgmp = sgmp;
    }

    SecurityModeLayer getMode() {
        return mode;
    }

    void setMode(SecurityModeLayer mode) {
        this.mode = mode;
    }

    short getModeAppID() {
        return modeAppID;
    }

    void setModeAppID(short modeAppID) {
        this.modeAppID = modeAppID;
    }

    /**
     * @return the group key last made by setGroupKey or saved, or null.
     */
    byte[] getGroupKey() {
        return groupKey;
    }

    /**
     * Makes a new random group key, as long as the mode's cipher key. It is not installed in the
     * mode until it is saved.
     */
    void setGroupKey() {
        int length = DEFAULT_KEY_LENGTH;
        if (mode instanceof CCM) {
            switch (((CCM) mode).getStrength()) {
                case _128:
                    length = 16;
                    break;
                case _192:
                    length = 24;
                    break;
                default:
                    length = 32;
                    break;
            }
        }
        byte[] key = new byte[length];
        EncryptionUtil.getRandom().nextBytes(key);
        this.groupKey = key;
    }

    /**
     * @return the key state of the key saved last, or null when none was saved.
     */
    byte[] getKeyState() {
        return keyState;
    }

    void setKeyState(byte[] keyState) {
        this.keyState = keyState;
    }

    /**
     * The manager saves its group key: one is made first when there is none.
     */
    void saveGroupKey() {
        if (groupKey == null) {
            setGroupKey();
        }
        saveGroupKey(groupKey);
    }

    /**
     * The manager installs the key in the mode's next key period; the key state of that period is
     * kept for the rekey that announces it and for the promotion. The key lasts the group's
     * T_min. Without a mode nothing is installed.
     */
    void saveGroupKey(byte[] key) {
        this.groupKey = key;
        if (mode == null || key == null) {
            return;
        }
        if (mode instanceof DefaultCCM) {
            ((DefaultCCM) mode).setKeyLifetime(sgmp.timing.getTMin());
        }
        try {
            this.keyState = mode.setKey(key);
        } catch (DOFSecurityException e) {
            this.keyState = null;
            if (DOF.Log.isLogError()) {
                sgmp.logMessage(DOF.Log.Level.ERROR, "Failed to save group key: " + e.getMessage());
            }
        }
    }

    /**
     * A member installs a key it received, in the key period the manager named. A key received
     * over multicast waits for the scheduled promotion, as every member promotes together; one
     * received point-to-point is put in use at once, as the point manager does with its copy.
     */
    void saveGroupKey(byte[] key, byte[] keyState, boolean isReceivedMulticast) {
        this.groupKey = key;
        this.keyState = keyState;
        if (mode == null || key == null || keyState == null) {
            return;
        }
        try {
            mode.setKey(key, keyState, false);
            if (!isReceivedMulticast) {
                // As a unicast member's promotion does (PromotionState), the old key stays
                // receivable: the manager sends with it until it promotes the new key itself.
                mode.promoteKey(keyState, (short) -1);
            }
        } catch (DOFSecurityException e) {
            this.keyState = null;
            if (DOF.Log.isLogError()) {
                sgmp.logMessage(DOF.Log.Level.ERROR, "Failed to save received group key: " + e.getMessage());
            }
        }
    }

    /**
     * Keeps a mode configuration that the current mode can be updated to; it is applied at the
     * next promotion.
     */
    void setFutureModeCfgBlock(byte[] modeCfgBlock) {
        this.futureModeCfgBlock = modeCfgBlock;
    }

    /**
     * Applies a pending mode configuration, if any.
     *
     * @return false when the mode could not be updated, true otherwise.
     */
    boolean updateMode() {
        final byte[] block = futureModeCfgBlock;
        if (block == null || mode == null) {
            return true;
        }
        futureModeCfgBlock = null;
        try {
            mode.update(block);
        } catch (DOFSecurityException e) {
            if (DOF.Log.isLogError()) {
                sgmp.logMessage(DOF.Log.Level.ERROR, "Failed to update security mode: " + e.getMessage());
            }
            return false;
        }
        return true;
    }

    @Override
    public String toString() {
        return "ModeInfo{mode=" + mode + ", appID=" + modeAppID + ", keyState=" +
                (keyState == null ? "null" : java.util.Arrays.toString(keyState)) +
                (futureModeCfgBlock != null ? ", update pending" : "") + '}';
    }
}
