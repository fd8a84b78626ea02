package org.calrarex.oal.security;

import java.io.IOException;
import java.io.InvalidObjectException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import org.calrarex.internal.core.ImmutableList;
import org.calrarex.internal.protocol.Marshallable;
import org.calrarex.internal.util.BufferedPacket;
import org.calrarex.internal.util.HashCode;
import org.calrarex.oal.DOF;
import org.calrarex.oal.DOFException;
import org.calrarex.oal.DOFImmutable;
import org.calrarex.oal.DOFInterfaceID;
import org.calrarex.oal.DOFMarshalContext;
import org.calrarex.oal.DOFMarshalException;
import org.calrarex.oal.DOFObjectID;
import org.calrarex.oal.DOFPacket;
import org.calrarex.oal.DOFUtil;

/**
 * An abstract class that represents the possible permissions.
 * The main difference between a DOFPermission and a {@link java.security.Permission} is that this class
 * only represents the permission semantics and not the permission enforcement actions. A secondary difference
 * is that this class defines a binary data representation.
 */
public abstract class DOFPermission implements Marshallable, Serializable, DOFImmutable
{
  private static final long serialVersionUID = 1184726464220407233L;

  /** A permission type that defines the permission to perform actions on remote objects. The
   * {@link DOFPermission.Binding Binding} extension permission class encapsulates
   * a bind permission action.
   */
  public static final short BINDING = 1;
  /** A permission type that defines the permission to be identified within a local context.
   * The {@link org.calrarex.oal.security.DOFPermission.IAm IAm} extension permission class encapsulates
   * the identification of an identity. */
  public static final short I_AM = 3;
  /** A permission type that defines the permission to be identified within a local context. The
   * {@link org.calrarex.oal.security.DOFPermission.ActAs ActAs} and
   * {@link org.calrarex.oal.security.DOFPermission.ActAsAny ActAsAny} extension permission classes
   * encapsulate the delegate ID permission.
   */
  public static final short ACT_AS = 5;
  /** A permission type that semantically mirrors the {@link #BINDING} permission type
   * but with the caveat that no wildcard attributes are allowed in an instance of this permission
   * type. */
  private static final short BINDING_WITHOUT_WILDCARDS = 7;
  /** A permission type that defines the permission to act in a requestor role.
   * The {@link org.calrarex.oal.security.DOFPermission.Requestor Requestor} extension permission class
   * encapsulates the requestor permission.
   */
  public static final short REQUESTOR = 128;
  /** A permission type that defines the permission to to act in a provider role.
   * The {@link org.calrarex.oal.security.DOFPermission.Provider Provider} extension permission class
   * encapsulates the provider permission.
   */
  public static final short PROVIDER = 130;
  /** A permission type that defines the permission to define a PDO type.
   * The {@link org.calrarex.oal.security.DOFPermission.Define Define} extension permission class
   * encapsulates the define permission.
   */
  public static final short DEFINE = 131;
  /** A permission type that defines the permission to receive data from a particular tunnel domain.
   * The {@link org.calrarex.oal.security.DOFPermission.TunnelDomain TunnelDomain} extension permission class
   * encapsulates the tunnel domain permission.
   */
  public static final short TUNNEL_DOMAIN = 133;

  /**
   * The extra factories are kept in a static list shared by every caller. addFactory only appends,
   * so a factory stays registered for the life of the class.
   */
  private static final Factory defaultFactory = new DefaultFactory();
  private static final Factory unknownFactory  = new UnknownFactory();
  private static final List<Factory> factories = new ArrayList<Factory>();

  /**
   * Check if this permission is satisfied by the given permission.
   * @param p The given (other) permission.
   * @return true if this permission is satisfied by the given permission.
   */
  public abstract boolean isAllowedBy(DOFPermission p);

  /**
   * Check if this permission intersects the given permission.
   * @param p The given (other) permission.
   * @return <code>true</code> if the two permissions overlap in permission definition.
   */
  public abstract boolean isIntersection(DOFPermission p);

  /**
   * Check if this permission is satisfied by the given permission set.
   * @param ps The given (other) permission set.
   * @return true if this permission is satisfied by the given permission set.
   */
  public abstract boolean isAllowedBy(DOFPermissionSet ps);

  /**
   * Check if this permission is terminal.
   * @return true if the permission is terminal.
   */
  public abstract boolean isTerminal();

  /**
   * Normalize this permission to a set of terminal permissions.
   * @return A DOFPermissionSet instance containing terminal permissions.
   */
  public abstract DOFPermissionSet normalize();

  /**
   * Check if this permission is explicit.
   */
  public boolean isExplicit()
  {
    // Requestor and Provider return true; the other permissions here keep false.
    return false;
  }

  /**
   * Get the complement of this permission.
   */
  public abstract DOFPermissionSet getComplement();

  /**
   * Get the permission type.
   * @return the permission type.
   */
  public abstract short getPermissionType();

  /**
   * Overridden marshal method specific to DOFPermission.
   */
  public void marshal(DOFMarshalContext c, Object o, DOFPacket o2) throws DOFMarshalException
  {
  }

  /**
   * Get the byte representation.
   */
  public abstract byte[] getBytes();

  /**
   * Two permissions are equal exactly when they are of the same class and their encodings match
   * byte for byte, so the order of listed items matters; Binding.Builder sorts its lists for this
   * reason. The method is final so every subclass keeps this rule.
   */
  public final boolean equals(Object o)
  {
    if (o == null || o.getClass() != this.getClass())
      return false;

    DOFPermission p = (DOFPermission)o;
    return Arrays.equals(this.getBytes(), p.getBytes());
  }

  /**
   * Hashes the same encoding that equals compares, which keeps the two consistent.
   */
  public final int hashCode()
  {
    HashCode hash = new HashCode();
    hash.update(this.getBytes());
    return (int)hash.getValue();
  }

  /**
   * Add a permission factory for permission creation.
   */
  public static void addFactory(Factory factory)
  {
    // Added factories are consulted after the default factory, so they only ever receive types it
    // does not support.
    factories.add(factory);
  }

  /**
   * Create a DOF permission from its byte form.
   */
  public static DOFPermission create(byte[] permission) throws DOFSecurityException
  {
    short permType = BufferedPacket.getCompressedShort(permission, 0);

    try
    {
      if(defaultFactory.isSupportedType(permType))
        return defaultFactory.create(permission);
    }
    catch(Exception e)
    {
      if(DOF.Log.isLogError())
        DOF.Log.message("DOFPermission", DOF.Log.Level.ERROR, "Default permission factory failure", e);
      throw new DOFSecurityException(402, "DOFPermission.create: Failed to create permission type "+permType, e);
    }

    Iterator<Factory> i = factories.iterator();
    while(i.hasNext())
    {
      Factory factory = i.next();
      try
      {
        if(factory.isSupportedType(permType) == false)
          continue;

        return factory.create(permission);
      }
      catch(Exception e)
      {
        if(DOF.Log.isLogError())
          DOF.Log.message("DOFPermission", DOF.Log.Level.ERROR, "Permission factory failure", e);
      }
    }

    try
    {
      if(unknownFactory.isSupportedType(permType))
        return unknownFactory.create(permission);
    }
    catch(Exception e)
    {
      if(DOF.Log.isLogError())
        DOF.Log.message("DOFPermission", DOF.Log.Level.ERROR, "Unknown permission factory failure", e);
    }

    throw new DOFSecurityException(402, "DOFPermission.create: No valid permission factory found for permission type "+permType);
  }

  /**
   * Create a DOF permission from its in-memory packet form.
   */
  public static DOFPermission create(DOFMarshalContext c, DOFPacket p) throws DOFSecurityException
  {
    // If the bytes were taken but could not be turned into a permission, they are put back so the
    // packet is left as it was. If reading them failed, permission stays null and nothing is put
    // back.
    BufferedPacket packet = (BufferedPacket)p;

    byte[] permission = null;

    try
    {
      permission = getPermissionData(packet);
      return create(permission);
    }
    catch(Exception e)
    {
      // Put back the bytes that were read in.
      if(permission != null)
        packet.putByteArray(permission);

      throw new DOFSecurityException(402, e.getMessage(), e);
    }
  }

  /**
   * Returns one whole encoded permission and consumes it from the packet. The parity of the type
   * decides the layout: odd types carry a compressed data length followed by that many bytes, and
   * even types are the type alone. The total is the width of the type, plus the width of the
   * length field, plus dataLen; for an odd type with dataLen 10 it is the two header widths plus
   * 10.
   */
  private static byte[] getPermissionData(BufferedPacket packet)
  {
    int packetLength = 0;

    // Type
    short permType = packet.readCompressedShort();
    packetLength += BufferedPacket.getCompressedShortLength(permType);

    // Odd permission types carry a data length followed by the data
    if((permType % 2) != 0)
    {
      // The length field follows the type, so it is peeked at the type's encoded width. Nothing is
      // consumed until getByteArray below.
      short dataLen = packet.readCompressedShort(BufferedPacket.getCompressedShortLength(permType));
      packetLength += BufferedPacket.getCompressedShortLength(dataLen);
      packetLength += dataLen;
    }

    return packet.getByteArray(packetLength);
  }

  /**
   * The DOFPermission Factory interface. The Factory interface is used in the creation of DOFPermissions.
   */
  public static interface Factory
  {
    /**
     * Check if the given permission type is supported by this factory.
     * @param permissionType The permission type
     * @return true if this type is supported.
     */
    public boolean isSupportedType(short permissionType);
    /**
     * Create a DOFPermission from the given byte data representation.
     * @param data The encoded permission byte data
     * @return The created permission.
     */
    public DOFPermission create(byte[] data) throws DOFException;
  }

