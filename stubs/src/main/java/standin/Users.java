// Stand-in for the host's users, groups and permissions (UserAccessor, SAL UserManager,
// PermissionManager, ContentPermissionManager, LoginUriProvider). Users and groups come from the
// seed file; members of confluence-administrators are administrators.
package standin;

import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.core.ContentPermissionManager;
import com.atlassian.confluence.security.ContentPermission;
import com.atlassian.confluence.security.ContentPermissionSet;
import com.atlassian.confluence.security.Permission;
import com.atlassian.confluence.security.PermissionManager;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.confluence.user.ProfilePictureInfo;
import com.atlassian.confluence.user.UserAccessor;
import com.atlassian.sal.api.auth.LoginUriProvider;
import com.atlassian.sal.api.user.UserKey;
import com.atlassian.sal.api.user.UserManager;
import com.atlassian.sal.api.user.UserProfile;
import com.atlassian.user.Group;
import com.atlassian.user.User;
import com.atlassian.user.search.page.Pager;

import java.net.URI;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import javax.servlet.http.HttpServletRequest;

public class Users implements UserAccessor, UserManager, PermissionManager, ContentPermissionManager, LoginUriProvider {
    public static final String ADMINISTRATORS = "confluence-administrators";

    private final Map<String, StandinUser> users_m = new LinkedHashMap<>();
    private final Map<String, Set<String>> groups_m = new ConcurrentHashMap<>();

    /** A user of the seed file. Its key is "key-" and its name, so keys and names differ. */
    public static class StandinUser implements ConfluenceUser, UserProfile {
        private final String name_m;
        private final String fullName_m;
        private final String email_m;
        final String password_m;

        StandinUser(String name, String password, String fullName, String email) {
            name_m = name;
            password_m = password;
            fullName_m = fullName;
            email_m = email;
        }

        @Override
        public String getName() {
            return name_m;
        }

        @Override
        public String getUsername() {
            return name_m;
        }

        @Override
        public String getFullName() {
            return fullName_m;
        }

        @Override
        public String getEmail() {
            return email_m;
        }

        @Override
        public UserKey getKey() {
            return new UserKey("key-" + name_m);
        }

        @Override
        public UserKey getUserKey() {
            return getKey();
        }

        @Override
        public String toString() {
            return name_m;
        }
    }

    private static class StandinGroup implements Group {
        private final String name_m;

        StandinGroup(String name) {
            name_m = name;
        }

        @Override
        public String getName() {
            return name_m;
        }
    }

    /** Adds a user, as the seed file line "user.NAME=password,full name,email,group group...". */
    public void addUser(String name, String password, String fullName, String email, List<String> groups) {
        users_m.put(name, new StandinUser(name, password, fullName, email));
        for (String group : groups) {
            groups_m.computeIfAbsent(group, g -> new TreeSet<>()).add(name);
        }
    }

    /** The user whose name and password match, or null. */
    public StandinUser authenticate(String name, String password) {
        StandinUser user = users_m.get(name);
        return user != null && user.password_m.equals(password) ? user : null;
    }

    @Override
    public ConfluenceUser getUserByName(String name) {
        return name == null ? null : users_m.get(name);
    }

    @Override
    public ConfluenceUser getUserByKey(UserKey key) {
        if (key == null) {
            return null;
        }
        return users_m.values().stream().filter(u -> u.getKey().equals(key)).findFirst().orElse(null);
    }

    @Override
    public ConfluenceUser getExistingUserByKey(UserKey key) {
        return getUserByKey(key);
    }

    @Override
    public Pager<User> getUsers() {
        return new ListPager<>(new ArrayList<>(users_m.values()));
    }

    @Override
    public Group getGroup(String name) {
        return groups_m.containsKey(name) ? new StandinGroup(name) : null;
    }

    @Override
    public Group createGroup(String name) {
        groups_m.putIfAbsent(name, new TreeSet<>());
        return new StandinGroup(name);
    }

    @Override
    public List<Group> getGroupsAsList() {
        return groups_m.keySet().stream().sorted().map(StandinGroup::new).collect(Collectors.toList());
    }

    @Override
    public Pager<ConfluenceUser> getMembers(Group group) {
        return new ListPager<>(getMemberNamesAsList(group).stream().map(users_m::get).collect(Collectors.toList()));
    }

    @Override
    public List<String> getMemberNamesAsList(Group group) {
        return new ArrayList<>(groups_m.getOrDefault(group.getName(), Collections.emptySet()));
    }

