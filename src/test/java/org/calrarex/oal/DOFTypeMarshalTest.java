/*
 * Tests DOF types and values through marshalling. roundTrip writes a value, its type and a type
 * context into one packet, reads all three back, and requires equal type, equal value and no bytes
 * left over. One test covers every integer type at its range ends, plus floats, dates, GUIDs,
 * blobs, strings, arrays, structures and nullables. Another covers an array that holds a null. The
 * last test checks that isCompatibleWith and marshal throw TYPE_MISMATCH for values that do not
 * fit, and that reading an array over its bound throws DOFMarshalException.
 */
package org.calrarex.oal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import java.math.BigInteger;
import java.util.Arrays;
import java.util.Date;

import org.calrarex.internal.util.BufferedPacket;
import org.calrarex.oal.value.DOFArray;
import org.calrarex.oal.value.DOFBlob;
import org.calrarex.oal.value.DOFBoolean;
import org.calrarex.oal.value.DOFDateTime;
import org.calrarex.oal.value.DOFFloat32;
import org.calrarex.oal.value.DOFFloat64;
import org.calrarex.oal.value.DOFGuid;
import org.calrarex.oal.value.DOFInt16;
import org.calrarex.oal.value.DOFInt32;
import org.calrarex.oal.value.DOFInt64;
import org.calrarex.oal.value.DOFInt8;
import org.calrarex.oal.value.DOFString;
import org.calrarex.oal.value.DOFStructure;
import org.calrarex.oal.value.DOFUInt16;
import org.calrarex.oal.value.DOFUInt32;
import org.calrarex.oal.value.DOFUInt64;
import org.calrarex.oal.value.DOFUInt8;
import org.junit.Test;

public class DOFTypeMarshalTest {

    /**
     * Writes the value with DOFType.marshal and the type through a type context, as an interface
     * does, then reads the context, the type and the value back from the bytes alone.
     */
    private static void roundTrip(DOFType type, DOFValue value) throws Exception {
        BufferedPacket out = new BufferedPacket();
        // The reads below take context, type and then value, the reverse of these writes.
        DOFType.marshal(type, value, out);
        DOFType.Context context = new DOFType.Context();
        context.marshal(type, out);
        context.marshal(out);
        byte[] bytes = out.readPacket();

        BufferedPacket in = new BufferedPacket(bytes, 0, bytes.length);
        // Rebuilding the context from the bytes lets create read back a type that was written
        // through it.
        DOFType.Context read = new DOFType.Context(in);
        DOFType readType = read.create(true, in);
        assertEquals(type.toString(), type, readType);
        DOFValue readValue = readType.getInstance(in);
        assertEquals(type.toString(), value, readValue);
        // Zero remaining proves the value used exactly the bytes that were written for it.
        assertEquals(type.toString(), 0, in.length());
    }

    @Test
    public void everyTypeRoundTrips() throws Exception {
        // A 16-byte GUID whose byte i holds i * 17 cast to a byte.
        byte[] guid = new byte[16];
        for (int i = 0; i < guid.length; i++)
            guid[i] = (byte) (i * 17);
        // The third field is nullable, so the structure cases cover both a null and a value in
        // that field.
        DOFStructure.Type struct = new DOFStructure.Type(DOFUInt16.TYPE, new DOFString.Type(4, 10),
                new DOFType.Nullable(DOFInt32.TYPE));
        // Int16 elements, between 1 and 4 of them.
        DOFArray.Type array = new DOFArray.Type(DOFInt16.TYPE, 1, 4);

        // Each row pairs a type with a value, mostly at a range end, such as 255 for uint8,
        // 4294967295 for uint32 and 18446744073709551615 for uint64.
        Object[][] cases = {
            { DOFInt8.TYPE, new DOFInt8((byte) -100) },
            { DOFUInt8.TYPE, new DOFUInt8((short) 255) },
            { DOFInt16.TYPE, new DOFInt16((short) -30000) },
            { DOFUInt16.TYPE, new DOFUInt16(65535) },
            { DOFInt32.TYPE, new DOFInt32(Integer.MIN_VALUE) },
            { DOFUInt32.TYPE, new DOFUInt32(4294967295L) },
            { DOFInt64.TYPE, new DOFInt64(Long.MIN_VALUE) },
            { DOFUInt64.TYPE, new DOFUInt64(new BigInteger("18446744073709551615")) },
            { DOFFloat32.TYPE, new DOFFloat32(-1.5f) },
            { DOFFloat64.TYPE, new DOFFloat64(Math.PI) },
            { DOFBoolean.TYPE, new DOFBoolean(true) },
            { DOFDateTime.TYPE, new DOFDateTime(new Date(1234567890123L)) },
            { DOFGuid.TYPE, new DOFGuid(guid) },
            { new DOFBlob.Type(0, 300), new DOFBlob(new byte[200]) },
            { new DOFString.Type(106, 20), new DOFString("h\u00e9llo \u4e16\u754c") },
            { new DOFString.Type(4, 20), new DOFString(new DOFString.Type(4, 20), "caf\u00e9") },
            { array, new DOFArray(array, new DOFValue[] { new DOFInt16((short) 1), new DOFInt16((short) -2) }) },
            { struct, new DOFStructure(struct, new DOFUInt16(7), new DOFString(new DOFString.Type(4, 10), "x"), null) },
            { struct, new DOFStructure(struct, new DOFUInt16(8), new DOFString(new DOFString.Type(4, 10), ""), new DOFInt32(-9)) },
            { new DOFType.Nullable(DOFUInt32.TYPE), null },
            { new DOFType.Nullable(new DOFString.Type(106, 5)), new DOFString("abc") },
        };
        for (Object[] c : cases)
            roundTrip((DOFType) c[0], (DOFValue) c[1]);
    }

