package org.calrarex.internal.protocol.sgmp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.calrarex.internal.protocol.security.mode.ccm.DefaultCCM;
import org.calrarex.oal.security.DOFCipher;
import org.junit.Test;

/**
 * A group key received point-to-point is put in use at once while the previous one stays
 * receivable (the hub still sends with it until it promotes); one received over multicast waits
 * for the promotion. A manager's key is due at once until it uses a key of its own, which lasts the
 * group's T_min.
 */
public class ModeInfoTest {

    private static byte[] key(int fill) {
        byte[] key = new byte[32];
        java.util.Arrays.fill(key, (byte) fill);
        return key;
    }

    private static ModeInfo withMode(DefaultCCM mode) {
        ModeInfo info = new ModeInfo(new DefaultSGMP());
        info.setMode(mode);
        return info;
    }

    @Test
    public void pointKeyIsUsedAtOnceAndTheOldOneStillReceived() throws Exception {
        DefaultCCM mode = new DefaultCCM(DOFCipher.Algorithm.AES, DOFCipher.Strength._256, 4, true);
        ModeInfo info = withMode(mode);
        info.saveGroupKey(key(1), new byte[] { 0 }, false);
        info.saveGroupKey(key(2), new byte[] { 1 }, false);

        assertEquals(1, mode.getCurrentKeyPeriod());
        assertArrayEquals(key(2), mode.getKey(true));
        assertFalse(mode.isPeriodExpired((byte) 0));
    }

    @Test
    public void multicastKeyWaitsForThePromotion() throws Exception {
        DefaultCCM mode = new DefaultCCM(DOFCipher.Algorithm.AES, DOFCipher.Strength._256, 4, true);
        ModeInfo info = withMode(mode);
        info.saveGroupKey(key(1), new byte[] { 0 }, false);
        info.saveGroupKey(key(2), new byte[] { 1 }, true);

        assertEquals(0, mode.getCurrentKeyPeriod());
        assertArrayEquals(key(2), mode.getKey(false));
    }

    @Test
    public void managerKeyLastsTheGroupTMinOnceTheManagerUsesItsOwn() throws Exception {
        DefaultCCM mode = new DefaultCCM(DOFCipher.Algorithm.AES, DOFCipher.Strength._256, 4, true);
        DefaultSGMP sgmp = new DefaultSGMP();
        sgmp.timing = new Timing(60000, 120000, 1000);
        ModeInfo info = new ModeInfo(sgmp);
        info.setMode(mode);
        info.saveGroupKey(key(1), new byte[] { 0 }, false);
        mode.setOwnKeyState(true);
        assertEquals(0, mode.getStateTimeExpiration());

        info.saveGroupKey(key(3));
        mode.promoteKey(info.getKeyState(), (short) 0);
        mode.setManagerReady(true);
        assertTrue(mode.getStateTimeExpiration() > 50000);
        assertTrue(mode.getStateTimeExpiration() <= 60000);
    }
}
