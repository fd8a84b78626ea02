/*
 * Sets up one DOF that hosts two authenticators, for domains A and B, each backed by an in-memory
 * storage of identity nodes. A's storage also holds a remote domain node that names B under RDID,
 * and B's matching node for A, which maps A's users to VISITOR, is added only by the tests that
 * need it. The provide helper registers a provider in B whose invoke handler captures the
 * request's security scope. The tests check three things: remote credentials resolve to B's
 * visitor, tunnelling needs the tunnel permission or permission extension, and resolution fails
 * when B has no node for A.
 */
package org.calrarex.oal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import org.calrarex.oal.security.DOFPermission;
import org.calrarex.oal.security.DOFSecurityException;
import org.calrarex.stubs.transport.MemoryAddress;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * A system of domain A reaches a provider of domain B, the domains related by remote domain
 * nodes in the authenticators' storages, through remote credentials and tunnels.
 */
public class DOFRemoteDomainTest {

    /**
     * Builds an authentication ID of type 3 from the name's bytes. The same helper is used for
     * identities in both domains.
     */
    static DOFObjectID.Authentication id(String name) {
        return DOFObjectID.Authentication.create(3, DOFSecureSystemTest.bytes(name));
    }

    static final DOFObjectID.Domain DOMAIN_A = DOFObjectID.Domain.create(3, DOFSecureSystemTest.bytes("alpha.example"));
    static final DOFObjectID.Domain DOMAIN_B = DOFObjectID.Domain.create(3, DOFSecureSystemTest.bytes("beta.example"));
    static final DOFObjectID.Authentication USER = id("alpha-user"), SERVER = id("alpha-server"), PLAIN = id("alpha-plain");
    static final DOFObjectID.Authentication VISITOR = id("beta-visitor"), PROVIDER = id("beta-provider");
    static final DOFObjectID OID = DOFSecureSystemTest.OID;
    static final DOFInterface IFACE = DOFSecureSystemTest.IFACE;
    /**
     * Identifier under which A knows B. The tunnel permission names it, and the remote credentials
     * report it after resolution.
     */
    static final int RDID = 7;
    /**
     * The single key shared by every identity node and every key credential, so node and key stay
     * consistent for the same domain and identity.
     */
    static final byte[] KEY = new byte[32];
    /**
     * Used by both remote domain nodes, A's node for B and B's node for A.
     */
    static final byte[] LINK_KEY = DOFSecureSystemTest.bytes("an inter-domain key of 32 bytes!");

    private DOF dof;
    private MemoryAuthenticatorStorage storageA, storageB;

    /**
     * Derives the node's private storage from key credentials built with KEY for the same domain
     * and identity, so credentials from key() or from DOFCredentials.Key.create with KEY
     * authenticate against it. The varargs become the node's permission set.
     */
    static DOFAuthenticator.AuthenticationNode node(DOFObjectID.Domain domain, DOFObjectID.Authentication id, int sid, DOFPermission... perms) {
        return DOFAuthenticator.AuthenticationNode.create(id, sid, DOFCredentials.Key.create(domain, id, KEY).getPrivateStorage(),
                DOFSecureSystemTest.permissions(perms), Collections.<DOFObjectID.Authentication>emptyList(), true);
    }

