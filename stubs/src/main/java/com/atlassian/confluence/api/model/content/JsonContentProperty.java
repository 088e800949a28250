// Stand-in for the host API type com.atlassian.confluence.api.model.content.JsonContentProperty: only the members that the plug-ins call.
package com.atlassian.confluence.api.model.content;

import com.atlassian.confluence.api.model.JsonString;

public class JsonContentProperty {
    private final Content content_m;
    private final String key_m;
    private final JsonString value_m;
    private final Version version_m;

    private JsonContentProperty(Builder builder) {
        content_m = builder.content_m;
        key_m = builder.key_m;
        value_m = builder.value_m;
        version_m = builder.version_m;
    }

    public static Builder builder() {
        return new Builder();
    }

    public Content getContent() {
        return content_m;
    }

    public String getKey() {
        return key_m;
    }

    public JsonString getValue() {
        return value_m;
    }

    public Version getVersion() {
        return version_m;
    }

    public static class Builder {
        private Content content_m;
        private String key_m;
        private JsonString value_m;
        private Version version_m = Version.builder().build();

        public Builder content(Content content) {
            content_m = content;
            return this;
        }

        public Builder key(String key) {
            key_m = key;
            return this;
        }

        public Builder value(JsonString value) {
            value_m = value;
            return this;
        }

        public Builder version(Version version) {
            version_m = version;
            return this;
        }

        public JsonContentProperty build() {
            return new JsonContentProperty(this);
        }
    }
}
