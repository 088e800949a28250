package net.syrolix.easyforums;

import com.atlassian.bandana.BandanaContext;
import com.atlassian.bandana.BandanaManager;
import com.atlassian.confluence.api.model.content.Content;
import com.atlassian.confluence.api.model.pagination.PageResponse;
import com.atlassian.confluence.api.model.pagination.SimplePageRequest;
import com.atlassian.confluence.api.service.search.CQLSearchService;
import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.event.events.content.comment.CommentCreateEvent;
import com.atlassian.confluence.event.events.content.comment.CommentUpdateEvent;
import com.atlassian.confluence.event.events.content.page.PageUpdateEvent;
import com.atlassian.confluence.event.events.content.page.PageViewEvent;
import com.atlassian.confluence.labels.Label;
import com.atlassian.confluence.labels.LabelManager;
import com.atlassian.confluence.labels.Labelable;
import com.atlassian.confluence.mail.notification.Notification;
import com.atlassian.confluence.mail.notification.NotificationManager;
import com.atlassian.confluence.pages.Comment;
import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.pages.PageManager;
import com.atlassian.confluence.plugins.createcontent.events.BlueprintPageCreateEvent;
import com.atlassian.confluence.plugins.createcontent.events.SpaceBlueprintCreateEvent;
import com.atlassian.confluence.setup.bandana.ConfluenceBandanaContext;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.confluence.user.UserAccessor;
import com.atlassian.event.api.EventListener;
import com.atlassian.event.api.EventPublisher;
import com.atlassian.plugin.event.PluginEventListener;
import com.atlassian.plugin.event.events.PluginEnabledEvent;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.transaction.TransactionCallback;
import com.atlassian.sal.api.transaction.TransactionTemplate;

import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.inject.Inject;
import javax.inject.Named;

import net.syrolix.common.AppConfigSettings;
import net.syrolix.common.ConfluenceUtilities;
import net.syrolix.common.LicenseCheck;
import net.syrolix.common.Version;
import net.syrolix.common.scheduler.SchedulerManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.DisposableBean;
import org.springframework.beans.factory.InitializingBean;

/**
 * This is a helper class for all forums.
 * It fixes upgrade issues
 * Tracks page Views
 * Updates topic posted times
 *
 * Spring takes care of making sure there is only one instance of this class in the system
 */
@Named
public class EasyForums implements InitializingBean, DisposableBean
{
    private final EventPublisher eventPublisher_m;
    private final TransactionTemplate transactionTemplate_m;
    private final SchedulerManager schedulerManager_m;
    private final ConfluenceUtilities confluenceUtilities_m;
    private final CQLSearchService cqlSearchService_m;
    private final BandanaManager bandanaManager_m;
    private final NotificationManager notificationManager_m;
    private final AppConfigSettings appConfigSetting_m;
    private final LicenseCheck licenseCheck_m;
    private final LabelManager labelManager_m;
    private final UserAccessor userAccessor_m;
    private final StatusType statusType_m;
    private final ForumUtilities forumUtilities_m;
    private final ForumDataService forumDataService_m;
    private final PageManager pageManager_m;

    private final Logger logger_m = LoggerFactory.getLogger(EasyForums.class);
    /**
     * Ids of home pages waiting for their label. Entries are added by onSpaceBlueprintCreateEvent
     * and removed by onPageViewEvent.
     */
    private List<Long> homePagesToLabel_m = Collections.synchronizedList(new ArrayList<>());

