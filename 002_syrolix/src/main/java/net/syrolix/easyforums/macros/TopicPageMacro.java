/*
 * Renders the header block of a topic page. It finds the topic's most-liked comment and fills a
 * context with that comment's author, date, rendered body, like count and whether the viewer liked
 * it, then renders topic-macro.vm. Moderator rights come from the parent forum page. The appended
 * hidePageElements markup gets flags from admin, moderator and owner status, the label setting,
 * and a comment check that combines getTopicStatus, the comment-create permission and edit rights
 * on the forum. getTopicStatus lets a read-only forum override the topic's own status.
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
import com.atlassian.webresource.api.assembler.WebResourceAssembler;

import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Map;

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

public class TopicPageMacro implements Macro {

	private final LikeManager likeManager_m;
    private final AppConfigSettings appConfigSetting_m;
    private final XhtmlContent xhtmlContent_m;
    private final PermissionManager permissionManager_m;
    private final I18nResolver i18nResolver_m;
    private final ForumUtilities forumUtilities_m;
    private final LicenseCheck licenseCheck_m;
    /**
     * The injected status holder supplies the Read_Only and Active values used in getTopicStatus.
     */
    private final StatusType statusType_m;
    private final ConfluenceUtilities confluenceUtilities_m;
    private final ForumDataService forumDataService_m;
    private final PageBuilderService pageBuilderService_m;
    private final VelocityHelperService velocityHelperService_m;
    private final Logger logger_m = LoggerFactory.getLogger(this.getClass().getName());

    @Inject
    public TopicPageMacro(@ComponentImport LikeManager lm,
    					  @ComponentImport XhtmlContent xc,
                          @ComponentImport PermissionManager pm,
                          @ComponentImport I18nResolver i18n,
                          @ComponentImport PageBuilderService pbs,
                          @ComponentImport VelocityHelperService vhs,
                          AppConfigSettings acs,
                          ForumUtilities fu,
                          ForumDataService fd,
                          LicenseCheck lc,
                          StatusType st,
                          ConfluenceUtilities cu){
    	likeManager_m = lm;
    	xhtmlContent_m = xc;
        permissionManager_m = pm;
        i18nResolver_m = i18n;
        appConfigSetting_m = acs;
        forumUtilities_m = fu;
        licenseCheck_m = lc;
        statusType_m = st;
        confluenceUtilities_m = cu;
        pageBuilderService_m = pbs;
        velocityHelperService_m = vhs;
        forumDataService_m = fd;
    }
 
    /**
     * Returns the topic header HTML. Only the first occurrence in a conversion renders.
     */
    public String execute(Map<String, String> parameters, String bodyContent, ConversionContext conversionContext) throws MacroExecutionException {
    	// Render the macro only once per conversion
    	if(conversionContext.hasProperty(TopicPageMacro.class.getName())) {
            return "";
        } 
        conversionContext.setProperty(TopicPageMacro.class.getName(), true);
        
        if (!licenseCheck_m.isLicenseOK()) {
			return confluenceUtilities_m.warningMessage(i18nResolver_m.getText("net.syrolix.easy-forums.plugin.name"), i18nResolver_m.getText("net.syrolix.easy-forums.unlicensed"), conversionContext);
		}
        
		WebResourceAssembler webResourceAssembler = pageBuilderService_m.assembler();
		webResourceAssembler.resources().requireWebResource("net.syrolix.easy-forums:easy-forums-resources");

		StringBuilder stringBuilder = new StringBuilder();
        
        ConfluenceUser user = AuthenticatedUserThreadLocal.get();
        Page page = (Page) conversionContext.getEntity();
        // The marker is already set at this point, so later occurrences also return empty when
        // there is no page entity.
        if(page == null) {
        	return "";
        }
        // The parent page is the forum. A topic without a parent has its moderator check made
        // against an empty id.
        Page forum = page.getParent();
        boolean isModerator = forumUtilities_m.isUserModerator(user, forum == null ? "" : forum.getIdAsString());
        boolean isAdmin = confluenceUtilities_m.isUserAdministrator(user, conversionContext.getSpaceKey());
        // Owner means the viewer created the topic. Anonymous viewers, and topics with no recorded
        // creator, give false.
        boolean isOwner = page.getCreator() != null && page.getCreator().equals(user);
        boolean showLabel;
        // Any failure reading the label setting falls back to false, which makes the fourth
        // hidePageElements flag hide labels.
        try {
        	showLabel = this.appConfigSetting_m.getBoolean(ForumConstants.showLabels_m);
        } catch(Exception e) {
        	showLabel = false;
        }
        Comment mostPopular = null;
        int likes = 0;
        int mostLikes = 0;
        List<Like> likeDetails = null;
        // Both image paths are relative download paths into the plugin's resource bundle.
        String heartImg = "download/resources/net.syrolix.easy-forums:easy-forums-resources/images/heart.png";
        String thumbUp = "download/resources/net.syrolix.easy-forums:easy-forums-resources/images/thumb-up.png";
		// Formats the day without a leading zero, the abbreviated month and a four-digit year.
		SimpleDateFormat sdf = new SimpleDateFormat("d MMM yyyy");
		List<Comment> listOfComments = page.getComments();
		// With like counts 2, 5 and 5, the first comment is chosen first, then the second replaces
		// it and the third ties, so the second wins with 5. If every comment has 0 likes, the
		// first comment is chosen.
		for(Comment comment : listOfComments) {
			List<Like> commentLikes = likeManager_m.getLikes(comment);
			likes = commentLikes.size();
			// Ties keep the earlier comment; the first comment is taken when none is chosen yet
			if(likes > mostLikes || mostPopular == null) {
				mostLikes = likes;
				mostPopular = comment;
				likeDetails = commentLikes;
			}				
		}
		
		Map<String, Object> macroContext = MacroUtils.defaultVelocityContext();
		macroContext.put("numLikes", mostLikes);
		macroContext.put("heartUrl", heartImg);
		macroContext.put("thumbUrl", thumbUp);
		macroContext.put("showAvatar", this.appConfigSetting_m.getBoolean(ForumConstants.showAvatar_m));
		// These defaults stand when the topic has no comments; numLikes is then 0.
		macroContext.put("youLike", false);
		macroContext.put("noAnswer", true);
		
		if(mostPopular != null) {
			macroContext.put("noAnswer", false);
			macroContext.put("mostPopId", mostPopular.getIdAsString());
			// The anonymous label is passed as the fallback text for the avatar, and two spaces
			// separate the avatar from the following content.
			macroContext.put("avatarWithHtml", this.confluenceUtilities_m.getImageUrlString(mostPopular.getLastModifier(), i18nResolver_m.getText("net.syrolix.easy-forums.forum.anonymous")) + "  ");
			// If the full name cannot be read, for example when there is no last modifier, the
			// anonymous label is shown instead.
			try {
				macroContext.put("lastModifier", mostPopular.getLastModifier().getFullName());
			} catch(Exception e) {
				macroContext.put("lastModifier", i18nResolver_m.getText("net.syrolix.easy-forums.forum.anonymous"));
			}
			macroContext.put("lastModDate", sdf.format(mostPopular.getLastModificationDate()));
			// If converting the comment from storage to view format fails, the error is logged and
			// the body key stays unset, while the rest of the context is still rendered.
			try {
				macroContext.put("mostPopCommentWithHtml", xhtmlContent_m.convertStorageToView(mostPopular.getBodyAsString(), conversionContext));
			} catch (Exception e) {
				logger_m.error(e.toString());
			}
		}
		// Is this user in the list of likes of the most popular comment?
		if(likeDetails != null) {
			for(Like lu : likeDetails) {
				if(user != null) {
					if(lu.getUsername().equals(user.getName())) {
						macroContext.put("youLike", true);
						break;
					}
				}
			}
		}

		stringBuilder.append(velocityHelperService_m.getRenderedTemplate("templates/easy-forums/topic-macro.vm", macroContext));
		// The first flag is true unless the viewer is an admin, a moderator or the owner. The
		// third is true when the resolved status is Read_Only, when the viewer cannot add comments
		// to the topic, or when the viewer cannot edit the forum. The fifth and sixth are true
		// only for viewers who are neither admins nor moderators.
		stringBuilder.append(forumUtilities_m.hidePageElements((!isAdmin && !isModerator && !isOwner), false, (getTopicStatus(page) == StatusType.Read_Only || !permissionManager_m.hasCreatePermission(user, page, Comment.class) || !permissionManager_m.hasPermission(user, Permission.EDIT, forum)), !showLabel, (!isAdmin && !isModerator), (!isAdmin && !isModerator)));
		
        return stringBuilder.toString();
    }
    
    @Override
    public BodyType getBodyType() {
    	return BodyType.NONE;
    }

    @Override
    public OutputType getOutputType() {
    	return OutputType.BLOCK;
    }
    
    // This method applies hierarchical rules whereby the forum status overrides the status of the topic
    private Integer getTopicStatus(Page topic) {
    	// If the containing forum has been made Read Only, this overrides the topic status
    	Integer status = forumDataService_m.getContentStatus(topic.getParent() == null ? "" : topic.getParent().getIdAsString());
    	// The forum is looked up with an empty id when the topic has no parent. Example: forum
    	// Read_Only and topic Active gives Read_Only, while forum Active and topic unset gives
    	// Active.
    	if(status != null && status == statusType_m.Read_Only) {
    		return status;
    	} else {
    		// Otherwise use the topic status
    		status = forumDataService_m.getContentStatus(topic.getIdAsString());
    		// A topic with no stored status counts as Active, so a missing record never makes a
    		// topic read-only.
    		if(status == null) { 
    			return statusType_m.Active;
    		} else {
    			return status;
    		}
    	}
    }
}
