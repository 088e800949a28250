// Stand-in for the host API type com.atlassian.confluence.api.model.content.Version: only the members that the plug-ins call.
package com.atlassian.confluence.api.model.content;

import com.atlassian.confluence.api.model.people.User;

public class Version {
    private final int number_m;
    private final String message_m;
    private final User by_m;
    private final boolean minorEdit_m;

    private Version(Builder builder) {
        number_m = builder.number_m;
        message_m = builder.message_m;
        by_m = builder.by_m;
        minorEdit_m = builder.minorEdit_m;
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

    public User getBy() {
        return by_m;
    }

    public boolean isMinorEdit() {
        return minorEdit_m;
    }

    public static class Builder {
        private int number_m = 1;
        private String message_m;
        private User by_m;
        private boolean minorEdit_m;

        public Builder number(int number) {
            number_m = number;
            return this;
        }

        public Builder message(String message) {
            message_m = message;
            return this;
        }

        public Builder by(User by) {
            by_m = by;
            return this;
        }

        public Builder minorEdit(boolean minorEdit) {
            minorEdit_m = minorEdit;
            return this;
        }

        public Version build() {
            return new Version(this);
        }
    }
}
