// Stand-in for the host API type com.atlassian.confluence.core.DefaultSaveContext: only the members that the plug-ins call.
package com.atlassian.confluence.core;

public class DefaultSaveContext implements SaveContext {
    public static Builder builder() {
        return new Builder();
    }

    public static class Builder {
        public Builder suppressEvents(boolean suppressEvents) {
            return this;
        }

        public Builder suppressNotifications(boolean suppressNotifications) {
            return this;
        }

        public Builder updateLastModifier(boolean updateLastModifier) {
            return this;
        }

        public SaveContext build() {
            return new DefaultSaveContext();
        }
    }
}
