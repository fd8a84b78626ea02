/*
 * Checks permission sets without running a DOF. The helper set() builds a set from permissions in
 * the order given, and binding() starts a Binding builder from action bits. roundTrip() marshals a
 * set into a packet and reads it back with the same context. The tests go from whole-set checks,
 * to the matching rules of each permission kind, to the wire forms, including bindings the test
 * reads in a compact form and types the reader does not know. Each isAllowedBy check is made in
 * both directions, so a rule shows which side covers the other.
 */
package org.calrarex.oal.security;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.calrarex.internal.util.BufferedPacket;
import org.calrarex.oal.DOFInterfaceID;
import org.calrarex.oal.DOFMarshalContext;
import org.calrarex.oal.DOFObjectID;
import org.calrarex.oal.security.DOFPermission.ActAs;
import org.calrarex.oal.security.DOFPermission.ActAsAny;
import org.calrarex.oal.security.DOFPermission.Binding;
import org.calrarex.oal.security.DOFPermission.Define;
import org.calrarex.oal.security.DOFPermission.IAm;
import org.calrarex.oal.security.DOFPermission.Provider;
import org.calrarex.oal.security.DOFPermission.Requestor;
import org.calrarex.oal.security.DOFPermission.TunnelDomain;
import org.junit.Test;

/**
 * Without a DOF: permission sets of each kind, their checks and their wire form.
 */
public class DOFPermissionSetTest
{
  /**
   * OID1 and OID2 share their first argument and differ only in their bytes, so they are two
   * distinct object ids for the id-list rules; IID1 and IID2 pair up the same way.
   */
  private static final DOFObjectID OID1 = DOFObjectID.create(1, new byte[] {1, 2, 3});
  private static final DOFObjectID OID2 = DOFObjectID.create(1, new byte[] {4, 5, 6});
  private static final DOFInterfaceID IID1 = DOFInterfaceID.create((byte)1, 0x10L);
  private static final DOFInterfaceID IID2 = DOFInterfaceID.create((byte)1, 0x20L);
  /**
   * Two distinct sources for the identity permissions: IAm and ActAs of SID1 match each other, and
   * SID2 shows the mismatch.
   */
  private static final DOFObjectID.Source SID1 = DOFObjectID.Source.create(DOFObjectID.create(2, new byte[] {9, 9}));
  private static final DOFObjectID.Source SID2 = DOFObjectID.Source.create(DOFObjectID.create(2, new byte[] {7, 7}));

  /**
   * With no permissions given, the builder builds an empty set.
   */
  private static DOFPermissionSet set(DOFPermission... permissions)
  {
    DOFPermissionSet.Builder builder = new DOFPermissionSet.Builder();
    for(DOFPermission p : permissions)
      builder.addPermission(p);
    return builder.build();
  }

  private static DOFPermissionSet roundTrip(DOFPermissionSet set) throws Exception
  {
    BufferedPacket packet = new BufferedPacket();
    // Both marshal and the reading builder get the COMMAND context and a null second argument, so
    // the bytes are written and read in the same form.
    set.marshal(DOFMarshalContext.COMMAND, null, packet);
    DOFPermissionSet read = new DOFPermissionSet.Builder(DOFMarshalContext.COMMAND, null, packet).build();
    // An empty packet after reading shows the reader took every byte it was given, with none left
    // over or read short.
    assertEquals("the set's bytes are consumed exactly", 0, packet.length());
    return read;
  }

  /**
   * Until ids are added, the object and interface lists stay empty, which the rules below treat as
   * a wildcard.
   */
  private static Binding.Builder binding(int actions)
  {
    return new Binding.Builder(actions);
  }

