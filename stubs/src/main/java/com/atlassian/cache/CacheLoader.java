// Stand-in for the host API type com.atlassian.cache.CacheLoader: only the members that the plug-ins call.
package com.atlassian.cache;

public interface CacheLoader<K, V> {
    V load(K key);
}
