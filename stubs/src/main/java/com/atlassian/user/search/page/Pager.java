// Stand-in for the host API type com.atlassian.user.search.page.Pager: only the members that the plug-ins call.
package com.atlassian.user.search.page;

import java.util.List;

public interface Pager<T> extends Iterable<T> {
    List<T> getCurrentPage();
    boolean onLastPage();
    void nextPage();
}
