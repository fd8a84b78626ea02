package org.calrarex.internal.protocol.security;

import org.calrarex.internal.core.OALCore;
import org.calrarex.internal.core.OALOperation;
import org.calrarex.internal.core.OperationProcessor;
import org.calrarex.internal.core.OperationSource;
import org.calrarex.internal.protocol.security.credentials.Credentials;
import org.calrarex.internal.protocol.trp.TRPRouter;
import org.calrarex.internal.protocol.trp.ValidateOperation;
import org.calrarex.oal.DOFException;
import org.calrarex.oal.DOFObjectID;
import org.calrarex.oal.security.DOFSecurityException;

/**
 * Object running the validation exchange.
 */
public class Validator
{
    private final OALCore core;
    private volatile boolean isValid = false;
    private volatile DOFObjectID.Source sourceID = null;
    private volatile ValidateOperation validateOp = null;

    public Validator(OALCore core)
    {
        this.core = core;
    }

    /**
     * Synchronously run a validation exchange.
     * @param senderCredentials Credentials to verify.
     * @param responderProcessor Responder processor.
     * @param senderProcessor Sender processor.
     * @param timeout Timeout.
     * @throws DOFSecurityException Security exception.
     */
    public void validate(Credentials senderCredentials,
                         OperationProcessor responderProcessor,
                         OperationProcessor senderProcessor,
                         int timeout) throws DOFSecurityException
    {
        OALOperation.State state = new OALOperation.State(core, new OALCore.EmptyOperationSource(), core.createOperationID(), timeout);
        validateOp = new ValidateOperation(state, senderCredentials, responderProcessor, senderProcessor);

        core.process(validateOp);
        try
        {
            validateOp.waitComplete(timeout);
        }
        catch(DOFException e)
        {
            throw new DOFSecurityException(400, e);
        }
        this.isValid = validateOp.isValid();
        this.sourceID = DOFObjectID.Source.create(validateOp.getResolutionResponse().sourceID);

        if(this.isValid)
        {
            TRPRouter router = (TRPRouter)core.getRouter(TRPRouter.class);
            OperationSource source = validateOp.getFirstResponse().getSource();
            if(source != null)
            {
                router.validTRPResponseRecieved(source.getOperationProcessor(), senderCredentials.getDomainID());
            }
        }
    }

    /**
     * Asynchronously run a validation exchange.
     */
    public void beginValidate(Credentials credentials,
                              OperationProcessor responderProcessor,
                              OperationProcessor senderProcessor,
                              int timeout,
                              OALOperation.CompleteListener listener)
    {
        OALOperation.State state = new OALOperation.State(core, new OALCore.EmptyOperationSource(), core.createOperationID(), timeout);
        validateOp = new ValidateOperation(state, credentials, responderProcessor, senderProcessor);
        validateOp.setCompleteListener(new ValidateCompleteListener(credentials, listener));
        core.process(validateOp);
    }

    public boolean isValid()
    {
        return isValid;
    }

    /**
     * Gets the source ID taken from the resolution response of the validation exchange.
     * Null until a validation has completed.
     * @return Source ID.
     */
    public DOFObjectID.Source getSourceID()
    {
        return sourceID;
    }

    /**
     * Gets the validation operation used by the responder.
     * @return Validation operation.
     */
    public ValidateOperation getValidateOperation()
    {
        return validateOp;
    }

    /**
     * Processes the responder side of a Validate exchange and passes the result to a listener.
     */
    private class ValidateCompleteListener implements OALOperation.CompleteListener
    {
        private final OALOperation.CompleteListener listener;
        private final Credentials credential;

        ValidateCompleteListener(Credentials credential,
                                 OALOperation.CompleteListener listener)
        {
            this.credential = credential;
            this.listener = listener;
        }

        /**
         * Processes the responder side of a validation exchange and
         * fires the listener.
         * @param op Operation
         * @param e Exception
         */
        @Override
        public void complete(OALOperation op, Exception e)
        {
            try
            {
                if(null != e)
                {
                    throw e;
                }
                isValid = validateOp.isValid();

                sourceID =  DOFObjectID.Source.create(validateOp.getResolutionResponse().sourceID);

                if(isValid)
                {
                    TRPRouter router = (TRPRouter)core.getRouter(TRPRouter.class);
                    OperationSource source = validateOp.getFirstResponse().getSource();
                    if(source != null)
                    {
                        router.validTRPResponseRecieved(source.getOperationProcessor(), credential.getDomainID());
                    }
                }

                core.getThreadPool().submit(new OALOperation.AsyncNotifyCompleteListener(op, null, listener));
            }
            catch(Exception ex)
            {
                core.getThreadPool().submit(new OALOperation.AsyncNotifyCompleteListener(op, ex, listener));
            }
        }
    }
}
