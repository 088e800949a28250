// Stand-in for the host's mail (MailServerManager, SMTPMailServer, MultiQueueTaskManager): each
// sent mail is written as a file under <home>/mail; queued tasks run at once.
package standin;

import com.atlassian.core.task.MultiQueueTaskManager;
import com.atlassian.core.task.Task;
import com.atlassian.mail.Email;
import com.atlassian.mail.server.MailServerManager;
import com.atlassian.mail.server.SMTPMailServer;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Mail implements MailServerManager, MultiQueueTaskManager, SMTPMailServer {
    private static final Logger LOG = LoggerFactory.getLogger(Mail.class);
    private final File folder_m;

    public Mail(File home) {
        folder_m = new File(home, "mail");
    }

    @Override
    public List<String> getServerNames() {
        return Collections.singletonList(getName());
    }

    @Override
    public List<SMTPMailServer> getSmtpMailServers() {
        return Collections.singletonList(this);
    }

    @Override
    public String getName() {
        return "mail";
    }

    @Override
    public void send(Email email) throws IOException {
        folder_m.mkdirs();
        File file = new File(folder_m, System.currentTimeMillis() + "-" + email.getTo().replaceAll("[^A-Za-z0-9@.]", "_") + ".txt");
        String text = "To: " + email.getTo() + "\nSubject: " + email.getSubject() + "\nContent-Type: " + email.getMimeType() + "\n\n" + email.getBody();
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
        LOG.info("Mail to {} written to {}", email.getTo(), file);
    }

    @Override
    public void addTask(String queueName, Task task) {
        try {
            // The task runs on the calling thread before addTask returns, so the mail file already
            // exists when the caller goes on, whereas the host's MultiQueueTaskManager queues the
            // task for later.
            task.execute();
        } catch (Exception e) {
            LOG.error("Task of queue " + queueName + " failed", e);
        }
    }
}
