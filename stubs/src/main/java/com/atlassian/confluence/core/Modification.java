// Stand-in for the host API type com.atlassian.confluence.core.Modification: only the members that the plug-ins call.
package com.atlassian.confluence.core;

public interface Modification<T> {
    void modify(T content);
}