  /**
   * Default Factory implementation that creates core DOFPermissions.
   */
  private static class DefaultFactory implements Factory
  {
    public boolean isSupportedType(short permissionType)
    {
      switch(permissionType)
      {
        case BINDING:
        case I_AM:
        case ACT_AS:
        case BINDING_WITHOUT_WILDCARDS:
        case REQUESTOR:
        case PROVIDER:
        case DEFINE:
        case TUNNEL_DOMAIN:
          return true;
      }

      return false;
    }

    public DOFPermission create(byte[] data) throws DOFException
    {
      BufferedPacket p = new BufferedPacket(data, 0, data.length);

      // The type is consumed here, and each constructor below reads from the data length onward.
      short type = p.getCompressedShort();
      switch(type)
      {
        case BINDING:
          return new Binding(DOFMarshalContext.NONE, null, p);
        case BINDING_WITHOUT_WILDCARDS:
          // Type 7 is decoded into an ordinary Binding. The non-null second argument selects the
          // compact layout, and the result reports BINDING as its type.
          return new Binding(DOFMarshalContext.NONE, new Object(), p);
        case I_AM:
          return new IAm(DOFMarshalContext.NONE, null, p);
        // ActAs and ActAsAny share type 5. The data length is peeked without consuming it, and a
        // length of 0 selects ActAsAny.
        case ACT_AS:
        {
          // Could be ACTAS or ACTASANY
          return ((p.readCompressedShort() == 0) ? (DOFPermission)new ActAsAny(DOFMarshalContext.NONE, null, p) : (DOFPermission)new ActAs(DOFMarshalContext.NONE, null, p));
        }
        case REQUESTOR:
          return new Requestor(DOFMarshalContext.NONE, null, p);
        case PROVIDER:
          return new Provider(DOFMarshalContext.NONE, null, p);
        case DEFINE:
          return new Define(DOFMarshalContext.NONE, null, p);
        case TUNNEL_DOMAIN:
          return new TunnelDomain(DOFMarshalContext.NONE, null, p);
        default:
          break;
      }

      throw new DOFSecurityException(402, "Invalid permission type: "+type);
    }
  }

  /**
   * Fallback Factory implementation that creates UnknownPermissions.
   */
  private static class UnknownFactory implements Factory
  {
    /**
     * Accepts every type, so unrecognised permissions still decode as Unknown instead of failing.
     */
    public boolean isSupportedType(short permissionType)
    {
      return true;
    }

    public DOFPermission create(byte[] data) throws DOFException
    {
      BufferedPacket p = new BufferedPacket(data, 0, data.length);
      return new Unknown(DOFMarshalContext.NONE, null, p);
    }
  }

  /**
   * DOFPermission used for permission types that we do not know about.
   */
  public static class Unknown extends DOFPermission
  {
    private static final long serialVersionUID = -9159362459312383276L;

    private final short type;
    private final byte[] data;

    /**
     * Keeps the raw data of an odd type so getBytes can write back the same type, length and data.
     * Even types carry no data.
     */
    Unknown(DOFMarshalContext c, Object o, DOFPacket o2) throws DOFMarshalException
    {
      BufferedPacket packet = BufferedPacket.getBufferedPacket(o2);

      type = packet.getCompressedShort();

      if(type % 2 != 0)
      {
        int length = packet.getCompressedShort();
        data = packet.getByteArray(length);
      }
      else
      {
        data = null;
      }
    }

    /**
     * An Unknown permission never grants, is granted by, or overlaps any permission. Its
     * normalized form and its complement are sets holding only itself.
     */
    public boolean isAllowedBy(DOFPermission p)
    {
      return false;
    }

    public boolean isIntersection(DOFPermission p)
    {
      return false;
    }

    public boolean isAllowedBy(DOFPermissionSet p)
    {
      return false;
    }

    public boolean isTerminal()
    {
      return false;
    }

    public DOFPermissionSet normalize()
    {
      return (new DOFPermissionSet.Builder()).addPermission(this).build();
    }

    public DOFPermissionSet getComplement()
    {
      return (new DOFPermissionSet.Builder()).addPermission(this).build();
    }

    public short getPermissionType()
    {
      return type;
    }

    /**
     * Written back to front like the other encodings: the data first, then its length, then the
     * type.
     */
    public void marshal(DOFMarshalContext c, Object o, DOFPacket o2) throws DOFMarshalException
    {
      BufferedPacket p = (BufferedPacket)o2;

      try
      {
        BufferedPacket message = new BufferedPacket();
        if(data != null)
        {
          message.putByteArray(data);
          message.putCompressedShort((short)data.length);
        }
        message.putCompressedShort(type);

        p.putByteArray(message);
      }
      catch(Exception e)
      {
        throw new DOFMarshalException("Access marshal failed", e);
      }
    }

    /**
     * Encodes into a fresh packet and returns null if marshalling fails. This encoding is what
     * equals and hashCode compare.
     */
    public byte[] getBytes()
    {
      BufferedPacket packet = new BufferedPacket();
      try
      {
        marshal(DOFMarshalContext.COMMAND, null, packet);
      }
      catch(DOFMarshalException dme)
      {
        return null;
      }
      return packet.readByteArray();
    }
  }

  /**
   * DOFPermission representing the binding of an operation/behaviour to an interface.
   */
  public final static class Binding extends DOFPermission
  {
    private static final long serialVersionUID = -7084303878972389633L;

    /** const used as a bind permission that allows all actions (read, write, execute, provide, and session). */
    public static final byte ACTION_ALL = 0x1F;
    /** const used as a bind permission that allows to request a session. */
    public static final byte ACTION_SESSION = 0x10;

    /** const used as a bind permission that allows to provide a PDOs content. */
    public static final byte ACTION_PROVIDE = 0x08;
    /** const used as a bind permission that allows to read a PDOs content. */
    public static final byte ACTION_READ = 0x04;
    /** const used as a bind permission that allows to write a PDOs content. */
    public static final byte ACTION_WRITE = 0x02;
    /** const used as a bind permission that allows to execute the DOF operation of a PDO. */
    public static final byte ACTION_EXECUTE = 0x01;

    private final byte actions;
    private final ImmutableList<DOFObjectID> objectList;
    private final ImmutableList<DOFInterfaceID> interfaceList;
    private final AttributeSet attributeSet;

    private transient DOFPermissionSet complement = null;

    /**
     * Enforces the rules every Binding holds: both lists non-null and actions within 1..0x1F. The
     * lists are copied into immutable lists. Builder.build passes them sorted and free of
     * duplicates, so the encoding depends only on content, and equals and hashCode with it.
     */
    Binding(byte actions, List<DOFObjectID> objectList, List<DOFInterfaceID> interfaceList, AttributeSet attributeSet)
    {
      if(objectList == null || interfaceList == null)
        throw new IllegalArgumentException("objectList == null || interfaceList == null");
      if(actions < 1 || actions > 0x1F)
        throw new IllegalArgumentException("actions < 1 || actions > 0x1F");

      this.actions = actions;
      this.objectList = new ImmutableList<DOFObjectID>(objectList);
      this.interfaceList = new ImmutableList<DOFInterfaceID>(interfaceList);
      this.attributeSet = attributeSet;
    }

    /**
     * Decodes either wire form; the caller has already consumed the type. A null o selects the
     * general BINDING layout with counts. Any non-null o selects the compact layout of one IID and
     * one OID, and that OID's attributes become the required attributes. DefaultFactory passes a
     * new Object for type 7. The attribute set starts as NONE, so a compact OID without attributes
     * and an attribute count of 0xFF both yield NONE.
     */
    Binding(DOFMarshalContext c, Object o, DOFPacket o2) throws DOFMarshalException
    {
      BufferedPacket p = (BufferedPacket)o2;
      List<DOFObjectID> oidList = new LinkedList<DOFObjectID>();
      List<DOFInterfaceID> iidList = new LinkedList<DOFInterfaceID>();
      AttributeSet.Builder attrBuilder = new AttributeSet.Builder();
      attrBuilder.setIsAllAttributesAllowed(false);

      try
      {
        // skip the data length
        p.getCompressedShort();

        // Only the low five bits are kept, the range of ACTION_ALL (0x1F); any higher bits in the
        // byte are dropped.
        actions = (byte)(p.getByte() & 0x1F); // the low 5 bits hold the action flags

        if(o == null)
        {
          byte iidCount = (byte)p.getByte();
          byte oidCount = (byte)p.getByte();
          byte attrCount = (byte)p.getByte();
          if(iidCount != 0)
          {
            for(int i=0; i<(iidCount & 0xFF); i++)
            {
              iidList.add(DOFInterfaceID.create(DOFMarshalContext.STORE, null, p));
            }
          }

          if(oidCount != 0)
          {
            for(int i=0; i<(oidCount & 0xFF); i++)
            {
              oidList.add(p.getOID()); // add the new oid to the main list
            }
          }

          // 0xFF means no attributes are allowed
          if((attrCount & 0xFF) != 255)
          {
            // A count of 0 means all attributes are allowed
            if((attrCount & 0xFF) == 0)
            {
              // All attributes are allowed
              attrBuilder.setIsAllAttributesAllowed(true);
            }
            else
            {
              // Add all required attributes and wildcard attributes
              for(int i=0; i<(attrCount & 0xFF); i++)
              {
                byte attrType = (byte)p.getByte();
                // For a wildcard entry the size byte is read, but no value bytes follow it.
                int attrSize = p.getByte();
                if((attrType & 0x80) != 0)
                {
                  attrBuilder.addWildcard((byte)(attrType & 0x7F));
                }
                else
                {
                  attrBuilder.addRequiredAttribute(DOFObjectID.Attribute.create(attrType, p.getByteArray(attrSize)));
                }
              }
            }
          }
        }
        else
        {
          iidList.add(p.getIID());
          DOFObjectID theOID = p.getOID();
          // Only the base OID is stored. Its attributes move into the attribute set, which keeps
          // the object list free of attributes as the Builder requires.
          oidList.add(theOID.getBase());
          if(theOID.hasAttributes())
          {
            for(DOFObjectID.Attribute currAttr : theOID.getAttributes())
              attrBuilder.addRequiredAttribute(currAttr);
          }
        }
      }
      catch(Exception e)
      {
        throw new DOFMarshalException("Access unmarshal failed", e);
      }
      this.objectList = new ImmutableList<DOFObjectID>(oidList);
      this.interfaceList = new ImmutableList<DOFInterfaceID>(iidList);
      this.attributeSet = attrBuilder.build();
    }

