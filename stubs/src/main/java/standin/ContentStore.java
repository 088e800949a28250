// Stand-in for the host's content: spaces, pages, blog posts, comments, labels, likes, watches and
// global page templates (PageManager, SpaceManager, CommentManager, LabelManager, LikeManager,
// NotificationManager, PageTemplateManager). Kept in memory for the life of the host; their ids come
// from the host database, so that they don't repeat on the same home.
package standin;

import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.core.Modification;
import com.atlassian.confluence.core.SaveContext;
import com.atlassian.confluence.labels.Label;
import com.atlassian.confluence.labels.LabelManager;
import com.atlassian.confluence.labels.Labelable;
import com.atlassian.confluence.like.Like;
import com.atlassian.confluence.like.LikeManager;
import com.atlassian.confluence.mail.notification.Notification;
import com.atlassian.confluence.mail.notification.NotificationManager;
import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.pages.BlogPost;
import com.atlassian.confluence.pages.Comment;
import com.atlassian.confluence.pages.CommentManager;
import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.pages.PageManager;
import com.atlassian.confluence.pages.templates.PageTemplate;
import com.atlassian.confluence.pages.templates.PageTemplateManager;
import com.atlassian.confluence.security.ContentPermission;
import com.atlassian.confluence.spaces.Space;
import com.atlassian.confluence.spaces.SpaceManager;
import com.atlassian.confluence.user.ConfluenceUser;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.LongSupplier;
import java.util.stream.Collectors;

public class ContentStore implements PageManager, SpaceManager, CommentManager, LabelManager, LikeManager, NotificationManager, PageTemplateManager {
    private static ContentStore instance_m;

    private final LongSupplier ids_m;
    private final Map<String, Space> spaces_m = new ConcurrentHashMap<>();
    private final Map<Long, ContentEntityObject> content_m = new ConcurrentHashMap<>();
    private final Map<String, Label> labels_m = new ConcurrentHashMap<>();
    private final Map<Long, List<Like>> likes_m = new ConcurrentHashMap<>();
    private final Map<Long, List<ConfluenceUser>> watchers_m = new ConcurrentHashMap<>();
    private final List<PageTemplate> templates_m = new CopyOnWriteArrayList<>();

    public ContentStore(LongSupplier ids) {
        ids_m = ids;
        instance_m = this;
    }

    static ContentStore instance() {
        return instance_m;
    }

    public long nextId() {
        return ids_m.getAsLong();
    }

    public Space createSpace(String key, String name) {
        Space space = new Space(nextId(), key, name);
        spaces_m.put(key, space);
        return space;
    }

    public void removeSpace(Space space) {
        spaces_m.remove(space.getKey());
        content_m.values().removeIf(c -> c instanceof AbstractPage && space.equals(((AbstractPage) c).getSpace())
                || c instanceof Comment && ((Comment) c).getContainer() instanceof AbstractPage
                        && space.equals(((AbstractPage) ((Comment) c).getContainer()).getSpace()));
    }

    /** Stores a new page or blog post of the space; a page may have a parent. */
    public <T extends AbstractPage> T add(T page, Space space, Page parent, String title, String body, ConfluenceUser creator) {
        page.setId(nextId());
        page.setSpace(space);
        page.setTitle(title);
        page.setBodyAsString(body);
        page.setCreator(creator);
        page.setLastModifier(creator);
        if (page instanceof Page && parent != null) {
            ((Page) page).setParent(parent);
            parent.getChildren().add((Page) page);
        }
        content_m.put(page.getId(), page);
        return page;
    }

    public Comment addComment(ContentEntityObject container, String body, ConfluenceUser creator) {
        Comment comment = new Comment();
        comment.setId(nextId());
        comment.setContainer(container);
        comment.setTitle("Re: " + container.getTitle());
        comment.setBodyAsString(body);
        comment.setCreator(creator);
        comment.setLastModifier(creator);
        container.getComments().add(comment);
        content_m.put(comment.getId(), comment);
        return comment;
    }

    public void trash(AbstractPage page) {
        page.setContentStatus("deleted");
        if (page instanceof Page && ((Page) page).getParent() != null) {
            ((Page) page).getParent().getChildren().remove(page);
        }
    }

    public void like(ContentEntityObject content, ConfluenceUser user) {
        List<Like> likes = likes_m.computeIfAbsent(content.getId(), id -> new CopyOnWriteArrayList<>());
        if (likes.stream().noneMatch(l -> l.getUsername().equals(user.getName()))) {
            likes.add(new Like(user.getName()));
        }
    }

    public void addPageTemplate(String name, String content) {
        templates_m.add(new PageTemplate(nextId(), name, content));
    }

    void removePermission(ContentPermission permission) {
        content_m.values().forEach(c -> c.getPermissions().remove(permission));
    }

    public List<ContentEntityObject> getAllContent() {
        return content_m.values().stream().sorted((a, b) -> Long.compare(a.getId(), b.getId())).collect(Collectors.toList());
    }

