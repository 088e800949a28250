// Stand-in for the host API type com.atlassian.confluence.core.DefaultSaveContext: only the members that the plug-ins call.
package com.atlassian.confluence.core;

public class DefaultSaveContext implements SaveContext {
    private final boolean suppressEvents_m;
    private final boolean suppressNotifications_m;
    private final boolean updateLastModifier_m;

    private DefaultSaveContext(Builder builder) {
        suppressEvents_m = builder.suppressEvents_m;
        suppressNotifications_m = builder.suppressNotifications_m;
        updateLastModifier_m = builder.updateLastModifier_m;
    }

    public static Builder builder() {
        return new Builder();
    }

    @Override
    public boolean isSuppressEvents() {
        return suppressEvents_m;
    }

    @Override
    public boolean isSuppressNotifications() {
        return suppressNotifications_m;
    }

    @Override
    public boolean isUpdateLastModifier() {
        return updateLastModifier_m;
    }

    public static class Builder {
        private boolean suppressEvents_m;
        private boolean suppressNotifications_m;
        private boolean updateLastModifier_m;

        public Builder suppressEvents(boolean suppressEvents) {
            suppressEvents_m = suppressEvents;
            return this;
        }

        public Builder suppressNotifications(boolean suppressNotifications) {
            suppressNotifications_m = suppressNotifications;
            return this;
        }

        public Builder updateLastModifier(boolean updateLastModifier) {
            updateLastModifier_m = updateLastModifier;
            return this;
        }

        public SaveContext build() {
            return new DefaultSaveContext(this);
        }
    }
}
