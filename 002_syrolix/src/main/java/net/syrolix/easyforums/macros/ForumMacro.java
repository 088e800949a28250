package net.syrolix.easyforums.macros;

import com.atlassian.bandana.BandanaContext;
import com.atlassian.bandana.BandanaManager;
import com.atlassian.confluence.content.render.xhtml.ConversionContext;
import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.macro.Macro;
import com.atlassian.confluence.macro.MacroExecutionException;
import com.atlassian.confluence.pages.Comment;
import com.atlassian.confluence.pages.CommentManager;
import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.pages.PageManager;
import com.atlassian.confluence.plugin.services.VelocityHelperService;
import com.atlassian.confluence.renderer.radeox.macros.MacroUtils;
import com.atlassian.confluence.security.Permission;
import com.atlassian.confluence.security.PermissionManager;
import com.atlassian.confluence.setup.bandana.ConfluenceBandanaContext;
import com.atlassian.confluence.setup.settings.SettingsManager;
import com.atlassian.confluence.spaces.Space;
import com.atlassian.confluence.spaces.SpaceManager;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.confluence.user.UserAccessor;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.message.I18nResolver;
import com.atlassian.sal.api.user.UserKey;
import com.atlassian.user.Group;
import com.atlassian.webresource.api.assembler.PageBuilderService;

import java.util.ArrayList;
import java.util.Date;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

import javax.inject.Inject;

import net.syrolix.common.AppConfigSettings;
import net.syrolix.common.ConfluenceUtilities;
import net.syrolix.common.HtmlTableEntry;
import net.syrolix.common.LicenseCheck;
import net.syrolix.common.SortedArrayList;
import net.syrolix.easyforums.ForumConstants;
import net.syrolix.easyforums.ForumDataService;
import net.syrolix.easyforums.ForumConstants.ForumColumns;
import net.syrolix.easyforums.ForumListener;
import net.syrolix.easyforums.ForumListener.ColumnAttributes;
import net.syrolix.easyforums.ForumListener.ForumMap;
import net.syrolix.easyforums.ForumUtilities;
import net.syrolix.easyforums.StatusType;
import net.syrolix.easyforums.TableColumnHeadings;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Renders the forum page's child topics as a table. The per-render fields below are set in execute
 * and read by the helper methods, so each helper depends on execute having set them first.
 */
public class ForumMacro implements Macro {

	private final Logger logger_m = LoggerFactory.getLogger(ForumMacro.class);

	private final PageManager pageManager_m;
	private final CommentManager commentManager_m;
	private final BandanaManager bandanaManager_m;
	private final SettingsManager settingsManager_m;
	private final AppConfigSettings appConfigSetting_m;
	private final ForumListener forumListener_m;
	private final PermissionManager permissionManager_m;
	private final SpaceManager spaceManager_m;
	private final UserAccessor userAccessor_m;
	private final ForumUtilities forumUtilities_m;
	private final LicenseCheck licenseCheck_m;
	private final StatusType statusType_m;
	private final ForumDataService forumDataService_m;
    private final I18nResolver i18nResolver_m;
    private final ConfluenceUtilities confluenceUtilities_m;
    private final VelocityHelperService velocityHelperService_m;
    private final PageBuilderService pageBuilderService_m;
	
	private Boolean isUserModerator_m = false;
	private Boolean isUserAdministrator_m = false;
	private Boolean showHiddenContent_m = false;
	private Integer forumStatus_m;
	private Boolean showAvatars_m;
	private ForumColumns sortColumn_m;
	/**
	 * Shared by every instance. It is incremented on every execute and cleared by getUsageCount.
	 */
	private static final AtomicLong usageCount_m = new AtomicLong();

