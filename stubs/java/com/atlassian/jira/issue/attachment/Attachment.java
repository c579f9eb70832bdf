// Stand-in for Jira's com.atlassian.jira.issue.attachment.Attachment.
package com.atlassian.jira.issue.attachment;

import java.sql.Timestamp;

public class Attachment {
    private final Long id;
    private final String filename;
    private final String mimetype;
    private final Timestamp created;
    private final Long filesize;

    public Attachment(Long id, String filename, String mimetype, Timestamp created, Long filesize) {
        this.id = id;
        this.filename = filename;
        this.mimetype = mimetype;
        this.created = created;
        this.filesize = filesize;
    }

    public Long getId() {
        return id;
    }

    public String getFilename() {
        return filename;
    }

    public String getMimetype() {
        return mimetype;
    }

    public Timestamp getCreated() {
        return created;
    }

    public Long getFilesize() {
        return filesize;
    }
}
