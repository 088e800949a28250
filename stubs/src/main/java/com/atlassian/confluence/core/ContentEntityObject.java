// Stand-in for the host API type com.atlassian.confluence.core.ContentEntityObject: only the members that the plug-ins call.
package com.atlassian.confluence.core;

import com.atlassian.confluence.api.model.content.ContentStatus;
import com.atlassian.confluence.api.model.content.id.ContentId;
import com.atlassian.confluence.labels.Label;
import com.atlassian.confluence.labels.Labelable;
import com.atlassian.confluence.pages.Comment;
import com.atlassian.confluence.security.ContentPermission;
import com.atlassian.confluence.user.ConfluenceUser;
import java.util.Date;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** A piece of content; the stand-in's content store keeps these objects themselves. */
public abstract class ContentEntityObject implements Labelable {
    private long id_m;
    private String title_m;
    private String body_m = "";
    private ConfluenceUser creator_m;
    /**
     * Both dates are set to the moment the object is built, and only the modification date has a
     * setter, so the creation date of a stored object cannot be chosen. The host's entities
     * instead leave these dates null until they are assigned.
     */
    private Date creationDate_m = new Date();
    private ConfluenceUser lastModifier_m;
    private Date lastModificationDate_m = new Date();
    private String versionComment_m;
    private String contentStatus_m = "current";
    private final List<Label> labels_m = new CopyOnWriteArrayList<>();
    private final List<Comment> comments_m = new CopyOnWriteArrayList<>();
    private final List<ContentPermission> permissions_m = new CopyOnWriteArrayList<>();

    public long getId() {
        return id_m;
    }

    public void setId(long id) {
        id_m = id;
    }

    public String getIdAsString() {
        return Long.toString(id_m);
    }

    public ContentId getContentId() {
        return ContentId.of(id_m);
    }

    /** "page", "blogpost" or "comment". */
    public abstract String getType();

    /** The path of the content's view below the base URL. */
    public String getUrlPath() {
        return "/pages/viewpage.action?pageId=" + id_m;
    }

    public String getTitle() {
        return title_m;
    }

    public void setTitle(String title) {
        title_m = title;
    }

    public String getDisplayTitle() {
        return title_m;
    }

    public String getBodyAsString() {
        return body_m;
    }

    public void setBodyAsString(String body) {
        body_m = body;
    }

    public ConfluenceUser getCreator() {
        return creator_m;
    }

    public void setCreator(ConfluenceUser creator) {
        creator_m = creator;
    }

    public Date getCreationDate() {
        return creationDate_m;
    }

    public ConfluenceUser getLastModifier() {
        return lastModifier_m;
    }

    public void setLastModifier(ConfluenceUser lastModifier) {
        lastModifier_m = lastModifier;
    }

    public Date getLastModificationDate() {
        return lastModificationDate_m;
    }

    public void setLastModificationDate(Date lastModificationDate) {
        lastModificationDate_m = lastModificationDate;
    }

    public void setVersionComment(String versionComment) {
        versionComment_m = versionComment;
    }

    public String getContentStatus() {
        return contentStatus_m;
    }

    public void setContentStatus(String contentStatus) {
        contentStatus_m = contentStatus;
    }

    public ContentStatus getContentStatusObject() {
        return ContentStatus.valueOf(contentStatus_m);
    }

    @Override
    public List<Label> getLabels() {
        return labels_m;
    }

    public List<Comment> getComments() {
        return comments_m;
    }

    public void addPermission(ContentPermission permission) {
        permissions_m.add(permission);
    }

    public List<ContentPermission> getPermissions() {
        return permissions_m;
    }

    @Override
    public String toString() {
        return getType() + " " + id_m + " \"" + title_m + "\"";
    }
}