	@Inject
	public ForumMacro(
			@ComponentImport PageManager pageManager,
			@ComponentImport CommentManager commentManager,
			@ComponentImport BandanaManager bandanaManager,
			@ComponentImport SettingsManager settingsManager,
			@ComponentImport PermissionManager permissionManager,
			@ComponentImport I18nResolver i18nResolver,
			@ComponentImport SpaceManager spaceManager,
			@ComponentImport UserAccessor userAccessor,
			@ComponentImport PageBuilderService pageBuilderService,
			@ComponentImport VelocityHelperService velocityHelperService,
			ForumListener forumListener,
			AppConfigSettings appConfigSetting,
			ForumUtilities forumUtilities,
			LicenseCheck licenseCheck,
			StatusType statusType,
			ForumDataService forumDataService,
			ConfluenceUtilities confluenceUtilities) {
		pageManager_m = pageManager;
		commentManager_m = commentManager;
		bandanaManager_m = bandanaManager;
		settingsManager_m = settingsManager;
		forumListener_m = forumListener;
		permissionManager_m = permissionManager;
		i18nResolver_m = i18nResolver;
		spaceManager_m = spaceManager;
		userAccessor_m = userAccessor;
		appConfigSetting_m = appConfigSetting;
		forumUtilities_m = forumUtilities;
		licenseCheck_m = licenseCheck;
		statusType_m = statusType;
		forumDataService_m = forumDataService;
		confluenceUtilities_m = confluenceUtilities;
		velocityHelperService_m = velocityHelperService;
		pageBuilderService_m = pageBuilderService;
	}

	/**
	 * Returns the number of executions since the previous call, then resets the count to zero.
	 */
	public static Long getUsageCount() {
		return usageCount_m.getAndSet(0L);
	}
	
