// Stand-in for the host API type com.atlassian.sal.api.user.UserManager: only the members that the plug-ins call.
package com.atlassian.sal.api.user;

import javax.servlet.http.HttpServletRequest;

public interface UserManager {
    UserProfile getRemoteUser(HttpServletRequest request);
    UserProfile getRemoteUser();
    boolean isSystemAdmin(UserKey userKey);
    boolean isAdmin(UserKey userKey);
    boolean isLicensed(UserKey userKey);
}
