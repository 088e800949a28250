/*
 * Wraps Confluence's content, space, attachment, search and page services behind static helpers
 * that fetch pages, blog posts, spaces and attachments, page through results, count items by CQL
 * and save new page versions. The injected services are kept in static fields, so the static
 * methods work only after the container has built this component once; before that, the fields are
 * null. Nearly every lookup passes the shared expansions array, so returned Content arrives with
 * body, labels, children, version and the rest already loaded, which the accessor helpers further
 * down depend on.
 */
package net.syrolix.common;

import com.atlassian.confluence.api.model.Expansion;
import com.atlassian.confluence.api.model.Expansions;
import com.atlassian.confluence.api.model.content.Content;
import com.atlassian.confluence.api.model.content.ContentBody;
import com.atlassian.confluence.api.model.content.ContentRepresentation;
import com.atlassian.confluence.api.model.content.ContentStatus;
import com.atlassian.confluence.api.model.content.ContentType;
import com.atlassian.confluence.api.model.content.Label;
import com.atlassian.confluence.api.model.content.Space;
import com.atlassian.confluence.api.model.content.SpaceStatus;
import com.atlassian.confluence.api.model.content.id.ContentId;
import com.atlassian.confluence.api.model.link.LinkType;
import com.atlassian.confluence.api.model.pagination.PageResponse;
import com.atlassian.confluence.api.model.pagination.SimplePageRequest;
import com.atlassian.confluence.api.model.people.User;
import com.atlassian.confluence.api.model.search.SearchContext;
import com.atlassian.confluence.api.model.search.SearchPageResponse;
import com.atlassian.confluence.api.service.content.AttachmentService;
import com.atlassian.confluence.api.service.content.ContentService;
import com.atlassian.confluence.api.service.content.SpaceService;
import com.atlassian.confluence.api.service.search.CQLSearchService;
import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.pages.PageManager;
import com.atlassian.confluence.setup.settings.GlobalSettingsManager;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;
import javax.inject.Inject;
import javax.inject.Named;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Named
public class ContentManager {
  /**
   * Requests both the storage format, which savePageVersion writes, and the rendered view format,
   * which getContentBody reads.
   */
  private static final Expansion body = new Expansion("body", new Expansions(new Expansion[]{new Expansion("storage"), new Expansion("view")}));
  private static final Expansion space = new Expansion("space");
  private static final Expansion metadata = new Expansion("metadata", new Expansions(new Expansion[]{new Expansion("labels")}));
  private static final Expansion descendants = new Expansion("descendants");
  private static final Expansion container = new Expansion("container");
  /**
   * Loads child attachments, comments and pages so that getContentChildren, getContentComments and
   * getContentAttachments find entries in the children map.
   */
  private static final Expansion children = new Expansion("children", new Expansions(new Expansion[]{new Expansion("attachment"), new Expansion("comment"), new Expansion("page")}));
  private static final Expansion ancestors = new Expansion("ancestors");
  private static final Expansion version = new Expansion("version");
  private static final Expansion restrictions = new Expansion("restrictions");
  /**
   * Passed to almost every find call; removing an entry leaves the matching part of each returned
   * Content unloaded.
   */
  private static final Expansion[] expansions = new Expansion[]{body, space, metadata, descendants, container, children, ancestors, version, restrictions};

  private static PageManager pageManager_m;
  private static ContentService contentService_m;
  private static SpaceService spaceService_m;
  private static AttachmentService attachmentService_m;
  private static CQLSearchService searchService_m;
  /**
   * Built once in the constructor so that searches return only items with status CURRENT.
   */
  private static SearchContext searchContext_m;
  private static Logger logger_m = LoggerFactory.getLogger(ContentManager.class);
  /**
   * Read once at construction, so getUrlPath keeps using this value even if the setting changes
   * later.
   */
  private static String baseUrl_m;

  @Inject
  public ContentManager(@ComponentImport ContentService contentService, @ComponentImport SpaceService spaceService, @ComponentImport AttachmentService attachmentService, @ComponentImport CQLSearchService searchService, @ComponentImport PageManager pageManager, @ComponentImport GlobalSettingsManager settingsManager) {
    contentService_m = contentService;
    spaceService_m = spaceService;
    attachmentService_m = attachmentService;
    searchService_m = searchService;
    pageManager_m = pageManager;

    List<ContentStatus> list = new ArrayList<>();
    list.add(ContentStatus.CURRENT);
    searchContext_m = SearchContext.builder().contentStatus(list).build();

    baseUrl_m = settingsManager.getGlobalSettings().getBaseUrl();
  }

