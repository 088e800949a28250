// Stand-in for the host API type com.atlassian.confluence.setup.BootstrapManager: only the members that the plug-ins call.
package com.atlassian.confluence.setup;

import com.atlassian.config.ApplicationConfiguration;

public interface BootstrapManager {
    String getLocalHome();
    String getWebAppContextPath();
    ApplicationConfiguration getApplicationConfig();
}
