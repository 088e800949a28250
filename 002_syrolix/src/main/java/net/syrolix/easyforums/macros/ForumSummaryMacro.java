/*
 * Renders a forum summary table for a Confluence page as a macro. execute uses a per-render
 * counter so that only the first occurrence renders. It then reads the current user's roles and
 * settings into instance fields and walks the page's child forums, adding one row per visible
 * forum. addForumToTable counts topics and posts, looks up the last-post content through Bandana,
 * and inserts an HtmlTableEntry keyed by the chosen sort column. The rows, capped at the
 * configured maximum, go to a Velocity template, with moderator, search and admin controls placed
 * before it depending on role and configuration.
 */
package net.syrolix.easyforums.macros;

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
import com.atlassian.confluence.setup.settings.SettingsManager;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.confluence.util.HtmlUtil;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.message.I18nResolver;
import com.atlassian.webresource.api.assembler.PageBuilderService;

import java.util.ArrayList;
import java.util.Date;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

import javax.inject.Inject;

import net.syrolix.common.AppConfigSettings;
import net.syrolix.common.ConfluenceUtilities;
import net.syrolix.common.HtmlTableEntry;
import net.syrolix.common.LicenseCheck;
import net.syrolix.common.MapUtil;
import net.syrolix.common.SortedArrayList;
import net.syrolix.easyforums.ForumConstants;
import net.syrolix.easyforums.ForumDataService;
import net.syrolix.easyforums.ForumConstants.ForumColumns;
import net.syrolix.easyforums.ForumConstants.SummaryColumns;
import net.syrolix.easyforums.ForumListener;
import net.syrolix.easyforums.ForumListener.ColumnAttributes;
import net.syrolix.easyforums.ForumListener.SummaryMap;
import net.syrolix.easyforums.ForumUtilities;
import net.syrolix.easyforums.StatusType;
import net.syrolix.easyforums.TableColumnHeadings;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import static net.syrolix.easyforums.ForumConstants.defaultSortColumn_m;
import static net.syrolix.easyforums.ForumConstants.maxTableItems_m;
import static net.syrolix.easyforums.ForumConstants.moderatorGroupName_m;
import static net.syrolix.easyforums.ForumConstants.renderTablesOnly_m;
import static net.syrolix.easyforums.ForumConstants.showAvatar_m;
import static net.syrolix.easyforums.ForumConstants.showHiddenContext_m;
import static net.syrolix.easyforums.ForumConstants.sortFormat_m;

/**
 * The fields from isUserModerator_m through sortColumn_m hold per-call state. They are written at
 * the start of execute and read by the private helpers, so they only have meaning during an
 * execute call.
 */
public class ForumSummaryMacro implements Macro {
    private final BandanaManager bandanaManager_m;
    private final PageManager pageManager_m;
    private final CommentManager commentManager_m;
    private final SettingsManager settingsManager_m;
    private final ForumUtilities forumUtilities_m;
    private final AppConfigSettings appConfigSetting_m;
    private final ForumListener forumListener_m;
    private final I18nResolver i18nResolver_m;
    private final PermissionManager permissionManager_m;
    private final LicenseCheck licenseCheck_m;
    private final StatusType statusType_m;
    private final ForumDataService forumDataService_m;
    private final VelocityHelperService velocityHelperService_m;
    private final ConfluenceUtilities confluenceUtilities_m;
    private final PageBuilderService pageBuilderService_m;

    private final Logger logger_m = LoggerFactory.getLogger(ForumSummaryMacro.class);
    /**
     * Set on each execute from the current user and the page id. Together with
     * isUserAdministrator_m it decides which controls appear, whether hidden forums can be shown,
     * and what role flag the status link gets.
     */
    private Boolean isUserModerator_m = false;
    private Boolean isUserAdministrator_m = false;
    /**
     * True only when the user's Bandana entry under showHiddenContext_m is exactly the string
     * "true"; a missing entry or an anonymous user gives false.
     */
    private Boolean showHiddenContent_m = false;
    /**
     * Read from app configuration on each call. When true, the BY_USER cell gets avatar markup in
     * front of the name, and top contributors are shown as avatars instead of names.
     */
    private Boolean showAvatars_m;
    /**
     * The column whose value becomes each entry's sort key. It defaults to LAST_POST unless the
     * configured default column matches NAME or STATUS.
     */
    private ForumConstants.SummaryColumns sortColumn_m;

