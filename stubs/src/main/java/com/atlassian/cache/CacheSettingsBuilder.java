// Stand-in for the host API type com.atlassian.cache.CacheSettingsBuilder: only the members that the plug-ins call.
package com.atlassian.cache;

import java.util.concurrent.TimeUnit;

public class CacheSettingsBuilder {
    private Long expireAfterAccess_m;
    private Long expireAfterWrite_m;

    public CacheSettingsBuilder expireAfterAccess(long expireAfter, TimeUnit timeUnit) {
        expireAfterAccess_m = timeUnit.toMillis(expireAfter);
        return this;
    }

    public CacheSettingsBuilder expireAfterWrite(long expireAfter, TimeUnit timeUnit) {
        expireAfterWrite_m = timeUnit.toMillis(expireAfter);
        return this;
    }

    // One node: local, remote and replicated caches behave alike.
    public CacheSettingsBuilder local() {
        return this;
    }

    public CacheSettingsBuilder remote() {
        return this;
    }

    public CacheSettingsBuilder replicateViaCopy() {
        return this;
    }

    public CacheSettingsBuilder flushable() {
        return this;
    }

    public CacheSettings build() {
        return new CacheSettings(expireAfterAccess_m, expireAfterWrite_m);
    }
}
