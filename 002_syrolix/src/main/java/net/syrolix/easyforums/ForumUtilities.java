/*
 * Builds the HTML for a forum plugin's index tables and page widgets from Confluence pages,
 * comments, watches, permissions and plugin settings. The forum home lists the child pages of a
 * parent that count as forums, and each forum lists its child pages that count as topics. Each row
 * is built from a per-column map of cell text, then flattened in enum order, keeping only the
 * columns marked visible in a lazily built column map. The heading methods walk the same enum
 * order and visibility, so headings and cells line up. Rows go into a sorted list keyed by a date,
 * title or status string, and only the first max rows are returned.
 */
package net.syrolix.easyforums;

import com.atlassian.confluence.content.render.xhtml.ConversionContext;
import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.mail.notification.Notification;
import com.atlassian.confluence.mail.notification.NotificationManager;
import com.atlassian.confluence.pages.Comment;
import com.atlassian.confluence.pages.CommentManager;
import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.pages.PageManager;
import com.atlassian.confluence.pages.templates.PageTemplate;
import com.atlassian.confluence.pages.templates.PageTemplateManager;
import com.atlassian.confluence.plugin.services.VelocityHelperService;
import com.atlassian.confluence.renderer.radeox.macros.MacroUtils;
import com.atlassian.confluence.security.Permission;
import com.atlassian.confluence.security.PermissionManager;
import com.atlassian.confluence.setup.settings.GlobalSettingsManager;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.confluence.user.UserAccessor;
import com.atlassian.confluence.util.HtmlUtil;
import com.atlassian.confluence.xhtml.api.XhtmlContent;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.message.I18nResolver;
import com.atlassian.sal.api.user.UserKey;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import javax.inject.Inject;
import javax.inject.Named;

import net.syrolix.common.AppConfigSettings;
import net.syrolix.common.ConfluenceUtilities;
import net.syrolix.common.HtmlTableEntry;
import net.syrolix.common.MapUtil;
import net.syrolix.common.SortedArrayList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A single injected component; the column maps it builds on first use are kept in its fields and
 * shared by every later call.
 */
@Named
public class ForumUtilities
{
	private final PageManager                pageManager_m;
	private final CommentManager             commentManager_m;
	private final UserAccessor               userAccessor_m;
	/**
	 * Turns a numeric status id into its display text; used for status cells and for status sort
	 * keys.
	 */
	private final StatusType                 statusType_m;
	private final GlobalSettingsManager      settingsManager_m;
	/**
	 * Stores the plugin settings read here: column visibility flags, sidebar and avatar switches,
	 * sort column, forum template name and moderator limit.
	 */
	private final AppConfigSettings          appConfigSetting_m;
	private final ForumDataService           forumDataService_m;
	private final NotificationManager        notificationManager_m;
	private final I18nResolver               i18nResolver_m;
	private final XhtmlContent               xhtmlContent_m;
	private final PageTemplateManager        pageTemplateManager_m;
	private final PermissionManager          permissionManager_m;
	private final ConfluenceUtilities        confluenceUtilities_m;
	private final VelocityHelperService      velocityHelperService_m;
	private final Logger                     logger_m = LoggerFactory.getLogger( ForumUtilities.class );

	/**
	 * Heading text and current visibility of one table column. It is an inner class, so every
	 * instance belongs to the ForumUtilities that made it.
	 */
	public class ColumnAttributes
	{
		private String Name_m;
		private Boolean Visible_m;

		ColumnAttributes( String Name, Boolean Visible )
		{
			this.Name_m = Name;
			this.Visible_m = Visible;
		}

		public String Name()
		{
			return Name_m;
		}

		public Boolean isVisible()
		{
			return Visible_m;
		}

		public void setVisible( Boolean visible )
		{
			this.Visible_m = visible;
		}
	}

	/**
	 * One ColumnAttributes per summary column for the forum home table, keyed by enum constant.
	 */
	public class SummaryMap extends HashMap< ForumConstants.SummaryColumns, ColumnAttributes > {}

	/**
	 * Stays null until getSummaryMap first runs; after that the same map is returned and updated
	 * in place.
	 */
	private SummaryMap summaryHeadings_m = null;

	public SummaryMap getSummaryMap()
	{
		// The first call registers and reads a setting for every summary column; later calls reuse
		// the cached map and do not reread the settings.
		if (summaryHeadings_m == null)
				summaryHeadings_m = createSummaryMap();
		return summaryHeadings_m;
	}

	/**
	 * One ColumnAttributes per forum column for the table of topics inside a forum, keyed by enum
	 * constant.
	 */
	public class ForumMap extends HashMap< ForumConstants.ForumColumns, ColumnAttributes > {}

	private ForumMap forumHeadings_m = null;

	public ForumMap getForumMap()
	{
		// Built on first use, like the summary map, so the settings are read only once per
		// instance.
		if (forumHeadings_m == null)
				forumHeadings_m = createForumMap();
		return forumHeadings_m;
	}

