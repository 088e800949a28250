/*
 * Renders one forum page as a block macro. It follows the same guard, license and resource flow as
 * the home page. It gathers the forum's moderators, every group in the system and the forum's
 * topic-creators group, and decides whether the viewer gets a create-topic button. The context
 * feeds forum-page-macro.vm, and the hidePageElements markup is appended after the rendered
 * template. canCreateTopic checks read-only status first, then admin or moderator rights, then
 * either group membership or a pair of permissions.
 */
package net.syrolix.easyforums.macros;

import com.atlassian.confluence.content.render.xhtml.ConversionContext;
import com.atlassian.confluence.macro.Macro;
import com.atlassian.confluence.macro.MacroExecutionException;
import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.plugin.services.VelocityHelperService;
import com.atlassian.confluence.renderer.radeox.macros.MacroUtils;
import com.atlassian.confluence.security.Permission;
import com.atlassian.confluence.security.PermissionManager;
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
import com.atlassian.webresource.api.assembler.WebResourceAssembler;

import java.util.ArrayList;
import java.util.Collection;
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

public class ForumPageMacro implements Macro {

    private final AppConfigSettings appConfigSetting_m;
    private final PermissionManager permissionManager_m;
    private final SpaceManager spaceManager_m;
    private final UserAccessor userAccessor_m;
    private final ForumUtilities forumUtilities_m;
    private final ForumDataService forumDataService_m;
    private final LicenseCheck licenseCheck_m;
    private final I18nResolver i18nResolver_m;
    private final ConfluenceUtilities confluenceUtilities_m;
    private final VelocityHelperService velocityHelperService_m;
    private final PageBuilderService pageBuilderService_m;

    private final Logger logger_m = LoggerFactory.getLogger(this.getClass().getName());

    @Inject
    public ForumPageMacro(@ComponentImport PermissionManager pm,
                          @ComponentImport I18nResolver i18n,
                          @ComponentImport SpaceManager spm,
                          @ComponentImport UserAccessor ua,
                          @ComponentImport PageBuilderService pbs,
                          @ComponentImport VelocityHelperService vhs,
                          AppConfigSettings acs,
                          ForumUtilities fu,
                          ForumDataService fd,
                          LicenseCheck lc,
                          ConfluenceUtilities cu){
        forumDataService_m = fd;
        permissionManager_m = pm;
        i18nResolver_m = i18n;
        spaceManager_m = spm;
        userAccessor_m = ua;
        appConfigSetting_m = acs;
        forumUtilities_m = fu;
        licenseCheck_m = lc;
        confluenceUtilities_m = cu;
        velocityHelperService_m = vhs;
        pageBuilderService_m = pbs;
    }
    
