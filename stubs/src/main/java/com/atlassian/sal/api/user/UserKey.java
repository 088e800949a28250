// Stand-in for the host API type com.atlassian.sal.api.user.UserKey: only the members that the plug-ins call.
package com.atlassian.sal.api.user;

import java.io.Serializable;
import java.util.Objects;

public final class UserKey implements Serializable {
    private final String userKey_m;

    public UserKey(String userKey) {
        userKey_m = userKey;
    }

    public String getStringValue() {
        return userKey_m;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof UserKey && Objects.equals(userKey_m, ((UserKey) o).userKey_m);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(userKey_m);
    }

    @Override
    public String toString() {
        return userKey_m;
    }
}