	@Override
	public synchronized String execute(Map<String, String> parameters, String bodyContent, ConversionContext conversionContext)
			throws MacroExecutionException {

		// Include Resources for all macro objects here
		// This will be used, i.e. this will actually execute,
		// if the macro is used on any page or blog post
		pageBuilderService_m.assembler().resources().requireWebResource(
				"net.syrolix.easy-forums:easy-forums-resources");

		// This section protects us from ending up multiple times on the same page
		usageCount_m.incrementAndGet();
		// The first forum macro in a conversion reads the default of 1. Any later one on the same
		// page reads 2 or more and gets only the duplicate error. The usage count above is
		// incremented before this check, so duplicates are still counted.
		Integer myId = (Integer)conversionContext.getProperty("EasyForums-ForumMacro", 1);
		if (myId > 1) {
			return "<div><b><em>" + i18nResolver_m.getText("net.syrolix.easy-forums.forum.duperror") + "</em></b></div>";
		}

		// Must be stored before rendering so that any later instance in the same conversion sees a
		// value above 1.
		conversionContext.setProperty("EasyForums-ForumMacro", myId+1);
		
		StringBuilder builder = new StringBuilder();
		ConfluenceUser user = AuthenticatedUserThreadLocal.get();
		Space space = spaceManager_m.getSpace(conversionContext.getSpaceKey());
		// Assumes the macro sits on a Page. Its id keys both the creator group and the moderator
		// lookups.
		Page page = (Page) conversionContext.getEntity();

		boolean renderTableOnly = appConfigSetting_m.getBoolean(ForumConstants.renderTablesOnly_m);
		int max = appConfigSetting_m.getLong(ForumConstants.maxTableItems_m).intValue();

		// Get creator group (if any) for this forum
		String topicCreators = (String) bandanaManager_m.getValue(
				ForumConstants.topicCreatorsContext_m, page.getIdAsString());

		// Check if the user has requested hidden content to be shown
		String showHiddenStr = null;
		// Anonymous users have no stored preference, so hidden content stays off for them.
		if (user != null) {
			showHiddenStr = (String) bandanaManager_m.getValue(ForumConstants.showHiddenContext_m,
					user.getKey().getStringValue());
		}
		// Only the exact string "true" turns hidden content on.
		showHiddenContent_m = showHiddenStr != null && showHiddenStr.equals("true");

		isUserAdministrator_m = confluenceUtilities_m.isUserAdministrator(user, conversionContext.getSpaceKey());
		isUserModerator_m = forumUtilities_m.isUserModerator(user, page.getIdAsString());

		// Check if the plugin is correctly licensed
		if (licenseCheck_m.isLicenseOK()) {
			// Sortable list of the topics in this forum
			SortedArrayList<HtmlTableEntry> topics = new SortedArrayList<HtmlTableEntry>();
			// Must be set before createListOfTopics, because addTopicToTable reads it to force
			// topics read-only.
			forumStatus_m = forumDataService_m.getContentStatus(page.getIdAsString());

			// Administrators and moderators get the moderator settings control,
			// rendered as the first element on the page
			if (isUserAdministrator_m || isUserModerator_m) {
				// addEditModeratorsControl calls user.getKey(), so this branch needs a non-null
				// user.
				builder.append(addEditModeratorsControl(user, page.getIdAsString()));
			}

			// Render search box first
			if (!renderTableOnly) {
				String searchText = i18nResolver_m.getText("net.syrolix.easy-forums.forum.search");
				builder.append(forumUtilities_m.renderLiveSearchBox(searchText, conversionContext));
			}

			// If the forum is not readonly; add the ability for moderators, administrator or users
			// in a special group to create new topics. But also for users for whom none of the above applies,
			// if they have Create Content permission in this space, and edit permission for the parent page
			if (forumStatus_m != StatusType.Read_Only) {
				// When a creator group is set, only that group, moderators and administrators may
				// create topics. The space create and page edit permission route applies only when
				// no group is set.
				if (isUserModerator_m ||
						isUserAdministrator_m ||
						((topicCreators == null) &&
							permissionManager_m.hasCreatePermission(user, space, Page.class) &&
							permissionManager_m.hasPermission(user, Permission.EDIT, page)) ||
						(topicCreators != null) &&
							confluenceUtilities_m.isUserInGroup(user, topicCreators)) {
					String createText = i18nResolver_m.getText("net.syrolix.easy-forums.forum.new");
					builder.append(forumUtilities_m.addCreateNewButton(
							createText, "easy-forums-topic-blueprint", conversionContext, false));
				}
			}

			Map<String, Object> context = MacroUtils.defaultVelocityContext();
			List<List<String>> data = new ArrayList<List<String>>();
			context.put("tableHeadings",addColumnHeadings());
			context.put("isAdmin",isUserAdministrator_m || isUserModerator_m);
			context.put("version",licenseCheck_m.getPluginVersion());
			context.put("class","ef-forum-heading");

			// Add list of forum topics to above velocity table
			// I.e. create a list on all sub-pages/topics in this forum
			createListOfTopics(page, topics, user);

			// Add the sorted rows to the table as specified
			// Move these table rows to the velocity template object
			int count = 0;
			// Rows arrive already sorted, and only the first max rows are kept. Because the check
			// comes after the add, at least one row is kept even when max is 0 or less.
			for (HtmlTableEntry entry : topics) {
				logger_m.info(entry.row_m.toString());
				data.add((List<String>) entry.row_m);
				if (++count >= max) {
					break;
				}
			}
			context.put("tableData",data);
			builder.append(velocityHelperService_m.getRenderedTemplate(
					"templates/easy-forums/forum-macro.vm",context));
		} else {
			builder.append("<p><h3>");
			builder.append(i18nResolver_m.getText("net.syrolix.easy-forums.unlicensed"));
			builder.append("</h3></p>");
		}

		// The first, fifth and sixth flags are true only for users who are neither administrator
		// nor moderator.
		builder.append(forumUtilities_m.hidePageElements(
				((!isUserAdministrator_m) && (!isUserModerator_m) ? true : false),
				true,
				false,
				true,
				((!isUserAdministrator_m) && (!isUserModerator_m) ? true : false),
				((!isUserAdministrator_m) && (!isUserModerator_m) ? true : false)));

		return builder.toString();
	}