  /**
   * Return the body of the content item as a string
   */
  @Nullable
  public static String getContentBody(String contentId) {
    String body = null;
    // Unlike getContentById, no status filter is applied here; a missing id leaves body as null.
    Content content = contentService_m.find(expansions).withId(ContentId.valueOf(contentId)).fetchOrNull();
    if (content != null) {
      Map<ContentRepresentation, ContentBody> bodies = content.getBody();
      // Returns the rendered VIEW body, not the storage format.
      body = bodies.get(ContentRepresentation.VIEW).getValue();
    }
    return body;
  }

  /**
   * Get any content by ID
   */
  @Nullable
  public static Content getContentById(Long contentId) {
    return contentService_m.find(expansions).withStatus(new ContentStatus[]{ContentStatus.CURRENT}).withId(ContentId.of(contentId)).fetchOrNull();
  }

  /**
   * Get a page by space & exact title
   */
  @Nullable
  public static Content getPageByTitle(String spaceKey, String title) {
    return contentService_m.find(expansions).withSpace(Space.builder().key(spaceKey).build()).withTitle(title).withType(ContentType.PAGE).withStatus(ContentStatus.CURRENT).fetchOrNull();
  }

  /**
   * Get a blog content by space, title, and posted date
   */
  @Nullable
  public static Content getBlogPost(String spaceKey, String title, Calendar posted) {
    // The local date is taken in the calendar's own time zone, so the same instant can match
    // different days depending on the zone it carries; the lookup then matches on that creation
    // date.
    LocalDate localDate = LocalDateTime.ofInstant(posted.toInstant(), posted.getTimeZone().toZoneId()).toLocalDate();
    return contentService_m.find(expansions).withSpace(Space.builder().key(spaceKey).build()).withTitle(title).
      withCreatedDate(localDate).
      withType(ContentType.BLOG_POST).withStatus(ContentStatus.CURRENT).fetchOrNull();
  }

  /**
   * Get blog post by ID
   */
  @Nullable
  public static Content getBlogPost(long id) {
    return contentService_m.find(expansions).withId(ContentId.of(id)).fetchOrNull();
  }

  @Nullable
  public static PageResponse<Content> getPages(String spaceKey) {
    // Fetches the first batch of up to 1000 current pages; pass the response to getNextPages to
    // get the rest.
    return contentService_m.find(expansions).withSpace(Space.builder().key(spaceKey).build()).withStatus(ContentStatus.CURRENT).fetchMany(ContentType.PAGE, new SimplePageRequest(0, 1000));
  }

  @Nullable
  public static PageResponse<Content> getNextPages(String spaceKey, PageResponse<Content> results) {
    // Uses the limit recorded in the previous response, so each later batch keeps that size.
    int limit = results.getPageRequest().getLimit();
    if (results.hasMore()) {
      // For example, a response with start 0 and limit 1000 leads to a next request starting at
      // 1000; once hasMore is false the method returns null, which ends a caller's loop.
      int start = results.getPageRequest().getStart() + limit;
      return contentService_m.find(expansions).withSpace(Space.builder().key(spaceKey).build()).withStatus(ContentStatus.CURRENT).fetchMany(ContentType.PAGE, new SimplePageRequest(start, limit));
    }
    return null;
  }

  @Nullable
  public static PageResponse<Content> getBlogPosts(String spaceKey) {
    return contentService_m.find(expansions).withSpace(Space.builder().key(spaceKey).build()).withStatus(ContentStatus.CURRENT).fetchMany(ContentType.BLOG_POST, new SimplePageRequest(0, 1000));
  }

  @Nullable
  public static PageResponse<Content> getNextBlogPosts(String spaceKey, PageResponse<Content> results) {
    int limit = results.getPageRequest().getLimit();
    if (results.hasMore()) {
      int start = results.getPageRequest().getStart() + limit;
      // Same paging scheme as getNextPages, applied to blog posts.
      return contentService_m.find(expansions).withSpace(Space.builder().key(spaceKey).build()).withStatus(ContentStatus.CURRENT).fetchMany(ContentType.BLOG_POST, new SimplePageRequest(start, limit));
    }
    return null;
  }

  @Nullable
  public static SearchPageResponse<Content> startSearch(String text) {
    // The text is run as a CQL query under the current-status search context, starting with a
    // batch of up to 1000 results.
    return (SearchPageResponse<Content>) searchService_m.searchContent(text, searchContext_m, new SimplePageRequest(0, 1000), expansions);
  }

  @Nullable
  public static SearchPageResponse<Content> nextSearch(SearchPageResponse<Content> results) {
    int limit = results.getPageRequest().getLimit();
    if (results.hasMore()) {
      int start = results.getPageRequest().getStart() + limit;
      // Reruns the CQL query stored in the previous response at the next offset, so the caller
      // does not need to keep the original text.
      return (SearchPageResponse<Content>) searchService_m.searchContent(results.getCqlQuery(), searchContext_m, new SimplePageRequest(start, limit), expansions);
    }
    return null;
  }