    // Static usage count, incremented on each execution; getUsageCount returns it and resets it to zero.
    private static final AtomicLong usageCount_m = new AtomicLong();

    @Inject
    public ForumSummaryMacro( @ComponentImport BandanaManager bandanaManager,
                              @ComponentImport PageManager pageManager,
                              @ComponentImport CommentManager commentManager,
                              @ComponentImport SettingsManager settingsManager,
                              @ComponentImport I18nResolver i18nResolver,
                              @ComponentImport PermissionManager permissionManager,
                              @ComponentImport PageBuilderService pageBuilderService,
                              @ComponentImport VelocityHelperService velocityHelperService,
                              ForumListener forumListener,
                              AppConfigSettings   appConfigSetting,
                              ForumUtilities forumUtilities,
                              LicenseCheck licenseCheck,
                              StatusType statusType,
                              ForumDataService forumDataService,
                              ConfluenceUtilities confluenceUtilities) {

        this.bandanaManager_m = bandanaManager;
        this.pageManager_m = pageManager;
        this.commentManager_m = commentManager;
        this.settingsManager_m = settingsManager;
        this.forumListener_m = forumListener;
        this.i18nResolver_m = i18nResolver;
        this.permissionManager_m = permissionManager;
        this.appConfigSetting_m = appConfigSetting;
        this.forumUtilities_m = forumUtilities;
        this.licenseCheck_m = licenseCheck;
        this.statusType_m = statusType;
        this.forumDataService_m = forumDataService;
        this.confluenceUtilities_m = confluenceUtilities;
        this.velocityHelperService_m = velocityHelperService;
        this.pageBuilderService_m = pageBuilderService;
    }

    /**
     * Reading the count also resets it atomically, so each call returns the executions since the
     * previous call. For example, three renders followed by a call returns 3, and an immediate
     * second call returns 0.
     */
    public static Long getUsageCount() {
        return usageCount_m.getAndSet(0L);
    }

