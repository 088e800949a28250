// Stand-in for the host API type com.atlassian.sal.api.pluginsettings.PluginSettingsFactory: only the members that the plug-ins call.
package com.atlassian.sal.api.pluginsettings;

public interface PluginSettingsFactory {
    PluginSettings createSettingsForKey(String key);
}
