// Stand-in for the host API type com.atlassian.confluence.api.model.Expansion: only the members that the plug-ins call.
// The stand-in's content services always give all of a content's properties.
package com.atlassian.confluence.api.model;

public class Expansion {
    public Expansion(String propertyName) {
    }

    public Expansion(String propertyName, Expansions subExpansions) {
    }
}
