// Stand-in for the host API type com.atlassian.confluence.renderer.radeox.macros.MacroUtils: only the members that the plug-ins call.
package com.atlassian.confluence.renderer.radeox.macros;

import java.util.HashMap;
import java.util.Map;

public final class MacroUtils {
    private MacroUtils() {
    }

    /** A new, empty context: the stand-in puts none of the host's helpers in it. */
    public static Map<String, Object> defaultVelocityContext() {
        return new HashMap<>();
    }
}
