// Stand-in for the host API type com.atlassian.core.task.MultiQueueTaskManager: only the members that the plug-ins call.
package com.atlassian.core.task;

public interface MultiQueueTaskManager {
    void addTask(String queueName, Task task);
}
