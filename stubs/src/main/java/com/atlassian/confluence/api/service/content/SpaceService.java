// Stand-in for the host API type com.atlassian.confluence.api.service.content.SpaceService: only the members that the plug-ins call.
package com.atlassian.confluence.api.service.content;

import com.atlassian.confluence.api.model.Expansion;
import com.atlassian.confluence.api.model.content.Space;
import com.atlassian.confluence.api.model.content.SpaceStatus;

public interface SpaceService {
    SpaceFinder find(Expansion... expansions);

    interface SpaceFinder {
        SpaceFinder withKeys(String... keys);
        SpaceFinder withStatus(SpaceStatus status);
        Space fetchOrNull();
    }
}
