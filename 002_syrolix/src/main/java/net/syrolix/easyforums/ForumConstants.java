/*
 * Shared static values for the forum plugin: date formats, label names, Bandana storage contexts,
 * keys for site-wide settings, upgrade states, and the column sets for summary and forum tables.
 * Helpers decide whether a page is a forum, topic or home by the labels it carries. The Label
 * fields start null. The Labelable checks compare against whatever those fields hold, so the
 * fields must be set before those checks give meaningful answers.
 */
package net.syrolix.easyforums;

import com.atlassian.confluence.api.model.content.Content;
import com.atlassian.confluence.labels.Label;
import com.atlassian.confluence.labels.Labelable;
import com.atlassian.confluence.setup.bandana.ConfluenceBandanaContext;

import java.text.SimpleDateFormat;
import java.util.List;

import net.syrolix.common.ContentManager;

public class ForumConstants
{
    public static SimpleDateFormat dateFormat_m = new SimpleDateFormat("d MMM yyyy H:mm");
    /**
     * Gives fixed-width 14-digit strings, so sorting them as text also sorts them by time.
     */
    public static SimpleDateFormat sortFormat_m = new SimpleDateFormat("yyyyMMddHHmmss");

    /**
     * Name of the user group for forum moderators.
     */
    public static String moderatorGroupName_m ="easyforums-moderators";

    public static String forumLabelStr_m = "easyforums-forum";
    /**
     * Starts null; isPageForum on a Labelable compares against it.
     */
    public static Label forumLabel_m;

	public static String topicLabelStr_m = "easyforums-topic";
	public static Label topicLabel_m;

	public static String homeLabelStr_m = "easyforums-home";
	public static Label homeLabel_m;

    /**
     * Possible states of a data upgrade.
     */
    public static enum UpgradeStatus {
    	NOT_REQUIRED,
    	IN_PROGRESS,
    	FAILED,
    	COMPLETE,
    	NOT_POSSIBLE
    }

    public static ConfluenceBandanaContext statusContext_m = new ConfluenceBandanaContext("Easy-Forums-Status");
	public static ConfluenceBandanaContext pageViewContext_m = new ConfluenceBandanaContext("Easy-Forums-Views");
	public static ConfluenceBandanaContext showHiddenContext_m = new ConfluenceBandanaContext("Easy-Forums-Hidden");

    // Context is suffixed with page id
    public static String moderatorContentPrefix_m = "Easy-Forums-Moderators-";
    public static ConfluenceBandanaContext topicCreatorsContext_m = new ConfluenceBandanaContext("Easy-Forums-TopicCreators");    

    public static String settingsContextStr_m = "Easy-Forums-Plugin";
    /**
     * Bandana context for plugin-wide settings, which are read and written under the ef- keys
     * below.
     */
    public static ConfluenceBandanaContext bandanaContext_m = new ConfluenceBandanaContext(settingsContextStr_m);

    // Keys for site-wide parameters
    public static String showAvatar_m = "ef-showAvatar";
    public static String renderTablesOnly_m = "ef-renderTablesOnly";
    public static String forumTemplate_m = "ef-forumTemplate";
    public static String maxTableItems_m = "ef-maxTableItems";
    public static String defaultSortColumn_m = "ef-defaultSortColumn";
    public static String showLabels_m = "ef-showLabels";
    public static String showSidebar_m = "ef-showSidebar";
    public static String maxForumModerators_m = "ef-maxForumModerators";
    public static String pluginVersion_m = "ef-pluginVersion";
    public static String upgradeStatus_m = "ef-upgradeStatus";

    /**
     * Columns of the forum summary table and the topic list table.
     */
    public static enum SummaryColumns { STATUS, NAME, NUM_TOPICS, NUM_POSTS, LAST_POST, BY_USER, TOP_CONTRIBUTORS, SUBSCRIBE }
    public static enum ForumColumns { STATUS, NAME, CREATED_ON, AUTHOR, NUM_REPLIES, LAST_POST, BY_USER, NUM_VIEWS, SUBSCRIBE }

	/**
	 * Relies on Label equality with forumLabel_m, so it is false for every page while that field
	 * is still null.
	 */
	public static boolean isPageForum(Labelable page) {
		List<Label> labels = page.getLabels();
		return labels.contains(forumLabel_m);
	}

	/**
	 * Builds a fresh API label from forumLabelStr_m on each call. It returns false when
	 * ContentManager gives a null label list, a case the Labelable overloads do not guard.
	 */
	public static boolean isPageForum(Content page) {
		List<com.atlassian.confluence.api.model.content.Label> labels = ContentManager.getLabels(page);

		com.atlassian.confluence.api.model.content.Label forumLabel =
				new com.atlassian.confluence.api.model.content.Label(new com.atlassian.confluence.api.model.content.Label.LabelBuilder(forumLabelStr_m));

		return (labels != null) && (labels.contains(forumLabel));
	}

	/**
	 * Same check as isPageForum, against topicLabel_m.
	 */
	public static boolean isPageTopic(Labelable page) {
		List<Label> labels = page.getLabels();
		return labels.contains(topicLabel_m);
	}	

	/**
	 * Same check, against homeLabel_m. AddLabelsThread uses it to decide whether a topic's
	 * grandparent is a home page.
	 */
	public static boolean isPageHome(Labelable page) {
		List<Label> labels = page.getLabels();
		return labels.contains(homeLabel_m);
	}		
}
