// Stand-in for the host API type com.atlassian.confluence.api.model.content.id.ContentId: only the members that the plug-ins call.
package com.atlassian.confluence.api.model.content.id;

public final class ContentId {
    private final long id_m;

    private ContentId(long id) {
        id_m = id;
    }

    public static ContentId of(long id) {
        return new ContentId(id);
    }

    public static ContentId valueOf(String id) {
        return new ContentId(Long.parseLong(id));
    }

    public long asLong() {
        return id_m;
    }

    public String serialise() {
        return Long.toString(id_m);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof ContentId && ((ContentId) o).id_m == id_m;
    }

    @Override
    public int hashCode() {
        return Long.hashCode(id_m);
    }

    @Override
    public String toString() {
        return serialise();
    }
}
