package org.calrarex.internal.core;

import java.io.Serializable;
import java.util.AbstractCollection;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;

/**
 * A collection that cannot be changed. It holds its own copy of the elements it is built from;
 * every mutator throws UnsupportedOperationException.
 */
public final class ImmutableCollection<T> extends AbstractCollection<T> implements Serializable {

    private static final long serialVersionUID = 6870413287305726151L;

    private final ArrayList<T> collection;

    /**
     * @param collection the elements; null gives an empty collection.
     */
    public ImmutableCollection(final Collection<T> collection) {
        this.collection = (collection != null) ? new ArrayList<T>(collection) : new ArrayList<T>(0);
    }

    @Override
    public Iterator<T> iterator() {
        return Collections.unmodifiableCollection(collection).iterator();
    }

    @Override
    public int size() {
        return collection.size();
    }
}
