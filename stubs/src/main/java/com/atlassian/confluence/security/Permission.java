// Stand-in for the host API type com.atlassian.confluence.security.Permission: only the members that the plug-ins call.
package com.atlassian.confluence.security;

public enum Permission {
    VIEW,
    EDIT,
    ADMINISTER
}
