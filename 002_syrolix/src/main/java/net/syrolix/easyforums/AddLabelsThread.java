/*
 * Labels forum content as the admin user in a single transaction. Pages found by CQL with the
 * forum macro get the home label. Pages with the most-popular-comment macro are taken as topics
 * and get a label named by their parent's page id; when the grandparent carries the home label,
 * they also get one named by its id. The same labels then go onto each comment and reply under
 * those topics, and both searches page through results 100 at a time.
 */
package net.syrolix.easyforums;

import com.atlassian.confluence.api.model.content.Content;
import com.atlassian.confluence.api.model.pagination.PageResponse;
import com.atlassian.confluence.api.model.pagination.SimplePageRequest;
import com.atlassian.confluence.api.service.search.CQLSearchService;
import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.labels.Label;
import com.atlassian.confluence.labels.LabelManager;
import com.atlassian.confluence.pages.Comment;
import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.pages.PageManager;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.sal.api.transaction.TransactionCallback;
import com.atlassian.sal.api.transaction.TransactionTemplate;

import net.syrolix.common.ConfluenceUtilities;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AddLabelsThread implements Runnable
{
	private final CQLSearchService cqlSearchService_m;
	private final PageManager pageManager_m;
	private final LabelManager labelManager_m;
	private final TransactionTemplate transactionTemplate_m;
	private final ConfluenceUtilities confluenceUtilities_m;

	private final Logger logger_m = LoggerFactory.getLogger(getClass().getName());

	public AddLabelsThread(
			TransactionTemplate transactionTemplate,
			ConfluenceUtilities confluenceUtilities,
			PageManager pageManager,
			LabelManager labelManager,
			CQLSearchService cqlSearchService)
	{
		this.pageManager_m = pageManager;
		this.labelManager_m = labelManager;
		this.cqlSearchService_m = cqlSearchService;

		this.transactionTemplate_m = transactionTemplate;
		this.confluenceUtilities_m = confluenceUtilities;
	}

	public void run()
	{
		// Sets the admin user as the thread's authenticated user, so the searches and label
		// changes below run with that user's permissions.
		ConfluenceUser adminUser = this.confluenceUtilities_m.getAdminUser();
		AuthenticatedUserThreadLocal.set(adminUser);
		this.logger_m.info("Running as User: {}", adminUser.getName());

		// Home pages are labelled before topics, which the second pass relies on when it checks
		// with isPageHome whether a grandparent is a home.
		this.transactionTemplate_m.execute(new TransactionCallback() {
			public Object doInTransaction() {

				labelHomePages();
				labelTopicPagesAndComments();

				return null;
			}
		});

		this.logger_m.info("Process Complete");
	}

	private void labelHomePages()
	{
		// An exception ends the whole pass and is only logged; labels already added in this pass
		// stay in place.
		try {
			final int limit = 100; 
			int start = 0;
			boolean finished = false;

			while (!finished) {
				// Offsets advance by the limit until hasMore is false. For example, 250 matches
				// take requests at 0, 100 and 200.
				final SimplePageRequest pageRequest = new SimplePageRequest(start, limit); 
				final PageResponse<Content> searchResults = this.cqlSearchService_m.searchContent("macro = forum", pageRequest);  

				for (final Content content : searchResults.getResults()) {
					// The cast assumes each match is a page, and a search hit whose id no longer
					// resolves gives null and is skipped.
					Page home = (Page)this.pageManager_m.getById(content.getId().asLong());
					if (home != null) {
						this.labelManager_m.addLabel(home, ForumConstants.homeLabel_m);
						this.logger_m.info("Labelled home page: " + home.getTitle());
					}
				}

				if (searchResults.hasMore()) {
				    start += limit;
				} else {
					finished = true;
				}
			}
		} catch (Exception e) {
			this.logger_m.error("Error labelling content: {}", e.getMessage());
		}
	}

	private void labelTopicPagesAndComments()
	{
		try {
			final int limit = 100; 
			int start = 0;
			boolean finished = false;

			while (!finished) {
				final SimplePageRequest pageRequest = new SimplePageRequest(start, limit); 
				final PageResponse<Content> searchResults = this.cqlSearchService_m.searchContent("macro = \"most-popular-comment\"", pageRequest);  

				for (final Content content : searchResults.getResults()) {
					Page topic = (Page)this.pageManager_m.getById(content.getId().asLong());
					// The topic's parent is taken as its forum, so a topic with no parent is
					// skipped entirely.
					Page forum = topic != null ? topic.getParent() : null;
					if (forum != null) {
						String forumId = forum.getIdAsString();
						String homeId = null;

						Page home = forum.getParent();
						if ((home != null) && (ForumConstants.isPageHome(home))) {
							homeId = home.getIdAsString();
						}

						// Labels are named by raw page ids; a forum with id 12345 gives the label
						// "12345", which links the topic to its forum.
						this.labelManager_m.addLabel(topic, new Label(forumId));
						if (homeId != null) {
							this.labelManager_m.addLabel(topic, new Label(homeId));
						}
						this.logger_m.info("Labelled topic page: " + topic.getTitle());
						for (Label label : topic.getLabels()) {
							this.logger_m.info(label.getName());
						}

						// Comments get the same forum and home labels as their topic.
						labelAllComments(topic, forumId, homeId);
					}
				}

				if (searchResults.hasMore()) {
				    start += limit;
				} else {
					finished = true;
				}
			}
		} catch (Exception e) {
			this.logger_m.error("Error labelling content: " + e.getMessage());
		}		
	}

	/**
	 * Depth-first walk of the reply tree: each comment is labelled and then its own replies are
	 * visited, so nesting of any depth gets the labels. Recursion depth equals the reply nesting
	 * depth.
	 */
	private void labelAllComments(ContentEntityObject owner, String forumId, String homeId) {
		for (Comment comment : owner.getComments()) {
			this.labelManager_m.addLabel(comment, new Label(forumId));
			if (homeId != null) {
				this.labelManager_m.addLabel(comment, new Label(homeId));
			}
			this.logger_m.info("Labelled comment: " + comment.getBodyAsString());
			for (Label label : comment.getLabels()) {
				this.logger_m.info(label.getName());
			}

			labelAllComments(comment, forumId, homeId);
		}
	}
}
