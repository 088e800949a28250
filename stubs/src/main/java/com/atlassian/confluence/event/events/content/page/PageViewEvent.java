// Stand-in for the host API type com.atlassian.confluence.event.events.content.page.PageViewEvent: only the members that the plug-ins call.
package com.atlassian.confluence.event.events.content.page;

import com.atlassian.confluence.pages.Page;

public class PageViewEvent {
    private final Page page_m;

    public PageViewEvent(Page page) {
        page_m = page;
    }

    public Page getPage() {
        return page_m;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[" + page_m + "]";
    }
}
