// Stand-in for the host API type com.atlassian.mail.queue.MailQueueItem: only the members that the plug-ins call.
package com.atlassian.mail.queue;

public interface MailQueueItem {
    void send() throws Exception;
}
