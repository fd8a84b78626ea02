/*
 * Adds to DOFAuthenticator.CredentialStorage calls that take a ResolutionRequest, produce a
 * ResolutionResponse, report a domain and derive a shared secret from supplied bytes, each able to
 * throw DOFSecurityException.
 */
package org.calrarex.internal.protocol.security.credentials;

import org.calrarex.oal.DOFAuthenticator;
import org.calrarex.oal.DOFObjectID;
import org.calrarex.oal.security.DOFSecurityException;

public interface AuthenticatorCredentialStorage extends DOFAuthenticator.CredentialStorage {
    ResolutionResponse getResponse() throws DOFSecurityException;

    DOFObjectID.Domain getDomainID() throws DOFSecurityException;

    void update(ResolutionRequest request) throws DOFSecurityException;

    byte[] getSharedSecret(byte[] data) throws DOFSecurityException;
}
