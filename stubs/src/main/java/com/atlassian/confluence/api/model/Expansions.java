// Stand-in for the host API type com.atlassian.confluence.api.model.Expansions: only the members that the plug-ins call.
package com.atlassian.confluence.api.model;

public class Expansions {
    public Expansions(Expansion[] expansions) {
    }
}
