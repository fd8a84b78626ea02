package org.calrarex.oal;

import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Before;

/**
 * Two unsecured systems in one DOF with no connection: one provides, the other requests. The
 * requests route through the DOF's OAPRouter.
 */
public abstract class OneDOFFixture {

    protected DOF dof;
    protected DOFSystem providing;
    protected DOFSystem requesting;
    /** What the listeners of a test heard, in order. */
    protected final List<String> heard = Collections.synchronizedList(new ArrayList<String>());
    private final List<DOFObject> objects = Collections.synchronizedList(new ArrayList<DOFObject>());

    @Before
    public void createSystems() {
        dof = new DOF(new DOF.Config.Builder().build());
        providing = dof.createSystem(new DOFSystem.Config.Builder().setName("provider").build());
        requesting = dof.createSystem(new DOFSystem.Config.Builder().setName("requestor").build());
    }

    @After
    public void destroyAll() {
        for (DOFObject object : objects)
            object.destroy();
        requesting.destroy();
        providing.destroy();
        dof.destroy();
    }

    protected DOFObject object(DOFSystem system, DOFObjectID oid) {
        DOFObject object = system.createObject(oid);
        objects.add(object);
        return object;
    }

    /**
     * Provides the interface on the object in the providing system and waits until the requesting
     * system sees the route; returns the requesting system's handle of the object.
     */
    protected DOFObject provide(DOFObjectID oid, DOFInterface iface, DOFObject.Provider provider) throws InterruptedException {
        object(providing, oid).beginProvide(iface, Integer.MAX_VALUE, provider, null);
        DOFQuery query = new DOFQuery.Builder().addFilter(oid, iface.getInterfaceID()).build();
        for (int i = 0; i < 100 && requesting.query(query).isEmpty(); i++)
            Thread.sleep(20);
        assertTrue("route not seen", !requesting.query(query).isEmpty());
        return object(requesting, oid);
    }

    /** Waits until the listeners heard the entry. */
    protected void waitFor(String entry) throws InterruptedException {
        for (int i = 0; i < 100 && !heard.contains(entry); i++)
            Thread.sleep(50);
        assertTrue(heard + " lacks " + entry, heard.contains(entry));
    }
}
