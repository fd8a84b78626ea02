package org.calrarex.oal;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.calrarex.internal.protocol.oap.QueryFilter;

/**
 * Selects providers by the interfaces they provide, and optionally by their object IDs. A query
 * holds filters: a provider matches when it matches one of them, and a query without filters
 * matches every provider. This object is immutable.
 *
 * @see DOFSystem#query(DOFQuery)
 * @see DOFSystem#beginQuery(DOFQuery, int, DOFSystem.QueryOperationListener, Object)
 */
public final class DOFQuery implements DOFImmutable, Serializable
{
    private static final long serialVersionUID = 2864196338105413687L;

    /**
     * How the object IDs of a filter are compared with the ID of a provider.
     */
    public enum MatchStyle
    {
        /** The provider ID must equal the filter ID, attributes included. */
        EXACT,
        /** The provider ID must hold the filter ID and at least its attributes. */
        AT_LEAST,
        /** The provider ID must equal the filter ID when attributes are ignored. */
        BASE
    }

    private final List<QueryFilter> filters;
    /**
     * The interface IDs of each filter, at the same index as the filter. An empty list matches
     * any interfaces.
     */
    private final List<List<DOFInterfaceID>> filterInterfaces;
    private final MatchStyle style;

    private DOFQuery(final List<QueryFilter> filters, final List<List<DOFInterfaceID>> filterInterfaces, final MatchStyle style)
    {
        this.filters = Collections.unmodifiableList(new ArrayList<QueryFilter>(filters));
        this.filterInterfaces = Collections.unmodifiableList(new ArrayList<List<DOFInterfaceID>>(filterInterfaces));
        this.style = style;
    }

    /**
     * @return the filters of the query.
     */
    List<QueryFilter> getFilterList()
    {
        return filters;
    }

    /**
     * @return the match style of the query.
     */
    MatchStyle getStyle()
    {
        return style;
    }

    /**
     * Tells whether a provider with the given interfaces matches a filter of the query.
     *
     * @param oid the provider ID.
     * @param iids the interfaces of the provider.
     * @return true if the provider matches.
     */
    public boolean isFilterMatch(final DOFObjectID oid, final List<DOFInterfaceID> iids)
    {
        if (filters.isEmpty())
            return true;
        for (QueryFilter filter : filters)
        {
            if (filter.isMatch(style, oid, iids))
                return true;
        }
        return false;
    }

    /**
     * Tells whether a provider matches a filter on its object ID alone, before any of its
     * interfaces is known: a filter that names no interfaces and whose object IDs match.
     *
     * @param oid the provider ID.
     * @return true if the provider matches.
     */
    public boolean isPreviousFilterMatch(final DOFObjectID oid)
    {
        if (filters.isEmpty())
            return true;
        for (int i = 0; i < filters.size(); i++)
        {
            if (filterInterfaces.get(i).isEmpty() && filters.get(i).containsOID(style, oid))
                return true;
        }
        return false;
    }

    /**
     * Keeps the interfaces the query asks for. When a filter names no interfaces, or the query
     * has no filters, every interface is kept.
     *
     * @param iids the interfaces.
     * @return a new list with the kept interfaces, in their order.
     */
    public List<DOFInterfaceID> restrict(final List<DOFInterfaceID> iids)
    {
        List<DOFInterfaceID> result = new ArrayList<DOFInterfaceID>();
        if (iids == null)
            return result;
        boolean isAll = filters.isEmpty();
        for (List<DOFInterfaceID> next : filterInterfaces)
        {
            if (next.isEmpty())
                isAll = true;
        }
        for (DOFInterfaceID iid : iids)
        {
            if (isAll)
            {
                result.add(iid);
                continue;
            }
            for (List<DOFInterfaceID> next : filterInterfaces)
            {
                if (next.contains(iid))
                {
                    result.add(iid);
                    break;
                }
            }
        }
        return result;
    }

    @Override
    public String toString()
    {
        return "DOFQuery{style=" + style + ", filters=" + filters + "}";
    }

    /**
     * Builds queries.
     */
    public static final class Builder
    {
        private final List<QueryFilter> filters = new ArrayList<QueryFilter>();
        private final List<List<DOFInterfaceID>> filterInterfaces = new ArrayList<List<DOFInterfaceID>>();
        private MatchStyle style = MatchStyle.EXACT;

        /**
         * A builder with no filters and the {@link MatchStyle#EXACT} match style.
         */
        public Builder()
        {
        }

        /**
         * Adds a filter matching any provider of the interface.
         *
         * @param iid the interface ID.
         * @return this builder.
         */
        public Builder addFilter(final DOFInterfaceID iid)
        {
            if (iid == null)
                throw new IllegalArgumentException("addFilter: iid == null");
            return add(Collections.<DOFObjectID>emptyList(), Collections.singletonList(iid));
        }

        /**
         * Adds a filter matching the object when it provides the interface.
         *
         * @param oid the object ID.
         * @param iid the interface ID.
         * @return this builder.
         */
        public Builder addFilter(final DOFObjectID oid, final DOFInterfaceID iid)
        {
            if (oid == null || iid == null)
                throw new IllegalArgumentException("addFilter: oid == null || iid == null");
            return add(Collections.singletonList(oid), Collections.singletonList(iid));
        }

        /**
         * Adds a filter matching any provider of all the interfaces.
         *
         * @param iids the interface IDs.
         * @return this builder.
         */
        public Builder addFilter(final List<DOFInterfaceID> iids)
        {
            if (iids == null || iids.contains(null))
                throw new IllegalArgumentException("addFilter: iids == null || iids.contains(null)");
            return add(Collections.<DOFObjectID>emptyList(), iids);
        }

        /**
         * Adds a filter matching the object when it provides all the interfaces.
         *
         * @param oid the object ID.
         * @param iids the interface IDs.
         * @return this builder.
         */
        public Builder addFilter(final DOFObjectID oid, final List<DOFInterfaceID> iids)
        {
            if (oid == null || iids == null || iids.contains(null))
                throw new IllegalArgumentException("addFilter: oid == null || iids == null || iids.contains(null)");
            return add(Collections.singletonList(oid), iids);
        }

        /**
         * Sets how the object IDs of the filters are compared.
         *
         * @param style the match style.
         * @return this builder.
         */
        public Builder setMatchStyle(final MatchStyle style)
        {
            if (style == null)
                throw new IllegalArgumentException("setMatchStyle: style == null");
            this.style = style;
            return this;
        }

        /**
         * @return a query with the filters added so far.
         */
        public DOFQuery build()
        {
            return new DOFQuery(filters, filterInterfaces, style);
        }

        private Builder add(final List<DOFObjectID> oids, final List<DOFInterfaceID> iids)
        {
            filters.add(new QueryFilter(oids, iids));
            filterInterfaces.add(Collections.unmodifiableList(new ArrayList<DOFInterfaceID>(iids)));
            return this;
        }
    }
}
