/*
 * Connects a Confluence plugin to the platform's event, scheduler and settings services. Spring
 * calls afterPropertiesSet, which registers this object for events and hands it to the scheduler
 * manager as its job handler; destroy undoes both and stops the thread pool. When this plugin's
 * own enable event arrives, it ensures a moderator group exists, registers default settings,
 * builds cached column-visibility maps, stores the forum and topic labels in static ForumConstants
 * fields, initialises the status type and sends analytics. Each content event is wrapped in an
 * EventHandler and run on a shared pool, off the publishing thread. Analytics reschedules itself
 * as a one-off job 24 hours ahead, which returns through processSchedulerJob.
 */
package net.syrolix.easyforums;

import com.atlassian.bandana.BandanaManager;
import com.atlassian.confluence.event.events.content.comment.CommentCreateEvent;
import com.atlassian.confluence.event.events.content.comment.CommentUpdateEvent;
import com.atlassian.confluence.event.events.content.page.PageUpdateEvent;
import com.atlassian.confluence.event.events.content.page.PageViewEvent;
import com.atlassian.confluence.labels.Label;
import com.atlassian.confluence.labels.LabelManager;
import com.atlassian.confluence.mail.notification.NotificationManager;
import com.atlassian.confluence.plugins.createcontent.api.events.BlueprintPageCreateEvent;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.confluence.user.UserAccessor;
import com.atlassian.event.api.EventListener;
import com.atlassian.event.api.EventPublisher;
import com.atlassian.plugin.event.PluginEventListener;
import com.atlassian.plugin.event.events.PluginEnabledEvent;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.message.I18nResolver;
import com.atlassian.scheduler.JobRunnerRequest;
import com.atlassian.scheduler.config.Schedule;

import java.util.Calendar;
import java.util.HashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.inject.Inject;
import javax.inject.Named;

import net.syrolix.common.AppConfigSettings;
import net.syrolix.common.ConfluenceUtilities;
import net.syrolix.common.LicenseCheck;
import net.syrolix.common.UsageAnalytics;
import net.syrolix.common.scheduler.SchedulerJobManager;
import net.syrolix.common.scheduler.SchedulerManager;
import net.syrolix.easyforums.macros.ForumMacro;
import net.syrolix.easyforums.macros.ForumSummaryMacro;
import net.syrolix.easyforums.macros.TopicMacro;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.DisposableBean;
import org.springframework.beans.factory.InitializingBean;

/**
 * One instance holds the injected services, the thread pool and both cached column maps, and the
 * event publisher and scheduler both call back into this same object.
 */
@Named
public class ForumListener implements InitializingBean, DisposableBean, SchedulerJobManager {
	
	/**
	 * Listener methods receive nothing until afterPropertiesSet registers this object here.
	 */
	private final EventPublisher eventPublisher_m;
	private final UsageAnalytics usageAnalytics_m;
	private final SchedulerManager schedulerManager_m;
	private final ConfluenceUtilities confluenceUtilities_m;
	private final BandanaManager bandanaManager_m;
	private final NotificationManager notificationManager_m;
	private final AppConfigSettings appConfigSetting_m;
	private final LicenseCheck licenseCheck_m;
	private final LabelManager labelManager_m;
	private final UserAccessor userAccessor_m;
	private final I18nResolver i18nResolver_m;
	/**
	 * Shared by all five content listeners and shut down in destroy, after which the pool rejects
	 * new tasks, while tasks already queued still run.
	 */
	private final ExecutorService executorService_m;
	private final StatusType statusType_m;
	private final Logger logger_m = LoggerFactory.getLogger(ForumListener.class);
	
	/* Class used to define column matrix headings */
	public class ColumnAttributes {
		/**
		 * Holds the localised heading text from the i18n resolver, not the enum constant's name.
		 */
		private String Name_m;
		private Boolean Visible_m;
		
		ColumnAttributes(String Name, Boolean Visible) {
			Name_m = Name;
			Visible_m = Visible;
		}
		
