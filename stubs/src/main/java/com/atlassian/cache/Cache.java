// Stand-in for the host API type com.atlassian.cache.Cache: only the members that the plug-ins call.
package com.atlassian.cache;

import java.util.Collection;

public interface Cache<K, V> {
    V get(K key);
    void put(K key, V value);
    boolean containsKey(K key);
    Collection<K> getKeys();
    void remove(K key);
}
