// Stand-in for the host API type com.atlassian.confluence.mail.notification.NotificationManager: only the members that the plug-ins call.
package com.atlassian.confluence.mail.notification;

import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.user.ConfluenceUser;
import java.util.List;

public interface NotificationManager {
    void addContentNotification(ConfluenceUser user, ContentEntityObject content);
    void removeContentNotification(ConfluenceUser user, ContentEntityObject content);
    boolean isWatchingContent(ConfluenceUser user, ContentEntityObject content);
    List<Notification> getNotificationsByContent(ContentEntityObject content);
}
