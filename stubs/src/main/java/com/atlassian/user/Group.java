// Stand-in for the host API type com.atlassian.user.Group: only the members that the plug-ins call.
package com.atlassian.user;

public interface Group {
    String getName();
}
