// Stand-in for the host API type com.atlassian.confluence.api.model.link.LinkType: only the members that the plug-ins call.
package com.atlassian.confluence.api.model.link;

public final class LinkType {
    public static final LinkType TINY_UI = new LinkType("tinyui");
    public static final LinkType WEB_UI = new LinkType("webui");

    private final String type_m;

    private LinkType(String type) {
        type_m = type;
    }

    @Override
    public String toString() {
        return type_m;
    }
}
