// Stand-in for the host API type com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport: only the members that the plug-ins call.
package com.atlassian.plugin.spring.scanner.annotation.imports;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface ComponentImport {
}
