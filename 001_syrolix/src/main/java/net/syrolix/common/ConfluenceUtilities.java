/*
 * Helper operations for a Confluence plugin, grouped in one injected bean. They cover user and
 * group lookups, permission checks and content-restriction edits, saving new versions of pages and
 * blog posts, reading and writing JSON content properties, and converting text between HTML, wiki
 * markup, storage XHTML and editor macro placeholders. The methods do not call one another in any
 * required order. They share only the injected platform services, so the caller chains them, for
 * example resolving content with getCeoFromMacroParam, rewriting its body with updateOutgoingLinks
 * and then storing it with savePageVersion. Many methods catch exceptions and return a fallback
 * such as false, null, an empty list, "draft" or "{}", so callers must check the return values.
 */
package net.syrolix.common;

import com.atlassian.confluence.api.model.Expansion;
import com.atlassian.confluence.api.model.JsonString;
import com.atlassian.confluence.api.model.content.Content;
import com.atlassian.confluence.api.model.content.JsonContentProperty;
import com.atlassian.confluence.api.model.content.id.ContentId;
import com.atlassian.confluence.api.service.accessmode.AccessModeService;
import com.atlassian.confluence.api.service.content.ContentPropertyService;
import com.atlassian.confluence.api.service.content.ContentService;
import com.atlassian.confluence.content.render.xhtml.ConversionContext;
import com.atlassian.confluence.content.render.xhtml.model.resource.identifiers.BlogPostResourceIdentifier;
import com.atlassian.confluence.content.render.xhtml.model.resource.identifiers.PageResourceIdentifier;
import com.atlassian.confluence.content.render.xhtml.storage.macro.MacroId;
import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.core.ContentPermissionManager;
import com.atlassian.confluence.core.DefaultSaveContext;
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
import com.atlassian.confluence.setup.settings.SettingsManager;
import com.atlassian.confluence.spaces.Space;
import com.atlassian.confluence.spaces.SpaceManager;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.confluence.user.UserAccessor;
import com.atlassian.confluence.xhtml.api.Link;
import com.atlassian.confluence.xhtml.api.MacroDefinition;
import com.atlassian.confluence.xhtml.api.XhtmlContent;
import com.atlassian.fugue.Option;
import com.atlassian.json.jsonorg.JSONObject;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.renderer.wysiwyg.converter.DefaultWysiwygConverter;
import com.atlassian.sal.api.user.UserKey;
import com.atlassian.user.User;
import com.atlassian.user.search.page.Pager;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.management.ManagementFactory;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.inject.Inject;
import javax.inject.Named;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Named
public class ConfluenceUtilities {

    /**
     * These platform services are set once by the constructor and never reassigned. SetPermission
     * and savePageVersion are synchronized on this instance, so restriction edits and version
     * saves made through the same bean run one at a time.
     */
    private final SettingsManager settingsManager;
    private final UserAccessor userAccessor;
    private final PermissionManager permissionManager;
    private final SpaceManager spaceManager;
    private final PageManager pageManager;
    private final XhtmlContent xhtmlContent;
    private final ContentPermissionManager contentPermissionManager;
    private final AccessModeService accessModeService;
    private final ContentPropertyService contentPropertyService;
    private final ContentService contentService;
    private static final Logger logger = LoggerFactory.getLogger(ConfluenceUtilities.class);

    @Inject
    public ConfluenceUtilities(
        @ComponentImport SettingsManager settingsManager,
        @ComponentImport UserAccessor userAccessor,
        @ComponentImport PermissionManager permissionManager,
        @ComponentImport SpaceManager spaceManager,
        @ComponentImport PageManager pageManager,
        @ComponentImport XhtmlContent xhtmlContent,
        @ComponentImport ContentPermissionManager contentPermissionManager,
        @ComponentImport ContentPropertyService contentPropertyService,
        @ComponentImport ContentService contentService,
        @ComponentImport AccessModeService accessModeService
                              ){
        this.settingsManager          = settingsManager;
        this.userAccessor             = userAccessor;
        this.permissionManager        = permissionManager;
        this.spaceManager             = spaceManager;
        this.pageManager              = pageManager;
        this.xhtmlContent             = xhtmlContent;
        this.contentPermissionManager = contentPermissionManager;
        this.accessModeService        = accessModeService;
        this.contentPropertyService   = contentPropertyService;
        this.contentService           = contentService;
    }

    /**
     * Asks the access-mode service on each call and logs at info level every time read-only mode
     * is on, so frequent callers produce one log line per call.
     */
    public boolean isConfluenceReadOnly(){

        if (accessModeService.isReadOnlyAccessModeEnabled()){
            logger.info("Confluence is in DC Read Only mode");
            return true;
        }

        return false;
    }

    public static void enableLogging() {

        String vmArgs = ManagementFactory.getRuntimeMXBean().getInputArguments().toString();

        if(vmArgs.contains("-Datlassian.dev.mode=true")) {;
        }
    }

