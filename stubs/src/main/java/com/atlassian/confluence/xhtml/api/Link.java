// Stand-in for the host API type com.atlassian.confluence.xhtml.api.Link: only the members that the plug-ins call.
package com.atlassian.confluence.xhtml.api;

import com.atlassian.confluence.content.render.xhtml.model.resource.identifiers.ResourceIdentifier;

public class Link {
    private final ResourceIdentifier destination_m;

    public Link(ResourceIdentifier destination) {
        destination_m = destination;
    }

    public ResourceIdentifier getDestinationResourceIdentifier() {
        return destination_m;
    }
}
