/*
 * Renders a Confluence macro that shows page view statistics for a chosen set of content. execute
 * builds a list of content ids from a CQL label search, from an explicit Content parameter, or
 * from the page being rendered. It can then add direct children or all descendant pages, and
 * checks access with PageViewPermission before rendering. A single resolved page goes to the
 * servlet's per-page template; anything else goes to a bulk table of the top 20 pages. The page
 * and blog counters are instance fields that execute resets and the helpers increment, and execute
 * is synchronized so that concurrent renders cannot mix their counts.
 */
package net.syrolix.pageviewtracker;

import com.atlassian.confluence.api.model.content.Content;
import com.atlassian.confluence.api.model.content.ContentType;
import com.atlassian.confluence.api.model.pagination.PageResponse;
import com.atlassian.confluence.api.model.pagination.SimplePageRequest;
import com.atlassian.confluence.api.service.search.CQLSearchService;
import com.atlassian.confluence.content.render.xhtml.ConversionContext;
import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.macro.Macro;
import com.atlassian.confluence.macro.MacroExecutionException;
import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.pages.PageManager;
import com.atlassian.confluence.renderer.radeox.macros.MacroUtils;
import com.atlassian.confluence.spaces.SpaceManager;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.confluence.util.velocity.VelocityUtils;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.message.I18nResolver;

import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.inject.Inject;

import net.syrolix.common.AppConfigSettings;
import net.syrolix.common.CalendarUtil;
import net.syrolix.common.ConfluenceUtilities;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.web.util.HtmlUtils;

public class PageViewMacro implements Macro {
	
	private final SpaceManager spaceManager_m;
	private final PageViewServlet pageViewServlet_m;
	private final AppConfigSettings appConfigSettings_m;
	private final ConfluenceUtilities confluenceUtilities_m;
    private final PageManager pageManager_m;
    private final I18nResolver i18nResolver_m;
	private final PageViewTracker pageViewTracker_m;
	private final CQLSearchService cqlSearchService_m;
	private final Logger logger_m = LoggerFactory.getLogger(PageViewMacro.class);
	/**
	 * These are running counts of the pages and blog posts found for the current render, passed to
	 * the bulk template as totalPages and totalBlogs.
	 */
	private int numPages_m = 0;
	private int numBlogs_m = 0;
	
	@Inject
	public PageViewMacro(@ComponentImport PageManager pageManager,
						 @ComponentImport SpaceManager spaceManager,
                         @ComponentImport I18nResolver i18nResolver,
                         @ComponentImport CQLSearchService cqlSearchService,
						 AppConfigSettings appConfigSettings,
						 PageViewServlet pageViewServlet,
						 ConfluenceUtilities confluenceUtilities,
						 PageViewTracker pageViewTracker) {
		pageViewServlet_m = pageViewServlet;
		appConfigSettings_m = appConfigSettings;
		spaceManager_m = spaceManager;
		confluenceUtilities_m = confluenceUtilities;
        i18nResolver_m = i18nResolver;
        pageManager_m = pageManager;
        pageViewTracker_m = pageViewTracker;
		cqlSearchService_m = cqlSearchService;
	}
	
	@Override
	public synchronized String execute(Map<String, String> parameters, String bodyContent, ConversionContext conversionContext) throws MacroExecutionException {
        
        String paramContent = parameters.get("Content");
        String paramLabels = parameters.get("Labels");
		String paramChildren = parameters.get("Children");
		String paramDescendants = parameters.get("Descendants");
        // parseBoolean is true only for a case-insensitive "true", so an absent parameter (null)
        // means false.
        boolean processChildren = Boolean.parseBoolean(paramChildren);
		boolean processDescendants = Boolean.parseBoolean(paramDescendants);

		// All date ranges use the server's default time zone id, not the viewing user's.
		Calendar now = Calendar.getInstance();
		String timezone = now.getTimeZone().getID();
		String macroId = confluenceUtilities_m.getMacroId(conversionContext);
        ContentEntityObject ceo = null;
        List<Long> contentIds = new ArrayList<>();
		// The counters must be reset here because the helpers below only ever add to them.
		numBlogs_m = 0;
		numPages_m = 0;

		//Process the Labels CQL
        if (paramLabels != null && !paramLabels.isEmpty())
            contentIds = searchLabels(paramLabels);

		//Process the Content
        if (paramContent != null && !paramContent.isEmpty()) {
            //Get the content parameter
            ceo = confluenceUtilities_m.getCeoFromMacroParam(conversionContext, "Content");
            // An unresolved Content parameter returns an error paragraph. The raw parameter is
            // HTML-escaped because it goes straight into the markup. An explicit Content id is
            // appended to any label results rather than replacing them.
            if (ceo == null) {
                logger_m.info("Content was not found");
                return String.format("<p class=\"error\">%s %s</p>", i18nResolver_m.getText("net.syrolix.page-view-tracker.macro.error"), HtmlUtils.htmlEscape(paramContent));
            }
			if (ceo instanceof Page)
				numPages_m++;
			else
				numBlogs_m++;
            contentIds.add(ceo.getId());
        } else if (contentIds.isEmpty()) {
            //No labels or content parameters were found
            ceo = conversionContext.getEntity();
			if (ceo == null)
				return "";
			// Anything that is not a Page is counted as a blog post.
			if (ceo instanceof Page)
				numPages_m++;
			else
				numBlogs_m++;
            contentIds.add(ceo.getId());
        }

        if (processChildren || processDescendants) {
        	// Children are collected for every id so far, including label matches, and ids that
        	// are not pages are skipped inside getChildren.
        	contentIds.addAll(getChildren(contentIds, processDescendants));
		}

        String spaceKey = null;
        // A space key is looked up only when there is exactly one id. With several ids, spaceKey
        // stays null and the administrator check runs without a space.
        if (contentIds.size() == 1)
            spaceKey = spaceManager_m.getSpaceFromPageId(contentIds.get(0));

		//Check permissions
		PageViewPermission pageViewPermission = new PageViewPermission(appConfigSettings_m, confluenceUtilities_m);
		Map<String, Object> permissions = new HashMap<>();
		permissions.put("page", ceo);	//Can be null
		permissions.put("user", AuthenticatedUserThreadLocal.get());
		permissions.put("spaceKey", spaceKey);
		if (pageViewPermission.shouldDisplay(permissions) == true) {
			logger_m.info("Creating Stats");
			// The per-page template is used only when ceo is set. For example, a label search that
			// returns one id, with no Content parameter, leaves ceo null, so it goes to the bulk
			// view.
			if (contentIds.size() == 1 && ceo != null)
				return pageViewServlet_m.createStatistics(ceo, macroId, timezone, "templates/page-view-macro.vm");
			else
				return createBulkStatistics(contentIds, macroId, timezone, paramLabels);
		} else {
			logger_m.info("No permissions");
			return "";
		}
	}

