// Stand-in for the host API type com.atlassian.confluence.security.ContentPermission: only the members that the plug-ins call.
package com.atlassian.confluence.security;

import com.atlassian.confluence.user.ConfluenceUser;

public class ContentPermission {
    private final String type_m;
    private final String groupName_m;
    private final ConfluenceUser userSubject_m;

    private ContentPermission(String type, String groupName, ConfluenceUser userSubject) {
        type_m = type;
        groupName_m = groupName;
        userSubject_m = userSubject;
    }

    public static ContentPermission createGroupPermission(String type, String groupName) {
        return new ContentPermission(type, groupName, null);
    }

    public static ContentPermission createUserPermission(String type, ConfluenceUser user) {
        return new ContentPermission(type, null, user);
    }

    public String getType() {
        return type_m;
    }

    public String getGroupName() {
        return groupName_m;
    }

    public ConfluenceUser getUserSubject() {
        return userSubject_m;
    }

    @Override
    public String toString() {
        return type_m + ":" + (groupName_m != null ? groupName_m : userSubject_m.getName());
    }
}
