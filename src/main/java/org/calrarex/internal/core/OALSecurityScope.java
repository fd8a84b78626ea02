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
import org.calrarex.oal.DOFSecurityScope;

/**
 * Analogous to the {@link DOFSecurityScope} and acts as implementation.
 */
public final class OALSecurityScope implements Marshallable, DOFImmutable {
    /**
     * 0x3FFFFFFE = 1073741822, which is one below the all-scopes marker 1073741823 = 0x3FFFFFFF.
     */
    public static final int NOT_MASKING_ID = 0x3FFFFFFE; // (2^30)-2

    private final OALCore core;
    private final DOFSecurityScope dofSecurityScope;
    private final DomainStore.DomainAlias domainAlias;
    private final ImmutableList<Integer> ids;
    private final boolean isMasking;
    private final boolean isAllScopes;

    /**
     * For use when wrapping the DOF interface.
     * 
     * @return
     */
    public DOFSecurityScope getDofSecurityScope() {
        return this.dofSecurityScope;
    }

    /**
     * Main constructor.
     */
    public OALSecurityScope(final OALCore core, final DOFSecurityScope dofScope, final DomainStore.DomainAlias domain, List<Integer> ids, boolean isAllScopes, boolean isMasking) {
        if (core == null || dofScope == null) {
            throw new IllegalArgumentException("core == null || dofSecurityScope == null");
        }
        this.core = core;
        this.dofSecurityScope = dofScope;
        this.domainAlias = domain;

        List<Integer> newIDs;
        if (ids == null) {
            newIDs = new ArrayList<Integer>();
        }
        else {
            // The caller's list is copied, so changing it later does not affect this scope.
            newIDs = new ArrayList<Integer>(ids);
        }

        // 1073741823 marks all scopes
        if (newIDs.contains(1073741823)) {
            // The marker overrides the isAllScopes argument. Without the marker, the argument is
            // used as passed.
            isAllScopes = true;
            newIDs.remove(Integer.valueOf(1073741823));
        }

        if (newIDs.contains(NOT_MASKING_ID)) {
            // The marker forces a non-masking scope whatever isMasking was passed.
            isMasking = false;
            newIDs.remove(Integer.valueOf(NOT_MASKING_ID));
        }

        this.ids = new ImmutableList<Integer>(newIDs);
        this.isMasking = isMasking;
        this.isAllScopes = isAllScopes;
    }

    /**
     * For unmarshalling ordinarily.
     * 
     * @param core
     * @param domain
     * @param hints
     * @param in
     * @throws DOFMarshalException
     */
    public OALSecurityScope(final OALCore core, final DOFSecurityScope dofSec, final DomainStore.DomainAlias domain, final DOFMarshalContext hints, final Object args, final DOFPacket in) throws DOFMarshalException {
        this.core = core;
        this.dofSecurityScope = dofSec;
        this.domainAlias = domain;

        List<Integer> ids = new ArrayList<Integer>();
        boolean isAllScopes = false;
        // A scope read from a non-broadcast packet is masking unless it carries the not-masking
        // marker. args is the broadcast flag, as in marshal.
        boolean isMasking = Boolean.FALSE.equals(args);
        try {
            BufferedPacket packet = BufferedPacket.getBufferedPacket(in);
            // This pairs with marshal, which writes the IDs in reverse order and the count last. A
            // count of 0 gives an empty, non-all-scopes scope.
            int numScopes = packet.getCompressedShort();
            while (numScopes-- > 0) {
                int tmp = packet.getCompressedLong();
                if (tmp == 1073741823) {
                    isAllScopes = true;
                }
                else if (tmp == OALSecurityScope.NOT_MASKING_ID) {
                    isMasking = false;
                }
                else {
                    ids.add(tmp);
                }
            }
            this.ids = new ImmutableList<Integer>(ids);
            this.isAllScopes = isAllScopes;
            this.isMasking = isMasking;
        }
        catch (Exception e) {
            // Any read failure, including a short packet, is reported as a DOFMarshalException.
            throw new DOFMarshalException("unmarshal failed", e);
        }
    }

    public OALSecurityScope getCopy() {
        // Securityscopes are immutable.
        return this;
    }

