// Stand-in for the host's CQL search and its REST-model content services (CQLSearchService,
// ContentService, SpaceService, AttachmentService, ContentPropertyService), evaluated over the
// stand-in's content store. CQL: clauses joined by AND, each one of type = x, space = x,
// label = x, label in (x, y), macro = x, macroName:x, siteSearch ~ "macroName:x".
package standin;

import com.atlassian.confluence.api.model.Expansion;
import com.atlassian.confluence.api.model.content.Content;
import com.atlassian.confluence.api.model.content.ContentRepresentation;
import com.atlassian.confluence.api.model.content.ContentStatus;
import com.atlassian.confluence.api.model.content.ContentType;
import com.atlassian.confluence.api.model.content.JsonContentProperty;
import com.atlassian.confluence.api.model.content.Space;
import com.atlassian.confluence.api.model.content.SpaceStatus;
import com.atlassian.confluence.api.model.content.id.ContentId;
import com.atlassian.confluence.api.model.link.Link;
import com.atlassian.confluence.api.model.link.LinkType;
import com.atlassian.confluence.api.model.pagination.SimplePageRequest;
import com.atlassian.confluence.api.model.search.SearchContext;
import com.atlassian.confluence.api.model.search.SearchPageResponse;
import com.atlassian.confluence.api.service.content.AttachmentService;
import com.atlassian.confluence.api.service.content.ContentPropertyService;
import com.atlassian.confluence.api.service.content.ContentService;
import com.atlassian.confluence.api.service.content.SpaceService;
import com.atlassian.confluence.api.service.search.CQLSearchService;
import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.pages.Comment;
import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.confluence.security.Permission;

import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

public class Search implements CQLSearchService, ContentService, AttachmentService {
    private static final Pattern CLAUSE = Pattern.compile("\\s*(?:siteSearch\\s*~\\s*\"macroName:(.*)\"|macroName:(\\S+)|(\\w+)\\s*(=|\\s+in\\s+)\\s*(.+?))\\s*");
    private final ContentStore store_m;
    private final Users users_m;
    private final Map<String, JsonContentProperty> properties_m = new ConcurrentHashMap<>();

    public Search(ContentStore store, Users users) {
        store_m = store;
        users_m = users;
    }

    /** The REST-model form of stored content. */
    public static Content toContent(ContentEntityObject ceo) {
        Content.Builder builder = Content.builder().id(ceo.getContentId()).title(ceo.getTitle()).type(typeOf(ceo))
                .body(ceo.getBodyAsString(), ContentRepresentation.STORAGE)
                .links(Collections.singletonMap(LinkType.TINY_UI, new Link(LinkType.TINY_UI, ceo.getUrlPath())));
        if (ceo instanceof AbstractPage && ((AbstractPage) ceo).getSpace() != null) {
            builder.space(Space.builder().key(((AbstractPage) ceo).getSpaceKey()).name(((AbstractPage) ceo).getSpace().getName()).build());
        }
        builder.metadata(Collections.singletonMap("labels", ceo.getLabels().stream()
                .map(l -> new com.atlassian.confluence.api.model.content.Label("global", l.getName())).collect(Collectors.toList())));
        Map<ContentType, com.atlassian.confluence.api.model.pagination.PageResponse<Content>> children = new java.util.HashMap<>();
        if (ceo instanceof Page) {
            // Children are capped at the first 1000 and are always filled in, whatever expansions
            // the caller asked for; Confluence fills in children only when they are expanded.
            children.put(ContentType.PAGE, response(((Page) ceo).getChildren().stream().map(Search::toContent).collect(Collectors.toList()), "", new SimplePageRequest(0, 1000)));
        }
        children.put(ContentType.COMMENT, response(ceo.getComments().stream().map(Search::toContent).collect(Collectors.toList()), "", new SimplePageRequest(0, 1000)));
        return builder.children(children).build();
    }

    private static ContentType typeOf(ContentEntityObject ceo) {
        return ceo instanceof Page ? ContentType.PAGE : ceo instanceof Comment ? ContentType.COMMENT : ContentType.BLOG_POST;
    }

