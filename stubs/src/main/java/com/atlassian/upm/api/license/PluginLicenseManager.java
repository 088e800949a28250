// Stand-in for the host API type com.atlassian.upm.api.license.PluginLicenseManager: only the members that the plug-ins call.
package com.atlassian.upm.api.license;

import com.atlassian.fugue.Option;
import com.atlassian.upm.api.license.entity.PluginLicense;

public interface PluginLicenseManager {
    Option<PluginLicense> getLicense();
    String getPluginKey();
}
