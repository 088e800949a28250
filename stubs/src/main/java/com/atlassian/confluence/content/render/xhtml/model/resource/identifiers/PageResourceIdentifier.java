// Stand-in for the host API type com.atlassian.confluence.content.render.xhtml.model.resource.identifiers.PageResourceIdentifier: only the members that the plug-ins call.
package com.atlassian.confluence.content.render.xhtml.model.resource.identifiers;

public class PageResourceIdentifier implements ResourceIdentifier {
    private final String spaceKey_m;
    private final String title_m;

    public PageResourceIdentifier(String spaceKey, String title) {
        spaceKey_m = spaceKey;
        title_m = title;
    }

    public String getSpaceKey() {
        return spaceKey_m;
    }

    public String getTitle() {
        return title_m;
    }
}
