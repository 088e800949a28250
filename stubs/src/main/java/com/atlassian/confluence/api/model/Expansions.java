// Stand-in for the host API type com.atlassian.confluence.api.model.Expansions: only the members that the plug-ins call.
package com.atlassian.confluence.api.model;

public class Expansions {
    private final Expansion[] expansions_m;

    public Expansions(Expansion[] expansions) {
        expansions_m = expansions;
    }

    public Expansion[] toArray() {
        return expansions_m;
    }
}
