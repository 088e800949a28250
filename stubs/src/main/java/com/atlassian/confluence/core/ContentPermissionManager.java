// Stand-in for the host API type com.atlassian.confluence.core.ContentPermissionManager: only the members that the plug-ins call.
package com.atlassian.confluence.core;

import com.atlassian.confluence.security.ContentPermission;
import com.atlassian.confluence.security.ContentPermissionSet;
import java.util.List;

public interface ContentPermissionManager {
    List<ContentPermissionSet> getContentPermissionSets(ContentEntityObject content, String type);
    void removeContentPermission(ContentPermission permission);
}
