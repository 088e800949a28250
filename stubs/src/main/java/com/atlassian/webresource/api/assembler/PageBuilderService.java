// Stand-in for the host API type com.atlassian.webresource.api.assembler.PageBuilderService: only the members that the plug-ins call.
package com.atlassian.webresource.api.assembler;

public interface PageBuilderService {
    WebResourceAssembler assembler();
}