    public boolean isAllowedBy(DOFPermission p)
    {
      if(p.getPermissionType() != DOFPermission.BINDING)
        return false;

      final Binding binding = (Binding)p;

      // Every action bit of this permission must also be set in the other. Example: this is
      // READ|WRITE (0x06) and the other is READ (0x04); 0x06 & 0x04 = 0x04, which is below 0x06,
      // so the check fails.
      if((this.actions & binding.actions) < this.actions)
        return false;

      // Since an empty list represents all IDs, we must check cases where either list using ID's is empty
      if(this.objectList.isEmpty() || binding.objectList.isEmpty())
      {
        // An empty list on the other side covers any list here. An empty list here, meaning all
        // IDs, is covered only by another empty list.
        if(this.objectList.isEmpty() && !binding.objectList.isEmpty())
          return false;
      }
      else
      {
        // Both lists are explicit, so the other must name every ID named here.
        if(!binding.objectList.containsAll(this.objectList))
          return false;
      }

      // Since an empty list represents all IDs, we must check cases where either list using ID's is empty
      if(this.interfaceList.isEmpty() || binding.interfaceList.isEmpty())
      {
        if(this.interfaceList.isEmpty() && !binding.interfaceList.isEmpty())
          return false;
      }
      else
      {
        if(!binding.interfaceList.containsAll(this.interfaceList))
          return false;
      }

      if(!this.attributeSet.isAllowedBy(binding.attributeSet))
        return false;

      return true;
    }

    /**
     * Two bindings overlap when they share an action bit, share an object ID unless either side is
     * all, share an interface ID unless either side is all, and their attribute sets overlap.
     */
    public boolean isIntersection(DOFPermission p)
    {
      if(p.getPermissionType() != DOFPermission.BINDING)
        return false;

      Binding binding = (Binding)p;

      // check actions
      if(!((this.actions & binding.actions) != 0x00))
        return false;

      // Since an empty list is implies the presence of ALL_OBJECT_IDS, we must check not just
      // pairwise containment but also for cases where objectList is implicitly listed with all OIDs
      if((!this.isAllObjectIDs()) && (!binding.isAllObjectIDs()))
      {
        // Q becomes true as soon as any object ID appears in both lists; one shared ID is enough
        // for an intersection.
        boolean Q = false;
        for(DOFObjectID anOID : this.objectList)
        {
          for(DOFObjectID aBindingOID : binding.objectList)
          {
            if(anOID.equals(aBindingOID))
            {
              Q = true;
              break;
            }
          }
          if(Q)
            break;
        }
        if(!Q)
          return false;
      }

      // Since an empty list is implies the presence of ALL_IIDS, we must check not just
      // pairwise containment but also for cases where interfaceList is implicitly listed with all IIDs
      if((!this.isAllInterfaceIDs()) && (!binding.isAllInterfaceIDs()))
      {
        boolean Q = false;
        for(DOFInterfaceID anIID : this.interfaceList)
        {
          for(DOFInterfaceID aBindingIID : binding.interfaceList)
          {
            if(anIID.equals(aBindingIID))
            {
              Q = true;
              break;
            }
          }
          if(Q)
            break;
        }
        if(!Q)
          return false;
      }

      // check attributes
      if(!this.attributeSet.isIntersection(binding.attributeSet))
        return false;

      // If intersection between all parameters are verified to be true, then the bindings must intersect.
      return true;
    }

    public boolean isAllowedBy(DOFPermissionSet ps)
    {
      // This binding is split into terminal pieces, and each piece must be granted by some single
      // member of the set, so different members may cover different pieces. Example: READ|WRITE on
      // O1 is allowed by a set holding READ on O1 and WRITE on O1 as separate bindings with the
      // same interface IDs.
      final DOFPermissionSet terminalSet = this.normalize();

      Iterator<DOFPermission> permit = terminalSet.getPermissions().iterator();
      while(permit.hasNext())
      {
        DOFPermission permission = permit.next();
        boolean allowed = false;
        Iterator<DOFPermission> setit = ps.getPermissions().iterator();
        while(setit.hasNext())
        {
          if(permission.isAllowedBy(setit.next()))
          {
            allowed = true;
            break;
          }
        }

        if(allowed == false)
          return false;
      }

      return true;
    }

    public boolean isTerminal()
    {
      // Terminal means exactly one action bit, exactly one object ID, exactly one interface ID,
      // and an attribute set other than ALL. A binding with an empty ("all") list is therefore
      // never terminal, and neither are normalized pieces that came from one.
      boolean x = (this.actions == Binding.ACTION_PROVIDE) || (this.actions == Binding.ACTION_WRITE) || (this.actions == Binding.ACTION_READ) || (this.actions == Binding.ACTION_EXECUTE) || (this.actions == Binding.ACTION_SESSION);

      boolean a = this.objectList.size() == 1;
      boolean b = this.interfaceList.size() == 1;
      boolean c = !this.attributeSet.isAll();

      return x && a && b && c;
    }

    /**
     * The result is cached in a transient field, so it is rebuilt after deserialization.
     * Builder.setActions replaces the action bits, so each entry holds one action with this
     * binding's IDs and attributes. READ|PROVIDE yields five bindings: PROVIDE, READ, WRITE,
     * EXECUTE and SESSION.
     */
    public synchronized DOFPermissionSet getComplement()
    {
      if(this.complement != null)
        return this.complement;

      DOFPermissionSet.Builder complementBuilder = new DOFPermissionSet.Builder();

      // Requestor-side actions are complemented by provide, and provide by each requestor-side action.

      if(this.isRead() || this.isWrite() || this.isExecute() || this.isSession())
        complementBuilder.addPermission((new Builder(this)).setActions(ACTION_PROVIDE).build());

      if(this.isProvide())
      {
        complementBuilder.addPermission((new Builder(this)).setActions(ACTION_READ).build());
        complementBuilder.addPermission((new Builder(this)).setActions(ACTION_WRITE).build());
        complementBuilder.addPermission((new Builder(this)).setActions(ACTION_EXECUTE).build());
        complementBuilder.addPermission((new Builder(this)).setActions(ACTION_SESSION).build());
      }

      this.complement = complementBuilder.build();

      return this.complement;
    }

    public short getPermissionType()
    {
      return DOFPermission.BINDING;
    }

    /**
     * Marshalling writes back to front: each put lands before what is already in the packet, so
     * the payload goes in first and the data length and type last, and a reader meets them as
     * type, length, payload. In the general form a reader sees type, length, actions, IID count,
     * OID count, attribute count, the IIDs, the OIDs, then the attribute entries. Every loop below
     * runs in reverse so that each list comes out in its stored order.
     */
    public void marshal(DOFMarshalContext context, Object o, DOFPacket p) throws DOFMarshalException
    {
      BufferedPacket packet = (BufferedPacket)p;
      try
      {
        BufferedPacket bindPacket = new BufferedPacket();

        // We check if the bind permission action has attributes, or wildcard IDs
        boolean hasAttributes = !(this.attributeSet.isNone() && !this.isAllObjectIDs() && (this.objectList.size() == 1) && !this.isAllInterfaceIDs() && (this.interfaceList.size() == 1));

        int permType;

        if(hasAttributes)
          permType = BINDING;
        else
          permType = BINDING_WITHOUT_WILDCARDS;

        // Attribute entries are written only for a SPECIFIC set; ALL and NONE are expressed by the
        // count byte alone.
        if(!this.isAllAttributesAllowed() && (!this.attributeSet.isNone()))
        {
          // need to put the attributes in to the packet in reverse order (type #1 goes behind object and
          // interface ids, and type # n goes first.

          for(int j = this.attributeSet.getAttributes().size()-1; j >=0 ; --j)
          {
            // Each required attribute goes in as value, length byte, type byte, so it is read back
            // as type, size, value.
            byte[] attr = ((DOFObjectID.Attribute)this.attributeSet.getAttributes().get(j)).getValue();
            bindPacket.putByteArray(attr);
            bindPacket.putByte(attr.length);
            bindPacket.putByte(((DOFObjectID.Attribute)this.attributeSet.getAttributes().get(j)).getType());
          }
          for(int j = this.attributeSet.getWildcardAttributes().size()-1; j >=0 ; --j)
          {
            byte wildcardAttributeType = (Byte) this.attributeSet.getWildcardAttributes().get(j);
            // A wildcard entry is a zero size followed by its type with the high bit set. The
            // reader tells it apart by bit 0x80 and takes the low 7 bits as the type.
            bindPacket.putByte(0);
            bindPacket.putByte(wildcardAttributeType | 0x80);
          }
        }
        // else the attribute fragment of the packet stays empty.

        if(!isAllObjectIDs())
        {
          for(int j = this.objectList.size()-1; j >=0 ; --j) // put in reverse order (1st object is last to be read)
          {
            if(permType == BINDING_WITHOUT_WILDCARDS)
            {
              // In this form any attributes travel inside the object ID
              if((this.attributeSet != null) && (this.attributeSet.size() > 0))
                bindPacket.putOID(DOFObjectID.create(this.objectList.get(j), this.attributeSet.getAttributes()));
              else
                bindPacket.putOID(this.objectList.get(j)); // add the new oid to the main list
            }
            else
            {
              bindPacket.putOID(this.objectList.get(j).getBase()); // add the base oid to the main list
            }
          }
        }

        if(!isAllInterfaceIDs())
        {
          for(int j = this.interfaceList.size()-1; j >=0 ; --j) // put in reverse order (1st interface is last to be read)
          {
            bindPacket.putIID(this.interfaceList.get(j)); // add the new iid to the main list
          }
        }

        // The counts are only written for the general binding form
        if(permType == BINDING)
        {
          // Put the attribute and wildcard optional arg count
          if(this.attributeSet.isNone())
            bindPacket.putByte(0xFF);
          else if(this.attributeSet.isAll())
            bindPacket.putByte(0);
          else
            bindPacket.putByte(this.attributeSet.size());
          // OID and IID count
          bindPacket.putByte(this.objectList.size());
          bindPacket.putByte(this.interfaceList.size());
        }

        // The length written next counts everything put so far, actions byte included. The length
        // field and the type are outside it.
        bindPacket.putByte(this.actions);
        // data length
        bindPacket.putCompressedShort((short)bindPacket.length());

        // permission type
        bindPacket.putCompressedShort((short)permType);

        // now put the data in to the packet
        packet.putByteArray(bindPacket);
      }
      catch (Exception e)
      {
        throw new DOFMarshalException("Access marshal failed", e);
      }
    }

