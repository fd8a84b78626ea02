/*
 * Sets up a server DOF with an authenticator for DOMAIN, whose memory storage holds USER with KEY
 * and the requestor permission. A client DOF reaches the server over stream connections at one
 * memory address. Each test creates domains with good credentials and with WRONG_KEY, and
 * waitConnected polls each one until its state reaches the expected connection flag. The cases are
 * domains in the authenticator's own DOF, domains in the client DOF over connections that do or do
 * not trust DOMAIN, and connections that carry their own domain.
 */
package org.calrarex.oal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Collections;

import org.calrarex.oal.security.DOFPermission;
import org.calrarex.stubs.transport.MemoryAddress;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * Domains reach the authenticator of their domain, in their own DOF or over a connection.
 */
public class DOFDomainTest {

    static final DOFObjectID.Domain DOMAIN = DOFSecureSystemTest.DOMAIN;
    static final DOFObjectID.Authentication USER = DOFObjectID.Authentication.create(3, DOFSecureSystemTest.bytes("domain-user"));
    static final byte[] KEY = new byte[32];
    /**
     * This array differs from KEY only after startServer changes its first byte.
     */
    static final byte[] WRONG_KEY = new byte[32];

    private DOF serverDOF;
    private DOF clientDOF;
    private MemoryAddress address;

    @Before
    public void startServer() throws Exception {
        // This must happen before any credentials built from WRONG_KEY, or they would hold the
        // same bytes as KEY.
        WRONG_KEY[0] = 1;
        MemoryAuthenticatorStorage storage = new MemoryAuthenticatorStorage(DOMAIN);
        // USER is stored with private storage derived from KEY, so the tests expect only KEY-based
        // credentials to connect.
        storage.add(DOFAuthenticator.AuthenticationNode.create(USER, 1, DOFCredentials.Key.create(DOMAIN, USER, KEY).getPrivateStorage(),
                DOFSecureSystemTest.permissions(new DOFPermission.Requestor()), Collections.<DOFObjectID.Authentication>emptyList(), true));
        serverDOF = new DOF(new DOF.Config.Builder().setName("domain-server").build());
        clientDOF = new DOF(new DOF.Config.Builder().setName("domain-client").build());
        serverDOF.createAuthenticator(new DOFAuthenticator.Config.Builder(DOMAIN, (byte) 1, storage).build());
        address = MemoryAddress.unicast("DOFDomainTest");
        serverDOF.createServer(new DOFServer.Config.Builder(DOFServer.Type.STREAM, address).build()).start(5000);
    }

    @After
    public void destroy() {
        clientDOF.destroy();
        serverDOF.destroy();
    }

    /**
     * Polls up to 250 times, 20 ms apart (about 5 s), then asserts, so a flag that never changes
     * fails with the last value read.
     */
    static void waitConnected(DOFDomain domain, boolean connected) throws InterruptedException {
        for (int i = 0; i < 250 && domain.getState().isConnected() != connected; i++)
            Thread.sleep(20);
        assertEquals(connected, domain.getState().isConnected());
    }

    static DOFDomain.Config config(DOFCredentials credentials) {
        return new DOFDomain.Config.Builder(credentials).build();
    }

    /**
     * Only credentials the authenticator validates connect: a wrong key that names the domain
     * does not.
     */
    @Test
    public void domainOfTheAuthenticatorsDOFIsConnected() throws Exception {
        DOFDomain wrong = serverDOF.createDomain(config(DOFCredentials.Key.create(DOMAIN, USER, WRONG_KEY)));
        // These credentials name no domain, unlike those of named; both are expected to connect.
        DOFDomain domain = serverDOF.createDomain(new DOFDomain.Config.Builder(DOFCredentials.Key.create(USER, KEY)).setName("local").build());
        DOFDomain named = serverDOF.createDomain(config(DOFCredentials.Key.create(DOMAIN, USER, KEY)));
        waitConnected(domain, true);
        waitConnected(named, true);
        assertEquals("local", domain.getState().getName());
        // A negative cannot be awaited, so the test pauses a fixed 300 ms after the good domains
        // connect and then checks the wrong one is still down.
        Thread.sleep(300);
        assertFalse(wrong.getState().isConnected());
    }

