/*
 * Tests DefaultCCM by running two keyed instances as initiator and responder. The helpers seal and
 * unseal copy the call order of DefaultEPP to build the wire form (EPP header, mode header, sealed
 * payload) and to take it apart again. The tests cover round trips in both directions, refusal of
 * tampered bytes, authenticate-only mode, dropping of an old key period, and the CCM primitive
 * against fixed known-answer vectors.
 */
package org.calrarex.internal.protocol.security.mode.ccm;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.Arrays;

import org.calrarex.internal.protocol.EPSException;
import org.calrarex.internal.protocol.PacketData;
import org.calrarex.internal.protocol.security.AESCipher;
import org.calrarex.internal.util.BufferedPacket;
import org.calrarex.oal.security.DOFCipher;
import org.calrarex.oal.security.DOFSecurityException;
import org.junit.Before;
import org.junit.Test;

public class DefaultCCMTest {

    /**
     * Mark slot that records where the app id begins in the packet.
     */
    private static final int MARK_APPID = BufferedPacket.getMark();
    /** Stand-in for the EPP header bytes put in front of the mode header. */
    private static final byte[] EPP_HEADER = { 0x42, (byte) 0x81 };
    private static final byte[] PAYLOAD = "app id + operation bytes".getBytes();

    private DefaultCCM initiator;
    private DefaultCCM responder;

    @Before
    public void keyBothEnds() throws Exception {
        // Both ends use AES with a 256-bit strength and get the same 32-byte key.
        initiator = new DefaultCCM(DOFCipher.Algorithm.AES, DOFCipher.Strength._256, 4, true);
        responder = new DefaultCCM(DOFCipher.Algorithm.AES, DOFCipher.Strength._256, 4, true);
        byte[] key = new byte[32];
        Arrays.fill(key, (byte) 7);
        // As in a key request: the responder makes the key state, the initiator adopts it.
        byte[] state = responder.setKey(key);
        initiator.setKey(key, state, false);
        initiator.promoteKey(state, (short) 0);
        responder.promoteKey(state, (short) 5);
    }

    /** Seals the way DefaultEPP.send does and returns the bytes on the wire. */
    private static byte[] seal(DefaultCCM mode, byte[] payload) throws Exception {
        PacketData pd = new PacketData((org.calrarex.internal.core.OALOperation.State) null);
        pd.raw.putByteArray(payload);
        // The mark records the app id's place, so seal can split the packet there after the
        // headers are in front.
        pd.raw.setMark(MARK_APPID, 0);
        mode.send(pd);
        pd.raw.putByteArray(EPP_HEADER);
        mode.seal(pd, pd.raw.getMark(MARK_APPID));
        return pd.raw.readPacket();
    }

    /** Unseals the way DefaultEPP.recv does and returns the bytes from the app id on. */
    private static byte[] unseal(DefaultCCM mode, byte[] wire) throws Exception {
        PacketData pd = new PacketData((org.calrarex.internal.core.OALOperation.State) null);
        pd.raw = new BufferedPacket(wire.clone(), 0, wire.length);
        // recv must see the mode header first, so the EPP header is removed before it.
        pd.raw.removeFromFront(EPP_HEADER.length);
        mode.recv(pd);
        // The offset counts the bytes taken so far, the EPP header and what recv consumed: 2 + 9 =
        // 11 for the packets these tests seal.
        int offset = wire.length - pd.raw.length();
        // The header bytes are put back so unseal can check them together with the payload; they
        // are removed again so only the part from the app id on is returned.
        pd.raw.addToFront(offset);
        mode.unseal(pd, offset);
        pd.raw.removeFromFront(offset);
        return pd.raw.readPacket();
    }

    @Test
    public void sealedPacketIsEncryptedAndOpensAtThePeer() throws Exception {
        byte[] wire = seal(initiator, PAYLOAD);
        // With a 2-byte EPP header and a 24-byte payload this is 2 + 9 + 24 + 4 = 39 bytes.
        assertEquals(EPP_HEADER.length + 9 + PAYLOAD.length + 4, wire.length);
        // Encryption must hide the payload, so its bytes appear nowhere in the wire form.
        assertTrue(indexOf(wire, PAYLOAD) < 0);
        assertArrayEquals(PAYLOAD, unseal(responder, wire));
        assertArrayEquals(PAYLOAD, unseal(initiator, seal(responder, PAYLOAD)));
    }

