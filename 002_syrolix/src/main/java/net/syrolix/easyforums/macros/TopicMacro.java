/*
 * Renders the forum macro on a topic page. Each call counts itself in a static counter and loads
 * the plugin's web resources. Only the first macro in a conversion renders; later ones get an
 * error message. With a valid license, it finds the comment with the most likes, fills a Velocity
 * context with its author, date, rendered body and whether the viewer liked it, and renders the
 * topic template; otherwise it shows an unlicensed notice. In both cases it appends
 * hidePageElements markup, driven by the viewer's role, permissions, the labels setting and the
 * status that getTopicStatus resolves from the parent forum and the topic.
 */
package net.syrolix.easyforums.macros;

import com.atlassian.confluence.content.render.xhtml.ConversionContext;
import com.atlassian.confluence.like.Like;
import com.atlassian.confluence.like.LikeManager;
import com.atlassian.confluence.macro.Macro;
import com.atlassian.confluence.macro.MacroExecutionException;
import com.atlassian.confluence.pages.Comment;
import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.plugin.services.VelocityHelperService;
import com.atlassian.confluence.renderer.radeox.macros.MacroUtils;
import com.atlassian.confluence.security.Permission;
import com.atlassian.confluence.security.PermissionManager;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.confluence.xhtml.api.XhtmlContent;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.message.I18nResolver;
import com.atlassian.webresource.api.assembler.PageBuilderService;

import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

import javax.inject.Inject;

import net.syrolix.common.AppConfigSettings;
import net.syrolix.common.ConfluenceUtilities;
import net.syrolix.common.LicenseCheck;
import net.syrolix.easyforums.ForumConstants;
import net.syrolix.easyforums.ForumDataService;
import net.syrolix.easyforums.ForumUtilities;
import net.syrolix.easyforums.StatusType;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Macro to organize individual topic pages.
 */
public class TopicMacro implements Macro {
    private final Logger logger = LoggerFactory.getLogger(TopicMacro.class);

    private final LikeManager likeManager;
    private final AppConfigSettings appConfigSetting;
    private final XhtmlContent xhtmlContent;
    private final PermissionManager permissionManager;
    private final I18nResolver i18nResolver;
    private final ForumUtilities forumUtilities;
    private final LicenseCheck licenseCheck;
    private final StatusType statusType;
    private final ForumDataService forumDataService;
    private final ConfluenceUtilities confluenceUtilities;
    private final PageBuilderService pageBuilderService;
    private final VelocityHelperService velocityHelperService;

    /**
     * Static, so it totals calls across all instances; it is incremented before the duplicate
     * check, so rejected duplicate macros are counted too.
     */
    private static final AtomicLong usageCount = new AtomicLong();

    /**
     * Reads and resets in one atomic step, so each call is reported once: after five renders this
     * returns 5, and an immediate second call returns 0.
     */
    public static Long getUsageCount() {
        return TopicMacro.usageCount.getAndSet(0L);
    }

    @Inject
    public TopicMacro(
        @ComponentImport LikeManager likeManager,
        @ComponentImport XhtmlContent xhtmlContent,
        @ComponentImport PermissionManager permissionManager,
        @ComponentImport I18nResolver i18nResolver,
        @ComponentImport PageBuilderService pageBuilderService,
        @ComponentImport VelocityHelperService velocityHelperService,
        AppConfigSettings appConfigSetting,
        ForumUtilities forumUtilities,
        LicenseCheck licenseCheck,
        StatusType statusType,
        ForumDataService forumDataService,
        ConfluenceUtilities confluenceUtilities) 
    {
        this.likeManager = likeManager;
        this.xhtmlContent = xhtmlContent;
        this.permissionManager = permissionManager;
        this.i18nResolver = i18nResolver;
        this.appConfigSetting = appConfigSetting;
        this.forumUtilities = forumUtilities;
        this.licenseCheck = licenseCheck;
        this.statusType = statusType;
        this.forumDataService = forumDataService;
        this.confluenceUtilities = confluenceUtilities;
        this.pageBuilderService = pageBuilderService;
        this.velocityHelperService = velocityHelperService;
    }