    /**
     * Synchronized because the role, visibility, avatar and sort fields are instance state shared
     * with the helpers. Without it, two concurrent renders could overwrite each other's user
     * settings partway through.
     */
    public synchronized String execute(Map<String,String> parameters, String bodyContent, ConversionContext conversionContext) throws MacroExecutionException {

        // The web resources are requested and the usage is counted before the duplicate check, so
        // occurrences that are rejected below are still counted and still load the resources.
        pageBuilderService_m.assembler().resources().requireWebResource("net.syrolix.easy-forums:easy-forums-resources");
        usageCount_m.incrementAndGet();

        // Only render the forum once no matter how many times the easyforum macro definition appears.
        // Any subsequent occurrences will be shown as an error
        Integer myId = (Integer)conversionContext.getProperty( "EasyForums-ForumSummaryMacro", 1 );
        // The property defaults to 1 when it is unset. The first occurrence reads 1 and stores 2,
        // so any later occurrence in the same conversion context reads 2 and returns the error
        // text.
        if ( myId > 1 )
        {
            return "<div><b><em>" + i18nResolver_m.getText("net.syrolix.easy-forums.summary.duperror") + "</em></b></div>";
        }
        conversionContext.setProperty( "EasyForums-ForumSummaryMacro", myId + 1 );

        StringBuilder builder = new StringBuilder();

        ConfluenceUser user = AuthenticatedUserThreadLocal.get();
        // The entity is cast to a Page, and that page's children are the forums that get listed.
        Page page = (Page)conversionContext.getEntity();

        boolean renderTableOnly = appConfigSetting_m.getBoolean(renderTablesOnly_m);
        // The configured row cap. It is applied while copying entries out of the filled table, not
        // while inserting them.
        int max = appConfigSetting_m.getLong(maxTableItems_m).intValue();

        String showHiddenStr = null;
        if ( user != null )
        {
            // A per-user toggle stored in Bandana under the user key. Anonymous users skip the
            // lookup, so showHiddenContent_m stays false for them and hidden forums are always
            // skipped.
            showHiddenStr = (String)bandanaManager_m.getValue(showHiddenContext_m,user.getKey().getStringValue());
        }
        showHiddenContent_m = (showHiddenStr == null) ? false : (showHiddenStr.equals("true"));

        // Both role checks run before any output is built, because the helpers called below read
        // these fields.
        isUserAdministrator_m = confluenceUtilities_m.isUserAdministrator(user, conversionContext.getSpaceKey());
        isUserModerator_m = forumUtilities_m.isUserModerator(user, page.getIdAsString());
        showAvatars_m = appConfigSetting_m.getBoolean(showAvatar_m);
        String sortColumn = appConfigSetting_m.getString(defaultSortColumn_m);
        sortColumn_m = SummaryColumns.LAST_POST;

        // The setting is compared against ForumColumns names but mapped to SummaryColumns values.
        // For example, the setting "status" uppercases to "STATUS" and selects
        // SummaryColumns.STATUS, while any value that matches neither name keeps LAST_POST.
        if ( sortColumn.toUpperCase().equals(ForumColumns.NAME.name()))
        {
            sortColumn_m = SummaryColumns.NAME;
        }
        else if ( sortColumn.toUpperCase().equals(ForumColumns.STATUS.name()))
        {
            sortColumn_m = SummaryColumns.STATUS;
        }

        if ( licenseCheck_m.isLicenseOK() )
        {
            // Filled through insertSorted in addForumToTable, then read back in its iteration
            // order to build the table rows.
            SortedArrayList<HtmlTableEntry> forums = new SortedArrayList<>();

            // Display edit moderators control if admin or moderator
            if ( isUserAdministrator_m || isUserModerator_m )
            {
                builder.append(addEditModeratorsControl(user,page.getIdAsString()));
            }

            // The search box and moderator list are skipped when only the table is rendered.
            if ( !renderTableOnly )
            {
                builder.append(forumUtilities_m.renderLiveSearchBox(i18nResolver_m.getText("net.syrolix.easy-forums.summary.search"),conversionContext));
                builder.append(addModerators());
            }

            // Admins and moderators can create new forums
            if ( isUserAdministrator_m || isUserModerator_m )
            {
                builder.append(forumUtilities_m.addCreateNewButton(i18nResolver_m.getText("net.syrolix.easy-forums.summary.new"),"easy-forums-forum-blueprint",conversionContext,true));
            }
            // The admin button links to the space summary page.
            if ( isUserAdministrator_m )
                builder.append(addEditSpaceButton(conversionContext.getSpaceKey()));

            // tableHeadings and tableData have to cover the same columns in the same order. Both
            // are built by walking SummaryColumns and keeping the columns the summary map marks as
            // visible.
            Map<String, Object> context = MacroUtils.defaultVelocityContext();

            List<List<String>> data = new ArrayList<>();

            context.put("tableHeadings",addColumnHeadings());
            // The template's isAdmin flag is true for moderators as well as administrators.
            context.put("isAdmin",(isUserAdministrator_m || isUserModerator_m));
            context.put("version",licenseCheck_m.getPluginVersion());
            context.put("class","ef-summary-heading");

            createListOfForums(page,forums, user);
            // count is pre-incremented after each add, so with max 10 the loop stops after the
            // tenth row. Because the check comes after the add, a max of 0 or less still emits one
            // row when any forum exists.
            int count = 0;
            for (HtmlTableEntry entry : forums) {
                data.add((List<String>)entry.row_m);
                if ( ++count >= max ) break;
            }
            context.put("tableData",data);
            builder.append(velocityHelperService_m.getRenderedTemplate("templates/easy-forums/forum-macro.vm",context));
        }
        else
        {
            builder.append("<p><h3>");
            builder.append(i18nResolver_m.getText("net.syrolix.easy-forums.unlicensed"));
            builder.append("</h3></p>");
        }

        // Hide page elements; more of them are hidden for users who are not admins or moderators.
        builder.append(forumUtilities_m.hidePageElements(!isUserAdministrator_m && !isUserModerator_m, true, false, true, !isUserAdministrator_m && !isUserModerator_m, !isUserAdministrator_m && !isUserModerator_m));

        return builder.toString();
    }

