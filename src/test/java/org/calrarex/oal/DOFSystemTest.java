/*
 * Tests unsecured systems created in one DOF: their reported state, that each name is unique until
 * its system is destroyed, the generated names for unnamed systems, and that a destroyed system
 * refuses new objects. Each DOF is created before a test. Systems made through create() are
 * recorded and destroyed after the test, before the DOF itself. ProviderAdapter is an empty
 * provider that other test classes extend.
 */
package org.calrarex.oal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * Create unsecured systems in a DOF, side by side, and destroy them.
 */
public class DOFSystemTest {

    private DOF dof;
    /**
     * Every system made by create(); some tests destroy a system first, so destroyAll can destroy
     * it a second time.
     */
    private final List<DOFSystem> systems = new ArrayList<DOFSystem>();

    @Before
    public void createDOF() {
        dof = new DOF(new DOF.Config.Builder().build());
    }

    @After
    public void destroyAll() {
        for (DOFSystem system : systems)
            system.destroy();
        dof.destroy();
    }

    private DOFSystem create(DOFSystem.Config config) {
        DOFSystem system = dof.createSystem(config);
        systems.add(system);
        return system;
    }

    @Test
    public void twoUnsecuredSystemsSideBySide() {
        DOFSystem first = create(new DOFSystem.Config.Builder().setName("system-a").build());
        // Only the second system turns off permission extension; the first keeps the default,
        // which the assertions show is true.
        DOFSystem second = create(new DOFSystem.Config.Builder().setName("system-b").setPermissionsExtendAllowed(false).build());

        DOFSystem.State state = first.getState();
        assertEquals("system-a", state.getName());
        // An unsecured system reports no credentials, no remote domain and an empty permission
        // set.
        assertNull(state.getCredentials());
        assertTrue(state.isPermissionsExtendAllowed());
        assertFalse(state.isTunnelDomains());
        assertNull(state.getRemoteDomain());
        assertEquals(0, state.getPermissions().size());

        assertEquals("system-b", second.getState().getName());
        assertFalse(second.getState().isPermissionsExtendAllowed());

        // Each unsecured system reaches the other's providers: nothing is provided yet.
        assertTrue(first.query(null).isEmpty());
        assertTrue(second.query(null).isEmpty());

        first.destroy();
        second.destroy();
        // Destroying twice does nothing more.
        first.destroy();
    }

    @Test
    public void aNameInUseIsRefusedUntilItsSystemIsDestroyed() {
        DOFSystem first = create(new DOFSystem.Config.Builder().setName("system-same").build());
        try {
            // A duplicate name must throw IllegalArgumentException.
            create(new DOFSystem.Config.Builder().setName("system-same").build());
            fail("a second system took a name in use");
        } catch (IllegalArgumentException expected) {
            // UniqueNaming.DuplicateNameException
        }

        first.destroy();
        // Destroying the first system frees its name for reuse.
        DOFSystem again = create(new DOFSystem.Config.Builder().setName("system-same").build());
        assertEquals("system-same", again.getState().getName());
    }

    @Test
    public void unnamedSystemsGetDistinctNames() {
        // One config with no name is reused; each system gets a generated name starting "sys", and
        // the two names differ.
        DOFSystem.Config config = new DOFSystem.Config.Builder().build();
        assertNull(config.getName());
        String first = create(config).getState().getName();
        String second = create(config).getState().getName();
        assertTrue(first, first.startsWith("sys"));
        assertNotEquals(first, second);
    }

    @Test
    public void aDestroyedSystemCreatesNoObjects() {
        DOFSystem system = create(new DOFSystem.Config.Builder().build());
        system.destroy();
        try {
            // Must throw IllegalStateException once the system is destroyed.
            system.createObject(DOFObjectID.create(1, new byte[] { 1 }));
            fail("object created in a destroyed system");
        } catch (IllegalStateException expected) {
        }
    }

    /** A provider that answers nothing. */
    static class ProviderAdapter implements DOFObject.Provider {
        /**
         * Every callback is empty, so no request is answered unless a subclass overrides it, as
         * the session and subscribe tests do.
         */
        public void complete(DOFOperation operation, DOFException exception) { }
        public void invoke(DOFOperation.Provide operation, DOFRequest.Invoke request, DOFInterface.Method method, List<DOFValue> parameters) { }
        public void get(DOFOperation.Provide operation, DOFRequest.Get request, DOFInterface.Property property) { }
        public void set(DOFOperation.Provide operation, DOFRequest.Set request, DOFInterface.Property property, DOFValue value) { }
        public void subscribe(DOFOperation.Provide operation, DOFRequest.Subscribe request, DOFInterface.Property property, int minPeriod) { }
        public void subscribeComplete(DOFOperation.Provide operation, DOFRequest.Subscribe request, DOFInterface.Property property) { }
        public void register(DOFOperation.Provide operation, DOFRequest.Register request, DOFInterface.Event event) { }
        public void registerComplete(DOFOperation.Provide operation, DOFRequest.Register request, DOFInterface.Event event) { }
        public void session(DOFOperation.Provide operation, DOFRequest.Session request, DOFObject object, DOFInterfaceID interfaceID,
                DOFObjectID sessionID, DOFInterfaceID sessionType) { }
        public void sessionComplete(DOFOperation.Provide operation, DOFRequest.Session request, DOFObject object, DOFInterfaceID interfaceID,
                DOFObjectID sessionID, DOFInterfaceID sessionType) { }
    }
}
