// Stand-in for the host API type com.atlassian.activeobjects.tx.Transactional: only the members that the plug-ins call.
package com.atlassian.activeobjects.tx;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface Transactional {
}
