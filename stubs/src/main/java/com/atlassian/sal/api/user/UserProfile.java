// Stand-in for the host API type com.atlassian.sal.api.user.UserProfile: only the members that the plug-ins call.
package com.atlassian.sal.api.user;

public interface UserProfile {
    UserKey getUserKey();
    String getUsername();
    String getFullName();
}