    /**
     * Encodes into a fresh packet and returns null if marshalling fails. This encoding is what
     * equals and hashCode compare.
     */
    public byte[] getBytes()
    {
      BufferedPacket packet = new BufferedPacket();
      try
      {
        marshal(DOFMarshalContext.COMMAND, null, packet);
      }
      catch(DOFMarshalException dme)
      {
        return null;
      }
      return packet.readByteArray();
    }

    /**
     * An empty object list means all object IDs.
     */
    public boolean isAllObjectIDs()
    {
      return (this.objectList.isEmpty());
    }
    /**
     * Returns a copy, so changes to it do not affect this binding.
     */
    public List<DOFObjectID> getObjectIDs()
    {
      return new ArrayList<DOFObjectID>(this.objectList);
    }

    public boolean isAllAttributesAllowed()
    {
      return (this.attributeSet.isAll());
    }

    public List<DOFObjectID.Attribute> getAttributes()
    {
      return new ArrayList<DOFObjectID.Attribute>(this.attributeSet.getAttributes());
    }

    public List<Byte> getWildCardAttributeTypes()
    {
      return new ArrayList<Byte>(this.attributeSet.getWildcardAttributes());
    }

    /**
     * An empty interface list means all interface IDs.
     */
    public boolean isAllInterfaceIDs()
    {
      return (this.interfaceList.isEmpty());
    }
    public List<DOFInterfaceID> getInterfaceIDs()
    {
      return new LinkedList<DOFInterfaceID>(this.interfaceList);
    }

    public boolean isRead()
    {
      return ((this.actions & ACTION_READ) > 0);
    }

    public boolean isWrite()
    {
      return ((this.actions & ACTION_WRITE) > 0);
    }

    public boolean isExecute()
    {
      return ((this.actions & ACTION_EXECUTE) > 0);
    }

    public boolean isProvide()
    {
      return ((this.actions & ACTION_PROVIDE) > 0);
    }

    public boolean isSession()
    {
      return ((this.actions & ACTION_SESSION) > 0);
    }

    public int getActions()
    {
      return this.actions;
    }

    private void writeObject(ObjectOutputStream stream) throws IOException
    {
      stream.defaultWriteObject();
    }

    private void readObject(ObjectInputStream stream) throws IOException, ClassNotFoundException
    {
      stream.defaultReadObject();
    }

    /**
     * Deserialization fills the final fields directly. Returning a fresh instance from the
     * checking constructor applies the same checks to the stream's data and leaves the cached
     * complement empty.
     */
    private Object readResolve() throws ObjectStreamException
    {
      try
      {
        return new Binding(this.actions, this.objectList, this.interfaceList, this.attributeSet);
      }
      catch(Exception e)
      {
        throw new InvalidObjectException(e.getMessage());
      }
    }

    /**
     * Actions are listed in the order R, W, X, S, P. The trailing comma of each non-empty list is
     * removed.
     */
    public String toString()
    {
      StringBuffer buffer = new StringBuffer("[BINDING(");

      if(this.isRead())
        buffer.append("R");
      if(this.isWrite())
        buffer.append("W");
      if(this.isExecute())
        buffer.append("X");
      if(this.isSession())
        buffer.append("S");
      if(this.isProvide())
        buffer.append("P");

      buffer.append(" IIDs:");
      if(this.isAllInterfaceIDs())
      {
        buffer.append("ALL;");
      }
      else
      {
        for(DOFInterfaceID iid : interfaceList)
        {
          buffer.append(iid).append(",");
        }
        buffer = buffer.deleteCharAt(buffer.length() - 1);
      }

      buffer.append(", OIDs:");
      if(this.isAllObjectIDs())
      {
        buffer.append("ALL;");
      }
      else
      {
        for(DOFObjectID oid : objectList)
        {
          buffer.append(oid).append(",");
        }
        buffer = buffer.deleteCharAt(buffer.length() - 1);
      }

      buffer.append(", AVPs:");
      if(this.attributeSet.isAll())
      {
        buffer.append("ALL;");
      }
      else if(this.attributeSet.isNone())
      {
        buffer.append("NONE;");
      }
      else
      {
        for(Byte aWildcardAttribute : this.attributeSet.getWildcardAttributes())
        {
          buffer.append(aWildcardAttribute + "*,");
        }

        for(DOFObjectID.Attribute anAttribute : this.attributeSet.getAttributes())
        {
          buffer.append(anAttribute + ",");
        }
        buffer = buffer.deleteCharAt(buffer.length() - 1);
      }

      buffer.append(")]");

      return buffer.toString();
    }

    /**
     * Normalize this permission
     */
    public DOFPermissionSet normalize()
    {
      DOFPermissionSet.Builder setBuilder = new DOFPermissionSet.Builder();

      // An empty list stands for all IDs. It is kept as a single pass that adds no ID, so it stays
      // empty in every piece. The result has (action bits) × (object IDs, or 1) × (interface IDs,
      // or 1) entries. Example: READ|WRITE over two object IDs and no interface IDs gives 2 × 2 ×
      // 1 = 4 bindings.
      int oidListSize = (this.objectList.isEmpty() ? 1 : this.objectList.size());
      int iidListSize = (this.interfaceList.isEmpty() ? 1 : this.interfaceList.size());

      List<Byte> actionsList = new ArrayList<Byte>();

      if((this.actions & ACTION_READ) != 0) actionsList.add(ACTION_READ);
      if((this.actions & ACTION_WRITE) != 0) actionsList.add(ACTION_WRITE);
      if((this.actions & ACTION_EXECUTE) != 0) actionsList.add(ACTION_EXECUTE);
      if((this.actions & ACTION_PROVIDE) != 0) actionsList.add(ACTION_PROVIDE);
      if((this.actions & ACTION_SESSION) != 0) actionsList.add(ACTION_SESSION);

      for(int actionIndex = 0; actionIndex < actionsList.size(); actionIndex++)
      {
        for(int a = 0; a < oidListSize; a++)
        {
          for(int b = 0; b < iidListSize; b++)
          {
            // Each piece starts with NONE attributes and then takes over this binding's attribute
            // set unchanged.
            Builder bindBuilder = (new Builder(((Byte)actionsList.get(actionIndex)).byteValue())).setAllAttributesAllowed(false);
            if(!this.objectList.isEmpty())
            {
              bindBuilder.addObjectID((DOFObjectID)this.objectList.get(a));
            }
            if(!this.interfaceList.isEmpty())
            {
              bindBuilder.addInterfaceID((DOFInterfaceID)this.interfaceList.get(b));
            }
            if(this.attributeSet.isNone())
            {
              // No attributes - no need to do anything
              setBuilder.addPermission(bindBuilder.build());
            }
            else if(this.attributeSet.isAll())
            {
              // All attributes are allowed
              bindBuilder.setAllAttributesAllowed(true);
              setBuilder.addPermission(bindBuilder.build());
            }
            else
            {
              // Copy the specific required and wildcard attributes
              bindBuilder.addRequiredAttributes(this.attributeSet.getAttributes());

              for(Byte aWildcardAttribute : this.attributeSet.getWildcardAttributes())
                bindBuilder.addWildcardAttribute(aWildcardAttribute);

              setBuilder.addPermission(bindBuilder.build());
            }
          }
        }
      }
      return setBuilder.build();
    }

    /**
     * Our combinatory set of attributes and en/disabled wildcard attributes
     */
    static final class AttributeSet implements Serializable, DOFImmutable
    {
      private static final long serialVersionUID = 6294145759350791967L;

      enum SetType {ALL, NONE, SPECIFIC}

      private final SetType                        setType;
      private final ImmutableList<DOFObjectID.Attribute> attributes;
      private final ImmutableList<Byte>        wildcardAttributes;

      AttributeSet(SetType setType, List<DOFObjectID.Attribute> attributes, List<Byte> wildcardAttributes)
      {
        this.setType = setType;
        this.attributes         = new ImmutableList<DOFObjectID.Attribute>(attributes);
        this.wildcardAttributes = new ImmutableList<Byte>(wildcardAttributes);
      }

      boolean isAll()
      {
        return this.setType == SetType.ALL;
      }

      boolean isNone()
      {
        return this.setType == SetType.NONE;
      }

