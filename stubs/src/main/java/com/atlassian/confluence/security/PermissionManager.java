// Stand-in for the host API type com.atlassian.confluence.security.PermissionManager: only the members that the plug-ins call.
package com.atlassian.confluence.security;

import com.atlassian.user.User;

public interface PermissionManager {
    Object TARGET_APPLICATION = "application";

    boolean hasPermission(User user, Permission permission, Object target);
    boolean hasPermissionNoExemptions(User user, Permission permission, Object target);
    boolean hasCreatePermission(User user, Object container, Class<?> typeToCreate);
    boolean isSystemAdministrator(User user);
    boolean isConfluenceAdministrator(User user);
}
