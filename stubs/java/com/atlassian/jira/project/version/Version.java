// Stand-in for Jira's com.atlassian.jira.project.version.Version.
package com.atlassian.jira.project.version;

import java.util.Date;

public interface Version {
    Long getId();

    String getName();

    String getDescription();

    boolean isArchived();

    boolean isReleased();

    Date getReleaseDate();
}
