/*
 * Builds the space admin page of view statistics. doDefault asks PageViewTracker for the space's
 * most viewed items, adds page and blog totals and fixed template keys to a Velocity context, and
 * renders templates/space-admin-contents.vm into a string. getContentWithHtml hands that string to
 * the view, so it returns null until doDefault has run.
 */
package net.syrolix.pageviewtracker;

import com.atlassian.confluence.pages.BlogPost;
import com.atlassian.confluence.pages.PageManager;
import com.atlassian.confluence.renderer.radeox.macros.MacroUtils;
import com.atlassian.confluence.spaces.actions.AbstractSpaceAction;
import com.atlassian.confluence.util.velocity.VelocityUtils;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.message.I18nResolver;

import java.time.ZoneId;
import java.util.List;
import java.util.Map;

import javax.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SpaceAdminAction extends AbstractSpaceAction {
	
	private final PageManager pageManager_m;
	private final PageViewTracker pageViewTracker_m;
	private final I18nResolver i18nResolver_m;
	
	private final Logger logger_m = LoggerFactory.getLogger(SpaceAdminAction.class);
	
	// HTML content to be injected
	private String contentWithHtml_m;

	@Inject
	public SpaceAdminAction(final @ComponentImport I18nResolver i18nResolver, 
			final @ComponentImport PageManager pageManager,
            final PageViewTracker pageViewTracker) {
        
        this.i18nResolver_m = i18nResolver;
    	this.pageManager_m = pageManager;
        this.pageViewTracker_m = pageViewTracker;
	}
	
	/**
	 * Viewing this page can write to the database: getTopNPages parses any row that only has a
	 * text last-viewed date, then stores and saves its timestamp.
	 */
	@Override
	public String doDefault() throws Exception {
		
		// The space field is inherited from AbstractSpaceAction and is read without a null check,
		// so the action needs a resolved space.
		String spaceKey = this.space.getKey();
		logger_m.info("spaceKey: " + spaceKey);
		
		// Get the top N but limit to 20
		Data_PageViews pages[] = pageViewTracker_m.getTopNPages(spaceKey, 20, ZoneId.systemDefault());
				
		// Build the Velocity context for the template
		Map<String, Object> context = MacroUtils.defaultVelocityContext();
		context.put("pages",  pages);
		context.put("id", "page-view-tracker-space-history");
		context.put("limit-id", "space-history-selector");
		context.put("class", "");
		context.put("contentId", 0L);
		context.put("area", "Space");
		context.put("heading", i18nResolver_m.getText("net.syrolix.page-view-tracker.space.heading"));

		// Get number of pages that could have been viewed
		long numPages = pageManager_m.getPageCount(spaceKey);
		logger_m.info(String.format("Num of pages in Space [%s]: %d", spaceKey, numPages));

		// Get number of blogs that could have been viewed
		List<BlogPost> blogs = pageManager_m.getBlogPosts(this.spaceManager.getSpace(spaceKey), true);
		// A null blog list from getBlogPosts counts as zero blogs rather than failing.
		long numBlogs = (blogs != null) ? blogs.size() : 0;
		
		context.put("totalPages", numPages);
		context.put("totalBlogs", numBlogs);
		
		// Let Confluence/Velocity do the heavy lifting again..
		contentWithHtml_m = VelocityUtils.getRenderedTemplate("templates/space-admin-contents.vm", context);
		
		// Confluence picks the view mapped to the "input" result, which reads the rendered HTML
		// through getContentWithHtml.
		return "input";
	}
	
	public String getContentWithHtml() {
		return contentWithHtml_m;
	}
}
