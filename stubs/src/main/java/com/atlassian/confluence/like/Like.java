// Stand-in for the host API type com.atlassian.confluence.like.Like: only the members that the plug-ins call.
package com.atlassian.confluence.like;

import java.util.Date;

public class Like {
    private final String username_m;
    private final Date createdDate_m;

    public Like(String username, Date createdDate) {
        username_m = username;
        createdDate_m = createdDate;
    }

    public String getUsername() {
        return username_m;
    }

    public Date getCreatedDate() {
        return createdDate_m;
    }
}