    /**
     * Adds or removes one view or edit restriction, as given by type, on the content.
     * restrictionType "Group" (any case) targets a group, and any other value targets a user.
     * action "Add" (any case) adds, and any other value removes. Returns true when something was
     * added or at least one matching entry was removed. For example, ("Remove", "Edit", "User",
     * "jdoe") returns false if no user restriction for jdoe exists.
     */
    public synchronized boolean SetPermission(ContentEntityObject ceo, String action, String type, String restrictionType, String restrictionName){

        boolean modified = false;
        logger.info(action + " " + restrictionType + " for " + restrictionName);

        if(restrictionType.equalsIgnoreCase("Group")){

            if(action.equalsIgnoreCase("Add")){

                // The new group permission is attached to the entity object. Unlike removal,
                // adding does not go through the content permission manager.
                ContentPermission group = ContentPermission.createGroupPermission(type, restrictionName);
                ceo.addPermission(group);
                modified = true;

                logger.info("Added group restriction "+ group.toString());
            }

            else{

                // Removal scans every permission set of the given type. Because of the break, at
                // most one matching entry is removed from each set, and names are compared without
                // regard to case.
                List<ContentPermissionSet> permissionSets = contentPermissionManager.getContentPermissionSets(ceo, type);

                for(ContentPermissionSet permissionSet : permissionSets){

                    for(ContentPermission cp : permissionSet){

                        // user restrictions in the same set have no group name
                        if(cp.getGroupName() != null && cp.getGroupName().equalsIgnoreCase(restrictionName)){

                            contentPermissionManager.removeContentPermission(cp);
                            modified = true;

                            logger.info("Removed group restriction " + cp.toString());

                            break;
                        }
                    }
                }
            }
        }

        else{

            if(action.equalsIgnoreCase("Add")){
                // The user is resolved by name first. An unknown name yields whatever
                // getUserByName returns, which is then passed straight to createUserPermission.
                // Unlike the group branch, a user add writes no log line.
                ContentPermission user = ContentPermission.createUserPermission(type, userAccessor.getUserByName(restrictionName));
                ceo.addPermission(user);

                modified = true;
            }

            else{

                List<ContentPermissionSet> permissionSets = contentPermissionManager.getContentPermissionSets(ceo, type);

                for(ContentPermissionSet permissionSet : permissionSets){

                    for(ContentPermission cp : permissionSet){

                        // group restrictions in the same set have no user subject
                        if(cp.getUserSubject() != null && cp.getUserSubject().getName().equalsIgnoreCase(restrictionName)){

                            contentPermissionManager.removeContentPermission(cp);
                            modified = true;

                            logger.info("Removed User restriction: "+cp.toString());

                            break;
                        }
                    }
                }
            }
        }

        return modified;
    }

    /**
     * Picks an administrator name from the confluence-administrators group. It prefers "admin",
     * then "administrator", and otherwise takes the first member listed. The group must have at
     * least one member, because get(0) on the empty list that getUsersInGroup returns on failure
     * throws.
     */
    public String getAdminUser() {

        List<String> users = getUsersInGroup("confluence-administrators");

        if (users.contains("admin")) { return "admin"; }
        if (users.contains("administrator")) { return  "administrator"; }

        return users.get(0);
    }

    /**
     * Reads the macro definition that the rendering pipeline stores under the "macroDefinition"
     * context property and returns its id.
     */
    public String getMacroId(ConversionContext conversionContext) {
        MacroDefinition macroDefinition  = (MacroDefinition) conversionContext.getProperty("macroDefinition");
        Option<MacroId> option = macroDefinition.getMacroId();

        // A macro that has not been saved yet has no id, and get() on an empty Option throws. That
        // case, and any other failure here, is reported as the id "draft".
        try {
            return  option.get().getId();
        }
        catch (Exception e){
            return "draft";
        }
    }

    /**
     * Builds a storage-format warning macro and renders it to view HTML. The title is HTML-escaped
     * but the message is not, because it goes into a rich-text body and may carry markup. A
     * message that does not start with "<p>" is wrapped in one paragraph, so "Bad input" becomes
     * "<p>Bad input</p>".
     */
    public String warningMessage(String macroName, String message, ConversionContext conversionContext){

        if (!message.startsWith("<p>")){
            message = "<p>" + message + "</p>";
        }

        String text = "<ac:structured-macro ac:name=\"warning\">\n<ac:parameter ac:name=\"title\">"+escapeHtml(macroName)+"</ac:parameter>\n"+
                               "<ac:rich-text-body>"+message+"</ac:rich-text-body>\n</ac:structured-macro>";

        try {

            return xhtmlContent.convertStorageToView(text, conversionContext);
        }
        catch (Exception e){

            // Rendering failures are logged with their full stack trace and returned as visible
            // text starting with "ERROR: " instead of being thrown, so a page still renders.
            logger.error(getStackTrace(e));
            return "ERROR: "+e.toString();
        }
    }

    /**
     * The result is the global base URL followed directly by the entity's URL path, with no
     * separator added.
     */
    public String createLinkToPage(ContentEntityObject ceo){
        return settingsManager.getGlobalSettings().getBaseUrl()+ceo.getUrlPath();
    }

    public ConfluenceUser getUser(String userName) {
        return userAccessor.getUserByName(userName);
    }

