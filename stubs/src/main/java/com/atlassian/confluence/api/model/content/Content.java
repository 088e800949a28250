// Stand-in for the host API type com.atlassian.confluence.api.model.content.Content: only the members that the plug-ins call.
package com.atlassian.confluence.api.model.content;

import com.atlassian.confluence.api.model.content.id.ContentId;
import com.atlassian.confluence.api.model.link.Link;
import com.atlassian.confluence.api.model.link.LinkType;
import com.atlassian.confluence.api.model.pagination.PageResponse;
import java.util.HashMap;
import java.util.Map;

public class Content {
    private final ContentId id_m;
    private final ContentType type_m;
    private final String title_m;
    private final Space space_m;
    private final Map<ContentRepresentation, ContentBody> body_m;
    private final Version version_m;
    private final Map<ContentType, PageResponse<Content>> children_m;
    private final Map<String, Object> metadata_m;
    private final Map<LinkType, Link> links_m;

    private Content(Builder builder) {
        id_m = builder.id_m;
        type_m = builder.type_m;
        title_m = builder.title_m;
        space_m = builder.space_m;
        body_m = builder.body_m;
        version_m = builder.version_m;
        children_m = builder.children_m;
        metadata_m = builder.metadata_m;
        links_m = builder.links_m;
    }

    public static Builder builder() {
        return new Builder();
    }

    public static Builder builder(Content content) {
        Builder builder = new Builder();
        builder.id_m = content.id_m;
        builder.type_m = content.type_m;
        builder.title_m = content.title_m;
        builder.space_m = content.space_m;
        builder.body_m.putAll(content.body_m);
        builder.version_m = content.version_m;
        builder.children_m.putAll(content.children_m);
        builder.metadata_m.putAll(content.metadata_m);
        builder.links_m.putAll(content.links_m);
        return builder;
    }

    public ContentId getId() {
        return id_m;
    }

    public ContentType getType() {
        return type_m;
    }

    public String getTitle() {
        return title_m;
    }

    public Space getSpace() {
        return space_m;
    }

    public Map<ContentRepresentation, ContentBody> getBody() {
        return body_m;
    }

    public Version getVersion() {
        return version_m;
    }

    public Map<ContentType, PageResponse<Content>> getChildren() {
        return children_m;
    }

    public Map<String, Object> getMetadata() {
        return metadata_m;
    }

    public Map<LinkType, Link> getLinks() {
        return links_m;
    }

    public static class Builder {
        private ContentId id_m;
        private ContentType type_m;
        private String title_m;
        private Space space_m;
        private final Map<ContentRepresentation, ContentBody> body_m = new HashMap<>();
        private Version version_m;
        private final Map<ContentType, PageResponse<Content>> children_m = new HashMap<>();
        private final Map<String, Object> metadata_m = new HashMap<>();
        private final Map<LinkType, Link> links_m = new HashMap<>();

        public Builder id(ContentId id) {
            id_m = id;
            return this;
        }

        public Builder type(ContentType type) {
            type_m = type;
            return this;
        }

        public Builder title(String title) {
            title_m = title;
            return this;
        }

        public Builder space(Space space) {
            space_m = space;
            return this;
        }

        public Builder body(String value, ContentRepresentation representation) {
            body_m.put(representation, new ContentBody(value));
            return this;
        }

        public Builder version(Version version) {
            version_m = version;
            return this;
        }

        public Builder children(Map<ContentType, PageResponse<Content>> children) {
            children_m.putAll(children);
            return this;
        }

        public Builder metadata(Map<String, Object> metadata) {
            metadata_m.putAll(metadata);
            return this;
        }

        public Builder links(Map<LinkType, Link> links) {
            links_m.putAll(links);
            return this;
        }

        public Content build() {
            return new Content(this);
        }
    }
}
