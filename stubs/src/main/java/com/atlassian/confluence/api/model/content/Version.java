// Stand-in for the host API type com.atlassian.confluence.api.model.content.Version: only the members that the plug-ins call.
package com.atlassian.confluence.api.model.content;

import com.atlassian.confluence.api.model.people.User;

public class Version {
    private final int number_m;
    private final String message_m;

    private Version(Builder builder) {
        number_m = builder.number_m;
        message_m = builder.message_m;
    }

    public static Builder builder() {
        return new Builder();
    }

    public int getNumber() {
        return number_m;
    }

    public String getMessage() {
        return message_m;
    }

    public static class Builder {
        private int number_m = 1;
        private String message_m;

        public Builder number(int number) {
            number_m = number;
            return this;
        }

        public Builder message(String message) {
            message_m = message;
            return this;
        }

        /** The stand-in keeps no author or minor-edit flag of a version. */
        public Builder by(User by) {
            return this;
        }

        public Builder minorEdit(boolean minorEdit) {
            return this;
        }

        public Version build() {
            return new Version(this);
        }
    }
}
