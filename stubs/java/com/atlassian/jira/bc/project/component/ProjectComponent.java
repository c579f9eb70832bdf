// Stand-in for Jira's com.atlassian.jira.bc.project.component.ProjectComponent.
package com.atlassian.jira.bc.project.component;

public interface ProjectComponent {
    Long getId();

    String getName();
}