    /**
     * Returns true outright for system or Confluence administrators, and also when spaceKey is
     * null. Only in the remaining case does it check space ADMINISTER permission. For example, an
     * ordinary user with spaceKey null gets true, while the same user with a real key gets the
     * space permission result. Any exception gives false.
     */
    public boolean isUserAdministrator(ConfluenceUser user, String spaceKey) {

        try {

            return (    !permissionManager.isSystemAdministrator(user) &&
                        !permissionManager.isConfluenceAdministrator(user) &&
                        spaceKey != null ) ?
                        permissionManager.hasPermission(user, Permission.ADMINISTER, spaceManager.getSpace(spaceKey)) :
                        true;
        }
        catch (Exception e){ return false; }
    }

    /**
     * A null or empty group counts as no requirement and returns true. The match is an exact,
     * case-sensitive contains on the user's group names. Any exception, such as the one from
     * calling getName on a null user, gives false.
     */
    public boolean isUserInGroup(ConfluenceUser user, String group){

        try{

            if (group == null || group.isEmpty()) { return true ; }

            List<String> groups = userAccessor.getGroupNamesForUserName(user.getName());
            return groups.contains(group);
        }

        catch (Exception e){ return false; }
    }

    /**
     * Returns member names of the named group, or an empty list when the lookup throws, for
     * example for a group that does not exist.
     */
    public List<String> getUsersInGroup(String groupName){

        try{

            return  userAccessor.getMemberNamesAsList(userAccessor.getGroup(groupName));
        }

        catch (Exception e){ return Collections.emptyList(); }
    }

    /**
     * Both lookups here dereference the user directly, so an unknown name throws instead of
     * returning null.
     */
    public String getEmail(String userName) {
        return userAccessor.getUserByName(userName).getEmail();
    }

    public String getFullName(String userName) {
        return userAccessor.getUserByName(userName).getFullName();
    }


    /**
     * Unlike getFullName, this returns null when no user has the given key.
     */
    public String getFullNameFromKey(String userKey) {

        UserKey key = new UserKey(userKey);
        ConfluenceUser user = userAccessor.getUserByKey(key);

        return user != null ? user.getFullName() : null;
    }

    public ConfluenceUser getUserFromKey(String userKey) {

        return userAccessor.getUserByKey( new UserKey(userKey) );
    }


    /**
     * Walks the user pager page by page and returns the first user whose full name equals the
     * argument exactly and case-sensitively. The work grows with the number of users. Null is
     * returned after the last page is checked without a match.
     */
    public ConfluenceUser getUserFromFullName(String fullName) {

        Pager<User> users = userAccessor.getUsers();

        while(true) {

            for (User user : users.getCurrentPage()) {

                if( fullName.equals( user.getFullName() ) ){
                    return userAccessor.getUserByName(user.getName());
                }
            }

            // The last-page check comes after the scan, so the final page is still searched before
            // the method gives up.
            if (users.onLastPage()) return null;
            else

                users.nextPage();
        }
    }

    /**
     * Produces a 40x40 avatar img tag with the full name as its tooltip. If looking up the picture
     * or name throws, for example for a null user, the default profile picture under the base URL
     * and the supplied anonymous label are used.
     */
    public String getImageUrlString(ConfluenceUser user, String I18NAnonymous) {

        String template = "<img id=\"simple-tooltip\" src=\"@userPictureUrl\" class=\"ef-img-circle\" align=\"middle\" width=\"40\" height=\"40\" title=\"@userName\">";
        String userPictureUrl;
        String userName;

        try {

            userPictureUrl = userAccessor.getUserProfilePicture(user).getUriReference();
            userName = user.getFullName();
        }
        catch (Exception ex) {

            userPictureUrl = settingsManager.getGlobalSettings().getBaseUrl()+"/images/icons/profilepics/default.png";
            userName = I18NAnonymous;
        }

        // Both values are escaped before they are substituted into the attribute placeholders, so
        // a quote in a name cannot end the attribute early.
        String html = template.replace("@userPictureUrl", escapeHtml(userPictureUrl));
        return html.replace("@userName", escapeHtml(userName));
    }

    /**
     * The link target is the base URL plus the URL path, and both it and the title are
     * HTML-escaped.
     */
    public String getHtmlLink(ContentEntityObject page) {

        return "<a href=\"" + escapeHtml(settingsManager.getGlobalSettings().getBaseUrl() + page.getUrlPath()) + "\">" + escapeHtml(page.getTitle()) + "</a>";
    }

    /**
     * Escapes the five HTML-sensitive characters for use in text and quoted attributes, and passes
     * null through unchanged.
     */
    private static String escapeHtml(String value) {

        if (value == null) return null;

        // The ampersand is replaced first so the entities added by later steps are not escaped
        // again. For example, "a<b" becomes "a&lt;b", while an existing "&lt;" becomes "&amp;lt;".
        return value.replace("&", "&amp;")
                    .replace("<", "&lt;")
                    .replace(">", "&gt;")
                    .replace("\"", "&quot;")
                    .replace("'", "&#39;");
    }

