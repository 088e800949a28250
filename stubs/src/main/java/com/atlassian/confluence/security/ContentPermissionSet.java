// Stand-in for the host API type com.atlassian.confluence.security.ContentPermissionSet: only the members that the plug-ins call.
package com.atlassian.confluence.security;

import java.util.Iterator;
import java.util.List;

public class ContentPermissionSet implements Iterable<ContentPermission> {
    private final List<ContentPermission> permissions_m;

    public ContentPermissionSet(List<ContentPermission> permissions) {
        permissions_m = permissions;
    }

    @Override
    public Iterator<ContentPermission> iterator() {
        return permissions_m.iterator();
    }
}
