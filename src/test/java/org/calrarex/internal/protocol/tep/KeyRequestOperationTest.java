/*
 * Marshals a KeyRequestOperation built as a confirm, with the true flag, against a DefaultCCM that
 * holds an active key and a pending one. It then runs the post-send runnable the marshal left in
 * the PacketData and checks that the pending key became current. The core and DOF made before each
 * test give the operation and its State a core, and both are destroyed after it.
 */
package org.calrarex.internal.protocol.tep;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertNotNull;

import java.util.Arrays;

import org.calrarex.internal.core.OALCore;
import org.calrarex.internal.core.OALOperation;
import org.calrarex.internal.protocol.PacketData;
import org.calrarex.internal.protocol.security.mode.ccm.DefaultCCM;
import org.calrarex.internal.util.BufferedPacket;
import org.calrarex.oal.DOF;
import org.calrarex.oal.DOFMarshalContext;
import org.calrarex.oal.security.DOFCipher;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * The initiator's confirm of a rekey puts the new session key in use once the confirm is sent.
 */
public class KeyRequestOperationTest {

    private DOF dof;
    private OALCore core;

    @Before
    public void createCore() {
        dof = new DOF(new DOF.Config.Builder().setName("kro-test").build());
        core = new OALCore(dof, new DOF.Config.Builder().setName("kro-test-core").build());
    }

    @After
    public void destroyCore() {
        core.destroy();
        dof.destroy();
    }

    private static byte[] key(int fill) {
        byte[] key = new byte[32];
        Arrays.fill(key, (byte) fill);
        return key;
    }

    @Test
    public void aRekeyConfirmPromotesTheNewKeyOnceSent() throws Exception {
        DefaultCCM mode = new DefaultCCM(DOFCipher.Algorithm.AES, DOFCipher.Strength._256, 4, true);
        // Key 1 is set and promoted at once, so it is current; key 2 is only set, so its state
        // stays pending until something promotes it.
        mode.promoteKey(mode.setKey(key(1)), (short) 0);
        byte[] newKeyState = mode.setKey(key(2));

        KeyRequestOperation confirm = new KeyRequestOperation(core,
                new OALOperation.State(core, OALOperation.State.Type.COMMAND), null, mode, newKeyState,
                new byte[32], true, null);
        // With no State, this PacketData just collects what the marshal attaches, including the
        // runnable meant to follow the send.
        PacketData pd = new PacketData((OALOperation.State) null);
        confirm.marshal(DOFMarshalContext.COMMAND, pd, new BufferedPacket());
        assertNotNull("no key promotion follows the send", pd.getPostSendRunnable());
        // Running it by hand acts as the completed send.
        pd.getPostSendRunnable().run();

        assertArrayEquals(newKeyState, mode.getState(true));
    }
}