  @Test
  public void buildCheckAndMarshalSetsOfEachKind() throws Exception
  {
    // One permission of each of the eight kinds. The granted set covers each one: the ACTION_ALL
    // binding with no ids covers the object and interface, Define WILDCARD covers IID1, IAm SID1
    // covers both IAm and ActAs of SID1, and TunnelDomain ALL covers domain 5.
    DOFPermissionSet requested = set(
        binding(Binding.ACTION_READ | Binding.ACTION_WRITE).addObjectID(OID1).addInterfaceID(IID1).build(),
        new Requestor(), new Provider(), new Define(IID1), new IAm(SID1), new ActAs(SID1), new ActAsAny(),
        new TunnelDomain(5));
    DOFPermissionSet granted = set(
        binding(Binding.ACTION_ALL).build(), Requestor.INSTANCE, Provider.INSTANCE, new Define(DOFInterfaceID.WILDCARD),
        new IAm(SID1), new ActAsAny(), new TunnelDomain(TunnelDomain.ALL));

    assertEquals(8, requested.size());
    assertTrue(requested.isAllowedBy(granted));
    // The other direction fails: for one, a wildcard Define is not allowed by a specific one.
    assertFalse(granted.isAllowedBy(requested));
    // IAm SID2 does not cover the requested IAm SID1, so the whole set fails even though the
    // binding covers every action.
    assertFalse(requested.isAllowedBy(set(new IAm(SID2), binding(Binding.ACTION_ALL).build())));

    DOFPermissionSet read = roundTrip(requested);
    // The read set must equal the original, both as a set and as an ordered list of permissions.
    assertEquals(requested, read);
    assertEquals(requested.getPermissions(), read.getPermissions());
    assertEquals(granted.getPermissions(), roundTrip(granted).getPermissions());
  }

  // ---- the set ------------------------------------------------------------------------------

  @Test
  public void emptySetIsAllowedByAnySetAndAllowsNothingButItself() throws Exception
  {
    // A builder given null builds a set with no members.
    DOFPermissionSet empty = new DOFPermissionSet.Builder(null).build();
    assertTrue(empty.isAllowedBy(empty));
    assertTrue(empty.isAllowedBy(set(new Requestor())));
    // A set with any member is refused by the empty set, which grants nothing.
    assertFalse(set(new Requestor()).isAllowedBy(empty));
    assertEquals(empty, roundTrip(empty));
  }

  @Test
  public void complementIsUnionOfMemberComplementsWithoutIdentities()
  {
    // The expected complement turns the READ binding on OID1 into a PROVIDE binding on the same
    // object and turns Requestor into Provider, while IAm and ActAs add nothing.
    DOFPermissionSet s = set(binding(Binding.ACTION_READ).addObjectID(OID1).build(), new Requestor(), new IAm(SID1), new ActAs(SID1));
    assertEquals(set(binding(Binding.ACTION_PROVIDE).addObjectID(OID1).build(), Provider.INSTANCE), s.getComplement());
    // A set holding only an identity has an empty complement.
    assertEquals(0, set(new IAm(SID1)).getComplement().size());
  }

  @Test(expected = org.calrarex.oal.DOFMarshalException.class)
  public void truncatedSetFailsToUnmarshal() throws Exception
  {
    BufferedPacket packet = new BufferedPacket();
    set(new Define(IID1)).marshal(DOFMarshalContext.COMMAND, null, packet);
    // The marshalled bytes of a one-Define set are copied out and then read back without their
    // last byte, which must throw DOFMarshalException.
    byte[] bytes = packet.readByteArray();
    new DOFPermissionSet.Builder(DOFMarshalContext.COMMAND, null, new BufferedPacket(bytes, 0, bytes.length - 1));
  }

  // ---- the matching rules of DOFPermission the sets rest on ---------------------------------

  @Test
  public void bindingActionsMustAllBeGrantedButMaySpreadOverMembers()
  {
    Binding readWrite = binding(Binding.ACTION_READ | Binding.ACTION_WRITE).addObjectID(OID1).addInterfaceID(IID1).build();
    Binding read = binding(Binding.ACTION_READ).addObjectID(OID1).addInterfaceID(IID1).build();
    Binding write = binding(Binding.ACTION_WRITE).addObjectID(OID1).addInterfaceID(IID1).build();

    // A requested binding needs every one of its actions granted: READ alone lacks WRITE.
    assertFalse(readWrite.isAllowedBy(read));
    assertTrue(read.isAllowedBy(readWrite));
    assertFalse(set(readWrite).isAllowedBy(set(read)));
    // Across a set, READ from one member and WRITE from another together satisfy the read-write
    // binding.
    assertTrue(set(readWrite).isAllowedBy(set(read, write)));
  }

