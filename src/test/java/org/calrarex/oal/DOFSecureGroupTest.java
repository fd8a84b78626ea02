package org.calrarex.oal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

import org.calrarex.oal.security.DOFPermission;
import org.calrarex.oal.security.DOFSecurityMode;
import org.calrarex.oal.value.DOFInt32;
import org.calrarex.stubs.transport.MemoryAddress;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestName;

/**
 * Three DOFs join one secure group. The hub's DOF runs the authenticator that grants the
 * group key; the other two join as points of the hub (or, in one test, all three as members of a
 * GROUP on a multicast address).
 */
public class DOFSecureGroupTest {

    static final DOFObjectID.Domain DOMAIN = DOFSecureSystemTest.DOMAIN;
    static final DOFObjectID.Authentication GROUP = DOFObjectID.Authentication.create(3, DOFSecureSystemTest.bytes("group"));
    static final DOFObjectID.Authentication HUB = DOFObjectID.Authentication.create(3, DOFSecureSystemTest.bytes("hub-member"));
    static final DOFObjectID.Authentication ALICE = DOFObjectID.Authentication.create(3, DOFSecureSystemTest.bytes("alice"));
    static final DOFObjectID.Authentication BOB = DOFObjectID.Authentication.create(3, DOFSecureSystemTest.bytes("bob"));
    static final DOFObjectID.Authentication OUTSIDER = DOFObjectID.Authentication.create(3, DOFSecureSystemTest.bytes("outsider"));
    static final byte[] KEY = new byte[32];
    /**
     * A point the hub does not hear from for this long (ms) is dropped; points speak after 1 s of
     * silence, at the next of their stack's 3 s checks.
     */
    static final int HUB_SILENCE = 5000;
    static final DOFInterface IFACE = new DOFInterface.Builder(DOFInterfaceID.create((byte) 1, 0x2801L))
            .addEvent(1, DOFInt32.TYPE).build();
    static final DOFObjectID OID = DOFObjectID.create(1, new byte[] { 2, 8 });

    private final List<DOF> dofs = new ArrayList<DOF>();
    private final List<String> heard = Collections.synchronizedList(new ArrayList<String>());
    private MemoryAddress address;
    private final MemoryAuthenticatorStorage storage = new MemoryAuthenticatorStorage(DOMAIN);
    @Rule
    public final TestName test = new TestName();

    private DOF dof(String name, boolean isRouter) {
        DOF dof = new DOF(new DOF.Config.Builder().setName(name).setRouter(isRouter).build());
        dofs.add(dof);
        return dof;
    }

    private static DOFCredentials credentials(DOFObjectID.Authentication identity) {
        return DOFCredentials.Key.create(DOMAIN, identity, KEY);
    }

    @Before
    public void startHub() throws Exception {
        int sourceID = 1;
        for (DOFObjectID.Authentication identity : Arrays.asList(HUB, ALICE, BOB))
            storage.add(member(identity, sourceID++, Collections.singletonList(GROUP)));
        DOFPermission all = new DOFPermission.Binding.Builder(DOFPermission.Binding.ACTION_ALL).build();
        storage.add(DOFAuthenticator.AuthenticationNode.create(OUTSIDER, sourceID, credentials(OUTSIDER).getPrivateStorage(),
                DOFSecureSystemTest.permissions(new DOFPermission.Requestor(), all), Collections.<DOFObjectID.Authentication>emptyList(), true));
        storage.add(group((short) 1, test.getMethodName().contains("Epoch") ? 0 : 5));
        DOF hubDOF = dof("group-hub", true);
        hubDOF.createAuthenticator(new DOFAuthenticator.Config.Builder(DOMAIN, (byte) 1, storage).build());
        address = MemoryAddress.unicast("DOFSecureGroupTest");
        DOFServer server = hubDOF.createServer(new DOFServer.Config.Builder(DOFServer.Type.DATAGRAM, address).build());
        server.start(5000);
        // The hub reaches its points by unicast; its own group address is the group's multicast one.
        DOFConnection hub = server.createConnection(new DOFConnection.Config.Builder(DOFConnection.Type.HUB,
                new DOFGroupAddress(MemoryAddress.multicast("DOFSecureGroupTest"), GROUP))
                .setCredentials(credentials(HUB)).setMaxReceiveSilence(HUB_SILENCE).build());
        assertNotNull(hub);
        hub.addPeerListener(new DOFConnection.PeerListener() {
            public void peerAdded(DOFConnection connection, DOFAddress peer, DOFSecurityScope scope) {
                heard.add("added " + peer);
            }
            public void peerRemoved(DOFConnection connection, DOFAddress peer) {
                heard.add("removed " + peer);
            }
            public void removed(DOFConnection connection, DOFException exception) { }
        });
        hub.connect(5000);
    }

