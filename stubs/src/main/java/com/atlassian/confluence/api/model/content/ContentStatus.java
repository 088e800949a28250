// Stand-in for the host API type com.atlassian.confluence.api.model.content.ContentStatus: only the members that the plug-ins call.
package com.atlassian.confluence.api.model.content;

public final class ContentStatus {
    public static final ContentStatus CURRENT = new ContentStatus("current");
    public static final ContentStatus TRASHED = new ContentStatus("trashed");

    private final String value_m;

    private ContentStatus(String value) {
        value_m = value;
    }

    public static ContentStatus valueOf(String value) {
        return TRASHED.value_m.equals(value) ? TRASHED : CURRENT;
    }

    public String getValue() {
        return value_m;
    }

    @Override
    public String toString() {
        return value_m;
    }
}
