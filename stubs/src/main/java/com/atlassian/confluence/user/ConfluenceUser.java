// Stand-in for the host API type com.atlassian.confluence.user.ConfluenceUser: only the members that the plug-ins call.
package com.atlassian.confluence.user;

import com.atlassian.sal.api.user.UserKey;
import com.atlassian.user.User;

public interface ConfluenceUser extends User {
    UserKey getKey();
}
