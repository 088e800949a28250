// Stand-in for the host API type com.atlassian.confluence.user.UserAccessor: only the members that the plug-ins call.
package com.atlassian.confluence.user;

import com.atlassian.sal.api.user.UserKey;
import com.atlassian.user.Group;
import com.atlassian.user.User;
import com.atlassian.user.search.page.Pager;
import java.util.List;

public interface UserAccessor {
    ConfluenceUser getUserByName(String name);
    ConfluenceUser getUserByKey(UserKey key);
    ConfluenceUser getExistingUserByKey(UserKey key);
    Pager<User> getUsers();
    Group getGroup(String name);
    Group createGroup(String name);
    List<Group> getGroupsAsList();
    Pager<ConfluenceUser> getMembers(Group group);
    List<String> getMemberNamesAsList(Group group);
    List<String> getGroupNamesForUserName(String userName);
    ProfilePictureInfo getUserProfilePicture(User user);
}
