// Stand-in for the host's own screens, in their plainest form: the index of spaces and pages, the
// page view (body with the plug-in's macros run, PageViewEvent or BlogPostViewEvent published, the
// plug-in's web-items whose conditions pass), the forms that create, update, comment, like and
// trash content and create or remove spaces (publishing the events that go with each), the
// plug-in's xwork actions and its web resources.
package standin;

import com.atlassian.confluence.content.render.xhtml.DefaultConversionContext;
import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.event.events.content.blogpost.BlogPostTrashedEvent;
import com.atlassian.confluence.event.events.content.blogpost.BlogPostViewEvent;
import com.atlassian.confluence.event.events.content.comment.CommentCreateEvent;
import com.atlassian.confluence.event.events.content.comment.CommentUpdateEvent;
import com.atlassian.confluence.event.events.content.page.PageTrashedEvent;
import com.atlassian.confluence.event.events.content.page.PageUpdateEvent;
import com.atlassian.confluence.event.events.content.page.PageViewEvent;
import com.atlassian.confluence.event.events.space.SpaceRemoveEvent;
import com.atlassian.confluence.labels.Label;
import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.pages.BlogPost;
import com.atlassian.confluence.pages.Comment;
import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.pages.templates.PageTemplate;
import com.atlassian.confluence.plugins.createcontent.events.SpaceBlueprintCreateEvent;
import com.atlassian.confluence.plugins.createcontent.impl.ContentBlueprint;
import com.atlassian.confluence.plugins.createcontent.impl.SpaceBlueprint;
import com.atlassian.confluence.security.Permission;
import com.atlassian.confluence.spaces.Space;
import com.atlassian.confluence.spaces.actions.AbstractSpaceAction;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.confluence.util.velocity.VelocityUtils;
import com.atlassian.plugin.web.Condition;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.jsoup.nodes.Entities;
import org.w3c.dom.Element;

public class HostPages extends HttpServlet {
    private final Launcher host_m;

    public HostPages(Launcher host) {
        host_m = host;
    }

    private static String esc(Object text) {
        return Entities.escape(String.valueOf(text));
    }

    /** Creates a space with its home page. */
    public static Space createSpace(ContentStore content, String key, String name, ConfluenceUser creator) {
        Space space = content.createSpace(key, name);
        space.setHomePage(content.add(new Page(), space, null, name + " Home", "", creator));
        return space;
    }

    /** The plug-in module of the given element name and key, or null. */
    private Element module(String name, String key) {
        return host_m.plugin.modules(name).stream().filter(m -> m.getAttribute("key").equals(key)).findFirst().orElse(null);
    }

