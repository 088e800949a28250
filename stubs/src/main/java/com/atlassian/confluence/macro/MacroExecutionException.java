// Stand-in for the host API type com.atlassian.confluence.macro.MacroExecutionException: only the members that the plug-ins call.
package com.atlassian.confluence.macro;

public class MacroExecutionException extends Exception {
    public MacroExecutionException(String message) {
        super(message);
    }

    public MacroExecutionException(Throwable cause) {
        super(cause);
    }
}
