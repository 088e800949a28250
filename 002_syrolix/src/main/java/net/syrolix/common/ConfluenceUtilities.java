package net.syrolix.common;

import com.atlassian.confluence.api.model.JsonString;
import com.atlassian.confluence.api.model.content.Content;
import com.atlassian.confluence.api.model.content.JsonContentProperty;
import com.atlassian.confluence.api.model.content.Version;
import com.atlassian.confluence.api.model.content.id.ContentId;
import com.atlassian.confluence.api.model.pagination.PageResponse;
import com.atlassian.confluence.api.service.accessmode.AccessModeService;
import com.atlassian.confluence.api.service.content.ContentPropertyService;
import com.atlassian.confluence.content.render.xhtml.ConversionContext;
import com.atlassian.confluence.content.render.xhtml.model.resource.identifiers.BlogPostResourceIdentifier;
import com.atlassian.confluence.content.render.xhtml.model.resource.identifiers.PageResourceIdentifier;
import com.atlassian.confluence.content.render.xhtml.storage.macro.MacroId;
import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.core.ContentPermissionManager;
import com.atlassian.confluence.core.DefaultSaveContext;
import com.atlassian.confluence.core.FormatSettingsManager;
import com.atlassian.confluence.core.Modification;
import com.atlassian.confluence.core.SaveContext;
import com.atlassian.confluence.pages.BlogPost;
import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.pages.PageManager;
import com.atlassian.confluence.pages.wysiwyg.DefaultConfluenceWysiwygConverter;
import com.atlassian.confluence.security.ContentPermission;
import com.atlassian.confluence.security.ContentPermissionSet;
import com.atlassian.confluence.security.Permission;
import com.atlassian.confluence.security.PermissionManager;
import com.atlassian.confluence.setup.settings.GlobalSettingsManager;
import com.atlassian.confluence.spaces.Space;
import com.atlassian.confluence.spaces.SpaceManager;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.confluence.user.UserAccessor;
import com.atlassian.confluence.xhtml.api.Link;
import com.atlassian.confluence.xhtml.api.MacroDefinition;
import com.atlassian.confluence.xhtml.api.XhtmlContent;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.renderer.wysiwyg.converter.DefaultWysiwygConverter;
import com.atlassian.sal.api.user.UserKey;
import com.atlassian.sal.api.user.UserManager;
import com.atlassian.user.Group;
import com.atlassian.user.User;
import com.atlassian.user.search.page.Pager;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.management.ManagementFactory;
import java.net.URLDecoder;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeFormatterBuilder;
import java.time.temporal.ChronoField;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.annotation.Nullable;
import javax.inject.Inject;
import javax.inject.Named;

import org.json.JSONObject;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.safety.Safelist;
import org.jsoup.select.Elements;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Injected as a single shared component, so the synchronized methods serialize all callers of this
 * bean. Formatters, locale and zone are fixed at construction, so later changes to global settings
 * are not seen until the component is recreated.
 */
@Named
public class ConfluenceUtilities {
    private final GlobalSettingsManager settingsManager_m;
    private final UserAccessor userAccessor_m;
    private final PermissionManager permissionManager_m;
    private final SpaceManager spaceManager_m;
    private final PageManager pageManager_m;
    private final XhtmlContent xhtmlContent_m;
    private final ContentPermissionManager contentPermissionManager_m;
    private final AccessModeService accessModeService_m;
    private final ContentPropertyService contentPropertyService_m;
    private final UserManager userManager_m;
    private static final Logger logger_m = LoggerFactory.getLogger(ConfluenceUtilities.class);
    private final Safelist mySafelist_m;
    /**
     * True only when the exact JVM argument "-Datlassian.dev.mode=true" is present; a system
     * property set any other way is not seen.
     */
    public static final boolean inDebug_m = ManagementFactory.getRuntimeMXBean().getInputArguments().toString().contains("-Datlassian.dev.mode=true");
    public final DateTimeFormatter dateTimeFormat_m;
    public final DateTimeFormatter dateFormat_m;
    public final DateTimeFormatter timeFormat_m;
    private ZoneId zoneId_m;

    @Inject
    public ConfluenceUtilities(@ComponentImport GlobalSettingsManager settingsManager,
                               @ComponentImport FormatSettingsManager formatSettingsManager,
                               @ComponentImport UserAccessor userAccessor,
                               @ComponentImport PermissionManager permissionManager,
                               @ComponentImport SpaceManager spaceManager,
                               @ComponentImport PageManager pageManager,
                               @ComponentImport XhtmlContent xhtmlContent,
                               @ComponentImport ContentPermissionManager contentPermissionManager,
                               @ComponentImport ContentPropertyService contentPropertyService,
                               @ComponentImport UserManager userManager,
                               @ComponentImport AccessModeService accessModeService) {
        settingsManager_m = settingsManager;
        userAccessor_m = userAccessor;
        permissionManager_m = permissionManager;
        spaceManager_m = spaceManager;
        pageManager_m = pageManager;
        xhtmlContent_m = xhtmlContent;
        contentPermissionManager_m = contentPermissionManager;
        accessModeService_m = accessModeService;
        contentPropertyService_m = contentPropertyService;
        userManager_m = userManager;
        // Starts from Jsoup's relaxed list, drops img, adds hr, and allows class and id on every
        // tag. Output of cleanHtml therefore never contains images.
        mySafelist_m = Safelist.relaxed();
        mySafelist_m.removeTags(new String[]{"img"});
        mySafelist_m.addTags(new String[]{"hr"});
        mySafelist_m.addAttributes(":all", new String[]{"class", "id"});

        String language = settingsManager.getGlobalSettings().getGlobalDefaultLocale();
        // The default locale must have the form language_COUNTRY, for example "en_GB" becoming
        // Locale("en", "GB"). A value without '_' leaves loc[1] missing and construction fails.
        String[] loc = language.split("_");
        Locale locale = new Locale(loc[0], loc[1]);
        // parseDefaulting only affects parsing: a pattern without seconds still parses, with
        // seconds set to 0. Formatting is unchanged.
        dateTimeFormat_m = new DateTimeFormatterBuilder().appendPattern(formatSettingsManager.getDateTimeFormat()).parseDefaulting(ChronoField.SECOND_OF_MINUTE, 0).toFormatter(locale);
        dateFormat_m = DateTimeFormatter.ofPattern(formatSettingsManager.getDateFormat()).withLocale(locale);
        timeFormat_m = DateTimeFormatter.ofPattern(formatSettingsManager.getTimeFormat()).withLocale(locale);
        String timezoneId = settingsManager.getGlobalSettings().getDefaultTimezoneId();
        // With no configured timezone, the JVM default zone is used for all rendering.
        if (timezoneId != null) {
            zoneId_m = ZoneId.of(settingsManager.getGlobalSettings().getDefaultTimezoneId());
        } else {
            zoneId_m = ZoneId.systemDefault();
        }
    }

