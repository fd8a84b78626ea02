/*
 * Checks that SharedKeyCredentials for the broadcast domain refuse a resolution response whose
 * proof does not validate, and keep their state.
 */
package org.calrarex.internal.protocol.security.credentials.key;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import org.calrarex.oal.DOFObjectID;
import org.calrarex.oal.security.DOFSecurityException;
import org.junit.Test;

/**
 * Credentials for the broadcast domain take the domain of a resolution response only when its
 * proof validates.
 */
public class SharedKeyCredentialsTest {

    @Test
    public void responseThatDoesNotValidateLeavesTheCredentialsUnresolved() {
        SharedKeyCredentials credentials = new SharedKeyCredentials(DOFObjectID.DOMAIN_BROADCAST,
                DOFObjectID.Authentication.create(3, "alice".getBytes()), new byte[32]);
        DOFObjectID.Domain domain = DOFObjectID.Domain.create(3, "secure.example".getBytes());
        try {
            // The 40-byte proof is not computed from the credentials, so resolutionResponse must
            // throw.
            credentials.resolutionResponse(new SharedKeyResolutionResponse(domain, new byte[40]));
            fail("a response with a wrong proof was accepted");
        } catch (DOFSecurityException expected) {
        }
        // Still at stage 1 with the broadcast domain: the refused response changed nothing.
        assertEquals(1, credentials.getStage());
        assertEquals(DOFObjectID.DOMAIN_BROADCAST, credentials.getDomainID());
    }
}
