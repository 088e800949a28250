// Stand-in for the host API type com.atlassian.confluence.mail.notification.Notification: only the members that the plug-ins call.
package com.atlassian.confluence.mail.notification;

import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.user.ConfluenceUser;

public class Notification {
    private final ConfluenceUser receiver_m;
    private final ContentEntityObject content_m;

    public Notification(ConfluenceUser receiver, ContentEntityObject content) {
        receiver_m = receiver;
        content_m = content;
    }

    public ConfluenceUser getReceiver() {
        return receiver_m;
    }

    public ContentEntityObject getContent() {
        return content_m;
    }
}