    /**
     * Converts editor HTML to wiki markup in stages. Emoticon images become wiki emoticon codes,
     * single-paragraph blockquotes become "bq." lines, and the Wysiwyg converter produces the
     * markup, which is then tidied.
     */
    public String convertHTMLtoWiki(String htmlText) {

        DefaultConfluenceWysiwygConverter converter = new DefaultConfluenceWysiwygConverter();

        converter.setWysiwygConverter(new DefaultWysiwygConverter());

        // Convert the emoticon images to known emoticons
        String   wiki = replaceEmoticons(htmlText);

        // This is done before conversion so that a blockquote holding exactly one paragraph ends
        // up as a wiki "bq." line. For example, "<blockquote><p>Hi</p></blockquote>" becomes "bq.
        // Hi<br>".
        wiki          = wiki.replaceAll("<blockquote><p>(.*?)<\\/p><\\/blockquote>","bq. $1<br>");
        // The converter is called with a null content entity, so the result does not depend on any
        // page context.
        wiki          = converter.convertXHtmlToWikiMarkup((ContentEntityObject)null, wiki);

        // Removes backslash escapes the converter put in front of markup characters. For example,
        // "\*" becomes "*".
        wiki          = wiki.replaceAll("\\\\(\\*)|\\\\(\\!)|\\\\(\\-)|\\\\(\\#)","$1");

        // Deletes the blank line the converter leaves after a heading. For example, "h1.
        // Title\n\nText" becomes "h1. Title\nText".
        Pattern  pat  = Pattern.compile("(h[\\d]\\..*\\n)(\\n)");
        Matcher  mat  = pat.matcher(wiki);

        if (mat.find()) {
           wiki         = mat.replaceAll("$1");
        }

        pat  = Pattern.compile("(h[1|2]\\..*\\n)(\\n)");
        mat  = pat.matcher(wiki);

        if (mat.find()) {
            wiki         = mat.replaceAll("$1");
        }

        return wiki;


    }

    /**
     * Replaces each emoticon img tag with its wiki code, chosen by substring checks on the whole
     * matched tag. The tag's class attribute must start with "emoticon " and be followed by a
     * space to match. An unrecognised class becomes "Unknown Emoticon: " followed by the rest of
     * the class value.
     */
    public String replaceEmoticons (String html) {

        Pattern pattern  = Pattern.compile("<img class=\"emoticon (.+?)\" .*?>");
        Matcher matcher  = pattern.matcher(html);
        String result = html;

        while ( matcher.find() )
        {
            // The checks run in order and the first one that matches wins. Each branch uses
            // replaceFirst, which always acts on the earliest remaining tag, so tags are converted
            // left to right, one per pass.
            if      (matcher.group().contains("emoticon-tick"))             result = matcher.replaceFirst("(/)");
            else if (matcher.group().contains("emoticon-smile"))            result = matcher.replaceFirst(":)");
            else if (matcher.group().contains("emoticon-wink"))             result = matcher.replaceFirst(";)");
            else if (matcher.group().contains("emoticon-sad"))              result = matcher.replaceFirst(":(");
            else if (matcher.group().contains("emoticon-cheeky"))           result = matcher.replaceFirst(":P");
            else if (matcher.group().contains("emoticon-laugh"))            result = matcher.replaceFirst(":D");
            else if (matcher.group().contains("emoticon-yellow-star"))      result = matcher.replaceFirst("(*y)");
            else if (matcher.group().contains("emoticon-red-star"))         result = matcher.replaceFirst("(*r)");
            else if (matcher.group().contains("emoticon-green-star"))       result = matcher.replaceFirst("(*g)");
            else if (matcher.group().contains("emoticon-blue-star"))        result = matcher.replaceFirst("(*b)");
            else if (matcher.group().contains("emoticon-warning"))          result = matcher.replaceFirst("(!)");
            else if (matcher.group().contains("emoticon-minus"))            result = matcher.replaceFirst("(-)");
            else if (matcher.group().contains("emoticon-plus"))             result = matcher.replaceFirst("(+)");
            else if (matcher.group().contains("emoticon-question"))         result = matcher.replaceFirst("(?)");
            else if (matcher.group().contains("emoticon-information"))      result = matcher.replaceFirst("(i)");
            else if (matcher.group().contains("emoticon-thumbs-up"))        result = matcher.replaceFirst("(y)");
            else if (matcher.group().contains("emoticon-thumbs-down"))      result = matcher.replaceFirst("(n)");
            else if (matcher.group().contains("emoticon-heart"))            result = matcher.replaceFirst("<3");
            else if (matcher.group().contains("emoticon-broken-heart"))     result = matcher.replaceFirst("</3");
            else if (matcher.group().contains("emoticon-light-on"))         result = matcher.replaceFirst("(on)");
            else if (matcher.group().contains("emoticon-light-off"))        result = matcher.replaceFirst("(off)");
            else                                                            result = matcher.replaceFirst("Unknown Emoticon: $1");

            // The matcher is reset onto the updated text, so the next find starts again from the
            // beginning. The loop ends once the replacements leave no emoticon img tags behind.
            matcher.reset(result);
        }

        return result;
    }

