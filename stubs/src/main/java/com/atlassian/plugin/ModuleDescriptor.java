// Stand-in for the host API type com.atlassian.plugin.ModuleDescriptor: only the members that the plug-ins call.
package com.atlassian.plugin;

public interface ModuleDescriptor<T> {
    String getKey();
    String getCompleteKey();
    String getPluginKey();
    Plugin getPlugin();
}
