// Stand-in for the host API type com.atlassian.bandana.BandanaManager: only the members that the plug-ins call.
package com.atlassian.bandana;

public interface BandanaManager {
    Object getValue(BandanaContext context, String key);
    void setValue(BandanaContext context, String key, Object value);
    void removeValue(BandanaContext context, String key);
    Iterable<String> getKeys(BandanaContext context);
}
