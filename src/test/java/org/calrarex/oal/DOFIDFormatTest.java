/*
 * Checks that object IDs and interface IDs parse to equal values from the bracketed text form,
 * from raw bytes and from braced hex text, that equals and hashCode agree across these forms, and
 * that both kinds survive a write and read through a BufferedPacket. Malformed text, too-long data
 * or values, a repeated attribute type and a truncated packet must each raise the exception its
 * test catches. Each test builds its own IDs and shares no state with the others.
 */
package org.calrarex.oal;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.Arrays;

import org.calrarex.internal.util.BufferedPacket;
import org.junit.Test;

/**
 * Object and interface IDs in the standard text form and in binary form.
 */
public class DOFIDFormatTest {

    @Test
    public void idsFromTextAndFromBytesAreEqual() throws Exception {
        // Object ID: class 3, ASCII data, one ASCII attribute, one hex attribute and one nested ID.
        DOFObjectID nested = DOFObjectID.create(128, new byte[] { 1, 2 });
        // Built from its parts so the text form parsed next can be checked against it; attribute
        // type 5 carries the nested ID's bytes, which the text form writes as a bracketed ID
        // inside the attribute list.
        DOFObjectID built = DOFObjectID.create(3, DOFUtil.asciiStringToBytes("a(b"), Arrays.asList(
                DOFObjectID.Attribute.create((byte) 1, DOFUtil.asciiStringToBytes("x|y")),
                DOFObjectID.Attribute.create((byte) 2, new byte[] { 0x0A, (byte) 0xFF }),
                DOFObjectID.Attribute.create((byte) 5, nested.getBytes())));
        // A backslash keeps a character that would otherwise end a field: \( stays in the data and
        // \| stays in the first attribute's value. Braces mark hex, so {2} is attribute type 2 and
        // {0AFF} its two value bytes.
        DOFObjectID fromText = DOFObjectID.create("[3:a\\(b(1:x\\|y|{2}:{0AFF}|5:[128:{0102}])]");
        // Equality is checked in both directions so that an equals holding one way only would
        // fail.
        assertEquals(built, fromText);
        assertEquals(fromText, built);
        assertEquals(built.hashCode(), fromText.hashCode());

        // Parsing the binary form must give back an equal ID whose bytes match byte for byte.
        DOFObjectID fromBytes = DOFObjectID.create(built.getBytes());
        assertEquals(built, fromBytes);
        assertEquals(fromBytes, built);
        assertArrayEquals(built.getBytes(), fromBytes.getBytes());
        // Braced hex text of the ID's bytes is a third input form that must parse to the same ID.
        assertEquals(built, DOFObjectID.create("{" + DOFUtil.bytesToHexString(built.getBytes()) + "}"));
        assertEquals(built, DOFObjectID.create(built.toString()));
        assertTrue(built.isUnicast());
        assertTrue(built.hasAttribute((byte) 2));
        // getBase keeps the class and data and drops the attributes, which is what the
        // two-argument create builds.
        assertEquals(built.getBase(), DOFObjectID.create(3, DOFUtil.asciiStringToBytes("a(b")));
        // matchesAtLeast is not symmetric: the full ID matches its base, but the base does not
        // match the full ID with its attributes.
        assertTrue(fromText.matchesAtLeast(built.getBase()));
        assertFalse(built.getBase().matchesAtLeast(fromText));

        // Attribute order does not matter.
        assertEquals(DOFObjectID.create("[3:k(1:a|2:b)]"), DOFObjectID.create("[3:k(2:b|1:a)]"));
        // Parsing the broadcast text returns the shared BROADCAST instance itself, not just an
        // equal object.
        assertSame(DOFObjectID.BROADCAST, DOFObjectID.create("[0:]"));
        // The bytes of BROADCAST parse to a value equal to DOMAIN_BROADCAST.
        assertEquals(DOFObjectID.DOMAIN_BROADCAST, DOFObjectID.create(DOFObjectID.BROADCAST.getBytes()));

        // Interface ID: "[1:{FF}]", "[1:255]", its bytes and its hex text all give registry 1, id 255.
        DOFInterfaceID iid = DOFInterfaceID.create((byte) 1, 255L);
        // The hex id {FF} and the decimal id 255 both give registry 1, id 255.
        assertEquals(iid, DOFInterfaceID.create("[1:{FF}]"));
        assertEquals(DOFInterfaceID.create("[1:255]"), iid);
        assertEquals(iid, DOFInterfaceID.create(iid.getBytes()));
        assertEquals(iid, DOFInterfaceID.create("{" + DOFUtil.bytesToHexString(iid.getBytes()) + "}"));
        assertEquals(iid, DOFInterfaceID.create(iid.toString()));
        // Registry 63 with four FF bytes is accepted; registry 64 and the five-byte id {100000000}
        // are refused in the next test.
        DOFInterfaceID large = DOFInterfaceID.create("[63:{FFFFFFFF}]");
        assertEquals(large, DOFInterfaceID.create(large.getBytes()));
        // In binary form this ID takes five bytes.
        assertEquals(5, large.getByteLength());
        assertEquals(63, large.getRegistry());
        assertFalse(large.isWildcard());

        // Both binary forms travel through a packet and come back equal.
        BufferedPacket packet = new BufferedPacket();
        packet.putOID(built);
        packet.putIID(large);
        // readPacket returns the bytes written so far, and the second packet wraps them from
        // offset 0 for their full length.
        byte[] wire = packet.readPacket();
        BufferedPacket in = new BufferedPacket(wire, 0, wire.length);
        assertEquals(large, in.getIID());
        assertEquals(built, in.getOID());
        // Nothing may be left after the two reads, so the writes added no extra bytes.
        assertEquals(0, in.length());
    }

