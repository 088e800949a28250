// Stand-in for the host API type com.atlassian.plugin.event.PluginEventListener: only the members that the plug-ins call.
package com.atlassian.plugin.event;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface PluginEventListener {
}
