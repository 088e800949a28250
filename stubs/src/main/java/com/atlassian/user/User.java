// Stand-in for the host API type com.atlassian.user.User: only the members that the plug-ins call.
package com.atlassian.user;

public interface User {
    String getName();
    String getFullName();
    String getEmail();
}
