// Stand-in for the host API type com.atlassian.confluence.setup.settings.GlobalSettingsManager: only the members that the plug-ins call.
package com.atlassian.confluence.setup.settings;

public interface GlobalSettingsManager {
    Settings getGlobalSettings();
}
