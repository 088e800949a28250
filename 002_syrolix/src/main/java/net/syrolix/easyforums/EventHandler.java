/*
 * Handles one Confluence event per instance. Each constructor stores a single event and the
 * managers that event needs, and run() acts on whichever event field is non-null. Views of topic
 * pages raise a per-page view counter in Bandana. Comment creates, comment updates and page
 * updates on topics record the id of the newest change against both the topic and its parent
 * forum. Pages made from the topic blueprint get that same record, and they also take the forum's
 * labels and watchers. ForumConstants.isPageTopic decides which pages count as topics.
 */
package net.syrolix.easyforums;

import com.atlassian.bandana.BandanaManager;
import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.event.events.content.comment.CommentCreateEvent;
import com.atlassian.confluence.event.events.content.comment.CommentUpdateEvent;
import com.atlassian.confluence.event.events.content.page.PageUpdateEvent;
import com.atlassian.confluence.event.events.content.page.PageViewEvent;
import com.atlassian.confluence.labels.Label;
import com.atlassian.confluence.labels.LabelManager;
import com.atlassian.confluence.mail.notification.Notification;
import com.atlassian.confluence.mail.notification.NotificationManager;
import com.atlassian.confluence.pages.Comment;
import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.plugins.createcontent.api.events.BlueprintPageCreateEvent;
import com.atlassian.confluence.plugins.createcontent.impl.ContentBlueprint;
import com.atlassian.plugin.ModuleCompleteKey;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EventHandler implements Runnable {
    private final PageViewEvent pageViewEvent_m;
    private final CommentCreateEvent commentCreateEvent_m;
    private final CommentUpdateEvent commentUpdateEvent_m;
    private final PageUpdateEvent pageUpdateEvent_m;
    private final BlueprintPageCreateEvent blueprintPageCreateEvent_m;
    /**
     * Only the blueprint constructor sets notificationManager_m and labelManager_m, and the other
     * constructors leave them null. Only the blueprint branch of run() reads them.
     */
    private final NotificationManager notificationManager_m;
    private final LabelManager labelManager_m;
    private final BandanaManager bandanaManager_m;
    private final Logger logger_m = LoggerFactory.getLogger(EventHandler.class);

    /**
     * Each constructor sets every final field, leaving the unused event fields null, so that run()
     * can tell which event this instance carries.
     */
    public EventHandler(PageViewEvent event, BandanaManager bandanaManager) {
        pageViewEvent_m = event;
        bandanaManager_m = bandanaManager;
        commentCreateEvent_m = null;
        commentUpdateEvent_m = null;
        pageUpdateEvent_m = null;
        blueprintPageCreateEvent_m = null;
        notificationManager_m = null;
        labelManager_m = null;
    }

    public EventHandler(CommentCreateEvent event, BandanaManager bandanaManager) {
        commentCreateEvent_m = event;
        bandanaManager_m = bandanaManager;
        pageViewEvent_m = null;
        commentUpdateEvent_m = null;
        pageUpdateEvent_m = null;
        blueprintPageCreateEvent_m = null;
        notificationManager_m = null;
        labelManager_m = null;
    }

    public EventHandler(CommentUpdateEvent event, BandanaManager bandanaManager) {
        commentUpdateEvent_m = event;
        bandanaManager_m = bandanaManager;
        pageViewEvent_m = null;
        commentCreateEvent_m = null;
        pageUpdateEvent_m = null;
        blueprintPageCreateEvent_m = null;
        notificationManager_m = null;
        labelManager_m = null;
    }

    public EventHandler(PageUpdateEvent event, BandanaManager bandanaManager) {
        pageUpdateEvent_m = event;
        bandanaManager_m = bandanaManager;
        pageViewEvent_m = null;
        commentCreateEvent_m = null;
        commentUpdateEvent_m = null;
        blueprintPageCreateEvent_m = null;
        notificationManager_m = null;
        labelManager_m = null;
    }

    /**
     * This is the only constructor that takes the notification and label managers. The
     * topic-blueprint branch of run() calls both, so they must be non-null there.
     */
    public EventHandler(BlueprintPageCreateEvent event, BandanaManager bandanaManager,
                        NotificationManager notificationManager, LabelManager labelManager) {
        blueprintPageCreateEvent_m = event;
        bandanaManager_m = bandanaManager;
        notificationManager_m = notificationManager;
        labelManager_m = labelManager;
        pageViewEvent_m = null;
        commentCreateEvent_m = null;
        commentUpdateEvent_m = null;
        pageUpdateEvent_m = null;
    }

    @Override
    public void run() {
        // The constructors set at most one event field, so this else-if chain runs at most one
        // branch. If the event passed in was null, run() does nothing.
        if(pageViewEvent_m != null ) {
            logger_m.info("pageViewEvent");
            Page page = pageViewEvent_m.getPage();
            Boolean isTopic = ForumConstants.isPageTopic(page);
            if (isTopic) {
                incrementViewCount(page);
            }
        }
        else if(commentCreateEvent_m != null ) {
            logger_m.info("commentCreateEvent");
            Comment comment = commentCreateEvent_m.getComment();
            // The container is the page the comment sits on. The comment's own id is then stored
            // as that topic's latest update.
            ContentEntityObject page = comment.getContainer();
            if(ForumConstants.isPageTopic(page)) {
                storeLastUpdateTime(page, comment);
            }
        }
        else if(commentUpdateEvent_m != null ) {
            logger_m.info("commentUpdateEvent");
            Comment comment = commentUpdateEvent_m.getComment();
            ContentEntityObject page = comment.getContainer();
            if(ForumConstants.isPageTopic(page)) {
                storeLastUpdateTime(page, comment);
            }
        }
        else if(pageUpdateEvent_m != null ){
            logger_m.info("pageUpdateEvent");
            Page page = pageUpdateEvent_m.getPage();
            Boolean isTopic = ForumConstants.isPageTopic(page);
            if (isTopic) {
                // An edited topic is its own latest change, so its own id is stored under its own
                // key and under its forum's key.
                storeLastUpdateTime(page, page);
            }
        }
        else if(blueprintPageCreateEvent_m != null ) {
            logger_m.info("blueprintPageCreateEvent");
            // getCompleteKey joins the two parts with a colon, giving
            // "net.syrolix.easy-forums:easy-forums-topic-blueprint". Pages from any other
            // blueprint are ignored.
            ModuleCompleteKey TOPIC_BLUEPRINT_KEY = new ModuleCompleteKey("net.syrolix.easy-forums", "easy-forums-topic-blueprint");
            ContentBlueprint contentBlueprint = blueprintPageCreateEvent_m.getBlueprint();
            String moduleCompleteKey = contentBlueprint.getModuleCompleteKey();
            Page page = blueprintPageCreateEvent_m.getPage();
            // Pages from this blueprint are topics by construction, so no isPageTopic check is
            // made. A page from another blueprint gets no last-update record, labels or watchers.
            if(moduleCompleteKey.equals(TOPIC_BLUEPRINT_KEY.getCompleteKey())) {
                logger_m.info("Created a Topic from blueprint");
                storeLastUpdateTime(page, page);
                // Add all labels (except forum) from the parent forum to the topic page
                List<Label> forumLabels = page.getParent().getLabels();
                for (Label label : forumLabels) {
                    // Every label of the parent except the one equal to forumLabel_m is added to
                    // the new topic. A forum with only that label adds none.
                    if(!label.equals(ForumConstants.forumLabel_m)) {
                        labelManager_m.addLabel(page, label);
                    }
                }
                // Add all watchers of the forum into the topic so they get notified too
                for (Notification notification : notificationManager_m.getNotificationsByContent(page.getParent())) {
                    notificationManager_m.addContentNotification(notification.getReceiver(), page);
                }
            }
        }
    }

    /**
     * The stored count is read, raised by one and written back under the page id. If the stored
     * value is 4, then 5 is written. If getValue throws, the failure is logged and the starting
     * value 1 is written. A missing value throws too, because unboxing a null Long raises
     * NullPointerException, so a page's first view stores 1.
     */
    private void incrementViewCount(Page page) {
        logger_m.info(page.toString());
        long count = 1;
        String key = page.getIdAsString();
        try {
            count = (Long) bandanaManager_m.getValue(ForumConstants.pageViewContext_m, key);
            logger_m.info("Current count: " + count);
            count++;
        }
        catch(Exception e) {
            logger_m.error("Not in Bandana: " + e);
        }
        bandanaManager_m.setValue(ForumConstants.pageViewContext_m, key, count);
    }

    /**
     * topic must be a Page, since it is cast to read its parent. update.getId() is written under
     * both the topic id and the forum id in bandanaContext_m. Because of this, a forum's entry
     * holds the id of the most recent change among all its topics, and each call overwrites
     * earlier values.
     */
    private void storeLastUpdateTime(ContentEntityObject topic, ContentEntityObject update){
        // Store the id of the latest update against the topic
        logger_m.info("Storing pageID: " + topic.getIdAsString() + " with: " + update.getId());
        bandanaManager_m.setValue(ForumConstants.bandanaContext_m, topic.getIdAsString(), update.getId());
        // Update forum parent with topic update
        bandanaManager_m.setValue(ForumConstants.bandanaContext_m, ((Page)topic).getParent().getIdAsString(), update.getId());
    }

}