    private static DOFAuthenticator.AuthenticationNode member(DOFObjectID.Authentication identity, int sourceID,
            List<DOFObjectID.Authentication> groups) {
        DOFPermission all = new DOFPermission.Binding.Builder(DOFPermission.Binding.ACTION_ALL).build();
        return DOFAuthenticator.AuthenticationNode.create(identity, sourceID, credentials(identity).getPrivateStorage(),
                DOFSecureSystemTest.permissions(new DOFPermission.Provider(), new DOFPermission.Requestor(), all), groups, true);
    }

    /**
     * The group in the given epoch; the manager refreshes its KEK every T_min/2 minutes less 5 s,
     * so with T_min 0 it asks again at once and sees an epoch change without waiting minutes.
     */
    private static DOFAuthenticator.SecureGroupNode group(short epoch, int tMin) {
        DOFPermission all = new DOFPermission.Binding.Builder(DOFPermission.Binding.ACTION_ALL).build();
        return DOFAuthenticator.SecureGroupNode.create(GROUP, 9, 1, epoch, credentials(GROUP).getPrivateStorage(),
                DOFSecureSystemTest.permissions(new DOFPermission.Provider(), new DOFPermission.Requestor(), all), true,
                DOFAuthenticator.SecureGroupNode.GroupConfig.create((short) tMin, (short) 64, (short) 2, null));
    }

    private void waitFor(String entry, long timeout) throws InterruptedException {
        long deadline = System.currentTimeMillis() + timeout;
        while (!heard.contains(entry) && System.currentTimeMillis() < deadline)
            Thread.sleep(20);
        assertTrue(heard + " lacks " + entry, heard.contains(entry));
    }

    @After
    public void destroy() {
        for (DOF dof : dofs)
            dof.destroy();
    }

    private DOFConnection point(DOF dof, DOFObjectID.Authentication identity) throws Exception {
        return point(dof, identity, 1000);
    }

    private DOFConnection point(DOF dof, DOFObjectID.Authentication identity, int sendSilence) throws Exception {
        DOFConnection base = dof.createConnection(new DOFConnection.Config.Builder(DOFConnection.Type.DATAGRAM, address).build());
        DOFConnection point = base.createConnection(new DOFConnection.Config.Builder(DOFConnection.Type.POINT, new DOFGroupAddress(address, GROUP))
                .setCredentials(credentials(identity)).setMaxSendSilence(sendSilence).build());
        assertNotNull(point);
        int heardBefore = heard.size();
        point.connect(5000);
        // The hub's listener hears of the point on its own thread.
        long deadline = System.currentTimeMillis() + 5000;
        while (heard.size() == heardBefore && System.currentTimeMillis() < deadline)
            Thread.sleep(20);
        return point;
    }

    /**
     * Provides the event in one member's DOF, registers for it from another's and signals it.
     */
    private void carryEvent(DOF provider, DOFCredentials providerCredentials, DOF requestor, DOFCredentials requestorCredentials,
            int value) throws Exception {
        DOFSystem providing = provider.createSystem(new DOFSystem.Config.Builder().setCredentials(providerCredentials).build());
        DOFSystem requesting = requestor.createSystem(new DOFSystem.Config.Builder().setCredentials(requestorCredentials).build());
        DOFObject provided = providing.createObject(OID);
        final String registered = "registered " + value;
        provided.beginProvide(IFACE, Integer.MAX_VALUE, new DOFSystemTest.ProviderAdapter() {
            @Override
            public void register(DOFOperation.Provide operation, DOFRequest.Register request, DOFInterface.Event event) {
                request.respond();
                heard.add(registered);
            }
        }, null);
        requesting.beginInterest(OID, IFACE.getInterfaceID(), DOFInterestLevel.WATCH, Integer.MAX_VALUE, null, null);
        DOFObject target = requesting.waitProvider(OID, IFACE.getInterfaceID(), 5000);
        target.beginRegister(IFACE.getEvent(1), null, 60000, new DOFObject.EventOperationListener() {
            public void eventSignaled(DOFOperation.Register operation, DOFProviderInfo providerInfo, List<DOFValue> values, DOFException exception) {
                if (values != null)
                    heard.add(values.toString());
            }
            public void complete(DOFOperation operation, DOFException exception) { }
        }, null);
        DOFServerTest.waitFor(heard, registered);
        List<DOFValue> values = Arrays.<DOFValue>asList(new DOFInt32(value));
        provided.signal(IFACE.getEvent(1), values);
        DOFServerTest.waitFor(heard, values.toString());
    }