    /**
     * Is Confluence DC in Read Only mode?
     *
     * @return Returns true if in ReadOnlyMode.
     */
    public boolean isConfluenceReadOnly() {
        // Logged at info on every call that finds read-only mode, so frequent callers produce
        // frequent log lines.
        if (accessModeService_m.isReadOnlyAccessModeEnabled()) {
            logger_m.info("Confluence is in DC Read Only mode");
            return true;
        }
        return false;
    }

    /**
     * Hook for enabling debug logging in debug mode; currently has no effect.
     */
    public static void enableLogging() {
        if (inDebug_m) {
        }
    }

    /**
     * Convert an Instant into a string containing Date and Time using the format specified in global settings
     *
     * @param instant The instant
     * @return A localized String date time
     */
    public String renderDateTime(Instant instant) {
        return dateTimeFormat_m.format(instant.atZone(zoneId_m));
    }

    /**
     * Convert an Instant into a string containing Date using the format specified in global settings
     *
     * @param instant The instant
     * @return A localized String date
     */
    public String renderDate(Instant instant) {
        return dateFormat_m.format(instant.atZone(zoneId_m));
    }

    /**
     * Convert an LocalDate into a string containing Date using the format specified in global settings
     *
     * @param date The LocalDate
     * @return A localized String date
     */
    public String renderDate(LocalDate date) {
        // The date is taken as midnight in the configured zone, so converting back through that
        // same zone renders the same calendar date.
        return renderDate(date.atStartOfDay().atZone(zoneId_m).toInstant());
    }

    /**
     * Convert an Instant into a string containing Time using the format specified in global settings
     *
     * @param instant The instant
     * @return A localized String time
     */
    public String renderTime(Instant instant) {
        return timeFormat_m.format(instant.atZone(zoneId_m));
    }

    /**
     * Add or remove a permission on a page
     *
     * @param ceo             The Page to modify
     * @param action          Add or Remove
     * @param type            EDIT, VIEW, etc.
     * @param restrictionType Group or User
     * @param restrictionName Name of the group or user
     * @return Return true if a modification is made
     */
    public synchronized boolean SetPermission(ContentEntityObject ceo, String action, String type, String restrictionType, String restrictionName) {
        // synchronized on this shared bean, so concurrent permission changes made through it run
        // one at a time.
        logger_m.info(action + " " + restrictionType + " for " + restrictionName);
        boolean modified = false;

        // Any restrictionType other than "Group" is handled as a user, and any action other than
        // "Add" removes. All comparisons ignore case.
        if (restrictionType.equalsIgnoreCase("Group")) {
            if (action.equalsIgnoreCase("Add")) {
                ContentPermission group = ContentPermission.createGroupPermission(type, restrictionName);
                ceo.addPermission(group);
                modified = true;
                logger_m.info("Added group restriction " + group.toString());
            } else {
                List<ContentPermissionSet> permissionSets = contentPermissionManager_m.getContentPermissionSets(ceo, type);
                for (ContentPermissionSet permissionSet : permissionSets) {
                    for (ContentPermission permission : permissionSet) {
                        if (permission.getGroupName() != null && permission.getGroupName().equalsIgnoreCase(restrictionName)) {
                            contentPermissionManager_m.removeContentPermission(permission);
                            modified = true;
                            logger_m.info("Removed group restriction " + permission.toString());
                            // The break leaves only the inner loop, so at most one matching
                            // permission is removed from each permission set, while every set is
                            // still visited.
                            break;
                        }
                    }
                }
            }
        } else {
            // User
            if (action.equalsIgnoreCase("Add")) {
                ContentPermission user = ContentPermission.createUserPermission(type, userAccessor_m.getUserByName(restrictionName));
                ceo.addPermission(user);
                // Adding always reports a modification, even if an equal permission already
                // exists.
                modified = true;
            } else {
                List<ContentPermissionSet> permissionSets = contentPermissionManager_m.getContentPermissionSets(ceo, type);

                for (ContentPermissionSet permissionSet : permissionSets) {
                    for (ContentPermission permission : permissionSet) {
                        if (permission.getUserSubject() != null && permission.getUserSubject().getName().equalsIgnoreCase(restrictionName)) {
                            contentPermissionManager_m.removeContentPermission(permission);
                            modified = true;
                            logger_m.info("Removed User restriction: " + permission.toString());
                            break;
                        }
                    }
                }
            }
        }

        return modified;
    }

    /**
     * Get Admin user
     * Looks for a licensed "admin" or "administrator" account.
     * Otherwise returns the first licensed member of confluence-administrators.
     * If unsuccessful, return null.
     *
     * @return The admin user, or null
     */
    @Nullable
    public ConfluenceUser getAdminUser() {
        // Lookup order: "admin", then "administrator", then the first licensed member of
        // confluence-administrators in the order the accessor returns them. Unlicensed accounts
        // are skipped at every step.
        ConfluenceUser admin = userAccessor_m.getUserByName("admin");

        if (admin != null && userManager_m.isLicensed(admin.getKey())) {
            return admin;
        }
        admin = userAccessor_m.getUserByName("administrator");
        if (admin != null && userManager_m.isLicensed(admin.getKey())) {
            return admin;
        }

        // Fall back to the members of confluence-administrators
        Group adminGroup = userAccessor_m.getGroup("confluence-administrators");
        List<ConfluenceUser> admins = (List) userAccessor_m.getMembers(adminGroup);
        //return the first active account
        for (ConfluenceUser user : admins) {
            if (userManager_m.isLicensed(user.getKey())) {
                return user;
            }
        }
        return null;
    }

