// Stand-in for Jira's com.atlassian.jira.issue.comments.Comment.
package com.atlassian.jira.issue.comments;

import com.atlassian.jira.user.ApplicationUser;

import java.util.Date;

public interface Comment {
    ApplicationUser getAuthorApplicationUser();

    Date getCreated();

    String getBody();
}