	@Inject
	public ForumUtilities( @ComponentImport UserAccessor userAccessor,
	                       @ComponentImport PageManager pageManager,
	                       @ComponentImport CommentManager commentManager,
	                       @ComponentImport NotificationManager notificationManager,
	                       @ComponentImport I18nResolver i18nResolver,
	                       @ComponentImport XhtmlContent xhtmlContent,
	                       @ComponentImport GlobalSettingsManager settingsManager,
	                       @ComponentImport PageTemplateManager pageTemplateManager,
	                       @ComponentImport PermissionManager permissionManager,
	                       @ComponentImport VelocityHelperService velocityHelperService,
	                       AppConfigSettings appConfigSetting,
	                       ForumDataService forumDataService,
	                       StatusType statusType,
	                       ConfluenceUtilities confluenceUtilities )
	{
		this.userAccessor_m           = userAccessor;
		this.notificationManager_m    = notificationManager;
		this.forumDataService_m       = forumDataService;
		this.i18nResolver_m           = i18nResolver;
		this.xhtmlContent_m           = xhtmlContent;
		this.pageTemplateManager_m    = pageTemplateManager;
		this.appConfigSetting_m       = appConfigSetting;
		this.confluenceUtilities_m    = confluenceUtilities;
		this.settingsManager_m        = settingsManager;
		this.permissionManager_m      = permissionManager;
		this.statusType_m             = statusType;
		this.pageManager_m            = pageManager;
		this.commentManager_m         = commentManager;
		this.velocityHelperService_m  = velocityHelperService;
	}

	/* Build the summary column map, registering a visibility setting for each column */
	private SummaryMap createSummaryMap()
	{
		SummaryMap myMap = new SummaryMap();

		// Fills an entry for every enum constant, so later lookups by any SummaryColumns value
		// find an attribute.
		for (ForumConstants.SummaryColumns col : ForumConstants.SummaryColumns.values())
		{
			String colName = col.name();
			// Registers the column's setting with true as its default before reading it, so the
			// read has a value to return. For NAME the key is "EF-Summary-NAME".
			appConfigSetting_m.addBoolean( "EF-Summary-" + colName, true );
			// The heading text comes from the message key built from the constant's name, and the
			// visibility from the setting just registered.
			myMap.put( col, new ColumnAttributes( i18nResolver_m.getText( "net.syrolix.easy-forums.summary.column." + colName ),
					                              appConfigSetting_m.getBoolean( "EF-Summary-" + colName ) ) );
		}
		return myMap;
	}

	/* Build the forum column map, registering a visibility setting for each column */
	private ForumMap createForumMap()
	{
		ForumMap myMap = new ForumMap();

		for (ForumConstants.ForumColumns col : ForumConstants.ForumColumns.values())
		{
			String colName = col.name();
			// Same pattern as the summary map with the "EF-Forum-" prefix, so one column name can
			// have separate settings in the two tables.
			appConfigSetting_m.addBoolean( "EF-Forum-" + colName, true );
			myMap.put( col, new ColumnAttributes( i18nResolver_m.getText( "net.syrolix.easy-forums.forum.column." + colName ),
					                              appConfigSetting_m.getBoolean( "EF-Forum-" + colName ) ) );
		}
		return myMap;
	}

	/**
	 * Changes a column's visibility both in the cached map, which the next rendering uses, and in
	 * the stored setting, which a fresh instance reads. The column must have an entry, which
	 * createForumMap gives to every constant.
	 */
	public void updateForumMap( ForumConstants.ForumColumns column, Boolean visible )
	{
		ForumMap forumMap = getForumMap();

		ColumnAttributes attr = forumMap.get( column );
		attr.setVisible( visible );
		// Stores the same object again; the change was already made in place by setVisible.
		forumMap.put( column, attr );

		appConfigSetting_m.setBoolean( "EF-Forum-" + column.name(), visible );
	}

	/**
	 * Summary-table counterpart of updateForumMap: it updates the cached attribute and the
	 * "EF-Summary-" setting together.
	 */
	public void updateSummaryMap( ForumConstants.SummaryColumns column, Boolean visible )
	{
		SummaryMap summaryMap = getSummaryMap();

		ColumnAttributes attr = summaryMap.get( column );
		attr.setVisible( visible );
		summaryMap.put( column, attr );

		appConfigSetting_m.setBoolean( "EF-Summary-" + column.name(), visible );
	}

	/* Render the watch link for a page */
	public String getWatchLink( Page page, ConfluenceUser user )
	{
	   try
		{
			// Counts every notification registered on the page, not only the current user's, for
			// the numWatches value.
			List<Notification> allWatches = notificationManager_m.getNotificationsByContent( page );
			String isWatching = notificationManager_m.isWatchingContent( user, page ) ? i18nResolver_m.getText( "net.syrolix.easy-forums.watching.yes" ) : i18nResolver_m.getText( "net.syrolix.easy-forums.watching.no" );

			Map< String, Object > context = MacroUtils.defaultVelocityContext();
			context.put( "isWatching", isWatching );
			context.put( "pageId", page.getIdAsString() );
			// With a null user this call throws if nothing before it has, and the catch below then
			// gives the anonymous text.
			context.put( "userKey", user.getKey() );
			context.put( "numWatches", allWatches.size() );

			return velocityHelperService_m.getRenderedTemplate( "/templates/easy-forums/watch-link.vm", context );
		}
		catch( Exception e )
		{
			// Any failure while collecting the data or rendering the template returns the
			// localized anonymous text instead of a widget.
			return i18nResolver_m.getText( "net.syrolix.easy-forums.watching.anonymous" );
		}
	}

