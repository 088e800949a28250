// Stand-in for the host API type com.atlassian.confluence.api.model.people.User: only the members that the plug-ins call.
package com.atlassian.confluence.api.model.people;

import com.atlassian.sal.api.user.UserKey;

public class User {
    private final String username_m;
    private final UserKey userKey_m;

    private User(String username, UserKey userKey) {
        username_m = username;
        userKey_m = userKey;
    }

    public static User fromUsername(String username) {
        return new User(username, null);
    }

    public static User fromUserkey(UserKey userKey) {
        return new User(null, userKey);
    }

    public String getUsername() {
        return username_m;
    }

    public UserKey getUserKey() {
        return userKey_m;
    }
}