		public String Name() { return Name_m; }
		public Boolean isVisible() { return Visible_m; }
		/**
		 * Changes the instance held in the cached map, so any caller holding that map sees the new
		 * flag without fetching it again.
		 */
		public void setVisible(Boolean Visible) { Visible_m = Visible; }
	}
	public class SummaryMap extends HashMap<ForumConstants.SummaryColumns, ColumnAttributes> {}
	/**
	 * Built on first access, reused afterwards and never rebuilt in this class, so only
	 * updateSummaryMap keeps it in step with the stored flags.
	 */
	private SummaryMap summaryHeadings_m = null;
	public SummaryMap getSummaryMap() {
		if (summaryHeadings_m == null) summaryHeadings_m = createSummaryMap();
		return summaryHeadings_m;
	}
	public class ForumMap extends HashMap<ForumConstants.ForumColumns, ColumnAttributes> {}
	/**
	 * Cached the same way as summaryHeadings_m and kept in step only by updateForumMap.
	 */
	private ForumMap forumHeadings_m = null;
	public ForumMap getForumMap() {
		if (forumHeadings_m == null) forumHeadings_m = createForumMap();
		return forumHeadings_m;
	}

	@Inject
	public ForumListener(
			@ComponentImport EventPublisher eventPublisher,
			@ComponentImport BandanaManager bandanaManager,
			@ComponentImport UserAccessor userAccessor,
			@ComponentImport NotificationManager notificationManager,
			@ComponentImport LabelManager labelManager,
			@ComponentImport I18nResolver i18nResolver,
			LicenseCheck licenseCheck,
			ConfluenceUtilities confluenceUtilities,
			UsageAnalytics usageAnalytics,
			SchedulerManager schedulerManager,
			StatusType statusType,
			AppConfigSettings appConfigSetting) {
		i18nResolver_m = i18nResolver;
		eventPublisher_m = eventPublisher;
		bandanaManager_m = bandanaManager;
		notificationManager_m = notificationManager;
		labelManager_m = labelManager;
		userAccessor_m = userAccessor;
		licenseCheck_m = licenseCheck;
		appConfigSetting_m = appConfigSetting;
		confluenceUtilities_m = confluenceUtilities;
		usageAnalytics_m = usageAnalytics;
		schedulerManager_m = schedulerManager;
		statusType_m = statusType;
		// The pool exists from construction, before any events can arrive.
		executorService_m = Executors.newFixedThreadPool(50);
	}
	
	@Override
	public void afterPropertiesSet() throws Exception {
		logger_m.info("afterPropertiesSet");
		ConfluenceUtilities.enableLogging();
		// Registration comes before scheduler setup, and the scheduler is given this object so
		// that its jobs call processSchedulerJob.
		eventPublisher_m.register(this);
		schedulerManager_m.initialise(this, "net.syrolix.easy-forums");
	}
	@Override
	public void destroy() throws Exception {
		// Unregistering first means no new handlers are submitted to the pool while it shuts down.
		eventPublisher_m.unregister(this);
		executorService_m.shutdown();
		schedulerManager_m.destroy();
	}
	