    /**
     * Get macroId
     *
     * @param conversionContext The macro's conversion context
     * @return The Macro ID, or "draft" if the page is being edited
     */
    public String getMacroId(ConversionContext conversionContext) {
        MacroDefinition macroDefinition = (MacroDefinition) conversionContext.getProperty("macroDefinition");
        Optional<MacroId> macroId = macroDefinition.getMacroIdentifier();

        try {
            // An empty Optional makes get() throw; that case means the macro has no id yet and
            // yields "draft".
            return macroId.get().getId();
        } catch (Exception e) {
            return "draft"; // Macro id doesn't exist when it's drafted
        }
    }

    /**
     * Shows a warning box in the screen
     *
     * @param macroName The name of the Macro, for example EF Background Workers
     * @param message   The messages to show, plain text or HTML
     * @return A string of any formatted text to print out.
     */
    public String warningMessage(String macroName, String message, ConversionContext conversionContext) {
        // Plain text is wrapped in a paragraph so the rich-text body always holds block content.
        // Both macroName and message go into storage markup as is, so they must already be valid
        // storage format.
        if (!message.startsWith("<p>")) {
            message = "<p>" + message + "</p>";
        }
        String text = "<ac:structured-macro ac:name=\"warning\">\n<ac:parameter ac:name=\"title\">" + macroName + "</ac:parameter>\n<ac:rich-text-body>" + message + "</ac:rich-text-body>\n</ac:structured-macro>";
        try {
            return xhtmlContent_m.convertStorageToView(text, conversionContext);
        } catch (Exception e) {
            logger_m.error(getStackTrace(e));
            // Conversion failures are logged and returned as visible text instead of being thrown,
            // so the caller's rendering continues.
            return "ERROR: " + e.toString();
        }
    }

    /**
     * Shows a message box of the given type in the screen
     *
     * @param messageType The message macro to use, for example warning or info
     * @param macroName   The name of the Macro, for example EF Background Workers
     * @param message     The messages to show, plain text or HTML
     * @return A string of any formatted text to print out.
     */
    public String showMessage(String messageType, String macroName, String message, ConversionContext conversionContext) {
        if (!message.startsWith("<p>")) {
            message = "<p>" + message + "</p>";
        }
        // The message type is lowercased to form the macro name, so "Info" renders the info macro.
        String text = String.format("<ac:structured-macro ac:name=\"%s\"><ac:parameter ac:name=\"title\">%s</ac:parameter><ac:rich-text-body>%s</ac:rich-text-body></ac:structured-macro>", messageType.toLowerCase(), macroName, message);
        try {
            return xhtmlContent_m.convertStorageToView(text, conversionContext);
        } catch (Exception e) {
            logger_m.error(getStackTrace(e));
            return "ERROR: " + e.toString();
        }
    }

    /**
     * Creates a link to a provided Content Entity Object
     *
     * @param ceo The Content Entity Object to link to
     * @return The URL as a string
     */
    public String createLinkToPage(ContentEntityObject ceo) {
        return settingsManager_m.getGlobalSettings().getBaseUrl() + ceo.getUrlPath();
    }

    @Nullable
    public ConfluenceUser getUser(String userName) {
        return userAccessor_m.getUserByName(userName);
    }

    public boolean isUserAdministrator(ConfluenceUser user, @Nullable String spaceKey) {
        try {
            boolean confAdmin = permissionManager_m.hasPermission(user, Permission.ADMINISTER, PermissionManager.TARGET_APPLICATION);
            // A null spaceKey checks only global administration. Any exception, for example from
            // an unknown space, is reported as false.
            boolean spaceAdmin = ((spaceKey != null) && permissionManager_m.hasPermission(user, Permission.ADMINISTER, spaceManager_m.getSpace(spaceKey)));
            return confAdmin || spaceAdmin;
        } catch (Exception e) {
            // return false if there is any error with executing this method.
            return false;
        }
    }

    public boolean isUserInGroup(ConfluenceUser user, String group) {
        try {
            // A null or empty group means no group restriction, so every user passes. Otherwise
            // the match is exact and case-sensitive.
            if (group == null || group.isEmpty()) return true;
            List<String> groups = userAccessor_m.getGroupNamesForUserName(user.getName());
            return groups.contains(group);
        } catch (Exception e) {
            return false;
        }
    }

    public List<String> getUsersInGroup(String groupName) {
        try {
            return userAccessor_m.getMemberNamesAsList(userAccessor_m.getGroup(groupName));
        } catch (Exception e) {
            // Any failure, such as an unknown group, yields an empty list that cannot be told
            // apart from an empty group.
            return Collections.emptyList();
        }
    }

    public String getEmail(String userName) {
        // The user must exist, since the result of the lookup is dereferenced directly.
        return userAccessor_m.getUserByName(userName).getEmail();
    }

    public String getFullName(String userName) {
        return userAccessor_m.getUserByName(userName).getFullName();
    }

    /**
     * Get a user's full name from their User Key
     *
     * @param userKey user key
     * @return full name of user
     */
    public String getFullNameFromKey(String userKey) {
        UserKey key = new UserKey(userKey);
        ConfluenceUser user = userAccessor_m.getUserByKey(key);
        // Returns null rather than failing when no user has this key.
        return user != null ? user.getFullName() : null;
    }

    /**
     * Get user from their user Key
     *
     * @param userKey user key
     * @return User object
     */
    public ConfluenceUser getUserFromKey(String userKey) {
        return userAccessor_m.getUserByKey(new UserKey(userKey));
    }