	/* Return true if this user is a moderator of this forum */
	public boolean isUserModerator( ConfluenceUser user, String pageId )
	{
		try
		{
			// The forum lookup runs before the group check, so an exception from it yields false
			// even for a member of the group.
			boolean forumModerator = forumDataService_m.isForumModerator( pageId, user.getKey().getStringValue() );
			return confluenceUtilities_m.isUserInGroup( user, ForumConstants.moderatorGroupName_m ) || forumModerator;
		}
		catch( Exception e )
		{
			return false;  // User is anonymous or unknown
		}
	}

	/**
	 * Renders a two-column block with the prompt heading on the left and a Confluence livesearch
	 * macro on the right, limited to comments and pages of the current space.
	 */
	public String renderLiveSearchBox( String searchPrompt, ConversionContext conversionContext )
	{
		// Storage-format markup; searchPrompt is inserted as given, so it may carry its own
		// markup, and the space key comes from the rendering context.
		String text = "<div class=\"columnLayout two-equal\" data-layout=\"two-equal\">" +
			          "  <div class=\"cell normal\" data-type=\"normal\">" +
			          "    <div class=\"innerCell ef-no-scrollbars\">" +
			          "      <h2  class=\"ef-text-right\">" + searchPrompt +
			          "      </h2>" +
			          "    </div>" +
			          "  </div>" +
			          "  <div class=\"cell normal\" data-type=\"normal\">" +
			          "    <div id=\"ef-search-macro\" class=\"innerCell\">" +
			          "      <ac:structured-macro ac:name=\"livesearch\" ac:schema-version=\"1\">" +
			          "        <ac:parameter ac:name=\"additional\">none</ac:parameter>" +
			          "        <ac:parameter ac:name=\"type\">comment</ac:parameter>" +
			          "        <ac:parameter ac:name=\"type\">page</ac:parameter>" +
			          "        <ac:parameter ac:name=\"spaceKey\"><ri:space ri:space-key=\"" + conversionContext.getSpaceKey() + "\" /></ac:parameter>" +
			          "      </ac:structured-macro>" +
			          "    </div>" +
			          "  </div>" +
			          "</div>";

		try
		{
			// Converting storage format to view format expands the livesearch macro into its
			// rendered HTML.
			return xhtmlContent_m.convertStorageToView( text, conversionContext );
		}
		catch( Exception e )
		{
			logger_m.error( ConfluenceUtilities.getStackTrace( e ) );
			// On failure the stack trace is logged and an inline error string is returned, so the
			// page still renders.
			return "ERROR: " + e.toString();
		}
	}

	/**
	 * Same layout as renderLiveSearchBox, but the right cell holds a plain text input with id
	 * easy-forums-search instead of a macro.
	 */
	public String renderPageTreeSearchBox( String searchPrompt, ConversionContext conversionContext )
	{
		String text = "<div class=\"columnLayout two-equal\" data-layout=\"two-equal\">" +
		              "  <div class=\"cell normal\" data-type=\"normal\">" +
		              "    <div class=\"innerCell ef-no-scrollbars\">" +
		              "      <h2  class=\"ef-text-right\">" + searchPrompt +
		              "      </h2>" +
		              "    </div>" +
		              "  </div>" +
		              "  <div class=\"cell normal\" data-type=\"normal\">" +
			          "    <div class=\"innerCell\">" +
			          "      <input class=\"aui text easy-forums-search\" type=\"text\" id=\"easy-forums-search\"/>" +
			          "    </div>" +
		              "  </div>" +
		              "</div>";

		try
		{
			return xhtmlContent_m.convertStorageToView( text, conversionContext );
		}
		catch( Exception e )
		{
			logger_m.error( ConfluenceUtilities.getStackTrace( e ) );
			return "ERROR: " + e.toString();
		}
	}

	/* Hide parts of Confluence pages */
	public String hidePageElements( boolean hideEditButton, boolean hideComments, boolean readOnlyComments, boolean hideLabels, boolean hideActionMenu, boolean hidePageMetadata )
	{
		boolean showSidebar;
		try
		{
			// If the setting cannot be read, showSidebar becomes false and the template is told to
			// hide the sidebar.
			showSidebar = appConfigSetting_m.getBoolean( ForumConstants.showSidebar_m );
		}
		catch( Exception e )
		{
			showSidebar = false;
		}

		Map<String, Object> context = MacroUtils.defaultVelocityContext();
		// The setting says show while the template expects hide, so the value is inverted here.
		context.put( "hideSidebar", !showSidebar );
		context.put( "hideEditButton", hideEditButton );
		context.put( "hideActionMenu", hideActionMenu );
		context.put( "hideComments", hideComments );
		context.put( "readOnlyComments", readOnlyComments );
		context.put( "hidePageMetadata", hidePageMetadata );
		context.put( "hideLabels", hideLabels );
		return velocityHelperService_m.getRenderedTemplate( "templates/easy-forums/hide-elements-style.vm", context );
	}

