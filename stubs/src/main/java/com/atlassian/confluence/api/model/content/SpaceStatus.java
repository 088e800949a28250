// Stand-in for the host API type com.atlassian.confluence.api.model.content.SpaceStatus: only the members that the plug-ins call.
package com.atlassian.confluence.api.model.content;

public enum SpaceStatus {
    CURRENT
}