    private String templateBody(String contentTemplateKey) throws IOException {
        Element template = module("content-template", contentTemplateKey);
        Element resource = PluginDescriptor.all(template, "resource").get(0);
        try (InputStream in = Thread.currentThread().getContextClassLoader().getResourceAsStream(resource.getAttribute("location"))) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    @Override
    protected void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException {
        String path = request.getRequestURI();
        try {
            if (path.equals("/") || path.equals("/index.action")) {
                page(response, "Spaces", index());
            } else if (path.equals("/login.action")) {
                String destination = request.getParameter("os_destination");
                // This redirects at once to os_destination, or to /, with no login form and no
                // check of credentials, unlike the host's login page, which shows a form.
                response.sendRedirect(destination != null ? destination : "/");
            } else if (path.equals("/pages/viewpage.action")) {
                view(request, response);
            } else if (path.startsWith("/download/resources/")) {
                resource(path.substring("/download/resources/".length()), response);
            } else if (!action(path, request, response)) {
                response.sendError(HttpServletResponse.SC_NOT_FOUND);
            }
        } catch (IOException | RuntimeException e) {
            throw e;
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private String index() {
        StringBuilder html = new StringBuilder();
        for (Space space : host_m.content.getAllSpaces()) {
            html.append("<h2>").append(esc(space.getName())).append(" (").append(esc(space.getKey())).append(")</h2><ul>");
            for (ContentEntityObject c : host_m.content.getAllContent()) {
                if (c instanceof AbstractPage && space.equals(((AbstractPage) c).getSpace()) && "current".equals(c.getContentStatus())) {
                    html.append("<li><a href=\"").append(c.getUrlPath()).append("\">").append(esc(c.getTitle())).append("</a> (").append(c.getType()).append(")</li>");
                }
            }
            html.append("</ul>");
        }
        html.append("<h2>Create a page or blog post</h2><form method=\"post\" action=\"/pages/createpage.action\">Space <input name=\"spaceKey\">")
            .append(" Title <input name=\"title\"> Type <select name=\"type\"><option>page</option><option>blogpost</option></select> Labels <input name=\"labels\">")
            .append(" Blueprint or template <select name=\"blueprint\"><option value=\"\">none</option>");
        for (Element blueprint : host_m.plugin.modules("blueprint")) {
            String key = host_m.plugin.getKey() + ":" + blueprint.getAttribute("key");
            html.append("<option>").append(esc(key)).append("</option>");
        }
        html.append("</select><br><textarea name=\"body\" rows=\"6\" cols=\"80\"></textarea><br><button>Create</button></form>")
            .append("<h2>Create a space</h2><form method=\"post\" action=\"/spaces/createspace.action\">Key <input name=\"key\"> Name <input name=\"name\">")
            .append(" Blueprint <select name=\"blueprint\"><option value=\"\">none</option>");
        for (Element blueprint : host_m.plugin.modules("space-blueprint")) {
            html.append("<option>").append(esc(host_m.plugin.getKey() + ":" + blueprint.getAttribute("key"))).append("</option>");
        }
        html.append("</select> <button>Create</button></form><h2>Remove a space</h2><form method=\"post\" action=\"/spaces/removespace.action\">Key <input name=\"key\"> <button>Remove</button></form>");
        return html.toString();
    }

    private void view(HttpServletRequest request, HttpServletResponse response) throws Exception {
        ContentEntityObject content = host_m.content.getById(Long.parseLong(request.getParameter("pageId")));
        ConfluenceUser user = AuthenticatedUserThreadLocal.get();
        if (!(content instanceof AbstractPage) || !"current".equals(content.getContentStatus())) {
            response.sendError(HttpServletResponse.SC_NOT_FOUND);
            return;
        }
        if (!host_m.users.hasPermission(user, Permission.VIEW, content)) {
            response.sendError(user == null ? HttpServletResponse.SC_UNAUTHORIZED : HttpServletResponse.SC_FORBIDDEN);
            return;
        }
        AbstractPage page = (AbstractPage) content;
        host_m.events.publish(page instanceof Page ? new PageViewEvent((Page) page) : new BlogPostViewEvent((BlogPost) page));
        String body = host_m.storage.convertStorageToView(page.getBodyAsString(), new DefaultConversionContext(page.toPageContext()));
        StringBuilder html = new StringBuilder("<div id=\"main\"><p id=\"breadcrumb-section\"><a href=\"/\">Spaces</a> / ").append(esc(page.getSpace().getName()));
        if (page instanceof Page && ((Page) page).getParent() != null) {
            Page parent = ((Page) page).getParent();
            html.append(" / <a href=\"").append(parent.getUrlPath()).append("\">").append(esc(parent.getTitle())).append("</a>");
        }
        html.append("</p><div id=\"navigation\">").append(webItems(page, user)).append("</div>")
            .append("<div class=\"page-metadata\">By ").append(esc(page.getCreator() == null ? "anonymous" : page.getCreator().getFullName())).append("</div>")
            .append("<div id=\"main-content\">").append(body).append("</div><div id=\"labels-section\">Labels: ");
        for (Label label : page.getLabels()) {
            html.append("<span class=\"label\">").append(esc(label.getName())).append("</span> ");
        }
        html.append("</div>");
        if (page instanceof Page) {
            html.append("<ul>");
            for (Page child : ((Page) page).getChildren()) {
                html.append("<li><a href=\"").append(child.getUrlPath()).append("\">").append(esc(child.getTitle())).append("</a></li>");
            }
            html.append("</ul>");
        }
        html.append("<div id=\"comments-section\"><h2>Comments</h2>");
        for (Comment comment : page.getComments()) {
            // Comment bodies are written out as stored, without the storage-to-view conversion the
            // page body gets above, whereas the host renders comment bodies as it renders page
            // bodies.
            html.append("<div class=\"comment\" id=\"comment-").append(comment.getId()).append("\"><p>").append(esc(comment.getCreator() == null ? "anonymous" : comment.getCreator().getFullName()))
                .append(": ").append(comment.getBodyAsString()).append("</p><p id=\"likes-section\">")
                .append(host_m.content.getLikes(comment).size()).append(" likes</p>")
                .append(form("/pages/likecomment.action", "commentId", comment.getId(), "", "Like"))
                .append(form("/pages/editcomment.action", "commentId", comment.getId(), "<input name=\"body\">", "Edit comment")).append("</div>");
        }
        html.append(form("/pages/addcomment.action", "pageId", page.getId(), "<textarea name=\"body\"></textarea>", "Add comment")).append("</div>")
            .append("<h2>Edit</h2>").append(form("/pages/editpage.action", "pageId", page.getId(), "<textarea id=\"editPageLink\" name=\"body\" rows=\"6\" cols=\"80\">" + esc(page.getBodyAsString()) + "</textarea><br>", "Update"))
            .append(form("/pages/trashpage.action", "pageId", page.getId(), "", "Move to trash"));
        if (page instanceof Page) {
            html.append("<h2>Add a child page</h2><form method=\"post\" action=\"/pages/createpage.action\"><input type=\"hidden\" name=\"parentId\" value=\"").append(page.getId())
                .append("\"><input type=\"hidden\" name=\"spaceKey\" value=\"").append(esc(page.getSpaceKey())).append("\">Title <input name=\"title\"> <input name=\"blueprint\" placeholder=\"blueprint key\"><br>")
                .append("<textarea name=\"body\" rows=\"4\" cols=\"80\"></textarea><br><button>Create</button></form>");
        }
        page(response, page.getTitle(), html.append("</div>").toString());
    }

    private static String form(String action, String name, long id, String fields, String button) {
        return "<form method=\"post\" action=\"" + action + "\"><input type=\"hidden\" name=\"" + name + "\" value=\"" + id + "\">" + fields + "<button>" + button + "</button></form>";
    }

    /** The plug-in's web-items whose conditions pass, as links. */
    private String webItems(AbstractPage page, ConfluenceUser user) throws Exception {
        Map<String, Object> context = new HashMap<>();
        context.put("page", page);
        context.put("user", user);
        context.put("spaceKey", page.getSpaceKey());
        StringBuilder html = new StringBuilder();
        // Items appear in descriptor order, whatever their section, whereas the host places each
        // web-item in its section and sorts it by weight.
        for (Element item : host_m.plugin.modules("web-item")) {
            boolean show = true;
            // A condition's invert attribute is not read here, so an inverted condition counts as
            // written, unlike the plug-in framework, which negates its result.
            for (Element condition : PluginDescriptor.all(item, "condition")) {
                Condition test = (Condition) host_m.create(condition.getAttribute("class"));
                Map<String, String> params = new LinkedHashMap<>();
                for (Element param : PluginDescriptor.all(condition, "param")) {
                    params.put(param.getAttribute("name"), param.getTextContent().trim());
                }
                test.init(params);
                show &= test.shouldDisplay(context);
            }
            if (show) {
                // Only the literal texts $page.id and $space.key are replaced, whereas the host
                // renders the whole link as a Velocity fragment with its context.
                String link = PluginDescriptor.text(item, "link").replace("$page.id", page.getIdAsString()).replace("$space.key", page.getSpaceKey());
                String label = PluginDescriptor.all(item, "label").get(0).getAttribute("key");
                html.append("<a class=\"web-item\" id=\"").append(esc(item.getAttribute("key"))).append("\" href=\"").append(esc(link)).append("\">")
                    .append(esc(host_m.context.getBean(Templates.class).getText(label))).append("</a> ");
            }
        }
        return html.toString();
    }

    private void resource(String rest, HttpServletResponse response) throws IOException {
        int colon = rest.indexOf(':');
        int slash = rest.indexOf('/', colon);
        Element module = colon < 0 || slash < 0 || !rest.substring(0, colon).equals(host_m.plugin.getKey()) ? null : module("web-resource", rest.substring(colon + 1, slash));
        if (module != null) {
            String name = rest.substring(slash + 1);
            for (Element resource : PluginDescriptor.all(module, "resource")) {
                String prefix = resource.getAttribute("name");
                if (name.startsWith(prefix) && !name.contains("..")) {
                    try (InputStream in = Thread.currentThread().getContextClassLoader().getResourceAsStream(resource.getAttribute("location") + name.substring(prefix.length()))) {
                        if (in != null) {
                            response.setContentType(getServletContext().getMimeType(name));
                            in.transferTo(response.getOutputStream());
                            return;
                        }
                    }
                }
            }
        }
        response.sendError(HttpServletResponse.SC_NOT_FOUND);
    }

    /** Runs the plug-in's xwork action of the path, if there is one, and renders its result. */
    private boolean action(String path, HttpServletRequest request, HttpServletResponse response) throws Exception {
        for (Element pack : host_m.plugin.modules("package")) {
            for (Element action : PluginDescriptor.all(pack, "action")) {
                if (path.equals(pack.getAttribute("namespace") + "/" + action.getAttribute("name") + ".action")) {
                    Object instance = host_m.create(action.getAttribute("class"));
                    host_m.context.getAutowireCapableBeanFactory().autowireBeanProperties(instance, org.springframework.beans.factory.config.AutowireCapableBeanFactory.AUTOWIRE_BY_TYPE, false);
                    for (Map.Entry<String, String[]> param : request.getParameterMap().entrySet()) {
                        String setter = "set" + Character.toUpperCase(param.getKey().charAt(0)) + param.getKey().substring(1);
                        for (Method method : instance.getClass().getMethods()) {
                            // Only public setters that take one String are called, with the first
                            // value of each parameter, whereas xwork also converts parameters to
                            // properties of other types.
                            if (method.getName().equals(setter) && method.getParameterCount() == 1 && method.getParameterTypes()[0] == String.class) {
                                method.invoke(instance, param.getValue()[0]);
                            }
                        }
                    }
                    if (instance instanceof AbstractSpaceAction && ((AbstractSpaceAction) instance).getSpace() == null) {
                        response.sendError(HttpServletResponse.SC_NOT_FOUND);
                        return true;
                    }
                    // doDefault is always called, whatever method the action element names,
                    // whereas xwork calls execute unless the action's configuration names another
                    // method.
                    String result = (String) instance.getClass().getMethod("doDefault").invoke(instance);
                    for (Element view : PluginDescriptor.all(action, "result")) {
                        if (view.getAttribute("name").equals(result)) {
                            // Any result's text is rendered as a Velocity template with only
                            // action in the context, whereas the host honours result types such as
                            // redirect and adds its own objects to the Velocity context.
                            page(response, action.getAttribute("name"), VelocityUtils.getRenderedTemplate(view.getTextContent().trim(), Collections.singletonMap("action", instance)));
                            return true;
                        }
                    }
                    response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, "No result " + result);
                    return true;
                }
            }
        }
        return false;
    }

    private static void page(HttpServletResponse response, String title, String body) throws IOException {
        response.setContentType("text/html;charset=utf-8");
        response.getWriter().write("<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + esc(title) + "</title></head><body><h1 id=\"title-text\">"
                + esc(title) + "</h1>" + body + "</body></html>");
    }

    @Override
    protected void doPost(HttpServletRequest request, HttpServletResponse response) throws IOException {
        ConfluenceUser user = AuthenticatedUserThreadLocal.get();
        if (user == null) {
            response.setHeader("WWW-Authenticate", "Basic realm=\"stand-in host\"");
            response.sendError(HttpServletResponse.SC_UNAUTHORIZED);
            return;
        }
        // Beyond requiring a signed-in user, no permission is checked for any of these forms,
        // unlike the host, which refuses users who lack the matching space or content permission.
        ContentStore store = host_m.content;
        String path = request.getRequestURI();
        String redirect = "/";
        switch (path) {
            case "/pages/createpage.action": {
                Space space = store.getSpace(request.getParameter("spaceKey"));
                String parentId = request.getParameter("parentId");
                Page parent = parentId == null || parentId.isEmpty() ? null : store.getPage(Long.parseLong(parentId));
                if (space == null && parent != null) {
                    space = parent.getSpace();
                }
                if (space == null) {
                    response.sendError(HttpServletResponse.SC_BAD_REQUEST, "No such space");
                    return;
                }
                // No check for a title already used in the space is made here, unlike the host,
                // which refuses a second page with the same title in one space.
                AbstractPage created = createPage(space, parent != null ? parent : space.getHomePage(), request.getParameter("title"), request.getParameter("body"),
                        "blogpost".equals(request.getParameter("type")), request.getParameter("blueprint"), request.getParameter("template"), user);
                for (String label : request.getParameter("labels") == null ? new String[0] : request.getParameter("labels").split("[\\s,]+")) {
                    if (!label.isEmpty()) {
                        store.addLabel(created, new Label(label));
                    }
                }
                redirect = created.getUrlPath();
                break;
            }
            case "/pages/editpage.action": {
                AbstractPage page = (AbstractPage) store.getById(Long.parseLong(request.getParameter("pageId")));
                // The body is replaced in place and no earlier version is kept, and a blog post
                // gets no update event, unlike the host, which keeps page history and publishes
                // BlogPostUpdateEvent for blog posts.
                page.setBodyAsString(request.getParameter("body"));
                page.setLastModifier(user);
                page.setLastModificationDate(new java.util.Date());
                if (page instanceof Page) {
                    host_m.events.publish(new PageUpdateEvent((Page) page));
                }
                redirect = page.getUrlPath();
                break;
            }
            case "/pages/addcomment.action": {
                ContentEntityObject page = store.getById(Long.parseLong(request.getParameter("pageId")));
                Comment comment = store.addComment(page, request.getParameter("body"), user);
                host_m.events.publish(new CommentCreateEvent(comment));
                redirect = page.getUrlPath();
                break;
            }
            case "/pages/editcomment.action": {
                Comment comment = store.getComment(Long.parseLong(request.getParameter("commentId")));
                comment.setBodyAsString(request.getParameter("body"));
                comment.setLastModifier(user);
                comment.setLastModificationDate(new java.util.Date());
                host_m.events.publish(new CommentUpdateEvent(comment));
                redirect = comment.getContainer().getUrlPath();
                break;
            }
            case "/pages/likecomment.action": {
                Comment comment = store.getComment(Long.parseLong(request.getParameter("commentId")));
                store.like(comment, user);
                redirect = comment.getContainer().getUrlPath();
                break;
            }
            case "/pages/trashpage.action": {
                AbstractPage page = (AbstractPage) store.getById(Long.parseLong(request.getParameter("pageId")));
                store.trash(page);
                host_m.events.publish(page instanceof Page ? new PageTrashedEvent((Page) page) : new BlogPostTrashedEvent((BlogPost) page));
                break;
            }
            case "/spaces/createspace.action": {
                Space space = createSpace(store, request.getParameter("key"), request.getParameter("name"), user);
                String blueprint = request.getParameter("blueprint");
                if (blueprint != null && !blueprint.isEmpty()) {
                    Element module = module("space-blueprint", blueprint.substring(blueprint.indexOf(':') + 1));
                    Element template = PluginDescriptor.all(module, "content-template").get(0);
                    // The space blueprint's template fills a new page under the home page, titled
                    // with the space name, whereas the host puts that content into the space's
                    // home page itself.
                    store.add(new Page(), space, space.getHomePage(), space.getName(), templateBody(template.getAttribute("ref")), user);
                    host_m.events.publish(new SpaceBlueprintCreateEvent(space, new SpaceBlueprint(blueprint)));
                }
                redirect = space.getHomePage().getUrlPath();
                break;
            }
            case "/spaces/removespace.action": {
                Space space = store.getSpace(request.getParameter("key"));
                host_m.events.publish(new SpaceRemoveEvent(space));
                store.removeSpace(space);
                break;
            }
            default:
                response.sendError(HttpServletResponse.SC_NOT_FOUND);
                return;
        }
        response.sendRedirect(redirect);
    }

    /**
     * Creates a page or blog post. From a blueprint (complete key of a blueprint module) the body is
     * its content template's and the page gets the blueprint's index-key as a label; from a
     * template (complete key of a content-template module, or a global template's name) the body is
     * the template's.
     */
    public AbstractPage createPage(Space space, Page parent, String title, String body, boolean blog, String blueprint, String template, ConfluenceUser user) throws IOException {
        Element blueprintModule = blueprint == null || blueprint.isEmpty() ? null : module("blueprint", blueprint.substring(blueprint.indexOf(':') + 1));
        String templateKey = blueprintModule != null ? blueprintModule.getAttribute("content-template-key")
                : template != null && template.contains(":") ? template.substring(template.indexOf(':') + 1) : null;
        PageTemplate global = template != null && templateKey == null ? host_m.content.getGlobalPageTemplate(template) : null;
        String text = templateKey != null ? templateBody(templateKey) : global != null ? global.getContent() : body == null ? "" : body;
        AbstractPage page = host_m.content.add(blog ? new BlogPost() : new Page(), space, blog ? null : parent, title, text, user);
        if (blueprintModule != null) {
            if (!blueprintModule.getAttribute("index-key").isEmpty()) {
                host_m.content.addLabel(page, new Label(blueprintModule.getAttribute("index-key")));
            }
            Map<String, Object> context = Collections.singletonMap("itemModuleCompleteKey", host_m.plugin.getKey() + ":" + templateKey);
            ContentBlueprint contentBlueprint = new ContentBlueprint(host_m.plugin.getKey() + ":" + blueprintModule.getAttribute("key"));
            host_m.events.publish(new com.atlassian.confluence.plugins.createcontent.events.BlueprintPageCreateEvent((Page) page, contentBlueprint, context));
        }
        return page;
    }
}
