// Stand-in for the host API type com.atlassian.confluence.setup.bandana.ConfluenceBandanaContext: only the members that the plug-ins call.
package com.atlassian.confluence.setup.bandana;

import com.atlassian.bandana.BandanaContext;
import java.io.Serializable;

public class ConfluenceBandanaContext implements BandanaContext, Serializable {
    private final String contextKey_m;

    public ConfluenceBandanaContext(String contextKey) {
        contextKey_m = contextKey;
    }

    @Override
    public String getContextKey() {
        return contextKey_m;
    }

    /** The key of the space this context belongs to; contexts made from a name have none. */
    public String getSpaceKey() {
        return null;
    }

    @Override
    public String toString() {
        return contextKey_m;
    }
}