    @Inject
    public EasyForums(@ComponentImport EventPublisher eventPublisher,
                                  @ComponentImport BandanaManager bandanaManager,
                                  @ComponentImport UserAccessor userAccessor,
                                  @ComponentImport NotificationManager notificationManager,
                                  @ComponentImport PageManager pageManager,
                                  @ComponentImport LabelManager labelManager,
                                  @ComponentImport CQLSearchService cqlSearchService,
                                  @ComponentImport TransactionTemplate transactionTemplate,
                                  LicenseCheck licenseCheck, 
                                  ConfluenceUtilities confluenceUtilities, 
                                  ForumUtilities forumUtilities,
                                  SchedulerManager schedulerManager,
                                  StatusType statusType,
                                  ForumDataService forumDataService,
                                  AppConfigSettings appConfigSetting)
    {
        eventPublisher_m = eventPublisher;
        bandanaManager_m = bandanaManager;
        notificationManager_m = notificationManager;
        labelManager_m = labelManager;
        transactionTemplate_m = transactionTemplate;
        userAccessor_m = userAccessor;
        licenseCheck_m = licenseCheck;
        appConfigSetting_m = appConfigSetting;
        confluenceUtilities_m = confluenceUtilities;
        schedulerManager_m = schedulerManager;
        cqlSearchService_m = cqlSearchService;
        statusType_m = statusType;
        forumUtilities_m = forumUtilities;
        forumDataService_m = forumDataService;
        pageManager_m = pageManager;
    }

    @Override
    public void afterPropertiesSet() throws Exception
    {
        logger_m.info("afterPropertiesSet");
        ConfluenceUtilities.enableLogging();
        // Registering is what delivers the listener methods of this class, including
        // pluginEnabledEvent.
        eventPublisher_m.register(this);
    }

    @Override
    public void destroy() throws Exception
    {
        // Events stop first, so no listener runs while the scheduler is being destroyed.
        eventPublisher_m.unregister(this);

        schedulerManager_m.destroy();
    }

    @PluginEventListener
    public void pluginEnabledEvent(PluginEnabledEvent event) 
    {
        // Every plugin's enable event arrives here, and only this plugin's own key proceeds.
        if (event.getPlugin().getKey().equals("net.syrolix.easy-forums")) 
        {
            logger_m.info("_____ Detected our pluginEnabledEvent _____");

            // Make sure our Moderator Group exists
            if (userAccessor_m.getGroup(ForumConstants.moderatorGroupName_m) == null) 
            {
                try
                {
                    ConfluenceUser admin = confluenceUtilities_m.getAdminUser();
                    // The group is created as the admin user, and the thread local is reset
                    // afterwards, also on failure.
                    AuthenticatedUserThreadLocal.set(admin);
                    userAccessor_m.createGroup(ForumConstants.moderatorGroupName_m);
                }
                catch (Exception e)
                {
                    // A failure is only logged, and startup continues without the moderator group.
                    logger_m.error(e.getMessage());
                    logger_m.error("Unable to create Confluence Group \"{}\" please create this Confluence Group Manually",
                            ForumConstants.moderatorGroupName_m);
                }
                finally
                {
                    AuthenticatedUserThreadLocal.reset();
                }
            }
            
            // Initialise the General Settings and defaults
            appConfigSetting_m.initialise(ForumConstants.settingsContextStr_m);
            appConfigSetting_m.addString(ForumConstants.pluginVersion_m, licenseCheck_m.getPluginVersion());
            appConfigSetting_m.addBoolean(ForumConstants.showAvatar_m, Boolean.TRUE);
            appConfigSetting_m.addBoolean(ForumConstants.renderTablesOnly_m, Boolean.FALSE);
            appConfigSetting_m.addString(ForumConstants.forumTemplate_m,"EasyForums-Forum");
            appConfigSetting_m.addLong(ForumConstants.maxTableItems_m, 100L);
            appConfigSetting_m.addString(ForumConstants.defaultSortColumn_m, ForumConstants.SummaryColumns.LAST_POST.name());
            appConfigSetting_m.addBoolean(ForumConstants.showLabels_m, Boolean.FALSE);
            appConfigSetting_m.addBoolean(ForumConstants.showSidebar_m, Boolean.FALSE);
            appConfigSetting_m.addLong(ForumConstants.maxForumModerators_m, 3L);
            appConfigSetting_m.addString(ForumConstants.upgradeStatus_m, ForumConstants.UpgradeStatus.NOT_REQUIRED.name());

            // Confirm we can access our config data
            forumUtilities_m.getSummaryMap();
            forumUtilities_m.getForumMap();
            
            Label label;
            // An existing label is reused, and one is created only when missing. The result is
            // kept in a static field that other code reads, such as ForumConstants.isPageForum.
            if ((label = labelManager_m.getLabel(ForumConstants.forumLabelStr_m)) == null)
                ForumConstants.forumLabel_m = labelManager_m.createLabel(new Label(ForumConstants.forumLabelStr_m));
            else
                ForumConstants.forumLabel_m = label;
                        
            if ((label = labelManager_m.getLabel(ForumConstants.topicLabelStr_m)) == null)
                ForumConstants.topicLabel_m = labelManager_m.createLabel(new Label(ForumConstants.topicLabelStr_m));
            else
                ForumConstants.topicLabel_m = label;

            if ((label = labelManager_m.getLabel(ForumConstants.homeLabelStr_m)) == null)
                ForumConstants.homeLabel_m = labelManager_m.createLabel(new Label(ForumConstants.homeLabelStr_m)); 
            else
                ForumConstants.homeLabel_m = label; 
            
            // This runs before checkVersion, whose migration falls back to statusType_m.Active.
            statusType_m.initialise();
            
            // This runs last, because it reads the stored version and the settings written above.
            checkVersion();
        }
    }