	/* Render the forum moderators */
	public String renderForumModerators( String pageId )
	{
		Collection<String> userKeys = forumDataService_m.getForumModerators( pageId );
		Long max = appConfigSetting_m.getLong( ForumConstants.maxForumModerators_m );
		// @key and @name are placeholders filled per user below; the delete tooltip text is
		// resolved once for all labels.
		String template = "<span class=\"aui-label aui-label-closeable\" key=\"@key\">" +
		                  "@name\n" +
		                  "<span tabindex=\"0\" title=\"" + i18nResolver_m.getText( "net.syrolix.easy-forums.delete" ) + "\" class=\"aui-icon aui-icon-close ef-remove-moderator\" data-key=\"@key\" >" +
		                  "</span>\n" +
		                  "</span>";

		StringBuilder builder = new StringBuilder();

		for( String userKey : userKeys )
		{
			ConfluenceUser user = userAccessor_m.getUserByKey( new UserKey( userKey ) );
			// Keys whose user no longer resolves get no label, though they still count toward the
			// limit check below.
			if( user == null ) continue;  // The account is gone
			String html = template.replace( "@key", userKey );
			// Only the display name is HTML-encoded; the key is inserted as it is stored.
			html = html.replace( "@name", HtmlUtil.htmlEncode( user.getFullName() ) );
			builder.append( html );
		}

		// The limit uses the number of stored keys, not the number of labels drawn. With a maximum
		// of 3 and three keys, one of them for a deleted user, two labels and the notice are
		// shown.
		if( userKeys.size() >= max )
		{
			builder.append( "<i>" );
			builder.append( i18nResolver_m.getText( "net.syrolix.easy-forums.forum.max.configured" ) );
			builder.append( "</i>" );
		}

		return builder.toString();
	}

	/* Add a Create New Button */
	public String addCreateNewButton( String buttonName, String templateName, ConversionContext conversionContext, boolean forForum )
	{
		StringBuilder builder = new StringBuilder();
		// Names the global template to use for new forums; the value "EasyForums-Forum" means use
		// the plugin's blueprint.
		String customTemplate = appConfigSetting_m.getString( ForumConstants.forumTemplate_m );

		builder.append( "<ac:structured-macro ac:name=\"create-from-template\">\n" );

		builder.append( "<ac:parameter ac:name=\"buttonLabel\">" );
		builder.append( buttonName );
		builder.append( "</ac:parameter>\n" );

		// Objects.equals copes with a null setting without throwing. Buttons that are not for a
		// forum always take the blueprint branch.
		if( forForum && !Objects.equals( customTemplate, "EasyForums-Forum" ) )
		{
			PageTemplate pageTemplate = pageTemplateManager_m.getGlobalPageTemplate( customTemplate );

			if( pageTemplate == null )
			{
				// Returns before any markup is rendered, so a wrong template name shows as an
				// error string in place of the button.
				return "ERROR: Global template " + customTemplate + " not found";
			}

			builder.append( "<ac:parameter ac:name=\"templateName\">" );
			builder.append( customTemplate );
			builder.append( "</ac:parameter>\n" );
			builder.append( "<ac:parameter ac:name=\"templateId\">" );
			// The macro receives both the template's name and its numeric id.
			builder.append( pageTemplate.getId() );
			builder.append( "</ac:parameter>\n" );
		}
		else
		{
			// Blueprint keys are the plugin key plus the given name; templateName "x" gives
			// "net.syrolix.easy-forums:x" for both parameters.
			builder.append( "<ac:parameter ac:name=\"blueprintModuleCompleteKey\">net.syrolix.easy-forums:");
			builder.append( templateName );
			builder.append( "</ac:parameter>\n" );
			builder.append( "<ac:parameter ac:name=\"templateName\">net.syrolix.easy-forums:");
			builder.append( templateName );
			builder.append( "</ac:parameter>\n" );
		}

		builder.append( "</ac:structured-macro>\n" );

		try
		{
			return xhtmlContent_m.convertStorageToView( builder.toString(), conversionContext );
		}
		catch( Exception e )
		{
			// Unlike the search box methods, only the exception text is logged here, not the stack
			// trace.
			logger_m.error( e.toString() );
			return "ERROR: " + e.getMessage();
		}
	}

	/* Create the Forum Home Table column heading */
	public List< TableColumnHeadings > addForumHomeColumnHeadings()
	{
		List< TableColumnHeadings > headers = new ArrayList<>();
		SummaryMap summaryMap = getSummaryMap();

		for (ForumConstants.SummaryColumns column : ForumConstants.SummaryColumns.values())
		{
			ColumnAttributes attr = summaryMap.get( column );
			// Guards a missing entry, though createSummaryMap puts one for every constant.
			if( attr != null )
			{
				if (attr.isVisible())
				{
					if( column == ForumConstants.SummaryColumns.SUBSCRIBE )
					{
						// The info icon URL is made absolute from the configured base URL, so it
						// loads from whatever page shows the table.
						String baseUrl = settingsManager_m.getGlobalSettings().getBaseUrl();
						String infoUrl = baseUrl + "/download/resources/net.syrolix.easy-forums:easy-forums-resources/images/info.png";
						// The SUBSCRIBE heading wraps the name and an info icon in an abbr whose
						// tooltip explains subscribing; the plain name goes in as the second
						// argument.
						String name = "<abbr title=\"" + i18nResolver_m.getText( "net.syrolix.easy-forums.summary.subscribe" ) + "\">" + attr.Name() +
									   "&nbsp;&nbsp;<img src=\"" + infoUrl + "\" style=\"padding-top:2px\" align=\"top\" width=\"15\" height=\"15\">" + "</abbr>";
						headers.add(new TableColumnHeadings( name, attr.Name() ));
					}
					else
						headers.add(new TableColumnHeadings( attr.Name(), attr.Name() ));
				}
			}
		}

		return headers;
	}

