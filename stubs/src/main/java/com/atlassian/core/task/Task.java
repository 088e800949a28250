// Stand-in for the host API type com.atlassian.core.task.Task: only the members that the plug-ins call.
package com.atlassian.core.task;

public interface Task {
    void execute() throws Exception;
}