    private Predicate<ContentEntityObject> parse(String cql) {
        Predicate<ContentEntityObject> all = c -> true;
        // Only AND-joined clauses of the forms listed at the top are read, with AND in any letter
        // case; Confluence CQL also takes OR, NOT and ORDER BY, which throw
        // IllegalArgumentException here.
        for (String clause : cql.split("(?i)\\s+AND\\s+")) {
            Matcher m = CLAUSE.matcher(clause);
            if (!m.matches()) {
                throw new IllegalArgumentException("CQL not understood: " + clause);
            }
            String macro = m.group(1) != null ? m.group(1) : m.group(2);
            if (macro != null) {
                all = all.and(c -> hasMacro(c, unquote(macro)));
                continue;
            }
            String field = m.group(3);
            List<String> values = Arrays.stream(m.group(5).replaceAll("^\\(|\\)$", "").split(",")).map(Search::unquote).collect(Collectors.toList());
            switch (field) {
                case "type":
                    all = all.and(c -> values.contains(c.getType()));
                    break;
                case "space":
                    all = all.and(c -> c instanceof AbstractPage && values.contains(((AbstractPage) c).getSpaceKey()));
                    break;
                case "label":
                    all = all.and(c -> c.getLabels().stream().anyMatch(l -> values.contains(l.getName())));
                    break;
                case "macro":
                    all = all.and(c -> values.stream().anyMatch(v -> hasMacro(c, v)));
                    break;
                default:
                    throw new IllegalArgumentException("CQL field not understood: " + field);
            }
        }
        return all;
    }

    private static String unquote(String value) {
        return value.trim().replaceAll("^[\"']|[\"']$", "").replace("\\\"", "\"").replace("\\\\", "\\");
    }

    private static boolean hasMacro(ContentEntityObject content, String name) {
        return content.getBodyAsString() != null && Storage.macros(content.getBodyAsString()).stream().anyMatch(m -> m.attr("ac:name").equals(name));
    }

    private List<ContentEntityObject> matching(String cql, SearchContext context) {
        // Any status other than CURRENT is matched as the stored status "deleted", so asking for
        // TRASHED or DRAFT both select deleted content, where Confluence tells those statuses
        // apart.
        List<String> statuses = context.getContentStatuses().stream().map(s -> ContentStatus.CURRENT.equals(s) ? "current" : "deleted").collect(Collectors.toList());
        Predicate<ContentEntityObject> query = parse(cql);
        return store_m.getAllContent().stream().filter(c -> statuses.contains(c.getContentStatus()))
                .filter(c -> users_m.hasPermission(AuthenticatedUserThreadLocal.get(), Permission.VIEW, c)).filter(query).collect(Collectors.toList());
    }

    static <T> SearchPageResponse<T> response(List<T> all, String cql, SimplePageRequest request) {
        int from = Math.min(request.getStart(), all.size());
        int to = Math.min(from + request.getLimit(), all.size());
        List<T> results = new ArrayList<>(all.subList(from, to));
        return new SearchPageResponse<T>() {
            @Override
            public List<T> getResults() {
                return results;
            }

            @Override
            public boolean hasMore() {
                return to < all.size();
            }

            @Override
            public int size() {
                return results.size();
            }

            @Override
            public SimplePageRequest getPageRequest() {
                return request;
            }

            @Override
            public String getCqlQuery() {
                return cql;
            }

            @Override
            public Iterator<T> iterator() {
                return results.iterator();
            }
        };
    }

    // CQLSearchService
    @Override
    public SearchPageResponse<Content> searchContent(String cql, SimplePageRequest request, Expansion... expansions) {
        return searchContent(cql, SearchContext.empty(), request, expansions);
    }

    @Override
    public SearchPageResponse<Content> searchContent(String cql, SearchContext context, SimplePageRequest request, Expansion... expansions) {
        // Expansions are ignored, so each result carries body, space, labels and children, where
        // Confluence returns only the fields that were expanded.
        return response(matching(cql, context).stream().map(Search::toContent).collect(Collectors.toList()), cql, request);
    }

    @Override
    public int countContent(String cql) {
        return countContent(cql, SearchContext.empty());
    }

    @Override
    public int countContent(String cql, SearchContext context) {
        return matching(cql, context).size();
    }

    // ContentService, AttachmentService (no attachments are kept)
    @Override
    public Finder find(Expansion... expansions) {
        return new Finder();
    }

    private class Finder implements ContentFinder, AttachmentFinder {
        private Predicate<ContentEntityObject> filter_m = c -> true;

        private Finder and(Predicate<ContentEntityObject> filter) {
            filter_m = filter_m.and(filter);
            return this;
        }

        @Override
        public Finder withId(ContentId contentId) {
            return and(c -> c.getId() == contentId.asLong());
        }

        @Override
        public Finder withSpace(Space... spaces) {
            List<String> keys = Arrays.stream(spaces).map(Space::getKey).collect(Collectors.toList());
            return and(c -> c instanceof AbstractPage && keys.contains(((AbstractPage) c).getSpaceKey()));
        }

