// Stand-in for the host API type com.atlassian.confluence.pages.Comment: only the members that the plug-ins call.
package com.atlassian.confluence.pages;

import com.atlassian.confluence.core.ContentEntityObject;

public class Comment extends ContentEntityObject {
    private ContentEntityObject container_m;

    @Override
    public String getType() {
        return "comment";
    }

    public ContentEntityObject getContainer() {
        return container_m;
    }

    public void setContainer(ContentEntityObject container) {
        container_m = container;
    }

    @Override
    public String getUrlPath() {
        return container_m.getUrlPath() + "#comment-" + getId();
    }
}
