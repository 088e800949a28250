// Stand-in for the host API type com.atlassian.plugin.PluginInformation: only the members that the plug-ins call.
package com.atlassian.plugin;

import java.util.Map;

public class PluginInformation {
    private final String version_m;
    private final Map<String, String> parameters_m;

    public PluginInformation(String version, Map<String, String> parameters) {
        version_m = version;
        parameters_m = parameters;
    }

    public String getVersion() {
        return version_m;
    }

    public Map<String, String> getParameters() {
        return parameters_m;
    }
}
