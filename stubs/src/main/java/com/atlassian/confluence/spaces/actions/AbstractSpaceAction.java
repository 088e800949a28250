// Stand-in for the host API type com.atlassian.confluence.spaces.actions.AbstractSpaceAction: only the members that the plug-ins call.
package com.atlassian.confluence.spaces.actions;

import com.atlassian.confluence.spaces.Space;
import com.atlassian.confluence.spaces.SpaceManager;

/** A screen of one space: the host sets the space from the request's key before the action runs. */
public abstract class AbstractSpaceAction {
    protected Space space;
    protected SpaceManager spaceManager;

    public void setSpaceManager(SpaceManager spaceManager) {
        this.spaceManager = spaceManager;
    }

    public void setKey(String key) {
        space = spaceManager.getSpace(key);
    }

    public Space getSpace() {
        return space;
    }

    public String doDefault() throws Exception {
        return "input";
    }
}
