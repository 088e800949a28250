// Stand-in for the host API type com.atlassian.confluence.user.ProfilePictureInfo: only the members that the plug-ins call.
package com.atlassian.confluence.user;

public class ProfilePictureInfo {
    private final String uriReference_m;

    public ProfilePictureInfo(String uriReference) {
        uriReference_m = uriReference;
    }

    public String getUriReference() {
        return uriReference_m;
    }
}
