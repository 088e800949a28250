// Stand-in for the host API type com.atlassian.confluence.event.events.space.SpaceRemoveEvent: only the members that the plug-ins call.
package com.atlassian.confluence.event.events.space;

import com.atlassian.confluence.spaces.Space;

public class SpaceRemoveEvent {
    private final Space space_m;

    public SpaceRemoveEvent(Space space) {
        space_m = space;
    }

    public Space getSpace() {
        return space_m;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[" + space_m + "]";
    }
}
