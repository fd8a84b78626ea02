package org.calrarex.oal;

import java.util.List;

import org.calrarex.internal.core.OALCore;
import org.calrarex.internal.core.OALSecurityScope;
import org.calrarex.internal.core.security.DomainStore;

/**
 * A security scope: the domain and the scopes in it within which secured operations are
 * allowed. Scopes are made by the library, for example for a received request
 * ({@link DOFRequest#getSecurityScope()}). This object is immutable.
 */
public final class DOFSecurityScope implements DOFImmutable
{
    private final OALSecurityScope scope;

    /**
     * Builds a scope from its domain and scope IDs.
     *
     * @param core the core.
     * @param alias the domain alias.
     * @param ids the scope IDs, or null for none.
     * @param isAllScopes whether every scope of the domain is included.
     * @param isMasking whether the scope is masking.
     */
    DOFSecurityScope(final OALCore core, final DomainStore.DomainAlias alias, final List<Integer> ids, final boolean isAllScopes,
            final boolean isMasking)
    {
        scope = new OALSecurityScope(core, this, alias, ids, isAllScopes, isMasking);
    }

    /**
     * Reads a scope from a packet.
     *
     * @param core the core.
     * @param alias the domain alias.
     * @param context the marshal context.
     * @param args the marshal arguments.
     * @param packet the packet.
     * @throws DOFMarshalException if the packet does not hold a scope.
     */
    DOFSecurityScope(final OALCore core, final DomainStore.DomainAlias alias, final DOFMarshalContext context, final Object args,
            final DOFPacket packet) throws DOFMarshalException
    {
        scope = new OALSecurityScope(core, this, alias, context, args, packet);
    }

    /**
     * @return the internal scope this object stands for.
     */
    OALSecurityScope getOalSecurityScope()
    {
        return scope;
    }

    /**
     * Gets the domain of the scope.
     *
     * @return the domain ID.
     */
    public DOFObjectID.Domain getDomainID()
    {
        return scope.getDomainID();
    }

    @Override
    public boolean equals(final Object obj)
    {
        if (this == obj)
            return true;
        if (obj == null || getClass() != obj.getClass())
            return false;
        return scope.equals(((DOFSecurityScope) obj).scope);
    }

    @Override
    public int hashCode()
    {
        return scope.hashCode();
    }

    @Override
    public String toString()
    {
        return scope.toString();
    }
}
