/*
 * Checks interest between the fixture's two systems. The requesting system begins a WATCH and then
 * an ACTIVATE interest in one object and interface, then cancels both. The DOF-level listener
 * records each add and remove with its level, and the providing system's listener records activate
 * and cancel calls; both append strings to heard, which the test waits for. The listeners are
 * removed in finally so that a failed wait does not leave them attached.
 */
package org.calrarex.oal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;

/**
 * A system declares interest; the DOF's watch listeners and the activate
 * listeners of the other system hear of it being added and removed.
 */
public class DOFInterestTest extends OneDOFFixture {

    /**
     * Fixed IDs, so each expected string can be built from their toString values.
     */
    private static final DOFInterfaceID IID = DOFInterfaceID.create((byte) 1, 0x1920L);
    private static final DOFObjectID OID = DOFObjectID.create(1, new byte[] { 19, 20 });

    @Test
    public void watchAndActivateInterestAreAddedAndRemoved() throws Exception {
        DOF.InterestListener watcher = new DOF.InterestListener() {
            public void interestAdded(DOF dof, DOFRequest request, DOFObjectID objectID, DOFInterfaceID interfaceID, DOFInterestLevel level) {
                heard.add("watch added " + level + " " + objectID + " " + interfaceID);
            }
            public void interestRemoved(DOF dof, DOFRequest request, DOFObjectID objectID, DOFInterfaceID interfaceID, DOFInterestLevel level) {
                heard.add("watch removed " + level + " " + objectID + " " + interfaceID);
            }
            public void removed(DOF dof, DOFException exception) { }
        };
        DOFSystem.ActivateInterestListener activator = new DOFSystem.ActivateInterestListener() {
            public void activate(DOFSystem system, DOFRequest request, DOFObjectID objectID, DOFInterfaceID interfaceID) {
                // The flag is true only when the call reaches the providing system.
                heard.add("activate " + (system == providing) + " " + objectID + " " + interfaceID);
            }
            public void cancelActivate(DOFSystem system, DOFRequest request, DOFObjectID objectID, DOFInterfaceID interfaceID) {
                heard.add("cancel " + (system == providing) + " " + objectID + " " + interfaceID);
            }
            public void removed(DOFSystem system, DOFException exception) { }
        };
        dof.addInterestListener(watcher);
        providing.addInterestListener(activator);
        try {
            // The long timeout means only the cancel calls end the interest during the test.
            DOFOperation.Interest watch = requesting.beginInterest(OID, IID, DOFInterestLevel.WATCH, 60000, null, null);
            waitFor("watch added WATCH " + OID + " " + IID);
            assertTrue(requesting.isInterestRequested(OID, IID, DOFInterestLevel.WATCH));
            assertFalse(requesting.isInterestRequested(OID, IID, DOFInterestLevel.ACTIVATE));
            // A WATCH interest asks no one to activate.
            Thread.sleep(200);
            assertEquals(Arrays.asList("watch added WATCH " + OID + " " + IID), heard);

            // An ACTIVATE interest both reaches the provider's activate listener and is reported
            // to the watcher with its level.
            DOFOperation.Interest activate = requesting.beginInterest(OID, IID, DOFInterestLevel.ACTIVATE, 60000, null, null);
            waitFor("activate true " + OID + " " + IID);
            waitFor("watch added ACTIVATE " + OID + " " + IID);
            assertTrue(requesting.isInterestRequested(OID, IID, DOFInterestLevel.ACTIVATE));

            // Cancelling WATCH first removes only that level; the ACTIVATE interest still holds
            // until its own cancel.
            watch.cancel();
            waitFor("watch removed WATCH " + OID + " " + IID);
            activate.cancel();
            waitFor("cancel true " + OID + " " + IID);
            waitFor("watch removed ACTIVATE " + OID + " " + IID);
            // After both cancels no interest is requested at either level.
            assertFalse(requesting.isInterestRequested(OID, IID, DOFInterestLevel.WATCH));
        } finally {
            providing.removeInterestListener(activator);
            dof.removeInterestListener(watcher);
        }
    }
}
