// Stand-in for the host API type com.atlassian.plugin.ModuleCompleteKey: only the members that the plug-ins call.
package com.atlassian.plugin;

public final class ModuleCompleteKey {
    private final String pluginKey_m;
    private final String moduleKey_m;

    public ModuleCompleteKey(String pluginKey, String moduleKey) {
        pluginKey_m = pluginKey;
        moduleKey_m = moduleKey;
    }

    /**
     * Without a colon this throws StringIndexOutOfBoundsException; the plugin library throws
     * IllegalArgumentException, also for empty parts.
     */
    public ModuleCompleteKey(String completeKey) {
        this(completeKey.substring(0, completeKey.indexOf(':')), completeKey.substring(completeKey.indexOf(':') + 1));
    }

    public String getPluginKey() {
        return pluginKey_m;
    }

    public String getCompleteKey() {
        return pluginKey_m + ":" + moduleKey_m;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof ModuleCompleteKey && getCompleteKey().equals(((ModuleCompleteKey) o).getCompleteKey());
    }

    @Override
    public int hashCode() {
        return getCompleteKey().hashCode();
    }

    @Override
    public String toString() {
        return getCompleteKey();
    }
}
