// Stand-in for the host API type com.atlassian.confluence.api.model.content.ContentRepresentation: only the members that the plug-ins call.
package com.atlassian.confluence.api.model.content;

public enum ContentRepresentation {
    STORAGE,
    VIEW
}