    @PluginEventListener 
    public void pluginEnabledEvent(PluginEnabledEvent event){
	    // Enable events fire for every plugin, and this key check limits the setup to this plugin.
	    if (event.getPlugin().getKey().equals("net.syrolix.easy-forums")) {
	    	logger_m.info("_____ Detected our pluginEnabledEvent _____");
	    	
	    	// Initialisation code here
		    if (null == userAccessor_m.getGroup(ForumConstants.moderatorGroupName_m)) {
		    	try {
		    		// The group is created with the admin user set as the current user, and the
		    		// thread-local user is reset afterwards, also on failure. A failure is only
		    		// logged, and enabling carries on without the group.
		    		ConfluenceUser admin = confluenceUtilities_m.getAdminUser();
		    		AuthenticatedUserThreadLocal.set(admin);
		    		userAccessor_m.createGroup(ForumConstants.moderatorGroupName_m);
		    	} catch (Exception e) {
		    		logger_m.error(e.getMessage());
		    		logger_m.error("Unable to create Confluence Group \"" + ForumConstants.moderatorGroupName_m + "\" please create this Confluence Group Manually");
		    	} finally {
		    		AuthenticatedUserThreadLocal.reset();
		    	}
		    }
			
	    	// The licence result is only logged and does not gate the setup below.
	    	logger_m.info("License Valid: {}",licenseCheck_m.isLicenseOK());
	    	// Must run before any add or get call, including those made by
	    	// getSummaryMap and getForumMap below.
	    	appConfigSetting_m.initialise(ForumConstants.settingsContextStr_m);
	    	// Each add registers a key and default value under the context initialised above, for
	    	// example 100 for the maximum table items and 3 for the maximum forum moderators.
	    	appConfigSetting_m.addString(ForumConstants.pluginVersion_m, licenseCheck_m.getPluginVersion());
	    	appConfigSetting_m.addBoolean(ForumConstants.showAvatar_m, Boolean.TRUE);
	    	appConfigSetting_m.addBoolean(ForumConstants.renderTablesOnly_m, Boolean.FALSE);
	    	appConfigSetting_m.addString(ForumConstants.forumTemplate_m, "EasyForums-Forum");
	    	appConfigSetting_m.addLong(ForumConstants.maxTableItems_m, 100L);
	    	// The default sort column is stored as the enum constant's name, so readers must
	    	// compare it against enum names.
	    	appConfigSetting_m.addString(ForumConstants.defaultSortColumn_m, ForumConstants.SummaryColumns.LAST_POST.name());
	    	appConfigSetting_m.addBoolean(ForumConstants.showLabels_m, Boolean.FALSE);
	    	appConfigSetting_m.addBoolean(ForumConstants.showSidebar_m, Boolean.FALSE);
	    	appConfigSetting_m.addLong(ForumConstants.maxForumModerators_m, 3L);
	    	
	    	// Both maps are built here, after the settings context is initialised, so their i18n
	    	// text and stored flags load on enable rather than on first use.
	    	getSummaryMap();
	    	getForumMap();
	    	
			Label label;
			// getLabel returns null when no such label exists, and createLabel then makes one.
			// Either way the static field gets a label object that other code reads through
			// ForumConstants.
			if ((label = labelManager_m.getLabel(ForumConstants.forumLabelStr_m)) == null) {
				ForumConstants.forumLabel_m = labelManager_m.createLabel(new Label(ForumConstants.forumLabelStr_m));
			} else {
				ForumConstants.forumLabel_m = label;
			}
			if ((label = labelManager_m.getLabel(ForumConstants.topicLabelStr_m)) == null) {
				ForumConstants.topicLabel_m = labelManager_m.createLabel(new Label(ForumConstants.topicLabelStr_m));
			} else {
				ForumConstants.topicLabel_m = label;
			}

			// We need to initialise this plugin module
	    	statusType_m.initialise();
	    	// Sent Plugin version and other information to Analytics listener
	    	sendAnalytics();
	    }
    }
    
	@EventListener
	public void onPageViewEvent(PageViewEvent event){
    	// Each event gets its own handler on the pool, so handlers for different events can run at
    	// the same time and finish in any order.
    	EventHandler handler = new EventHandler(event, bandanaManager_m);
    	executorService_m.execute(handler);
	}
	
	@EventListener
	public void commentCreateEvent(CommentCreateEvent event){
		logger_m.info("commentCreateEvent");
    	EventHandler handler = new EventHandler(event, bandanaManager_m);
    	executorService_m.execute(handler);
	}
	@EventListener
	public void commentUpdateEvent(CommentUpdateEvent event){
    	EventHandler handler = new EventHandler(event, bandanaManager_m);
    	executorService_m.execute(handler);
	}
	@EventListener
	public void pageUpdateEvent(PageUpdateEvent event){
    	EventHandler handler = new EventHandler(event, bandanaManager_m);
    	executorService_m.execute(handler);
	}
	@EventListener
    public void onBlueprintCreateEvent(BlueprintPageCreateEvent event) {
		logger_m.info("onBlueprintCreateEvent");
    	// Only the blueprint variant passes the notification and label managers, and the other
    	// listeners pass only the Bandana manager.
    	EventHandler handler = new EventHandler(event, bandanaManager_m, notificationManager_m, labelManager_m);
    	executorService_m.execute(handler);
	}
	
