// Stand-in for the host API type com.atlassian.plugin.Plugin: only the members that the plug-ins call.
package com.atlassian.plugin;

import java.util.Date;

public interface Plugin {
    String getKey();
    String getName();
    PluginInformation getPluginInformation();
    Date getDateLoaded();
    ModuleDescriptor<?> getModuleDescriptor(String key);
}
