// Stand-in for the host API type com.atlassian.upm.api.license.entity.LicenseError: only the members that the plug-ins call.
package com.atlassian.upm.api.license.entity;

public enum LicenseError {
    EXPIRED,
    TYPE_MISMATCH,
    USER_MISMATCH,
    VERSION_MISMATCH
}
