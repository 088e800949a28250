// Stand-in for the host API type com.atlassian.cache.CacheSettings: only the members that the plug-ins call.
package com.atlassian.cache;

/** The settings a cache is made with; the stand-in keeps the expiry times. */
public class CacheSettings {
    public final Long expireAfterAccessMillis;
    public final Long expireAfterWriteMillis;

    CacheSettings(Long expireAfterAccessMillis, Long expireAfterWriteMillis) {
        this.expireAfterAccessMillis = expireAfterAccessMillis;
        this.expireAfterWriteMillis = expireAfterWriteMillis;
    }
}
