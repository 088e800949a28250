// Stand-in for the host API type com.atlassian.confluence.spaces.SpaceManager: only the members that the plug-ins call.
package com.atlassian.confluence.spaces;

import java.util.List;

public interface SpaceManager {
    Space getSpace(String spaceKey);
    List<Space> getAllSpaces();
    String getSpaceFromPageId(long pageId);
}