  @Test
  public void emptyIdListIsWildcardThatOnlyAnotherWildcardSatisfies()
  {
    Binding oneObject = binding(Binding.ACTION_READ).addObjectID(OID1).build();
    Binding twoObjects = binding(Binding.ACTION_READ).addObjectID(OID2).addObjectID(OID1).build();
    Binding anyObject = binding(Binding.ACTION_READ).build();

    // An empty object list grants any object, but a list with ids does not cover a request for any
    // object.
    assertTrue(oneObject.isAllowedBy(anyObject));
    assertFalse(anyObject.isAllowedBy(oneObject));
    // A requested list must lie within the granted list: OID1 is within {OID1, OID2}, but two
    // objects are not within one.
    assertTrue(oneObject.isAllowedBy(twoObjects));
    assertFalse(twoObjects.isAllowedBy(oneObject));
    // Disjoint interface lists do not match.
    assertFalse(binding(Binding.ACTION_READ).addInterfaceID(IID1).build().isAllowedBy(binding(Binding.ACTION_READ).addInterfaceID(IID2).build()));
    assertEquals("lists are sorted, so the order of adding does not matter",
        twoObjects, binding(Binding.ACTION_READ).addObjectID(OID1).addObjectID(OID2).build());
  }

  @Test
  public void attributeSetRules()
  {
    DOFObjectID.Attribute attr2 = DOFObjectID.Attribute.create((byte)2, new byte[] {1});
    // The binding built with setAllAttributesAllowed(false) and nothing added allows no
    // attributes; the default builder allows all of them, as the checks of none and all below
    // show.
    Binding required2 = binding(Binding.ACTION_READ).setAllAttributesAllowed(false).addRequiredAttribute(attr2).build();
    Binding wildcard2 = binding(Binding.ACTION_READ).setAllAttributesAllowed(false).addWildcardAttribute((byte)2).build();
    Binding wildcard23 = binding(Binding.ACTION_READ).addWildcardAttribute((byte)2).addWildcardAttribute((byte)3).build();
    Binding none = binding(Binding.ACTION_READ).setAllAttributesAllowed(false).build();
    Binding all = binding(Binding.ACTION_READ).build();

    // A wildcard for attribute type 2 covers a required attribute of type 2, but a required
    // attribute does not cover the wildcard.
    assertTrue(required2.isAllowedBy(wildcard2));
    assertFalse(wildcard2.isAllowedBy(required2));
    assertFalse("a wildcard of the granting side is left over", required2.isAllowedBy(wildcard23));
    assertTrue(required2.isAllowedBy(all));
    assertFalse(required2.isAllowedBy(none));
    assertTrue(none.isAllowedBy(all));
    assertFalse(all.isAllowedBy(none));
  }

  @Test
  public void roleRules()
  {
    // Roles. A Requestor is covered by a SESSION binding, but not by a PROVIDE binding together
    // with Provider. A Provider is covered by a Define, but not by a SESSION binding with
    // Requestor.
    Binding provide = binding(Binding.ACTION_PROVIDE).addInterfaceID(IID1).build();
    Binding session = binding(Binding.ACTION_SESSION).addObjectID(OID1).build();

    assertTrue(new Requestor().isAllowedBy(set(session)));
    assertFalse(new Requestor().isAllowedBy(set(provide, new Provider())));
    assertTrue(new Provider().isAllowedBy(set(new Define(IID2))));
    assertFalse(new Provider().isAllowedBy(set(session, new Requestor())));

    // A Define is covered by a PROVIDE binding only on the same interface, or by a wildcard
    // Define, which nothing narrower covers.
    assertTrue(new Define(IID1).isAllowedBy(set(provide)));
    assertFalse(new Define(IID2).isAllowedBy(set(provide)));
    assertTrue(new Define(IID2).isAllowedBy(set(new Define(DOFInterfaceID.WILDCARD))));
    assertFalse(new Define(DOFInterfaceID.WILDCARD).isAllowedBy(set(new Define(IID2))));
  }

