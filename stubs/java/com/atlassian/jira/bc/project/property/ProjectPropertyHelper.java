// Stand-in for Jira's com.atlassian.jira.bc.project.property.ProjectPropertyHelper: the event a
// project property write would send.
package com.atlassian.jira.bc.project.property;

import com.atlassian.jira.entity.property.EntityProperty;
import com.atlassian.jira.entity.property.EntityPropertyHelper;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.user.ApplicationUser;

import java.util.function.BiFunction;

public class ProjectPropertyHelper implements EntityPropertyHelper<Project> {
    public BiFunction<ApplicationUser, EntityProperty, ?> createSetPropertyEventBiFunction() {
        // Yields a text, unlike Jira, which builds a ProjectPropertySetEvent object.
        return (user, property) -> "ProjectPropertySetEvent " + property.getKey() + " by " + (user == null ? null : user.getName());
    }
}
