/*
 * Runs a session exchange synchronously. resolve builds an operation state with a fresh operation
 * ID and an empty operation source. It wraps the request, credentials and responder processor in a
 * SessionOperation, hands it to the core, and waits up to the timeout. It then returns that
 * operation's session response.
 */
package org.calrarex.internal.protocol.security;

import org.calrarex.internal.core.OALCore;
import org.calrarex.internal.core.OALOperation;
import org.calrarex.internal.core.OperationProcessor;
import org.calrarex.internal.protocol.security.credentials.Credentials;
import org.calrarex.internal.protocol.trp.SessionOperation;
import org.calrarex.oal.DOFException;

/**
 * Resolves a session by running a session operation through the core and
 * waiting for its response.
 */
public class SessionResolver
{
    /**
     * The core is the only field; each resolve call builds its own state and operation, so calls
     * share nothing else.
     */
    private final OALCore core;

    public SessionResolver(OALCore core)
    {
        this.core = core;
    }

    public Authenticator.SessionResponse resolve(Credentials credentials,
                                                 Authenticator.SessionRequest request,
                                                 OperationProcessor responderProcessor,
                                                 int timeout) throws DOFException
    {
        // Run the session operation synchronously, bounded by the timeout.
        OALOperation.State state = new OALOperation.State(core,
                                            new OALCore.EmptyOperationSource(),
                                            core.createOperationID(),
                                            timeout);
        SessionOperation operation = new SessionOperation(state, request, credentials, responderProcessor);

        core.process(operation);
        // The same timeout bounds both the operation state and this wait.
        operation.waitComplete(timeout);
        return operation.getSessionResponse();
    }

}