    /**
     * Builds headings in SummaryColumns declaration order and skips columns that have no
     * attributes or are marked invisible. The SUBSCRIBE heading becomes an abbr tooltip with an
     * info icon served from the plugin's resources under the global base URL, while the second
     * constructor argument keeps the plain column name.
     */
    private List<TableColumnHeadings> addColumnHeadings() {
        List<TableColumnHeadings> headers = new ArrayList<>();
        SummaryMap summaryMap = forumListener_m.getSummaryMap();

        for (SummaryColumns column : SummaryColumns.values()) {
            ColumnAttributes attr = summaryMap.get(column);
            if ( attr != null && attr.isVisible() ) {
                if ( column == SummaryColumns.SUBSCRIBE )
                {
                    String baseUrl = settingsManager_m.getGlobalSettings().getBaseUrl();
                    String infoUrl = baseUrl+"/download/resources/net.syrolix.easy-forums:easy-forums-resources/images/info.jpg";
                    String name = "<abbr title=\""+i18nResolver_m.getText("net.syrolix.easy-forums.summary.subscribe") + "\">" + attr.Name() + "&nbsp;&nbsp;<img src=\"" + infoUrl + "\" style=\"padding-top:2px\" align=\"top\" width=\"15\" height=\"15\"></abbr>";
                    headers.add(new TableColumnHeadings(name,attr.Name()));
                }
                else
                    headers.add(new TableColumnHeadings(attr.Name(),attr.Name()));
            }
        }

        return headers;
    }

    /**
     * Walks columns in the same order and with the same visibility test as addColumnHeadings, so
     * each cell falls under its heading. For BY_USER with avatars turned on, the avatar markup
     * comes first and the name is appended after it. When data is null, each cell holds only what
     * was set before the data lookup.
     */
    private List<String> addDataToRow(Map<SummaryColumns,String> data, Map<SummaryColumns,String> avatar) {
        List<String> row = new ArrayList<>();
        SummaryMap summaryMap = forumListener_m.getSummaryMap();

        for (SummaryColumns column : SummaryColumns.values()) {
            ColumnAttributes attr = summaryMap.get(column);
            if ( attr.isVisible() ) {
                String cell = "";
                if ( column == SummaryColumns.BY_USER )
                {
                    if ( showAvatars_m && avatar != null )
                    {
                        cell = avatar.get(column);
                    }
                }
                if ( data != null )
                    cell += data.get(column);
                row.add(cell);
            }
        }
        return row;
    }

    /**
     * Only direct children that ForumConstants.isPageForum accepts are processed. Each one is
     * given the same table, so all forums end up in one list ordered by sort key.
     */
    private void createListOfForums(Page parent, SortedArrayList<HtmlTableEntry> table, ConfluenceUser user) {
        List<Page> forums = parent.getChildren();
        for (Page page : forums ) {
            logger_m.debug("Found child page: " + page.getTitle());
            if ( ForumConstants.isPageForum(page) ) {
                addForumToTable(page, table, user);
            }
       }
    }