      List<DOFObjectID.Attribute> getAttributes()
      {
        return this.attributes;
      }

      List<Byte> getWildcardAttributes()
      {
        return this.wildcardAttributes;
      }

      boolean containsType(byte type)
      {
        // Check explicit wildcard attributes
        if(this.wildcardAttributes.contains(type))
          return true;

        // Check attribute types
        for(DOFObjectID.Attribute aAttribute : this.attributes)
        {
          if(aAttribute.getType() == type)
            return true;
        }
        return false;
      }

      byte size()
      {
        // This is the sum of required and wildcard entries, written as the attribute count byte.
        // The Builder keeps each type unique across both lists, so each type counts once.
        return (byte)(this.attributes.size() + this.wildcardAttributes.size());
      }

      /**
       * Rules for this set being covered by otherRequiredAttrSet. NONE is covered by NONE or ALL,
       * ALL only by ALL, and a SPECIFIC set by ALL but never by NONE. Between two SPECIFIC sets,
       * each entry of the other set is used at most once. A required attribute here consumes a
       * wildcard of its type there, or else an equal attribute there. A wildcard here consumes
       * only an equal wildcard there. Nothing of the other set may be left over. Example: {type 2
       * = v} is covered by {wildcard 2}; {wildcard 2} is not covered by {type 2 = v}; {type 2 = v}
       * is not covered by {wildcard 2, wildcard 3}, because wildcard 3 remains.
       */
      boolean isAllowedBy(AttributeSet otherRequiredAttrSet)
      {
        if(this.isNone())
          return otherRequiredAttrSet.isNone() || otherRequiredAttrSet.isAll();
        if(this.isAll())
          return otherRequiredAttrSet.isAll();
        if(otherRequiredAttrSet.isAll())
          return true;
        if(otherRequiredAttrSet.isNone())
          return false;
        List<Byte> remainingWildCards = new ArrayList<Byte>(otherRequiredAttrSet.wildcardAttributes);
        List<DOFObjectID.Attribute> otherAttributeList = new ArrayList<DOFObjectID.Attribute>(otherRequiredAttrSet.attributes);
        // Each attribute of this set must be matched by a wildcard type or an equal attribute of the other set
        for(DOFObjectID.Attribute aAttribute : this.attributes)
        {
          // First check for the type of the attribute, then check for exact
          // match with value. if no value is matched, return false.
          if(remainingWildCards.contains(aAttribute.getType()))
          {
            // The cast selects List.remove(Object), which removes the wildcard by value; a plain
            // byte would widen to int and call remove(int index) instead.
            remainingWildCards.remove((Byte)aAttribute.getType());
            continue;
          }
          // Check attribute values
          if(otherAttributeList.contains(aAttribute))
            otherAttributeList.remove(aAttribute);
          else
            return false;
        }
        // Check remaining wildcard attributes
        for(Byte aWildcardAttribute : this.wildcardAttributes)
        {
          // Only allow to check against types only.
          if(remainingWildCards.contains(aWildcardAttribute))
            remainingWildCards.remove(aWildcardAttribute);
          else
            return false;
        }
        // Success
        if(remainingWildCards.isEmpty() && otherAttributeList.isEmpty())
          return true;
        // Fail since other role has specific attribute requirements that are not in this role.
        return false;
      }

      /**
       * Two sets overlap when either one covers the other.
       */
      boolean isIntersection(AttributeSet other)
      {
        // If this permission is allowed by other Permission, or vice versa, they intersect.
        return isAllowedBy(other) || other.isAllowedBy(this);
      }

      /**
       * Equality and hashing go by value over the set type and both lists. Builder.build sorts the
       * lists, so sets built from the same entries in any order are equal.
       */
      @Override
      public int hashCode()
      {
        final int prime = 31;
        int result = 1;
        result = prime * result + this.attributes.hashCode();
        result = prime * result + ((this.setType == null) ? 0 : this.setType.hashCode());
        result = prime * result + this.wildcardAttributes.hashCode();
        return result;
      }

      @Override
      public boolean equals(Object obj)
      {
        if(this == obj)
          return true;
        if(obj == null)
          return false;
        if(this.getClass() != obj.getClass())
          return false;
        AttributeSet other = (AttributeSet)obj;
        if(this.attributes == null)
        {
          if(other.attributes != null)
            return false;
        }
        else if(!this.attributes.equals(other.attributes))
          return false;
        if(this.setType != other.setType)
          return false;
        if(this.wildcardAttributes == null)
        {
          if(other.wildcardAttributes != null)
            return false;
        }
        else if(!this.wildcardAttributes.equals(other.wildcardAttributes))
          return false;
        return true;
      }

      static final class Builder
      {
        private SetType setType;
        private final List<DOFObjectID.Attribute> attributes = new ArrayList<DOFObjectID.Attribute>();
        private final List<Byte> wildcardAttributes = new ArrayList<Byte>();

        /**
         * A new builder starts as ALL. Adding any required attribute or wildcard switches it to
         * SPECIFIC.
         */
        Builder()
        {
          this.setType = SetType.ALL;
        }

        Builder(AttributeSet attributeSet)
        {
          this.setType = attributeSet.setType;
          this.attributes.addAll(attributeSet.attributes);
          this.wildcardAttributes.addAll(attributeSet.wildcardAttributes);
        }

        Builder(Builder attributeSetBuilder)
        {
          this.setType = attributeSetBuilder.setType;
          this.attributes.addAll(attributeSetBuilder.attributes);
          this.wildcardAttributes.addAll(attributeSetBuilder.wildcardAttributes);
        }

        /**
         * Only switches between ALL and NONE; once the set is SPECIFIC it cannot go back.
         */
        void setIsAllAttributesAllowed(boolean allowed)
        {
          if(this.setType == SetType.SPECIFIC)
            throw new IllegalArgumentException("Flag can not be set when attributes have already been added.");
          this.setType = allowed ? SetType.ALL : SetType.NONE;
        }

        /**
         * Each attribute type may appear once across the required and wildcard entries. An exact
         * duplicate is ignored. A second value for the same type, or a type that is already a
         * wildcard, throws.
         */
        void addRequiredAttribute(DOFObjectID.Attribute attr)
        {
          if(attr == null)
            throw new IllegalArgumentException("attr == null");
          if(this.attributes.contains(attr))
            return; // Avoid duplicates in builder and do not throw exception
          if(containsType(attr.getType()))
            throw new IllegalArgumentException("containsType(attr.getType())");
          this.attributes.add(attr);
          this.setType = SetType.SPECIFIC;
        }

        /**
         * A repeated wildcard is ignored. A type that already has a required attribute throws.
         */
        void addWildcard(byte wildcardAttributeType)
        {
          if(this.wildcardAttributes.contains(wildcardAttributeType))
            return; // Avoid duplicates in builder and do not throw exception
          if(containsType(wildcardAttributeType))
            throw new IllegalArgumentException("containsType(wildcardAttributeType)");
          this.wildcardAttributes.add(wildcardAttributeType);
          this.setType = SetType.SPECIFIC;
        }

        void sort()
        {
          Collections.sort(this.attributes);
          Collections.sort(this.wildcardAttributes);
        }

        private boolean containsType(byte type)
        {
          // Check explicit wildcard attributes
          if(this.wildcardAttributes.contains(type))
            return true;
          // Check attribute types
          for(DOFObjectID.Attribute aAttribute : this.attributes)
          {
            if(aAttribute.getType() == type)
              return true;
          }
          return false;
        }

        /**
         * Sorts the builder's own lists in place before copying them. The builder stays usable,
         * and later builds come out sorted too.
         */
        public AttributeSet build()
        {
            sort();
            return new AttributeSet(this.setType, this.attributes, this.wildcardAttributes);
        }
      }
    }

    public static final class Builder
    {
      private final List<DOFObjectID> objectList = new ArrayList<DOFObjectID>();
      private final List<DOFInterfaceID> interfaceList = new ArrayList<DOFInterfaceID>();
      private final AttributeSet.Builder attributeSetBuilder;
      private byte actions = 0;

      /**
       * The action must lie in 1..ACTION_ALL. Attributes start as ALL, so a binding built without
       * any attribute call allows all attributes; call setAllAttributesAllowed(false) to allow
       * none.
       */
      public Builder(int a)
      {
        if(a <= 0 || a > ACTION_ALL)
          throw new IllegalArgumentException("Binding.Builder: action is out of range");
        this.actions |=  a;
        this.attributeSetBuilder = new AttributeSet.Builder();
      }

      /**
       * Starts from an existing binding's actions, IDs and attribute set, as getComplement does to
       * derive variants.
       */
      public Builder(Binding binding)
      {
        this.actions               = (byte) binding.getActions();
        this.objectList.addAll(binding.objectList);
        this.interfaceList.addAll(binding.interfaceList);
        this.attributeSetBuilder   = new AttributeSet.Builder(binding.attributeSet);
      }

      Builder(Builder builder)
      {
        this.actions               = builder.actions;
        this.objectList.addAll(builder.objectList);
        this.interfaceList.addAll(builder.interfaceList);
        this.attributeSetBuilder   = new AttributeSet.Builder(builder.attributeSetBuilder);
      }

      /**
       * Object IDs carrying attributes are refused, since attributes belong in the attribute set.
       */
      public Builder addObjectID(DOFObjectID oid)
      {
        if( oid == null )
          throw new IllegalArgumentException("objectID == null");
        if(oid.hasAttributes())
          throw new IllegalArgumentException("objectID.hasAttributes()");
        // do not add duplicates
        if(this.objectList.contains(oid))
          return this;
        this.objectList.add(oid);
        return this;
      }