    @Override
    public String execute(Map<String, String> parameters, String bodyContent, ConversionContext conversionContext) throws MacroExecutionException {
        // The heart and thumb image URLs used below point into this same web resource.
        pageBuilderService.assembler().resources().requireWebResource("net.syrolix.easy-forums:easy-forums-resources");

        TopicMacro.usageCount.incrementAndGet();

        // Handle duplicate macros on pages
        Integer myId = (Integer) conversionContext.getProperty("EasyForums-TopicMacro", 1);
        // The property defaults to 1 for the first macro in a conversion, which then stores 2, so
        // a second macro on the same page reads 2 and returns only the duplicate error.
        if(myId > 1) {
            return "<div><b><em>" + i18nResolver.getText("net.syrolix.easy-forums.topic.duperror") + "</em></b></div>";
        }
        conversionContext.setProperty("EasyForums-TopicMacro", myId + 1);

        StringBuilder builder = new StringBuilder();
        ConfluenceUser user = AuthenticatedUserThreadLocal.get();
        // The cast requires the rendered entity to be a Page, so the macro expects to sit on a
        // page rather than other content.
        Page page = (Page) conversionContext.getEntity();
        Page parent = page.getParent();
        // Moderator rights are checked against the parent page, which acts as the forum; a page
        // with no parent passes an empty id.
        boolean isUserModerator     = forumUtilities.isUserModerator(user,parent == null ? "" : parent.getIdAsString());
        boolean isUserAdministrator = confluenceUtilities.isUserAdministrator(user,conversionContext.getSpaceKey());
        // A page with no recorded creator never has an owner, so no user gets owner rights on it.
        boolean isUserPageOwner     = (page.getCreator() != null) && page.getCreator().equals(user);
        boolean showLabels;

        // If the setting cannot be read as a boolean, the stored string is parsed instead, and any
        // value other than "true" (case-insensitive) counts as false.
        try {
            showLabels = appConfigSetting.getBoolean(ForumConstants.showLabels_m);
        }
        catch (Exception e) {
            showLabels = Boolean.parseBoolean(appConfigSetting.getString(ForumConstants.showLabels_m));
        }

        // Check for valid license

        if((licenseCheck.isLicenseOK())) {

            // Render the most popular comment so far, the defintion for which is the one with the most 'likes'.

            int maxLikes = 0;
            Comment mostPopComment = null;
            List<Like> mostPopLikes = null;

            String heartUrl = "download/resources/net.syrolix.easy-forums:easy-forums-resources/images/heart.jpg";
            String thumbUrl = "download/resources/net.syrolix.easy-forums:easy-forums-resources/images/thumb-up.jpg";

            SimpleDateFormat dateFormat = new SimpleDateFormat("d MMM yyyy");

            // Iterate through the comments to determine the most popular one...
            List<Comment> comments = page.getComments();
            // Only a strictly greater count replaces the pick, so ties keep the earlier comment,
            // and the null check makes the first comment win even with no likes. For like counts
            // 0, 2, 2 the second comment wins with maxLikes 2. With no comments, mostPopComment
            // stays null.
            for (Comment comment : comments) {
                List<Like> likes = likeManager.getLikes(comment);
                int count = likes.size();
                if( ( count > maxLikes ) || (mostPopComment == null) ) {
                    mostPopComment = comment;
                    mostPopLikes   = likes;
                    maxLikes       = count;
                }
            }

            Map context = MacroUtils.defaultVelocityContext();
            context.put("numLikes", maxLikes); 
            context.put("heartUrl", heartUrl);
            context.put("thumbUrl", thumbUrl);

            context.put("showAvatar", appConfigSetting.getBoolean(ForumConstants.showAvatar_m));
            // These defaults describe the no-comment case and are overwritten below when a most
            // popular comment exists.
            context.put("youLike", false);
            context.put("noAnswer", true);

            if( mostPopComment != null) {
                context.put("noAnswer", false);
                context.put("mostPopId", mostPopComment.getIdAsString());
                // The anonymous label is passed so the avatar markup has text to use when the
                // comment has no modifier.
                context.put("avatarWithHtml", confluenceUtilities.getImageUrlString(mostPopComment.getLastModifier(),i18nResolver.getText("net.syrolix.easy-forums.forum.anonymous")) + "  ");
                
                try {
                    // If reading the full name throws, for example when there is no last modifier,
                    // the anonymous label is shown instead.
                    context.put("lastModifier", mostPopComment.getLastModifier().getFullName());
                }
                catch (Exception e) {
                    context.put("lastModifier", i18nResolver.getText("net.syrolix.easy-forums.forum.anonymous"));
                }

                context.put("lastModDate", dateFormat.format(mostPopComment.getLastModificationDate()));

                try {
                    // On a conversion failure the error is only logged and the key stays unset, so
                    // the template renders without the comment body.
                    context.put("mostPopCommentWithHtml", xhtmlContent.convertStorageToView(mostPopComment.getBodyAsString(), conversionContext));
                }
                catch (Exception e) {
                    logger.error(e.toString());
                }

                // Check if requesting user 'likes' this comment.
                if( mostPopLikes != null ) {
                    // An anonymous viewer never matches; otherwise the loop stops at the first
                    // like whose username equals the viewer's name.
                    for (Like like : mostPopLikes) {
                        if( (user != null) &&
                            (like.getUsername().equals(user.getName())) ) 
                        {
                            context.put("youLike", true);
                            break;
                        }
                    }
                }
            }

            builder.append(velocityHelperService.getRenderedTemplate("templates/easy-forums/topic-macro.vm", context));
        } 
        else {
            builder.append("<p><h3>");
            builder.append(i18nResolver.getText("net.syrolix.easy-forums.unlicensed"));
            builder.append("</h3></p>");
        }

        // Hide the page elements that are not necessary...

        Integer topicStatus = getTopicStatus(page);
        // Appended even when unlicensed. The first flag is true for viewers who are not owner,
        // administrator or moderator. The third is true when the topic is read only or the viewer
        // lacks comment-create or parent-edit permission. The fourth follows the labels setting,
        // and the last two are true for non-administrator, non-moderator viewers.
        builder.append(forumUtilities.hidePageElements(!(isUserPageOwner || isUserAdministrator || isUserModerator),
                false,
                (topicStatus == StatusType.Read_Only) ||
                    !permissionManager.hasCreatePermission(user, page, Comment.class) ||
                    !permissionManager.hasPermission(user, Permission.EDIT, parent),
                !showLabels,
                !(isUserAdministrator || isUserModerator),
                !(isUserAdministrator || isUserModerator) ));

        return builder.toString();
    }

    @Override
    public Macro.BodyType getBodyType() {
        // With no body, execute never uses its bodyContent argument.
        return Macro.BodyType.NONE;
    }

    @Override
    public Macro.OutputType getOutputType() {
        return Macro.OutputType.BLOCK;
    }

    /**
     * Checks the parent forum first, so a read-only forum overrides the topic: forum Read_Only
     * with topic Active gives Read_Only. Otherwise the topic's own status is used, and a topic
     * with no stored status counts as Active.
     */
    private Integer getTopicStatus(Page topic) {
        Integer statusId = forumDataService.getContentStatus(topic.getParent() == null ? "" : topic.getParent().getIdAsString());

        // If containing forum is Read Only, override topic status...
        if( statusId == StatusType.Read_Only )
            return statusId;

        statusId = forumDataService.getContentStatus(topic.getIdAsString());
        if( statusId == null) 
            return StatusType.Active;

        return statusId;
    }
}
