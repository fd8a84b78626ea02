/*
 * Marshallable description of a credential by type, identity and domain, able to derive the shared
 * secret from private storage bytes.
 */
package org.calrarex.internal.protocol.security.credentials;

import org.calrarex.internal.protocol.Marshallable;
import org.calrarex.oal.DOFObjectID;
import org.calrarex.oal.security.DOFSecurityException;

public interface Identification extends Marshallable {
    short getType();

    DOFObjectID.Authentication getIdentity();

    DOFObjectID.Domain getDomainID();

    byte[] getSharedSecret(byte[] privateStorage) throws DOFSecurityException;
}
