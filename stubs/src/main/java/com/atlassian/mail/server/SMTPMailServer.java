// Stand-in for the host API type com.atlassian.mail.server.SMTPMailServer: only the members that the plug-ins call.
package com.atlassian.mail.server;

import com.atlassian.mail.Email;

public interface SMTPMailServer {
    String getName();
    void send(Email email) throws Exception;
}
