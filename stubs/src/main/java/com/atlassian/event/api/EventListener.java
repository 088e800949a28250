// Stand-in for the host API type com.atlassian.event.api.EventListener: only the members that the plug-ins call.
package com.atlassian.event.api;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface EventListener {
}