    @Before
    public void createDomains() {
        DOFPermission all = new DOFPermission.Binding.Builder(DOFPermission.Binding.ACTION_ALL).build();
        DOFPermission req = new DOFPermission.Requestor(), prov = new DOFPermission.Provider(), tunnel = new DOFPermission.TunnelDomain(RDID);
        storageA = new MemoryAuthenticatorStorage(DOMAIN_A);
        // USER and SERVER carry TunnelDomain(RDID), while PLAIN does not; the first test relies on
        // that difference to refuse PLAIN's tunnel.
        storageA.add(node(DOMAIN_A, USER, 1, req, prov, all, tunnel));
        storageA.add(node(DOMAIN_A, SERVER, 4, req, prov, all, tunnel));
        storageA.add(node(DOMAIN_A, PLAIN, 5, req, all));
        storageB = new MemoryAuthenticatorStorage(DOMAIN_B);
        // In B, VISITOR may only request and PROVIDER may only provide.
        storageB.add(node(DOMAIN_B, VISITOR, 2, req, all));
        storageB.add(node(DOMAIN_B, PROVIDER, 3, prov, all));
        // B admits A's users as its visitor; A knows B under RDID.
        storageA.add(DOFAuthenticator.RemoteDomainNode.create(DOFObjectID.Authentication.create(DOMAIN_B), LINK_KEY, RDID, null, true));
        // Both authenticators live in this one DOF, so a system of either domain can be
        // authenticated without any connection.
        dof = new DOF(new DOF.Config.Builder().setName("remote-domain").build());
        dof.createAuthenticator(new DOFAuthenticator.Config.Builder(DOMAIN_A, (byte) 1, storageA).build());
        dof.createAuthenticator(new DOFAuthenticator.Config.Builder(DOMAIN_B, (byte) 2, storageB).build());
    }

    @After
    public void destroy() {
        dof.destroy();
    }

    private void linkBToA() {
        // B's node for A, kept under its own ID 9 and mapping A's users to VISITOR. Without it,
        // remote credentials fail to resolve, as unknownRemoteDomainIsRefused shows.
        storageB.add(DOFAuthenticator.RemoteDomainNode.create(DOFObjectID.Authentication.create(DOMAIN_A), LINK_KEY, 9, VISITOR, true));
    }

    /**
     * The returned reference is set only when an invoke reaches the provider. Callers read it
     * after invoke(...), which blocks until the response arrives.
     */
    private AtomicReference<DOFSecurityScope> provide() {
        final AtomicReference<DOFSecurityScope> scope = new AtomicReference<DOFSecurityScope>();
        system(dof, DOFCredentials.Key.create(DOMAIN_B, PROVIDER, KEY)).createObject(OID).beginProvide(IFACE, Integer.MAX_VALUE, new DOFSystemTest.ProviderAdapter() {
            @Override
            public void invoke(DOFOperation.Provide operation, DOFRequest.Invoke request, DOFInterface.Method method, List<DOFValue> parameters) {
                scope.set(request.getSecurityScope());
                request.respond();
            }
        }, null);
        return scope;
    }

    private static DOFCredentials remote() {
        // USER's credentials of domain A aimed at domain B. They resolve to B's identity when a
        // system is created with them.
        return DOFCredentials.create(key(USER), DOMAIN_B);
    }

    private static DOFSystem system(DOF dof, DOFCredentials credentials) {
        return dof.createSystem(new DOFSystem.Config.Builder().setCredentials(credentials).build());
    }

    private static DOFCredentials key(DOFObjectID.Authentication identity) {
        return DOFCredentials.Key.create(DOMAIN_A, identity, KEY);
    }

    /** Remote credentials resolve to B's visitor; a system of A tunnels to B only if permitted. */
    @Test(timeout = 20000)
    public void remoteCredentialsAndTunnelReachTheOtherDomain() throws Exception {
        linkBToA();
        AtomicReference<DOFSecurityScope> scope = provide();
        // After the system is created and used, the credentials report B's domain, VISITOR as the
        // identity and RDID, not USER's own values.
        DOFCredentials remote = remote();
        invoke(system(dof, remote));
        assertEquals(DOMAIN_B, remote.getDomainID());
        assertEquals(VISITOR, remote.getIdentity());
        assertEquals(RDID, remote.getRemoteDomainID());
        // The provider saw the request in B's security scope; that scope is then passed to
        // setRemoteDomain below.
        assertEquals(DOMAIN_B, scope.get().getDomainID());

        // A system of A that tunnels into B through the captured scope. It works because USER
        // holds TunnelDomain(RDID).
        invoke(dof.createSystem(new DOFSystem.Config.Builder().setCredentials(key(USER)).setRemoteDomain(scope.get()).build()));
        try {
            // PLAIN lacks the tunnel permission, so createSystem throws an IllegalStateException
            // whose cause is a DOFSecurityException with code 400.
            dof.createSystem(new DOFSystem.Config.Builder().setCredentials(key(PLAIN)).setRemoteDomain(scope.get()).build());
            fail("a system without the tunnel permission tunnelled");
        } catch (IllegalStateException expected) {
            assertEquals(400, ((DOFSecurityException) expected.getCause()).getErrorCode());
        }
    }

