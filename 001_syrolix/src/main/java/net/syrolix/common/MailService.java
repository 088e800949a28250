/*
 * Queues outgoing mail for delivery later. sendEmail first checks that at least one mail server is
 * configured, then adds a task to the task manager's "mail" queue that sends the item when that
 * queue is processed.
 */
package net.syrolix.common;

import com.atlassian.core.task.MultiQueueTaskManager;
import com.atlassian.core.task.Task;
import com.atlassian.mail.queue.MailQueueItem;
import com.atlassian.mail.server.MailServerManager;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;

import java.io.Serializable;
import java.util.List;

import javax.inject.Inject;
import javax.inject.Named;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Named
public class MailService {
    private final MultiQueueTaskManager multiQueueTaskManager;

    private final MailServerManager mailServerManager;

    private final Logger logger = LoggerFactory.getLogger(MailService.class);

    private final String MAIL = "mail";


    @Inject
    public MailService(
            @ComponentImport MailServerManager mailServerManager,
            @ComponentImport MultiQueueTaskManager taskManager
    ) {
        this.multiQueueTaskManager = taskManager;
        this.mailServerManager = mailServerManager;
    }

    /**
     * Throws a RuntimeException when getServerNames returns an empty list, so nothing is queued
     * without a server. Otherwise it returns once the task is queued, and errors from the later
     * send never reach the caller.
     */
    public void sendEmail(MailQueueItem mailQueueItem) throws Exception {
        List<String> mailServers = this.mailServerManager.getServerNames();
        if (mailServers.isEmpty()) {
            logger.error("No Mail servers configured");
            throw new RuntimeException("No Mail servers configured");
        }
        // The intersection cast makes the lambda both a Task and Serializable.
        this.multiQueueTaskManager.addTask(MAIL, (Task & Serializable) () -> {
            mailQueueItem.send();
        });
    }
}