	/* Create List of forums for Forum Home */
	public List< List< String > > createListOfForums( Page parent, ConfluenceUser user, boolean isUserAdmin, boolean isUserModerator, Long max, boolean showHidden )
	{
		List< List< String > > data = new ArrayList<>();
		SortedArrayList< HtmlTableEntry > table = new SortedArrayList<>();

		List< Page > forums = parent.getChildren();

		for( Page page : forums )
		{
			logger_m.debug( "Found child page: {}", page.getTitle() );

			if( ForumConstants.isPageForum( page ) )
			{
				addForumToTable( page, table, user, isUserAdmin, isUserModerator, showHidden );
			}
		}
		int count = 0;
		for( HtmlTableEntry entry : table )
		{
			// Raw cast, because the table is declared with a raw HtmlTableEntry; addForumToTable
			// always stores a List of String in row_m.
			data.add((List<String>) entry.row_m);
			count++;
			// The limit is checked after adding, so max 10 with 25 forums gives the first 10 rows
			// in sort order.
			if( count >= max ) break;
		}

		return data;
	}

	/* Add a forum to the table */
	private void addForumToTable( Page forum, SortedArrayList< HtmlTableEntry > table, ConfluenceUser user, boolean isUserAdmin, boolean isUserModerator, boolean showHidden )
	{
		Map<ForumConstants.SummaryColumns, String> data = new EnumMap<>( ForumConstants.SummaryColumns.class );
		Map<ForumConstants.SummaryColumns, String> avatar = new EnumMap<>( ForumConstants.SummaryColumns.class );
		HtmlTableEntry< String, List< String > > entry = new HtmlTableEntry<>(  );

		List< Page > topics = forum.getChildren();
		int numTopics = 0;
		int numPosts = 0;
		Integer statusId = forumDataService_m.getContentStatus( forum.getIdAsString() );
		String anonymous = i18nResolver_m.getText( "net.syrolix.easy-forums.forum.anonymous" );
		boolean showAvatars = appConfigSetting_m.getBoolean( ForumConstants.showAvatar_m );
		String sort = appConfigSetting_m.getString( ForumConstants.defaultSortColumn_m );
		// The last post date is the sort key unless the setting names the name or status column.
		ForumConstants.SummaryColumns sortColumn = ForumConstants.SummaryColumns.LAST_POST;

		// The setting is matched against ForumColumns names and mapped to the summary column with
		// the same meaning; the match is case-insensitive because the setting is upper-cased.
		if( sort.toUpperCase().equals( ForumConstants.ForumColumns.NAME.name() ) ) sortColumn = ForumConstants.SummaryColumns.NAME;
		else
		if( sort.toUpperCase().equals( ForumConstants.ForumColumns.STATUS.name() ) ) sortColumn = ForumConstants.SummaryColumns.STATUS;

		logger_m.info( "Processing " + forum.getTitle() );
		logger_m.info( "Hidden value {} and page status value {}", StatusType.Hidden, statusId );

		// Don't show the forum if it's hidden
		if( statusId != null )
			if( statusId.intValue() == StatusType.Hidden && !showHidden )
			{
				logger_m.info( "This forum is hidden - skipping" );
				return;
			}

		if( permissionManager_m.hasPermission( user, Permission.VIEW, forum ) )
		{
			for (Page topic : topics)
			{
				if( ForumConstants.isPageTopic( topic ) )
				{
					List< Comment > comments = topic.getComments();
					// Each topic counts as one post plus one per comment: a topic with 3 comments
					// adds 4 posts. Child pages that are not topics add nothing.
					numPosts += comments.size() + 1;
					numTopics++;
				}
			}

			// Empty defaults keep the cells defined when the forum has no recorded last update or
			// it cannot be loaded.
			data.put( ForumConstants.SummaryColumns.LAST_POST, "" );
			data.put( ForumConstants.SummaryColumns.BY_USER, "" );
			avatar.put( ForumConstants.SummaryColumns.BY_USER, "" );
			// "0" is the sort key when no last-update date is found.
			entry.id_m = "0";

			// The stored id may point at a page or a comment, so both managers are tried in turn.
			Long ceoId = forumDataService_m.getLastUpdateId( forum.getIdAsString() );
			if( ceoId != null )
			{
				ContentEntityObject ceo = pageManager_m.getById( ceoId );
				if( ceo == null ) ceo = commentManager_m.getComment( ceoId );

				if( ceo != null )
				{
					Date lastModDate = ceo.getLastModificationDate();
					data.put( ForumConstants.SummaryColumns.LAST_POST, ForumConstants.dateFormat_m.format( lastModDate ) );
					try
					{
						// An exception here, for example no last modifier, shows the localized
						// anonymous name.
						data.put( ForumConstants.SummaryColumns.BY_USER, HtmlUtil.htmlEncode( ceo.getLastModifier().getFullName() ) );
					}
					catch( Exception e )
					{
						data.put( ForumConstants.SummaryColumns.BY_USER, anonymous );
					}
					// Avatar markup is kept apart from the name so addForumDataToRow can put it in
					// front of the name only when avatars are on; the two trailing spaces separate
					// them.
					avatar.put( ForumConstants.SummaryColumns.BY_USER, confluenceUtilities_m.getImageUrlString( ceo.getLastModifier(), i18nResolver_m.getText( "net.syrolix.easy-forums.forum.anonymous" ) ) + "  " );
					// The date is formatted again with the sort format so that comparing the keys
					// as strings orders the rows by date.
					entry.id_m = ForumConstants.sortFormat_m.format(lastModDate);
				}
			}

			// Moderators and admins get a clickable status link; other users get plain status
			// text.
			data.put( ForumConstants.SummaryColumns.STATUS, getStatusLink( forum, statusId, false, isUserModerator || isUserAdmin ) );
			data.put( ForumConstants.SummaryColumns.NAME, confluenceUtilities_m.getHtmlLink(forum) );
			data.put( ForumConstants.SummaryColumns.NUM_TOPICS, Integer.toString(numTopics) );
			data.put( ForumConstants.SummaryColumns.NUM_POSTS, Integer.toString(numPosts) );
			data.put( ForumConstants.SummaryColumns.TOP_CONTRIBUTORS, getTopContributors(forum, showAvatars) );
			data.put( ForumConstants.SummaryColumns.SUBSCRIBE, getWatchLink( forum, user ) );

			entry.row_m = addForumDataToRow( data, avatar, showAvatars );
			// A name or status sort replaces the date key with the forum title or the status text.
			if( sortColumn == ForumConstants.SummaryColumns.NAME ) entry.id_m = forum.getTitle();
			else
			if( sortColumn == ForumConstants.SummaryColumns.STATUS ) entry.id_m = statusType_m.getValue( statusId );
			table.insertSorted( entry );
		}
		else
		{
			logger_m.info( "User does not have View permissions to this page {}", forum.getTitle() );
		}
	}