    @Test
    public void membersJoinAndCarryAnEvent() throws Exception {
        DOF aliceDOF = dof("group-alice", false);
        DOF bobDOF = dof("group-bob", false);
        DOFConnection alice = point(aliceDOF, ALICE);
        DOFConnection bob = point(bobDOF, BOB);
        assertEquals(2, heard.size());
        DOFSecurityMode.CCM mode = (DOFSecurityMode.CCM) bob.getState().getSecurityMode();
        assertTrue(mode.isEncrypt());
        assertTrue(alice.getState().isConnected());
        carryEvent(aliceDOF, credentials(ALICE), bobDOF, credentials(BOB), 28);
    }

    /**
     * The hub drops a point that terminates and gives the others a new key it does not have.
     */
    @Test
    public void leavingMemberIsRemovedAndTheOthersCarryOnAfterTheRekey() throws Exception {
        DOF aliceDOF = dof("group-alice", false);
        point(aliceDOF, ALICE);
        DOFConnection bob = point(dof("group-bob", false), BOB);
        String bobAdded = heard.get(heard.size() - 1);
        bob.destroy();
        DOFServerTest.waitFor(heard, bobAdded.replace("added", "removed"));
        carryEvent(aliceDOF, credentials(ALICE), dofs.get(0), credentials(HUB), 29);
    }

    /**
     * The caller's storage drops Bob from the group and moves it to a new epoch: the hub sees the
     * epoch in its next KEK and tells its points; Bob is refused the KEK and is dropped, while Alice
     * takes the new epoch's key and carries on with the hub.
     */
    @Test
    public void memberRemovedAtTheAuthenticatorIsDroppedOnTheNewEpoch() throws Exception {
        DOF aliceDOF = dof("group-alice", false);
        point(aliceDOF, ALICE);
        DOFConnection bob = point(dof("group-bob", false), BOB);
        String bobAdded = heard.get(1);
        storage.add(member(BOB, 3, Collections.<DOFObjectID.Authentication>emptyList()));
        storage.add(group((short) 2, 0));
        waitFor(bobAdded.replace("added", "removed"), 10000);
        assertFalse(bob.isConnected());
        carryEvent(aliceDOF, credentials(ALICE), dofs.get(0), credentials(HUB), 32);
    }

    /**
     * A point that falls silent for longer than the hub's receive silence is dropped as if it had
     * left, while one that keeps speaking stays.
     */
    @Test
    public void silentPointExpires() throws Exception {
        DOF aliceDOF = dof("group-alice", false);
        point(aliceDOF, ALICE);
        point(dof("group-bob", false), BOB, Integer.MAX_VALUE);
        String aliceAdded = heard.get(0);
        String bobAdded = heard.get(1);
        waitFor(bobAdded.replace("added", "removed"), 2 * HUB_SILENCE);
        // Alice joined first: without her heartbeats she would have been dropped before Bob.
        assertFalse(heard.toString(), heard.contains(aliceAdded.replace("added", "removed")));
        carryEvent(aliceDOF, credentials(ALICE), dofs.get(0), credentials(HUB), 31);
    }

