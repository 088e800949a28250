// Stand-in for the host API type com.atlassian.confluence.core.FormatSettingsManager: only the members that the plug-ins call.
package com.atlassian.confluence.core;

public interface FormatSettingsManager {
    String getDateFormat();
    String getTimeFormat();
    String getDateTimeFormat();
}