    /**
     * Get user from their FullName
     * Only works if FullName is unique, otherwise returns first result.
     *
     * @param fullName String
     * @return User object
     */
    public ConfluenceUser getUserFromFullName(String fullName) {
        Pager<User> users = userAccessor_m.getUsers();

        // Scans every user page by page until the first exact, case-sensitive full name match, so
        // cost grows with the user count. The match is looked up again by name to return a
        // ConfluenceUser; null means no match.
        while (true) {
            for (User user : users.getCurrentPage()) {
                if (fullName.equals(user.getFullName())) {
                    return userAccessor_m.getUserByName(user.getName());
                }
            }
            if (users.onLastPage()) {
                return null;
            }
            users.nextPage();
        }
    }

    public String getImageUrlString(final ConfluenceUser user, String i18nAnonymous) {
        final String template = "<img id=\"simple-tooltip\" src=\"@userPictureUrl\" class=\"ef-img-circle\" align=\"middle\" width=\"40\" height=\"40\" title=\"@userName\">";

        String userPictureUrl;
        String userName;
        try {
            // Any failure here, including a null user, falls back to the default picture and the
            // supplied anonymous label.
            userPictureUrl = userAccessor_m.getUserProfilePicture(user).getUriReference();
            userName = user.getFullName();
        } catch (Exception e) {
            userPictureUrl = settingsManager_m.getGlobalSettings().getBaseUrl() + "/images/icons/profilepics/default.png";
            userName = i18nAnonymous;
        }
        String html = template.replace("@userPictureUrl", userPictureUrl);
        // Only the name is escaped; the picture URL is inserted unchanged.
        html = html.replace("@userName", escapeHtml(userName));

        return html;
    }

    public String getHtmlLink(ContentEntityObject page) {
        return "<a href=\"" + settingsManager_m.getGlobalSettings().getBaseUrl() + page.getUrlPath() + "\">" + escapeHtml(page.getTitle()) + "</a>";
    }