  public static long countPages(String spaceKey) {
    // The space key is escaped and wrapped in double quotes so that a key containing quotes stays
    // inside the CQL string.
    return searchService_m.countContent("type=page AND space=\"" + escapeCql(spaceKey) + "\"");
  }

  public static long countBlogPosts(String spaceKey) {
    return searchService_m.countContent("type=blogpost AND space=\"" + escapeCql(spaceKey) + "\"");
  }

  public static long countAttachments(String spaceKey) {
    return searchService_m.countContent("type=attachment AND space=\"" + escapeCql(spaceKey) + "\"");
  }

  /**
   * Escape a value for use inside a double-quoted CQL string
   */
  private static String escapeCql(String value) {
    if (value == null) {
      return null;
    }
    // Backslashes are doubled first and quotes escaped second; in the reverse order, the
    // backslashes just added for quotes would be doubled again. For example, a"b becomes a\"b. A
    // null value stays null, which the concatenation in the count methods turns into the text
    // null.
    return value.replace("\\", "\\\\").replace("\"", "\\\"");
  }

  @Nullable
  public static Space getSpace(String spaceKey) {
    return spaceService_m.find(expansions).withKeys(new String[]{spaceKey}).withStatus(SpaceStatus.CURRENT).fetchOrNull();
  }

  public static void savePageVersion(Content content, ConfluenceUser user, String versionComment, String body, boolean sendEmail, boolean sendEvent) throws InterruptedException {
    int ver = content.getVersion().getNumber();
    // The new version number is the current one plus one, and the edit is marked minor when
    // sendEmail is false; for example, version 4 saved without email becomes minor version 5.
    com.atlassian.confluence.api.model.content.Version version = com.atlassian.confluence.api.model.content.Version.builder().number(ver + 1).message(versionComment).by(User.fromUsername(user.getName())).minorEdit(!sendEmail).build();
    // Copies the existing content and replaces only its body, stored in the storage format, and
    // its version.
    Content toBeUpdatedContent = Content.builder(content).body(body, ContentRepresentation.STORAGE).version(version).build();
    contentService_m.update(toBeUpdatedContent);
  }

  @Deprecated
  public static PageResponse<Content> getComments(Content content) {
    // Requests only comment children instead of the shared expansions array.
    Expansion children = new Expansion("children", new Expansions(new Expansion[]{new Expansion("comment")}));
    // Finds comments whose container is the given content, limited to the first 1000.
    return contentService_m.find(new Expansion[]{children}).withContainer(content).fetchMany(ContentType.COMMENT, new SimplePageRequest(0, 1000));
  }

  public static List<Content> getContentChildren(Content content) {
    Map<ContentType, PageResponse<Content>> children = content.getChildren();
    // Depends on the children expansion having been loaded with the content; returns null when
    // there is no entry for pages.
    if (children.containsKey(ContentType.PAGE)) {
      return (List) children.get(ContentType.PAGE);
    }
    return null;
  }

  public static List<Content> getContentComments(Content content) {
    Map<ContentType, PageResponse<Content>> children = content.getChildren();
    if (children.containsKey(ContentType.COMMENT)) {
      return (List) children.get(ContentType.COMMENT);
    }
    return null;
  }

  public static List<Content> getContentAttachments(Content content) {
    Map<ContentType, PageResponse<Content>> children = content.getChildren();
    if (children.containsKey(ContentType.ATTACHMENT)) {
      return (List) children.get(ContentType.ATTACHMENT);
    }
    return null;
  }

  public static String getUrlPath(Content content) {

    // Builds an absolute link from the base URL and the short TINY_UI path; without that link,
    // only the base URL is returned.
    if (content.getLinks().containsKey(LinkType.TINY_UI)) {
      return baseUrl_m + content.getLinks().get(LinkType.TINY_UI).getPath();
    }
    return baseUrl_m;
  }

  @Nullable
  public static List<Label> getLabels(Content content) {
    Map<String, Object> metadata = content.getMetadata();
    // Labels are present only when the metadata.labels expansion was requested; otherwise the
    // method returns null.
    if (metadata.containsKey("labels")) {
      return (List<Label>)metadata.get("labels");
    }
    return null;
  }

  @Nullable
  public static Content getAttachment(Long attachmentId) {
    return attachmentService_m.find(expansions).withId(ContentId.of(attachmentId)).fetchOrNull();
  }

  @Nullable
  public static User getCreator(Content content) {
    // Reads the creator from the stored entity found through PageManager by numeric id; returns
    // null when either the entity or its creator is missing.
    ContentEntityObject ceo = pageManager_m.getById(content.getId().asLong());
    if (ceo != null) {
      ConfluenceUser user = ceo.getCreator();      
      if(user != null) {
        // The returned user is identified by user key, not username.
        return User.fromUserkey(user.getKey());
      }      
    }
    return null;
  }
}