    /**
     * Returns view HTML when wiki-to-view rendering works. If it throws, the same wiki text is
     * converted to storage format instead, so callers may get either format. An exception from
     * that fallback is passed on to the caller.
     */
    public String convertWikitoHTML(String wikiText, ConversionContext pageContext) {

        String html;

        try {

            html = xhtmlContent.convertWikiToView(wikiText, pageContext, null);

        } catch (Exception e) {

            html = xhtmlContent.convertWikiToStorage(wikiText, pageContext, null);
        }

        return html;
    }

    /**
     * Rewrites every storage-format link to a blog post titled blogTitle so that it points to a
     * page titled pageTitle. The posting-day attribute, group 5, is dropped because page links
     * have none. The new text is returned and nothing is saved.
     */
    public String convertLinkToPage (String content, String blogTitle, String pageTitle) {

        // titles are matched and inserted literally
        Pattern  pattern = Pattern.compile( "(<ac:link><ri:)(blog-post)( ri:content-title=\")(" + Pattern.quote(blogTitle) + ")(\" ri:posting-day=\"[0-9|\\/]+)(\" \\/><\\/ac:link>)");
        Matcher  matcher = pattern.matcher(content);

        String result = content;

        while ( matcher.find() )
        {
            // quoteReplacement keeps "$" or "\" in the new title from being read as group
            // references. The rewritten link is an ri:page link, so it no longer matches, and the
            // loop ends once every blog-post link to the title is converted.
            result = matcher.replaceFirst("$1page$3" + Matcher.quoteReplacement(pageTitle) + "$6");

            matcher.reset(result);
        }

        return result;
    }

    /**
     * This is the reverse of convertLinkToPage. Page links to pageTitle become blog-post links to
     * blogTitle, with ri:posting-day set to postingDay. The posting day is inserted as given, so
     * it must already be in the form the storage format expects.
     */
    public String convertLinkToBlog (String content, String pageTitle, String blogTitle, String postingDay) {

        // titles are matched and inserted literally
        Pattern  pattern = Pattern.compile( "(<ac:link><ri:)(page)( ri:content-title=\")(" + Pattern.quote(pageTitle) + ")(\" \\/><\\/ac:link>)");
        Matcher  matcher = pattern.matcher(content);

        String result = content;

        while ( matcher.find() )
        {
            result = matcher.replaceFirst("$1blog-post$3" + Matcher.quoteReplacement(blogTitle) + "\" ri:posting-day=\"" + postingDay + "$5");

            matcher.reset(result);
        }

        return result;
    }

    /**
     * Returns updatee's body with links to from redirected to to, choosing the rewrite by the
     * target's type. Any target that is not a Page is cast to BlogPost and given its date path as
     * the posting day. Only the returned string changes, and saving is left to the caller.
     */
    public String updateOutgoingLinks (ContentEntityObject updatee, ContentEntityObject from, ContentEntityObject to) {

        if (to instanceof Page) return convertLinkToPage(updatee.getBodyAsString(), from.getTitle(), to.getTitle());

        else {

            BlogPost post = (BlogPost)to;

            return convertLinkToBlog(updatee.getBodyAsString(), from.getTitle(), post.getTitle(), post.getDatePath());
        }
    }

    /**
     * URL-decodes the text as UTF-8 and then turns script, style and iframe tag openers, in any
     * case, into entity text.
     */
    public String escapeScriptTags(String text) {

        String output;

        try {
            // Decoding also changes "+" to a space and "%3C" to "<", so encoded tags are caught by
            // the replacement below. Malformed percent sequences make decode throw, and the
            // undecoded text is used instead.
            output = URLDecoder.decode(text, "UTF-8");
        } catch (Exception a) {
            output = text;
        }

        // For example, "</ STYLE >" becomes "&lt;/STYLE&gt;", while "<script src=x>" becomes
        // "&lt;script&gt; src=x>" because only the tag name and an immediately following ">" are
        // consumed.
        return output == null ? null : output.replaceAll("(?i)<(\\/?)\\s*(script|style|iframe)\\s*>?", "&lt;$1$2&gt;");
    }

    /**
     * Renders the exception's full printStackTrace output, including causes, as a single string
     * for logging.
     */
    public static String getStackTrace(Exception e) {

        StringWriter sw = new StringWriter();
        PrintWriter pw = new PrintWriter(sw);
        e.printStackTrace(pw);

        return sw.toString();
    }

    /**
     * Lists the current thread's stack frames one per line, innermost first, with each line ending
     * in a newline.
     */
    public String getCallStack() {
        StackTraceElement[] cause = Thread.currentThread().getStackTrace();

        StringBuilder builder = new StringBuilder();

        for (StackTraceElement el : cause) {
            builder.append(el.toString()+"\n");
        }

        return builder.toString();
    }

    /**
     * Turns editor macro placeholders back into storage-format ac:structured-macro elements. Jsoup
     * wraps the input in a full document, which is why only the body's inner HTML is returned.
     */
    public String convertMacroEditorToStorage(String html) {

        final Document doc = Jsoup.parse(html);

        Elements queryEls = doc.select(".wysiwyg-macro");

        for(Element el: queryEls) {
            replaceHTMLwithXML(doc, el);
        }

        // The second selection runs on the document after the first set of replacements, so an
        // element carrying both classes has already been replaced and is not found again.
        queryEls = doc.select(".editor-inline-macro");
        for(Element el: queryEls) {
            replaceHTMLwithXML(doc, el);
        }

        return doc.body().html();
    }

