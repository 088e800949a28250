/*
 * Decides whether the current user may see view statistics, both as a Confluence web condition and
 * when called directly from PageViewMacro. Access is granted if isUserAdministrator accepts the
 * user for the space key, or if the user created the given content, or if the user is in any group
 * listed in the groupNames setting. The checks run in that order, and the group loop stops at the
 * first match. Any exception is logged and leaves the result as it stood, so a failure before any
 * match denies access.
 */
package net.syrolix.pageviewtracker;

import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.plugin.web.Condition;

import java.util.LinkedList;
import java.util.Map;

import net.syrolix.common.AppConfigSettings;
import net.syrolix.common.ConfluenceUtilities;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PageViewPermission implements Condition {

	private final AppConfigSettings appConfigSettings_m;
	private final ConfluenceUtilities confluenceUtilities_m;

	private final Logger logger_m = LoggerFactory.getLogger(PageViewPermission.class);
	
	public PageViewPermission(AppConfigSettings appConfigSettings, ConfluenceUtilities confluenceUtilities) {
		appConfigSettings_m = appConfigSettings;
		confluenceUtilities_m = confluenceUtilities;
	}

 	/**
 	 * No parameters are read from the plugin configuration.
 	 */
 	@Override
	public void init(Map<String, String> paramMap) {
	}

	@Override
	public boolean shouldDisplay(Map<String, Object> context) {
		//Confluence expects the context to all be based on Objects, so we have to cast the parameters back to the original type
		ContentEntityObject ceo = (ContentEntityObject)context.get("page");		//Can be null
		ConfluenceUser user = (ConfluenceUser)context.get("user");
		String spaceKey = (String)context.get("spaceKey");	//Can be null

		boolean shouldDisplay = false;
		try {

			//Space admin or system admin
			shouldDisplay = confluenceUtilities_m.isUserAdministrator(user, spaceKey);

			//Page creator
			if (ceo != null)
				shouldDisplay = shouldDisplay || (user != null && ceo.getCreator() != null && user.getKey().equals(ceo.getCreator().getKey()));

			//Other groups
			if (shouldDisplay == false) {
				// The setting is cast to LinkedList, so a null setting or any other list type
				// throws here. Because this block only runs when access has not yet been granted,
				// the catch then leaves the result false.
				LinkedList<String> usersGroups = (LinkedList<String>) appConfigSettings_m.getSetting(PageViewConstants.groupNamesKey);
				for (String groupName : usersGroups) {
					if (confluenceUtilities_m.isUserInGroup(user, groupName)) {
						shouldDisplay = true;
						break;
					}
				}
			}
		} catch (Exception e) {
			logger_m.error("Permission check failed: " + e.getMessage());
		}

		return shouldDisplay;
	}
}