      public Builder addObjectIDs(List <DOFObjectID> oids)
      {
        if( oids == null )
          throw new IllegalArgumentException("objectIDs == null");
        for(DOFObjectID oid : oids)
        {
          addObjectID(oid);
        }
        return this;
      }

      public Builder addInterfaceID(DOFInterfaceID iid)
      {
        // Wildcard interface IDs are not allowed; an empty list stands for all interfaces.
        if( iid == null || iid.isWildcard())
          throw new IllegalArgumentException("interfaceID == null || interfaceID.isWildcard()");
        // do not add duplicates
        if(this.interfaceList.contains(iid))
          return this;
        this.interfaceList.add(iid);
        return this;
      }

      public Builder addInterfaceIDs(List<DOFInterfaceID> iids)
      {
        if( iids == null )
          throw new IllegalArgumentException("iids == null");
        for(DOFInterfaceID iid: iids)
        {
          addInterfaceID(iid);
        }
        return this;
      }

      public Builder addRequiredAttribute(DOFObjectID.Attribute attribute)
      {
        if( attribute == null )
          throw new IllegalArgumentException("attribute == null");
        this.attributeSetBuilder.addRequiredAttribute(attribute);
        return this;
      }

      public Builder addRequiredAttributes(List<DOFObjectID.Attribute> attributes)
      {
        if(attributes == null)
          throw new IllegalArgumentException("attributes == null");
        for(DOFObjectID.Attribute attribute : attributes)
        {
          addRequiredAttribute(attribute);
        }
        return this;
      }

      /**
       * Must be called before any required or wildcard attribute is added; after that it throws.
       */
      public Builder setAllAttributesAllowed(boolean flag)
      {
        this.attributeSetBuilder.setIsAllAttributesAllowed(flag);
        return this;
      }

      public Builder addWildcardAttribute(byte wildcardAttribute)
      {
        this.attributeSetBuilder.addWildcard(wildcardAttribute);
        return this;
      }

      /**
       * ORs the bits into the current actions, whereas setActions below replaces them.
       */
      public Builder addActions(int a)
      {
        if(a <= 0 || a > ACTION_ALL)
          throw new IllegalArgumentException("Binding.Builder: action is out of range");
        this.actions |= a;
        return this;
      }

      public Builder setActions(int a)
      {
        if(a <= 0 || a > ACTION_ALL)
          throw new IllegalArgumentException("Binding.Builder: action is out of range");
        this.actions = (byte)a;
        return this;
      }

      public Binding build()
      {
        // Duplicates must not be included.
        // Furthermore, the lists must be sorted, or the equals and
        // hashCode methods will not work properly.

        // By copying here, it is ensured that the builder can be reused.
        List<DOFObjectID> thisObjectList = new ArrayList<DOFObjectID>(this.objectList);
        List<DOFInterfaceID> thisInterfaceList = new ArrayList<DOFInterfaceID>(this.interfaceList);
        AttributeSet attrSet = this.attributeSetBuilder.build();

        // Object IDs may only carry attributes when there is exactly one object ID and one interface ID.
        if((thisObjectList.size() != 1) || (thisInterfaceList.size() != 1))
        {
          for(DOFObjectID oid : thisObjectList)
          {
            if(oid.hasAttributes())
              throw new IllegalArgumentException("Binding with Wildcard ObjectIDs cannot have attributes.");
          }
        }

        Collections.sort(thisObjectList);
        Collections.sort(thisInterfaceList);

        return new Binding(this.actions, thisObjectList, thisInterfaceList, attrSet);
      }
    }
  }

  /**
   * DOFPermission representing the requestor role.
   */
  public final static class Requestor extends DOFPermission
  {
    private static final long serialVersionUID = -4962680272404477791L;

    public final static Requestor INSTANCE = new Requestor();

    private transient DOFPermissionSet complement = null;

    public Requestor()
    {
    }

    public Requestor(DOFMarshalContext context, Object object, DOFPacket o2) throws DOFMarshalException
    {
      // No data to read
    }

    /**
     * Granted by a Requestor, or by any Binding with at least one requestor-side action (read,
     * write, execute or session), whatever IDs or attributes that binding names.
     */
    public boolean isAllowedBy(DOFPermission p)
    {
      if(p == null)
        return false;

      if(p.getPermissionType() == DOFPermission.REQUESTOR)
        return true;

      if(p.getPermissionType() == DOFPermission.BINDING && (((Binding)p).isRead() || ((Binding)p).isWrite() || ((Binding)p).isExecute() || ((Binding)p).isSession()))
        return true;

      return false;
    }

    public boolean isIntersection(DOFPermission p)
    {
      return isAllowedBy(p) || p.isAllowedBy(this);
    }

    /**
     * Any single member that would grant it on its own is enough.
     */
    public boolean isAllowedBy(DOFPermissionSet ps)
    {
      for(DOFPermission p : ps.getPermissions())
      {
        if(p.getPermissionType() == DOFPermission.REQUESTOR)
          return true;
        if(p.getPermissionType() == DOFPermission.BINDING && (((Binding)p).isRead() || ((Binding)p).isWrite() || ((Binding)p).isExecute() || ((Binding)p).isSession()))
          return true;
      }

      return false;
    }

    public boolean isTerminal()
    {
      // Requestor is always terminal...
      return true;
    }

    public boolean isExplicit()
    {
      return true;
    }

    public DOFPermissionSet normalize()
    {
      return (new DOFPermissionSet.Builder()).addPermission(this).build();
    }

    /**
     * Computed once and then cached; it holds the shared Provider.INSTANCE.
     */
    public DOFPermissionSet getComplement()
    {
      if(this.complement == null)
        this.complement = (new DOFPermissionSet.Builder()).addPermission(Provider.INSTANCE).build();

      return this.complement;
    }

    public short getPermissionType()
    {
      return DOFPermission.REQUESTOR;
    }

    /**
     * Only the type is written. REQUESTOR is even, so no length field follows.
     */
    public void marshal(DOFMarshalContext c, Object o, DOFPacket o2) throws DOFMarshalException
    {
      BufferedPacket p = (BufferedPacket)o2;
      p.putCompressedShort(DOFPermission.REQUESTOR);
    }

    /**
     * This method overrides the superclass method.
     */
    public byte[] getBytes()
    {
      BufferedPacket packet = new BufferedPacket();
      try
      {
        marshal(DOFMarshalContext.COMMAND, null, packet);
      }
      catch(DOFMarshalException dme)
      {
        return null;
      }
      return packet.readByteArray();
    }

    private void writeObject(ObjectOutputStream stream) throws IOException
    {
      stream.defaultWriteObject();
    }

    private void readObject(ObjectInputStream stream) throws IOException, ClassNotFoundException
    {
      stream.defaultReadObject();
    }

    /**
     * Returns a new instance. Equality goes by encoding, so it equals INSTANCE.
     */
    private Object readResolve() throws ObjectStreamException
    {
      try
      {
        return new Requestor();
      }
      catch(Exception e)
      {
        throw new InvalidObjectException(e.getMessage());
      }
    }

    public String toString()
    {
      return "Requestor";
    }
  }

  /**
   * DOFPermission representing the provider role.
   */
  public final static class Provider extends DOFPermission
  {
    private static final long serialVersionUID = 7935731295286990499L;

    public final static Provider INSTANCE = new Provider();

    private transient DOFPermissionSet complement = null;

    public Provider()
    {
    }

    public Provider(DOFMarshalContext c, Object o, DOFPacket o2) throws DOFMarshalException
    {
      // No data to read
    }

    /**
     * Granted by a Provider, by any Binding with provide, or by any Define, whatever interface
     * that Define names.
     */
    public boolean isAllowedBy(DOFPermission p)
    {
      if(p == null)
        return false;

      if(p.getPermissionType() == DOFPermission.PROVIDER)
        return true;

      if(((p.getPermissionType() == DOFPermission.BINDING) && ((Binding)p).isProvide()) || (p.getPermissionType() == DOFPermission.DEFINE))
        return true;

      return false;
    }

    public boolean isIntersection(DOFPermission p)
    {
      return isAllowedBy(p) || p.isAllowedBy(this);
    }

    public boolean isAllowedBy(DOFPermissionSet ps)
    {
      for(DOFPermission p : ps.getPermissions())
      {
        if(p.getPermissionType() == DOFPermission.PROVIDER)
          return true;
        if(((p.getPermissionType() == DOFPermission.BINDING) && ((Binding)p).isProvide()) || (p.getPermissionType() == DOFPermission.DEFINE))
          return true;
      }

      return false;
    }

    public boolean isTerminal()
    {
      // Provider is always terminal...
      return true;
    }

    public boolean isExplicit()
    {
      return true;
    }

    public DOFPermissionSet normalize()
    {
      return (new DOFPermissionSet.Builder()).addPermission(this).build();
    }

    public synchronized DOFPermissionSet getComplement()
    {
      if(this.complement == null)
        this.complement = (new DOFPermissionSet.Builder()).addPermission(Requestor.INSTANCE).build();

      return this.complement;
    }

    public short getPermissionType()
    {
      return DOFPermission.PROVIDER;
    }

    /**
     * PROVIDER is even, so the encoding is the type alone.
     */
    public void marshal(DOFMarshalContext c, Object o, DOFPacket o2) throws DOFMarshalException
    {
      BufferedPacket p = (BufferedPacket)o2;
      p.putCompressedShort(DOFPermission.PROVIDER);
    }

    /**
     * This method overrides the superclass method.
     */
    public byte[] getBytes()
    {
      BufferedPacket packet = new BufferedPacket();
      try
      {
        marshal(DOFMarshalContext.COMMAND, null, packet);
      }
      catch(DOFMarshalException dme)
      {
        return null;
      }
      return packet.readByteArray();
    }

    private void writeObject(ObjectOutputStream stream) throws IOException
    {
      stream.defaultWriteObject();
    }