    /**
     * Builds one ac:structured-macro from the placeholder's data attributes and puts it in the
     * placeholder's place in the document.
     */
    private  void replaceHTMLwithXML(Document doc, Element el) {

        Element newEl  = doc.createElement ("ac:structured-macro");

        newEl.attr("ac:name", el.attr("data-macro-name"));
        newEl.attr("ac:schema-version", el.attr("data-macro-schema-version"));

        String macro_params = el.attr("data-macro-parameters");

        if(macro_params != null && !macro_params.isEmpty()) {

            // Parameters are stored as "key=value" pairs joined by "|". For example,
            // "title=Hello|icon=false" gives two ac:parameter children, title with "Hello" and
            // icon with "false".
            String[] params = macro_params.split("\\|");

            for(String param: params) {
                // The limit of 2 splits only at the first "=", so a value like "a=b" keeps its own
                // equals sign. A pair with no "=" gets an empty value.
                String[] keyVal = param.split("=", 2);

                Element parameter = doc.createElement("ac:parameter");
                parameter.attr("ac:name", keyVal[0]);
                // text() stores the value as escaped text, so markup characters in a parameter
                // value do not become elements.
                parameter.text(keyVal.length > 1 ? keyVal[1] : "");

                newEl.appendChild(parameter);
            }
        }

        String macro_body_type = el.attr("data-macro-body-type");

        // Only RICH_TEXT bodies are carried over, by copying the inner HTML of the first
        // .wysiwyg-macro-body element. Other body types produce a macro with no body element.
        if (macro_body_type != null && macro_body_type.equalsIgnoreCase("RICH_TEXT")) {
            Element wmb = el.select(".wysiwyg-macro-body").first();

            Element rtb  = doc.createElement ("ac:rich-text-body");

            rtb.html(wmb.html());

            newEl.appendChild(rtb);
        }

        el.replaceWith(newEl);

    }

    /**
     * Looks up the page by numeric id and the user by name, then delegates. A non-numeric id
     * throws NumberFormatException before anything is saved.
     */
    public void savePageVersion (String pageId, String userName, String versionComment, String body, boolean sendEmail, boolean sendEvent) throws InterruptedException {

        savePageVersion( pageManager.getById( Long.parseLong(pageId) ), userAccessor.getUserByName(userName), versionComment, body, sendEmail, sendEvent );
    }

    /**
     * Saves a new version of a page or blog post.
     *
     * @param ceo to be Modified
     * @param updater User making the changes
     * @param versionComment Comment to be added to the new Version of the Page
     * @param body string with the new Body value
     * @param callEmail true to be notified by e-mail
     * @param callEvent trigger the save event
     * @throws InterruptedException
     */

    public synchronized void savePageVersion (ContentEntityObject ceo, ConfluenceUser updater, String versionComment, String body, boolean callEmail, boolean callEvent) throws InterruptedException {

        // These final copies are captured by the anonymous Modification classes below.
        final String comment = versionComment;
        final String newBody = body;
        final ConfluenceUser user = updater;

        final DefaultSaveContext.Builder builder = DefaultSaveContext.builder();
        // The builder's flags suppress behaviour, so they are the inverse of the caller's flags.
        // callEvent=false suppresses events, and callEmail=false suppresses notifications.
        builder.suppressEvents(!callEvent);
        builder.suppressNotifications(!callEmail);
        builder.updateLastModifier(true);

        SaveContext saveContext = builder.build();

        try {

            // Any ceo that is not a Page is cast to BlogPost. Another content type would fail that
            // cast, and the failure is logged and rethrown like any other.
            if (ceo instanceof Page) {
                pageManager.saveNewVersion((Page) ceo, new Modification<Page>() {

                    @Override
                    public void modify(Page page) {

                        // A null comment, user or body leaves that field as it was in the new
                        // version. Passing all three as null still creates a new version with the
                        // same content.
                        if(comment != null) page.setVersionComment(comment);
                        if(user != null)  page.setLastModifier(user);
                        if(newBody != null)    page.setBodyAsString(newBody);
                    }
                }, saveContext);
            } else {

                pageManager.saveNewVersion((BlogPost)ceo, new Modification<BlogPost>() {

                    @Override
                    public void modify(BlogPost page) {

                        if(comment != null) page.setVersionComment(comment);
                        if(user != null)  page.setLastModifier(user);
                        if(newBody != null)    page.setBodyAsString(newBody);

                    }
                }, saveContext);
            }
        } catch (Exception e) {
            // The failure is logged by message only and then rethrown unchanged, so the caller
            // still sees it.
            logger.error(e.getMessage());
            throw e;
        }
    }