    @Test
    public void arrayWithANullAfterAValueRoundTrips() throws Exception {
        // No type is given; the array derives one, and getDOFType passes that derived type to the
        // round trip.
        DOFArray array = new DOFArray(Arrays.asList(new DOFInt32(1), null, new DOFInt32(2)));
        roundTrip(array.getDOFType(), array);
    }

    /**
     * isCompatibleWith must throw TYPE_MISMATCH; returning normally fails the test.
     */
    private static void assertRefused(DOFType type, DOFValue value) {
        try {
            DOFType.isCompatibleWith(type, value);
            fail(type + " accepted " + value);
        } catch (DOFErrorException e) {
            assertEquals(DOFErrorException.TYPE_MISMATCH, e.getErrorCode());
        }
    }

    @Test
    public void valuesThatDoNotFitAreRefused() throws Exception {
        DOFStructure.Type struct = new DOFStructure.Type(DOFUInt16.TYPE, DOFInt32.TYPE);

        assertRefused(DOFInt16.TYPE, new DOFInt32(1));
        // Null is refused for a type that is not nullable.
        assertRefused(DOFUInt16.TYPE, null);
        // A 3-byte blob against a type whose bound is 2.
        assertRefused(new DOFBlob.Type(2), new DOFBlob(new byte[3]));
        // Four characters against a length bound of 3.
        assertRefused(new DOFString.Type(106, 3), new DOFString("abcd"));
        // One character fits the bound of 10 and is still refused under a first argument of 3.
        assertRefused(new DOFString.Type(3, 10), new DOFString("\u00e9"));
        // Two elements against a maximum of 1.
        assertRefused(new DOFArray.Type(DOFInt8.TYPE, 0, 1),
                new DOFArray(new DOFValue[] { new DOFInt8((byte) 1), new DOFInt8((byte) 2) }));
        // The second field is int16 where the type expects int32.
        assertRefused(struct, new DOFStructure(new DOFStructure.Type(DOFUInt16.TYPE, DOFInt16.TYPE),
                new DOFUInt16(1), new DOFInt16((short) 2)));
        try {
            // One value for a two-field type throws IllegalArgumentException when the structure is
            // built, not when it is checked.
            new DOFStructure(struct, Arrays.asList((DOFValue) new DOFUInt16(1)));
            fail("structure built with a missing field");
        } catch (IllegalArgumentException expected) {
        }

        // Marshalling with the wrong type is refused too, and so is a count over the bound when
        // reading.
        try {
            DOFType.marshal(DOFUInt16.TYPE, new DOFString("x"), new BufferedPacket());
            fail("string marshalled as uint16");
        } catch (DOFErrorException e) {
            assertEquals(DOFErrorException.TYPE_MISMATCH, e.getErrorCode());
        }
        BufferedPacket out = new BufferedPacket();
        // Three elements written under a fixed count of 3, then read under a bound of 0 to 2,
        // which must throw DOFMarshalException.
        DOFType.marshal(new DOFArray.Type(DOFInt8.TYPE, 3), new DOFArray(DOFInt8.array(new byte[] { 1, 2, 3 })), out);
        try {
            new DOFArray.Type(DOFInt8.TYPE, 0, 2).getInstance(out);
            fail("array over its bound read");
        } catch (DOFMarshalException expected) {
        }
        // A single 0 byte reads back as null for a nullable type.
        assertNull(new DOFType.Nullable(DOFInt8.TYPE).getInstance(new BufferedPacket(new byte[] { 0 }, 0, 1)));
    }
}
