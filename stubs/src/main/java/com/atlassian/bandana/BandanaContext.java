// Stand-in for the host API type com.atlassian.bandana.BandanaContext: only the members that the plug-ins call.
package com.atlassian.bandana;

public interface BandanaContext {
    String getContextKey();
}