    /*
    * Compares the running Plugin Version with the stored Plugin Version to determine if:
    * - this is actually an upgrade
    * - do we need to do any upgrade tasks
    */
    private void checkVersion()
    {
        Version currentVer = Version.getInstance(licenseCheck_m.getPluginVersion());
        logger_m.info("Current Version: {}", currentVer);
        Version previousVer = Version.getInstance(appConfigSetting_m.getString(ForumConstants.pluginVersion_m));
        logger_m.info("Previous Version: {}", previousVer);
        // If versions are the same then no upgrade - exit
        if (currentVer.equals(previousVer))
            return;
        
        // An upgrade step runs when the stored version is before these boundaries.
        Version addAO = Version.getInstance("4.6");
        Version addUserTable = Version.getInstance("4.8");
        Version addPageIdLabels = Version.getInstance("4.9");

        // With no stored version, no upgrade task runs and only the current version is saved.
        if (previousVer != null)
        {
            // Every upgrade step whose version boundary the stored version falls before runs, in
            // order. For example, coming from 4.5 the Bandana migration, copyDataToUsers and the
            // label task all run.
            if (previousVer.before(addAO)) 
            {
                // The status is IN_PROGRESS while the migration runs and becomes COMPLETE or
                // FAILED from its result. deleteBandanaData later sets it to NOT_POSSIBLE.
                appConfigSetting_m.setString(ForumConstants.upgradeStatus_m, ForumConstants.UpgradeStatus.IN_PROGRESS.name());

                if (migrateBandanaToAO())
                    appConfigSetting_m.setString(ForumConstants.upgradeStatus_m, ForumConstants.UpgradeStatus.COMPLETE.name());
                else
                    appConfigSetting_m.setString(ForumConstants.upgradeStatus_m, ForumConstants.UpgradeStatus.FAILED.name());
            }
            if (previousVer.before(addUserTable)) 
            {
                copyDataToUsers();
            }
            if (previousVer.before(addPageIdLabels))
            {
                AddLabelsThread task = new AddLabelsThread(transactionTemplate_m, confluenceUtilities_m, 
                        pageManager_m, labelManager_m, cqlSearchService_m);
                ExecutorService executorService = Executors.newFixedThreadPool(1);
                // execute returns at once, so the new version is saved below while labelling is
                // still running on its single worker thread, which ends with the task.
                executorService.execute(task);
                executorService.shutdown();
            }
        }
        // save the latest version information
        appConfigSetting_m.setString(ForumConstants.pluginVersion_m, currentVer.toString());
    }