    private boolean isCurrent(ContentEntityObject content) {
        return "current".equals(content.getContentStatus());
    }

    private <T extends AbstractPage> List<T> inSpace(Class<T> type, Space space, boolean currentOnly) {
        return getAllContent().stream().filter(type::isInstance).map(type::cast)
                .filter(p -> space != null && space.equals(p.getSpace()) && (!currentOnly || isCurrent(p))).collect(Collectors.toList());
    }

    // PageManager
    @Override
    public ContentEntityObject getById(long id) {
        return content_m.get(id);
    }

    @Override
    public Page getPage(long id) {
        ContentEntityObject content = content_m.get(id);
        return content instanceof Page ? (Page) content : null;
    }

    @Override
    public Page getPage(String spaceKey, String title) {
        return inSpace(Page.class, spaces_m.get(spaceKey == null ? "" : spaceKey), true).stream().filter(p -> p.getTitle().equals(title)).findFirst().orElse(null);
    }

    @Override
    public BlogPost getBlogPost(String spaceKey, String title, Calendar postingDay) {
        // Ignores postingDay and returns the first current blog post with that title in id order,
        // where Confluence also matches the posting day.
        return inSpace(BlogPost.class, spaces_m.get(spaceKey == null ? "" : spaceKey), true).stream().filter(p -> p.getTitle().equals(title)).findFirst().orElse(null);
    }

    @Override
    public List<BlogPost> getBlogPosts(Space space, boolean currentOnly) {
        return inSpace(BlogPost.class, space, currentOnly);
    }

    @Override
    public List<Page> getPages(Space space, boolean currentOnly) {
        return inSpace(Page.class, space, currentOnly);
    }

    @Override
    public Collection<Long> getPageIds(Space space) {
        return inSpace(Page.class, space, false).stream().map(Page::getId).collect(Collectors.toList());
    }

    @Override
    public int getPageCount(String spaceKey) {
        return getPages(spaces_m.get(spaceKey), true).size();
    }

    @Override
    public <T extends AbstractPage> void saveNewVersion(T page, Modification<T> modification, SaveContext saveContext) {
        // Applies the change in place and stamps the date; Confluence's PageManager also keeps the
        // old version as history and raises the version number, which this does not.
        modification.modify(page);
        page.setLastModificationDate(new Date());
    }

    // SpaceManager
    @Override
    public Space getSpace(String spaceKey) {
        return spaceKey == null ? null : spaces_m.get(spaceKey);
    }

    @Override
    public List<Space> getAllSpaces() {
        return spaces_m.values().stream().sorted((a, b) -> a.getKey().compareTo(b.getKey())).collect(Collectors.toList());
    }

    @Override
    public String getSpaceFromPageId(long pageId) {
        ContentEntityObject content = content_m.get(pageId);
        return content instanceof AbstractPage ? ((AbstractPage) content).getSpaceKey() : null;
    }

    // CommentManager
    @Override
    public Comment getComment(long id) {
        ContentEntityObject content = content_m.get(id);
        return content instanceof Comment ? (Comment) content : null;
    }

    // LabelManager
    @Override
    public Label getLabel(String name) {
        return labels_m.get(name);
    }

    @Override
    public Label createLabel(Label label) {
        return labels_m.computeIfAbsent(label.getName(), n -> label);
    }

    @Override
    public int addLabel(Labelable content, Label label) {
        Label stored = createLabel(label);
        if (!content.getLabels().contains(stored)) {
            content.getLabels().add(stored);
        }
        return 1;
    }

    // LikeManager
    @Override
    public List<Like> getLikes(ContentEntityObject content) {
        return new ArrayList<>(likes_m.getOrDefault(content.getId(), new ArrayList<>()));
    }

    // NotificationManager
    @Override
    public void addContentNotification(ConfluenceUser user, ContentEntityObject content) {
        if (!isWatchingContent(user, content)) {
            watchers_m.computeIfAbsent(content.getId(), id -> new CopyOnWriteArrayList<>()).add(user);
        }
    }

    @Override
    public void removeContentNotification(ConfluenceUser user, ContentEntityObject content) {
        watchers_m.getOrDefault(content.getId(), new ArrayList<>()).remove(user);
    }

    @Override
    public boolean isWatchingContent(ConfluenceUser user, ContentEntityObject content) {
        return watchers_m.getOrDefault(content.getId(), new ArrayList<>()).contains(user);
    }

    @Override
    public List<Notification> getNotificationsByContent(ContentEntityObject content) {
        return watchers_m.getOrDefault(content.getId(), new ArrayList<>()).stream().map(u -> new Notification(u, content)).collect(Collectors.toList());
    }

    // PageTemplateManager
    @Override
    public PageTemplate getGlobalPageTemplate(String name) {
        return templates_m.stream().filter(t -> t.getName().equals(name)).findFirst().orElse(null);
    }

    @Override
    public List<PageTemplate> getGlobalPageTemplates() {
        return new ArrayList<>(templates_m);
    }
}
