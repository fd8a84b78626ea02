package org.calrarex.internal.core;

import java.io.Serializable;
import java.util.AbstractMap;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * A map that cannot be changed. It holds its own copy of the entries it is built from, in their
 * iteration order; every mutator throws UnsupportedOperationException.
 */
public final class ImmutableMap<K, V> extends AbstractMap<K, V> implements Serializable {

    private static final long serialVersionUID = -2958410926418725570L;

    private final LinkedHashMap<K, V> map;

    /**
     * @param map the entries; null gives an empty map.
     */
    public ImmutableMap(final Map<K, V> map) {
        this.map = (map != null) ? new LinkedHashMap<K, V>(map) : new LinkedHashMap<K, V>();
    }

    @Override
    public Set<Map.Entry<K, V>> entrySet() {
        return Collections.unmodifiableMap(map).entrySet();
    }

    @Override
    public V get(final Object key) {
        return map.get(key);
    }

    @Override
    public boolean containsKey(final Object key) {
        return map.containsKey(key);
    }

    @Override
    public int size() {
        return map.size();
    }
}
