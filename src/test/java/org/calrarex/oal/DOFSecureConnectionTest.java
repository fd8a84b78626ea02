/*
 * Before each test, this sets up an in-memory storage of four identities, an authenticator for
 * DOMAIN on the server DOF, and a secure stream server that uses SERVER's key credentials. The
 * client DOF has no authenticator of its own. connect opens a secure connection with key
 * credentials for a given identity. provideAndWatch provides DOFSecureSystemTest's interface on
 * the server side and waits until the client side sees it. Teardown destroys both DOFs.
 */
package org.calrarex.oal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.calrarex.oal.security.DOFPermission;
import org.calrarex.oal.security.DOFSecurityException;
import org.calrarex.oal.security.DOFSecurityMode;
import org.calrarex.stubs.transport.MemoryAddress;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * A secure stream connection between two DOFs, authenticated by the authenticator of the
 * server's DOF and carrying operations in the CCM mode; a connection whose credentials lack the
 * binding permission for an operation cannot send it.
 */
public class DOFSecureConnectionTest {

    static final DOFObjectID.Authentication SERVER = DOFObjectID.Authentication.create(3, DOFSecureSystemTest.bytes("server"));
    static final DOFObjectID.Authentication CLIENT = DOFObjectID.Authentication.create(3, DOFSecureSystemTest.bytes("client"));
    static final DOFObjectID.Authentication UNBOUND = DOFObjectID.Authentication.create(3, DOFSecureSystemTest.bytes("unbound"));
    static final DOFObjectID.Authentication PASSWORD_CLIENT = DOFObjectID.Authentication.create(3, DOFSecureSystemTest.bytes("password-client"));
    static final DOFObjectID.Domain DOMAIN = DOFSecureSystemTest.DOMAIN;
    /**
     * Shared by the key-based nodes and by every key credential the tests build, so these
     * credentials match their stored nodes.
     */
    static final byte[] KEY = new byte[32];

    private DOF serverDOF;
    private DOF clientDOF;
    private DOFServer server;
    private MemoryAddress address;

    @Before
    public void startServer() throws Exception {
        MemoryAuthenticatorStorage storage = new MemoryAuthenticatorStorage(DOMAIN);
        DOFPermission all = new DOFPermission.Binding.Builder(DOFPermission.Binding.ACTION_ALL).build();
        // SERVER and CLIENT may provide, request and perform every binding action.
        storage.add(DOFAuthenticator.AuthenticationNode.create(SERVER, 1, DOFCredentials.Key.create(DOMAIN, SERVER, KEY).getPrivateStorage(),
                DOFSecureSystemTest.permissions(new DOFPermission.Provider(), new DOFPermission.Requestor(), all),
                Collections.<DOFObjectID.Authentication>emptyList(), true));
        storage.add(DOFAuthenticator.AuthenticationNode.create(CLIENT, 2, DOFCredentials.Key.create(DOMAIN, CLIENT, KEY).getPrivateStorage(),
                DOFSecureSystemTest.permissions(new DOFPermission.Provider(), new DOFPermission.Requestor(), all),
                Collections.<DOFObjectID.Authentication>emptyList(), true));
        // UNBOUND's binding covers only the read and provide actions, and
        // connectionWithoutBindingPermissionCannotInvoke expects its invoke to be refused.
        storage.add(DOFAuthenticator.AuthenticationNode.create(UNBOUND, 3, DOFCredentials.Key.create(DOMAIN, UNBOUND, KEY).getPrivateStorage(),
                DOFSecureSystemTest.permissions(new DOFPermission.Requestor(), new DOFPermission.Provider(),
                        new DOFPermission.Binding.Builder(DOFPermission.Binding.ACTION_READ | DOFPermission.Binding.ACTION_PROVIDE).build()),
                Collections.<DOFObjectID.Authentication>emptyList(), true));
        // This node's private storage comes from password credentials with the pass phrase.
        // passwordCredentialsResolveOverTheConnection connects with the same identity and phrase
        // but gives no domain.
        storage.add(DOFAuthenticator.AuthenticationNode.create(PASSWORD_CLIENT, 4, DOFCredentials.Password.create(DOMAIN, PASSWORD_CLIENT, "pass phrase").getPrivateStorage(),
                DOFSecureSystemTest.permissions(new DOFPermission.Provider(), new DOFPermission.Requestor(), all),
                Collections.<DOFObjectID.Authentication>emptyList(), true));
        serverDOF = new DOF(new DOF.Config.Builder().setName("secure-server").build());
        clientDOF = new DOF(new DOF.Config.Builder().setName("secure-client").build());
        // Only the server DOF gets an authenticator for DOMAIN.
        serverDOF.createAuthenticator(new DOFAuthenticator.Config.Builder(DOMAIN, (byte) 1, storage).build());
        address = MemoryAddress.unicast("DOFSecureConnectionTest");
        // The server presents SERVER's credentials, which secureConnectionCarriesAnInvoke checks
        // as the peer's identity.
        server = serverDOF.createServer(new DOFServer.Config.Builder(DOFServer.Type.STREAM, address)
                .setSecurityDesire(DOF.SecurityDesire.SECURE).addCredentials(DOFCredentials.Key.create(DOMAIN, SERVER, KEY)).build());
        server.start(5000);
    }