    // Track Topic views and label newly created Home Pages
    @EventListener
    public void onPageViewEvent(PageViewEvent event) 
    {
        // If running in Read-only mode cannot store information
        if (!confluenceUtilities_m.isConfluenceReadOnly())
        {
            Page page = event.getPage();
            if (ForumConstants.isPageTopic(page))
            {
                // Every view of a topic page adds one to its count, with no check for repeat
                // viewers.
                forumDataService_m.incrementTopicViewCount(page.getIdAsString());
            }
            
            // Now handle the issue of labelling created Home Pages
            if (homePagesToLabel_m.contains(page.getId()))
            {
                // homeLabel_m is the shared label set in pluginEnabledEvent. Each pending home
                // page is labelled once, on its first view by anyone.
                labelManager_m.addLabel(page, ForumConstants.homeLabel_m);
                // getId() returns a long, so this boxes to Long and calls remove(Object). It
                // removes the matching id, not the entry at that index.
                homePagesToLabel_m.remove(page.getId());
            }
        }
    }

    /**
     * owner must be a Page whose parent is the forum. Each label name is a numeric page id, so
     * forum 12345 gives the label "12345". The grandparent id is added only when that page is a
     * forum home page.
     */
    private void labelWithAncestors(Labelable content, ContentEntityObject owner)
    {
        Page topic = (Page)owner;
        Page forum = topic.getParent();
        labelManager_m.addLabel(content, new Label(forum.getIdAsString()));
        Page home = forum.getParent();
        if (ForumConstants.isPageHome(home))
        {
            labelManager_m.addLabel(content, new Label(home.getIdAsString()));
        }
    }

    // All Comment create events on a Topic track the Topic's Last Update Time.  
    @EventListener
    public void commentCreateEvent(CommentCreateEvent event) 
    {
        Comment comment = event.getComment();
        ContentEntityObject page = comment.getContainer();
        if (ForumConstants.isPageTopic(page))
        {
            storeLastUpdateTime(page, comment);
            
            // Label the Comment so we can use Related Items to find Comments in Forum
            labelWithAncestors(comment, page);
        }
    }

    // All Comment update events on a Topic track the Topic's Last Update Time.  
    @EventListener
    public void commentUpdateEvent(CommentUpdateEvent event)
    {
        Comment comment = event.getComment();
        ContentEntityObject page = comment.getContainer();
        if (ForumConstants.isPageTopic(page))
            storeLastUpdateTime(page, comment);
    }

    // Any page updates set the Topic's Last Update Time
    @EventListener
    public void pageUpdateEvent(PageUpdateEvent event)
    {
        Page page = event.getPage();
        if (ForumConstants.isPageTopic(page))
            storeLastUpdateTime(page, page);
    }

    // If a forum or topic is created set default values
    @EventListener
    public void onBlueprintCreateEvent(BlueprintPageCreateEvent event)
    {
        String topicModuleKey = "net.syrolix.easy-forums:ef-create-topic-template";
        String forumModuleKey = "net.syrolix.easy-forums:ef-create-forum-template";
        
        Page page = event.getPage();
        // A missing key leaves the page untouched, as does a key for any other template.
        String templateCompleteKey = (String)event.getContext().get("itemModuleCompleteKey");
        if (templateCompleteKey != null)
        {
            if (templateCompleteKey.equals(topicModuleKey))
            {
                storeLastUpdateTime(page, page);
                // need to copy all Forum Watchers to the Topic Watchers
                for (Notification notification : notificationManager_m.getNotificationsByContent(page.getParent()))
                {
                    notificationManager_m.addContentNotification(notification.getReceiver(), page);
                }
                
                // Label the new Topic with its Forum and Home page ids
                labelWithAncestors(page, page);
            }
            else if (templateCompleteKey.equals(forumModuleKey))
            {
                // A new forum starts Active, with no topic creators group and no last update id.
                forumDataService_m.addForumData(page.getIdAsString(), null, statusType_m.Active, null);
            }
        }
    }

