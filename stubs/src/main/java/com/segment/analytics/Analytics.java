// Stand-in for Segment's analytics client com.segment.analytics.Analytics: only the members that the plug-ins call.
package com.segment.analytics;

import com.segment.analytics.messages.TrackMessage;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** Logs each enqueued message instead of sending it: the analytics service can't be reached here. */
public final class Analytics {
    private static final Logger LOG = LoggerFactory.getLogger(Analytics.class);

    private Analytics() {
    }

    public static Builder builder(String writeKey) {
        return new Builder();
    }

    public void enqueue(TrackMessage.Builder message) {
        LOG.info("Analytics message: {}", message.build());
    }

    public static class Builder {
        public Analytics build() {
            return new Analytics();
        }
    }
}
