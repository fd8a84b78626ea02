/*
 * Builds one DOF with an authenticator over in-memory storage holding five identities, then has
 * each test create secure systems in that same DOF whose credentials the authenticator resolves
 * against the stored nodes. The tests check that credentials resolve and survive a round trip
 * through their bytes, that a wrong key or password is refused with its own error code, and that
 * domain membership and the bindings each node was granted decide which invokes, gets and provides
 * succeed. DOMAIN, bytes and permissions are also used by the group tests.
 */
package org.calrarex.oal;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.calrarex.oal.security.DOFPermission;
import org.calrarex.oal.security.DOFPermissionSet;
import org.calrarex.oal.security.DOFSecurityException;
import org.calrarex.oal.value.DOFInt32;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * An authenticator in the DOF resolves key and password credentials for secure
 * systems and grants their permissions.
 */
public class DOFSecureSystemTest {

    static final DOFObjectID.Domain DOMAIN = DOFObjectID.Domain.create(3, bytes("secure.example"));
    static final DOFObjectID.Authentication KEY_USER = DOFObjectID.Authentication.create(3, bytes("key-user"));
    static final DOFObjectID.Authentication PASSWORD_USER = DOFObjectID.Authentication.create(3, bytes("password-user"));
    static final DOFObjectID.Authentication PROVIDER = DOFObjectID.Authentication.create(3, bytes("provider"));
    static final DOFObjectID.Authentication BOUND_USER = DOFObjectID.Authentication.create(3, bytes("bound-user"));
    static final DOFObjectID.Authentication READER = DOFObjectID.Authentication.create(3, bytes("reader"));
    /**
     * Filled with the values 0 to 31 before each test; every key credential built in a test method
     * reads those bytes, and four of the five stored identities use this same key.
     */
    static final byte[] KEY = new byte[32];
    static final DOFInterface IFACE = new DOFInterface.Builder(DOFInterfaceID.create((byte) 1, 0x7904L))
            .addMethod(1, new DOFType[] {}, new DOFType[] {}).addProperty(2, false, true, DOFInt32.TYPE).build();
    static final DOFObjectID OID = DOFObjectID.create(1, new byte[] { 0, 4 });
    /** Answers every invoke of IFACE's method with no values, and every get with 7. */
    static final DOFObject.Provider ANSWERING = new DOFSystemTest.ProviderAdapter() {
        @Override
        public void invoke(DOFOperation.Provide operation, DOFRequest.Invoke request, DOFInterface.Method method, List<DOFValue> parameters) {
            request.respond();
        }

        @Override
        public void get(DOFOperation.Provide operation, DOFRequest.Get request, DOFInterface.Property property) {
            request.respond(new DOFInt32(7));
        }
    };

    private DOF dof;
    private DOFAuthenticator authenticator;
    private MemoryAuthenticatorStorage storage;

    static byte[] bytes(String text) {
        return text.getBytes(StandardCharsets.UTF_8);
    }

    /**
     * Every permission passed in lands in a single set stored under key 1, the only entry the map
     * ever has; the group test hands this map straight to node creation.
     */
    static Map<Integer, DOFPermissionSet> permissions(DOFPermission... permissions) {
        Map<Integer, DOFPermissionSet> map = new HashMap<Integer, DOFPermissionSet>();
        map.put(1, new DOFPermissionSet.Builder().addPermissions(Arrays.asList(permissions)).build());
        return map;
    }

