// Stand-in for the host API type com.atlassian.webresource.api.assembler.RequiredResources: only the members that the plug-ins call.
package com.atlassian.webresource.api.assembler;

public interface RequiredResources {
    RequiredResources requireWebResource(String moduleCompleteKey);
}
