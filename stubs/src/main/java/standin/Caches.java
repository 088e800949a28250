// Stand-in for the host's CacheManager: named caches in memory, filled through their loader and
// emptied of entries past their expiry times.
package standin;

import com.atlassian.cache.Cache;
import com.atlassian.cache.CacheLoader;
import com.atlassian.cache.CacheManager;
import com.atlassian.cache.CacheSettings;
import com.atlassian.cache.ManagedCache;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

public class Caches implements CacheManager {
    private final Map<String, MemoryCache<?, ?>> caches_m = new ConcurrentHashMap<>();

    private static class MemoryCache<K, V> implements Cache<K, V>, ManagedCache {
        private final Map<K, Object[]> entries_m = new ConcurrentHashMap<>();
        private CacheLoader<K, V> loader_m;
        private Long expireAfterAccess_m;
        private Long expireAfterWrite_m;

        // Each entry is {value, written, last accessed}.
        @SuppressWarnings("unchecked")
        @Override
        public V get(K key) {
            long now = System.currentTimeMillis();
            Object[] entry = entries_m.get(key);
            if (entry != null && ((expireAfterWrite_m != null && now - (Long) entry[1] > expireAfterWrite_m)
                    || (expireAfterAccess_m != null && now - (Long) entry[2] > expireAfterAccess_m))) {
                entries_m.remove(key);
                entry = null;
            }
            if (entry == null) {
                if (loader_m == null) {
                    return null;
                }
                V value = loader_m.load(key);
                if (value == null) {
                    return null;
                }
                put(key, value);
                return value;
            }
            entry[2] = now;
            return (V) entry[0];
        }

        @Override
        public void put(K key, V value) {
            long now = System.currentTimeMillis();
            entries_m.put(key, new Object[] {value, now, now});
        }

        @Override
        public boolean containsKey(K key) {
            // An expired entry still counts here and in getKeys until a get removes it, where
            // Atlassian's caches no longer report an expired key.
            return entries_m.containsKey(key);
        }

        @Override
        public Collection<K> getKeys() {
            return new ArrayList<>(entries_m.keySet());
        }

        @Override
        public void remove(K key) {
            entries_m.remove(key);
        }

        @Override
        public boolean updateExpireAfterAccess(long expireAfter, TimeUnit timeUnit) {
            expireAfterAccess_m = timeUnit.toMillis(expireAfter);
            return true;
        }

        @Override
        public boolean updateExpireAfterWrite(long expireAfter, TimeUnit timeUnit) {
            expireAfterWrite_m = timeUnit.toMillis(expireAfter);
            return true;
        }
    }

    @SuppressWarnings("unchecked")
    @Override
    public <K, V> Cache<K, V> getCache(String name, CacheLoader<K, V> loader, CacheSettings settings) {
        MemoryCache<K, V> cache = (MemoryCache<K, V>) caches_m.computeIfAbsent(name, n -> new MemoryCache<K, V>());
        cache.loader_m = loader;
        if (settings.expireAfterAccessMillis != null) {
            cache.expireAfterAccess_m = settings.expireAfterAccessMillis;
        }
        if (settings.expireAfterWriteMillis != null) {
            cache.expireAfterWrite_m = settings.expireAfterWriteMillis;
        }
        return cache;
    }

    @Override
    public ManagedCache getManagedCache(String name) {
        return caches_m.get(name);
    }
}
