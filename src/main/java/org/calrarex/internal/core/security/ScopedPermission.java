/*
 * Pairs a permission with the security scope it applies to, as an immutable value. Both parts are
 * required at construction. Equality and hashing cover both fields, so the same permission under
 * two different scopes counts as two distinct entries in ScopedPermissionList.
 */
package org.calrarex.internal.core.security;

import org.calrarex.internal.core.OALSecurityScope;
import org.calrarex.oal.security.DOFPermission;

public class ScopedPermission
{
    private final DOFPermission permission;
    private final OALSecurityScope scope;

    public ScopedPermission(DOFPermission permission, OALSecurityScope scope)
    {
        // Because both fields are checked here, the null branches in hashCode and equals are never
        // taken for instances built by this constructor.
        if (permission == null || scope == null)
            throw new IllegalArgumentException("permission == null || scope == null");
        this.permission = permission;
        this.scope = scope;
    }

    public DOFPermission getPermission() { return this.permission; }

    public OALSecurityScope getScope() { return this.scope; }

    @Override
    public String toString() { return this.permission + " - " + this.scope; }

    /**
     * Standard 31-multiplier combination of the permission and scope hashes, consistent with
     * equals.
     */
    @Override
    public int hashCode()
    {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((this.permission == null) ? 0 : this.permission.hashCode());
        result = prime * result + ((this.scope == null) ? 0 : this.scope.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj)
    {
        if (this == obj) return true;
        if (obj == null) return false;
        if (getClass() != obj.getClass()) return false;
        ScopedPermission other = (ScopedPermission)obj;
        if (this.permission == null)
        {
            if (other.permission != null) return false;
        }
        else if (!this.permission.equals(other.permission)) return false;
        if (this.scope == null)
        {
            if (other.scope != null) return false;
        }
        else if (!this.scope.equals(other.scope)) return false;
        return true;
    }
}