    /**
     * Three DOFs join a GROUP on a multicast address: the first steps up as manager, the others
     * join it; the manager's peer listener hears the two join, and each member's the manager. The
     * members reach the authenticator through a plain connection to its DOF.
     */
    @Test
    public void multicastGroupCarriesAnEvent() throws Exception {
        List<Set<DOFAddress>> joined = new ArrayList<Set<DOFAddress>>();
        MemoryAddress group = MemoryAddress.multicast("DOFSecureGroupTest-group");
        DOFServer unicast = dofs.get(0).createServer(new DOFServer.Config.Builder(DOFServer.Type.STREAM, MemoryAddress.unicast("DOFSecureGroupTest-as")).build());
        unicast.start(5000);
        List<DOF> members = Arrays.asList(dofs.get(0), dof("group-alice", false), dof("group-bob", false));
        List<DOFObjectID.Authentication> identities = Arrays.asList(HUB, ALICE, BOB);
        for (int i = 0; i < members.size(); i++) {
            DOF member = members.get(i);
            if (i > 0)
                member.createConnection(new DOFConnection.Config.Builder(DOFConnection.Type.STREAM, unicast.getState().getAddress()).build()).connect(5000);
            DOFServer server = member.createServer(new DOFServer.Config.Builder(DOFServer.Type.DATAGRAM, group).build());
            server.start(5000);
            DOFConnection connection = server.createConnection(new DOFConnection.Config.Builder(DOFConnection.Type.GROUP,
                    new DOFGroupAddress(group, GROUP)).setCredentials(credentials(identities.get(i))).build());
            final Set<DOFAddress> heardHere = Collections.synchronizedSet(new HashSet<DOFAddress>());
            joined.add(heardHere);
            connection.addPeerListener(new DOFConnection.PeerListener() {
                public void peerAdded(DOFConnection connection, DOFAddress peer, DOFSecurityScope scope) {
                    heardHere.add(peer);
                }
                public void peerRemoved(DOFConnection connection, DOFAddress peer) {
                    heardHere.remove(peer);
                }
                public void removed(DOFConnection connection, DOFException exception) { }
            });
            connection.connect(5000);
        }
        carryEvent(members.get(1), credentials(ALICE), members.get(2), credentials(BOB), 30);
        // The manager hears its two members; each member hears the manager it joined.
        for (long deadline = System.currentTimeMillis() + 5000; joined.get(0).size() + joined.get(1).size() + joined.get(2).size() < 4
                && System.currentTimeMillis() < deadline; )
            Thread.sleep(20);
        assertEquals(joined.toString(), 2, joined.get(0).size());
        assertEquals(joined.toString(), 1, joined.get(1).size());
        assertEquals(joined.get(1), joined.get(2));
    }

    /**
     * A POINT asked for without credentials is not made; the same DOF then joins with them. The
     * collector runs throughout the join, so anything the refused call left behind is finalized
     * while the new POINT's companion is being established, and must not take it down.
     */
    @Test
    public void pointWithoutCredentialsThenWithThemJoins() throws Exception {
        DOF aliceDOF = dof("group-alice", false);
        DOFConnection base = aliceDOF.createConnection(new DOFConnection.Config.Builder(DOFConnection.Type.DATAGRAM, address).build());
        DOFConnection.Config.Builder config = new DOFConnection.Config.Builder(DOFConnection.Type.POINT, new DOFGroupAddress(address, GROUP));
        assertNull(base.createConnection(config.build()));
        DOFConnection point = base.createConnection(config.setCredentials(credentials(ALICE)).build());
        final AtomicBoolean joined = new AtomicBoolean();
        Thread collector = new Thread() {
            public void run() {
                while (!joined.get()) {
                    System.gc();
                    System.runFinalization();
                }
            }
        };
        collector.start();
        try {
            point.connect(5000);
        } finally {
            joined.set(true);
            collector.join();
        }
        carryEvent(aliceDOF, credentials(ALICE), dofs.get(0), credentials(HUB), 33);
        assertFalse(heard.toString(), heard.toString().contains("removed"));
    }

    /**
     * A wrong key fails the validation; a node that is not a member of the group is refused the
     * group's key.
     */
    @Test
    public void refusedCredentialsDoNotJoin() throws Exception {
        DOF bobDOF = dof("group-bob", false);
        byte[] wrong = KEY.clone();
        wrong[0] = 1;
        for (DOFCredentials refused : Arrays.asList(DOFCredentials.Key.create(DOMAIN, BOB, wrong), credentials(OUTSIDER))) {
            DOFConnection base = bobDOF.createConnection(new DOFConnection.Config.Builder(DOFConnection.Type.DATAGRAM, address).build());
            DOFConnection point = base.createConnection(new DOFConnection.Config.Builder(DOFConnection.Type.POINT,
                    new DOFGroupAddress(address, GROUP)).setCredentials(refused).build());
            try {
                point.connect(5000);
                fail("joined with " + refused);
            } catch (DOFException expected) {
            }
            assertFalse(point.isConnected());
        }
        assertTrue(heard.toString(), heard.isEmpty());
    }
}
