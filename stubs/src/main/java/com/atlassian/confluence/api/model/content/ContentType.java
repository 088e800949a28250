// Stand-in for the host API type com.atlassian.confluence.api.model.content.ContentType: only the members that the plug-ins call.
package com.atlassian.confluence.api.model.content;

public final class ContentType {
    public static final ContentType PAGE = new ContentType("page");
    public static final ContentType BLOG_POST = new ContentType("blogpost");
    public static final ContentType COMMENT = new ContentType("comment");
    public static final ContentType ATTACHMENT = new ContentType("attachment");

    private final String type_m;

    private ContentType(String type) {
        type_m = type;
    }

    public String getType() {
        return type_m;
    }

    @Override
    public String toString() {
        return type_m;
    }
}
