/*
 * Round-trips an OALSecurityScopeList through marshal and the reading constructor on one
 * BufferedPacket, and checks that the result equals the original. Scopes come from the core's
 * factory, and a scope with no IDs serves as the connection scope on both sides.
 */
package org.calrarex.internal.core;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.calrarex.internal.util.BufferedPacket;
import org.calrarex.oal.DOF;
import org.calrarex.oal.DOFMarshalContext;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * A list of security scopes read back from the block form that marshal writes.
 */
public class OALSecurityScopeListTest {

    private DOF dof;
    private OALCore core;
    private OALSecurityScope connectionScope;

    @Before
    public void createCore() {
        dof = new DOF(new DOF.Config.Builder().setName("scope-list-test").build());
        core = new OALCore(dof, new DOF.Config.Builder().setName("scope-list-test-core").build());
        connectionScope = scope(new ArrayList<Integer>());
    }

    @After
    public void destroyCore() {
        core.destroy();
        dof.destroy();
    }

    @Test
    public void aScopeOfExactlyOneChunkOfIDsKeepsAllItsIDs() throws Exception {
        List<Integer> ids = new ArrayList<Integer>();
        // IDs 1 through 63 make one scope of 63 IDs.
        for (int id = 1; id <= 63; id++) {
            ids.add(id);
        }
        OALSecurityScopeList list = new OALSecurityScopeList(Arrays.asList(scope(ids)));

        assertEquals(list, readBack(list));
    }

    @Test
    public void aScopeEqualToOneMoreThan63PlacesBackIsReadBackWhole() throws Exception {
        List<OALSecurityScope> scopes = new ArrayList<OALSecurityScope>();
        // The same one-ID scope sits at index 0 and again at index 65, with 64 single-ID scopes
        // between them; the list must still read back equal.
        scopes.add(scope(Arrays.asList(1000)));
        for (int id = 1; id <= 64; id++) {
            scopes.add(scope(Arrays.asList(id)));
        }
        scopes.add(scope(Arrays.asList(1000)));
        OALSecurityScopeList list = new OALSecurityScopeList(scopes);

        assertEquals(list, readBack(list));
    }

    private OALSecurityScope scope(List<Integer> ids) {
        return core.globalFactory.createSecurityScope(core, null, ids, false, true);
    }

    private OALSecurityScopeList readBack(OALSecurityScopeList list) throws Exception {
        BufferedPacket packet = new BufferedPacket();
        // The same packet is written and then read, with the same context and connection scope
        // both ways, so only the encoding is under test.
        list.marshal(DOFMarshalContext.COMMAND, connectionScope, packet);
        return new OALSecurityScopeList(core, null, DOFMarshalContext.COMMAND, connectionScope, packet);
    }
}
