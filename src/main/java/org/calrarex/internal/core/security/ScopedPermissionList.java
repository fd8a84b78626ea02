/*
 * Thread-safe list of distinct scoped permissions; each add path funnels into the varargs add,
 * which locks the backing list and skips entries already present by equals. isGrantKnown answers
 * whether an asked permission is covered. getSecurityScope then unions the scopes of every entry
 * that allows the permission. create builds a list from a permission set and a parallel scope
 * list.
 */
package org.calrarex.internal.core.security;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.calrarex.internal.core.OALCore;
import org.calrarex.internal.core.OALSecurityScope;
import org.calrarex.internal.core.OALSecurityScopeList;
import org.calrarex.oal.security.DOFPermission;
import org.calrarex.oal.security.DOFPermissionSet;

public class ScopedPermissionList
{
    private final List<ScopedPermission> permissions;

    public ScopedPermissionList() { this.permissions = new ArrayList<>(); }
	
    public ScopedPermissionList(List<ScopedPermission> permissions)
    {
        this.permissions = new ArrayList<>(permissions);
    }

    /**
     * Lock on the backing list is shared by every method that reads or changes it.
     */
    public void clear() { synchronized (this.permissions) { this.permissions.clear(); } }

    public void add(ScopedPermission... permissions)
    {
        if (permissions == null) return;	
        List<ScopedPermission> addList;
        synchronized (permissions) { addList = new ArrayList<>(Arrays.asList(permissions)); }
        synchronized (this.permissions)	
        {
            // contains uses ScopedPermission.equals, so an identical permission-scope pair is
            // stored once, while the same permission with another scope is added.
            for (ScopedPermission perm : addList) if (!this.permissions.contains(perm)) this.permissions.add(perm);
        }
    }

    public void add(List<ScopedPermission> permissions)
    {
        if (permissions == null) return;
        for (ScopedPermission perm : permissions) this.add(perm);
    }

    /**
     * Copies the other list under its own lock, then adds under this list's lock, so the two locks
     * are never held at the same time.
     */
    public void add(ScopedPermissionList scoped)
    {
        if (scoped == null) return;
        List<ScopedPermission> copy;
        synchronized (scoped.permissions) { copy = new ArrayList<>(scoped.permissions); }
        this.add(copy);
    }

    /**
     * Pairs entries by index, so permission i gets scope i. For example, two permissions with a
     * single scope are rejected by the size check.
     */
    public void add(DOFPermissionSet perms, OALSecurityScopeList scopes)
    {
        if (perms == null || scopes == null) throw new IllegalArgumentException("perms == null || scopes == null");
        if (perms.getPermissions().size() != scopes.getScopes().size()) throw new IllegalArgumentException("Permission set and scope list must be the same size.");
        for (int i = 0; i < perms.getPermissions().size(); i++)
        {
            DOFPermission perm = perms.getPermissions().get(i);
            OALSecurityScope scope = scopes.getScopes().get(i); // Same indexing as perm list.
            ScopedPermission sPerm = new ScopedPermission(perm, scope);
            this.add(sPerm);
        }
    }
    
    /**
     * Returns true at the first entry that (a) has the same permission type when useTypes is set
     * and the asked permission is explicit, (b) allows the asked permission, and (c) has a
     * non-masking scope or a terminal permission. An entry whose scope masks and whose permission
     * is not terminal never grants on its own.
     */
    public boolean isGrantKnown(DOFPermission askedPermission, boolean useTypes)
    {
        if (askedPermission == null) return false;
        synchronized (this.permissions)
        {
            for (ScopedPermission perm : this.permissions)
            {
                boolean isPermissionMatched = false;
                if (useTypes && (askedPermission.isExplicit()))
                    isPermissionMatched = (askedPermission.getPermissionType() == perm.getPermission().getPermissionType());
                else
                    isPermissionMatched = true;
                if (isPermissionMatched)
                {
                    if (askedPermission.isAllowedBy(perm.getPermission()))
                    {
                        if (!perm.getScope().isMasking() || perm.getPermission().isTerminal())
                            return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Exact equality match on the permission only, ignoring scope, type and isAllowedBy.
     */
    public boolean isGrantAsked(DOFPermission permission)
    {
        if (permission == null) return false;
        synchronized (this.permissions)
        {
            for (ScopedPermission scopedPerm: this.permissions)
                if (scopedPerm.getPermission().equals(permission)) return true;
        }
        return false;
    }

    /**
     * After isGrantKnown passes, every entry whose permission allows the asked one contributes its
     * scope, without the type and masking filters, and the result is OALSecurityScope.unionScopes
     * of them all. Returns null when no grant is known.
     */
    public OALSecurityScope getSecurityScope(OALCore arbiter, DOFPermission askedPermission, boolean useTypes)
    {
        if (!this.isGrantKnown(askedPermission, useTypes)) return null;

        List<OALSecurityScope> returnScopes = new ArrayList<>();
        synchronized (this.permissions)
        {
            for (ScopedPermission perm : this.permissions)
                if (askedPermission.isAllowedBy(perm.getPermission()))
                    returnScopes.add(perm.getScope());
        }
        return OALSecurityScope.unionScopes(returnScopes);
    }

    @Override
    public String toString() { return this.permissions.toString(); }

    /**
     * Null inputs become empty collections. Two nulls give an empty list, but a non-empty
     * permission set with null scopes fails the size check in add and throws
     * IllegalArgumentException.
     */
    public static ScopedPermissionList create(DOFPermissionSet perms, OALSecurityScopeList scopes)
    {
        if (perms == null) perms = new DOFPermissionSet.Builder().build();
        if (scopes == null)
        {
            List<OALSecurityScope> scopeList = new ArrayList<>();
            scopes = new OALSecurityScopeList(scopeList);	
        }
        ScopedPermissionList scopedPerms = new ScopedPermissionList();
        scopedPerms.add(perms, scopes);
        return scopedPerms;
    }
}