    /**
     * Escapes the five markup-significant characters; null stays null. For example, Tom & "Jerry"
     * becomes Tom &amp; &quot;Jerry&quot;.
     */
    private static String escapeHtml(String text) {
        if (text == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder(text.length());
        for (char c : text.toCharArray()) {
            switch (c) {
                case '&': sb.append("&amp;"); break;
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                case '"': sb.append("&quot;"); break;
                case '\'': sb.append("&#39;"); break;
                default: sb.append(c);
            }
        }
        return sb.toString();
    }

    /**
     * Convert HTML into wikimarkup
     *
     * @param htmlText The html text
     * @return A string which is the htmlText converted to Wikimarkup
     */
    public String convertHTMLtoWiki(String htmlText) {
        DefaultConfluenceWysiwygConverter converter = new DefaultConfluenceWysiwygConverter();
        converter.setWysiwygConverter(new DefaultWysiwygConverter());
        String wiki = replaceEmoticons(htmlText);
        // Turn blockquotes into wiki "bq." lines before conversion
        wiki = wiki.replaceAll("<blockquote>[\\s.]*<p>(.*)<\\/p>[\\s.]*<\\/blockquote>", "bq. $1<br>");
        wiki = converter.convertXHtmlToWikiMarkup((ContentEntityObject) null, wiki);

        // A wiki line break, two backslashes, becomes a newline
        wiki = wiki.replaceAll("\\\\\\\\", "\n");

        // De-escape some characters
        wiki = wiki.replaceAll("\\\\(\\*)|\\\\(\\!)|\\\\(\\-)|\\\\(\\#)", "$1");

        // Use this regex pattern to remove the extra empty line after headings.

        Pattern p = Pattern.compile("(h[\\d]\\..*\\n)(\\n)");
        Matcher m = p.matcher(wiki);
        if (m.find()) {
            wiki = m.replaceAll("$1");
        }

        // Use this regex pattern to remove the extra empty line after headings.
        Pattern headingPattern = Pattern.compile("(h[1|2]\\..*\\n)(\\n)");
        Matcher headingMatcher = headingPattern.matcher(wiki);
        if (headingMatcher.find()) {
            wiki = headingMatcher.replaceAll("$1");
        }

        return wiki;
    }

    /**
     * Converts an HTML String that contains IMG tags for emoticons into text versions
     *
     * @param html A string containing HTML
     * @return A string containing text only
     */
    public String replaceEmoticons(String html) {
        Pattern p = Pattern.compile("<img class=\"emoticon (.+?)\" .*?>");
        Matcher m = p.matcher(html);
        String result = html;
        while (m.find()) {
            if (m.group().contains("emoticon-tick")) {
                result = m.replaceFirst("(/)");
            } else if (m.group().contains("emoticon-smile")) {
                result = m.replaceFirst(":)");
            } else if (m.group().contains("emoticon-wink")) {
                result = m.replaceFirst(";)");
            } else if (m.group().contains("emoticon-sad")) {
                result = m.replaceFirst(":(");
            } else if (m.group().contains("emoticon-cheeky")) {
                result = m.replaceFirst(":P");
            } else if (m.group().contains("emoticon-laugh")) {
                result = m.replaceFirst(":D");
            } else if (m.group().contains("emoticon-yellow-star")) {
                result = m.replaceFirst("(*y)");
            } else if (m.group().contains("emoticon-red-star")) {
                result = m.replaceFirst("(*r)");
            } else if (m.group().contains("emoticon-green-star")) {
                result = m.replaceFirst("(*g)");
            } else if (m.group().contains("emoticon-blue-star")) {
                result = m.replaceFirst("(*b)");
            } else if (m.group().contains("emoticon-warning")) {
                result = m.replaceFirst("(!)");
            } else if (m.group().contains("emoticon-minus")) {
                result = m.replaceFirst("(-)");
            } else if (m.group().contains("emoticon-plus")) {
                result = m.replaceFirst("(+)");
            } else if (m.group().contains("emoticon-question")) {
                result = m.replaceFirst("(?)");
            } else if (m.group().contains("emoticon-information")) {
                result = m.replaceFirst("(i)");
            } else if (m.group().contains("emoticon-thumbs-up")) {
                result = m.replaceFirst("(y)");
            } else if (m.group().contains("emoticon-thumbs-down")) {
                result = m.replaceFirst("(n)");
            } else if (m.group().contains("emoticon-heart")) {
                result = m.replaceFirst("<3");
            } else if (m.group().contains("emoticon-broken-heart")) {
                result = m.replaceFirst("</3");
            } else if (m.group().contains("emoticon-light-on")) {
                result = m.replaceFirst("(on)");
            } else if (m.group().contains("emoticon-light-off")) {
                result = m.replaceFirst("(off)");
            } else {
                result = m.replaceFirst("Unknown Emoticon: $1");
            }
            // Each pass replaces only the leftmost remaining emoticon and then rescans the new
            // string. This ends because no replacement text contains another `<img
            // class="emoticon` tag. An unlisted class such as `emoticon emoticon-foo` becomes
            // "Unknown Emoticon: emoticon-foo".
            m = p.matcher(result);
        }
        return result;
    }

    /**
     * Converts Wiki text into HTML
     *
     * @param wikiText    The wiki text to convert to HTML
     * @param pageContext The current page context ConversionContext
     * @return Returns HTML version of Wiki input text.
     */
    public String convertWikitoHTML(String wikiText, ConversionContext pageContext) {
        try {
            return xhtmlContent_m.convertWikiToView(wikiText, pageContext, null);
        } catch (Exception e) {
            // If rendering to view fails, storage format is returned instead, so callers may
            // receive either form.
            return xhtmlContent_m.convertWikiToStorage(wikiText, pageContext, null);
        }
    }

    public String convertLinkToPage(String content, String blogTitle, String pageTitle) {

        Pattern p = Pattern.compile("(<ac:link><ri:)(blog-post)( ri:content-title=\")(" + Pattern.quote(blogTitle) + ")(\" ri:posting-day=\"[0-9|\\/]+)(\" \\/><\\/ac:link>)");
        Matcher m = p.matcher(content);
        String result = content;
        while (m.find()) {
            // The blog title is matched through Pattern.quote and the page title inserted through
            // quoteReplacement, so regex and '$' characters in titles are taken literally. The
            // posting-day attribute is dropped. The rewritten link uses ri:page, so it no longer
            // matches and the loop ends.
            result = m.replaceFirst("$1page$3" + Matcher.quoteReplacement(pageTitle) + "$6");
            m = p.matcher(result);
        }

        return result;
    }

    public String convertLinkToBlog(String content, String pageTitle, String blogTitle, String postingDay) {

        Pattern p = Pattern.compile("(<ac:link><ri:)(page)( ri:content-title=\")(" + Pattern.quote(pageTitle) + ")(\" \\/><\\/ac:link>)");
        Matcher m = p.matcher(content);
        String result = content;
        while (m.find()) {
            // postingDay is inserted into the replacement without quoting, so it must not contain
            // '$' or '\'. The rewritten link is a blog-post link, which the page pattern no longer
            // matches.
            result = m.replaceFirst("$1blog-post$3" + Matcher.quoteReplacement(blogTitle) + "\" ri:posting-day=\"" + postingDay + "$5");
            m = p.matcher(result);
        }

        return result;
    }

    public String updateOutgoingLinks(ContentEntityObject updatee, ContentEntityObject from, ContentEntityObject to) {
        // When the target is a Page, links to a blog post titled like `from` are rewritten to page
        // links; otherwise page links are rewritten to blog-post links. Any target that is not a
        // Page must be a BlogPost for the cast to succeed. Only the new body text is returned and
        // nothing is saved.
        if (to instanceof Page) {
            return convertLinkToPage(updatee.getBodyAsString(), from.getTitle(), to.getTitle());
        } else {
            BlogPost post = (BlogPost) to;
            return convertLinkToBlog(updatee.getBodyAsString(), from.getTitle(), post.getTitle(), post.getDatePath());
        }
    }

    // Prevent XSS, not more than needed
    public String escapeScriptTagsDoNotUse(String text) {
        // This is a fallback in case the text is encased in encodeURIcomponent

        try {
            text = URLDecoder.decode(text, "UTF-8");
        } catch (Exception e) {
            ;
        }

        return text == null ? null :
                // Check for script, style, iframe
                text.replaceAll("(?i)<(\\/?)\\s*(script|style|iframe)\\s*>?", "&lt;$1$2&gt;");
    }


    /**
     * Cleans HTML, also supports WikiMarkup by running replacing line breaks with <br>, assuming Wiki markup was surrounded by {html}
     *
     * @param text The HTML or WikiMarkup to clean
     * @param wiki Whether to convert WikiMarkup
     * @return HTML that is cleaned, will not include inline CSS style or img tags.
     */

    public String cleanHtml(String text, boolean wiki) {
        // Null and empty input both give an empty string, never null.
        if (text == null || text.isEmpty()) {
            return "";
        }

        if (wiki) {
            // In wiki mode, line breaks and spaces are turned into markup so the cleaner keeps
            // them. They are turned back into spaces afterwards, which also affects any &nbsp;
            // already in the input.
            text = text.replaceAll("\\n", "<br>");
            text = text.replaceAll(" ", "&nbsp;");
        }
        text = StringUtil.htmlUnescape(text);
        String clean = Jsoup.clean(text, mySafelist_m);
        if (wiki) {
            clean = clean.replaceAll("\\n<br>", ""); // A weird string that Jsoup inserts for no good reason
            clean = clean.replaceAll("&nbsp;", " ");
        }

        return clean;
    }

    public static String getStackTrace(Exception e) {
        StringWriter stringWriter = new StringWriter();
        PrintWriter printWriter = new PrintWriter(stringWriter);
        e.printStackTrace(printWriter);
        return stringWriter.toString();
    }

    public String getCallStack() {
        // The first frames are Thread.getStackTrace and this method itself.
        StackTraceElement[] stackTrace = Thread.currentThread().getStackTrace();
        StringBuilder builder = new StringBuilder();
        for (StackTraceElement el : stackTrace) {
            builder.append(el.toString() + "\n");
        }

        return builder.toString();
    }

    // Take an HTML string and convert any HTML that is converted from the editor.
    // back to the original storage format

    public String convertMacroEditorToStorage(String html) {
        Document doc = Jsoup.parse(html);

        // Block macros are converted before inline ones; both selections are taken from the
        // document as it stands when each select runs.
        Elements elems = doc.select(".wysiwyg-macro");
        for (Element el : elems) {
            replaceHTMLwithXML(doc, el);
        }

        Elements inlineElems = doc.select(".editor-inline-macro");
        for (Element el : inlineElems) {
            replaceHTMLwithXML(doc, el);
        }

        // Jsoup.parse wraps the fragment in html and body elements, so only the body's inner HTML
        // is returned.
        return doc.body().html();
    }

    private void replaceHTMLwithXML(Document doc, Element el) {
        Element newEl = doc.createElement("ac:structured-macro");

        newEl.attr("ac:name", el.attr("data-macro-name"));
        newEl.attr("ac:schema-version", el.attr("data-macro-schema-version"));

        String macro_params = el.attr("data-macro-parameters");
        if (!macro_params.isEmpty()) {
            String[] params = macro_params.split("\\|");
            for (String param : params) {
                // Parameters arrive as "key=value|key=value". For example,
                // "title=Hello|colour=Red" yields two ac:parameter elements. Each pair must
                // contain '=', or keyVal[1] does not exist. A value containing '=' keeps only the
                // part before its second '='.
                String[] keyVal = param.split("=");
                Element parameter = doc.createElement("ac:parameter");
                parameter.attr("ac:name", keyVal[0]);
                // text() stores the value as text, so markup characters in the value are escaped
                // rather than parsed.
                parameter.text(keyVal[1]);
                newEl.appendChild(parameter);
            }
        }

        String macro_body_type = el.attr("data-macro-body-type");
        // Only RICH_TEXT bodies are carried over; any other body type produces a macro with
        // parameters and no body. A missing .wysiwyg-macro-body still yields an empty
        // ac:rich-text-body.
        if (macro_body_type.equalsIgnoreCase("RICH_TEXT")) {
            Element wmb = el.select(".wysiwyg-macro-body").first();
            Element rtb = doc.createElement("ac:rich-text-body");
            if (wmb != null) {
                rtb.html(wmb.html());
            }
            newEl.appendChild(rtb);
        }

        el.replaceWith(newEl);
    }

    public void savePageVersion(String pageId, String userName, String versionComment, final String body, final boolean sendEmail, final boolean sendEvent) throws InterruptedException {
        // pageId must parse as a long. An unknown userName gives a null user, which leaves the
        // last modifier unchanged.
        savePageVersion(pageManager_m.getById(Long.parseLong(pageId)), userAccessor_m.getUserByName(userName), versionComment, body, sendEmail, sendEvent);
    }

    /**
     * Create new version of page with new body and new user
     *
     * @param page           The existing page
     * @param user           New user to save as: PageSpecificFields.LAST_AUTHOR
     * @param versionComment The new version comment
     * @param body           New Body
     */
    public synchronized void savePageVersion(ContentEntityObject page, final ConfluenceUser user, String versionComment, final String body, final boolean sendEmail, final boolean sendEvent) throws InterruptedException {
        final String comment = versionComment;
        final String newBody = body;

        DefaultSaveContext.Builder builder = DefaultSaveContext.builder();
        // The flags say what to send, while the builder takes what to suppress, hence the
        // negation.
        builder.suppressEvents(!sendEvent);
        builder.suppressNotifications(!sendEmail);
        builder.updateLastModifier(true);
        SaveContext saveContext = builder.build();
        try {

            if (page instanceof Page) {
                pageManager_m.saveNewVersion((Page) page, new Modification<Page>() {
                    @Override
                    public void modify(Page page) {
                        // Null comment, user or body each leave that field of the page unchanged.
                        if (comment != null) {
                            page.setVersionComment(comment);
                        }

                        if (user != null) {
                            page.setLastModifier(user);
                        }

                        if (newBody != null) {
                            page.setBodyAsString(newBody);
                        }
                    }
                }, saveContext);
            } else {
                pageManager_m.saveNewVersion((BlogPost) page, new Modification<BlogPost>() {
                    @Override
                    public void modify(BlogPost page) {
                        if (comment != null) {
                            page.setVersionComment(comment);
                        }

                        if (user != null) {
                            page.setLastModifier(user);
                        }

                        if (newBody != null) {
                            page.setBodyAsString(newBody);
                        }
                    }
                }, saveContext);
            }
        } catch (Exception e) {
            // Logged, then rethrown so that callers see the failed save.
            logger_m.error(e.getMessage());
            throw e;
        }
    }

    /**
     *
     * @param conversionContext ConversionContext
     * @param param             Don't forget to set the type of macro parameter for Type: <strong>Page Link</strong>. Pages and Blogs are currently supported.
     * @return                  A Content Entity Object containing the parsed page or blog. Will return null if not found or if multiple pages or blogs share the same name.
     */
    @Deprecated
    public ContentEntityObject getCeoFromMacroParam(ConversionContext conversionContext, String param) {

        ContentEntityObject ceo = null;
        String spaceKey = conversionContext.getSpaceKey();
        MacroDefinition macro = (MacroDefinition) conversionContext.getProperty("macroDefinition");
        Link typedContent = macro.getTypedParameter(param, Link.class);
        PageResourceIdentifier ri = null;
        try {
            if (typedContent.getDestinationResourceIdentifier() instanceof PageResourceIdentifier) {
                ri = (PageResourceIdentifier) typedContent.getDestinationResourceIdentifier();
                // The link's own space key wins; otherwise the current page's space is used.
                ceo = pageManager_m.getPage(ri.getSpaceKey() != null ? ri.getSpaceKey() : spaceKey, ri.getTitle());
                if (ceo != null) return ceo;
            }

            if (typedContent.getDestinationResourceIdentifier() instanceof BlogPostResourceIdentifier) {
                BlogPostResourceIdentifier bpri = (BlogPostResourceIdentifier) typedContent.getDestinationResourceIdentifier();
                ceo = pageManager_m.getBlogPost(bpri.getSpaceKey() != null ? bpri.getSpaceKey() : spaceKey, bpri.getTitle(), bpri.getPostingDay());
                if (ceo != null) return ceo;
            }

            // couldn't find the page, but might be a blog that doesn't have a BlogPostResourceIdentifier?
            // Use ri because it's possible to have "title" as a Page Name in a Space so could have same name as a blog
            String title;
            if (ri != null) {
                Space space = spaceManager_m.getSpace(ri.getSpaceKey() != null ? ri.getSpaceKey() : spaceKey);
                title = ri.getTitle();
                if (space != null) {
                    List<BlogPost> blogs = pageManager_m.getBlogPosts(space, true);
                    for (BlogPost blog : blogs) {
                        if (blog.getTitle().equals(title)) {
                            if (ceo == null) {
                                ceo = blog;
                            } else {
                                logger_m.error("Duplicate BlogPosts found: " + title);
                                // Two blog posts with the same title make the result ambiguous, so
                                // null is returned instead of either.
                                return null;
                            }
                        }
                    }
                }
            } else {
                title = macro.getParameter(param);
                ceo = pageManager_m.getPage(spaceKey, title);
                if (ceo == null) {
                    Space space = spaceManager_m.getSpace(spaceKey);
                    List<BlogPost> blogs = pageManager_m.getBlogPosts(space, true);
                    for (BlogPost blog : blogs) {
                        if (blog.getTitle().equals(title)) {
                            if (ceo == null) {
                                ceo = blog;
                            } else {
                                logger_m.error("Duplicate BlogPosts found: " + title);
                                return null;
                            }
                        }
                    }
                }
            }

            if (ceo != null) return ceo;

            // Maybe the title is a content id
            try {
                // For example, a parameter of "123456" is tried as a content id.
                Long contentId = Long.parseLong(title);
                ceo = pageManager_m.getById(contentId);
            } catch (Exception e) {
            }

        } catch (Exception e) {
        }

        return ceo;
    }

    /**
     *
     * @param conversionContext ConversionContext
     * @param param             Don't forget to set the type of macro parameter for Type: <strong>Page Link</strong>. Pages and Blogs are currently supported.
     * @return                  A Content Object containing the parsed page or blog. Will return null if not found or if multiple pages or blogs share the same name.
     */
    @Nullable
    public Content getContentFromMacroParam(ConversionContext conversionContext, String param) {
        Content content = null;
        String spaceKey = conversionContext.getSpaceKey();
        MacroDefinition macro = (MacroDefinition) conversionContext.getProperty("macroDefinition");
        Link typedContent = macro.getTypedParameter(param, Link.class);
        PageResourceIdentifier ri = null;
        try {
            if (typedContent.getDestinationResourceIdentifier() instanceof PageResourceIdentifier) {
                ri = (PageResourceIdentifier) typedContent.getDestinationResourceIdentifier();
                // Same lookup order as getCeoFromMacroParam, using ContentManager instead of the
                // page manager.
                content = ContentManager.getPageByTitle(ri.getSpaceKey() != null ? ri.getSpaceKey() : spaceKey, ri.getTitle());
                if (content != null) return content;
            }

            if (typedContent.getDestinationResourceIdentifier() instanceof BlogPostResourceIdentifier) {
                BlogPostResourceIdentifier bpri = (BlogPostResourceIdentifier) typedContent.getDestinationResourceIdentifier();
                content = ContentManager.getBlogPost(bpri.getSpaceKey() != null ? bpri.getSpaceKey() : spaceKey, bpri.getTitle(), bpri.getPostingDay());
                if (content != null) return content;
            }

            // couldn't find the page, but might be a blog that doesn't have a BlogPostResourceIdentifier?
            // Use ri because it's possible to have "title" as a Page Name in a Space so could have same name as a blog
            String title;
            if (ri != null) {
                title = ri.getTitle();
                PageResponse<Content> blogs = ContentManager.getBlogPosts(ri.getSpaceKey() != null ? ri.getSpaceKey() : spaceKey);
                for (Content blog : blogs.getResults()) {
                    if (blog.getTitle().equals(title)) {
                        if (content == null) {
                            content = blog;
                        } else {
                            logger_m.error("Duplicate BlogPosts found: " + title);
                            // Duplicate blog titles make the result ambiguous, so null is
                            // returned.
                            return null;
                        }
                    }
                }
            } else {
                title = macro.getParameter(param);
                content = ContentManager.getPageByTitle(spaceKey, title);
                if (content == null) {
                    PageResponse<Content> blogs = ContentManager.getBlogPosts(spaceKey);
                    for (Content blog : blogs.getResults()) {
                        if (blog.getTitle().equals(title)) {
                            if (content == null) {
                                content = blog;
                            } else {
                                logger_m.error("Duplicate BlogPosts found: " + title);
                                return null;
                            }
                        }
                    }
                }
            }

            if (content != null) return content;

            // Maybe the title is a content id
            try {
                content = ContentManager.getContentById(Long.valueOf(title));
            } catch (Exception e) {
            }

        } catch (Exception e) {
        }

        return content;
    }

    /**
     * Update a content property, or create it if it does not yet exist.
     * The value of the content property will converted to a JsonString.
     *
     * @param content  Content object can be retrieved by calling ContentManager.getContentById();
     * @param property The name of the property
     * @param newData  The new value of the property
     * @return True if the user may edit the content, else false. You must handle exceptions in client
     */
    public boolean updateContentProperty(Content content, String property, JSONObject newData) {

        ConfluenceUser user = AuthenticatedUserThreadLocal.get();
        // Permission is checked for the user bound to the current thread.
        if (permissionManager_m.hasPermissionNoExemptions(user, Permission.EDIT, content)) {
            JsonContentProperty jcp = contentPropertyService_m.find().withContentId(content.getId()).withPropertyKey(property).fetchOrNull();
            if (jcp != null) {
                JSONObject json = new JSONObject(jcp.getValue().getValue());
                if (!json.equals(newData)) {
                    // An update must carry the next version number, so the stored version is
                    // incremented and marked as a minor edit.
                    int ver = jcp.getVersion().getNumber();
                    JsonContentProperty jproperty = JsonContentProperty.builder().content(content).key(property)
                            .value(new JsonString(newData.toString()))
                            .version(Version.builder().number(ver + 1).minorEdit(true).build())
                            .build();
                    contentPropertyService_m.update(jproperty);
                }
            } else { // create
                // A new property is created without a version.
                JsonContentProperty jproperty = JsonContentProperty.builder().content(content).key(property)
                        .value(new JsonString(newData.toString()))
                        .build();
                contentPropertyService_m.create(jproperty);
            }
            // Returns true whenever the user may edit, whether or not anything was written.
            return true;
        }
        return false;
    }

    /**
     * Remove a content property
     *
     * @param ceo      ContentEntityObject
     * @param property The name of the property
     * @return True if the property existed and was deleted. You must handle exceptions in client
     */
    public boolean removeContentProperty(ContentEntityObject ceo, String property) {

        ConfluenceUser user = AuthenticatedUserThreadLocal.get();
        if (permissionManager_m.hasPermissionNoExemptions(user, Permission.EDIT, ceo)) {
            Optional<JsonContentProperty> jpOpt = contentPropertyService_m.find().withContentId(ceo.getContentId()).withPropertyKey(property).fetch();
            if (jpOpt.isPresent()) {
                // Returns false both when the user may not edit and when the property does not
                // exist.
                contentPropertyService_m.delete(jpOpt.get());
                return true;
            }
        }

        return false;
    }

    /**
     * Get the contents of a content property
     *
     * @param ceo      ContentEntityObject
     * @param property The name of the property
     * @return The JSON string if it exists, else "{}"
     */
    public String getContentProperty(ContentEntityObject ceo, String property) {

        // No permission check is made here. A missing property yields "{}", so callers can always
        // parse the result as a JSON object.
        Optional<JsonContentProperty> jpOpt = contentPropertyService_m.find().withContentId(ceo.getContentId()).withPropertyKey(property).fetch();
        if (jpOpt.isPresent()) {
            JsonContentProperty jcp = jpOpt.get();
            return jcp.getValue().getValue();
        }

        return "{}";
    }

    /**
     * Get a list of content property keys
     *
     * @param ceo      ContentEntityObject
     * @return A list of content properties
     */
    public List<String> getContentPropertyKeys(ContentEntityObject ceo) {
        List<String> results = new ArrayList<>();
        try {
            Iterator<String> it = contentPropertyService_m.find().withContentId(ceo.getContentId()).fetchPropertyKeys();

            while(it.hasNext()) {
                String key = it.next();
                results.add(key);
            }
        } catch (Exception e) {
            // Do nothing
        }

        return results;
    }

    /**
     * Remove multiple content properties.
     *
     * @param ceo              ContentEntityObject
     * @param propertyKeys     The keys of the content properties to be deleted.
     * @return True if the user may edit the content, else false
     */
    public boolean removeContentPropertyKeys(ContentEntityObject ceo, List<String> propertyKeys) {
        ConfluenceUser user = AuthenticatedUserThreadLocal.get();
        if (permissionManager_m.hasPermissionNoExemptions(user, Permission.EDIT, ceo)) {
            ContentId contentId = ceo.getContentId();
            for (String property : propertyKeys) {
                // Missing keys are skipped. Deletions are not atomic: an exception partway leaves
                // earlier keys already deleted.
                Optional<JsonContentProperty> jpOpt = contentPropertyService_m.find().withContentId(contentId).withPropertyKey(property).fetch();
                if (jpOpt.isPresent()) {
                    contentPropertyService_m.delete(jpOpt.get());
                }
            }

            // Returns true whenever the user may edit, even if none of the keys existed.
            return true;
        }

        return false;
    }

    public String hidePageElements(boolean hideHeader, boolean hideSidebar, boolean hideFooter, boolean hideCreateButton, boolean hideBreadcrumbs, boolean hideTitle, boolean hidePageMetadata, boolean hideAllMenuButtons, boolean hideEditButton, boolean hideSaveFavourite, boolean hideWatchButton, boolean hideShareButton, boolean hideActionMenu, boolean hideLikes, boolean hideLabels, boolean hideComments) {
        StringBuilder builder = new StringBuilder();
        builder.append("<style type=\"text/css\">");
        if (hideSidebar) {
            // Hiding the sidebar also needs this separate rule to widen #main into the space the
            // sidebar leaves.
            builder.append("#main { margin-left: 0 !important; max-width: none !important; width: 100% !important} ");
            builder.append("div.ia-splitter-left, ");
        }
        // Hiding all menu buttons hides #navigation as a whole, so the individual button flags are
        // ignored in this case.
        if (hideAllMenuButtons) {
            builder.append("#navigation, ");
        } else {
            if (hideEditButton) builder.append("#editPageLink, ");
            if (hideSaveFavourite) builder.append("#page-favourite, ");
            if (hideWatchButton) builder.append("#watch-content-button, ");
            if (hideShareButton) builder.append("#shareContentLink, ");
            if (hideActionMenu) builder.append("#action-menu-link, #action-menu, ");
        }
        if (hideTitle) builder.append("#title-text, ");
        if (hideComments) builder.append("#comments-section, ");
        if (hidePageMetadata) builder.append("div.page-metadata, ");
        if (hideBreadcrumbs) builder.append("#breadcrumb-section, #page-metadata-banner, ");
        if (hideLabels) builder.append("#labels-section, ");
        if (hideLikes) builder.append("#likes-section, ");
        if (hideCreateButton) builder.append("#quick-create-page-button, #create-page-button, ");
        if (hideFooter) builder.append("#footer, ");
        if (hideHeader) builder.append("#header, ");
        // Every selector above ends in ", ", and this fixed last selector completes the list, so
        // the rule stays valid even when every flag is false. For example, hideTitle and
        // hideFooter alone give "#title-text, #footer, #page-control-hidden {display:none
        // !important;}".
        builder.append("#page-control-hidden {display:none !important;}");  // Closes the selector list
        builder.append("</style>");

        return builder.toString();
    }
}
