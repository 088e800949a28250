// Stand-in for the host API type com.atlassian.plugin.PluginAccessor: only the members that the plug-ins call.
package com.atlassian.plugin;

public interface PluginAccessor {
    Plugin getPlugin(String key);
    Plugin getEnabledPlugin(String key);
}
