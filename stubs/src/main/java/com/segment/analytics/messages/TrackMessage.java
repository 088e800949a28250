// Stand-in for Segment's analytics message com.segment.analytics.messages.TrackMessage: only the members that the plug-ins call.
package com.segment.analytics.messages;

import java.util.Collections;
import java.util.Map;

public final class TrackMessage {
    private final String event_m;
    private final String userId_m;
    private final Map<String, ?> properties_m;

    private TrackMessage(Builder builder) {
        event_m = builder.event_m;
        userId_m = builder.userId_m;
        properties_m = builder.properties_m;
    }

    public static Builder builder(String event) {
        return new Builder(event);
    }

    @Override
    public String toString() {
        return "TrackMessage[event=" + event_m + ", userId=" + userId_m + ", properties=" + properties_m + "]";
    }

    public static class Builder {
        private final String event_m;
        private String userId_m;
        private Map<String, ?> properties_m = Collections.emptyMap();

        private Builder(String event) {
            event_m = event;
        }

        public Builder userId(String userId) {
            userId_m = userId;
            return this;
        }

        public Builder properties(Map<String, ?> properties) {
            properties_m = properties;
            return this;
        }

        /**
         * Builds with no user id set, where Segment's client throws IllegalStateException when
         * neither a user id nor an anonymous id is given.
         */
        public TrackMessage build() {
            return new TrackMessage(this);
        }
    }
}