    /**
     * Resolves the content named by a macro parameter in several stages. It tries a page link,
     * then a blog-post link, then blog posts found by title, then the raw parameter as a page
     * title in the current space, and finally the title read as a numeric content id. Any
     * exception along the way ends the search and returns whatever has been found so far, possibly
     * null.
     */
    public ContentEntityObject getCeoFromMacroParam(ConversionContext conversionContext, String param) {

        ContentEntityObject ceo = null;

        String spaceKey = conversionContext.getSpaceKey();

        MacroDefinition macro  = (MacroDefinition)conversionContext.getProperty("macroDefinition");
        Link            typedContent = macro.getTypedParameter(param, Link.class);

        PageResourceIdentifier  ri = null;

        try {

            // When the link carries no space key, the space of the current rendering context is
            // used.
            if (typedContent.getDestinationResourceIdentifier() instanceof PageResourceIdentifier){

                ri = (PageResourceIdentifier)typedContent.getDestinationResourceIdentifier();

                ceo = pageManager.getPage((ri.getSpaceKey()!=null) ? ri.getSpaceKey() : spaceKey, ri.getTitle());

                if (ceo != null) return ceo;
            }

            // Blog posts are looked up by space, title and posting day together.
            if (typedContent.getDestinationResourceIdentifier() instanceof BlogPostResourceIdentifier) {

                final BlogPostResourceIdentifier bpri = (BlogPostResourceIdentifier)typedContent.getDestinationResourceIdentifier();

                ceo = pageManager.getBlogPost((bpri.getSpaceKey() != null) ? bpri.getSpaceKey() : spaceKey, bpri.getTitle(), bpri.getPostingDay());

                if (ceo  != null) return ceo;
            }

            String title;

            // ri is set only when the parameter was a page link. A failed page link falls back to
            // a title search among the space's blog posts, while every other case uses the raw
            // parameter value as a title.
            if (ri != null){

                final Space space = spaceManager.getSpace( (ri.getSpaceKey() !=null)? ri.getSpaceKey() : spaceKey );

                title = ri.getTitle();

                if(space!= null){

                    List<BlogPost> blogs = pageManager.getBlogPosts(space, true);

                    for(BlogPost blog : blogs){

                        // Titles must match exactly. If two blog posts share the title, null is
                        // returned instead of choosing one of them.
                        if (blog.getTitle().equals(title)) {

                            if(ceo == null){

                                ceo = blog;
                            }
                            else {

                                logger.error("Duplicate BlogPosts found: "+ title);
                                return null;
                            }
                        }
                    }
                }
            }
            else{

                // Here the raw parameter text is treated first as a page title in the context
                // space and then as a blog post title there, with the same rule for duplicates as
                // above.
                title = macro.getParameter(param);
                ceo = pageManager.getPage(spaceKey, title);

                if (ceo == null){

                    Space space = spaceManager.getSpace(spaceKey);
                    List<BlogPost> blogs = pageManager.getBlogPosts(space, true);

                    for (BlogPost blog : blogs){

                        if (blog.getTitle().equals(title)) {

                            if (ceo == null){

                                ceo = blog;
                            }
                            else {

                                logger.error("Duplicate BlogPosts found: "+title);
                                return null;
                            }
                        }
                    }
                }
            }

            if(ceo != null) return ceo;

            // Fall back to treating the title as a content id
            try {

                // For example, a parameter "12345" that names no page or blog post resolves to the
                // content with id 12345. A title that is not numeric throws here, which is ignored
                // and leaves ceo null.
                Long contentId = Long.parseLong(title);

                ceo = pageManager.getById(contentId);

            } catch (Exception ex) {}

        } catch (Exception e) {
        }

        return ceo;
    }

    /**
     * Writes newData as the JSON value of a content property, but only if the current thread's
     * user has EDIT permission on ceo without exemptions. The content can be passed in to save a
     * lookup, and it is fetched by id when it is null. Returns false only when permission is
     * missing or the content cannot be found.
     */
    public boolean updateContentProperty(ContentEntityObject ceo, Content content, String property, JSONObject newData) {

        ConfluenceUser user = AuthenticatedUserThreadLocal.get();

        if ( permissionManager.hasPermissionNoExemptions(user, Permission.EDIT, ceo) ){

            final ContentId contentId = ceo.getContentId();

            if (content == null) content = contentService.find().withId(contentId).fetchOrNull();

            if (content == null) return false;

            // An existing property is updated and a missing one is created. Either way the method
            // then returns true.
            Optional<JsonContentProperty> jcpOpt = contentPropertyService.find().withContentId(contentId).withPropertyKey(property).fetch();

            if( jcpOpt.isPresent() ){

                JsonContentProperty jcp = jcpOpt.get();
                JSONObject          json = new JSONObject( jcp.getValue().getValue() );

                // When the stored value equals newData, no write is made but true is still
                // returned.
                if ( !json.equals(newData) ) {

                    // An update must carry the next version number, so a property at version 3 is
                    // written as version 4 and marked as a minor edit.
                    int ver = jcp.getVersion().getNumber();

                    JsonContentProperty jproperty = JsonContentProperty.builder().
                            content( content ).key( property ).value( new JsonString( newData.toString() ) ).
                            version(com.atlassian.confluence.api.model.content.Version.builder().number(ver + 1).minorEdit(true).build()).build();

                    contentPropertyService.update(jproperty);
                }
            }

            else {

                JsonContentProperty jproperty = JsonContentProperty.builder().
                                                content( content ).key( property ).
                                                value( new JsonString( newData.toString() ) ).build();

                contentPropertyService.create( jproperty );
            }

            return true;
        }

        return false;
    }