    /**
     * The logical AND of two security scopes. This method is for internal use
     * only.
     * 
     * @param otherScope
     * @return a new scope compatible with both this scope and the otherScope
     */
    public OALSecurityScope getCompatibleScope(final OALSecurityScope otherScope) {
        // With no other scope the result keeps this domain but has no IDs, is not all-scopes and
        // is not masking.
        if (otherScope == null) {
            return this.core.globalFactory.createSecurityScope(this.core, this.domainAlias, null, false, false);
        }

        // Determine the domain
        DomainStore.DomainAlias newAlias = this.domainAlias;
        // This scope's domain is preferred. The other scope's domain is used only when this one
        // has none.
        if (newAlias == null) {
            newAlias = otherScope.domainAlias;
        }

        // All-scopes only if both are, masking if either is. Example: ALL AND {5} gives [5], and
        // {1,2} AND {2,3} gives [2].
        boolean newIsAllScopes = this.isAllScopes && otherScope.isAllScopes;
        boolean newIsMasking = this.isMasking || otherScope.isMasking;

        // Determine the IDs
        List<Integer> newIDs;
        if (newIsAllScopes) {
            newIDs = new ArrayList<Integer>();
        }
        else if (this.isAllScopes) {
            newIDs = new ArrayList<Integer>(otherScope.ids);
        }
        else if (otherScope.isAllScopes) {
            newIDs = new ArrayList<Integer>(this.ids);
        }
        else {
            newIDs = intersectIDs(this.ids, otherScope.ids);
        }

        return this.core.globalFactory.createSecurityScope(this.core, newAlias, newIDs, newIsAllScopes, newIsMasking);
    }

    /**
     * The logical OR of two security scopes. This method is for public use.
     * 
     * @param otherScope
     * @return New scope that is the union of these scopes, or this scope if
     *         otherScope is null.
     */
    public OALSecurityScope getUnion(final OALSecurityScope otherScope) {

        if (otherScope == null) {
            return this;
        }

        // For speed purposes the domains are assumed to be the same.

        List<Integer> newIDs;
        // Masking only if both are. IDs are merged without duplicates even when the result is
        // all-scopes. Example: {1,2} OR {2,3} gives [1,2,3].
        boolean newIsAllScopes = this.isAllScopes || otherScope.isAllScopes;
        boolean newIsMasking = this.isMasking && otherScope.isMasking;

        newIDs = unionIDs(this.ids, otherScope.ids);

        return this.core.globalFactory.createSecurityScope(this.core, this.domainAlias, newIDs, newIsAllScopes, newIsMasking);
    }

    public DOFObjectID.Domain getDomainID() {
        // An alias that is not a known domain is treated as tunneled and resolves to its parent
        // domain's ID.
        if (this.core.getDomainStore().isKnownDomain(this.domainAlias)) {
            return this.core.getDomainStore().getDomainID(this.domainAlias);
        }
        DomainStore.DomainAlias parent = this.core.getDomainStore().getParentDomain(this.domainAlias);
        return this.core.getDomainStore().getDomainID(parent);
    }

    public int getTunnelID() {
        // Returns -1 for a known domain. Otherwise returns the RDID of this alias under its parent
        // domain.
        if (this.core.getDomainStore().isKnownDomain(this.domainAlias)) {
            return -1; // not a tunneled ID
        }
        DomainStore.DomainAlias parent = this.core.getDomainStore().getParentDomain(this.domainAlias);
        return this.core.getDomainStore().getRDID(parent, this.domainAlias);
    }

    public DomainStore.DomainAlias getDomainAlias() {
        return this.domainAlias;
    }

    /**
     * For internal use only.
     * 
     * @return
     */
    public List<Integer> getIDs() {
        // Returns a fresh mutable copy, so callers may change it freely.
        return new LinkedList<Integer>(this.ids);
    }

    /**
     * @return Whether there are any IDs or allScopes are specified
     */
    public boolean hasIDs() {
        return isAllScopes || !ids.isEmpty();
    }

