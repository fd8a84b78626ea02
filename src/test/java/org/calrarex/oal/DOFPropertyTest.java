/*
 * Checks property get and set between the fixture's two systems against one provider. Property 1
 * is writable and held in a field, and property 2 is read-only and fixed at 99. A get returns the
 * provider's value and ID, a set on property 1 is seen by the next get, and a set on property 2
 * fails with NOT_SUPPORTED without reaching the provider's set.
 */
package org.calrarex.oal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.calrarex.oal.value.DOFInt32;
import org.junit.Test;

/**
 * Get a property provided in another system of the DOF, set a writable one.
 */
public class DOFPropertyTest extends OneDOFFixture {

    private static final DOFInterface IFACE = new DOFInterface.Builder(DOFInterfaceID.create((byte) 1, 0x1011L))
            .addProperty(1, true, true, DOFInt32.TYPE)
            .addProperty(2, false, true, DOFInt32.TYPE)
            .build();
    private static final DOFObjectID OID = DOFObjectID.create(1, new byte[] { 10, 11 });

    /** Keeps property 1 in a field and notes each set it is asked for; property 2 is always 99. */
    private final DOFObject.Provider provider = new DOFSystemTest.ProviderAdapter() {
        // JUnit makes a new test instance for each test, so each test starts from value 1.
        private volatile DOFValue value = new DOFInt32(1);

        @Override
        public void get(DOFOperation.Provide operation, DOFRequest.Get request, DOFInterface.Property property) {
            // Any property other than 1 answers 99.
            request.respond(property.getItemID() == 1 ? value : new DOFInt32(99));
        }

        @Override
        public void set(DOFOperation.Provide operation, DOFRequest.Set request, DOFInterface.Property property, DOFValue newValue) {
            // This note lets setReadOnlyPropertyIsRefused prove that the provider's set was never
            // called.
            heard.add("set " + property.getItemID());
            value = newValue;
            request.respond();
        }
    };

    @Test
    public void getReturnsTheProvidersValues() throws Exception {
        DOFObject target = provide(OID, IFACE, provider);
        assertEquals(new DOFInt32(1), target.beginGet(IFACE.getProperty(1), null, 5000, null, null).waitResult(5000).get());
        DOFResult<DOFValue> result = target.beginGet(IFACE.getProperty(2), null, 5000, null, null).waitResult(5000);
        assertEquals(new DOFInt32(99), result.get());
        assertEquals(OID, result.getProviderInfo().getProviderID());
    }

    @Test
    public void setWritablePropertyThenGetNewValue() throws Exception {
        DOFObject target = provide(OID, IFACE, provider);
        // Waiting for the set result makes the following get see the new value.
        target.beginSet(IFACE.getProperty(1), new DOFInt32(42), null, 5000, null, null).waitResult(5000);
        assertEquals(new DOFInt32(42), target.beginGet(IFACE.getProperty(1), null, 5000, null, null).waitResult(5000).get());
    }

    @Test
    public void setReadOnlyPropertyIsRefused() throws Exception {
        DOFObject target = provide(OID, IFACE, provider);
        try {
            target.beginSet(IFACE.getProperty(2), new DOFInt32(42), null, 5000, null, null).waitResult(5000);
            fail("a read-only property was set");
        } catch (DOFErrorException e) {
            assertEquals(DOFErrorException.NOT_SUPPORTED, e.getErrorCode());
        }
        // The provider side refused it without asking the provider.
        assertTrue(heard.toString(), heard.isEmpty());
    }
}
