// Stand-in for the host API type com.atlassian.confluence.pages.Page: only the members that the plug-ins call.
package com.atlassian.confluence.pages;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class Page extends AbstractPage {
    private Page parent_m;
    private final List<Page> children_m = new CopyOnWriteArrayList<>();

    @Override
    public String getType() {
        return "page";
    }

    public Page getParent() {
        return parent_m;
    }

    public void setParent(Page parent) {
        parent_m = parent;
    }

    public List<Page> getChildren() {
        return children_m;
    }
}