    public boolean isCompatible(final OALSecurityScope otherScope) {
        // A null scope counts as unsecure, so it matches only the unsecure scope.
        if (otherScope == null) {
            return !this.isSecure();
        }

        if (this.equals(otherScope)) {
            return true;
        }

        // Check the concrete class
        if (!otherScope.getClass().equals(this.getClass())) {
            return false;
        }

        OALSecurityScope os = otherScope;
        // Check the domain
        if (os.getDomainAlias() != null) {
            if (!os.getDomainAlias().equals(this.domainAlias)) {
                return false;
            }
        }

        // The following is to speed things along
        if (isAllScopes() || otherScope.isAllScopes()) {
            return true;
        }
        List<Integer> otherIds = otherScope.getIDs();
        if (otherIds.isEmpty() || this.ids.isEmpty()) {
            return false;
        }

        // the slowwwwwwest part
        if (otherIds.contains(1073741823) || this.ids.contains(1073741823)) {
            return true;
        }

        // search smaller one
        if (otherIds.size() < this.ids.size()) {
            for (Integer id : otherIds) {
                if (this.ids.contains(id)) {
                    return true;
                }
            }
        }
        else {
            for (Integer id : this.ids) {
                if (otherIds.contains(id)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Common method for routers. The router needs to check if it is capable of
     * satisifying a masking scope on the providePacket
     * 
     * @return true if this security scope is masking
     */
    public boolean isMasking() {
        return this.isMasking;
    }

    /**
     * @return true if the security scope is all-encompassing (public)
     */
    public boolean isAllScopes() {
        return this.isAllScopes;
    }

    public boolean isSecure() {
        // Every scope that is not equal to the unsecure scope counts as secure.
        return !equals(OALCore.getUnsecureScope());
    }

    @Override
    public void marshal(DOFMarshalContext hints, Object args, DOFPacket out) throws DOFMarshalException {
        BufferedPacket bpacket = (BufferedPacket) out;
        // args must be a non-null Boolean, because it is unboxed below. Broadcast packets never
        // carry the not-masking marker.
        Boolean isBroadcast = (Boolean) args;
        try {
            // write out the IDs in reverse order, so they can be read
            // reverse by unmarshal method
            for (int i = this.ids.size() - 1; i >= 0; i--) {
                bpacket.putCompressedLong(this.ids.get(i));
            }
            // The count includes any markers. Example: IDs [4,7], not masking, not broadcast and
            // not all-scopes writes 7, 4, 0x3FFFFFFE and then a count of 3.
            int numScopes = this.ids.size();
            if (!isBroadcast && !this.isMasking) {
                bpacket.putCompressedLong(NOT_MASKING_ID);
                numScopes++;
            }
            if (this.isAllScopes) {
                bpacket.putCompressedLong(1073741823);
                numScopes++;
            }
            bpacket.putCompressedShort((short) numScopes);
        }
        catch (Exception e) {
            throw new DOFMarshalException("marshal failed", e);
        }
    }

    @Override
    public String toString() {
        if (this.equals(OALCore.getUnsecureScope())) {
            return "Unsecure";
        }
        StringBuilder sb = new StringBuilder();
        if (getDomainID() != null) {
            sb.append(getDomainID().toString());
        }
        else {
            sb.append("[Null domain]");
        }
        if (getDomainAlias() != null) {
            sb.append("(").append(this.domainAlias).append(")");
        }
        if (getTunnelID() != -1) {
            sb.append("(tunnelID:").append(getTunnelID()).append(")");
        }
        sb.append(" ");
        if (this.isAllScopes) {
            sb.append("[ALL]");
        }
        else {
            sb.append(this.ids.toString());
        }
        if (this.isMasking) {
            sb.append("(masking)");
        }
        return sb.toString();
    }

    @Override
    public int hashCode() {
        // The flags are left out of the hash, so scopes that differ only in masking or all-scopes
        // share a hash value. equals still tells them apart.
        final int prime = 31;
        int result = 0;
        result = prime * result + ((this.domainAlias == null) ? 0 : this.domainAlias.hashCode());
        result = prime * result + ((this.ids == null) ? 0 : this.ids.hashCode());
        return result;
    }

    @Override
    public boolean equals(final Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        // core and dofSecurityScope take no part in equality.
        final OALSecurityScope other = (OALSecurityScope) obj;
        if (this.domainAlias == null) {
            if (other.domainAlias != null) {
                return false;
            }
        }
        else if (!this.domainAlias.equals(other.domainAlias)) {
            return false;
        }
        if (this.ids == null) {
            if (other.ids != null) {
                return false;
            }
        }
        else if (!this.ids.equals(other.ids)) {
            return false;
        }
        if (isMasking != other.isMasking) {
            return false;
        }
        if (isAllScopes != other.isAllScopes) {
            return false;
        }
        return true;
    }

    /**
     * Computes the intersection of all the given {@link OALSecurityScope}s.
     * 
     * @param scopes
     *            The list of scopes to transform
     * @return Returns the intersection of the scopes
     * @throws IllegalArgumentException
     *             if scopes is null or empty
     * @see OALSecurityScope#getCompatibleScope(OALSecurityScope)
     */
    public static OALSecurityScope intersectScopes(final List<OALSecurityScope> scopes) {
        if (scopes == null || scopes.size() == 0) {
            throw new IllegalArgumentException("scopes == null || scopes.size() == 0");
        }
        // Folds from left to right. A single-element list returns that element itself.
        OALSecurityScope ss = scopes.get(0);
        for (int i = 1; i < scopes.size(); ++i) {
            ss = ss.getCompatibleScope(scopes.get(i));
        }
        return ss;
    }

    /**
     * @see OALSecurityScope#getUnion(OALSecurityScope)
     */
    public static OALSecurityScope unionScopes(final List<OALSecurityScope> scopes) {
        if (scopes == null || scopes.size() == 0) {
            throw new IllegalArgumentException("scopes == null || scopes.size() == 0");
        }
        OALSecurityScope ss = scopes.get(0);
        for (int i = 1; i < scopes.size(); ++i) {
            ss = ss.getUnion(scopes.get(i));
        }
        return ss;
    }

    /**
     * Finds the intersection between a list of integers. The intersection is
     * the list of integers that are common to both lists
     * 
     * @param ids1
     * @param ids2
     * @return
     */
    private static List<Integer> intersectIDs(final List<Integer> ids1, final List<Integer> ids2) {
        // The result follows the order of the shorter list, or of ids2 when both are the same
        // length.
        List<Integer> result = new ArrayList<Integer>();
        if (ids1.size() < ids2.size()) {
            for (Integer i : ids1) {
                if (ids2.contains(i)) {
                    result.add(i);
                }
            }
        }
        else {
            for (Integer i : ids2) {
                if (ids1.contains(i)) {
                    result.add(i);
                }
            }
        }
        return result;
    }

    /**
     * Finds the union between two lists of integers. The union is the list of
     * integers found in either of the two lists of integers
     * 
     * @param ids1
     * @param ids2
     * @return
     */
    private static List<Integer> unionIDs(final List<Integer> ids1, final List<Integer> ids2) {
        // ids1 order comes first, followed by the IDs found only in ids2.
        List<Integer> result = new ArrayList<Integer>();
        for (Integer ii : ids1) {
            if (!result.contains(ii)) {
                result.add(ii);
            }
        }
        for (Integer ii : ids2) {
            if (!result.contains(ii)) {
                result.add(ii);
            }
        }
        return result;
    }

    /**
     * This method will compute the scopes of the nested and parent scopes as
     * well as handle forwarding logic
     * 
     * @param core
     * @param masterScope
     * @param subScope
     * @return
     */
    public static SendingScopePair computeSendingScope(OALCore core, OALSecurityScope masterScope, OALSecurityScope subScope) {
        OALSecurityScope parentScope = null;
        OALSecurityScope sendingScope = null;

        // masterScope must have a non-null domain alias. When both domains match, a single
        // intersected scope is sent and there is no parent.
        if (masterScope.getDomainAlias().equals(subScope.getDomainAlias())) {

            sendingScope = masterScope.getCompatibleScope(subScope);
        }
        else {

            // If sending to the unsecure scope-- it's always unsecure
            if (masterScope.equals(OALCore.getUnsecureScope()) || subScope.equals(OALCore.getUnsecureScope())) {
                // When the domains differ and either side is unsecure, both scopes are null.
                sendingScope = null;
                parentScope = null;
            }
            else {
                // When the domains differ, the sub scope goes on the packet and masterScope
                // becomes the parent.
                sendingScope = subScope;
                parentScope = masterScope;
            }
        }
        return new SendingScopePair(sendingScope, parentScope);
    }

    /**
     * Container for the return value of {@link #computeSendingScope}
     * 
     * @see OALSecurityScope#computeSendingScope
     * 
     */
    public static class SendingScopePair {
        public final OALSecurityScope remoteScope;
        public final OALSecurityScope packetScope;

        /**
         * The first argument becomes packetScope and the second becomes remoteScope.
         * computeSendingScope passes its parent scope as the second argument.
         */
        public SendingScopePair(OALSecurityScope sending, OALSecurityScope remote) {
            this.packetScope = sending;
            this.remoteScope = remote;
        }

    }

}
