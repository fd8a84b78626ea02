package org.calrarex.oal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.util.Collections;

import org.calrarex.oal.security.DOFPermission;
import org.calrarex.stubs.transport.MemoryAddress;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * Job 32: domains reach the authenticator of their domain, in their own DOF or over a connection.
 */
public class DOFDomainTest {

    static final DOFObjectID.Domain DOMAIN = DOFSecureSystemTest.DOMAIN;
    static final DOFObjectID.Authentication USER = DOFObjectID.Authentication.create(3, DOFSecureSystemTest.bytes("domain-user"));
    static final byte[] KEY = new byte[32];

    private DOF serverDOF;
    private DOF clientDOF;
    private MemoryAddress address;

    @Before
    public void startServer() throws Exception {
        MemoryAuthenticatorStorage storage = new MemoryAuthenticatorStorage(DOMAIN);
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

    static void waitConnected(DOFDomain domain, boolean connected) throws InterruptedException {
        for (int i = 0; i < 250 && domain.getState().isConnected() != connected; i++)
            Thread.sleep(20);
        assertEquals(connected, domain.getState().isConnected());
    }

    @Test
    public void domainOfTheAuthenticatorsDOFIsConnected() throws Exception {
        DOFDomain domain = serverDOF.createDomain(new DOFDomain.Config.Builder(DOFCredentials.Key.create(USER, KEY)).setName("local").build());
        waitConnected(domain, true);
        assertEquals("local", domain.getState().getName());
    }

    /**
     * TRP crosses a connection of the AS negotiator only for the domains the connection trusts.
     */
    @Test
    public void trustedDomainOfAConnectionReachesTheAuthenticator() throws Exception {
        connect();
        DOFDomain untrusted = clientDOF.createDomain(new DOFDomain.Config.Builder(DOFCredentials.Key.create(USER, KEY)).build());
        Thread.sleep(500);
        assertFalse(untrusted.getState().isConnected());
        connect(DOMAIN);
        DOFDomain domain = clientDOF.createDomain(new DOFDomain.Config.Builder(DOFCredentials.Key.create(USER, KEY)).build());
        waitConnected(domain, true);
        DOFSystem system = clientDOF.createSystem(new DOFSystem.Config.Builder().setCredentials(DOFCredentials.Key.create(USER, KEY)).build());
        assertEquals(DOMAIN, system.getState().getCredentials().getDomainID());
    }

    private void connect(DOFObjectID.Domain... trusted) throws DOFException {
        clientDOF.createConnection(new DOFConnection.Config.Builder(DOFConnection.Type.STREAM, address)
                .setProtocolNegotiator(DOFProtocolNegotiator.createDefaultAS()).setTrustedDomains(trusted).build()).connect(5000);
    }
}