    @Before
    public void createAuthenticator() {
        // This has to happen before the nodes below are built, because each key node takes its
        // private storage from KEY; for example KEY[5] becomes 5.
        for (int i = 0; i < KEY.length; i++)
            KEY[i] = (byte) i;
        storage = new MemoryAuthenticatorStorage(DOMAIN);
        // Each node gets a distinct source ID, from 1 to 5, and an empty group list.
        storage.add(DOFAuthenticator.AuthenticationNode.create(KEY_USER, 1,
                DOFCredentials.Key.create(DOMAIN, KEY_USER, KEY).getPrivateStorage(),
                permissions(new DOFPermission.Requestor(), new DOFPermission.Provider()),
                Collections.<DOFObjectID.Authentication>emptyList(), true));
        storage.add(DOFAuthenticator.AuthenticationNode.create(PASSWORD_USER, 2,
                DOFCredentials.Password.create(DOMAIN, PASSWORD_USER, "right password").getPrivateStorage(),
                permissions(new DOFPermission.Requestor()),
                Collections.<DOFObjectID.Authentication>emptyList(), true));
        // PROVIDER holds Provider with a PROVIDE binding limited to IFACE but no Requestor, so it
        // can serve IFACE and nothing more.
        storage.add(DOFAuthenticator.AuthenticationNode.create(PROVIDER, 3,
                DOFCredentials.Key.create(DOMAIN, PROVIDER, KEY).getPrivateStorage(),
                permissions(new DOFPermission.Provider(), new DOFPermission.Binding.Builder(DOFPermission.Binding.ACTION_PROVIDE)
                        .addInterfaceID(IFACE.getInterfaceID()).build()),
                Collections.<DOFObjectID.Authentication>emptyList(), true));
        // The EXECUTE binding on IFACE is what lets this identity invoke method 1 in the domain
        // test.
        storage.add(DOFAuthenticator.AuthenticationNode.create(BOUND_USER, 4,
                DOFCredentials.Key.create(DOMAIN, BOUND_USER, KEY).getPrivateStorage(),
                permissions(new DOFPermission.Requestor(), new DOFPermission.Binding.Builder(DOFPermission.Binding.ACTION_EXECUTE)
                        .addInterfaceID(IFACE.getInterfaceID()).build()),
                Collections.<DOFObjectID.Authentication>emptyList(), true));
        // READ on IFACE alone: gets pass, invokes are refused.
        storage.add(DOFAuthenticator.AuthenticationNode.create(READER, 5,
                DOFCredentials.Key.create(DOMAIN, READER, KEY).getPrivateStorage(),
                permissions(new DOFPermission.Requestor(), new DOFPermission.Binding.Builder(DOFPermission.Binding.ACTION_READ)
                        .addInterfaceID(IFACE.getInterfaceID()).build()),
                Collections.<DOFObjectID.Authentication>emptyList(), true));
        dof = new DOF(new DOF.Config.Builder().setName("secure").build());
        // Systems created later in this DOF with DOMAIN credentials are resolved and granted
        // permissions by this authenticator.
        authenticator = dof.createAuthenticator(new DOFAuthenticator.Config.Builder(DOMAIN, (byte) 1, storage).build());
    }

    @After
    public void destroy() {
        dof.destroy();
    }

    @Test
    public void keyAndPasswordCredentialsAreResolvedAndAuthorized() throws Exception {
        // Created without a domain, so the credentials start unresolved; createSystem below
        // resolves these same objects.
        DOFCredentials key = DOFCredentials.Key.create(KEY_USER, KEY);
        DOFCredentials password = DOFCredentials.Password.create(PASSWORD_USER, "right password");
        assertFalse(key.isResolved());
        // The byte form must rebuild equal credentials both before and, at the loop below, after
        // resolution.
        assertArrayEquals(key.getBytes(), DOFCredentials.create(key.getBytes()).getBytes());
        assertArrayEquals(password.getBytes(), DOFCredentials.create(password.getBytes()).getBytes());

        DOFSystem keySystem = dof.createSystem(new DOFSystem.Config.Builder().setCredentials(key).build());
        DOFSystem passwordSystem = dof.createSystem(new DOFSystem.Config.Builder().setCredentials(password).build());
        // Creating the systems is what resolved them: both now carry DOMAIN, which they did not
        // hold when built.
        for (DOFCredentials resolved : Arrays.asList(key, password)) {
            assertTrue(resolved.isResolved());
            assertEquals(DOMAIN, resolved.getDomainID());
            assertArrayEquals(resolved.getBytes(), DOFCredentials.create(resolved.getBytes()).getBytes());
        }
        assertEquals(DOMAIN, keySystem.getState().getCredentials().getDomainID());
        assertEquals(PASSWORD_USER, passwordSystem.getState().getCredentials().getIdentity());
    }

    @Test
    public void wrongKeyAndPasswordAreRefused() {
        byte[] wrong = KEY.clone();
        // Only the first byte changes, from 0 to 99, which is enough to fail validation.
        wrong[0] = 99;
        // A refused key yields error code 400, whereas a refused password yields
        // DOFException.FAILED, so the code depends on the credential type.
        assertRefused(DOFCredentials.Key.create(DOMAIN, KEY_USER, wrong), 400);
        assertRefused(DOFCredentials.Password.create(DOMAIN, PASSWORD_USER, "wrong password"), DOFException.FAILED);
    }

