// Stand-in for the host API type com.atlassian.confluence.util.GeneralUtil: only the members that the plug-ins call.
package com.atlassian.confluence.util;

public final class GeneralUtil {
    private GeneralUtil() {
    }

    /** The version of the host that the stand-in plays. */
    public static String getVersionNumber() {
        return System.getProperty("standin.version", "8.5.0");
    }
}
