// Stand-in for the host API type com.atlassian.upm.api.license.entity.PluginLicense: only the members that the plug-ins call.
package com.atlassian.upm.api.license.entity;

import com.atlassian.fugue.Option;

public interface PluginLicense {
    Option<LicenseError> getError();
    boolean isEvaluation();
    boolean isActive();
    LicenseType getLicenseType();
    Option<String> getSupportEntitlementNumber();
}