    /**
     * Returns the forum page HTML. Only the first occurrence in a conversion produces output.
     */
    public String execute(Map<String, String> parameters, String bodyContent, ConversionContext conversionContext) throws MacroExecutionException {
    	// Render the macro only once per conversion
    	if(conversionContext.hasProperty(ForumPageMacro.class.getName())) {
            return "";
        } 
        // Set before the license check, so repeats stay empty even when the first call returned
        // the unlicensed warning.
        conversionContext.setProperty(ForumPageMacro.class.getName(), true);
        
        if (!licenseCheck_m.isLicenseOK()) {
        	return confluenceUtilities_m.warningMessage(i18nResolver_m.getText("net.syrolix.easy-forums.plugin.name"), i18nResolver_m.getText("net.syrolix.easy-forums.unlicensed"), conversionContext);
        }
        
        WebResourceAssembler webResourceAssembler = pageBuilderService_m.assembler();
        webResourceAssembler.resources().requireWebResource("net.syrolix.easy-forums:easy-forums-resources");
        
        StringBuilder stringBuilder = new StringBuilder();
        
        ConfluenceUser user = AuthenticatedUserThreadLocal.get();
        // The space is looked up only for the create-permission check in canCreateTopic.
        Space space = spaceManager_m.getSpace(conversionContext.getSpaceKey());
        Page page = (Page) conversionContext.getEntity();
        boolean isNarrow = appConfigSetting_m.getBoolean(ForumConstants.renderTablesOnly_m);
        Long maxTables = appConfigSetting_m.getLong(ForumConstants.maxTableItems_m);
        // Anonymous viewers always get showHidden false; user.getKey is only reached when a user
        // exists.
        boolean showHidden = user != null && forumDataService_m.showHiddenContent(page.getIdAsString(), user.getKey().getStringValue());
        Boolean isAdmin = confluenceUtilities_m.isUserAdministrator(user, conversionContext.getSpaceKey());
        Boolean isModerator = forumUtilities_m.isUserModerator(user, page.getIdAsString());
        Map<String, Object> macroContext = MacroUtils.defaultVelocityContext();
    	List<Group> allGroups;
    	
    	macroContext.put("isAdmin", isAdmin);
        macroContext.put("isModerator", isModerator);
        
        // Get all groups
		allGroups = userAccessor_m.getGroupsAsList();
		// A null group list is replaced with an empty one, so the template always receives a list
		// to iterate.
		if(allGroups == null) { allGroups = new ArrayList<>(); }

		// Get a list of all moderators of this forum
		String topicCreatorsGroup = forumDataService_m.getTopicCreatorsGroup(page.getIdAsString());
		Collection<String> moderators = forumDataService_m.getForumModerators(page.getIdAsString());
		List<ConfluenceUser> users = new ArrayList<>();
		// Each stored moderator key becomes one entry in users, whatever getUserByKey returns, so
		// the list size equals the number of stored keys.
		for(String mod : moderators) {
			users.add(userAccessor_m.getUserByKey(new UserKey(mod)));
		}
		
        macroContext.put("checked", showHidden ? "checked" : "");
        macroContext.put("currentGroup", topicCreatorsGroup);
		macroContext.put("allGroups", allGroups);
		// True once the moderator count reaches the moderators-per-forum setting, or 3 when that
		// setting is absent. With a setting of 5, five moderators give true and four give false.
		Long maxModerators = appConfigSetting_m.getLong(ForumConstants.maxForumModerators_m);
		macroContext.put("maxLimit", (users.size() >= (maxModerators == null ? 3 : maxModerators.longValue())) ? true : false);
		macroContext.put("moderators", users);
        macroContext.put("renderSearch", !isNarrow);
		macroContext.put("searchWithHtml", forumUtilities_m.renderLiveSearchBox(i18nResolver_m.getText("net.syrolix.easy-forums.forum.search"), conversionContext));
		
		// The button HTML is an empty string when the viewer may not create topics, so the
		// template needs no permission logic of its own.
		if(!canCreateTopic(user, isAdmin, isModerator, space, page, topicCreatorsGroup)) {
			macroContext.put("createNewButtonWithHtml", "");
		} else {
			// The topic blueprint key and a false flag are passed here, where the home page passes
			// the forum blueprint and true.
			macroContext.put("createNewButtonWithHtml", forumUtilities_m.addCreateNewButton(i18nResolver_m.getText("net.syrolix.easy-forums.forum.new"), "ef-topic-blueprint", conversionContext, false));			
		}

		macroContext.put("tableHeadings", forumUtilities_m.addForumColumnHeadings());
		macroContext.put("class", "ef-forum-heading");
		// Topic rows are built with the same admin, moderator, limit and hidden-content values the
		// template sees.
		macroContext.put("tableData", forumUtilities_m.createListOfTopics(page, user, isAdmin, isModerator, maxTables, showHidden));
         
		stringBuilder.append(velocityHelperService_m.getRenderedTemplate("templates/easy-forums/forum-page-macro.vm", macroContext));
		// The first, fifth and sixth flags are true only for viewers who are neither admins nor
		// moderators; the other three are constant.
		stringBuilder.append(forumUtilities_m.hidePageElements((!isAdmin && !isModerator), true, false, true, (!isAdmin && !isModerator), (!isAdmin && !isModerator)));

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
    
    /**
     * Read-only status is checked before roles, so it blocks everyone. A Read_Only forum returns
     * false even when isAdmin is true. A null status means nothing is stored and never blocks
     * creation.
     */
    private boolean canCreateTopic(ConfluenceUser user, boolean isAdmin, boolean isMod, Space space, Page page, String topicCreators) {
    	// If user is admin or moderator, they can create new topics
    	// Check for Read Only forum status as well here
    	Integer status = forumDataService_m.getContentStatus(page.getIdAsString());
    	if(status != null && status == StatusType.Read_Only) {
    		return false;
    	}
    	// Admins and moderators skip the remaining checks and reach the final true.
    	if(!isAdmin && !isMod) {
    		// If the topic creation group is specified, then that group can create topics
    		// Otherwise, anyone with the right permission can
    		if(topicCreators == null) {
	    		// Without a creators group, both rights are needed: creating pages in the space
	    		// and editing this forum page. Either one alone gives false.
	    		return (permissionManager_m.hasCreatePermission(user, space, Page.class) &&
	    				permissionManager_m.hasPermission(user, Permission.EDIT, page));
	    	} else {
	    		// With a creators group set, membership alone decides, and page permissions are
	    		// not consulted.
	    		return confluenceUtilities_m.isUserInGroup(user, topicCreators);
	    	}
    	}
    	return true;
    }
}
