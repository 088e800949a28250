// Stand-in for the host API type com.atlassian.confluence.api.model.Expansion: only the members that the plug-ins call.
package com.atlassian.confluence.api.model;

public class Expansion {
    private final String propertyName_m;
    private final Expansions subExpansions_m;

    public Expansion(String propertyName) {
        this(propertyName, new Expansions(new Expansion[0]));
    }

    public Expansion(String propertyName, Expansions subExpansions) {
        propertyName_m = propertyName;
        subExpansions_m = subExpansions;
    }

    public String getPropertyName() {
        return propertyName_m;
    }

    public Expansions getSubExpansions() {
        return subExpansions_m;
    }
}