    private void readObject(ObjectInputStream stream) throws IOException, ClassNotFoundException
    {
      stream.defaultReadObject();
    }

    private Object readResolve() throws ObjectStreamException
    {
      try
      {
        return new Provider();
      }
      catch(Exception e)
      {
        throw new InvalidObjectException(e.getMessage());
      }
    }

    public String toString()
    {
      return "Provider";
    }
  }

  /**
   * DOFPermission representing the definition of interfaces.
   */
  public final static class Define extends DOFPermission
  {
    private static final long serialVersionUID = 4853298752908042823L;

    private final DOFInterfaceID interfaceID;
    private transient DOFPermissionSet complement = null;

    public Define(DOFInterfaceID iid)
    {
      if(iid == null)
        throw new IllegalArgumentException("Define: interfaceID == null");

      this.interfaceID = iid;
    }

    /**
     * The data length must equal the encoded length of the interface ID; otherwise a
     * DOFMarshalException is thrown.
     */
    public Define(DOFMarshalContext c, Object o, DOFPacket o2) throws DOFMarshalException
    {
      BufferedPacket p = (BufferedPacket)o2;
      int len = p.getCompressedShort();
      this.interfaceID = DOFInterfaceID.create(c, o, p);
      if(this.interfaceID.getByteLength() != len)
        throw new DOFMarshalException("Interface ID length did not match data length", null);
    }

    /**
     * Granted by a Define for the wildcard interface or for this interface. Also granted by a
     * providing Binding whose interface list is empty (all) or contains this interface.
     */
    public boolean isAllowedBy(DOFPermission p)
    {
      if(p == null)
        return false;

      if((p.getPermissionType() == DOFPermission.DEFINE) && (((Define)p).getInterfaceID().equals(DOFInterfaceID.WILDCARD) || ((Define)p).getInterfaceID().equals(this.interfaceID)))
        return true;

      if((p.getPermissionType() == DOFPermission.BINDING) && ((Binding)p).isProvide() && (((Binding)p).isAllInterfaceIDs() || ((Binding)p).getInterfaceIDs().contains(this.interfaceID)))
        return true;

      return false;
    }

    public boolean isIntersection(DOFPermission p)
    {
      return isAllowedBy(p) || p.isAllowedBy(this);
    }

    public boolean isAllowedBy(DOFPermissionSet ps)
    {
      for(DOFPermission p : ps.getPermissions())
      {
        if(this.isAllowedBy(p))
          return true;
      }

      return false;
    }

    /**
     * A Define for the wildcard interface stands for more than one interface, so it is not
     * terminal.
     */
    public boolean isTerminal()
    {
      if(this.interfaceID.equals(DOFInterfaceID.WILDCARD))
        return false;

      return true;
    }

    public DOFPermissionSet normalize()
    {
      return (new DOFPermissionSet.Builder()).addPermission(this).build();
    }

    /**
     * Computed once and cached; as for Provider, the complement is the requestor role.
     */
    public synchronized DOFPermissionSet getComplement()
    {
      if(this.complement == null)
        this.complement = (new DOFPermissionSet.Builder()).addPermission(Requestor.INSTANCE).build();

      return this.complement;
    }

    public short getPermissionType()
    {
      return DOFPermission.DEFINE;
    }

    public void marshal(DOFMarshalContext c, Object o, DOFPacket o2) throws DOFMarshalException
    {
      BufferedPacket p = (BufferedPacket)o2;
      // Note the order in which the data is put to a packet, as this affects reading and construction.
      p.putIID(this.interfaceID); // Put in first, as it has to be read out last.
      p.putCompressedShort((short)this.interfaceID.getByteLength()); // interfaceID (data) length
      p.putCompressedShort(DOFPermission.DEFINE); // permission type
    }

    public byte[] getBytes()
    {
      BufferedPacket packet = new BufferedPacket();
      try
      {
        marshal(DOFMarshalContext.COMMAND, null, packet);
      }
      catch(DOFMarshalException dme)
      {
        return null;
      }
      return packet.readByteArray();
    }

    public DOFInterfaceID getInterfaceID()
    {
      return this.interfaceID;
    }

    private void writeObject(ObjectOutputStream stream) throws IOException
    {
      stream.defaultWriteObject();
    }

    private void readObject(ObjectInputStream stream) throws IOException, ClassNotFoundException
    {
      stream.defaultReadObject();
    }

    private Object readResolve() throws ObjectStreamException
    {
      try
      {
        return new Define(this.interfaceID);
      }
      catch(Exception e)
      {
        throw new InvalidObjectException(e.getMessage());
      }
    }
  }

  /**
   * DOFPermission representing the setup of a source account.
   */
  public final static class IAm extends DOFPermission
  {
    private static final long serialVersionUID = -247999633007017335L;

    private final DOFObjectID.Source sid;

    public IAm(DOFObjectID.Source sid)
    {
      if(sid == null)
        throw new IllegalArgumentException("IAm: sid == null");

      this.sid = sid;
    }

    /**
     * The data length must equal the length of the source ID's bytes; otherwise a
     * DOFMarshalException is thrown.
     */
    public IAm(DOFMarshalContext c, Object o, DOFPacket o2) throws DOFMarshalException
    {
      BufferedPacket p = (BufferedPacket)o2;
      int len = p.getCompressedShort();
      this.sid = DOFObjectID.Source.create(c, o, p);
      if(this.sid.getBytes().length != len)
        throw new DOFMarshalException("Source ID length did not match data length", null);
    }

    /**
     * Granted only by another IAm for the same source ID or, when both are class 8 IDs, for the
     * same extracted node ID. An ActAs never grants it.
     */
    public boolean isAllowedBy(DOFPermission p)
    {
      if(p == null)
        return false;

      if(p.getPermissionType() == DOFPermission.I_AM)
      {
        DOFObjectID.Source sidp = ((IAm)p).getSourceID();
        if(sidp.equals(this.sid))
          return true;
        // If we are actually comparing node ids (ID class 8), then check node id maps
        if((sidp.getIDClass() == 8) && (this.sid.getIDClass() == 8))
        {
          if(DOFUtil.extractNodeID(sidp) == DOFUtil.extractNodeID(this.sid))
            return true;
        }
      }

      return false;
    }

    public boolean isIntersection(DOFPermission p)
    {
      return isAllowedBy(p) || p.isAllowedBy(this);
    }

    public boolean isAllowedBy(DOFPermissionSet ps)
    {
      for(DOFPermission p : ps.getPermissions())
      {
        if(this.isAllowedBy(p))
          return true;
      }

      return false;
    }

    public boolean isTerminal()
    {
      return true;
    }

    /**
     * Callers get null here rather than an empty set and must check for it.
     */
    public DOFPermissionSet getComplement()
    {
      // No complement is defined.
      return null;
    }

    public DOFPermissionSet normalize()
    {
      return (new DOFPermissionSet.Builder()).addPermission(this).build();
    }

    public short getPermissionType()
    {
      return DOFPermission.I_AM;
    }

    public void marshal(DOFMarshalContext c, Object o, DOFPacket o2) throws DOFMarshalException
    {
      BufferedPacket p = (BufferedPacket)o2;
      // Note the order in which the data is put to a packet, as this affects reading and construction.
      p.putOID(this.sid); // Put in first.
      p.putCompressedShort((short)this.sid.getBytes().length); // oid (data) length
      p.putCompressedShort(DOFPermission.I_AM); // name permission type
    }

    public byte[] getBytes()
    {
      BufferedPacket packet = new BufferedPacket();
      try
      {
        marshal(DOFMarshalContext.COMMAND, null, packet);
      }
      catch(DOFMarshalException dme)
      {
        return null;
      }
      return packet.readByteArray();
    }

    public DOFObjectID.Source getSourceID()
    {
      return this.sid;
    }

    private void writeObject(ObjectOutputStream stream) throws IOException
    {
      stream.defaultWriteObject();
    }

    private void readObject(ObjectInputStream stream) throws IOException, ClassNotFoundException
    {
      stream.defaultReadObject();
    }

    private Object readResolve() throws ObjectStreamException
    {
      try
      {
        return new IAm(this.sid);
      }
      catch(Exception e)
      {
        throw new InvalidObjectException(e.getMessage());
      }
    }

    public String toString()
    {
      return "IAm:"+this.sid;
    }
  }

  /**
   * DOFPermission representing the change of a source account.
   */
  public final static class ActAs extends DOFPermission
  {
    private static final long serialVersionUID = -8909614813943048918L;

    private final DOFObjectID.Source sid;

    public ActAs(DOFObjectID.Source sid)
    {
      if(sid == null)
        throw new IllegalArgumentException("ActAs: sid == null");

      this.sid = sid;
    }

    public ActAs(DOFMarshalContext c, Object o, DOFPacket o2) throws DOFMarshalException
    {
      BufferedPacket p = (BufferedPacket)o2;
      int len = p.getCompressedShort();
      this.sid = DOFObjectID.Source.create(c, o, p);
      if(this.sid.getBytes().length != len)
        throw new DOFMarshalException("Source ID length did not match data length", null);
    }