	/**
	 * For the column LAST_POST, the loop uses the setting key "EF-Summary-LAST_POST" and the i18n
	 * key "net.syrolix.easy-forums.summary.column.LAST_POST".
	 */
	private SummaryMap createSummaryMap() {
		SummaryMap myMap = new SummaryMap();
		
		for(ForumConstants.SummaryColumns col: ForumConstants.SummaryColumns.values()) {
			logger_m.info("getText");
			String colName = col.name();
			// Registers true as a default, then reads back whatever getBoolean holds, so the map
			// reflects the stored value. The key must match the one updateSummaryMap writes, and
			// each column needs an i18n entry under the summary.column prefix.
			appConfigSetting_m.addBoolean("EF-Summary-" + colName, true);
			myMap.put(col, new ColumnAttributes(i18nResolver_m.getText("net.syrolix.easy-forums.summary.column." + colName), appConfigSetting_m.getBoolean("EF-Summary-" + colName)));
		}
		return myMap;
	}
	
	/**
	 * Works like createSummaryMap but uses the "EF-Forum-" setting prefix and the forum.column
	 * i18n prefix, one entry per ForumColumns constant.
	 */
	private ForumMap createForumMap() {
		ForumMap myMap = new ForumMap();
		
		for(ForumConstants.ForumColumns col: ForumConstants.ForumColumns.values()) {
			logger_m.info("getText");
			String colName = col.name();
			appConfigSetting_m.addBoolean("EF-Forum-" + colName, true);
			myMap.put(col, new ColumnAttributes(i18nResolver_m.getText("net.syrolix.easy-forums.forum.column." + colName), appConfigSetting_m.getBoolean("EF-Forum-" + colName)));
		}
		return myMap;
	}
	public void updateForumMap(ForumConstants.ForumColumns column, Boolean visible) {
		// Calling getForumMap builds the map on first use, so this works even before the plugin
		// enable event has built it.
		ForumMap forumMap = getForumMap();
		ForumListener.ColumnAttributes attr = forumMap.get(column);
		// createForumMap puts every enum constant in the map, so attr is non-null here. The flag
		// changes in memory for the current run, and setBoolean persists it.
		attr.setVisible(visible);
		// The put stores the same object the map already held, so only the flag changes.
		forumMap.put(column, attr);
		appConfigSetting_m.setBoolean("EF-Forum-" + column.name(), visible);
	}
	public void updateSummaryMap(ForumConstants.SummaryColumns column, Boolean visible) {
		SummaryMap summaryMap = getSummaryMap();
		ForumListener.ColumnAttributes attr = summaryMap.get(column);
		// Works the same as updateForumMap: the cached map changes immediately, and setBoolean
		// persists the flag under the "EF-Summary-" key.
		attr.setVisible(visible);
		summaryMap.put(column, attr);
		appConfigSetting_m.setBoolean("EF-Summary-" + column.name(), visible);
	}
    
    /**
     * Sends the plugin information, a usage call with a null second argument for each of three
     * macro names, and render counts from the macro classes' static counters, then schedules the
     * next send.
     */
    private void sendAnalytics() {
    	// Sent Plugin version and other information
    	usageAnalytics_m.sendPluginInfo();
    	
    	// Have we ever rendered the most-popular-comment macro
    	usageAnalytics_m.sendMacroUsage("most-popular-comment", null);

    	// Have we ever rendered the forum macro
    	usageAnalytics_m.sendMacroUsage("forum", null);
    	
    	// Have we ever rendered the topic macro
    	usageAnalytics_m.sendMacroUsage("topic", null);
    	
    	// Send event usage metrics
    	usageAnalytics_m.sendEventMetrics("ForumHomeMacro_Rendered", ForumSummaryMacro.getUsageCount());
    	usageAnalytics_m.sendEventMetrics("ForumPageMacro_Rendered", ForumMacro.getUsageCount());
    	usageAnalytics_m.sendEventMetrics("TopicPageMacro_Rendered", TopicMacro.getUsageCount());

    	// Schedule next analytics send, 24 Hours from now
    	Calendar tomorrow = Calendar.getInstance(); // Now use today date.
    	// Adds 24 hours to the current time, so a call at 09:00 schedules the next run for 09:00
    	// the following day.
    	tomorrow.add(Calendar.HOUR, 24);
    	schedulerManager_m.schedule(Schedule.runOnce(tomorrow.getTime()), null);
    }

	@Override
	public void processSchedulerJob(JobRunnerRequest request) {
		sendAnalytics();
	}
}
