/*
 * Renders the forum home page as a block macro. A once-per-conversion guard and a license check
 * run first. It then requests the plugin's web resources, works out the viewer's admin, moderator
 * and show-hidden flags, and fills a Velocity context with ready-made HTML fragments and the forum
 * table data. The rendered template is followed by the markup from hidePageElements, whose flags
 * depend on whether the viewer is neither admin nor moderator. The two private helpers build the
 * moderator contact line and the space-admin button that go into that context.
 */
package net.syrolix.easyforums.macros;

import com.atlassian.confluence.content.render.xhtml.ConversionContext;
import com.atlassian.confluence.macro.Macro;
import com.atlassian.confluence.macro.MacroExecutionException;
import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.plugin.services.VelocityHelperService;
import com.atlassian.confluence.renderer.radeox.macros.MacroUtils;
import com.atlassian.confluence.setup.settings.GlobalSettingsManager;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.confluence.util.HtmlUtil;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.message.I18nResolver;
import com.atlassian.webresource.api.assembler.PageBuilderService;
import com.atlassian.webresource.api.assembler.WebResourceAssembler;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

import javax.inject.Inject;

import net.syrolix.common.AppConfigSettings;
import net.syrolix.common.ConfluenceUtilities;
import net.syrolix.common.LicenseCheck;
import net.syrolix.easyforums.ForumConstants;
import net.syrolix.easyforums.ForumDataService;
import net.syrolix.easyforums.ForumUtilities;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ForumHomePageMacro implements Macro {

	private final GlobalSettingsManager settingsManager_m;
	private final ForumUtilities forumUtilities_m;
	private final AppConfigSettings appConfigSetting_m;
	private final I18nResolver i18nResolver_m;
	private final LicenseCheck licenseCheck_m;
    private final VelocityHelperService velocityHelperService_m;
    private final ConfluenceUtilities confluenceUtilities_m;
    private final PageBuilderService pageBuilderService_m;
    private final ForumDataService forumDataService_m;
    private final Logger logger_m = LoggerFactory.getLogger(this.getClass().getName());

    @Inject
    public ForumHomePageMacro(@ComponentImport GlobalSettingsManager gsm, 
    		@ComponentImport I18nResolver i18n,
    		@ComponentImport PageBuilderService pbs,
    		@ComponentImport VelocityHelperService vhs,
    		AppConfigSettings acs,
    		ForumUtilities fu,
    		ForumDataService fd,
    		LicenseCheck lc,
    		ConfluenceUtilities cu) {
    	settingsManager_m = gsm;
    	i18nResolver_m = i18n;
    	appConfigSetting_m = acs;
    	forumUtilities_m = fu;
    	licenseCheck_m = lc;
        confluenceUtilities_m = cu;
        velocityHelperService_m = vhs;
        pageBuilderService_m = pbs;
        forumDataService_m = fd;
    }
    
    /**
     * Builds the page HTML in a fixed order: guard, license, resources, viewer flags, template
     * context, template render, then the page-element hiding markup appended after it.
     */
    public String execute(Map<String, String> parameters, String bodyContent, ConversionContext conversionContext) throws MacroExecutionException {
        // Render the macro only once per conversion
    	if(conversionContext.hasProperty(ForumHomePageMacro.class.getName())) {
            return "";
        }
        // The marker is set before the license check, so a second copy of the macro on the same
        // page renders nothing even when the first one showed the unlicensed warning.
        conversionContext.setProperty(ForumHomePageMacro.class.getName(), true);

        // On a failed license check the viewer gets only a warning box, and no web resources are
        // requested.
        if (!licenseCheck_m.isLicenseOK()) {
			return confluenceUtilities_m.warningMessage(i18nResolver_m.getText("net.syrolix.easy-forums.plugin.name"), i18nResolver_m.getText("net.syrolix.easy-forums.unlicensed"), conversionContext);
		}
    	
		WebResourceAssembler webResourceAssembler = pageBuilderService_m.assembler();
		// The plugin's shared resource bundle is required only on the licensed path, where the
		// template markup needs it.
		webResourceAssembler.resources().requireWebResource("net.syrolix.easy-forums:easy-forums-resources");
 
		StringBuilder stringBuilder = new StringBuilder();
 
	  	// The user is null for anonymous viewers; showHidden then short-circuits to false, so
	  	// user.getKey is never reached on null.
	  	ConfluenceUser user = AuthenticatedUserThreadLocal.get();
        // The cast assumes the macro is placed on a Page; the page id keys the hidden-content and
        // moderator lookups.
        Page page = (Page) conversionContext.getEntity();
        boolean isNarrow = this.appConfigSetting_m.getBoolean(ForumConstants.renderTablesOnly_m);
        Long maxTables = this.appConfigSetting_m.getLong(ForumConstants.maxTableItems_m);
        boolean showHidden = user != null && this.forumDataService_m.showHiddenContent(page.getIdAsString(), user.getKey().getStringValue());
        Boolean isAdmin = confluenceUtilities_m.isUserAdministrator(user, conversionContext.getSpaceKey());
        Boolean isModerator = this.forumUtilities_m.isUserModerator(user, page.getIdAsString());
        Map<String, Object> macroContext = MacroUtils.defaultVelocityContext();
        macroContext.put("isAdmin", isAdmin);
        macroContext.put("isModerator", isModerator);
        macroContext.put("checked", showHidden ? "checked" : "");
        // When the tables-only setting is on, the template is told not to render the search box.
        macroContext.put("renderSearch", !isNarrow);
		macroContext.put("searchWithHtml", this.forumUtilities_m.renderLiveSearchBox(i18nResolver_m.getText("net.syrolix.easy-forums.summary.search"), conversionContext));
		macroContext.put("contactModeratorsWithHtml", addModerators());
		macroContext.put("createNewButtonWithHtml", this.forumUtilities_m.addCreateNewButton(i18nResolver_m.getText("net.syrolix.easy-forums.summary.new"), "ef-forum-blueprint", conversionContext, true));
		macroContext.put("editSpaceButtonWithHtml", addEditSpaceButton(conversionContext.getSpaceKey()));
		macroContext.put("tableHeadings", this.forumUtilities_m.addForumHomeColumnHeadings());
		macroContext.put("class", "ef-summary-heading");
		// The table rows are built with the same admin, moderator, row-limit and hidden-content
		// values the template receives, so the listing and the controls agree.
		macroContext.put("tableData", this.forumUtilities_m.createListOfForums(page, user, isAdmin, isModerator, maxTables, showHidden));
         
		stringBuilder.append(velocityHelperService_m.getRenderedTemplate("templates/easy-forums/forum-home-page-macro.vm", macroContext));
		// The first, fifth and sixth flags are true only for viewers who are neither admins nor
		// moderators; the second and fourth are always true and the third always false on this
		// page.
		stringBuilder.append(this.forumUtilities_m.hidePageElements((!isAdmin && !isModerator), true, false, true, (!isAdmin && !isModerator), (!isAdmin && !isModerator)));
         
		return stringBuilder.toString();
	}
	
	/**
	 * Each member name is HTML-encoded and followed by ", ", and each email is followed by ";".
	 * Two moderators therefore give "Ann, Bob, " and "a@x;b@x;" as the mailto target. The names
	 * become argument 0 of the moderators message and the email link becomes argument 1.
	 */
	private String addModerators() {
		List<String> moderators = this.confluenceUtilities_m.getUsersInGroup(ForumConstants.moderatorGroupName_m);
		StringBuilder mods = new StringBuilder();
		StringBuilder emails = new StringBuilder();
		// When the moderator group has no members, a red notice naming the group replaces the
		// names, and the mailto link is left with an empty address list.
		if(moderators.isEmpty()) {
			mods.append("<font color=\"var(--ds-text-accent-red,red)\"><b>");
			mods.append(i18nResolver_m.getText("net.syrolix.easy-forums.summary.unknown", new Serializable[] {ForumConstants.moderatorGroupName_m}));
			mods.append("</b></font> ");
		} else {
			for(String moderator : moderators) {
				mods.append(HtmlUtil.htmlEncode(this.confluenceUtilities_m.getFullName(moderator)));
				mods.append(", ");
				emails.append(HtmlUtil.htmlEncode(this.confluenceUtilities_m.getEmail(moderator)));
				emails.append(";");
			}
		}
		return "<p class=\"ef-text-centre\">" + i18nResolver_m.getText("net.syrolix.easy-forums.summary.moderators", new Serializable[] {mods, "<a href=\"mailto:" + emails + "\" class=\"external-link\" rel=\"nofollow\">email</a>"}) + "</p><br>";		
	}
	
	/**
	 * Links to the space summary action under the configured base URL, with the space key as the
	 * query value, wrapped around a right-floated button.
	 */
	private String addEditSpaceButton(String spaceId) {
		return "<a href=\"" + settingsManager_m.getGlobalSettings().getBaseUrl() + "/spaces/viewspacesummary.action?key=" + spaceId + "\">" +
				"<button class=\"aui-button\" style=\"float: right;\">" + i18nResolver_m.getText("net.syrolix.easy-forums.summary.admin") + "</button></a>";
	}

	/**
	 * The macro takes no body, so execute never uses bodyContent.
	 */
	@Override
	public BodyType getBodyType() {
		return BodyType.NONE;
	}

	/**
	 * Block output means the result is placed as its own block, not inline in a paragraph.
	 */
	@Override
	public OutputType getOutputType() {
		return OutputType.BLOCK;
	}

}
