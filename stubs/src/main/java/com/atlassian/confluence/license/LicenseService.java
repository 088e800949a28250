// Stand-in for the host API type com.atlassian.confluence.license.LicenseService: only the members that the plug-ins call.
package com.atlassian.confluence.license;

public interface LicenseService {
    boolean isLicensedForDataCenter();
}
