// Stand-in for the host API type com.atlassian.annotations.security.LicensedOnly: only the members that the plug-ins call.
package com.atlassian.annotations.security;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface LicensedOnly {
}