	/* Add a forum's data to a row in the table based on the visibility of each column */
	private List< String > addForumDataToRow( Map< ForumConstants.SummaryColumns, String > data,
	                                       Map< ForumConstants.SummaryColumns, String > avatar,
	                                       boolean showAvatars )
	{
		List< String > row = new ArrayList<>();
		SummaryMap summaryMap = getSummaryMap();

		for (ForumConstants.SummaryColumns column : ForumConstants.SummaryColumns.values())
		{
			ColumnAttributes attr = summaryMap.get( column );
			if (attr.isVisible())
			{
				String cell = "";

				if( column == ForumConstants.SummaryColumns.BY_USER && showAvatars && avatar != null )
				{
					// Starts the cell with the avatar; otherwise the cell starts empty.
					cell = avatar.get( column );
				}

				// With null data each visible cell stays "" or holds only the avatar.
				if( data != null ) cell += data.get( column );
				row.add( cell );
			}
		}

		return row;
	}

	/* Return the top contributors of this forum */
	private String getTopContributors( Page forum, boolean showAvatars )
	{
		StringBuilder builder = new StringBuilder();
		Map< ConfluenceUser, Integer > topContributors = new HashMap<>();
		Integer freq;

		for (Page topic : forum.getChildren())
		{
			ConfluenceUser creator = topic.getCreator();

			// Topics and comments with no creator are not counted.
			if( creator != null )
			{
				freq = topContributors.get( creator );
				topContributors.put( creator, freq == null ? 1 : freq + 1 );
			}

			for (Comment comment : topic.getComments())
			{
				creator = comment.getCreator();
				if( creator != null )
				{
				   freq = topContributors.get( creator );
				   topContributors.put( creator, freq == null ? 1 : freq + 1 );
				}
			}
		}

		int maxSize = 5;
		int count = 0;
		// false is passed as the order flag; the first entries in the returned map are the ones
		// shown.
		topContributors = MapUtil.sortByValue( topContributors, false );
		for( Map.Entry< ConfluenceUser, Integer > entry : topContributors.entrySet() )
		{
			// The separator goes before every entry but the first: two spaces between avatars, a
			// comma and space between names.
			if( count > 0 )
				if( showAvatars )
					builder.append("  ");
				else
					builder.append(", ");

			if( showAvatars )
			{
				builder.append( confluenceUtilities_m.getImageUrlString( entry.getKey(), i18nResolver_m.getText( "net.syrolix.easy-forums.forum.anonymous" ) ) );
			}
			else
			{
				builder.append( HtmlUtil.htmlEncode( entry.getKey().getFullName() ) );
			}
			// Stops after the fifth user; with 7 contributors only 5 appear, and with 3 all of
			// them do.
			if( ++count == maxSize ) break;
		}

		return builder.toString();
	}

	/* Create the Forum Table column headings */
	public List< TableColumnHeadings > addForumColumnHeadings()
	{
		List< TableColumnHeadings > headers = new ArrayList<>();
		ForumMap forumMap = getForumMap();

		for (ForumConstants.ForumColumns column : ForumConstants.ForumColumns.values())
		{
			ColumnAttributes attr = forumMap.get( column );
			// There is no null check here; createForumMap puts an entry for every constant.
			if (attr.isVisible())
			{
				if( column == ForumConstants.ForumColumns.SUBSCRIBE )
				{
					String baseUrl = settingsManager_m.getGlobalSettings().getBaseUrl();
					String infoUrl = baseUrl + "/download/resources/net.syrolix.easy-forums:easy-forums-resources/images/info.png";
					// The SUBSCRIBE heading uses the forum-level tooltip text, not the summary
					// one.
					String name = "<abbr title=\"" + i18nResolver_m.getText( "net.syrolix.easy-forums.forum.subscribe" ) + "\">" +
									attr.Name() +  "&nbsp;&nbsp;<img src=\"" + infoUrl + "\" " +
									"style=\"padding-top:2px\" align=\"top\" width=\"15\" height=\"15\">" + "</abbr>";
					headers.add(new TableColumnHeadings( name, attr.Name() ));
				}
				else
					headers.add(new TableColumnHeadings( attr.Name(), attr.Name() ));
			}
		}

		return headers;
	}

