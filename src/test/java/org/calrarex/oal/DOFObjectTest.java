package org.calrarex.oal;

import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * Get an object handle for an object ID, read its ID and destroy it.
 */
public class DOFObjectTest {

    private DOF dof;
    private DOFSystem system;

    @Before
    public void createSystem() {
        dof = new DOF(new DOF.Config.Builder().build());
        system = dof.createSystem(new DOFSystem.Config.Builder().setName("object").build());
    }

    @After
    public void destroyAll() {
        system.destroy();
        dof.destroy();
    }

    @Test
    public void handlesOfOneIDShareTheObjectUntilTheLastIsDestroyed() {
        DOFObjectID oid = DOFObjectID.create(1, new byte[] { 6, 2 });
        DOFInterface iface = new DOFInterface.Builder(DOFInterfaceID.create((byte) 1, 0x6602L)).addEvent(1).build();
        DOFObject first = system.createObject(oid);
        DOFObject second = system.createObject(oid);
        assertSame(first, second);

        first.destroy();
        // One handle is left, so the object still takes operations.
        DOFOperation.Provide provide = second.beginProvide(iface, 60000, new DOFSystemTest.ProviderAdapter(), null);

        second.destroy();
        try {
            second.beginProvide(iface, 60000, new DOFSystemTest.ProviderAdapter(), null);
            fail("operation begun on a destroyed object");
        } catch (IllegalStateException expected) {
        }
        // Destroying the object ended the operations begun on it.
        provide.waitComplete();
        assertTrue(provide.isComplete());

        // A new handle for the same ID is a new object.
        DOFObject again = system.createObject(oid);
        assertTrue(again != first);
        again.destroy();
    }
}