    // If a Home page has been created then make sure we will label it - this just adds the page to a list
    @EventListener
    public void onSpaceBlueprintCreateEvent(SpaceBlueprintCreateEvent event)
    {
        String efSpaceModuleKey = "net.syrolix.easy-forums:ef-space-home";

        String moduleCompleteKey = event.getSpaceBlueprint().getModuleCompleteKey();
        if (efSpaceModuleKey.equals(moduleCompleteKey))
        {
            // The page to label is expected to have the id following the space home page
            Page home = event.getSpace().getHomePage();
            // The id is the space home page id plus one. It stays in memory only until a view of
            // that page labels it, so an entry that is never viewed before a restart is lost.
            homePagesToLabel_m.add(home.getId() + 1);
        }
    }

    /**
     * We need to update the Last Updated ContentId for our Forum
     * This is called every time something is updated in a Page / Comment
     * We need to store the Update against the Forum's Parent as well as the Forum
     */
    private void storeLastUpdateTime(ContentEntityObject topic, ContentEntityObject update)
    {
        // Store the last update details for the Topic and the Forum
        forumDataService_m.setLastUpdateId(topic.getIdAsString(), update.getId(), true);
        // The cast needs topic to be a Page with a parent. Callers pass only content that passed
        // isPageTopic. The flag is true for the topic row and false for the parent forum row.
        forumDataService_m.setLastUpdateId(((Page)topic).getParent().getIdAsString(), update.getId(), false);
    }

    private void copyDataToUsers()
    {
        try
        {
            transactionTemplate_m.execute(new TransactionCallback<Void>()
            {
                @Override
                public Void doInTransaction()
                {
                    // The stored moderator limit, 3 by default, is passed to the copy.
                    Long max = appConfigSetting_m.getLong(ForumConstants.maxForumModerators_m);

                    forumDataService_m.copyDataToUsers(max);
                    return null;
                }
            });
        }
        catch (Exception e)
        {
            // Only the message is logged, and the transaction's work is not kept.
            logger_m.error(e.getMessage());
        }
    }
    
