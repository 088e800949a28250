// Stand-in for the host API type com.atlassian.json.jsonorg.JSONObject: only the members that the plug-ins call.
package com.atlassian.json.jsonorg;

public class JSONObject extends org.json.JSONObject {
    public JSONObject() {
        super();
    }

    public JSONObject(String source) {
        super(source);
    }
}
