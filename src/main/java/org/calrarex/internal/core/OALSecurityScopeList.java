/*
 * Encodes and decodes an ordered list of security scopes as a compact block stream. Each scope is
 * written as one or more blocks, and each block's header byte packs a 6-bit count and a 2-bit
 * method. Both directions take an OALSecurityScope as state, and its ID list acts as a shared
 * table: relative blocks carry indices into it instead of full IDs, and both sides append the same
 * all-scopes sentinel so the indices agree. The marshal side writes scopes from last to first,
 * each block's IDs before its header, and the block count last, which is the reverse of the order
 * the decoding constructor reads them. Instances do not change after construction, and
 * intersectWith builds a new list.
 */
package org.calrarex.internal.core;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import org.calrarex.internal.core.security.DomainStore;
import org.calrarex.internal.protocol.Marshallable;
import org.calrarex.internal.util.BufferedPacket;
import org.calrarex.oal.DOFImmutable;
import org.calrarex.oal.DOFMarshalContext;
import org.calrarex.oal.DOFMarshalException;
import org.calrarex.oal.DOFObjectID;
import org.calrarex.oal.DOFPacket;

public final class OALSecurityScopeList implements Marshallable, DOFImmutable {

  /**
   * A long ID list is split into chunks of at most 63 IDs, the largest value the 6-bit count field
   * can hold.
   */
  private static final int CHUNK_SIZE = 0x3f;
  private static final int COUNT_MASK = 0x3f;
  /**
   * The top two header bits choose how a block is decoded; CONTINUED extends the previous RELATIVE
   * or ABSOLUTE block when that block was full.
   */
  private static final int METHOD_MASK = 0xc0;
  private static final int METHOD_REFERENCE = 0x00;
  private static final int METHOD_RELATIVE  = 0x40;
  private static final int METHOD_ABSOLUTE  = 0x80;
  private static final int METHOD_CONTINUED = 0xc0;

  private static final int FLAG_MASK = 0x20000000;

  private final ImmutableList<OALSecurityScope> scopes;


  public OALSecurityScopeList(final List<OALSecurityScope> scopes) {
    if (scopes == null) throw new IllegalArgumentException("OALSecurityScopeList: scopes == null");
    // The copy is made while holding the caller's list lock, so another thread that also locks the
    // list cannot change it mid-copy.
    synchronized (scopes) { this.scopes = new ImmutableList<OALSecurityScope>(scopes); }
  }


  @SuppressWarnings("unchecked")
  public OALSecurityScopeList(final OALCore core, final DomainStore.DomainAlias domainAlias, final DOFMarshalContext context, final Object state, final DOFPacket packet) throws DOFMarshalException {
    final ArrayList<OALSecurityScope> scopeBlocks = new ArrayList<OALSecurityScope>();

    try {
      if (state == null) throw new NullPointerException("The state must not be null");
      final List<Integer> connectionIDs = ((OALSecurityScope) state).getIDs();
      // Marshal appends the same sentinel to its table, so relative indices written there resolve
      // to the same IDs here.
      if (((OALSecurityScope) state).isAllScopes()) connectionIDs.add(0x3fffffff);
      if (connectionIDs == null) throw new NullPointerException("The connectionSecurityScope must not be null");

      List<Integer> oalSecurityScopeIDs = new ArrayList<Integer>();

      // lastCount and lastMethod let a CONTINUED header check that it follows a full 63-ID block
      // of a type it can extend.
      int lastCount = 0x00;
      int lastMethod = -1;

      final BufferedPacket buffer = BufferedPacket.getBufferedPacket(packet);
      final short scopeBlockCount = buffer.getCompressedShort();

      // The loop stops early when the buffer runs out, so a short packet yields fewer scopes
      // instead of an error.
      for (int scopeBlocksIndex = 0x00; (scopeBlocksIndex < scopeBlockCount) && (buffer.length() > 0x00); scopeBlocksIndex++) {
        
        int rawHeader = buffer.getByte();
        int count = rawHeader & COUNT_MASK;

        int method = rawHeader & METHOD_MASK;
        switch (method) {
          case METHOD_REFERENCE : {
            // A reference points back to a scope that is already decoded, so at least one block
            // must come before it.
            if (scopeBlocksIndex == 0x00) throw new Exception("METHOD_REFERENCE can never be the first scopeBlock type");
          } break;
  
          case METHOD_RELATIVE : {
            // A count larger than the bytes left is rejected; each starting block also begins a
            // fresh ID list.
            if (count > buffer.length()) throw new Exception("METHOD_RELATIVE count is too large");
            oalSecurityScopeIDs = new ArrayList<Integer>();
          } break;
  
          case METHOD_ABSOLUTE : {
            if (count > buffer.length()) throw new Exception("METHOD_ABSOLUTE count is too large");
            oalSecurityScopeIDs = new ArrayList<Integer>();
          } break;
  
          case METHOD_CONTINUED : {
            if (scopeBlocksIndex == 0x00) throw new Exception("METHOD_CONTINUED can never be the first scopeBlock type");
            if (lastCount != 0x3f) throw new Exception("METHOD_CONTINUED lastCount must be 63");
            if ((lastMethod != METHOD_ABSOLUTE) && (lastMethod != METHOD_RELATIVE)) {
              throw new Exception("METHOD_CONTINUED lastMethod must be METHOD_ABSOLUTE or METHOD_RELATIVE)");
            }
            // The continuation takes on the earlier method and keeps appending to the same ID
            // list, which is not reset.
            method = lastMethod;
          } break;
        }

        switch (method) {
          case METHOD_REFERENCE : {
            // The offset goes count + 1 back from the end: with 5 scopes decoded and count 2, it
            // reuses scope index 2, matching the offset marshal computes as 5 - (2 + 1).
            scopeBlocks.add(scopeBlocks.get(scopeBlocks.size() - (count + 0x01)));
          } break;

          case METHOD_RELATIVE : {
            for (int i = 0x00; i < count; i++) {
              int bufferedID = buffer.getCompressedLong();
              // IDs at or above 0x20000000 are carried literally; smaller values are positions in
              // the connection table.
              if (bufferedID >= 0x20000000) oalSecurityScopeIDs.add(bufferedID);
              else if (bufferedID < connectionIDs.size()) oalSecurityScopeIDs.add(connectionIDs.get(bufferedID));
              else throw new Exception("METHOD_RELATIVE index is too large");
            }

            // A full block of 63 IDs builds no scope yet, because a CONTINUED block must finish
            // it; a zero-count continuation ends a list of exactly 63.
            if (count < 0x3f) {
              scopeBlocks.add(
                core.globalFactory.createSecurityScope(
                  core,
                  domainAlias,
                  oalSecurityScopeIDs,
                  false,
                  true));
            }
          } break;

          case METHOD_ABSOLUTE : {
            for (int i = 0x00; i < count; i++) {
              oalSecurityScopeIDs.add(Integer.valueOf((int) buffer.getCompressedLong()));
            }

            if (count < 0x3f) {
              scopeBlocks.add(
                core.globalFactory.createSecurityScope(
                  core,
                  domainAlias,
                  oalSecurityScopeIDs,
                  false,
                  true));
            }
          } break;
        }

        if (method != METHOD_CONTINUED) lastMethod = method;
        lastCount = count;
      }
    }
    catch (Exception e) { throw new DOFMarshalException("unmarshal failed", e); }

    this.scopes = new ImmutableList<OALSecurityScope>(scopeBlocks);
  }