    private void addForumToTable(Page forum, SortedArrayList<HtmlTableEntry> table, ConfluenceUser user) {
        Map<SummaryColumns,String> data = new EnumMap<>(SummaryColumns.class);
        Map<SummaryColumns,String> avatar = new EnumMap<>(SummaryColumns.class);
        List<Page> topics = forum.getChildren();
        int numTopics = 0;
        int numPosts = 0;
        HtmlTableEntry entry = new HtmlTableEntry<>();

        Integer statusId = forumDataService_m.getContentStatus(forum.getIdAsString());
        String anonymous = i18nResolver_m.getText("net.syrolix.easy-forums.forum.anonymous");
        logger_m.info("Processing " + forum.getTitle());

        // For hidden forums, optionally don't show them at all.
        // This method only shows them to admins and mods.
        if ( statusId == StatusType.Hidden )
        {
            // Returns early unless the user is an administrator or moderator and also has the
            // hidden-content toggle turned on. For example, a moderator with the toggle off does
            // not see hidden forums either.
            if ( ((isUserAdministrator_m || isUserModerator_m) && showHiddenContent_m == true) == false ) {
                logger_m.info("This forum is hidden - skipping");
                return;
            }
        }

        // Forums the user cannot view are left out of the table entirely, and their topics are
        // never counted.
        if ( permissionManager_m.hasPermission(user, Permission.VIEW, forum) ) {
            for (Page topic : topics ) {
                if ( ForumConstants.isPageTopic(topic) ) {
                    List<Comment> comments = topic.getComments();
                    // Each topic counts as one post plus one per comment. For example, two topics
                    // holding 3 and 0 comments give 2 topics and (3+1)+(0+1) = 5 posts.
                    numPosts += comments.size() + 1;
                    numTopics++;
                }
            }

            // Get the content entity object
            Long ceoId = (Long)bandanaManager_m.getValue(ForumConstants.bandanaContext_m,forum.getIdAsString());

            // These defaults leave the last-post cells empty and the sort key at "0" when no id is
            // recorded or neither lookup finds the content.
            data.put(SummaryColumns.LAST_POST,"");
            data.put(SummaryColumns.BY_USER,"");
            avatar.put(SummaryColumns.BY_USER,"");
            entry.id_m = "0";
            if ( ceoId != null ) {
                ContentEntityObject ceo;
                // The id is tried as a page first, then as a comment.
                ceo = pageManager_m.getPage(ceoId);
                if ( ceo == null )
                    ceo = commentManager_m.getComment(ceoId);
                if ( ceo != null ) {
                    Date lastModDate = ceo.getLastModificationDate();
                    data.put(SummaryColumns.LAST_POST,ForumConstants.dateFormat_m.format(lastModDate));
                    // If reading the last modifier's full name throws, for instance when there is
                    // no modifier, the cell shows the localized anonymous label instead.
                    try {
                        data.put(SummaryColumns.BY_USER,HtmlUtil.htmlEncode(ceo.getLastModifier().getFullName()));
                    }
                    catch ( Exception e ) {
                        data.put(SummaryColumns.BY_USER,anonymous);
                    }
                    // The avatar helper receives the anonymous label as its fallback text. The two
                    // trailing spaces separate the avatar from the name that addDataToRow appends.
                    avatar.put(SummaryColumns.BY_USER,confluenceUtilities_m.getImageUrlString(ceo.getLastModifier(),i18nResolver_m.getText("net.syrolix.easy-forums.forum.anonymous")) + "  ");

                    // The sort key is the last-post date formatted as text, so insertSorted orders
                    // forums by comparing strings. This only matches chronological order as long
                    // as sortFormat_m orders the same way as the dates do.
                    entry.id_m = sortFormat_m.format(lastModDate);
                }
            }
            data.put(SummaryColumns.STATUS,forumUtilities_m.getStatusLink(forum,statusId,false,isUserModerator_m || isUserAdministrator_m));

            data.put(SummaryColumns.NAME,confluenceUtilities_m.getHtmlLink(forum));
            data.put(SummaryColumns.NUM_TOPICS,Integer.toString(numTopics));
            data.put(SummaryColumns.NUM_POSTS,Integer.toString(numPosts));
            data.put(SummaryColumns.TOP_CONTRIBUTORS,getTopContributors(forum));

            data.put(SummaryColumns.SUBSCRIBE,forumUtilities_m.getWatchLink(forum,user));

            // The row is built before the sort key is overridden. NAME sorts by forum title,
            // STATUS sorts by the status type's value for statusId, and otherwise the last-post
            // key set above is kept.
            entry.row_m = addDataToRow(data,avatar);
            if ( sortColumn_m == SummaryColumns.NAME )
            {
                entry.id_m = forum.getTitle();
            }
            else if ( sortColumn_m == SummaryColumns.STATUS )
            {
                entry.id_m = statusType_m.getValue(statusId);
            }
            table.insertSorted(entry);
        }
        else
            logger_m.info("User does not have View permissions to this page " + forum.getTitle());
    }

    /**
     * Lists the members of the configured moderator group. Names are HTML-encoded and joined with
     * ", ", and emails are HTML-encoded, joined with ";" and placed into a single mailto link. An
     * empty group produces a red notice naming the group instead, and the mailto link then carries
     * no addresses.
     */
    private String addModerators() {

        List<String> moderators = confluenceUtilities_m.getUsersInGroup(moderatorGroupName_m);
        StringBuilder names = new StringBuilder();
        StringBuilder emails = new StringBuilder();

        if ( moderators.size() == 0 )
        {
            names.append("<font color=\"red\"><b>");
            names.append(i18nResolver_m.getText("net.syrolix.easy-forums.summary.unknown",moderatorGroupName_m));
            names.append("</b></font> ");
        }
        else
        {
            for (String moderator : moderators) {
                logger_m.info("adding element");
                names.append(HtmlUtil.htmlEncode(confluenceUtilities_m.getFullName(moderator)));
                names.append(", ");
                emails.append(HtmlUtil.htmlEncode(confluenceUtilities_m.getEmail(moderator)));
                emails.append(";");
            }
        }
        logger_m.info(names.toString());
        logger_m.info(emails.toString());
        logger_m.info(i18nResolver_m.getText("net.syrolix.easy-forums.summary.moderators","test","test"));

        return "<p class=\"ef-text-centre\">" +
                i18nResolver_m.getText("net.syrolix.easy-forums.summary.moderators",names.toString(),"<a href=\"mailto:" + emails + "\" class=\"external-link\" rel=\"nofollow\">email</a>") +
                "</p><br>";
    }