    /**
     * Another DOF's system with remote credentials is tunnelled into B over a connection of A. The
     * connection extends its permissions by the tunnel permission it needs: one that may
     * not extend them never reaches the provider.
     */
    @Test(timeout = 30000)
    public void remoteDomainIsTunnelledOverAConnection() throws Exception {
        linkBToA();
        provide();
        // The server's DOF learns A's relation to B by discovery from a domain of A.
        DOFDomain a = dof.createDomain(new DOFDomain.Config.Builder(key(SERVER)).setDiscoverRemote(true).build());
        // The server is started only after this domain reports that it is connected.
        DOFDomainTest.waitConnected(a, true);
        MemoryAddress address = MemoryAddress.unicast("DOFRemoteDomainTest");
        // A secure server with SERVER's credentials that allows tunnelled domains.
        dof.createServer(new DOFServer.Config.Builder(DOFServer.Type.STREAM, address).setSecurityDesire(DOF.SecurityDesire.SECURE)
                .addCredentials(key(SERVER)).setTunnelDomains(true).build()).start(5000);
        // Tries without and then with permission extension. Each pass builds a fresh client DOF
        // and destroys it in finally, so the second pass starts with no connection.
        for (boolean isExtendAllowed : new boolean[] { false, true }) {
            DOF client = new DOF(new DOF.Config.Builder().setName("remote-domain-client-" + isExtendAllowed).build());
            try {
                // The client trusts domain B and asks for tunnelling; only the extension flag
                // changes between passes.
                client.createConnection(new DOFConnection.Config.Builder(DOFConnection.Type.STREAM, address).setSecurityDesire(DOF.SecurityDesire.SECURE)
                        .setCredentials(key(USER)).setTunnelDomains(true).setTrustedDomains(DOMAIN_B)
                        .setPermissionsExtendAllowed(isExtendAllowed).build()).connect(5000);
                DOFSystem visitor = system(client, remote());
                // The interest lets the provider in B become visible to the client across the
                // connection.
                visitor.beginInterest(OID, IFACE.getInterfaceID(), DOFInterestLevel.WATCH, Integer.MAX_VALUE, null, null);
                if (isExtendAllowed) {
                    invoke(visitor);
                } else {
                    try {
                        // Without extension the provider never appears, so the one-second wait
                        // ends with TIMEOUT.
                        visitor.waitProvider(OID, IFACE.getInterfaceID(), 1000);
                        fail("a connection that may not extend its permissions tunnelled");
                    } catch (DOFErrorException expected) {
                        assertEquals(DOFErrorException.TIMEOUT, expected.getErrorCode());
                    }
                }
            } finally {
                client.destroy();
            }
        }
    }

    private static void invoke(DOFSystem system) throws DOFException {
        // Waits up to 5 s for the provider, then invokes method 1 with no parameters and blocks
        // for the result. Any DOFException propagates to the test.
        system.waitProvider(OID, IFACE.getInterfaceID(), 5000).beginInvoke(IFACE.getMethod(1), Arrays.<DOFValue>asList(), null, 5000, null, null).waitResult(5000);
    }

    /** Without B's remote domain node for A, B's authenticator refuses the request. */
    @Test(timeout = 20000)
    public void unknownRemoteDomainIsRefused() {
        // linkBToA is not called here, so B has no node for A.
        DOFCredentials remote = remote();
        try {
            system(dof, remote);
            fail("remote credentials resolved without a remote domain node");
        } catch (IllegalStateException expected) {
            // Creating the system fails with an IllegalStateException whose cause is a
            // DOFSecurityException with code FAILED.
            assertEquals(DOFException.FAILED, ((DOFSecurityException) expected.getCause()).getErrorCode());
        }
        // A failed attempt leaves the credentials unresolved.
        assertFalse(remote.isResolved());
    }
}
