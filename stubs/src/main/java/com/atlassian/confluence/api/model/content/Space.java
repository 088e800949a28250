// Stand-in for the host API type com.atlassian.confluence.api.model.content.Space: only the members that the plug-ins call.
package com.atlassian.confluence.api.model.content;

public class Space {
    private final String key_m;
    private final String name_m;

    private Space(String key, String name) {
        key_m = key;
        name_m = name;
    }

    public static Builder builder() {
        return new Builder();
    }

    public String getKey() {
        return key_m;
    }

    public String getName() {
        return name_m;
    }

    public static class Builder {
        private String key_m;
        private String name_m;

        public Builder key(String key) {
            key_m = key;
            return this;
        }

        public Builder name(String name) {
            name_m = name;
            return this;
        }

        public Space build() {
            return new Space(key_m, name_m);
        }
    }
}
