// Stand-in for the host API type com.atlassian.confluence.plugins.createcontent.events.BlueprintPageCreateEvent: only the members that the plug-ins call.
package com.atlassian.confluence.plugins.createcontent.events;

import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.plugins.createcontent.impl.ContentBlueprint;
import java.util.Map;

public class BlueprintPageCreateEvent {
    private final Page page_m;
    private final ContentBlueprint blueprint_m;
    private final Map<String, Object> context_m;

    public BlueprintPageCreateEvent(Page page, ContentBlueprint blueprint, Map<String, Object> context) {
        page_m = page;
        blueprint_m = blueprint;
        context_m = context;
    }

    public Page getPage() {
        return page_m;
    }

    public ContentBlueprint getBlueprint() {
        return blueprint_m;
    }

    public Map<String, Object> getContext() {
        return context_m;
    }
}
