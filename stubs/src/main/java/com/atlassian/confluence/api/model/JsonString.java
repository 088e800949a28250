// Stand-in for the host API type com.atlassian.confluence.api.model.JsonString: only the members that the plug-ins call.
package com.atlassian.confluence.api.model;

public class JsonString {
    private final String value_m;

    public JsonString(String value) {
        value_m = value;
    }

    public String getValue() {
        return value_m;
    }
}