    /**
     * Deletes one property. Returns true only when the current user has EDIT permission and the
     * property existed.
     */
    public boolean removeContentProperty(ContentEntityObject ceo, String property) {

        ConfluenceUser user = AuthenticatedUserThreadLocal.get();

        if ( permissionManager.hasPermissionNoExemptions(user, Permission.EDIT, ceo) ){

            Optional<JsonContentProperty> jpOpt = contentPropertyService.find().withContentId(ceo.getContentId()).withPropertyKey(property).fetch();

            if( jpOpt.isPresent() ){

                contentPropertyService.delete( jpOpt.get() );

                return true;
            }
        }

        return false;
    }

    /**
     * No permission check is made here. The raw stored JSON text is returned, or "{}" when the
     * property is absent, so callers can always parse the result as an object.
     */
    public String getContentProperty(ContentEntityObject ceo, String property) {

        Optional<JsonContentProperty> jpOpt = contentPropertyService.find().withContentId( ceo.getContentId() ).withPropertyKey(property).fetch();

        if ( jpOpt.isPresent() ) {

            JsonContentProperty jcp = jpOpt.get();
            return jcp.getValue().getValue();
        }

        return "{}";
    }

    /**
     * Collects every property key on the content. If listing fails, the keys gathered before the
     * failure are returned, which may be an empty list.
     */
    public List<String> getContentPropertyKeys(ContentEntityObject ceo) {

        List<String> results = new ArrayList<String>();

        try {

            Iterator<String> it = contentPropertyService.find().withContentId( ceo.getContentId() ).fetchPropertyKeys();

            while(it.hasNext()){

                String key = it.next();
                results.add(key);
            }

        }catch (Exception e) {}

        return results;
    }

    /**
     * Deletes each listed property that exists and skips the missing ones. Returns true whenever
     * the permission check passes, even for an empty list or keys that were never set, and false
     * only without EDIT permission.
     */
    public boolean removeContentPropertyKeys(ContentEntityObject ceo, List<String> propertyKeys) {

        ConfluenceUser user = AuthenticatedUserThreadLocal.get();

        if ( permissionManager.hasPermissionNoExemptions(user, Permission.EDIT, ceo) ){

            final ContentId contentId = ceo.getContentId();

            for(String property: propertyKeys) {

                Optional<JsonContentProperty> jpOpt = contentPropertyService.find().withContentId(contentId).withPropertyKey(property).fetch();

                if( jpOpt.isPresent() ){

                    contentPropertyService.delete( jpOpt.get());
                }
            }

            return true;
        }

        return false;
    }

    /**
     * Builds one <style> block that hides the selected page elements with display:none. Each
     * chosen selector is added with a trailing ", ", and the fixed selector #page-control-hidden
     * closes the list so it is always valid CSS. For example, only hideTitle and hideFooter give
     * "#title-text, #footer, #page-control-hidden {display:none !important;}" inside the style
     * tags.
     */
    public String hidePageElements(
            boolean hideHeader,
            boolean hideSidebar,
            boolean hideFooter,
            boolean hideCreateButton,
            boolean hideBreadcrumbs,
            boolean hideTitle,
            boolean hidePageMetadata,
            boolean hideAllMenuButtons,
            boolean hideEditButton,
            boolean hideSaveFavourite,
            boolean hideWatchButton,
            boolean hideShareButton,
            boolean hideActionMenu,
            boolean hideLikes,
            boolean hideLabels,
            boolean hideComments
    ) {

            final StringBuilder builder = new StringBuilder();
                   builder.append("<style type=\"text/css\">");

            // Hiding the sidebar needs two things: a complete rule that widens #main to fill the
            // page, and the sidebar splitter added to the hide list.
            if(hideSidebar){

                builder.append("#main { margin-left: 0 !important; max-width: none !important; width: 100% !important} ");
                builder.append("div.ia-splitter-left, ");
            }

            // hideAllMenuButtons hides the whole navigation block, and the five individual button
            // flags are then ignored.
            if(hideAllMenuButtons){

                builder.append("#navigation, ");
            }
            else{

                if(hideEditButton)      builder.append("#editPageLink, ");
                if(hideSaveFavourite)   builder.append("#page-favourite, ");
                if(hideWatchButton)     builder.append("#watch-content-button, ");
                if(hideShareButton)     builder.append("#shareContentLink, ");
                if(hideActionMenu)      builder.append("#action-menu-link, #action-menu, ");
            }

            if(hideTitle)               builder.append("#title-text, ");
            if(hideComments)            builder.append("#comments-section, ");
            if(hidePageMetadata)        builder.append("div.page-metadata, ");
            if(hideBreadcrumbs)         builder.append("#breadcrumb-section, #page-metadata-banner, ");
            if(hideLabels)              builder.append("#labels-section, ");
            if(hideLikes)               builder.append("#likes-section, ");
            if(hideCreateButton)        builder.append("#quick-create-page-button, #create-page-button, ");
            if(hideFooter)              builder.append("#footer, ");
            if(hideHeader)              builder.append("#header, ");

            builder.append("#page-control-hidden {display:none !important;}</style>");

            return builder.toString();
    }
}
