package org.calrarex.internal.protocol.oap;

import org.calrarex.oal.DOFAddress;

/**
 * Operation that carries a source address.
 */
public interface StreamRequestOperation {
    /**
     * @return the source {@link DOFAddress}
     */
    DOFAddress getSourceAddress();
}
