// Stand-in for Jira's com.atlassian.jira.entity.property.EntityPropertyHelper.
package com.atlassian.jira.entity.property;

import com.atlassian.jira.user.ApplicationUser;

import java.util.function.BiFunction;

public interface EntityPropertyHelper<E> {
    BiFunction<ApplicationUser, EntityProperty, ?> createSetPropertyEventBiFunction();
}
