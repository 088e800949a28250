// Stand-in for the host API type com.atlassian.sal.api.pluginsettings.PluginSettings: only the members that the plug-ins call.
package com.atlassian.sal.api.pluginsettings;

public interface PluginSettings {
    Object get(String key);
    Object put(String key, Object value);
    Object remove(String key);
}
