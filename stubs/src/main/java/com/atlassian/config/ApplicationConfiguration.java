// Stand-in for the host API type com.atlassian.config.ApplicationConfiguration: only the members that the plug-ins call.
package com.atlassian.config;

public interface ApplicationConfiguration {
    String getApplicationHome();
}
