/*
 * Holds the shared static values for page view tracking: date formatters for display, summaries
 * and date keys, the names of settings keys and upgrade status strings, and the context prefixes
 * under which view data is stored. Most context strings are built by appending a suffix to
 * PLUGIN_CONTEXT_STR, so changing that one value moves every prefix derived from it. All fields
 * are public, static and not final, so any caller can reassign them at runtime.
 */
package net.syrolix.pageviewtracker;

import java.time.format.DateTimeFormatter;
import java.util.Locale;

public class PageViewConstants {

	public static String USER_FORMAT_PATTERN = "dd MMM yyyy, h:mm a";
	/**
	 * The formatters capture the JVM default locale once, at class load, so month names follow the
	 * server locale rather than each viewer's. This pattern gives a two-digit day, an abbreviated
	 * month, the year, and 12-hour time with an AM/PM marker.
	 */
	public static DateTimeFormatter USER_FORMAT = DateTimeFormatter.ofPattern(USER_FORMAT_PATTERN).withLocale(Locale.getDefault());
    public static DateTimeFormatter SUMMARY_FORMAT = DateTimeFormatter.ofPattern("d MMM yyyy").withLocale(Locale.getDefault());
	/**
	 * The key has eight digits running from year down to day, so keys compare as plain strings in
	 * date order.
	 */
	public static DateTimeFormatter DATEKEY_FORMAT = DateTimeFormatter.ofPattern("yyyyMMdd").withLocale(Locale.getDefault());
	public static String SETTINGS_CONTEXT_STR = "net.syrolix.PageViewTracker.Settings";
	
	public static String VERSION_KEY = "Version";
	public static String showUserNamesKey = "showUserNames";
	public static String showUserHistoryKey = "showUserHistory";
	public static String showUserListKey = "showUserList";
	public static String groupNamesKey = "groupNames";						//LinkedList<String>
	public static String retentionMonthsKey = "retentionMonths";
	public static String nextCleanDateKey = "nextCleanDateTS";
	public static String ver5UpgradeStatusKey = "ver5UpgradeStatus";
	public static String UPGRADE_STATUS_PENDING = "Pending";
	public static String UPGRADE_STATUS_INPROGRESS = "In Progress";
	public static String UPGRADE_STATUS_COMPLETE = "Complete";
	public static String UPGRADE_STATUS_NOTREQUIRED = "Not Required";
	public static String UPGRADE_STATUS_NOTPOSSIBLE = "No Longer Possible";

	public static String PLUGIN_CONTEXT_STR = "net.syrolix.PageViewTracker";
	/**
	 * Prefixes that end in a dot have an identifier appended after them; USER_KEY_CONTEXT_STR has
	 * no trailing dot and is used as a complete name.
	 */
	public static String USER_CONTEXT_STR = PLUGIN_CONTEXT_STR + ".Users.";
	public static String USER_KEY_CONTEXT_STR = PLUGIN_CONTEXT_STR + ".UserKeys";
	public static String USER_DATA_SEPERATOR = ";";
	public static String PAGE_VIEW_CONTEXT_STR = PLUGIN_CONTEXT_STR + ".Page.";
	public static String LAST_VIEW_CONTEXT_STR = PLUGIN_CONTEXT_STR + ".LastViewed.";
	public static String SUMMARY_CONTEXT_STR = PLUGIN_CONTEXT_STR + ".All.";
	public static String TOTAL_COUNT_KEY = "TotalCount";
	public static String FIRST_VIEW_KEY = "FirstView";
	public static String REPAIRED_KEY = "Repaired";
    public static String DAILY_CONTEXT_STR = PLUGIN_CONTEXT_STR + ".Daily.";
    public static String UNIQUE_DAILY_CONTEXT_STR = PLUGIN_CONTEXT_STR + ".UniqueDaily.";
    public static String SPACE_CONTEXT_STR = PLUGIN_CONTEXT_STR + ".Space.";
    public static String UNIQUE_SPACE_CONTEXT_STR = PLUGIN_CONTEXT_STR + ".UniqueSpace.";

	public static String ANONYMOUS_KEY = "0000";
	
	/**
	 * This is the number of milliseconds in one day: 24*60*60 = 86,400, and 86,400 * 1000L =
	 * 86,400,000. The L suffix makes the last product a long before it is boxed into a Long.
	 */
	public static Long ONE_DAY = 24*60*60*1000L;
}
