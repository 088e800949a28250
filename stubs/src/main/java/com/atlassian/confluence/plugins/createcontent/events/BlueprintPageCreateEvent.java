// Stand-in for the host API type com.atlassian.confluence.plugins.createcontent.events.BlueprintPageCreateEvent: only the members that the plug-ins call.
// The host fires one event that listeners of either BlueprintPageCreateEvent type receive.
package com.atlassian.confluence.plugins.createcontent.events;

import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.plugins.createcontent.impl.ContentBlueprint;

import java.util.Map;

public class BlueprintPageCreateEvent extends com.atlassian.confluence.plugins.createcontent.api.events.BlueprintPageCreateEvent {
    public BlueprintPageCreateEvent(Page page, ContentBlueprint blueprint, Map<String, Object> context) {
        super(page, blueprint, context);
    }
}
