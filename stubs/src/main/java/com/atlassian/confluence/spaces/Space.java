// Stand-in for the host API type com.atlassian.confluence.spaces.Space: only the members that the plug-ins call.
package com.atlassian.confluence.spaces;

import com.atlassian.confluence.pages.Page;

public class Space {
    private final long id_m;
    private final String key_m;
    private final String name_m;
    private Page homePage_m;

    public Space(long id, String key, String name) {
        id_m = id;
        key_m = key;
        name_m = name;
    }

    public long getId() {
        return id_m;
    }

    public String getKey() {
        return key_m;
    }

    public String getName() {
        return name_m;
    }

    public Page getHomePage() {
        return homePage_m;
    }

    public void setHomePage(Page homePage) {
        homePage_m = homePage;
    }

    @Override
    public String toString() {
        return key_m;
    }
}
