// Stand-in for the host API type com.atlassian.confluence.setup.settings.SettingsManager: only the members that the plug-ins call.
package com.atlassian.confluence.setup.settings;

public interface SettingsManager {
    Settings getGlobalSettings();
}
