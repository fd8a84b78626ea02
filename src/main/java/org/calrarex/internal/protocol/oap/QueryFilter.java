package org.calrarex.internal.protocol.oap;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.calrarex.oal.DOFInterfaceID;
import org.calrarex.oal.DOFObjectID;
import org.calrarex.oal.DOFQuery;

public class QueryFilter implements Serializable {
    private final List<DOFObjectID> oids;
    private final List<DOFInterfaceID> iids;

    private static final long serialVersionUID = 7773246511242498539L;

    /**
     Create a new QueryFilter for the given OIDs and IIDs.
     @param oids
     A collection of ObjectIDs to filter on. It cannot be null; an empty
     collection matches all objects.
     @param iids
     A collection of InterfaceIDs to filter on. It can be null or empty to match
     all interfaces.
     */
    public QueryFilter(Collection<DOFObjectID> oids, Collection<DOFInterfaceID> iids) {
        // A null oids collection throws NullPointerException here. Both lists are copies, so later
        // changes to the arguments do not affect the filter.
        this.oids = new ArrayList<DOFObjectID>(oids);

        // A null iids collection becomes an empty list, which matches any interfaces.
        if(iids == null) this.iids = new ArrayList<DOFInterfaceID>();
        else this.iids = new ArrayList<DOFInterfaceID>(iids);
    }
    /**
     * Default serialization writes both lists as they are.
     */
    private void writeObject(ObjectOutputStream out) throws IOException {
        out.defaultWriteObject();
    }

    private void readObject(ObjectInputStream in)
            throws IOException, ClassNotFoundException
    {
        in.defaultReadObject();
    }

    /**
     Test this filter against the given OID and IIDs.
     @param match the match style.
     @param interests the ObjectID to test.
     @param iidsToTest the IIDs to test against this filter's IIDs
     @return true if this filter contains the given OID and IIDs.
     */
    public boolean isMatch(DOFQuery.MatchStyle match, DOFObjectID interests,
                           List<DOFInterfaceID> iidsToTest)
    {
        if(!containsOID(match, interests)) return false;

        // A filter with no IIDs matches without looking at iidsToTest, even when it is null.
        if(iids.isEmpty()) return true;

        // Every filter IID must be in iidsToTest; extra IIDs there do not matter.
        return iidsToTest.containsAll(iids);
    }

    /**
     Test the given ObjectID against this filter's list of ObjectIDs.
     @param match the match style.
     @param interests the ObjectID to test.
     @return true if interests matches one of the oids, or if oids is empty.
     */
    public boolean containsOID(DOFQuery.MatchStyle match, DOFObjectID interests) {
        // An empty OID list matches every object ID.
        if (oids.isEmpty()) return true;

        boolean ret = false;
        // The match style picks the comparison, and a null or unlisted style matches nothing. A
        // null interests value fails here whenever the list is non-empty.
        for (DOFObjectID oid : oids) {
            if (match == DOFQuery.MatchStyle.EXACT && interests.equals(oid)) {
                ret = true;
                break;
            }
            if (match == DOFQuery.MatchStyle.AT_LEAST && interests.matchesAtLeast(oid)) {
                ret = true;
                break;
            }
            if (match == DOFQuery.MatchStyle.BASE && interests.equalsIgnoreAttributes(oid)) {
                ret = true;
                break;
            }
        }
        return ret;
    }

    public String toString() {
        return "QueryFilter{" +
                "oids=" + oids +
                ", iids=" + iids +
                '}';
    }
}
