/*
 * Sends mail through Confluence's configured mail servers in two ways. A prepared MailQueueItem is
 * queued on the task manager's "mail" queue and sent later. A plain message is sent at once
 * through an SMTP server chosen by name. Both methods throw a RuntimeException when no suitable
 * server is configured.
 */
package net.syrolix.common;

import com.atlassian.core.task.MultiQueueTaskManager;
import com.atlassian.core.task.Task;
import com.atlassian.mail.Email;
import com.atlassian.mail.queue.MailQueueItem;
import com.atlassian.mail.server.MailServerManager;
import com.atlassian.mail.server.SMTPMailServer;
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
    private final Logger logger = LoggerFactory.getLogger(getClass().getName());
    private final String MAIL = "mail";

    @Inject
    public MailService(@ComponentImport MailServerManager mailServerManager, @ComponentImport MultiQueueTaskManager taskManager) {
        this.multiQueueTaskManager = taskManager;
        this.mailServerManager = mailServerManager;
    }

    public void sendSMTPEmail(final MailQueueItem mailQueueItem) throws Exception
    {
        final List<String> mailServers = mailServerManager.getServerNames();
        // Checks only that some server name exists, not that it is an SMTP server, before
        // queueing.
        if (mailServers.isEmpty())
        {
            logger.error("No Mail servers configured");
            throw new RuntimeException("No Mail servers configured");
        }
        // The intersection cast gives the lambda both the Task and Serializable types; the send
        // happens when the queue runs the task, not in this call.
        multiQueueTaskManager.addTask(MAIL, (Task & Serializable)() -> mailQueueItem.send());
    }

    public void sendSMTPEmail(final String to, final String subject, final String message, final String mimeType, final String smtpServerName) throws Exception
    {
        final List<SMTPMailServer> servers = mailServerManager.getSmtpMailServers();
        for (SMTPMailServer server : servers)
        {
            // The first server whose name matches, ignoring case, is used, and the method returns
            // right after sending through it.
            if (server.getName().equalsIgnoreCase(smtpServerName))
            {
                final Email mail = new Email(to);
                mail.setBody(message);
                mail.setSubject(subject);
                mail.setMimeType(mimeType);
                final ClassLoader threadClassLoader = Thread.currentThread().getContextClassLoader();
                // Swaps in the mail library's class loader for the send, since library code may
                // look up classes through the context loader; the finally restores the caller's
                // loader even when send throws.
                Thread.currentThread().setContextClassLoader(SMTPMailServer.class.getClassLoader());
                try {
                    server.send(mail);
                } finally {
                    Thread.currentThread().setContextClassLoader(threadClassLoader);
                }
                return;
            }
        }
        // Reached only when no SMTP server matched the name, including when none is configured.
        logger.error("SMTP Mail server missing: " + smtpServerName);
        throw new RuntimeException("Missing requested SMTP Mail server: " + smtpServerName);
    }

}
