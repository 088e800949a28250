// Stand-in for the host API type com.atlassian.confluence.content.render.xhtml.model.resource.identifiers.ResourceIdentifier: only the members that the plug-ins call.
package com.atlassian.confluence.content.render.xhtml.model.resource.identifiers;

public interface ResourceIdentifier {
}
