// Stand-in for the host API type com.atlassian.confluence.api.model.content.ContentBody: only the members that the plug-ins call.
package com.atlassian.confluence.api.model.content;

public class ContentBody {
    private final String value_m;
    private final ContentRepresentation representation_m;

    public ContentBody(String value, ContentRepresentation representation) {
        value_m = value;
        representation_m = representation;
    }

    public String getValue() {
        return value_m;
    }

    public ContentRepresentation getRepresentation() {
        return representation_m;
    }
}
