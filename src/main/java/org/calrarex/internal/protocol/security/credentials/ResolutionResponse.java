/*
 * Marshallable resolution response carrying its raw bytes, the domain it resolves to and its
 * stage.
 */
package org.calrarex.internal.protocol.security.credentials;

import org.calrarex.internal.protocol.Marshallable;
import org.calrarex.oal.DOFObjectID;

public interface ResolutionResponse extends Marshallable {
    byte[] getBytes();

    DOFObjectID.Domain getDomainID();

    int getStage();
}
