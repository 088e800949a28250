// Stand-in for the host API type com.atlassian.velocity.htmlsafe.HtmlSafe: only the members that the plug-ins call.
package com.atlassian.velocity.htmlsafe;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface HtmlSafe {
}
