/*
 * Checks that an interface described item by item with DOFInterface.Builder marshals to bytes from
 * which a second Builder rebuilds an equal interface with the same bytes and items. The build
 * helper gives both tests the same description, and the second test shows that a repeated item ID
 * and truncated bytes are refused.
 */
package org.calrarex.oal;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.Arrays;

import org.calrarex.oal.value.DOFBoolean;
import org.calrarex.oal.value.DOFInt32;
import org.calrarex.oal.value.DOFString;
import org.calrarex.oal.value.DOFUInt16;
import org.junit.Test;

/**
 * Describe an interface, marshal it and rebuild it from its bytes.
 */
public class DOFInterfaceBuildTest {

    /**
     * Item IDs 1 to 6 are all different and cover every kind the builder takes: two properties,
     * two methods, an event with a nullable parameter and an exception. The string type is reused
     * in three items.
     */
    private static DOFInterface build(DOFInterfaceID iid) {
        DOFString.Type name = new DOFString.Type(106, 32);
        return new DOFInterface.Builder(iid)
                .addProperty(1, true, true, DOFUInt16.TYPE)
                .addProperty(2, false, true, DOFObjectID.TYPE)
                .addMethod(3, new DOFType[] { name, DOFInt32.TYPE }, new DOFType[] { DOFBoolean.TYPE })
                .addMethod(4, new DOFType[0], new DOFType[] { DOFInterfaceID.TYPE })
                .addEvent(5, name, new DOFType.Nullable(DOFInt32.TYPE))
                .addException(6, name)
                .build();
    }

    @Test
    public void interfaceRebuiltFromItsBytesIsEqual() throws Exception {
        DOFInterfaceID iid = DOFInterfaceID.create("[1:{1234}]");
        DOFInterface iface = build(iid);
        byte[] bytes = iface.getBytes();

        // The rebuild takes the interface ID and the bytes separately and must reproduce the same
        // interface.
        DOFInterface rebuilt = new DOFInterface.Builder(iid, bytes).build();
        assertEquals(iface, rebuilt);
        assertEquals(rebuilt, iface);
        assertArrayEquals(bytes, rebuilt.getBytes());
        assertEquals(iid, rebuilt.getInterfaceID());
        assertEquals(2, rebuilt.getProperties().size());
        // The first boolean given to addProperty sets writability: item 1 was added with true,
        // item 2 with false.
        assertTrue(rebuilt.getProperty(1).isWritable());
        assertFalse(rebuilt.getProperty(2).isWritable());
        assertEquals(DOFObjectID.TYPE, rebuilt.getProperty(2).getDOFType());
        assertEquals(Arrays.asList(iface.getMethod(3).getInputParameters()),
                Arrays.asList(rebuilt.getMethod(3).getInputParameters()));
        assertEquals(DOFInterfaceID.TYPE, rebuilt.getMethod(4).getOutputParameters()[0]);
        // Event 5 was declared with two parameters, the string and the nullable int.
        assertEquals(2, rebuilt.getEvent(5).getParameterCount());
        assertEquals(1, rebuilt.getException(6).getParameterCount());
        // Items of the rebuilt interface report the interface's ID.
        assertEquals(iid, rebuilt.getMethod(3).getInterfaceID());
    }

    @Test
    public void badInterfaceDescriptionsAreRefused() {
        DOFInterfaceID iid = DOFInterfaceID.create((byte) 1, 7L);
        try {
            // The event reuses item ID 1 of the property, so addEvent throws before build is
            // reached.
            new DOFInterface.Builder(iid).addProperty(1, true, true, DOFUInt16.TYPE).addEvent(1);
            fail("duplicate item ID accepted");
        } catch (IllegalArgumentException expected) {
        }
        byte[] bytes = build(iid).getBytes();
        try {
            // Dropping the last two bytes must make the build fail; any exception type passes the
            // test.
            new DOFInterface.Builder(iid, Arrays.copyOf(bytes, bytes.length - 2)).build();
            fail("truncated interface bytes accepted");
        } catch (Exception expected) {
        }
    }
}
