package org.calrarex.oal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.calrarex.oal.value.DOFInt32;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * Job 6: get an object handle for an object ID, read its ID and destroy it.
 */
public class DOFObjectTest {

    private DOF dof;
    private DOFSystem system;

    @Before
    public void createSystem() {
        dof = new DOF(new DOF.Config.Builder().build());
        system = dof.createSystem(new DOFSystem.Config.Builder().setName("job6").build());
    }

    @After
    public void destroyAll() {
        system.destroy();
        dof.destroy();
    }

    @Test
    public void handleCarriesItsObjectID() {
        DOFObjectID oid = DOFObjectID.create(1, new byte[] { 6, 1 });
        DOFObject object = system.createObject(oid);
        assertEquals(oid, object.getObjectID());
        object.destroy();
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

    @Test
    public void nullObjectIDIsRefused() {
        try {
            system.createObject(null);
            fail("null object ID accepted");
        } catch (IllegalArgumentException expected) {
        }
    }

    @Test
    public void invokeReachesAProviderInAnotherSystem() throws Exception {
        DOFSystem requestor = dof.createSystem(new DOFSystem.Config.Builder().setName("job6-requestor").build());
        try {
            DOFInterfaceID iid = DOFInterfaceID.create((byte) 1, 0x6603L);
            DOFInterface iface = new DOFInterface.Builder(iid)
                    .addMethod(1, new DOFType[] { DOFInt32.TYPE }, new DOFType[] { DOFInt32.TYPE })
                    .build();
            DOFObjectID oid = DOFObjectID.create(1, new byte[] { 6, 3 });

            DOFObject provided = system.createObject(oid);
            provided.beginProvide(iface, 60000, new DOFSystemTest.ProviderAdapter() {
                @Override
                public void invoke(DOFOperation.Provide operation, DOFRequest.Invoke request, DOFInterface.Method method, List<DOFValue> parameters) {
                    int in = ((DOFInt32) parameters.get(0)).get();
                    request.respond(new DOFInt32(in * 2));
                }
            }, null);

            DOFObject target = requestor.createObject(oid);
            List<DOFValue> result = null;
            for (int i = 0; i < 50 && result == null; i++) {
                DOFOperation.Invoke invoke = target.beginInvoke(iface.getMethod(1), Arrays.<DOFValue>asList(new DOFInt32(21)), null, 2000, null, null);
                try {
                    result = invoke.waitResult(2000).get();
                } catch (DOFErrorException notYetRouted) {
                    Thread.sleep(50);
                }
            }
            assertEquals(Collections.singletonList(new DOFInt32(42)), result);
            target.destroy();
            provided.destroy();
        } finally {
            requestor.destroy();
        }
    }
}
