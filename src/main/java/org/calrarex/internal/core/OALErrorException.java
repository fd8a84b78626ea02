package org.calrarex.internal.core;

import org.calrarex.oal.DOFErrorException;
import org.calrarex.oal.DOFProviderInfo;

/**
 * An error exception that carries the information of the provider that raised it. DOFErrorException
 * keeps its provider-info constructors protected; this internal subclass opens them to the core.
 */
public class OALErrorException extends DOFErrorException
{
    private static final long serialVersionUID = 4181606528371702907L;

    /**
     * @param errorCode the error code.
     * @param providerInfo the provider that raised the error, or null.
     */
    public OALErrorException(int errorCode, DOFProviderInfo providerInfo)
    {
        super(errorCode, providerInfo);
    }
}