	/* Create List of topics for this forum */
	public List< List< String > > createListOfTopics( Page forum, ConfluenceUser user, boolean isUserAdmin, boolean isUserModerator, Long max, boolean showHidden )
	{
		List<List<String>> data = new ArrayList<>();
		SortedArrayList<HtmlTableEntry> table = new SortedArrayList<>();
		List<Page> topics = forum.getChildren();
		Integer forumStatus = forumDataService_m.getContentStatus( forum.getIdAsString() );
		Boolean showAvatars = appConfigSetting_m.getBoolean( ForumConstants.showAvatar_m );

		// A forum with no children gets one placeholder row of empty cells, one per visible
		// column, keyed "0". A forum whose children include no topics gets no rows.
		if (topics.isEmpty())
		{
			HtmlTableEntry< String, List< String > > entry = new HtmlTableEntry<>(  );
			entry.row_m = addTopicDataToRow( null, null, showAvatars );
			entry.id_m = "0";
			table.insertSorted( entry );
		}
		else
		{
			for (Page topic : topics)
			{
				if( ForumConstants.isPageTopic(topic) )
					addTopicToTable(topic, table, user, isUserAdmin, isUserModerator, showHidden, showAvatars, forumStatus);
			}
		}

		int count = 0;
		for( HtmlTableEntry entry : table )
		{
			// Logs every returned row at info level.
			logger_m.info( entry.row_m.toString() );
			data.add((List<String>) entry.row_m);
			count++;
			// Checked after adding, as in createListOfForums, so no more than max rows come back
			// once max is at least 1.
			if( count >= max ) break;
		}

		return data;
	}