    /**
     * Passes only when create throws IllegalArgumentException; a successful parse reaches fail,
     * and any other exception escapes and fails the test.
     */
    private static void assertOIDRefused(String text) {
        try {
            DOFObjectID.create(text);
            fail("accepted " + text);
        } catch (IllegalArgumentException expected) {
        }
    }

    /**
     * Same check as assertOIDRefused, for interface ID text.
     */
    private static void assertIIDRefused(String text) {
        try {
            DOFInterfaceID.create(text);
            fail("accepted " + text);
        } catch (IllegalArgumentException expected) {
        }
    }

    @Test
    public void malformedTextIsRefused() {
        // Null must be refused with IllegalArgumentException like any other bad text.
        assertOIDRefused(null);
        assertOIDRefused("");
        // A missing opening bracket, a missing colon and a missing closing bracket are each
        // refused.
        assertOIDRefused("3:abc");
        assertOIDRefused("[3abc]");
        assertOIDRefused("[3:abc");
        // A negative class and a class given as too large a hex number are refused.
        assertOIDRefused("[-3:abc]");
        assertOIDRefused("[{40000000}:abc]");
        // A non-hex digit and an odd count of hex digits are refused.
        assertOIDRefused("[3:{0G}]");
        assertOIDRefused("[3:{ABC}]");
        // A backslash before an ordinary character such as c is refused.
        assertOIDRefused("[3:ab\\c]");
        // Attribute type 128 is refused, although class 128 was accepted for the nested ID in the
        // first test.
        assertOIDRefused("[3:abc(128:x)]");
        assertOIDRefused("[3:abc(1x)]");
        // Two attributes of the same type are refused here, as the builder refuses them in the
        // next test.
        assertOIDRefused("[3:abc(1:x|1:y)]");
        // Hex form: a truncated ID, and bytes after a complete ID.
        assertOIDRefused("{03 05 01}");
        assertOIDRefused("{03 00 01}");

        // The interface ID text checks mirror those above: null, missing brackets or colon,
        // registry 64, an id wider than four bytes and bad hex forms.
        assertIIDRefused(null);
        assertIIDRefused("1:255");
        assertIIDRefused("[64:1]");
        assertIIDRefused("[1:{100000000}]");
        assertIIDRefused("[1 255]");
        assertIIDRefused("[1:255");
        assertIIDRefused("{C1 00}");
        assertIIDRefused("{41 00}");
        assertIIDRefused("{01 05 06}");
    }

    @Test
    public void outOfRangePartsAreRefused() {
        try {
            // Data of 128 bytes is refused; the IDs above carry only a few.
            DOFObjectID.create(1, new byte[128]);
            fail("128 data bytes accepted");
        } catch (IllegalArgumentException expected) {
        }
        try {
            // An attribute value of 256 bytes is refused.
            DOFObjectID.Attribute.create((byte) 1, new byte[256]);
            fail("256 value bytes accepted");
        } catch (IllegalArgumentException expected) {
        }
        try {
            // The base ID already has an attribute of type 1, so adding another of type 1 must
            // fail.
            DOFObjectID.create(DOFObjectID.create("[3:a(1:x)]"), DOFObjectID.Attribute.create((byte) 1, new byte[0]));
            fail("second attribute of one type accepted");
        } catch (IllegalArgumentException expected) {
        }
        // A packet read, unlike text parsing, reports the truncated interface ID with
        // DOFMarshalException.
        BufferedPacket truncated = new BufferedPacket(new byte[] { 0x41, 0x00 }, 0, 2);
        try {
            truncated.getIID();
            fail("truncated interface ID read");
        } catch (DOFMarshalException expected) {
        }
    }
}