        @Override
        public Finder withTitle(String title) {
            return and(c -> title.equals(c.getTitle()));
        }

        @Override
        public Finder withType(ContentType... types) {
            return and(c -> Arrays.asList(types).contains(typeOf(c)));
        }

        @Override
        public Finder withStatus(ContentStatus... statuses) {
            return and(c -> Arrays.stream(statuses).anyMatch(s -> s.getValue().equals(c.getContentStatus()) || (s == ContentStatus.TRASHED && "deleted".equals(c.getContentStatus()))));
        }

        @Override
        public Finder withContainer(Content container) {
            return and(c -> c instanceof Comment && ((Comment) c).getContainer().getId() == container.getId().asLong());
        }

        @Override
        public Finder withCreatedDate(LocalDate createdDate) {
            return and(c -> c.getCreationDate().toInstant().atZone(ZoneId.systemDefault()).toLocalDate().equals(createdDate));
        }

        @Override
        public Content fetchOrNull() {
            return store_m.getAllContent().stream().filter(filter_m).findFirst().map(Search::toContent).orElse(null);
        }

        @Override
        public com.atlassian.confluence.api.model.pagination.PageResponse<Content> fetchMany(ContentType type, SimplePageRequest request) {
            return response(store_m.getAllContent().stream().filter(filter_m).filter(c -> typeOf(c).equals(type)).map(Search::toContent).collect(Collectors.toList()), "", request);
        }
    }

    /** The SpaceService over the store's spaces. */
    public SpaceService spaceService() {
        return expansions -> new SpaceService.SpaceFinder() {
            private final List<String> keys_m = new ArrayList<>();

            @Override
            public SpaceService.SpaceFinder withKeys(String... keys) {
                keys_m.addAll(Arrays.asList(keys));
                return this;
            }

            @Override
            public SpaceService.SpaceFinder withStatus(SpaceStatus status) {
                // The status is ignored, so an archived space is found as readily as a current
                // one; Confluence's finder filters by it.
                return this;
            }

            @Override
            public Space fetchOrNull() {
                return keys_m.stream().map(store_m::getSpace).filter(s -> s != null).findFirst()
                        .map(s -> Space.builder().key(s.getKey()).name(s.getName()).build()).orElse(null);
            }
        };
    }

    /** The ContentPropertyService: properties kept in memory by content id and key. */
    public ContentPropertyService contentPropertyService() {
        return new ContentPropertyService() {
            @Override
            public ContentPropertyService.ContentPropertyFinder find(Expansion... expansions) {
                return new ContentPropertyService.ContentPropertyFinder() {
                    private ContentId contentId_m;
                    private String propertyKey_m;

                    @Override
                    public ContentPropertyService.ContentPropertyFinder withContentId(ContentId contentId) {
                        contentId_m = contentId;
                        return this;
                    }

                    @Override
                    public ContentPropertyService.ContentPropertyFinder withPropertyKey(String key) {
                        propertyKey_m = key;
                        return this;
                    }

                    @Override
                    public Optional<JsonContentProperty> fetch() {
                        return Optional.ofNullable(properties_m.get(contentId_m + "/" + propertyKey_m));
                    }

                    @Override
                    public JsonContentProperty fetchOrNull() {
                        return fetch().orElse(null);
                    }

                    @Override
                    public Iterator<String> fetchPropertyKeys() {
                        String prefix = contentId_m + "/";
                        return properties_m.keySet().stream().filter(k -> k.startsWith(prefix)).map(k -> k.substring(prefix.length())).sorted().iterator();
                    }
                };
            }

            @Override
            public JsonContentProperty create(JsonContentProperty property) {
                // Create replaces any property with the same content and key, and update does the
                // same without looking at the version number; Confluence rejects a duplicate
                // create and a stale version.
                properties_m.put(property.getContent().getId() + "/" + property.getKey(), property);
                return property;
            }

            @Override
            public JsonContentProperty update(JsonContentProperty property) {
                return create(property);
            }

            @Override
            public void delete(JsonContentProperty property) {
                properties_m.remove(property.getContent().getId() + "/" + property.getKey());
            }
        };
    }

    /**
     * Only the storage body and the version message change: the title stays, no version is added
     * and no permission is checked, whereas Confluence's update needs the next version number.
     */
    @Override
    public Content update(Content content) {
        ContentEntityObject ceo = store_m.getById(content.getId().asLong());
        ceo.setBodyAsString(content.getBody().get(ContentRepresentation.STORAGE).getValue());
        ceo.setVersionComment(content.getVersion() == null ? null : content.getVersion().getMessage());
        return toContent(ceo);
    }
}