  @Test
  public void identityRules()
  {
    // ActAs of a source is covered by ActAsAny or by IAm of that same source. IAm is covered by
    // neither form of ActAs, and ActAsAny is not covered by a single ActAs.
    assertTrue(new ActAs(SID1).isAllowedBy(new ActAsAny()));
    assertTrue(new ActAs(SID1).isAllowedBy(new IAm(SID1)));
    assertFalse(new ActAs(SID1).isAllowedBy(new IAm(SID2)));
    assertFalse(new ActAsAny().isAllowedBy(new ActAs(SID1)));
    assertFalse(new IAm(SID1).isAllowedBy(new ActAs(SID1)));
    assertFalse(new IAm(SID1).isAllowedBy(new ActAsAny()));

    // TunnelDomain ALL covers a numbered domain; a numbered domain covers only itself.
    assertTrue(new TunnelDomain(7).isAllowedBy(new TunnelDomain(TunnelDomain.ALL)));
    assertFalse(new TunnelDomain(7).isAllowedBy(new TunnelDomain(8)));
    assertFalse(new TunnelDomain(TunnelDomain.ALL).isAllowedBy(new TunnelDomain(7)));
  }

  @Test
  public void bindingWireForms() throws Exception
  {
    DOFObjectID.Attribute attr5 = DOFObjectID.Attribute.create((byte)5, new byte[] {8, 8});
    // The compact binding has one object, one interface and attributes off. The general one has
    // two objects, a required attribute and a wildcard. The none binding has SESSION only and no
    // attributes.
    Binding compact = binding(Binding.ACTION_WRITE).setAllAttributesAllowed(false).addObjectID(OID1).addInterfaceID(IID1).build();
    Binding general = binding(Binding.ACTION_READ | Binding.ACTION_EXECUTE).addObjectID(OID1).addObjectID(OID2).addInterfaceID(IID2)
        .addRequiredAttribute(attr5).addWildcardAttribute((byte)6).build();
    Binding none = binding(Binding.ACTION_SESSION).setAllAttributesAllowed(false).build();

    // The compact binding's bytes open with the compressed short 7, while the general one opens
    // with DOFPermission.BINDING.
    assertEquals(7, BufferedPacket.getCompressedShort(compact.getBytes(), 0));
    assertEquals(DOFPermission.BINDING, BufferedPacket.getCompressedShort(general.getBytes(), 0));

    DOFPermissionSet s = set(compact, general, none, binding(Binding.ACTION_ALL).build());
    DOFPermissionSet read = roundTrip(s);
    assertEquals(s.getPermissions(), read.getPermissions());
    // After reading back, the compact binding still reports type BINDING, whatever its first bytes
    // were.
    assertEquals(DOFPermission.BINDING, read.getPermissions().get(0).getPermissionType());
    // getAttributes of the read general binding lists the required attr5 only, not the wildcard
    // type 6.
    assertEquals(Arrays.asList(attr5), ((Binding)read.getPermissions().get(1)).getAttributes());
  }

  @Test
  public void bindingOf128ObjectsKeepsThemAllOnTheWire() throws Exception
  {
    Binding.Builder builder = binding(Binding.ACTION_READ);
    // Each of the 128 ids holds one byte, 0 through 127, so all are distinct, and the equal lists
    // after the round trip show none was dropped.
    for(int i = 0; i < 128; i++)
      builder.addObjectID(DOFObjectID.create(1, new byte[] {(byte)i}));
    DOFPermissionSet s = set(builder.build());
    assertEquals(s.getPermissions(), roundTrip(s).getPermissions());
  }

  @Test
  public void unknownPermissionTypeSurvivesTheWire() throws Exception
  {
    // A permission made from raw bytes of a type the reader does not know keeps those bytes
    // unchanged and reports type 9 from its first byte.
    DOFPermission unknown = DOFPermission.create(new byte[] {9, 2, 0x33, 0x44});
    DOFPermission unknownEven = DOFPermission.create(new byte[] {10});
    assertEquals(9, unknown.getPermissionType());
    // It is not allowed even by itself, so a set that requests an unknown type is never covered.
    assertFalse(unknown.isAllowedBy(unknown));

    // Unknown permissions next to a known Requestor keep their place and bytes through the round
    // trip.
    DOFPermissionSet s = set(unknown, unknownEven, new Requestor());
    assertEquals(s.getPermissions(), roundTrip(s).getPermissions());
    assertTrue(Arrays.equals(new byte[] {9, 2, 0x33, 0x44}, unknown.getBytes()));
  }
}