    /*
    * Before Version 4.6 Bandana was used to store data against Content and Users
    * These have been consolidated into Active Object tables
    * This assumes all data is in Pages and not Blog Posts
    * All data will be migrated out of Bandana / Contexts and into the correct tables

    Bandana stores the following:
    showHiddenContext_m    ==> USER to [isModerator]
    bandanaContext_m       ==> PAGE to Latest Update
    topicCreatorsContext_m ==> PAGE to [Empty/Group]
    statusContext_m        ==> PAGE to STATUS
    pageViewContext_m      ==> PAGE to Long -> views
     */
    public boolean migrateBandanaToAO()
    {
        logger_m.info("Migrating data");
        ConfluenceUser admin = confluenceUtilities_m.getAdminUser();
        // The migration runs as the admin user. Both exit paths reset the thread local, and any
        // new return must do so too.
        AuthenticatedUserThreadLocal.set(admin);

        try
        {
            // Do this all inside a Transaction
            transactionTemplate_m.execute(new TransactionCallback<Void>()
            {
                public Void doInTransaction()
                {
                    // There cannot be any data at the start
                    forumDataService_m.deleteAllData();

                    // Get list of all UserKeys who have permission to view / access hidden / unpublished items
                    List<String> userKeys = (List<String>) bandanaManager_m.getKeys(ForumConstants.showHiddenContext_m);
                    List<String> moderatorsWithHidden = new ArrayList<>();
                    for (String userKey : userKeys) {
                        String value = (String) bandanaManager_m.getValue(ForumConstants.showHiddenContext_m, userKey);
                        // Only values equal to "true", in any case, count as hidden-access
                        // moderators.
                        if (value.equalsIgnoreCase("true"))
                            moderatorsWithHidden.add(userKey);
                    }

                    int limit = 100;                       // limit of items read at once
                    int start = 0;                         // where to start
                    boolean finished = false;              // no - still reading data
                    appConfigSetting_m.getLong(ForumConstants.maxForumModerators_m);

                    while (!finished) {
                        PageResponse<Content> searchResults = cqlSearchService_m.searchContent("label = \"easyforums-forum\"", new SimplePageRequest(start, limit));
                        for (Content content : searchResults.getResults()) {
                            logger_m.info("Migrating Forum Page {} with ID {}", content.getTitle(), content.getId().toString());
                            // The serialised content id is the key used in the Bandana contexts.
                            String pageId = content.getId().serialise();
                            // Get the group that can create topics
                            String topicCreatorsGroup = (String) bandanaManager_m.getValue(ForumConstants.topicCreatorsContext_m, pageId);
                            // Get the list of Moderators on the Forum
                            BandanaContext modContext = new ConfluenceBandanaContext(ForumConstants.moderatorContentPrefix_m + pageId);
                            // Each forum has its own moderator context, whose keys are the
                            // moderator user keys.
                            List<String> moderators = (List<String>) bandanaManager_m.getKeys(modContext);
                            for (String moderator : moderators) {
                                forumDataService_m.addForumModerator(pageId, moderator);
                            }
                            // Get the current item status
                            Integer status = (Integer) bandanaManager_m.getValue(ForumConstants.statusContext_m, pageId);
                            // A missing status means Active, matching the "null=Active" note in
                            // the export.
                            if (status == null)
                                status = statusType_m.Active;
                            // A null last update id is passed through unchanged.
                            Long lastUpdatedId = (Long) bandanaManager_m.getValue(ForumConstants.bandanaContext_m, pageId);
                            
                            forumDataService_m.addForumData(pageId, topicCreatorsGroup,  status, lastUpdatedId);
                            // Migrate everyone that is allowed to see hidden items
                            for (String userKey : moderatorsWithHidden) {
                                forumDataService_m.allowHiddenAccess(pageId, userKey,true);
                            }
                        }

                        if (searchResults.hasMore() == true) {
                            // Pages of 100 are read until hasMore is false. For example, 250
                            // forums are read at starts 0, 100 and 200.
                            start += limit;
                        } else {
                            finished = true;
                        }
                    }
                    
                    // Both variables are reset so the topic search starts from the first result.
                    finished = false;
                    start = 0;
                    while (!finished) {
                        PageResponse<Content> searchResults = cqlSearchService_m.searchContent("label = \"easyforums-topic\"", new SimplePageRequest(start, limit));
                        for (Content content : searchResults.getResults()) {
                            logger_m.info("Migrating Topic Page {} with ID {}", content.getTitle(), content.getId().toString());
                            // Topics carry a view count but no moderators or topic creators group.
                            String pageId = content.getId().serialise();
                            // Get the current item status
                            Integer status = (Integer) bandanaManager_m.getValue(ForumConstants.statusContext_m, pageId);
                            if (status == null)
                                status = statusType_m.Active;
                            Long numViews = (Long) bandanaManager_m.getValue(ForumConstants.pageViewContext_m, pageId);
                            Long lastUpdatedId = (Long) bandanaManager_m.getValue(ForumConstants.bandanaContext_m, pageId);
                            
                            forumDataService_m.addTopicData(pageId, numViews, status, lastUpdatedId);
                            // Migrate everyone that is allowed to see hidden items
                            for (String userKey : moderatorsWithHidden) {
                                forumDataService_m.allowHiddenAccess(pageId, userKey,true);
                            }
                        }

                        if (searchResults.hasMore() == true) {
                            start += limit;
                        } else {
                            finished = true;
                        }
                    }

                    return null;
                }
            });
        }
        catch (Exception e)
        {
            logger_m.error(e.getMessage());
            // A failure anywhere inside the transaction is reported as false, which checkVersion
            // records as FAILED.
            AuthenticatedUserThreadLocal.reset();
            return false;
        }
        AuthenticatedUserThreadLocal.reset();
        return true;
    }

