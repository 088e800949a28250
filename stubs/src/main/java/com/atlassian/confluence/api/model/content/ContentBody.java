// Stand-in for the host API type com.atlassian.confluence.api.model.content.ContentBody: only the members that the plug-ins call.
package com.atlassian.confluence.api.model.content;

public class ContentBody {
    private final String value_m;

    public ContentBody(String value) {
        value_m = value;
    }

    public String getValue() {
        return value_m;
    }
}