  public DOFObjectID.Domain getDomainID() {
    synchronized (scopes) {
      // The domain is taken from the first scope alone; an empty list has none.
      if (scopes.isEmpty()) return null;
      return scopes.get(0x00).getDomainID();
    }
  }


  public List<OALSecurityScope> getScopes() {
    ArrayList<OALSecurityScope> list;
    synchronized (scopes) {
      // Callers get a mutable copy, so changes they make to it never reach this list.
      list = new ArrayList<OALSecurityScope>(scopes);
    }
    return list;
  }


  public void marshal(final DOFMarshalContext context, final Object state, final DOFPacket packet) throws DOFMarshalException {
    final BufferedPacket buffer = (BufferedPacket) packet;

    try {
      if (state == null) throw new NullPointerException("The state must not be null");
      final OALSecurityScope connectionScope = (OALSecurityScope) state;
      final List<Integer> connectionIDs = connectionScope.getIDs();
      if (connectionIDs == null) throw new NullPointerException("The connectionIDs must not be null");

      // The sentinel is appended before any index is computed, so its position matches what the
      // decoding side builds.
      if (connectionScope.isAllScopes()) connectionIDs.add(0x3fffffff);

      int scopeBlockCount = 0x00;

      // Every part is emitted in reverse order: the last scope first, each chunk's IDs before its
      // header, and the block count at the very end.
      for (int oalSecurityScopeIndex = (scopes.size() - 0x01); oalSecurityScopeIndex >= 0x00; oalSecurityScopeIndex--) {
        boolean marshaled = false;

        // Each scope counts as one block here; extra chunks are added further down.
        scopeBlockCount++;

        final OALSecurityScope oalSecurityScope = scopes.get(oalSecurityScopeIndex);
        final List<Integer> oalSecurityScopeIDs = new LinkedList<Integer>(oalSecurityScope.getIDs());

        // Non-masking scopes get the 0x3ffffffe sentinel appended to both lists, so it passes the
        // table match below.
        if (!oalSecurityScope.isMasking()) {
          if (!connectionIDs.contains(0x3ffffffe)) connectionIDs.add(0x3ffffffe);
          if (!oalSecurityScopeIDs.contains(0x3ffffffe)) oalSecurityScopeIDs.add(0x3ffffffe);
        }

        if (oalSecurityScope.isAllScopes()) {
          if (!oalSecurityScopeIDs.contains(0x3fffffff)) oalSecurityScopeIDs.add(0x3fffffff);
        }

        if (oalSecurityScopeIDs.isEmpty()) {
          // An empty ID list becomes one ABSOLUTE block with count 0, which decodes to a scope
          // with no IDs.
          buffer.putByte(METHOD_ABSOLUTE | 0x00);
          continue;
        }

        // Refer to the last earlier scope equal to this one whose offset fits the count bits, if any
        int referenceIndex = -1;
        for (int i = 0x00; i < oalSecurityScopeIndex; i++) {
          if (scopes.get(i).equals(oalSecurityScope) && ((oalSecurityScopeIndex - (i + 0x01)) <= COUNT_MASK)) {
            referenceIndex = i;
            marshaled = true;
          }
        }

        if (marshaled) {
          // The header count holds the offset back from this scope: scope 5 referring to scope 2
          // writes 5 - (2 + 1) = 2, and the check above keeps that offset within 63.
          buffer.putByte(METHOD_REFERENCE | (oalSecurityScopeIndex - (referenceIndex + 0x01)));
          continue;
        }

        // The extra chunk is always added, so a remainder of zero still gets a terminating block:
        // 70 IDs give 2 chunks with 7 in the trailing one, and exactly 63 IDs give 2 chunks with
        // the trailing one empty.
        final int chunkCount = (oalSecurityScopeIDs.size() / CHUNK_SIZE) + 1;
        int count = (oalSecurityScopeIDs.size() % CHUNK_SIZE);

        boolean matches = true;
        int i = oalSecurityScopeIDs.size() - 1;
        for (; i >= 0x00; i--) {
          Integer securityID = oalSecurityScopeIDs.get(i);
          // The relative form is used only when every ID, including the large literal ones, is
          // found in the connection table.
          if (!connectionIDs.contains(securityID)) {
            matches = false;
            break;
          }
        }

        if (matches) {
          int c = chunkCount - 1;
          i = oalSecurityScopeIDs.size() - 1;
          while (c >= 0x00) {
            for (int ii = count - 1; ii >= 0x00; ii--) {
              Integer securityID = oalSecurityScopeIDs.get(i--);
              // Large IDs are written literally, as the decoder expects; all others become their
              // first position in the connection table.
              if (securityID.intValue() >= 0x20000000) {
                buffer.putCompressedLong(securityID);
              }
              else {
                buffer.putCompressedLong(connectionIDs.indexOf(securityID));
              }
            }

            // Chunk 0 gets the starting header and the rest get CONTINUED: for 70 IDs this writes
            // the last 7 IDs with CONTINUED|7, then the first 63 with RELATIVE|63, which read back
            // in reverse as RELATIVE|63 then CONTINUED|7, the order the decoder accepts.
            int rawHeader = (c == 0x00 ? METHOD_RELATIVE : METHOD_CONTINUED) | count;
            buffer.putByte(rawHeader);
            count = CHUNK_SIZE;
            c--;
          }
          marshaled = true;
        }

        if (marshaled) {
          // One block was already counted for this scope, so only the extra chunks are added.
          scopeBlockCount += (chunkCount - 1);
        }
        else {
          int c = chunkCount - 1;
          i = oalSecurityScopeIDs.size() - 1;
          while (c >= 0x00) {
            for (int ii = count - 1; ii >= 0x00; ii--) {
              // The ABSOLUTE fallback writes every ID literally, using the same chunked layout and
              // header order.
              buffer.putCompressedLong(oalSecurityScopeIDs.get(i--));
            }

            int rawHeader = (c == 0x00 ? METHOD_ABSOLUTE : METHOD_CONTINUED) | count;
            buffer.putByte(rawHeader);
            count = CHUNK_SIZE;
            c--;
          }

          scopeBlockCount += (chunkCount - 1);
        }
      }

      // The count covers every block, including continuations and references, and the decoder uses
      // it as its loop bound.
      buffer.putCompressedShort((short) scopeBlockCount);
    }
    catch (Exception e) { throw new DOFMarshalException("marshal failed", e); }
  }


  public int hashCode() {
    int result = 0x00;
    result = (0x1f * result) + ((scopes != null) ? scopes.hashCode() : 0x00);

    return result;
  }


  public boolean equals(final Object object) {
    if (this == object) return true;
    if ((object == null) || (getClass() != object.getClass())) return false;

    final OALSecurityScopeList oalSecurityScopeList = (OALSecurityScopeList) object;

    // Equality and hashCode both depend only on the scopes list, which keeps the two consistent.
    return !((scopes != null) ? !scopes.equals(oalSecurityScopeList.scopes) : (oalSecurityScopeList.scopes != null));
  }


  public String toString() {
    return scopes.toString();
  }


  public OALSecurityScopeList intersectWith(final OALSecurityScope ss) {
    final List<OALSecurityScope> list = new ArrayList<OALSecurityScope>();
    for (OALSecurityScope oss: scopes) {
      // Each scope is replaced by its compatible scope with ss, so the result keeps the length and
      // positions of this list.
      list.add(oss.getCompatibleScope(ss));
    }
    return new OALSecurityScopeList(list);
  }

}