    public void deleteBandanaData()
    {
        logger_m.info("Deleting data");
        ConfluenceUser admin = confluenceUtilities_m.getAdminUser();
        AuthenticatedUserThreadLocal.set(admin);

        try
        {
            // Do this all inside a Transaction
            transactionTemplate_m.execute(new TransactionCallback<Void>()
            {
                public Void doInTransaction()
                {
                    // Get list of all UserKeys who have permission to view / access hidden / unpublished items
                    List<String> userKeys = (List<String>) bandanaManager_m.getKeys(ForumConstants.showHiddenContext_m);
                    // This removes the global hidden-access entries for every user before removing
                    // the per-forum and per-topic values.
                    for (String key : userKeys) {
                        bandanaManager_m.removeValue(ForumConstants.showHiddenContext_m, key);
                    }

                    int limit = 100;                       // limit of items read at once
                    int start = 0;                         // where to start
                    boolean finished = false;              // no - still reading data

                    while (!finished) {
                        PageResponse<Content> searchResults = cqlSearchService_m.searchContent("label = \"easyforums-forum\"", new SimplePageRequest(start, limit));
                        for (Content content : searchResults.getResults()) {
                            String pageId = content.getId().serialise();
                            bandanaManager_m.removeValue(ForumConstants.topicCreatorsContext_m, pageId);
                            BandanaContext modContext = new ConfluenceBandanaContext(ForumConstants.moderatorContentPrefix_m + pageId);
                            List<String> moderators = (List<String>) bandanaManager_m.getKeys(modContext);
                            for (String key : moderators) {
                                bandanaManager_m.removeValue(modContext, key);
                            }
                            bandanaManager_m.removeValue(ForumConstants.statusContext_m, pageId);
                            bandanaManager_m.removeValue(ForumConstants.bandanaContext_m, pageId);                         
                        }

                        if (searchResults.hasMore() == true) {
                            start += limit;
                        } else {
                            finished = true;
                        }
                    }
                    
                    finished = false;
                    start = 0;
                    while (!finished) {
                        PageResponse<Content> searchResults = cqlSearchService_m.searchContent("label = \"easyforums-topic\"", new SimplePageRequest(start, limit));
                        for (Content content : searchResults.getResults()) {
                            String pageId = content.getId().serialise();
                            bandanaManager_m.removeValue(ForumConstants.statusContext_m, pageId);
                            bandanaManager_m.removeValue(ForumConstants.pageViewContext_m, pageId);
                            bandanaManager_m.removeValue(ForumConstants.bandanaContext_m, pageId);                         
                        }

                        if (searchResults.hasMore() == true) {
                            start += limit;
                        } else {
                            finished = true;
                        }
                    }

                    return null;
                }
            });
        }
        catch (Exception e)
        {
            logger_m.error(e.getMessage());
        }

        AuthenticatedUserThreadLocal.reset();
        // This status is set even when the deletion transaction failed and only logged its error.
        appConfigSetting_m.setString(ForumConstants.upgradeStatus_m, ForumConstants.UpgradeStatus.NOT_POSSIBLE.name());
    }


