// Stand-in for the host API type com.atlassian.confluence.plugins.createcontent.impl.ContentBlueprint: only the members that the plug-ins call.
package com.atlassian.confluence.plugins.createcontent.impl;

public class ContentBlueprint {
    private final String moduleCompleteKey_m;

    public ContentBlueprint(String moduleCompleteKey) {
        moduleCompleteKey_m = moduleCompleteKey;
    }

    public String getModuleCompleteKey() {
        return moduleCompleteKey_m;
    }
}
