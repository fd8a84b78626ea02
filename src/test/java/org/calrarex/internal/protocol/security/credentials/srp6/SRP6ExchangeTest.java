/*
 * Runs SRP6 credential resolution between SRP6Credentials and an AuthenticatorCredentialStorage in
 * two round trips, passing every message through its byte form. The first request yields the
 * storage, which is given the registered private storage and answers. The client then moves to
 * stage 1 and sends a second request, which the storage checks with update before its final
 * response. With the matching password both sides end with the same shared secret, while a
 * different password is refused at update. A separate test calls SRP6Engine directly to check that
 * a zero public value is refused.
 */
package org.calrarex.internal.protocol.security.credentials.srp6;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.nio.charset.StandardCharsets;

import org.calrarex.internal.protocol.security.AuthenticationException;
import org.calrarex.internal.protocol.security.EncryptionUtil;
import org.calrarex.internal.protocol.security.credentials.AuthenticatorCredentialStorage;
import org.calrarex.internal.protocol.security.credentials.CredPDUFactory;
import org.calrarex.internal.protocol.security.credentials.ResolutionRequest;
import org.calrarex.internal.protocol.security.credentials.ResolutionResponse;
import org.calrarex.internal.util.BufferedPacket;
import org.calrarex.oal.DOFMarshalContext;
import org.calrarex.oal.DOFObjectID;
import org.calrarex.oal.security.DOFSecurityException;
import org.junit.Test;

/**
 * The two-stage SRP6 exchange: SRP6Credentials on the client, SRP6Storage on the authenticator,
 * every request and response marshalled and read back through CredPDUFactory as on the wire.
 */
public class SRP6ExchangeTest {
    private static final DOFObjectID.Domain DOMAIN =
            DOFObjectID.Domain.create(3, "domain".getBytes(StandardCharsets.UTF_8));
    private static final DOFObjectID.Authentication IDENTITY =
            DOFObjectID.Authentication.create(3, "user@example.com".getBytes(StandardCharsets.UTF_8));

    /**
     * Requests are read back with the COMMAND context and no domain, and responses with the
     * RESPONSE context and the test domain.
     */
    private static ResolutionRequest send(ResolutionRequest request) throws Exception {
        byte[] bytes = request.getBytes();
        return CredPDUFactory.createRequest(DOFMarshalContext.COMMAND, null, new BufferedPacket(bytes, 0, bytes.length));
    }

    private static ResolutionResponse send(ResolutionResponse response) throws Exception {
        byte[] bytes = response.getBytes();
        return CredPDUFactory.createResponse(DOFMarshalContext.RESPONSE, DOMAIN, new BufferedPacket(bytes, 0, bytes.length));
    }

    /**
     * The authenticator's node stores the private storage made from the registered password.
     */
    private static final byte[] PRIVATE_STORAGE =
            new SRP6Credentials(DOMAIN, IDENTITY, "secret password").getPrivateStorage();

    @Test
    public void rightPasswordResolvesToTheStoredSecret() throws Exception {
        SRP6Credentials client = new SRP6Credentials(DOMAIN, IDENTITY, "secret password");

        ResolutionRequest first = send(client.getResolutionRequest());
        assertTrue(first.isInitial());
        // The storage comes from the parsed first request and is given the private storage before
        // it answers.
        AuthenticatorCredentialStorage storage = first.getCredentialStorage();
        storage.setPrivateStorage(DOMAIN, IDENTITY, PRIVATE_STORAGE);
        client.resolutionResponse(send(storage.getResponse()));
        // After the first response the client is at stage 1 and ready for its second request.
        assertEquals(1, client.getStage());

        storage.update(send(client.getResolutionRequest()));
        client.resolutionResponse(send(storage.getResponse()));

        assertTrue(client.isResolved());
        assertEquals(DOMAIN, client.getDomainID());
        // The secret must match three ways: from the storage, from the client, and from the
        // client's identification given the private storage.
        assertArrayEquals(storage.getSharedSecret(PRIVATE_STORAGE), client.getSharedSecret());
        assertArrayEquals(client.getIdentification().getSharedSecret(PRIVATE_STORAGE), client.getSharedSecret());
    }

    @Test
    public void wrongPasswordIsRefusedByTheAuthenticator() throws Exception {
        // This password differs from the registered one only in the case of its first letter.
        SRP6Credentials client = new SRP6Credentials(DOMAIN, IDENTITY, "Secret password");

        AuthenticatorCredentialStorage storage = send(client.getResolutionRequest()).getCredentialStorage();
        storage.setPrivateStorage(DOMAIN, IDENTITY, PRIVATE_STORAGE);
        // The first round still completes; the mismatch shows only when the storage checks the
        // second request.
        client.resolutionResponse(send(storage.getResponse()));
        try {
            storage.update(send(client.getResolutionRequest()));
            fail("validA of a wrong password accepted");
        } catch (AuthenticationException expected) {
            assertEquals(AuthenticationException.ACCESS_DENIED, expected.getErrorCode());
        }
        assertFalse(client.isResolved());
    }

    @Test
    public void publicValueZeroModNIsRefused() throws Exception {
        // The verifier is made from the registered password with fresh random bytes as its second
        // argument; the refusal must come from A alone.
        byte[] v = SRP6Engine.compute_v(SRP6Credentials.GROUP_SIZE, EncryptionUtil.createSessionKey(),
                SRP6Engine.compute_partial_x(IDENTITY, "secret password"));
        byte[] b = EncryptionUtil.createSessionKey();
        byte[] B = SRP6Engine.compute_B(SRP6Credentials.GROUP_SIZE, b, v);
        // A = 0 would force the authenticator's S to 0 whatever the password.
        try {
            SRP6Engine.compute_server_S(SRP6Credentials.GROUP_SIZE, b, new byte[128], B, v);
            fail("A = 0 accepted");
        } catch (DOFSecurityException expected) {
        }
    }
}
