// Stand-in for the host API type com.atlassian.confluence.pages.AbstractPage: only the members that the plug-ins call.
package com.atlassian.confluence.pages;

import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.renderer.PageContext;
import com.atlassian.confluence.spaces.Space;

public abstract class AbstractPage extends ContentEntityObject {
    private Space space_m;

    public Space getSpace() {
        return space_m;
    }

    public void setSpace(Space space) {
        space_m = space;
    }

    public String getSpaceKey() {
        return space_m == null ? null : space_m.getKey();
    }

    public PageContext toPageContext() {
        return new PageContext(this);
    }
}
