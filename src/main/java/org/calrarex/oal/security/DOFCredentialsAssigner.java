package org.calrarex.oal.security;

import org.calrarex.oal.DOFCredentials;
import org.calrarex.oal.DOFObjectID;

/**
 * Assigns credentials by domain to the connections a server accepts. A connection with no
 * credentials of its own, whose server has none for the domain either, asks the assigner.
 */
public interface DOFCredentialsAssigner {
    /**
     * Returns the credentials to use for a domain.
     *
     * @param domain the domain the credentials are needed for.
     * @return the credentials for that domain, or null if none are assigned to it.
     */
    public DOFCredentials getCredentials(DOFObjectID.Domain domain);
}