    public void exportBandanaData(final PrintWriter csvFile)
    {
        logger_m.info("Exporting data");
        ConfluenceUser admin = confluenceUtilities_m.getAdminUser();
        AuthenticatedUserThreadLocal.set(admin);

        // The header row is written here, once per export.
        final CsvWriterBandana writer = new CsvWriterBandana(csvFile);

        try
        {
            // Do this all inside a Transaction
            transactionTemplate_m.execute(new TransactionCallback<Void>()
            {
                public Void doInTransaction()
                {
                    // Get list of all UserKeys who have permission to view / access hidden / unpublished items
                    List<String> userKeys = (List<String>) bandanaManager_m.getKeys(ForumConstants.showHiddenContext_m);
                    for (String key : userKeys) {
                        String value = (String) bandanaManager_m.getValue(ForumConstants.showHiddenContext_m, key);
                        writer.writeRow(ForumConstants.showHiddenContext_m.getContextKey(), key, value, "Hidden Mod/Admin status for all Forms/Topics");
                    }

                    int limit = 100;                       // limit of items read at once
                    int start = 0;                         // where to start
                    boolean finished = false;              // no - still reading data

                    while (!finished) {
                        PageResponse<Content> searchResults = cqlSearchService_m.searchContent("label = \"easyforums-forum\"", new SimplePageRequest(start, limit));
                        for (Content content : searchResults.getResults()) {
                            String pageId = content.getId().serialise();
                            String topicCreatorsGroup = (String) bandanaManager_m.getValue(ForumConstants.topicCreatorsContext_m, pageId);
                            writer.writeRow(ForumConstants.topicCreatorsContext_m.getContextKey(), pageId, topicCreatorsGroup, "TopicCreatorsGroup name for this Forum");
                            ConfluenceBandanaContext modContext = new ConfluenceBandanaContext(ForumConstants.moderatorContentPrefix_m + pageId);
                            List<String> moderators = (List<String>) bandanaManager_m.getKeys(modContext);
                            for (String key : moderators) {
                                String value = (String) bandanaManager_m.getValue(modContext, key);
                                writer.writeRow(modContext.getContextKey(), key, value, "Moderator for this Forum");
                            }
                            Integer status = (Integer) bandanaManager_m.getValue(ForumConstants.statusContext_m, pageId);
                            // String.valueOf writes a missing value as the text "null".
                            writer.writeRow(ForumConstants.statusContext_m.getContextKey(), pageId, String.valueOf(status), "Status of the forum - null=Active");
                            Long lastUpdatedId = (Long) bandanaManager_m.getValue(ForumConstants.bandanaContext_m, pageId);
                            writer.writeRow(ForumConstants.bandanaContext_m.getContextKey(), pageId, String.valueOf(lastUpdatedId), "ID of last updated content in Forum");                         
                        }

                        if (searchResults.hasMore() == true) {
                            start += limit;
                        } else {
                            finished = true;
                        }
                    }

                    finished = false;
                    start = 0;
                    while (!finished) {
                        PageResponse<Content> searchResults = cqlSearchService_m.searchContent("label = \"easyforums-topic\"", new SimplePageRequest(start, limit));
                        for (Content content : searchResults.getResults()) {
                            String pageId = content.getId().serialise();
                            Integer status = (Integer) bandanaManager_m.getValue(ForumConstants.statusContext_m, pageId);
                            writer.writeRow(ForumConstants.statusContext_m.getContextKey(), pageId, String.valueOf(status), "Status of the Topic - null=Active");
                            Long numViews = (Long) bandanaManager_m.getValue(ForumConstants.pageViewContext_m, pageId);
                            writer.writeRow(ForumConstants.pageViewContext_m.getContextKey(), pageId, String.valueOf(numViews), "ViewCount of Topic");
                            Long lastUpdatedId = (Long) bandanaManager_m.getValue(ForumConstants.bandanaContext_m, pageId);
                            writer.writeRow(ForumConstants.bandanaContext_m.getContextKey(), pageId, String.valueOf(lastUpdatedId), "ID of last updated Comment in Topic");
                        }

                        if (searchResults.hasMore() == true) {
                            start += limit;
                        } else {
                            finished = true;
                        }
                    }

                    return null;
                }
            });
        }
        catch (Exception e)
        {
            logger_m.error(e.getMessage());
        }

        AuthenticatedUserThreadLocal.reset();
    }

    /**
     * Writes rows of four columns, in this order: context, key, value, comment.
     */
    private class CsvWriterBandana
    {
        private final PrintWriter writer_m;

        CsvWriterBandana(PrintWriter writer)
        {
            writer_m = writer;
            // Write out the header - should only be once at creation time
            writer_m.println("CONTEXT,KEY,VALUE,COMMENT");
        }

        public void writeRow(String context, String key, String value, String comment)
        {
            // Values are written as they are, with no quoting.
            writer_m.println(String.format("%s,%s,%s,%s",context, key, value, comment));
        }
    }
}
