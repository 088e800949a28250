// Stand-in for the host API type com.atlassian.plugin.event.events.PluginEnabledEvent: only the members that the plug-ins call.
package com.atlassian.plugin.event.events;

import com.atlassian.plugin.Plugin;

public class PluginEnabledEvent {
    private final Plugin plugin_m;

    public PluginEnabledEvent(Plugin plugin) {
        plugin_m = plugin;
    }

    public Plugin getPlugin() {
        return plugin_m;
    }
}
