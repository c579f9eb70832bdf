// Stand-in for Jira's com.atlassian.jira.issue.security.IssueSecurityLevelManager.
package com.atlassian.jira.issue.security;

import java.util.Collection;

public interface IssueSecurityLevelManager {
    IssueSecurityLevel getSecurityLevel(Long id);

    Collection<IssueSecurityLevel> getAllIssueSecurityLevels();
}