	/**
	 * Headings follow enum order and skip invisible columns. addDataToRow uses the same order and
	 * filter, so cells line up with headings.
	 */
	private List<TableColumnHeadings> addColumnHeadings() {
		
		List<TableColumnHeadings> headers = new ArrayList<TableColumnHeadings>();
		
		ForumMap forumMap = forumListener_m.getForumMap();
		for (ForumConstants.ForumColumns column : ForumConstants.ForumColumns.values()) {
			ColumnAttributes attr = forumMap.get(column);
			if (attr.isVisible()) {
				// The displayed heading carries a tooltip and an info icon. The second argument
				// keeps the plain column name.
				if (column == ForumColumns.SUBSCRIBE) {
					String baseUrl = settingsManager_m.getGlobalSettings().getBaseUrl();
					String infoUrl = baseUrl + "/download/resources/net.syrolix.easy-forums:easy-forums-resources/images/info.jpg";
					String title = i18nResolver_m.getText("net.syrolix.easy-forums.forum.subscribe");
					String name = "<abbr title=\"" + title + "\">";
					name += attr.Name() +
							"&nbsp;&nbsp;" +
							"<img src=\"" + infoUrl +
							"\" style=\"padding-top:2px\" align=\"top\" width=\"15\" height=\"15\"></abbr>";
					headers.add(new TableColumnHeadings(name,attr.Name()));
				} else {
					headers.add(new TableColumnHeadings(attr.Name(),attr.Name()));
				}
			}
		}
		return headers;
	}

	public BodyType getBodyType() {
		return BodyType.NONE;
	}

	public OutputType getOutputType() {
		return OutputType.BLOCK;
	}

	private void createListOfTopics(
			Page parent,
			SortedArrayList<HtmlTableEntry> table,
			ConfluenceUser user) {

		// Process all child pages of current forum and include them as topics
		List<Page> topics = parent.getChildren();

		// Must be set before any addDataToRow call, which unboxes it.
		showAvatars_m = appConfigSetting_m.getBoolean(ForumConstants.showAvatar_m);
		String sortColumn = appConfigSetting_m.getString(ForumConstants.defaultSortColumn_m);

		// Decide how to sort the table
		sortColumn_m = ForumColumns.LAST_POST;
		if (sortColumn.toUpperCase().equals(ForumColumns.NAME.name())) {
			sortColumn_m = ForumColumns.NAME;
		} else if (sortColumn.toUpperCase().equals(ForumColumns.STATUS.name())) {
			sortColumn_m = ForumColumns.STATUS;
		}

		// With no children, one row of empty cells is added. If children exist but none is a
		// visible topic, the table stays empty.
		if (topics.size() == 0) {
			// I.e. this is a forum with no topics (yet)
			HtmlTableEntry entry = new HtmlTableEntry();

			// Add a dummy row to the table for this forum, a null row
			entry.row_m = addDataToRow(null,null);
			entry.id_m = "0";
			table.insertSorted(entry);
		} else {
			for (Page page : topics) {
				if (ForumConstants.isPageTopic(page)) {
					addTopicToTable(page, table, user);
				}
			}
		}
	}

