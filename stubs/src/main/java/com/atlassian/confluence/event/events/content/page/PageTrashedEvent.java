// Stand-in for the host API type com.atlassian.confluence.event.events.content.page.PageTrashedEvent: only the members that the plug-ins call.
package com.atlassian.confluence.event.events.content.page;

import com.atlassian.confluence.pages.Page;

public class PageTrashedEvent {
    private final Page page_m;

    public PageTrashedEvent(Page page) {
        page_m = page;
    }

    public Page getContent() {
        return page_m;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[" + page_m + "]";
    }
}
