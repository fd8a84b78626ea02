package org.calrarex.oal.security;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.calrarex.internal.core.ImmutableList;
import org.calrarex.internal.protocol.Marshallable;
import org.calrarex.internal.util.BufferedPacket;
import org.calrarex.oal.DOFImmutable;
import org.calrarex.oal.DOFMarshalContext;
import org.calrarex.oal.DOFMarshalException;
import org.calrarex.oal.DOFPacket;

/**
 * An immutable, ordered collection of {@link DOFPermission DOFPermissions} without duplicates.
 * The order is the order in which the permissions were added; it is kept on the wire, so a list
 * of security scopes can be paired with the permissions by position.
 * <p>
 * Instances are created through {@link DOFPermissionSet.Builder}.
 */
public final class DOFPermissionSet implements Marshallable, Serializable, DOFImmutable
{
  private static final long serialVersionUID = -2707843622137428460L;

  private final ImmutableList<DOFPermission> permissions;

  private DOFPermissionSet(List<DOFPermission> permissions)
  {
    this.permissions = new ImmutableList<DOFPermission>(permissions);
  }

  /**
   * Get the permissions of this set.
   * @return an unmodifiable list of the permissions, in the order they were added.
   */
  public List<DOFPermission> getPermissions()
  {
    return this.permissions;
  }

  /**
   * Get the number of permissions in this set.
   * @return the number of permissions.
   */
  public int size()
  {
    return this.permissions.size();
  }

  /**
   * Check if every permission of this set is satisfied by the given permission set. An empty
   * set is allowed by any set.
   * @param ps The given (other) permission set.
   * @return true if each permission of this set is allowed by the given set.
   */
  public boolean isAllowedBy(DOFPermissionSet ps)
  {
    if(ps == null)
      return false;

    for(DOFPermission p : this.permissions)
    {
      if(!p.isAllowedBy(ps))
        return false;
    }

    return true;
  }

  /**
   * Get the complement of this set: the union of the complements of its permissions.
   * Permissions that define no complement (such as {@link DOFPermission.IAm IAm} and
   * {@link DOFPermission.ActAs ActAs}) add nothing.
   * @return the complement set, empty if no permission has a complement.
   */
  public DOFPermissionSet getComplement()
  {
    Builder builder = new Builder();

    for(DOFPermission p : this.permissions)
    {
      DOFPermissionSet complement = p.getComplement();
      if(complement != null)
        builder.addPermissions(complement);
    }

    return builder.build();
  }

  /**
   * Written back to front like the permissions themselves: the permissions last to first, then
   * the count as a compressed short, so a reader meets the count and then the permissions in
   * order.
   */
  public void marshal(DOFMarshalContext context, Object o, DOFPacket p) throws DOFMarshalException
  {
    BufferedPacket packet = (BufferedPacket)p;

    for(int i = this.permissions.size()-1; i >= 0; --i)
      this.permissions.get(i).marshal(context, null, packet);

    packet.putCompressedShort((short)this.permissions.size());
  }

  /**
   * Two sets are equal when they hold equal permissions, whatever their order.
   */
  @Override
  public boolean equals(Object o)
  {
    if(this == o)
      return true;
    if(o == null || o.getClass() != this.getClass())
      return false;

    DOFPermissionSet other = (DOFPermissionSet)o;
    return (this.permissions.size() == other.permissions.size()) && this.permissions.containsAll(other.permissions);
  }

  /**
   * Sums the hashes of the permissions, so it does not depend on their order, as equals.
   */
  @Override
  public int hashCode()
  {
    int hash = 0;
    for(DOFPermission p : this.permissions)
      hash += p.hashCode();
    return hash;
  }

  /**
   * Builder of {@link DOFPermissionSet} instances. A permission equal to one already added is
   * ignored.
   */
  public static final class Builder
  {
    private final List<DOFPermission> permissions = new ArrayList<DOFPermission>();

    /**
     * Starts with no permissions.
     */
    public Builder()
    {
    }

    /**
     * Starts with the permissions of the given set; null starts empty.
     * @param permissionSet the set to copy.
     */
    public Builder(DOFPermissionSet permissionSet)
    {
      if(permissionSet != null)
        this.permissions.addAll(permissionSet.permissions);
    }

    /**
     * Starts with the permissions read from a packet: a compressed short count, then that many
     * encoded permissions (see {@link DOFPermission#create(DOFMarshalContext, DOFPacket)}).
     * @param context the marshal context.
     * @param o unused.
     * @param packet the packet to read from.
     * @throws DOFMarshalException if the count or a permission cannot be read.
     */
    public Builder(DOFMarshalContext context, Object o, BufferedPacket packet) throws DOFMarshalException
    {
      try
      {
        int count = packet.getCompressedShort();
        for(int i = 0; i < count; i++)
          addPermission(DOFPermission.create(context, packet));
      }
      catch(Exception e)
      {
        throw new DOFMarshalException("Permission set unmarshal failed", e);
      }
    }

    /**
     * Add a permission.
     * @param permission the permission to add.
     * @return this builder.
     */
    public Builder addPermission(DOFPermission permission)
    {
      if(permission == null)
        throw new IllegalArgumentException("permission == null");
      if(!this.permissions.contains(permission))
        this.permissions.add(permission);
      return this;
    }

    /**
     * Add every permission of the given set.
     * @param permissionSet the set to add.
     * @return this builder.
     */
    public Builder addPermissions(DOFPermissionSet permissionSet)
    {
      if(permissionSet == null)
        throw new IllegalArgumentException("permissionSet == null");
      return addPermissions(permissionSet.permissions);
    }

    /**
     * Add every permission of the given collection.
     * @param permissions the permissions to add.
     * @return this builder.
     */
    public Builder addPermissions(Collection<DOFPermission> permissions)
    {
      if(permissions == null)
        throw new IllegalArgumentException("permissions == null");
      for(DOFPermission permission : permissions)
        addPermission(permission);
      return this;
    }

    /**
     * The list is copied, so the builder may be reused after build.
     * @return a new set with the permissions added so far.
     */
    public DOFPermissionSet build()
    {
      return new DOFPermissionSet(new ArrayList<DOFPermission>(this.permissions));
    }
  }
}