    @Test
    public void tamperedPacketIsRefused() throws Exception {
        byte[] wire = seal(initiator, PAYLOAD);
        // A changed payload byte, and a changed byte of the authenticated header.
        for (int i : new int[] { wire.length - 6, 0 }) {
            byte[] bad = wire.clone();
            bad[i] ^= 1;
            try {
                unseal(responder, bad);
                fail("tampered byte " + i + " accepted");
            } catch (DOFSecurityException expected) {
                assertEquals(400, expected.getErrorCode());
            }
        }
    }

    @Test
    public void authenticateOnlyLeavesPayloadInClearButChecksIt() throws Exception {
        initiator.setEncrypt(false);
        responder.setEncrypt(false);
        byte[] wire = seal(initiator, PAYLOAD);
        // Without encryption the payload stays readable on the wire, yet changing byte 33 still
        // fails the check.
        assertTrue(indexOf(wire, PAYLOAD) >= 0);
        assertArrayEquals(PAYLOAD, unseal(responder, wire));
        wire[wire.length - 6] ^= 1;
        try {
            unseal(responder, wire);
            fail("tampered packet accepted");
        } catch (DOFSecurityException expected) {
        }
    }

    @Test
    public void oldKeyIsDroppedWhenPromotedWithoutDelay() throws Exception {
        byte[] oldWire = seal(initiator, PAYLOAD);
        byte[] key2 = new byte[32];
        Arrays.fill(key2, (byte) 9);
        byte[] state = responder.setKey(key2);
        // The second key's state carries key period 1.
        assertEquals(1, state[0]);
        initiator.setKey(key2, state, false);
        responder.promoteKey(state, (short) 0);
        assertEquals(1, responder.getCurrentKeyPeriod());
        // Promoting with delay 0 expires period 0 at once. The packet sealed earlier under it is
        // then refused with EPSException rather than a security exception.
        assertTrue(responder.isPeriodExpired((byte) 0));
        try {
            unseal(responder, oldWire);
            fail("packet of a dropped key accepted");
        } catch (EPSException expected) {
        }
        // New packets open at the responder only once the initiator has promoted the key too.
        initiator.promoteKey(state, (short) 0);
        assertArrayEquals(PAYLOAD, unseal(responder, seal(initiator, PAYLOAD)));
    }

    @Test
    public void nistSp800_38cExamples() throws Exception {
        DOFCipher aes = new AESCipher(hex("404142434445464748494a4b4c4d4e4f"));
        // Example 1
        byte[] n = hex("10111213141516");
        byte[] a = hex("0001020304050607");
        byte[] p = hex("20212223");
        // The second argument is the tag length in bytes. Here 4 plaintext bytes give 8 ciphertext
        // bytes, and in the second vector 16 give 22 with a tag length of 6.
        byte[] c = CCM.encrypt(aes, 4, n, a, 0, a.length, p, 0, p.length);
        assertArrayEquals(hex("7162015b4dac255d"), c);
        assertArrayEquals(p, CCM.decrypt(aes, 4, n, a, 0, a.length, c, 0, c.length));
        // Example 2
        n = hex("1011121314151617");
        a = hex("000102030405060708090a0b0c0d0e0f");
        p = hex("202122232425262728292a2b2c2d2e2f");
        c = CCM.encrypt(aes, 6, n, a, 0, a.length, p, 0, p.length);
        assertArrayEquals(hex("d2a1f0e051ea5f62081a7792073d593d1fc64fbfaccd"), c);
    }

    private static int indexOf(byte[] data, byte[] part) {
        // Plain search for a sub-array that returns -1 when it is absent.
        for (int i = 0; i + part.length <= data.length; i++) {
            if (Arrays.equals(Arrays.copyOfRange(data, i, i + part.length), part)) {
                return i;
            }
        }
        return -1;
    }

    private static byte[] hex(String s) {
        // Reads two hex digits per byte; an odd trailing digit is ignored.
        byte[] b = new byte[s.length() / 2];
        for (int i = 0; i < b.length; i++) {
            b[i] = (byte) Integer.parseInt(s.substring(2 * i, 2 * i + 2), 16);
        }
        return b;
    }
}
