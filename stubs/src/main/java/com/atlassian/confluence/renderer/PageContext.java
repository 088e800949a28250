// Stand-in for the host API type com.atlassian.confluence.renderer.PageContext: only the members that the plug-ins call.
package com.atlassian.confluence.renderer;

import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.renderer.RenderContext;

public class PageContext extends RenderContext {
    private final ContentEntityObject entity_m;

    public PageContext(ContentEntityObject entity) {
        entity_m = entity;
    }

    public ContentEntityObject getEntity() {
        return entity_m;
    }

    public String getSpaceKey() {
        return entity_m instanceof AbstractPage ? ((AbstractPage) entity_m).getSpaceKey() : null;
    }
}