    // Get top 5 contributors for forum
    private String getTopContributors(Page forum) {
        // Counts one contribution for each child page a user created and one for each comment they
        // wrote on it, across every child page of the forum. Content with a null creator is not
        // counted.
        StringBuilder builder = new StringBuilder();
        // Number of contributions per user
        Map<ConfluenceUser,Integer> topContributors = new HashMap<>();
        ConfluenceUser creator;

        // Get the authors of all of the threads and their contributions
        for (Page topic : forum.getChildren())
        {
            creator = topic.getCreator();
            if (creator != null)
            {
                Integer freq = topContributors.get(creator);
                topContributors.put(creator,(freq == null) ? 1 : freq + 1);
            }

            List<Comment> comments = topic.getComments();
            for (Comment comment:comments )
            {
                creator = comment.getCreator();
                if (creator != null)
                {
                    Integer freq = topContributors.get(creator);
                    topContributors.put(creator,(freq == null) ? 1 : freq + 1);
                }
            }
        }

        // now we have the contributions, sort them by size
        int maxSize = 5;
        int count = 0;
        // The iteration order of the map returned by MapUtil.sortByValue decides which users are
        // shown. The loop stops once count reaches maxSize, so at most five are rendered.
        topContributors = MapUtil.sortByValue(topContributors,false);
        for (Map.Entry<ConfluenceUser,Integer> entry : topContributors.entrySet())
        {
            // A separator goes before every entry except the first: two spaces between avatars, or
            // a comma and a space between names.
            if ( count > 0 ) {
                if ( showAvatars_m )
                {
                    builder.append("  ");
                }
                else
                {
                    builder.append(", ");
                }
            }
            if ( showAvatars_m )
                builder.append(confluenceUtilities_m.getImageUrlString(entry.getKey(),i18nResolver_m.getText("net.syrolix.easy-forums.forum.anonymous")));
            else
                builder.append(HtmlUtil.htmlEncode(entry.getKey().getFullName()));
            if ( ++count == maxSize ) break;
        }

        return builder.toString();
    }

    /**
     * Builds a right-floated button that links to the space summary action for the given space key
     * under the global base URL.
     */
    private String addEditSpaceButton(String spaceKey) {
        StringBuilder builder = new StringBuilder();

        builder.append("<a href=\"");
        builder.append(settingsManager_m.getGlobalSettings().getBaseUrl());
        builder.append("/spaces/viewspacesummary.action?key=");
        builder.append(spaceKey);
        builder.append("\"><button class=\"aui-button\" style=\"float: right;\">");
        builder.append(i18nResolver_m.getText("net.syrolix.easy-forums.summary.admin"));
        builder.append("</button></a>");
        return builder.toString();
    }

    /**
     * Renders the settings control, with the user's showHiddenContext_m Bandana value passed as
     * checked. execute calls this only for administrators or moderators, and the user's key is
     * read directly, so the user must be non-null here.
     */
    private String addEditModeratorsControl(ConfluenceUser user, String pageId) {
        Map<String, Object> context = MacroUtils.defaultVelocityContext();
        String userKey = user.getKey().getStringValue();

        context.put("userKey",userKey);
        context.put("checked",(String)bandanaManager_m.getValue(showHiddenContext_m, userKey));

        return velocityHelperService_m.getRenderedTemplate("templates/easy-forums/summary-settings.vm",context);
    }

    /**
     * No body is accepted; all output comes from the page's children, the user's settings and the
     * app configuration.
     */
    public BodyType getBodyType() {
        return BodyType.NONE;
    }

    /**
     * Rendered as a block, since the output is made of divs, paragraphs and template markup rather
     * than inline text.
     */
    public OutputType getOutputType() {
        return OutputType.BLOCK;
    }

}
