/*
 * Provides IFACE on OID through the fixture's provide helper, then begins a define from the
 * returned object and waits for the definition. One test compares the whole definition, and method
 * 2, to IFACE. The other asks for interface 0x1502, which nothing provides, and expects the wait
 * to throw a DOFErrorException with code 256.
 */
package org.calrarex.oal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import org.calrarex.oal.value.DOFInt32;
import org.junit.Test;

/**
 * Fetch an interface definition from its provider in another system of the DOF.
 */
public class DOFDefineTest extends OneDOFFixture {

    /**
     * One property, one method, one event and one exception, so the equality check covers a
     * definition holding each of these.
     */
    private static final DOFInterface IFACE = new DOFInterface.Builder(DOFInterfaceID.create((byte) 1, 0x1501L))
            .addProperty(1, true, true, DOFInt32.TYPE)
            .addMethod(2, new DOFType[] { DOFInt32.TYPE, DOFInt32.TYPE }, new DOFType[] { DOFInt32.TYPE })
            .addEvent(3, DOFInt32.TYPE)
            .addException(4)
            .build();
    private static final DOFObjectID OID = DOFObjectID.create(1, new byte[] { 15 });

    @Test
    public void defineReturnsTheProvidedInterface() throws Exception {
        DOFObject target = provide(OID, IFACE, new DOFSystemTest.ProviderAdapter());
        DOFOperation.Define define = target.beginDefine(IFACE.getInterfaceID(), null, 5000, null, null);
        DOFInterface definition = define.waitInterface(5000);
        // The definition returned from the provider's system equals the locally built interface.
        assertEquals(IFACE, definition);
        assertEquals(IFACE.getMethod(2), definition.getMethod(2));
    }

    @Test
    public void defineOfAnInterfaceNotProvidedFails() throws Exception {
        DOFObject target = provide(OID, IFACE, new DOFSystemTest.ProviderAdapter());
        // Same object and same provider, but a different interface ID.
        DOFOperation.Define define = target.beginDefine(DOFInterfaceID.create((byte) 1, 0x1502L), null, 1000, null, null);
        try {
            define.waitInterface(5000);
            fail("an interface nobody provides was defined");
        } catch (DOFErrorException e) {
            // With no route the define ends without an answer.
            assertEquals(256, e.getErrorCode());
        }
    }
}
