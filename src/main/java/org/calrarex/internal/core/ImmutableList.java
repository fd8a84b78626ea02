package org.calrarex.internal.core;

import java.io.Serializable;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.List;
import java.util.RandomAccess;

/**
 * A list that cannot be changed. It holds its own copy of the elements it is built from, null
 * elements included; every mutator throws UnsupportedOperationException.
 */
public final class ImmutableList<T> extends AbstractList<T> implements RandomAccess, Serializable {

    private static final long serialVersionUID = -4127351264896521823L;

    private final ArrayList<T> list;

    /**
     * @param list the elements, in order; null gives an empty list.
     */
    public ImmutableList(final List<T> list) {
        this.list = (list != null) ? new ArrayList<T>(list) : new ArrayList<T>(0);
    }

    @Override
    public T get(final int index) {
        return list.get(index);
    }

    @Override
    public int size() {
        return list.size();
    }
}
