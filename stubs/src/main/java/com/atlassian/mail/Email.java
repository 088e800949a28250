// Stand-in for the host API type com.atlassian.mail.Email: only the members that the plug-ins call.
package com.atlassian.mail;

public class Email {
    private final String to_m;
    private String subject_m;
    private String body_m;
    private String mimeType_m = "text/plain";

    public Email(String to) {
        to_m = to;
    }

    public String getTo() {
        return to_m;
    }

    public String getSubject() {
        return subject_m;
    }

    public Email setSubject(String subject) {
        subject_m = subject;
        return this;
    }

    public String getBody() {
        return body_m;
    }

    public Email setBody(String body) {
        body_m = body;
        return this;
    }

    public String getMimeType() {
        return mimeType_m;
    }

    public Email setMimeType(String mimeType) {
        mimeType_m = mimeType;
        return this;
    }
}
