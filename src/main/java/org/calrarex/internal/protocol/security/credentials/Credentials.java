/*
 * Contract for a serializable, marshallable credential whose domain is settled by exchanging
 * ResolutionRequest and ResolutionResponse objects. The exchange runs directly, through blocking
 * resolve with a timeout, or through beginResolve with a completion listener. It also exposes
 * identity, domains, stage, private storage and shared secret, and can produce an Identification
 * that describes it to the other side.
 */
package org.calrarex.internal.protocol.security.credentials;

import java.io.Serializable;

import org.calrarex.internal.core.OALCore;
import org.calrarex.internal.core.OALOperation;
import org.calrarex.internal.core.OperationProcessor;
import org.calrarex.internal.protocol.Marshallable;
import org.calrarex.oal.DOFObjectID;
import org.calrarex.oal.security.DOFSecurityException;

public interface Credentials extends Marshallable, Serializable {
    short getType();

    DOFObjectID.Authentication getIdentity();

    byte[] getStorageKey();

    DOFObjectID.Domain getDomainID();

    DOFObjectID.Domain getTargetDomainID();

    byte[] getPrivateStorage();

    byte[] getSharedSecret() throws DOFSecurityException;

    int getStage();

    boolean isResolved();

    void reset();

    ResolutionRequest getResolutionRequest();

    void resolutionResponse(ResolutionResponse response) throws DOFSecurityException;

    Identification getIdentification();

    void resolve(OALCore core, OperationProcessor rdProcessor, int timeoutMillis) throws DOFSecurityException;

    void beginResolve(OALCore core, OperationProcessor rdProcessor, int timeoutMillis, OALOperation.CompleteListener complete);

    int getRdid();

    byte[] getBytes();
}