	private void addTopicToTable(Page topic,
								 SortedArrayList<HtmlTableEntry> table,
								 ConfluenceUser user) {

		Map<ForumColumns, String> data = new EnumMap<ForumColumns, String>(ForumConstants.ForumColumns.class);
		Map<ForumColumns, String> avatar = new EnumMap<ForumColumns, String>(ForumConstants.ForumColumns.class);
		String anonymous = i18nResolver_m.getText("net.syrolix.easy-forums.forum.anonymous");
		List<Comment> comments = topic.getComments();
		int statusId = forumDataService_m.getContentStatus(topic.getIdAsString());
		boolean statusOverridden = false;
		HtmlTableEntry entry = new HtmlTableEntry();
		boolean sortAscending = false;

		logger_m.info("Processing " + topic.getTitle() + " Status: " + statusId);
		logger_m.info("admin: " + isUserAdministrator_m.toString() +
				" moderator: " + isUserModerator_m.toString() +
				" hidden: " + showHiddenContent_m.toString());

		// We should not add hidden topics to the table (unless user has asked us to do so)
		if (statusId == StatusType.Hidden) {
			// Hidden topics appear only to administrators or moderators who have turned on hidden
			// content.
			if ((isUserAdministrator_m || isUserModerator_m) && showHiddenContent_m) {
				// Allow this to continue
			} else {
				logger_m.info("This topic is hidden - skipping");
				return;
			}
		}

		// Normally we set the topic as readonly if the forum is readonly
		// We can then override topics manually, i.e. if we have topic as readonly,
		// we do not change it, we treat it as an override
		if (statusId != StatusType.Read_Only && forumStatus_m == StatusType.Read_Only) {
			// Status on topic as such not being readonly - default is overwritten by readonly forum setting
			statusId = StatusType.Read_Only;
			// A read-only forum forces non-read-only topics to read-only and marks them as
			// overridden. Topics that are already read-only keep their own status and are not
			// marked.
			statusOverridden = true;
		}

		if (permissionManager_m.hasPermission(user, Permission.VIEW, topic)) {
			// Check the last post in this topic (page) to see who posted last here,
			// and when it was posted
			Long ceoId = (Long)bandanaManager_m.getValue(ForumConstants.bandanaContext_m, topic.getIdAsString());
			// Sort key used when no last post is recorded or its content no longer exists.
			entry.id_m = "0";
			// Without these defaults, string concatenation in addDataToRow would render the text
			// "null" for a topic with no recorded last post.
			data.put(ForumColumns.LAST_POST,"");		//Just add these columns to avoid null pointers
			data.put(ForumColumns.BY_USER,"");			//if they don't exist further down below
			avatar.put(ForumColumns.BY_USER, "");
			// The stored id may refer to either a page or a comment, so the page lookup is tried
			// first.
			if (ceoId != null) {
				ContentEntityObject ceo = pageManager_m.getPage(ceoId);
				if (ceo == null) {
					ceo = commentManager_m.getComment(ceoId);
				}
				if (ceo != null) {
					Date lastModDate = ceo.getLastModificationDate();
					data.put(ForumColumns.LAST_POST,ForumConstants.dateFormat_m.format(lastModDate));
					try {
						// A missing last modifier shows the anonymous label.
						data.put(ForumColumns.BY_USER, ceo.getLastModifier().getFullName());
					} catch (Exception e) {
						data.put(ForumColumns.BY_USER, anonymous);
					}
					avatar.put(ForumColumns.BY_USER, confluenceUtilities_m.getImageUrlString(
							ceo.getLastModifier(),
							i18nResolver_m.getText("net.syrolix.easy-forums.forum.anonymous")) + "  ");

					// We use this for when the user wish to sort by date
					entry.id_m = ForumConstants.sortFormat_m.format(lastModDate);
				}
			}

			// Now the number of times this page has been viewed
			Long pageViews = (Long)bandanaManager_m.getValue(ForumConstants.pageViewContext_m, topic.getIdAsString());
			// A topic with no recorded view count shows 0.
			if (pageViews != null) {
				data.put(ForumColumns.NUM_VIEWS,pageViews.toString());
			} else {
				data.put(ForumColumns.NUM_VIEWS,"0");
			}

			// Now the data/cells for this topic/row
			data.put(ForumColumns.STATUS,forumUtilities_m.getStatusLink(
					topic,
					statusId,
					statusOverridden,
					isUserModerator_m || isUserAdministrator_m));
			data.put(ForumColumns.NAME,confluenceUtilities_m.getHtmlLink(topic));
			data.put(ForumColumns.CREATED_ON,ForumConstants.dateFormat_m.format(topic.getCreationDate()));
			// Counts every comment on the topic.
			data.put(ForumColumns.NUM_REPLIES, Integer.toString(comments.size()));
			data.put(ForumColumns.SUBSCRIBE, forumUtilities_m.getWatchLink(topic, user));
			avatar.put(ForumColumns.AUTHOR, confluenceUtilities_m.getImageUrlString(
					topic.getCreator(),
					i18nResolver_m.getText("net.syrolix.easy-forums.forum.anonymous")) + "  ");

			try {							// The topic may have no creator
				data.put(ForumColumns.AUTHOR, topic.getCreator().getFullName());
			} catch (NullPointerException e) {
				data.put(ForumColumns.AUTHOR, anonymous);
			}

			entry.row_m = addDataToRow(data,avatar);

			// If we sort by e.g. name, or by status, add this info to entry for sorting, to be passed on
			if (sortColumn_m == ForumConstants.ForumColumns.NAME) {
				entry.id_m = topic.getTitle();
				sortAscending = true;
			} else if (sortColumn_m == ForumConstants.ForumColumns.STATUS) {
				entry.id_m = statusType_m.getValue(statusId);
				sortAscending = true;
			}

			logger_m.info("Inserting into table: " + entry.row_m);
			logger_m.info("Inserting into table: " + entry.id_m);
			table.insertSorted(entry,sortAscending);
			logger_m.info("Inserted OK");
		} // If user has permission to this page
		else {
			logger_m.info("User does not have View permissions to this page " + topic.getTitle());
		}

		logger_m.info("Finished");
	}


