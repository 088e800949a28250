// Stand-in for the host API type com.atlassian.cache.CacheManager: only the members that the plug-ins call.
package com.atlassian.cache;

public interface CacheManager {
    <K, V> Cache<K, V> getCache(String name, CacheLoader<K, V> loader, CacheSettings settings);
    ManagedCache getManagedCache(String name);
}
