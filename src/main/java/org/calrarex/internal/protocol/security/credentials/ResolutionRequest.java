/*
 * Marshallable resolution request exposing raw bytes, a security node identifier, credential
 * storage and whether it is initial.
 */
package org.calrarex.internal.protocol.security.credentials;

import org.calrarex.internal.protocol.Marshallable;

public interface ResolutionRequest extends Marshallable {
    byte[] getSecurityNodeIdentifier();

    byte[] getBytes();

    AuthenticatorCredentialStorage getCredentialStorage();

    boolean isInitial();
}
