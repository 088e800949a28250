// Stand-in for the host API type com.atlassian.cache.ManagedCache: only the members that the plug-ins call.
package com.atlassian.cache;

import java.util.concurrent.TimeUnit;

public interface ManagedCache {
    boolean updateExpireAfterAccess(long expireAfter, TimeUnit timeUnit);
    boolean updateExpireAfterWrite(long expireAfter, TimeUnit timeUnit);
}
