// Stand-in for the host API type com.atlassian.confluence.like.Like: only the members that the plug-ins call.
package com.atlassian.confluence.like;

public class Like {
    private final String username_m;

    public Like(String username) {
        username_m = username;
    }

    public String getUsername() {
        return username_m;
    }
}
