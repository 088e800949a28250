// Stand-in for the host API type com.atlassian.event.api.EventPublisher: only the members that the plug-ins call.
package com.atlassian.event.api;

public interface EventPublisher {
    void publish(Object event);
    void register(Object listener);
    void unregister(Object listener);
}
