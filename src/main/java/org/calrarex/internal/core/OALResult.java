package org.calrarex.internal.core;

import org.calrarex.oal.DOFObjectID;
import org.calrarex.oal.DOFProviderInfo;
import org.calrarex.oal.DOFResult;

/** Class OALResult represents a result, and contains the provider info and (optional) result value.
 * 
 */
public final class OALResult<T> implements DOFResult<T> {

    private final DOFProviderInfo pInfo;
    private final T value;

    /** Constructor if there is no result. */
    public OALResult(DOFObjectID oid, OALNode node) {
        // value is null here, so get() cannot tell this apart from a result whose value was null.
        // A null node makes the provider info report null address and state.
        pInfo = new OALProviderInfo(oid, node);
        value = null;
    }

    /** Constructor. Contains the provider info and optional result value.
     */
    public OALResult(DOFObjectID oid, T value, OALNode node) {
        pInfo = new OALProviderInfo(oid, node);
        this.value = value;
    }

    /** Gets information of about the provider. */
    public DOFProviderInfo getProviderInfo() {
        return pInfo;
    }

    /** Get the (optional) result value.
     */
    public T get() {
        return value;
    }
}