    /**
     * Granted by an ActAsAny, by an ActAs for BROADCAST or for the same source, or by an IAm for
     * the same source. For class 8 IDs, an ActAs or IAm for the same extracted node ID also grants
     * it.
     */
    public boolean isAllowedBy(DOFPermission p)
    {
      if(p == null)
        return false;

      if(p.getPermissionType() == DOFPermission.ACT_AS)
      {
        // ActAsAny shares the ACT_AS type but is not an ActAs, so it has to be recognised by its
        // class before the cast below.
        if(p.getClass() == DOFPermission.ActAsAny.class)
          return true;
        DOFObjectID.Source sidp = ((ActAs)p).getSourceID();
        if(sidp.equals(DOFObjectID.BROADCAST) || sidp.equals(this.sid))
          return true;
        // If we are actually comparing node ids (ID class 8), then check node id maps
        if((sidp.getIDClass() == 8) && (this.sid.getIDClass() == 8))
        {
          if(DOFUtil.extractNodeID(sidp) == DOFUtil.extractNodeID(this.sid))
            return true;
        }
      }
      if(p.getPermissionType() == DOFPermission.I_AM)
      {
        DOFObjectID.Source sidp = ((IAm)p).getSourceID();
        if(sidp.equals(this.sid))
          return true;
        // If we are actually comparing node ids (ID class 8), then check node id maps
        if((sidp.getIDClass() == 8) && (this.sid.getIDClass() == 8))
        {
          if(DOFUtil.extractNodeID(sidp) == DOFUtil.extractNodeID(this.sid))
            return true;
        }
      }

      return false;
    }

    public boolean isIntersection(DOFPermission p)
    {
      return isAllowedBy(p) || p.isAllowedBy(this);
    }

    public boolean isAllowedBy(DOFPermissionSet ps)
    {
      for(DOFPermission p : ps.getPermissions())
      {
        if(this.isAllowedBy(p))
          return true;
      }

      return false;
    }

    public boolean isTerminal()
    {
      return true;
    }

    public DOFPermissionSet normalize()
    {
      return (new DOFPermissionSet.Builder()).addPermission(this).build();
    }

    /**
     * Callers get null here rather than an empty set and must check for it.
     */
    public DOFPermissionSet getComplement()
    {
      // No complement is defined.
      return null;
    }

    public short getPermissionType()
    {
      return DOFPermission.ACT_AS;
    }

    public void marshal(DOFMarshalContext c, Object o, DOFPacket o2) throws DOFMarshalException
    {
      BufferedPacket p = (BufferedPacket)o2;
      // Note the order in which the data is put to a packet, as this affects reading and construction.
      p.putOID(this.sid); // Put in first.
      p.putCompressedShort((short)this.sid.getBytes().length); // oid (data) length
      p.putCompressedShort(DOFPermission.ACT_AS); // name permission type
    }

    public byte[] getBytes()
    {
      BufferedPacket packet = new BufferedPacket();
      try
      {
        marshal(DOFMarshalContext.COMMAND, null, packet);
      }
      catch(DOFMarshalException dme)
      {
        return null;
      }
      return packet.readByteArray();
    }

    public DOFObjectID.Source getSourceID()
    {
      return this.sid;
    }

    private void writeObject(ObjectOutputStream stream) throws IOException
    {
      stream.defaultWriteObject();
    }

    private void readObject(ObjectInputStream stream) throws IOException, ClassNotFoundException
    {
      stream.defaultReadObject();
    }

    private Object readResolve() throws ObjectStreamException
    {
      try
      {
        return new ActAs(this.sid);
      }
      catch(Exception e)
      {
        throw new InvalidObjectException(e.getMessage());
      }
    }

    public String toString()
    {
      return "ActAs:"+this.sid;
    }
  }

  /**
   * DOFPermission representing the change of any account.
   */
  public final static class ActAsAny extends DOFPermission
  {
    private static final long serialVersionUID = -4928111697832824779L;

    public ActAsAny()
    {
    }

    /**
     * The data length must be 0. That zero is also what DefaultFactory peeks to choose ActAsAny
     * over ActAs.
     */
    public ActAsAny(DOFMarshalContext c, Object o, DOFPacket o2) throws DOFMarshalException
    {
      BufferedPacket p = (BufferedPacket)o2;
      int len = p.getCompressedShort();
      if(len != 0)
        throw new DOFMarshalException("Data length != 0", null);
    }

    /**
     * Granted only by another ActAsAny; no specific ActAs or IAm grants it.
     */
    public boolean isAllowedBy(DOFPermission p)
    {
      if(p == null)
        return false;

      if((p.getPermissionType() == DOFPermission.ACT_AS) && (p.getClass() == this.getClass()))
        return true;

      return false;
    }

    public boolean isIntersection(DOFPermission p)
    {
      return isAllowedBy(p) || p.isAllowedBy(this);
    }

    public boolean isAllowedBy(DOFPermissionSet ps)
    {
      for(DOFPermission p : ps.getPermissions())
      {
        if(this.isAllowedBy(p))
          return true;
      }

      return false;
    }

    public boolean isTerminal()
    {
      return true;
    }

    public DOFPermissionSet normalize()
    {
      return (new DOFPermissionSet.Builder()).addPermission(this).build();
    }

    public DOFPermissionSet getComplement()
    {
      // No complement is defined.
      return null;
    }

    public short getPermissionType()
    {
      return DOFPermission.ACT_AS;
    }

    /**
     * A zero data length with no data after it is the whole encoding of ActAsAny.
     */
    public void marshal(DOFMarshalContext c, Object o, DOFPacket o2) throws DOFMarshalException
    {
      BufferedPacket p = (BufferedPacket)o2;
      // Note the order in which the data is put to a packet, as this affects reading and construction.
      p.putCompressedShort((short)0); // oid (data) length
      p.putCompressedShort(DOFPermission.ACT_AS); // name permission type
    }

    public byte[] getBytes()
    {
      BufferedPacket packet = new BufferedPacket();
      try
      {
        marshal(DOFMarshalContext.COMMAND, null, packet);
      }
      catch(DOFMarshalException dme)
      {
        return null;
      }
      return packet.readByteArray();
    }

    private void writeObject(ObjectOutputStream stream) throws IOException
    {
      stream.defaultWriteObject();
    }

    private void readObject(ObjectInputStream stream) throws IOException, ClassNotFoundException
    {
      stream.defaultReadObject();
    }

    private Object readResolve() throws ObjectStreamException
    {
      try
      {
        return new ActAsAny();
      }
      catch(Exception e)
      {
        throw new InvalidObjectException(e.getMessage());
      }
    }

    public String toString()
    {
      return "ActAsAny";
    }
  }

  /**
   * DOFPermission representing the permission to receive data from a particular tunnel domain.
   */
  public final static class TunnelDomain extends DOFPermission
  {
    private static final long serialVersionUID = -3143720445306151719L;

    /**
     * A tunnel ID equal to ALL acts as a wildcard: it grants every tunnel ID and is not terminal.
     */
    public static final int ALL = 1073741823;

    private final int tunnelID;

    public TunnelDomain(int tunnelID)
    {
      this.tunnelID = tunnelID;
    }

    public TunnelDomain(DOFMarshalContext c, Object o, DOFPacket o2) throws DOFMarshalException
    {
      BufferedPacket p = (BufferedPacket)o2;
      p.getCompressedShort(); // Skip the data length
      // The data length is skipped, and the tunnel ID is read as a compressed long.
      this.tunnelID = p.getCompressedLong();
    }

    public boolean isAllowedBy(DOFPermission p)
    {
      if(p == null)
        return false;

      if((p.getPermissionType() == DOFPermission.TUNNEL_DOMAIN) && (((TunnelDomain)p).getTunnelID() == ALL || ((TunnelDomain)p).getTunnelID() == this.tunnelID))
        return true;

      return false;
    }

    public boolean isIntersection(DOFPermission p)
    {
      return isAllowedBy(p) || p.isAllowedBy(this);
    }

    public boolean isAllowedBy(DOFPermissionSet ps)
    {
      for(DOFPermission p : ps.getPermissions())
      {
        if(this.isAllowedBy(p))
          return true;
      }

      return false;
    }

    public boolean isTerminal()
    {
      if(this.tunnelID == ALL)
        return false;

      return true;
    }

    public DOFPermissionSet normalize()
    {
      return (new DOFPermissionSet.Builder()).addPermission(this).build();
    }

    /**
     * The complement is a set holding only this domain.
     */
    public DOFPermissionSet getComplement()
    {
      return (new DOFPermissionSet.Builder()).addPermission(this).build();
    }

    public short getPermissionType()
    {
      return DOFPermission.TUNNEL_DOMAIN;
    }

    public void marshal(DOFMarshalContext c, Object o, DOFPacket o2) throws DOFMarshalException
    {
      BufferedPacket p = (BufferedPacket)o2;
      // A compressed long has a variable width, so the data length is taken as the growth of the
      // packet. If the packet held 5 bytes before and 7 after writing the ID, the length written
      // is 2.
      int packetLen = p.length(); //Byte count at start of packet
      // Note the order in which the data is put to a packet, as this affects reading and construction.
      p.putCompressedLong(this.tunnelID); // Put in first, as it has to be read out last.
      p.putCompressedShort((short)(p.length() - packetLen)); // tunnel_id (data) bytes length
      p.putCompressedShort(DOFPermission.TUNNEL_DOMAIN); // permission type
    }

    public byte[] getBytes()
    {
      BufferedPacket packet = new BufferedPacket();
      try
      {
        marshal(DOFMarshalContext.COMMAND, null, packet);
      }
      catch(DOFMarshalException dme)
      {
        return null;
      }
      return packet.readByteArray();
    }

    public int getTunnelID()
    {
      return this.tunnelID;
    }

    private void writeObject(ObjectOutputStream stream) throws IOException
    {
      stream.defaultWriteObject();
    }

    private void readObject(ObjectInputStream stream) throws IOException, ClassNotFoundException
    {
      stream.defaultReadObject();
    }

    private Object readResolve() throws ObjectStreamException
    {
      try
      {
        return new TunnelDomain(this.tunnelID);
      }
      catch(Exception e)
      {
        throw new InvalidObjectException(e.getMessage());
      }
    }

    public String toString()
    {
      return "TunnelDomain:"+this.tunnelID;
    }
  }
}