	/* Add a topic to the table of topics for this forum */
	private void addTopicToTable( Page topic, SortedArrayList< HtmlTableEntry > table, ConfluenceUser user, boolean isUserAdmin, boolean isUserModerator, boolean showHidden, boolean showAvatars, Integer forumStatus )
	{
		Map<ForumConstants.ForumColumns, String> data = new EnumMap<>( ForumConstants.ForumColumns.class );
		Map<ForumConstants.ForumColumns, String> avatar = new EnumMap<>( ForumConstants.ForumColumns.class );
		HtmlTableEntry< String, List< String > > entry = new HtmlTableEntry<>(  );
		String anonymous = i18nResolver_m.getText( "net.syrolix.easy-forums.forum.anonymous" );
		List< Comment > comments = topic.getComments();

		// The topic must have a stored status, because it is unboxed below without a null check.
		Integer statusId = forumDataService_m.getContentStatus( topic.getIdAsString() );

		// If the forum is Read Only, then override the topic status
		boolean statusOverridden = false;

		// Newest-first order by date is the default; name and status sorts switch to ascending
		// below.
		boolean sortAscending = false;
		String sort = appConfigSetting_m.getString( ForumConstants.defaultSortColumn_m );
		ForumConstants.ForumColumns sortColumn = ForumConstants.ForumColumns.LAST_POST;

		if( sort.toUpperCase().equals( ForumConstants.ForumColumns.NAME.name() ) ) sortColumn = ForumConstants.ForumColumns.NAME;
		else
		if( sort.toUpperCase().equals( ForumConstants.ForumColumns.STATUS.name() ) ) sortColumn = ForumConstants.ForumColumns.STATUS;

		logger_m.info( "Processing " + topic.getTitle() + " Status: " + statusId );

		// Don't show the topic if it's hidden and the user isn't authorised to see it
		if( statusId.intValue() == StatusType.Hidden && (!isUserAdmin && !isUserModerator || !showHidden) )
		{
			logger_m.info( "This topic is hidden - skipping" );
			return;
		}

		// A read-only forum makes every topic show as read-only; statusOverridden tells
		// getStatusLink to show the stored status too.
		if( statusId.intValue() != StatusType.Read_Only && forumStatus.intValue() == StatusType.Read_Only )
		{
			statusId = StatusType.Read_Only;
			statusOverridden = true;
		}

		if( permissionManager_m.hasPermission( user, Permission.VIEW, topic ) )
		{
			entry.id_m = "0";
			data.put( ForumConstants.ForumColumns.LAST_POST, "" );
			data.put( ForumConstants.ForumColumns.BY_USER, "" );
			avatar.put( ForumConstants.ForumColumns.BY_USER, "" );

			// The last-update id may name a page or a comment, so both managers are tried, as for
			// forums.
			Long ceoId = forumDataService_m.getLastUpdateId( topic.getIdAsString() );
			if( ceoId != null )
			{
				ContentEntityObject ceo = pageManager_m.getById( ceoId );
				if( ceo == null ) ceo = commentManager_m.getComment( ceoId );

				if( ceo != null )
				{
					Date lastModDate = ceo.getLastModificationDate();
					data.put( ForumConstants.ForumColumns.LAST_POST, ForumConstants.dateFormat_m.format( lastModDate ) );
					try
					{
						data.put( ForumConstants.ForumColumns.BY_USER, HtmlUtil.htmlEncode( ceo.getLastModifier().getFullName() ) );
					}
					catch( Exception e )
					{
						data.put( ForumConstants.ForumColumns.BY_USER, anonymous );
					}
					avatar.put( ForumConstants.ForumColumns.BY_USER, confluenceUtilities_m.getImageUrlString( ceo.getLastModifier(), i18nResolver_m.getText( "net.syrolix.easy-forums.forum.anonymous" ) ) + "  " );
					// The sort-format date string is the key for date ordering; it stays "0"
					// without a last update.
					entry.id_m = ForumConstants.sortFormat_m.format(lastModDate);
				}
			}

			Long pageViews = forumDataService_m.getViewCount( topic.getIdAsString() );
			// Topics with no stored view count show 0.
			if( pageViews != null )
			{
				data.put( ForumConstants.ForumColumns.NUM_VIEWS, pageViews.toString() );
			}
			else data.put( ForumConstants.ForumColumns.NUM_VIEWS, "0" );

			data.put( ForumConstants.ForumColumns.STATUS, getStatusLink( topic, statusId, statusOverridden, isUserModerator || isUserAdmin ) );
			data.put( ForumConstants.ForumColumns.NAME, confluenceUtilities_m.getHtmlLink(topic) );
			data.put( ForumConstants.ForumColumns.CREATED_ON, ForumConstants.dateFormat_m.format( topic.getCreationDate() ) );
			// Replies are the comment count only; the topic itself is not counted, unlike the post
			// count on the forum home.
			data.put( ForumConstants.ForumColumns.NUM_REPLIES, Integer.toString(comments.size()) );
			data.put( ForumConstants.ForumColumns.SUBSCRIBE, getWatchLink( topic, user ) );
			// The avatar helper gets the creator even when it is null, with the anonymous text as
			// its fallback.
			avatar.put( ForumConstants.ForumColumns.AUTHOR, confluenceUtilities_m.getImageUrlString( topic.getCreator(), i18nResolver_m.getText( "net.syrolix.easy-forums.forum.anonymous" ) ) + "  " );

			try
			{
				// A null creator throws here, and the catch shows the anonymous name.
				data.put( ForumConstants.ForumColumns.AUTHOR, HtmlUtil.htmlEncode( topic.getCreator().getFullName() ) );
			}
			catch( NullPointerException e )
			{
				data.put( ForumConstants.ForumColumns.AUTHOR, anonymous );
			}

			entry.row_m = addTopicDataToRow( data, avatar, showAvatars );

			if( sortColumn == ForumConstants.ForumColumns.NAME )
			{
				entry.id_m = topic.getTitle();
				sortAscending = true;
			}
			else
			if( sortColumn == ForumConstants.ForumColumns.STATUS )
			{
				entry.id_m = statusType_m.getValue( statusId );
				sortAscending = true;
			}
			logger_m.info( "Inserting into table: " + entry.row_m );
			logger_m.info( "Inserting into table: " + entry.id_m );
			// Sorted in the direction chosen above: ascending for name or status, otherwise not.
			table.insertSorted( entry, sortAscending );
			logger_m.info( "Inserted OK" );
		}
		else
		{
			logger_m.info( "User does not have View permissions to this page " + topic.getTitle() );
		}
		logger_m.info( "Finished" );
	}

	/* Add a topic's data to a row in the table based on the visibility of each column */
	private List< String > addTopicDataToRow( Map< ForumConstants.ForumColumns, String > data,
	                                          Map< ForumConstants.ForumColumns, String > avatar,
	                                          boolean showAvatars )
	{
		List< String > row = new ArrayList<>();
		ForumMap forumMap = getForumMap();

		for (ForumConstants.ForumColumns column : ForumConstants.ForumColumns.values())
		{
			ColumnAttributes attr = forumMap.get(column);
			if( attr.isVisible() )
			{
				String cell = "";

				if( column == ForumConstants.ForumColumns.AUTHOR || column == ForumConstants.ForumColumns.BY_USER )
				{
					if( showAvatars && avatar != null ) cell = avatar.get( column );
				}

				// Null data, as for the placeholder row, leaves each visible cell empty.
				if( data != null ) cell += data.get( column );
				row.add( cell );
			}
		}

		return row;
	}

	/* Return a link for the given status */
	public String getStatusLink( Page topic, Integer statusId, Boolean statusOverridden, Boolean isModerator )
	{
		// statusId is the effective status, which may be the forced read-only value rather than
		// the stored one.
		String statusStr = statusType_m.getValue( statusId );
		String linkText = statusStr;

		if( isModerator )
		{
			// When overridden, the link text is the topic's stored status with the localized
			// read-only label in parentheses, while data-status still holds the effective status.
			if( statusOverridden ) linkText = statusType_m.getValue( forumDataService_m.getContentStatus( topic.getIdAsString() ) )
					                          + " (" + i18nResolver_m.getText( "net.syrolix.easy-forums.status.readonly" ) + ")";
			return "<a class=\"setstatus\" href=\"#\" data-page-id=\"" + topic.getIdAsString() + "\" data-status=\"" + statusStr + "\">" + linkText + "</a>";
		}
		return statusStr;
	}
}