    /**
     * createSystem reports the refusal as an IllegalStateException whose cause is the
     * DOFSecurityException carrying the code being compared.
     */
    private void assertRefused(DOFCredentials credentials, int errorCode) {
        try {
            dof.createSystem(new DOFSystem.Config.Builder().setCredentials(credentials).build());
            fail("wrong credentials were authorized");
        } catch (IllegalStateException expected) {
            assertEquals(errorCode, ((DOFSecurityException) expected.getCause()).getErrorCode());
        }
    }

    /**
     * Works for any stored identity, because every key node was built from the same KEY.
     */
    private DOFSystem secure(DOFObjectID.Authentication identity) {
        return dof.createSystem(new DOFSystem.Config.Builder().setCredentials(DOFCredentials.Key.create(DOMAIN, identity, KEY)).build());
    }

    /**
     * A secure system's operations carry the scope it was granted: a system of the same domain is
     * served, an unsecured one does not reach the provider.
     */
    @Test
    public void onlySystemsOfTheDomainReachASecureProvider() throws Exception {
        DOFSystem provider = secure(PROVIDER);
        provider.createObject(OID).beginProvide(IFACE, Integer.MAX_VALUE, ANSWERING, null);
        DOFSystem member = secure(BOUND_USER);
        DOFObject target = member.waitProvider(OID, IFACE.getInterfaceID(), 5000);
        // Succeeds only because BOUND_USER holds EXECUTE on IFACE and shares the provider's
        // domain.
        target.beginInvoke(IFACE.getMethod(1), Arrays.<DOFValue>asList(), null, 5000, null, null).waitResult(5000);

        // A system with no credentials gets no security scope, so the query comes back empty.
        DOFSystem unsecured = dof.createSystem(new DOFSystem.Config.Builder().build());
        assertTrue(unsecured.query(new DOFQuery.Builder().addFilter(OID, IFACE.getInterfaceID()).build()).isEmpty());
        try {
            // Rather than being refused, the invoke goes unanswered, so the short 300 ms timeout
            // ends it with TIMEOUT.
            unsecured.createObject(OID).beginInvoke(IFACE.getMethod(1), Arrays.<DOFValue>asList(), null, 300, null, null).waitResult(5000);
            fail("an unsecured system reached a secure provider");
        } catch (DOFErrorException e) {
            assertEquals(DOFErrorException.TIMEOUT, e.getErrorCode());
        }
    }

    /**
     * A system's own operations are held to the permissions it was granted: a reader's get is
     * answered, but its invoke is refused once the authenticator will not grant EXECUTE, and a
     * system that may not extend is refused the provide it holds no PROVIDE for.
     */
    @Test
    public void aSystemIsHeldToTheBindingsItWasGranted() throws Exception {
        DOFSystem provider = secure(PROVIDER);
        provider.createObject(OID).beginProvide(IFACE, Integer.MAX_VALUE, ANSWERING, null);
        DOFSystem reader = secure(READER);
        DOFObject target = reader.waitProvider(OID, IFACE.getInterfaceID(), 5000);
        // READ suffices for a get, and ANSWERING replies with 7.
        assertEquals(new DOFInt32(7), target.beginGet(IFACE.getProperty(2), null, 5000, null, null).waitResult(5000).get());
        try {
            // The same target refuses the invoke, since READER holds no EXECUTE; the security
            // error code expected is 1.
            target.beginInvoke(IFACE.getMethod(1), Arrays.<DOFValue>asList(), null, 5000, null, null).waitResult(5000);
            fail("a reader invoked a method");
        } catch (DOFSecurityException expected) {
            assertEquals(1, expected.getErrorCode());
        }

        // With extending disallowed, the system keeps only what READER was granted, which has no
        // PROVIDE.
        DOFSystem fixed = dof.createSystem(new DOFSystem.Config.Builder().setPermissionsExtendAllowed(false)
                .setCredentials(DOFCredentials.Key.create(DOMAIN, READER, KEY)).build());
        // A distinct object ID keeps this provide apart from the one already running on OID.
        DOFOperation.Provide provide = fixed.createObject(DOFObjectID.create(1, new byte[] { 0, 5 }))
                .beginProvide(IFACE, Integer.MAX_VALUE, ANSWERING, null);
        // The refusal arrives as the operation's exception after completion, not as a throw from
        // beginProvide, so the test must wait before reading it.
        provide.waitComplete();
        assertEquals(1, ((DOFSecurityException) provide.getException()).getErrorCode());
    }
}