	/**
	 * Builds one cell per visible column, in enum order. Avatar markup is prepended for AUTHOR and
	 * BY_USER when avatars are on. A null data map yields empty cells.
	 */
	private List<String> addDataToRow(Map<ForumColumns, String> data, Map<ForumColumns, String> avatar) {

		List<String> row = new ArrayList<String>();
		ForumMap forumMap = forumListener_m.getForumMap();

		for (ForumColumns column : ForumColumns.values()) {
			ColumnAttributes attr = forumMap.get(column);
			if (attr.isVisible()) {
				String cell = "";
				if (((column == ForumColumns.AUTHOR) || (column == ForumColumns.BY_USER))
						&& showAvatars_m && (avatar != null)) {
					cell = avatar.get(column);
				}
				if (data != null) {
					cell += data.get(column);
				}
				row.add(cell);
			}
		}
		return row;
	}

	private String addEditModeratorsControl(ConfluenceUser user, String pageId) {

		Map<String, Object> context = MacroUtils.defaultVelocityContext();

		// Key of the current user, used for the "Show hidden objects" setting
		String userKey = user.getKey().getStringValue();

		// Add a dropdown box for the usergroups on the server,
		// so the creator of this page can set the creator group for this forum
		List<Group> groups = userAccessor_m.getGroupsAsList();
		// A null group list is treated as empty.
		if (groups == null) {
			groups = new ArrayList<>();
		}

		// Check the current user creator group for this forum
		String currentGroup = (String)bandanaManager_m.getValue(ForumConstants.topicCreatorsContext_m, pageId);
		// An empty string stands for no creator group.
		if (currentGroup == null) {
			currentGroup = "";
		}

		int max = appConfigSetting_m.getLong(ForumConstants.maxForumModerators_m).intValue();

		// Check if we have any moderator for this page/topic
		BandanaContext modContext = new ConfluenceBandanaContext(ForumConstants.moderatorContentPrefix_m + pageId);
		// Moderators are stored as user keys under a per-page context, one key per moderator.
		List<String> modKeys = (List<String>) bandanaManager_m.getKeys(modContext);

		List<ConfluenceUser> moderators = new ArrayList<ConfluenceUser>();
		for (String modKey : modKeys) {
			moderators.add(userAccessor_m.getUserByKey(new UserKey(modKey)));
		}
		
		context.put("userKey",userKey);
		// The raw stored string, which is null if the user never set the preference.
		context.put("checked",(String)bandanaManager_m.getValue(ForumConstants.showHiddenContext_m, userKey));
		context.put("currentGroup",currentGroup);
		context.put("allGroups",groups);
		// True once the moderator count reaches the configured limit. For example, with max 5 and
		// 5 moderators this is true.
		context.put("maxLimit",moderators.size() >= max);
		context.put("moderators",moderators);

		return velocityHelperService_m.getRenderedTemplate(
				"templates/easy-forums/forum-settings.vm",context);
	}

}