    @After
    public void destroy() {
        clientDOF.destroy();
        serverDOF.destroy();
    }

    /**
     * Waits up to 5 s for the secure connection. A failure surfaces as a DOFException from
     * connect.
     */
    private DOFConnection connect(DOFObjectID.Authentication identity) throws DOFException {
        DOFConnection connection = clientDOF.createConnection(new DOFConnection.Config.Builder(DOFConnection.Type.STREAM, address)
                .setSecurityDesire(DOF.SecurityDesire.SECURE).setCredentials(DOFCredentials.Key.create(DOMAIN, identity, KEY)).build());
        connection.connect(5000);
        return connection;
    }

    private DOFObject provideAndWatch() throws DOFException {
        // The systems always use SERVER and CLIENT credentials, whatever identity the connection
        // used. In the UNBOUND test, only the connection is UNBOUND.
        DOFSystem providing = serverDOF.createSystem(new DOFSystem.Config.Builder().setCredentials(DOFCredentials.Key.create(DOMAIN, SERVER, KEY)).build());
        DOFSystem requesting = clientDOF.createSystem(new DOFSystem.Config.Builder().setCredentials(DOFCredentials.Key.create(DOMAIN, CLIENT, KEY)).build());
        providing.createObject(DOFSecureSystemTest.OID).beginProvide(DOFSecureSystemTest.IFACE, Integer.MAX_VALUE, DOFSecureSystemTest.ANSWERING, null);
        requesting.beginInterest(DOFSecureSystemTest.OID, DOFSecureSystemTest.IFACE.getInterfaceID(), DOFInterestLevel.WATCH, Integer.MAX_VALUE, null, null);
        // Waits up to 5 s for the provider to be seen on the client side.
        return requesting.waitProvider(DOFSecureSystemTest.OID, DOFSecureSystemTest.IFACE.getInterfaceID(), 5000);
    }

    @Test
    public void connectionWithoutBindingPermissionCannotInvoke() throws Exception {
        connect(UNBOUND);
        DOFObject target = provideAndWatch();
        try {
            // The invoke is given 2 s, and the test expects a DOFSecurityException with code 1
            // instead of a result.
            target.beginInvoke(DOFSecureSystemTest.IFACE.getMethod(1), Arrays.<DOFValue>asList(), null, 2000, null, null).waitResult(5000);
            fail("refused operation or connection succeeded");
        } catch (DOFSecurityException e) {
            assertEquals(1, e.getErrorCode());
        }
    }

    @Test
    public void secureConnectionCarriesAnInvoke() throws Exception {
        DOFConnection connection = connect(CLIENT);
        assertTrue(connection.isConnected());
        // The cast throws a ClassCastException if the connection negotiated a mode other than CCM.
        DOFSecurityMode.CCM mode = (DOFSecurityMode.CCM) connection.getState().getSecurityMode();
        assertTrue(mode.isEncrypt());
        assertEquals(SERVER, connection.getState().getPeerCredentials().getIdentity());

        DOFObject target = provideAndWatch();
        DOFResult<List<DOFValue>> result = target.beginInvoke(DOFSecureSystemTest.IFACE.getMethod(1), Arrays.<DOFValue>asList(), null, 5000, null, null).waitResult(5000);
        // The result names the provider it came from.
        assertEquals(DOFSecureSystemTest.OID, result.getProviderInfo().getProviderID());
    }

    @Test
    public void badCredentialsFailToConnect() throws Exception {
        // A clone is altered so the shared KEY stays intact for the stored nodes. The altered copy
        // is used as CLIENT's key, and the test expects connect to fail with code 400.
        byte[] wrong = KEY.clone();
        wrong[0] = 1;
        DOFConnection connection = clientDOF.createConnection(new DOFConnection.Config.Builder(DOFConnection.Type.STREAM, address)
                .setSecurityDesire(DOF.SecurityDesire.SECURE).setCredentials(DOFCredentials.Key.create(DOMAIN, CLIENT, wrong)).build());
        try {
            connection.connect(5000);
            fail("refused operation or connection succeeded");
        } catch (DOFSecurityException e) {
            assertEquals(400, e.getErrorCode());
        }
        // A refused connection stays disconnected.
        assertFalse(connection.isConnected());
    }

    /**
     * Password credentials without a domain are resolved over the connection itself, in
     * both SRP-6 stages, by the authenticator of the server's DOF.
     */
    @Test
    public void passwordCredentialsResolveOverTheConnection() throws Exception {
        // The password credentials carry no domain.
        DOFConnection connection = clientDOF.createConnection(new DOFConnection.Config.Builder(DOFConnection.Type.STREAM, address)
                .setSecurityDesire(DOF.SecurityDesire.SECURE).setCredentials(DOFCredentials.Password.create(PASSWORD_CLIENT, "pass phrase")).build());
        connection.connect(5000);
        // After connecting, the credentials report DOMAIN and stay of the password type.
        assertEquals(DOMAIN, connection.getState().getCredentials().getDomainID());
        assertEquals(DOFCredentials.PASSWORD, connection.getState().getCredentials().getType());
    }
}