    @Override
    public List<String> getGroupNamesForUserName(String userName) {
        return groups_m.entrySet().stream().filter(e -> e.getValue().contains(userName)).map(Map.Entry::getKey).sorted().collect(Collectors.toList());
    }

    @Override
    public ProfilePictureInfo getUserProfilePicture(User user) {
        // Every user gets the same default picture path.
        return new ProfilePictureInfo("/images/icons/profilepics/default.png");
    }

    // SAL UserManager
    @Override
    public UserProfile getRemoteUser(HttpServletRequest request) {
        return getRemoteUser();
    }

    @Override
    public UserProfile getRemoteUser() {
        return (StandinUser) AuthenticatedUserThreadLocal.get();
    }

    @Override
    public boolean isSystemAdmin(UserKey userKey) {
        return isAdministrator(getUserByKey(userKey));
    }

    @Override
    public boolean isAdmin(UserKey userKey) {
        // Admin and system admin are the same here, both meaning membership of
        // confluence-administrators; Confluence tells them apart.
        return isSystemAdmin(userKey);
    }

    @Override
    public boolean isLicensed(UserKey userKey) {
        // Every known user counts as licensed.
        return getUserByKey(userKey) != null;
    }

    private boolean isAdministrator(User user) {
        return user != null && groups_m.getOrDefault(ADMINISTRATORS, Collections.emptySet()).contains(user.getName());
    }

    // PermissionManager: administrators may do all; signed-in users view, edit and create;
    // anonymous users view. A content restriction of a type limits it to the users and groups named.
    @Override
    public boolean hasPermission(User user, Permission permission, Object target) {
        // Only administrator membership, content restrictions and sign-in decide here; space
        // permissions, which Confluence also checks, are not modelled, so a signed-in user may
        // edit any unrestricted content.
        if (isAdministrator(user)) {
            return true;
        }
        if (permission == Permission.ADMINISTER) {
            return false;
        }
        if (target instanceof ContentEntityObject && !passesRestrictions(user, (ContentEntityObject) target, permission)) {
            return false;
        }
        return permission == Permission.VIEW || user != null;
    }

    @Override
    public boolean hasPermissionNoExemptions(User user, Permission permission, Object target) {
        return hasPermission(user, permission, target);
    }

    @Override
    public boolean hasCreatePermission(User user, Object container, Class<?> typeToCreate) {
        // Any signed-in user may create anything; the container and type are ignored.
        return user != null;
    }

    @Override
    public boolean isSystemAdministrator(User user) {
        return isAdministrator(user);
    }

    @Override
    public boolean isConfluenceAdministrator(User user) {
        return isAdministrator(user);
    }

    private boolean passesRestrictions(User user, ContentEntityObject content, Permission permission) {
        String type = permission == Permission.VIEW ? "View" : "Edit";
        List<ContentPermission> restrictions = content.getPermissions().stream().filter(p -> p.getType().equalsIgnoreCase(type)).collect(Collectors.toList());
        if (restrictions.isEmpty()) {
            return true;
        }
        if (user == null) {
            return false;
        }
        List<String> groups = getGroupNamesForUserName(user.getName());
        return restrictions.stream().anyMatch(p -> (p.getUserSubject() != null && p.getUserSubject().getName().equals(user.getName()))
                || (p.getGroupName() != null && groups.contains(p.getGroupName())));
    }

    @Override
    public List<ContentPermissionSet> getContentPermissionSets(ContentEntityObject content, String type) {
        List<ContentPermission> ofType = content.getPermissions().stream().filter(p -> p.getType().equalsIgnoreCase(type)).collect(Collectors.toList());
        return ofType.isEmpty() ? Collections.emptyList() : Collections.singletonList(new ContentPermissionSet(ofType));
    }

    @Override
    public void removeContentPermission(ContentPermission permission) {
        ContentStore.instance().removePermission(permission);
    }

    @Override
    public URI getLoginUri(URI returnUri) {
        return URI.create("/login.action?os_destination=" + java.net.URLEncoder.encode(returnUri.toString(), java.nio.charset.StandardCharsets.UTF_8));
    }

    /** A pager of one page over a list. */
    static class ListPager<T> implements Pager<T> {
        private final List<T> items_m;

        ListPager(List<T> items) {
            items_m = items;
        }

        @Override
        public List<T> getCurrentPage() {
            return items_m;
        }

        @Override
        public boolean onLastPage() {
            return true;
        }

        @Override
        public void nextPage() {
        }

        @Override
        public Iterator<T> iterator() {
            return items_m.iterator();
        }
    }
}
