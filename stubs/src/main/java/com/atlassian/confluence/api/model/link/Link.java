// Stand-in for the host API type com.atlassian.confluence.api.model.link.Link: only the members that the plug-ins call.
package com.atlassian.confluence.api.model.link;

public class Link {
    private final LinkType type_m;
    private final String path_m;

    public Link(LinkType type, String path) {
        type_m = type;
        path_m = path;
    }

    public LinkType getType() {
        return type_m;
    }

    public String getPath() {
        return path_m;
    }
}