    /**
     * TRP crosses a connection of the AS negotiator only for the domains the connection trusts.
     */
    @Test
    public void trustedDomainOfAConnectionReachesTheAuthenticator() throws Exception {
        // This connection trusts no domain, so the domain created next is expected to stay down
        // even after 500 ms.
        connect();
        DOFDomain untrusted = clientDOF.createDomain(new DOFDomain.Config.Builder(DOFCredentials.Key.create(USER, KEY)).build());
        Thread.sleep(500);
        assertFalse(untrusted.getState().isConnected());
        // A second connection, this one trusting DOMAIN, gives the later domains their path.
        connect(DOMAIN);
        DOFDomain wrong = clientDOF.createDomain(config(DOFCredentials.Key.create(DOMAIN, USER, WRONG_KEY)));
        DOFDomain domain = clientDOF.createDomain(new DOFDomain.Config.Builder(DOFCredentials.Key.create(USER, KEY)).build());
        DOFDomain named = clientDOF.createDomain(config(DOFCredentials.Key.create(DOMAIN, USER, KEY)));
        waitConnected(domain, true);
        waitConnected(named, true);
        Thread.sleep(300);
        assertFalse(wrong.getState().isConnected());
        DOFSystem system = clientDOF.createSystem(new DOFSystem.Config.Builder().setCredentials(DOFCredentials.Key.create(USER, KEY)).build());
        // The credentials were created without a domain, yet the system is expected to report
        // DOMAIN as theirs.
        assertEquals(DOMAIN, system.getState().getCredentials().getDomainID());
    }

    /**
     * A connection that brings its own domain has it validated over itself: good credentials keep
     * it up for the DOF's systems, a wrong key ends it.
     */
    @Test
    public void aConnectionWithItsOwnDomainNeedsValidCredentials() throws Exception {
        // The domain travels on this connection's own config and is validated over it by the
        // default AS negotiator.
        DOFConnection connection = clientDOF.createConnection(new DOFConnection.Config.Builder(DOFConnection.Type.STREAM, address)
                .setProtocolNegotiator(DOFProtocolNegotiator.createDefaultAS())
                .addDomain(config(DOFCredentials.Key.create(DOMAIN, USER, KEY))).build());
        connection.connect(5000);
        // Systems of the client DOF can then use the same credentials, which report DOMAIN.
        DOFSystem system = clientDOF.createSystem(new DOFSystem.Config.Builder().setCredentials(DOFCredentials.Key.create(DOMAIN, USER, KEY)).build());
        assertEquals(DOMAIN, system.getState().getCredentials().getDomainID());
        assertTrue(connection.isConnected());

        DOFConnection wrong = clientDOF.createConnection(new DOFConnection.Config.Builder(DOFConnection.Type.STREAM, address)
                .setProtocolNegotiator(DOFProtocolNegotiator.createDefaultAS())
                .addDomain(config(DOFCredentials.Key.create(DOMAIN, USER, WRONG_KEY))).build());
        // connect may or may not throw for the wrong key, so any DOFException is absorbed and the
        // flag is polled for about 5 s instead.
        try {
            wrong.connect(5000);
        } catch (DOFException expected) {
        }
        for (int i = 0; i < 250 && wrong.isConnected(); i++)
            Thread.sleep(20);
        assertFalse(wrong.isConnected());
    }

    /**
     * Each call opens a new connection; with no arguments, trusted is empty and the connection
     * trusts no domain.
     */
    private void connect(DOFObjectID.Domain... trusted) throws DOFException {
        clientDOF.createConnection(new DOFConnection.Config.Builder(DOFConnection.Type.STREAM, address)
                .setProtocolNegotiator(DOFProtocolNegotiator.createDefaultAS()).setTrustedDomains(trusted).build()).connect(5000);
    }
}