	/**
	 * Returns the ids of the direct children of each Page in parents, keeping their order. With
	 * processDescendants it recurses depth first, so each child is followed by its whole subtree.
	 * Every child found increments numPages_m, and ids that do not resolve to a Page add nothing.
	 */
	private List<Long> getChildren(List<Long> parents, boolean processDescendants) {

		List<Long> results = new ArrayList<Long>();

		for (Long contentId : parents) {
			ContentEntityObject ceo = pageManager_m.getById(contentId);
			if (ceo instanceof Page) {
				List<Page> pages =  ((Page)ceo).getChildren();
				for (Page page : pages) {
					numPages_m++;
					results.add(page.getId());
					if (processDescendants) {
						results.addAll(getChildren(Arrays.asList(page.getId()), processDescendants));
					}
				}
			}
		}
		return results;
	}

	/**
	 * Builds the table of the top 20 pages by view, using the system default zone for the ranking.
	 */
	private String createBulkStatistics(List<Long> contentIds, String macroId, String timezone, String labels) {

		Calendar from = Calendar.getInstance();
		CalendarUtil.setTimeToStartOfMonth(from, timezone);
		Calendar to = Calendar.getInstance();
		CalendarUtil.setTimeToEndOfDay(to, timezone);
		String heading = i18nResolver_m.getText("net.syrolix.page-view-tracker.macro.heading");
		// With labels, the heading gets the raw label expression appended. For example, labels
		// "a","b" produce the heading text followed by ": Labels in ("a","b")".
		if (labels != null && !labels.isEmpty())
			heading = i18nResolver_m.getText("net.syrolix.page-view-tracker.macro.heading") + ": Labels in (" + labels + ")";

		// The id list is stored in the tracker's macroCache_m under this macro's id before
		// rendering. The template also receives macroId, so code holding that id can look up the
		// same list again.
		pageViewTracker_m.macroCache_m.put(macroId, contentIds);
		Data_PageViews[] pages = pageViewTracker_m.getTopNPages(contentIds, 20, ZoneId.systemDefault());
		Map<String, Object> context = MacroUtils.defaultVelocityContext();
		context.put("pages", pages);
		context.put("id", "page-view-tracker-macro-history");
		context.put("limit-id", "macro-history-selector");
		context.put("class", "");
		context.put("contentId", "");
		context.put("area", "Collection");
		context.put("heading", heading);
		context.put("macroId", macroId);
		context.put("totalPages", numPages_m);
		context.put("totalBlogs", numBlogs_m);
		return VelocityUtils.getRenderedTemplate("templates/space-admin-contents.vm", context);
	}

	/**
	 * Pages through the CQL results 100 at a time, with start going 0, 100, 200 and so on until
	 * hasMore reports false. The labels string is inserted unchanged into label in (...), so it
	 * must already be valid CQL, such as quoted names separated by commas. Content of type PAGE
	 * counts as a page, and every other type counts as a blog.
	 */
	private List<Long> searchLabels(String labels) {

		List<Long> contentIds = new ArrayList<>();
		boolean finished = false;
		int limit = 100;
		int start = 0;

		while (finished == false) {
			PageResponse<Content> searchResults = cqlSearchService_m.searchContent("label in (" + labels + ")", new SimplePageRequest(start, limit));
			for (Content content : searchResults.getResults()) {
				logger_m.info("Found page: " + content.getTitle() + " of type " + content.getType());
				if (content.getType().equals(ContentType.PAGE))
					numPages_m++;
				else
					numBlogs_m++;
				contentIds.add(content.getId().asLong());
			}

			if (searchResults.hasMore() == true)
				start += limit;
			else
				finished = true;
		}

		logger_m.info("Process Complete");
		return contentIds;
	}
	
	@Override
	public BodyType getBodyType() {
		// NONE means the macro takes no body, so bodyContent in execute is never read.
		return BodyType.NONE;
	}

	@Override
	public OutputType getOutputType() {
		// INLINE output lets the rendered statistics sit within the surrounding text.
		return OutputType.INLINE;
	}

}
