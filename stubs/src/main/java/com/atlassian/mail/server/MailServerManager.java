// Stand-in for the host API type com.atlassian.mail.server.MailServerManager: only the members that the plug-ins call.
package com.atlassian.mail.server;

import java.util.List;

public interface MailServerManager {
    List<String> getServerNames();
    List<SMTPMailServer> getSmtpMailServers();
}
