// Stand-in for the host API type com.atlassian.upm.api.license.entity.LicenseType: only the members that the plug-ins call.
package com.atlassian.upm.api.license.entity;

public enum LicenseType {
    COMMERCIAL
}
