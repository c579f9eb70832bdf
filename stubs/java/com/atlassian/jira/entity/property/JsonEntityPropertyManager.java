// Stand-in for Jira's com.atlassian.jira.entity.property.JsonEntityPropertyManager.
package com.atlassian.jira.entity.property;

import com.atlassian.jira.user.ApplicationUser;

import java.util.function.BiFunction;

public interface JsonEntityPropertyManager {
    EntityPropertyQuery<?> query();

    void put(ApplicationUser user, String entityName, long entityId, String key, String json,
             BiFunction<ApplicationUser, EntityProperty, ?> eventFunction, boolean dispatchEvent);
}
