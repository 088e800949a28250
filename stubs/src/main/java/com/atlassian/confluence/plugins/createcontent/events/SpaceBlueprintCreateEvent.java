// Stand-in for the host API type com.atlassian.confluence.plugins.createcontent.events.SpaceBlueprintCreateEvent: only the members that the plug-ins call.
package com.atlassian.confluence.plugins.createcontent.events;

import com.atlassian.confluence.plugins.createcontent.impl.SpaceBlueprint;
import com.atlassian.confluence.spaces.Space;

public class SpaceBlueprintCreateEvent {
    private final Space space_m;
    private final SpaceBlueprint spaceBlueprint_m;

    public SpaceBlueprintCreateEvent(Space space, SpaceBlueprint spaceBlueprint) {
        space_m = space;
        spaceBlueprint_m = spaceBlueprint;
    }

    public Space getSpace() {
        return space_m;
    }

    public SpaceBlueprint getSpaceBlueprint() {
        return spaceBlueprint_m;
    }
}
