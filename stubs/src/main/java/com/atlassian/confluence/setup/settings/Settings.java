// Stand-in for the host API type com.atlassian.confluence.setup.settings.Settings: only the members that the plug-ins call.
package com.atlassian.confluence.setup.settings;

import java.time.ZoneId;

public class Settings {
    private final String baseUrl_m;

    public Settings(String baseUrl) {
        baseUrl_m = baseUrl;
    }

    public String getBaseUrl() {
        return baseUrl_m;
    }

    public String getGlobalDefaultLocale() {
        return "en_GB";
    }

    public String getDefaultTimezoneId() {
        return ZoneId.systemDefault().getId();
    }
}
